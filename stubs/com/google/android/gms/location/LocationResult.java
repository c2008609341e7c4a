/*
 * Stand-in for com.google.android.gms.location.LocationResult (fused location of the Google Play
 * services app).
 */
package com.google.android.gms.location;

import android.location.Location;

import java.util.List;

public final class LocationResult
{
    private final List<Location> mLocations;

    private LocationResult(List<Location> locations)
    {
        mLocations = locations;
    }

    public static LocationResult create(List<Location> locations)
    {
        return new LocationResult(locations);
    }

    /**
     * The newest location, or null if there is none.
     */
    public Location getLastLocation()
    {
        return mLocations.isEmpty() ? null : mLocations.get(mLocations.size() - 1);
    }
}
