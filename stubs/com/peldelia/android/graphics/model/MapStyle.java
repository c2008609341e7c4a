/*
 * Stand-in for com.peldelia.android.graphics.model.MapStyle (vector-map SDK): a map style (scene)
 * of the renderer. The stand-in renderer draws no style; it keeps the style it is given.
 */
package com.peldelia.android.graphics.model;

public abstract class MapStyle
{
}
