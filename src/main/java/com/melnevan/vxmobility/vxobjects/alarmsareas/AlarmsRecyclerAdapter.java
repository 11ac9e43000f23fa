/*
 * Each entry's isArea flag decides its row type, and the grid flag switches alarm rows to a second
 * layout while keeping the same holder class. onBindViewHolder fills a header with the area name
 * in the app color, or an alarm card with its name, last alarm time and a snapshot image loaded by
 * Glide from a server URL. Clicks on alarm rows go to one listener kept in a static field and
 * shared by all instances.
 */
package com.melnevan.vxmobility.vxobjects.alarmsareas;

import android.content.Context;
import android.graphics.Color;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.melnevan.vxmobility.R;
import com.melnevan.vxmobility.vxobjects.ServeurInfo;
import com.melnevan.vxmobility.vxobjects.VxCoreObject;
import com.melnevan.vxmobility.vxobjects.areas.Areas;
import com.bumptech.glide.Glide;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Alarm list grouped under area headers. An Areas object gives a header row and an Alarms object
 * gives an alarm card. Grid mode uses the card layout for every alarm row.
 */
public class AlarmsRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The caller's list, held without copying; area entries must be Areas objects and all others
     * Alarms objects, since onBindViewHolder casts to these.
     */
    private ArrayList<VxCoreObject> items;
    private Context mContext;
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;
    private static final int TYPE_GRIDITEM = 2;
    private boolean isGridView = false;

    /**
     * Static: the last listener set applies to every instance of this adapter.
     */
    private static OnItemClickListener mItemClickListener;

    public AlarmsRecyclerAdapter(Context context, ArrayList<VxCoreObject> items){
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
    public VxCoreObject getItem(int position){
        return  items.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    public ArrayList<VxCoreObject> getItems(){
        return items;
    }

    /**
     * Read by getItemViewType, so rows already on screen keep their layout until the list rebinds
     * them.
     */
    public void setGridView(boolean isGrid){
        isGridView = isGrid;
    }
    @Override
    public int getItemViewType(int position) {

        VxCoreObject iObj = items.get(position);
        // In grid mode every row that is not an area gets TYPE_GRIDITEM.
        if (isGridView && (iObj == null || !iObj.isArea())) {
            return TYPE_GRIDITEM;
        }else{
            if (iObj != null) {
                return iObj.isArea() ? TYPE_HEADER : TYPE_ITEM;
            }
        }


        // A null entry outside grid mode counts as an item row; onBindViewHolder skips it.
        return TYPE_ITEM;
    }

    public class ViewHolderSection extends RecyclerView.ViewHolder {
        public TextView txtHeader;

        public ViewHolderSection(View v) {
            super(v);
            txtHeader = (TextView)v.findViewById(R.id.txtHeader);
        }
    }

    /**
     * Used for both the list and the grid layouts, so each must contain the same view ids.
     */
    public class ViewHolderItem extends RecyclerView.ViewHolder implements View.OnClickListener{

        private CardView alarm_cardview;
        public TextView alarmName;
        public TextView alarmDate;
        public ImageView alarmImage;
        public ViewGroup alarmHolder;

        public ViewHolderItem(View v) {
            super(v);
            alarm_cardview  = (CardView) v.findViewById(R.id.alarm_cardview);
            // Compat padding adds room for the card shadow, so the card measures the same across
            // platform versions.
            alarm_cardview.setUseCompatPadding(true);
            alarm_cardview.setPreventCornerOverlap(false);
            alarmHolder = (ViewGroup)v.findViewById(R.id.mainHolder);
            alarmName  = (TextView)v.findViewById(R.id.alarm_name);
            alarmDate = (TextView)v.findViewById(R.id.alarm_last_date);
            alarmImage = (ImageView)v.findViewById(R.id.alarm_photo);

            // Clicks are taken on mainHolder and passed on with the holder's position at click
            // time.
            alarmHolder.setOnClickListener(this);
        }
        @Override
        public void onClick(View v) {
            if (mItemClickListener != null) {
                mItemClickListener.onItemClick(itemView, getPosition());
            }
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        VxCoreObject iObj = items.get(position);
        if (iObj != null) {
            if (iObj.isArea()) {
                Areas item = (Areas) iObj;
                ViewHolderSection sectionViewHolder = (ViewHolderSection) holder;
                sectionViewHolder.txtHeader.setText(item.getName());
                int appColor = ServeurInfo.getInstance().get_app_color();
                sectionViewHolder.txtHeader.setTextColor(appColor);

            }else {
                Alarms item = (Alarms) iObj;
                ViewHolderItem _holder = (ViewHolderItem) holder;
                _holder.alarmName.setText(item.getName());
                // The name color is reset to white on every bind because holders are recycled; the
                // no-alarm branch below turns it grey.
                _holder.alarmName.setTextColor(Color.WHITE);
                // A last-alarm value beginning with eight zeros is treated as no alarm recorded:
                // grey name, empty date and the novideo placeholder.
                if(item.getLastAlarm().startsWith("00000000") ){
                    _holder.alarmName.setTextColor(Color.GRAY);
                    _holder.alarmDate.setText("");
                    _holder.alarmImage.setImageResource(R.drawable.novideo);

                }else{
                    _holder.alarmDate.setTextColor(Color.WHITE);
                    // The readable date is used only when the server reported an API version and
                    // isApiVersion holds; otherwise the raw last-alarm string is shown.
                    if( ServeurInfo.getInstance().getApiVersion() != null && ServeurInfo.getInstance().isApiVersion() )
                        _holder.alarmDate.setText(item.getLastAlarmFormat("EEEE d MMMM yyyy, HH:mm:ss"));
                    else
                        _holder.alarmDate.setText(item.getLastAlarm());

                    // Flag 0 is Base64.DEFAULT, which ends the output with a newline; substring
                    // removes it before the string is reversed to form the view parameter.
                    String snapshot = "alarm=" + item.getId();
                    String key = Base64.encodeToString(snapshot.getBytes(), 0);
                    key = key.substring(0, key.indexOf("\n"));
                    String newkey = new StringBuilder(key).reverse().toString();
                    String urlMjpegView;
                    String now = "";

                    // now changes every minute, so the image URL, and Glide's cache key for it,
                    // changes with it and a fresh snapshot is requested.
                    now = new SimpleDateFormat("yyyyMMddHHmm").format(new Date());

                    urlMjpegView = ServeurInfo.getInstance().getUri() + "/bin/alarm_m.php?view=" + newkey + "&now="+now+"&key=" +
                            ServeurInfo.getInstance().getConnectionKey();
                    Glide.with(mContext).load(urlMjpegView).into(_holder.alarmImage);
                }

            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemView;
        // TYPE_GRIDITEM and TYPE_ITEM both yield ViewHolderItem and differ only in the inflated
        // layout.
        if (viewType == TYPE_HEADER) {
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.alarmes_row_sections, parent, false);
            return new AlarmsRecyclerAdapter.ViewHolderSection(itemView);
        } else if (viewType == TYPE_GRIDITEM) {
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.alarmes_row_places_grid, parent, false);
            return new AlarmsRecyclerAdapter.ViewHolderItem(itemView);
        }else {
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.alarmes_row_places, parent, false);
            return new AlarmsRecyclerAdapter.ViewHolderItem(itemView);
        }
    }

    /**
     * Static setter: replaces the shared listener for all instances.
     */
    public static void setOnItemClickListener(final OnItemClickListener mItemClickListener) {
        AlarmsRecyclerAdapter.mItemClickListener = mItemClickListener;
    }


    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }


}
