package com.velsarel.android.app.gpxviewer.enumeration;

/* Identifiers of temperature units. */
public enum TemperatureUnits
{
    /**
     * Unit.mTemperatureUnitsShort and mTemperatureUnitsLong are read by ordinal.
     */
    CELSIUS,
    FAHRENHEIT
}
