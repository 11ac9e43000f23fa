/*
 * Shows the log entries of one alarm for one day in a grid, fetched through the server JSON API on
 * AsyncTask threads and drawn on the UI thread. onActivityCreated starts a full load: set_alarmlog
 * picks the day and fills _tmp_items, then initAlarms builds the adapter, the item click
 * navigation and the calendar button. After that, pull-to-refresh, a 30-second timer armed in
 * onResume and date picker choices run a lighter refresh that swaps the list only when its newest
 * entry changed. The shown day lives in temp_date and is mirrored in the ServeurInfo singleton so
 * later loads reuse it until onDestroy clears it; _tmp_items holds the last fetch and current_log
 * the list on screen.
 */
package com.melnevan.vxmobility.fragments.alarmes;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melnevan.vxmobility.R;
import com.melnevan.vxmobility.fragments.alarmes.adapters.AlarmsSDRecyclerAdapter;
import com.melnevan.vxmobility.vxobjects.Logger;
import com.melnevan.vxmobility.vxobjects.ServeurInfo;
import com.melnevan.vxmobility.vxobjects.VxCoreObject;
import com.melnevan.vxmobility.vxobjects.alarmsareas.AlarmLog;
import com.melnevan.vxmobility.vxobjects.alarmsareas.Alarms;
import com.melnevan.vxmobility.vxobjects.json.JSONParser;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Receives picker results through onDateSet. Its arguments bundle is read in onCreateView under
 * "alarm", "camera", "alarm_name", "alarm_date" and "is_unique"; without a bundle, alarm stays -1
 * and the title stays null.
 */
public class FragmentAlarmeSD extends Fragment implements DatePickerDialog.OnDateSetListener {

    ///////////////////////////
    // Constants / variables //
    ///////////////////////////

    // Android object(s)
    private LayoutInflater inflater;
    /**
     * Root view inflated in onCreateView; onActivityCreated and getAlarmsForDate read views and
     * visibility from it, so it must be set first.
     */
    private View selfView;
    /**
     * Created with one span and then switched to spanCount columns.
     */
    private StaggeredGridLayoutManager mStaggeredLayoutManager;
    private RecyclerView mRecyclerView;
    /**
     * Column count of the grid: 2 by default, 3 when the screen diagonal exceeds 6 inches.
     */
    private int spanCount;
    private ProgressBar progress_bar;
    private SwipeRefreshLayout mRefreshLayout;
    /**
     * Built only in initAlarms when a non-null list exists; refresh_alarms later edits its item
     * list in place instead of making a new adapter.
     */
    private AlarmsSDRecyclerAdapter mAlarmsRecyclerAdapter;

    /**
     * Root layout whose margins are changed in onActivityCreated unless the fragment was opened
     * with is_unique.
     */
    private RelativeLayout layout_alarmesd_global;
    private FloatingActionButton m_button_calendar;

    /**
     * Non-null while a picker built by the calendar button is open; cancelling it or onDateSet
     * resets it to null so the next click builds a fresh one.
     */
    DatePickerDialog m_date_picker_dialog;

    // Alarms variables
    private String associatedCam;
    /**
     * Alarm id sent with every log and day request.
     */
    private int alarm;
    /**
     * List currently on screen, used by refresh_alarms as the baseline for change detection; set
     * once in initAlarms and replaced afterwards only by refresh_alarms.
     */
    private List<AlarmLog> current_log;
    /**
     * Result of the latest fetch, written on background threads and read on the UI thread; null
     * after a failed fetch, which makes the periodic runnable do a full load instead of a refresh.
     */
    private List<AlarmLog> _tmp_items;

    private PowerManager.WakeLock wakeLock;

    // Titles
    private String alarm_title;
    /**
     * Day being shown, as yyyyMMdd; used for requests, for the title and passed to the detail
     * fragment.
     */
    private String temp_date;
    /**
     * Day from the arguments; when null, set_alarmlog falls back to today.
     */
    private String alarm_date;

