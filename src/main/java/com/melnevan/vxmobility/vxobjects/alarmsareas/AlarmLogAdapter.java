/*
 * ArrayAdapter that shows the log entries of a single alarm as rows titled with the formatted
 * start time. The first three rows also load a snapshot image from the server through Glide, using
 * the alarm id given to the constructor and each entry's time id. getCount and getItem read the
 * stored list, which is the same list passed to the ArrayAdapter superclass.
 */
package com.melnevan.vxmobility.vxobjects.alarmsareas;

import android.content.Context;
import android.content.res.Configuration;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnevan.vxmobility.R;
import com.melnevan.vxmobility.vxobjects.ServeurInfo;
import com.bumptech.glide.Glide;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AlarmLogAdapter extends ArrayAdapter<AlarmLog> {

    private LayoutInflater inflater;
    private ArrayList<AlarmLog> items;
    private int alarmId;
    private Context context;

    public AlarmLogAdapter (Context context, List<AlarmLog> objects, int alarmId) {
        super(context, 0, objects);
        // The cast requires the caller to pass an ArrayList; any other List implementation throws
        // ClassCastException here.
        this.items = (ArrayList)objects;
        this.alarmId = alarmId;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public AlarmLog getItem(int position) {
        return this.items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
    public ArrayList<AlarmLog> getList(){
        return this.items;
    }


    @Override
    public View getView(int pos, View v, ViewGroup parent) {

        AlarmLog alarmlog = this.items.get(pos);


        if (alarmlog != null) {
            // layout item
            v = inflater.inflate(R.layout.item_alarm_sd, null);
            TextView titre = (TextView) v.findViewById(R.id.titleAlarm);
            ImageView image = (ImageView) v.findViewById(R.id.list_image);

            // The title is the start time in readable form, or an empty string if it does not
            // parse.
            titre.setText(alarmlog.getStartTimeFormat());
            // set no image
            image.setImageBitmap(null);
            // Only positions 0 to 2 fetch a snapshot; rows from position 3 on keep the cleared
            // image.
            if( pos < 3 ) {
                // set content
                String snapshot = "alarmid=" + this.alarmId;
                String key = Base64.encodeToString(snapshot.getBytes(), 0);
                key = key.substring(0, key.indexOf("\n"));
                String vid = new StringBuilder(key).reverse().toString();
                String live = "";
                String now = "";

                now = new SimpleDateFormat("yyyyMMddHHmm").format(new Date());

                if( (parent.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) ==Configuration.SCREENLAYOUT_SIZE_LARGE  ){
                    // Every screen-size branch requests the thumbnail (thumb=1) from
                    // alarmsnapshot.php with the alarm id and this row's time id.
                    live = ServeurInfo.getInstance().getUri() + "/bin/alarmsnapshot.php?" + snapshot + "&timeid=" + items.get( pos ).getTimeId() + "&thumb=1";
                } else if((parent.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) ==Configuration.SCREENLAYOUT_SIZE_XLARGE) {
                    live = ServeurInfo.getInstance().getUri() + "/bin/alarmsnapshot.php?" + snapshot + "&timeid=" + items.get( pos ).getTimeId() + "&thumb=1";
                }else{
                    live = ServeurInfo.getInstance().getUri() + "/bin/alarmsnapshot.php?" + snapshot + "&timeid=" + items.get( pos ).getTimeId() + "&thumb=1";
                }
                // Glide fetches the URL in the background and sets the result on the row's
                // ImageView.
                Glide.with(context).load(live).into(image);
            }

        }
        return v;
    }

}
