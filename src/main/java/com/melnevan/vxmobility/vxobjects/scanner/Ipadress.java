package com.melnevan.vxmobility.vxobjects.scanner;

/**
 * One scanned host: its address text and whether HTTP and HTTPS were found on it. Both flags start
 * false and the address starts null until set.
 */
public class Ipadress {
    private String address;
    private boolean http;
    private boolean https;

    public Ipadress(){}

    /**
     *
     * @return
     * The address
     */
    public String getAddress() {
        return address;
    }

    /**
     *
     * @param address
     * The address
     */
    public void setAddress(String address) {
        this.address = address;
    }

    /**
     *
     * @return
     * The http
     */
    public boolean getHttp() {
        return http;
    }

    /**
     *
     * @param http
     * The http
     */
    public void setHttp(boolean http) {
        this.http = http;
    }

    /**
     *
     * @return
     * The https
     */
    public boolean getHttps() {
        return https;
    }

    /**
     *
     * @param https
     * The https
     */
    public void setHttps(boolean https) {
        this.https = https;
    }
}
