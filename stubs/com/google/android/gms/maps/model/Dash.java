/*
 * Stand-in for com.google.android.gms.maps.model.Dash (Google Maps SDK): a drawn part of a polyline's
 * stroke pattern.
 */
package com.google.android.gms.maps.model;

public final class Dash extends PatternItem
{
    public Dash(float length)
    {
        super(length);
    }
}
