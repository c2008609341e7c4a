/*
 * Stand-in for com.peldelia.android.graphics.OnMapReadyCallback (vector-map SDK).
 */
package com.peldelia.android.graphics;

public interface OnMapReadyCallback
{
    void onMapReady(PeldeliaMap map);
}
