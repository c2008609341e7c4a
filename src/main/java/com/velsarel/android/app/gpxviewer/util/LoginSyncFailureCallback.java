/*
 * Called when the synchronization started after login fails; it posts LoginSyncFailureUi to the
 * activity's UI thread so the views are changed there.
 */
package com.velsarel.android.app.gpxviewer.util;

import com.velsarel.android.app.gpxviewer.callback.SimpleCallback;

class LoginSyncFailureCallback implements SimpleCallback {
  final LoginSuccessListener loginSuccessListener;

  public LoginSyncFailureCallback(LoginSuccessListener loginSuccessListener) {
    this.loginSuccessListener = loginSuccessListener;
  }

  @Override
  public void call() {
    this.loginSuccessListener.clickListener.activity.runOnUiThread(new LoginSyncFailureUi(this));
  }
}
