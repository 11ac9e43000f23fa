/*
 * Opens NavigationCameraActivity the way the camera list does, with "camera" and
 * "camera_connected" extras, after logging in to StandInServer and loading the camera list into
 * ServeurInfo. The tests check which bottom-navigation items appear for each camera and for the
 * user's rights, and that each item shows its page resumed with a view. One test checks that using
 * one camera's alarm log leaves the next camera its alarms page. controller keeps the newest
 * activity so tearDown can close it before stopping the server.
 */
package com.melnevan.vxmobility.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.Menu;
import android.widget.PopupMenu;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.melnevan.vxmobility.R;
import com.melnevan.vxmobility.fragments.SmartSearch.FragmentSmartSearch;
import com.melnevan.vxmobility.fragments.alarmes.FragmentAlarmeSD;
import com.melnevan.vxmobility.fragments.alarmes.FragmentAlarmeViewPager;
import com.melnevan.vxmobility.fragments.alarmes.FragmentAlarmes;
import com.melnevan.vxmobility.fragments.display.buffering.FragmentLiveBuffering;
import com.melnevan.vxmobility.fragments.display.record.RecordFragment;
import com.melnevan.vxmobility.vxobjects.ServeurInfo;
import com.melnevan.vxmobility.vxobjects.json.JSONParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import vxstub.StandInServer;

/** The camera screen, opened for a camera of the stand-in server as the camera list opens it. */
@RunWith(RobolectricTestRunner.class)
public class NavigationCameraActivityTest {

    private StandInServer server;
    private ActivityController<NavigationCameraActivity> controller;

    @Before
    public void setUp() throws Exception {
        // Each test starts from the default data file; a test that needs other data calls connect
        // again.
        connect(Paths.get("stubs/server/data.json"));
    }

    private void connect(Path data) throws Exception {
        // The login helper returns the server it started, which this class then owns and stops.
        server = NavigationConnectedActivityTest.login("admin", "vx-admin-pass", data);
        // the camera list the cameras page leaves in ServeurInfo
        ServeurInfo info = ServeurInfo.getInstance();
        JSONParser parser = new JSONParser();
        // The camera list is fetched straight through JSONParser with the session's URI and key,
        // then stored in ServeurInfo before any activity opens.
        JSONObject json = parser.getJSONFromAPI(info.getUri(), info.getConnectionKey(), "cameraslistarea", 0, null);
        info.setVxlist(new ArrayList<>(parser.CamerasParse(json)));
    }

    @After
    public void tearDown() {
        // Only the newest controller is closed here, so tests that open several close the earlier
        // ones themselves.
        if (controller != null) controller.pause().stop().destroy();
        server.stop();
    }

