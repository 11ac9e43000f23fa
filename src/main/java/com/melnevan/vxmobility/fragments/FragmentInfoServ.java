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
import com.melnevan.vxmobility.vxobjects.ServeurInfo;
import com.melnevan.vxmobility.vxobjects.VxCoreObject;
import com.melnevan.vxmobility.vxobjects.informations.Info_adapter;
import com.melnevan.vxmobility.vxobjects.informations.Informations;
import com.melnevan.vxmobility.vxobjects.json.JSONParser;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Shows server status as a sectioned list built from the "sysstat" request. Data is fetched on
 * load and on swipe. A 20 s timer redraws the list from the last fetch.
 */
public class FragmentInfoServ extends Fragment {

    private RecyclerView mRecyclerView;
    private SwipeRefreshLayout mRefreshLayout;
    private Info_adapter info_adapter;
    private Informations info_serveur;
    private ProgressBar progress_bar;
    private LinearLayoutManager mLinerarLayoutManager;
    private ArrayList<VxCoreObject> _tmp_items=null;

    private Handler myHandler;
    private Timer myTimer;

    private final int timeRequest = 20000;

    private View selfView;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,   Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.e(false, "FragmentInforServ", "onCreateView");

        selfView = inflater.inflate(R.layout.detail_fragment_infoserv, container, false);

