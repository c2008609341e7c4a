/*
 * Collects marker settings and turns them into a fresh Google MarkerOptions on each
 * toGoogleMarkerOptions call. The defaults describe a visible, opaque, non-draggable marker at (0,
 * 0), anchored at its bottom center. The icon is kept in two forms: the raw Bitmap, which callers
 * read through getIcon, and a Google descriptor, which only toGoogleMarkerOptions uses. The pixel
 * offset and the raw bitmap never reach the Google options; they are available only through the
 * getters. Setters can run in any order before conversion, because conversion reads the fields
 * only at the moment it is called.
 */
package com.velsarel.android.app.gpxviewer.wrapper;

import android.graphics.Bitmap;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Builder of marker settings shared by map back ends; toGoogleMarkerOptions maps them to Google
 * options, and the Peldelia wrapper reads them through the getters.
 */
public class MarkerOptionsWrapper {
    private LatLng mLatLng = new LatLng(0, 0);
    /**
     * Pixel offsets that only getter readers use; toGoogleMarkerOptions does not pass them on.
     */
    private int mOffsetX = 0, mOffsetY = 0;
    private String mTitle = "";
    private String mSnippet = "";
    private Bitmap mIcon = null;
    /**
     * Descriptor from the last bitmap that converted without an exception. It stays null until
     * then, and toGoogleMarkerOptions then leaves the icon unset.
     */
    private BitmapDescriptor mIconDescriptor = null;
    /**
     * The default anchor (0.5, 1.0) is bottom-center, which the Peldelia wrapper treats as zero
     * offset.
     */
    private float mAnchorU = 0.5f, mAnchorV = 1.0f;
    private boolean mDraggable = false;
    private boolean mVisible = true;
    private boolean mFlat = false;
    private float mRotation = 0;
    /**
     * The default info window anchor (0.5, 0) is the top center of the icon.
     */
    private float mInfoWindowAnchorU = 0.5f, mInfoWindowAnchorV = 0;
    private float mAlpha = 1.0f;
    /**
     * Defaults to 1.0; PeldeliaMarkerWrapper truncates this value to an int draw order.
     */
    private float mZIndex = 1.0f;


    public MarkerOptionsWrapper()
    {

    }


    public float getAlpha()
    {
        return mAlpha;
    }

    public float getAnchorU()
    {
        return mAnchorU;
    }

    public float getAnchorV()
    {
        return mAnchorV;
    }

    public boolean getDraggable()
    {
        return mDraggable;
    }

    public boolean getFlat()
    {
        return mFlat;
    }

    public Bitmap getIcon()
    {
        return mIcon;
    }

    public float getInfoWindowAnchorU()
    {
        return mInfoWindowAnchorU;
    }

    public int getOffsetX()
    {
        return mOffsetX;
    }

    public int getOffsetY()
    {
        return mOffsetY;
    }

    public LatLng getPosition()
    {
        return mLatLng;
    }

    public float getRotation()
    {
        return mRotation;
    }

    public String getSnippet()
    {
        return mSnippet;
    }

    public String getTitle()
    {
        return mTitle;
    }

    public boolean getVisible()
    {
        return mVisible;
    }

    public float getZIndex()
    {
        return mZIndex;
    }

    public void setAlpha(float alpha)
    {
        mAlpha = alpha;
    }

    /**
     * x and y are fractions of the icon size, stored as the U and V anchor.
     */
    public void setAnchor(float x, float y)
    {
        mAnchorU = x;
        mAnchorV = y;
    }

    public void setDraggable(boolean draggable)
    {
        mDraggable = draggable;
    }

    public void setFlat(boolean flat)
    {
        mFlat = flat;
    }

    /**
     * The raw bitmap is always kept for the Peldelia wrapper. If creating the descriptor fails, the
     * previous descriptor is left in place.
     */
    public void setIcon(Bitmap bitmap)
    {
        mIcon = bitmap;

        try
        {
            mIconDescriptor = BitmapDescriptorFactory.fromBitmap(bitmap);
        }
        catch (Exception e)
        {
            // failures while creating the descriptor are ignored
        }
    }

    public void setInfoWindowAnchorU(float u)
    {
        mInfoWindowAnchorU = u;
    }

    public float setInfoWindowAnchorV()
    {
        return mInfoWindowAnchorV;
    }

    public void setInfoWindowAnchorV(float v)
    {
        mInfoWindowAnchorV = v;
    }

    public void setOffset(int x, int y)
    {
        mOffsetX = x;
        mOffsetY = y;
    }

    public void setPosition(LatLng latLng)
    {
        mLatLng = latLng;
    }

    public void setRotation(float rotation)
    {
        mRotation = rotation;
    }

    public void setSnippet(String snippet)
    {
        mSnippet = snippet;
    }

    public void setTitle(String title)
    {
        mTitle = title;
    }

    public void setVisible(boolean visible)
    {
        mVisible = visible;
    }

    public void setZIndex(float zIndex)
    {
        mZIndex = zIndex;
    }


    /**
     * Builds a new MarkerOptions from the current fields each time, so later setter calls do not
     * change options already returned. Example: with untouched defaults the result has anchor
     * (0.5, 1.0), alpha 1.0, z-index 1.0 and no custom icon.
     */
    public MarkerOptions toGoogleMarkerOptions()
    {
        MarkerOptions markerOptions = new MarkerOptions();

        markerOptions.position(mLatLng);
        markerOptions.title(mTitle);
        markerOptions.snippet(mSnippet);
        markerOptions.anchor(mAnchorU, mAnchorV);
        markerOptions.draggable(mDraggable);
        markerOptions.visible(mVisible);
        markerOptions.flat(mFlat);
        markerOptions.rotation(mRotation);
        markerOptions.infoWindowAnchor(mInfoWindowAnchorU, mInfoWindowAnchorV);
        markerOptions.alpha(mAlpha);
        markerOptions.zIndex(mZIndex);

        // Without a descriptor the icon is not set, and Google Maps draws its default marker.
        if (mIconDescriptor != null)
        {
            try
            {
                markerOptions.icon(mIconDescriptor);
            }
            catch (Exception e)
            {
                // failures while setting the icon are ignored
            }
        }

        return markerOptions;
    }
}
