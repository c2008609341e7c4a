package com.velsarel.android.app.gpxviewer.activity;

import android.Manifest;
import android.location.Location;
import android.os.SystemClock;

import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.wrapper.RequestPermissionsWrapper;

/**
 * Handles one location fix on the UI thread.
 */
class MainActivity$37$2 implements Runnable {
    final Location val$location;
    final MainActivity$37 outer;

    public MainActivity$37$2(MainActivity$37 callback, Location location) {
        outer = callback;
        val$location = location;
    }

    @Override
    public void run() {
        long currentMillis = SystemClock.uptimeMillis();

        if (AppSettings.getInstance().mFollowGPSPosition &&
                RequestPermissionsWrapper.checkPermission(outer.activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
            // Off-track checks run at most once every 500 ms.
            if (AppSettings.getInstance().mShowOffTrackWarning &&
                    currentMillis - MainActivity$37.getCheckOffTrackLastMillis(outer) > 500) {
                MainActivity.invokeCheckOffTrack(outer.activity, val$location);

                MainActivity$37.setCheckOffTrackLastMillis(outer, currentMillis);
            }

            // The location marker and elevation update only while in the foreground.
            if (outer.activity.getIsActivityInForeground()) {
                MainActivity.invokeUpdateMyLocation(outer.activity, val$location);
                outer.activity.updateElevation(val$location);
            }

            if (MainActivity$37.isCameraUpdateAllowed(outer)) {
                // A last-update time of -1 means cooldown is on; 0 means no update yet.
                if (MainActivity$37.getUpdateCameraLastMillis(outer) >= 0) {
                    int updateInterval = -1;

                    // The interval is from the last camera move; -1 means there is none, as on the
                    // first move.
                    if (MainActivity$37.getUpdateCameraLastMillis(outer) > 0) {
                        updateInterval = (int) (currentMillis - MainActivity$37.getUpdateCameraLastMillis(outer));
                    }

                    outer.updateCameraFollowGPS(val$location, currentMillis, updateInterval);
                } else {

                    // Cooldown ends on a fix more than 5000 ms after it began, e.g. start at 10000
                    // ends on a fix past 15000.
                    if (currentMillis - MainActivity$37.getUpdateCameraCooldownMillis(outer) > 5000) {
                        outer.setUpdateCameraCooldownEnabled(currentMillis, false);
                    }
                }
            } else {
                // When the camera can't move now, such as during a touch, cooldown starts or
                // starts again.
                outer.setUpdateCameraCooldownEnabled(currentMillis, true);
            }
        }
    }
}
