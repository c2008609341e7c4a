/*
 * Starts MainActivity under Robolectric with the kinds of intent it can receive and checks what it
 * loads and draws: the files held by OpenedState and AppState's list of opened paths, the
 * polylines and markers in the map wrapper, and the camera target. Tests then drive the toolbar,
 * the drawer and activity results the way the user or other screens would, and read the outcome
 * from the same shared state. File loading runs in the background, so each check of loaded data
 * follows a waitFor that idles the main looper between short sleeps.
 */
package com.velsarel.android.app.gpxviewer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.gms.maps.model.LatLng;
import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.model.ToolbarActionButtonBase;
import com.velsarel.android.app.gpxviewer.model.Track;
import com.velsarel.android.app.gpxviewer.model.TrackPoint;
import com.velsarel.android.app.gpxviewer.model.TracksFile;
import com.velsarel.android.app.gpxviewer.model.Waypoint;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.AppState;
import com.velsarel.android.app.gpxviewer.preference.OpenedState;
import com.velsarel.android.app.gpxviewer.wrapper.GooglePolylineWrapper;
import com.velsarel.android.app.gpxviewer.wrapper.MarkerWrapper;
import com.velsarel.android.app.gpxviewer.wrapper.PolylineWrapper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The main screen as the app starts it: the map with the opened track files, the ways files are
 * opened and closed, the toolbar actions and the navigation drawer.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Two tracks and one waypoint. Morning has two segments spanning latitudes 48.10–48.13 and
     * longitudes 17.00–17.06, and Evening has one spanning 48.30–48.32 and 17.50–17.55. The
     * polyline counts, the camera bounds and the next-track checks all depend on these values.
     */
    private static final String GPX = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<gpx version=\"1.1\" creator=\"test\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n"
            + "  <wpt lat=\"48.1500\" lon=\"17.1000\"><name>Spring</name></wpt>\n"
            + "  <trk><name>Morning</name><trkseg>\n"
            + "    <trkpt lat=\"48.1000\" lon=\"17.0000\"/><trkpt lat=\"48.1100\" lon=\"17.0200\"/>\n"
            + "  </trkseg><trkseg>\n"
            + "    <trkpt lat=\"48.1200\" lon=\"17.0400\"/><trkpt lat=\"48.1300\" lon=\"17.0600\"/>\n"
            + "  </trkseg></trk>\n"
            + "  <trk><name>Evening</name><trkseg>\n"
            + "    <trkpt lat=\"48.3000\" lon=\"17.5000\"/><trkpt lat=\"48.3200\" lon=\"17.5500\"/>\n"
            + "  </trkseg></trk>\n"
            + "</gpx>\n";

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @Test
    public void startsWithNoFilesOpened() {
        MainActivity activity = start(new Intent(Intent.ACTION_MAIN));

        assertTrue(activity.mMapWrapper.isInited());
        assertEquals(0, OpenedState.getInstance().getTracksFiles().mTracksFiles.size());
        assertTrue(AppState.getInstance().mFileBrowserActivity.mOpenedFiles.isEmpty());
        // With nothing loaded the drawer's track and waypoint lists are disabled
        ListView drawer = drawerListView(activity);
        assertTrue(drawer.getChildAt(0).isEnabled());
        assertFalse(drawer.getChildAt(2).isEnabled());
        assertFalse(drawer.getChildAt(3).isEnabled());

        // The startup chain ends by asking for the location, explained first; on the first launch
        // the drawer then opens to show what the app offers
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        // After the positive click on the explanation dialog, the screen must request fine
        // location and nothing else.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION), Arrays.asList(request.requestedPermissions));
        // The denial is delivered by hand, since Robolectric records a permission request but does
        // not answer it.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        DrawerLayout drawerLayout = activity.findViewById(R.id.drawerLayout);
        // The drawer slides open; the frames of the slide are computed as drawing asks for them
        for (int i = 0; i < 100 && !drawerLayout.isDrawerOpen(GravityCompat.START); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawerLayout.computeScroll();
        }
        assertTrue(drawerLayout.isDrawerOpen(GravityCompat.START));
    }

    @Test
    public void opensGpxFileFromViewIntentAndDrawsItsTracks() throws Exception {
        File file = writeGpx("walks.gpx");
        MainActivity activity = start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)));
        waitFor(() -> OpenedState.getInstance().getTracksFiles().mTracksFiles.size() == 1);

        TracksFile tracksFile = OpenedState.getInstance().getTracksFiles().mTracksFiles.get(0);
        // A file URI is opened in place: the loaded file keeps its path and becomes the only
        // opened file.
        assertEquals(file.getPath(), tracksFile.mFilePath);
        assertEquals(Arrays.asList(file.getPath()), AppState.getInstance().mFileBrowserActivity.mOpenedFiles);

        // One polyline a segment, with the segment's points, as the map keeps them
        Track morning = tracksFile.mTracks.get(0);
        assertEquals(2, morning.mPolylines.size());
        // Polyline 1 must carry exactly the points of segment 1, in order.
        assertEquals(points(morning.getSegmentTrackPoints(1)), polylinePoints(activity, morning.mPolylines.get(1)));
        Track evening = tracksFile.mTracks.get(1);
        assertEquals(1, evening.mPolylines.size());
        assertEquals(points(evening.mTrackPoints), polylinePoints(activity, evening.mPolylines.get(0)));

        Waypoint spring = tracksFile.mWaypoints.get(0);
        // The waypoint holds the id of its marker, through which the map wrapper returns the
        // marker.
        MarkerWrapper marker = activity.mMapWrapper.getMarker(spring.mMarker);
        assertEquals(new LatLng(48.15, 17.1), marker.getPosition());
        assertEquals("0:0#Spring", marker.getTitle());

        // The camera shows the file
        LatLng target = activity.mMapWrapper.getCameraPosition().target;
        // The target must lie strictly inside the points' latitude 48.10–48.32 and longitude
        // 17.00–17.55 range.
        assertTrue(target.latitude > 48.1 && target.latitude < 48.32);
        assertTrue(target.longitude > 17.0 && target.longitude < 17.55);
    }

    @Test
    public void opensSharedContentFromViewIntentAsACopy() throws Exception {
        // No file stands behind this content URI; the shadow content resolver serves the GPX bytes
        // for it.
        Uri content = Uri.parse("content://com.example.files/document/17");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStream(content, new ByteArrayInputStream(GPX.getBytes(StandardCharsets.UTF_8)));
        MainActivity activity = start(new Intent(Intent.ACTION_VIEW, content));
        waitFor(() -> OpenedState.getInstance().getTracksFiles().mTracksFiles.size() == 1);

        // The content is saved as a track file of the app, which is opened
        TracksFile tracksFile = OpenedState.getInstance().getTracksFiles().mTracksFiles.get(0);
        // The saved copy must equal the served text byte for byte.
        assertEquals(GPX, new String(Files.readAllBytes(new File(tracksFile.mFilePath).toPath()), StandardCharsets.UTF_8));
        assertEquals(Arrays.asList(tracksFile.mFilePath), AppState.getInstance().mFileBrowserActivity.mOpenedFiles);
        Track evening = tracksFile.mTracks.get(1);
        assertEquals(points(evening.mTrackPoints), polylinePoints(activity, evening.mPolylines.get(0)));
    }

    @Test
    public void otherAppsHandOverTrackFilesByViewAndSend() throws Exception {
        // A mail attachment: its content URI has no extension, its type says GPX
        Uri attachment = Uri.parse("content://com.example.mail/att/42");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStream(attachment, new ByteArrayInputStream(GPX.getBytes(StandardCharsets.UTF_8)));
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(attachment, "application/gpx+xml");
        Intent send = new Intent(Intent.ACTION_SEND).setType("application/gpx+xml").putExtra(Intent.EXTRA_STREAM, attachment);
        Intent sendMultiple = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("application/vnd.google-earth.kml+xml")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(attachment)));
        PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
        // Resolving each intent against the manifest shows that the screen's filters accept a GPX
        // view, a GPX send and a multiple send of KML; only the view intent is then started.
        for (Intent intent : Arrays.asList(view, send, sendMultiple)) {
            assertEquals(MainActivity.class.getName(), packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name);
        }

        MainActivity activity = start(view);
        waitFor(() -> OpenedState.getInstance().getTracksFiles().mTracksFiles.size() == 1);
        Track evening = OpenedState.getInstance().getTracksFiles().mTracksFiles.get(0).mTracks.get(1);
        assertEquals(points(evening.mTrackPoints), polylinePoints(activity, evening.mPolylines.get(0)));
    }

    @Test
    public void opensFilesFromFileBrowserResult() throws Exception {
        File walks = writeGpx("walks.gpx");
        File first = writeGpx("first.gpx");
        File second = writeGpx("second.gpx");
        MainActivity activity = start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(walks)));
        waitFor(() -> OpenedState.getInstance().getTracksFiles().mTracksFiles.size() == 1);
        // The Evening polyline's id and object are kept so the test can show, after the
        // replacement, that this id no longer maps to the same polyline.
        int walksPolylineId = OpenedState.getInstance().getTracksFiles().mTracksFiles.get(0).mTracks.get(1).mPolylines.get(0);
        PolylineWrapper walksPolyline = activity.mMapWrapper.getPolyline(walksPolylineId);

        // The files chosen replace the opened ones, whose tracks leave the map; a file that
        // cannot be read is named
        chooseInFileBrowser(activity, false, first, new File(mFolder.getRoot(), "missing.gpx"));
        // The wait is on the new file's path, because the file count stays at 1 while one file
        // replaces another.
        waitFor(() -> OpenedState.getInstance().getTracksFiles().getTracksFileForFilePath(first.getPath()) != null);
        assertEquals(Arrays.asList(first.getPath()), AppState.getInstance().mFileBrowserActivity.mOpenedFiles);
        assertEquals(1, OpenedState.getInstance().getTracksFiles().mTracksFiles.size());
        Track firstEvening = OpenedState.getInstance().getTracksFiles().mTracksFiles.get(0).mTracks.get(1);
        assertEquals(points(firstEvening.mTrackPoints), polylinePoints(activity, firstEvening.mPolylines.get(0)));
        assertNotSame(walksPolyline, activity.mMapWrapper.getPolyline(walksPolylineId));
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(message.getText().toString().contains("missing.gpx"));

        // ... unless the browser asks to keep them
        chooseInFileBrowser(activity, true, second);
        // The kept file stays first in the opened list and the new one follows it.
        waitFor(() -> OpenedState.getInstance().getTracksFiles().mTracksFiles.size() == 2);
        assertEquals(Arrays.asList(first.getPath(), second.getPath()), AppState.getInstance().mFileBrowserActivity.mOpenedFiles);
        Track secondEvening = OpenedState.getInstance().getTracksFiles().mTracksFiles.get(1).mTracks.get(1);
        assertEquals(points(secondEvening.mTrackPoints), polylinePoints(activity, secondEvening.mPolylines.get(0)));
        // The first file's polylines are still drawn with its points.
        assertEquals(points(firstEvening.mTrackPoints), polylinePoints(activity, firstEvening.mPolylines.get(0)));
    }

    @Test
    public void reopensLastOpenedFilesAtStartAndAfterRecreation() throws Exception {
        File walks = writeGpx("walks.gpx");
        // The list of opened files is saved before the activity exists, so the plain launch
        // reopens walks.gpx.
        AppState.getInstance().mFileBrowserActivity.setOpenedFiles(new ArrayList<>(Arrays.asList(walks.getPath())), false);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        waitFor(() -> OpenedState.getInstance().getTracksFiles().mTracksFiles.size() == 1);
        Track evening = OpenedState.getInstance().getTracksFiles().mTracksFiles.get(0).mTracks.get(1);
        assertEquals(points(evening.mTrackPoints), polylinePoints(controller.get(), evening.mPolylines.get(0)));

        // A new screen, e.g. after a rotation, draws the files again on its own map
        controller.recreate();
        // The recreated activity has its own map wrapper, while the Track from OpenedState is the
        // same object, so its polyline ids must resolve in the new map.
        MainActivity activity = controller.get();
        // mPolylines is checked for null first, as it is read before the redraw is certain to have
        // run.
        waitFor(() -> evening.mPolylines != null && activity.mMapWrapper.getPolyline(evening.mPolylines.get(0)) != null);
        // Recreation must not load the file a second time.
        assertEquals(1, OpenedState.getInstance().getTracksFiles().mTracksFiles.size());
        assertEquals(points(evening.mTrackPoints), polylinePoints(activity, evening.mPolylines.get(0)));
    }

    @Test
    public void closesOpenedFiles() throws Exception {
        // The toolbar is given only the measure and close buttons, so clickToolbarAction can find
        // both.
        AppSettings.getInstance().mToolbarActionButtons = new ArrayList<>(Arrays.asList(ToolbarActionButtonBase.ACTION_ID_MEASURE,
                ToolbarActionButtonBase.ACTION_ID_CLOSE_OPENED_FILES));
        MainActivity activity = start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(writeGpx("walks.gpx"))));
        waitFor(() -> OpenedState.getInstance().getTracksFiles().mTracksFiles.size() == 1);
        Track evening = OpenedState.getInstance().getTracksFiles().mTracksFiles.get(0).mTracks.get(1);
        int polyline = evening.mPolylines.get(0);

        // Not while measuring
        clickToolbarAction(activity, ToolbarActionButtonBase.ACTION_ID_MEASURE);
        // With measuring on, closing is refused: the file stays open and a dialog explains why.
        clickToolbarAction(activity, ToolbarActionButtonBase.ACTION_ID_CLOSE_OPENED_FILES);
        assertEquals(1, OpenedState.getInstance().getTracksFiles().mTracksFiles.size());
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.dialog_cannot_show_hide_tracks_create_edit), message.getText().toString());

        // The second measure click leaves measuring. After that, closing empties both the loaded
        // files and the saved list, and removes the polyline from the map.
        clickToolbarAction(activity, ToolbarActionButtonBase.ACTION_ID_MEASURE);
        clickToolbarAction(activity, ToolbarActionButtonBase.ACTION_ID_CLOSE_OPENED_FILES);

        assertEquals(0, OpenedState.getInstance().getTracksFiles().mTracksFiles.size());
        assertTrue(AppState.getInstance().mFileBrowserActivity.mOpenedFiles.isEmpty());
        assertNull(activity.mMapWrapper.getPolyline(polyline));
    }

    @Test
    public void stepsToTheNextTrack() throws Exception {
        AppSettings.getInstance().mToolbarActionButtons = new ArrayList<>(Arrays.asList(ToolbarActionButtonBase.ACTION_ID_SHOW_NEXT_TRACK));
        MainActivity activity = start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(writeGpx("walks.gpx"))));
        waitFor(() -> OpenedState.getInstance().getTracksFiles().mTracksFiles.size() == 1);

        // Each click centres the camera on the next track. Morning's latitudes 48.10–48.13 give a
        // centre near 48.115, Evening's 48.30–48.32 give one near 48.31, and a third click wraps
        // round to Morning.
        clickToolbarAction(activity, ToolbarActionButtonBase.ACTION_ID_SHOW_NEXT_TRACK);
        LatLng first = activity.mMapWrapper.getCameraPosition().target;
        clickToolbarAction(activity, ToolbarActionButtonBase.ACTION_ID_SHOW_NEXT_TRACK);
        LatLng second = activity.mMapWrapper.getCameraPosition().target;
        clickToolbarAction(activity, ToolbarActionButtonBase.ACTION_ID_SHOW_NEXT_TRACK);
        LatLng third = activity.mMapWrapper.getCameraPosition().target;

        // The first track, the second, then the first again
        assertEquals(48.115, first.latitude, 0.01);
        assertEquals(48.31, second.latitude, 0.01);
        assertEquals(first.latitude, third.latitude, 1e-9);
    }

    @Test
    public void toolbarActionAndDrawerItemStartTheirScreens() throws Exception {
        AppSettings.getInstance().mToolbarActionButtons = new ArrayList<>(Arrays.asList(ToolbarActionButtonBase.ACTION_ID_TRACKS_ROUTES_INFO));
        MainActivity activity = start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(writeGpx("walks.gpx"))));
        waitFor(() -> OpenedState.getInstance().getTracksFiles().mTracksFiles.size() == 1);

        // The toolbar action must start TrackListActivity for a result, using the track-list
        // request code.
        clickToolbarAction(activity, ToolbarActionButtonBase.ACTION_ID_TRACKS_ROUTES_INFO);
        ShadowActivity.IntentForResult trackList = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(TrackListActivity.class.getName(), trackList.intent.getComponent().getClassName());
        assertEquals(AppState.REQUEST_CODE_SHOW_TRACK_LIST, trackList.requestCode);

        ListView drawer = drawerListView(activity);
        // Drawer item 3 starts the waypoint list with its own request code.
        drawer.performItemClick(drawer.getChildAt(3), 3, 3);
        ShadowActivity.IntentForResult waypointList = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(WaypointListActivity.class.getName(), waypointList.intent.getComponent().getClassName());
        assertEquals(AppState.REQUEST_CODE_SHOW_WAYPOINT_LIST, waypointList.requestCode);

        // The track list comes back asking to close the opened files, as its "close" menu does
        shadowOf(activity).receiveResult(trackList.intent, Activity.RESULT_OK, new Intent().putExtra("EXTRA_ACTION", 2));
        // The answer goes to the earlier track-list request rather than the latest started
        // activity, and it must still empty the opened files.
        assertEquals(0, OpenedState.getInstance().getTracksFiles().mTracksFiles.size());
    }

    private MainActivity start(Intent intent) {
        // setup() takes the activity through its lifecycle to visible; idle() then runs what those
        // steps posted.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Opens the file browser from the drawer and returns its result: the files chosen in it.
     */
    private static void chooseInFileBrowser(MainActivity activity, boolean dontCloseOpenedFiles, File... files) {
        ListView drawer = drawerListView(activity);
        // Drawer item 0 opens the file browser for a result.
        drawer.performItemClick(drawer.getChildAt(0), 0, 0);
        ShadowActivity.IntentForResult browser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(FileBrowserActivity.class.getName(), browser.intent.getComponent().getClassName());
        assertEquals(AppState.REQUEST_CODE_OPEN_FILE, browser.requestCode);

        ArrayList<String> filePaths = new ArrayList<>();
        for (File file : files) {
            filePaths.add(file.getPath());
        }
        // The chosen paths and the keep-opened flag travel under FileBrowserActivity's extra keys.
        Intent result = new Intent();
        result.putStringArrayListExtra(FileBrowserActivity.EXTRA_FILE_PATHS, filePaths);
        result.putExtra(FileBrowserActivity.EXTRA_DONT_CLOSE_OPENED_FILES, dontCloseOpenedFiles);
        shadowOf(activity).receiveResult(browser.intent, Activity.RESULT_OK, result);
    }

    private File writeGpx(String name) throws Exception {
        // Every call writes the same GPX content, so files with different names hold identical
        // tracks.
        File file = new File(mFolder.getRoot(), name);
        Files.write(file.toPath(), GPX.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 400 tries 25 ms apart, about ten seconds, idling the main looper each time so that
        // loaded data posted back is applied; a condition still false afterwards fails the
        // assertion below.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static ListView drawerListView(MainActivity activity) {
        // The drawer fragment's root view is the ListView itself, so its children are the drawer
        // items in order.
        return (ListView) activity.getSupportFragmentManager().findFragmentById(R.id.navigationDrawer).getView();
    }

    /**
     * Clicks the toolbar button of the action, as the toolbar's menu passes the click on.
     */
    private static void clickToolbarAction(MainActivity activity, int action) {
        // Idles first so that menu changes posted by earlier steps are in place before the items
        // are read.
        shadowOf(Looper.getMainLooper()).idle();
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbarActionbar)).getMenu();
        // The action's title is looked up through NAME_RES_ID and compared with the title of each
        // visible item.
        String title = activity.getString(ToolbarActionButtonBase.NAME_RES_ID.get(action));
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.isVisible() && title.contentEquals(item.getTitle())) {
                // A matching item that is disabled fails the test instead of being clicked.
                assertTrue(item.isEnabled());
                menu.performIdentifierAction(item.getItemId(), 0);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Reached only when no visible item carries the action's title.
        throw new AssertionError("No toolbar button " + title);
    }

    private static List<LatLng> points(List<TrackPoint> trackPoints) {
        List<LatLng> points = new ArrayList<>();
        for (TrackPoint trackPoint : trackPoints) {
            points.add(trackPoint.mLatLng);
        }
        return points;
    }

    private static List<LatLng> polylinePoints(MainActivity activity, int id) {
        PolylineWrapper polyline = activity.mMapWrapper.getPolyline(id);
        // Fails early when no polyline has the id, then reads the points from the Google Maps
        // polyline behind the wrapper.
        assertNotNull(polyline);
        return ((GooglePolylineWrapper) polyline).getPolyline().getPoints();
    }
}
