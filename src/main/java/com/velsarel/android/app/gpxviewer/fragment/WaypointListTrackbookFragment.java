/*
 * Waypoint list for the trackbook account, usable only while AppSettings reports a trackbook
 * login; otherwise getTracksFiles and the delete callback both return null. Deletes and uploads
 * run as background tasks kept in fields, and a new task starts only when the previous one is not
 * running. The tasks' listeners refresh the list or the export button on the UI thread, and a
 * management dialog opened from the menu can also trigger a refresh and redraw.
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
import com.velsarel.android.app.gpxviewer.model.TracksFile;
import com.velsarel.android.app.gpxviewer.model.TracksFiles;
import com.velsarel.android.app.gpxviewer.model.Waypoint;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.AppState;
import com.velsarel.android.app.gpxviewer.preference.TrackbookState;
import com.velsarel.android.app.gpxviewer.util.Connectivity;
import com.velsarel.android.app.gpxviewer.util.Dialog;
import com.velsarel.android.app.gpxviewer.worker.DeleteFromTrackbookTask;
import com.velsarel.android.app.gpxviewer.worker.UploadToTrackbookTask;

import java.util.ArrayList;

public class WaypointListTrackbookFragment extends WaypointListTrackbookBaseFragment
{
    @Override
    public int getMenuResId()
    {
        return R.menu.waypoint_list_trackbook;
    }

    @Override
    public TracksFiles getTracksFiles()
    {
        if (AppSettings.getInstance().isLoggedInTrackbook())
        {
            return TrackbookState.getInstance().getTracksFiles();
        }

        // Every caller of getTracksFiles in this class checks for null, which turns each action
        // into a no-op while logged out.
        return null;
    }

    @Override
    public boolean hasListHeaders()
    {
        return false;
    }

    @Override
    public SimpleCallbackParam<GlobalTracksFilesIndex> getOnDeleteClickCallback()
    {
        // Without a login no delete callback is offered at all.
        if (AppSettings.getInstance().isLoggedInTrackbook())
        {
            return new SimpleCallbackParam<GlobalTracksFilesIndex>()
            {
                @Override
                public void call(final GlobalTracksFilesIndex index)
                {
                    // Connectivity is checked before the confirmation, so offline the user only
                    // sees a notice and no task is created.
                    if (Connectivity.isConnected(getActivity()))
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage(getString(R.string.dialog_confirm_delete_waypoint));
                        builder.setPositiveButton(getString(R.string.dialog_button_yes), new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                TracksFiles tracksFiles = getTracksFiles();
                                if (tracksFiles != null)
                                {
                                    // Unlike the local lists, the waypoint is not removed here;
                                    // deletion is left to the task, and the list is refilled when
                                    // it finishes.
                                    Waypoint waypoint = tracksFiles.getWaypoint(index);

                                    // A confirmation while a delete is still RUNNING is ignored,
                                    // so at most one delete task runs at a time from this
                                    // fragment.
                                    if (mDeleteFromTrackbookTask == null || mDeleteFromTrackbookTask.getStatus() != AsyncTask.Status.RUNNING)
                                    {
                                        mDeleteFromTrackbookTask = new DeleteFromTrackbookTask(getActivity(), waypoint);

                                        mDeleteFromTrackbookTask.setOnFinishListener(new DeleteFromTrackbookTask.OnFinishListener()
                                        {
                                            @Override
                                            public void onFinish()
                                            {
                                                // The fragment may already be detached when the task
                                                // finishes, in which case getActivity returns null
                                                // and the refill is skipped; otherwise fill is
                                                // posted to the UI thread.
                                                if (getActivity() != null)
                                                {
                                                    getActivity().runOnUiThread(new Runnable()
                                                    {
                                                        @Override
                                                        public void run()
                                                        {
                                                            fill();
                                                        }
                                                    });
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
                    else
                    {
                        Dialog.showOkDialog(getActivity(), R.string.dialog_not_connected_to_internet);
                    }
                }
            };
        }
        
        return null;
    }

    @Override
    public boolean handlePopupMenuItemClick(MenuItem item)
    {
        // Export is tried first in the base class; a true result there ends the handling.
        if (!super.handlePopupMenuItemClick(item))
        {
            if (item.getItemId() == R.id.menu_trackbook_manage)
            {
                // The dialog gets two callbacks: the first refills the list and raises the marker
                // and track redraw flags, the second only refills the list.
                Dialog.showTrackbookDialog(getActivity(), getLayoutInflater(), null, null, new SimpleCallback()
                {
                    @Override
                    public void call()
                    {
                        fill();
                        AppState.getInstance().mMainActivity.mRedrawMarkers = true;
                        AppState.getInstance().mMainActivity.mRedrawTracks = true;
                    }
                }, new SimpleCallback()
                {
                    @Override
                    public void call()
                    {
                        fill();
                    }
                });
                
                return true;
            }

            return false;
        }

        return true;
    }

    @Override
    public void updateMenuItems(Menu menu)
    {
        super.updateMenuItems(menu);
    }

    @Override
    public String getListHeaderName(String fileName)
    {
        // An empty header name, in line with hasListHeaders returning false.
        return "";
    }

    @Override
    public void onWaypointVisibilityChanged(boolean waypointVisibility)
    {
        AppState.getInstance().mMainActivity.mRedrawTracks = true;
    }

    @Override
    public void onFabExportClick()
    {
        final TracksFiles tracksFiles = getTracksFiles();
        if (tracksFiles != null)
        {
            for (int i = 0; i < tracksFiles.mTracksFiles.size(); i++)
            {
                TracksFile tracksFile = tracksFiles.mTracksFiles.get(i);
                if (tracksFile != null && tracksFile.isTrackbookTracksFile())
                {
                    // An upload starts only when no earlier upload is still RUNNING, so within
                    // this loop a later trackbook file is skipped if the upload started for an
                    // earlier one is still running.
                    if (mUploadToTrackbookTask == null || mUploadToTrackbookTask.getStatus() != AsyncTask.Status.RUNNING)
                    {
                        ArrayList<Waypoint> list = new ArrayList<Waypoint>();
                        for (int j = 0; j < tracksFile.mWaypoints.size(); j++)
                        {
                            // A waypoint is sent when either its metadata flag or its data flag is
                            // set; for example 5 waypoints with 2 flagged give an array of length
                            // 2.
                            if (tracksFile.mWaypoints.get(j).mMetadataModified || tracksFile.mWaypoints.get(j).mDataModified)
                            {
                                list.add(tracksFile.mWaypoints.get(j));
                            }
                        }

                        final Waypoint[] waypointsModified = new Waypoint[list.size()];
                        for (int j = 0; j < list.size(); j++)
                        {
                            waypointsModified[j] = list.get(j);
                        }

                        mUploadToTrackbookTask = new UploadToTrackbookTask(getActivity(), waypointsModified, false);

                        mUploadToTrackbookTask.setOnSuccessCallback(new UploadToTrackbookTask.OnSuccessListener()
                        {
                            @Override
                            public void onSuccess()
                            {
                                // Flags are cleared only on success and only for the waypoints
                                // that were sent, so other waypoints keep their flags.
                                for (int k = 0; k < waypointsModified.length; k++)
                                {
                                    waypointsModified[k].mMetadataModified = false;
                                    waypointsModified[k].mDataModified = false;
                                }

                                // The button refresh is posted to the UI thread and skipped if the
                                // fragment no longer has an activity.
                                if (getActivity() != null)
                                {
                                    getActivity().runOnUiThread(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            updateFabExportVisiblity();
                                        }
                                    });
                                }
                            }
                        });

                        mUploadToTrackbookTask.execute();
                    }
                }
            }
        }
    }
}
