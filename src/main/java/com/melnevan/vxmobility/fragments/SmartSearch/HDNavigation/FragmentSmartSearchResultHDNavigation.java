/*
 * Reruns a smart search with the criteria passed in its arguments and shows each result as one
 * page of a swipeable pager. Each page is a FragmentSmartSearchResultHD built from the criteria
 * plus that result's video stream, time and object position. onActivityCreated must run before
 * onResume, because it looks up mPager and progress_bar and creates mPagerAdapter. Every onResume
 * hides the pager, shows the progress bar and starts task_last_items, which fills alarms_log on a
 * background thread. Its onPostExecute then hands the list to the adapter, reattaches the adapter
 * and selects a page.
 */
package com.melnevan.vxmobility.fragments.SmartSearch.HDNavigation;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.melnevan.vxmobility.R;
import com.melnevan.vxmobility.vxobjects.ServeurInfo;
import com.melnevan.vxmobility.vxobjects.json.JSON_smartsearch;
import com.melnevan.vxmobility.vxobjects.vxsmart.Vxsmartsearch;

import java.util.List;

import org.json.JSONObject;

public class FragmentSmartSearchResultHDNavigation extends Fragment {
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
    private String videostream;
    private String objectposition;
    private String datetime;
    private View selfView;
    private SmartSearchResultNavigationViewPager mPager;
    private ScreenSlidePagerAdapter mPagerAdapter;
    private ProgressBar progress_bar;
    private int alarmPosition;
    /**
     * True only when arguments were supplied. It makes the first completed load jump to
     * alarmPosition, and is then cleared so later reloads keep the page being viewed.
     */
    private boolean set_manual_position = false;
    private List<Vxsmartsearch> alarms_log = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        selfView = inflater.inflate(R.layout.detail_fragment_smartsearch_result_navigation, container, false);

        if (getArguments() != null) {
            // getInt returns 0 when the key is absent, so the first load then opens the first
            // page.
            alarmPosition = getArguments().getInt("alarmPosition");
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
            videostream = getArguments().getString("videostream");
            objectposition = getArguments().getString("objectposition");
            datetime = getArguments().getString("datetime");
            set_manual_position = true;
        }

        return selfView;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mPager = (SmartSearchResultNavigationViewPager) selfView.findViewById(R.id.smartsearch_result_hd_pager);
        mPager.setVisibility(View.GONE);

        progress_bar = selfView.findViewById(R.id.marker_progress);
        progress_bar.setVisibility(View.VISIBLE);
        mPagerAdapter = new ScreenSlidePagerAdapter(getChildFragmentManager());
        mPager.setCurrentItem(alarmPosition);

    }

    @Override
    public void onResume() {
        super.onResume();

        mPager.setVisibility(View.GONE);
        progress_bar.setVisibility(View.VISIBLE);
        // doInBackground does not read the string argument; the request uses the criteria fields
        // instead. Because this runs on every resume, coming back from another screen reloads the
        // results.
        new task_last_items().execute("test");

    }


    /**
     * Sends the stored criteria, with the server URI and connection key, to the "vxsmartsearch"
     * request and parses the JSON for cam_id. A null response yields null, which the adapter
     * treats as zero pages.
     */
    private List<Vxsmartsearch> getLastAlarms() {
        JSON_smartsearch JSONSmartSearch = new JSON_smartsearch();
        JSONObject json = JSONSmartSearch.getJSONFromAPI(ServeurInfo.getInstance().getUri(), ServeurInfo.getInstance().getConnectionKey(), "vxsmartsearch", cam_id, starttime, searchtime, polygon, min_obj_size, max_obj_size, obj_width, obj_height, obj_directions, obj_colors, obj_movement, matrix);
        if (json != null) {
            List<Vxsmartsearch> tmp = JSONSmartSearch.smartSearchParse(json, cam_id);
            return tmp;
        }
        return null;
    }


    private class task_last_items extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... v) {
            // The background thread writes this field, and onPostExecute reads it; AsyncTask runs
            // onPostExecute on the UI thread only after this method returns.
            alarms_log = getLastAlarms();
            return null;
        }


        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            try {
                progress_bar.setVisibility(View.GONE);
                mPager.setVisibility(View.VISIBLE);
                // The index is read before setAdapter, which can reset the selection, so a reload
                // without arguments returns to the page being viewed. For example, page 3 stays
                // page 3, and ViewPager clamps it to the last page if the new list is shorter.
                int current_item = mPager.getCurrentItem();
                // The list goes in before setAdapter, so getCount already reports the new size
                // when the pager populates.
                mPagerAdapter.set_items_list(alarms_log);
                mPager.setAdapter(mPagerAdapter);
                if (set_manual_position) {
                    mPager.setCurrentItem(alarmPosition);
                    set_manual_position = false;
                } else {
                    mPager.setCurrentItem(current_item);
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
                Toast.makeText(selfView.getContext(), selfView.getContext().getString(R.string.str_error_informations), Toast.LENGTH_SHORT).show();
            }

        }
    }


    /**
     * Builds pages on demand from its own alarms_log, which hides the outer field and changes only
     * through set_items_list. A null list gives zero pages.
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        private List<Vxsmartsearch> alarms_log = null;

        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        public void set_items_list(List<Vxsmartsearch> items) {
            this.alarms_log = items;
        }


        @Override
        public Fragment getItem(int position) {
            // Each page gets a new fragment whose arguments repeat the search criteria, plus the
            // server URI and connection key read from ServeurInfo when the page is created.
            FragmentSmartSearchResultHD ff = new FragmentSmartSearchResultHD();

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
            // position is below getCount, so get stays inside the list the adapter currently
            // holds.
            args.putString("videostream", alarms_log.get(position).getVideostream());
            args.putString("datetime", alarms_log.get(position).getObjecttime());
            args.putString("objectposition", alarms_log.get(position).getObjectposition());
            args.putString("serveur_uri", ServeurInfo.getInstance().getUri());
            args.putString("serveur_connection_key", ServeurInfo.getInstance().getConnectionKey());
            ff.setArguments(args);

            return ff;
        }


        @Override
        public int getCount() {
            if (alarms_log != null) {
                return alarms_log.size();
            }
            return 0;
        }
    }

}
