/*
 * Runs the map screen and keeps the map in step with the opened, Trackbook, created and recorded
 * tracks files held in the AppState family of singletons. It turns them into map objects through
 * whichever MapWrapper createMapWrapper made. onPostCreate starts the wrapper, and its success
 * callback runs the startup chain. Until mInitializing is cleared, the requests other screens
 * leave in AppState.mMainActivity wait for handleMainActivityState. File opening and waypoint icon
 * making run in AsyncTasks that hold the activity weakly and hand their results to
 * drawTracksFilesNow on the UI thread. The recording service trades commands and updates with this
 * screen over the application RxBus, subscribed only while the screen is in the foreground.
 */
package com.velsarel.android.app.gpxviewer.activity;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.material.snackbar.Snackbar;
import com.peldelia.android.graphics.MapFragment;
import com.peldelia.pelias.Pelias;
import com.peldelia.pelias.gson.Feature;
import com.peldelia.pelias.gson.Result;
import com.velsarel.android.app.gpxviewer.MainApplication;
import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.bus.RxBus;
import com.velsarel.android.app.gpxviewer.callback.SimpleCallback;
import com.velsarel.android.app.gpxviewer.callback.SimpleCallbackParam;
import com.velsarel.android.app.gpxviewer.callback.UiButtonTouchListener;
import com.velsarel.android.app.gpxviewer.enumeration.AppTheme;
import com.velsarel.android.app.gpxviewer.enumeration.ExportTracksFileType;
import com.velsarel.android.app.gpxviewer.enumeration.TMSMapType;
import com.velsarel.android.app.gpxviewer.enumeration.ThemeType;
import com.velsarel.android.app.gpxviewer.enumeration.TrackGraphXAxis;
import com.velsarel.android.app.gpxviewer.enumeration.TrackRecordingStatus;
import com.velsarel.android.app.gpxviewer.event.TrackRecordingCommandEvent;
import com.velsarel.android.app.gpxviewer.event.TrackRecordingUpdateEvent;
import com.velsarel.android.app.gpxviewer.fragment.AddWaypointDialogFragment;
import com.velsarel.android.app.gpxviewer.fragment.CustomMapFragment;
import com.velsarel.android.app.gpxviewer.fragment.InfoBaseFragment;
import com.velsarel.android.app.gpxviewer.fragment.NavigationDrawerFragment;
import com.velsarel.android.app.gpxviewer.fragment.SearchResultsFragment;
import com.velsarel.android.app.gpxviewer.fragment.TrackInfoFragment;
import com.velsarel.android.app.gpxviewer.model.GlobalTracksFilesIndex;
import com.velsarel.android.app.gpxviewer.model.OfflineMapStyle;
import com.velsarel.android.app.gpxviewer.model.TMSProvider;
import com.velsarel.android.app.gpxviewer.model.ToolbarActionButton;
import com.velsarel.android.app.gpxviewer.model.ToolbarActionButtonBase;
import com.velsarel.android.app.gpxviewer.model.Track;
import com.velsarel.android.app.gpxviewer.model.TrackPoint;
import com.velsarel.android.app.gpxviewer.model.TrackRecordingProfile;
import com.velsarel.android.app.gpxviewer.model.TracksFile;
import com.velsarel.android.app.gpxviewer.model.TracksFiles;
import com.velsarel.android.app.gpxviewer.model.WMSProvider;
import com.velsarel.android.app.gpxviewer.model.Waypoint;
import com.velsarel.android.app.gpxviewer.parser.TracksFileParser;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.AppState;
import com.velsarel.android.app.gpxviewer.preference.CreatedState;
import com.velsarel.android.app.gpxviewer.preference.OpenedState;
import com.velsarel.android.app.gpxviewer.preference.TrackRecordingState;
import com.velsarel.android.app.gpxviewer.preference.TrackbookState;
import com.velsarel.android.app.gpxviewer.preference.Unit;
import com.velsarel.android.app.gpxviewer.service.TrackRecordingService;
import com.velsarel.android.app.gpxviewer.util.Dialog;
import com.velsarel.android.app.gpxviewer.util.DialogBase;
import com.velsarel.android.app.gpxviewer.util.FileSystem;
import com.velsarel.android.app.gpxviewer.util.Graph;
import com.velsarel.android.app.gpxviewer.util.MapMarker;
import com.velsarel.android.app.gpxviewer.util.Network;
import com.velsarel.android.app.gpxviewer.util.Util;
import com.velsarel.android.app.gpxviewer.view.GaugeView;
import com.velsarel.android.app.gpxviewer.wrapper.GoogleMapWrapper;
import com.velsarel.android.app.gpxviewer.wrapper.MapWrapper;
import com.velsarel.android.app.gpxviewer.wrapper.MarkerOptionsWrapper;
import com.velsarel.android.app.gpxviewer.wrapper.MarkerWrapper;
import com.velsarel.android.app.gpxviewer.wrapper.PeldeliaMapWrapper;
import com.velsarel.android.app.gpxviewer.wrapper.PiracyCheckerWrapper;
import com.velsarel.android.app.gpxviewer.wrapper.PolylineOptionsWrapper;
import com.velsarel.android.app.gpxviewer.wrapper.RequestPermissionsWrapper;
import com.velsarel.android.app.gpxviewer.wrapper.TTSWrapper;
import com.velsarel.android.app.gpxviewer.worker.ExportTracksFileTask;
import com.velsarel.android.app.gpxviewer.worker.UploadToTrackbookTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import lecho.lib.hellocharts.listener.LineChartOnValueSelectListener;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.view.LineChartView;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The main screen: a map (the online Google map or the offline Peldelia map) showing the opened
 * tracks, routes and waypoints, a toolbar of configurable action buttons and a navigation drawer.
 *
 * <p>The startup chain (the MainStartup* classes, from MainStartupCallback on) and the follow-GPS
 * callback (MainFollowGPSLocationCallback, with its MainFollowGPS* runnables) are classes of their
 * own in this package.</p>
 */
public class MainActivity extends AppCompatActivity implements NavigationDrawerFragment.OnNavigationDrawerListener,
        SearchResultsFragment.SearchResultsFragmentListener, AddWaypointDialogFragment.AddWaypointDialogListener
{
    // Values of getIntentAction: no openable content, a file (VIEW), one or more shared files
    // (SEND, SEND_MULTIPLE), and a track file on the web (VIEW of an http(s) link), which is
    // downloaded before it is opened.
    public static final int INTENT_ACTION_NONE = 0;
    public static final int INTENT_ACTION_VIEW_FILE = 1;
    public static final int INTENT_ACTION_SEND_FILE = 2;
    public static final int INTENT_ACTION_SEND_FILES = 3;
    /**
     * getIntentAction checks only the scheme. handleIntentAction passes the http(s) link itself to
     * OpenTrackFilesTask, which downloads it into the save directory chosen in
     * executeOpenAndDrawTrackFiles.
     */
    public static final int INTENT_ACTION_VIEW_URL = 4;

    /**
     * Bundle key under which onSaveInstanceState stores a copy of the file browser's opened file
     * paths.
     */
    private static final String ARG_OPENED_FILES = "ARG_OPENED_FILES";

    /**
     * Key AppSettings stores the version code of the app under, each time it saves the settings.
     */
    private static final String SETTINGS_VERSION_CODE = "SETTINGS_VERSION_CODE";

    /**
     * With these tags createMapWrapper finds a map fragment the fragment manager restored after
     * recreation, instead of adding a second one over it.
     */
    private static final String TAG_GOOGLE_MAP = "TAG_GOOGLE_MAP";
    private static final String TAG_PELDELIA_MAP = "TAG_PELDELIA_MAP";

    // Menu item ids of the toolbar action buttons (plus the position in the settings list) and of
    // the items of the "show menu" popup (plus the action id)
    private static final int MENU_ITEM_ID_TOOLBAR = 1000;
    /**
     * Toolbar item ids are 1000 plus the button's position in the settings list; popup ids are
     * 2000 plus the action id. For example, the third configured button gets id 1002, and
     * onOptionsItemSelected subtracts 1000 to get index 2 back.
     */
    private static final int MENU_ITEM_ID_POPUP = 2000;

    // Track polylines lie under the off-track warning (2001) and the custom polylines (3000)
    private static final float TRACK_OUTLINE_Z_INDEX = 999.0f;
    /**
     * The outline sits one z-index below the track line, so the wider white outline shows only as
     * a border around the coloured line.
     */
    private static final float TRACK_Z_INDEX = 1000.0f;
    private static final float WAYPOINT_Z_INDEX = 4.0f;
    /**
     * This width is added on each side: a 5 dp track gets a 5 + 2 * 2 = 9 dp outline polyline
     * below it.
     */
    private static final int TRACK_OUTLINE_WIDTH_DP = 2;
    /**
     * Margin left between the fitted bounds and the map edges in moveCameraToBounds, converted to
     * pixels there.
     */
    private static final int MOVE_CAMERA_PADDING_DP = 40;
    /**
     * Cap in ms for follow-GPS camera animations. Fixes 3000 ms apart animate for 1000 ms; fixes
     * 400 ms apart animate for 400 ms.
     */
    private static final int FOLLOW_GPS_MAX_ANIMATION_DURATION = 1000;

    // OpenWeatherMap legends, parallel to AppSettings.OPENWEATHERMAP_PROVIDERS (clouds,
    // precipitation, pressure, wind, temperature): the values and their colours on the weather
    // tiles, and the units of the values
    private static final float[][] OPENWEATHERMAP_LEGEND_VALUES = {
            {0, 25, 50, 75, 100},
            {0, 0.5f, 1, 10, 140},
            {950, 980, 1010, 1040, 1070},
            {0, 5, 15, 25, 50, 100, 200},
            {-40, -20, 0, 20, 30}
    };
    /**
     * Colours pair element by element with the value rows above, lowest value first.
     * generateOpenWeatherMapLegend reverses them so the highest value is painted on top.
     */
    private static final int[][] OPENWEATHERMAP_LEGEND_COLORS = {
            {0x00FFFFFF, 0x40F7F7FF, 0x80F2F2FF, 0xBFEDEDFF, 0xFFE6E6FF},
            {0x00E1C864, 0x1A7878BE, 0x4D6E6ECD, 0xB35050E1, 0xE61414FF},
            {0xFF0073FF, 0xFF00AAFF, 0xFF4BD0D6, 0xFFFB5515, 0xFFC60000},
            {0x00FFFFFF, 0x66EECECE, 0xB3B364BC, 0xCC3F213B, 0xE6744CAC, 0xFF4600AF, 0xFF0D1126},
            {0xFF821692, 0xFF208CEC, 0xFF23DDDD, 0xFFFFF028, 0xFFFC8014}
    };
    /**
     * Indexed by the OpenWeatherMap provider id, like both tables above.
     * canShowOpenWeatherMapLegend and generateOpenWeatherMapLegend keep the id within their
     * length.
     */
    private static final String[] OPENWEATHERMAP_LEGEND_UNITS = {"%", "mm", "hPa", "m/s", "\u00B0C"};

    /**
     * Made by createMapWrapper and replaced whenever the map switches between online and offline,
     * so the field is read anew each time rather than kept.
     */
    MapWrapper mMapWrapper = null;

    /**
     * Receives the permission results forwarded from onRequestPermissionsResult and calls the
     * listeners it was given when it asked.
     */
    RequestPermissionsWrapper mRequestPermissionsWrapper = new RequestPermissionsWrapper();

    /**
     * Run first when the location permission is granted (or was granted already) at startup.
     */
    RequestPermissionsWrapper.OnPermissionListener accessLocationGrantedListenerStartup = this::onAccessLocationGranted;

    /**
     * Run first when the location permission is denied at startup.
     */
    RequestPermissionsWrapper.OnPermissionListener accessLocationDeniedListenerStartup = this::onAccessLocationDenied;

    private Toolbar mToolbar = null;
    private NavigationDrawerFragment mNavigationDrawerFragment = null;
    private PiracyCheckerWrapper mPiracyCheckerWrapper = null;
    /**
     * Made once in onCreate and handed to every map wrapper that starts location updates, before
     * and after a map switch.
     */
    private FollowGPSLocationChangedCallback mFollowGPSLocationChangedCallback = null;
    /**
     * The latest file-opening task. It is cancelled when replaced or on destroy, and the task sets
     * it back to null when it finishes while it is still the current one.
     */
    private OpenTrackFilesTask mOpenTrackFilesTask = null;

    /**
     * Kept for the startup chain, which receives it in onPostCreate.
     */
    private Bundle mSavedInstanceState = null;
    /**
     * Version code from the previous run, read before this run saves the settings again; 0 on a
     * first install.
     */
    private int mPreviousAppVersionCode = 0;

    // Track shown by the previous/next track buttons, null for all tracks
    private GlobalTracksFilesIndex mShowingTrack = null;
    // Track loaded into the custom polyline of the create/edit mode
    private Track mEditingTrack = null;

    /**
     * Stays true until setInitializing(false) runs. The map's failure callback calls it, and
     * invokeSetInitializing makes it available to the startup chain. While it is true, onResume
     * and onActivityResult leave the shared state to the chain.
     */
    private boolean mInitializing = true;
    // The map has its type set and takes map objects
    private boolean mMapReady = false;
    // Tracks files were opened before the map was ready
    private boolean mDrawWhenMapReady = false;
    /**
     * True between onResume and onPause.
     */
    private boolean mIsActivityInForeground = false;
    /**
     * The chart's touch listener sets it on ACTION_DOWN and clears it on UP or CANCEL; hideGraph
     * clears it too.
     */
    private boolean mIsTouchingGraph = false;
    /**
     * Held only in this instance, so each new activity starts with the legend allowed.
     * toggleLegend flips it.
     */
    private boolean mShowOpenWeatherMapLegend = true;

    // Events of the recording service, received while this screen is in the foreground
    private final CompositeDisposable mCompositeDisposable = new CompositeDisposable();
    // Speaks the off-track warning and the waypoint notification
    private final TTSWrapper mTTSWrapper = new TTSWrapper();
    // Waypoint near the location that the waypoint notification tells of
    private Waypoint mNotifiedWaypoint = null;
    /**
     * The waypoint notice currently on screen, or null when none is shown.
     */
    private Snackbar mWaypointNotificationSnackbar = null;


    /**
     * Location callback of the follow-GPS mode; the map wrapper calls it with every fix.
     */
    public abstract class FollowGPSLocationChangedCallback implements SimpleCallbackParam<Location>
    {
        /**
         * A cooldown pauses the camera moves and moves the camera back to the location after it.
         */
        public abstract void setUpdateCameraCooldownEnabled(boolean enabled);

        public abstract void setUpdateCameraCooldownEnabled(long currentMillis, boolean enabled);

        /**
         * updateInterval is the time from the previous camera move in ms, -1 for the first move.
         */
        public abstract void updateCameraFollowGPS(Location location, int updateInterval);

        public abstract void updateCameraFollowGPS(Location location, long startMillis, int updateInterval);
    }


    @Override
    public void attachBaseContext(Context context)
    {
        super.attachBaseContext(context);

        // Set selected app language
        MainApplication.setLanguage(this, context);
    }


////////////////////////////////////////////////////////////////////////////////////////////
// Activity lifecycle


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Read before anything saves the settings, which stores the current version code; 0 means
        // a first install.
        mPreviousAppVersionCode = PreferenceManager.getDefaultSharedPreferences(this).getInt(SETTINGS_VERSION_CODE, 0);
        mSavedInstanceState = savedInstanceState;

        super.onCreate(savedInstanceState);

        // Set selected theme
        setTheme(AppSettings.getInstance().getThemeId(AppTheme.APP_BASE));

        // Set layout
        setContentView(R.layout.activity_main);

        // The recording service keeps the recording state while this activity is alive
        TrackRecordingState.getInstance().mMainActivityRunning = true;

        // Made before the map wrapper and the startup chain, because onAccessLocationGranted and
        // setFollowGPS hand it to the wrapper.
        mFollowGPSLocationChangedCallback = new MainFollowGPSLocationCallback(this);

        mToolbar = findViewById(R.id.toolbarActionbar);
        setSupportActionBar(mToolbar);

        // The drawer fragment comes from the layout, so it exists right after setContentView.
        mNavigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigationDrawer);
        mNavigationDrawerFragment.setUp(mToolbar);

        // Both listeners call methods that read mMapWrapper at click time, so they keep working
        // after a map switch replaces the wrapper.
        findViewById(R.id.imageViewFollowGPS).setOnClickListener(v -> toggleFollowGPS());
        findViewById(R.id.imageViewMyLocation).setOnClickListener(v -> moveCameraToLastLocation());

        LineChartView chart = findViewById(R.id.graph);
        // Touching a value on the graph moves the map's selection marker to that place (see
        // GraphValueSelectListener).
        chart.setOnValueTouchListener(new GraphValueSelectListener());
        chart.setOnTouchListener((v, event) ->
        {
            // Camera moves of the follow-GPS mode wait while the graph is touched
            if (event.getAction() == MotionEvent.ACTION_DOWN)
                mIsTouchingGraph = true;
            else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
                mIsTouchingGraph = false;

            // The event is not consumed, so the chart still handles the touch and value selection
            // keeps working.
            return false;
        });

        // The map fragment must exist before onPostCreate calls mMapWrapper.init on it.
        createMapWrapper();
        // The button listeners are set once here; setViewsPositions later only shows or hides the
        // buttons.
        setUpCustomPolylineButtons();

        // A recording that was running when the app was closed goes on
        if (TrackRecordingState.getInstance().mStatus != TrackRecordingStatus.STOPPED)
        {
            // Turning the recording mode on keeps the recorded tracks drawn through
            // updateRecordedTracksOnMap. The service is started again so the recording goes on.
            AppSettings.getInstance().mTrackRecording = true;
            startService(new Intent(this, TrackRecordingService.class));
        }

        // License check (its callback shows a blocking dialog on an error)
        mPiracyCheckerWrapper = new PiracyCheckerWrapper(this);
        mPiracyCheckerWrapper.check();
    }


    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);

        // The map fragment has its view from onStart on, which the wrappers need. The startup
        // chain continues when the map is ready (the wrappers take failure, then success).
        mMapWrapper.init(() -> setInitializing(false), new MainStartupCallback(this, mSavedInstanceState, mPreviousAppVersionCode));
    }


    @Override
    public void onResume()
    {
        super.onResume();

        mIsActivityInForeground = true;

        // Set window mode
        Util.setWindowMode(this);

        // In the foreground the map gets fixes directly. The alarm updates run only from onPause
        // on, and only while follow GPS is on.
        mMapWrapper.stopLocationAlarmManagerUpdates();

        // Sticky commands of the recording notification wait here until this screen shows
        subscribeRxBus();

        // The changes other screens asked for are applied once the startup is over
        if (!mInitializing)
            handleMainActivityState();
    }


    @Override
    public void onPause()
    {
        super.onPause();

        mIsActivityInForeground = false;

        // clear() disposes the subscriptions but keeps the container usable, so the next onResume
        // can subscribe again.
        mCompositeDisposable.clear();

        // The camera is stored before saveSettings below, so the saved settings include it.
        saveCameraPosition();

        // The alarm keeps the location updates of the follow-GPS mode going in the background
        if (AppSettings.getInstance().mFollowGPSPosition)
            mMapWrapper.startLocationAlarmManagerUpdates();

        // Save app settings and state
        AppSettings.getInstance().saveSettings(null);
        AppState.getInstance().saveState();
    }


    @Override
    public void onDestroy()
    {
        // cancel(false) lets the file being read finish. doInBackground stops before the next
        // source, and onCancelled runs instead of onPostExecute, so nothing is drawn on the
        // destroyed screen.
        if (mOpenTrackFilesTask != null)
            mOpenTrackFilesTask.cancel(false);

        mPiracyCheckerWrapper.destroy();
        mTTSWrapper.deinit();

        // The map goes with this activity, and so do the map objects the tracks refer to
        AppState.getInstance().getAllTracksFiles().clearMapResourcesOnlyNull();
        TrackbookState.getInstance().getTracksFiles().clearMapResourcesOnlyNull();
        TrackRecordingState.getInstance().getTracksFiles().clearMapResourcesOnlyNull();

        // The location alarm is stopped before the wrapper is torn down, in the same order as
        // switchMapWrapper.
        mMapWrapper.stopLocationAlarmManagerUpdates();
        mMapWrapper.deinit(false);
        mMapWrapper.cleanup();

        TrackRecordingState.getInstance().mMainActivityRunning = false;

        // Without a running recording service nothing needs the recording state any more
        if (!TrackRecordingState.getInstance().mTrackRecordingServiceRunning)
            TrackRecordingState.destroyInstance();

        super.onDestroy();
    }


    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Copied into an ArrayList, the type putStringArrayList takes.
        outState.putStringArrayList(ARG_OPENED_FILES, new ArrayList<>(AppState.getInstance().mFileBrowserActivity.mOpenedFiles));
    }


    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        // After setIntent, getIntent returns this intent instead of the one the activity was
        // started with.
        setIntent(intent);

        // A web link is not a file on the device, so canOpenFilesFromIntent leaves it out and it
        // is checked here on its own.
        if (canOpenFilesFromIntent(intent) || getIntentAction(intent) == INTENT_ACTION_VIEW_URL)
            handleIntentAction(intent);
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        // Set selected app language
        MainApplication.setLanguage(this, this.getBaseContext());
    }


    @Override
    public void onBackPressed()
    {
        View relativeLayoutGraph = findViewById(R.id.relativeLayoutGraph);

        // Back closes the drawer first, then the graph, and only after that closes the app, asking
        // first when the setting says so.
        if (mNavigationDrawerFragment.isDrawerOpen())
            mNavigationDrawerFragment.closeDrawer();
        else if (relativeLayoutGraph.getVisibility() == View.VISIBLE)
            hideGraph();
        else if (AppSettings.getInstance().mShowCloseConfirmation)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.dialog_confirm_close_app);
            builder.setPositiveButton(R.string.dialog_button_yes, (dialog, which) -> finish());
            builder.setNegativeButton(R.string.dialog_button_no, null);
            builder.show();
        }
        else
            finish();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Volume buttons zoom the map when the settings say so
        if (AppSettings.getInstance().mVolumeButtonsAsZoom &&
                (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN))
        {
            CameraPosition cameraPosition = mMapWrapper.getCameraPosition();

            if (cameraPosition != null)
            {
                // One zoom level per press: 12.4 becomes 13.4 with volume up and 11.4 with volume
                // down.
                float zoom = cameraPosition.zoom + (keyCode == KeyEvent.KEYCODE_VOLUME_UP ? 1 : -1);
                mMapWrapper.animateCamera(new CameraPosition(cameraPosition.target, zoom, cameraPosition.tilt, cameraPosition.bearing),
                        MapWrapper.VOLUME_BUTTON_ZOOM_ANIMATION_DURATION_MILLIS, false, null, null);
            }

            // Returning true consumes the key, so the system volume does not change. This also
            // happens when there is no camera position yet.
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The wrapper matches the request code with the listeners it registered when it asked.
        mRequestPermissionsWrapper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode)
        {
            case AppState.REQUEST_CODE_OPEN_FILE:
                if (resultCode == RESULT_OK && data != null)
                {
                    ArrayList<String> filePaths = data.getStringArrayListExtra(FileBrowserActivity.EXTRA_FILE_PATHS);

                    // A path may be a URL of the file browser's download dialog, with its login
                    if (filePaths != null && filePaths.size() > 0)
                        executeOpenAndDrawTrackFiles(filePaths, true,
                                data.getBooleanExtra(FileBrowserActivity.EXTRA_DONT_CLOSE_OPENED_FILES, false),
                                AppSettings.getInstance().mMoveToTrack,
                                data.getStringExtra(FileBrowserActivity.EXTRA_AUTH_USERNAME),
                                data.getStringExtra(FileBrowserActivity.EXTRA_AUTH_PASSWORD));
                }

                // While the startup is running, its chain clears the flag the file browser set
                if (!mInitializing)
                    AppState.getInstance().mFileBrowserActivity.mOpeningFiles = false;
                break;

            case AppState.REQUEST_CODE_OPEN_FILE_EXTERNAL:
                if (resultCode == RESULT_OK && data != null)
                {
                    ArrayList<String> uris = new ArrayList<>();
                    // With several picks the system picker puts them in ClipData; a single pick
                    // may come only in getData().
                    ClipData clipData = data.getClipData();

                    if (clipData != null)
                    {
                        for (int i = 0; i < clipData.getItemCount(); i++)
                            uris.add(clipData.getItemAt(i).getUri().toString());
                    }
                    else if (data.getData() != null)
                        uris.add(data.getData().toString());

                    // There is no file browser result here, so whether the picked files join the
                    // opened ones follows the file browser's setting.
                    if (uris.size() > 0)
                        executeOpenAndDrawTrackFiles(uris, true, AppSettings.getInstance().mFileBrowserDontCloseOpenedFiles,
                                AppSettings.getInstance().mMoveToTrack);
                }
                break;

            case AppState.REQUEST_CODE_SHOW_TRACK_LIST:
            case AppState.REQUEST_CODE_SHOW_TRACK:
            case AppState.REQUEST_CODE_SHOW_WAYPOINT_LIST:
            case AppState.REQUEST_CODE_SHOW_WAYPOINT:
                // Every list and info screen reports back through the same EXTRA_ACTION handling.
                if (resultCode == RESULT_OK && data != null)
                    handleReturnedAction(data);
                break;

            case AppState.REQUEST_CODE_CHECK_TTS_DATA:
                // The result of the text-to-speech data check goes to the TTS wrapper.
                TTSWrapper.onActivityResult(this, requestCode, resultCode, data);
                break;

            case AppState.REQUEST_CODE_ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION_SAVE_SCREENSHOT:
                // The result code of the permission screen is not used; the granted permission
                // itself is checked, and nothing is saved without it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && Environment.isExternalStorageManager())
                    saveMapScreenshot();
                break;

            case AppState.REQUEST_CODE_TAKE_WAYPOINT_PHOTO:
                // The add-waypoint dialog started the camera through this activity
                Fragment fragment = getSupportFragmentManager().findFragmentByTag(AddWaypointDialogFragment.TAG_ADD_WAYPOINT);
                // When no fragment has that tag, the photo result is dropped.
                if (fragment != null)
                    fragment.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }


