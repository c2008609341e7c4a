/*
 * Stand-in for com.peldelia.android.graphics.model.ThemeColor (vector-map SDK): colour themes of
 * the Refill style. The names are stored in the app's settings.
 */
package com.peldelia.android.graphics.model;

public enum ThemeColor
{
    NONE,
    BLACK,
    INVERTED,
    INVERTEDDARK,
    PURPLEGREEN,
    GRAYGOLD,
    ZINC
}
