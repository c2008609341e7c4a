/*
 * Drives MainActivity under Robolectric through features a user reaches from the navigation
 * drawer, the toolbar, the on-map crosshair buttons and their dialogs, then checks the app's
 * shared singletons and the map wrapper for the outcome. Each test builds the screen with
 * startMainActivity or openTrackFile. It then acts through drawer positions, view clicks or
 * made-up location updates, calling idle() after each step so that work posted to the main looper
 * has run before the next check. Background work such as file loading, export and the Trackbook
 * exchange is awaited with waitFor. Dialogs are reached either as the latest one Robolectric
 * recorded or through their fragment tag.
 */
package com.velsarel.android.app.gpxviewer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.enumeration.TrackRecordingStatus;
import com.velsarel.android.app.gpxviewer.fragment.AddWaypointDialogFragment;
import com.velsarel.android.app.gpxviewer.fragment.SearchResultsFragment;
import com.velsarel.android.app.gpxviewer.fragment.TrackListOpenedFragment;
import com.velsarel.android.app.gpxviewer.fragment.TrackListTrackbookFragment;
import com.velsarel.android.app.gpxviewer.model.ToolbarActionButtonBase;
import com.velsarel.android.app.gpxviewer.model.Track;
import com.velsarel.android.app.gpxviewer.model.TrackPoint;
import com.velsarel.android.app.gpxviewer.model.TrackRecordingProfile;
import com.velsarel.android.app.gpxviewer.model.TracksFile;
import com.velsarel.android.app.gpxviewer.model.Waypoint;
import com.velsarel.android.app.gpxviewer.parser.TracksFileParser;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.AppState;
import com.velsarel.android.app.gpxviewer.preference.CreatedState;
import com.velsarel.android.app.gpxviewer.preference.OpenedState;
import com.velsarel.android.app.gpxviewer.preference.TrackRecordingState;
import com.velsarel.android.app.gpxviewer.preference.TrackbookState;
import com.velsarel.android.app.gpxviewer.service.TrackRecordingService;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.view.LineChartView;
import standin.server.HostMapping;

