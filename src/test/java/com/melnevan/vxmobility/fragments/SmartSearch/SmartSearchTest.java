/*
 * Drives the smart search screens against a local StandInServer loaded from a data file, after
 * logging in through the app's own JSONParser. Each test starts its own server and hosts the
 * screens in one FrameLayout of a bare activity, where screen-to-screen navigation also lands. The
 * tests fill in the criteria screen, or build its result arguments by hand, and check the result
 * list, the HD pages and the recording they lead to. Work finishes on background threads, so
 * waitUntil polls while idling the main looper until the expected state appears.
 */
package com.melnevan.vxmobility.fragments.SmartSearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.melnevan.vxmobility.R;
import com.melnevan.vxmobility.fragments.SmartSearch.HDNavigation.FragmentSmartSearchResultHD;
import com.melnevan.vxmobility.fragments.SmartSearch.HDNavigation.FragmentSmartSearchResultHDNavigation;
import com.melnevan.vxmobility.fragments.display.record.RecordFragment;
import com.melnevan.vxmobility.fragments.SmartSearch.resultSD.FragmentSmartSearchResultSD;
import com.melnevan.vxmobility.fragments.SmartSearch.resultSD.SmartSearchResultRecyclerAdapter;
import com.melnevan.vxmobility.vxobjects.json.JSONParser;
import com.melnevan.vxmobility.vxobjects.vxsmart.Vxsmartsearch;
import com.leinardi.android.speeddial.FabWithLabelView;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import vxstub.StandInServer;

/** The smart search screens against the stand-in server, logged in through the app's own parser. */
@RunWith(RobolectricTestRunner.class)
public class SmartSearchTest {

    /**
     * Started on port 0 so the system picks a free port, which the login URL then reads back
     * through port(); it is stopped after every test.
     */
    private StandInServer server;
    private AppCompatActivity activity;

    /**
     * Login must come before any screen is shown, because the screens query whatever server
     * InitialParsing connected to. The container takes the cameras_container id so that fragments
     * added here, and the ones the screens navigate to, are found by shown().
     */
    @Before
    public void connect() throws Exception {
        server = StandInServer.start(0, Paths.get("stubs/server/data.json"));
        assertTrue(new JSONParser().InitialParsing("http://127.0.0.1:" + server.port(), null, "admin", "vx-admin-pass", null));
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        container.setId(R.id.cameras_container);
        activity.setContentView(container);
    }

    /**
     * Runs even when a test fails, so a failed test does not leave its server running into the
     * next one.
     */
    @After
    public void stop() {
        server.stop();
    }

