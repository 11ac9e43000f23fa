/*
 * Shows one alarm's log entries for a single date as swipeable pages, one FragmentAlarmeHD per
 * entry. onCreateView reads the alarm, camera, date and start position from the arguments.
 * onActivityCreated hides the pager behind a progress bar and starts task_last_items. That task
 * calls getAlarmsForDate off the UI thread and then hands the result to the pager adapter. A
 * failed load opens a non-cancellable error dialog whose OK button finishes the host activity, and
 * onDestroy dismisses any dialog still showing.
 */
package com.melnevan.vxmobility.fragments.alarmes;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.melnevan.vxmobility.R;
import com.melnevan.vxmobility.vxobjects.Logger;
import com.melnevan.vxmobility.vxobjects.ServeurInfo;
import com.melnevan.vxmobility.vxobjects.VxCoreObject;
import com.melnevan.vxmobility.vxobjects.alarmsareas.AlarmLog;
import com.melnevan.vxmobility.vxobjects.alarmsareas.Alarms;
import com.melnevan.vxmobility.vxobjects.json.JSONParser;

import java.util.List;

import org.json.JSONObject;

public class FragmentAlarmHDNavigation extends Fragment
{
    private View selfView;
    private String associatedCam;
    private String alarmName;
    private String date;

    /**
     * Stays 0 when no arguments are given, and it is also the id copied into each page's
     * arguments.
     */
    private int alarmID;
    private AlarmHDNavigationViewPager mPager = null;
    private ProgressBar progress_bar;

    /**
     * Written by the background task and read in onPostExecute; null means the fetch failed.
     */
    private List<AlarmLog> alarms_log = null;

    private ScreenSlidePagerAdapter mPagerAdapter;

    private int alarmPosition;
    /**
     * Set only when arguments exist and cleared after first use, so the requested page is selected
     * once.
     */
    private boolean set_manual_position = false;

    /**
     * Passed unchanged to every page fragment.
     */
    private int container_id;

    /**
     * Kept so onPostExecute can avoid opening a second error dialog and onDestroy can dismiss it.
     */
    private AlertDialog error_dialog;


    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        mPager = (AlarmHDNavigationViewPager)selfView.findViewById(R.id.alarm_hd_pager);
        mPagerAdapter = new ScreenSlidePagerAdapter(getChildFragmentManager());

        mPager.setVisibility(View.GONE);
        progress_bar = (ProgressBar)selfView.findViewById(R.id.marker_progress);
        progress_bar.setVisibility(View.VISIBLE);

        // The adapter is not attached yet; the position is applied again in onPostExecute through
        // set_manual_position.
        mPager.setCurrentItem(alarmPosition);

        task_last_items t = new task_last_items();
        // The date from the arguments is the only parameter and reaches doInBackground as
        // params[0].
        t.execute(new String[]{date});

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        selfView = inflater.inflate(R.layout.detail_fragment_alarm_hd_navigation, container, false);

        if(getArguments() != null)
        {
            alarmID = getArguments().getInt("alarm");
            alarmName = getArguments().getString("alarm_name");
            associatedCam = getArguments().getString("camera");
            alarmPosition = getArguments().getInt("alarmPosition");
            set_manual_position = true;
            container_id = getArguments().getInt("container_id");
            date = getArguments().getString("date");
        }

        Logger.e(false, "ALARM HD NAVIGATION", "onCreateView :: alarmID "+ alarmID);
        return selfView;
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    private class task_last_items extends AsyncTask<String, Integer, String>
    {
        @Override
        protected String doInBackground(String... params)
        {
            // Runs off the UI thread, and its only effect on the fragment is the shared alarms_log
            // field.
            alarms_log = getAlarmsForDate(params[0]);

            return null;
        }

        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);

            // The progress bar is hidden and the pager shown before the success check, so this
            // happens on failure too.
            if(progress_bar != null)
                progress_bar.setVisibility(View.GONE);

            if(mPager != null)
                mPager.setVisibility(View.VISIBLE);

