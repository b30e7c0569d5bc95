/*
 * Starts BackendServer on a data folder, then launches the app's launcher activity under
 * Robolectric. For the chosen number of seconds it runs the main looper in 100 ms steps and builds
 * every activity the app starts with an explicit component, printing the texts of each screen it
 * shows. At the end it draws the last activity's window into a PNG. The backend is stopped in
 * finally, even when the run fails. The native graphics mode makes that drawing produce real
 * pixels.
 */
package com.garvonor.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.garvonor.backend.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README): runs the app under Robolectric as Android does, against the stand-in
 * backend. Not a test; the default test run leaves it out. Options: -Dstart.data=DIR (the backend's
 * data, default stubs/data), -Dstart.png=FILE (the last screen, default target/screen.png),
 * -Dstart.seconds=N (how long the app runs, default 15).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        BackendServer backend = BackendServer.start(new File(System.getProperty("start.data", "stubs/data")));
        System.out.println("Backend on 127.0.0.1:" + backend.port());
        try {
            Context context = RuntimeEnvironment.getApplication();
            // The launch intent comes from the package manager, so the first activity is whichever
            // one the manifest declares as the launcher.
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            Activity current = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                    .asSubclass(Activity.class), launch).setup().get();
            printScreen(current);
            long end = System.currentTimeMillis() + 1000L * Integer.getInteger("start.seconds", 15);
            while (System.currentTimeMillis() < end) {
                // Each pass moves the looper's clock 100 ms, then sleeps 20 ms of real time. The
                // loop ends by wall-clock time, not by looper time.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(20);
                // Intents without a component are skipped. Only explicit starts are built as new
                // activities.
                Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                if (next != null && next.getComponent() != null) {
                    current = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                            .asSubclass(Activity.class), next).setup().get();
                    printScreen(current);
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            printScreen(current);
            View root = current.getWindow().getDecorView();
            // Bitmap.createBitmap rejects a zero width or height, so an unlaid-out window still
            // gives a 1×1 image.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                    Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File(System.getProperty("start.png", "target/screen.png"));
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Last screen written to " + png.getAbsolutePath());
        } finally {
            backend.stop();
        }
    }

    private static void printScreen(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName() + ": "
                + AppTestSupport.texts(activity.getWindow().getDecorView()));
    }
}
