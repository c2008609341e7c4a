/*
 * Clears the email and password fields and sets the account layouts from the current login state.
 * The login layout shows only when not logged in, and the logout and show-on-map layouts show only
 * when logged in. The message line is hidden.
 */
package com.velsarel.android.app.gpxviewer.util;

import android.view.View;
import android.widget.LinearLayout;

import com.velsarel.android.app.gpxviewer.preference.AppSettings;

class LoginUiReset implements Runnable {
  final LoginSuccessListener loginSuccessListener;

  public LoginUiReset(LoginSuccessListener loginSuccessListener) {
    this.loginSuccessListener = loginSuccessListener;
  }

  @Override
  public void run() {
    this.loginSuccessListener.clickListener.editTextEmail.setText("");
    this.loginSuccessListener.clickListener.editTextPassword.setText("");
    LinearLayout layout = this.loginSuccessListener.clickListener.linearLayoutAccountLogin;
    // The login state is read three times, once per layout, at the moment this runs on the UI
    // thread.
    int visibility = AppSettings.getInstance().isLoggedInTrackbook() ? View.GONE : View.VISIBLE;
    layout.setVisibility(visibility);
    layout = this.loginSuccessListener.clickListener.linearLayoutAccountLogout;
    visibility = AppSettings.getInstance().isLoggedInTrackbook() ? View.VISIBLE : View.GONE;
    layout.setVisibility(visibility);
    layout = this.loginSuccessListener.clickListener.linearLayoutShowOnMap;
    visibility = AppSettings.getInstance().isLoggedInTrackbook() ? View.VISIBLE : View.GONE;
    layout.setVisibility(visibility);
    this.loginSuccessListener.clickListener.textViewMsg.setVisibility(View.GONE);
  }
}
