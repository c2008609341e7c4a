/*
 * Stand-in for com.peldelia.pelias.gson.Geometry (the GeoJSON point of a place in an answer of the
 * Pelias geocoding server): coordinates are longitude, then latitude.
 */
package com.peldelia.pelias.gson;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

public class Geometry implements Serializable
{
    public String type = "Point";
    public List<Double> coordinates;

    public Geometry(double lat, double lon)
    {
        coordinates = Arrays.asList(lon, lat);
    }
}
