/*
 * Adapts a Peldelia map shown in a MapFragment to the app's MapWrapper interface, which uses
 * Google Maps model types. The static helpers convert camera positions, coordinates, tilt and
 * bearings in both directions; Peldelia uses radians and counterclockwise rotation. Markers and
 * polylines live in two ConcurrentHashMaps under small integer keys that callers keep as handles,
 * and the info-window bubble is a separate marker linked to its parent. init obtains the map and
 * initMap wires the touch, pick and camera-change listeners; their five gesture flags are combined
 * into one setCanUpdateCameraExt value that is true only when no gesture is active. Location comes
 * from the fused client through GoogleLocationCallback, and an AlarmManager broadcast re-registers
 * updates while the activity is in the background. updateMapType loads offline data sources and a
 * style asynchronously, and blocks marker and polyline calls through mIsUpdatingMainMap until the
 * style has loaded.
 */
package com.velsarel.android.app.gpxviewer.wrapper;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.location.Location;
import android.os.Handler;
import android.os.PowerManager;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresPermission;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.peldelia.android.graphics.MapFragment;
import com.peldelia.android.graphics.MapView;
import com.peldelia.android.graphics.PeldeliaMap;
import com.peldelia.android.graphics.OnMapReadyCallback;
import com.peldelia.android.graphics.OnStyleLoadedListener;
import com.peldelia.android.graphics.model.CameraType;
import com.peldelia.android.graphics.model.EaseType;
import com.peldelia.tangram.CameraPosition;
import com.peldelia.tangram.FeaturePickListener;
import com.peldelia.tangram.FeaturePickResult;
import com.peldelia.tangram.LabelPickListener;
import com.peldelia.tangram.LabelPickResult;
import com.peldelia.tangram.LngLat;
import com.peldelia.tangram.MapChangeListener;
import com.peldelia.tangram.MapController;
import com.peldelia.tangram.MarkerPickListener;
import com.peldelia.tangram.MarkerPickResult;
import com.peldelia.tangram.TouchInput;
import com.velsarel.android.app.gpxviewer.MainApplication;
import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.activity.MainActivity;
import com.velsarel.android.app.gpxviewer.activity.TrackInfoActivity;
import com.velsarel.android.app.gpxviewer.activity.WaypointInfoActivity;
import com.velsarel.android.app.gpxviewer.adapter.PeldeliaMarkerInfoWindowAdapter;
import com.velsarel.android.app.gpxviewer.callback.OnPanListener;
import com.velsarel.android.app.gpxviewer.callback.OnScaleListener;
import com.velsarel.android.app.gpxviewer.callback.OnScreenshotReadyCallback;
import com.velsarel.android.app.gpxviewer.callback.SimpleCallback;
import com.velsarel.android.app.gpxviewer.callback.SimpleCallbackParam;
import com.velsarel.android.app.gpxviewer.enumeration.ElevationUnits;
import com.velsarel.android.app.gpxviewer.enumeration.OfflineMapDataType;
import com.velsarel.android.app.gpxviewer.enumeration.OfflineMapStyleType;
import com.velsarel.android.app.gpxviewer.event.PeldeliaMapWrapperCommandEvent;
import com.velsarel.android.app.gpxviewer.model.GlobalTracksFilesIndex;
import com.velsarel.android.app.gpxviewer.model.OfflineMapStyle;
import com.velsarel.android.app.gpxviewer.model.Track;
import com.velsarel.android.app.gpxviewer.model.TracksFiles;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.AppState;
import com.velsarel.android.app.gpxviewer.preference.Unit;
import com.velsarel.android.app.gpxviewer.util.Dialog;
import com.velsarel.android.app.gpxviewer.util.FileSystemBase;
import com.velsarel.android.app.gpxviewer.util.MapMarker;
import com.velsarel.android.app.gpxviewer.util.Text;
import com.velsarel.android.app.gpxviewer.util.Util;
import com.velsarel.android.app.gpxviewer.view.GaugeView;
import com.velsarel.android.app.gpxviewer.view.StrokeTextView;

import java.util.concurrent.ConcurrentHashMap;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

/**
 * PeldeliaMapWrapper
 *
 * Wrapper for Peldelia Map
 */
public class PeldeliaMapWrapper extends MapWrapper
{
    /**
     * Added to the current Peldelia zoom on a double tap, so each double tap zooms in by exactly
     * one level around the tapped point.
     */
    private static final float DOUBLE_TAP_ZOOM_CHANGE                              = 1.0f;
    /**
     * Length of the double-tap camera animation in milliseconds; the same span holds mIsScaling
     * true, so the combined gesture state covers the whole animation.
     */
    private static final int DOUBLE_TAP_ZOOM_ANIMATION_DURATION                    = 300;

    /**
     * Extra gap in dp added to the parent marker's height when showInfoWindow places the bubble;
     * it is converted to pixels with the display density first.
     */
    private static final int DEFAULT_MARKER_INFO_WINDOW_Y_OFFSET_DP                = 3;
    /**
     * Milliseconds after the latest fling before mIsFlinging is cleared; inside the pan responder
     * only the delayed runnable clears it, since onCancelFling leaves it set.
     */
    private static final int FLING_ANIMATION_DURATION                               = 2000;
    /**
     * Duration used by all three animateCamera overloads whenever the caller passes
     * USE_DEFAULT_DURATION.
     */
    private static final int DEFAULT_ANIMATION_DURATION                             = 1000;
    private static final EaseType DEFAULT_ANIMATION_EASETYPE                        = EaseType.CUBIC;

    /**
     * Delay in milliseconds between the new style finishing loading in updateMapType and
     * afterUpdateMapCallback running.
     */
    private static final long AFTER_UPDATE_CALLBACK_DELAY                           = 250;

    /**
     * Names given to the PeldeliaMap data sources built in updateMapType; at most one source of
     * each kind is built per style change.
     */
    private static final String VECTOR_DATASOURCE_NAME                              = "peldelia";
    private static final String RASTER_DATASOURCE_NAME                              = "raster";
    private static final String NORMAL_DATASOURCE_NAME                              = "normals";
    private static final String CONTOURS_DATASOURCE_NAME                            = "contours";

    /**
     * Location interval in milliseconds while no location-changed callback is registered;
     * updateLocationRequest switches to the 200 ms value while one is.
     */
    private static final long LOCATION_UPDATE_DEFAULT_INTERVAL                      = 2000;
    private static final long LOCATION_UPDATE_LOCATION_CHANGED_CALLBACK_INTERVAL    = 200;
    /**
     * Minimum movement in meters between location updates; both the default request and the faster
     * callback request use it.
     */
    private static final float LOCATION_UPDATE_SMALLEST_DISPLACEMENT                = 2;

    /**
     * Fragment holding the map view; its view is the parent for the info-window adapter, the label
     * bitmap layout and the padding in setPadding.
     */
    private MapFragment mMapFragment                                                = null;
    /**
     * Null until init obtains the map and again after cleanup; most methods check it and do
     * nothing or return null, -1 or false while it is null.
     */
    private PeldeliaMap mMap                                                          = null;

    private FusedLocationProviderClient mFusedLocationClient                        = null;
    private GoogleLocationCallback mGoogleLocationCallback                          = null;
    private LocationRequest mLocationRequest                                        = null;

    /**
     * Last fix delivered by GoogleLocationCallback; null until the first result arrives, and
     * returned as is by getLocation.
     */
    private Location mLocation                                                      = null;

    /**
     * Set together by startLocationAlarmManagerUpdates and cleared together by
     * stopLocationAlarmManagerUpdates; scheduleLocationAlarmManagerUpdate does nothing while
     * mAlarmManager is null.
     */
    private AlarmManager mAlarmManager                                              = null;
    private PendingIntent mLocationAlarmPendingIntent                               = null;

    /**
     * True from the start of an offline style change in updateMapType until onStyleLoaded lowers
     * it; while set, addMarker, addPolyline, getMarker, getPolyline, removeMarker, removePolyline
     * and hideOffTrackWarning return early.
     */
    private boolean mIsUpdatingMainMap                                              = false;
    /**
     * Tracks whether a request is registered with the fused client;
     * requestLocationUpdates(boolean) compares against it so repeated on or off calls do not reach
     * the client.
     */
    private boolean mLocationUpdatesEnabled                                         = false;

    /**
     * When non-null, each location result is forwarded to it and the location request runs at the
     * faster 200 ms interval.
     */
    private SimpleCallbackParam<Location> mLocationChangedCallback                  = null;

    /**
     * One flag per gesture kind; every change passes the negated OR of all five to
     * setCanUpdateCameraExt, so the value is true only when no gesture is active.
     */
    private boolean mIsPanning                                                      = false;
    private boolean mIsFlinging                                                     = false;
    private boolean mIsScaling                                                      = false;
    private boolean mIsRotating                                                     = false;
    private boolean mIsShoving                                                      = false;

    /**
     * Key in mMarkers of the bubble built from a tapped map label, or -1 when none is shown; a new
     * label pick removes the old bubble first, so at most one exists.
     */
    private int mLabelMarker                                                        = -1;

    /**
     * Handed to every marker wrapper that addMarker creates; init builds it before the map exists
     * so the first marker already has it.
     */
    private PeldeliaMarkerInfoWindowAdapter mPeldeliaMarkerInfoWindowAdapter            = null;

    /**
     * Marker showing the current info-window bitmap; it is added straight to the map controller
     * and never stored in mMarkers, so it has no key and getMarkerId returns -1 for it.
     */
    private PeldeliaMarkerWrapper mInfoWindowMarker                                   = null;

    /**
     * Handle tables: the keys that addMarker and addPolyline return map to wrappers here, and the
     * lowest unused key is handed out again after a removal.
     */
    private ConcurrentHashMap<Integer, PeldeliaMarkerWrapper> mMarkers                = new ConcurrentHashMap<>();
    private ConcurrentHashMap<Integer, PeldeliaPolylineWrapper> mPolylines            = new ConcurrentHashMap<>();

    /**
     * Broadcast target of the alarm PendingIntent built in startLocationAlarmManagerUpdates; it
     * only relays the alarm as a LocationAlarmUpdate event, which handleEventRxBus dispatches to
     * onEvent.
     */
    public static class LocationAlarmReceiver extends BroadcastReceiver
    {
        private static final String PELDELIA_MAP_WRAPPER_ALARM_RECEIVER_WAKE_LOCK_TAG =
                "GPXVIEWER:PELDELIA_MAP_WRAPPER_ALARM_RECEIVER_WAKE_LOCK_TAG";

        @Override
        public void onReceive(Context context, Intent intent)
        {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    PELDELIA_MAP_WRAPPER_ALARM_RECEIVER_WAKE_LOCK_TAG);

            // A partial wake lock keeps the CPU awake while the event is posted; it is acquired
            // without a timeout and released right after the post.
            wl.acquire();

            ((MainApplication)context.getApplicationContext()).getRxBus().post(
                    new PeldeliaMapWrapperCommandEvent.LocationAlarmUpdate());

