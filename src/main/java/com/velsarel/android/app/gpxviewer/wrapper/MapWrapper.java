/*
 * Abstract base for the app's map back ends: it declares the camera, location, marker, polyline,
 * off-track warning, screenshot and refresh operations that a concrete map implements, and it
 * keeps state they share. That state includes the activity, held weakly, the pan and scale
 * listeners, padding, two camera-update flags, the drawing and last clicked track indexes, graph
 * display data, and int ids of special markers and polylines, which start at -1. Construction
 * subscribes to the app RxBus's plain and sticky streams, both delivered on the main thread to the
 * subclass's handleEventRxBus; cleanup disposes those subscriptions and drops the activity
 * reference.
 */
package com.velsarel.android.app.gpxviewer.wrapper;

import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.view.View;

import androidx.annotation.RequiresPermission;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.velsarel.android.app.gpxviewer.MainApplication;
import com.velsarel.android.app.gpxviewer.activity.MainActivity;
import com.velsarel.android.app.gpxviewer.callback.OnPanListener;
import com.velsarel.android.app.gpxviewer.callback.OnScaleListener;
import com.velsarel.android.app.gpxviewer.callback.OnScreenshotReadyCallback;
import com.velsarel.android.app.gpxviewer.callback.SimpleCallback;
import com.velsarel.android.app.gpxviewer.callback.SimpleCallbackParam;
import com.velsarel.android.app.gpxviewer.model.GlobalTracksFilesIndex;
import com.velsarel.android.app.gpxviewer.model.Track;
import com.velsarel.android.app.gpxviewer.util.Graph;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.lang.ref.WeakReference;

/**
 * Generic wrapper class which provides an abstraction layer over map components.
 */
public abstract class MapWrapper extends MapBaseWrapper {

    // Duration of camera move animation constants
    public static final int ALARM_MANAGER_UPDATE_PERIOD = 10 * 1000; // 10s
    public static final int USE_DEFAULT_DURATION = -1;
    public static final int KEYBOARD_MOVE_ANIMATION_DURATION_MILLIS = 50;
    public static final int KEYBOARD_ZOOM_ANIMATION_DURATION_MILLIS = 100;
    public static final int VOLUME_BUTTON_ZOOM_ANIMATION_DURATION_MILLIS = 300;
    public static final int MOVE_TO_MARKER_ANIMATION_DURATION = 300;

    // Composite disposables of RxJava Disposable objects returned by Consumer objects
    private final CompositeDisposable mCompositeDisposable = new CompositeDisposable();

    /**
     * A weak reference, so this wrapper does not keep the activity from being garbage collected;
     * getActivity returns null once the activity is collected or after cleanup.
     */
    private WeakReference<AppCompatActivity> mActivity = null;

    // Listeners
    protected OnPanListener mOnPanListener = null;
    /**
     * Both listeners stay null until assigned, and until then callOnPanListener and
     * callOnScaleListener do nothing.
     */
    protected OnScaleListener mOnScaleListener = null;

    // MapView padding
    protected Rect mPadding = new Rect(0, 0, 0, 0);

    // Camera
    protected boolean mCanUpdateCamera = true;
    /**
     * The two camera-update flags are stored separately; when either setter switches its flag to
     * true, it re-enables the update-camera cooldown of MainActivity's follow-GPS callback.
     */
    protected boolean mCanUpdateCameraExt = true;

    // Location
    protected boolean mMyLocationEnabled = false;

    /**
     * These track indexes stay null until a caller sets them through the matching setters.
     */
    protected GlobalTracksFilesIndex mDrawingTrack = null;
    protected GlobalTracksFilesIndex mLastClickedTrack = null;
    protected GlobalTracksFilesIndex mLastClickedWaypoint = null;

    // Polyline and marker of the off track warning
    protected int mOffTrackWarningLinePolyline = -1;
    /**
     * Map object ids are kept as ints, with -1 before any is assigned; this class only stores and
     * returns them.
     */
    protected int mOffTrackWarningTextMarker = -1;

