/*
 * Keeps one shared, lazily created object that holds the state of the current server session. That
 * state covers host, port, keys and login, the API version, lists of objects and alarms,
 * notification fields, PTZ values and a set of rights and feature flags. Rights are stored as the
 * strings the setters receive and read back as booleans that are true only for exactly "1".
 * isApiVersion compares the stored API version with min_api_version. The static VERSION() builds
 * an identification string from the app name resource and the installed package version.
 */
package com.melnevan.vxmobility.vxobjects;

import android.content.pm.PackageManager;

import com.melnevan.vxmobility.R;
import com.melnevan.vxmobility.VXMobility;
import com.melnevan.vxmobility.vxobjects.alarmsareas.AlarmLog;
import com.melnevan.vxmobility.vxobjects.favoris.Favoris;

import java.util.List;
import java.util.Map;

public class ServeurInfo
{
    /**
     * Read once when the class is loaded, so VXMobility.getContext() must already return a context
     * the first time ServeurInfo is touched, even through getInstance.
     */
    private static String VERSION = VXMobility.getContext().getResources().getString(R.string.app_name);
    /**
     * Fallback for VERSION() if the package lookup fails; each successful lookup overwrites it
     * with the installed versionName.
     */
    private static String versionNumber = "3.1.0";

    /**
     * Compared in isApiVersion component by component, each dot-separated part as a number.
     */
    public static final String min_api_version = "16.3.7";

    private String cloud_sessionid;
    private int color;
	private String servName;    /// nom du serveur
    private String serveur;     /// host du serveur
    private String port;        /// port du serveur
    private String connectionKey;
    private String userKey;
    private String login;
    private String apiVersion;  /// version de l'api
    private String uri;
    private String protocol;
    private String quality;
	private List<VxCoreObject> Vxlist;
	private List<VxCoreObject> VxAlarmlist;
	/**
	 * Stays null until set_visible_areas_list is called, so readers of get_visible_areas_list must
	 * handle null.
	 */
	private Map<Integer, Boolean> mapped_areas_list = null;
	private List<AlarmLog> VxAlarmLog;
	private Favoris serveur_actuel;
    private boolean VxAlarmHDzoom;
    /**
     * Rights and feature flags below hold whatever string their setters get; the getters report
     * true only for exactly "1", so the "0" defaults read as false.
     */
    private String user_right_rec = "0";
    private String user_right_stats = "0";
    private String user_right_io_ctrl = "0";
    private String vx_master_ctrl = "0";
    private String vx_sys_stat = "0";
    private String vx_smartanalytics = "0";
    private String vx_push = "0";
    private String vx_agents = "0";
    private String vx_vpns = "0";
    private String vx_erec = "0";
    /**
     * Stays 0 until set_video_buffer is called.
     */
    private int vx_video_buffer = 0;
    private String alarm_log_timeid = null;
    private boolean is_debug = false;
    private boolean is_clood_version = false;
    private String favorite_clood_hostname = null;
    private String m_vpn_domain = null;

    /**
     * The notification strings stay null and the alarm id stays -1 until their setters fill them.
     */
    private String notification_vxconnectionkey = null;
    private String notification_vxuri = null;
    private String notification_vxalarmtime = null;
    private int notification_vxalarmid = -1;

    /**
     * Both PTZ values stay -1 until their setters are called.
     */
    private int ptz_sens_ptz = -1;
    private int ptz_sens_zoom = -1;

    private boolean vpn_exception = false;

