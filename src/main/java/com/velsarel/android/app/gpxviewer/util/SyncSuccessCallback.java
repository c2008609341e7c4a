/*
 * Called when a synchronization started from the synchronize button succeeds; it posts
 * SyncSuccessUi to the activity's UI thread.
 */
package com.velsarel.android.app.gpxviewer.util;

import com.velsarel.android.app.gpxviewer.callback.SimpleCallback;

class SyncSuccessCallback implements SimpleCallback {
  final SynchronizeClickListener clickListener;

  public SyncSuccessCallback(SynchronizeClickListener clickListener) {
    this.clickListener = clickListener;
  }

  @Override
  public void call() {
    this.clickListener.activity.runOnUiThread(new SyncSuccessUi(this));
  }
}
