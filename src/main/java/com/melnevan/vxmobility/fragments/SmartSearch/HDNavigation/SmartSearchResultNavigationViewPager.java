/*
 * A ViewPager that lets go of all touch events while ServeurInfo reports isVxAlarmHDzoom() as
 * true. Returning false from both methods means it neither swipes pages nor keeps gestures from
 * its child views.
 */
package com.melnevan.vxmobility.fragments.SmartSearch.HDNavigation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

import com.melnevan.vxmobility.vxobjects.ServeurInfo;

public class SmartSearchResultNavigationViewPager extends ViewPager {
    public SmartSearchResultNavigationViewPager(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event){
        // The flag is read on every event, so a change applies from the next touch.
        if(!ServeurInfo.getInstance().isVxAlarmHDzoom()){
            return super.onTouchEvent(event);
        }

        return false;

    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event){
        if(!ServeurInfo.getInstance().isVxAlarmHDzoom()){
            return super.onInterceptTouchEvent(event);
        }

        return false;
    }
}
