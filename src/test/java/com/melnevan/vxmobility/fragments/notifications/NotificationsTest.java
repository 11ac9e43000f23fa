/*
 * Robolectric tests for the app's notification features against a StandInServer loaded from a JSON
 * data file. Before each test, connect starts a fresh server, logs in through
 * JSONParser.InitialParsing and leaves the session in the ServeurInfo singleton, which the
 * fragments and services read later. stop shuts the server down after each test. Helpers show a
 * fragment in a bare AppCompatActivity, run the main looper until a condition holds, and find list
 * rows by alarm name. The tests cover the push filter screen, token upload, the polling service
 * and its repeating alarm, push data messages, and the boot receiver.
 */
package com.melnevan.vxmobility.fragments.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.melnevan.vxmobility.R;
import com.melnevan.vxmobility.activity.GlobalMenu;
import com.melnevan.vxmobility.fragments.FragmentNotification;
import com.melnevan.vxmobility.fragments.notifications.push.FragmentViewPagerNotificationPush;
import com.melnevan.vxmobility.vxobjects.ServeurInfo;
import com.melnevan.vxmobility.vxobjects.favoris.Favoris;
import com.melnevan.vxmobility.vxobjects.json.JSONParser;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import vxstub.StandInServer;

/** The notification parts against the stand-in server, logged in through the app's own parser. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    /**
     * Started anew in connect and stopped in stop; tests read what it recorded, such as
     * pushFilters and tokens, to check what the app sent.
     */
    private StandInServer server;
    private String uri;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void connect() throws Exception {
        server = StandInServer.start(0, Paths.get("stubs/server/data.json"));
        // The port comes from server.port() rather than a constant because start is given 0.
        uri = "http://vx-server:" + server.port(); // a host name with a hyphen (src/test/resources/hosts)
        ServeurInfo info = ServeurInfo.getInstance();
        // ServeurInfo is one shared instance, so the server name and hub host name are cleared
        // before login to keep values from an earlier test from carrying over.
        info.setServName(null);
        info.set_favoris_clood_hostname(null);
        // If the login fails, every test fails here; a successful login fills ServeurInfo with the
        // keys read later through getUserKey and getConnectionKey.
        assertTrue(new JSONParser().InitialParsing(uri, null, "admin", "vx-admin-pass", null));
        // What the connection screen keeps of the login.
        info.setLogin("admin");
        // The server name is read after parsing, so it is the one the login filled in; the Favoris
        // is only set as current and not saved, which the first test relies on when the app asks
        // to save it.
        info.setServeur_actuel(new Favoris(uri, info.getServName(), "admin", "", info.getUserKey()));
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Runs pending main looper tasks between checks, so results that background work posts to the
     * main thread can land; the final assertTrue fails the test if the condition still does not
     * hold after 400 rounds of 50 ms.
     */
    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) { // 20 s at most
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * setup takes the new activity through create, start and resume before the fragment is added.
     */
    private static AppCompatActivity show(Fragment fragment) {
        return show(Robolectric.buildActivity(AppCompatActivity.class).setup(), fragment);
    }

    /**
     * The content is replaced by a container with the id R.id.connected_container; commitNow makes
     * the fragment's view exist when show returns, so callers can use getView right away.
     */
    private static AppCompatActivity show(ActivityController<AppCompatActivity> controller, Fragment fragment) {
        AppCompatActivity activity = controller.get();
        FrameLayout container = new FrameLayout(activity);
        container.setId(R.id.connected_container);
        activity.setContentView(container);
        activity.getSupportFragmentManager().beginTransaction().add(R.id.connected_container, fragment).commitNow();
        return activity;
    }

    /** The row of the alarm named name, once the list shows it. */
    private static View row(RecyclerView recycler, String name) throws InterruptedException {
        // A one-element array because the lambda cannot assign a local variable.
        View[] found = new View[1];
        waitUntil(() -> {
            // Measuring and laying out at 480 by 2000 on each round makes the RecyclerView create
            // rows for any data that arrived since the last round; without a layout getChildCount
            // stays 0.
            recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
            recycler.layout(0, 0, 480, 2000);
            for (int i = 0; i < recycler.getChildCount(); i++) {
                TextView text = recycler.getChildAt(i).findViewById(R.id.notification_name);
                // contentEquals because getText returns a CharSequence; if several rows match, the
                // last one found wins.
                if (text != null && name.contentEquals(text.getText()))
                    found[0] = recycler.getChildAt(i);
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static Switch switchOf(View row) {
        return row.findViewById(R.id.notification_switch_supervision);
    }

    @Test
    public void theSubscriptionScreenShowsTheServersFilterAndASwitchSetsIt() throws Exception {
        // The server's mail filter is set to "7" through the API before the screen opens, so the
        // screen has to show what the server holds.
        assertEquals("OK", new JSONParser().setPushAlarmFilter(uri, ServeurInfo.getInstance().getConnectionKey(), "mail", "7")
                .getString("vx_returncode"));
        FragmentViewPagerNotificationPush pager = new FragmentViewPagerNotificationPush();
        AppCompatActivity activity = show(pager);
        ViewPager viewPager = pager.getView().findViewById(R.id.fragment_notification_viewpager_viewpager);
        // Selecting page 1 without animation and idling the looper makes the ViewPager create that
        // page's fragment, whose tag follows the FragmentPagerAdapter pattern
        // android:switcher:<pager id>:<position>.
        viewPager.setCurrentItem(1, false);
        ShadowLooper.idleMainLooper();
        RecyclerView mail = pager.getChildFragmentManager().findFragmentByTag("android:switcher:" + viewPager.getId() + ":1")
                .getView().findViewById(R.id.recycler_notification);

        // These states come from the server's data and the filter set above: Parking motion
        // checked, Door unchecked, Fire panel disabled.
        View door = row(mail, "Door");
        assertTrue(switchOf(row(mail, "Parking motion")).isChecked());
        assertFalse(switchOf(door).isChecked());
        assertFalse(switchOf(row(mail, "Fire panel")).isEnabled());

        // Not yet a favourite: the app asks to save the server first.
        switchOf(door).performClick();
        // Accepting the dialog lets the switch change go through.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The filter the server stores must change from "7" to "7 3".
        waitUntil(() -> "7 3".equals(server.pushFilters().get("mail")));
        // checkFavoris returns -1 when no saved server matches, so this proves the server was
        // saved as a favourite.
        assertNotEquals(-1, Favoris.checkFavoris(ServeurInfo.getInstance().getServeur_actuel(), activity));
    }

    @Test
    public void aNewTokenGivenToTheMessagingServiceReachesTheHub() throws Exception {
        // As the hub login leaves them: the hub's address and the user key it handed out.
        ServeurInfo.getInstance().set_favoris_clood_hostname(uri);
        // The one service Firebase hands its events to, resolved as Firebase does.
        ResolveInfo messaging = app.getPackageManager().resolveService(
                new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName()), 0);
        // The class is loaded by the name the manifest declares for the MESSAGING_EVENT action, so
        // the test runs whatever service the app registers there.
        Robolectric.buildService(Class.forName(messaging.serviceInfo.name).asSubclass(FirebaseMessagingService.class))
                .create().get().onNewToken("token-1");
        // The server recorded exactly one token, tied to the login admin.
        assertEquals(Collections.singletonMap("token-1", "admin"), server.tokens());
    }

    @Test
    public void areasCanStillBeChosenAfterTheAppReturnsFromTheBackground() throws Exception {
        // The user leaves the subscription screen for another app, comes back and chooses areas: the dialog opens.
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class).setup();
        FragmentViewPagerNotificationPush pager = new FragmentViewPagerNotificationPush();
        show(controller, pager);
        // Takes the activity through the background and back before the area choice is made.
        controller.pause().stop().restart().start().resume();
        pager.areaSelection();
        assertNull(ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowAlertDialog.getLatestDialog().isShowing());
    }

    /**
     * Starts the polling NotificationService of this package once and waits until it stops itself.
     * The count it returns covers every notification posted so far, so it only grows from one call
     * to the next.
     */
    private int pollOnce() throws InterruptedException {
        ServiceController<NotificationService> service = Robolectric.buildService(NotificationService.class).create().startCommand(0, 1);
        waitUntil(() -> shadowOf(service.get()).isStoppedBySelf());
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size();
    }

    @Test
    public void thePollingServiceNotifiesANewAlarmLogOnly() throws Exception {
        // Turning on Door's switch arms a repeating alarm every 3 minutes, or 180000 ms, whose
        // PendingIntent starts NotificationService.
        RecyclerView list = show(new FragmentNotification()).findViewById(R.id.recycler_notification);
        switchOf(row(list, "Door")).performClick();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm armed = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(3 * 60 * 1000, armed.getIntervalMs());
        assertEquals(NotificationService.class.getName(),
                shadowOf(armed.operation).getSavedIntent().getComponent().getClassName());

        // The phone allows background data, and the app is not in the foreground.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setBackgroundDataSetting(true);
        // A single process entry for this package with cached importance, so the service sees the
        // app as not in the foreground.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        process.pkgList = new String[] {app.getPackageName()};
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
        // No alarm log exists yet, so a poll posts nothing.
        assertEquals(0, pollOnce());

        // After a log for alarm 3 is added on the server, the next poll posts exactly one
        // notification.
        server.addAlarmLog(3, "20240116100000", "20240116100010");
        assertEquals(1, pollOnce());
        Notification posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals("StandIn - Door", shadowOf(posted).getContentTitle().toString());
        // The tap opens GlobalMenu carrying the alarm id and the server address.
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(GlobalMenu.class.getName(), tap.getComponent().getClassName());
        assertEquals(3, tap.getIntExtra("vxalarmid", -1));
        assertEquals(uri, tap.getStringExtra("vxserv"));
    }

    @Test
    public void anAlarmDataMessagePostsTheAlarmWithItsPictureAndATapThatCarriesIt() throws Exception {
        // Saves the current server as a favourite named "StandIn"; a throwaway activity serves
        // only as the Context.
        Favoris.registerFavoris(ServeurInfo.getInstance().getServeur_actuel(), -1, "StandIn",
                Robolectric.buildActivity(AppCompatActivity.class).setup().get());
        Map<String, String> data = new HashMap<>();
        data.put("type", "alarm");
        data.put("vpn_id", "1");
        data.put("alarm_id", "3");
        data.put("server", uri);
        data.put("login", "admin");
        data.put("alarm_date", "20240115141210");
        data.put("alarm_name", "Door");
        data.put("system_name", "StandIn");
        data.put("alarm_linkedcamera", "1");
        data.put("url_snapshot", uri + "/bin/alarmsnapshot.php?alarmid=3&timeid=20240115141210");
        // This is the push NotificationService of the push subpackage, which shares its simple
        // name with the polling one, hence the full name.
        com.melnevan.vxmobility.fragments.notifications.push.NotificationService service =
                Robolectric.buildService(com.melnevan.vxmobility.fragments.notifications.push.NotificationService.class).create().get();
        // Firebase hands messages over on a thread of its own.
        Thread delivery = new Thread(() -> service.onMessageReceived(new RemoteMessage.Builder("standin@fcm").setData(data).build()));
        delivery.start();
        // The join waits at most 30 s for onMessageReceived to finish; a delivery still running by
        // then leaves the checks below to fail.
        delivery.join(30000);

        // The notification is looked up by the tag "StandIn" and the id 1003.
        Notification posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification("StandIn", 1003);
        assertEquals("StandIn - Door", shadowOf(posted).getContentTitle().toString());
        // The picture sits in the extras under EXTRA_PICTURE, the key a big-picture style uses.
        assertNotNull(posted.extras.get(Notification.EXTRA_PICTURE));
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(GlobalMenu.class.getName(), tap.getComponent().getClassName());
        assertEquals(2, tap.getIntExtra("vxnotif", -1));
        assertEquals(ServeurInfo.getInstance().getUserKey(), tap.getStringExtra("vxkey"));
        assertEquals(uri, tap.getStringExtra("vxserv"));
        assertEquals(3, tap.getIntExtra("vxalarmid", -1));
        assertEquals("1", tap.getStringExtra("vxalarmcamera"));
    }

    @Test
    public void anAlarmDataMessageWithoutItsIdOrItsDateIsStillPosted() throws Exception {
        // The server pushes an alarm without alarm_id, then one without alarm_date: both are posted.
        com.melnevan.vxmobility.fragments.notifications.push.NotificationService service =
                Robolectric.buildService(com.melnevan.vxmobility.fragments.notifications.push.NotificationService.class).create().get();
        for (String missing : new String[] {"alarm_id", "alarm_date"}) {
            // A copy in a HashMap because Map.of gives an immutable map whose remove would throw
            // UnsupportedOperationException.
            Map<String, String> data = new HashMap<>(Map.of("type", "alarm", "vpn_id", "1", "alarm_id", "3", "server", uri,
                    "login", "admin", "alarm_date", "20240115141210", "alarm_name", "Door", "system_name", "StandIn"));
            // Each round drops one key from an otherwise complete message.
            data.remove(missing);
            Thread delivery = new Thread(() -> service.onMessageReceived(new RemoteMessage.Builder("standin@fcm").setData(data).build()));
            delivery.start();
            delivery.join(30000);
        }
        ShadowNotificationManager posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // Two entries under different ids, so the second message did not replace the first.
        assertEquals(2, posted.size());
        assertEquals("StandIn - Door", shadowOf(posted.getNotification("StandIn", 1000)).getContentTitle().toString());
        assertEquals("StandIn - Door", shadowOf(posted.getNotification("StandIn", 1003)).getContentTitle().toString());
    }

    @Test
    public void theBootReceiverArmsThePollingOnlyWhenNotificationsAreOn() {
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        // No server has notifications switched on yet, so the boot receiver schedules nothing.
        new BootReceiver().onReceive(app, boot);
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());

        // Switching notifications on for this server and login is what lets the second boot arm
        // the polling alarm.
        Favoris.registerNotification(uri, "admin", true, app);
        new BootReceiver().onReceive(app, boot);
        assertEquals(NotificationService.class.getName(),
                shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName());
    }
}
