package com.melnevan.vxmobility.activity;

import android.content.Context;
import android.util.AttributeSet;

import com.melnevan.vxmobility.fragments.alarmes.AlarmHDNavigationViewPager;

/**
 * ViewPager of the connected and camera screens (R.id.viewpager, R.id.viewpager_camera). Like the
 * alarm HD pager, it stops paging while the server-info zoom flag is set.
 */
public class NavigationViewPager extends AlarmHDNavigationViewPager
{
    public NavigationViewPager(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
}