////////////////////////////////////////////////////////////////////////////////////////////
// Startup chain (MainStartup* classes)


    /**
     * Places the toolbar, the drawer, the on-map views and the map padding by the settings.
     */
    void setViewsPositions()
    {
        AppSettings settings = AppSettings.getInstance();

        mToolbar.setVisibility(settings.mShowToolbar ? View.VISIBLE : View.GONE);

        // A height of WRAP_CONTENT (-2) or MATCH_PARENT (-1) is negative, so the measured height
        // is used instead; it is 0 before the first layout.
        int toolbarHeight = settings.mShowToolbar ? mToolbar.getLayoutParams().height : 0;
        if (toolbarHeight < 0)
            toolbarHeight = mToolbar.getHeight();

        // The drawer opens below the toolbar, so its toggle stays visible
        mNavigationDrawerFragment.setMargin(toolbarHeight);

        View relativeLayoutGraph = findViewById(R.id.relativeLayoutGraph);
        // The graph's height comes from its layout params while it is visible, otherwise 0. For
        // example, a 56 px toolbar and a 200 px graph give the map padding Rect(0, 56, 0, 200).
        int graphHeight = relativeLayoutGraph.getVisibility() == View.VISIBLE ? relativeLayoutGraph.getLayoutParams().height : 0;

        // The map centre and its own buttons keep clear of the toolbar and the graph
        mMapWrapper.setPadding(new Rect(0, toolbarHeight, 0, graphHeight));

        // The crosshair shows in the create/edit and measure modes even when the crosshair setting
        // is off.
        findViewById(R.id.relativeLayoutCrosshair).setVisibility(settings.mShowCrosshairs || settings.mCreateEdit || settings.mMeasure ? View.VISIBLE : View.GONE);
        findViewById(R.id.linearLayoutCustomPolylineButtons).setVisibility(settings.mCreateEdit || settings.mMeasure ? View.VISIBLE : View.GONE);
        // Adding waypoints and saving belong only to create/edit. Measure keeps the add, delete
        // and clear buttons.
        findViewById(R.id.imageViewCustomPolylineAddWaypoint).setVisibility(settings.mCreateEdit ? View.VISIBLE : View.GONE);
        findViewById(R.id.imageViewCustomPolylineSave).setVisibility(settings.mCreateEdit ? View.VISIBLE : View.GONE);
        findViewById(R.id.imageViewFollowGPS).setVisibility(settings.mShowFollowGPSButton ? View.VISIBLE : View.GONE);

        // Called on every repositioning, so the follow-GPS button colour also follows setting
        // changes made elsewhere.
        updateFollowGPSButton();
    }

    /**
     * Sets the map type. The online map updates its base tiles (TMS), the WMS layer and the
     * OpenWeatherMap layer as asked; the offline map loads its style when the base map is asked
     * for. onFinished is called once, also when the map is not ready.
     */
    void updateMapType(boolean updateTMS, boolean updateWMS, boolean updateOpenweathermap, SimpleCallback onFinished)
    {
        // On the offline map only updateTMS matters; the WMS and weather flags are not used.
        if (mMapWrapper instanceof PeldeliaMapWrapper)
        {
            if (updateTMS)
            {
                // A new style drops every map object, so the tracks are removed first and drawn
                // again when the style is loaded.
                hideGraph();
                // Map objects are removed before the style changes, and onMapTypeUpdated(true)
                // then draws every tracks file again.
                clearAllTracksFilesMapResources();

                // Both legend callbacks are null here; the finishing callback reports that the map
                // objects were dropped.
                mMapWrapper.updateMapType(AppSettings.getInstance().mOfflineMap, true, true, null, null,
                        () -> onMapTypeUpdated(true, onFinished));
            }
            else
                onMapTypeUpdated(false, onFinished);
        }
        else
        {
            // The online wrapper reloads only the layers asked for. It gets the legend callbacks,
            // and its finish passes false because the tracks stay on the map.
            mMapWrapper.updateMapType(updateTMS, updateWMS, updateOpenweathermap,
                    this::onOpenWeatherMapLoaded, this::hideOpenWeatherMapLegend,
                    () -> onMapTypeUpdated(false, onFinished));
        }
    }

    /**
     * Startup step run when the app has not been updated since the last run.
     */
    void onInit(SimpleCallback onInitFinished)
    {
        // Adds no step of its own; the chain goes on at once.
        onInitFinished.call();
    }

    /**
     * Last step of the startup.
     */
    void onInitAfterUpdate()
    {
        // Last step: the views are placed for the loaded settings, then the drawer items and the
        // toolbar menu are rebuilt.
        setViewsPositions();
        refreshUi();
    }

    /**
     * Draws the tracks files of this flavour of the app: the created tracks, and the recorded
     * ones while their mode is on.
     */
    void drawFlavorSpecificTracks(SimpleCallback onDrawn)
    {
        drawTracksFiles(AppState.getInstance().getLocalTracksFiles().mTracksFiles, false, onDrawn);
    }

    /**
     * First-run introduction: the navigation drawer opens to show what the app offers.
     */
    void showFirstLaunchShowcase()
    {
        mNavigationDrawerFragment.openDrawer();
    }

    /**
     * These static invoke* bridges let classes of this package, such as the startup chain and the
     * follow-GPS runnables, call the private methods below. Each passes its arguments through
     * unchanged.
     */
    static void invokeSetFollowGPS(MainActivity activity, boolean enabled)
    {
        activity.setFollowGPS(enabled);
    }

    static void invokeResetSpeed(MainActivity activity)
    {
        activity.resetSpeed();
    }

    static void invokeResetElevation(MainActivity activity)
    {
        activity.resetElevation();
    }

    static void invokeSetInitializing(MainActivity activity, boolean initializing)
    {
        activity.setInitializing(initializing);
    }

    static void invokeCheckOffTrack(MainActivity activity, Location location)
    {
        activity.checkOffTrack(location);
    }

    static void invokeUpdateMyLocation(MainActivity activity, Location location)
    {
        activity.updateMyLocation(location);
    }

    static void invokeMoveCameraFollowGPS(MainActivity activity, Location location, boolean rotateMap, int updateInterval)
    {
        activity.moveCameraFollowGPS(location, rotateMap, updateInterval);
    }

    static void invokeRotateCameraFollowGPS(MainActivity activity, int updateInterval)
    {
        activity.rotateCameraFollowGPS(updateInterval);
    }

    private void setInitializing(boolean initializing)
    {
        // setInitializing is also the failure callback given to the map wrapper in onPostCreate.
        mInitializing = initializing;

        // Changes asked for while the startup was running are applied now
        if (!initializing)
            handleMainActivityState();
    }


////////////////////////////////////////////////////////////////////////////////////////////
// Intents


    /**
     * Classifies an intent the activity was started with (INTENT_ACTION_*).
     */
    public static int getIntentAction(Intent intent)
    {
        // No intent or no action means nothing to open.
        if (intent == null || intent.getAction() == null)
            return INTENT_ACTION_NONE;

        switch (intent.getAction())
        {
            case Intent.ACTION_VIEW:
                Uri uri = intent.getData();

                // A URI without a scheme is not opened from a VIEW intent.
                if (uri == null || uri.getScheme() == null)
                    return INTENT_ACTION_NONE;

                // Locale.US keeps lowercasing from changing letters under locales such as Turkish,
                // so "FILE" still matches "file".
                String scheme = uri.getScheme().toLowerCase(Locale.US);

                if (scheme.equals("file") || scheme.equals("content"))
                    return INTENT_ACTION_VIEW_FILE;

                if (scheme.equals("http") || scheme.equals("https"))
                    return INTENT_ACTION_VIEW_URL;

                return INTENT_ACTION_NONE;

            case Intent.ACTION_SEND:
                // A SEND without a stream, such as shared plain text, is not a file.
                return intent.getParcelableExtra(Intent.EXTRA_STREAM) != null ? INTENT_ACTION_SEND_FILE : INTENT_ACTION_NONE;

            case Intent.ACTION_SEND_MULTIPLE:
                ArrayList<Uri> uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                // An empty stream list counts as no files.
                return uris != null && uris.size() > 0 ? INTENT_ACTION_SEND_FILES : INTENT_ACTION_NONE;

            default:
                return INTENT_ACTION_NONE;
        }
    }

    /**
     * Whether the intent carries files on the device to open.
     */
    public boolean canOpenFilesFromIntent(Intent intent)
    {
        int action = getIntentAction(intent);

        return action == INTENT_ACTION_VIEW_FILE || action == INTENT_ACTION_SEND_FILE || action == INTENT_ACTION_SEND_FILES;
    }

    /**
     * Opens the files (or the downloaded web file) of the intent instead of the opened ones.
     */
    void handleIntentAction(Intent intent)
    {
        // Each case adds its URI as a string, and OpenTrackFilesTask turns it into a local path.
        ArrayList<String> sources = new ArrayList<>();

        switch (getIntentAction(intent))
        {
            case INTENT_ACTION_VIEW_FILE:
            case INTENT_ACTION_VIEW_URL:
                // For a web link the URL itself is passed on, and the open task downloads it.
                sources.add(intent.getData().toString());
                break;

            case INTENT_ACTION_SEND_FILE:
                sources.add(intent.getParcelableExtra(Intent.EXTRA_STREAM).toString());
                break;

            case INTENT_ACTION_SEND_FILES:
                ArrayList<Uri> uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                for (Uri uri : uris)
                    sources.add(uri.toString());
                break;
        }

        // Intent files replace the opened ones (addToOpenedFiles false), are read from the cache
        // when possible, and the camera moves to them.
        if (sources.size() > 0)
            executeOpenAndDrawTrackFiles(sources, true, false, true);
    }

    /**
     * Handles what a list or info screen asks for when it closes (EXTRA_ACTION).
     */
    private void handleReturnedAction(Intent data)
    {
        // An intent without EXTRA_ACTION gets -1, which no case matches.
        switch (data.getIntExtra("EXTRA_ACTION", -1))
        {
            case 100: // Show a track or a waypoint on the map
                // A track index wins over a waypoint index when both are present.
                if (data.hasExtra("EXTRA_TRACK_INDEX"))
                    showTrack(GlobalTracksFilesIndex.fromString(data.getStringExtra("EXTRA_TRACK_INDEX")));
                else if (data.hasExtra("EXTRA_WAYPOINT_INDEX"))
                    showWaypoint(GlobalTracksFilesIndex.fromString(data.getStringExtra("EXTRA_WAYPOINT_INDEX")));
                break;

            case TrackInfoFragment.VALUE_EXTRA_ACTION_TOGGLE_TRACK_RECORDING: // Toggle the track recording
                toggleTrackRecording();
                break;

            case InfoBaseFragment.VALUE_EXTRA_ACTION_SHOW_PANORAMIO_PHOTO: // Show a photo place
                showPhotoMarker(data.getStringExtra("EXTRA_PANORAMIO_PHOTO_TITLE"),
                        data.getDoubleExtra("EXTRA_PANORAMIO_PHOTO_LAT", 0), data.getDoubleExtra("EXTRA_PANORAMIO_PHOTO_LNG", 0));
                break;

            case InfoBaseFragment.VALUE_EXTRA_ACTION_SHOW_FILE_BROWSER: // Open files (in the file browser, at the given file)
                openFiles(data.getStringExtra("EXTRA_FILE_PATH"));
                break;

            case InfoBaseFragment.VALUE_EXTRA_ACTION_CLOSE_FILES: // Close the opened files
                closeOpenedFiles();
                break;
        }
    }


