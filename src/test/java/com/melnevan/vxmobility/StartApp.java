/*
 * Runs the app from its launcher intent inside Robolectric and saves a picture of the screen it
 * ends on. It starts StandInServer from stubs/server/data.json, follows each activity start in
 * turn, and lets the main looper settle. It then measures, lays out and draws the window at 1080
 * by 1920 into a PNG. The server is stopped in a finally block whether the walk or the drawing
 * succeeds or throws.
 */
package com.melnevan.vxmobility;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import vxstub.StandInServer;

/**
 * Starts the app (see README, "Starting the app"): the stand-in server on 127.0.0.1, the launcher's
 * intent to SplashActivity, then the activity each one starts; the screen reached is drawn to the
 * PNG named by -Dstart.png (default target/start.png). Not a test: run it alone with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The start.port system property picks the port; when it is absent, Integer.getInteger
        // gives 0.
        StandInServer server = StandInServer.start(Integer.getInteger("start.port", 0), Paths.get("stubs/server/data.json"));
        System.out.println("stand-in server on http://127.0.0.1:" + server.port());
        try {
            Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClass(RuntimeEnvironment.getApplication(), SplashActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            Activity screen = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
            // Each pass takes the next intent the current screen started and builds that activity,
            // so the walk ends on the last screen in the chain. getNextStartedActivity removes the
            // intent it returns, so no start is followed twice.
            for (Intent next; (next = shadowOf(screen).getNextStartedActivity()) != null; ) {
                if (next.getComponent() == null)
                    continue; // a permission request, answered by the system's dialog
                // The class named in the intent is loaded by name and must be an Activity, or
                // asSubclass throws ClassCastException.
                screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            }
            // Runs the tasks still posted on the main thread, so the last screen has finished its
            // setup before it is drawn.
            ShadowLooper.idleMainLooper();

            View decor = screen.getWindow().getDecorView();
            // The window gets no size from a real screen, so it is measured with EXACTLY specs and
            // laid out by hand before drawing; NATIVE graphics mode makes the draw produce real
            // pixels.
            decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, 1080, 1920);
            Bitmap picture = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(picture));
            // Without -Dstart.png, the file goes to target/start.png, relative to the working
            // directory.
            String file = System.getProperty("start.png", "target/start.png");
            try (OutputStream out = new FileOutputStream(file)) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println(screen.getClass().getSimpleName() + " drawn to " + file);
        } finally {
            server.stop();
        }
    }
}
