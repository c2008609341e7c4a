/*
 * Shared behaviour for waypoint lists of opened files: deleting a waypoint, exporting the
 * opened-state file and saving modified files from the floating button. A delete removes the
 * waypoint from its file in memory and sets mWaypointsAddedDeleted on that file instead of saving
 * any state object, then flags markers and tracks for redraw. Subclasses supply getTracksFiles,
 * which each action here reads.
 */
package com.velsarel.android.app.gpxviewer.fragment;

import android.content.DialogInterface;
import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;

import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.callback.SimpleCallbackParam;
import com.velsarel.android.app.gpxviewer.model.GlobalTracksFilesIndex;
import com.velsarel.android.app.gpxviewer.model.TracksFile;
import com.velsarel.android.app.gpxviewer.model.TracksFiles;
import com.velsarel.android.app.gpxviewer.model.Waypoint;
import com.velsarel.android.app.gpxviewer.preference.AppState;
import com.velsarel.android.app.gpxviewer.util.Dialog;

import java.io.File;
import java.util.ArrayList;

public abstract class WaypointListOpenedBaseFragment extends WaypointListBaseFragment
{
    @Override
    public SimpleCallbackParam<GlobalTracksFilesIndex> getOnDeleteClickCallback()
    {
        return new SimpleCallbackParam<GlobalTracksFilesIndex>()
        {
            @Override
            public void call(final GlobalTracksFilesIndex index)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(getString(R.string.dialog_confirm_delete_waypoint));
                builder.setPositiveButton(getString(R.string.dialog_button_yes), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // The lookups repeat at confirm time, and each null result ends the action
                        // silently.
                        TracksFiles tracksFiles = getTracksFiles();
                        if (tracksFiles != null)
                        {
                            Waypoint waypoint = tracksFiles.getWaypoint(index);
                            if (waypoint != null)
                            {
                                TracksFile tracksFile = tracksFiles.getTracksFileForWaypoint(waypoint);
                                if (tracksFile != null)
                                {
                                    AppState.getInstance().mMainActivity.addWaypointToClear(waypoint);
                                    tracksFile.mWaypoints.remove(waypoint);
                                    // Nothing is written to storage here; the flag records on the
                                    // file that its waypoint set changed.
                                    tracksFile.mWaypointsAddedDeleted = true;
                                    
                                    fill();
                                    AppState.getInstance().mMainActivity.mRedrawMarkers = true;
                                    AppState.getInstance().mMainActivity.mRedrawTracks = true;
                                }
                            }
                        }
                    }
                });
                builder.setNegativeButton(getString(R.string.dialog_button_no), null);
                builder.show();
            }
        };
    }

    @Override
    public boolean handlePopupMenuItemClick(MenuItem item)
    {
        if (item.getItemId() == R.id.menu_export)
        {
            // Export uses the single file AppState builds for opened files rather than the listed
            // files, and is skipped when it has neither tracks nor waypoints; the item counts as
            // handled either way.
            TracksFile tracksFile = AppState.getInstance().getOpenedStateTracksFileForExport();
            if (tracksFile.mTracks.size() > 0 || tracksFile.mWaypoints.size() > 0)
            {
                super.exportTracksFileBrowse(tracksFile);
            }

            return true;
        }

        return false;
    }

    @Override
    public void onFabExportClick()
    {
        final TracksFiles tracksFiles = getTracksFiles();
        if (tracksFiles != null)
        {
            ArrayList<TracksFile> list = new ArrayList<TracksFile>();

            for (int i = 0; i < tracksFiles.mTracksFiles.size(); i++)
            {
                TracksFile tracksFile = tracksFiles.mTracksFiles.get(i);
                // Only files whose isModified check passes for these arguments are offered for
                // saving.
                if (tracksFile.isModified(4, 4))
                {
                    list.add(tracksFile);
                }
            }

            // The two arrays are filled in the same order, so a row chosen in the name dialog
            // indexes the matching file; each name is the last path segment of mFilePath.
            final TracksFile[] tracksFilesModified = new TracksFile[list.size()];
            String[] tracksFilesModifiedNames = new String[list.size()];
            for (int i = 0; i < list.size(); i++)
            {
                tracksFilesModified[i] = list.get(i);
                tracksFilesModifiedNames[i] = new File(list.get(i).mFilePath).getName();
            }

            // With two or more modified files the user picks one per tap, for example two files
            // give a two-row dialog and the chosen row is saved; a single file is saved without
            // asking, and none does nothing.
            if (tracksFilesModified.length > 1)
            {
                Dialog.showListOneRowDialog(getActivity(), getString(R.string.dialog_save_modified), tracksFilesModifiedNames, -1, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        exportTracksFile(tracksFilesModified[which]);
                    }
                });
            }
            else if (tracksFilesModified.length == 1)
            {
                exportTracksFile(tracksFilesModified[0]);
            }
        }
    }
}
