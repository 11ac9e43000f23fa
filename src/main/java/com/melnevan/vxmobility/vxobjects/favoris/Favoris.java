package com.melnevan.vxmobility.vxobjects.favoris;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.melnevan.vxmobility.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * A saved server ("favori"), and the store of the saved servers with their notification and PTZ
 * settings, in the SharedPreferences named by R.string.app_prefs_name.
 * "nbfavoris" counts the saved servers; server i is kept under "favoris_url_i", "favoris_name_i",
 * "favoris_login_i", "favoris_pass_i" and "favoris_userkey_i", and is found by url and login.
 * Notifications are kept per "server-user": the list "notification_servers" holds those with
 * notifications on, and each has its keys, hostname and set of "alarmId_lastAlarm" entries.
 */
public class Favoris {

    private static final String NB_FAVORIS = "nbfavoris";
    private static final String NOTIFICATION_SERVERS = "notification_servers";
    /**
     * Sensitivity given while none is saved, the same as the PTZ screens' own default.
     */
    private static final int PTZ_SENS_DEFAULT = 25;

    private String url;
    private String name;
    private String login;
    private String pass;
    private String userKey;

    public Favoris(String url, String name, String login, String pass, String userKey) {
        this.url = url;
        this.name = name;
        this.login = login;
        this.pass = pass;
        this.userKey = userKey;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public String getLogin() {
        return login;
    }

    public String getPass() {
        return pass;
    }

    public String getUserKey() {
        return userKey;
    }

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(c.getString(R.string.app_prefs_name), Context.MODE_PRIVATE);
    }

