/*
 * Concrete track list over Trackbook tracks that works only while logged in to Trackbook:
 * getTracksFiles and the delete callback both return null otherwise. Deleting asks for
 * confirmation when a connection is present. It then runs a DeleteFromTrackbookTask that refreshes
 * the list on the UI thread when it finishes. The export button uploads the changed tracks of each
 * Trackbook file with an UploadToTrackbookTask and clears their modified flags on success. The
 * manage item opens the Trackbook dialog, and both of its callbacks refresh the list.
 */
package com.velsarel.android.app.gpxviewer.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.Menu;
import android.view.MenuItem;

import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.callback.SimpleCallback;
import com.velsarel.android.app.gpxviewer.callback.SimpleCallbackParam;
import com.velsarel.android.app.gpxviewer.model.GlobalTracksFilesIndex;
import com.velsarel.android.app.gpxviewer.model.Track;
import com.velsarel.android.app.gpxviewer.model.TracksFile;
import com.velsarel.android.app.gpxviewer.model.TracksFiles;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.AppState;
import com.velsarel.android.app.gpxviewer.preference.TrackbookState;
import com.velsarel.android.app.gpxviewer.util.Connectivity;
import com.velsarel.android.app.gpxviewer.util.Dialog;
import com.velsarel.android.app.gpxviewer.worker.DeleteFromTrackbookTask;
import com.velsarel.android.app.gpxviewer.worker.UploadToTrackbookTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Track list of the Trackbook tracks, with upload, export and delete options.
 */
public class TrackListTrackbookFragment extends TrackListTrackbookBaseFragment {

    // === ABSTRACT CALLS ===

    @Override
    public int getMenuResId() {
        return R.menu.track_list_trackbook;
    }

    @Override
    public TracksFiles getTracksFiles() {
        if (AppSettings.getInstance().isLoggedInTrackbook()) {
            return TrackbookState.getInstance().getTracksFiles();
        }
        else {
            return null;
        }
    }

    @Override
    public String getListHeaderName(String fileName) {
        // The header name is empty; headers never show here because hasListHeaders returns false.
        return "";
    }

    @Override
    public boolean hasListHeaders() {
        return false;
    }

