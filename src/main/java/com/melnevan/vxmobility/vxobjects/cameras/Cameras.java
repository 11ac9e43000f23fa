/*
 * Holds the data for one camera as a plain bean: its id, name, stream and profile lists, integer
 * connected and recording values, an analytics string, PTZ details and audio-in flag. As a
 * VxCoreObject it identifies itself as a camera and never as an area, which lets lists that mix
 * cameras and areas tell them apart.
 */
package com.melnevan.vxmobility.vxobjects.cameras;

import com.melnevan.vxmobility.vxobjects.Profiles;
import com.melnevan.vxmobility.vxobjects.Stream;
import com.melnevan.vxmobility.vxobjects.VxCoreObject;
import com.melnevan.vxmobility.vxobjects.ptz.PtzCapability;

import java.util.List;

public class Cameras implements VxCoreObject {

    private  int id;
    private String name;
    private List<Stream> streams;
    private List<Profiles> profiles;
    /**
     * Stored as an int rather than a boolean; CamerasAdapter treats 0 as disconnected and any
     * other value, such as 1, as connected.
     */
    private int connected;
    private int recording;
    /**
     * Starts as an empty string, so getSmartanalytics returns a non-null value until a caller sets
     * null.
     */
    private String smartanalytics="";
    private PtzCapability ptzCapability;
    private boolean ptz;
    private boolean audioin;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<Stream> getStreams() {
        return streams;
    }

    public void setStreams(List<Stream> streams) {
        this.streams = streams;
    }

    public List<Profiles> getProfiles() {
        return profiles;
    }

    public void setProfiles(List<Profiles> profiles) {
        this.profiles = profiles;
    }

    public int getConnected() {
        return connected;
    }

    public void setConnected(int connected) {
        this.connected = connected;
    }

    public int getRecording() {
        return recording;
    }

    public void setRecording(int recording) {
        this.recording = recording;
    }


    public String getSmartanalytics() {
        return smartanalytics;
    }

    public void setSmartanalytics(String smartanalytics) {
        this.smartanalytics = smartanalytics;
    }

    public PtzCapability getPtzCapability() {
        return ptzCapability;
    }

    public void setPtzCapability(PtzCapability ptzCapability) {
        this.ptzCapability = ptzCapability;
    }

    public boolean isPtz() {
        return ptz;
    }

    public void setPtz(boolean ptz) {
        this.ptz = ptz;
    }

    public boolean isAudioIn() {
        return audioin;
    }

    public void setAudioIn(boolean audioin) {
        this.audioin = audioin;
    }


    /**
     * Fixed answers, so a Cameras instance can never be taken for an area, whatever its fields
     * hold.
     */
    @Override
    public boolean isArea() {
        return false;
    }

    @Override
    public boolean isCamera() {
        return true;
    }
}
