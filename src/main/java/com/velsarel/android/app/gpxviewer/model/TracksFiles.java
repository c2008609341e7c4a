package com.velsarel.android.app.gpxviewer.model;

import android.app.Activity;
import android.view.ContextThemeWrapper;

import com.google.android.gms.maps.model.LatLng;
import com.velsarel.android.app.gpxviewer.enumeration.TrackLineDataGradientMode;
import com.velsarel.android.app.gpxviewer.enumeration.TrackType;
import com.velsarel.android.app.gpxviewer.fragment.SearchResultsFragment;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.Unit;
import com.velsarel.android.app.gpxviewer.wrapper.MapWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class TracksFiles
{
    public static final int TRACKS_FLAG = 1;
    public static final int WAYPOINTS_FLAG = 4;

    public static final int MODE_DATA = 1;
    public static final int MODE_METADATA = 4;

    /**
     * Collection containing TracksFile objects
     */
    public ArrayList<TracksFile> mTracksFiles = new ArrayList<>();
    /**
     * Map<GlobalTracksFilesIndex#mTracksFileIndex, Integer> of indices into mTracksFiles of the first
     * TracksFile object belonging to the key
     */
    public HashMap<Integer, Integer> mTracksFilesIndices = new HashMap<>();

    /**
     * Clears all TracksFile objects from mTracksFiles
     */
    public void clear(MapWrapper mapWrapper)
    {
        // Each TracksFile releases its own map objects first; clearing the list alone would leave
        // them on the map.
        for (int i = 0; i < mTracksFiles.size(); i++)
        {
            mTracksFiles.get(i).clear(mapWrapper);
        }

        // mTracksFilesIndices is not touched here, so callers that reuse this object must reset it
        // themselves or lookups will point past the end of the list.
        mTracksFiles.clear();
    }

    /**
     * Clears map resources of all TracksFile objects
     *
     * @param mapWrapper
     */
    public void clearMapResources(MapWrapper mapWrapper)
    {
        for (int i = 0; i < mTracksFiles.size(); i++)
        {
            mTracksFiles.get(i).clearMapResources(mapWrapper);
        }
    }

    /**
     * Clears map resources of all TracksFile objects whose map reference is null
     */
    public void clearMapResourcesOnlyNull()
    {
        for (int i = 0; i < mTracksFiles.size(); i++)
        {
            mTracksFiles.get(i).clearMapResourcesOnlyNull();
        }
    }

    /**
     * Fixes names of all Tracks
     *
     * @param contextThemeWrapper
     */
    public void fixTrackNames(ContextThemeWrapper contextThemeWrapper)
    {
        fixTrackNames(contextThemeWrapper, 0);
    }

    /**
     * fixedTracks is a running counter shared across all files, so numbering continues from file
     * to file; with the default of 0 the first Track gets 1 because the counter is
     * pre-incremented.
     */
    public void fixTrackNames(ContextThemeWrapper contextThemeWrapper, int fixedTracks)
    {
        for (int i = 0; i < mTracksFiles.size(); i++)
        {
            ArrayList<Track> tracks = mTracksFiles.get(i).mTracks;
            for (int j = 0; j < tracks.size(); j++)
            {
                Track track = tracks.get(j);
                track.fixTrackName(contextThemeWrapper, mTracksFiles.get(i), ++fixedTracks);
            }
        }
    }

    /**
     * Returns formatted data average
     *
     * @param dataIndex
     * @param showUnit
     * @param decimals
     * @return String
     */
    public String formatDataAvg(int dataIndex, boolean showUnit, boolean decimals)
    {
        float data = getDataAvg(dataIndex);
        // A zero average is shown as an empty string, so a real value of exactly zero (for example
        // 0 degrees) is hidden like missing data.
        if (data == 0)
        {
            return ("");
        }

        // DATA_ELEVATION, DATA_ELEVATION_CHANGE and DATA_SPEED_CHANGE have no average case and fall
        // to the empty default; only the max and min formatters handle them.
        switch (dataIndex)
        {
            case Track.DATA_SPEED:
                return (Unit.formatSpeed(data, showUnit, decimals));

            case Track.DATA_CADENCE:
                return (Unit.formatCadence(data, showUnit, decimals));

            case Track.DATA_HEART_RATE:
                return (Unit.formatHeartrate(data, showUnit, decimals));

            case Track.DATA_POWER:
                return (Unit.formatPower(data, showUnit, decimals));

            case Track.DATA_TEMPERATURE:
                return (Unit.formatTemperature(data, showUnit, decimals));

            default:
                return ("");
        }
    }

    /**
     * Returns formatted data maximum
     *
     * @param dataIndex
     * @param showUnit
     * @param decimals
     * @return String
     */
    public String formatDataMax(int dataIndex, boolean showUnit, boolean decimals)
    {
        float data = getDataMax(dataIndex);
        // Zero is treated as no data here too, so a maximum of exactly zero prints nothing.
        if (data == 0)
        {
            return ("");
        }

        switch (dataIndex)
        {
            case Track.DATA_ELEVATION:
                return (Unit.formatElevation(data, showUnit, decimals));

            case Track.DATA_SPEED:
                return (Unit.formatSpeed(data, showUnit, decimals));

            case Track.DATA_ELEVATION_CHANGE:
                return (Unit.formatElevationChange(data, showUnit, decimals));

            case Track.DATA_SPEED_CHANGE:
                return (Unit.formatSpeedChange(data, showUnit, decimals));

            case Track.DATA_CADENCE:
                return (Unit.formatCadence(data, showUnit, decimals));

            case Track.DATA_HEART_RATE:
                return (Unit.formatHeartrate(data, showUnit, decimals));

            case Track.DATA_POWER:
                return (Unit.formatPower(data, showUnit, decimals));

            case Track.DATA_TEMPERATURE:
                return (Unit.formatTemperature(data, showUnit, decimals));

            default:
                return ("");
        }
    }

    /**
     * Returns formatted data minimum
     *
     * @param dataIndex
     * @param showUnit
     * @param decimals
     * @return String
     */
    public String formatDataMin(int dataIndex, boolean showUnit, boolean decimals)
    {
        float data = getDataMin(dataIndex);
        if (data == 0)
        {
            return ("");
        }

        switch (dataIndex)
        {
            case Track.DATA_ELEVATION:
                return (Unit.formatElevation(data, showUnit, decimals));

            case Track.DATA_SPEED:
                return (Unit.formatSpeed(data, showUnit, decimals));

            case Track.DATA_ELEVATION_CHANGE:
                return (Unit.formatElevationChange(data, showUnit, decimals));

            case Track.DATA_SPEED_CHANGE:
                return (Unit.formatSpeedChange(data, showUnit, decimals));

            case Track.DATA_CADENCE:
                return (Unit.formatCadence(data, showUnit, decimals));

            case Track.DATA_HEART_RATE:
                return (Unit.formatHeartrate(data, showUnit, decimals));

            case Track.DATA_POWER:
                return (Unit.formatPower(data, showUnit, decimals));

            case Track.DATA_TEMPERATURE:
                return (Unit.formatTemperature(data, showUnit, decimals));

            default:
                return ("");
        }
    }

    /**
     * Returns formatted duration of all TracksFiles Tracks
     *
     * @return String
     * @see Unit#formatDuration(float, boolean)
     */
    public String formatDuration()
    {
        float duration = getDuration();
        // Only a positive total is formatted; zero or negative duration prints nothing.
        return (duration > 0) ? Unit.formatDuration(duration, false) : ("");
    }

    /**
     * Returns formatted movement duration of all TracksFiles Tracks
     *
     * @return String
     * @see Unit#formatDuration(float)
     */
    public String formatDurationMovement()
    {
        float duration = getDurationMovement();
        // Unlike formatDuration, this checks for time data rather than a positive value, so a zero
        // movement duration still prints when timestamps exist.
        return (hasTimeData()) ? Unit.formatDuration(duration) : ("");
    }

    /**
     * Returns formatted TracksFiles Tracks data elevation difference
     *
     * @param showUnit append the short current elevation unit
     * @param decimals keep decimals, false rounds to a whole number
     * @return String
     * @see Unit#formatElevation(float, boolean, boolean)
     */
    public String formatElevationDifference(boolean showUnit, boolean decimals)
    {
        float data = getElevationDifference();
        return (data > 0) ? Unit.formatElevation(data, showUnit, decimals) : ("");
    }

    /**
     * Returns formatted TracksFiles Tracks data positive elevation change
     *
     * @param showUnit append the short current elevation unit
     * @param decimals keep decimals, false rounds to a whole number
     * @return String
     * @see Unit#formatElevation(float, boolean, boolean)
     */
    public String formatElevationGain(boolean showUnit, boolean decimals)
    {
        float data = getElevationGain();
        if (data > 0)
        {
            return Unit.formatElevation(data, showUnit, decimals);
        }
        else if (data == 0 && hasData(Track.DATA_ELEVATION))
        {
            return Unit.formatElevation(data, showUnit, decimals);
        }

        return ("");
    }

    /**
     * Returns formatted TracksFiles Tracks data negative elevation change
     *
     * @param showUnit append the short current elevation unit
     * @param decimals keep decimals, false rounds to a whole number
     * @return String
     * @see Unit#formatElevation(float, boolean, boolean)
     */
    public String formatElevationLoss(boolean showUnit, boolean decimals)
    {
        float data = getElevationLoss();
        // Loss is summed as a negative number, so the nonzero case tests for less than zero rather
        // than greater.
        if (data < 0)
        {
            return Unit.formatElevation(data, showUnit, decimals);
        }
        else if (data == 0 && hasData(Track.DATA_ELEVATION))
        {
            return Unit.formatElevation(data, showUnit, decimals);
        }

        return ("");
    }

    /**
     * Returns formatted length presented in current distance units of TracksFiles Tracks data length
     *
     * @param showUnit append the short current distance unit
     * @return String
     * @see Unit#formatDistance(float, float, boolean, boolean)
     */
    public String formatLength(boolean showUnit)
    {
        float length = getLength();
        // Both the converted value and the raw meters are passed so the formatter can pick its
        // unit from the metric length.
        return Unit.formatDistance(Unit.convertMetersToCurrentDistanceUnits(length), length, showUnit, true);
    }

    /**
     * Formats lengths of TracksFiles Tracks [flat][up][down] into one triple string with format <flat length> / <up length> / <down length>
     *
     * @param showUnit append the short distance unit
     * @return String
     */
    public String formatLengthsElevation(boolean showUnit)
    {
        float lenFlat = 0;
        float lenUp = 0;
        float lenDown = 0;

        for (TracksFile tracksFile : mTracksFiles)
        {
            ArrayList<Track> tracks = tracksFile.mTracks;
            // A file whose track list is null is skipped instead of raising an error.
            if (tracks != null)
            {
                for (Track track : tracks)
                {
                    lenFlat += track.mLengthElevationFlat;
                    lenUp += track.mLengthElevationGain;
                    lenDown += track.mLengthElevationLoss;
                }
            }
        }

        float lenFlatD = Unit.convertMetersToCurrentDistanceUnits(lenFlat);
        float lenUpD = Unit.convertMetersToCurrentDistanceUnits(lenUp);
        float lenDownD = Unit.convertMetersToCurrentDistanceUnits(lenDown);

        // Each part is converted on its own, so the three values can carry different units, for
        // example "800 m / 1.2 km / 950 m".
        return (Unit.formatDistance(lenFlatD, lenFlat, showUnit, true) + " / " +
                Unit.formatDistance(lenUpD, lenUp, showUnit, true) + " / " +
                Unit.formatDistance(lenDownD, lenDown, showUnit, true));
    }

    /**
     * Returns formatted TracksFiles Tracks data pace
     *
     * @return String
     * @see Unit#formatDuration(float, boolean, boolean)
     */
    public String formatPace()
    {
        // The distance unit suffix is chosen from the total length, matching the unit getPace
        // divides by.
        return (hasTimeData() ? Unit.formatDuration(getPace(), true, false) + "/" + Unit.getInstance().getCurrentDistanceUnitsShort(getLength()) : (""));
    }

    /**
     * Returns formatted TracksFiles Tracks movement pace
     *
     * @return String
     * @see Unit#formatDuration(float, boolean, boolean)
     */
    public String formatPaceMovement()
    {
        return (hasTimeData() ? Unit.formatDuration(getPaceMovement(), true, false) + "/" + Unit.getInstance().getCurrentDistanceUnitsShort(getLength()) : (""));
    }

    /**
     * Returns formatted TracksFiles Tracks average movement speed
     *
     * @param showUnit append the short current speed unit
     * @param decimals keep decimals, false rounds to a whole number
     * @return String
     * @see Unit#formatSpeed(float, boolean, boolean)
     */
    public String formatSpeedMovementAvg(boolean showUnit, boolean decimals)
    {
        // Without time data this returns empty, which also avoids formatting the result of
        // dividing by a zero movement duration.
        return (hasTimeData() ? Unit.formatSpeed(Unit.convertMetersPerSecondToCurrentSpeedUnits(getSpeedMovementAvg()), showUnit, decimals) : (""));
    }

    /**
     * Generates graphs in all TracksFile object of this TracksFiles object
     *
     * @param activity
     */
    public void generateGraphs(Activity activity)
    {
        for (int i = 0; i < mTracksFiles.size(); i++)
        {
            mTracksFiles.get(i).generateGraphs(activity);
        }
    }

    /**
     * Generates previews of Tracks in all TracksFile objects
     *
     * @param activity
     */
    public void generatePreviews(Activity activity)
    {
        generatePreviews(activity, 0);
    }

    /**
     * offset is the number of Tracks before this collection, used as the starting preview number
     * of the first group.
     */
    public void generatePreviews(Activity activity, int offset)
    {
        int sumTracks = offset;

        // Preview numbers run through the Tracks of a group in list order; each TracksFile
        // receives the count of Tracks before it in the same group.
        for (int i = 0; i < mTracksFiles.size(); i++)
        {
            // The passed offset is kept for the first group only, later groups start from zero
            if (mTracksFilesIndices.containsValue(i))
            {
                // The first group boundary with a positive offset keeps it; every later boundary
                // restarts numbering at zero.
                if (offset > 0)
                {
                    offset = 0;
                }
                else
                {
                    sumTracks = 0;
                }
            }

            mTracksFiles.get(i).generatePreviews(activity, sumTracks);
            // With files of 3 and 2 Tracks in one group, the second file starts at 3.
            sumTracks += mTracksFiles.get(i).mTracks.size();
        }
    }

    /**
     * Returns Track data index average value of all loaded TracksFile objects
     *
     * @param dataIndex
     * @return float
     */
    public float getDataAvg(int dataIndex)
    {
        // This is a mean of per-file averages, not weighted by point count: files averaging 10 and
        // 20 give 15 even if one is much longer.
        float sumAvg = 0.0f;
        int nAvg = 0;

        for (TracksFile tracksFile : mTracksFiles)
        {
            if (tracksFile.hasData(dataIndex))
            {
                sumAvg += tracksFile.getDataAvg(dataIndex);
                ++nAvg;
            }
        }

        // With no file holding this data index the result is 0, which the formatters treat as
        // empty.
        return (nAvg > 0 ? sumAvg / nAvg : 0);
    }

    /**
     * Returns the maximum Track data value for color calculations depending on the color mode set
     * in AppSettings.
     *
     * @param dataIndex
     * @return float
     */
    public float getDataColorMax(int dataIndex)
    {
        return getDataColorMax(dataIndex, AppSettings.getInstance().mTrackLineDataGradientMode);
    }

    /**
     * Returns the maximum Track data value for color calculations depending on passed color mode
     *
     * @param dataIndex
     * @param colorMode
     * @return float
     */
    public float getDataColorMax(int dataIndex, TrackLineDataGradientMode colorMode)
    {
        int[] DATA_COLORS = AppSettings.getInstance().getTrackLineDataColors();

        // FIXED, and DYNAMIC when no data exists, use the preset scale so the gradient still has a
        // range without values.
        if (colorMode == TrackLineDataGradientMode.FIXED || (!hasData(dataIndex) && colorMode == TrackLineDataGradientMode.DYNAMIC))
        {
            // The maximum is the minimum plus one slice per color; for example min 0, slice 5 and
            // 8 colors give 40.
            return getDataColorMin(dataIndex, colorMode) + getDataColorSlice(dataIndex, colorMode) * DATA_COLORS.length;
        }
        else if (colorMode == TrackLineDataGradientMode.CUSTOM_FIXED)
        {
            // For CUSTOM_FIXED this rebuilds the configured maximum from the configured minimum
            // and the slice computed from it.
            return AppSettings.getInstance().mTrackLineDataGradientModeMinValue + getDataColorSlice(dataIndex, colorMode) * DATA_COLORS.length;
        }

        // DYNAMIC with data uses the real maximum across all files.
        return getDataMax(dataIndex);
    }

    /**
     * Returns the minimum Track data value for color calculations depending on the color mode
     * set in AppSettings.
     *
     * @param dataIndex
     * @return float
     */
    public float getDataColorMin(int dataIndex)
    {
        return getDataColorMin(dataIndex, AppSettings.getInstance().mTrackLineDataGradientMode);
    }

    /**
     * Returns the minimum Track data value for color calculations depending on passed color mode
     *
     * @param dataIndex
     * @param colorMode
     */
    public float getDataColorMin(int dataIndex, TrackLineDataGradientMode colorMode)
    {
        if (colorMode == TrackLineDataGradientMode.FIXED || (!hasData(dataIndex) && colorMode == TrackLineDataGradientMode.DYNAMIC))
        {
            return AppSettings.getInstance().getTrackDataColorMin(dataIndex);
        }
        else if (colorMode == TrackLineDataGradientMode.CUSTOM_FIXED)
        {
            return AppSettings.getInstance().mTrackLineDataGradientModeMinValue;
        }

        // DYNAMIC with data uses the real minimum across all files.
        return getDataMin(dataIndex);
    }

    /**
     * Returns the Track data value that is to be added to the minimum value for color calculations
     * to get all the colors gradients depending on color mode set in AppSettings
     *
     * @param dataIndex
     * @return float
     */
    public float getDataColorSlice(int dataIndex)
    {
        return getDataColorSlice(dataIndex, AppSettings.getInstance().mTrackLineDataGradientMode);
    }

    /**
     * Returns the Track data value that is to be added to the minimum value for color calculations
     * to get all the colors gradients depending on passed color mode
     *
     * @param dataIndex
     * @param colorMode
     * @return float
     */
    public float getDataColorSlice(int dataIndex, TrackLineDataGradientMode colorMode)
    {
        int[] DATA_COLORS = AppSettings.getInstance().getTrackLineDataColors();

        if (colorMode == TrackLineDataGradientMode.FIXED || (!hasData(dataIndex) && colorMode == TrackLineDataGradientMode.DYNAMIC))
        {
            return AppSettings.getInstance().getTrackDataColorSlice(dataIndex);
        }
        else if (colorMode == TrackLineDataGradientMode.CUSTOM_FIXED)
        {
            // The configured span is split evenly across the colors; for example min 0, max 100
            // and 10 colors give a slice of 10.
            return (AppSettings.getInstance().mTrackLineDataGradientModeMaxValue - getDataColorMin(dataIndex, colorMode)) / DATA_COLORS.length;
        }

        // With dynamic data the real span is split evenly; a single-valued data set gives a slice
        // of 0.
        return (getDataMax(dataIndex) - getDataMin(dataIndex)) / DATA_COLORS.length;
    }

    /**
     * Returns maximum Track data index value from all loaded TracksFile objects
     *
     * @param dataIndex
     * @return float
     */
    public float getDataMax(int dataIndex)
    {
        // Starts at the lowest float so any real value replaces it; with no file holding this data
        // the result stays at -Float.MAX_VALUE.
        float dataMax = -Float.MAX_VALUE;

        for (TracksFile tracksFile : mTracksFiles)
        {
            if (tracksFile.hasData(dataIndex))
            {
                float max = tracksFile.getDataMax(dataIndex);
                if (max > dataMax)
                {
                    dataMax = max;
                }
            }
        }

        return (dataMax);
    }

    /**
     * Returns minimum Track data index value from all of the loaded TracksFile objects
     *
     * @param dataIndex
     * @return float
     */
    public float getDataMin(int dataIndex)
    {
        // With no file holding this data the result stays at Float.MAX_VALUE, so callers should
        // check hasData first.
        float dataMin = Float.MAX_VALUE;

        for (TracksFile tracksFile : mTracksFiles)
        {
            if (tracksFile.hasData(dataIndex))
            {
                float min = tracksFile.getDataMin(dataIndex);
                if (min < dataMin)
                {
                    dataMin = min;
                }
            }
        }

        return (dataMin);
    }

    /**
     * Returns sum of all TracksFiles Tracks duration
     *
     * @return float
     */
    public float getDuration()
    {
        float duration = 0;

        for (TracksFile tracksFile : mTracksFiles)
        {
            duration += tracksFile.getDuration();
        }

        return (duration);
    }

    /**
     * Returns sum of all TracksFiles Tracks movement duration
     *
     * @return float
     */
    public float getDurationMovement()
    {
        float duration = 0;

        for (TracksFile tracksFile : mTracksFiles)
        {
            duration += tracksFile.getDurationMovement();
        }

        return (duration);
    }

    /**
     * Returns elevation difference between Tracks elevation maximum and Tracks elevation minimum
     *
     * @return float Elevation difference in current set units
     */
    public float getElevationDifference()
    {
        // Without elevation data this subtracts the two sentinels, so the result is not
        // meaningful; formatElevationDifference only shows positive values.
        return Unit.convertMetersToCurrentElevationUnits(getDataMax(Track.DATA_ELEVATION) - getDataMin(Track.DATA_ELEVATION));
    }

    /**
     * Returns sum of all TracksFiles positive elevation changes
     *
     * @return float
     */
    public float getElevationGain()
    {
        float elevationUp = 0;

        for (TracksFile tracksFile : mTracksFiles)
        {
            elevationUp += tracksFile.getElevationGain();
        }

        return (elevationUp);
    }

    /**
     * Returns sum of all TracksFiles negative elevation changes
     *
     * @return float
     */
    public float getElevationLoss()
    {
        float elevationDown = 0;

        for (TracksFile tracksFile : mTracksFiles)
        {
            elevationDown += tracksFile.getElevationLoss();
        }

        return (elevationDown);
    }

    /**
     * Returns sum of all TracksFiles Tracks length
     *
     * @return float
     */
    public float getLength()
    {
        float length = 0;

        for (TracksFile tracksFile : mTracksFiles)
        {
            length += tracksFile.getLength();
        }

        return (length);
    }

    /**
     * Returns TracksFiles Tracks pace
     *
     * @return float
     */
    public float getPace()
    {
        // Seconds per current distance unit; for example 3600 s over 10 km gives 360 s per km. A
        // zero length gives an infinite or NaN result.
        return (hasTimeData() ? getDuration() / Unit.convertMetersToCurrentDistanceUnits(getLength()) : 0);
    }

    /**
     * Returns TracksFiles Tracks movement pace
     *
     * @return float
     */
    public float getPaceMovement()
    {
        return (hasTimeData() ? getDurationMovement() / Unit.convertMetersToCurrentDistanceUnits(getLength()) : 0);
    }

    /**
     * Returns TracksFiles Tracks average movement speed
     *
     * @return float
     */
    public float getSpeedMovementAvg()
    {
        // There is no guard here: zero movement duration yields infinity or NaN, so callers check
        // hasTimeData before using it.
        return getLength() / getDurationMovement();
    }

    /**
     * Returns Track object according to passed GlobalTracksFilesIndex object. Otherwise returning null.
     *
     * @param globalTracksFilesIndex
     * @return Track object
     */
    public Track getTrack(GlobalTracksFilesIndex globalTracksFilesIndex)
    {
        // mTracksFilesIndices maps a group key to the list position of the group's first file; the
        // element index counts Tracks across all files of that group.
        Integer indexIndex = (globalTracksFilesIndex != null ? mTracksFilesIndices.get(globalTracksFilesIndex.mTracksFileIndex) : null);
        if (indexIndex != null)
        {
            int elementIndex = globalTracksFilesIndex.mElementIndex;
            // A group covers consecutive files from its first position up to the next position
            // that starts another group.
            for (int i = indexIndex; i < mTracksFiles.size(); i++)
            {
                // The starting file itself is always examined even though it is a mapped value;
                // later mapped values end the group.
                if (i != indexIndex && mTracksFilesIndices.containsValue(i))
                {
                    break;
                }

                ArrayList<Track> tracks = mTracksFiles.get(i).mTracks;

                int tracksFileSize = tracks.size();
                if (elementIndex < tracksFileSize && elementIndex >= 0)
                {
                    return (tracks.get(elementIndex));
                }

                // For a group of files with 3 and 4 Tracks, element 5 skips the first file and
                // becomes index 2 in the second.
                elementIndex -= tracksFileSize;
            }
        }

        return (null);
    }

    /**
     * Returns Track object from all TracksFile objects of this TracksFiles which has same
     * marker id as passed argument. If not returns null.
     *
     * @return Track object or null
     */
    public Track getTrackByMarkerId(int markerId)
    {
        for (int i = 0; i < mTracksFiles.size(); i++)
        {
            Track track = mTracksFiles.get(i).getTrackByMarkerId(markerId);
            if (track != null)
            {
                return (track);
            }
        }

        return (null);
    }

    /**
     * Returns Track object from all TracksFile objects of this TracksFiles which has same
     * polyline id as passed argument. If not returns null.
     *
     * @return Track object or null
     */
    public Track getTrackByPolylineId(int polylineId)
    {
        for (int i = 0; i < mTracksFiles.size(); i++)
        {
            Track track = mTracksFiles.get(i).getTrackByPolylineId(polylineId);
            if (track != null)
            {
                return (track);
            }
        }

        return (null);
    }

    /**
     * Returns the first GlobalTracksFilesIndex of the lowest TracksFile object that has one or more Tracks.
     * Otherwise returning null.
     *
     * @return GlobalTracksFilesIndex or null object
     */
    public GlobalTracksFilesIndex getTrackFirstIndex()
    {
        if (getTracksCount() == 0)
        {
            return (null);
        }

        // Starts from the highest key and lowers it, so if only the highest group has Tracks it is
        // returned unchanged.
        GlobalTracksFilesIndex globalTracksFilesIndex = new GlobalTracksFilesIndex(getLastTracksFileIndex(), 0);

        // Save the lowest TracksFile that has some Tracks
        for (Integer tracksFileIndex : mTracksFilesIndices.keySet())
        {
            // The count used here includes hidden Tracks too, so only a group without any Tracks
            // is skipped.
            if (tracksFileIndex < globalTracksFilesIndex.mTracksFileIndex && getTracksCount(tracksFileIndex) > 0)
            {
                globalTracksFilesIndex.mTracksFileIndex = tracksFileIndex;
            }
        }

        return (globalTracksFilesIndex);
    }

    /**
     * Returns GlobalTracksFilesIndex of a Track specified by passed index from all the Tracks in the
     * TracksFiles. Otherwise null.
     *
     * @param index
     */
    public GlobalTracksFilesIndex getTrackIndex(int index)
    {
        // Negative indices return null; the index counts Tracks across all files in list order,
        // not per group.
        if (index > -1)
        {
            for (int i = 0; i < mTracksFiles.size(); i++)
            {
                ArrayList<Track> tracks = mTracksFiles.get(i).mTracks;

                int indexRange = tracks.size();
                if (index < indexRange)
                {
                    // The flat position is converted to a group-relative index by searching for
                    // the Track object.
                    return getTrackIndex(tracks.get(index));
                }

                index -= indexRange;
            }
        }

        return (null);
    }

    /**
     * Returns GlobalTracksFilesIndex of passed Track object. Otherwise returning null.
     *
     * @param track
     * @return GlobalTracksFilesIndex or null
     */
    public GlobalTracksFilesIndex getTrackIndex(Track track)
    {
        // Every group is scanned, so the cost grows with groups times files and the Track is
        // compared by indexOf.
        for (Integer tracksFileIndex : mTracksFilesIndices.keySet())
        {
            Integer indexIndex = mTracksFilesIndices.get(tracksFileIndex);
            if (indexIndex != null)
            {
                GlobalTracksFilesIndex globalTracksFilesIndex = new GlobalTracksFilesIndex(tracksFileIndex, 0);

                for (int i = indexIndex; i < mTracksFiles.size(); i++)
                {
                    if (i != indexIndex && mTracksFilesIndices.containsValue(i))
                    {
                        break;
                    }

                    int idx = mTracksFiles.get(i).mTracks.indexOf(track);
                    if (idx > -1)
                    {
                        // The element index is the offset within the group, so Tracks in earlier
                        // files of the same group are added first.
                        globalTracksFilesIndex.mElementIndex += idx;

                        return (globalTracksFilesIndex);
                    }

                    globalTracksFilesIndex.mElementIndex += mTracksFiles.get(i).mTracks.size();
                }
            }
        }

        return (null);
    }

    /**
     * Returns the last GlobalTracksFilesIndex of the highest TracksFile object that has one or more Tracks.
     * Otherwise returning null.
     *
     * @return GlobalTracksFilesIndex or null object
     */
    public GlobalTracksFilesIndex getTrackLastIndex()
    {
        if (getTracksCount() == 0)
        {
            return (null);
        }

        // Starts from the lowest key and raises it to the highest group that has Tracks.
        Integer lastIndexIndex = getFirstTracksFileIndex();
        GlobalTracksFilesIndex globalTracksFilesIndex = new GlobalTracksFilesIndex(lastIndexIndex, 0);

        lastIndexIndex = mTracksFilesIndices.get(lastIndexIndex);

        // Save the highest TracksFile that has some Tracks
        for (Integer tracksFileIndex : mTracksFilesIndices.keySet())
        {
            if (tracksFileIndex > globalTracksFilesIndex.mTracksFileIndex && getTracksCount(tracksFileIndex) > 0)
            {
                lastIndexIndex = mTracksFilesIndices.get(tracksFileIndex);
                globalTracksFilesIndex.mTracksFileIndex = tracksFileIndex;
            }
        }

        // Compute index of the last Track in this highest TracksFile
        if (lastIndexIndex != null)
        {
            // This sums Tracks of every file from the group start to the end of the list without
            // stopping at the next group, and counts hidden Tracks too.
            for (int i = lastIndexIndex; i < mTracksFiles.size(); i++)
            {
                globalTracksFilesIndex.mElementIndex += mTracksFiles.get(i).mTracks.size();
            }

            // An empty total stays at 0 rather than going to -1.
            if (globalTracksFilesIndex.mElementIndex > 0)
            {
                --globalTracksFilesIndex.mElementIndex;
            }
        }

        return (globalTracksFilesIndex);
    }

    /**
     * Returns next GlobalTracksFilesIndex of the GlobalTracksFilesIndex passed as an argument.
     * Otherwise returning null.
     *
     * @param tracksFileIndex
     * @return GlobalTracksFilesIndex or null object
     * @see #getTrackNextIndex(GlobalTracksFilesIndex, int)
     */
    public GlobalTracksFilesIndex getTrackNextIndex(GlobalTracksFilesIndex tracksFileIndex)
    {
        return getTrackNextIndex(tracksFileIndex, 1);
    }

    /**
     * Returns next visible GlobalTracksFilesIndex of the GlobalTracksFilesIndex passed as an argument.
     * Otherwise returning null.
     *
     * @param tracksFileIndex
     * @return GlobalTracksFilesIndex or null object
     * @see #getTrackNextIndexVisible(GlobalTracksFilesIndex, int)
     */
    public GlobalTracksFilesIndex getTrackNextIndexVisible(GlobalTracksFilesIndex tracksFileIndex)
    {
        return getTrackNextIndexVisible(tracksFileIndex, 1);
    }

    /**
     * Returns the latitude and longitude highest coordinates LatLng object to which
     * can be shifted the bounds border in the north-east direction so that all visible Tracks fit
     *
     * @param tracksFileIndex index to a specific Track or null for all Tracks
     * @return LatLng  bounds northeastern coordinates
     * @see #getTrackSouthwestWithWaypoints(GlobalTracksFilesIndex)
     */
    public LatLng getTrackNortheastWithWaypoints(GlobalTracksFilesIndex tracksFileIndex)
    {
        LatLng northeast = null;

        Track track = null;

        if (tracksFileIndex != null)
        {
            track = getTrack(tracksFileIndex);
        }

        for (int i = 0; i < mTracksFiles.size(); i++)
        {
            TracksFile tracksFile = mTracksFiles.get(i);
            if (tracksFile.mTracksVisible)
            {
                for (Track tracksFileTrack : tracksFile.mTracks)
                {
                    // With an index given, only that one Track counts, compared by identity;
                    // hidden files and hidden Tracks never widen the bounds.
                    if (tracksFileTrack.mVisible && (tracksFileIndex == null || tracksFileTrack == track))
                    {
                        northeast = tracksFileTrack.getTrackNortheast(northeast);
                    }
                }
            }
        }

        // Waypoints only widen the bounds when all Tracks are requested and waypoints are shown in
        // the settings.
        if (tracksFileIndex == null && AppSettings.getInstance().mShowWaypoints)
        {
            for (int i = 0; i < mTracksFiles.size(); i++)
            {
                TracksFile tracksFile = mTracksFiles.get(i);
                if (tracksFile.mWaypointsVisible)
                {
                    for (Waypoint tracksFileWaypoint : tracksFile.mWaypoints)
                    {
                        if (tracksFileWaypoint.mVisible)
                        {
                            // If no Track contributed, the first visible waypoint becomes the
                            // starting corner.
                            if (northeast == null)
                            {
                                northeast = tracksFileWaypoint.mLatLng;
                            }
                            else
                            {
                                // Latitude and longitude are raised independently, so the result
                                // can combine coordinates from different points.
                                if (tracksFileWaypoint.mLatLng.latitude > northeast.latitude)
                                {
                                    northeast = new LatLng(tracksFileWaypoint.mLatLng.latitude, northeast.longitude);
                                }
                                if (tracksFileWaypoint.mLatLng.longitude > northeast.longitude)
                                {
                                    northeast = new LatLng(northeast.latitude, tracksFileWaypoint.mLatLng.longitude);
                                }
                            }
                        }
                    }
                }
            }
        }

        // Returns null when nothing visible exists.
        return (northeast);
    }

    /**
     * Returns sequential index position of a Track specified by passed GlobalTracksFilesIndex in the
     * TracksFiles object
     *
     * @param tracksFileIndex
     * @return position
     */
    public int getTrackPosition(GlobalTracksFilesIndex tracksFileIndex)
    {
        Track track = getTrack(tracksFileIndex);
        if (track != null)
        {
            int idx = 0;

            for (int i = 0; i < mTracksFiles.size(); i++)
            {
                ArrayList<Track> tracks = mTracksFiles.get(i).mTracks;

                for (int j = 0; j < tracks.size(); j++)
                {
                    // The position counts Tracks across all files in list order, hidden ones
                    // included; -1 means the index resolved to nothing.
                    if (tracks.get(j).equals(track))
                    {
                        return (idx);
                    }
                    ++idx;
                }
            }
        }

        return (-1);
    }

    /**
     * Returns prev GlobalTracksFilesIndex of the GlobalTracksFilesIndex passed as an argument.
     * Otherwise returning null.
     *
     * @param tracksFileIndex
     * @return GlobalTracksFilesIndex or null object
     * @see #getTrackNextIndex(GlobalTracksFilesIndex, int)
     */
    public GlobalTracksFilesIndex getTrackPrevIndex(GlobalTracksFilesIndex tracksFileIndex)
    {
        return getTrackNextIndex(tracksFileIndex, -1);
    }

    /**
     * Returns prev visible GlobalTracksFilesIndex of the GlobalTracksFilesIndex passed as an argument.
     * Otherwise returning null.
     *
     * @param tracksFileIndex
     * @return GlobalTracksFilesIndex or null object
     * @see #getTrackNextIndexVisible(GlobalTracksFilesIndex, int)
     */
    public GlobalTracksFilesIndex getTrackPrevIndexVisible(GlobalTracksFilesIndex tracksFileIndex)
    {
        return getTrackNextIndexVisible(tracksFileIndex, -1);
    }

    /**
     * Returns the latitude and longitude lowest coordinates LatLng object to which
     * can be shifted the bounds border in the southwest direction so that all visible Tracks fit
     *
     * @param tracksFileIndex index to a specific Track or null for all Tracks
     * @return LatLng  bounds southwestern coordinates
     * @see #getTrackNortheastWithWaypoints(GlobalTracksFilesIndex)
     */
    public LatLng getTrackSouthwestWithWaypoints(GlobalTracksFilesIndex tracksFileIndex)
    {
        LatLng southwest = null;

        Track track = null;

        if (tracksFileIndex != null)
        {
            track = getTrack(tracksFileIndex);
        }

        for (int i = 0; i < mTracksFiles.size(); i++)
        {
            TracksFile tracksFile = mTracksFiles.get(i);
            if (tracksFile.mTracksVisible)
            {
                for (Track tracksFileTrack : tracksFile.mTracks)
                {
                    if (tracksFileTrack.mVisible && (tracksFileIndex == null || tracksFileTrack == track))
                    {
                        southwest = tracksFileTrack.getTrackSouthwest(southwest);
                    }
                }
            }
        }

        if (tracksFileIndex == null && AppSettings.getInstance().mShowWaypoints)
        {
            for (int i = 0; i < mTracksFiles.size(); i++)
            {
                TracksFile tracksFile = mTracksFiles.get(i);
                if (tracksFile.mWaypointsVisible)
                {
                    for (Waypoint tracksFileWaypoint : tracksFile.mWaypoints)
                    {
                        if (tracksFileWaypoint.mVisible)
                        {
                            // If no Track contributed, the first visible waypoint becomes the
                            // starting corner.
                            if (southwest == null)
                            {
                                southwest = tracksFileWaypoint.mLatLng;
                            }
                            else
                            {
                                // Latitude and longitude are lowered independently, so the result
                                // can combine coordinates from different points.
                                if (tracksFileWaypoint.mLatLng.latitude < southwest.latitude)
                                {
                                    southwest = new LatLng(tracksFileWaypoint.mLatLng.latitude, southwest.longitude);
                                }
                                if (tracksFileWaypoint.mLatLng.longitude < southwest.longitude)
                                {
                                    southwest = new LatLng(southwest.latitude, tracksFileWaypoint.mLatLng.longitude);
                                }
                            }
                        }
                    }
                }
            }
        }

        return (southwest);
    }

    /**
     * Returns count of all Tracks (hidden ones too) from all TracksFile objects including Routes
     *
     * @return int
     * @see #getTracksCount(int, boolean)
     * @see #getTracksCount(boolean)
     * @see #getTracksCount(TrackType)
     * @see #getTracksCount(TrackType, boolean)
     */
    public int getTracksCount()
    {
        // Defaults to counting hidden Tracks too, including Routes.
        return getTracksCount(true);
    }

    /**
     * Returns count of all Tracks in TrackFiles specified by tracksFileIndex including Routes
     *
     * @param tracksFileIndex index of TracksFile from which to get the Tracks count.
     *                        Indexes are taken from <b>mTracksFilesIndices</b>
     * @return int
     * @see #getTracksCount(boolean)
     * @see #getTracksCount(TrackType)
     * @see #getTracksCount()
     * @see #getTracksCount(int, boolean)
     */
    public int getTracksCount(int tracksFileIndex)
    {
        return getTracksCount(tracksFileIndex, true);
    }

    /**
     * Returns count of all Tracks in TrackFiles specified by tracksFileIndex including Routes
     *
     * @param tracksFileIndex index of TracksFile from which to get the Tracks count.
     *                        Indexes are taken from <b>mTracksFilesIndices</b>
     * @param countHiddenToo  count hidden Tracks too
     * @return int
     * @see #getTracksCount(boolean)
     * @see #getTracksCount(TrackType)
     * @see #getTracksCount()
     * @see #getTracksCount(int)
     */
    public int getTracksCount(int tracksFileIndex, boolean countHiddenToo)
    {
        // Counts only files from the group start up to the next group boundary.
        int tracksCount = 0;

        Integer indexIndex = mTracksFilesIndices.get(tracksFileIndex);
        if (indexIndex != null)
        {
            for (int i = indexIndex; i < mTracksFiles.size(); i++)
            {
                // The group's first file is always counted; any other mapped position ends the
                // group.
                if (i == indexIndex || !mTracksFilesIndices.containsValue(i))
                {
                    tracksCount += (mTracksFiles.get(i).getTrackCount(TrackType.TRACK, countHiddenToo) +
                            mTracksFiles.get(i).getTrackCount(TrackType.ROUTE, countHiddenToo));
                }
                else
                {
                    break;
                }
            }
        }

        return (tracksCount);
    }

    /**
     * Returns count of all Tracks from all TracksFile objects of the trackType argument
     *
     * @param trackType
     * @return int
     * @see #getTracksCount(int)
     * @see #getTracksCount(int, boolean)
     * @see #getTracksCount(boolean)
     * @see #getTracksCount(TrackType, boolean)
     */
    public int getTracksCount(TrackType trackType)
    {
        return getTracksCount(trackType, true);
    }

    /**
     * Returns count of all Tracks from all TracksFile objects of the trackType argument
     *
     * @param trackType
     * @param countHiddenToo count hidden Tracks too
     * @return int
     * @see #getTracksCount(int)
     * @see #getTracksCount(int, boolean)
     * @see #getTracksCount(boolean)
     * @see #getTracksCount(TrackType)
     */
    public int getTracksCount(TrackType trackType, boolean countHiddenToo)
    {
        int tracksCount = 0;

        for (int i = 0; i < mTracksFiles.size(); i++)
        {
            tracksCount += mTracksFiles.get(i).getTrackCount(trackType, countHiddenToo);
        }

        return (tracksCount);
    }

    /**
     * Returns count of all Tracks from all TracksFile objects including Routes
     *
     * @param countHiddenToo count hidden Tracks too
     * @return int
     * @see #getTracksCount()
     * @see #getTracksCount(int)
     * @see #getTracksCount(int, boolean)
     * @see #getTracksCount(TrackType)
     * @see #getTracksCount(TrackType, boolean)
     */
    public int getTracksCount(boolean countHiddenToo)
    {
        int tracksCount = 0;

        for (int i = 0; i < mTracksFiles.size(); i++)
        {
            tracksCount += (mTracksFiles.get(i).getTrackCount(TrackType.TRACK, countHiddenToo) +
                    mTracksFiles.get(i).getTrackCount(TrackType.ROUTE, countHiddenToo));
        }

        return (tracksCount);
    }

    /**
     * Returns TracksFile with same file path as one passed as an argument.
     * Otherwise returning null.
     *
     * @param filePath
     * @return TracksFile object or null
     */
    public TracksFile getTracksFileForFilePath(String filePath)
    {
        for (int i = 0; i < mTracksFiles.size(); i++)
        {
            TracksFile tracksFile = mTracksFiles.get(i);
            // Assumes every file has a non-null path; the first match in list order wins.
            if (tracksFile.mFilePath.equals(filePath))
            {
                return (tracksFile);
            }
        }

        return (null);
    }

    /**
     * Returns TracksFile containing Track specified by GlobalTracksFilesIndex.
     * Otherwise returning null.
     *
     * @param tracksFileIndex
     * @return TracksFile object or null
     */
    public TracksFile getTracksFileForTrack(GlobalTracksFilesIndex tracksFileIndex)
    {
        Integer indexIndex = (tracksFileIndex != null ? mTracksFilesIndices.get(tracksFileIndex.mTracksFileIndex) : null);
        if (indexIndex != null)
        {
            int tracksFileIndexElementIndex = tracksFileIndex.mElementIndex;
            for (int i = indexIndex; i < mTracksFiles.size(); i++)
            {
                if (i != indexIndex && mTracksFilesIndices.containsValue(i))
                {
                    break;
                }

                int tracksFileSize = mTracksFiles.get(i).mTracks.size();
                if (tracksFileIndexElementIndex < tracksFileSize && tracksFileIndexElementIndex >= 0)
                {
                    return mTracksFiles.get(i);
                }

                tracksFileIndexElementIndex -= tracksFileSize;
            }
        }

        return (null);
    }

    /**
     * Returns TracksFile containing Track passed as an argument.
     * Otherwise returning null.
     *
     * @param track
     * @return TracksFile object or null
     */
    public TracksFile getTracksFileForTrack(Track track)
    {
        for (int i = 0; i < mTracksFiles.size(); i++)
        {
            TracksFile tracksFile = mTracksFiles.get(i);
            if (tracksFile.mTracks.contains(track))
            {
                return (tracksFile);
            }
        }

        return (null);
    }

    /**
     * Returns TracksFile containing Waypoint specified by GlobalTracksFilesIndex.
     * Otherwise returning null.
     *
     * @param waypointsFileIndex
     * @return TracksFile object or null
     */
    public TracksFile getTracksFileForWaypoint(GlobalTracksFilesIndex waypointsFileIndex)
    {
        Integer indexIndex = (waypointsFileIndex != null ? mTracksFilesIndices.get(waypointsFileIndex.mTracksFileIndex) : null);
        if (indexIndex != null)
        {
            // The element index counts Waypoints across the files of one group, mirroring the
            // Track lookup.
            int waypointsFileIndexElementIndex = waypointsFileIndex.mElementIndex;
            for (int i = indexIndex; i < mTracksFiles.size(); i++)
            {
                if (i != indexIndex && mTracksFilesIndices.containsValue(i))
                {
                    break;
                }

                // Uses the waypoint count of each file, so files with only Tracks are stepped
                // over.
                int waypointsFileSize = mTracksFiles.get(i).mWaypoints.size();
                if (waypointsFileIndexElementIndex < waypointsFileSize && waypointsFileIndexElementIndex >= 0)
                {
                    return mTracksFiles.get(i);
                }

                waypointsFileIndexElementIndex -= waypointsFileSize;
            }
        }

        return (null);
    }

    /**
     * Returns TracksFile containing Waypoint passed as an argument.
     * Otherwise returning null.
     *
     * @param waypoint
     * @return TracksFile object or null
     */
    public TracksFile getTracksFileForWaypoint(Waypoint waypoint)
    {
        for (int i = 0; i < mTracksFiles.size(); i++)
        {
            TracksFile tracksFile = mTracksFiles.get(i);
            if (tracksFile.mWaypoints.contains(waypoint))
            {
                return (tracksFile);
            }
        }

        return (null);
    }

    /**
     * Returns Waypoint object according to passed GlobalTracksFilesIndex object. Otherwise returning null.
     *
     * @param waypointsFileIndex
     * @return Waypoint object
     */
    public Waypoint getWaypoint(GlobalTracksFilesIndex waypointsFileIndex)
    {
        Integer indexIndex = (waypointsFileIndex != null ? mTracksFilesIndices.get(waypointsFileIndex.mTracksFileIndex) : null);
        if (indexIndex != null)
        {
            int waypointsFileIndexElementIndex = waypointsFileIndex.mElementIndex;
            for (int i = indexIndex; i < mTracksFiles.size(); i++)
            {
                if (i != indexIndex && mTracksFilesIndices.containsValue(i))
                {
                    break;
                }

                ArrayList<Waypoint> waypoints = mTracksFiles.get(i).mWaypoints;

                int tracksFileSize = waypoints.size();
                if (waypointsFileIndexElementIndex < tracksFileSize && waypointsFileIndexElementIndex >= 0)
                {
                    return (waypoints.get(waypointsFileIndexElementIndex));
                }

                waypointsFileIndexElementIndex -= tracksFileSize;
            }
        }

        return (null);
    }

    /**
     * Returns Waypoint object from all TracksFile objects of this TracksFiles which has same
     * marker id as passed argument. If not returns null.
     *
     * @return Waypoint object or null
     */
    public Waypoint getWaypointByMarkerId(int markerId)
    {
        for (int i = 0; i < mTracksFiles.size(); i++)
        {
            Waypoint waypoint = mTracksFiles.get(i).getWaypointByMarkerId(markerId);
            if (waypoint != null)
            {
                return (waypoint);
            }
        }

        return (null);
    }

    /**
     * Returns the first GlobalTracksFilesIndex of the lowest TracksFile object that has one or more Waypoints.
     * Otherwise returning null.
     *
     * @return GlobalTracksFilesIndex or null object
     */
    public GlobalTracksFilesIndex getWaypointFirstIndex()
    {
        if (getWaypointsCount() == 0)
        {
            return (null);
        }

        // Starts from the highest key and lowers it to the lowest group that has Waypoints;
        // visibility does not matter here.
        GlobalTracksFilesIndex globalTracksFilesIndex = new GlobalTracksFilesIndex(getLastTracksFileIndex(), 0);

        // Save the lowest TracksFile that has some Waypoints
        for (Integer tracksFileIndex : mTracksFilesIndices.keySet())
        {
            if (tracksFileIndex < globalTracksFilesIndex.mTracksFileIndex && getWaypointsCount(tracksFileIndex) > 0)
            {
                globalTracksFilesIndex.mTracksFileIndex = tracksFileIndex;
            }
        }

        return (globalTracksFilesIndex);
    }

    /**
     * Returns GlobalTracksFilesIndex of a Waypoint specified by passed index from all the Waypoints in the
     * TracksFiles. Otherwise null.
     *
     * @param index
     */
    public GlobalTracksFilesIndex getWaypointIndex(int index)
    {
        // Negative indices return null; the index counts Waypoints across all files in list order.
        if (index > -1)
        {
            for (int i = 0; i < mTracksFiles.size(); i++)
            {
                ArrayList<Waypoint> waypoints = mTracksFiles.get(i).mWaypoints;

                int indexRange = waypoints.size();
                if (index < indexRange)
                {
                    return getWaypointIndex(waypoints.get(index));
                }

                index -= indexRange;
            }
        }

        return (null);
    }

    /**
     * Returns GlobalTracksFilesIndex of passed Waypoint object. Otherwise returning null.
     *
     * @param waypoint
     * @return GlobalTracksFilesIndex or null
     */
    public GlobalTracksFilesIndex getWaypointIndex(Waypoint waypoint)
    {
        for (Integer tracksFileIndex : mTracksFilesIndices.keySet())
        {
            Integer indexIndex = mTracksFilesIndices.get(tracksFileIndex);
            if (indexIndex != null)
            {
                GlobalTracksFilesIndex globalTracksFilesIndex = new GlobalTracksFilesIndex(tracksFileIndex, 0);

                for (int i = indexIndex; i < mTracksFiles.size(); i++)
                {
                    if (i != indexIndex && mTracksFilesIndices.containsValue(i))
                    {
                        break;
                    }

                    int idx = mTracksFiles.get(i).mWaypoints.indexOf(waypoint);
                    if (idx > -1)
                    {
                        // The element index is the offset within the group, so Waypoints in
                        // earlier files of the same group are added first.
                        globalTracksFilesIndex.mElementIndex += idx;

                        return (globalTracksFilesIndex);
                    }

                    globalTracksFilesIndex.mElementIndex += mTracksFiles.get(i).mWaypoints.size();
                }
            }
        }

        return (null);
    }

    /**
     * Returns the last GlobalTracksFilesIndex of the highest TracksFile object that has one or more Waypoints.
     * Otherwise returning null.
     *
     * @return GlobalTracksFilesIndex or null object
     */
    public GlobalTracksFilesIndex getWaypointLastIndex()
    {
        if (getWaypointsCount() == 0)
        {
            return (null);
        }

        Integer lastIndexIndex = getFirstTracksFileIndex();
        GlobalTracksFilesIndex globalTracksFilesIndex = new GlobalTracksFilesIndex(lastIndexIndex, 0);

        lastIndexIndex = mTracksFilesIndices.get(lastIndexIndex);

        // Save the highest TracksFile that has some Waypoints
        for (Integer tracksFileIndex : mTracksFilesIndices.keySet())
        {
            if (tracksFileIndex > globalTracksFilesIndex.mTracksFileIndex && getWaypointsCount(tracksFileIndex) > 0)
            {
                lastIndexIndex = mTracksFilesIndices.get(tracksFileIndex);
                globalTracksFilesIndex.mTracksFileIndex = tracksFileIndex;
            }
        }

        // Compute index of the last Waypoint in this highest TracksFile
        if (lastIndexIndex != null)
        {
            // This sums Waypoints of every file from the group start to the end of the list,
            // without stopping at the next group.
            for (int i = lastIndexIndex; i < mTracksFiles.size(); i++)
            {
                globalTracksFilesIndex.mElementIndex += mTracksFiles.get(i).mWaypoints.size();
            }

            // An empty total stays at 0 rather than going to -1.
            if (globalTracksFilesIndex.mElementIndex > 0)
            {
                --globalTracksFilesIndex.mElementIndex;
            }
        }

        return (globalTracksFilesIndex);
    }

    /**
     * Returns next GlobalTracksFilesIndex of the GlobalTracksFilesIndex passed as an argument.
     * Otherwise returning null.
     *
     * @param waypointsFileIndex
     * @return GlobalTracksFilesIndex or null object
     * @see #getWaypointNextIndex(GlobalTracksFilesIndex, int)
     */
    public GlobalTracksFilesIndex getWaypointNextIndex(GlobalTracksFilesIndex waypointsFileIndex)
    {
        return getWaypointNextIndex(waypointsFileIndex, 1);
    }

    /**
     * Returns next visible GlobalTracksFilesIndex of the GlobalTracksFilesIndex passed as an argument.
     * Otherwise returning null.
     *
     * @param waypointsFileIndex
     * @return GlobalTracksFilesIndex or null object
     * @see #getWaypointNextIndexVisible(GlobalTracksFilesIndex, int)
     */
    public GlobalTracksFilesIndex getWaypointNextIndexVisible(GlobalTracksFilesIndex waypointsFileIndex)
    {
        return getWaypointNextIndexVisible(waypointsFileIndex, 1);
    }

    /**
     * Returns sequential index position of a Waypoint specified by passed GlobalTracksFilesIndex in the
     * TracksFiles object
     *
     * @param waypointsFileIndex
     * @return position
     */
    public int getWaypointPosition(GlobalTracksFilesIndex waypointsFileIndex)
    {
        Waypoint waypoint = getWaypoint(waypointsFileIndex);
        if (waypoint != null)
        {
            int idx = 0;

            for (int i = 0; i < mTracksFiles.size(); i++)
            {
                ArrayList<Waypoint> waypoints = mTracksFiles.get(i).mWaypoints;

                for (int j = 0; j < waypoints.size(); j++)
                {
                    if (waypoints.get(j).equals(waypoint))
                    {
                        return (idx);
                    }
                    ++idx;
                }
            }
        }

        return (-1);
    }

    /**
     * Returns prev GlobalTracksFilesIndex of the GlobalTracksFilesIndex passed as an argument.
     * Otherwise returning null.
     *
     * @param waypointsFileIndex
     * @return GlobalTracksFilesIndex or null object
     * @see #getWaypointNextIndex(GlobalTracksFilesIndex, int)
     */
    public GlobalTracksFilesIndex getWaypointPrevIndex(GlobalTracksFilesIndex waypointsFileIndex)
    {
        return getWaypointNextIndex(waypointsFileIndex, -1);
    }

    /**
     * Returns prev visible GlobalTracksFilesIndex of the GlobalTracksFilesIndex passed as an argument.
     * Otherwise returning null.
     *
     * @param waypointsFileIndex
     * @return GlobalTracksFilesIndex or null object
     * @see #getWaypointNextIndexVisible(GlobalTracksFilesIndex, int)
     */
    public GlobalTracksFilesIndex getWaypointPrevIndexVisible(GlobalTracksFilesIndex waypointsFileIndex)
    {
        return getWaypointNextIndexVisible(waypointsFileIndex, -1);
    }

    /**
     * Returns count of all Waypoints from all loaded TracksFile objects
     *
     * @return int
     * @see #getWaypointsCount(int)
     */
    public int getWaypointsCount()
    {
        int waypointsCount = 0;

        for (int i = 0; i < mTracksFiles.size(); i++)
        {
            waypointsCount += mTracksFiles.get(i).mWaypoints.size();
        }

        return (waypointsCount);
    }

    /**
     * Returns count of all Waypoints in TrackFiles specified by waypointsFileIndex
     *
     * @param waypointsFileIndex index of TracksFile from which to get the Waypoints count.
     *                           Indexes are taken from <b>mTracksFilesIndices</b>
     * @return int
     * @see #getWaypointsCount()
     */
    public int getWaypointsCount(int waypointsFileIndex)
    {
        int waypointsCount = 0;

        Integer indexIndex = mTracksFilesIndices.get(waypointsFileIndex);
        if (indexIndex != null)
        {
            for (int i = indexIndex; i < mTracksFiles.size(); i++)
            {
                if (i == indexIndex || !mTracksFilesIndices.containsValue(i))
                {
                    waypointsCount += mTracksFiles.get(i).mWaypoints.size();
                }
                else
                {
                    break;
                }
            }
        }

        return (waypointsCount);
    }

    /**
     * Returns GlobalTracksFilesIndex of the Waypoint which is offset positions away from the passed one,
     * moving to the next or previous TracksFile having Waypoints if needed.
     * Returns null if offset is zero or no such Waypoint exists.
     *
     * @param waypointsFileIndex
     * @param offset             1 for next, -1 for previous
     * @return GlobalTracksFilesIndex or null
     */
    private GlobalTracksFilesIndex getWaypointNextIndex(GlobalTracksFilesIndex waypointsFileIndex, int offset)
    {
        GlobalTracksFilesIndex waypointsFileIndexNext = null;

        if (waypointsFileIndex != null)
        {
            int waypointsGroupSize = getWaypointsCount(waypointsFileIndex.mTracksFileIndex);

            // Within the group only single steps of 1 or -1 move the element index; other nonzero
            // offsets jump straight to another group.
            if (offset == 1 && waypointsFileIndex.mElementIndex + 1 < waypointsGroupSize)
            {
                return new GlobalTracksFilesIndex(waypointsFileIndex.mTracksFileIndex, waypointsFileIndex.mElementIndex + 1);
            }
            else if (offset == -1 && waypointsFileIndex.mElementIndex - 1 >= 0)
            {
                return new GlobalTracksFilesIndex(waypointsFileIndex.mTracksFileIndex, waypointsFileIndex.mElementIndex - 1);
            }
            else if (offset != 0)
            {
                Integer tracksFileIndex = getWaypointNextTracksFileIndex(waypointsFileIndex.mTracksFileIndex, offset);
                if (tracksFileIndex != null)
                {
                    // Moving forward lands on the first Waypoint of the new group; moving back
                    // lands on its last.
                    waypointsFileIndexNext = new GlobalTracksFilesIndex(tracksFileIndex, offset == 1 ? 0 : getWaypointsCount(tracksFileIndex) - 1);
                }
            }
        }

        return (waypointsFileIndexNext);
    }

    /**
     * Steps repeatedly until a Waypoint whose file and own flag are both visible is found;
     * waypointsFileIndex must not be null.
     */
    private GlobalTracksFilesIndex getWaypointNextIndexVisible(GlobalTracksFilesIndex waypointsFileIndex, int offset)
    {
        GlobalTracksFilesIndex waypointsNextFileIndex = new GlobalTracksFilesIndex(waypointsFileIndex.mTracksFileIndex, waypointsFileIndex.mElementIndex);

        Waypoint waypoint;

        do
        {
            waypointsNextFileIndex = getWaypointNextIndex(waypointsNextFileIndex, offset);
            waypoint = getWaypoint(waypointsNextFileIndex);

            if (waypoint == null)
            {
                // Running off either end returns null, which also ends the loop.
                return (null);
            }
        }
        while (!(getTracksFileForWaypoint(waypoint).mWaypointsVisible && waypoint.mVisible));

        return (waypointsNextFileIndex);
    }

    /**
     * Returns the nearest mapped key beyond the given one in the direction of offset that holds
     * any Waypoints, or null.
     */
    private Integer getWaypointNextTracksFileIndex(int tracksFileIndex, int offset)
    {
        tracksFileIndex += offset;

        ArrayList<Integer> tracksFileIndices = getTracksFilesIndicesSortedKeys();
        if (offset == 1)
        {
            for (int i = 0; i < tracksFileIndices.size(); i++)
            {
                int mapIndex = tracksFileIndices.get(i);
                // Keys below the target are skipped; a gap in the keys jumps straight to the next
                // existing key.
                if (mapIndex >= tracksFileIndex)
                {
                    if (mapIndex > tracksFileIndex)
                    {
                        tracksFileIndex = mapIndex;
                    }
                    if (getWaypointsCount(tracksFileIndex) > 0)
                    {
                        return (tracksFileIndex);
                    }
                    tracksFileIndex += offset;
                }
            }
        }
        else
        {
            for (int i = tracksFileIndices.size() - 1; i >= 0; i--)
            {
                int mapIndex = tracksFileIndices.get(i);
                // Keys above the target are skipped while walking the sorted keys downward.
                if (mapIndex <= tracksFileIndex)
                {
                    if (mapIndex < tracksFileIndex)
                    {
                        tracksFileIndex = mapIndex;
                    }
                    if (getWaypointsCount(tracksFileIndex) > 0)
                    {
                        return (tracksFileIndex);
                    }
                    tracksFileIndex += offset;
                }
            }
        }

        return (null);
    }

    /**
     * Returns true if any loaded TracksFile object has data of passed data index, otherwise false
     *
     * @param dataIndex
     * @return boolean
     */
    public boolean hasData(int dataIndex)
    {
        for (TracksFile tracksFile : mTracksFiles)
        {
            if (tracksFile.hasData(dataIndex))
            {
                return (true);
            }
        }

        return (false);
    }

    /**
     * Returns true if any loaded TracksFile object has time data, otherwise false
     *
     * @return boolean
     */
    public boolean hasTimeData()
    {
        for (TracksFile tracksFile : mTracksFiles)
        {
            if (tracksFile.hasTimeData())
            {
                return (true);
            }
        }

        return (false);
    }

    /**
     * Hides marker info windows of all TracksFile objects of this TracksFiles
     *
     * @see TracksFile#hideAllMarkerInfoWindows(MapWrapper)
     */
    public void hideAllMarkerInfoWindows(MapWrapper mapWrapper)
    {
        for (int i = 0; i < mTracksFiles.size(); i++)
        {
            mTracksFiles.get(i).hideAllMarkerInfoWindows(mapWrapper);
        }
    }

    /**
     * Returns true if any of the loaded TracksFile objects has been modified
     *
     * @param managedTracksFileElementTypes
     * @param modificationTypesFlags
     * @return boolean
     * @see TracksFile#isModified(int, int)
     */
    public boolean isModified(int managedTracksFileElementTypes, int modificationTypesFlags)
    {
        for (int i = 0; i < mTracksFiles.size(); i++)
        {
            TracksFile tracksFile = mTracksFiles.get(i);
            if (tracksFile.isModified(managedTracksFileElementTypes, modificationTypesFlags))
            {
                return (true);
            }
        }

        return (false);
    }

    /**
     * Searches Tracks and Waypoints of all TracksFile objects for an argument string
     *
     * @param searchString
     * @param mode         searching mode options
     * @return SearchResults
     * @see TracksFile#searchFulltextTracks(String, int, boolean)
     */
    public SearchResultsFragment.SearchResults searchFulltext(String searchString, int mode, int searchInTypesFlag, boolean allWords)
    {
        SearchResultsFragment.SearchResults searchResults = new SearchResultsFragment.SearchResults();

        // Modes are bit flags, so a mode of 5 searches both Tracks and Waypoints; any other mode
        // returns empty results.
        boolean searchTracks = (mode & TRACKS_FLAG) > 0;
        boolean searchWaypoints = (mode & WAYPOINTS_FLAG) > 0;

        if (searchTracks || searchWaypoints)
        {
            for (TracksFile tracksFile : mTracksFiles)
            {
                if (searchTracks)
                {
                    for (Track track : tracksFile.searchFulltextTracks(searchString, searchInTypesFlag, allWords))
                    {
                        // Each match is stored as a group index rather than a Track, found by a
                        // scan of all groups per match.
                        searchResults.mTrackIdxs.add(getTrackIndex(track));
                    }
                }

                if (searchWaypoints)
                {
                    for (Waypoint waypoint : tracksFile.searchFulltextWaypoints(searchString, searchInTypesFlag, allWords))
                    {
                        searchResults.mWaypointIdxs.add(getWaypointIndex(waypoint));
                    }
                }
            }
        }

        return (searchResults);
    }

    /**
     * Shows Tracks of all TracksFile objects represented by this object in the map
     *
     * @param contextThemeWrapper
     * @param mapWrapper
     * @param exceptTrack
     * @param show
     * @see TracksFile#showTracks(ContextThemeWrapper, MapWrapper, Track, boolean)
     */
    public void showTracks(ContextThemeWrapper contextThemeWrapper, MapWrapper mapWrapper, Track exceptTrack, boolean show)
    {
        for (int i = 0; i < mTracksFiles.size(); i++)
        {
            mTracksFiles.get(i).showTracks(contextThemeWrapper, mapWrapper, exceptTrack, show);
        }
    }

    /**
     * Shows Tracks of all TracksFile objects represented by this object in the map
     *
     * @param contextThemeWrapper
     * @param mapWrapper
     * @param show
     */
    public void showTracks(ContextThemeWrapper contextThemeWrapper, MapWrapper mapWrapper, boolean show)
    {
        showTracks(contextThemeWrapper, mapWrapper, null, show);
    }

    /**
     * Updates visibility of every Waypoint of all TracksFile objects of this TracksFiles object
     *
     * @param mapWrapper
     * @param visible
     */
    public void showWaypoints(MapWrapper mapWrapper, boolean visible)
    {
        for (int i = 0; i < mTracksFiles.size(); i++)
        {
            mTracksFiles.get(i).showWaypoints(mapWrapper, visible);
        }
    }

    /**
     * Updates direction marker visibility by zoom level for Tracks
     *
     * @param mapWrapper
     */
    public void updateDirectionMarkersZoomVisibility(MapWrapper mapWrapper)
    {
        for (TracksFile tracksFile : mTracksFiles)
        {
            for (Track track : tracksFile.mTracks)
            {
                // While a Track is being drawn, only that Track's markers are updated.
                if (mapWrapper.getDrawingTrack() == null || mapWrapper.getDrawingTrack().equals(getTrackIndex(track)))
                {
                    track.updateDirectionMarkersZoomVisibility(mapWrapper);
                }
            }
        }
    }

    private static GlobalTracksFilesIndex getMarkerIndex(String markerSnippet, String delimeter)
    {
        int idx;
        // The delimiter must come after at least one character; a snippet starting with it or
        // lacking it gives null.
        if (markerSnippet != null && (idx = markerSnippet.indexOf(delimeter)) > 0)
        {
            return GlobalTracksFilesIndex.fromString(markerSnippet.substring(0, idx));
        }

        return null;
    }

    /**
     * Returns lowest mTracksFilesIndices key
     *
     * @return Integer
     */
    private Integer getFirstTracksFileIndex()
    {
        Integer firstIndex = null;

        for (Integer idx : mTracksFilesIndices.keySet())
        {
            if (firstIndex == null || idx < firstIndex)
            {
                firstIndex = idx;
            }
        }

        return (firstIndex);
    }

    /**
     * Returns highest mTracksFilesIndices key
     *
     * @return Integer
     */
    private Integer getLastTracksFileIndex()
    {
        Integer lastIndex = null;

        for (Integer idx : mTracksFilesIndices.keySet())
        {
            if (lastIndex == null || idx > lastIndex)
            {
                lastIndex = idx;
            }
        }

        return (lastIndex);
    }

    /**
     * Track marker snippets hold the index before a "|".
     */
    public static GlobalTracksFilesIndex getTrackMarkerIndex(String markerSnippet)
    {
        return getMarkerIndex(markerSnippet, "|");
    }

    /**
     * Waypoint marker snippets hold the index before a "#".
     */
    public static GlobalTracksFilesIndex getWaypointMarkerIndex(String markerSnippet)
    {
        return getMarkerIndex(markerSnippet, "#");
    }

    /**
     * Returns GlobalTracksFilesIndex of the Track which is offset positions away from the passed one,
     * moving to the next or previous TracksFile having Tracks if needed.
     * Returns null if offset is zero or no such Track exists.
     *
     * @param tracksFileIndex
     * @param offset          1 for next, -1 for previous
     * @return GlobalTracksFilesIndex or null
     */
    private GlobalTracksFilesIndex getTrackNextIndex(GlobalTracksFilesIndex tracksFileIndex, int offset)
    {
        GlobalTracksFilesIndex tracksFileIndexNext = null;

        if (tracksFileIndex != null)
        {
            int tracksGroupSize = getTracksCount(tracksFileIndex.mTracksFileIndex);

            // Within the group only single steps of 1 or -1 move the element index, bounded by the
            // group's Track count.
            if (offset == 1 && tracksFileIndex.mElementIndex + 1 < tracksGroupSize)
            {
                return new GlobalTracksFilesIndex(tracksFileIndex.mTracksFileIndex, tracksFileIndex.mElementIndex + 1);
            }
            else if (offset == -1 && tracksFileIndex.mElementIndex - 1 >= 0)
            {
                return new GlobalTracksFilesIndex(tracksFileIndex.mTracksFileIndex, tracksFileIndex.mElementIndex - 1);
            }
            else if (offset != 0)
            {
                Integer tracksFileInd = getTrackNextTracksFileIndex(tracksFileIndex.mTracksFileIndex, offset);
                if (tracksFileInd != null)
                {
                    // Moving forward lands on the first Track of the new group; moving back lands
                    // on its last position.
                    tracksFileIndexNext = new GlobalTracksFilesIndex(tracksFileInd, offset == 1 ? 0 : getTracksCount(tracksFileInd) - 1);
                }
            }
        }

        return (tracksFileIndexNext);
    }

    /**
     * Returns GlobalTracksFilesIndex of the next visible Track in direction of offset
     * from the passed one. Returns null if no such Track exists.
     *
     * @param tracksFileIndex
     * @param offset          1 for next, -1 for previous
     * @return GlobalTracksFilesIndex or null
     */
    private GlobalTracksFilesIndex getTrackNextIndexVisible(GlobalTracksFilesIndex tracksFileIndex, int offset)
    {
        // tracksFileIndex must not be null; a copy is stepped so the caller's index is left
        // unchanged.
        GlobalTracksFilesIndex tracksNextFileIndex = new GlobalTracksFilesIndex(tracksFileIndex.mTracksFileIndex, tracksFileIndex.mElementIndex);

        Track track;

        do
        {
            tracksNextFileIndex = getTrackNextIndex(tracksNextFileIndex, offset);
            track = getTrack(tracksNextFileIndex);

            if (track == null)
            {
                return (null);
            }
        }
        while (!(getTracksFileForTrack(track).mTracksVisible && track.mVisible));

        return (tracksNextFileIndex);
    }

    /**
     * Returns next mTracksFilesIndices key in direction of offset whose count of Tracks is greater than 0
     *
     * @param tracksFileIndex
     * @param offset
     * @return Integer or null
     */
    private Integer getTrackNextTracksFileIndex(int tracksFileIndex, int offset)
    {
        tracksFileIndex += offset;

        ArrayList<Integer> tracksFileIndices = getTracksFilesIndicesSortedKeys();
        if (offset == 1)
        {
            for (int i = 0; i < tracksFileIndices.size(); i++)
            {
                int mapIndex = tracksFileIndices.get(i);
                // Keys below the target are skipped; a gap in the keys jumps straight to the next
                // existing key.
                if (mapIndex >= tracksFileIndex)
                {
                    if (mapIndex > tracksFileIndex)
                    {
                        tracksFileIndex = mapIndex;
                    }
                    // Groups without any Tracks are passed over; this count includes hidden
                    // Tracks too.
                    if (getTracksCount(tracksFileIndex) > 0)
                    {
                        return (tracksFileIndex);
                    }
                    tracksFileIndex += offset;
                }
            }
        }
        else
        {
            for (int i = tracksFileIndices.size() - 1; i >= 0; i--)
            {
                int mapIndex = tracksFileIndices.get(i);
                if (mapIndex <= tracksFileIndex)
                {
                    if (mapIndex < tracksFileIndex)
                    {
                        tracksFileIndex = mapIndex;
                    }
                    if (getTracksCount(tracksFileIndex) > 0)
                    {
                        return (tracksFileIndex);
                    }
                    tracksFileIndex += offset;
                }
            }
        }

        return (null);
    }

    /**
     * Returns sorted mTracksFilesIndices key set
     *
     * @return sorted mTracksFilesIndices key set
     */
    private ArrayList<Integer> getTracksFilesIndicesSortedKeys()
    {
        // HashMap keys have no order, so they are copied and sorted before walking groups by key.
        ArrayList<Integer> tracksFilesIndices = new ArrayList<>(mTracksFilesIndices.keySet());
        Collections.sort(tracksFilesIndices);

        return (tracksFilesIndices);
    }
}
