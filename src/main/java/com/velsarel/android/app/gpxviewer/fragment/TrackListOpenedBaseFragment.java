/*
 * Adds delete, export and save-modified handling to the track list over the opened files. A delete
 * asks for confirmation. It then removes the track from the TracksFile that holds it, marks that
 * file's track set as changed, refreshes the list with fill and flags the main activity to redraw
 * tracks. The export menu item sends the global opened-state TracksFile through the base class
 * browse flow. The export button gathers the modified files and either exports the only one or
 * lets the user pick one from a list. Every path reads getTracksFiles afresh, and subclasses
 * supply it.
 */
package com.velsarel.android.app.gpxviewer.fragment;

import android.content.DialogInterface;
import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;

import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.callback.SimpleCallbackParam;
import com.velsarel.android.app.gpxviewer.model.GlobalTracksFilesIndex;
import com.velsarel.android.app.gpxviewer.model.Track;
import com.velsarel.android.app.gpxviewer.model.TracksFile;
import com.velsarel.android.app.gpxviewer.model.TracksFiles;
import com.velsarel.android.app.gpxviewer.preference.AppState;
import com.velsarel.android.app.gpxviewer.util.Dialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Track list of the opened files, with export and delete options.
 */
public abstract class TrackListOpenedBaseFragment extends TrackListBaseFragment {

    @Override
    public SimpleCallbackParam<GlobalTracksFilesIndex> getOnDeleteClickCallback() {
        // The returned callback only opens the dialog. All lookups happen inside the Yes handler,
        // so a list that changes while the dialog is open is read again at that point.
        return new SimpleCallbackParam<GlobalTracksFilesIndex>() {
            @Override
            public void call(final GlobalTracksFilesIndex index) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(getString(R.string.dialog_confirm_delete_track));
                builder.setPositiveButton(getString(R.string.dialog_button_yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        TracksFiles tracksFiles = getTracksFiles();

                        if (tracksFiles != null) {
                            Track track = tracksFiles.getTrack(index);

                            if (track != null) {

                                // The track must belong to a TracksFile in this set; if the index
                                // or the owning file can no longer be resolved, Yes does nothing.
                                TracksFile tracksFile = tracksFiles.getTracksFileForTrack(track);
                                if (tracksFile != null) {
                                    // The track is handed to the main activity for clearing and
                                    // then taken out of mTracks. mTracksAddedDeleted marks the
                                    // file's track set as changed, fill rebuilds the list, and
                                    // mRedrawTracks asks for the tracks to be drawn again.
                                    AppState.getInstance().mMainActivity.addTrackToClear(track);
                                    tracksFile.mTracks.remove(track);
                                    tracksFile.mTracksAddedDeleted = true;
                                    fill();
                                    AppState.getInstance().mMainActivity.mRedrawTracks = true;
                                }
                            }
                        }
                    }
                });
                // No only dismisses the dialog, and nothing is removed.
                builder.setNegativeButton(getString(R.string.dialog_button_no), null);
                builder.show();
            }
        };
    }

    @Override
    public boolean handlePopupMenuItemClick(MenuItem item) {
        if (item.getItemId() == R.id.menu_export) {
            TracksFile tracksFile = AppState.getInstance().getOpenedStateTracksFileForExport(); // Global TracksFile
            // Nothing is exported when the global file holds neither tracks nor waypoints, but the
            // item still counts as handled because true is returned.
            if (tracksFile.mTracks.size() > 0 || tracksFile.mWaypoints.size() > 0) {
                super.exportTracksFileBrowse(tracksFile, true);
            }
            return true;

        }
        else {
            return false;
        }
    }

    @Override
    public void onFabExportClick() {
        final TracksFiles tracksFiles = getTracksFiles();

        if (tracksFiles != null) {

            // Collect modified files
            final List<TracksFile> tracksFilesModified = new ArrayList<>();

            for(int i = 0; i < tracksFiles.mTracksFiles.size(); i++) {
                TracksFile tracksFile = tracksFiles.mTracksFiles.get(i);

                if (tracksFile.isModified(1, 4)) {
                    tracksFilesModified.add(tracksFile);
                }
            }

            // Select TracksFile to export (save)
            final int count = tracksFilesModified.size();
            // modifiedFiles and items share indexes, so the dialog's which value picks the file
            // whose name was shown in that row. Each row shows only the last part of mFilePath,
            // for example a.gpx for a path ending in /a.gpx.
            final TracksFile[] modifiedFiles = new TracksFile[count];
            final String[] items = new String[tracksFilesModified.size()];

            for (int i = 0; i < tracksFilesModified.size(); i++) {
                modifiedFiles[i] = tracksFilesModified.get(i);
                items[i] = (new File(tracksFilesModified.get(i).mFilePath)).getName();
            }

            // With two or more modified files the user picks one. With exactly one, it is exported
            // at once. With none, nothing happens.
            if (count > 1) {
                Dialog.showListOneRowDialog(
                        getActivity(),
                        getString(R.string.dialog_save_modified),
                        items,
                        -1,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                exportTracksFile(modifiedFiles[which]);
                            }
                        }
                );

            }
            else if (count == 1) {
                exportTracksFile(modifiedFiles[0]);
            }

        }
    }
}
