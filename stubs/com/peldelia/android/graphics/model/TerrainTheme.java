/*
 * Stand-in for com.peldelia.android.graphics.model.TerrainTheme (vector-map SDK): terrain themes of
 * the Refill style. The names are stored in the app's settings.
 */
package com.peldelia.android.graphics.model;

public enum TerrainTheme
{
    NONE,
    TERRAINSHADING
}
