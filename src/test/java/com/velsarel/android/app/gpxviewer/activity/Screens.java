package com.velsarel.android.app.gpxviewer.activity;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.model.ListItem;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.time.Duration;

/**
 * Test helper, beside AppStart: the host's storage, the main screen and its drawer, the settings,
 * list dialogs picked by their text, and drag and drop, driven as a user drives them.
 */
final class Screens {

    private Screens() {
    }

    /**
     * A storage volume for the app, as a device has: the Robolectric host has none, and
     * Environment.isExternalStorageManager(), which the file screens ask, reads the first one.
     * Returns its root.
     */
    static File storage() {
        // A folder of this test's own temporary directory, so no test sees another's files
        return ShadowEnvironment.addExternalDir(RuntimeEnvironment.getTempDirectory().create("storage").toString());
    }

    /**
     * Starts the main screen as the launcher does, the user having allowed the location before
     * (the startup waits for that answer).
     */
    static ActivityController<MainActivity> startMain() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return main;
    }

    /**
     * Clicks the drawer row at position and returns the screen it starts.
     */
    static Intent clickDrawer(MainActivity main, int position) {
        ListView drawer = main.findViewById(R.id.navigationDrawer);
        drawer.performItemClick(drawer.getAdapter().getView(position, null, drawer), position, position);
        idle();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertNotNull(intent);
        return intent;
    }

    /**
     * Opens the settings from the drawer, then the section named.
     */
    static SettingsActivity openSettings(MainActivity main, int sectionResId) {
        SettingsActivity settings = start(SettingsActivity.class, clickDrawer(main, 14)).get();
        clickRow(settings.findViewById(R.id.listViewMain), settings.getString(sectionResId));
        return settings;
    }

    /**
     * Opens the settings, then the section and the item named, and returns the screen the item
     * starts.
     */
    static Intent clickSetting(MainActivity main, int sectionResId, int itemResId) {
        SettingsActivity settings = openSettings(main, sectionResId);
        clickRow(settings.findViewById(R.id.listViewMain), settings.getString(itemResId));
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertNotNull(intent);
        return intent;
    }

    /**
     * Clicks the row of a list of ListItems with this name.
     */
    static void clickRow(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof ListItem && name.equals(((ListItem) item).getName())) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("No row " + name);
    }

    static <T extends Activity> ActivityController<T> start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        idle();
        return controller;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Picks the row with this text in the latest list dialog.
     */
    static void pickItem(String text) {
        ListView listView = ((AlertDialog) AppStart.latestDialog()).getListView();
        for (int i = 0; i < listView.getAdapter().getCount(); i++) {
            if (text.equals(listView.getAdapter().getItem(i).toString())) {
                listView.performItemClick(listView.getAdapter().getView(i, null, listView), i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("No item " + text);
    }

    /**
     * Drags the row at position from by its grip onto the row at position to, as a finger does.
     */
    static void drag(ListView list, int from, int to) {
        View row = list.getChildAt(from - list.getFirstVisiblePosition());
        View grip = row.findViewById(R.id.gripViewGrip);
        float x = row.getLeft() + grip.getLeft() + grip.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        // The row follows the finger from where it has moved past the touch slop
        float startY = y + Math.signum(to - from) * (ViewConfiguration.get(list.getContext()).getScaledTouchSlop() + 1);
        float toY = startY + (to - from) * row.getHeight() + Math.signum(to - from) * 4;
        long time = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_MOVE, x, startY, 0));
        idle();
        for (int step = 1; step <= 10; step++) {
            list.dispatchTouchEvent(MotionEvent.obtain(time, time + 20 + step * 20, MotionEvent.ACTION_MOVE, x, startY + (toY - startY) * step / 10, 0));
            idle();
        }
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 300, MotionEvent.ACTION_UP, x, toY, 0));
        // The dropped row settles in an animation
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
