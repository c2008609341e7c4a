/*
 * Mirrors a Google-style polyline on a Peldelia map. Points are converted to LngLat and unwrapped
 * across the antimeridian, and the look is sent as a string property map keyed by the id that
 * addPolyline returns. Until the first non-empty setPoints creates the Polyline, updateStyle sends
 * nothing; the constructor's setters therefore only fill fields, and addPolyline receives the full
 * property map. After that, most setters resend the style at once. setDash, setDynamic and
 * setOutlineEnabledCheck only store their value for the next style update.
 */
package com.velsarel.android.app.gpxviewer.wrapper;

import android.graphics.Color;

import com.google.android.gms.maps.model.LatLng;
import com.peldelia.android.graphics.PeldeliaMap;
import com.peldelia.android.graphics.model.Polyline;
import com.peldelia.tangram.LngLat;
import com.velsarel.android.app.gpxviewer.MainApplication;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.util.Util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Adapts a Peldelia polyline to PolylineWrapper. Style is sent as a property map keyed by the
 * map-assigned id.
 */
public class PeldeliaPolylineWrapper
    extends PolylineWrapper
{
    /**
     * Base order for lines; toPeldeliaProperties adds it on top of the z-index.
     */
    private static final int ZINDEX_BASE_NORMAL = 9000;

    private static final String STYLE_LINE_DEFAULT = "sdk-line-overlay";
    private static final String STYLE_LINE_WHITE = "sdk-line-overlay-white";  // white line
    private static final String STYLE_LINE_DASH = "sdk-line-dash";
    private static final String STYLE_FORMAT = "{ style: %s, width: %dpx, color: %s, order: %d, interactive: %s%s }";
    private static final String STYLE_OUTLINE_FORMAT = ", outline: { width: %s, color: %s }";


    private WeakReference<PeldeliaMap> mMap = null;
    private Polyline mPolyline = null;

    /**
     * Id assigned by the map, -1 until addPolyline returns; it is also added into the order value.
     */
    private int mId = -1;
    /**
     * Width after the conversion in setWidth.
     */
    private int mWidth = 3;
    private int mColor = Color.BLACK;
    private int mOrder = ZINDEX_BASE_NORMAL;
    private boolean mInteractive = false;
    private PolylineOptionsWrapper.OutlineEnabledCheck mOutlineEnabledCheck = null;
    private boolean mDash = false;
    private boolean mDynamic = false;
    private boolean mVisible = true;
    private boolean mHighlighted = false;


    public PeldeliaPolylineWrapper(PeldeliaMap map, PolylineOptionsWrapper options)
    {
        // Held weakly, so this wrapper does not keep the map alive.
        mMap = new WeakReference<>(map);

        // The float width is cast to int, dropping any fraction, before the conversion in
        // setWidth.
        setWidth((int)options.getWidth());
        setColor(options.getColor());
        setClickable(options.getClickable());
        setOutlineEnabledCheck(options.getOutlineEnabledCheck());
        setDash(options.getDash());
        setDynamic(options.getDynamic());
        setZIndex((int)options.getZIndex());
        setVisibility(options.getVisible());
        // Points are set last because this call creates the Polyline, so the property map built
        // then already holds every option set above.
        setPoints(options.getPoints());
    }


    private HashMap<String, String> toPeldeliaProperties()
    {
        HashMap<String, String> properties = new HashMap<>();

        properties.put("type", "line");
        properties.put("color", Util.color2argb(mColor));
        // A hidden line is sent with width 0px, and below as not interactive, instead of being
        // removed from the map.
        properties.put("width", String.format(AppSettings.LOCALE, "%dpx", mVisible ? mWidth : 0));
        // Example: z-index 5, id 3, highlighted gives 9000 + 500 + 5 + 3 = 9508. During the first
        // add the id is still -1, so that call sends an order one lower.
        properties.put("order", String.format(AppSettings.LOCALE, "%d", ZINDEX_BASE_NORMAL + (mHighlighted ? 500 : 0) + mOrder + mId));
        properties.put("interactive", mInteractive && mVisible ? "true" : "false");
        // An outline width and color are sent only when they are non-zero; otherwise the width is
        // 0px and the color is empty.
        properties.put("outline_width", String.format(AppSettings.LOCALE, "%dpx", (mOutlineEnabledCheck != null && mOutlineEnabledCheck.getOutlineWidth() != 0) ? mOutlineEnabledCheck.getOutlineWidth() : 0));
        properties.put("outline_color", ((mOutlineEnabledCheck != null && mOutlineEnabledCheck.getOutlineColor() != 0) ? Util.color2argb(mOutlineEnabledCheck.getOutlineColor()) : ""));
        // Dashed lines use the line width for the dash; other lines send 0px.
        properties.put("dash_width", String.format(AppSettings.LOCALE, "%dpx", mDash ? mWidth : 0));

        if (mDash)
        {
            // The dash background takes the outline color when an outline check exists, and
            // transparent otherwise.
            properties.put("dash_background_color", mOutlineEnabledCheck != null ? Util.color2argb(mOutlineEnabledCheck.getOutlineColor()) : Util.color2argb(Color.TRANSPARENT));
        }

        return properties;
    }

    private void updateStyle()
    {
        // Sends nothing while the map has been collected or the polyline has not been created yet.
        if (mMap.get() != null && mPolyline != null)
            mMap.get().updatePolyline(mId, mDynamic, toPeldeliaProperties());
    }


    public boolean getClickable()
    {
        return mInteractive;
    }

    public int getColor()
    {
        return mColor;
    }

    public boolean getDash()
    {
        return mDash;
    }

    public boolean getDynamic()
    {
        return mDynamic;
    }

    public boolean getGeodesic()
    {
        return false;
    }

    public boolean getHighlighted() {
        return mHighlighted;
    }

    public int getId()
    {
        return mId;
    }

    public boolean getOutline()
    {
        return false;
    }

    public PolylineOptionsWrapper.OutlineEnabledCheck getOutlineEnabledCheck()
    {
        return mOutlineEnabledCheck;
    }

    public Polyline getPolyline()
    {
        return mPolyline;
    }

    public boolean getVisibility()
    {
        return mVisible;
    }

    public int getWidth()
    {
        return mWidth;
    }

    public int getZIndex()
    {
        return mOrder;
    }

    public void setClickable(boolean clickable)
    {
        mInteractive = clickable;
        updateStyle();
    }

    public void setColor(int color)
    {
        mColor = color;
        updateStyle();
    }

    public void setDash(boolean dash)
    {
        mDash = dash;
    }

    public void setDynamic(boolean dynamic)
    {
        mDynamic = dynamic;
    }

    public void setGeodesic(boolean geodesic)
    {
        // geodesic polylines are not supported
    }

    public void setHighlighted(boolean highlighted)
    {
        mHighlighted = highlighted;
        updateStyle();
    }

    public void setOutline(boolean outline)
    {
        // outline polylines are not supported
    }

    public void setOutlineEnabledCheck(PolylineOptionsWrapper.OutlineEnabledCheck outlineEnabledCheck)
    {
        mOutlineEnabledCheck = outlineEnabledCheck;
    }

    public void setPoints(List<LatLng> points)
    {
        setPoints(points, true);
    }

    /**
     * With callRender false, no render is requested, so the caller has to request one.
     */
    public void setPoints(List<LatLng> points, boolean callRender)
    {
        List<LngLat> polylinePoints = new ArrayList<>();
        LngLat previousPoint = null;

        for (int i = 0; i < points.size(); i++)
        {
            // The previous point comes from the already adjusted list, so a track that keeps
            // heading east can pass 180 degrees instead of jumping back.
            if (i > 0)
                previousPoint = polylinePoints.get(i - 1);

            LngLat newPoint = PeldeliaMapWrapper.googleToPeldeliaLatLng(points.get(i));

            // Fix issues with line spanning through the globe
            if (previousPoint != null)
            {
                // E.g. previous +170, new -170
                if (newPoint.longitude - previousPoint.longitude > 180.0)
                    newPoint.longitude -= 360.0;
                // E.g. previous -170, new +170
                else if (newPoint.longitude - previousPoint.longitude < -180.0)
                    newPoint.longitude += 360.0;
            }

            // Each stored point lies within 180 degrees of longitude of the one before it.
            // Example: previous 170, new -170 gives a difference of -340, which is below -180, so
            // -170 becomes 190.
            polylinePoints.add(newPoint);
        }

        // An empty list adds nothing and requests no render.
        if (polylinePoints.size() > 0)
        {
            if (polylinePoints.size() == 1) // a single point is duplicated so the polyline has two points
                polylinePoints.add(polylinePoints.get(0));

            if (mPolyline == null)
            {
                mPolyline = new Polyline(polylinePoints);
                // The first call creates and registers the polyline with the full property map;
                // the returned id is narrowed to int and used as the key for later updates.
                mId = (int)(mMap.get().addPolyline(mPolyline, mDynamic, toPeldeliaProperties()));
            }
            else
            {
                // Later calls send only the new points under the stored id and leave the style
                // unchanged.
                mMap.get().updatePolyline(mId, mDynamic, polylinePoints);
            }

            if (callRender)
                mMap.get().getMapController().requestRender();
        }
    }

    public void setVisibility(boolean visibility)
    {
        mVisible = visibility;
        updateStyle();
    }

    public void setWidth(int width)
    {
        // The incoming width is passed through Util.pxToDp with the display metrics before it is
        // stored.
        mWidth = Util.pxToDp(MainApplication.getAppContext().getResources().getDisplayMetrics(), width);
        updateStyle();
    }

    public void setZIndex(int zIndex)
    {
        // Stored as given; the base of 9000 is added only when the properties are built.
        mOrder = zIndex;
        updateStyle();
    }
}
