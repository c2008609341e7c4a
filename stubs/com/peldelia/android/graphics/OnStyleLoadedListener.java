/*
 * Stand-in for com.peldelia.android.graphics.OnStyleLoadedListener (vector-map SDK).
 */
package com.peldelia.android.graphics;

public interface OnStyleLoadedListener
{
    void onStyleLoaded();
}
