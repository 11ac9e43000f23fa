/*
 * Shows the latest alarm log entries in a staggered grid that can be refreshed by swiping. The
 * list covers one camera when a "camera" argument is given, and all alarms otherwise. onCreateView
 * builds the views and picks 2 or 3 columns from the screen's physical diagonal. onResume then
 * starts a first load through task_last_items, whose result initAlarms wraps in an adapter, or a
 * refresh through task_refresh_items once an adapter exists, and arms a Timer that posts the
 * refresh Runnable every 30 seconds. Both tasks fetch through getLastAlarms off the main thread,
 * and tapping an item opens FragmentLastAlarmHDNavigation in the container id that getLastAlarms
 * recorded.
 */
package com.melnevan.vxmobility.fragments.alarmes;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melnevan.vxmobility.R;
import com.melnevan.vxmobility.fragments.alarmes.adapters.LastAlarmsRecyclerAdapter;
import com.melnevan.vxmobility.vxobjects.Logger;
import com.melnevan.vxmobility.vxobjects.ServeurInfo;
import com.melnevan.vxmobility.vxobjects.VxCoreObject;
import com.melnevan.vxmobility.vxobjects.alarmsareas.AlarmLog;
import com.melnevan.vxmobility.vxobjects.alarmsareas.Alarms;
import com.melnevan.vxmobility.vxobjects.json.JSONParser;

