/*
 * Shows one camera's live video on a SurfaceView, with the controls around it: stream quality
 * choice, audio listening, PTZ moves and presets, and IO command buttons. onCreateView binds the
 * views and reads the camera id. onActivityCreated fills the speed-dial menu. Each onResume runs
 * setupActivity, which picks a stream, builds its URL and registers a surface callback; that
 * callback creates and starts a VXDisplayManager once the surface exists. The manager reports back
 * through onFrameDisplay, which hides the progress bar and writes the frame timestamp. Camera data
 * comes from the shared ServeurInfo list, and PTZ and IO sends run on background threads that post
 * UI changes back through runOnUiThread.
 */
package com.melnevan.vxmobility.fragments.display.buffering;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.melnevan.vxmobility.R;
import com.melnevan.vxmobility.vxobjects.IOCommands;
import com.melnevan.vxmobility.vxobjects.Logger;
import com.melnevan.vxmobility.vxobjects.Profiles;
import com.melnevan.vxmobility.vxobjects.ServeurInfo;
import com.melnevan.vxmobility.vxobjects.Stream;
import com.melnevan.vxmobility.vxobjects.VxCoreObject;
import com.melnevan.vxmobility.vxobjects.WrappedDrawable;
import com.melnevan.vxmobility.vxobjects.areas.Areas;
import com.melnevan.vxmobility.vxobjects.cameras.Cameras;
import com.melnevan.vxmobility.vxobjects.exception.VXException;
import com.melnevan.vxmobility.vxobjects.favoris.Favoris;
import com.melnevan.vxmobility.vxobjects.http.HttpRequest;
import com.melnevan.vxmobility.vxobjects.json.JSONParser;
import com.melnevan.vxmobility.vxobjects.ptz.PtzPreset;
import com.melnevan.vxmobility.vxobjects.sound.SoundPlayer;
import com.leinardi.android.speeddial.SpeedDialActionItem;
import com.leinardi.android.speeddial.SpeedDialView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements VXDisplayManagerListener so the VXDisplayManager built in surfaceCreated can report
 * frames back through onFrameDisplay.
 */
public class FragmentLiveBuffering extends Fragment implements VXDisplayManager.VXDisplayManagerListener
{
    /**
     * Video size in pixels, parsed from the chosen stream's codec size string of the form
     * WIDTHxHEIGHT, so "1280x720" gives 1280 and 720. setDisplaySize divides by these, so they
     * must be set before it runs.
     */
    private int         m_codec_width       ;
    private int         m_codec_height      ;
    private VXDisplayManager m_display_manager = null  ;
    /**
     * Size given to the SurfaceView: the screen size fitted to the codec aspect ratio by
     * setDisplaySize.
     */
    private int         m_display_height    ;
    private int         m_display_width     ;
    /**
     * Raw screen size from the last setDisplaySize call, before any fitting.
     */
    private int         m_screen_width      ;
    private int         m_screen_height     ;
    /**
     * Lives in the activity layout rather than in m_selfView, so it is only looked up in
     * onActivityCreated.
     */
    private SpeedDialView m_speed_dial_view ;
    private SurfaceView m_surfaceview_live  = null;
    /**
     * Shown while waiting for the first frame; also handed to the VXDisplayManager constructor in
     * surfaceCreated.
     */
    public  ProgressBar m_progressbar       ;
    private TextView    m_textview_timestamp;
    private TextView    m_textview_codecsize;
    private TextView    m_textview_audio_playing;
    private TextView    m_textview_timestamp_ms;
    private ImageButton m_ptzHaut           ;
    private ImageButton m_ptzBas            ;
    private ImageButton m_ptzGauche         ;
    private ImageButton m_ptzDroite         ;
    private ImageButton m_ptzPlus           ;
    private ImageButton m_ptzMoins          ;
    private ImageButton m_ptzfavoris        ;
    /**
     * Made visible while a PTZ or preset request is in flight and hidden when it returns.
     */
    private TextView    m_textPtzSend       ;
    /**
     * Pan sensitivity bar; its value, clamped to at least 10, goes into m_ptz_sens and into the
     * label in m_sens_ptz_textview02.
     */
    private SeekBar     m_sens_ptz_bar      ;
    private TextView    m_sens_ptz_textview01;
    private TextView    m_sens_ptz_textview02;
    /**
     * Zoom sensitivity bar, handled like the pan bar but feeding m_zoom_sens.
     */
    private SeekBar     m_sens_zoom_bar     ;
    private TextView    m_sens_zoom_textview01;
    private TextView    m_sens_zoom_textview02;

    /**
     * Codec size string of the stream chosen by the last setupActivity.
     */
    private String      m_current_codecsize ;
    /**
     * Preset list holder, created on the first PTZ setup and then kept, so presets are fetched
     * once per fragment instance.
     */
    private PtzPreset m_preset   =  null  ;

    /**
     * Frame rate from the chosen profile; it keeps its earlier value when a setup finds no fps.
     */
    private int m_fps;
    private boolean m_is_disconnected;

    private boolean m_is_surface_created;

    /**
     * Stream path and query built by setupActivity; it carries the connection key and camera id
     * and is read by surfaceCreated.
     */
    private String m_final_url;
    /**
     * The surface callback registered last, kept so surfaceDestroyed can remove exactly that one.
     */
    private SurfaceHolder.Callback m_surface_callback;
    private Thread m_view_thread = null;
    /**
     * Thread started by the newest postContinuous call; each call replaces it.
     */
    private Thread m_continuous_thread = null;
    private View m_selfView;
    private ViewGroup m_container;

    /**
     * Current audio player, or null when none; it is set and cleared while holding that player's
     * lock so the start thread can tell whether it was stopped.
     */
    private SoundPlayer m_sound_player = null;
    private List<IOCommands> m_iocommands_list = null;
    /**
     * Toggle state read by play_audio_stream to decide between starting and stopping.
     */
    private boolean m_audio_playing = false;
    /**
     * Whether the PTZ controls are currently visible; flipped by hide_show_ptz.
     */
    private boolean m_ptz_shown = false;
    /**
     * Set true by set_ptz_listeners; a PTZ camera gets a zero video diff limit in surfaceCreated.
     */
    private boolean m_isPTZ = false;
    /**
     * Only read in the relative branch of set_ptz_listeners, where true makes zoom buttons send
     * press and release moves and false sends one named zoom per press.
     */
    private boolean m_continuous_ptz = false;
    /**
     * Chooses which listener set set_ptz_listeners installs: named moves when true, numeric moves
     * otherwise.
     */
    private boolean m_relative_ptz = false;
    /**
     * Stays -1 when the fragment has no arguments, and then no camera in the shared list matches.
     */
    private int m_camera_id = -1;
    /**
     * Id of the stream chosen by the last setupActivity, reused when a later setup finds neither a
     * quality nor a profile.
     */
    private int m_stream_id = -1;
    private LayoutInflater m_inflater;
    /**
     * Default sensitivities, replaced by the stored values when set_ptz_listeners runs.
     */
    private int m_ptz_sens = 25;
    private int m_zoom_sens = 25;

