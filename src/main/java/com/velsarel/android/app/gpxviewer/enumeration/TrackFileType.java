package com.velsarel.android.app.gpxviewer.enumeration;

/* Identifiers of tracks file types. */
public enum TrackFileType
{
    /**
     * Stored by ordinal in the tracks file cache, so new constants go at the end. NONE is a tracks
     * file without a file of its own.
     */
    GPX,
    KML,
    LOC,
    LOC_SIMPLE,
    NONE
}
