/*
 * Stand-in for com.peldelia.android.graphics.model.WalkaboutStyle (vector-map SDK): the Walkabout map style,
 * with the zoom level from which labels are shown.
 */
package com.peldelia.android.graphics.model;

public class WalkaboutStyle extends MapStyle
{
    private final int mLabelLevel;

    public WalkaboutStyle(int labelLevel)
    {
        mLabelLevel = labelLevel;
    }
}
