/*
 * Runs a worker thread that connects to a camera's multipart HTTP stream and splits it into
 * frames. It scans each byte for the "--myboundary" marker and for header lines such as
 * Content-Length, Timestamp and Fps, then collects exactly Content-Length bytes of payload. Each
 * complete payload goes first to NativeDecoder and then to the registered listener. The connection
 * is closed and reopened after repeated failed reads, and this goes on until set_end() sets the
 * volatile m_end flag. Values set before start() are visible to the parser thread; m_end is the
 * only field here written safely while it runs.
 */
package com.melnevan.vxmobility.fragments.display.buffering;

import android.graphics.Bitmap;
import android.os.SystemClock;

import com.melnevan.vxmobility.fragments.display.NativeDecoder;
import com.melnevan.vxmobility.vxobjects.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;

/**
 * Each started thread runs a single get_stream() loop, which owns the connection and all parsing
 * state until it returns.
 */
public class VXStreamParser extends Thread
{
    /***********************************************************************************************
     * DATA                                                                                        *
     **********************************************************************************************/
    /** Parent manager */
    private VXDisplayManager     m_parent;

    /** Codec parameters */
    private String              m_codec;
    private Bitmap              m_bitmap = null;
    private byte[]              m_frame_native_pixels;
    private String              m_frame_timestamp;
    /**
     * These stay at -1 unless set, and are passed unchanged to each onDataRecv call; the parser
     * never reads them from the stream.
     */
    private int                 m_codec_width = -1;
    private int                 m_codec_height = -1;

    /** Camera id */
    private String              m_camera_id = "-1";

    /** End flag */
    private volatile boolean    m_end = false;
    private boolean             m_stop_thread = false;

    /** Camera misc */
    private boolean             m_is_overlay = false;
    /**
     * The VxDrawoverlay header is matched only while this is true, and the constructor sets it to
     * false.
     */
    private boolean             m_is_drawoverlay = false;
    private boolean             m_motionEnable = false;

    /** Handler variables */
    private boolean             m_stopThread = false;
    private boolean             m_pauseThread = false;
    private boolean             m_is_buffering = false;
    private boolean             m_videoloop = false;
    private boolean             isOpened = false;

    private boolean             m_hardware = false;

    /** Camera stream urls */
    private String              m_urlcam_proto;
    private String              m_urlcam_ip;
    private String              m_urlcam_port;
    private String              m_urlcam_request;
    private String              m_urlcam_videoport2;
    /**
     * Built once in the constructor and reused for every reconnection, so later changes to the
     * separate URL parts have no effect.
     */
    private String              m_full_url;

    private boolean             m_is_ptz;

    /** Data listener interface */
    private VXStreamParserDataListener dataListener = null;

    /**
     * Called on the parser thread after the payload has been passed to the decoder; the array
     * length equals packet_size.
     */
    public interface VXStreamParserDataListener {
        public void onDataRecv(byte[] packet,
                               int packet_size,
                               int frame_index,
                               boolean key_frame,
                               int width,
                               int height,
                               String timestamp,
                               String fps);
    }

    /**
     * With no listener, frames are still decoded but not delivered anywhere.
     */
    public void setDataListener(VXStreamParserDataListener listener) {
        dataListener = listener;
    }

    /** Set the camera id (used in logs) */
    public void setCamera_id(String id) { this.m_camera_id = id; }
    /**
     * Reported to the listener only; these values do not configure the decoder.
     */
    public void set_codec_width(int width) { this.m_codec_width = width; }
    public void set_codec_height(int height) { this.m_codec_height = height; }

    /** Request the end of the stream */
    public void set_end() {
        Logger.e(false, "VXSTREAMPARSER", m_camera_id + " :: set_end");
        // m_end is volatile and checked after each parsed byte and by the reconnect loop. A read
        // that is blocked still has to return before the flag is seen.
        this.m_end = true;
    }

