package com.velsarel.android.app.gpxviewer.enumeration;

/* Identifiers of precipitation units. */
public enum PrecipitationUnits
{
    /**
     * Unit.mPrecipitationUnitsShort and mPrecipitationUnitsLong are read by ordinal.
     */
    MILLIMETERS,
    INCHES
}
