/*
 * Wraps an Android MediaCodec video decoder that takes compressed frames one at a time. It either
 * renders them onto a Surface or, when no Surface was given, reads the decoded YUV bytes back and
 * converts them to ARGB pixels. initCodec must run before decode_and_display_frame, which returns
 * early until a decoder exists. releaseCodec tears the decoder down, and initCodec also calls it
 * when re-initialising. The stored width and height are shared between codec setup and the pixel
 * conversion, and rendered-frame callbacks go to the parent display manager.
 */
package com.melnevan.vxmobility.fragments.display.buffering;

import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.Surface;

import com.melnevan.vxmobility.vxobjects.Logger;
import com.melnevan.vxmobility.vxobjects.UndecodedFrame;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class VXMediaDecoder {

    private int m_video_width=0;
    private int m_video_height=0;

    private Surface m_surface;
    private MediaCodec m_decoder = null;
    /**
     * Reused across calls; dequeueOutputBuffer fills in the offset and size of the decoded data
     * that the conversion path reads.
     */
    private MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

    private VXDisplayManager m_parent;

    private String m_video_decoding_format = null;
    private static final String VIDEO_ENCODING_FORMAT_MPEG4 = "video/mp4v-es";
    private static final String VIDEO_ENCODING_FORMAT_H264 = "video/avc";
    private static final String VIDEO_ENCODING_FORMAT_H265 = "video/hevc";
    private static final String VIDEO_ENCODING_FORMAT_MJPEG = "video/mjpeg";

    public VXMediaDecoder(Surface surface, VXDisplayManager parent){
        Logger.e(false, "VXMediaDecoder", "create new VXMediaDecoder");
        m_surface = surface;
        m_parent = parent;
    }

    /**
     * Returns 1 once the decoder is created, configured and started, or -1 when either dimension
     * is zero or any step throws. The dimensions are stored before the check, so a rejected call
     * still overwrites the previous size.
     */
    public int initCodec(int video_width, int video_height, String codec_name, int codec_fps){
        m_video_width = video_width;
        m_video_height = video_height;

        if (m_video_width == 0 || m_video_height == 0){
            return -1;
        }

        // Re-initialising replaces the running decoder, so the old one is flushed, stopped and
        // released first.
        if (m_decoder != null){
            releaseCodec();
        }


        // Matching is by substring in this order, so a name containing "hevc" wins over the
        // others. Any name matching none, such as "mjpeg" or an unknown one, falls through to
        // MJPEG. Example: "libx264" gives video/avc.
        if (codec_name.contains("hevc")){
            m_video_decoding_format = VIDEO_ENCODING_FORMAT_H265;
        }else{
            if (codec_name.contains("libx264")){
                m_video_decoding_format = VIDEO_ENCODING_FORMAT_H264;
            }else{
                if (codec_name.contains("mpeg4")){
                    m_video_decoding_format = VIDEO_ENCODING_FORMAT_MPEG4;
                }else{
                    m_video_decoding_format = VIDEO_ENCODING_FORMAT_MJPEG;
                }

            }
        }

        if (m_video_decoding_format == null){
            return -1;
        }


        Logger.e(false,"VXMediaDecoder",
                "initVideoDecoder----------------------------------------------------------");

        Logger.e(false,"VXMediaDecoder", "initVideoDecoder codec "+codec_name);
        Logger.e(false,"VXMediaDecoder",
                    "initVideoDecoder video width = "+m_video_width +"  height = "+m_video_height);

        MediaFormat format = MediaFormat.createVideoFormat(m_video_decoding_format,
                                                           m_video_width,
                                                           m_video_height);

        // Without a Surface the decoder is asked for semi-planar YUV in byte buffers, which the
        // decode step copies out. With a Surface it renders directly, and the frame rate is set
        // only when positive.
        if (m_surface == null){
            Logger.e(false,"VXMediaDecoder", "initVideoDecoder: yuv output");
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        }else{
            Logger.e(false,"VXMediaDecoder","initVideoDecoder: display");
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            if (codec_fps > 0){
                format.setInteger(MediaFormat.KEY_FRAME_RATE,codec_fps);
            }

        }


        try {
            m_decoder = MediaCodec.createDecoderByType(m_video_decoding_format);
            Logger.e(false,"VXMediaDecoder","initVideoDecoder create: "+(m_decoder==null));

            // The Surface passed here decides where output goes; a null Surface keeps output in
            // byte buffers.
            m_decoder.configure(format, m_surface, null, 0);
            Logger.e(false,"VXMediaDecoder", "initVideoDecoder configure");

            if (m_decoder == null) {
                Logger.e(false,"VXMediaDecoder", "Can't find video info!");
                return -1;
            }

            // The parent receives a callback for each frame the decoder renders to the Surface.
            m_decoder.setOnFrameRenderedListener(m_parent, null);

            m_decoder.start();
        } catch(Exception e) {
            Logger.e(false, "VXMediaDecoder", "init codec failed, do it again: "+e);
            e.printStackTrace();
            return -1;
        }

        return 1;
    }


    /**
     * Feeds one compressed frame and drains at most one output buffer per call, both without
     * waiting (timeout 0). If no input buffer is free, this frame is dropped, but a pending output
     * is still drained. Exceptions from the codec, or from put when the frame exceeds the input
     * buffer's capacity, reach the caller.
     */
    public void decode_and_display_frame(UndecodedFrame u_f) throws Exception {
        if (m_video_decoding_format == null){
            return;
        }
        if (m_decoder == null){
            return;
        }
        //process decoder
        int inIndex = m_decoder.dequeueInputBuffer(0);

        if (inIndex >= 0){

            ByteBuffer buffer = m_decoder.getInputBuffer(inIndex);
            buffer.put(u_f.m_videoBuffer);

            // Stamps when the frame entered the codec, so its queue delay is measured up to this
            // moment.
            u_f.m_fedIntoCodecTime = System.currentTimeMillis();
            u_f.getQueueDelay();

            // The byte count comes from m_size rather than the array length, and m_pts is passed
            // as the presentation timestamp.
            m_decoder.queueInputBuffer(inIndex, 0, u_f.m_size, u_f.m_pts, 0);
        }
            int outIndex = m_decoder.dequeueOutputBuffer(bufferInfo, 0);
            if (outIndex >= 0){
                if (m_surface == null){
                    // no display surface: convert the decoded output to a bitmap
                    ByteBuffer outbuffer = m_decoder.getOutputBuffer(outIndex);

                    ((Buffer) outbuffer).position(bufferInfo.offset);
                    ((Buffer) outbuffer).limit(bufferInfo.offset + bufferInfo.size);
                    // Position and limit were narrowed to the valid region first, so exactly
                    // bufferInfo.size bytes are copied.
                    byte[] yuv = new byte[bufferInfo.size];
                    outbuffer.get(yuv);

                    int[] rgb = convertYUV420_NV21toRGB8888(yuv, m_video_width, m_video_height);

                    Bitmap.createBitmap(rgb, m_video_width, m_video_height, Bitmap.Config.ARGB_8888);
                }

                // Releasing with render=true shows the frame on the Surface when one is
                // configured. Every dequeued output buffer has to be returned here, or the decoder
                // runs out of output buffers.
                m_decoder.releaseOutputBuffer(outIndex, true);

            }else if (outIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED){
                Logger.e(false,"VXMediaDecoder", "INFO_OUTPUT_BUFFERS_CHANGED");
            }else if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED){
                // The new format is only logged; the stored width and height used for conversion
                // stay unchanged.
                MediaFormat format = m_decoder.getOutputFormat();
                Logger.e(false,"VXMediaDecoder", "INFO_OUTPUT_FORMAT_CHANGED:: format changed, color: "+format.getInteger(MediaFormat.KEY_COLOR_FORMAT));

            }
    }

    /**
     * Expects a full luma plane of width*height bytes followed by interleaved chroma pairs, one
     * pair per 2x2 block. The data therefore needs at least width*height*3/2 bytes, and the layout
     * assumes even dimensions. Each pass writes a 2x2 block: pixels i and i+1 on one row and the
     * same columns on the next row.
     */
    public static int[] convertYUV420_NV21toRGB8888(byte [] data, int imageWidth, int imageHeight) {
        int size = imageWidth*imageHeight;
        int u, v, y1, y2, y3, y4;

        // i percorre os Y and the final pixels
        // k percorre os pixles U e V
        int i=0;
        int k = 0;
        int[] pixels = new int[size];
        // Example with width 4 and height 2: size is 8. i=0 fills pixels 0,1,4,5 using data[8] and
        // data[9]. i=2 fills 2,3,6,7 using data[10] and data[11]. Then (2+2)%4==0 skips a row, so
        // i reaches 8 and the loop ends.
        for(i=0;i<size;i+=2,k+=2) {
            y1 = data[i  ]&0xff;
            y2 = data[i+1]&0xff;
            y3 = data[imageWidth+i  ]&0xff;
            y4 = data[imageWidth+i+1]&0xff;

            // The even byte of each pair is used as U and the odd byte as V, both centred on zero
            // by subtracting 128.
            u = data[size+k  ]&0xff;
            v = data[size+k+1]&0xff;
            u = u-128;
            v = v-128;

            pixels[i  ] = convertYUVtoRGB(y1, u, v);
            pixels[i+1] = convertYUVtoRGB(y2, u, v);
            pixels[imageWidth+i  ] = convertYUVtoRGB(y3, u, v);
            pixels[imageWidth+i+1] = convertYUVtoRGB(y4, u, v);

            // After the last block of a row pair, i jumps over the second row, which that pass
            // already filled. The i!=0 test keeps the very first block from triggering this.
            if (i!=0 && (i+2)%imageWidth==0)
                i+=imageWidth;
        }

        return pixels;
    }

    /**
     * close decoder
     */
    public void releaseCodec(){
        Logger.e(false,"VXMediaDecoder", "releaseCodec");
        if (m_decoder != null) {
            try {
                // Flush failures are caught on their own, so stop and release still run.
                m_decoder.flush();
            } catch (Exception err) {
                Logger.e(false,"VXMediaDecoder", "flush codec error: " + err.getMessage());
            }
            try {
                m_decoder.stop();
                m_decoder.release();
            } catch(Exception err) {
                Logger.e(false,"VXMediaDecoder", "close codec error: "+err.getMessage());
            } finally {
                // Cleared even if stop or release throws, so later decode calls return early
                // instead of using the old codec.
                m_decoder = null;
            }
        }
    }

    /**
     * Converts one pixel to 8-bit channels, clamped to 0..255. The packed layout is alpha 0xff,
     * red in bits 16-23, green in bits 8-15 and blue in the low byte. Example: y=128, u=0, v=0
     * gives 0xff808080. With v=100, red is 128+140=268, which clamps to 255.
     */
    private static int convertYUVtoRGB(int y, int u, int v) {
        int r,g,b;

        r = y + (int)(1.402f*v);
        // Each product is truncated toward zero by the int cast before clamping.
        g = y - (int)(0.344f*u +0.714f*v);
        b = y + (int)(1.772f*u);
        r = r>255? 255 : r<0 ? 0 : r;
        g = g>255? 255 : g<0 ? 0 : g;
        b = b>255? 255 : b<0 ? 0 : b;
        return 0xff000000 | (r<<16) | (g<<8) | b;
    }

}
