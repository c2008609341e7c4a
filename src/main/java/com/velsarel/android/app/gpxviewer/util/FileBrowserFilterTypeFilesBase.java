/*
 * Maps a FileBrowserFilterType to the file-name suffixes the file browser accepts. TRACKS and
 * DIRECTORY_TRACKS share the track list; the other lists come from FileBrowserFilterTypeFiles,
 * except MBTILES, which uses this class's own list. Any other type gets an empty array.
 */
package com.velsarel.android.app.gpxviewer.util;

import com.velsarel.android.app.gpxviewer.enumeration.FileBrowserFilterType;

public abstract class FileBrowserFilterTypeFilesBase
{
    public final static String[] MBTILES_FILTERS =
    {
        ".mbtiles"
    };

    /**
     * Returns the shared static arrays themselves, so a caller that writes into the result changes
     * it for every later call; only the fallback is a new empty array each time.
     */
    public static String[] getFileTypes(FileBrowserFilterType fileBrowserFilterType)
    {
        String fileTypes[];

        if (fileBrowserFilterType == FileBrowserFilterType.TRACKS || fileBrowserFilterType == FileBrowserFilterType.DIRECTORY_TRACKS)
        {
            fileTypes = FileBrowserFilterTypeFiles.TRACK_FILTERS;
        }
        else if (fileBrowserFilterType  == FileBrowserFilterType.MARKER_IMAGES)
        {
            fileTypes = FileBrowserFilterTypeFiles.MARKER_IMAGE_FILTERS;
        }
        else if (fileBrowserFilterType == FileBrowserFilterType.CONFIGURATIONS)
        {
            fileTypes = FileBrowserFilterTypeFiles.CONFIGURATION_FILTERS;
        }
        else if (fileBrowserFilterType == FileBrowserFilterType.DIRECTORY_SCREENSHOTS)
        {
            fileTypes = FileBrowserFilterTypeFiles.SCREENSHOT_FILTERS;
        }
        else if (fileBrowserFilterType == FileBrowserFilterType.MBTILES)
        {
            fileTypes = MBTILES_FILTERS;
        }
        // Default return empty array (mainly for directories)
        else
        {
            fileTypes = new String[0];
        }

        return fileTypes;
    }
}
