/*
 * Does the per-fix work on the UI thread: a throttled off-track check, the my-location and
 * elevation display, and then either a camera move or cooldown handling. All of it runs only while
 * follow-GPS is on and fine-location permission is held. It reads and updates the timing state of
 * the callback that created it.
 */
package com.velsarel.android.app.gpxviewer.activity;

import android.Manifest;
import android.location.Location;
import android.os.SystemClock;

import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.wrapper.RequestPermissionsWrapper;

class MainFollowGPSLocationRunnable implements Runnable {
    final Location location;
    final MainFollowGPSLocationCallback outer;

    public MainFollowGPSLocationRunnable(MainFollowGPSLocationCallback callback, Location location) {
        outer = callback;
        this.location = location;
    }

    @Override
    public void run() {
        // One timestamp is used for every comparison and every stored value in this run.
        long currentMillis = SystemClock.uptimeMillis();

        if (AppSettings.getInstance().mFollowGPSPosition &&
                RequestPermissionsWrapper.checkPermission(outer.activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
            if (AppSettings.getInstance().mShowOffTrackWarning &&
                    currentMillis - MainFollowGPSLocationCallback.getCheckOffTrackLastMillis(outer) > 500) {
                MainActivity.invokeCheckOffTrack(outer.activity, location);

                MainFollowGPSLocationCallback.setCheckOffTrackLastMillis(outer, currentMillis);
            }

            // Display updates happen only in the foreground; the camera check below does not
            // depend on this branch.
            if (outer.activity.getIsActivityInForeground()) {
                MainActivity.invokeUpdateMyLocation(outer.activity, location);
                outer.activity.updateElevation(location);
            }

            if (MainFollowGPSLocationCallback.isCameraUpdateAllowed(outer)) {
                // A negative value means a cooldown is active.
                if (MainFollowGPSLocationCallback.getUpdateCameraLastMillis(outer) >= 0) {
                    int updateInterval = -1;

                    if (MainFollowGPSLocationCallback.getUpdateCameraLastMillis(outer) > 0) {
                        // Example: last move at 20000 and now 21500 gives an interval of 1500;
                        // when the stored value is 0, the interval stays -1.
                        updateInterval = (int) (currentMillis - MainFollowGPSLocationCallback.getUpdateCameraLastMillis(outer));
                    }

                    outer.updateCameraFollowGPS(location, currentMillis, updateInterval);
                } else {

                    // The cooldown ends only after more than 5000 ms with no blocked fix, because
                    // each blocked fix below resets the cooldown start.
                    if (currentMillis - MainFollowGPSLocationCallback.getUpdateCameraCooldownMillis(outer) > 5000) {
                        outer.setUpdateCameraCooldownEnabled(currentMillis, false);
                    }
                }
            } else {
                // Each fix that arrives while the camera is blocked restarts the cooldown and
                // posts another delayed runnable.
                outer.setUpdateCameraCooldownEnabled(currentMillis, true);
            }
        }
    }
}
