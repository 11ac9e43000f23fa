/*
 * Plays back a camera's recorded video for one chosen day and lets the user move through it on two
 * circular seek bars. The day's recording timeline is fetched from the server and drawn as arcs on
 * the outer ring, whose progress is the minute of the day, while the inner ring sets the second;
 * the shared fields heures, minutes, secondes and timeID carry the chosen position between
 * handlers. Starting playback fetches the streams available at timeID, picks one in setupActivity,
 * builds the playback URL and registers a SurfaceHolder callback that creates the
 * VXDisplayManager, which decodes onto the surface and reports back through onFrameDisplay.
 * Network work runs on plain threads or an AsyncTask and most view changes made from them are
 * posted with runOnUiThread, so the order is onCreateView for the views, onResume for the timeline
 * and listeners, then the play click. In alarm-loop mode the ring controls are hidden and playback
 * restarts from the alarm time once alarm_loop_sec seconds have played.
 */
package com.melnevan.vxmobility.fragments.display.record;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.PixelCopy;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.Fragment;

import com.melnevan.vxmobility.R;
import com.melnevan.vxmobility.fragments.display.buffering.VXDisplayManager;
import com.melnevan.vxmobility.vxobjects.Logger;
import com.melnevan.vxmobility.vxobjects.ServeurInfo;
import com.melnevan.vxmobility.vxobjects.Stream;
import com.melnevan.vxmobility.vxobjects.circularseekbar.CircularSeekBar;
import com.melnevan.vxmobility.vxobjects.json.JSONParser;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.leinardi.android.speeddial.SpeedDialActionItem;
import com.leinardi.android.speeddial.SpeedDialView;
import com.otaliastudios.zoom.ZoomLayout;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Serves as the display manager's listener and as the date picker's callback. Its fields are read
 * and written from the UI thread, the play and seek threads and timer threads; m_play_lock guards
 * only the play/pause toggle.
 */
