package com.velsarel.android.app.gpxviewer.enumeration;

/* Identifiers of latitude and longitude formats. */
public enum CoordinateTypeLatLngFormat
{
    /**
     * The settings list builds one example per constant in this order and maps the picked row back
     * by ordinal.
     */
    DEG,
    DEG_MIN,
    DEG_MIN_SEC,
    LETTERS_DEG_MIN_SEC
}
