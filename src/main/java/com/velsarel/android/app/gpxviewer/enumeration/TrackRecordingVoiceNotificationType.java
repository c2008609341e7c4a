package com.velsarel.android.app.gpxviewer.enumeration;

/* Identifiers for types of voice notifications of track recording. */
public enum TrackRecordingVoiceNotificationType
{
    /**
     * NONE turns voice notifications off.
     */
    DISTANCE,
    TIME,
    NONE
}
