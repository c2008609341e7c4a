package com.velsarel.android.app.gpxviewer.enumeration;

/* Identifiers of latitude and longitude elements. */
public enum CoordinateTypeLatLngElements
{
    /**
     * Tells Unit which half of a coordinate it formats.
     */
    LATITUDE,
    LONGITUDE
}
