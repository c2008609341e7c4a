/*
 * Stand-in for com.google.android.gms.location.LocationServices (fused location of the Google Play
 * services app). Its client hands on to android.location.LocationManager.
 */
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices
{
    private LocationServices()
    {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context)
    {
        return new FusedLocationProviderClient(context);
    }
}
