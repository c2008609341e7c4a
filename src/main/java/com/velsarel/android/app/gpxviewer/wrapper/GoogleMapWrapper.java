package com.velsarel.android.app.gpxviewer.wrapper;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.os.Handler;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresPermission;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.velsarel.android.app.gpxviewer.MainApplication;
import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.activity.MainActivity;
import com.velsarel.android.app.gpxviewer.activity.TrackInfoActivity;
import com.velsarel.android.app.gpxviewer.activity.WaypointInfoActivity;
import com.velsarel.android.app.gpxviewer.adapter.GoogleMarkerInfoWindowAdapter;
import com.velsarel.android.app.gpxviewer.callback.OnPanListener;
import com.velsarel.android.app.gpxviewer.callback.OnScaleListener;
import com.velsarel.android.app.gpxviewer.callback.OnScreenshotReadyCallback;
import com.velsarel.android.app.gpxviewer.callback.SimpleCallback;
import com.velsarel.android.app.gpxviewer.callback.SimpleCallbackParam;
import com.velsarel.android.app.gpxviewer.enumeration.TMSMapType;
import com.velsarel.android.app.gpxviewer.event.GoogleMapWrapperCommandEvent;
import com.velsarel.android.app.gpxviewer.fragment.CustomMapFragment;
import com.velsarel.android.app.gpxviewer.model.GlobalTracksFilesIndex;
import com.velsarel.android.app.gpxviewer.model.OpenWeatherMapProvider;
import com.velsarel.android.app.gpxviewer.model.TMSProvider;
import com.velsarel.android.app.gpxviewer.model.TMSTileProviderFactory;
import com.velsarel.android.app.gpxviewer.model.Track;
import com.velsarel.android.app.gpxviewer.model.TracksFiles;
import com.velsarel.android.app.gpxviewer.model.UrlTileProviderTransparent;
import com.velsarel.android.app.gpxviewer.model.WMSProvider;
import com.velsarel.android.app.gpxviewer.model.WMSTileProviderFactory;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.AppState;
import com.velsarel.android.app.gpxviewer.preference.Unit;
import com.velsarel.android.app.gpxviewer.util.Dialog;
import com.velsarel.android.app.gpxviewer.util.MapMarker;
import com.velsarel.android.app.gpxviewer.util.Util;
import com.velsarel.android.app.gpxviewer.view.GaugeView;
import com.velsarel.android.app.gpxviewer.view.StrokeTextView;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Concrete Google Maps wrapper. IDs it hands out are keys into mMarkers and mPolylines, and -1 is
 * used throughout to mean no object or failure.
 */
public class GoogleMapWrapper extends GoogleMapBaseWrapper
{
    /**
     * Hosts the map: init takes the map from it with getMapAsync, getMapView and setVisibility act
     * on it, and cleanup drops it.
     */
    private SupportMapFragment mMapFragment;
    /**
     * Null until onMapReady delivers a map, and again after cleanup; isInited is simply mMap !=
     * null, and most public methods return early while it is null.
     */
    private GoogleMap mMap;

    // Fused Location Provider
    private FusedLocationProviderClient mFusedLocationClient;
    /**
     * Created fresh in each init; the same instance is passed to both requestLocationUpdates and
     * removeLocationUpdates, so removal unregisters exactly the callback that was registered.
     */
    private GoogleLocationCallback mGoogleLocationCallback;
    /**
     * Records whether requestLocationUpdates(boolean) last switched updates on, so repeated calls
     * with the same value never register or remove twice; startLocationAlarmManagerUpdates refuses
     * to start while it is false.
     */
    private boolean mLocationUpdatesEnabled;
    /**
     * Last value given to setMapMyLocationEnabled; GoogleLocationCallback reads it on every result
     * to decide whether the custom location marker is shown.
     */
    private boolean mMyLocationEnabled;

    /**
     * Request handed to the fused client; built in the constructor and rebuilt by
     * updateLocationRequest, which re-registers so the new interval takes effect.
     */
    private LocationRequest mLocationRequest;

    /**
     * Most recent location from GoogleLocationCallback, stored without any validity check;
     * isLocationValid checks it on demand.
     */
    private Location mLocation;

    /**
     * Non-null only between startLocationAlarmManagerUpdates and stopLocationAlarmManagerUpdates;
     * scheduleLocationAlarmManagerUpdate does nothing while it is null, which is what ends the
     * alarm chain.
     */
    private AlarmManager mAlarmManager;
    /**
     * Broadcast intent to LocationAlarmReceiver; it is kept so that cancel can match the alarm
     * that was scheduled.
     */
    private PendingIntent mLocationAlarmPendingIntent;

    /**
     * While set, updateLocationRequest uses the 200 ms interval instead of 2000 ms, and each
     * location result is forwarded to it.
     */
    private SimpleCallbackParam<Location> mLocationChangedCallback;

    // TMS tile overlay on Map
    private TileOverlay mTileOverlayTMS;
    // WMS tile overlay on Map
    private TileOverlay mTileOverlayWMS;
    // OpenWeatherMap tile overlay on Map
    private TileOverlay mTileOverlayOpenweathermap;

    /**
     * Marker ID to wrapper; IDs are reused from the lowest free value, so an ID held after removal
     * may later point at a different marker.
     */
    private ConcurrentHashMap<Integer, GoogleMarkerWrapper> mMarkers;

    /**
     * Polyline ID to wrapper, with the same lowest-free-ID reuse as mMarkers; getPolylineId maps a
     * clicked Google polyline back to its key.
     */
    private ConcurrentHashMap<Integer, GooglePolylineWrapper> mPolylines;

    // Markers used to show the location on the map, one without and one with bearing.
    private int mMapLocationMarker;
    /**
     * Together with mMapLocationMarker, holds the marker IDs of the plain and the bearing location
     * icons from createMapLocationMarker; -1 means not created yet or reset by clearMap.
     */
    private int mMapLocationBearingMarker;

    /**
     * Default update interval in milliseconds; used as interval, minimum interval and maximum
     * delay, so updates arrive about every 2 s without batching.
     */
    private static final long LOCATION_UPDATE_DEFAULT_INTERVAL                   = 2000;
    /**
     * Interval used while a location-changed callback is registered: 200 ms, ten times as often as
     * the default.
     */
    private static final long LOCATION_UPDATE_LOCATION_CHANGED_CALLBACK_INTERVAL = 200;
    /**
     * Minimum movement between delivered updates; a device that stays within 2 m produces no new
     * result even when the interval elapses.
     */
    private static final float LOCATION_UPDATE_SMALLEST_DISPLACEMENT             = 2; // In meters

    /**
     * Delay in milliseconds before initMap triggers the first pan and scale refresh, so the
     * coordinate and scale views get values before any camera move.
     */
    private static final long INIT_ON_COORDINATES_AND_SCALE_CALL_DELAY = 1000;

    /**
     * Only stores the fragment and builds the default request; the map and the fused client are
     * obtained later in init, so init must be called before the wrapper is useful.
     */
    public GoogleMapWrapper(AppCompatActivity activity, SupportMapFragment supportMapFragment)
    {
        super(activity);

        mMap = null;
        mMapFragment = null;

        mFusedLocationClient = null;
        mGoogleLocationCallback = null;
        mLocationUpdatesEnabled = false;
        mMyLocationEnabled = false;
        mLocationRequest = null;
        mLocation = null;

        mAlarmManager = null;
        mLocationAlarmPendingIntent = null;

        mLocationChangedCallback = null;

        mTileOverlayTMS = null;
        mTileOverlayWMS = null;
        mTileOverlayOpenweathermap = null;

        mMarkers = new ConcurrentHashMap<>();
        mPolylines = new ConcurrentHashMap<>();

        mMapLocationMarker = -1;
        mMapLocationBearingMarker = -1;

        mMapFragment = supportMapFragment;

        // Same shape as updateLocationRequest builds when no location-changed callback is set:
        // high accuracy, 2000 ms for all three timings, 2 m displacement.
        mLocationRequest = new LocationRequest.Builder(LocationRequest.PRIORITY_HIGH_ACCURACY, LOCATION_UPDATE_DEFAULT_INTERVAL)
                .setWaitForAccurateLocation(true)
                .setMinUpdateIntervalMillis(LOCATION_UPDATE_DEFAULT_INTERVAL)
                .setMaxUpdateDelayMillis(LOCATION_UPDATE_DEFAULT_INTERVAL)
                .setMinUpdateDistanceMeters(LOCATION_UPDATE_SMALLEST_DISPLACEMENT)
                .build();
    }

    /**
     * Returns the new marker's ID, or -1 when the map is not ready, the options give no Google
     * options, or the map fails to add the marker.
     */
    @Override
    public int addMarker(MarkerOptionsWrapper markerOptions)
    {
        if (mMap == null)
            return -1;

        MarkerOptions googleMarkerOptions = markerOptions.toGoogleMarkerOptions();
        if (googleMarkerOptions == null)
            return -1;

        Marker googleMarker = null;

        // Any exception from the map is swallowed and leaves googleMarker null, so the caller only
        // sees -1.
        try {
            googleMarker = mMap.addMarker(googleMarkerOptions);
        } catch (Exception e) {;}

        if (googleMarker != null)
        {
            // The wrapper keeps both the live Google marker and the app-level options it came
            // from.
            GoogleMarkerWrapper marker = new GoogleMarkerWrapper(googleMarker, markerOptions);

            // Fill markers id gaps instead of using mMarkers.size() as ID.
            int id = 0;
            // Linear search for the lowest unused key: with keys {0, 1, 3} present the loop stops
            // at 2, so gaps left by removeMarker are refilled before larger IDs are used.
            while (mMarkers.containsKey(id))
                id++;

            mMarkers.put(id, marker);
            return id;
        }

        return -1;
    }