import java.io.Serializable;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class FragmentLastAlarmeSD extends Fragment
{
    private RecyclerView                    mRecyclerView;
    private LinearLayoutManager             mLinerarLayoutManager;
    /**
     * Layout manager actually installed on the RecyclerView; its span count comes from spanCount.
     */
    private StaggeredGridLayoutManager      mStaggeredLayoutManager;
    private LastAlarmsRecyclerAdapter mLastAlarmsRecyclerAdapter = null;
    /**
     * Column count of the grid, recomputed from the screen size in every onCreateView.
     */
    private int spanCount = 2;
    /**
     * Created on the thread that runs onCreateView, so refresh posted through it runs
     * refreshAlarms on the UI thread rather than on the Timer's own thread.
     */
    private Handler myHandler = null;
    private Timer myTimer = null;
    /**
     * Both the first delay and the period of the periodic refresh, in milliseconds (30000 ms = 30
     * s).
     */
    private final int timeRequest = 30000;
    private SwipeRefreshLayout mRefreshLayout;
    private View selfView;
    private ProgressBar progress_bar;


    /**
     * Kept in a field so the same instance can be posted by the timer and later removed with
     * removeCallbacks during teardown.
     */
    private Runnable refresh = new Runnable() {
        @Override
        public void run() {
            refreshAlarms();
        }
    };

    /**
     * -1 means no camera filter: getLastAlarms then asks for the global "lastalarmlogs" instead of
     * "lastcameraalarms".
     */
    private int camera_id = -1;
    /**
     * Set by getLastAlarms to the cameras or connected container and used as the target of the
     * detail fragment transaction; it stays 0 until a fetch has run.
     */
    private int container_id;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);

        // An absent "camera" argument keeps the -1 default, i.e. the global alarm log.
        if(getArguments() != null)
        {
            camera_id = getArguments().getInt("camera", -1);
        }

        Logger.e(false, "Fragment LASTALARMESD", "onCreateView");

        // A new handler is made whenever no timer exists; after teardown has nulled both, a
        // recreated view gets a handler again so onResume can re-arm the timer.
        if(myTimer == null)
        {
            myHandler = new Handler();
        }

        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Pixels divided by dots per inch gives physical inches. For example 1080 px at 400 dpi is
        // 2.7 in and 1920 px at 400 dpi is 4.8 in, so the diagonal is sqrt(7.29 + 23.04), about
        // 5.5 in, which gives 2 columns; above 6 in gives 3.
        double x = Math.pow(dm.widthPixels / dm.xdpi, 2);
        double y = Math.pow(dm.heightPixels / dm.ydpi, 2);
        double screenInches = Math.sqrt(x + y);
        Log.d("Fragment LASTALARMESD", "Screen inches : " + screenInches);

        if(screenInches > 6)
            spanCount = 3;
        else
            spanCount = 2;

        selfView = inflater.inflate(R.layout.detail_fragment_last_alarmes_sd, container, false);

        mRecyclerView = (RecyclerView) selfView.findViewById(R.id.recycler_last_alarmes_sd);

        mRefreshLayout = (SwipeRefreshLayout) selfView.findViewById(R.id.swipeRefreshLayout_last_alarms_sd);

        mLinerarLayoutManager = new LinearLayoutManager(getActivity().getApplicationContext());

        // Built with one span and vertical orientation, so after setSpanCount the spans are the
        // grid's columns.
        mStaggeredLayoutManager = new StaggeredGridLayoutManager(
                1,
                StaggeredGridLayoutManager.VERTICAL);

        mStaggeredLayoutManager.setSpanCount(spanCount);

        mRecyclerView.setLayoutManager(mStaggeredLayoutManager);

        progress_bar = (ProgressBar) selfView.findViewById(R.id.marker_progress);
        // Stays visible until task_last_items finishes, which hides it and shows the RecyclerView.
        progress_bar.setVisibility(View.VISIBLE);

        // A swipe starts the same refresh task as the timer; that task's onPostExecute turns the
        // swipe spinner off.
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshAlarms();
            }
        });

        return selfView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        Logger.e(false, "Fragment LASTALARMESD", "onActivityCreated");
    }

    /**
     * The menu is disabled by setHasOptionsMenu(false), so these callbacks add nothing; returning
     * false leaves item handling to others.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        return false;
    }


    @Override
    public void onResume()
    {
        super.onResume();
        Logger.e(false, "Fragment LASTALARMESD", "onResume");
        // isVisible needs the fragment added, its view attached and not hidden; otherwise the
        // branch below stops the periodic refresh.
        if(isVisible())
        {
            // The click listener is set through a static setter on the adapter class; clearing it
            // here leaves taps without effect until a load task installs a new one.
            LastAlarmsRecyclerAdapter.setOnItemClickListener(null);

            // An existing adapter means a first load already ran, so its list is refilled in place
            // instead of building a new adapter.
            if(mLastAlarmsRecyclerAdapter != null)
                refreshAlarms();
            else
            {
                new task_last_items().execute();
            }

            // periodic refresh of the alarm list
            if(myTimer == null && myHandler != null)
            {
                myTimer = new Timer();
                myTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // TimerTask runs on the Timer's background thread, so it only hands the
                        // refresh to the UI-thread handler.
                        myHandler.post(refresh);
                    }
                }, timeRequest, timeRequest);
            }

        }
        else
        {
            if(myHandler != null)
                myHandler.removeCallbacks(refresh);

            if(myTimer != null)
                myTimer.cancel();

            myHandler = null;
            myTimer = null;
        }

    }

    /**
     * Each call starts a new AsyncTask instance, since an AsyncTask can be executed only once.
     */
    public void refreshAlarms() {
        new task_refresh_items().execute();
    }

    private List<AlarmLog> get_last_items()
    {
        return getLastAlarms();
    }



    /**
     * Callable from a background thread: the Toast is posted to the UI thread, and nothing is
     * shown if the fragment is no longer attached to an activity.
     */
    private void task_set_message(final String display_text)
    {
        if(getActivity() != null)
        {
            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    Toast.makeText(getActivity(), display_text, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * First load: fetches the alarms, builds the adapter and swaps the progress bar for the list.
     */
    private class task_last_items extends AsyncTask<Void, Void, List<AlarmLog>> {

        @Override
        protected List<AlarmLog> doInBackground(Void... params) {

            // A null result (a failed request or no alarm definitions) triggers exactly one more
            // fetch; a second null is returned as is.
            List<AlarmLog> list_alarms = get_last_items();

            if(list_alarms != null)
                return list_alarms;
            else
                return get_last_items();
        }

        protected void onPostExecute(List<AlarmLog> result) {
            super.onPostExecute(result);
            // initAlarms gets the result even when both attempts returned null.
            initAlarms(result);
            progress_bar.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Periodic and swipe refresh: same fetch and one retry as the first load, but it updates the
     * existing adapter.
     */
    private class task_refresh_items extends AsyncTask<Void, Void, List<AlarmLog>> {

        @Override
        protected List<AlarmLog> doInBackground(Void... params) {

            Log.d("Fragment LASTALARMESD", "task_refresh_items -- doInBackground");

            List<AlarmLog> list_alarms = get_last_items();

            if(list_alarms != null)
                return list_alarms;
            else
                return get_last_items();
        }

        protected void onPostExecute(List<AlarmLog> result) {

            super.onPostExecute(result);

            Log.d("Fragment LASTALARMESD", "task_refresh_items -- onPostExecute : " + (result != null));

            // A null result leaves the displayed items untouched; only the swipe spinner is
            // stopped below.
            if(mLastAlarmsRecyclerAdapter != null && result != null)
            {
                // Reuses the adapter's current list object when it has one, clearing and refilling
                // it, so anything holding that list sees the new entries.
                if(mLastAlarmsRecyclerAdapter.getItems() != null)
                {
                    mLastAlarmsRecyclerAdapter.getItems().clear();
                    mLastAlarmsRecyclerAdapter.getItems().addAll(result);
                }
                else
                    mLastAlarmsRecyclerAdapter.setItems(result);
                mLastAlarmsRecyclerAdapter.notifyDataSetChanged();

                // Reinstalled after every successful refresh. It reads the adapter's items at tap
                // time, so it reflects the latest data.
                LastAlarmsRecyclerAdapter.setOnItemClickListener(new LastAlarmsRecyclerAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(View v, int position) {
                        Log.d("Fragment LASTALARMESD", "onItemClick : " + position);

                        Log.d("Fragment LASTALARMESD", "mLastAlarmsRecyclerAdapter.getItems().size() : " + mLastAlarmsRecyclerAdapter.getItems().size());

                        // Bounds check, since the list can shrink on refresh between drawing and
                        // tapping.
                        if(mLastAlarmsRecyclerAdapter.getItems().size() > position)
                        {
                            FragmentLastAlarmHDNavigation item_alarm_detail = new FragmentLastAlarmHDNavigation();
                            Bundle bundle_fragment = new Bundle();

                            bundle_fragment.putInt("alarm", mLastAlarmsRecyclerAdapter.getItems().get(position).getAlarmId());
                            bundle_fragment.putInt("camera_id", camera_id);

                            bundle_fragment.putString("camera",mLastAlarmsRecyclerAdapter.getItems().get(position).getAssociatedCamera());

                            bundle_fragment.putInt("alarmPosition", position);
                            bundle_fragment.putInt("container_id", container_id);
                            // The whole list is passed with a cast to Serializable, so this
                            // requires getItems to return a List implementation that is
                            // Serializable.
                            bundle_fragment.putSerializable("alarmlog", (Serializable) mLastAlarmsRecyclerAdapter.getItems());

                            item_alarm_detail.setArguments(bundle_fragment);

                            if(getActivity() != null)
                            {
                                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                                FragmentTransaction transaction = fragmentManager.beginTransaction();
                                // Replaces the container whose id getLastAlarms chose and adds to
                                // the back stack, so Back returns to this list.
                                transaction.replace(container_id, item_alarm_detail);
                                transaction.addToBackStack(null);
                                transaction.commit();
                            }
                            else
                                Log.d("Fragment LASTALARMESD", "NOT open FragmentLastAlarmHDNavigation -- activity is NULL");
                        }
                        else
                            Log.d("Fragment LASTALARMESD", "NOT open FragmentLastAlarmHDNavigation -- no ITEM");
                    }
                });
            }

            // Runs whatever the result, so a failed swipe refresh does not leave the spinner
            // turning.
            if(mRefreshLayout != null)
                mRefreshLayout.setRefreshing(false);
        }
    }


    /**
     * Creates the adapter and installs the same click behaviour as task_refresh_items; the return
     * value is always 0.
     */
    private int initAlarms(List<AlarmLog> list_alarmlog)
    {
        mLastAlarmsRecyclerAdapter = new LastAlarmsRecyclerAdapter(getActivity(), list_alarmlog);

        mRecyclerView.setAdapter(mLastAlarmsRecyclerAdapter);

        LastAlarmsRecyclerAdapter.setOnItemClickListener(new LastAlarmsRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                Log.d("Fragment ALARMESD", "initAlarms -- onItemClick : " + position);

                Log.d("Fragment ALARMESD", "initAlarms -- mLastAlarmsRecyclerAdapter.getItems().size() : " + mLastAlarmsRecyclerAdapter.getItems().size());

                // Guards against a tap position beyond the current item count.
                if(mLastAlarmsRecyclerAdapter.getItems().size() > position)
                {
                    FragmentLastAlarmHDNavigation item_alarm_detail = new FragmentLastAlarmHDNavigation();
                    Bundle bundle_fragment = new Bundle();

                    bundle_fragment.putInt("alarm", mLastAlarmsRecyclerAdapter.getItems().get(position).getAlarmId());
                    bundle_fragment.putInt("camera_id", camera_id);

                    bundle_fragment.putString("camera",mLastAlarmsRecyclerAdapter.getItems().get(position).getAssociatedCamera());

                    bundle_fragment.putInt("alarmPosition", position);
                    bundle_fragment.putInt("container_id", container_id);
                    bundle_fragment.putSerializable("alarmlog", (Serializable) mLastAlarmsRecyclerAdapter.getItems());

                    item_alarm_detail.setArguments(bundle_fragment);

                    if(getActivity() != null)
                    {
                        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                        FragmentTransaction transaction = fragmentManager.beginTransaction();
                        transaction.replace(container_id, item_alarm_detail);
                        transaction.addToBackStack(null);
                        transaction.commit();
                    }
                    else
                        Log.d("Fragment LASTALARMESD", "NOT open FragmentLastAlarmHDNavigation -- activity is NULL");
                }
                else
                    Log.d("Fragment LASTALARMESD", "NOT open FragmentLastAlarmHDNavigation -- no ITEM");
            }
        });

        return 0;
    }

    /**
     * Runs on an AsyncTask thread. It fetches the alarm definitions and the log, copies names and
     * associated cameras onto the log entries, and stores the definitions on ServeurInfo.
     */
    private List<AlarmLog> getLastAlarms() {

        Log.d("Fragment LASTALARMESD", "getLastAlarms");

        JSONParser jParser = new JSONParser();
        JSONObject jsonAlarmsList;

        // Alarm definitions are fetched first because they feed both zone parsing and the id
        // lookup below.
        jsonAlarmsList = jParser.getJSONFromAPI(ServeurInfo.getInstance().getUri(), ServeurInfo.getInstance().getConnectionKey(), "alarmslistarea", 0, null);

        JSONObject jsonAlarmslog;

        // The camera filter picks the endpoint and also the container the detail fragment later
        // goes into.
        if(camera_id != -1)
        {
            jsonAlarmslog = jParser.getJSONFromAPI(ServeurInfo.getInstance().getUri(), ServeurInfo.getInstance().getConnectionKey(), "lastcameraalarms", camera_id, "");
            container_id = R.id.cameras_container;
        }
        else
        {
            jsonAlarmslog = jParser.getJSONFromAPI(ServeurInfo.getInstance().getUri(), ServeurInfo.getInstance().getConnectionKey(), "lastalarmlogs", 0, "");
            container_id =R.id.connected_container;
        }

        // Both responses are needed; if either is null this returns null, which makes the calling
        // task retry once.
        if(jsonAlarmslog != null && jsonAlarmsList != null)
        {
            // alarmslistarea
            jParser.ZoneParse(jsonAlarmsList, getActivity());

            // Parses with the flag true first and falls back to false only when that returns null.
            List<VxCoreObject> vxAlarmslist = jParser.AlarmsParse(jsonAlarmsList, true);

            List<AlarmLog> alarmlog       = jParser.LastAlarmsLogParse(jsonAlarmslog);

            if(vxAlarmslist == null)
                vxAlarmslist = jParser.AlarmsParse(jsonAlarmsList, false);

            if(vxAlarmslist == null)
            {
                try
                {
                    // getString throws IllegalStateException when the fragment is detached, so the
                    // message is skipped in that case and null is still returned.
                    task_set_message(getString(R.string.str_error_no_triggers));
                }
                catch(IllegalStateException isi){}

                return null;
            }

            if(alarmlog != null)
            {
                // For each log entry, every definition with the same id copies its name and
                // associated camera onto it; with duplicate ids the last match wins. For example,
                // an entry with alarm id 7 takes the name of the Alarms object whose id is 7.
                for (int i = 0; i < alarmlog.size(); i++)
                {
                    for (int j = 0; j < vxAlarmslist.size(); j++)
                    {
                        if(alarmlog.get(i).getAlarmId() == ((Alarms)vxAlarmslist.get(j)).getId())
                        {
                            alarmlog.get(i).setName(((Alarms)vxAlarmslist.get(j)).getName());
                            alarmlog.get(i).setAssociatedCamera(((Alarms)vxAlarmslist.get(j)).getAssociatedCamera());
                        }
                    }
                }
            }
            else
            {
                // A null log only shows the message; the definitions are still stored below and
                // null is returned.
                if(getActivity() != null)
                    task_set_message(getString(R.string.str_error_no_triggers));
            }

            if(getActivity() != null)
            {
                // An empty log also shows the message, but the empty list is returned, so the grid
                // is cleared.
                if (alarmlog != null && alarmlog.size() == 0) {
                    task_set_message(getString(R.string.str_error_no_triggers));
                }
            }

            // Stores the definitions on the shared ServeurInfo singleton for the rest of the app.
            ServeurInfo.getInstance().setVxAlarmlist(vxAlarmslist);

            return alarmlog;
        }
        else
        {
            Log.d("Fragment LASTALARMESD", "getLastAlarms :: FALSE ( jsonLastAlarms != null && jsonAlarmsList != null) ");

            return null;
        }
    }

    /**
     * Stops the periodic refresh. With myHandler null, onResume cannot re-arm the timer until
     * onCreateView runs again.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if(myHandler != null)
            myHandler.removeCallbacks(refresh);

        if(myTimer != null)
            myTimer.cancel();

        myHandler = null;
        myTimer = null;
    }

    /**
     * Same teardown: removes any pending posted refresh, cancels the timer and drops both
     * references.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if(myHandler != null)
            myHandler.removeCallbacks(refresh);

        if(myTimer != null)
            myTimer.cancel();

        myHandler = null;
        myTimer = null;
    }

    /**
     * Nothing is stopped here; the timer keeps running until teardown in onResume,
     * onActivityResult or onDestroy.
     */
    @Override
    public void onStop() {
        super.onStop();
    }

}
