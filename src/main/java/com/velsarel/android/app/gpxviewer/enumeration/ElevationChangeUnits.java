package com.velsarel.android.app.gpxviewer.enumeration;

/* Identifiers of elevation change units. */
public enum ElevationChangeUnits
{
    /**
     * Unit.mElevationChangeUnitsShort and mElevationChangeUnitsLong are read by ordinal.
     */
    ANGLE_OF_INCLINE,
    PERCENT_OF_SLOPE
}
