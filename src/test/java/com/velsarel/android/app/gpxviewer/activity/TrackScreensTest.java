/*
 * Robolectric tests of the tracks list and the track screens it leads to, all working on one GPX
 * file that is written and opened anew before each test. Setup opens the file in the main screen,
 * picks a drawer item and takes the list activity the main screen starts. Each test then taps its
 * way through the screens with AppStart helpers. It checks both the text shown and the model held
 * by OpenedState. track reads the opened file's tracks, page returns the info screen's current
 * pager page, and openMenu picks an item from a page's popup menu.
 */
package com.velsarel.android.app.gpxviewer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.fragment.TrackListOpenedFragment;
import com.velsarel.android.app.gpxviewer.model.GlobalTracksFilesIndex;
import com.velsarel.android.app.gpxviewer.model.Track;
import com.velsarel.android.app.gpxviewer.model.TracksFile;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.AppState;
import com.velsarel.android.app.gpxviewer.preference.OpenedState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.view.LineChartView;

/**
 * The tracks list and the track screens it opens, reached from the main screen's drawer with a
 * GPX file opened in the app.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackScreensTest {

    /**
     * Kept so a test can reopen the file or load its cache by path.
     */
    private File mFile;
    /**
     * Kept for reopening the file and for passing the show-on-map result back to it.
     */
    private MainActivity mMain;
    /**
     * The list every openInfo starts from.
     */
    private TrackListActivity mList;

    @Before
    public void openFileAndTrackList() throws Exception {
        mFile = AppStart.writeFile("walk.gpx", AppStart.WALK_GPX.getBytes("UTF-8"));
        mMain = AppStart.openInMainActivity(mFile);
        mMain.onNavigationDrawerItemSelected(null, 2); // "Tracks/routes info"
        // Takes the activity the drawer choice started, not a fresh one.
        mList = AppStart.startNext(mMain, TrackListActivity.class);
    }

    @After
    public void finishBackgroundTasks() throws Exception {
        // Work still running from one test's actions is finished here, before the next test sets
        // up its own file.
        AppStart.finishBackgroundTasks();
    }

    private Track track(int index) {
        // Only one file is opened, hence index 0; within it track 0 is Ridge and track 1 is
        // Valley, in the list's order.
        return OpenedState.getInstance().getTracksFiles().mTracksFiles.get(0).mTracks.get(index);
    }

    /** Taps the track's row in the list and returns the info screen it opens. */
    private TrackInfoActivity openInfo(String name) {
        ListView list = AppStart.listOf(AppStart.fragment(mList, TrackListOpenedFragment.class));
        // The row is located by its text, so the test doesn't depend on where the header row sits.
        shadowOf(list).performItemClick(shadowOf(list).findIndexOfItemContainingText(name));
        return AppStart.startNext(mList, TrackInfoActivity.class);
    }

    private static View page(TrackInfoActivity info) {
        // ViewPager's fragment adapter tags its pages "android:switcher:<pager id>:<position>", so
        // this finds the page at the pager's current position.
        return info.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pagerInfo + ":" + info.mPager.getCurrentItem()).getView();
    }

    private static void openMenu(View page, int itemId) {
        // The menu icon opens a popup, and clickPopupItem selects an entry in it by id.
        page.findViewById(R.id.imageViewMenu).performClick();
        AppStart.clickPopupItem(itemId);
    }

    @Test
    public void listShowsTheOpenedFileTracksWithTheirStatistics() {
        TrackListOpenedFragment opened = AppStart.fragment(mList, TrackListOpenedFragment.class);
        View view = opened.getView();
        ListView list = AppStart.listOf(opened);

        // A header for the file, then its tracks: Ridge is 2 x 1112 m (the gap between its
        // segments is not walked), Valley 0.01 degrees of longitude at 48.2 N, 743 m
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("walk.gpx", AppStart.text(list.getChildAt(0), R.id.textViewTitle));
        assertEquals("Ridge", AppStart.text(list.getChildAt(1), R.id.textViewName));
        // 2 × 1112 m = 2224 m, shown in km with three decimals.
        assertEquals("2.224 km", AppStart.text(list.getChildAt(1), R.id.textViewLengthValue));
        assertEquals("110 m", AppStart.text(list.getChildAt(1), R.id.textViewElevationGainValue));
        assertEquals("Valley", AppStart.text(list.getChildAt(2), R.id.textViewName));
        assertEquals("743.4 m", AppStart.text(list.getChildAt(2), R.id.textViewLengthValue));
        // The total length is 2224 m + 743.4 m = 2967.4 m, shown as 2.967 km.
        assertEquals("Tracks/routes: 2, length: 2.967 km, duration: 0h:30m", AppStart.text(view, R.id.textViewTracksCount));

        // The statistics of all listed tracks, without start and end times
        view.findViewById(R.id.imageViewMenu).performClick();
        AppStart.clickPopupItem(R.id.menu_statistics);
        // The root view of one of the dialog's views gives access to all of the dialog's fields.
        View statistics = AppStart.latestDialog().findViewById(R.id.textViewStatisticsLengthValue).getRootView();
        assertEquals("2.967 km", AppStart.text(statistics, R.id.textViewStatisticsLengthValue));
        assertEquals("110.0 m", AppStart.text(statistics, R.id.textViewStatisticsElevationGainValue));
        // Ridge loses no height (its info page shows 0.0 m), so this −20 m is all Valley's.
        assertEquals("-20.0 m", AppStart.text(statistics, R.id.textViewStatisticsElevationLossValue));
        assertEquals(View.GONE, statistics.findViewById(R.id.linearLayoutStatisticsStartTime).getVisibility());
    }

    @Test
    public void infoScreenShowsLengthDurationAndElevationGain() {
        TrackInfoActivity info = openInfo("Ridge");
        View page = page(info);

        assertEquals("Ridge", info.mToolbarActionbar.getTitle().toString());
        assertEquals("2.224 km", AppStart.text(page, R.id.textViewStatisticsLengthValue));
        assertEquals("0h:30m:00s", AppStart.text(page, R.id.textViewStatisticsDurationValue));
        // Each of Ridge's two segments lasts 10 minutes, so 20 of the 30 minutes are moving time;
        // the other 10 fall in the gap between segments.
        assertEquals("0h:20m:00s", AppStart.text(page, R.id.textViewStatisticsDurationMovementValue));
        assertEquals("110.0 m", AppStart.text(page, R.id.textViewStatisticsElevationGainValue));
        assertEquals("0.0 m", AppStart.text(page, R.id.textViewStatisticsElevationLossValue));
        // 2 segments × 2 points each.
        assertEquals("4", AppStart.text(page, R.id.textViewTrackInformationPointsCountValue));
        assertEquals("2", AppStart.text(page, R.id.textViewTrackInformationSegmentsCountValue));
    }

    @Test
    public void editedNameAndColourAreKept() throws Exception {
        // Saving asks Environment.isExternalStorageManager(), which reads the device's shared
        // storage volume; Robolectric's device has none
        ShadowEnvironment.addExternalDir("storage");
        TrackInfoActivity info = openInfo("Ridge");
        View page = page(info);

        page.findViewById(R.id.imageViewTrackInformationNameEdit).performClick();
        // enterText types into the dialog that the pencil icon opened.
        AppStart.enterText("Ridge walk");
        openMenu(page, R.id.menu_set_custom_color);
        AppStart.clickDialogItem(0); // "Set custom colour"
        // The colour is ARGB, fully opaque; the reopened track must carry this exact value.
        AppStart.enterText("#FF00AA00"); // the colour picker's hex field

        // Toolbar and page show the new name straight away, before anything is saved.
        assertEquals("Ridge walk", info.mToolbarActionbar.getTitle().toString());
        assertEquals("Ridge walk", AppStart.text(page, R.id.textViewTrackInformationNameValue));

        // Saved into the file by the save button; the file opened anew has both
        View save = page.findViewById(R.id.fabExportUpload);
        assertEquals(View.VISIBLE, save.getVisibility());
        save.performClick();
        // Saving runs in the background; clearing the modified flag marks the point where it has
        // finished.
        AppStart.waitFor(() -> !track(0).mMetadataModified);
        TracksFile edited = OpenedState.getInstance().getTracksFiles().mTracksFiles.get(0);
        mMain.executeOpenAndDrawTrackFiles(new ArrayList<>(Collections.singletonList(mFile.getAbsolutePath())), false, false, false);
        // Reopening replaces the file's model object, so a new instance shows the reload is done
        // and the old data is no longer being read.
        AppStart.waitFor(() -> OpenedState.getInstance().getTracksFiles().mTracksFiles.get(0) != edited);
        Track reopened = track(0);
        assertEquals("Ridge walk", reopened.mName);
        assertTrue(reopened.mCustomColor);
        assertEquals(0xFF00AA00, reopened.mColor);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void firstSaveOfAScreenshotWritesThePageOnItsBackground() {
        // Needed for the same storage check that the colour test explains.
        ShadowEnvironment.addExternalDir("storage");
        TrackInfoActivity info = openInfo("Ridge");

        openMenu(page(info), R.id.menu_take_screenshot);
        AppStart.clickDialogItem(0); // "Save"

        // The file name is the track name in lower case; under 1% black pixels means the page was
        // drawn over its background rather than left black.
        assertTrue(AppStart.blackPart(new File(AppSettings.getInstance().mScreenshotsDir, "ridge.jpg")) < 0.01f);
    }

    @Test
    public void reversesTheDirectionOfATrack() throws Exception {
        // Graph thumbnails off: the info page redraws them while a task regenerates them, and
        // Robolectric's image decoder throws on the half-written image where Android's gives null
        AppSettings.getInstance().mShowTrackGraph = false;
        TrackInfoActivity info = openInfo("Valley");
        View page = page(info);

        openMenu(page, R.id.menu_reverse_direction);
        AppStart.clickButton(AlertDialog.BUTTON_POSITIVE);
        // 17.205 lies midway between Valley's end longitudes, so the first point has moved to the
        // 17.210 end; the page text has to catch up as well before the checks run.
        AppStart.waitFor(() -> track(1).mTrackPoints.get(0).mLatLng.longitude > 17.205
                && AppStart.text(page, R.id.textViewTrackInformationStartValue).equals("48.200000 17.210000"));

        assertEquals("48.200000 17.200000", AppStart.text(page, R.id.textViewTrackInformationEndValue));
        // The reversal swaps gain and loss: the 20 m Valley lost before is now gained, and the
        // length stays 743.4 m.
        assertEquals("20.0 m", AppStart.text(page, R.id.textViewStatisticsElevationGainValue));
        assertEquals("0.0 m", AppStart.text(page, R.id.textViewStatisticsElevationLossValue));
        assertEquals("743.4 m", AppStart.text(page, R.id.textViewStatisticsLengthValue));
        // The point data itself changed, not just the metadata.
        assertTrue(track(1).mDataModified);
    }

    @Test
    public void hidesATrack() {
        TrackInfoActivity info = openInfo("Ridge");

        // The eye icon switches the track's visibility.
        page(info).findViewById(R.id.imageViewShow).performClick();

        assertFalse(track(0).mVisible);
        // The main screen is flagged to redraw the tracks on its map.
        assertTrue(AppState.getInstance().mMainActivity.mRedrawTracks);
        // Kept in the file's cache, which the app opens the file from next time
        TracksFile cached = new TracksFile(mFile.getAbsolutePath());
        assertTrue(cached.loadFromCache(RuntimeEnvironment.getApplication()));
        assertFalse(cached.mTracks.get(0).mVisible);
        // Only the tapped track is hidden.
        assertTrue(cached.mTracks.get(1).mVisible);
    }

    @Test
    public void showsTheFullScreenGraphOfATrack() throws Exception {
        TrackInfoActivity info = openInfo("Ridge");
        View page = page(info);
        // The graph section is filled in by background work and only becomes visible once that
        // work is done.
        AppStart.waitFor(() -> page.findViewById(R.id.relativeLayoutGraphElevationSpeed).getVisibility() == View.VISIBLE);

        page.findViewById(R.id.imageViewGraphElevationSpeed).performClick();
        GraphActivity graph = AppStart.startNext(info, GraphActivity.class);

        assertEquals("Ridge", graph.getSupportActionBar().getTitle().toString());
        assertEquals("Elevation (m)", AppStart.text(graph.getWindow().getDecorView(), R.id.textViewLegendFirst));
        assertEquals("Speed (km/h)", AppStart.text(graph.getWindow().getDecorView(), R.id.textViewLegendSecond));
        // Elevation over the distance in km, the segments meeting at the same distance
        LineChartView chart = graph.findViewById(R.id.graph);
        // Two lines, one for elevation and one for speed, matching the two legends.
        assertEquals(2, chart.getLineChartData().getLines().size());
        List<PointValue> elevation = chart.getLineChartData().getLines().get(0).getValues();
        // X is the distance in km and Y the elevation. The two points at 1.112 km are segment 1's
        // end (250 m) and segment 2's start (240 m). The gain is (250 − 200) + (300 − 240) = 110
        // m, so the 10 m drop between segments counts as no loss.
        float[][] expected = {{0f, 200f}, {1.112f, 250f}, {1.112f, 240f}, {2.224f, 300f}};
        assertEquals(expected.length, elevation.size());
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i][0], elevation.get(i).getX(), 0.001f);
            assertEquals(expected[i][1], elevation.get(i).getY(), 0.001f);
        }
    }

    @Test
    public void showsTheSegmentsOfATwoSegmentTrack() {
        TrackInfoActivity info = openInfo("Ridge");

        openMenu(page(info), R.id.menu_show_segments);
        SegmentsActivity segments = AppStart.startNext(info, SegmentsActivity.class);

        assertEquals("Segments", segments.getSupportActionBar().getTitle().toString());
        assertEquals("Ridge", segments.getSupportActionBar().getSubtitle().toString());
        ListView list = segments.findViewById(android.R.id.list);
        // Lays the rows out so getChildAt returns views.
        shadowOf(list).populateItems();
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Segment 1", AppStart.text(list.getChildAt(0), R.id.textViewTitle));
        // The two segments together give Ridge's 2.224 km and 20 minutes of movement.
        assertEquals("Points: 2, length: 1.112 km, duration: 0h:10m:00s", AppStart.text(list.getChildAt(0), R.id.textViewDescription));
        assertEquals("Segment 2", AppStart.text(list.getChildAt(1), R.id.textViewTitle));
        assertEquals("Points: 2, length: 1.112 km, duration: 0h:10m:00s", AppStart.text(list.getChildAt(1), R.id.textViewDescription));
    }

    @Test
    public void showOnMapReturnsTheShowTrackActionToTheMainScreen() {
        TrackInfoActivity info = openInfo("Ridge");

        openMenu(page(info), R.id.menu_show_on_map);

        assertTrue(info.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(info).getResultCode());
        Intent result = shadowOf(info).getResultIntent();
        // The result carries action code 100 and the track's global index as a string.
        assertEquals(100, result.getIntExtra("EXTRA_ACTION", -1));
        // The index must resolve to the very same track object, not an equal copy.
        assertSame(track(0), AppState.getInstance().getAllTracksFiles().getTrack(
                GlobalTracksFilesIndex.fromString(result.getStringExtra("EXTRA_TRACK_INDEX"))));

        // The list passes it on to the main screen, which shows the track
        shadowOf(mList).receiveResult(info.getIntent(), Activity.RESULT_OK, result);
        assertTrue(mList.isFinishing());
        assertSame(result, shadowOf(mList).getResultIntent());
        shadowOf(mMain).receiveResult(mList.getIntent(), Activity.RESULT_OK, result);
        // The main screen moves its map camera to the track; both coordinates are checked to
        // within 0.001 degrees.
        assertEquals(48.115, mMain.mMapWrapper.getCameraPosition().target.latitude, 0.001);
        assertEquals(17.10, mMain.mMapWrapper.getCameraPosition().target.longitude, 0.001);
    }
}
