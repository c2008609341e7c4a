/*
 * Stand-in for com.peldelia.android.graphics.model.CameraType (vector-map SDK): the map's camera
 * projection.
 */
package com.peldelia.android.graphics.model;

public enum CameraType
{
    PERSPECTIVE
}
