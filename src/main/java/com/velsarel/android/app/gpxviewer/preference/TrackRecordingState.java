/*
 * Holds the state of a track recording in a single shared instance: status, running flags,
 * counters, timing and one recorded tracks file. Scalar fields go to the default
 * SharedPreferences, and the tracks file goes to a disk cache through TracksFile. The constructor
 * loads both, and saveState writes both. startPauseTrackRecording moves the status from STOPPED to
 * STARTED, then back and forth between STARTED and PAUSED. addTrackPoint filters incoming
 * locations and updates the track statistics, and stopTrackRecording finishes the track and saves.
 * Each track's mSegments holds the point index where each segment starts, so a segment is empty
 * while its start equals the point count.
 */
package com.velsarel.android.app.gpxviewer.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Build;

import androidx.preference.PreferenceManager;

import com.google.android.gms.maps.model.LatLng;
import com.velsarel.android.app.gpxviewer.MainApplication;
import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.enumeration.TrackRecordingStatus;
import com.velsarel.android.app.gpxviewer.enumeration.TrackType;
import com.velsarel.android.app.gpxviewer.model.GlobalTracksFilesIndex;
import com.velsarel.android.app.gpxviewer.model.Track;
import com.velsarel.android.app.gpxviewer.model.TrackPoint;
import com.velsarel.android.app.gpxviewer.model.TrackRecordingProfile;
import com.velsarel.android.app.gpxviewer.model.TracksFile;
import com.velsarel.android.app.gpxviewer.model.TracksFiles;
import com.velsarel.android.app.gpxviewer.model.Waypoint;
import com.velsarel.android.app.gpxviewer.util.DiskCacheBase;
import com.velsarel.android.app.gpxviewer.util.Util;
import com.velsarel.android.app.gpxviewer.wrapper.MapWrapper;

import java.util.ArrayList;
import java.util.HashSet;

public class TrackRecordingState
{
    /**
     * The respective index when stored
     */
    public static final int GLOBAL_TRACKS_FILES_INDEX = 3;

    /**
     * Preference keys that saveState writes and loadState reads, one per persisted field;
     * clearState removes all eight.
     */
    private static final String STATUS = "STATUS";
    private static final String MAIN_ACTIVITY_RUNNING = "MAIN_ACTIVITY_RUNNING";
    private static final String TRACK_RECORDING_SERVICE_RUNNING = "TRACK_RECORDING_SERVICE_RUNNING";
    private static final String RECORDED_TRACKS_COUNT = "RECORDED_TRACKS_COUNT";
    private static final String START_RECORDING_TIME = "START_RECORDING_TIME";
    private static final String SEGMENTS_DURATION = "SEGMENTS_DURATION";
    private static final String STEP_COUNT = "STEP_COUNT";
    private static final String RECORDED_TRACK_IDX = "RECORDED_TRACK_IDX";

    /**
     * Created lazily by getInstance and dropped by destroyInstance.
     */
    private static TrackRecordingState mInstance;

    /**
     * Persisted as the enum ordinal, so reordering TrackRecordingStatus values changes how saved
     * values are read back.
     */
    public TrackRecordingStatus mStatus = TrackRecordingStatus.STOPPED;

    public boolean mMainActivityRunning = false;
    public boolean mTrackRecordingServiceRunning = false;

    /**
     * Numbers newly created tracks in startPauseTrackRecording; deleteTracks leaves it unchanged,
     * while clearState resets it to zero.
     */
    public int mRecordedTracksCount;

    /**
     * The start time as System.currentTimeMillis()
     */
    public long mStartRecordingTime;

    /**
     * The segment duration in seconds
     */
    public float mSegmentsDuration;

    /**
     * The step count
     */
    public int mStepCount;

    /**
     * The global index in mTracksFiles
     */
    public GlobalTracksFilesIndex mRecordedTrackIdx = null;

    /**
     * The currently recorded tracks
     */
    private TracksFiles mTracksFiles;

    /**
     * Default preferences of the application context, shared by loadState, saveState, clearState
     * and deleteTracks.
     */
    private SharedPreferences mPreferences = null;

