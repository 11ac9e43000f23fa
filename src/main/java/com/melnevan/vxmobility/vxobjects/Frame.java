/*
 * Holds one frame: its bytes with their length and pixel size, plus an id, key-frame flag, frame
 * rate, timestamp and tag. Numeric fields use -1 and strings use "" to mean not yet set. Every
 * value can be changed later through its setter.
 */
package com.melnevan.vxmobility.vxobjects;

/*
 * One frame received from the stream.
 */
public class Frame {
    private int m_length = -1;
    private int m_frame_id = -1;
    private int m_width = -1;
    private int m_heigth = -1;
    private double m_fps = -1;
    private String m_timestamp = "";
    private String m_frametag = "";
    private boolean m_is_keyframe;
    private byte[] m_frame_data;


    /**
     * Full constructor: fps stays -1, and timestamp and tag stay empty until set. The array
     * reference is stored as passed, so later writes to that array show through here.
     */
    public Frame(byte[] data, int length, int id, boolean isKeyFrame, int width, int heigth) {
        this.m_frame_data = data;
        this.m_length = length;
        this.m_frame_id = id;
        this.m_is_keyframe = isKeyFrame;
        this.m_width = width;
        this.m_heigth = heigth;
    }

    /**
     * Metadata-only constructor: the frame data stays null and length, width and height stay -1.
     * Readers get null bytes until set_frame_data is called.
     */
    public Frame(int id, boolean isKeyFrame, double fps) {
        this.m_frame_id = id;
        this.m_is_keyframe = isKeyFrame;
        this.m_fps = fps;
    }



    public void set_frame_data(byte[] data) {this.m_frame_data = data;}
    public byte[] get_frame_data() {return m_frame_data;}

    public void setM_is_keyframe(boolean m_is_keyframe) {this.m_is_keyframe = m_is_keyframe;}
    public boolean get_is_keyframe() {return m_is_keyframe;}

    public void set_length(int length) {this.m_length = length;}
    public int get_length() {return m_length;}

    public void set_frame_id(int id) {this.m_frame_id = id;}
    public int get_frame_id() {return m_frame_id;}

    public void setM_width(int m_width) {this.m_width = m_width;}
    public int getM_width() {return m_width;}

    public void setM_heigth(int m_heigth) {this.m_heigth = m_heigth;}
    public int getM_heigth() {return m_heigth;}

    public void set_timestamp(String p_timestamp) {this.m_timestamp = p_timestamp;}
    public String get_timestamp() {return m_timestamp;}

    public void set_frametag(String frametag) {this.m_frametag = frametag;}
    public String get_frametag() {return m_frametag;}

    public void set_fps(double fps) {this.m_fps = fps;}
    public double get_fps() {return m_fps;}
}
