/*
 * Shows one camera's live video inside a fragment and drives that camera's pan, tilt, zoom and
 * preset controls. setupActivity does the main work: it finds the camera in ServeurInfo's shared
 * list, wires the PTZ buttons, speed bars and preset dialog, picks a stream from the camera's
 * profiles and streams, builds the proxy URL and starts PlayerView on its own thread. The player
 * reports each frame through set_timestamp, which re-arms a watchdog; when frames stop, the
 * watchdog restarts the stream through setupActivity. onResume looks the player up and starts
 * streaming, while onStop stops it, saves the PTZ speeds and clears playerView. PTZ and zoom
 * commands go out on short-lived threads through HttpRequest, or through HttpRequestOld for named
 * and continuous moves when the server API check fails.
 */
package com.melnevan.vxmobility.fragments.display.live;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.melnevan.vxmobility.R;
import com.melnevan.vxmobility.fragments.display.PlayerView;
import com.melnevan.vxmobility.vxobjects.Logger;
import com.melnevan.vxmobility.vxobjects.Profiles;
import com.melnevan.vxmobility.vxobjects.ServeurInfo;
import com.melnevan.vxmobility.vxobjects.Stream;
import com.melnevan.vxmobility.vxobjects.VxCoreObject;
import com.melnevan.vxmobility.vxobjects.areas.Areas;
import com.melnevan.vxmobility.vxobjects.cameras.Cameras;
import com.melnevan.vxmobility.vxobjects.exception.VXException;
import com.melnevan.vxmobility.vxobjects.favoris.Favoris;
import com.melnevan.vxmobility.vxobjects.http.HttpRequest;
import com.melnevan.vxmobility.vxobjects.http.HttpRequestOld;
import com.melnevan.vxmobility.vxobjects.json.JSONParser;
import com.melnevan.vxmobility.vxobjects.ptz.PtzPreset;
import com.melnevan.vxmobility.vxobjects.sound.SoundPlayer;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * State lives in three places: widgets found in onCreateView, timers owned by this instance, and
 * the camera list held by the ServeurInfo singleton. Every method that needs the current camera
 * rescans that list for camera_id instead of keeping a reference.
 */
public class FragmentLive extends Fragment {

    /**
     * Read from the "camera" argument. Every lookup matches Cameras in ServeurInfo's list by this
     * id, and the last match in the list wins. It stays 0 when no arguments are given.
     */
    private int camera_id;
    /**
     * Found in onActivityCreated and again in onResume, and set to null in onStop. The watchdog
     * task copies it to a local before using it, because onStop can clear the field while the task
     * runs.
     */
    private PlayerView playerView;
    /**
     * Loaded once by the preset thread in setupActivity. While it is non-null, later setups reuse
     * it instead of requesting the list again.
     */
    private PtzPreset preset = null;
    /**
     * Throttle for touch-driven PTZ. Each ACTION_DOWN command clears it, and a task on ptz_send
     * sets it back 750 ms later, so presses closer together than that send nothing.
     */
    private boolean ptz_enable = true;
    private TimerTask hide_ptz_controls_task;
    private Timer hide_ptz_controls;
    /**
     * Runs the 750 ms tasks that re-enable ptz_enable. It is recreated in onCreateView and
     * cancelled in onDestroy.
     */
    private Timer ptz_send;

    // If no frame arrives, re-attempt the stream after 5 seconds
    private Timer check_connectivity;
    /**
     * The pending restart task. create_connectivity_timer replaces it with a fresh one each time
     * it re-arms the watchdog.
     */
    private TimerTask check_connectivity_task;

    private MenuItem quality_button = null;
    /**
     * Only read here. When it is non-null and the camera has no profiles, setupActivity writes the
     * chosen stream into its quality item, with the title in the form "Video<id> - <size>".
     */
    private Menu menu_quality = null;

    // For stream id for quality / camera quality
    private int stream_id = -1;

    private ViewGroup container;
    private View selfView;
    /**
     * setupActivity sets this to true when the camera reports PTZ. It is passed to the player on
     * each (re)init and gates the touch-driven commands. onStop saves the speeds only when it is
     * true.
     */
    private boolean isPTZ = false;
    /**
     * Selects which of display_ptz's layouts is used and how the zoom buttons react. setupActivity
     * sets it to false each time it sets up a PTZ camera.
     */
    private boolean continuous_ptz = false;
    /**
     * When true, the buttons send named moves such as "upper" or "zoomtele" through post. When
     * false, they send speed vectors. setupActivity sets it when the server's API version is
     * missing or isApiVersion is false.
     */
    private boolean relative_ptz = false;
    private ImageButton ptzGauche;
    private ImageButton ptzDroite;
    private ImageButton ptzHaut;
    private ImageButton ptzBas;
    private ImageButton ptzPlus;
    private ImageButton ptzMoins;
    private ImageButton ptzfavoris;
    /**
     * Busy indicator shown while a PTZ request is in flight. Each sender shows it before its
     * request and hides it after, except postContinuous, whose callers toggle it on touch down and
     * touch up.
     */
    private TextView textPtzSend;
    /**
     * Holds the thread started by the latest postContinuous call; each call replaces it.
     */
    private Thread continuous_thread = null;
    /**
     * The thread that configures and starts the player in setupActivity. setQuality, the hidden
     * branch of onResume and onStop set only the reference to null; the player itself is stopped
     * through playerView.stop.
     */
    private Thread playerview_thread = null;

    // Whether the fragment is currently visible
    private boolean is_view_visible = false;

    // SEEK BAR
    private SeekBar sens_ptz_bar;
    private TextView sens_ptz_textview01;
    private TextView sens_ptz_textview02;
    private SeekBar sens_zoom_bar;
    private TextView sens_zoom_textview01;
    private TextView sens_zoom_textview02;

    /**
     * Kept from onCreateView so that setQuality can inflate the layout again for its spinner and
     * error dialog.
     */
    private LayoutInflater inflater;
    /**
     * Acquired in onCreateView and released in onStop, if it is still held.
     */
    private PowerManager.WakeLock wakeLock;
    private TextView textview_timestamp;
    private TextView textview_timestamp_ms;

    private TextView textview_audio_playing;
    private TextView textview_codecsize;
    /**
     * Resolution text of the selected stream. setupActivity writes it, and set_timestamp copies it
     * to the codec label on every frame.
     */
    private String current_codecsize;

    /**
     * Pan and tilt speed in percent, placed into the speed vectors. It starts at 25, setupActivity
     * replaces it with the saved value, and the seek bar listener keeps it at 10 or more.
     */
    private int ptz_sens = 25;
    /**
     * Zoom speed in percent, with the same default, saved value and floor of 10 as ptz_sens.
     */
    private int zoom_sens = 25;
    private SoundPlayer sound_player;
    /**
     * The audio toggle state. It and sound_player change together under the fragment's monitor, so
     * a slow audio thread cannot install a player after the toggle was switched off.
     */
    private boolean audio_playing = false;

    /**
     * Records whether hide_show_ptz last showed the controls; each call flips it.
     */
    private boolean ptz_shown = false;
    private boolean disconnected;
    /**
     * Loading spinner made visible by setupActivity and handed to PlayerView.play. setQuality
     * replaces it with the spinner of a newly inflated layout.
     */
    public ProgressBar pro;

