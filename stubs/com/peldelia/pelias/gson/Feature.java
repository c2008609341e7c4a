/*
 * Stand-in for com.peldelia.pelias.gson.Feature (a place in an answer of the Pelias geocoding
 * server). A plain object, as the app stores it with Gson.
 */
package com.peldelia.pelias.gson;

public class Feature
{
    public Properties properties;

    public Feature(String name)
    {
        properties = new Properties();
        properties.name = name;
        properties.label = name;
    }
}