    private static TrackRecordingState createInstance()
    {
        mInstance = new TrackRecordingState();
        return mInstance;
    }

    /**
     * Fields get their defaults before loadState runs because loadState passes the current values
     * as fallbacks for keys that are absent.
     */
    public TrackRecordingState()
    {
        mPreferences = PreferenceManager.getDefaultSharedPreferences(MainApplication.getAppContext());

        mRecordedTracksCount = 0;
        mStartRecordingTime = 0;
        mSegmentsDuration = 0;
        mStepCount = 0;
        mRecordedTrackIdx = null;
        // Must exist before loadState, whose loadTracksFile places the cached file into this
        // container.
        mTracksFiles = createNewTracksFiles();
        loadState();
    }

    public static TracksFiles createNewTracksFiles()
    {
        TracksFiles tracksFiles = new TracksFiles();
        // Registers GLOBAL_TRACKS_FILES_INDEX with value 0, matching the position where
        // getTracksFile and setTracksFile keep the recorded file.
        tracksFiles.mTracksFilesIndices.put(GLOBAL_TRACKS_FILES_INDEX, 0);
        return tracksFiles;
    }

    public static void destroyInstance()
    {
        // The next getInstance builds a fresh object, which reloads everything from preferences
        // and the cache.
        mInstance = null;
    }

    public static TrackRecordingState getInstance()
    {
        return mInstance != null ? mInstance : createInstance();
    }


    /**
     * Returns the recorded tracks file that is stored at 0 position
     */
    private TracksFile getTracksFile()
    {
        return mTracksFiles.mTracksFiles.get(0);
    }

    /**
     * Sets the recorded tracks file to be stored at 0 position
     */
    private void setTracksFile(TracksFile tracksFile)
    {
        // Clearing first keeps exactly one file in the list, so get(0) in getTracksFile always
        // returns the file just set.
        mTracksFiles.mTracksFiles.clear();
        mTracksFiles.mTracksFiles.add(tracksFile);
    }

    public boolean addSegment()
    {
        Track track = getRecordedTrack();
        if(track != null)
        {
            // A new start index is added only when the last segment already has points, so
            // repeated calls do not stack empty segments; with starts [0] and 7 points it adds 7,
            // and a second call sees 7 < 7 as false and returns false.
            if(track.mSegments.size() == 0 || track.mSegments.get(track.mSegments.size() - 1) < track.mTrackPoints.size())
            {
                track.mSegments.add(track.mTrackPoints.size());
                return true;
            }
        }
        return false;
    }

    public void addStepCount(Context context, int stepCount)
    {
        Track track = getRecordedTrack();
        if(track != null)
        {
            // The total is cumulative, and the comment is rewritten each call with the running
            // total; neither value is saved here.
            mStepCount += stepCount;
            track.mCmt = String.format(context.getString(R.string.other_track_step_count), mStepCount);
        }
    }

    public Track addTrackDetails(String name, String description, ArrayList<String> links)
    {
        Track track = getRecordedTrack();
        if(track != null)
        {
            track.mName = name;
            track.mDesc = description;
            track.mLinks = links;
            // Unlike the other mutators, this persists immediately.
            saveState();

            return track;
        }
        return null;
    }

    public boolean addTrackPoint(Location location, float geoidHeight)
    {
        return addTrackPoint(location, geoidHeight, false);
    }

