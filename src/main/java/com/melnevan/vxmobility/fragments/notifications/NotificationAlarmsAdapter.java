/*
 * Shows the alarms a user can subscribe to for notifications, as a RecyclerView list where area
 * objects become header rows and alarm objects become rows with a server preview image, a switch
 * and an optional icon. Binding restores each switch from the entries Favoris stores for the
 * current server URI and login. Checking a switch stores the connection key, hostname and alarm id
 * through Favoris, then schedules NotificationService to repeat. Unchecking removes the id and
 * cancels that schedule once Favoris reports notifications disabled. Row layout and the presence
 * of the icon both depend on a diagonal screen size computed from DisplayMetrics and on the
 * Android version.
 */
package com.melnevan.vxmobility.fragments.notifications;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.Build;
import android.os.SystemClock;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Set;

import org.json.JSONObject;

/**
 * Holds a mixed list of VxCoreObject entries told apart by isArea(). The context must be an
 * Activity, because every screen size check casts mContext to Activity to reach its window
 * manager.
 */
public class NotificationAlarmsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


    private static final int TYPE_HEADER = 0,
            TYPE_ITEM = 1;
    /**
     * Static, so one listener is shared by every adapter instance and outlives any single adapter.
     * It is set only through the static setter and read only in ViewHolderItem.onClick.
     */
    private static OnItemClickListener mItemClickListener;
    private ArrayList<VxCoreObject> items;
    private Context mContext;
    /**
     * Read once in the constructor and never reassigned in the shown code, so binding uses this
     * set rather than re-reading Favoris on each row.
     */
    private Set<String> alarms_set = null;

    public NotificationAlarmsAdapter(Context c, ArrayList<VxCoreObject> list) {

        mContext = c;
        items = list;

        // The set is keyed by the server URI and login held by the ServeurInfo singleton, so the
        // adapter should be built after those are set.
        alarms_set = Favoris.getNotificationAlarmsSet(ServeurInfo.getInstance().getUri(), ServeurInfo.getInstance().getLogin(), mContext);
    }


    @Override
    public int getItemCount() {
        // A null list is treated as empty, so the RecyclerView shows no rows instead of failing.
        if (items != null) {
            return items.size();
        } else {
            return 0;
        }
    }

    public VxCoreObject getItem(int position) {
        return this.items.get(position);
    }

    public ArrayList<VxCoreObject> getItems() {
        return this.items;
    }

    @Override
    public int getItemViewType(int position) {

        VxCoreObject mCurrentItem = items.get(position);

        // Null entries fall to TYPE_ITEM; onBindViewHolder then leaves such a row as it is,
        // because it checks for null before casting.
        if (mCurrentItem != null && mCurrentItem.isArea()) {
            return TYPE_HEADER;
        } else {
            return TYPE_ITEM;
        }

    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {


        VxCoreObject item = items.get(position);
        // Get element from your dataset at this position
        // - replace the contents of the view with that element

        // Test det screen sizes.
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity) mContext).getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Diagonal in inches from pixel counts and densities. For example 1080x1920 px at 420 dpi
        // gives 2.57 and 4.57 inches, so sqrt(6.61 + 20.90) ≈ 5.24, which is under the 6.0
        // threshold used below.
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        double wi = width / dm.xdpi;
        double hi = height / dm.ydpi;
        double x = Math.pow(wi, 2);
        double y = Math.pow(hi, 2);
        double screenInches = Math.sqrt(x + y);

        if (item != null) {
            if (item.isArea()) {

                Areas this_area = (Areas) item;

                // Section
                ViewHolderSection sectionHolder = (ViewHolderSection) holder;
                sectionHolder.txtHeader.setText(this_area.getName());
                int color = ServeurInfo.getInstance().get_app_color();
                sectionHolder.txtHeader.setTextColor(color);

            } else {

                final Alarms this_alarm = (Alarms) item;

                final ViewHolderItem _holder = (ViewHolderItem) holder;

                // Captured as final so the switch listener registers the key this alarm had when
                // the row was bound.
                final String notificationKey = this_alarm.getLastAlarm();
                final int id = this_alarm.getId();

                _holder.notificationName.setText(this_alarm.getName());
                _holder.notificationName.setTextColor(Color.WHITE);
                // The listener is detached before the reset to unchecked. A recycled holder still
                // carries the previous row's listener, and setChecked would otherwise run its
                // register or remove logic for the wrong alarm.
                _holder.notificationSwitch.setOnCheckedChangeListener(null);
                _holder.notificationSwitch.setChecked(false);
                // An alarm whose last-alarm key starts with eight zeros gets a gray name, the
                // local novideo image and a disabled switch. Glide's clear cancels any pending
                // load for this recycled view so it cannot overwrite the placeholder.
                if (this_alarm.getLastAlarm().startsWith("00000000")) {
                    _holder.notificationName.setTextColor(Color.GRAY);
                    Glide.with(mContext).clear(_holder.notificationImage);
                    _holder.notificationImage.setImageResource(R.drawable.novideo);
                    _holder.notificationSwitch.setEnabled(false);

                    // Gray image
                    if (_holder.img_notification_alarm != null) {
                        // The icon exists only when the large-screen layout was inflated, so this
                        // repeats the test from onCreateViewHolder alongside the null check.
                        if (!(screenInches < 6.0) || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)) {
                            setLocked(_holder.img_notification_alarm);
                        }
                    }

                } else {
                    // The preview token is the Base64 form of "alarm=<id>", cut at the newline
                    // Base64.DEFAULT appends and then reversed. For id 12, "YWxhcm09MTI=" becomes
                    // "=ITM90mchxWY".
                    String previewAlarmLink = "alarm="+this_alarm.getId();

                    previewAlarmLink = Base64.encodeToString(previewAlarmLink.getBytes(), Base64.DEFAULT);
                    previewAlarmLink = previewAlarmLink.substring(0, previewAlarmLink.indexOf("\n"));
                    StringBuilder builder = new StringBuilder(previewAlarmLink);
                    previewAlarmLink = builder.reverse().toString();
                    // The current minute goes into the now parameter, so the URL changes every
                    // minute and Glide, which caches by URL, fetches a fresh preview instead of
                    // reusing an older one.
                    String dateAsString = new SimpleDateFormat("yyyyMMddHHmm").format(new Date());

                    String alarmImagePatch = ServeurInfo.getInstance().getUri() + "/bin/alarm_m.php?view=" + previewAlarmLink + "&now=" + dateAsString + "&key=" + ServeurInfo.getInstance().getConnectionKey();
                    Glide.with(mContext).load(alarmImagePatch).into(_holder.notificationImage);

                    _holder.notificationSwitch.setEnabled(true);

                    // Process switch
                    if (alarms_set != null) {

                        // Copying to an array lets the loop scan entries by index. An empty set
                        // leaves the switch unchecked from the reset above.
                        String[] array = alarms_set.toArray(new String[alarms_set.size()]);

                        Logger.v(mContext, "NOTIFICATIONS", "On loading, Notification already registered : " + array.length, ServeurInfo.getInstance().get_is_debug());

                        for (int i = 0; i < array.length; i++) {

                            // An entry belongs to this alarm when it starts with the id followed by
                            // an underscore. The loop stops at the first match so that later
                            // entries cannot uncheck the switch.
                            if (array[i].startsWith(this_alarm.getId() + "_")) {

                                Logger.v(mContext, "NOTIFICATIONS", "On loading, Id found : " + this_alarm.getId(), ServeurInfo.getInstance().get_is_debug());

                                _holder.notificationSwitch.setChecked(true);
                                break;

                            } else {
                                _holder.notificationSwitch.setChecked(false);
                            }

                        }

                    } else {
                        Logger.v(mContext, "NOTIFICATIONS", "Notification list is empty.", ServeurInfo.getInstance().get_is_debug());
                    }

                    // Set unlock
                    Logger.v(mContext, "NOTIFICATIONS", "Screen inches : " + screenInches, ServeurInfo.getInstance().get_is_debug());
                    // Icon state follows the switch once the set scan is done: tinted and opaque
                    // when registered, grayscale at half opacity otherwise.
                    if (!(screenInches < 6.0) || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)) {
                        if (_holder.img_notification_alarm != null) {
                            if (_holder.notificationSwitch.isChecked()) {
                                setUnlocked(_holder.img_notification_alarm);
                            } else {
                                setLocked(_holder.img_notification_alarm);
                            }
                        }
                    }


                    // Installed only after the stored state has been applied with setChecked, so
                    // restoring state while binding never triggers registration or removal.
                    _holder.notificationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                            // Recomputes the same diagonal at click time, because the listener
                            // runs later than the bind that built it.
                            DisplayMetrics dm = new DisplayMetrics();
                            ((Activity) mContext).getWindowManager().getDefaultDisplay().getMetrics(dm);
                            int width = dm.widthPixels;
                            int height = dm.heightPixels;
                            double wi = width / dm.xdpi;
                            double hi = height / dm.ydpi;
                            double x = Math.pow(wi, 2);
                            double y = Math.pow(hi, 2);
                            double screenInches = Math.sqrt(x + y);

                            Logger.v(mContext, "NOTIFICATIONS", "Click event : " + _holder.notificationSwitch.isChecked(), ServeurInfo.getInstance().get_is_debug());
                            if (_holder.notificationSwitch.isChecked()) {

                                if (_holder.img_notification_alarm != null) {
                                    if (!(screenInches < 6.0) || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)) {
                                        setUnlocked(_holder.img_notification_alarm);
                                    }
                                }

                                Logger.v(mContext, "NOTIFICATIONS", "Notification Id " + id + " was not checked. Set check.", ServeurInfo.getInstance().get_is_debug());

                                // Save connection key
                                Favoris.registerNotificationServerConnectionKey(ServeurInfo.getInstance().getUri(), ServeurInfo.getInstance().getLogin(), ServeurInfo.getInstance().getConnectionKey(), mContext);

                                // Save Hostname
                                String hostname;

                                // Prefers the configured server name. A null or empty name falls
                                // back to the URI, so some hostname is always stored.
                                if (ServeurInfo.getInstance().getServName() != null && !ServeurInfo.getInstance().getServName().isEmpty()) {
                                    hostname = ServeurInfo.getInstance().getServName();
                                } else {
                                    hostname = ServeurInfo.getInstance().getUri();
                                }

                                Logger.v(mContext, "NOTIFICATIONS", "Register server hostname : " + hostname, ServeurInfo.getInstance().get_is_debug());

                                Favoris.registerNotificationServerHostname(ServeurInfo.getInstance().getUri(), ServeurInfo.getInstance().getLogin(), hostname, mContext);

                                // Save notification Id
                                Favoris.registerNotification(ServeurInfo.getInstance().getUri(), ServeurInfo.getInstance().getLogin(), id, notificationKey, mContext);

                                // Set registered notifications
                                Favoris.registerNotification(ServeurInfo.getInstance().getUri(), ServeurInfo.getInstance().getLogin(), true, mContext);


                                // Launch notification service
                                AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
                                Intent alarmIntent = new Intent(mContext, NotificationService.class);
                                // Request code 0 and an intent that only names NotificationService
                                // give every row an equal PendingIntent. Cancelling first replaces
                                // any existing schedule, so only one repeating alarm remains
                                // however many switches are checked.
                                PendingIntent pendingIntent = PendingIntent.getService(mContext, 0, alarmIntent, 0);
                                alarmManager.cancel(pendingIntent);
                                // The first run is at the current elapsed time, then roughly every
                                // 180000 ms (1000 * 60 * 3, three minutes), waking the device.
                                // Inexact repeating lets the system batch deliveries.
                                alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), 1000 * 60 * 3, pendingIntent);

                                // Debug
                                Logger.v(mContext, "NOTIFICATIONS", "Launch notifications service", ServeurInfo.getInstance().get_is_debug());

                                // Records the server's current log key, so the first poll compares with it
                                Thread t = new Thread(new Runnable() {
                                    @Override
                                    public void run() {

                                        //  Get notification key
                                        JSONParser jp = new JSONParser();
                                        // The request runs on this thread because Android rejects
                                        // network I/O on the main thread. A null response or null
                                        // key leaves the stored change key as it was.
                                        JSONObject changeKeyHeader = jp.getJSONFromAPI(ServeurInfo.getInstance().getUri(), ServeurInfo.getInstance().getConnectionKey(), "lastalarmlogskey", 0, null);

                                        if (changeKeyHeader != null) {

                                            String notificationServerChangeKey = jp.LastAlarmLogKey(changeKeyHeader);
                                            Logger.v(mContext, "NOTIFICATIONS", "Notification key : " + notificationServerChangeKey, ServeurInfo.getInstance().get_is_debug());
                                            if (notificationServerChangeKey != null) {
                                                Favoris.registerNotificationServerChangeKey(ServeurInfo.getInstance().getUri(), ServeurInfo.getInstance().getLogin(), notificationServerChangeKey, mContext);
                                            }
                                        }

                                    }
                                });
                                // The thread is started and not joined, so the listener returns
                                // before the key is stored.
                                t.start();

                            } else {

                                Logger.v(mContext, "NOTIFICATIONS", "Notification Id " + id + " will be removed", ServeurInfo.getInstance().get_is_debug());

                                if (_holder.img_notification_alarm != null) {
                                    if (!(screenInches < 6.0) || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)) {
                                        setLocked(_holder.img_notification_alarm);
                                    }
                                }

                                // After removal the stored set is read again from Favoris, not
                                // from the alarms_set field, to decide whether any notification
                                // remains.
                                Favoris.removeNotification(ServeurInfo.getInstance().getUri(), ServeurInfo.getInstance().getLogin(), id, mContext);

                                // Mark notifications as disabled if no alert is selected
                                if (Favoris.getNotificationAlarmsSet(ServeurInfo.getInstance().getUri(), ServeurInfo.getInstance().getLogin(), mContext).isEmpty()) {

                                    Logger.v(mContext, "NOTIFICATIONS", "No notification registered.", ServeurInfo.getInstance().get_is_debug());
                                    Favoris.registerNotification(ServeurInfo.getInstance().getUri(), ServeurInfo.getInstance().getLogin(), false, mContext);
                                }

                                // Kill service if there is no more alert regitered.
                                if (!Favoris.isNotificationEnable(mContext)) {

                                    Logger.v(mContext, "NOTIFICATIONS", "No notification found. Disable service.", ServeurInfo.getInstance().get_is_debug());
                                    // The PendingIntent is rebuilt exactly as when scheduling so
                                    // that cancel matches it and stops the repeating service
                                    // alarm.
                                    AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
                                    Intent alarmIntent = new Intent(mContext, NotificationService.class);
                                    PendingIntent pendingIntent = PendingIntent.getService(mContext, 0, alarmIntent, 0);
                                    alarmManager.cancel(pendingIntent);
                                }

                            }

                        }
                    });

                }


            }
        }


    }

    /**
     * Grays an icon: saturation 0 removes its color, and an alpha of 128 out of 255 shows it at
     * about half opacity.
     */
    public void setLocked(ImageView img) {
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);
        ColorMatrixColorFilter cf = new ColorMatrixColorFilter(matrix);
        img.setColorFilter(cf);
        img.setAlpha(128);   // 128 = 0.5
    }

    /**
     * Restores full opacity (255) and replaces the grayscale filter with a tint of the app color,
     * the same tint ViewHolderItem applies when it is created.
     */
    public void setUnlocked(ImageView img) {
        img.setColorFilter(null);
        img.setAlpha(255);

        int color = ServeurInfo.getInstance().get_app_color();
        img.setColorFilter(color);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v;

        if (viewType == TYPE_HEADER) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.notification_row_sections, parent, false);
            return new ViewHolderSection(v);
        } else {

            // Test det screen sizes.
            DisplayMetrics dm = new DisplayMetrics();
            ((Activity) mContext).getWindowManager().getDefaultDisplay().getMetrics(dm);
            int width = dm.widthPixels;
            int height = dm.heightPixels;
            double wi = width / dm.xdpi;
            double hi = height / dm.ydpi;
            double x = Math.pow(wi, 2);
            double y = Math.pow(hi, 2);
            double screenInches = Math.sqrt(x + y);

            // The v15 layout is used only when the diagonal is under 6 inches and the version
            // predates Lollipop. The same test in ViewHolderItem and onBindViewHolder decides
            // whether the alarm icon is looked up and styled.
            if ((screenInches < 6.0) && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                // Layout for small screens
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.notification_row_places_v15, parent, false);
                return new ViewHolderItem(v);
            } else {
                // Layout for large screens
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.notification_row_places, parent, false);

                return new ViewHolderItem(v);
            }
        }

    }

    /**
     * Being static, this replaces the listener for every adapter instance, not just one.
     */
    public static void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        mItemClickListener = onItemClickListener;
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so they change whenever rows are inserted or moved.
        return position;
    }

    public interface OnItemClickListener {
        public void onItemClick(View view, int position);

    }

    public class ViewHolderSection extends RecyclerView.ViewHolder {
        public TextView txtHeader;

        public ViewHolderSection(View itemView) {
            super(itemView);

            txtHeader = (TextView) itemView.findViewById(R.id.txtHeader);
        }
    }


    /**
     * Row holder for alarms. Clicks on the main holder view are forwarded to the shared static
     * listener.
     */
    public class ViewHolderItem extends RecyclerView.ViewHolder implements View.OnClickListener {

        public ViewGroup notificationHolder;
        public TextView notificationName;

        public ImageView notificationImage;

        public Switch notificationSwitch;

        public ImageView img_notification_alarm;

        public ViewHolderItem(View itemView) {
            super(itemView);

            // Test det screen sizes.
            DisplayMetrics dm = new DisplayMetrics();
            ((Activity) mContext).getWindowManager().getDefaultDisplay().getMetrics(dm);
            int width = dm.widthPixels;
            int height = dm.heightPixels;
            double wi = width / dm.xdpi;
            double hi = height / dm.ydpi;
            double x = Math.pow(wi, 2);
            double y = Math.pow(hi, 2);
            double screenInches = Math.sqrt(x + y);


            notificationHolder = (ViewGroup) itemView.findViewById(R.id.notification_mainHolder);
            notificationName = (TextView) itemView.findViewById(R.id.notification_name);

            notificationSwitch = (Switch) itemView.findViewById(R.id.notification_switch_supervision);

            // img_notification_alarm stays null for the small-screen pre-Lollipop layout. Every
            // later use of it is guarded by a null check.
            if (!(screenInches < 6.0) || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)) {
                // Get alarm icon
                img_notification_alarm = (ImageView) itemView.findViewById(R.id.img_notification_alarm);

            }

            notificationImage = (ImageView) itemView.findViewById(R.id.notification_photo);
            notificationHolder.setOnClickListener(this);

            if (img_notification_alarm != null) {
                int color = ServeurInfo.getInstance().get_app_color();
                img_notification_alarm.setColorFilter(color);
            }

        }

        @Override
        public void onClick(View v) {
            // getPosition gives the row's position at click time. Nothing happens when no listener
            // has been set.
            if (mItemClickListener != null)
                mItemClickListener.onItemClick(itemView, getPosition());
        }

    }


}
