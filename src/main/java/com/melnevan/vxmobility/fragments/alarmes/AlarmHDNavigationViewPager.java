/*
 * A ViewPager that stops paging while the shared ServeurInfo HD alarm zoom flag is set, so touch
 * gestures are left to the zoomed page.
 */
package com.melnevan.vxmobility.fragments.alarmes;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

import com.melnevan.vxmobility.vxobjects.ServeurInfo;

public class AlarmHDNavigationViewPager extends ViewPager
{
    public AlarmHDNavigationViewPager(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Returning false here and in onInterceptTouchEvent neither consumes nor intercepts the
        // event, so the current page stays put.
        if(ServeurInfo.getInstance().isVxAlarmHDzoom())
            return false;

        return super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event)
    {
        if(ServeurInfo.getInstance().isVxAlarmHDzoom())
            return false;

        return super.onInterceptTouchEvent(event);
    }
}
