package com.velsarel.android.app.gpxviewer.enumeration;

/* Identifiers of the track recording service status. */
public enum TrackRecordingStatus
{
    /**
     * STOPPED, STARTED and PAUSED are the only states the recording service reports.
     */
    STOPPED,
    STARTED,
    PAUSED
}
