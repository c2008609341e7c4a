/*
 * Stand-in for com.peldelia.tangram.FeaturePickResult (Tangram map renderer of the vector-map SDK):
 * the properties of a feature picked on the map.
 */
package com.peldelia.tangram;

import java.util.Map;

public class FeaturePickResult
{
    private final Map<String, String> mProperties;

    public FeaturePickResult(Map<String, String> properties)
    {
        mProperties = properties;
    }

    public Map<String, String> getProperties()
    {
        return mProperties;
    }
}
