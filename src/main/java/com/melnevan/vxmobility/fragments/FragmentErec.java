/*
 * Shows the status of the remote "vxerec" service and lets the user switch it on or off. Every
 * server exchange goes through task_erec_control. An argument containing "refresh" reads the
 * status, and any other argument sends an on or off command. The reply lands in the shared
 * `erec_status` field on a worker thread, and onPostExecute then renders it into the switch,
 * status texts and table rows. A refresh timer polls every 5 seconds. While an on/off command is
 * pending, a second timer repeats an explanatory toast every 6 seconds. Toggling the switch
 * disables it and stops polling, and the command's completion re-enables it and restarts polling.
 * Both timers post to main-thread handlers created in onActivityCreated.
 */
package com.melnevan.vxmobility.fragments;

import android.app.Activity;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melnevan.vxmobility.R;
import com.melnevan.vxmobility.vxobjects.Erec;
import com.melnevan.vxmobility.vxobjects.Logger;
import com.melnevan.vxmobility.vxobjects.ServeurInfo;
import com.melnevan.vxmobility.vxobjects.json.JSONParser;

import org.json.JSONObject;

import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

public class FragmentErec extends Fragment
{
    private View mSelfView;
    private SwipeRefreshLayout mRefreshLayout;
    private Switch mSwitch;
    private ProgressBar mProgressBar;
    private TextView mTxtViewStatus;
    private TextView mTxtViewDeviceConnected;
    private TextView mTxtViewDeviceDescription;
    private TextView mTxtviewDeviceStats;
    private TextView mTxtViewDeviceStatus;
    private CompoundButton.OnCheckedChangeListener mSwitchListener;
    private TableLayout mTableLayoutErec;
    private TableRow mDeviceStatsContainer;
    private TableRow mDeviceStatusContainer;
    private TableRow mDeviceDescriptionContainer;
    private TableRow mDeviceConnectedContainer;

    /**
     * Written on the worker thread by get_erec_status and set_erec_status and read on the UI
     * thread in onPostExecute and by the switch listener; null means no parsed status yet.
     */
    private Erec erec_status = null;

    /**
     * Both periods are in milliseconds: 5 s between status reads, 6 s between repeated on/off
     * toasts.
     */
    private final int mRefreshPeriod = 5000;
    private final int mStartStopPeriod = 6000;

    private Handler mHandlerRefresh;
    private Timer mTimerRefresh;
    private Handler mHandlerStartStop;
    private Timer mTimerStartStop;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        Logger.e(false, "FragmentErec", "onCreateView");

        mSelfView = inflater.inflate(R.layout.detail_fragment_erec, container, false);

        return mSelfView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.e(false, "FragmentErec", "onActivityCreated");

        // Created here on the main thread, so runnables posted from Timer threads run where views
        // may be touched.
        mHandlerRefresh = new Handler();
        mHandlerStartStop = new Handler();

        // The timer starts before the views are looked up. Its tick only posts to the main-thread
        // handler, and the posted refresh cannot run until this method has returned and the views
        // are assigned.
        start_refresh_timer();

        mRefreshLayout = (SwipeRefreshLayout) mSelfView.findViewById(R.id.swipeRefreshLayout_erec);
        mProgressBar = (ProgressBar) mSelfView.findViewById(R.id.progressbar_erec);
        mSwitch = (Switch) mSelfView.findViewById(R.id.rec_switch);
        mTxtViewDeviceConnected = (TextView) mSelfView.findViewById(R.id.textView_device_connected_value);
        mTxtViewDeviceStatus = (TextView) mSelfView.findViewById(R.id.textView_device_status_value);
        mTxtViewDeviceDescription = (TextView) mSelfView.findViewById(R.id.textView_device_description_value);
        mTxtViewStatus = (TextView) mSelfView.findViewById(R.id.textView_status_value);
        mTxtviewDeviceStats = (TextView) mSelfView.findViewById(R.id.textView_device_stats_value);
        mTableLayoutErec = (TableLayout) mSelfView.findViewById(R.id.tabLayout_erec);

        mDeviceConnectedContainer = (TableRow) mSelfView.findViewById(R.id.device_connected_container);
        mDeviceStatusContainer = (TableRow) mSelfView.findViewById(R.id.device_status_container);
        mDeviceDescriptionContainer = (TableRow) mSelfView.findViewById(R.id.device_description_container);
        mDeviceStatsContainer = (TableRow) mSelfView.findViewById(R.id.device_stats_container);

