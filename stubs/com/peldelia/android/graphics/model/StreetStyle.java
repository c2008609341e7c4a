/*
 * Stand-in for com.peldelia.android.graphics.model.StreetStyle (vector-map SDK): the Street map style.
 */
package com.peldelia.android.graphics.model;

public class StreetStyle extends MapStyle
{
}
