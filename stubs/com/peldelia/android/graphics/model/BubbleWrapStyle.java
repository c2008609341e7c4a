/*
 * Stand-in for com.peldelia.android.graphics.model.BubbleWrapStyle (vector-map SDK): the BubbleWrap map style,
 * with the zoom level from which labels are shown.
 */
package com.peldelia.android.graphics.model;

public class BubbleWrapStyle extends MapStyle
{
    private final int mLabelLevel;

    public BubbleWrapStyle(int labelLevel)
    {
        mLabelLevel = labelLevel;
    }
}
