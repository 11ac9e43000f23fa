/*
 * Drives the alarm screens against a local StandInServer loaded from a data file, after logging in
 * through the app's own JSONParser. Each test starts a fresh server and resets the area filter and
 * alarm log time id kept in the ServeurInfo singleton. It then hosts one screen in a FrameLayout
 * container of a bare activity. The tests cover the newest-first log lists and their paging,
 * grouping and filtering by area, a date picker bounded by an alarm's days, the HD view with its
 * snapshot, video playback through a faked surface holder, and the jump to the recording.
 * Background replies reach the UI only through the main looper, so waitUntil polls while idling
 * it.
 */
package com.melnevan.vxmobility.fragments.alarmes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.Menu;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.leinardi.android.speeddial.FabWithLabelView;
import com.melnevan.vxmobility.R;
import com.melnevan.vxmobility.fragments.FragmentGlobalAlarmesSD;
import com.melnevan.vxmobility.fragments.alarmes.adapters.AlarmsSDRecyclerAdapter;
import com.melnevan.vxmobility.fragments.alarmes.adapters.LastAlarmsRecyclerAdapter;
import com.melnevan.vxmobility.fragments.display.record.RecordFragment;
import com.melnevan.vxmobility.vxobjects.ServeurInfo;
import com.melnevan.vxmobility.vxobjects.VxCoreObject;
import com.melnevan.vxmobility.vxobjects.alarmsareas.AlarmLog;
import com.melnevan.vxmobility.vxobjects.alarmsareas.Alarms;
import com.melnevan.vxmobility.vxobjects.alarmsareas.AlarmsRecyclerAdapter;
import com.melnevan.vxmobility.vxobjects.areas.Areas;
import com.melnevan.vxmobility.vxobjects.json.JSONParser;
import com.melnevan.vxmobility.vxobjects.multispinnerfilter.FilterAdapter;
import com.melnevan.vxmobility.vxobjects.multispinnerfilter.KeyPairBoolData;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import vxstub.StandInServer;

/** The alarm screens against the stand-in server, logged in through the app's own parser. */
@RunWith(RobolectricTestRunner.class)
public class AlarmScreensTest {

    private StandInServer server;
    /**
     * Kept so that one test can pause, stop and restart the activity as if the user had left the
     * app.
     */
    private ActivityController<AppCompatActivity> controller;
    private AppCompatActivity activity;

