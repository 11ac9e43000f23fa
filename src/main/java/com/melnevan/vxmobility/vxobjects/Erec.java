/*
 * Plain holder for the result of a device command: a return code, an error code, a general status,
 * and device connection, status, sync, description and statistics strings. Every field starts as
 * null and changes only through its setter. Nothing is parsed or checked, so callers must handle
 * null for any value never set.
 */
package com.melnevan.vxmobility.vxobjects;

public class Erec {

    // m_vxreturncode					-> code de retour de la commande
    // m_vxerrcode						-> en cas d'érreur, le code de l'érreur

    private String m_vxreturncode 	= null;
    private String m_vxerrcode		= null;

    /**
     * The device fields and m_status keep the raw strings exactly as passed to their setters.
     */
    private String m_device_connected = null;
    private String m_device_status = null;
    private String m_device_sync = null;
    private String m_device_description = null;
    private String m_device_stats = null;
    private String m_status = null;




    public Erec() {}

    public String get_device_connected() {
        return m_device_connected;
    }

    public void set_device_connected(String device_connected) {
        this.m_device_connected = device_connected;
    }

    public String get_device_status() {
        return m_device_status;
    }

    public void set_device_status(String device_status) {
        this.m_device_status = device_status;
    }

    public String get_device_sync() {
        return m_device_sync;
    }

    public void set_device_sync(String device_sync) {
        this.m_device_sync = device_sync;
    }


    public String get_status() {
        return m_status;
    }

    public void set_status(String status) {
        this.m_status = status;
    }



    /**
     * The return code and error code are independent; setting one neither clears nor checks the
     * other.
     */
    public String get_vxreturncode() {
        return m_vxreturncode;
    }

    public void set_vxreturncode(String vxreturncode) {
        this.m_vxreturncode = vxreturncode;
    }

    public String get_device_description() {
        return m_device_description;
    }

    public void set_device_description(String device_description) {
        this.m_device_description = device_description;
    }

    public String get_device_stats() {
        return m_device_stats;
    }

    public void set_device_stats(String device_stats) {
        this.m_device_stats = device_stats;
    }

    public String get_vxerrcode() {
        return m_vxerrcode;
    }

    public void set_vxerrcode(String vxerrcode) {
        this.m_vxerrcode = vxerrcode;
    }


}