        return selfView;


    }

    //called once the Activity's onCreate() method has returned.
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.e(false, "FragmentInforServ", "onActivityCreated");




        // The handler is built here on the main thread, so runnables posted by the timer run on
        // the UI thread.
        myTimer = new Timer();
        myHandler = new Handler();

        mRecyclerView   = selfView.findViewById(R.id.recycler_infoserv);
        mRefreshLayout  = selfView.findViewById(R.id.swipeRefreshLayout_infoserv);
        progress_bar    = selfView.findViewById(R.id.marker_progress);

        mLinerarLayoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        mRecyclerView.setLayoutManager(mLinerarLayoutManager);

        progress_bar.setVisibility(View.VISIBLE);

        mRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        refreshInfoServeur();
                    }
                }
        );
    }

    //Recupere les information une premiere fois et demarre le timer de requete
    @Override
    public void onResume() {
        super.onResume();
        Logger.e(false, "FragmentInforServ", "onResume");
        Logger.e(false, "FragmentInforServ", "setUserVisibleHint << "+ isVisible());

        // Loads and polls unless the fragment is hidden; its view may not be in the window yet,
        // as when the activity is recreated. Otherwise polling is stopped.
        if (!isHidden())
        {
            new task_last_items().execute("test");
            // The timer held before (onActivityCreated's, or an earlier resume's after a pause) is
            // cancelled; a cancelled Timer cannot be reused, so each resume builds a new one. A
            // delay of 0 fires the first tick at once, then one every 20000 ms: 0 s, 20 s, 40 s.
            if(myTimer != null) myTimer.cancel();
            myTimer = new Timer();
            myTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if(myHandler != null && run != null) {
                        myHandler.post(run);
                    }
                }

            }, 0L, timeRequest);
        } else {
            if(myHandler != null) myHandler.removeCallbacks(run);
            if(myTimer != null) myTimer.cancel();
        }
    }

    /**
     * A tick only rebinds the adapter to the already fetched info_serveur; it sends no request.
     */
    final Runnable run = new Runnable() {
        public void run() {
            getInfoServeur();
        }
    };

    /**
     * Runs on an AsyncTask worker thread. The list is filled in a local that starts as an empty
     * Informations and is stored in the field only at the end, so a failed request (null reply)
     * leaves an empty list rather than the previous data, and a timer tick never binds a half
     * filled list.
     */
    private void get_last_items() {
        Informations info_serveur = new Informations();
        //Recuperer les informations sur le serveur
        JSONParser jsonp = new JSONParser();

        JSONObject SysStateJson = jsonp.getJSONFromAPI(ServeurInfo.getInstance().getUri(),
                ServeurInfo.getInstance().getConnectionKey(),
                "sysstat",
                0,
                null);

        if (SysStateJson != null){
            info_serveur = jsonp.ServeurInfoParsing(SysStateJson);

            // getString throws IllegalStateException once the fragment is detached, which can
            // happen while the request is in flight, so each section is guarded. Rows appear in
            // insertion order: state, load, then server info. Header rows (empty value, true flag)
            // are inserted even when every value below them is null. Value rows are added only
            // when non-null.
            if( getActivity() != null) {
                //Sys state :
                info_serveur.insert_sys_states(getString(R.string.infoserv_title_state), "", true);
                //System health
                if (info_serveur.getSystemhealth() != null) {
                    info_serveur.insert_sys_states(getString(R.string.infoserv_title_system_health), info_serveur.getSystemhealth(), false);
                }
                //Bandwith usage
                if (info_serveur.getVPNclientBandwith() != null) {
                    info_serveur.insert_sys_states(getString(R.string.infoserv_title_bandwith), info_serveur.getVPNclientBandwith(), false);
                }

                //vpn
                if (info_serveur.getVPNclient() != null) {
                    info_serveur.insert_sys_states(getString(R.string.infoserv_title_vpn), info_serveur.getVPNclient(), false);
                }

                //Video storage health
                if (info_serveur.getVideo_storage_status() != null) {
                    info_serveur.insert_sys_states(getString(R.string.infoserv_title_videostorage_health), info_serveur.getVideo_storage_status(), false);
                }
            }

            if( getActivity() != null) {
                //Load :
                info_serveur.insert_sys_states(getString(R.string.infoserv_title_load), "", true);
                //System load
                if (info_serveur.getSys_load() != null) {
                    info_serveur.insert_sys_states(getString(R.string.infoserv_title_sysload), info_serveur.getSys_load(), false);
                }
                //Memory
                if (info_serveur.getMemory() != null) {
                    info_serveur.insert_sys_states(getString(R.string.infoserv_title_memory), info_serveur.getMemory(), false);
                }
            }

            if( getActivity() != null) {
                //Server info :
                info_serveur.insert_sys_states(getString(R.string.infoserv_title_server_info), "", true);
                //VxCore id
                if (info_serveur.getVxcore_id() != null) {
                    info_serveur.insert_sys_states(getString(R.string.infoserv_title_vxcore_id), info_serveur.getVxcore_id(), false);
                }
                //Server version

                if (info_serveur.getVxcore_version() != null) {
                    info_serveur.insert_sys_states(getString(R.string.infoserv_title_server_version), info_serveur.getVxcore_version(), false);
                }

                if (info_serveur.getUptime() != null) {
                    info_serveur.insert_sys_states(getString(R.string.infoserv_title_uptime), info_serveur.getUptime(), false);
                }

                if (info_serveur.getEnduser() != null) {
                    info_serveur.insert_sys_states(getString(R.string.infoserv_title_enduser), info_serveur.getEnduser(), false);
                }

            }

        }
        this.info_serveur = info_serveur;
    }

    /**
     * A swipe runs a full fetch in the background, and the spinner is stopped in
     * task_refresh_items.
     */
    private void refreshInfoServeur() {
        new task_refresh_items().execute("test");
    };

    /**
     * Builds a new adapter on each call and must run on the main thread. Returns null only before
     * the first fetch has started.
     */
    private Informations getInfoServeur() {
        if (info_serveur != null) {
            info_adapter = new Info_adapter(getActivity(), info_serveur.get_sys_states_list());
            mRecyclerView.setAdapter(info_adapter);
        }
        return info_serveur;
    }

    /**
     * The timer is cancelled here, and onResume builds a new one.
     */
    @Override
    public void onStop() {
        super.onStop();
        if(myHandler != null) myHandler.removeCallbacks(run);
        if(myTimer != null) myTimer.cancel();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(myHandler != null) myHandler.removeCallbacks(run);
        if(myTimer != null) myTimer.cancel();
    }



    //Tread called the first time
    private class task_last_items extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... params) {
            get_last_items();
            return null;
        }

        /**
         * Runs on the UI thread after the first fetch. It binds the data, then swaps the spinner
         * for the list.
         */
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            getInfoServeur();
            progress_bar.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);
        }
    }

    private class task_refresh_items extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... params) {
            get_last_items();
            return null;
        }

        /**
         * When an adapter exists, its items are replaced in place instead of building a new
         * adapter.
         */
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // A refresh may finish before the first load has created the adapter
            if(info_adapter == null){
                info_adapter = new Info_adapter(getActivity(),  info_serveur.get_sys_states_list());
                mRecyclerView.setAdapter(info_adapter);
            }else {
                info_adapter.getItems().clear();

                info_adapter.getItems().addAll(info_serveur.get_sys_states_list());
                info_adapter.notifyDataSetChanged();
            }

            // The swipe spinner stops only after the list holds the new data.
            mRefreshLayout.setRefreshing(false);
        }

    }
}