////////////////////////////////////////////////////////////////////////////////////////////
// Opening and closing files


    /**
     * Opens the track files (paths, or content, file and web URIs) in the background, then draws
     * them. useCache takes a file from its cache when the cache still fits the settings, and keeps
     * the files opened already; otherwise every file is read again. addToOpenedFiles adds the
     * files to the opened ones instead of replacing them. moveCamera shows the opened files.
     */
    void executeOpenAndDrawTrackFiles(ArrayList<String> filePaths, boolean useCache, boolean addToOpenedFiles, boolean moveCamera)
    {
        // Downloads started here use no login.
        executeOpenAndDrawTrackFiles(filePaths, useCache, addToOpenedFiles, moveCamera, null, null);
    }

    private void executeOpenAndDrawTrackFiles(ArrayList<String> filePaths, boolean useCache, boolean addToOpenedFiles, boolean moveCamera,
                                              String authUsername, String authPassword)
    {
        // New files to open replace the ones still being opened
        if (!addToOpenedFiles && mOpenTrackFilesTask != null)
            mOpenTrackFilesTask.cancel(false);

        // Path-to-file map of the files open now; the task reuses an entry instead of reading that
        // file again. With useCache off the map stays empty and every file is parsed anew.
        HashMap<String, TracksFile> openedTracksFiles = new HashMap<>();

        if (useCache)
        {
            for (TracksFile tracksFile : OpenedState.getInstance().getTracksFiles().mTracksFiles)
                openedTracksFiles.put(tracksFile.mFilePath, tracksFile);
        }

        // Downloads and copies of shared content go to the tracks directory, or to the app's
        // external files directory when no directories are set.
        String saveDirPath = AppSettings.getInstance().isDirsSet() ? AppSettings.getInstance().mTracksDir : FileSystem.getExternalFilesDir(this, null);

        // The path list is copied for the background thread. The field then points to this task.
        // An earlier task, when not cancelled above, runs to its end, and its onPostExecute clears
        // the field only if the field still holds that task.
        mOpenTrackFilesTask = new OpenTrackFilesTask(this, new ArrayList<>(filePaths), openedTracksFiles, useCache, addToOpenedFiles,
                moveCamera, authUsername, authPassword, saveDirPath);
        mOpenTrackFilesTask.execute();
    }

    /**
     * Takes the files an OpenTrackFilesTask has read into the opened files and draws them.
     */
    private void onTrackFilesOpened(OpenTrackFilesTask task)
    {
        TracksFiles openedTracksFiles = OpenedState.getInstance().getTracksFiles();
        ArrayList<TracksFile> newTracksFiles = new ArrayList<>();
        ArrayList<String> newFilePaths = new ArrayList<>();

        // When replacing, the old files' map objects are removed before the list is swapped. The
        // shown-track index, which pointed into them, is reset.
        if (!task.mAddToOpenedFiles)
        {
            for (TracksFile tracksFile : openedTracksFiles.mTracksFiles)
                tracksFile.clearMapResources(mMapWrapper);

            openedTracksFiles.mTracksFiles = new ArrayList<>();
            mShowingTrack = null;
        }

        for (TracksFile tracksFile : task.mTracksFiles)
        {
            // A path already among the opened files is skipped, and the first copy stays. Examples
            // are the same file picked twice, or a file added while it is already open.
            if (openedTracksFiles.getTracksFileForFilePath(tracksFile.mFilePath) == null)
            {
                openedTracksFiles.mTracksFiles.add(tracksFile);
                newTracksFiles.add(tracksFile);
                newFilePaths.add(tracksFile.mFilePath);
            }
        }

        // Only the new paths go to the file browser's list, appended or replacing it as the task
        // was asked.
        AppState.getInstance().mFileBrowserActivity.setOpenedFiles(newFilePaths, task.mAddToOpenedFiles);

        // Tracks without a name get the file's name or a numbered default one
        openedTracksFiles.fixTrackNames(this);

        // A graph whose track no longer belongs to any loaded tracks file is hidden.
        Track graphTrack = mMapWrapper.getShowingGraphTrack();
        if (graphTrack != null && AppState.getInstance().getAllTracksFiles().getTrackIndex(graphTrack) == null)
            hideGraph();

        // Only the new files are drawn; files kept from before keep their map objects.
        drawTracksFilesNow(newTracksFiles, task.mWaypointBitmaps);

        // The camera moves only when something new was opened.
        if (task.mMoveCamera && newTracksFiles.size() > 0)
            moveCameraToTracksFiles(newTracksFiles);

        // The names of failed files are listed one per line in a single dialog, after the others
        // are drawn.
        if (task.mFailedFiles.size() > 0)
            Dialog.showOkDialog(this, String.format(getString(R.string.dialog_failure_open_files), TextUtils.join("\n", task.mFailedFiles)));

        refreshUi();
    }

    /**
     * Starts the file browser (request AppState.REQUEST_CODE_OPEN_FILE), at showFilePath when it
     * is given, or the file picker of the system when the settings say so (request
     * AppState.REQUEST_CODE_OPEN_FILE_EXTERNAL).
     */
    private void openFiles(String showFilePath)
    {
        // This check comes first, for the system picker as well as the built-in browser.
        if (!canOpenOrCloseFiles())
        {
            Dialog.showOkDialog(this, R.string.dialog_cannot_show_hide_tracks_create_edit);
            return;
        }

        // The system picker is used only when no file is to be shown; a file to show goes to the
        // built-in browser through EXTRA_SHOW_FILE_PATH.
        if (AppSettings.getInstance().mFileBrowserUseExternalBrowser && showFilePath == null)
        {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            // Any MIME type is offered; a file that fails to parse is reported through
            // mFailedFiles.
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);

            try
            {
                startActivityForResult(intent, AppState.REQUEST_CODE_OPEN_FILE_EXTERNAL);
                // Returning here skips the built-in browser.
                return;
            }
            catch (ActivityNotFoundException e)
            {
                // Without a system picker the built-in file browser opens
            }
        }

        Intent intent = new Intent(this, FileBrowserActivity.class);
        if (showFilePath != null)
            intent.putExtra(FileBrowserActivity.EXTRA_SHOW_FILE_PATH, showFilePath);

        startActivityForResult(intent, AppState.REQUEST_CODE_OPEN_FILE);
    }

    private void closeOpenedFiles()
    {
        if (!canOpenOrCloseFiles())
        {
            Dialog.showOkDialog(this, R.string.dialog_cannot_show_hide_tracks_create_edit);
            return;
        }

        // A running open task is cancelled, so its files do not appear after the close.
        if (mOpenTrackFilesTask != null)
            mOpenTrackFilesTask.cancel(false);

        hideGraph();

        OpenedState.getInstance().clearState(mMapWrapper);
        AppState.getInstance().mFileBrowserActivity.setOpenedFiles(new ArrayList<>(), false);

        // These hold indices or items of the closed files, so they are reset.
        mShowingTrack = null;
        mMapWrapper.setLastClickedTrack(null);
        mMapWrapper.setLastClickedWaypoint(null);

        refreshUi();
    }

    /**
     * Whether files may be opened or closed now: not while creating, editing or measuring.
     */
    public boolean canOpenOrCloseFiles()
    {
        return !AppSettings.getInstance().mCreateEdit && !AppSettings.getInstance().mMeasure;
    }


////////////////////////////////////////////////////////////////////////////////////////////
// Drawing tracks, routes and waypoints


    /**
     * Draws the tracks files: the icons of their waypoints are made in the background, the map
     * objects then on the UI thread. onDrawn may be null.
     */
    private void drawTracksFiles(List<TracksFile> tracksFiles, boolean moveCamera, SimpleCallback onDrawn)
    {
        // The task gets a copy of the list, so later changes to the caller's list do not reach the
        // background work.
        new DrawTracksFilesTask(this, new ArrayList<>(tracksFiles), moveCamera, onDrawn).execute();
    }

    /**
     * Draws all tracks files again, e.g. after other screens changed them or how they look.
     */
    private void redrawAllTracksFiles()
    {
        // Objects are removed first, so drawing again does not leave doubles on the map.
        clearAllTracksFilesMapResources();

        drawTracksFiles(AppState.getInstance().getAllTracksFiles().mTracksFiles, false, null);
    }

    /**
     * Removes the map objects of all tracks files, also of the ones not shown now (Trackbook after
     * a logout, recorded tracks out of their mode).
     */
    private void clearAllTracksFilesMapResources()
    {
        OpenedState.getInstance().getTracksFiles().clearMapResources(mMapWrapper);
        TrackbookState.getInstance().getTracksFiles().clearMapResources(mMapWrapper);
        CreatedState.getInstance().getTracksFiles().clearMapResources(mMapWrapper);
        TrackRecordingState.getInstance().getTracksFiles().clearMapResources(mMapWrapper);
    }

    /**
     * Puts the visible tracks and waypoints of the tracks files on the map, in place of what they
     * showed before. Runs on the UI thread; waypointBitmaps holds the waypoints' icons.
     */
    private void drawTracksFilesNow(List<TracksFile> tracksFiles, Map<Waypoint, Bitmap> waypointBitmaps)
    {
        if (!mMapReady)
        {
            // Nothing is drawn yet. Once the map is ready, onMapTypeUpdated draws all tracks
            // files, not only these.
            mDrawWhenMapReady = true;
            return;
        }

        TracksFiles allTracksFiles = AppState.getInstance().getAllTracksFiles();

        for (TracksFile tracksFile : tracksFiles)
        {
            // A file closed in the meantime is not drawn
            if (!allTracksFiles.mTracksFiles.contains(tracksFile))
                continue;

            // The file's earlier objects are removed first, so redrawing a file replaces them
            // instead of doubling them.
            tracksFile.clearMapResources(mMapWrapper);

            if (tracksFile.mTracksVisible)
            {
                for (Track track : tracksFile.mTracks)
                {
                    // A track with no index in the loaded files is skipped.
                    GlobalTracksFilesIndex trackIndex = allTracksFiles.getTrackIndex(track);

                    if (track.mVisible && trackIndex != null)
                        drawTrack(tracksFile, track, trackIndex);
                }
            }

            if (tracksFile.mWaypointsVisible)
            {
                for (Waypoint waypoint : tracksFile.mWaypoints)
                {
                    GlobalTracksFilesIndex waypointIndex = allTracksFiles.getWaypointIndex(waypoint);

                    // A waypoint with no icon in the map, such as one added after the icons were
                    // made, gets the default icon in drawWaypoint.
                    if (waypoint.mVisible && waypointIndex != null)
                        drawWaypoint(waypoint, waypointIndex, waypointBitmaps.get(waypoint));
                }
            }
        }

        // The graph shows on the track drawn again
        Track graphTrack = mMapWrapper.getShowingGraphTrack();
        if (graphTrack != null)
            graphTrack.setHighlighted(mMapWrapper, true);
    }

    /**
     * Draws a track or route: a polyline (with an outline) for each of its segments, its start
     * and end markers, and its direction and distance markers. Marker titles begin with the
     * track's index and "|", by which the map wrappers find the track of a tapped marker.
     */
    private void drawTrack(TracksFile tracksFile, Track track, GlobalTracksFilesIndex trackIndex)
    {
        // A track without points gets no map objects.
        if (track.mTrackPoints == null || track.mTrackPoints.size() == 0)
            return;

        AppSettings settings = AppSettings.getInstance();
        DisplayMetrics displayMetrics = Util.getDisplayMetrics(this);

        // Recorded tracks use the recording's width and outline settings; other tracks use the
        // general ones.
        boolean recorded = tracksFile.isRecordedTracksFile();
        final int widthDp = recorded ? settings.mTrackRecordingTrackWidth : settings.mTrackWidth;
        boolean outline = recorded ? settings.mTrackRecordingTrackOutline : settings.mTrackOutline;
        // dp are converted to px by the screen density: 4 dp at density 2.0 gives 8 px.
        int widthPx = Util.dpToPx(displayMetrics, widthDp);
        // The colour comes from the track's index, so every segment of the track shares it.
        int color = track.getColor(trackIndex);

        // New lists of map object ids for this drawing, which later clearing and highlighting of
        // the track work from.
        track.mPolylines = new ArrayList<>();
        track.mPolylinesOutlines = new ArrayList<>();

        for (int i = 0; i < track.mSegments.size(); i++)
        {
            List<TrackPoint> segmentTrackPoints = track.getSegmentTrackPoints(i);

            // An empty segment gets no polyline.
            if (segmentTrackPoints.size() == 0)
                continue;

            PolylineOptionsWrapper options = new PolylineOptionsWrapper();
            options.setWidth(widthPx);
            options.setColor(color);
            options.setZIndex(TRACK_Z_INDEX);
            // The line can be clicked but its outline cannot, so a tap lands on the track itself.
            options.setClickable(true);

            for (TrackPoint trackPoint : segmentTrackPoints)
                options.getPoints().add(trackPoint.mLatLng);

            if (outline)
            {
                // The offline map draws the outline itself, the online map gets a wider line below
                options.setOutlineEnabledCheck(new TrackOutlineEnabledCheck());

                PolylineOptionsWrapper outlineOptions = new PolylineOptionsWrapper();
                outlineOptions.setWidth(Util.dpToPx(displayMetrics, widthDp + 2 * TRACK_OUTLINE_WIDTH_DP));
                outlineOptions.setColor(Color.WHITE);
                outlineOptions.setZIndex(TRACK_OUTLINE_Z_INDEX);
                outlineOptions.setClickable(false);
                outlineOptions.setOutline(true);
                // The outline follows exactly the same points as the line.
                outlineOptions.getPoints().addAll(options.getPoints());

                // The outline is added before the line. An id of -1 means the wrapper added
                // nothing, and it is not stored.
                int outlineId = mMapWrapper.addPolyline(outlineOptions);
                if (outlineId > -1)
                    track.mPolylinesOutlines.add(outlineId);
            }

            int polylineId = mMapWrapper.addPolyline(options);
            if (polylineId > -1)
                track.mPolylines.add(polylineId);
        }

        // Start and end marker titles become the index's string, then "|", then the marker's own
        // title.
        if (settings.mShowMarkers)
        {
            MarkerOptionsWrapper startOptions = track.getStartMarkerOptions(this);
            startOptions.setIcon(MapMarker.getTrackStartMarkerBitmap(this, -1.0f));
            startOptions.setTitle(trackIndex + "|" + startOptions.getTitle());
            track.mStartMarker = mMapWrapper.addMarker(startOptions);

            MarkerOptionsWrapper endOptions = track.getEndMarkerOptions(this);
            endOptions.setIcon(MapMarker.getTrackEndMarkerBitmap(this, -1.0f));
            endOptions.setTitle(trackIndex + "|" + endOptions.getTitle());
            track.mEndMarker = mMapWrapper.addMarker(endOptions);
        }

        if (settings.mShowBaseMarkers)
        {
            MarkerOptionsWrapper startBaseOptions = track.getStartBaseMarkerOptions();
            // Base markers carry only the index and "|", with no title of their own.
            startBaseOptions.setTitle(trackIndex + "|");
            track.mStartBaseMarker = mMapWrapper.addMarker(startBaseOptions);

            MarkerOptionsWrapper endBaseOptions = track.getEndBaseMarkerOptions();
            endBaseOptions.setTitle(trackIndex + "|");
            track.mEndBaseMarker = mMapWrapper.addMarker(endBaseOptions);
        }

        // The track gets the settings' flags and adds or leaves out its own direction and distance
        // markers.
        track.showDirectionMarkers(mMapWrapper, trackIndex, settings.mShowDirectionMarkers);
        track.showDistanceMarkers(this, mMapWrapper, settings.mShowDistanceMarkers);
    }

    /**
     * Draws a waypoint: its icon and, when the settings say so, its name below it. The title
     * begins with the waypoint's index and "#", by which the map wrappers find it.
     */
    private void drawWaypoint(Waypoint waypoint, GlobalTracksFilesIndex waypointIndex, Bitmap icon)
    {
        AppSettings settings = AppSettings.getInstance();

        // The snippet joins only the non-empty parts with "<br/>". For example, a description
        // "Hut", no elevation and a time "10:00" give "Hut<br/>10:00".
        ArrayList<String> snippetLines = new ArrayList<>();
        String elevation = waypoint.formatElevation(true, false);
        String time = waypoint.formatTime(this);

        if (!waypoint.mDesc.equals(""))
            snippetLines.add(waypoint.mDesc);
        if (!elevation.equals(""))
            snippetLines.add(elevation);
        if (!time.equals(""))
            snippetLines.add(time);

        MarkerOptionsWrapper options = new MarkerOptionsWrapper();
        options.setPosition(waypoint.mLatLng);
        // "#" separates a waypoint's index from its name, where tracks use "|".
        options.setTitle(waypointIndex + "#" + waypoint.mName);
        options.setSnippet(TextUtils.join("<br/>", snippetLines));
        // Without an icon from the background work, the default marker is used.
        options.setIcon(icon != null ? icon : MapMarker.getDefaultMarkerBitmap());
        // Markers get alpha 0.8 when the transparency setting is on.
        options.setAlpha(settings.mTransparentMarkers ? 0.8f : 1.0f);
        options.setZIndex(WAYPOINT_Z_INDEX);
        // Markers are added even when the settings hide waypoints; they are only made invisible.
        options.setVisible(settings.mShowWaypoints);

        waypoint.mMarker = mMapWrapper.addMarker(options);

        // A waypoint without a name gets no name marker.
        if (settings.mShowWaypointNames && !waypoint.mName.equals(""))
        {
            MarkerOptionsWrapper nameOptions = new MarkerOptionsWrapper();
            nameOptions.setPosition(waypoint.mLatLng);
            nameOptions.setIcon(MapMarker.getWaypointNameBitmap(waypoint.mName));
            // The name hangs below the icon
            nameOptions.setAnchor(0.5f, 0.0f);
            nameOptions.setZIndex(WAYPOINT_Z_INDEX);
            nameOptions.setVisible(settings.mShowWaypoints);

            waypoint.mNameMarker = mMapWrapper.addMarker(nameOptions);
        }
    }

    /**
     * Icons of the waypoints of the tracks files; they may come from files or the web, so this
     * runs in the background.
     */
    private static Map<Waypoint, Bitmap> getWaypointBitmaps(MainActivity activity, List<TracksFile> tracksFiles)
    {
        // IdentityHashMap keys on the object itself. Waypoints that are equal by equals() still
        // keep their own icons, and lookups do not depend on Waypoint.equals or hashCode.
        Map<Waypoint, Bitmap> bitmaps = new IdentityHashMap<>();

        for (TracksFile tracksFile : tracksFiles)
        {
            // Iterates a copy of each file's waypoint list. A waypoint added after the copy gets
            // no icon here.
            for (Waypoint waypoint : new ArrayList<>(tracksFile.mWaypoints))
                bitmaps.put(waypoint, MapMarker.getWaypointMarkerBitmap(activity, waypoint));
        }

        return bitmaps;
    }

    private void onMapTypeUpdated(boolean mapObjectsDropped, SimpleCallback onFinished)
    {
        // Redraw trace: a map ready for the first time (wasReady false) draws only when files
        // waited (mDrawWhenMapReady). A new offline style on a ready map (wasReady true, dropped
        // true) draws everything again. An online layer change (dropped false) draws nothing.
        boolean wasReady = mMapReady;
        mMapReady = mMapWrapper.isInited();

        // Tracks are drawn again when the map dropped them, or when they were opened before the
        // map was ready
        if (mMapReady && ((wasReady && mapObjectsDropped) || mDrawWhenMapReady))
        {
            mDrawWhenMapReady = false;
            drawTracksFiles(AppState.getInstance().getAllTracksFiles().mTracksFiles, false, null);
        }

        // onFinished runs also when the map is not ready.
        if (onFinished != null)
            onFinished.call();
    }


////////////////////////////////////////////////////////////////////////////////////////////
// Camera


    private void moveCameraToTracksFiles(List<TracksFile> tracksFiles)
    {
        // A temporary collection gives the combined bounds of these files' tracks and waypoints.
        TracksFiles shownTracksFiles = new TracksFiles();
        shownTracksFiles.mTracksFiles.addAll(tracksFiles);

        moveCameraToBounds(shownTracksFiles.getTrackSouthwestWithWaypoints(null), shownTracksFiles.getTrackNortheastWithWaypoints(null));
    }

    private void moveCameraToBounds(LatLng southwest, LatLng northeast)
    {
        // With no bounds, as for empty files, or with the map not started, the camera stays where
        // it is.
        if (southwest == null || northeast == null || !mMapWrapper.isInited())
            return;

        // A single point, such as one lone waypoint, is centred on instead of fitted.
        if (southwest.equals(northeast))
        {
            mMapWrapper.animateCamera(southwest, MapWrapper.USE_DEFAULT_DURATION, false, null, null);
            return;
        }

        View mapView = mMapWrapper.getMapView();
        int width = mapView != null ? mapView.getWidth() : 0;
        int height = mapView != null ? mapView.getHeight() : 0;

        // Before the map is laid out the screen size stands for it
        if (width <= 0 || height <= 0)
        {
            Point displaySize = Util.getDisplaySize(this);
            width = displaySize.x;
            height = displaySize.y;
        }

        // The bounds are fitted into the map size, keeping 40 dp of padding at the edges.
        mMapWrapper.animateCamera(new LatLngBounds(southwest, northeast), width, height,
                Util.dpToPx(Util.getDisplayMetrics(this), MOVE_CAMERA_PADDING_DP), MapWrapper.USE_DEFAULT_DURATION, false, null, null);
    }

    private void moveCameraToLastLocation()
    {
        Location location = mMapWrapper.getLocation();

        // Without a valid last fix nothing moves.
        if (Util.isLocationValid(location))
            mMapWrapper.animateCamera(new LatLng(location.getLatitude(), location.getLongitude()), MapWrapper.USE_DEFAULT_DURATION, false, null, null);
    }

    /**
     * Stores the camera position, which the map starts with the next time.
     */
    private void saveCameraPosition()
    {
        CameraPosition cameraPosition = mMapWrapper.getCameraPosition();

        // The stored values are the camera start of the map's next launch; with no camera yet the
        // old values stay.
        if (cameraPosition != null)
        {
            AppSettings.getInstance().mCameraStartLat = cameraPosition.target.latitude;
            AppSettings.getInstance().mCameraStartLng = cameraPosition.target.longitude;
            AppSettings.getInstance().mCameraStartZoom = cameraPosition.zoom;
            AppSettings.getInstance().mCameraStartTilt = cameraPosition.tilt;
            AppSettings.getInstance().mCameraStartBearing = cameraPosition.bearing;
        }
    }

    public boolean getCanUpdateCameraExt()
    {
        // Null-checked, so before createMapWrapper this returns false and the setter below does
        // nothing.
        return mMapWrapper != null && mMapWrapper.getCanUpdateCameraExt();
    }

    public void setCanUpdateCameraExt(boolean canUpdateCamera)
    {
        if (mMapWrapper != null)
            mMapWrapper.setCanUpdateCameraExt(canUpdateCamera);
    }


