/*
 * Shows a grid of recent alarm log entries. They come from the server for one camera when a
 * "camera" argument is given, or for all alarms otherwise, and are narrowed to the areas the user
 * picked. An initial AsyncTask builds the RecyclerView adapter. Swipe-to-refresh, a 30-second
 * Timer that posts to a main-thread Handler, and the area dialog's OK button run a task that
 * replaces the list. Reaching the bottom of the list runs a task that appends entries and stops
 * the polling. The fetch code runs on background threads and writes the fields areaslist,
 * checked_arealist, mapped_areas_list and container_id, which the area dialog and the item click
 * listener read later.
 */
package com.melnevan.vxmobility.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.collection.ArrayMap;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melnevan.vxmobility.R;
import com.melnevan.vxmobility.fragments.alarmes.FragmentLastAlarmHDNavigation;
import com.melnevan.vxmobility.fragments.alarmes.adapters.LastAlarmsRecyclerAdapter;
import com.melnevan.vxmobility.fragments.alarmes.adapters.OnBottomReachedListener;
import com.melnevan.vxmobility.vxobjects.Logger;
import com.melnevan.vxmobility.vxobjects.ServeurInfo;
import com.melnevan.vxmobility.vxobjects.VxCoreObject;
import com.melnevan.vxmobility.vxobjects.alarmsareas.AlarmLog;
import com.melnevan.vxmobility.vxobjects.alarmsareas.Alarms;
import com.melnevan.vxmobility.vxobjects.areas.Areas;
import com.melnevan.vxmobility.vxobjects.json.JSONParser;
import com.melnevan.vxmobility.vxobjects.multispinnerfilter.FilterAdapter;
import com.melnevan.vxmobility.vxobjects.multispinnerfilter.KeyPairBoolData;
import com.google.android.material.appbar.AppBarLayout;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles a Detail Alert Fragment
 * @see Fragment
 *
 */
public class FragmentGlobalAlarmesSD extends Fragment {
    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLinerarLayoutManager;
    private StaggeredGridLayoutManager mStaggeredLayoutManager;
    private LastAlarmsRecyclerAdapter mLastAlarmsRecyclerAdapter;
    private Toolbar mToolbar;
    private AppBarLayout mToolbar_layout;
    private SwipeRefreshLayout mRefreshLayout;
    /**
     * Number of grid columns. onCreateView sets it to 2 or 3 from the screen diagonal, before
     * onActivityCreated builds the layout manager.
     */
    private int spanCount = 2;
    private View selfView;
    /**
     * Per-area selection flags, indexed like areaslist, plus one extra trailing slot. Null means
     * no area filter is applied. It is written by the fetch code on a background thread and by the
     * area dialog on the main thread.
     */
    private boolean[] checked_arealist = null;
    private ProgressBar progress_bar;
    /**
     * Map from area id to visible flag, shared with ServeurInfo. The dialog's OK button rebuilds
     * it from the chosen rows.
     */
    private Map<Integer, Boolean> mapped_areas_list = null;
    /**
     * Areas from the latest fetch, in the order the parser returned them. The dialog uses
     * positions in this list as indexes into checked_arealist.
     */
    private List<Areas> areaslist;
    /**
     * Captured in onResume. It gates the toasts and the loading of more entries when the bottom of
     * the list is reached.
     */
    private boolean is_visible = false;
    /**
     * Adapter position of the last bottom-reached event that started a load. Repeated events at
     * the same position therefore start only one append task.
     */
    private int previous_bottom_position = -1;

    /**
     * Created on the main thread in onCreateView, so posted refresh runs execute on that thread.
     * It is set to null whenever polling stops.
     */
    private Handler myHandler = null;
    private Timer myTimer = null;
    /**
     * Polling period in milliseconds: 30 * 1000 = 30000. It is used both as the first delay and as
     * the interval.
     */
    private final int timeRequest = 30 * 1000;
    private Runnable refresh;

    /**
     * -1 selects the all-alarms request. Any other value selects the per-camera request and is
     * passed on to the detail fragment.
     */
    private int camera_id = -1;
    /**
     * Layout id that the detail fragment replaces: cameras_container when a camera is set,
     * connected_container otherwise. Each fetch sets it.
     */
    private int container_id;
    {
        // Built in an instance initializer so that the same Runnable object is posted by the Timer
        // task and later removed with removeCallbacks.
        refresh = new Runnable() {
            public void run() {
                Logger.e ( false, "Fragment GLOBALALARMESD", "REfresh alarmes 88" );
                refreshAlarms();
            }
        };
    }

