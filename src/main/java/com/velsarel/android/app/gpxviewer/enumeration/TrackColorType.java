package com.velsarel.android.app.gpxviewer.enumeration;

/* Enumeration of track color type. */
public enum TrackColorType
{
    /**
     * Tells loaded tracks and routes apart from a track being recorded, for color choice.
     */
    TRACK_ROUTE,
    RECORDED_TRACK
}
