/*
 * Stand-in for com.peldelia.android.graphics.model.BasicStyle (vector-map SDK): the Basic map style.
 */
package com.peldelia.android.graphics.model;

public class BasicStyle extends MapStyle
{
}
