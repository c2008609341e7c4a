package com.velsarel.android.app.gpxviewer.event;

/* Events that commands google map wrapper. */
public class GoogleMapWrapperCommandEvent
{
    /**
     * This carries no data; only its type matters to subscribers.
     */
    public static class LocationAlarmUpdate
    {
    }
}
