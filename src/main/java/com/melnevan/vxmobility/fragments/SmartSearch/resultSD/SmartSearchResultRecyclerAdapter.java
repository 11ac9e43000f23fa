/*
 * Adapts a list of smart search results to a RecyclerView grid, where each row shows the result's
 * object time in readable form and a snapshot image that Glide fetches from the server's
 * vxsnapshot CGI. Every row comes from one grid layout. A click on a row's main holder goes to a
 * single listener, stored statically and set through setOnItemClickListener, along with the row
 * view and its position. Binding reads whichever list setItems last stored.
 */
package com.melnevan.vxmobility.fragments.SmartSearch.resultSD;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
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
import com.melnevan.vxmobility.vxobjects.vxsmart.Vxsmartsearch;
import com.bumptech.glide.Glide;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class SmartSearchResultRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    private Context mContext;
    private List<Vxsmartsearch> items;
    /**
     * Static, so one listener is shared by every instance of this adapter and stays set until
     * replaced; while it is null, clicks do nothing.
     */
    private static OnItemClickListener mItemClickListener;

    private static final int TYPE_GRIDITEM = 2;


    public class ViewHolderItem extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        public LinearLayout alarmHolder = null;
        public CardView placeHolder = null;
        public ImageView alarmImage = null;
        public TextView alarmName = null;
        public TextView alarmDate = null;

        public ViewHolderItem(View view)
        {
            super(view);

            placeHolder = (CardView)view.findViewById(R.id.placeCard);
            alarmHolder = (LinearLayout) view.findViewById(R.id.mainHolder);
            alarmName = (TextView) view.findViewById(R.id.alarm_name);
            alarmDate = (TextView) view.findViewById(R.id.alarm_last_date);
            alarmImage = (ImageView) view.findViewById(R.id.alarm_photo);

            alarmHolder.setOnClickListener(this);
        }

        @Override
        public void onClick(View view)
        {
            // Reports the whole row view, not the clicked holder layout, together with the
            // holder's current adapter position.
            if(mItemClickListener != null)
                mItemClickListener.onItemClick(itemView, getPosition());
        }
    }

    public SmartSearchResultRecyclerAdapter(Context context, List<Vxsmartsearch> items){
        this.mContext = context;
        this.items = items;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the RecyclerView shows no rows.
        return (items != null ? items.size() : 0);
    }

    public VxCoreObject getItem(int i){
        return (VxCoreObject) items.get(i);
    }

    public List<Vxsmartsearch> getItems(){
        return items;
    }

    public void setItems(List<Vxsmartsearch> items)
    {
        // Only the reference is replaced; the new list is read on the next count and bind calls.
        this.items = items;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i)
    {
        Vxsmartsearch ci = null;

        ci = items.get(i);

        if(ci != null)
        {
            ViewHolderItem viewholderitem = (ViewHolderItem)viewHolder;

            viewholderitem.alarmName.setTextColor(Color.WHITE);
            viewholderitem.alarmDate.setTextColor(Color.WHITE);

            SimpleDateFormat sdfSource1 = null;
            // The source pattern expects 17 digits: four for the year, two each for month, day,
            // hour, minute and second, and three for milliseconds.
            sdfSource1 = new SimpleDateFormat("yyyyMMddHHmmssSSS");

            SimpleDateFormat sdfDestination = null;
            // Renders the full weekday name, day, full month name and year, then a 24-hour time,
            // in the device's default locale.
            sdfDestination = new SimpleDateFormat("EEEE d MMMM yyyy, HH:mm:ss");

            Date date = null;
            try {
                date = sdfSource1.parse(ci.getObjecttime());
                String strDate2 = "";
                strDate2 = sdfDestination.format(date);
                viewholderitem.alarmDate.setText(strDate2);
            } catch (ParseException e) {
                // Unparseable timestamp: show it as received
                viewholderitem.alarmDate.setText(ci.getObjecttime());
            }

            viewholderitem.placeHolder.setCardBackgroundColor(Color.BLACK);

            // The query carries the connection key plus this result's camera id, video stream, raw
            // object time and object position, so each result asks for its own snapshot.
            String uri = ServeurInfo.getInstance().getUri()+"/cgi-bin/vxsnapshot?key="+ServeurInfo.getInstance().getConnectionKey()+"&camid="+ci.getCameraid()+"&videostream="+ci.getVideostream()+"&datetime="+ci.getObjecttime()+"&objectposition="+ci.getObjectposition();
            Log.d("Recycler smart", "ci.getObjectposition() : "+ci.getObjectposition());
            // The key is replaced by asterisks only in the logged copy; the request still uses the
            // real key.
            Log.d("Recycler smart", "uri : "+uri.replace("key="+ServeurInfo.getInstance().getConnectionKey(), "key=***"));

            Glide.with(mContext).load(uri).into(viewholderitem.alarmImage);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view = null;

        // The view type is ignored, and every row uses the grid layout, which matches the single
        // type from getItemViewType.
        view = LayoutInflater.from(parent.getContext()).inflate(R.layout.alarmes_last_sd_row_grid, parent, false);

        return new ViewHolderItem(view);
    }


    public interface OnItemClickListener
    {
        void onItemClick(View view, int position);
    }

    /**
     * Sets the listener notified when an item is clicked.
     * @param itemClickListener The listener to notify
     */
    public static void setOnItemClickListener(OnItemClickListener itemClickListener)
    {
        mItemClickListener = itemClickListener;
    }

    // Return the stable ID for the item at position

    @Override
    public long getItemId(int i){
        // The id is just the position, so an item's id changes when entries before it are inserted
        // or removed.
        return i;
    }

    @Override
    public int getItemViewType(int position)
    {
        return TYPE_GRIDITEM;
    }
}