////////////////////////////////////////////////////////////////////////////////////////////
// Showing tracks and waypoints


    private void showTrack(GlobalTracksFilesIndex trackIndex)
    {
        Track track = AppState.getInstance().getAllTracksFiles().getTrack(trackIndex);

        if (track == null)
            return;

        // Remembered so the previous and next track buttons go on from this track.
        mShowingTrack = trackIndex;

        // The graph shows only when graph data is chosen and neither create/edit nor measure is
        // on. The camera move is done below, so showGraph is told not to move it.
        if (AppSettings.getInstance().mTrackMapGraphData != Track.DATA_NONE && canShowGraph())
            showGraph(track, false);

        moveCameraToBounds(track.getTrackSouthwest(null), track.getTrackNortheast(null));
    }

    private void showWaypoint(GlobalTracksFilesIndex waypointIndex)
    {
        Waypoint waypoint = AppState.getInstance().getAllTracksFiles().getWaypoint(waypointIndex);

        if (waypoint == null)
            return;

        // Marked as the last clicked waypoint before the camera moves to it.
        mMapWrapper.setLastClickedWaypoint(waypointIndex);
        mMapWrapper.animateCamera(waypoint.mLatLng, MapWrapper.MOVE_TO_MARKER_ANIMATION_DURATION, false, null, null);

        MarkerWrapper marker = mMapWrapper.getMarker(waypoint.mMarker);
        // The info window opens only for a visible marker that can show one.
        if (marker != null && marker.getVisibility() && marker.canShowInfoWindow())
            marker.showInfoWindow();
    }

    /**
     * Shows the previous or the next visible track, from the last one in the other direction.
     */
    private void showNextTrack(boolean next)
    {
        // Steps only through the navigable tracks files.
        TracksFiles tracksFiles = AppState.getInstance().getNavigableTracksFiles();
        GlobalTracksFilesIndex trackIndex = null;

        // A remembered track that is no longer in those files is treated as none.
        if (mShowingTrack != null && tracksFiles.getTrack(mShowingTrack) != null)
            trackIndex = next ? tracksFiles.getTrackNextIndexVisible(mShowingTrack) : tracksFiles.getTrackPrevIndexVisible(mShowingTrack);

        // When there is no next or previous track the search wraps round: next after the last goes
        // to the first, previous before the first goes to the last. With no tracks at all nothing
        // happens.
        if (trackIndex == null)
            trackIndex = next ? tracksFiles.getTrackFirstIndex() : tracksFiles.getTrackLastIndex();

        if (trackIndex != null)
            showTrack(trackIndex);
    }

    private void showAllTracks()
    {
        mShowingTrack = null;

        moveCameraToTracksFiles(AppState.getInstance().getAllTracksFiles().mTracksFiles);
    }

    /**
     * Marks the place of a photo a screen linked to a track or waypoint.
     */
    private void showPhotoMarker(String title, double lat, double lng)
    {
        // Only one photo marker is kept at a time, so the old one is removed first.
        if (mMapWrapper.getPanoramioPhotoMarker() > -1)
            mMapWrapper.removeMarker(mMapWrapper.getPanoramioPhotoMarker());

        LatLng latLng = new LatLng(lat, lng);

        MarkerOptionsWrapper options = new MarkerOptionsWrapper();
        options.setPosition(latLng);
        // A null title becomes "", the marker's title.
        options.setTitle(title != null ? title : "");
        options.setIcon(MapMarker.getDefaultMarkerBitmap(MapMarker.HUE_AZURE));

        int markerId = mMapWrapper.addMarker(options);
        // The new id is kept in the wrapper, so the next photo replaces this marker.
        mMapWrapper.setPanoramioPhotoMarker(markerId);

        MarkerWrapper marker = mMapWrapper.getMarker(markerId);
        if (marker != null && marker.canShowInfoWindow())
            marker.showInfoWindow();

        mMapWrapper.animateCamera(latLng, MapWrapper.MOVE_TO_MARKER_ANIMATION_DURATION, false, null, null);
    }


////////////////////////////////////////////////////////////////////////////////////////////
// Graph


    /**
     * The graph shows on a tapped track unless the map is in the create/edit or measure mode.
     */
    public boolean canShowGraph()
    {
        return !AppSettings.getInstance().mCreateEdit && !AppSettings.getInstance().mMeasure;
    }

    /**
     * Shows the graph of the track below the map and moves the camera to the track.
     */
    public void showGraph(Track track)
    {
        showGraph(track, true);
    }

    public void showGraph(Track track, boolean moveCamera)
    {
        // Nothing happens without a track or when no graph data is chosen.
        if (track == null || AppSettings.getInstance().mTrackMapGraphData == Track.DATA_NONE)
            return;

        Track previousTrack = mMapWrapper.getShowingGraphTrack();
        // Only a different track loses its highlight; showing the same track again keeps it
        // highlighted.
        if (previousTrack != null && previousTrack != track)
            previousTrack.setHighlighted(mMapWrapper, false);

        View relativeLayoutGraph = findViewById(R.id.relativeLayoutGraph);
        LineChartView chart = findViewById(R.id.graph);
        TextView textViewLegendFirst = findViewById(R.id.textViewLegendFirst);
        TextView textViewLegendSecond = findViewById(R.id.textViewLegendSecond);

        Graph.GraphData graphData = Graph.showGraph(this, track, chart, textViewLegendFirst, textViewLegendSecond,
                AppSettings.getInstance().mTrackMapGraphData, Track.DATA_NONE, true);

        // The wrapper keeps the graph's track and data; the selection marker and redraws read them
        // from there.
        mMapWrapper.setShowingGraphTrack(track);
        mMapWrapper.setShowingGraphData(graphData);
        track.setHighlighted(mMapWrapper, true);

        relativeLayoutGraph.setVisibility(View.VISIBLE);
        // Repositioning gives the map a bottom padding equal to the graph's height.
        setViewsPositions();

        if (moveCamera && track.getTrackSouthwest(null) != null)
        {
            // The flag is set only while moveCameraToBounds starts the animation and is cleared
            // right after.
            mMapWrapper.setAnimatingCameraGraph(true);
            moveCameraToBounds(track.getTrackSouthwest(null), track.getTrackNortheast(null));
            mMapWrapper.setAnimatingCameraGraph(false);
        }
    }

    public void hideGraph()
    {
        View relativeLayoutGraph = findViewById(R.id.relativeLayoutGraph);

        // Nothing to do when the graph is already hidden, so the many callers need no check of
        // their own.
        if (relativeLayoutGraph.getVisibility() != View.VISIBLE)
            return;

        Track track = mMapWrapper.getShowingGraphTrack();
        if (track != null)
            track.setHighlighted(mMapWrapper, false);

        // The selection marker is hidden, not removed.
        MarkerWrapper selectionMarker = mMapWrapper.getMarker(mMapWrapper.getMapGraphSelectionMarker());
        if (selectionMarker != null)
            selectionMarker.setVisibility(false);

        mMapWrapper.setShowingGraphTrack(null);
        mMapWrapper.setShowingGraphData(null);
        // Cleared here as well, so a graph hidden during a touch does not keep the flag set.
        mIsTouchingGraph = false;

        relativeLayoutGraph.setVisibility(View.GONE);
        setViewsPositions();
    }

    boolean getIsTouchingGraph()
    {
        return mIsTouchingGraph;
    }

    /**
     * Moves the graph's selection marker to the place of a touched graph value.
     */
    private class GraphValueSelectListener implements LineChartOnValueSelectListener
    {
        @Override
        public void onValueSelected(int lineIndex, int pointIndex, PointValue value)
        {
            Track track = mMapWrapper.getShowingGraphTrack();
            MarkerWrapper selectionMarker = mMapWrapper.getMarker(mMapWrapper.getMapGraphSelectionMarker());

            if (track == null || selectionMarker == null)
                return;

            // The X axis of the graph is the time from the start or the distance in the current units
            boolean timeAxis = TrackGraphXAxis.isTime(AppSettings.getInstance().mTrackGraphXAxis) && track.hasTimeData();
            LatLng latLng = timeAxis ? track.getLatLngByTimeFromStart(value.getX()) : track.getLatLngByDistanceFromStart(value.getX());

            // An x value that maps to no place leaves the marker where it was.
            if (latLng != null)
            {
                selectionMarker.setPosition(latLng);
                selectionMarker.setVisibility(true);
            }
        }

        @Override
        public void onValueDeselected()
        {
            MarkerWrapper selectionMarker = mMapWrapper.getMarker(mMapWrapper.getMapGraphSelectionMarker());

            if (selectionMarker != null)
                selectionMarker.setVisibility(false);
        }
    }


////////////////////////////////////////////////////////////////////////////////////////////
// Create/edit, measure and track recording modes


    /**
     * A tapped track is edited while the create/edit mode is on.
     */
    public boolean canEditTrack()
    {
        return AppSettings.getInstance().mCreateEdit;
    }

    public boolean isEditingTrack()
    {
        return mEditingTrack != null;
    }

    /**
     * Loads a copy of the track's points into the editable polyline of the map.
     */
    public void editTrack(Track track)
    {
        if (!canEditTrack() || track == null)
            return;

        // The editor works on copies, so the track changes only when saveCustomPolyline saves
        // them.
        ArrayList<TrackPoint> trackPoints = Track.copyTrackPoints(track.mTrackPoints);

        // With no points to copy, the track is not edited.
        if (trackPoints == null)
            return;

        mEditingTrack = track;
        mMapWrapper.setCustomPolylineTrackPoints(trackPoints, Track.copySegments(track.mSegments));
    }

    private void stopEditingTrack()
    {
        mEditingTrack = null;
        // Clearing the polyline also discards a new, unsaved one.
        mMapWrapper.clearCustomPolyline();
    }

    private void toggleCreateEdit()
    {
        AppSettings settings = AppSettings.getInstance();

        // Turning create/edit on turns measure off and hides the graph. Either way an edit in
        // progress is dropped.
        settings.mCreateEdit = !settings.mCreateEdit;

        if (settings.mCreateEdit)
        {
            settings.mMeasure = false;
            hideGraph();
        }

        stopEditingTrack();
        // The recorded tracks show while create/edit is on, so they are drawn or removed here.
        updateRecordedTracksOnMap();
        setViewsPositions();
        refreshUi();
    }

    private void toggleMeasure()
    {
        AppSettings settings = AppSettings.getInstance();

        settings.mMeasure = !settings.mMeasure;

        // Turning measure on turns create/edit off. The recorded tracks are updated only in that
        // case, because leaving create/edit can hide them.
        if (settings.mMeasure)
        {
            settings.mCreateEdit = false;
            hideGraph();
            updateRecordedTracksOnMap();
        }

        stopEditingTrack();
        setViewsPositions();
        refreshUi();
    }

    /**
     * Stops a running recording. Otherwise turns the track recording mode on or off, which shows
     * or hides the recorded tracks; turned on, it starts a recording.
     */
    private void toggleTrackRecording()
    {
        // A running or paused recording is stopped, after confirmation when the setting asks,
        // instead of the mode being toggled.
        if (TrackRecordingState.getInstance().mStatus != TrackRecordingStatus.STOPPED)
        {
            askStopTrackRecording(true);
            return;
        }

        AppSettings.getInstance().mTrackRecording = !AppSettings.getInstance().mTrackRecording;

        // The recorded tracks are shown or removed for the new mode before any recording starts.
        updateRecordedTracksOnMap();
        refreshUi();

        // Turning the mode on goes through the start dialogs; turning it off only hides the
        // recorded tracks.
        if (AppSettings.getInstance().mTrackRecording)
            prepareTrackRecording();
    }

    /**
     * The recorded tracks show in the create/edit and the track recording modes.
     */
    private void updateRecordedTracksOnMap()
    {
        TracksFiles recordedTracksFiles = TrackRecordingState.getInstance().getTracksFiles();

        // Either mode keeps them drawn; with both off they leave the map.
        if (AppSettings.getInstance().mCreateEdit || AppSettings.getInstance().mTrackRecording)
            drawTracksFiles(recordedTracksFiles.mTracksFiles, false, null);
        else
            recordedTracksFiles.clearMapResources(mMapWrapper);
    }


////////////////////////////////////////////////////////////////////////////////////////////
// Location, follow GPS


    public FollowGPSLocationChangedCallback getFollowGPSLocationChangedCallback()
    {
        return mFollowGPSLocationChangedCallback;
    }

    public boolean getIsActivityInForeground()
    {
        return mIsActivityInForeground;
    }

    private void onAccessLocationGranted()
    {
        // The fixes go to the follow-GPS callback, which also checks for leaving the track
        mMapWrapper.setLocationChangedCallback(mFollowGPSLocationChangedCallback);
        mMapWrapper.requestLocationUpdates(true);
    }

    private void onAccessLocationDenied()
    {
        // Without the permission, the location button and the speed, elevation and bearing views
        // are hidden.
        hideGoogleMapLocationButton();
        findViewById(R.id.relativeLayoutSpeed).setVisibility(View.GONE);
        findViewById(R.id.textViewElevation).setVisibility(View.GONE);
        findViewById(R.id.textViewRotateMap).setVisibility(View.GONE);
    }

    private void setFollowGPS(boolean enabled)
    {
        // The setting is kept even without the permission. Follow GPS then stays on in the
        // settings and in the button colour, but no readouts show and no updates start.
        AppSettings.getInstance().mFollowGPSPosition = enabled;

        boolean following = enabled && RequestPermissionsWrapper.checkPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);

        findViewById(R.id.relativeLayoutSpeed).setVisibility(following ? View.VISIBLE : View.GONE);
        findViewById(R.id.textViewElevation).setVisibility(following ? View.VISIBLE : View.GONE);
        // The bearing view shows only while following with rotation on.
        findViewById(R.id.textViewRotateMap).setVisibility(following && AppSettings.getInstance().mRotateMap ? View.VISIBLE : View.GONE);

        if (following)
        {
            mMapWrapper.setLocationChangedCallback(mFollowGPSLocationChangedCallback);
            mMapWrapper.requestLocationUpdates(true);

            // The camera moves to the next fix at once
            mFollowGPSLocationChangedCallback.setUpdateCameraCooldownEnabled(false);
            followGPSMoveCameraToLastLocation();
        }
        else
            mMapWrapper.hideOffTrackWarning();

        updateFollowGPSButton();
        refreshUi();
    }

    private void toggleFollowGPS()
    {
        if (AppSettings.getInstance().mFollowGPSPosition)
        {
            setFollowGPS(false);
            return;
        }

        RequestPermissionsWrapper.OnPermissionListener onGranted = () ->
        {
            // Runs once the permission is held: updates start, the map shows the location, follow
            // GPS goes on, and the speed and elevation readouts start from zero.
            onAccessLocationGranted();
            mMapWrapper.setMapMyLocationEnabled(true);
            setFollowGPS(true);
            resetSpeed();
            resetElevation();
        };

        mRequestPermissionsWrapper.requestAccessLocationPermission(this, onGranted, null, onGranted);
    }

    private void toggleRotateMap()
    {
        AppSettings.getInstance().mRotateMap = !AppSettings.getInstance().mRotateMap;

        // Without rotation the map turns back to north up
        CameraPosition cameraPosition = mMapWrapper.getCameraPosition();
        if (!AppSettings.getInstance().mRotateMap && cameraPosition != null)
            mMapWrapper.animateCamera(new CameraPosition(cameraPosition.target, cameraPosition.zoom, cameraPosition.tilt, 0),
                    MapWrapper.USE_DEFAULT_DURATION, false, null, null);

        // The bearing view depends on both settings, as in setFollowGPS.
        findViewById(R.id.textViewRotateMap).setVisibility(AppSettings.getInstance().mFollowGPSPosition && AppSettings.getInstance().mRotateMap ? View.VISIBLE : View.GONE);

        refreshUi();
    }

    private void updateFollowGPSButton()
    {
        ImageView imageViewFollowGPS = findViewById(R.id.imageViewFollowGPS);

        // Coloured as enabled while the follow-GPS setting is on, whether or not the location
        // permission was granted.
        imageViewFollowGPS.setColorFilter(AppSettings.getInstance().getColor(AppSettings.getInstance().mFollowGPSPosition ?
                R.attr.menu_item_enabled : R.attr.default_text_primary));
    }

    void followGPSMoveCameraToLastLocation()
    {
        Location location = mMapWrapper.getLocation();

        // -1 marks a first move, which gets the default animation duration in moveCameraFollowGPS.
        if (Util.isLocationValid(location))
            mFollowGPSLocationChangedCallback.updateCameraFollowGPS(location, -1);
    }

    private void moveCameraFollowGPS(Location location, boolean rotateMap, int updateInterval)
    {
        CameraPosition cameraPosition = mMapWrapper.getCameraPosition();

        if (!Util.isLocationValid(location) || cameraPosition == null)
            return;

        // Rotation uses the fix's bearing when the fix has one; otherwise the camera keeps its
        // bearing.
        float bearing = (rotateMap && location.hasBearing()) ? location.getBearing() : cameraPosition.bearing;
        LatLng target = new LatLng(location.getLatitude(), location.getLongitude());

        if (AppSettings.getInstance().mMovePositionDownWhenFollowingGPS)
        {
            // The position shows a quarter of the map's height below its centre, so more of the
            // way ahead is in view
            View mapView = mMapWrapper.getMapView();
            // Worked shift: a 1600 px tall map gives 1600 / 4 = 400 px (integer division), which
            // is 200 dp at density 2. At 5 m per dp the target moves 1000 m, in the direction the
            // bearing gives.
            int mapHeight = (mapView != null && mapView.getHeight() > 0) ? mapView.getHeight() : Util.getDisplaySize(this).y;
            float meters = Util.getMetersPerDp(this, target.latitude, cameraPosition.zoom) * Util.pxToDp(Util.getDisplayMetrics(this), mapHeight / 4);

            // The bearing is truncated to whole degrees: 123.7 becomes 123.
            target = Util.getLatLngMovedDown(target, (int) bearing, -meters);
        }

        // The animation fits the fix interval: -1 uses the default, 600 ms gives 600 ms, and 2500
        // ms is cut to 1000 ms.
        int duration = updateInterval < 0 ? MapWrapper.USE_DEFAULT_DURATION : Math.min(updateInterval, FOLLOW_GPS_MAX_ANIMATION_DURATION);

        mMapWrapper.animateCamera(new CameraPosition(target, cameraPosition.zoom, cameraPosition.tilt, bearing), duration, true, null, null);
    }

    private void rotateCameraFollowGPS(int updateInterval)
    {
        CameraPosition cameraPosition = mMapWrapper.getCameraPosition();
        Location location = mMapWrapper.getLocation();

        // Without a camera, a valid fix or a bearing in the fix, the camera is not turned.
        if (cameraPosition == null || !Util.isLocationValid(location) || !location.hasBearing())
            return;

        int duration = updateInterval < 0 ? MapWrapper.USE_DEFAULT_DURATION : Math.min(updateInterval, FOLLOW_GPS_MAX_ANIMATION_DURATION);

        mMapWrapper.animateCamera(new CameraPosition(cameraPosition.target, cameraPosition.zoom, cameraPosition.tilt, location.getBearing()),
                duration, true, null, null);
    }

    /**
     * Shows a line from the location to the nearest point of the visible tracks, with its length,
     * when the location is farther from them than the settings allow.
     */
    private void checkOffTrack(Location location)
    {
        if (!Util.isLocationValid(location))
            return;

        LatLng position = new LatLng(location.getLatitude(), location.getLongitude());
        TracksFiles allTracksFiles = AppState.getInstance().getAllTracksFiles();

        LatLng nearest = null;
        // Distances start at Float.MAX_VALUE, so the first visible track always sets the nearest
        // point.
        float nearestDistance = Float.MAX_VALUE;
        int color = Color.RED;

        for (TracksFile tracksFile : allTracksFiles.mTracksFiles)
        {
            // The recorded tracks follow the location itself
            if (!tracksFile.mTracksVisible || tracksFile.isRecordedTracksFile())
                continue;

            for (Track track : tracksFile.mTracks)
            {
                if (!track.mVisible || track.mTrackPoints == null || track.mTrackPoints.size() == 0)
                    continue;

                LatLng point = track.getNearestPointLatLng(position);
                // When the track gives no nearest point on its line, its nearest track point is
                // used instead.
                if (point == null)
                    point = track.mTrackPoints.get(track.getNearestPointIndex(position)).mLatLng;

                float distance = Util.distance(position, point);

                // A strictly smaller distance is needed, so among equal distances the first track
                // found keeps its colour for the warning.
                if (distance < nearestDistance)
                {
                    GlobalTracksFilesIndex trackIndex = allTracksFiles.getTrackIndex(track);

                    nearestDistance = distance;
                    nearest = point;
                    // The warning line takes the nearest track's colour, or red when the track has
                    // no index.
                    color = trackIndex != null ? track.getColor(trackIndex) : Color.RED;
                }
            }
        }

        // Trace with a 50 m setting: being 80 m from the nearest track shows the warning, and 30 m
        // hides it. With no visible track (nearest null) any warning is removed.
        if (nearest != null && nearestDistance > AppSettings.getInstance().mOffTrackWarningDistance)
        {
            // The warning is spoken when the location leaves the track
            if (AppSettings.getInstance().mOffTrackWarningVoiceNotification && !mMapWrapper.isShowingOffTrackWarning())
                mTTSWrapper.speak(this, String.format(getString(R.string.tts_off_track_warning),
                        Unit.formatDistance(Unit.convertMetersToCurrentDistanceUnits(nearestDistance), nearestDistance, true, true)));

            // Drawn again on every fix while off the track, so the line follows the location.
            mMapWrapper.showOffTrackWarning(color, position, nearest);
        }
        else if (mMapWrapper.isShowingOffTrackWarning())
            mMapWrapper.hideOffTrackWarning();
    }

    /**
     * Shows the speed of the fix on the gauge and the direction of the rotated map.
     */
    private void updateMyLocation(Location location)
    {
        if (location == null)
            return;

        GaugeView gaugeViewSpeed = findViewById(R.id.gaugeViewSpeed);
        TextView textViewSpeed = findViewById(R.id.textViewSpeed);
        TextView textViewSpeedUnit = findViewById(R.id.textViewSpeedUnit);
        TextView textViewRotateMap = findViewById(R.id.textViewRotateMap);

        // A fix without speed shows 0.
        float speed = location.hasSpeed() ? location.getSpeed() : 0;

        // The gauge's scale ends at the speedometer maximum from the settings.
        gaugeViewSpeed.setValue(speed, AppSettings.getInstance().mMaxSpeedOnSpeedometer);
        textViewSpeed.setText(Unit.formatSpeed(Unit.convertMetersPerSecondToCurrentSpeedUnits(speed), false, false));
        textViewSpeedUnit.setText(Unit.getInstance().getCurrentSpeedUnitsShort());

        // Shown in whole degrees: a bearing of 87.6 reads "88°".
        if (AppSettings.getInstance().mRotateMap && location.hasBearing())
            textViewRotateMap.setText(String.format(AppSettings.LOCALE, "%d\u00B0", Math.round(location.getBearing())));

        // Every fix also checks whether a waypoint is near.
        checkWaypointNotification(location);
    }

    void updateElevation(Location location)
    {
        TextView textViewElevation = findViewById(R.id.textViewElevation);

        // A fix without altitude keeps the last elevation shown.
        if (location != null && location.hasAltitude())
            textViewElevation.setText(Unit.formatElevation(Unit.convertMetersToCurrentElevationUnits((float) location.getAltitude()), true, false));
    }

    private void resetSpeed()
    {
        GaugeView gaugeViewSpeed = findViewById(R.id.gaugeViewSpeed);
        TextView textViewSpeed = findViewById(R.id.textViewSpeed);
        TextView textViewSpeedUnit = findViewById(R.id.textViewSpeedUnit);

        // The readouts go back to zero in the current units, as when follow GPS starts.
        gaugeViewSpeed.setValue(0, AppSettings.getInstance().mMaxSpeedOnSpeedometer);
        textViewSpeed.setText(Unit.formatSpeed(0, false, false));
        textViewSpeedUnit.setText(Unit.getInstance().getCurrentSpeedUnitsShort());
    }

    private void resetElevation()
    {
        TextView textViewElevation = findViewById(R.id.textViewElevation);

        textViewElevation.setText("");
    }

    /**
     * The bigger location icon of the online map comes with its own "my location" button.
     */
    public void showGoogleMapLocationButton()
    {
        // Shown only when the bit with value 2 of the map-buttons setting is set: 3 shows the
        // button, 1 hides it.
        findViewById(R.id.imageViewMyLocation).setVisibility((AppSettings.getInstance().mShowMapButtons & 2) > 0 ? View.VISIBLE : View.GONE);
    }

    public void hideGoogleMapLocationButton()
    {
        findViewById(R.id.imageViewMyLocation).setVisibility(View.GONE);
    }


