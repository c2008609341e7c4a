package com.velsarel.android.app.gpxviewer.callback;

/**
 * Callback without a parameter and without a result.
 */
public interface SimpleCallback
{
    void call();
}