/**
 * The main screen's jobs of part 2 (follow GPS, graph pane, measure, track recording, adding a
 * waypoint, search, Trackbook), each from MainActivity as the user reaches it: the drawer, the
 * toolbar, the on-map buttons and the dialogs they open.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityPart2Test {

    /**
     * Three points of one segment, each with elevation and time. The graph test compares the chart
     * against these elevations (100, 150, 120), and the search test expects the camera to land
     * inside their latitude 48.10–48.12 and longitude 17.10–17.11 range.
     */
    private static final String GPX = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<gpx version=\"1.1\" creator=\"test\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n"
            + "<trk><name>Morning ride</name><trkseg>\n"
            + "<trkpt lat=\"48.1000\" lon=\"17.1000\"><ele>100</ele><time>2024-05-01T08:00:00Z</time></trkpt>\n"
            + "<trkpt lat=\"48.1100\" lon=\"17.1100\"><ele>150</ele><time>2024-05-01T08:05:00Z</time></trkpt>\n"
            + "<trkpt lat=\"48.1200\" lon=\"17.1000\"><ele>120</ele><time>2024-05-01T08:10:00Z</time></trkpt>\n"
            + "</trkseg></trk>\n"
            + "</gpx>\n";

    /**
     * Gives each test a fresh directory for the GPX that openTrackFile writes; JUnit deletes it
     * after the test.
     */
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private Application mApplication;

    @Before
    public void setUp() {
        mApplication = RuntimeEnvironment.getApplication();
        // Fine location is granted before any activity starts, since the GPS-following and
        // recording tests depend on location updates reaching the screen and the service.
        shadowOf(mApplication).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @Test
    public void followGpsMovesTheCameraToANewLocation() {
        MainActivity activity = startMainActivity();

        activity.onNavigationDrawerItemSelected(null, 9); // Follow GPS
        idle();
        // A location at speed 0; the camera target must then equal it within 1e-6 degrees on both
        // axes.
        simulateLocation(48.15, 17.11, 0);

        CameraPosition camera = activity.mMapWrapper.getCameraPosition();
        assertEquals(48.15, camera.target.latitude, 1e-6);
        assertEquals(17.11, camera.target.longitude, 1e-6);
    }

    @Test
    public void graphPaneShowsTheDataOfTheTrackChosenInTheTrackList() throws Exception {
        // The graph is set to show elevation, so each chart value's y can be compared with the
        // matching point's mElevation.
        AppSettings.getInstance().mTrackMapGraphData = Track.DATA_ELEVATION;
        MainActivity activity = openTrackFile();
        Track track = OpenedState.getInstance().getTracksFiles().mTracksFiles.get(0).mTracks.get(0);

        // The track list returns "show this track on the map"
        activity.onNavigationDrawerItemSelected(null, 2); // Tracks/routes info
        // The drawer item started the track list for a result, and its intent is needed so that
        // receiveResult delivers the reply to that request.
        Intent listIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent result = new Intent();
        result.putExtra("EXTRA_ACTION", 100);
        // The index is sent as text, built from the track's position among all loaded files as
        // AppState computes it.
        result.putExtra("EXTRA_TRACK_INDEX", AppState.getInstance().getAllTracksFiles().getTrackIndex(track).toString());
        shadowOf(activity).receiveResult(listIntent, Activity.RESULT_OK, result);
        idle();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.relativeLayoutGraph).getVisibility());
        List<PointValue> values = ((LineChartView) activity.findViewById(R.id.graph)).getLineChartData().getLines().get(0).getValues();
        assertEquals(track.mTrackPoints.size(), values.size());
        for (int i = 0; i < values.size(); i++) {
            assertEquals(track.mTrackPoints.get(i).mElevation, values.get(i).getY(), 0.01f);
        }
        // Identity, not equality: the map must show the very Track object held by OpenedState.
        assertTrue(activity.mMapWrapper.getShowingGraphTrack() == track);
    }

    @Test
    public void measuresTheDistanceBetweenTwoPoints() {
        // The language is set before the screen starts, so the crosshair title is formatted the
        // way the startsWith check below expects.
        AppSettings.getInstance().mLanguage = "en";
        MainActivity activity = startMainActivity();

        activity.onNavigationDrawerItemSelected(null, 8); // Measure
        // Points are added at the camera target, so moving the camera and then clicking the add
        // button places one point; two points make one leg along latitude 48.
        moveCamera(activity, 48.0, 17.0);
        activity.findViewById(R.id.imageViewCustomPolylineAdd).performClick();
        moveCamera(activity, 48.0, 17.1);
        activity.findViewById(R.id.imageViewCustomPolylineAdd).performClick();
        idle();

        // 0.1 degrees of longitude at 48 degrees north are 7.463 km on the WGS 84 ellipsoid
        assertEquals(2, activity.mMapWrapper.getCustomPolylineTrackPoints().size());
        String title = ((TextView) activity.findViewById(R.id.textViewCrosshairTitle)).getText().toString();
        // The title doubles as the assertion message, so a failure shows the actual text.
        assertTrue(title, title.startsWith("7.463 km"));
    }

    @Test
    public void createsATrackOnTheMapAndKeepsItAmongTheCreatedTracks() {
        MainActivity activity = startMainActivity();

        activity.onNavigationDrawerItemSelected(null, 6); // Create/Edit
        // Three points along latitude 48.0 at longitudes 17.00, 17.01 and 17.02, each added at the
        // camera target.
        for (double longitude : new double[] {17.0, 17.01, 17.02}) {
            moveCamera(activity, 48.0, longitude);
            activity.findViewById(R.id.imageViewCustomPolylineAdd).performClick();
        }
        // Saving opens a details dialog for the name, and its positive button stores the track.
        activity.findViewById(R.id.imageViewCustomPolylineSave).performClick();
        AlertDialog details = latestDialog();
        ((EditText) details.findViewById(R.id.editTextTrackName)).setText("Planned route");
        clickButton(details, DialogInterface.BUTTON_POSITIVE);

        // The created track goes into the first file of CreatedState; its third point must be the
        // last camera target.
        List<Track> createdTracks = CreatedState.getInstance().getTracksFiles().mTracksFiles.get(0).mTracks;
        assertEquals(1, createdTracks.size());
        assertEquals("Planned route", createdTracks.get(0).mName);
        assertEquals(3, createdTracks.get(0).mTrackPoints.size());
        assertEquals(new LatLng(48.0, 17.02), createdTracks.get(0).mTrackPoints.get(2).mLatLng);
        // The map's editable line is cleared for the next track
        assertEquals(0, activity.mMapWrapper.getCustomPolylineTrackPoints().size());
    }

    @Test
    public void recordsATrackFedThreeLocationsAndKeepsItAfterTheStop() {
        // Notification permission is granted as well as location, because posting the recording
        // notification needs it on recent Android versions.
        shadowOf(mApplication).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        TrackRecordingProfile profile = AppSettings.getInstance().getUsedTrackRecordingProfile();
        // Zero time and distance intervals, so none of the three closely spaced locations should
        // be dropped as too soon or too near the previous one.
        profile.mTimeInterval = 0;
        profile.mDistanceInterval = 0;
        // Automatic export is off, so the stopped track stays in TrackRecordingState for the
        // checks below.
        AppSettings.getInstance().mTrackRecordingAutomaticallyExportTracks = false;
        MainActivity activity = startMainActivity();

        activity.onNavigationDrawerItemSelected(null, 7); // Track recording: starts it
        idle();
        // Android creates the service the activity started
        Intent serviceIntent = shadowOf(mApplication).getNextStartedService();
        assertNotNull(serviceIntent);
        // Robolectric only records startService. Building the service from the recorded intent and
        // delivering a start command with flags 0 and start id 1 does what the system would do.
        Robolectric.buildService(TrackRecordingService.class, serviceIntent).create().startCommand(0, 1);
        idle();
        assertEquals(TrackRecordingStatus.STARTED, TrackRecordingState.getInstance().mStatus);

        // Three locations 0.001 degree of latitude apart, about 111 m each, at 2 m/s.
        simulateLocation(48.100, 17.100, 2);
        simulateLocation(48.101, 17.100, 2);
        simulateLocation(48.102, 17.100, 2);

        activity.onNavigationDrawerItemSelected(null, 7); // Track recording: stops it, when confirmed
        // The first dialog is the stop confirmation; confirming it opens the details dialog that
        // names the track.
        clickButton(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        AlertDialog details = latestDialog();
        ((EditText) details.findViewById(R.id.editTextTrackName)).setText("Evening walk");
        clickButton(details, DialogInterface.BUTTON_POSITIVE);

        assertEquals(TrackRecordingStatus.STOPPED, TrackRecordingState.getInstance().mStatus);
        List<Track> recordedTracks = TrackRecordingState.getInstance().getExportTracksFile().mTracks;
        assertEquals(1, recordedTracks.size());
        assertEquals("Evening walk", recordedTracks.get(0).mName);
        assertEquals(3, recordedTracks.get(0).mTrackPoints.size());
    }

    @Test
    public void notificationButtonsAddAWaypointToTheRecordingAndStopItWithAnExport() throws Exception {
        shadowOf(mApplication).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        TrackRecordingProfile profile = AppSettings.getInstance().getUsedTrackRecordingProfile();
        profile.mTimeInterval = 0;
        profile.mDistanceInterval = 0;
        // Auto export to the default directory and no stop confirmation, so the notification's
        // stop action leads straight to the details dialog and then to the export.
        profile.mAutoExportToDefaultDirectory = true;
        AppSettings.getInstance().mTrackRecordingShowStopConfirmation = false;
        MainActivity activity = startMainActivity();
        activity.onNavigationDrawerItemSelected(null, 7); // Track recording: starts it
        idle();
        // The service object is kept so that notification actions can be delivered to it directly
        // through onStartCommand, with start ids 2 and 3 following the first.
        TrackRecordingService service = Robolectric.buildService(TrackRecordingService.class,
                shadowOf(mApplication).getNextStartedService()).create().startCommand(0, 1).get();
        simulateLocation(48.100, 17.100, 2);
        simulateLocation(48.101, 17.100, 2);

        // Waypoint button: the service hands its location to the screen, which asks for the name
        service.onStartCommand(new Intent(mApplication, TrackRecordingService.class)
                .setAction("com.velsarel.android.app.gpxviewer.pro.ACTION_WAYPOINT"), 0, 2);
        // Lets the screen show its add-waypoint dialog fragment before the fragment is looked up
        // by its tag.
        idle();
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(AddWaypointDialogFragment.TAG_ADD_WAYPOINT);
        AlertDialog waypointDialog = (AlertDialog) fragment.getDialog();
        ((EditText) waypointDialog.findViewById(R.id.editTextWaypointName)).setText("Spring");
        clickButton(waypointDialog, DialogInterface.BUTTON_POSITIVE);
        TracksFile recordedTracksFile = TrackRecordingState.getInstance().getExportTracksFile();
        assertEquals(1, recordedTracksFile.mWaypoints.size());
        // The waypoint takes the last location delivered, 48.101, 17.100, not the first.
        assertEquals(new LatLng(48.101, 17.100), recordedTracksFile.mWaypoints.get(0).mLatLng);

        // Stop button: the service stops at once; the screen asks for the details, then exports
        service.onStartCommand(new Intent(mApplication, TrackRecordingService.class)
                .setAction("com.velsarel.android.app.gpxviewer.pro.ACTION_STOP"), 0, 3);
        // With the confirmation turned off, the latest dialog is already the details one.
        AlertDialog details = latestDialog();
        ((EditText) details.findViewById(R.id.editTextTrackName)).setText("Spring walk");
        clickButton(details, DialogInterface.BUTTON_POSITIVE);
        // The export runs off the main thread, so the test polls for exactly one .gpx file.
        // listFiles returns null while the directory does not exist, hence the null check.
        File exportDir = new File(profile.getDefaultExportDir());
        waitFor(() -> exportDir.listFiles((dir, name) -> name.endsWith(".gpx")) != null
                && exportDir.listFiles((dir, name) -> name.endsWith(".gpx")).length == 1);
        // Deleted from the recorded tracks after the export
        waitFor(() -> TrackRecordingState.getInstance().getExportTracksFile().mTracks.isEmpty());

        // The exported file is parsed back to check that both the track name and the waypoint name
        // were written into it.
        assertEquals(TrackRecordingStatus.STOPPED, TrackRecordingState.getInstance().mStatus);
        TracksFile exported = TracksFileParser.parseTracksFile(exportDir.listFiles((dir, name) -> name.endsWith(".gpx"))[0].getPath());
        assertEquals("Spring walk", exported.mTracks.get(0).mName);
        assertEquals("Spring", exported.mWaypoints.get(0).mName);
    }

    @Test
    public void addsAWaypointAtTheCrosshairToAnOpenedFile() throws Exception {
        MainActivity activity = openTrackFile();

        activity.onNavigationDrawerItemSelected(null, 6); // Create/Edit
        // The waypoint will be placed at the camera target, 48.2, 17.2.
        moveCamera(activity, 48.2, 17.2);
        activity.findViewById(R.id.imageViewCustomPolylineAddWaypoint).performClick();
        // Where to: the opened file comes first, before the created tracks
        latestDialog().getListView().performItemClick(null, 0, 0);
        idle();
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(AddWaypointDialogFragment.TAG_ADD_WAYPOINT);
        AlertDialog dialog = (AlertDialog) fragment.getDialog();
        // The name field comes prefilled; it is replaced before saving.
        assertEquals("Waypoint 1", ((EditText) dialog.findViewById(R.id.editTextWaypointName)).getText().toString());
        ((EditText) dialog.findViewById(R.id.editTextWaypointName)).setText("Bridge");
        // Opens the symbol chooser so that its first item can be picked.
        dialog.findViewById(R.id.relativeLayoutWaypointIcon).performClick();
        AppStart.clickPopupItem(0); // The default symbol, listed first
        clickButton(dialog, DialogInterface.BUTTON_POSITIVE);

        TracksFile tracksFile = OpenedState.getInstance().getTracksFiles().mTracksFiles.get(0);
        assertEquals(1, tracksFile.mWaypoints.size());
        Waypoint waypoint = tracksFile.mWaypoints.get(0);
        assertEquals("Bridge", waypoint.mName);
        assertEquals("default", waypoint.mSymbol);
        assertEquals(new LatLng(48.2, 17.2), waypoint.mLatLng);
        // The file's mWaypointsAddedDeleted flag must be on after the addition.
        assertTrue(tracksFile.mWaypointsAddedDeleted);
    }

    @Test
    public void searchFindsALoadedTrackByNameAndMovesTheMapToIt() throws Exception {
        // The user put the search button on the toolbar in place of the menu one
        List<Integer> toolbarActionButtons = AppSettings.getInstance().mToolbarActionButtons;
        // The last configured button is replaced with search before the screen starts, so the
        // toolbar is built with the search button in it.
        toolbarActionButtons.set(toolbarActionButtons.size() - 1, ToolbarActionButtonBase.ACTION_ID_SEARCH);
        MainActivity activity = openTrackFile();
        // The camera is moved far from the track first, so the final bounds check proves that the
        // result click moved it.
        moveCamera(activity, 10.0, 10.0);

        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbarActionbar)).getMenu();
        String searchTitle = activity.getString(R.string.main_activity_menu_search);
        // Items are matched by title; contentEquals is used because getTitle returns a
        // CharSequence.
        for (int i = 0; i < menu.size(); i++) {
            if (searchTitle.contentEquals(menu.getItem(i).getTitle())) {
                activity.onOptionsItemSelected(menu.getItem(i));
            }
        }
        AlertDialog input = latestDialog();
        // The first EditText in the dialog's view tree is the query. The lowercase text must still
        // find the single track named Morning ride, as the count of 1 below checks.
        findViews(input.getWindow().getDecorView(), EditText.class).get(0).setText("morning");
        clickButton(input, DialogInterface.BUTTON_POSITIVE);

        SearchResultsFragment results = (SearchResultsFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(SearchResultsFragment.TAG_DIALOG_SEARCH_RESULTS);
        ListView list = results.getView().findViewById(android.R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        // Clicking the only result must bring the camera inside the bounds of that track's points.
        list.performItemClick(null, 0, 0);
        idle();

        LatLng target = activity.mMapWrapper.getCameraPosition().target;
        assertTrue(target.toString(), target.latitude >= 48.1 && target.latitude <= 48.12);
        assertTrue(target.toString(), target.longitude >= 17.1 && target.longitude <= 17.11);
    }

    @Test
    public void trackbookLoginAndSynchronizationDrawTheAccountsTrack() throws Exception {
        HostMapping.install();
        // System.nanoTime makes the address differ on every run, so runs do not share an account.
        String email = "main-activity-" + System.nanoTime() + "@example.com";
        addTrackToTrackbookAccount(email, "secret", "Lake loop");
        logInToTrackbook(startMainActivity(), email);

        assertTrue(AppSettings.getInstance().isLoggedInTrackbook());
        Track track = TrackbookState.getInstance().getTracksFiles().mTracksFiles.get(0).mTracks.get(0);
        assertEquals("Lake loop", track.mName);
        // Polylines appear once the synchronized track is drawn, so the test polls until the list
        // exists and is not empty.
        waitFor(() -> track.mPolylines != null && !track.mPolylines.isEmpty());
    }

    @Test
    public void trackbookTrackHasTheStatisticsOfTheSameTrackOpenedFromItsFile() throws Exception {
        HostMapping.install();
        String email = "statistics-" + System.nanoTime() + "@example.com";
        MainActivity activity = openTrackFile();
        // The account receives the very Track parsed from the opened file, so both lists should
        // show the same statistics.
        addTrackToTrackbookAccount(email, "secret", OpenedState.getInstance().getTracksFiles().mTracksFiles.get(0).mTracks.get(0));
        logInToTrackbook(activity, email);

        activity.onNavigationDrawerItemSelected(null, 2); // Tracks/routes info
        TrackListActivity list = AppStart.startNext(activity, TrackListActivity.class);
        // Child 1 of the opened list is its first track row, with child 0 being the file header
        // that the Trackbook list lacks.
        View opened = AppStart.listOf(AppStart.fragment(list, TrackListOpenedFragment.class)).getChildAt(1);
        View trackbook = AppStart.listOf(AppStart.fragment(list, TrackListTrackbookFragment.class)).getChildAt(0); // no file header
        // Length, duration, elevation gain and elevation loss must read the same text in both
        // rows.
        for (int id : new int[] {R.id.textViewLengthValue, R.id.textViewDurationValue, R.id.textViewElevationGainValue, R.id.textViewElevationLossValue}) {
            assertEquals(AppStart.text(opened, id), AppStart.text(trackbook, id));
        }
    }

    //####################################################################################
    // Helpers
    //####################################################################################

    /**
     * Logs in from the drawer's Trackbook dialog and confirms the synchronized items it tells of.
     */
    private static void logInToTrackbook(MainActivity activity, String email) throws Exception {
        activity.onNavigationDrawerItemSelected(null, 1); // Trackbook
        AlertDialog dialog = latestDialog();
        // findViews walks the tree depth first in child order, so the first EditText is the email
        // field and the second is the password field.
        List<EditText> fields = findViews(dialog.getWindow().getDecorView(), EditText.class);
        fields.get(0).setText(email);
        fields.get(1).setText("secret");
        // The login button is found by its text among all Buttons in the dialog's view tree.
        for (Button button : findViews(dialog.getWindow().getDecorView(), Button.class)) {
            if (button.getText().toString().equals(activity.getString(R.string.dialog_button_login))) {
                button.performClick();
            }
        }
        // The dialog tells of the synchronized track
        String tracksShown = String.format(activity.getString(R.string.dialog_trackbook_show_on_map_tracks), 1);
        // Login and synchronization finish in the background; the dialog is ready once one of its
        // checkboxes reads the formatted count of one track.
        waitFor(() -> findViews(dialog.getWindow().getDecorView(), CheckBox.class).stream()
                .anyMatch(checkBox -> checkBox.getText().toString().equals(tracksShown)));
        // Confirms the dialog with the checkbox left as it is.
        clickButton(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    private MainActivity startMainActivity() {
        // setup() takes the activity through create, start, resume and to visible; idle() then
        // runs whatever those steps posted.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    /**
     * Starts the main screen with the test file, as another app hands it over, and waits until it
     * is opened and drawn.
     */
    private MainActivity openTrackFile() throws Exception {
        File file = mFolder.newFile("ride.gpx");
        Files.write(file.toPath(), GPX.getBytes(StandardCharsets.UTF_8));

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(file));
        intent.setClass(mApplication, MainActivity.class);
        // The file URI reaches MainActivity in an ACTION_VIEW intent addressed to that class.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Loading is asynchronous. The wait ends only once one track is counted and its polylines
        // are drawn, since later steps use both.
        waitFor(() -> OpenedState.getInstance().getTracksFiles().getTracksCount() == 1
                && !OpenedState.getInstance().getTracksFiles().mTracksFiles.get(0).mTracks.get(0).mPolylines.isEmpty());
        return activity;
    }

    /**
     * The account gets its track through the service, as another device of the user would send it.
     */
    private void addTrackToTrackbookAccount(String email, String password, String trackName) throws Exception {
        Track track = new Track(trackName);
        // mSegments gets a single entry, 0, before the three points along longitude 17.3 are
        // added.
        track.mSegments.add(0);
        for (double latitude : new double[] {48.3, 48.31, 48.32}) {
            TrackPoint trackPoint = new TrackPoint();
            trackPoint.mLatLng = new LatLng(latitude, 17.3);
            track.mTrackPoints.add(trackPoint);
        }
        addTrackToTrackbookAccount(email, password, track);
    }

    private void addTrackToTrackbookAccount(String email, String password, Track track) throws Exception {
        // Logs in to the service directly with a JSON body of the email and password, to obtain a
        // token for the upload.
        HttpURLConnection connection = (HttpURLConnection) new URL("https://api.service.example/public/login").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream outputStream = connection.getOutputStream()) {
            outputStream.write(("{\"email\":\"" + email + "\",\"password\":\"" + password + "\"}").getBytes(StandardCharsets.UTF_8));
        }
        String response;
        try (InputStream inputStream = connection.getInputStream(); Scanner scanner = new Scanner(inputStream, "UTF-8")) {
            // With the "\A" delimiter the whole body is read as one token; next() throws
            // NoSuchElementException if the body is empty.
            response = scanner.useDelimiter("\\A").next();
        }

        // The whole response is replaced by the value of its "mToken" field. If no such field
        // matches, replaceAll leaves the response unchanged.
        AppSettings.getInstance().mTrackbookJwtToken = response.replaceAll(".*\"mToken\":\"([^\"]+)\".*", "$1").trim();
        // The upload must report success, or the test fails here before any screen is involved.
        assertTrue(TrackbookState.getInstance().uploadToTrackbook(mApplication, track));
        // Only the upload runs with the token set; the token is reset right after it.
        AppSettings.getInstance().mTrackbookJwtToken = "";
    }

    private static void moveCamera(MainActivity activity, double latitude, double longitude) {
        // Zoom 12, tilt 0, bearing 0. idle() lets the map and crosshair react to the move before
        // the next click.
        activity.mMapWrapper.moveCamera(new CameraPosition(new LatLng(latitude, longitude), 12, 0, 0));
        idle();
    }

    private void simulateLocation(double latitude, double longitude, float speed) {
        // Builds a GPS location with 5 m accuracy and the current time and hands it to the shadow
        // LocationManager, which passes it to the registered listeners; idle() then runs what they
        // posted.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5);
        location.setSpeed(speed);
        location.setTime(System.currentTimeMillis());
        LocationManager locationManager = (LocationManager) mApplication.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).simulateLocation(location);
        idle();
    }

    private static AlertDialog latestDialog() {
        // Idles first, so a dialog shown by posted work is already the latest one.
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void clickButton(AlertDialog dialog, int button) {
        // getButton takes a DialogInterface button constant. performClick fires its listener, and
        // idle() runs the effects of that listener.
        dialog.getButton(button).performClick();
        idle();
    }

    /**
     * Pre-order, depth-first search that collects every view of the given type, the root included,
     * in layout order; a view that is not a ViewGroup contributes at most itself.
     */
    private static <T extends View> List<T> findViews(View view, Class<T> type) {
        List<T> views = new ArrayList<>();
        if (type.isInstance(view)) {
            views.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                views.addAll(findViews(((ViewGroup) view).getChildAt(i), type));
            }
        }
        return views;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 400 tries 25 ms apart, about ten seconds. The main looper is idled on each try so
        // that results posted back from background threads are applied.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            idle();
        }
        // Checks the condition once more, so a condition still false after the last try fails the
        // test.
        assertTrue(condition.getAsBoolean());
    }

    private static void idle() {
        // Runs every task queued on the main looper up to the current time.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
