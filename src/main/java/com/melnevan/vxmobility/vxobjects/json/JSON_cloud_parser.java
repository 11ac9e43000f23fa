/*
 * Fetches JSON from the cloud service and turns the responses into flat lists of Clients entries.
 * It also forwards notification and push-filter settings through the HttpRequest singleton. Both
 * getJSONFromCLOUD overloads read the whole response stream as UTF-8, parse it as one JSONObject,
 * and return null after logging if either step fails. The parse methods take such an object.
 * oldClientsParse and clientsParse each emit, per system, one entry built with the first
 * constructor flag set, followed by entries built with the second or third flag. Any JSONException
 * discards the whole list and returns null.
 */
package com.melnevan.vxmobility.vxobjects.json;

import com.melnevan.vxmobility.fragments.notifications.push.Clients;
import com.melnevan.vxmobility.vxobjects.Logger;
import com.melnevan.vxmobility.vxobjects.VxCoreObject;
import com.melnevan.vxmobility.vxobjects.http.HttpRequest;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSON_cloud_parser {

    //***************************
    //GET JSONObject from CLOUD
    // **************************
    public JSONObject getJSONFromCLOUD(String serverUrl, String cloudCommand) {

        InputStream is = null;
        String result = "";
        JSONObject jObject = null;

        // Download JSON data from URL
        try {

            is = HttpRequest.getInstance().getCloudInputStream(serverUrl, cloudCommand);
            // json is read as UTF-8
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "utf-8"), 8);
            StringBuilder sb = new StringBuilder();
            String line = null;

            while ((line = reader.readLine()) != null) {
                // Each line gets "\n" in place of its original terminator, which does not change
                // the meaning of the JSON.
                sb.append(line + "\n");
            }

            is.close();
            result = sb.toString();

        } catch (Exception e) {
            // Any failure while opening or reading closes the stream if one was obtained and
            // returns null, so callers must null-check.
            if (is != null) try { is.close(); } catch (Exception ignored) { }
            Logger.e(false,"JSON_CLOUD Parser", "Error converting result " + e.toString());
            return null;
        }

        // try parse the string to a JSON object
        try {
            // The response must be a single top-level JSON object, so a top-level array or an
            // empty body fails here and returns null.
            jObject = new JSONObject(result);
        } catch (JSONException e) {
            Logger.e(false, "JSON_CLOUD Parser", "Error parsing data " + e.toString());
            return null;
        }
        return jObject;
    }

    //***************************
    //GET JSONObject from CLOUD
    // **************************
    public JSONObject getJSONFromCLOUD(String serverUrl, String token, String version, String clouCommand) {

        InputStream is = null;
        String result = "";
        JSONObject jObject = null;

        // Download JSON data from URL
        try {

            is = HttpRequest.getInstance().getCloudInputStream(serverUrl, token, version,clouCommand);
            // json is read as UTF-8
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "utf-8"), 8);
            StringBuilder sb = new StringBuilder();
            String line = null;

            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }

            is.close();
            result = sb.toString();
            // Unlike the other overload, this one writes the full response text to the error log
            // on every successful read.
            Logger.e(false,"JSON_CLOUD STRING", "Result " + result);

        } catch (Exception e) {
            if (is != null) try { is.close(); } catch (Exception ignored) { }
            Logger.e(false,"JSON_CLOUD Parser", "Error converting result " + e.toString());
            return null;
        }

        // try parse the string to a JSON object
        try {
            jObject = new JSONObject(result);
        } catch (JSONException e) {
            Logger.e(false, "JSON_CLOUD Parser", "Error parsing data " + e.toString());
            return null;
        }
        return jObject;
    }


    //**********************************************************
    // Set the Email & Push enable to this cloud user
    // the old way
    //**********************************************************
    public void setOldJSONvalueForNotification(String serverUrl, String token, String version, String system_id, String notification, boolean isOn){
        // Maps the boolean to the literal "on" or "off" that is passed to HttpRequest.
        if (isOn)
            HttpRequest.getInstance().setOldCloudValueForNotification(serverUrl, token, version,system_id, notification, "on");
        else
            HttpRequest.getInstance().setOldCloudValueForNotification(serverUrl, token, version,system_id, notification, "off");
    }

    //**********************************************************
    // Set the Email & Push enable to this cloud user
    // the new way
    //**********************************************************
    public void setJSONvalueForNotification(String serverUrl,String token, String version, String system_id, String notification, boolean isOn){
        // Same on/off mapping as above, sent through setCloudValueForNotification instead of the
        // old-style call.
        if (isOn)
            HttpRequest.getInstance().setCloudValueForNotification(serverUrl, token, version,system_id, notification, "on");
        else
            HttpRequest.getInstance().setCloudValueForNotification(serverUrl, token, version,system_id, notification, "off");
    }

    //**********************************************************
    // Set the Push Alert Filter to this cloud user
    //**********************************************************
    public void setPushAlarmFilter(String serverUrl, String token, String version, String pushFilterValue){
        // The filter string is passed through unchanged.
        HttpRequest.getInstance().setCloudPushAlarmFilter( serverUrl, token, version,pushFilterValue);
    }


    //**********************************************************
    // Parsing the old cloud way
    //**********************************************************
    public ArrayList<VxCoreObject> oldClientsParse(JSONObject jObject) {

        String system_name;
        String system_id;
        String cloudservice_end_date;
        String systemNotifyKeys;
        String alarmNotifyKeys;

        // Expects a "clients" array. Each element holds the string fields system_name, system_id
        // and cloudservice_end_date, plus "system" and "alarm" objects that map notification names
        // to state strings.
        ArrayList<VxCoreObject> clientsList = new ArrayList<VxCoreObject>();
        JSONArray clients;

        try {
            // Getting clients array from response String
            clients = jObject.getJSONArray("clients");

            // Looping through all clients
            for (int i = 0; i < clients.length(); i++) {

                JSONObject c = clients.getJSONObject(i);

                // The per-client entry carries only the name, id and end date, and has no
                // notification set.
                Clients mClient = new Clients(true,false,false);

                //Get system name of this client
                system_name = c.getString("system_name");
                mClient.set_system_name(system_name);

                //Get system_id of this client
                system_id = c.getString("system_id");
                mClient.set_system_id(system_id);

                //Get cloudservice_end_date of this client
                cloudservice_end_date = c.getString("cloudservice_end_date");
                mClient.set_cloudservice_end_date(cloudservice_end_date);

                //Create the Client to add
                clientsList.add(mClient);

                //GET JSON Object of system notification
                JSONObject serv = c.getJSONObject("system");
                // Each key of "system" becomes one entry with the second flag set. For example,
                // keys a and b yield two entries, with states taken from the matching values.
                Iterator<?> itServ = serv.keys();

                while (itServ.hasNext()) {
                    systemNotifyKeys = (String) itServ.next();
                    Clients mClients = new Clients(false, true, false);

                    mClients.set_system_name(system_name);
                    mClients.set_system_id(system_id);
                    mClients.set_cloudservice_end_date(cloudservice_end_date);
                    mClients.set_notification(systemNotifyKeys);
                    // The values are cast to String, so they are expected to be JSON strings.
                    mClients.set_notification_state((String) serv.get(systemNotifyKeys));

                    clientsList.add(mClients);
                }

                //GET JSON Object of alarm
                JSONObject alarm = c.getJSONObject("alarm");
                List containerArrayList = new ArrayList();
                Iterator<?> ite = alarm.keys();

                while (ite.hasNext()) {
                    alarmNotifyKeys = (String) ite.next();
                    // Alarm keys follow the system keys and use the third flag.
                    Clients mClients = new Clients(false, false, true); //set to Alarm notification

                    mClients.set_system_name(system_name);
                    mClients.set_system_id(system_id);
                    mClients.set_cloudservice_end_date(cloudservice_end_date);
                    mClients.set_notification(alarmNotifyKeys);
                    mClients.set_notification_state((String) alarm.get(alarmNotifyKeys));

                    clientsList.add(mClients);
                }
            }
        } catch (JSONException e) {
            Logger.e(false, "JSON CLOUD Parser", "Error parsing data " + e.toString());
            // A missing key or a wrongly typed field anywhere discards every entry built so far.
            return null;
        }

        return clientsList;
    }


    //**********************************************************
    // Parsing the new cloud way
    //**********************************************************
    public String pushAlarmesParse(JSONObject jObject) {

        // Returns the "alarms" string of the last element of "push_alert". An empty array or a
        // missing "push_alert" yields null.
        String alarms = null;
        try {
            // Getting push_alert array from response String
            JSONArray pushAlerts = jObject.getJSONArray("push_alert");

            // Looping through all push alerts, the last one wins
            for (int i = 0; i < pushAlerts.length(); i++) {

                JSONObject c = pushAlerts.getJSONObject(i);

                alarms = c.getString("alarms");
            }
        } catch (JSONException e) {
            // After an exception, the value from the last element read successfully is returned.
            // For [{"alarms":"a"},{}], the result is "a".
            e.printStackTrace();
        }
        return alarms;
    }

    //**********************************************************
    // Parsing the new cloud way
    //**********************************************************
    public ArrayList<VxCoreObject> clientsParse(JSONObject jObject) {

        String system_name;
        String system_id;
        String alertMonitor;
        String alertAlarm;
        String capabilities;

        // Needs all three top-level arrays. If any one is missing, the JSONException returns null
        // even when the other two are present.
        ArrayList<VxCoreObject> clientsList = new ArrayList<>();

        JSONArray videoClients;
        JSONArray email_alert;
        JSONArray push_alert;

        try {
            // Getting videoClients array from response String
            videoClients = jObject.getJSONArray("videoclients");
            email_alert = jObject.getJSONArray("email_alert");
            push_alert = jObject.getJSONArray("push_alert");

            // Looping through all clients
            for (int i = 0; i < videoClients.length(); i++) {

                JSONObject c = videoClients.getJSONObject(i);

                Clients mClient = new Clients(true,false,false);

                //Get system name of this client
                system_name = c.getString("system_name");
                mClient.set_system_name(system_name);

                //Get system_id of this client
                system_id = c.getString("system_id");
                mClient.set_system_id(system_id);

                //Get capabilities of this client
                capabilities = c.getString("capabilities");

                //Create the Client to add
                clientsList.add(mClient);

                // The capability test is a substring match on the capabilities string. Both states
                // are reset to "off" for each client, so one client's values never carry over to
                // the next.
                if (capabilities.contains("email")) {
                    alertMonitor = "off";
                    alertAlarm = "off";

                    for (int j = 0; j < email_alert.length(); j++) {
                        //GET JSON Object of system notification (email)
                        JSONObject email = email_alert.getJSONObject(j);

                        String email_system_id = email.getString("system_id");
                        // compareTo returning 0 means an exact string match. Every matching alert
                        // entry is read, and the last match wins. With no match, both states stay
                        // "off".
                        if ((email_system_id != null) && (email_system_id.compareTo(system_id)==0)) {
                            alertMonitor = email.getString("monitor");
                            alertAlarm = email.getString("alarm");
                        }
                    }

                    // Each capability yields a pair of entries: the second-flag entry holds the
                    // "monitor" state, and the third-flag entry holds the "alarm" state. A client
                    // with "email" and "push" therefore contributes five entries in total.
                    Clients mClients = new Clients(false, true, false);

                    mClients.set_system_name(system_name);
                    mClients.set_system_id(system_id);
                    mClients.set_notification("email");
                    mClients.set_notification_state(alertMonitor);

                    clientsList.add(mClients);

                    Clients nClients = new Clients(false, false, true);

                    nClients.set_system_name(system_name);
                    nClients.set_system_id(system_id);
                    nClients.set_notification("email");
                    nClients.set_notification_state(alertAlarm);

                    clientsList.add(nClients);
                }

                // The push block repeats the email logic against the "push_alert" array and labels
                // its entries "push".
                if (capabilities.contains("push")) {
                    alertMonitor = "off";
                    alertAlarm = "off";

                    for (int j = 0; j < push_alert.length(); j++) {
                        //GET JSON Object of system notification (push)
                        JSONObject push = push_alert.getJSONObject(j);

                        String push_system_id = push.getString("system_id");
                        if ((push_system_id != null) && (push_system_id.compareTo(system_id)==0)) {
                            alertMonitor = push.getString("monitor");
                            alertAlarm = push.getString("alarm");
                        }
                    }
                    Clients mClients = new Clients(false, true, false);

                    mClients.set_system_name(system_name);
                    mClients.set_system_id(system_id);
                    mClients.set_notification("push");
                    mClients.set_notification_state(alertMonitor);

                    clientsList.add(mClients);

                    Clients nClients = new Clients(false, false, true);

                    nClients.set_system_name(system_name);
                    nClients.set_system_id(system_id);
                    nClients.set_notification("push");
                    nClients.set_notification_state(alertAlarm);

                    clientsList.add(nClients);
                }
            }
        } catch (JSONException e) {
            Logger.e(false, "JSON CLOUD Parser", "Error parsing data " + e.toString());
            return null;
        }

        return clientsList;
    }
}