////////////////////////////////////////////////////////////////////////////////////////////
// Maps


    /**
     * Makes the map fragment the settings ask for (the offline or the online map) and its
     * wrapper; the other map's container is hidden.
     */
    private void createMapWrapper()
    {
        FragmentManager fragmentManager = getSupportFragmentManager();
        boolean offlineMap = AppSettings.getInstance().mOfflineMap;

        if (offlineMap)
        {
            // A restored fragment found by its tag is reused; a new one is added only when there
            // is none.
            MapFragment mapFragment = (MapFragment) fragmentManager.findFragmentByTag(TAG_PELDELIA_MAP);

            if (mapFragment == null)
            {
                mapFragment = new MapFragment();
                // commitNow attaches the fragment at once, so the wrapper gets a fragment already
                // in the manager.
                fragmentManager.beginTransaction().add(R.id.frameLayoutPeldeliaMap, mapFragment, TAG_PELDELIA_MAP).commitNow();
            }

            mMapWrapper = new PeldeliaMapWrapper(this, mapFragment);
        }
        else
        {
            CustomMapFragment mapFragment = (CustomMapFragment) fragmentManager.findFragmentByTag(TAG_GOOGLE_MAP);

            if (mapFragment == null)
            {
                mapFragment = new CustomMapFragment();
                fragmentManager.beginTransaction().add(R.id.frameLayoutGoogleMap, mapFragment, TAG_GOOGLE_MAP).commitNow();
            }

            mMapWrapper = new GoogleMapWrapper(this, mapFragment);
        }

        // Both containers stay in the layout, but only the current map's container is visible.
        findViewById(R.id.frameLayoutPeldeliaMap).setVisibility(offlineMap ? View.VISIBLE : View.GONE);
        findViewById(R.id.frameLayoutGoogleMap).setVisibility(offlineMap ? View.GONE : View.VISIBLE);

        // Updates of the crosshair line length from the wrapper go to showCustomPolylineLength.
        mMapWrapper.setUpdateCustomCrosshairPolylineCallback(this::showCustomPolylineLength);
    }

    /**
     * Changes from the online to the offline map or back, as AppSettings.mOfflineMap says, and
     * draws the tracks on the new map.
     */
    private void switchMapWrapper()
    {
        // The camera is saved first, which gives the new map its start position. The graph and any
        // edit end while the old wrapper still holds them.
        saveCameraPosition();
        hideGraph();
        stopEditingTrack();

        // Map objects are removed while the old wrapper still holds them.
        clearAllTracksFilesMapResources();

        mMapWrapper.stopLocationAlarmManagerUpdates();
        mMapWrapper.deinit(true);
        mMapWrapper.cleanup();

        // The new map is not ready yet; the flag makes onMapTypeUpdated draw every tracks file
        // once it is.
        mMapReady = false;
        mDrawWhenMapReady = true;

        createMapWrapper();

        // Posted once the new wrapper is in place.
        MainApplication.getInstance().getRxBus().post(new TrackRecordingUpdateEvent.MapWrapperWasSwitched());

        // No failure callback here. On success the views are placed, all map layers are set, then
        // location and follow GPS are restored.
        mMapWrapper.init(null, () ->
        {
            setViewsPositions();

            updateMapType(true, true, true, () ->
            {
                // Location updates resume only when the permission is held. setFollowGPS then
                // applies the saved follow setting again.
                if (RequestPermissionsWrapper.checkPermission(this, Manifest.permission.ACCESS_FINE_LOCATION))
                {
                    onAccessLocationGranted();
                    mMapWrapper.setMapMyLocationEnabled(true);
                }

                setFollowGPS(AppSettings.getInstance().mFollowGPSPosition);
            });
        });
    }

    /**
     * Shows the map chosen in a map dialog: the other map, or the new type of the same one.
     */
    private void applyChosenMap()
    {
        // A different map kind needs a new wrapper; the same kind only reloads its layers.
        if (AppSettings.getInstance().mOfflineMap != (mMapWrapper instanceof PeldeliaMapWrapper))
            switchMapWrapper();
        else
            updateMapType(true, true, true, null);

        refreshUi();
    }

    /**
     * Online map: switches between the map type and the normal map. Offline map: sets the style.
     */
    private void setMapType(TMSMapType tmsMapType, int offlineMapStyleId)
    {
        // Offline, the style id is set. Online, choosing the type already shown goes back to
        // NORMAL: TERRAIN while on TERRAIN gives NORMAL, and TERRAIN while on SATELLITE gives
        // TERRAIN.
        if (AppSettings.getInstance().mOfflineMap)
        {
            // Choosing the style already shown does nothing.
            if (AppSettings.getInstance().mOfflineMapStyleId == offlineMapStyleId)
                return;

            AppSettings.getInstance().mOfflineMapStyleId = offlineMapStyleId;
        }
        else
            AppSettings.getInstance().mTMSMapType = AppSettings.getInstance().mTMSMapType == tmsMapType ? TMSMapType.NORMAL : tmsMapType;

        // Only the base layer is updated.
        updateMapType(true, false, false, null);
        refreshUi();
    }

    /**
     * The next online map type, or the next offline style.
     */
    private void switchMapType()
    {
        AppSettings settings = AppSettings.getInstance();

        if (settings.mOfflineMap)
        {
            ArrayList<OfflineMapStyle> styles = settings.mOfflineMapStyles;

            for (int i = 0; i < styles.size(); i++)
            {
                // The next style wraps round: with three styles, the third is followed by the
                // first. An id that is not in the list changes nothing, but the map type is still
                // updated.
                if (styles.get(i).getId() == settings.mOfflineMapStyleId)
                {
                    settings.mOfflineMapStyleId = styles.get((i + 1) % styles.size()).getId();
                    break;
                }
            }
        }
        else
        {
            TMSProvider tmsProvider = settings.getTMSProvider();

            // A provider with a single type has nothing to switch to.
            if (tmsProvider == null || !tmsProvider.isMultiple())
                return;

            // Next enum value by ordinal, the last wrapping round to the first.
            settings.mTMSMapType = TMSMapType.values()[(settings.mTMSMapType.ordinal() + 1) % TMSMapType.values().length];
        }

        updateMapType(true, false, false, null);
        refreshUi();
    }

    private void chooseOfflineMap()
    {
        final AppSettings.MapItems items = AppSettings.getInstance().getOfflineMapStyleItems(this);

        DialogBase.showOfflineMapItemsDialog(this, R.string.main_activity_menu_offline_map, items,
                position -> { },
                index ->
                {
                    // -1 keeps the current style, and the map is still applied.
                    if (index != -1)
                        AppSettings.getInstance().mOfflineMapStyleId = items.mIds[index];

                    applyChosenMap();
                });
    }

    private void chooseOnlineMap()
    {
        final AppSettings.MapItems items = AppSettings.getInstance().getTMSProviderItems(this);

        DialogBase.showOnlineMapItemsDialog(this, R.string.main_activity_menu_tms_map, items,
                position ->
                {
                    // A locked map is offered in the online services
                    if (!items.mAvailable[position])
                        startActivity(new Intent(this, OnlineServicesActivity.class));
                },
                index ->
                {
                    // -1 keeps the current provider, an available entry is set, and a locked one
                    // leads to the online services instead.
                    if (index == -1 || items.mAvailable[index])
                    {
                        if (index != -1)
                            AppSettings.getInstance().mTMSProviderId = items.mIds[index];

                        applyChosenMap();
                    }
                    else
                        startActivity(new Intent(this, OnlineServicesActivity.class));
                });
    }

    private void chooseWMSMap()
    {
        final AppSettings.MapItems items = AppSettings.getInstance().getWMSProviderItems(this);

        Dialog.showMapItemsDialog(this, R.string.main_activity_menu_wms_map, items, (dialog, which) ->
        {
            // With no choice made, nothing changes.
            if (which == -1)
                return;

            // When the id has no provider, the -1 entry sets -1 and any other id changes nothing.
            final WMSProvider wmsProvider = AppSettings.getInstance().getWMSProviderById(items.mIds[which]);

            if (wmsProvider != null)
            {
                // A provider without an image format or layers is set up in its screen first
                if (!wmsProvider.isCorrectlySet())
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(R.string.dialog_wms_use_no_image_format_or_layers);
                    builder.setNegativeButton(R.string.dialog_button_cancel, null);
                    builder.setPositiveButton(R.string.dialog_button_settings, (dialog2, which2) ->
                    {
                        Intent intent = new Intent(this, WMSProviderActivity.class);
                        intent.putExtra("EXTRA_WMS_PROVIDER_ID", wmsProvider.mId);
                        startActivity(intent);
                    });
                    builder.show();
                    return;
                }

                AppSettings.getInstance().mWMSProviderId = wmsProvider.mId;
            }
            else if (items.mIds[which] == -1)
                AppSettings.getInstance().mWMSProviderId = -1;
            else
                return;

            // Only the WMS layer is reloaded.
            updateMapType(false, true, false, null);
        });
    }

    private void chooseOpenWeatherMap()
    {
        final AppSettings.MapItems items = AppSettings.getInstance().getOpenWeatherMapItems(this);

        Dialog.showMapItemsDialog(this, R.string.other_openweathermap, items, (dialog, which) ->
        {
            // A locked entry opens the online services. Otherwise -1 keeps the current provider,
            // and the weather layer is reloaded.
            if (which != -1 && !items.mAvailable[which])
                startActivity(new Intent(this, OnlineServicesActivity.class));
            else
            {
                if (which != -1)
                    AppSettings.getInstance().mOpenWeatherMapProviderId = items.mIds[which];

                updateMapType(false, false, true, null);
            }
        });
    }


////////////////////////////////////////////////////////////////////////////////////////////
// OpenWeatherMap legend


    public boolean canShowOpenWeatherMapLegend()
    {
        int providerId = AppSettings.getInstance().mOpenWeatherMapProviderId;

        // The legend needs to be turned on and needs a provider id with a row in the tables, 0 to
        // 4 here; any other id has no legend.
        return mShowOpenWeatherMapLegend && providerId > -1 && providerId < OPENWEATHERMAP_LEGEND_VALUES.length;
    }

    /**
     * Fills the legend of the weather layer: a colour scale on the left and its values on the
     * right, the highest on top.
     */
    public void generateOpenWeatherMapLegend()
    {
        int providerId = AppSettings.getInstance().mOpenWeatherMapProviderId;

        // An id without a row draws nothing and leaves the old legend views in place.
        if (providerId < 0 || providerId >= OPENWEATHERMAP_LEGEND_VALUES.length)
            return;

        LinearLayout linearLayoutLeft = findViewById(R.id.linearLayoutOpenWeatherMapLegendLeft);
        LinearLayout linearLayoutRight = findViewById(R.id.linearLayoutOpenWeatherMapLegendRight);
        DisplayMetrics displayMetrics = Util.getDisplayMetrics(this);

        float[] values = OPENWEATHERMAP_LEGEND_VALUES[providerId];
        int[] colors = OPENWEATHERMAP_LEGEND_COLORS[providerId];
        // Reversed so the gradient runs from the highest value at the top to the lowest at the
        // bottom.
        int[] colorsTopDown = new int[colors.length];

        for (int i = 0; i < colors.length; i++)
            colorsTopDown[i] = colors[colors.length - 1 - i];

        // Both sides are emptied first, so a new provider's legend replaces the old one.
        linearLayoutLeft.removeAllViews();
        linearLayoutRight.removeAllViews();

        View viewScale = new View(this);
        viewScale.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colorsTopDown));
        // A colour strip 12 dp wide, as tall as the legend.
        linearLayoutLeft.addView(viewScale, new LinearLayout.LayoutParams(Util.dpToPx(displayMetrics, 12), LinearLayout.LayoutParams.MATCH_PARENT));

        boolean lightMap = mMapWrapper.isLightMap();

        // Values from the highest down, matching the strip.
        for (int i = values.length - 1; i >= 0; i--)
        {
            float value = values[i];
            // Whole values show without decimals and others with one: 140 gives "140" and 0.5
            // gives "0.5".
            String valueText = value == Math.round(value) ? String.valueOf(Math.round(value)) : String.format(AppSettings.LOCALE, "%.1f", value);

            TextView textView = new TextView(this);
            textView.setText(valueText + " " + OPENWEATHERMAP_LEGEND_UNITS[providerId]);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            // Text and shadow colours depend on whether the map is light, so the text stays
            // readable on it.
            textView.setTextColor(AppSettings.getInstance().getColor(lightMap ? R.attr.coordinates_text_light_map : R.attr.coordinates_text));
            textView.setShadowLayer(5.0f, 0.0f, 0.0f, AppSettings.getInstance().getColor(lightMap ? R.attr.coordinates_shadow_light_map : R.attr.coordinates_shadow));

            linearLayoutRight.addView(textView);
        }
    }

    public void showOpenWeatherMapLegend()
    {
        findViewById(R.id.linearLayoutOpenWeatherMapLegend).setVisibility(View.VISIBLE);
    }

    public void hideOpenWeatherMapLegend()
    {
        findViewById(R.id.linearLayoutOpenWeatherMapLegend).setVisibility(View.GONE);
    }

    private void onOpenWeatherMapLoaded()
    {
        if (canShowOpenWeatherMapLegend())
        {
            generateOpenWeatherMapLegend();
            showOpenWeatherMapLegend();
        }
        else
            hideOpenWeatherMapLegend();
    }

    private void toggleLegend()
    {
        // Off hides the legend; on shows it again when a provider with a legend is chosen.
        mShowOpenWeatherMapLegend = !mShowOpenWeatherMapLegend;

        onOpenWeatherMapLoaded();
    }


////////////////////////////////////////////////////////////////////////////////////////////
// Screenshot


    private void takeScreenshot()
    {
        RequestPermissionsWrapper.OnPermissionListener onPermission = this::saveMapScreenshot;

        // From Android 11 (R) on, saving needs all-files access granted in the system settings;
        // that screen's result comes back in onActivityResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
        {
            if (Environment.isExternalStorageManager())
                onPermission.onPermission();
            else
            {
                try
                {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, Uri.fromParts("package", getPackageName(), null));
                    startActivityForResult(intent, AppState.REQUEST_CODE_ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION_SAVE_SCREENSHOT);
                }
                catch (Exception e)
                {
                    // When there is no settings screen for that permission, the screenshot fails
                    // with a message.
                    Dialog.showOkDialog(this, R.string.dialog_failure_take_screenshot);
                }
            }
        }
        else
            mRequestPermissionsWrapper.requestReadWriteStoragePermission(this, onPermission, null, onPermission);
    }

    /**
     * Saves a picture of the map into the screenshots directory.
     */
    private void saveMapScreenshot()
    {
        // Default directories are set first when none are set, so a screenshots directory exists.
        if (!AppSettings.getInstance().isDirsSet())
            AppSettings.getInstance().setDefaultDirs(true);

        // The wrapper hands over the bitmap. Writing the file runs on a new thread, and the result
        // dialog goes back to the UI thread.
        mMapWrapper.makeScreenshot(bitmap -> new Thread(() ->
        {
            String dirPath = FileSystem.mkDirs(this, AppSettings.getInstance().mScreenshotsDir);
            String filePath = dirPath + File.separator + FileSystem.getMapScreenshotName();
            // A null bitmap counts as a failed save.
            boolean saved = bitmap != null && FileSystem.saveBitmapToFile(bitmap, filePath, Bitmap.CompressFormat.JPEG);

            runOnUiThread(() ->
            {
                if (saved)
                    Dialog.showOkDialog(this, String.format(getString(R.string.dialog_screenshot_saved_to), filePath));
                else
                    Dialog.showOkDialog(this, R.string.dialog_failure_take_screenshot);
            });
        }).start());
    }


