/*
 * Stand-in for com.google.android.gms.maps.CameraUpdate (Google Maps SDK): a new camera position,
 * a new target, or bounds to fit in a box of the given size in pixels (Web Mercator, 256 dp tiles).
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate
{
    private final CameraPosition mPosition;
    private final LatLng mTarget;
    private final LatLngBounds mBounds;
    private final int mWidth;
    private final int mHeight;
    private final int mPadding;

    CameraUpdate(CameraPosition position, LatLng target, LatLngBounds bounds, int width, int height, int padding)
    {
        mPosition = position;
        mTarget = target;
        mBounds = bounds;
        mWidth = width;
        mHeight = height;
        mPadding = padding;
    }

    /**
     * The camera after this update; bounds give bearing and tilt 0 and an unbounded zoom for a
     * single point, which the map clamps.
     */
    CameraPosition apply(CameraPosition current, float density)
    {
        if (mPosition != null)
            return mPosition;

        if (mTarget != null)
            return new CameraPosition(mTarget, current.zoom, current.tilt, current.bearing);

        double x1 = Projection.mercatorX(mBounds.southwest.longitude);
        double x2 = Projection.mercatorX(mBounds.northeast.longitude);
        if (x2 < x1)
            x2 += 1.0; // bounds across the antimeridian
        double y1 = Projection.mercatorY(mBounds.northeast.latitude);
        double y2 = Projection.mercatorY(mBounds.southwest.latitude);

        double tileSize = Projection.TILE_SIZE_DP * density;
        double scale = Math.min(Math.max(1, mWidth - 2 * mPadding) / ((x2 - x1) * tileSize),
                Math.max(1, mHeight - 2 * mPadding) / ((y2 - y1) * tileSize));

        return new CameraPosition(Projection.fromMercator((x1 + x2) / 2, (y1 + y2) / 2),
                (float) (Math.log(scale) / Math.log(2)), 0, 0);
    }
}
