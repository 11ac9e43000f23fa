/*
 * Drives the app from the launcher through Robolectric against StandInServer, loaded from
 * stubs/server/data.json. It covers a good and a bad password, a login from a saved favourite,
 * cancelling that login, a scan of the loopback, the hub login, a device turn, and opening an
 * alarm from a push notification. Tests that need the server start it through startServer, and
 * stopServer stops it after each test. Logins run off the main thread, so waitFor and waitForStart
 * poll the main looper until a result shows up.
 */
package com.melnevan.vxmobility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.melnevan.vxmobility.activity.GlobalMenu;
import com.melnevan.vxmobility.activity.NavigationCameraActivity;
import com.melnevan.vxmobility.activity.NavigationConnectedActivity;
import com.melnevan.vxmobility.fragments.alarmes.FragmentAlarmeHD;
import com.melnevan.vxmobility.fragments.notifications.push.NotificationService;
import com.melnevan.vxmobility.fragments.FragmentConnection;
import com.melnevan.vxmobility.fragments.FragmentScan;
import com.melnevan.vxmobility.vxobjects.ServeurInfo;
import com.melnevan.vxmobility.vxobjects.favoris.Favoris;
import com.melnevan.vxmobility.vxobjects.scanner.Ipadress;
import com.melnevan.vxmobility.vxobjects.tabbeddialog.TabbedDialog;

import com.google.firebase.messaging.RemoteMessage;

import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import vxstub.StandInServer;

