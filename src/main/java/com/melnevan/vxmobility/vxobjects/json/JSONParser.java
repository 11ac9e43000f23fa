/*
 * Turns HTTP responses from a video server and its hub into JSON objects, then into the app's
 * domain objects. Fetch methods get an InputStream from the HttpRequest or HttpRequestOld
 * singleton, read all of it as UTF-8 and parse it into a JSONObject, returning null when the
 * stream is missing or reading or parsing fails. Parse methods then map named arrays and fields of
 * those objects onto camera, alarm, area, agent, stream, I/O-command and system-information types.
 * InitialParsing drives login: it probes /cgi-bin/vxapictrl, logs in through /index.php, and
 * stores the session, rights, capabilities and address in the ServeurInfo singleton. Later fetch
 * and parse calls consult ServeurInfo's API-version check to choose request forms and field sets.
 * Many fetch methods share the stream and raw-text fields, so each call overwrites what the
 * previous one left.
 */
package com.melnevan.vxmobility.vxobjects.json;

import android.app.Activity;
import android.content.Context;

import com.melnevan.vxmobility.R;
import com.melnevan.vxmobility.fragments.FragmentConfidentiality;
import com.melnevan.vxmobility.vxobjects.Erec;
import com.melnevan.vxmobility.vxobjects.IOCommands;
import com.melnevan.vxmobility.vxobjects.Logger;
import com.melnevan.vxmobility.vxobjects.Profiles;
import com.melnevan.vxmobility.vxobjects.ServeurInfo;
import com.melnevan.vxmobility.vxobjects.Stream;
import com.melnevan.vxmobility.vxobjects.VXConnection;
import com.melnevan.vxmobility.vxobjects.VXVideosystem;
import com.melnevan.vxmobility.vxobjects.VideoSequence;
import com.melnevan.vxmobility.vxobjects.VxCoreObject;
import com.melnevan.vxmobility.vxobjects.agents.UserAgent;
import com.melnevan.vxmobility.vxobjects.alarmsareas.AlarmLog;
import com.melnevan.vxmobility.vxobjects.alarmsareas.Alarms;
import com.melnevan.vxmobility.vxobjects.areas.Areas;
import com.melnevan.vxmobility.vxobjects.cameras.Cameras;
import com.melnevan.vxmobility.vxobjects.confidentiality.ConfidentialityObject;
import com.melnevan.vxmobility.vxobjects.favoris.Favoris;
import com.melnevan.vxmobility.vxobjects.http.HttpRequest;
import com.melnevan.vxmobility.vxobjects.http.HttpRequestOld;
import com.melnevan.vxmobility.vxobjects.informations.Informations;
import com.melnevan.vxmobility.vxobjects.informations.VPN_Informations;
import com.melnevan.vxmobility.vxobjects.ptz.PtzCapability;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONParser {
	
	/**
	 * Request keys passed as GetKey to getJSONFromAPI and related fetchers. Several also name the
	 * array or value the server returns under the same key. LastAlarmsLogParse reads lastalarmlogs
	 * back with it, RecordLogDaysParse reads camrecordsdays, AlarmsLogDaysParse reads
	 * alarmlogdays, AlarmsLogParse reads alarmlogdaydetailed, and
	 * confidentiality_check_setmastercontrol_send reads setvxmasterctrl. Renaming one therefore
	 * changes both the request and the parse.
	 */
	public static final String JSON_ALARMSLIST = "alarmslist";
	public static final String JSON_ALARMSLISTAREA = "alarmslistarea";
	public static final String JSON_CAMERASLIST = "cameraslist";
	public static final String JSON_CAMERASLISTAREA = "cameraslistarea";

	public static final String JSON_USERAGENTS = "agentslist";

	public static final String JSON_RECSTREAMS = "camvideorecstreams";
	public static final String JSON_VIDEORECTIMELINE = "camvideorectimeline";
	public static final String JSON_VIDEORECTDAYS = "camrecordsdays";

	public static final String JSON_EREC = "vxerec";
	
	public static final String JSON_LASTALARMSLOG = "lastalarmlogs";
	/**
	 * Besides naming the returned value, this key forces getJSONFromAPI onto the current request
	 * path even when the server reports no API version.
	 */
	public static final String JSON_ALARMSLOGKEY = "lastalarmlogskey";
	public static final String JSON_CAMERAALARMSLOG = "lastcameraalarms";
	
	public static final String JSON_ALARMSLOGDAYS = "alarmlogdays";
	
	public static final String JSON_ALARMSLOGDAYCOUNT = "alarmlogdaycountalarms";
	public static final String JSON_ALARMSLOGDAYDETAILED = "alarmlogdaydetailed";
	
	/**
	 * Used on the older request path only: when no API version is known, getJSONFromAPI sends this
	 * key together with the alarm id and time id.
	 */
	public static final String JSON_OLDALARMSLOG = "alarmlog";
	
	/**
	 * logalarmid is the old-path counterpart of alarmlogiddetailed; getJSONFromAPI sends each with
	 * the alarm id and time id on its own path.
	 */
	public static final String JSON_ALARMID = "logalarmid";
	public static final String JSON_ALARMIDDETAILED = "alarmlogiddetailed";

	public static final String JSON_SYSSTAT = "sysstat";

	public static final String JSON_CTRL_USERAGENTS = "agentctrl";
	/**
	 * send_io_command_to_API opens a request only when its GetKey equals this value.
	 * getJSONFromAPI also lists it among the keys that carry the id and time arguments.
	 */
	public static final String JSON_CTRL_IOCOMMANDS = "IoCommandCtrl";
	
	public static final String JSON_CTRL_SETVXMASTERCTRL = "setvxmasterctrl";
	public static final String JSON_VXMASTERCTRL = "getvxmasterctrl";
	
	public static final String JSON_status = "status";
	public static final String JSON_on = "on";
	public static final String JSON_off = "off";
	
	public static final String JSON_GET_IOCOMMANDS = "GetIoCommands";
	
	
	//-------------------------------------
	
	//PARSED VARIABLES
	private static final String TAG_ERROR = "vxcore_err";
	
	/**
	 * Fallback error field: errorParse reads it only when vxcore_err is absent from the response.
	 */
	private static final String TAG_ERROR_CODE = "vxerrcode";
	
	/**
	 * The hostname, session id, error and server-block tags are read from the index.php login
	 * response in InitialParsing. An empty session id there marks a refused login.
	 */
	private static final String TAG_HOSTNAME = "vxcore_hostname";
	
	private static final String TAG_SESSIONID = "vxcore_sessionid";
	
	/**
	 * The user key is read from the /cgi-bin/vxapictrl response, not from the login response, and
	 * only when logging in by login and password.
	 */
	private static final String TAG_USERKEY = "userkey";
	
	/**
	 * Object holding the per-user rights. When it or its rec or sysstat member is missing,
	 * InitialParsing stores rec "1", sysstat "0" and ioctrl "0".
	 */
	private static final String TAG_ACCESSRIGHT = "user_accessrights";
	
	private static final String TAG_ACCESSREC = "user_rec";
	private static final String TAG_ACCESSSYSSTAT = "user_sysstat";
	private static final String TAG_ACCESSIOCTRL = "user_ioctrl";
	
	private static final String TAG_VXRETURN_CODE = "vxreturncode";
	
	/**
	 * Object listing server features. InitialParsing copies each member into ServeurInfo as a
	 * string and stores "0" for any member that is missing, or for all of them when the object
	 * itself is absent.
	 */
	private static final String TAG_SYSTEM_CAPABILITIES = "system_capabilities";
	
	private static final String TAG_VXMASTERCTRL = "vxmasterctrl";
	
	private static final String TAG_VXSYSSTAT = "vxsysstat";

	private static final String TAG_VXSMARTANALYTICS = "vxsmartanalytics";
	
	public static final String TAG_VXNOTIFICATIONS = "vxnotifications";

	private static final String TAG_VXEREC = "vxerec";
	
	private static final String TAG_SERVERBLOCK = "vxcore_serverblock";

	private static final String TAG_APIVERSION = "vxcore_apiversion";	

	/**
	 * Object with per-network buffer values; InitialParsing stores only the wan member as the
	 * video buffer.
	 */
	private static final String TAG_VIDEO_BUFFERING = "video_buffering";
	
	private static final String TAG_BUFFER_LAN = "lan";
	private static final String TAG_BUFFER_WAN = "wan";
	
	private static final String TAG_CLOOD_USERKEY = "user_autokey";
	private static final String TAG_CLOOD_REDIRECT_URL = "server_redirect_hostname";
	private static final String TAG_CLOOD_REDIRECT_PORT = "server_redirect_port";
	private static final String TAG_CLOOD_REDIRECT_KEY = "server_redirect_key";
	private static final String TAG_CLOOD_SESSIONID = "sessionid";
	
	private static final String TAG_VXAGENTS = "vxagents";
	
	//-------------------------------------
		
	InputStream is = null;
	/**
	 * Raw text of the last response read by the shared-stream fetch methods. It and the stream
	 * field are overwritten on every call, so overlapping calls on one instance see each other's
	 * data.
	 */
	private String json = "";
	
	/**
	 * Human-readable reason for the last login failure. It is set by InitialParsing and
	 * InitialParsingNotification and stays null until one of them sets it.
	 */
	private String errorValue = null;

	public JSONParser() {
	}
	
	/**
	 * Returns whatever the last setter call left. Read it straight after a false result from a
	 * login method, because a successful login does not clear it.
	 */
	public String getErrorValue(){
		return errorValue;
	}
	
	public void setErrorValue(String error){
		errorValue = error;
	}
	
	/**
	 * Requests uri plus /vxhub2/vxhubcheck.php with the login and password and returns the parsed
	 * object. It returns null when no stream comes back, when reading throws, or when the text is
	 * not a JSON object. The password appears in the log only as four asterisks.
	 */
	public JSONObject initialVXHubParsing(String uri,String key, String login , String pass,String protocol){
		JSONObject jObj = null;
		String url_index = uri+"/vxhub2/vxhubcheck.php";
		Logger.e(false, "JSON Parser", "initialVXHubParsing :: Params :: url="+url_index+" key="+key+" login="+login+" pass=****"+" proto="+protocol);
		
		String result = null;
		
			try {
				InputStream inputstream = HttpRequest.getInstance().getVXHUBInputStreamLogin(url_index,login,pass);
				if(inputstream != null) {
					// Each line is re-joined with a trailing newline. The 8-char buffer size only
					// changes how the reader fills its buffer, not the text produced.
					BufferedReader reader = new BufferedReader(new InputStreamReader(inputstream, "utf-8"), 8);
					StringBuilder sb = new StringBuilder();
	
					String line = null;
					while ((line = reader.readLine()) != null) {
						sb.append(line + "\n");							
					}
					inputstream.close();
					result = sb.toString();
					Logger.e(false, "JSON Parser - initialVXHubParsing ", result);
				} else {
					Logger.e(false, "JSON Parser", "initialVXHubParsing :: INPUTSTREAM CONNEXION IS NULL");
					return null;
				}
				
				
			} catch (Exception e) {
				// A read failure leaves result null, which skips parsing and reaches the final
				// null return.
				Logger.e(false, "JSON Parser", "initialVXHubParsing :: Error converting result "+ e.toString());
			}
			
			
			
			// Parse the String to a JSON Object
			if(result != null){
				try {
					jObj = new JSONObject(result);
				} catch (JSONException e) {
					Logger.e(false, "JSON Parser", "initialVXHubParsing - Error parsing data " + e.toString());
				}

				// Return the JSON Object
				if(jObj != null) {
					Logger.e(false, "JSON Parser", "initialVXHubParsing - return JSON_OBJECT");
					return jObj;
				}
			}
			return null;
	}
	
	/**
	 * Builds the URL by appending key_connect directly to uri with no separator, so key_connect
	 * has to carry its own leading path. The result rules match initialVXHubParsing: null when
	 * there is no stream, a read error or invalid JSON.
	 */
	public JSONObject initialVXHubConnect(String uri,String key_connect, String login , String pass){
		JSONObject jObj = null;
		String url_index = uri+key_connect;
		Logger.e(false, "JSON Parser", "initialVXHubConnect :: Params :: url_index = "+url_index);
		
		String result = null;
		
			try {
				InputStream inputstream = HttpRequest.getInstance().getVXHUBConnectlogin(url_index,login,pass);
				if(inputstream != null) {
					BufferedReader reader = new BufferedReader(new InputStreamReader(inputstream, "utf-8"), 8);
					StringBuilder sb = new StringBuilder();
	
					String line = null;
					while ((line = reader.readLine()) != null) {
						sb.append(line + "\n");							
					}
					inputstream.close();
					result = sb.toString();
					Logger.e(false, "JSON Parser - initialVXHubConnect ", result);
				} else {
					Logger.e(false, "JSON Parser", "initialVXHubConnect :: INPUTSTREAM CONNEXION IS NULL");
					return null;
				}
				
				
			} catch (Exception e) {
				Logger.e(false, "JSON Parser", "initialVXHubConnect :: Error converting result "+ e.toString());
			}
			
			
			
			// Parse the String to a JSON Object
			if(result != null){
				try {
					jObj = new JSONObject(result);
				} catch (JSONException e) {
					Logger.e(false, "JSON Parser", "initialVXHubConnect - Error parsing data " + e.toString());
				}
			}

			// Return the JSON Object
			if(jObj != null) {
				Logger.e(false, "JSON Parser", "initialVXHubConnect - return JSON_OBJECT");
				return jObj;
			} else {
				return null;
			}
	}
	
	/**
	 * Probes uri plus /cgi-bin/vxapictrl and marks the VPN exception in ServeurInfo when the reply
	 * has a non-empty connection_type or vpn_domain. It only ever sets that flag to true and never
	 * clears it.
	 */
	public boolean connection_check_vxapictrl(String url){
		Logger.e(false, "JSON PARSER", "connection_check_vxapictrl url : "+ url);
		JSONObject json_temp = testJSONConnection(url+"/cgi-bin/vxapictrl");
		if (json_temp != null){
			
			try {
				// getString throws on a missing key, so each lookup sits in its own try. This way
				// an absent connection_type does not prevent checking vpn_domain or logging
				// vxcore_err.
				String cnx_type = json_temp.getString("connection_type");
				Logger.e(false, "JSON PARSER", "connection_check_vxapictrl - cnx_type : "+ cnx_type);
				if (cnx_type != null && !cnx_type.isEmpty()){
					ServeurInfo.getInstance().set_vpn_exception(true);
				}
			} catch (JSONException e) {
			}
			try {
				String vpn_domain = json_temp.getString("vpn_domain");
				Logger.e(false, "JSON PARSER", "connection_check_vxapictrl - cnx_type : "+ vpn_domain);
				if (vpn_domain != null && !vpn_domain.isEmpty()){
					ServeurInfo.getInstance().set_vpn_exception(true);
				}
			} catch (JSONException e) {
			}
			
			try {
				// The server error here is only logged; it does not change the return value.
				String error_value = json_temp.getString("vxcore_err");
				Logger.e(false, "JSON PARSER", "connection_check_vxapictrl -  error_value : " + error_value );
			} catch (JSONException e) {
			}
			
			// true only means the probe answered with a JSON object, whatever its fields contain.
			return true;
		}
		return false;
	}
	
	/**
	 * Logs in to a server and fills ServeurInfo, returning true on success. On failure it returns
	 * false after storing a message in the error value. It works out the protocol, host and port
	 * from serveur_value, probes vxapictrl for VPN hints, logs in through index.php with the key
	 * or with login and password, and falls back to the legacy request when the reply lacks an API
	 * version. It then copies the session, rights, capabilities and buffer setting. Callers read
	 * getErrorValue after a false result.
	 */
	public boolean InitialParsing(String serveur_value,String key, String login , String pass,String protocol){
		JSONObject jObj_t = null;
		JSONObject jObj_s = null;
		String url = serveur_value;
		
		Logger.e(false, "JSON PARSER", "InitialParsing");
		
		String proto = "http";
		String ret = null;
		String serveur = null;
		String port = null;
		
		if(protocol!=null) {
			proto = protocol;
			url = protocol+"://"+serveur_value;
			String[] protSplit = serveur_value.split(":");
			if (protSplit.length > 1) {
				serveur = protSplit[0];
				port = protSplit[1];
			}
		} else {
			// the prefix and the port only decide the protocol, the url itself is used as given
			String host = serveur_value;
			String prefix_proto = null;
			if(host.contains("http://")){
				host = host.replaceAll("http://", "");
				prefix_proto = "http";
			}
			if(host.contains("https://")){
				host = host.replaceAll("https://", "");
				prefix_proto = "https";
			}
			if(host.contains(" ")){
				host = host.replaceAll(" ", "");
			}
			String[] protSplit = host.split(":");
			if(protSplit.length > 1){
				serveur = protSplit[0];
				port = protSplit[1];
				// Without a scheme prefix, any port containing 443 selects https. "443" and "8443"
				// both do; "8080" stays http.
				if(prefix_proto==null){
					if(port.contains("443")){
						proto = "https";
					}
				} else {
					proto = prefix_proto;
				}
	
			} else if (prefix_proto != null) {
				proto = prefix_proto;
			}
		}

		// The probe only feeds the VPN-exception flag and the log. Login below goes ahead even
		// when the probe returns null.
		JSONObject json_temp_test_connection = testJSONConnection(url+"/cgi-bin/vxapictrl");
		if(json_temp_test_connection != null){
			try {
				String cnx_type = json_temp_test_connection.getString("connection_type");
				Logger.e(false, "JSON PARSER", "InitialParsing - cnx_type : "+ cnx_type);
				if (cnx_type != null && !cnx_type.isEmpty()){
					ServeurInfo.getInstance().set_vpn_exception(true);
				}
			} catch (JSONException e) {
			}
			
			try {
				String vpn_domain = json_temp_test_connection.getString("vpn_domain");
				Logger.e(false, "JSON PARSER", "InitialParsing - cnx_type : "+ vpn_domain);
				if (vpn_domain != null && !vpn_domain.isEmpty()){
					ServeurInfo.getInstance().set_vpn_exception(true);
				}
			} catch (JSONException e) {
			}
			
			try {
				String error_value = json_temp_test_connection.getString("vxcore_err");
				Logger.e(false, "JSON PARSER", "InitialParsing -  error_value : " + error_value );
			} catch (JSONException e) {
			}
		}

		// Key login sends only the key. Password login also fetches the user key separately from
		// vxapictrl, because the index.php reply is not used for it.
		if (key != null){
			Logger.e(false, "JSON PARSER", "InitialParsing - getJSONFromIndexWithKey  : "+ url+"/index.php" + " / key : " + key );
			jObj_t = getJSONFromIndexWithKey(url+"/index.php",key,false);
		} else {
			jObj_t = getJSONFromIndex(url+"/index.php",login,pass,false);		
			jObj_s = getJSONUserKey(url+"/cgi-bin/vxapictrl");

		}
		
		if(jObj_t != null){		
			
			Logger.e(false, "JSON PARSER", "InitialParsing  : "+ jObj_t.toString());
			
			String apiVersion = null;
			try {
				// A missing API version is treated as an older server. The legacy request below
				// replaces jObj_t, and apiVersion stays null.
				apiVersion = jObj_t.getString(TAG_APIVERSION);
			} catch (JSONException e) {
				// If the legacy retry also fails, jObj_t becomes null. The hostname lookup then
				// throws NullPointerException, which ends in the "JSON data null" message below.
				e.printStackTrace();
				// no API version: retry with the legacy login request
				jObj_t = getJSONFromIndex(url+"/index.php",login,pass,true);
			}
			
			// Cleared when a required field cannot be read. The code after the try then builds the
			// message from vxcore_err instead of the server-block text.
			boolean error_etat = true;
			
			try {
				String hostname = jObj_t.getString(TAG_HOSTNAME);
				String sessionid = jObj_t.getString(TAG_SESSIONID);
				String userKey = key;
				// With key login the given key is kept. With password login it comes from the
				// vxapictrl reply and becomes null when that reply lacks it.
				if (key == null){
					if (jObj_s != null){
						try {
							userKey = jObj_s.getString(TAG_USERKEY);
						} catch (JSONException e) {
							userKey = null;
							// Recording the tag name here does not stop the login from succeeding,
							// so a true result can still leave this error value set.
							JSONParser.this.setErrorValue(TAG_USERKEY);
						}
					}	
				}

				// A non-empty session id is the success condition; everything stored below depends
				// on it.
				if(!sessionid.isEmpty()){
					ServeurInfo.getInstance().setConnectionKey(sessionid);
					
					// When a favourite hostname is already set, the user key from this login is
					// not stored, and the existing ServeurInfo value is left as it was.
					if (ServeurInfo.getInstance().get_favoris_clood_hostname() == null) {
						Logger.e(false, "JSON PARSER", "InitialParsing - get_favoris_clood_hostname() is null");
						ServeurInfo.getInstance().setUserKey(userKey);
					} else {
						Logger.e(false, "JSON PARSER", "InitialParsing - get_favoris_clood_hostname() :: " + ServeurInfo.getInstance().get_favoris_clood_hostname());
					}
					
					// The server name is taken from the reply only when none is set yet, so a name
					// chosen earlier survives a new login.
					if (ServeurInfo.getInstance().getServName() == null || ServeurInfo.getInstance().getServName().isEmpty() == true) {
						ServeurInfo.getInstance().setServName(hostname);
					}

					// apiVersion is null after the legacy retry. Code that checks getApiVersion()
					// != null then uses the older request and field formats for this session.
					ServeurInfo.getInstance().setApiVersion(apiVersion);
					ServeurInfo.getInstance().setUri(url);
					ServeurInfo.getInstance().setProtocol(proto);
					ServeurInfo.getInstance().setServeur(serveur);
					ServeurInfo.getInstance().setPort(port);	
					
					ServeurInfo.getInstance().set_visible_areas_list(null);
					
					Logger.e(false, "JSON PARSER", "InitialParsing , serveur \t\t>> "+ ServeurInfo.getInstance().getServeur());
					Logger.e(false, "JSON PARSER", "InitialParsing , serveur name \t>> "+ ServeurInfo.getInstance().getServName());
					Logger.e(false, "JSON PARSER", "InitialParsing , clood name \t>> "+ ServeurInfo.getInstance().get_favoris_clood_hostname());
						try {
							// Rights arrive as strings. Example:
							// {"user_rec":"0","user_sysstat":"1"} without user_ioctrl stores rec
							// "0", stats "1" and I/O control "0". If rec or sysstat is missing,
							// all three fall back to rec "1", stats "0", ioctrl "0".
							JSONObject accessRight = jObj_t.getJSONObject(TAG_ACCESSRIGHT);
							try {
								String user_rec = accessRight.getString(TAG_ACCESSREC);
								String user_stats = accessRight.getString(TAG_ACCESSSYSSTAT);
								ServeurInfo.getInstance().setUserRightRec(user_rec);
								ServeurInfo.getInstance().setUserRightStats(user_stats);
								
								try {
									String user_ioctrl = accessRight.getString(TAG_ACCESSIOCTRL);
									ServeurInfo.getInstance().setUserRightIOCtrl(user_ioctrl);
								} catch (JSONException e) {
									ServeurInfo.getInstance().setUserRightIOCtrl("0");
								}
							} catch (JSONException e) {
								ServeurInfo.getInstance().setUserRightRec("1");
								ServeurInfo.getInstance().setUserRightStats("0");
								ServeurInfo.getInstance().setUserRightIOCtrl("0");
							}
						}catch (JSONException e){
							ServeurInfo.getInstance().setUserRightRec("1");
							ServeurInfo.getInstance().setUserRightStats("0");
							ServeurInfo.getInstance().setUserRightIOCtrl("0");
						}

						// A missing capabilities object sets every feature to "0". A present
						// object is checked member by member, so only the absent members fall back
						// to "0".
						JSONObject capabilities = null;
						try {
							capabilities = jObj_t.getJSONObject(TAG_SYSTEM_CAPABILITIES);
						}catch (JSONException e){
							ServeurInfo.getInstance().setVXMasterCtrl("0");
							ServeurInfo.getInstance().setVXsysstat("0");
							ServeurInfo.getInstance().setVXsmartanalytics("0");
							ServeurInfo.getInstance().setVXpush("0");
							ServeurInfo.getInstance().setVXpush("0");
							ServeurInfo.getInstance().setVXagent("0");
							ServeurInfo.getInstance().setVXerec("0");
						}
						if (capabilities != null){
							try {
								String vxmaster = capabilities.getString(TAG_VXMASTERCTRL);
								ServeurInfo.getInstance().setVXMasterCtrl(vxmaster);
							}catch (JSONException e){
								ServeurInfo.getInstance().setVXMasterCtrl("0");
							}
							try {
								String vxsysstat = capabilities.getString(TAG_VXSYSSTAT);
								ServeurInfo.getInstance().setVXsysstat(vxsysstat);
							}catch (JSONException e){
								ServeurInfo.getInstance().setVXsysstat("0");
							}
							try {
								String vxsmartanalytics = capabilities.getString(TAG_VXSMARTANALYTICS);
								ServeurInfo.getInstance().setVXsmartanalytics(vxsmartanalytics);
							}catch (JSONException e){
								ServeurInfo.getInstance().setVXsmartanalytics("0");
							}
							try {
								String vxnotif = capabilities.getString(TAG_VXNOTIFICATIONS);
								ServeurInfo.getInstance().setVXpush(vxnotif);
							}catch (JSONException e){
								ServeurInfo.getInstance().setVXpush("0");
							}
							try {
								String vxagent = capabilities.getString(TAG_VXAGENTS);
								ServeurInfo.getInstance().setVXagent(vxagent);
							}catch (JSONException e){
								ServeurInfo.getInstance().setVXagent("0");
							}
							try {
								String vxerec = capabilities.getString(TAG_VXEREC);
								ServeurInfo.getInstance().setVXerec(vxerec);
							}catch (JSONException e){
								ServeurInfo.getInstance().setVXerec("0");
							}
							
						}
						
						// video buffering
						
						JSONObject buffer_data = null;
						// Example: {"video_buffering":{"lan":..., "wan":500}} stores 500. A
						// missing object, or a missing or non-integer wan member, stores 0.
						try {
							buffer_data = jObj_t.getJSONObject(TAG_VIDEO_BUFFERING);
						}catch (JSONException e){
							ServeurInfo.getInstance().set_video_buffer(0);
						}
						if (buffer_data != null){
							try {
								int buffer = buffer_data.getInt(TAG_BUFFER_WAN);
								ServeurInfo.getInstance().set_video_buffer(buffer);
							}catch (JSONException e){
								ServeurInfo.getInstance().set_video_buffer(0);
							}
						}
						Logger.e(false, "JSON PARSER", "InitialParsing Connexion OK");
						return true;
				} else {
					// The session id was empty: the message names the host and includes the
					// server's error and server-block text. If either is missing, the
					// JSONException path below replaces it.
					ret = jObj_t.getString(TAG_HOSTNAME);
					ret = "Connection error on "+ret+" : "+jObj_t.getString(TAG_ERROR)+"\n serveur block : "+jObj_t.getString(TAG_SERVERBLOCK);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				error_etat=false;
				
			} catch( NullPointerException e){
				e.printStackTrace();
				error_etat = false;
			}				

			// Example: a reply {"vxcore_err":"bad password"} without a session id yields
			// "Connection error : bad password". With no vxcore_err the text becomes "JSON error",
			// and with no reply object at all it becomes "JSON data null".
			if(error_etat == false){
				try {
					ret = "Connection error : "+jObj_t.getString("vxcore_err");
				} catch (JSONException e1) {
					ret = "Connection error : JSON error";
				} catch( NullPointerException e){
					ret = "Connection error : JSON data null";
				}
			}
		} else {
			// No reply at all from index.php: neither the key nor the password login produced a
			// JSON object.
			ret = "Connexion impossible";
		}
		JSONParser.this.setErrorValue(ret);
		return false;
	}
	
	/**
	 * Logs in only to register a notification session. On success it stores the session id and
	 * hostname with Favoris under the URL and login, using the URL as the hostname when the
	 * reply's hostname is empty. Unlike InitialParsing, it leaves ServeurInfo untouched and does
	 * not retry with the legacy request.
	 */
	public boolean InitialParsingNotification(String serveur_value,String key, String login , String pass,String protocol, Context c){
		JSONObject jObj_t = null;
		String url = serveur_value;
		if(protocol!=null) {
			url = protocol+"://"+serveur_value;
		}
		
		if(key != null){
			jObj_t = getJSONFromIndexWithKey(url+"/index.php",key,false);
		} else {
			jObj_t = getJSONFromIndex(url+"/index.php",login,pass,false);		
		}
		
		if(jObj_t != null){		
			boolean error_etat = true;
			
			try {
				String hostname = jObj_t.getString(TAG_HOSTNAME);
				String sessionid = jObj_t.getString(TAG_SESSIONID);
				if(!sessionid.isEmpty()){
						Favoris.registerNotificationServerConnectionKey(url, login, sessionid, c);
						if(!hostname.isEmpty()){
							Favoris.registerNotificationServerHostname(url, login, hostname, c);
						} else {
							Favoris.registerNotificationServerHostname(url, login, url, c);
						}
					return true;
				} else {
					// Session refused: the message combines the hostname, vxcore_err and server
					// block. A missing field moves to the catch below, which tries vxcore_err
					// alone.
					JSONParser.this.setErrorValue("Connection error on "+hostname+" : "+jObj_t.getString(TAG_ERROR)+"\n serveur block : "+jObj_t.getString(TAG_SERVERBLOCK));
				}
			} catch (JSONException e) {
				error_etat=false;
			}				

			// If vxcore_err is also missing, the error value keeps whatever it held before this
			// call.
			if(error_etat == false){
				try {
					JSONParser.this.setErrorValue("Connection error : "+jObj_t.getString("vxcore_err"));
				} catch (JSONException e1) {
				}
			}
		} else {
			JSONParser.this.setErrorValue("Connexion impossible");
		}
		return false;
	}
	
	

	/**
	 * Sends an agent control request (agent id, key name and on/off status) and returns the parsed
	 * reply. A null stream makes the InputStreamReader constructor throw, which the general catch
	 * turns into a null return.
	 */
	public JSONObject getJSONFromAPI(String url, String key, int agentId, String GetKey, String status) {		
		
		try {
			is = HttpRequest.getInstance().setAgentControl(url,key,agentId,GetKey,status);
			
			BufferedReader reader = new BufferedReader(new InputStreamReader(is, "utf-8"), 8);
			StringBuilder sb = new StringBuilder();

			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
			is.close();
			json = sb.toString();
		} catch (Exception e) {
			Logger.e(false, "Buffer Error", "Error converting result "+ e.toString());
			closeQuietly(is);
			return null;
		}
			
		// Parse the String to a JSON Object
		JSONObject jObj;
		try {
			jObj = new JSONObject(json);
		} catch (JSONException e) {
			Logger.e(false,"JSON Parser", "Error parsing data " + e.toString());
			return null;
		}					

		// Return the JSON Object
		return jObj;
	}	
	
	/**
	 * Reads the connection probe at the given URL. It returns null when there is no stream,
	 * reading fails, or the text is not a JSON object, and in each case the raw text stays in the
	 * shared json field.
	 */
	public JSONObject testJSONConnection(String url){
		JSONObject jObj = null;
		
		try {
			
			is = HttpRequest.getInstance().testConnection(url);
			
			if(is == null){
				Logger.e(false,"JSON PARSER", "testJSONConnection - INPUTSTREAM CONNEXION IS NULL");
				return null;				
			}
			
			BufferedReader reader = new BufferedReader(new InputStreamReader(is, "utf-8"), 8);
			StringBuilder sb = new StringBuilder();

			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
			is.close();
			json = sb.toString();					
			Logger.e(false,"JSON PARSER", "testJSONConnection - ret " + json  );
		} catch (Exception e) {
			Logger.e(false,"JSON PARSER", "testJSONConnection - Error converting result " + e.toString());
			closeQuietly(is);
			return null;
		}

		// Parse the String to a JSON Object
		try {
			// A parse failure only logs; jObj stays null, so callers cannot tell invalid JSON from
			// no reply.
			jObj = new JSONObject(json);
		} catch (JSONException e) {
			Logger.e(false,"JSON PARSER", "testJSONConnection - Error parsing data " + e.toString());
		}

		// Return the JSON Object
		return jObj;
	}	
	
	/**
	 * Fetches the vxapictrl reply that carries the user key during password login. Null handling
	 * matches testJSONConnection.
	 */
	public JSONObject getJSONUserKey(String url){
		JSONObject jObj = null;
		
		try {
			
			is = HttpRequest.getInstance().getUserKey(url);
			
			if(is == null){
				Logger.e(false,"JSON PARSER", "getJSONUserKey - INPUTSTREAM CONNEXION IS NULL");
				return null;				
			}
			
			BufferedReader reader = new BufferedReader(new InputStreamReader(is, "utf-8"), 8);
			StringBuilder sb = new StringBuilder();

			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
			is.close();
			json = sb.toString();					
			Logger.e(false,"JSON PARSER", "getJSONUserKey - data : "+ json  );
		} catch (Exception e) {
			Logger.e(false,"JSON PARSER", "getJSONUserKey - Error converting result " + e.toString());
			closeQuietly(is);
			return null;
		}

		// Parse the String to a JSON Object
		try {
			jObj = new JSONObject(json);
		} catch (JSONException e) {
			Logger.e(false,"JSON PARSER", "getJSONUserKey - Error parsing data " + e.toString());
		}

		// Return the JSON Object
		return jObj;
	}	
	
	
	/**
	 * Logs in to index.php with a user key and returns the parsed reply, or null when there is no
	 * stream or reading or parsing fails.
	 */
	private JSONObject getJSONFromIndexWithKey(String url,String KeyLogin,boolean haveVersion) {
		
			Logger.e(false,"JSON STRING KEYLOGIN", url  );
			try {
				is = HttpRequest.getInstance().getInputStreamUserKey(url,KeyLogin);
				
				if(is == null){
					Logger.e(false,"JSON STRING", "INPUTSTREAM CONNEXION IS NULL");
					return null;				
				}
				
				BufferedReader reader = new BufferedReader(new InputStreamReader(is, "utf-8"), 8);
				StringBuilder sb = new StringBuilder();

				String line = null;
				while ((line = reader.readLine()) != null) {
					sb.append(line + "\n");
				}
				is.close();
				json = sb.toString();					
				Logger.e(false,"JSON STRING KEYLOGIN", json  );
				
				// Parse the String to a JSON Object
				return new JSONObject(json);
			} catch (JSONException e) {
				// A parse failure lands here after the stream has already been closed above, so
				// only the read-failure branch closes it.
				Logger.e(false,"JSON STRING", "ERROR JSON "+ e.toString());
			} catch (Exception e) {
				Logger.e(false,"JSON STRING", "Error converting result "+ e.toString());
				closeQuietly(is);
			}
			return null;
	}
	
	/**
	 * Logs in with login and password. haveVersion false uses the current HttpRequest, and true
	 * uses HttpRequestOld, which InitialParsing asks for when the first reply lacked an API
	 * version.
	 */
	public JSONObject getJSONFromIndex(String url,String login,String pass,boolean haveVersion) {
			JSONObject jObj = null;
				
			try {
				if(!haveVersion) {
					is = HttpRequest.getInstance().getInputStreamLogin(url,login,pass);
				} else {
					is = HttpRequestOld.getInstance().getInputStream(url,login,pass);
				}
				
				
				if(is == null){
					Logger.e(false,"JSON STRING", "INPUTSTREAM CONNEXION IS NULL");
					return null;				
				}
						
				BufferedReader reader = new BufferedReader(new InputStreamReader(is, "utf-8"), 8);
				StringBuilder sb = new StringBuilder();
	
				String line = null;
				while ((line = reader.readLine()) != null) {
					sb.append(line + "\n");							
				}
				is.close();
				json = sb.toString();					
				Logger.e(false,"JSON STRING - FROM INDEX", json  );
			} catch (Exception e) {
				Logger.e(false,"Buffer Error", "Error converting result "+ e.toString());
				closeQuietly(is);
				return null;
			}
			
			// Parse the String to a JSON Object
			try {
				jObj = new JSONObject(json);
			} catch (JSONException e) {
				// Unparseable text only logs here and returns null through jObj, the same as a
				// missing stream.
				Logger.e(false,"JSON Parser", "INDEX - Error parsing data " + e.toString());
			}
			// Return the JSON Object
			return jObj;
	}
	
	/**
	 * Sends an I/O command (command id, step and repeat count) and returns the parsed reply, or
	 * null on read or parse failure.
	 */
	public JSONObject send_io_command_to_API(String url, String key, String GetKey, int io_id, String step, int repeat) {		
		
		try {
			
            // The request is opened only for the IoCommandCtrl key; other keys do not reach
            // HttpRequest here.
            if (0 == GetKey.compareTo(JSON_CTRL_IOCOMMANDS)){
            	is = HttpRequest.getInstance().getInputStream_for_io_ctrl(url,key,GetKey,io_id,step,repeat);
            }
            
	            // Reads raw bytes in 1024-byte chunks and decodes the whole body once as UTF-8.
	            // Unlike the line-based readers, no newline is added or dropped.
	            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
	            byte[] buffer = new byte[1024];
	            int length = 0;
	            while ( (length = is.read(buffer)) != -1 ) {
	                byteArrayOutputStream.write(buffer, 0, length);
	            }
	
	            json = byteArrayOutputStream.toString("UTF-8");					
				is.close();
			    	       
		} catch (Exception e) {
			Logger.e(false,"JSON PARSER", "Error on "+GetKey+" :: "+ e.toString() );			
			closeQuietly(is);
			return null;
		}
			
		// Parse the String to a JSON Object
		JSONObject jObj;
		try {
			jObj = new JSONObject(json);
		} catch (JSONException e) {
			Logger.e(false,"JSON Parser", "Error parsing data on "+GetKey+" :: " + e.toString());
			return null;
		}					

		// Return the JSON Object
		return jObj;
	}	
	
	/**
	 * Main data fetch for a request key, with an alarm id and time id for the keys that need them.
	 * The API-version state in ServeurInfo selects between the current and the legacy request
	 * helper, and each helper has its own list of keys that take the extra arguments. It returns
	 * the parsed reply, or null on read or parse failure.
	 */
	public JSONObject getJSONFromAPI(String url, String key, String GetKey, int AlarmID, String timeID) {		
		
		
		try {
			Logger.e(false, "JSON STRING" , "ServeurInfo.getInstance().getApiVersion() "+ServeurInfo.getInstance().getApiVersion());
			// && binds tighter than ||, so the current path is taken when (version known and
			// isApiVersion) or the key is lastalarmlogskey. That key therefore uses the current
			// helper even for a legacy server.
			if(ServeurInfo.getInstance().getApiVersion() != null && ServeurInfo.getInstance().isApiVersion() || GetKey.compareTo(JSON_ALARMSLOGKEY)==0) {
			
				// Keys listed here take the five-argument request that carries AlarmID and timeID.
				// Any other key, such as cameraslist, goes out with only url, key and GetKey.
				if(GetKey.compareTo(JSON_LASTALARMSLOG)!=0 && GetKey.compareTo(JSON_ALARMIDDETAILED)!=0 
						&& GetKey.compareTo(JSON_RECSTREAMS)!=0 && GetKey.compareTo(JSON_ALARMSLOGDAYDETAILED)!=0
						&& GetKey.compareTo(JSON_ALARMSLOGDAYS)!=0 && GetKey.compareTo(JSON_ALARMSLOGDAYCOUNT)!=0
						&& GetKey.compareTo(JSON_VIDEORECTIMELINE)!=0 && GetKey.compareTo(JSON_VIDEORECTDAYS)!=0
						&& GetKey.compareTo(JSON_CTRL_SETVXMASTERCTRL)!=0 && GetKey.compareTo(JSON_CAMERAALARMSLOG)!=0 
						&& GetKey.compareTo(JSON_GET_IOCOMMANDS)!=0 && GetKey.compareTo(JSON_CTRL_IOCOMMANDS)!=0)  {
					is = HttpRequest.getInstance().getInputStream(url,key,GetKey);
				} else {
					is = HttpRequest.getInstance().getInputStream(url,key,GetKey,AlarmID,timeID);
				}
				
			} else {
				// Legacy path: the server key is not sent. Only the old alarm-log, alarm-id,
				// record-stream and alarm-day keys carry the id and time arguments.
				if(GetKey.compareTo(JSON_OLDALARMSLOG)!=0 && GetKey.compareTo(JSON_ALARMID)!=0 
						&& GetKey.compareTo(JSON_RECSTREAMS)!=0 && GetKey.compareTo(JSON_ALARMSLOGDAYDETAILED)!=0
						&& GetKey.compareTo(JSON_ALARMSLOGDAYS)!=0 && GetKey.compareTo(JSON_ALARMSLOGDAYCOUNT)!=0) {
					is = HttpRequestOld.getInstance().getInputStream(url,GetKey);
				} else {
					is = HttpRequestOld.getInstance().getInputStream(url,GetKey,AlarmID,timeID);
				}
			}
			
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int length = 0;
            while ( (length = is.read(buffer)) != -1 ) {
                byteArrayOutputStream.write(buffer, 0, length);
            }

            json = byteArrayOutputStream.toString("UTF-8");					
			is.close();
			Logger.v(false,"JSON STRING", "getJSONFromAPI - url \t\t"+url  );
			Logger.v(false,"JSON STRING", "getJSONFromAPI - key \t\t"+key  );
			Logger.v(false,"JSON STRING", "getJSONFromAPI - type \t"+GetKey  );
			Logger.v(false,"JSON STRING", "getJSONFromAPI - Result \t" + json  );
			    	       
		} catch (Exception e) {
			Logger.e(false,"JSON PARSER", "Error on "+GetKey+" :: "+ e.toString() );			
			closeQuietly(is);
			return null;
		}
			
		// Parse the String to a JSON Object
		JSONObject jObj;
		try {
			jObj = new JSONObject(json);
		} catch (JSONException e) {
			Logger.e(false,"JSON Parser", "Error parsing data on "+GetKey+" :: " + e.toString());
			return null;
		}					

		// Return the JSON Object
		return jObj;
	}

	/**
	 * Sends a push alarm filter setting and returns the parsed reply, or null when there is no
	 * stream or a listed exception is thrown.
	 */
	public JSONObject setPushAlarmFilter(String url, String privateKey, String tokenId, String pushId){
		is = HttpRequest.getInstance().setCloudPushAlarmFilter(url, privateKey, tokenId, pushId);
		try {
            // This local shadows the shared json field, so the field is left unchanged by this
            // method.
            String json = null;
            if (is != null) {
            	
				// Read InputStream 
			    BufferedReader reader = new BufferedReader(new InputStreamReader(is, "utf-8"), 8);
			    StringBuilder sb = new StringBuilder();
			    String line = null;
			    while ((line = reader.readLine()) != null) {
			    	sb.append(line + "\n");
			    }
			    is.close();
			    json = sb.toString();
			    JSONObject jObj = new JSONObject(json);                    
                	    
			    Logger.e(false,"JSON setPushAlarmFilter", sb.toString());
				return jObj;
			} else {

				Logger.e(false,"JSON setPushAlarmFilter", "INPUTSTREAM CONNEXION IS NULL");
				return null;
			}
			
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Reached only through the catch blocks, since both branches of the if return directly.
		closeQuietly(is);
		return null;
	}
	
	/**
	 * Fetches push data using the key, type and push id through a local stream. A null stream or a
	 * read failure returns null, as does invalid JSON.
	 */
	public JSONObject getPUSHFromJSON(String url, String key, String type, String PushId) {
		String result;
		try {
			InputStream inputstream = HttpRequest.getInstance().getInputStream(url,key,type,PushId);
			
			BufferedReader reader = new BufferedReader(new InputStreamReader(inputstream, "utf-8"), 8);
			StringBuilder sb = new StringBuilder();

			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
			inputstream.close();
			result = sb.toString();					
			Logger.e(false,"JSONGET PUSH STRING", "Result " + result  );
		} catch (Exception e) {
			Logger.e(false,"JSONGET PUSH Parser", "Error converting result " + e.toString());
			return null;
		}

		// Parse the String to a JSON Object
		JSONObject jObj;
		try {
			jObj = new JSONObject(result);
		} catch (JSONException e) {
			Logger.e(false,"JSONGET PUSH Parser", "Error parsing data " + e.toString());
			return null;
		}

		// Return the JSON Object
		return jObj;
	}	
	
	/**
	 * Fetches and parses a URL for the given push id through a local stream, with the same null
	 * rules as getPUSHFromJSON.
	 */
	public JSONObject getJSONfromURL(String url, String PushId) {
		Logger.e(false,"JSON GET JSON from URL", "URL : " + url);
		String result;
		try {
            InputStream inputstream = HttpRequest.getInstance().getInputstreamFromUrl(url,PushId);
			
			BufferedReader reader = new BufferedReader(new InputStreamReader(inputstream, "utf-8"), 8);
			StringBuilder sb = new StringBuilder();

			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
			inputstream.close();
			result = sb.toString();					
			Logger.e(false,"JSON URL STRING", "Result " + result  );
		} catch (Exception e) {
			Logger.e(false,"JSON URL Parser", "Error converting result " + e.toString());
			return null;
		}

		// Parse the String to a JSON Object
		JSONObject jObj;
		try {
			jObj = new JSONObject(result);
		} catch (JSONException e) {
			Logger.e(false,"JSON URL Parser", "Error parsing data " + e.toString());
			return null;
		}

		// Return the JSON Object
		return jObj;
	}
	
	/**
	 * Fetches dashboard data for a camera id with the request key and server key, reading it
	 * byte-wise like getJSONFromAPI, and returns null on read or parse failure.
	 */
	public JSONObject getJSONfromDashboard(String url, String GetKey,String key,String camID){ 

		
		try {
			

            is = HttpRequest.getInstance().getDashboardInputStream(url, GetKey, key, camID);
			
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int length = 0;
            while ( (length = is.read(buffer)) != -1 ) {
                byteArrayOutputStream.write(buffer, 0, length);
            }
            json = byteArrayOutputStream.toString("UTF-8");					
			is.close();
			    	       
		} catch (Exception e) {
			Logger.e(false,"JSON PARSER", "getJSONfromDashboard - Error on "+GetKey+" :: "+ e.toString() );			
			closeQuietly(is);
			return null;
		}
			
		// Parse the String to a JSON Object
		JSONObject jObj;
		try {
			jObj = new JSONObject(json);
		} catch (JSONException e) {
			Logger.e(false,"JSON Parser", "getJSONfromDashboard - Error parsing data on "+GetKey+" :: " + e.toString());
			return null;
		}					

		// Return the JSON Object
		return jObj;
		
	}	
	
	/**
	 * Builds AlarmLog entries from the lastalarmlogs array. Each entry needs alarmid as an int and
	 * timeid, starttime, stoptime and viewtime as strings. A missing field anywhere returns null
	 * for the whole list instead of skipping that entry.
	 */
	public List<AlarmLog> LastAlarmsLogParse(JSONObject json){
		List<AlarmLog> alarmsLog = new ArrayList<>();
		try {
			JSONArray lastAlarms = json.getJSONArray(JSON_LASTALARMSLOG);
			
			for(int i = 0; i < lastAlarms.length(); i++){
				AlarmLog log = new AlarmLog();
				JSONObject logData = lastAlarms.getJSONObject(i);
				
				log.setAlarmId(logData.getInt("alarmid"));
				String timeId = logData.getString("timeid");
				log.setTimeId(timeId);
				log.setStartTime(logData.getString("starttime"));
				log.setStopTime(logData.getString("stoptime"));
				
				// timeid must match the 14-digit yyyyMMddHHmmss form; a value that does not parse
				// discards the whole list through the ParseException path.
				String pattern = "yyyyMMddHHmmss";
				SimpleDateFormat format = new SimpleDateFormat(pattern);
				Date result = format.parse(timeId);
				
				pattern = "EEEE d MMMM yyyy, HH:mm:ss";
				format = new SimpleDateFormat(pattern);			
				String date = format.format(result);
				
				log.setViewTime(logData.getString("viewtime"));
				
				alarmsLog.add(log);
			}
			return alarmsLog;
		} catch (JSONException e) {
			return null;
		} catch (ParseException e) {
			e.printStackTrace();
		}			
		return null;
	}
	
	/**
	 * Returns the lastalarmlogskey value, or null when the reply lacks it.
	 */
	public String LastAlarmLogKey(JSONObject json){
		try {
			return json.getString(JSON_ALARMSLOGKEY);
		} catch (JSONException e) {
			return null;
		}
	}
	
	/**
	 * Example: {"camrecordsdays":[{"day":"a"},{"day":"b"}]} gives ["a","b"] in array order. A
	 * missing array or a missing day field returns null, not a partial list.
	 */
	public List<String> RecordLogDaysParse(JSONObject json){
		List<String> days = new ArrayList<>();
		try {
			JSONArray alarmslogsDays = json.getJSONArray(JSON_VIDEORECTDAYS);
			for(int i = 0; i<alarmslogsDays.length();i++){
				JSONObject day = alarmslogsDays.getJSONObject(i);
				days.add(day.getString("day"));
			}
			return days;
		} catch (JSONException e) {
			return null;
		}				 
	}

	/**
	 * Same shape as RecordLogDaysParse, but reads the alarmlogdays array.
	 */
	public List<String> AlarmsLogDaysParse(JSONObject json){
		List<String> days = new ArrayList<>();
		try {
			JSONArray alarmslogsDays = json.getJSONArray(JSON_ALARMSLOGDAYS);
			for(int i = 0; i<alarmslogsDays.length();i++){
				JSONObject day = alarmslogsDays.getJSONObject(i);
				days.add(day.getString("day"));
			}
			return days;
		} catch (JSONException e) {
			return null;
		}	
	}
	
	/**
	 * Returns -1 when the count key is missing. The value is sent as a string and converted with
	 * Integer.valueOf.
	 */
	public int AlarmsLogDaysCount(JSONObject json){
		try {
			return Integer.valueOf(json.getString(JSON_ALARMSLOGDAYCOUNT));
		} catch (JSONException e) {
			return -1;
		}
	}
	
	/**
	 * Reads alarmlogdaydetailed when the server has an API version and the legacy logalarm array
	 * otherwise. viewtime is required only on the current format.
	 */
	public List<AlarmLog> AlarmsLogParse(JSONObject json){
		List<AlarmLog> alarms = new ArrayList<>();
		JSONArray alarmlog = new JSONArray();
		try {
			
			if(ServeurInfo.getInstance().getApiVersion() != null && ServeurInfo.getInstance().isApiVersion() ) {
				alarmlog = json.getJSONArray(JSON_ALARMSLOGDAYDETAILED);
			} else  {
				alarmlog = json.getJSONArray("logalarm");
			}
			for(int i = 0; i < alarmlog.length(); i++){
				AlarmLog log = new AlarmLog();
				JSONObject data = alarmlog.getJSONObject(i);
				String timeID = data.getString("timeid");
				log.setTimeId(timeID);
				String startTime = data.getString("starttime");
				log.setStartTime(startTime);
				String stopTime = data.getString("stoptime");
				log.setStopTime(stopTime);
				
				if(ServeurInfo.getInstance().getApiVersion() != null && ServeurInfo.getInstance().isApiVersion() ) {
					String viewTime = data.getString("viewtime");
					log.setViewTime(viewTime);
				}
				
				// Entries with an empty timeid, starttime or stoptime are dropped. Missing fields
				// are different: they throw and make the whole result null.
				if(!timeID.isEmpty() && !startTime.isEmpty() && !stopTime.isEmpty()) {
					alarms.add(log);
				}
			}
			return alarms;
		} catch (JSONException e) {
			Logger.e(false, "JSON Parser", "Error parsing data AlarmsLog "+ e.toString());
			return null;
		}	
	}
	
	/**
	 * Builds the two switches shown on the confidentiality screen from the vxmasterctrl string,
	 * with names taken from the fragment's activity resources. Without that key the list is
	 * returned empty.
	 */
	public ArrayList<ConfidentialityObject> confidentiality_objects_parse(JSONObject json,FragmentConfidentiality confi) {

		ArrayList<ConfidentialityObject> list = new ArrayList<>();
		try {
			String ctrl_cam = json.getString(TAG_VXMASTERCTRL);

			// NET ACCESS
			ConfidentialityObject o1 = new ConfidentialityObject();
			o1.setId(0);
			o1.setName(confi.getActivity().getString(R.string.str_confidentiality_net_access));
			o1.setConfidentialityType("Connectivity"); //String "Connectivity" or "Stream"
			// Example: "novpnsync" turns network access off but leaves the stream on;
			// "novideostream" turns both off; a string with neither turns both on.
			if (ctrl_cam.contains("novpnsync") || ctrl_cam.contains("novideostream")) {
				o1.setStatus(false);
			} else {
				o1.setStatus(true);
			}

			list.add(o1);
			// STREAM ACCESS
			ConfidentialityObject o2 = new ConfidentialityObject();
			o2.setId(1);
			o2.setName(confi.getActivity().getString(R.string.str_confidentiality_net_access_and_videostream));
			o2.setConfidentialityType("Stream"); //String "Connectivity" or "Stream"
			if (ctrl_cam.contains("novideostream")) {
				o2.setStatus(false);
			} else {
				o2.setStatus(true);
			}

			list.add(o2);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return list;
	}

	/**
	 * true when the setvxmasterctrl value contains the substring "ok". A missing key gives false,
	 * the same as a refused change.
	 */
	public boolean confidentiality_check_setmastercontrol_send(JSONObject json) {
		try {
			String ctrl_result = json.getString(JSONParser.JSON_CTRL_SETVXMASTERCTRL);
			if (ctrl_result.contains("ok")) {
				return true;
			} else {
				return false;
			}
		} catch (JSONException e) {
		}

		return false;
	}
	
	/**
	 * Reads agentslist into UserAgent entries and returns them grouped by type. Status counts as
	 * on only for the exact string "on". A missing field or an id that is not an integer string
	 * ends the parse; a missing field returns null.
	 */
	public ArrayList<UserAgent> user_agent_parse(JSONObject json) {
		ArrayList<UserAgent> list = new ArrayList<>();
		ArrayList<UserAgent> categoriesList = new ArrayList<>();
		
		try {
			JSONArray agents = json.getJSONArray(JSON_USERAGENTS);
			
			for (int i = 0 ; i < agents.length() ; i++){
            	UserAgent a = new UserAgent();
                JSONObject agent = agents.getJSONObject(i);
                int agentId = Integer.valueOf(agent.getString("id"));
                a.setId(agentId);
                
                String name = agent.getString("name");
                a.setName(name);
                
                String type = agent.getString("type");
                a.setAgentType(type);
                
                String status = agent.getString("status");
                int compare = status.compareTo("on");
                if (compare == 0){
                    a.setStatus(true);
                }else {
                	a.setStatus(false);
                }
                
               list.add(a);
			}
        	
            ArrayList<String> agentCreate = new ArrayList<>(); // one header entry per agent type
            
            // Collects the distinct types in first-seen order. Example: agents A(x), B(y), C(x)
            // give types [x, y].
            for (int j = 0 ; j < list.size() ; j++){
            	if (!agentCreate.contains(list.get(j).getAgentType())) {
            		agentCreate.add(list.get(j).getAgentType());
            	}
            }
            
            
            // For each type an entry built from the type name is added, followed by that type's
            // agents. The example above yields [x, A, C, y, B].
            for (int k = 0 ; k < agentCreate.size() ; k++) {
            	UserAgent typeAgent = new UserAgent(agentCreate.get(k));            	
            	categoriesList.add(typeAgent);
            	for (int m = 0 ; m < list.size() ; m++) {
            		int comp = list.get(m).getAgentType().compareTo(agentCreate.get(k));
            		if (comp == 0) {
            			categoriesList.add(list.get(m));
            		}
            	}
            }
			return categoriesList;
		} catch (JSONException e) {
			return null;
		}
	}
	
	/**
	 * Reads the cameras array into Cameras objects. id and connected are required integer strings.
	 * On the current API, recording is required too, while smartanalytics defaults to "" when
	 * missing. A missing required field returns null for the whole list.
	 */
	public List<Cameras> CamerasParse(JSONObject json){
		List<Cameras> camera = new ArrayList<>();
		try {
			JSONArray cams = json.getJSONArray("cameras");
			for(int i = 0; i < cams.length(); i++){
				Cameras c = new Cameras();
				JSONObject camera_data = cams.getJSONObject(i);
				Integer id = Integer.valueOf(camera_data.getString("id"));
				c.setId(id);

				Integer connected = Integer.valueOf(camera_data.getString("connected"));
				c.setConnected(connected);
				
				if(ServeurInfo.getInstance().getApiVersion() != null && ServeurInfo.getInstance().isApiVersion()) {
					int recording = Integer.valueOf(camera_data.getString("recording"));
					c.setRecording(recording);
				}

				if(ServeurInfo.getInstance().getApiVersion() != null && ServeurInfo.getInstance().isApiVersion()) {
					try{
						String smartanalytics = camera_data.getString("smartanalytics");
						c.setSmartanalytics(smartanalytics);
					} catch (JSONException e) {
						c.setSmartanalytics("");
					}
				}
				
				String name = camera_data.getString("name");
				c.setName(name);
				
				// The current API gives PTZ as an integer flag where 1 means on. A missing flag or
				// any other value means off.
				if(ServeurInfo.getInstance().getApiVersion() != null && ServeurInfo.getInstance().isApiVersion()) {
					try{
						int ptzon = camera_data.getInt("ptzon");
						if(ptzon == 1){
							c.setPtz(true);
						} else {
							c.setPtz(false);
						}
					} catch (JSONException e) {
						c.setPtz(false);
					}
				} else {
					// The legacy API infers PTZ from a ptzcapability array. A non-empty array
					// parses capabilities and turns PTZ on, a missing array turns it off, and an
					// empty array leaves PTZ unset.
					try{
						JSONArray ptz_capa = camera_data.getJSONArray("ptzcapability");
						if (ptz_capa.length() > 0 ) {
							PtzCapability capa = new PtzCapability();
							capa.parserJsonPtz(ptz_capa);
							c.setPtzCapability(capa);
							c.setPtz(true);
						}
					} catch (JSONException e) {
						c.setPtz(false);
					}
				}
				
				// A missing or non-integer audioin, like any value other than 1, gives no audio
				// input.
				try{
					int audioin = camera_data.getInt("audioin");
					if(audioin == 1){
						c.setAudioIn(true);
					} else {
						c.setAudioIn(false);
					}
				} catch (JSONException e) {
					c.setAudioIn(false);
				}
				
				List<Stream> streams = new ArrayList<>();
				try{
					JSONArray camStreams = camera_data.getJSONArray("videostreams");
					for(int j = 0; j<camStreams.length();j++){
						Stream s = new Stream();
						JSONObject stream_data = camStreams.getJSONObject(j);
						
						String id_r = stream_data.getString("id");
						// Stream ids may come as "video2"; removing "video" leaves "2", which is
						// converted to the integer 2.
						if(id_r.contains("video")){
							id_r = id_r.replace("video", "");
						}
						int id_s = Integer.valueOf(id_r);
						s.setId(id_s);
						
						String codec = stream_data.getString("codec");
						s.setCodec(codec);
						
						String codecsize = stream_data.getString("codecsize");
						s.setCodecsize(codecsize);
						streams.add(s);
						// The list is attached inside the loop, so an empty videostreams array
						// never calls setStreams. A malformed entry sets streams to null.
						c.setStreams(streams);
					}
				} catch (JSONException e) {
					c.setStreams(null);
				}
				
				
				try {
					JSONArray camProfiles = camera_data.getJSONArray("videoprofiles");
					List<Profiles> profiles = new ArrayList<>();
					for(int k = 0 ; k< camProfiles.length(); k++){
						Profiles p = new Profiles();
						JSONObject profile_data = camProfiles.getJSONObject(k);
						
						// Profile ids drop "video" the same way but stay strings: "video1" becomes
						// "1".
						String id_p = profile_data.getString("id");
						if(id_p.contains("video")){
							id_p = id_p.replace("video", "");
						}
						p.setId(id_p);
						
						String profile = profile_data.getString("profile");
						p.setProfile(profile);
						
						String fps = profile_data.getString("fps");
						p.setFps(fps);
						
						profiles.add(p);
					}
					c.setProfiles(profiles);
				} catch (JSONException e) {
					c.setProfiles(null);
				}
				camera.add(c);
			}
			return camera;
		} catch (JSONException e) {
			Logger.e(false, "JSON Parser", "Error parsing camera data "+ e.toString());
			return null;
		}	
	}
	
	/**
	 * Reads videorecstreams, applying the same "video" prefix removal and integer conversion as
	 * the camera streams. A missing field in any entry returns null for the whole list.
	 */
	public List<Stream> rec_streams_parse(JSONObject json){
		List<Stream> streams = new ArrayList<>();
		try {
            JSONArray streams_r = json.getJSONArray("videorecstreams");
            for (int i = 0; i < streams_r.length(); i++) {
				Stream stream = new Stream();
                JSONObject stream_data = streams_r.getJSONObject(i);
                
				String id_r = stream_data.getString("id");
				if(id_r.contains("video")){
					id_r = id_r.replace("video", "");
				}
                
                int id = Integer.valueOf(id_r);
				stream.setId(id);
                
                String codec = stream_data.getString("codec");
                stream.setCodec(codec);
                
                String codecsize = stream_data.getString("codecsize");
                stream.setCodecsize(codecsize);
				
                streams.add(stream);
            }
			
            return streams;
        } catch (JSONException e) {
            return null;
        }
	}
	
	/**
	 * Splitting on the empty pattern turns the characters of the timeline string into separate
	 * array elements. A missing key returns null.
	 */
	public String[] rec_video_timeline_parse(JSONObject json){
		try {
            String string = json.getString("videotimeline");
            String res[] = string.split("");
            return res;
        } catch (JSONException e) {
        	Logger.e(false, "JSON Parser", "Error parsing timeline data.");
            return null;
        }
	}
	
	/**
	 * Reads alarmlogiddetailed and its alarmvideosequence. Missing either object, or timeid or
	 * status, returns null.
	 */
	public VideoSequence videosequence_parse(JSONObject json){
		VideoSequence video = new VideoSequence();
		try {
			JSONObject videoLog = json.getJSONObject("alarmlogiddetailed");
			String timeid = videoLog.getString("timeid");
			video.setTimeid(timeid);
			
			try {
				JSONObject videoS_data = videoLog.getJSONObject("alarmvideosequence");

					String status = videoS_data.getString("status");
					video.setStatus(status);

						// The codec, fps, resolution, seconds and size fields are read only when
						// status is exactly "ok". Any other status returns the sequence with just
						// timeid and status set.
						if(video.getStatus().compareTo("ok")==0) {
		
							String codec = videoS_data.getString("codec");
							video.setCodec(codec);

							String fps = videoS_data.getString("fps");
							video.setFps(fps);

							String resolution = videoS_data.getString("resolution");
							video.setResolution(resolution);

							String second = videoS_data.getString("seconds");
							video.setSecond(second);

							String size = videoS_data.getString("size");
							video.setSize(size);

						}
			} catch (JSONException e) {
				e.printStackTrace();
				return null;
			}
		} catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return video;
	}
	
	/**
	 * Reads the areas array into Areas objects with their camera and alarm ids. A missing field
	 * returns null, and so does a NullPointerException, for example when json is null.
	 */
	public List<Areas> ZoneParse(JSONObject json,Activity a){
		List<Areas> areas = new ArrayList<>();		
		try {
			JSONArray area_a = json.getJSONArray("areas");
			for(int i = 0; i < area_a.length(); i++){
				JSONObject area_data = area_a.getJSONObject(i);
				String area_id = area_data.getString("id");
				String area_name = area_data.getString("name");					

				// Any name containing "nozone" is replaced by the localized no-area label from the
				// activity.
				if (area_name.contains("nozone")){
					area_name = a.getString(R.string.str_no_area);
				}

				Areas area = new Areas();
				area.setId(Integer.valueOf(area_id));
				area.setName(area_name);
				
				JSONArray camArray = new JSONArray();
				JSONArray alarmArray = new JSONArray();
				
				// Content entries of type "camera" or "alarm" add their objectid as an integer to
				// the matching list; other types are ignored.
				JSONArray data = area_data.getJSONArray("content");
				for(int j = 0 ; j < data.length(); j++){
					JSONObject o = data.getJSONObject(j);
					String type = o.getString("objecttype");
					String refID = o.getString("objectid");
					if(type.compareTo("camera")==0){
						camArray.put(Integer.valueOf(refID));
					}
					
					if(type.compareTo("alarm")==0){
						alarmArray.put(Integer.valueOf(refID));
					}
				}
				area.setAlarmList(alarmArray);
				area.setCamList(camArray);

				areas.add(area);
			}			
			
			return areas;
		} catch (JSONException e) {
			Logger.e(false, "JSON Parser", "Error parsing area data "+ e.toString());
			return null;
		} catch( NullPointerException e){
			Logger.e(false, "JSON Parser", "Null on Area Parsing");
			return null;
		}
	}
	
	/**
	 * Parses a single alarm log object. It also needs viewtime and viewlogin, and a timeid that
	 * parses as yyyyMMddHHmmss; otherwise it returns null.
	 */
	public AlarmLog uniqueAlarmLogParse(JSONObject json){
		try {	
			AlarmLog data = new AlarmLog();
			
			String timeID = json.getString("timeid");
			data.setTimeId(timeID);
			String startTime = json.getString("starttime");
			data.setStartTime(startTime);
			String stopTime = json.getString("stoptime");
			data.setStopTime(stopTime);
			
			String viewTime = json.getString("viewtime");			
			data.setViewTime(viewTime);
			String viewLogin = json.getString("viewlogin");
			data.setViewLogin(viewLogin);
			
			String pattern = "yyyyMMddHHmmss";
			SimpleDateFormat format = new SimpleDateFormat(pattern);
			Date result = format.parse(timeID);
			
			pattern = "EEEE d MMMM yyyy, HH:mm:ss";
			format = new SimpleDateFormat(pattern);			
			String date = format.format(result);
			
			return data;
		} catch (JSONException e) {
			return null;
		} catch (ParseException e) {
			return null;
		}	
	}
	
	/**
	 * Returns vxreturncode as an int. -99 means the field was missing or not an integer, or json
	 * was null.
	 */
	public int parse_vxreturncode(JSONObject json){
		try {
			int ret = json.getInt(TAG_VXRETURN_CODE);
			return ret;
		} catch (JSONException e) {
			return -99;
		} catch (NullPointerException e) {
			return -99;
		}
	}
	
	/**
	 * Tries vxcore_err first, then vxerrcode, and returns null when neither is present.
	 */
	public String errorParse(JSONObject json){
		try {
			String ret = json.getString(TAG_ERROR);
			return ret;
		} catch (JSONException e) {
			try {
				String ret = json.getString(TAG_ERROR_CODE);
				return ret;
			} catch (JSONException e1) {
				return null;
			}
		}
	}
	
	/**
	 * Builds a raw list of Alarms. id and status must be integer strings. On the current API
	 * last_alarmlog is required, and associated_camera is required when camera_association is
	 * true. A missing field returns null for the whole list.
	 */
	public List AlarmsParse(JSONObject json, boolean camera_association){
		List<VxCoreObject> alarms = new ArrayList<>();		
		try {
			JSONArray alarm_a = json.getJSONArray("alarms");
			for(int i = 0; i < alarm_a.length(); i++){
				Alarms a = new Alarms();
				JSONObject data = alarm_a.getJSONObject(i);
				
				int id = Integer.valueOf(data.getString("id"));
				a.setId(id);
				String name = data.getString("name");
				a.setName(name);
				
				int status = Integer.valueOf(data.getString("status"));
				a.setStatus(status);
				
				String last = data.getString("last_alarm");
				a.setLastAlarm(last);

				if(ServeurInfo.getInstance().getApiVersion() != null && ServeurInfo.getInstance().isApiVersion()) {
					String lastLog = data.getString("last_alarmlog");
					a.setlastAlarmLog(lastLog);
				}
				
				if(camera_association){
					String associated_cam = data.getString("associated_camera");
					a.setAssociatedCamera(associated_cam);
				}
				
				alarms.add(a);
			}			
			
			return alarms;
		} catch (JSONException e) {
			Logger.e(false, "JSON Parser", "Error parsing alarms data "+ e.toString());
			return null;
		}
		
	}
	
	/**
	 * Fills an Erec from the e-record status reply. Each field is read on its own, so a missing
	 * one becomes null without affecting the others.
	 */
	public Erec erec_status_parse(JSONObject json) {
		Erec erec = new Erec();
		try {
            String device_connected = json.getString("device_connected");
            erec.set_device_connected(device_connected);
        } catch (JSONException e) {
            erec.set_device_connected(null);
        }
		
		try {
            String device_status = json.getString("device_status");
            erec.set_device_status(device_status);
        } catch (JSONException e) {
            erec.set_device_status(null);
        }
		
		try {
            String device_sync = json.getString("device_sync");
			erec.set_device_sync(device_sync);
        } catch (JSONException e) {
			erec.set_device_sync(null);
        }
		
		try {
            String device_description = json.getString("device_description");
			erec.set_device_description(device_description);
        } catch (JSONException e) {
			erec.set_device_description(null);
        }
		
		try {
            String device_stats = json.getString("device_stats");
			erec.set_device_stats(device_stats);
        } catch (JSONException e) {
			erec.set_device_stats(null);
        }
		
		try {
            String status = json.getString("status");
			erec.set_status(status);
        } catch (JSONException e) {
			erec.set_status(null);
        }
		
		// vxerrcode is read only when vxreturncode is not exactly "0". Example: "3" reads it, "0"
		// leaves it unset, and a missing return code sets it to null and skips the error code.
		try {
            String vxreturncode = json.getString("vxreturncode");
			erec.set_vxreturncode(vxreturncode);
			if (erec.get_vxreturncode().compareTo("0") != 0){
				try {
		            String vxerrcode = json.getString("vxerrcode");
					erec.set_vxerrcode(vxerrcode);
		        } catch (JSONException e2) {
					erec.set_vxerrcode(null);
		        }
			}
        } catch (JSONException e1) {
			erec.set_vxreturncode(null);
        }

		return erec;
	}
	
	/**
	 * Reads the IoCommands array. Each command needs an integer id, a name and an actions array,
	 * whose string entries are added in array order. A missing field returns null instead of a
	 * partial list.
	 */
	public List<IOCommands> iocommands_parse(JSONObject json) {

		List<IOCommands> commands = new ArrayList<IOCommands>();

		JSONArray io_commands;
		try {
			io_commands = json.getJSONArray("IoCommands");	
			
			for (int j = 0; j < io_commands.length(); j++) {
				JSONObject command_entry = io_commands.getJSONObject(j);
				
				IOCommands com = new IOCommands();
				
				int io_command_id = command_entry.getInt("io_command_id");
				String io_command_name = command_entry.getString("io_command_name");
				JSONArray io_command_actions_array = command_entry.getJSONArray("io_command_actions");
				
				Logger.e(false, "JSON IO COMMANDS", "id : "+ io_command_id+" / name : "+ io_command_name);
				Logger.e(false, "JSON IO COMMANDS", "actions_array : "+ io_command_actions_array);
				
				com.setId(io_command_id);
				com.setName(io_command_name);
				
				for (int i = 0; i < io_command_actions_array.length(); i++) {
					String tmp = io_command_actions_array.getString(i);
					com.addAction(tmp);
				}
				commands.add(com);
			}
			
			return commands;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Reads vxconnections. Each entry needs id, hostname, name and https_port, all kept as
	 * strings. A missing field returns null for the whole list.
	 */
	public List<VXConnection> vxconnections_parse(JSONObject json) {

		List<VXConnection> cnx_list = new ArrayList<VXConnection>();

		JSONArray vxcnx;
		try {
			vxcnx = json.getJSONArray("vxconnections");	
			
			for (int j = 0; j < vxcnx.length(); j++) {
				JSONObject cnx_entry = vxcnx.getJSONObject(j);
				
				VXConnection cnx = new VXConnection();
				
				String id = cnx_entry.getString("id");
				String hostname = cnx_entry.getString("hostname");
				String name = cnx_entry.getString("name");
				String https_port = cnx_entry.getString("https_port");
				
				Logger.e(false, "JSON PARSER", "vxconnections_parse << "+name);
				
				cnx.set_id(id);
				cnx.set_name(name);
				cnx.set_hostname(hostname);
				cnx.set_https_port(https_port);
				
				cnx_list.add(cnx);
			}
			
			return cnx_list;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Reads vxvideosystems. Each entry needs id, name and server_id, and a missing field returns
	 * null for the whole list.
	 */
	public List<VXVideosystem> vxvideosystems_parse(JSONObject json) {

		List<VXVideosystem> vxsystem_list = new ArrayList<VXVideosystem>();

		JSONArray vxcnx;
		try {
			vxcnx = json.getJSONArray("vxvideosystems");	
			
			for (int j = 0; j < vxcnx.length(); j++) {
				JSONObject vidsys_entry = vxcnx.getJSONObject(j);
				
				VXVideosystem vidsys = new VXVideosystem();
				
				String id = vidsys_entry.getString("id");
				String name = vidsys_entry.getString("name");
				String server_id = vidsys_entry.getString("server_id");
				
				Logger.e(false, "JSON PARSER", "vxvideosystems_parse << "+name);
				
				vidsys.set_id(id);
				vidsys.set_name(name);
				vidsys.set_serveur_id(server_id);
				
				vxsystem_list.add(vidsys);
			}
			
			return vxsystem_list;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	// TOOLS
	
	private static void closeQuietly(InputStream in) {
		// Tolerates a null stream and ignores close failures, so the fetch error paths can call it
		// without another try block.
		if (in == null) {
			return;
		}
		try {
			in.close();
		} catch (IOException e) {
		}
	}
	
	/**
	 * Reads one tag from the nested sysstat object. It returns null when either the object or the
	 * tag is missing.
	 */
	private String ServeurInfoParseValue(JSONObject json, String tag){
		String value = null;
		try {
			JSONObject sysstat = json.getJSONObject("sysstat");
			value = sysstat.getString(tag);
		} catch (JSONException e) {
			
		}
		return value;
	}
	
	/**
	 * Each server-information field is looked up on its own, so absent values become null
	 * individually and no exception reaches the caller.
	 */
	public Informations ServeurInfoParsing(JSONObject json){
		
		Informations infos = new Informations();
		
		infos.setVxcore_id(ServeurInfoParseValue(json,"VXCOREID"));
		
		infos.setVxcore_version(ServeurInfoParseValue(json,"VERSION"));
		
		infos.setLicence(ServeurInfoParseValue(json,"LICENSES"));
		
		infos.setEnduser(ServeurInfoParseValue(json,"ENDUSER"));

		infos.setMaintenance(ServeurInfoParseValue(json,"MAINTENANCE"));
		
		infos.setKernel(ServeurInfoParseValue(json,"KERNEL"));
		
		infos.setCpu(ServeurInfoParseValue(json,"CPU"));
		
		infos.setMemory(ServeurInfoParseValue(json,"MEMORY"));
		
		infos.setVideo_storage(ServeurInfoParseValue(json,"VIDEOSTORAGE"));
		
		infos.setVideo_storage_status(ServeurInfoParseValue(json,"VIDEOSTORAGE_STATUS"));
		
		infos.setRecload(ServeurInfoParseValue(json,"RECLOAD"));
		
		infos.setRootdisk(ServeurInfoParseValue(json,"ROOTDISK"));
		
		infos.setSys_load(ServeurInfoParseValue(json,"SYSLOAD"));
		
		infos.setUptime(ServeurInfoParseValue(json,"UPTIME"));
		
		infos.setSystemhealth(ServeurInfoParseValue(json,"SYSTEMHEALTH"));
		
		infos.setNetworkLoad(ServeurInfoParseValue(json,"NETWORKLOAD"));
		
		infos.setVPNclient(ServeurInfoParseValue(json,"VPNCLIENT"));
		
		infos.setVPNclientBandwith(ServeurInfoParseValue(json,"VPNCLIENT_BANDWIDTH"));
		
		return infos;
	}

	/**
	 * Reads the VXVPNCLIENTS array. Missing fields inside an entry become empty strings, not null;
	 * only a missing array or a non-object entry returns null.
	 */
	public ArrayList<VPN_Informations> vpn_informations_Parse(JSONObject json) {
		ArrayList<VPN_Informations> vxvpnclients = new ArrayList<>();

		JSONArray vxvpnclients_array;
		try {
			vxvpnclients_array = json.getJSONArray("VXVPNCLIENTS");

			for (int i = 0;i < vxvpnclients_array.length();i++){

				VPN_Informations vpn_info = new VPN_Informations();
				

				JSONObject vpn_object = vxvpnclients_array.getJSONObject(i);

				try {
					vpn_info.setId(vpn_object.getString("id"));
				} catch (JSONException e) {
					vpn_info.setId("");
				}

				try {
					vpn_info.setName(vpn_object.getString("name"));
				} catch (JSONException e) {
					vpn_info.setName("");
				}

				try {
					vpn_info.setSerial(vpn_object.getString("serial"));
				} catch (JSONException e) {
					vpn_info.setSerial("");
				}

				try {
					vpn_info.setRemote_ipaddr(vpn_object.getString("remote_ipaddr"));
				} catch (JSONException e) {
					vpn_info.setRemote_ipaddr("");
				}

				try {
					vpn_info.setLocal_ipaddr(vpn_object.getString("local_ipaddr"));
				} catch (JSONException e) {
					vpn_info.setLocal_ipaddr("");
				}

				try {
					vpn_info.setConnected(vpn_object.getString("connected"));
				} catch (JSONException e) {
					vpn_info.setConnected("");
				}

				try {
					vpn_info.setState(vpn_object.getString("state"));
				} catch (JSONException e) {
					vpn_info.setState("");
				}

				try {
					vpn_info.setLoad(vpn_object.getString("load"));
				} catch (JSONException e) {
					vpn_info.setLoad("");
				}

				try {
					vpn_info.setBandwidth(vpn_object.getString("bandwidth"));
				} catch (JSONException e) {
					vpn_info.setBandwidth("");
				}

				try {
					vpn_info.setConnected_since(vpn_object.getString("connected_since"));
				} catch (JSONException e) {
					vpn_info.setConnected_since("");
				}

				try {
					vpn_info.setVersion(vpn_object.getString("version"));
				} catch (JSONException e) {
					vpn_info.setVersion("");
				}

				try {
					vpn_info.setVersion_state(vpn_object.getString("version_state"));
				} catch (JSONException e) {
					vpn_info.setVersion_state("");
				}

				try {
					vpn_info.setDnat_link(vpn_object.getString("dnat_link"));
				} catch (JSONException e) {
					vpn_info.setDnat_link("");
				}

				try {
					vpn_info.setSync(vpn_object.getString("sync"));
				} catch (JSONException e) {
					vpn_info.setSync("");
				}

				vxvpnclients.add(vpn_info);

			}

			return vxvpnclients;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Walks the push_alert array but keeps only the last entry's alarms value. Example: two
	 * entries with "a" and "b" return "b". An empty or missing array returns null.
	 */
	public String pushAlarmesParse(JSONObject json){
		String alarms = null;
		try {
			JSONArray push_alerts = json.getJSONArray("push_alert");
			for(int i = 0; i<push_alerts.length(); i++){
				JSONObject alertObj = push_alerts.getJSONObject(i);
				alarms = alertObj.getString("alarms");
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return alarms;
	}
	


}
