/*
 * Groups track recording command events as nested classes; the data-carrying ones hold public
 * fields set only by their constructors, while the empty ones carry meaning by their type alone.
 */
package com.velsarel.android.app.gpxviewer.event;

import android.location.Location;

import com.velsarel.android.app.gpxviewer.enumeration.TrackRecordingStatus;
import com.velsarel.android.app.gpxviewer.model.TracksFile;
import com.velsarel.android.app.gpxviewer.model.Waypoint;

/* Events that commands track recording. */
public class TrackRecordingCommandEvent
{
    /**
     * Stop carries the recording status seen before the command and a flag for drawing the tracks
     * file.
     */
    public static class Stop
    {
        public TrackRecordingStatus mPreviousStatus;
        public boolean mDrawTracksFile;

        public Stop(TrackRecordingStatus previousStatus, boolean drawTracksFile)
        {
            mPreviousStatus = previousStatus;
            mDrawTracksFile = drawTracksFile;
        }
    }

    /**
     * The constructor's tracksFile argument is stored as mPreviousTracksFile, pairing it with the
     * prior status.
     */
    public static class StartPause
    {
        public TrackRecordingStatus mPreviousStatus;
        public TracksFile mPreviousTracksFile;

        public StartPause(TrackRecordingStatus previousStatus, TracksFile tracksFile)
        {
            mPreviousStatus = previousStatus;
            mPreviousTracksFile = tracksFile;
        }
    }

    /**
     * Bundles a location with a waypoint; both references are stored as given, with no null
     * checks.
     */
    public static class AddWaypointService
    {
        public Location mLocation;
        public Waypoint mWaypoint;

        public AddWaypointService(Location location, Waypoint waypoint)
        {
            mLocation = location;
            mWaypoint = waypoint;
        }
    }

    public static class AddWaypointRequestService
    {
    }

    public static class StopQuestion
    {
        public boolean mDrawTracksFile;

        public StopQuestion(boolean drawTracksFile)
        {
            mDrawTracksFile = drawTracksFile;
        }
    }

    public static class ReconnectLocationProviderService
    {
    }

    public static class WaypointApp
    {
        public Location mLocation;

        public WaypointApp(Location location)
        {
            mLocation = location;
        }
    }

    public static class LocationAlarmUpdate
    {
    }
}
