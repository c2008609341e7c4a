package com.velsarel.android.app.gpxviewer.enumeration;

/* Filter types for file browser. */
public enum FileBrowserFilterType
{
    /**
     * Only the constant names are shown here; the file browser chooses what to list from them.
     */
    TRACKS,
    MARKER_IMAGES,
    CONFIGURATIONS,
    MBTILES,
    DIRECTORY_SCREENSHOTS,
    DIRECTORY_TRACKS,
    DIRECTORY_EMPTY
}
