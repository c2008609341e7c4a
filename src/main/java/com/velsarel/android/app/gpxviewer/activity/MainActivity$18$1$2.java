package com.velsarel.android.app.gpxviewer.activity;

import android.content.DialogInterface;

import com.velsarel.android.app.gpxviewer.callback.SimpleCallback;

/**
 * Cancelling the changes dialog still runs the startup callback, so startup isn't skipped.
 */
class MainActivity$18$1$2 implements DialogInterface.OnCancelListener {
    final SimpleCallback callback;
    final MainActivity$18$1 outer;

    public MainActivity$18$1$2(MainActivity$18$1 parent, SimpleCallback callback) {
        outer = parent;
        this.callback = callback;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        callback.call();
    }
}