    // Display the timestamp of the current frame
    public void set_timestamp(final String timestamp) {
        // May be called from the player's thread, so all view work is posted to the UI thread.
        // Nothing happens once the fragment is detached.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    // The incoming text must match yyyy-MM-dd HH:mm:ss.SSS. It is parsed once per
                    // output pattern: the seconds part goes to the main label and SSS to the
                    // milliseconds label. For example, a timestamp ending in .042 shows ".042".
                    SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                    SimpleDateFormat inputDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    SimpleDateFormat inputDateMs = new SimpleDateFormat("SSS");
                    try {
                        String date = String.format(inputDate.format(f.parse(timestamp)));
                        String dateMs = String.format(inputDateMs.format(f.parse(timestamp)));
                        textview_codecsize.setText(current_codecsize);
                        textview_timestamp.setText(date);
                        textview_timestamp_ms.setText("." + dateMs);
                        // Each decoded frame pushes the watchdog deadline back to 5 seconds from
                        // now. A timestamp that fails to parse throws before this line, so it does
                        // not re-arm the watchdog.
                        create_connectivity_timer();
                    } catch (ParseException e) {
                        e.printStackTrace();
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments camera_id stays 0, and the lookups find no camera unless one has id 0.
        if (getArguments() != null)
            camera_id = getArguments().getInt("camera");
        this.inflater = inflater;

        Logger.e(false, "FragmentLive", "onCreateView");

        Logger.v(getActivity().getApplicationContext(), "DISPLAY", "Create", ServeurInfo.getInstance().get_is_debug());
        selfView = inflater.inflate(R.layout.activity_display, container, false);

        setHasOptionsMenu(false);

        pro = (ProgressBar) selfView.findViewById(R.id.marker_progress);

        disconnected = false;

        // camera name
        String cam_name = "";
        // The last matching camera wins. The title stays empty when the list is null or holds no
        // camera with this id.
        if (ServeurInfo.getInstance().getVxlist() != null)
            for (VxCoreObject obj : ServeurInfo.getInstance().getVxlist())
                if (obj instanceof Cameras) {
                    Cameras cam = (Cameras) obj;
                    if (cam.getId() == camera_id)
                        cam_name = cam.getName();
                }
        getActivity().setTitle(cam_name);

        PowerManager powerManager = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
        // A full wake lock keeps the screen and CPU on while watching. It is acquired without a
        // timeout, and onStop releases it.
        wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "VXMobility Lock");
        wakeLock.acquire();

        // Bouton PTZ
        ptzHaut = (ImageButton) selfView.findViewById(R.id.imagePtzHaut);
        ptzBas = (ImageButton) selfView.findViewById(R.id.imagePtzBas);
        ptzGauche = (ImageButton) selfView.findViewById(R.id.imagePtzGauche);
        ptzDroite = (ImageButton) selfView.findViewById(R.id.imagePtzDroite);
        ptzPlus = (ImageButton) selfView.findViewById(R.id.imagePtzPlus);
        ptzMoins = (ImageButton) selfView.findViewById(R.id.imagePtzmoins);
        ptzfavoris = (ImageButton) selfView.findViewById(R.id.imagePtzFavoris);
        textPtzSend = (TextView) selfView.findViewById(R.id.textPtzSend);

        // SEEK BAR
        sens_ptz_bar = (SeekBar) selfView.findViewById(R.id.seekbar_ptz_sens);
        sens_ptz_textview01 = (TextView) selfView.findViewById(R.id.textview_ptz_sens_01);
        sens_ptz_textview02 = (TextView) selfView.findViewById(R.id.textview_ptz_sens_02);

        sens_zoom_bar = (SeekBar) selfView.findViewById(R.id.seekbar_zoom_sens);
        sens_zoom_textview01 = (TextView) selfView.findViewById(R.id.textview_zoom_sens01);
        sens_zoom_textview02 = (TextView) selfView.findViewById(R.id.textview_zoom_sens02);

        // Every PTZ control starts hidden; display_ptz and hide_show_ptz decide later which ones
        // appear.
        ptzHaut.setVisibility(View.INVISIBLE);
        ptzBas.setVisibility(View.INVISIBLE);
        ptzGauche.setVisibility(View.INVISIBLE);
        ptzDroite.setVisibility(View.INVISIBLE);
        ptzPlus.setVisibility(View.INVISIBLE);
        ptzMoins.setVisibility(View.INVISIBLE);
        ptzfavoris.setVisibility(View.INVISIBLE);
        textPtzSend.setVisibility(View.INVISIBLE);

        // SEEK BAR : hide
        sens_ptz_bar.setVisibility(View.INVISIBLE);
        sens_ptz_textview01.setVisibility(View.INVISIBLE);
        sens_ptz_textview02.setVisibility(View.INVISIBLE);

        sens_zoom_bar.setVisibility(View.INVISIBLE);
        sens_zoom_textview01.setVisibility(View.INVISIBLE);
        sens_zoom_textview02.setVisibility(View.INVISIBLE);

        // Created here so that create_connectivity_timer and onStop can cancel it without a null
        // check. A cancelled Timer accepts no new tasks, which is why fresh Timers are made here
        // and on each re-arm.
        check_connectivity = new Timer();
        if (hide_ptz_controls != null)
            hide_ptz_controls.cancel();
        hide_ptz_controls = new Timer();
        if (ptz_send != null)
            ptz_send.cancel();
        ptz_send = new Timer();

        // The player is looked up in onActivityCreated and onResume, not here.
        playerView = null;

        DisplayMetrics displaysize = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaysize);

        textview_codecsize = (TextView) selfView.findViewById(R.id.codecSize);
        textview_timestamp = (TextView) selfView.findViewById(R.id.textview_timestamp);
        textview_timestamp_ms = (TextView) selfView.findViewById(R.id.textview_timestamp_ms);
        textview_audio_playing = (TextView) selfView.findViewById(R.id.audio_playing);

        // color setup
        textview_timestamp.setTextColor(Color.WHITE);
        textview_audio_playing.setTextColor(Color.WHITE);

