/*
 * Feeds the TouchImageView touch listener with synthetic multi-pointer events and reads the image
 * matrix back. A pinch raises the scale and sets the zoom flag in ServeurInfo, and while that flag
 * is set AlarmHDNavigationViewPager does not intercept touches. A one-finger move then pans the
 * picture but stops at its edge, and reset_zoom clears the flag and restores the fit scale.
 */
package com.melnevan.vxmobility.vxobjects.touchimageview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.View;

import com.melnevan.vxmobility.fragments.alarmes.AlarmHDNavigationViewPager;
import com.melnevan.vxmobility.vxobjects.ServeurInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TouchImageViewTest {

    /**
     * Builds one pointer per x, y pair, with ids from 0 upward; an odd last value is ignored.
     */
    private static MotionEvent touch(int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // The form of obtain that takes pointer arrays is needed for events that carry more than
        // one pointer.
        return MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private static float[] matrix(TouchImageView view) {
        float[] values = new float[9];
        view.getImageMatrix().getValues(values);
        return values;
    }

    @Test
    public void aPinchZoomsAndPansThePictureAndStopsThePagerUntilTheZoomIsReset() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TouchImageView view = new TouchImageView(activity);
        view.setImageBitmap(Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));
        // A 320 by 240 bitmap in a 640 by 480 view fits at a scale of 2.
        view.layout(0, 0, 640, 480);
        assertEquals(2f, matrix(view)[Matrix.MSCALE_X], 0.01f);

        View.OnTouchListener listener = view.getTouchListener();
        listener.onTouch(view, touch(MotionEvent.ACTION_DOWN, 220, 240));
        // The pointer index 1 is shifted into the action bits, so the event marks the second
        // finger going down.
        listener.onTouch(view, touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 220, 240, 420, 240));
        for (int step = 1; step <= 10; step++)
            listener.onTouch(view, touch(MotionEvent.ACTION_MOVE, 220 - 20 * step, 240, 420 + 20 * step, 240));
        listener.onTouch(view, touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 20, 240, 620, 240));
        assertTrue(matrix(view)[Matrix.MSCALE_X] > 4f);
        assertTrue(ServeurInfo.getInstance().isVxAlarmHDzoom());
        // False means the pager leaves the touch to the zoomed picture.
        assertFalse(new AlarmHDNavigationViewPager(activity, null).onInterceptTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 10)));

        // One finger then moves the zoomed picture, never past its edge.
        float before = matrix(view)[Matrix.MTRANS_X];
        // A move far to the right is clamped, so the picture's left edge stops at the view's left
        // edge and the x translation becomes 0.
        listener.onTouch(view, touch(MotionEvent.ACTION_MOVE, 5000, 240));
        assertEquals(0f, matrix(view)[Matrix.MTRANS_X], 0.01f);
        // Before the move the zoomed picture was shifted left.
        assertTrue(before < 0f);

        // The zoom flag lives in the shared ServeurInfo, so resetting it matters to other code
        // that reads it.
        view.reset_zoom();
        assertFalse(ServeurInfo.getInstance().isVxAlarmHDzoom());
        assertEquals(2f, matrix(view)[Matrix.MSCALE_X], 0.01f);
    }
}
