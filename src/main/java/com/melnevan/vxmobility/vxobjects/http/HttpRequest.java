package com.melnevan.vxmobility.vxobjects.http;

import android.net.Uri;
import android.os.Build;
import android.util.Base64;

import com.melnevan.vxmobility.vxobjects.Logger;
import com.melnevan.vxmobility.vxobjects.ServeurInfo;
import com.melnevan.vxmobility.vxobjects.exception.VXException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Random;

import javax.net.ssl.HttpsURLConnection;

/**
 * Instances come only from getInstance through the private constructor, so all callers share one
 * object and therefore one httpClient field.
 */
public class HttpRequest {

	/**
	 * Created lazily by getInstance on the first call and returned by every later call.
	 */
	private static HttpRequest instance;

    private OutputStreamWriter outputStreamWriter;

    /**
     * Last connection stored here. open_connection replaces it on every https request, even in
     * methods that otherwise keep a local connection, and several methods also assign it directly
     * for plain http. getUserKey reads its Set-Cookie header and getClient exposes it, so what it
     * holds depends on which request ran most recently.
     */
    private HttpURLConnection httpClient;

	/**
	 * Turns bytes into lowercase hex, two characters per byte. Masking with 0xFF makes a negative
	 * byte print as its unsigned value: byte -2 becomes 254 and so "fe". The %02x padding keeps a
	 * leading zero, so byte 10 gives "0a".
	 */
	private static String bin2hex(byte[] data) {

		StringBuilder hex = new StringBuilder(2 * data.length);

		for (byte aData : data) {
			hex.append(String.format("%02x", aData & 0xFF));
		}
		return hex.toString();
	}

