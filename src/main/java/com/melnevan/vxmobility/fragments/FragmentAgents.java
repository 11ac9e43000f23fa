/*
 * Shows the server's agent list in a RecyclerView, with pull-to-refresh and a timed reload.
 * onResume shows a spinner and starts a background task that fetches agents into _tmp_items; its
 * onPostExecute builds the adapter through initAgents. onResume also schedules a Timer every 30 s
 * that posts the run Runnable to a Handler, and run calls refreshAgents. Swipe calls refreshAgents
 * as well, and it either builds the adapter or replaces its items. The timer and handler are made
 * in onCreateView. They are cleared together on hide or detach, in onActivityResult and in
 * onDestroy.
 */
package com.melnevan.vxmobility.fragments;

import android.app.Activity;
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

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melnevan.vxmobility.R;
import com.melnevan.vxmobility.vxobjects.ServeurInfo;
import com.melnevan.vxmobility.vxobjects.agents.UserAgent;
import com.melnevan.vxmobility.vxobjects.agents.UserAgentRecyclerAdapter;
import com.melnevan.vxmobility.vxobjects.json.JSONParser;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Fragment qui affiche la liste des agents
 */
public class FragmentAgents extends Fragment {

    private RecyclerView mRecyclerView;
    private SwipeRefreshLayout mRefreshLayout;
    private LinearLayoutManager mLinerarLayoutManager;
    private StaggeredGridLayoutManager mStaggeredLayoutManager;
    private UserAgentRecyclerAdapter mAgentsRecyclerAdapter;
    private ProgressBar progress_bar;

    /**
     * Written by the background task and read in onPostExecute. refreshAgents also sets it before
     * the first adapter exists.
     */
    private ArrayList<UserAgent> _tmp_items = null;
    /**
     * Bound to the thread that ran onCreateView. The timer thread only posts to it, so
     * refreshAgents runs on that thread and not on the timer thread.
     */
    private Handler myHandler = null;
    private Timer myTimer = null;

    // temps de rafraichissement (utilisés par le timer)
    private final int timeRequest = 30000;

    public FragmentAgents() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // des timers d'interrogations?
        if(myTimer == null)  {
            // Both are created and cleared together, so a null timer means polling was stopped. A
            // view created after that gets a fresh pair.
            myTimer = new Timer();
            myHandler = new Handler();
        }

