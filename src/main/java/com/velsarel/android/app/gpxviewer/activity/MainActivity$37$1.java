package com.velsarel.android.app.gpxviewer.activity;

/**
 * Runs after the cooldown delay and moves the camera back to the last location.
 */
class MainActivity$37$1 implements Runnable {
    final MainActivity$37 outer;
    final long val$finalCurrentMillis;

    public MainActivity$37$1(MainActivity$37 callback, long finalCurrentMillis) {
        outer = callback;
        val$finalCurrentMillis = finalCurrentMillis;
    }

    @Override
    public void run() {
        // Only the newest cooldown acts: older timers no longer match the cooldown time, and a
        // move since then stops it.
        if (MainActivity$37.isCameraUpdateAllowed(outer)
                && (val$finalCurrentMillis == MainActivity$37.getUpdateCameraCooldownMillis(outer))
                && (val$finalCurrentMillis >= MainActivity$37.getUpdateCameraLastMillis(outer))) {
            outer.activity.followGPSMoveCameraToLastLocation();
        }
    }
}
