package com.melnevan.vxmobility.vxobjects.scanner;

import android.os.Handler;
import android.os.Looper;

import com.melnevan.vxmobility.vxobjects.Logger;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Probes the hosts prefix+from to prefix+(to-1) for a server over HTTP (port 80) and HTTPS (port
 * 443): a host is a server when its /cgi-bin/vxapictrl answers the apicheck request with a JSON
 * object. Each server found is added to the adapter on the main thread.
 */
public class Scan {
    private static final int TIMEOUT = 1500;

    private final int from;
    private final int to;
    private final String prefix;
    private final ScannerListAdapter adapter;

    public Scan(int from, int to, String prefix, ScannerListAdapter adapter) {
        this.from = from;
        this.to = to;
        this.prefix = prefix;
        this.adapter = adapter;
    }

    public void probe_range() {
        for (int i = from; i < to && !Thread.currentThread().isInterrupted(); i++) {
            final Ipadress ip = new Ipadress();
            ip.setAddress(prefix + i);
            ip.setHttp(probe("http://" + ip.getAddress()));
            ip.setHttps(probe("https://" + ip.getAddress()));
            if (ip.getHttp() || ip.getHttps()) {
                Logger.e(false, "Scan", "server found : " + ip.getAddress());
                // The list is only changed on the main thread, together with its notification.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        adapter.additem(ip);
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        }
    }

    /**
     * Own connection per probe: HttpRequest's single shared connection can't serve parallel tasks.
     */
    private static boolean probe(String base) {
        HttpURLConnection cnx = null;
        try {
            cnx = (HttpURLConnection) new URL(base + "/cgi-bin/vxapictrl").openConnection();
            cnx.setConnectTimeout(TIMEOUT);
            cnx.setReadTimeout(TIMEOUT);
            cnx.setDoOutput(true);
            OutputStream out = cnx.getOutputStream();
            out.write("key=YOUR_API_CHECK_KEY&vxctrl=apicheck".getBytes("UTF-8"));
            out.close();
            InputStream in = cnx.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) > 0; )
                body.write(buffer, 0, n);
            in.close();
            new JSONObject(body.toString("UTF-8"));
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            if (cnx != null)
                cnx.disconnect();
        }
    }
}
