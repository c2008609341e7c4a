/*
 * Shows the waypoints of the local created and recorded tracks files, taken from AppState, and
 * handles their menu actions. Deleting a waypoint asks for confirmation, removes it from the file
 * that holds it, saves that file's state object and flags the matching map layer for redraw.
 * Exporting picks the created or recorded file, asking the user when both have waypoints, and
 * hands it to the base export flow. The floating export button clears the files' modified flags
 * and saves their states, while the track recording toggle is handed back to the calling activity
 * as a result.
 */
package com.velsarel.android.app.gpxviewer.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;

import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.callback.SimpleCallbackParam;
import com.velsarel.android.app.gpxviewer.model.GlobalTracksFilesIndex;
import com.velsarel.android.app.gpxviewer.model.TracksFile;
import com.velsarel.android.app.gpxviewer.model.TracksFiles;
import com.velsarel.android.app.gpxviewer.model.Waypoint;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.AppState;
import com.velsarel.android.app.gpxviewer.preference.CreatedState;
import com.velsarel.android.app.gpxviewer.preference.TrackRecordingState;
import com.velsarel.android.app.gpxviewer.util.DiskCacheBase;

public class WaypointListLocalFragment extends WaypointListBaseFragment
{
    @Override
    public int getMenuResId()
    {
        return R.menu.waypoint_list_recorded;
    }

    @Override
    public TracksFiles getTracksFiles()
    {
        // The list and every action below read the local files from the AppState singleton, so
        // delete and export work on the same objects AppState returns.
        return AppState.getInstance().getLocalTracksFiles();
    }

