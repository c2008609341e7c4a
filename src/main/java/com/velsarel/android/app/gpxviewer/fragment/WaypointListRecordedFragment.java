/*
 * Shows the waypoints of the recording session as a list, and the list only has content while the
 * track recording setting is on, because getTracksFiles returns null otherwise. Unlike track
 * deletion, waypoint deletion has no recording-status guard. A confirmed delete removes the
 * waypoint from its file's list and saves the recording state, then refills the list and flags the
 * main activity. The popup menu exports the first recorded tracks file or passes the recording
 * toggle back to the caller.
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
import com.velsarel.android.app.gpxviewer.preference.TrackRecordingState;

public class WaypointListRecordedFragment extends WaypointListBaseFragment {

    @Override
    public SimpleCallbackParam<GlobalTracksFilesIndex> getOnDeleteClickCallback() {
        return new SimpleCallbackParam<GlobalTracksFilesIndex>() {
            @Override
            public void call(final GlobalTracksFilesIndex index) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                builder.setMessage(getString(R.string.dialog_confirm_delete_waypoint));
                builder.setPositiveButton(getString(R.string.dialog_button_yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The tracks files are fetched again on confirmation, so a null from
                        // recording being switched off in the meantime skips the delete. Both the
                        // waypoint and its owning file must resolve first.
                        TracksFiles tracksFiles = getTracksFiles();
                        if (tracksFiles != null) {
                            Waypoint waypoint = tracksFiles.getWaypoint(index);
                            if (waypoint != null) {
                                TracksFile tracksFile = tracksFiles.getTracksFileForWaypoint(waypoint);
                                if (tracksFile != null) {
                                    // The waypoint is handed to the main activity before it is
                                    // removed from the file, and saveState then persists the
                                    // shortened list.
                                    AppState.getInstance().mMainActivity.addWaypointToClear(waypoint);

                                    tracksFile.mWaypoints.remove(waypoint);
                                    TrackRecordingState.getInstance().saveState();
                                    // Refilling drops the deleted row, and the flag marks recorded
                                    // tracks for redrawing.
                                    fill();

                                    AppState.getInstance().mMainActivity.mRedrawRecordedTracks = true;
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
    public int getMenuResId() {
        return R.menu.waypoint_list_recorded;
    }

    @Override
    public boolean handlePopupMenuItemClick(MenuItem item) {
        if (item.getItemId() == R.id.menu_export) {
            TracksFiles tracksFiles = getTracksFiles();
            if (tracksFiles != null) {
                // Only the first tracks file is exported, directly through exportTracksFile, and
                // only when it holds at least one track or waypoint.
                if (tracksFiles.mTracksFiles.size() > 0) {
                    TracksFile tracksFile = tracksFiles.mTracksFiles.get(0);
                    if (tracksFile.mTracks.size() > 0 || tracksFile.mWaypoints.size() > 0) {
                        exportTracksFile(tracksFile);
                    }
                }
            }
            return true;
        } else if (item.getItemId() == R.id.menu_track_recording) {
            // Let the calling activity handle the track recording action
            Intent i = new Intent();
            // VALUE_EXTRA_ACTION_TOGGLE_TRACK_RECORDING is handed back to the calling activity, which performs the recording
            // toggle after this one finishes.
            i.putExtra("EXTRA_ACTION", WaypointInfoFragment.VALUE_EXTRA_ACTION_TOGGLE_TRACK_RECORDING);
            getActivity().setResult(Activity.RESULT_OK, i);
            getActivity().finish();
            return true;
        }
        // Other menu ids are not handled here.
        return false;
    }

    @Override
    public TracksFiles getTracksFiles() {
        // The list is empty-backed when recording is off, because null is returned and every
        // caller checks for it.
        if (AppSettings.getInstance().mTrackRecording) {
            return TrackRecordingState.getInstance().getTracksFiles();
        }
        return null;
    }

    @Override
    public boolean hasListHeaders() {
        return false;
    }

    @Override
    public void onWaypointVisibilityChanged(boolean visible) {
        // Hiding or showing a waypoint only sets the redraw flag.
        AppState.getInstance().mMainActivity.mRedrawRecordedTracks = true;
    }

    @Override
    public void updateMenuItems(Menu menu) {
        // The recording item's checked state mirrors the setting before the base class updates the
        // rest of the menu.
        for (int i = 0; i < menu.size(); ++i) {
            if (menu.getItem(i).getItemId() == R.id.menu_track_recording) {
                menu.getItem(i).setChecked(AppSettings.getInstance().mTrackRecording);
            }
        }

        super.updateMenuItems(menu);
    }
}
