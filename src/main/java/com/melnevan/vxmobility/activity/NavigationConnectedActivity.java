/*
 * Hosts the connected screen: a swipeable pager of fragments (cameras, alarms, and, depending on
 * server flags in the ServeurInfo singleton, push notifications and an advanced page) kept in step
 * with a bottom navigation bar. onCreate sets the VPN flag and the toolbar before building the
 * pager, because the flag decides which pages exist and the alarms fragment receives the toolbar
 * views. It then removes bottom items using the same flags, so item index and page index match.
 * Every page change goes through invalidateFragmentMenus, which gives only the visible fragment an
 * options menu and rebuilds the action bar. Back presses return to the camera page first, then
 * exit on a second press within two seconds, clearing the connection state.
 */
package com.melnevan.vxmobility.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.melnevan.vxmobility.R;
import com.melnevan.vxmobility.fragments.FragmentAdvanced;
import com.melnevan.vxmobility.fragments.FragmentCameras;
import com.melnevan.vxmobility.fragments.FragmentGlobalAlarmesSD;
import com.melnevan.vxmobility.fragments.notifications.push.FragmentViewPagerNotificationPush;
import com.melnevan.vxmobility.vxobjects.Logger;
import com.melnevan.vxmobility.vxobjects.ServeurInfo;
import com.melnevan.vxmobility.vxobjects.informations.VPN_Informations;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class NavigationConnectedActivity extends AppCompatActivity {

    /**
     * Custom pager found by id in onCreate; its adapter is the ViewPagerAdapter built in
     * setupViewPager, and every menu and back-press decision reads its current item.
     */
    private NavigationViewPager viewPager;
    private BottomNavigationView bottomNavigationView;
    private Toolbar mToolbar;
    private AppBarLayout mToolbar_layout;
    /**
     * Menu inflated in onCreateOptionsMenu, kept so the camera fragment's toggle can change its
     * items; null until the action bar has been built.
     */
    private Menu menu;
    /**
     * Set by the first back press on the camera page and cleared by a Handler two seconds later; a
     * second press while it is true exits.
     */
    private boolean doubleBackToExitPressedOnce = false;
    /**
     * Count of toolbar taps in the current burst; the UI thread increments it and the Timer thread
     * resets it to zero 600 ms after the last tap.
     */
    private int set_debug_count = 0;
    /**
     * Timer whose pending task resets the tap count; replaced on every tap and set to null once
     * debug mode is switched on.
     */
    private Timer myTimer = null;
    /**
     * Version toast, created once in onCreate and recreated each time it is shown on the second
     * tap.
     */
    private Toast toast_display_version = null;

    /**
     * Kept across setupViewPager calls so the advanced page reuses the same instance when it
     * already exists.
     */
    private FragmentAdvanced mFragmentAdvanced = null;

    /**
     * Binds the toolbar and its app bar layout, uses the given server label as title with white
     * text, and installs it as the action bar; onCreate calls it before setupViewPager, which
     * hands these views to the alarms fragment.
     */
    private void initToolbar(String serv) {
        Logger.e(false, "Activity connected", "initToolbar");
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar_layout = (AppBarLayout) findViewById(R.id.appBarLayout);
        setTitle(serv);
        mToolbar.setTitleTextColor(getResources().getColor(android.R.color.white));
        setSupportActionBar(mToolbar);
    }

    // Change items in action bar
    // - responsable de l'affichage des menus
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        Logger.e(false, "Activity connected", "onPrepareOptionsMenu :: " + viewPager.getCurrentItem());

        // The camera toggle and the display group are only shown on the camera page, index 0;
        // every other page hides them.
        if (viewPager.getCurrentItem() == 0) {
            //Camera menu
            menu.findItem(R.id.action_toggle).setVisible(true);

            //Display menu - display filters etc
            menu.setGroupVisible(R.id.group_screen, true);
        } else {
            //Hide camera menu
            menu.findItem(R.id.action_toggle).setVisible(false);
            //Hide display menu
            menu.setGroupVisible(R.id.group_screen, false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        Logger.e(false, "Activity connected", "onCreateOptionsMenu");
        getMenuInflater().inflate(R.menu.menu_cameras, menu);
        // Stored so FragmentCameras.toggle can later alter the inflated items.
        this.menu = menu;

        return true;
    }

    // Action taken when items on action bar are activated
    // - responsable des actions liées au menu
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        Logger.e(false, "Activity connected", "onOptionsItemSelected " + viewPager.getCurrentItem());
        // The fragment on the visible page is taken from the adapter list, which instantiateItem
        // keeps pointing at the live instances, so the calls below reach the fragment actually on
        // screen.
        Fragment currentFragment = ((ViewPagerAdapter) viewPager.getAdapter()).getItem(viewPager.getCurrentItem());

        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        switch(item.getItemId()){
            // Each action is dispatched by the fragment's type; on a page whose fragment does not
            // handle it, the click is consumed with no effect and true is still returned.
            case R.id.action_toggle:
                if (currentFragment instanceof FragmentCameras) {
                    ((FragmentCameras) currentFragment).toggle(menu);
                }
                break;
            case R.id.action_display_connected_cameras:
                if (currentFragment instanceof FragmentCameras) {
                    ((FragmentCameras) currentFragment).display_disconnected_cam(item);
                }
                break;
            // Area selection is offered by the camera, alarm and push-notification fragments
            // alike.
            case R.id.action_display_area:
                if (currentFragment instanceof FragmentCameras) {
                    ((FragmentCameras) currentFragment).areaSelection();
                } else if (currentFragment instanceof FragmentGlobalAlarmesSD) {
                    ((FragmentGlobalAlarmesSD) currentFragment).areaSelection();
                } else if (currentFragment instanceof FragmentViewPagerNotificationPush) {
                    ((FragmentViewPagerNotificationPush) currentFragment).areaSelection();
                }

               break;
            // Other items, such as Home/Up, go to the default handling.
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.e(false, "Activity connected", "onCreate");
        setContentView(R.layout.activity_navigation_connected_menu);

        viewPager = (NavigationViewPager)findViewById(R.id.viewpager);

        //test si VPN est actif ou non
        try {
            // The VPN flag starts at "0" and becomes "1" only when check_vpn_error returns true;
            // an interruption leaves it at "0". It is set before the pager and bottom menu are
            // built because getVXvpn is one of the flags that decide whether the advanced page
            // exists.
            ServeurInfo.getInstance().setVXvpn("0");
            VPN_Informations vpn = new VPN_Informations(this);
            boolean var = vpn.check_vpn_error();
            if (var == true) {
                ServeurInfo.getInstance().setVXvpn("1");
            } else {
                ServeurInfo.getInstance().setVXvpn("0");
            }
        } catch (InterruptedException ie) {
           ServeurInfo.getInstance().setVXvpn("0");
        }

        // Title choice: the server name if set and non-empty, otherwise the favourite hostname if
        // set and non-empty, otherwise the server value, which is passed even when null.
        if ((ServeurInfo.getInstance().getServName() != null) && (ServeurInfo.getInstance().getServName().compareTo("") != 0)) {
            initToolbar(ServeurInfo.getInstance().getServName());
        } else {
            if ((ServeurInfo.getInstance().get_favoris_clood_hostname() != null) && (ServeurInfo.getInstance().get_favoris_clood_hostname().compareTo("") != 0)) {
                initToolbar(ServeurInfo.getInstance().get_favoris_clood_hostname());
            } else {
                initToolbar(ServeurInfo.getInstance().getServeur());
            }
        }

        // Tabs (ViewPager)
        setupViewPager(viewPager);
        // Runs after the adapter is set, since invalidateFragmentMenus walks the adapter's
        // fragments; on a fresh start the current item is 0, so only the camera fragment gets a
        // menu.
        invalidateFragmentMenus(viewPager.getCurrentItem());

        // Menus
        bottomNavigationView = (BottomNavigationView) findViewById(R.id.bottom_navigation);

        // Bottom items are removed with the same flags setupViewPager uses to add pages, so item i
        // and page i refer to the same screen; onPageSelected and the more button rely on this.
        if (!ServeurInfo.getInstance().getVXpush()) {
            bottomNavigationView.getMenu().removeItem(R.id.navigation_menu_notification);
        }

        // Negation of the advanced-page condition in setupViewPager: stats need both the sysstat
        // flag and the user's stats right, while any one of the other four flags is enough.
        if (!(((ServeurInfo.getInstance().getVXsysstat() == true && ServeurInfo.getInstance().getUserRightStats())) || ServeurInfo.getInstance().getVXMasterCtrl() || ServeurInfo.getInstance().getVXagent() || ServeurInfo.getInstance().getVXvpn() || ServeurInfo.getInstance().getVXerec())) {
            bottomNavigationView.getMenu().removeItem(R.id.navigation_menu_more);

        }

        bottomNavigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                // The item is checked here by hand because the listener returns false, which tells
                // the bottom view not to select it itself.
                item.setChecked(true);

                // Force le popup du fragmentCamera
                getSupportFragmentManager().popBackStack();

                switch (item.getItemId()) {
                    case R.id.navigation_menu_cameras:
                        Logger.e(false, "Connected activity", "onCreate menuCamera");
                        viewPager.setCurrentItem(0);
                        mToolbar.setVisibility(View.VISIBLE);
                        mToolbar_layout.setVisibility(View.VISIBLE);
                        break;
                    case R.id.navigation_menu_last_alarms:
                        viewPager.setCurrentItem(1);
                        mToolbar.setVisibility(View.VISIBLE);
                        mToolbar_layout.setVisibility(View.VISIBLE);
                        break;
                    case R.id.navigation_menu_notification:
                        viewPager.setCurrentItem(2);
                        mToolbar.setVisibility(View.VISIBLE);
                        mToolbar_layout.setVisibility(View.VISIBLE);
                        break;
                    case R.id.navigation_menu_more:
                        // The advanced page is added last, so its index is the menu size minus
                        // one: with push enabled there are four items and page 3 is chosen,
                        // without push three items and page 2.
                        viewPager.setCurrentItem(bottomNavigationView.getMenu().size()-1);
                        // The advanced page hides the toolbar, as onPageSelected does for it.
                        mToolbar.setVisibility(View.INVISIBLE);
                        mToolbar_layout.setVisibility(View.INVISIBLE);
                        break;
                }

                // Also covers reselecting the page already shown, where the pager fires no
                // onPageSelected.
                invalidateFragmentMenus(viewPager.getCurrentItem());

                return false;
            }
        });

        // gérer le scroll de viewPager
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Unused
            }

            @Override
            public void onPageSelected(int position) {
                // Swiping updates the bottom bar by index, which works because items and pages
                // share indexes; setSelectedItemId also runs the bottom bar listener, which pops
                // the back stack and sets the same page again.
                bottomNavigationView.setSelectedItemId(bottomNavigationView.getMenu().getItem(position).getItemId());

                Logger.e(false, "Connected activity", "onPageSelected");
                // Pages 0 and 1 show the toolbar, and page 2 does when it is the notification
                // page. Any other position is the advanced page, which hides it, matching the
                // bottom menu listener.
                if (position == 0) {
                    mToolbar.setVisibility(View.VISIBLE);
                    mToolbar_layout.setVisibility(View.VISIBLE);
                } else if (position == 1) {
                    mToolbar.setVisibility(View.VISIBLE);
                    mToolbar_layout.setVisibility(View.VISIBLE);
                } else if (position == 2 && ServeurInfo.getInstance().getVXpush()) {
                    mToolbar.setVisibility(View.VISIBLE);
                    mToolbar_layout.setVisibility(View.VISIBLE);
                } else {
                    mToolbar.setVisibility(View.INVISIBLE);
                    mToolbar_layout.setVisibility(View.INVISIBLE);
                }

                // Moves the options menu to the fragment on the new page.
                invalidateFragmentMenus(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Unused
            }
        });

        // affichage de la version
        toast_display_version = Toast.makeText(getApplicationContext(), "Version 5.2.6-3 Build 456", Toast.LENGTH_SHORT);

        // Long presses are not consumed, so they fall through to default handling.
        mToolbar.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                return false;
            }
        });

        // Activation du mode DEBUG en appuyant 10 fois sur le nom du serveur

        // Initialisation du compteur :
        mToolbar.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Each tap cancels any pending reset and schedules a new one 600 ms ahead, so the
                // count only grows while taps come less than 600 ms apart; a longer pause lets the
                // Timer thread zero it.
                if ( myTimer == null ) {
                    myTimer = new Timer();
                    myTimer.schedule(new TimerTask(){
                        @Override
                        public void run() {
                            set_debug_count = 0;
                        }
                    }, 600);
                }
                else {
                    myTimer.cancel();
                    myTimer = new Timer();
                    myTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            set_debug_count = 0;
                        }
                    }, 600);
                }
                set_debug_count++;
                // At the tenth quick tap, if debug mode is not already on, the timer is stopped,
                // debug mode is set in ServeurInfo and the count restarts; when debug is already
                // on the count just grows until the next reset.
                if ((set_debug_count >= 10) && (!ServeurInfo.getInstance().get_is_debug())) {
                    //fermeture du timer
                    myTimer.cancel();
                    myTimer = null;

                    // Hides the version toast so the debug message is not queued behind it. A text toast
                    // has no view from SDK 30 on, and cancelling one not shown does nothing.
                    if (toast_display_version != null) {
                        toast_display_version.cancel();
                    }
                    Toast.makeText(getApplicationContext(), "MODE DEBUG ACTIVE", Toast.LENGTH_SHORT).show();
                    ServeurInfo.getInstance().set_is_debug(true);
                    set_debug_count = 0;
                }

                // affichage de la version au deuxième appui
                if ((set_debug_count == 2) && (toast_display_version != null && (toast_display_version.getView() == null || toast_display_version.getView().isShown() == false))) {
                    toast_display_version = Toast.makeText(getApplicationContext(), "Version 5.2.6-3 Build 456", Toast.LENGTH_SHORT);
                    toast_display_version.show();
                }
            }
        });

        // When a protocol is known and does not contain "https", a long toast shows the
        // str_error_network_http message.
        if (ServeurInfo.getInstance().getProtocol() != null) {
            Logger.e(false, "Activity connected", "check protocol :: " + ServeurInfo.getInstance().getProtocol());
		    if (!ServeurInfo.getInstance().getProtocol().contains("https")) {
			    Toast.makeText(getApplicationContext(), getString(R.string.str_error_network_http), Toast.LENGTH_LONG).show();
			}
		}
    }

    /**
     * Gives the options menu to the fragment at position only, every other fragment loses it, then
     * invalidateOptionsMenu makes the activity rebuild the action bar through onCreateOptionsMenu
     * and onPrepareOptionsMenu. The pager is looked up by id here; it is the same view held in
     * viewPager.
     */
    private void invalidateFragmentMenus(final int position) {
        // Important de redéfinir les menus du toolbar
        for(int i = 0; i < ((NavigationViewPager)findViewById(R.id.viewpager)).getAdapter().getCount(); i++)
            ((ViewPagerAdapter)((NavigationViewPager)findViewById(R.id.viewpager)).getAdapter()).getItem(i).setHasOptionsMenu(i == position);

        invalidateOptionsMenu();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        Logger.e(false, "Activity connected", "onResume");
    }

    /**
     * Builds the page list in a fixed order: cameras (0), alarms (1), push notifications (2, only
     * with push enabled), advanced (last, only when the flags allow). The bottom menu indexes, the
     * camera-page test in onPrepareOptionsMenu and the back-press reset to page 0 depend on this
     * order.
     */
    private void setupViewPager(final ViewPager viewPager) {
        final ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());

        Logger.e(false, "Activity connected", "setupViewPager add FragmentCameras");
        FragmentCameras fragment_cameras = new FragmentCameras();

        // support de la notification
        Intent intent = getIntent();
        if ( intent != null ) {
            int vxpush = intent.getIntExtra("vxpush", -1);
            int vxalarmid = intent.getIntExtra("vxalarmid", -1);
            String vxkey = intent.getStringExtra("vxkey");
            String vxserv = intent.getStringExtra("vxserv");
            String vxalarmtime = intent.getStringExtra("vxalarmtime");
            String vxalarmcamera = intent.getStringExtra("vxalarmcamera");
            String vxalarmname = intent.getStringExtra("vxalarmname");

            // A positive vxpush extra means the activity was opened from a push; the extras are
            // copied into the camera fragment's arguments, and vxpush is set back to -1 on the
            // intent so a later read of the same intent does not replay the alarm.
            if (vxpush > 0) {
                Logger.e(false, "Activity connected", "onResume - PUSH RAISED");
                intent.putExtra("vxpush", -1);

                //arguments
                Bundle args = new Bundle();
                args.putInt("vxpush", vxpush);
                args.putString("vxkey", vxkey);
                args.putString("vxserv", vxserv);
                args.putInt("vxalarmid", vxalarmid);
                args.putString("vxalarmtime", vxalarmtime);
                args.putString("vxalarmcamera", vxalarmcamera);
                args.putString("vxalarmname", vxalarmname);
                if ( vxalarmcamera != null ) {
                    // The camera extra is parsed as a decimal int, so "12" gives camera 12; a
                    // non-numeric string makes Integer.valueOf throw, and a missing one gives -1.
                    args.putInt("camera", Integer.valueOf(vxalarmcamera));
                } else {
                    args.putInt("camera", -1);
                }
                fragment_cameras.setArguments(args);
            }
        }

        adapter.addFragment(fragment_cameras, getString(R.string.area_cameras));
        Logger.e(false, "Activity connected", "setupViewPager");
        Logger.e(false, "Activity connected", "setupViewPager add fragment_global_alarmes_sd");
        FragmentGlobalAlarmesSD fragment_global_alarm_sd = new FragmentGlobalAlarmesSD();
        // The alarms fragment gets the toolbar views, which is why initToolbar has to run first;
        // before it both fields are null.
        fragment_global_alarm_sd.set_toolbar(mToolbar,mToolbar_layout);
        adapter.addFragment(fragment_global_alarm_sd, getString(R.string.area_alarms));

        if (ServeurInfo.getInstance().getVXpush()) {
            Logger.e(false, "Activity connected", "setupViewPager add FragmentViewPagerNotificationPush");
            FragmentViewPagerNotificationPush fragment_notification_push = new FragmentViewPagerNotificationPush();
            adapter.addFragment(fragment_notification_push, getString(R.string.area_notification));
        }

        if ((((ServeurInfo.getInstance().getVXsysstat() == true) && (ServeurInfo.getInstance().getUserRightStats())) ||
                ServeurInfo.getInstance().getVXMasterCtrl() ||
                ServeurInfo.getInstance().getVXagent() ||
                ServeurInfo.getInstance().getVXvpn() ||
                ServeurInfo.getInstance().getVXerec())) {
            Logger.e(false, "Activity connected", "setupViewPager add FragmentAdvanced");
            if (mFragmentAdvanced == null) {
                mFragmentAdvanced = new FragmentAdvanced();
            }
            adapter.addFragment(mFragmentAdvanced, getString(R.string.area_advanced));
        }

        viewPager.setAdapter(adapter);
    }

    @Override
    public void onBackPressed() {
        Logger.e(false, "DISPLAY", "onBackPressed :: title : " + (bottomNavigationView.getSelectedItemId() == R.id.navigation_menu_cameras));
        Logger.e(false, "DISPLAY", "onBackPressed :: count : " + getSupportFragmentManager().getBackStackEntryCount());

        // Si on n'a pas le focus sur la page principale et QUE l'on a pas encore d'autre vue
        if (bottomNavigationView.getSelectedItemId() != R.id.navigation_menu_cameras && getSupportFragmentManager().getBackStackEntryCount() < 1) {
            viewPager.setCurrentItem(0);
            bottomNavigationView.setSelectedItemId(bottomNavigationView.getMenu().getItem(0).getItemId());
            return;
        } else if (bottomNavigationView.getSelectedItemId() == R.id.navigation_menu_cameras && getSupportFragmentManager().getBackStackEntryCount() < 1) {
            // Second press within two seconds on the camera page: the connection fields in
            // ServeurInfo are cleared and the VPN exception flag reset, then default handling
            // closes the activity.
            if (doubleBackToExitPressedOnce) {
                // suppression des paramètres de connexion
                ServeurInfo.getInstance().setConnectionKey(null);
                ServeurInfo.getInstance().setUserKey(null);
                ServeurInfo.getInstance().setServName(null);
                ServeurInfo.getInstance().setApiVersion(null);
                ServeurInfo.getInstance().setUri(null);
                ServeurInfo.getInstance().setProtocol(null);
                ServeurInfo.getInstance().setServeur(null);
                ServeurInfo.getInstance().setPort(null);
                ServeurInfo.getInstance().set_favoris_clood_hostname(null);
                ServeurInfo.getInstance().set_vpn_exception(false);
                super.onBackPressed();
                return;
            }

            // A first press only arms the flag and shows the exit hint.
            this.doubleBackToExitPressedOnce = true;
            Toast.makeText(this, getString(R.string.str_back_message_exit), Toast.LENGTH_SHORT).show();

            // The Handler posts on the current thread's looper, the UI thread here, and clears the
            // flag after 2000 ms, so presses more than two seconds apart never exit.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    doubleBackToExitPressedOnce=false;
                }
            }, 2000);

            return;
        } else {
            // A view is on the back stack: default handling pops it. Only this branch reaches the
            // code below, as the other two return.
            super.onBackPressed();
        }

        // The alarms fragment was given the toolbar and may hide it, so the toolbar is made
        // visible again when back returns to that page.
        boolean is_fragment_global_alarme_sd = (((ViewPagerAdapter) viewPager.getAdapter()).getItem(viewPager.getCurrentItem()) instanceof FragmentGlobalAlarmesSD);
        Logger.e(false, "DISPLAY", "onBackPressed :: fragment global alarme : " + is_fragment_global_alarme_sd);
        if (is_fragment_global_alarme_sd) {
            mToolbar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Keeps fragments and their titles in two lists with matching indexes, filled by addFragment
     * in page order before the adapter is attached.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            // Only the visible page's fragment is resumed; the others stay started.
            super(manager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public Fragment getItem(final int position) {
            // Returns the listed instance with no bounds check, so an index past getCount throws.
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
            mFragmentList.set(position, fragment);
            // Applies the same rule as invalidateFragmentMenus, so a page created later does not
            // add its menu unless it is the current one.
            fragment.setHasOptionsMenu(position == viewPager.getCurrentItem());
            return fragment;
        }

        /**
         * Called only from setupViewPager, before the adapter is attached, so the pager sees the
         * full list from the start.
         */
        public void addFragment(final Fragment fragment, final String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(final int position) {
            return mFragmentTitleList.get(position);
        }
    }
}
