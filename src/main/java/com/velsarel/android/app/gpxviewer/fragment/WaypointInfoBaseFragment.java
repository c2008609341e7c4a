/*
 * Base for the waypoint info screen. It decides whether visibility can be toggled, reports when it
 * cannot, routes visibility changes to the matching redraw flag and saves a changed waypoint. How
 * it saves depends on the kind of TracksFile holding the waypoint. Trackbook files upload the
 * single waypoint and clear the modified flags on success. Recorded or created files clear the
 * flags and write the cache. Any other file goes through the export-with-permission flow.
 */
package com.velsarel.android.app.gpxviewer.fragment;

import android.os.AsyncTask;

import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.model.TracksFile;
import com.velsarel.android.app.gpxviewer.model.TracksFileBase;
import com.velsarel.android.app.gpxviewer.model.Waypoint;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.AppState;
import com.velsarel.android.app.gpxviewer.util.Connectivity;
import com.velsarel.android.app.gpxviewer.util.Dialog;
import com.velsarel.android.app.gpxviewer.worker.ExportTracksFileTask;
import com.velsarel.android.app.gpxviewer.worker.UploadToTrackbookTask;

/**
 * Show the Waypoint info.
 */

public abstract class WaypointInfoBaseFragment extends InfoBaseFragment implements ExportTracksFileTask.OnCompleteListener, ExportTracksFileTask.OnFailureListener {

    // === SETUP ===

    public boolean canShowHideTracksWaypoints() {
        // Showing or hiding is refused while AppSettings.mCreateEdit is set;
        // showCanShowHideTracksWaypointsError shows the matching message.
        return !AppSettings.getInstance().mCreateEdit;
    }

    // === INFO ===

    public void showCanShowHideTracksWaypointsError() {
        Dialog.showOkDialog(
                getActivity(),
                getString(R.string.dialog_cannot_show_hide_tracks_create_edit)
        );
    }

    // === UI ACTIONS ===

    public void onWaypointVisibilityChanged(boolean visible) {
        TracksFileBase tracksFileBase = getTracksFile();

        if (tracksFileBase != null) {
            // Exactly one redraw flag is raised, chosen in this order: created file, then recorded
            // file, then ordinary tracks for everything else. No flag is raised when there is no
            // file.
            if (tracksFileBase.isCreatedTracksFile()) {
                AppState.getInstance().mMainActivity.mRedrawCreatedTracks = true;
            }
            else if (tracksFileBase.isRecordedTracksFile()) {
                AppState.getInstance().mMainActivity.mRedrawRecordedTracks = true;

            }
            else {
                AppState.getInstance().mMainActivity.mRedrawTracks = true;
            }
        }
    }

    public void onUploadButtonClick() {
    }

    public void onExportButtonClick() {
        if (getActivity() != null) {

            // The cast requires this fragment to be a WaypointInfoFragment; its getTracksFile and
            // getWaypoint supply the data used below.
            final WaypointInfoFragment fragment = (WaypointInfoFragment) this;
            final TracksFile tracksFile = fragment.getTracksFile();

            if (tracksFile != null) {

                if (tracksFile.isTrackbookTracksFile()) {

                    // Upload waypoint to Trackbook
                    final Waypoint waypoint = fragment.getWaypoint();

                    if (waypoint != null) {

                        if (Connectivity.isConnected(getActivity())) {
                            // Only one upload runs at a time per fragment, so a click while the
                            // previous task is RUNNING is ignored.
                            if (mUploadToTrackbookTask == null || mUploadToTrackbookTask.getStatus() != AsyncTask.Status.RUNNING) {
                                final Waypoint[] waypoints = new Waypoint[1];
                                waypoints[0] = waypoint;

                                // Upload waypoint to trackbook and set modified value to false
                                mUploadToTrackbookTask = new UploadToTrackbookTask(getActivity(), waypoints, false);
                                mUploadToTrackbookTask.setOnSuccessCallback(new UploadToTrackbookTask.OnSuccessListener() {
                                    @Override
                                    public void onSuccess() {
                                        // A successful upload clears the file's metadata and
                                        // waypoint-set flags as well as the waypoint's own flags.
                                        tracksFile.mMetadataModified = false;
                                        tracksFile.mWaypointsAddedDeleted = false;
                                        for (Waypoint waypoint : waypoints) {
                                            waypoint.mMetadataModified = false;
                                            waypoint.mDataModified = false;
                                        }

                                        // The fragment may be detached by the time the upload
                                        // succeeds.
                                        android.app.Activity activity = getActivity();
                                        if (activity != null) {
                                            activity.runOnUiThread(
                                                    new Runnable() {
                                                        public void run() {
                                                            // showWaypoint redraws the info with the cleared
                                                            // flags.
                                                            fragment.showWaypoint();
                                                        }
                                                    }
                                            );
                                        }

                                    }
                                });
                                mUploadToTrackbookTask.execute();

                            }

                        }
                        else {
                            Dialog.showOkDialog(getActivity(), R.string.dialog_not_connected_to_internet);
                        }
                    }
                }
                else if (tracksFile.isRecordedTracksFile() || tracksFile.isCreatedTracksFile()) {

                    final Waypoint waypoint = fragment.getWaypoint();

                    // The flags are cleared before saveToCache, so the save already sees them as
                    // unmodified, and showWaypoint then displays that state.
                    tracksFile.mMetadataModified = false;
                    waypoint.mMetadataModified = false;
                    waypoint.mDataModified = false;

                    // Save modified values to cache
                    tracksFile.saveToCache(getActivity(), false);
                    fragment.showWaypoint();
                }
                else {
                    // Export file with modified content
                    fragment.exportTracksFileAskPermission(tracksFile);
                }
            }
        }
    }

}
