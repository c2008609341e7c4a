package com.velsarel.android.app.gpxviewer.callback;

/**
 * Callback that receives one value and returns nothing.
 */
public interface SimpleCallbackParam<T>
{
    void call(T param);
}
