package com.velsarel.android.app.gpxviewer.event;

/* Events that commands peldelia map wrapper. */
public class PeldeliaMapWrapperCommandEvent
{
    /**
     * This carries no data; only its type matters to subscribers.
     */
    public static class LocationAlarmUpdate
    {
    }
}
