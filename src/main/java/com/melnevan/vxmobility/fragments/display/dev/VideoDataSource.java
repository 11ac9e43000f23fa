/*
 * Buffers a whole clip in memory for MediaDataSource reads: downloadVideo fills it on a background
 * thread and then calls the listener, and readAt and getSize serve from whatever array is current,
 * which stays empty until the download ends and after close.
 */
package com.melnevan.vxmobility.fragments.display.dev;

import android.media.MediaDataSource;

import com.melnevan.vxmobility.fragments.VideoDownloadListener;
import com.melnevan.vxmobility.vxobjects.ServeurInfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

/**
 * A MediaDataSource over a clip downloaded whole into memory. Its caller passes no address, so the
 * clip is read from the current server's address (ServeurInfo). The listener hears when it is in.
 */
public class VideoDataSource extends MediaDataSource {

    /**
     * volatile so the player's reads see the array the download thread swaps in.
     */
    private volatile byte[] videoBuffer = new byte[0];

    public void downloadVideo(final VideoDownloadListener listener) {
        final String address = ServeurInfo.getInstance().getUri();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Any failure while opening or reading, including a bad address, goes to
                // onVideoDownloadError, and the buffer keeps its previous array.
                try (InputStream in = new URL(address).openStream()) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                    videoBuffer = out.toByteArray();
                    listener.onVideoDownloaded();
                } catch (Exception e) {
                    listener.onVideoDownloadError(e);
                }
            }
        }).start();
    }

    @Override
    public int readAt(long position, byte[] buffer, int offset, int size) {
        // Reads one snapshot of the field, so a close during the copy cannot change the array in
        // use.
        byte[] data = videoBuffer;
        if (position >= data.length) {
            return -1;
        }
        // For example a 1000-byte clip read at 900 for 256 bytes copies 100.
        int length = (int) Math.min(size, data.length - position);
        System.arraycopy(data, (int) position, buffer, offset, length);
        return length;
    }

    @Override
    public long getSize() {
        return videoBuffer.length;
    }

    @Override
    public void close() {
        videoBuffer = new byte[0];
    }
}
