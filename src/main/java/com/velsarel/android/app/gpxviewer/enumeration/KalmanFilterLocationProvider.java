package com.velsarel.android.app.gpxviewer.enumeration;

/* Identifiers for location providers for Kalman filter. */
public enum KalmanFilterLocationProvider
{
    /**
     * Chooses which location source feeds the Kalman filter.
     */
    GPS,
    FUSED
}