    public boolean addTrackPoint(Location location, float geoidHeight, boolean force)
    {
        Track track = getRecordedTrack();
        if(track != null)
        {
            boolean canAdd = false;
            LatLng position = new LatLng(location.getLatitude(), location.getLongitude());
            // Float.MIN_VALUE serves as the marker for "no geoid height", in which case the
            // location's own altitude is used.
            float elevation = geoidHeight != Float.MIN_VALUE ? geoidHeight : (float) location.getAltitude();
            long currentTimeMillis = System.currentTimeMillis();
            TrackPoint lastTrackPoint = null;
            TrackPoint trackPoint = new TrackPoint();
            trackPoint.mLatLng = position;
            trackPoint.mElevation = elevation;
            trackPoint.mTime = currentTimeMillis;
            trackPoint.mSpeed = location.getSpeed();

            if(track.mTrackPoints.size() > 0)
            {
                lastTrackPoint = track.mTrackPoints.get(track.mTrackPoints.size() - 1);
            }
            else
            {
                // The first point is always accepted; the segments duration becomes the gap
                // between recording start and this fix, e.g. 8 seconds if the first fix arrives 8
                // s after start.
                canAdd = true;
                track.mStartTimeMillis = currentTimeMillis;
                mSegmentsDuration = Unit.getSecondsDifference(mStartRecordingTime, currentTimeMillis);
            }

            if(lastTrackPoint != null)
            {
                float distance = Util.distance(lastTrackPoint.mLatLng, position);
                float duration = Unit.getSecondsDifference(lastTrackPoint.mTime, currentTimeMillis);

                // Both thresholds must be met unless force is set; the time interval is divided by
                // 1000 to compare with seconds. With a profile of 10 and 5000, a point 12 away
                // after 6 s is added, but 12 away after 3 s is not.
                if((distance >= AppSettings.getInstance().getUsedTrackRecordingProfile().mDistanceInterval
                        && duration >= AppSettings.getInstance().getUsedTrackRecordingProfile().mTimeInterval / 1000.0F)
                        || force)
                {
                    canAdd = true;

                    // Length and duration grow only when the last segment already has points, so
                    // the jump from a paused position to the first point of a new segment is not
                    // counted.
                    if(track.mSegments.size() == 0 || track.mSegments.get(track.mSegments.size() - 1) < track.mTrackPoints.size())
                    {
                        track.mLength += distance;
                        mSegmentsDuration += duration;
                    }

                    // Length
                    trackPoint.mDistanceFromStart = track.mLength;

                    // Duration
                    trackPoint.mTimeFromStart = Unit.getSecondsDifference(track.mStartTimeMillis, trackPoint.mTime);
                    track.mDuration = trackPoint.mTimeFromStart;

                    // Elevations
                    if(trackPoint.mElevation != 0)
                    {
                        float elevationChange = elevation - lastTrackPoint.mElevation;
                        if(elevationChange > 0)
                        {
                            track.mElevationGain += elevationChange;
                        }
                        if(elevationChange < 0)
                        {
                            track.mElevationLoss += elevationChange;
                        }

                        if(elevation > track.mElevationMax)
                        {
                            track.mElevationMax = elevation;
                        }

                        if(elevation < track.mElevationMin)
                        {
                            track.mElevationMin = elevation;
                        }

                        track.mElevationDifference = track.mElevationMax - track.mElevationMin;

                        if(elevationChange != 0 && distance != 0)
                        {
                            // Slope in degrees from rise over run: a change of 5 over a distance
                            // of 100 gives atan(0.05), about 2.86; with a flat threshold of 3 that
                            // distance counts as flat.
                            trackPoint.mElevationChange = (float) Math.toDegrees(Math.atan(elevationChange / distance));
                            if(trackPoint.mElevationChange > AppSettings.getInstance().mTrackElevationChangeFlat)
                            {
                                // Up
                                track.mLengthElevationGain += distance;
                            }
                            else if(trackPoint.mElevationChange < -AppSettings.getInstance().mTrackElevationChangeFlat)
                            {
                                // Down
                                track.mLengthElevationLoss += distance;
                            }
                            else
                            {
                                // Flat
                                track.mLengthElevationFlat += distance;
                            }
                        }
                        else
                        {
                            // Zero rise or zero distance is counted as flat distance without
                            // computing a slope.
                            track.mLengthElevationFlat += distance;
                        }

                        if(trackPoint.mElevationChange > track.mElevationChangeMax)
                        {
                            track.mElevationChangeMax = trackPoint.mElevationChange;
                        }

                        if(trackPoint.mElevationChange < track.mElevationChangeMin)
                        {
                            track.mElevationChangeMin = trackPoint.mElevationChange;
                        }
                    }

                    // Speeds
                    if(trackPoint.mSpeed != 0)
                    {
                        // Only positive speeds update min and max, while any non-zero speed still
                        // updates the speed change.
                        if(trackPoint.mSpeed > 0)
                        {
                            if(trackPoint.mSpeed < track.mSpeedMin)
                            {
                                track.mSpeedMin = trackPoint.mSpeed;
                            }

                            if(trackPoint.mSpeed > track.mSpeedMax)
                            {
                                track.mSpeedMax = trackPoint.mSpeed;
                            }
                        }

                        if(duration > 0)
                        {
                            // Acceleration per second relative to the previous point; it is
                            // skipped when no time has passed, to avoid dividing by zero.
                            trackPoint.mSpeedChange = (trackPoint.mSpeed - lastTrackPoint.mSpeed) / duration;
                        }

                        if(trackPoint.mSpeedChange > track.mSpeedChangeMax)
                        {
                            track.mSpeedChangeMax = trackPoint.mSpeedChange;
                        }

                        if(trackPoint.mSpeedChange < track.mSpeedChangeMin)
                        {
                            track.mSpeedChangeMin = trackPoint.mSpeedChange;
                        }
                    }
                }
            }

            if(canAdd)
            {
                track.mTrackPoints.add(trackPoint);
                // Bounds are recomputed and cached graphs and preview are dropped, since they no
                // longer match the point list.
                track.computeTrackSouthwestNortheast();
                track.clearGraphs();
                track.clearPreview();
                return true;
            }
        }

        return false;
    }

