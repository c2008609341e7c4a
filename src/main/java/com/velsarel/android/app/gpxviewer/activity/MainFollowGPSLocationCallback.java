/*
 * Receives location fixes for follow-GPS mode, hands each one to the UI thread as a
 * MainFollowGPSLocationRunnable, and owns the timing state that the runnable reads and writes
 * through the static accessors. mUpdateCameraLastMillis also acts as a mode flag: it is -1 while a
 * camera cooldown runs, 0 when no camera move has happened since the cooldown ended, and otherwise
 * the uptime of the last camera move. updateCameraFollowGPS moves or rotates the camera according
 * to the settings and records when it started. All times come from SystemClock.uptimeMillis.
 */
package com.velsarel.android.app.gpxviewer.activity;

import android.Manifest;
import android.location.Location;
import android.os.Handler;
import android.os.SystemClock;

import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.wrapper.RequestPermissionsWrapper;

class MainFollowGPSLocationCallback extends MainActivity.FollowGPSLocationChangedCallback {
    private static final long CHECK_OFF_TRACK_DELAY = 500L;
    private static final long UPDATE_CAMERA_COOLDOWN_DELAY = 5000L;
    final MainActivity activity;
    /**
     * Uptime of the last off-track check; the starting value of 0 lets the first fix pass the
     * runnable's 500 ms throttle.
     */
    private long mCheckOffTrackLastMillis = 0L;
    /**
     * Uptime when the cooldown was last enabled; the runnable ends the cooldown only once more
     * than 5000 ms have passed since this value.
     */
    private long mUpdateCameraCooldownMillis = 0L;
    private long mUpdateCameraLastMillis = 0L;

    public MainFollowGPSLocationCallback(MainActivity mainActivity) {
        // The superclass is an inner class of MainActivity, so it needs this qualified super call
        // to bind to its enclosing instance.
        mainActivity.super();
        activity = mainActivity;
    }

    public static long getCheckOffTrackLastMillis(MainFollowGPSLocationCallback callback) {
        return callback.mCheckOffTrackLastMillis;
    }

    public static long getUpdateCameraCooldownMillis(MainFollowGPSLocationCallback callback) {
        return callback.mUpdateCameraCooldownMillis;
    }

    public static long getUpdateCameraLastMillis(MainFollowGPSLocationCallback callback) {
        return callback.mUpdateCameraLastMillis;
    }

    /**
     * The camera may follow only while the activity is in the foreground, the user is not touching
     * the graph, and both map wrapper flags allow it; when this is false, the runnable starts a
     * cooldown.
     */
    private boolean canUpdateCamera() {
        return activity.getIsActivityInForeground()
                && !activity.getIsTouchingGraph()
                && activity.mMapWrapper.getCanUpdateCamera()
                && activity.mMapWrapper.getCanUpdateCameraExt();
    }

    public static void setCheckOffTrackLastMillis(MainFollowGPSLocationCallback callback, long checkOffTrackLastMillis) {
        callback.mCheckOffTrackLastMillis = checkOffTrackLastMillis;
    }

    public static boolean isCameraUpdateAllowed(MainFollowGPSLocationCallback callback) {
        return callback.canUpdateCamera();
    }

    @Override
    public void call(Location location) {
        // runOnUiThread runs the work at once if already on the UI thread and otherwise posts it
        // there, so all map and view work happens on that thread.
        activity.runOnUiThread(new MainFollowGPSLocationRunnable(this, location));
    }

    // While the cooldown is on, camera updates pause; after the delay the camera moves back to the last location
    @Override
    public void setUpdateCameraCooldownEnabled(long currentMillis, boolean enabled) {
        if (enabled) {
            // -1 makes the runnable skip camera moves until the cooldown is cleared.
            mUpdateCameraLastMillis = -1;
            mUpdateCameraCooldownMillis = currentMillis;

            // new Handler() binds to the calling thread's Looper, so this must be called on a
            // thread that has one, such as the UI thread where the runnable calls it.
            new Handler().postDelayed(new MainFollowGPSCooldownRunnable(this, currentMillis), UPDATE_CAMERA_COOLDOWN_DELAY);
        } else {
            // 0 rather than a timestamp, so the next camera move gets an interval of -1 instead of
            // one that spans the whole cooldown.
            mUpdateCameraLastMillis = 0;
        }
    }

    @Override
    public void setUpdateCameraCooldownEnabled(boolean enabled) {
        setUpdateCameraCooldownEnabled(SystemClock.uptimeMillis(), enabled);
    }

    @Override
    public void updateCameraFollowGPS(Location location, int updateInterval) {
        updateCameraFollowGPS(location, SystemClock.uptimeMillis(), updateInterval);
    }

    @Override
    public void updateCameraFollowGPS(Location location, long startMillis, int updateInterval) {
        if (AppSettings.getInstance().mFollowGPSPosition &&
                RequestPermissionsWrapper.checkPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
            MainActivity.invokeMoveCameraFollowGPS(activity, location, AppSettings.getInstance().mRotateMap, updateInterval);
        } else if (AppSettings.getInstance().mRotateMap) {
            MainActivity.invokeRotateCameraFollowGPS(activity, updateInterval);
        }

        // Recorded even when neither branch ran, so the next fix measures its interval from this
        // call.
        mUpdateCameraLastMillis = startMillis;
    }
}
