/*
 * Represents one display row as a title and a value, plus a section flag that defaults to false.
 * Info_adapter uses the flag to choose between a header and a data row, and the exact title and
 * value to choose the icon and color.
 */
package com.melnevan.vxmobility.vxobjects.informations;

public class Sys_state {
    private String title;
    private String value;
    private boolean isSection = false;

    public Sys_state(String title, String value) {
        this.title = title;
        this.value = value;
    }

    public void set_title(String title) {
        this.title = title;
    }

    public String get_title() {
        return title;
    }

    public void set_value(String value) {
        this.value = value;
    }

    public String get_value() {
        return value;
    }

    public void set_section(boolean section) {
        isSection = section;
    }

    public boolean get_is_section() { return isSection; }
}
