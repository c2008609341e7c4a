package com.velsarel.android.app.gpxviewer.wrapper;

import com.google.android.gms.maps.model.Dash;
import com.google.android.gms.maps.model.Gap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Builder of polyline settings shared by map back ends; toGooglePolylineOptions maps them to Google
 * options, and the Peldelia wrapper reads them through the getters.
 */
public class PolylineOptionsWrapper {
    /**
     * Lengths in pixels of the dashes and gaps of a dashed polyline on Google maps.
     */
    private static final float DASH_LENGTH = 20.0f;
    private static final float GAP_LENGTH = 20.0f;

    private List<LatLng> mPoints = new ArrayList<>();
    private int mColor = 0xFF000000;
    private float mWidth = 10.0f;
    private float mZIndex = 0.0f;
    private boolean mVisible = true;
    private boolean mClickable = false;
    private boolean mDash = false;
    /**
     * Dynamic polylines change often (for example with every camera move); only the Peldelia map
     * uses it.
     */
    private boolean mDynamic = false;
    /**
     * An outline polyline is a wider background line under another polyline; the Peldelia map draws
     * outlines through OutlineEnabledCheck instead and skips such polylines.
     */
    private boolean mOutline = false;
    private OutlineEnabledCheck mOutlineEnabledCheck = null;


    /**
     * Gives the colour and width of an outline drawn around a polyline.
     */
    public interface OutlineEnabledCheck {
        int getOutlineColor();

        int getOutlineWidth();
    }


    public PolylineOptionsWrapper()
    {

    }


    public static List<PatternItem> getGoogleDashPattern()
    {
        return Arrays.<PatternItem>asList(new Dash(DASH_LENGTH), new Gap(GAP_LENGTH));
    }

    public boolean getClickable()
    {
        return mClickable;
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

    public boolean getOutline()
    {
        return mOutline;
    }

    public OutlineEnabledCheck getOutlineEnabledCheck()
    {
        return mOutlineEnabledCheck;
    }

    /**
     * Returns the live list, so callers add points to it directly.
     */
    public List<LatLng> getPoints()
    {
        return mPoints;
    }

    public boolean getVisible()
    {
        return mVisible;
    }

    public float getWidth()
    {
        return mWidth;
    }

    public float getZIndex()
    {
        return mZIndex;
    }

    public void setClickable(boolean clickable)
    {
        mClickable = clickable;
    }

    public void setColor(int color)
    {
        mColor = color;
    }

    public void setDash(boolean dash)
    {
        mDash = dash;
    }

    public void setDynamic(boolean dynamic)
    {
        mDynamic = dynamic;
    }

    public void setOutline(boolean outline)
    {
        mOutline = outline;
    }

    public void setOutlineEnabledCheck(OutlineEnabledCheck outlineEnabledCheck)
    {
        mOutlineEnabledCheck = outlineEnabledCheck;
    }

    public void setWidth(float width)
    {
        mWidth = width;
    }

    public void setZIndex(float zIndex)
    {
        mZIndex = zIndex;
    }


    /**
     * Dynamic, outline and outline check have no Google counterpart and are left out.
     */
    public PolylineOptions toGooglePolylineOptions()
    {
        PolylineOptions polylineOptions = new PolylineOptions();

        for (LatLng point : mPoints)
        {
            polylineOptions.add(point);
        }

        polylineOptions.color(mColor);
        polylineOptions.width(mWidth);
        polylineOptions.zIndex(mZIndex);
        polylineOptions.visible(mVisible);
        polylineOptions.clickable(mClickable);

        if (mDash)
        {
            polylineOptions.pattern(getGoogleDashPattern());
        }

        return polylineOptions;
    }
}
