/*
 * Stand-in for com.google.android.gms.maps.model.Polyline (Google Maps SDK): a polyline the
 * stand-in GoogleMap keeps.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Keeps the options' points, colour, width, z-index, visibility, clickability and pattern, and its
 * setters only store new values. In the SDK the map draws the polyline; in this stub nothing is
 * drawn, and remove only takes it out of the map's collection.
 */
public final class Polyline
{
    private final Collection<Polyline> mMap;
    private List<LatLng> mPoints;
    private int mColor;
    private float mWidth;
    private float mZIndex;
    private boolean mVisible;
    private boolean mClickable;
    private boolean mGeodesic = false;
    private List<PatternItem> mPattern;

    /**
     * Made by the stand-in GoogleMap, which keeps its polylines in the given collection.
     */
    public Polyline(PolylineOptions options, Collection<Polyline> map)
    {
        mMap = map;
        mPoints = new ArrayList<>(options.mPoints);
        mColor = options.mColor;
        mWidth = options.mWidth;
        mZIndex = options.mZIndex;
        mVisible = options.mVisible;
        mClickable = options.mClickable;
        mPattern = options.mPattern;
    }

    public void remove()
    {
        mMap.remove(this);
    }

    public List<LatLng> getPoints()
    {
        return new ArrayList<>(mPoints);
    }

    public void setPoints(List<LatLng> points)
    {
        mPoints = new ArrayList<>(points);
    }

    public boolean isClickable()
    {
        return mClickable;
    }

    public void setClickable(boolean clickable)
    {
        mClickable = clickable;
    }

    public int getColor()
    {
        return mColor;
    }

    public void setColor(int color)
    {
        mColor = color;
    }

    public List<PatternItem> getPattern()
    {
        return mPattern;
    }

    public void setPattern(List<PatternItem> pattern)
    {
        mPattern = pattern;
    }

    public boolean isGeodesic()
    {
        return mGeodesic;
    }

    public void setGeodesic(boolean geodesic)
    {
        mGeodesic = geodesic;
    }

    public boolean isVisible()
    {
        return mVisible;
    }

    public void setVisible(boolean visible)
    {
        mVisible = visible;
    }

    public float getWidth()
    {
        return mWidth;
    }

    public void setWidth(float width)
    {
        mWidth = width;
    }

    public void setZIndex(float zIndex)
    {
        mZIndex = zIndex;
    }
}
