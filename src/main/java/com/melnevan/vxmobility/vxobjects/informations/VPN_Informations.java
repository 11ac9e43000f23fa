/*
 * Acts both as a record for one VPN client, with string fields named after the VPN_ key constants,
 * and as a fetcher that builds such records. get_current_VPN_informations asks JSONParser for the
 * client JSON at the server URI and passes it to vpn_informations_Parse to get the list.
 * check_vpn_error runs that fetch and, when the instance was built with a parent activity, shows a
 * toast if any client state contains the error marker.
 */
package com.melnevan.vxmobility.vxobjects.informations;

import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.melnevan.vxmobility.R;
import com.melnevan.vxmobility.vxobjects.Logger;
import com.melnevan.vxmobility.vxobjects.ServeurInfo;
import com.melnevan.vxmobility.vxobjects.json.JSONParser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class VPN_Informations {

    public static final String VXRESPONSETIME = "VXRESPONSETIME";
    public static final String VXVPNCLIENTS = "VXVPNCLIENTS";

    /**
     * VPNSTATE_CONNECTED is "OK" here, unlike the "CONNECTED" of Informations. check_vpn_error
     * only uses VPNSTATE_ERROR, which it matches with contains.
     */
    public static final String VPNSTATE_CONNECTED = "OK";
    public static final String VPNSTATE_DISCONNECTED = "DISCONNECTED";
    public static final String VPNSTATE_ERROR = "ERROR";

    public static final String VPN_id = "id";
    public static final String VPN_name = "name";
    public static final String VPN_serial = "serial";
    public static final String VPN_remote_ipaddr = "remote_ipaddr";
    public static final String VPN_local_ipaddr = "local_ipaddr";
    public static final String VPN_connected = "connected";
    public static final String VPN_state = "state";
    public static final String VPN_load = "load";
    public static final String VPN_bandwidth = "bandwidth";
    public static final String VPN_connected_since = "connected_since";
    public static final String VPN_version = "version";
    public static final String VPN_version_state = "version_state";
    public static final String VPN_dnat_link = "dnat_link";
    public static final String VPN_sync = "sync";

    private String id;
    private String name;
    private String serial;
    private String remote_ipaddr;
    private String local_ipaddr;
    private String connected;
    private String state;
    private String load;
    private String bandwidth;
    private String connected_since;
    private String version;
    private String version_state;
    private String dnat_link;
    private String sync;


    /**
     * Marks this record as a section header rather than a client. It is only stored and returned
     * here.
     */
    private boolean isSection = false;
    private ArrayList<VPN_Informations> vpn_clients_list;
    /**
     * Activity used for the toast in check_vpn_error. It is null with the no-argument constructor,
     * and then no toast is shown.
     */
    private AppCompatActivity parent;


    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public String getRemote_ipaddr() {
        return remote_ipaddr;
    }

    public void setRemote_ipaddr(String remote_ipaddr) {
        this.remote_ipaddr = remote_ipaddr;
    }

    public String getLocal_ipaddr() {
        return local_ipaddr;
    }

    public void setLocal_ipaddr(String local_ipaddr) {
        this.local_ipaddr = local_ipaddr;
    }

    public String getConnected() {
        return connected;
    }

    public void setConnected(String connected) {
        this.connected = connected;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getLoad() {
        return load;
    }

    public void setLoad(String load) {
        this.load = load;
    }

    public String getBandwidth() {
        return bandwidth;
    }

    public void setBandwidth(String bandwidth) {
        this.bandwidth = bandwidth;
    }

    public String getConnected_since() {
        return connected_since;
    }

    public void setConnected_since(String connected_since) {
        this.connected_since = connected_since;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getVersion_state() {
        return version_state;
    }

    public void setVersion_state(String version_state) {
        this.version_state = version_state;
    }

    public String getDnat_link() {
        return dnat_link;
    }

    public void setDnat_link(String dnat_link) {
        this.dnat_link = dnat_link;
    }

    public String getSync() {
        return sync;
    }

    public void setSync(String sync) {
        this.sync = sync;
    }

    public void set_section(boolean section)
    {
        this.isSection = section;
    }
    public boolean get_is_section()
    {
        return isSection;
    }

    public VPN_Informations() {
        parent = null;
    }
    public VPN_Informations(AppCompatActivity parent) {
        this.parent = parent;
    }

    /**
     * Builds the URL from the ServeurInfo singleton's URI plus a fixed path, and passes it with
     * the connection key to JSONParser.getJSONfromURL. Returns null when that call yields no JSON,
     * so callers must check for null; otherwise the list comes from vpn_informations_Parse.
     */
    public ArrayList<VPN_Informations> get_current_VPN_informations()
    {
        Logger.e(false, "VPN_Informations", "get_current_VPN_informations");
        JSONParser jsonParser = new JSONParser();

        JSONObject jsonClients = jsonParser.getJSONfromURL(ServeurInfo.getInstance().getUri()
                + "/videoclients/videoclients-json.php",
                ServeurInfo.getInstance().getConnectionKey());
        if(jsonClients != null) {
            return jsonParser.vpn_informations_Parse(jsonClients);
        }
        return null;
    }

    /**
     * Returns true when the fetch gave a non-empty list, whether or not any client is in error.
     * Returns false when the fetch gave null or an empty list. A state containing "ERROR", such as
     * "ERROR: auth", shows one long toast and stops the loop; without a parent the loop checks
     * every client and shows nothing. Each client's state must be non-null, since contains is
     * called on it.
     */
    public boolean check_vpn_error() throws InterruptedException {

        boolean res = false;
        List<VPN_Informations> vpn_informations_list = get_current_VPN_informations();
        if(vpn_informations_list != null) {
            for (VPN_Informations vpn_informations : vpn_informations_list)
            {
                Logger.e(false, "VPN_Informations", "vpn state : " + vpn_informations.getState());
                if(vpn_informations.getState().contains(VPN_Informations.VPNSTATE_ERROR)) {
                    if(parent != null) {
                        // Toast.makeText needs a context, so the parent's application context
                        // supplies both the toast and the error message string.
                        Toast toast = Toast.makeText(parent.getApplicationContext(), parent.getApplicationContext().getString(R.string.str_error_vpn), Toast.LENGTH_LONG);
                        toast.show();
                        break;
                    }
                }
            }
            // Computed after the loop, so an early break does not change the result.
            res = vpn_informations_list.size() > 0;
        }

        return res;
    }
}
