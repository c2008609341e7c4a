package com.velsarel.android.app.gpxviewer.enumeration;

import android.content.Context;

import com.velsarel.android.app.gpxviewer.R;

/* Identifiers for offline map data type. */
public enum OfflineMapDataType
{
    VECTOR,
    NORMAL,
    CONTOURS,
    RASTER,
    /**
     * UNKNOWN has no display name of its own and shares the fallback string with any unmatched
     * value.
     */
    UNKNOWN;

    /**
     * Returns a displayed name of the given offline map data type.
     *
     * @param context of the application.
     * @param offlineMapDataType is given offline map data type.
     * @return a displayed name of the given offline map data type.
     */
    public static String getDisplayName(Context context, OfflineMapDataType offlineMapDataType)
    {
        // Any value without its own branch, UNKNOWN included, gets the generic unknown string.
        if (offlineMapDataType == OfflineMapDataType.VECTOR)
        {
            return context.getString(R.string.offline_map_data_vector_display_name);
        }
        else if (offlineMapDataType == OfflineMapDataType.NORMAL)
        {
            return context.getString(R.string.offline_map_data_normal_display_name);
        }
        else if (offlineMapDataType == OfflineMapDataType.CONTOURS)
        {
            return context.getString(R.string.offline_map_data_contours_display_name);
        }
        else if (offlineMapDataType == OfflineMapDataType.RASTER)
        {
            return context.getString(R.string.offline_map_data_raster_display_name);
        }
        else
        {
            return context.getString(R.string.other_unknown);
        }
    }
}
