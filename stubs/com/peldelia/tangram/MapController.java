/*
 * Stand-in for com.peldelia.tangram.MapController (Tangram map renderer of the vector-map SDK). It
 * draws nothing: it keeps the camera and the markers of its view, tells its MapChangeListener of
 * camera changes, picks markers near a point, and converts between screen pixels and longitude and
 * latitude with Web Mercator arithmetic (256 dp tiles) for its view's size. The rotation turns the
 * map, the tilt is not drawn.
 */
package com.peldelia.tangram;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MapController
{
    public interface CameraAnimationCallback
    {
        void onFinish();

        void onCancel();
    }

    public interface FrameCaptureCallback
    {
        void onCaptured(Bitmap bitmap);
    }

    private static final double TILE_SIZE_DP = 256;
    private static final double MAX_LATITUDE = 85.05112878;

    private final View mView;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final TouchInput mTouchInput;
    private final List<Marker> mMarkers = new CopyOnWriteArrayList<>();
    private CameraPosition mCameraPosition = new CameraPosition();
    private float mPickRadius = 0.5f;
    private MapChangeListener mMapChangeListener;
    private MarkerPickListener mMarkerPickListener;
    private CameraAnimationCallback mAnimationCallback;
    private final Runnable mAnimationEnd = new Runnable()
    {
        @Override
        public void run()
        {
            CameraAnimationCallback callback = mAnimationCallback;
            mAnimationCallback = null;

            if (mMapChangeListener != null)
            {
                mMapChangeListener.onRegionDidChange(true);
                mMapChangeListener.onViewComplete();
            }

            if (callback != null)
                callback.onFinish();
        }
    };

    public MapController(View view)
    {
        mView = view;
        mTouchInput = new TouchInput(view);
    }

    private float getDensity()
    {
        return mView.getResources().getDisplayMetrics().density;
    }

    public TouchInput getTouchInput()
    {
        return mTouchInput;
    }

    //region Markers

    public Marker addMarker()
    {
        Marker marker = new Marker();
        mMarkers.add(marker);

        return marker;
    }

    public boolean removeMarker(Marker marker)
    {
        return mMarkers.remove(marker);
    }

    public void removeAllMarkers()
    {
        mMarkers.clear();
    }

    /**
     * There is no frame to draw.
     */
    public void requestRender()
    {
    }

    /**
     * In dp, around the marker's image.
     */
    public void setPickRadius(float radius)
    {
        mPickRadius = radius;
    }

    public float getPickRadius()
    {
        return mPickRadius;
    }

    public void setMarkerPickListener(MarkerPickListener listener)
    {
        mMarkerPickListener = listener;
    }

    /**
     * Tells the marker pick listener of the visible marker with the highest draw order whose image
     * (taken as a circle of its larger side around its point) or pick radius holds the point, or of
     * null.
     */
    public void pickMarker(float x, float y)
    {
        if (mMarkerPickListener == null)
            return;

        Marker picked = null;
        for (Marker marker : mMarkers)
        {
            if (!marker.mVisible || marker.mPoint == null)
                continue;

            float size = marker.mDrawable != null ? Math.max(marker.mDrawable.getIntrinsicWidth(), marker.mDrawable.getIntrinsicHeight()) : 0;
            PointF p = lngLatToScreenPosition(marker.mPoint);

            if (Math.hypot(p.x - x, p.y - y) <= size + mPickRadius * getDensity() && (picked == null || marker.mDrawOrder >= picked.mDrawOrder))
                picked = marker;
        }

        mMarkerPickListener.onMarkerPickComplete(picked != null ? new MarkerPickResult(picked) : null);
    }

    //endregion

    //region Camera

    public void setMapChangeListener(MapChangeListener listener)
    {
        mMapChangeListener = listener;
    }

    public CameraPosition getCameraPosition()
    {
        return new CameraPosition(mCameraPosition);
    }

    /**
     * Moving the camera stops a running animation.
     */
    public void updateCameraPosition(CameraPosition position)
    {
        cancelCameraAnimation();
        setCameraPosition(position, false);

        if (mMapChangeListener != null)
        {
            mMapChangeListener.onRegionDidChange(false);
            mMapChangeListener.onViewComplete();
        }
    }

    /**
     * The camera is at the new position at once; the callback learns that the animation finished
     * after the duration, or that it was cancelled by another camera change before.
     */
    public void updateCameraPosition(CameraPosition position, int durationMs, CameraAnimationCallback callback)
    {
        cancelCameraAnimation();
        setCameraPosition(position, true);

        mAnimationCallback = callback;
        mHandler.postDelayed(mAnimationEnd, durationMs);
    }

    private void setCameraPosition(CameraPosition position, boolean animated)
    {
        if (mMapChangeListener != null)
            mMapChangeListener.onRegionWillChange(animated);

        mCameraPosition = new CameraPosition(position);

        if (mMapChangeListener != null)
            mMapChangeListener.onRegionIsChanging();
    }

    public void cancelCameraAnimation()
    {
        mHandler.removeCallbacks(mAnimationEnd);

        CameraAnimationCallback callback = mAnimationCallback;
        mAnimationCallback = null;

        if (callback != null)
            callback.onCancel();
    }

    //endregion

    //region Projection

    private static double mercatorX(double longitude)
    {
        return (longitude + 180.0) / 360.0;
    }

    private static double mercatorY(double latitude)
    {
        double sin = Math.sin(Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude))));

        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private double getWorldSize()
    {
        return TILE_SIZE_DP * getDensity() * Math.pow(2, mCameraPosition.zoom);
    }

    public LngLat screenPositionToLngLat(PointF position)
    {
        double dx = position.x - mView.getWidth() / 2.0;
        double dy = position.y - mView.getHeight() / 2.0;
        double rotation = mCameraPosition.rotation;
        double worldSize = getWorldSize();

        double x = mercatorX(mCameraPosition.longitude) + (dx * Math.cos(rotation) + dy * Math.sin(rotation)) / worldSize;
        double y = mercatorY(mCameraPosition.latitude) + (-dx * Math.sin(rotation) + dy * Math.cos(rotation)) / worldSize;

        return new LngLat(x * 360.0 - 180.0, Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))));
    }

    /**
     * Of the copies of the world side by side, the point nearest the camera is used.
     */
    public PointF lngLatToScreenPosition(LngLat lngLat)
    {
        double worldSize = getWorldSize();
        double rotation = mCameraPosition.rotation;
        double dx = mercatorX(lngLat.longitude) - mercatorX(mCameraPosition.longitude);
        dx = (dx - Math.floor(dx + 0.5)) * worldSize;
        double dy = (mercatorY(lngLat.latitude) - mercatorY(mCameraPosition.latitude)) * worldSize;

        return new PointF((float) (mView.getWidth() / 2.0 + dx * Math.cos(rotation) - dy * Math.sin(rotation)),
                (float) (mView.getHeight() / 2.0 + dx * Math.sin(rotation) + dy * Math.cos(rotation)));
    }

    //endregion

    /**
     * The frame is the map's view drawn into a bitmap, or null while the view has no size.
     */
    public void captureFrame(FrameCaptureCallback callback, boolean waitForCompleteView)
    {
        mHandler.post(() -> {
            Bitmap bitmap = null;

            if (mView.getWidth() > 0 && mView.getHeight() > 0)
            {
                bitmap = Bitmap.createBitmap(mView.getWidth(), mView.getHeight(), Bitmap.Config.ARGB_8888);
                mView.draw(new Canvas(bitmap));
            }

            callback.onCaptured(bitmap);
        });
    }
}
