/*
 * Plays back the recorded video of one alarm on a SurfaceView. onCreateView reads the alarm,
 * camera, start time, codec and resolution arguments, and onActivityCreated calls setupActivity.
 * setupActivity builds the stream URL from the ServeurInfo settings, sizes the surface from the
 * codec resolution and the screen, and registers a SurfaceHolder callback. When the surface is
 * created, that callback builds a VXDisplayManager, sets up its stream parser and decoder, and
 * starts it; each frame comes back through onFrameDisplay to update the timestamp label.
 * m_display_manager and m_surface_callback are null while no stream is set up: onStop stops the
 * manager, surfaceDestroyed clears both fields, and onStart rebuilds them.
 */
package com.melnevan.vxmobility.fragments.alarmes;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;

import com.melnevan.vxmobility.R;
import com.melnevan.vxmobility.fragments.display.buffering.VXDisplayManager;
import com.melnevan.vxmobility.vxobjects.Logger;
import com.melnevan.vxmobility.vxobjects.ServeurInfo;
import com.melnevan.vxmobility.vxobjects.json.JSONParser;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 *  Fragment playing the recorded video of an alarm
 * */
public class FragmentAlarmeVideo extends Fragment implements VXDisplayManager.VXDisplayManagerListener
{
    /**
     * Alarm number from the "alarm" argument, sent as the alarm parameter of the stream URL; it
     * stays 0 when the argument is missing.
     */
    private int alarmID;
    /**
     * Start time from the "timeID" argument, expected as yyyyMMddHHmmss and sent unchanged as the
     * starttime parameter.
     */
    private String timeID;
    private String associatedCam;

    /**
     * Codec name matched case-sensitively against "MJPEG", "MPEG4" and "H.265"; any other
     * non-empty value selects libx264.
     */
    private String codec;
    /**
     * Resolution as "WIDTHxHEIGHT", for example "1280x720"; setupActivity returns 0 when it is
     * null or empty.
     */
    private String resolution;
    private String fps;
    private String seconds;
    private String size;

    private MenuItem quality_button = null;
    /**
     * Menu whose item title setupActivity reads when it is given a menu item id other than -1.
     */
    private Menu menu_quality = null;

    /**
     * itemSelected waits until this thread is no longer alive before it sets up a new stream.
     */
    private Thread playerview_thread = null;
    /**
     * Reset to false in onCreateView; when true, onActivityCreated shows the disconnection dialog
     * instead of starting playback.
     */
    private boolean disconnected;

    /**
     * Its layout params are cast to CoordinatorLayout.LayoutParams, so its parent must be a
     * CoordinatorLayout.
     */
    private RelativeLayout layout_record_global = null;
    /**
     * The container and inflater from onCreateView are kept so that itemSelected can inflate
     * layouts later.
     */
    private ViewGroup container;
    private LayoutInflater inflater;

    /**
     * Created in surfaceCreated and set back to null in surfaceDestroyed; the lifecycle methods
     * test it for null before they stop it.
     */
    private VXDisplayManager 	m_display_manager = null;

    /**
     * Set by setupActivity and read later inside surfaceCreated, which runs only once the surface
     * exists.
     */
    private String	 m_final_url = null;

    private TextView 	m_textview_timestamp = null;
    private SurfaceView m_surfaceview_sequence = null;
    public  ProgressBar m_progressbar = null;

    /**
     * Surface size worked out by setDisplaySize; m_screen_width and m_screen_height keep the
     * unadjusted screen size.
     */
    private int			m_display_width = 0;
    private int			m_display_height = 0;
    private int			m_screen_width;
    private int			m_screen_height;
    /**
     * Parsed from resolution in setupActivity; both stay 0 until then.
     */
    private int			m_codec_width = 0;
    private int			m_codec_height = 0;
    private int			m_stream_id = -1;
    private JSONParser parser;
    /**
     * Passed to the display manager through set_camera_id.
     */
    private int 	m_camera_id;

    // Callback we define ourself
    private SurfaceHolder.Callback  m_surface_callback;

