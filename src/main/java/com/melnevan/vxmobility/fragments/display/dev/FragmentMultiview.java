/*
 * Fragment that plays one video through a MediaPlayer drawn on the surfaceview_1 SurfaceView,
 * registering itself as that surface's callback. onCreateView creates a fresh player, releasing
 * any earlier one, and clears isPaused. surfaceCreated then attaches the player to the surface
 * and, unless paused, starts a download whose completion triggers asynchronous preparation and
 * then playback. onPause pauses a playing player and sets isPaused, so the next surfaceCreated
 * resumes with start instead of downloading again. onDestroy stops and releases the player.
 */
package com.melnevan.vxmobility.fragments.display.dev;

import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.melnevan.vxmobility.R;
import com.melnevan.vxmobility.fragments.VideoDownloadListener;
import com.melnevan.vxmobility.fragments.display.PlayerView;
import com.melnevan.vxmobility.vxobjects.Logger;
import com.melnevan.vxmobility.vxobjects.ServeurInfo;
import com.melnevan.vxmobility.vxobjects.json.JSONParser;

public class FragmentMultiview extends Fragment implements SurfaceHolder.Callback {

    private View selfView;
    private Thread playerview_1_thread=null;

    private boolean is_view_visible = false;
    private int stream_id = -1;

    private PlayerView playerView_1;
    private PlayerView playerView_2;
    private PlayerView playerView_3;
    private PlayerView playerView_4;

    private Thread playerview_thread_1=null;
    private Thread playerview_thread_2=null;

    private LayoutInflater inflater;

    private String current_codecsize;

    int currentWindow;

    long playbackPosition;

    boolean playWhenReady;

    private JSONParser parser;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.setHasOptionsMenu(false);


        Logger.e(false, "CAMERAS MULTIVIEW", "onCreateView");

        Logger.v(getActivity().getApplicationContext(), "CAMERAS MULTIVIEW", "Create", ServeurInfo.getInstance().get_is_debug());


        selfView = inflater.inflate(R.layout.activity_multidisplay, container, false);
        ((SurfaceView) selfView.findViewById(R.id.surfaceview_1)).getHolder().addCallback(this);
        this.inflater = inflater;

        disconnected = false;

        Logger.v(getActivity().getApplicationContext(), "CAMERAS MULTIVIEW", "Create Parser", ServeurInfo.getInstance().get_is_debug());

        parser = new JSONParser();

        // A recreated view gets a new player, and the previous one is released first so its native
        // resources are freed.
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        mediaPlayer = new MediaPlayer();
        isPaused = false;

        return selfView;
    }

    @Override
    public void setUserVisibleHint(boolean visible) {
        Logger.e(false, "CAMERAS MULTIVIEW", "setUserVisibleHint :: "+visible);
        // Only recorded here; no playback state changes with visibility.
        is_view_visible = visible;

        if (is_view_visible) {
            getActivity();
        }
    }


    @Override
    public void onResume() {
        Logger.v(getActivity().getApplicationContext(), "CAMERAS MULTIVIEW", "Resume", ServeurInfo.getInstance().get_is_debug());
        Logger.e(false, "CAMERAS MULTIVIEW", "onResume ");

        super.onResume();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        Logger.e(false, "CAMERAS MULTIVIEW", "onActivityCreated");

        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Logger.v(getActivity().getApplicationContext(), "MULTIVIEW", "Orientation changed", ServeurInfo.getInstance().get_is_debug());
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onStop(){
        Logger.v(getActivity().getApplicationContext(), "MULTIVIEW", "On Stop", ServeurInfo.getInstance().get_is_debug());

        super.onStop();
    }

    @Override
    public void onPause(){
        super.onPause();
        // The isPaused check prevents a second pause. The flag also tells surfaceCreated to resume
        // rather than set up a new download.
        if (mediaPlayer.isPlaying() && !isPaused){
            mediaPlayer.pause();
            isPaused= true;
        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();

        Logger.v(getActivity().getApplicationContext(), "MULTIVIEW", "DESTROY", ServeurInfo.getInstance().get_is_debug());
        // Skips cleanup when no player was ever created for a view.
        if (mediaPlayer != null){
            mediaPlayer.stop();
            mediaPlayer.release();
        }
    }


    /**
     *
     *
     *
     * MULTI VIEW METHODS
     *
     *
     *
     */

    private boolean disconnected = false;


    private MediaPlayer mediaPlayer;
    /**
     * Shared between the lifecycle callbacks and surfaceCreated. It becomes true only after
     * onPause pauses a playing player, and is cleared on view creation and after each
     * surfaceCreated.
     */
    boolean isPaused;

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Logger.e(false, "CAMERAS MULTIVIEW", "surfaceCreated");


        try {
            // The display is attached on every surface creation, because surfaceDestroyed keeps no
            // reference and a new holder arrives each time.
            mediaPlayer.setDisplay(holder);
            if (!isPaused) {

                Logger.e(false, "CAMERAS MULTIVIEW", "VideoDataSource");
                VideoDataSource dataSource = new VideoDataSource();
                // Preparation starts from the download callback, so the player is not prepared
                // until the data has arrived. Download errors are only logged and leave the player
                // unprepared.
                dataSource.downloadVideo(new VideoDownloadListener() {
                    @Override
                    public void onVideoDownloaded() {
                        mediaPlayer.prepareAsync();
                    }
                    @Override
                    public void onVideoDownloadError(Exception e) {
                        // Handle video download error
                        Log.d("MainActivity", e.toString());
                    }
                });
                mediaPlayer.setDataSource(dataSource);


                // Start playback once prepared
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        mediaPlayer.start();
                    }
                });
            } else {
                // Resume the video
                mediaPlayer.start();
            }
            // Cleared in both branches so a later onPause can pause again.
            isPaused = false;

        } catch (IllegalStateException e) {
            // Only IllegalStateException is caught, which MediaPlayer raises when a call does not
            // fit its current state. The failure is logged and the surface is left without
            // playback.
            Log.e("CAMERAS MULTIVIEW", "MediaPlayer setup failed", e);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // No need to do anything here
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

}
