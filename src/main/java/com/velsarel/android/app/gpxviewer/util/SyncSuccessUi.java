/*
 * After a successful synchronization from the synchronize button, shows the button again and hides
 * the progress bar. It also refreshes the last-synchronization line and the track and waypoint
 * checkbox labels from TrackbookState.
 */
package com.velsarel.android.app.gpxviewer.util;

import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.preference.TrackbookState;
import com.velsarel.android.app.gpxviewer.preference.Unit;

class SyncSuccessUi implements Runnable {
  final SyncSuccessCallback callback;

  public SyncSuccessUi(SyncSuccessCallback callback) {
    this.callback = callback;
  }

  @Override
  public void run() {
    SynchronizeClickListener listener = this.callback.clickListener;
    // Visibility 0 is View.VISIBLE and 8 is View.GONE.
    listener.buttonSynchronize.setVisibility(0);
    listener.progressBarSynchronize.setVisibility(8);
    // A stored time of zero or less shows the not-available text instead of a formatted time.
    listener.textViewLastSynchronization.setText(String.format(listener.activity.getString(R.string.dialog_trackbook_last_synchronzation),
        TrackbookState.getInstance().mLastSynchronizationTime > 0L
            ? Unit.formatTime(listener.activity, TrackbookState.getInstance().mLastSynchronizationTime, null, true, true, false)
            : listener.activity.getString(R.string.other_not_available)));
    listener.checkBoxShowOnMapTracks.setText(String.format(listener.activity.getString(R.string.dialog_trackbook_show_on_map_tracks),
        TrackbookState.getInstance().getTracksFiles(true).getTracksCount()));
    listener.checkBoxShowOnMapWaypoints.setText(String.format(listener.activity.getString(R.string.dialog_trackbook_show_on_map_waypoints),
        TrackbookState.getInstance().getTracksFiles(true).getWaypointsCount()));
  }
}
