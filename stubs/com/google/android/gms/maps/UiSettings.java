/*
 * Stand-in for com.google.android.gms.maps.UiSettings (Google Maps SDK). The plain view of the
 * stand-in map has no buttons and no gestures but taps, so these settings change nothing.
 */
package com.google.android.gms.maps;

public final class UiSettings
{
    UiSettings()
    {
    }

    public void setCompassEnabled(boolean enabled)
    {
    }

    public void setMyLocationButtonEnabled(boolean enabled)
    {
    }

    public void setZoomControlsEnabled(boolean enabled)
    {
    }

    public void setRotateGesturesEnabled(boolean enabled)
    {
    }

    public void setScrollGesturesEnabled(boolean enabled)
    {
    }

    public void setTiltGesturesEnabled(boolean enabled)
    {
    }

    public void setZoomGesturesEnabled(boolean enabled)
    {
    }

    public void setMapToolbarEnabled(boolean enabled)
    {
    }
}
