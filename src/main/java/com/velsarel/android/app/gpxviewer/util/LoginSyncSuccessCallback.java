/*
 * Called when the synchronization started after login succeeds; it posts LoginSyncSuccessUi to the
 * activity's UI thread so the views are changed there.
 */
package com.velsarel.android.app.gpxviewer.util;

import com.velsarel.android.app.gpxviewer.callback.SimpleCallback;

class LoginSyncSuccessCallback implements SimpleCallback {
  final LoginSuccessListener loginSuccessListener;

  public LoginSyncSuccessCallback(LoginSuccessListener loginSuccessListener) {
    this.loginSuccessListener = loginSuccessListener;
  }

  @Override
  public void call() {
    this.loginSuccessListener.clickListener.activity.runOnUiThread(new LoginSyncSuccessUi(this));
  }
}