    /**
     * Polyline counterpart of addMarker, with the same -1 cases and the same reuse of freed IDs.
     */
    @Override
    public int addPolyline(PolylineOptionsWrapper polylineOptions)
    {
        if (mMap == null)
            return -1;

        PolylineOptions googlePolylineOptions = polylineOptions.toGooglePolylineOptions();
        if (googlePolylineOptions == null)
            return -1;

        Polyline googlePolyline = null;

        // Failures while adding are swallowed and reported as -1 below.
        try {
            googlePolyline = mMap.addPolyline(googlePolylineOptions);
        } catch (Exception e) {;}

        if (googlePolyline != null)
        {
            GooglePolylineWrapper polyline = new GooglePolylineWrapper(googlePolyline, polylineOptions);

            // Fill polylines id gaps instead of using mPolylines.size() as ID.
            int id = 0;
            // With keys {0, 2} present the new polyline gets ID 1; size() would give 2 and
            // overwrite an existing entry.
            while (mPolylines.containsKey(id))
                id++;

            mPolylines.put(id, polyline);
            return id;
        }

        return -1;
    }

    /**
     * Animates to a full camera position, including zoom, tilt and bearing. Null onFinish or
     * onCancel callbacks are skipped, and nothing happens, including no callback, before the map
     * is ready.
     */
    @Override
    public void animateCamera(CameraPosition cameraPosition, int durationMs, boolean easingAnimation, SimpleCallback onFinish, SimpleCallback onCancel)
    {
        if (mMap == null)
            return;

        // Adapts the two nullable SimpleCallbacks to the Google callback; onCancel fires when the
        // animation is interrupted, for example by stopCameraAnimation.
        GoogleMap.CancelableCallback animationFinishedCallback = new GoogleMap.CancelableCallback()
        {
            @Override
            public void onFinish()
            {
                if (onFinish != null)
                    onFinish.call();
            }

            @Override
            public void onCancel()
            {
                if (onCancel != null)
                    onCancel.call();
            }
        };

        CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(cameraPosition);

        // USE_DEFAULT_DURATION is the sentinel for "use the default duration". Any other value,
        // including 0, is passed through as given.
        if (durationMs != USE_DEFAULT_DURATION)
            mMap.animateCamera(cameraUpdate, durationMs, animationFinishedCallback);
        else
            mMap.animateCamera(cameraUpdate, animationFinishedCallback);
    }

    /**
     * Pans to latLng while keeping the current zoom, tilt and bearing, which is what
     * CameraUpdateFactory.newLatLng does; the marker click handler uses it to centre on a marker.
     */
    @Override
    public void animateCamera(LatLng latLng, int durationMs, boolean easingAnimation, SimpleCallback onFinish, SimpleCallback onCancel)
    {
        if (mMap == null)
            return;

        GoogleMap.CancelableCallback animationFinishedCallback = new GoogleMap.CancelableCallback()
        {
            @Override
            public void onFinish()
            {
                if (onFinish != null)
                    onFinish.call();
            }

            @Override
            public void onCancel()
            {
                if (onCancel != null)
                    onCancel.call();
            }
        };

        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLng(latLng);

        // Same duration rule as the CameraPosition overload: only USE_DEFAULT_DURATION selects the
        // map's own default.
        if (durationMs != USE_DEFAULT_DURATION)
            mMap.animateCamera(cameraUpdate, durationMs, animationFinishedCallback);
        else
            mMap.animateCamera(cameraUpdate, animationFinishedCallback);
    }

    /**
     * Fits latLngBounds into a width × height pixel area inset by padding pixels, then animates
     * there with the same callback and duration rules as the other overloads.
     */
    @Override
    public void animateCamera(LatLngBounds latLngBounds, int width, int height, int padding, int durationMs, boolean easingAnimation, SimpleCallback onFinish, SimpleCallback onCancel)
    {
        if (mMap == null)
            return;

        GoogleMap.CancelableCallback animationFinishedCallback = new GoogleMap.CancelableCallback()
        {
            @Override
            public void onFinish()
            {
                if (onFinish != null)
                    onFinish.call();
            }

            @Override
            public void onCancel()
            {
                if (onCancel != null)
                    onCancel.call();
            }
        };

        // The explicit width and height let the bounds be fitted without relying on the map view's
        // measured size.
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(latLngBounds, width, height, padding);

        if (durationMs != USE_DEFAULT_DURATION)
            mMap.animateCamera(cameraUpdate, durationMs, animationFinishedCallback);
        else
            mMap.animateCamera(cameraUpdate, animationFinishedCallback);
    }

    /**
     * Drops the map and fragment references before the base cleanup; afterwards isInited is false
     * and every map call becomes a no-op.
     */
    @Override
    public void cleanup()
    {
        mMap = null;
        mMapFragment = null;

        super.cleanup();
    }

    /**
     * With removeFromMap true each tracked Google object is removed from the map. With false only
     * the ID tables are emptied and the objects stay on the map, but they can no longer be reached
     * through IDs.
     */
    @Override
    public void clearMap(boolean removeFromMap)
    {
        // Iterating keySet of a ConcurrentHashMap tolerates concurrent changes, so no copy of the
        // keys is needed here.
        if (removeFromMap)
        {
            // Make sure to remove all Markers and Polylines from the Map.
            for (int key : mMarkers.keySet())
                mMarkers.get(key).getMarker().remove();

            for (int key: mPolylines.keySet())
                mPolylines.get(key).getPolyline().remove();
        }

        mMarkers.clear();
        mPolylines.clear();

        // Every stored helper ID is reset because the emptied tables will hand out IDs from 0
        // again. A stale ID would otherwise address an unrelated new marker or polyline.
        setOffTrackWarningLinePolyline(-1);
        setOffTrackWarningTextMarker(-1);

        setMapGraphSelectionMarker(-1);

        setPanoramioPhotoMarker(-1);

        // The location markers are gone with the tables, so GoogleLocationCallback finds no marker
        // until initMap creates new ones.
        mMapLocationMarker = -1;
        mMapLocationBearingMarker = -1;

        // Base-class state is cleared last, after this class's IDs are reset.
        super.clearMap(removeFromMap);
    }

