package com.melnevan.vxmobility.vxobjects.agents;

import com.melnevan.vxmobility.vxobjects.VxCoreObject;

/**
 * One entry of "agentslist", or, when built from a type name alone, the header row of that agent
 * type: a header reports isArea true, as Areas does.
 */
public class UserAgent implements VxCoreObject {

    private int id;
    private String name;
    private String agentType;
    private boolean status;
    private boolean header;

    public UserAgent() {
    }

    public UserAgent(String agentType) {
        this.agentType = agentType;
        this.header = true;
    }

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

    public String getAgentType() {
        return agentType;
    }

    public void setAgentType(String agentType) {
        this.agentType = agentType;
    }

    public boolean getStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    @Override
    public boolean isArea() {
        return header;
    }

    @Override
    public boolean isCamera() {
        return false;
    }
}
