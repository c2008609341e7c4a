/*
 * Stand-in for com.peldelia.tangram.LngLat (Tangram map renderer of the vector-map SDK): a plain
 * longitude and latitude in degrees.
 */
package com.peldelia.tangram;

public class LngLat
{
    public double longitude;
    public double latitude;

    public LngLat(double longitude, double latitude)
    {
        this.longitude = longitude;
        this.latitude = latitude;
    }
}
