package com.velsarel.android.app.gpxviewer.enumeration;

/* Show mode for offline map data manager. */
public enum OfflineMapDataManagerShowMode
{
    /**
     * Picks whether the manager lists data already downloaded or data available remotely.
     */
    DOWNLOADED,
    REMOTE
}
