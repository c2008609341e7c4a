package com.velsarel.android.app.gpxviewer.enumeration;

/* Identifiers of track line data gradient modes. */
public enum TrackLineDataGradientMode
{
    /**
     * DYNAMIC spreads the colours over the data range of the opened files, FIXED over a preset range
     * for the data and CUSTOM_FIXED over the range set by the user.
     */
    DYNAMIC,
    FIXED,
    CUSTOM_FIXED
}
