/*
 * Called when a synchronization started from the synchronize button fails; it posts SyncFailureUi
 * to the activity's UI thread.
 */
package com.velsarel.android.app.gpxviewer.util;

import com.velsarel.android.app.gpxviewer.callback.SimpleCallback;

class SyncFailureCallback implements SimpleCallback {
  final SynchronizeClickListener clickListener;

  public SyncFailureCallback(SynchronizeClickListener clickListener) {
    this.clickListener = clickListener;
  }

  @Override
  public void call() {
    this.clickListener.activity.runOnUiThread(new SyncFailureUi(this));
  }
}
