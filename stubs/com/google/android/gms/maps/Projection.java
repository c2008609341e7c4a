/*
 * Stand-in for com.google.android.gms.maps.Projection (Google Maps SDK): converts between screen
 * pixels and latitude/longitude with Web Mercator arithmetic (256 dp tiles), for the camera and the
 * size of the map's view. The camera target is at the centre of the padded view; the bearing turns
 * the map, the tilt is not drawn.
 */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class Projection
{
    static final double TILE_SIZE_DP = 256;
    private static final double MAX_LATITUDE = 85.05112878;

    private final double mCenterX;
    private final double mCenterY;
    private final double mTargetX;
    private final double mTargetY;
    private final double mWorldSize;
    private final double mBearing;

    Projection(CameraPosition camera, double centerX, double centerY, float density)
    {
        mCenterX = centerX;
        mCenterY = centerY;
        mTargetX = mercatorX(camera.target.longitude);
        mTargetY = mercatorY(camera.target.latitude);
        mWorldSize = TILE_SIZE_DP * density * Math.pow(2, camera.zoom);
        mBearing = Math.toRadians(camera.bearing);
    }

    /**
     * x of a longitude on a world of size 1, 0 at 180°W.
     */
    static double mercatorX(double longitude)
    {
        return (longitude + 180.0) / 360.0;
    }

    /**
     * y of a latitude on a world of size 1, 0 at the top.
     */
    static double mercatorY(double latitude)
    {
        double sin = Math.sin(Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude))));

        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static LatLng fromMercator(double x, double y)
    {
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))), x * 360.0 - 180.0);
    }

    public LatLng fromScreenLocation(Point point)
    {
        double dx = point.x - mCenterX;
        double dy = point.y - mCenterY;

        double x = mTargetX + (dx * Math.cos(mBearing) - dy * Math.sin(mBearing)) / mWorldSize;
        double y = mTargetY + (dx * Math.sin(mBearing) + dy * Math.cos(mBearing)) / mWorldSize;

        return fromMercator(x, y);
    }

    /**
     * Of the copies of the world side by side, the point nearest the target is used.
     */
    public Point toScreenLocation(LatLng location)
    {
        double dx = mercatorX(location.longitude) - mTargetX;
        dx -= Math.floor(dx + 0.5);
        dx *= mWorldSize;
        double dy = (mercatorY(location.latitude) - mTargetY) * mWorldSize;

        return new Point((int) Math.round(mCenterX + dx * Math.cos(mBearing) + dy * Math.sin(mBearing)),
                (int) Math.round(mCenterY - dx * Math.sin(mBearing) + dy * Math.cos(mBearing)));
    }
}