    @Override
    public SimpleCallbackParam<GlobalTracksFilesIndex> getOnDeleteClickCallback()
    {
        // The returned callback receives the index of the tapped waypoint and acts only after the
        // user confirms with the positive button; choosing no or dismissing the dialog leaves
        // everything unchanged.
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
                        // The files, the waypoint and its owning file are looked up again when the
                        // button is pressed; if any lookup returns null the confirmation does
                        // nothing.
                        TracksFiles tracksFiles = getTracksFiles();
                        if (tracksFiles != null)
                        {
                            Waypoint waypoint = tracksFiles.getWaypoint(index);
                            if (waypoint != null)
                            {
                                TracksFile tracksFile = tracksFiles.getTracksFileForWaypoint(waypoint);
                                if (tracksFile != null)
                                {
                                    // The waypoint is queued for clearing and its cached photos
                                    // are deleted before it is removed, while the object is still
                                    // at hand; this happens for any owning file found, whatever
                                    // its type.
                                    AppState.getInstance().mMainActivity.addWaypointToClear(waypoint);
                                    DiskCacheBase.deleteCachedWaypointPhotoFiles(getActivity(), waypoint);

                                    // Each file type has its own persisted state, so the removal
                                    // is saved through CreatedState here and TrackRecordingState
                                    // below, and only the redraw flag of the layer that held the
                                    // waypoint is raised.
                                    if (tracksFile.isCreatedTracksFile())
                                    {
                                        tracksFile.mWaypoints.remove(waypoint);
                                        CreatedState.getInstance().saveState();
                                        fill();
                                        AppState.getInstance().mMainActivity.mRedrawCreatedTracks = true;
                                    }
                                    else if (tracksFile.isRecordedTracksFile())
                                    {
                                        tracksFile.mWaypoints.remove(waypoint);
                                        TrackRecordingState.getInstance().saveState();
                                        fill();
                                        AppState.getInstance().mMainActivity.mRedrawRecordedTracks = true;
                                    }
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
    public boolean hasListHeaders()
    {
        return true;
    }

    @Override
    public boolean handlePopupMenuItemClick(MenuItem item)
    {
        if (item.getItemId() == R.id.menu_export)
        {
            // Shared export step: an empty file name is replaced with "export" before browsing,
            // and a file with no waypoints is skipped, so export never starts for an empty
            // waypoint set.
            final SimpleCallbackParam<TracksFile> callback = new SimpleCallbackParam<TracksFile>()
            {
                @Override
                public void call(TracksFile tracksFile)
                {
                    if (tracksFile.mName.equals(""))
                    {
                        tracksFile.mName = "export";
                    }

                    if (tracksFile.mWaypoints.size() > 0)
                    {
                        exportTracksFileBrowse(tracksFile);
                    }
                }
            };

            // The code treats the first entry as the created file and the second, if present, as
            // the recorded one, matching the order of the dialog labels below.
            final TracksFiles tracksFiles = getTracksFiles();
            if (tracksFiles != null && tracksFiles.mTracksFiles.size() > 0)
            {
                final TracksFile tracksFileCreated = tracksFiles.mTracksFiles.get(0);
                TracksFile tracksFileRecorded = null;

                if (tracksFiles.mTracksFiles.size() > 1)
                {
                    tracksFileRecorded = tracksFiles.mTracksFiles.get(1);
                }

                // When both files have waypoints the user chooses; for example 3 created and 2
                // recorded waypoints show the two-item dialog, while 3 and 0 skip it and export
                // the created file directly.
                if (tracksFileCreated.mWaypoints.size() > 0 &&
                    tracksFileRecorded != null && tracksFileRecorded.mWaypoints.size() > 0)
                {
                    final TracksFile tracksFileRecordedFinal = tracksFileRecorded;

                    CharSequence chooseChoices[] = new CharSequence[]
                    {
                        getString(R.string.tracks_routes_list_section_created),
                        getString(R.string.tracks_routes_list_section_recorded)
                    };

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.other_export);
                    builder.setItems(chooseChoices, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // setItems with two labels yields 0 or 1; the guard keeps any other
                            // value from reaching the ternary, which would treat it as the
                            // recorded file.
                            if (which < 0 || which > 1)
                            {
                                return; // invalid selection
                            }

                            TracksFile tracksFile =
                                which == 0 ? tracksFileCreated :
                                tracksFileRecordedFinal;

                            callback.call(tracksFile);
                        }
                    });
                    builder.show();
                }
                else if (tracksFileCreated.mWaypoints.size() > 0)
                {
                    callback.call(tracksFileCreated);
                }
                else if (tracksFileRecorded != null && tracksFileRecorded.mWaypoints.size() > 0)
                {
                    callback.call(tracksFileRecorded);
                }
            }

            // Returns true even when nothing was exported, since the export item itself was
            // handled.
            return true;
        }
        else if (item.getItemId() == R.id.menu_track_recording)
        {
            Intent result = new Intent();
            // VALUE_EXTRA_ACTION_TOGGLE_TRACK_RECORDING is returned to the calling activity, which performs the track
            // recording toggle.
            result.putExtra("EXTRA_ACTION", WaypointInfoFragment.VALUE_EXTRA_ACTION_TOGGLE_TRACK_RECORDING);
            getActivity().setResult(Activity.RESULT_OK, result);
            getActivity().finish();
            return true;
        }

        return false;
    }

    @Override
    public void onFabExportClick()
    {
        // Each created or recorded entry has its modified flag cleared and its own state object
        // saved; entries of other types and null entries are left alone.
        final TracksFiles tracksFiles = getTracksFiles();
        if (tracksFiles != null)
        {
            for (int i = 0; i < tracksFiles.mTracksFiles.size(); i++)
            {
                TracksFile tracksFile = tracksFiles.mTracksFiles.get(i);
                if (tracksFile != null)
                {
                    if (tracksFile.isCreatedTracksFile())
                    {
                        tracksFile.unsetModified();
                        CreatedState.getInstance().saveState();
                    }
                    else if (tracksFile.isRecordedTracksFile())
                    {
                        tracksFile.unsetModified();
                        TrackRecordingState.getInstance().saveState();
                    }
                }
            }
        }

        // Runs even when no files were found, so the button's visibility follows the current
        // modified flags.
        updateFabExportVisiblity();
    }

    @Override
    public void updateMenuItems(Menu menu)
    {
        // Only the track recording item's checked mark is synced to the current setting before
        // delegating to the base implementation.
        for (int i = 0; i < menu.size(); i++)
        {
            if (menu.getItem(i).getItemId() == R.id.menu_track_recording)
            {
                menu.getItem(i).setChecked(AppSettings.getInstance().mTrackRecording);
            }
        }

        super.updateMenuItems(menu);
    }
    
    @Override
    public String getListHeaderName(String fileName)
    {
        // The two fixed internal names of the local files get localized section titles; any other
        // name is shown as it is.
        if (fileName.equals("created-tracks-file"))
        {
            return getString(R.string.tracks_routes_list_section_created);
        }
        else if (fileName.equals("recorded-tracks-file"))
        {
            return getString(R.string.tracks_routes_list_section_recorded);
        }
        else
        {
            return fileName;
        }
    }

    @Override
    public void onWaypointVisibilityChanged(boolean waypointVisibility)
    {
        // Both flags are raised because the list mixes waypoints from the created and recorded
        // files, and the callback does not say which one changed.
        AppState.getInstance().mMainActivity.mRedrawCreatedTracks = true;
        AppState.getInstance().mMainActivity.mRedrawRecordedTracks = true;
    }
}