    // Handling
    private Handler myHandler;
    private Timer myTimer;
    /**
     * Milliseconds used both as the first delay and as the period of the polling timer: 30
     * seconds.
     */
    private final int timeRequest = 30 * 1000;

    ///////////////////////
    // Unique constructs //
    ///////////////////////
    private boolean unique_from_camera;

    // Date picker
    private Date m_selected_date;

    /**
     * Seeded from m_selected_date to give the picker its initial year, month and day.
     */
    private Calendar m_calendar_selected;

    ///////////////////////
    // Standard Fragment //
    ///////////////////////

    public FragmentAlarmeSD() {
        alarm = -1;
        spanCount = 2;
        current_log = null;
        _tmp_items = null;
        alarm_title = null;
        alarm_date = null;
        myHandler = null;
        myTimer = null;
        temp_date = null;
        unique_from_camera = false;
        m_selected_date = null;
    }

    /**
     * Reads the arguments, picks the column count from the physical screen size and inflates the
     * layout; view wiring waits for onActivityCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.e(false, "Fragment ALARMESD", "onCreateView");

        if (getArguments() != null) {
            alarm = getArguments().getInt("alarm");
            associatedCam = getArguments().getString("camera");
            alarm_title = getArguments().getString("alarm_name");
            alarm_date = getArguments().getString("alarm_date");
            unique_from_camera = getArguments().getBoolean("is_unique", false);
        }

        // A Handler made here is bound to the UI thread's looper, so runnables posted by the timer
        // run there. It is only created when null, and onResume, onDestroy and onActivityResult
        // null it, so a new view creation is what allows polling to restart.
        if (myHandler == null) {
            myHandler = new Handler();
        }

        setHasOptionsMenu(false);

        this.inflater = inflater;
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

        // Diagonal in inches from pixels over dots per inch: 1080x1920 at 420 dpi gives 2.57 and
        // 4.57 inches, sqrt(6.61 + 20.90) = 5.24, so 2 columns.
        double x = Math.pow(dm.widthPixels / dm.xdpi, 2);
        double y = Math.pow(dm.heightPixels / dm.ydpi, 2);
        double screenInches = Math.sqrt(x + y);

        if (screenInches > 6.0)
            spanCount = 3;
        else
            spanCount = 2;

        selfView = inflater.inflate(R.layout.detail_fragment_alarmes_sd, container, false);

        return selfView;
    }

    /**
     * Wires the list, refresh gesture and calendar button, hides the list behind the progress bar
     * and starts the first full load, which initAlarms finishes by showing the list.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Logger.e(false, "Fragment ALARMESD", "onActivityCreated");

        layout_alarmesd_global = selfView.findViewById(R.id.layout_alarmesd_global);

        // Set recyclerview
        mRecyclerView = selfView.findViewById(R.id.recycler_alarmes_sd);
        mRefreshLayout = selfView.findViewById(R.id.swipeRefreshLayout_alarms_sd);
        m_button_calendar = selfView.findViewById(R.id.fab);

        // Activity.getColor(int) is missing on older platform levels and then throws
        // NoSuchMethodError; the fallback tints the button image through ContextCompat instead.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                m_button_calendar.setBackgroundTintList(ColorStateList.valueOf(getActivity().getColor(R.color.theme_button_background_color)));
            }
            catch (NoSuchMethodError e)
            {
                ImageViewCompat.setImageTintList(m_button_calendar, ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.theme_button_background_color)));
            }
        }
        else {
            try {
                m_button_calendar.setBackgroundColor(getActivity().getColor(R.color.theme_button_background_color));
            }
            catch (NoSuchMethodError e)
            {
                ImageViewCompat.setImageTintList(m_button_calendar, ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.theme_button_background_color)));
            }
        }

        mStaggeredLayoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
        mStaggeredLayoutManager.setSpanCount(spanCount);
        mRecyclerView.setLayoutManager(mStaggeredLayoutManager);

        Logger.e(false, "Fragment ALARMESD", "Recyclerview GONE");
        mRecyclerView.setVisibility(View.GONE);

        // Pull to refresh
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                task_refresh_alarmlog _mAlarms = new task_refresh_alarmlog();
                _mAlarms.execute(temp_date);
            }
        });

        progress_bar = selfView.findViewById(R.id.marker_progress);
        progress_bar.setVisibility(View.VISIBLE);

        // When not opened as unique, the action bar height (145 pixels if the theme attribute
        // cannot be resolved) is applied as the bottom margin, with a 5-pixel top margin.
        if (!unique_from_camera) {
            int top = 145;

            TypedValue tv = new TypedValue();
            if (getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
            {
                top = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
            }

            CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) layout_alarmesd_global.getLayoutParams();
            params.setMargins(0, 5, 0, top);

            layout_alarmesd_global.setLayoutParams(params);
        }

        // The string argument is not read by task_alarmlog.
        task_alarmlog _mAlarms = new task_alarmlog();
        _mAlarms.execute("test");
    }

    /**
     * Sets the bare alarm name as title; initAlarms later appends the formatted day.
     */
    @Override
    public void onStart() {
        super.onStart();

        Logger.e(false, "Fragment ALARMESD", "onStart");

        getActivity().setTitle(alarm_title);
    }

