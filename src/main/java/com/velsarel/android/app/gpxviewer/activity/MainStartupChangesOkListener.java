/*
 * Continues startup with the given callback when the changes dialog's positive button is pressed;
 * the dialog and button index are ignored.
 */
package com.velsarel.android.app.gpxviewer.activity;

import android.content.DialogInterface;

import com.velsarel.android.app.gpxviewer.callback.SimpleCallback;

class MainStartupChangesOkListener implements DialogInterface.OnClickListener {
    final SimpleCallback callback;
    final MainStartupMapTypeCallback outer;

    public MainStartupChangesOkListener(MainStartupMapTypeCallback parent, SimpleCallback callback) {
        outer = parent;
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Paired with the cancel listener on the same dialog, so either way of leaving it runs the
        // init callback.
        callback.call();
    }
}
