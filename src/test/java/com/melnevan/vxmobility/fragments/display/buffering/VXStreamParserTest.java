/*
 * Feeds VXStreamParser a multipart body from a local HttpServer and checks what reaches its two
 * listeners. The body holds a part whose Content-Length is not a number, then a JPEG part with
 * Timestamp and Fps headers. Only the JPEG should be delivered, as frame 0 and a key frame. The
 * end of the body should reach the VXDisplayManager listener as a retry error, and that listener
 * calls set_end so the parser thread stops and join returns.
 */
package com.melnevan.vxmobility.fragments.display.buffering;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class VXStreamParserTest {

    @Test
    public void aPartWithABadLengthIsDroppedAndTheEndOfTheStreamIsReported() throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(32, 24, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Content-Length "many" is not a number, so this part must be skipped without a frame
        // being delivered.
        body.write("--myboundary\nContent-Length: many\n\nnot a frame\n".getBytes(StandardCharsets.US_ASCII));
        // The good part's Content-Length is the exact JPEG size, so the parser can read the image
        // whole.
        body.write(("--myboundary\nTimestamp: 20240115100000000\nFps: 5.00\nContent-Length: " + jpeg.size() + "\n\n").getBytes(StandardCharsets.US_ASCII));
        jpeg.writeTo(body);
        body.write('\n');

        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", ex -> {
            // With the length known, the server sends one fixed-length reply and closes it, so the
            // parser reaches the end of the stream after the second part.
            ex.sendResponseHeaders(200, body.size());
            try (OutputStream out = ex.getResponseBody()) {
                body.writeTo(out);
            }
        });
        http.start();
        // CopyOnWriteArrayList, because the listeners add from the parser thread while the test
        // thread reads the lists after join.
        List<String> heard = new CopyOnWriteArrayList<>();
        List<byte[]> frames = new CopyOnWriteArrayList<>();
        VXDisplayManager manager = new VXDisplayManager(null, null);
        // The port goes in as a string, the path is the playback one, and the last argument names
        // the codec used for the parts.
        VXStreamParser parser = new VXStreamParser(manager, "http", "127.0.0.1", "" + http.getAddress().getPort(), "/cgi-bin/playback?id=1", false, false, "mjpeg");
        // The first status message ends the parser through set_end, so it stops instead of
        // retrying and join can return.
        manager.setListener((timestamp, text) -> {
            heard.add(timestamp + text);
            parser.set_end();
        });
        parser.setDataListener((packet, size, index, key, w, h, timestamp, fps) -> {
            frames.add(packet);
            heard.add(index + " " + key + " " + timestamp + fps);
        });
        parser.start();
        // join waits 20 s at most; if the parser has not ended by then, the assertions below fail.
        parser.join(20000);
        http.stop(0);

        // The order matters: the one frame, index 0 and a key frame, comes before the
        // end-of-stream message, and the bad part added nothing.
        assertEquals(List.of("0 true 20240115100000000 5.00", "ERROR : Network data error. Retrying..."), heard);
        // The delivered packet is the JPEG byte for byte, with no headers or trailing newline.
        assertArrayEquals(jpeg.toByteArray(), frames.get(0));
    }
}