    /**
     * Only logs the call.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        Logger.e(false, "Fragment ALARMESD", "setUserVisibleHint");
    }

    /**
     * Starts or stops polling. When the fragment is hidden or detached, the timer is cancelled and
     * the handler dropped; otherwise one timer per handler posts run every 30 seconds, first after
     * 30 seconds. With a null handler no timer is made, so polling stays off until onCreateView
     * creates a handler and onResume runs again.
     */
    @Override
    public void onResume() {
        super.onResume();

        Logger.e(false, "Fragment ALARMESD", "onResume");
        if (!isVisible() || getActivity() == null) {
            if (myHandler != null)
                myHandler.removeCallbacks(run);
            if (myTimer != null)
                myTimer.cancel();

            myHandler = null;
            myTimer = null;

        }
        else {
            if (myTimer == null && myHandler != null) {
                myTimer = new Timer();
                myTimer.schedule(new TimerTask()
                {
                    @Override
                    public void run() {
                        // TimerTask runs on the timer's own thread; posting hands run to the
                        // handler's thread, where AsyncTask.execute is started.
                        myHandler.post(run);
                    }
                }, timeRequest, timeRequest);
            }
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

    }

    /**
     * Options menu is turned off in onCreateView; returning false leaves any item unhandled here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

    }

    /**
     * Picks the work for each poll: a refresh of temp_date when the last fetch produced a list, or
     * a full load, which re-chooses the day, when it produced null.
     */
    final Runnable run = new Runnable() {
        public void run() {
            if (_tmp_items != null) {
                task_refresh_alarmlog _mAlarms = new task_refresh_alarmlog();
                _mAlarms.execute(temp_date);
            }
            else {
                task_alarmlog _mAlarms = new task_alarmlog();
                _mAlarms.execute("test");
            }
        }
    };


    ///////////
    // Tasks //
    ///////////


    /**
     * ASYNC TASKS
     */

    //////////////////////
    // Alarms refreshes //
    //////////////////////

    /**
     * Alarms refresh
     * Check if there are new alarms
     */
    private class task_refresh_alarmlog extends AsyncTask<String, Integer, String> {
        /**
         * Fetches only when a date is given and returns that same date, so onPostExecute gets null
         * when nothing was fetched and refresh_alarms then only stops the spinner.
         */
        @Override
        protected String doInBackground(String... alarms_id_date) {
            if (alarms_id_date[0] != null)
                _tmp_items = getAlarmsForDate(alarms_id_date[0]);

            return alarms_id_date[0];
        }

        /**
         * Runs on the UI thread; shows the list and hides the progress bar whether or not the
         * fetch succeeded.
         */
        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);
            refresh_alarms(result);

            Logger.e(false, "Fragment ALARMESD", "RecyclerView VISIBLE");
            mRecyclerView.setVisibility(View.VISIBLE);
            progress_bar.setVisibility(View.GONE);
        }
    }

    /**
     * Async TASKS
     * Task alarmslog to retrieve logs of alarms.
     */
    private class task_alarmlog extends AsyncTask<String, Integer, String>
    {
        /**
         * Chooses the day and fills _tmp_items off the UI thread.
         */
        @Override
        protected String doInBackground(String... str)
        {
            set_alarmlog();
                return null;
        }

        /**
         * Builds or rebuilds the list on the UI thread once set_alarmlog is done.
         */
        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);
            initAlarms();
        }
    }

    /////////////////////
    // Alarms network  //
    /////////////////////

    /**
     * Alarm count according to date selected
     * @param date_c Date period asked.
     * @return Count of alarms.
     */
    private int getAlarmsCount(String date_c) {
        JSONParser JSONParser = new JSONParser();
        JSONObject json_alarms = JSONParser.getJSONFromAPI(
                ServeurInfo.getInstance().getUri(),
                ServeurInfo.getInstance().getConnectionKey(), "alarmlogdaycountalarms", alarm, date_c);

        int ret_count = -1;

        if (json_alarms != null) {
            ret_count = JSONParser.AlarmsLogDaysCount(json_alarms);
        }

        return ret_count;
    }


    /**
     * Retourne une liste des alarmes pour la date date_c (yyyyMMdd)
     * @param date_c Date periode alarme demandéé.
     * @return Liste alarmes
     */
    private List<AlarmLog> getAlarmsForDate(String date_c)
    {
        // Makes two requests: the full alarm list (id 0, no date) and the day's log, using
        // "alarmlogdaydetailed" when ServeurInfo reports a supported API version and "alarmlog"
        // otherwise. Returns the parsed log only when both responses and both parses are non-null;
        // otherwise it informs the user and returns null. Called from the background tasks.
        JSONParser JSONParser = null;
        JSONObject json_alarms = null;
        JSONObject json_alarms_log = null;

        List<VxCoreObject> _items = null;
        List<AlarmLog> _items_log = null;

        Logger.e(false, "Fragment ALARMESD", "getAlarmsForDate " + date_c);
                JSONParser = new JSONParser();
                // Dans cet appel on ne spécifie pas d'id.
                json_alarms = JSONParser.getJSONFromAPI(
                        ServeurInfo.getInstance().getUri(),
                ServeurInfo.getInstance().getConnectionKey(), "alarmslist", 0, null);

                if (ServeurInfo.getInstance().getApiVersion() != null
                        && ServeurInfo.getInstance().isApiVersion()) {

                    json_alarms_log = JSONParser.getJSONFromAPI(
                            ServeurInfo.getInstance().getUri(),
                ServeurInfo.getInstance().getConnectionKey(), "alarmlogdaydetailed", alarm, date_c);
            }
                else {

                json_alarms_log = JSONParser.getJSONFromAPI(
                        ServeurInfo.getInstance().getUri(),
                        ServeurInfo.getInstance().getConnectionKey(), "alarmlog", alarm, date_c);
            }

                // Parsing happens only when both responses arrived, so one missing response leaves
                // both lists null.
                if (json_alarms != null &&
                        json_alarms_log != null) {
            _items = JSONParser.AlarmsParse(json_alarms, true);
            _items_log = JSONParser.AlarmsLogParse(json_alarms_log);
        }

                if (_items != null &&
                        _items_log != null) {
            // For each log entry, scans the alarm list for the alarm whose id equals this
            // fragment's alarm and stamps that id and name on the entry. The test does not depend
            // on the entry, so all entries get the same name; with no match they keep what the
            // parser gave them.
            for (int i = 0; i < _items_log.size(); ++i) {
                for (int j = 0; j < _items.size(); ++j) {
                    if (alarm == ((Alarms) _items.get(j)).getId()) {
                        _items_log.get(i).setAlarmId(alarm);
                        _items_log.get(i).setName(((Alarms) _items.get(j)).getName());
                    }
                }
            }
            return _items_log;
        }
        else {

            Logger.e(false, "ALARMES SD", "Disconnected message :: selfView.getVisibility() " + selfView.getVisibility());
            Logger.e(false, "ALARMES SD", "Disconnected message :: (alarmslist != null) " + (_items !=  null));
            Logger.e(false, "ALARMES SD", "Disconnected message :: (lastalarmslist != null) " + (_items_log !=  null));

                    // getVisibility() is 0 for View.VISIBLE, so this branch runs while the root is
                    // visible: a short toast is posted to the UI thread and null returned.
                    if (selfView.getVisibility() < 1) {
                        if (getActivity() != null)
                        {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getContext(), getString(R.string.str_error_loading_alarms), 0).show();
                                }
                            });
                        }

                        return null;
                    }

            // With the root invisible or gone, an error dialog is posted instead, and its OK
            // button finishes the hosting activity.
            if (getActivity() != null) getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String message = null;

                    if (getActivity() != null)
                        {
                        // message starts as null, so it resolves to the disconnected string.
                        if (message == null)
                            message = getString(R.string.str_disconnected);
                else
                            message = getString(R.string.str_disconnected) + getString(R.string.str_error) + message;
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                    LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                    View layout = inflater.inflate(R.layout.dialog_error, getActivity().findViewById(R.id.layout_root));

                    TextView messageTextView = layout
                            .findViewById(R.id.title);
                    messageTextView.setText(R.string.error);

                    TextView errorTextView = layout
                            .findViewById(R.id.text_error);
                    errorTextView.setText(message);
                    builder.setView(layout);

                    // Not cancelable, so OK, which finishes the activity, is the only way to
                    // dismiss it.
                    builder.setCancelable(false);
                    builder.setPositiveButton(R.string.ok,
                            new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int id) {

                                    getActivity().finish();
                                }
                            });

                    AlertDialog alert = builder.create();
                    alert.show();
                }
            });
        }

        return null;
    }

    /**
     * Runs on the UI thread after a full load, and from refresh_alarms when nothing has been shown
     * yet. Binds the current _tmp_items to a new adapter, sets the title to the alarm name plus
     * the formatted day, and attaches the calendar button; always returns 0.
     */
    private int initAlarms()
    {
        // sdf reads temp_date as yyyyMMdd and sdf_j writes it back as day, full month name and
        // year in the default locale for the title.
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        final SimpleDateFormat sdf_j = new SimpleDateFormat("d MMMM yyyy");

        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        getActivity().setTitle(alarm_title + "/" + sdf_j.format(sdf.parse(temp_date)));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        // Final copy of the current fetch, captured by the click listener for looking up the
        // tapped entry.
        final List<AlarmLog> items = _tmp_items;

        if (items != null) {
            mAlarmsRecyclerAdapter = new AlarmsSDRecyclerAdapter(getActivity(), items);
            mRecyclerView.setAdapter(mAlarmsRecyclerAdapter);

            // Listener is registered through a static method on the adapter class, so it is shared
            // by all adapter instances; onDestroy clears it.
            AlarmsSDRecyclerAdapter.setOnItemClickListener(new AlarmsSDRecyclerAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(View itemView, int position) {

                    FragmentAlarmHDNavigation otherFragment = new FragmentAlarmHDNavigation();
                    Bundle args = new Bundle();
                    // The detail fragment gets the tapped entry's alarm id, its position and the
                    // shown day.
                    args.putInt("alarm", items.get(position).getAlarmId());
                    args.putString("alarm_name", alarm_title);
                    args.putString("camera", associatedCam);
                    args.putInt("alarmPosition", position);
                    args.putString("date", temp_date);
                    args.putInt("container_id", R.id.cameras_container);
                    otherFragment.setArguments(args);

                    // Replaces the cameras container and records the step on the back stack, so
                    // Back returns to this list.
                    FragmentTransaction transaction = Objects.requireNonNull(getActivity()).getSupportFragmentManager().beginTransaction();

                    if (transaction != null) {
                        // Replace whatever is in the fragment_container view with this fragment,
                        // and add the transaction to the back stack so the user can navigate back
                        transaction.replace(R.id.cameras_container, otherFragment);
                        transaction.addToBackStack(null);

                        // Commit the transaction
                        transaction.commit();
                    }
                }
            });
        }

        // The calendar appears only when ServeurInfo reports a supported API version; each
        // initAlarms call attaches a new listener in place of the old one.
        if (ServeurInfo.getInstance().getApiVersion() != null
                && ServeurInfo.getInstance().isApiVersion()) {
            m_button_calendar.show();
            m_button_calendar.setOnClickListener(v -> {
                // The button stays disabled until a date is chosen, the picker is cancelled or no
                // day is available. Each path enables it again.
                m_button_calendar.setEnabled(false); // on rend le bouton inactif

                // Each click requests the list of days that have log entries.
                List<String> _items_list = getDays();

                if (_items_list != null && _items_list.size() > 0) {
                    // A second click while a picker is open does not build another one.
                    if (m_date_picker_dialog == null) {
                        // The picker opens on the last chosen day, or on today the first time.
                        if (m_selected_date == null) {
                            m_selected_date = new Date();
                        }

                        m_calendar_selected =  Calendar.getInstance();
                        m_calendar_selected.setTime(m_selected_date);

                        m_date_picker_dialog = DatePickerDialog.newInstance(
                                FragmentAlarmeSD.this,
                                m_calendar_selected.get(Calendar.YEAR),
                                m_calendar_selected.get(Calendar.MONTH),
                                m_calendar_selected.get(Calendar.DAY_OF_MONTH)
                        );

                        m_date_picker_dialog.setThemeDark(false);
                        m_date_picker_dialog.setAccentColor(getActivity().getColor(R.color.current_theme_text_color));

                        // The first day in the list becomes the latest selectable date and the
                        // last becomes the earliest, so the list is read as newest first. If
                        // either string fails to parse, the bounds are left unset and the picker
                        // still opens.
                        if (_items_list != null && !_items_list.isEmpty()) {
                            Calendar min = Calendar.getInstance();
                            Calendar max = Calendar.getInstance();
                            try {
                                SimpleDateFormat array_f = new SimpleDateFormat("yyyyMMdd");
                                max.setTime(array_f.parse(_items_list.get(0)));
                                min.setTime(array_f.parse(_items_list.get(_items_list.size() - 1)));

                                m_date_picker_dialog.setMaxDate(max);
                                m_date_picker_dialog.setMinDate(min);
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }


                        // Cancelling clears the dialog reference so the next click rebuilds it,
                        // and re-enables the button.
                        m_date_picker_dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                m_date_picker_dialog = null;
                                m_button_calendar.setEnabled(true);
                            }
                        });

                        m_date_picker_dialog.setVersion(DatePickerDialog.Version.VERSION_2);
                        // The chosen day comes back through onDateSet on this fragment.
                        m_date_picker_dialog.show(getFragmentManager(), "Datepickerdialog");
                        Logger.e(false, "Fragment ALARMESD", "dpd.show null ");
                    }

                    inflater.inflate(R.layout.dialog_alarm_date_picker, null);
                }
                else {
                    // No days returned or the request failed: the button is enabled again at once.
                    m_button_calendar.setEnabled(true);
                }
            });
        }

        // Set only while nothing has been shown; after that, refresh_alarms owns current_log.
        if (current_log == null) {
            current_log = items;
        }

        // The list is shown even when items is null, leaving it empty.
        progress_bar.setVisibility(View.GONE);

        Logger.e(false, "Fragment ALARMESD", "Recyclerview VISIBLE");
        mRecyclerView.setVisibility(View.VISIBLE);
        return 0;
    }

    /**
     * Mise à jour des alarmes si nécessaire via une comparaison du dernier ajout
     * Cette action est déclenché automatiquement périodiquement.
     * @param date_timeid DateTimeID
     */
    private void refresh_alarms(String date_timeid) {

        // Called on the UI thread when a refresh task ends. Only the first entries are compared:
        // if the shown list starts with timeId T and the new fetch also starts with T, nothing
        // changes, even if later entries differ; a new first entry replaces the whole content.
        Logger.e(false, "Fragment ALARMESD", "refresh_alarms");

        if (date_timeid != null) {
            final List<AlarmLog> _current_items = _tmp_items;
            final List<AlarmLog> _old_items = current_log;

            // Nothing was shown yet, so the full build in initAlarms is used instead of patching
            // the adapter.
            if (_current_items != null && _old_items == null) {
                initAlarms();
            }
            else if (_current_items != null && _old_items != null) {
                // Both lists non-empty: compare their first entries' time ids.
                if (_old_items.size() > 0 && _current_items.size() > 0) {
                    // Récupérer l'id en 0, si différent on met à jour.
                    if (_old_items.get(0).getTimeId().compareTo(_current_items.get(0).getTimeId()) != 0) {
                        current_log = _current_items;
                        mAlarmsRecyclerAdapter.getItems().clear();
                        mAlarmsRecyclerAdapter.getItems().addAll(_current_items);
                        mAlarmsRecyclerAdapter.notifyDataSetChanged();

                    }
                }
                else {
                    // One side is empty: contents are always replaced, and a toast reports when
                    // the new day has no alarms.
                    current_log = _current_items;
                    mAlarmsRecyclerAdapter.getItems().clear();
                    mAlarmsRecyclerAdapter.getItems().addAll(_current_items);
                    mAlarmsRecyclerAdapter.notifyDataSetChanged();

                    if (_current_items.size() == 0) {
                        Toast toast = Toast.makeText(getActivity(), getString(R.string.str_error_no_alarms), Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            }
        }

        // Always stops the pull-to-refresh spinner, also when the date was null or the fetch
        // failed.
        mRefreshLayout.setRefreshing(false);
    }

    /**
     * Picks the day in this order: the day stored in ServeurInfo, else the argument date, else
     * today, storing the result when nothing was stored. If the fetch for that day returns an
     * empty list (not null), it switches to the first day from getDays, stores it and fetches
     * again; a null fetch is left as is.
     */
    private void set_alarmlog() {
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        final SimpleDateFormat sdf_j = new SimpleDateFormat("d MMMM yyyy");

        String alarm_date = this.alarm_date;
        if (alarm_date == null)
            alarm_date = sdf.format(new Date());

        if (ServeurInfo.getInstance().get_alarm_log_timeid() == null) {
            temp_date = alarm_date;
            ServeurInfo.getInstance().set_alarm_log_timeid(temp_date);
        }
        else {
            temp_date = ServeurInfo.getInstance().get_alarm_log_timeid();
        }

        if (temp_date != null) {
            _tmp_items = getAlarmsForDate(temp_date);
        }

        // Only an empty result triggers the fallback; a failed fetch (null) does not.
        if (_tmp_items != null &&
                _tmp_items.size() <= 0) {
            List<String> _items_list = getDays();

            if (_items_list != null && _items_list.size() > 0) {
                // First entry of the day list, the same one the picker uses as its latest date.
                temp_date = _items_list.get(0);
                ServeurInfo.getInstance().set_alarm_log_timeid(temp_date);
                _tmp_items = getAlarmsForDate(temp_date);
            }
        }
    }

    ////////
    // Network
    ////////

    /**
     * Retourne une liste des jours disponibles
     */
    private List<String> getDays()
    {
        // Requests "alarmlogdays" for this alarm with no date and returns the parsed day strings,
        // which the callers read as yyyyMMdd; null when no response arrives.
        JSONParser JSONParser = null;
        JSONObject json_alarms = null;
        List<String> items = null;

        JSONParser = new JSONParser();
        json_alarms = JSONParser.getJSONFromAPI(
                ServeurInfo.getInstance().getUri(),
                ServeurInfo.getInstance().getConnectionKey(), "alarmlogdays", alarm, null);
        if (json_alarms != null)
        {
            items = JSONParser.AlarmsLogDaysParse(json_alarms);
        }

        return items;
    }

    /**
     * Date selection
     * @param dialog View
     * @param year Year
     * @param month Month
     * @param day Days
     */
    @Override
    public void onDateSet(DatePickerDialog dialog, int year, int month, int day) {
        // Builds a yyyyMMdd string from the picker values, stores it in temp_date and ServeurInfo,
        // updates the title, hides the list behind the progress bar and starts a refresh for the
        // day. A parse failure is only logged; the button is re-enabled and the dialog reference
        // cleared in every case.
        Logger.e(false, "Fragment ALARMESD", "onDateSet");
        // The test holds for every month below 12, which covers the zero-based 0 to 11 the picker
        // sends; month 2 with day 5 becomes "03" and "05" in the string.
        if (month < 1 || month < 12)
            month++;

        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
            SimpleDateFormat sdf_j = new SimpleDateFormat("d MMMM yyyy");
            Logger.e(false, "Fragment ALARMESD", "onDateSet :: " + String.format("%02d", year) + String.format("%02d", month) + String.format("%02d", day));
            m_selected_date = sdf.parse(String.format("%02d", year) + String.format("%02d", month) + String.format("%02d", day));
            temp_date = sdf.format(m_selected_date);

            // Stored so later full loads, such as a poll after a failed fetch, stay on this day.
            ServeurInfo.getInstance().set_alarm_log_timeid(temp_date);
            getActivity().setTitle(alarm_title + "/" + sdf_j.format(sdf.parse(temp_date)));

            // Progress stays until the refresh task's onPostExecute shows the list again.
            mRecyclerView.setVisibility(View.GONE);
            progress_bar.setVisibility(View.VISIBLE);

            new task_refresh_alarmlog().execute(temp_date);
        } catch (ParseException e) {
            Logger.e(false, "Fragment ALARMESD", "ERROR on DATESET");
        }

        m_button_calendar.setEnabled(true);
        m_date_picker_dialog = null;
    }

    /**
     * Stops polling as onDestroy does; with the handler null, onResume will not restart it until
     * onCreateView creates a new handler.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (myHandler != null)
            myHandler.removeCallbacks(run);
        if (myTimer != null)
            myTimer.cancel();

        myHandler = null;
        myTimer = null;
    }

    /**
     * Stops polling, clears the stored day so the next instance starts from its arguments or
     * today, and drops the static click listener of the adapter class.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (myHandler != null)
            myHandler.removeCallbacks(run);
        if (myTimer != null)
            myTimer.cancel();

        myHandler = null;
        myTimer = null;

        ServeurInfo.getInstance().set_alarm_log_timeid(null);

        AlarmsSDRecyclerAdapter.setOnItemClickListener(null);
    }

    /**
     * Only delegates to the superclass; polling is stopped in onDestroy, onActivityResult or
     * onResume when hidden.
     */
    @Override
    public void onStop() {
        super.onStop();


    }


}
