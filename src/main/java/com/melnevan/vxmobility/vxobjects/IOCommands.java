package com.melnevan.vxmobility.vxobjects;

import java.util.ArrayList;
import java.util.List;

/**
 * One entry of "IoCommands": an I/O command of a camera and its actions (ON, OFF, TOGGLE), in the
 * server's order.
 */
public class IOCommands {

    private int id;
    private String name;
    private final List<String> actions = new ArrayList<>();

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

    public List<String> getActions() {
        return actions;
    }

    public void addAction(String action) {
        actions.add(action);
    }
}