    public boolean addWaypoint(Waypoint waypoint)
    {
        Track track = getRecordedTrack();
        if(track != null)
        {
            TracksFile tracksFile = track.getTracksFile();
            // Links the waypoint to the recorded track's position within its own file; this is not
            // persisted here.
            waypoint.mTrackIdx = tracksFile.mTracks.indexOf(track);
            tracksFile.mWaypoints.add(waypoint);
            return true;
        }
        return false;
    }

    public boolean canExportTracksFile()
    {
        TracksFile tracksFile = getTracksFile();
        if(tracksFile != null)
        {
            // Export is allowed as soon as any track in the recorded file has at least one point.
            for(int k = 0; k < tracksFile.mTracks.size(); ++k)
            {
                if(tracksFile.mTracks.get(k).mTrackPoints.size() > 0)
                {
                    return true;
                }
            }
        }
        return false;
    }

    public void clearRecordedTrackIdx()
    {
        mRecordedTrackIdx = null;
        saveState();
    }

    public void clearState(Context context, MapWrapper mapWrapper)
    {
        // Removals are collected here but applied only at the end, after the in-memory file has
        // been replaced.
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.remove(STATUS);
        editor.remove(MAIN_ACTIVITY_RUNNING);
        editor.remove(TRACK_RECORDING_SERVICE_RUNNING);
        editor.remove(RECORDED_TRACKS_COUNT);
        editor.remove(START_RECORDING_TIME);
        editor.remove(SEGMENTS_DURATION);
        editor.remove(STEP_COUNT);
        editor.remove(RECORDED_TRACK_IDX);

        mRecordedTracksCount = 0;
        mStartRecordingTime = 0;
        mSegmentsDuration = 0;
        mStepCount = 0;
        mRecordedTrackIdx = null;

        TracksFile tracksFile = getTracksFile();
        if(tracksFile != null)
        {
            // Without a map wrapper, the tracks and waypoints are handed to the main activity's
            // clear lists instead of being cleared against a map here.
            if (mapWrapper == null)
            {
                for (Track t : tracksFile.mTracks)
                {
                    AppState.getInstance().mMainActivity.addTrackToClear(t);
                }
                for (Waypoint w : tracksFile.mWaypoints)
                {
                    AppState.getInstance().mMainActivity.addWaypointToClear(w);
                }
            }

            tracksFile.clear(mapWrapper);
            tracksFile.removeFromCache(MainApplication.getAppContext());

            // Clear Cache
            DiskCacheBase.cleanWaypointPhotosCacheDir(context);
        }

        // A fresh empty file replaces the old one, so later calls to getTracksFile still find a
        // file at position 0.
        setTracksFile(new TracksFile("recorded-tracks-file"));

        editor.apply();
    }

