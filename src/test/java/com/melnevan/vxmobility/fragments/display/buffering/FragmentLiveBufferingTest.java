/*
 * Runs FragmentLiveBuffering inside a Robolectric AppCompatActivity against a StandInServer, after
 * logging in through JSONParser, which fills the shared ServeurInfo singleton the fragment reads.
 * The tests drive the fragment through its speed-dial action ids and give it a drawable surface by
 * calling its SurfaceHolder callbacks by hand. They then check what the server recorded (stream,
 * PTZ and IO requests) and what the screen or a toast shows. Because the fragment works on other
 * threads, every check goes through waitFor, which polls with both real and Robolectric time. The
 * audio tests also share a system property that names the file the decoded sound is written to.
 */
package com.melnevan.vxmobility.fragments.display.buffering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.leinardi.android.speeddial.FabWithLabelView;
import com.leinardi.android.speeddial.SpeedDialView;
import com.melnevan.vxmobility.R;
import com.melnevan.vxmobility.vxobjects.ServeurInfo;
import com.melnevan.vxmobility.vxobjects.favoris.Favoris;
import com.melnevan.vxmobility.vxobjects.json.JSONParser;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadow.api.Shadow;

import vxstub.StandInServer;

/** The live view of a camera against the stand-in server, hosted as NavigationCameraActivity hosts it. */
@RunWith(RobolectricTestRunner.class)
public class FragmentLiveBufferingTest {

    /**
     * Started afresh for each test in logIn and stopped in stop.
     */
    private StandInServer server;
    private ActivityController<AppCompatActivity> controller;
    private AppCompatActivity activity;
    private SpeedDialView speedDial;
    private FragmentLiveBuffering fragment;
    /**
     * One CanvasSurface is handed to every surfaceCreated call in a test, so its frame count adds
     * up across streams.
     */
    private final CanvasSurface surface = new CanvasSurface();

    @Before
    public void logIn() throws Exception {
        // Port 0 lets the system pick a free port, which is read back through server.port() for
        // the login URL.
        server = StandInServer.start(0, Paths.get("stubs/server/data.json"));
        // Logging in fills ServeurInfo; the test fails here if the initial parsing does not
        // succeed.
        assertTrue(new JSONParser().InitialParsing("http://127.0.0.1:" + server.port(), null, "admin", "vx-admin-pass", null));
        // The singleton outlives each test, so a camera list and quality left by an earlier test
        // are cleared and the fragment has to fetch them again.
        ServeurInfo.getInstance().setVxlist(null);
        ServeurInfo.getInstance().setQuality(null);
        controller = Robolectric.buildActivity(AppCompatActivity.class).setup();
        activity = controller.get();
        // Set before show builds any view, so the speed dial and fragment layouts inflate with
        // AppTheme.
        activity.setTheme(R.style.AppTheme);
    }

    @After
    public void stop() {
        // The activity goes through pause, stop and destroy while the server still answers, and
        // only then is the server stopped.
        controller.pause().stop().destroy();
        server.stop();
    }

