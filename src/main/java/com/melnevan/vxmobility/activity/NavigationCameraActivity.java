/*
 * Shows one camera's screen as a swipeable pager of up to four pages (live view, recordings,
 * alarms, smart search) with a bottom navigation menu kept in step with the pager. onResume reads
 * the intent extras and finds the camera in the shared ServeurInfo list. It fetches the alarm list
 * from the server when none is stored, then builds the layout, pages and listeners only once.
 * setupViewPager fills pager_list with page titles in the same order as the adapter, and both
 * listeners translate between menu ids and page positions through those titles. A
 * push-notification start also opens an alarm detail fragment on the back stack, and Back first
 * asks the visible last-alarm fragment to refresh.
 */
package com.melnevan.vxmobility.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.melnevan.vxmobility.R;
import com.melnevan.vxmobility.fragments.SmartSearch.FragmentSmartSearch;
import com.melnevan.vxmobility.fragments.alarmes.FragmentAlarmeHD;
import com.melnevan.vxmobility.fragments.alarmes.FragmentAlarmeSD;
import com.melnevan.vxmobility.fragments.alarmes.FragmentAlarmeViewPager;
import com.melnevan.vxmobility.fragments.alarmes.FragmentLastAlarmeSD;
import com.melnevan.vxmobility.fragments.display.buffering.FragmentLiveBuffering;
import com.melnevan.vxmobility.fragments.display.record.RecordFragment;
import com.melnevan.vxmobility.vxobjects.Logger;
import com.melnevan.vxmobility.vxobjects.ServeurInfo;
import com.melnevan.vxmobility.vxobjects.VxCoreObject;
import com.melnevan.vxmobility.vxobjects.alarmsareas.Alarms;
import com.melnevan.vxmobility.vxobjects.cameras.Cameras;
import com.melnevan.vxmobility.vxobjects.json.JSONParser;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class NavigationCameraActivity extends AppCompatActivity {

    /**
     * Null until the first onResume builds the layout; once set, later onResume calls skip
     * rebuilding.
     */
    private NavigationViewPager viewPager = null;
    /**
     * Camera id from the "camera" extra, -1 when absent; compared with Cameras.getId() and with
     * each alarm's associated camera.
     */
    private int selected_camera;
    /**
     * 1 allows the live and records pages; 0 when there are no extras, and forced to 1 when a
     * "vxpush" extra is present.
     */
    private int selected_camera_connected;
    /**
     * Matched camera from the shared list; stays null when no id matches, which hides the smart
     * search menu item.
     */
    private Cameras camera;
    private BottomNavigationView bottomNavigationView;
    /**
     * Page titles in the order they were added to the adapter, so indexOf(title) is the page
     * position; e.g. with only alarms and smart search built, alarms is 0 and smart search is 1.
     */
    private List<String> pager_list = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.e(false, "Camera Navigation", "onCreate");
    }

    /**
     * Requests "alarmslistarea" with the shared server URI and connection key, parses with flag
     * true, then retries with false on a null result. The shared list is set only when parsing
     * returns a list, so a failed request leaves it null and the next onResume tries again.
     */
    private void set_alarm_list()
    {
        // recupere les closedalarme
        JSONParser json_parser = new JSONParser();
        JSONObject json_result = json_parser.getJSONFromAPI(ServeurInfo.getInstance().getUri(), ServeurInfo.getInstance().getConnectionKey(), "alarmslistarea", 0,null);

        if(json_result!=null)
        {
            List<VxCoreObject> _vxalarmlist;

            _vxalarmlist = json_parser.AlarmsParse(json_result,true);
            if(_vxalarmlist == null )
            {
                // tenter de parser si closedalarms -> alarms results
                _vxalarmlist = json_parser.AlarmsParse(json_result,false);
            }

            if(_vxalarmlist!=null)
            {
                ServeurInfo.getInstance().setVxAlarmlist(_vxalarmlist);
            }
        }
    }
    @Override
    public void onResume() {
        super.onResume();

        Logger.e(false, "Camera Navigation", "onResume");

        // Extras come from the intent that started the activity and are re-read on every resume.
        Bundle b = getIntent().getExtras();

        int fromAlarmsList;
        if (b != null) {
            selected_camera = b.getInt("camera", -1);
            selected_camera_connected = b.getInt("camera_connected", -1);
            fromAlarmsList = b.getInt("vxpush", -1);
            // Any "vxpush" value other than -1 forces the connected state, so the live and records
            // pages are built for push starts.
            if(fromAlarmsList!=-1){
                selected_camera_connected = 1;
            }
        } else {
            selected_camera = -1;
            selected_camera_connected = 0;
            fromAlarmsList = -1;
        }

        Logger.e(false, "Camera Navigation", "onResume - selected_camera             : " + selected_camera);
        Logger.e(false, "Camera Navigation", "onResume - selected_camera_connected   : " + selected_camera_connected);

        // recherche la camera
        if (ServeurInfo.getInstance().getVxlist() != null) {
            // Keeps the last Cameras whose id matches; with no match, camera keeps its previous
            // value.
            for (VxCoreObject object : ServeurInfo.getInstance().getVxlist()) {
                if (object instanceof Cameras) {
                    Cameras obj = (Cameras) object;
                    if (obj.getId() == selected_camera) {
                        camera = obj;
                    }
                }
            }
        }

        // recherche si les alarme ne sont pas récuperée.
        if(ServeurInfo.getInstance().getVxAlarmlist()==null)
        {
            // Only runs when the shared list is null; an empty list counts as already loaded.
            set_alarm_list();
        }

        // Layout, pager and listeners are built once per instance; later resumes only redo the
        // extras and lookups above.
        if (viewPager != null) {
            return;
        }

        setContentView(R.layout.activity_navigation_cameras);

        viewPager = findViewById(R.id.viewpager_camera);
        setupViewPager(viewPager);

        bottomNavigationView = findViewById(R.id.bottom_navigation_camera);

        // These removals mirror setupViewPager: no live or records page is built unless connected
        // is 1.
        if (selected_camera_connected != 1) {
            bottomNavigationView.getMenu().removeItem(R.id.navigation_menu_cameras);
            bottomNavigationView.getMenu().removeItem(R.id.navigation_menu_records);
        }
        // Smart search is hidden when no camera matched, the server lacks smart analytics, or the
        // camera's smart analytics string is empty. setupViewPager adds the page whenever the
        // server flag is on, so this only affects the menu entry.
        if(camera == null){
            bottomNavigationView.getMenu().removeItem(R.id.navigation_menu_smartsearch);
        } else if(camera!=null && (!ServeurInfo.getInstance().getVXsmartanalytics() || camera.getSmartanalytics().compareTo("")==0)){
            bottomNavigationView.getMenu().removeItem(R.id.navigation_menu_smartsearch);
        }

        // Counts alarms whose associated camera, parsed as an integer, equals the selected id; a
        // non-numeric value makes Integer.valueOf throw NumberFormatException.
        int alarm_found = 0;
        if(ServeurInfo.getInstance().getVxAlarmlist() !=null) {
            for (VxCoreObject object : ServeurInfo.getInstance().getVxAlarmlist()) {
                if (object instanceof Alarms) {
                    Alarms obj = (Alarms) object;
                    if (Integer.valueOf(obj.getAssociatedCamera()) == selected_camera) {
                        alarm_found++;
                    }
                }
            }
            // The alarms item is removed only when a list exists with zero matches; with a null
            // list it stays, but no alarm page is built, so indexOf returns -1 and tapping it
            // moves nothing.
            if(alarm_found == 0){
                bottomNavigationView.getMenu().removeItem(R.id.navigation_menu_alarms);
            }
        }

        // Matches the record-right condition used when building the records page.
        if(!ServeurInfo.getInstance().getUserRightRec()){
            bottomNavigationView.getMenu().removeItem(R.id.navigation_menu_records);
        }

        bottomNavigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {

                // The item is checked here because the listener returns false, which tells the
                // view not to select it on its own.
                item.setChecked(true);

                FragmentManager fragmentManager = getSupportFragmentManager();
                // Drops the top back-stack entry, such as the alarm detail fragment added for a
                // push, before switching page.
                fragmentManager.popBackStack();

                switch (item.getItemId()) {
                    case R.id.navigation_menu_cameras:
                        // Each case moves the pager only when a page with that title was built.
                        if (pager_list.indexOf(getString(R.string.area_cameras)) != -1) {
                            viewPager.setCurrentItem(pager_list.indexOf(getString(R.string.area_cameras)));
                        }
                        break;

                    case R.id.navigation_menu_records:
                        if (pager_list.indexOf(getString(R.string.area_records)) != -1) {
                            viewPager.setCurrentItem(pager_list.indexOf(getString(R.string.area_records)));
                        }
                        break;

                    case R.id.navigation_menu_alarms:
                        if (pager_list.indexOf(getString(R.string.area_alarms)) != -1) {
                            viewPager.setCurrentItem(pager_list.indexOf(getString(R.string.area_alarms)));
                        }
                        break;

                    case R.id.navigation_menu_smartsearch:
                        if (pager_list.indexOf(getString(R.string.area_smartanalytics)) != -1) {
                            viewPager.setCurrentItem(pager_list.indexOf(getString(R.string.area_smartanalytics)));
                        }
                        break;
                }
                return false;
            }
        });

        // Swiping selects the matching menu item by title; setSelectedItemId goes through the item
        // listener above, which sets the already-current page and pops the back stack.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {

                // Valid because pager_list and the adapter were filled together, one title per
                // page.
                String libelle_selected = pager_list.get(position);

                if (libelle_selected.compareTo(getString(R.string.area_cameras)) == 0) {
                    bottomNavigationView.setSelectedItemId(R.id.navigation_menu_cameras);
                } else if (libelle_selected.compareTo(getString(R.string.area_records)) == 0) {
                    bottomNavigationView.setSelectedItemId(R.id.navigation_menu_records);
                } else if (libelle_selected.compareTo(getString(R.string.area_alarms)) == 0) {
                    bottomNavigationView.setSelectedItemId(R.id.navigation_menu_alarms);
                } else if(libelle_selected.compareTo(getString(R.string.area_smartanalytics)) == 0){
                    bottomNavigationView.setSelectedItemId(R.id.navigation_menu_smartsearch);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Gestion du Push_Notification
        if(fromAlarmsList > 0){

            // selectionner le menu des alarmes.
            bottomNavigationView.setSelectedItemId(R.id.navigation_menu_alarms);

            // selection du menu dans l'options
            Logger.e(false, "Camera Navigation", "onResume - Push Raised - pager list size       " + pager_list.size());
            Logger.e(false, "Camera Navigation", "onResume - Push Raised - pager list value      " + pager_list.toString());

            // When no alarm page was built, a toast is shown but the detail fragment below is
            // still opened.
            if (pager_list.indexOf(getString(R.string.area_alarms)) != -1) {
                viewPager.setCurrentItem(pager_list.indexOf(getString(R.string.area_alarms)));
            }else{
                Logger.e(false, "Camera Navigation", "onResume - Push Raised - failed to set alarm page.");
                Toast.makeText(this, getString(R.string.str_error_loading_alarms), Toast.LENGTH_SHORT).show();
            }

            // activation de la vue d'une alarme.
            int vx_alarm_id;
            // Id defaults to -1 when absent; the string extras are null when absent.
            vx_alarm_id = b.getInt("vxalarmid", -1);
            String vx_alarm_timeid = b.getString("vxalarmtime");
            String vx_alarm_camera = b.getString("vxalarmcamera");
            String vx_alarm_name = b.getString("vxalarmname");

            Logger.e(false, "Camera Navigation", "onResume - Push Raised");

            // Gets the server URI, connection key and its container id. It replaces the contents
            // of cameras_container and joins the back stack, so Back or any menu tap removes it.
            FragmentAlarmeHD fragmentHD = new FragmentAlarmeHD();
            Bundle bundle = new Bundle();
            bundle.putInt("alarm", vx_alarm_id);
            bundle.putString("camera", vx_alarm_camera);
            bundle.putString("alarm_name", vx_alarm_name);
            bundle.putString("timeID", vx_alarm_timeid);
            bundle.putString("serveur_uri", ServeurInfo.getInstance().getUri());
            bundle.putInt("container_id", R.id.cameras_container);
            bundle.putString("serveur_connection_key", ServeurInfo.getInstance().getConnectionKey());
            fragmentHD.setArguments(bundle);

            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            fragmentTransaction.replace(R.id.cameras_container, fragmentHD);
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        }

    }

    /**
     * Adds pages in a fixed order (live, records, alarms, smart search), each to the adapter and
     * pager_list together. It relies on selected_camera and selected_camera_connected being set by
     * onResume first.
     */
    private void setupViewPager(NavigationViewPager viewPager) {

        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());

        Logger.e(false, "Camera Navigation", "setupViewPager " + selected_camera);

        // Two minutes before now; at 14:30:05 this gives 14:28:05, so record_time is "142805" and
        // the smart search timeID ends in "1428".
        Date date = new Date();
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.MINUTE, -2);
        Date date_before = cal.getTime();

        // Holds only the camera id; shared by the live page and the multi-alarm pager.
        Bundle bundle = new Bundle();
        bundle.putInt("camera", selected_camera);

        if (selected_camera_connected == 1) {
            FragmentLiveBuffering fragmentCameras = new FragmentLiveBuffering();
            fragmentCameras.setArguments(bundle);
            adapter.addFragment(fragmentCameras, getString(R.string.area_cameras));
            pager_list.add(getString(R.string.area_cameras));
        }

        Logger.e(false, "Camera Navigation", "setup RecordFragment " + ServeurInfo.getInstance().getUserRightRec() );

        if (selected_camera_connected == 1 && ServeurInfo.getInstance().getUserRightRec()) {
            RecordFragment fragment = new RecordFragment();
            Bundle args = new Bundle();
            args.putInt("camera", selected_camera);
            // Stays null when no camera matches; the last match wins.
            String camera_name = null;
            if (ServeurInfo.getInstance().getVxlist() != null) {
                for (VxCoreObject object : ServeurInfo.getInstance().getVxlist()) {
                    if (object instanceof Cameras) {
                        Cameras obj = (Cameras) object;
                        if (obj.getId() == selected_camera) {
                            camera_name = obj.getName();
                        }
                    }
                }
            }
            args.putString("camera_name", camera_name);
            // SimpleDateFormat uses the device's default locale and time zone.
            SimpleDateFormat date_format = new SimpleDateFormat("yyyyMMdd");
            args.putString("record_date", date_format.format(date_before));
            SimpleDateFormat time_format = new SimpleDateFormat("HHmmss");
            args.putString("record_time", time_format.format(date_before));
            fragment.setArguments(args);
            adapter.addFragment(fragment, getString(R.string.area_records));
            pager_list.add(getString(R.string.area_records));
        }

        // Same count as in onResume, also keeping the last matching alarm for the single-alarm
        // case.
        int alarm_found = 0;
        Alarms alarm = null;
        if (ServeurInfo.getInstance().getVxAlarmlist() != null) {
            for (VxCoreObject object : ServeurInfo.getInstance().getVxAlarmlist()) {

                if (object instanceof Alarms) {
                    Alarms obj = (Alarms) object;
                    if (Integer.valueOf(obj.getAssociatedCamera()) == selected_camera) {
                        alarm_found++;
                        alarm = obj;

                    }

                }

            }
        }

        // Two or more alarms get an alarm pager with just the camera id. Exactly one gets a
        // single-alarm page with its id, name, camera and last-alarm day. Zero adds no alarm page.
        if (alarm_found > 1) {

            FragmentAlarmeViewPager fragmentAlarme = new FragmentAlarmeViewPager();
            fragmentAlarme.setArguments(bundle);
            adapter.addFragment(fragmentAlarme, getString(R.string.area_alarms));
            pager_list.add(getString(R.string.area_alarms));

        } else {

            // Created in every non-pager case but added only when one alarm matched.
            FragmentAlarmeSD fragmentAlarme = new FragmentAlarmeSD();
            if(alarm!=null) {

                Bundle argsAlarme = new Bundle();
                argsAlarme.putInt("alarm", alarm.getId());
                argsAlarme.putString("alarm_name", alarm.getName());
                argsAlarme.putString("camera", alarm.getAssociatedCamera());
                argsAlarme.putString("alarm_date", alarm.getLastAlarmFormat("yyyyMMdd"));
                argsAlarme.putBoolean("is_unique", true);

                fragmentAlarme.setArguments(argsAlarme);
                adapter.addFragment(fragmentAlarme, getString(R.string.area_alarms));
                pager_list.add(getString(R.string.area_alarms));
            }
        }



        Logger.e(false, "Camera Navigation", "setupviewpager - getVXsmartanalytics " + ServeurInfo.getInstance().getVXsmartanalytics() );

        // Depends only on the server flag; smart_type stays "" when no camera matches.
        if(ServeurInfo.getInstance().getVXsmartanalytics()){

            String smart_type = "";
            if (ServeurInfo.getInstance().getVxlist() != null) {
                for (VxCoreObject object : ServeurInfo.getInstance().getVxlist()) {
                    if (object instanceof Cameras) {
                        Cameras obj = (Cameras) object;
                        if (obj.getId() == selected_camera) {
                            smart_type = obj.getSmartanalytics();
                        }
                    }
                }
            }

            Bundle args = new Bundle();
            args.putInt("camera", selected_camera);
            // Minute precision, e.g. "yyyyMMddHHmm" gives twelve digits.
            SimpleDateFormat date_format = new SimpleDateFormat("yyyyMMddHHmm");
            args.putString("timeID", date_format.format(date_before));
            args.putString("smartanalytics",smart_type);

            FragmentSmartSearch fragmentSmartSearch = new FragmentSmartSearch();
            fragmentSmartSearch.setArguments(args);
            adapter.addFragment(fragmentSmartSearch, getString(R.string.area_smartanalytics));
            pager_list.add(getString(R.string.area_smartanalytics));
        }

        // Assigning the field here is what later onResume calls test to skip rebuilding.
        viewPager.setAdapter(adapter);
        this.viewPager = viewPager;

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Logger.e(false, "Camera Navigation", "onActivityResult " + resultCode);

    }

    /**
     * Keeps fragments and titles in parallel lists at the same index.
     * BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT lets only the visible page's fragment reach the
     * resumed state.
     */
    static class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public Fragment getItem(int position) {
            // Positions past the list return null rather than throwing.
            if (position < mFragmentList.size()) {
                return mFragmentList.get(position);
            } else {
                return null;
            }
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
            // set needs the position to already exist, so addFragment must have been called for
            // every page before the pager instantiates it; otherwise set throws
            // IndexOutOfBoundsException.
            mFragmentList.set(position, fragment);
            return fragment;
        }

        public void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // No bounds check; position must be below getCount().
            return mFragmentTitleList.get(position);
        }
    }

    /**
     * Before the default Back, refreshes the alarms of a FragmentLastAlarmeSD that is the visible
     * page, or the current page inside a visible alarm pager. A NullPointerException, for example
     * when Back comes before the layout is built, is caught so Back still proceeds.
     */
    @Override
    public void onBackPressed() {

        try {
            Fragment corps_fragment = ((ViewPagerAdapter) viewPager.getAdapter()).getItem(viewPager.getCurrentItem());
            if (corps_fragment instanceof FragmentLastAlarmeSD) {
                ((FragmentLastAlarmeSD) corps_fragment).refreshAlarms();
            } else if (corps_fragment instanceof FragmentAlarmeViewPager) {
                // Takes the alarm pager's own ViewPager, then the fragment its adapter holds at
                // that pager's current item.
                Fragment fragmentPagerBuffering = ((FragmentAlarmeViewPager.ViewPagerAdapter) ((FragmentAlarmeViewPager) corps_fragment).getViewPager().getAdapter()).getItem(((FragmentAlarmeViewPager) corps_fragment).getViewPager().getCurrentItem());
                if (fragmentPagerBuffering instanceof FragmentLastAlarmeSD) {
                    ((FragmentLastAlarmeSD) fragmentPagerBuffering).refreshAlarms();
                }
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        // Runs after the refresh whether or not it succeeded, popping the back stack or finishing
        // the activity.
        super.onBackPressed();
    }
}
