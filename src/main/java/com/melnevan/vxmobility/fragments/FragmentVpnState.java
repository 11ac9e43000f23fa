/*
 * Shows the VPN information list in a RecyclerView and loads it off the main thread.
 * onActivityCreated binds the views and pull-to-refresh. Each onResume of a non-hidden fragment
 * runs task_last_items and restarts a Timer that posts `run` through the main-thread Handler every
 * 20 seconds. Both AsyncTasks fill the shared vpn_list in the background and read it in
 * onPostExecute. The first load builds the adapter and swaps the spinner for the list, while a
 * swipe refresh rewrites the adapter's items in place. onDestroy cancels the timer and any pending
 * callbacks.
 */
package com.melnevan.vxmobility.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melnevan.vxmobility.R;
import com.melnevan.vxmobility.vxobjects.Logger;
import com.melnevan.vxmobility.vxobjects.informations.VPN_Informations;
import com.melnevan.vxmobility.vxobjects.informations.VPN_Informations_adapter;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class FragmentVpnState extends Fragment {

    private RecyclerView mRecyclerView;
    private VPN_Informations_adapter adapter;
    private SwipeRefreshLayout mRefreshLayout;
    private LinearLayoutManager mLinerarLayoutManager;
    private ArrayList<VPN_Informations> vpn_list;
    private View selfView;
    private ProgressBar progress_bar;
    /**
     * Interval in milliseconds between timer ticks: 20 * 1000 = 20 000, so one tick every 20
     * seconds.
     */
    private final int timeRequest = 20 * 1000;
    /**
     * A cancelled Timer cannot be scheduled again, so every restart replaces this with a new
     * instance.
     */
    private Timer myTimer;
    /**
     * Built with no Looper argument, so it is bound to the thread that creates it in
     * onActivityCreated, the main thread; timer ticks post through it to get off the Timer thread.
     */
    private Handler myHandler;

    public FragmentVpnState(){

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.e(false,"FragmentVPNState","onCreateView");
        selfView = inflater.inflate(R.layout.detail_fragment_vpnstate, container, false);

        return selfView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Logger.e(false,"FragmentVPNState","onActivityCreated");

        myTimer = new Timer();
        myHandler = new Handler();
        mRecyclerView = (RecyclerView) selfView.findViewById(R.id.recycler_vpnstate);
        mRefreshLayout = (SwipeRefreshLayout) selfView.findViewById(R.id.swipeRefreshLayout_vpnstate);
        progress_bar = (ProgressBar) selfView.findViewById(R.id.marker_progress);

        mLinerarLayoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        mRecyclerView.setLayoutManager(mLinerarLayoutManager);
        // The spinner stays visible until the first load's onPostExecute hides it.
        progress_bar.setVisibility(View.VISIBLE);

        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshInfoServeur();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        Logger.e(false,"FragmentVPNState","onResume");
        Logger.e(false,"FragmentVPNState","setUserVisibleHint << "+isVisible());

        // Only a fragment that is not hidden loads data and starts the timer, also when its view is
        // not in the window yet (a recreated activity). Otherwise handler callbacks and the timer
        // are stopped.
        if( !isHidden() ) {
            // The task does not read the string argument.
            new task_last_items().execute("test");

            if( myTimer != null) {
                myTimer.cancel();
            }
            // A delay of 0 fires the first tick at once, then one every timeRequest milliseconds.
            myTimer = new Timer();
            myTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if( myHandler != null && FragmentVpnState.this.run != null ) {
                        myHandler.post(FragmentVpnState.this.run);
                    }
                }
            }, 0, timeRequest );

        } else {

            if( myHandler != null){
                myHandler.removeCallbacks(run);
            }
            if( myTimer != null) {
                myTimer.cancel();
            }
        }


    }

    /**
     * Runs on the AsyncTask worker thread and replaces vpn_list rather than editing it; the result
     * is read later in onPostExecute on the main thread.
     */
    private void get_last_items(){
        Logger.e(false,"FragmentVPNState","get_last_items");

        VPN_Informations vpn_informations_object = new VPN_Informations();
        vpn_list = vpn_informations_object.get_current_VPN_informations();
    }

    final Runnable run = new Runnable() {
        public void run() {
        }
    };

    private void refreshInfoServeur(){
        new task_refresh_items().execute("test");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if( myHandler != null){
            myHandler.removeCallbacks(run);
        }
        if( myTimer != null) {
            myTimer.cancel();
        }
    }

    private class task_last_items extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... strings) {

            get_last_items();
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            // A null list leaves the RecyclerView without an adapter, yet the spinner is still
            // hidden and the list shown.
            if( vpn_list != null )
            {
                adapter = new VPN_Informations_adapter(getActivity(),vpn_list);
                mRecyclerView.setAdapter(adapter);
            }

            progress_bar.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);
        }
    }


    private class task_refresh_items extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... strings) {

            get_last_items();
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // the adapter only exists once a first list was loaded
            if( adapter != null && vpn_list != null ) {
                // Clearing and refilling the adapter's own list, then calling
                // notifyDataSetChanged, keeps the same adapter instead of setting a new one.
                adapter.getItems().clear();
                adapter.getItems().addAll(vpn_list);
                adapter.notifyDataSetChanged();
            }

            // Runs whether or not data arrived, so the pull-to-refresh spinner always stops.
            mRefreshLayout.setRefreshing(false);
        }
    }
}
