/*
 * Handles a tap on the account login button. With a connected network, it posts the entered email
 * and password as JSON to the login service on a UrlInputStreamThread; without one, it shows an
 * offline message. A successful reply goes to LoginSuccessListener, which reaches these views
 * through this listener's fields. An error reply is parsed for its message, which is shown in the
 * error colour. The fields hold every view the later callbacks update, so one instance carries the
 * whole login and synchronization screen.
 */
package com.velsarel.android.app.gpxviewer.util;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.worker.UrlInputStreamThread;

import java.io.InputStream;

class LoginClickListener implements View.OnClickListener {
  final Activity activity;
  final EditText editTextEmail;
  final EditText editTextPassword;
  final String lng;
  final Button buttonSynchronize;
  final ProgressBar progressBarSynchronize;
  final TextView textViewLastSynchronization;
  final CheckBox checkBoxShowOnMapTracks;
  final CheckBox checkBoxShowOnMapWaypoints;
  final LinearLayout linearLayoutAccountLogin;
  final LinearLayout linearLayoutAccountLogout;
  final LinearLayout linearLayoutShowOnMap;
  final TextView textViewMsg;

  public LoginClickListener(Activity activity, EditText editTextEmail, EditText editTextPassword, String lng, Button buttonSynchronize, ProgressBar progressBarSynchronize, TextView textViewLastSynchronization, CheckBox checkBoxShowOnMapTracks, CheckBox checkBoxShowOnMapWaypoints, LinearLayout linearLayoutAccountLogin, LinearLayout linearLayoutAccountLogout, LinearLayout linearLayoutShowOnMap, TextView textViewMsg) {
    this.activity = activity;
    this.editTextEmail = editTextEmail;
    this.editTextPassword = editTextPassword;
    // Sent unchanged as the lng property of the login request.
    this.lng = lng;
    this.buttonSynchronize = buttonSynchronize;
    this.progressBarSynchronize = progressBarSynchronize;
    this.textViewLastSynchronization = textViewLastSynchronization;
    this.checkBoxShowOnMapTracks = checkBoxShowOnMapTracks;
    this.checkBoxShowOnMapWaypoints = checkBoxShowOnMapWaypoints;
    this.linearLayoutAccountLogin = linearLayoutAccountLogin;
    this.linearLayoutAccountLogout = linearLayoutAccountLogout;
    this.linearLayoutShowOnMap = linearLayoutShowOnMap;
    this.textViewMsg = textViewMsg;
  }

  @Override
  public void onClick(View v) {
    if (Connectivity.isConnected(this.activity)) {
      // The request body holds four string properties: the email and password from the two fields,
      // the app name as agent, and lng.
      JsonObject loginJson = new JsonObject();
      loginJson.addProperty("email", this.editTextEmail.getText().toString());
      loginJson.addProperty("password", this.editTextPassword.getText().toString());
      loginJson.addProperty("agent", this.activity.getString(R.string.app_name));
      loginJson.addProperty("lng", this.lng);

      // Nothing is sent until start below; both callbacks are attached first, so a quick reply
      // cannot arrive before they are set.
      UrlInputStreamThread urlInputStreamThread = new UrlInputStreamThread("https://api.service.example/public/login", "", "", "", loginJson.toString());
      urlInputStreamThread.setOnSuccessCallback(new LoginSuccessListener(this));

      UrlInputStreamThread.OnFailureThreadListener failureListener = new UrlInputStreamThread.OnFailureThreadListener() {
        @Override
        public void onFailure(InputStream readStream) {
          // A null body leaves the screen unchanged, so the user gets no message in that case.
          String response = Text.inputStreamToString(readStream);
          if (response != null) {
            final Dialog.TrackbookLogin trackbookLogin = (new GsonBuilder()).create().fromJson(response, (new TypeToken<Dialog.TrackbookLogin>() {
            }).getType());
            // Posted to the UI thread, where Android requires view changes to happen.
            activity.runOnUiThread(new Runnable() {
              @Override
              public void run() {
                textViewMsg.setText(trackbookLogin.mMsg);
                textViewMsg.setVisibility(View.VISIBLE);
                textViewMsg.setTextColor(AppSettings.getInstance().getColor(R.attr.default_text_error));
              }
            });
          }

        }
      };
      urlInputStreamThread.setOnFailureCallback(failureListener);
      urlInputStreamThread.start();
    } else {
      // onClick runs on the UI thread, so the offline message is set directly without
      // runOnUiThread.
      this.textViewMsg.setText(this.activity.getString(R.string.dialog_not_connected_to_internet));
      this.textViewMsg.setVisibility(View.VISIBLE);
      this.textViewMsg.setTextColor(AppSettings.getInstance().getColor(R.attr.default_text_error));
    }

  }
}
