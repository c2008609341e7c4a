/*
 * Stand-in for com.google.android.gms.maps.CameraUpdateFactory (Google Maps SDK).
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Needs no initialized map, unlike the SDK, which throws before maps are initialized.
 */
public final class CameraUpdateFactory
{
    private CameraUpdateFactory()
    {
    }

    public static CameraUpdate newCameraPosition(CameraPosition cameraPosition)
    {
        return new CameraUpdate(cameraPosition, null, null, 0, 0, 0);
    }

    public static CameraUpdate newLatLng(LatLng latLng)
    {
        return new CameraUpdate(null, latLng, null, 0, 0, 0);
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding)
    {
        return new CameraUpdate(null, null, bounds, width, height, padding);
    }
}