        return selfView;
    }

    /**
     * Cancelling first discards the pending restart, so a frame arriving within 5 s replaces the
     * deadline instead of adding a second task. No new timer is armed while the fragment is hidden
     * or the player is gone, such as after onStop.
     */
    private void create_connectivity_timer() {
        check_connectivity.cancel();
        check_connectivity.purge();
        if (is_view_visible && playerView != null) {
            check_connectivity = new Timer();
            check_connectivity_task = new TimerTask() {
                @Override
                public void run() {
                    // The task runs on the Timer's own thread. Copying playerView and the activity
                    // into locals keeps them stable if onStop clears the field or the fragment
                    // detaches meanwhile.
                    final PlayerView player = playerView;
                    final Activity activity = getActivity();
                    if (player == null || activity == null)
                        return;
                    // Stops the player, then gives a still-running decoding thread 500 ms before
                    // the view is re-initialised. The wait is a fixed sleep, not a join.
                    player.stop();
                    if (player.decoding_thread != null && player.decoding_thread.isAlive())
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                    player.destroyDrawingCache();
                    DisplayMetrics displaysize = new DisplayMetrics();
                    activity.getWindowManager().getDefaultDisplay().getMetrics(displaysize);
                    // Re-inits with the current screen size; setupActivity(-1) then reselects a
                    // stream and starts a new player thread. The next frame's set_timestamp arms
                    // the watchdog again.
                    player.init(displaysize.widthPixels, displaysize.heightPixels);
                    player.setPTZ(isPTZ);
                    player.reset_zoom();
                    setupActivity(-1);
                }
            };
            check_connectivity.schedule(check_connectivity_task, 5000);
        }
    }

    @Override
    public void onResume() {
        Logger.v(getActivity().getApplicationContext(), "DISPLAY", "Resume", ServeurInfo.getInstance().get_is_debug());
        Logger.e(false, "CAMERAS", "onResume");
        Logger.e(false, "CAMERAS", "setUserVisibleHint :: " + isVisible());
        // isVisible is true only once the fragment is added, shown and attached to a window. The
        // stored value gates create_connectivity_timer.
        is_view_visible = isVisible();
        if (isVisible() && getActivity() != null) {
            // playerView is cleared in onStop, so it is looked up again here from the held view
            // before the stream is restarted.
            if (selfView != null) {
                DisplayMetrics displaysize = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaysize);
                playerView = (PlayerView) selfView.findViewById(R.id.playerview);
                playerView.init(displaysize.widthPixels, displaysize.heightPixels);
                playerView.setPTZ(isPTZ);
                playerView.reset_zoom();
                playerView.set_fragment_live(this);
                // Streaming starts through setupActivity. Its argument is only logged: the stream
                // comes from the stored quality, the camera's profiles and streams, or stream_id.
                setupActivity(-1);
                // Arms the watchdog straight away, so a stream that never delivers a frame is
                // retried after 5 seconds.
                create_connectivity_timer();
            }
        } else {
            // When not visible, stops the timers, the player and the audio instead of streaming
            // off screen.
            if (check_connectivity != null) {
                check_connectivity.cancel();
                check_connectivity.purge();
            }
            if (hide_ptz_controls != null) {
                hide_ptz_controls.cancel();
                hide_ptz_controls.purge();
            }
            if (playerView != null)
                playerView.stop();
            if (sound_player != null)
                sound_player.setEnding();
            if (playerview_thread != null)
                playerview_thread = null;
        }
        super.onResume();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        DisplayMetrics displaysize = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaysize);

        Logger.e(false, "CAMERAS", "onActivityCreated");

        // Looked up here so that setQuality and display_ptz have a player before onResume runs.
        playerView = (PlayerView) selfView.findViewById(R.id.playerview);

        // When the shared camera list is empty, it is fetched here on the calling thread before
        // the camera lookup. getLastCameras stores its result in ServeurInfo.
        if (ServeurInfo.getInstance().getVxlist() == null)
            getLastCameras();

        Cameras camera = null;

        // Get current camera
        if (ServeurInfo.getInstance().getVxlist() != null)
            for (VxCoreObject object : ServeurInfo.getInstance().getVxlist())
                if (object instanceof Cameras) {
                    Cameras cam = (Cameras) object;
                    if (cam.getId() == camera_id)
                        camera = cam;
                }

        // Audio IN
        if (camera != null)
            camera.isAudioIn();

        if (camera != null)
            camera.isPtz();
    }

    /**
     * Toggles live audio: one call starts a SoundPlayer, and the next call ends it.
     */
    void play_audio_stream() {
        final FragmentLive frag = this;

        // The permission request is asynchronous; the code below continues whether or not it is
        // granted.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.MODIFY_AUDIO_SETTINGS) != PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.MODIFY_AUDIO_SETTINGS}, 0);

        if (audio_playing == false) {
            textview_audio_playing.setText("Audio playing...");
            audio_playing = !audio_playing;

            // Android can't play network on main thread, so we
            // launch it in an other one.
            new Thread(new Runnable() {
                public void run() {
                    // The player is built outside the lock and installed only if audio is still
                    // wanted. If the user turned audio off meanwhile, the new player is dropped
                    // without onCreate.
                    SoundPlayer player = new SoundPlayer(camera_id, frag, getContext());
                    synchronized (frag) {
                        if (!audio_playing)
                            return;
                        sound_player = player;
                        player.onCreate();
                    }
                }
            }).start();
            Logger.e(false, "CAMERAS", "Sound player set text");
            textview_audio_playing.setText("Audio playing...");
        } else {
            // Uses the same monitor as the audio thread, so clearing the flag and ending the
            // player cannot interleave with its installation.
            synchronized (this) {
                audio_playing = !audio_playing;
                if (sound_player != null) {
                    sound_player.setEnding();
                    sound_player = null;
                }
            }
            textview_audio_playing.setText("");
        }

    }

    public void setToastText(final String text) {
        // Can be called from any thread since the toast is posted to the UI thread. Nothing is
        // shown once the fragment is detached.
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Used by the request threads on VXException. getContext returns null once the fragment is
     * detached, and then nothing is shown.
     */
    private void show_ptz_error() {
        Context context = getContext();
        if (context != null) {
            setToastText(context.getString(R.string.str_error_ptz_error));
        }
    }

    // Stream selection
    private void setQuality(int stream) {
        // Restarts the player: stop, wait for decoding to end, re-init, then setupActivity with
        // the given stream. A result other than 1 shows a non-cancelable error dialog.
        Logger.v(getActivity().getApplicationContext(), "DISPLAY", "Set quality", ServeurInfo.getInstance().get_is_debug());
        Logger.e(false, "CAMERAS", "setQuality");

        // A fresh copy of the layout is inflated and its spinner made visible. The error dialog
        // below also takes its parent from this copy's layout_root.
        View pendingRootView = inflater.inflate(R.layout.activity_display, container, false);

        pro = (ProgressBar) pendingRootView.findViewById(R.id.marker_progress);
        pro.setVisibility(View.VISIBLE);

        if (playerView != null) {
            playerView.stop();
            playerView.destroyDrawingCache();
        }

        // Gives a running decoding thread 500 ms to end before init reuses the view.
        if (playerView.decoding_thread != null && playerView.decoding_thread.isAlive())
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        DisplayMetrics displaysize = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaysize);
        playerview_thread = null;

        playerView.init(displaysize.widthPixels, displaysize.heightPixels);
        playerView.setPTZ(isPTZ);
        playerView.reset_zoom();

        // setupActivity returns 0 when the chosen stream has no codec or a malformed WIDTHxHEIGHT
        // size, so that case brings up the dialog.
        if (setupActivity(stream) != 1) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.dialog_error, (ViewGroup) pendingRootView.findViewById(R.id.layout_root));

            TextView title = (TextView) layout.findViewById(R.id.title);
            title.setText(R.string.error);
            TextView error = (TextView) layout.findViewById(R.id.text_error);
            error.setText(R.string.stream_error);

            builder.setView(layout);
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    Intent favoris = new Intent();
                }
            });

            builder.create().show();
        }

    }

    /**
     * Landscape hides the timestamp, milliseconds and codec labels to leave room for the video;
     * portrait shows them again. The player is then given the new screen size without being
     * restarted.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        Logger.v(getActivity().getApplicationContext(), "DISPLAY", "Orientation changed", ServeurInfo.getInstance().get_is_debug());
        super.onConfigurationChanged(newConfig);
        // Checks the orientation of the screen
        int orientation = getResources().getConfiguration().orientation;

        Configuration configuration = getResources().getConfiguration();
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            textview_timestamp.setVisibility(View.GONE);
            textview_timestamp_ms.setVisibility(View.GONE);
            textview_codecsize.setVisibility(View.GONE);
        } else {
            textview_timestamp.setVisibility(View.VISIBLE);
            textview_timestamp_ms.setVisibility(View.VISIBLE);
            textview_codecsize.setVisibility(View.VISIBLE);
        }

        DisplayMetrics displaysize = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaysize);

        if (playerView != null)
            playerView.setDisplaySize(displaysize.widthPixels, displaysize.heightPixels);
    }

    /**
     * Flips every PTZ control and both speed bars between visible and invisible on the UI thread,
     * and ptz_shown records the new state. textPtzSend is not touched.
     */
    private void hide_show_ptz() {
        if (getActivity() != null)
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    if (ptz_shown == true) {
                        ptz_shown = false;

                        ptzHaut.setVisibility(View.INVISIBLE);
                        ptzBas.setVisibility(View.INVISIBLE);
                        ptzGauche.setVisibility(View.INVISIBLE);
                        ptzDroite.setVisibility(View.INVISIBLE);
                        ptzPlus.setVisibility(View.INVISIBLE);
                        ptzMoins.setVisibility(View.INVISIBLE);

                        // SEEK BAR : hide
                        sens_ptz_bar.setVisibility(View.INVISIBLE);
                        sens_ptz_textview01.setVisibility(View.INVISIBLE);
                        sens_ptz_textview02.setVisibility(View.INVISIBLE);

                        sens_zoom_bar.setVisibility(View.INVISIBLE);
                        sens_zoom_textview01.setVisibility(View.INVISIBLE);
                        sens_zoom_textview02.setVisibility(View.INVISIBLE);

                        // preset
                        ptzfavoris.setVisibility(View.INVISIBLE);

                    } else {
                        ptz_shown = true;
                        ptzHaut.setVisibility(View.VISIBLE);
                        ptzBas.setVisibility(View.VISIBLE);
                        ptzGauche.setVisibility(View.VISIBLE);
                        ptzDroite.setVisibility(View.VISIBLE);
                        ptzPlus.setVisibility(View.VISIBLE);
                        ptzMoins.setVisibility(View.VISIBLE);

                        // SEEK BAR : display
                        sens_ptz_bar.setVisibility(View.VISIBLE);
                        sens_ptz_textview01.setVisibility(View.VISIBLE);
                        sens_ptz_textview02.setVisibility(View.VISIBLE);

                        sens_zoom_bar.setVisibility(View.VISIBLE);
                        sens_zoom_textview01.setVisibility(View.VISIBLE);
                        sens_zoom_textview02.setVisibility(View.VISIBLE);

                        // preset
                        ptzfavoris.setVisibility(View.VISIBLE);
                    }
                }
            });
    }

    /**
     * Chooses one of three control layouts from the camera's PTZ flag and continuous_ptz: PTZ with
     * buttons, PTZ driven by touching the video, or no PTZ. setupActivity calls it on every stream
     * setup.
     */
    private void display_ptz() {
        Logger.v(getActivity().getApplicationContext(), "DISPLAY", "Display PTZ", ServeurInfo.getInstance().get_is_debug());
        Cameras camera = null;

        // Get current camera
        if (ServeurInfo.getInstance().getVxlist() != null)
            for (VxCoreObject object : ServeurInfo.getInstance().getVxlist())
                if (object instanceof Cameras) {
                    Cameras cam = (Cameras) object;
                    if (cam.getId() == camera_id)
                        camera = cam;
                }

        // Button mode: every control starts hidden, to be revealed by hide_show_ptz. The player
        // gets its own touch listener back, replacing any listener the touch mode installed
        // earlier.
        if (camera != null && camera.isPtz() == true && continuous_ptz == false) {
            if (getActivity() != null)
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        ptzHaut.setVisibility(View.INVISIBLE);
                        ptzBas.setVisibility(View.INVISIBLE);
                        ptzGauche.setVisibility(View.INVISIBLE);
                        ptzDroite.setVisibility(View.INVISIBLE);
                        ptzPlus.setVisibility(View.INVISIBLE);
                        ptzMoins.setVisibility(View.INVISIBLE);

                        // SEEK BAR : hide
                        sens_ptz_bar.setVisibility(View.INVISIBLE);
                        sens_ptz_textview01.setVisibility(View.INVISIBLE);
                        sens_ptz_textview02.setVisibility(View.INVISIBLE);

                        sens_zoom_bar.setVisibility(View.INVISIBLE);
                        sens_zoom_textview01.setVisibility(View.INVISIBLE);
                        sens_zoom_textview02.setVisibility(View.INVISIBLE);

                        // preset
                        ptzfavoris.setVisibility(View.INVISIBLE);
                    }
                });

            if (playerView != null)
                playerView.setContinuousPTZ(false);

            playerView.setOnTouchListener(playerView.getTouchListener());

        } else if (camera != null && camera.isPtz() == true && continuous_ptz == true) {
            // Touch mode: only the zoom and preset buttons show, tinted with the app colour and
            // raised above the video. Movement comes from touches on the player beneath them.
            int color = ServeurInfo.getInstance().get_app_color();
            if (getActivity() != null)
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        ptzHaut.setVisibility(View.INVISIBLE);
                        ptzBas.setVisibility(View.INVISIBLE);
                        ptzGauche.setVisibility(View.INVISIBLE);
                        ptzDroite.setVisibility(View.INVISIBLE);
                        ptzPlus.setVisibility(View.VISIBLE);
                        ptzMoins.setVisibility(View.VISIBLE);
                        ptzfavoris.setVisibility(View.VISIBLE);
                        ptzPlus.setColorFilter(color);
                        ptzMoins.setColorFilter(color);
                        ptzfavoris.setColorFilter(color);
                        ptzMoins.bringToFront();
                        ptzPlus.bringToFront();

                        // SEEK BAR : hide
                        sens_ptz_bar.setVisibility(View.INVISIBLE);
                        sens_ptz_textview01.setVisibility(View.INVISIBLE);
                        sens_ptz_textview02.setVisibility(View.INVISIBLE);

                        sens_zoom_bar.setVisibility(View.INVISIBLE);
                        sens_zoom_textview01.setVisibility(View.INVISIBLE);
                        sens_zoom_textview02.setVisibility(View.INVISIBLE);

                        // preset
                        ptzfavoris.setVisibility(View.VISIBLE);
                    }
                });

            if (playerView != null)
                playerView.setContinuousPTZ(true);

            Toast.makeText(getActivity().getApplicationContext(), getString(R.string.str_info_ptz_continuous), Toast.LENGTH_SHORT)
                    .show();

            // The whole video acts as a joystick: a press sends a speed vector toward the touch
            // point, and a release sends a stop.
            playerView.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(final View v, MotionEvent event) {
                    v.performClick();
                    Logger.v(getActivity().getApplicationContext(), "DISPLAY", "dispatchTouchEvent", ServeurInfo.getInstance().get_is_debug());
                    if (continuous_ptz) {

                        PointF point = new PointF(event.getX(), event.getY());

                        // Get middle of the object
                        PointF middle = new PointF(v.getMeasuredWidth() / 2, v.getMeasuredHeight() / 2);

                        // Get the full size of the object
                        PointF full_size = new PointF(playerView.getWidth(), playerView.getHeight());

                        // Offsets are taken from the view centre with y flipped so that up is
                        // positive, then clamped and scaled to percent. Example: in a 1080x1920
                        // view the centre is (540, 960); a touch at (810, 480) gives (270, 480),
                        // then (50, 50), sent as "50.0,50.0,0".
                        PointF computed_point = new PointF(point.x - middle.x, -(point.y - middle.y));
                        computed_point = getPercentValue(middle, computed_point);
                        final PointF click_point = computed_point;
                        Cameras camera = null;

                        final TimerTask set_ptz_delay = new TimerTask() {
                            public void run() {
                                ptz_enable = true;
                            }
                        };
                        // Only a press while ptz_enable is true sends a move, so presses within
                        // 750 ms of the last command are dropped.
                        if (isPTZ && ptz_enable && event.getAction() == MotionEvent.ACTION_DOWN) {
                            int[] location = new int[2];
                            // Presses in the areas tested against the zoom-in, zoom-out and preset
                            // button positions are treated as button presses. They are consumed by
                            // returning true, and no move is sent.
                            ptzPlus.getLocationOnScreen(location);
                            if (event.getY() >= location[1] && event.getX() >= location[0])
                                return true;

                            ptzMoins.getLocationOnScreen(location);
                            if (event.getY() >= location[1] && event.getX() <= location[0] + ptzMoins.getWidth())
                                return true;

                            ptzfavoris.getLocationOnScreen(location);
                            if (event.getY() <= location[1] + ptzfavoris.getHeight() && event.getX() > location[0])
                                return true;

                            // Tells the player where the press is; the release resets it to (0,
                            // 0).
                            playerView.setClick(click_point);

                            String send_point = "";
                            send_point = String.valueOf(computed_point.x) + "," + String.valueOf(computed_point.y) + ",0";

                            if (ServeurInfo.getInstance().getVxlist() != null)
                                for (VxCoreObject object : ServeurInfo.getInstance().getVxlist())
                                    if (object instanceof Cameras) {
                                        Cameras cam = (Cameras) object;
                                        if (cam.getId() == camera_id)
                                            camera = cam;
                                    }
                            textPtzSend.setVisibility(View.VISIBLE);
                            if (camera != null)
                                postContinuous(send_point, String.valueOf(camera.getId()));
                            // Disables further moves, then schedules the re-enable on ptz_send 750
                            // ms later.
                            ptz_enable = false;
                            ptz_send.schedule(set_ptz_delay, 750);

                        }
                        // A release sends "0,0,0" to stop the movement and hides the busy
                        // indicator, even when the press was throttled or landed on a button.
                        if (isPTZ && event.getAction() == MotionEvent.ACTION_UP) {
                            playerView.setClick(new PointF(0, 0));

                            if (ServeurInfo.getInstance().getVxlist() != null)
                                for (VxCoreObject object : ServeurInfo.getInstance().getVxlist())
                                    if (object instanceof Cameras) {
                                        Cameras cam = (Cameras) object;
                                        if (cam.getId() == camera_id)
                                            camera = cam;
                                    }
                            textPtzSend.setVisibility(View.INVISIBLE);
                            if (camera != null) {
                                String send_point = "0,0,0";
                                postContinuous(send_point, String.valueOf(camera.getId()));
                            }
                        }
                    }
                    // Returning false lets the player's other handling still see the event.
                    return false;
                }
            });
        } else {
            // No PTZ, or no camera found: all controls are hidden, and the zoom and preset buttons
            // are tinted and raised. Unlike the other branches, most of these view changes run on
            // the calling thread.
            int color = ServeurInfo.getInstance().get_app_color();
            ptzHaut.setVisibility(View.INVISIBLE);
            ptzBas.setVisibility(View.INVISIBLE);
            ptzGauche.setVisibility(View.INVISIBLE);
            ptzDroite.setVisibility(View.INVISIBLE);
            ptzPlus.setVisibility(View.INVISIBLE);
            if (getActivity() != null)
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        ptzPlus.bringToFront();

                    }
                });
            ptzPlus.setColorFilter(color);
            ptzMoins.setVisibility(View.INVISIBLE);
            if (getActivity() != null)
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        ptzMoins.bringToFront();

                    }
                });
            ptzMoins.setColorFilter(color);
            ptzfavoris.setVisibility(View.INVISIBLE);
            ptzfavoris.setColorFilter(color);

            // SEEK BAR : hide
            sens_ptz_bar.setVisibility(View.INVISIBLE);
            sens_ptz_textview01.setVisibility(View.INVISIBLE);
            sens_ptz_textview02.setVisibility(View.INVISIBLE);

            sens_zoom_bar.setVisibility(View.INVISIBLE);
            sens_zoom_textview01.setVisibility(View.INVISIBLE);
            sens_zoom_textview02.setVisibility(View.INVISIBLE);

            // preset
            ptzfavoris.setVisibility(View.INVISIBLE);
        }
    }

    // THE real setup : create player and display view
    private int setupActivity(int quality) {
        // Returns 1 after starting the player thread, and also when the camera is not in the list.
        // Returns 0 when no usable codec or WIDTHxHEIGHT size is found. The quality argument is
        // only logged. Callers include onResume, setQuality and the watchdog's Timer thread.
        Logger.e(false, "DISPLAY", "setupActivity :: " + quality);
        Logger.v(getActivity().getApplicationContext(), "DISPLAY", "Setup activity", ServeurInfo.getInstance().get_is_debug());
        ServeurInfo.getInstance().getUri();

        String serveur = ServeurInfo.getInstance().getServeur();
        String protocol = ServeurInfo.getInstance().getProtocol();
        String port = ServeurInfo.getInstance().getPort();
        // The connection key is appended to the player URL below.
        String key = ServeurInfo.getInstance().getConnectionKey();

        if (getActivity() != null)
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    pro.setVisibility(View.VISIBLE);
                }
            });

        Cameras camera = null;

        // Get current camera
        if (ServeurInfo.getInstance().getVxlist() != null)
            for (VxCoreObject object : ServeurInfo.getInstance().getVxlist())
                if (object instanceof Cameras) {
                    Cameras cam = (Cameras) object;
                    if (cam.getId() == camera_id)
                        camera = cam;
                }

        //PTZ management
        if (camera != null && camera.isPtz() == true) {
            // Each setup of a PTZ camera resets the controls to button mode.
            isPTZ = true;
            continuous_ptz = false;
            // An old or unknown server API gets named relative moves instead of speed vectors.
            if (ServeurInfo.getInstance().getApiVersion() == null || ServeurInfo.getInstance().isApiVersion() == false)
                relative_ptz = true;
            final int CameraId = camera.getId();
            // Reads back the speeds that onStop saved through Favoris.register_* with the same URI
            // and login.
            ptz_sens = Favoris.get_ptz_sens_ptz(ServeurInfo.getInstance().getUri(), ServeurInfo.getInstance().getLogin(),
                            getActivity().getApplicationContext());

            zoom_sens = Favoris.get_ptz_sens_zoom(ServeurInfo.getInstance().getUri(), ServeurInfo.getInstance().getLogin(),
                            getActivity().getApplicationContext());

            // The bar is set before its listener is attached below, and the label is written
            // separately on the UI thread.
            sens_ptz_bar.setProgress(ptz_sens);
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    sens_ptz_textview02.setText(ptz_sens + "%");
                }
            });
            sens_ptz_bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Values under 10 become 10 for the commands and the label, but the bar itself
                    // still shows the lower position. For example, progress 4 gives ptz_sens 10
                    // and the label "10%".
                    if (progress < 10)
                        ptz_sens = 10;
                    else
                        ptz_sens = progress;
                    sens_ptz_textview02.setText(ptz_sens + "%");
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            sens_zoom_bar.setProgress(zoom_sens);
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    sens_zoom_textview02.setText(zoom_sens + "%");
                }
            });
            sens_zoom_bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // The zoom speed gets the same floor of 10.
                    if (progress < 10)
                        zoom_sens = 10;
                    else
                        zoom_sens = progress;
                    sens_zoom_textview02.setText(zoom_sens + "%");
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // BUTTON PTZ

            ptzHaut.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    // Example with ptz_sens 25: relative mode posts "upper"; otherwise the vector
                    // "0,25,0" is sent, in pan, tilt, zoom order.
                    if (relative_ptz)
                        post("upper", CameraId + "");
                    else
                        postFakeContinuous("0," + ptz_sens + ",0", CameraId + "");
                }

            });
            ptzBas.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    // Down negates the tilt, sending "0,-25,0" at speed 25.
                    if (relative_ptz)
                        post("lower", CameraId + "");
                    else
                        postFakeContinuous("0,-" + ptz_sens + ",0", CameraId + "");
                }

            });
            ptzGauche.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    // Left negates the pan, sending "-25,0,0" at speed 25.
                    if (relative_ptz)
                        post("left", CameraId + "");
                    else
                        postFakeContinuous("-" + ptz_sens + ",0,0", CameraId + "");
                }

            });
            ptzDroite.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    if (relative_ptz)
                        post("right", CameraId + "");
                    else
                        postFakeContinuous(ptz_sens + ",0,0", CameraId + "");
                }

            });
            // Zoom-in reacts to touch rather than click, so that touch mode can start zooming on
            // press and stop on release. Returning false keeps the button's normal handling.
            ptzPlus.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    if (continuous_ptz) {
                        // The newer API gets a named zoom at fixed speed 25; the older one gets
                        // the vector "0,0,25". The release path below sends the matching stop.
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            textPtzSend.setVisibility(View.VISIBLE);
                            if (ServeurInfo.getInstance().getApiVersion() != null
                                    && ServeurInfo.getInstance().isApiVersion() == true)
                                postContinuousZoom("zoomtele", "25", CameraId + "", false);
                            else {
                                String send_point = "0,0,25";
                                postContinuous(send_point, CameraId + "");
                            }
                        }
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            if (ServeurInfo.getInstance().getApiVersion() != null
                                    && ServeurInfo.getInstance().isApiVersion() == true)
                                postContinuousZoom("zoomstop", "0", CameraId + "", false);
                            else {
                                String send_point = "0,0,0";
                                postContinuous(send_point, CameraId + "");
                            }

                            textPtzSend.setVisibility(View.INVISIBLE);
                        }
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (relative_ptz)
                            post("zoomtele", CameraId + "");
                        else {
                            Logger.e(false, "CAMERAS", "postFakeContinuous : " + zoom_sens);
                            postContinuousZoom("zoomtele", zoom_sens + "", CameraId + "", true);
                        }
                    }
                    return false;

                }
            });
            // Mirrors zoom-in, using "zoomwide" and speed -25 in touch mode. Button mode passes
            // zoom_sens as is, and the direction comes from "zoomwide".
            ptzMoins.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (continuous_ptz) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            textPtzSend.setVisibility(View.VISIBLE);
                            if (ServeurInfo.getInstance().getApiVersion() != null
                                    && ServeurInfo.getInstance().isApiVersion() == true)
                                postContinuousZoom("zoomwide", "-25", CameraId + "", false);
                            else {
                                String send_point = "0,0,-25";
                                postContinuous(send_point, CameraId + "");
                            }
                        }
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            if (ServeurInfo.getInstance().getApiVersion() != null
                                    && ServeurInfo.getInstance().isApiVersion() == true)
                                postContinuousZoom("zoomstop", "0", CameraId + "", false);
                            else {
                                String send_point = "0,0,0";
                                postContinuous(send_point, CameraId + "");
                            }

                            textPtzSend.setVisibility(View.INVISIBLE);
                        }
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (relative_ptz)
                            post("zoomwide", CameraId + "");
                        else
                            postContinuousZoom("zoomwide", zoom_sens + "", CameraId + "", true);
                    }
                    return false;
                }
            });

            // PRESET
            final int cam_id = camera.getId();
            // The preset list is fetched off the UI thread. While preset is non-null, the fetch is
            // skipped and only the click listener is rebuilt.
            new Thread(new Runnable() {
                public void run() {

                    final String camId = String.valueOf(cam_id);

                    if ((getActivity() != null) && (preset == null)) {
                        preset = new PtzPreset();
                        preset.getPreset(camId);

                        if ((preset != null) && (preset.getPresetList() != null) && (preset.getPresetList().length > 0)) {
                            if (getActivity() != null)
                                getActivity().runOnUiThread(new Runnable() {
                                    public void run() {
                                    }
                                });
                        } else {
                            if (getActivity() != null)
                                getActivity().runOnUiThread(new Runnable() {
                                    public void run() {
                                    }
                                });
                        }
                    }

                    // The preset button gets a listener only when the camera returned at least one
                    // preset; otherwise this code attaches none.
                    if ((preset != null) && (preset.getPresetList() != null) && (preset.getPresetList().length > 0) && (getActivity() != null)) {
                        if (getActivity() != null)
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                }
                            });

                        // One builder is reused for every click. Its items are the preset names,
                        // and the chosen index is sent unchanged.
                        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        ptzfavoris.setOnClickListener(new View.OnClickListener() {

                            public void onClick(View v) {
                                builder.setTitle("Preset PTZ");
                                builder.setItems(preset.getPresetList(), new DialogInterface.OnClickListener() {
                                    public void onClick(final DialogInterface dialog, final int which) {
                                        // Sending a preset is a network call, so it runs on its
                                        // own thread with the busy indicator shown around it. A
                                        // VXException shows a toast.
                                        new Thread(new Runnable() {
                                            public void run() {
                                                if (getActivity() != null) {
                                                    getActivity().runOnUiThread(new Runnable() {
                                                        public void run() {
                                                            textPtzSend.setVisibility(View.VISIBLE);
                                                        }
                                                    });

                                                    try {
                                                        preset.postPreset(which, camId);
                                                    } catch (VXException e) {
                                                        show_ptz_error();
                                                    }

                                                    getActivity().runOnUiThread(new Runnable() {
                                                        public void run() {
                                                            textPtzSend.setVisibility(View.INVISIBLE);
                                                        }
                                                    });
                                                }

                                            }

                                        }).start();
                                    }
                                });
                                builder.create().show();
                            }
                        });
                    }

                }

            }).start();

        }

        // Runs for every camera, PTZ or not, before the stream is chosen.
        display_ptz();

        /// PLAYER
        // get Video profiles
        String videoProfilId = null;
        String videoProfilFps = null;

        // get quality
        Logger.v(getActivity().getApplicationContext(), "DISPLAY", "get quality", ServeurInfo.getInstance().get_is_debug());
        if (camera != null && camera.getProfiles() != null) {

            // Use the previously selected quality, otherwise the MOBILE profile
            if (camera.getProfiles().size() > 0) {
                // The stored quality is read from ServeurInfo without any camera id.
                String mPref = null;
                if (ServeurInfo.getInstance().getQuality() != null)
                    mPref = ServeurInfo.getInstance().getQuality();
                if (mPref == null) {
                    // If mobile exists, we take it
                    for (Profiles prof : camera.getProfiles()) {
                        // With no stored quality, the last profile named MOBILE wins.
                        if (prof.getProfile().compareTo("MOBILE") == 0) {
                            videoProfilId = prof.getId();
                            videoProfilFps = prof.getFps();
                        }
                    }
                } else {
                    // A quality was recorded: extract its stream id
                    if (mPref.contains("Video")) {
                        // The stored value has the same form as the quality menu title, "Video<id>
                        // - <size>": "Video3 - 1280x720" becomes "3 - 1280x720" and then "3". A
                        // value without "Video" leaves the id null and falls through to the
                        // profile search below.
                        videoProfilId = mPref.replace("Video", "").split(" -")[0];
                    }
                }
            }

            // No profile chosen yet: fall back to MOBILE, then WAN, then LAN
            if (camera != null && videoProfilId == null) {
                Logger.v(getActivity().getApplicationContext(), "DISPLAY", "Profile size : " + camera.getProfiles().size(),
                        ServeurInfo.getInstance().get_is_debug());
                // MOBILE always takes over, while WAN or LAN is taken only when nothing is chosen
                // yet, so their order in the list decides. Example: profiles [LAN id 1, WAN id 2]
                // give 1; adding MOBILE id 5 anywhere in the list gives 5.
                for (Profiles prof : camera.getProfiles()) {
                    Logger.v(getActivity().getApplicationContext(), "DISPLAY", "Profile : " + prof.getProfile() + " : " + prof.getId(),
                            ServeurInfo.getInstance().get_is_debug());
                    if (prof.getProfile().compareTo("MOBILE") == 0) {
                        videoProfilId = prof.getId();
                        videoProfilFps = prof.getFps();
                    } else if (prof.getProfile().compareTo("WAN") == 0 && videoProfilId == null) {
                        videoProfilId = prof.getId();
                        videoProfilFps = prof.getFps();
                    } else if (prof.getProfile().compareTo("LAN") == 0 && videoProfilId == null) {
                        videoProfilId = prof.getId();
                        videoProfilFps = prof.getFps();
                    }
                }
            }
        }
        // If there are no profil in the conf
        if (videoProfilId == null && stream_id != -1)
            videoProfilId = String.valueOf(stream_id);
        Logger.v(getActivity().getApplicationContext(), "DISPLAY", "Stream : " + videoProfilId,
                ServeurInfo.getInstance().get_is_debug());

        if (camera != null) {
            String codec = null;
            String[] codecSize = null;
            int stream_selected = -1;
            // No stream id: take the first stream, or "-1" if there is none
            if (videoProfilId == null || videoProfilId.isEmpty())
                if (camera.getStreams() != null && camera.getStreams().size() > 0)
                    videoProfilId = String.valueOf(camera.getStreams().get(0).getId());
                else
                    videoProfilId = "-1";

            // Every stream is visited, and the last one matching the id is selected. With id "-1",
            // each stream overwrites the previous one, so the last stream in the list ends up
            // selected.
            if (camera.getStreams() != null) {
                for (Stream stream : camera.getStreams()) {
                    Logger.v(getActivity().getApplicationContext(), "DISPLAY", "Streams size : " + camera.getStreams().size(),
                            ServeurInfo.getInstance().get_is_debug());
                    try {
                        // Serves only as a parse check. An id that is not a number is turned into
                        // "-1" on the first pass, so every stream is then handled as in the "-1"
                        // case.
                        Integer integer = Integer.valueOf(videoProfilId);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        videoProfilId = "-1";
                    }
                    if (videoProfilId.compareTo("-1") != 0) {
                        if (stream.getId() == Integer.valueOf(videoProfilId)) {
                            Logger.v(getActivity().getApplicationContext(), "DISPLAY",
                                    "Stream " + videoProfilId + ": " + stream.getCodec() + " : " + stream.getCodecsize(),
                                    ServeurInfo.getInstance().get_is_debug());
                            codec = stream.getCodec();
                            // The codec size must be WIDTHxHEIGHT: "1280x720" splits into ["1280",
                            // "720"]. "1280x" gives one part and "x720" gives an empty first part;
                            // both return 0 and leave the player untouched.
                            codecSize = stream.getCodecsize().split("x");
                            if (codecSize.length < 2 || codecSize[0].isEmpty() || codecSize[1].isEmpty())
                                return (0);
                            current_codecsize = stream.getCodecsize();
                            stream_selected = stream.getId();
                            stream_id = stream.getId();
                            // Only cameras without profiles show the chosen stream in the quality
                            // menu, titled "Video<id> - <size>", the same form parsed above.
                            if (camera.getProfiles().size() == 0)
                                if (menu_quality != null) {
                                    menu_quality.findItem(R.id.action_quality_menu).setIcon(R.drawable.ic_action_quality_wan);
                                    menu_quality.findItem(R.id.action_quality_menu)
                                            .setTitle("Video" + stream.getId() + " - " + stream.getCodecsize());
                                }
                        }
                    } else // no stream id: take each stream in turn
                    {
                        Logger.v(getActivity().getApplicationContext(), "DISPLAY",
                                "-1 Stream : " + stream.getCodec() + " : " + stream.getCodecsize(),
                                ServeurInfo.getInstance().get_is_debug());
                        codec = stream.getCodec();
                        codecSize = stream.getCodecsize().split("x");
                        if (codecSize.length < 2 || codecSize[0].isEmpty() || codecSize[1].isEmpty())
                            return (0);
                        current_codecsize = stream.getCodecsize();
                        stream_selected = stream.getId();
                        stream_id = stream.getId();
                        if (camera.getProfiles().size() == 0)
                            if (menu_quality != null) {
                                menu_quality.findItem(R.id.action_quality_menu).setIcon(R.drawable.ic_action_quality_wan);
                                menu_quality.findItem(R.id.action_quality_menu)
                                        .setTitle("Video" + stream.getId() + " - " + stream.getCodecsize());
                            }
                    }
                }
                // Nothing selected by the previous loop: take the first stream
                if (stream_selected == -1 && camera.getStreams() != null && camera.getStreams().size() > 0) {
                    // Reached when no stream matched the id. This path sets the codec label
                    // directly, while the other paths leave that to set_timestamp.
                    final Stream stream = camera.getStreams().get(0);
                    codec = stream.getCodec();
                    codecSize = stream.getCodecsize().split("x");

                    if (codecSize != null)
                        if (codecSize.length < 2 || codecSize[0].isEmpty() || codecSize[1].isEmpty())
                            return (0);

                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                textview_codecsize.setText(stream.getCodecsize());
                            }
                        });
                    }
                    current_codecsize = stream.getCodecsize();
                    stream_selected = stream.getId();
                    stream_id = stream.getId();
                    if (camera.getProfiles().size() == 0)
                        if (menu_quality != null) {
                            menu_quality.findItem(R.id.action_quality_menu).setIcon(R.drawable.ic_action_quality_wan);
                            menu_quality.findItem(R.id.action_quality_menu)
                                    .setTitle("Video" + stream.getId() + " - " + stream.getCodecsize());
                        }
                }
            }
            // Each of these failures returns 0 before any thread starts, which makes setQuality
            // show its error dialog.
            if (codec == null)
                return (0);

            if (codec.isEmpty())
                return (0);

            if (codecSize == null)
                return (0);

            // Example: stream 2, MJPEG, profile fps "10" and camera 7 give
            // "/cgi-bin/camera?resolution=proxy2&fps=10&key=", then the connection key, then
            // "&id=7". The fps is added only for MJPEG with a non-empty profile fps, which stays
            // null when the id came from the stored quality or from stream_id.
            String URL = "/cgi-bin/camera?resolution=proxy" + stream_selected;

            if (videoProfilFps != null && codec.compareTo("MJPEG") == 0 && !videoProfilFps.isEmpty())
                URL = URL + "&fps=" + videoProfilFps;

            URL = URL + "&key=" + key;

            URL = URL + "&id=" + camera.getId();
            Logger.e(false, "DISPLAY", "setupActivity :: playerView URL " + URL);
            // Checks the orientation of the screen
            int orientation = getResources().getConfiguration().orientation;
            Configuration configuration = getResources().getConfiguration();
            // Applies the same label visibility rule as onConfigurationChanged at every stream
            // start.
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                textview_timestamp.setVisibility(View.GONE);
                textview_timestamp_ms.setVisibility(View.GONE);
                textview_codecsize.setVisibility(View.GONE);
            } else {
                textview_timestamp.setVisibility(View.VISIBLE);
                textview_timestamp_ms.setVisibility(View.VISIBLE);
                textview_codecsize.setVisibility(View.VISIBLE);
            }

            // Final copies, so the player thread sees the values chosen now.
            final String final_codec = codec;
            final String[] final_codec_size = codecSize;
            final String final_protocol = protocol;
            final String final_port = port;
            final String final_serveur = serveur;
            final String final_URL = URL;
            // The player is configured and started off the UI thread. Codec names map to decoder
            // names: MJPEG to "mjpeg", MPEG4 to "mpeg4", H.265 to "hevc", and anything else to
            // "libx264".
            playerview_thread = new Thread(new Runnable() {
                public void run() {
                    try {
                        if (final_codec.compareTo("MJPEG") == 0)
                            playerView.codecSize(Integer.valueOf(final_codec_size[0]), Integer.valueOf(final_codec_size[1]), "mjpeg");
                        else if (final_codec.compareTo("MPEG4") == 0)
                            playerView.codecSize(Integer.valueOf(final_codec_size[0]), Integer.valueOf(final_codec_size[1]), "mpeg4");
                        else if (final_codec.compareTo("H.265") == 0)
                            playerView.codecSize(Integer.valueOf(final_codec_size[0]), Integer.valueOf(final_codec_size[1]), "hevc");
                        else
                            playerView.codecSize(Integer.valueOf(final_codec_size[0]), Integer.valueOf(final_codec_size[1]), "libx264");

                        // The order is: decoder and frame size first; then play with protocol,
                        // server, port, URL and spinner; then the PTZ flag; then go.
                        playerView.reset_zoom();
                        playerView.play(final_protocol, final_serveur, final_port, final_URL, pro);
                        playerView.setPTZ(isPTZ);
                        Logger.e(false, "DISPLAY", "setupActivity :: playerView GO");
                        playerView.go();
                    } catch (NullPointerException e) {
                        try {
                            Toast.makeText(getActivity().getApplicationContext(), getString(R.string.stream_error), Toast.LENGTH_SHORT)
                                    .show();
                        } catch (RuntimeException e1) {
                            e1.printStackTrace();
                        }
                    }
                }
            });
            playerview_thread.start();
        }
        return (1);
    }

    // Put new live in cache
    public ArrayList<VxCoreObject> getLastCameras() {
        // Downloads the camera and area list on the calling thread and rebuilds ServeurInfo's
        // shared list. Returns that list, or null on failure.
        JSONParser jsonParser = new JSONParser();
        final JSONObject jsonCameras = jsonParser.getJSONFromAPI(ServeurInfo.getInstance().getUri(),
                ServeurInfo.getInstance().getConnectionKey(), "cameraslistarea", 0, null);

        String JsonError = null;
        if (jsonCameras != null)
            JsonError = jsonParser.errorParse(jsonCameras);
        // A null reply, an error parsed from the reply, or a detached fragment counts as
        // disconnected. A non-cancelable dialog is posted whose OK finishes the activity, and null
        // is returned.
        if (jsonCameras == null || JsonError != null || getActivity() == null) {
            // We disconnect from server
            Logger.e(false, "LIVE CAMERA", "Disconnected message :: (jsonCameras != null) " + ((jsonCameras == null) ? false : true));
            if (getActivity() != null) {
                final String errorValue = JsonError;
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        String message = null;

                        if (getActivity() != null) {
                            message = getString(R.string.str_disconnected);
                            // The server's error text is appended when present.
                            if (errorValue != null)
                                message += getString(R.string.str_error) + errorValue;
                        }

                        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
                        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        View layout = inflater.inflate(R.layout.dialog_error, (ViewGroup) getActivity().findViewById(R.id.layout_root));

                        TextView title = (TextView) layout.findViewById(R.id.title);
                        title.setText(R.string.error);
                        TextView error = (TextView) layout.findViewById(R.id.text_error);
                        error.setText(message);

                        builder.setView(layout);
                        builder.setCancelable(false);
                        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                getActivity().finish();
                            }
                        });

                        builder.create().show();
                    }
                });
            }
            return (null);
        }

        ArrayList<VxCoreObject> last_list_tab = new ArrayList<VxCoreObject>();

        List<Areas> areaObjectsList;
        List<Cameras> tempAllCameras;
        List<Cameras> noAreaCameras = new ArrayList<Cameras>();
        List<String> camerasIdInAreas = new ArrayList<String>();
        try {
            areaObjectsList = jsonParser.ZoneParse(jsonCameras, getActivity());
            tempAllCameras = jsonParser.CamerasParse(jsonCameras);

            // Put each camera in his area
            if (areaObjectsList != null)
                for (int k = 0; k < areaObjectsList.size(); k++) {
                    JSONArray area_cam_array = areaObjectsList.get(k).getCamList();
                    List<Cameras> sort_cam_list = new ArrayList<Cameras>();
                    for (int j = 0; j < area_cam_array.length(); j++)
                        for (int i = 0; i < tempAllCameras.size(); i++)
                            if (area_cam_array.getInt(j) == tempAllCameras.get(i).getId()) {
                                sort_cam_list.add(tempAllCameras.get(i));
                                camerasIdInAreas.add(String.valueOf(tempAllCameras.get(i).getId()));
                            }
                    areaObjectsList.get(k).setCamDisplayList(sort_cam_list);
                }

            // Add cameras which aren't in an area in the "no area" category
            if (tempAllCameras != null)
                for (int k = 0; k < (tempAllCameras.size()); k++) {
                    // Example: area A lists ids [3, 5] and the parse gives cameras 3, 5 and 8. A
                    // gets 3 and 5, and camera 8 goes to the extra no-area group.
                    if (camerasIdInAreas.indexOf("" + tempAllCameras.get(k).getId()) == -1) {
                        noAreaCameras.add(tempAllCameras.get(k));
                    }
                }
            else
                tempAllCameras = new ArrayList<Cameras>();

            // Display camera with no area
            if ((noAreaCameras.size() > 0)) {
                // The no-area group is appended last and takes the next id, the number of existing
                // areas. Its name is set only while the fragment is attached.
                Areas temp = new Areas();
                if (areaObjectsList != null)
                    temp.setId(areaObjectsList.size());
                else {
                    temp.setId(0);
                    areaObjectsList = new ArrayList<Areas>();
                }
                if (getActivity() != null)
                    temp.setName(getString(R.string.str_no_area));
                temp.setCamDisplayList(noAreaCameras);
                areaObjectsList.add(temp);
            }
            if (areaObjectsList == null)
                areaObjectsList = new ArrayList<Areas>();
            // Flattens the areas in order into one camera list. After each area is added, a
            // trailing entry that reports isArea is removed.
            for (int k = 0; k < areaObjectsList.size(); k++) {
                // add the area to the displaying list, and supress the last "Area" entry

                for (int i = 0; i < areaObjectsList.get(k).getCamDisplayList().size(); i++) {
                    Cameras cam = areaObjectsList.get(k).getCamDisplayList().get(i);
                    last_list_tab.add(cam);
                }

                int last_element = last_list_tab.size() - 1;
                if (last_element >= 0) {
                    if (last_list_tab.get(last_element).isArea())
                        last_list_tab.remove(last_element);
                }
            }

            // Stored in the singleton so that setupActivity and the title lookup can find cameras
            // by id.
            ServeurInfo.getInstance().setVxlist(last_list_tab);
            return (last_list_tab);
        } catch (JSONException e) {
            // A JSON error returns null without storing anything.
            e.printStackTrace();
            return (null);
        }
    }

    // When the fragment is destroyed
    @Override
    public void onDestroy() {
        // Stops all three timers, so no pending restart or PTZ re-enable runs after destruction.
        super.onDestroy();
        if (getActivity() != null)
            Logger.v(getActivity().getApplicationContext(), "DISPLAY", "DESTROY", ServeurInfo.getInstance().get_is_debug());

        if (check_connectivity != null) {
            check_connectivity.cancel();
            check_connectivity.purge();
        }
        if (hide_ptz_controls != null)
            hide_ptz_controls.cancel();
        if (ptz_send != null)
            ptz_send.cancel();
    }

    // When fragment is switch
    @Override
    public void onStop() {
        // Stops video and audio, releases the wake lock, cancels the watchdog and saves the PTZ
        // speeds, then clears playerView. onResume looks the player up again.
        Logger.v(getActivity().getApplicationContext(), "DISPLAY", "On Stop", ServeurInfo.getInstance().get_is_debug());
        super.onStop();
        if (playerView != null) {
            playerView.stop();
            playerView.destroyDrawingCache();
        }

        if (sound_player != null)
            sound_player.setEnding();

        // isHeld guards the release, since releasing a lock that is not held throws.
        if (wakeLock.isHeld())
            wakeLock.release();

        check_connectivity.cancel();
        check_connectivity.purge();

        // Speeds are saved per server URI and login, for the next setupActivity of a PTZ camera to
        // read back.
        if (isPTZ == true) {
            Favoris.register_ptz_sens_ptz(ServeurInfo.getInstance().getUri(), ServeurInfo.getInstance().getLogin(), ptz_sens,
                            getActivity().getApplicationContext());
            Favoris.register_ptz_sens_zoom(ServeurInfo.getInstance().getUri(), ServeurInfo.getInstance().getLogin(), zoom_sens,
                            getActivity().getApplicationContext());
        }

        DisplayMetrics displaysize = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaysize);

        playerview_thread = null;

        // onResume looks the player view up again before it restarts the stream.
        playerView = null;
    }

    /**
     * Clamps a centre-relative offset to the half-size on each axis and scales it to the range
     * -100..100. Example: half-size (540, 960) and offset (660, -1200) clamp to (540, -960),
     * giving (100, -100). A zero half-size, as in an unmeasured view, gives NaN.
     */
    private PointF getPercentValue(PointF maxPosition, PointF pixelPosition) {
        // Max is 100%
        float pos_x = pixelPosition.x;
        float pos_y = pixelPosition.y;

        float max_x = maxPosition.x;
        float max_y = maxPosition.y;

        // If the position given is superior to the max position
        if (pos_x > max_x)
            pos_x = max_x;
        if (pos_x < -max_x)
            pos_x = -max_x;

        if (pos_y > max_y)
            pos_y = max_y;
        if (pos_y < -max_y)
            pos_y = -max_y;

        pos_x = pos_x / max_x * 100f;
        pos_y = pos_y / max_y * 100f;

        return (new PointF(pos_x, pos_y));
    }

    /**
     * Sends a named relative move on a new thread, with the busy indicator shown around it. The
     * newer API goes through HttpRequest, where a VXException shows a toast; otherwise
     * HttpRequestOld is used without that handling.
     */
    private void post(final String direction, final String cameraID) {
        new Thread(new Runnable() {
            public void run() {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            textPtzSend.setVisibility(View.VISIBLE);
                        }
                    });
                }
                if (ServeurInfo.getInstance().getApiVersion() != null && ServeurInfo.getInstance().isApiVersion() == true)
                    try {
                        HttpRequest.getInstance().postPtzValue(ServeurInfo.getInstance().getUri(), direction, cameraID);
                    } catch (VXException e) {
                        show_ptz_error();
                    }
                else
                    HttpRequestOld.getInstance().postPtzValue(ServeurInfo.getInstance().getUri(), direction, cameraID);

                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            textPtzSend.setVisibility(View.INVISIBLE);
                        }
                    });
                }
            }

        }).start();
    }

    /**
     * Sends a pan, tilt, zoom speed vector such as "0,25,0" through HttpRequest on a new thread,
     * whatever the API version, with the busy indicator shown around it.
     */
    private void postFakeContinuous(final String direction, final String cameraID) {
        new Thread(new Runnable() {
            public void run() {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            textPtzSend.setVisibility(View.VISIBLE);
                        }
                    });
                }
                try {
                    HttpRequest.getInstance().postFakeContinuousPtzValue(ServeurInfo.getInstance().getUri(), direction, cameraID);
                } catch (VXException e) {
                    show_ptz_error();
                }

                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            textPtzSend.setVisibility(View.INVISIBLE);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * fake marks a one-shot zoom from button mode, for which this method shows the indicator.
     * Touch mode passes false because its handler shows and hides the indicator on press and
     * release.
     */
    private void postContinuousZoom(final String move, final String zoomspeed, final String cameraID, final boolean fake) {
        new Thread(new Runnable() {
            public void run() {
                if (fake && getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            textPtzSend.setVisibility(View.VISIBLE);
                        }
                    });
                }
                try {
                    HttpRequest.getInstance().postContinuousZoomValue(ServeurInfo.getInstance().getUri(), move, zoomspeed, cameraID,
                            fake);
                } catch (VXException e) {
                    show_ptz_error();
                }

                if (fake && getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            textPtzSend.setVisibility(View.INVISIBLE);
                        }

                    });
                }
            }
        }).start();
    }

    /**
     * Sends a continuous speed vector on a new thread, where "0,0,0" means stop. It shows no
     * indicator itself.
     */
    private void postContinuous(final String direction, final String cameraID) {
        continuous_thread = new Thread(new Runnable() {
            public void run() {
                if (ServeurInfo.getInstance().getApiVersion() != null && ServeurInfo.getInstance().isApiVersion() == true)
                    try {
                        HttpRequest.getInstance().postContinuousPtzValue(ServeurInfo.getInstance().getUri(), direction, cameraID);
                    } catch (VXException e) {
                        show_ptz_error();
                    }
                else
                    HttpRequestOld.getInstance().postContinuousPtzValue(ServeurInfo.getInstance().getUri(), direction, cameraID);

            }
        });
        continuous_thread.start();
    }

}
