package com.velsarel.android.app.gpxviewer.enumeration;

/**
 * Enumeration of offline maps manager activity modes.
 */
public enum OfflineMapsManagerShowMode {

    /**
     * Used by the offline maps manager to choose which list it shows.
     */
    DOWNLOADED,     // for downloaded offline maps only
    REMOTE          // for new maps that can be downloaded

}