    /**
     * Called from onFrameDisplay with the manager's timestamp and byte rate; the work is posted
     * with runOnUiThread because views may only be touched on the UI thread. The first argument
     * also carries status words, which are tested before any parsing.
     */
    public void set_codecsize_and_timestamp(String timestamp, String codecsize)
    {
        // Skips everything once the fragment is detached, since getActivity then returns null.
        if(getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    // A status containing ERROR clears the three labels and toasts both strings,
                    // e.g. the timestamp text followed by the detail in codecsize.
                    if(timestamp.contains("ERROR"))
                    {
                        m_textview_codecsize.setText("");
                        m_textview_timestamp.setText("");
                        m_textview_timestamp_ms.setText("");
                        Toast.makeText(getActivity().getApplicationContext(), timestamp + " " + codecsize, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    else if(timestamp.contains("BUFFERING"))
                    {
                        m_textview_codecsize.setText("");
                        m_textview_timestamp.setText(codecsize);
                        m_textview_timestamp_ms.setText("");
                        return;
                    }

                    // Parse the timestamp
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
                    // The three formats split one 17-digit stamp: sdf reads all of it, sdfdate
                    // prints the whole-seconds part and sdfs prints only the milliseconds, which
                    // the label shows after a dot.
                    SimpleDateFormat sdfdate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    SimpleDateFormat sdfs = new SimpleDateFormat("SSS");

                    Date date;
                    String dateText;
                    String txt_mill_seconds;

                    try
                    {
                        // A stamp that does not fit the pattern throws ParseException and leaves
                        // the labels showing the previous frame's values.
                        date = sdf.parse(timestamp);
                        dateText = String.format(sdfdate.format(date));
                        txt_mill_seconds = String.format(sdfs.format(date));

                        m_textview_codecsize.setText(codecsize);
                        m_textview_timestamp.setText(dateText);
                        m_textview_timestamp_ms.setText("." + txt_mill_seconds);
                    }
                    catch (ParseException e)
                    {
                        e.printStackTrace();
                    }
                    catch (NullPointerException e)
                    {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Inflates the display layout and binds every view field. The PTZ controls start invisible
     * until hide_show_ptz shows them, and the progress bar starts visible until the first frame
     * arrives.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Bundle.getInt returns 0 when the key is missing, so arguments without a camera entry
            // give id 0, not -1.
            m_camera_id = getArguments().getInt("camera");
        }

        Logger.e(false, "DISPLAY LIVE BUFFER", "onCreateView");

        Logger.v(getActivity().getApplicationContext(), "DISPLAY LIVE BUFFER", "Create", ServeurInfo.getInstance().get_is_debug());

        m_inflater = inflater;
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        m_selfView = inflater.inflate(R.layout.activity_display_surface, container, false);

        m_progressbar = m_selfView.findViewById(R.id.marker_progress);
        m_textview_codecsize = m_selfView.findViewById(R.id.codecSize);
        m_textview_timestamp = m_selfView.findViewById(R.id.textview_timestamp);
        m_textview_timestamp_ms = m_selfView.findViewById(R.id.textview_timestamp_ms);
        m_textview_audio_playing = m_selfView.findViewById(R.id.audio_playing);
        m_surfaceview_live = m_selfView.findViewById(R.id.surfaceView_live);
        m_ptzHaut = m_selfView.findViewById(R.id.imagePtzHaut);
        m_ptzBas = m_selfView.findViewById(R.id.imagePtzBas);
        m_ptzGauche = m_selfView.findViewById(R.id.imagePtzGauche);
        m_ptzDroite = m_selfView.findViewById(R.id.imagePtzDroite);
        m_ptzPlus = m_selfView.findViewById(R.id.imagePtzPlus);
        m_ptzMoins = m_selfView.findViewById(R.id.imagePtzmoins);
        m_ptzfavoris = m_selfView.findViewById(R.id.imagePtzFavoris);
        m_textPtzSend = m_selfView.findViewById(R.id.textPtzSend);
        m_sens_ptz_bar = m_selfView.findViewById(R.id.seekbar_ptz_sens);
        m_sens_ptz_textview01 = m_selfView.findViewById(R.id.textview_ptz_sens_01);
        m_sens_ptz_textview02 = m_selfView.findViewById(R.id.textview_ptz_sens_02);
        m_sens_zoom_bar = m_selfView.findViewById(R.id.seekbar_zoom_sens);
        m_sens_zoom_textview01 = m_selfView.findViewById(R.id.textview_zoom_sens01);
        m_sens_zoom_textview02 = m_selfView.findViewById(R.id.textview_zoom_sens02);


        // Lifecycle callbacks run on the UI thread, where runOnUiThread runs its action at once,
        // so these two posts take effect immediately.
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                m_textview_codecsize.setText("");
            }
        });

        getActivity().runOnUiThread(new Runnable()  {
            public void run()
            {
                m_progressbar.setVisibility(View.VISIBLE);
            }
        });

        // Fresh state for each new view, since a fragment instance can have its view created
        // again.
        m_is_disconnected = false;
        m_is_surface_created = false;

        this.setHasOptionsMenu(true);

        // Title from the camera name
        String camera_name = "";
        // Scans the whole shared list, so the last Cameras entry with the matching id wins. The
        // title stays empty when the list is still null, which happens on first entry because
        // getLastCameras only runs later in onActivityCreated.
        if(ServeurInfo.getInstance().getVxlist() != null)
        {
            for (VxCoreObject object : ServeurInfo.getInstance().getVxlist())
            {
                if(object instanceof Cameras)
                {
                    Cameras camera = (Cameras) object;
                    if(camera.getId() == m_camera_id)
                    {
                        camera_name = camera.getName();
                    }
                }
            }
        }

        getActivity().setTitle(camera_name);
        // Keeps the screen awake while live video is on screen.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // All PTZ controls start hidden, including the send indicator, whatever kind of camera
        // this is.
        m_ptzHaut.setVisibility(View.INVISIBLE);
        m_ptzBas.setVisibility(View.INVISIBLE);
        m_ptzGauche.setVisibility(View.INVISIBLE);
        m_ptzDroite.setVisibility(View.INVISIBLE);
        m_ptzPlus.setVisibility(View.INVISIBLE);
        m_ptzMoins.setVisibility(View.INVISIBLE);
        m_ptzfavoris.setVisibility(View.INVISIBLE);
        m_textPtzSend.setVisibility(View.INVISIBLE);
        m_sens_ptz_bar.setVisibility(View.INVISIBLE);
        m_sens_ptz_textview01.setVisibility(View.INVISIBLE);
        m_sens_ptz_textview02.setVisibility(View.INVISIBLE);
        m_sens_zoom_bar.setVisibility(View.INVISIBLE);
        m_sens_zoom_textview01.setVisibility(View.INVISIBLE);
        m_sens_zoom_textview02.setVisibility(View.INVISIBLE);

        return m_selfView;

    }

    /**
     * Runs once the activity exists, so the speed dial in the activity layout can be filled. The
     * camera list is loaded first when missing, because the lookup and the menu both depend on it.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Get cameras list if not loaded yet
        if(ServeurInfo.getInstance().getVxlist() == null)
        {
            // The returned list is not kept here; getLastCameras stores it in ServeurInfo, and the
            // lookup below reads it from there.
            getLastCameras();
        }

        if(ServeurInfo.getInstance().getUserRightIOCtrl())
        {
            // A null result, from an error or a detached fragment, keeps the IO entry out of the
            // menu.
            this.m_iocommands_list = get_io_commands(this.m_camera_id);
        }

        // Same lookup as in onCreateView: the last Cameras entry whose id equals m_camera_id.
        Cameras camera = null;
        if(ServeurInfo.getInstance().getVxlist() != null)
        {
            for (VxCoreObject object : ServeurInfo.getInstance().getVxlist())
            {
                if(object instanceof Cameras)
                {
                    Cameras cam = (Cameras) object;
                    if(cam.getId() == m_camera_id)
                    {
                        camera = cam;
                    }
                }
            }
        }

        if(camera != null)
        {
            camera.isAudioIn();
        }
        if(camera != null)
        {
            camera.isPtz();
        }

        // SpeedDial
        try {
            // Looked up in the activity, not in m_selfView, because the speed dial is not part of
            // this fragment's layout.
            m_speed_dial_view = getActivity().findViewById(R.id.speedDial);
            m_speed_dial_view.setOrientation(LinearLayout.VERTICAL);
            m_speed_dial_view.setExpansionMode(1);

            // When no camera matched, camera is null and this loop throws NullPointerException;
            // the catch at the end absorbs it, so neither items nor the listener are added. Stream
            // actions use their list index (0, 1, 2...) as id, which must stay below 97 to stay
            // distinct from the fixed ids used below.
            for (int i = 0; i < camera.getStreams().size(); i++)
            {
                Stream stream = camera.getStreams().get(i);
                // Stream id 2 with codec size 1280x720 gives "Video2 - 1280x720"; setupActivity
                // later parses this label back into the id 2.
                String text_qualityGB = "Video" + stream.getId() + " - " + stream.getCodecsize();
                m_speed_dial_view.addActionItem(new SpeedDialActionItem.Builder(i, R.drawable.videoquality_wan)
                        .setFabBackgroundColor(getResources().getColor(R.color.mdtp_light_gray, null))
                        .setLabel(text_qualityGB)
                        .setLabelColor(Color.WHITE)
                        .setLabelBackgroundColor(getResources().getColor(R.color.mdtp_transparent_black, null))
                        .setLabelClickable(true)
                        .create());
            }

            // Add to speeddail audio capture
            if(camera != null && camera.isAudioIn())
            {
                // Id 98 is sent to play_audio_stream by the listener below.
                m_speed_dial_view.addActionItem(new SpeedDialActionItem.Builder(98, R.drawable.audioin)
                        .setFabBackgroundColor(getResources().getColor(R.color.mdtp_light_gray, null))
                        .setLabel("AUDIO")
                        .setLabelColor(Color.WHITE)
                        .setLabelBackgroundColor(getResources().getColor(R.color.mdtp_transparent_black, null))
                        .setLabelClickable(false)
                        .create());
            }
            // Add PTZ
            if(camera != null && camera.isPtz())
            {
                // Id 99 is sent to hide_show_ptz by the listener below.
                m_speed_dial_view.addActionItem(new SpeedDialActionItem.Builder(99, R.drawable.ptz)
                        .setFabBackgroundColor(getResources().getColor(R.color.mdtp_light_gray, null))
                        .setLabel("PTZ")
                        .setLabelColor(Color.WHITE)
                        .setLabelBackgroundColor(getResources().getColor(R.color.mdtp_transparent_black, null))
                        .setLabelClickable(false)
                        .create());
            }
            // Add IO Commands
            if(m_iocommands_list != null)
            {
                // Added only for a non-empty list, which also guarantees show_io_commands_dialog
                // has commands to iterate.
                if(!m_iocommands_list.isEmpty())
                {
                    m_speed_dial_view.addActionItem(new SpeedDialActionItem.Builder(97, R.drawable.io_commands_on_off_white)
                            .setFabBackgroundColor(getResources().getColor(R.color.mdtp_light_gray, null))
                            .setLabel(getString(R.string.str_io_commands))
                            .setLabelColor(Color.WHITE)
                            .setLabelBackgroundColor(getResources().getColor(R.color.mdtp_transparent_black, null))
                            .setLabelClickable(false)
                            .create());
                }
            }

             // Register a callback to handle selection and chang
             m_speed_dial_view.setOnActionSelectedListener(
                     new SpeedDialView.OnActionSelectedListener() {
                         @Override
                         public boolean onActionSelected(SpeedDialActionItem actionItem) {
                             // Fixed ids are checked first; any other id is a stream action whose
                             // label is passed to setQuality as the quality string.
                             if(actionItem.getId() == 99) // clic sur la manette
                             {
                                 hide_show_ptz();

                                 return false; // false will close it without animation
                             }
                             if(actionItem.getId() == 98) // clic écoute audio
                             {
                                 play_audio_stream();

                                 return false; // false will close it without animation
                             }
                             if(actionItem.getId() == 97) // iocommands
                             {
                                 show_io_commands_dialog();

                                 return false; // false will close it without animation
                             }

                             // The label text, not the action id, carries the chosen stream, so
                             // changing the label format above requires changing the parse in
                             // setupActivity.
                             String text = actionItem.getLabel(getContext());
                             Toast.makeText(getActivity().getApplicationContext(), "Selected quality : " + text, Toast.LENGTH_SHORT).show();

                             setQuality(text);

                             return false; // false will close it without animation
                         }
                     });
        } catch (IndexOutOfBoundsException | NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * show_io_commands_dialog
     */
    private void show_io_commands_dialog()
    {
        // Builds a dialog with one table row per IO command: the command name, then one button per
        // action. It must run on the UI thread because it creates views and shows the dialog. It
        // relies on m_iocommands_list being non-null, which the menu entry's condition ensures.
        Logger.e(false, "Fragment LIVE", "show_io_commands_dialog");
        // requireNonNull throws when the fragment is detached, instead of building a dialog
        // without a context.
        AlertDialog.Builder alert = new AlertDialog.Builder(Objects.requireNonNull(getContext()));

        Context context = alert.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        @SuppressLint("InflateParams") View dialogview = inflater.inflate(R.layout.table_dialog, null);
        alert.setView(dialogview);

        TableLayout tl = dialogview.findViewById(R.id.tableLayout);

        // Rows are added in list order, so the dialog shows commands in the order the API returned
        // them.
        for( IOCommands cmd: m_iocommands_list) // Boucle pour les IO Commands
        {
            // Une ligne de table par IO Command
            TableRow row = new TableRow(alert.getContext());
            row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.MATCH_PARENT));

