/*
 * Robolectric tests of the waypoints list and the waypoint info screens it leads to. Before each
 * test, a small PNG and the GPX file are written side by side, the file is opened in the main
 * screen, and the waypoints list the drawer starts is taken. Tests tap rows and menus through
 * AppStart helpers. They check the opened file's model, flags on the main screen, the file's cache
 * and the views. openInfo also asserts that the screen opened for the right waypoint, and page
 * returns that screen's current pager page.
 */
package com.velsarel.android.app.gpxviewer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.fragment.LibraryMarkerIconsFragment;
import com.velsarel.android.app.gpxviewer.fragment.WaypointListOpenedFragment;
import com.velsarel.android.app.gpxviewer.model.TracksFile;
import com.velsarel.android.app.gpxviewer.model.Waypoint;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.AppState;
import com.velsarel.android.app.gpxviewer.preference.OpenedState;
import com.velsarel.android.app.gpxviewer.util.MapMarker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * The waypoints list and the waypoint screens it opens, reached from the main screen's drawer with
 * a GPX file opened in the app.
 */
@RunWith(RobolectricTestRunner.class)
public class WaypointScreensTest {

    private File mFile;
    private WaypointListActivity mList;

    @Before
    public void openFileAndWaypointList() throws Exception {
        // The image the first waypoint links to, beside the file
        Bitmap image = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument has no effect on the pixels.
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        // Written before the GPX file is opened, so the image exists by the time the file is
        // loaded.
        AppStart.writeFile("castle.png", png.toByteArray());
        mFile = AppStart.writeFile("walk.gpx", AppStart.WALK_GPX.getBytes("UTF-8"));

        MainActivity main = AppStart.openInMainActivity(mFile);
        main.onNavigationDrawerItemSelected(null, 3); // "Waypoints info"
        mList = AppStart.startNext(main, WaypointListActivity.class);
    }

    @After
    public void finishBackgroundTasks() throws Exception {
        AppStart.finishBackgroundTasks();
    }

    private static TracksFile openedFile() {
        // Only one file is opened; Castle is its first waypoint and Spring its second.
        return OpenedState.getInstance().getTracksFiles().mTracksFiles.get(0);
    }

    /** Taps the waypoint's row in the list and returns the info screen it opens. */
    private WaypointInfoActivity openInfo(String name) {
        ListView list = AppStart.listOf(AppStart.fragment(mList, WaypointListOpenedFragment.class));
        shadowOf(list).performItemClick(shadowOf(list).findIndexOfItemContainingText(name));
        WaypointInfoActivity info = AppStart.startNext(mList, WaypointInfoActivity.class);
        // A tap on the wrong row fails here rather than in a later check.
        assertEquals(name, info.mToolbarActionbar.getTitle().toString());
        return info;
    }