    @Before
    public void connect() throws Exception {
        // Port 0 lets the system choose; the login URL reads the chosen port back.
        server = StandInServer.start(0, Paths.get("stubs/server/data.json"));
        assertTrue(new JSONParser().InitialParsing("http://127.0.0.1:" + server.port(), null, "admin", "vx-admin-pass", null));
        // ServeurInfo is a process-wide singleton, so these values would otherwise carry over from
        // an earlier test into this one.
        ServeurInfo.getInstance().set_visible_areas_list(null);
        ServeurInfo.getInstance().set_alarm_log_timeid(null);
        // setup() takes the activity through create, start and resume, so fragments can be added
        // straight away.
        controller = Robolectric.buildActivity(AppCompatActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Each call sets a new container with the given id as the content view, replacing any earlier
     * one. It then attaches the fragment synchronously and returns it with its own type.
     */
    private <F extends Fragment> F show(F fragment, int container_id, Bundle args) {
        FrameLayout container = new FrameLayout(activity);
        container.setId(container_id);
        activity.setContentView(container);
        fragment.setArguments(args);
        activity.getSupportFragmentManager().beginTransaction().add(container_id, fragment).commitNow();
        return fragment;
    }

    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // 400 passes of 50 ms each give the 20 s limit, and each pass first runs the UI work that
        // background replies have posted.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) { // 20 s at most
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        // A condition that never held fails the test here.
        assertTrue(condition.getAsBoolean());
    }

    /**
     * The arguments are read as alternating keys and values; an odd count would fail on the last
     * key with an index out of bounds.
     */
    private static Bundle args(String... pairs) {
        Bundle bundle = new Bundle();
        for (int i = 0; i < pairs.length; i += 2)
            bundle.putString(pairs[i], pairs[i + 1]);
        return bundle;
    }

    private static List<String> starts(List<AlarmLog> logs) {
        List<String> out = new ArrayList<>();
        for (AlarmLog log : logs)
            out.add(log.getStartTime());
        return out;
    }

    /**
     * Area header rows are wrapped in brackets so the assertions can tell them from alarm rows.
     * Any object that is not an Areas is cast to Alarms.
     */
    private static List<String> names(List<VxCoreObject> objects) {
        List<String> out = new ArrayList<>();
        for (VxCoreObject object : objects)
            out.add(object instanceof Areas
                    ? "[" + ((Areas) object).getName() + "]"
                    : ((Alarms) object).getName());
        return out;
    }

    @Test
    public void allCamerasLastAlarmsComeNewestFirstAndPageToOlderOnes() throws Exception {
        // Adds 20 logs to camera 7 on 16 January, one at the top of each hour from 00 to 19, each
        // lasting 10 s. These are all newer than the logs in the data file.
        for (int hour = 0; hour < 20; hour++)
            server.addAlarmLog(7, String.format("20240116%02d0000", hour), String.format("20240116%02d0010", hour));
        FragmentGlobalAlarmesSD fragment = show(new FragmentGlobalAlarmesSD(), R.id.connected_container, null);
        RecyclerView recycler = fragment.getView().findViewById(R.id.recycler_global_alarmes_sd);
        // The first page is expected to hold exactly these 20 logs.
        waitUntil(() -> recycler.getAdapter() != null && recycler.getAdapter().getItemCount() == 20);

        List<AlarmLog> items = ((LastAlarmsRecyclerAdapter) recycler.getAdapter()).getItems();
        assertEquals("20240116190000", items.get(0).getStartTime());
        assertEquals("Parking motion", items.get(0).getName());
        // The time ids are fixed-width digit strings, so comparing them as strings orders them by
        // time, and a strictly decreasing order means newest first.
        for (int i = 1; i < 20; i++)
            assertTrue(items.get(i - 1).getStartTime().compareTo(items.get(i).getStartTime()) > 0);

        // Reaching the bottom asks for the logs older than the last one shown, newest first.
        recycler.scrollToPosition(19);
        // Scrolling to the last row triggers the next request, which adds the five older logs from
        // the data file.
        waitUntil(() -> recycler.getAdapter().getItemCount() == 25);
        // items is the adapter's own list, read again after paging, so this also shows that the
        // next page is appended to that same list.
        assertEquals(List.of("20240115141210", "20240115103000", "20240115093000", "20240114220500", "20240110120000"),
                starts(items.subList(20, 25)));
    }

    @Test
    public void aCamerasAlarmsShowItsLastLogsAndItsAlarmLog() throws Exception {
        Bundle camera = new Bundle();
        camera.putInt("camera", 1);
        // The pager reads the camera as an int argument and creates its pages as child fragments.
        FragmentAlarmeViewPager pager = show(new FragmentAlarmeViewPager(), R.id.cameras_container, camera);
        ShadowLooper.idleMainLooper();

        // The first child page shows the camera's last logs; for camera 1 there are three, newest
        // first.
        Fragment supervision = pager.getChildFragmentManager().getFragments().get(0);
        RecyclerView last = supervision.getView().findViewById(R.id.recycler_last_alarmes_sd);
        waitUntil(() -> last.getAdapter() != null && last.getAdapter().getItemCount() == 3);
        assertEquals(List.of("20240115141210", "20240115103000", "20240114220500"),
                starts(((LastAlarmsRecyclerAdapter) last.getAdapter()).getItems()));

        // The second child page is the camera's alarm log, which holds the single alarm "Door".
        Fragment log = pager.getChildFragmentManager().getFragments().get(1);
        RecyclerView alarms = log.getView().findViewById(R.id.recycler_alarmes);
        waitUntil(() -> alarms.getAdapter() != null && alarms.getAdapter().getItemCount() == 1);
        assertEquals(List.of("Door"), names(((AlarmsRecyclerAdapter) alarms.getAdapter()).getItems()));
    }

    @Test
    public void theAlarmLogGroupsByAreaAndFiltersAreas() throws Exception {
        FragmentAlarmes fragment = show(new FragmentAlarmes(), R.id.cameras_container, null);
        RecyclerView recycler = fragment.getView().findViewById(R.id.recycler_alarmes);
        waitUntil(() -> recycler.getAdapter() != null && recycler.getAdapter().getItemCount() == 3);
        List<VxCoreObject> items = ((AlarmsRecyclerAdapter) recycler.getAdapter()).getItems();
        assertEquals(List.of("Door", "Fire panel", "Parking motion"), names(items));

        // The PopupMenu only supplies an empty Menu for the fragment to inflate its options into,
        // so the toggle item can be found and selected.
        Menu menu = new PopupMenu(activity, recycler).getMenu();
        fragment.onCreateOptionsMenu(menu, activity.getMenuInflater());
        // Switching to grouped mode inserts a header before each area's alarms. items is read
        // again here, so the change has to happen in the adapter's existing list.
        fragment.onOptionsItemSelected(menu.findItem(R.id.action_toggle));
        assertEquals(List.of("[Hall]", "Door", "Fire panel", "[Outside]", "Parking motion"), names(items));

        // The keys are area ids mapped to whether each area is shown: area 1 is hidden and area 2
        // is shown.
        Map<Integer, Boolean> outside_only = new HashMap<>();
        outside_only.put(1, false);
        outside_only.put(2, true);
        ServeurInfo.getInstance().set_visible_areas_list(outside_only);
        // With only area 2 visible and the view toggled back, only the alarm in that area remains.
        fragment.onOptionsItemSelected(menu.findItem(R.id.action_toggle));
        assertEquals(List.of("Parking motion"), names(items));
    }

    @Test
    public void twoZonesAddedAfterAnAreaFilterWasSetAreOfferedUnselected() throws Exception {
        // The filter is set before the screen opens, so the first load already shows only the one
        // alarm in area 2.
        Map<Integer, Boolean> outside_only = new HashMap<>();
        outside_only.put(1, false);
        outside_only.put(2, true);
        ServeurInfo.getInstance().set_visible_areas_list(outside_only);
        FragmentAlarmes fragment = show(new FragmentAlarmes(), R.id.cameras_container, null);
        RecyclerView recycler = fragment.getView().findViewById(R.id.recycler_alarmes);
        waitUntil(() -> recycler.getAdapter() != null && recycler.getAdapter().getItemCount() == 1);

        // the server gains two zones, and the log is refreshed
        server.addArea(4, "Roof");
        // The areas are added on the server after the screen has loaded, and the toggle below
        // makes the screen fetch the log again.
        server.addArea(5, "Garage");
        Menu menu = new PopupMenu(activity, recycler).getMenu();
        fragment.onCreateOptionsMenu(menu, activity.getMenuInflater());
        fragment.onOptionsItemSelected(menu.findItem(R.id.action_toggle));

        // Opens the area filter dialog; its rows come from the adapter's selected list, one flag
        // per area.
        fragment.onOptionsItemSelected(menu.findItem(R.id.action_display_area));
        ListView rows = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.alertSearchListView);
        List<Boolean> selected = new ArrayList<>();
        for (KeyPairBoolData row : ((FilterAdapter) rows.getAdapter()).getSelectedArrayList())
            selected.add(row.isSelected());
        // Four rows are expected: area 1 hidden, area 2 shown, and both new areas left unselected
        // rather than shown.
        assertEquals(List.of(false, true, false, false), selected);
    }

