/*
 * Builds form-style parameter strings for the older server API and passes each to send, which
 * writes them as the request body and returns the response stream. The login overload goes to the
 * given url without the session cookie. Every other request targets the given base plus
 * /cgi-bin/vxapictrl and adds PHPSESSID from ServeurInfo's connection key when one is set, so
 * login must come first for those to be accepted. Failures are logged and the method returns null,
 * except postPtzPreset, which throws VXException.
 */
package com.melnevan.vxmobility.vxobjects.http;

import com.melnevan.vxmobility.vxobjects.Logger;
import com.melnevan.vxmobility.vxobjects.ServeurInfo;
import com.melnevan.vxmobility.vxobjects.exception.VXException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Requests for servers older than ServeurInfo.min_api_version. They send no key parameter: the
 * session of the index.php login goes along as the PHPSESSID cookie, as in
 * HttpRequest.getInputstreamFromUrl.
 */
public class HttpRequestOld {

    private static HttpRequestOld instance;

    public static HttpRequestOld getInstance() {
        if (instance == null) {
            instance = new HttpRequestOld();
        }
        return instance;
    }

    private HttpRequestOld() {
    }

    /*
     *  Login on index.php with LOGIN and PASSWORD
     */
    public InputStream getInputStream(String url, String LOGIN, String PASSWORD) {
        try {
            // Login and password are URL-encoded so characters such as & or = cannot split the
            // body; VXCTRL=1 is sent along with them.
            return send(url, "login=" + URLEncoder.encode(LOGIN, "UTF-8")
                    + "&pass=" + URLEncoder.encode(PASSWORD, "UTF-8") + "&VXCTRL=1", false);
        } catch (IOException e) {
            Logger.e(false, "Http Request Old", "getInputStream login - " + e.toString());
        }
        return null;
    }

    public InputStream getInputStream(String api_uri, String ctrl) {
        try {
            return send(api_uri + "/cgi-bin/vxapictrl", "vxctrl=" + URLEncoder.encode(ctrl, "UTF-8"), true);
        } catch (IOException e) {
            Logger.e(false, "Http Request Old", "getInputStream " + ctrl + " - " + e.toString());
        }
        return null;
    }

    /*
     *  id is the camera for camvideorecstreams, else the alarm. param is the timeid for
     *  logalarmid, the datetime for camvideorecstreams, else the day.
     */
    public InputStream getInputStream(String api_uri, String ctrl, int id, String param) {
        try {
            // Example: ctrl "logalarmid", id 5, param "t1" gives
            // vxctrl=logalarmid&alarmid=5&timeid=t1. Ctrl "camvideorecstreams" uses camid and
            // datetime instead, and any other ctrl uses alarmid and date. A null param leaves the
            // third pair out.
            boolean camera = ctrl.compareTo("camvideorecstreams") == 0;
            StringBuilder token_uri = new StringBuilder();
            token_uri.append("vxctrl=").append(URLEncoder.encode(ctrl, "UTF-8"))
                    .append(camera ? "&camid=" : "&alarmid=").append(id);
            if (param != null) {
                token_uri.append(ctrl.compareTo("logalarmid") == 0 ? "&timeid=" : camera ? "&datetime=" : "&date=")
                        .append(URLEncoder.encode(param, "UTF-8"));
            }
            return send(api_uri + "/cgi-bin/vxapictrl", token_uri.toString(), true);
        } catch (IOException e) {
            Logger.e(false, "Http Request Old", "getInputStream " + ctrl + " - " + e.toString());
        }
        return null;
    }

    public void postPtzValue(String IP, String MOVE, String CAMERA_ID) {
        try {
            // The response stream is closed at once, since only the sending matters; an error is
            // only logged.
            send(IP + "/cgi-bin/vxapictrl", ptz("relative", "&move=", MOVE, CAMERA_ID), true).close();
        } catch (IOException e) {
            Logger.e(false, "Http Request Old", "postPtzValue - " + e.toString());
        }
    }

    public void postContinuousPtzValue(String IP, String MOVE, String CAMERA_ID) {
        try {
            send(IP + "/cgi-bin/vxapictrl", ptz("continuous", "&move=", MOVE, CAMERA_ID), true).close();
        } catch (IOException e) {
            Logger.e(false, "Http Request Old", "postContinuousPtzValue - " + e.toString());
        }
    }

    public void postPtzPreset(String IP, String PTZ_ID, String CAMERA_ID) throws VXException {
        try {
            send(IP + "/cgi-bin/vxapictrl", ptz("presetcall", "&presetid=", PTZ_ID, CAMERA_ID), true).close();
        } catch (IOException e) {
            e.printStackTrace();
            // Unlike the other PTZ calls, a failed preset call is reported to the caller as
            // VXException instead of being only logged.
            throw new VXException();
        }
    }

    public InputStream getPtzPreset(String IP, String CAMERA_ID) {
        try {
            return send(IP + "/cgi-bin/vxapictrl", ptz("presetlist", "", "", CAMERA_ID), true);
        } catch (IOException e) {
            Logger.e(false, "Http Request Old", "getPtzPreset - " + e.toString());
        }
        return null;
    }

    /**
     * Example: ptz("relative", "&move=", "up", "3") gives
     * vxctrl=ptzctrl&ptz=relative&move=up&camid=3. Presetlist passes an empty name and value,
     * leaving just the ptz and camid pairs.
     */
    private String ptz(String ptz, String name, String value, String CAMERA_ID) throws IOException {
        return "vxctrl=ptzctrl&ptz=" + ptz + name + URLEncoder.encode(value, "UTF-8")
                + "&camid=" + URLEncoder.encode(CAMERA_ID, "UTF-8");
    }

    /*
     *  Writes PARAMS as the body and returns the server response
     */
    private InputStream send(String url, String PARAMS, boolean session) throws IOException {
        HttpURLConnection client = (HttpURLConnection) new URL(url).openConnection();
        client.setRequestMethod("GET");
        client.setRequestProperty("User-Agent", ServeurInfo.VERSION());
        client.setRequestProperty("Accept-Language", "UTF-8");
        // Without a stored connection key the request goes out with no cookie.
        if (session && ServeurInfo.getInstance().getConnectionKey() != null) {
            client.setRequestProperty("Cookie", "PHPSESSID=" + ServeurInfo.getInstance().getConnectionKey());
        }
        // Waits at most 10 s to connect and 30 s for each read.
        client.setConnectTimeout(10000);
        client.setReadTimeout(30000);
        client.setDoOutput(true);
        client.setDoInput(true);

        OutputStreamWriter wr = new OutputStreamWriter(client.getOutputStream());
        wr.write(PARAMS);
        wr.flush();
        wr.close();

        // An error status makes getInputStream throw IOException, which the public methods catch.
        client.getResponseCode();
        return client.getInputStream();
    }
}
