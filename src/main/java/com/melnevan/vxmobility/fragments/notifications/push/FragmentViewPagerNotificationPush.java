/*
 * Shows two FragmentNotificationAlarmesPush pages in a tabbed ViewPager, one built with "push" and
 * one with "mail", and lets the user choose which areas both pages show. onActivityCreated builds
 * the pages, the adapter and the tabs. areaSelection takes the area list from the visible page and
 * opens a searchable checklist dialog. On OK it writes the choice into checked_arealist and
 * mapped_areas_list, gives the map to ServeurInfo, passes both to every page and asks each page to
 * refresh. onStop clears the pager reference and onStart restores it, and areaSelection needs that
 * reference.
 */
package com.melnevan.vxmobility.fragments.notifications.push;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.collection.ArrayMap;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.melnevan.vxmobility.R;
import com.melnevan.vxmobility.vxobjects.Logger;
import com.melnevan.vxmobility.vxobjects.ServeurInfo;
import com.melnevan.vxmobility.vxobjects.areas.Areas;
import com.melnevan.vxmobility.vxobjects.multispinnerfilter.FilterAdapter;
import com.melnevan.vxmobility.vxobjects.multispinnerfilter.KeyPairBoolData;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class FragmentViewPagerNotificationPush extends Fragment {

    private View selfView;
    private ViewPager viewPager;
    /**
     * Per-area selection flags indexed by position in the area list, plus one trailing slot; null
     * means no selection yet, so the next dialog starts with every area selected.
     */
    private boolean[] checked_arealist = null;
    /**
     * Area id to selected flag, rebuilt on each OK; null is what ServeurInfo and the pages receive
     * when the trailing slot turns the filter off.
     */
    private Map<Integer, Boolean> mapped_areas_list = null;
    private Toolbar mToolbar;
    private TabLayout tabLayout;
    private Menu menu;

    public FragmentViewPagerNotificationPush() {
    }

    public boolean[] getChecked_arealist() {
        return checked_arealist;
    }

    public Map<Integer, Boolean> getMapped_areas_list() {
        return mapped_areas_list;
    }

    /**
     * Stores the caller's array itself, so the dialog's later writes show up in that same array.
     */
    public void setChecked_arealist(boolean[] checked_arealist) {
        this.checked_arealist = checked_arealist;
    }

    public void setMapped_areas_list(Map<Integer, Boolean> mapped_areas_list) {
        this.mapped_areas_list = mapped_areas_list;
    }

    /**
     * Keeps the inflated root in selfView because onActivityCreated and onStart look the pager up
     * in it; setHasOptionsMenu lets this fragment take part in the options menu.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        Logger.e(false, "FragmentViewPagerPUSH", "onCreateView");
        setHasOptionsMenu(true);
        selfView = inflater.inflate(R.layout.detail_fragment_notifications_viewpager, container, false);
        return selfView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.e(false, "FragmentViewPagerPUSH", "onActivityCreated");
        this.viewPager = selfView.findViewById(R.id.fragment_notification_viewpager_viewpager);
        Bundle b = new Bundle();
        Logger.e(false, "FragmentViewPagerPUSH", "create push");
        FragmentNotificationAlarmesPush fm1 = new FragmentNotificationAlarmesPush("push");
        b.putString("type", "push");
        fm1.setArguments(b);
        Logger.e(false, "FragmentViewPagerPUSH", "create mail");
        FragmentNotificationAlarmesPush fm2 = new FragmentNotificationAlarmesPush("mail");
        // A fresh Bundle is needed because setArguments keeps the Bundle object, so reusing it
        // would turn the push page's type into "mail".
        b = new Bundle();
        b.putString("type", "mail");
        fm2.setArguments(b);
        // The child fragment manager makes both pages children of this fragment, so they are saved
        // and restored with it.
        ViewPagerAdapter adapter = new ViewPagerAdapter(getChildFragmentManager());
        adapter.addFragment(fm1, getString(R.string.area_push_notifications));
        adapter.addFragment(fm2, getString(R.string.area_mail_notifications));

        viewPager.setAdapter(adapter);

        // Tab labels come from the adapter's getPageTitle, which uses the titles given to
        // addFragment.
        this.tabLayout = selfView.findViewById(R.id.fragment_notification_viewpager_tabs);
        tabLayout.setupWithViewPager(viewPager);
    }

    public void onResume() {
        super.onResume();
        Logger.e(false, "FragmentViewPagerPUSH", "onResume");
    }

    /**
     * Holds pages and titles in two parallel lists whose index is the tab position; every
     * addFragment call must come before setAdapter so getCount is right from the start.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager fragmentManager) {
            // With this behaviour only the visible page is resumed and the other page stops at
            // STARTED.
            super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);

        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        /**
         * Returns the live list rather than a copy, so areaSelection reaches the same instances
         * the pager uses.
         */
        public List<Fragment> getItems() {
            return mFragmentList;
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        @Override
        public @NonNull Object instantiateItem(@NonNull ViewGroup container, int position) {
            // After recreation the pager shows the fragments restored by the manager, so the list
            // is pointed at the instances actually in use.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            mFragmentList.set(position, fragment);
            return fragment;
        }

        public void addFragment(@NonNull Fragment fragment, @NonNull String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public @Nullable
        CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }

    /**
     * Builds the area dialog; the list comes from the visible tab, but the confirmed choice goes
     * to every tab.
     */
    public void areaSelection() {

        Logger.e(false, "Fragment View Pager notification", "areaSelection()");
        // The pager is null before onActivityCreated and between onStop and onStart.
        if (viewPager == null) {
            Toast.makeText(getActivity().getApplicationContext(), getString(R.string.str_error_area_selection),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        Logger.e(false, "Fragment View Pager notification", "areaSelection() " + viewPager.getCurrentItem());


        // Assumes every page is a FragmentNotificationAlarmesPush; getItem returns the instance
        // that instantiateItem last recorded for that position.
        final List<Areas> areaslist = ((FragmentNotificationAlarmesPush) ((ViewPagerAdapter) Objects.requireNonNull(viewPager.getAdapter())).getItem(viewPager.getCurrentItem())).getAreaslist();
        Logger.e(false, "Fragment View Pager notification", "areaslist " + (areaslist != null));


        final List<Areas> _areas = areaslist;

        Logger.e(false, "Fragment View Pager notification", "_areas " + (_areas != null));

        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View dialogView = inflater.inflate(R.layout.alert_dialog_listview_search, null);
        final Switch selectAllSwitch = dialogView.findViewById(R.id.alertsearch_selection);
        selectAllSwitch.setChecked(false);
        if (_areas != null) {
            // First opening: with 3 areas the array becomes [true, true, true, false] and the
            // switch starts on.
            if (checked_arealist == null) {
                // one slot more than the areas; a set last slot clears the area filter on confirm
                checked_arealist = new boolean[_areas.size() + 1];
                for (int i = 0; i < _areas.size(); i++) {
                    checked_arealist[i] = true;
                }
                selectAllSwitch.setChecked(true);
            }
            // Areas added on the server since the selection was made get unselected slots.
            if (checked_arealist.length < _areas.size() + 1)
                checked_arealist = Arrays.copyOf(checked_arealist, _areas.size() + 1);
            List<KeyPairBoolData> listArray = new ArrayList<>();
            int sel_num = 0;
            // Each row's id is the area's position, so rows map back to checked_arealist indices.
            for (int i = 0; i < _areas.size(); i++) {
                KeyPairBoolData h = new KeyPairBoolData();
                h.setName(_areas.get(i).getName());
                h.setId(i);
                h.setSelected(checked_arealist[i]);
                listArray.add(h);
                if (checked_arealist[i])
                    sel_num++;
            }
            // The switch is set here, before its listener is added, so this does not trigger
            // selectAll.
            if (sel_num == _areas.size()) {
                selectAllSwitch.setChecked(true);
            }

            // The snapshot is taken after any creation or growth, so Cancel keeps the new size but
            // restores the old flags.
            final boolean[] previous_checked_arealist = checked_arealist.clone();
            ListView lv = dialogView.findViewById(R.id.alertSearchListView);
            final FilterAdapter adapter = new FilterAdapter(getActivity().getApplicationContext(), listArray);
            lv.setAdapter(adapter);

            EditText editsearch = dialogView.findViewById(R.id.alertSearchEditText);
            editsearch.addTextChangedListener(new TextWatcher() {

                // Narrows the visible rows to names matching the typed text.
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // When user changed the Text
                    adapter.getFilter().filter(s.toString());

                }

                @Override
                public void afterTextChanged(Editable arg0) {
                }

                @Override
                public void beforeTextChanged(CharSequence arg0, int arg1,
                                              int arg2, int arg3) {
                }
            });

            selectAllSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Selects or clears every row in the adapter, and notifyDataSetChanged redraws
                    // the list.
                    if (isChecked) {
                        adapter.selectAll(true);
                    } else {
                        adapter.selectAll(false);
                    }
                    adapter.notifyDataSetChanged();
                }
            });

            dialogBuilder.setView(dialogView);
            dialogBuilder.setCancelable(true);
            // Rebuilds the selection from scratch each time OK is pressed.
            dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    Logger.e(false, "Fragment View Pager notification", "builder positive button");

                    final List<Areas> areas = _areas;
                    if (mapped_areas_list == null) {
                        mapped_areas_list = new ArrayMap<>();
                    }
                    // Clearing drops entries for areas that are no longer listed.
                    if (mapped_areas_list.size() > 0) {
                        mapped_areas_list.clear();
                    }
                    // Row i is read for area i, so the selected list must be in area order with at
                    // least as many rows as areas.
                    List<KeyPairBoolData> list = adapter.getSelectedArrayList();
                    for (int i = 0; i < areas.size(); i++) {
                        if (list.get(i).isSelected()) {
                            checked_arealist[i] = true;
                        } else {
                            checked_arealist[i] = false;
                        }
                        // The map is keyed by area id, not position, so it stays valid if the list
                        // order changes.
                        mapped_areas_list.put(areas.get(i).getId(), checked_arealist[i]);
                    }
                    // A set trailing slot removes the filter: both fields become null, and the
                    // next opening selects everything again.
                    if (checked_arealist[checked_arealist.length - 1]) {
                        mapped_areas_list = null;
                        checked_arealist = null;
                    }
                    // ServeurInfo gets the same map, or null when no filter is left.
                    ServeurInfo.getInstance().set_visible_areas_list(mapped_areas_list);

                    // Every page, visible or not, gets the same array and map objects and reloads
                    // with them.
                    List<Fragment> fragment_list = ((ViewPagerAdapter) viewPager.getAdapter()).getItems();
                    for (Fragment f : fragment_list) {
                        ((FragmentNotificationAlarmesPush) f).setMapped_areas_list(mapped_areas_list);
                        ((FragmentNotificationAlarmesPush) f).setChecked_arealist(checked_arealist);
                        ((FragmentNotificationAlarmesPush) f).refresh();

                    }


                }
            });
            dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Puts back the flags seen when the dialog opened.
                    checked_arealist = previous_checked_arealist.clone();
                }
            });

            AlertDialog b = dialogBuilder.create();
            b.show();
            // Button colours can only be set after show(), because the buttons exist only once the
            // dialog is shown.
            b.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.BLACK);
            b.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.BLACK);
        } else {
            // With no area list from the page, no dialog opens and only a log line is written.
            Logger.e(false, "Fragment View Pager notification", "Area EMPTY");
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Frees the pager's drawing cache before the reference is dropped.
        if (viewPager != null)
            viewPager.destroyDrawingCache();
        // Dropped on stop, so areaSelection() shows the error toast until onStart() runs
        // again.
        viewPager = null;
        Logger.e(false, "FragmentViewPagerPUSH", "onStop");
    }

    @Override
    public void onStart() {
        super.onStart();
        if (viewPager == null && selfView != null)
            viewPager = selfView.findViewById(R.id.fragment_notification_viewpager_viewpager);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.e(false, "FragmentViewPagerPUSH", "onDestroy");
    }



    private void toggle() {
    }
}
