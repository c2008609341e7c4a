/*
 * Continues startup with the given callback when the changes dialog is cancelled, so dismissing
 * the dialog that way does not stall initialization.
 */
package com.velsarel.android.app.gpxviewer.activity;

import android.content.DialogInterface;

import com.velsarel.android.app.gpxviewer.callback.SimpleCallback;

class MainStartupChangesCancelListener implements DialogInterface.OnCancelListener {
    final SimpleCallback callback;
    final MainStartupMapTypeCallback outer;

    public MainStartupChangesCancelListener(MainStartupMapTypeCallback parent, SimpleCallback callback) {
        outer = parent;
        this.callback = callback;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // This is the same callback the OK button's listener gets, so cancel and OK lead to the
        // same next step.
        callback.call();
    }
}