    @Test
    public void anAlarmsDaysBoundThePickerAndAPickedDayShowsItsLogs() throws Exception {
        // The alarm id is read as an int, so it is added separately from the string arguments.
        Bundle alarm = args("camera", "1", "alarm_name", "Door", "alarm_date", "20240115");
        alarm.putInt("alarm", 3);
        FragmentAlarmeSD fragment = show(new FragmentAlarmeSD(), R.id.cameras_container, alarm);
        RecyclerView recycler = fragment.getView().findViewById(R.id.recycler_alarmes_sd);
        // The alarm has two logs on its given date, 15 January.
        waitUntil(() -> recycler.getAdapter() != null && recycler.getAdapter().getItemCount() == 2);
        assertEquals(List.of("20240115141210", "20240115103000"), starts(((AlarmsSDRecyclerAdapter) recycler.getAdapter()).getItems()));

        // The floating button opens the date picker in the activity's fragment manager under the
        // tag looked up below.
        fragment.getView().findViewById(R.id.fab).performClick();
        ShadowLooper.idleMainLooper();
        DatePickerDialog picker = (DatePickerDialog)
                activity.getSupportFragmentManager().findFragmentByTag("Datepickerdialog");
        // The picker is limited to the days on which this alarm has logs, 14 to 15 January.
        assertEquals(14, picker.getMinDate().get(Calendar.DAY_OF_MONTH));
        assertEquals(15, picker.getMaxDate().get(Calendar.DAY_OF_MONTH));

        // Month 0 is January in the picker's zero-based months, so this picks 14 January 2024.
        fragment.onDateSet(picker, 2024, 0, 14);
        waitUntil(() -> recycler.getAdapter().getItemCount() == 1);
        assertEquals(List.of("20240114220500"), starts(((AlarmsSDRecyclerAdapter) recycler.getAdapter()).getItems()));

        // A log of that day opens in the HD pager of the day's logs.
        waitUntil(() -> recycler.findViewHolderForAdapterPosition(0) != null);
        // Clicking a row opens the HD pager for that day's logs in the same container, and its
        // first page carries the clicked log's time id.
        recycler.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.mainHolder).performClick();
        waitUntil(() -> shown() instanceof FragmentAlarmHDNavigation && !shown().getChildFragmentManager().getFragments().isEmpty());
        assertEquals("20240114220500", shown().getChildFragmentManager().getFragments().get(0).getArguments().getString("timeID"));
    }

    @Test
    public void aLogOpensInTheHdViewWithItsSnapshot() throws Exception {
        // This list lives in connected_container, so its navigation is looked up there rather than
        // through shown().
        FragmentGlobalAlarmesSD list = show(new FragmentGlobalAlarmesSD(), R.id.connected_container, null);
        RecyclerView recycler = list.getView().findViewById(R.id.recycler_global_alarmes_sd);
        waitUntil(() -> recycler.findViewHolderForAdapterPosition(0) != null);
        recycler.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.mainHolder).performClick();
        ShadowLooper.idleMainLooper();

        Fragment navigation = activity.getSupportFragmentManager().findFragmentById(R.id.connected_container);
        assertTrue(navigation instanceof FragmentLastAlarmHDNavigation);
        // The navigation screen's first child page is the HD view of the first log in the list,
        // the newest one.
        FragmentAlarmeHD hd = (FragmentAlarmeHD) navigation.getChildFragmentManager().getFragments().get(0);
        assertEquals("Door", ((TextView) hd.getView().findViewById(R.id.alarme_hd_text_alarme_name)).getText().toString());
        waitUntil(() -> hd.get_image().getDrawable() != null);
        // A drawable alone could be a placeholder, so a bitmap with a positive width shows that
        // real image data was decoded.
        assertTrue(hd.get_image().getBitmap().getWidth() > 0);
    }

    private Bundle hd_args(String time_id) {
        // The container id tells the HD screen which container to navigate in, and it is the same
        // one that shown() reads.
        Bundle bundle = args("camera", "1", "timeID", time_id, "alarm_name", "Door");
        bundle.putInt("alarm", 3);
        bundle.putInt("container_id", R.id.cameras_container);
        return bundle;
    }

    private Fragment shown() {
        // Returns whatever screen currently occupies cameras_container, so it follows navigation
        // from the HD view.
        return activity.getSupportFragmentManager().findFragmentById(R.id.cameras_container);
    }

    @Test
    public void theVideoSequencePlaysTheFramesOfTheClip() throws Exception {
        FragmentAlarmeHD hd = show(new FragmentAlarmeHD(), R.id.cameras_container, hd_args("20240115103000"));
        ((FabWithLabelView) hd.getView().findViewById(98)).getFab().performClick();
        waitUntil(() -> shown() instanceof FragmentAlarmeVideo);

        // Robolectric's surface has no canvas: the frames are drawn on a bitmap instead.
        Bitmap screen = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        // Every lockCanvas call returns a new Canvas over the same 64×48 bitmap, so the player can
        // draw its frames.
        SurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Canvas lockCanvas() {
                return new Canvas(screen);
            }
        };
        SurfaceView surface = shown().getView().findViewById(R.id.surfaceView_sequence);
        // Calling the surfaceCreated callbacks the video screen registered, with this holder, acts
        // as the moment its surface appears, and playback starts from there.
        for (SurfaceHolder.Callback callback : Shadows.shadowOf(surface).getFakeSurfaceHolder().getCallbacks())
            callback.surfaceCreated(holder);
        TextView timestamp = shown().getView().findViewById(R.id.textview_timestamp);
        // The timestamp label follows the frames shown, so a time within 10:30 of the clip shows
        // that frames were decoded and drawn.
        waitUntil(() -> timestamp.getText().toString().startsWith("2024-01-15 10:30:"));
        // The first stream request the server records is the clip request.
        assertTrue(server.streamRequests().get(0).startsWith("/cgi-bin/vxstreammptvideo"));
        // Removing the video screen before the test ends stops its playback before the server is
        // stopped.
        activity.getSupportFragmentManager().beginTransaction().remove(shown()).commitNow();
    }

    @Test
    public void theVideoSequencePlaysAgainWhenTheAppComesBack() throws Exception {
        FragmentAlarmeHD hd = show(new FragmentAlarmeHD(), R.id.cameras_container, hd_args("20240115103000"));
        ((FabWithLabelView) hd.getView().findViewById(98)).getFab().performClick();
        waitUntil(() -> shown() instanceof FragmentAlarmeVideo);
        Bitmap screen = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        // The player posts each drawn frame through unlockCanvasAndPost, so counting those calls
        // counts the frames it has drawn.
        AtomicInteger frames = new AtomicInteger();
        SurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Canvas lockCanvas() {
                return new Canvas(screen);
            }

            @Override
            public void unlockCanvasAndPost(Canvas canvas) {
                frames.incrementAndGet();
            }
        };
        SurfaceView surface = shown().getView().findViewById(R.id.surfaceView_sequence);
        // The callback collection is read from the surface's shadow, and a copy is iterated each
        // time so the loop still works if a callback changes that collection.
        Collection<SurfaceHolder.Callback> callbacks = Shadows.shadowOf(surface).getFakeSurfaceHolder().getCallbacks();
        for (SurfaceHolder.Callback callback : new ArrayList<>(callbacks))
            callback.surfaceCreated(holder);
        waitUntil(() -> frames.get() > 0);

        // The user leaves the app (its surface goes) and comes back: the clip is asked for again and its frames show.
        controller.pause().stop();
        // The surface goes away while the activity is stopped, just as it does when an app leaves
        // the screen.
        for (SurfaceHolder.Callback callback : new ArrayList<>(callbacks))
            callback.surfaceDestroyed(holder);
        controller.restart().start().resume();
        // The count is reset so that only frames drawn after the return count toward the wait
        // below.
        frames.set(0);
        for (SurfaceHolder.Callback callback : new ArrayList<>(callbacks))
            callback.surfaceCreated(holder);
        // A second stream request shows the clip was requested again, and new frames show it
        // played.
        waitUntil(() -> server.streamRequests().size() == 2 && frames.get() > 0);
        activity.getSupportFragmentManager().beginTransaction().remove(shown()).commitNow();
    }

    @Test
    public void sharingBeforeTheSnapshotHasLoadedDoesNothing() throws Exception {
        // The user taps Share before the snapshot is shown: nothing is shared, and the snapshot still loads.
        FragmentAlarmeHD hd = show(new FragmentAlarmeHD(), R.id.cameras_container, hd_args("20240115103000"));
        assertNull(hd.get_image().getDrawable());
        ((FabWithLabelView) hd.getView().findViewById(99)).getFab().performClick();
        // No activity was started, so tapping Share before the snapshot arrived launched nothing.
        assertNull(Shadows.shadowOf(activity).getNextStartedActivity());
        // The snapshot still arrives afterwards, so the early tap did not stop it from loading.
        waitUntil(() -> hd.get_image().getDrawable() != null);
    }

    @Test
    public void theRecordingsOpenThreeSecondsBeforeTheAlarm() throws Exception {
        FragmentAlarmeHD hd = show(new FragmentAlarmeHD(), R.id.cameras_container, hd_args("20240115103000"));
        ((FabWithLabelView) hd.getView().findViewById(97)).getFab().performClick();
        waitUntil(() -> shown() instanceof RecordFragment);
        assertEquals("20240115", shown().getArguments().getString("record_date"));
        // The recording opens at 10:29:57, three seconds before the alarm time 10:30:00.
        assertEquals("102957", shown().getArguments().getString("record_time"));
        activity.getSupportFragmentManager().beginTransaction().remove(shown()).commitNow();
    }

    @Test
    public void aLogWhoseClipIsNotReadyIsAskedForAgainUntilItIs() throws Exception {
        LocalDateTime now = LocalDateTime.now();
        DateTimeFormatter time_id = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
        // The log for alarm 3 began one second ago and ends two seconds from now, so its clip is
        // not yet complete when it is requested.
        server.addAlarmLog(3, now.minusSeconds(1).format(time_id), now.plusSeconds(2).format(time_id));
        FragmentAlarmeHD hd = show(new FragmentAlarmeHD(), R.id.cameras_container, hd_args(now.minusSeconds(1).format(time_id)));
        ((FabWithLabelView) hd.getView().findViewById(98)).getFab().performClick();
        // While the clip is not ready, the loading toast is shown and the HD screen stays in
        // place.
        waitUntil(() -> activity.getString(R.string.str_error_videosequence_loading).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(shown() instanceof FragmentAlarmeHD);
        // Once the end time has passed, a later request for the clip succeeds and the video screen
        // opens.
        waitUntil(() -> shown() instanceof FragmentAlarmeVideo);
    }
}
