/*
 * Stand-in for com.google.android.gms.maps.GoogleMap (Google Maps SDK, a renderer that needs the
 * Google Play services app). This map draws nothing on its plain view: it keeps the markers,
 * polylines, tile overlays and camera it is given, calls its listeners (camera moves, and taps on
 * the view: markers, clickable polylines, the map), and answers projection calls with Web Mercator
 * arithmetic for its view's size (see Projection).
 */
package com.google.android.gms.maps;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class GoogleMap
{
    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface CancelableCallback
    {
        void onFinish();

        void onCancel();
    }

    public interface SnapshotReadyCallback
    {
        void onSnapshotReady(Bitmap snapshot);
    }

    public interface OnMarkerClickListener
    {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener
    {
        void onMapClick(LatLng point);
    }

    public interface OnInfoWindowClickListener
    {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnPolylineClickListener
    {
        void onPolylineClick(Polyline polyline);
    }

    public interface OnCameraMoveListener
    {
        void onCameraMove();
    }

    public interface InfoWindowAdapter
    {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    /**
     * How near a tap must be to a marker's position, or be to a polyline beyond its half width.
     */
    private static final float TAP_RADIUS_DP = 24;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final UiSettings mUiSettings = new UiSettings();
    private final List<Marker> mMarkers = new CopyOnWriteArrayList<>();
    private final List<Polyline> mPolylines = new CopyOnWriteArrayList<>();
    private final List<TileOverlay> mTileOverlays = new CopyOnWriteArrayList<>();
    private View mView;
    private CameraPosition mCameraPosition = new CameraPosition(new LatLng(0, 0), 0, 0, 0);
    private float mMaxZoom = 21;
    private int mPaddingLeft, mPaddingTop, mPaddingRight, mPaddingBottom;
    private CancelableCallback mAnimationCallback;
    private final Runnable mAnimationEnd = new Runnable()
    {
        @Override
        public void run()
        {
            CancelableCallback callback = mAnimationCallback;
            mAnimationCallback = null;

            if (callback != null)
                callback.onFinish();
        }
    };
    private OnMarkerClickListener mOnMarkerClickListener;
    private OnMapClickListener mOnMapClickListener;
    private OnPolylineClickListener mOnPolylineClickListener;
    private OnCameraMoveListener mOnCameraMoveListener;

    GoogleMap(View view)
    {
        setView(view);
    }

    /**
     * The map shows in this view from now on; taps on it go to the listeners.
     */
    @SuppressLint("ClickableViewAccessibility")
    void setView(View view)
    {
        mView = view;

        GestureDetector gestureDetector = new GestureDetector(view.getContext(), new GestureDetector.SimpleOnGestureListener()
        {
            @Override
            public boolean onDown(MotionEvent e)
            {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e)
            {
                onTap(e.getX(), e.getY());
                return true;
            }
        });

        view.setOnTouchListener((v, event) -> gestureDetector.onTouchEvent(event));
    }

    private float getDensity()
    {
        return mView.getResources().getDisplayMetrics().density;
    }

    //region Markers, polylines and tile overlays

    public Marker addMarker(MarkerOptions options)
    {
        Marker marker = new Marker(options, mMarkers);
        mMarkers.add(marker);

        return marker;
    }

    public Polyline addPolyline(PolylineOptions options)
    {
        Polyline polyline = new Polyline(options, mPolylines);
        mPolylines.add(polyline);

        return polyline;
    }

    public TileOverlay addTileOverlay(TileOverlayOptions options)
    {
        TileOverlay tileOverlay = new TileOverlay(options, mTileOverlays);
        mTileOverlays.add(tileOverlay);

        return tileOverlay;
    }

    public void clear()
    {
        mMarkers.clear();
        mPolylines.clear();
        mTileOverlays.clear();
    }

    //endregion

    //region Camera

    public CameraPosition getCameraPosition()
    {
        return mCameraPosition;
    }

    /**
     * Moving the camera stops a running animation.
     */
    public void moveCamera(CameraUpdate update)
    {
        cancelAnimation();

        CameraPosition position = update.apply(mCameraPosition, getDensity());
        mCameraPosition = new CameraPosition(position.target, Math.min(position.zoom, mMaxZoom), position.tilt, position.bearing);

        if (mOnCameraMoveListener != null)
            mOnCameraMoveListener.onCameraMove();
    }

    /**
     * The camera is at the new position at once; the callback learns that the animation finished
     * after the duration, or that it was cancelled by another camera change before.
     */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback)
    {
        moveCamera(update);

        mAnimationCallback = callback;
        mHandler.postDelayed(mAnimationEnd, durationMs);
    }

    public void animateCamera(CameraUpdate update, CancelableCallback callback)
    {
        animateCamera(update, 0, callback);
    }

    public void stopAnimation()
    {
        cancelAnimation();
    }

    private void cancelAnimation()
    {
        mHandler.removeCallbacks(mAnimationEnd);

        CancelableCallback callback = mAnimationCallback;
        mAnimationCallback = null;

        if (callback != null)
            callback.onCancel();
    }

    public void setMaxZoomPreference(float maxZoomPreference)
    {
        mMaxZoom = maxZoomPreference;
    }

    public Projection getProjection()
    {
        return new Projection(mCameraPosition, (mView.getWidth() + mPaddingLeft - mPaddingRight) / 2.0,
                (mView.getHeight() + mPaddingTop - mPaddingBottom) / 2.0, getDensity());
    }

    /**
     * The camera target stays at the centre of the view less the padding.
     */
    public void setPadding(int left, int top, int right, int bottom)
    {
        mPaddingLeft = left;
        mPaddingTop = top;
        mPaddingRight = right;
        mPaddingBottom = bottom;
    }

    //endregion

    //region Listeners

    public void setOnMarkerClickListener(OnMarkerClickListener listener)
    {
        mOnMarkerClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener)
    {
        mOnMapClickListener = listener;
    }

    /**
     * Info windows are not drawn, so they are never clicked.
     */
    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener)
    {
    }

    public void setOnPolylineClickListener(OnPolylineClickListener listener)
    {
        mOnPolylineClickListener = listener;
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener)
    {
        mOnCameraMoveListener = listener;
    }

    /**
     * A tap on a marker goes to the marker click listener; unless it handles the tap, the marker's
     * info window is shown and the camera moves to it. Else a tap on a clickable polyline goes to
     * the polyline click listener, and any other tap hides the info windows and goes to the map
     * click listener.
     */
    private void onTap(float x, float y)
    {
        Projection projection = getProjection();
        float radius = TAP_RADIUS_DP * getDensity();

        Marker tappedMarker = null;
        for (Marker marker : mMarkers)
        {
            if (!marker.isVisible() || marker.getPosition() == null)
                continue;

            Point p = projection.toScreenLocation(marker.getPosition());
            if (Math.hypot(p.x - x, p.y - y) <= radius && (tappedMarker == null || marker.getZIndex() >= tappedMarker.getZIndex()))
                tappedMarker = marker;
        }

        if (tappedMarker != null)
        {
            if (mOnMarkerClickListener == null || !mOnMarkerClickListener.onMarkerClick(tappedMarker))
            {
                tappedMarker.showInfoWindow();
                animateCamera(CameraUpdateFactory.newLatLng(tappedMarker.getPosition()), null);
            }
            return;
        }

        for (Polyline polyline : mPolylines)
        {
            if (polyline.isVisible() && polyline.isClickable() && isNear(projection, polyline.getPoints(), x, y, radius + polyline.getWidth() / 2))
            {
                if (mOnPolylineClickListener != null)
                    mOnPolylineClickListener.onPolylineClick(polyline);
                return;
            }
        }

        for (Marker marker : mMarkers)
            marker.hideInfoWindow();

        if (mOnMapClickListener != null)
            mOnMapClickListener.onMapClick(projection.fromScreenLocation(new Point(Math.round(x), Math.round(y))));
    }

    private static boolean isNear(Projection projection, List<LatLng> points, float x, float y, float distance)
    {
        Point previous = null;

        for (LatLng point : points)
        {
            Point p = projection.toScreenLocation(point);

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

    //region Display

    /**
     * The snapshot is the map's view drawn into a bitmap, or null while the view has no size.
     */
    public void snapshot(SnapshotReadyCallback callback)
    {
        mHandler.post(() -> {
            Bitmap bitmap = null;

            if (mView.getWidth() > 0 && mView.getHeight() > 0)
            {
                bitmap = Bitmap.createBitmap(mView.getWidth(), mView.getHeight(), Bitmap.Config.ARGB_8888);
                mView.draw(new Canvas(bitmap));
            }

            callback.onSnapshotReady(bitmap);
        });
    }

    public UiSettings getUiSettings()
    {
        return mUiSettings;
    }

    /**
     * The plain view draws no base map, location layer, indoor maps, buildings or info windows, so
     * these change nothing.
     */
    public void setMapType(int type)
    {
    }

    public void setMyLocationEnabled(boolean enabled)
    {
    }

    public void setIndoorEnabled(boolean enabled)
    {
    }

    public void setBuildingsEnabled(boolean enabled)
    {
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter)
    {
    }

    //endregion
}
