/*
 * Runs when location permission is refused at startup: it calls the activity's own denied
 * listener, turns follow-GPS off, ends the initializing state and, on the first launch, shows the
 * showcase.
 */
package com.velsarel.android.app.gpxviewer.activity;

import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.wrapper.RequestPermissionsWrapper;

class MainStartupPermissionDeniedListener implements RequestPermissionsWrapper.OnPermissionListener {
    final MainStartupInitCallback outer;

    public MainStartupPermissionDeniedListener(MainStartupInitCallback callback) {
        outer = callback;
    }

    @Override
    public void onPermission() {
        // The activity's listener runs first, before the follow-GPS and initializing state change.
        outer.outer.outer.activity.accessLocationDeniedListenerStartup.onPermission();

        MainActivity.invokeSetFollowGPS(outer.outer.outer.activity, false);

        MainActivity.invokeSetInitializing(outer.outer.outer.activity, false);

        // A launch count of 1 marks the first launch; the granted listener makes the same check.
        if (AppSettings.getInstance().mApplicationLaunchCount == 1) {
            outer.outer.outer.activity.showFirstLaunchShowcase();
        }
    }
}
