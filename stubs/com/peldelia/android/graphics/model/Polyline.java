/*
 * Stand-in for com.peldelia.android.graphics.model.Polyline (vector-map SDK): the points of a
 * polyline to add to the map.
 */
package com.peldelia.android.graphics.model;

import com.peldelia.tangram.LngLat;

import java.util.List;

public class Polyline
{
    private final List<LngLat> mCoordinates;

    public Polyline(List<LngLat> coordinates)
    {
        mCoordinates = coordinates;
    }

    public List<LngLat> getCoordinates()
    {
        return mCoordinates;
    }
}
