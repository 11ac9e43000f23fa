/*
 * Shows a list of alarm log entries as swipeable pages, one FragmentAlarmeHD per entry, starting
 * at a chosen position. The entries, the start position, an optional camera id and a container id
 * come from the fragment's arguments when the view is created. onResume hides the host toolbar and
 * settles the container id. It then either hands the list to the inner pager adapter or, when no
 * list was passed, shows a non-cancelable error dialog that finishes the activity. getLastAlarms
 * builds such a list from the server, keeping only logs of areas ServeurInfo marks visible.
 */
package com.melnevan.vxmobility.fragments.alarmes;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.melnevan.vxmobility.R;
import com.melnevan.vxmobility.vxobjects.Logger;
import com.melnevan.vxmobility.vxobjects.ServeurInfo;
import com.melnevan.vxmobility.vxobjects.VxCoreObject;
import com.melnevan.vxmobility.vxobjects.alarmsareas.AlarmLog;
import com.melnevan.vxmobility.vxobjects.alarmsareas.Alarms;
import com.melnevan.vxmobility.vxobjects.areas.Areas;
import com.melnevan.vxmobility.vxobjects.json.JSONParser;
import com.google.android.material.appbar.AppBarLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentLastAlarmHDNavigation extends Fragment
{
    private ScreenSlidePagerAdapter mPagerAdapter;

    private AlarmHDNavigationViewPager mPager;
    private View selfView;

    private int alarmID;
    private int alarmPosition;

    private List<Areas> areaslist;

    private Toolbar mToolbar;
    private AppBarLayout mToolbar_layout;

    private ProgressBar progress_bar;

    /**
     * True once arguments were read, so the first adapter attach in onResume jumps to
     * alarmPosition; it is cleared there, so later resumes keep whichever page the user was on.
     */
    private boolean set_manual_position = false;
    /**
     * -1 means not given: camera_id -1 selects the general alarm log path, and container_id -1
     * lets onResume pick a container.
     */
    private int camera_id = -1;
    private int container_id = -1;
    /**
     * One flag per area from the last zone parse, index-aligned with that list, plus one trailing
     * slot that is not an area; getLastAlarms keeps an area only when its flag is true.
     */
    private boolean[] checked_arealist = null;
    private Map<Integer, Boolean> mapped_areas_list = null;
    private List<AlarmLog> alarms_log = null;
    public FragmentLastAlarmHDNavigation() {
    }

    /**
     * Must be called before onResume for the toolbar to be hidden; if either reference is null the
     * toolbar is left untouched.
     */
    public void set_toolbar(Toolbar mToolbar, AppBarLayout mToolbar_layout) {
        this.mToolbar = mToolbar;
        this.mToolbar_layout = mToolbar_layout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        if (getArguments() != null) {
            alarmID = getArguments().getInt("alarm");
            alarmPosition = getArguments().getInt("alarmPosition");
            // camera_id defaults to -1 when the key is absent, but container_id below defaults to
            // 0, so the -1 fallback in onResume only applies when there are no arguments at all.
            camera_id = getArguments().getInt("camera_id", -1);

            set_manual_position = true;
            // If the key is missing this stays null, and onResume then shows the disconnected
            // dialog instead of pages.
            alarms_log =(ArrayList<AlarmLog>)getArguments().getSerializable("alarmlog");
            container_id = getArguments().getInt("container_id");
        }

        setHasOptionsMenu(false);
        selfView = inflater.inflate(R.layout.detail_fragment_alarm_hd_navigation, container, false);

        mPager = selfView.findViewById(R.id.alarm_hd_pager);
        // The pager stays hidden behind the progress bar until onResume attaches the adapter.
        mPager.setVisibility(View.GONE);

        progress_bar = selfView.findViewById(R.id.marker_progress);
        progress_bar.setVisibility(View.VISIBLE);

        // Built on the child fragment manager so the page fragments are owned by this fragment and
        // go away with it.
        mPagerAdapter = new ScreenSlidePagerAdapter(getChildFragmentManager());

        mPager.setCurrentItem(alarmPosition);

        return selfView;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        setHasOptionsMenu(false);
        mPager.setVisibility(View.GONE);
        progress_bar.setVisibility(View.VISIBLE);

        if (mToolbar != null && mToolbar_layout != null)
        {
            mToolbar.setVisibility(View.INVISIBLE);
            mToolbar_layout.setVisibility(View.INVISIBLE);
        }
        // Example: with no arguments and camera_id still -1, container_id becomes
        // connected_container; any camera id selects cameras_container instead.
        if (container_id == -1)
        {
            if (camera_id != -1)
                container_id = (R.id.cameras_container);
            else
                container_id = (R.id.connected_container);
        }

        if (progress_bar != null) {
            progress_bar.setVisibility(View.GONE);
        }

        if (mPager != null) {
            mPager.setVisibility(View.VISIBLE);
        }


        // The pager is only filled while the fragment is attached and not hidden; its view may not
        // be in the window yet, as when the activity is recreated.
        if (getActivity() != null && !this.isHidden()) {
            if (alarms_log == null || mPagerAdapter == null || mPager == null) {
                Logger.e(false, "ALARMES LAST HD NAV", "Disconnected message :: alarms_log != null " + (alarms_log != null));

                if (getActivity() != null) {

                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {

                            // message starts as null here, so the dialog shows only the
                            // disconnected string.
                            String message = null;

                            if (getActivity() != null) {

                                if (message == null)
                                    message = getString(R.string.str_disconnected);
                                else
                                    message = getString(R.string.str_disconnected) + getString(R.string.str_error) + message;
                            }

                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            LayoutInflater itemInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            View itemView = itemInflater.inflate(R.layout.dialog_error, (ViewGroup) getActivity().findViewById(R.id.layout_root));
                            TextView txtTitle = (TextView) itemView.findViewById(R.id.title);
                            txtTitle.setText(R.string.error);
                            TextView txtDesc = (TextView) itemView.findViewById(R.id.text_error);
                            txtDesc.setText(message);
                            builder.setView(itemView);
                            builder.setCancelable(false);
                            // With setCancelable(false), this button is the only way to close the
                            // dialog, and it ends the whole host activity.
                            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    getActivity().finish();
                                }
                            });
                            android.app.AlertDialog dialog = builder.create();
                            dialog.show();
                        }
                    });

                }
            } else {
                // Read before setAdapter, because attaching an adapter can move the pager; it is
                // restored below when no argument position is pending.
                int current_item = mPager.getCurrentItem();
                // The list must be in the adapter before setAdapter so getCount reports the right
                // size when the pager first asks.
                mPagerAdapter.set_items_list(alarms_log);
                mPager.setAdapter(mPagerAdapter);

                if (set_manual_position) {
                    mPager.setCurrentItem(alarmPosition);
                    set_manual_position = false;
                } else {
                    mPager.setCurrentItem(current_item);
                }
            }
        }

    }

    /**
     * Fetches area definitions and the last alarm logs (camera-specific when camera_id is set).
     * Returns the logs that belong to visible areas, or null when either request gives null or no
     * alarm definitions parse. Also sets areaslist and container_id as side effects.
     */
    private List<AlarmLog> getLastAlarms() throws JSONException
    {
        JSONParser jsonParser = new JSONParser();

        JSONObject zones_json = jsonParser.getJSONFromAPI(ServeurInfo.getInstance().getUri(), ServeurInfo.getInstance().getConnectionKey(), "alarmslistarea", 0, null);
        JSONObject alarmslogs_json;
        if (camera_id != -1) {
            alarmslogs_json = jsonParser.getJSONFromAPI(ServeurInfo.getInstance().getUri(), ServeurInfo.getInstance().getConnectionKey(), "lastcameraalarms", camera_id, "");
            container_id = (R.id.cameras_container);
        }
        else {
            alarmslogs_json = jsonParser.getJSONFromAPI(ServeurInfo.getInstance().getUri(), ServeurInfo.getInstance().getConnectionKey(), "lastalarmlogs", 0, "");
            container_id = (R.id.connected_container);
        }

        if (alarmslogs_json != null && zones_json != null) {
            List<Areas> zones = jsonParser.ZoneParse(zones_json, getActivity());
            areaslist = zones;
            // Alarm definitions are parsed from the area JSON with the true flag first, falling
            // back to false only when that returns null.
            List<VxCoreObject> alarmsObjects = jsonParser.AlarmsParse(zones_json, true);

            List<AlarmLog> alarmsLog = jsonParser.LastAlarmsLogParse(alarmslogs_json);

            if (alarmsObjects == null)
                alarmsObjects = jsonParser.AlarmsParse(zones_json, false);

            if (alarmsObjects == null)
                return null;

            // Copies name and associated camera onto each log from the alarm with the same id;
            // logs with no match keep what the log parse gave, and if several alarms share an id
            // the last one wins.
            for (int i = 0; i < alarmsLog.size(); i++) {
                for (int j = 0; j < alarmsObjects.size(); j++) {

                    if (alarmsLog.get(i).getAlarmId() == ((Alarms) alarmsObjects.get(j)).getId()) {

                        alarmsLog.get(i).setName(((Alarms) alarmsObjects.get(j)).getName());
                        alarmsLog.get(i).setAssociatedCamera(((Alarms) alarmsObjects.get(j)).getAssociatedCamera());
                    }

                }
            }

            // The map is keyed by area id; areas absent from it keep the default false flag and
            // are dropped by the filter below.
            if (ServeurInfo.getInstance().get_visible_areas_list() != null)
            {
                Logger.e(false, "FragmentGlobalAlarmes", "get_visible_areas_list");
                mapped_areas_list = ServeurInfo.getInstance().get_visible_areas_list();
                checked_arealist = new boolean[zones.size() + 1];
                for (int i = 0; i < zones.size(); i++) {
                    if (mapped_areas_list.containsKey(zones.get(i).getId())) {
                        checked_arealist[i] = mapped_areas_list.get(zones.get(i).getId());
                    }
                }

                if (checked_arealist[checked_arealist.length - 1]) {
                    mapped_areas_list = null;
                    checked_arealist = null;
                    Logger.e(false, "FragmentGlobalAlarmes", "set_visible_areas_list");
                    ServeurInfo.getInstance().set_visible_areas_list(mapped_areas_list);
                }
            }

            // Keep only the areas marked as visible
            if (checked_arealist != null) {
                List<Areas> tmp_areas_list = new ArrayList<Areas>();
                // Stops before the trailing slot, so every index used maps to a real area in
                // zones.
                for (int i = 0; i < checked_arealist.length -1; i++) {
                    if (checked_arealist[i])
                        tmp_areas_list.add(zones.get(i));
                }
                zones = tmp_areas_list;
            }

            List<AlarmLog> selectedAlarmsLog = null;

            if (alarmsLog != null) {
                selectedAlarmsLog = new ArrayList<AlarmLog>();

                // Logs are grouped by area, in area order. Example: area A lists alarms [3,5],
                // area B lists [5], logs have ids 5,3,5. A adds log0, log1 and log2, B adds log0
                // and log2 again, giving five entries, so a log whose alarm is in two areas
                // appears twice.
                for (int i = 0; i < zones.size(); i++) {

                    Logger.e(false, "FragmentGlobalAlarmeSd", "Area selected : " + zones.get(i).getName());
                    Logger.e(false, "FragmentGlobalAlarmeSd", "alarme list : " + zones.get(i).getAlarmList());

                    JSONArray alarm_list = zones.get(i).getAlarmList();
                    for (int j = 0; j < alarmsLog.size(); j++) {
                        for (int k = 0; k < alarm_list.length(); k++) {
                            if (alarm_list.getInt(k) == alarmsLog.get(j).getAlarmId()) {
                                selectedAlarmsLog.add(alarmsLog.get(j));
                            }
                        }
                    }
                }
            }
            // selectedAlarmsLog is null only when alarmsLog was null, so this returns null in that
            // case.
            return selectedAlarmsLog == null ? alarmsLog : selectedAlarmsLog;
        } else return null;
    }

    /**
     * Builds one FragmentAlarmeHD per log entry on demand; as a state adapter it can drop
     * off-screen pages and rebuild them later from the same list.
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {

        private List<AlarmLog> alarms_log = null;
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Only stores the reference, with no change notification, so onResume sets the list before
         * attaching the adapter to the pager.
         */
        public void set_items_list(List<AlarmLog> alarms_log) {
            this.alarms_log = alarms_log;
        }

        /**
         * Each page gets the entry's alarm id, camera, time id and name, plus the outer fragment's
         * current container_id and the server URI and connection key read at creation time;
         * position must be below getCount.
         */
        @Override
        public Fragment getItem(int position) {
            Logger.e(false, "FragmentLstAlrmHDNAV", "ScreenSlidePagerAdapter");
            FragmentAlarmeHD fragment_alarm_hd = new FragmentAlarmeHD();

            Bundle args = new Bundle();
            args.putInt("position", position);
            args.putInt("alarm", alarms_log.get(position).getAlarmId());
            args.putString("camera", alarms_log.get(position).getAssociatedCamera());
            args.putString("timeID", alarms_log.get(position).getTimeId());
            args.putString("alarm_name", alarms_log.get(position).getName());
            args.putInt("container_id", container_id);
            args.putString("serveur_uri", ServeurInfo.getInstance().getUri());
            args.putString("serveur_connection_key", ServeurInfo.getInstance().getConnectionKey());

            fragment_alarm_hd.setArguments(args);

            return fragment_alarm_hd;
        }

        @Override
        public int getCount() {
            // An adapter with no list reports zero pages, so the pager shows nothing rather than
            // failing.
            return alarms_log != null ? alarms_log.size() : 0;
        }
    }
}
