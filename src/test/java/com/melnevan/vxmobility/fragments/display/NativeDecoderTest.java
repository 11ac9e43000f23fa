/*
 * Exercises the NativeDecoder singleton directly: init takes a codec name and returns 0 when it
 * opens that codec or a negative value when it refuses it. decodeFrameAndCheckKeyframe then
 * reports whether a packet decodes as a key frame, and each test calls init before it decodes.
 */
package com.melnevan.vxmobility.fragments.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeDecoderTest {

    @Test
    public void initOpensTheCodecsTheFragmentsNameAndRefusesOthers() {
        NativeDecoder decoder = NativeDecoder.getInstance();
        assertEquals(0, decoder.init("libx264"));
        // A display name rather than a codec name is refused, and any negative result counts as
        // the refusal.
        assertTrue(decoder.init("H.264") < 0);
        // The same instance opens a codec again after the refusal, so a failed init does not block
        // a later one.
        assertEquals(0, decoder.init("mjpeg"));
    }

    @Test
    public void aJpegIsAKeyFrameAndBrokenDataIsNot() throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A blank 64x48 RGB image written by ImageIO gives real JPEG bytes, which the MJPEG
        // decoder should take as a complete frame.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        byte[] frame = jpeg.toByteArray();
        byte[] broken = new byte[] {1, 2, 3, 4, 5, 6, 7, 8};

        NativeDecoder decoder = NativeDecoder.getInstance();
        assertEquals(0, decoder.init("mjpeg"));
        assertTrue(decoder.decodeFrameAndCheckKeyframe(frame, frame.length, 0));
        // Eight bytes with no JPEG structure must come back false rather than throw.
        assertFalse(decoder.decodeFrameAndCheckKeyframe(broken, broken.length, 1));
    }
}
