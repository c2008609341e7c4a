/*
 * Runs when location permission is granted at startup: it calls the activity's granted listener
 * and turns on the map's my-location layer if fine location is held. When that setting is on, it
 * resumes GPS following with fresh speed and elevation readings. It then ends the initializing
 * state and, on the first launch, shows the showcase.
 */
package com.velsarel.android.app.gpxviewer.activity;

import android.Manifest;

import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.wrapper.RequestPermissionsWrapper;

class MainStartupPermissionGrantedListener implements RequestPermissionsWrapper.OnPermissionListener {
    final MainStartupInitCallback outer;

    public MainStartupPermissionGrantedListener(MainStartupInitCallback callback) {
        outer = callback;
    }

    @Override
    public void onPermission() {
        outer.outer.outer.activity.accessLocationGrantedListenerStartup.onPermission();

        // The my-location layer is enabled only while fine location is held, checked at the moment
        // this listener runs.
        if (RequestPermissionsWrapper.checkPermission(outer.outer.outer.activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
            outer.outer.outer.activity.mMapWrapper.setMapMyLocationEnabled(true);
        }

        // Speed and elevation are reset only when following is switched on here.
        if (AppSettings.getInstance().mFollowGPSPosition) {
            MainActivity.invokeSetFollowGPS(outer.outer.outer.activity, true);
            MainActivity.invokeResetSpeed(outer.outer.outer.activity);
            MainActivity.invokeResetElevation(outer.outer.outer.activity);
        }

        // Initializing ends whether or not following was turned on.
        MainActivity.invokeSetInitializing(outer.outer.outer.activity, false);

        // The showcase shows only on the first launch, after initializing has ended.
        if (AppSettings.getInstance().mApplicationLaunchCount == 1) {
            outer.outer.outer.activity.showFirstLaunchShowcase();
        }
    }
}
