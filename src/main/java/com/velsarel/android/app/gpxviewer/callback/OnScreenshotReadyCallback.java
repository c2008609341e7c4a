package com.velsarel.android.app.gpxviewer.callback;

import android.graphics.Bitmap;

/**
 * Receives the map screenshot once the map wrapper has taken it.
 */
public interface OnScreenshotReadyCallback
{
    void onScreenshotReady(Bitmap bitmap);
}
