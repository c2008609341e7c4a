/*
 * Stand-in for com.peldelia.android.graphics.model.BitmapMarkerManager (vector-map SDK): manages the
 * SDK's own bitmap markers (dropped pins, search results, routes). The app uses none, so the
 * stand-in manages none; it is only provided through the SDK's Dagger component.
 */
package com.peldelia.android.graphics.model;

import com.peldelia.android.graphics.internal.StyleStringGenerator;

public class BitmapMarkerManager
{
    public BitmapMarkerManager(BitmapMarkerFactory bitmapMarkerFactory, StyleStringGenerator styleStringGenerator)
    {
    }
}