        View view = inflater.inflate(R.layout.detail_fragment_agents, container, false);
        setHasOptionsMenu(true);
        mRecyclerView = view.findViewById(R.id.recycler_agents);
        mRefreshLayout = view.findViewById(R.id.swipeRefreshLayout_agents);
        mLinerarLayoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        mStaggeredLayoutManager = new StaggeredGridLayoutManager(1, 1);
        mStaggeredLayoutManager.setSpanCount(2);
        mRecyclerView.setLayoutManager(mLinerarLayoutManager);
        // progress
        progress_bar = view.findViewById(R.id.marker_progress);
        // Stays visible until the first load's onPostExecute hides it.
        progress_bar.setVisibility(ProgressBar.VISIBLE);

        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // refreshAgents stops the swipe spinner itself on both the success and failure
                // paths.
                refreshAgents();
            }
        });

        return view;
    }


    public void onResume() {
        super.onResume();

        // Each resume hides the list again until the new fetch's onPostExecute shows it.
        mRecyclerView.setVisibility(View.GONE);
        progress_bar.setVisibility(ProgressBar.VISIBLE);

        // When hidden or detached, polling stops and both fields are nulled. The timer branch
        // below then needs a new view from onCreateView before it can run again. A view not yet in
        // the window, as when the activity is recreated, still loads.
        if(isHidden() || getActivity() == null) {
            if( myHandler != null )
                myHandler.removeCallbacks(run);
            if( myTimer != null )
                myTimer.cancel();
            myHandler = null;
            myTimer = null;
        } else {
            // Lancement de l'affichage de la liste
            FragmentAgents.task_last_items last_items_task = new FragmentAgents.task_last_items();
            // doInBackground ignores this argument.
            last_items_task.execute("test");

            // With a null handler, polling was stopped, so no timer is scheduled and only this
            // single load runs.
            if (myHandler != null) {
                // Cancelling first keeps repeated resumes from leaving two timers posting. A
                // cancelled Timer cannot be scheduled again, so a new one is made.
                if (myTimer != null)
                    myTimer.cancel();
                myTimer = new Timer();
                // The first refresh comes one interval after resume and then repeats, for example
                // at 30 s, 60 s and 90 s after a resume at t = 0.
                myTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        myHandler.post(run);
                    }
                }, timeRequest, timeRequest);
            }
        }
    }

    public void onPause() {
        super.onPause();
    }

    private void get_last_items() {
        // recupere les derniers items à l'agent
        _tmp_items = this.getUserAgents();
    }

    private class task_last_items extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... chaine) {
            // The result travels through the _tmp_items field, not the return value.
            get_last_items();
            return null;
        }

        /**
         * Runs on the UI thread after doInBackground.
         */
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // initialise la liste à l'agent
            initAgents();
            // affiche la liste
            progress_bar.setVisibility(ProgressBar.GONE);
            // The list is shown even when the fetch failed. initAgents then leaves whatever
            // adapter the recycler already had.
            mRecyclerView.setVisibility(View.VISIBLE);
        }
    }



    /**
     * Builds a new adapter over _tmp_items on each call and replaces any existing one. It returns
     * 1 on both paths, so the result carries no outcome, and the click listener does nothing.
     */
    private int initAgents() {
        if (_tmp_items == null)
            return 1;

        mAgentsRecyclerAdapter = new UserAgentRecyclerAdapter(getActivity(), _tmp_items);
        mRecyclerView.setAdapter(mAgentsRecyclerAdapter);
        mAgentsRecyclerAdapter.setOnItemClickListener(new UserAgentRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
            }
        });

        return 1;
    }

    /**
     * Retourne la liste des agents
     * @return les agents lus sur le serveur, ou null en cas d'échec
     */
    public ArrayList<UserAgent> getUserAgents() {
        // des agents??
        ArrayList<UserAgent> user_agents = null;
        JSONParser jParser = new JSONParser();
        JSONObject json = null;
        // The request uses the URI and connection key from the ServeurInfo singleton. A null
        // response leaves user_agents null.
        json = jParser.getJSONFromAPI(ServeurInfo.getInstance().getUri(), ServeurInfo.getInstance().getConnectionKey(),"agentslist", 0, null );
        if(json != null)
            user_agents = jParser.user_agent_parse( json );
        // An empty list and a null result both raise the toast. The empty list is still returned,
        // and refreshAgents treats it as success and shows an empty list.
        if( ( user_agents != null && user_agents.size() == 0 ) || user_agents == null ) {
            Activity activity = getActivity();
            if (activity != null) {
                // task_set_message posts to the UI thread, so this works when called from the
                // background task.
                task_set_message( getActivity().getString( R.string.str_error_no_agents ) );
            }
        }
        return( user_agents );
    }

    /**
     * Returns 1 when a list was read and 0 when it was null. On the first load it builds the
     * adapter through initAgents; after that it replaces the existing adapter's items in place.
     */
    private int refreshAgents() {
        ArrayList<UserAgent> tmp_agents = this.getUserAgents();
        if(tmp_agents != null) {
            if (mAgentsRecyclerAdapter == null) {
                // la liste n'a pas encore été créée
                _tmp_items = tmp_agents;
                initAgents();
                mRefreshLayout.setRefreshing(false);
                return 1;
            }
            // The items are swapped through getItems(), and then notifyDataSetChanged makes the
            // recycler rebind every row.
            mAgentsRecyclerAdapter.getItems().clear();
            mAgentsRecyclerAdapter.getItems().addAll(tmp_agents);
            mAgentsRecyclerAdapter.notifyDataSetChanged();
            mRefreshLayout.setRefreshing(false);
            return 1;
        }
        mRefreshLayout.setRefreshing(false);
        return 0;
    }


    /**
     * Posts the toast through runOnUiThread so callers on any thread can use it. Nothing is shown
     * when the fragment has no activity.
     */
    private void task_set_message(final String display_text) {
        final Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(getActivity(), display_text, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // No item ids are handled here, so every selection goes to the superclass.
        switch (item.getItemId()) {
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Stops polling and nulls the handler, so later resumes do a single load without a timer
        // until onCreateView builds a new pair.
        if( myHandler != null )
            myHandler.removeCallbacks(run);
        if( myTimer != null )
            myTimer.cancel();
        myHandler = null;
        myTimer = null;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // removeCallbacks drops a refresh that was posted but has not run yet, and cancel stops
        // any further firing.
        if( myHandler != null )
            myHandler.removeCallbacks(run);
        if( myTimer != null )
            myTimer.cancel();
        myHandler = null;
        myTimer = null;
    }

    /**
     * This single instance is used by both post and removeCallbacks. removeCallbacks matches by
     * instance, so both calls must use this field.
     */
    final Runnable run = new Runnable() {
        public void run() {
            // on relance l'interrogation automatique
            FragmentAgents.this.refreshAgents();
        }
    };

}
