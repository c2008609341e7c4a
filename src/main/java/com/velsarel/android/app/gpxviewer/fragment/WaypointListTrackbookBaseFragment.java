/*
 * Export handling for trackbook waypoint lists: the export item exports only the first file from
 * getTracksFiles, provided it has tracks or waypoints. The item returns true even when nothing was
 * exported, and any other item returns false so subclasses can handle it.
 */
package com.velsarel.android.app.gpxviewer.fragment;

import android.view.MenuItem;

import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.model.TracksFile;
import com.velsarel.android.app.gpxviewer.model.TracksFiles;

public abstract class WaypointListTrackbookBaseFragment extends WaypointListBaseFragment
{
    @Override
    public boolean handlePopupMenuItemClick(MenuItem item)
    {
        if (item.getItemId() == R.id.menu_export)
        {
            TracksFiles tracksFiles = getTracksFiles();
            if (tracksFiles != null && tracksFiles.mTracksFiles.size() > 0)
            {
                TracksFile tracksFile = tracksFiles.mTracksFiles.get(0);
                if (tracksFile.mTracks.size() > 0 || tracksFile.mWaypoints.size() > 0)
                {
                    exportTracksFileBrowse(tracksFile);
                }
            }

            return true;
        }

        return false;
    }
}