    /**
     *  Fonction permettant de générer le USER-AGENT
     *  User-Agent: [version] ([mark] [model]; Android [OS version]; access_time [access_time]; nonce [nonce]; access_key [access_key])
     */
    private String getUSERAGENT() {

        String MANUFACTURER  = Build.MANUFACTURER;
        String MODEL         = Build.MODEL;
        String version       = Build.VERSION.RELEASE;
        String VERSION       = "Android";

        // The nonce grows by one hex digit per loop pass below. access_key stays empty if hashing
        // fails in the catch blocks, so the header is still sent, with an empty key.
        String nonce         = "";
        String access_key    = "";
        // Filled with the current local time as 14 digits from year to second, in the
        // SimpleDateFormat pattern below. The same value is hashed and also sent in clear inside
        // the header.
        String access_time;

        // create Calendar instance
        Calendar calendar = Calendar.getInstance();

        // create SimpleDateFormat object with desired date format
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");

        // parse date to desired format
        access_time = formatter.format(calendar.getTime());

        // SEED RANDOM WITH THE CURRENT TIME
        Random random = new Random(System.currentTimeMillis());

        // GENERATE A 10 CHARACTERS HEX nonce
        for (int letter = 0; letter < 10; letter++) {
            // Each pass adds one digit from 0 to f, so the nonce is always exactly 10 hex
            // characters, for example "3f0a9c12b7".
            nonce += Integer.toHexString(random.nextInt(16));
        }

        //sha256_hex([CONSTANT][access_time][nonce][CONSTANT][Server VPN Domain if needed (for connection over VPN)]);
        try {
            // The hashed text is the first constant, access_time, the nonce and the second
            // constant. The VPN domain is appended only when the cloud or VPN-exception flag is
            // set and ServeurInfo holds a non-null, non-empty domain. This is the same condition
            // that guards vxvpndomain in most request methods.
            String to_hex;

            if(((ServeurInfo.getInstance().get_is_clood_version()) || (ServeurInfo.getInstance().is_vpn_exception()))
                && ((ServeurInfo.getInstance().get_vpn_domain() != null) && (ServeurInfo.getInstance().get_vpn_domain().isEmpty() == false))) {

                to_hex = "VXMOBILITY" +
                        access_time +
                        nonce +
                        "YOUR_USER_AGENT_SALT" +
                        ServeurInfo.getInstance().get_vpn_domain();
            }else{

                to_hex = "VXMOBILITY" +
                        access_time +
                        nonce +
                        "YOUR_USER_AGENT_SALT";
            }

            // SHA-256 yields 32 bytes, so access_key ends up as 64 hex characters. The text is
            // hashed as its UTF-8 bytes.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(to_hex.getBytes("UTF-8"));
            byte[] messageDigest = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();

            for (int i = 0; i < messageDigest.length; i++) {
                // Adding 0x100 forces a three-digit hex number whose first digit is then dropped,
                // which keeps a leading zero. Byte 0x0a gives 10+256=266, written "10a", giving
                // "0a". Byte -1 masks to 255, giving 511, "1ff", then "ff".
                hexString.append(Integer.toString((messageDigest[i] & 0xff) + 0x100, 16).substring(1));
            }

            access_key = hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            // A missing algorithm or charset is only printed. Execution goes on and the header is
            // built with access_key left empty.
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        /* remove bracket */

        if(MODEL.contains("(")) {
            // Parentheses are stripped from the manufacturer, the model and the OS release so they
            // cannot open or close the bracketed part of the header. For example, a model "X (2)"
            // becomes "X 2". The contains checks only skip a replace that would change nothing.
            MODEL = MODEL.replace("(", "");
        }

        if(MODEL.contains(")")) {
            MODEL = MODEL.replace(")", "");
        }

        if(MANUFACTURER.contains("(")) {
            MANUFACTURER = MANUFACTURER.replace("(", "");
        }

        if(MANUFACTURER.contains(")")) {
            MANUFACTURER = MANUFACTURER.replace(")", "");
        }

        if(version.contains("(")) {
            version = version.replace("(", "");
        }

        if(version.contains(")")) {
            version = version.replace(")", "");
        }

        /*
         * USER AGENT SYNTAX : [current version] ([manifacturer model]; Android [Android version]; access_time [yyyyMMddHHmmss]; nonce [nonce]; access_key [access_key])
         */
        String user_agent = ServeurInfo.VERSION() + " (" + MANUFACTURER + " " + MODEL + "; " + VERSION + " " + version + "; access_time " + access_time + "; nonce " + nonce + "; access_key " + access_key + ")";

        // Result shape: "<ServeurInfo.VERSION()> (<manufacturer> <model>; Android <release>;
        // access_time <14 digits>; nonce <10 hex>; access_key <64 hex>)". Each call produces a new
        // time, nonce and key, and every request method calls this once per connection it
        // configures.
        return user_agent;

    }

	/**
	 * Returns the shared instance, creating it on the first call. Every request method below runs
	 * on this one instance and its httpClient field.
	 */
	public static HttpRequest getInstance () {

		if (instance == null) {
			instance = new HttpRequest();
		}
		return instance;
	}

	/**
	 * Private, so instances come only from getInstance. It only calls ServeurInfo.getInstance()
	 * and discards the result, setting no field.
	 */
	private HttpRequest() {

        ServeurInfo.getInstance ();
	}


    /**
     * Returns whichever connection was stored last in httpClient, or null before any request
     * stored one. A later https call from any method may already have replaced it.
     */
    public HttpURLConnection getClient() {
        return this.httpClient;
    }

    /**
     * Opens the connection for URLs the caller judged to be https and casts it to
     * HttpsURLConnection. As a side effect it also stores the connection in httpClient. An
     * IOException is printed and becomes null, and every caller checks for null before configuring
     * the connection.
     */
    private HttpURLConnection open_connection(URL url){

        try{

            // openConnection does not contact the server yet. The request goes out later, when the
            // output stream, the response code or the input stream is requested.
            httpClient = (HttpsURLConnection) url.openConnection();

            return httpClient;

        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;

    }

    /*
     *  CREER l'inputstream de login avec le USER-KEY en parametre
     */
    public InputStream getInputStreamUserKey(String url, String KEY) {

        try {

            // Sends the key, the optional VPN domain and VXCTRL=1 as the request body and returns
            // the response stream. For a key "ab c" the body is "key=ab+c&VXCTRL=1", since
            // URLEncoder turns a space into "+". Any IOException, including the one getInputStream
            // throws for an error status, ends in null.
            Logger.e(false, "HTTP REQUEST", "getInputStreamUserKey << " + url);
            final String URI 		= url;
            StringBuilder token_uri = new StringBuilder();


            token_uri.append("key=").append(URLEncoder.encode(KEY, "UTF-8"));

            // The null check on the domain runs before isEmpty, so a null domain never reaches
            // isEmpty. Either flag is enough, but the domain must be present and non-empty.
            if(((ServeurInfo.getInstance().get_is_clood_version()) || (ServeurInfo.getInstance().is_vpn_exception())) && (ServeurInfo.getInstance().get_vpn_domain() != null) && ServeurInfo.getInstance().get_vpn_domain().isEmpty() == false){

                token_uri.append("&vxvpndomain=").append(URLEncoder.encode(ServeurInfo.getInstance().get_vpn_domain(), "UTF-8"));
            }

            token_uri.append("&VXCTRL=").append(URLEncoder.encode("1", "UTF-8"));

            URL connect_url = new URL(URI);

            Logger.e(false, "HTTP REQUEST", "getInputStreamUserKey << open connection");

            if(URI.contains("https://")){

                httpClient = open_connection(connect_url);

            }else{

                httpClient = (HttpURLConnection) connect_url.openConnection();
            }

            Logger.e(false, "HTTP REQUEST", "getInputStreamUserKey << setRequestMethod");

            if(httpClient != null){

                httpClient.setRequestMethod("GET");
                httpClient.setRequestProperty("User-Agent", this.getUSERAGENT());
                httpClient.setRequestProperty("Accept-Language", "UTF-8");

                // Only a 5000 ms connect timeout is set. Reading the response has no timeout set
                // here.
                httpClient.setConnectTimeout(5000);

                // doOutput must be true before getOutputStream can be used. The parameters are
                // written to the body rather than appended to the URL.
                httpClient.setDoOutput(true);
                httpClient.setDoInput(true);

                OutputStreamWriter wr = new OutputStreamWriter(httpClient.getOutputStream());

                wr.write(token_uri.toString());
                wr.flush();

                // The writer is closed before getInputStream, which is the call that waits for and
                // returns the server's reply.
                wr.close();

                // RETURN InputStream WHICH CONTAINS THE SERVER RESPONSE
               return httpClient.getInputStream();

            }

        } catch(IOException e){
            e.printStackTrace();
        }

        return null;

    }

    /*
     *  CREER l'inputstream de login avec le PASSWORD et LOGIN en parametre
     */
    public InputStream getVXHUBInputStreamLogin(String url, String LOGIN, String PASSWORD) {

        // Logs in to the hub with the login, a Base64 form of the password, VXCTRL=1, a constant
        // key and the optional VPN domain. It uses the shared httpClient and returns the response
        // stream, or null on IOException.
        Logger.e(false, "HTTP REQUEST", "getVXHUBInputStreamLogin << " + url);
        StringBuilder token_uri;
        final String URI = url;

        try {

            URL connect_url = new URL(URI);

            if(URI.contains("https://")){

                httpClient = open_connection(connect_url);

            }else{

                httpClient = (HttpURLConnection) connect_url.openConnection();
            }

            /**
             * LOGIN
             */
            token_uri = new StringBuilder();

            token_uri.append("login=").append(URLEncoder.encode(LOGIN, "UTF-8"));

            /** PASSWORD en BASE 64 */

            String BASE64 = Base64.encodeToString(PASSWORD.getBytes("UTF-8"),8);
            // The Base64 encoder output can contain "\n". Removing every "\n" keeps the value on
            // one line before URLEncoder escapes it, where any "=" padding becomes "%3D".
            String BASE64_STRING = null;

            if(BASE64.contains("\n")) {
                BASE64_STRING = BASE64.replace("\n", "");
            }else{
                BASE64_STRING = BASE64;
            }

            token_uri.append("&pass64=").append(URLEncoder.encode(BASE64_STRING, "UTF-8"));
            token_uri.append("&VXCTRL=").append(URLEncoder.encode("1", "UTF-8"));
            token_uri.append("&key=").append(URLEncoder.encode("YOUR_VXHUB_LOGIN_KEY", "UTF-8"));

            // Same VPN-domain rule as elsewhere. Here vxvpndomain is appended after the constant
            // key.
            if(((ServeurInfo.getInstance().get_is_clood_version()) || (ServeurInfo.getInstance().is_vpn_exception())) && (ServeurInfo.getInstance().get_vpn_domain() != null) && ServeurInfo.getInstance().get_vpn_domain().isEmpty() == false){

                token_uri.append("&vxvpndomain=").append(URLEncoder.encode(ServeurInfo.getInstance().get_vpn_domain(), "UTF-8"));
            }

            if(this.httpClient != null) {

                httpClient.setRequestMethod("GET");
                httpClient.setRequestProperty("User-Agent", this.getUSERAGENT());
                httpClient.setRequestProperty("Accept-Language", "UTF-8");
                // The connect timeout is 10000 ms, twice the 5000 ms used by
                // getInputStreamUserKey.
                httpClient.setConnectTimeout(10000);
                httpClient.setDoOutput(true);

                httpClient.setDoInput(true);

                OutputStreamWriter wr = new OutputStreamWriter(httpClient.getOutputStream());
                wr.write(token_uri.toString());
                wr.flush();

                wr.close();

                // getResponseCode sends the request and waits for the status before getInputStream
                // is called. For an error status, getInputStream throws and the method returns
                // null.
                Logger.e(false, "HTTP REQUEST", "responseCode << " + httpClient.getResponseCode());
                return httpClient.getInputStream();
            }

        } catch(IOException e){
            e.printStackTrace();
        }

        return null;
    }

    /*
     *  CREER l'inputstream de login avec le PASSWORD et LOGIN en parametre
     */
    public InputStream getVXHUBConnectlogin(String url, String LOGIN, String PASSWORD) {

        // Differs from the other logins: it keeps the connection in a local variable
        // (open_connection still updates httpClient for https) and uses POST. It sends user_login
        // and user_pass64 with no VXCTRL. vxvpndomain is added only on the VPN-exception flag,
        // regardless of the cloud flag.
        Logger.e(false, "HTTP REQUEST", "getVXHUBConnectlogin << " + url);
        StringBuilder token_uri;
        final String URI = url;

        try {

            URL connect_url = new URL(URI);
            HttpURLConnection myHttpConnection;

            if(URI.contains("https://")){

                myHttpConnection = open_connection(connect_url);

            }else{

                myHttpConnection = (HttpURLConnection) connect_url.openConnection();
            }

            /**
             * LOGIN
             */
            token_uri = new StringBuilder();

            token_uri.append("user_login=").append(URLEncoder.encode(LOGIN, "UTF-8"));

            /** PASSWORD en BASE 64 */

            String BASE64 = Base64.encodeToString(PASSWORD.getBytes("UTF-8"),8);
            String BASE64_STRING = null;

            if(BASE64.contains("\n")) {
                BASE64_STRING = BASE64.replace("\n", "");
            }else{
                BASE64_STRING = BASE64;
            }

            token_uri.append("&user_pass64=").append(URLEncoder.encode(BASE64_STRING, "UTF-8"));
            token_uri.append("&key=").append(URLEncoder.encode("YOUR_VXHUB_CONNECT_KEY", "UTF-8"));

            if((ServeurInfo.getInstance().is_vpn_exception()) && (ServeurInfo.getInstance().get_vpn_domain() != null) && ServeurInfo.getInstance().get_vpn_domain().isEmpty() == false){

                token_uri.append("&vxvpndomain=").append(URLEncoder.encode(ServeurInfo.getInstance().get_vpn_domain(), "UTF-8"));
            }

            if(myHttpConnection != null) {

                // POST is set explicitly. doInput is left at its default of true.
                myHttpConnection.setRequestMethod("POST");
                myHttpConnection.setRequestProperty("User-Agent", this.getUSERAGENT());
                myHttpConnection.setRequestProperty("Accept-Language", "UTF-8");
                myHttpConnection.setConnectTimeout(10000);
                myHttpConnection.setDoOutput(true);

                OutputStreamWriter wr = new OutputStreamWriter(myHttpConnection.getOutputStream());
                wr.write(token_uri.toString());
                wr.flush();
                // The response code is read while the writer is still open. The writer is closed
                // only after the response stream has been obtained.
                Logger.e(false, "HTTP REQUEST", "responseCode << " + myHttpConnection.getResponseCode());

                InputStream is = myHttpConnection.getInputStream();

                wr.close();

                return is;

            }

        } catch(IOException e){
            e.printStackTrace();
        }

        return null;
    }


    /*
     *  CREER l'inputstream de login avec le PASSWORD et LOGIN en parametre
     */
    public InputStream getInputStreamLogin(String url, String LOGIN, String PASSWORD) {

        try {

            // Same flow as getVXHUBInputStreamLogin, but it sends the Base64 password as pass64
            // and the plain password as pass, with VXCTRL=1 and no constant key. The connection is
            // stored in httpClient.
            Logger.e(false, "HTTP REQUEST", "getInputStreamLogin << " + url);
            StringBuilder token_uri;

            URL connect_url = new URL(url);

            if(url.contains("https://")){

                this.httpClient = open_connection(connect_url);

            }else{

                this.httpClient = (HttpURLConnection) connect_url.openConnection();
            }

             /**
             * LOGIN
             */

            token_uri = new StringBuilder();
            token_uri.append("login=").append(URLEncoder.encode(LOGIN, "UTF-8"));

            Logger.e(false, "HTTP REQUEST", "getInputStreamLogin replacement << " + url);


            /** PASSWORD en BASE 64 */

            String BASE64 = Base64.encodeToString(PASSWORD.getBytes("UTF-8"),8);

            // Only "\n" is removed. A "\r" is merely logged below and left in the string.
            if(BASE64.contains("\n")){

               BASE64 = BASE64.replace("\n", "");

                Logger.e(false, "HTTP REQUEST", "retour chariot");
            }

            if(BASE64.contains("\r")){

                Logger.e(false, "HTTP REQUEST", "retour \r ");
            }

            token_uri.append("&pass64=").append(URLEncoder.encode(BASE64, "UTF-8"));
            token_uri.append("&pass=").append(URLEncoder.encode(PASSWORD, "UTF-8"));
            token_uri.append("&VXCTRL=").append(URLEncoder.encode("1", "UTF-8"));

            if(((ServeurInfo.getInstance().get_is_clood_version()) || (ServeurInfo.getInstance().is_vpn_exception())) && (ServeurInfo.getInstance().get_vpn_domain() != null) && ServeurInfo.getInstance().get_vpn_domain().isEmpty() == false){

                token_uri.append("&vxvpndomain=").append(URLEncoder.encode(ServeurInfo.getInstance().get_vpn_domain(), "UTF-8"));
            }

            if(this.httpClient != null) {

                httpClient.setRequestMethod("GET");
                httpClient.setRequestProperty("User-Agent", this.getUSERAGENT());
                httpClient.setRequestProperty("Accept-Language", "UTF-8");
                httpClient.setConnectTimeout(10000);
                httpClient.setDoOutput(true);

                httpClient.setDoInput(true);

                OutputStreamWriter wr = new OutputStreamWriter(httpClient.getOutputStream());
                wr.write(token_uri.toString());
                wr.flush();

                wr.close();

                Logger.e(false, "HTTP REQUEST", "responseCode << " + httpClient.getResponseCode());

                // RETURN InputStream WHICH CONTAINS THE SERVER RESPONSE
                return httpClient.getInputStream();
            }

        } catch(IOException e){
            e.printStackTrace();
        }

        return null;
    }


    /*
     *  CREER l'inputstream de controle
     *  param URI
     */
    public InputStream testConnection(String URI) {

        try {

            // Sends a constant key with vxctrl=apicheck to URI and returns the response stream. No
            // VPN domain is added, and the writer is flushed but not closed before reading.
            StringBuilder token_uri;

            token_uri = new StringBuilder();
            token_uri.append("key=")
                    .append(URLEncoder.encode("YOUR_API_CHECK_KEY", "UTF-8"))
                    .append("&vxctrl=")
                    .append(URLEncoder.encode("apicheck", "UTF-8"));

            URL connect_url = new URL(URI);

            if(URI.contains("https://")){

                httpClient = open_connection(connect_url);

            }else{

                httpClient = (HttpURLConnection) connect_url.openConnection();
            }

            if(httpClient != null){

                httpClient.setRequestMethod("GET");
                httpClient.setRequestProperty("User-Agent", this.getUSERAGENT());
                httpClient.setRequestProperty("Accept-Language", "UTF-8");
                httpClient.setConnectTimeout(10000);
                httpClient.setDoOutput(true);
                httpClient.setDoInput(true);

                OutputStreamWriter wr = new OutputStreamWriter(httpClient.getOutputStream());
                wr.write(token_uri.toString());
                wr.flush();

                // RETURN InputStream WHICH CONTAINS THE SERVER RESPONSE
               return httpClient.getInputStream();

            }

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /*
     *  CREER l'inputstream de login avec le USER-KEY en parametre
     *  param URI
     */
    public InputStream getUserKey(String URI) {

        try {

            // Relies on httpClient holding the connection of an earlier request whose response set
            // a session cookie. It sends that session id back with vxctrl=getuserkey on a new
            // local connection, though open_connection still replaces httpClient for https.
            StringBuilder token_uri;

            // Reads the header from the response the shared connection already received. No new
            // request is made here.
            String cookie = this.httpClient.getHeaderField("Set-Cookie");

            // no session cookie sent back by the server
            if(cookie == null){

                return null;
            }

            // Example: "PHPSESSID=abc123; path=/" splits into "PHPSESSID=abc123" and " path=/",
            // and the first part yields the session key "abc123". The method returns null when the
            // cookie has no ";" (only one part) or when its first part lacks PHPSESSID.
            String[] info = cookie.split(";");

            if(info.length > 1){

                if(info[0].contains("PHPSESSID")){

                    String session_key = info[0].replace("PHPSESSID=", "");

                    token_uri = new StringBuilder();
                    token_uri.append("key=").append(URLEncoder.encode(session_key, "UTF-8"));
                    token_uri.append("&vxctrl=").append(URLEncoder.encode("getuserkey", "UTF-8"));

                    if(((ServeurInfo.getInstance().get_is_clood_version()) || (ServeurInfo.getInstance().is_vpn_exception())) && (ServeurInfo.getInstance().get_vpn_domain() != null) && ServeurInfo.getInstance().get_vpn_domain().isEmpty() == false){

                        token_uri.append("&vxvpndomain=").append(URLEncoder.encode(ServeurInfo.getInstance().get_vpn_domain(), "UTF-8"));
                    }

                    URL url = new URL(URI);

                    HttpURLConnection my_client;

                    if(URI.contains("https://")){

                        my_client = open_connection(url);

                    }else{

                        my_client = (HttpURLConnection) url.openConnection();
                    }

                    if(my_client != null){

                        my_client.setRequestMethod("GET");
                        my_client.setRequestProperty("User-Agent", this.getUSERAGENT());
                        my_client.setRequestProperty("Accept-Language", "UTF-8");
                        my_client.setDoOutput(true);

                        OutputStreamWriter wr = new OutputStreamWriter(my_client.getOutputStream());

                        wr.write(token_uri.toString());
                        wr.flush();

                        // getResponseCode sends the request. An error status then makes
                        // getInputStream throw, which ends in null.
                        my_client.getResponseCode();

                        // RETURN InputStream WHICH CONTAINS THE SERVER RESPONSE
                        return my_client.getInputStream();

                    }

                }


            }


        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /*
     *  CREER l'inputstream de controle d'agent
     *  param URI
     */
    public InputStream setAgentControl(String rootURI, String ctrl, int agentid, String agenttype, String agentctrl) {

        try {

            StringBuilder token_uri;

            // Sends vxctrl, the session key held by ServeurInfo (not an argument), agentid,
            // agenttype, agentctrl and the optional VPN domain to rootURI plus /cgi-bin/vxapictrl.
            // For example, agentid 12 goes out as "agentid=12".
            String url = rootURI + "/cgi-bin/vxapictrl";

            token_uri = new StringBuilder();
            token_uri.append("vxctrl=")
                    .append(URLEncoder.encode(ctrl, "UTF-8"));
            token_uri.append("&key=");
            token_uri.append(URLEncoder.encode(ServeurInfo.getInstance().getConnectionKey(), "UTF-8"));
            token_uri.append("&agentid=");
            token_uri.append(URLEncoder.encode(String.valueOf(agentid), "UTF-8"));
            token_uri.append("&agenttype=");
            token_uri.append(URLEncoder.encode(agenttype, "UTF-8"));
            token_uri.append("&agentctrl=");
            token_uri.append(URLEncoder.encode(agentctrl, "UTF-8"));

            if(((ServeurInfo.getInstance().get_is_clood_version()) || (ServeurInfo.getInstance().is_vpn_exception())) && (ServeurInfo.getInstance().get_vpn_domain() != null) && ServeurInfo.getInstance().get_vpn_domain().isEmpty() == false){

                token_uri.append("&vxvpndomain=").append(URLEncoder.encode(ServeurInfo.getInstance().get_vpn_domain(), "UTF-8"));
            }

            URL connect_url = new URL(url);
            HttpURLConnection my_client;

            // The https test looks at rootURI. The path appended to it does not change the scheme.
            if(rootURI.contains("https://")){

                my_client = open_connection(connect_url);

            }else{

                my_client = (HttpURLConnection) connect_url.openConnection();
            }

            if(my_client != null){

                my_client.setRequestMethod("GET");
                my_client.setRequestProperty("User-Agent", this.getUSERAGENT());
                my_client.setRequestProperty("Accept-Language", "UTF-8");
                my_client.setDoOutput(true);

                OutputStreamWriter wr = new OutputStreamWriter(my_client.getOutputStream());

                wr.write(token_uri.toString());
                wr.flush();

                my_client.getResponseCode();

                // RETURN InputStream WHICH CONTAINS THE SERVER RESPONSE
                return my_client.getInputStream();

            }


        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }


    /*
     *  CREER l'inputstream de controle
     *  param KEY
     *  param URI
     */
    public InputStream getInputStream_for_io_ctrl(String rootURI, String KEY, String ctrl, int IO_CTID, String IO_CTACTION, int id_cam) {

        try {
            StringBuilder token_uri;
            String url;

            // GetIoCommands and IoCommandCtrl get the /cgi-bin/vxctrl path, and any other ctrl
            // keeps rootURI unchanged. Only IoCommandCtrl leads to a request below, so every other
            // ctrl, GetIoCommands included, returns null without any network call.
            if((ctrl.compareTo("GetIoCommands") == 0) || (ctrl.compareTo("IoCommandCtrl") == 0)){
                
                url = rootURI + "/cgi-bin/vxctrl";

            }else{

                url = rootURI;
            }

            token_uri = new StringBuilder();
            token_uri.append("vxctrl=")
                    .append(URLEncoder.encode(ctrl, "UTF-8"))
                    .append("&key=")
                    .append(URLEncoder.encode(KEY, "UTF-8"));

            if(((ServeurInfo.getInstance().get_is_clood_version()) || (ServeurInfo.getInstance().is_vpn_exception())) && (ServeurInfo.getInstance().get_vpn_domain() != null) && ServeurInfo.getInstance().get_vpn_domain().isEmpty() == false){

                token_uri.append("&vxvpndomain=").append(URLEncoder.encode(ServeurInfo.getInstance().get_vpn_domain(), "UTF-8"));
            }

            // Body order is vxctrl, key, optional vxvpndomain, then id, optional action and
            // cam_id. Example with IO_CTID 4, action "ON" and id_cam 2:
            // "...&id=4&action=on&cam_id=2". The action is lowercased and left out when null.
            if(ctrl.compareTo("IoCommandCtrl") == 0){

                   token_uri.append("&id=");
                   token_uri.append(URLEncoder.encode(String.valueOf(IO_CTID), "UTF-8"));

                   if(IO_CTACTION != null){

                        token_uri.append("&action=");
                        token_uri.append(URLEncoder.encode(IO_CTACTION.toLowerCase(), "UTF-8"));
                   }

                   token_uri.append("&cam_id=");
                   token_uri.append(URLEncoder.encode(String.valueOf(id_cam), "UTF-8"));

                   Logger.e(false, "HTTP REQUEST", "getInputStream for IO CTRL, token URI " + token_uri.toString());

                   URL connect_url = new URL(url);
                   HttpURLConnection my_client;

                   if(url.contains("https://")){

                    my_client = open_connection(connect_url);

                    }else{

                    my_client = (HttpURLConnection) connect_url.openConnection();
                   }

                   if(my_client != null){

                    my_client.setRequestMethod("POST");
                    my_client.setRequestProperty("User-Agent", this.getUSERAGENT());
                    my_client.setRequestProperty("Accept-Language", "UTF-8");
                    my_client.setDoOutput(true);
                    // Uses POST with a 30000 ms connect timeout, like the five-argument
                    // getInputStream.
                    my_client.setConnectTimeout(30000);

                    Logger.e(false, "HTTP REQUEST", "getInputStream for IO CTRL url : " + token_uri.toString());
                    OutputStreamWriter wr = new OutputStreamWriter(my_client.getOutputStream());
                    wr.write(token_uri.toString());
                    wr.flush();

                    my_client.getResponseCode();

                    // RETURN InputStream WHICH CONTAINS THE SERVER RESPONSE
                    return my_client.getInputStream();
 		    	}
            }

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /*
     *  CREER l'inputstream du dashboard
     *  param KEY
     *  param URI
     */
    public InputStream getDashboardInputStream(String ROOT_URL, String server_model, String ctrl, String key) {

        try {
            StringBuilder token_uri = new StringBuilder();
            String url = null;


            // For server_model "vxerec" the request goes to the vxerec-json.php page with vxctrl
            // lowercased and the key. For any other model it goes to ROOT_URL itself with an empty
            // body. No VPN domain is added. compareTo(...) == 0 is exact, case-sensitive equality,
            // and server_model must not be null.
            if(server_model.compareTo("vxerec") == 0){

                url = ROOT_URL + "/dashboard/vxerec-json.php";
            }else{

                url = ROOT_URL;

            }


            if(server_model.compareTo("vxerec") == 0){

                token_uri.append("vxctrl=").append(URLEncoder.encode(ctrl.toLowerCase(), "UTF-8"));
                token_uri.append("&key=").append(URLEncoder.encode(key, "UTF-8"));
            }

            URL connect_url = new URL(url);
            HttpURLConnection my_client;

            if(url.contains("https://")){

                my_client = open_connection(connect_url);

            }else{

                my_client = (HttpURLConnection) connect_url.openConnection();
            }

            if(my_client != null){

                my_client.setRequestMethod("GET");
                my_client.setRequestProperty("User-Agent", this.getUSERAGENT());
                my_client.setRequestProperty("Accept-Language", "UTF-8");
                my_client.setDoOutput(true);
                // The connect timeout is 30000 ms. The body is still written when it is empty for
                // a non-vxerec model.
                my_client.setConnectTimeout(30000);

                OutputStreamWriter wr = new OutputStreamWriter(my_client.getOutputStream());
                wr.write(token_uri.toString());
                wr.flush();

                my_client.getResponseCode();

                // RETURN InputStream WHICH CONTAINS THE SERVER RESPONSE
                return my_client.getInputStream();
            }


        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /*
     *  CREER l'inputstream avec l'URL et la KEY
     *  param URI
     *  param KEY
     */
    public InputStream getInputStream(String ROOT_URL, String key, String ctrl, int id, String param) {

        Logger.e(false, "HTTP REQUEST", "getInputStream + "  + ROOT_URL);
        Logger.e(false, "HTTP REQUEST", "getInputStream + "  + key);
        Logger.e(false, "HTTP REQUEST", "getInputStream + "  + ctrl);

        try {
            StringBuilder token_uri;
            String url;

            // IO controls use /cgi-bin/vxctrl and every other ctrl uses /cgi-bin/vxapictrl. Every
            // ctrl test in this method is an exact, case-sensitive comparison.
            if((ctrl.compareTo("GetIoCommands") == 0) || (ctrl.compareTo("IoCommandCtrl") == 0)){

                url = ROOT_URL + "/cgi-bin/vxctrl";

            }else{

                url = ROOT_URL + "/cgi-bin/vxapictrl";
            }

            token_uri = new StringBuilder();
            token_uri.append("vxctrl=")
                    .append(URLEncoder.encode(ctrl, "UTF-8"))
                    .append("&key=")
                    .append(URLEncoder.encode(key, "UTF-8"));

            if(((ServeurInfo.getInstance().get_is_clood_version()) || (ServeurInfo.getInstance().is_vpn_exception())) && (ServeurInfo.getInstance().get_vpn_domain() != null) && ServeurInfo.getInstance().get_vpn_domain().isEmpty() == false){

                token_uri.append("&vxvpndomain=").append(URLEncoder.encode(ServeurInfo.getInstance().get_vpn_domain(), "UTF-8"));
            }

            // The id is sent under a name chosen by ctrl: camid for camvideorecstreams,
            // camrecordsdays and lastcameraalarms; cam_id for GetIoCommands; id for IoCommandCtrl;
            // idcam for camvideorectimeline; alarmid for any other ctrl. An id is therefore always
            // sent, even for a ctrl such as lastalarmlogs.
            if((ctrl.compareTo("camvideorecstreams") == 0) || (ctrl.compareTo("camrecordsdays") == 0) || (ctrl.compareTo("lastcameraalarms") == 0)){

                token_uri.append("&camid=");
                token_uri.append(URLEncoder.encode(String.valueOf(id), "UTF-8"));

            }else{

                if(ctrl.compareTo("GetIoCommands") == 0){

                    token_uri.append("&cam_id=");
                    token_uri.append(URLEncoder.encode(String.valueOf(id), "UTF-8"));

                }else if(ctrl.compareTo("IoCommandCtrl") == 0){

                    token_uri.append("&id=");
                    token_uri.append(URLEncoder.encode(String.valueOf(id), "UTF-8"));

                }else{

                    if(ctrl.compareTo("camvideorectimeline") == 0){

                        token_uri.append("&idcam=");
                        token_uri.append(URLEncoder.encode(String.valueOf(id), "UTF-8"));

                    }else{

                        token_uri.append("&alarmid=");
                        token_uri.append(URLEncoder.encode(String.valueOf(id), "UTF-8"));
                    }

                }
            }

            // A null param adds nothing. Otherwise its name follows ctrl: starttime, timeid,
            // datetime, date (for three ctrls), masterctrl, or a lowercased action for
            // IoCommandCtrl, and for any other ctrl it is dropped. Example with no VPN domain:
            // ctrl camvideorectimeline, key K, id 7 and param P give
            // "vxctrl=camvideorectimeline&key=K&idcam=7&date=P".
            if(param != null){

                if(ctrl.compareTo("lastalarmlogs") == 0){

                    token_uri.append("&starttime=");
                    token_uri.append(URLEncoder.encode(param, "UTF-8"));

                }else{

                    if(ctrl.compareTo("alarmlogiddetailed") == 0){

                        token_uri.append("&timeid=");
                        token_uri.append(URLEncoder.encode(param, "UTF-8"));

                    }else{

                        if(ctrl.compareTo("camvideorecstreams") == 0){

                            token_uri.append("&datetime=");
                            token_uri.append(URLEncoder.encode(param, "UTF-8"));

                        }else{

                            if((ctrl.compareTo("alarmlogdaydetailed") == 0) || (ctrl.compareTo("alarmlogdaycountalarms") == 0) || (ctrl.compareTo("camvideorectimeline") == 0) ){

                                token_uri.append("&date=");
                                token_uri.append(URLEncoder.encode(param, "UTF-8"));

                            }else{

                                if(ctrl.compareTo("setvxmasterctrl") == 0){

                                    token_uri.append("&masterctrl=");
                                    token_uri.append(URLEncoder.encode(param, "UTF-8"));

                                }else{

                                    if(ctrl.compareTo("IoCommandCtrl") == 0){

                                        token_uri.append("&action=");
                                        token_uri.append(URLEncoder.encode(param.toLowerCase(), "UTF-8"));
                                    }
                                }

                            }
                        }

                    }

                }

            }

            Logger.e(false, "HTTP REQUEST", "getInputStream, token URI " + token_uri.toString());


            URL connect_url = new URL(url);
            HttpURLConnection my_client;

            if(url.contains("https://")){

                my_client = open_connection(connect_url);

            }else{

                my_client = (HttpURLConnection) connect_url.openConnection();
            }

            if(my_client != null){

                // POST with a 30000 ms connect timeout. The response code read below sends the
                // request, and an error status leads to null.
                my_client.setRequestMethod("POST");
                my_client.setRequestProperty("User-Agent", this.getUSERAGENT());
                my_client.setRequestProperty("Accept-Language", "UTF-8");
                my_client.setDoOutput(true);
                my_client.setConnectTimeout(30000);

                Logger.e(false, "HTTP REQUEST", "getInputStream url : " + token_uri.toString());
                OutputStreamWriter wr = new OutputStreamWriter(my_client.getOutputStream());
                wr.write(token_uri.toString());
                wr.flush();

                my_client.getResponseCode();

                // RETURN InputStream WHICH CONTAINS THE SERVER RESPONSE
                return my_client.getInputStream();
            }


        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /*
     *  CREER l'inputstream avec l'URL et la KEY
     *  param URI
     *  param KEY
     */
    public InputStream getInputStream(String api_uri, String key, String ctrl) {

        try {

            // The first log line prints the key held by ServeurInfo, while the request itself uses
            // the key argument.
            Logger.e(false, "HTTP REQUEST", "getInputStream2 + "  + ServeurInfo.getInstance().getConnectionKey());
            Logger.e(false, "HTTP REQUEST", "getInputStream2 + "  + ctrl);


            // Sends vxctrl, key and the optional VPN domain to api_uri plus /cgi-bin/vxapictrl. A
            // 30000 ms read timeout is set, but no connect timeout.
            String url = api_uri + "/cgi-bin/vxapictrl";
            StringBuilder token_uri;

            token_uri = new StringBuilder();

            token_uri.append("vxctrl=").append(URLEncoder.encode(ctrl, "UTF-8"))
                    .append("&key=")
                    .append(URLEncoder.encode(key, "UTF-8"));

            if(((ServeurInfo.getInstance().get_is_clood_version()) || (ServeurInfo.getInstance().is_vpn_exception())) && (ServeurInfo.getInstance().get_vpn_domain() != null) && ServeurInfo.getInstance().get_vpn_domain().isEmpty() == false){

                token_uri.append("&vxvpndomain=").append(URLEncoder.encode(ServeurInfo.getInstance().get_vpn_domain(), "UTF-8"));
            }

            Logger.e(false, "HTTP REQUEST", "getInputStream, token URI " + token_uri.toString());

            URL connect_url = new URL(url);
            HttpURLConnection my_client;

            if(api_uri.contains("https://")){

                my_client = open_connection(connect_url);

            }else{

                my_client = (HttpURLConnection) connect_url.openConnection();
            }

            if(my_client != null){

                my_client.setRequestMethod("GET");
                my_client.setRequestProperty("User-Agent", this.getUSERAGENT());
                my_client.setRequestProperty("Accept-Language", "UTF-8");
                my_client.setReadTimeout(30000);
                my_client.setDoOutput(true);
                my_client.setDoInput(true);

                OutputStream os = my_client.getOutputStream();
                OutputStreamWriter wr = new OutputStreamWriter(os);
                wr.write(token_uri.toString());
                wr.flush();


                wr.close();

                my_client.getResponseCode();

                // RETURN InputStream WHICH CONTAINS THE SERVER RESPONSE
                return my_client.getInputStream();

            }

        } catch (UnsupportedEncodingException e) {
            // Each exception type is logged with its own message and none is rethrown.
            // MalformedURLException and ProtocolException are subclasses of IOException, so their
            // catch blocks must come before the IOException one for the code to compile.
            Logger.e(false, "Http Request", "getInputStream - UnsupportedEncodingException");
        } catch (MalformedURLException e) {
            Logger.e(false, "Http Request", "getInputStream - MalformedURLException");
        } catch (ProtocolException e) {
            Logger.e(false, "Http Request", "getInputStream - ProtocolException");
        } catch (IOException e) {
            Logger.e(false, "Http Request", "getInputStream - IOException");
        }

        return null;
    }

    /*
     * RETOURNE InputStream DE L'IMAGE
     */
    public InputStream getImageInputStream(String url) {

        // Fetches url with no body and no cookie and stores the connection in httpClient.
        // getInputStream both sends the request and returns the reply, and an error status goes to
        // the IOException catch and returns null.
        try {

            URL connect_url = new URL(url);

            if(url.contains("https://")){

                this.httpClient = this.open_connection(connect_url);

            }else{

                this.httpClient = (HttpURLConnection) connect_url.openConnection();
            }

            if(this.httpClient == null){

                return null;
            }

            this.httpClient.setRequestMethod("GET");
            this.httpClient.setRequestProperty("User-Agent", this.getUSERAGENT());
            this.httpClient.setRequestProperty("Accept-Language", "UTF-8");
            this.httpClient.setDoOutput(true);

            // RETURN InputStream WHICH CONTAINS THE SERVER RESPONSE
            return this.httpClient.getInputStream();

        }catch (UnsupportedEncodingException e) {
            Logger.e(false, "Http Request", "getImageInputStream - UnsupportedEncodingException");
        } catch (IOException e) {
            Logger.e(false, "Http Request", "getImageInputStream - IOException");
        }

        return null;
    }

    /**
     * Works like getImageInputStream but authenticates with a session cookie built from KEY and
     * sets a 30000 ms read timeout. KEY "abc123" sends "Cookie: PHPSESSID=abc123". The connection
     * also replaces httpClient.
     */
    public InputStream getInputstreamFromUrl(String url, String KEY){

        String IMAGE_URL = url;

        try {

            URL connect_url = new URL(IMAGE_URL);

            if(url.contains("https://")){

                this.httpClient = this.open_connection(connect_url);

            }else{

                this.httpClient = (HttpURLConnection) connect_url.openConnection();
            }

            if(this.httpClient != null){

                this.httpClient.setRequestMethod("GET");
                this.httpClient.setRequestProperty("User-Agent", this.getUSERAGENT());
                this.httpClient.setRequestProperty("Accept-Language", "UTF-8");
                this.httpClient.setRequestProperty("Cookie", "PHPSESSID=" + KEY);
                this.httpClient.setReadTimeout(30000);
                this.httpClient.setDoOutput(true);
                this.httpClient.setDoInput(true);

                // getResponseCode sends the request first. An error status then surfaces from
                // getInputStream as an IOException, and the method returns null.
                this.httpClient.getResponseCode();
                InputStream InputStream 	= this.httpClient.getInputStream();

                if(InputStream != null) {

                    return InputStream;
                }else{

                    return null;
                }


            }

        }catch (UnsupportedEncodingException e) {

            Logger.e(false, "Http Request", "getInpustreamFromUrl - UnsupportedEncodingException");

        } catch (IOException e) {

            Logger.e(false, "Http Request", "getInpustreamFromUrl - IOException");
        }

        return null;

    }

    /**
     * Sends a continuous zoom command for one camera: ptzctrl with ptz=continuous, move,
     * zoom_speed and camid, plus the session key from ServeurInfo. The response body is never
     * read, only its status is logged before disconnecting. Encoding, I/O and null-pointer
     * failures are all rethrown as a bare VXException, so callers get no detail about the cause.
     */
    public void postContinuousZoomValue(String IP, String MOVE, String ZOOM_SPEED, String CAMERA_ID, boolean autoStop) throws VXException {

        URL URL;
        String URL_BASE 		= IP + "/cgi-bin/vxapictrl";
        StringBuilder PARAMS	= new StringBuilder();

        try {

            PARAMS.append("vxctrl=").append(URLEncoder.encode("ptzctrl", "UTF-8"));
            // The key comes from ServeurInfo.getConnectionKey(), not from an argument, so it has
            // to be set before any PTZ call. This holds for every post* PTZ method and for
            // getPtzPreset.
            PARAMS.append("&key=")	.append(URLEncoder.encode(ServeurInfo.getInstance().getConnectionKey(), "UTF-8"));
            PARAMS.append("&ptz=")	.append(URLEncoder.encode("continuous", "UTF-8"));
            PARAMS.append("&move=")	.append(URLEncoder.encode(MOVE, "UTF-8"));
            PARAMS.append("&zoom_speed=")	.append(URLEncoder.encode(ZOOM_SPEED, "UTF-8"));
            PARAMS.append("&camid=")		.append(URLEncoder.encode(CAMERA_ID, "UTF-8"));

            if(autoStop){

                // Appended only when autoStop is true. The value needs no encoding.
                PARAMS.append("&autostop=1");
            }

            if(((ServeurInfo.getInstance().get_is_clood_version()) || (ServeurInfo.getInstance().is_vpn_exception())) && (ServeurInfo.getInstance().get_vpn_domain() != null) && ServeurInfo.getInstance().get_vpn_domain().isEmpty() == false){

                PARAMS.append("&vxvpndomain=").append(URLEncoder.encode(ServeurInfo.getInstance().get_vpn_domain(), "UTF-8"));
            }

            URL = new URL(URL_BASE);

            Logger.e(false, "CAMERAS", "postContinuousZoomValue URL : " + URL_BASE.toString());
            Logger.e(false, "CAMERAS", "postContinuousZoomValue URL : " + PARAMS.toString());

            HttpURLConnection myHttpConnection;

            if(IP.contains("https://")){

                myHttpConnection = open_connection(URL);

            }else{

                myHttpConnection = (HttpURLConnection) URL.openConnection();
            }

            if(myHttpConnection != null){

                myHttpConnection.setRequestMethod("GET");
                myHttpConnection.setRequestProperty("User-Agent", this.getUSERAGENT());
                myHttpConnection.setRequestProperty("Accept-Language", "UTF-8");
                myHttpConnection.setDoOutput(true);

                OutputStreamWriter wr = new OutputStreamWriter(myHttpConnection.getOutputStream());
                wr.write(PARAMS.toString());
                wr.flush();

                // Reading the status makes the request complete before the writer is closed and
                // the connection released by disconnect.
                Logger.e(false, "CAMERAS", "postContinuousZoomValue URL : " + myHttpConnection.getResponseCode());
                wr.close();
                myHttpConnection.disconnect();
            }

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            throw new VXException();
        } catch (IOException e) {
            e.printStackTrace();
            throw new VXException();
        } catch (NullPointerException e){
            // Covers a null MOVE, ZOOM_SPEED, CAMERA_ID or stored connection key reaching
            // URLEncoder.encode, which throws NullPointerException for null input.
            e.printStackTrace();
            throw new VXException();
        }

    }

    /**
     * Same continuous PTZ request as postContinuousPtzValue, but autostop=1 is always sent and
     * MOVE is encoded with Uri.encode and ALLOWED_URI_CHARS instead of URLEncoder.
     */
    public void postFakeContinuousPtzValue(String IP, String MOVE, String CAMERA_ID) throws VXException {

        URL URL;
        String URL_BASE 		= IP + "/cgi-bin/vxapictrl";
        StringBuilder PARAMS	= new StringBuilder();

        try {

            PARAMS.append("vxctrl=").append(URLEncoder.encode("ptzctrl", "UTF-8"));
            PARAMS.append("&key=")	.append(URLEncoder.encode(ServeurInfo.getInstance().getConnectionKey(), "UTF-8"));
            PARAMS.append("&ptz=")	.append(URLEncoder.encode("continuous", "UTF-8"));

            // Uri.encode keeps letters, digits, its unreserved marks and every character of
            // ALLOWED_URI_CHARS, and percent-encodes the rest, turning a space into "%20". MOVE
            // "x=1,y=0" therefore goes out unchanged, where URLEncoder would send "x%3D1%2Cy%3D0".
            // Since "%" is allowed, an already escaped value is not escaped twice.
            PARAMS.append("&move=")	.append(Uri.encode(MOVE, ALLOWED_URI_CHARS));

            PARAMS.append("&camid=").append(URLEncoder.encode(CAMERA_ID, "UTF-8"));

            PARAMS.append("&autostop=1");

            if(((ServeurInfo.getInstance().get_is_clood_version()) || (ServeurInfo.getInstance().is_vpn_exception())) && (ServeurInfo.getInstance().get_vpn_domain() != null) && ServeurInfo.getInstance().get_vpn_domain().isEmpty() == false){

                PARAMS.append("&vxvpndomain=").append(URLEncoder.encode(ServeurInfo.getInstance().get_vpn_domain(), "UTF-8"));
            }


            URL = new URL(URL_BASE);

            HttpURLConnection myHttpConnection;

            if(IP.contains("https://")){

                myHttpConnection = open_connection(URL);

            }else{

                myHttpConnection = (HttpURLConnection) URL.openConnection();
            }

            if(myHttpConnection != null){

                myHttpConnection.setRequestMethod("GET");
                myHttpConnection.setRequestProperty("User-Agent", this.getUSERAGENT());
                myHttpConnection.setRequestProperty("Accept-Language", "UTF-8");
                myHttpConnection.setDoOutput(true);

                OutputStreamWriter wr = new OutputStreamWriter(myHttpConnection.getOutputStream());
                wr.write(PARAMS.toString());
                wr.flush();

                Logger.e(false, "CAMERAS", "postFakeContinuous URL : " + URL_BASE.toString());
                Logger.e(false, "CAMERAS", "postFakeContinuous URL : " + PARAMS.toString());
                // Reading the status here is what completes the request before the writer is
                // closed and the connection dropped.
                Logger.e(false, "CAMERAS", "postFakeContinuous responseCode : " + myHttpConnection.getResponseCode());
                wr.close();
                myHttpConnection.disconnect();
            }

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            throw new VXException();
        } catch (IOException e) {
            e.printStackTrace();
            throw new VXException();
        } catch (NullPointerException e){
            e.printStackTrace();
            throw new VXException();
        }

    }

    /**
     * Sends a continuous PTZ move with no autostop parameter, with MOVE encoded by URLEncoder.
     * Only the status is read before disconnecting.
     */
    public void postContinuousPtzValue(String IP, String MOVE, String CAMERA_ID) throws VXException {

        URL URL;
        String URL_BASE 		= IP + "/cgi-bin/vxapictrl";
        StringBuilder PARAMS	= new StringBuilder();

        try {

            PARAMS.append("vxctrl=").append(URLEncoder.encode("ptzctrl", "UTF-8"));
            PARAMS.append("&key=")	.append(URLEncoder.encode(ServeurInfo.getInstance().getConnectionKey(), "UTF-8"));
            PARAMS.append("&ptz=")	.append(URLEncoder.encode("continuous", "UTF-8"));
            PARAMS.append("&move=")	.append(URLEncoder.encode(MOVE, "UTF-8"));
            PARAMS.append("&camid=").append(URLEncoder.encode(CAMERA_ID, "UTF-8"));

            if(((ServeurInfo.getInstance().get_is_clood_version()) || (ServeurInfo.getInstance().is_vpn_exception())) && (ServeurInfo.getInstance().get_vpn_domain() != null) && ServeurInfo.getInstance().get_vpn_domain().isEmpty() == false){

                PARAMS.append("&vxvpndomain=").append(URLEncoder.encode(ServeurInfo.getInstance().get_vpn_domain(), "UTF-8"));
            }

            URL = new URL(URL_BASE);

            Logger.e(false, "CAMERAS", "postContinuousPtzValue URL : " + URL_BASE.toString());

            HttpURLConnection myHttpConnection;

            if(IP.contains("https://")){

                myHttpConnection = open_connection(URL);

            }else{

                myHttpConnection = (HttpURLConnection) URL.openConnection();
            }

            if(myHttpConnection != null){

                myHttpConnection.setRequestMethod("GET");
                myHttpConnection.setRequestProperty("User-Agent", this.getUSERAGENT());
                myHttpConnection.setRequestProperty("Accept-Language", "UTF-8");
                myHttpConnection.setDoOutput(true);

                OutputStreamWriter wr = new OutputStreamWriter(myHttpConnection.getOutputStream());
                wr.write(PARAMS.toString());
                wr.flush();
                myHttpConnection.getResponseCode();
                wr.close();
                myHttpConnection.disconnect();
            }

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            throw new VXException();
        } catch (IOException e) {
            e.printStackTrace();
            throw new VXException();
        } catch (NullPointerException e){
            e.printStackTrace();
            throw new VXException();
        }

    }

    /**
     * Sends a PTZ move for one camera and reads only the status, which it logs. Its body matches
     * postContinuousPtzValue's except for the ptz value.
     */
    public void postPtzValue(String IP, String MOVE, String CAMERA_ID) throws VXException {

        URL URL;
        String URL_BASE 		= IP + "/cgi-bin/vxapictrl";
        StringBuilder PARAMS	= new StringBuilder();

        try {

            PARAMS.append("vxctrl=").append(URLEncoder.encode("ptzctrl", "UTF-8"));
            PARAMS.append("&key=")	.append(URLEncoder.encode(ServeurInfo.getInstance().getConnectionKey(), "UTF-8"));
            // "relative" here, against "continuous" in postContinuousPtzValue, is the only
            // difference between the two bodies.
            PARAMS.append("&ptz=")	.append(URLEncoder.encode("relative", "UTF-8"));
            PARAMS.append("&move=")	.append(URLEncoder.encode(MOVE, "UTF-8"));
            PARAMS.append("&camid=").append(URLEncoder.encode(CAMERA_ID, "UTF-8"));

            if(((ServeurInfo.getInstance().get_is_clood_version()) || (ServeurInfo.getInstance().is_vpn_exception())) && (ServeurInfo.getInstance().get_vpn_domain() != null) && ServeurInfo.getInstance().get_vpn_domain().isEmpty() == false){

                PARAMS.append("&vxvpndomain=").append(URLEncoder.encode(ServeurInfo.getInstance().get_vpn_domain(), "UTF-8"));
            }

            URL = new URL(URL_BASE);

            HttpURLConnection myHttpConnection;

            Logger.e(false, "CAMERAS", "postPtzValue URL : " + URL_BASE.toString());
            Logger.e(false, "CAMERAS", "postPtzValue URL : " + PARAMS.toString());

            if(IP.contains("https://")){

                myHttpConnection = open_connection(URL);

            }else{

                myHttpConnection = (HttpURLConnection) URL.openConnection();
            }

            if(myHttpConnection != null){

                myHttpConnection.setRequestMethod("GET");
                myHttpConnection.setRequestProperty("User-Agent", this.getUSERAGENT());
                myHttpConnection.setRequestProperty("Accept-Language", "UTF-8");
                myHttpConnection.setDoOutput(true);

                OutputStreamWriter wr = new OutputStreamWriter(myHttpConnection.getOutputStream());
                wr.write(PARAMS.toString());
                wr.flush();
                Logger.e(false, "CAMERAS", "postPtzValue responseCode : " + myHttpConnection.getResponseCode());
                wr.close();
                myHttpConnection.disconnect();
            }

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            throw new VXException();
        } catch (IOException e) {
            e.printStackTrace();
            throw new VXException();
        } catch (NullPointerException e){
            e.printStackTrace();
            throw new VXException();
        }

    }

    /**
     * Sends ptz=presetcall with the given presetid and camid. It has the same request shape,
     * status-only read and VXException handling as the other PTZ posts.
     */
    public void postPtzPreset(String IP, String PTZ_ID, String CAMERA_ID) throws VXException {

        URL URL;
        String URL_BASE 		= IP + "/cgi-bin/vxapictrl";
        StringBuilder PARAMS	= new StringBuilder();

        try {

            PARAMS.append("vxctrl=").append(URLEncoder.encode("ptzctrl", "UTF-8"));
            PARAMS.append("&key=")	.append(URLEncoder.encode(ServeurInfo.getInstance().getConnectionKey(), "UTF-8"));
            PARAMS.append("&ptz=")	.append(URLEncoder.encode("presetcall", "UTF-8"));
            PARAMS.append("&presetid=")	.append(URLEncoder.encode(PTZ_ID, "UTF-8"));
            PARAMS.append("&camid=").append(URLEncoder.encode(CAMERA_ID, "UTF-8"));

            if(((ServeurInfo.getInstance().get_is_clood_version()) || (ServeurInfo.getInstance().is_vpn_exception())) && (ServeurInfo.getInstance().get_vpn_domain() != null) && ServeurInfo.getInstance().get_vpn_domain().isEmpty() == false){

                PARAMS.append("&vxvpndomain=").append(URLEncoder.encode(ServeurInfo.getInstance().get_vpn_domain(), "UTF-8"));
            }

            URL = new URL(URL_BASE);

            HttpURLConnection myHttpConnection;

            if(IP.contains("https://")){

                myHttpConnection = open_connection(URL);

            }else{

                myHttpConnection = (HttpURLConnection) URL.openConnection();
            }

            Logger.e(false, "CAMERAS", "post PTZ URL : " + URL_BASE.toString());
            Logger.e(false, "CAMERAS", "post PTZ URL : " + PARAMS.toString());

            if(myHttpConnection != null){

                myHttpConnection.setRequestMethod("GET");
                myHttpConnection.setRequestProperty("User-Agent", this.getUSERAGENT());
                myHttpConnection.setRequestProperty("Accept-Language", "UTF-8");
                myHttpConnection.setDoOutput(true);

                OutputStreamWriter wr = new OutputStreamWriter(myHttpConnection.getOutputStream());
                wr.write(PARAMS.toString());
                wr.flush();
                myHttpConnection.getResponseCode();
                wr.close();
                myHttpConnection.disconnect();
            }

        } catch (UnsupportedEncodingException e) {
        	e.printStackTrace();
            throw new VXException();
        } catch (IOException e) {
        	e.printStackTrace();
            throw new VXException();
        } catch (NullPointerException e){
        	e.printStackTrace();
            throw new VXException();
        }

    }

    /**
     * Sends ptz=presetlist for one camera and, unlike the post* methods, returns the response
     * stream. Failures, NullPointerException included, are printed and turned into null instead of
     * being thrown.
     */
    public InputStream getPtzPreset(String IP, String CAMERA_ID) {

        URL URL;
        String URL_BASE 		= IP + "/cgi-bin/vxapictrl";
        StringBuilder PARAMS	= new StringBuilder();

        try {

            PARAMS.append("vxctrl=").append(URLEncoder.encode("ptzctrl", "UTF-8"));
            PARAMS.append("&key=")	.append(URLEncoder.encode(ServeurInfo.getInstance().getConnectionKey(), "UTF-8"));
            PARAMS.append("&ptz=")	.append(URLEncoder.encode("presetlist", "UTF-8"));
            PARAMS.append("&camid=")	.append(URLEncoder.encode(CAMERA_ID, "UTF-8"));

            if(((ServeurInfo.getInstance().get_is_clood_version()) || (ServeurInfo.getInstance().is_vpn_exception())) && (ServeurInfo.getInstance().get_vpn_domain() != null) && ServeurInfo.getInstance().get_vpn_domain().isEmpty() == false){

                PARAMS.append("&vxvpndomain=").append(URLEncoder.encode(ServeurInfo.getInstance().get_vpn_domain(), "UTF-8"));
            }

            URL = new URL(URL_BASE);

            HttpURLConnection myHttpConnection;

            if(IP.contains("https://")){

                myHttpConnection = open_connection(URL);

            }else{

                myHttpConnection = (HttpURLConnection) URL.openConnection();
            }

            if(myHttpConnection != null){

                myHttpConnection.setRequestMethod("GET");
                myHttpConnection.setRequestProperty("User-Agent", this.getUSERAGENT());
                myHttpConnection.setRequestProperty("Accept-Language", "UTF-8");
                myHttpConnection.setDoOutput(true);

                OutputStreamWriter wr = new OutputStreamWriter(myHttpConnection.getOutputStream());
                wr.write(PARAMS.toString());
                wr.flush();

                myHttpConnection.getResponseCode();

                return myHttpConnection.getInputStream();
            }


        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (NullPointerException e){
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * @param BASE_URL the server URL
     * @param key the user key
     * @return InputStream
     */
    public InputStream getCloudInputStream(String BASE_URL, String key) {

        // Targets the cloud page /bin/vxuserpreferences.php with action=preferences and the key.
        // No vxctrl and no VPN domain are sent.
        String URL 				= BASE_URL + "/bin/vxuserpreferences.php";
        StringBuilder PARAMS	= new StringBuilder();

        try {

            PARAMS.append("action=").append(URLEncoder.encode("preferences", "UTF-8"));
            PARAMS.append("&key=")	.append(URLEncoder.encode(key, "UTF-8"));

            URL url = new URL(URL);

            HttpURLConnection myHttpConnection;

            if(URL.contains("https://")){

                myHttpConnection = open_connection(url);

            }else{

                myHttpConnection = (HttpURLConnection) url.openConnection();
            }

            if(myHttpConnection != null){

                myHttpConnection.setRequestMethod("GET");
                myHttpConnection.setRequestProperty("User-Agent", this.getUSERAGENT());
                myHttpConnection.setRequestProperty("Accept-Language", "UTF-8");
                // A 5000 ms read timeout limits the wait for the reply. No connect timeout is set.
                myHttpConnection.setReadTimeout(5000);
                myHttpConnection.setDoOutput(true);
                myHttpConnection.setDoInput(true);

                OutputStream os = myHttpConnection.getOutputStream();
                OutputStreamWriter wr = new OutputStreamWriter(os);
                wr.write(PARAMS.toString());

                Logger.e(false, "Http Request", "getCloudInputStream - URL  \t " + URL);
                Logger.e(false, "Http Request", "getCloudInputStream - PARAMS  " + PARAMS.toString());

                wr.flush();
                wr.close();

                myHttpConnection.getResponseCode();

                // RETURN InputStream WHICH CONTAINS THE SERVER RESPONSE
                return myHttpConnection.getInputStream();

            }

        } catch (UnsupportedEncodingException e) {
            Logger.e(false, "Http Request", "getCloudInputStream - UnsupportedEncodingException");
        } catch (MalformedURLException e) {
            Logger.e(false, "Http Request", "getCloudInputStream - MalformedURLException");
        } catch (ProtocolException e) {
            Logger.e(false, "Http Request", "getCloudInputStream - ProtocolException");
        } catch (IOException e) {
            Logger.e(false, "Http Request", "getCloudInputStream - IOException");
        }

        return null;
    }

    /**
     * Only forwards to the four-argument getInputStream, so the request goes to BASE_URL plus
     * /cgi-bin/vxapictrl with vxctrl=vxnotifications.
     */
    public InputStream getCloudInputStream(String BASE_URL, String key, String action, String token) {

        return getInputStream(BASE_URL, key, action, token);
    }

    /**
     * Sends action, key, token and vxctrl=vxnotifications to api_uri plus /cgi-bin/vxapictrl, with
     * a 5000 ms read timeout and no VPN domain. action, key and token must be non-null, because a
     * NullPointerException from URLEncoder.encode is not among the caught exceptions.
     */
    public InputStream getInputStream(String api_uri, String key, String action, String token) {

        try {

            Logger.e(false, "HTTP REQUEST", "getInputStream2 + "  + api_uri);
            Logger.e(false, "HTTP REQUEST", "getInputStream2 + "  + action);

            String url = api_uri + "/cgi-bin/vxapictrl";
            StringBuilder token_uri;

            token_uri = new StringBuilder();

            token_uri.append("action=").append(URLEncoder.encode(action, "UTF-8"))
                    .append("&key=")   .append(URLEncoder.encode(key, "UTF-8"))
                    .append("&token=") .append(URLEncoder.encode(token, "UTF-8"))
                    .append("&vxctrl=").append(URLEncoder.encode("vxnotifications", "UTF-8"));

            URL connect_url = new URL(url);
            HttpURLConnection my_client;

            if(api_uri.contains("https://")){

                my_client = open_connection(connect_url);

            }else{

                my_client = (HttpURLConnection) connect_url.openConnection();
            }

            if(my_client != null){

                my_client.setRequestMethod("GET");
                my_client.setRequestProperty("User-Agent", this.getUSERAGENT());
                my_client.setRequestProperty("Accept-Language", "UTF-8");
                my_client.setReadTimeout(5000);
                my_client.setDoOutput(true);
                my_client.setDoInput(true);

                OutputStream os = my_client.getOutputStream();
                OutputStreamWriter wr = new OutputStreamWriter(os);
                wr.write(token_uri.toString());

                Logger.e(false, "Http Request", "getCloudInputStream - URL  \t " + url);
                Logger.e(false, "Http Request", "getCloudInputStream - PARAMS  " + token_uri.toString());

                wr.flush();
                wr.close();

                my_client.getResponseCode();

                return my_client.getInputStream();
            }

        } catch (UnsupportedEncodingException e) {
            Logger.e(false, "Http Request", "getCloudInputStream - UnsupportedEncodingException");
        } catch (MalformedURLException e) {
            Logger.e(false, "Http Request", "getCloudInputStream - MalformedURLException");
        } catch (ProtocolException e) {
            Logger.e(false, "Http Request", "getCloudInputStream - ProtocolException");
        } catch (IOException e) {
            Logger.e(false, "Http Request", "getCloudInputStream - IOException");
        }

        return null;
    }

    /**
     *
     * @param BASE_URL the server URL
     * @param session_id the session key
     * @return InputStream
     */
    public InputStream setCloudPushAlarmFilter(String BASE_URL, String session_id, String token, String alarms) {

        // Only forwards to setPushAlarmFilter with the same arguments.
        return setPushAlarmFilter(BASE_URL, session_id, token, alarms);
    }

    /**
     *
     * @param BASE_URL the server URL
     * @param session_id the session key
     * @return InputStream
     */
    public InputStream setPushAlarmFilter(String BASE_URL, String session_id, String token, String alarms) {

        // Sends action=set with the session key as key, the token, the alarms string,
        // terminal=android and a device description. It posts to BASE_URL plus /cgi-bin/vxapictrl
        // under vxctrl=vxnotifications and returns the response stream.
        String url;
        StringBuilder PARAMS	= new StringBuilder();

        url = BASE_URL + "/cgi-bin/vxapictrl";

        String MANUFACTURER = Build.MANUFACTURER;
        String MODEL 		= Build.MODEL;
        String VERSION 		= "Android " + Build.VERSION.RELEASE;
        // The description has the shape "<manufacturer>-<model>-Android <release>". Unlike in the
        // User-Agent, parentheses are kept, and URLEncoder turns the space before the release into
        // "+".
        String TERMINAL 	= MANUFACTURER + "-" + MODEL + "-" + VERSION;

        try {

            PARAMS.append("action=").			append(URLEncoder.encode("set", "UTF-8"));
            PARAMS.append("&key=").				append(URLEncoder.encode(session_id, "UTF-8"));
            PARAMS.append("&token=").			append(URLEncoder.encode(token, "UTF-8"));
            PARAMS.append("&alarms=").   		append(URLEncoder.encode(alarms, "UTF-8"));
            PARAMS.append("&terminal=").   		append(URLEncoder.encode("android", "UTF-8"));
            PARAMS.append("&terminaldescription=").  append(URLEncoder.encode(TERMINAL, "UTF-8"));
            PARAMS.append("&vxctrl=").  		append(URLEncoder.encode("vxnotifications", "UTF-8"));

            URL connect_url = new URL(url);
            HttpURLConnection my_http_client;

            if(BASE_URL.contains("https://")){

                my_http_client = open_connection(connect_url);

            }else{

                my_http_client = (HttpURLConnection) connect_url.openConnection();
            }

            if(my_http_client != null){

                my_http_client.setRequestMethod("GET");
                my_http_client.setRequestProperty("User-Agent", this.getUSERAGENT());
                my_http_client.setRequestProperty("Accept-Language", "UTF-8");
                my_http_client.setReadTimeout(5000);
                my_http_client.setDoOutput(true);
                my_http_client.setDoInput(true);

                OutputStream os = my_http_client.getOutputStream();
                OutputStreamWriter wr = new OutputStreamWriter(os);
                wr.write(PARAMS.toString());

                Logger.e(false, "Http Request", "setCloudPushAlarmFilter - URL  \t " + url);
                Logger.e(false, "Http Request", "setCloudPushAlarmFilter - PARAMS  " + PARAMS.toString());

                wr.flush();
                wr.close();

                Logger.e(false, "Http Request", "setCloudPushAlarmFilter - responseCode  " + my_http_client.getResponseCode());

                return my_http_client.getInputStream();
            }

        } catch (UnsupportedEncodingException e) {
            Logger.e(false, "Http Request", "setCloudPushAlarmFilter - UnsupportedEncodingException");
        } catch (MalformedURLException e) {
            Logger.e(false, "Http Request", "setCloudPushAlarmFilter - MalformedURLException");
        } catch (ProtocolException e) {
            Logger.e(false, "Http Request", "setCloudPushAlarmFilter - ProtocolException");
        } catch (IOException e) {
            Logger.e(false, "Http Request", "setCloudPushAlarmFilter - IOException");
        } catch (NullPointerException e) {
            // NullPointerException is caught here too, so a null session_id, token or alarms gives
            // null rather than an exception.
            Logger.e(false, "Http Request", "setCloudPushAlarmFilter - NullPointerException");
        }

        return null;
    }

    /**
     *
     * @param BASE_URL is the server URL
     * @param SESSION_KEY the session key, sent as session_id
     * @param TOKEN the notification token
     * @param SYSTEM_ID is the systemId of user server
     * @param TYPE is the notification type, sent as type
     * @param VALUE is the notification value, sent as toggle
     * @return InputStream
     */
    public InputStream setCloudValueForNotification(String BASE_URL, String SESSION_KEY, String TOKEN, String SYSTEM_ID, String TYPE, String VALUE) {

        // Sends one notification setting to /bin/vxnotifications.php: action=set, session_id,
        // token, system_id, type and toggle taken from VALUE. Every argument must be non-null,
        // since a NullPointerException from URLEncoder.encode is not caught.
        String url;
        StringBuilder PARAMS	= new StringBuilder();

        url = BASE_URL + "/bin/vxnotifications.php";

		try {

            PARAMS.append("action=").		append(URLEncoder.encode("set", "UTF-8"));
            PARAMS.append("&session_id=").  append(URLEncoder.encode(SESSION_KEY, "UTF-8"));
            PARAMS.append("&token=").		append(URLEncoder.encode(TOKEN, "UTF-8"));
            PARAMS.append("&system_id=").   append(URLEncoder.encode(SYSTEM_ID, "UTF-8"));
            PARAMS.append("&type="). 		append(URLEncoder.encode(TYPE, "UTF-8"));
            PARAMS.append("&toggle=").  	append(URLEncoder.encode(VALUE, "UTF-8"));

            URL connect_url = new URL(url);
            HttpURLConnection my_http_client;

            if(BASE_URL.contains("https://")){

                my_http_client = open_connection(connect_url);

            }else{

                my_http_client = (HttpURLConnection) connect_url.openConnection();
            }

            if(my_http_client != null){

                my_http_client.setRequestMethod("GET");
                my_http_client.setRequestProperty("User-Agent", this.getUSERAGENT());
                my_http_client.setRequestProperty("Accept-Language", "UTF-8");
                my_http_client.setReadTimeout(5000);
                my_http_client.setDoOutput(true);
                my_http_client.setDoInput(true);

                OutputStream os = my_http_client.getOutputStream();
                OutputStreamWriter wr = new OutputStreamWriter(os);
                wr.write(PARAMS.toString());

                wr.flush();
                wr.close();

                my_http_client.getResponseCode();

                // RETURN InputStream WHICH CONTAINS THE SERVER RESPONSE
                return my_http_client.getInputStream();
            }

        } catch (UnsupportedEncodingException e) {
            Logger.e(false, "Http Request", "setCloudValueForNotification - UnsupportedEncodingException");
        } catch (MalformedURLException e) {
            Logger.e(false, "Http Request", "setCloudValueForNotification - MalformedURLException");
        } catch (ProtocolException e) {
            Logger.e(false, "Http Request", "setCloudValueForNotification - ProtocolException");
        } catch (IOException e) {
            Logger.e(false, "Http Request", "setCloudValueForNotification - IOException");
        }

        return null;
    }

    /**
     * @param BASE_URL the server URL
     * @param USER_KEY the user key, sent as key
     * @param CLIENT_KEY the client key, sent as client
     * @param ALERT_TYPE the alert type, sent as alert_type
     * @param MEDIA the media, sent as media
     * @param VALUE is the notification value, sent as toggle
     * @return <InputStream> inputstream which contains the server response
     */
    public InputStream setOldCloudValueForNotification(String BASE_URL, String USER_KEY, String CLIENT_KEY, String ALERT_TYPE, String MEDIA, String VALUE) {

        // Sends the setting to /bin/vxuserpreferences.php with action=preferences and key, client,
        // media, alert_type and toggle. It returns the response stream or null, and its log
        // messages use the setCloudValueForNotification name.
        String url;
        StringBuilder PARAMS	= new StringBuilder();

        url = BASE_URL + "/bin/vxuserpreferences.php";

		try {

            PARAMS.append("action=").		append(URLEncoder.encode("preferences", "UTF-8"));
            PARAMS.append("&key=").append(URLEncoder.encode(USER_KEY, "UTF-8"));
            PARAMS.append("&client=").		append(URLEncoder.encode(CLIENT_KEY, "UTF-8"));
            PARAMS.append("&media=").   		append(URLEncoder.encode(MEDIA, "UTF-8"));
            PARAMS.append("&alert_type=").append(URLEncoder.encode(ALERT_TYPE, "UTF-8"));
            PARAMS.append("&toggle=").  	append(URLEncoder.encode(VALUE, "UTF-8"));

            URL connect_url = new URL(url);
            HttpURLConnection my_http_client;

            if(BASE_URL.contains("https://")){

                my_http_client = open_connection(connect_url);

            }else{

                my_http_client = (HttpURLConnection) connect_url.openConnection();
            }

            if(my_http_client != null){

                my_http_client.setRequestMethod("GET");
                my_http_client.setRequestProperty("User-Agent", this.getUSERAGENT());
                my_http_client.setRequestProperty("Accept-Language", "UTF-8");
                my_http_client.setReadTimeout(5000);
                my_http_client.setDoOutput(true);
                my_http_client.setDoInput(true);

                OutputStream os = my_http_client.getOutputStream();
                OutputStreamWriter wr = new OutputStreamWriter(os);
                wr.write(PARAMS.toString());

                wr.flush();
                wr.close();

                my_http_client.getResponseCode();

                // RETURN InputStream WHICH CONTAINS THE SERVER RESPONSE
                return my_http_client.getInputStream();
            }

        } catch (UnsupportedEncodingException e) {
            Logger.e(false, "Http Request", "setCloudValueForNotification - UnsupportedEncodingException");
        } catch (MalformedURLException e) {
            Logger.e(false, "Http Request", "setCloudValueForNotification - MalformedURLException");
        } catch (ProtocolException e) {
            Logger.e(false, "Http Request", "setCloudValueForNotification - ProtocolException");
        } catch (IOException e) {
            Logger.e(false, "Http Request", "setCloudValueForNotification - IOException");
        }

        return null;
    }

    /**
     * Runs a smart search by sending the key, camera, time window, polygon, object size and shape
     * filters, directions, colours, movement and MATRIX to api_uri plus /cgi-bin/vxsmartsearch. It
     * returns the response stream, or null on a caught exception.
     */
    public InputStream getSmartSearchInputStream(String api_uri, String key, String ctrl, String camid, String starttime, String searchtime, String polygon, String minobjsize,
                                                 String maxobjsize, String objwidth, String objheight, String objdirections, String objcolor, String objmovement, String MATRIX) {

        try {

            String url = api_uri + "/cgi-bin/vxsmartsearch";
            StringBuilder token_uri;

            token_uri = new StringBuilder();

            // All thirteen encoded values are required, since a null one makes URLEncoder.encode
            // throw a NullPointerException that no catch block here handles. The parameter names
            // mix cases, such as key and camid next to POLYGON and MIN_OBJ_SIZE.
            token_uri.append("key=").        append(URLEncoder.encode(key, "UTF-8"))
                    .append("&camid=").      append(URLEncoder.encode(camid, "UTF-8"))
                    .append("&starttime=").  append(URLEncoder.encode(starttime, "UTF-8"))
                    .append("&searchtime="). append(URLEncoder.encode(searchtime, "UTF-8"))
                    .append("&POLYGON=").    append(URLEncoder.encode(polygon, "UTF-8"))
                    .append("&MIN_OBJ_SIZE=").append(URLEncoder.encode(minobjsize, "UTF-8"))
                    .append("&MAX_OBJ_SIZE=").append(URLEncoder.encode(maxobjsize, "UTF-8"))
                    .append("&OBJ_WIDTH=").  append(URLEncoder.encode(objwidth, "UTF-8"))
                    .append("&OBJ_HEIGHT=").append(URLEncoder.encode(objheight, "UTF-8"))
                    .append("&OBJ_DIRECTIONS=").append(URLEncoder.encode(objdirections, "UTF-8"))
                    .append("&OBJ_COLORS=").append(URLEncoder.encode(objcolor, "UTF-8"))
                    .append("&OBJ_MOVEMENT=").append(URLEncoder.encode(objmovement, "UTF-8"))
                    .append("&MATRIX=").     append(URLEncoder.encode(MATRIX, "UTF-8"));

            URL connect_url = new URL(url);
            HttpURLConnection my_client;

            if(api_uri.contains("https://")){

                my_client = open_connection(connect_url);

            }else{

                my_client = (HttpURLConnection) connect_url.openConnection();
            }

            if(my_client != null){

                my_client.setRequestMethod("GET");
                my_client.setRequestProperty("User-Agent", this.getUSERAGENT());
                my_client.setRequestProperty("Accept-Language", "UTF-8");
                // 5000 ms read timeout. No VPN domain is added to this request.
                my_client.setReadTimeout(5000);
                my_client.setDoOutput(true);
                my_client.setDoInput(true);

                OutputStream os = my_client.getOutputStream();
                OutputStreamWriter wr = new OutputStreamWriter(os);
                wr.write(token_uri.toString());

                Logger.e(false, "Http Request", "getSmartSearchInputStream - URL  \t " + url);
                Logger.e(false, "Http Request", "getSmartSearchInputStream - PARAMS  " + token_uri.toString());

                wr.flush();
                wr.close();

                my_client.getResponseCode();

                return my_client.getInputStream();

            }

        } catch (UnsupportedEncodingException e) {
            Logger.e(false, "Http Request", "getSmartSearchInputStream - UnsupportedEncodingException");
        } catch (MalformedURLException e) {
            Logger.e(false, "Http Request", "getSmartSearchInputStream - MalformedURLException");
        } catch (ProtocolException e) {
            Logger.e(false, "Http Request", "getSmartSearchInputStream - ProtocolException");
        } catch (IOException e) {
            Logger.e(false, "Http Request", "getSmartSearchInputStream - IOException");
        }

        return null;
    }

    /**
     * Extra characters that Uri.encode leaves unescaped in the move value of
     * postFakeContinuousPtzValue. That method is the only user of this constant.
     */
    private static final String ALLOWED_URI_CHARS = "@#=*+-_.,:!?()/~'%";

}
