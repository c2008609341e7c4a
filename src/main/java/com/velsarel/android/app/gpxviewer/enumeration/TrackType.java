package com.velsarel.android.app.gpxviewer.enumeration;

/* Identifiers of track types. */
public enum TrackType
{
    /**
     * Stored by ordinal in the track cache, so new constants go at the end.
     */
    TRACK,
    ROUTE
}