    public void deleteTracks(Context context, MapWrapper mapWrapper, HashSet<Integer> trackIndices)
    {
        TracksFile recordedTracksFile = getTracksFile();
        // A null selection, or one covering every track, falls back to clearing the whole state.
        if(mTracksFiles == null || recordedTracksFile == null
                || trackIndices == null || trackIndices.size() == recordedTracksFile.mTracks.size())
        {
            clearState(context, mapWrapper);
        }
        else
        {
            if(trackIndices.size() > 0)
            {
                ArrayList<Integer> trackIndexList = new ArrayList<>(trackIndices);

                // Clear photo cache
                for(int k = 0; k < recordedTracksFile.mWaypoints.size(); ++k)
                {
                    // Photos are deleted only for waypoints tied to a deleted track by mTrackIdx.
                    if(trackIndexList.contains(recordedTracksFile.mWaypoints.get(k).mTrackIdx))
                    {
                        DiskCacheBase.deleteCachedWaypointPhotoFiles(context, recordedTracksFile.mWaypoints.get(k));
                    }
                }

                // Timing and the recorded index are reset, but mRecordedTracksCount is kept, so
                // new tracks continue the numbering.
                mStartRecordingTime = 0;
                mSegmentsDuration = 0;
                mStepCount = 0;
                mRecordedTrackIdx = null;

                if (mapWrapper == null)
                {
                    for(int k = 0; k < recordedTracksFile.mTracks.size(); ++k)
                    {
                        if(trackIndexList.contains(k))
                        {
                            Track t = recordedTracksFile.mTracks.get(k);
                            AppState.getInstance().mMainActivity.addTrackToClear(t);

                            for (Waypoint w : recordedTracksFile.mWaypoints)
                            {
                                if(w.mTrackIdx == k)
                                {
                                    AppState.getInstance().mMainActivity.addWaypointToClear(w);
                                }
                            }
                        }
                    }
                }

                recordedTracksFile.clear(mapWrapper, trackIndexList);
                recordedTracksFile.removeFromCache(MainApplication.getAppContext());

                SharedPreferences.Editor editor = mPreferences.edit();
                // These keys are removed, but saveState below writes the zeroed values back under
                // the same keys.
                editor.remove(START_RECORDING_TIME);
                editor.remove(SEGMENTS_DURATION);
                editor.apply();

                saveState();
            }
        }
    }

    public TracksFile getExportTracksFile()
    {
        return getTracksFile();
    }

    public TrackPoint getLastTrackPoint()
    {
        Track track = getRecordedTrack();
        if(track != null && track.mTrackPoints.size() > 0)
        {
            return track.mTrackPoints.get(track.mTrackPoints.size() - 1);
        }
        return null;
    }

    public Track getRecordedTrack()
    {
        // Returns whatever mTracksFiles resolves for the current index, including when the index
        // is null.
        return mTracksFiles.getTrack(mRecordedTrackIdx);
    }

    public int getRecordedTrackWaypointsCount()
    {
        Track track = getRecordedTrack();
        if(track != null)
        {
            TracksFile tracksFile = track.getTracksFile();
            if(tracksFile != null)
            {
                // Counts only the waypoints whose track index matches the recorded track's
                // position in its file.
                return tracksFile.getWaypointCount(tracksFile.mTracks.indexOf(track));
            }
        }
        return 0;
    }

    public float getTrackRecordingDuration()
    {
        float timeDelta = 0;
        Track t = getRecordedTrack();
        if(t != null)
        {
            // Time since the last event is added only while STARTED; when PAUSED or STOPPED with a
            // track, only the stored mSegmentsDuration is returned.
            if (mStatus == TrackRecordingStatus.STARTED)
            {
                // In an open segment with points, the elapsed time since the last point is added:
                // 120 stored seconds plus 5 since the last fix gives 125.
                if(t.mTrackPoints.size() > 0 &&
                        (t.mSegments.size() == 0
                                || t.mSegments.get(t.mSegments.size() - 1) < t.mTrackPoints.size()))
                {
                    TrackPoint tp = t.mTrackPoints.get(t.mTrackPoints.size() - 1);
                    if(tp != null)
                    {
                        timeDelta = Unit.getSecondsDifference(tp.mTime, System.currentTimeMillis());
                    }
                }
                else if(t.mTrackPoints.size() == 0)
                {
                    // No points yet, so all time since recording start counts.
                    timeDelta = Unit.getSecondsDifference(mStartRecordingTime, System.currentTimeMillis());
                }
                else
                {
                    // A new, still empty segment after a resume contributes nothing until its
                    // first point arrives.
                    timeDelta = 0;
                }
            }
        }
        else
        {
            // Without a resolved track, the elapsed time since recording start is always added,
            // whatever the status.
            timeDelta = Unit.getSecondsDifference(mStartRecordingTime, System.currentTimeMillis());
        }

        return mSegmentsDuration + timeDelta;
    }

