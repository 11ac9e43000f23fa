/*
 * Turns each incoming Firebase push into one system notification: onMessageReceived hands the data
 * map to sendNotification, and sendNotification chooses content by the "type" field. A "system"
 * type and an unknown type both get a plain notification that opens GlobalMenu. An "alarm" type
 * gets a title built from the system and alarm names and a date formatted by get_date_with_format.
 * It also gets a snapshot image, downloaded synchronously through Glide, and a tap intent that
 * carries the alarm details to GlobalMenu. On Android O and later, every notification goes through
 * one shared high-importance channel.
 */
package com.melnevan.vxmobility.fragments.notifications.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.melnevan.vxmobility.R;
import com.melnevan.vxmobility.VXMobility;
import com.melnevan.vxmobility.activity.GlobalMenu;
import com.melnevan.vxmobility.vxobjects.Logger;
import com.melnevan.vxmobility.vxobjects.favoris.Favoris;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.FutureTarget;
import com.bumptech.glide.request.RequestOptions;
import com.google.firebase.messaging.RemoteMessage;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ExecutionException;

public class NotificationService extends RegisterTokenService {

    private static final String ALERT_SYSTEM = "system";
    private static final String ALERT_ALARM  = "alarm";



    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Logger.e with false as its first argument writes nothing, so this and every other
        // diagnostic line in this class stay silent.
        Logger.e(false,"SERVICE NOTIFICATION", "onMessageReceived");
        // récupération des données transmises dans le Push
        sendNotification(remoteMessage.getData());
    }

    /**
     * Builds the notification in three steps: a builder with sound, lights, vibration and icon,
     * then content and tap intent chosen by type, then one notify call. The local channel variable
     * also becomes the tag passed to notify.
     */
    private void sendNotification(Map<String,String> data){
        Logger.e(false,"SERVICE NOTIFICATION", "sendNotification // data  : "+ data.toString());
        //get an instance of NotificationManager for sending notifications
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // For the system branch this same value is the title, text and ticker, so those
        // notifications literally read "system".
        String mess = data.get("type");
        // Map.get returns null for any key the push omits, so each of these values may be null.
        String str_notification_id = data.get("notification_id");
        String vpn_id = data.get("vpn_id");
        String str_server = data.get("server");
        String str_login  = data.get("login");
        String str_isvxhub = data.get("isvxhub");

        // vérification si le port est dans l'URL, sinon ajout de ":443"
        String verif_url = "" + str_server;
        // A server URL without an explicit port gains ":443", while one that already has a port,
        // such as :8443, is left alone. The result keys the favourite lookup and the fallback
        // vxserv extra. A null server becomes the text "null", which fails URL parsing and stays
        // unchanged.
        try {
            URL url = new URL(verif_url);
            if ( url.getPort() == -1){
                Logger.e(false,"SERVICE NOTIFICATION", "sendNotification // url.getPort()  : "+ url.getPort());
                verif_url = verif_url + ":443";
            }
        } catch (MalformedURLException e) {
            Logger.e(false,"SERVICE NOTIFICATION", "sendNotification // MalformedURLException  : "+ verif_url);
        }
        Logger.e(false,"SERVICE NOTIFICATION", "sendNotification // str_server  : "+ str_server);


        PendingIntent contentIntent;

        // The default id is 0. A non-numeric notification_id throws NumberFormatException, which
        // nothing here catches. The alarm branch replaces this value with its own id.
        int notification_id = 0;
        if ((str_notification_id != null) && !str_notification_id.isEmpty()){
            notification_id = Integer.valueOf(str_notification_id);
        }

        // The vibration pattern: 0 milliseconds of delay, vibrate for 300 ms, then pause for 100 ms.
        long[] pattern = {0, 300, 100};


        // Starts as the channel id on Android O and later, then is reused as the notify tag: ""
        // for system and untyped messages, the system name for alarms.
        String channel = "";

        NotificationCompat.Builder notificationBuilder;
        // The channel is created only when absent. Its importance and vibration cannot be changed
        // by the app once it exists, so later calls reuse the first settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            channel = "vxpackage_channel";
            NotificationChannel notificationChannel;
            if (notificationManager.getNotificationChannel(channel) == null) {
                notificationChannel = new NotificationChannel(channel, channel, NotificationManager.IMPORTANCE_HIGH);
                notificationChannel.setDescription("vxnotification_channel");
                notificationChannel.enableVibration(true);
                notificationChannel.setVibrationPattern(pattern);
                notificationManager.createNotificationChannel(notificationChannel);
            }
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), channel)
                    .setDefaults(Notification.DEFAULT_SOUND)
                    .setLights(getResources().getColor(R.color.theme_color), 5000, 500)
                    .setVibrate(pattern)
                    .setSmallIcon(R.drawable.ic_man);
        } else {
            // Without channels the sound, lights and vibration set on the builder apply to each
            // notification individually.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext())
                    .setDefaults(Notification.DEFAULT_SOUND)
                    .setLights(getResources().getColor(R.color.theme_color), 5000, 500)
                    .setVibrate(pattern)
                    .setSmallIcon(R.drawable.ic_man);
        }

        // System alerts open GlobalMenu and clear the activities above it. Every system and
        // untyped notification uses request code 0 with the same intent, so they share one
        // PendingIntent that FLAG_ONE_SHOT allows to fire once.
        if ((data.get("type") != null) && (data.get("type").compareTo(ALERT_SYSTEM) == 0) ){
            Logger.e(false,"SERVICE NOTIFICATION", "TYPE IS SYSTEM ALERT");
            Intent contentIntent2 = new Intent(this, GlobalMenu.class);
            contentIntent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            contentIntent = PendingIntent.getActivity(this, 0, contentIntent2, PendingIntent.FLAG_ONE_SHOT);
            channel = "";
            notificationBuilder.setContentTitle(mess).setContentText(mess).setTicker(mess);
            notificationBuilder.setSmallIcon(R.drawable.ic_man).setContentIntent(contentIntent);

        } else if ((data.get("type") != null) && (data.get("type").compareTo(ALERT_ALARM) == 0) ){
            Logger.e(false,"SERVICE NOTIFICATION", "TYPE IS SYSTEM ALARM");
            String str_alarm_id  = data.get("alarm_id");
            // identifiant de notification : vpn_id * 1000 + alarm_id
            notification_id = 0;
            if ((vpn_id != null) && !vpn_id.isEmpty()){
                notification_id = Integer.valueOf(vpn_id) * 1000;
            }
            if ((str_alarm_id != null) && !str_alarm_id.isEmpty()){
                notification_id += Integer.valueOf(str_alarm_id);
            }

            String str_time = data.get("alarm_date");
            String str_title= data.get("alarm_name");
            String str_sysname = data.get("system_name");
            // Using the system name as tag keeps alarms from different systems apart even with
            // equal ids. A repeat of the same system and id replaces the earlier notification.
            channel = str_sysname;
            String str_camera= data.get("alarm_linkedcamera");

            Logger.e(false,"SERVICE NOTIFICATION", "Notification : " + str_sysname + " - " + notification_id);

            String thisNotificationMessage = str_sysname + " - " + str_title;
            // Returns null when alarm_date is missing or unparsable, which leaves the notification
            // text empty.
            String thisNotificationTimeDate = get_date_with_format(str_time, "EEEE d MMMM yyyy, HH:mm:ss");

            notificationBuilder.setContentTitle(thisNotificationMessage).setContentText(thisNotificationTimeDate);

            // Chargement de l'image de la notification, avec une seconde tentative en cas d'échec
            String image_url = data.get("url_snapshot");
            FutureTarget<Bitmap> futureTarget;
            Bitmap bitmap = null;
            // FutureTarget.get blocks until the 320x240 bitmap is ready or the 20000 ms timeout
            // fails. onMessageReceived runs on a background thread, so this wait does not block
            // the UI.
            try {
                RequestOptions tmp_timeout = new RequestOptions();
                tmp_timeout.timeout(20000);
                futureTarget = Glide.with(getApplicationContext())
                        .asBitmap()
                        .load(image_url).apply(tmp_timeout)
                        .into(320, 240);
                bitmap = futureTarget.get();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
                // Only an ExecutionException, meaning the load failed, earns one identical retry;
                // an interrupt gives up at once. If both attempts fail, bitmap stays null.
                try {
                    RequestOptions tmp_timeout = new RequestOptions();
                    tmp_timeout.timeout(20000);
                    futureTarget = Glide.with(getApplicationContext())
                            .asBitmap()
                            .load(image_url).apply(tmp_timeout)
                            .into(320, 240);
                    bitmap = futureTarget.get();
                } catch (InterruptedException e2) {
                    e2.printStackTrace();
                } catch (ExecutionException e2) {
                    e2.printStackTrace();
                }
            }


            // The big picture receives the bitmap as is, including null after two failed loads.
            notificationBuilder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bitmap));

            Favoris tmp = null;
            Logger.e(false,"SERVICE NOTIFICATION", "get favoris  : " + verif_url + " // " + str_login);
            // The lookup uses the port-normalized URL, so a server sent without a port still
            // matches one saved with ":443".
            tmp = Favoris.getFavoris(verif_url,str_login,getApplicationContext());
            if (tmp != null) {
                Logger.e(false,"SERVICE NOTIFICATION", "Favoris url   : " + tmp.getUrl());
                Logger.e(false,"SERVICE NOTIFICATION", "Favoris key   : " + tmp.getUserKey());

                Logger.e(false,"SERVICE NOTIFICATION", "vxalarmid     : " + str_alarm_id);
                Logger.e(false,"SERVICE NOTIFICATION", "linked_camera     : " + str_camera);

                // CLEAR_TASK together with NEW_TASK starts GlobalMenu in a fresh task, dropping
                // any activities already open in the app.
                Intent intent_history = new Intent(getApplicationContext(), GlobalMenu.class);
                intent_history.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                intent_history.putExtra("vxnotif", 2);
                intent_history.putExtra("vxkey", tmp.getUserKey());
                intent_history.putExtra("vxserv", tmp.getUrl());
                intent_history.putExtra("vxlogin",tmp.getLogin());
                // alarm_id is parsed again here and is added only when the push carries one.
                if ((str_alarm_id != null) && !str_alarm_id.isEmpty()){
                    intent_history.putExtra("vxalarmid", Integer.valueOf(str_alarm_id));
                }
                intent_history.putExtra("vxalarmtime", str_time);
                intent_history.putExtra("vxalarmcamera", str_camera);
                intent_history.putExtra("vxalarmname", str_title);
                intent_history.putExtra("isvxhub", str_isvxhub);
                // Using notification_id as the request code with FLAG_CANCEL_CURRENT gives each
                // alarm its own PendingIntent carrying fresh extras, and cancels any older one
                // with the same id.
                contentIntent = PendingIntent.getActivity(getApplicationContext(), notification_id, intent_history, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT);
                notificationBuilder.setContentIntent(contentIntent);
            } else {
                Logger.e(false,"SERVICE NOTIFICATION", "FAV is NULL");
                // With no matching favourite, key and login go as empty strings and vxserv carries
                // the normalized server URL; the alarm extras are the same as above.
                Intent intent_history = new Intent(getApplicationContext(), GlobalMenu.class);
                intent_history.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                intent_history.putExtra("vxnotif", 2);
                intent_history.putExtra("vxkey", "");
                intent_history.putExtra("vxserv", verif_url);
                intent_history.putExtra("vxlogin","");
                if ((str_alarm_id != null) && !str_alarm_id.isEmpty()){
                    intent_history.putExtra("vxalarmid", Integer.valueOf(str_alarm_id));
                }
                intent_history.putExtra("vxalarmtime", str_time);
                intent_history.putExtra("vxalarmcamera", str_camera);
                intent_history.putExtra("vxalarmname", str_title);
                intent_history.putExtra("isvxhub", str_isvxhub);
                contentIntent = PendingIntent.getActivity(getApplicationContext(), notification_id, intent_history, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT);
                notificationBuilder.setContentIntent(contentIntent);
            }

        } else {
            // Untyped pushes set no title or text, only the icon and a tap intent.
            Logger.e(false,"SERVICE NOTIFICATION", "TYPE IS NOT DEFINED");
            Intent contentIntent2 = new Intent(this, GlobalMenu.class);
            contentIntent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            contentIntent = PendingIntent.getActivity(this, 0, contentIntent2, PendingIntent.FLAG_ONE_SHOT);
            channel = "";
            notificationBuilder.setSmallIcon(R.drawable.ic_man).setContentIntent(contentIntent);
        }

        // envoi de la notification à partir de NotificationManager
        if (notificationBuilder != null){
            Notification notification = notificationBuilder.build();
            // FLAG_AUTO_CANCEL removes the notification once the user taps it.
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            // Tag and id together identify the notification, so posting the same pair again
            // replaces it rather than adding a new one.
            notificationManager.notify(channel, notification_id, notification);
        }
    }


    //Format the given date to a string with the given format.
    public String get_date_with_format(final String str_date, final String format){
        // Works in two passes: a 17-digit value with milliseconds is first rewritten as 14 digits,
        // then the 14-digit form is parsed and rendered with the caller's pattern. Null input, or
        // text that the second parse rejects, returns null.
        if (str_date == null){
            return null;
        }

        // Tentative d'extraction au format "yyyyMMddHHmmssSSS"
        DateFormat orig_format = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        String str_date2 = str_date;
        // convertion au format "yyyyMMddHHmmss"
        try{
            // If the millisecond pattern fails, str_date2 keeps the original text and goes
            // straight to the second parse.
            Date date = orig_format.parse(str_date2);
            DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
            str_date2 = dateFormat.format(date);
        } catch (ParseException ignored) {}

        SimpleDateFormat date_def_format = new SimpleDateFormat("yyyyMMddHHmmss");
        // On s'assure que l'on reçoit une bonne date
        try{
            Date chosenTime = date_def_format.parse(str_date2);
            // No locale is given, so SimpleDateFormat uses the device default; patterns such as
            // EEEE and MMMM yield weekday and month names in the device language.
            DateFormat date_final_format = new SimpleDateFormat(format); // Select format for date representation
            return date_final_format.format(chosenTime);

        } catch (ParseException err){
            err.printStackTrace();
            return null;
        }
    }
}
