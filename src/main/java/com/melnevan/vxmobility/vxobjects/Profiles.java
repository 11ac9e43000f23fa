package com.melnevan.vxmobility.vxobjects;

/**
 * One entry of a camera's "videoprofiles": the stream id (N of "videoN", kept as a string) that a
 * quality profile such as MOBILE, WAN or LAN uses, with its frame rate.
 */
public class Profiles {

    private String id;
    private String profile;
    private String fps;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getProfile() {
        return profile;
    }

    public void setProfile(String profile) {
        this.profile = profile;
    }

    public String getFps() {
        return fps;
    }

    public void setFps(String fps) {
        this.fps = fps;
    }
}
