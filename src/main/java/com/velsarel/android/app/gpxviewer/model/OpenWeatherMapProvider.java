package com.velsarel.android.app.gpxviewer.model;

/**
 * OpenWeatherMap tile layer drawn over the map: its tile URLs, used circularly, and the opacity
 * of its tiles.
 */
public class OpenWeatherMapProvider
{
    public String[] mUrls;
    public int mOpacity;

    public OpenWeatherMapProvider(String[] urls, int opacity)
    {
        mUrls = urls;
        mOpacity = opacity;
    }
}
