/*
 * Holds shared behaviour for track info screens. It sets a redraw flag on the main activity when a
 * track's file changes visibility or direction, handles the export button, and decides whether
 * edit and show/hide controls are offered. Several methods cast this to TrackInfoFragment, so they
 * work only when the concrete class is that type. Redraw flags are picked by file kind: created,
 * recorded, or any other file. Export also depends on the kind: Trackbook files are uploaded in
 * the background and marked unmodified only after a successful upload, while recorded and created
 * files are marked unmodified and cached at once. Any other file goes to an export that first asks
 * for permission.
 */
package com.velsarel.android.app.gpxviewer.fragment;

import android.app.Activity;
import android.os.AsyncTask;

import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.model.GlobalTracksFilesIndex;
import com.velsarel.android.app.gpxviewer.model.Track;
import com.velsarel.android.app.gpxviewer.model.TracksFile;
import com.velsarel.android.app.gpxviewer.model.TracksFileBase;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.AppState;
import com.velsarel.android.app.gpxviewer.preference.TrackRecordingState;
import com.velsarel.android.app.gpxviewer.util.Connectivity;
import com.velsarel.android.app.gpxviewer.util.Dialog;
import com.velsarel.android.app.gpxviewer.worker.UploadToTrackbookTask;

public abstract class TrackInfoBaseFragment extends InfoBaseFragment {

    /**
     * Exactly one redraw flag is set, and created files are checked before recorded ones; a null
     * file sets none.
     */
    public void onTrackVisibilityChanged(boolean visibility) {
        TracksFileBase tracksFileBase = getTracksFile();
        if (tracksFileBase != null) {

            if (tracksFileBase.isCreatedTracksFile()) {
                AppState.getInstance().mMainActivity.mRedrawCreatedTracks = true;
            } else if (tracksFileBase.isRecordedTracksFile()) {
                AppState.getInstance().mMainActivity.mRedrawRecordedTracks = true;
            } else {
                AppState.getInstance().mMainActivity.mRedrawTracks = true;
            }

        }
    }

    /**
     * Uses the same choice of flag by kind, but here tracksFile must be non-null.
     */
    public void onReverseDirectionTrackSuccess(TracksFile tracksFile) {
        if (tracksFile.isCreatedTracksFile())
            AppState.getInstance().mMainActivity.mRedrawCreatedTracks = true;
        else if (tracksFile.isRecordedTracksFile())
            AppState.getInstance().mMainActivity.mRedrawRecordedTracks = true;
        else
            AppState.getInstance().mMainActivity.mRedrawTracks = true;
    }

    public void onExportButtonClick() {
        // Without an activity no dialog or task can be started, so the click is ignored.
        if (getActivity() == null)
            return;

        final TracksFile tracksFile = ((TrackInfoFragment)this).getTracksFile();
        if (tracksFile != null) {
            if (tracksFile.isTrackbookTracksFile()) {
                // The connectivity check comes first, so an offline user gets a dialog even when
                // the track would not qualify for upload.
                if (!Connectivity.isConnected(getActivity())) {
                    Dialog.showOkDialog(getActivity(), R.string.dialog_not_connected_to_internet);
                    return;
                }

                Track track = ((TrackInfoFragment)this).getTrack();
                // A missing track, or one with fewer than two points, is not uploaded, and the tap
                // gives no message.
                if (track == null || track.mTrackPoints.size() < 2) {
                    return;
                }

                // A new upload starts only when none is running, so a second tap during an upload
                // is ignored.
                if (mUploadToTrackbookTask == null || mUploadToTrackbookTask.getStatus() != AsyncTask.Status.RUNNING) {

                    // The task takes an array, here holding one track, and onSuccess walks the
                    // same array to clear its flags.
                    final Track[] tracks = new Track[1];
                    tracks[0] = track;

                    mUploadToTrackbookTask = new UploadToTrackbookTask(getActivity(), tracks,false);
                    mUploadToTrackbookTask.setOnSuccessCallback(new UploadToTrackbookTask.OnSuccessListener() {
                        @Override
                        public void onSuccess() {
                            // Modified flags are cleared only on success, so a failed upload
                            // leaves the file marked as changed.
                            tracksFile.mMetadataModified = false;
                            tracksFile.mTracksAddedDeleted = false;
                            tracksFile.mWaypointsAddedDeleted = false;

                            for (Track track: tracks) {
                                track.mMetadataModified = false;
                                track.mDataModified = false;
                            }

                            // The view refresh is posted with runOnUiThread and skipped when the
                            // fragment no longer has an activity.
                            Activity activity = getActivity();
                            if (activity == null)
                                return;

                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ((TrackInfoFragment)TrackInfoBaseFragment.this).showTrack();
                                }
                            });
                        }
                    });
                    mUploadToTrackbookTask.execute();
                }
            } else if (tracksFile.isRecordedTracksFile() || tracksFile.isCreatedTracksFile()) {
                Track track = ((TrackInfoFragment)this).getTrack();

                // Recorded and created files count as saved once they are written to the cache.
                // Graphs are then regenerated before the track view is redrawn.
                tracksFile.mMetadataModified = false;
                tracksFile.mTracksAddedDeleted = false;
                tracksFile.mWaypointsAddedDeleted = false;
                track.mMetadataModified = false;
                track.mDataModified = false;
                tracksFile.saveToCache(getActivity(), false);

                ((TrackInfoFragment)this).regenerateGraphs();

                ((TrackInfoFragment)this).showTrack();
            } else {
                ((TrackInfoFragment)this).exportTracksFileAskPermission(tracksFile);
            }
        }
    }

    public void onUploadButtonClick() {

    }

    /**
     * Edit buttons are hidden when there is no tracks file, and for a Trackbook file unless
     * mDownloadTrackbookTracks is set. They are also hidden for the track currently being
     * recorded, while a null current track counts as editable.
     */
    public boolean canShowEditButtons() {
        TracksFile tracksFile = ((TrackInfoFragment)this).getTracksFile();
        if (tracksFile != null) {
            GlobalTracksFilesIndex currentTrack = ((TrackInfoFragment)this).mCurrentTrack;

            if (tracksFile.isTrackbookTracksFile() && !AppState.getInstance().mDownloadTrackbookTracks) {
                return false;
            }

            if (currentTrack == null || !(currentTrack.equals(TrackRecordingState.getInstance().mRecordedTrackIdx))) {
                return true;
            }
        }

        return false;
    }

    public boolean canShowHideTracksWaypoints() {
        // Tracks and waypoints can be shown or hidden only while create/edit mode is off.
        return !AppSettings.getInstance().mCreateEdit;
    }

    public void showCanShowHideTracksWaypointsError() {
        Dialog.showOkDialog(getActivity(), getString(R.string.dialog_cannot_show_hide_tracks_create_edit));
    }
}
