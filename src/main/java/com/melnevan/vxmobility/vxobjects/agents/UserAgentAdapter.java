/*
 * Shows a list of UserAgent entries in a ListView, one row per agent with its name, a fixed agent
 * icon and an on/off icon picked from its status. The adapter keeps the caller's list itself, so
 * clear and addAll change that list in place and the caller must then call notifyDataSetChanged.
 */
package com.melnevan.vxmobility.vxobjects.agents;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnevan.vxmobility.R;

import java.util.ArrayList;
import java.util.List;

public class UserAgentAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    /**
     * Same list object the caller passed in, not a copy; getCount treats null as empty.
     */
    private List<UserAgent> AgentsList;

    public UserAgentAdapter(Context context, List<UserAgent> agentsList){
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.AgentsList = agentsList;

    }

    public void clear() {
        AgentsList.clear();
    }

    public void addAll(ArrayList<UserAgent> list) {
        AgentsList.addAll(list);
    }

    @Override
    public int getCount() {
        if(AgentsList != null)
            return AgentsList.size();

        return 0;
    }

    @Override
    public UserAgent getItem(int i) {
        return AgentsList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup viewGroup) {
        // A fresh row is inflated on each call, so every view below is set from scratch.
        View v = inflater.inflate(R.layout.list_item_row_agent_img, null);

        TextView tvTitre;
        ImageView ivImage;
        ImageView ivOnOff;

        tvTitre = (TextView)v.findViewById(R.id.titleCam);
        ivImage = (ImageView)v.findViewById(R.id.list_image);
        ivOnOff = (ImageView)v.findViewById(R.id.user_state);



        // Inactive agents get a grey name and the off icon; active ones get a white name and the
        // on icon.
        if( !AgentsList.get(pos).getStatus() ){
            tvTitre.setTextColor(Color.GRAY);
            ivOnOff.setImageDrawable(v.getResources().getDrawable(R.drawable.off));

        }else{
            tvTitre.setTextColor(Color.WHITE);
            ivOnOff.setImageDrawable(v.getResources().getDrawable(R.drawable.on));
        }

        tvTitre.setText(AgentsList.get(pos).getName());
        ivImage.setImageResource(R.drawable.security_agent);


        return v;
    }

    private class ViewHolder{
        TextView tvTitre;
        TextView tvEnable;
    }
}
