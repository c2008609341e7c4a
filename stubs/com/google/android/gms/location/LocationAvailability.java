/*
 * Stand-in for com.google.android.gms.location.LocationAvailability (fused location of the Google
 * Play services app): whether the GPS provider is on.
 */
package com.google.android.gms.location;

public final class LocationAvailability
{
    private final boolean mLocationAvailable;

    LocationAvailability(boolean locationAvailable)
    {
        mLocationAvailable = locationAvailable;
    }

    public boolean isLocationAvailable()
    {
        return mLocationAvailable;
    }
}
