/*
 * A concrete TypeToken subclass that lets Gson read the Dialog.TrackbookLogin type when
 * LoginSuccessListener parses the reply.
 */
package com.velsarel.android.app.gpxviewer.util;

import com.google.gson.reflect.TypeToken;

class TrackbookLoginType extends TypeToken<Dialog.TrackbookLogin> {
  final LoginSuccessListener loginSuccessListener;

  public TrackbookLoginType(LoginSuccessListener loginSuccessListener) {
    super();
    this.loginSuccessListener = loginSuccessListener;
  }
}
