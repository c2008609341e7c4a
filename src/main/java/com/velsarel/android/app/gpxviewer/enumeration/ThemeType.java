package com.velsarel.android.app.gpxviewer.enumeration;

/* Identifiers of visual themes. */
public enum ThemeType
{
    /**
     * Picked by ordinal from R.array.visual_themes, so the array lists the themes in this order.
     */
    LIGHT,
    DARK
}
