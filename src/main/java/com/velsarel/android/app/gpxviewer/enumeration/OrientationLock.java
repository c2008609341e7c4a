package com.velsarel.android.app.gpxviewer.enumeration;

/* Identifiers of screen orientation locks. */
public enum OrientationLock
{
    /**
     * Picked by ordinal from R.array.orientation_locks, so the array lists the locks in this order.
     * NONE follows the sensor.
     */
    NONE,
    PORTRAIT,
    LANDSCAPE
}
