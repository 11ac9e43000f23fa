package com.melnevan.vxmobility.fragments.notifications.push;

import android.util.Log;

import com.melnevan.vxmobility.vxobjects.Logger;
import com.melnevan.vxmobility.vxobjects.ServeurInfo;
import com.google.firebase.messaging.FirebaseMessagingService;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

import org.json.JSONObject;

/*==============================================================

Gestion des token Firebase

==============================================================*/


public class RegisterTokenService extends FirebaseMessagingService {

    /**
     * Appended to the favourite's host to form the token endpoint.
     */
    public static final String URL_API = "/bin/vxuserpreferences.php";
    public static final String LOGIN = "YOUR_LOGIN";
    public static final String PASSWORD = "YOUR_PASSWORD";



    /**
     * Called when a new FCM token is issued; sends it to the server.
     *
     * @param s updated FCM Token
     */
    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);

        Log.d("NEW_TOKEN", "token received");

        // The request runs on the calling thread and its result is ignored here.
        sendRegistrationToServer(s);
    }

    /**
     * Sends the token to the server.
     * @param refreshedToken
     * @return true unless the request fails or the server answers "ERR"
     */
    public static boolean sendRegistrationToServer(String refreshedToken) {
        String msg = "";
        // action token : mise à jour du jeton
        String param = "action=token&key="+ ServeurInfo.getInstance().getUserKey() +"&token="+refreshedToken+"&source=android";
        byte[] postData = param.getBytes(Charset.forName("UTF-8"));
        try {
            // On remplace :443 si jamais l'utilisateur l'a mis par defaut.
            String hostname = ServeurInfo.getInstance().get_favoris_clood_hostname() + URL_API;
            hostname = hostname.replace(":443", "");
            HttpURLConnection connection = (HttpURLConnection) new URL(hostname).openConnection();
            connection.setReadTimeout(15000);
            connection.setConnectTimeout(15000);
            connection.setRequestMethod("POST");
            connection.setDoInput(true);
            connection.setDoOutput(true);
            // Définit les headers
            connection.setRequestProperty("Accept-Charset", "utf-8");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");

            // Envoi de la requete.
            try { connection.getOutputStream().write(postData);
            } catch (Exception e) {e.printStackTrace(); connection.disconnect(); return false;}

            // A failed body write ends the request with false. Otherwise the request waits here for the reply.
            int response_code = connection.getResponseCode();
            msg = connection.getResponseMessage();

            Logger.e(false, "DEBUG FIREBASE", "request response mess: "+ msg);
            Logger.e(false, "DEBUG FIREBASE", "request response code: "+ response_code);

            // Lecture de la réponse si elle est 200
            if ( response_code == 200) {
                // Only a 200 reply is read. Any other code returns false.
                msg = "";
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                try {
                //on lit reponse
                for (String line; (line = reader.readLine()) != null;) {
                    msg += line;
                }
                Logger.e(false, "DEBUG FIREBASE", "request response : "+msg);
                JSONObject ret;
                try {
                    // Success is any vx_returncode other than "ERR". A missing key or a non-JSON
                    // body gives false.
                    ret = new JSONObject(msg);
                    // vérification de la bonne exécution de l'appel
                    return !ret.getString("vx_returncode").equals("ERR");
                } catch (Exception err) {
                    err.printStackTrace();
                    return false;
                }
                } finally { reader.close(); connection.disconnect(); }
            } else {return false;}
        } catch (Exception e) {e.printStackTrace();}
        // Reached on network errors or a timeout of the 15 s connect or 15 s read limits.
        return false;
    }

}
