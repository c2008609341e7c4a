/*
 * Stand-in for com.google.android.gms.location.FusedLocationProviderClient (fused location of the
 * Google Play services app). It hands on to android.location.LocationManager (GPS provider), so that
 * the locations the platform gives reach the callbacks. Its results are real
 * com.google.android.gms.tasks Tasks.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;

public class FusedLocationProviderClient
{
    private final LocationManager mLocationManager;

    FusedLocationProviderClient(Context context)
    {
        mLocationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * The last GPS location, or null if there is none; fails without the location permission.
     */
    public Task<Location> getLastLocation()
    {
        try
        {
            return Tasks.forResult(mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
        }
        catch (SecurityException e)
        {
            return Tasks.forException(e);
        }
    }

    /**
     * A callback already registered is registered anew with the new request. A null looper means
     * the main looper.
     */
    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper)
    {
        removeLocationUpdates(callback);

        LocationListener listener = new LocationListener()
        {
            @Override
            public void onLocationChanged(@NonNull Location location)
            {
                callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
            }

            @Override
            public void onProviderEnabled(@NonNull String provider)
            {
                callback.onLocationAvailability(new LocationAvailability(true));
            }

            @Override
            public void onProviderDisabled(@NonNull String provider)
            {
                callback.onLocationAvailability(new LocationAvailability(false));
            }
        };

        try
        {
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.mMinUpdateIntervalMillis,
                    request.mMinUpdateDistanceMeters, listener, looper != null ? looper : Looper.getMainLooper());
        }
        catch (SecurityException e)
        {
            return Tasks.forException(e);
        }

        callback.mListener = listener;

        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback)
    {
        if (callback.mListener != null)
        {
            mLocationManager.removeUpdates(callback.mListener);
            callback.mListener = null;
        }

        return Tasks.forResult(null);
    }
}
