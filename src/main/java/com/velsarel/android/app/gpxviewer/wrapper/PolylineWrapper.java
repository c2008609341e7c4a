/*
 * Abstract contract for a polyline drawn on the map, with matching setters and getters for style,
 * visibility, clicking and stacking, plus replacement of the points. The z-index constants set the
 * layering: the loaded track is lowest, then the recorded track, then the off-track warning, then
 * the measure line.
 */
package com.velsarel.android.app.gpxviewer.wrapper;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

public abstract class PolylineWrapper {

    /**
     * Each outline sits one step below its own line, so it draws underneath it as a border.
     */
    public static final int ZINDEX_TRACK_OUTLINE = 1;

    public static final int ZINDEX_TRACK = 2;

    public static final int ZINDEX_RECORDED_TRACK_OUTLINE = 1000;

    public static final int ZINDEX_RECORDED_TRACK = 1001;

    public static final int ZINDEX_OFF_TRACK_WARNING_POLYLINE_OUTLINE = 2000;

    public static final int ZINDEX_OFF_TRACK_WARNING_POLYLINE = 2001;

    public static final int ZINDEX_MEASURE_POLYLINE_OUTLINE = 3000;

    public static final int ZINDEX_MEASURE_POLYLINE = 3001;

    /**
     * At 9500 this is above every public layer (the highest is 3001), and only subclasses can see
     * it.
     */
    protected static final int ZINDEX_BASE_HIGHLIGHTED = 9500;

    public abstract void setOutlineEnabledCheck(PolylineOptionsWrapper.OutlineEnabledCheck check);

    public abstract PolylineOptionsWrapper.OutlineEnabledCheck getOutlineEnabledCheck();

    public abstract void setDash(boolean dash);

    public abstract boolean getDash();

    public abstract void setOutline(boolean outline);

    public abstract boolean getOutline();

    public abstract void setHighlighted(boolean highlighted);

    public abstract boolean getHighlighted();

    public abstract void setVisibility(boolean visible);

    public abstract boolean getVisibility();

    public abstract void setColor(int color);

    public abstract int getColor();

    /**
     * Points can only be replaced as a whole, and no getter is declared for them.
     */
    public abstract void setPoints(List<LatLng> points);

    public abstract void setWidth(int width);

    public abstract int getWidth();

    public abstract void setClickable(boolean clickable);

    public abstract boolean getClickable();

    public abstract void setZIndex(int zIndex);

    public abstract int getZIndex();

    public abstract void setGeodesic(boolean geodesic);

    public abstract boolean getGeodesic();

}
