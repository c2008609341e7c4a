/*
 * Refreshes the account section on the UI thread after the post-login synchronization succeeds. It
 * shows the synchronize button again, hides the progress bar, and updates the last-synchronization
 * line and the track and waypoint checkbox labels from TrackbookState.
 */
package com.velsarel.android.app.gpxviewer.util;

import android.view.View;

import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.preference.TrackbookState;
import com.velsarel.android.app.gpxviewer.preference.Unit;

class LoginSyncSuccessUi implements Runnable {
  final LoginSyncSuccessCallback callback;

  public LoginSyncSuccessUi(LoginSyncSuccessCallback callback) {
    this.callback = callback;
  }

  @Override
  public void run() {
    LoginClickListener clickListener = this.callback.loginSuccessListener.clickListener;
    clickListener.buttonSynchronize.setVisibility(View.VISIBLE);
    clickListener.progressBarSynchronize.setVisibility(View.GONE);
    // A stored time of zero or less shows the not-available text instead of a formatted time.
    clickListener.textViewLastSynchronization.setText(String.format(clickListener.activity.getString(R.string.dialog_trackbook_last_synchronzation),
        TrackbookState.getInstance().mLastSynchronizationTime > 0L
            ? Unit.formatTime(clickListener.activity, TrackbookState.getInstance().mLastSynchronizationTime, null, true, true, false)
            : clickListener.activity.getString(R.string.other_not_available)));
    // Both labels fill their format strings with counts taken from getTracksFiles(true).
    clickListener.checkBoxShowOnMapTracks.setText(String.format(clickListener.activity.getString(R.string.dialog_trackbook_show_on_map_tracks),
        TrackbookState.getInstance().getTracksFiles(true).getTracksCount()));
    clickListener.checkBoxShowOnMapWaypoints.setText(String.format(clickListener.activity.getString(R.string.dialog_trackbook_show_on_map_waypoints),
        TrackbookState.getInstance().getTracksFiles(true).getWaypointsCount()));
  }
}
