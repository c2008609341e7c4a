/*
 * Shows the tracks of the recording session as a list, and the list only has content while the
 * track recording setting is on, because getTracksFiles returns null otherwise. Deleting goes
 * through a confirmation dialog and is refused unless recording is STOPPED. A confirmed delete is
 * passed to TrackRecordingState, the list is refilled and the main activity is flagged to redraw
 * recorded tracks. The popup menu exports the first recorded tracks file or hands the recording
 * toggle back to the calling activity, and the toggle item's checked state follows the setting.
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
import com.velsarel.android.app.gpxviewer.enumeration.TrackRecordingStatus;
import com.velsarel.android.app.gpxviewer.model.GlobalTracksFilesIndex;
import com.velsarel.android.app.gpxviewer.model.Track;
import com.velsarel.android.app.gpxviewer.model.TracksFile;
import com.velsarel.android.app.gpxviewer.model.TracksFiles;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.AppState;
import com.velsarel.android.app.gpxviewer.preference.TrackRecordingState;
import com.velsarel.android.app.gpxviewer.util.Dialog;

import java.util.HashSet;

public class TrackListRecordedFragment extends TrackListBaseFragment {

    @Override
    public SimpleCallbackParam<GlobalTracksFilesIndex> getOnDeleteClickCallback() {
        return new SimpleCallbackParam<GlobalTracksFilesIndex>() {
            @Override
            public void call(final GlobalTracksFilesIndex index) {
                // A delete is only offered while recording is STOPPED; in any other status the
                // user just gets an OK dialog and nothing is removed.
                if (TrackRecordingState.getInstance().mStatus == TrackRecordingStatus.STOPPED) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                    builder.setMessage(getString(R.string.dialog_confirm_delete_track));
                    builder.setPositiveButton(getString(R.string.dialog_button_yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The tracks files are fetched again when Yes is pressed, not when the
                            // dialog opened, so if recording was switched off in between this
                            // returns null and nothing happens. The track and its owning file must
                            // both resolve before anything is deleted.
                            TracksFiles tracksFiles = getTracksFiles();
                            if (tracksFiles != null) {
                                Track track = tracksFiles.getTrack(index);
                                if (track != null) {
                                    TracksFile tracksFile = tracksFiles.getTracksFileForTrack(track);
                                    if (tracksFile != null) {
                                        HashSet<Integer> trackIndexes = new HashSet<>();
                                        // Only the element index of the global index is passed,
                                        // wrapped in a one-element set, so an index whose element
                                        // index is 2 becomes {2}.
                                        trackIndexes.add(index.mElementIndex);
                                        TrackRecordingState.getInstance().deleteTracks(getActivity(), null, trackIndexes);
                                        // The list is refilled after the delete so the removed row
                                        // disappears, and the flag tells the main activity that
                                        // recorded tracks changed.
                                        fill();

                                        AppState.getInstance().mMainActivity.mRedrawRecordedTracks = true;
                                    }
                                }
                            }
                        }
                    });
                    builder.setNegativeButton(getString(R.string.dialog_button_no), null);

                    builder.show();
                } else {
                    Dialog.showOkDialog(getActivity(), R.string.dialog_cannot_delete_track_while_track_recording);
                }
            }
        };
    }

    @Override
    public int getMenuResId() {
        return R.menu.track_list_recorded;
    }

    @Override
    public boolean handlePopupMenuItemClick(MenuItem item) {
        if (item.getItemId() == R.id.menu_export) {
            TracksFiles tracksFiles = getTracksFiles();
            if (tracksFiles != null) {
                // Only the first tracks file is exported, and a file with no tracks and no
                // waypoints is skipped without a message; the item still counts as handled.
                if (tracksFiles.mTracksFiles.size() > 0) {
                    TracksFile tracksFile = tracksFiles.mTracksFiles.get(0);
                    if (tracksFile.mTracks.size() > 0 || tracksFile.mWaypoints.size() > 0) {
                        exportTracksFileBrowse(tracksFile, false);
                    }
                }
            }
            return true;
        } else if (item.getItemId() == R.id.menu_track_recording) {
            // Let the calling activity handle the track recording action
            Intent i = new Intent();
            // The activity is closed with this result instead of toggling recording here; the
            // caller reads VALUE_EXTRA_ACTION_TOGGLE_TRACK_RECORDING and does the toggling.
            i.putExtra("EXTRA_ACTION", TrackInfoFragment.VALUE_EXTRA_ACTION_TOGGLE_TRACK_RECORDING);
            getActivity().setResult(Activity.RESULT_OK, i);
            getActivity().finish();
            return true;
        }
        // Any other menu id is left unhandled here.
        return false;
    }

    @Override
    public TracksFiles getTracksFiles() {
        // Returns null whenever recording is off; the delete and export paths both check for that
        // null.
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
    public void onTrackVisibilityChanged(boolean visible) {
        // A visibility change only sets the redraw flag and changes no data here.
        AppState.getInstance().mMainActivity.mRedrawRecordedTracks = true;
    }

    @Override
    public void updateMenuItems(Menu menu) {
        // Every item is checked by id, so the recording item stays in sync wherever it sits in the
        // menu, before the base class updates the rest.
        for (int i = 0; i < menu.size(); ++i) {
            if (menu.getItem(i).getItemId() == R.id.menu_track_recording) {
                menu.getItem(i).setChecked(AppSettings.getInstance().mTrackRecording);
            }
        }

        super.updateMenuItems(menu);
    }
}
