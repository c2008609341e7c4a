/*
 * Stand-in for com.peldelia.android.graphics.model.RasterStyle (vector-map SDK): the Raster map style.
 */
package com.peldelia.android.graphics.model;

public class RasterStyle extends MapStyle
{
}