    /***********************************************************************************************
     * CONSTRUCTOR                                                                                 *
     **********************************************************************************************/
    public VXStreamParser(VXDisplayManager parent,
                          String proto,
                          String ip,
                          String port,
                          String request,
                          boolean motionenable,
                          boolean videoloop,
                          String codec)
    {
        // Camera stream url
        m_urlcam_proto = proto;
        m_urlcam_ip = ip;
        m_urlcam_port = port;
        m_urlcam_request = request;
        m_motionEnable = motionenable;
        m_codec = codec;
        m_videoloop = videoloop;
        m_is_overlay = true;
        m_is_drawoverlay = false;
        m_parent = parent;

        // The suffix begins with '&', so the request should already carry a query string. For
        // example, request "/video?x=1" becomes "/video?x=1&vxmultipart=1&vxtextoverlay=1".
        m_full_url = m_urlcam_request + "&vxmultipart=1&vxtextoverlay=1";

        // Construction
        int portnum = 79;
        // Port 79 is used when no port is given; a non-numeric port string makes Integer.valueOf
        // throw NumberFormatException out of the constructor.
        if (m_urlcam_port != null) {
            portnum = Integer.valueOf(m_urlcam_port);
        }
        m_full_url = m_urlcam_proto + "://" + m_urlcam_ip + ":" + portnum + m_full_url;
        Logger.e(false, "VXSTREAMPARSER", "Construct : " + m_full_url);
    }
    public void setParent(VXDisplayManager parent) { m_parent = parent; }

