/*
 * Stand-in for com.peldelia.pelias.gson.Feature (a place in an answer of the Pelias geocoding
 * server). A plain object, as the app stores it with Gson and in the search results it saves.
 */
package com.peldelia.pelias.gson;

import java.io.Serializable;

public class Feature implements Serializable
{
    public Geometry geometry;
    public Properties properties;

    public Feature(String name, double lat, double lon)
    {
        geometry = new Geometry(lat, lon);
        properties = new Properties();
        properties.name = name;
        properties.label = name;
    }
}
