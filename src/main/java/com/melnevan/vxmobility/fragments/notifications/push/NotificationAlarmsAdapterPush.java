/*
 * Shows alarms grouped under area headers as a RecyclerView list, each alarm row having a switch
 * that adds or removes its id from a push-notification filter. The adapter keeps the filter as a
 * list of id strings, seeded from a space-separated string and changed by the row switches. A
 * switch click may first ask the user to save the current server as a favorite, then toggles the
 * id under a lock on the adapter. A Timer then starts a thread that joins the ids, posts them with
 * a token through JSONParser.setPushAlarmFilter, and reports the result on the main thread by
 * toast while restoring the switch.
 */
package com.melnevan.vxmobility.fragments.notifications.push;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.Build;
import android.os.Handler;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.melnevan.vxmobility.R;
import com.melnevan.vxmobility.vxobjects.Logger;
import com.melnevan.vxmobility.vxobjects.ServeurInfo;
import com.melnevan.vxmobility.vxobjects.VxCoreObject;
import com.melnevan.vxmobility.vxobjects.alarmsareas.Alarms;
import com.melnevan.vxmobility.vxobjects.areas.Areas;
import com.melnevan.vxmobility.vxobjects.favoris.Favoris;
import com.melnevan.vxmobility.vxobjects.json.JSONParser;
import com.bumptech.glide.Glide;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rows are either Areas section headers or Alarms entries; getItemViewType and onCreateViewHolder
 * pick between the two holder classes, and onBindViewHolder casts each item to match.
 */
