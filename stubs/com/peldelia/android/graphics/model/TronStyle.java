/*
 * Stand-in for com.peldelia.android.graphics.model.TronStyle (vector-map SDK): the Tron map style,
 * with the zoom level from which labels are shown.
 */
package com.peldelia.android.graphics.model;

public class TronStyle extends MapStyle
{
    private final int mLabelLevel;

    public TronStyle(int labelLevel)
    {
        mLabelLevel = labelLevel;
    }
}
