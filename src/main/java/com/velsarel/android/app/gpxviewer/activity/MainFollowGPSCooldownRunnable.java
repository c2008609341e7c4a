/*
 * Delayed task that moves the map camera to the last GPS location, but only while camera updates
 * are allowed and no newer cooldown or camera update has come after the time it carries.
 */
package com.velsarel.android.app.gpxviewer.activity;

class MainFollowGPSCooldownRunnable implements Runnable {
    final MainFollowGPSLocationCallback outer;
    final long finalCurrentMillis;

    public MainFollowGPSCooldownRunnable(MainFollowGPSLocationCallback callback, long finalCurrentMillis) {
        outer = callback;
        this.finalCurrentMillis = finalCurrentMillis;
    }

    @Override
    public void run() {
        // Matching the stored cooldown time makes any runnable made before a later one do nothing.
        if (MainFollowGPSLocationCallback.isCameraUpdateAllowed(outer)
                && (finalCurrentMillis == MainFollowGPSLocationCallback.getUpdateCameraCooldownMillis(outer))
                && (finalCurrentMillis >= MainFollowGPSLocationCallback.getUpdateCameraLastMillis(outer))) {
            outer.activity.followGPSMoveCameraToLastLocation();
        }
    }
}
