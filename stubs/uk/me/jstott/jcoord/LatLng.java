/*
 * Stand-in for uk.me.jstott.jcoord.LatLng (jcoord 1.1 coordinate conversion). A WGS84 latitude and
 * longitude in degrees; the conversion to UTM is done by proj4j (see UTMRef).
 */
package uk.me.jstott.jcoord;

public class LatLng
{
    private final double mLatitude;
    private final double mLongitude;

    public LatLng(double latitude, double longitude)
    {
        mLatitude = latitude;
        mLongitude = longitude;
    }

    public double getLatitude()
    {
        return mLatitude;
    }

    public double getLongitude()
    {
        return mLongitude;
    }

    /**
     * Throws IllegalArgumentException outside the UTM grid (south of 80°S, north of 84°N).
     */
    public UTMRef toUTMRef()
    {
        return UTMRef.fromLatLng(mLatitude, mLongitude);
    }

    public MGRSRef toMGRSRef()
    {
        return new MGRSRef(toUTMRef());
    }
}
