/*
 * Stand-in for com.google.android.gms.location.LocationCallback (fused location of the Google Play
 * services app).
 */
package com.google.android.gms.location;

import android.location.LocationListener;

import androidx.annotation.NonNull;

public abstract class LocationCallback
{
    /**
     * The platform listener this callback is registered through, if any.
     */
    LocationListener mListener;

    public void onLocationResult(@NonNull LocationResult result)
    {
    }

    public void onLocationAvailability(@NonNull LocationAvailability availability)
    {
    }
}