////////////////////////////////////////////////////////////////////////////////////////////
// Trackbook


    /**
     * Draws the Trackbook tracks files, then synchronizes them with the account and draws the new
     * ones. drawBeforeSynchronization draws the stored files first; showFailure tells a failed
     * synchronization.
     */
    void executeSynchronizeAndDrawTrackbook(boolean drawBeforeSynchronization, boolean showFailure, boolean moveCamera)
    {
        // The list is copied before synchronizing, so exactly these files lose their map objects
        // afterwards, even if synchronization replaces the list.
        final ArrayList<TracksFile> oldTracksFiles = new ArrayList<>(TrackbookState.getInstance().getTracksFiles().mTracksFiles);

        if (drawBeforeSynchronization)
            drawTracksFiles(oldTracksFiles, moveCamera, null);

        TrackbookState.getInstance().synchronizeAsync(getApplicationContext(),
                () -> runOnUiThread(() ->
                {
                    // The screen may be gone by the time synchronization ends.
                    if (isFinishing() || isDestroyed())
                        return;

                    for (TracksFile tracksFile : oldTracksFiles)
                        tracksFile.clearMapResources(mMapWrapper);

                    // The camera moves only if the earlier drawing did not already move it.
                    drawTracksFiles(TrackbookState.getInstance().getTracksFiles().mTracksFiles, moveCamera && !drawBeforeSynchronization, null);

                    // The synchronization asked to draw what has just been drawn
                    AppState.getInstance().mMainActivity.mRedrawTracks = false;

                    refreshUi();
                }),
                () ->
                {
                    // A failure is reported only when asked.
                    if (showFailure)
                        runOnUiThread(() -> Dialog.showOkDialog(this, R.string.dialog_trackbook_error_synchronzation));
                });
    }

    private void showTrackbook()
    {
        Dialog.showTrackbookDialog(this, getLayoutInflater(), null, null, () ->
        {
            // When the Trackbook dialog calls back, every tracks file is drawn again.
            redrawAllTracksFiles();
            refreshUi();
        }, null);
    }


////////////////////////////////////////////////////////////////////////////////////////////
// State set by other screens


    /**
     * Applies what other screens changed and asked this screen to do (AppState.mMainActivity).
     */
    private void handleMainActivityState()
    {
        AppState.MainActivity state = AppState.getInstance().mMainActivity;

        // After a restart the rest is left to the new instance, and the flags below stay set in
        // AppState.
        if (restartIfRequested(state))
            return;

        // Map objects of tracks and waypoints deleted elsewhere
        if (state.mTracksToClear != null)
        {
            for (Track track : state.mTracksToClear)
                track.clearMapResources(mMapWrapper);

            // Cleared so the same objects are not removed twice.
            state.mTracksToClear = null;
        }

        if (state.mWaypointsToClear != null)
        {
            for (Waypoint waypoint : state.mWaypointsToClear)
                waypoint.clearMapResources(mMapWrapper);

            state.mWaypointsToClear = null;
        }

        // Maps
        if (AppSettings.getInstance().mOfflineMap != (mMapWrapper instanceof PeldeliaMapWrapper))
        {
            // A switch of map kind draws everything anew and takes precedence over the reload
            // flags.
            switchMapWrapper();
        }
        else if (mMapWrapper instanceof PeldeliaMapWrapper)
        {
            // The offline map reloads its base layer and style in one go.
            if (state.mReloadOfflineMap)
                updateMapType(true, true, true, null);
        }
        else if (state.mReloadTMSMap || state.mReloadWMSMap || state.mReloadOpenweathermap)
        {
            updateMapType(state.mReloadTMSMap, state.mReloadWMSMap, state.mReloadOpenweathermap, null);
        }

        // The reload flags are cleared in every case, also when the map switch made them moot.
        state.mReloadOfflineMap = false;
        state.mReloadTMSMap = false;
        state.mReloadWMSMap = false;
        state.mReloadOpenweathermap = false;

        if (state.mRefreshMapButtons)
        {
            // Each flag is cleared before its action runs.
            state.mRefreshMapButtons = false;
            mMapWrapper.refreshMapButtons();
        }

        if (state.mRefreshMapGestures)
        {
            state.mRefreshMapGestures = false;
            mMapWrapper.refreshMapGestures();
        }

        // Tracks files
        if (state.mReopenTrackFiles)
        {
            // Reopening reads the files again without the cache, replaces the opened ones and
            // leaves the camera where it is.
            state.mReopenTrackFiles = false;

            ArrayList<String> openedFiles = new ArrayList<>(AppState.getInstance().mFileBrowserActivity.mOpenedFiles);
            if (openedFiles.size() > 0)
                executeOpenAndDrawTrackFiles(openedFiles, false, false, false);
        }

        // Any of the four redraw flags leads to one full redraw.
        if (state.mRedrawTracks || state.mRedrawMarkers || state.mRedrawCreatedTracks || state.mRedrawRecordedTracks)
        {
            state.mRedrawTracks = false;
            state.mRedrawMarkers = false;
            state.mRedrawCreatedTracks = false;
            state.mRedrawRecordedTracks = false;

            redrawAllTracksFiles();
        }

        if (state.mRegenerateGraphs || state.mRegeneratePreviews)
        {
            // The flags are copied and cleared on the UI thread; graphs and previews are made on a
            // new thread.
            final boolean graphs = state.mRegenerateGraphs;
            final boolean previews = state.mRegeneratePreviews;
            final TracksFiles allTracksFiles = AppState.getInstance().getAllTracksFiles();

            state.mRegenerateGraphs = false;
            state.mRegeneratePreviews = false;

            new Thread(() ->
            {
                if (graphs)
                    allTracksFiles.generateGraphs(this);
                if (previews)
                    allTracksFiles.generatePreviews(this);
            }).start();
        }

        // Graph and off-track warning
        if (state.mHideGraph)
        {
            state.mHideGraph = false;
            hideGraph();
        }

        if (state.mReloadGraph)
        {
            state.mReloadGraph = false;

            Track graphTrack = mMapWrapper.getShowingGraphTrack();
            if (graphTrack != null)
            {
                // If the settings now choose no graph data, the graph is hidden; otherwise it is
                // rebuilt for the same track without moving the camera.
                if (AppSettings.getInstance().mTrackMapGraphData == Track.DATA_NONE)
                    hideGraph();
                else
                    showGraph(graphTrack, false);
            }
        }

        if (state.mHideOffTrackWarning)
        {
            state.mHideOffTrackWarning = false;
            mMapWrapper.hideOffTrackWarning();
        }

        // Waypoint notification: the settings changed, so a waypoint near is told of again
        if (state.mReloadWaypointNotification)
        {
            state.mReloadWaypointNotification = false;
            mNotifiedWaypoint = null;
            hideWaypointNotification();
        }

        if (AppSettings.getInstance().mOffTrackWarningVoiceNotification || AppSettings.getInstance().mWaypointNotificationVoiceNotification)
            mTTSWrapper.init(this, false);

        // Cleared without an action of its own, since refreshUi below rebuilds the toolbar menu
        // anyway.
        state.mRefreshToolbarActionButtons = false;

        // The views are placed and the menu and drawer rebuilt after all the changes above.
        setViewsPositions();
        refreshUi();
    }

    /**
     * Applies a new language, theme, privacy choice, reset or import of the settings and starts
     * the screen anew. Returns whether it did.
     */
    private boolean restartIfRequested(AppState.MainActivity state)
    {
        AppSettings settings = AppSettings.getInstance();
        boolean restart = false;

        // Several requests can come together. All of them are applied, and the screen then
        // restarts once.
        if (state.mRestartApplicationResetSettings)
        {
            state.mRestartApplicationResetSettings = false;
            settings.resetSettingsToDefault();
            restart = true;
        }

        if (state.mRestartApplicationImportSettings != null)
        {
            String filePath = state.mRestartApplicationImportSettings;
            state.mRestartApplicationImportSettings = null;

            boolean imported = false;
            // try-with-resources closes the file stream; a read failure leaves the settings as
            // they were.
            try (InputStream inputStream = new FileInputStream(filePath))
            {
                imported = settings.importSettingsFromFile(inputStream);
            }
            catch (Exception e)
            {
                // The settings stay as they were
            }

            // A failed import shows the file-open failure message with the file's name, and on its
            // own it does not restart.
            if (imported)
                restart = true;
            else
                Dialog.showOkDialog(this, String.format(getString(R.string.dialog_failure_open_files), new File(filePath).getName()));
        }

        if (state.mRestartApplicationLanguage)
        {
            state.mRestartApplicationLanguage = false;
            // The new language is taken over and the pending value emptied.
            settings.mLanguage = state.mSetNewLanguage;
            state.mSetNewLanguage = "";
            restart = true;
        }

        if (state.mRestartApplicationTheme)
        {
            state.mRestartApplicationTheme = false;

            // A theme index outside ThemeType leaves the theme as it was, but the screen still
            // restarts.
            if (state.mSetNewTheme > -1 && state.mSetNewTheme < ThemeType.values().length)
                settings.mTheme = ThemeType.values()[state.mSetNewTheme];

            state.mSetNewTheme = -1;
            restart = true;
        }

        if (state.mRestartApplicationPrivacy)
        {
            state.mRestartApplicationPrivacy = false;
            AppState.getInstance().mPrivacy.enableFirebaseAnalytics(this, settings.mEnableGoogleAnalytics);
            AppState.getInstance().mPrivacy.enableFirebaseCrashlytics(this, settings.mEnableCrashlytics);
            restart = true;
        }

        if (restart)
        {
            // Settings and state are saved before recreate(), so the new instance reads the
            // changes.
            settings.saveSettings(null);
            AppState.getInstance().saveState();
            recreate();
        }

        return restart;
    }


