/*
 * Names offline map style types and resolves each one to a display name through a string array
 * resource.
 */
package com.velsarel.android.app.gpxviewer.enumeration;

import android.content.Context;

import com.velsarel.android.app.gpxviewer.R;

/* Identifiers for offline map style type. */
public enum OfflineMapStyleType
{
    BASIC,
    BUBBLE_WRAP,
    CINNABAR,
    RASTER,
    REFILL,
    STREET,
    TOPO,
    TRON,
    WALKABOUT;

    public static String getDisplayName(Context context, OfflineMapStyleType offlineMapStyleType)
    {
        final String[] offlineMapsNames = context.getResources().getStringArray(R.array.offline_maps_names);

        // Indexes by ordinal, so constant order must follow array order; TOPO (ordinal 6) needs
        // seven or more entries, otherwise the unknown name is returned.
        if (offlineMapStyleType.ordinal() < offlineMapsNames.length)
        {
            return offlineMapsNames[offlineMapStyleType.ordinal()];
        }
        else
        {
            return context.getString(R.string.other_unknown);
        }
    }
}
