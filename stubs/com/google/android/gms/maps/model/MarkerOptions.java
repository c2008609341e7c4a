/*
 * Stand-in for com.google.android.gms.maps.model.MarkerOptions (Google Maps SDK). Dragging and the
 * info window anchor have no use on the stand-in map, whose plain view draws no marker.
 */
package com.google.android.gms.maps.model;

/**
 * Collects marker settings through chained setters that return this. Unlike the Google Maps SDK,
 * which keeps them, draggable and infoWindowAnchor ignore their arguments here.
 */
public final class MarkerOptions
{
    LatLng mPosition;
    String mTitle;
    String mSnippet;
    float mAnchorU = 0.5f;
    float mAnchorV = 1.0f;
    boolean mVisible = true;
    boolean mFlat = false;
    float mRotation = 0;
    float mAlpha = 1.0f;
    float mZIndex = 0;
    BitmapDescriptor mIcon;

    public MarkerOptions position(LatLng latLng)
    {
        mPosition = latLng;
        return this;
    }

    public MarkerOptions title(String title)
    {
        mTitle = title;
        return this;
    }

    public MarkerOptions snippet(String snippet)
    {
        mSnippet = snippet;
        return this;
    }

    public MarkerOptions anchor(float u, float v)
    {
        mAnchorU = u;
        mAnchorV = v;
        return this;
    }

    public MarkerOptions draggable(boolean draggable)
    {
        return this;
    }

    public MarkerOptions visible(boolean visible)
    {
        mVisible = visible;
        return this;
    }

    public MarkerOptions flat(boolean flat)
    {
        mFlat = flat;
        return this;
    }

    public MarkerOptions rotation(float rotation)
    {
        mRotation = rotation;
        return this;
    }

    public MarkerOptions infoWindowAnchor(float u, float v)
    {
        return this;
    }

    public MarkerOptions alpha(float alpha)
    {
        mAlpha = alpha;
        return this;
    }

    public MarkerOptions zIndex(float zIndex)
    {
        mZIndex = zIndex;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon)
    {
        mIcon = icon;
        return this;
    }
}
