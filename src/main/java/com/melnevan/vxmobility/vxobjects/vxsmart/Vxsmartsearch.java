/*
 * Plain holder for one smart-search result, all as strings, filled through its setters with no
 * checks, so any field stays null until it is set. objectcolors and objectid have setters but no
 * getters, so their values cannot be read back through this class. Position, time, video stream
 * and camera id each have both a getter and a setter.
 */
package com.melnevan.vxmobility.vxobjects.vxsmart;

/**
 * One "smartsearchresults" entry. objecttime is yyyyMMddHHmmssSSS; the camera id is the searched
 * camera, set by the caller.
 */
public class Vxsmartsearch {

    private String objectcolors;
    private String objectid;
    private String objectposition;
    private String objecttime;
    private String videostream;
    private String cameraid;

    public void setObjectcolors(String objectcolors) {
        this.objectcolors = objectcolors;
    }

    public void setObjectid(String objectid) {
        this.objectid = objectid;
    }

    public String getObjectposition() {
        return objectposition;
    }

    public void setObjectposition(String objectposition) {
        this.objectposition = objectposition;
    }

    public String getObjecttime() {
        return objecttime;
    }

    public void setObjecttime(String objecttime) {
        this.objecttime = objecttime;
    }

    public String getVideostream() {
        return videostream;
    }

    public void setVideostream(String videostream) {
        this.videostream = videostream;
    }

    public String getCameraid() {
        return cameraid;
    }

    public void setCameraid(String cameraid) {
        this.cameraid = cameraid;
    }
}