    private static View page(WaypointInfoActivity info) {
        return info.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pagerInfo + ":" + info.mPager.getCurrentItem()).getView();
    }

    @Test
    public void deletesAWaypoint() {
        WaypointListOpenedFragment opened = AppStart.fragment(mList, WaypointListOpenedFragment.class);
        View view = opened.getView();
        ListView list = AppStart.listOf(opened);
        // Held so the same object can be looked for in the main screen's list of markers to clear.
        Waypoint castle = openedFile().mWaypoints.get(0);

        // The delete icon sits inside Castle's row, which is found by its text.
        shadowOf(list).findItemContainingText("Castle").findViewById(R.id.imageViewDelete).performClick();
        // Deleting asks first; the positive button confirms.
        AppStart.clickButton(AlertDialog.BUTTON_POSITIVE);

        assertEquals(1, openedFile().mWaypoints.size());
        assertEquals("Spring", openedFile().mWaypoints.get(0).mName);
        assertTrue(openedFile().mWaypointsAddedDeleted);
        // The main screen is given this exact waypoint so it can remove its marker from the map.
        assertTrue(AppState.getInstance().mMainActivity.mWaypointsToClear.contains(castle));
        assertEquals("Waypoints: 1", AppStart.text(view, R.id.textViewWaypointsCount));
        // Repopulated so the search sees the rows as they are now; -1 means no row holds the text.
        shadowOf(list).populateItems();
        assertEquals(-1, shadowOf(list).findIndexOfItemContainingText("Castle"));
        // The file can be saved without it
        assertEquals(View.VISIBLE, view.findViewById(R.id.fabExport).getVisibility());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void firstSaveOfAScreenshotWritesThePageOnItsBackground() {
        Screens.storage();
        WaypointInfoActivity info = openInfo("Spring");

        page(info).findViewById(R.id.imageViewMenu).performClick();
        AppStart.clickPopupItem(R.id.menu_take_screenshot);
        AppStart.clickDialogItem(0); // "Save"

        assertTrue(AppStart.blackPart(new File(AppSettings.getInstance().mScreenshotsDir, "spring.jpg")) < 0.01f);
    }

    @Test
    public void choosesAWaypointIconFromTheLibrary() {
        WaypointInfoActivity info = openInfo("Castle");

        page(info).findViewById(R.id.imageViewMenu).performClick();
        AppStart.clickPopupItem(R.id.menu_set_icon);
        // Index 1 in the icon source dialog chooses the library.
        AppStart.clickDialogItem(1); // "Choose from library"
        // The library is a fragment shown under this tag, so it can be found and its list read.
        LibraryMarkerIconsFragment library = (LibraryMarkerIconsFragment) info.getSupportFragmentManager()
                .findFragmentByTag("TAG_DIALOG_LIBRARY_MARKER_ICON");
        ListView icons = AppStart.listOf(library);
        shadowOf(icons).performItemClick(shadowOf(icons).findIndexOfItemContainingText("flag"));
        // Runs the queued main-thread work, including closing the library.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(library.isAdded());
        Waypoint castle = openedFile().mWaypoints.get(0);
        assertTrue(castle.mCustomIcon);
        // The library row labelled "flag" is stored as the icon name "marker_icon_flag".
        assertEquals("marker_icon_flag", castle.mIcon);
        // The main screen is flagged to redraw its markers.
        assertTrue(AppState.getInstance().mMainActivity.mRedrawMarkers);
        // Kept in the file's cache, which the app opens the file from next time
        TracksFile cached = new TracksFile(mFile.getAbsolutePath());
        assertTrue(cached.loadFromCache(RuntimeEnvironment.getApplication()));
        assertEquals("marker_icon_flag", cached.mWaypoints.get(0).mIcon);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void showsTheDefaultMarkerForASymbolWhoseIconFileIsGone() {
        // Maps the symbol "Flag" to an icon file beneath the GPX file's folder that the test never
        // writes, so the file is absent.
        AppSettings.getInstance().mWaypointSymbolIcons.put("Flag", new File(mFile.getParentFile(), "icons/flag.png").getPath());

        View castle = shadowOf(AppStart.listOf(AppStart.fragment(mList, WaypointListOpenedFragment.class))).findItemContainingText("Castle");

        Bitmap preview = ((BitmapDrawable) ((ImageView) castle.findViewById(R.id.imageViewPreview)).getDrawable()).getBitmap();
        // sameAs compares pixels, so the row must show the default marker bitmap itself.
        assertTrue(preview.sameAs(MapMarker.getDefaultMarkerBitmap()));
    }

    @Test
    public void showsTheLinkedImagesOfAWaypoint() throws Exception {
        WaypointInfoActivity info = openInfo("Castle");
        View page = page(info);
        LinearLayout thumbnails = page.findViewById(R.id.linearLayoutImagesContainer);
        // Linked images load in the background, and the progress bar is hidden once they are done.
        AppStart.waitFor(() -> page.findViewById(R.id.progressBarImages).getVisibility() == View.GONE);

        // One thumbnail for the one image the file links to.
        assertEquals(1, thumbnails.getChildCount());
        thumbnails.getChildAt(0).performClick();
        ImageGalleryActivity gallery = AppStart.startNext(info, ImageGalleryActivity.class);

        assertEquals("Linked image 1", gallery.getSupportActionBar().getTitle().toString());
        assertEquals("1 / 1", gallery.getSupportActionBar().getSubtitle().toString());
        ViewPager pager = gallery.findViewById(R.id.pagerImages);
        assertEquals(1, pager.getAdapter().getCount());
        // 40 × 20 matches the written PNG, so the gallery shows that image at full size.
        Bitmap shown = ((BitmapDrawable) ((ImageView) pager.getChildAt(0)).getDrawable()).getBitmap();
        assertEquals(40, shown.getWidth());
        assertEquals(20, shown.getHeight());
    }
}
