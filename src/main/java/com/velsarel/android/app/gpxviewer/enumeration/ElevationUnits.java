package com.velsarel.android.app.gpxviewer.enumeration;

/* Identifiers of elevation units. */
public enum ElevationUnits
{
    /**
     * Unit.mElevationUnitsShort and mElevationUnitsLong are read by ordinal.
     */
    METERS,
    KILOMETERS,
    FEETS
}