        mSwitch.setVisibility(View.VISIBLE);
        // The details table stays hidden until a status of "on" or "loading" is rendered.
        mTableLayoutErec.setVisibility(View.INVISIBLE);

        // Tirer la page vers le bas pour faire un refresh
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                refreshErecStatus();
            }
        });

        mSwitchListener = new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean newSwitchState) {

                Logger.e(false, "FragmentErec", "onCheckedChanged " + newSwitchState);

                // Any sync value other than "no" rejects the toggle. For example, with sync "yes"
                // the user only gets the sync message: nothing is sent, the switch stays enabled,
                // and polling continues.
                if (erec_status != null && erec_status.get_device_sync() != null) {
                    if (erec_status.get_device_sync().compareTo("no") != 0) {
                        Toast.makeText(getContext(),
                                getString(R.string.str_erec_sync_message),
                                Toast.LENGTH_LONG).show();
                        return; // invalide
                    }
                }

                // The command's own completion re-enables the switch and restarts polling; until
                // then the switch is disabled, so a second command cannot be sent.
                if(newSwitchState) {
                    start_start_timer();
                    // doInBackground receives this array and turns it into the text "[on]" with
                    // Arrays.toString.
                    new task_erec_control().execute(new String[]{"on"});
                } else {
                    mTableLayoutErec.setVisibility(View.INVISIBLE);
                    start_stop_timer();
                    new task_erec_control().execute(new String[]{"off"});
                }
                mSwitch.setEnabled(false);
                // Polling is cancelled while the command is pending. The toast timer started just
                // above is cancelled in onPostExecute once any task completes.
                cancel_refresh_timer();
            }
        };

        mSwitch.setOnCheckedChangeListener(mSwitchListener);
    }


    private void display_start_message()
    {
        Toast.makeText(getContext(),
                getString(R.string.str_erec_on_message),
                Toast.LENGTH_LONG).show();
    }

    private void display_stop_message()
    {
        Toast.makeText(getContext(),
                getString(R.string.str_erec_off_message),
                Toast.LENGTH_LONG).show();
    }


    @Override
    public void onResume()
    {
        super.onResume();
        Logger.e(false, "FragmentErec", "onResume");

        Logger.e(false, "FragmentErec", "setUserVisibleHint << " + isVisible());

        // Polling is stopped here but never restarted on resume. Only onActivityCreated and the
        // completion of an on/off command start it. A view not yet in the window, as when the
        // activity is recreated, still gets its first read.
        if (isHidden()) {
            cancel_refresh_timer();
            cancel_startstop_timer();
        } else {
            // On vient de rentrer dans la page
            new task_erec_control().execute(new String[]{"initial_refresh"});
        }
    }

    private void refreshErecStatus()
    {
        new task_erec_control().execute(new String[] { "refresh" });
    }


    /**
     * Runs on the worker thread; it replaces the shared status with whatever the parser returns
     * for the reply, then posts an error toast if the reply reports one.
     */
    void get_erec_status()
    {
        JSONObject json = null;
        JSONParser jsonParser = new JSONParser();

        // Voir si on peut avoir un status
        json = jsonParser.getJSONfromDashboard(ServeurInfo.getInstance().getUri(),
                "vxerec","status", ServeurInfo.getInstance().getConnectionKey());

        erec_status = jsonParser.erec_status_parse(json);

        check_error_status();
    }



    /**
     * The command text is the bracketed argument. "[on]" contains "on", while "[off]" does not, so
     * it takes the off branch.
     */
    void set_erec_status(final String powerOnOffStatus)
    {
        JSONParser jsonParser = new JSONParser();
        JSONObject json = null;

        if(powerOnOffStatus.contains("on") == true) {
            json = jsonParser.getJSONfromDashboard(ServeurInfo.getInstance().getUri(), "vxerec", "on", ServeurInfo.getInstance().getConnectionKey());
        }else {
            json = jsonParser.getJSONfromDashboard(ServeurInfo.getInstance().getUri(), "vxerec", "off", ServeurInfo.getInstance().getConnectionKey());
        }

        erec_status = jsonParser.erec_status_parse(json);
        check_error_status();
    }

    /**
     * A return code other than "0" raises a toast showing the server's error code text, or the
     * generic error string when that is null. For example, code "2" with no error code shows
     * R.string.error. Code "0", a null code and a null status show nothing.
     */
    void check_error_status()
    {
        if (erec_status != null) {
            String vxreturncode = erec_status.get_vxreturncode();
            if (vxreturncode != null) {
                if (vxreturncode.compareTo("0") != 0) {
                    final String vxerrcode = erec_status.get_vxerrcode();
                    // The activity is read once: the fragment may be detached while this runs.
                    final Activity activity = getActivity();
                    final String message;
                    if (vxerrcode != null) {
                        message = vxerrcode;
                    } else {
                        message = activity != null ? activity.getString(R.string.error) : null;
                    }
                    // Runs from the background task: the toast must be shown on the UI thread
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(activity,
                                        message,
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    }

                }
            }
        }
    }

    private class task_erec_control extends AsyncTask<String, Integer, String>
    {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... arguments)
        {
            // One-element arrays become bracketed text, for example {"refresh"} gives "[refresh]"
            // and {"initial_refresh"} gives "[initial_refresh]". Both contain "refresh" and so
            // read the status.
            final String command = Arrays.toString(arguments);

            if (command.contains("refresh") == true) {
                get_erec_status();
            }else{
                set_erec_status(command);
            }
            return command;
        }

        @Override
        protected void onPostExecute(final String command)
        {
            super.onPostExecute(command);
            // An answer that arrives once the fragment is gone (the screen left or recreated) is
            // dropped: its texts need the activity, and a polling started now would never be
            // cancelled.
            if (!isAdded()) {
                return;
            }

            // Only on/off commands match: "[on]" and "[off]" do, while "[refresh]" and
            // "[initial_refresh]" contain neither "on" nor "off". So only a command's completion
            // restarts polling and re-enables the switch.
            if (command.contains("on") == true || command.contains("off") == true) {
                start_refresh_timer();
                mSwitch.setEnabled(true);
            }

            if (erec_status != null) {
                String device_status = erec_status.get_status();
                String device_sync = erec_status.get_device_sync();
                String device_status_online = erec_status.get_device_status();

                // The sync value is appended for display, for example status "on" with sync "yes"
                // becomes "on (yes)", shown upper-cased.
                if(device_sync != null) {
                    if(device_sync.compareTo("no") != 0) {
                        device_status = device_status + " (" + device_sync + ")";
                    }
                }
                if (device_status != null) {
                    mTxtViewStatus.setText(device_status.toUpperCase());
                    if(device_status.compareTo("on") == 0 ) {
                        mProgressBar.setVisibility(View.INVISIBLE);
                        mTableLayoutErec.setVisibility(View.VISIBLE);
                        mDeviceConnectedContainer.setVisibility(View.VISIBLE);
                        mDeviceDescriptionContainer.setVisibility(View.VISIBLE);
                        mDeviceStatsContainer.setVisibility(View.VISIBLE);
                        mDeviceStatusContainer.setVisibility(View.VISIBLE);
                        // The listener is detached while the switch is set from the server's
                        // state. Otherwise setChecked would fire onCheckedChanged and send a new
                        // on/off command.
                        mSwitch.setOnCheckedChangeListener(null);
                        mSwitch.setChecked(true);
                        if (mSwitchListener != null) {
                            mSwitch.setOnCheckedChangeListener(mSwitchListener);
                        }
                        // A disconnected device keeps only the "connected" row visible;
                        // description, stats and status rows are hidden.
                        if (device_status_online != null) {
                            if (device_status_online.compareTo("disconnected") == 0) {
                                mDeviceDescriptionContainer.setVisibility(View.INVISIBLE);
                                mDeviceStatsContainer.setVisibility(View.INVISIBLE);
                                mDeviceStatusContainer.setVisibility(View.INVISIBLE);
                            }
                        }
                    } else if (device_status.compareTo("loading") == 0) {
                        // While loading, only the "connected" row is shown, together with the
                        // spinner.
                        mTableLayoutErec.setVisibility(View.VISIBLE);
                        mDeviceConnectedContainer.setVisibility(View.VISIBLE);;
                        mDeviceDescriptionContainer.setVisibility(View.INVISIBLE);
                        mDeviceStatsContainer.setVisibility(View.INVISIBLE);
                        mDeviceStatusContainer.setVisibility(View.INVISIBLE);
                        mProgressBar.setVisibility(View.VISIBLE);
                    } else {
                        // off!
                        mTableLayoutErec.setVisibility(View.INVISIBLE);
                        mSwitch.setOnCheckedChangeListener(null);
                        mSwitch.setChecked(false);
                        if (mSwitchListener != null) {
                            mSwitch.setOnCheckedChangeListener(mSwitchListener);
                        }
                    }
                }
                // Precedence: "yes" in the connected field wins, then a "loading" status, and
                // anything else reads as disconnected.
                if(erec_status.get_device_connected() != null && erec_status.get_device_connected().compareTo("yes") == 0) {
                    mTxtViewDeviceConnected.setText(getString(R.string.str_erec_connected));
                } else if (device_status != null && device_status.compareTo("loading") == 0) {
                    mTxtViewDeviceConnected.setText(getString(R.string.str_erec_loading_connection_message));
                } else {
                    mTxtViewDeviceConnected.setText(getString(R.string.str_erec_disconnected));
                }
                if ((device_status_online != null)) {
                    mTxtViewDeviceStatus.setText(device_status_online.toUpperCase());
                    // Compared upper-cased, so "ok" and "OK" both turn green and "error" turns
                    // yellow; any other value is white.
                    if (device_status_online.toUpperCase().compareTo("OK") == 0) {
                        mTxtViewDeviceStatus.setTextColor(Color.GREEN);
                    } else {
                        if (device_status_online.toUpperCase().compareTo("ERROR") == 0) {
                            mTxtViewDeviceStatus.setTextColor(Color.YELLOW);
                        } else {
                            mTxtViewDeviceStatus.setTextColor(Color.WHITE);
                        }
                    }
                }
                mTxtViewDeviceDescription.setText(erec_status.get_device_description());
                mTxtviewDeviceStats.setText(erec_status.get_device_stats());
            }
            // This runs after every task, including plain status reads, so any completion stops
            // the swipe spinner and the repeated on/off toast.
            mRefreshLayout.setRefreshing(false);
            cancel_startstop_timer();
        }
    }

    /**
     * Delay 0, so the first "on" toast appears immediately, then again every 6 s until
     * cancel_startstop_timer runs.
     */
    void start_start_timer()
    {
        mTimerStartStop = new Timer();
        mTimerStartStop.schedule(new TimerTask() {
            @Override
            public void run() {
                if (mHandlerStartStop != null && mStartRun != null) {
                    mHandlerStartStop.post(mStartRun);
                }
            }
        }, 0, mStartStopPeriod);
    }

    void start_stop_timer()
    {
        mTimerStartStop = new Timer();
        mTimerStartStop.schedule(new TimerTask() {
            @Override
            public void run() {
                if (mHandlerStartStop != null && mStopRun != null) {
                    mHandlerStartStop.post(mStopRun);
                }
            }
        }, 0, mStartStopPeriod);
    }

    /**
     * Delay 0: the first status read is posted at once, then one every 5 s, each starting a new
     * task_erec_control.
     */
    void start_refresh_timer()
    {
        mTimerRefresh = new Timer();
        mTimerRefresh.schedule(new TimerTask() {
            @Override
            public void run() {
                if (mHandlerRefresh != null && mRefreshRun != null) {
                    mHandlerRefresh.post(mRefreshRun);
                }
            }
        }, 0, mRefreshPeriod);
    }

    /**
     * Held as single instances so removeCallbacks(mRefreshRun) can match copies already posted by
     * timer ticks.
     */
    final Runnable mRefreshRun = () -> refreshErecStatus();

    final Runnable mStartRun = () -> display_start_message();

    final Runnable mStopRun =  () -> display_stop_message();

    /**
     * Pending posts are removed first so a tick already queued does not start one more read. The
     * timer is then cancelled, purged and nulled, which makes a second call a no-op.
     */
    void cancel_refresh_timer()
    {
        if (mHandlerRefresh != null) {
            mHandlerRefresh.removeCallbacks(mRefreshRun);
        }
        if (mTimerRefresh != null) {
            mTimerRefresh.cancel();
            mTimerRefresh.purge();
            mTimerRefresh = null;
        }
    }

    private void cancel_startstop_timer()
    {
        if (mHandlerStartStop != null) {
            // A null token clears every pending post on this handler, both start and stop toasts.
            mHandlerStartStop.removeCallbacksAndMessages(null);
        }
        if (mTimerStartStop != null) {
            mTimerStartStop.cancel();
            mTimerStartStop.purge();
            mTimerStartStop = null;
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
        Logger.e(false, "FragmentErec", "onStop");

        // Both handlers stay non-null, so a later start_refresh_timer still posts to them.
        cancel_refresh_timer();
        cancel_startstop_timer();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        Logger.e(false, "FragmentErec", "onDestroy");

        cancel_refresh_timer();
        cancel_startstop_timer();
    }

}
