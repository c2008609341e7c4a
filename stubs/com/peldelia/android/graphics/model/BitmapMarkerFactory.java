/*
 * Stand-in for com.peldelia.android.graphics.model.BitmapMarkerFactory (vector-map SDK): makes the
 * SDK's own bitmap markers (dropped pins, search results, routes). The app uses none, so the
 * stand-in makes none; it is only provided through the SDK's Dagger component.
 */
package com.peldelia.android.graphics.model;

public class BitmapMarkerFactory
{
    public BitmapMarkerFactory()
    {
    }
}
