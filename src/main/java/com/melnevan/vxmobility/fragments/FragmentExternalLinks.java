/*
 * Shows a list of external links read from app resources and tries to refresh them from the
 * server. On each resume, a background task does nothing, and its completion builds the list on
 * the UI thread and shows it in place of the progress bar. A Timer ticks every 30 s and posts to a
 * Handler. That Handler and the swipe gesture both reach refreshAgents, which asks the server,
 * shows an error toast and stops the spinner. The Handler and Timer are cleared together when the
 * fragment is not visible on resume, gets an activity result, or is destroyed.
 */
package com.melnevan.vxmobility.fragments;

import android.content.Intent;
import android.net.Uri;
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
import com.melnevan.vxmobility.vxobjects.externallinks.ExternalLinksObject;
import com.melnevan.vxmobility.vxobjects.externallinks.ExternalLinksRecyclerAdapter;
import com.melnevan.vxmobility.vxobjects.json.JSONParser;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class FragmentExternalLinks extends Fragment {

    private RecyclerView mRecyclerView;
    private SwipeRefreshLayout mRefreshLayout;
    private LinearLayoutManager mLinerarLayoutManager;
    private StaggeredGridLayoutManager mStaggeredLayoutManager;
    private ExternalLinksRecyclerAdapter mExtRecyclerAdapter;


    /**
     * Created in onCreateView on the UI thread, so Runnables posted to it from the Timer thread
     * run on that thread. It is set to null whenever polling stops.
     */
    private Handler myHandler = null;
    private Timer myTimer = null;
    private ProgressBar progress_bar;
    private final int timeRequest = 30000;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,   Bundle savedInstanceState) {

        // Once polling stops, both fields are null. A new Handler appears only here, so later
        // resumes poll again only after a new view is created.
        if(myTimer == null){
            myHandler = new Handler();
        }

        View view=inflater.inflate(R.layout.detail_fragment_external_links, container, false);

        setHasOptionsMenu(true);

        mRecyclerView = view.findViewById(R.id.recycler_external_links);
        mRefreshLayout = view.findViewById(R.id.swipeRefreshLayout_external_links);

        mLinerarLayoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        mStaggeredLayoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
        mStaggeredLayoutManager.setSpanCount(2);
        mRecyclerView.setLayoutManager(mLinerarLayoutManager);

        progress_bar= view.findViewById(R.id.marker_progress);
        progress_bar.setVisibility(View.VISIBLE);

        mRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        refreshAgents();
                    }
                }
        );

        return view;
    }


    public FragmentExternalLinks(){

    }


    @Override
    public void onResume() {
        super.onResume();
        mRecyclerView.setVisibility(View.GONE);
        progress_bar.setVisibility(View.VISIBLE);
        // The argument is ignored. doInBackground calls the empty get_last_items, so onPostExecute
        // does the real work of building the list.
        new task_last_items().execute("test");

        // When the fragment is hidden or has no activity, polling is stopped and both fields are
        // nulled instead of being scheduled.
        if (isVisible() && getActivity()!=null)
        {
            // The null check keeps repeated resumes from stacking a second Timer. The first tick
            // comes after 30000 ms, then one every 30000 ms: 30 s, 60 s, 90 s.
            if(myTimer == null && myHandler != null) {
                myTimer = new Timer();
                myTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // TimerTask.run executes on the Timer's own thread. Posting moves
                        // refreshAgents onto the Handler's thread.
                        myHandler.post(run);
                    }
                }, timeRequest, timeRequest);
            }
        } else {
            if(myHandler != null) myHandler.removeCallbacks(run);
            if(myTimer != null) myTimer.cancel();
            myHandler = null;
            myTimer  = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    final Runnable run = new Runnable() {
        public void run() {
            refreshAgents();
        }
    };

    private int initObjects() {
        ArrayList<ExternalLinksObject> items= new ArrayList<>();

        // properties_number must parse as an integer and must not exceed the length of either
        // array. For example, "3" with two three-entry arrays gives three items; "4" would index
        // past the end.
        int NbEl=Integer.valueOf(getResources().getString(R.string.properties_number));
        String[] strings_item_text;
        String[] strings_item_url;

        strings_item_text= getResources().getStringArray(R.array.properties_text);
        strings_item_url = getResources().getStringArray(R.array.properties_url);

        ExternalLinksObject item;
        for(int i=0;i<NbEl;i++) {
            item = new ExternalLinksObject();
            item.setName(strings_item_text[i]);
            item.setUrl(strings_item_url[i]);
            items.add(item);
        }

        // With no items, no adapter is created. refreshAgents would then find mExtRecyclerAdapter
        // null if getExternalLinksObjects ever returned a list.
        if (!items.isEmpty()){

            mExtRecyclerAdapter = new ExternalLinksRecyclerAdapter(getActivity(), items);
            mRecyclerView.setAdapter(mExtRecyclerAdapter);

            ExternalLinksRecyclerAdapter.OnItemClickListener listener = new ExternalLinksRecyclerAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    // The clicked position is looked up in the local list built above, and its URL
                    // opens in whatever app handles ACTION_VIEW.
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(items.get(position).getUrl()));
                    startActivity(browserIntent);
                }
            };

            mExtRecyclerAdapter.setOnItemClickListener(listener);
        }

        // Returns 1 whether or not any item was built.
        return 1;
    }



    public ArrayList<ExternalLinksObject> getExternalLinksObjects(){
        // The links are not provided by the server: only the error message is shown
        JSONParser jsonp = new JSONParser();
        // The reply is not used. Every path then shows the error string and returns null.
        jsonp.getJSONFromAPI(ServeurInfo.getInstance().getUri(), ServeurInfo.getInstance().getConnectionKey(), "getvxmasterctrl", 0, null);
        if(getActivity() != null) task_set_message( getActivity().getString(R.string.str_error_no_confidentiality));
        return null;
    }

    private int refreshAgents() {
        ArrayList<ExternalLinksObject> items = getExternalLinksObjects();

        // getExternalLinksObjects returns null on every path, so only the else branch runs. It
        // turns off the swipe spinner and yields 0.
        if (items != null) {
        mExtRecyclerAdapter.getItems().clear();

        mExtRecyclerAdapter.getItems().addAll(items);

        mExtRecyclerAdapter.notifyDataSetChanged();
        mRefreshLayout.setRefreshing(false);
        return 1;
        }else {
            mRefreshLayout.setRefreshing(false);
        }
        return 0;
    }

    private class task_last_items extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... params) {
            get_last_items();
            return null;
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            initObjects();
            progress_bar.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);
        }
    }

    private void get_last_items() {
        return;
    }

    private void task_set_message(final String display_text) {
        // Returns early if the fragment has been detached. runOnUiThread lets callers on any
        // thread show the toast.
        if(getActivity() == null) return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getActivity(), display_text, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Leaving for another activity stops polling in the same way onDestroy does.
        if(myHandler != null) myHandler.removeCallbacks(run);
        if(myTimer != null) myTimer.cancel();
        myHandler = null;
        myTimer  = null;

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(myHandler != null) myHandler.removeCallbacks(run);
        if(myTimer != null) myTimer.cancel();
        myHandler = null;
        myTimer  = null;
    }
}
