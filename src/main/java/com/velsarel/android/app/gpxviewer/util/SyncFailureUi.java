/*
 * Restores the synchronize button after a failed synchronization and shows the error text in the
 * last-synchronization line.
 */
package com.velsarel.android.app.gpxviewer.util;

import com.velsarel.android.app.gpxviewer.R;

class SyncFailureUi implements Runnable {
  final SyncFailureCallback callback;

  public SyncFailureUi(SyncFailureCallback callback) {
    this.callback = callback;
  }

  @Override
  public void run() {
    SynchronizeClickListener listener = this.callback.clickListener;
    // 0 and 8 are the values of View.VISIBLE and View.GONE, so the button shows and the progress
    // bar hides.
    listener.buttonSynchronize.setVisibility(0);
    listener.progressBarSynchronize.setVisibility(8);
    listener.textViewLastSynchronization.setText(String.format(listener.activity.getString(R.string.dialog_trackbook_last_synchronzation),
        listener.activity.getString(R.string.dialog_trackbook_error_synchronzation)));
  }
}
