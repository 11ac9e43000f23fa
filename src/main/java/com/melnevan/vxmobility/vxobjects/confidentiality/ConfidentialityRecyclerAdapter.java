/*
 * Lists confidentiality settings in a RecyclerView, where items that report themselves as areas
 * become section headers and all others become rows with a switch. Flipping a row's switch sends a
 * setvxmasterctrl request through JSONParser, using the URI and connection key from the
 * ServeurInfo singleton, and the value sent depends on the row's id and the new switch state. Each
 * outcome is reported with a toast, and a failed request puts the switch back. Row clicks go to
 * one static listener that every instance of the adapter shares.
 */
package com.melnevan.vxmobility.vxobjects.confidentiality;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.melnevan.vxmobility.R;
import com.melnevan.vxmobility.vxobjects.ServeurInfo;
import com.melnevan.vxmobility.vxobjects.VxCoreObject;
import com.melnevan.vxmobility.vxobjects.json.JSONParser;
import com.bumptech.glide.Glide;

import org.json.JSONObject;

import java.util.ArrayList;

public class ConfidentialityRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

    /**
     * View-type codes returned by getItemViewType and checked by onCreateViewHolder to choose the
     * layout and holder class.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;
    private Context mContext;
    private ArrayList<ConfidentialityObject> items;
    /**
     * Static, so the listener set through setOnItemClickListener applies to every instance of this
     * adapter, not just one.
     */
    private static OnItemClickListener mItemClickListener;

    /**
     * Holder for a setting row; clicks anywhere on the main holder view are forwarded with the
     * row's position.
     */
    public class ViewHolderItem extends RecyclerView.ViewHolder implements View.OnClickListener {
        public ViewGroup alarmHolder;
        public TextView confidentility_object_name;
        public ImageView confidentility_object_Image;
        public CardView confidentility_object_cardview;
        public Switch confidentility_object_Switch;

        public ViewHolderItem(View itemView) {
            super(itemView);
            this.confidentility_object_cardview = (CardView) itemView.findViewById(R.id.confidentiality_cardview);
            this.alarmHolder = (ViewGroup) itemView.findViewById(R.id.confidentiality_mainHolder);
            this.confidentility_object_name = (TextView) itemView.findViewById(R.id.confidentiality_name);
            this.confidentility_object_Image = (ImageView) itemView.findViewById(R.id.confidentiality_photo);
            this.confidentility_object_Switch = (Switch) itemView.findViewById(R.id.confidentiality_switch);
            alarmHolder.setOnClickListener(this);
        }

        public void onClick(View v) {
            // Passes the whole row view, not the clicked child view, and does nothing when no
            // listener has been set.
            if (mItemClickListener != null) mItemClickListener.onItemClick(itemView, getPosition());
        }
    }

    /**
     * Holder for a section header row, holding only its title text.
     */
    public class ViewHolderSection extends RecyclerView.ViewHolder {
        public TextView txtHeader;

        public ViewHolderSection(View v) {
            super(v);
            this.txtHeader = (TextView) itemView.findViewById(R.id.txtHeader);

        }
    }

    /**
     * Keeps the caller's list, so getItems returns that same list and changes to it show up on the
     * next bind.
     */
    public ConfidentialityRecyclerAdapter(Context context, ArrayList<ConfidentialityObject> items) {
        this.mContext = context;
        this.items = items;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty instead of throwing.
        return ((items != null) ? items.size() : 0);
    }

    public VxCoreObject getItem(int position) {
        return items.get(position);
    }

    public ArrayList<ConfidentialityObject> getItems() {
        return items;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Area items become headers. A null entry still gets the item type, but onBindViewHolder skips
     * null entries, so such a row keeps whatever content it already had.
     */
    @Override
    public int getItemViewType(int position) {
        VxCoreObject currentItem = items.get(position);
        if (currentItem != null) {
            if (currentItem.isArea())
                return TYPE_HEADER;
            else
                return TYPE_ITEM;
        }
        return TYPE_ITEM;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final ConfidentialityObject confidentiality_object = items.get(position);
        if (confidentiality_object != null) {
            // Makes the same choice as getItemViewType, so each cast matches the holder class that
            // onCreateViewHolder built for that position.
            switch (confidentiality_object.isArea() ? TYPE_HEADER : TYPE_ITEM) {
                case TYPE_HEADER:
                    final ViewHolderSection itemControllerSection = (ViewHolderSection) holder;
                    // The header text is set only when the type contains "security" or
                    // "monitoring"; for any other type the holder keeps its previous text.
                    if (confidentiality_object.getConfidentialityType().contains("security"))
                    {
                        itemControllerSection.txtHeader.setText(mContext.getString(R.string.area_agents_security));
                    }else if(confidentiality_object.getConfidentialityType().contains("monitoring"))
                    {
                        itemControllerSection.txtHeader.setText(mContext.getString(R.string.area_agents_monitoring));
                    }

                    int section_color = ServeurInfo.getInstance().get_app_color();
                    itemControllerSection.txtHeader.setTextColor(section_color);
                    break;
                case TYPE_ITEM:
                    final ViewHolderItem itemControllerItem = (ViewHolderItem) holder;
                    itemControllerItem.confidentility_object_name.setText(confidentiality_object.getName());
                    // detach the listener of a recycled holder so setChecked sends no request
                    itemControllerItem.confidentility_object_Switch.setOnCheckedChangeListener(null);
                    // Both branches set the name to white; only the switch state tracks the item's
                    // status.
                    if (confidentiality_object.getStatus())
                    {
                        itemControllerItem.confidentility_object_name.setTextColor(Color.WHITE);
                        itemControllerItem.confidentility_object_Switch.setChecked(true);
                    } else
                    {
                        itemControllerItem.confidentility_object_name.setTextColor(Color.WHITE);
                        itemControllerItem.confidentility_object_Switch.setChecked(false);
                    }

                    // A new listener is attached on every bind so that it captures this position's
                    // object and not one from an earlier bind of the same holder.
                    itemControllerItem.confidentility_object_Switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            String mastercontrol = "";
                            JSONParser jParser = new JSONParser();

                            // Id 1 maps to the video stream control and every other id to the VPN
                            // sync control. For example, unchecking id 1 sends "novideostream",
                            // unchecking id 2 sends "novpnsync", and checking either one sends an
                            // empty string.
                            if (confidentiality_object.getId() == 1) {
                                if (!isChecked) {
                                    mastercontrol = "novideostream";
                                } else {
                                    mastercontrol = "";
                                }
                            } else {
                                if (!isChecked) {
                                    mastercontrol = "novpnsync";
                                } else {
                                    mastercontrol = "";
                                }
                            }

                            // The request is made inside the listener, so it runs on whichever
                            // thread delivers the switch change.
                            JSONObject json_response = jParser.getJSONFromAPI(ServeurInfo.getInstance().getUri(), ServeurInfo.getInstance().getConnectionKey(),"setvxmasterctrl", 0, mastercontrol);
                            // Whether the server accepted the change is decided only by
                            // JSONParser's check of the response.
                            boolean success = jParser.confidentiality_check_setmastercontrol_send(json_response);
                            if (success)
                            {
                                 // The toast is chosen from the value that was sent, so turning
                                 // either switch back on, which sends an empty string, shows the
                                 // same enable message.
                                 if (mastercontrol.contains("novideostream"))
                                 {
                                     Toast.makeText(mContext, mContext.getString(R.string.str_confidentiality_net_access_and_videostream_disable), Toast.LENGTH_LONG).show();
                                 }else if(mastercontrol.contains("novpnsync"))
                                 {
                                     Toast.makeText(mContext, mContext.getString(R.string.str_confidentiality_net_access_disable), Toast.LENGTH_LONG).show();
                                 }else
                                 {
                                     Toast.makeText(mContext, mContext.getString(R.string.str_confidentiality_net_access_and_videostream_enable), Toast.LENGTH_LONG).show();
                                 }
                            }else
                            {
                                Toast.makeText(mContext, mContext.getString(R.string.str_confidentiality_net_access_error), Toast.LENGTH_LONG).show();
                                // The switch is still broadcasting this change, so reverting it
                                // does not call this listener again.
                                buttonView.setChecked(!isChecked);
                            }

                        }
                    });

                    // The icon is picked by a case-sensitive match on "Connectivity" or "Stream";
                    // any other type leaves the image from the holder's earlier bind.
                    if (confidentiality_object.getConfidentialityType().contains("Connectivity"))
                    {
                        Glide.with(mContext).load(R.drawable.cloud).into(itemControllerItem.confidentility_object_Image);

                    }else if(confidentiality_object.getConfidentialityType().contains("Stream"))
                    {
                        Glide.with(mContext).load(R.drawable.liveview).into(itemControllerItem.confidentility_object_Image);
                    }

                    // Headers and icons are both tinted with the app color from ServeurInfo on
                    // each bind, so a change to that color shows up as rows are rebound.
                    int color = ServeurInfo.getInstance().get_app_color();
                    itemControllerItem.confidentility_object_Image.setColorFilter(color);

                    break;
            }
        }

    }

    /**
     * Both layouts are inflated with the parent and attachToRoot set to false, so layout
     * parameters come from the RecyclerView while it stays in charge of adding the view.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_HEADER)
        {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.confidentiality_row_sections, parent, false);
            ViewHolderSection svh = new ViewHolderSection(v);
            return svh;
        } else
        {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.confidentiality_row_places, parent, false);
            ViewHolderItem cvh = new ViewHolderItem(v);
            return cvh;
        }

    }

    /**
     * Replaces the listener shared by every instance; passing null turns off click forwarding for
     * all of them.
     */
    public static void setOnItemClickListener(OnItemClickListener itemClickListener) {
        mItemClickListener = itemClickListener;
    }

    public interface OnItemClickListener {
        void onItemClick(View v, int position);
    }
}