            wl.release();
        }
    }

    /**
     * Receives fused-provider results for the request built in the constructor or rebuilt by
     * updateLocationRequest.
     */
    public class GoogleLocationCallback extends LocationCallback
    {
        @Override
        public void onLocationResult(@NonNull LocationResult locationResult)
        {
            // The newest fix of the batch is stored even when no callback is registered, so
            // getLocation and isLocationValid still see fresh data.
            mLocation = locationResult.getLastLocation();

            if (mLocationChangedCallback != null)
            {
                // While an outside callback follows the location, an activated my-location button
                // is switched back to inactive before the callback runs.
                if ((mMap != null) && mMap.isMyLocationButtonEnabled())
                    if (mMap.isMyLocationButtonActivated())
                        mMap.setMyLocationButtonActivated(false);

                // The callback receives the same Location object stored in mLocation.
                mLocationChangedCallback.call(mLocation);
            }
        }

        @Override
        public void onLocationAvailability(@NonNull LocationAvailability locationAvailability)
        {

        }
    }

    /**
     * Only stores the fragment and a default request; the map, the location client and its
     * callback are created later in init.
     */
    public PeldeliaMapWrapper(AppCompatActivity activity, MapFragment fragment)
    {
        super(activity);

        mMapFragment = fragment;

        // Default high-accuracy request: updates every 2000 ms, no faster and batched no later
        // than that, and only after 2 m of movement; updateLocationRequest rebuilds it in the same
        // shape.
        mLocationRequest =
                new LocationRequest.Builder(LocationRequest.PRIORITY_HIGH_ACCURACY, LOCATION_UPDATE_DEFAULT_INTERVAL)
                        .setWaitForAccurateLocation(true)
                        .setMinUpdateIntervalMillis(LOCATION_UPDATE_DEFAULT_INTERVAL)
                        .setMaxUpdateDelayMillis(LOCATION_UPDATE_DEFAULT_INTERVAL)
                        .setMinUpdateDistanceMeters(LOCATION_UPDATE_SMALLEST_DISPLACEMENT)
                        .build();
    }

    /**
     * Removes from the renderer and from mPolylines the off-track line, every custom polyline,
     * every outline and the crosshair line. Each goes through removeCustomPolyline, which resolves
     * the key in mPolylines, so this must run before clearMap empties that table, as onStyleLoaded
     * does.
     */
    private void clearCustomPolylines()
    {
        int offTrackWarningLinePolylineKey = getOffTrackWarningLinePolyline();
        if (offTrackWarningLinePolylineKey > -1)
            removeCustomPolyline(offTrackWarningLinePolylineKey);

        for (int i = 0; i < mCustomPolylines.size(); i++)
            removeCustomPolyline(mCustomPolylines.get(i));
        mCustomPolylines.clear();

        for (int i = 0; i < mCustomPolylinesOutlines.size(); i++)
            removeCustomPolyline(mCustomPolylinesOutlines.get(i));
        mCustomPolylinesOutlines.clear();

        if (mCustomCrosshairPolyline > -1)
            removeCustomPolyline(mCustomCrosshairPolyline);
    }

    /**
     * Adds a hidden default marker at 0,0 with z-index 2 and records its key with
     * setMapGraphSelectionMarker. addMarker returns -1 while mIsUpdatingMainMap is set or mMap is
     * null, and -1 is then stored.
     */
    private void createMapGraphSelectionMarker()
    {
        MarkerOptionsWrapper selectionMarkerOptions = new MarkerOptionsWrapper();
        selectionMarkerOptions.setTitle("");
        selectionMarkerOptions.setSnippet("");
        selectionMarkerOptions.setPosition(new LatLng(0, 0));
        selectionMarkerOptions.setZIndex(2);
        selectionMarkerOptions.setVisible(false);
        selectionMarkerOptions.setIcon(MapMarker.getDefaultMarkerBitmap());

        setMapGraphSelectionMarker(addMarker(selectionMarkerOptions));
    }

    /**
     * Detaches the pan, scale, double-tap and zoom-button handlers, drops the coordinate and
     * scale-bar listeners and clears the map; nothing happens when mMap is null.
     */
    private void deinitMap(boolean clear)
    {
        if (mMap != null)
        {
            mOnPanListener = null;
            mOnScaleListener = null;

            mMap.setScaleResponder(null);
            mMap.setPanResponder(null);

            mMap.setDoubleTapResponder(null);

            mMap.setZoomInOnClickListener(null);
            mMap.setZoomOutOnClickListener(null);

            clearMap(clear);
        }
    }

    /**
     * Converts a clockwise bearing in degrees to the Peldelia rotation in radians. For 90°, 360 −
     * 90 = 270°, about 4.712 rad. A bearing of 0 stays 0 instead of becoming 2π.
     */
    public static float googleToPeldeliaBearing(float googleBearing)
    {
        // Peldelia Map : Counterclockwise in radians, but clockwise in GoogleMaps
        float peldeliaBearingDegreesClockwise;
        float peldeliaBearingRadians = 0;

        if (googleBearing != 0) {
            peldeliaBearingDegreesClockwise = 360 - googleBearing;
            peldeliaBearingRadians = (float) Math.toRadians(peldeliaBearingDegreesClockwise);
        }

        return peldeliaBearingRadians;
    }

    /**
     * LngLat takes longitude first, the reverse of LatLng, so the fields are swapped in the
     * constructor call.
     */
    public static LngLat googleToPeldeliaLatLng(LatLng googleLatLng)
    {
        return new LngLat(googleLatLng.longitude, googleLatLng.latitude);
    }

    /**
     * Degrees to radians; 45° becomes about 0.785.
     */
    public static float googleToPeldeliaTilt(float tilt)
    {
        return (float) Math.toRadians(tilt);
    }

    /**
     * Target and zoom are copied unchanged; only tilt and bearing need unit and direction
     * conversion.
     */
    public static CameraPosition googleToPeldeliaCameraPosition(com.google.android.gms.maps.model.CameraPosition googlePos)
    {
        CameraPosition peldeliaPos = new CameraPosition();

        peldeliaPos.latitude = googlePos.target.latitude;
        peldeliaPos.longitude = googlePos.target.longitude;
        peldeliaPos.zoom = googlePos.zoom;
        // Tilt is degrees in the Google model and radians in the Peldelia model.
        peldeliaPos.tilt = (float) Math.toRadians(googlePos.tilt);
        peldeliaPos.rotation = googleToPeldeliaBearing(googlePos.bearing);

        return peldeliaPos;
    }

    /**
     * Inverse of googleToPeldeliaBearing. For example, 4.712 rad is 270°, and −(270 − 360) gives
     * 90°. Zero stays 0 rather than becoming 360.
     */
    public static float peldeliaToGoogleBearing(float peldeliaBearing)
    {
        // Peldelia Map : Counterclockwise in radians, but clockwise in GoogleMaps
        float peldeliaBearingDegrees = 0;

        if (peldeliaBearing != 0) {
            peldeliaBearingDegrees = -(float) (Math.toDegrees(peldeliaBearing) - 360.0);
        }

        return peldeliaBearingDegrees;
    }

    /**
     * Inverse of googleToPeldeliaTilt: 0.785 rad gives about 45°.
     */
    public static float peldeliaToGoogleTilt(float tilt)
    {
        return (float) Math.toDegrees(tilt);
    }

    /**
     * Swaps the LngLat fields back into the latitude-first order of LatLng.
     */
    public static LatLng peldeliaToGoogleLatLng(LngLat peldeliaLngLat)
    {
        return new LatLng(peldeliaLngLat.latitude, peldeliaLngLat.longitude);
    }

    /**
     * Tilt is clamped to 0..90 degrees before building the Google position, so a radian round-off
     * or an out-of-range Peldelia tilt cannot leave that range.
     */
    public static com.google.android.gms.maps.model.CameraPosition peldeliaToGoogleCameraPosition(CameraPosition peldeliaPos)
    {
        float peldeliaTilt = (float) Math.toDegrees(peldeliaPos.tilt);

        return new com.google.android.gms.maps.model.CameraPosition(new LatLng(peldeliaPos.latitude,peldeliaPos.longitude),
                peldeliaPos.zoom, Util.clamp(0.0f, 90.0f, peldeliaTilt), peldeliaToGoogleBearing(peldeliaPos.rotation));
    }

    /**
     * Runs once a map exists: shows and places the coordinate and scale-bar views, restores the
     * saved start camera, applies the button and gesture settings, and installs every map
     * listener. The listeners share the five gesture flags and call back into this wrapper's
     * marker, polyline and camera methods.
     */
    private void initMap()
    {
        AppState mAppState;

        mAppState = AppState.getInstance();
        // Tells the settings screen that a scale bar can be offered with this map.
        mAppState.mSettingsActivity.mCanShowScaleBar = true;

        final TextView textViewCoordinates = getActivity().findViewById(R.id.textViewCoordinates);
        final TextView textViewScaleBar = getActivity().findViewById(R.id.textViewScaleBar);
        final ImageView imageViewScaleBar = getActivity().findViewById(R.id.imageViewScaleBar);

        // Each view is only switched to visible here when its setting is on; this method never
        // hides them.
        if (AppSettings.getInstance().mShowCoordinates)
            if (textViewCoordinates.getVisibility() != View.VISIBLE)
                textViewCoordinates.setVisibility(View.VISIBLE);
        if (AppSettings.getInstance().mShowScaleBar)
        {
            if (textViewScaleBar.getVisibility() != View.VISIBLE)
                textViewScaleBar.setVisibility(View.VISIBLE);

            if (imageViewScaleBar.getVisibility() != View.VISIBLE)
                imageViewScaleBar.setVisibility(View.VISIBLE);
        }

        // Margins come from the map-specific dimension resources; refreshCoordinatesViews and
        // refreshScaleBarViews then adjust them for the zoom buttons and the scale bar.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) textViewCoordinates.getLayoutParams();
        params.rightMargin = getActivity().getResources().getDimensionPixelSize(R.dimen.mz_text_view_coordinates_margin_right);
        params.bottomMargin = getActivity().getResources().getDimensionPixelSize(R.dimen.mz_text_view_coordinates_margin_bottom);
        textViewCoordinates.setLayoutParams(params);

        RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) textViewScaleBar.getLayoutParams();
        params2.rightMargin = getActivity().getResources().getDimensionPixelSize(R.dimen.mz_text_view_scale_bar_margin_right);
        params2.bottomMargin = getActivity().getResources().getDimensionPixelSize(R.dimen.mz_text_view_scale_bar_margin_bottom);
        textViewScaleBar.setLayoutParams(params2);

        RelativeLayout.LayoutParams params3 = (RelativeLayout.LayoutParams) imageViewScaleBar.getLayoutParams();
        params3.rightMargin = getActivity().getResources().getDimensionPixelSize(R.dimen.mz_image_view_scale_bar_margin_right);
        params3.bottomMargin = getActivity().getResources().getDimensionPixelSize(R.dimen.mz_image_view_scale_bar_margin_bottom);
        imageViewScaleBar.setLayoutParams(params3);

        // These listeners write the coordinate and scale-bar text; onViewComplete and
        // onRegionIsChanging below drive them.
        mOnPanListener = OnPanListener.create(getActivity(), textViewCoordinates, this);
        mOnScaleListener = OnScaleListener.create(getActivity(), textViewScaleBar, imageViewScaleBar, this);

        // A NaN zoom means no start camera was saved, so the map keeps its own start position;
        // otherwise the saved values, in Google units, go through moveCamera without animation.
        if (!Float.isNaN(AppSettings.getInstance().mCameraStartZoom))
        {
            LatLng cameraStartLatLng = new LatLng(AppSettings.getInstance().mCameraStartLat,
                    AppSettings.getInstance().mCameraStartLng);
            com.google.android.gms.maps.model.CameraPosition cameraPosition =
                    new com.google.android.gms.maps.model.CameraPosition(cameraStartLatLng,
                                                                            AppSettings.getInstance().mCameraStartZoom,
                                                                            AppSettings.getInstance().mCameraStartTilt,
                                                                            AppSettings.getInstance().mCameraStartBearing);
            moveCamera(cameraPosition);
        }

        // Apply the mShowMapButtons and mEnableMapGestures bit masks; see those two methods for
        // the meaning of each bit.
        refreshMapButtons();
        refreshMapGestures();

        // The library persists neither map state nor data, and my-location stays non-continuous
        // until setLocationChangedCallback registers a callback.
        mMap.setPersistMapState(false);
        mMap.setPersistMapData(false);
        mMap.setMyLocationContinuous(false);

        mMap.setCameraType(CameraType.PERSPECTIVE);

        // Pick tolerance used by the feature, marker and label pick listeners installed below.
        mMap.getMapController().setPickRadius(10);

        mMap.setMapChangeListener(new MapChangeListener()
        {
            // This and onRegionIsChanging do the same work: in create/edit or measure mode they
            // redraw the crosshair line from the current camera, and both refresh coordinates and
            // scale bar, so the overlays follow the camera during and after a move.
            @Override
            public void onViewComplete()
            {
                if (AppSettings.getInstance().mCreateEdit || AppSettings.getInstance().mMeasure)
                    updateCustomCrosshairPolylineMapData(getCameraPosition());

                if (mOnPanListener != null)
                    mOnPanListener.onPanAsync();
                if (mOnScaleListener != null)
                    mOnScaleListener.onScaleAsync();
            }

            @Override
            public void onRegionIsChanging()
            {
                if (AppSettings.getInstance().mCreateEdit || AppSettings.getInstance().mMeasure)
                    updateCustomCrosshairPolylineMapData(getCameraPosition());

                if (mOnPanListener != null)
                    mOnPanListener.onPanAsync();
                if (mOnScaleListener != null)
                    mOnScaleListener.onScaleAsync();
            }

            @Override
            public void onRegionDidChange(boolean animated)
            {

            }

            @Override
            public void onRegionWillChange(boolean animated)
            {

            }
        });

        // Each begin callback sets its flag and each end callback clears it, recomputing the
        // combined value each time; each move callback cancels any running camera animation so a
        // gesture interrupts it.
        mMap.setPanResponder(new TouchInput.PanResponder()
        {
            // Handler and runnable live in this responder so that onFling can remove the pending
            // clear before posting a new one.
            private Handler mFlingHandler = new Handler();
            private Runnable mFlingRunnable = new Runnable()
            {
                @Override
                public void run()
                {
                    // Runs FLING_ANIMATION_DURATION after the most recent fling and clears the
                    // fling flag.
                    mIsFlinging = false;

                    setCanUpdateCameraExt(!mIsPanning && !mIsFlinging && !mIsScaling
                            && !mIsRotating && !mIsShoving);
                }
            };

            /**
             * Called when the map starts a pan gesture.
             * @see TouchInput.PanResponder.onPanBegin
             */
            @Override
            public boolean onPanBegin()
            {
                mIsPanning = true;

                setCanUpdateCameraExt(!mIsPanning && !mIsFlinging && !mIsScaling
                        && !mIsRotating && !mIsShoving);

                return true;
            }

            /**
             * Called when an input pointer moves in a way identified as a pan gesture.
             * @see TouchInput.PanResponder.onPan
             */
            @Override
            public boolean onPan(float startX, float startY, float endX, float endY)
            {
                // stopCameraAnimation cancels easing; a new thread is started for each move event,
                // so the touch callback returns without waiting.
                new Thread()
                {
                    public void run()
                    {
                        stopCameraAnimation();
                    }
                }.start();

               return true;
            }

            /**
             * Called when finger(s) are lifted to complete a pan gesture.
             * @see TouchInput.PanResponder.onPanEnd
             */
            @Override
            public boolean onPanEnd()
            {
                mIsPanning = false;

                setCanUpdateCameraExt(!mIsPanning && !mIsFlinging && !mIsScaling
                        && !mIsRotating && !mIsShoving);

                return true;
            }

            /**
             * Called when the map starts an inertial fling/pan gesture.
             * @see TouchInput.PanResponder.onFling
             */
            @Override
            public boolean onFling(float startX, float startY, float velocityX, float velocityY)
            {
                mIsFlinging = true;

                setCanUpdateCameraExt(!mIsPanning && !mIsFlinging && !mIsScaling
                        && !mIsRotating && !mIsShoving);

                // Removing any pending clear first restarts the window: flings at 0 and 1500 ms
                // keep mIsFlinging true until 3500 ms.
                mFlingHandler.removeCallbacks(mFlingRunnable);
                mFlingHandler.postDelayed(mFlingRunnable, FLING_ANIMATION_DURATION);

                return true;
            }

            /**
             * Called to cancel the current fling gesture.
             * @see TouchInput.PanResponder.onCancelFling
             */
            @Override
            public boolean onCancelFling()
            {
                // Returns true without clearing mIsFlinging; the delayed runnable still clears it
                // when its time passes.
                return true;
            }
        });

        // Same pattern as the pan responder for pinch zoom: begin sets mIsScaling, each step
        // cancels easing and end clears the flag.
        mMap.setScaleResponder(new TouchInput.ScaleResponder()
        {
            /**
             * Called when the map starts a scale gesture.
             * @see TouchInput.ScaleResponder.onScaleBegin
             */
            @Override
            public boolean onScaleBegin()
            {
                mIsScaling = true;

                setCanUpdateCameraExt(!mIsPanning && !mIsFlinging && !mIsScaling
                        && !mIsRotating && !mIsShoving);

                return true;
            }

            /**
             * Called when an input pointer moves in a way identified as a scale gesture.
             * @see TouchInput.ScaleResponder.onScale
             */
            @Override
            public boolean onScale(float x, float y, float scale, float velocity)
            {
                new Thread()
                {
                    public void run()
                    {
                        stopCameraAnimation();
                    }
                }.start();

                return true;
            }

            /**
             * Called when finger(s) are lifted to complete a scale gesture.
             * @see TouchInput.ScaleResponder.onScaleEnd
             */
            @Override
            public boolean onScaleEnd()
            {
                mIsScaling = false;

                setCanUpdateCameraExt(!mIsPanning && !mIsFlinging && !mIsScaling
                        && !mIsRotating && !mIsShoving);

                return true;
            }
        });

        // Same pattern for the rotate gesture, using mIsRotating.
        mMap.setRotateResponder(new TouchInput.RotateResponder()
        {
            /**
             * Called when the map starts a rotate gesture.
             * @see TouchInput.RotateResponder.onRotateBegin
             */
            @Override
            public boolean onRotateBegin()
            {
                mIsRotating = true;

                setCanUpdateCameraExt(!mIsPanning && !mIsFlinging && !mIsScaling
                        && !mIsRotating && !mIsShoving);

                return true;
            }

            /**
             * Called when an input pointer moves in a way identified as a rotate gesture.
             * @see TouchInput.RotateResponder.onRotate
             */
            @Override
            public boolean onRotate(float x, float y, float rotation)
            {
                new Thread()
                {
                    public void run()
                    {
                        stopCameraAnimation();
                    }
                }.start();

                return true;
            }

            /**
             * Called when finger(s) are lifted to complete a  rotate gesture.
             * @see TouchInput.RotateResponder.onRotateEnd
             */
            @Override
            public boolean onRotateEnd()
            {
                mIsRotating = false;

                setCanUpdateCameraExt(!mIsPanning && !mIsFlinging && !mIsScaling
                        && !mIsRotating && !mIsShoving);

                return true;
            }
        });

        // Same pattern for the shove gesture, using mIsShoving.
        mMap.setShoveResponder(new TouchInput.ShoveResponder()
        {
            /**
             * Called when the map starts a shove gesture.
             * @see TouchInput.ShoveResponder.onShoveBegin
             */
            @Override
            public boolean onShoveBegin()
            {
                mIsShoving = true;

                setCanUpdateCameraExt(!mIsPanning && !mIsFlinging && !mIsScaling
                        && !mIsRotating && !mIsShoving);

                return true;
            }

            /**
             * Called when an input pointer moves in a way identified as a shove gesture.
             * @see TouchInput.ShoveResponder.onShove
             */
            @Override
            public boolean onShove(float distance)
            {
                new Thread()
                {
                    public void run()
                    {
                        stopCameraAnimation();
                    }
                }.start();

                return true;
            }

            /**
             * Called when finger(s) are lifted to complete a  shove gesture.
             * @see TouchInput.ShoveResponder.onShoveEnd
             */
            @Override
            public boolean onShoveEnd()
            {
                mIsShoving = false;

                setCanUpdateCameraExt(!mIsPanning && !mIsFlinging && !mIsScaling
                        && !mIsRotating && !mIsShoving);

                return true;
            }
        });

        mMap.setDoubleTapResponder(new TouchInput.DoubleTapResponder()
        {
            // Zooms in one level centred on the tapped point, keeping the current rotation and
            // tilt. The target is built in Peldelia units and converted to Google units for
            // animateCamera, which converts it back, clamping tilt to 0..90° on the way.
            @Override
            public boolean onDoubleTap(float x, float y)
            {
                LatLng googleLatLng = fromScreenLocation(new Point((int) x, (int) y));

                // fromScreenLocation returns null without a map or when the point has no
                // coordinate; the tap is then consumed without zooming.
                if (googleLatLng != null)
                {
                    CameraPosition currentPeldeliaPos = getMap(PeldeliaMapWrapper.this).getCameraPosition();
                    CameraPosition peldeliaPos = new CameraPosition();

                    peldeliaPos.latitude = googleLatLng.latitude;
                    peldeliaPos.longitude = googleLatLng.longitude;
                    peldeliaPos.rotation = currentPeldeliaPos.rotation;
                    peldeliaPos.tilt = currentPeldeliaPos.tilt;
                    peldeliaPos.zoom = currentPeldeliaPos.zoom + DOUBLE_TAP_ZOOM_CHANGE;

                    com.google.android.gms.maps.model.CameraPosition googlePos = peldeliaToGoogleCameraPosition(peldeliaPos);
                    animateCamera(googlePos, DOUBLE_TAP_ZOOM_ANIMATION_DURATION, false, null,
                            null);

                    // mIsScaling is held for the 300 ms animation so the combined state reports a
                    // gesture while the camera moves; the posted runnable clears it.
                    mIsScaling = true;
                    setCanUpdateCameraExt(!mIsPanning && !mIsFlinging && !mIsScaling
                            && !mIsRotating && !mIsShoving);

                    new Handler().postDelayed(new Runnable()
                    {
                        public void run()
                        {
                            mIsScaling = false;
                            setCanUpdateCameraExt(!mIsPanning && !mIsFlinging && !mIsScaling
                                    && !mIsRotating && !mIsShoving);
                        }
                    }, DOUBLE_TAP_ZOOM_ANIMATION_DURATION);
                }

                return true;
            }
        });

        mMap.setTapResponder(new TouchInput.TapResponder()
        {
            @Override
            public boolean onSingleTapUp(float x, float y)
            {
                return true;
            }

            // A confirmed single tap dismisses the mPanoramioPhotoMarker and the label bubble,
            // resetting each key to -1 after removal.
            @Override
            public boolean onSingleTapConfirmed(float x, float y)
            {
                if (mPanoramioPhotoMarker > -1)
                {
                    removeMarker(mPanoramioPhotoMarker);
                    setPanoramioPhotoMarker(-1);
                }

                if (getLabelMarker(PeldeliaMapWrapper.this) > -1)
                {
                    removeMarker(getLabelMarker(PeldeliaMapWrapper.this));
                    setLabelMarker(PeldeliaMapWrapper.this, -1);
                }

                return true;
            }
        });

        mMap.setFeaturePickListener(new FeaturePickListener()
        {
            // Handles taps on polyline features. The feature's id property is matched against the
            // ids of the stored polyline wrappers to find a polyline key, then the track drawn
            // with that key. With no matching track and the graph not pinned, the graph is hidden.
            @Override
            public void onFeaturePickComplete(FeaturePickResult featurePickResult)
            {
                boolean trackOrWaypointNotFound = true;

                if (featurePickResult != null)
                    if (featurePickResult.getProperties() != null)
                        for(Map.Entry<String, String> entry: featurePickResult.getProperties().entrySet())
                        {
                            // Only the id property is used; other properties are skipped.
                            if(entry.getKey().equals("id")) // regionID of polyline
                            {
                                String peldeliaPolylineIdString = entry.getValue();
                                int peldeliaPolylineId = -1;

                                // A missing or non-numeric id leaves peldeliaPolylineId at -1,
                                // which skips the lookup.
                                try
                                {
                                    peldeliaPolylineId = Integer.parseInt(peldeliaPolylineIdString);
                                }
                                catch (Exception ignored)
                                {

                                }

                                if (peldeliaPolylineId != -1)
                                {
                                    int polylineKey = -1;
                                    ConcurrentHashMap<Integer, PeldeliaPolylineWrapper> polylines = getPolylines(PeldeliaMapWrapper.this);

                                    // Scans every wrapper without stopping early; the key of the
                                    // last matching wrapper in iteration order is kept.
                                    for (Map.Entry<Integer, PeldeliaPolylineWrapper> entry2: polylines.entrySet())
                                    {
                                        int polylineId = entry2.getValue().getId();

                                        if (polylineId == peldeliaPolylineId)
                                            polylineKey = entry2.getKey();
                                    }

                                    if (polylineKey != -1)
                                    {
                                        if (getInfoWindowMarker(PeldeliaMapWrapper.this) != null)
                                            hideInfoWindow();

                                        AppState appState = AppState.getInstance();
                                        Track track;

                                        track = appState.getAllTracksFiles().getTrackByPolylineId(polylineKey);

                                        if (track != null)
                                        {
                                            // The graph takes precedence: it opens when a graph
                                            // data type is set and the activity allows it;
                                            // otherwise the track opens for editing unless a track
                                            // is already being edited.
                                            if ((AppSettings.getInstance().mTrackMapGraphData != Track.DATA_NONE) && ((MainActivity) getActivity()).canShowGraph())
                                                ((MainActivity) getActivity()).showGraph(track);
                                            else if (((MainActivity) getActivity()).canEditTrack())
                                            {
                                                if (!((MainActivity) getActivity()).isEditingTrack())
                                                {
                                                    ((MainActivity) getActivity()).hideGraph();
                                                    ((MainActivity) getActivity()).editTrack(track);
                                                    hideInfoWindow();
                                                }
                                            }

                                            trackOrWaypointNotFound = false;
                                        }
                                    }
                                }
                            }
                        }

                // trackOrWaypointNotFound stays true on a null result, missing properties or no
                // matching track, so an empty tap hides an unpinned graph.
                if (!AppSettings.getInstance().mTrackMapGraphPin)
                    if (trackOrWaypointNotFound)
                        if (getActivity() instanceof MainActivity)
                            ((MainActivity) getActivity()).hideGraph();
            }
        });

        mMap.setMarkerPickListener(new MarkerPickListener()
        {
            // Routes a marker tap. A null result means empty space: the bubble is hidden and both
            // last-clicked indexes are dropped. A tap on the bubble opens the details screen for
            // the last clicked track or waypoint. Any other marker is looked up in mMarkers and
            // either selects a custom polyline vertex or handles a track or waypoint marker.
            @Override
            public void onMarkerPickComplete(@Nullable MarkerPickResult markerPickResult)
            {
                if (markerPickResult != null)
                {
                    int polylineKey = getPolylineId(markerPickResult.getMarker());

                    if (polylineKey != -1)
                    {
                        if (getInfoWindowMarker(PeldeliaMapWrapper.this) != null)
                            hideInfoWindow();

                        AppState appState = AppState.getInstance();
                        Track track;

                        track = appState.getAllTracksFiles().getTrackByPolylineId(polylineKey);

                        if (track != null)
                        {
                            if ((AppSettings.getInstance().mTrackMapGraphData != Track.DATA_NONE) && ((MainActivity) getActivity()).canShowGraph())
                                ((MainActivity) getActivity()).showGraph(track);
                            else if (((MainActivity) getActivity()).canEditTrack())
                            {
                                if (!((MainActivity) getActivity()).isEditingTrack())
                                {
                                    ((MainActivity) getActivity()).hideGraph();
                                    ((MainActivity) getActivity()).editTrack(track);
                                }
                            }
                        }
                        else
                        {
                            if (!AppSettings.getInstance().mTrackMapGraphPin)
                                ((MainActivity) getActivity()).hideGraph();
                        }
                    }
                    else
                    {
                        // The bubble has no key, so it is recognised by comparing renderer marker
                        // objects with the current mInfoWindowMarker.
                        boolean isClickedMarkerInInfoWindow = false;

                        if (getInfoWindowMarker(PeldeliaMapWrapper.this) != null)
                            if (markerPickResult.getMarker() == getInfoWindowMarker(PeldeliaMapWrapper.this).getMarker())
                            {
                                isClickedMarkerInInfoWindow = true;

                                // The details screen depends on which last-clicked value is set
                                // and whether the bubble's title parses as a track or a waypoint
                                // marker index.
                                if ((mLastClickedTrack != null)
                                        && (TracksFiles.getTrackMarkerIndex(getInfoWindowMarker(PeldeliaMapWrapper.this).getTitle()) != null))
                                {
                                    Intent trackInfoIntent = new Intent(getActivity(), TrackInfoActivity.class);
                                    trackInfoIntent.putExtra("EXTRA_SHOW_TRACK", mLastClickedTrack.toString());
                                    getActivity().startActivityForResult(trackInfoIntent, AppState.REQUEST_CODE_SHOW_TRACK);

                                    // After the details screen starts, the track's graph is shown
                                    // or, failing that, the track opens for editing.
                                    Track track = AppState.getInstance().getAllTracksFiles().getTrack(mLastClickedTrack);
                                    if (track != null)
                                    {
                                        if (((MainActivity) getActivity()).canShowGraph())
                                            ((MainActivity) getActivity()).showGraph(track, false);
                                        else if (((MainActivity) getActivity()).canEditTrack())
                                        {
                                            if (!((MainActivity) getActivity()).isEditingTrack())
                                            {
                                                ((MainActivity) getActivity()).hideGraph();
                                                ((MainActivity) getActivity()).editTrack(track);
                                            }
                                        }
                                    }
                                }
                                else if ((mLastClickedWaypoint != null)
                                        && (TracksFiles.getWaypointMarkerIndex(getInfoWindowMarker(PeldeliaMapWrapper.this).getTitle()) != null))
                                {
                                    Intent waypointInfoIntent = new Intent(getActivity(), WaypointInfoActivity.class);
                                    waypointInfoIntent.putExtra("EXTRA_SHOW_WAYPOINT", mLastClickedWaypoint.toString());
                                    getActivity().startActivityForResult(waypointInfoIntent, AppState.REQUEST_CODE_SHOW_WAYPOINT);
                                }
                            }

                        if (!isClickedMarkerInInfoWindow)
                        {
                            if (getInfoWindowMarker(PeldeliaMapWrapper.this) != null)
                                hideInfoWindow();

                            // markerKey is -1 for a marker that is not in mMarkers, and the tap
                            // then does nothing more.
                            int markerKey = getMarkerId(markerPickResult.getMarker());

                            if (markerKey != -1)
                            {
                                boolean canShowInfoWindow = true;
                                boolean canAnimateCamera = true;
                                int customPolylineIndex = -1;

                                // Vertex markers of custom polylines are only matched in
                                // create/edit or measure mode; otherwise customPolylineIndex stays
                                // -1.
                                if (AppSettings.getInstance().mCreateEdit || AppSettings.getInstance().mMeasure)
                                    customPolylineIndex = mCustomPolylineMarkers.indexOf(markerKey);

                                if (customPolylineIndex > -1)
                                {
                                    // Selecting a vertex moves the selection to it and redraws the
                                    // crosshair line from the current camera.
                                    deselectCustomPolylineMarker();
                                    selectCustomPolylineMarker(customPolylineIndex);
                                    updateCustomCrosshairPolylineMapData(getCameraPosition());
                                }
                                else
                                {
                                    PeldeliaMarkerWrapper markerWrapper = (PeldeliaMarkerWrapper) getMarkers(PeldeliaMapWrapper.this).get(markerKey);
                                    AppState appState = AppState.getInstance();
                                    GlobalTracksFilesIndex globalTracksFilesIndex;
                                    Track track;

                                    // The marker's title carries its index; getTrackMarkerIndex
                                    // returns null for a title that is not a track marker.
                                    globalTracksFilesIndex = TracksFiles.getTrackMarkerIndex(markerWrapper.getTitle());

                                    if (globalTracksFilesIndex != null)
                                    {
                                        mLastClickedTrack = globalTracksFilesIndex;
                                        mLastClickedWaypoint = null;

                                        if (getActivity() instanceof MainActivity)
                                        {
                                            track = appState.getAllTracksFiles().getTrack(globalTracksFilesIndex);
                                            if (track != null)
                                            {
                                                // Track markers show the graph or edit the track and
                                                // never move the camera; the bubble is still shown
                                                // unless the track went into edit mode.
                                                canAnimateCamera = false;

                                                if ((AppSettings.getInstance().mTrackMapGraphData != Track.DATA_NONE) && ((MainActivity) getActivity()).canShowGraph())
                                                {
                                                    ((MainActivity) getActivity()).showGraph(track);
                                                }
                                                else if (((MainActivity) getActivity()).canEditTrack())
                                                {
                                                    if (!((MainActivity) getActivity()).isEditingTrack())
                                                    {
                                                        ((MainActivity) getActivity()).hideGraph();
                                                        ((MainActivity) getActivity()).editTrack(track);
                                                        hideInfoWindow();
                                                    }

                                                    canShowInfoWindow = false;
                                                }
                                            }
                                        }
                                    }
                                    else
                                    {
                                        // Not a track marker: a waypoint index is remembered when
                                        // the title parses as one, and an unpinned graph is hidden
                                        // in either case.
                                        globalTracksFilesIndex = TracksFiles.getWaypointMarkerIndex(markerWrapper.getTitle());

                                        if (globalTracksFilesIndex != null)
                                            mLastClickedWaypoint = globalTracksFilesIndex;

                                        if (!AppSettings.getInstance().mTrackMapGraphPin)
                                            if (getActivity() instanceof MainActivity)
                                                ((MainActivity) getActivity()).hideGraph();
                                    }

                                    if (mPanoramioPhotoMarker > -1)
                                    {
                                        removeMarker(mPanoramioPhotoMarker);
                                        setPanoramioPhotoMarker(-1);
                                    }

                                    // Markers that can show an info window get their bubble and,
                                    // unless a track was handled, a camera move to them over
                                    // MOVE_TO_MARKER_ANIMATION_DURATION.
                                    if (markerWrapper.canShowInfoWindow())
                                    {
                                        if (canShowInfoWindow)
                                            markerWrapper.showInfoWindow();

                                        if (canAnimateCamera)
                                            animateCamera(markerWrapper.getPosition(), MOVE_TO_MARKER_ANIMATION_DURATION, false, null, null);
                                    }
                                }
                            }
                        }
                    }
                }
                else
                {
                    if (getInfoWindowMarker(PeldeliaMapWrapper.this) != null)
                        hideInfoWindow();

                    mLastClickedTrack = null;
                    mLastClickedWaypoint = null;
                }
            }
        });

        mMap.setLabelPickListener(new LabelPickListener()
        {
            // Turns a tapped map label into a bubble marker: the label's name and kind are drawn
            // into the info-window layout, rendered to a bitmap and added as a marker at the
            // label's coordinates, then the camera moves there. Labels with neither property are
            // ignored.
            @Override
            public void onLabelPickComplete(@Nullable LabelPickResult labelPickResult)
            {
                if (labelPickResult != null)
                {
                    String name = null;
                    String kind = null;

                    for(Map.Entry<String, String> entry: labelPickResult.getProperties().entrySet())
                    {
                        if(entry.getKey().equals("name"))
                            name = entry.getValue();
                        else if(entry.getKey().equals("kind"))
                            kind = entry.getValue();
                    }

                    if ((name != null) || (kind != null))
                        if (getActivity() != null)
                        {
                            MapView mapViewLayout = getMapFragment(PeldeliaMapWrapper.this).getView();
                            if (mapViewLayout != null)
                            {
                                if (getInfoWindowMarker(PeldeliaMapWrapper.this) != null)
                                    hideInfoWindow();

                                mLastClickedWaypoint = null;

                                if (getLabelMarker(PeldeliaMapWrapper.this) > -1)
                                {
                                    removeMarker(getLabelMarker(PeldeliaMapWrapper.this));
                                    setLabelMarker(PeldeliaMapWrapper.this, -1);
                                }

                                // The layout is attached to the map view only so it can be drawn;
                                // it is hidden at once and detached again once the bitmap is made.
                                RelativeLayout dummyInfoWindowLayout = (RelativeLayout) getActivity().
                                        getLayoutInflater().
                                        inflate(R.layout.layout_peldelia_marker_info_window, null);

                                View infoLayout = getActivity().getLayoutInflater().
                                        inflate(R.layout.layout_marker_info_window_content, dummyInfoWindowLayout);

                                mapViewLayout.addView(dummyInfoWindowLayout);
                                dummyInfoWindowLayout.setVisibility(View.GONE);

                                TextView title = infoLayout.findViewById(R.id.title);
                                TextView snippet = infoLayout.findViewById(R.id.snippet);

                                // An empty or missing name hides the title row; kind and the
                                // snippet row are treated the same way.
                                if ((name != null) && !name.equals(""))
                                {
                                    title.setText(name);
                                    title.setTextColor(AppSettings.getInstance().getColor(R.attr.default_text_black));
                                }
                                else
                                    title.setVisibility(View.GONE);

                                if ((kind != null) && !kind.equals(""))
                                {
                                    // Underscores become spaces before Text.capitalizeFirstLetter
                                    // runs, so bus_stop is passed on as bus stop.
                                    kind = kind.replace("_", " ");
                                    kind = Text.capitalizeFirstLetter(kind);

                                    snippet.setText(kind);
                                    snippet.setTextColor(AppSettings.getInstance().getColor(R.attr.default_text_black_gray));
                                }
                                else
                                    snippet.setVisibility(View.GONE);

                                // AT_MOST specs let the content take its natural size, but no more
                                // than the map view; the bitmap is then made exactly the measured
                                // size.
                                int width = mapViewLayout.getWidth();
                                int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST);

                                int height = mapViewLayout.getHeight();
                                int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST);

                                infoLayout.measure(widthMeasureSpec, heightMeasureSpec);

                                int infoLayoutWidth = infoLayout.getMeasuredWidth();
                                int infoWidnowHeight = infoLayout.getMeasuredHeight();

                                infoLayout.layout(0, 0, infoLayout.getMeasuredWidth(), infoLayout.getMeasuredHeight());

                                // ARGB_8888 keeps a transparent background wherever the layout
                                // draws nothing.
                                Bitmap infoBitmap = Bitmap.createBitmap(infoLayoutWidth, infoWidnowHeight, Bitmap.Config.ARGB_8888);
                                Canvas canvas = new Canvas(infoBitmap);
                                dummyInfoWindowLayout.draw(canvas);

                                mapViewLayout.removeView(dummyInfoWindowLayout);

                                MarkerOptionsWrapper labelMarkerOptions = new MarkerOptionsWrapper();
                                labelMarkerOptions.setPosition(peldeliaToGoogleLatLng(labelPickResult.getCoordinates()));
                                labelMarkerOptions.setZIndex(5);
                                labelMarkerOptions.setIcon(infoBitmap);

                                // addMarker may return -1, for example during a style change;
                                // getMarker then returns null and the camera stays where it is.
                                setLabelMarker(PeldeliaMapWrapper.this, addMarker(labelMarkerOptions));

                                MarkerWrapper markerWrapper = getMarker(getLabelMarker(PeldeliaMapWrapper.this));
                                if (markerWrapper != null)
                                    animateCamera(markerWrapper.getPosition(), MOVE_TO_MARKER_ANIMATION_DURATION, false, null, null);
                            }
                        }
                }
            }
        });

        // This listener does not zoom; it only marks scaling for 300 ms so the combined gesture
        // state covers the button zoom.
        mMap.setZoomInOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                mIsScaling = true;
                setCanUpdateCameraExt(!mIsPanning && !mIsFlinging && !mIsScaling
                        && !mIsRotating && !mIsShoving);

                new Handler().postDelayed(new Runnable()
                {
                    public void run()
                    {
                        mIsScaling = false;
                        setCanUpdateCameraExt(!mIsPanning && !mIsFlinging && !mIsScaling
                                && !mIsRotating && !mIsShoving);
                    }
                }, 300);
            }
        });

        // Same as the zoom-in listener, with the same 300 ms scaling window.
        mMap.setZoomOutOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                mIsScaling = true;
                setCanUpdateCameraExt(!mIsPanning && !mIsFlinging && !mIsScaling
                        && !mIsRotating && !mIsShoving);

                new Handler().postDelayed(new Runnable()
                {
                    public void run()
                    {
                        mIsScaling = false;
                        setCanUpdateCameraExt(!mIsPanning && !mIsFlinging && !mIsScaling
                                && !mIsRotating && !mIsShoving);
                    }
                }, 300);
            }
        });
    }

    /**
     * Uses the same callback object that requestLocationUpdates registers, so this removes exactly
     * that registration.
     */
    private void removeLocationUpdates()
    {
        if (mFusedLocationClient != null)
            mFusedLocationClient.removeLocationUpdates(mGoogleLocationCallback);
    }

    /**
     * Registers mGoogleLocationCallback with the current mLocationRequest; does nothing before
     * init creates the client.
     */
    @RequiresPermission(anyOf = { Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION })
    private void requestLocationUpdates()
    {
        if (mFusedLocationClient != null)
            mFusedLocationClient.requestLocationUpdates(mLocationRequest, mGoogleLocationCallback, null);
    }

    private void scheduleLocationAlarmManagerUpdate()
    {
        if (mAlarmManager != null)
        {
            // Fires about ALARM_MANAGER_UPDATE_PERIOD from now, even in doze. onEvent reschedules
            // it each time, so it repeats until stopLocationAlarmManagerUpdates cancels it.
            mAlarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis() + ALARM_MANAGER_UPDATE_PERIOD,
                    mLocationAlarmPendingIntent);
        }
    }

    // region Methods

    public static boolean isFlinging(PeldeliaMapWrapper mw)
    {
        // These static accessors reach the private fields and methods; the anonymous listeners in
        // initMap, init and updateMapType pass PeldeliaMapWrapper.this to them.
        return mw.mIsFlinging;
    }

    public static boolean isPanning(PeldeliaMapWrapper mw)
    {
        return mw.mIsPanning;
    }

    public static boolean isRotating(PeldeliaMapWrapper mw)
    {
        return mw.mIsRotating;
    }

    public static boolean isScaling(PeldeliaMapWrapper mw)
    {
        return mw.mIsScaling;
    }

    public static boolean isShoving(PeldeliaMapWrapper mw)
    {
        return mw.mIsShoving;
    }

    public static MapFragment getMapFragment(PeldeliaMapWrapper mw)
    {
        return mw.mMapFragment;
    }

    public static PeldeliaMap getMap(PeldeliaMapWrapper mw)
    {
        return mw.mMap;
    }

    public static void setMap(PeldeliaMapWrapper mw, PeldeliaMap map)
    {
        mw.mMap = map;
    }

    public static void setUpdatingMainMap(PeldeliaMapWrapper mw, boolean updatingMainMap)
    {
        // Changes only the flag; onStyleLoaded uses it to lift the block on marker and polyline
        // calls.
        mw.mIsUpdatingMainMap = updatingMainMap;
    }

    public static void setFlinging(PeldeliaMapWrapper mw, boolean flinging)
    {
        mw.mIsFlinging = flinging;
    }

    public static void setPanning(PeldeliaMapWrapper mw, boolean panning)
    {
        mw.mIsPanning = panning;
    }

    public static void setRotating(PeldeliaMapWrapper mw, boolean rotating)
    {
        mw.mIsRotating = rotating;
    }

    public static void setScaling(PeldeliaMapWrapper mw, boolean scaling)
    {
        mw.mIsScaling = scaling;
    }

    public static void setShoving(PeldeliaMapWrapper mw, boolean shoving)
    {
        mw.mIsShoving = shoving;
    }

    public static Location getCurrentLocation(PeldeliaMapWrapper mw)
    {
        return mw.mLocation;
    }

    public static void setCurrentLocation(PeldeliaMapWrapper mw, Location location)
    {
        mw.mLocation = location;
    }

    public static void setLabelMarker(PeldeliaMapWrapper mw, int markerId)
    {
        mw.mLabelMarker = markerId;
    }

    public static int getLabelMarker(PeldeliaMapWrapper mw)
    {
        return mw.mLabelMarker;
    }

    public static SimpleCallbackParam peekLocationChangedCallback(PeldeliaMapWrapper mw)
    {
        return mw.mLocationChangedCallback;
    }

    public static ConcurrentHashMap getMarkers(PeldeliaMapWrapper mw)
    {
        // Raw type; callers cast the values, as the marker pick listener does with
        // PeldeliaMarkerWrapper.
        return mw.mMarkers;
    }

    public static ConcurrentHashMap getPolylines(PeldeliaMapWrapper mw)
    {
        return mw.mPolylines;
    }

    public static PeldeliaMarkerWrapper getInfoWindowMarker(PeldeliaMapWrapper mw)
    {
        return mw.mInfoWindowMarker;
    }

    public static void invokeClearCustomPolylines(PeldeliaMapWrapper mw)
    {
        mw.clearCustomPolylines();
    }

    public static void invokeCreateMapGraphSelectionMarker(PeldeliaMapWrapper mw)
    {
        mw.createMapGraphSelectionMarker();
    }

    public static void callInitMap(PeldeliaMapWrapper mw)
    {
        // Runs initMap from the getMapAsync callback in init.
        mw.initMap();
    }

    @Override
    public int addMarker(MarkerOptionsWrapper markerOptions)
    {
        // Returns -1 without a map or during a style change; the same happens when the controller
        // gives no marker.
        if ((mMap == null) || (mIsUpdatingMainMap))
            return -1;

        // Adding marker to map
        com.peldelia.tangram.Marker peldeliaMarker = mMap.getMapController().addMarker();

        if (peldeliaMarker != null)
        {
            PeldeliaMarkerWrapper markerWrapper = new PeldeliaMarkerWrapper(peldeliaMarker,
                    markerOptions, mPeldeliaMarkerInfoWindowAdapter);

            // Lowest free key: with keys 0, 1 and 3 in use, the loop stops at 2, so keys freed by
            // removeMarker are handed out again.
            int markerKey = 0;
            ConcurrentHashMap<Integer, PeldeliaMarkerWrapper> markers = mMarkers;

            // Finding first free index in map
            while (markers.containsKey(markerKey))
                markerKey++;

            markers.put(markerKey, markerWrapper);

            // A render request shows the new marker without waiting for another camera change.
            mMap.getMapController().requestRender();

            return markerKey;
        }

        return -1;
    }

    @Override
    public int addPolyline(PolylineOptionsWrapper polylineOptions)
    {
        // Outline options and empty point lists are refused with -1, as are calls without a map or
        // during a style change.
        if ((mMap == null) || (mIsUpdatingMainMap) || polylineOptions.getOutline() ||
                (polylineOptions.getPoints().size() <= 0))
            return -1;

        // The key is chosen before the wrapper is built; a wrapper whose id is -1 is dropped, the
        // key stays free and -1 is returned.
        int polylineKey = 0;
        ConcurrentHashMap<Integer, PeldeliaPolylineWrapper> polylines = mPolylines;

        // Finding first free index in map
        while (polylines.containsKey(polylineKey))
            polylineKey++;

        PeldeliaPolylineWrapper polylineWrapper = new PeldeliaPolylineWrapper(mMap, polylineOptions);
        if (polylineWrapper.getId() > -1)
        {
            polylines.put(polylineKey, polylineWrapper);
            mMap.getMapController().requestRender();

            return polylineKey;
        }

        return -1;
    }

    @Override
    public void animateCamera(final com.google.android.gms.maps.model.CameraPosition googlePos, int duration,
                              boolean linearEasing, final SimpleCallback onFinishCallback, final SimpleCallback onCancelCallback)
    {
        if (mMap != null)
        {
            // The Google position is converted, adjusted by centerCameraPosition and eased to;
            // onFinish and onCancel forward to the optional callbacks.
            CameraPosition peldeliaPos = googleToPeldeliaCameraPosition(googlePos);

            peldeliaPos = mMap.centerCameraPosition(peldeliaPos);
            // A duration of USE_DEFAULT_DURATION selects DEFAULT_ANIMATION_DURATION. linearEasing
            // switches from cubic to linear easing.
            mMap.updateCameraPosition(peldeliaPos, getActivity(), (duration == USE_DEFAULT_DURATION ? DEFAULT_ANIMATION_DURATION : duration),
                    (linearEasing ? EaseType.LINEAR : DEFAULT_ANIMATION_EASETYPE), new MapController.CameraAnimationCallback()
                    {
                        @Override
                        public void onFinish()
                        {
                            if (onFinishCallback != null)
                                onFinishCallback.call();
                        }

                        @Override
                        public void onCancel()
                        {
                            if (onCancelCallback != null)
                                onCancelCallback.call();
                        }
                    });
        }
    }

    @Override
    public void animateCamera(LatLng target, int duration, boolean linearEasing, final SimpleCallback onFinishCallback,
                              final SimpleCallback onCancelCallback)
    {
        if (mMap != null)
        {
            CameraPosition peldeliaPos;

            // Only the target changes; zoom, tilt and rotation are copied from the current camera
            // in Peldelia units, with no round trip through Google units.
            peldeliaPos = mMap.getCameraPosition();

            CameraPosition newPeldeliaPos = new CameraPosition();
            newPeldeliaPos.latitude = target.latitude;
            newPeldeliaPos.longitude = target.longitude;
            newPeldeliaPos.rotation = peldeliaPos.rotation;
            newPeldeliaPos.tilt = peldeliaPos.tilt;
            newPeldeliaPos.zoom = peldeliaPos.zoom;

            newPeldeliaPos = mMap.centerCameraPosition(newPeldeliaPos);
            mMap.updateCameraPosition(newPeldeliaPos,getActivity(), (duration == USE_DEFAULT_DURATION ? DEFAULT_ANIMATION_DURATION : duration),
                    (linearEasing ? EaseType.LINEAR : DEFAULT_ANIMATION_EASETYPE), new MapController.CameraAnimationCallback()
                    {
                        @Override
                        public void onFinish()
                        {
                            if (onFinishCallback != null)
                                onFinishCallback.call();
                        }

                        @Override
                        public void onCancel()
                        {
                            if (onCancelCallback != null)
                                onCancelCallback.call();
                        }
                    });
        }
    }

    @Override
    public void animateCamera(LatLngBounds bounds, int mapViewWidth, int mapViewHeight, int padding, int duration,
                              boolean linearEasing, final SimpleCallback onFinishCallback, final SimpleCallback onCancelCallback)
    {
        // Fits the bounds into the map view. Without a map view the camera goes to the midpoint of
        // the bounds at zoom 1, with no rotation or tilt. With one, the zoom comes from the
        // visible area and the centre is shifted to allow for the inner layout padding and half
        // the padding.
        if (mMap == null)
            return;

        CameraPosition googleCameraPosition;

        // Despite its name this is a Peldelia CameraPosition; rotation and tilt of 0 mean the same
        // in both unit systems.
        googleCameraPosition = new CameraPosition();
        // The centre is the mean of the corners; latitudes 10 and 20 give 15.
        googleCameraPosition.latitude = (bounds.southwest.latitude + bounds.northeast.latitude) / 2;
        googleCameraPosition.longitude = (bounds.southwest.longitude + bounds.northeast.longitude) / 2;
        googleCameraPosition.zoom = 1.0f;
        googleCameraPosition.rotation = 0;
        googleCameraPosition.tilt = 0;

        MapView tangramMapView = (MapView) getMapView();
        if (tangramMapView != null)
        {
            int visibleMapViewHeight;
            int visibleMapViewWidth;
            DisplayMetrics dm = Util.getDisplayMetrics(getActivity());

            // The inner layout's top padding serves as the bottom allowance and, converted to dp,
            // as part of the centre shift.
            int paddingBottom = tangramMapView.getInnerLayout().getPaddingTop();

            googleCameraPosition.latitude = (bounds.southwest.latitude + bounds.northeast.latitude) / 2;
            googleCameraPosition.longitude = (bounds.southwest.longitude + bounds.northeast.longitude) / 2;

            // Padding is removed from both sides: a 1080 px width with padding 40 leaves 1000 px,
            // and a 1920 px height with padding 40 and 200 px inner padding leaves 1640 px.
            visibleMapViewWidth = mapViewWidth - padding * 2;
            visibleMapViewHeight = mapViewHeight - padding * 2 - paddingBottom;

            float zoom = Util.getBoundsZoomLevel(bounds.northeast, bounds.southwest,
                    visibleMapViewWidth, visibleMapViewHeight);
            // The fitted zoom is lowered by the square root of the screen density; density 4.0
            // removes 2 levels and density 2.0 about 1.41.
            googleCameraPosition.zoom = zoom - (float) Math.sqrt(dm.density);

            // Meters per dp at the new zoom turn the dp shift into a distance for
            // getLatLngMovedDown; padding/2 is integer division, so a padding of 25 adds 12.
            float metersPerDp = Util.getMetersPerDp(getActivity(), googleCameraPosition.latitude,
                    googleCameraPosition.zoom);
            float peldeliaSearchResultTabLayoutHeightDp = Util.pxToDp(dm, paddingBottom, false);
            LatLng shiftedGoogleLatLng = Util.getLatLngMovedDown(new LatLng(googleCameraPosition.latitude,
                    googleCameraPosition.longitude), 0, (peldeliaSearchResultTabLayoutHeightDp + padding/2) * metersPerDp);
            googleCameraPosition.latitude = shiftedGoogleLatLng.latitude;
            googleCameraPosition.longitude = shiftedGoogleLatLng.longitude;
        }

        // Unlike the other two overloads, the position goes to updateCameraPosition without a
        // centerCameraPosition step.
        mMap.updateCameraPosition(googleCameraPosition, getActivity(),
                (duration != USE_DEFAULT_DURATION ? duration : DEFAULT_ANIMATION_DURATION),
                (linearEasing ? EaseType.LINEAR : DEFAULT_ANIMATION_EASETYPE), new MapController.CameraAnimationCallback()
                {
                    @Override
                    public void onFinish()
                    {
                        if (onFinishCallback != null)
                            onFinishCallback.call();
                    }

                    @Override
                    public void onCancel()
                    {
                        if (onCancelCallback != null)
                            onCancelCallback.call();
                    }
                });
    }

    @Override
    public void cleanup()
    {
        // The map and fragment references are dropped before the base cleanup; afterwards isInited
        // returns false and most calls do nothing.
        mMap = null;
        mMapFragment = null;

        super.cleanup();
    }

    public void clearMap(boolean clear)
    {
        // With clear true, removes every stored marker and polyline and the library's pins, route
        // lines, route marker and search results from the renderer, skipping any item that throws.
        // updateMapType passes false after a style reload, which leaves the renderer objects
        // untouched.
        if (mMap != null)
        {
            if (clear)
            {
                if (mInfoWindowMarker != null)
                    hideInfoWindow();

                for (int i: mMarkers.keySet())
                    try {
                        mMap.getMapController().removeMarker(mMarkers.get(i).getMarker());
                    } catch (Exception ignored) {
                    }

                for (int i: mPolylines.keySet())
                    try {
                        mMap.removePolyline(mPolylines.get(i).getId(), mPolylines.get(i).getDynamic());
                    } catch (Exception ignored) {
                    }

                mMap.clearDroppedPins();
                mMap.clearRouteLine();
                mMap.clearRouteLocationMarker();
                mMap.clearRoutePins();
                mMap.clearSearchResults();
                mMap.clearTransitRouteLine();
            }

            // The tables and tracked keys are reset whatever clear is, so later lookups with old
            // keys miss instead of reaching stale wrappers.
            mLabelMarker = -1;
            mInfoWindowMarker = null;
            mMarkers.clear();
            mPolylines.clear();

            setOffTrackWarningLinePolyline(-1);
            setOffTrackWarningTextMarker(-1);
            setMapGraphSelectionMarker(-1);
            setPanoramioPhotoMarker(-1);

            clearCustomPolylineMapData();
        }
    }

    @Override
    public void deinit(boolean clear)
    {
        // Tears down listeners and map content, then switches fused location updates off when fine
        // location permission is granted.
        deinitMap(clear);

        if (RequestPermissionsWrapper.checkPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION))
        {
            requestLocationUpdates(false);
        }

        if (RequestPermissionsWrapper.checkPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION))
        {
            requestLocationUpdates(false);
        }
    }

    @Override
    public LatLng fromScreenLocation(Point point)
    {
        // Returns null without a map or when the screen point has no map coordinate.
        if (mMap != null)
        {
            PointF peldeliaPoint = new PointF(point.x, point.y);

            LngLat peldeliaLatLng = mMap.screenPositionToLngLat(peldeliaPoint);
            if (peldeliaLatLng != null)
                return PeldeliaMapWrapper.peldeliaToGoogleLatLng(peldeliaLatLng);
        }

        return null;
    }

    @Override
    public com.google.android.gms.maps.model.CameraPosition getCameraPosition()
    {
        if (mMap != null)
        {
            CameraPosition peldeliaPos = mMap.getCameraPosition();
            // Passes true as the second argument to centerCameraPosition, while the move and
            // animate paths use the one-argument form; tilt is then clamped during conversion.
            peldeliaPos = mMap.centerCameraPosition(peldeliaPos, true);

            return peldeliaToGoogleCameraPosition(peldeliaPos);
        }

        return null;
    }

    @Override
    @RequiresPermission(anyOf = { Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION })
    public void getLastLocation(SimpleCallbackParam<Location> onSuccessCallback)
    {
        // Asks the fused client for its cached fix and calls onSuccessCallback only for a location
        // that Util.isLocationValid accepts. A failed task makes getResult throw, which is
        // swallowed, so the callback is not called; nothing happens before init.
        if (mFusedLocationClient != null)
        {
            mFusedLocationClient.getLastLocation().addOnCompleteListener(new OnCompleteListener<Location>()
                {
                    @Override
                    public void onComplete(@NonNull Task<Location> task)
                    {
                        Location location = null;

                        try
                        {
                            location = task.getResult();
                        }
                        catch (Exception ignored)
                        {

                        }

                        if (Util.isLocationValid(location))
                            onSuccessCallback.call(location);
                    }
                });
        }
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

    @Override
    public boolean getMapMyLocationEnabled()
    {
        if (mMap != null)
            return mMap.isMyLocationEnabled();

        return false;
    }

    @Override
    public View getMapView()
    {
        if (mMapFragment != null)
            return mMapFragment.getView();

        return null;
    }

    @Override
    public MarkerWrapper getMarker(int markerKey)
    {
        // Returns null during a style change even for a key that exists.
        if ((mMap == null) || (mIsUpdatingMainMap))
            return null;

        if (mMarkers.containsKey(markerKey))
            return mMarkers.get(markerKey);

        return null;
    }

    public int getMarkerId(com.peldelia.tangram.Marker peldeliaMarker)
    {
        // Reverse lookup from a renderer marker to its key, scanning every entry with equals; -1
        // when none matches, as for the bubble marker.
        for (int markerId: mMarkers.keySet())
            if (mMarkers.get(markerId).getMarker().equals(peldeliaMarker))
                return markerId;

        return -1;
    }

    @Override
    public Rect getPadding()
    {
        return mPadding;
    }

    @Override
    public PolylineWrapper getPolyline(int polylineKey)
    {
        if ((mMap == null) || (mIsUpdatingMainMap))
            return null;

        if (mPolylines.containsKey(polylineKey))
            return mPolylines.get(polylineKey);

        return null;
    }

    public int getPolylineId(com.peldelia.tangram.Marker marker)
    {
        return -1;
    }

    @Override
    public boolean getVisibility()
    {
        // Asks the fragment for its visibility only while an activity is attached; otherwise
        // false.
        if (getActivity() != null)
        {
            return mMapFragment.isVisible();
        }

        return false;
    }

    @Override
    public void handleEventRxBus(Object o)
    {
        // Only LocationAlarmUpdate events are handled; any other object is ignored.
        if (o instanceof PeldeliaMapWrapperCommandEvent.LocationAlarmUpdate)
            onEvent((PeldeliaMapWrapperCommandEvent.LocationAlarmUpdate) o);
    }

    public void hideInfoWindow()
    {
        // Removes the bubble from the renderer and unlinks it from its parent, telling the parent
        // its window is hidden; the bubble has no key, so no entry in mMarkers changes.
        if (mMap != null)
        {
            if (mInfoWindowMarker != null)
            {
                if (mInfoWindowMarker.getParentMarkerWrapper() != null)
                {
                    mInfoWindowMarker.getParentMarkerWrapper().hideInfoWindow(false);
                    mInfoWindowMarker.getParentMarkerWrapper().setChildMarkerWrapper(null);
                }

                mMap.getMapController().removeMarker(mInfoWindowMarker.getMarker());

                mInfoWindowMarker = null;
            }
        }
    }

    @Override
    public void hideOffTrackWarning()
    {
        // Does nothing without a map or during a style change, leaving both keys as they were.
        if ((!isInited()) || (mIsUpdatingMainMap))
            return;

        int offTrackWarningLinePolylineKey = getOffTrackWarningLinePolyline();
        int offTrackWarningTextMarkerKey = getOffTrackWarningTextMarker();

        // Keys are reset to -1 before the removals, so isShowingOffTrackWarning reports false from
        // here on.
        setOffTrackWarningLinePolyline(-1);
        setOffTrackWarningTextMarker(-1);

        if (offTrackWarningLinePolylineKey > -1)
            removePolyline(offTrackWarningLinePolylineKey);
        if (offTrackWarningTextMarkerKey > -1)
            removeMarker(offTrackWarningTextMarkerKey);
    }

    @Override
    public void init(final SimpleCallback onFailedCallback, final SimpleCallback onSuccessCallback)
    {
        // Creates the location client and callback first, so location calls work even when the map
        // arrives later through getMapAsync.
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(getActivity());
        mGoogleLocationCallback = new GoogleLocationCallback();

        // The adapter is built before the map exists, so it is ready for the first addMarker call.
        mPeldeliaMarkerInfoWindowAdapter = new PeldeliaMarkerInfoWindowAdapter(getActivity(), this,
                getMapFragment(this).getView());

        // A map already set is initialised at once; otherwise getMapAsync delivers it with the app
        // locale, and a null map calls onFailedCallback instead.
        if (mMap != null)
        {
            initMap();

            if (onSuccessCallback != null)
                onSuccessCallback.call();
        }
        else
        {
            mMapFragment.getMapAsync(AppSettings.getInstance().getLocale(), new OnMapReadyCallback()
            {
                @Override
                public void onMapReady(PeldeliaMap map)
                {
                    setMap(PeldeliaMapWrapper.this, map);

                    if (getMap(PeldeliaMapWrapper.this) != null)
                    {
                        callInitMap(PeldeliaMapWrapper.this);

                        if (onSuccessCallback != null)
                            onSuccessCallback.call();
                    }
                    else
                    {
                        if (onFailedCallback != null)
                            onFailedCallback.call();
                    }
                }
            });
        }
    }

    @Override
    public boolean isInited()
    {
        return (mMap != null);
    }

    @Override
    public boolean isLightMap()
    {
        // Follows the selected offline style; with no style selected the result is false.
        OfflineMapStyle ms = AppSettings.getInstance().getOfflineMapStyle();

        if (ms != null)
            return ms.isLightMap();

        return false;
    }

    @Override
    public boolean isLocationValid()
    {
        return Util.isLocationValid(mLocation);
    }

    @Override
    public boolean isShowingOffTrackWarning()
    {
        // True while either off-track key is set and the map exists.
        return (isInited() && ((getOffTrackWarningLinePolyline() > -1) || (getOffTrackWarningTextMarker() > -1)));
    }

    public boolean isUpdatingMainMap()
    {
        return mIsUpdatingMainMap;
    }

    @Override
    public void makeScreenshot(final OnScreenshotReadyCallback onScreenshotReadyCallback)
    {
        // The bitmap arrives through the callback; without a map or controller the callback is
        // never called.
        if (mMap != null)
        {
            MapController mapController = mMap.getMapController();

            if (mapController != null)
            {
                mapController.captureFrame(new MapController.FrameCaptureCallback()
                {
                    @Override
                    public void onCaptured(Bitmap bitmap)
                    {
                        onScreenshotReadyCallback.onScreenshotReady(bitmap);
                    }
                }, false);
            }
        }
    }

    @Override
    public void moveCamera(com.google.android.gms.maps.model.CameraPosition googlePos)
    {
        if (mMap != null)
        {
            // Jumps without animation, after the same conversion and centerCameraPosition step as
            // animateCamera.
            CameraPosition peldeliaPos = googleToPeldeliaCameraPosition(googlePos);

            peldeliaPos = mMap.centerCameraPosition(peldeliaPos);
            mMap.updateCameraPosition(peldeliaPos);
        }
    }

    public void onEvent(PeldeliaMapWrapperCommandEvent.LocationAlarmUpdate event)
    {
        // While the activity is in the background and fine location is granted, the fused request
        // is removed and registered again.
        if (!((MainActivity) getActivity()).getIsActivityInForeground())
        {
            if (RequestPermissionsWrapper.checkPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION))
            {
                // Calls the private pair directly, bypassing the mLocationUpdatesEnabled check in
                // requestLocationUpdates(boolean).
                removeLocationUpdates();
                requestLocationUpdates();
            }
        }

        // Rescheduled whatever the foreground state, so the chain continues until
        // stopLocationAlarmManagerUpdates clears mAlarmManager.
        scheduleLocationAlarmManagerUpdate();
    }

    @Override
    public void onLowMemory()
    {
        // Forwards the low-memory signal to the renderer view inside the map view, when there is
        // one.
        MapView tangramMapView = (MapView) getMapView();
        if (tangramMapView != null)
            tangramMapView.getTangramMapView().onLowMemory();
    }

    @Override
    public void refreshCoordinatesViews()
    {
        if (AppSettings.getInstance().mShowCoordinates)
        {
            TextView textViewCoordinates = getActivity().findViewById(R.id.textViewCoordinates);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) textViewCoordinates.getLayoutParams();

            // Bit 4 of mShowMapButtons is the zoom-button bit used in refreshMapButtons; without
            // zoom buttons the coordinates take the _wo_zoom_buttons margin.
            if ((AppSettings.getInstance().mShowMapButtons & 4) > 0)
                params.rightMargin = getActivity().getResources().getDimensionPixelSize(R.dimen.mz_text_view_coordinates_margin_right);
            else
                params.rightMargin = getActivity().getResources().getDimensionPixelSize(R.dimen.mz_text_view_coordinates_margin_right_wo_zoom_buttons);

            // With the scale bar on, the view gets a fixed 50 dp height and the gm_ bottom margin;
            // otherwise it wraps its content.
            if (AppSettings.getInstance().mShowScaleBar)
            {
                params.height = Util.dpToPx(Util.getDisplayMetrics(getActivity()), 50, false);
                params.bottomMargin = getActivity().getResources().getDimensionPixelSize(R.dimen.gm_text_view_coordinates_margin_bottom);
            }
            else
            {
                params.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
                params.bottomMargin = getActivity().getResources().getDimensionPixelSize(R.dimen.mz_text_view_coordinates_margin_bottom_wo_scale_bar);
            }

            textViewCoordinates.setLayoutParams(params);
        }
    }

    @Override
    public void refreshMapButtons()
    {
        if (mMap != null)
        {
            // mShowMapButtons is a bit mask: 1 compass, 2 my-location, 4 zoom buttons. A value of
            // 5 shows compass and zoom and hides my-location.
            mMap.setCompassButtonEnabled((AppSettings.getInstance().mShowMapButtons & 1) > 0);
            mMap.setMyLocationButtonEnabled((AppSettings.getInstance().mShowMapButtons & 2) > 0);
            mMap.setZoomButtonsEnabled((AppSettings.getInstance().mShowMapButtons & 4) > 0);

            // The coordinate and scale-bar margins depend on the zoom-button bit, so they are
            // refreshed after the buttons change.
            refreshCoordinatesViews();
            refreshScaleBarViews();
        }
    }

    @Override
    public void refreshMapGestures()
    {
        if (mMap != null)
        {
            // Tap and double tap are always on and long press always off; mEnableMapGestures bits
            // select the rest: 1 rotate, 2 pan, 4 shove, 8 scale. A value of 10 enables pan and
            // scale only.
            mMap.getMapController().getTouchInput().setGestureEnabled(TouchInput.Gestures.TAP);
            mMap.getMapController().getTouchInput().setGestureEnabled(TouchInput.Gestures.DOUBLE_TAP);
            mMap.getMapController().getTouchInput().setGestureDisabled(TouchInput.Gestures.LONG_PRESS);

            if ((AppSettings.getInstance().mEnableMapGestures & 1) > 0)
                mMap.getMapController().getTouchInput().setGestureEnabled(TouchInput.Gestures.ROTATE);
            else
                mMap.getMapController().getTouchInput().setGestureDisabled(TouchInput.Gestures.ROTATE);

            if ((AppSettings.getInstance().mEnableMapGestures & 2) > 0)
                mMap.getMapController().getTouchInput().setGestureEnabled(TouchInput.Gestures.PAN);
            else
                mMap.getMapController().getTouchInput().setGestureDisabled(TouchInput.Gestures.PAN);

            if ((AppSettings.getInstance().mEnableMapGestures & 4) > 0)
                mMap.getMapController().getTouchInput().setGestureEnabled(TouchInput.Gestures.SHOVE);
            else
                mMap.getMapController().getTouchInput().setGestureDisabled(TouchInput.Gestures.SHOVE);

            if ((AppSettings.getInstance().mEnableMapGestures & 8) > 0)
                mMap.getMapController().getTouchInput().setGestureEnabled(TouchInput.Gestures.SCALE);
            else
                mMap.getMapController().getTouchInput().setGestureDisabled(TouchInput.Gestures.SCALE);
        }
    }

    @Override
    public void refreshScaleBarViews()
    {
        if (AppSettings.getInstance().mShowScaleBar)
        {
            TextView textViewScaleBar = getActivity().findViewById(R.id.textViewScaleBar);
            ImageView imageViewScaleBar = getActivity().findViewById(R.id.imageViewScaleBar);

            // Only right margins change, chosen by the zoom-button bit; nothing happens while the
            // scale bar is off.
            if ((AppSettings.getInstance().mShowMapButtons & 4) > 0)
            {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) textViewScaleBar.getLayoutParams();
                params.rightMargin = getActivity().getResources().getDimensionPixelSize(R.dimen.mz_text_view_scale_bar_margin_right);
                textViewScaleBar.setLayoutParams(params);

                RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) imageViewScaleBar.getLayoutParams();
                params2.rightMargin = getActivity().getResources().getDimensionPixelSize(R.dimen.mz_image_view_scale_bar_margin_right);
                imageViewScaleBar.setLayoutParams(params2);
            }
            else
            {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) textViewScaleBar.getLayoutParams();
                params.rightMargin = getActivity().getResources().getDimensionPixelSize(R.dimen.mz_text_view_scale_bar_margin_right_wo_zoom_buttons);
                textViewScaleBar.setLayoutParams(params);

                RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) imageViewScaleBar.getLayoutParams();
                params2.rightMargin = getActivity().getResources().getDimensionPixelSize(R.dimen.mz_image_view_scale_bar_margin_right_wo_zoom_buttons);
                imageViewScaleBar.setLayoutParams(params2);
            }
        }
    }

    public void removeCustomPolyline(int customPolylineKey)
    {
        // Works without the null-map and style-change checks of removePolyline, so it also runs
        // while mIsUpdatingMainMap is set, as when onStyleLoaded calls clearCustomPolylines; mMap
        // must be non-null.
        PeldeliaPolylineWrapper polylineWrapper = mPolylines.get(customPolylineKey);
        if (polylineWrapper != null)
        {
            mMap.removePolyline(polylineWrapper.getId(), polylineWrapper.getDynamic());
            mPolylines.remove(customPolylineKey);
        }
    }

    @Override
    public boolean removeMarker(int markerKey)
    {
        if ((mMap == null) || (mIsUpdatingMainMap))
            return false;

        if (mMarkers.containsKey(markerKey))
        {
            PeldeliaMarkerWrapper markerWrapper = mMarkers.get(markerKey);

            // A child with its own key is removed through this method; a child that is the current
            // bubble goes through hideInfoWindow; any other child is removed from the renderer
            // only.
            if (markerWrapper.getChildMarkerWrapper() != null)
            {
                int childMarkerKey = getMarkerId(markerWrapper.getChildMarkerWrapper().getMarker());

                if (childMarkerKey > -1)
                    removeMarker(childMarkerKey);
                else
                    if (markerWrapper.getChildMarkerWrapper() == mInfoWindowMarker)
                        hideInfoWindow();
                    else
                        mMap.getMapController().removeMarker(markerWrapper.getChildMarkerWrapper().getMarker());
            }

            mMap.getMapController().removeMarker(markerWrapper.getMarker());
            mMap.getMapController().requestRender();
            // The key is freed last, so addMarker may hand it out again.
            mMarkers.remove(markerKey);

            return true;
        }

        return false;
    }

    @Override
    public boolean removePolyline(int polylineKey)
    {
        // Returns false during a style change even when the key exists.
        if ((mMap == null) || (mIsUpdatingMainMap))
            return false;

        PeldeliaPolylineWrapper polylineWrapper = mPolylines.get(polylineKey);
        if (polylineWrapper != null)
        {
            mMap.removePolyline(polylineWrapper.getId(), polylineWrapper.getDynamic());
            mMap.getMapController().requestRender();
            mPolylines.remove(polylineKey);

            return true;
        }

        return false;
    }

    @Override
    @RequiresPermission(anyOf = { Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION })
    public void requestLocationUpdates(boolean onOff)
    {
        AppCompatActivity activity = getActivity();

        // Only a change of state reaches the fused client; switching on while on, or off while
        // off, keeps the flag and does nothing more. Without an activity or fine location
        // permission the flag is left unchanged.
        if (activity != null)
            if (RequestPermissionsWrapper.checkPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION))
            {
                if (onOff)
                {
                    if (!mLocationUpdatesEnabled)
                        requestLocationUpdates();
                }
                else
                {
                    if (mLocationUpdatesEnabled)
                        removeLocationUpdates();
                }

                mLocationUpdatesEnabled = onOff;
            }
    }

    @Override
    public void setLocationChangedCallback(SimpleCallbackParam<Location> locationChangedCallback)
    {
        // Ignored entirely while mMap is null, so the callback is not stored before the map
        // exists.
        if (mMap != null)
        {
            mLocationChangedCallback = locationChangedCallback;
            // Continuous my-location runs exactly while a callback is set, and a new callback
            // deactivates the button.
            mMap.setMyLocationContinuous((mLocationChangedCallback != null));

            if (mLocationChangedCallback != null)
                mMap.setMyLocationButtonActivated(false);

            // The request is rebuilt so its interval matches the new callback state.
            if (RequestPermissionsWrapper.checkPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION))
                updateLocationRequest();
        }
    }

    @Override
    @RequiresPermission(anyOf = { Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION })
    public void setMapMyLocationEnabled(boolean enabled)
    {
        if (mMap != null)
        {
            mMap.setMyLocationEnabled(enabled);

            // The my-location button follows only when bit 2 of mShowMapButtons is set.
            if ((AppSettings.getInstance().mShowMapButtons & 2) > 0)
                mMap.setMyLocationButtonEnabled(enabled);
        }
    }

    @Override
    public void setPadding(Rect padding)
    {
        MapView tangramMapView;

        // Stores the padding only when the map and its view exist; it is applied to the inner
        // layout and copied as margins onto the crosshair layout, so the crosshair covers the same
        // padded area.
        if (mMap != null)
        {
            tangramMapView = (MapView) getMapView();

            if ((tangramMapView != null))
            {
                mPadding = padding;
                View innerLayout = tangramMapView.getInnerLayout();
                innerLayout.setPadding(mPadding.left, mPadding.top, mPadding.right, mPadding.bottom);

                RelativeLayout crosshairLayout = getActivity().findViewById(R.id.relativeLayoutCrosshair);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) crosshairLayout.getLayoutParams();
                params.topMargin = mPadding.top;
                params.bottomMargin = mPadding.bottom;
                params.leftMargin = mPadding.left;
                params.rightMargin = mPadding.right;
                crosshairLayout.setLayoutParams(params);
            }
        }
    }

    @Override
    public void setVisibility(boolean visible)
    {
        if (getActivity() != null)
        {
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

            // Uses an ordinary commit, so the show or hide happens after this call returns.
            if (visible)
                fragmentManager.beginTransaction().show(mMapFragment).commit();
            else
                fragmentManager.beginTransaction().hide(mMapFragment).commit();
        }
    }

    public void showInfoWindow(PeldeliaMarkerWrapper parentMarkerWrapper, Bitmap infoWindowBitmap)
    {
        if (mMap != null)
        {
            // Any previous bubble is removed from the renderer before the new one is made, so only
            // one bubble is on the map.
            if (mInfoWindowMarker != null)
                mMap.getMapController().removeMarker(mInfoWindowMarker.getMarker());

            // The offset works out to yOffset times the parent's vertical anchor: a 48 px marker
            // at density 2 gives 48 + 6 = 54, so anchor 1.0 gives 54 and anchor 0.5 gives 27.
            int infoWindowRadius = parentMarkerWrapper.getHeight();
            int yOffset = infoWindowRadius + Util.dpToPx(Util.getDisplayMetrics(getActivity()), DEFAULT_MARKER_INFO_WINDOW_Y_OFFSET_DP, false);

            MarkerOptionsWrapper infoWindowMarkerOptions = new MarkerOptionsWrapper();
            infoWindowMarkerOptions.setPosition(parentMarkerWrapper.getPosition());
            infoWindowMarkerOptions.setTitle(parentMarkerWrapper.getTitle());
            infoWindowMarkerOptions.setZIndex(5);
            infoWindowMarkerOptions.setOffset(0, (int) (yOffset - yOffset * (1.0f - parentMarkerWrapper.getAnchorV())));
            infoWindowMarkerOptions.setIcon(infoWindowBitmap);
            infoWindowMarkerOptions.setFlat(false);

            // The bubble has no info-window adapter and is not added to mMarkers; the two-way link
            // lets removeMarker and hideInfoWindow find each side.
            mInfoWindowMarker = new PeldeliaMarkerWrapper(mMap.getMapController().addMarker(), infoWindowMarkerOptions, null);

            mInfoWindowMarker.setParentMarkerWrapper(parentMarkerWrapper);
            parentMarkerWrapper.setChildMarkerWrapper(mInfoWindowMarker);

            mInfoWindowMarker.getParentMarkerWrapper().showInfoWindow(false);
        }
    }

    @Override
    public void showOffTrackWarning(int colorFrom, LatLng latLngFrom, LatLng latLngTo)
    {
        // Any warning already shown is removed first; nothing new is drawn without a map or during
        // a style change.
        if (isShowingOffTrackWarning())
            hideOffTrackWarning();

        if (!isInited() || mIsUpdatingMainMap)
            return;

        DisplayMetrics dm = Util.getDisplayMetrics(getActivity());
        float distance;
        float distanceRounded;
        String distanceString;
        Bitmap textMarkerBitmap;
        int textColor = AppSettings.getInstance().getColor(isLightMap() ? R.attr.off_track_warning_text_light_map : R.attr.off_track_warning_text);
        int strokeColor = AppSettings.getInstance().getColor(isLightMap() ? R.attr.off_track_warning_stroke_light_map : R.attr.off_track_warning_stroke);
        // Line width is the track width setting converted from dp to pixels; the line is dashed,
        // unclickable and drawn in colorFrom.
        int lineThickness = Util.dpToPx(dm, AppSettings.getInstance().mTrackWidth);

        // Generating and showing polyline to line
        PolylineOptionsWrapper polylineOptions = new PolylineOptionsWrapper();
        polylineOptions.setWidth(lineThickness);
        polylineOptions.setZIndex(PolylineWrapper.ZINDEX_OFF_TRACK_WARNING_POLYLINE);
        polylineOptions.setClickable(false);
        polylineOptions.getPoints().add(latLngFrom);
        polylineOptions.getPoints().add(latLngTo);
        polylineOptions.setColor(colorFrom);
        polylineOptions.setDash(true);

        setOffTrackWarningLinePolyline(addPolyline(polylineOptions));

        // Generating and showing text marker with distance between two points
        distance = Util.distance(latLngFrom, latLngTo);
        distanceRounded = Unit.convertMetersToCurrentDistanceUnits(distance);

        distanceString = Unit.formatDistance(distanceRounded, distance, true, true);
        textMarkerBitmap = MapMarker.getDistanceTextMarkerBitmap(distanceString, textColor, strokeColor);

        MarkerOptionsWrapper markerOptions = new MarkerOptionsWrapper();
        markerOptions.setTitle("");
        markerOptions.setSnippet("");
        markerOptions.setPosition(latLngTo);
        markerOptions.setZIndex(5);
        markerOptions.setIcon(textMarkerBitmap);
        // A vertical anchor of 1.75 puts latLngTo 1.75 bitmap heights below the bitmap's top, so
        // the label sits three quarters of its height above the point.
        markerOptions.setAnchor(0.5f, 1.75f);

        // Either key can be -1 if its add was refused; isShowingOffTrackWarning checks each on its
        // own.
        setOffTrackWarningTextMarker(addMarker(markerOptions));
    }

    @Override
    public void startLocationAlarmManagerUpdates()
    {
        // Starts only while location updates are on. A running alarm is cancelled first, then a
        // broadcast PendingIntent for LocationAlarmReceiver with request code 0 is made and the
        // first alarm scheduled; onEvent schedules the later ones.
        if (mLocationUpdatesEnabled)
        {
            if (mAlarmManager != null)
                stopLocationAlarmManagerUpdates();

            mAlarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
            Intent alarmIntent = new Intent(getActivity(), LocationAlarmReceiver.class);

            mLocationAlarmPendingIntent = PendingIntent.getBroadcast(getActivity(), 0,
                    alarmIntent, PendingIntent.FLAG_IMMUTABLE);

            scheduleLocationAlarmManagerUpdate();
        }
    }

    @Override
    public void stopCameraAnimation()
    {
        // Cancels any camera easing; the gesture move callbacks call this from new threads.
        if (mMap != null)
            mMap.cancelEasing();
    }

    @Override
    public void stopLocationAlarmManagerUpdates()
    {
        // Cancelling the alarm and clearing both fields stops onEvent from scheduling another one.
        if (mAlarmManager != null)
            mAlarmManager.cancel(mLocationAlarmPendingIntent);

        mAlarmManager = null;
        mLocationAlarmPendingIntent = null;
    }

    @Override
    public Point toScreenLocation(LatLng latLng)
    {
        // Returns null without a map; screen coordinates are truncated to int, so 10.9 becomes 10.
        if (mMap != null)
        {
            PointF peldeliaPoint;
            LngLat peldeliaLatLng = googleToPeldeliaLatLng(latLng);

            peldeliaPoint = mMap.lngLatToScreenPosition(peldeliaLatLng);

            return new Point((int) peldeliaPoint.x, (int) peldeliaPoint.y);
        }

        return null;
    }

    @Override
    public void updateLocationRequest()
    {
        // The off call clears mLocationUpdatesEnabled; without it the on call below would see the
        // flag set and skip registering the new request. This also turns updates on when they were
        // off.
        if (RequestPermissionsWrapper.checkPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION))
        {
            requestLocationUpdates(false);

            // With a location-changed callback the interval, minimum interval and maximum delay
            // are all 200 ms, otherwise 2000 ms; the 2 m displacement is the same either way.
            mLocationRequest =
                    new LocationRequest.Builder(LocationRequest.PRIORITY_HIGH_ACCURACY,
                            (mLocationChangedCallback != null ? LOCATION_UPDATE_LOCATION_CHANGED_CALLBACK_INTERVAL : LOCATION_UPDATE_DEFAULT_INTERVAL))
                            .setWaitForAccurateLocation(true)
                            .setMinUpdateIntervalMillis(mLocationChangedCallback != null ? LOCATION_UPDATE_LOCATION_CHANGED_CALLBACK_INTERVAL : LOCATION_UPDATE_DEFAULT_INTERVAL)
                            .setMaxUpdateDelayMillis(mLocationChangedCallback != null ? LOCATION_UPDATE_LOCATION_CHANGED_CALLBACK_INTERVAL : LOCATION_UPDATE_DEFAULT_INTERVAL)
                            .setMinUpdateDistanceMeters(LOCATION_UPDATE_SMALLEST_DISPLACEMENT)
                            .build();

            requestLocationUpdates(true);
        }
    }

    @Override
    public void updateMapType(boolean offlineMap, boolean forceReload, boolean saveCameraPosition, final SimpleCallback beforeUpdateMapCallback,
                              final SimpleCallback mapUpdatedCallback, final SimpleCallback afterUpdateMapCallback)
    {
        // Only an offline map with a selected style is applied here: the update flag is raised,
        // data sources and overlays are set, the style loads asynchronously, and the overlay views
        // are recoloured and relabelled right away.
        if (mMap != null)
            if (offlineMap)
            {
                OfflineMapStyle offlineMapStyle = AppSettings.getInstance().getOfflineMapStyle();

                if (offlineMapStyle != null)
                {
                    mIsUpdatingMainMap = true;
                    ArrayList<PeldeliaMap.DataSource> dataSources = new ArrayList<>();

                    // Non-raster styles read the downloaded vector, normal and contour databases;
                    // raster styles use the single mRasterPath from the style.
                    if (offlineMapStyle.getOfflineMapStyleType() != OfflineMapStyleType.RASTER)
                    {
                        ArrayList<File> vectorDbs = FileSystemBase.getOfflineMapsDownloadedDbs(getActivity(), OfflineMapDataType.VECTOR);
                        ArrayList<File> normalDbs = FileSystemBase.getOfflineMapsDownloadedDbs(getActivity(), OfflineMapDataType.NORMAL);
                        ArrayList<File> contourDbs = FileSystemBase.getOfflineMapsDownloadedDbs(getActivity(), OfflineMapDataType.CONTOURS);

                        if (vectorDbs.size() > 0)
                        {
                            PeldeliaMap.DataSource ds = new PeldeliaMap.DataSource();
                            ds.name = VECTOR_DATASOURCE_NAME;
                            ds.path = "[";
                            for (int i = 0; i < vectorDbs.size(); i++)
                            {
                                File file = vectorDbs.get(i);
                                ds.path += "file://" + file.getAbsolutePath() + ((i < vectorDbs.size() - 1) ? ", " : "");
                            }
                            ds.path += "]";

                            // The vector source is always enabled; normal and contour sources are
                            // added whenever files exist and the style supports them, enabled from
                            // the style's mNormal and mContours.
                            ds.enabled = true;
                            dataSources.add(ds);
                        }

                        if ((normalDbs.size() > 0) && offlineMapStyle.hasNormal())
                        {
                            PeldeliaMap.DataSource ds = new PeldeliaMap.DataSource();
                            ds.name = NORMAL_DATASOURCE_NAME;
                            ds.path = "[";
                            for (int i = 0; i < normalDbs.size(); i++)
                            {
                                File file = normalDbs.get(i);
                                ds.path += "file://" + file.getAbsolutePath() + ((i < normalDbs.size() - 1) ? ", " : "");
                            }
                            ds.path += "]";

                            ds.enabled = offlineMapStyle.mNormal;
                            dataSources.add(ds);
                        }

                        if ((contourDbs.size() > 0) && offlineMapStyle.hasContours())
                        {
                            PeldeliaMap.DataSource ds = new PeldeliaMap.DataSource();
                            ds.name = CONTOURS_DATASOURCE_NAME;
                            ds.path = "[";
                            for (int i = 0; i < contourDbs.size(); i++)
                            {
                                File file = contourDbs.get(i);
                                ds.path += "file://" + file.getAbsolutePath() + ((i < contourDbs.size() - 1) ? ", " : "");
                            }
                            ds.path += "]";

                            ds.enabled = offlineMapStyle.mContours;
                            dataSources.add(ds);
                        }
                    }
                    else
                    {
                        PeldeliaMap.DataSource ds = new PeldeliaMap.DataSource();
                        ds.name = RASTER_DATASOURCE_NAME;
                        ds.path = "[" + offlineMapStyle.mRasterPath + "]";

                        ds.enabled = true;
                        dataSources.add(ds);
                    }

                    // The seventh argument is true when elevation units are feet.
                    mMap.setOverlaysEnabled(offlineMapStyle.mBuildingExtrude, offlineMapStyle.mTransitOverlay,
                            offlineMapStyle.mBikeOverlay, offlineMapStyle.mPathOverlay,
                            offlineMapStyle.mBikeLines, offlineMapStyle.mHikeWaymarked,
                            (AppSettings.getInstance().mElevationUnits == ElevationUnits.FEETS), false);

                    mMap.setDataSources(dataSources, false);

                    mMap.setStyleAsync(offlineMapStyle.getMapStyle(), new OnStyleLoadedListener()
                    {
                        @Override
                        public void onStyleLoaded()
                        {
                            // Order matters: custom polylines are removed while their keys still
                            // resolve in mPolylines, clearMap(false) then empties the tables, and
                            // the update flag is lowered before the selection marker and custom
                            // polyline data are recreated, since addMarker and addPolyline return
                            // -1 while it is set.
                            invokeClearCustomPolylines(PeldeliaMapWrapper.this);
                            clearMap(false);
                            setUpdatingMainMap(PeldeliaMapWrapper.this, false);
                            invokeCreateMapGraphSelectionMarker(PeldeliaMapWrapper.this);
                            updateCustomPolylineMapData();
                            selectCustomPolylineMarker(mCustomPolylineSelectedIdx);

                            if (afterUpdateMapCallback != null)
                            {
                                // The callback runs AFTER_UPDATE_CALLBACK_DELAY, 250 ms, after the
                                // style has loaded.
                                new Handler().postDelayed(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        afterUpdateMapCallback.call();
                                    }
                                }, AFTER_UPDATE_CALLBACK_DELAY);
                            }
                        }
                    });

                    // The weather legend is regenerated and shown, or hidden, as the activity
                    // decides; this only happens when the host is MainActivity.
                    if (getActivity() instanceof MainActivity)
                    {
                        if (((MainActivity) getActivity()).canShowOpenWeatherMapLegend())
                        {
                            ((MainActivity) getActivity()).generateOpenWeatherMapLegend();
                            ((MainActivity) getActivity()).showOpenWeatherMapLegend();
                        }
                        else
                        {
                            ((MainActivity) getActivity()).hideOpenWeatherMapLegend();
                        }
                    }

                    // Recolor map section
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

                    // Light styles get the _light_map color attributes and scale bar drawable; all
                    // other styles get the default ones.
                    if (offlineMapStyle.isLightMap())
                    {
                        gaugeViewSpeed.setDividerColor(AppSettings.getInstance().getColor(R.attr.speed_text_light_map));
                        textViewRotateMap.setTextColor(AppSettings.getInstance().getColor(R.attr.speed_text_light_map));
                        textViewRotateMap.setShadowLayer(5, 0, 0, AppSettings.getInstance().getColor(R.attr.speed_shadow_light_map));
                        textViewSpeed.setTextColor(AppSettings.getInstance().getColor(R.attr.speed_text_light_map));
                        textViewSpeed.setStrokeColor(AppSettings.getInstance().getColor(R.attr.speed_stroke_light_map));
                        textViewSpeedUnit.setTextColor(AppSettings.getInstance().getColor(R.attr.speed_text_light_map));
                        textViewSpeedUnit.setStrokeColor(AppSettings.getInstance().getColor(R.attr.speed_stroke_light_map));
                        textViewElevation.setTextColor(AppSettings.getInstance().getColor(R.attr.speed_text_light_map));
                        textViewElevation.setShadowLayer(5, 0, 0, AppSettings.getInstance().getColor(R.attr.speed_shadow_light_map));
                        textViewCrosshairTitle.setTextColor(AppSettings.getInstance().getColor(R.attr.crosshair_title_text_light_map));
                        textViewCrosshairTitle.setShadowLayer(5, 0, 0, AppSettings.getInstance().getColor(R.attr.crosshair_title_shadow_light_map));
                        textViewCoordinates.setTextColor(AppSettings.getInstance().getColor(R.attr.coordinates_text_light_map));
                        textViewCoordinates.setShadowLayer(5, 0, 0, AppSettings.getInstance().getColor(R.attr.coordinates_shadow_light_map));
                        textViewScaleBar.setTextColor(AppSettings.getInstance().getColor(R.attr.scale_bar_text_light_map));
                        textViewScaleBar.setShadowLayer(5, 0, 0, AppSettings.getInstance().getColor(R.attr.scale_bar_shadow_light_map));
                        imageViewScaleBar.setBackgroundResource(R.drawable.scale_bar_light_map);
                    }
                    else
                    {
                        gaugeViewSpeed.setDividerColor(AppSettings.getInstance().getColor(R.attr.speed_text));
                        textViewRotateMap.setTextColor(AppSettings.getInstance().getColor(R.attr.speed_text));
                        textViewRotateMap.setShadowLayer(5, 0, 0, AppSettings.getInstance().getColor(R.attr.speed_shadow));
                        textViewSpeed.setTextColor(AppSettings.getInstance().getColor(R.attr.speed_text));
                        textViewSpeed.setStrokeColor(AppSettings.getInstance().getColor(R.attr.speed_stroke));
                        textViewSpeedUnit.setTextColor(AppSettings.getInstance().getColor(R.attr.speed_text));
                        textViewSpeedUnit.setStrokeColor(AppSettings.getInstance().getColor(R.attr.speed_stroke));
                        textViewElevation.setTextColor(AppSettings.getInstance().getColor(R.attr.speed_text));
                        textViewElevation.setShadowLayer(5, 0, 0, AppSettings.getInstance().getColor(R.attr.speed_shadow));
                        textViewCrosshairTitle.setTextColor(AppSettings.getInstance().getColor(R.attr.crosshair_title_text));
                        textViewCrosshairTitle.setShadowLayer(5, 0, 0, AppSettings.getInstance().getColor(R.attr.crosshair_title_shadow));
                        textViewCoordinates.setTextColor(AppSettings.getInstance().getColor(R.attr.coordinates_text));
                        textViewCoordinates.setShadowLayer(5, 0, 0, AppSettings.getInstance().getColor(R.attr.coordinates_shadow));
                        textViewScaleBar.setTextColor(AppSettings.getInstance().getColor(R.attr.scale_bar_text));
                        textViewScaleBar.setShadowLayer(5, 0, 0, AppSettings.getInstance().getColor(R.attr.scale_bar_shadow));
                        imageViewScaleBar.setBackgroundResource(R.drawable.scale_bar);
                    }

                    // Tapping the license text opens a links dialog with the four entries of
                    // licenseUrls.
                    textViewMapLicense.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            String[] licenseUrls = new String[4];

                            licenseUrls[0] = "https://peldelia.com/rights";
                            licenseUrls[1] = "https://www.openstreetmap.org/about";
                            licenseUrls[2] = "https://peldelia.com/rights/#services-and-data-sources";
                            licenseUrls[3] = "https://www.openstreetmap.org/fixthemap";

                            Dialog.showLinksDialog(getActivity(), licenseUrls);
                        }
                    });

                    // Underline some text
                    String text = getActivity().getString(R.string.other_peldelia_map_openstreetmap_attribution);
                    // The underline and color spans use fixed character offsets into the
                    // attribution string, all colored with link_text_dark; setSpan throws if the
                    // string is shorter than the last end offset, so the offsets must change with
                    // the string.
                    SpannableString spanString = new SpannableString(text);
                    spanString.setSpan(new UnderlineSpan(), 2, 8, 0);
                    spanString.setSpan(new UnderlineSpan(), 12, 25, 0);
                    spanString.setSpan(new UnderlineSpan(), 44, 50, 0);
                    spanString.setSpan(new UnderlineSpan(), 52, 63, 0);

                    spanString.setSpan(new ForegroundColorSpan(AppSettings.getInstance().getColor(R.attr.link_text_dark)),
                            2, 8, 0);
                    spanString.setSpan(new ForegroundColorSpan(AppSettings.getInstance().getColor(R.attr.link_text_dark)),
                            12, 25, 0);
                    spanString.setSpan(new ForegroundColorSpan(AppSettings.getInstance().getColor(R.attr.link_text_dark)),
                            44, 50, 0);
                    spanString.setSpan(new ForegroundColorSpan(AppSettings.getInstance().getColor(R.attr.link_text_dark)),
                            52, 63, 0);

                    textViewMapLicense.setText(spanString);

                    // The license image is hidden while an offline style is shown.
                    imageViewMapLicense.setVisibility(View.GONE);

                    // Records the active offline style id as a Crashlytics custom key, so crash
                    // reports show which style was loaded.
                    FirebaseCrashlytics.getInstance().setCustomKey("offline_map", AppSettings.getInstance().mOfflineMapStyleId);

                    // Returning here leaves afterUpdateMapCallback to onStyleLoaded instead of the
                    // synchronous call below.
                    return;
                }
            }

        // Reached without a map, for an online map, or when no offline style is selected; the
        // callback then runs at once.
        if (afterUpdateMapCallback != null)
            afterUpdateMapCallback.call();
    }

    // endregion
}
