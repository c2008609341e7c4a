/*
 * Stand-in for com.google.android.gms.maps.model.PatternItem (Google Maps SDK): one element of a
 * polyline's stroke pattern, with its length in pixels.
 */
package com.google.android.gms.maps.model;

public class PatternItem
{
    final float mLength;

    PatternItem(float length)
    {
        mLength = length;
    }
}
