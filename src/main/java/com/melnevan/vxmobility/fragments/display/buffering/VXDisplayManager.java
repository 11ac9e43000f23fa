/*
 * Plays a camera stream that a VXStreamParser delivers frame by frame through onDataRecv. Each
 * frame is either shown at once or kept in a jitter list that this thread plays back at an
 * adaptive rate. H.264-style streams are decoded by VXMediaDecoder, and MJPEG frames are decoded
 * with BitmapFactory and drawn scaled onto the SurfaceHolder canvas. In buffered mode, run repeats
 * remove_over_frames and buffering_calculation: the second picks the frame whose id follows the
 * last one shown and tunes the rate so that frame's index stays near the middle of the list.
 * onFrameRendered reports the render time, which vxsleep uses to shorten the next wait.
 * set_MAX_VIDEO_DIFF_MS must precede init_stream_parser to turn buffering on, and
 * init_stream_parser must precede start, because run starts the parser it creates.
 */
package com.melnevan.vxmobility.fragments.display.buffering;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.MediaCodec;
import android.os.Handler;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ProgressBar;

import com.melnevan.vxmobility.vxobjects.Logger;
import com.melnevan.vxmobility.vxobjects.UndecodedFrame;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Only buffered playback runs on this thread; in direct mode run just starts the parser, and
 * frames are shown inside onDataRecv on the thread that calls it.
 */
public class VXDisplayManager extends Thread implements VXStreamParser.VXStreamParserDataListener, MediaCodec.OnFrameRenderedListener
{


    /**
     * Must be set before frames or errors arrive, because error and every display path call
     * m_listener without a null check.
     */
    public void setListener(VXDisplayManagerListener listener) {
        m_listener = listener;
    }

    /**
     * Carries both frame info and status: for status messages the first argument is "BUFFERING" or
     * "ERROR : " and the text is passed in the resolution slot.
     */
    public interface  VXDisplayManagerListener {

        public void onFrameDisplay(String timestamp, String resolution);

    }
    private VXDisplayManagerListener  m_listener;
    private VXStreamParser m_parser = null;
    private VXMediaDecoder m_media_decoder = null;
    private ProgressBar m_progressbar = null;
    private SurfaceHolder m_holder = null;
    /**
     * Written by set_stop and onStop from other threads; volatile so the playback loop and the
     * wait in send_frame see the change.
     */
    private volatile boolean m_stop_thread = false;
    /**
     * In the shown code, a pause only makes send_frame stop waiting for the previous frame to
     * render; the playback loop keeps running.
     */
    private volatile boolean m_pause_thread = false;
    private boolean m_is_buffering = true; //first buffering
    public boolean m_thread_stopped = false;
    private boolean m_do_vxsleep = false;
    /**
     * A no-argument Handler binds to the looper of the thread that builds this object, so the
     * per-second reset runnable runs there and not on this thread.
     */
    private Handler handler = new Handler();
    /**
     * True while playback is lagging, that is when the index is near the oldest end or a render
     * took longer than one frame period; in this mode, non-key frames are skipped while
     * m_critical_jump is positive.
     */
    private boolean m_is_critical_display = false;
    /**
     * Cleared before each decode in send_frame and set by onFrameRendered; send_frame waits on it
     * so frames are not pushed faster than they render.
     */
    private volatile boolean m_previous_frame_displayed = true; // first time is true
    private boolean m_first_frame = true;// first time is true
    /**
     * Selects between the adaptive list played by run and direct display inside onDataRecv;
     * onDataRecv can switch it off when the stream carries no fps.
     */
    private boolean m_is_buffer_active = false;
    /**
     * Frames in arrival order with the oldest at index 0. remove_over_frames trims from the front,
     * so a fixed index slides onto newer frames as new ones arrive. That sliding is how playback
     * advances without the index moving.
     */
    private List<UndecodedFrame> m_frame_list;
    public Surface m_surface_display;

    private boolean m_is_mjpeg = false;
    /**
     * Distance in frames from either end of the list that triggers the fine (40% of
     * m_max_list_size) and the coarse (20%) rate correction.
     */
    private double m_variation = 0.0;
    private double m_critical_variation = 0.0;

    private double m_buffering_percentage = 0;

    /**
     * Last measured render time in microseconds (milliseconds times 1000, see onFrameRendered);
     * vxsleep subtracts it from the frame period.
     */
    private long m_display_duration = 1000;
    private double m_previous_display_duration;

    private double m_display_tmp_fps = 0; //for Debug purpose
    /**
     * The first frame's fps minus 3; -1 means no frame has been seen yet, and that value triggers
     * list sizing in buffering_calculation.
     */
    private double m_fps = -1;
    private double m_initial_fps = -1;
    /**
     * Current playback rate used by vxsleep; rate control keeps it within 3 fps of m_network_fps,
     * and it is set to at least 1 on the first frame.
     */
    private double m_tmp_fps = -1;
    /**
     * Reference rate taken from the stream; recalc_max_list_size replaces it with the running
     * average when it grows the list.
     */
    private double m_network_fps = -1;

    private long m_before;
    private long m_before_timer_fps;
    private long m_before_timer_wait_frame;
    private long m_before_timer_display_frame;

    /**
     * Bounds that every computation of m_max_list_size clamps to.
     */
    private int MIN_BUFFER_SIZE = 16;
    private int MAX_BUFFER_SIZE = 200;
    private int m_codec_width = -1;
    private int m_codec_height = -1;

