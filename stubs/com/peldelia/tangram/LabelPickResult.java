/*
 * Stand-in for com.peldelia.tangram.LabelPickResult (Tangram map renderer of the vector-map SDK): a
 * label of the map data picked on the map. The stand-in draws no map data, so it has no labels to
 * pick.
 */
package com.peldelia.tangram;

import java.util.Map;

public class LabelPickResult
{
    private final Map<String, String> mProperties;
    private final LngLat mCoordinates;

    LabelPickResult(Map<String, String> properties, LngLat coordinates)
    {
        mProperties = properties;
        mCoordinates = coordinates;
    }

    public Map<String, String> getProperties()
    {
        return mProperties;
    }

    public LngLat getCoordinates()
    {
        return mCoordinates;
    }
}
