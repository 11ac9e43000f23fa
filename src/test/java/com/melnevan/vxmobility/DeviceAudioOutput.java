package com.melnevan.vxmobility;

import android.media.AudioSystem;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioSystem;

/**
 * Test support, named in robolectric.properties: a phone's audio output reports its sample rate and
 * buffer size through AudioManager.getProperty, which SoundPlayer parses; Robolectric's reports none.
 */
@Implements(AudioSystem.class)
public class DeviceAudioOutput extends ShadowAudioSystem {

    @Implementation
    protected static int getPrimaryOutputSamplingRate() {
        return 48000;
    }

    @Implementation
    protected static int getPrimaryOutputFrameCount() {
        return 240;
    }
}
