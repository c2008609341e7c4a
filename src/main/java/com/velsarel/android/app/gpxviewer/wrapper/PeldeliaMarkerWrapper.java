/*
 * Drives a Peldelia tangram Marker from Google-style marker settings. Size, anchor, offset,
 * rotation, alpha and flatness become one styling string, which updateStyle re-sends whenever a
 * styling setter runs with applyStyle true. Position, visibility and draw order go straight to the
 * Marker without restyling. The constructor copies every option with applyStyle false and then
 * styles once, so the string is built only after the icon size and icon state are known. Showing
 * an info window lifts the draw order to a fixed value and hiding restores the stored one, while
 * visibility changes also cascade to a linked child wrapper.
 */
package com.velsarel.android.app.gpxviewer.wrapper;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;

import com.google.android.gms.maps.model.LatLng;
import com.peldelia.tangram.Marker;
import com.velsarel.android.app.gpxviewer.MainApplication;
import com.velsarel.android.app.gpxviewer.adapter.PeldeliaMarkerInfoWindowAdapter;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.util.MapMarker;

public class PeldeliaMarkerWrapper
    extends MarkerWrapper
{
    /**
     * Fixed order value written into every style string, separate from the draw order set through
     * setZIndex.
     */
    private static final int ORDER_DEFAULT = 20000;

    private static final int DRAW_ORDER_DEFAULT = 1;
    /**
     * Draw order used while the info window is shown; mDrawOrder keeps the value to return to.
     */
    private static final int DRAW_ORDER_INFO_WINDOW_SHOWN = 10;

    private static final String STYLE_POINT_DEFAULT = "sdk-point-overlay";
    private static final String STYLE_INFO_WINDOW_DEFAULT = "sdk-point-info-window";

    private static final String STYLE_SPRITE_DEFAULT = "sprite: default-marker, ";
    /**
     * The placeholders, in order: style name, optional sprite prefix, angle, width, height, alpha,
     * flat flag, x offset, y offset and order.
     */
    private static final String STYLE_FORMAT =
        "{ style: %s, %sangle: %f, size: [%dpx, %dpx], color: [1.0, 1.0, 1.0, %f], flat: %s, collide: false, anchor: [top, center], offset: [%dpx, %dpx], order: %d, transition: { show: { time: 0s }, hide: { time: 0s } }, interactive: true }";


    private Marker mMarker;
    private PeldeliaMarkerInfoWindowAdapter mInfoWindowAdapter;

    private LatLng mLatLng;
    /**
     * Icon size in pixels. Both zero means no icon size is known yet, and updateStyle then takes
     * the size of the default marker bitmap.
     */
    private int mWidth = 0, mHeight = 0;
    private int mOffsetX = 0, mOffsetY = 0;
    /**
     * Google-style anchor fractions; the default (0.5, 1.0) gives a zero offset in updateStyle.
     */
    private float mAnchorX = 0.5f, mAnchorY = 1.0f;
    private String mTitle = null;
    private String mSnippet = null;
    private float mRotation;
    private boolean mFlat = false;
    /**
     * Base draw order. hideInfoWindow restores it and getZIndex returns it, even while the info
     * window has lifted the marker.
     */
    private int mDrawOrder = DRAW_ORDER_DEFAULT;
    private float mAlpha = 1.0f;
    /**
     * Becomes true only after a bitmap drawable was applied; while it is false, the style names
     * the default sprite.
     */
    private boolean mIconSet = false;
    private boolean mInfoWindowShown = false;

    /**
     * Links to related wrappers; the setters refuse to link a wrapper to itself. Here only the
     * child link is used, by setVisibility.
     */
    private PeldeliaMarkerWrapper mParentMarkerWrapper = null;
    private PeldeliaMarkerWrapper mChildMarkerWrapper = null;


    public PeldeliaMarkerWrapper(Marker marker, MarkerOptionsWrapper options, PeldeliaMarkerInfoWindowAdapter infoWindowAdapter)
    {
        mMarker = marker;
        mInfoWindowAdapter = infoWindowAdapter;

        setTitle(options.getTitle());
        setSnippet(options.getSnippet());
        setAlpha(options.getAlpha(), false);
        setAnchor(options.getAnchorU(), options.getAnchorV(), false);
        setFlat(options.getFlat(), false);
        // The float z-index is truncated, so 1.7 becomes draw order 1.
        setZIndex((int)options.getZIndex());
        setVisibility(options.getVisible());
        setIcon(options.getIcon(), false);
        setOffset(options.getOffsetX(), options.getOffsetY(), false);
        setRotation(options.getRotation(), false);
        setPosition(options.getPosition());

        // A single styling pass, made after all fields are filled.
        updateStyle();
    }


    private void updateStyle()
    {
        // Marker default width/height
        if (mWidth == 0 && mHeight == 0)
        {
            // Once this size is stored, later calls skip the lookup, until setIcon replaces the
            // size.
            Bitmap defaultMarker = MapMarker.getDefaultMarkerBitmap();
            mWidth = defaultMarker.getWidth();
            mHeight = defaultMarker.getHeight();
        }

        // Pixels to DP
        DisplayMetrics metrics = MainApplication.getAppContext().getResources().getDisplayMetrics();
        // Sizes are divided by density and truncated; for example 48 px at density 3.0 gives
        // 16px.
        int width = (int)(mWidth / metrics.density);
        int height = (int)(mHeight / metrics.density);
        int offsetX = (int)(mOffsetX / metrics.density);
        int offsetY = (int)(mOffsetY / metrics.density);

        // 0.5f (Google anchor default) is same as 'center', 1 (bottom image pixels) is same as 'top' in List<Anchor>
        float anchorXN = mAnchorX - 0.5f;
        float anchorYN = mAnchorY - 1;

        // Each offset is the negated anchor shift minus the dp offset. Example: a 48x48 px icon at
        // density 3.0 becomes 16x16; anchor (0, 0.5) gives anchorXN -0.5 and anchorYN -0.5, so the
        // offset is [8 - offsetX, 8 - offsetY] px. The style name depends on whether an info
        // window adapter was passed.
        String style = String.format(AppSettings.LOCALE, STYLE_FORMAT,
            (mInfoWindowAdapter != null ? STYLE_POINT_DEFAULT : STYLE_INFO_WINDOW_DEFAULT),
            (mIconSet ? "" : STYLE_SPRITE_DEFAULT), mRotation, width, height, mAlpha, (mFlat ? "true" : "false"),
            -(int)(width * anchorXN) - offsetX, -(int)(height * anchorYN) - offsetY, ORDER_DEFAULT);

        // Replaces the marker's whole styling, so every field must be current when this runs.
        mMarker.setStylingFromString(style);
    }


    public float getAlpha()
    {
        return mAlpha;
    }

    public float getAnchorU()
    {
        return mAnchorX;
    }

    public float getAnchorV()
    {
        return mAnchorY;
    }

    public PeldeliaMarkerWrapper getChildMarkerWrapper()
    {
        return mChildMarkerWrapper;
    }

    public boolean getFlat()
    {
        return mFlat;
    }

    public int getHeight()
    {
        return mHeight;
    }

    public boolean getInfoWindowShown()
    {
        return mInfoWindowShown;
    }

    public Marker getMarker()
    {
        return mMarker;
    }

    public int getOffsetX()
    {
        return mOffsetX;
    }

    public int getOffsetY()
    {
        return mOffsetY;
    }

    public PeldeliaMarkerWrapper getParentMarkerWrapper()
    {
        return mParentMarkerWrapper;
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

    public boolean getVisibility()
    {
        // Read from the Marker itself rather than from a cached field.
        return mMarker.isVisible();
    }

    public int getWidth()
    {
        return mWidth;
    }

    public float getZIndex()
    {
        return mDrawOrder;
    }

    public void hideInfoWindow()
    {
        hideInfoWindow(true);
    }

    /**
     * With false, only the wrapper's flag and draw order change and the adapter is not called.
     * Without an adapter, nothing happens.
     */
    public void hideInfoWindow(boolean infoWindowAdapterShow)
    {
        if (mInfoWindowAdapter != null)
        {
            if (infoWindowAdapterShow)
                mInfoWindowAdapter.hideInfoWindow();

            mInfoWindowShown = false;
            // Restores the base order that showInfoWindow lifted.
            mMarker.setDrawOrder(mDrawOrder);
        }
    }

    public void setAlpha(float alpha)
    {
        setAlpha(alpha, true);
    }

    public void setAlpha(float alpha, boolean applyStyle)
    {
        mAlpha = alpha;

        if (applyStyle)
            updateStyle();
    }

    public void setAnchor(float anchorX, float anchorY)
    {
        setAnchor(anchorX, anchorY, true);
    }

    public void setAnchor(float anchorX, float anchorY, boolean applyStyle)
    {
        mAnchorX = anchorX;
        mAnchorY = anchorY;

        if (applyStyle)
            updateStyle();
    }

    public void setChildMarkerWrapper(PeldeliaMarkerWrapper markerWrapper)
    {
        // A self link is ignored, which stops setVisibility from calling itself on the same
        // wrapper.
        if (markerWrapper != this)
            mChildMarkerWrapper = markerWrapper;
    }

    public void setFlat(boolean flat)
    {
        setFlat(flat, true);
    }

    public void setFlat(boolean flat, boolean applyStyle)
    {
        mFlat = flat;

        if (applyStyle)
            updateStyle();
    }

    public void setIcon(Bitmap bitmap)
    {
        setIcon(bitmap, true);
    }

    public void setIcon(Bitmap bitmap, boolean applyStyle)
    {
        // A null bitmap changes nothing and skips restyling.
        if (bitmap != null)
        {
            try
            {
                BitmapDrawable drawable = new BitmapDrawable(MainApplication.getAppContext().getResources(), bitmap);
                mMarker.setDrawable(drawable);
                // Size and mIconSet change only after setDrawable succeeded, so after an exception
                // the style keeps the earlier size and sprite choice.
                mWidth = bitmap.getWidth();
                mHeight = bitmap.getHeight();
                mIconSet = true;
            }
            catch (Exception e)
            {
                // failures while setting the icon are ignored
            }

            if (applyStyle)
                updateStyle();
        }
    }

    public void setOffset(int offsetX, int offsetY)
    {
        setOffset(offsetX, offsetY, true);
    }

    public void setOffset(int offsetX, int offsetY, boolean applyStyle)
    {
        mOffsetX = offsetX;
        mOffsetY = offsetY;

        if (applyStyle)
            updateStyle();
    }

    public void setParentMarkerWrapper(PeldeliaMarkerWrapper markerWrapper)
    {
        if (markerWrapper != this)
            mParentMarkerWrapper = markerWrapper;
    }

    public void setPosition(LatLng position)
    {
        mLatLng = position;
        // The stored LatLng stays in Google form for getPosition, while the Marker receives the
        // converted point.
        mMarker.setPoint(PeldeliaMapWrapper.googleToPeldeliaLatLng(position));
    }

    public void setRotation(float rotation)
    {
        setRotation(rotation, true);
    }

    public void setRotation(float rotation, boolean applyStyle)
    {
        mRotation = rotation;

        if (applyStyle)
            updateStyle();
    }

    public void setSnippet(String snippet)
    {
        mSnippet = snippet;
    }

    public void setTitle(String title)
    {
        mTitle = title;
    }

    public void setVisibility(boolean visible)
    {
        mMarker.setVisible(visible);

        // Visibility cascades down the child chain, one wrapper per level.
        if (mChildMarkerWrapper != null)
            mChildMarkerWrapper.setVisibility(visible);
    }

    public void setZIndex(float zindex)
    {
        // Truncated as in the constructor. The marker takes the new order at once, even while an
        // info window is shown, until showInfoWindow or hideInfoWindow sets it again.
        mDrawOrder = (int)zindex;
        mMarker.setDrawOrder(mDrawOrder);
    }

    public void showInfoWindow()
    {
        showInfoWindow(true);
    }

    public void showInfoWindow(boolean infoWindowAdapterShow)
    {
        if (mInfoWindowAdapter != null)
        {
            if (infoWindowAdapterShow)
                mInfoWindowAdapter.showInfoWindow(this);

            mInfoWindowShown = true;
            // Lifts the marker above the default draw order of 1 while its window is open.
            mMarker.setDrawOrder(DRAW_ORDER_INFO_WINDOW_SHOWN);
        }
    }
}