public class RecordFragment extends Fragment implements VXDisplayManager.VXDisplayManagerListener,
                                                        DatePickerDialog.OnDateSetListener {
    /**
     * Shown while a stream is being fetched or started, and handed to VXDisplayManager when a
     * manager is built in surfaceCreated.
     */
    public ProgressBar m_progressbar;
    private Calendar m_calendar_selected;
    /**
     * Non-null while a date picker is showing; its cancel listener and onDateSet set it back to
     * null, so the next tap on the date button can open a new picker.
     */
    DatePickerDialog m_date_picker_dialog;
    /**
     * m_codec_width and m_codec_height come from the chosen stream's "WxH" codec size in
     * setupActivity and feed both setDisplaySize and the decoder setup in surfaceCreated.
     */
    private int m_stream_id = -1, m_camera_id, m_codec_width, m_codec_height;
    /**
     * Surface size after setDisplaySize has fitted the screen size to the video's aspect ratio;
     * setupActivity copies it into the SurfaceView's layout params.
     */
    private int m_display_width, m_display_height;
    /**
     * Set true by the play thread after a successful start and false by its pause branch or by a
     * seek that finds no streams. Many handlers read it to choose between restarting and stopping
     * playback.
     */
    private boolean is_playing = false;
    /**
     * Each play-button thread holds this lock for its whole run, so two quick clicks toggle one
     * after the other instead of both acting on the same is_playing value.
     */
    private final Object m_play_lock = new Object();
    /**
     * Raw size passed to setDisplaySize, kept before the aspect fit is applied.
     */
    private int m_screen_width,m_screen_height;
    private View selfView = null;
    private RelativeLayout layout_record_global = null;
    /**
     * Assigned a new manager only inside surfaceCreated when it is null, and set back to null only
     * in surfaceDestroyed. Elsewhere it is just stopped, so a stopped manager stays referenced
     * until the surface goes away.
     */
    private VXDisplayManager m_display_manager = null;
    private SurfaceView m_surfaceview_record = null;
    /**
     * Kept in a field so surfaceDestroyed can unregister the callback that setupActivity
     * registered.
     */
    private SurfaceHolder.Callback m_surface_callback;
    /**
     * Camera id read from the arguments; sent with every server request and placed in the playback
     * URL.
     */
    private int camera;
    private String camera_title;
    /**
     * Streams the server offers at timeID. null means the next play must query the server; a
     * non-null list is reused without a new query.
     */
    private ArrayList<Stream> rec_available_streams = null;
    /**
     * Playback path built by setupActivity and read later by surfaceCreated, which runs only once
     * the surface becomes visible.
     */
    private String m_final_url;
    private FloatingActionButton fab_record_date, fab_play_record, fab_snapshot;
    private FloatingActionButton m_button_calendar;

    private TextView text_date_record, m_textview_timestamp, m_textview_codecsize;
    private Date m_selected_date;
    /**
     * Outer ring progress is the minute of the day (hours * 60 + minutes); inner ring progress is
     * the second, 0 to 60.
     */
    private CircularSeekBar seekbar, inside_circular_seekbar;
    /**
     * Container of both rings; while playing, the disappear timer hides it and a tap on the video
     * toggles it.
     */
    RelativeLayout relative_record_circular = null;
    private ZoomLayout zoom_layout = null;
    private boolean disconnected = false;
    /**
     * Start time sent to the server and put in the playback URL, as record_date followed by
     * HHmmss. It stays null until the first play or first outer-ring change, which is how those
     * paths tell that nothing has been requested yet.
     */
    private String timeID = null;
    /**
     * record_date is "yyyyMMdd" and record_time "HHmmss", both from the arguments; onDateSet
     * replaces record_date with the picked day.
     */
    private String record_date = null;
    private String record_time = null;
    /**
     * Last timeline fetched by setTimeLineForDate; its entries are compared against "1" and "0" to
     * find recorded runs.
     */
    private String[] _tmp_timeline;
    /**
     * One entry per recorded run: start_array holds the start angle in degrees and stop_array the
     * sweep from that start, both filled by setTimeLineForDate. A sweep of 360 makes the whole
     * ring count as recorded.
     */
    private float[] start_array;
    private float[] stop_array;
    /**
     * heures, minutes and secondes are the current position, moved by the rings and by each
     * reported frame. inside_previous_progress is the inner ring's last user value, used to spot a
     * wrap past 60. init_heures and init_minutes hold the argument time until it is applied once,
     * then return to -1.
     */
    private int heures = 0, minutes = 0, secondes = 0, inside_previous_progress = -1, init_heures = -1, init_minutes = -1, init_secondes = 0;

    /**
     * myHandler and myTimer are created in onCreateView and elsewhere in this class are only
     * cancelled or dropped.
     */
    private Handler myHandler = null;
    private Timer myTimer = null;
    /**
     * Delays the alarm-loop restart by 3 seconds; a newer restart cancels the pending one first.
     */
    private Timer new_video_timer = null;
    /**
     * Hides the ring container while playing; every start or seek replaces it with a new Timer.
     */
    private Timer disappear_timer = null;
    private final int timeRequest = 30000;
    /**
     * Both the first delay and the repeat period of disappear_timer, in milliseconds.
     */
    private final int disappear_timeRequest = 10000;
    private Menu menu_quality = null;
    private MenuItem quality_button = null;
    /**
     * Quality menu with one action per stream in rec_available_streams; invisible when there are
     * none.
     */
    private SpeedDialView m_speed_dial_view = null;

    /**
     * Id of the stream last chosen by setupActivity, -1 until the first choice. A later call
     * without a quality label asks for this id again, so seeks and replays request the same stream
     * when it is still listed.
     */
    private int stream_id = -1;
    private boolean is_view_visible = false;

    /**
     * 1 makes onResume start the controls task on every resume, visible or not; getInt gives 0
     * when the argument is missing.
     */
    private int is_alarm = -1;
    /**
     * -1 is normal mode. Any other value is the length in seconds of a loop starting at
     * record_date + record_time: the rings and date button are hidden, the tap toggle is not
     * installed, and frame callbacks restart playback at the loop start once it has run that long.
     */
    private int alarm_loop_sec = -1;
    /**
     * A value above 0 makes onActivityCreated give the layout a bottom margin equal to the action
     * bar height.
     */
    private int from_alarm = -1;

    /**
     * Screen size read once in onCreateView; setupActivity does not size or register the surface
     * without it.
     */
    private DisplayMetrics displayMetrics = null;

    /**
     * Runs init_controls off the UI thread because it fetches the timeline from the server, then,
     * back on the UI thread, clicks play unless something is already playing.
     */
    private class task_init_control extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... strings) {
            init_controls();
            return null;
        }

        @Override
        protected void onPostExecute(final String result) {
            super.onPostExecute(result);
            if (fab_play_record != null) {
                if (!is_playing)
                {
                    Logger.e(false, "DISPLAY\u00a0REC\u00a0BUFFER", "task_init_control :: button play perform click");
                    fab_play_record.performClick();
                }
            }

        }
    }

    /**
     * Reads the arguments, inflates the layout, tints the buttons, sets up the rings and installs
     * the tap toggle. No server request happens here; the timeline and listeners wait for
     * onResume.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Passage du Camera_id / Camera_title par le fragment
        if (getArguments() != null) {
            // getInt without a default gives 0 for a missing "camera" or "is_alarm", while
            // alarm_loop_sec and from_alarm default to -1.
            camera = getArguments().getInt("camera");
            camera_title = getArguments().getString("camera_name");
            record_date = getArguments().getString("record_date");
            record_time = getArguments().getString("record_time");
            is_alarm = getArguments().getInt("is_alarm");
            alarm_loop_sec = getArguments().getInt("alarm_loop_sec", -1);
            from_alarm = getArguments().getInt("from_alarm", -1);
            Logger.e(false, "DISPLAY REC BUFFER", "getArguments() // record_time : " + record_time);
            Logger.e(false, "DISPLAY REC BUFFER", "getArguments() // record_time : " + heures + ":" + minutes);
            try {
                SimpleDateFormat __sensor_time_format_tmp = new SimpleDateFormat("HHmmss");
                SimpleDateFormat _hours_fmt = new SimpleDateFormat("HH");
                SimpleDateFormat _minutes_fmt = new SimpleDateFormat("mm");
                SimpleDateFormat _seconds_fmt = new SimpleDateFormat("ss");

                // Parsing "HHmmss" and formatting each field back out splits the time; for example
                // "143005" gives 14, 30 and 5. A missing or unreadable record_time ends in the
                // catch below and leaves init_heures and init_minutes at -1.
                Date _selected_time = __sensor_time_format_tmp.parse(record_time);
                init_heures = Integer.valueOf(_hours_fmt.format(_selected_time));
                init_minutes = Integer.valueOf(_minutes_fmt.format(_selected_time));
                init_secondes = Integer.valueOf(_seconds_fmt.format(_selected_time));

            } catch (java.text.ParseException | NullPointerException e) {
                e.printStackTrace();
            }

        }

        // Ajout du menu (static)
        setHasOptionsMenu(false);

        // Handler for timer
        if (myTimer == null) {
            // The three are created together and only while myTimer is null, so a view re-created
            // after onResume dropped the timers gets new ones.
            myTimer = new Timer();
            disappear_timer = new Timer();
            myHandler = new Handler();
        }

        SimpleDateFormat __sensor_date_format_tmp = new SimpleDateFormat("yyyyMMdd");
        SimpleDateFormat __date_format_tmp = new SimpleDateFormat("yyyy-MM-dd");

        // Récupération du fragment d'affichage
        selfView = inflater.inflate(R.layout.detail_fragment_camera_record_selection, container, false);
        layout_record_global = selfView.findViewById(R.id.layout_record_global);
        relative_record_circular = selfView.findViewById(R.id.relative_record_circular);
        zoom_layout = selfView.findViewById(R.id.zoom_layout);
        m_surfaceview_record = selfView.findViewById(R.id.surfaceView_record);
        m_progressbar = selfView.findViewById(R.id.marker_progress);

        // Hidden until a play request is in progress; like the other view helpers it posts the
        // change through runOnUiThread.
        progressbar_set_visibility(View.GONE);

        // Keeps the screen on while this activity's window is shown, so long playbacks are not cut
        // by the screen timeout.
        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        displayMetrics = new DisplayMetrics();
        // Full display size in pixels, later passed to setDisplaySize when a stream is set up.
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        text_date_record = selfView.findViewById(R.id.date_record_selection);

        try {
            // Shows record_date reformatted from "yyyyMMdd" to "yyyy-MM-dd" with a trailing space.
            // A missing or unreadable record_date ends in one of the catches and leaves the label
            // as the layout defines it.
            textview_date_record_set_text(String.format(__date_format_tmp.format(__sensor_date_format_tmp.parse(record_date))) + " " );
        } catch (java.text.ParseException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        seekbar = selfView.findViewById(R.id.circularSeekBar1);
        // One-element arrays give both rings something to draw until setTimeLineForDate supplies
        // the real runs.
        seekbar.setRecordPaths(new float[1], new float[1]);
        inside_circular_seekbar = selfView.findViewById(R.id.circularSeekBar2);
        inside_circular_seekbar.setRecordPaths(new float[1], new float[1]);
        // The inner ring spans seconds 0 to 60; its listener reads a jump between 58..60 and 0..2
        // as a wrap into the next or previous minute.
        inside_circular_seekbar.setMax(60);
        inside_circular_seekbar.setLockEnabled(false);

        m_textview_timestamp = selfView.findViewById(R.id.date_time);
        m_textview_codecsize = selfView.findViewById(R.id.codecSize);
        // heures and minutes are still 0 here, so the label starts at 00:00:00 until a ring change
        // or a frame updates it.
        textview_timestamp_set_text(String.format("%02d", heures) + ":" + String.format("%02d", minutes) + ":" + "00");

        fab_record_date = selfView.findViewById(R.id.fab_date_record);
        fab_play_record = selfView.findViewById(R.id.fab_play_record);
        fab_snapshot = selfView.findViewById(R.id.fab_snapshot);

        // ******************************************************************
        // Themes (custom)
        // ******************************************************************
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                fab_record_date.setBackgroundTintList(ColorStateList.valueOf(getActivity().getColor(R.color.theme_button_background_color)));
                fab_play_record.setBackgroundTintList(ColorStateList.valueOf(getActivity().getColor(R.color.theme_button_background_color)));
                fab_snapshot.setBackgroundTintList(ColorStateList.valueOf(getActivity().getColor(R.color.theme_button_background_color)));
            } catch (NoSuchMethodError error) {
                try {
                    fab_record_date.setBackgroundColor(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.theme_button_background_color));
                    fab_play_record.setBackgroundColor(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.theme_button_background_color));
                    fab_snapshot.setBackgroundColor(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.theme_button_background_color));
                } catch (NoSuchMethodError error2) {
                    ImageViewCompat.setImageTintList(fab_record_date, ColorStateList.valueOf((ContextCompat.getColor(getContext(), R.color.theme_button_background_color))));
                    ImageViewCompat.setImageTintList(fab_play_record, ColorStateList.valueOf((ContextCompat.getColor(getContext(), R.color.theme_button_background_color))));
                    ImageViewCompat.setImageTintList(fab_snapshot, ColorStateList.valueOf((ContextCompat.getColor(getContext(), R.color.theme_button_background_color))));
                }
            }
        }
        else {
            try {
                fab_record_date.setBackgroundColor(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.theme_button_background_color));
                fab_play_record.setBackgroundColor(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.theme_button_background_color));
                fab_snapshot.setBackgroundColor(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.theme_button_background_color));
            } catch (NoSuchMethodError error) {
                ImageViewCompat.setImageTintList(fab_record_date, ColorStateList.valueOf((ContextCompat.getColor(getContext(), R.color.theme_button_background_color))));
                ImageViewCompat.setImageTintList(fab_play_record, ColorStateList.valueOf((ContextCompat.getColor(getContext(), R.color.theme_button_background_color))));
                ImageViewCompat.setImageTintList(fab_snapshot, ColorStateList.valueOf((ContextCompat.getColor(getContext(), R.color.theme_button_background_color))));
            }
        }

        // ******************************************************************
        // Customize toolbar title (=camera name)
        // ******************************************************************
        getActivity().setTitle(camera_title);

        // ******************************************************************
        // Touch control on surface view
        // ******************************************************************
        if (alarm_loop_sec == -1)
        {
            zoom_layout.setOnTouchListener(new View.OnTouchListener() {
                // A down/up pair counts as a tap when it moved at most this many pixels on each
                // axis. Example: down at (100, 100) and up at (250, 180) differ by 150 and 80, so
                // the rings are toggled.
                private int CLICK_ACTION_THRESHOLD = 200;
                private float startX;
                private float startY;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int action = event.getAction();
                    switch (action) {
                        case MotionEvent.ACTION_DOWN:
                            startX = event.getX();
                            startY = event.getY();
                            break;
                        case MotionEvent.ACTION_UP:
                            float endX = event.getX();
                            float endY = event.getY();

                            if (isAClick(startX, endX, startY, endY)) {
                                set_record_controller();
                            }
                    }
                    // Returning false leaves the event unconsumed, so the zoom layout still
                    // receives it for panning and zooming.
                    return false;
                }

                private boolean isAClick(float startX, float endX, float startY, float endY) {
                    float differenceX = Math.abs(startX - endX);
                    float differenceY = Math.abs(startY - endY);
                    if (differenceX > CLICK_ACTION_THRESHOLD || differenceY > CLICK_ACTION_THRESHOLD) {
                        return false;
                    }
                    return true;
                }
            });
        }
        else
        {
            relative_record_circular.setVisibility(View.GONE);
            fab_record_date.setVisibility(View.GONE);
        }

        // The speed dial stays invisible until onPrepareBmbQuality finds at least one stream.
        m_speed_dial_view = selfView.findViewById(R.id.speedDial);
        m_speed_dial_view.setOrientation(SpeedDialView.VERTICAL);
        m_speed_dial_view.setExpansionMode(1);
        m_speed_dial_view.setVisibility(View.INVISIBLE);

        return selfView;
    }


    /**
     * Fetches the timeline and installs the controls when the view is visible, or regardless when
     * is_alarm is 1; either way the task runs once per resume, and its post-execute click restarts
     * the playback that onPause stopped.
     */
    @Override
    public void onResume() {
        super.onResume();


        Logger.e(false, "DISPLAY\u00a0REC\u00a0BUFFER", "onResume");

        if (is_alarm == 1) {
            new task_init_control().execute(record_date);
        }

        this.is_view_visible = isVisible();
        Logger.e(false, "DISPLAY REC BUFFER", "onResume is view visible \t:: " + is_view_visible);
        Logger.e(false, "DISPLAY REC BUFFER", "onResume date \t\t\t\t:: " + record_date);
        Logger.e(false, "DISPLAY REC BUFFER", "onResume time \t\t\t\t:: " + record_time);

        // Without a visible view or an activity the controls are not rebuilt; the play button is
        // still clicked when idle, and the handler and myTimer are dropped.
        if ((isVisible()) && (getActivity() != null)) {

            // Re-arms the init_ fields from the argument time on every resume, so the next
            // outer-ring progress callback, or a first play with no timeID, moves back to that
            // time.
            try {
                SimpleDateFormat __sensor_time_format_tmp = new SimpleDateFormat("HHmmss");
                SimpleDateFormat _hours_fmt = new SimpleDateFormat("HH");
                SimpleDateFormat _minutes_fmt = new SimpleDateFormat("mm");
                SimpleDateFormat _seconds_fmt = new SimpleDateFormat("ss");

                if (record_time != null) {
                    Date _selected_time = __sensor_time_format_tmp.parse(record_time);
                    init_heures = Integer.valueOf(_hours_fmt.format(_selected_time));
                    init_minutes = Integer.valueOf(_minutes_fmt.format(_selected_time));
                    init_secondes = Integer.valueOf(_seconds_fmt.format(_selected_time));
                }

            } catch (java.text.ParseException e) {
                e.printStackTrace();
            }

            if (is_alarm != 1) {
                Logger.e(false, "DISPLAY REC BUFFER", "onResume :: init control for date " + record_date);
                new task_init_control().execute(record_date);
            }
        } else {
            if ((fab_play_record != null) && !is_playing) {
                Logger.e(false, "DISPLAY REC BUFFER", "onResume :: perform play click");
                fab_play_record.performClick();
            }

            if (myHandler != null) {
                myHandler.removeCallbacks(null);
            }
            if (myTimer != null) {
                myTimer.cancel();
            }

            myHandler = null;
            myTimer = null;
        }
    }


    /**
     * Changes margins only for views whose layout params carry margins; any other view is left as
     * it is.
     */
    private void setMargins (View view, int left, int top, int right, int bottom){
        if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams){
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            p.setMargins(left, top, right, bottom);
            view.requestLayout();
        }
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Logger.e(false, "DISPLAY REC BUFFER", "onActivityCreated");
        super.onActivityCreated(savedInstanceState);
        // The cast below needs the layout's parent to be a CoordinatorLayout; any other parent
        // type throws ClassCastException. The layout gets a 5-pixel top margin and a bottom margin
        // equal to the action bar height.
        if (from_alarm > 0) {
            TypedValue tv = new TypedValue();
            int actionBarHeight;
            // complexToDimensionPixelSize turns the theme's action bar size into pixels for this
            // screen; the fixed fallback is used only when the theme does not define that
            // attribute.
            if (getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
                actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
            else
                actionBarHeight = 145;
            CoordinatorLayout.LayoutParams p = (CoordinatorLayout.LayoutParams) layout_record_global.getLayoutParams();
            p.setMargins(0, 5, 0, actionBarHeight);
            layout_record_global.setLayoutParams(p);

            // A higher elevation draws the snapshot button above its siblings on API 21 and later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                fab_snapshot.setElevation(50f);
        }
    }


    /**
     * Runs on the AsyncTask's background thread: setTimeLineForDate loads the timeline and
     * installs both ring listeners, the date button is shown outside alarm mode, and the date,
     * play and snapshot listeners are set. Each call replaces every listener it installs.
     */
    private void init_controls() {
        Logger.e(false, "DISPLAY REC BUFFER", "init_controls");
        SimpleDateFormat __record_date_format_tmp = new SimpleDateFormat("yyyyMMdd");
        SimpleDateFormat __date_format_tmp = new SimpleDateFormat("d MMMM yyyy");

        setTimeLineForDate(record_date);

        if (alarm_loop_sec == -1) {
            fab_record_date.show();
        }

        // ************************************************************
        // Add listeners
        // ************************************************************
        fab_record_date.setOnClickListener( view -> {

            // Disabled until the picker is cancelled, a date is set or no days are found, and the
            // null check below allows only one picker at a time.
            fab_record_date.setEnabled(false);

            // getDays asks the server for the days that have recordings; a null or empty answer
            // shows a toast and re-enables the button.
            List<String> days = getDays();
            if ((days != null) && (!days.isEmpty())) {
                if (m_date_picker_dialog == null) {

                    // Without a previous choice the picker opens on the current date; afterwards
                    // it opens on the day last picked.
                    if (m_selected_date == null) {
                        m_selected_date = new Date();
                    }
                    m_calendar_selected = Calendar.getInstance();
                    m_calendar_selected.setTime(m_selected_date);

                    m_date_picker_dialog = DatePickerDialog.newInstance(RecordFragment.this, m_calendar_selected.get(Calendar.YEAR),
                            m_calendar_selected.get(Calendar.MONTH),
                            m_calendar_selected.get(Calendar.DAY_OF_MONTH)
                    );

                    m_date_picker_dialog.setThemeDark(false);
                    m_date_picker_dialog.setAccentColor(getActivity().getColor(R.color.current_theme_text_color));
                    if ((days != null) && (!days.isEmpty())) {
                        Calendar __days_max = Calendar.getInstance();
                        Calendar __days_min = Calendar.getInstance();

                        try {
                            SimpleDateFormat __sensor_date_format_tmp = new SimpleDateFormat("yyyyMMdd");

                            // The list is read as newest first: its first day becomes the latest
                            // selectable date and its last day the earliest. If either day fails
                            // to parse, neither bound is set.
                            __days_max.setTime(__sensor_date_format_tmp.parse(days.get(0)));
                            __days_min.setTime(__sensor_date_format_tmp.parse(days.get(days.size()-1)));

                            m_date_picker_dialog.setMaxDate(__days_max);
                            m_date_picker_dialog.setMinDate(__days_min);

                        } catch (java.text.ParseException e) {
                            e.printStackTrace();
                        }
                    }
                    m_date_picker_dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            m_date_picker_dialog = null;
                            fab_record_date.setEnabled(true);
                        }
                    });
                    m_date_picker_dialog.setVersion(DatePickerDialog.Version.VERSION_2);
                    m_date_picker_dialog.show(getFragmentManager(), "Datepickerdialog");


                    Logger.e(false, "DISPLAY\u00a0REC\u00a0BUFFER", "dpd.show null ");
                }
            } else {
                task_set_message(getActivity().getString(R.string.str_error_no_record_days), Toast.LENGTH_SHORT);
                fab_record_date.setEnabled(true);
            }
        });

        // Lecture / pause de l'enregistrement
        fab_play_record.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (m_play_lock) {
                        // ---------------------------------------- //
                        // PLAY "REC"
                        //
                        if (!is_playing) {


                            // ---------------------------------------- //
                            // ------- START VIDEO FOR TIMESTAMP ------- //
                            // ---------------------------------------- //

                            progressbar_set_visibility(View.VISIBLE);


                            // Current position as record_date followed by HHmmss; heures 14,
                            // minutes 30 and secondes 5 give record_date + "143005".
                            String real_time = record_date + String.format("%02d", heures) + String.format("%02d", minutes) + String.format("%02d", secondes);

                            // Si l'id est set, il suit l'heure courante
                            if (timeID != null) {

                                if (real_time.compareTo(timeID) != 0) {
                                    timeID = real_time;
                                }

                            }

                            // First play: the argument time, when armed, seeds the position and is
                            // disarmed; init_secondes is not reset because only the hour and
                            // minute markers are checked.
                            if (timeID == null) {

                                if ((init_heures != -1) && (init_minutes != -1)) {
                                    heures = init_heures;
                                    minutes = init_minutes;
                                    secondes = init_secondes;
                                    init_heures = -1;
                                    init_minutes = -1;
                                }

                                timeID = record_date + String.format("%02d", heures) + String.format("%02d", minutes) + String.format("%02d", secondes);
                            }

                            // Streams are fetched only when none are cached. Dragging the outer
                            // ring, or picking a date while stopped, clears the cache.
                            if (rec_available_streams == null) {

                                JSONParser jParser = new JSONParser();
                                JSONObject stream_id;
                                Logger.e(false, "DISPLAY REC BUFFER", "645. getJSONFromAPI : " + timeID);
                                stream_id = jParser.getJSONFromAPI(ServeurInfo.getInstance().getUri(), ServeurInfo.getInstance().getConnectionKey(), "camvideorecstreams", Integer.valueOf(camera), timeID);
                                if (stream_id != null) {
                                    rec_available_streams = (ArrayList<Stream>) jParser.rec_streams_parse(stream_id);
                                    // Rebuilds the quality menu on the UI thread from the new
                                    // list.
                                    onPrepareBmbQuality();
                                } else {

                                    Logger.e(false, "DISPLAY REC BUFFER", "652. getJSONFromAPI : " + timeID);
                                    stream_id = jParser.getJSONFromAPI(ServeurInfo.getInstance().getUri(), ServeurInfo.getInstance().getConnectionKey(), "camvideorecstreams", Integer.valueOf(camera), timeID);

                                    if (stream_id != null) {
                                        rec_available_streams = (ArrayList<Stream>) jParser.rec_streams_parse(stream_id);
                                        onPrepareBmbQuality();
                                    }
                                }
                            }
                            else {
                                onPrepareBmbQuality();
                            }

                            // The current manager is stopped and the surface hidden before another
                            // start. Hiding the SurfaceView releases its surface, and the
                            // resulting surfaceDestroyed drops the old manager so a new one can be
                            // built.
                            if (m_display_manager != null) {
                                m_display_manager.onStop();
                                if (m_surfaceview_record != null) {
                                    surfaceview_set_visibility(View.INVISIBLE);
                                }
                            }

                            if ((disconnected == false) && (rec_available_streams != null) && (rec_available_streams.size() > 0)) {

                                // setupActivity registers the surface callback and returns 1 when
                                // a usable stream was found; making the surface visible right
                                // after fires surfaceCreated, which builds and starts the display
                                // manager.
                                int return_value = setupActivity(null);
                                surfaceview_set_visibility(View.VISIBLE);

                                // 0 means no stream had both a codec name and a "WxH" size, so an
                                // error dialog is shown and is_playing stays false.
                                if (return_value != 1) {
                                    progressbar_set_visibility(View.GONE);
                                    if ((getActivity().getApplicationContext() != null) && (getActivity() != null)) {
                                        getActivity().runOnUiThread(() -> {
                                        AlertDialog.Builder __builder = new AlertDialog.Builder(getActivity());
                                        __builder.setMessage(getActivity().getString(R.string.str_error_no_record_streams_time)).setTitle(getActivity().getString(R.string.str_error_loading_video));
                                        __builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                Intent intent = new Intent();
                                            }
                                        });

                                        AlertDialog dialog = __builder.create();
                                        dialog.show();
                                        });
                                    }
                                } else {
                                    // Only a successful setup marks playback as running and shows
                                    // the pause icon; the disappear timer below depends on this
                                    // flag.
                                    is_playing = true;
                                    set_record_play_icon(R.drawable.ic_pause);
                                }
                            } else {

                                progressbar_set_visibility(View.GONE);
                                if ((getActivity() != null) && (getActivity().getApplicationContext() != null)) {
                                    task_set_message(getActivity().getString(R.string.str_error_no_record_streams_time), Toast.LENGTH_SHORT);
                                }
                            }


                            // While playing, the rings are hidden 10 seconds after the start and
                            // again every 10 seconds; a tap brings them back until the next tick.
                            if (is_playing) {

                                if (disappear_timer != null) {
                                    disappear_timer.cancel();
                                }

                                // A new Timer each time, since a cancelled Timer cannot schedule
                                // further tasks.
                                disappear_timer = new Timer();
                                disappear_timer.schedule(new TimerTask() {
                                    @Override
                                    public void run() {

                                        if (getActivity() != null) {
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    relative_record_circular.setVisibility(View.GONE);
                                                }
                                            });
                                        }
                                    }
                                }, disappear_timeRequest, disappear_timeRequest);
                            }


                        }
                        // ---------------------------------------- //
                        // PAUSE "REC"
                        //
                        else {
                            // Pause keeps timeID and the stream cache, so the next play resumes at
                            // the current position with the same streams unless a seek or date
                            // change cleared them.
                            if (disappear_timer != null) {
                                disappear_timer.cancel();
                            }
                            disappear_timer = null;
                            set_record_play_icon(R.drawable.ic_rec);
                            is_playing = false;

                            if (m_display_manager != null) {
                                m_display_manager.onStop();

                                if (m_surfaceview_record != null) {
                                    surfaceview_set_visibility(View.INVISIBLE);
                                }
                            }
                        }
                    }
                    }
                }).start();
            }
        });

        // Copies the current video frame with PixelCopy on a short-lived handler thread, stores it
        // in the media store and hands it to a send intent started with request code 150.
        fab_snapshot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (m_surfaceview_record != null) {
                    try {
                        // Create a bitmap the size of the surface view.
                        final Bitmap bitmap = Bitmap.createBitmap(m_surfaceview_record.getWidth(), m_surfaceview_record.getHeight(),
                                Bitmap.Config.ARGB_8888);

                        // Create a handler thread to offload the processing of the image.
                        final HandlerThread handlerThread = new HandlerThread("PixelCopier");
                        // PixelCopy needs API 24. Its result callback runs on this handler thread,
                        // which is quit when the callback ends or when the request is rejected.
                        handlerThread.start();
                        // Make the request to copy.
                        try {
                        PixelCopy.request(m_surfaceview_record, bitmap, (copyResult) -> {
                            if (copyResult == PixelCopy.SUCCESS) {
                                if (bitmap != null) {
                                    Intent __send_intent = new Intent(Intent.ACTION_SEND);
                                    __send_intent.setType("image/jpeg");
                                    __send_intent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                                    if (m_textview_timestamp != null) {
                                        __send_intent.putExtra(Intent.EXTRA_SUBJECT, "VXCore Record snapshot " + text_date_record.getText() + " " + m_textview_timestamp.getText());
                                    }
                                    else
                                        __send_intent.putExtra(Intent.EXTRA_SUBJECT, "VXCore Record snapshot");

                                    if (getActivity() != null) {
                                        // Without storage permission only the permission request
                                        // is made and this snapshot is dropped, so the user has to
                                        // tap again once it is granted.
                                        if (ContextCompat.checkSelfPermission(Objects.requireNonNull(getContext()), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                                != PackageManager.PERMISSION_GRANTED) {
                                            // Permission is not granted
                                            ActivityCompat.requestPermissions(getActivity(),
                                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                    0);
                                        } else {
                                            // Permission has already been granted
                                            String __tmp = MediaStore.Images.Media.insertImage(getActivity().getApplicationContext().getContentResolver(),
                                                    bitmap, "TITRE", null);
                                            // insertImage gives the new image's content URI as a
                                            // string, or null when it could not be stored, in
                                            // which case nothing is sent.
                                            if (__tmp != null) {
                                                __send_intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(__tmp));
                                                // Request code 150 lets onActivityResult tell the
                                                // return from sending apart from other results.
                                                startActivityForResult(__send_intent, 150);
                                            }
                                        }
                                    }
                                }
                            } else {
                                Toast toast = Toast.makeText(Objects.requireNonNull(getActivity()).getApplicationContext(),
                                        "Failed to copyPixels: " + copyResult, Toast.LENGTH_SHORT);
                                toast.show();
                            }
                            handlerThread.quitSafely();
                        }, new Handler(handlerThread.getLooper()));
                        } catch (IllegalArgumentException error) {
                            handlerThread.quitSafely();
                            // Rethrown after the thread is stopped so the outer catch shows the
                            // error toast.
                            throw error;
                        }
                    } catch (IllegalArgumentException error) {
                        Logger.e(false, "DISPLAY REC BUFFER", "SNAPSHOT - ERROR");
                        error.printStackTrace();
                        Toast toast = Toast.makeText(Objects.requireNonNull(getActivity()).getApplicationContext(),
                                getString(R.string.str_error_snapshot), Toast.LENGTH_SHORT);
                        toast.show();
                    }
                }
            }
        });


    }

    /**
     * Counts recorded segments, meaning every switch from "0" (or the start) to "1". Element 0 is
     * examined too. setTimeLineForDate sizes start_array and stop_array with this count, so both
     * must agree on what starts a segment.
     */
    private int cout_timeline(String [] timeline)
    {
        // Example: "0","1","1","0","1" gives 2, counted at index 1 and index 4. Entries other than
        // "0" and "1" neither open nor close a run.
        int _tmp_counter = 0;
        int _tmp_state = 0;

        for (int i=0; i<timeline.length; i++)
        {
            if (_tmp_state == 0)
            {
                // record
                if (timeline[i].compareTo("1") == 0)
                {
                    _tmp_counter++;
                    _tmp_state = 1;
                }
            }
            else
            {
                // record
                if (timeline[i].compareTo("0") == 0)
                {
                    _tmp_state = 0;
                }
            }

        }

        return _tmp_counter;
    }

    /**
     * Finds the first run of "1" entries at or after _index. Returns {start index, number of
     * entries from the start to the closing "0"}. Example: entries "1","1","0" starting at index
     * 10 give {10, 2}. A run that reaches the end with no closing "0" returns the number of
     * entries from its start to the end of the timeline as its second value. When no "1" is
     * found at all, it returns {0, 0}.
     */
    private int[] parse_timeline(String [] timeline, int _index)
    {
        int _p_start = 0, _p_stop = 0, _p_count = 0;
        boolean _is_started = false;
        boolean _is_valid = false;

        // setTimeLineForDate passes the closing "0" of the previous run as _index, so successive
        // calls walk the runs in order.
        for (int __i=_index; __i<timeline.length; __i++) {

            if (!_is_started) {
                // record
                if (timeline[__i].compareTo("1") == 0) {
                    _p_start = __i;
                    _p_count = 0;
                    _is_started = true;
                }
            }
            else {
                _p_count++;
                // record
                if (timeline[__i].compareTo("0") == 0) {
                    _is_valid = true;
                    _p_stop = _p_count;
                    break;
                }
            }
        }
        // Enregistrement non terminé : jusqu'à la fin de la timeline
        if (_is_started && (_is_valid != true))
            _p_stop = timeline.length - _p_start;

        int[] tab = {_p_start, _p_stop};

        return tab;
    }


    /**
     * Fetches the timeline for date, turns each recorded run into an arc on the outer ring and
     * installs the listeners of both rings. Returns -1 and leaves rings and listeners unchanged
     * when the server gives no timeline, 1 otherwise. It is called from background threads, so
     * ring drawing and progress are posted to the UI thread while the listeners are set directly.
     */
    private int setTimeLineForDate(String date)
    {
        Logger.e(false, "DISPLAY REC BUFFER", "setTimeLineForDate " + date);
        int __recorded_start_index = -1;
        String[] __tmp = getRecordForDate(date);
        _tmp_timeline = __tmp;
        int __seekbar_start = 0;

        if (__tmp == null) {
            return -1;
        }

        int cout_timeline = cout_timeline(__tmp);
        start_array = new float[cout_timeline];
        stop_array = new float[cout_timeline];
        int __tmp_index = 0;

        // Each pass takes the next run from __tmp_index onward; the first run's start also becomes
        // the outer ring's initial position.
        for (int i=0; i<cout_timeline; i++) {

            int[] tab_timeline_values = parse_timeline(__tmp, __tmp_index);
            if (__recorded_start_index < 0) __recorded_start_index = tab_timeline_values[0];

            // An index above 4 is divided by 4 (integer division) to get degrees, then shifted by
            // -90 and wrapped into 0 to 360. Example: a run starting at index 720 gives 720 / 4 =
            // 180, minus 90 is 90 degrees; one starting at index 2 gives -88, which becomes 272.
            if (tab_timeline_values[0] > 4)
                start_array[i] = (((tab_timeline_values[0] / 4 % 360.0F) + 360) % 360) - 90;
            else
                start_array[i] = ((( (float)tab_timeline_values[0] % 360) + 360) % 360) - 90;

            if (start_array[i] <0) {
                start_array[i]+=360;
            }

            // The run length becomes the arc's sweep by the same rule. Example: 120 entries give
            // 120 / 4 = 30 degrees, so a run starting at index 720 covers 90 to 120 degrees.
            if (tab_timeline_values[1] > 4)
               stop_array[i] = ((tab_timeline_values[1] / 4 % 360.0F) + 360) % 360;
            else
               stop_array[i] = ((tab_timeline_values[1] % 360) + 360) % 360;

            // A sweep of 0, which a run length that is a multiple of 1440 produces, becomes the
            // distance from the start angle to 270; if that is not positive either, the sweep
            // becomes a full 360.
            if (stop_array[i]<=0)
                stop_array[i] = 270-start_array[i];

            if (stop_array[i]<=0)
                stop_array[i] = 360;

            // The next search starts at this run's closing "0".
            __tmp_index = tab_timeline_values[0] + tab_timeline_values[1];
        }

        // Drawing must happen on the UI thread; the runnable reads the arrays after this loop has
        // filled them.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
            seekbar.setRecordPaths(start_array,stop_array);
                }
            });
                        }
        
        // Outer ring listener. Its progress is a minute of the day, turned into an angle with the
        // same divide-by-4 rule as the timeline so it can be matched against the arcs.
        seekbar.setOnSeekBarChangeListener(new CircularSeekBar.OnCircularSeekBarChangeListener() {
        @Override
            public void onProgressChanged(CircularSeekBar _circularSeekBar, int progress_value, boolean fromUser) {

            boolean flag = false;

            Logger.e(false, "DISPLAY REC BUFFER", "seekbar - onProgressChanged");

            // Example: progress 870 gives 14:30; progress 1440, a full turn, gives hour 24, which
            // is shown as hour 0.
            if (progress_value<60)
            {
                heures = 0;
                minutes = progress_value;
            }
            else
            {
                heures = progress_value/60;
                minutes = progress_value%60;
            }

            if (heures == 24) {
                heures = 0;
            }

            Logger.e(false, "DISPLAY REC BUFFER", "seekbar - onProgressChanged init_heures + init_minutes \t:: " + init_heures + "+" + init_minutes);
            Logger.e(false, "DISPLAY REC BUFFER", "seekbar - onProgressChanged heures + minutes \t\t\t:: " + heures + "+" + minutes);

            Logger.e(false, "DISPLAY REC BUFFER", "seekbar - onProgressChanged -- runOnUiThread ");

            if (getActivity() != null) {

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // While the argument time is still armed it overrides the ring value once
                        // and moves the ring there, e.g. 14:30 moves it to 870. The init_ fields
                        // are set to -1 first, so any progress callback that this move causes does
                        // not apply it again.
                        if ((init_heures != -1) && (init_minutes != -1)) {
                            heures = init_heures;
                            minutes = init_minutes;
                            secondes = init_secondes;
                            init_heures = -1;
                            init_minutes = -1;
                            _circularSeekBar.setProgress((heures * 60) + minutes);
                        }

                        Logger.e(false, "DISPLAY REC BUFFER", "seekbar - onProgressChanged -- set text on runOnUiThread ");
                        Logger.e(false, "DISPLAY REC BUFFER", "TIME : " + String.format("%02d", heures) + ":" + String.format("%02d", minutes) + ":" + String.format("%02d", secondes));
                        // secondes is left as it was here; the outer ring's onStopTrackingTouch
                        // resets it to 0.
                        textview_timestamp_set_text(String.format("%02d", heures) + ":" + String.format("%02d", minutes) + ":" + String.format("%02d", secondes));
            }
                });
            }



            // Before anything has played timeID is null, so the first progress change fixes it at
            // this position and loads the stream list for it, retrying once on a null reply. Later
            // changes leave both to onStopTrackingTouch.
            if (timeID == null) {
                timeID = record_date+String.format("%02d", heures) + String.format("%02d", minutes) + String.format("%02d", secondes);

                Logger.e(false, "DISPLAY REC BUFFER", "CircularSeekBar ProgressChanged " + timeID);

                JSONParser jParser = new JSONParser();
                JSONObject stream_id;
                     stream_id = jParser.getJSONFromAPI(ServeurInfo.getInstance().getUri(), ServeurInfo.getInstance().getConnectionKey(), "camvideorecstreams", Integer.valueOf(camera), timeID);
                if (stream_id != null) {
                    rec_available_streams = (ArrayList<Stream>) jParser.rec_streams_parse(stream_id);
                    onPrepareBmbQuality();
                } else {

                       stream_id = jParser.getJSONFromAPI(ServeurInfo.getInstance().getUri(), ServeurInfo.getInstance().getConnectionKey(), "camvideorecstreams", Integer.valueOf(camera), timeID);

                    if (stream_id != null) {
                        rec_available_streams = (ArrayList<Stream>) jParser.rec_streams_parse(stream_id);
                        onPrepareBmbQuality();
                    }
                }
            }


             Logger.e(false, "DISPLAY REC BUFFER", "seekbar - progress_value :: " + progress_value);

             // Same index-to-angle rule as the timeline: progress 870 becomes 870 / 4 = 217, minus
             // 90 gives 127 degrees.
             if (progress_value>4)
                 progress_value /= 4;

            float res_progress = ((progress_value % 360.0F) + 360.0F) % 360.0F - 90.0F;

            if (res_progress <0) {
                res_progress+=360;
            }

                // A position counts as recorded when it lies in some arc from start to start +
                // sweep. Failing that, it still counts from 3 degrees before a start up to 6
                // degrees past the arc's end, and an arc running past 360 also covers 0 up to its
                // end minus 360. Example: start 350 with sweep 20 covers 350 to 370, so angle 5
                // matches through the wrapped part.
                for (int i = 0; i < start_array.length; i ++) {

                    // A full-ring arc matches every position, so the search stops at once.
                    if (stop_array[i] == 360) {
                        flag = true;
                        break;
                    }

                    float __stop = start_array[i] + stop_array[i];

                    if ((res_progress >= start_array[i]) && (res_progress <= __stop)) {
                        flag = true;
                        break;
                    }
                    else {
                        if ((res_progress + 3 >= start_array[i])
                                ||(res_progress-3 >= start_array[i])) {
                            if (res_progress - 3 <= __stop + 3) {
                                flag = true;
                                break;
                            }
                        }
                        // Cas particulier __stop > 360
                        else if (__stop > 360) {
                            if (res_progress <= (__stop-360)) {
                                flag = true;
                                break;
                            }
                        }
                    }
                }

                // The result only recolours the play button and labels, white when recorded and
                // gray when not; unlike the inner ring, this listener does not change whether the
                // button is enabled.
                boolean __is_found = flag;

                if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                            if (__is_found) {
                                int color_white = selfView.getResources().getColor(R.color.theme_white_text_color);
                                fab_play_record.setColorFilter(color_white);
                                m_textview_timestamp.setTextColor(selfView.getResources().getColor(R.color.theme_white_text_color));
                                text_date_record.setTextColor(selfView.getResources().getColor(R.color.theme_white_text_color));
                            }
                            else {
                                int color_gray = selfView.getResources().getColor(R.color.theme_text_color);
                                fab_play_record.setColorFilter(color_gray);
                                m_textview_timestamp.setTextColor(selfView.getResources().getColor(R.color.theme_text_color));
                                text_date_record.setTextColor(selfView.getResources().getColor(R.color.theme_text_color));

                            }
                    }
                });
                }

            }

            // Runs on a new thread because it queries the server: seconds are reset to 0, timeID
            // is set to the chosen minute and the stream list is reloaded with one retry on a null
            // reply.
            @Override
            public void onStopTrackingTouch(CircularSeekBar _circularSeekBar) {

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        secondes = 0;

                        Logger.e(false, "DISPLAY REC BUFFER", "CircularSeekBar Stop Tracking Touch");

                        timeID = record_date+String.format("%02d", heures) + String.format("%02d", minutes) + String.format("%02d", secondes);

                        JSONParser jParser = new JSONParser();
                        JSONObject stream_id;

                            stream_id = jParser.getJSONFromAPI(ServeurInfo.getInstance().getUri(), ServeurInfo.getInstance().getConnectionKey(), "camvideorecstreams", Integer.valueOf(camera), timeID);
                        if (stream_id != null) {
                            rec_available_streams = (ArrayList<Stream>) jParser.rec_streams_parse(stream_id);
                            onPrepareBmbQuality();
                        } else {

                                stream_id = jParser.getJSONFromAPI(ServeurInfo.getInstance().getUri(), ServeurInfo.getInstance().getConnectionKey(), "camvideorecstreams", Integer.valueOf(camera), timeID);

                            if (stream_id != null) {
                                rec_available_streams = (ArrayList<Stream>) jParser.rec_streams_parse(stream_id);
                                onPrepareBmbQuality();
                            }
                        }


                        // While playing, playback restarts at the new time when streams exist;
                        // otherwise it is marked stopped and the label shows the chosen minute
                        // with 00 seconds. When not playing, only timeID and the stream cache
                        // change, ready for the next play.
                        if (is_playing) {
                            progressbar_set_visibility(View.VISIBLE);

                            if (m_display_manager != null) {
                                m_display_manager.onStop();

                                if (m_surfaceview_record != null) {
                                    surfaceview_set_visibility(View.INVISIBLE);
                                }
                            }

                            if ((rec_available_streams != null) && (rec_available_streams.size() > 0)) {

                                setupActivity(null);
                                surfaceview_set_visibility(View.VISIBLE);

                                if (disappear_timer != null) {
                                    disappear_timer.cancel();
                                }

                                disappear_timer = new Timer();
                                disappear_timer.schedule(new TimerTask() {
                                    @Override
                                    public void run() {

                                        if (getActivity() != null) {
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    relative_record_circular.setVisibility(View.GONE);
                                                }
                                            });
                                        }
                                    }
                                }, disappear_timeRequest, disappear_timeRequest);
                            } else {
                                is_playing = false;
                                set_record_play_icon(R.drawable.ic_rec);

                                if (disappear_timer != null) {
                                    disappear_timer.cancel();
                                    disappear_timer = null;
                                }

                                progressbar_set_visibility(View.GONE);

                                Logger.e(false, "DISPLAY REC BUFFER", "onStopTrackingTouch");
                                Logger.e(false, "DISPLAY REC BUFFER", "TIME : " + String.format("%02d", heures) + ":" + String.format("%02d", minutes) + ":" + "00");

                                textview_timestamp_set_text(String.format("%02d", heures) + ":" + String.format("%02d", minutes) + ":" + "00");
                            }
                        }
                    }
                }).start();
            }

            @Override
            public void onStartTrackingTouch(CircularSeekBar _circularSeekBar) {
                // A drag during playback stops the video at once and cancels the disappear timer,
                // so the rings stay visible while dragging. is_playing stays true so the end of
                // the drag restarts playback, and the stream cache is cleared only when a manager
                // exists.
                if (is_playing) {
                    if (m_display_manager != null) {
                        m_display_manager.onStop();

                        if (m_surfaceview_record != null) {
                            surfaceview_set_visibility(View.INVISIBLE);
                        }
                        rec_available_streams = null;
                    }

                    if (disappear_timer != null) {
                        disappear_timer.cancel();
                    }

                    disappear_timer = null;

                }
            }
        });

        // The outer ring starts at the first recorded run's start index, or at 0 when the day has
        // no runs.
        if (__recorded_start_index >=0 )
            __seekbar_start = __recorded_start_index;


        final int __seekbar_start__ = __seekbar_start;

        if (getActivity() != null) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                seekbar.setProgress(__seekbar_start__);
            }
        });
        }


        // Inner ring listener: its progress is the second within the current minute, and crossing
        // the top carries into minutes and hours.
        inside_circular_seekbar.setOnSeekBarChangeListener(new CircularSeekBar.OnCircularSeekBarChangeListener() {

            @Override
            public void onProgressChanged(CircularSeekBar _circularSeekBar, int progress_value, boolean fromUser) {
                // Only changes flagged fromUser and different from the last handled value are
                // processed.
                if ((fromUser == true) && (progress_value != inside_previous_progress)) {

                    // A jump from 0..2 back to 58..60 is read as a drag backwards across the top:
                    // one minute is taken away, borrowing an hour at minute 0. Example: 10:00 with
                    // previous 1 and new 59 becomes 09:59:59 once the seconds are set below.
                    if ( (progress_value>=58) && (progress_value<=60) && (inside_previous_progress>=0 && inside_previous_progress<=2))  {

                        if (minutes != 0) {
                            minutes--;
                        }
                        else {
                            minutes = 59;
                            heures--;
                        }
                        secondes = 0;
                    }

                    // The opposite jump, 58..60 to 0..2, adds a minute and carries into the hour
                    // at minute 59. Example: 10:59 with previous 59 and new 1 becomes 11:00:01.
                    if ((progress_value>=0 && progress_value<=2) && (inside_previous_progress>=58 &&( inside_previous_progress<=60)))  {

                        if (minutes < 59) {
                            minutes++;
                        }
                        else {
                            heures++;
                            minutes = 0;
                        }
                        secondes = 0;

                    }

                    // 0 and 60 both mean the top of the ring and leave secondes as set above; any
                    // other value is the second itself.
                    if ( (progress_value != 0) && (progress_value != 60) ) {
                        secondes = progress_value;
                    }

                    textview_timestamp_set_text(String.format("%02d", heures) + ":" + String.format("%02d", minutes) + ":" + String.format("%02d", secondes));

                    boolean flag = false;
                    // Minute of the day pushed to the outer ring; 11:00 gives 660.
                    int progress_seconds = (heures*60) + minutes;

                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                seekbar.setProgress(progress_seconds);
                            }
                        });
                    }

                    // Same angle rule and arc search as the outer ring but without the extra
                    // margin around each arc; positions outside an arc match only through the
                    // arc-past-360 case.
                    float _minute_value_seekbar = (float)(progress_seconds>4?progress_seconds/4:progress_seconds);
                    float _angle_global = ((( (_minute_value_seekbar % 360.0F) + 360.0F) % 360.0F) - 90.0F);

                    if (_angle_global <0)
                    {
                        _angle_global+=360;
                    }

                    for (int i = 0; i < start_array.length; i ++) {
                        if (stop_array[i] == 360) {
                            flag = true;
                            break;
                        }
                        float _p_stop = start_array[i] + stop_array[i];

                        if ((_angle_global >= start_array[i]) && (_angle_global<= _p_stop)) {
                            flag = true;
                            break;
                        }
                        else {
                            if (_angle_global >= start_array[i])
                            {
                                if (_angle_global <= _p_stop) {
                                    flag = true;
                                    break;
                                }
                            }
                            // cas particulier stop > 360
                            else if (_p_stop > 360) {
                                if (_angle_global <= (_p_stop-360) ) {
                                    flag = true;
                                    break;
                                }
                            }
                        }
                    }


                    // Unlike the outer ring, this listener also enables or disables the play
                    // button, so play is refused on a second with no recording.
                    if (flag)  {
                        fab_play_record.setEnabled(true);
                        int color_white = selfView.getResources().getColor(R.color.theme_white_text_color);
                        fab_play_record.setColorFilter(color_white);
                        m_textview_timestamp.setTextColor(selfView.getResources().getColor(R.color.theme_white_text_color));
                        text_date_record.setTextColor(selfView.getResources().getColor(R.color.theme_white_text_color));
                    }
                    else {
                        fab_play_record.setEnabled(false);
                        int color_gray = selfView.getResources().getColor(R.color.theme_text_color);
                        fab_play_record.setColorFilter(color_gray);
                        m_textview_timestamp.setTextColor(selfView.getResources().getColor(R.color.theme_text_color));
                        text_date_record.setTextColor(selfView.getResources().getColor(R.color.theme_text_color));
                    }

                    inside_previous_progress = progress_value;
                }
            }

            // Same as the outer ring's end of drag, except that secondes keeps the dragged value,
            // so timeID carries the chosen second.
            @Override
            public void onStopTrackingTouch(CircularSeekBar _circularSeekBar) {

                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        timeID = record_date+String.format("%02d", heures) + String.format("%02d", minutes) + String.format("%02d", secondes);

                        JSONParser jParser = new JSONParser();
                        JSONObject stream_id;

                        stream_id = jParser.getJSONFromAPI(ServeurInfo.getInstance().getUri(), ServeurInfo.getInstance().getConnectionKey(), "camvideorecstreams", Integer.valueOf(camera), timeID);
                        if (stream_id != null) {
                            rec_available_streams = (ArrayList<Stream>) jParser.rec_streams_parse(stream_id);
                            onPrepareBmbQuality();
                        } else {

                            stream_id = jParser.getJSONFromAPI(ServeurInfo.getInstance().getUri(), ServeurInfo.getInstance().getConnectionKey(), "camvideorecstreams", Integer.valueOf(camera), timeID);

                            if (stream_id != null) {
                                rec_available_streams = (ArrayList<Stream>) jParser.rec_streams_parse(stream_id);
                                onPrepareBmbQuality();
                            }
                        }


                        if (is_playing) {
                            progressbar_set_visibility(View.VISIBLE);

                            if (m_display_manager != null) {
                                m_display_manager.onStop();

                                if (m_surfaceview_record != null) {
                                    surfaceview_set_visibility(View.INVISIBLE);
                                }
                            }

                            if ((rec_available_streams != null) && (rec_available_streams.size() > 0)) {

                                setupActivity(null);
                                surfaceview_set_visibility(View.VISIBLE);

                                if (disappear_timer != null) {
                                    disappear_timer.cancel();
                                }

                                disappear_timer = new Timer();
                                disappear_timer.schedule(new TimerTask() {
                                    @Override
                                    public void run() {

                                        if (getActivity() != null) {
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    relative_record_circular.setVisibility(View.GONE);
                                                }
                                            });
                                        }
                                    }
                                }, disappear_timeRequest, disappear_timeRequest);
                            } else {
                                is_playing = false;
                                set_record_play_icon(R.drawable.ic_rec);

                                if (disappear_timer != null) {
                                    disappear_timer.cancel();
                                    disappear_timer = null;
                                }

                                progressbar_set_visibility(View.GONE);

                                textview_timestamp_set_text(String.format("%02d", heures) + ":" + String.format("%02d", minutes) + ":" + String.format("%02d", secondes));
                            }
                        }
                    }
                }).start();
            }

            @Override
            public void onStartTrackingTouch(CircularSeekBar _circularSeekBar) {
                // Stops playback at the start of a drag like the outer ring, but keeps the cached
                // stream list.
                if (is_playing) {
                    if (m_display_manager != null) {
                        m_display_manager.onStop();

                        if (m_surfaceview_record != null) {
                            surfaceview_set_visibility(View.INVISIBLE);
                        }
                    }

                    if (disappear_timer != null) {
                        disappear_timer.cancel();
                    }

                    disappear_timer = null;
                }
            }

        });


        return 1;
    }


    /**
     * Callback registered with VXDisplayManager in surfaceCreated; the reported timestamp and
     * codec size go on to the labels and rings.
     */
    @Override
    public void onFrameDisplay(String timestamp, String codecsize) {
        set_codecsize_and_timestamp(timestamp, codecsize);
    }

    /* ***************************************************************************** */
    /* ----- DatePicker ------------------------------------------------------------ */
    /* ***************************************************************************** */
    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {

        // Applies the picked day: the label, timeID and playback are updated on a new thread
        // because a stream query may run, and that thread reloads the timeline at its end.
        Logger.e(false, "DISPLAY\u00a0REC\u00a0BUFFER", "onDateSet");
        int __tmp__ = monthOfYear;

        // The picker's month is 0-based, as is Calendar.MONTH used to open it; every value from 0
        // to 11 passes this test and gains 1, so 0 becomes "01" below.
        if ((__tmp__<1) || (__tmp__<12))
            __tmp__+=1;

        try {
            SimpleDateFormat __sensor_date_format_tmp = new SimpleDateFormat("yyyyMMdd");
            SimpleDateFormat __date_format_tmp = new SimpleDateFormat("d MMMM yyyy");

            Logger.e(false, "DISPLAY\u00a0REC\u00a0BUFFER", "onDateSet :: " + String.format("%02d", year)
                                                            + String.format("%02d",__tmp__)
                                                            + String.format("%02d", dayOfMonth));

            // Rebuilds the day as "yyyyMMdd" and parses it; m_selected_date is also where the
            // picker opens next time.
            m_selected_date = __sensor_date_format_tmp.parse(String.format("%02d", year)
                                                            + String.format("%02d",__tmp__)
                                                            + String.format("%02d", dayOfMonth));

            new Thread(() -> {

                // record_date is switched first so the label, the new timeID and the timeline
                // below all use the new day.
                String __selected_record_date = record_date = __sensor_date_format_tmp.format(m_selected_date);

                try {
                    textview_date_record_set_text(String.format(__date_format_tmp.format(__sensor_date_format_tmp.parse(record_date))) + " - ");

                    if (is_playing)
                    {
                        progressbar_set_visibility(View.VISIBLE);


                        // Keeps the current hour and minute on the new day with seconds 00.
                        timeID = record_date + String.format("%02d", heures) + String.format("%02d", minutes) + "00";

                        JSONParser jParser = new JSONParser();
                        JSONObject stream_id;
                        Logger.e(false, "DISPLAY REC BUFFER", "505. getJSONFromAPI : " + timeID);
                        // Unlike the play button this query is not retried; a null reply leaves
                        // the previous list in rec_available_streams.
                        stream_id = jParser.getJSONFromAPI(ServeurInfo.getInstance().getUri(), ServeurInfo.getInstance().getConnectionKey(), "camvideorecstreams", Integer.valueOf(camera), timeID);
                        if (stream_id != null) {
                            rec_available_streams = (ArrayList<Stream>) jParser.rec_streams_parse(stream_id);
                            onPrepareBmbQuality();
                        }

                        if (m_display_manager != null) {
                            m_display_manager.onStop();

                            if (m_surfaceview_record != null) {
                                surfaceview_set_visibility(View.INVISIBLE);
                            }
                        }

                        // A restart needs the surface and a non-empty stream list; otherwise
                        // playback is stopped in the else branch.
                        if ((m_surfaceview_record != null) && (rec_available_streams != null) && (rec_available_streams.size() > 0)) {

                            Logger.e(false, "DISPLAY REC BUFFER", "rec_available_streams.size() : " + rec_available_streams.size());

                            if (disconnected == false) {

                                int return_value = setupActivity(null);
                                surfaceview_set_visibility(View.VISIBLE);

                                if (return_value != 1) {
                                    progressbar_set_visibility(View.GONE);
                                    if ((getActivity().getApplicationContext() != null) && (getActivity() != null)) {
                                        getActivity().runOnUiThread(() -> {
                                        AlertDialog.Builder __builder = new AlertDialog.Builder(getActivity());
                                        __builder.setMessage(getActivity().getString(R.string.str_error_no_record_streams_time)).setTitle(getActivity().getString(R.string.str_error_loading_video));
                                        __builder.setPositiveButton(R.string.ok, (dialog, id) -> {
                                            Intent intent = new Intent();
                                        });
                                        AlertDialog dialog = __builder.create();
                                        dialog.show();
                                        });
                                    }
                                } else {
                                    is_playing = true;
                                }
                            }
                            else {
                                progressbar_set_visibility(View.GONE);
                                if ((getActivity().getApplicationContext() != null) && (getActivity() != null)) {
                                    getActivity().runOnUiThread(() -> {
                                    AlertDialog.Builder __builder = new AlertDialog.Builder(getActivity());
                                    __builder.setMessage(getActivity().getString(R.string.str_error_no_record_streams_time)).setTitle(getActivity().getString(R.string.str_error_loading_video));
                                    __builder.setPositiveButton(R.string.ok, (dialog, id) -> {
                                        Intent intent = new Intent();
                                    });
                                    AlertDialog dialog = __builder.create();
                                    dialog.show();
                                    });
                                }
                            }

                            if (disappear_timer != null) {
                                disappear_timer.cancel();
                            }

                            disappear_timer = new Timer();
                            disappear_timer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    if (getActivity() != null) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                relative_record_circular.setVisibility(View.GONE);
                                            }
                                        });
                                    }
                                }
                            }, disappear_timeRequest, disappear_timeRequest);


                        } else {
                            progressbar_set_visibility(View.GONE);

                            // No stream on the new day: set_stop_record clicks play, whose thread
                            // takes the pause branch because is_playing is still true.
                            set_stop_record();
                        }
                    } else
                        rec_available_streams = null;

                } catch (java.text.ParseException e) {
                }
                // When the server returns a timeline for the new day, both ring listeners are
                // replaced and the outer ring moves to the first recorded run.
                setTimeLineForDate(__selected_record_date);
            }).start();

        } catch (java.text.ParseException e) {
            Logger.e(false, "DISPLAY\u00a0REC\u00a0BUFFER", "ERROR on DATESET");
        }

        // Runs right after the thread is started, so the button is usable again before the new day
        // has finished loading.
        fab_record_date.setEnabled(true);
        m_date_picker_dialog = null;

    }



    /* ***************************************************************************** */
    /* ----- Bottom Menu Bar ------------------------------------------------------- */
    /* ***************************************************************************** */
    private void removeAllBmbBuilders() {
            // Removes every quality action so the menu can be rebuilt from the current list.
            if (m_speed_dial_view != null) {
                m_speed_dial_view.clearActionItems();
            }
    }


    /**
     * Rebuilds the quality menu on the UI thread, whichever thread calls it. Each action is
     * labelled "Video<id> - <codecsize>", the form setupActivity parses back into a stream id, and
     * choosing an action calls setQuality.
     */
    private void onPrepareBmbQuality() {

        try {
            if (getActivity() != null) {

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                removeAllBmbBuilders();

                if ((rec_available_streams != null) && (m_speed_dial_view != null) &&
                        (rec_available_streams.size() > 0)) {
                    m_speed_dial_view.setVisibility(View.VISIBLE);

                    for (int i = 0; i < rec_available_streams.size(); i++) {

                        Stream stream = rec_available_streams.get(i);
                        String _button_text = "Video" + stream.getId() + " - " + stream.getCodecsize();
                        int _image_resource = R.drawable.videoquality_wan;

                        // The action id is the list position, but the selection handler goes by
                        // the label, not by this id.
                        m_speed_dial_view.addActionItem(
                        new SpeedDialActionItem.Builder(i, _image_resource)
                                        .setFabBackgroundColor(getResources().getColor(R.color.mdtp_light_gray, null))
                                        .setLabel(_button_text)
                                        .setLabelColor(Color.WHITE)
                                        .setLabelBackgroundColor(getResources().getColor(R.color.mdtp_transparent_black, null))
                                        .setLabelClickable(true)
                                        .create()
                );

                    }

                    m_speed_dial_view.setOnActionSelectedListener(new SpeedDialView.OnActionSelectedListener() {
                        @Override
                        public boolean onActionSelected(SpeedDialActionItem actionItem) {

                            String _selected_quality = actionItem.getLabel(getContext());

                            Toast.makeText(getActivity().getApplicationContext(), "Selected quality : " + _selected_quality, Toast.LENGTH_SHORT)
                                    .show();
                            setQuality(_selected_quality);
                            return false;
                        }
                    });

                } else {
                    m_speed_dial_view.setVisibility(View.INVISIBLE);
                }
            }
                });
        }
        } catch (IndexOutOfBoundsException | NullPointerException error) {
            error.printStackTrace();
        }
    }


    /**
     * Restarts playback with the stream named by a menu label, e.g. "Video3 - 1920x1080" selects
     * id 3; a result other than 1 from setupActivity shows the error dialog built from
     * dialog_error.
     */
    private void setQuality(String id_quality)
    {
        m_progressbar = selfView.findViewById(R.id.marker_progress);
        progressbar_set_visibility(View.VISIBLE);


        if (m_display_manager != null) {
            m_display_manager.onStop();

            if (m_surfaceview_record != null) {
                surfaceview_set_visibility(View.INVISIBLE);
            }
        }

        int return_value = setupActivity(id_quality);
        surfaceview_set_visibility(View.VISIBLE);

        if (return_value != 1) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService (Context. LAYOUT_INFLATER_SERVICE ) ;
            View layout = inflater. inflate (R.layout.dialog_error , (ViewGroup)selfView.findViewById(R.id.layout_root)) ;

            TextView title = layout. findViewById ( R.id.title ) ;
            title.setText( R.string.error ) ;

            TextView text_error = layout. findViewById ( R.id.text_error ) ;
            text_error.setText( R.string.stream_error ) ;

            builder.setView (layout) ;
            // Not cancelable, so the back key and outside touches do not close it; only the OK
            // button does.
            builder.setCancelable (false) ;
            builder.setPositiveButton (R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick (DialogInterface dialog , int id) {
                    Intent intent = new Intent () ;
                }
            });

            AlertDialog dialog = builder.create(); // Crée la boîte de dialogue
            dialog.show(); // Affiche la boîte de dialogue

        }
    }


    /**
     * Returns the day's timeline as parsed by rec_video_timeline_parse, or null when the
     * "camvideorectimeline" request gives no reply. It blocks on the network; its caller runs on
     * background threads.
     */
    private String [] getRecordForDate(String date)
    {
        String[] __response__ = null;

        JSONParser jParser = new JSONParser();
        JSONObject recordings = null;

        recordings = jParser.getJSONFromAPI(ServeurInfo.getInstance().getUri(), ServeurInfo.getInstance().getConnectionKey(), "camvideorectimeline", camera,date);

        if (recordings != null) {
            __response__ = jParser.rec_video_timeline_parse(recordings);
        }
        return __response__;
    }


    /**
     * Days that have recordings, from the "camrecordsdays" request, read by the date picker as
     * "yyyyMMdd" strings newest first; null without a reply.
     */
    private List<String> getDays()
    {
        JSONParser jParser = new JSONParser();
        JSONObject time_log_days_record = null;
        time_log_days_record = jParser.getJSONFromAPI(ServeurInfo.getInstance().getUri(), ServeurInfo.getInstance().getConnectionKey(), "camrecordsdays", camera, null);
        if (time_log_days_record != null) {
            return jParser.RecordLogDaysParse(time_log_days_record);
        }
        return null;
    }


    // Boutton Recording clické
    private int setupActivity(String id_quality)
    {
        // Picks a stream from rec_available_streams, builds the playback URL, sizes the surface
        // and registers the surface callback that builds the display manager. Returns 0 when the
        // chosen stream has no "WxH" codec size or no codec name, and 1 otherwise, including when
        // display metrics are missing or a NullPointerException was caught. rec_available_streams
        // must be non-null.
        ServeurInfo.getInstance().getUri();
        String _serveur = ServeurInfo.getInstance().getServeur();
        String _proto = ServeurInfo.getInstance().getProtocol();
        String _port= ServeurInfo.getInstance().getPort();
        String _key = ServeurInfo.getInstance().getConnectionKey();
        String _codec_name = null;
        int _resolution_id = -1;
        String[] _tmp_array_splitted = null;

        progressbar_set_visibility(View.VISIBLE);


        /* Répartition résolution / taille codec pour faire correspondre chaque bouton */
        String _selected_id = (stream_id != -1) ? String.valueOf(stream_id) : "-1";
        // The menu label "Video3 - 1920x1080" loses "Video" and everything from " -", leaving "3";
        // without a label the last used stream_id is asked for again.
        if ((id_quality != null) && (id_quality.contains("Video"))) {
            _selected_id = (id_quality.replace("Video", "")).split(" -")[0];
        }

        // With an id, the matching stream wins; without one, the highest id wins, since a stream
        // replaces the current choice when its id is at least as high. Example: ids 1, 3, 2 end
        // with 3. A bad codec size on a stream being chosen returns 0 at once, even when other
        // streams are fine.
        for (Stream stream : rec_available_streams){

            if (_selected_id.compareTo("-1") != 0) {
                // Stream demandé
                if (stream.getId() == Integer.valueOf(_selected_id)) {
                    _codec_name = stream.getCodec();

                    // Si le codec size est nul
                    _tmp_array_splitted = stream.getCodecsize().split("x");
                    // Example: "1920x1080" splits into "1920" and "1080" and passes; "x1080" has
                    // an empty width and "1920x" leaves one part, so both return 0.
                    if ((_tmp_array_splitted.length < 2) || (_tmp_array_splitted[0].isEmpty()) || (_tmp_array_splitted[1].isEmpty())) {
                        return 0;
                    }

                    _resolution_id = stream.getId();
                    stream_id = stream.getId();
                }
            }
            else {
                // Sinon, stream d'id le plus élevé
                if (_resolution_id == -1) {
                    _resolution_id = stream.getId();
                }

                if (_resolution_id <= stream.getId()) {
                    _codec_name = stream.getCodec();

                    // Si le codec size est nul
                    _tmp_array_splitted = stream.getCodecsize().split("x");
                    if ((_tmp_array_splitted.length < 2) || (_tmp_array_splitted[0].isEmpty()) || (_tmp_array_splitted[1].isEmpty())) {
                        return 0;
                    }

                    _resolution_id = stream.getId();
                    stream_id = stream.getId();
                }
            }
        }

        // Aucun stream retenu : premier stream disponible
        if (_resolution_id == -1) {
            // Reached when a requested id matched no stream: the first listed stream is used
            // instead, provided the list has one.
            if ((rec_available_streams == null) || (rec_available_streams.size() <= 0)) {
                return 0;
            }

            Stream stream = rec_available_streams.get(0);
            _codec_name = stream.getCodec();
            _tmp_array_splitted = stream.getCodecsize().split("x");
            if ((_tmp_array_splitted.length < 2) || (_tmp_array_splitted[0].isEmpty()) || (_tmp_array_splitted[1].isEmpty())) {
                return 0;
            }

            _resolution_id = stream.getId();
            stream_id = stream.getId();
        }

        // A stream with a size but no codec name, or an empty one, is refused with 0.
        if (_codec_name == null) {
            return 0;
        }

        if (_codec_name.isEmpty()) {
            return 0;
        }

        // Compilation de l'url finale du display
        String final_target_resolution = "/cgi-bin/playback?resolution=video" + _resolution_id;
        // The path names the playback CGI with resolution video<id>, the connection key, the
        // camera id and starttime=timeID; stream 3 gives resolution=video3. init_stream_parser
        // later combines it with protocol, server and port.
        String final_target_url = final_target_resolution + "&key=" + _key;
        String final_with_camera = final_target_url +"&id=" + camera;
        String final_with_time = final_with_camera + "&starttime=" + timeID;

        if (getActivity() != null) {

            final String[] _codecSize = _tmp_array_splitted;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                        m_textview_codecsize.setText(_codecSize[0] + "x" + _codecSize[1]);
                }
            });
        }

        m_final_url = final_with_time;

         try {

             // Maps the server's codec name to a decoder name: MJPEG to mjpeg, MPEG4 to mpeg4,
             // H.265 to hevc, and every other name to libx264.
             String _code_str = (_codec_name.compareTo("MJPEG") == 0) ? "mjpeg"
                     : (_codec_name.compareTo("MPEG4") == 0) ? "mpeg4"
                     : (_codec_name.compareTo("H.265") == 0) ? "hevc" : "libx264";

            // Kept in fields because setDisplaySize and the surface callback read them after this
            // method returns.
            m_codec_width = Integer.valueOf(_tmp_array_splitted[0]);
            m_codec_height = Integer.valueOf(_tmp_array_splitted[1]);

            Logger.e(false, "DISPLAY REC BUFFER", "[INFO] setupActivity :: get codec size : " + m_codec_width  + "x" + m_codec_height);

            if (displayMetrics != null) {
                setDisplaySize(displayMetrics.widthPixels, displayMetrics.heightPixels);
                // The params object is changed here and applied on the UI thread, giving the
                // surface the fitted size.
                ViewGroup.LayoutParams params = m_surfaceview_record.getLayoutParams();
                params.width = m_display_width;
                params.height = m_display_height;

                if (getActivity() != null) {

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            m_surfaceview_record.setLayoutParams(params);
                        }
                    });
                }

                Logger.e(false, "DISPLAY REC BUFFER", "[INFO] setupActivity :: addCallback");

                SurfaceHolder holder = m_surfaceview_record.getHolder();
                // The Surface is fetched now and captured by the callback, which hands it to both
                // the manager and the decoder.
                Surface surface = holder.getSurface();

                RecordFragment listener = this;

                // surfaceCreated builds a manager only when none exists, so a new one appears only
                // after surfaceDestroyed, fired when the surface is hidden, has set the field to
                // null.
                m_surface_callback = new SurfaceHolder.Callback() {
                    @Override
                    public void surfaceCreated(SurfaceHolder _holder) {

                        Logger.e(false, "DISPLAY REC BUFFER", "[INFO] setupActivity :: Start display manager");

                        if (m_display_manager == null) {
                            m_display_manager = new VXDisplayManager(m_progressbar, surface );
                            m_display_manager.set_camera_id(m_camera_id);
                            m_display_manager.set_MAX_VIDEO_DIFF_MS(0);
                            // Registers this fragment so reported frames reach onFrameDisplay.
                            m_display_manager.setListener((VXDisplayManager.VXDisplayManagerListener)listener);

                            m_display_manager.init_stream_parser(_proto, _serveur, _port, m_final_url, false, false, _code_str);

                            // A negative result leaves the manager created but not started; it is
                            // cleared only by the next surfaceDestroyed.
                            int _result_value = m_display_manager.initDecoder(surface, _holder, _code_str,
                                    m_codec_width, m_codec_height, false, -1);
                            if (_result_value < 0) {
                                Logger.e(false, "DISPLAY REC BUFFER", "[ERROR] setupActivity :: Init decoder");
                                return;
                            }

                            m_display_manager.start();
                        }
                    }

                    @Override
                    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                        Logger.e(false, "DISPLAY REC BUFFER","[INFO] surfaceChanged");
                    }

                    @Override
                    public void surfaceDestroyed(SurfaceHolder holder) {
                        Logger.e(false, "DISPLAY REC BUFFER","[INFO] surfaceDestroyed");
                        // Stopping and dropping the manager here is what lets the next
                        // surfaceCreated build one for the next stream.
                        if (m_display_manager != null) {
                            m_display_manager.onStop();
                            m_display_manager = null;
                        }
                        if (m_surfaceview_record != null)
                            m_surfaceview_record.getHolder().removeCallback(m_surface_callback);
                    }
                };
                holder.addCallback(m_surface_callback);
            }
            else {
                // Without display metrics no callback is registered, so no manager will start, and
                // a toast explains why.
                progressbar_set_visibility(View.GONE);
                task_set_message(getActivity().getString(R.string.str_error_no_display_metrics), Toast.LENGTH_SHORT);
            }

        } catch (NullPointerException error) {
            Toast toast = Toast.makeText(getActivity().getApplicationContext(), getString(R.string.stream_error), Toast.LENGTH_SHORT);
            toast.show();
        }

        return 1;
    }


    /**
     * Fits the video's aspect ratio into the given screen size. Portrait keeps the width and
     * derives the height: a 1080x1920 screen with 1920x1080 video gives 1080x607. Landscape keeps
     * the height, derives the width and then takes 100 pixels off the height: a 1920x1080 screen
     * with 800x600 video gives 1440x980.
     */
    public synchronized void setDisplaySize(int width, int height) {

        int video_width = m_codec_width;
        int video_height = m_codec_height;
        m_display_width = width;
        m_display_height = height;

        m_screen_width = m_display_width;
        m_screen_height= m_display_height;

        Logger.e(false, "DISPLAY REC BUFFER", "[INFO] setupActivity :: Display size : " + m_display_width  + "x" + m_display_height);

        Logger.v(getContext(), "VIEW", "display width " + m_display_width, ServeurInfo.getInstance().get_is_debug());
        Logger.v(getContext(), "VIEW", "display height " + m_display_height, ServeurInfo.getInstance().get_is_debug());

        if (m_display_width < m_display_height) {
            m_display_height = (int)(((float)video_height / (float)video_width) * (float)m_display_width);
        }
        else {
            m_display_width = (int)(((float)video_width / (float)video_height) * (float)m_display_height);
            m_display_height -= 100;
        }
    }

    // *************************************************************************************************
    // -------- Affichage d'un Toast -------
    // *************************************************************************************************
    private void task_set_message(final String display_text, final int duration) {
        // Display toast message
        if (getActivity() != null) {
            // The toast is shown on the UI thread; when the fragment is detached the message is
            // dropped.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                        Toast toast;
                        toast = Toast.makeText(getActivity(), display_text, duration);
                        toast.show();
                    }
            });
        }
    }


    /**
     * Runs its work on the UI thread. A timestamp containing ERROR clears both labels and shows
     * timestamp and codecsize in a long toast; one containing BUFFERING clears the size label and
     * shows codecsize in the time label. Anything else is read as "yyyyMMddHHmmssSSS" and becomes
     * the current position.
     */
    public void set_codecsize_and_timestamp(final String timestamp, final String codecsize) {

        if (getActivity() != null) {

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if (timestamp.contains("ERROR")) {
                        m_textview_codecsize.setText("");
                        textview_timestamp_set_text("");

                        Toast toast = Toast.makeText(getActivity().getApplicationContext(), timestamp + " " + codecsize, Toast.LENGTH_LONG);
                        toast.show();
                    }
                    else if (timestamp.contains("BUFFERING")) {
                        m_textview_codecsize.setText("");
                        textview_timestamp_set_text(codecsize);
                    }
                    else {

                        SimpleDateFormat __sensor_time_format_tmp = new SimpleDateFormat("yyyyMMddHHmmssSSS");
                        SimpleDateFormat __sensor_time_format_long = new SimpleDateFormat("HH:mm:ss");
                        SimpleDateFormat _sdf_minutes = new SimpleDateFormat("mm");
                        SimpleDateFormat _sdf_hours = new SimpleDateFormat("HH");
                        SimpleDateFormat _sdf_seconds = new SimpleDateFormat("ss");


                        try {
                            // Example: a timestamp ending in "143005123" gives label 14:30:05,
                            // heures 14, minutes 30, secondes 5, outer progress 870 and inner
                            // progress 5.
                            String time_text = String.format(__sensor_time_format_long.format(__sensor_time_format_tmp.parse(timestamp)));
                            String minutes_text = String.format(_sdf_minutes.format(__sensor_time_format_tmp.parse(timestamp)));
                            String hours_text = String.format(_sdf_hours.format(__sensor_time_format_tmp.parse(timestamp)));
                            String seconds_text = String.format(_sdf_seconds.format(__sensor_time_format_tmp.parse(timestamp)));

                            minutes = Integer.valueOf(minutes_text);
                            heures = Integer.valueOf(hours_text);
                            secondes = Integer.valueOf(seconds_text);

                            int _progress_value = (Integer.valueOf(hours_text) * 60) + Integer.valueOf(minutes_text);
                            int _insite_progress = Integer.valueOf(seconds_text);

                            m_textview_codecsize.setText(codecsize);
                            textview_timestamp_set_text(time_text);


                            // The rings follow the video only in normal mode, and each is set only
                            // when its value differs from the new one.
                            if (alarm_loop_sec == -1)
                            {
                                if (seekbar.getProgress() != _progress_value) {
                                    seekbar.setProgress(_progress_value);
                                }

                                if (inside_circular_seekbar.getProgress() != _insite_progress) {
                                    inside_circular_seekbar.setProgress(_insite_progress);
                                }
                            }

                            if (alarm_loop_sec != -1)
                            {
                                try {
                                    SimpleDateFormat __alarm_time_format = new SimpleDateFormat("yyyyMMddHHmmss");
                                    SimpleDateFormat _sdf_alarm_hours = new SimpleDateFormat("HH");
                                    SimpleDateFormat _sdf_alarm_minutes = new SimpleDateFormat("mm");
                                    SimpleDateFormat _sdf_alarm_seconds = new SimpleDateFormat("ss");

                                    // The loop end is the alarm start record_date + record_time
                                    // plus alarm_loop_sec seconds, compared with the frame time as
                                    // fixed-width "yyyyMMddHHmmss" strings, so text order equals
                                    // time order. Example: a start at 14:30:00 with a 20-second
                                    // loop ends at 14:30:20, and a frame at 14:30:20.123 triggers
                                    // the replay.
                                    Date _selected_time = __alarm_time_format.parse(record_date+record_time);
                                    int alarm_hours = Integer.valueOf(_sdf_alarm_hours.format(_selected_time));
                                    int alarm_minutes = Integer.valueOf(_sdf_alarm_minutes.format(_selected_time));
                                    int alarm_seconds = Integer.valueOf(_sdf_alarm_seconds.format(_selected_time));

                                    Calendar cal = Calendar.getInstance();
                                    cal.setTime(_selected_time);
                                    cal.add(Calendar.SECOND, alarm_loop_sec);

                                    // Fin de la boucle d'alarme atteinte : relecture depuis le début
                                    if (__alarm_time_format.format(cal.getTime()).compareTo(String.format(__alarm_time_format.format(__sensor_time_format_tmp.parse(timestamp))))<= 0) {

                                        final int m_secondes = alarm_seconds;
                                        final int m_minutes = alarm_minutes;
                                        final int m_heures = alarm_hours;

                                        // timeID goes back to the alarm start, so the URL built by
                                        // the next setupActivity replays the loop from its
                                        // beginning.
                                        timeID = record_date + String.format("%02d", m_heures) + String.format("%02d", m_minutes) + String.format("%02d", m_secondes);

                                        // While playing, the video is stopped and hidden now and
                                        // set up again 3 seconds later on the UI thread; each
                                        // further call past the end cancels and reschedules that
                                        // restart.
                                        if (is_playing) {
                                            progressbar_set_visibility(View.VISIBLE);

                                            if (m_display_manager != null) {
                                                m_display_manager.onStop();

                                                if (m_surfaceview_record != null) {
                                                    surfaceview_set_visibility(View.INVISIBLE);
                                                    task_set_message("REPLAY...", Toast.LENGTH_SHORT);
                                                }
                                            }

                                            if (new_video_timer != null) {
                                                new_video_timer.cancel();
                                            }
                                            new_video_timer = new Timer();
                                            new_video_timer.schedule(new TimerTask() {
                                                @Override
                                                public void run() {
                                                    if ((getActivity() != null) && (getActivity() != null)) {
                                                        getActivity().runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                setupActivity(null);
                                                                surfaceview_set_visibility(View.VISIBLE);
                                                            }
                                                        });
                                                    }

                                                }
                                            }, 3000);
                                        }
                                    }

                                } catch (java.text.ParseException e) {
                                    e.printStackTrace();
                                }
                            }
                        } catch (java.text.ParseException e) {
                            e.printStackTrace();
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }


    /**
     * Posts the text to the date label; nothing happens when the fragment is detached or the label
     * is missing.
     */
    private void textview_date_record_set_text(final String value)
    {
        if (getActivity() != null) {

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if (text_date_record != null)
                        text_date_record.setText(value);
                }
            });
        }
    }


    /**
     * Callable from any thread; posts the text to the time label, skipping it when detached or
     * when the label is missing.
     */
    private void textview_timestamp_set_text(final String value)
    {
        if (getActivity() != null) {

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if (m_textview_timestamp != null)
                        m_textview_timestamp.setText(value);
                }
            });
        }
    }


    /**
     * Posts the visibility change. Hiding the SurfaceView releases its surface and showing it
     * creates a new one, which is what fires the registered surface callback.
     */
    private void surfaceview_set_visibility(final int visibility)
    {
        if (getActivity() != null) {

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                        m_surfaceview_record.setVisibility(visibility);
                    }
            });
        }
    }

    /**
     * Posts the progress bar's visibility; ignored when the fragment is detached.
     */
    private void progressbar_set_visibility(final int visibility)
    {
        if (getActivity() != null){

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                        m_progressbar.setVisibility(visibility);
                }
            });
        }
    }

    /**
     * Same position update as set_codecsize_and_timestamp for a "yyyy-MM-dd HH:mm:ss.SSS" text,
     * without touching the size label. In alarm mode its delayed restart calls setupActivity on
     * the timer thread instead of the UI thread.
     */
    public void set_timestamp(final String text) {

        if (getActivity() != null) {

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    SimpleDateFormat date_format_long = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                    SimpleDateFormat __sensor_time_format_long = new SimpleDateFormat("HH:mm:ss");
                    SimpleDateFormat _sdf_minutes = new SimpleDateFormat("mm");
                    SimpleDateFormat _sdf_hours = new SimpleDateFormat("HH");
                    SimpleDateFormat _sdf_seconds = new SimpleDateFormat("ss");

                    try {
                        // Example: text ending in "14:30:05.123" gives label 14:30:05, outer
                        // progress 870 and inner progress 5.
                        String time_text = String.format(__sensor_time_format_long.format(date_format_long.parse(text)));
                        String minutes_text = String.format(_sdf_minutes.format(date_format_long.parse(text)));
                        String hours_text = String.format(_sdf_hours.format(date_format_long.parse(text)));
                        String seconds_text = String.format(_sdf_seconds.format(date_format_long.parse(text)));

                        minutes = Integer.valueOf(minutes_text);
                        heures = Integer.valueOf(hours_text);
                        secondes = Integer.valueOf(seconds_text);

                        int _progress_value = (Integer.valueOf(hours_text) * 60) + Integer.valueOf(minutes_text);
                        int _insite_progress = Integer.valueOf(seconds_text);

                        textview_timestamp_set_text(time_text);

                        if (alarm_loop_sec == -1)
                        {
                            if (seekbar.getProgress() != _progress_value) {
                                seekbar.setProgress(_progress_value);
                            }

                            if (inside_circular_seekbar.getProgress() != _insite_progress) {
                                inside_circular_seekbar.setProgress(_insite_progress);
                            }
                        }

                        if (alarm_loop_sec != -1)
                        {
                            try {
                                SimpleDateFormat __alarm_time_format = new SimpleDateFormat("yyyyMMddHHmmss");
                                SimpleDateFormat _sdf_alarm_hours = new SimpleDateFormat("HH");
                                SimpleDateFormat _sdf_alarm_minutes = new SimpleDateFormat("mm");
                                SimpleDateFormat _sdf_alarm_seconds = new SimpleDateFormat("ss");

                                Date _selected_time = __alarm_time_format.parse(record_date+record_time);
                                int alarm_hours = Integer.valueOf(_sdf_alarm_hours.format(_selected_time));
                                int alarm_minutes = Integer.valueOf(_sdf_alarm_minutes.format(_selected_time));
                                int alarm_seconds = Integer.valueOf(_sdf_alarm_seconds.format(_selected_time));

                                Calendar cal = Calendar.getInstance();
                                cal.setTime(_selected_time);
                                cal.add(Calendar.SECOND, alarm_loop_sec);

                                // Fin de la boucle d'alarme atteinte : relecture depuis le début
                                if (__alarm_time_format.format(cal.getTime()).compareTo(String.format(__alarm_time_format.format(date_format_long.parse(text)))) <= 0) {

                                    final int m_secondes = alarm_seconds;
                                    final int m_minutes = alarm_minutes;
                                    final int m_heures = alarm_hours;

                                    timeID = record_date + String.format("%02d", m_heures) + String.format("%02d", m_minutes) + String.format("%02d", m_secondes);

                                    if (is_playing) {

                                        progressbar_set_visibility(View.VISIBLE);

                                        if (m_display_manager != null) {
                                            m_display_manager.onStop();

                                            if (m_surfaceview_record != null) {
                                                surfaceview_set_visibility(View.INVISIBLE);
                                            }
                                        }

                                        if (new_video_timer != null) {
                                            new_video_timer.cancel();
                                        }
                                        new_video_timer = new Timer();
                                        new_video_timer.schedule(new TimerTask() {
                                            @Override
                                            public void run() {
                                                if (getActivity() != null) {
                                                    setupActivity(null);
                                                    surfaceview_set_visibility(View.VISIBLE);
                                                }
                                            }
                                        }, 3000);
                                    }
                                }

                            } catch (java.text.ParseException e) {
                                e.printStackTrace();
                            }
                        }

                    } catch (java.text.ParseException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Tap handler: toggles the rings only while playing; when stopped they stay as they are. It
     * changes views directly, so it must run on the UI thread, as the touch listener does.
     */
    public void set_record_controller() {

        Logger.e(false, "RECORD", "set_record_controller");

        if (is_playing) {
            if (relative_record_circular.getVisibility() == View.VISIBLE) {
                relative_record_circular.setVisibility(View.GONE);
            }
            else {
                relative_record_circular.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Stops playback through the play button from any thread: on the UI thread the rings are shown
     * and, if still playing, the click's thread takes the pause branch.
     */
    public void set_stop_record()
    {
        if (getActivity() != null) {

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if (is_playing) {
                        relative_record_circular.setVisibility(View.VISIBLE);
                        fab_play_record.performClick();
                    }
                }
            });
        }
    }

    /**
     * Set to ic_pause by the play thread after a successful start and to ic_rec when playback
     * stops.
     */
    public void set_record_play_icon(final int id)
    {
        if (getActivity() != null) {

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    fab_play_record.setImageDrawable(selfView.getResources().getDrawable(id));
                }
            });
        }
    }



    /**
     * Request code 150 is the return from the snapshot send and only logs; any other result
     * cancels the timers and stops the current playback.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Logger.e(false, "DISPLAY REC BUFFER", "onActivityResult");


        if (requestCode == 150) {

            Logger.e(false, "DISPLAY REC BUFFER", "return from email intent");
        }
        else {
            if (myHandler != null) {
                myHandler.removeCallbacks(null);
            }
            if (myTimer != null) {
                myTimer.cancel();
            }
            if (new_video_timer != null) {
                new_video_timer.cancel();
            }

            myHandler = null;
            myTimer = null;
            new_video_timer = null;

            if (m_display_manager != null) {
                m_display_manager.onStop();

                if (m_surfaceview_record != null) {
                    surfaceview_set_visibility(View.INVISIBLE);
                }
            }
        }

    }


    /**
     * The click runs the pause branch on a background thread, while the surface is hidden and the
     * manager stopped right away here; onResume's task clicks play again.
     */
    @Override
    public void onPause() {
        super.onPause();

        Logger.e(false, "DISPLAY REC BUFFER", "onPause");

        if ((fab_play_record != null) && (is_playing)) {
            Logger.e(false, "DISPLAY REC BUFFER", "onPause :: perform play/pause click");
            fab_play_record.performClick();
        }
        if (m_surfaceview_record != null) {
            m_surfaceview_record.setVisibility(View.INVISIBLE);
        }
        if (m_display_manager != null) {
            m_display_manager.onStop();
        }
        if (disappear_timer != null) {
            disappear_timer.cancel();
        }
    }


    /**
     * Cancels and drops myTimer and new_video_timer; disappear_timer is cancelled in onPause and
     * onStop.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.e(false, "DISPLAY REC BUFFER", "onDestroy");

        if (myHandler != null) {
            myHandler.removeCallbacks(null);
        }
        if (myTimer != null) {
            myTimer.cancel();
        }
        if (new_video_timer != null) {
            new_video_timer.cancel();
        }

        myHandler = null;
        myTimer = null;
        new_video_timer = null;
    }

    /**
     * Cancels both playback timers and stops the manager, hiding the surface through the UI thread
     * so that surfaceDestroyed can release the manager.
     */
    @Override
    public void onStop() {
        Logger.e(false, "DISPLAY REC BUFFER", "onStop");

        super.onStop();

        if (disappear_timer != null) {
            disappear_timer.cancel();
            disappear_timer = null;
        }
        if (new_video_timer != null) {
            new_video_timer.cancel();
            new_video_timer = null;
        }
        if (m_display_manager != null) {
            m_display_manager.onStop();

            if (m_surfaceview_record != null) {
                surfaceview_set_visibility(View.INVISIBLE);
            }
        }

    }
}