    public void setScreenSize(int width, int height) {

    }

    /**
     * Code 1 only reports; code 2 also stops playback; any other code reports a null message. The
     * progress bar is hidden and the text goes to the listener in the resolution slot.
     */
    public  void error(int code)
    {
        String error = null;
        if (code == 1)
        {
            error = "Network data error. Retrying...";
        }
        else if (code == 2)
        {
            set_stop();
            error = "Media decoder init failed.";
        }

        Logger.e(false,"VXDISPLAYMANAGER","ERROR : " + error);
        if(m_progressbar != null)
        {
            m_progressbar.setVisibility(View.INVISIBLE);
        }
        m_listener.onFrameDisplay("ERROR : ", error);
    }


    /**
     * The progress bar may be null; every use checks for that before hiding it.
     */
    public VXDisplayManager(ProgressBar progressbar,Surface surface)
    {
        m_progressbar = progressbar;
        m_surface_display = surface;
    }
    /**
     * Maximum delay the jitter list may add. A positive value before init_stream_parser turns
     * buffering on; zero, which is set for MJPEG or when the stream lacks fps, leaves frames shown
     * directly.
     */
    public  void set_MAX_VIDEO_DIFF_MS(int max_diff_ms)
    {
        m_MAX_VIDEO_DIFF_MS = max_diff_ms;
    }

    private  int m_camera_id = -1;
    public void set_camera_id (int camera_id)
    {
        m_camera_id = camera_id;
    }

    /**
     * Target list length: twice the number of frames that fit in m_MAX_VIDEO_DIFF_MS, clamped to
     * 16..200, or -1 until first computed.
     */
    private  int m_MAX_VIDEO_DIFF_MS = 0;
    private  int m_max_list_size = -1;
    /**
     * Index in m_frame_list of the frame to show next; -1 makes buffering_calculation search the
     * list for a keyframe.
     */
    private int m_current_frame_index = -1;
    private int m_previous_remove_frame = -1;
    /**
     * Id of the last frame emitted or skipped, or -1 before the first; ids are treated as wrapping
     * at 999999.
     */
    private int m_previous_frame_id = -1;
    private int m_recal_count = 0;
    /**
     * Number of non-key frames still to skip in critical mode; -1 marks a countdown that has just
     * finished and is reset to 0 on the next pass.
     */
    private int m_critical_jump = 0;
    private int m_critical_display_count = 0;

    public void set_pause()
    {
        m_pause_thread = true;
    }
    /**
     * Ends the playback loop and tells the parser to finish; it can be called from any thread, and
     * also from within the loop on errors.
     */
    public void set_stop()
    {
        Logger.e(false,"VXDISPLAYMANAGER","set_stop");
        m_stop_thread = true;
        if(m_parser != null) {
            m_parser.set_end();
        }
    }
    /**
     * Creates the parser with this object as both owner and data listener, then sets up the frame
     * list according to m_MAX_VIDEO_DIFF_MS.
     */
    public void init_stream_parser(String communicationId,String url,String user,String password,boolean is_tcp,boolean proxy, String camera_id)
    {
        Logger.e(false,"VXDISPLAYMANAGER","init :" + url);
        m_parser = new VXStreamParser(this,communicationId,url,user,password,is_tcp,proxy,camera_id);
        m_parser.setCamera_id(String.valueOf((m_camera_id)));
        m_parser.setDataListener(this);
        if(m_MAX_VIDEO_DIFF_MS >0)
        {
            m_is_buffer_active = true;
            if (m_max_list_size == -1) {
                // If m_fps is still -1 here, a 2000 ms delay gives (-1*2000/1000)*2 = -4, which
                // clamps to 16; the real size is computed later from the first frame's fps.
                m_max_list_size = ((int) ((m_fps * m_MAX_VIDEO_DIFF_MS) / 1000)) * 2;
                if(m_max_list_size < MIN_BUFFER_SIZE)
                {
                    m_max_list_size = MIN_BUFFER_SIZE;
                }
                if(m_max_list_size > MAX_BUFFER_SIZE)
                {
                    m_max_list_size = MAX_BUFFER_SIZE;
                }
                Logger.e(false,"VXDISPLAYMANAGER","[INFO] - set Max List size to " + m_max_list_size + " with FPS " + m_fps);
                m_current_frame_index = -1;
            }
            // Synchronized because onDataRecv appends to the list while the loop in run reads and
            // trims it.
            m_frame_list = Collections.synchronizedList(new ArrayList<UndecodedFrame>());
        }
        else
        {
            m_is_buffer_active = false;
            m_frame_list = new ArrayList();
        }
    }
    /**
     * Returns 1 on success and -1 when the codec fails to start, after reporting error 2 and
     * stopping; the size is also kept for the UndecodedFrame objects that onDataRecv builds.
     */
    public int initDecoder(Surface displaySurface, SurfaceHolder surfaceHolder, String mime,int width,int heigth,boolean is_rotated90,int orientation)
    {
        Logger.e(false,"VXDISPLAYMANAGER","[INFO] - initDecoder - " + width +"x"+ heigth);
        m_codec_width = width;
        m_codec_height = heigth;
        // MJPEG uses no codec: frames are decoded with BitmapFactory and drawn on the holder's
        // canvas, and the buffering delay is set to zero.
        if(mime.contains("mjpeg"))
        {
            Logger.e(false,"VXDISPLAYMANAGER","[INFO] - initDecoder - MJPEG");
            m_is_mjpeg = true;
            m_holder = surfaceHolder;
            set_MAX_VIDEO_DIFF_MS(0);
        }
        else {
            // The decoder is created once and reused, and initCodec configures it for each call.
            if(m_media_decoder == null) {
                m_media_decoder = new VXMediaDecoder(displaySurface,this);
            }
            int ret = m_media_decoder.initCodec(width, heigth, mime,orientation);
            if (ret < 0) {
                error(2);
                Logger.e(false,"VXDISPLAYMANAGER","[ERROR] - Display :: init codec failed ");
                set_stop();
                return  -1;
            }
            else
            {
                if (m_parser != null) {
                    m_parser.set_codec_width(width);
                    m_parser.set_codec_height(heigth);
                }
            }
        }

        return 1;
    }

