/*
 * Shows a list of alarm logs as a grid of cards in a RecyclerView, each card holding the alarm's
 * start time and a snapshot thumbnail fetched from the server held by ServeurInfo. RecyclerView
 * calls onCreateViewHolder to inflate one row layout into a ViewHolderItem, then onBindViewHolder
 * to fill that holder from the AlarmLog at the same position. When the server reports an API
 * version, the card is coloured from the log's view time and the thumbnail is loaded through Glide
 * with the connection key. Otherwise the card colour is not touched and ImageDownloader fetches
 * the image without that key. Row clicks go to one listener stored statically and shared by every
 * instance.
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
import com.melnevan.vxmobility.vxobjects.imageload.ImageDownloader;
import com.bumptech.glide.Glide;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class AlarmsSDRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Kept by reference as passed to the constructor; it may be null, in which case getItemCount
     * reports zero rows.
     */
    private List<AlarmLog> items;
    private Context mContext;
    /**
     * Static, so calling setOnItemClickListener on any instance replaces the listener for every
     * AlarmsSDRecyclerAdapter and every holder they created.
     */
    private static OnItemClickListener mItemClickListener;
    private boolean isGridView = false;
    
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;
    private static final int TYPE_GRIDITEM = 2;

    public AlarmsSDRecyclerAdapter(Context aContext, List<AlarmLog> aItems) {
        this.mContext = aContext;
        this.items = aItems;
    }

    @Override
    public int getItemCount() {
        return (null != items ? items.size() : 0);
    }

    /**
     * No bounds check: a position outside the list throws, and a null list throws
     * NullPointerException.
     */
    public VxCoreObject getItem(int aPosition) {
        return items.get(aPosition);
    }
    
    public List<AlarmLog> getItems(){
    	return items;
    }
    
    public void setGridView(boolean isGrid){
    	isGridView = isGrid;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// A null entry is skipped entirely, so a recycled holder keeps the date, colour and image
		// it last showed.
		AlarmLog object = items.get(position);
            if (object != null) {
                // The cast holds because onCreateViewHolder only ever creates ViewHolderItem.
                ViewHolderItem vhi = (ViewHolderItem)holder;
                vhi.alarmDate.setTextColor(Color.WHITE);
                vhi.alarmDate.setText(object.getStartTimeFormat());
	            // Both the API version and isApiVersion must pass; otherwise the card colour is
	            // left as the layout or the previous binding set it.
	            if(ServeurInfo.getInstance().getApiVersion() != null && ServeurInfo.getInstance().isApiVersion()){
                    // A view time beginning with "00000000" turns the card red, and any other
                    // value turns it green.
                    if(object.getViewTime().startsWith("00000000")) {
                       vhi.placeHolder.setCardBackgroundColor(Color.RED);
                    } else {
	                    vhi.placeHolder.setCardBackgroundColor(Color.GREEN);
                    }
	            }
	            // Reused below as the start of the snapshot URL's query string; for example, alarm
	            // id 42 gives alarmid=42.
	            String alarmParam = "alarmid=" + object.getAlarmId();
	            String base64 = Base64.encodeToString(alarmParam.getBytes(), Base64.DEFAULT);
	            String unencrypted  = base64.substring(0,base64.indexOf("\n"));
	            String checksum = new StringBuilder(unencrypted).reverse().toString();
			    Date rightNow = new Date();
			    SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmm");
			    String dateString = formatter.format(rightNow);
			    // Same condition as the colour check: it chooses between Glide with the session
			    // key and the ImageDownloader path without it.
			    if((ServeurInfo.getInstance().getApiVersion() != null && ServeurInfo.getInstance().isApiVersion())){
				    //Clé mobile
				    String imgUrl = ServeurInfo.getInstance().getUri()+"/bin/alarmsnapshot.php?"+alarmParam+"&timeid="+object.getTimeId()+"&thumb=1&session_id="+ServeurInfo.getInstance().getConnectionKey();
				    Glide.with(mContext)
						 .load(imgUrl)
						 .into(vhi.alarmImage);
			    } else {
			    	//l'ancien
				    String imgUrl = ServeurInfo.getInstance().getUri()+"/bin/alarmsnapshot.php?"+alarmParam+"&timeid="+object.getTimeId()+"&thumb=1";
				    ImageDownloader.getInstance().download(imgUrl, vhi.alarmImage);
			    }
            }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // The viewType is ignored, since getItemViewType returns one constant for every position.
        View viewLayout = LayoutInflater.from(parent.getContext()).inflate(R.layout.alarmes_sd_row_grid, parent, false);
            return new ViewHolderItem(viewLayout);

    }

    public static void setOnItemClickListener(OnItemClickListener onItemClickListener){
    	mItemClickListener = onItemClickListener;
    }


    public class ViewHolderItem extends RecyclerView.ViewHolder implements View.OnClickListener {

        public LinearLayout alarmHolder;
    	public TextView alarmDate;
        public CardView placeHolder;
    	public ImageView alarmImage;

        public ViewHolderItem(View v) {
            super(v);

            placeHolder = (CardView)v.findViewById(R.id.placeCard);
            alarmHolder = (LinearLayout)v.findViewById(R.id.mainHolder);
            alarmDate = (TextView) v.findViewById(R.id.alarm_last_date);
            alarmImage = (ImageView) v.findViewById(R.id.alarm_photo);

            // Only the main holder layout reacts to clicks, not the whole item view.
            alarmHolder.setOnClickListener(this);

        }

        @Override
        public void onClick(View v) {
            // Nothing happens until a listener is set; the position comes from the holder at click
            // time.
            if(mItemClickListener != null){
                mItemClickListener.onItemClick(itemView , getPosition());
            }
        }

    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so an item's id changes when items before it are inserted or
        // removed.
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