    // Marker that indicates a position of a selected/highlighted vertex in elevation graph
    protected int mMapGraphSelectionMarker = -1;

    // Marker that shows a location of a Panoramio photo
    protected int mPanoramioPhotoMarker = -1;

    // Optional extras params
    protected boolean mAnimatingCameraGraph = false;
    /**
     * Elevation graph state, null until set; this class only stores and returns it.
     */
    protected Track mShowingGraphTrack = null;
    protected Graph.GraphData mShowingGraphData = null;

    ///////////////////////////////////////////////////////////////////////////
    // Constructor
    ///////////////////////////////////////////////////////////////////////////

    public MapWrapper(AppCompatActivity activity) {
        // Java runs the superclass constructor before the next line, so anything the
        // MapBaseWrapper constructor reaches through the overridden getActivity sees null.
        super(activity);
        mActivity = new WeakReference<>(activity);

        // Subscription happens last, once the activity reference exists; since emissions start on
        // an io thread and are re-delivered on the main thread, handleEventRxBus is not invoked
        // synchronously inside this constructor.
        subscribeRxBus();
    }

    ///////////////////////////////////////////////////////////////////////////
    // Public methods
    ///////////////////////////////////////////////////////////////////////////

    public abstract void animateCamera(CameraPosition position, int durationMs, boolean useCallback, SimpleCallback onStart, SimpleCallback onEnd);
    public abstract void animateCamera(LatLng position, int durationMs, boolean useCallback, SimpleCallback onStart, SimpleCallback onEnd);
    public abstract void animateCamera(LatLngBounds bounds, int padding, int padL, int padT, int padR, boolean useCallback, SimpleCallback onStart, SimpleCallback onEnd);

    public abstract LatLng fromScreenLocation(Point point);

    public abstract CameraPosition getCameraPosition();
    public abstract Location getLocation();
    public abstract SimpleCallbackParam<Location> getLocationChangedCallback();
    /**
     * Markers and polylines are addressed by int ids, the same kind that addMarker/addPolyline
     * return and removeMarker/removePolyline take.
     */
    public abstract MarkerWrapper getMarker(int id);
    public abstract boolean getMapMyLocationEnabled();
    public abstract PolylineWrapper getPolyline(int id);
    public abstract Rect getPadding();
    public abstract View getMapView();
    public abstract boolean getVisibility();
    public abstract boolean getLocationUpdatesEnabled();

    // Used to work with Location API
    @RequiresPermission(anyOf = {"android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"})
    public abstract void getLastLocation(final SimpleCallbackParam<Location> onSuccess);

    public void callOnPanListener() {
        // Without a listener the call does nothing; with one, onPanAsync is called.
        if (mOnPanListener != null) {
            mOnPanListener.onPanAsync();
        }
    }

    public void callOnScaleListener() {
        if (mOnScaleListener != null) {
            mOnScaleListener.onScaleAsync();
        }
    }

    /**
     * Removes RxBus subscriptions and the reference to the activity.
     */
    public void cleanup() {
        // Subscriptions are disposed before the activity is dropped, so no further bus event is
        // handled once getActivity starts returning null.
        unsubscribeRxBus();

        mActivity.clear();
        mActivity = null;
    }

    @Override
    public AppCompatActivity getActivity() {
        // Returns null after cleanup or once the activity is collected, so every caller must
        // check; instanceof tests on the result are false for null.
        return (mActivity != null) ? mActivity.get() : null;
    }

    public boolean getAnimatingCameraGraph() {
        return mAnimatingCameraGraph;
    }

    public boolean getCanUpdateCamera() {
        return mCanUpdateCamera;
    }

    public boolean getCanUpdateCameraExt() {
        return mCanUpdateCameraExt;
    }

    public GlobalTracksFilesIndex getDrawingTrack() {
        return mDrawingTrack;
    }

