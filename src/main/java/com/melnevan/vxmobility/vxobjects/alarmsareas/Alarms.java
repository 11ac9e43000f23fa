package com.melnevan.vxmobility.vxobjects.alarmsareas;

import com.melnevan.vxmobility.vxobjects.VxCoreObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * One entry of the server's "alarms" list. lastAlarm and lastAlarmLog are yyyyMMddHHmmss times; a
 * value starting with "00000000" means the alarm never went off. associatedCamera is a camera id.
 */
public class Alarms implements VxCoreObject {

    private int id;
    private String name;
    private int status;
    private String lastAlarm;
    private String lastAlarmLog;
    private String associatedCamera;
    /**
     * Only the state of the row's switch in the push filter.
     */
    private boolean checked;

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

    public void setStatus(int status) {
        this.status = status;
    }

    public String getLastAlarm() {
        return lastAlarm;
    }

    public void setLastAlarm(String lastAlarm) {
        this.lastAlarm = lastAlarm;
    }

    /**
     * The last alarm time written with outputPattern, or "" when it is not a yyyyMMddHHmmss time.
     */
    public String getLastAlarmFormat(String outputPattern) {
        try {
            SimpleDateFormat parser = new SimpleDateFormat("yyyyMMddHHmmss");
            parser.setLenient(false);
            Date date = parser.parse(lastAlarm);
            return new SimpleDateFormat(outputPattern).format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return "";
    }

    public String getlastAlarmLog() {
        return lastAlarmLog;
    }

    public void setlastAlarmLog(String lastAlarmLog) {
        this.lastAlarmLog = lastAlarmLog;
    }

    public String getAssociatedCamera() {
        return associatedCamera;
    }

    public void setAssociatedCamera(String associatedCamera) {
        this.associatedCamera = associatedCamera;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    @Override
    public boolean isArea() {
        return false;
    }

    @Override
    public boolean isCamera() {
        return false;
    }
}