            // No UI work is done once the fragment is detached or hidden.
            if(getActivity() != null && isVisible())
            {
                if(alarms_log != null && mPagerAdapter != null && mPager != null)
                {
                    // The adapter must get its list before setAdapter, because the pager asks for
                    // getCount as soon as it is attached.
                    mPagerAdapter.set_items_list(alarms_log);
                    mPager.setAdapter(mPagerAdapter);

                    if(set_manual_position)
                    {
                        mPager.setCurrentItem(alarmPosition);
                        set_manual_position = false;
                    }
                }
                else
                {
                    Logger.e(false, "ALARMES HD NAV", "Disconnected message :: alarms_log != null " + (alarms_log != null));

                    // If error_dialog was already created, this failure does not open a second
                    // dialog.
                    if (getActivity() != null && error_dialog == null)
                    {
                        getActivity().runOnUiThread(new Runnable()
                        {
                            public void run()
                            {
                                String desc = null;

                                if (getActivity() != null)
                                {
                                    desc = null;

                                    if (desc != null)
                                    {
                                        desc = getString(R.string.str_disconnected) + getString(R.string.str_error) + desc;
                                    }
                                    else
                                    {
                                        desc = getString(R.string.str_disconnected);
                                    }
                                }

                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService( getActivity().LAYOUT_INFLATER_SERVICE );
                                View dialog_view = inflater.inflate(R.layout.dialog_error, (ViewGroup)getActivity().findViewById(R.id.layout_root));

                                TextView title = (TextView) dialog_view.findViewById(R.id.title);
                                title.setText(R.string.error);

                                TextView msgTextView =(TextView)dialog_view.findViewById(R.id.text_error);
                                msgTextView.setText(desc);

                                builder.setView(dialog_view);

                                // Not cancellable, so the only way out is OK, which finishes the
                                // host activity.
                                builder.setCancelable(false);
                                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        getActivity().finish();
                                    }
                                });

                                error_dialog = builder.create();

                                error_dialog.show();
                            }
                        });

                    }
                }
            }
        }
    }

    /**
     * Fetches two responses, the full alarms list and this alarm's log for the given date, and
     * returns the log entries labelled with the alarm's id and name. It returns null when either
     * response or either parse result is missing. In that case it logs which part failed and, if
     * attached, posts an error dialog to the UI thread.
     */
    private List<AlarmLog> getAlarmsForDate(String date)
    {
        List<AlarmLog> alarms_log_res = null;
        List<VxCoreObject> alarms_array = null;
        JSONParser jParser = new JSONParser();

        JSONObject json_alarms_log = null;
        JSONObject json = jParser.getJSONFromAPI(ServeurInfo.getInstance().getUri(), ServeurInfo.getInstance().getConnectionKey(), "alarmslist", 0, null);

        // The detailed day log endpoint is chosen only when an API version is known and
        // isApiVersion is true; otherwise the plain alarmlog endpoint is used.
        if (ServeurInfo.getInstance().getApiVersion() != null && ServeurInfo.getInstance().isApiVersion())
            json_alarms_log = jParser.getJSONFromAPI(ServeurInfo.getInstance().getUri(), ServeurInfo.getInstance().getConnectionKey(), "alarmlogdaydetailed", alarmID, date);
        else
            json_alarms_log = jParser.getJSONFromAPI(ServeurInfo.getInstance().getUri(), ServeurInfo.getInstance().getConnectionKey(), "alarmlog", alarmID, date);

        // Both responses must be present before either is parsed.
        if(json != null && json_alarms_log != null)
        {
            alarms_array = jParser.AlarmsParse(json, true);
            alarms_log_res = jParser.AlarmsLogParse(json_alarms_log);
        }

        if(alarms_array != null && alarms_log_res != null)
        {
            for(int i = 0; i < alarms_log_res.size(); i++)
            {
                for(int j = 0; j < alarms_array.size(); j++)
                {
                    // This cast requires every element returned by AlarmsParse to be an Alarms.
                    Alarms tmp = (Alarms)alarms_array.get(j);

                    // The match depends only on alarmID, not on the log entry, so every entry gets
                    // the same name. With 3 entries and 10 alarms, this makes 30 comparisons.
                    if(alarmID == tmp.getId())
                    {
                        alarms_log_res.get(i).setAlarmId(alarmID);
                        alarms_log_res.get(i).setName(tmp.getName());
                    }
                }
            }

            return alarms_log_res;
        }

        Logger.e(false, "ALARMES HD NAV", "Disconnected message :: (alarmslist != null) " + (alarms_array != null));
        Logger.e(false, "ALARMES HD NAV", "Disconnected message :: (lastalarmslist != null) " + (alarms_log_res != null));

        if (getActivity() != null)
        {
            // The dialog is built on the UI thread because this method runs inside doInBackground.
            getActivity().runOnUiThread(new Runnable()
            {
                public void run()
                {
                    String desc = null;

                    if(getActivity() != null)
                    {
                        desc = null;

                        if(desc != null) {
                            desc =  getString(R.string.str_disconnected) + getString(R.string.str_error) + desc;
                        } else {
                            desc = getString(R.string.str_disconnected);
                        }

                    }


                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                    LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService( getActivity().LAYOUT_INFLATER_SERVICE );
                    View dialog_view = inflater.inflate(R.layout.dialog_error, (ViewGroup)getActivity().findViewById(R.id.layout_root));

                    TextView title = (TextView) dialog_view.findViewById(R.id.title);
                    title.setText(R.string.error);

                    TextView msgTextView =(TextView)dialog_view.findViewById(R.id.text_error);
                    msgTextView.setText(desc);

                    builder.setView(dialog_view);

                    builder.setCancelable(false);
                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            getActivity().finish();
                        }
                    });

                    error_dialog = builder.create();

                    error_dialog.show();
                }
            });
        }

        return null;
    }

    /**
     * FragmentStatePagerAdapter builds a fresh FragmentAlarmeHD for each page on demand, using the
     * list passed to set_items_list.
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter
    {
        /**
         * This field is separate from the outer alarms_log of the same name and is set only
         * through set_items_list.
         */
        private List<AlarmLog> alarms_log = null;

        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        public void set_items_list(List<AlarmLog> alarms)
        {
            alarms_log = alarms;
        }

        @Override
        public Fragment getItem(int position)
        {
            FragmentAlarmeHD fragment = new FragmentAlarmeHD();

            Bundle args = new Bundle();

            args.putInt("alarm", alarmID);
            args.putString("alarm_name", alarmName);

            args.putString("camera", associatedCam);
            // The entry's timeId is the only per-page value; the rest of the arguments are the
            // same for every page.
            args.putString("timeID", alarms_log.get(position).getTimeId());
            args.putString("serveur_uri", ServeurInfo.getInstance().getUri());
            args.putString("serveur_connection_key", ServeurInfo.getInstance().getConnectionKey());
            args.putInt("container_id", container_id);

            fragment.setArguments(args);

            return fragment;
        }

        @Override
        public int getCount() {
            // Reports zero pages until set_items_list has supplied a list.
            return (alarms_log != null ? alarms_log.size() : 0);
        }
    }

    @Override
    public void onDestroy()
    {
        // Any exception from dismissing is caught and printed, so super.onDestroy still runs.
        try
        {
            if(error_dialog != null && error_dialog.isShowing())
                error_dialog.dismiss();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        super.onDestroy();
    }
}
