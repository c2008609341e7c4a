/*
 * Stand-in for com.peldelia.android.graphics.PeldeliaMap (vector-map SDK, a renderer). A plain map
 * like the stand-in Google one: it draws nothing, and keeps the style, polylines and (through its
 * MapController) the markers and camera it is given. Taps on the view go to the tap responder and
 * then pick markers, interactive polylines (as features with their properties and "id") and labels
 * (there are none: no map data is drawn). Projections come from the MapController; the camera
 * positions the app sets and reads are centred in the inner layout less its padding.
 */
package com.peldelia.android.graphics;

import android.content.Context;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.peldelia.android.graphics.model.CameraType;
import com.peldelia.android.graphics.model.EaseType;
import com.peldelia.android.graphics.model.MapStyle;
import com.peldelia.android.graphics.model.Polyline;
import com.peldelia.tangram.CameraPosition;
import com.peldelia.tangram.FeaturePickListener;
import com.peldelia.tangram.FeaturePickResult;
import com.peldelia.tangram.LabelPickListener;
import com.peldelia.tangram.LngLat;
import com.peldelia.tangram.MapChangeListener;
import com.peldelia.tangram.MapController;
import com.peldelia.tangram.MarkerPickListener;
import com.peldelia.tangram.TouchInput;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PeldeliaMap
{
    /**
     * A data source of the map data (name, file path), used by the style when enabled.
     */
    public static class DataSource
    {
        public String name;
        public String path;
        public boolean enabled;
    }

    private static final double TILE_SIZE_DP = 256;
    private static final double MAX_LATITUDE = 85.05112878;

    private final MapView mMapView;
    private final MapController mMapController;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Map<Integer, List<LngLat>> mPolylinePoints = new ConcurrentHashMap<>();
    private final Map<Integer, Map<String, String>> mPolylineProperties = new ConcurrentHashMap<>();
    private int mNextPolylineId = 0;
    private MapStyle mStyle;
    private boolean mMyLocationEnabled = false;
    private boolean mMyLocationButtonEnabled = false;
    private boolean mMyLocationButtonActivated = false;
    private TouchInput.TapResponder mTapResponder;
    private FeaturePickListener mFeaturePickListener;
    private LabelPickListener mLabelPickListener;

    PeldeliaMap(MapView mapView, MapController mapController)
    {
        mMapView = mapView;
        mMapController = mapController;

        mMapController.getTouchInput().setTapResponder(new TouchInput.TapResponder()
        {
            @Override
            public boolean onSingleTapUp(float x, float y)
            {
                return mTapResponder != null && mTapResponder.onSingleTapUp(x, y);
            }

            @Override
            public boolean onSingleTapConfirmed(float x, float y)
            {
                if (mTapResponder != null)
                    mTapResponder.onSingleTapConfirmed(x, y);

                mMapController.pickMarker(x, y);
                pickFeature(x, y);

                if (mLabelPickListener != null)
                    mLabelPickListener.onLabelPickComplete(null);

                return true;
            }
        });
    }

    public MapController getMapController()
    {
        return mMapController;
    }

    //region Camera

    public CameraPosition getCameraPosition()
    {
        return mMapController.getCameraPosition();
    }

    public void updateCameraPosition(CameraPosition position)
    {
        mMapController.updateCameraPosition(position);
    }

    /**
     * Any easing gives the same result: the camera is at the new position at once, and the
     * callback is told after the duration.
     */
    public void updateCameraPosition(CameraPosition position, Context context, int durationMs, EaseType easeType,
                                     MapController.CameraAnimationCallback callback)
    {
        mMapController.updateCameraPosition(position, durationMs, callback);
    }

    public void cancelEasing()
    {
        mMapController.cancelCameraAnimation();
    }

    public CameraPosition centerCameraPosition(CameraPosition position)
    {
        return centerCameraPosition(position, false);
    }

    /**
     * Turns a position whose centre is to be seen in the middle of the inner layout less its
     * padding into the camera position for the whole view; reverse turns a camera position back.
     */
    public CameraPosition centerCameraPosition(CameraPosition position, boolean reverse)
    {
        View innerLayout = mMapView.getInnerLayout();
        double offsetX = (innerLayout.getPaddingLeft() - innerLayout.getPaddingRight()) / 2.0;
        double offsetY = (innerLayout.getPaddingTop() - innerLayout.getPaddingBottom()) / 2.0;
        double sign = reverse ? 1 : -1;

        double worldSize = TILE_SIZE_DP * mMapView.getResources().getDisplayMetrics().density * Math.pow(2, position.zoom);
        double x = (position.longitude + 180.0) / 360.0 +
                sign * (offsetX * Math.cos(position.rotation) + offsetY * Math.sin(position.rotation)) / worldSize;
        double sin = Math.sin(Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, position.latitude))));
        double y = 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI) +
                sign * (-offsetX * Math.sin(position.rotation) + offsetY * Math.cos(position.rotation)) / worldSize;

        CameraPosition centered = new CameraPosition();
        centered.longitude = x * 360.0 - 180.0;
        centered.latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
        centered.zoom = position.zoom;
        centered.tilt = position.tilt;
        centered.rotation = position.rotation;

        return centered;
    }

    /**
     * The tilt is not drawn, so the camera type changes nothing.
     */
    public void setCameraType(CameraType cameraType)
    {
    }

    public LngLat screenPositionToLngLat(PointF position)
    {
        return mMapController.screenPositionToLngLat(position);
    }

    public PointF lngLatToScreenPosition(LngLat lngLat)
    {
        return mMapController.lngLatToScreenPosition(lngLat);
    }

    //endregion

    //region Polylines

    /**
     * Returns the id of the polyline. Dynamic and static polylines are kept alike.
     */
    public long addPolyline(Polyline polyline, boolean dynamic, HashMap<String, String> properties)
    {
        int id;

        synchronized (this)
        {
            id = mNextPolylineId++;
        }

        mPolylinePoints.put(id, new ArrayList<>(polyline.getCoordinates()));
        mPolylineProperties.put(id, new HashMap<>(properties));

        return id;
    }

    public void updatePolyline(int id, boolean dynamic, HashMap<String, String> properties)
    {
        if (mPolylineProperties.containsKey(id))
            mPolylineProperties.put(id, new HashMap<>(properties));
    }

    public void updatePolyline(int id, boolean dynamic, List<LngLat> points)
    {
        if (mPolylinePoints.containsKey(id))
            mPolylinePoints.put(id, new ArrayList<>(points));
    }

    public void removePolyline(int id, boolean dynamic)
    {
        mPolylinePoints.remove(id);
        mPolylineProperties.remove(id);
    }

    /**
     * Tells the feature pick listener of an interactive polyline within the pick radius and half its
     * width ("width" property, in px) of the point, or of null.
     */
    private void pickFeature(float x, float y)
    {
        if (mFeaturePickListener == null)
            return;

        float pickRadius = mMapController.getPickRadius() * mMapView.getResources().getDisplayMetrics().density;

        for (Map.Entry<Integer, List<LngLat>> entry : mPolylinePoints.entrySet())
        {
            Map<String, String> properties = mPolylineProperties.get(entry.getKey());

            if (properties == null || !"true".equals(properties.get("interactive")))
                continue;

            String width = properties.get("width");
            float halfWidth = width != null ? Float.parseFloat(width.replace("px", "")) / 2 : 0;

            if (isNear(entry.getValue(), x, y, pickRadius + halfWidth))
            {
                Map<String, String> pickedProperties = new HashMap<>(properties);
                pickedProperties.put("id", String.valueOf(entry.getKey()));

                mFeaturePickListener.onFeaturePickComplete(new FeaturePickResult(pickedProperties));
                return;
            }
        }

        mFeaturePickListener.onFeaturePickComplete(null);
    }

    private boolean isNear(List<LngLat> points, float x, float y, float distance)
    {
        PointF previous = null;

        for (LngLat point : points)
        {
            PointF p = mMapController.lngLatToScreenPosition(point);

            if (previous != null)
            {
                double segmentX = p.x - previous.x;
                double segmentY = p.y - previous.y;
                double lengthSquared = segmentX * segmentX + segmentY * segmentY;
                double t = lengthSquared == 0 ? 0 :
                        Math.max(0, Math.min(1, ((x - previous.x) * segmentX + (y - previous.y) * segmentY) / lengthSquared));

                if (Math.hypot(previous.x + t * segmentX - x, previous.y + t * segmentY - y) <= distance)
                    return true;
            }

            previous = p;
        }

        return false;
    }

    //endregion

    //region Listeners and responders

    public void setMapChangeListener(MapChangeListener listener)
    {
        mMapController.setMapChangeListener(listener);
    }

    public void setFeaturePickListener(FeaturePickListener listener)
    {
        mFeaturePickListener = listener;
    }

    public void setMarkerPickListener(MarkerPickListener listener)
    {
        mMapController.setMarkerPickListener(listener);
    }

    public void setLabelPickListener(LabelPickListener listener)
    {
        mLabelPickListener = listener;
    }

    public void setTapResponder(TouchInput.TapResponder responder)
    {
        mTapResponder = responder;
    }

    public void setDoubleTapResponder(TouchInput.DoubleTapResponder responder)
    {
        mMapController.getTouchInput().setDoubleTapResponder(responder);
    }

    /**
     * The plain view knows no panning, scaling, rotating or shoving, so these responders are never
     * called.
     */
    public void setPanResponder(TouchInput.PanResponder responder)
    {
    }

    public void setScaleResponder(TouchInput.ScaleResponder responder)
    {
    }

    public void setRotateResponder(TouchInput.RotateResponder responder)
    {
    }

    public void setShoveResponder(TouchInput.ShoveResponder responder)
    {
    }

    //endregion

    //region My location, buttons and style

    public boolean isMyLocationEnabled()
    {
        return mMyLocationEnabled;
    }

    public void setMyLocationEnabled(boolean enabled)
    {
        mMyLocationEnabled = enabled;
    }

    public boolean isMyLocationButtonEnabled()
    {
        return mMyLocationButtonEnabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled)
    {
        mMyLocationButtonEnabled = enabled;
    }

    public boolean isMyLocationButtonActivated()
    {
        return mMyLocationButtonActivated;
    }

    public void setMyLocationButtonActivated(boolean activated)
    {
        mMyLocationButtonActivated = activated;
    }

    /**
     * The plain view draws no location marker, buttons, search results or routes, and keeps no
     * state between runs, so these change nothing.
     */
    public void setMyLocationContinuous(boolean continuous)
    {
    }

    public void setCompassButtonEnabled(boolean enabled)
    {
    }

    public void setZoomButtonsEnabled(boolean enabled)
    {
    }

    public void setZoomInOnClickListener(View.OnClickListener listener)
    {
    }

    public void setZoomOutOnClickListener(View.OnClickListener listener)
    {
    }

    public void setPersistMapState(boolean persist)
    {
    }

    public void setPersistMapData(boolean persist)
    {
    }

    public void clearDroppedPins()
    {
    }

    public void clearRouteLine()
    {
    }

    public void clearRouteLocationMarker()
    {
    }

    public void clearRoutePins()
    {
    }

    public void clearSearchResults()
    {
    }

    public void clearTransitRouteLine()
    {
    }

    /**
     * The overlays and data sources belong to the style, which draws nothing here.
     */
    public void setOverlaysEnabled(boolean buildingExtrude, boolean transit, boolean bike, boolean path,
                                   boolean bikeLines, boolean hikeWaymarked, boolean feet, boolean other)
    {
    }

    public void setDataSources(ArrayList<DataSource> dataSources, boolean reload)
    {
    }

    /**
     * As with a new scene, the markers and polylines of the old style are gone once the new one is
     * loaded.
     */
    public void setStyleAsync(MapStyle style, OnStyleLoadedListener listener)
    {
        mHandler.post(() -> {
            mStyle = style;
            mMapController.removeAllMarkers();
            mPolylinePoints.clear();
            mPolylineProperties.clear();

            listener.onStyleLoaded();
        });
    }

    //endregion
}