    /**
     * Detaches the listeners and clears the map first, then stops location updates, but only when
     * fine-location permission is still granted.
     */
    @Override
    public void deinit(boolean removeFromMap)
    {
        deinitMap(removeFromMap);

        if (RequestPermissionsWrapper.checkPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION))
            requestLocationUpdates(false);
    }

    /**
     * Converts a screen pixel to a geographic position using the map's current projection; null
     * before init.
     */
    @Override
    public LatLng fromScreenLocation(Point point)
    {
        if (mMap == null)
            return null;

        return mMap.getProjection().fromScreenLocation(point);
    }

    /**
     * Returns null before init and also when reading the position throws OutOfMemoryError, so
     * callers must handle null.
     */
    @Override
    public CameraPosition getCameraPosition()
    {
        if (mMap == null)
            return null;

        CameraPosition cameraPosition = null;

        try {
            cameraPosition = mMap.getCameraPosition();
        } catch (OutOfMemoryError e) {;}

        return cameraPosition;
    }

    /**
     * One-shot request for the cached last location. The callback runs only when the task yields a
     * location that Util.isLocationValid accepts; otherwise, or when init has not created the
     * client, it is never called.
     */
    @RequiresPermission(anyOf = {android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION})
    @Override
    public void getLastLocation(SimpleCallbackParam<Location> callback)
    {
        if (mFusedLocationClient == null)
            return;

        mFusedLocationClient.getLastLocation().addOnCompleteListener(new OnCompleteListener<Location>()
        {
            @Override
            public void onComplete(@NonNull Task<Location> task)
            {
                Location location = null;

                try {
                    // getResult throws when the task failed; the exception is swallowed and
                    // location stays null.
                    location = task.getResult();
                } catch (Exception e) {;}

                if (Util.isLocationValid(location))
                    callback.call(location);
            }
        });
    }

    @Override
    public Location getLocation()
    {
        return mLocation;
    }

    @Override
    public SimpleCallbackParam<Location> getLocationChangedCallback()
    {
        return mLocationChangedCallback;
    }

    @Override
    public boolean getLocationUpdatesEnabled()
    {
        return mLocationUpdatesEnabled;
    }

    /**
     * False before init even if a value was stored, because the flag is meaningless without a map.
     */
    @Override
    public boolean getMapMyLocationEnabled()
    {
        if (mMap == null)
            return false;

        return mMyLocationEnabled;
    }

    /**
     * Null after cleanup; otherwise the fragment's view, which may itself be null if the fragment
     * has no view.
     */
    @Override
    public View getMapView()
    {
        if (mMapFragment == null)
            return null;

        return mMapFragment.getView();
    }

    /**
     * Null for unknown IDs, including -1, and for any ID before init.
     */
    @Override
    public MarkerWrapper getMarker(int id)
    {
        if (mMap == null || !mMarkers.containsKey(id))
            return null;

        return mMarkers.get(id);
    }

    /**
     * Reverse lookup by Google marker equality over all entries; -1 when the marker was not added
     * through addMarker, for example after clearMap(false).
     */
    public int getMarkerId(Marker googleMarker)
    {
        for (int key : mMarkers.keySet())
            if (mMarkers.get(key).getMarker().equals(googleMarker))
                return key;

        return -1;
    }

    @Override
    public Rect getPadding()
    {
        return mPadding;
    }

    /**
     * Null for unknown IDs and before init, matching getMarker.
     */
    @Override
    public PolylineWrapper getPolyline(int id)
    {
        if (mMap == null || !mPolylines.containsKey(id))
            return null;

        return mPolylines.get(id);
    }

    /**
     * Linear reverse lookup used by the polyline click listener; -1 means the clicked polyline is
     * not tracked.
     */
    public int getPolylineId(Polyline googlePolyline)
    {
        for (int key : mPolylines.keySet())
            if (mPolylines.get(key).getPolyline().equals(googlePolyline))
                return key;

        return -1;
    }

    /**
     * Checks that the activity exists, then reports the fragment's visibility.
     */
    @Override
    public boolean getVisibility()
    {
        if (getActivity() == null)
            return false;

        return mMapFragment.isVisible();
    }

    /**
     * Only LocationAlarmUpdate events are handled; every other event type is ignored.
     */
    @Override
    public void handleEventRxBus(Object event)
    {
        if (event instanceof GoogleMapWrapperCommandEvent.LocationAlarmUpdate)
            onEvent((GoogleMapWrapperCommandEvent.LocationAlarmUpdate) event);
    }

    /**
     * Removes the dashed line and the distance label created by showOffTrackWarning. It does
     * nothing before init.
     */
    @Override
    public void hideOffTrackWarning()
    {
        if (!isInited())
            return;

        // The IDs are read before the stored values are reset, so the reset cannot hide which
        // objects still need removing.
        int linePolylineId = getOffTrackWarningLinePolyline();
        int textMarkerId = getOffTrackWarningTextMarker();

        setOffTrackWarningLinePolyline(-1);
        setOffTrackWarningTextMarker(-1);

        // Either object may be missing, for example when addPolyline returned -1, so each removal
        // is guarded separately.
        if (linePolylineId > -1)
            removePolyline(linePolylineId);

        if (textMarkerId > -1)
            removeMarker(textMarkerId);
    }

    /**
     * Each call replaces the fused client and the location callback. If a map is already held it
     * is reinitialised synchronously; otherwise the fragment delivers it asynchronously and
     * onMapReady or onMapFailure runs from that callback.
     */
    @Override
    public void init(SimpleCallback onMapFailure, SimpleCallback onMapReady)
    {
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(getActivity());
        mGoogleLocationCallback = new GoogleLocationCallback();

        // This path is for a repeated init on the same map; unlike the async path it does not
        // clear the map first.
        if (mMap != null)
        {
            initMap();

            if (onMapReady != null)
                onMapReady.call();

            return;
        }

        // The wrapper is not usable until this callback runs; calls made before then hit the mMap
        // == null guards.
        mMapFragment.getMapAsync(new OnMapReadyCallback()
        {
            @Override
            public void onMapReady(GoogleMap googleMap)
            {
                mMap = googleMap;

                if (mMap != null) // mMap != null -> Google map has been loaded.
                {
                    mMap.clear(); // Remove all markers, polylines and overlays from the map.

                    // initMap runs before onMapReady, so the caller's callback sees listeners and
                    // location markers already in place.
                    initMap();

                    if (onMapReady != null)
                        onMapReady.call();
                }
                else
                {
                    if (onMapFailure != null)
                        onMapFailure.call();
                }
            }
        });
    }

    @Override
    public boolean isInited()
    {
        return mMap != null;
    }

    /**
     * Lightness depends on both the TMS provider and the selected map type. When mIsLightMap has
     * an entry for every TMSMapType it is indexed by the current type's ordinal; otherwise entry 0
     * applies to all types. With no provider or no array the map counts as light.
     */
    @Override
    public boolean isLightMap()
    {
        TMSProvider tmsProvider = AppSettings.getInstance().getTMSProvider();

        // Example: a one-element array such as {false} makes every map type dark; an array as long
        // as TMSMapType.values() gives each type its own value.
        if (tmsProvider != null && tmsProvider.mIsLightMap != null)
            return tmsProvider.mIsLightMap.length >= TMSMapType.values().length ?
                    tmsProvider.mIsLightMap[AppSettings.getInstance().mTMSMapType.ordinal()] :
                    tmsProvider.mIsLightMap[0];

        return true;
    }

    /**
     * Delegates to Util.isLocationValid on the stored location, which may still be null if no
     * result has arrived.
     */
    @Override
    public boolean isLocationValid()
    {
        return Util.isLocationValid(mLocation);
    }

    /**
     * True when either part of the warning is recorded, so a half-created warning still counts and
     * is cleaned up by showOffTrackWarning.
     */
    @Override
    public boolean isShowingOffTrackWarning()
    {
        return isInited() &&
                (getOffTrackWarningLinePolyline() > -1 ||
                        getOffTrackWarningTextMarker() > -1);
    }

    /**
     * Asynchronous: the map renders a bitmap and passes it to the caller's callback later. Before
     * init nothing happens and the callback is never invoked.
     */
    @Override
    public void makeScreenshot(OnScreenshotReadyCallback onScreenshotReadyCallback)
    {
        if (mMap == null)
            return;

        GoogleMap.SnapshotReadyCallback googleSnapshotReadyCallback = new GoogleMap.SnapshotReadyCallback()
        {
            @Override
            public void onSnapshotReady(Bitmap bitmap)
            {
                onScreenshotReadyCallback.onScreenshotReady(bitmap);
            }
        };

        mMap.snapshot(googleSnapshotReadyCallback);
    }

    /**
     * Jumps without animation; initMap uses it to restore the saved start camera.
     */
    @Override
    public void moveCamera(CameraPosition cameraPosition)
    {
        if (mMap == null)
            return;

        mMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }

    /**
     * Runs on every alarm tick. When the activity is in the background and fine-location
     * permission is held, updates are removed and requested again to refresh the registration. The
     * next alarm is scheduled in every case, so the chain continues until
     * stopLocationAlarmManagerUpdates nulls mAlarmManager. The activity is cast to MainActivity,
     * so this path requires that host.
     */
    public void onEvent(GoogleMapWrapperCommandEvent.LocationAlarmUpdate event)
    {
        if (!((MainActivity) getActivity()).getIsActivityInForeground() &&
                RequestPermissionsWrapper.checkPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION))
        {
            removeLocationUpdates();
            requestLocationUpdates();
        }

        // Each alarm is one-shot, so without this call there would be no further ticks.
        scheduleLocationAlarmManagerUpdate();
    }

    /**
     * Forwards the system low-memory signal to the map fragment so the map can release memory.
     */
    @Override
    public void onLowMemory()
    {
        if (mMapFragment != null)
            mMapFragment.onLowMemory();
    }

    /**
     * Lays out the coordinates text. The right margin depends on whether the zoom buttons, bit 4
     * of mShowMapButtons, are shown, and the height and bottom margin depend on whether a scale
     * bar is shown. Does nothing while coordinates are hidden.
     */
    @Override
    public void refreshCoordinatesViews()
    {
        if (!AppSettings.getInstance().mShowCoordinates)
            return;

        TextView textViewCoordinates = getActivity().findViewById(R.id.textViewCoordinates);

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) textViewCoordinates.getLayoutParams();

        // Example: mShowMapButtons = 6 has bit 4 set, so the margin that leaves room for the zoom
        // controls is used.
        if ((AppSettings.getInstance().mShowMapButtons & 4) > 0)
            layoutParams.rightMargin = getActivity().getResources().getDimensionPixelSize(R.dimen.gm_text_view_coordinates_margin_right);
        else
            layoutParams.rightMargin = getActivity().getResources().getDimensionPixelSize(R.dimen.gm_text_view_coordinates_margin_right_wo_zoom_buttons);

        if (AppState.getInstance().mSettingsActivity.mCanShowScaleBar && AppSettings.getInstance().mShowScaleBar)
        {
            // Fixed 50 dp height while the scale bar is visible; otherwise the view wraps its
            // content and sits lower.
            layoutParams.height = Util.dpToPx(Util.getDisplayMetrics(getActivity()), 50, false);
            layoutParams.bottomMargin = getActivity().getResources().getDimensionPixelSize(R.dimen.gm_text_view_coordinates_margin_bottom);
        }
        else
        {
            layoutParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
            layoutParams.bottomMargin = getActivity().getResources().getDimensionPixelSize(R.dimen.gm_text_view_coordinates_margin_bottom_wo_scale_bar);
        }

        textViewCoordinates.setLayoutParams(layoutParams);
    }

    /**
     * Applies the button bit mask: bit 1 compass, bit 2 my-location button, bit 4 zoom controls.
     * Example: 5 enables the compass and zoom controls but not the my-location button. Then
     * re-lays out the views whose margins depend on the zoom buttons.
     */
    @Override
    public void refreshMapButtons()
    {
        if (mMap == null)
            return;

        mMap.getUiSettings().setCompassEnabled((AppSettings.getInstance().mShowMapButtons & 1) > 0);

        mMap.getUiSettings().setMyLocationButtonEnabled((AppSettings.getInstance().mShowMapButtons & 2) > 0);

        mMap.getUiSettings().setZoomControlsEnabled((AppSettings.getInstance().mShowMapButtons & 4) > 0);

        // Must follow the zoom-control change, because both refresh methods read the same bit 4 to
        // pick margins.
        refreshCoordinatesViews();
        refreshScaleBarViews();
    }

    /**
     * Applies the gesture bit mask: 1 rotate, 2 scroll, 4 tilt, 8 zoom. Example:
     * mEnableMapGestures = 10 (8 + 2) allows only scrolling and pinch zoom.
     */
    @Override
    public void refreshMapGestures()
    {
        if (mMap == null)
            return;

        mMap.getUiSettings().setRotateGesturesEnabled((AppSettings.getInstance().mEnableMapGestures & 1) > 0);
        mMap.getUiSettings().setScrollGesturesEnabled((AppSettings.getInstance().mEnableMapGestures & 2) > 0);
        mMap.getUiSettings().setTiltGesturesEnabled((AppSettings.getInstance().mEnableMapGestures & 4) > 0);
        mMap.getUiSettings().setZoomGesturesEnabled((AppSettings.getInstance().mEnableMapGestures & 8) > 0);
    }

    /**
     * Shifts the scale-bar text and image left when the zoom controls are shown; skipped when the
     * scale bar cannot be shown or is switched off.
     */
    @Override
    public void refreshScaleBarViews()
    {
        if (!AppState.getInstance().mSettingsActivity.mCanShowScaleBar || !AppSettings.getInstance().mShowScaleBar)
            return;

        TextView textViewScaleBar = getActivity().findViewById(R.id.textViewScaleBar);
        ImageView imageViewScaleBar = getActivity().findViewById(R.id.imageViewScaleBar);

        if ((AppSettings.getInstance().mShowMapButtons & 4) > 0)
        {
            RelativeLayout.LayoutParams textLayoutParams = (RelativeLayout.LayoutParams) textViewScaleBar.getLayoutParams();
            textLayoutParams.rightMargin = getActivity().getResources().getDimensionPixelSize(R.dimen.gm_text_view_scale_bar_margin_right);
            textViewScaleBar.setLayoutParams(textLayoutParams);

            RelativeLayout.LayoutParams imageLayoutParams = (RelativeLayout.LayoutParams) imageViewScaleBar.getLayoutParams();
            imageLayoutParams.rightMargin = getActivity().getResources().getDimensionPixelSize(R.dimen.gm_image_view_scale_bar_margin_right);
            imageViewScaleBar.setLayoutParams(imageLayoutParams);
        }
        else
        {
            RelativeLayout.LayoutParams textLayoutParams = (RelativeLayout.LayoutParams) textViewScaleBar.getLayoutParams();
            textLayoutParams.rightMargin = getActivity().getResources().getDimensionPixelSize(R.dimen.gm_text_view_scale_bar_margin_right_wo_zoom_buttons);
            textViewScaleBar.setLayoutParams(textLayoutParams);

            RelativeLayout.LayoutParams imageLayoutParams = (RelativeLayout.LayoutParams) imageViewScaleBar.getLayoutParams();
            imageLayoutParams.rightMargin = getActivity().getResources().getDimensionPixelSize(R.dimen.gm_image_view_scale_bar_margin_right_wo_zoom_buttons);
            imageViewScaleBar.setLayoutParams(imageLayoutParams);
        }
    }

    /**
     * Removes the Google marker and frees its ID for reuse by addMarker; false for unknown IDs or
     * before init.
     */
    @Override
    public boolean removeMarker(int id)
    {
        if (mMap == null || !mMarkers.containsKey(id))
            return false;

        GoogleMarkerWrapper googleMarkerWrapper = mMarkers.get(id);
        googleMarkerWrapper.getMarker().remove();
        mMarkers.remove(id);

        return true;
    }

    /**
     * Polyline counterpart of removeMarker; the freed ID can be handed out again by addPolyline.
     */
    @Override
    public boolean removePolyline(int id)
    {
        if (mMap == null || !mPolylines.containsKey(id))
            return false;

        GooglePolylineWrapper googlePolylineWrapper = mPolylines.get(id);
        googlePolylineWrapper.getPolyline().remove();
        mPolylines.remove(id);

        return true;
    }

    /**
     * Switches fused updates on or off, calling the client only on a real change, so repeated
     * calls with the same value do nothing. Without an activity or fine-location permission
     * nothing changes, not even the flag.
     */
    @RequiresPermission(anyOf = {android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION})
    @Override
    public void requestLocationUpdates(boolean enabled)
    {
        AppCompatActivity activity = getActivity();

        if (activity == null || !RequestPermissionsWrapper.checkPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION))
            return;

        if (enabled)
        {
            if (!mLocationUpdatesEnabled)
                requestLocationUpdates();
        }
        else
        {
            if (mLocationUpdatesEnabled)
                removeLocationUpdates();
        }

        // The flag is written after the client call, so the guards above always compare against
        // the previous state.
        mLocationUpdatesEnabled = enabled;
    }

    /**
     * Ignored before init. Otherwise stores the callback and rebuilds the request so the interval
     * switches to 200 ms, or back to 2000 ms when callback is null.
     */
    @Override
    public void setLocationChangedCallback(SimpleCallbackParam<Location> callback)
    {
        if (mMap == null)
            return;

        mLocationChangedCallback = callback;

        if (RequestPermissionsWrapper.checkPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION))
            updateLocationRequest();
    }

    /**
     * Two display modes. With the bigger-icon setting the built-in my-location layer stays off,
     * and the app's own marker is driven by GoogleLocationCallback, which needs location updates
     * running. Otherwise the built-in layer is used and the custom marker and button are hidden.
     */
    @RequiresPermission(anyOf = {android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION})
    @Override
    public void setMapMyLocationEnabled(boolean enabled)
    {
        if (mMap == null)
            return;

        if (AppSettings.getInstance().mShowOnlineMapBiggerLocationIcon)
        {
            mMap.setMyLocationEnabled(false); // Disable show my location on the map

            if (enabled)
            {
                // Enabling starts updates here; disabling leaves them running, and
                // GoogleLocationCallback then hides the marker because mMyLocationEnabled is
                // false.
                requestLocationUpdates(enabled);

                if (getActivity() instanceof MainActivity)
                    ((MainActivity) getActivity()).showGoogleMapLocationButton();
            }
            else
            {
                if (getActivity() instanceof MainActivity)
                    ((MainActivity) getActivity()).hideGoogleMapLocationButton();
            }
        }
        else
        {
            // Built-in mode: the map draws its own location dot and may show its own button.
            mMap.setMyLocationEnabled(enabled);

            // Toggle the MyLocation button only if it is enabled in settings
            if ((AppSettings.getInstance().mShowMapButtons & 2) > 0)
                mMap.getUiSettings().setMyLocationButtonEnabled(enabled);

            if (getActivity() instanceof MainActivity)
                ((MainActivity) getActivity()).hideGoogleMapLocationButton();

            hideMapLocationMarker();
        }

        // Written last, so GoogleLocationCallback sees the new mode only after the map layer and
        // buttons have been switched.
        mMyLocationEnabled = enabled;
    }

    /**
     * Stores the padding, applies it to the map and copies it onto the crosshair's margins, so the
     * crosshair stays centred on the padded area that the camera centres on. Before init the call
     * is ignored and mPadding keeps its old value.
     */
    @Override
    public void setPadding(Rect padding)
    {
        if (mMap == null)
            return;

        mPadding = padding;
        mMap.setPadding(mPadding.left, mPadding.top, mPadding.right, mPadding.bottom);

        RelativeLayout relativeLayoutCrosshair = getActivity().findViewById(R.id.relativeLayoutCrosshair);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) relativeLayoutCrosshair.getLayoutParams();
        layoutParams.topMargin = mPadding.top;
        layoutParams.bottomMargin = mPadding.bottom;
        layoutParams.leftMargin = mPadding.left;
        layoutParams.rightMargin = mPadding.right;
        relativeLayoutCrosshair.setLayoutParams(layoutParams);
    }

    /**
     * Shows or hides the map fragment with a committed fragment transaction; nothing happens
     * without an activity.
     */
    @Override
    public void setVisibility(boolean visible)
    {
        if (getActivity() != null)
        {
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

            if (visible)
                fragmentManager.beginTransaction().show(mMapFragment).commit();
            else
                fragmentManager.beginTransaction().hide(mMapFragment).commit();
        }
    }

    /**
     * Replaces any existing warning with a dashed line from startLatLng to endLatLng and a text
     * marker at endLatLng showing their distance. Both IDs are stored so hideOffTrackWarning can
     * remove them later.
     */
    @Override
    public void showOffTrackWarning(int lineColor, LatLng startLatLng, LatLng endLatLng)
    {
        // A previous warning is removed first, so at most one warning is recorded at a time.
        if (isShowingOffTrackWarning())
            hideOffTrackWarning();

        if (!isInited())
            return;

        DisplayMetrics displayMetrics = Util.getDisplayMetrics(getActivity());

        // Text and stroke colours follow isLightMap, so the label stays readable on both light and
        // dark base maps.
        int warningTextColor = isLightMap() ? AppSettings.getInstance().getColor(R.attr.off_track_warning_text_light_map) : AppSettings.getInstance().getColor(R.attr.off_track_warning_text);
        int warningStrokeColor = isLightMap() ? AppSettings.getInstance().getColor(R.attr.off_track_warning_stroke_light_map) : AppSettings.getInstance().getColor(R.attr.off_track_warning_stroke);

        // The dashed line is drawn with the same dp width as tracks, converted to pixels.
        int trackWidth = Util.dpToPx(displayMetrics, AppSettings.getInstance().mTrackWidth);

        PolylineOptionsWrapper offTrackWarningPolylineOptions = new PolylineOptionsWrapper();
        offTrackWarningPolylineOptions.setWidth(trackWidth);
        // A z-index of PolylineWrapper.ZINDEX_OFF_TRACK_WARNING_POLYLINE draws the dashed line
        // above the track polylines.
        offTrackWarningPolylineOptions.setZIndex(PolylineWrapper.ZINDEX_OFF_TRACK_WARNING_POLYLINE);
        // Not clickable, so taps on the warning never reach the polyline click listener.
        offTrackWarningPolylineOptions.setClickable(false);
        offTrackWarningPolylineOptions.getPoints().add(startLatLng);
        offTrackWarningPolylineOptions.getPoints().add(endLatLng);
        offTrackWarningPolylineOptions.setColor(lineColor);
        offTrackWarningPolylineOptions.setDash(true);

        // May return -1; the stored ID is then -1, and isShowingOffTrackWarning depends only on
        // the text marker.
        int offTrackWarningLinePolylineId = addPolyline(offTrackWarningPolylineOptions);
        setOffTrackWarningLinePolyline(offTrackWarningLinePolylineId);

        // Distance in metres is converted to the user's unit and formatted, then rendered into a
        // bitmap so the label can be placed as a marker icon.
        float distance = Util.distance(startLatLng, endLatLng);
        double distanceValue = Unit.convertMetersToCurrentDistanceUnits(distance);
        String distanceText = Unit.formatDistance(distanceValue, distance, true, true);
        Bitmap distanceMarkerBitmap = MapMarker.getDistanceTextMarkerBitmap(distanceText, warningTextColor, warningStrokeColor);

        MarkerOptionsWrapper offTrackWarningMarkerOptions = new MarkerOptionsWrapper();
        offTrackWarningMarkerOptions.setTitle("");
        offTrackWarningMarkerOptions.setSnippet("");
        offTrackWarningMarkerOptions.setPosition(endLatLng);
        // Z-index 5 lifts the label above markers that keep the default z-index.
        offTrackWarningMarkerOptions.setZIndex(5.0f);
        offTrackWarningMarkerOptions.setIcon(distanceMarkerBitmap);
        // Anchor x 0.5 centres the bitmap horizontally on the end point; y 1.2 puts the anchor 20%
        // of the bitmap height below its bottom edge, so the label floats just above the point.
        offTrackWarningMarkerOptions.setAnchor(0.5f, 1.2f);

        int offTrackWarningTextMarkerId = addMarker(offTrackWarningMarkerOptions);
        setOffTrackWarningTextMarker(offTrackWarningTextMarkerId);
    }

    /**
     * Starts the background alarm chain, but only while location updates are enabled. An existing
     * chain is cancelled first, so only one alarm is ever pending.
     */
    @Override
    public void startLocationAlarmManagerUpdates()
    {
        if (!mLocationUpdatesEnabled)
            return;

        if (mAlarmManager != null)
            stopLocationAlarmManagerUpdates();

        mAlarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent(getActivity(), LocationAlarmReceiver.class);
        // Request code 0 and an identical intent make the same PendingIntent that cancel in
        // stopLocationAlarmManagerUpdates matches; FLAG_IMMUTABLE stops receivers from altering
        // it.
        mLocationAlarmPendingIntent = PendingIntent.getBroadcast(getActivity(), 0, alarmIntent, PendingIntent.FLAG_IMMUTABLE);

        // Schedules the first tick; each later tick is scheduled by onEvent.
        scheduleLocationAlarmManagerUpdate();
    }

    /**
     * Stops any running camera animation; its onCancel callback from animateCamera fires.
     */
    @Override
    public void stopCameraAnimation()
    {
        if (mMap != null)
            mMap.stopAnimation();
    }

    /**
     * Cancels the pending alarm and nulls both fields. An alarm event still in flight then reaches
     * scheduleLocationAlarmManagerUpdate with a null manager, so the chain ends.
     */
    @Override
    public void stopLocationAlarmManagerUpdates()
    {
        if (mAlarmManager != null)
            mAlarmManager.cancel(mLocationAlarmPendingIntent);

        mAlarmManager = null;
        mLocationAlarmPendingIntent = null;
    }

    /**
     * Converts a position to screen pixels with the current projection; null before init.
     */
    @Override
    public Point toScreenLocation(LatLng latLng)
    {
        if (mMap == null)
            return null;

        return mMap.getProjection().toScreenLocation(latLng);
    }

    /**
     * Rebuilds the request with the interval chosen by mLocationChangedCallback: 200 ms when set,
     * else 2000 ms. Updates are switched off and on around the rebuild, because the running
     * registration keeps the old request. Afterwards updates are enabled whatever their earlier
     * state.
     */
    @Override
    public void updateLocationRequest()
    {
        if (!RequestPermissionsWrapper.checkPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION))
            return;

        // Stop requesting Locations.
        requestLocationUpdates(false);

        // Create a new request with new interval.
        mLocationRequest = new LocationRequest.Builder(LocationRequest.PRIORITY_HIGH_ACCURACY,
                mLocationChangedCallback != null ?
                        LOCATION_UPDATE_LOCATION_CHANGED_CALLBACK_INTERVAL :
                        LOCATION_UPDATE_DEFAULT_INTERVAL)
                .setWaitForAccurateLocation(true)
                .setMinUpdateIntervalMillis(mLocationChangedCallback != null ?
                        LOCATION_UPDATE_LOCATION_CHANGED_CALLBACK_INTERVAL :
                        LOCATION_UPDATE_DEFAULT_INTERVAL)
                .setMaxUpdateDelayMillis(mLocationChangedCallback != null ?
                        LOCATION_UPDATE_LOCATION_CHANGED_CALLBACK_INTERVAL :
                        LOCATION_UPDATE_DEFAULT_INTERVAL)
                .setMinUpdateDistanceMeters(LOCATION_UPDATE_SMALLEST_DISPLACEMENT)
                .build();

        // Start requesting Locations as usual.
        requestLocationUpdates(true);
    }

    /**
     * Rebuilds up to three independent overlay layers, each only when its flag is set. Base TMS
     * map uses z-index 0, WMS 1 and the OpenWeatherMap layer 2, so weather draws over WMS, which
     * draws over the base tiles. onFinished is called at the end and also when the map is not
     * ready.
     */
    @Override
    public void updateMapType(boolean updateTMS, boolean updateWMS, boolean updateOpenweathermap, SimpleCallback onMapTypeSuccess, SimpleCallback onMapTypeFailure, SimpleCallback onFinished)
    {
        if (mMap == null)
        {
            if (onFinished != null)
                onFinished.call();

            return;
        }

        //region TMS
        if (updateTMS)
        {
            // A null provider means no base map at all.
            TMSProvider tmsProvider = AppSettings.getInstance().getTMSProvider();

            // Overlay views recoloured below to match the new map's lightness; they are looked up
            // in the activity each time.
            LinearLayout linearLayoutOpenWeatherMapLegendRight = getActivity().findViewById(R.id.linearLayoutOpenWeatherMapLegendRight);
            GaugeView gaugeViewSpeed = getActivity().findViewById(R.id.gaugeViewSpeed);
            TextView textViewRotateMap = getActivity().findViewById(R.id.textViewRotateMap);
            StrokeTextView textViewSpeed = getActivity().findViewById(R.id.textViewSpeed);
            StrokeTextView textViewSpeedUnit = getActivity().findViewById(R.id.textViewSpeedUnit);
            TextView textViewElevation = getActivity().findViewById(R.id.textViewElevation);
            TextView textViewCrosshairTitle = getActivity().findViewById(R.id.textViewCrosshairTitle);
            TextView textViewCoordinates = getActivity().findViewById(R.id.textViewCoordinates);
            TextView textViewScaleBar = getActivity().findViewById(R.id.textViewScaleBar);
            ImageView imageViewScaleBar = getActivity().findViewById(R.id.imageViewScaleBar);
            TextView textViewMapLicense = getActivity().findViewById(R.id.textViewMapLicense);
            ImageView imageViewMapLicense = getActivity().findViewById(R.id.imageViewMapLicense);

            // Cached tiles are dropped before the overlay is removed, so no tiles from the
            // previous provider reappear.
            if (mTileOverlayTMS != null) // Clear tiles of previous TMS provider
            {
                mTileOverlayTMS.clearTileCache();
                mTileOverlayTMS.remove();
            }

            mTileOverlayTMS = null;

            // No provider: Google's base map is switched off, leaving only overlays and objects,
            // with max zoom 21.
            if (tmsProvider == null)
            {
                mMap.setMapType(GoogleMap.MAP_TYPE_NONE);
                mMap.setMaxZoomPreference(21);
            }
            else if (tmsProvider.mUrls == null) // Google maps
            {
                // A provider without URLs stands for Google's own map types. SATELLITE maps to
                // HYBRID, which is imagery with road and place labels.
                if (AppSettings.getInstance().mTMSMapType == TMSMapType.TERRAIN)
                {
                    mMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                    mMap.setMaxZoomPreference(21);
                }
                else if (AppSettings.getInstance().mTMSMapType == TMSMapType.SATELLITE)
                {
                    mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                    mMap.setMaxZoomPreference(21);
                }
                else
                {
                    mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    mMap.setMaxZoomPreference(21);
                }
            }
            else // Other TMS providers
            {
                boolean providerAvailable = tmsProvider.mAvailable;

                if (true)
                {
                    // Custom tile provider: the Google base map is switched off so only this
                    // provider's tiles show, and zoom is capped at the provider's maximum.
                    TileProvider tileProvider = TMSTileProviderFactory.createTMSTileProvider(tmsProvider);

                    mMap.setMapType(GoogleMap.MAP_TYPE_NONE);
                    mMap.setMaxZoomPreference(tmsProvider.mMaxZoom);

                    // addTileOverlay can return null, hence the guard before setting z-index 0.
                    mTileOverlayTMS = mMap.addTileOverlay(new TileOverlayOptions().tileProvider(tileProvider));

                    if (mTileOverlayTMS != null)
                        mTileOverlayTMS.setZIndex(0);
                }
            }

            // The weather legend is regenerated or hidden after each base-map change, through the
            // activity only when it is MainActivity.
            if (getActivity() instanceof MainActivity)
            {
                if (((MainActivity) getActivity()).canShowOpenWeatherMapLegend())
                {
                    ((MainActivity) getActivity()).generateOpenWeatherMapLegend();
                    ((MainActivity) getActivity()).showOpenWeatherMapLegend();
                }
                else
                    ((MainActivity) getActivity()).hideOpenWeatherMapLegend();
            }

            // Lightness is recomputed after the provider change, because isLightMap reads the
            // newly selected provider and map type.
            boolean lightMap = isLightMap();

            // Each child of the legend column is cast to TextView, so that layout must contain
            // only TextViews.
            for (int i = 0; i < linearLayoutOpenWeatherMapLegendRight.getChildCount(); i++)
            {
                TextView textView = (TextView) linearLayoutOpenWeatherMapLegendRight.getChildAt(i);

                if (lightMap)
                {
                    textView.setTextColor(AppSettings.getInstance().getColor(R.attr.coordinates_text_light_map));
                    textView.setShadowLayer(5.0f, 0.0f, 0.0f, AppSettings.getInstance().getColor(R.attr.coordinates_shadow_light_map));
                }
                else
                {
                    textView.setTextColor(AppSettings.getInstance().getColor(R.attr.coordinates_text));
                    textView.setShadowLayer(5.0f, 0.0f, 0.0f, AppSettings.getInstance().getColor(R.attr.coordinates_shadow));
                }
            }

            // Light maps get the light-map colour set; dark maps get the default colours. Every
            // overlay text gets a 5 px shadow in the matching shadow colour.
            if (lightMap)
            {
                gaugeViewSpeed.setDividerColor(AppSettings.getInstance().getColor(R.attr.speed_text_light_map));
                textViewRotateMap.setTextColor(AppSettings.getInstance().getColor(R.attr.speed_text_light_map));
                textViewRotateMap.setShadowLayer(5.0f, 0.0f, 0.0f, AppSettings.getInstance().getColor(R.attr.speed_shadow_light_map));
                textViewSpeed.setTextColor(AppSettings.getInstance().getColor(R.attr.speed_text_light_map));
                textViewSpeed.setStrokeColor(AppSettings.getInstance().getColor(R.attr.speed_stroke_light_map));
                textViewSpeedUnit.setTextColor(AppSettings.getInstance().getColor(R.attr.speed_text_light_map));
                textViewSpeedUnit.setStrokeColor(AppSettings.getInstance().getColor(R.attr.speed_stroke_light_map));
                textViewElevation.setTextColor(AppSettings.getInstance().getColor(R.attr.speed_text_light_map));
                textViewElevation.setShadowLayer(5.0f, 0.0f, 0.0f, AppSettings.getInstance().getColor(R.attr.speed_shadow_light_map));
                textViewCrosshairTitle.setTextColor(AppSettings.getInstance().getColor(R.attr.crosshair_title_text_light_map));
                textViewCrosshairTitle.setShadowLayer(5.0f, 0.0f, 0.0f, AppSettings.getInstance().getColor(R.attr.crosshair_title_shadow_light_map));
                textViewCoordinates.setTextColor(AppSettings.getInstance().getColor(R.attr.coordinates_text_light_map));
                textViewCoordinates.setShadowLayer(5.0f, 0.0f, 0.0f, AppSettings.getInstance().getColor(R.attr.coordinates_shadow_light_map));
            }
            else
            {
                gaugeViewSpeed.setDividerColor(AppSettings.getInstance().getColor(R.attr.speed_text));
                textViewRotateMap.setTextColor(AppSettings.getInstance().getColor(R.attr.speed_text));
                textViewRotateMap.setShadowLayer(5.0f, 0.0f, 0.0f, AppSettings.getInstance().getColor(R.attr.speed_shadow));
                textViewSpeed.setTextColor(AppSettings.getInstance().getColor(R.attr.speed_text));
                textViewSpeed.setStrokeColor(AppSettings.getInstance().getColor(R.attr.speed_stroke));
                textViewSpeedUnit.setTextColor(AppSettings.getInstance().getColor(R.attr.speed_text));
                textViewSpeedUnit.setStrokeColor(AppSettings.getInstance().getColor(R.attr.speed_stroke));
                textViewElevation.setTextColor(AppSettings.getInstance().getColor(R.attr.speed_text));
                textViewElevation.setShadowLayer(5.0f, 0.0f, 0.0f, AppSettings.getInstance().getColor(R.attr.speed_shadow));
                textViewCrosshairTitle.setTextColor(AppSettings.getInstance().getColor(R.attr.crosshair_title_text));
                textViewCrosshairTitle.setShadowLayer(5.0f, 0.0f, 0.0f, AppSettings.getInstance().getColor(R.attr.crosshair_title_shadow));
                textViewCoordinates.setTextColor(AppSettings.getInstance().getColor(R.attr.coordinates_text));
                textViewCoordinates.setShadowLayer(5.0f, 0.0f, 0.0f, AppSettings.getInstance().getColor(R.attr.coordinates_shadow));
            }

            // The scale bar exists only with CustomMapFragment, the same condition initMap uses to
            // show it.
            if (mMapFragment instanceof CustomMapFragment)
            {
                if (lightMap)
                {
                    textViewScaleBar.setTextColor(AppSettings.getInstance().getColor(R.attr.scale_bar_text_light_map));
                    textViewScaleBar.setShadowLayer(5.0f, 0.0f, 0.0f, AppSettings.getInstance().getColor(R.attr.scale_bar_shadow_light_map));
                    imageViewScaleBar.setBackgroundResource(R.drawable.scale_bar_light_map);
                }
                else
                {
                    textViewScaleBar.setTextColor(AppSettings.getInstance().getColor(R.attr.scale_bar_text));
                    textViewScaleBar.setShadowLayer(5.0f, 0.0f, 0.0f, AppSettings.getInstance().getColor(R.attr.scale_bar_shadow));
                    imageViewScaleBar.setBackgroundResource(R.drawable.scale_bar);
                }
            }

            // Tapping the license text opens a dialog with the provider's license links; with no
            // links the click handler is cleared, so a stale one from a previous provider cannot
            // remain.
            if (tmsProvider != null && tmsProvider.mLicenseUrls != null)
            {
                TMSProvider tmsProviderForLicense = tmsProvider;
                textViewMapLicense.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        Dialog.showLinksDialog(getActivity(), tmsProviderForLicense.mLicenseUrls);
                    }
                });
            }
            else
                textViewMapLicense.setOnClickListener(null);

            // Text is reset to empty, not left as is, so an earlier provider's license never
            // lingers.
            if (tmsProvider != null && tmsProvider.mLicense != null)
                textViewMapLicense.setText(tmsProvider.mLicense);
            else
                textViewMapLicense.setText("");

            // A positive resource ID means the provider has a license image; otherwise the image
            // is removed from layout with GONE.
            if (tmsProvider != null && tmsProvider.mLicenseImageResId > 0)
            {
                imageViewMapLicense.setImageResource(tmsProvider.mLicenseImageResId);
                imageViewMapLicense.setVisibility(View.VISIBLE);
            }
            else
                imageViewMapLicense.setVisibility(View.GONE);
        }
        //endregion

        //region WMS
        if (updateWMS)
        {
            // WMS layer is replaced in the same order as TMS: old cache cleared, old overlay
            // removed, reference nulled.
            if (mTileOverlayWMS != null) // Clear tiles of previous WMS provider
            {
                mTileOverlayWMS.clearTileCache();
                mTileOverlayWMS.remove();
            }

            mTileOverlayWMS = null;

            // mWMSProviderId > -1 means a WMS provider is selected; the provider is still
            // null-checked because getWMSProvider may not find one.
            if (AppSettings.getInstance().mWMSProviderId > -1)
            {
                WMSProvider wmsProvider = AppSettings.getInstance().getWMSProvider();

                if (wmsProvider != null)
                {
                    TileProvider tileProvider = WMSTileProviderFactory.createWMSTileProvider(wmsProvider);

                    mTileOverlayWMS = mMap.addTileOverlay(new TileOverlayOptions().tileProvider(tileProvider));
                    // Z-index 1 places WMS tiles above the TMS layer and below the weather layer.
                    mTileOverlayWMS.setZIndex(1);
                }
            }
        }
        //endregion

        //region OPENWEATHERMAP
        if (updateOpenweathermap)
        {
            if (mTileOverlayOpenweathermap != null) // Clear tiles of previous OpenWeatherMap provider
            {
                mTileOverlayOpenweathermap.clearTileCache();
                mTileOverlayOpenweathermap.remove();
            }

            mTileOverlayOpenweathermap = null;

            UrlTileProviderTransparent tileProvider = null;

            // The ID must be a valid index into OPENWEATHERMAP_PROVIDERS; -1 or an index past the
            // end means no weather layer, and the failure callback then runs.
            if (AppSettings.getInstance().mOpenWeatherMapProviderId > -1 &&
                    AppSettings.getInstance().mOpenWeatherMapProviderId < AppSettings.OPENWEATHERMAP_PROVIDERS.length)
            {
                OpenWeatherMapProvider openWeatherMapProvider = AppSettings.OPENWEATHERMAP_PROVIDERS[AppSettings.getInstance().mOpenWeatherMapProviderId];
                // 256 × 256 pixel tiles, drawn at the provider's opacity from its URL list.
                tileProvider = new UrlTileProviderTransparent(256, 256, openWeatherMapProvider.mOpacity, true, openWeatherMapProvider.mUrls);
            }

            if (tileProvider != null)
            {
                mTileOverlayOpenweathermap = mMap.addTileOverlay(new TileOverlayOptions().tileProvider(tileProvider));
                mTileOverlayOpenweathermap.setZIndex(2);

                // A successful weather layer records its refresh time and resets both tile
                // counters, so loaded and failed tiles are counted from this load onward.
                AppSettings.getInstance().mLastWeatherRefreshTime = System.currentTimeMillis();

                AppState.getInstance().mTMSTransparentProvider.mLoadedTiles = 0;
                AppState.getInstance().mTMSTransparentProvider.mNotLoadedTiles = 0;

                // Success and failure callbacks are invoked only from this weather region; TMS and
                // WMS changes report only through onFinished.
                onMapTypeSuccess.call();
            }
            else
                onMapTypeFailure.call();
        }
        //endregion

        if (onFinished != null)
            onFinished.call();
    }

    //region Private methods

    private void createMapGraphSelectionMarker()
    {
        // Created hidden at (0, 0), so the ID exists from initMap onward and can later be moved
        // and shown.
        MarkerOptionsWrapper markerOptions = new MarkerOptionsWrapper();
        markerOptions.setTitle("");
        markerOptions.setSnippet("");
        markerOptions.setPosition(new LatLng(0,0));
        markerOptions.setVisible(false);
        markerOptions.setIcon(MapMarker.getDefaultMarkerBitmap());

        int id = addMarker(markerOptions);

        // Stored even when addMarker returned -1.
        setMapGraphSelectionMarker(id);
    }

    /**
     * Creates the plain and the bearing location icons from one set of options that differ only in
     * icon. Flat markers rotate with the map, the centre anchor puts the icon's middle on the
     * position, and z-index 10000 draws them above other markers.
     */
    private void createMapLocationMarker()
    {
        MarkerOptionsWrapper markerOptions = new MarkerOptionsWrapper();
        markerOptions.setTitle("");
        markerOptions.setSnippet("");
        markerOptions.setPosition(new LatLng(0,0));
        markerOptions.setVisible(false);
        markerOptions.setFlat(true);
        markerOptions.setAnchor(0.5f, 0.5f);
        markerOptions.setZIndex(10000.0f);
        markerOptions.setIcon(BitmapFactory.decodeResource(MainApplication.getAppContext().getResources(), R.drawable.map_location));

        mMapLocationMarker = addMarker(markerOptions);

        // Safe to change the options here: the plain marker was already added above with its own
        // icon.
        markerOptions.setIcon(BitmapFactory.decodeResource(MainApplication.getAppContext().getResources(), R.drawable.map_location_bearing));

        mMapLocationBearingMarker = addMarker(markerOptions);
    }

    /**
     * Detaches the wrapper's listeners from the map before clearing, so no callback runs against
     * tables being emptied; before init it does nothing.
     */
    private void deinitMap(boolean removeFromMap)
    {
        if (mMap == null)
            return;

        // Dropping both listeners also stops the delayed first refresh posted by initMap, which
        // checks them for null.
        mOnPanListener = null;
        mOnScaleListener = null;

        mMap.setInfoWindowAdapter(null);

        mMap.setOnMarkerClickListener(null);
        mMap.setOnMapClickListener(null);
        mMap.setOnInfoWindowClickListener(null);
        mMap.setOnPolylineClickListener(null);
        mMap.setOnCameraMoveListener(null);

        clearMap(removeFromMap);
    }

    /**
     * Wires a freshly delivered map in order: restore start camera, set listeners, lay out the
     * coordinate and scale views, post a delayed first refresh, apply buttons and gestures, blank
     * the base map, then create the special markers. The real map type is set later by
     * updateMapType.
     */
    private void initMap()
    {
        // A NaN start zoom means no saved camera, and the map keeps its default position.
        if (!Float.isNaN(AppSettings.getInstance().mCameraStartZoom))
            moveCamera(new CameraPosition(
                    new LatLng(AppSettings.getInstance().mCameraStartLat, AppSettings.getInstance().mCameraStartLng),
                    AppSettings.getInstance().mCameraStartZoom,
                    AppSettings.getInstance().mCameraStartTilt,
                    AppSettings.getInstance().mCameraStartBearing));

        mMap.setInfoWindowAdapter(new GoogleMarkerInfoWindowAdapter(getActivity()));

        // Handles every marker tap. A tap on a track marker opens the graph or the track editor; a
        // tap on a waypoint marker records the waypoint. Either tap removes the photo marker and
        // may show an info window.
        mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener()
        {
            @Override
            public boolean onMarkerClick(Marker googleMarker)
            {
                boolean showTrackInfoWindow = false;

                // A marker's title is decoded into a track index; non-null means the marker
                // belongs to a track.
                GlobalTracksFilesIndex trackIndex = TracksFiles.getTrackMarkerIndex(googleMarker.getTitle());

                if (trackIndex != null)
                {
                    // Remembered for the info window click, which opens TrackInfoActivity for this
                    // track.
                    mLastClickedTrack = trackIndex;

                    if (getActivity() instanceof MainActivity)
                    {
                        Track track = AppState.getInstance().getAllTracksFiles().getTrack(trackIndex);

                        if (track != null)
                        {
                            // Graph first, when graph data is configured and allowed; otherwise
                            // the track is opened for editing only when editing is possible and
                            // opening or closing files is not.
                            if (AppSettings.getInstance().mTrackMapGraphData != Track.DATA_NONE &&
                                    ((MainActivity) getActivity()).canShowGraph())
                            {
                                ((MainActivity) getActivity()).showGraph(track);
                            }
                            else if (((MainActivity) getActivity()).canEditTrack() &&
                                    !((MainActivity) getActivity()).canOpenOrCloseFiles())
                            {
                                ((MainActivity) getActivity()).hideGraph();
                                ((MainActivity) getActivity()).editTrack(track);
                            }

                            // Marks that a track was handled, which suppresses the camera move
                            // below.
                            showTrackInfoWindow = true;
                        }
                    }
                }
                else
                {
                    // Try to get a waypoint from the marker.
                    GlobalTracksFilesIndex waypointIndex = TracksFiles.getWaypointMarkerIndex(googleMarker.getTitle());

                    // Stored only when the title decodes; a click on an unrelated marker leaves
                    // the previous waypoint in place.
                    if (waypointIndex != null)
                        mLastClickedWaypoint = waypointIndex;

                    // Unless the graph is pinned, clicking anything that is not a track marker
                    // closes it.
                    if (!AppSettings.getInstance().mTrackMapGraphPin && getActivity() instanceof MainActivity)
                        ((MainActivity) getActivity()).hideGraph();
                }

                // Hide Panoramio photo marker if user clicks on any other marker.
                if (mPanoramioPhotoMarker > -1)
                {
                    // The photo marker is removed through removeMarker, which frees its ID, and
                    // the stored ID is reset so it is not removed twice.
                    removeMarker(mPanoramioPhotoMarker);
                    setPanoramioPhotoMarker(-1);
                }

                // The Google marker is wrapped on the spot just to query whether an info window
                // may be shown.
                if (new GoogleMarkerWrapper(googleMarker).canShowInfoWindow())
                {
                    // Show the Info Window.
                    googleMarker.showInfoWindow();

                    // Center the camera on the marker unless a track was handled.
                    if (!showTrackInfoWindow)
                        animateCamera(googleMarker.getPosition(), MOVE_TO_MARKER_ANIMATION_DURATION, false, null, null);
                }

                // Forwards the click to the base class after the wrapper's own handling.
                GoogleMapWrapper.this.onMarkerClick(googleMarker);

                // Returning true consumes the tap, so the map does not also centre the camera and
                // open an info window itself.
                return true;
            }
        });

        // A tap on empty map clears both remembered selections, so a later info-window click
        // cannot open stale details.
        mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener()
        {
            @Override
            public void onMapClick(LatLng latLng)
            {
                mLastClickedTrack = null;
                mLastClickedWaypoint = null;

                // Hide panoramio photo marker if user clicks on the Map.
                if (mPanoramioPhotoMarker > -1)
                {
                    removeMarker(mPanoramioPhotoMarker);
                    setPanoramioPhotoMarker(-1);
                }

                if (!AppSettings.getInstance().mTrackMapGraphPin && getActivity() instanceof MainActivity)
                    ((MainActivity) getActivity()).hideGraph();
            }
        });

        // Opens the detail activity for the remembered track or waypoint only when the tapped
        // marker's title still decodes to the same kind. The index travels as its string form in
        // the intent extra.
        mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener()
        {
            @Override
            public void onInfoWindowClick(Marker marker)
            {
                if (mLastClickedTrack != null &&
                        TracksFiles.getTrackMarkerIndex(marker.getTitle()) != null)
                {
                    Intent intent = new Intent(getActivity(), TrackInfoActivity.class);
                    intent.putExtra("EXTRA_SHOW_TRACK", mLastClickedTrack.toString());
                    getActivity().startActivityForResult(intent, AppState.REQUEST_CODE_SHOW_TRACK);
                }
                else if (mLastClickedWaypoint != null &&
                        TracksFiles.getWaypointMarkerIndex(marker.getTitle()) != null)
                {
                    Intent intent = new Intent(getActivity(), WaypointInfoActivity.class);
                    intent.putExtra("EXTRA_SHOW_WAYPOINT", mLastClickedWaypoint.toString());
                    getActivity().startActivityForResult(intent, AppState.REQUEST_CODE_SHOW_WAYPOINT);
                }
            }
        });

        // Polyline taps are handled only inside MainActivity, because the handler calls its graph
        // and edit methods.
        if (getActivity() instanceof MainActivity)
        {
            mMap.setOnPolylineClickListener(new GoogleMap.OnPolylineClickListener()
            {
                @Override
                public void onPolylineClick(Polyline googlePolyline)
                {
                    // Hidden polylines ignore taps.
                    if (googlePolyline == null || !googlePolyline.isVisible())
                        return;

                    // -1 means the polyline was not added through addPolyline, so it cannot belong
                    // to a track.
                    int polylineId = getPolylineId(googlePolyline);

                    if (polylineId == -1)
                        return;

                    // Polyline IDs double as track keys: the track store looks tracks up by the ID
                    // addPolyline returned.
                    Track track = AppState.getInstance().getAllTracksFiles().getTrackByPolylineId(polylineId);

                    if (track == null)
                    {
                        // A tracked polyline that belongs to no track behaves like a map tap for
                        // the graph: it closes it unless pinned.
                        if (!AppSettings.getInstance().mTrackMapGraphPin)
                            ((MainActivity)getActivity()).hideGraph();

                        return;
                    }

                    // Same graph-or-edit choice as for track markers.
                    if (AppSettings.getInstance().mTrackMapGraphData != Track.DATA_NONE &&
                            ((MainActivity) getActivity()).canShowGraph())
                    {
                        ((MainActivity) getActivity()).showGraph(track);
                    }
                    else if (((MainActivity) getActivity()).canEditTrack() &&
                            !((MainActivity) getActivity()).canOpenOrCloseFiles())
                    {
                        ((MainActivity) getActivity()).hideGraph();
                        ((MainActivity) getActivity()).editTrack(track);
                    }
                }
            });
        }

        // Coordinates and scale-bar views live in the activity layout, outside the map fragment.
        TextView textViewCoordinates = getActivity().findViewById(R.id.textViewCoordinates);
        TextView textViewScaleBar = getActivity().findViewById(R.id.textViewScaleBar);
        ImageView imageViewScaleBar = getActivity().findViewById(R.id.imageViewScaleBar);

        // Margins start at their with-zoom-buttons values; refreshMapButtons near the end corrects
        // them for the current settings.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) textViewCoordinates.getLayoutParams();
        layoutParams.rightMargin = getActivity().getResources().getDimensionPixelSize(R.dimen.gm_text_view_coordinates_margin_right);
        layoutParams.bottomMargin = getActivity().getResources().getDimensionPixelSize(R.dimen.gm_text_view_coordinates_margin_bottom);
        textViewCoordinates.setLayoutParams(layoutParams);

        if (AppSettings.getInstance().mShowCoordinates && textViewCoordinates.getVisibility() != View.VISIBLE)
            textViewCoordinates.setVisibility(View.VISIBLE);

        // Listener that updates the coordinates text when the camera moves.
        mOnPanListener = OnPanListener.create(getActivity(), textViewCoordinates, this);

        // The scale bar can be shown only with CustomMapFragment. The global mCanShowScaleBar flag
        // set here is read by refreshCoordinatesViews and refreshScaleBarViews, so initMap must
        // run before them.
        if (mMapFragment instanceof CustomMapFragment)
        {
            AppState.getInstance().mSettingsActivity.mCanShowScaleBar = true;

            if (AppSettings.getInstance().mShowScaleBar)
            {
                if (textViewScaleBar.getVisibility() != View.VISIBLE)
                    textViewScaleBar.setVisibility(View.VISIBLE);

                if (imageViewScaleBar.getVisibility() != View.VISIBLE)
                    imageViewScaleBar.setVisibility(View.VISIBLE);
            }

            RelativeLayout.LayoutParams textLayoutParams = (RelativeLayout.LayoutParams) textViewScaleBar.getLayoutParams();
            textLayoutParams.rightMargin = getActivity().getResources().getDimensionPixelSize(R.dimen.gm_text_view_scale_bar_margin_right);
            textLayoutParams.bottomMargin = getActivity().getResources().getDimensionPixelSize(R.dimen.gm_text_view_scale_bar_margin_bottom);
            textViewScaleBar.setLayoutParams(textLayoutParams);

            RelativeLayout.LayoutParams imageLayoutParams = (RelativeLayout.LayoutParams) imageViewScaleBar.getLayoutParams();
            imageLayoutParams.rightMargin = getActivity().getResources().getDimensionPixelSize(R.dimen.gm_image_view_scale_bar_margin_right);
            imageLayoutParams.bottomMargin = getActivity().getResources().getDimensionPixelSize(R.dimen.gm_image_view_scale_bar_margin_bottom);
            imageViewScaleBar.setLayoutParams(imageLayoutParams);

            // Listener that recomputes the scale-bar text and image from the camera.
            mOnScaleListener = OnScaleListener.create(getActivity(), textViewScaleBar, imageViewScaleBar, this);

            // Installed only in this branch; with a plain SupportMapFragment camera moves update
            // neither coordinates nor scale and are not forwarded to onCameraMove.
            mMap.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener()
            {
                @Override
                public void onCameraMove()
                {
                    if (mOnPanListener != null)
                        mOnPanListener.onPanAsync();

                    if (mOnScaleListener != null)
                        mOnScaleListener.onScaleAsync();

                    GoogleMapWrapper.this.onCameraMove(mMap.getCameraPosition());
                }
            });
        }
        else
        {
            // Without CustomMapFragment both scale-bar views are removed from layout, and the
            // refresh methods then skip them.
            AppState.getInstance().mSettingsActivity.mCanShowScaleBar = false;

            if (textViewScaleBar.getVisibility() != View.GONE)
                textViewScaleBar.setVisibility(View.GONE);

            if (imageViewScaleBar.getVisibility() != View.GONE)
                imageViewScaleBar.setVisibility(View.GONE);
        }

        // The no-argument Handler posts to the current thread's looper; after 1000 ms one pan and
        // one scale refresh fill the views before any camera move.
        new Handler().postDelayed(
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (mOnPanListener != null)
                            mOnPanListener.onPanAsync();

                        if (mOnScaleListener != null)
                            mOnScaleListener.onScaleAsync();
                    }
                },
                INIT_ON_COORDINATES_AND_SCALE_CALL_DELAY);

        // Runs after the listener setup, because the refresh methods re-lay out the coordinate and
        // scale-bar views that initMap has just configured.
        refreshMapButtons();
        refreshMapGestures();

        mMap.getUiSettings().setMapToolbarEnabled(false);
        mMap.setIndoorEnabled(true);
        mMap.setBuildingsEnabled(true);
        // Base map starts blank; updateMapType selects the real type or tile provider.
        mMap.setMapType(GoogleMap.MAP_TYPE_NONE);

        // The special markers are created last. clearMap removes them with all other markers, so
        // they exist again only after the next initMap.
        createMapGraphSelectionMarker();
        createMapLocationMarker();
    }

    /**
     * Hides both location markers. The two getMarker calls always pick opposite IDs, so whichever
     * bearing the location has, both end up hidden; before any location arrives nothing happens.
     */
    private void hideMapLocationMarker()
    {
        if (mLocation == null)
            return;

        // Hide Both markers
        MarkerWrapper location = getMarker(mLocation.getBearing() != 0 ? mMapLocationBearingMarker : mMapLocationMarker);
        // Picks whichever ID the line above did not choose.
        MarkerWrapper locationBearing = getMarker(mLocation.getBearing() != 0 ? mMapLocationMarker : mMapLocationBearingMarker);

        // getMarker returns null for -1 or before init, so each marker is checked separately.
        if (location != null)
            location.setVisibility(false);

        if (locationBearing != null)
            locationBearing.setVisibility(false);
    }

    /**
     * Unregisters the shared callback; does nothing before init has created the client.
     */
    private void removeLocationUpdates()
    {
        if (mFusedLocationClient != null)
            mFusedLocationClient.removeLocationUpdates(mGoogleLocationCallback);
    }

    /**
     * Registers mGoogleLocationCallback with the current mLocationRequest; callers must already
     * have checked location permission.
     */
    @RequiresPermission(anyOf = {android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION})
    private void requestLocationUpdates()
    {
        // A null looper makes the client deliver callbacks on the calling thread's looper.
        if (mFusedLocationClient != null)
            mFusedLocationClient.requestLocationUpdates(mLocationRequest, mGoogleLocationCallback, null);
    }

    /**
     * One-shot wake-up alarm at now + ALARM_MANAGER_UPDATE_PERIOD; setAndAllowWhileIdle lets it
     * fire in device idle mode. Does nothing once stopLocationAlarmManagerUpdates has nulled the
     * manager.
     */
    private void scheduleLocationAlarmManagerUpdate()
    {
        // Wall-clock time (RTC_WAKEUP) with the current time as base; the device wakes to deliver
        // the broadcast.
        if (mAlarmManager != null)
            mAlarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + ALARM_MANAGER_UPDATE_PERIOD, mLocationAlarmPendingIntent);
    }

    /**
     * Shows exactly one location icon. A bearing of 0 selects the plain icon; any other bearing
     * selects the bearing icon and rotates it. Example: bearing 90 shows the bearing marker
     * rotated 90° at the location and hides the plain one.
     */
    private void updateMapLocationMarker()
    {
        if (mLocation == null)
            return;

        // Show correct marker
        MarkerWrapper location = getMarker(mLocation.getBearing() != 0 ? mMapLocationBearingMarker : mMapLocationMarker);
        // The opposite choice from the marker shown, so the other icon is hidden below.
        MarkerWrapper locationBearing = getMarker(mLocation.getBearing() != 0 ? mMapLocationMarker : mMapLocationBearingMarker);

        if (location != null)
        {
            location.setVisibility(true);
            location.setPosition(new LatLng(mLocation.getLatitude(), mLocation.getLongitude()));

            // The plain icon is never rotated, because it is only chosen when the bearing is 0.
            if (mLocation.getBearing() != 0)
                location.setRotation(mLocation.getBearing());
        }

        if (locationBearing != null)
            locationBearing.setVisibility(false);
    }

    //endregion

    //region Private classes
    public class GoogleLocationCallback extends LocationCallback
    {
        /**
         * Private constructor: only the enclosing wrapper creates this callback, in init.
         */
        private GoogleLocationCallback()
        {
        }

        /**
         * Runs for each batch of results: stores the latest location, forwards it to the
         * location-changed callback, then shows or hides the custom marker and button. The marker
         * is shown only when the map is ready, the my-location display is on and the bigger-icon
         * mode is selected.
         */
        @Override
        public void onLocationResult(LocationResult locationResult)
        {
            mLocation = locationResult.getLastLocation(); // Valid location not checked here.

            // Forwarded before the marker update, and possibly an invalid location, since it is
            // not checked here.
            if (mLocationChangedCallback != null)
                mLocationChangedCallback.call(mLocation);

            if (isInited() && mMyLocationEnabled && AppSettings.getInstance().mShowOnlineMapBiggerLocationIcon)
            {
                updateMapLocationMarker();

                if (getActivity() instanceof MainActivity)
                    ((MainActivity) getActivity()).showGoogleMapLocationButton();
            }
            else
            {
                // In every other case the custom icon and button are hidden, which also covers
                // switching the bigger-icon setting off while updates keep running.
                hideMapLocationMarker();

                if (getActivity() instanceof MainActivity)
                    ((MainActivity) getActivity()).hideGoogleMapLocationButton();
            }
        }

        /**
         * Availability changes are ignored; only location results drive the display.
         */
        @Override
        public void onLocationAvailability(LocationAvailability locationAvailability) {;}
    }

    /**
     * Receives the alarm used to refresh location updates while the activity is not in the foreground.
     */
    public static class LocationAlarmReceiver extends BroadcastReceiver
    {
        /**
         * Tag identifying this receiver's partial wake lock to the power manager.
         */
        private static final String GOOGLE_MAP_WRAPPER_ALARM_RECEIVER_WAKE_LOCK_TAG = "GPXVIEWER:GOOGLE_MAP_WRAPPER_ALARM_RECEIVER_WAKE_LOCK_TAG";

        /**
         * Keeps the CPU awake with a partial wake lock only around posting a LocationAlarmUpdate
         * to the app's RxBus. The wrapper's handleEventRxBus picks the event up and re-registers
         * updates.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, GOOGLE_MAP_WRAPPER_ALARM_RECEIVER_WAKE_LOCK_TAG);
            // Acquired without a timeout, so the release below must always be reached for the lock
            // to drop.
            wakeLock.acquire();

            ((MainApplication) context.getApplicationContext()).getRxBus().post(new GoogleMapWrapperCommandEvent.LocationAlarmUpdate());

            // Released right after the post; only work done inside the post call runs under the
            // wake lock.
            wakeLock.release();
        }
    }
    //endregion
}
