/*
 * Stand-in for com.peldelia.android.graphics.model.CinnabarStyle (vector-map SDK): the Cinnabar map style,
 * with the zoom level from which labels are shown.
 */
package com.peldelia.android.graphics.model;

public class CinnabarStyle extends MapStyle
{
    private final int mLabelLevel;

    public CinnabarStyle(int labelLevel)
    {
        mLabelLevel = labelLevel;
    }
}