    /**
     * Shows the frame timestamp, or the buffering or error message, on the UI thread
     * @param timestamp : stream's image timestamp
     * @param codecsize : stream's video codec size
     */
    public void set_codecsize_and_timestamp(final String timestamp, final String codecsize)
    {
        // Once the fragment has no activity the update is dropped, since the label can only be
        // changed on the activity's UI thread.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // An error keeps the label empty and shows both strings in a long toast.
                    if (timestamp.contains("ERROR"))
                    {
                        m_textview_timestamp.setText("");
                        Toast.makeText(getActivity().getApplicationContext(), timestamp + " " + codecsize, Toast.LENGTH_LONG).show();
                    }
                    else if (timestamp.contains("BUFFERING"))
                    {
                        // While buffering, the second argument carries the text to show instead of
                        // a codec size.
                        m_textview_timestamp.setText(codecsize);
                    }
                    else
                    {
                        // A 17-digit stamp in yyyyMMddHHmmssSSS order is parsed, then rendered
                        // with dashes and colons plus milliseconds, for example "yyyy-MM-dd
                        // HH:mm:ss.SSS".
                        SimpleDateFormat dfParsing = new SimpleDateFormat("yyyyMMddHHmmssSSS");
                        SimpleDateFormat dfDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                        SimpleDateFormat dfMillis = new SimpleDateFormat("SSS");

                        try {
                            // The formatted date contains no '%', so String.format returns it
                            // unchanged.
                            String dateString = String.format(dfDate.format(dfParsing.parse(timestamp)));
                            String millisString = String.format(dfMillis.format(dfParsing.parse(timestamp)));

                            m_textview_timestamp.setText(dateString);

                        } catch (ParseException e) {
                            e.printStackTrace();
                        } catch( NullPointerException e ) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    /**
     * Puts text on the timestamp label as it is, on the UI thread; null text leaves the label
     * unchanged, and nothing happens once the fragment has no activity.
     */
    public void set_timestamp(final String text)
    {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SimpleDateFormat dfDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                    SimpleDateFormat dfHour = new SimpleDateFormat("HH:mm:ss.SSS");
                    try {
                        if (text != null) {

                            m_textview_timestamp.setText(text);
                        }

                    } catch( NullPointerException e ) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Left empty without calling super, so visibility hints sent to this fragment are discarded.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {

    }

    /**
     * Overriden function executed at the beginning of the view generation
     * @param inflater : Inflater for the view
     * @param container : Parent container of the view
     * @param savedInstanceState : Default state of the view
     * @return The view
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Lets this fragment take part in the activity's options menu.
        setHasOptionsMenu(true);

        // Without arguments, codec and resolution stay null, so setupActivity returns 0 and the
        // stream error dialog is shown.
        if (getArguments() != null) {

            alarmID = getArguments().getInt("alarm");
            associatedCam = getArguments().getString("camera");
            timeID = getArguments().getString("timeID");

            codec = getArguments().getString("codec");
            resolution = getArguments().getString("resolution");
            fps = getArguments().getString("fps");
            seconds = getArguments().getString("seconds");
            size = getArguments().getString("size");

        }

        this.inflater = inflater;
        this.container = container;

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.detail_fragment_alarme_video, container, false);

        layout_record_global = view.findViewById(R.id.layout_record_global);


        m_textview_timestamp = view.findViewById(R.id.textview_timestamp);
        m_progressbar = view.findViewById(R.id.marker_progress);

        disconnected = false;

        Logger.v(getActivity().getApplicationContext(), "DISPLAY","Create Parser", ServeurInfo.getInstance().get_is_debug());
        parser = new JSONParser();

        Logger.v(getActivity().getApplicationContext(), "DISPLAY","get Extra Bundle", ServeurInfo.getInstance().get_is_debug());

        Logger.v(getActivity().getApplicationContext(), "DISPLAY","Init powerManager", ServeurInfo.getInstance().get_is_debug());

        PowerManager pm = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);


        // Keeps the screen on during playback, only while this fragment's view is shown.
        view.setKeepScreenOn(true);


        m_surfaceview_sequence = view.findViewById(R.id.surfaceView_sequence);

        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        return view;
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // surfaceDestroyed dropped the display manager and its callback: set them up again
        if (m_surface_callback == null && m_surfaceview_sequence != null)
        {
            // onStop hid the surface view; making it visible again gives it a new surface, which
            // fires surfaceCreated on the new callback. On the first start, onActivityCreated has
            // already registered a callback, so the null check keeps a second one from being
            // added.
            m_surfaceview_sequence.setVisibility(View.VISIBLE);
            // -1 means no menu choice, so the stream uses the alarm's own codec and resolution.
            setupActivity(-1);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        if (!disconnected) {
            // setupActivity returns 0 when codec or resolution is missing. A NullPointerException
            // inside it shows a toast but still returns 1, so no dialog is shown in that case.
            int set_activity_ret = setupActivity(-1);
            if (set_activity_ret != 1)
            {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
                dialogBuilder.setMessage("Stream error.").setTitle("Error");
                dialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The button has no action of its own; clicking it only closes the dialog.
                        new Intent();//close the dialog, nothing to do here
                    }
                });

                AlertDialog alert = dialogBuilder.create();
                alert.show();
            }
        }
        else
        {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
            dialogBuilder.setMessage("You have been disconnected.").setTitle("Error");
            dialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    new Intent();//close the dialog, nothing to do here
                }
            });
            AlertDialog alert = dialogBuilder.create();
            alert.show();
        }

        // 145 px is used when the theme does not resolve actionBarSize; otherwise the theme's
        // value is converted to pixels.
        int actionBarHeight = 145;
        TypedValue tv = new TypedValue();
        if (getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());

        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) layout_record_global.getLayoutParams();
        // Top margin of 5 px and a bottom margin of one action-bar height around the whole record
        // layout.
        params.setMargins(0, 5, 0, actionBarHeight);
        layout_record_global.setLayoutParams(params);
    }

    /**
     * Restarts the stream for a chosen menu item: stops the current manager and hides the surface,
     * waits for the player thread, then calls setupActivity with the item id.
     */
    private void itemSelected(int menu_item_id)
    {
        // Stop stream if is is already running
        if (m_display_manager != null) {
            m_display_manager.onStop();

            if( m_surfaceview_sequence != null )
            {
                m_surfaceview_sequence.setVisibility(View.INVISIBLE);
            }
        }
        if (playerview_thread != null) {
            // Polls every 500 ms and blocks the calling thread until the player thread ends.
            while (playerview_thread.isAlive()) {
                try {
                    java.lang.Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        // This view is inflated only as the root used to look up layout_root for the error dialog
        // below.
        View view = inflater.inflate(R.layout.activity_display, container, false);

        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        playerview_thread = null;

        Logger.e(false, "DISPLAY SEQ BUFFER", "setup activity");

        int setup_activity_ret = setupActivity(menu_item_id);

        // The dialog uses the custom error layout and cannot be cancelled, so it closes only
        // through OK.
        if (setup_activity_ret != 1) {

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());

            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.dialog_error, (ViewGroup) view.findViewById(R.id.layout_root));

            TextView text = (TextView) layout.findViewById(R.id.title);
            text.setText(R.string.error);

            text = (TextView) layout.findViewById(R.id.text_error);
            text.setText(R.string.stream_error);


            dialogBuilder.setView(layout);
            dialogBuilder.setCancelable(false);
            dialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    new Intent();//close the dialog, nothing to do here
                }
            });

            AlertDialog alert = dialogBuilder.create();
            alert.show();
        }

    }

    /**
     * Fits the surface to the codec's aspect ratio. In portrait the width is kept: screen
     * 1080x1920 with codec 1920x1080 gives height (1080/1920)*1080 = 607. In landscape the height
     * is kept to compute the width, then 100 px are taken off the height: screen 1920x1080 with
     * codec 1280x720 gives width 1920 and height 980. While the codec sizes are still 0, the float
     * 0/0 is NaN, which casts to 0.
     */
    public synchronized void setDisplaySize( int width, int height )
    {
        m_display_width = width;
        m_display_height = height;

        m_screen_width = m_display_width;
        m_screen_height = m_display_height;

        Logger.e(false, "DISPLAY SEQ BUFFER", "[INFO] setupActivity :: Display size : " + m_display_width + "x" + m_display_height);
        Logger.v(getContext(), "DISPLAY SEQ BUFFER","display width "+ m_display_width, ServeurInfo.getInstance().get_is_debug());
        Logger.v(getContext(), "DISPLAY SEQ BUFFER","display height "+ m_display_height, ServeurInfo.getInstance().get_is_debug());

        if( m_display_width < m_display_height)
        {
            m_display_height = (int) (((float) m_codec_height / (float) m_codec_width) * (float) m_display_width);
        }
        else
        {
            m_display_width = (int) (((float) m_codec_width / (float) m_codec_height) * (float) m_display_height);
            m_display_height = m_display_height - 100;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Only the size fields change here; the surface's layout params take them the next time
        // setupActivity runs.
        setDisplaySize( metrics.widthPixels, metrics.heightPixels );
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Stop stream if is is already running
        if (m_display_manager != null)
        {
            // Same teardown as onStop: stops the manager and hides the surface.
            m_display_manager.onStop();

            if( m_surfaceview_sequence != null )
            {
                m_surfaceview_sequence.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Stop stream if is is already running
        if (m_display_manager != null)
        {
            // Hiding the view releases its surface, so surfaceDestroyed clears the manager and the
            // callback, and onStart builds them again.
            m_display_manager.onStop();

            if( m_surfaceview_sequence != null )
            {
                m_surfaceview_sequence.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Returns 0 when resolution or codec is missing and 1 otherwise. On success the surface is
     * sized and a callback is registered; the stream itself starts only when that callback sees
     * the surface created.
     */
    private int setupActivity( int menu_item_id )
    {
        String codec = this.codec;
        if (resolution == null || resolution.isEmpty()) return 0;
        // "1280x720" splits into ["1280", "720"], which give the codec width and height below.
        String[] splitted = resolution.split("x");
        ServeurInfo.getInstance().getUri();

        final String serveur = ServeurInfo.getInstance().getServeur();
        final String proto = ServeurInfo.getInstance().getProtocol();
        final String port = ServeurInfo.getInstance().getPort();
        String key = ServeurInfo.getInstance().getConnectionKey();
        String resol_idStr = null;

        if( menu_item_id != -1 )
        {
            // The title of the chosen menu item; it is cut down below to the part before " -".
            resol_idStr = menu_quality.findItem(menu_item_id).getTitle().toString();
        }

        m_progressbar.setVisibility(View.VISIBLE);

        if (resol_idStr != null) {

            // For example, a title "Video 2 - HD" becomes " 2 - HD", and the part before " -" is "
            // 2".
            resol_idStr = resol_idStr.replace("Video", "");
            String[] resol_idStr_splitted = resol_idStr.split(" -");
            resol_idStr = resol_idStr_splitted[0];
            Logger.e(false, "DISPLAY SEQ BUFFER", "idStream : " + resol_idStr);

        }

        if( codec == null || codec.isEmpty() ) return 0;

        // Build the alarm stream URL
        String url = "/cgi-bin/vxstreammptvideo?key="+key;
        url += "&alarm="+alarmID;
        SimpleDateFormat timestampSDF = new SimpleDateFormat("yyyyMMddHHmmss");

        String virtualTimeID = timeID;
        try {
            // timeID is parsed as yyyyMMddHHmmss and moved back 3 seconds, for example a time part
            // 120002 becomes 115959; if parsing fails, virtualTimeID stays equal to timeID.
            Date date = timestampSDF.parse(timeID);
            Calendar c = Calendar.getInstance();
            c.setTime(date);
            c.add(Calendar.SECOND, -3);

            virtualTimeID = timestampSDF.format(c.getTime());

        } catch (ParseException e) {
            e.printStackTrace();
        }

        // The result has the form /cgi-bin/vxstreammptvideo?key=K&alarm=N&starttime=T, with T the
        // unshifted timeID.
        url += "&starttime="+timeID;

        Logger.e(false, "DISPLAY SEQ BUFFER","URL : "+url);

        m_final_url = url;



        // Retrieve video codec

        try {

            final String _code_str;
            // Maps the codec name to the decoder name passed to init_stream_parser and
            // initDecoder.
            if (codec.compareTo("MJPEG") == 0) {
                _code_str = "mjpeg";
            } else if (codec.compareTo("MPEG4") == 0) {
                _code_str = "mpeg4";
            } else if (codec.compareTo("H.265") == 0) {
                _code_str = "hevc";
            } else {
                _code_str = "libx264";
            }

            // A resolution without an 'x', or with parts that are not numbers, throws here; only a
            // NullPointerException is caught below.
            m_codec_width = Integer.valueOf(splitted[0]);
            m_codec_height = Integer.valueOf(splitted[1]);

            Logger.e(false, "DISPLAY SEQ BUFFER", "[INFO] setupActivity :: get codec size : " + m_codec_width + "x" + m_codec_height );

            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

            // Uses the current screen metrics and the codec size just parsed to work out the
            // surface dimensions.
            setDisplaySize( metrics.widthPixels, metrics.heightPixels );
            ViewGroup.LayoutParams layout_params = m_surfaceview_sequence.getLayoutParams();

            layout_params.width  = m_display_width;
            layout_params.height = m_display_height;

            m_surfaceview_sequence.setLayoutParams(layout_params);

            Logger.e(false, "DISPLAY SEQ BUFFER", "[INFO] setupActivity :: addCallback");


            // This Surface object is captured by the callback and handed to the manager and
            // decoder when surfaceCreated fires.
            SurfaceHolder h = m_surfaceview_sequence.getHolder();
            final Surface surface = h.getSurface();

            // Inside the anonymous callback, this would refer to the callback, so the fragment is
            // captured here to be registered as the frame listener.
            final FragmentAlarmeVideo listener = this;

            m_surface_callback =
                    new SurfaceHolder.Callback() {
                        @Override
                        public void surfaceCreated(SurfaceHolder holder) {
                            Logger.e(false, "DISPLAY SEQ BUFFER","[INFO] setupActivity :: Start display manager : " + m_final_url );
                            // The null check keeps a second surfaceCreated from starting a second
                            // manager over the first one.
                            if (m_display_manager == null) {
                                m_display_manager = new VXDisplayManager(m_progressbar, surface);
                                m_display_manager.set_camera_id(m_camera_id);
                                m_display_manager.set_MAX_VIDEO_DIFF_MS(0);
                                m_display_manager.setListener(listener);

                                m_display_manager.init_stream_parser(proto, serveur, port, m_final_url, false, false, _code_str);

                                int result = m_display_manager.initDecoder(surface, holder, _code_str,
                                        m_codec_width, m_codec_height, false, -1);

                                // On a decoder failure the manager is left assigned but never
                                // started, so a later surfaceCreated does not retry until
                                // surfaceDestroyed clears it.
                                if( result < 0 )
                                {
                                    Logger.e(false, "DISPLAY SEQ BUFFER", "[ERROR] setupActivity :: Init decoder");
                                    return;
                                }

                                // Launch display manager
                                m_display_manager.start();
                            }
                        }

                        @Override
                        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                            Logger.e(false, "DISPLAY SEQ BUFFER", "[INFO] surfaceChanged");
                        }

                        @Override
                        public void surfaceDestroyed(SurfaceHolder holder) {
                            Logger.e(false, "DISPLAY SEQ BUFFER", "[INFO] surfaceDestroyed");
                            // Stops and drops the manager, then unregisters this callback. A null
                            // m_surface_callback is the sign onStart checks to set everything up
                            // again.
                            m_display_manager.onStop();
                            m_display_manager = null;
                            m_surfaceview_sequence.getHolder().removeCallback(m_surface_callback);
                            m_surface_callback = null;
                        }
                    };

            h.addCallback(m_surface_callback);

        } catch (NullPointerException e) {
            Toast.makeText(getActivity().getApplicationContext(), getString(R.string.stream_error), Toast.LENGTH_SHORT).show();
        }

        return 1;
    }

    /**
     * Called by the display manager for each frame or status message; it forwards to the method
     * that updates the label on the UI thread.
     */
    @Override
    public void onFrameDisplay(String timestamp, String codesize)
    {
        set_codecsize_and_timestamp(timestamp, codesize);
    }
}
