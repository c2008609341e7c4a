/*
 * Handles the login service's success reply. It reads the token from the response and stores it in
 * AppSettings, shows the progress bar, starts a Trackbook synchronization and then resets the
 * login form. It works on the views held by the LoginClickListener it was built with.
 */
package com.velsarel.android.app.gpxviewer.util;

import android.view.View;

import com.google.gson.GsonBuilder;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.TrackbookState;
import com.velsarel.android.app.gpxviewer.worker.UrlInputStreamThread;

import java.io.InputStream;

class LoginSuccessListener implements UrlInputStreamThread.OnSuccessThreadListener {
  final LoginClickListener clickListener;

  public LoginSuccessListener(LoginClickListener clickListener) {
    this.clickListener = clickListener;
  }

  @Override
  public void onSuccess(InputStream readStream) {
    String response = Text.inputStreamToString(readStream);
    // A null body skips everything, leaving the form as it was and the token unchanged.
    if (response != null) {
      Dialog.TrackbookLogin trackbookLogin = new GsonBuilder().create().fromJson(response, new TrackbookLoginType(this).getType());
      AppSettings.getInstance().mTrackbookJwtToken = trackbookLogin.mToken;
      this.clickListener.activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          clickListener.buttonSynchronize.setVisibility(View.GONE);
          clickListener.progressBarSynchronize.setVisibility(View.VISIBLE);
        }
      });
      // The sync outcome reaches the two callbacks, which restore the button; LoginUiReset is
      // queued after the progress change.
      TrackbookState.getInstance().synchronizeAsync(this.clickListener.activity, new LoginSyncSuccessCallback(this), new LoginSyncFailureCallback(this));
      this.clickListener.activity.runOnUiThread(new LoginUiReset(this));
    }

  }
}
