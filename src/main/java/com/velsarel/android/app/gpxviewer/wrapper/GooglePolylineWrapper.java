/*
 * Adapts a Google Maps Polyline to PolylineWrapper, forwarding most properties to the wrapped
 * polyline. Z-index, highlight and outline are held in fields. Callers set and read a base
 * z-index, while the polyline is drawn at that base plus an offset chosen by the highlight flag,
 * so toggling the highlight re-derives the drawn value without losing the base. Dynamic mode and
 * the outline-enabled check have fixed answers here.
 */
package com.velsarel.android.app.gpxviewer.wrapper;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;

import java.util.List;

/**
 * Google Maps API implementation for wrapping PolylineOptionsWrapper and Polyline classes, please check corresponding API reference
 * for descriptions of the methods.
 */
public class GooglePolylineWrapper extends PolylineWrapper {
    /**
     * The offset used for non-highlighted polylines; highlighted ones get ZINDEX_BASE_HIGHLIGHTED
     * added instead.
     */
    private static final int ZINDEX_BASE_NORMAL = 0;

    private Polyline mPolyline;

    /**
     * The caller-supplied base, which never includes the highlight offset, so getZIndex returns
     * what was last set.
     */
    private int mZIndex = ZINDEX_BASE_NORMAL;
    /**
     * Only stored for getOutline; nothing in this class hands it to the polyline.
     */
    private boolean mOutline = false;
    private boolean mHighlighted = false;

    public GooglePolylineWrapper(Polyline polyline, PolylineOptionsWrapper optionsWrapper) {
        mPolyline = polyline;

        // mHighlighted is still false here, so the first drawn z-index is the base plus
        // ZINDEX_BASE_NORMAL; the float z-index is truncated, for example 2.7 becomes 2.
        setOutline(optionsWrapper.getOutline());
        setZIndex((int)optionsWrapper.getZIndex());
    }

    @Override
    public boolean getClickable() {
        return mPolyline.isClickable();
    }

    @Override
    public int getColor() {
        return mPolyline.getColor();
    }

    @Override
    public boolean getDash() {
        // Dash is derived rather than stored: any non-null pattern counts as dashed, matching
        // setDash, which uses null for a solid line.
        return mPolyline.getPattern() != null;
    }

    public boolean getDynamic() {
        return false; // not supported
    }

    @Override
    public boolean getGeodesic() {
        return mPolyline.isGeodesic();
    }

    @Override
    public boolean getHighlighted() {
        return mHighlighted;
    }

    @Override
    public boolean getOutline() {
        return mOutline;
    }

    @Override
    public PolylineOptionsWrapper.OutlineEnabledCheck getOutlineEnabledCheck() {
        return null; // not needed
    }

    public Polyline getPolyline() {
        return mPolyline;
    }

    @Override
    public boolean getVisibility() {
        return mPolyline.isVisible();
    }

    @Override
    public int getWidth() {
        // The float width is truncated, so 5.8 reads back as 5.
        return (int)mPolyline.getWidth();
    }

    @Override
    public int getZIndex() {
        return mZIndex;
    }

    @Override
    public void setClickable(boolean clickable) {
        mPolyline.setClickable(clickable);
    }

    @Override
    public void setColor(int color) {
        mPolyline.setColor(color);
    }

    @Override
    public void setDash(boolean dash) {
        mPolyline.setPattern(dash ? PolylineOptionsWrapper.getGoogleDashPattern() : null);
    }

    public void setDynamic(boolean dynamic) {
        // not supported
    }

    @Override
    public void setGeodesic(boolean geodesic) {
        mPolyline.setGeodesic(geodesic);
    }

    @Override
    public void setHighlighted(boolean highlighted) {
        // The flag must be set before setZIndex runs, because setZIndex reads it to pick the
        // offset.
        mHighlighted = highlighted;

        // Reapplies the stored base so the drawn z-index becomes base plus ZINDEX_BASE_HIGHLIGHTED
        // when highlighted, or base plus 0 otherwise.
        setZIndex(mZIndex);
    }

    @Override
    public void setOutline(boolean outline) {
        mOutline = outline;
    }

    @Override
    public void setOutlineEnabledCheck(PolylineOptionsWrapper.OutlineEnabledCheck check) {
        // not needed
    }

    @Override
    public void setPoints(List<LatLng> points) {
        mPolyline.setPoints(points);
    }

    @Override
    public void setVisibility(boolean visibility) {
        mPolyline.setVisible(visibility);
    }

    @Override
    public void setWidth(int width) {
        mPolyline.setWidth(width);
    }

    @Override
    public void setZIndex(int zIndex) {
        mZIndex = zIndex;

        // highlighted polylines are drawn above normal ones
        int z = mHighlighted ? ZINDEX_BASE_HIGHLIGHTED : ZINDEX_BASE_NORMAL;
        // Example: setZIndex(3) while highlighted stores 3 and draws at 3 +
        // ZINDEX_BASE_HIGHLIGHTED; a later setHighlighted(false) redraws at 3 + 0 while getZIndex
        // still returns 3.
        mPolyline.setZIndex(z + zIndex);
    }
}
