package com.velsarel.android.app.gpxviewer.model;

/**
 * An element of a tracks file (a track, route or waypoint) that full-text search looks into.
 */
public interface TracksFileElement
{
    String getName();

    String getDesc();
}