    /**
     * Returns whichever fragment currently occupies the container, so after a navigation it is the
     * new screen, not the one the test added.
     */
    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.cameras_container);
    }

    /**
     * commitNow attaches the fragment synchronously, so getView() is non-null when this returns.
     * Idling the looper then runs the work the fragment posted while it was being created.
     */
    private void show(Fragment fragment, Bundle args) {
        fragment.setArguments(args);
        activity.getSupportFragmentManager().beginTransaction().add(R.id.cameras_container, fragment).commitNow();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Server replies arrive on other threads and their UI updates are posted to the main looper,
     * so each pass idles that looper before checking again.
     */
    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // 400 passes of 50 ms each give the 20 s limit.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) { // 20 s at most
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        // A condition that never became true fails the test here instead of letting it go on with
        // a half-loaded screen.
        assertTrue(condition.getAsBoolean());
    }

    /** The criteria screen of camera 1, whose analytics are "full", with its time tab at a date. */
    private FragmentSmartSearch criteria() {
        // These are the arguments the criteria screen reads when it is created: camera 1, a
        // starting time id, and the analytics level passed as given.
        Bundle args = new Bundle();
        args.putInt("camera", 1);
        args.putString("timeID", "202401151000");
        args.putString("smartanalytics", "full");
        FragmentSmartSearch search = new FragmentSmartSearch();
        show(search, args);
        return search;
    }

    /**
     * Takes the first child fragment, so this depends on the time block being the first child the
     * criteria screen adds.
     */
    private static FragmentSmartSearch_TimeBlock timeBlock(FragmentSmartSearch search) {
        return (FragmentSmartSearch_TimeBlock) search.getChildFragmentManager().getFragments().get(0);
    }

    /**
     * getLeft and getTop are relative to the grid, which is also the frame that dispatchTouchEvent
     * on the grid uses. The event therefore hits the centre of the given cell, with one pointer
     * and the same down and event time.
     */
    private void touch(GridView grid, int action, int cell) {
        View child = grid.getChildAt(cell);
        float x = child.getLeft() + child.getWidth() / 2f, y = child.getTop() + child.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /**
     * Reads the object times from the adapter of whatever result screen is shown, so it only works
     * once the SD result list is displayed.
     */
    private List<String> results() {
        List<String> times = new ArrayList<>();
        RecyclerView recycler = shown().getView().findViewById(R.id.recycler_smartsearch_result_sd);
        for (Vxsmartsearch found : ((SmartSearchResultRecyclerAdapter) recycler.getAdapter()).getItems())
            times.add(found.getObjecttime());
        return times;
    }

    @Test
    public void theCriteriaOfEveryTabAndThePickedCellsFindTheMatchingObjects() throws Exception {
        FragmentSmartSearch search = criteria();
        View view = search.getView();
        // The picker's months are zero-based, so (2024, 0, 15) is 15 January 2024. Together with
        // 10:30:00 this yields the starttime "20240115103000" checked after the search.
        timeBlock(search).onDateSet(null, 2024, 0, 15);
        timeBlock(search).onTimeSet(null, 10, 30, 0);
        ((Spinner) view.findViewById(R.id.smart_search_duration)).setSelection(2); // 1 h: 17, 18 and 19, not 20
        ((SeekBar) view.findViewById(R.id.smart_search_min_size)).setProgress(1); // not 18, the smallest
        view.findViewById(R.id.dir_line2_col3).performClick(); // right (17)
        view.findViewById(R.id.dir_line1_col2).performClick(); // up (20)
        view.findViewById(R.id.color_line1_col1).performClick(); // red (17, 20)
        view.findViewById(R.id.color_line1_col3).performClick(); // black (19)

        // The snapshot at the picked time is covered by the grid; a drag picks the cells it goes over.
        GridView grid = view.findViewById(R.id.gridview);
        // Cells only exist once the grid has laid them out, and getChildAt returns null before
        // that. The test waits for all 80 cells so that touch can find cells 34 and 67.
        waitUntil(() -> grid.getChildCount() == 80);
        // The down, move and up events form one drag. The test then expects the sent matrix to
        // name exactly the cells at the two touched points.
        touch(grid, MotionEvent.ACTION_DOWN, 34); // 17's centre
        touch(grid, MotionEvent.ACTION_MOVE, 67); // 19's centre
        touch(grid, MotionEvent.ACTION_UP, 67);

        // Starting the search replaces the criteria screen with the SD result screen. Idling the
        // looper lets that transaction commit before shown() is read.
        view.findViewById(R.id.fab_start_search).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(shown() instanceof FragmentSmartSearchResultSD);
        // The result screen receives the chosen criteria as string arguments, which is why the
        // time and matrix can be read back from them.
        Bundle sent = shown().getArguments();
        assertEquals("20240115103000", sent.getString("starttime"));
        assertEquals("34,67", sent.getString("matrix"));
        // The progress marker is hidden once the search reply has been handled, so the results are
        // only read after that point.
        waitUntil(() -> shown().getView().findViewById(R.id.marker_progress).getVisibility() == View.GONE);
        // Of the objects named in the comments above, only 19 is left: it falls within the 1 h
        // window, its size passes the minimum, black is picked, and it sits in a chosen cell.
        assertEquals(List.of("20240115103005200"), results());
    }

    @Test
    public void noDateIsRefusedAndASearchMatchingNothingListsNone() throws Exception {
        FragmentSmartSearch search = criteria();
        // Without a date, tapping start must not navigate, so the criteria screen is still the one
        // shown.
        search.getView().findViewById(R.id.fab_start_search).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(shown() instanceof FragmentSmartSearch);

        // The date field opens the picker in the time block's own child fragment manager, under
        // the tag looked up below.
        search.getView().findViewById(R.id.smart_search_date).performClick();
        ShadowLooper.idleMainLooper();
        DatePickerDialog picker = (DatePickerDialog) timeBlock(search).getChildFragmentManager().findFragmentByTag("Datepickerdialog");
        assertTrue(picker.isAdded());
        // A date of 15 January at 12:00 with the shortest duration gives a window the test expects
        // to hold no objects.
        timeBlock(search).onDateSet(picker, 2024, 0, 15);
        timeBlock(search).onTimeSet(null, 12, 0, 0);
        ((Spinner) search.getView().findViewById(R.id.smart_search_duration)).setSelection(0); // 15 min
        search.getView().findViewById(R.id.fab_start_search).performClick();
        ShadowLooper.idleMainLooper();
        waitUntil(() -> shown().getView().findViewById(R.id.marker_progress).getVisibility() == View.GONE);
        // An empty search leaves the list empty and reports it with the no-alarms toast, which is
        // read back through Robolectric's toast shadow.
        assertEquals(List.of(), results());
        assertEquals(activity.getString(R.string.str_error_no_alarms), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aResultOpensItsHdPageThenTheRecordingAtItsTime() throws Exception {
        Bundle args = new Bundle();
        // The criteria are key/value pairs, with empty strings for the criteria that are left
        // unset. A 60 "searchtime" from 10:30:00 reaches all three objects listed below.
        String[] criteria = {"camera_id", "1", "starttime", "20240115103000", "searchtime", "60", "polygon", "",
                "min_obj_size", "0", "max_obj_size", "100", "obj_width", "", "obj_height", "", "obj_directions", "",
                "obj_colors", "", "obj_movement", "0", "matrix", ""};
        // The step of 2 pairs each key with the value after it, so the array must have an even
        // length.
        for (int i = 0; i < criteria.length; i += 2)
            args.putString(criteria[i], criteria[i + 1]);
        show(new FragmentSmartSearchResultSD(), args);
        RecyclerView recycler = shown().getView().findViewById(R.id.recycler_smartsearch_result_sd);
        // Position 1 only has a view holder once the list has loaded and laid out at least two
        // rows, which the click below needs.
        waitUntil(() -> recycler.findViewHolderForAdapterPosition(1) != null);
        // The three results come in time order, as the server returns them.
        assertEquals(List.of("20240115103005200", "20240115103512000", "20240115111000500"), results());

        // Clicking the second row opens the HD pager, which should open on that same position.
        recycler.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.mainHolder).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(shown() instanceof FragmentSmartSearchResultHDNavigation);
        ViewPager pager = shown().getView().findViewById(R.id.smartsearch_result_hd_pager);
        // The adapter is set only after the pager has been built, and the current item 1 matches
        // the row that was clicked.
        waitUntil(() -> pager.getAdapter() != null && pager.getCurrentItem() == 1);
        FragmentSmartSearchResultHD hd = null;
        // The pager also keeps its neighbouring pages as child fragments, so the clicked object's
        // page is found by its datetime argument rather than by its index in the list.
        for (Fragment page : shown().getChildFragmentManager().getFragments())
            if ("20240115103512000".equals(page.getArguments().getString("datetime")))
                hd = (FragmentSmartSearchResultHD) page;
        // Copied into a variable that is never reassigned, so the lambda below can capture it.
        FragmentSmartSearchResultHD page = hd;
        waitUntil(() -> page.get_image().getDrawable() != null);

        ((FabWithLabelView) page.getView().findViewById(98)).getFab().performClick();
        // The recording opens at 10:35:09, three seconds before the object time 10:35:12
        // (20240115103512000).
        waitUntil(() -> shown() instanceof RecordFragment);
        assertEquals("20240115", shown().getArguments().getString("record_date"));
        assertEquals("103509", shown().getArguments().getString("record_time"));
        // Removes the recording screen before the test ends, so it is gone before stop() shuts the
        // server down.
        activity.getSupportFragmentManager().beginTransaction().remove(shown()).commitNow();
    }

    @Test
    public void sharingAResultBeforeItsSnapshotHasArrivedKeepsTheApp() throws Exception {
        // The user opens a result's HD page and taps Share before its snapshot has loaded: no crash.
        Bundle args = new Bundle();
        // Only the arguments the HD page reads are given, with an empty object position.
        args.putString("camera_id", "1");
        args.putString("videostream", "1");
        args.putString("datetime", "20240115103005200");
        args.putString("objectposition", "");
        FragmentSmartSearchResultHD hd = new FragmentSmartSearchResultHD();
        show(hd, args);
        // Right after creation the snapshot has not arrived, so the image view still has no
        // drawable when Share is tapped.
        assertNull(hd.get_image().getDrawable());
        ((FabWithLabelView) hd.getView().findViewById(99)).getFab().performClick();
        // The HD page is still the one shown, so tapping Share neither navigated away nor brought
        // the screen down.
        assertEquals(hd, shown());
    }
}
