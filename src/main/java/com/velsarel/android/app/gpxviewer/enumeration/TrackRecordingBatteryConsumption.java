package com.velsarel.android.app.gpxviewer.enumeration;

/* Identifiers for battery consumption of track recording. */
public enum TrackRecordingBatteryConsumption
{
    /**
     * Ordered from lowest battery use to highest accuracy.
     */
    LOW_POWER,
    BALANCED_POWER_ACCURACY,
    HIGH_ACCURACY
}
