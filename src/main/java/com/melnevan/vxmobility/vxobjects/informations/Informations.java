/*
 * Holds a server's status as plain strings, one field per status entry, plus an ordered list of
 * Sys_state rows of the kind Info_adapter displays. The VPNSTATE_ and SYSTEMSTATE_ constants are
 * the exact texts the adapter compares row values against to choose colors. Rows are appended with
 * insert_sys_states in display order, with header rows inserted where a group starts.
 * getNetworkLoad reformats the stored network load text into one line per bracketed entry.
 */
package com.melnevan.vxmobility.vxobjects.informations;

import com.melnevan.vxmobility.vxobjects.Logger;

import java.util.ArrayList;

public class Informations {
    public static final String VXCOREID = "VXCOREID";
    public static final  String VERSION = "VERSION";
    public static final  String LICENSES = "LICENSES";
    public static final  String ENDUSER = "ENDUSER";
    public static final  String MAINTENANCE = "MAINTENANCE";
    public static final  String KERNEL = "KERNEL";
    public static final  String CPU = "CPU";
    public static final  String MEMORY = "MEMORY";
    public static final  String VIDEOSTORAGE = "VIDEOSTORAGE";
    public static final  String VIDEOSTORAGE_STATUS = "VIDEOSTORAGE_STATUS";
    public static final  String RECLOAD = "RECLOAD";
    public static final  String ROOTDISK = "ROOTDISK";
    public static final  String SYSLOAD = "SYSLOAD";
    public static final  String UPTIME = "UPTIME";
    public static final  String VPNCLIENT = "VPNCLIENT";
    public static final  String VPNCLIENT_BANDWIDTH = "VPNCLIENT_BANDWIDTH";
    public static final  String SYSTEMHEALTH = "SYSTEMHEALTH";
    public static final  String NETWORKLOAD = "NETWORKLOAD";

    public static final  String VPNSTATE_CONNECTED = "CONNECTED";
    public static final  String VPNSTATE_DISCONNECTED = "DISCONNECTED";
    /**
     * VPNSTATE_ERROR and SYSTEMSTATE_ERROR share the text "ERROR". The adapter matches the VPN
     * value with contains, but the health values only by exact equality.
     */
    public static final  String VPNSTATE_ERROR = "ERROR";
    public static final  String SYSTEMSTATE_OK = "OK";
    public static final  String SYSTEMSTATE_ERROR = "ERROR";
    public static final  String SYSTEMSTATE_MAINTENANCE = "MAINTENANCE";

    /**
     * Raw values stored by the setters below. Nothing here parses or checks them, and each stays
     * null until it is set.
     */
    private String vxcore_version;
    private String vxcore_id;

    private String licence;
    private String enduser;
    private String maintenance;
    private String kernel;
    private String cpu;
    private String memory;
    private String video_storage;
    private String video_storage_status;
    private String recload;
    private String rootdisk;
    private String sys_load;
    private String uptime;
    private String VPNclient;
    private String VPNclientBandwith;
    private String systemhealth;
    private String networkload;

    /**
     * Created empty with the object and grown only by insert_sys_states. The getter returns this
     * same list, not a copy, so a caller that keeps it sees later inserts.
     */
    private ArrayList<Sys_state> sys_states_list = new ArrayList<>();

    public ArrayList<Sys_state> get_sys_states_list() {
        return sys_states_list;
    }


    /**
     * Appends one row at the end, so rows appear in insertion order. When is_section is true, the
     * row is a header that shows only its name. Duplicate names are kept as separate rows.
     */
    public void insert_sys_states(String sys_states_name, String sys_states_value, boolean is_section)
    {
        Sys_state newItem = new Sys_state(sys_states_name, sys_states_value);
        newItem.set_section(is_section);
        sys_states_list.add(newItem);
    }



    public String getVxcore_version() {
        return vxcore_version;
    }

    public void setVxcore_version(String vxcore_version) {
        this.vxcore_version = vxcore_version;
    }

    public String getVxcore_id() {
        return vxcore_id;
    }

    public void setVxcore_id(String vxcore_id) {
        this.vxcore_id = vxcore_id;
    }

    public String getLicence() {
        return licence;
    }

    public void setLicence(String licence) {
        this.licence = licence;
    }

    public String getEnduser() {
        return enduser;
    }

    public void setEnduser(String enduser) {
        this.enduser = enduser;
    }

    public String getMaintenance() {
        return maintenance;
    }

    public void setMaintenance(String maintenance) {
        this.maintenance = maintenance;
    }

    public String getKernel() {
        return kernel;
    }

    public void setKernel(String kernel) {
        this.kernel = kernel;
    }

    public String getCpu() {
        return cpu;
    }

    public void setCpu(String cpu) {
        this.cpu = cpu;
    }

    public String getMemory() {
        return memory;
    }

    public void setMemory(String memory) {
        this.memory = memory;
    }

    public String getVideo_storage() {
        return video_storage;
    }

    public void setVideo_storage(String video_storage) {
        this.video_storage = video_storage;
    }

    public String getVideo_storage_status() { return video_storage_status; }

    public void setVideo_storage_status(String video_storage_status) {
        this.video_storage_status = video_storage_status;
    }

    public String getRecload() {
        return recload;
    }

    public void setRecload(String recload) {
        this.recload = recload;
    }

    public String getRootdisk() {
        return rootdisk;
    }

    public void setRootdisk(String rootdisk) {
        this.rootdisk = rootdisk;
    }

    public String getSys_load() {
        return sys_load;
    }

    public void setSys_load(String sys_load) {
        this.sys_load = sys_load;
    }

    public String getUptime() {
        return uptime;
    }

    public void setUptime(String uptime) {
        this.uptime = uptime;
    }

    public String getVPNclient() {
        return VPNclient;
    }

    public void setVPNclient(String VPNclient) {
        this.VPNclient = VPNclient;
    }

    public String getVPNclientBandwith() {
        return VPNclientBandwith;
    }

    public void setVPNclientBandwith(String VPNclientBandwith) {
        this.VPNclientBandwith = VPNclientBandwith;
    }

    public String getSystemhealth() {
        return systemhealth;
    }

    public void setSystemhealth(String systemhealth) {
        this.systemhealth = systemhealth;
    }

    /**
     * Requires setNetworkLoad to have been called first with a non-null string. The text is cut at
     * each "]," and each piece gets "]" and a line break appended, restoring the bracket the split
     * removed. For example, "[a],[b" becomes "[a]\n[b]\n". Both the input and the result are
     * passed to Logger.e.
     */
    public String getNetworkLoad() {
        Logger.e(false, "Informations", "networkload : " + networkload);
        String new_str = "";
        String[] startSplit = networkload.split("],");
        for (int i = 0; i < startSplit.length; i++)
        {
            new_str += startSplit[i];
            new_str += "]";
            new_str += "\n";
        }

        Logger.e(false, "Informations", "new_str : " + new_str);
        return new_str;
    }

    public void setNetworkLoad(String s) {
        this.networkload = s;
    }
}
