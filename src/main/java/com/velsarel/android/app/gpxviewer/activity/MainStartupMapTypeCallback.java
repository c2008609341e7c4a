/*
 * Second step of startup: it builds the init callback and, when the app version changed since the
 * last run, shows a changes dialog whose OK and cancel listeners both run that callback.
 * Otherwise, including when the previous version code is 0, it passes the callback to the
 * activity's onInit. Any exception while building or showing the dialog falls back to running the
 * callback directly, so startup still goes on.
 */
package com.velsarel.android.app.gpxviewer.activity;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.callback.SimpleCallback;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.util.Util;

class MainStartupMapTypeCallback implements SimpleCallback {
    final MainStartupCallback outer;

    public MainStartupMapTypeCallback(MainStartupCallback callback) {
        outer = callback;
    }

    @Override
    public void call() {
        Intent intent = outer.activity.getIntent();
        SimpleCallback onInitCallback = new MainStartupInitCallback(this, intent);

        // A previous code of 0 never shows the dialog; example: previous 41 and current 42 shows
        // it, while 42 and 42 does not.
        if (outer.previousAppVersionCode != 0 && outer.previousAppVersionCode != Util.getVersionCode(outer.activity)) {
            try {
                LayoutInflater layoutInflater = (LayoutInflater) outer.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View dialogView = layoutInflater.inflate(R.layout.dialog_webview,
                        (ViewGroup) outer.activity.findViewById(R.id.relativeLayout));

                WebView webView = dialogView.findViewById(R.id.webView);
                webView.setBackgroundColor(AppSettings.getInstance().getColor(R.attr.default_dialog_background));
                webView.clearCache(true);
                webView.clearHistory();
                // The HTML wrapper string is filled with three theme colors and the current
                // changes text, and the drawable resource folder serves as the base URL, so
                // relative resource paths in the text resolve there.
                webView.loadDataWithBaseURL("file:///android_res/drawable/",
                        String.format(AppSettings.LOCALE,
                                outer.activity.getString(R.string.changes_text_wrapper),
                                Util.color2rgb(AppSettings.getInstance().getColor(R.attr.link_text)),
                                Util.color2rgb(AppSettings.getInstance().getColor(R.attr.changes_divider)),
                                Util.color2rgb(AppSettings.getInstance().getColor(R.attr.default_text_primary_darker)),
                                outer.activity.getString(R.string.changes_text_current)),
                        "text/html", "utf-8", null);

                AlertDialog.Builder dialog = new AlertDialog.Builder(outer.activity);
                dialog.setView(dialogView);
                dialog.setTitle(outer.activity.getString(R.string.about_tab_changes));
                // Both listeners get the same init callback, so startup continues whichever way
                // the user closes the dialog.
                dialog.setOnCancelListener(new MainStartupChangesCancelListener(this, onInitCallback));
                dialog.setPositiveButton(outer.activity.getString(R.string.dialog_button_ok), new MainStartupChangesOkListener(this, onInitCallback));
                dialog.show();
            } catch (Exception e) {
                // A failure skips the dialog and runs the init callback directly, without going
                // through onInit.
                onInitCallback.call();
            }
        } else {
            // The activity decides when to run the init callback.
            outer.activity.onInit(onInitCallback);
        }
    }
}
