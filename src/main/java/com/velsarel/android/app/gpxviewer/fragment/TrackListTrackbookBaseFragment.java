/*
 * Handles the export popup item for Trackbook lists by exporting only the first TracksFile from
 * getTracksFiles through the base browse flow. When there is no file, or the first file has no
 * tracks or waypoints, nothing is exported, but true is still returned so the item counts as
 * handled.
 */
package com.velsarel.android.app.gpxviewer.fragment;

import android.view.MenuItem;

import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.model.TracksFile;
import com.velsarel.android.app.gpxviewer.model.TracksFiles;

/**
 * Track list of the Trackbook tracks, with export options.
 */
public abstract class TrackListTrackbookBaseFragment extends TrackListBaseFragment {

    @Override
    public boolean handlePopupMenuItemClick(MenuItem item) {
        if (item.getItemId() == R.id.menu_export) {
            TracksFiles tracksFiles = getTracksFiles();
            if (tracksFiles != null && tracksFiles.mTracksFiles.size() > 0) {
                TracksFile tracksFile = tracksFiles.mTracksFiles.get(0);
                if (tracksFile.mTracks.size() > 0 || tracksFile.mWaypoints.size() > 0) {
                    super.exportTracksFileBrowse(tracksFile, true);
                }
            }

            return true;
        }
        else {
            return false;
        }
    }

}
