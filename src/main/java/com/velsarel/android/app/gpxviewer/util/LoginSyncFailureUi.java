/*
 * Restores the synchronize button after a failed post-login synchronization. The button reappears,
 * the progress bar hides, and the last-synchronization line shows the error text in place of a
 * time.
 */
package com.velsarel.android.app.gpxviewer.util;

import android.view.View;

import com.velsarel.android.app.gpxviewer.R;

class LoginSyncFailureUi implements Runnable {
  final LoginSyncFailureCallback callback;

  public LoginSyncFailureUi(LoginSyncFailureCallback callback) {
    this.callback = callback;
  }

  @Override
  public void run() {
    LoginClickListener clickListener = this.callback.loginSuccessListener.clickListener;
    clickListener.buttonSynchronize.setVisibility(View.VISIBLE);
    clickListener.progressBarSynchronize.setVisibility(View.GONE);
    clickListener.textViewLastSynchronization.setText(String.format(clickListener.activity.getString(R.string.dialog_trackbook_last_synchronzation),
        clickListener.activity.getString(R.string.dialog_trackbook_error_synchronzation)));
  }
}
