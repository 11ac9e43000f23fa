package com.melnevan.vxmobility.vxobjects.multispinnerfilter;

/**
 * One checkbox row of the searchable area filter: its index, the area name and whether it is
 * selected.
 */
public class KeyPairBoolData {

    private int id;
    private String name;
    private boolean selected;

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
