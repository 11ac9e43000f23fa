package com.melnevan.vxmobility;

import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VXMobilityTest {

    @Test
    public void theManifestsApplicationHandsOutItsContext() {
        assertEquals(RuntimeEnvironment.getApplication(), VXMobility.getContext());
        assertEquals("VX Mobility", VXMobility.getContext().getString(R.string.app_name));
    }
}
