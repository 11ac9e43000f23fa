package com.melnevan.vxmobility.vxobjects;

/**
 * One video stream of a camera ("videostreams") or of a recording ("videorecstreams"). The id is
 * the number N of "videoN"; codecsize is "WxH".
 */
public class Stream {

    private int id;
    private String codec;
    private String codecsize;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getCodec() {
        return codec;
    }

    public void setCodec(String codec) {
        this.codec = codec;
    }

    public String getCodecsize() {
        return codecsize;
    }

    public void setCodecsize(String codecsize) {
        this.codecsize = codecsize;
    }
}