/**
 * From the launcher: the server chooser, the connection tab, the favourites, the scan, the hub
 * login and the push launch, against the stand-in server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Stays null in tests that never call startServer, which is why stopServer checks it.
     */
    private StandInServer server;

    /**
     * Most tests pass 0 and the scan test passes 80. The returned URI is built from the port the
     * server reports, and tests compare it with saved favourites and ServeurInfo.
     */
    private String startServer(int port) throws Exception {
        server = StandInServer.start(port, Paths.get("stubs/server/data.json"));
        return "http://127.0.0.1:" + server.port();
    }

    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    /**
     * Polls up to 200 times: it runs the main looper's pending tasks, checks done, and sleeps 100
     * ms after each failed check. A condition therefore gets about 20 seconds before assertTrue
     * fails the test. Idling before each check lets results posted from background threads reach
     * the views first.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        boolean ok = false;
        for (int i = 0; i < 200 && !ok; i++) {
            ShadowLooper.idleMainLooper();
            ok = done.getAsBoolean();
            if (!ok) Thread.sleep(100);
        }
        assertTrue(ok);
    }

    /** The launcher's intent to SplashActivity, then the GlobalMenu it starts. */
    static GlobalMenu launch() {
        // Same action, category and flags as a tap on the launcher icon, so SplashActivity takes
        // its launcher path.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), SplashActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        // SplashActivity must hand over to GlobalMenu at once and finish. Its started intent then
        // builds GlobalMenu, so the menu sees the extras Splash passed on.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(GlobalMenu.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        return Robolectric.buildActivity(GlobalMenu.class, next).setup().get();
    }

    /** The next activity started from this one (the permission requests aside). */
    static Intent waitForStart(Activity from, Class<?> target) throws InterruptedException {
        // A one-element array lets the lambda keep the intent it finds across polls.
        final Intent[] started = new Intent[1];
        waitFor(() -> {
            // Intents without a component, such as permission requests, are taken off the queue
            // and skipped. The loop stops at the first intent with a component, leaving any later
            // ones queued.
            for (Intent i; started[0] == null && (i = shadowOf(from).getNextStartedActivity()) != null; )
                if (i.getComponent() != null) started[0] = i;
            return started[0] != null;
        });
        assertEquals(target.getName(), started[0].getComponent().getClassName());
        return started[0];
    }

    static String dialogText() {
        // With no dialog shown yet it gives "", so a contains check fails and waitFor keeps
        // polling. It assumes the latest dialog is an AlertDialog with an R.id.text view.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        return d == null ? "" : ((TextView) d.findViewById(R.id.text)).getText().toString();
    }

    /**
     * Walks the view tree depth first. It is true at the first shown TextView whose whole text
     * equals the given string; a partial match does not count.
     */
    static boolean showsText(View v, String text) {
        if (v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().equals(text)) return true;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (showsText(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    /** Types into the connection tab and presses the button. */
    static void fill(Activity a, String host, String port, String login, String pass, int button) {
        ((EditText) a.findViewById(R.id.serveur_text)).setText(host);
        ((Switch) a.findViewById(R.id.switch_connexion)).setChecked(false);
        ((EditText) a.findViewById(R.id.port_text)).setText(port);
        ((EditText) a.findViewById(R.id.login_text)).setText(login);
        ((EditText) a.findViewById(R.id.password_text)).setText(pass);
        // Every field is set before the click, and switch_connexion is always left unchecked.
        a.findViewById(button).performClick();
    }

    @Test
    public void aFreshInstallOpensTheChooserOnTheConnectionTab() {
        GlobalMenu menu = launch();
        // With nothing saved, the chooser opens on page 1, the connection tab.
        assertEquals(1, ((ViewPager) menu.findViewById(R.id.viewpager)).getCurrentItem());
        assertTrue(menu.findViewById(R.id.serveur_text).isShown());
        // The first thing started is the permission request, which is an action intent, not an
        // activity.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(menu).getNextStartedActivity().getAction());
        // After launch, ServeurInfo holds theme_color from the resources and the clood_vpn_domain
        // string.
        assertEquals(menu.getResources().getColor(R.color.theme_color), ServeurInfo.getInstance().get_app_color());
        assertEquals(menu.getString(R.string.clood_vpn_domain), ServeurInfo.getInstance().get_vpn_domain());
    }

    @Test
    public void theRightPasswordReachesTheCamerasAndSavesTheServerAndAWrongOneIsRefused() throws Exception {
        String uri = startServer(0);
        GlobalMenu menu = launch();
        // The wrong password brings up a dialog containing "Bad login" and saves nothing, so
        // checkFavoris gives -1 for this URI and login.
        fill(menu, "127.0.0.1", "" + server.port(), "admin", "wrong", R.id.button_connect);
        waitFor(() -> dialogText().contains("Bad login"));
        assertEquals(-1, Favoris.checkFavoris(new Favoris(uri, "", "admin", "", ""), menu));

        // The error dialog is dismissed before the second try.
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonCancel).performClick();
        fill(menu, "127.0.0.1", "" + server.port(), "admin", "vx-admin-pass", R.id.button_connect);
        // A good login starts NavigationConnectedActivity and saves a favourite holding the user
        // key and the system name the server returned.
        Intent connected = waitForStart(menu, NavigationConnectedActivity.class);
        Favoris saved = Favoris.getFavoris(uri, "admin", menu);
        assertEquals("uk-admin-5f1c", saved.getUserKey());
        assertEquals("StandIn", saved.getName());

        // The started activity is built from its own intent and must end up showing a camera named
        // Entrance.
        FragmentActivity cameras = Robolectric.buildActivity(NavigationConnectedActivity.class, connected).setup().get();
        waitFor(() -> showsText(cameras.getWindow().getDecorView(), "Entrance"));
    }

    @Test
    public void aSavedFavouriteConnectsWithItsKeyAndCanBeDeleted() throws Exception {
        String uri = startServer(0);
        // A bare Activity only supplies the Context that registerFavoris needs.
        Activity any = Robolectric.buildActivity(Activity.class).get();
        Favoris.registerFavoris(new Favoris(uri, "StandIn", "guard", "", "uk-guard-9b27"), -1, "StandIn", any);
        // The second favourite points at port 1 on loopback, where nothing answers; it is only
        // there to be deleted.
        Favoris.registerFavoris(new Favoris("http://127.0.0.1:1", "Gone", "admin", "", "none"), -1, "Gone", any);
        GlobalMenu menu = launch();
        // With favourites saved, the chooser opens on page 0, the favourites list, instead of the
        // connection tab.
        assertEquals(0, ((ViewPager) menu.findViewById(R.id.viewpager)).getCurrentItem());
        ListView list = menu.findViewById(R.id.favoris_list);
        assertEquals(2, list.getCount());

        // Tapping the first row logs in with the saved key, with no password typed.
        list.performItemClick(list.getChildAt(0), 0, 0);
        waitForStart(menu, NavigationConnectedActivity.class);
        assertEquals("guard", ServeurInfo.getInstance().getServeur_actuel().getLogin());
        assertFalse(ServeurInfo.getInstance().getConnectionKey().isEmpty());

        // A long click on the second row opens a context menu; its item 0 removes that row from
        // the list and from storage.
        View row = list.getChildAt(1);
        assertTrue(row.performLongClick());
        ShadowLooper.idleMainLooper();
        AlertDialog contextMenu = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(contextMenu).clickOnItem(0);
        ShadowLooper.idleMainLooper();
        assertEquals(1, list.getCount());
        assertEquals(null, Favoris.getFavoris("http://127.0.0.1:1", "admin", menu));
    }

    @Test
    public void cancellingAFavouritesLoginKeepsTheChooser() throws Exception {
        String uri = startServer(0);
        Favoris.registerFavoris(new Favoris(uri, "StandIn", "guard", "", "uk-guard-9b27"), -1, "StandIn",
                Robolectric.buildActivity(Activity.class).get());
        // The key is cleared so that waitFor can tell when the login reply has been handled.
        ServeurInfo.getInstance().setConnectionKey(null);
        GlobalMenu menu = launch();
        ListView list = menu.findViewById(R.id.favoris_list);
        synchronized (server) { // the server answers after Cancel
            list.performItemClick(list.getChildAt(0), 0, 0);
            ShadowDialog.getLatestDialog().findViewById(R.id.buttonCancel).performClick();
        }
        // Once the key is back, the reply has been handled. Two more seconds of looper turns give
        // the app time to start an activity if the cancel did not stop it.
        waitFor(() -> ServeurInfo.getInstance().getConnectionKey() != null);
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
        // Every intent left must have no component, as permission requests do, so no screen was
        // started after Cancel.
        for (Intent i; (i = shadowOf(menu).getNextStartedActivity()) != null; )
            assertEquals(null, i.getComponent());
    }

    /** The host's part of the scan: the device's address is this machine's loopback. */
    @Implements(FragmentScan.class)
    public static class ShadowLoopbackAddress {
        /**
         * Robolectric calls this in place of FragmentScan.getIPAddress for either address family,
         * so the scan's own address is loopback. Shadowing an app class needs its package in
         * instrumentedPackages.
         */
        @Implementation
        public static String getIPAddress(boolean useIPv4) {
            return "127.0.0.1";
        }
    }

    @Test
    @Config(shadows = ShadowLoopbackAddress.class, instrumentedPackages = "com.melnevan.vxmobility.fragments")
    public void theScanFindsTheServerOnLoopbackAndFillsTheConnectionTab() throws Exception {
        // The test expects the scan to fill 80 into the port field.
        startServer(80);
        GlobalMenu menu = launch();
        ViewPager pager = menu.findViewById(R.id.viewpager);
        // Page 2 of the chooser is the scan tab.
        pager.setCurrentItem(2);
        ShadowLooper.idleMainLooper();
        ListView found = menu.findViewById(R.id.scan_list_ipadress);
        View scan = menu.findViewById(R.id.button_scan);
        scan.performClick();
        // The wait needs the scan button enabled again and exactly one address in the list.
        waitFor(() -> scan.isEnabled() && found.getCount() == 1);
        assertEquals("127.0.0.1", ((Ipadress) found.getAdapter().getItem(0)).getAddress());

        // Tapping the result moves the pager back to the connection tab and fills in host and
        // port, with switch_connexion off.
        found.performItemClick(found.getChildAt(0), 0, 0);
        ShadowLooper.idleMainLooper();
        assertEquals(1, pager.getCurrentItem());
        assertEquals("127.0.0.1", ((EditText) menu.findViewById(R.id.serveur_text)).getText().toString());
        assertEquals("80", ((EditText) menu.findViewById(R.id.port_text)).getText().toString());
        assertFalse(((Switch) menu.findViewById(R.id.switch_connexion)).isChecked());
    }

    @Test
    public void theHubLoginConnectsToTheChosenSystem() throws Exception {
        String uri = startServer(0);
        GlobalMenu menu = launch();
        // button_vxhub sends the same fields to the hub login, which puts a TabbedDialog tagged
        // "vxhub" among FragmentConnection's child fragments.
        fill(menu, "127.0.0.1", "" + server.port(), "admin", "vx-admin-pass", R.id.button_vxhub);
        final TabbedDialog[] choice = new TabbedDialog[1];
        waitFor(() -> {
            for (Fragment f : menu.getSupportFragmentManager().getFragments())
                if (f instanceof FragmentConnection)
                    choice[0] = (TabbedDialog) f.getChildFragmentManager().findFragmentByTag("vxhub");
            // The dialog's view must exist too, since the next step looks up its pager.
            return choice[0] != null && choice[0].getView() != null;
        });
        ((ViewPager) choice[0].getView().findViewById(R.id.masterViewPager)).setCurrentItem(1);
        // Idling lets the dialog's pager create the page before its ListView is looked up in the
        // pager's second child view.
        ShadowLooper.idleMainLooper();
        ListView systems = (ListView) ((ViewPager) choice[0].getView().findViewById(R.id.masterViewPager))
                .getChildAt(1).findViewById(R.id.listView);
        // Picking the first system logs in to it. Its address is the server's own URI, which ends
        // up both as the hub host name and as the current URI.
        systems.performItemClick(systems.getChildAt(0), 0, 0);
        waitForStart(menu, NavigationConnectedActivity.class);
        assertEquals(uri, ServeurInfo.getInstance().get_favoris_clood_hostname());
        assertEquals(uri, ServeurInfo.getInstance().getUri());
        assertNotNull(ServeurInfo.getInstance().getConnectionKey());
    }

    @Test
    public void turningTheDeviceWithTheHubChooserOpenKeepsTheConnectionTab() throws Exception {
        // with a favourite saved, the user opens the hub chooser from the connection tab and turns the device: no crash, same tab
        startServer(0);
        Favoris.registerFavoris(new Favoris("http://127.0.0.1:1", "Gone", "admin", "", "none"), -1, "Gone",
                Robolectric.buildActivity(Activity.class).get());
        // The menu is built with no launcher intent and moved to the connection tab by hand.
        ActivityController<GlobalMenu> controller = Robolectric.buildActivity(GlobalMenu.class).setup();
        ((ViewPager) controller.get().findViewById(R.id.viewpager)).setCurrentItem(1);
        fill(controller.get(), "127.0.0.1", "" + server.port(), "admin", "vx-admin-pass", R.id.button_vxhub);
        // The wait ends when the hub chooser, a showing dialog holding masterViewPager, is open.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.masterViewPager) != null);
        // recreate() takes the activity through a configuration change's destroy and create. The
        // pager must come back on page 1 with the connection fields shown.
        controller.recreate();
        ShadowLooper.idleMainLooper();
        assertEquals(1, ((ViewPager) controller.get().findViewById(R.id.viewpager)).getCurrentItem());
        assertTrue(controller.get().findViewById(R.id.serveur_text).isShown());
    }

    @Test
    public void turningTheDeviceDuringAPushLoginLeavesTheAppRunning() throws Exception {
        String uri = startServer(0);
        // These extras are what a notification tap hands GlobalMenu: vxnotif, the user key, server
        // URI, login and alarm id.
        Intent tap = new Intent(RuntimeEnvironment.getApplication(), GlobalMenu.class).putExtra("vxnotif", 2)
                .putExtra("vxkey", "uk-admin-5f1c").putExtra("vxserv", uri).putExtra("vxlogin", "admin").putExtra("vxalarmid", 3);
        ServeurInfo.getInstance().setConnectionKey(null);
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        // A default handler collects crashes from any thread and is put back in finally. A failure
        // off the test thread would not fail the test otherwise.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            synchronized (server) { // the server answers once the device has turned
                Robolectric.buildActivity(GlobalMenu.class, tap).setup().recreate();
            }
            waitFor(() -> ServeurInfo.getInstance().getConnectionKey() != null);
            // Half a second more lets late callbacks from the first activity instance run before
            // the check that no thread crashed.
            Thread.sleep(500);
            assertEquals(List.of(), crashes);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void aPushTapLogsInWithTheSavedKeyAndOpensItsAlarm() throws Exception {
        String uri = startServer(0);
        Favoris.registerFavoris(new Favoris(uri, "StandIn", "admin", "", "uk-admin-5f1c"), -1, "StandIn",
                Robolectric.buildActivity(Activity.class).get());
        // The push payload: an alarm from this server for admin, with its id, date, names and
        // linked camera.
        Map<String, String> data = new HashMap<>();
        data.put("type", "alarm");
        data.put("server", uri);
        data.put("login", "admin");
        data.put("alarm_id", "3");
        data.put("alarm_date", "20240115103000");
        data.put("alarm_name", "Door");
        data.put("system_name", "StandIn");
        data.put("alarm_linkedcamera", "1");
        NotificationService service = Robolectric.setupService(NotificationService.class);
        // onMessageReceived runs on its own thread, and waitFor keeps the main looper turning
        // until that thread ends.
        Thread push = new Thread(() -> service.onMessageReceived(new RemoteMessage.Builder("vx@push").setData(data).build()));
        push.start();
        waitFor(() -> !push.isAlive());
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // The saved intent inside the notification's PendingIntent is what a tap would send.
        Intent tap = shadowOf(shadowOf(manager).getAllNotifications().get(0).contentIntent).getSavedIntent();

        GlobalMenu menu = Robolectric.buildActivity(GlobalMenu.class, tap).setup().get();
        // The chain must run GlobalMenu, then NavigationConnectedActivity, then
        // NavigationCameraActivity, each built from the intent the previous one started.
        Intent connected = waitForStart(menu, NavigationConnectedActivity.class);
        assertEquals("uk-admin-5f1c", ServeurInfo.getInstance().getUserKey());
        NavigationConnectedActivity cameras = Robolectric.buildActivity(NavigationConnectedActivity.class, connected).setup().get();
        Intent camera = waitForStart(cameras, NavigationCameraActivity.class);
        NavigationCameraActivity alarm = Robolectric.buildActivity(NavigationCameraActivity.class, camera).setup().get();
        // The camera screen must hold FragmentAlarmeHD, whose arguments carry the pushed alarm id
        // and date.
        Fragment hd = alarm.getSupportFragmentManager().findFragmentById(R.id.cameras_container);
        assertTrue(hd instanceof FragmentAlarmeHD);
        assertEquals(3, hd.getArguments().getInt("alarm"));
        assertEquals("20240115103000", hd.getArguments().getString("timeID"));
    }
}
