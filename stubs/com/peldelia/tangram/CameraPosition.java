/*
 * Stand-in for com.peldelia.tangram.CameraPosition (Tangram map renderer of the vector-map SDK):
 * the centre of the view, zoom level, tilt and rotation (both in radians, rotation
 * counter-clockwise).
 */
package com.peldelia.tangram;

public class CameraPosition
{
    public double longitude;
    public double latitude;
    public float zoom;
    public float tilt;
    public float rotation;

    public CameraPosition()
    {
    }

    CameraPosition(CameraPosition other)
    {
        longitude = other.longitude;
        latitude = other.latitude;
        zoom = other.zoom;
        tilt = other.tilt;
        rotation = other.rotation;
    }
}