////////////////////////////////////////////////////////////////////////////////////////////
// Navigation drawer and toolbar


    private void refreshUi()
    {
        mNavigationDrawerFragment.refreshItems();
        // invalidateOptionsMenu makes the system build the menu again through onCreateOptionsMenu.
        invalidateOptionsMenu();
    }

    /**
     * position is the item's position in NavigationDrawerBaseFragment.getMenuItemsResIds().
     */
    @Override
    public void onNavigationDrawerItemSelected(View view, int position)
    {
        // Each case is the item's position in the drawer list; any other position does nothing.
        switch (position)
        {
            case 0: // Open files
                openFiles(null);
                break;
            case 1: // Trackbook
                showTrackbook();
                break;
            case 2: // Tracks/routes info
                startActivityForResult(new Intent(this, TrackListActivity.class), AppState.REQUEST_CODE_SHOW_TRACK_LIST);
                break;
            case 3: // Waypoints info
                startActivityForResult(new Intent(this, WaypointListActivity.class), AppState.REQUEST_CODE_SHOW_WAYPOINT_LIST);
                break;
            case 4: // Terrain map, or the Walkabout style offline
                setMapType(TMSMapType.TERRAIN, AppSettings.OFFLINE_MAP_WALKABOUT_ID);
                break;
            case 5: // Satellite map, or the Refill style offline
                setMapType(TMSMapType.SATELLITE, AppSettings.OFFLINE_MAP_REFILL_ID);
                break;
            case 6: // Create/Edit
                toggleCreateEdit();
                break;
            case 7: // Track recording
                toggleTrackRecording();
                break;
            case 8: // Measure
                toggleMeasure();
                break;
            case 9: // Follow GPS
                toggleFollowGPS();
                break;
            case 10: // Rotate map
                toggleRotateMap();
                break;
            case 11: // Waypoints
                toggleShowWaypoints();
                break;
            case 12: // Online services
                startActivity(new Intent(this, OnlineServicesActivity.class));
                break;
            case 13: // Weather
                startActivity(new Intent(this, WeatherActivity.class));
                break;
            case 14: // Settings
                startActivity(new Intent(this, SettingsActivity.class));
                break;
            case 15: // User guide
                Util.openInternetBrowser(this, getString(R.string.other_user_guide_website), 0);
                break;
            case 16: // About
                startActivity(new Intent(this, AboutActivity.class));
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        List<Integer> toolbarActionButtons = AppSettings.getInstance().mToolbarActionButtons;

        // The toolbar shows the tail of the configured buttons, as many as fit
        for (int i = getToolbarActionButtonsStartIdx(); i < toolbarActionButtons.size(); i++)
        {
            // Order i keeps the configured order, and id 1000 + i lets the item be found again by
            // position.
            MenuItem item = menu.add(Menu.NONE, MENU_ITEM_ID_TOOLBAR + i, i, "");
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            ToolbarActionButton.setToolbarActionButton(this, item, toolbarActionButtons.get(i));
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        List<Integer> toolbarActionButtons = AppSettings.getInstance().mToolbarActionButtons;

        // The buttons follow the loaded data and the modes
        for (int i = 0; i < toolbarActionButtons.size(); i++)
        {
            MenuItem item = menu.findItem(MENU_ITEM_ID_TOOLBAR + i);

            // Buttons before the start index have no item and are skipped.
            if (item != null)
                ToolbarActionButton.setToolbarActionButton(this, item, toolbarActionButtons.get(i));
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        List<Integer> toolbarActionButtons = AppSettings.getInstance().mToolbarActionButtons;
        int idx = item.getItemId() - MENU_ITEM_ID_TOOLBAR;

        // Ids outside the toolbar range go to the superclass.
        if (idx >= 0 && idx < toolbarActionButtons.size())
        {
            // The item's own view anchors the popup; the toolbar stands in when the item has no
            // view.
            View itemView = mToolbar.findViewById(item.getItemId());
            executeToolbarAction(toolbarActionButtons.get(idx), itemView != null ? itemView : mToolbar);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Index of the first configured button the toolbar shows: those that fit across the shorter
     * side of the screen, less two (as ToolbarActionButtonsActivity counts them).
     */
    private int getToolbarActionButtonsStartIdx()
    {
        Point size = Util.getDisplaySize(this);
        // Worked count: a short side of 1080 px and a minimum button width of 144 px fit 7
        // buttons, and 7 less two gives 5. With 8 configured buttons, the toolbar shows positions
        // 3 to 7; with 4 configured, it shows all of them from 0.
        int count = Math.min(size.x, size.y) / (int) getResources().getDimension(R.dimen.abc_action_button_min_width_material) - 2;

        return Math.max(AppSettings.getInstance().mToolbarActionButtons.size() - count, 0);
    }

    /**
     * Runs a toolbar action (ToolbarActionButtonBase.ACTION_ID_*); anchor is its button.
     */
    private void executeToolbarAction(int action, View anchor)
    {
        switch (action)
        {
            case ToolbarActionButtonBase.ACTION_ID_OPEN_FILES:
                openFiles(null);
                break;
            case ToolbarActionButtonBase.ACTION_ID_CLOSE_OPENED_FILES:
                closeOpenedFiles();
                break;
            case ToolbarActionButtonBase.ACTION_ID_TRACKBOOK:
                showTrackbook();
                break;
            case ToolbarActionButtonBase.ACTION_ID_TRACKS_ROUTES_INFO:
                startActivityForResult(new Intent(this, TrackListActivity.class), AppState.REQUEST_CODE_SHOW_TRACK_LIST);
                break;
            case ToolbarActionButtonBase.ACTION_ID_WAYPOINTS_INFO:
                startActivityForResult(new Intent(this, WaypointListActivity.class), AppState.REQUEST_CODE_SHOW_WAYPOINT_LIST);
                break;
            case ToolbarActionButtonBase.ACTION_ID_SHOW_PREV_TRACK:
                showNextTrack(false);
                break;
            case ToolbarActionButtonBase.ACTION_ID_SHOW_NEXT_TRACK:
                showNextTrack(true);
                break;
            case ToolbarActionButtonBase.ACTION_ID_SHOW_ALL_TRACKS:
                showAllTracks();
                break;
            case ToolbarActionButtonBase.ACTION_ID_SEARCH:
                showSearchDialog();
                break;
            case ToolbarActionButtonBase.ACTION_ID_SWITCH_MAP_TYPE:
                switchMapType();
                break;
            case ToolbarActionButtonBase.ACTION_ID_CHOOSE_OFFLINE_MAP:
                chooseOfflineMap();
                break;
            case ToolbarActionButtonBase.ACTION_ID_CHOOSE_ONLINE_MAP:
                chooseOnlineMap();
                break;
            case ToolbarActionButtonBase.ACTION_ID_CHOOSE_WMS_MAP:
                chooseWMSMap();
                break;
            case ToolbarActionButtonBase.ACTION_ID_CHOOSE_OPENWEATHER_MAP:
                chooseOpenWeatherMap();
                break;
            case ToolbarActionButtonBase.ACTION_ID_TRACK_RECORDING:
                toggleTrackRecording();
                break;
            case ToolbarActionButtonBase.ACTION_ID_MEASURE:
                toggleMeasure();
                break;
            case ToolbarActionButtonBase.ACTION_ID_FOLLOW_GPS:
                toggleFollowGPS();
                break;
            case ToolbarActionButtonBase.ACTION_ID_ROTATE_MAP:
                toggleRotateMap();
                break;
            case ToolbarActionButtonBase.ACTION_ID_SHOW_WAYPOINTS:
                toggleShowWaypoints();
                break;
            case ToolbarActionButtonBase.ACTION_ID_WEATHER:
                startActivity(new Intent(this, WeatherActivity.class));
                break;
            case ToolbarActionButtonBase.ACTION_ID_TAKE_SCREENSHOT:
                takeScreenshot();
                break;
            case ToolbarActionButtonBase.ACTION_ID_LEGEND:
                toggleLegend();
                break;
            case ToolbarActionButtonBase.ACTION_ID_CUSTOMIZE:
                startActivity(new Intent(this, ToolbarActionButtonsActivity.class));
                break;
            case ToolbarActionButtonBase.ACTION_ID_SHOW_MENU:
                showActionsMenu(anchor);
                break;
        }
    }

    /**
     * Popup of the actions the toolbar does not show.
     */
    private void showActionsMenu(View anchor)
    {
        List<Integer> toolbarActionButtons = AppSettings.getInstance().mToolbarActionButtons;
        // The actions the toolbar shows, which the popup leaves out.
        List<Integer> shownActions = toolbarActionButtons.subList(getToolbarActionButtonsStartIdx(), toolbarActionButtons.size());

        PopupMenu popupMenu = new PopupMenu(this, anchor);

        for (int action = 0; action < ToolbarActionButtonBase.ACTION_ID_STRINGS.length; action++)
        {
            // Both the show-menu action itself and the actions already on the toolbar are left
            // out.
            if (action == ToolbarActionButtonBase.ACTION_ID_SHOW_MENU || shownActions.contains(action))
                continue;

            // Ids are 2000 plus the action id; the click listener below subtracts 2000 again.
            MenuItem item = popupMenu.getMenu().add(Menu.NONE, MENU_ITEM_ID_POPUP + action, action, "");
            ToolbarActionButton.setToolbarActionButton(this, item, action);
        }

        popupMenu.setOnMenuItemClickListener(item ->
        {
            executeToolbarAction(item.getItemId() - MENU_ITEM_ID_POPUP, anchor);
            return true;
        });

        // The menu is shown through the helper as a MenuBuilder, with icons.
        Util.showPopupMenuWithIcons(this, (MenuBuilder) popupMenu.getMenu(), anchor);
    }

    private void toggleShowWaypoints()
    {
        AppSettings.getInstance().mShowWaypoints = !AppSettings.getInstance().mShowWaypoints;

        // All loaded waypoints change visibility at once, without a redraw.
        AppState.getInstance().getAllTracksFiles().showWaypoints(mMapWrapper, AppSettings.getInstance().mShowWaypoints);

        refreshUi();
    }


////////////////////////////////////////////////////////////////////////////////////////////
// Creating, editing and measuring on the map


    /**
     * The buttons of the create/edit and measure modes; a long press runs a button's second
     * action.
     */
    private void setUpCustomPolylineButtons()
    {
        int[] buttonIds = {R.id.imageViewCustomPolylineAdd, R.id.imageViewCustomPolylineDelete, R.id.imageViewCustomPolylineAddWaypoint,
                R.id.imageViewCustomPolylineSave, R.id.imageViewCustomPolylineClear};

        // Each button gets its own UiButtonTouchListener.
        for (int buttonId : buttonIds)
            findViewById(buttonId).setOnTouchListener(new UiButtonTouchListener());

        findViewById(R.id.imageViewCustomPolylineAdd).setOnClickListener(v -> addCustomPolylinePoint());
        // Long presses act only in create/edit: on add they start a new segment, on delete they
        // merge with the next one. In measure mode they return false, so the press counts as not
        // handled.
        findViewById(R.id.imageViewCustomPolylineAdd).setOnLongClickListener(v -> AppSettings.getInstance().mCreateEdit && mMapWrapper.createSegment());
        findViewById(R.id.imageViewCustomPolylineDelete).setOnClickListener(v -> mMapWrapper.deleteCustomPolylineLatLng());
        findViewById(R.id.imageViewCustomPolylineDelete).setOnLongClickListener(v -> AppSettings.getInstance().mCreateEdit && mMapWrapper.mergeWithNextSegment());
        findViewById(R.id.imageViewCustomPolylineAddWaypoint).setOnClickListener(v -> addWaypointAtCrosshair());
        findViewById(R.id.imageViewCustomPolylineSave).setOnClickListener(v -> saveCustomPolyline());
        findViewById(R.id.imageViewCustomPolylineClear).setOnClickListener(v -> stopEditingTrack());
    }

    /**
     * Adds a point at the crosshair after the selected point of the custom polyline.
     */
    private void addCustomPolylinePoint()
    {
        // The new point goes to the camera target.
        CameraPosition cameraPosition = mMapWrapper.getCameraPosition();

        if (cameraPosition == null)
            return;

        TrackPoint trackPoint = new TrackPoint();
        trackPoint.mLatLng = cameraPosition.target;

        mMapWrapper.addCustomPolylineTrackPoint(trackPoint);
    }

    /**
     * Shows above the crosshair the length of the custom polyline (its segments without the gaps
     * between them) and of the line from its selected point to the crosshair, "" when there is
     * none.
     */
    private void showCustomPolylineLength(String crosshairLineLength)
    {
        // The work is posted to the UI thread, where the views are changed.
        runOnUiThread(() ->
        {
            ArrayList<TrackPoint> trackPoints = mMapWrapper.getCustomPolylineTrackPoints();
            ArrayList<Integer> segments = mMapWrapper.getCustomPolylineSegments();
            float length = 0;

            // segments holds the indices where a new segment starts, so the step into such a point
            // is a gap and is not counted. For example, points A, B, C, D with segments containing
            // 2 measure AB + CD.
            for (int i = 1; i < trackPoints.size(); i++)
            {
                if (!segments.contains(i))
                    length += Util.distance(trackPoints.get(i - 1).mLatLng, trackPoints.get(i).mLatLng);
            }

            // With fewer than two points there is no length.
            String text = trackPoints.size() > 1 ? Unit.formatDistance(Unit.convertMetersToCurrentDistanceUnits(length), length, true, true) : "";

            // Both parts are joined by " + ", as in "1.2 km + 300 m"; when only one part exists,
            // it shows alone.
            if (!crosshairLineLength.equals(""))
                text = text.equals("") ? crosshairLineLength : text + " + " + crosshairLineLength;

            ((TextView) findViewById(R.id.textViewCrosshairTitle)).setText(text);
        });
    }

    /**
     * Saves the custom polyline: into the edited track, or as a new track of the created tracks
     * once its name, description and links are entered.
     */
    private void saveCustomPolyline()
    {
        // The polyline's points are copied, so later edits do not change what is saved.
        final ArrayList<TrackPoint> trackPoints = Track.copyTrackPoints(mMapWrapper.getCustomPolylineTrackPoints());
        final ArrayList<Integer> segments = Track.copySegments(mMapWrapper.getCustomPolylineSegments());

        // Nothing to save without points.
        if (trackPoints == null || trackPoints.size() == 0)
            return;

        if (mEditingTrack != null)
        {
            Track track = mEditingTrack;
            TracksFile tracksFile = track.getTracksFile();

            // The edited track takes the new points and segments and is marked modified.
            track.setTrackPoints(trackPoints, segments);
            track.mDataModified = true;

            // Opened files keep the change until they are saved
            if (CreatedState.getInstance().getTracksFiles().mTracksFiles.contains(tracksFile))
                CreatedState.getInstance().saveState();
            else if (TrackRecordingState.getInstance().getTracksFiles().mTracksFiles.contains(tracksFile))
                TrackRecordingState.getInstance().saveState();
            else if (TrackbookState.getInstance().getTracksFiles().mTracksFiles.contains(tracksFile))
                TrackbookState.getInstance().onEditTrack(this, track);

            stopEditingTrack();

            // Only the file of the edited track is drawn again.
            if (tracksFile != null)
                drawTracksFiles(Collections.singletonList(tracksFile), false, null);

            return;
        }

        // The default name is numbered after the created tracks: with three of them, the name gets
        // 4.
        final Track track = new Track(String.format(getString(R.string.default_track_name), CreatedState.getInstance().getTracksCount() + 1));

        DialogBase.showAddTrackDetailsDialog(this, track, getLayoutInflater(), trackData ->
        {
            track.mName = trackData.mName;
            track.mDesc = trackData.mDesc;
            track.mLinks = trackData.mLinks;
            // The points are set only once the details dialog is confirmed.
            track.setTrackPoints(trackPoints, segments);

            CreatedState.getInstance().addTrack(track);
            CreatedState.getInstance().saveState();

            stopEditingTrack();
            // The created tracks file is drawn again, now including the new track.
            drawTracksFiles(CreatedState.getInstance().getTracksFiles().mTracksFiles, false, null);
            refreshUi();
        });
    }


////////////////////////////////////////////////////////////////////////////////////////////
// Adding waypoints


    /**
     * Adds a waypoint at the crosshair to an opened file, Trackbook or the created tracks, or at
     * the recording's location to the recorded track; the user chooses where when there is more
     * than one of them.
     */
    private void addWaypointAtCrosshair()
    {
        CameraPosition cameraPosition = mMapWrapper.getCameraPosition();

        if (cameraPosition == null)
            return;

        // A location at the camera target, stamped with the current time like a fix.
        final Location location = new Location("");
        location.setLatitude(cameraPosition.target.latitude);
        location.setLongitude(cameraPosition.target.longitude);
        location.setTime(System.currentTimeMillis());

        // names and types are parallel lists. Opened files come first, one entry per file, and the
        // created tracks are always last.
        final List<TracksFile> openedTracksFiles = OpenedState.getInstance().getTracksFiles().mTracksFiles;
        final ArrayList<String> names = new ArrayList<>();
        final ArrayList<AddWaypointDialogFragment.Type> types = new ArrayList<>();

        for (TracksFile tracksFile : openedTracksFiles)
        {
            names.add(new File(tracksFile.mFilePath).getName());
            types.add(AddWaypointDialogFragment.Type.FILE);
        }

        if (AppSettings.getInstance().isLoggedInTrackbook())
        {
            names.add(getString(R.string.main_activity_menu_trackbook));
            types.add(AddWaypointDialogFragment.Type.TRACKBOOK);
        }

        if (TrackRecordingState.getInstance().mStatus != TrackRecordingStatus.STOPPED)
        {
            names.add(getString(R.string.main_activity_menu_track_recording));
            types.add(AddWaypointDialogFragment.Type.RECORDED);
        }

        names.add(getString(R.string.tracks_routes_list_section_created));
        types.add(AddWaypointDialogFragment.Type.CREATED);

        // Only the created tracks are possible, so no choice is asked. Otherwise, a pick beyond
        // the opened files passes -1 as the file index.
        if (names.size() == 1)
        {
            addWaypoint(location, AddWaypointDialogFragment.Type.CREATED, -1);
            return;
        }

        // The opened files come first, so a file's position in the list is its index
        Dialog.showListOneRowDialog(this, getString(R.string.dialog_add_waypoint), names.toArray(new String[0]), -1,
                (dialog, which) -> addWaypoint(location, types.get(which), which < openedTracksFiles.size() ? which : -1));
    }

    /**
     * Asks for the waypoint's details. The recording adds its waypoint at its own last location,
     * which it sends back (TrackRecordingCommandEvent.WaypointApp).
     */
    private void addWaypoint(Location location, AddWaypointDialogFragment.Type type, int fileIdx)
    {
        switch (type)
        {
            case FILE:
                // The number is the file's waypoint count plus one.
                showAddWaypointDialog(location, type, fileIdx, OpenedState.getInstance().getTracksFiles().mTracksFiles.get(fileIdx).mWaypoints.size() + 1);
                break;
            case TRACKBOOK:
                showAddWaypointDialog(location, type, -1, TrackbookState.getInstance().getTracksFiles().getWaypointsCount() + 1);
                break;
            case RECORDED:
                // The recording adds its own waypoint. The service answers with WaypointApp, whose
                // handler opens the dialog.
                MainApplication.getInstance().getRxBus().post(new TrackRecordingCommandEvent.AddWaypointRequestService());
                break;
            case CREATED:
                showAddWaypointDialog(location, type, -1, CreatedState.getInstance().getWaypointsCount() + 1);
                break;
        }
    }

    /**
     * order is the number of the new waypoint in its target.
     */
    private void showAddWaypointDialog(Location location, AddWaypointDialogFragment.Type type, int fileIdx, int order)
    {
        // The dialog gets the location, target type, file index and number as fragment arguments,
        // which the fragment keeps across its recreation.
        Bundle args = new Bundle();
        args.putParcelable(AddWaypointDialogFragment.ARG_LOCATION, location);
        args.putInt(AddWaypointDialogFragment.ARG_TYPE, type.ordinal());
        args.putInt(AddWaypointDialogFragment.ARG_FILE_IDX, fileIdx);
        args.putInt(AddWaypointDialogFragment.ARG_ORDER, order);

        AddWaypointDialogFragment fragment = new AddWaypointDialogFragment();
        fragment.setArguments(args);
        fragment.show(getSupportFragmentManager(), AddWaypointDialogFragment.TAG_ADD_WAYPOINT);
    }

    /**
     * Adds the waypoint of the add-waypoint dialog to its target: the opened file with the index
     * idx, Trackbook (uploaded, then synchronized), the recording or the created tracks.
     */
    @Override
    public void onAddWaypointDialogPositiveClickListener(Location location, AddWaypointDialogFragment.Type type, int idx,
                                                         AddWaypointDialogFragment.WaypointData waypointData)
    {
        // A location without altitude gives an elevation of 0.
        Waypoint waypoint = new Waypoint(new LatLng(location.getLatitude(), location.getLongitude()),
                location.hasAltitude() ? (float) location.getAltitude() : 0, location.getTime());
        waypoint.mName = waypointData.mName;
        waypoint.mDesc = waypointData.mDesc;
        waypoint.mSymbol = waypointData.mSymbol;
        waypoint.mLinks = waypointData.mLinks;

        switch (type)
        {
            case FILE:
                List<TracksFile> openedTracksFiles = OpenedState.getInstance().getTracksFiles().mTracksFiles;

                // A file index out of range adds nothing and returns before refreshUi.
                if (idx < 0 || idx >= openedTracksFiles.size())
                    return;

                TracksFile tracksFile = openedTracksFiles.get(idx);
                tracksFile.mWaypoints.add(waypoint);
                // The file is marked as having added or deleted waypoints.
                tracksFile.mWaypointsAddedDeleted = true;

                drawTracksFiles(Collections.singletonList(tracksFile), false, null);
                break;

            case TRACKBOOK:
                UploadToTrackbookTask uploadToTrackbookTask = new UploadToTrackbookTask(this, new Waypoint[] {waypoint}, false);
                // After the upload, the Trackbook files are synchronized and drawn without moving
                // the camera, and a failed synchronization is reported.
                uploadToTrackbookTask.setOnSuccessCallback(() -> runOnUiThread(() -> executeSynchronizeAndDrawTrackbook(false, true, false)));
                uploadToTrackbookTask.execute();
                break;

            case RECORDED:
                // The service gets both the place and the waypoint.
                MainApplication.getInstance().getRxBus().post(new TrackRecordingCommandEvent.AddWaypointService(location, waypoint));
                break;

            case CREATED:
                CreatedState.getInstance().addWaypoint(waypoint);
                // The created tracks are saved at once and then drawn again.
                CreatedState.getInstance().saveState();

                drawTracksFiles(CreatedState.getInstance().getTracksFiles().mTracksFiles, false, null);
                break;
        }

        refreshUi();
    }


////////////////////////////////////////////////////////////////////////////////////////////
// Waypoint notification


    /**
     * Tells of the nearest visible waypoint within the notification distance once the location
     * comes near it, on the screen and, when the settings say so, aloud. The notice goes when the
     * location leaves the waypoint if it hides itself.
     */
    private void checkWaypointNotification(Location location)
    {
        AppSettings settings = AppSettings.getInstance();

        if (!settings.mWaypointNotification || !Util.isLocationValid(location))
            return;

        LatLng position = new LatLng(location.getLatitude(), location.getLongitude());
        Waypoint nearest = null;
        // The search starts at the notification distance, so only waypoints within it count, the
        // limit included. With 100 m and waypoints at 80 m and 60 m, the 60 m one is chosen.
        float nearestDistance = settings.mWaypointNotificationDistance;

        for (TracksFile tracksFile : AppState.getInstance().getAllTracksFiles().mTracksFiles)
        {
            if (!tracksFile.mWaypointsVisible)
                continue;

            for (Waypoint waypoint : tracksFile.mWaypoints)
            {
                float distance = Util.distance(position, waypoint.mLatLng);

                // Hidden waypoints are never chosen, even when they are closest.
                if (waypoint.mVisible && distance <= nearestDistance)
                {
                    nearest = waypoint;
                    nearestDistance = distance;
                }
            }
        }

        // A new waypoint replaces the notice; the same waypoint on later fixes adds nothing.
        if (nearest != null && nearest != mNotifiedWaypoint)
        {
            mNotifiedWaypoint = nearest;

            String text = String.format(getString(R.string.other_waypoint_notification), nearest.mName,
                    Unit.formatDistance(Unit.convertMetersToCurrentDistanceUnits(nearestDistance), nearestDistance, true, true));

            hideWaypointNotification();
            mWaypointNotificationSnackbar = Snackbar.make(findViewById(R.id.relativeLayoutMain), text, Snackbar.LENGTH_INDEFINITE);
            // The OK action has no work of its own; tapping it dismisses the notice.
            mWaypointNotificationSnackbar.setAction(R.string.dialog_button_ok, v -> { });
            mWaypointNotificationSnackbar.show();

            if (settings.mWaypointNotificationVoiceNotification)
                mTTSWrapper.speak(this, text);
        }
        else if (nearest == null && mNotifiedWaypoint != null)
        {
            // Leaving every waypoint forgets the notified one, so coming back notifies again. The
            // notice itself goes only when auto-hide is on.
            mNotifiedWaypoint = null;

            if (settings.mWaypointNotificationAutoHide)
                hideWaypointNotification();
        }
    }

    private void hideWaypointNotification()
    {
        if (mWaypointNotificationSnackbar != null)
        {
            mWaypointNotificationSnackbar.dismiss();
            mWaypointNotificationSnackbar = null;
        }
    }


////////////////////////////////////////////////////////////////////////////////////////////
// Track recording


    /**
     * Asks what the settings want asked before a recording starts: whether to start while recorded
     * tracks wait for their export, which recording profile to use and whether to continue the
     * last recorded track.
     */
    private void prepareTrackRecording()
    {
        // The question is asked only when the setting wants it and there are recorded tracks
        // waiting for export.
        if (AppSettings.getInstance().mTrackRecordingShowDialogIfRecordedTracksBeforeStart && TrackRecordingState.getInstance().canExportTracksFile())
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.dialog_track_recording_recorded_tracks_before_start);
            builder.setPositiveButton(R.string.dialog_button_yes, (dialog, which) -> chooseTrackRecordingProfile());
            builder.setNegativeButton(R.string.dialog_button_no, null);
            builder.show();
        }
        else
            chooseTrackRecordingProfile();
    }

    private void chooseTrackRecordingProfile()
    {
        final AppSettings settings = AppSettings.getInstance();

        if (!settings.mTrackRecordingShowProfileSelectionBeforeStart)
        {
            chooseContinueTrackRecording();
            return;
        }

        final ArrayList<TrackRecordingProfile> profiles = settings.mTrackRecordingProfiles;
        String[] names = new String[profiles.size()];
        // -1 checks no entry when the set profile is not in the list.
        int checkedItem = -1;

        for (int i = 0; i < profiles.size(); i++)
        {
            names[i] = profiles.get(i).getName(this);

            if (profiles.get(i).mId == settings.mTrackRecordingProfileId)
                checkedItem = i;
        }

        Dialog.showListOneRowDialog(this, getString(R.string.settings_header_recording_profiles), names, checkedItem, (dialog, which) ->
        {
            // The chosen profile is set, and the continue question follows.
            settings.mTrackRecordingProfileId = profiles.get(which).mId;
            chooseContinueTrackRecording();
        });
    }

    private void chooseContinueTrackRecording()
    {
        TracksFile recordedTracksFile = TrackRecordingState.getInstance().getExportTracksFile();
        // The last track of the export tracks file, or null when there is none.
        Track lastTrack = recordedTracksFile.mTracks.size() > 0 ? recordedTracksFile.mTracks.get(recordedTracksFile.mTracks.size() - 1) : null;

        // Continuing is offered only for a last track that has points.
        if (AppSettings.getInstance().mTrackRecordingShowContinueRecordingBeforeStart && lastTrack != null && lastTrack.mTrackPoints.size() > 0)
        {
            final GlobalTracksFilesIndex lastTrackIndex = TrackRecordingState.getInstance().getTracksFiles().getTrackIndex(lastTrack);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.dialog_track_recording_continue_last_track);
            builder.setPositiveButton(R.string.dialog_button_yes, (dialog, which) -> startTrackRecording(lastTrackIndex));
            builder.setNegativeButton(R.string.dialog_button_no, (dialog, which) -> startTrackRecording(null));
            builder.show();
        }
        else
            startTrackRecording(null);
    }

    /**
     * Starts recording a new track, or the recorded track of trackIndex, once the location
     * permission (and from Android 13 the notification one) is asked for. The recording service
     * takes the recording state as it starts.
     */
    private void startTrackRecording(GlobalTracksFilesIndex trackIndex)
    {
        final RequestPermissionsWrapper.OnPermissionListener onNotificationsPermission = () ->
        {
            // A recording already running or paused is left as it is.
            if (TrackRecordingState.getInstance().mStatus != TrackRecordingStatus.STOPPED)
                return;

            // The state is changed and saved before the service is started.
            TrackRecordingState.getInstance().startPauseTrackRecording(this, trackIndex);
            TrackRecordingState.getInstance().saveState();

            startService(new Intent(this, TrackRecordingService.class));

            updateRecordedTracksOnMap();
            refreshUi();
        };

        RequestPermissionsWrapper.OnPermissionListener onLocationGranted = () ->
        {
            // The recording runs also without its notification
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                mRequestPermissionsWrapper.requestPostNotificationsPermission(this, onNotificationsPermission, onNotificationsPermission, onNotificationsPermission);
            else
                onNotificationsPermission.onPermission();
        };

        mRequestPermissionsWrapper.requestAccessLocationPermission(this, onLocationGranted, null, onLocationGranted);
    }

    private void askStopTrackRecording(final boolean drawTracksFile)
    {
        // The confirmation is asked only when the setting wants it.
        if (AppSettings.getInstance().mTrackRecordingShowStopConfirmation)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.dialog_track_recording_confirm_stop);
            builder.setPositiveButton(R.string.dialog_button_yes, (dialog, which) -> stopTrackRecording(drawTracksFile));
            builder.setNegativeButton(R.string.dialog_button_no, null);
            builder.show();
        }
        else
            stopTrackRecording(drawTracksFile);
    }

    /**
     * Stops the recording; the service stops with it.
     */
    private void stopTrackRecording(boolean drawTracksFile)
    {
        // The status from before the stop travels with the Stop event.
        TrackRecordingStatus previousStatus = TrackRecordingState.getInstance().mStatus;

        TrackRecordingState.getInstance().stopTrackRecording(this);
        MainApplication.getInstance().getRxBus().post(new TrackRecordingCommandEvent.Stop(previousStatus, drawTracksFile));

        // The screen then handles the stop the same way as when the service reports it.
        onTrackRecordingStopped(drawTracksFile);
    }

    /**
     * The recorded track gets its name, description and links (or the name of its file when the
     * profile says so), then is exported when the settings say so.
     */
    private void onTrackRecordingStopped(boolean drawTracksFile)
    {
        // The recorded tracks are drawn again only when asked.
        if (drawTracksFile)
            updateRecordedTracksOnMap();

        refreshUi();

        final Track track = TrackRecordingState.getInstance().getRecordedTrack();

        // An empty recorded track gets no name and is not exported.
        if (track == null || track.mTrackPoints.size() == 0)
            return;

        if (AppSettings.getInstance().getUsedTrackRecordingProfile().mAutoExportSetDefaultTrackName)
        {
            // The track takes the export file's name and is saved without asking.
            track.mName = TrackRecordingState.getInstance().getExportTracksFile().mName;
            TrackRecordingState.getInstance().saveState();

            exportRecordedTrack(track);
        }
        else
        {
            DialogBase.showAddTrackDetailsDialog(this, track, getLayoutInflater(), trackData ->
            {
                // The details go into the recording state before the export.
                TrackRecordingState.getInstance().addTrackDetails(trackData.mName, trackData.mDesc, trackData.mLinks);
                updateRecordedTracksOnMap();

                exportRecordedTrack(track);
            });
        }
    }

    /**
     * Exports the recorded track with its waypoints into the profile's export directory, or
     * exports what the export dialog says.
     */
    private void exportRecordedTrack(Track track)
    {
        // Export happens only when automatic export is on.
        if (!AppSettings.getInstance().mTrackRecordingAutomaticallyExportTracks)
            return;

        if (!AppSettings.getInstance().isDirsSet())
            AppSettings.getInstance().setDefaultDirs(true);

        final TrackRecordingProfile profile = AppSettings.getInstance().getUsedTrackRecordingProfile();
        final TracksFile tracksFile = TrackRecordingState.getInstance().getExportTracksFile();

        if (profile.mAutoExportToDefaultDirectory)
        {
            // Waypoints recorded with this track are exported with it, found by their track index.
            int trackIdx = tracksFile.mTracks.indexOf(track);
            HashSet<Integer> waypointIdxs = new HashSet<>();

            for (int i = 0; i < tracksFile.mWaypoints.size(); i++)
            {
                if (tracksFile.mWaypoints.get(i).mTrackIdx == trackIdx)
                    waypointIdxs.add(i);
            }

            exportRecordedTracksFile(tracksFile, profile.generateAutoExportFilePath(this), profile.mAutoExportToDefaultDirectoryFileType,
                    new HashSet<>(Collections.singleton(trackIdx)), waypointIdxs);
        }
        else
        {
            DialogBase.showExportTrackDialog(this, tracksFile, true, getLayoutInflater(), trackFileData ->
            {
                tracksFile.mName = trackFileData.mFileName;
                tracksFile.mDesc = trackFileData.mFileDesc;
                tracksFile.mLinks = trackFileData.mFileLinks;

                // The path is the profile's export directory, the entered file name, and the
                // type's name in lower case; for example, a type named GPX with the name Walk
                // gives "Walk.gpx".
                exportRecordedTracksFile(tracksFile, profile.getDefaultExportDir() + File.separator + trackFileData.mFileName + "."
                                + trackFileData.mExportFileType.name().toLowerCase(Locale.US), trackFileData.mExportFileType,
                        trackFileData.mExportTracksIdxs, trackFileData.mExportWaypointsIdxs);
            });
        }
    }

    private void exportRecordedTracksFile(TracksFile tracksFile, String filePath, ExportTracksFileType exportFileType,
                                          HashSet<Integer> exportTracksIdxs, HashSet<Integer> exportWaypointsIdxs)
    {
        // The export writes only into an existing directory
        FileSystem.mkDirs(this, new File(filePath).getParentFile());

        // The export's result callback is moved to the UI thread.
        new ExportTracksFileTask(this, tracksFile, filePath, exportFileType, exportTracksIdxs, exportWaypointsIdxs, true, true, null,
                (exportedTracksFile, exportedFilePath, exportedTracksIdxs) -> runOnUiThread(() -> onRecordedTracksExported(exportedFilePath, exportedTracksIdxs)),
                null).execute();
    }

    /**
     * The exported tracks leave the recorded ones, and the exported file is opened, when the
     * settings say so.
     */
    private void onRecordedTracksExported(final String filePath, HashSet<Integer> exportedTracksIdxs)
    {
        // The screen may be gone by the time the export ends.
        if (isFinishing() || isDestroyed())
            return;

        if (AppSettings.getInstance().mTrackRecordingAutomaticallyDeleteTracksAfterExport)
        {
            // Exported tracks are deleted from the recorded ones, and the map and menu are
            // updated.
            TrackRecordingState.getInstance().deleteTracks(this, mMapWrapper, exportedTracksIdxs);

            updateRecordedTracksOnMap();
            refreshUi();
        }

        if (AppSettings.getInstance().mTrackRecordingShowOpenAfterExportQuestion)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(String.format(getString(R.string.dialog_track_recording_open_exported_file), new File(filePath).getName()));
            // Yes opens the exported file next to the others and moves the camera to it.
            builder.setPositiveButton(R.string.dialog_button_yes, (dialog, which) ->
                    executeOpenAndDrawTrackFiles(new ArrayList<>(Collections.singletonList(filePath)), true, true, true));
            builder.setNegativeButton(R.string.dialog_button_no, null);
            builder.show();
        }
    }

    private void subscribeRxBus()
    {
        RxBus rxBus = MainApplication.getInstance().getRxBus();

        // Both streams deliver on the main thread, where the handlers change views.
        mCompositeDisposable.add(rxBus.asObservable().observeOn(AndroidSchedulers.mainThread()).subscribe(this::handleEventRxBus));
        mCompositeDisposable.add(rxBus.asStickyObservable().observeOn(AndroidSchedulers.mainThread()).subscribe(this::handleStickyEventRxBus));
    }

    /**
     * Updates of the recording service: a new point of the recorded track, or a recording
     * started, paused or stopped. The commands this screen posts itself are the service's.
     */
    private void handleEventRxBus(Object event)
    {
        // A new point only redraws the recorded tracks; UI updates and start/pause rebuild the
        // menu and drawer.
        if (event instanceof TrackRecordingUpdateEvent.RecordedTrack)
            updateRecordedTracksOnMap();
        else if (event instanceof TrackRecordingUpdateEvent.AppUI || event instanceof TrackRecordingCommandEvent.StartPause)
            refreshUi();
    }

    /**
     * Commands of the recording notification's buttons, kept until this screen takes them.
     */
    private void handleStickyEventRxBus(Object event)
    {
        RxBus rxBus = MainApplication.getInstance().getRxBus();

        if (event instanceof TrackRecordingCommandEvent.StopQuestion)
        {
            // Each sticky event is removed before it is handled, so a later subscription does not
            // handle it again.
            rxBus.removeStickyEvent();
            askStopTrackRecording(((TrackRecordingCommandEvent.StopQuestion) event).mDrawTracksFile);
        }
        else if (event instanceof TrackRecordingCommandEvent.Stop)
        {
            // The service has stopped the recording already
            rxBus.removeStickyEvent();
            onTrackRecordingStopped(((TrackRecordingCommandEvent.Stop) event).mDrawTracksFile);
        }
        else if (event instanceof TrackRecordingCommandEvent.WaypointApp)
        {
            rxBus.removeStickyEvent();
            // Opens the dialog for the recorded track, numbered after its waypoints.
            showAddWaypointDialog(((TrackRecordingCommandEvent.WaypointApp) event).mLocation, AddWaypointDialogFragment.Type.RECORDED, -1,
                    TrackRecordingState.getInstance().getRecordedTrackWaypointsCount() + 1);
        }
    }


