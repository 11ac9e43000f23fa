/*
 * Fetches a camera's PTZ preset list from the server and sends a chosen preset back. getPreset
 * reads the response, keeps the raw "presetlist" array and builds display labels from it.
 * postPreset sends the raw entry at the index of the chosen label, so getPreset must have filled
 * the array first.
 */
package com.melnevan.vxmobility.vxobjects.ptz;

import com.melnevan.vxmobility.vxobjects.ServeurInfo;
import com.melnevan.vxmobility.vxobjects.exception.VXException;
import com.melnevan.vxmobility.vxobjects.http.HttpRequest;
import com.melnevan.vxmobility.vxobjects.http.HttpRequestOld;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PtzPreset {

	private CharSequence[] presetList;
	private JSONArray presetarray;

	public CharSequence[] getPresetList() {
		return presetList;
	}

	public void setPresetList(CharSequence [] presetList) {
		this.presetList = presetList;
	}

	public void getPreset(String camId)
	{
		String chaine ="";
		InputStream liste=null;
		try {
			// HttpRequest is used when the server reports an API version and isApiVersion is true;
			// otherwise HttpRequestOld is used. postPreset chooses the same way.
			if(ServeurInfo.getInstance().getApiVersion()!=null && ServeurInfo.getInstance().isApiVersion())
			{
				liste = HttpRequest.getInstance().getPtzPreset(ServeurInfo.getInstance().getUri(), camId);
			}
			else
			{
				liste = HttpRequestOld.getInstance().getPtzPreset(ServeurInfo.getInstance().getUri(), camId);
			}
			if (liste != null) {
				BufferedReader reader = new BufferedReader(new InputStreamReader(liste, "utf-8"), 8);
				StringBuilder sb = new StringBuilder();

				String line = null;

				while ((line = reader.readLine()) != null)
					sb.append(line + "\n");

				liste.close();
				chaine = sb.toString();
			}

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (liste != null) {
				try { liste.close(); } catch (IOException e) {}
			}
		} 
		JSONObject jsonobj;	
		try {
			// If the read failed or returned nothing, chaine is still empty and JSONObject throws.
			// The catch then leaves presetList and presetarray holding their previous values.
			jsonobj = new JSONObject(chaine);
			presetarray = jsonobj.getJSONArray("presetlist");
			this.presetList = new CharSequence[presetarray.length()];
			for (int i=0; i<presetarray.length();i++){
				String preset = presetarray.getString(i);
				// The label is for display only: "3:Door" becomes "3 - Door", while presetarray
				// keeps "3:Door" for postPreset.
				preset = preset.replace(":", " - ");
				this.presetList[i]=preset;
			}       
		} catch (JSONException e) {}
	}

	public void postPreset(int selected, String camId) throws VXException
	{
		try {
			// selected indexes the labels and presetarray alike. An index outside the array throws
			// JSONException, which is caught, so nothing is sent.
			String operation = presetarray.getString(selected);

			if(ServeurInfo.getInstance().getApiVersion()!=null && ServeurInfo.getInstance().isApiVersion())
				HttpRequest.getInstance().postPtzPreset(ServeurInfo.getInstance().getUri(),operation,camId);
			else
				HttpRequestOld.getInstance().postPtzPreset(ServeurInfo.getInstance().getUri(),operation,camId);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