    public TracksFiles getTracksFiles()
    {
        return mTracksFiles;
    }

    public synchronized void loadState()
    {
        // The stored ordinal indexes the enum values directly, so it must match the current
        // TrackRecordingStatus order.
        mStatus = TrackRecordingStatus.values()[mPreferences.getInt(STATUS, mStatus.ordinal())];
        mMainActivityRunning = mPreferences.getBoolean(MAIN_ACTIVITY_RUNNING, mMainActivityRunning);
        mTrackRecordingServiceRunning = mPreferences.getBoolean(TRACK_RECORDING_SERVICE_RUNNING, mTrackRecordingServiceRunning);
        mRecordedTracksCount = mPreferences.getInt(RECORDED_TRACKS_COUNT, mRecordedTracksCount);
        mStartRecordingTime = mPreferences.getLong(START_RECORDING_TIME, mStartRecordingTime);
        mSegmentsDuration = mPreferences.getFloat(SEGMENTS_DURATION, mSegmentsDuration);
        mStepCount = mPreferences.getInt(STEP_COUNT, mStepCount);

        try
        {
            // The index is normally stored as a string and parsed back with
            // GlobalTracksFilesIndex.fromString.
            mRecordedTrackIdx = GlobalTracksFilesIndex.fromString(
                    mPreferences.getString(RECORDED_TRACK_IDX, mRecordedTrackIdx != null ? mRecordedTrackIdx.toString() : null));
        }
        catch (Exception e)
        {
            // Fall back to an index stored as int
            int recordedTrackIdx = mPreferences.getInt(RECORDED_TRACK_IDX, -1);
            // A stored non-negative int becomes an index into the GLOBAL_TRACKS_FILES_INDEX file,
            // and anything else leaves no recorded track.
            mRecordedTrackIdx = recordedTrackIdx > -1 ? new GlobalTracksFilesIndex(GLOBAL_TRACKS_FILES_INDEX, recordedTrackIdx) : null;
        }

        loadTracksFile();
    }

    public void loadTracksFile()
    {
        // The file is always rebuilt from the cache under the fixed name used elsewhere for the
        // recorded file.
        TracksFile recordedTracksFile = new TracksFile("recorded-tracks-file");
        recordedTracksFile.loadFromCache(MainApplication.getAppContext());

        setTracksFile(recordedTracksFile);
    }

    public synchronized void saveState()
    {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putInt(STATUS, mStatus.ordinal());
        editor.putBoolean(MAIN_ACTIVITY_RUNNING, mMainActivityRunning);
        editor.putBoolean(TRACK_RECORDING_SERVICE_RUNNING, mTrackRecordingServiceRunning);
        editor.putInt(RECORDED_TRACKS_COUNT, mRecordedTracksCount);
        editor.putLong(START_RECORDING_TIME, mStartRecordingTime);
        editor.putFloat(SEGMENTS_DURATION, mSegmentsDuration);
        editor.putInt(STEP_COUNT, mStepCount);
        // The index is written as a string, the form loadState tries first.
        editor.putString(RECORDED_TRACK_IDX, mRecordedTrackIdx != null ? mRecordedTrackIdx.toString() : null);
        editor.apply();

        TracksFile recordedTracksFile = getTracksFile();
        if(recordedTracksFile != null)
        {
            // The track data is written to the disk cache along with the preferences.
            recordedTracksFile.saveToCache(MainApplication.getAppContext(), false);
        }
    }

