/*
 * Stand-in for com.peldelia.android.graphics.model.RefillStyle (vector-map SDK): the Refill map
 * style, with its level of detail, label level, colour theme and terrain theme.
 */
package com.peldelia.android.graphics.model;

public class RefillStyle extends MapStyle
{
    private final int mLod;
    private final int mLabelLevel;
    private final ThemeColor mThemeColor;
    private final TerrainTheme mTerrainTheme;

    public RefillStyle(int lod, int labelLevel, ThemeColor themeColor, TerrainTheme terrainTheme)
    {
        mLod = lod;
        mLabelLevel = labelLevel;
        mThemeColor = themeColor;
        mTerrainTheme = terrainTheme;
    }
}
