/*
 * Last startup step, run after the map type is set and any changes dialog is closed: it draws
 * flavor-specific tracks, chooses which track files to open, starts Trackbook sync when logged in,
 * and then requests location permission. File choice goes in order of priority. If the file
 * browser is already opening files, that step is skipped. A restored instance reopens its saved
 * list. A fresh start opens files from the intent or, if the setting allows, the last opened
 * files.
 */
package com.velsarel.android.app.gpxviewer.activity;

import android.content.Intent;

import com.velsarel.android.app.gpxviewer.callback.SimpleCallback;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.AppState;

import java.util.ArrayList;

class MainStartupInitCallback implements SimpleCallback {
    final Intent intent;
    final MainStartupMapTypeCallback outer;

    public MainStartupInitCallback(MainStartupMapTypeCallback callback, Intent intent) {
        outer = callback;
        this.intent = intent;
    }

    @Override
    public void call() {
        outer.outer.activity.drawFlavorSpecificTracks(null);

        // When the file browser is already opening files, nothing is opened here and the flag is
        // reset instead.
        if (!AppState.getInstance().mFileBrowserActivity.mOpeningFiles) {
            if (outer.outer.savedInstanceState != null) {
                // Present after recreation; a missing or empty list opens nothing.
                ArrayList<String> openedFiles = outer.outer.savedInstanceState.getStringArrayList("ARG_OPENED_FILES");

                if (openedFiles != null && openedFiles.size() > 0) {
                    AppState.getInstance().mFileBrowserActivity.setOpenedFiles(openedFiles, false);

                    outer.outer.activity.executeOpenAndDrawTrackFiles(AppState.getInstance().mFileBrowserActivity.mOpenedFiles, true, false, true);
                }
            } else {
                boolean canOpenFiles = outer.outer.activity.canOpenFilesFromIntent(this.intent);

                // Handling the intent comes before reloading the last files; action code 4 is
                // handled even when no files can be opened from the intent.
                if (canOpenFiles || MainActivity.getIntentAction(this.intent) == 4) {
                    outer.outer.activity.handleIntentAction(this.intent);
                } else if (AppSettings.getInstance().mLoadLastOpenedFiles) {
                    if (AppState.getInstance().mFileBrowserActivity.mOpenedFiles.size() > 0) {
                        // Unlike the restored case, whether to move to tracks and waypoints
                        // follows the user setting.
                        outer.outer.activity.executeOpenAndDrawTrackFiles(AppState.getInstance().mFileBrowserActivity.mOpenedFiles, true, false, AppSettings.getInstance().mMoveToTracksWaypointsOnStartup);
                    }
                }
            }
        } else {
            AppState.getInstance().mFileBrowserActivity.mOpeningFiles = false;
        }

        if (AppSettings.getInstance().isLoggedInTrackbook()) {
            outer.outer.activity.executeSynchronizeAndDrawTrackbook(true, false, AppSettings.getInstance().mMoveToTracksWaypointsOnStartup);
        }

        MainStartupPermissionGrantedListener grantedListener = new MainStartupPermissionGrantedListener(this);
        MainStartupPermissionDeniedListener deniedListener = new MainStartupPermissionDeniedListener(this);
        MainActivity activity = outer.outer.activity;
        // The granted listener fills both the first and the third listener slots of the request.
        activity.mRequestPermissionsWrapper.requestAccessLocationPermission(activity, grantedListener, deniedListener, grantedListener);

        outer.outer.activity.onInitAfterUpdate();
    }
}
