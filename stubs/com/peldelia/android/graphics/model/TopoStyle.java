/*
 * Stand-in for com.peldelia.android.graphics.model.TopoStyle (vector-map SDK): the Topo map style.
 */
package com.peldelia.android.graphics.model;

public class TopoStyle extends MapStyle
{
}
