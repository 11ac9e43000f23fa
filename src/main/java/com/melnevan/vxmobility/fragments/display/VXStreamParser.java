/*
 * A worker thread that passes a camera's stream address and frame size to a native decoder and
 * turns raw RGB_565 frame bytes into a Bitmap for a listener. The constructor stores the stream
 * parts and builds a full URL. The public fields codecWidth, codecHeight, surface and camera_id
 * are set by the caller before start. run then blocks in the native init on this thread.
 * onFrameDataRecv checks each byte array against the frame size, copies it into one reused Bitmap
 * and hands that Bitmap to the listener.
 */
package com.melnevan.vxmobility.fragments.display;

import android.graphics.Bitmap;
import android.os.Build;
import android.view.Surface;

import com.melnevan.vxmobility.vxobjects.Logger;
import com.melnevan.vxmobility.vxobjects.https.MyHostNameVerifier;
import com.melnevan.vxmobility.vxobjects.https.MyTrustManager;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * Stream parser thread: decodes a camera stream through the native library
 * and hands decoded frames to a VXStreamParserDataListener.
 */
public class VXStreamParser extends Thread {

    static {

        int SDK_INT = Build.VERSION.SDK_INT;
        {
            // Loaded once when the class initialises, before any native call; a library that
            // cannot be found throws UnsatisfiedLinkError and the class fails to initialise.
            System.loadLibrary( "avutil" );
            System.loadLibrary( "swresample" );
            System.loadLibrary( "avcodec" );
            System.loadLibrary( "avformat" );
            System.loadLibrary( "swscale" );
            System.loadLibrary( "crypto" );
            System.loadLibrary( "ssl" );
            System.loadLibrary( "z_ffmpeg-decode-one-methode" );
        }
    }

    /**
     * Allocated on the first frame of the right size and reused for every later frame.
     */
    private Bitmap mbitmap = null;

    private String m_urlcam_proto;
    private String m_urlcam_ip;
    private String m_urlcam_port;
    private String m_urlcam_request;
    private boolean m_motionEnable = false;
    private String m_codec;
    private boolean m_stopThread = false;      // state thread
    private boolean m_pauseThread = false;
    private String m_full_url;

    private boolean m_videoloop = false;                    // Video loop enable
    private boolean m_is_overlay = false;
    private boolean m_is_drawoverlay = false;

    private boolean m_end = false ;
    private boolean m_hardware = false ;

    private boolean isOpened = false;

    private VXStreamParserDataListener dataListener;
    private boolean m_is_buffering = false ;
    private String m_urlcam_videoport2;

    /**
     * Read by run and onFrameDataRecv, so they must be set before start.
     */
    public int codecWidth ;
    public int codecHeight ;

    public Surface surface;
    public String camera_id;

    public void setDataListener (VXStreamParserDataListener dataListener) {
        this.dataListener = dataListener;
    }

    VXStreamParser(){ }

    /**
     * @param urlcam_proto protocol of the stream
     * @param urlcam_ip IP of the stream
     * @param urlcam_port Port of the stream (79 when null)
     * @param urlcam_request Request of the stream
     */
    public VXStreamParser(String urlcam_proto, String urlcam_ip, String urlcam_port, String urlcam_request, boolean motionEnable, String codec, boolean videoloop)
    {
        this.m_urlcam_proto = urlcam_proto;
        this.m_urlcam_ip = urlcam_ip;
        this.m_urlcam_port = urlcam_port;
        this.m_urlcam_request = urlcam_request;
        this.m_motionEnable = motionEnable;
        this.m_codec = codec;

        this.m_videoloop = videoloop ;
        m_is_overlay = true ;
        m_is_drawoverlay = false ;

        String request = m_urlcam_request + "&vxmultipart=1&vxtextoverlay=1";
        m_full_url = m_urlcam_proto + "://" + m_urlcam_ip;

        int local_port = 79;

        if (m_urlcam_port != null)
            local_port = Integer.valueOf(m_urlcam_port).intValue();

        m_full_url += ":" + local_port;
        m_full_url += request;
        Logger.e(false,"VXSTREAMPARSER","Construct : " + m_full_url);
    }

    /**
     * Called on the parser thread, never on the UI thread.
     */
    public interface VXStreamParserDataListener {
        public abstract void imageAvailable(Bitmap bitmap);
    }

    /**
     * The native call gets the protocol, host, query and port separately instead of m_full_url;
     * Integer.valueOf throws if camera_id is null or not numeric, which ends the thread.
     */
    @Override
    public void run() {
        super.run();
        String request_replace = m_urlcam_request + "&vxmultipart=1&vxtextoverlay=1";
        int port = 79;
        if (m_urlcam_port != null)
            port = Integer.valueOf(m_urlcam_port).intValue();
        this.init(m_urlcam_proto, m_urlcam_ip, request_replace, port, codecWidth, codecHeight, m_codec, surface, Integer.valueOf(camera_id));
    }

    /**
     * Only parses m_full_url as a URL and logs; a malformed URL is printed and swallowed.
     */
    void get_stream(){
        Logger.e(false,"VXSTREAMPARSER", camera_id + " :: get_stream");
        try {
            new URL(m_full_url);

            Logger.e(false,"VXSTREAMPARSER", camera_id + " :: NATIVE Init");
            Logger.e(false,"VXSTREAMPARSER", "ERROR : Initializing codec " + m_codec);
            return;
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses a custom trust manager and hostname verifier from the https package; any exception
     * during setup yields null.
     */
    private HttpsURLConnection HttpsConnection(URL url) {
        HttpsURLConnection conn = null;

        try {
            conn = (HttpsURLConnection)url.openConnection();

            MyTrustManager myTM = new MyTrustManager();
            MyHostNameVerifier myHV = new MyHostNameVerifier();

            TrustManager[] tms = new TrustManager[] { myTM };

            SSLContext sslc = SSLContext.getInstance("SSL");
            sslc.init(null, tms, null);

            SSLSocketFactory sslsf = sslc.getSocketFactory();

            conn.setSSLSocketFactory(sslsf);
            conn.setHostnameVerifier(myHV);

            conn.setDoInput( true );
            conn.setDoOutput( true );
            conn.setUseCaches( false );

        } catch (Exception e) {
            conn = null;
        }
        return conn;
    }

    /**
     * Implemented in one of the libraries loaded by the static block.
     */
    public native int init(String protocol, String ip, String query, int port, int codecwidth, int codecheight, String codec, Surface surface, int cameraid);


    /**
     * Accepts only exactly codecWidth * codecHeight * 2 bytes, since RGB_565 uses 2 bytes per
     * pixel; at 1280x720 that is 1,843,200 bytes, and any other size is dropped without a
     * callback.
     */
    public void onFrameDataRecv(byte[] data)
    {
        Logger.e(false, "VXSTREAMPARSER", camera_id + " :: onDataRecv data[]");
        try {
            ByteBuffer buf = ByteBuffer.wrap(data);
            buf.rewind();
            if (buf.capacity() == this.codecWidth * this.codecHeight * 2) {
                if (mbitmap == null)
                    mbitmap = Bitmap.createBitmap(this.codecWidth, this.codecHeight, Bitmap.Config.RGB_565);
                mbitmap.copyPixelsFromBuffer(buf);
                Logger.e(false, "VXSTREAMPARSER", "setImageBitmap() " + camera_id);
                // The listener always gets the same Bitmap object, which the next frame
                // overwrites.
                this.dataListener.imageAvailable(mbitmap);
            }

        }catch (NullPointerException e) { }
    }
}
