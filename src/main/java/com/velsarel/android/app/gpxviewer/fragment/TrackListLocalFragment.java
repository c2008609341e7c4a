/*
 * Shows the local tracks in two sections, created and recorded, taken from AppState, and adds
 * local actions on top of TrackListBaseFragment. Deletion asks for confirmation and is refused
 * unless recording is STOPPED; created tracks are removed from their file and CreatedState is
 * saved, while recorded tracks are deleted by index through TrackRecordingState. Export picks the
 * created or the recorded file and hands it to the base class's browse flow. Map redraws are
 * requested by setting flags on the main activity, not by drawing here.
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
import com.velsarel.android.app.gpxviewer.preference.CreatedState;
import com.velsarel.android.app.gpxviewer.preference.TrackRecordingState;
import com.velsarel.android.app.gpxviewer.util.Dialog;

import java.util.HashSet;

public class TrackListLocalFragment extends TrackListBaseFragment
{
    @Override
    public String getListHeaderName(String fileName)
    {
        // The two reserved file names map to localized section titles. For example,
        // created-tracks-file shows the created-section string, and any other name is shown
        // unchanged.
        if (fileName.equals("created-tracks-file"))
            return getString(R.string.tracks_routes_list_section_created);
        else if (fileName.equals("recorded-tracks-file"))
            return getString(R.string.tracks_routes_list_section_recorded);
        else
            return fileName;
    }

    @Override
    public TracksFiles getTracksFiles()
    {
        return AppState.getInstance().getLocalTracksFiles();
    }

    @Override
    public boolean hasListHeaders()
    {
        return true;
    }

    @Override
    public int getMenuResId()
    {
        return R.menu.track_list_local;
    }

    @Override
    public SimpleCallbackParam<GlobalTracksFilesIndex> getOnDeleteClickCallback()
    {
        return new SimpleCallbackParam<GlobalTracksFilesIndex>()
        {
            @Override
            public void call(final GlobalTracksFilesIndex index)
            {
                // Deletion is offered only when recording is STOPPED; otherwise a dialog explains
                // why and nothing is removed.
                if (TrackRecordingState.getInstance().mStatus == TrackRecordingStatus.STOPPED)
                {
                    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

                    alert.setMessage(getString(R.string.dialog_confirm_delete_track));
                    alert.setPositiveButton(getString(R.string.dialog_button_yes), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            // The files, track and owning file are looked up when the user
                            // confirms, and any null result ends the click without a message.
                            TracksFiles tracksFiles = TrackListLocalFragment.this.getTracksFiles();
                            if (tracksFiles != null)
                            {
                                Track track = tracksFiles.getTrack(index);
                                if (track != null)
                                {
                                    TracksFile tracksFile = tracksFiles.getTracksFileForTrack(track);
                                    if (tracksFile != null)
                                    {
                                        // Vymazat drawovanou globalTracksFile
                                        if (tracksFile.isCreatedTracksFile())
                                        {
                                            // The track is handed to the main activity for
                                            // clearing while it is still in its file; it is then
                                            // removed by object and CreatedState is saved at once.
                                            AppState.getInstance().mMainActivity.addTrackToClear(track);

                                            // Smazat globalTracksFile
                                            tracksFile.mTracks.remove(track);
                                            CreatedState.getInstance().saveState();

                                            // Obnovit List View
                                            fill();

                                            AppState.getInstance().mMainActivity.mRedrawCreatedTracks = true;
                                        }
                                        else if (tracksFile.isRecordedTracksFile())
                                        {
                                            // Smazat globalTracksFile
                                            HashSet<Integer> trackIdxsToDelete = new HashSet<Integer>();
                                            // Recorded tracks are deleted by element index rather
                                            // than by object, through TrackRecordingState, with
                                            // null passed as its second argument.
                                            trackIdxsToDelete.add(index.mElementIndex);
                                            TrackRecordingState.getInstance().deleteTracks(
                                                    TrackListLocalFragment.this.getActivity(),
                                                    null,
                                                    trackIdxsToDelete);

                                            // Update ListView
                                            fill();

                                            AppState.getInstance().mMainActivity.mRedrawRecordedTracks = true;
                                        }
                                    }
                                }
                            }
                        }
                    });

                    alert.setNegativeButton(getString(R.string.dialog_button_no), null);
                    alert.show();
                }
                else
                    Dialog.showOkDialog(getActivity(), R.string.dialog_cannot_delete_track_while_track_recording);
            }
        };
    }

    @Override
    public void onFabExportClick()
    {
        // Clears the modified flag on each non-null created or recorded file and saves that kind's
        // state; a file of any other kind is left unchanged.
        TracksFiles tracksFiles = getTracksFiles();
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

        // Runs even when there are no files, so the export button reflects the cleared flags.
        updateFabExportVisiblity();
    }

    @Override
    public boolean handlePopupMenuItemClick(MenuItem item)
    {
        if (item.getItemId() == R.id.menu_export)
        {
            final SimpleCallbackParam<TracksFile> callback = new SimpleCallbackParam<TracksFile>()
            {
                @Override
                public void call(TracksFile tracksFile)
                {
                    // An empty name is replaced by export before browsing, and a file with no
                    // tracks is not exported. Waypoint selection is off for local exports.
                    if (tracksFile.mName.equals(""))
                        tracksFile.mName = "export";

                    if (tracksFile.mTracks.size() > 0)
                        TrackListLocalFragment.super.exportTracksFileBrowse(tracksFile, false);
                }
            };

            TracksFiles tracksFiles = getTracksFiles();
            if (tracksFiles != null && tracksFiles.mTracksFiles.size() > 0)
            {
                // Position decides the section: index 0 is taken as the created file and index 1,
                // if present, as the recorded one.
                final TracksFile tracksFileCreated = tracksFiles.mTracksFiles.get(0);
                TracksFile tracksFileRecorded = null;

                if (tracksFiles.mTracksFiles.size() > 1)
                    tracksFileRecorded = tracksFiles.mTracksFiles.get(1);

                // Created AND recorded tracks exist
                if (tracksFileCreated.mTracks.size() > 0 && tracksFileRecorded != null && tracksFileRecorded.mTracks.size() > 0)
                {
                    // When both sections have tracks the user chooses: item 0 maps to the created
                    // file, item 1 to the recorded file, and any other value is ignored.
                    final CharSequence[] items = new CharSequence[]
                    {
                            getString(R.string.tracks_routes_list_section_created),
                            getString(R.string.tracks_routes_list_section_recorded)
                    };

                    final TracksFile finalTracksFileRecorded = tracksFileRecorded;
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.other_export);
                    builder.setItems(items, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            if (which >= 0 && which <= 1)
                                callback.call(which == 0 ? tracksFileCreated : finalTracksFileRecorded);
                        }
                    });

                    builder.show();
                }
                else
                {
                    // When only one section has tracks it is exported without asking. When neither
                    // does, nothing happens, yet the item still counts as handled.
                    if (tracksFileCreated.mTracks.size() > 0)             // Only created tracks exist
                        callback.call(tracksFileCreated);
                    else if (tracksFileRecorded != null && tracksFileRecorded.mTracks.size() > 0)  // Only recorded tracks exist
                        callback.call(tracksFileRecorded);
                }
            }

            return true;
        }
        else if (item.getItemId() == R.id.menu_track_recording)
        {
            // Create result intent and set the result action
            Intent data = new Intent();
            // VALUE_EXTRA_ACTION_TOGGLE_TRACK_RECORDING tells the calling activity to handle the track recording toggle.
            data.putExtra("EXTRA_ACTION", TrackInfoFragment.VALUE_EXTRA_ACTION_TOGGLE_TRACK_RECORDING);
            // The result is set before finish so that it is delivered when this activity closes.
            getActivity().setResult(Activity.RESULT_OK, data);

            // Finish FragmentActivity to return to MainActivity.
            getActivity().finish();
            return true;
        }

        // Items not handled here return false so that the caller can handle them.
        return false;
    }

    @Override
    public void updateMenuItems(Menu menu)
    {
        // Every item is scanned, so the recording item is found wherever it sits in the menu; the
        // base class update runs afterwards.
        for (int i = 0; i < menu.size(); i++)
        {
            // Check the track recording item according to settings
            if (menu.getItem(i).getItemId() == R.id.menu_track_recording)
                menu.getItem(i).setChecked(AppSettings.getInstance().mTrackRecording);
        }

        super.updateMenuItems(menu);
    }

    @Override
    public void onTrackVisibilityChanged(boolean visible)
    {
        // Both the created and the recorded layers are marked for redraw whatever changed, since
        // the changed track is not passed in.
        AppState.getInstance().mMainActivity.mRedrawCreatedTracks = true;
        AppState.getInstance().mMainActivity.mRedrawRecordedTracks = true;
    }
}
