package com.velsarel.android.app.gpxviewer.enumeration;

/* Identifiers of time zones used to show times. */
public enum TimeZoneType
{
    /**
     * Unit.mTimeZoneSettings and R.array.time_zones are read by ordinal. LOCAL is the time zone at
     * the point of the track, route or waypoint.
     */
    UTC,
    SYSTEM,
    LOCAL
}
