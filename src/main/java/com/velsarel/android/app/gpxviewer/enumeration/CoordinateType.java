package com.velsarel.android.app.gpxviewer.enumeration;

/* Identifiers of coordinate types. */
public enum CoordinateType
{
    /**
     * Unit.mCoordinateTypes and R.array.coordinate_types are read by ordinal, so they follow this
     * order.
     */
    LAT_LNG,
    MGRS,
    UTM
}
