/*
 * Plays a camera's audio stream through native code. onCreate hands the server and stream path to
 * the native engine, sets up the native audio player with the device's output rate and buffer
 * size, and starts decoding. It then polls the native error code every five seconds, passes the
 * first error as toast text to whichever fragment the constructor received, and stops polling.
 * setEnding stops the polling and the native side, and playSound writes a byte buffer into the
 * AudioTrack.
 */
package com.melnevan.vxmobility.vxobjects.sound;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.util.Log;

import com.melnevan.vxmobility.fragments.display.buffering.FragmentLiveBuffering;
import com.melnevan.vxmobility.fragments.display.live.FragmentLive;
import com.melnevan.vxmobility.vxobjects.Logger;
import com.melnevan.vxmobility.vxobjects.ServeurInfo;

import java.io.FileOutputStream;
import java.util.Timer;
import java.util.TimerTask;

public class SoundPlayer {
    // load native library
    static {
        int apiVersion = android.os.Build.VERSION.SDK_INT;

        // The libraries load in this order, with the decoder library last. If one fails,
        // System.loadLibrary throws UnsatisfiedLinkError and the class cannot be initialized.
        System.loadLibrary("crypto");
        System.loadLibrary("ssl");

        System.loadLibrary("avutil");
        System.loadLibrary("swresample");
        System.loadLibrary("avcodec");
        System.loadLibrary("avformat");
        System.loadLibrary("swscale");

        System.loadLibrary("z_ffmpeg-sound_decode");
    }

    private FileOutputStream os;
    private AudioTrack track;

    /** Native methods */
    public native void play(String url);
    public static native void createEngine(String addr, String serveur, int port, String url);
    public static native boolean createBufferQueueAudioPlayer(int sampleRate, int samplesPerBuf);

    public static native void naStartDecodeVideo();
    private static native int naGetErrorCode();
    private static native String naGetErrorMessage();
    private native void naEnding();

    private Timer error_timer;
    private String error_message = null;

    private FragmentLive parent = null;
    private FragmentLiveBuffering parent_buffering = null;
    private int camera_id = 0;
    private Context context = null;

    /**
     * Default constructor
     */
    public SoundPlayer(){}

    /**
     * Only the fragment-taking constructors set context, which onCreate needs on API 17 and above
     * to read the audio properties.
     */
    public SoundPlayer(int cam_id, FragmentLiveBuffering p, Context c) {
        camera_id = cam_id;
        context = c;
        parent_buffering = p;
    }

    public SoundPlayer(int cam_id, FragmentLive p, Context c) {
        camera_id = cam_id;
        context = c;
        parent = p;
    }

    /**
     * Called on initialization
     */
    public void onCreate() {
        final String url;

        Logger.e(false, "SoundPlayer", "createEngine");
        Logger.e(false, "SoundPlayer", "proto :: " + ServeurInfo.getInstance().getProtocol());
        Logger.e(false, "SoundPlayer", "servr :: " + ServeurInfo.getInstance().getServeur());
        Logger.e(false, "SoundPlayer", "proto :: " + ServeurInfo.getInstance().getPort());
        // init ffmpeg stream
        String addr = ServeurInfo.getInstance().getProtocol();
        String serveur = ServeurInfo.getInstance().getServeur();
        // Integer.valueOf throws NumberFormatException if the stored port is not a decimal number.
        int port = Integer.valueOf(ServeurInfo.getInstance().getPort());
        // logged form of the stream url, with the connection key masked
        url = addr + "://" + ServeurInfo.getInstance().getServeur() + "/cgi-bin/vxaudiostream?key=***" + "&camid=" + camera_id + "&vxmultipart=1";
        // Only this call gets the real connection key; url above masks the key and is used just
        // for logging.
        createEngine(addr, serveur, port, "/cgi-bin/vxaudiostream?key=" + ServeurInfo.getInstance().getConnectionKey() + "&camid=" + camera_id + "&vxmultipart=1");
        Logger.e(false, "SoundPlayer", "nativeGetStream :: " + url);

        int sampleRate = 48000;
        // getMinBufferSize gives a size in bytes for 48000 Hz stereo 16-bit. On API 17 and above
        // both values are replaced by the device's native output rate and its frames per buffer,
        // which counts frames, not bytes.
        int buffer_size = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);

        if (Build.VERSION.SDK_INT >= 17) {
            AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
            // getProperty may return null, and parseInt then throws NumberFormatException.
            sampleRate = Integer.parseInt(audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE));
            buffer_size = Integer.parseInt(audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER));
        }

        Logger.e(false, "SoundPlayer", "sample RATE :: " + sampleRate);
        Logger.e(false, "SoundPlayer", "buffer SIZE :: " + buffer_size);

        // init stream player
        createBufferQueueAudioPlayer(sampleRate, buffer_size);
        // Decoding starts only after the engine and the audio player are set up above.
        naStartDecodeVideo();

        error_timer = new Timer();
        // The first check runs at once and then every 5000 ms on the Timer's own thread, so
        // setToastText is called off the UI thread. The timer cancels itself after the first
        // error, so only one message is reported.
        error_timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (naGetErrorCode() > 0) {
                    Logger.e(false, "SoundPlayer", "check error code : " + naGetErrorMessage());
                    error_message = "Error : ";
                    error_message += naGetErrorMessage();
                    if (parent != null)
                    {
                        parent.setToastText(error_message);
                    }
                    if (parent_buffering != null)
                        parent_buffering.setToastText(error_message);
                    error_timer.cancel();
                }
            }
        }, 0, 5000L);
    }

    void errorMessage(String msg) {
        Logger.e(false, "SoundPlayer", "message from JNI " + msg);
    }

    /**
     * error_timer is null if onCreate never ran, and a second Timer.cancel has no effect.
     */
    public void setEnding() {
        if (error_timer != null)
            error_timer.cancel();
        naEnding();
    }

    void playSound(byte[] buff, int size) {
        Logger.e(false, "SoundPlayer", "RAH Playing");
        Log.v("SOUNDDEV", "RAH Playing :: size " + size);
        // The track is started only when it is not already playing; the call then writes size
        // bytes from the start of buff.
        if (track.getPlayState() != AudioTrack.PLAYSTATE_PLAYING)
            track.play();
        track.write(buff, 0, size);
    }
}
