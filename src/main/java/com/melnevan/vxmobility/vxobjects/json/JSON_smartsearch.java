/*
 * Runs a smart search request and converts the reply into Vxsmartsearch objects. getJSONFromAPI
 * passes every filter argument unchanged to HttpRequest, reads the whole response as UTF-8 and
 * parses it as one JSONObject, returning null if either step fails. smartSearchParse then takes
 * that object and builds one result per element of its "smartsearchresults" array, tagging each
 * with the caller's camera id. The stream and the last response text are kept in fields shared
 * across calls.
 */
package com.melnevan.vxmobility.vxobjects.json;

import com.melnevan.vxmobility.vxobjects.Logger;
import com.melnevan.vxmobility.vxobjects.http.HttpRequest;
import com.melnevan.vxmobility.vxobjects.vxsmart.Vxsmartsearch;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSON_smartsearch {

    public static final String JSONSMART_VXSMARTSEARCH = "vxsmartsearch";

    /**
     * A field rather than a local, so each call replaces the previous stream reference.
     */
    InputStream inputStream = null;
    /**
     * Holds the text of the last successful read, since a failed read returns before this field is
     * overwritten.
     */
    private String json = "";
    /**
     * Of the methods here, only setErrorValue writes this value.
     */
    private String errorValue=null;

    //***************************
    // Constructor
    // **************************
    public JSON_smartsearch() {
    }

    //***************************
    // Getter, setter
    // **************************
    public String getErrorValue() {
        return errorValue;
    }
    public void setErrorValue(String error_value) {
        errorValue=error_value;
    }

    //***************************
    //GET JSON Smart Search result From API
    // **************************
    public JSONObject getJSONFromAPI(String api_URL, String api_login, String api_password, String api_channel, String objectcolors, String objectposition, String objectsize, String objecttime, String objectconfidence, String videostream, String code, String objectclass, String starttime, String endtime, String maxresults) {

        JSONObject jObject = null;

        // Download JSON data from URL
        try {

            // All fifteen arguments are forwarded in the same order to build the request.
            inputStream = HttpRequest.getInstance().getSmartSearchInputStream(api_URL, api_login, api_password, api_channel, objectcolors, objectposition, objectsize, objecttime,objectconfidence, videostream, code, objectclass, starttime, endtime, maxresults);

            // json is read as UTF-8
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "utf-8"), 8);
            StringBuilder sb = new StringBuilder();
            String line = null;

            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
            // Closed here after a full read; the exception path closes it before returning.
            inputStream.close();
            json = sb.toString();

        } catch (Exception e) {
            Logger.e(false, "JSON_smartsearch Parser","Error converting result " + e.toString());
            if (inputStream != null) {
                try { inputStream.close(); } catch (Exception ignored) { }
            }
            return null;
        }

        // try parse the string to a JSON object
        try {
            // A top-level array or an empty body fails this parse and returns null after logging.
            jObject = new JSONObject(json);
        } catch (JSONException e) {
            Logger.e(false, "JSON_smartsearch Parser","Error parsing data " + e.toString());
            return null;
        }
        return jObject;
    }
    //**********************************************************
    // Process the Smart Search results array from the API
    //**********************************************************
    public List<Vxsmartsearch> smartSearchParse(JSONObject jObject, String currentCameraID) {

        JSONArray ja = null;
        List<Vxsmartsearch> sList = new ArrayList<Vxsmartsearch>();

        try {
            // A missing array, or a result lacking any of the five string fields, returns null for
            // the whole list. An empty array gives an empty list.
            ja = jObject.getJSONArray("smartsearchresults");

            // looping through all results
            for (int i = 0; i < ja.length(); i++) {

                Vxsmartsearch s = new Vxsmartsearch();
                JSONObject c = ja.getJSONObject(i);

                // copy each field of the result
                s.setObjectcolors(c.getString("objectcolors"));
                s.setObjectid(c.getString("objectid"));
                s.setObjectposition(c.getString("objectposition"));
                s.setObjecttime(c.getString("objecttime"));
                s.setVideostream(c.getString("videostream"));

                // The camera id comes from the caller, not from the response, so every result in
                // one call shares it.
                s.setCameraid(currentCameraID);
                // adding result to List
                sList.add(s);
            }
        } catch (JSONException e) {
            // Unlike getJSONFromAPI, this failure is not logged.
            return null;
        }

        return sList;
    }
}
