package com.velsarel.android.app.gpxviewer.enumeration;

/* Identifiers of the X axis of track graphs. */
public enum TrackGraphXAxis
{
    /**
     * Names are read by ordinal from R.array.track_graph_x_axis, so the array lists them in this
     * order. TIME shows the time of day and DURATION the time from the start.
     */
    DISTANCE,
    TIME,
    DURATION;

    /**
     * Returns true if the given X axis is based on time, that is TIME or DURATION.
     *
     * @param trackGraphXAxis is given X axis.
     * @return true for a time based X axis.
     */
    public static boolean isTime(TrackGraphXAxis trackGraphXAxis)
    {
        return trackGraphXAxis == TIME || trackGraphXAxis == DURATION;
    }
}
