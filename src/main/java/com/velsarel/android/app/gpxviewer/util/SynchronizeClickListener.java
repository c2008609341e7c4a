/*
 * Starts a Trackbook synchronization when the synchronize button is tapped. It hands its own view
 * references to the success and failure callbacks, which restore the button on the UI thread.
 */
package com.velsarel.android.app.gpxviewer.util;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velsarel.android.app.gpxviewer.preference.TrackbookState;

class SynchronizeClickListener implements View.OnClickListener {
  final Button buttonSynchronize;
  final ProgressBar progressBarSynchronize;
  final Activity activity;
  final TextView textViewLastSynchronization;
  final CheckBox checkBoxShowOnMapTracks;
  final CheckBox checkBoxShowOnMapWaypoints;

  public SynchronizeClickListener(Button buttonSynchronize, ProgressBar progressBarSynchronize, Activity activity, TextView textViewLastSynchronization, CheckBox checkBoxShowOnMapTracks, CheckBox checkBoxShowOnMapWaypoints) {
    this.buttonSynchronize = buttonSynchronize;
    this.progressBarSynchronize = progressBarSynchronize;
    this.activity = activity;
    this.textViewLastSynchronization = textViewLastSynchronization;
    this.checkBoxShowOnMapTracks = checkBoxShowOnMapTracks;
    this.checkBoxShowOnMapWaypoints = checkBoxShowOnMapWaypoints;
  }

  @Override
  public void onClick(View v) {
    // Hiding the button before the sync starts stops a second tap from starting another
    // synchronization until one of the callbacks shows the button again.
    this.buttonSynchronize.setVisibility(View.GONE);
    this.progressBarSynchronize.setVisibility(View.VISIBLE);
    TrackbookState.getInstance().synchronizeAsync(this.activity, new SyncSuccessCallback(this), new SyncFailureCallback(this));
  }
}
