package com.velsarel.android.app.gpxviewer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.velsarel.android.app.gpxviewer.preference.OpenedState;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

/**
 * Starts the list and info screens as a user reaches them: a track file opened through the main
 * screen (a VIEW intent, as a file manager sends it), then the screens the main screen, the lists
 * and the info pages start, with the intents they send; and works their popups and dialogs.
 */
final class AppStart {

    /**
     * A file with two waypoints (the first linking an image beside the file) and two tracks:
     * "Ridge", two timed segments 0.01 degrees of latitude long each (10 minutes each, 10
     * minutes apart) climbing 200-250 and 240-300 m, and "Valley", one untimed segment 0.01
     * degrees of longitude long descending 300-280 m.
     */
    static final String WALK_GPX = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<gpx version=\"1.1\" creator=\"test\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n"
            + "<wpt lat=\"48.15\" lon=\"17.11\"><name>Castle</name><link href=\"castle.png\"/><sym>Flag</sym></wpt>\n"
            + "<wpt lat=\"48.16\" lon=\"17.12\"><name>Spring</name></wpt>\n"
            + "<trk><name>Ridge</name>\n"
            + "<trkseg>\n"
            + "<trkpt lat=\"48.10\" lon=\"17.10\"><ele>200</ele><time>2020-05-01T10:00:00Z</time></trkpt>\n"
            + "<trkpt lat=\"48.11\" lon=\"17.10\"><ele>250</ele><time>2020-05-01T10:10:00Z</time></trkpt>\n"
            + "</trkseg>\n"
            + "<trkseg>\n"
            + "<trkpt lat=\"48.12\" lon=\"17.10\"><ele>240</ele><time>2020-05-01T10:20:00Z</time></trkpt>\n"
            + "<trkpt lat=\"48.13\" lon=\"17.10\"><ele>300</ele><time>2020-05-01T10:30:00Z</time></trkpt>\n"
            + "</trkseg>\n"
            + "</trk>\n"
            + "<trk><name>Valley</name>\n"
            + "<trkseg>\n"
            + "<trkpt lat=\"48.20\" lon=\"17.20\"><ele>300</ele></trkpt>\n"
            + "<trkpt lat=\"48.20\" lon=\"17.21\"><ele>280</ele></trkpt>\n"
            + "</trkseg>\n"
            + "</trk>\n"
            + "</gpx>\n";

    private AppStart() {
    }

    /** Writes a file into the app's files directory. */
    static File writeFile(String name, byte[] content) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        Files.write(file.toPath(), content);
        return file;
    }

    /** The main screen started with a VIEW intent for the file, once the file is opened. */
    static MainActivity openInMainActivity(File file) throws Exception {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(file));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        waitFor(() -> !OpenedState.getInstance().getTracksFiles().mTracksFiles.isEmpty());
        return main;
    }

    /** Builds and shows the activity the given one started last, asserting its class. */
    static <T extends Activity> T startNext(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from.getClass().getSimpleName(), intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The fragment of the given type the activity shows. */
    static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment))
                return type.cast(fragment);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** The list of a list fragment, its rows laid out. */
    static ListView listOf(Fragment fragment) {
        ListView list = fragment.getView().findViewById(android.R.id.list);
        shadowOf(list).populateItems();
        return list;
    }

    /** Runs the main looper until the condition holds (background tasks post their results). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /**
     * Runs the main looper until the screens' background tasks have ended and their results have
     * reached the screens. Robolectric keeps the JVM from test to test, so a result left over
     * would redraw a screen of one test in the next, with that test's files.
     */
    static void finishBackgroundTasks() throws InterruptedException {
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        waitFor(() -> tasks.getQueue().isEmpty() && tasks.getActiveCount() == 0
                && shadowOf(Looper.getMainLooper()).isIdle());
    }

    static Dialog latestDialog() {
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        return dialog;
    }

    /** Clicks the button (DialogInterface.BUTTON_*) of the dialog shown last. */
    static void clickButton(int which) {
        ((AlertDialog) latestDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks an item of the list of the dialog shown last. */
    static void clickDialogItem(int position) {
        ListView list = ((AlertDialog) latestDialog()).getListView();
        shadowOf(list).performItemClick(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types the text into the input field of the dialog shown last and confirms it. */
    static void enterText(String text) {
        Dialog dialog = latestDialog();
        find(dialog.getWindow().getDecorView(), EditText.class).setText(text);
        clickButton(AlertDialog.BUTTON_POSITIVE);
    }

    /** Clicks the item with the id in the popup menu shown last. */
    static void clickPopupItem(int itemId) {
        shadowOf(Looper.getMainLooper()).idle();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull("no popup", popup);
        ListView list = find(popup.getContentView(), ListView.class);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (((MenuItem) adapter.getItem(i)).getItemId() == itemId) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no popup item " + itemId);
    }

    /** The part of a saved JPEG's pixels that are black. */
    static float blackPart(File jpeg) {
        assertTrue(jpeg + " not saved", jpeg.exists());
        Bitmap bitmap = BitmapFactory.decodeFile(jpeg.getPath());
        int black = 0;
        for (int x = 0; x < bitmap.getWidth(); x++)
            for (int y = 0; y < bitmap.getHeight(); y++)
                if (Color.luminance(bitmap.getPixel(x, y)) < 0.1f)
                    black++;
        return black / (float) (bitmap.getWidth() * bitmap.getHeight());
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view))
            return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        }
        return null;
    }
}