    public GlobalTracksFilesIndex getLastClickedTrack() {
        return mLastClickedTrack;
    }

    public GlobalTracksFilesIndex getLastClickedWaypoint() {
        return mLastClickedWaypoint;
    }

    public int getMapGraphSelectionMarker() {
        return mMapGraphSelectionMarker;
    }

    public boolean getMyLocationEnabled() {
        return mMyLocationEnabled;
    }

    public int getOffTrackWarningLinePolyline() {
        return mOffTrackWarningLinePolyline;
    }

    public int getOffTrackWarningTextMarker() {
        return mOffTrackWarningTextMarker;
    }

    public int getPanoramioPhotoMarker() {
        return mPanoramioPhotoMarker;
    }

    public Graph.GraphData getShowingGraphData() {
        return mShowingGraphData;
    }

    public Track getShowingGraphTrack() {
        return mShowingGraphTrack;
    }

    public void setAnimatingCameraGraph(boolean animatingCameraGraph) {
        mAnimatingCameraGraph = animatingCameraGraph;
    }

    public void setCanUpdateCamera(boolean canUpdateCamera) {
        mCanUpdateCamera = canUpdateCamera;

        // The instanceof test is false when getActivity returns null or the activity is another
        // type, and then no cooldown call happens.
        if (getActivity() instanceof MainActivity) {
            // Only turning the flag on touches the cooldown; setCanUpdateCamera(false) just stores
            // false and leaves the follow-GPS callback as it was.
            if (mCanUpdateCamera) {
                ((MainActivity)getActivity()).getFollowGPSLocationChangedCallback().setUpdateCameraCooldownEnabled(true);
            }
        }
    }

    public void setCanUpdateCameraExt(boolean canUpdateCamera) {
        mCanUpdateCameraExt = canUpdateCamera;

        if (getActivity() instanceof MainActivity) {
            // The same rule as setCanUpdateCamera, applied to mCanUpdateCameraExt: only a true
            // value re-enables the cooldown.
            if (mCanUpdateCameraExt) {
                ((MainActivity)getActivity()).getFollowGPSLocationChangedCallback().setUpdateCameraCooldownEnabled(true);
            }
        }
    }

    public void setDrawingTrack(GlobalTracksFilesIndex drawingTrack) {
        mDrawingTrack = drawingTrack;
    }

    public void setLastClickedTrack(GlobalTracksFilesIndex lastClickedTrack) {
        mLastClickedTrack = lastClickedTrack;
    }

    public void setLastClickedWaypoint(GlobalTracksFilesIndex lastClickedWaypoint) {
        mLastClickedWaypoint = lastClickedWaypoint;
    }

    public void setMapGraphSelectionMarker(int mapGraphSelectionMarker) {
        mMapGraphSelectionMarker = mapGraphSelectionMarker;
    }

    /**
     * Only stores the flag; nothing in this class forwards it to setMapMyLocationEnabled, which is
     * a separate abstract call.
     */
    public void setMyLocationEnabled(boolean myLocationEnabled) {
        mMyLocationEnabled = myLocationEnabled;
    }

    public void setOffTrackWarningLinePolyline(int offTrackWarningLinePolyline) {
        mOffTrackWarningLinePolyline = offTrackWarningLinePolyline;
    }

    public void setOffTrackWarningTextMarker(int offTrackWarningTextMarker) {
        mOffTrackWarningTextMarker = offTrackWarningTextMarker;
    }

    public void setPanoramioPhotoMarker(int panoramioPhotoMarker) {
        mPanoramioPhotoMarker = panoramioPhotoMarker;
    }

    public void setShowingGraphData(Graph.GraphData showingGraphData) {
        mShowingGraphData = showingGraphData;
    }

    public void setShowingGraphTrack(Track showingGraphTrack) {
        mShowingGraphTrack = showingGraphTrack;
    }

