/*
 * Robolectric tests drive NavigationConnectedActivity against a StandInServer on a free local
 * port, logged into through JSONParser.InitialParsing, which fills the ServeurInfo singleton that
 * the activity reads. setUp starts and logs in to the server before each test, start() builds and
 * resumes the activity, and waitFor polls a condition, alternating main-looper idling with short
 * sleeps while background loads post their results. rows() and bottomItems() turn the camera list
 * and the bottom navigation into plain lists, so assertions compare strings and ids. ServeurInfo
 * is shared by every test in the JVM, so login resets the fields it caches before parsing.
 * tearDown destroys the activity before stopping the server.
 */
package com.melnevan.vxmobility.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.melnevan.vxmobility.R;
import com.melnevan.vxmobility.fragments.FragmentAdvanced;
import com.melnevan.vxmobility.fragments.FragmentCameras;
import com.melnevan.vxmobility.vxobjects.ServeurInfo;
import com.melnevan.vxmobility.vxobjects.areas.AreaRecyclerAdapter;
import com.melnevan.vxmobility.vxobjects.json.JSONParser;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import vxstub.StandInServer;

/** The connected screen started with a session logged in to the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class NavigationConnectedActivityTest {

    private StandInServer server;
    /**
     * Stays null when a test builds its own controller, so tearDown destroys only an activity that
     * start() created; a second start() replaces it.
     */
    private ActivityController<NavigationConnectedActivity> controller;

    /** Starts the stand-in and logs in through the app's own code, as the connection screen does. */
    static StandInServer login(String user, String pass) throws Exception {
        // The relative path resolves against the test run's working directory.
        return login(user, pass, Paths.get("stubs/server/data.json"));
    }

    static StandInServer login(String user, String pass, Path data) throws Exception {
        // Port 0 lets the system choose a free port; server.port() reports the one actually bound,
        // which the login URL needs.
        StandInServer server = StandInServer.start(0, data);
        ServeurInfo info = ServeurInfo.getInstance();
        // Clears what an earlier test left in the shared singleton, so this parse does not begin
        // with that test's server name, camera and alarm lists or debug flag.
        info.setServName(null);
        info.setVxlist(null);
        info.setVxAlarmlist(null);
        info.set_is_debug(false);
        // The URL, user and password are the only arguments given; the login counts as done only
        // when the parse returns true.
        assertTrue(new JSONParser().InitialParsing("http://127.0.0.1:" + server.port(), null, user, pass, null));
        return server;
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 400 rounds of 50 ms bound the wait at 20 s; the condition is checked before each round,
        // so the loop stops as soon as it holds.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) { // 20 s at most
            // Runs callbacks already posted to the main thread, such as a finished load filling
            // the list, before sleeping to let background work advance.
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        // Checks once more so that a timeout fails the test here instead of passing a stale state
        // on to later asserts.
        assertTrue(condition.getAsBoolean());
    }

    @Before
    public void setUp() throws Exception {
        server = login("admin", "vx-admin-pass");
    }

    @After
    public void tearDown() {
        // Takes the activity through the rest of its lifecycle before the server stops, so its
        // loads end while the server still answers.
        if (controller != null) controller.pause().stop().destroy();
        server.stop();
    }

    private NavigationConnectedActivity start() {
        // setup() runs create, start, resume and makes the activity visible in one call.
        controller = Robolectric.buildActivity(NavigationConnectedActivity.class).setup();
        // Runs work posted during creation, such as the first camera load being handed back to the
        // main thread.
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    private static RecyclerView cameras(NavigationConnectedActivity activity) {
        return activity.findViewById(R.id.recycler_camera);
    }

    /** The rows shown, each as its area or camera name. */
    private static List<String> rows(RecyclerView list) {
        List<String> names = new ArrayList<>();
        // Before the first load the adapter may still be null; the loop guard then yields an empty
        // list.
        AreaRecyclerAdapter adapter = (AreaRecyclerAdapter) list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            Object item = adapter.getItem(i);
            // Areas are written in brackets and cameras bare, so a list mode view reads like
            // "[[Hall], Entrance]" and a grid reads "[Entrance, Parking]".
            names.add(item instanceof com.melnevan.vxmobility.vxobjects.areas.Areas
                    ? "[" + ((com.melnevan.vxmobility.vxobjects.areas.Areas) item).getName() + "]"
                    : ((com.melnevan.vxmobility.vxobjects.cameras.Cameras) item).getName());
        }
        return names;
    }

    private static List<Integer> bottomItems(BottomNavigationView bottom) {
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < bottom.getMenu().size(); i++) ids.add(bottom.getMenu().getItem(i).getItemId());
        return ids;
    }

    @Test
    public void theCamerasOfTheServerShowByAreaWithTheirThumbnails() throws Exception {
        NavigationConnectedActivity activity = start();
        // The title is the server name that the login read from the data file.
        assertEquals("StandIn", activity.getTitle().toString());
        RecyclerView list = cameras(activity);
        waitFor(() -> rows(list).size() == 2);
        // grid: the connected cameras, area by area, without headers; the disconnected one is hidden
        assertEquals("[Entrance, Parking]", rows(list).toString());
        assertTrue(list.getLayoutManager() instanceof StaggeredGridLayoutManager);
        // the server is recent enough: no version banner
        assertEquals(View.GONE, activity.findViewById(R.id.vxcore_version_error_message).getVisibility());
        // each cell loads its camera's thumbnail: /bin/view_m.php, view = Base64("idcam=N") reversed
        waitFor(() -> list.findViewHolderForAdapterPosition(0) != null
                && ((ImageView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.camera_photo)).getDrawable() != null);
        // Position 0 is the first connected camera, "Entrance".
        View cell = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Entrance", ((TextView) cell.findViewById(R.id.camera_name)).getText().toString());
        // Glide keeps its pending request in this view tag; the request's private model field
        // holds the URL it loaded.
        Object request = cell.findViewById(R.id.camera_photo).getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag);
        Field model = request.getClass().getDeclaredField("model");
        model.setAccessible(true);
        // Builds the expected view parameter: the Base64 text of "idcam=1", reversed character by
        // character.
        String view = new StringBuilder(Base64.getEncoder().encodeToString("idcam=1".getBytes())).reverse().toString();
        ServeurInfo info = ServeurInfo.getInstance();
        // The pattern is the quoted fixed prefix, then a now parameter of exactly 12 digits, then
        // the session key; the message shows the actual URL when it fails to match.
        assertTrue((String) model.get(request), ((String) model.get(request)).matches(Pattern.quote(info.getUri() + "/bin/view_m.php?view=" + view)
                + "&now=\\d{12}&key=" + Pattern.quote(info.getConnectionKey())));
    }

    @Test
    public void aServerOlderThan1637GetsTheVersionBanner() throws Exception {
        // Set before the activity starts, so its version check reads this value instead of the one
        // the login stored.
        ServeurInfo.getInstance().setApiVersion("16.3.6");
        NavigationConnectedActivity activity = start();
        // The progress marker hides once the check has run, so the banner is read only after that.
        waitFor(() -> activity.findViewById(R.id.marker_progress).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.vxcore_version_error_message).getVisibility());
    }

    @Test
    public void theMenuTogglesTheListFiltersAreasAndShowsDisconnectedCameras() throws Exception {
        NavigationConnectedActivity activity = start();
        RecyclerView list = cameras(activity);
        waitFor(() -> rows(list).size() == 2);
        Menu menu = ((androidx.appcompat.widget.Toolbar) activity.findViewById(R.id.toolbar)).getMenu();

        // list view: each area heads its cameras
        activity.onOptionsItemSelected(menu.findItem(R.id.action_toggle));
        // another load may fill the list before the toggle's own load swaps the layout
        waitFor(() -> rows(list).size() == 4 && list.getLayoutManager() instanceof LinearLayoutManager);
        // Four rows: each of the two areas followed by its one connected camera.
        assertEquals("[[Hall], Entrance, [Outside], Parking]", rows(list).toString());
        assertTrue(list.getLayoutManager() instanceof LinearLayoutManager);

        activity.onOptionsItemSelected(menu.findItem(R.id.action_display_connected_cameras));
        assertTrue(menu.findItem(R.id.action_display_connected_cameras).isChecked());
        // The disconnected camera "Warehouse" now appears under "Hall", making five rows.
        waitFor(() -> rows(list).size() == 5);
        assertEquals("[[Hall], Entrance, Warehouse, [Outside], Parking]", rows(list).toString());

        // the area filter: untick "Hall", OK
        activity.onOptionsItemSelected(menu.findItem(R.id.action_display_area));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ListView areas = dialog.findViewById(R.id.alertSearchListView);
        // getView builds the dialog row for the first area; clicking it flips that area's tick.
        View hall = areas.getAdapter().getView(0, null, areas);
        assertEquals("Hall", ((TextView) hall.findViewById(R.id.alertTextView)).getText().toString());
        hall.performClick();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> rows(list).size() == 2);
        assertEquals("[[Outside], Parking]", rows(list).toString());
        // The choice is kept in the singleton, where the visible-areas entry at 1 now reads FALSE.
        assertEquals(Boolean.FALSE, ServeurInfo.getInstance().get_visible_areas_list().get(1));

        // back to the grid: cameras only, still filtered
        activity.onOptionsItemSelected(menu.findItem(R.id.action_toggle));
        // In grid mode headers are dropped, leaving only the camera of the still-visible area.
        waitFor(() -> rows(list).size() == 1 && list.getLayoutManager() instanceof StaggeredGridLayoutManager);
        assertEquals("[Parking]", rows(list).toString());
        assertTrue(list.getLayoutManager() instanceof StaggeredGridLayoutManager);

        // searching the filter keeps only the areas found, ticked
        activity.onOptionsItemSelected(menu.findItem(R.id.action_display_area));
        dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.alertSearchEditText)).setText("hal");
        ListView found = dialog.findViewById(R.id.alertSearchListView);
        waitFor(() -> found.getAdapter().getCount() == 1);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> rows(list).size() == 2);
        // Only "Hall" stays visible; "Warehouse" still shows because the disconnected-cameras
        // option is still ticked.
        assertEquals("[Entrance, Warehouse]", rows(list).toString());
    }

    @Test
    public void aZoneAddedWhileTheAreaFilterIsOpenLeavesItsOkWorking() throws Exception {
        NavigationConnectedActivity activity = start();
        RecyclerView list = cameras(activity);
        waitFor(() -> rows(list).size() == 2);
        Menu menu = ((androidx.appcompat.widget.Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        activity.onOptionsItemSelected(menu.findItem(R.id.action_display_area));
        // The dialog is built from the two areas known at this moment.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();

        // meanwhile the server gains a zone and the list is refreshed
        server.addArea(4, "Roof");
        SwipeRefreshLayout refresh = activity.findViewById(R.id.swipeRefreshLayout_cameras);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(refresh, "mListener")).onRefresh();
        waitFor(() -> ServeurInfo.getInstance().getVxlist() != null);

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // OK must still work and record one entry per area in the dialog, two, not the three the
        // reload brought.
        assertEquals(2, ServeurInfo.getInstance().get_visible_areas_list().size());
        waitFor(() -> rows(list).size() == 2);
    }

    @Test
    public void leavingBeforeAPushedAlarmsCamerasHaveLoadedOpensNothing() throws Exception {
        List<Runnable> loads = new ArrayList<>();
        // Collects every async task instead of running it, so the loads can be run after the
        // activity is gone.
        ShadowPausedAsyncTask.overrideExecutor(loads::add); // the loads end after the user has left
        // The extras mimic a push for alarm 3 on camera "1".
        Intent push = new Intent(RuntimeEnvironment.getApplication(), NavigationConnectedActivity.class)
                .putExtra("vxpush", 1).putExtra("vxalarmid", 3).putExtra("vxalarmcamera", "1");
        NavigationConnectedActivity activity = Robolectric.buildActivity(NavigationConnectedActivity.class, push)
                .setup().pause().stop().destroy().get();
        loads.forEach(Runnable::run);
        ShadowLooper.idleMainLooper();
        // A late load must not start the camera screen for a destroyed activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void afterTurningTheDeviceTheMenuStillFiltersAreasAndTogglesTheList() throws Exception {
        // the user turns the device on the cameras page, then opens the area filter and taps grid/list: both act on the page shown
        RecyclerView before = cameras(start());
        waitFor(() -> rows(before).size() == 2);
        // recreate() replaces the activity with a new instance, as a configuration change does;
        // views from before are no longer those shown.
        controller.recreate();
        NavigationConnectedActivity activity = controller.get();
        RecyclerView list = cameras(activity);
        waitFor(() -> rows(list).size() == 2);
        Menu menu = ((androidx.appcompat.widget.Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        activity.onOptionsItemSelected(menu.findItem(R.id.action_display_area));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The filter dialog of the new instance still lists both areas.
        assertEquals(2, ((ListView) dialog.findViewById(R.id.alertSearchListView)).getAdapter().getCount());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        activity.onOptionsItemSelected(menu.findItem(R.id.action_toggle));
        // The toggle acts on the list of the new instance, giving list mode's four rows.
        waitFor(() -> rows(list).size() == 4 && list.getLayoutManager() instanceof LinearLayoutManager);
        assertEquals("[[Hall], Entrance, [Outside], Parking]", rows(list).toString());
    }

    @Test
    public void afterTurningTheDeviceOnTheNotificationsPageItsAreaFilterStillOpens() throws Exception {
        BottomNavigationView bottom = start().findViewById(R.id.bottom_navigation);
        // Opens the notifications page before the device turns.
        bottom.setSelectedItemId(R.id.navigation_menu_notification);
        ShadowLooper.idleMainLooper();
        controller.recreate();
        NavigationConnectedActivity activity = controller.get();
        RecyclerView alarms = activity.findViewById(R.id.recycler_notification);
        waitFor(() -> alarms.getAdapter() != null && alarms.getAdapter().getItemCount() > 0);
        // Remembers how many alarms show while both areas are visible.
        int shown = alarms.getAdapter().getItemCount();
        Menu menu = ((androidx.appcompat.widget.Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        activity.onOptionsItemSelected(menu.findItem(R.id.action_display_area));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ListView areas = dialog.findViewById(R.id.alertSearchListView);
        assertEquals(2, areas.getAdapter().getCount());
        // Unticks the first area so its alarms drop out of the list.
        areas.getAdapter().getView(0, null, areas).performClick();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> alarms.getAdapter().getItemCount() < shown);
    }

    @Test
    public void afterTurningTheDeviceOnTheMorePageTheTabShownStillLoads() throws Exception {
        BottomNavigationView bottom = start().findViewById(R.id.bottom_navigation);
        bottom.setSelectedItemId(R.id.navigation_menu_more);
        ShadowLooper.idleMainLooper();
        // One list per page of the advanced tabs, in page order 0 to 3.
        int[] lists = {R.id.recycler_infoserv, R.id.recycler_confidentiality, R.id.recycler_agents, R.id.recycler_vpnstate};
        for (int tab = 0; tab < lists.length; tab++) {
            ((ViewPager) controller.get().findViewById(R.id.fragment_advanced_viewpager)).setCurrentItem(tab, false);
            ShadowLooper.idleMainLooper();
            // Recreated with each tab current, so each tab must load in the new instance.
            controller.recreate();
            RecyclerView list = controller.get().findViewById(lists[tab]);
            waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        }
    }

    @Test
    public void theBottomItemsFollowTheServersFlags() throws Exception {
        NavigationConnectedActivity activity = start();
        BottomNavigationView bottom = activity.findViewById(R.id.bottom_navigation);
        // With the default data every flag is on, giving four pages in this order.
        assertEquals(List.of(R.id.navigation_menu_cameras, R.id.navigation_menu_last_alarms,
                R.id.navigation_menu_notification, R.id.navigation_menu_more), bottomItems(bottom));
        NavigationViewPager pager = activity.findViewById(R.id.viewpager);
        assertEquals(4, pager.getAdapter().getCount());

        // the options follow the page shown: grid or list and disconnected cameras on the cameras page only
        bottom.setSelectedItemId(R.id.navigation_menu_last_alarms);
        ShadowLooper.idleMainLooper();
        // Page indexes follow the bottom items: the alarms page is 1.
        assertEquals(1, pager.getCurrentItem());
        Menu menu = ((androidx.appcompat.widget.Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        assertFalse(menu.findItem(R.id.action_toggle).isVisible());
        assertFalse(menu.findItem(R.id.action_display_connected_cameras).isVisible());
        assertTrue(menu.findItem(R.id.action_display_area).isVisible());

        bottom.setSelectedItemId(R.id.navigation_menu_more);
        ShadowLooper.idleMainLooper();
        assertEquals(3, pager.getCurrentItem());
        // The "more" page hides the toolbar.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.toolbar).getVisibility());
        // The first activity ends before start() builds a second; tearDown then destroys the
        // second.
        controller.pause().stop().destroy();

        // no notifications and no advanced flag: only the VPN check (the stand-in has VPN clients) keeps "more"
        ServeurInfo info = ServeurInfo.getInstance();
        // Flags are set as strings, as the login stores them, before the next activity reads them.
        info.setVXpush("0");
        info.setVXsysstat("0");
        info.setVXMasterCtrl("0");
        info.setVXagent("0");
        info.setVXerec("0");
        activity = start();
        bottom = activity.findViewById(R.id.bottom_navigation);
        assertEquals(List.of(R.id.navigation_menu_cameras, R.id.navigation_menu_last_alarms, R.id.navigation_menu_more),
                bottomItems(bottom));
        assertTrue(info.getVXvpn());
        pager = activity.findViewById(R.id.viewpager);
        // Without notifications the advanced page moves up to index 2.
        assertTrue(((NavigationConnectedActivity.ViewPagerAdapter) pager.getAdapter()).getItem(2) instanceof FragmentAdvanced);
    }

    @Test
    public void aCameraOpensTheCameraScreen() throws Exception {
        NavigationConnectedActivity activity = start();
        RecyclerView list = cameras(activity);
        waitFor(() -> list.findViewHolderForAdapterPosition(1) != null);
        // Position 1 in the grid is "Parking"; its click opens the camera screen with camera 2
        // marked connected.
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.mainHolder).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(NavigationCameraActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(2, intent.getIntExtra("camera", -1));
        assertEquals(1, intent.getIntExtra("camera_connected", -1));
    }

    @Test
    public void backTwiceOnTheCamerasPageLogsOut() throws Exception {
        NavigationConnectedActivity activity = start();
        BottomNavigationView bottom = activity.findViewById(R.id.bottom_navigation);
        // from another page, Back comes back to the cameras
        bottom.setSelectedItemId(R.id.navigation_menu_last_alarms);
        // Back from another page only returns to the cameras page.
        activity.onBackPressed();
        assertEquals(R.id.navigation_menu_cameras, bottom.getSelectedItemId());

        // The first Back on the cameras page keeps the session and only shows the exit toast.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals(activity.getString(R.string.str_back_message_exit), ShadowToast.getTextOfLatestToast());
        assertNotNull(ServeurInfo.getInstance().getConnectionKey());
        // The second Back finishes the activity and clears the session key and server URI.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertNull(ServeurInfo.getInstance().getConnectionKey());
        assertNull(ServeurInfo.getInstance().getUri());
    }

    @Test
    public void toolbarTapsShowTheVersionThenTurnOnDebug() throws Exception {
        NavigationConnectedActivity activity = start();
        View toolbar = activity.findViewById(R.id.toolbar);
        toolbar.performClick();
        // Two taps show the app version.
        toolbar.performClick();
        assertEquals("Version 5.2.6-3 Build 456", ShadowToast.getTextOfLatestToast());
        assertFalse(ServeurInfo.getInstance().get_is_debug());
        // Eight more taps, ten in all, turn debug mode on.
        for (int i = 0; i < 8; i++) toolbar.performClick();
        assertTrue(ServeurInfo.getInstance().get_is_debug());
        assertEquals("MODE DEBUG ACTIVE", ShadowToast.getTextOfLatestToast());
    }
}
