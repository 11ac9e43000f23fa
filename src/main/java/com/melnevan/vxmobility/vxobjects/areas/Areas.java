/*
 * Holds one area: its id and name, the cameras and alarms as raw JSON arrays, and the matching
 * typed lists. Each setter stores the given reference. isArea returning true is what makes the
 * adapters draw this object as a header row.
 */
package com.melnevan.vxmobility.vxobjects.areas;

import com.melnevan.vxmobility.vxobjects.VxCoreObject;
import com.melnevan.vxmobility.vxobjects.alarmsareas.Alarms;
import com.melnevan.vxmobility.vxobjects.cameras.Cameras;

import java.util.List;

import org.json.JSONArray;

public class Areas implements VxCoreObject {

	private int id;
	private String name;
	/**
	 * Raw JSON form of the cameras, kept next to camDisplayList, the typed list; nothing here
	 * keeps the two in step.
	 */
	private JSONArray camList;
	private List<Cameras> camDisplayList;
	private JSONArray alarmList;
	private List<Alarms> alarmDisplayList;
	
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
	public JSONArray getCamList() {
		return camList;
	}
	public void setCamList(JSONArray camlist) {
		this.camList = camlist;
	}
	public List<Cameras> getCamDisplayList() {
		return camDisplayList;
	}
	public void setCamDisplayList(List<Cameras> camlist) {
		this.camDisplayList = camlist;
	}
	public JSONArray getAlarmList() {
		return alarmList;
	}
	public void setAlarmList(JSONArray alarmlist) {
		this.alarmList = alarmlist;
	}
	public List<Alarms> getAlarmDisplayList() {
		return alarmDisplayList;
	}
	public void setAlarmDisplayList(List<Alarms> alarmlist) {
		this.alarmDisplayList = alarmlist;
	}
    public Areas(){}
    public Areas(String name){
		this.name = name;
	}

	@Override
	public boolean isArea() {
		// Both adapters check this flag before casting, so an Areas is always drawn as a section
		// header and never cast to Cameras.
		return true;
	}

	@Override
	public boolean isCamera() {
		return false;
	}
}
