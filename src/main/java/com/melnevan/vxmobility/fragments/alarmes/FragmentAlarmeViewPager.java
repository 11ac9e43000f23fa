/*
 * Shows two tabs, supervision and alarm log, in a ViewPager linked to a TabLayout. onCreateView
 * reads the camera id and inflates the layout. onActivityCreated gives both tab fragments the same
 * camera bundle and adds them with their titles to a ViewPagerAdapter on the child fragment
 * manager. The viewPager field is cleared in onStop and looked up again in onStart, so
 * getViewPager returns null while the fragment is stopped.
 */
package com.melnevan.vxmobility.fragments.alarmes;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.melnevan.vxmobility.R;
import com.melnevan.vxmobility.vxobjects.Logger;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

/**
 *  Fragment holding the supervision and alarm log tabs
 * */
public class FragmentAlarmeViewPager extends Fragment
{

    private TabLayout tabLayout;
    private ViewPager viewPager;
    private View selfView;
    /**
     * Stays -1 when the fragment has no arguments; with arguments but no "camera" key, getInt
     * gives 0.
     */
    private int camera_id = -1;

    /**
     * Returns null after onStop until the next onStart.
     */
    public ViewPager getViewPager() {
        return viewPager;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        if (getArguments() != null) {
            camera_id = getArguments().getInt("camera");
        }
        Logger.e(false, "FragmentAlarmeViewPager", "onCreateView");
        selfView = inflater.inflate(R.layout.detail_fragment_alarme_viewpager, container, false);
        return selfView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.e(false, "FragmentAlarmeViewPager", "onActivityCreated");
        viewPager = null;

        viewPager = (ViewPager) selfView.findViewById(R.id.fragment_alarme_viewpager_viewpager);
        // The same bundle goes to both tab fragments, so they see the same camera id.
        Bundle bundle = new Bundle();
        bundle.putInt("camera", camera_id);
        FragmentLastAlarmeSD firstFrag= new FragmentLastAlarmeSD();
        firstFrag.setArguments(bundle);
        firstFrag.setUserVisibleHint(false);
        FragmentAlarmes secondFrag = new FragmentAlarmes();
        secondFrag.setArguments(bundle);
        secondFrag.setUserVisibleHint(false);
        // The child fragment manager ties the pages to this fragment, so they go away with it.
        ViewPagerAdapter adapter = new ViewPagerAdapter(getChildFragmentManager());
        // The order of addFragment calls sets the tab order: supervision is page 0 and alarm log
        // is page 1.
        adapter.addFragment(firstFrag, getString(R.string.area_supervision)); // ADDING THE INSTANCE OF THE FRAGMENT AND LABEL HERE
        adapter.addFragment(secondFrag, getString(R.string.area_alarmlog));
        viewPager.setAdapter(adapter);
        tabLayout = (TabLayout) selfView.findViewById(R.id.fragment_alarme_viewpager_tabs);
        // The tab labels come from the adapter's getPageTitle.
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (selfView != null)
            viewPager = (ViewPager) selfView.findViewById(R.id.fragment_alarme_viewpager_viewpager);
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.e(false, "FragmentAlarmeViewPager", "onResume");

        // The check skips the call when the pager is not available. onStart restores the pager on
        // restart, so the call is repeated then.
        if (viewPager != null)
            ((ViewPagerAdapter) viewPager.getAdapter()).getItem(viewPager.getCurrentItem()).setUserVisibleHint(false);

    }

    @Override
    public void onStop() {
        super.onStop();

        // Clears the pager's drawing cache, if a pager is set, before the field is dropped.
        if (viewPager != null) viewPager.destroyDrawingCache();
        // After this the pager getter returns null until the fragment starts again.
        viewPager = null;
        Logger.e(false, "FragmentAlarmeViewPager", "onStop");
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        Logger.e(false, "FragmentAlarmeViewPager", "setUserVisibleHint :: " + isVisibleToUser);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.e(false, "FragmentAlarmeViewPager", "onDestroy");
    }

    /**
     * Keeps pages and titles in two parallel lists, where one index gives both the fragment and
     * its title.
     */
    public class ViewPagerAdapter extends FragmentPagerAdapter
    {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            // With this behavior only the page on screen reaches the resumed state; the other
            // pages stay started.
            super(manager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public Fragment getItem(int position) {
            // The position must be below getCount, which is the size of the same list.
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        @Override
        public Object instantiateItem(final ViewGroup container, final int position) {
            // After recreation the pager shows the fragments restored by the manager, so the list
            // is pointed at the instances actually in use.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            // set can replace an existing entry here because the pager asks only for positions
            // below getCount.
            mFragmentList.set(position, fragment);
            return fragment;
        }

        /**
         * The fragment and its title are added together so that the two lists stay aligned.
         */
        public void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }
}