    /**
     * Set a toolbar and its layout if present
     *
     * @param toolbar {@link Toolbar} if present
     * @param toolbar_layout {@link AppBarLayout} if present
     */
    public void set_toolbar(Toolbar toolbar, AppBarLayout toolbar_layout) {
        // Only stored here. The toolbar is shown in onActivityCreated and onResume, and hidden
        // when an entry is opened.
        mToolbar = toolbar;
        mToolbar_layout = toolbar_layout;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Without arguments, or without a "camera" key, the fragment shows all alarms.
        if (getArguments() != null)
        {
            camera_id = getArguments().getInt("camera", -1);
        }
        else
        {
            camera_id = -1;
        }

        Logger.e(false, "Fragment GLOBALALARMESD","Alarme SD VIEW");

        // The Timer and Handler are created only when no Timer exists. Every place that stops
        // polling sets both back to null, so polling can restart only after onCreateView runs
        // again.
        if (myTimer == null)
        {
            myTimer = new Timer();
            myHandler = new Handler();
        }

        //check how many spans we should have in the grid
        //this is presuming that only phones are in landscape mode, it can't be applied to tablets
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Diagonal in inches from pixel size over density. For example, 1080x1920 at 420 dpi gives
        // sqrt(2.57² + 4.57²) ≈ 5.24 inches, which is not above 6, so 2 columns.
        double diagoninches = Math.sqrt(Math.pow(dm.widthPixels / dm.xdpi, 2) + Math.pow(dm.heightPixels / dm.ydpi, 2));
        if (diagoninches > 6)
        {
            spanCount = 3;
        }
        else
        {
            spanCount = 2;
        }

        // Kept in selfView because onActivityCreated looks up the child views from it.
        selfView = inflater.inflate(R.layout.detail_fragment_global_alarmes_sd, container, false);
        return selfView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.e ( false, "Fragment GLOBALALARMESD", "onActivityCreated" );
        mRecyclerView = selfView.findViewById(R.id.recycler_global_alarmes_sd);
        mRefreshLayout = selfView.findViewById(R.id.swipeRefreshLayout_global_alarms_sd);
        progress_bar = selfView.findViewById(R.id.marker_progress_global_alarmes);
        //LinearLayoutManager
        mLinerarLayoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        mStaggeredLayoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
        // Replaces the 1 given to the constructor with the count computed in onCreateView.
        mStaggeredLayoutManager.setSpanCount ( spanCount );
        mRecyclerView.setLayoutManager(mStaggeredLayoutManager);
        progress_bar.setVisibility(View.VISIBLE);
        // The spinner is stopped in task_refresh_items.onPostExecute, whether or not that fetch
        // returned data.
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                //start work here
                Logger.e ( false, "Fragment GLOBALALARMESD", "REfresh alarmes 143" );
                refreshAlarms();
            }
        });

        if (mToolbar != null && mToolbar_layout!= null)
        {
            mToolbar.setVisibility(View.VISIBLE);
            mToolbar_layout.setVisibility(View.VISIBLE);
        }
        // Initial load. It creates the adapter, and the refresh and append tasks change the list
        // only when an adapter exists.
        new FragmentGlobalAlarmesSD.task_last_items().execute();
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.e (false, "Fragment GLOBALALARMESD","onResume");
        if (mToolbar != null && mToolbar_layout!= null)
        {
            mToolbar.setVisibility(View.VISIBLE);
            mToolbar_layout.setVisibility(View.VISIBLE);
        }
        Logger.e (false, "Fragment GLOBALALARMESD","setUserVisibleHint "+isVisible());
        // Stored for the listeners and toasts, which run later and outside this callback.
        is_visible = isVisible();
        if (isVisible())
        {
            if (mToolbar != null && mToolbar_layout!= null)
            {
                mToolbar.setVisibility(View.VISIBLE);
                mToolbar_layout.setVisibility(View.VISIBLE);
            }

            // Polling needs a Handler to post to. A Timer that is already present is cancelled
            // first, so two timers can never run at once.
            if (myHandler != null) {
                if (myTimer != null)
                {
                    myTimer.cancel();
                }
                // A TimerTask runs on the Timer's own thread. It only posts refresh to the
                // main-thread Handler, so refreshAlarms starts its AsyncTask from the main thread.
                myTimer = new Timer();
                TimerTask doAsynchronousTask = new TimerTask() {
                    @Override
                    public void run() {
                        myHandler.post(refresh);
                    }
                };
                // First run after 30000 ms, then every 30000 ms until the Timer is cancelled.
                myTimer.schedule(doAsynchronousTask, timeRequest, timeRequest);
            }
        }
        else
        {
            // When the fragment is not visible, polling stops and both references are cleared.
            // myHandler is then null, so a later visible onResume schedules no Timer.
            if (myHandler != null)
            {
                myHandler.removeCallbacks(refresh);
            }
            if (myTimer != null)
            {
                myTimer.cancel();
            }
            myHandler = null;
            myTimer = null;
        }
    }

    /**
     * Call an asynctask
     */
    public void refreshAlarms()
    {
        // Each call starts a new task. Overlapping calls each clear and refill the adapter's list
        // when they finish, in whatever order they complete.
        new FragmentGlobalAlarmesSD.task_refresh_items().execute();
    }

    /**
     * Get last alerts
     *
     * @return List of {@link AlarmLog}
     */
    private List<AlarmLog> get_last_items()
    {
        // A JSONException is printed and turned into null. The calling tasks treat null as a
        // failed attempt and try once more.
        try
        {
            return getLastAlarms();
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Displays a message to the User
     *
     * @param display_text {@link String} text to display
     */
    private void task_set_message( final String display_text) {
        // Called from doInBackground, so the Toast is posted to the UI thread. Nothing is shown
        // while the fragment was not visible at the last onResume or has no activity.
        if (is_visible && getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getActivity(), display_text, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Initiate the alerts list
     *
     * @param list_alarmlog List of {@link AlarmLog}
     * @return action result
     */
    private int initAlarms(List<AlarmLog> list_alarmlog)
    {
        // list_alarmlog is null when both initial attempts failed. The later tasks then give the
        // adapter a list through setItems instead of appending to it.
        mLastAlarmsRecyclerAdapter = new  LastAlarmsRecyclerAdapter(getActivity(), list_alarmlog);
        // The adapter is replaced whenever this runs, so it must run before either task that edits
        // the adapter's items.
        mRecyclerView.setAdapter(mLastAlarmsRecyclerAdapter);
        // The click listener is set through a static method on the adapter class, not on this
        // adapter instance.
        LastAlarmsRecyclerAdapter.setOnItemClickListener(createItemClickListener());

        // Bottom-reached events start the append task and stop polling. See
        // createBottomReachedListener.
        OnBottomReachedListener onBottomReachedListener = createBottomReachedListener();
        mLastAlarmsRecyclerAdapter.setOnBottomReachedListener(onBottomReachedListener);
        return 0;
    }

    /**
     * Get alarms triggered from specific date
     *
     * @param date_time start time of the last alarm already loaded
     * @return List of {@link AlarmLog} that were triggered
     * @throws JSONException
     */
    private List<AlarmLog> getAlarmsFromDate(String date_time) throws JSONException
    {
        // Same steps as getLastAlarms, with two differences: the log request carries date_time
        // instead of an empty string, and the parsed alarms are not stored in ServeurInfo.
        Logger.e (false, "Fragment GLOBALALARMESD", "getAlarmsFromDate "+date_time);
        JSONObject json_alarme_all = null, json_alarm_last = null;
        List<Areas> areas = null;
        List<AlarmLog> last_alarms_log = null;
        List<VxCoreObject> alarms = null;

        JSONParser jsonParser = new JSONParser();
        // Two requests are made. alarmslistarea returns the data for the areas and alarms, and the
        // second request returns the log entries for the camera or for all alarms.
        json_alarme_all = jsonParser.getJSONFromAPI(ServeurInfo.getInstance().getUri(), ServeurInfo.getInstance().getConnectionKey(), "alarmslistarea", 0, null);
        if (camera_id != -1)
        {
            json_alarm_last = jsonParser.getJSONFromAPI(ServeurInfo.getInstance().getUri(), ServeurInfo.getInstance().getConnectionKey(), "lastcameraalarms", camera_id, date_time);
            container_id = R.id.cameras_container;
        }
        else
        {
            json_alarm_last = jsonParser.getJSONFromAPI(ServeurInfo.getInstance().getUri(), ServeurInfo.getInstance().getConnectionKey(), "lastalarmlogs", 0, date_time);
            container_id = R.id.connected_container;
        }

        // Both responses are required. If either request returned null the method returns null,
        // which makes task_items_for_date try once more.
        if (json_alarm_last != null && json_alarme_all != null) {
            areas = jsonParser.ZoneParse(json_alarme_all, getActivity());
            areaslist = areas;
            // Parsing with true is tried first. The false form is used only when that returns
            // null, and if both return null the no-triggers message is shown and null is returned.
            alarms = jsonParser.AlarmsParse(json_alarme_all, true);
            last_alarms_log = jsonParser.LastAlarmsLogParse(json_alarm_last);
            if (alarms == null)
            {
                alarms = jsonParser.AlarmsParse(json_alarme_all, false);
            }

            if (alarms == null ) {
                try {
                    task_set_message(getString(R.string.str_error_no_triggers));
                } catch (IllegalStateException e) {
                    //if the hosting fragment has been detached, throws exception
                }
                return null;
            } else {
                if (last_alarms_log != null) {
                    for (int i = 0; i < last_alarms_log.size(); i++) {
                        for (int j = 0; j < alarms.size(); j++) {
                            // Each log entry takes its name and associated camera from the alarm
                            // with the same id. The scan runs over every alarm for each entry, so
                            // a later alarm with a repeated id overwrites an earlier match. An
                            // entry with no match is left unchanged.
                            if (last_alarms_log.get(i).getAlarmId() == ((Alarms) alarms.get(j)).getId()) {
                                last_alarms_log.get(i).setName(((Alarms) alarms.get(j)).getName());
                                last_alarms_log.get(i).setAssociatedCamera(((Alarms) alarms.get(j)).getAssociatedCamera());
                            }
                        }
                    }
                } else {
                    if (getActivity() != null)
                    {
                        task_set_message(getString(R.string.str_error_no_triggers));
                    }
                }

                if (getActivity() != null) {
                    if (last_alarms_log != null) {
                        if (last_alarms_log.size() == 0) {
                            task_set_message(getString(R.string.str_error_no_triggers));
                        }
                    }
                }

                //prepare the list for areas being viewed
                if (ServeurInfo.getInstance().get_visible_areas_list() != null && areas != null)
                {
                    if (areas.size() > 0)
                    {
                        mapped_areas_list = ServeurInfo.getInstance().get_visible_areas_list();
                        checked_arealist = new boolean[areas.size() + 1];
                        for (int j = 0; j < areas.size(); j++) {
                            if (mapped_areas_list.containsKey(areas.get(j).getId()))
                            {
                                checked_arealist[j] = mapped_areas_list.get(areas.get(j).getId());
                            }
                        }
                        if (checked_arealist[checked_arealist.length - 1]) {
                            mapped_areas_list = null;
                            checked_arealist = null;
                            ServeurInfo.getInstance().set_visible_areas_list(mapped_areas_list);
                        }
                    }
                }

                //if checked_arealist is not null on the configuration, then really get the list for the areas being viewed
                if (checked_arealist != null && areas != null) {
                    if (areas.size() > 0) {
                        List<Areas> tmp_areas = new ArrayList<Areas>();
                        int j = 0;
                        // The trailing slot is left out. The j < areas.size() test skips flags
                        // kept for positions beyond the current area list. With the flags true,
                        // false, false, false, only the area with id 10 is kept.
                        for (j = 0; j < checked_arealist.length - 1; j++) {
                            if (checked_arealist[j] && j < areas.size()) {
                                tmp_areas.add (areas.get(j));
                            }
                        }
                        // When no area is selected, the message is shown and areas becomes empty.
                        // The size check below then fails, and the unfiltered log is returned at
                        // the end.
                        if (tmp_areas.size() < 1) {
                            try {
                                task_set_message(getString(R.string.str_error_nothing_in_area));
                            } catch (IllegalStateException e) {
                                //if the hosting fragment has been detached, throws exception
                            }
                        }
                        areas = tmp_areas;
                    }
                }

                //now let's save the triggered alarms for the areas we are seeing
                if (last_alarms_log != null && areas != null) {
                    if (areas.size() > 0) {
                        List<AlarmLog> alarm_log_viewed = new ArrayList<AlarmLog>();
                        for (int i = 0; i < last_alarms_log.size(); i++) {
                            for (int n = 0; n < areas.size(); n++) {
                                JSONArray temp_array = areas.get(n).getAlarmList();
                                if (temp_array != null) {
                                    for (int x = 0; x < temp_array.length(); x++) {
                                        if (temp_array.getInt(x) == last_alarms_log.get(i).getAlarmId()) {
                                            alarm_log_viewed.add(last_alarms_log.get(i));
                                        }
                                    }
                                }
                            }
                        }
                        return alarm_log_viewed;
                    }
                }
            }
            // Reached when there is no area list or it is empty. The log is returned as parsed,
            // which can be null.
            return last_alarms_log;
        }
        return null;
    }

    /**
     * Get alarm events
     *
     * @return List of {@link AlarmLog} that were triggered
     * @throws JSONException
     */
    private List<AlarmLog> getLastAlarms() throws JSONException
    {
        // Runs on a background thread for the initial load and for each refresh. The steps match
        // getAlarmsFromDate, including the area filtering.
        Logger.e (false, "Fragment GLOBALALARMESD", "getLastAlarms");
        JSONObject json_alarme_all = null, json_alarm_last = null;
        List<Areas> areas = null;
        List<AlarmLog> last_alarms_log = null;
        List<VxCoreObject> alarms = null;
        JSONParser jsonParser = new JSONParser();

        json_alarme_all =  jsonParser.getJSONFromAPI(ServeurInfo.getInstance().getUri(), ServeurInfo.getInstance().getConnectionKey(), "alarmslistarea", 0, null);

        if (camera_id != -1)
        {
            // An empty date string is passed here, where getAlarmsFromDate passes the start time
            // of the last listed entry.
            json_alarm_last = jsonParser.getJSONFromAPI(ServeurInfo.getInstance().getUri(), ServeurInfo.getInstance().getConnectionKey(),"lastcameraalarms", camera_id, "");
            container_id = R.id.cameras_container;
        }
        else
        {
            json_alarm_last = jsonParser.getJSONFromAPI(ServeurInfo.getInstance().getUri(), ServeurInfo.getInstance().getConnectionKey(),"lastalarmlogs", 0, "");
            container_id = R.id.connected_container;
        }

        // If either response is null the method returns null, which get_last_items passes on and
        // the tasks retry once.
        if (json_alarm_last != null && json_alarme_all != null){
            areas = jsonParser.ZoneParse(json_alarme_all, getActivity());
            areaslist = areas;
            alarms = jsonParser.AlarmsParse(json_alarme_all, true);
            last_alarms_log = jsonParser.LastAlarmsLogParse(json_alarm_last);
            if (alarms == null)
            {
                alarms = jsonParser.AlarmsParse(json_alarme_all, false);
            }

            if (alarms == null ) {
                try
                {
                    task_set_message(getString(R.string.str_error_no_triggers));
                }
                catch (IllegalStateException e)
                {
                    //if the hosting fragment has been detached, throws exception
                }
                return null;
            } else {
                if (last_alarms_log != null) {
                    for (int i = 0; i < last_alarms_log.size(); i++) {
                        for (int j = 0; j < alarms.size(); j++) {
                            if (last_alarms_log.get(i).getAlarmId() == ((Alarms) alarms.get(j)).getId()) {
                                last_alarms_log.get(i).setName(((Alarms) alarms.get(j)).getName());
                                last_alarms_log.get(i).setAssociatedCamera(((Alarms) alarms.get(j)).getAssociatedCamera());
                            }
                        }
                    }
                } else {
                    if (getActivity() != null)
                    {
                        task_set_message(getString(R.string.str_error_no_triggers));
                    }
                }

                if (getActivity() != null) {
                    if (last_alarms_log != null) {
                        if (last_alarms_log.size() == 0) {
                            task_set_message(getString(R.string.str_error_no_triggers));
                        }
                    }
                }

                // Within this class, only this method stores the parsed alarms in ServeurInfo. It
                // does so only after a non-null parse.
                ServeurInfo.getInstance().setVxAlarmlist(alarms);

                //prepare the list for areas being viewed
                if (ServeurInfo.getInstance().get_visible_areas_list() != null && areas != null)
                {
                    // Same rebuild of checked_arealist from the saved map as in getAlarmsFromDate.
                    // Areas missing from the map stay unselected.
                    if (areas.size() > 0) {
                        mapped_areas_list = ServeurInfo.getInstance().get_visible_areas_list();
                        checked_arealist = new boolean[areas.size() + 1];
                        for (int j = 0; j < areas.size(); j++) {
                            if (mapped_areas_list.containsKey(areas.get(j).getId()))
                            {
                                checked_arealist[j] = mapped_areas_list.get(areas.get(j).getId());
                            }
                        }
                        if (checked_arealist[checked_arealist.length - 1])
                        {
                            mapped_areas_list = null;
                            checked_arealist = null;
                            ServeurInfo.getInstance().set_visible_areas_list(mapped_areas_list);
                        }
                    }
                }

                //if checked_arealist is not null on the configuration, then really get the list for the areas being viewed
                if (checked_arealist != null && areas != null)
                {
                    if (areas.size() > 0)
                    {
                        List<Areas> tmp_areas = new ArrayList<Areas>();
                        int j = 0;
                        // Only areas whose flag is set are kept. An empty result shows the
                        // nothing-in-area message and leads to the unfiltered log being returned.
                        for (j = 0; j < checked_arealist.length - 1; j++)
                        {
                            if (checked_arealist[j] && j < areas.size())
                            {
                                tmp_areas.add(areas.get(j));
                            }
                        }
                        if (tmp_areas.size() < 1)
                        {
                            try
                            {
                                task_set_message(getString(R.string.str_error_nothing_in_area));
                            }
                            catch (IllegalStateException e)
                            {
                                //if the hosting fragment has been detached, throws exception
                            }
                        }
                        areas = tmp_areas;
                    }
                }

                //now let's save the triggered alarms for the areas we are seeing
                if (last_alarms_log != null && areas != null) {
                    // Keeps only entries whose alarm id appears in a viewed area's alarm list. An
                    // entry is repeated for each match.
                    if (areas.size()  > 0) {
                        List<AlarmLog> alarm_log_viewed = new ArrayList<AlarmLog>();
                        for (int i = 0; i < last_alarms_log.size(); i++) {
                            for (int n = 0; n < areas.size(); n++)
                            {
                                JSONArray temp_array = areas.get(n).getAlarmList();
                                if (temp_array != null) {
                                    for (int x = 0; x < temp_array.length(); x++) {
                                        if (temp_array.getInt(x) == last_alarms_log.get(i).getAlarmId()) {
                                            alarm_log_viewed.add(last_alarms_log.get(i));
                                        }
                                    }
                                }
                            }
                        }
                        return alarm_log_viewed;
                    }
                }
            }
            return last_alarms_log;
        } // end jsons
        return null;
    }

    /**
     * AlertSearch
     */
    public void areaSelection()
    {
        // Uses the areas from the latest fetch. Until a fetch has set areaslist, the method builds
        // no dialog.
        final List<Areas> area_list = areaslist;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflate a dialog to attach into the alertdialog
        View hidden_viewer = inflater.inflate(R.layout.alert_dialog_listview_search, null);

        final Switch check_box = hidden_viewer.findViewById(R.id.alertsearch_selection);
        check_box.setChecked(false);

        if (area_list != null) {
            // With no saved selection, every area starts selected and the switch is on.
            if (checked_arealist == null) {
                checked_arealist = new boolean[area_list.size() + 1];
                for (int i = 0; i < area_list.size(); i++) {
                    checked_arealist[i] = true;
                }
                check_box.setChecked(true);
            }
            // Areas added on the server since the selection was made get unselected slots.
            if (checked_arealist.length < area_list.size() + 1)
                checked_arealist = Arrays.copyOf(checked_arealist, area_list.size() + 1);

            //building datasource for the multiselector listview
            List <KeyPairBoolData> listArray = new ArrayList <KeyPairBoolData>();
            int items_in_list = 0;
            for (int i = 0; i < area_list.size(); i++)
            {
                KeyPairBoolData h = new KeyPairBoolData();
                h.setName( area_list.get(i).getName() );
                // The id is the position in area_list, the same index used for checked_arealist.
                h.setId(i);
                h.setSelected(checked_arealist[i]);
                listArray.add(h);
                if (checked_arealist[i])
                {
                    items_in_list++;
                }
            }

            // The switch is also turned on when a saved selection includes every area.
            if (items_in_list == area_list.size())
            {
                check_box.setChecked(true);
            }
            // Cancel restores this copy. The copy is taken after the array has been sized to the
            // current area count.
            final boolean previous_checked_arealist[] = checked_arealist.clone();

            final ListView multi_selection_view = hidden_viewer.findViewById(R.id.alertSearchListView);
            final FilterAdapter adapter = new FilterAdapter ( getActivity().getApplicationContext(), listArray );
            multi_selection_view.setAdapter ( adapter );

            EditText search = hidden_viewer.findViewById(R.id.alertSearchEditText);
            search.addTextChangedListener ( new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
                    // Each edit passes the current text to the adapter's Filter.
                    adapter.getFilter().filter(cs.toString());
                }

                @Override
                public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
                                              int arg3) {
                    //implement interfaces for future functions if needed
                }

                @Override
                public void afterTextChanged(Editable arg0) {
                    //implement interfaces for future functions if needed
                }
            });

            // Attached after the setChecked calls above, so setting up the dialog does not call
            // selectAll. Later toggles select or clear every row.
            check_box.setOnCheckedChangeListener(
                    new Switch.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            if (isChecked)
                            {
                                adapter.selectAll(true);
                            }
                            else
                            {
                                adapter.selectAll(false);
                            }
                            adapter.notifyDataSetChanged();
                        }
                    }
            );

            builder.setView(hidden_viewer);
            builder.setCancelable(true);
            builder.setPositiveButton("OK",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The OK handler reads area_list, the list the dialog was built from,
                            // so it matches the adapter even if a refresh replaced areaslist
                            // while the dialog was open.
                            List <Areas> explodable_areas = area_list;
                            // The map is reused and cleared, or created empty when it is null, so
                            // it holds only the current choices.
                            if (mapped_areas_list == null)
                            {
                                mapped_areas_list = new ArrayMap<Integer, Boolean>();
                            }
                            if (mapped_areas_list.size() > 0)
                            {
                                mapped_areas_list.clear();
                            }

                            // Read by index j, so the selected list must hold one entry per area,
                            // in area_list order.
                            List <KeyPairBoolData> tmplist = adapter.getSelectedArrayList();
                            for (int j = 0; j < explodable_areas.size(); j++) {
                                if (tmplist.get(j).isSelected()) {
                                    checked_arealist[j] = true;
                                } else {
                                    checked_arealist[j] = false;
                                }
                                // For example, areas with ids 10 and 20 and rows selected true and
                                // false give the map {10:true, 20:false}.
                                mapped_areas_list.put (explodable_areas.get(j).getId(), checked_arealist[j]);
                            }
                            if (checked_arealist[checked_arealist.length - 1]) {
                                mapped_areas_list = null;
                                checked_arealist = null;
                            }
                            // Saved in ServeurInfo so that the next fetch rebuilds
                            // checked_arealist from it. The list is then reloaded with the new
                            // filter.
                            ServeurInfo.getInstance().set_visible_areas_list(mapped_areas_list);
                            Logger.e (false, "Fragment GLOBALALARMESD", "REfresh alarmes 645");
                            refreshAlarms();
                        }
                    });
            builder.setNegativeButton("Cancel",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            //find previous status of the listview from the areas to be viewed
                            checked_arealist = previous_checked_arealist.clone();
                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.show();

            // AlertDialog.getButton returns the buttons only after the dialog is shown, so the
            // colours are set after show().
            Button btnok = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            btnok.setTextColor(Color.BLACK);
            btnok = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            btnok.setTextColor(Color.BLACK);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any activity result stops polling in the same way as onDestroy. A later onResume does
        // not restart it because myHandler is then null.
        super.onActivityResult(requestCode, resultCode, data);

        if (myHandler != null)
        {
            myHandler.removeCallbacks(refresh);
        }
        if (myTimer != null)
        {
            myTimer.cancel();
        }
        myHandler = null;
        myTimer = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops a queued refresh and cancels the Timer so that no further runs are scheduled once
        // the fragment is destroyed.
        if (myHandler != null)
        {
            myHandler.removeCallbacks(refresh);
        }
        if (myTimer != null)
        {
            myTimer.cancel();
        }
        myHandler = null;
        myTimer = null;
    }

    /**
     * Set the card background color of the item at the given adapter position, if it is bound
     *
     * @param color color to apply
     * @param position adapter position of the item
     */
    public void setColorToPosition(int color, int position) {
        // findViewHolderForAdapterPosition returns null when no view holder is bound at that
        // position, and then nothing changes.
        LastAlarmsRecyclerAdapter.ViewHolderItem item = (LastAlarmsRecyclerAdapter.ViewHolderItem) mRecyclerView.findViewHolderForAdapterPosition(position);
        if (item != null)
        {
            item.placeHolder.setCardBackgroundColor(color);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * TASK used to add items to the list
     */
    private class task_items_for_date extends AsyncTask<String, String, List<AlarmLog>> {

        @Override
        protected List<AlarmLog> doInBackground(String... params) {
            List<AlarmLog> new_alarms_log = null;
            try
            {
                // params[0] is the start time of the entry at the end of the list. A null result
                // gets one retry.
                new_alarms_log = getAlarmsFromDate(params[0]);

                if (new_alarms_log == null)
                {
                    new_alarms_log = getAlarmsFromDate(params[0]);
                }
                if (new_alarms_log != null)
                {
                    // A single returned entry skips this check. With more entries, the first one's
                    // start time is compared with the requested time, both parsed as
                    // yyyyMMddHHmmss. For example, requested 12:00:00 and first 12:05:00 on the
                    // same day gives before() true, so the batch is dropped.
                    if (new_alarms_log.size() > 1 )
                    {
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
                        Date requested_date = sdf.parse(params[0]);
                        Date first_new_date =  sdf.parse(new_alarms_log.get(0).getStartTime());
                        if (requested_date.before(first_new_date) )
                        {
                            //there is nothing new, it is not worth displaying new alarms
                            return null;
                        }
                    }
                }
                return new_alarms_log;
            }
            catch (JSONException e1)
            {
                // A JSON or date parse failure is printed and gives null, so nothing is appended.
                e1.printStackTrace();
            }
            catch (ParseException e)
            {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(List<AlarmLog> result)
        {
            super.onPostExecute(result);
            Logger.e (false, "Fragment GLOBALALARMESD", "task_items_for_date -- onPostExecute : " + (result != null));
            // Results are appended to the adapter's list, or become the list when it has none.
            // Without an adapter, the result is discarded.
            if (mLastAlarmsRecyclerAdapter != null)
            {
                if (result != null) {
                    if (mLastAlarmsRecyclerAdapter.getItems() != null) {
                        mLastAlarmsRecyclerAdapter.getItems().addAll(result);
                    } else {
                        mLastAlarmsRecyclerAdapter.setItems(result);
                    }

                    mLastAlarmsRecyclerAdapter.notifyDataSetChanged();
                    // The listeners are created again after every load and replace the ones set
                    // before.
                    LastAlarmsRecyclerAdapter.setOnItemClickListener(createItemClickListener());

                    OnBottomReachedListener onBottomReachedListener = createBottomReachedListener();
                    mLastAlarmsRecyclerAdapter.setOnBottomReachedListener(onBottomReachedListener);
                }
            }
            // Stops the swipe spinner whether or not anything was appended.
            mRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * TASK for fetching last items from the especific Zones
     */
    private class task_last_items extends AsyncTask<Void, Void, List<AlarmLog>> {

        @Override
        protected List<AlarmLog> doInBackground(Void... params) {
            List<AlarmLog> alarm_list = null;

            // At most two attempts are made. The result can still be null.
            alarm_list = get_last_items();
            if (alarm_list == null)
            {
                // one retry if the first request failed
                alarm_list = get_last_items();
            }

            // get most recent alerts
            return alarm_list;
        }

        @Override
        protected void onPostExecute(List<AlarmLog> alarm_log_list)
        {
            super.onPostExecute(alarm_log_list);
            // initAlarms runs even with a null result, so this task always leaves an adapter for
            // the later tasks. Then the progress bar is hidden and the list is shown.
            initAlarms(alarm_log_list);
            progress_bar.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * TASK to refresh imtems in the list
     */
    private class task_refresh_items extends AsyncTask<Void, Void, List<AlarmLog>> {

        @Override
        protected List<AlarmLog> doInBackground(Void... params) {
            List<AlarmLog> alarm_list = null;

            alarm_list = get_last_items();
            if (alarm_list == null)
            {
                // one retry if the first request failed
                alarm_list = get_last_items();
            }

            // get most recent alerts
            return alarm_list;
        }

        @Override
        protected void onPostExecute(List<AlarmLog> result)
        {
            super.onPostExecute(result);
            Logger.e (false, "Fragment GLOBALALARMESD", "task_refresh_items -- onPostExecute : " + (result != null));
            if (mLastAlarmsRecyclerAdapter != null)
            {
                // A successful refresh replaces every item, including entries appended at the
                // bottom. A null result leaves the list as it was.
                if (result != null) {
                    if (mLastAlarmsRecyclerAdapter.getItems() != null) {
                        mLastAlarmsRecyclerAdapter.getItems().clear();
                        mLastAlarmsRecyclerAdapter.getItems().addAll(result);
                    } else {
                        mLastAlarmsRecyclerAdapter.setItems(result);
                    }

                    mLastAlarmsRecyclerAdapter.notifyDataSetChanged();
                    LastAlarmsRecyclerAdapter.setOnItemClickListener(createItemClickListener());

                    OnBottomReachedListener onBottomReachedListener = createBottomReachedListener();
                    mLastAlarmsRecyclerAdapter.setOnBottomReachedListener(onBottomReachedListener);
                }
            }
            // Also ends the spinner started by a swipe. For a Timer or dialog refresh this call
            // has no visible effect.
            mRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Create a listener that reacts to the "bottom of the list reached" event
     * @return a newly-create listener of type OnBottomReachedListener
     */
    private OnBottomReachedListener createBottomReachedListener() {
        OnBottomReachedListener onBottomReachedListener =
                new OnBottomReachedListener() {
                    @Override
                    public void onBottomReached(int position) {
                        // Acts only when the fragment was visible at the last onResume and the
                        // position differs from the last one handled.
                        if (is_visible && previous_bottom_position != position) {
                            Logger.e (false, "Fragment GLOBALALARMESD", "onBottomReached " + position);
                            // The last item in the adapter's list supplies the start time passed
                            // to task_items_for_date.
                            AlarmLog alarm = (AlarmLog) mLastAlarmsRecyclerAdapter.getItem(mLastAlarmsRecyclerAdapter.getItems().size() - 1);
                            Logger.e (false, "Fragment GLOBALALARMESD", "alarmStartTime :: " + alarm.getStartTime());
                            new task_items_for_date().execute(alarm.getStartTime());

                            // Polling stops here because a refresh clears the list and refills it
                            // with the latest fetch, which would drop the appended entries. It
                            // stays off until onCreateView creates a new Handler and Timer.
                            if (myHandler != null)
                            {
                                myHandler.removeCallbacks(refresh);
                            }
                            if (myTimer != null)
                            {
                                myTimer.cancel();
                            }
                            myHandler = null;
                            myTimer = null;
                            previous_bottom_position = position;
                        }
                    }
                };
        return onBottomReachedListener;
    }

    /**
     * Create a listener that reacts to the "user touched a viewholder item" event
     * @return a newly-created listener of type LastAlarmsRecyclerAdapter.OnItemClickListener
     */
    private LastAlarmsRecyclerAdapter.OnItemClickListener createItemClickListener() {
        Logger.e (false, "Fragment GLOBALALARMESD", "createItemClickListener");
        LastAlarmsRecyclerAdapter.OnItemClickListener onItemClickListener =
                new LastAlarmsRecyclerAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        // A position beyond the adapter's list is ignored, and only a log line is
                        // written.
                        if (mLastAlarmsRecyclerAdapter.getItems().size() > position)
                        {
                            Logger.e (false, "Fragment GLOBALALARMESD", "mLastAlarmsRecyclerAdapter.getItems().size() :: " + mLastAlarmsRecyclerAdapter.getItems().size());
                            Logger.e (false, "Fragment GLOBALALARMESD", "position :: "+ position);
                            FragmentLastAlarmHDNavigation lastReview = new FragmentLastAlarmHDNavigation();
                            Bundle args = new Bundle();
                            // The detail fragment receives the alarm id, the camera values, the
                            // tapped position and the whole list. The cast requires the adapter's
                            // list to be Serializable, or the click throws.
                            args.putInt("alarm", mLastAlarmsRecyclerAdapter.getItems().get(position).getAlarmId());
                            args.putInt ("camera_id", camera_id);
                            args.putString("camera", mLastAlarmsRecyclerAdapter.getItems().get(position).getAssociatedCamera());
                            args.putInt("alarmPosition", position);
                            // container_id comes from the latest fetch, so the camera and
                            // all-alarms cases open in different containers.
                            args.putInt("container_id", container_id);
                            args.putSerializable("alarmlog", (Serializable) mLastAlarmsRecyclerAdapter.getItems());
                            lastReview.setArguments(args);

                            if (mToolbar != null && mToolbar_layout!= null)
                            {
                                // The toolbar is hidden here and handed to the detail fragment,
                                // which receives it through its own set_toolbar.
                                mToolbar.setVisibility(View.INVISIBLE);
                                mToolbar_layout.setVisibility(View.INVISIBLE);
                                lastReview.set_toolbar(mToolbar, mToolbar_layout);
                            }

                            if (getActivity() != null)
                            {
                                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                                // Replace whatever is in the fragment_container view with this fragment,
                                // and add the transaction to the back stack so the user can navigate back
                                transaction.replace(container_id, lastReview);
                                // Added to the back stack so that going back shows this list
                                // again. Returning runs the lifecycle callbacks again, which show
                                // the toolbar.
                                transaction.addToBackStack(null);

                                // Commit the transaction
                                transaction.commit();
                            }
                            else
                            {
                                Logger.e (false, "Fragment GLOBALALARMESD", "NOT open LastAlarmHDNavigation -- activity is NULL");
                            }
                        }
                        else
                        {
                            Logger.e (false, "Fragment GLOBALALARMESD", "NOT open LastAlarmHDNavigation -- no ITEM");
                        }
                    }
                };
        return onItemClickListener;
    }
}
