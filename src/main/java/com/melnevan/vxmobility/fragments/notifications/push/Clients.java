/*
 * Holds one client record: system name and id, cloud-service end date, and notification text and
 * state as strings, plus a list of system strings and a list of alarm strings. It implements
 * VxCoreObject with fixed kind flags: isArea, isSystem and isAlarm report the three values given
 * to the three-argument constructor, while isCamera is always false. Both lists must be set
 * through their setters before values are added to them.
 */
package com.melnevan.vxmobility.fragments.notifications.push;

import com.melnevan.vxmobility.vxobjects.VxCoreObject;

import java.util.List;

public class Clients implements VxCoreObject
{
    // system
    private String p_system_name;
    private String p_system_id;
    private String p_cloudservice_end_date;
    private String p_notification;
    private String p_notification_state;
    /**
     * Both lists start null; the add_value_to_... methods append to whatever list was last given
     * to the matching setter, so calling them first throws NullPointerException.
     */
    private List<String> p_system_array;
    private List<String> p_alarm_array;
    /**
     * No setters exist for these flags, so the no-argument constructor leaves an object that
     * answers false to all three.
     */
    private boolean is_area = false;
    private boolean is_system = false;
    private boolean is_alarm = false;


    public Clients()
    {

    }


    public Clients(boolean is_area, boolean is_system, boolean is_alarm)
    {
        this.is_area = is_area;
        this.is_system = is_system;
        this.is_alarm = is_alarm;
    }

    @Override
    public boolean isArea()
    {
       return is_area;
    }

    public boolean isSystem()
    {
        return is_system;
    }

    public boolean isAlarm()
    {
        return is_alarm;
    }

    public void set_system_name(String p_system_name)
    {
        this.p_system_name = p_system_name;
    }

    public String get_system_name()
    {
        return this.p_system_name;
    }
    
    public void set_system_id(String p_system_id)
    {
        this.p_system_id = p_system_id;
    }

    public String get_system_id()
    {
        return this.p_system_id;
    }

    public void set_cloudservice_end_date(String p_cloudservice_end_date)
    {
        this.p_cloudservice_end_date = p_cloudservice_end_date;
    }

    public String get_cloudservice_end_date()
    {
        return this.p_cloudservice_end_date;
    }

    public void set_notification(String p_notification)
    {
        this.p_notification = p_notification;
    }
    public String get_notification()
    {
        return this.p_notification;
    }
    public void set_notification_state(String p_notification_state)
    {
        this.p_notification_state = p_notification_state;
    }
    public String get_notification_state()
    {
        return this.p_notification_state;
    }


    public void add_value_to_system_array(String value)
    {
        p_system_array.add(value);
    }
    public void set_system_array(List<String> system_array)
    {
        this.p_system_array = system_array;
    }
    /**
     * Returns the stored list itself, so changes made by the caller or by
     * add_value_to_system_array are seen through both.
     */
    public List<String> get_system_array()
    {
        return this.p_system_array;
    }
    public void add_value_to_alarm_array(String value)
    {
        p_alarm_array.add(value);
    }
    public void set_alarm_array(List<String> alarm_array)
    {
        this.p_alarm_array = alarm_array;
    }
    public List<String> get_alarm_array()
    {
        return this.p_alarm_array;
    }
    @Override
    public boolean isCamera() {
        return false;
    }
}