    private NavigationCameraActivity open(int camera, int connected) {
        Intent intent = new Intent().putExtra("camera", camera).putExtra("camera_connected", connected);
        controller = Robolectric.buildActivity(NavigationCameraActivity.class, intent).setup();
        // Idling runs the posted setup, so the pager and the bottom menu are filled before the
        // test reads them.
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    private static List<Integer> bottomItems(NavigationCameraActivity activity) {
        BottomNavigationView bottom = activity.findViewById(R.id.bottom_navigation_camera);
        List<Integer> ids = new ArrayList<>();
        // The ids come back in menu order, so the lists compared in the tests also check the
        // order.
        for (int i = 0; i < bottom.getMenu().size(); i++) ids.add(bottom.getMenu().getItem(i).getItemId());
        return ids;
    }

    private static Fragment page(NavigationCameraActivity activity) {
        NavigationViewPager pager = activity.findViewById(R.id.viewpager_camera);
        // The page shown is read from the pager's adapter at its current item.
        return ((NavigationCameraActivity.ViewPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem());
    }

    @Test
    public void thePagesShowLiveViewRecordsAlarmsAndSmartSearch() throws Exception {
        NavigationCameraActivity activity = open(1, 1);
        assertEquals(List.of(R.id.navigation_menu_cameras, R.id.navigation_menu_records,
                R.id.navigation_menu_alarms, R.id.navigation_menu_smartsearch), bottomItems(activity));
        BottomNavigationView bottom = activity.findViewById(R.id.bottom_navigation_camera);
        int[] items = {R.id.navigation_menu_cameras, R.id.navigation_menu_records, R.id.navigation_menu_alarms, R.id.navigation_menu_smartsearch};
        Class<?>[] pages = {FragmentLiveBuffering.class, RecordFragment.class, FragmentAlarmeSD.class, FragmentSmartSearch.class};
        // Going from the last item back to the first makes each selection change the page, ending
        // back on live view.
        for (int i = items.length - 1; i >= 0; i--) {
            bottom.setSelectedItemId(items[i]);
            ShadowLooper.idleMainLooper();
            Fragment page = page(activity);
            assertEquals(pages[i], page.getClass());
            // Each page must be resumed and have a view, not just be created.
            assertTrue(page.isResumed());
            assertNotNull(page.getView());
        }
    }

    @Test
    public void theItemsFollowTheCameraAndTheUsersRights() throws Exception {
        // Parking: no smart analytics
        assertEquals(List.of(R.id.navigation_menu_cameras, R.id.navigation_menu_records, R.id.navigation_menu_alarms),
                bottomItems(open(2, 1)));
        // The controller keeps only the newest activity, so each one is closed before the next
        // opens.
        controller.pause().stop().destroy();
        // Warehouse: disconnected, no alarm of its own
        assertEquals(List.of(), bottomItems(open(3, 0)));
        controller.pause().stop().destroy();
        // a user without the recording right
        ServeurInfo.getInstance().setUserRightRec("0");
        assertEquals(List.of(R.id.navigation_menu_cameras, R.id.navigation_menu_alarms, R.id.navigation_menu_smartsearch),
                bottomItems(open(1, 1)));
    }

    @Test
    public void aCamerasAlarmLogLeavesTheNextCameraItsAlarmsPage() throws Exception {
        // a second alarm on Entrance gives it the alarm pager with its alarm log
        Path data = Files.createTempFile("vxdata", ".json");
        // The replace inserts alarm 4 on camera 1 just before alarm 3's entry, so the search text
        // must match the start of that entry exactly.
        Files.writeString(data, Files.readString(Paths.get("stubs/server/data.json")).replace("{\"id\": 3, \"name\": \"Door\"",
                "{\"id\": 4, \"name\": \"Hall motion\", \"status\": 1, \"camera\": 1}, {\"id\": 3, \"name\": \"Door\""));
        // The server from setUp is stopped, and connect logs in again against the edited copy.
        server.stop();
        connect(data);
        NavigationCameraActivity entrance = open(1, 1);
        ((BottomNavigationView) entrance.findViewById(R.id.bottom_navigation_camera)).setSelectedItemId(R.id.navigation_menu_alarms);
        ShadowLooper.idleMainLooper();
        FragmentAlarmeViewPager alarms = (FragmentAlarmeViewPager) page(entrance);
        // The alarm pager's first child fragment holds the latest-alarms list, and the second
        // holds the alarm log.
        List<Fragment> tabs = alarms.getChildFragmentManager().getFragments();
        RecyclerView last = tabs.get(0).getView().findViewById(R.id.recycler_last_alarmes_sd);
        FragmentAlarmes alarmLog = (FragmentAlarmes) tabs.get(1);
        RecyclerView log = alarmLog.getView().findViewById(R.id.recycler_alarmes);
        // The wait needs three latest alarms and two log entries, so both lists have loaded before
        // the toggle.
        NavigationConnectedActivityTest.waitFor(() -> last.getAdapter() != null && last.getAdapter().getItemCount() == 3
                && log.getAdapter() != null && log.getAdapter().getItemCount() == 2);
        // the alarm log shown as a grid reloads it
        Menu menu = new PopupMenu(entrance, log).getMenu();
        alarmLog.onCreateOptionsMenu(menu, entrance.getMenuInflater());
        alarmLog.onOptionsItemSelected(menu.findItem(R.id.action_toggle));
        // Entrance's activity is closed after the toggle. Camera 2 must then still open with its
        // three items.
        controller.pause().stop().destroy();

        assertEquals(List.of(R.id.navigation_menu_cameras, R.id.navigation_menu_records, R.id.navigation_menu_alarms),
                bottomItems(open(2, 1)));
    }
}
