/*
 * Plain holder for one alarm log's clip, filled field by field through its setters; every value is
 * kept as the server's string, numbers such as fps and size included, so readers parse them as
 * needed.
 */
package com.melnevan.vxmobility.vxobjects;

/**
 * The video clip of one alarm log ("alarmlogiddetailed"). The clip fields are only filled when the
 * status is "ok".
 */
public class VideoSequence {

    private String timeid;
    /**
     * Readers compare this with "ok" before using the clip fields, which stay null otherwise.
     */
    private String status;
    private String codec;
    /**
     * No field is converted or checked here; an absent value stays null.
     */
    private String fps;
    private String resolution;
    private String second;
    private String size;

    public String getTimeid() {
        return timeid;
    }

    public void setTimeid(String timeid) {
        this.timeid = timeid;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getCodec() {
        return codec;
    }

    public void setCodec(String codec) {
        this.codec = codec;
    }

    public String getFps() {
        return fps;
    }

    public void setFps(String fps) {
        this.fps = fps;
    }

    public String getResolution() {
        return resolution;
    }

    public void setResolution(String resolution) {
        this.resolution = resolution;
    }

    public String getSecond() {
        return second;
    }

    public void setSecond(String second) {
        this.second = second;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }
}
