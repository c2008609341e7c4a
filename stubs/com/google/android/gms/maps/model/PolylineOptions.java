/*
 * Stand-in for com.google.android.gms.maps.model.PolylineOptions (Google Maps SDK).
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects polyline settings through chained setters. The defaults of opaque black and width 10
 * match the Google Maps SDK.
 */
public final class PolylineOptions
{
    final List<LatLng> mPoints = new ArrayList<>();
    int mColor = 0xFF000000;
    float mWidth = 10.0f;
    float mZIndex = 0;
    boolean mVisible = true;
    boolean mClickable = false;
    List<PatternItem> mPattern;

    public PolylineOptions add(LatLng point)
    {
        mPoints.add(point);
        return this;
    }

    public PolylineOptions color(int color)
    {
        mColor = color;
        return this;
    }

    public PolylineOptions width(float width)
    {
        mWidth = width;
        return this;
    }

    public PolylineOptions zIndex(float zIndex)
    {
        mZIndex = zIndex;
        return this;
    }

    public PolylineOptions visible(boolean visible)
    {
        mVisible = visible;
        return this;
    }

    public PolylineOptions clickable(boolean clickable)
    {
        mClickable = clickable;
        return this;
    }

    public PolylineOptions pattern(List<PatternItem> pattern)
    {
        mPattern = pattern;
        return this;
    }
}
