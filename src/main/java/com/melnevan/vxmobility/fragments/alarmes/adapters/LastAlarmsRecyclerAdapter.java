/*
 * Shows the latest alarm logs as grid cards, each with the alarm name, its start time, a red or
 * green card colour taken from the view time, and a snapshot thumbnail loaded through Glide.
 * Unlike AlarmsSDRecyclerAdapter, it always colours the card and always builds the URL with the
 * session key, with no API version check. Each time the last position is bound, that position is
 * reported to an OnBottomReachedListener. setItems swaps the backing list as a whole, and row
 * clicks go to one static listener shared across instances.
 */
package com.melnevan.vxmobility.fragments.alarmes.adapters;

import android.content.Context;
import android.graphics.Color;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.melnevan.vxmobility.R;
import com.melnevan.vxmobility.vxobjects.ServeurInfo;
import com.melnevan.vxmobility.vxobjects.VxCoreObject;
import com.melnevan.vxmobility.vxobjects.alarmsareas.AlarmLog;
import com.bumptech.glide.Glide;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class LastAlarmsRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<AlarmLog> items;
    private Context mContext;
    /**
     * Static, so setting it through any instance replaces the click listener for all
     * LastAlarmsRecyclerAdapter instances.
     */
    private static OnItemClickListener mItemClickListener;
    private static final int TYPE_GRIDITEM = 2;
    
    /**
     * Optional; when it is null, binding the last row does nothing extra.
     */
    private OnBottomReachedListener onBottomReachedListener;

    public LastAlarmsRecyclerAdapter(Context aContext, List<AlarmLog> aItems) {
        this.mContext = aContext;
        this.items = aItems;
    }

    @Override
    public int getItemCount() {
        return (null != items ? items.size() : 0);
    }

    public VxCoreObject getItem(int aPosition) {
        return items.get(aPosition);
    }
    
    public List<AlarmLog> getItems(){
    	return items;
    }

    /**
     * Swaps the reference only; getItemCount follows the new list at once, but the caller must
     * notify the adapter for RecyclerView to redraw.
     */
    public void setItems(List<AlarmLog> aItems) { this.items = aItems; }
	
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                // A null entry skips all view updates, leaving whatever the recycled holder showed
                // before.
                AlarmLog object = items.get(position);
                if (object != null) {
                    // Safe because onCreateViewHolder only creates ViewHolderItem.
                    ViewHolderItem vhi = (ViewHolderItem)holder;
                    vhi.alarmName.setText(object.getName());
                    vhi.alarmName.setTextColor(Color.WHITE);
                    vhi.alarmDate.setTextColor(Color.WHITE);
                    vhi.alarmDate.setText(object.getStartTimeFormat());


                    // A view time starting with "00000000" gives a red card, and any other value
                    // gives a green one.
                    if(object.getViewTime().startsWith("00000000")) {
                       vhi.placeHolder.setCardBackgroundColor(Color.RED);
                    } else {
	                    vhi.placeHolder.setCardBackgroundColor(Color.GREEN);
                    }
                    String alarmParam = "alarmid=" + object.getAlarmId();
                    String base64 = Base64.encodeToString(alarmParam.getBytes(), Base64.DEFAULT);
                    String unencrypted  = base64.substring(0,base64.indexOf("\n"));
                    String checksum = new StringBuilder(unencrypted).reverse().toString();
                    Date rightNow = new Date();
	                SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmm");
	                String dateString = formatter.format(rightNow);
	                // Joins the server URI, the alarm id parameter, the log's time id, thumb=1 and
	                // the connection key as session_id; for alarm 42 the query starts
	                // alarmid=42&timeid=.
	                String imgUrl = ServeurInfo.getInstance().getUri()+"/bin/alarmsnapshot.php?"+alarmParam+"&timeid="+object.getTimeId()+"&thumb=1&session_id="+ServeurInfo.getInstance().getConnectionKey();
                    Glide.with(mContext)
                            .load(imgUrl)
                            .into(vhi.alarmImage);
                }
            // Checked outside the null test, so it fires even when the last entry is null. With 20
            // items, binding position 19 calls the listener with 19, and it fires again each time
            // that row is rebound.
            if(position == items.size()-1){
	            if(onBottomReachedListener != null)
	                onBottomReachedListener.onBottomReached(position);
            }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // The viewType is ignored because getItemViewType returns the same constant for every
        // position.
        View viewList = LayoutInflater.from(parent.getContext()).inflate(R.layout.alarmes_last_sd_row_grid, parent, false);
            return new ViewHolderItem(viewList);

    }

    public static void setOnItemClickListener(OnItemClickListener onItemClickListener){
    	mItemClickListener = onItemClickListener;
    }
    
    public void setOnBottomReachedListener(OnBottomReachedListener onBottomReachedListener){
         
        this.onBottomReachedListener = onBottomReachedListener;
         
    }

    public class ViewHolderItem extends RecyclerView.ViewHolder implements View.OnClickListener {

        public LinearLayout alarmHolder;
    	public TextView alarmName;
    	public TextView alarmDate;
        public CardView placeHolder;
    	
    	public ImageView alarmImage;

        public ViewHolderItem(View v) {
            super(v);

            placeHolder = (CardView)v.findViewById(R.id.placeCard);
            alarmHolder = (LinearLayout)v.findViewById(R.id.mainHolder);
    		alarmName = (TextView) v.findViewById(R.id.alarm_name);
    		alarmDate = (TextView) v.findViewById(R.id.alarm_last_date);
    		alarmImage = (ImageView) v.findViewById(R.id.alarm_photo);

            // Clicks are caught only on the main holder layout, yet the listener receives the
            // whole item view.
            alarmHolder.setOnClickListener(this);

        }

        @Override
        public void onClick(View v) {
            if(mItemClickListener != null){
                mItemClickListener.onItemClick(itemView, getPosition());
            }
        }


    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they shift whenever setItems supplies a differently ordered
        // list.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return TYPE_GRIDITEM;
    }

    // Define the listener interface
    public interface OnItemClickListener {
        public void onItemClick(View itemView, int position);
    }

}
