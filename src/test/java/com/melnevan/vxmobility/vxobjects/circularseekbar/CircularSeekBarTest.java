/*
 * Drives CircularSeekBar with synthetic touches on a 400 by 400 layout and records each listener
 * callback as a string. The checks cover a locked dial stopping at its maximum, an unlocked dial
 * wrapping past the top, a progress set in code being reported without the user flag, and a touch
 * at the centre not being consumed.
 */
package com.melnevan.vxmobility.vxobjects.circularseekbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CircularSeekBarTest {

    /**
     * Shared by every dial built in a test and cleared between its phases.
     */
    private final List<String> heard = new ArrayList<>();

    /**
     * Measured and laid out before any touch, so the ring has its size when touches arrive.
     */
    private CircularSeekBar dial(int max, boolean lock) {
        CircularSeekBar dial = new CircularSeekBar(RuntimeEnvironment.getApplication(), null);
        dial.setMax(max);
        dial.setLockEnabled(lock);
        dial.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        dial.layout(0, 0, 400, 400);
        dial.setOnSeekBarChangeListener(new CircularSeekBar.OnCircularSeekBarChangeListener() {
            // Records the progress, followed by " user" when the change came from a touch.
            @Override public void onProgressChanged(CircularSeekBar s, int progress, boolean fromUser) { heard.add(progress + (fromUser ? " user" : "")); }
            @Override public void onStopTrackingTouch(CircularSeekBar s) { heard.add("stop"); }
            @Override public void onStartTrackingTouch(CircularSeekBar s) { heard.add("start"); }
        });
        return dial;
    }

    /** Drags along the ring (radius about 190) through the given angles, clockwise from the top. */
    private static void drag(CircularSeekBar dial, double... degrees) {
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < degrees.length; i++) {
            // Subtracting 90 puts 0 degrees at the top: screen angle 0 points right and y grows
            // downward, so angles run clockwise. For example, 90 gives a = 0 and the point (390,
            // 200) on the right of the ring.
            double a = Math.toRadians(degrees[i] - 90);
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            dial.dispatchTouchEvent(MotionEvent.obtain(t, t, action, (float) (200 + 190 * Math.cos(a)), (float) (200 + 190 * Math.sin(a)), 0));
        }
        // The UP event ends tracking and triggers onStopTrackingTouch.
        dial.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    @Test
    public void theMinutesDialStopsAtTheTopWhereTheSecondsDialGoesRound() {
        CircularSeekBar minutes = dial(1440, true);
        // With a maximum of 1440, 90 degrees gives 360 and 350 degrees gives 350/360 × 1440 =
        // 1400. The lock holds the dial at 1440 after it crosses the top, and the move to 20
        // degrees adds no callback.
        drag(minutes, 90, 180, 270, 350, 10, 20);
        assertEquals(List.of("start", "360 user", "720 user", "1080 user", "1400 user", "1440 user", "stop"), heard);
        assertEquals(1440, minutes.getProgress());

        heard.clear();
        CircularSeekBar seconds = dial(60, false);
        // With a maximum of 60, 348 degrees gives 58 and 12 degrees gives 2, so the unlocked dial
        // wraps through 0.
        drag(seconds, 348, 12);
        assertEquals(List.of("start", "58 user", "2 user", "stop"), heard);

        heard.clear();
        seconds.setProgress(30);
        assertEquals(List.of("30"), heard);
        assertFalse("a touch off the ring is left to the dial inside", seconds.dispatchTouchEvent(
                MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, 200, 0)));
    }
}