    public void run()
    {
        super.run();
        if(m_parser != null) {
            m_parser.start();
        }
        // Blocks in the playback loop until set_stop; the parser reference is dropped afterwards.
        if(m_is_buffer_active) {
            start_buffering();
            m_parser = null;
        }
        m_thread_stopped = true;
        Thread.currentThread().interrupt();

    }
    private final int interval = 1000; // 1 Second
    private Runnable runnable;
    {
        // Resets the count that onFrameRendered increments, then re-posts itself every second
        // until a stop is requested.
        runnable = new Runnable() {
            public void run() {
                m_debug_frame_displayed_count = 0;
                if(!m_stop_thread)
                {
                    handler.postDelayed(runnable, interval);
                }
            }
        };
    }

    private void start_buffering()
    {
        try {
            // Schedules the per-second counter reset on the handler's thread, then runs the
            // playback loop on this thread until it stops.
            handler.postAtTime(runnable, System.currentTimeMillis()+interval);
            handler.postDelayed(runnable, interval);
            do_buffering_calculation();

        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private  boolean m_wait_frame = false;
    private  boolean m_emit_frame = false;
    private  int m_fps_second_count = 0;
    private double  m_fps_sum = 0;
    private double m_fps_avg = 0;
    /**
     * All timers start at the moment playback begins, so the first one-second rate check and the
     * 10 s render wait are measured from here.
     */
    private void do_buffering_calculation() throws  InterruptedException
    {
        Logger.e(false,"VXDISPLAYMANAGER","do_buffering_calculation");

        m_before = System.currentTimeMillis();
        m_before_timer_fps = System.currentTimeMillis();
        m_before_timer_wait_frame = System.currentTimeMillis();
        m_before_timer_display_frame = System.currentTimeMillis();

        while (!m_stop_thread) {
            if (!m_stop_thread) {
                // Trimming first keeps the list no longer than m_max_list_size, which is what
                // slides a fixed m_current_frame_index onto newer frames.
                remove_over_frames();
                if (buffering_calculation() < 0) {
                    Logger.e(false,"VXDISPLAYMANAGER","ERROR - Set Stop");
                    set_stop();//STOP!
                }
            }
        }
        // After the loop, frames are dropped, the codec is released, and the parser listener is
        // removed so that no more frames reach onDataRecv.
        uninit_frames();
        if(m_media_decoder != null)
        {
            m_media_decoder.releaseCodec();
            m_media_decoder = null;
        }
        m_parser.setDataListener(null);
    }

    /**
     * Called once per second. m_fps_second_count is incremented before the body runs, so the
     * average divides by the number of samples taken so far. After 11 samples the target size is
     * recomputed and the accumulators are cleared.
     */
    private  void recalc_max_list_size(double fps,int current_second)
    {
        m_fps_sum += fps;
        m_fps_avg = m_fps_sum / (double)m_fps_second_count;
        if(m_fps_second_count > 10)
        {
            int tmp_max_list_size = 0;

            Logger.e(false,"VXDISPLAYMANAGER","[INFO] - Recalc max list size " + m_max_list_size + " with " + m_fps_avg);
            tmp_max_list_size = m_max_list_size;
            int max_list_size = ((int) ((m_fps_avg * m_MAX_VIDEO_DIFF_MS) / 1000)) * 2;
            if(max_list_size < MIN_BUFFER_SIZE)
            {
                max_list_size = MIN_BUFFER_SIZE;
            }
            if(max_list_size > MAX_BUFFER_SIZE)
            {
                max_list_size = MAX_BUFFER_SIZE;
            }
            int diff = max_list_size - tmp_max_list_size;
            Logger.e(false,"VXDISPLAYMANAGER","[INFO] - diff is " + diff + " with new size " + max_list_size);
            // The list only grows, and only by more than 3 frames. Example: an average of 25 fps
            // with a 2000 ms delay gives (25*2000/1000)*2 = 100; from a current size of 90 the
            // difference is 10, so the size becomes 100.
            if(diff > 3)
            {
                m_network_fps = m_fps_avg;
                m_max_list_size = max_list_size;
                Logger.e(false,"VXDISPLAYMANAGER","[INFO] - set Max List size to " + m_max_list_size + " with FPS " + m_network_fps);
            }
            m_fps_sum = 0;
            m_fps_avg = 0;
            m_fps_second_count = 0;
        }

    }
    /**
     * Runs one step of playback. Once the list is half full, it picks and shows one frame and
     * adjusts the rate; before that, it reports buffering progress. It returns -1 only when
     * waiting for a newer frame has lasted 5 s, which makes the caller stop.
     */
    private int buffering_calculation() throws  InterruptedException
    {
        UndecodedFrame frame = null;

        int max_list_size = m_max_list_size;
        // Playback starts once the list holds at least half the target minus one: with a target of
        // 16, that is 7 frames.
        if (max_list_size != -1 && (m_frame_list.size() >= (max_list_size / 2) - 1)) {
            m_is_buffering = false;
            m_variation = max_list_size * 0.4;
            m_critical_variation = max_list_size * 0.2;

            m_emit_frame = false;

            int frame_id = -1;
            // Frame ids restart after 999999, so the previous id is reset so that the next ids
            // compare as newer.
            if (m_previous_frame_id == 999999){ //overflow detected
                m_previous_frame_id = 0;
            }

            double fps = -1;
            boolean is_keyframe = false;
            if (m_current_frame_index == -1) { //Buffering first launch
                Logger.e(false,"VXDISPLAYMANAGER","[INFO] - Buffering first launch");
                //search for first keyframe
                for (int i = 0; i < m_frame_list.size(); i++) {
                    if (m_frame_list.get(i).get_is_keyframe()) {
                        m_current_frame_index = i;
                        Logger.e(false,"VXDISPLAYMANAGER","[INFO] - key frame at " + i);
                    }
                }
                //keyframe not found
                if (m_current_frame_index == -1) {
                    // With no keyframe present, playback starts from the middle of the target
                    // length.
                    m_current_frame_index = max_list_size / 2;
                }
            }
            if (m_current_frame_index < m_frame_list.size()) {
                frame = m_frame_list.get(m_current_frame_index);
            } else {
                // The index can exceed the list after the target size changes, so it is clamped to
                // the newest frame.
                m_current_frame_index = m_frame_list.size() - 1;
                frame = m_frame_list.get(m_current_frame_index);
            }

            if (frame != null) {
                frame_id = frame.get_frame_id();
                fps = frame.get_fps();
                is_keyframe = frame.get_is_keyframe();
                // First frame sizes everything. At 25 fps, m_fps and m_tmp_fps become 22, and with
                // a 2000 ms delay the target is (25*2000/1000)*2 = 100, so playback starts at
                // index 50.
                if (m_fps == -1) {
                    m_fps = fps - 3;
                    m_initial_fps = fps - 3;
                    m_tmp_fps = m_fps;
                    if(m_tmp_fps <= 1) {
                        m_tmp_fps = 1;
                    }
                    m_network_fps = fps;
                    max_list_size = ((int) ((fps * m_MAX_VIDEO_DIFF_MS) / 1000)) * 2;
                    if(max_list_size < MIN_BUFFER_SIZE)
                    {
                        max_list_size = MIN_BUFFER_SIZE;
                    }
                    if(max_list_size > MAX_BUFFER_SIZE)
                    {
                        max_list_size = MAX_BUFFER_SIZE;
                    }
                    m_max_list_size = max_list_size;
                    m_current_frame_index = max_list_size / 2 ;
                    Logger.e(false,"VXDISPLAYMANAGER","[INFO] - set Max List size to " + m_max_list_size + " with FPS " + m_network_fps);
                }
                // Wait mode follows a search that ran off the end of the list; playback resumes as
                // soon as the frame at the index is newer than the last one shown.
                if (m_wait_frame) {
                    Logger.e(false,"VXDISPLAYMANAGER", "[INFO] - WAIT FRAME :: previous frame=" + m_previous_frame_id + " // current_frame=" + frame_id);
                    if (m_previous_frame_id == frame_id - 1 || m_previous_frame_id < frame_id) {
                        m_emit_frame = true;
                        m_wait_frame = false;
                        m_is_buffering = false;
                        m_listener.onFrameDisplay("BUFFERING", "Buffering...");
                    }
                    else
                    {
                        // Waiting longer than 5 s since the search failed returns -1, and the loop
                        // then stops.
                        if (System.currentTimeMillis() - m_before_timer_wait_frame >= 5000) {
                            Logger.e(false,"VXDISPLAYMANAGER","ERROR - wait_frame too long, send error.");
                            return -1;
                        }
                        else {
                            m_is_buffering = true;
                            // Integer division: 7 frames of 16 gives 700/16 = 43 %.
                            m_buffering_percentage = (m_frame_list.size() * 100) / m_max_list_size;
                            m_listener.onFrameDisplay("BUFFERING", "Buffering...");
                        }
                    }

                    if(!m_thread_stopped)
                    {
                        m_do_vxsleep = true;
                        Logger.e(false,"VXDISPLAYMANAGER","[INFO] - Display :: Sleep for waiting frame");
                        // Passing false sleeps a full frame period at the current rate, with no
                        // render time subtracted.
                        vxsleep(m_tmp_fps,false);
                    }
                } //NO WAIT FRAME
                else {
                    // Nothing has been shown yet, so any frame is accepted.
                    if (m_previous_frame_id < 0) {
                        m_emit_frame = true;
                    } else if (m_previous_frame_id == frame_id - 1) { //normal display
                        m_emit_frame = true;
                    } else if (m_previous_frame_id == frame_id) { //Same value as before
                        m_recal_count = 0;
                        do {
                            m_current_frame_index++;
                            if (m_current_frame_index >= m_frame_list.size() - 1) {
                                m_current_frame_index = m_frame_list.size() - 1;
                            }
                            frame = m_frame_list.get(m_current_frame_index);
                            if (frame != null) {
                                frame_id = frame.get_frame_id();
                                fps = frame.get_fps();
                                is_keyframe = frame.get_is_keyframe();
                            }
                            m_recal_count++;
                        } while (m_previous_frame_id != frame_id - 1 && m_current_frame_index != m_frame_list.size() - 1 && m_previous_frame_id + 5 > frame_id);
                        // Reaching the newest frame means the successor has not arrived yet:
                        // emission stops, wait mode starts, and the index returns to the middle.
                        if (m_current_frame_index != m_frame_list.size() - 1) {
                            m_previous_frame_id = frame_id;
                            m_emit_frame = true;
                        } else {
                            m_emit_frame = false;
                            m_wait_frame = true;
                            Logger.e(false,"VXDISPLAYMANAGER","ERROR - :: NO DISPLAY FRAME / Out Of bound " + m_current_frame_index + " / " + (m_frame_list.size() - 1));
                            m_current_frame_index = max_list_size / 2;
                            m_before_timer_wait_frame = System.currentTimeMillis();
                        }
                    } else if (m_previous_frame_id > frame_id) { //old stream detected (drop)
                        Logger.e(false,"VXDISPLAYMANAGER","INFO - m_previous_frame_id > _current_frame_id :: " + m_previous_frame_id + " > " + frame_id);
                        m_recal_count = 0;
                        do {
                            m_current_frame_index++;
                            if (m_current_frame_index >= m_frame_list.size() - 1) {
                                m_current_frame_index = m_frame_list.size() - 1;
                            }
                            frame = m_frame_list.get(m_current_frame_index);
                            if (frame != null) {
                                frame_id = frame.get_frame_id();
                                fps = frame.get_fps();
                                is_keyframe = frame.get_is_keyframe();
                            }
                            m_recal_count++;
                        } while (m_previous_frame_id != frame_id - 1 && m_current_frame_index != m_frame_list.size() - 1 && m_previous_frame_id + 5 > frame_id);
                        m_emit_frame = true;
                    } else if (m_previous_frame_id < frame_id) {
                        m_recal_count = 0;
                        do {
                            m_current_frame_index--;
                            if (m_current_frame_index <= 1) {
                                m_current_frame_index = 1;
                            }
                            frame = m_frame_list.get(m_current_frame_index);
                            if (frame != null) {
                                frame_id = frame.get_frame_id();
                                fps = frame.get_fps();
                                is_keyframe = frame.get_is_keyframe();
                            }
                            m_recal_count++;
                        } while (m_previous_frame_id != frame_id - 1 && m_current_frame_index != 1);
                        m_emit_frame = true;
                    }

                    // An index near 0 means the frame shown is among the oldest and about to be
                    // trimmed, so playback speeds up by 0.5 fps and enters critical mode. An index
                    // near the newest end slows playback by 0.5 fps. With a target of 100, the
                    // band is 20 frames at each end.
                    if (m_current_frame_index <= m_critical_variation) {
                        m_tmp_fps = m_tmp_fps + 0.5;
                        if (m_tmp_fps > m_network_fps + 3) {
                            m_tmp_fps = m_network_fps + 3;
                        }
                        m_wait_frame = false;
                        m_is_critical_display = true;
                        if (m_critical_jump == 0) {
                            m_critical_jump = 1;
                        }
                    } else if (((max_list_size - 1) - m_current_frame_index) <= m_critical_variation) {
                        m_tmp_fps = m_tmp_fps - 0.5;
                        if (m_tmp_fps <= m_network_fps - 3) {
                            m_tmp_fps = m_network_fps - 3;
                        }
                        m_is_critical_display = false;
                        m_critical_jump = 0;
                    } else if (m_current_frame_index > (m_frame_list.size() / 2) - 2 && m_current_frame_index < (m_frame_list.size() / 2) + 2) { //back to normal
                        m_is_critical_display = false;
                        m_critical_display_count = 0;
                    }

                    // Once a second, the size is refreshed and the rate is nudged by 0.01 fps when
                    // the index is within 40% of either end: 40 frames for a target of 100.
                    if (System.currentTimeMillis() - m_before_timer_fps >= 1000) {
                        recalc_max_list_size(fps, m_fps_second_count++);
                        if (m_current_frame_index <= m_variation) {
                            m_tmp_fps = m_tmp_fps + 0.01;
                            if (m_tmp_fps > m_network_fps + 3) {
                                m_tmp_fps = m_network_fps + 3;
                            }
                        } else if (((m_max_list_size - 1) - m_current_frame_index) <= m_variation) {
                            m_tmp_fps = m_tmp_fps - 0.01;
                            if (m_tmp_fps <= m_network_fps - 3) {
                                m_tmp_fps = m_network_fps - 3;
                            }
                        }
                        m_before_timer_fps = System.currentTimeMillis();
                    }
                }

                // A countdown that reached zero on the previous pass is cleared here, so a later
                // lag can start a new one.
                if (m_critical_jump == -1) {
                    m_critical_jump = 0;
                }

                if (m_emit_frame) {
                    if (!m_is_critical_display) { //normal mode
                        m_do_vxsleep = true;
                        if (frame != null) {
                            send_frame(m_current_frame_index, frame.get_frame_id());
                        } else {
                            Logger.e(false,"VXDISPLAYMANAGER","[ERROR] - Display :: Display frame is NULL");
                        }
                    } else { //critical mode: skip non-key frames while a jump is pending
                        // Critical mode drops non-key frames without sleeping while the countdown
                        // lasts, which lets playback catch up.
                        if (m_critical_jump > 0 && !is_keyframe) {
                            m_do_vxsleep = false;
                            m_critical_jump--;
                            if (m_critical_jump <= 0) {
                                m_critical_jump = -1;
                            }
                        } else if (is_keyframe) {
                            m_do_vxsleep = true;
                            if (frame != null) {
                                send_frame(m_current_frame_index, frame.get_frame_id());
                            } else {
                                Logger.e(false,"VXDISPLAYMANAGER","[ERROR] - Display :: Display frame is NULL");
                            }
                        } else {
                            m_do_vxsleep = true;
                            if (frame != null) {
                                send_frame(m_current_frame_index, frame.get_frame_id());
                            } else {
                                Logger.e(false,"VXDISPLAYMANAGER","[ERROR] - Display :: Display frame is NULL");
                            }
                            m_is_critical_display = false;
                            m_critical_jump = 0;
                        }
                    }
                    // Skipped frames also update the previous id, so the next pass looks for the
                    // frame after the skipped one.
                    m_previous_frame_id = frame_id;
                }
            } else {
                Logger.e(false,"VXDISPLAYMANAGER","[INFO] - Display :: get frame nullptr at index "+ m_current_frame_index);
            }
        } //BUFFERING snapshot
        else {
            if (m_frame_list.size() > 0){

                // On the first frame the target size is computed from the fps of the oldest frame,
                // and the first keyframe found is shown so that a picture appears while the list
                // fills.
                if (m_fps == -1) {
                    UndecodedFrame f = m_frame_list.get(0);
                    int frame_id = f.get_frame_id();
                    double fps = f.get_fps();
                    boolean is_keyframe = f.get_is_keyframe();
                    m_fps = fps - 3;
                    m_initial_fps = fps - 3;
                    m_tmp_fps = m_fps;
                    if(m_tmp_fps <= 1) {
                        m_tmp_fps = 1;
                    }
                    m_network_fps = fps;
                    max_list_size = ((int) ((fps * m_MAX_VIDEO_DIFF_MS) / 1000)) * 2;
                    if(max_list_size < MIN_BUFFER_SIZE)
                    {
                        max_list_size = MIN_BUFFER_SIZE;
                    }
                    if(max_list_size > MAX_BUFFER_SIZE)
                    {
                        max_list_size = MAX_BUFFER_SIZE;
                    }
                    m_max_list_size = max_list_size;
                    Logger.e(false,"VXDISPLAYMANAGER","[INFO] - set Max List size to " + m_max_list_size + " with FPS " + m_network_fps );

                    for(int i=0;i<m_frame_list.size();i++)
                    {
                        if (m_frame_list.get(i).get_is_keyframe()) {
                            send_frame(i, m_frame_list.get(i).get_frame_id());
                            Logger.e(false,"VXDISPLAYMANAGER","[INFO] - key frame at " + i );
                            break;
                        }
                    }
                }

                Thread.sleep(200);
                m_is_buffering = true;
                if (!m_frame_list.isEmpty()) {
                    // Integer division before the conversion to double; only increases of up to
                    // 100 % are reported.
                    double percentage = (m_frame_list.size() * 100) / max_list_size;
                    if (m_buffering_percentage < percentage) {
                        if (percentage <= 100) { //AntiOverflow
                            m_buffering_percentage = percentage;
                            m_listener.onFrameDisplay("BUFFERING", "Buffering... " + m_buffering_percentage + " %");
                        }
                    }
                }
                else
                {
                    m_listener.onFrameDisplay("BUFFERING", "Buffering... " + m_buffering_percentage + " %");
                }
            }
            else
            {
                Thread.sleep(100);
            }
        }

        return 0;
    }

    /**
     * Waits until the previous frame has rendered, sleeps off the rest of the frame period, then
     * decodes the frame at index or draws it as MJPEG and reports its timestamp and size to the
     * listener.
     */
    private  void send_frame(int index,int frame_id)
    {
        long before = System.currentTimeMillis();
        long diff = before - m_before_timer_display_frame;
        // Polls every millisecond; a stop or pause ends the wait early, and 10 s since the last
        // display start ends it with an error.
        while(!m_previous_frame_displayed && !m_stop_thread && !m_pause_thread && diff < 10000)
        {
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            before = System.currentTimeMillis();
            diff = before- m_before_timer_display_frame;
        }
        // The previous frame never rendered within 10 s, so playback stops and this frame is not
        // shown.
        if(!m_previous_frame_displayed && !m_stop_thread && !m_pause_thread && diff >= 10000)
        {
            Logger.e(false,"VXDISPLAYMANAGER","[ERROR] - Display :: previous_frame_displayed WAIT too long, send error.  " + diff);
            set_stop();//STOP!
            return;
        }
        // True passes the measured render time to vxsleep, so a 40 ms period with a 15 ms render
        // sleeps only 25 ms.
        if(m_previous_frame_displayed) {
            vxsleep(m_tmp_fps,true);
        }
        m_before_timer_display_frame = System.currentTimeMillis();
        // Stays false until onFrameRendered reports this frame, which also measures its render
        // time from m_before_timer_display_frame.
        m_previous_frame_displayed = false;
        if(!m_is_mjpeg) {
            try {
                m_media_decoder.decode_and_display_frame(m_frame_list.get(index));
                String  resolution = m_frame_list.get(index).getM_width() + "x" +m_frame_list.get(index).getM_heigth();
                String timestamp = m_frame_list.get(index).get_timestamp();
                m_listener.onFrameDisplay(timestamp, resolution);
            } catch (Exception e) {
                // Any decode failure stops playback.
                Logger.e(false,"VXDISPLAYMANAGER","[ERROR] - Display :: catch exception ");
                set_stop();//STOP!
                e.printStackTrace();
            }
        }
        else
        {
            Logger.e(false,"VXDISPLAYMANAGER","[INFO] - MJPEG Display frame - " + index);
            UndecodedFrame frame = m_frame_list.get(index);
            Canvas canvas = m_holder.lockCanvas();
            if (canvas != null)
            {
                Paint paint = new Paint();
                Bitmap bitmap = BitmapFactory.decodeByteArray(frame.get_frame_data(), 0, frame.get_size());
                Logger.e(false,"VXDISPLAYMANAGER","[INFO] - create frame - " + frame.getM_width() + "x" + frame.getM_heigth());
                if (bitmap != null) {
                // The bitmap is stretched to the full canvas, so the aspect ratio is not kept;
                // both bitmaps are recycled right after drawing.
                Bitmap processedBitmap = Bitmap.createScaledBitmap(bitmap,
                        canvas.getWidth(),
                        canvas.getHeight(),
                        true);
                canvas.drawBitmap(processedBitmap, 0, 0,paint);
                bitmap.recycle();
                processedBitmap.recycle();
                }
                m_holder.unlockCanvasAndPost(canvas);
                String  resolution = m_frame_list.get(index).getM_width() + "x" +m_frame_list.get(index).getM_heigth();
                String timestamp = m_frame_list.get(index).get_timestamp();
                m_listener.onFrameDisplay(timestamp, resolution);
                if(m_progressbar != null)
                {
                    m_progressbar.setVisibility(View.INVISIBLE);
                }
            }

        }
        if(m_first_frame)
        {
            m_previous_frame_displayed = true;
            m_first_frame = true;
        }

    }

    /**
     * Sleeps one frame period at fps (clamped to at least 1) and, when asked, subtracts the last
     * render time. If the render took longer than the period, it enters critical mode instead of
     * sleeping. It does nothing unless m_do_vxsleep is set.
     */
    private  double vxsleep(double fps,boolean check_preview_frame_displayed)
    {
        if(m_do_vxsleep) {
            if(m_display_duration != 1000)
            {
                m_previous_display_duration = m_display_duration;
            }
            else
            {
                if(m_display_duration == m_previous_display_duration)
                {
                    m_display_duration = 1000;
                }
            }
            double sleep_double = 0;
            if (fps <= 1) {
                fps = 1;
            }
            // Period in nanoseconds: at 25 fps, 1000000000/25 = 40,000,000 ns.
            sleep_double = (1000000000 / (fps));
            int sleep = 0;
            if (check_preview_frame_displayed)
            {
                // m_display_duration is in microseconds, so multiplying by 1000 gives nanoseconds;
                // a 15 ms render leaves 25,000,000 ns.
                sleep = (int) ((sleep_double) - (m_display_duration * 1000));
            } else {
                sleep = (int) (sleep_double);
            }
            if (sleep >0) {
                int ns_sleep = 0;
                int m_sleep = 0;
                // Thread.sleep takes milliseconds plus leftover nanoseconds: 25,000,000 ns becomes
                // 25 ms and 0 ns.
                m_sleep = sleep / 1000000;
                ns_sleep = sleep % 1000000;

                try {
                    Thread.sleep(m_sleep, ns_sleep);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
            else
            {
                Logger.e(false,"VXDISPLAYMANAGER","[INFO] - Display :: NEGATIVE SLEEP TIME");
                // A render slower than the period starts a skip of several non-key frames: 100 ms
                // at 25 fps gives round(2.5) = 3 frames, clamped to between 1 and 5.
                m_is_critical_display = true;
                m_critical_jump = (int)Math.round((m_display_duration * 1000) / sleep_double);
                if(m_critical_jump <=0)
                {
                    m_critical_jump = 1;
                }
                if(m_critical_jump > 5)
                {
                    m_critical_jump = 5;
                }
            }

        }
        m_display_tmp_fps = fps;
        return fps;
    }
    /**
     * Same as set_stop; the parser is told to finish, and set_stop has already done that when a
     * parser exists.
     */
    public void onStop()
    {
        Logger.e(false,"VXDISPLAYMANAGER","[INFO] - Display :: OnSTop ");
        set_stop();
        if(m_parser != null) {
            m_parser.set_end();
        }
    }

    /**
     * Wraps each parsed frame and either appends it to the jitter list or shows it at once. The
     * fps argument is not used; only the presence of date_fps decides whether buffering stays on.
     */
    @Override
    public void onDataRecv(byte[] buffer, int size,int frame_id, boolean is_keyframe,int fps,int index, String date, String date_fps)
    {


        // Both time fields take the arrival time, and the size comes from the last initDecoder
        // call.
        UndecodedFrame frame = new UndecodedFrame(buffer,size,System.currentTimeMillis(),System.currentTimeMillis(),is_keyframe,frame_id,0,m_codec_width,m_codec_height,date,date_fps);

        if(m_is_buffer_active)
        {
            // A missing or zero fps text makes rate control impossible, so buffering is switched
            // off for the rest of the stream and a fresh, unsynchronized list replaces the old
            // one.
            if(date_fps==null || date_fps.isEmpty()||date_fps.equals(" 0.00"))
            {
                Logger.e(false,"VXDISPLAYMANAGER","[INFO] - Display :: FPS not found - disable buffering.");
                m_is_buffer_active = false;
                m_frame_list = new ArrayList();
                set_MAX_VIDEO_DIFF_MS(0);
            }
        }
        if(m_is_buffer_active) {
            // New frames go at the newest end; the playback loop trims from the oldest end.
            m_frame_list.add(frame);
        } else {
            // After a stop, the first frame that arrives releases the codec and detaches the
            // parser instead of being shown.
            if(m_stop_thread)
            {
                uninit_frames();
                if(m_media_decoder != null)
                {
                    m_media_decoder.releaseCodec();
                }
                if(m_parser!=null)
                    m_parser.setDataListener(null);
                return;
            }
            if(m_is_mjpeg)
            {
                Canvas canvas = m_holder.lockCanvas();
                if (canvas != null)
                {
                    Paint paint = new Paint();

                    Bitmap bitmap = BitmapFactory.decodeByteArray(frame.get_frame_data(), 0, frame.get_size());
                    Logger.e(false,"VXDISPLAYMANAGER","[INFO] - create frame - " + frame.getM_width() + "x" + frame.getM_heigth());
                    if (bitmap != null) {
                    Bitmap processedBitmap = Bitmap.createScaledBitmap(bitmap,
                                            canvas.getWidth(),
                                            canvas.getHeight(),
                                            true);

                    canvas.drawBitmap(processedBitmap, 0, 0,paint);
                    bitmap.recycle();
                    processedBitmap.recycle();
                    }
                    m_holder.unlockCanvasAndPost(canvas);
                    String  resolution = frame.getM_width() + "x" +frame.getM_heigth();
                    String timestamp = frame.get_timestamp();
                    m_listener.onFrameDisplay(timestamp, resolution);


                }
                if (m_progressbar != null) {
                    m_progressbar.setVisibility(View.INVISIBLE);
                }
            }
            else {
                // Without a decoder, the frame is dropped; a decode exception stops playback.
                if(m_media_decoder != null)
                {
                    try {
                        m_media_decoder.decode_and_display_frame(frame);
                        String  resolution = frame.getM_width() + "x" +frame.getM_heigth();
                        String timestamp = frame.get_timestamp();
                        m_listener.onFrameDisplay(timestamp, resolution);
                    } catch (Exception e) {
                        Logger.e(false,"VXDISPLAYMANAGER","[INFO] - Display :: Exception ");
                        set_stop();//STOP!
                        e.printStackTrace();
                    }
                }

            }

        }
    }

    /**
     * Drops the oldest frames until the list fits m_max_list_size; the id of the last removed
     * frame is kept, and a repeated id is logged.
     */
    private void remove_over_frames()
    {
        if(m_frame_list != null && !m_frame_list.isEmpty()) {
            UndecodedFrame frame = null;
            while (!m_frame_list.isEmpty() && m_frame_list.size() > m_max_list_size) {
                frame = m_frame_list.remove(0);
                if (frame != null) {
                    if(m_previous_remove_frame != frame.get_frame_id()) {
                        m_previous_remove_frame = frame.get_frame_id();
                    }
                    else {
                        Logger.e(false,"VXDISPLAYMANAGER", "remove_over_frames :: PREVIOUS ID == FRAME ID");
                    }
                } else {
                    Logger.e(false,"VXDISPLAYMANAGER","remove_over_frames ::  frame is null");
                }
            }
        }
    }

    /**
     * Empties the list so no frames outlive the playback loop.
     */
    private  void uninit_frames()
    {
        Logger.e(false,"VXDISPLAYMANAGER","uninit_frames");
        if (!m_frame_list.isEmpty()) {
            do {
                UndecodedFrame frame = m_frame_list.remove(0);
            } while (!m_frame_list.isEmpty());
        }
    }
    private  int m_debug_frame_displayed_count = -1;
    @Override
    public void onFrameRendered(MediaCodec mediaCodec, long l, long l1) {
        m_display_duration = (System.currentTimeMillis() - m_before_timer_display_frame) * 1000;
        m_previous_frame_displayed = true;
        if(m_progressbar != null)
        {
            m_progressbar.setVisibility(View.INVISIBLE);
        }
        // The count starts at -1, so the first render makes it 0 before incrementing; the handler
        // resets it every second.
        if(m_debug_frame_displayed_count < 0)
        {
            m_debug_frame_displayed_count = 0;
        }
        m_debug_frame_displayed_count++;
    }

}