    @Test
    public void theLiveStreamReachesTheDisplayAndAnotherQualityAsksForItsStream() {
        show(1);
        assertEquals(3, ServeurInfo.getInstance().getVxlist().size()); // cameraslistarea, asked for by the fragment
        // Robolectric's SurfaceView never creates a surface, so the fragment's callbacks are taken
        // from the shadow's fake holder and called directly.
        Collection<SurfaceHolder.Callback> callbacks = ((ShadowSurfaceView) Shadow.extract(fragment.getView().findViewById(R.id.surfaceView_live)))
                .getFakeSurfaceHolder().getCallbacks();
        surface(callbacks, true);
        TextView timestamp = fragment.getView().findViewById(R.id.textview_timestamp);
        TextView codecSize = fragment.getView().findViewById(R.id.codecSize);
        // At least three posted frames and a non-empty timestamp show that decoding and drawing
        // keep running past the first frame.
        waitFor(() -> surface.frames >= 3 && timestamp.getText().length() > 0);
        // The timestamp shown must begin with the local date on which the test runs, in yyyy-MM-dd
        // form.
        assertTrue(timestamp.getText().toString().startsWith(new SimpleDateFormat("yyyy-MM-dd").format(new Date())));
        // 320x240 is the decoded size for the default quality, the same size as the CanvasSurface
        // bitmap.
        assertEquals("320x240", codecSize.getText().toString());
        assertEquals(Arrays.asList("/cgi-bin/camera id=1 resolution=proxy2"), server.streamRequests()); // the MOBILE profile

        // Choosing item 0 brings new surface callbacks; hideAndShow destroys the surface for the
        // old ones and creates it for the new ones, as a device would.
        hideAndShow(callbacks, () -> select(0)); // "Video1 - 640x480"
        // Both the second request and the new size are awaited, because either one alone could be
        // seen before the new stream has drawn.
        waitFor(() -> server.streamRequests().size() == 2 && codecSize.getText().toString().equals("640x480"));
        assertEquals("/cgi-bin/camera id=1 resolution=proxy1", server.streamRequests().get(1));

        hideAndShow(callbacks, () -> controller.pause().resume()); // the chosen quality is kept
        // A third request shows that the fragment opened the stream again after resuming.
        waitFor(() -> server.streamRequests().size() == 3);
        assertEquals("/cgi-bin/camera id=1 resolution=proxy1", server.streamRequests().get(2));
    }

    @Test
    public void ptzArrowZoomAndPresetReachTheServerWithTheSavedSensitivities() {
        ServeurInfo info = ServeurInfo.getInstance();
        // The sensitivities are saved per server URI and login before the fragment opens, so it
        // should read 40 for moves and 30 for zoom, the values that reappear in the requests
        // checked at the end.
        Favoris.register_ptz_sens_ptz(info.getUri(), info.getLogin(), 40, activity);
        Favoris.register_ptz_sens_zoom(info.getUri(), info.getLogin(), 30, activity);
        show(1);
        View view = fragment.getView();
        // The test expects item 99 to make the PTZ arrows visible, which the wait below checks.
        select(99);
        waitFor(() -> view.findViewById(R.id.imagePtzHaut).getVisibility() == View.VISIBLE);

        // A click on the up arrow gives the first request, continuous 0,40,0, with the saved move
        // sensitivity of 40 in the middle field.
        view.findViewById(R.id.imagePtzHaut).performClick();
        waitFor(() -> server.ptzRequests().size() == 1);
        long now = SystemClock.uptimeMillis();
        // The zoom button is driven by a raw ACTION_DOWN at the current uptime rather than by a
        // click, and it gives the zoomtele request at speed 30.
        view.findViewById(R.id.imagePtzPlus).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        waitFor(() -> server.ptzRequests().size() == 2);
        View presets = view.findViewById(R.id.imagePtzFavoris);
        waitFor(presets::hasOnClickListeners); // once the camera's presets are loaded
        presets.performClick();
        // Idling the main looper lets the click's dialog show before ShadowDialog is asked for it.
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 1 is the second preset, and its label joins the preset number and name as "2 -
        // Parking".
        assertEquals("2 - Parking", dialog.getListView().getAdapter().getItem(1).toString());
        // Picking position 1 sends the presetcall request, which carries the number and the name
        // as 2:Parking.
        dialog.getListView().performItemClick(null, 1, 1);
        waitFor(() -> server.ptzRequests().size() == 3);
        // The server keeps the requests in arrival order (move, zoom, preset), each starting with
        // camera number 1.
        assertEquals(Arrays.asList("1 continuous 0,40,0 autostop", "1 continuous zoomtele speed=30 autostop", "1 presetcall 2:Parking"),
                server.ptzRequests());
    }

