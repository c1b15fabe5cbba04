/*
 * A launch helper shared by the other test classes, plus a runnable test that shows the app
 * working. launch builds MainActivity through its full lifecycle and calls idleUntil, which runs
 * the main looper in short sleeps so the config fetch on another thread can answer, until no
 * progress dialog is left showing. The start test prints each tab's id, title and URL and the
 * visible page's URL, then draws the decor view into a bitmap; native graphics mode makes that
 * drawing produce real pixels.
 */
package net.zalvevia.fcbocholt;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does Android's part for the README's start command: launches MainActivity against the backend
 * stand-in, prints its tabs and the visible page, and saves the window as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    /** Launches MainActivity as Android does and idles until its config request has an answer. */
    static ActivityController<MainActivity> launch() {
        // setup() takes the activity through create, start, resume and visible, as a real launch
        // does.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // The wait ends on success (no dialog, or the dialog is hidden) and also on failure, when
        // an error dialog has replaced the progress dialog as the latest one.
        idleUntil(() -> activity.progressDialog == null || !activity.progressDialog.isShowing()
                || ShadowDialog.getLatestDialog() != activity.progressDialog);
        return controller;
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    static void idleUntil(BooleanSupplier condition) {
        // The ten-second cap keeps a request with no answer from hanging the run; on timeout this
        // returns quietly and leaves the caller's assertions to fail.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // Sleeping gives the background request time to finish before the looper runs
                // again.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        // One more idle runs any work posted when the condition became true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void start() throws Exception {
        BackendStub backend = new BackendStub();
        try {
            MainActivity activity = launch().get();
            Menu menu = ((BottomNavigationView) activity.findViewById(R.id.navigation)).getMenu();
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                // urls is indexed by item id, which is the tab's Tag.
                System.out.println("Tab " + item.getItemId() + ": " + item.getTitle() + " " + activity.urls.get(item.getItemId()));
            }
            System.out.println("Visible web view loads: "
                    + shadowOf(activity.getCurrentWebViewFragment().webView).getLastLoadedUrl());
            View window = activity.getWindow().getDecorView();
            Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(screen));
            // The path is relative to the working directory, and target must already exist.
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                screen.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Saved the window as target/screen.png");
        } finally {
            backend.stop();
        }
    }
}
