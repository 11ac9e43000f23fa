/*
 * Holds one alarm log record: an alarm id, a name, four timestamps stored as strings, and the
 * viewer's login and associated camera. Each timestamp is kept as given and also has a Format
 * getter that turns a compact yyyyMMddHHmmss string into a readable one. As a VxCoreObject it
 * reports neither area nor camera, so list adapters treat it as a plain item.
 */
package com.melnevan.vxmobility.vxobjects.alarmsareas;

import com.melnevan.vxmobility.vxobjects.VxCoreObject;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AlarmLog implements VxCoreObject, Serializable {

    private int alarmId;
    private String name;
    private String timeId;
    private String startTime;
    private String stopTime;
    private String viewTime;
    private String viewLogin;
    private String associatedCamera;


    public int getAlarmId() {
        return alarmId;
    }
    /**
     * Returns the id unchanged, the same value as getAlarmId.
     */
    public int getAlarmIdFormat(){
        return alarmId;
    }

    public void setAlarmId(int alarmId) {
        this.alarmId = alarmId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }


    public String getTimeId() {
        return timeId;
    }
    public String getTimeIdFormat(){
        return this.format(timeId);
    }

    public void setTimeId(String timeid) {
        this.timeId = timeid;
    }


    public String getStartTime() {
        return startTime;
    }

    public String getStartTimeFormat(){
        return this.format(startTime);
    }

    public void setStartTime(String starttime) {
        this.startTime = starttime;
    }


    public String getStopTime() {
        return stopTime;
    }
    public String getStopTimeFormat(){
        return this.format(stopTime);
    }

    public void setStopTime(String stoptime) {
        this.stopTime = stoptime;
    }


    public String getViewTime() {
        return viewTime;
    }

    public String getViewTimeFormat(){
        return this.format(viewTime);
    }

    public void setViewTime(String viewtime) {
        this.viewTime = viewtime;
    }


    /**
     * Returns the login stored by setViewLogin.
     */
    public String getLogin() {
        return viewLogin;
    }

    public void setViewLogin(String viewlogin) {
        this.viewLogin = viewlogin;
    }


    public String getAssociatedCamera() {
        return associatedCamera;
    }

    public void setAssociatedCamera(String associatedcamera) {
        this.associatedCamera = associatedcamera;
    }

    /**
     * Parses the input with pattern yyyyMMddHHmmss, fourteen digits from year down to seconds, and
     * prints it as weekday, day, month name, year and time, with names in the default locale.
     */
    private String format(String date) {
        try {
            Date timeDate = null;
            SimpleDateFormat simpleDateFormat = null;
            simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
            timeDate = simpleDateFormat.parse(date);
            simpleDateFormat = new SimpleDateFormat("EEEE d MMMM yyyy, HH:mm:ss");
            return simpleDateFormat.format(timeDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return "";
    }

    @Override
    public boolean isArea() {
        return false;
    }

    @Override
    public boolean isCamera() {
        return false;
    }
} // end class
