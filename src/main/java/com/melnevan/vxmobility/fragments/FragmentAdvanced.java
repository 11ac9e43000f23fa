/*
 * Builds a tabbed screen of server-side views. onCreateView inflates the layout and keeps it in
 * selfView, and onActivityCreated then looks up the ViewPager and TabLayout in that view. It adds
 * one tab for each feature the ServeurInfo singleton reports as enabled, in a fixed order, and
 * links the tabs to the pager. onStop passes the stop on to the two child fragments it keeps in
 * fields and drops the pager reference.
 */
package com.melnevan.vxmobility.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.melnevan.vxmobility.R;
import com.melnevan.vxmobility.vxobjects.Logger;
import com.melnevan.vxmobility.vxobjects.ServeurInfo;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Affiche les données les plus avancées (provenant du serveur)
 */
public class FragmentAdvanced extends Fragment
{
    /**
     * Reassigned on each onActivityCreated and set to null in onStop.
     */
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private Toolbar toolbar;
    private View selfView;


    /**
     * Kept only so onStop can reach these two pages directly; each stays null when its feature
     * check is false.
     */
    private FragmentInfoServ fragmentInfoServ = null;
    private FragmentErec fragmentErec = null;

    public FragmentAdvanced()
    {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        Logger.e(false,"FragmentAdvanced","onCreateView");
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        selfView = inflater.inflate(R.layout.detail_fragment_advanced, container, false);
        return selfView;
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        //utilise un viewpager et un tablayout pour créer l'affichage
        Logger.e(false,"FragmentAdvanced","onActivityCreated");
        viewPager = null;
        viewPager = selfView.findViewById(R.id.fragment_advanced_viewpager);
        viewPager.setCurrentItem(0);
        // The child fragment manager makes the pages belong to this fragment, so they follow its
        // lifecycle.
        ViewPagerAdapter adapter = new ViewPagerAdapter(getChildFragmentManager());

        // Tabs get their positions in the order of these checks. For example, if only getVXagent
        // and getVXerec are true, agents is position 0 and erec is position 1. The infos tab needs
        // both getVXsysstat and getUserRightStats.
        if( ServeurInfo.getInstance().getVXsysstat() && ServeurInfo.getInstance().getUserRightStats()) {
            fragmentInfoServ = new FragmentInfoServ();
            adapter.addFragment(fragmentInfoServ, getString(R.string.area_infos));
        }

        if( ServeurInfo.getInstance().getVXMasterCtrl() ) {
            adapter.addFragment(new FragmentConfidentiality(), getString(R.string.area_confidentiality));
        }

        if( ServeurInfo.getInstance().getVXagent()) {
            adapter.addFragment(new FragmentAgents(), getString(R.string.area_agents));
        }

        if(ServeurInfo.getInstance().getVXvpn()) {
            adapter.addFragment(new FragmentVpnState(), getString(R.string.area_vpn));
        }

        if(ServeurInfo.getInstance().getVXerec()) {
            fragmentErec = new FragmentErec();
            adapter.addFragment(fragmentErec, getString(R.string.area_erec));
        }

        // The adapter is set after every page is added, since getCount reads the list size.
        viewPager.setAdapter(adapter);

        tabLayout = selfView.findViewById(R.id.fragment_advanced_tabs);
        // Creates one tab per adapter page and takes its label from getPageTitle.
        tabLayout.setupWithViewPager(viewPager);

    }

    public void onResume()
    {
        super.onResume();
        Logger.e(false,"FragmentAdvanced","onResume");
    }

    // methodes de cycle de vie

    @Override
    public void onStop() {
        super.onStop();

        // Only the pages held in fields get this direct call. Pages built inline, such as agents
        // or vpn, are not reached here.
        if(fragmentInfoServ != null)
            fragmentInfoServ.onStop();

        if(fragmentErec != null)
            fragmentErec.onStop();

        if(viewPager != null)
            viewPager.destroyDrawingCache();
        viewPager = null;

        Logger.e(false,"FragmentAdvanced","onStop");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.e(false,"FragmentAdvanced","onDestroy");
    }


    /**
     * Holds two parallel lists, so index i in each describes the same page. addFragment is the
     * only writer, which keeps them the same length.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            // With this behavior only the current page is resumed, and off-screen pages stay at
            // started. So a page's onResume runs when its tab becomes current.
            super(manager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);

        }

        @Override
        public Fragment getItem(int position) {
            // Returns the stored instance for positions 0 to getCount()-1.
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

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
