/*
 * Stand-in for com.google.android.gms.maps.model.Marker (Google Maps SDK): a marker the stand-in
 * GoogleMap keeps. Info windows are not drawn; only whether one is shown is kept.
 */
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Marker
{
    private final Collection<Marker> mMap;
    private LatLng mPosition;
    private String mTitle;
    private String mSnippet;
    private float mAnchorU;
    private float mAnchorV;
    private boolean mVisible;
    private boolean mFlat;
    private float mRotation;
    private float mAlpha;
    private float mZIndex;
    private BitmapDescriptor mIcon;
    private boolean mInfoWindowShown = false;

    /**
     * Made by the stand-in GoogleMap, which keeps its markers in the given collection.
     */
    public Marker(MarkerOptions options, Collection<Marker> map)
    {
        mMap = map;
        // A null position is kept, unlike the SDK, whose addMarker throws IllegalArgumentException
        // without one.
        mPosition = options.mPosition;
        mTitle = options.mTitle;
        mSnippet = options.mSnippet;
        mAnchorU = options.mAnchorU;
        mAnchorV = options.mAnchorV;
        mVisible = options.mVisible;
        mFlat = options.mFlat;
        mRotation = options.mRotation;
        mAlpha = options.mAlpha;
        mZIndex = options.mZIndex;
        mIcon = options.mIcon;
    }

    public void remove()
    {
        mMap.remove(this);
    }

    public float getAlpha()
    {
        return mAlpha;
    }

    public void setAlpha(float alpha)
    {
        mAlpha = alpha;
    }

    public void setAnchor(float anchorU, float anchorV)
    {
        mAnchorU = anchorU;
        mAnchorV = anchorV;
    }

    public boolean isFlat()
    {
        return mFlat;
    }

    public void setFlat(boolean flat)
    {
        mFlat = flat;
    }

    public void setIcon(BitmapDescriptor icon)
    {
        mIcon = icon;
    }

    public boolean isInfoWindowShown()
    {
        return mInfoWindowShown;
    }

    /**
     * Only sets the flag, even if invisible, and leaves other markers' flags; the SDK shows one
     * info window at a time, only on visible markers.
     */
    public void showInfoWindow()
    {
        mInfoWindowShown = true;
    }

    public void hideInfoWindow()
    {
        mInfoWindowShown = false;
    }

    public LatLng getPosition()
    {
        return mPosition;
    }

    public void setPosition(LatLng position)
    {
        mPosition = position;
    }

    public float getRotation()
    {
        return mRotation;
    }

    public void setRotation(float rotation)
    {
        mRotation = rotation;
    }

    public String getSnippet()
    {
        return mSnippet;
    }

    public void setSnippet(String snippet)
    {
        mSnippet = snippet;
    }

    public String getTitle()
    {
        return mTitle;
    }

    public void setTitle(String title)
    {
        mTitle = title;
    }

    public boolean isVisible()
    {
        return mVisible;
    }

    public void setVisible(boolean visible)
    {
        mVisible = visible;
    }

    public float getZIndex()
    {
        return mZIndex;
    }

    public void setZIndex(float zIndex)
    {
        mZIndex = zIndex;
    }
}
