/*
 * Stand-in for com.peldelia.tangram.MarkerPickResult (Tangram map renderer of the vector-map SDK).
 */
package com.peldelia.tangram;

public class MarkerPickResult
{
    private final Marker mMarker;

    MarkerPickResult(Marker marker)
    {
        mMarker = marker;
    }

    public Marker getMarker()
    {
        return mMarker;
    }
}