    public abstract void deinit(boolean recreateMap);

    public abstract boolean isInited();

    public abstract void init(final SimpleCallback onSuccess, final SimpleCallback onFailure);

    public abstract void moveCamera(CameraPosition cameraPosition);

    public abstract void onLowMemory();

    public abstract void setLocationChangedCallback(SimpleCallbackParam<Location> onChange);

    public abstract void setPadding(Rect rect);

    public abstract void setVisibility(boolean visibility);

    public abstract Point toScreenLocation(LatLng latLng);

    /**
     * The annotation lets lint demand that callers hold location permission; anyOf accepts either
     * coarse or fine.
     */
    @RequiresPermission(anyOf = {"android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"})
    public abstract void requestLocationUpdates(boolean set);

    @RequiresPermission(anyOf = {"android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"})
    public abstract void setMapMyLocationEnabled(boolean enabled);

    public abstract void refreshMapButtons();
    public abstract void refreshMapGestures();
    public abstract void refreshCoordinatesViews();
    public abstract void refreshScaleBarViews();

    public abstract void startLocationAlarmManagerUpdates();
    public abstract void stopLocationAlarmManagerUpdates();

    public abstract boolean isLocationValid();

    @RequiresPermission(anyOf = {"android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"})
    public abstract void updateLocationRequest();

    public abstract void updateMapType(boolean lightMap, boolean showLocation, boolean followLocation, SimpleCallback onStart, SimpleCallback onSuccess, SimpleCallback onFail);

    public abstract void makeScreenshot(final OnScreenshotReadyCallback onReady);

    public abstract void stopCameraAnimation();

    // Waypoint (marker) methods
    public abstract int addMarker(MarkerOptionsWrapper options);
    public abstract boolean removeMarker(int id);

    // Track, Route (polyline) methods
    public abstract int addPolyline(PolylineOptionsWrapper options);
    public abstract boolean removePolyline(int id);

    // Off track warning: a polyline between the given points and a text marker
    public abstract void showOffTrackWarning(int polylineID, LatLng point1, LatLng point2);
    public abstract void hideOffTrackWarning();
    public abstract boolean isShowingOffTrackWarning();

    public abstract boolean isLightMap();

    ///////////////////////////////////////////////////////////////////////////
    // RxBus logic
    ///////////////////////////////////////////////////////////////////////////

    /** Event handler for RxBus events.**/
    public abstract void handleEventRxBus(Object event);

    /** Subscribes to RxBus events and sticky events.**/
    private void subscribeRxBus() {
        // A non-empty composite means the subscriptions already exist, so a second call adds no
        // duplicates; clear() in unsubscribeRxBus empties it back to size 0.
        if (mCompositeDisposable.size() == 0) {
            // The first subscription is to the bus's plain observable, subscribed on an io thread
            // and observed on the Android main thread, so handlers can touch views.
            mCompositeDisposable.add(
                    MainApplication.getInstance()
                            .getRxBus()
                            .asObservable()
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Consumer<Object>() {
                                @Override
                                public void accept(Object o) {
                                    // Every event object, of any type, is passed unfiltered to the
                                    // subclass handler.
                                    handleEventRxBus(o);
                                }
                            }));

            // The second subscription is to the bus's sticky observable, with the same threading;
            // both streams feed one handler, so handleEventRxBus must accept whatever either
            // stream emits.
            mCompositeDisposable.add(
                    MainApplication.getInstance()
                            .getRxBus()
                            .asStickyObservable()
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Consumer<Object>() {
                                @Override
                                public void accept(Object o) {
                                    handleEventRxBus(o);
                                }
                            }));
        }
    }

    /** Unsubscribes from RxBus events.**/
    private void unsubscribeRxBus() {
        // clear() disposes every held subscription but, unlike dispose(), leaves the composite
        // usable, so the size() == 0 guard would allow subscribing again.
        mCompositeDisposable.clear();
    }
}