            // add textview
            TextView textview = new TextView(alert.getContext());
            textview.setText(cmd.getName());
            row.addView(textview);

            for(String action : cmd.getActions())
            {
                Button button = new Button(alert.getContext());
                button.setText(action);

                // Icône
                Drawable iconDrawnable = null;
                // compareTo returning 0 means an exact, case-sensitive match, so only ON, OFF and
                // TOGGLE get an icon; any other action, such as "on", gets none.
                if(action.compareTo("ON") == 0) {
                    iconDrawnable = Objects.requireNonNull(getActivity()).getDrawable(R.drawable.io_commands_on);
                } else if(action.compareTo("OFF") == 0) {
                    iconDrawnable = Objects.requireNonNull(getActivity()).getDrawable(R.drawable.io_commands_off);
                } else if(action.compareTo("TOGGLE") == 0) {
                    iconDrawnable = Objects.requireNonNull(getActivity()).getDrawable(R.drawable.io_commands_on_off);
                }

                // Only buttons that got an icon are added to the row, so an action with another
                // name shows no button at all.
                if(iconDrawnable != null) {
                    WrappedDrawable iconDrawable = new WrappedDrawable(iconDrawnable);
                    iconDrawable.setBounds(0, 0, 64, 64);
                    button.setCompoundDrawablesWithIntrinsicBounds(iconDrawable, null, null, null);
                    TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
                    // Weight 1 on each button splits the remaining row width evenly among the
                    // buttons.
                    params.weight = 1;
                    button.setLayoutParams(params);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view)
                        {
                            // The send runs on AsyncTask's shared background executor so the click
                            // returns at once; results reach the UI through runOnUiThread.
                            AsyncTask.execute(new Runnable() {
                                @Override
                                public void run()
                                {
                                    // Envoi la commande "action" de l'IO "cmd.getId()"
                                    JSONObject json_buttons = null;

                                    JSONParser parser = new JSONParser();

                                    String str_action = null;

                                    // ON and OFF are sent as they are; TOGGLE leaves str_action
                                    // null, so the API call receives a null action for it.
                                    if(action.compareTo("ON") == 0) {
                                        str_action = action;
                                    } else if(action.compareTo("OFF") == 0) {
                                        str_action = action;
                                    }

                                    Logger.e(false, "Fragment LIVE", "send_io_command_to_API");
                                    json_buttons = parser.send_io_command_to_API(ServeurInfo.getInstance().getUri(),
                                            ServeurInfo.getInstance().getConnectionKey(),
                                            "IoCommandCtrl",
                                            cmd.getId(),
                                            str_action,
                                            m_camera_id);
                                    // Return code 0 means success and shows the sent toast. Any
                                    // other code shows the parsed error text when there is one,
                                    // and nothing when the reply was null or carried no error
                                    // text.
                                    int ret_code = parser.parse_vxreturncode(json_buttons);
                                    if(ret_code != 0)
                                    {
                                        String err_str = null;
                                        if(json_buttons != null) {
                                            err_str = parser.errorParse(json_buttons);
                                        }
                                        if(err_str != null) {
                                            // Checked again because the user may leave the screen
                                            // while the request is running.
                                            if (getActivity() != null) {
                                                String error_message = err_str;
                                                getActivity().runOnUiThread(() -> Toast.makeText(getActivity().getApplicationContext(), error_message, Toast.LENGTH_SHORT).show());
                                            }
                                        }
                                    } else {
                                        if (getActivity() != null) {
                                            getActivity().runOnUiThread(() -> Toast.makeText(getActivity().getApplicationContext(), getActivity().getString(R.string.str_io_commands_send), Toast.LENGTH_SHORT).show());
                                        }
                                    }
                                }
                            });
                        }
                    });

                    row.addView(button);
                }
            }

            tl.addView(row);
        }

        alert.setCancelable(true);
        AlertDialog dlg = alert.create();
        dlg.show();
    }

    /**
     * hide_show_ptz
     */
    private void hide_show_ptz()
    {
        // Flips m_ptz_shown and shows or hides the arrows, zoom buttons, sensitivity bars with
        // their labels and the preset button together. m_textPtzSend is left to the send methods,
        // which show it only during a request.
        if(getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    if (m_ptz_shown) {
                        m_ptz_shown = false;

                        m_ptzHaut.setVisibility(View.INVISIBLE);
                        m_ptzBas.setVisibility(View.INVISIBLE);
                        m_ptzGauche.setVisibility(View.INVISIBLE);
                        m_ptzDroite.setVisibility(View.INVISIBLE);
                        m_ptzPlus.setVisibility(View.INVISIBLE);
                        m_ptzMoins.setVisibility(View.INVISIBLE);
                        m_sens_ptz_bar.setVisibility(View.INVISIBLE);
                        m_sens_ptz_textview01.setVisibility(View.INVISIBLE);
                        m_sens_ptz_textview02.setVisibility(View.INVISIBLE);
                        m_sens_zoom_bar.setVisibility(View.INVISIBLE);
                        m_sens_zoom_textview01.setVisibility(View.INVISIBLE);
                        m_sens_zoom_textview02.setVisibility(View.INVISIBLE);
                        m_ptzfavoris.setVisibility(View.INVISIBLE);
                    } else {
                        m_ptz_shown = true;
                        m_ptzHaut.setVisibility(View.VISIBLE);
                        m_ptzBas.setVisibility(View.VISIBLE);
                        m_ptzGauche.setVisibility(View.VISIBLE);
                        m_ptzDroite.setVisibility(View.VISIBLE);
                        m_ptzPlus.setVisibility(View.VISIBLE);
                        m_ptzMoins.setVisibility(View.VISIBLE);
                        m_sens_ptz_bar.setVisibility(View.VISIBLE);
                        m_sens_ptz_textview01.setVisibility(View.VISIBLE);
                        m_sens_ptz_textview02.setVisibility(View.VISIBLE);
                        m_sens_zoom_bar.setVisibility(View.VISIBLE);
                        m_sens_zoom_textview01.setVisibility(View.VISIBLE);
                        m_sens_zoom_textview02.setVisibility(View.VISIBLE);
                        m_ptzfavoris.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }
    // progressbar functions
    public void set_progressbar_visible()
    {
        // Both progress bar methods read the current visibility first, so repeated calls from
        // onFrameDisplay post nothing once the bar is already in the wanted state.
        if(m_progressbar != null && m_progressbar.getVisibility() != View.VISIBLE) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    m_progressbar.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * Called for every displayed frame through onFrameDisplay; after the first frame the
     * visibility check keeps this from posting.
     */
    public void set_progressbar_invisible()
    {
        if(m_progressbar != null && m_progressbar.getVisibility() != View.INVISIBLE) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    m_progressbar.setVisibility(View.INVISIBLE);
                }
            });
        }
    }

    /**
     * In landscape the timestamp and codec size labels are GONE, so their space goes to the video;
     * portrait shows them again. The SurfaceView size is only set in setupActivity, so rotation
     * alone does not resize it.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        Logger.v(getActivity().getApplicationContext(), "DISPLAY LIVE BUFFER", "[INFO] Orientation changed", ServeurInfo.getInstance().get_is_debug());
        Logger.e(false, "DISPLAY LIVE BUFFER", "[INFO] Orientation changed");

        super.onConfigurationChanged(newConfig);

        int displayaOrientation;

        displayaOrientation = this.getResources().getConfiguration().orientation;
        this.getResources().getConfiguration();

        // Hide the timestamp and codec size in landscape
        if (displayaOrientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            m_textview_timestamp.setVisibility(View.GONE);
            m_textview_timestamp_ms.setVisibility(View.GONE);
            m_textview_codecsize.setVisibility(View.GONE);

        }
        else
        {

            m_textview_timestamp.setVisibility(View.VISIBLE);
            m_textview_timestamp_ms.setVisibility(View.VISIBLE);
            m_textview_codecsize.setVisibility(View.VISIBLE);

        }

        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
    }

    /**
     * Each resume runs setupActivity(null), which reuses the quality stored in ServeurInfo by an
     * earlier choice. It then shows the SurfaceView so its surface can be created, and the
     * registered callback starts the display manager.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        Logger.v(getActivity().getApplicationContext(), "DISPLAY LIVE BUFFER", "Resume", ServeurInfo.getInstance().get_is_debug());
        Logger.e(false, "DISPLAY LIVE BUFFER", "onResume");

        setupActivity(null);
        m_surfaceview_live.setVisibility(View.VISIBLE);


        // A sound player left from before the pause is told to end, and the audio state is cleared.
        if(m_sound_player != null) {
            m_sound_player.setEnding();
            m_sound_player = null;
        }
        m_audio_playing = false;
        m_textview_audio_playing.setText("");
    }

    /**
     * Hides the SurfaceView and stops the display manager, but keeps the manager reference;
     * surfaceDestroyed is what clears it so the next surfaceCreated can build a new one.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        Logger.e(false, "DISPLAY LIVE BUFFER", "onPause");
        if(m_surfaceview_live != null) {
            m_surfaceview_live.setVisibility(View.INVISIBLE);
        }
        if(m_display_manager != null) {
            m_display_manager.onStop();
        }

    }

    /**
     * Switches to the stream named by a speed-dial label such as "Video2 - 1280x720". It stops the
     * running manager, hides the view, reruns setupActivity with the label and shows the view
     * again. A new manager comes only from surfaceCreated, which builds one only when
     * m_display_manager is null.
     */
    private void setQuality(String quality)
    {
        Logger.v(getActivity().getApplicationContext(), "DISPLAY", "Set quality", ServeurInfo.getInstance().get_is_debug());

        Logger.e(false, "DISPLAY", "setQuality");

        int ret_val = 0;
        View rootView = m_inflater.inflate(R.layout.activity_display_surface, m_container, false);

        set_progressbar_visible();

        if(m_display_manager != null)
        {
            // Stopped before the new setup so the old stream does not keep playing while the new
            // URL is prepared.
            m_display_manager.onStop();

            if(m_surfaceview_live != null) {
                m_surfaceview_live.setVisibility(View.INVISIBLE);
            }

        }

        DisplayMetrics metrics = new DisplayMetrics();
        this.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // setupActivity returns 1 on success and 0 when the chosen stream's codec or size is
        // unusable.
        ret_val = setupActivity(quality);

        m_surfaceview_live.setVisibility(View.VISIBLE);
        // The error dialog cannot be cancelled, so only its OK button closes it; with a return of
        // 0 no new callback was registered for the chosen stream.
        if(ret_val != 1)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            // Get the layout inflater
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflate and set the layout for the dialog
            View dialogView = inflater.inflate(R.layout.dialog_error, (ViewGroup) rootView.findViewById(R.id.layout_root));
            TextView textView = dialogView.findViewById(R.id.title);
            textView.setText(R.string.error);
            textView = dialogView.findViewById(R.id.text_error);
            textView.setText(R.string.stream_error);

            builder.setView(dialogView);
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id) {
                    Intent intent = new Intent();
                }
            });

            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    }

    /**
     * setupActivity
     * @param quality
     * @return 1 on success, 0 if the stream codec or size is invalid
     */
    private int setupActivity(String quality)
    {

        // Picks the stream, builds its URL and registers the surface callback that will start
        // playback. The stream id comes, in order, from a quality label given here or stored
        // earlier in ServeurInfo, then the camera's profiles, then m_stream_id from an earlier
        // setup, then the camera's first stream.
        Logger.e(false, "DISPLAY LIVE BUFFER", "setupActivity :: " + quality);

        Logger.v(getActivity().getApplicationContext(), "DISPLAY LIVE BUFFER", "Setup activity", ServeurInfo.getInstance().get_is_debug());

        // init
        ServeurInfo.getInstance().getUri();
        // Key, host, protocol and port are captured here and passed to the stream parser when the
        // surface is created.
        String key = ServeurInfo.getInstance().getConnectionKey();
        String _addr = ServeurInfo.getInstance().getServeur();
        String _proto = ServeurInfo.getInstance().getProtocol();
        String _port = ServeurInfo.getInstance().getPort();

        String _quality = quality;

        set_progressbar_visible();

        // Same lookup as in onCreateView; with no match the method skips all stream work and still
        // returns 1.
        Cameras camera = null;
        if(ServeurInfo.getInstance().getVxlist() != null)
        {
            for (VxCoreObject object : ServeurInfo.getInstance().getVxlist())
            {
                if(object instanceof Cameras)
                {
                    Cameras cam = (Cameras) object;
                    if(cam.getId() == m_camera_id)
                    {
                        camera = cam;
                    }
                }
            }
        }

        // Runs before the surface callback is built, so m_isPTZ is already true when
        // surfaceCreated chooses the video diff limit.
        if(camera != null && camera.isPtz())
        {
            set_ptz_listeners(camera);
        }

        String list_streams = null;
        String fps = null;

        // get the current level
        Logger.v(getActivity().getApplicationContext(), "DISPLAY LIVE BUFFER", "get quality", ServeurInfo.getInstance().get_is_debug());

        if(camera != null && camera.getProfiles() != null)
        {
            // With profiles present, a given quality is saved in ServeurInfo, so a later
            // setupActivity(null), as from onResume, picks it up again.
            if(camera.getProfiles().size() > 0)
            {
                if(_quality != null)
                {
                    ServeurInfo.getInstance().setQuality(_quality);
                }
                else
                {
                    if(ServeurInfo.getInstance().getQuality() != null)
                    {
                        _quality = ServeurInfo.getInstance().getQuality();
                    }
                }

                // With no quality at all, a MOBILE profile supplies both the stream id and the
                // fps.
                if(_quality == null)
                {
                    for (Profiles profile : camera.getProfiles())
                    {
                        if (profile.getProfile().compareTo("MOBILE") == 0)
                        {
                            list_streams = profile.getId();
                            fps = profile.getFps();
                        }
                    }
                }
                else
                {
                    // "Video2 - 1280x720" loses "Video" to become "2 - 1280x720", and splitting on
                    // " -" keeps "2". A label without "Video" leaves list_streams null, and the
                    // profile search below takes over.
                    if(_quality.contains("Video"))
                    {
                        list_streams = _quality.replace("Video", "").split(" -")[0];
                    }
                }
            }
            else
            {
                // Without profiles the label is parsed with no "Video" check; a result that is not
                // a number is turned into "-1" by the check in the stream loop.
                if(_quality != null)
                {
                    list_streams = _quality.replace("Video", "").split(" -")[0];
                }
            }

            if (camera != null)
            {

                if(list_streams == null)
                {
                    // Profiles are scanned in list order: a MOBILE profile always overrides, while
                    // WAN or LAN is taken only while nothing is chosen yet. For [LAN, WAN] this
                    // picks LAN, and for [WAN, LAN, MOBILE] it ends on MOBILE.
                    Logger.v(getActivity().getApplicationContext(), "DISPLAY LIVE BUFFER", "Profile size : " + camera.getProfiles().size(), ServeurInfo.getInstance().get_is_debug());

                    // Prefer the MOBILE profile, then WAN, then LAN
                    for(Profiles profiles:camera.getProfiles())
                    {
                        Logger.v(getActivity().getApplicationContext(), "DISPLAY LIVE BUFFER", "Profile : " + profiles.getProfile() + " : " + profiles.getId(), ServeurInfo.getInstance().get_is_debug());
                        if(profiles.getProfile().compareTo("MOBILE") == 0)
                        {
                            list_streams = profiles.getId();
                            fps = profiles.getFps();
                        }
                        else if (profiles.getProfile().compareTo("WAN") == 0 && list_streams == null)
                        {
                            list_streams = profiles.getId();
                            fps = profiles.getFps();
                        }
                        else if (profiles.getProfile().compareTo("LAN") == 0 && list_streams == null)
                        {
                            list_streams = profiles.getId();
                            fps = profiles.getFps();
                        }
                    }
                }
            }
        }

        // Falls back to the stream chosen by the last setup, so a camera with no profiles keeps
        // its stream across resumes.
        if(list_streams == null)
        {
            if(m_stream_id != -1) {
                list_streams = String.valueOf(m_stream_id);
            }
        }

        Logger.v(getActivity().getApplicationContext(), "DISPLAY LIVE BUFFER", "Stream : " + list_streams, ServeurInfo.getInstance().get_is_debug());

        if (camera != null)
        {
            String codec = null;
            String[] parts = null;
            int codec_index = -1;

            // The first stream's id is the next fallback; with no streams, "-1" makes the loop
            // below take every stream in turn.
            if(list_streams == null || list_streams.isEmpty())
            {
                if(camera.getStreams() != null && camera.getStreams().size() > 0)
                {
                    list_streams = String.valueOf(camera.getStreams().get(0).getId());
                }
                else
                {
                    list_streams = "-1";
                }
            }

            if (camera.getStreams() != null)
            {
                // Each stream is checked in turn. With a numeric id only the stream with that id
                // is taken; with "-1" every stream is taken, so the last one in the list wins and
                // each one also posts its codec size to the label.
                for(Stream streams:camera.getStreams())
                {
                    Logger.v(getActivity().getApplicationContext(), "DISPLAY LIVE BUFFER", "Streams size : " + camera.getStreams().size(), ServeurInfo.getInstance().get_is_debug());

                    try
                    {
                        // A non-numeric id, such as one parsed from an unexpected label, is
                        // replaced by "-1" before any comparison.
                        Integer.valueOf(list_streams);
                    }
                    catch (NumberFormatException e)
                    {
                        e.printStackTrace();
                        list_streams = "-1";
                    }

                    if(list_streams.compareTo("-1") != 0)
                    {
                        if (streams.getId() == Integer.valueOf(list_streams))
                        {
                            Logger.v(getActivity().getApplicationContext(), "DISPLAY LIVE BUFFER", "Stream " + list_streams + ": " + streams.getCodec() + " : " + streams.getCodecsize(), ServeurInfo.getInstance().get_is_debug());
                            codec = streams.getCodec();
                            parts = streams.getCodecsize().split("x");
                            // A size without two non-empty parts, e.g. "1280x", which splits into
                            // just ["1280"], ends setup with 0 before any callback is registered.
                            if(parts.length < 2 || parts[0].isEmpty() || parts[1].isEmpty())
                            {
                                return 0;
                            }
                            m_current_codecsize = streams.getCodecsize();
                            codec_index = streams.getId();
                            m_stream_id = streams.getId();
                        }
                    }
                    else
                    {
                        Logger.v(getActivity().getApplicationContext(), "DISPLAY LIVE BUFFER", "-1 Stream : " + streams.getCodec() + " : " + streams.getCodecsize(), ServeurInfo.getInstance().get_is_debug());
                        codec = streams.getCodec();
                        parts = streams.getCodecsize().split("x");
                        if(parts.length < 2 || parts[0].isEmpty() || parts[1].isEmpty())
                        {
                            return 0;
                        }
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    m_textview_codecsize.setText(streams.getCodecsize());
                                }
                            });
                        }

                        m_current_codecsize = streams.getCodecsize();
                        codec_index = streams.getId();
                        m_stream_id = streams.getId();
                    }
                }
            }

            // No matching stream : fall back to the first one
            if (codec_index == -1 && camera.getStreams() != null && !camera.getStreams().isEmpty())
            {
                // Reached when the id matched no stream: the first stream is used, with the same
                // size check.
                Stream streams = camera.getStreams().get(0);
                codec = streams.getCodec();
                parts = streams.getCodecsize().split("x");
                if(parts.length < 2 || parts[0].isEmpty() || parts[1].isEmpty())
                {
                    return 0;
                }
                m_current_codecsize = streams.getCodecsize();
                codec_index = streams.getId();
                m_stream_id = streams.getId();
            }

            // A null or empty codec ends setup with 0, since the decoder needs a codec name.
            if(codec != null)
            {
                if(codec.isEmpty())
                {
                    return 0;
                }
            }
            else
            {
                return 0;
            }

            // For stream 3 with codec MJPEG, fps "10" and camera 5, the result is
            // "/cgi-bin/camera?resolution=proxy3&fps=10&key=<key>&id=5". Other codecs get no fps
            // parameter.
            String url = "/cgi-bin/camera?resolution=proxy" + codec_index;
            if (fps != null)
            {
                String _codec = codec.toString();
                if (_codec.compareTo("MJPEG") == 0 && fps != null && !fps.isEmpty())
                {
                    url += "&fps=" + fps;
                }
                if(fps != null) {
                    if (!fps.isEmpty()) {
                        // m_fps changes only for a non-empty fps. The quality-label path never
                        // sets fps, so m_fps keeps the value of an earlier setup, or 0 at first.
                        m_fps = Integer.valueOf(fps);
                    }
                }
            }
            url += "&key=" + key;

            m_final_url = url + "&id=" + camera.getId();
            Logger.e(false, "DISPLAY LIVE BUFFER", "setupActivity :: playerView URL " + m_final_url);
            Logger.e(false, "DISPLAY LIVE BUFFER", "setupActivity :: fps : " + fps);

            try
            {
                String _code_str;
                if(codec != null) {
                    _code_str = codec.toString();
                }
                else {
                    _code_str = "";
                }

                // Server codec names are mapped to the names given to the parser and decoder:
                // MJPEG to mjpeg, MPEG4 to mpeg4, H.265 to hevc, and anything else to libx264.
                if (_code_str.compareTo("MJPEG") == 0)
                {
                    _code_str = "mjpeg";
                }
                else if (_code_str.compareTo("MPEG4") == 0)
                {
                    _code_str = "mpeg4";
                }
                else if (_code_str.compareTo("H.265") == 0)
                {
                    _code_str = "hevc";
                }
                else
                {
                    _code_str = "libx264";
                }

                // parts comes from the stream chosen above, so the codec size matches the codec
                // and URL.
                m_codec_width = Integer.valueOf(parts[0]);
                m_codec_height = Integer.valueOf(parts[1]);

                Logger.e(false, "DISPLAY LIVE BUFFER", "[INFO] setupActivity :: get codec size : " + m_codec_width + "x" + m_codec_height);

                DisplayMetrics metrics = new DisplayMetrics();
                this.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
                // Called after the codec size is known, because setDisplaySize divides by it.
                setDisplaySize(metrics.widthPixels, metrics.heightPixels);

                // get current viewgroup size
                ViewGroup.LayoutParams params = m_surfaceview_live.getLayoutParams();
                // The SurfaceView is resized to the fitted size before the surface exists, so the
                // surface is created at that size.
                params.width = m_display_width;
                params.height = m_display_height;
                m_surfaceview_live.setLayoutParams(params);

                Logger.e(false, "DISPLAY LIVE BUFFER", "[INFO] setupActivity :: addCallback");

                SurfaceHolder playerSurfaceHolder = m_surfaceview_live.getHolder();
                // Captured now and used later by surfaceCreated to build the manager and decoder.
                final Surface finalSurface = playerSurfaceHolder.getSurface();

                // Kept in a local because inside the anonymous callback "this" means the callback,
                // not the fragment.
                FragmentLiveBuffering listener = this;
                final String final__code_str = _code_str;

                // Only this callback starts playback. The manager is built when the surface exists
                // and torn down with the surface.
                m_surface_callback = new SurfaceHolder.Callback()
                {
                    @Override
                    public void surfaceCreated(final SurfaceHolder holder)
                    {

                        Logger.e(false, "DISPLAY LIVE BUFFER", "[INFO] setupActivity :: Start display manager : " + m_final_url);

                        // A manager is built only when the field is null, which surfaceDestroyed
                        // ensures; otherwise this callback starts nothing.
                        if(m_display_manager == null)
                        {
                            Logger.e(false, "DISPLAY LIVE BUFFER", "[INFO] setupActivity :: create display manager");
                            m_display_manager = new VXDisplayManager(m_progressbar, finalSurface);
                            m_display_manager.set_camera_id(m_camera_id);
                            Logger.e(false, "DISPLAY LIVE BUFFER",  "[INFO] setupActivity :: video buffer ms " + ServeurInfo.getInstance().get_video_buffer());
                            // Non-MJPEG, non-PTZ streams get the user's buffer from ServeurInfo as
                            // the diff limit, e.g. 500 for an H.264 fixed camera with a 500 ms
                            // setting; MJPEG or PTZ streams get 0.
                            if (!final__code_str.contains("mjpeg") && !m_isPTZ) {
                                m_display_manager.set_MAX_VIDEO_DIFF_MS(ServeurInfo.getInstance().get_video_buffer());
                            } else {
                                m_display_manager.set_MAX_VIDEO_DIFF_MS(0);
                            }
                            m_display_manager.setListener((VXDisplayManager.VXDisplayManagerListener) listener);
                            // The parser gets the connection parts captured at the start of
                            // setupActivity, the final URL and the mapped codec name.
                            m_display_manager.init_stream_parser(_proto, _addr, _port, m_final_url, false, false, final__code_str);

                            // A negative result from initDecoder means the manager is never
                            // started; only a log line records it, and the progress bar stays
                            // visible.
                            if(m_display_manager.initDecoder(finalSurface, holder, final__code_str, m_codec_width, m_codec_height, m_isPTZ, m_fps) < 0)
                            {
                                Logger.e(false, "DISPLAY LIVE BUFFER",  "[ERROR] setupActivity :: Init decoder");
                            }
                            else
                            {
                                m_display_manager.start();
                            }
                        }
                    }

                    @Override
                    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
                    {
                        Logger.e(false, "DISPLAY LIVE BUFFER",  "[INFO] surfaceChanged");
                    }

                    @Override
                    public void surfaceDestroyed(SurfaceHolder holder)
                    {
                        Logger.e(false, "DISPLAY LIVE BUFFER",  "[INFO] surfaceDestroyed");

                        // Stopping and clearing here lets the next surfaceCreated build a new
                        // manager for whatever stream was set up last.
                        if(m_display_manager != null)
                        {
                            m_display_manager.onStop();
                            m_display_manager = null;
                        }
                        if(m_surfaceview_live != null)
                        {
                            // Removed because every setupActivity registers a new callback, so
                            // this one is not reused.
                            m_surfaceview_live.getHolder().removeCallback(m_surface_callback);
                        }
                    }
                };

                SurfaceHolder holder = m_surfaceview_live.getHolder();
                holder.addCallback(m_surface_callback);

            } catch (NullPointerException e) {

                // A NullPointerException here only shows a toast; the method still returns 1.
                Toast.makeText(getActivity().getApplicationContext(), getString(R.string.stream_error), Toast.LENGTH_SHORT).show();

            }
        }

        return 1;
    }

    /**
     * Stores the screen size, then fits one side to the codec aspect ratio. m_codec_width and
     * m_codec_height must be set first. Synchronized so the four size fields change together.
     */
    public synchronized void setDisplaySize(int screen_width, int screen_height)
    {
        this.m_display_width = screen_width;
        this.m_display_height = screen_height;

        this.m_screen_width = screen_width;
        this.m_screen_height = screen_height;

        Logger.e(false, "DISPLAY LIVE BUFFER", "[INFO] setupActivity :: Display size : " + this.m_display_width + "x" + this.m_display_height);

        Logger.v(this.getContext(), "VIEW", "display width " + this.m_display_width, ServeurInfo.getInstance().get_is_debug());
        Logger.v(this.getContext(), "VIEW", "display height " + this.m_display_height, ServeurInfo.getInstance().get_is_debug());

        // Keep the codec aspect ratio
        if (screen_width < screen_height) {
            // Portrait keeps the width and derives the height: a 1080x2340 screen with 1920x1080
            // video gives height 1080/1920*1080 = 607.5, cast to 607, so 1080x607.
            this.m_display_height = (int) ((float)this.m_codec_height / this.m_codec_width * this.m_display_width);

        } else {
            // Landscape derives the width from the full height, then lowers the height by 100: a
            // 2340x1080 screen with 1280x720 video gives width 1280/720*1080 = 1920 and height
            // 980.
            this.m_display_width = (int) ((float)this.m_codec_width / this.m_codec_height * this.m_display_height);
            this.m_display_height = this.m_display_height - 100;
        }

    }

    /**
     * get_io_commands
     * @param camera_id
     * @return the IO commands of the camera, or null on error
     */
    private List<IOCommands> get_io_commands(int camera_id)
    {
        // Asks the API for the camera's IO commands. Returns null when there is no reply, when the
        // reply carries an error text, or when the fragment is detached.
        List<IOCommands> iocommands = null;

        // GET IO COMMANDS LIST
        JSONParser parser = new JSONParser();
        JSONObject json = parser.getJSONFromAPI(ServeurInfo.getInstance().getUri(),
                ServeurInfo.getInstance().getConnectionKey(),
                "GetIoCommands",camera_id, null);

        String json_err = null;
        if(json != null){
            json_err = parser.errorParse(json);
        }

        if (json != null && json_err == null && getActivity() != null)
        {
            //Now we need to use the parse class for getting the JSON data for our application.
            iocommands = parser.iocommands_parse(json);
        }

        return iocommands;
    }

    /**
     * getLastCameras
     */
    private ArrayList<VxCoreObject> getLastCameras()
    {
        // Rebuilds the shared camera list from one cameraslistarea reply. It maps each area's
        // camera ids onto the parsed cameras, collects cameras found in no area into an extra
        // area, then flattens all areas into one list stored in ServeurInfo. On failure it shows a
        // dialog whose OK finishes the activity, and it returns null.
        ArrayList<VxCoreObject> list_camera = null;

        // GET CAMERAS LIST
        JSONParser parser = new JSONParser();
        JSONObject json = parser.getJSONFromAPI(ServeurInfo.getInstance().getUri(), ServeurInfo.getInstance().getConnectionKey(), "cameraslistarea",0, null);

        String json_err = null;
        if(json != null){
            json_err = parser.errorParse(json);
        }

        // Any of no reply, an error text or a detached fragment counts as failure; only the dialog
        // needs the activity, so a detached fragment just returns null.
        if (json == null || json_err != null || getActivity() == null)
        {
            Logger.e(false, "LIVE CAMERA", "Disconnected message :: (jsonCameras != null) " + (json != null));

            if (getActivity() != null)
            {
                String __json_err = json_err;
                getActivity().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        String err_msg = null;

                        if (getActivity() != null)
                        {
                            if (__json_err != null)
                            {
                                // The error text is appended after the disconnected and error
                                // strings when the reply carried one.
                                err_msg = getString(R.string.str_disconnected) + getString(R.string.str_error) + __json_err;
                            }
                            else
                            {
                                err_msg = getString(R.string.str_disconnected);
                            }
                        }
                        // The dialog cannot be cancelled, so the only way out is OK, which closes
                        // the activity.
                        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());

                        // Get the layout inflater
                        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        // Inflate and set the layout for the dialog
                        View dialogView = inflater.inflate(R.layout.dialog_error, (ViewGroup) getActivity().findViewById(R.id.layout_root));

                        TextView textView = dialogView.findViewById(R.id.title);
                        textView.setText(R.string.error);
                        textView = dialogView.findViewById(R.id.text_error);
                        textView.setText(err_msg);

                        builder.setView(dialogView);
                        builder.setCancelable(false);
                        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                getActivity().finish();
                            }
                        });
                        builder.create().show();
                    }
                });
            }
        }
        else
        {
            //Now we need to use the parse class for getting the JSON data for our application.
            List<Areas> __areas = parser.ZoneParse(json, getActivity());
            // Areas and cameras are parsed from the same reply, so the ids in each area refer to
            // this camera list.
            List<Cameras> all_cameras = parser.CamerasParse(json);

            List<Cameras> no_areas_cameras = new ArrayList<>();

            List<String> cam_id_list = new ArrayList<>();

            try
            {
                // Loop on areas
                if (__areas != null)
                {
                    for (int i = 0; i < __areas.size(); i++)
                    {
                        JSONArray cam = __areas.get(i).getCamList();
                        // mapping cameras and areas
                        // boucle sur les camera_id
                        // correspondance camera_id
                        List<Cameras> areas_cameras = new ArrayList<>();

                        // Each id in an area adds every camera with that id and records the id as
                        // a string for the indexOf check below. Areas A with [1, 2] and B with
                        // [3], and cameras 1 to 4, give cam_id_list ["1","2","3"], leaving camera
                        // 4 unmapped.
                        for (int j = 0; j < cam.length(); j++)
                        {
                            for (int k = 0; k < all_cameras.size(); k++)
                            {
                                if (cam.getInt(j) == all_cameras.get(k).getId())
                                {
                                    areas_cameras.add(all_cameras.get(k));
                                    cam_id_list.add(String.valueOf(all_cameras.get(k).getId()));
                                }
                            }
                        }
                        __areas.get(i).setCamDisplayList(areas_cameras);
                    }
                }

                // Search non mapping cameras
                if (all_cameras != null)
                {
                    // Cameras whose id appears in no area are collected in order for the extra
                    // area.
                    for (int i = 0; i < all_cameras.size(); i++)
                    {
                        int ret = 0;
                        ret = cam_id_list.indexOf(String.valueOf(all_cameras.get(i).getId()));
                        if (ret == -1)
                        {
                            no_areas_cameras.add(all_cameras.get(i));
                        }
                    }
                } else {
                    all_cameras = new ArrayList<>();
                }

                // Gestion des cam sans zone
                if(no_areas_cameras.size() > 0)
                {
                    // The extra area takes the count of parsed areas as its id (2 in the example
                    // above), so it follows them; its name is set only while attached.
                    Areas __area = new Areas();
                    if(__areas != null)
                    {
                        __area.setId(__areas.size());
                    } else {
                        __area.setId(0);

                        __areas = new ArrayList<>();
                    }
                    if(getActivity() != null)
                    {
                        __area.setName(getString(R.string.str_no_area));
                    }

                    __area.setCamDisplayList(no_areas_cameras);
                    __areas.add(__area);
                }

                if(__areas == null)
                {
                    __areas = new ArrayList<>();
                }

                // Copy areas list in camera list
                ArrayList list_areas = new ArrayList();
                // Camera order follows area order, and a camera listed in two areas appears twice.
                // After each area, an area object at the end of the list is removed.
                for (int i = 0; i < __areas.size(); i++)
                {
                    for (int j = 0; j < __areas.get(i).getCamDisplayList().size(); j++)
                    {
                        list_areas.add(__areas.get(i).getCamDisplayList().get(j));
                    }
                    int lastPosition = list_areas.size() - 1;

                    if(lastPosition >= 0) {
                        if (((VxCoreObject)(list_areas.get(lastPosition))).isArea()) {
                            list_areas.remove(lastPosition);
                        }
                    }

                }

                list_camera = list_areas;

                // Other methods read the cameras from this shared list, not from the return value.
                ServeurInfo.getInstance().setVxlist(list_camera);

            } catch (JSONException e) {
                // A JSONException from reading an area's ids leaves the shared list unchanged and
                // returns null.
                e.printStackTrace();
            }
        }

        return list_camera;
    }

    /**
     * play_audio_stream
     */
    void play_audio_stream()
    {
        // Permission to the sound parameters
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.MODIFY_AUDIO_SETTINGS) != PackageManager.PERMISSION_GRANTED)
        {
            // The permission request does not wait for an answer; playback below starts either
            // way.
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.MODIFY_AUDIO_SETTINGS}, 0);
        }

        // The first call starts a SoundPlayer on a new thread and marks audio as playing; the next
        // call ends it. The field is set or cleared under the player's lock, the same lock the
        // start thread checks, so a stop that comes before the start thread runs wins.
        if(this.m_audio_playing == false) {
            m_textview_audio_playing.setText("Audio playing...");

            final FragmentLiveBuffering frag = this;
            final SoundPlayer player = new SoundPlayer(m_camera_id, frag, getContext());
            m_sound_player = player;

            Thread sound_thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // A tap that ended the player before this ran leaves nothing to start.
                    synchronized (player) {
                        if (m_sound_player == player)
                            player.onCreate();
                    }
                }
            });
            sound_thread.start();

            Logger.e(false,"CAMERAS", "Sound player set text");
            m_textview_audio_playing.setText("Audio playing...");
            // Inside this branch m_audio_playing was false, so this makes it true.
            m_audio_playing = m_audio_playing ? false : true;
        }
        else
        {
            if(m_sound_player != null)
            {
                final SoundPlayer player = m_sound_player;
                synchronized (player) {
                    // The field is cleared before setEnding, under the same lock, so a start
                    // thread that has not yet run sees the mismatch and does not call onCreate.
                    m_sound_player  = null;
                    player.setEnding();
                }
            }
            m_textview_audio_playing.setText("");
            // Inside this branch m_audio_playing was true, so this makes it false.
            m_audio_playing = m_audio_playing ? false : true;
        }
    }

    /**
     * set_ptz_listeners
     * @param camera
     */
    private void set_ptz_listeners(Cameras camera)
    {
        // Marks the camera as PTZ, loads the stored sensitivities for this server and login, and
        // wires the sensitivity bars, arrows, zoom buttons and preset button. It runs on every
        // setupActivity, so each call replaces the listeners set before.
        m_isPTZ = true;
        m_continuous_ptz = false;
        final String CameraId = String.valueOf(camera.getId());

        // Sensitivities are stored per server URI and login, so each account on each server keeps
        // its own values.
        m_ptz_sens = Favoris.get_ptz_sens_ptz(ServeurInfo.getInstance().getUri(), ServeurInfo.getInstance().getLogin(), getActivity().getApplicationContext());
        m_zoom_sens = Favoris.get_ptz_sens_zoom(ServeurInfo.getInstance().getUri(), ServeurInfo.getInstance().getLogin(), getActivity().getApplicationContext());

        // Sens PTZ
        m_sens_ptz_bar.setProgress(m_ptz_sens);
        getActivity().runOnUiThread(new Runnable()
        {
            public void run()
            {
                m_sens_ptz_textview02.setText(m_ptz_sens + "%");
            }
        });
        m_sens_ptz_bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b)
            {
                // Values below 10 are raised to 10, so progress 4 shows 10% and progress 40 shows
                // 40%. setProgress is called before the listener is attached, so the loaded value
                // is not clamped.
                if(i < 10)
                {
                    m_ptz_sens = 10;
                }
                else
                {
                    m_ptz_sens = i;
                }
                m_sens_ptz_textview02.setText(m_ptz_sens + "%");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {

            }
        });

        // Sens ZOOM
        m_sens_zoom_bar.setProgress(m_zoom_sens);
        getActivity().runOnUiThread(new Runnable()
        {
            public void run()
            {
                m_sens_zoom_textview02.setText(m_zoom_sens + "%");
            }
        });
        m_sens_zoom_bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b)
            {
                // Same clamp as the pan bar: anything below 10 becomes 10.
                if(i < 10)
                {
                    m_zoom_sens = 10;
                }
                else
                {
                    m_zoom_sens = i;
                }
                m_sens_zoom_textview02.setText(m_zoom_sens + "%");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {

            }
        });

        // Si PTZ relative
        if(m_relative_ptz)
        {
            // In the relative branch each arrow sends a fixed named move through post, such as
            // "upper" from m_ptzHaut or "right" from m_ptzDroite.
            m_ptzHaut.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    post("upper", CameraId);
                }
            });

            // ----------------------------------------------------------------
            m_ptzBas.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    post("lower", CameraId);
                }
            });

            // ----------------------------------------------------------------
            m_ptzGauche.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    post("left", CameraId);
                }
            });

            // ----------------------------------------------------------------
            m_ptzDroite.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    post("right", CameraId);

                }
            });

            // ----------------------------------------------------------------
            m_ptzPlus.setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    // With m_continuous_ptz true, press sends "0,0,25" and release sends "0,0,0",
                    // and the send indicator shows for as long as the button is held; otherwise
                    // each press sends one "zoomtele".
                    if(m_continuous_ptz)
                    {
                        if (event.getAction() == MotionEvent.ACTION_DOWN)
                        {
                            m_textPtzSend.setVisibility(View.VISIBLE);

                            postContinuous("0,0,25", String.valueOf(CameraId));
                        }


                        if (event.getAction() == MotionEvent.ACTION_UP)
                        {
                            postContinuous("0,0,0", String.valueOf(CameraId));
                            m_textPtzSend.setVisibility(View.INVISIBLE);
                        }
                    }
                    else
                    {
                        if (event.getAction() == MotionEvent.ACTION_DOWN)
                        {
                            post("zoomtele", CameraId);
                        }
                    }

                    // Returning false leaves the event to the button's own handling, so pressed
                    // states and clicks still work.
                    return false;
                }
            });

            // ----------------------------------------------------------------
            m_ptzMoins.setOnTouchListener(new View.OnTouchListener()
            {

                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    if(m_continuous_ptz)
                    {
                        if (event.getAction() == MotionEvent.ACTION_DOWN)
                        {

                            m_textPtzSend.setVisibility(View.VISIBLE);
                            postContinuous("0,0,-25", String.valueOf(CameraId));
                        }
                        if (event.getAction() == MotionEvent.ACTION_UP)
                        {
                            postContinuous("0,0,0", String.valueOf(CameraId));
                            m_textPtzSend.setVisibility(View.INVISIBLE);
                        }
                    }
                    else
                    {
                        if (event.getAction() == MotionEvent.ACTION_DOWN)
                        {
                            post("zoomwide", CameraId);
                        }


                    }

                    return false;
                }

            });
        }
        else // Si PTZ continu
        {
            // Each arrow builds its triple from m_ptz_sens at click time, so the bar's latest
            // value applies to the next click. With 25, m_ptzHaut sends "0,25,0", m_ptzBas
            // "0,-25,0", m_ptzGauche "-25,0,0" and m_ptzDroite "25,0,0".
            m_ptzHaut.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    postFakeContinuous("0," + m_ptz_sens + ",0", CameraId);
                }
            });

            // ----------------------------------------------------------------
            m_ptzBas.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    postFakeContinuous("0,-" + m_ptz_sens + ",0", CameraId);
                }
            });

            // ----------------------------------------------------------------
            m_ptzGauche.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    postFakeContinuous("-" + m_ptz_sens + ",0,0", CameraId);
                }
            });

            // ----------------------------------------------------------------
            m_ptzDroite.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    postFakeContinuous(m_ptz_sens + ",0,0", CameraId);
                }
            });

            // ----------------------------------------------------------------
            m_ptzPlus.setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {

                    if (event.getAction() == MotionEvent.ACTION_DOWN)
                    {
                        Logger.e(false,"CAMERAS", "postFakeContinuous : " + m_zoom_sens);
                        // The zoom speed is m_zoom_sens at the moment of the press, sent as text;
                        // true makes postContinuousZoom show the send indicator.
                        postContinuousZoom("zoomtele", String.valueOf(m_zoom_sens), String.valueOf(CameraId), true);
                    }

                    return false;
                }
            });

            // ----------------------------------------------------------------
            m_ptzMoins.setOnTouchListener(new View.OnTouchListener()
            {

                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    if (event.getAction() == MotionEvent.ACTION_DOWN)
                    {
                        postContinuousZoom("zoomwide", String.valueOf(m_zoom_sens), String.valueOf(CameraId), true);
                    }

                    return false;
                }
            });
        }

        // PTZ presets : load them and set the presets dialog
        new Thread(
                new Runnable() {
                    // Loads presets off the UI thread, once per fragment, since m_preset is kept
                    // after the first load. If the list is non-empty, the preset button opens a
                    // dialog of preset names. Choosing one posts that index on another thread,
                    // with the indicator shown meanwhile and a toast on VXException.
                    public void run()
                    {
                        int cam_id = camera.getId();
                        final String camId = String.valueOf(cam_id);
                        if(getActivity() != null) {
                            if (m_preset == null) {
                                m_preset = new PtzPreset();
                                m_preset.getPreset(camId);
                                if (m_preset != null && m_preset.getPresetList() != null && m_preset.getPresetList().length > 0) {
                                    if (getActivity() != null) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            public void run() {}
                                        });
                                    }
                                } else {
                                    if (getActivity() != null) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            public void run() {}
                                        });
                                    }
                                }
                            }
                        }
                        // Also reached when m_preset already existed, so a later setup rewires the
                        // preset button from the cached list.
                        if(m_preset.getPresetList() != null)
                        {
                            if(m_preset.getPresetList().length > 0 && getActivity() != null)
                            {
                                getActivity().runOnUiThread(new Runnable() {
                                    public void run() {}
                                });

                                // One builder serves every click; setItems replaces its item list
                                // each time before the dialog is created.
                                final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                m_ptzfavoris.setOnClickListener(new View.OnClickListener()
                                {
                                    @Override
                                    public void onClick(View v)
                                    {
                                        builder.setTitle("Preset PTZ");
                                        builder.setItems(m_preset.getPresetList(), new DialogInterface.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(DialogInterface dialog, final int which)
                                            {
                                                new Thread(
                                                        new Runnable() {
                                                            public void run() {
                                                                if(getActivity() != null) {
                                                                    getActivity().runOnUiThread(new Runnable() {
                                                                        public void run() {
                                                                            m_textPtzSend.setVisibility(View.VISIBLE);
                                                                        }
                                                                    });

                                                                    try {
                                                                        // which is the position of the chosen name in
                                                                        // getPresetList, passed as the preset index.
                                                                        m_preset.postPreset(which, camId);
                                                                    } catch (VXException e) {
                                                                        show_ptz_error();
                                                                    }

                                                                    if(getActivity() != null)
                                                                    getActivity().runOnUiThread(new Runnable() {
                                                                        public void run() {
                                                                            m_textPtzSend.setVisibility(View.INVISIBLE);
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
                    }
                }).start();
    }

    /**
     * post
     * @param type
     * @param cameraid
     */
    private void post(final String type, final String cameraid)
    {
        // Sends one named PTZ move, such as "upper" or "zoomtele", on a new thread so the UI is
        // not blocked. m_textPtzSend is shown before and hidden after, and a VXException becomes a
        // toast through show_ptz_error. Each call starts its own thread, so quick taps run side by
        // side.
        new Thread(
                new Runnable() {
                    public void run() {
                        if(getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    m_textPtzSend.setVisibility(View.VISIBLE);
                                }
                            });
                        }

                        try {
                            HttpRequest.getInstance().postPtzValue(ServeurInfo.getInstance().getUri(), type, cameraid);
                        } catch (VXException e) {
                            show_ptz_error();
                        }

                        if(getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    m_textPtzSend.setVisibility(View.INVISIBLE);
                                }
                            });
                        }
                    }
                }).start();
    }

    /**
     * postFakeContinuous
     * @param send_point
     * @param cameraid
     */
    private void postFakeContinuous(final String send_point, final String cameraid)
    {
        // Same pattern as post, but sends a numeric triple such as "0,25,0" built by the arrow
        // listeners.
        new Thread(
                new Runnable() {
                    public void run() {
                        if(getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    m_textPtzSend.setVisibility(View.VISIBLE);
                                }
                            });
                        }

                        try {
                            HttpRequest.getInstance().postFakeContinuousPtzValue(ServeurInfo.getInstance().getUri(), send_point, cameraid);
                        } catch (VXException e) {
                            show_ptz_error();
                        }

                        if(getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    m_textPtzSend.setVisibility(View.INVISIBLE);
                                }
                            });
                        }
                    }
                }).start();
    }

    /**
     * postContinuousZoom
     * @param move
     * @param speed
     * @param cameraid
     * @param isFakePTZ
     */
    private void postContinuousZoom(final String move, final String speed, final String cameraid, boolean isFakePTZ)
    {
        // Sends a named zoom with a speed, e.g. "zoomtele" with "25". The send indicator is shown
        // and hidden only when isFakePTZ is true, which every caller here passes; the flag also
        // goes to the request.
        new Thread(
                new Runnable() {
                    public void run() {
                        if(isFakePTZ) {
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    public void run() {
                                        m_textPtzSend.setVisibility(View.VISIBLE);
                                    }
                                });
                            }
                        }

                        try {
                            HttpRequest.getInstance().postContinuousZoomValue(ServeurInfo.getInstance().getUri(), move, speed, cameraid, isFakePTZ);
                        } catch (VXException e) {
                            show_ptz_error();
                        }

                        if(isFakePTZ) {
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    public void run() {
                                        m_textPtzSend.setVisibility(View.INVISIBLE);
                                    }
                                });
                            }
                        }
                    }
                }).start();
    }

    /**
     * postContinuous send the PTZ information in a thread
     *
     * @param send_point
     */
    private void postContinuous(final String send_point, final String cameraid)
    {
        // Sends a numeric move without touching the indicator, since the touch listeners show it
        // on press and hide it on release. Press and release each start their own thread.
        m_continuous_thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try
                {
                    HttpRequest.getInstance().postContinuousPtzValue(ServeurInfo.getInstance().getUri(), send_point, cameraid);
                }
                catch(VXException e)
                {
                    show_ptz_error();
                }
            }
        });

        m_continuous_thread.start();
    }

    /**
     * setToastText
     *
     * @param value
     */
    public void setToastText(final String value)
    {
        // The activity is read once, so a detach after the check cannot turn it null inside the
        // posted toast. Safe to call from any thread, as the toast is posted to the UI thread.
        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(activity, value, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Called from request threads after a VXException; nothing is shown once the fragment is
     * detached.
     */
    private void show_ptz_error()
    {
        Context context = getContext();
        if (context != null) {
            setToastText(context.getString(R.string.str_error_ptz_error));
        }
    }

    /**
     * Stops the manager and ends the sound player but keeps both references; onResume later ends
     * the player again and drops it.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        Logger.v(getActivity().getApplicationContext(), "DISPLAY LIVE BUFFER", "On Stop", ServeurInfo.getInstance().get_is_debug());
        Logger.e(false, "DISPLAY LIVE BUFFER", "On Stop");

        if(m_display_manager != null)
        {
            m_display_manager.onStop();
        }

        if(m_sound_player != null)
        {
            m_sound_player.setEnding();
        }
    }

    /**
     * Only logs; the manager and player are stopped earlier, in onStop.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        Logger.v(getActivity().getApplicationContext(), "DISPLAY LIVE BUFFER", "On Destroy", ServeurInfo.getInstance().get_is_debug());

        Logger.e(false, "DISPLAY LIVE BUFFER", "On Destroy");

    }
    /**
     * The manager set up in surfaceCreated reports frames here. The first frame hides the progress
     * bar, and the byte rate ends up in the codec size label through set_codecsize_and_timestamp.
     */
    @Override
    public void onFrameDisplay(String timestamp, String byte_rate) {
        set_progressbar_invisible();
        set_codecsize_and_timestamp(timestamp, byte_rate);
    }
}
