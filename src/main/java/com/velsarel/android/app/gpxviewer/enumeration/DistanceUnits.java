package com.velsarel.android.app.gpxviewer.enumeration;

/* Identifiers of distance units. */
public enum DistanceUnits
{
    /**
     * Unit.mDistanceUnitsShort and mDistanceUnitsLong are read by ordinal. The first four are
     * composite settings that switch between a small and a large unit; the rest are single units.
     */
    METRIC_M_KM,
    IMPERIAL_FT_MI,
    IMPERIAL_YD_MI,
    NAUTICAL_M_NMI,
    METERS,
    KILOMETERS,
    MILES,
    NAUTICAL_MILES,
    FEETS,
    YARDS
}