    /** Parse a received length, -1 if it is not a number */
    private static int parseLength(String value) {
        try {
            // trim() drops the trailing '\r' left by CRLF lines, so "1234\r" gives 1234. Text that
            // is not a number, or that overflows int, gives -1 instead.
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }
    public synchronized boolean testFin() throws InterruptedException { return m_stop_thread; }
    /***********************************************************************************************
     * OPERATIONS                                                                                  *
     **********************************************************************************************/
    @Override
    public void run()
    {
        // The thread was built without a Runnable, so Thread.run does nothing here; all the work
        // happens in get_stream().
        super.run();
        get_stream();
        // Sets this thread's own interrupt flag just before run() returns.
        currentThread().interrupt();
    }
    /***********************************************************************************************
     * METHODS                                                                                     *
     **********************************************************************************************/
    /** Get image and decode it */
    void get_stream()
    {
        int retry_count;
        int read_len;
        int data_recv_count;
        int data_recv_len;
        boolean is_keyframe;

        // Each pattern ends with the separator that precedes its value, so collected values start
        // at the first character after ": ".
        char[] overlay_header = new char[] {'V', 'x', 'D', 'r', 'a', 'w', 'o', 'v', 'e', 'r', 'l', 'a', 'y', ':', ' '};
        char[] length_header = new char[] {'C', 'o', 'n', 't', 'e', 'n', 't', '-', 'L', 'e', 'n', 'g', 't', 'h', ':', ' '};
        char[] boundary_header = new char[] {'-', '-', 'm', 'y', 'b', 'o', 'u', 'n', 'd', 'a', 'r', 'y'};
        char[] timestamp_header = new char[] {'T', 'i', 'm', 'e', 's', 't', 'a', 'm', 'p', ':', ' '};
        char[] frametag_header = new char[] {'F', 'r', 'a', 'm', 'e', 't', 'a', 'g', ':', ' '};
        char[] keyframe_header = new char[] {'K', 'e', 'y', 'f', 'r', 'a', 'm', 'e', ':', ' '};
        // This pattern has no trailing space, so fps_value keeps the space after the colon, for
        // example " 25".
        char[] fps_header = new char[] {'F', 'p', 's', ':'};

        // Header slots: 0 keyframe, 1 frametag, 2 timestamp, 3 overlay, 4 length, 5 boundary, 6 data, 7 fps
        int [] http_header_received = new int []{0, 0, 0, 0, 0, 0, 0, 0};
        // While a slot is matching, its entry counts pattern characters matched so far; once the
        // slot is matched, its entry counts value characters collected.
        int [] http_header_indexes = new int []{0, 0, 0, 0, 0, 0, 0, 0};

        // Length received, waiting for the empty line preceding the data
        boolean length_received = false;
        // Set after the first '\n' that follows the length line; a second '\n' right after it
        // marks the start of the payload.
        boolean line_feed_received = false;

        // Each read takes at most 128 bytes, and a new payload buffer starts at this same size.
        byte[] at_buffer = new byte[128];

        String overlay_value = null;
        String length_value = null;
        String frametag_value = null;
        String timestamp_value = null;
        String keyframe_value = null;
        String fps_value = null;
        // Frame index passed to both the decoder and the listener; it keeps counting across
        // reconnections.
        int    data_count_value = 0;

        byte[] data_recv = null;

        data_recv_count = 0;
        data_recv_len = 0;

        Logger.e(false, "VXSTREAMPARSER", m_camera_id + " :: get_stream :: " + m_full_url);

        // Parsing state is reset for each connection
        do
        {
            // A new connection and stream are opened on each pass; the finally block releases them
            // whatever way the pass ends.
            HttpURLConnection connection = null;
            InputStream stream = null;
            try
            {
                // Init url
                URL url = new URL(m_full_url);

                // Init decoder
                Logger.e(false, "VXSTREAMPARSER", m_camera_id + " :: NATIVE Init");
                // The decoder is initialised again for every connection. A negative result ends
                // get_stream, and with it the thread, with no retry; the finally block still runs.
                int ret = NativeDecoder.getInstance().init(m_codec);
                if (ret < 0) {
                    Logger.e(false, "VXSTREAMPARSER", "ERROR : Initializing codec " + m_codec);
                    return;
                }

                // Init connection
                connection = (HttpURLConnection)url.openConnection();

                // Read stream input and decode it
                stream = connection.getInputStream();
                // Any partial frame from the previous connection is dropped. retry_count is reset
                // only here, so the five failed reads are counted over the whole connection, not
                // in a row.
                retry_count = 0;
                Arrays.fill(http_header_received, 0);
                Arrays.fill(http_header_indexes, 0);
                length_received = false;
                line_feed_received = false;
                data_recv = null;
                data_recv_count = 0;
                data_recv_len = 0;
                boolean reconnect = false;
                while (!reconnect)
                {
                    // Blocks until data arrives; it returns -1 at end of stream, and in that case
                    // the byte loop below only reaches the retry logic.
                    int data_recv_read = stream.read(at_buffer);
                    read_len = 0;
                    while (true)
                    {
                        // Header not received
                        if (http_header_received[6] == 0 && read_len < data_recv_read)
                        {
                            // Boundary
                            if (http_header_received[5] == 0)
                            {
                                // A mismatch restarts the match from the first pattern character
                                // without retesting the current byte against it.
                                if (at_buffer[read_len] == boundary_header[http_header_indexes[5]]) {
                                    http_header_indexes[5]++;
                                } else {
                                    http_header_indexes[5] = 0;
                                }

                                // After the full marker is seen, header scanning starts on the
                                // next byte; until then no other field is examined.
                                if (http_header_indexes[5] == (boundary_header.length))
                                {
                                    http_header_indexes[5] = 0;
                                    http_header_received[5] = 1;
                                }
                            }
                            else
                            {
                                // Length
                                if (http_header_received[4] == 0)
                                {
                                    // The length, timestamp, frametag, keyframe and fps matchers
                                    // all see every header byte independently, so their lines may
                                    // appear in any order.
                                    if ((char)at_buffer[read_len] == length_header[http_header_indexes[4]]) {
                                        http_header_indexes[4]++;
                                    } else {
                                        http_header_indexes[4] = 0;
                                    }

                                    if (http_header_indexes[4] == length_header.length)
                                    {
                                        // The index can reach 16 only when this byte matched the
                                        // final space, so this test always holds when reached.
                                        if ((char)at_buffer[read_len] == length_header[15])
                                        {
                                            length_value = "";
                                            http_header_received[4] = 1;
                                            http_header_indexes[4] = 0;
                                        }
                                    }
                                }
                                else
                                {
                                    // Wait data count
                                    if ((char)at_buffer[read_len] == '\n')
                                    {
                                        // For example, "Content-Length: 1000\n" leaves
                                        // length_value as "1000", so data_recv_len becomes 1000.
                                        data_recv_len = parseLength(length_value);

                                        http_header_received[4] = 0;
                                        http_header_indexes[4] = 0;
                                        if (data_recv_len > 0) {
                                            // Buffer grows with the data actually received
                                            data_recv = new byte[Math.min(data_recv_len, at_buffer.length)];
                                            Arrays.fill(data_recv, (byte)0);
                                            length_received = true;
                                        } else {
                                            // Unusable length: wait next boundary
                                            Logger.e(false, "VXSTREAMPARSER", m_camera_id + " :: invalid length");
                                            // Zero, a negative value or text that is not a number
                                            // discards this part; clearing the boundary flag makes
                                            // the parser skip ahead to the next "--myboundary".
                                            data_recv_len = 0;
                                            data_recv = null;
                                            length_received = false;
                                            http_header_received[5] = 0;
                                        }
                                    }
                                    else {
                                        // Every byte up to the '\n' is kept, including a '\r',
                                        // which parseLength later trims.
                                        length_value += (char)at_buffer[read_len];
                                        http_header_indexes[4]++;
                                    }
                                }

                                // Overlay - Initiate
                                if (m_is_drawoverlay)
                                {
                                    // Wait overlay data
                                    if (http_header_received[3] == 0)
                                    {
                                        // Matched the same way as the length header, but only
                                        // while drawing of the overlay is enabled.
                                        if ((char)at_buffer[read_len] == overlay_header[http_header_indexes[3]]) {
                                            http_header_indexes[3]++;
                                        } else {
                                            http_header_indexes[3] = 0;
                                        }

                                        if (http_header_indexes[3] == overlay_header.length)
                                        {
                                            if ((char)at_buffer[read_len] == overlay_header[14])
                                            {
                                                overlay_value = "";
                                                http_header_indexes[3] = 0;
                                                http_header_received[3] = 1;
                                            }
                                        }
                                    }
                                    else
                                    {
                                        // A value line ends at '\n'; any '\r' before it stays in
                                        // the value, and the slot then goes back to matching its
                                        // header.
                                        if ((char)at_buffer[read_len] != '\n') {
                                            overlay_value += (char)at_buffer[read_len];
                                            http_header_indexes[3]++;
                                        } else {
                                            http_header_indexes[3] = 0;
                                            http_header_received[3] = 0;
                                        }
                                    }
                                }

                                // Timestamp - Initiate
                                if (http_header_received[2] == 0)
                                {
                                    // A later Timestamp line restarts timestamp_value, so the
                                    // listener gets the most recent one seen before the payload.
                                    if ((char)at_buffer[read_len] == timestamp_header[http_header_indexes[2]]) {
                                        http_header_indexes[2]++;
                                    } else {
                                        http_header_indexes[2] = 0;
                                    }

                                    if (http_header_indexes[2] == timestamp_header.length)
                                    {
                                        if ((char)at_buffer[read_len] == timestamp_header[10])
                                        {
                                            timestamp_value = "";
                                            http_header_indexes[2] = 0;
                                            http_header_received[2] = 1;
                                        }
                                    }
                                }
                                else
                                {
                                    if ((char)at_buffer[read_len] != '\n') {
                                        timestamp_value += (char)at_buffer[read_len];
                                        http_header_indexes[2]++;
                                    } else {
                                        http_header_indexes[2] = 0;
                                        http_header_received[2] = 0;
                                    }
                                }

                                // Frametag - Initiate
                                if (http_header_received[1] == 0)
                                {
                                    // Collected for each part, but it does not set the frame
                                    // index, which comes from data_count_value.
                                    if ((char)at_buffer[read_len] == frametag_header[http_header_indexes[1]]) {
                                        http_header_indexes[1]++;
                                    } else {
                                        http_header_indexes[1] = 0;
                                    }

                                    if (http_header_indexes[1] == frametag_header.length)
                                    {
                                        if ((char)at_buffer[read_len] == frametag_header[9])
                                        {
                                            frametag_value = "";
                                            http_header_indexes[1] = 0;
                                            http_header_received[1] = 1;
                                        }
                                    }
                                }
                                else
                                {
                                    if ((char)at_buffer[read_len] != '\n') {
                                        frametag_value += (char)at_buffer[read_len];
                                        http_header_indexes[1]++;
                                    } else {
                                        http_header_indexes[1] = 0;
                                        http_header_received[1] = 0;
                                    }
                                }

                                // Keyframe - Initiate
                                if (http_header_received[0] == 0)
                                {
                                    // The text collected here does not decide the keyframe flag
                                    // given to the listener; that flag comes from the decoder.
                                    if ((char)at_buffer[read_len] == keyframe_header[http_header_indexes[0]]) {
                                        http_header_indexes[0]++;
                                    } else {
                                        http_header_indexes[0] = 0;
                                    }

                                    if (http_header_indexes[0] == keyframe_header.length)
                                    {
                                        if ((char)at_buffer[read_len] == keyframe_header[9])
                                        {
                                            keyframe_value = "";
                                            http_header_indexes[0] = 0;
                                            http_header_received[0] = 1;
                                        }
                                    }
                                }
                                else
                                {
                                    if ((char)at_buffer[read_len] != '\n') {
                                        keyframe_value += (char)at_buffer[read_len];
                                        http_header_indexes[0]++;
                                    } else {
                                        http_header_indexes[0] = 0;
                                        http_header_received[0] = 0;
                                    }
                                }

                                // Fps count - Initiate
                                if (http_header_received[7] == 0)
                                {
                                    // fps_value is passed as raw text to the listener, with the
                                    // leading space included.
                                    if ((char)at_buffer[read_len] == fps_header[http_header_indexes[7]])
                                        http_header_indexes[7]++;
                                    else
                                        http_header_indexes[7] = 0;

                                    if (http_header_indexes[7] == fps_header.length)
                                    {
                                        if ((char)at_buffer[read_len] == fps_header[3])
                                        {
                                            fps_value = "";
                                            http_header_indexes[7] = 0;
                                            http_header_received[7] = 1;
                                        }
                                    }
                                }
                                else
                                {
                                    if ((char)at_buffer[read_len] != '\n') {
                                        fps_value += (char)at_buffer[read_len];
                                        http_header_indexes[7]++;
                                    } else {
                                        http_header_indexes[7] = 0;
                                        http_header_received[7] = 0;
                                    }
                                }

                                // Empty line after the length: data starts after it
                                if (length_received)
                                {
                                    // Because the '\n' that ends the length line falls through to
                                    // here, it already sets this flag. Any other byte then clears
                                    // it, so the payload starts only after a '\n' immediately
                                    // followed by another '\n'.
                                    if (!line_feed_received) {
                                        if ((char)at_buffer[read_len] == '\n') {
                                            line_feed_received = true;
                                        }
                                    } else {
                                        if ((char)at_buffer[read_len] == '\n') {
                                            // Moves past the second '\n' so that the append step
                                            // below stores the first payload byte in this same
                                            // pass; if the buffer is used up, the append waits for
                                            // the next read.
                                            read_len++;
                                            http_header_received[6] = 1;
                                        }
                                        line_feed_received = false;
                                    }
                                }
                            }
                        }

                        // While in the data phase the header matchers are skipped, so payload
                        // bytes that look like headers or a boundary are not parsed.
                        if (http_header_received[6] != 0)
                        {
                            // Append data to buffer
                            if (read_len < data_recv_read) {
                                if (data_recv_count == data_recv.length) {
                                    // Grows to min(length, double size). For 1000 bytes the buffer
                                    // goes 128, 256, 512, 1000, so a finished frame's array is
                                    // exactly data_recv_len long.
                                    data_recv = Arrays.copyOf(data_recv, (int)Math.min((long)data_recv_len, 2L * data_recv.length));
                                }
                                data_recv[data_recv_count++] = at_buffer[read_len];
                            }

                            // Data received successfully (handle it)
                            if (data_recv_count == data_recv_len)
                            {
                                // Post decode frame
                                is_keyframe = NativeDecoder.getInstance().decodeFrameAndCheckKeyframe(data_recv, data_recv_len, data_count_value);
                                // This default is applied to keyframe_value only; the decoder's
                                // result is what goes to the listener.
                                if (keyframe_value == null || keyframe_value.isEmpty()) {
                                    keyframe_value = "0";
                                }
                                if (dataListener != null) {
                                    // The listener gets the same array the decoder saw, and also
                                    // the last timestamp and fps values collected for this part.
                                    dataListener.onDataRecv(data_recv, data_recv_len, data_count_value, is_keyframe, m_codec_width, m_codec_height, timestamp_value, fps_value);
                                }

                                // Increase frame count
                                data_count_value++;
                                // The index wraps after 1000000: the frame after index 1000000 is
                                // numbered 0 again.
                                if (data_count_value > 1000000) {
                                    data_count_value = 0;
                                    data_recv = null;
                                } else {
                                    data_recv = null;
                                }

                                // Wait next boundary
                                http_header_received[5] = 0;
                                // All per-frame state is cleared so the next byte is scanned for
                                // the next boundary.
                                http_header_received[6] = 0;
                                data_recv_count = 0;
                                data_recv_len = 0;
                                length_received = false;
                            }
                        }

                        // Next byte of the buffer
                        if (++read_len < data_recv_read && !m_end) {
                            // Goes on to the next byte of this read unless the end was requested,
                            // in which case the rest of the buffer is not parsed.
                            continue;
                        }

                        // Read next buffer
                        if (data_recv_read > 0 && !m_end) {
                            // A read that delivered bytes leads to another read with the same
                            // connection.
                            break;
                        }

                        // Reached after a read of 0 or -1, or once m_end is set.
                        retry_count++;
                        Logger.e(false, "VXSTREAMPARSER", m_camera_id + " :: error :: " + retry_count + " / retrying.");
                        // The connection is kept for up to four failed reads; on the fifth, or at
                        // once when the end was requested, it is closed.
                        if (retry_count < 5 && !m_end) {
                            break;
                        }

                        // Close the connection, then reconnect unless the end was requested
                        Logger.e(false, "VXSTREAMPARSER", m_camera_id + " :: finished :: " + data_recv_read);
                        // The parent is told of an error only when the stream ended by itself, not
                        // when the end was requested.
                        if ( (!m_end) && (data_recv_read < 0) ) {
                            m_parent.error(1);
                        }

                        stream.close();
                        connection.disconnect();
                        // Waits one second before the outer loop opens a new connection.
                        SystemClock.sleep(1000);
                        reconnect = true;
                        break;
                    }
                }
            }
            catch (MalformedURLException e) {
                // After an exception the finally block releases the connection, and the loop
                // condition then starts a new connection at once, with no pause, unless the end
                // was requested.
                e.printStackTrace();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
            finally {
                // Also runs after the normal close above, so the stream and connection may be
                // closed twice.
                if (stream != null) {
                    try { stream.close(); } catch (IOException ignored) { }
                }
                if (connection != null) {
                    connection.disconnect();
                }
            }
        } while (!m_end);
    }
}