    @Test
    public void anIoCommandSwitchesTheOutputAndARefusedOneShowsTheServersError() {
        show(1);
        // Item 97 opens the IO commands dialog, idled into view on the next line.
        select(97);
        ShadowLooper.idleMainLooper();
        // The dialog's table has one row per command: a label in the first cell, then one button
        // per action, which is the layout button() searches.
        TableLayout table = ShadowDialog.getLatestDialog().findViewById(R.id.tableLayout);
        Button gateOn = button(table, "Gate", "ON");
        assertEquals(64, gateOn.getCompoundDrawables()[0].getBounds().width());

        gateOn.performClick();
        // Success needs both the server-side state at (1, 1) turning "on" and the confirmation
        // toast.
        waitFor(() -> "on".equals(server.ioState(1, 1)) && activity.getString(R.string.str_io_commands_send).equals(ShadowToast.getTextOfLatestToast()));
        button(table, "Siren", "ON").performClick();
        // The Siren command is refused: the toast shows the server's own text, and the state at
        // (1, 3) stays off.
        waitFor(() -> "Relay busy".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("off", server.ioState(1, 3));
    }

    @Test
    public void soundDecodesTheCamerasAudioAndACameraWithoutAudioShowsTheError() throws Exception {
        File out = File.createTempFile("live-audio", ".pcm");
        out.deleteOnExit();
        // The test expects the fragment to write its decoded audio to the file named by this
        // property, and reads the samples back from it.
        System.setProperty("vxmobility.audio.out", out.getPath());
        show(1);
        select(98);
        waitFor(() -> out.length() >= 16000); // a second of 8000 Hz 16-bit samples
        select(98); // stops it
        // The file holds little-endian 16-bit samples, read here as shorts.
        ShortBuffer samples = ByteBuffer.wrap(Files.readAllBytes(out.toPath())).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        int crossings = 0;
        // Only the first 8000 samples, one second, are counted, and each sign change between
        // neighbouring samples counts as one crossing.
        for (int i = 1; i < 8000; i++) {
            if ((samples.get(i - 1) < 0) != (samples.get(i) < 0)) crossings++;
        }
        // A 500 Hz tone crosses zero twice per cycle, 1000 times a second; the margin of 20 lets
        // the partial cycles at either end pass.
        assertTrue("a 500 Hz tone crosses zero 1000 times a second, not " + crossings, Math.abs(crossings - 1000) < 20);

        show(2);
        // Camera 2 is shown afresh and its audio started through play_audio_stream rather than the
        // speed dial, which should bring the server's no-audio error as a toast.
        fragment.play_audio_stream();
        waitFor(() -> "Error : No audio for this camera or bad session key".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void twoQuickAudioTapsLeaveNoSoundPlaying() throws Exception {
        File out = File.createTempFile("live-audio", ".pcm");
        out.deleteOnExit();
        System.setProperty("vxmobility.audio.out", out.getPath());
        show(1);
        // the user turns audio on and off at once: no sound may follow the second tap
        select(98);
        select(98);
        // The length right after the second tap is the baseline, and three real seconds later the
        // file must not have grown.
        long heard = out.length();
        Thread.sleep(3000);
        assertEquals(heard, out.length());
    }

    @Test
    public void aRefusedCameraListShowsTheServersErrorAndNoSpeedDialItems() {
        // An unknown connection key makes the camera-list request fail.
        ServeurInfo.getInstance().setConnectionKey("expired");
        show(1);
        ShadowLooper.idleMainLooper();
        TextView error = ShadowDialog.getLatestDialog().findViewById(R.id.text_error);
        // The error text is the disconnected and error strings followed by the server's own
        // message.
        assertEquals(activity.getString(R.string.str_disconnected) + activity.getString(R.string.str_error) + "Invalid session key",
                error.getText().toString());
        // With no camera list, the speed dial holds no action items.
        assertTrue(speedDial.getActionItems().isEmpty());
    }

    /** Shows the live view of a camera with the arguments NavigationCameraActivity gives it, under the activity's speed dial. */
    private void show(int camera) {
        // The container gets a generated id for the fragment transaction; the speed dial sits
        // beside it with R.id.speedDial and is kept in speedDial for select and for the last
        // test's check.
        FrameLayout root = new FrameLayout(activity), container = new FrameLayout(activity);
        container.setId(View.generateViewId());
        speedDial = new SpeedDialView(activity);
        speedDial.setId(R.id.speedDial);
        root.addView(container);
        root.addView(speedDial);
        activity.setContentView(root);
        Bundle bundle = new Bundle();
        bundle.putInt("camera", camera);
        fragment = new FragmentLiveBuffering();
        fragment.setArguments(bundle);
        // commitNow runs the transaction at once, so the fragment's view exists when show returns.
        activity.getSupportFragmentManager().beginTransaction().replace(container.getId(), fragment).commitNow();
    }

    /**
     * Clicks the FAB of the speed-dial item with the given action id, looking only at
     * FabWithLabelView children, and fails the test when no item has that id.
     */
    private void select(int actionId) {
        for (int i = 0; i < speedDial.getChildCount(); i++) {
            View child = speedDial.getChildAt(i);
            if (child instanceof FabWithLabelView && ((FabWithLabelView) child).getSpeedDialActionItem().getId() == actionId) {
                ((FabWithLabelView) child).getFab().performClick();
                return;
            }
        }
        throw new AssertionError("no speed-dial item " + actionId);
    }

    /**
     * Returns the button whose text is the action, in the row whose first cell reads the command;
     * the cells after the first are cast to Button, and a missing pair fails the test.
     */
    private static Button button(TableLayout table, String command, String action) {
        for (int i = 0; i < table.getChildCount(); i++) {
            TableRow row = (TableRow) table.getChildAt(i);
            if (((TextView) row.getChildAt(0)).getText().toString().equals(command)) {
                for (int j = 1; j < row.getChildCount(); j++) {
                    if (((Button) row.getChildAt(j)).getText().toString().equals(action)) return (Button) row.getChildAt(j);
                }
            }
        }
        throw new AssertionError("no " + action + " button for " + command);
    }

    /** Hiding the SurfaceView destroys its surface on a device, and showing it again creates one. */
    private void hideAndShow(Collection<SurfaceHolder.Callback> callbacks, Runnable action) {
        // A snapshot is needed because the collection passed in is read again after the action and
        // is expected to hold the callbacks added since.
        List<SurfaceHolder.Callback> before = new ArrayList<>(callbacks);
        action.run();
        List<SurfaceHolder.Callback> added = new ArrayList<>(callbacks);
        // removeAll leaves only the callbacks the action added.
        added.removeAll(before);
        // The old surface is destroyed before the new one is created, in the order a device uses.
        surface(before, false);
        surface(added, true);
    }

    private void surface(Collection<SurfaceHolder.Callback> callbacks, boolean created) {
        // Iterating over a copy keeps the loop intact if a callback adds or removes callbacks
        // while it handles the event.
        for (SurfaceHolder.Callback callback : new ArrayList<>(callbacks)) {
            if (created) callback.surfaceCreated(surface);
            else callback.surfaceDestroyed(surface);
        }
    }

    /** Polls for 20 s at most; SystemClock.sleep only moves Robolectric's clock, so a real sleep paces the loop. */
    private static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            // The condition is checked before idling, so one that is already true costs no wait;
            // running out of time is an assertion failure.
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Idling runs the UI work that other threads have posted to the main looper.
            ShadowLooper.idleMainLooper();
            SystemClock.sleep(50);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A surface whose canvases draw into one bitmap, counting the frames posted. */
    static class CanvasSurface extends ShadowSurfaceView.FakeSurfaceHolder {
        /**
         * Every canvas draws into this one 320x240 bitmap, the size of the default stream.
         */
        private final Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        /**
         * volatile, so an increment made by whichever thread posts frames is seen by waitFor
         * polling on the test thread.
         */
        volatile int frames;

        @Override
        public Canvas lockCanvas() {
            return new Canvas(bitmap);
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            frames++;
        }
    }
}
