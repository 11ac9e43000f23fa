/*
 * Binds a list of UserAgent entries to a RecyclerView in which area entries become section headers
 * and the other entries become agent cards with an on/off switch. getItemViewType picks the row
 * type from isArea, onCreateViewHolder inflates the matching layout, and onBindViewHolder casts
 * the holder to that same type, so those three must agree. Turning a switch sends an on or off
 * command for that agent to the server through JSONParser. Row clicks go to one listener held in a
 * static field, shared by every instance of the adapter.
 */
package com.melnevan.vxmobility.vxobjects.agents;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.melnevan.vxmobility.R;
import com.melnevan.vxmobility.vxobjects.ServeurInfo;
import com.melnevan.vxmobility.vxobjects.VxCoreObject;
import com.melnevan.vxmobility.vxobjects.json.JSONParser;
import com.bumptech.glide.Glide;

import java.util.ArrayList;

public class UserAgentRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The caller's list, kept without copying; getItems hands back the same object, so changes
     * made through it show once the adapter is notified.
     */
    private ArrayList<UserAgent> items;
    private Context mContext;
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;

    /**
     * Static, so the last listener given to setOnItemClickListener serves all instances of this
     * adapter.
     */
    private static OnItemClickListener mItemClickListener;

    public UserAgentRecyclerAdapter(Context context, ArrayList<UserAgent> items){
        mContext = context;
        this.items = items;

    }

    @Override
    public int getItemCount() {
        if (items != null)
            return items.size();
        else
            return 0;
    }
    /**
     * Returned as VxCoreObject, though the list holds UserAgent entries.
     */
    public VxCoreObject getItem(int position){
        return  items.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    public ArrayList<UserAgent> getItems(){
        return items;
    }
    @Override
    public int getItemViewType(int position) {
        VxCoreObject iObj = items.get(position);
        if (iObj != null) {
            return iObj.isArea() ? TYPE_HEADER : TYPE_ITEM;
        }
        // A null entry counts as an item row; onBindViewHolder then leaves that holder as it is.
        return TYPE_ITEM;
    }

    public class ViewHolderSection extends RecyclerView.ViewHolder {
        public TextView txtHeader;

        public ViewHolderSection(View v) {
            super(v);
            txtHeader = (TextView)v.findViewById(R.id.txtHeader);
        }
    }

    public class ViewHolderItem extends RecyclerView.ViewHolder implements View.OnClickListener{

        public CardView agent_cardview;
        public ImageView agentImage;
        public TextView agentName;
        public Switch agentSwitch;
        public ViewGroup alarmHolder;

        public ViewHolderItem(View v) {
            super(v);
            agent_cardview   = (CardView)v.findViewById(R.id.agent_cardview);
            alarmHolder = (ViewGroup)v.findViewById(R.id.agent_mainHolder);
            agentName  = (TextView)v.findViewById(R.id.agent_name);
            agentImage = (ImageView)v.findViewById(R.id.agent_photo);
            agentSwitch = (Switch)v.findViewById(R.id.agent_switch);

            // Clicks are taken on the agent_mainHolder view; the switch handles its own toggles.
            alarmHolder.setOnClickListener(this);
        }
        @Override
        public void onClick(View v) {
                if (mItemClickListener != null) {
                    // Reports the root itemView and the holder's position at the time of the
                    // click.
                    mItemClickListener.onItemClick(itemView, getPosition());
                }
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        final UserAgent user_agent = items.get(position);

        if (user_agent != null) {
            if (user_agent.isArea()) {
                final ViewHolderSection sectionViewHolder = (ViewHolderSection) holder;

                // The header text depends on whether the agent type contains security or
                // monitoring; security is tested first, and any other type sets no text here.
                if (user_agent.getAgentType().contains("security")) {
                    String securityhead = mContext.getString(R.string.area_agents_security);
                    sectionViewHolder.txtHeader.setText(securityhead);
                }else if (user_agent.getAgentType().contains("monitoring")) {
                    String securityhead = mContext.getString(R.string.area_agents_monitoring);
                    sectionViewHolder.txtHeader.setText(securityhead);
                }

                // Header text takes the app color from the ServeurInfo singleton.
                int appColor = ServeurInfo.getInstance().get_app_color();
                sectionViewHolder.txtHeader.setTextColor(appColor);


            }else {
                final ViewHolderItem _holder = (ViewHolderItem) holder;
                _holder.agentName.setText(user_agent.getName());

                // detach the listener of a recycled holder so setChecked does not control the previous agent
                _holder.agentSwitch.setOnCheckedChangeListener(null);

                // Both branches keep the name white; only the switch state reflects the stored
                // status.
                if( user_agent.getStatus() ){
                    _holder.agentName.setTextColor(Color.WHITE);
                    _holder.agentSwitch.setChecked(true);
                }else{
                    _holder.agentName.setTextColor(Color.WHITE);
                    _holder.agentSwitch.setChecked(false);
                }

                // Added after setChecked, so binding a row never fires it and only a user toggle
                // does.
                _holder.agentSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                        // Each toggle sends an agentctrl request to the server URI with this
                        // agent's id, its type and on or off; the status stored in user_agent is
                        // not changed here.
                        JSONParser jsonParser = new JSONParser();

                        if (isChecked) {
                            _holder.agentName.setTextColor(Color.WHITE);
                            jsonParser.getJSONFromAPI(ServeurInfo.getInstance().getUri(), "agentctrl", user_agent.getId(), user_agent.getAgentType(),"on");
                        } else {
                            _holder.agentName.setTextColor(Color.WHITE);
                            jsonParser.getJSONFromAPI(ServeurInfo.getInstance().getUri(), "agentctrl", user_agent.getId(), user_agent.getAgentType(),"off");
                        }
                    }
                });
                // The icon follows the same security/monitoring test as the header, and other
                // types load no image here.
                if (user_agent.getAgentType().contains("security")) {
                    Glide.with(mContext).load(R.drawable.agent_alarm).into(_holder.agentImage);
                }else if (user_agent.getAgentType().contains("monitoring")) {
                    Glide.with(mContext).load(R.drawable.agent_monitor).into(_holder.agentImage);
                }
                // The app color is applied as a color filter, tinting whichever image is shown.
                int appColor = ServeurInfo.getInstance().get_app_color();
                _holder.agentImage.setColorFilter(appColor);


            }
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemView;
        // viewType comes from getItemViewType; anything but TYPE_HEADER gets the item layout and
        // holder.
        if (viewType == TYPE_HEADER) {
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.agent_row_sections, parent, false);
            return new UserAgentRecyclerAdapter.ViewHolderSection(itemView);
        } else {
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.agent_row_places, parent, false);
            return new UserAgentRecyclerAdapter.ViewHolderItem(itemView);
        }
    }

    /**
     * Static setter: replaces the listener for every adapter instance, and it stays set until
     * replaced.
     */
    public static void setOnItemClickListener(final OnItemClickListener mItemClickListener) {
        UserAgentRecyclerAdapter.mItemClickListener = mItemClickListener;
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }
}
