/*
 * Runs the app once inside Robolectric, driven by system properties. start builds the intent, sets
 * up the activity, then repeatedly sleeps and drains the main looper so results posted back from
 * worker threads land before anything is read. It then reports in three steps: the title through
 * title, the opened files read from the OpenedState singleton through printOpenedFiles (only for
 * MainActivity), and the decor view drawn into a PNG by saveScreenshot.
 */
package com.velsarel.android.app.gpxviewer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.velsarel.android.app.gpxviewer.activity.MainActivity;
import com.velsarel.android.app.gpxviewer.model.Track;
import com.velsarel.android.app.gpxviewer.model.TracksFile;
import com.velsarel.android.app.gpxviewer.model.TracksFiles;
import com.velsarel.android.app.gpxviewer.model.Waypoint;
import com.velsarel.android.app.gpxviewer.preference.OpenedState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import standin.server.HostMapping;

/**
 * The start command (README): Robolectric is the host. Builds MainActivity, with a VIEW intent for
 * the track file given as -Dstart.file, or the activity named by -Dstart.activity, lets its looper
 * run, prints what the screen shows and saves a screenshot to -Dstart.screenshot
 * (target/start-screenshot.png by default). Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        // Called first, before any property is read or the activity is built.
        HostMapping.install();

        // The empty default means no file; the isEmpty test below then keeps the MAIN intent.
        String file = System.getProperty("start.file", "");
        String activityName = System.getProperty("start.activity", "MainActivity");
        // The name is resolved inside the activity package, so an unknown name stops the run with
        // ClassNotFoundException.
        Class<?> activityClass = Class.forName("com.velsarel.android.app.gpxviewer.activity." + activityName);
        Intent intent = new Intent(Intent.ACTION_MAIN);
        if (!file.isEmpty()) {
            // getAbsoluteFile turns a relative path such as tracks/a.gpx into a full file URI
            // against the working directory.
            intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(file).getAbsoluteFile()));
        }
        // setClass makes the intent explicit, so even a VIEW intent goes straight to the chosen
        // activity.
        intent.setClass(MainApplication.getAppContext(), activityClass);

        // setup drives the activity through create, start, resume and becoming visible before get
        // returns it.
        @SuppressWarnings("unchecked")
        Activity activity = Robolectric.buildActivity((Class<? extends Activity>) activityClass, intent).setup().get();
        // Background work (opening files) runs on worker threads and posts back to the main looper
        for (int i = 0; i < 40; i++) {
            // 40 rounds of 50 ms give background work about two seconds; anything finishing later
            // is not printed or drawn.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        System.out.println("Screen: " + activity.getClass().getSimpleName());
        System.out.println("Title: " + title(activity));
        if (activity instanceof MainActivity) {
            printOpenedFiles();
        }
        saveScreenshot(activity, new File(System.getProperty("start.screenshot", "target/start-screenshot.png")));
    }

    /**
     * Tries the toolbar first, then the support action bar, then the plain activity title, moving
     * on when a source is absent or its title is null.
     */
    private static CharSequence title(Activity activity) {
        Toolbar toolbar = activity.findViewById(R.id.toolbarActionbar);
        if (toolbar != null && toolbar.getTitle() != null) {
            return toolbar.getTitle();
        }
        if (activity instanceof AppCompatActivity && ((AppCompatActivity) activity).getSupportActionBar() != null) {
            return ((AppCompatActivity) activity).getSupportActionBar().getTitle();
        }
        return activity.getTitle();
    }

    private static void printOpenedFiles() {
        TracksFiles tracksFiles = OpenedState.getInstance().getTracksFiles();
        System.out.println("Opened files: " + tracksFiles.mTracksFiles.size());
        for (TracksFile tracksFile : tracksFiles.mTracksFiles) {
            System.out.println("  " + tracksFile.mFilePath + " (" + tracksFile.mFileType + ")");
            for (Track track : tracksFile.mTracks) {
                System.out.println("    " + track.mTrackType + " " + track.mName + ": length " + track.formatLength(true)
                        + ", duration " + track.formatDuration()
                        + ", elevation gain " + track.formatElevationGain(true, false)
                        + ", loss " + track.formatElevationLoss(true, false)
                        + ", points " + track.mTrackPoints.size() + ", segments " + track.mSegments.size());
            }
            for (Waypoint waypoint : tracksFile.mWaypoints) {
                System.out.println("    WAYPOINT " + waypoint.mName + " at " + waypoint.mLatLng.latitude + ", "
                        + waypoint.mLatLng.longitude);
            }
        }
    }

    private static void saveScreenshot(Activity activity, File png) throws Exception {
        View view = activity.getWindow().getDecorView();
        // createBitmap rejects a zero size, so a view that was never laid out still yields a 1 by
        // 1 image.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // getAbsoluteFile gives a bare file name a parent, and mkdirs creates folders such as
        // target when they are missing.
        png.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream outputStream = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }
}
