package com.velsarel.android.app.gpxviewer.callback;

/**
 * Callback that receives one value and returns a result, e.g. a progress callback that answers
 * whether the work may go on.
 */
public interface SimpleCallbackParamReturn<P, R>
{
    R call(P param);
}
