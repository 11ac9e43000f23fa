/*
 * Shows a list of confidentiality items fetched from the server, behind a spinner until the first
 * load finishes. Each resume starts a background task whose worker thread fills `_tmp_items`
 * through getConfidentialityObjects; its UI-thread completion builds the adapter in initAgents and
 * swaps the spinner for the list. Later loads go through refreshAgents, triggered by a
 * pull-to-refresh or by a Timer that posts `run` to `myHandler` every 30 seconds. refreshAgents
 * fetches on the thread that calls it, and both of its triggers call it on the handler's thread.
 * It then either builds the adapter or replaces the adapter's items in place. The timer and
 * handler are dropped together when the fragment resumes hidden, when an activity result arrives,
 * and in onDestroy.
 */
package com.melnevan.vxmobility.fragments;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melnevan.vxmobility.R;
import com.melnevan.vxmobility.vxobjects.ServeurInfo;
import com.melnevan.vxmobility.vxobjects.confidentiality.ConfidentialityObject;
import com.melnevan.vxmobility.vxobjects.confidentiality.ConfidentialityRecyclerAdapter;
import com.melnevan.vxmobility.vxobjects.json.JSONParser;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class FragmentConfidentiality extends Fragment
{
    /**
     * Created by the first successful load or refresh; while null, refreshAgents goes through
     * initAgents instead of editing items in place.
     */
    private ConfidentialityRecyclerAdapter mConfRecyclerAdapter;
    private StaggeredGridLayoutManager mStaggeredLayoutManager;
    private LinearLayoutManager mLinerarLayoutManager;
    private RecyclerView mRecyclerView;

    private SwipeRefreshLayout mRefreshLayout;
    /**
     * Written on the background thread by get_last_items and read on the UI thread by initAgents;
     * refreshAgents also writes it when no adapter exists yet.
     */
    private ArrayList<ConfidentialityObject> _tmp_items = null;

    private ProgressBar progress_bar;

    /**
     * Paired with `myTimer`: every place that cancels the timer also removes pending `run` posts
     * and nulls both fields.
     */
    private Handler myHandler = null;
    private Timer myTimer = null;
    /**
     * Milliseconds, used both as the first delay and as the period, so the first automatic refresh
     * comes 30 s after resume and then one every 30 s.
     */
    private final int timeRequest = 30000;

    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        View v;

        // onCreateView runs on the main thread, so the no-argument Handler binds to the main
        // looper and anything posted to it touches views safely.
        if (myTimer == null) {
            myHandler = new Handler();
        }

        v = inflater.inflate(R.layout.detail_fragment_confidentiality, container, false);
        setHasOptionsMenu(true);
        mRecyclerView = (RecyclerView) v.findViewById(R.id.recycler_confidentiality);
        mRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipeRefreshLayout_confidentiality);

        mLinerarLayoutManager  =  new LinearLayoutManager(getActivity().getApplicationContext());
        mStaggeredLayoutManager = new StaggeredGridLayoutManager(1, 1);
        mStaggeredLayoutManager.setSpanCount(2);

        // Only the linear manager is ever attached, so items show in a single vertical column.
        mRecyclerView.setLayoutManager(mLinerarLayoutManager);

        progress_bar = (ProgressBar) v.findViewById(R.id.marker_progress);
        progress_bar.setVisibility(View.VISIBLE);

        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh() {
                refreshAgents();
            }
        });

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Every resume hides the list and shows the spinner; onPostExecute of the load task
        // reverses this.
        mRecyclerView.setVisibility(View.GONE);
        progress_bar.setVisibility(View.VISIBLE);

        // When the fragment is hidden or detached, the timers are stopped, both references are
        // cleared, and no load is started. Its view may not be in the window yet, as when the
        // activity is recreated; it loads then.
        if (isHidden() || getActivity() == null) {
            if(myHandler != null){
                myHandler.removeCallbacks(run);
            }
            if (myTimer != null) {
                myTimer.cancel();
            }

            myHandler = null;
            myTimer = null;
            return;
        }

        task_last_items last_items_task = new task_last_items();
        // The argument is ignored by doInBackground.
        last_items_task.execute(new String[] { "test" });

        // A timer is scheduled when none is held, with a new handler when a resume while hidden
        // dropped it. Ticks run on the Timer thread, so they post `run` to the handler instead of
        // touching views.
        if (myTimer == null) {
            if (myHandler == null) {
                myHandler = new Handler();
            }
            myTimer = new Timer();
            myTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    myHandler.post(run);
                }
            }, timeRequest, timeRequest);
        }
    }

    /**
     * A single shared instance, so removeCallbacks(run) can find and drop copies already posted by
     * timer ticks, since it matches by instance.
     */
    final Runnable run = new Runnable() {

        @Override
        public void run() {
            refreshAgents();
        }
    };

    /**
     * Runs on the AsyncTask worker thread; AsyncTask makes this write visible to onPostExecute,
     * which reads the field in initAgents.
     */
    private void get_last_items()
    {
        _tmp_items = getConfidentialityObjects();
    }

    /**
     * Runs on the UI thread, from onPostExecute or from a refresh that finds no adapter. With null
     * items no adapter is attached and the list stays empty. The return value is 1 either way.
     */
    private int initAgents()
    {
        if (_tmp_items == null) {
            return 1;
        }

        // A new adapter replaces any previous one, so a second resume rebuilds the list from the
        // fresh result.
        mConfRecyclerAdapter = new ConfidentialityRecyclerAdapter(getActivity(), _tmp_items);
        mRecyclerView.setAdapter(mConfRecyclerAdapter);

        mConfRecyclerAdapter.setOnItemClickListener(new ConfidentialityRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View itemView, int position) {

            }
        });
        return 1;
    }

    /**
     * Blocks on a server call to "getvxmasterctrl" and parses the reply; a missing reply gives
     * null without parsing.
     */
    public ArrayList<ConfidentialityObject> getConfidentialityObjects()
    {
       ArrayList<ConfidentialityObject> _tmpRet = null;

       JSONParser jsonParser = new JSONParser();

       JSONObject json = jsonParser.getJSONFromAPI(ServeurInfo.getInstance().getUri(),
               ServeurInfo.getInstance().getConnectionKey(),
               "getvxmasterctrl", 0, null);

       if (json != null) {
           _tmpRet = jsonParser.confidentiality_objects_parse(json, this);
       }

       // Same as null-or-empty: for example a reply that parses to zero items raises the same "no
       // confidentiality" toast as no reply at all.
       if ((_tmpRet != null && _tmpRet.size() == 0) || _tmpRet == null) {
           // The fetch may finish after the fragment has been detached, when there is no activity
           // to read the string from.
           if(getActivity() != null) {
               final String  display_text = getActivity().getString(R.string.str_error_no_confidentiality);
               task_set_message(display_text);
           }
       }
       return _tmpRet;
    }

    /**
     * A null result keeps the current items and only stops the spinner. An empty list replaces
     * them and clears the list. Without an adapter yet, initAgents builds it from the result.
     */
    private int refreshAgents()
    {
        ArrayList<ConfidentialityObject> _tmpItems = getConfidentialityObjects();
        if (_tmpItems == null) {
           // The swipe spinner is stopped on failure too; otherwise it would keep turning after a
           // failed pull.
           mRefreshLayout.setRefreshing(false);
           return 0;
        }
        if (mConfRecyclerAdapter == null) {
            // the first load has not finished or found nothing: the list is built now
            _tmp_items = _tmpItems;
            initAgents();
            mRefreshLayout.setRefreshing(false);
            return 1;
        }

        // The adapter's own list is edited in place and then fully rebound: with 3 items shown and
        // 5 returned, the 3 are removed, the 5 added, and every row redrawn.
        mConfRecyclerAdapter.getItems().clear();
        mConfRecyclerAdapter.getItems().addAll(_tmpItems);
        mConfRecyclerAdapter.notifyDataSetChanged();
        mRefreshLayout.setRefreshing(false);

        return 1;
    }

    /**
     * Called from the background fetch, so the toast is handed to the UI thread rather than shown
     * directly.
     */
    private void task_set_message(final String display_text)
    {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(getActivity(), display_text, Toast.LENGTH_LONG).show();
                }
            });
        }
    }


    /**
     * Adds no items of its own; setHasOptionsMenu in onCreateView only makes this callback run.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater mi)
    {
        super.onCreateOptionsMenu(menu, mi);

        return;
    }


    @Override
    public boolean onOptionsItemSelected(final MenuItem mi)
    {
        return super.onOptionsItemSelected(mi);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Any returned result stops polling; because both fields end up null, the next onResume
        // schedules a new timer with a new handler.
        super.onActivityResult(requestCode, resultCode, data);

        if(myHandler != null) {
            myHandler.removeCallbacks(run);
        }
        if (myTimer != null) {
            myTimer.cancel();
        }
        myHandler = null;
        myTimer = null;

        return;
    }


    @Override
    public void onDestroy()
    {
        // Cancelling the timer stops further ticks, and removing `run` drops a refresh already
        // posted but not yet run.
        super.onDestroy();
        if(myHandler != null)
        {
            myHandler.removeCallbacks(run);
        }
        if (myTimer != null) {
            myTimer.cancel();
        }
        myHandler = null;
        myTimer = null;

        return;
    }

    /**
     * doInBackground runs on a worker thread and onPostExecute on the UI thread, so only the
     * latter touches views; the String result is always null and unused.
     */
    private class task_last_items extends AsyncTask <String, Integer, String>
    {
            @Override
            protected String doInBackground(String... args) {
                get_last_items();
                return null;
            }

            @Override
            protected void onPostExecute(String result){
                super.onPostExecute(result);

                initAgents();
                progress_bar.setVisibility(View.GONE);
                mRecyclerView.setVisibility(View.VISIBLE);
            }

    }


}