    @Override
    public SimpleCallbackParam<GlobalTracksFilesIndex> getOnDeleteClickCallback() {

        // While logged out, no delete callback is supplied at all.
        if (AppSettings.getInstance().isLoggedInTrackbook()) {
            return new SimpleCallbackParam<GlobalTracksFilesIndex>() {
                @Override
                public void call(final GlobalTracksFilesIndex index) {
                    // Connectivity is checked when the delete is requested, not when Yes is
                    // pressed. When offline, only an OK dialog appears.
                    if (Connectivity.isConnected(getActivity())) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                        builder.setMessage(getString(R.string.dialog_confirm_delete_track));
                        builder.setPositiveButton(getString(R.string.dialog_button_yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                TracksFiles tracksFiles = getTracksFiles();

                                if (tracksFiles != null) {
                                    Track track = tracksFiles.getTrack(index);

                                    // Only one delete task runs at a time. A new one starts when
                                    // none exists or the previous one is no longer RUNNING, so a
                                    // Yes pressed during a running delete does nothing.
                                    if (mDeleteFromTrackbookTask == null || mDeleteFromTrackbookTask.getStatus() != AsyncTask.Status.RUNNING) {
                                        mDeleteFromTrackbookTask = new DeleteFromTrackbookTask(getActivity(), track);
                                        mDeleteFromTrackbookTask.setOnFinishListener(new DeleteFromTrackbookTask.OnFinishListener() {
                                            @Override
                                            public void onFinish() {
                                                // Refresh the list when done
                                                if (getActivity() != null) {
                                                    // The refresh is posted with runOnUiThread and is
                                                    // skipped when the fragment no longer has an
                                                    // activity.
                                                    getActivity().runOnUiThread(
                                                        new Runnable() {
                                                            public void run() {
                                                                fill();
                                                            }
                                                        }
                                                    );
                                                }
                                            }
                                        });
                                        mDeleteFromTrackbookTask.execute();
                                    }
                                }
                            }
                        });
                        builder.setNegativeButton(getString(R.string.dialog_button_no), null);
                        builder.show();
                    }
                    else {
                        Dialog.showOkDialog(getActivity(), R.string.dialog_not_connected_to_internet);
                    }
                }
            };
        }
        else {
            return null;
        }
    }

    // === INIT ===

    @Override
    public void updateMenuItems(Menu menu) {
        super.updateMenuItems(menu);
    }

    // === MENU ACTIONS ===

    @Override
    public boolean handlePopupMenuItemClick(MenuItem item) {
        if (super.handlePopupMenuItemClick(item)) {
            return false;
        }
        else if (item.getItemId() == R.id.menu_trackbook_manage) {
            Dialog.showTrackbookDialog(getActivity(), getLayoutInflater(), null, null,
                    new SimpleCallback() {
                        @Override
                        public void call() {
                            // The first callback also flags markers and tracks for redraw; the
                            // second callback only refreshes the list.
                            fill();
                            AppState.getInstance().mMainActivity.mRedrawMarkers = true;
                            AppState.getInstance().mMainActivity.mRedrawTracks = true;
                        }
                    },
                    new SimpleCallback() {
                        @Override
                        public void call() {
                            fill();
                        }
                    }
            );
            return true;

        }
        else {
            return false;
        }
    }

    @Override
    public void onFabExportClick() {
        TracksFiles tracksFiles = getTracksFiles();

        if (tracksFiles != null) {
            // Each Trackbook file starts its own upload, but the RUNNING check below is shared.
            // While a task started for an earlier file in this loop is still RUNNING, later files
            // are skipped.
            for (int i = 0; i < tracksFiles.mTracksFiles.size(); i++) {

                final TracksFile tracksFile = tracksFiles.mTracksFiles.get(i);


                if (tracksFile != null && tracksFile.isTrackbookTracksFile()) {

                    // GPX tracks from Trackbook
                    if (mUploadToTrackbookTask == null || mUploadToTrackbookTask.getStatus() != AsyncTask.Status.RUNNING) {
                        // Get modified Trackbook tracks
                        List<Track> tracksModified = new ArrayList<>();
                        // A track counts as changed when its metadata flag or its data flag is
                        // set. For example, a file of three tracks where only the second has
                        // mDataModified yields a one-element array.
                        for (int j = 0; j < tracksFile.mTracks.size(); j++) {
                            if (tracksFile.mTracks.get(j).mMetadataModified || tracksFile.mTracks.get(j).mDataModified) {
                                tracksModified.add(tracksFile.mTracks.get(j));
                            }
                        }

                        // The tracks are copied into a final array so the success listener resets
                        // exactly the tracks that were sent.
                        final Track[] tracks = new Track[tracksModified.size()];
                        for (int j = 0; j < tracksModified.size(); j++) {
                            tracks[j] = tracksModified.get(j);
                        }

                        // Upload tracks to trackbook and set modified value to false
                        mUploadToTrackbookTask = new UploadToTrackbookTask(getActivity(), tracks, false);
                        // The flags are cleared only in onSuccess, so after a failed upload the
                        // tracks stay marked as changed and are sent again on the next export.
                        mUploadToTrackbookTask.setOnSuccessCallback(new UploadToTrackbookTask.OnSuccessListener() {
                            @Override
                            public void onSuccess() {
                                // Set modified flags to false
                                for (int i = 0; i < tracks.length; i++) {
                                    Track currentTrack = tracks[i];
                                    currentTrack.mMetadataModified = false;
                                    currentTrack.mDataModified = false;
                                }

                                // updateFabExportVisiblity runs on the UI thread, and only while
                                // the fragment still has an activity, so the export button
                                // reflects the cleared flags.
                                if (getActivity() != null) {
                                    getActivity().runOnUiThread(
                                            new Runnable() {
                                                public void run() {
                                                    updateFabExportVisiblity();
                                                }
                                            }
                                    );
                                }
                            }
                        });
                        mUploadToTrackbookTask.execute();
                    }

                }
            }
        }
    }

    @Override
    public void onTrackVisibilityChanged(boolean visible) {
        AppState.getInstance().mMainActivity.mRedrawTracks = true;
    }
}