public class NotificationAlarmsAdapterPush extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;


    /**
     * Mixed list of Areas and Alarms in display order; may be null, which getItemCount reports as
     * zero rows.
     */
    private ArrayList<VxCoreObject> items;
    /**
     * Static, so one listener is shared by every instance of this adapter and outlives any single
     * list.
     */
    private static OnItemClickListener mItemClickListener;
    /**
     * Alarm ids, as strings, whose push notifications are on; onBindViewHolder, apply_switch, the
     * cancel button and send_filter_task all read or change it, and the changes and the read in
     * send_filter_task are made while holding the adapter's own lock.
     */
    private ArrayList<String> filtered_items = null;
    /**
     * Holds the most recently scheduled send; each new switch action replaces it with a fresh
     * TimerTask.
     */
    private TimerTask task = null;
    private Timer send_filter_timer = null;
    private Context mContext;

    /**
     * When it contains "mail", send_filter_task sends this string itself as the token instead of
     * the Firebase token.
     */
    private String notification_type = null;

    /**
     * Splits filter_list on spaces into filtered_items; "12 34" gives ids "12" and "34", a
     * one-character string such as "7" is kept whole, and null gives an empty list.
     */
    public NotificationAlarmsAdapterPush(Context context, ArrayList<VxCoreObject> items,String filter_list, String type) {
        Logger.e(false,"ALarmes ADAPTER PUSH","NotificationAlarmsAdapterPush : notification_type : " + type);
        mContext = context;
        this.items = items;
        notification_type = type;

        if(filter_list!=null){
            String[] list_filtered_items;
            // An empty string falls into the else branch, so the list then holds one empty-string
            // entry rather than none.
            if(filter_list.length()>1)
                list_filtered_items= filter_list.split(" ");
            else
                list_filtered_items= new String[]{filter_list};
            filtered_items = new ArrayList<>(Arrays.asList(list_filtered_items));
        }
        else{
            filtered_items= new ArrayList<>();
        }
    }

    /**
     * Replaces the filter list using the same parsing as the constructor; it does not touch the
     * checked state of alarms already bound.
     */
    public void setFiltered_items(String filter_list){
        if(filter_list!=null){
            String[] list_filtered_items;
            if(filter_list.length()>1)
                list_filtered_items= filter_list.split(" ");
            else
                list_filtered_items= new String[]{filter_list};
            filtered_items = new ArrayList<>(Arrays.asList(list_filtered_items));
        }
        else{
            filtered_items= new ArrayList<>();
        }
    }

    public int getItemCount() {
        return (items != null ? items.size() : 0);
    }

    public VxCoreObject getItem(int position){
        return items.get(position);
    }

    public ArrayList<VxCoreObject> getItems(){
        return items;
    }

    public ArrayList<String> getFiltered_items(){
        return filtered_items;
    }

    public void setItems(ArrayList<VxCoreObject> individuals){
        items = individuals;
    }

    /**
     * Areas rows report TYPE_HEADER; any other item reports its position, which onCreateViewHolder
     * treats as an alarm row whenever it differs from TYPE_HEADER.
     */
    @Override
    public int getItemViewType(int position) {
        VxCoreObject item = getItem(position);
        if(item!=null) {
            if(item.isArea())
                return TYPE_HEADER;
            else
                return position;
        }
        return position;
    }


    /**
     * Header rows get the area name in the app color; alarm rows get a name, a thumbnail loaded
     * from the server and a switch whose click starts the favorite check and filter send.
     */
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder,int position) {
        VxCoreObject item = getItem(position);
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity)mContext).getWindowManager().getDefaultDisplay().getMetrics(dm);
        double inch = Math.sqrt(Math.pow(dm.widthPixels/dm.xdpi,2) + Math.pow(dm.heightPixels/dm.ydpi,2));



        if(item!=null) {
            if (item.isArea()) {
                final Areas section = (Areas) item;
                ViewHolderSection itemHolder = (ViewHolderSection) holder;

                itemHolder.txtHeader.setText(section.getName());
                int color = ServeurInfo.getInstance().get_app_color();
                itemHolder.txtHeader.setTextColor(color);

            } else {
                final Alarms current_element = (Alarms)item;
                final ViewHolderItem _holder = (ViewHolderItem)holder;
                final int alarm_id = current_element.getId();
                current_element.getLastAlarm();
                Logger.e(false,"Notification adapter","Binded ID : " + alarm_id);

                Logger.e(false,"Notification adapter","ci.getLastAlarm() : " + current_element.getLastAlarm());

                // Marks the alarm checked when its id is in the filter; this only ever sets the
                // flag, so an alarm already checked stays checked here.
                if(filtered_items.contains(String.valueOf(alarm_id))){
                    current_element.setChecked(true);
                }

                _holder.notificationName.setText(current_element.getName());
                _holder.notificationName.setTextColor(Color.WHITE);
                // Alarms whose last log starts with eight zeros are shown greyed, with the fixed
                // novideo image and a disabled switch, and get no click listener.
                if (current_element.getlastAlarmLog().startsWith("00000000")) {
                    _holder.notificationName.setTextColor(Color.GRAY);

                    _holder.notificationImage.setImageResource(R.drawable.novideo);
                    _holder.notificationSwitch.setEnabled(false);
                }
                else {
                    // The image request identifies the alarm by "alarm=<id>" encoded as Base64 and
                    // then reversed.
                    String hash_string = "alarm=" + current_element.getId();
                    String base64 = Base64.encodeToString(hash_string.getBytes(), Base64.DEFAULT);
                    // Base64.DEFAULT ends its output with a newline; cutting at the first one
                    // keeps only the encoded text, which for an input this short is one line.
                    int index_line_return = base64.indexOf("\n");
                    String substring_base64 = base64.substring(0, index_line_return);
                    String substring_base64_reverted = new StringBuilder(substring_base64).reverse().toString();



                    // The current time down to the minute goes into the URL as now, so the same
                    // alarm gets a new URL each minute.
                    Date date = new Date();
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmm");
                    String now = dateFormat.format(date);


                    String myUrl = ServeurInfo.getInstance().getUri()
                            + "/bin/alarm_m.php?view="
                            + substring_base64_reverted
                            + "&now=" + now
                            + "&key=" + ServeurInfo.getInstance().getConnectionKey();

                    Glide.with(mContext).load(myUrl).into(_holder.notificationImage);

                    // The switch is only set on here, not off, so a row showing an unchecked alarm
                    // keeps whatever checked state its view already had.
                    if (current_element.isChecked()) {
                        _holder.notificationSwitch.setChecked(true);
                    }
                    _holder.notificationSwitch.setEnabled(true);
                    _holder.notificationSwitch.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Logger.e(false, "ALarmes ADAPTER PUSH ", "Click on notification switch");

                            // Hides the switch behind a progress bar until the send finishes;
                            // every exit path below, including the error toast, shows the switch
                            // again.
                            _holder.notificationSwitch.setVisibility(View.GONE);
                            _holder.notificationProgressbar.setVisibility(View.VISIBLE);


                            // Without a current server nothing is sent and the switch is put back
                            // to the alarm's stored checked state.
                            if (ServeurInfo.getInstance().getServeur_actuel() != null) {
                                int favoris_id = Favoris.checkFavoris(ServeurInfo.getInstance().getServeur_actuel(), (Activity) mContext);
                                Logger.e(false, "ALarmes ADAPTER PUSH ", "Serveur actuel : " + ServeurInfo.getInstance().getServeur_actuel().getUrl());
                                Logger.e(false, "ALarmes ADAPTER PUSH", "Favoris existe : " + favoris_id);
                                // When the current server is not yet saved as a favorite, a dialog
                                // asks for a name before the filter is changed; otherwise the
                                // toggle is applied at once.
                                if (favoris_id == -1 && ServeurInfo.getInstance().getServeur_actuel().getUrl() != null) {
                                    Logger.e(false, "FragmentFAVORIS", "Enregistrement de favoris");

                                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

                                    LayoutInflater li = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                    // custom dialog
                                    View customView = li.inflate(R.layout.dialog_new_favorite,
                                            (ViewGroup) ((Activity) mContext).findViewById(R.id.layout_root));

                                    // Init title
                                    TextView title = (TextView) customView.findViewById(R.id.title);
                                    title.setText(R.string.str_push_new_favorite_register);

                                    TextView info = (TextView) customView.findViewById(R.id.txtview);
                                    info.setText(R.string.favorite_register);

                                    final EditText input = (EditText) customView.findViewById(R.id.favorite_name);

                                    // Prefills the favorite name with the server name when there
                                    // is one, otherwise with the server URL.
                                    if(ServeurInfo.getInstance().getServName()!=null && ! ServeurInfo.getInstance().getServName().isEmpty())
                                        input.setText(ServeurInfo.getInstance().getServName());
                                    else
                                        input.setText(ServeurInfo.getInstance().getServeur_actuel().getUrl());

                                    builder.setView(customView);
                                    // Not cancelable, so the dialog can only close through OK or
                                    // Cancel, both of which restore the row state.
                                    builder.setCancelable(false);

                                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Saves the favorite under the typed name and then
                                            // applies the toggle just as when a favorite already
                                            // exists.
                                            Favoris.registerFavoris(ServeurInfo.getInstance().getServeur_actuel(), -1, input.getText().toString(), (Activity) mContext);

                                            apply_switch(_holder,alarm_id,current_element);
                                        }
                                    });
                                    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                            // Cancelling turns the switch off and, if any ids were
                                            // filtered, clears them all and sends the empty filter
                                            // after 300 ms.
                                            _holder.notificationSwitch.setChecked(false);
                                            _holder.notificationSwitch.setVisibility(View.VISIBLE);
                                            _holder.notificationProgressbar.setVisibility(View.GONE);

                                            if (filtered_items.size() > 0) {
                                                synchronized (NotificationAlarmsAdapterPush.this) {
                                                    filtered_items.clear();
                                                }
                                                final Timer timer = new Timer();
                                                task = new TimerTask() {
                                                    public void run() {
                                                        send_filter_task(_holder);
                                                        timer.cancel();
                                                    }
                                                };
                                                timer.schedule(task, 300);
                                            }

                                        }
                                    });
                                    AlertDialog ad = builder.create();
                                    ad.show();

                                    // Button colors are set after show because getButton only
                                    // returns the buttons once the dialog has been created and
                                    // shown.
                                    ad.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mContext, R.color.current_theme_text_color));
                                    ad.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(mContext, R.color.current_theme_text_color));
                                }
                                else
                                    apply_switch(_holder,alarm_id,current_element);
                            }
                            else {
                                _holder.notificationSwitch.setChecked(current_element.isChecked());
                                _holder.notificationSwitch.setVisibility(View.VISIBLE);
                                _holder.notificationProgressbar.setVisibility(View.GONE);
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Toggles alarm_id in the filter according to the alarm's stored checked flag rather than the
     * switch's own state, then schedules send_filter_task on a new Timer after 400 ms.
     */
    private void apply_switch(ViewHolderItem holder,int alarm_id,Alarms current_element){
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity)mContext).getWindowManager().getDefaultDisplay().getMetrics(dm);
        double inch_screen = Math.sqrt(Math.pow(dm.widthPixels/dm.xdpi,2) + Math.pow(dm.heightPixels/dm.ydpi,2));

        Logger.e(false,"ALarmes ADAPTER PUSH","onCheckedChanged");

        Logger.v(mContext, "NOTIFICATIONS", "Click event : " + holder.notificationSwitch.isChecked(),ServeurInfo.getInstance().get_is_debug());
        // Add filtered alarm to list
        synchronized (this) {
            // Unchecked alarms are added and checked; checked ones are removed and unchecked, so
            // the stored flag and list membership flip together inside one lock.
            if(! current_element.isChecked()) {
                Logger.e(false,"ALarmes ADAPTER PUSH","filtered_items add : " + alarm_id);
                filtered_items.add(String.valueOf(alarm_id));
                current_element.setChecked(true);
            }
            else {
                Logger.e(false,"ALarmes ADAPTER PUSH","filtered_items remove : " + alarm_id);
                filtered_items.remove(String.valueOf(alarm_id));
                current_element.setChecked(false);
            }
        }
        final Timer timer = new Timer();
        // The task cancels its own Timer after running once, so each toggle's timer thread ends
        // after the single send.
        task = new TimerTask() {
            public void run() {
                send_filter_task(holder);
                timer.cancel();
            }
        };


        timer.schedule(task, 400);

    }

    /**
     * Runs the network call on a new thread, reading filtered_items only when it starts, so
     * toggles made during the delay before it are included.
     */
    private void send_filter_task(final ViewHolderItem _holder){
        Thread sending_thread = new Thread(new Runnable() {
            @Override
            public void run() {

                String filter="";
                synchronized (NotificationAlarmsAdapterPush.this) {
                    // Joins the ids with a trailing space each, e.g. ids "12" and "34" give "12 34
                    // ".
                    for (String alarm_id : filtered_items) {
                        filter += alarm_id;
                        filter += " ";
                    }
                }
                // Removes the last space: in "12 34 " it is at index 5, begin is "12 34" and end
                // is empty, giving "12 34"; an empty list gives "" with no space and is sent as
                // is.
                int char_position = filter.lastIndexOf(" ");
                if(char_position!=-1){
                    String begin = filter.substring(0,char_position);
                    String end = filter.substring(char_position+1);
                    filter = begin + end;
                }

                JSONParser jsLoader = new JSONParser();
                String token;
                if(notification_type!=null && notification_type.contains("mail")) {
                    token = notification_type;
                }
                else
                    token = FirebaseInstanceId.getInstance().getToken();

                FirebaseApp.initializeApp(mContext);

                Logger.e(false,"ALarmes ADAPTER PUSH","setPushAlarmFilter : " + filter);
                Logger.e(false,"ALarmes ADAPTER PUSH","send_filter_task : token : " + token);
                // A null response or a missing vx_returncode throws, and both are caught below and
                // shown as a send error.
                JSONObject json = jsLoader.setPushAlarmFilter(ServeurInfo.getInstance().getUri(), ServeurInfo.getInstance().getConnectionKey(), token, filter);
                try {
                    final String return_str = json.getString("vx_returncode");
                    // Toasts and view changes must run on the main thread, so the result is posted
                    // to the main looper.
                    final Handler handler = new Handler(((Activity)mContext).getApplicationContext().getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Any return code containing "OK" counts as success; every other code
                            // shows the error toast with the alarm name.
                            if(return_str.contains("OK")) {
                                Toast.makeText(mContext,
                                        mContext.getString(R.string.str_push_notification_set)+ " : " + _holder.notificationName.getText(), Toast.LENGTH_SHORT).show();
                            }
                            else {
                                Toast.makeText(mContext,
                                        mContext.getString(R.string.str_push_notification_error)+ " : " + _holder.notificationName.getText(), Toast.LENGTH_SHORT).show();
                            }
                            _holder.notificationProgressbar.setVisibility(View.GONE);
                            _holder.notificationSwitch.setVisibility(View.VISIBLE);
                        }
                    });
                }catch (JSONException e) {
                    e.printStackTrace();
                    show_send_error(_holder);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    show_send_error(_holder);
                }
            }
        });
        sending_thread.start();


    }

    /**
     * Posts the error toast and the switch restore to the main thread, since it is called from the
     * sending thread.
     */
    private void show_send_error(final ViewHolderItem _holder){
        new Handler(mContext.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mContext,
                        mContext.getString(R.string.str_push_notification_error)+ " : " + _holder.notificationName.getText(), Toast.LENGTH_SHORT).show();
                _holder.notificationProgressbar.setVisibility(View.GONE);
                _holder.notificationSwitch.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Greys out the image by dropping color saturation to zero and draws it at half opacity, alpha
     * 128 of 255.
     */
    public void setLocked(ImageView lock_click){

        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);
        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
        lock_click.setColorFilter(filter);
        lock_click.setAlpha(128);
    }
    /**
     * Clears the grey filter, restores full opacity, then tints the image with the app color.
     */
    public void setUnlocked(ImageView lock_click){
        lock_click.setColorFilter(null);
        lock_click.setAlpha(255);

        int color = ServeurInfo.getInstance().get_app_color();
        lock_click.setColorFilter(color);
    }


    /**
     * Header types get the section layout; every other type gets an alarm row layout chosen by
     * screen size and Android version.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        if (viewType == TYPE_HEADER) {

            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.notification_row_sections, viewGroup, false);
            return new ViewHolderSection(v);
        }
        else {


            // Diagonal in inches from pixel size over density; 1080x1920 at 420 dpi gives about
            // 2.57 by 4.57 inches, near 5.24 inches diagonal.
            DisplayMetrics dm = new DisplayMetrics();
            ((Activity)mContext).getWindowManager().getDefaultDisplay().getMetrics(dm);
            double inch_screen = Math.sqrt(Math.pow(dm.widthPixels/dm.xdpi,2) + Math.pow(dm.heightPixels/dm.ydpi,2));

            View v;
            // The v15 row layout is used only for screens under 6 inches on Android versions below
            // API 21.
            if(inch_screen<6 && Build.VERSION.SDK_INT < 21) {
                v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.notification_row_places_v15, viewGroup, false);

            }
            else{
                v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.notification_row_places, viewGroup, false);
            }
            return new ViewHolderItem(v);
        }
    }



    /**
     * Static, so setting it replaces the listener for every instance of the adapter.
     */
    public static void setOnItemClickListener(OnItemClickListener itemClickListener){
        mItemClickListener = itemClickListener;
    }

    /**
     * Holds the views of one alarm row; a tap anywhere on the main holder is forwarded to the
     * shared listener with the row's position.
     */
    public class ViewHolderItem extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView notificationName;
        public Switch notificationSwitch;
        public ProgressBar notificationProgressbar;
        public ImageView notificationImage;
        public ViewGroup notificationHolder;

        public ViewHolderItem(View itemView) {
            super(itemView);
            notificationHolder = (ViewGroup) itemView.findViewById(R.id.notification_mainHolder);
            notificationName = (TextView) itemView.findViewById(R.id.notification_name);
            notificationSwitch = (Switch) itemView.findViewById(R.id.notification_switch_supervision);
            notificationProgressbar = (ProgressBar) itemView.findViewById(R.id.notification_progressbar);
            notificationImage = (ImageView) itemView.findViewById(R.id.notification_photo);

            notificationHolder.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Taps are ignored until setOnItemClickListener has been called with a listener.
            if(mItemClickListener != null) {
                mItemClickListener.onItemClick(itemView, getPosition() );
            }
        }
    }

    /**
     * Holds the single text view used for an area header row.
     */
    public class ViewHolderSection extends RecyclerView.ViewHolder {
        public TextView txtHeader;

        public ViewHolderSection(View itemView) {
            super(itemView);

            txtHeader = (TextView) itemView.findViewById(R.id.txtHeader);
        }
    }

    /**
     * Ids are just positions, so they change whenever rows are inserted, removed or moved.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Receives the row view and its adapter position when an alarm row is tapped.
     */
    public static interface OnItemClickListener {
        void onItemClick(View view, int position);
    }


}
