/*
 * Opens RecordFragment on camera 1 ("Entrance") at a record date and time, against a StandInServer
 * reached after a JSONParser login. The tests hand the fragment's SurfaceHolder callbacks a
 * BitmapHolder, so drawn frames land in a bitmap they can read back. They read the dial's spans,
 * the playing flag and the stream thread by reflection through field(). The checks cover the
 * dials, the shown time, codec size, the date picker's range, quality switching and the snapshot
 * share intent, which the Pictures provider lets be written. Every wait goes through the local
 * waitFor, which idles the main looper each round.
 */
package com.melnevan.vxmobility.fragments.display.record;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.Surface;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.melnevan.vxmobility.R;
import com.melnevan.vxmobility.vxobjects.circularseekbar.CircularSeekBar;
import com.melnevan.vxmobility.vxobjects.json.JSONParser;
import com.leinardi.android.speeddial.FabWithLabelView;
import com.leinardi.android.speeddial.SpeedDialView;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import vxstub.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class RecordFragmentTest {

    private StandInServer server;
    private FragmentActivity activity;
    private RecordFragment fragment;

    @Before
    public void logInAndOpenTheRecordsOfTheEntrance() throws Exception {
        server = StandInServer.start(0, Paths.get("stubs/server/data.json"));
        // The host and port are given without a scheme, and "http" is passed separately as the
        // last argument.
        assertTrue(new JSONParser().InitialParsing("127.0.0.1:" + server.port(), null, "admin", "vx-admin-pass", "http"));
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // Every test starts with the records opened at 10:00:00; a test that needs another time
        // removes this fragment and opens a new one.
        open("100000");
    }

    /** The Entrance's records of the 15th of January 2024 at the given time, as the camera screen opens them. */
    private void open(String time) {
        fragment = new RecordFragment();
        Bundle args = new Bundle();
        args.putInt("camera", 1);
        args.putString("camera_name", "Entrance");
        args.putString("record_date", "20240115");
        // record_time is HHmmss, so "100000" is 10:00:00 and "130000" is 13:00:00.
        args.putString("record_time", time);
        args.putInt("autoplay", 0);
        fragment.setArguments(args);
        // android.R.id.content is the activity's content root; commitNow makes the fragment's
        // views findable as soon as open returns.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
    }

    @After
    public void stop() {
        // The fragment is removed synchronously while the server still answers, and only then is
        // the server stopped.
        activity.getSupportFragmentManager().beginTransaction().remove(fragment).commitNow();
        server.stop();
    }

    @Test
    public void theDaysAndTheRecordedSpansComeFromTheStandIn() throws Exception {
        CircularSeekBar dial = activity.findViewById(R.id.circularSeekBar1);
        // 08:00-12:30 and 14:00-18:00: a quarter of a degree a minute, from the top (270 on the canvas)
        waitFor(() -> ((float[]) field(dial, "recordStarts")).length == 2);
        // Worked: 08:00 is 480 minutes, 120 degrees, plus 270 gives 390, that is 30; 14:00 is 840
        // minutes, 210 degrees, plus 270 gives 480, that is 120.
        assertArrayEquals(new float[]{30, 120}, (float[]) field(dial, "recordStarts"), 0);
        // 08:00-12:30 is 270 minutes, 67.5 degrees, held as 67 with no tolerance, so sweeps are
        // whole degrees; 14:00-18:00 is 240 minutes, 60 degrees.
        assertArrayEquals(new float[]{67, 60}, (float[]) field(dial, "recordSweeps"), 0);
        // The camera_name argument becomes the activity title.
        assertEquals("Entrance", activity.getTitle());

        activity.findViewById(R.id.fab_date_record).performClick();
        ShadowLooper.idleMainLooper();
        // The picker is a dialog fragment, found by the tag it was shown with.
        DatePickerDialog picker = (DatePickerDialog) activity.getSupportFragmentManager().findFragmentByTag("Datepickerdialog");
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd");
        // The picker's range runs from the day before the record date to the record date itself,
        // the days the server reports.
        assertEquals("20240115", day.format(picker.getMaxDate().getTime()));
        assertEquals("20240114", day.format(picker.getMinDate().getTime()));
    }

    @Test
    public void playingARecordedTimeShowsItsFramesAndMovesTheDials() throws Exception {
        // 160x120 here; the fragment learns the size from the holder's getSurfaceFrame.
        Bitmap shown = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
        startTheSurface(shown);
        CircularSeekBar minutes = activity.findViewById(R.id.circularSeekBar1);
        CircularSeekBar seconds = activity.findViewById(R.id.circularSeekBar2);
        TextView time = activity.findViewById(R.id.date_time);
        // Two seconds into playback from 10:00:00, the seconds dial reads 2 or more.
        waitFor(() -> seconds.getProgress() >= 2);
        // The minutes dial counts minutes of the day, so 10:00 is 600.
        assertEquals(10 * 60, minutes.getProgress());
        // The time text must then read 10:00:02 to 10:00:09.
        assertTrue(time.getText().toString(), time.getText().toString().matches("10:00:0[2-9]"));
        assertEquals("320x240", ((TextView) activity.findViewById(R.id.codecSize)).getText().toString());
        // A new ARGB_8888 bitmap is all transparent, so any other colour at (2, 2) shows that a
        // frame was drawn.
        assertNotEquals(Color.TRANSPARENT, shown.getPixel(2, 2));

        // a tap on the video hides the dials, another shows them
        View video = activity.findViewById(R.id.zoom_layout);
        View dials = activity.findViewById(R.id.relative_record_circular);
        for (int visibility : new int[]{View.GONE, View.VISIBLE}) {
            // With the up only 2 pixels from the down, each pair acts as a tap: the first hides
            // the dials and the second shows them again.
            video.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 50, 0));
            video.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 52, 50, 0));
            assertEquals(visibility, dials.getVisibility());
        }
    }

    @Test
    public void aDayWithNoRecordStopsThePlaybackAndClearsTheDial() throws Exception {
        startTheSurface(Bitmap.createBitmap(16, 12, Bitmap.Config.ARGB_8888));
        TextView time = activity.findViewById(R.id.date_time);
        waitFor(() -> time.getText().toString().startsWith("10:00:0"));
        CircularSeekBar dial = activity.findViewById(R.id.circularSeekBar1);

        // The month is counted from 0 as in Calendar, so 0 is January; the label checked below
        // then reads the day, month name and year followed by " - ".
        fragment.onDateSet(null, 2024, 0, 13);
        // The wait needs both the cleared spans and is_playing false, so the spans going alone is
        // not enough.
        waitFor(() -> ((float[]) field(dial, "recordStarts")).length == 0 && !(boolean) field(fragment, "is_playing"));
        // The dial returns to 0 and stays visible.
        assertEquals(0, dial.getProgress());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.relative_record_circular).getVisibility());
        assertEquals("13 January 2024 - ", ((TextView) activity.findViewById(R.id.date_record_selection)).getText().toString());
    }

    @Test
    public void aDayPickedAfterATimeWithNoRecordPlays() throws Exception {
        // The fragment opened by setUp is removed first, so only the new one holds the content
        // view.
        activity.getSupportFragmentManager().beginTransaction().remove(fragment).commitNow();
        open("130000"); // between the two records of the 15th
        // A time outside every span brings this toast instead of playback.
        waitFor(() -> "No recorded stream at this time".equals(ShadowToast.getTextOfLatestToast()));
        fragment.onDateSet(null, 2024, 0, 14);
        CircularSeekBar dial = activity.findViewById(R.id.circularSeekBar1);
        waitFor(() -> ((float[]) field(dial, "recordStarts")).length == 1); // the 14th's one record
        // After the day change, playback starts only on the play button, and the surface is handed
        // over after it; a drawn pixel then shows the day plays.
        activity.findViewById(R.id.fab_play_record).performClick();
        Bitmap shown = Bitmap.createBitmap(16, 12, Bitmap.Config.ARGB_8888);
        startTheSurface(shown);
        waitFor(() -> shown.getPixel(2, 2) != Color.TRANSPARENT);
    }

    @Test
    public void draggingTheMinutesDialPlaysFromTheChosenMinute() throws Exception {
        startTheSurface(Bitmap.createBitmap(16, 12, Bitmap.Config.ARGB_8888));
        TextView time = activity.findViewById(R.id.date_time);
        waitFor(() -> time.getText().toString().startsWith("10:00:0"));
        CircularSeekBar dial = activity.findViewById(R.id.circularSeekBar1);
        // The callbacks before the drag are kept so restartTheSurface can destroy the surface for
        // exactly those.
        List<SurfaceHolder.Callback> shown = callbacks();
        // The display manager's m_parser is the running stream thread, taken before the touch
        // stops it.
        Thread stream = (Thread) field(field(fragment, "m_display_manager"), "m_parser");
        // The drag starts on the ring at 150 degrees, clockwise from the top.
        touch(dial, MotionEvent.ACTION_DOWN, 150);
        // as in a drag by hand, the frame the stopped stream was showing is on screen before the ring moves on
        stream.join(20000);
        ShadowLooper.idleMainLooper();
        // At a quarter degree a minute, 225 degrees is 900 minutes, that is 15:00, the minute
        // playback should restart from.
        touch(dial, MotionEvent.ACTION_MOVE, 190);
        touch(dial, MotionEvent.ACTION_MOVE, 225);
        touch(dial, MotionEvent.ACTION_UP, 225);
        restartTheSurface(shown);
        // Only seconds 01 to 59 match, so the wait ends once the clock has moved past 15:00:00.
        waitFor(() -> time.getText().toString().matches("15:00:(0[1-9]|[1-5]\\d)"));
        // 15 hours on the minutes dial is 15 x 60 = 900.
        assertEquals(15 * 60, dial.getProgress());
    }

    @Test
    public void pickingAnotherQualityPlaysThatStream() throws Exception {
        startTheSurface(Bitmap.createBitmap(16, 12, Bitmap.Config.ARGB_8888));
        TextView codec = activity.findViewById(R.id.codecSize);
        waitFor(() -> codec.getText().toString().equals("320x240"));
        SpeedDialView quality = activity.findViewById(R.id.speedDial);
        FabWithLabelView item = null;
        // The item is found by its label; if none matches, item stays null.
        for (int i = 0; i < quality.getChildCount(); i++) {
            if (quality.getChildAt(i) instanceof FabWithLabelView
                    && "Video1 - 640x480".equals(((FabWithLabelView) quality.getChildAt(i)).getSpeedDialActionItem().getLabel(activity))) {
                item = (FabWithLabelView) quality.getChildAt(i);
            }
        }
        // The callbacks before the switch are kept; the switch sets the stream up again, and
        // restartTheSurface gives the new callbacks a surface.
        List<SurfaceHolder.Callback> shown = callbacks();
        item.getFab().performClick();
        restartTheSurface(shown);
        // the size shows before the stream is asked for
        waitFor(() -> codec.getText().toString().equals("640x480")
                && server.streamRequests().contains("/cgi-bin/playback id=1 resolution=video1"));
    }

    @Test
    public void theSnapshotIsSharedWithTheTimeItShows() throws Exception {
        // Storage permission is granted and MediaStore's authority is served by Pictures, so the
        // snapshot has somewhere to be written.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.setupContentProvider(Pictures.class, MediaStore.AUTHORITY);
        startTheSurface(Bitmap.createBitmap(16, 12, Bitmap.Config.ARGB_8888));
        TextView time = activity.findViewById(R.id.date_time);
        waitFor(() -> time.getText().toString().startsWith("10:00:0"));
        activity.findViewById(R.id.fab_snapshot).performClick();
        // The share is started for a result, so it is looked for among the activities started for
        // result.
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent share = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/jpeg", share.getType());
        // The subject carries the record time being shown, with two spaces between the date and
        // the time.
        assertTrue(share.getStringExtra(Intent.EXTRA_SUBJECT), share.getStringExtra(Intent.EXTRA_SUBJECT).matches("VXCore Record snapshot 2024-01-15  10:00:\\d\\d"));
        // EXTRA_STREAM must be present, presumably the picture's URI.
        assertTrue(share.hasExtra(Intent.EXTRA_STREAM));
    }

    /** A touch on the dial's ring at the given angle, clockwise from the top. */
    private static void touch(CircularSeekBar dial, int action, double degrees) {
        // Subtracting 90 degrees puts 0 at the top, and with y growing downwards the angle grows
        // clockwise, so 90 lands right of centre; the radius stays 10 px inside the half width to
        // hit the ring.
        double a = Math.toRadians(degrees - 90), r = dial.getWidth() / 2.0 - 10;
        dial.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, (float) (dial.getWidth() / 2.0 + r * Math.cos(a)), (float) (dial.getHeight() / 2.0 + r * Math.sin(a)), 0));
    }

    private List<SurfaceHolder.Callback> callbacks() {
        SurfaceView view = activity.findViewById(R.id.surfaceView_record);
        // A copy, so later changes to the holder's list do not change what the caller kept.
        return new ArrayList<>(shadowOf(view).getFakeSurfaceHolder().getCallbacks());
    }

    /** The hidden surface goes, with the callbacks it had, and a new one comes for the stream set up again. */
    private void restartTheSurface(List<SurfaceHolder.Callback> shown) throws Exception {
        SurfaceView view = activity.findViewById(R.id.surfaceView_record);
        // Each kept callback hears that the fake holder's surface is destroyed before any new
        // surface is created.
        for (SurfaceHolder.Callback callback : shown) {
            callback.surfaceDestroyed(shadowOf(view).getFakeSurfaceHolder());
        }
        startTheSurface(Bitmap.createBitmap(16, 12, Bitmap.Config.ARGB_8888));
    }

    /** Robolectric's SurfaceView has no surface: the screen's callback gets one drawing into a bitmap. */
    private void startTheSurface(Bitmap target) throws Exception {
        SurfaceView view = activity.findViewById(R.id.surfaceView_record);
        // Waits until the fragment has added its callback to the view's holder.
        waitFor(() -> !shadowOf(view).getFakeSurfaceHolder().getCallbacks().isEmpty());
        SurfaceHolder holder = new BitmapHolder(target);
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            // Every current callback gets the holder that draws into the target bitmap.
            callback.surfaceCreated(holder);
        }
    }

    /**
     * Reads a field declared on the object's own runtime class; a field inherited from a
     * superclass is not found and fails the test.
     */
    private static Object field(Object owner, String name) {
        try {
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 200 rounds of 100 ms, 20 s in all, idling the main looper each round.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
        // One last idle and check after the loop, so a condition met by work posted in the final
        // round still passes.
        ShadowLooper.idleMainLooper();
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** The device's picture store, holding what is written in a file. */
    public static final class Pictures extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) { return Uri.withAppendedPath(uri, "1"); }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 1; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) { return null; }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), "picture.jpg"), ParcelFileDescriptor.parseMode(mode));
        }
    }

    /**
     * Hands out canvases on its bitmap and reports the bitmap's size as the surface frame; posting
     * does nothing because the drawing is already in the bitmap, and getSurface returns null.
     */
    private static final class BitmapHolder implements SurfaceHolder {
        private final Bitmap bitmap;

        BitmapHolder(Bitmap bitmap) { this.bitmap = bitmap; }

        @Override public Canvas lockCanvas() { return new Canvas(bitmap); }
        @Override public Canvas lockCanvas(Rect dirty) { return lockCanvas(); }
        @Override public void unlockCanvasAndPost(Canvas canvas) { }
        @Override public void addCallback(Callback callback) { }
        @Override public void removeCallback(Callback callback) { }
        @Override public boolean isCreating() { return false; }
        @Override public void setType(int type) { }
        @Override public void setFixedSize(int width, int height) { }
        @Override public void setSizeFromLayout() { }
        @Override public void setFormat(int format) { }
        @Override public void setKeepScreenOn(boolean screenOn) { }
        @Override public Rect getSurfaceFrame() { return new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()); }
        @Override public Surface getSurface() { return null; }
    }
}