    /**
     * Index of the saved server with this url and login, or -1.
     */
    private static int find(String url, String login, Context c) {
        SharedPreferences p = prefs(c);
        int nb = p.getInt(NB_FAVORIS, 0);
        for (int i = 0; i < nb; i++) {
            if (TextUtils.equals(url, p.getString("favoris_url_" + i, null))
                    && TextUtils.equals(login, p.getString("favoris_login_" + i, null))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The saved server with this url and login, or null.
     */
    public static Favoris getFavoris(String url, String login, Context c) {
        int i = find(url, login, c);
        if (i == -1) {
            return null;
        }
        return read(prefs(c), i);
    }

    private static Favoris read(SharedPreferences p, int i) {
        return new Favoris(p.getString("favoris_url_" + i, null), p.getString("favoris_name_" + i, null),
                p.getString("favoris_login_" + i, null), p.getString("favoris_pass_" + i, null),
                p.getString("favoris_userkey_" + i, null));
    }

    /**
     * The saved servers, in the order they were saved.
     */
    public static List<Favoris> getFavorisList(Context c) {
        SharedPreferences p = prefs(c);
        List<Favoris> list = new ArrayList<>();
        for (int i = 0; i < p.getInt(NB_FAVORIS, 0); i++) {
            list.add(read(p, i));
        }
        return list;
    }

    /**
     * Index of the saved server with the url and login of f, or -1 when it is not saved.
     */
    public static int checkFavoris(Favoris f, Activity a) {
        return find(f.getUrl(), f.getLogin(), a);
    }

    /**
     * Saves f under the name shown, at index id, or as a new server when id is -1.
     */
    public static void registerFavoris(Favoris f, int id, String name, Activity a) {
        SharedPreferences p = prefs(a);
        SharedPreferences.Editor e = p.edit();
        if (id == -1) {
            id = p.getInt(NB_FAVORIS, 0);
            e.putInt(NB_FAVORIS, id + 1);
        }
        write(e, id, f, name);
        e.apply();
    }

    /**
     * Deletes the saved server at index id; the ones after it move down by one.
     */
    public static void removeFavoris(int id, Context c) {
        SharedPreferences p = prefs(c);
        int nb = p.getInt(NB_FAVORIS, 0);
        SharedPreferences.Editor e = p.edit();
        for (int i = id; i < nb - 1; i++) {
            Favoris next = read(p, i + 1);
            write(e, i, next, next.getName());
        }
        e.putInt(NB_FAVORIS, nb - 1);
        e.apply();
    }

    private static void write(SharedPreferences.Editor e, int i, Favoris f, String name) {
        e.putString("favoris_url_" + i, f.getUrl());
        e.putString("favoris_name_" + i, name);
        e.putString("favoris_login_" + i, f.getLogin());
        e.putString("favoris_pass_" + i, f.getPass());
        e.putString("favoris_userkey_" + i, f.getUserKey());
    }

    private static String key(String name, String serveur, String user) {
        return name + "_" + serveur + "-" + user;
    }

    /**
     * The "server-user" entries with notifications on, in a fixed (sorted) order.
     */
    public static List<String> getNotificationServers(Context c) {
        return new ArrayList<>(new TreeSet<>(prefs(c).getStringSet(NOTIFICATION_SERVERS, new HashSet<String>())));
    }

    public static boolean isNotificationEnable(Context c) {
        return !getNotificationServers(c).isEmpty();
    }

    /**
     * Turns the notifications of a server on or off.
     */
    public static void registerNotification(String serveur, String user, boolean enabled, Context c) {
        Set<String> servers = new HashSet<>(getNotificationServers(c));
        if (enabled) {
            servers.add(serveur + "-" + user);
        } else {
            servers.remove(serveur + "-" + user);
        }
        prefs(c).edit().putStringSet(NOTIFICATION_SERVERS, servers).apply();
    }

    /**
     * A small number of the server, its place in getNotificationServers.
     */
    public static int getNotificationId(String serveur, String user, Context c) {
        return getNotificationServers(c).indexOf(serveur + "-" + user);
    }

    public static String getNotificationServerConnectionKey(String serveur, String user, Context c) {
        return prefs(c).getString(key("notification_connection_key", serveur, user), "");
    }

    public static void registerNotificationServerConnectionKey(String serveur, String user, String value, Context c) {
        prefs(c).edit().putString(key("notification_connection_key", serveur, user), value).apply();
    }

    public static String getNotificationServerHostname(String serveur, String user, Context c) {
        return prefs(c).getString(key("notification_hostname", serveur, user), "");
    }

    public static void registerNotificationServerHostname(String serveur, String user, String value, Context c) {
        prefs(c).edit().putString(key("notification_hostname", serveur, user), value).apply();
    }

    public static String getNotificationServerChangeKey(String serveur, String user, Context c) {
        return prefs(c).getString(key("notification_change_key", serveur, user), "");
    }

    public static void registerNotificationServerChangeKey(String serveur, String user, String value, Context c) {
        prefs(c).edit().putString(key("notification_change_key", serveur, user), value).apply();
    }

    /**
     * The "alarmId_lastAlarm" entries of the alarms notified for a server.
     */
    public static Set<String> getNotificationAlarmsSet(String serveur, String user, Context c) {
        return new HashSet<>(prefs(c).getStringSet(key("notification_alarms", serveur, user), new HashSet<String>()));
    }

    /**
     * Replaces the whole set of notified alarms of a server.
     */
    public static void registerNotification(String serveur, String user, Set<String> alarms, Context c) {
        prefs(c).edit().putStringSet(key("notification_alarms", serveur, user), new HashSet<>(alarms)).apply();
    }

    /**
     * Notifies the alarm alarmId, last seen at lastAlarm, in place of its earlier entry.
     */
    public static void registerNotification(String serveur, String user, int alarmId, String lastAlarm, Context c) {
        Set<String> alarms = withoutAlarm(serveur, user, alarmId, c);
        alarms.add(alarmId + "_" + lastAlarm);
        registerNotification(serveur, user, alarms, c);
    }

    public static void removeNotification(String serveur, String user, int alarmId, Context c) {
        registerNotification(serveur, user, withoutAlarm(serveur, user, alarmId, c), c);
    }

    private static Set<String> withoutAlarm(String serveur, String user, int alarmId, Context c) {
        Set<String> alarms = getNotificationAlarmsSet(serveur, user, c);
        for (Iterator<String> it = alarms.iterator(); it.hasNext(); ) {
            if (it.next().startsWith(alarmId + "_")) {
                it.remove();
            }
        }
        return alarms;
    }

    public static int get_ptz_sens_ptz(String uri, String login, Context c) {
        return prefs(c).getInt(key("ptz_sens_ptz", uri, login), PTZ_SENS_DEFAULT);
    }

    public static void register_ptz_sens_ptz(String uri, String login, int sens, Context c) {
        prefs(c).edit().putInt(key("ptz_sens_ptz", uri, login), sens).apply();
    }

    public static int get_ptz_sens_zoom(String uri, String login, Context c) {
        return prefs(c).getInt(key("ptz_sens_zoom", uri, login), PTZ_SENS_DEFAULT);
    }

    public static void register_ptz_sens_zoom(String uri, String login, int sens, Context c) {
        prefs(c).edit().putInt(key("ptz_sens_zoom", uri, login), sens).apply();
    }
}
