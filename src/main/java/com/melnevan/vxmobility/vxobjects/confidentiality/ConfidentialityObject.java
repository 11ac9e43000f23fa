/*
 * Plain data holder for one confidentiality switch: its id, display name, type and on/off status,
 * each written and read through its own accessor with no checks, so any value, null included, is
 * kept as given.
 */
package com.melnevan.vxmobility.vxobjects.confidentiality;

import com.melnevan.vxmobility.vxobjects.VxCoreObject;

/**
 * One confidentiality switch built from "vxmasterctrl": its type is "Connectivity" or "Stream".
 */
public class ConfidentialityObject implements VxCoreObject {

    private int id;
    private String name;
    private String confidentialityType;
    private boolean status;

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

    public String getConfidentialityType() {
        return confidentialityType;
    }

    public void setConfidentialityType(String confidentialityType) {
        this.confidentialityType = confidentialityType;
    }

    public boolean getStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    /**
     * Both kind checks answer false, so callers going through VxCoreObject treat this object as
     * neither an area nor a camera.
     */
    @Override
    public boolean isArea() {
        return false;
    }

    @Override
    public boolean isCamera() {
        return false;
    }
}
