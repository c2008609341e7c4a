/*
 * Stand-in for com.google.android.gms.maps.model.LatLng (Google Maps SDK, a renderer that needs the
 * Google Play services app): a plain latitude and longitude in degrees. As in the SDK, the latitude
 * is clamped to [-90, 90] and the longitude wrapped to [-180, 180).
 */
package com.google.android.gms.maps.model;

public final class LatLng
{
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude)
    {
        this.latitude = Math.max(-90.0, Math.min(90.0, latitude));
        this.longitude = (longitude >= -180.0 && longitude < 180.0) ? longitude : ((longitude - 180.0) % 360.0 + 360.0) % 360.0 - 180.0;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
            return true;

        if (!(o instanceof LatLng))
            return false;

        LatLng other = (LatLng) o;

        return Double.doubleToLongBits(latitude) == Double.doubleToLongBits(other.latitude) &&
                Double.doubleToLongBits(longitude) == Double.doubleToLongBits(other.longitude);
    }

    @Override
    public int hashCode()
    {
        return Double.hashCode(latitude) * 31 + Double.hashCode(longitude);
    }
}