////////////////////////////////////////////////////////////////////////////////////////////
// Search


    private void showSearchDialog()
    {
        // The text is trimmed, so blank input is not searched.
        Dialog.showEnterTextInputDialog(this, getString(R.string.dialog_search), "", editText -> search(editText.getText().toString().trim()));
    }

    /**
     * Finds the loaded tracks and waypoints whose name or description holds all words of the text,
     * then the places the geocoder finds near the map's centre, and lists them.
     */
    private void search(String text)
    {
        if (text.equals(""))
            return;

        // Searches tracks and waypoints, matching names and descriptions.
        SearchResultsFragment.SearchResults searchResults = AppState.getInstance().getAllTracksFiles().searchFulltext(text,
                TracksFiles.TRACKS_FLAG | TracksFiles.WAYPOINTS_FLAG, TracksFile.SEARCH_DATA_NAME_FLAG | TracksFile.SEARCH_DATA_DESC_FLAG, true);

        CameraPosition cameraPosition = mMapWrapper.getCameraPosition();
        // Without a camera, the search focuses on 0, 0.
        LatLng focus = cameraPosition != null ? cameraPosition.target : new LatLng(0, 0);

        // The geocoder answers later through PlaceSearchCallback, and only then are the results
        // shown.
        new Pelias().search(text, focus.latitude, focus.longitude, new PlaceSearchCallback(searchResults));
    }

    private void showSearchResults(SearchResultsFragment.SearchResults searchResults)
    {
        // Showing a dialog fragment after the state is saved throws, so late results are dropped
        // instead.
        if (isFinishing() || isDestroyed() || getSupportFragmentManager().isStateSaved())
            return;

        Bundle args = new Bundle();
        args.putSerializable(SearchResultsFragment.ARG_SEARCH_RESULTS, searchResults);

        SearchResultsFragment fragment = new SearchResultsFragment();
        fragment.setArguments(args);
        fragment.show(getSupportFragmentManager(), SearchResultsFragment.TAG_DIALOG_SEARCH_RESULTS);
    }

    private void dismissSearchResults()
    {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(SearchResultsFragment.TAG_DIALOG_SEARCH_RESULTS);

        // dismissAllowingStateLoss also works after the state is saved.
        if (fragment instanceof DialogFragment)
            ((DialogFragment) fragment).dismissAllowingStateLoss();
    }

    @Override
    public void onSearchResultTrackClickListener(GlobalTracksFilesIndex trackIndex)
    {
        dismissSearchResults();
        showTrack(trackIndex);
    }

    @Override
    public void onSearchResultWaypointClickListener(GlobalTracksFilesIndex waypointIndex)
    {
        dismissSearchResults();
        showWaypoint(waypointIndex);
    }

    /**
     * The place's coordinates are longitude, then latitude (GeoJSON).
     */
    @Override
    public void onSearchResultMapFeatureClickListener(Feature feature)
    {
        // A feature without two coordinates is ignored.
        if (feature.geometry != null && feature.geometry.coordinates != null && feature.geometry.coordinates.size() >= 2)
            mMapWrapper.animateCamera(new LatLng(feature.geometry.coordinates.get(1), feature.geometry.coordinates.get(0)),
                    MapWrapper.MOVE_TO_MARKER_ANIMATION_DURATION, false, null, null);
    }

    @Override
    public void onNewSearchListenerListener()
    {
        showSearchDialog();
    }

    /**
     * Adds the places the geocoder found to the search results and shows them; without an answer
     * the tracks and waypoints found are shown alone.
     */
    private class PlaceSearchCallback implements Callback<Result>
    {
        private final SearchResultsFragment.SearchResults mSearchResults;

        PlaceSearchCallback(SearchResultsFragment.SearchResults searchResults)
        {
            mSearchResults = searchResults;
        }

        @Override
        public void onResponse(Call<Result> call, Response<Result> response)
        {
            // The places are added to the local results; a body without features adds none.
            if (response.body() != null && response.body().getFeatures() != null)
                mSearchResults.mMapFeatures.addAll(response.body().getFeatures());

            showSearchResults(mSearchResults);
        }

        @Override
        public void onFailure(Call<Result> call, Throwable t)
        {
            // On failure the local results show alone.
            showSearchResults(mSearchResults);
        }
    }


////////////////////////////////////////////////////////////////////////////////////////////
// Workers


    /**
     * Outline of a track polyline as the offline map draws it.
     */
    private class TrackOutlineEnabledCheck implements PolylineOptionsWrapper.OutlineEnabledCheck
    {
        @Override
        public int getOutlineColor()
        {
            return Color.WHITE;
        }

        @Override
        public int getOutlineWidth()
        {
            // The offline map draws a white border of this width, in dp, around the line.
            return TRACK_OUTLINE_WIDTH_DP;
        }
    }

    /**
     * Makes the icons of the waypoints in the background, then draws the tracks files.
     */
    private static class DrawTracksFilesTask extends AsyncTask<Void, Void, Map<Waypoint, Bitmap>>
    {
        /**
         * The weak reference keeps the task from holding on to a closed activity.
         */
        private final WeakReference<MainActivity> mActivity;
        private final ArrayList<TracksFile> mTracksFiles;
        private final boolean mMoveCamera;
        private final SimpleCallback mOnDrawn;

        DrawTracksFilesTask(MainActivity activity, ArrayList<TracksFile> tracksFiles, boolean moveCamera, SimpleCallback onDrawn)
        {
            mActivity = new WeakReference<>(activity);
            mTracksFiles = tracksFiles;
            mMoveCamera = moveCamera;
            mOnDrawn = onDrawn;
        }

        @Override
        public Map<Waypoint, Bitmap> doInBackground(Void... voids)
        {
            MainActivity activity = mActivity.get();

            // When the activity is gone during the background work the result is null, which
            // onPostExecute ignores.
            return activity != null ? getWaypointBitmaps(activity, mTracksFiles) : null;
        }

        @Override
        public void onPostExecute(Map<Waypoint, Bitmap> waypointBitmaps)
        {
            MainActivity activity = mActivity.get();

            // Nothing is drawn for a finished screen.
            if (activity == null || activity.isFinishing() || activity.isDestroyed() || waypointBitmaps == null)
                return;

            activity.drawTracksFilesNow(mTracksFiles, waypointBitmaps);

            // The camera moves after the drawing.
            if (mMoveCamera)
                activity.moveCameraToTracksFiles(mTracksFiles);

            if (mOnDrawn != null)
                mOnDrawn.call();
        }
    }

    /**
     * Reads track files in the background, with a progress dialog: downloads web files, copies
     * shared content, takes a file from its cache or parses it (then postprocesses its tracks and
     * caches it), and makes the icons of the waypoints. The activity then takes and draws them.
     */
    private static class OpenTrackFilesTask extends AsyncTask<Void, Void, Void>
    {
        private final WeakReference<MainActivity> mActivity;
        /**
         * The application context is used in the background and stays valid after the activity is
         * gone.
         */
        private final Context mContext;
        private final ArrayList<String> mSources;
        /**
         * Files already opened, keyed by path; see executeOpenAndDrawTrackFiles.
         */
        private final HashMap<String, TracksFile> mOpenedTracksFiles;
        private final boolean mUseCache;
        private final String mAuthUsername;
        private final String mAuthPassword;
        private final String mSaveDirPath;

        /**
         * Read by onTrackFilesOpened.
         */
        final boolean mAddToOpenedFiles;
        final boolean mMoveCamera;
        final ArrayList<TracksFile> mTracksFiles = new ArrayList<>();
        final ArrayList<String> mFailedFiles = new ArrayList<>();
        /**
         * Icons made in the background; null when the activity was gone by then.
         */
        Map<Waypoint, Bitmap> mWaypointBitmaps = null;

        private ProgressDialog mProgressDialog = null;

        OpenTrackFilesTask(MainActivity activity, ArrayList<String> sources, HashMap<String, TracksFile> openedTracksFiles, boolean useCache,
                           boolean addToOpenedFiles, boolean moveCamera, String authUsername, String authPassword, String saveDirPath)
        {
            mActivity = new WeakReference<>(activity);
            mContext = activity.getApplicationContext();
            mSources = sources;
            mOpenedTracksFiles = openedTracksFiles;
            mUseCache = useCache;
            mAddToOpenedFiles = addToOpenedFiles;
            mMoveCamera = moveCamera;
            mAuthUsername = authUsername;
            mAuthPassword = authPassword;
            mSaveDirPath = saveDirPath;
        }

        private void cancelProgressDialog()
        {
            // Dismissing can fail when the window is gone, and that failure is ignored.
            if (mProgressDialog != null && mProgressDialog.isShowing())
            {
                try
                {
                    mProgressDialog.dismiss();
                }
                catch (Exception e) { }
            }
        }

        @Override
        public void onPreExecute()
        {
            MainActivity activity = mActivity.get();

            // The progress dialog shows only on a live activity.
            if (activity != null && !activity.isFinishing() && !activity.isDestroyed())
                mProgressDialog = ProgressDialog.show(activity, activity.getString(R.string.dialog_please_wait),
                        activity.getString(R.string.dialog_preparing), true);
        }

        @Override
        public Void doInBackground(Void... voids)
        {
            for (String source : mSources)
            {
                // Cancellation stops before the next source, and files already read go with the
                // task.
                if (isCancelled())
                    return null;

                String filePath = getFilePath(source);
                TracksFile tracksFile = null;

                if (filePath != null)
                {
                    // An opened file with the same path is taken as it is.
                    tracksFile = mOpenedTracksFiles.get(filePath);

                    if (tracksFile == null)
                        tracksFile = readTracksFile(filePath);
                }

                // A failure records the file name, or the source string when no path came out.
                if (tracksFile != null)
                    mTracksFiles.add(tracksFile);
                else
                    mFailedFiles.add(filePath != null ? new File(filePath).getName() : source);
            }

            MainActivity activity = mActivity.get();
            // Icons are made here as well, so onTrackFilesOpened can draw at once.
            if (activity != null)
                mWaypointBitmaps = getWaypointBitmaps(activity, mTracksFiles);

            return null;
        }

        /**
         * Path of the file on the device: web files are downloaded and shared content copied into
         * the tracks directory. Null on failure.
         */
        private String getFilePath(String source)
        {
            Uri uri = Uri.parse(source);
            // A source without a scheme is treated as a plain path.
            String scheme = uri.getScheme() != null ? uri.getScheme().toLowerCase(Locale.US) : "";

            switch (scheme)
            {
                case "http":
                case "https":
                    return Network.downloadTracksFileFromInternet(uri, mSaveDirPath, mAuthUsername, mAuthPassword);

                case "content":
                    String filePath = FileSystem.getFilePathFromUriRobust(mContext, uri);

                    // A content URI that resolves to a readable file is used in place; otherwise
                    // its content is copied into the save directory.
                    if (filePath != null && new File(filePath).canRead())
                        return filePath;

                    return FileSystem.saveFileFromContentUriRobust(mContext, uri, mSaveDirPath);

                case "file":
                    // A file: URI gives its path.
                    return uri.getPath();

                default:
                    // Anything else is taken as a path already.
                    return source;
            }
        }

        private TracksFile readTracksFile(String filePath)
        {
            if (mUseCache)
            {
                // A cached copy is used only when loadFromCache accepts it.
                TracksFile cachedTracksFile = new TracksFile(filePath);

                // The cache holds postprocessed tracks
                if (cachedTracksFile.loadFromCache(mContext))
                    return cachedTracksFile;
            }

            TracksFile tracksFile = TracksFileParser.parseTracksFile(filePath);

            if (tracksFile != null)
            {
                // A parsed file is postprocessed and cached, so the next open can load it from the
                // cache.
                tracksFile.postprocessTracks(true);
                tracksFile.saveToCache(mContext);
            }

            return tracksFile;
        }

        @Override
        public void onCancelled(Void voids)
        {
            // A cancelled task only closes its dialog.
            cancelProgressDialog();
        }

        @Override
        public void onPostExecute(Void voids)
        {
            // The dialog is closed before anything else, also when the activity is gone.
            cancelProgressDialog();

            MainActivity activity = mActivity.get();

            if (activity == null || activity.isFinishing() || activity.isDestroyed())
                return;

            // The field is cleared only if it still points to this task.
            if (activity.mOpenTrackFilesTask == this)
                activity.mOpenTrackFilesTask = null;

            // The activity takes the files into the opened ones and draws them.
            activity.onTrackFilesOpened(this);
        }
    }
}
