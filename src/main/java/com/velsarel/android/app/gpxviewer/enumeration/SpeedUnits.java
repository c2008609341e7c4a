package com.velsarel.android.app.gpxviewer.enumeration;

/* Identifiers of speed units. */
public enum SpeedUnits
{
    /**
     * Unit.mSpeedUnitsShort and mSpeedUnitsLong are read by ordinal.
     */
    METERS_PER_SECOND,
    KILOMETERS_PER_HOUR,
    MILES_PER_HOUR,
    KNOTS
}
