/*
 * Stand-in for com.peldelia.pelias.gson.Result (answer of the Pelias geocoding server).
 */
package com.peldelia.pelias.gson;

import java.util.List;

public class Result
{
    private List<Feature> features;

    public Result(List<Feature> features)
    {
        this.features = features;
    }

    public List<Feature> getFeatures()
    {
        return features;
    }
}
