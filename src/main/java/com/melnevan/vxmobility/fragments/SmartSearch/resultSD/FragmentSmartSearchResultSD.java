/*
 * Runs a smart search with the criteria passed in its arguments and lists the results in a
 * staggered grid of two or three columns, chosen from the screen diagonal. onCreateView reads the
 * criteria and the column count; onActivityCreated then builds the grid and starts
 * task_last_items, whose onPostExecute creates the adapter through initAlarms. Pull-to-refresh
 * runs task_refresh_items. While the fragment is marked visible, a Timer posts the refresh
 * Runnable, which reloads through refreshAlarms. Tapping a result opens
 * FragmentSmartSearchResultHDNavigation with the same criteria and the tapped index.
 */
package com.melnevan.vxmobility.fragments.SmartSearch.resultSD;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melnevan.vxmobility.R;
import com.melnevan.vxmobility.fragments.SmartSearch.HDNavigation.FragmentSmartSearchResultHDNavigation;
import com.melnevan.vxmobility.vxobjects.ServeurInfo;
import com.melnevan.vxmobility.vxobjects.json.JSON_smartsearch;
import com.melnevan.vxmobility.vxobjects.vxsmart.Vxsmartsearch;

import java.util.List;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class FragmentSmartSearchResultSD extends Fragment {
    private String cam_id;
    private String starttime;
    private String searchtime;
    private String polygon;
    private String min_obj_size;
    private String max_obj_size;
    private String obj_width;
    private String obj_height;
    private String obj_directions;
    private String obj_colors;
    private String obj_movement;
    private String matrix;
    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLinerarLayoutManager;
    private StaggeredGridLayoutManager mStaggeredLayoutManager;
    private SmartSearchResultRecyclerAdapter mSmartSearchResultRecyclerAdapter;
    /**
     * Shared result slot: the background tasks write it, and their onPostExecute and initAlarms
     * read it.
     */
    private List<Vxsmartsearch> _tmp_items = null;
    /**
     * Default column count, replaced in onCreateView before onActivityCreated applies it.
     */
    private int spanCount = 2;
    private ProgressBar progress_bar;
    private View selfView;
    private SwipeRefreshLayout mRefreshLayout;
    private Handler myHandler = null;
    private final int timeRequest = 30000; // 30000 = 30  secondes
    private int camera_id = -1;
    private Timer myTimer = null;

    public FragmentSmartSearchResultSD() {}


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments the criteria stay null, and getLastAlarms sends them as null.
        if (getArguments() != null) {
            cam_id = getArguments().getString("camera_id");
            starttime = getArguments().getString("starttime");
            searchtime = getArguments().getString("searchtime");
            polygon = getArguments().getString("polygon");
            min_obj_size = getArguments().getString("min_obj_size");
            max_obj_size = getArguments().getString("max_obj_size");
            obj_width = getArguments().getString("obj_width");
            obj_height = getArguments().getString("obj_height");
            obj_directions = getArguments().getString("obj_directions");
            obj_colors = getArguments().getString("obj_colors");
            obj_movement = getArguments().getString("obj_movement");
            matrix = getArguments().getString("matrix");
        }

        /**
         * Timer
         **/
        if (myTimer == null) {
            // The Handler binds to the thread running onCreateView, the UI thread, so Runnables
            // the Timer posts to it run there.
            myTimer = new Timer();
            myHandler = new Handler();
        }

        /**
         * Get the screen informations
         */
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Compute screen size
        double screenInches = Math.sqrt(Math.pow(metrics.widthPixels / metrics.xdpi, 2) + Math.pow(metrics.heightPixels / metrics.ydpi, 2));

        // Compute GridLayout number of columns depending on "screenInches" value
        if (screenInches > 6) {
            spanCount = 3; // 3 columns for big screen
        } else {
            spanCount = 2; // 2 columns for small screen
        }

        selfView = inflater.inflate(R.layout.detail_fragment_smartsearch_result_sd, container, false);
        getActivity().setTitle(getString(R.string.area_alarms));

        return selfView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mRecyclerView = (RecyclerView) selfView.findViewById(R.id.recycler_smartsearch_result_sd);
        mRefreshLayout = (SwipeRefreshLayout) selfView.findViewById(R.id.swipeRefreshLayout_smartsearch_result_sd);
        mLinerarLayoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        mStaggeredLayoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
        // The grid is created with one span and takes spanCount here, as set in onCreateView.
        mStaggeredLayoutManager.setSpanCount(spanCount);
        mRecyclerView.setLayoutManager(mStaggeredLayoutManager);
        progress_bar = (ProgressBar) selfView.findViewById(R.id.marker_progress);
        // The progress bar stays up until the first load finishes; task_last_items hides it in
        // onPostExecute.
        progress_bar.setVisibility(View.VISIBLE);
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                new task_refresh_items().execute("");
            }
        });
        /** Get Alarms from API **/
        new task_last_items().execute("test");

    }

    private class task_refresh_items extends AsyncTask<String, Integer, String> {

        protected String doInBackground(String... v) {
            int request_count = 0;

            // Makes up to 5 immediate attempts and stops at the first non-null result; an empty
            // list counts as success. After 5 failures the no-alarms toast is shown once.
            do {
                _tmp_items = get_last_items();
                request_count++;
            } while (_tmp_items == null && request_count < 5);

            if (_tmp_items == null) {
                // getString throws IllegalStateException once the fragment is detached, which can
                // happen while the task is still running; the message is then skipped.
                try {
                    task_set_message(getString(R.string.str_error_no_alarms));
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }

            return null;
        }


        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // A refresh only updates an adapter that initAlarms has already made. A failed request
            // leaves the shown list as it was.
            if (mSmartSearchResultRecyclerAdapter != null && _tmp_items != null) {
                // Refills the existing list in place, so the click listener, which reads
                // adapter.getItems(), indexes the same list the grid shows.
                if (mSmartSearchResultRecyclerAdapter.getItems() != null) {
                    mSmartSearchResultRecyclerAdapter.getItems().clear();
                    mSmartSearchResultRecyclerAdapter.getItems().addAll(_tmp_items);
                } else {
                    mSmartSearchResultRecyclerAdapter.setItems(_tmp_items);
                }
                mSmartSearchResultRecyclerAdapter.notifyDataSetChanged();
            }
            // Runs whether or not the request succeeded, so the pull spinner is always stopped.
            mRefreshLayout.setRefreshing(false);
        }
    }

    private class task_last_items extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... v) {
            int request_count = 0;

            // Same retry limit as task_refresh_items, but each failed attempt also shows a retry
            // toast. A server that never answers therefore produces 5 retry toasts followed by the
            // no-alarms toast.
            do {
                _tmp_items = get_last_items();
                if (_tmp_items == null) {
                    try {
                        task_set_message(getString(R.string.str_error_smartanalytics_retry_alarms));
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                }
                request_count++;
            } while (_tmp_items == null && request_count < 5);

            if (_tmp_items == null) {
                try {
                    task_set_message(getString(R.string.str_error_no_alarms));
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }

            return null;
        }


        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // initAlarms runs whatever the outcome and takes _tmp_items as it stands, which is
            // null after 5 failures.
            initAlarms();
            progress_bar.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Get Alarms from API
     **/
    private void refreshAlarms() {
        // Makes a single attempt, with no retries and no retry toast, when the refresh Runnable
        // calls it. It updates the adapter the same way task_refresh_items does.
        List<Vxsmartsearch> tmp_items = getLastAlarms();
        if (mSmartSearchResultRecyclerAdapter != null && tmp_items != null) {
            if (mSmartSearchResultRecyclerAdapter.getItems() != null) {
                mSmartSearchResultRecyclerAdapter.getItems().clear();
                mSmartSearchResultRecyclerAdapter.getItems().addAll(tmp_items);
            } else {
                mSmartSearchResultRecyclerAdapter.setItems(tmp_items);
            }
            mSmartSearchResultRecyclerAdapter.notifyDataSetChanged();
        }
        mRefreshLayout.setRefreshing(false);
    }

    private List<Vxsmartsearch> get_last_items() {
        /** Get Alarms from API **/
        return getLastAlarms();
    }

    /**
     * Display message toast
     **/
    private void task_set_message(String display_text) {
        // Callers include AsyncTask background threads, and a Toast must be shown from the UI
        // thread, so the message is posted through the activity.
        Objects.requireNonNull(getActivity()).runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(getActivity(), display_text, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Each call builds a new adapter over _tmp_items and registers the click handler through a
     * static method of the adapter class.
     */
    private int initAlarms() {
        List<Vxsmartsearch> items = _tmp_items;
        SmartSearchResultRecyclerAdapter adapter = new SmartSearchResultRecyclerAdapter(this.getActivity(), items);
        mSmartSearchResultRecyclerAdapter = adapter;
        mRecyclerView.setAdapter(adapter);
        SmartSearchResultRecyclerAdapter.setOnItemClickListener(new SmartSearchResultRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {

                // These are the keys FragmentSmartSearchResultHDNavigation reads; it reruns the
                // search with the same criteria and opens the page at alarmPosition.
                Bundle args = new Bundle();
                args.putString("camera_id", cam_id);
                args.putString("starttime", starttime);
                args.putString("searchtime", searchtime);
                args.putString("polygon", polygon);
                args.putString("min_obj_size", min_obj_size);
                args.putString("max_obj_size", max_obj_size);
                args.putString("obj_width", obj_width);
                args.putString("obj_height", obj_height);
                args.putString("obj_directions", obj_directions);
                args.putString("obj_colors", obj_colors);
                args.putString("obj_movement", obj_movement);
                args.putString("matrix", matrix);
                // Indexes the adapter's current list, which a refresh may have handed over after
                // this listener was created.
                args.putString("videostream", adapter.getItems().get(position).getVideostream());
                args.putString("datetime", adapter.getItems().get(position).getObjecttime());
                args.putString("objectposition", adapter.getItems().get(position).getObjectposition());
                FragmentSmartSearchResultHDNavigation mFrag = new FragmentSmartSearchResultHDNavigation();
                args.putInt("alarmPosition", position);
                mFrag.setArguments(args);

                // The click can arrive after the fragment has left its activity, and then nothing
                // is opened.
                if (getActivity() != null) {
                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    // Added to the back stack so that Back returns to this grid.
                    transaction.replace(R.id.cameras_container, mFrag);
                    transaction.addToBackStack(null);
                    transaction.commit();
                }

            }
        });

        return 0;
    }


    /**
     * Same request as in FragmentSmartSearchResultHDNavigation, but an empty parsed list also
     * shows the no-alarms toast. That list is still non-null, so the retry loops stop; a null JSON
     * response returns null, which makes them retry.
     */
    private List<Vxsmartsearch> getLastAlarms() {
        JSON_smartsearch JSONSmartSearch = new JSON_smartsearch();
        JSONObject json = JSONSmartSearch.getJSONFromAPI(ServeurInfo.getInstance().getUri(), ServeurInfo.getInstance().getConnectionKey(), "vxsmartsearch", cam_id, starttime, searchtime, polygon, min_obj_size, max_obj_size, obj_width, obj_height, obj_directions, obj_colors, obj_movement, matrix);
        if (json != null) {
            List<Vxsmartsearch> tmp = JSONSmartSearch.smartSearchParse(json, cam_id);
            if (tmp != null && tmp.size() == 0) {
                try {
                    task_set_message(getString(R.string.str_error_no_alarms));
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
            return tmp;
        }
        return null;
    }


    @Override
    public void onResume() {
        super.onResume();
    }


    /**
     * Lifecycle
     **/
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        if (!isVisibleToUser || getActivity() == null) {
            // onPause
            if (myHandler != null) {
                myHandler.removeCallbacks(refresh);
            }
            if (myTimer != null) {
                myTimer.cancel();
            }
            myHandler = null;
            myTimer = null;
        } else {
            // onResume
            if (myHandler == null) {
                myHandler = new Handler();
            }
            // A cancelled Timer cannot schedule again, and keeping an old one would run two
            // schedules, so any previous Timer is cancelled and a new one is made.
            if (myTimer != null) {
                myTimer.cancel();
            }
            myTimer = new Timer();

            myTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // The TimerTask runs on the Timer's own thread; posting to myHandler moves
                    // refreshAlarms onto the Handler's thread.
                    myHandler.post(refresh);
                }
            }, timeRequest, timeRequest);

        }


    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Stops the periodic refresh; only a later visible hint starts it again.
        super.onActivityResult(requestCode, resultCode, data);
        if (myHandler != null) {
            myHandler.removeCallbacks(refresh);
        }
        if (myTimer != null) {
            myTimer.cancel();
        }
        myHandler = null;
        myTimer = null;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes any posted refresh that has not run yet, then cancels the Timer so nothing more
        // is posted.
        if (myHandler != null) {
            myHandler.removeCallbacks(refresh);
        }
        if (myTimer != null) {
            myTimer.cancel();
        }
        myHandler = null;
        myTimer = null;
    }

    @Override
    public void onStop() {
        super.onStop();
    }


    /**
     * A single shared instance, so removeCallbacks in each teardown path finds and removes what
     * the Timer posted.
     */
    private Runnable refresh = new Runnable() {
        public void run() {
            refreshAlarms();
        }
    };
}