    public void setTracksFiles(TracksFiles tracksFiles)
    {
        mTracksFiles = tracksFiles;
    }

    public void startPauseTrackRecording(Context context, GlobalTracksFilesIndex trackIndex)
    {
        // Starting from stopped either resumes a track given by trackIndex or, when none resolves,
        // reuses or creates a track in the recorded file.
        if(mStatus == TrackRecordingStatus.STOPPED)
        {
            mStatus = TrackRecordingStatus.STARTED;
            mRecordedTrackIdx = trackIndex;

            Track t = getRecordedTrack();
            if(t != null)
            {
                // Continuing a track keeps the file's start time and its accumulated segment time,
                // and addSegment opens a new segment so the gap is not measured.
                mStartRecordingTime = t.getTracksFile().mTime;
                mSegmentsDuration = t.getSegmentsDuration();
                addSegment();
            }
            else
            {
                TracksFile recordedTracksFile = getTracksFile();
                mStartRecordingTime = System.currentTimeMillis();
                mSegmentsDuration = 0;
                mStepCount = 0;

                if(mTracksFiles.getTracksCount() == 0)
                {
                    // The file time is set only when no tracks exist anywhere in the container.
                    recordedTracksFile.mTime = mStartRecordingTime;
                }

                // A new track is created only when the file is empty or its last track already has
                // points; otherwise the empty last track is reused below.
                if(recordedTracksFile.mTracks.size() == 0 ||
                        recordedTracksFile.mTracks.get(recordedTracksFile.mTracks.size() - 1).mTrackPoints.size() > 0)
                {
                    mRecordedTracksCount += 1;

                    t = new Track();
                    t.mName = context.getString(R.string.other_track_type_name) + " " + mRecordedTracksCount;
                    t.mTrackType = TrackType.TRACK;
                    t.mSrc = String.format(context.getString(R.string.other_created_src), Util.getDeviceName(), Build.VERSION.RELEASE);
                    t.mNumber = String.valueOf(mRecordedTracksCount);
                    // The first segment starts at point 0, so addTrackPoint counts distance from
                    // the second point on.
                    t.mSegments.add(0);
                    recordedTracksFile.mTracks.add(t);
                }

                if(t == null && recordedTracksFile.mTracks.size() > 0)
                {
                    t = recordedTracksFile.mTracks.get(recordedTracksFile.mTracks.size() - 1);
                }

                // The stored index is resolved from the track object, so it stays consistent with
                // how getRecordedTrack looks it up.
                mRecordedTrackIdx = mTracksFiles.getTrackIndex(t);
            }
        }
        else if(mStatus == TrackRecordingStatus.PAUSED)
        {
            mStatus = TrackRecordingStatus.STARTED;
            // Resuming opens a new segment, so the distance and time covered while paused are left
            // out.
            addSegment();
        }
        else if(mStatus == TrackRecordingStatus.STARTED)
        {
            mStatus = TrackRecordingStatus.PAUSED;
        }
    }

    public void stopTrackRecording(Context context)
    {
        mStatus = TrackRecordingStatus.STOPPED;

        Track t = getRecordedTrack();
        if(t != null)
        {
            TrackRecordingProfile trp = AppSettings.getInstance().getUsedTrackRecordingProfile();
            if(t.mTrackPoints.size() > 0)
            {
                // The comment is replaced by the profile summary, and the step count is appended
                // only when the profile counts steps.
                t.mCmt = String.format(context.getString(R.string.other_track_recording_profile), trp.getNameAndStats(context, true));

                if(trp.mCountSteps)
                {
                    t.mCmt += "\n" + String.format(context.getString(R.string.other_track_step_count), mStepCount);
                }

                // Post-processing runs only when the track has points.
                t.postProcessTrack(false);
            }

            TracksFile tf = t.getTracksFile();
            if(tf != null)
            {
                // The file is renamed from the profile even when the track has no points.
                tf.mName = trp.generateFileNameWithoutExtension();
            }
        }

        // Persists the STOPPED status and the finished track so they survive a restart.
        saveState();
    }
}
