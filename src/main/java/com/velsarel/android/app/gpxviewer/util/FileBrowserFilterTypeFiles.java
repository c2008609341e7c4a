package com.velsarel.android.app.gpxviewer.util;

import com.velsarel.android.app.gpxviewer.enumeration.FileBrowserFilterType;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;

/**
 * File extensions accepted by the file browser filters, and checks of paths against them. Each
 * extension keeps its leading dot, so ".gpx".substring(1) gives the icon suffix "gpx".
 */
public class FileBrowserFilterTypeFiles extends FileBrowserFilterTypeFilesBase
{
    public final static String[] TRACK_FILTERS =
    {
        ".gpx",
        ".gpz",
        ".kml",
        ".kmz",
        ".loc"
    };

    public final static String[] MARKER_IMAGE_FILTERS =
    {
        ".png",
        ".jpg",
        ".jpeg",
        ".gif",
        ".bmp"
    };

    public final static String[] SCREENSHOT_FILTERS =
    {
        ".jpg",
        ".jpeg",
        ".png"
    };

    public final static String[] CONFIGURATION_FILTERS =
    {
        ".cfg"
    };

    /**
     * Whether the path ends with one of the extensions of the filter type, ignoring case.
     */
    public static boolean filePathContainsFilterType(FileBrowserFilterType fileBrowserFilterType, String filePath)
    {
        for (String filter : getFileTypes(fileBrowserFilterType))
        {
            if (filePathContainsFilterString(filter, filePath))
                return true;
        }

        return false;
    }

    /**
     * Whether the extension (with its dot, e.g. ".png") belongs to the filter type, ignoring case.
     */
    public static boolean filterTypeContainsExtension(FileBrowserFilterType fileBrowserFilterType, String extension)
    {
        for (String filter : getFileTypes(fileBrowserFilterType))
        {
            if (filter.equalsIgnoreCase(extension))
                return true;
        }

        return false;
    }

    /**
     * Whether the path ends with the filter string, ignoring case; "/a/Track.GPX" matches ".gpx".
     */
    public static boolean filePathContainsFilterString(String filter, String filePath)
    {
        return filePath != null && filePath.toLowerCase(AppSettings.LOCALE).endsWith(filter.toLowerCase(AppSettings.LOCALE));
    }
}