    /**
     * The single shared instance, created by the first getInstance call.
     */
    private static ServeurInfo instance = null;
    /**
     * Looks up this app's own package versionName on every call. If the lookup throws
     * NameNotFoundException, the last known value is kept, which is initially "3.1.0".
     */
    public static String VERSION()
    {
        try {
            versionNumber = VXMobility.getContext().getPackageManager().getPackageInfo(VXMobility.getContext().getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Example: app name resource "X" and versionName "3.2.1" give "X/VXMOBILITY-ANDROID
        // 3.2.1".
        return VERSION + "/VXMOBILITY-ANDROID " + versionNumber ;
    }

    public void set_vpn_exception(boolean is_vpn_exception){vpn_exception = is_vpn_exception;}
    public boolean is_vpn_exception(){return vpn_exception;}

    public void set_app_color(int color){this.color = color;}
    public int get_app_color(){return color;}

    public int get_Ptz_sens_ptz() {
        return ptz_sens_ptz;
    }

    public void set_Ptz_sens_ptz(int ptz_sens_ptz) {
        this.ptz_sens_ptz = ptz_sens_ptz;
    }

    public int get_Ptz_sens_zoom() {
        return ptz_sens_zoom;
    }

    public void set_Ptz_sens_zoom(int ptz_sens_zoom) {
        this.ptz_sens_zoom = ptz_sens_zoom;
    }

    public String getNotificationVxconnectionkey() {
        return notification_vxconnectionkey;
    }
    public void setNotificationVxconnectionkey(String notification_vxconnectionkey) {
        this.notification_vxconnectionkey = notification_vxconnectionkey;
    }

    public String getNotificationVxuri() {
        return notification_vxuri;
    }
    public void setNotificationVxuri(String notification_vxuri) {
        this.notification_vxuri = notification_vxuri;
    }

    public String getNotificationVxalarmtime() {
        return notification_vxalarmtime;
    }
    public void setNotificationVxalarmtime(String notification_vxalarmtime) {
        this.notification_vxalarmtime = notification_vxalarmtime;
    }

    public int getNotificationVxalarmid() {
        return notification_vxalarmid;
    }
    public void setNotificationVxalarmid(int notification_vxalarmid) {
        this.notification_vxalarmid = notification_vxalarmid;
    }

    private ServeurInfo()
	{
		
	}
	
	/**
	 * Creates the instance on the first call and returns that same object on every later call, so
	 * all callers read and write one shared state.
	 */
	public static ServeurInfo getInstance() 
	{
		if(instance == null)
		{
			instance = new ServeurInfo();
		}
		 return instance;
    }


    public boolean isVxAlarmHDzoom() {
        return VxAlarmHDzoom;
    }

    public void setVxAlarmHDzoom(boolean vxAlarmHDzoom) {
        this.VxAlarmHDzoom = vxAlarmHDzoom;
    }

    public Favoris getServeur_actuel() {
		return serveur_actuel;
	}

	public void setServeur_actuel(Favoris serveur_actuel) {
		this.serveur_actuel = serveur_actuel;
	}

	public  String getUri() {
		return uri;
	}

	public  void setUri(String uri) {
		this.uri = uri;
	}
	
	public  String getLogin() {
		return login;
	}

	public  void setLogin(String login) {
		this.login = login;
	}

	public  String getProtocol() {
		return protocol;
	}

	public  void setProtocol(String protocol) {
		this.protocol = protocol;
	}
	
	 public  String getServeur() {
			return serveur;
		}

		public  void setServeur(String serveur) {
			this.serveur = serveur;
		}
	
	public  String getPort() {
		return port;
	}

	public  void setPort(String port) {
		this.port = port;
	}


	
	public  String getConnectionKey() {
		return connectionKey;
	}


	public  void setConnectionKey(String connectionKey) {
		this.connectionKey = connectionKey;
	}

	public  String getUserKey() {
		return userKey;
	}

	public  void setUserKey(String userKey) {
		this.userKey = userKey;
	}
	
	public String getApiVersion() {
		return apiVersion;
	}

	public  void setApiVersion(String apiVersion) {
		this.apiVersion = apiVersion;
	}
	
	/**
	 * Numeric component-wise check against min_api_version: "16.4.0" passes, "16.3.6" does not. apiVersion
	 * must be set first, or it throws NullPointerException.
	 */
	public boolean isApiVersion() 
	{
        // Splits on literal dots; the regex escape is needed because a bare "." would match any
        // character and leave only empty parts.
        String[] cur = apiVersion.split("\\.");
        String[] min = min_api_version.split("\\.");
        for (int i = 0; i < Math.max(cur.length, min.length); i++) {
            long c = versionPart(cur, i);
            long m = versionPart(min, i);
            // The first differing part decides. For "16.4.0" the loop stops at index 1 with 4 > 3
            // and returns true; for "16.3.6" it stops at index 2 with 6 < 7 and returns false.
            if (c != m) {
                return c > m;
            }
        }
        // Every part matched, so a version equal to the minimum passes.
        return true;
	}

	/**
	 * Returns the numeric value of the leading digits of part i. It returns 0 when i is past the
	 * end or the trimmed part starts with no digit. Example: " 7-beta" trims to "7-beta" and gives
	 * 7, while "rc1" gives 0.
	 */
	private static long versionPart(String[] parts, int i) {
        if (i >= parts.length) return 0;
        String p = parts[i].trim();
        // At most 18 digits are read, which keeps Long.parseLong below the 19-digit range where a
        // long can overflow. A longer run of digits is cut to its first 18.
        int end = 0;
        while (end < p.length() && end < 18 && p.charAt(end) >= '0' && p.charAt(end) <= '9') end++;
        return end == 0 ? 0 : Long.parseLong(p.substring(0, end));
	}
	
	public  String getServName() {
		return servName;
	}


	public void setServName(String servName) {
		this.servName = servName;
	}

	/**
	 * Returns the stored list itself, so changes made through it are seen by every other user of
	 * the shared instance.
	 */
	public  List<VxCoreObject> getVxlist() {
		return Vxlist;
	}
	
	public  void setVxlist(List<VxCoreObject> vxlist) {
		this.Vxlist = vxlist;
	}

	public  List<VxCoreObject> getVxAlarmlist() {
		return VxAlarmlist;
	}
	
	public  void setVxAlarmlist(List<VxCoreObject> vxlist) {
		this.VxAlarmlist = vxlist;
	}
	
	public  Map<Integer, Boolean> get_visible_areas_list() {
		return mapped_areas_list;
	}
	
	public  void set_visible_areas_list(Map<Integer, Boolean> mapped_areas_list) {
		this.mapped_areas_list = mapped_areas_list;
	}
	
	public  List<AlarmLog> getVxAlarmLog() {
		return VxAlarmLog;
	}
	
	public  void setVxAlarmLog(List<AlarmLog> alarmlog) {
		this.VxAlarmLog = alarmlog;
	}

	
	public  String getQuality() {
		return quality;
	}
	
	public  void setQuality(String quality) {
		this.quality = quality;
	}
	
	/**
	 * Only the exact string "1" is true, so "true", " 1" or "2" all give false. A null passed to
	 * the setter makes this getter throw NullPointerException.
	 */
	public  boolean getUserRightRec() {
        return user_right_rec.compareTo("1") == 0 ? true : false;
    }

	public  void setUserRightRec(String user_right_rec) {
		this.user_right_rec = user_right_rec;
	}
	
	public  boolean getUserRightStats() {
        return user_right_stats.compareTo("1") == 0 ? true : false;
    }
	
	public  void setUserRightStats(String ser_right_stats) {
		this.user_right_stats = ser_right_stats;
	}

    public  boolean get_is_debug() {
        return is_debug;
    }

    public  void set_is_debug(boolean is_debug) {
        this.is_debug = is_debug;
    }

    public  String get_alarm_log_timeid() {
        return alarm_log_timeid;
    }

    public  void set_alarm_log_timeid(String alarm_log_timeid) {
        this.alarm_log_timeid = alarm_log_timeid;
    }

    public  boolean getVXMasterCtrl() {
        return vx_master_ctrl.compareTo("1") == 0 ? true : false;
    }

    public  void setVXMasterCtrl(String vx_master_ctrl) {
        this.vx_master_ctrl = vx_master_ctrl;
    }

    public  boolean getVXsysstat() {
        return vx_sys_stat.compareTo("1") == 0 ? true : false;
    }

    public  void setVXsysstat(String vx_sys_stat) {
        this.vx_sys_stat = vx_sys_stat;
    }

    public  boolean getVXsmartanalytics() {
        return vx_smartanalytics.compareTo("1") == 0 ? true : false;
    }

    public  void setVXsmartanalytics(String vx_smartanalytics) {
        this.vx_smartanalytics = vx_smartanalytics;
    }

    public  boolean getVXpush() {
        return vx_push.compareTo("1") == 0 ? true : false;
    }

    public  void setVXpush(String vx_push) {
        this.vx_push = vx_push;
    }

    public  boolean getVXagent() {
        return vx_agents.compareTo("1") == 0 ? true : false;
    }

    public  void setVXagent(String vx_agents) {
        this.vx_agents = vx_agents;
    }

    public  boolean getVXerec() {
        return vx_erec.compareTo("1") == 0 ? true : false;
    }

    public  void setVXerec(String vx_erec) {
        this.vx_erec = vx_erec;
    }

    /**
     * Reads the vx_vpns flag string; it is separate from vpn_exception, which is a plain boolean
     * with its own setter.
     */
    public  boolean getVXvpn() {
        return vx_vpns.compareTo("1") == 0 ? true : false;
    }

    public  void setVXvpn(String vx_vpns) {
        this.vx_vpns = vx_vpns;
    }

    public  boolean getUserRightIOCtrl() {
        return user_right_io_ctrl.compareTo("1") == 0 ? true : false;
    }

    public  void setUserRightIOCtrl(String user_right_io_ctrl) {
        this.user_right_io_ctrl = user_right_io_ctrl;
    }

    public boolean get_is_clood_version() {
        return is_clood_version;
    }

    public void set_is_clood_version(boolean is_clood_version) {
        this.is_clood_version = is_clood_version;
    }

    public String get_favoris_clood_hostname() {
        return favorite_clood_hostname;
    }

    public void set_favoris_clood_hostname(String favorite_clood_hostname) {
        this.favorite_clood_hostname = favorite_clood_hostname;
    }

    public String get_vpn_domain() {
        return m_vpn_domain;
    }

    public void set_vpn_domain(String m_vpn_domain) {
        this.m_vpn_domain = m_vpn_domain;
    }

    /**
     * Like the other cloud fields, this stays null until its setter is called.
     */
    public String get_clood_sessionid() {
        return cloud_sessionid;
    }

    public void set_clood_sessionid(String _clood_sessionid) {
        this.cloud_sessionid = _clood_sessionid;
    }

    public int get_video_buffer() {
        return vx_video_buffer;
    }

    public void set_video_buffer(int vx_video_buffer) {
        this.vx_video_buffer = vx_video_buffer;
    }
}
