/*
 * Stand-in for com.peldelia.tangram.Marker (Tangram map renderer of the vector-map SDK): a marker
 * the stand-in MapController keeps.
 */
package com.peldelia.tangram;

import android.graphics.drawable.Drawable;

public class Marker
{
    String mStyling;
    Drawable mDrawable;
    LngLat mPoint;
    boolean mVisible = true;
    int mDrawOrder = 0;

    Marker()
    {
    }

    public void setStylingFromString(String styling)
    {
        mStyling = styling;
    }

    public void setDrawable(Drawable drawable)
    {
        mDrawable = drawable;
    }

    public void setPoint(LngLat point)
    {
        mPoint = point;
    }

    public boolean isVisible()
    {
        return mVisible;
    }

    public void setVisible(boolean visible)
    {
        mVisible = visible;
    }

    public void setDrawOrder(int drawOrder)
    {
        mDrawOrder = drawOrder;
    }
}
