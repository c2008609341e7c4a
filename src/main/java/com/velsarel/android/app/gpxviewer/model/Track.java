/*
 * Holds one track or route: its descriptive metadata, its TrackPoint list split into segments by
 * start indexes, and summary statistics for length, elevation, speed, cadence, heart rate, power,
 * temperature and duration. After points are loaded, postProcessTrack runs once per track. It
 * fills zero gaps in each data kind, computes durations and bounds, can smooth the series with a
 * Gaussian kernel, and turns accumulated totals into averages. The same data feeds four two-curve
 * graphs and a small route thumbnail, each held as PNG bytes in memory and mirrored to an image
 * disk cache under a hashed name. A graph is redrawn only when the settings recorded at drawing
 * time no longer match AppSettings. Map state is kept as integer ids of polylines and markers
 * owned by a MapWrapper, and saveToCache and loadFromCache must write and read the same
 * flag-guarded binary layout in the same order.
 */
package com.velsarel.android.app.gpxviewer.model;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.view.ContextThemeWrapper;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.velsarel.android.app.gpxviewer.MainApplication;
import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.callback.SimpleCallbackParam;
import com.velsarel.android.app.gpxviewer.enumeration.TrackColorType;
import com.velsarel.android.app.gpxviewer.enumeration.TrackGraphXAxis;
import com.velsarel.android.app.gpxviewer.enumeration.TrackType;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.AppState;
import com.velsarel.android.app.gpxviewer.preference.Unit;
import com.velsarel.android.app.gpxviewer.util.DiskCache;
import com.velsarel.android.app.gpxviewer.util.FileSystem;
import com.velsarel.android.app.gpxviewer.util.MapMarker;
import com.velsarel.android.app.gpxviewer.util.Network;
import com.velsarel.android.app.gpxviewer.util.Text;
import com.velsarel.android.app.gpxviewer.util.Util;
import com.velsarel.android.app.gpxviewer.wrapper.MapWrapper;
import com.velsarel.android.app.gpxviewer.wrapper.MarkerOptionsWrapper;
import com.velsarel.android.app.gpxviewer.wrapper.MarkerWrapper;
import com.velsarel.android.app.gpxviewer.wrapper.PolylineWrapper;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

// Track holds its track points, the statistics computed from them and the map elements drawn for it.
public class Track extends TrackBase implements TracksFileElement {
    /**
     * Count passed to Network.getPanoramioPhotosLinks for each sample point;
     * getPanoramioPhotosLinks below keeps at most one new link from each such result.
     */
    private static final int PANORAMIO_PHOTOS_COUNT = 15;

    /**
     * Data kind indexes. Values 0 to 7 double as bit positions in hasDataBits and as positions in
     * the R.array.track_data string array, so their order must match that array; DATA_NONE has no
     * slot of its own and maps to the array's last entry in getTrackDataName.
     */
    public static final int DATA_NONE = -1;
    public static final int DATA_ELEVATION = 0;
    public static final int DATA_SPEED = 1;
    public static final int DATA_ELEVATION_CHANGE = 2;
    public static final int DATA_SPEED_CHANGE = 3;
    public static final int DATA_CADENCE = 4;
    public static final int DATA_HEART_RATE = 5;
    public static final int DATA_POWER = 6;
    public static final int DATA_TEMPERATURE = 7;
    /**
     * Number of indexed data kinds; hasDataBits loops over 0 to DATA_COUNT - 1, so adding a kind
     * means raising this value as well.
     */
    public static final int DATA_COUNT = 8;

    /**
     * Each MASK_DATA_* of a data kind equals 1 shifted left by its DATA_* index (elevation 0 gives
     * 0x01, temperature 7 gives 0x80), so hasDataBits results, mDataSmoothed and the smoothing
     * setting can all be tested with these masks; MASK_DATA_TIME sits above them at bit 8.
     */
    public static final int MASK_DATA_ELEVATION = 0x01;
    public static final int MASK_DATA_SPEED = 0x02;
    public static final int MASK_DATA_ELEVATION_CHANGE = 0x04;
    public static final int MASK_DATA_SPEED_CHANGE = 0x08;
    public static final int MASK_DATA_TIME = 0x100;
    public static final int MASK_DATA_CADENCE = 0x10;
    public static final int MASK_DATA_HEART_RATE = 0x20;
    public static final int MASK_DATA_POWER = 0x40;
    public static final int MASK_DATA_TEMPERATURE = 0x80;

    private static final String GRAPH_ELEVATION_SPEED_NAME = "GRAPH_ELEVATION_SPEED";
    private static final String GRAPH_ELEVATION_CHANGE_SPEED_CHANGE_NAME = "GRAPH_ELEVATION_CHANGE_SPEED_CHANGE";
    private static final String GRAPH_CADENCE_HEARTRATE_NAME = "GRAPH_CADENCE_HEARTRATE";
    private static final String GRAPH_POWER_TEMPERATURE_NAME = "GRAPH_POWER_TEMPERATURE";
    private static final String PREVIEW_NAME = "PREVIEW";

    /**
     * Marker stacking order for this track: direction arrows lowest, distance labels above them,
     * start and end markers on top.
     */
    private static final float ZINDEX_DIRECTION_MARKER = 1f;
    private static final float ZINDEX_DISTANCE_MARKER = 2f;
    private static final float ZINDEX_START_END_MARKERS = 3f;

    public boolean mMetadataModified = false;
    // In case of modifications graphs bitmaps need to be calculated again
    public boolean mDataModified = false;

    public String mName = "";
    public String mDesc = "";
    public String mCmt = "";
    public String mSrc = "";
    public ArrayList<String> mLinks = null;
    public String mNumber = "";
    public String mType = "";

    /**
     * Total length in metres. setTrackPoints recomputes it and skips the jump into each segment
     * start; the x scale of distance graphs and the marker generation loops stop at this value.
     */
    public float mLength = 0;  // m

    /**
     * Gain is summed from positive steps between points and loss from negative ones, so
     * mElevationLoss holds a value at or below zero; formatElevationLoss relies on that sign.
     */
    public float mElevationGain = 0;  // m
    public float mElevationLoss = 0;  // m
    /**
     * Minimum fields start at Float.MAX_VALUE and maximum fields at -Float.MAX_VALUE or 0; hasData
     * tests for these untouched starting values to tell whether a kind has any data at all.
     */
    public float mElevationMin = Float.MAX_VALUE;  // m
    public float mElevationMax = -Float.MAX_VALUE;  // m
    /**
     * Maximum minus minimum elevation, recomputed by computeTrackStatistics and by smoothElevation
     * after the extremes change.
     */
    public float mElevationDifference = 0;  // m
    /**
     * Lengths in metres over flat, rising and falling ground; formatLengthsElevation shows the
     * three converted values joined by slashes.
     */
    public float mLengthElevationFlat = 0;  // m
    public float mLengthElevationGain = 0;  // m
    public float mLengthElevationLoss = 0;  // m

    /**
     * computeTrackStatistics sets mSpeedAvg as length over the whole duration and
     * mSpeedMovementAvg as length over moving time only, so the second is at least as large
     * whenever both are set.
     */
    public float mSpeedAvg = 0;  // m/s
    public float mSpeedMovementAvg = 0;  // m/s
    public float mSpeedMin = Float.MAX_VALUE;  // m/s
    /**
     * Speed, cadence, heart rate and power maxima start at 0, and hasData treats a non-zero
     * maximum as presence of that kind.
     */
    public float mSpeedMax = 0;  // m/s

    public float mElevationChangeMin = Float.MAX_VALUE;  // angle of incline
    public float mElevationChangeMax = -Float.MAX_VALUE;  // angle of incline
    public float mSpeedChangeMin = Float.MAX_VALUE;  // acceleration
    public float mSpeedChangeMax = -Float.MAX_VALUE;  // acceleration

    /**
     * The Avg fields for cadence, heart rate, power and temperature are divided by the point count
     * in computeTrackStatistics, so before that call they must hold sums over the points.
     */
    public float mCadenceAvg = 0;  // rpm (revolutions per minute)
    public float mCadenceMin = Float.MAX_VALUE;  // rpm (revolutions per minute)
    public float mCadenceMax = 0;  // rpm (revolutions per minute)

    public float mHeartRateAvg = 0;  // bpm (beats per minute)
    public float mHeartRateMin = Float.MAX_VALUE;  // bpm (beats per minute)
    public float mHeartRateMax = 0;  // bpm (beats per minute)

    public float mPowerAvg = 0;  // W (Watts)
    public float mPowerMin = Float.MAX_VALUE;  // W (Watts)
    public float mPowerMax = 0;  // W (Watts)

    /**
     * Temperature may be negative, so its maximum starts at -Float.MAX_VALUE and
     * computeTrackStatistics divides its sum whenever it is non-zero, not only when positive.
     */
    public float mTemperatureAvg = 0;  // Celsius
    public float mTemperatureMin = Float.MAX_VALUE;  // Celsius
    public float mTemperatureMax = -Float.MAX_VALUE;  // Celsius

    /**
     * Set by computeDuration for TRACK types only; a non-zero mDuration is the sole test
     * hasTimeData uses. mDurationMovement sums only the intervals computeSegmentDurationMovement
     * counts as moving.
     */
    public float mDuration = 0;
    public float mDurationMovement = 0;

    /**
     * Time of the first timed point, set once by computeStartTimeMillis; clock labels on time
     * graphs are this value plus step offsets.
     */
    public long mStartTimeMillis = 0;

    /**
     * mColor is only used when mCustomColor is set; the private getColor holds the full rule.
     */
    public boolean mCustomColor = false;
    public int mColor = 0;

    /**
     * Points in track order. mDistanceFromStart and mTimeFromStart must not decrease along the
     * list, because the bracket searches below bisect on them.
     */
    public ArrayList<TrackPoint> mTrackPoints = null;
    /**
     * Index of the first point of each segment, ascending. A point listed here is not joined to
     * its predecessor in the length sum, the thumbnail or the segment helpers; fixSegmentsCount
     * guarantees at least the entry 0.
     */
    public ArrayList<Integer> mSegments = null;  // segment indexes
    /**
     * Bounding box corners of the points, null until computeTrackSouthwestNortheast runs;
     * setTrackPoints resets both to null so the next computation starts from the new points.
     */
    public LatLng mSouthwest = null;
    public LatLng mNortheast = null;

    public TrackType mTrackType = TrackType.TRACK;

    /**
     * Each graph field holds a PNG-encoded graph. It is null when no graph exists or after the
     * graph has been cleared.
     */
    public ByteArrayOutputStream mGraphElevationSpeed = null;
    public ByteArrayOutputStream mGraphElevationChangeSpeedChange = null;
    public ByteArrayOutputStream mGraphCadenceHeartrate = null;
    public ByteArrayOutputStream mGraphPowerTemperature = null;
    public ByteArrayOutputStream mPreview = null;

    /**
     * Line colour of the current mPreview, or -1 when none; generatePreview compares it with the
     * wanted colour to skip redrawing.
     */
    private int mPreviewColor;

    /**
     * Ids handed out by the MapWrapper, not the map objects; null when nothing has been added or
     * after clearing.
     */
    public ArrayList<Integer> mPolylines = null;
    public ArrayList<Integer> mPolylinesOutlines = null;
    public ArrayList<Integer> mDataPolylines = null;

    /**
     * Marker id lists are synchronized lists created on first generation and set back to null on
     * clearing, which is what makes showDirectionMarkers and showDistanceMarkers generate them
     * again.
     */
    public List<Integer> mDirectionMarkers = null;
    public List<Integer> mDistanceMarkers = null;
    /**
     * -1 means no marker; clearMapResources removes an id only when it is above -1 and then resets
     * it.
     */
    public int mStartMarker = -1;
    public int mStartBaseMarker = -1;
    public int mEndMarker = -1;
    public int mEndBaseMarker = -1;

    /**
     * Colour the arrows were drawn in. Clearing sets 0, which equals neither Color.WHITE nor
     * Color.BLACK, so the next show call sees a mismatch and regenerates.
     */
    public int mDirectionMarkersColor = 0;
    /**
     * Distance in metres of the last marker position processed; updateDirectionMarkers and
     * updateDistanceMarkers resume generation after it instead of starting over.
     */
    public float mLastDirectionMarkerDistance = 0;
    public float mLastDistanceMarkerDistance = 0;

    // Set once the track has been post-processed, so it is not done again.
    public boolean mTrackPostprocessed = false;
    /**
     * MASK_DATA_* bits of the kinds already smoothed; smoothData copies the smoothing setting into
     * it when done.
     */
    public int mDataSmoothed = 0;

    /**
     * Written as the last item of the cache record and read back by loadFromCache.
     */
    public boolean mVisible = true;

    /**
     * Settings ordinals recorded when each graph was drawn or loaded. The start value -1 matches
     * no enum ordinal, so a graph never drawn always counts as stale in the matching *NeedsReload
     * check.
     */
    private int mDistanceUnitsElevationSpeed = -1;
    private int mDistanceUnitsElevationChangeSpeedChange = -1;
    private int mDistanceUnitsCadenceHeartrate = -1;
    private int mDistanceUnitsPowerTemperature = -1;

    private int mElevationUnits = -1;
    private int mSpeedUnits = -1;
    private int mElevationChangeUnits = -1;
    private int mTemperatureUnits = -1;

    /**
     * Value of the speed-in-graph setting when the graph was drawn; the reload checks compare it
     * with AppSettings mSpeedInGraph.
     */
    private boolean mGraphElevationSpeedWithSpeed = false;
    private boolean mGraphElevationChangeSpeedChangeWithSpeed = false;

    /**
     * X axis setting each graph was drawn with; createBitmap callbacks reset it to DISTANCE when
     * no bitmap could be made.
     */
    private TrackGraphXAxis mGraphElevationSpeedXAxis = TrackGraphXAxis.DISTANCE;
    private TrackGraphXAxis mGraphElevationChangeSpeedChangeXAxis = TrackGraphXAxis.DISTANCE;
    private TrackGraphXAxis mGraphCadenceHeartrateXAxis = TrackGraphXAxis.DISTANCE;
    private TrackGraphXAxis mGraphPowerTemperatureXAxis = TrackGraphXAxis.DISTANCE;

    /**
     * Starts with empty link, point and segment lists and no preview colour; every statistic keeps
     * its starting value until the points are processed.
     */
    public Track() {
        mPreviewColor = -1;
        mLinks = new ArrayList<>();
        mTrackPoints = new ArrayList<>();
        mSegments = new ArrayList<>();
    }

    public Track(String name) {
        mPreviewColor = -1;
        mName = name;
        mLinks = new ArrayList<>();
        mTrackPoints = new ArrayList<>();
        mSegments = new ArrayList<>();
    }

    public Track(String name, String desc) {
        mPreviewColor = -1;
        mName = name;
        mDesc = desc;
        mLinks = new ArrayList<>();
        mTrackPoints = new ArrayList<>();
        mSegments = new ArrayList<>();
    }

    /**
     * The links list is stored as passed, so the caller and this track share it.
     */
    public Track(String name, String cmt, String desc, String src, ArrayList<String> links, String number, String type) {
        mPreviewColor = -1;
        mName = name;
        mCmt = cmt;
        mDesc = desc;
        mSrc = src;
        mLinks = links;
        mNumber = number;
        mType = type;
        mTrackPoints = new ArrayList<>();
        mSegments = new ArrayList<>();
    }

    /**
     * The point and segment lists and the length are taken as given, not copied or recomputed;
     * setTrackPoints is the path that derives mLength and each point's distance from start.
     */
    public Track(String name, String cmt, String desc, String src, ArrayList<String> links, String number, String type, float length, ArrayList<TrackPoint> trackPoints, ArrayList<Integer> segments) {
        mPreviewColor = -1;
        mName = name;
        mCmt = cmt;
        mDesc = desc;
        mSrc = src;
        mLinks = links;
        mNumber = number;
        mType = type;
        mLength = length;
        mTrackPoints = trackPoints;
        mSegments = segments;
    }

    /**
     * Static setters taking the track as an argument; the anonymous graph callbacks and the cache
     * loader call them with Track.this to record settings.
     */
    public static void setDistanceUnitsElevationSpeed(Track track, int distanceUnits) {
        track.mDistanceUnitsElevationSpeed = distanceUnits;
    }

    public static void setDistanceUnitsElevationChangeSpeedChange(Track track, int distanceUnits) {
        track.mDistanceUnitsElevationChangeSpeedChange = distanceUnits;
    }

    public static void setDistanceUnitsCadenceHeartrate(Track track, int distanceUnits) {
        track.mDistanceUnitsCadenceHeartrate = distanceUnits;
    }

    public static void setDistanceUnitsPowerTemperature(Track track, int distanceUnits) {
        track.mDistanceUnitsPowerTemperature = distanceUnits;
    }

    public static void setElevationUnits(Track track, int elevationUnits) {
        track.mElevationUnits = elevationUnits;
    }

    public static void setElevationChangeUnits(Track track, int elevationChangeUnits) {
        track.mElevationChangeUnits = elevationChangeUnits;
    }

    public static void setGraphCadenceHeartrateXAxis(Track track, TrackGraphXAxis value) {
        track.mGraphCadenceHeartrateXAxis = value;
    }

    // Light markers on dark track colors, dark markers on light ones
    private int computeDirectionMarkersColor(GlobalTracksFilesIndex globalTracksFileIndex) {
        // The chosen colour is compared with mDirectionMarkersColor in generateDirectionMarkers
        // and showDirectionMarkers, so recolouring a track across the 0.5 luminance line rebuilds
        // its arrows.
        return Util.color2luminance(getColor(globalTracksFileIndex)) < 0.5f ? Color.WHITE : Color.BLACK;
    }

    /**
     * Integer values are immutable, so a new list holding the same elements is enough for the copy
     * to change independently of the source.
     */
    public static ArrayList<Integer> copySegments(ArrayList<Integer> segments) {
        ArrayList<Integer> result = new ArrayList<>();
        result.addAll(segments);
        return result;
    }

    /**
     * Each point is cloned, so edits to the copy's points do not reach the source. Any
     * CloneNotSupportedException makes the whole method return null rather than a partial list.
     */
    public static ArrayList<TrackPoint> copyTrackPoints(ArrayList<TrackPoint> trackPoints) {
        try {
            ArrayList<TrackPoint> result = new ArrayList<>();
            for (TrackPoint trackPoint : trackPoints) {
                result.add((TrackPoint) trackPoint.clone());
            }
            return result;
        }
        catch (CloneNotSupportedException e) {
            return null;
        }
    }

    /**
     * Deletes one cached graph file; returns without action when there is no tracks file or
     * getGraphOrPreviewCachePath finds no path, and the boolean result of File.delete is not
     * checked.
     */
    private void deleteGraphFromCache(TracksFile tracksFile, String graphName) {
        if (tracksFile == null)
            return;

        String graphPath = getGraphOrPreviewCachePath(tracksFile, graphName);
        if (graphPath == null)
            return;

        File file = new File(graphPath);
        file.delete();
    }

    /**
     * Places flat arrow markers every 500 m, starting 500 m past startDistance, and stops before
     * mLength or 10,000,000 m, whichever comes first. Example: mLength 1,700 m from a start of 0
     * gives arrows at 500, 1,000 and 1,500 m.
     */
    private void generateDirectionMarkers(MapWrapper mapWrapper, GlobalTracksFilesIndex globalTracksFileIndex, float startDistance) {
        final float directionMarkerDistance = 500;

        int directionMarkersColor = computeDirectionMarkersColor(globalTracksFileIndex);
        // A colour change clears every existing arrow first, so one track never shows arrows of
        // two colours.
        if (mDirectionMarkersColor != directionMarkersColor) {
            clearDirectionMarkers(mapWrapper);
            mDirectionMarkersColor = directionMarkersColor;
        }

        // Created on first use and kept after this call; the show, update and clear methods read
        // it later.
        if (mDirectionMarkers == null)
            mDirectionMarkers = Collections.synchronizedList(new ArrayList<>());

        for (float distance = startDistance + directionMarkerDistance; distance < mLength && distance < 10000000; distance += directionMarkerDistance) {
            // The two points bracketing this distance give the travel direction used for the
            // arrow's rotation.
            ArrayList<TrackPoint> prevNextPoints = getPrevNextTrackPointsByDistanceFromStart(distance);
            if (prevNextPoints.size() > 1) {
                TrackPoint prevPoint = prevNextPoints.get(0);
                TrackPoint nextPoint = prevNextPoints.get(1);

                LatLng latLng = getLatLngByDistanceFromStart(distance, true);

                MarkerOptionsWrapper options = new MarkerOptionsWrapper();
                options.setPosition(latLng);
                // Rotation is the bearing from Util.heading between the bracketing points minus 90
                // degrees; flat markers stay aligned to the map when it rotates.
                options.setRotation(Util.heading(prevPoint.mLatLng, nextPoint.mLatLng) - 90);
                options.setAnchor(0.5f, 0.5f);
                options.setFlat(true);
                options.setZIndex(ZINDEX_DIRECTION_MARKER);
                // Added hidden; showDirectionMarkers and updateDirectionMarkersZoomVisibility
                // decide visibility afterwards.
                options.setVisible(false);
                options.setIcon(MapMarker.getDirectionMarkerBitmap(mDirectionMarkersColor));
                // A null icon skips this marker, but the loop still advances and records the
                // distance, so that spot is not tried again on resume.
                if (options.getIcon() != null) {
                    int markerId = mapWrapper.addMarker(options);
                    mDirectionMarkers.add(markerId);

                    MarkerWrapper m = mapWrapper.getMarker(markerId);
                    if (m != null)
                        m.setTitle(globalTracksFileIndex + "|" + m.getTitle());
                }
            }

            // Recorded on every step, with or without a marker, so updateDirectionMarkers resumes
            // strictly after this distance.
            mLastDirectionMarkerDistance = distance;
        }
    }

    /**
     * Places labelled markers every AppSettings mDistanceMarkersDistance metres after
     * startDistance, below mLength and 10,000,000 m; the spacing setting is read again on each
     * step of the loop.
     */
    private void generateDistanceMarkers(ContextThemeWrapper activity, MapWrapper mapWrapper, float startDistance) {
        if (mDistanceMarkers == null)
            mDistanceMarkers = Collections.synchronizedList(new ArrayList<>());

        for (float distance = startDistance + AppSettings.getInstance().mDistanceMarkersDistance; distance < mLength && distance < 10000000; distance += AppSettings.getInstance().mDistanceMarkersDistance) {
            LatLng latLng = getLatLngByDistanceFromStart(distance, true);

            // The title and icon use the distance converted to current units; the icon shows it
            // with the decimals chosen by Util.getFormatStringForDecimalFloat for one digit.
            float distanceConverted = Unit.convertMetersToCurrentDistanceUnits(distance, 10000.0f);
            String title = Unit.formatDistance(distanceConverted, 10000.0, true, true);

            String snippet = "";

            // With time data the snippet gets the elapsed time and the clock time at this
            // distance, both interpolated between the two bracketing points.
            if (hasTimeData()) {
                ArrayList<TrackPoint> prevNextPoints = getPrevNextTrackPointsByDistanceFromStart(distance);
                if (prevNextPoints.size() > 1) {
                    TrackPoint prevPoint = prevNextPoints.get(0);
                    TrackPoint nextPoint = prevNextPoints.get(1);

                    // Fraction of the way from the previous to the next point. Example: previous
                    // at 1,000 m with 300 from start, next at 1,200 m with 360; a marker at 1,100
                    // m gives 0.5 and an elapsed value of 330.
                    float tDistanceFraction = (distance - prevPoint.mDistanceFromStart) / (nextPoint.mDistanceFromStart - prevPoint.mDistanceFromStart);
                    float tDuration = prevPoint.mTimeFromStart + (nextPoint.mTimeFromStart - prevPoint.mTimeFromStart) * tDistanceFraction;
                    String durationString = "";
                    // A zero elapsed value, as at untimed points, leaves the duration part empty
                    // rather than showing a zero duration.
                    if (tDuration != 0)
                        durationString = Unit.formatDuration(tDuration);

                    // Clock time interpolated the same way from the points' mTime. A zero result
                    // leaves only the duration string; when both exist a '<br/>' separates them.
                    long duration = prevPoint.mTime + (long) ((nextPoint.mTime - prevPoint.mTime) * tDistanceFraction);
                    if (duration != 0)
                        snippet = durationString + (durationString.equals("") ? "" : "<br/>") + Unit.formatTime(activity, duration, latLng, true, true, true);
                    else
                        snippet = durationString;
                }
            }

            MarkerOptionsWrapper options = new MarkerOptionsWrapper();
            options.setTitle(title);
            options.setSnippet(snippet);
            options.setPosition(latLng);
            options.setAnchor(0.5f, 0.5f);
            options.setZIndex(ZINDEX_DISTANCE_MARKER);
            options.setVisible(false);
            options.setIcon(MapMarker.getDistanceMarkerBitmap(String.format(Util.getFormatStringForDecimalFloat(distanceConverted, 1), distanceConverted)));
            // A null icon means no marker is added for this distance, but the distance is still
            // recorded below.
            if (options.getIcon() != null) {
                int markerId = mapWrapper.addMarker(options);
                mDistanceMarkers.add(markerId);
            }

            mLastDistanceMarkerDistance = distance;
        }
    }

    /**
     * Three-way colour choice. shouldUseSuperColor hands over to the TrackBase colour. Otherwise
     * mColor is used only when mCustomColor is set and either the app's custom-colour setting is
     * on or isTrackbookTrack() is true; every other case takes the app palette colour for
     * TRACK_ROUTE at the element index.
     */
    private int getColor(TracksFile tracksFile, GlobalTracksFilesIndex tracksFileIndex)
    {
        if (shouldUseSuperColor(tracksFile))
        {
            return super.getColor(tracksFileIndex);
        }
        else if ((!AppSettings.getInstance().mTrackCustomColor && !isTrackbookTrack()) || !mCustomColor)
        {
            return AppSettings.getInstance().getTrackColor(TrackColorType.TRACK_ROUTE, tracksFileIndex.mElementIndex);
        }
        else
        {
            return mColor;
        }
    }

    public static String getTrackDataName(ContextThemeWrapper context, int trackData)
    {
        Resources resources = context.getResources();

        String trackDataValues[] = resources.getStringArray(R.array.track_data);

        // DATA_NONE stands for no track data, which is the last item of the array.
        int index = trackData == DATA_NONE ? trackDataValues.length - 1 : trackData;

        return trackDataValues[index];
    }

    /**
     * Fills the data kind's label template with the short name of the unit currently selected;
     * DATA_NONE and unknown indexes return null.
     */
    public static String getTrackDataGraphLabel(ContextThemeWrapper context, int trackData)
    {
        String label = null;

        switch (trackData)
        {
            case DATA_ELEVATION:
            {
                label = String.format(context.getString(R.string.graph_label_elevation), Unit.getInstance().getCurrentElevationUnitsShort());
                break;
            }
            case DATA_SPEED:
            {
                label = String.format(context.getString(R.string.graph_label_speed), Unit.getInstance().getCurrentSpeedUnitsShort());
                break;
            }
            case DATA_ELEVATION_CHANGE:
            {
                label = String.format(context.getString(R.string.graph_label_elevation_change), Unit.getInstance().getCurrentElevationChangeUnitsShort());
                break;
            }
            case DATA_SPEED_CHANGE:
            {
                label = String.format(context.getString(R.string.graph_label_speed_change), Unit.getInstance().getCurrentSpeedChangeUnitsShort());
                break;
            }
            case DATA_CADENCE:
            {
                label = String.format(context.getString(R.string.graph_label_cadence), Unit.getInstance().getCurrentCadenceUnitsShort());
                break;
            }
            case DATA_HEART_RATE:
            {
                label = String.format(context.getString(R.string.graph_label_heartrate), Unit.getInstance().getCurrentHeartrateUnitsShort());
                break;
            }
            case DATA_POWER:
            {
                label = String.format(context.getString(R.string.graph_label_power), Unit.getInstance().getCurrentPowerUnitsShort());
                break;
            }
            case DATA_TEMPERATURE:
            {
                label = String.format(context.getString(R.string.graph_label_temperature), Unit.getInstance().getCurrentTemperatureUnitsShort());
                break;
            }
        }

        return label;
    }

    /**
     * Indexes R.array.track_graph_x_axis by enum ordinal, so the array must list its names in
     * TrackGraphXAxis declaration order.
     */
    public static String getTrackGraphXAxisName(ContextThemeWrapper context, TrackGraphXAxis trackGraphXAxis)
    {
        Resources resources = context.getResources();

        String trackGraphXAxisNames[] = resources.getStringArray(R.array.track_graph_x_axis);

        return trackGraphXAxisNames[trackGraphXAxis.ordinal()];
    }

    /**
     * The cache file name is the hex SHA-256 of the file path, the track's element index and the
     * graph name concatenated as text, placed in the images cache directory. It returns null when
     * the track is not found in tracksFile or the name is empty, and tracksFile itself must not be
     * null. The same track's graphs and preview get distinct files because only the name part
     * differs.
     */
    private String getGraphOrPreviewCachePath(TracksFile tracksFile, String graphDataHash)
    {
        GlobalTracksFilesIndex tracksFileIndex = tracksFile.getTracksFileIndex(this);

        if (tracksFileIndex == null || graphDataHash.equals(""))
        {
            return null;
        }

        return DiskCache.getImagesCacheDir(MainApplication.getAppContext(), true) + File.separator +
                new String(Hex.encodeHex(DigestUtils.sha256(tracksFile.mFilePath + tracksFileIndex.mElementIndex + graphDataHash)));
    }

    /**
     * The callback runs only when a path exists and FileSystem.decodeImageFile returns data;
     * otherwise the in-memory graph and its recorded settings stay untouched.
     */
    private void loadGraphFromCache(TracksFile tracksFile, String graphDataHash, final SimpleCallbackParam<ByteArrayOutputStream> imageLoadedCallback)
    {
        String filePath = getGraphOrPreviewCachePath(tracksFile, graphDataHash);

        if (filePath != null)
        {
            ByteArrayOutputStream buffer = FileSystem.decodeImageFile(filePath);

            if (buffer != null)
            {
                imageLoadedCallback.call(buffer);
            }
        }
    }

    /**
     * Bisects on mDistanceFromStart for the two adjacent points around a distance. Example with
     * distances 0, 100, 250, 400 and target 300: middle index 1 moves left to 1, middle index 2
     * moves left to 2, and left and right are now adjacent, giving the points at 250 and 400.
     */
    private ArrayList<TrackPoint> getPrevNextTrackPointsByDistanceFromStart(float distanceFromStart)
    {
        ArrayList<TrackPoint> trackPoints = new ArrayList<TrackPoint>();

        if (mTrackPoints.size() > 0)
        {
            int leftIndex = 0;
            int rightIndex = mTrackPoints.size() - 1;
            int currentIndex;

            do
            {
                // Left moves up while the middle point is at or before the target, right moves
                // down while it is beyond; the loop ends when the two are adjacent.
                currentIndex = (leftIndex + rightIndex) / 2;

                if (mTrackPoints.get(currentIndex).mDistanceFromStart > distanceFromStart)
                {
                    rightIndex = currentIndex;
                }
                else
                {
                    leftIndex = currentIndex;
                }
            }
            while (leftIndex != rightIndex - 1);

            // A target before the first point yields the first two points and one past the last
            // yields the last two, so callers interpolating with the pair extrapolate beyond the
            // ends.
            trackPoints.add(mTrackPoints.get(leftIndex));
            trackPoints.add(mTrackPoints.get(rightIndex));
        }

        return trackPoints;
    }

    /**
     * Same bisection as the distance variant, on mTimeFromStart; returns an empty list for an
     * empty track.
     */
    private ArrayList<TrackPoint> getPrevNextTrackPointsByTimeFromStart(float timeFromStart)
    {
        ArrayList<TrackPoint> trackPoints = new ArrayList<TrackPoint>();

        if (mTrackPoints.size() > 0)
        {
            int leftIndex = 0;
            int rightIndex = mTrackPoints.size() - 1;
            int currentIndex;

            do
            {
                currentIndex = (leftIndex + rightIndex) / 2;

                if (mTrackPoints.get(currentIndex).mTimeFromStart > timeFromStart)
                {
                    rightIndex = currentIndex;
                }
                else
                {
                    leftIndex = currentIndex;
                }
            }
            while (leftIndex != rightIndex - 1);

            trackPoints.add(mTrackPoints.get(leftIndex));
            trackPoints.add(mTrackPoints.get(rightIndex));
        }

        return trackPoints;
    }

    /**
     * Segment i runs from segmentPoints[i] up to the next start, or to the end of the list for the
     * last segment. Example: starts 0, 4, 9 with 12 points give 4 to 8 for index 1 and 9 to 11 for
     * index 2. A negative index or bad bounds give an empty list.
     */
    public static List<TrackPoint> getSegmentTrackPoints(List<TrackPoint> trackPoints, List<Integer> segmentPoints, int segmentIndex)
    {
        if (segmentIndex >= 0)
        {
            int baseIndex = segmentPoints.get(segmentIndex);
            int topIndex = segmentIndex < segmentPoints.size() - 1 ? segmentPoints.get(segmentIndex + 1) : trackPoints.size();

            try
            {
                // subList is a view backed by trackPoints, so changes through the returned list
                // reach the track's own list.
                return trackPoints.subList(baseIndex, topIndex);
            }
            catch (IllegalArgumentException | IndexOutOfBoundsException e)
            {
                // NOP
            }
        }

        return new ArrayList<TrackPoint>();
    }

    /**
     * Direction arrows show only at zoom 11 or closer; a null camera position counts as too far
     * out.
     */
    public static boolean getDirectionMarkersZoomVisibility(MapWrapper mapWrapper)
    {
        CameraPosition cameraPosition = mapWrapper.getCameraPosition();

        if (cameraPosition != null && cameraPosition.zoom >= 11.0f)
        {
            return true;
        }

        return false;
    }

    public static void setGraphElevationSpeedWithSpeed(Track track, boolean graphElevationSpeedWithSpeed)
    {
        track.mGraphElevationSpeedWithSpeed = graphElevationSpeedWithSpeed;
    }

    public static void setGraphElevationChangeSpeedChangeWithSpeed(Track track, boolean graphElevationChangeSpeedChangeWithSpeed)
    {
        track.mGraphElevationChangeSpeedChangeWithSpeed = graphElevationChangeSpeedChangeWithSpeed;
    }

    public static void setGraphElevationSpeedXAxis(Track track, TrackGraphXAxis graphElevationSpeedXAxis)
    {
        track.mGraphElevationSpeedXAxis = graphElevationSpeedXAxis;
    }

    public static void setGraphElevationChangeSpeedChangeXAxis(Track track, TrackGraphXAxis graphElevationChangeSpeedChangeXAxis)
    {
        track.mGraphElevationChangeSpeedChangeXAxis = graphElevationChangeSpeedChangeXAxis;
    }

    public static void setGraphPowerTemperatureXAxis(Track track, TrackGraphXAxis graphPowerTemperatureXAxis)
    {
        track.mGraphPowerTemperatureXAxis = graphPowerTemperatureXAxis;
    }

    public static void setSpeedUnits(Track track, int speedUnits)
    {
        track.mSpeedUnits = speedUnits;
    }

    public static void setTemperatureUnits(Track track, int temperatureUnits)
    {
        track.mTemperatureUnits = temperatureUnits;
    }

    /**
     * Prepares the graph bitmap for the track data and properties.
     */
    private void generateGraph(android.graphics.Point graphSize, ContextThemeWrapper context, DataGenerateGraphCallbacks callbacks)
    {
        // Get the graphic temporary bitmap and delete it.
        if (callbacks.getGraph() != null)
        {
            // Clearing first means a failure in createBitmap below leaves the field null instead
            // of holding a graph drawn for older settings.
            callbacks.clearGraph();
        }

        // The bitmap is three quarters of the requested size.
        android.graphics.Point size = new android.graphics.Point(graphSize);
        // Example: a 1,920 x 1,080 screen passes 1,440 x 810; the createBitmap callbacks take the
        // larger side as width and divide by 2.6, giving 1,440 x 553.
        size.x = size.x * 3 / 4;
        size.y = size.y * 3 / 4;

        // Create the bitmap.
        Bitmap bitmap = callbacks.createBitmap(size);

        // Check the bitmap creation success and exit if not.
        if (bitmap == null)
        {
            return;
        }

        int graphWidth = bitmap.getWidth();
        int graphHeight = bitmap.getHeight();

        // Text size and margin scale with width: 1,440 px gives about 32.7 and 27.2 px.
        float textSize = graphWidth / 44.0f;
        float margin = graphWidth / 53.0f;
        float graphLeft;

        // Plot area keeps 10% margins right and bottom for labels and a top band one text line
        // plus the margin high for titles; at 1,440 x 553 the plot spans y 59.9 to 497.7.
        float graphRight = graphWidth - graphWidth * 0.1f;
        float graphTop = textSize + margin;
        float graphBottom = graphHeight - graphHeight * 0.1f;

        // Create canvas to draw in the bitmap.
        Canvas canvas = new Canvas(bitmap);

        // Create paint to draw on canvas.
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setTextSize(textSize);

        // Fill bitmap with a transparent color.
        paint.setAlpha(0);
        paint.setColor(Color.TRANSPARENT);

        canvas.drawRect(0, 0, graphWidth, graphHeight, paint);

        // Get the paint color according to the application theme.
        int defaultTextColor = AppSettings.getInstance().getColor(R.attr.default_text_primary);

        String xAxisString;

        // Time and duration axes apply only when the track has time data; otherwise the x axis
        // falls back to distance whatever the setting says.
        if (AppSettings.getInstance().mTrackGraphXAxis == TrackGraphXAxis.TIME && hasTimeData())
        {
            xAxisString = context.getString(R.string.graph_label_time);
        }
        else if (AppSettings.getInstance().mTrackGraphXAxis == TrackGraphXAxis.DURATION && hasTimeData())
        {
            xAxisString = context.getString(R.string.graph_label_duration);
        }
        else
        {
            xAxisString = String.format(context.getString(R.string.graph_label_length), Unit.getInstance().getCurrentDistanceUnitsShort(mLength));
        }

        float xAxisStringWidth = paint.measureText(xAxisString);

        // Draw the X axis description.
        paint.setColor(defaultTextColor);
        // graphLeft is borrowed here as the left edge of the centred x-axis title; it is reset to
        // the plot's left edge before the axes are drawn.
        graphLeft = graphWidth * 0.5f - xAxisStringWidth * 0.5f;
        canvas.drawText(xAxisString, graphLeft, paint.getTextSize(), paint);

        // Draw the left Y axis description - first data string.
        if (callbacks.hasFirstData())
        {
            String yAxisLeftString = callbacks.getFirstDataLabel(context);
            float yAxisLeftStringWidth = paint.measureText(yAxisLeftString);

            paint.setColor(callbacks.getFirstDataColorLoss());
            // The left y title sits just left of the centred x title, drawn in the first curve's
            // loss colour.
            canvas.drawText(yAxisLeftString, graphLeft - yAxisLeftStringWidth - margin, paint.getTextSize(), paint);
        }

        // Draw the right Y axis description - second data string.
        if (callbacks.hasSecondData())
        {
            String yAxisRightString = callbacks.getSecondDataLabel(context);
            float yAxisRightStringWidth = paint.measureText(yAxisRightString);

            paint.setColor(callbacks.getSecondDataColorLoss());
            // The right y title sits just right of the x title, in the second curve's loss colour.
            canvas.drawText(yAxisRightString, graphLeft + xAxisStringWidth + margin, paint.getTextSize(), paint);
        }

        // Draw left Y axis, right Y axis and X axis.
        paint.setColor(defaultTextColor);
        // From here on graphLeft and graphRight are the plot edges, 10% in from each side; at
        // 1,440 px they are 144 and 1,296.
        graphLeft = graphWidth * 0.1f;
        canvas.drawLine(graphLeft, graphTop, graphLeft, graphBottom, paint);

        graphRight = graphWidth - graphLeft;
        canvas.drawLine(graphRight, graphTop, graphRight, graphBottom, paint);
        canvas.drawLine(graphLeft, graphBottom, graphRight, graphBottom, paint);

        // The horizontal axis - time/length values
        String timeOrDistanceString;
        if (TrackGraphXAxis.isTime(AppSettings.getInstance().mTrackGraphXAxis) && hasTimeData())
        {
            // Eight vertical grid lines by default, six when clock times are shown in 12-hour
            // format.
            int stepsCount = 8;

            // Without any timed point no time grid lines or labels are drawn at all.
            if (getStartTimePoint() != null)
            {
                if (AppSettings.getInstance().mTrackGraphXAxis == TrackGraphXAxis.TIME && !AppSettings.getInstance().mHour24Format)
                {
                    stepsCount = 6;
                }

                float xStepTime = mDuration / stepsCount;
                float xStep = (graphRight - graphLeft) / stepsCount;

                for (int i = 1; i < stepsCount; i++)
                {
                    paint.setColor(Color.GRAY);
                    canvas.drawLine(graphLeft + xStep * i, graphTop, graphLeft + xStep * i, graphBottom, paint);
                    paint.setColor(defaultTextColor);
                    if (AppSettings.getInstance().mTrackGraphXAxis == TrackGraphXAxis.TIME)
                    {
                        // Clock labels add the step offset times 1000 to mStartTimeMillis, so here
                        // mDuration is treated as seconds and mTime as milliseconds; the
                        // interpolated position at that time is passed to Unit.formatTime as well.
                        timeOrDistanceString = Unit.formatTime(context, (long) (1000 * (xStepTime * i)) + mStartTimeMillis, getLatLngByTimeFromStart(xStepTime * i), false, true, false);
                    }
                    else
                    {
                        timeOrDistanceString = Unit.formatDuration(xStepTime * i, false);
                    }

                    // Each label is centred under its grid line, one text line plus 6 px below the
                    // x axis.
                    canvas.drawText(timeOrDistanceString, graphLeft + xStep * i - paint.measureText(timeOrDistanceString) * 0.5f, graphBottom + paint.getTextSize() + 6.0f, paint);
                }
            }
        }
        else
        {
            int stepsCount = 8;

            // Labels show the step length in current units; the matching metre value goes along to
            // Unit.formatDistance.
            float length = getLengthCurrentDistanceUnit();
            float xStepLength = length / stepsCount;
            float xStepDistance = mLength / stepsCount;
            float xStep = (graphRight - graphLeft) / stepsCount;
            String xStepLengthFormat = "%.0f";

            // Decimals grow as steps shrink: a 5 km track has steps of 0.625 and gets '%.1f',
            // while 0.05 km gives steps of 0.00625 and '%.3f'.
            if (xStepLength < 0.01f)
            {
                xStepLengthFormat = "%.3f";
            }
            else if (xStepLength < 0.1f)
            {
                xStepLengthFormat = "%.2f";
            }
            else if (xStepLength < 1.0f)
            {
                xStepLengthFormat = "%.1f";
            }

            for (int i = 1; i < stepsCount; i++)
            {
                paint.setColor(Color.GRAY);
                canvas.drawLine(graphLeft + xStep * i, graphTop, graphLeft + xStep * i, graphBottom, paint);
                paint.setColor(defaultTextColor);
                timeOrDistanceString = Unit.formatDistance(xStepLength * i, xStepDistance * i, false, xStepLengthFormat);
                canvas.drawText(timeOrDistanceString, graphLeft + xStep * i - paint.measureText(timeOrDistanceString) * 0.5f, graphBottom + paint.getTextSize() + 6.0f, paint);
            }
        }

        // Horizontal value steps.
        float yStep = (graphBottom - graphTop) / 4.0f;

        // Three horizontal grid lines split the plot height into four equal bands; the value
        // labels below sit on the same five levels.
        for (int i = 1; i < 4; i++)
        {
            paint.setColor(Color.GRAY);
            canvas.drawLine(graphLeft, graphBottom - yStep * i, graphRight, graphBottom - yStep * i, paint);
        }

        // For each data variant create two vertical axes (left for first data, right for second data).
        if (callbacks.hasFirstData())
        {
            // First axe for first data.
            float yAxisFirstLeft = graphLeft / 2.0f;
            // The first curve's value labels are centred in the left margin, at graphLeft / 2.
            paint.setColor(callbacks.getFirstDataColorLoss());

            // Labels use values in current units (true), while the curve itself is scaled from
            // stored raw values (false) further down; the label step is a quarter of the range.
            float yAxisFirstStep = callbacks.getFirstDataDifference(true) / 4.0f;
            float yAxisFirstMin = callbacks.getFirstDataMin(true);
            float yAxisFirstMax = callbacks.getFirstDataMax(true);
            String yAxisFirstStepFormat = "%.0f";

            if (yAxisFirstStep < 0.01f)
            {
                yAxisFirstStepFormat = "%.3f";
            }
            else if (yAxisFirstStep < 0.1f)
            {
                yAxisFirstStepFormat = "%.2f";
            }
            else if (yAxisFirstStep < 1.0f)
            {
                yAxisFirstStepFormat = "%.1f";
            }

            // A flat series has a step of 0, which the tests above would give three decimals; one
            // decimal is used instead.
            if (yAxisFirstStep == 0.0f)
            {
                yAxisFirstStepFormat = "%.1f";
            }

            timeOrDistanceString = callbacks.formatFirstData(yAxisFirstMin, false, yAxisFirstStepFormat);
            // Each label is shifted down by half a text size so its middle sits on its grid level:
            // minimum at the bottom, maximum at the top, the steps between.
            canvas.drawText(timeOrDistanceString, yAxisFirstLeft - paint.measureText(timeOrDistanceString) / 2.0f, graphBottom + paint.getTextSize() / 2.0f, paint);
            timeOrDistanceString = callbacks.formatFirstData(yAxisFirstMax, false, yAxisFirstStepFormat);
            canvas.drawText(timeOrDistanceString, yAxisFirstLeft - paint.measureText(timeOrDistanceString) / 2.0f, graphTop + paint.getTextSize() / 2.0f, paint);

            for (int i = 1; i < 4; i++)
            {
                paint.setColor(callbacks.getFirstDataColorLoss());
                timeOrDistanceString = callbacks.formatFirstData(yAxisFirstMin + yAxisFirstStep * i, false, yAxisFirstStepFormat);
                canvas.drawText(timeOrDistanceString, yAxisFirstLeft - paint.measureText(timeOrDistanceString) / 2.0f, graphBottom - yStep * i + paint.getTextSize() / 2.0f, paint);
            }
        }

        if (callbacks.hasSecondData())
        {
            // Second axe for second data.
            float yAxisSecondRight = graphRight + (graphWidth - graphRight) / 2.0f;
            // The second curve's value labels are centred in the right margin between graphRight
            // and the bitmap edge.
            paint.setColor(callbacks.getSecondDataColorLoss());

            float yAxisSecondStep = callbacks.getSecondDataDifference(true) / 4.0f;
            float yAxisSecondMin = callbacks.getSecondDataMin(true);
            float yAxisSecondMax = callbacks.getSecondDataMax(true);
            String yAxisSecondStepFormat = "%.0f";

            if (yAxisSecondStep < 0.01f)
            {
                yAxisSecondStepFormat = "%.3f";
            }
            else if (yAxisSecondStep < 0.1f)
            {
                yAxisSecondStepFormat = "%.2f";
            }
            else if (yAxisSecondStep < 1.0f)
            {
                yAxisSecondStepFormat = "%.1f";
            }

            if (yAxisSecondStep == 0.0f)
            {
                yAxisSecondStepFormat = "%.1f";
            }

            timeOrDistanceString = callbacks.formatSecondData(yAxisSecondMin, false, yAxisSecondStepFormat);
            canvas.drawText(timeOrDistanceString, yAxisSecondRight - paint.measureText(timeOrDistanceString) / 2.0f, graphBottom + paint.getTextSize() / 2.0f, paint);
            timeOrDistanceString = callbacks.formatSecondData(yAxisSecondMax, false, yAxisSecondStepFormat);
            canvas.drawText(timeOrDistanceString, yAxisSecondRight - paint.measureText(timeOrDistanceString) / 2.0f, graphTop + paint.getTextSize() / 2.0f, paint);

            for (int i = 1; i < 4; i++)
            {
                paint.setColor(callbacks.getSecondDataColorLoss());
                timeOrDistanceString = callbacks.formatSecondData(yAxisSecondMin + yAxisSecondStep * i, false, yAxisSecondStepFormat);
                canvas.drawText(timeOrDistanceString, yAxisSecondRight - paint.measureText(timeOrDistanceString) / 2.0f, graphBottom - yStep * i + paint.getTextSize() / 2.0f, paint);
            }
        }

        // Draw actual data graph.
        float x, y, yPrev;
        // Minimum of the curve being drawn, reset for each curve, in raw stored units.
        float dataMin = 0.0f;
        float lengthOrTimeScale = 0.0f;
        // Every track point is drawn.
        float dataStep = 1.0f;
        float time = 0.0f;

        // Same rule as the axis labels: time-based x positions only for a time setting on a track
        // with time data.
        boolean isTimeXAxis = TrackGraphXAxis.isTime(AppSettings.getInstance().mTrackGraphXAxis) && hasTimeData();

        if (isTimeXAxis)
        {
            // Pixels per time unit or per metre. Example: a 1,152 px plot over 12,000 m gives
            // 0.096 px per metre.
            lengthOrTimeScale = (graphRight - graphLeft) / mDuration;
        }
        else
        {
            lengthOrTimeScale = (graphRight - graphLeft) / mLength;
        }

        // The second curve is drawn first so the first curve, drawn afterwards with a slightly
        // thicker stroke, ends up on top.
        if (callbacks.hasSecondData())
        {
            paint.setColor(callbacks.getSecondDataColorLoss());
            paint.setStrokeWidth(2.0f);

            int gainColor = callbacks.getSecondDataColorGain();
            int lossColor = callbacks.getSecondDataColorLoss();
            // Example: values from 100 to 300 over a 437.8 px tall plot give a scale of about
            // 2.19, so a value of 200 lands about 219 px above the bottom.
            float scale = (graphBottom - graphTop) / callbacks.getSecondDataDifference(false);
            dataMin = callbacks.getSecondDataMin(false);
            float data;

            // The starting value is clamped to the minimum so the first segment never starts below
            // the x axis.
            if (callbacks.getSecondData(0) > dataMin)
            {
                data = callbacks.getSecondData(0);
            }
            else
            {
                data = dataMin;
            }

            yPrev = graphBottom - (data - dataMin) * scale;
            // When minimum equals maximum the scale above divides by zero, so such a flat curve is
            // drawn along the vertical middle of the plot instead.
            boolean equal = (callbacks.getSecondDataMin(false) == callbacks.getSecondDataMax(false));
            float xPrev = graphLeft;
            float dataStepAddition = 0.0f;

            for (int i = 1; i < mTrackPoints.size(); i++)
            {
                data = callbacks.getSecondData(i);

                // Values of the step are averaged by their reciprocals.
                dataStepAddition += 1 / data;

                // With dataStep fixed at 1 every point is taken, and 1 / (1 / data) gives back the
                // point's own value.
                if (i % dataStep == 0)
                {
                    if (equal)
                    {
                        y = (graphTop + graphBottom) / 2.0f;
                    }
                    else
                    {
                        data = 1 / dataStepAddition;
                        if (data >= dataMin)
                        {
                            y = graphBottom - (data - dataMin) * scale;
                        }
                        else
                        {
                            // Values below the minimum are pinned to the x axis.
                            y = graphBottom;
                        }
                        dataStepAddition = 0;
                    }

                    if (isTimeXAxis)
                    {
                        // On a time axis, points with a time from start of 0 or less are skipped
                        // and do not become the previous point.
                        if (mTrackPoints.get(i).mTimeFromStart <= 0.0f)
                        {
                            continue;
                        }

                        time = mTrackPoints.get(i).mTimeFromStart;
                        x = graphLeft + time * lengthOrTimeScale;
                    }
                    else
                    {
                        x = graphLeft + mTrackPoints.get(i).mDistanceFromStart * lengthOrTimeScale;
                    }

                    // A smaller y is higher on screen, so a rising value takes the gain colour and
                    // a falling or level one the loss colour; only the elevation and elevation
                    // change graphs give the two different colours.
                    if (y < yPrev)
                    {
                        paint.setColor(gainColor);
                    }
                    else
                    {
                        paint.setColor(lossColor);
                    }

                    // A segment is drawn only when both ends lie inside the bitmap; the previous
                    // point moves on either way.
                    if (xPrev >= 0 && xPrev <= graphWidth && yPrev >= 0 && yPrev <= graphHeight && x >= 0 && x <= graphWidth && y >= 0 && y <= graphHeight)
                    {
                        canvas.drawLine(xPrev, yPrev, x, y, paint);
                    }

                    yPrev = y;
                    xPrev = x;
                }
            }
        }

        // Same drawing steps for the first curve, with a 2.5 px stroke.
        if (callbacks.hasFirstData())
        {
            paint.setColor(callbacks.getFirstDataColorLoss());
            paint.setStrokeWidth(2.5f);

            int gainColor = callbacks.getFirstDataColorGain();
            int lossColor = callbacks.getFirstDataColorLoss();
            float scale = (graphBottom - graphTop) / callbacks.getFirstDataDifference(false);
            dataMin = callbacks.getFirstDataMin(false);
            float data;

            if (callbacks.getFirstData(0) > dataMin)
            {
                data = callbacks.getFirstData(0);
            }
            else
            {
                data = dataMin;
            }

            yPrev = graphBottom - (data - dataMin) * scale;
            boolean equal = (callbacks.getFirstDataMin(false) == callbacks.getFirstDataMax(false));
            float xPrev = graphLeft;
            float dataStepAddition = 0.0f;

            for (int i = 1; i < mTrackPoints.size(); i++)
            {
                data = callbacks.getFirstData(i);

                // Values of the step are averaged by their reciprocals.
                dataStepAddition += 1 / data;

                if (i % dataStep == 0)
                {
                    if (equal)
                    {
                        y = (graphTop + graphBottom) / 2.0f;
                    }
                    else
                    {
                        data = 1 / dataStepAddition;
                        if (data >= dataMin)
                        {
                            y = graphBottom - (data - dataMin) * scale;
                        }
                        else
                        {
                            y = graphBottom;
                        }
                        dataStepAddition = 0;
                    }

                    if (isTimeXAxis)
                    {
                        if (mTrackPoints.get(i).mTimeFromStart <= 0.0f)
                        {
                            continue;
                        }

                        time = mTrackPoints.get(i).mTimeFromStart;
                        x = graphLeft + time * lengthOrTimeScale;
                    }
                    else
                    {
                        x = graphLeft + mTrackPoints.get(i).mDistanceFromStart * lengthOrTimeScale;
                    }

                    if (y < yPrev)
                    {
                        paint.setColor(gainColor);
                    }
                    else
                    {
                        paint.setColor(lossColor);
                    }

                    if (xPrev >= 0 && xPrev <= graphWidth && yPrev >= 0 && yPrev <= graphHeight && x >= 0 && x <= graphWidth && y >= 0 && y <= graphHeight)
                    {
                        canvas.drawLine(xPrev, yPrev, x, y, paint);
                    }

                    yPrev = y;
                    xPrev = x;
                }
            }
        }

        // The callback stores the bitmap as PNG bytes and records the settings it was drawn with,
        // which the *NeedsReload checks compare later.
        callbacks.saveBitmap(bitmap);
    }

    /**
     * Callbacks for smoothDataGauss: init resets the kind's statistics before smoothing, and
     * recalculateDataMinMax receives each smoothed value with the one before it, NaN for the first
     * point.
     */
    public interface DataCallbacks extends AccessDataCallbacks {
        void init();
        void recalculateDataMinMax(float value, float previousValue);
    }

    /**
     * Picks the in-memory PNG for a graph name, decodes it and writes it again as PNG to the
     * hashed cache path. Unknown names, a null file or graph, a missing path or a failed decode
     * write nothing.
     */
    private void saveGraphToCache(TracksFile tracksFile, String group) {
        ByteArrayOutputStream outputStream = null;

        if (group.equals("GRAPH_ELEVATION_SPEED")) {
            outputStream = mGraphElevationSpeed;
        } else if (group.equals("GRAPH_ELEVATION_CHANGE_SPEED_CHANGE")) {
            outputStream = mGraphElevationChangeSpeedChange;
        } else if (group.equals("GRAPH_CADENCE_HEARTRATE")) {
            outputStream = mGraphCadenceHeartrate;
        } else if (group.equals("GRAPH_POWER_TEMPERATURE")) {
            outputStream = mGraphPowerTemperature;
        }

        if (tracksFile != null && outputStream != null) {
            String cachePath = getGraphOrPreviewCachePath(tracksFile, group);

            if (cachePath != null) {
                Bitmap bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(outputStream.toByteArray()));
                if (bitmap != null) {
                    FileSystem.saveBitmapToFile(bitmap, cachePath, Bitmap.CompressFormat.PNG);
                    // recycle frees this temporary bitmap's pixel memory at once; the PNG bytes in
                    // memory stay intact.
                    bitmap.recycle();
                }
            }
        }
    }

    /**
     * Smooths cadence in place and rebuilds its minimum and maximum; only positive smoothed values
     * can raise the maximum.
     */
    private void smoothCadence(int smoothsPercentage) {
        // Copying data
        final ArrayList<Float> data = new ArrayList<>();
        // The kernel reads from this copy, not from the points, so values already smoothed do not
        // feed into the windows of later points.
        for (int i = 0; i < mTrackPoints.size(); i++) {
            data.add(mTrackPoints.get(i).mCadence);
        }
        // Smoothing
        smoothDataGauss(smoothsPercentage, new DataCallbacks() {
            @Override
            public void init() {
                mCadenceMin = Float.MAX_VALUE;
                mCadenceMax = 0f;
            }

            @Override
            public float getData(int index) {
                return data.get(index);
            }

            @Override
            public void setData(int index, float value) {
                mTrackPoints.get(index).mCadence = value;
            }

            @Override
            public int getDataSize() {
                return mTrackPoints.size();
            }

            @Override
            public void recalculateDataMinMax(float value, float previousValue) {
                if (value < mCadenceMin) {
                    mCadenceMin = value;
                }
                if (value > 0f && value > mCadenceMax) {
                    mCadenceMax = value;
                }
            }
        });
    }

    private void smoothData(int smoothsPercentage, DataCallbacks callbacks) {
        // Trivial exception
        if (smoothsPercentage < 1) {
            return;
        }

        // Data smoothness count
        int count = 2 * smoothsPercentage + 1;

        // When there are more than 2 but fewer than 'count' points in track
        if (mTrackPoints.size() > 2 && mTrackPoints.size() < count) {
            // Automatically changing smoothsPercentage
            count = (mTrackPoints.size() % 2 == 0) ? mTrackPoints.size() - 1 : mTrackPoints.size();
            smoothsPercentage = count / 2;
        } else if (mTrackPoints.size() <= 2) {
            return;
        }

        //+++ Smoothing data
        callbacks.init();

        // Data
        float value;

        // Indexes
        int index = 0;

        // Previous smoothed value, passed on for min/max recalculation
        float previousSmoothValue = Float.NaN;
        // The last smoothed value at the start or end of the data
        float avgSmoothValue = Float.NaN;

        // Number of smoothed points and sum of their values, used to
        // calculate avgSmoothValue depending on amount of points in track and smoothsPercentage
        int cnt = 0;
        float sum = 0;

        //+++ Handling the inner data
        // Preparing of sum for the moving average
        for (int i = 0; i < count - 1; i++) {
            if (i < mTrackPoints.size()) {
                sum += callbacks.getData(i);
            }
        }

        float coef = (1f / (float)(count));

        // Smoothing the inner data
        for (int i = smoothsPercentage; i < mTrackPoints.size() - smoothsPercentage; i++) {
            sum += callbacks.getData(i + smoothsPercentage);

            value = sum * coef;
            callbacks.setData(i, value);

            sum -= callbacks.getData(i - smoothsPercentage);

            callbacks.recalculateDataMinMax(value, previousSmoothValue);

            previousSmoothValue = value;
        }
        //--------------------------------------------------------------

        //+++ Handling the data at the start (from 0 to smoothsPercentage-1 points)
        // Preparing of sum for calculation avgSmoothValue
        sum = 0;
        cnt = 0;
        for (int i = 0; i < smoothsPercentage - 1; i++) {
            if (i < mTrackPoints.size()) {
                sum += callbacks.getData(i);
                cnt++;
            }
        }
        // Calculation avgSmoothValue for each of the first points
        previousSmoothValue = Float.NaN;
        index = 0;
        while (index < smoothsPercentage) {
            if (index + smoothsPercentage < mTrackPoints.size()) {
                sum += callbacks.getData(index + smoothsPercentage);
                cnt++;
            }

            avgSmoothValue = sum / cnt;

            callbacks.setData(index, avgSmoothValue);

            callbacks.recalculateDataMinMax(avgSmoothValue, previousSmoothValue);

            previousSmoothValue = avgSmoothValue;

            index++;
        }
        // Handling the data at the end (the last smoothsPercentage points)
        if (mTrackPoints.size() - smoothsPercentage > smoothsPercentage) {
            // Preparing of sum for calculation avgSmoothValue
            sum = 0;
            cnt = 0;
            for (int i = mTrackPoints.size() - count; i < mTrackPoints.size() - 1; i++) {
                if (i >= 0) {
                    sum += callbacks.getData(i);
                    cnt++;
                }
            }
            // Smoothing the data
            previousSmoothValue = Float.NaN;
            index = mTrackPoints.size() - smoothsPercentage;
            while (index < mTrackPoints.size()) {
                avgSmoothValue = sum / cnt;

                callbacks.setData(index, avgSmoothValue);

                if (index - smoothsPercentage >= 0) {
                    sum -= callbacks.getData(index - smoothsPercentage);
                    cnt--;
                }

                callbacks.recalculateDataMinMax(avgSmoothValue, previousSmoothValue);

                previousSmoothValue = avgSmoothValue;

                index++;
            }
        }
        //--------------------------------------------------------------
    }

    /**
     * Replaces each value by a Gaussian-weighted average over a window of 2 * smoothsPercentage +
     * 1 neighbours. At the ends, positions outside the data are dropped and the remaining weights
     * renormalised.
     */
    private void smoothDataGauss(int smoothsPercentage, DataCallbacks callbacks) {
        // Trivial exception
        if (smoothsPercentage < 1) {
            return;
        }

        // Data smoothness count
        int count = 2 * smoothsPercentage + 1;

        // When there are more than 2 but fewer than 'count' points in track
        if (callbacks.getDataSize() > 2 && callbacks.getDataSize() < count) {
            // Automatically changing smoothsPercentage
            count = (callbacks.getDataSize() % 2 == 0) ? callbacks.getDataSize() - 1 : callbacks.getDataSize();
            // Example: smoothsPercentage 5 gives a window of 11; with only 8 points the window
            // shrinks to the largest odd size, 7, and the radius to 3.
            smoothsPercentage = count / 2;
        } else if (callbacks.getDataSize() <= 2) {
            // Two points or fewer are left alone and init is not called, so their statistics keep
            // their earlier values.
            return;
        }

        //+++ Smoothing data
        callbacks.init();

        // Values
        float value;
        float data;

        // count / 4 is integer division before the float assignment: a window of 11 gives sigma 2,
        // and a window of 3 gives 0, which is replaced by the window size.
        float sigma = count / 4; // Standard deviation
        if (!(sigma > 0)) {
            sigma = count;
        }
        // One weight per window position; offset j maps to index j + smoothsPercentage, so offsets
        // -r to r cover indexes 0 to count - 1.
        float weights[] = Util.computeGauss1D(count, sigma);

        // Previous smoothed value
        float previousSmoothValue = Float.NaN;

        for (int i = 0; i < mTrackPoints.size(); i++) {
            value = 0f;
            float weightSum = 0f;

            // Near the ends only existing neighbours contribute. Example: at index 0 only offsets
            // 0 to r are summed, and dividing by their weight sum keeps the result a true average.
            for (int j = - smoothsPercentage; j <= smoothsPercentage; j++) {
                if (i + j >= 0 && i + j < mTrackPoints.size()) {
                    data = callbacks.getData(i + j);
                    value += data * weights[j + smoothsPercentage];
                    weightSum += weights[j + smoothsPercentage];
                }
            }

            value /= weightSum;

            callbacks.setData(i, value);

            // Statistics are rebuilt point by point from the new values; previousSmoothValue lets
            // elevation sum gain and loss in one pass.
            callbacks.recalculateDataMinMax(value, previousSmoothValue);

            previousSmoothValue = value;
        }
    }

    /**
     * Besides the extremes, smoothing elevation rebuilds gain, loss and difference, since the step
     * sizes between points change.
     */
    private void smoothElevation(int smoothsPercentage) {
        // Copying data
        final ArrayList<Float> data = new ArrayList<>();
        for (int i = 0; i < mTrackPoints.size(); i++) {
            data.add(mTrackPoints.get(i).mElevation);
        }
        // Smoothing
        smoothDataGauss(smoothsPercentage, new DataCallbacks() {
            @Override
            public void init() {
                mElevationGain = 0f;
                mElevationLoss = 0f;
                mElevationMin = Float.MAX_VALUE;
                mElevationMax = -Float.MAX_VALUE;
                mElevationDifference = 0f;
            }

            @Override
            public float getData(int index) {
                return data.get(index);
            }

            @Override
            public void setData(int index, float value) {
                mTrackPoints.get(index).mElevation = value;
            }

            @Override
            public int getDataSize() {
                return mTrackPoints.size();
            }

            @Override
            public void recalculateDataMinMax(float value, float previousValue) {
                // Difference between current and the previous value of data
                float diff = value - previousValue;
                // For the first point previousValue is NaN, so diff is NaN and neither test
                // passes; summing starts at the second point. Loss adds negative steps and stays
                // at or below 0.
                if (diff > 0)
                    mElevationGain += diff;
                if (diff < 0)
                    mElevationLoss += diff;

                if (value < mElevationMin) {
                    mElevationMin = value;
                }
                if (value > mElevationMax) {
                    mElevationMax = value;
                }
            }
        });

        // init reset the difference to 0, so it is recomputed from the new extremes.
        mElevationDifference = mElevationMax - mElevationMin;
    }

    /**
     * Smooths elevation change in place; init resets both extremes to their starting values, so
     * they come only from the smoothed series.
     */
    private void smoothElevationChange(int smoothsPercentage) {
        // Copying data
        final ArrayList<Float> data = new ArrayList<>();
        for (int i = 0; i < mTrackPoints.size(); i++) {
            data.add(mTrackPoints.get(i).mElevationChange);
        }
        // Smoothing
        smoothDataGauss(smoothsPercentage, new DataCallbacks() {
            @Override
            public void init() {
                mElevationChangeMin = Float.MAX_VALUE;
                mElevationChangeMax = -Float.MAX_VALUE;
            }

            @Override
            public float getData(int index) {
                return data.get(index);
            }

            @Override
            public void setData(int index, float value) {
                mTrackPoints.get(index).mElevationChange = value;
            }

            @Override
            public int getDataSize() {
                return mTrackPoints.size();
            }

            @Override
            public void recalculateDataMinMax(float value, float previousValue) {
                if (value < mElevationChangeMin) {
                    mElevationChangeMin = value;
                }
                if (value > mElevationChangeMax) {
                    mElevationChangeMax = value;
                }
            }
        });
    }

    /**
     * Smooths heart rate in place; the minimum follows every value, while only positive values can
     * raise the maximum.
     */
    private void smoothHeartRate(int smoothsPercentage) {
        // Copying data
        final ArrayList<Float> data = new ArrayList<>();
        for (int i = 0; i < mTrackPoints.size(); i++) {
            data.add(mTrackPoints.get(i).mHeartRate);
        }
        // Smoothing
        smoothDataGauss(smoothsPercentage, new DataCallbacks() {
            @Override
            public void init() {
                mHeartRateMin = Float.MAX_VALUE;
                mHeartRateMax = 0f;
            }

            @Override
            public float getData(int index) {
                return data.get(index);
            }

            @Override
            public void setData(int index, float value) {
                mTrackPoints.get(index).mHeartRate = value;
            }

            @Override
            public int getDataSize() {
                return mTrackPoints.size();
            }

            @Override
            public void recalculateDataMinMax(float value, float previousValue) {
                if (value < mHeartRateMin) {
                    mHeartRateMin = value;
                }
                if (value > 0f && value > mHeartRateMax) {
                    mHeartRateMax = value;
                }
            }
        });
    }

    /**
     * Smooths power in place with the same rule: any value can lower the minimum, only positive
     * ones raise the maximum.
     */
    private void smoothPower(int smoothsPercentage) {
        // Copying data
        final ArrayList<Float> data = new ArrayList<>();
        for (int i = 0; i < mTrackPoints.size(); i++) {
            data.add(mTrackPoints.get(i).mPower);
        }
        // Smoothing
        smoothDataGauss(smoothsPercentage, new DataCallbacks() {
            @Override
            public void init() {
                mPowerMin = Float.MAX_VALUE;
                mPowerMax = 0f;
            }

            @Override
            public float getData(int index) {
                return data.get(index);
            }

            @Override
            public void setData(int index, float value) {
                mTrackPoints.get(index).mPower = value;
            }

            @Override
            public int getDataSize() {
                return mTrackPoints.size();
            }

            @Override
            public void recalculateDataMinMax(float value, float previousValue) {
                if (value < mPowerMin) {
                    mPowerMin = value;
                }
                if (value > 0f && value > mPowerMax) {
                    mPowerMax = value;
                }
            }
        });
    }

    /**
     * Smooths speed in place; only positive values raise mSpeedMax, which hasData also uses as the
     * presence test for speed.
     */
    private void smoothSpeed(int smoothsPercentage) {
        // Copying data
        final ArrayList<Float> data = new ArrayList<>();
        for (int i = 0; i < mTrackPoints.size(); i++) {
            data.add(mTrackPoints.get(i).mSpeed);
        }
        // Smoothing
        smoothDataGauss(smoothsPercentage, new DataCallbacks() {
            @Override
            public void init() {
                mSpeedMin = Float.MAX_VALUE;
                mSpeedMax = 0f;
            }

            @Override
            public float getData(int index) {
                return data.get(index);
            }

            @Override
            public void setData(int index, float value) {
                mTrackPoints.get(index).mSpeed = value;
            }

            @Override
            public int getDataSize() {
                return mTrackPoints.size();
            }

            @Override
            public void recalculateDataMinMax(float value, float previousValue) {
                if (value < mSpeedMin) {
                    mSpeedMin = value;
                }
                if (value > 0f && value > mSpeedMax) {
                    mSpeedMax = value;
                }
            }
        });
    }

    /**
     * Smooths speed change in place; both extremes follow every value, since accelerations can be
     * negative.
     */
    private void smoothSpeedChange(int smoothsPercentage) {
        // Copying data
        final ArrayList<Float> data = new ArrayList<>();
        for (int i = 0; i < mTrackPoints.size(); i++) {
            data.add(mTrackPoints.get(i).mSpeedChange);
        }
        // Smoothing
        smoothDataGauss(smoothsPercentage, new DataCallbacks() {
            @Override
            public void init() {
                mSpeedChangeMin = Float.MAX_VALUE;
                mSpeedChangeMax = -Float.MAX_VALUE;
            }

            @Override
            public float getData(int index) {
                return data.get(index);
            }

            @Override
            public void setData(int index, float value) {
                mTrackPoints.get(index).mSpeedChange = value;
            }

            @Override
            public int getDataSize() {
                return mTrackPoints.size();
            }

            @Override
            public void recalculateDataMinMax(float value, float previousValue) {
                if (value < mSpeedChangeMin) {
                    mSpeedChangeMin = value;
                }
                if (value > mSpeedChangeMax) {
                    mSpeedChangeMax = value;
                }
            }
        });
    }

    /**
     * Smooths temperature in place; both extremes follow every value, since temperatures can be
     * negative.
     */
    private void smoothTemperature(int smoothsPercentage) {
        // Copying data
        final ArrayList<Float> data = new ArrayList<>();
        for (int i = 0; i < mTrackPoints.size(); i++) {
            data.add(mTrackPoints.get(i).mTemperature);
        }
        // Smoothing
        smoothDataGauss(smoothsPercentage, new DataCallbacks() {
            @Override
            public void init() {
                mTemperatureMin = Float.MAX_VALUE;
                mTemperatureMax = -Float.MAX_VALUE;
            }

            @Override
            public float getData(int index) {
                return data.get(index);
            }

            @Override
            public void setData(int index, float value) {
                mTrackPoints.get(index).mTemperature = value;
            }

            @Override
            public int getDataSize() {
                return mTrackPoints.size();
            }

            @Override
            public void recalculateDataMinMax(float value, float previousValue) {
                if (value < mTemperatureMin) {
                    mTemperatureMin = value;
                }
                if (value > mTemperatureMax) {
                    mTemperatureMax = value;
                }
            }
        });
    }

    /**
     * Does some cleaning stuff.
     */
    public void clear(MapWrapper mapWrapper) {
        // Cleaning map resources
        if (mapWrapper != null) {
            // With a null map the map objects and ids stay as they are; data, preview and graphs
            // are still cleared.
            clearMapResources(mapWrapper);
        }

        // Cleaning points/segments/links
        clearData();

        // clearGraphs also deletes the cached graph files when mDataModified is set.
        clearPreview();
        clearGraphs();
    }

    /**
     * Empties the lists in place rather than replacing them, so any other holder of the same list
     * objects, such as a links list shared by copyMetadata, sees them emptied too.
     */
    public void clearData() {
        if (mLinks != null) {
            mLinks.clear();
        }

        if (mTrackPoints != null) {
            mTrackPoints.clear();
        }

        if (mSegments != null) {
            mSegments.clear();
        }
    }

    /**
     * Removes every arrow from the map and resets the id list, resume distance and colour, so the
     * next show regenerates from the start.
     */
    public void clearDirectionMarkers(MapWrapper mapWrapper) {
        if (mDirectionMarkers != null) {
            for (int j = 0; j < mDirectionMarkers.size(); j++) {
                mapWrapper.removeMarker(mDirectionMarkers.get(j));
            }
            mDirectionMarkers = null;
            mLastDirectionMarkerDistance = 0f;
            mDirectionMarkersColor = 0;
        }
    }

    /**
     * Removes every distance marker and resets the resume distance, so the next show generates
     * them from the start.
     */
    public void clearDistanceMarkers(MapWrapper mapWrapper) {
        if (mDistanceMarkers != null) {
            for (int j = 0; j < mDistanceMarkers.size(); j++) {
                mapWrapper.removeMarker(mDistanceMarkers.get(j));
            }
            mDistanceMarkers = null;
            mLastDistanceMarkerDistance = 0f;
        }
    }

    /**
     * <code>mDataModified</code> is checked and then graph bitmaps are removed from cache.
     */
    public void clearGraphs() {
        if (mGraphElevationSpeed != null) {
            try {
                // Closing a ByteArrayOutputStream has no effect; dropping the reference in the
                // finally block is what releases the graph.
                mGraphElevationSpeed.close();
            } catch (Exception e) {
            } finally {
                mGraphElevationSpeed = null;
            }
        }
        if(mGraphElevationChangeSpeedChange != null) {
            try {
                mGraphElevationChangeSpeedChange.close();
            } catch (Exception e) {
            } finally {
                mGraphElevationChangeSpeedChange = null;
            }
        }
        if(mGraphCadenceHeartrate != null) {
            try {
                mGraphCadenceHeartrate.close();
            } catch (Exception e) {
            } finally {
                mGraphCadenceHeartrate = null;
            }
        }
        if(mGraphPowerTemperature != null) {
            try {
                mGraphPowerTemperature.close();
            } catch (Exception e) {
            } finally {
                mGraphPowerTemperature = null;
            }
        }

        // Cached graph bitmaps are outdated once the track data has been modified
        if (mDataModified) {
            // getTracksFile looks the track up through AppState; a null result makes
            // deleteGraphFromCache do nothing.
            deleteGraphsFromCache(getTracksFile());
        }
    }

    /**
     * Removes polylines and markers from an inited map and resets their ids; on a map not yet
     * inited it only resets the ids.
     */
    public void clearMapResources(MapWrapper mapWrapper) {
        // Map objects can only be removed once the map is inited, otherwise only the references are dropped
        if (mapWrapper.isInited()) {
            // Polylines
            if (mPolylines != null) {
                for (Integer id : mPolylines) {
                    mapWrapper.removePolyline(id);
                }
                mPolylines = null;
            }

            if (mPolylinesOutlines != null) {
                for (Integer id : mPolylinesOutlines) {
                    mapWrapper.removePolyline(id);
                }
                mPolylinesOutlines = null;
            }

            if (mDataPolylines != null) {
                for (Integer id : mDataPolylines) {
                    mapWrapper.removePolyline(id);
                }
                mDataPolylines = null;
            }

            // Distance markers
            clearDistanceMarkers(mapWrapper);

            // Direction markers
            clearDirectionMarkers(mapWrapper);

            // Start/end markers
            if (mStartMarker > -1) {
                mapWrapper.removeMarker(mStartMarker);
                mStartMarker = -1;
            }
            if (mStartBaseMarker > -1) {
                mapWrapper.removeMarker(mStartBaseMarker);
                mStartBaseMarker = -1;
            }
            if (mEndMarker > -1) {
                mapWrapper.removeMarker(mEndMarker);
                mEndMarker = -1;
            }
            if (mEndBaseMarker > -1) {
                mapWrapper.removeMarker(mEndBaseMarker);
                mEndBaseMarker = -1;
            }
        } else {
            // Before the map is ready nothing is removed from it; only the stored ids and marker
            // progress are reset.
            clearMapResourcesOnlyNull();
        }
    }

  /**
   * One float per point, addressed by index; fixMissingData uses it directly and DataCallbacks
   * extends it for smoothing.
   */
  public interface AccessDataCallbacks {
    float getData(int index);
    void setData(int index, float data);
    int getDataSize();
  }

  /**
   * Resets every map id, marker list and marker progress field to its empty value without calling
   * the map.
   */
  public void clearMapResourcesOnlyNull() {
    mPolylines = null;
    mPolylinesOutlines = null;
    mDataPolylines = null;
    mDirectionMarkers = null;
    mDistanceMarkers = null;
    mStartMarker = -1;
    mStartBaseMarker = -1;
    mEndMarker = -1;
    mEndBaseMarker = -1;
    mLastDistanceMarkerDistance = 0f;
    mLastDirectionMarkerDistance = 0f;
    mDirectionMarkersColor = 0;
  }

  /**
   * Closing has no effect on the byte buffer; setting the field to null is what marks the preview
   * as absent.
   */
  public void clearPreview() {
    if (mPreview != null) {
      try {
        mPreview.close();
      } catch (Exception ignored) { }

      mPreview = null;
    }
  }

  /**
   * Only tracks of type TRACK get a duration; a route keeps 0 and so reports no time data.
   */
  public void computeDuration() {
    TrackPoint startPoint = getStartTimePoint();
    TrackPoint endPoint = getEndTimePoint();

    if (mTrackType == TrackType.TRACK && startPoint != null && endPoint != null)
      mDuration = Unit.getSecondsDifference(startPoint.mTime, endPoint.mTime);
  }

  /**
   * Sums moving time over every segment, so time spent between segments is never counted.
   */
  public void computeDurationMovement() {
    mDurationMovement = 0f;

    for (int i = 0; i < mSegments.size(); i++)
      mDurationMovement += computeSegmentDurationMovement(i);
  }

  /**
   * Time from start of the segment's last point minus its first; the segment must contain at least
   * one point.
   */
  public float computeSegmentDuration(int segmentIndex) {
    List<TrackPoint> segmentPoints = getSegmentTrackPoints(segmentIndex);
    return segmentPoints.get(segmentPoints.size() - 1).mTimeFromStart - segmentPoints.get(0).mTimeFromStart;
  }

  /**
   * Adds each interval whose end point moves faster than 0.2 in mSpeed's units; intervals whose
   * time does not increase are ignored. Example: times 0, 10, 25 with speeds 0, 1.5, 0.1 count
   * only the first 10.
   */
  public float computeSegmentDurationMovement(int segmentIndex) {
    List<TrackPoint> segmentPoints = getSegmentTrackPoints(segmentIndex);
    float segmentDurationMovement = 0f;

    TrackPoint point;
    TrackPoint fromPoint;

    for (int i = 1; i < segmentPoints.size(); i++) {
      point = segmentPoints.get(i);
      fromPoint = segmentPoints.get(i - 1);

      // only time spent above the minimal moving speed counts
      if (point.mSpeed > 0f && point.mSpeed > 0.2f) {
        float tempMoveDuration = point.mTimeFromStart - fromPoint.mTimeFromStart;

        if (tempMoveDuration > 0f)
          segmentDurationMovement += tempMoveDuration;
      }
    }

    return segmentDurationMovement;
  }

  /**
   * Fills only an unset value, so a start time read from the cache is kept.
   */
  public void computeStartTimeMillis() {
    if (mStartTimeMillis == 0L) {
      TrackPoint startTimePoint = getStartTimePoint();

      if (startTimePoint != null)
        mStartTimeMillis = startTimePoint.mTime;
    }
  }

  /**
   * The first point sets both corners; later points widen them one coordinate at a time. Both must
   * be null beforehand to start from this track's points alone.
   */
  public void computeTrackSouthwestNortheast() {
    for (TrackPoint point : mTrackPoints) {
      if (mSouthwest == null || mNortheast == null)
        mSouthwest = mNortheast = point.mLatLng;
      else {
        if (point.mLatLng.latitude < mSouthwest.latitude)
          mSouthwest = new LatLng(point.mLatLng.latitude, mSouthwest.longitude);

        if (point.mLatLng.longitude < mSouthwest.longitude)
          mSouthwest = new LatLng(mSouthwest.latitude, point.mLatLng.longitude);

        if (point.mLatLng.latitude > mNortheast.latitude)
          mNortheast = new LatLng(point.mLatLng.latitude, mNortheast.longitude);

        if (point.mLatLng.longitude > mNortheast.longitude)
          mNortheast = new LatLng(mNortheast.latitude, point.mLatLng.longitude);
      }
    }
  }

  /**
   * Needs at least two points. The Avg fields for cadence, heart rate, power and temperature are
   * divided by the point count here, so this must run once per accumulation; postProcessTrack's
   * flag ensures that.
   */
  public void computeTrackStatistics() {
    if (mTrackPoints != null && mTrackPoints.size() > 1) {
      mElevationDifference = mElevationMax - mElevationMin;

      if (mDuration > 0f)
        mSpeedAvg = mLength / mDuration;

      if (mDurationMovement > 0f)
        mSpeedMovementAvg = mLength / mDurationMovement;

      if (mCadenceAvg > 0f)
        mCadenceAvg = mCadenceAvg / mTrackPoints.size();

      if (mHeartRateAvg > 0f)
        mHeartRateAvg = mHeartRateAvg / mTrackPoints.size();

      if (mPowerAvg > 0f)
        mPowerAvg = mPowerAvg / mTrackPoints.size();

      if (mTemperatureAvg != 0f)
        mTemperatureAvg = mTemperatureAvg / mTrackPoints.size();
    }
  }

  /**
   * Shares, not copies, the graph and preview byte streams with the target, along with the
   * settings recorded for them, so the target's reload checks treat these graphs as current.
   */
  public void copyBitmaps(Track targetTrack) {
    targetTrack.mGraphElevationSpeed = mGraphElevationSpeed;
    targetTrack.mGraphElevationChangeSpeedChange = mGraphElevationChangeSpeedChange;
    targetTrack.mGraphCadenceHeartrate = mGraphCadenceHeartrate;
    targetTrack.mGraphPowerTemperature = mGraphPowerTemperature;
    targetTrack.mPreview = mPreview;

    targetTrack.mDistanceUnitsElevationSpeed = mDistanceUnitsElevationSpeed;
    targetTrack.mDistanceUnitsElevationChangeSpeedChange = mDistanceUnitsElevationChangeSpeedChange;
    targetTrack.mDistanceUnitsCadenceHeartrate = mDistanceUnitsCadenceHeartrate;
    targetTrack.mDistanceUnitsPowerTemperature = mDistanceUnitsPowerTemperature;
    targetTrack.mElevationUnits = mElevationUnits;
    targetTrack.mSpeedUnits = mSpeedUnits;
    targetTrack.mElevationChangeUnits = mElevationChangeUnits;
    targetTrack.mTemperatureUnits = mTemperatureUnits;

    targetTrack.mGraphElevationSpeedWithSpeed = mGraphElevationSpeedWithSpeed;
    targetTrack.mGraphElevationChangeSpeedChangeWithSpeed = mGraphElevationChangeSpeedChangeWithSpeed;
    targetTrack.mGraphElevationSpeedXAxis = mGraphElevationSpeedXAxis;
    targetTrack.mGraphElevationChangeSpeedChangeXAxis = mGraphElevationChangeSpeedChangeXAxis;
    targetTrack.mGraphCadenceHeartrateXAxis = mGraphCadenceHeartrateXAxis;
    targetTrack.mGraphPowerTemperatureXAxis = mGraphPowerTemperatureXAxis;

    targetTrack.mPreviewColor = mPreviewColor;
  }

  /**
   * Like the other copy methods, copies from this track into the argument: colours, and links,
   * points and segments into new lists; the points themselves stay shared.
   */
  public void copyData(Track targetTrack) {
    targetTrack.mCustomColor = mCustomColor;
    targetTrack.mColor = mColor;

    // New lists are needed because setTrackPoints clears mTrackPoints in place; a shared list
    // would be emptied for both tracks, as splitTrackIntoTwo would otherwise do. The points
    // themselves stay shared.
    targetTrack.mLinks = new ArrayList<>();
    targetTrack.mLinks.addAll(mLinks);

    targetTrack.mTrackPoints = new ArrayList<>();
    targetTrack.mTrackPoints.addAll(mTrackPoints);

    targetTrack.mSegments = new ArrayList<>();
    targetTrack.mSegments.addAll(mSegments);
  }

  /**
   * The target takes over the same id lists, so both tracks refer to the same map objects; its
   * resume distances and arrow colour are reset so its markers are rebuilt from the start.
   */
  public void copyMapResources(Track targetTrack) {
    targetTrack.mPolylines = mPolylines;
    targetTrack.mPolylinesOutlines = mPolylinesOutlines;
    targetTrack.mDataPolylines = mDataPolylines;
    targetTrack.mDirectionMarkers = mDirectionMarkers;
    targetTrack.mDistanceMarkers = mDistanceMarkers;
    targetTrack.mStartMarker = mStartMarker;
    targetTrack.mStartBaseMarker = mStartBaseMarker;
    targetTrack.mEndMarker = mEndMarker;
    targetTrack.mEndBaseMarker = mEndBaseMarker;
    targetTrack.mLastDistanceMarkerDistance = 0f;
    targetTrack.mLastDirectionMarkerDistance = 0f;
    targetTrack.mDirectionMarkersColor = 0;
  }

  /**
   * mLinks is assigned by reference; called after copyData it replaces the fresh list copyData
   * made, leaving both tracks sharing one links list.
   */
  public void copyMetadata(Track targetTrack) {
    targetTrack.mName = mName;
    targetTrack.mDesc = mDesc;
    targetTrack.mCmt = mCmt;
    targetTrack.mSrc = mSrc;
    targetTrack.mLinks = mLinks;
    targetTrack.mNumber = mNumber;
    targetTrack.mType = mType;
  }

  /**
   * Deletes the four graph files; the preview file is left in place, unlike removeFromCache.
   */
  public void deleteGraphsFromCache(TracksFile tracksFile) {
    deleteGraphFromCache(tracksFile, "GRAPH_ELEVATION_SPEED");
    deleteGraphFromCache(tracksFile, "GRAPH_ELEVATION_CHANGE_SPEED_CHANGE");
    deleteGraphFromCache(tracksFile, "GRAPH_CADENCE_HEARTRATE");
    deleteGraphFromCache(tracksFile, "GRAPH_POWER_TEMPERATURE");
  }

  /**
   * Each fixMissing*Data method points fixMissingData at one field of every point.
   */
  public void fixMissingCadenceData() {
    fixMissingData(new AccessDataCallbacks() {
      @Override
      public float getData(int index) {
        return mTrackPoints.get(index).mCadence;
      }

      @Override
      public void setData(int index, float data) {
        mTrackPoints.get(index).mCadence = data;
      }

      @Override
      public int getDataSize() {
        return mTrackPoints.size();
      }
    });
  }

  // Replaces runs of zero values by linear interpolation between the neighbouring non-zero values
  public void fixMissingData(AccessDataCallbacks callbacks) {
    float startValue;
    boolean foundEndValue;
    float endValue;
    float tempValue;
    int endCounter;

    // Fills runs of zero values. Example: 5, 0, 0, 11 becomes 5, 7, 9, 11; leading zeros in 0, 0,
    // 8 become 8, 8, 8; trailing zeros in 4, 0, 0 become 4, 4, 4; an all-zero series is left as it
    // is.
    for (int i = 0; i < mTrackPoints.size(); i++) {
      startValue = 0;

      // Value just before the current point, taken after earlier runs were filled, so it is the
      // start of the run when the current point is zero.
      if (i > 0)
        startValue = callbacks.getData(i - 1);

      if (callbacks.getData(i) == 0f) {
        foundEndValue = false;
        endValue = 0;
        endCounter = -1;

        // Looks forward for the first non-zero value closing the run; endCounter marks the last
        // zero before it.
        for (int j = i + 1; j < mTrackPoints.size(); j++) {
          if (callbacks.getData(j) != 0f) {
            endValue = callbacks.getData(j);
            foundEndValue = true;
            endCounter = j - 1;
            break;
          }
        }

        if (i > 0 && foundEndValue) {
          // Interior run: the step is the difference between the closing and opening values, and
          // endCounter becomes the run length.
          tempValue = endValue - startValue;
          endCounter = endCounter - i + 1;
        }
        else if (i > 0 && !foundEndValue) {
          // Run reaching the end: the step is 0, so every remaining point copies the last non-zero
          // value.
          tempValue = 0;
          endCounter = mTrackPoints.size() - i;
        }
        else if (i <= 0 && foundEndValue) {
          // Run at the very start: the closing value is copied backwards over the leading zeros.
          tempValue = 0;
          startValue = endValue;
          endCounter = endCounter + 1;
        }
        else {
          // No non-zero value anywhere: nothing is written.
          tempValue = 0;
          endCounter = 0;
        }

        // Linear interpolation: point j of a run of n gets start + (j + 1) / (n + 1) of the step.
        // Once written, the following loop passes see non-zero values and skip these points.
        for (int j = 0; j < endCounter; j++) {
          float data = ((float) (j + 1) / (float) (endCounter + 1)) * tempValue;
          callbacks.setData(j + i, startValue + data);
        }
      }
    }
  }

  public void fixMissingElevationChangeData() {
    fixMissingData(new AccessDataCallbacks() {
      @Override
      public float getData(int index) {
        return mTrackPoints.get(index).mElevationChange;
      }

      @Override
      public void setData(int index, float data) {
        mTrackPoints.get(index).mElevationChange = data;
      }

      @Override
      public int getDataSize() {
        return mTrackPoints.size();
      }
    });
  }

  public void fixMissingElevationData() {
    fixMissingData(new AccessDataCallbacks() {
      @Override
      public float getData(int index) {
        return mTrackPoints.get(index).mElevation;
      }

      @Override
      public void setData(int index, float data) {
        mTrackPoints.get(index).mElevation = data;
      }

      @Override
      public int getDataSize() {
        return mTrackPoints.size();
      }
    });
  }

  public void fixMissingHeartRateData() {
    fixMissingData(new AccessDataCallbacks() {
      @Override
      public float getData(int index) {
        return mTrackPoints.get(index).mHeartRate;
      }

      @Override
      public void setData(int index, float data) {
        mTrackPoints.get(index).mHeartRate = data;
      }

      @Override
      public int getDataSize() {
        return mTrackPoints.size();
      }
    });
  }

  public void fixMissingPowerData() {
    fixMissingData(new AccessDataCallbacks() {
      @Override
      public float getData(int index) {
        return mTrackPoints.get(index).mPower;
      }

      @Override
      public void setData(int index, float data) {
        mTrackPoints.get(index).mPower = data;
      }

      @Override
      public int getDataSize() {
        return mTrackPoints.size();
      }
    });
  }

  public void fixMissingSpeedChangeData() {
    fixMissingData(new AccessDataCallbacks() {
      @Override
      public float getData(int index) {
        return mTrackPoints.get(index).mSpeedChange;
      }

      @Override
      public void setData(int index, float data) {
        mTrackPoints.get(index).mSpeedChange = data;
      }

      @Override
      public int getDataSize() {
        return mTrackPoints.size();
      }
    });
  }

  public void fixMissingSpeedData() {
    fixMissingData(new AccessDataCallbacks() {
      @Override
      public float getData(int index) {
        return mTrackPoints.get(index).mSpeed;
      }

      @Override
      public void setData(int index, float data) {
        mTrackPoints.get(index).mSpeed = data;
      }

      @Override
      public int getDataSize() {
        return mTrackPoints.size();
      }
    });
  }

  public void fixMissingTemperatureData() {
    fixMissingData(new AccessDataCallbacks() {
      @Override
      public float getData(int index) {
        return mTrackPoints.get(index).mTemperature;
      }

      @Override
      public void setData(int index, float data) {
        mTrackPoints.get(index).mTemperature = data;
      }

      @Override
      public int getDataSize() {
        return mTrackPoints.size();
      }
    });
  }

  /**
   * Fills gaps first in clock times, then in times from start, each as its own series.
   */
  public void fixMissingTimeData() {
    AccessDataCallbacks callbacksTime = new AccessDataCallbacks() {
      @Override
      public float getData(int index) {
        return mTrackPoints.get(index).mTime;
      }

      @Override
      public void setData(int index, float data) {
        mTrackPoints.get(index).mTime = (long) data;
      }

      @Override
      public int getDataSize() {
        return mTrackPoints.size();
      }
    };

    AccessDataCallbacks callbacksTimeFromStart = new AccessDataCallbacks() {
      @Override
      public float getData(int index) {
        return mTrackPoints.get(index).mTimeFromStart;
      }

      @Override
      public void setData(int index, float data) {
        // Index 0 holds a time from start of zero; without this guard the leading-run branch of
        // fixMissingData would overwrite it with the next non-zero value.
        if (index > 0)
          mTrackPoints.get(index).mTimeFromStart = data;
      }

      @Override
      public int getDataSize() {
        return mTrackPoints.size();
      }
    };

    fixMissingData(callbacksTime);
    fixMissingData(callbacksTimeFromStart);
  }

  /**
   * Guarantees one segment starting at point 0, which computeDurationMovement and the segment
   * helpers need.
   */
  public void fixSegmentsCount() {
    if (mSegments.size() == 0)
      mSegments.add(0);
  }

  /**
   * Only an empty name is replaced, by a name the tracks file derives from its path, track type
   * and track number.
   */
  public void fixTrackName(ContextThemeWrapper context, TracksFile tracksFile, int trackNumber) {
    if (mName.equals(""))
      mName = tracksFile.getTrackNameFromFilePath(context, mTrackType, trackNumber);
  }

  /**
   * A zero average gives an empty string, as do sources other than DATA_SPEED and DATA_CADENCE to
   * DATA_TEMPERATURE.
   */
  public String formatDataAvg(int dataSource, boolean showUnit, boolean decimals) {
    String dataStr = "";

    float data = getDataAvg(dataSource);

    // A value of 0 gives an empty string, as does any source without an average.
    if (data != 0f) {

      switch (dataSource) {
        case DATA_SPEED:
          dataStr = Unit.formatSpeed(data, showUnit, decimals);
          break;

        case DATA_CADENCE:
          dataStr = Unit.formatCadence(data, showUnit, decimals);
          break;

        case DATA_HEART_RATE:
          dataStr = Unit.formatHeartrate(data, showUnit, decimals);
          break;

        case DATA_POWER:
          dataStr = Unit.formatPower(data, showUnit, decimals);
          break;

        case DATA_TEMPERATURE:
          dataStr = Unit.formatTemperature(data, showUnit, decimals);
          break;
      }
    }

    return dataStr;
  }

  /**
   * A maximum of exactly 0 and any unlisted source give an empty string; each kind is formatted in
   * its current units.
   */
  public String formatDataMax(int dataSource, boolean showUnit, boolean decimals) {
    String dataStr = "";

    float data = getDataMax(dataSource);

    if (data != 0f) {

      switch (dataSource) {
        case DATA_ELEVATION:
          dataStr = Unit.formatElevation(data, showUnit, decimals);
          break;

        case DATA_SPEED:
          dataStr = Unit.formatSpeed(data, showUnit, decimals);
          break;

        case DATA_ELEVATION_CHANGE:
          dataStr = Unit.formatElevationChange(data, showUnit, decimals);
          break;

        case DATA_SPEED_CHANGE:
          dataStr = Unit.formatSpeedChange(data, showUnit, decimals);
          break;

        case DATA_CADENCE:
          dataStr = Unit.formatCadence(data, showUnit, decimals);
          break;

        case DATA_HEART_RATE:
          dataStr = Unit.formatHeartrate(data, showUnit, decimals);
          break;

        case DATA_POWER:
          dataStr = Unit.formatPower(data, showUnit, decimals);
          break;

        case DATA_TEMPERATURE:
          dataStr = Unit.formatTemperature(data, showUnit, decimals);
          break;
      }
    }

    return dataStr;
  }

  /**
   * Same rules as formatDataMax, applied to the converted minimum.
   */
  public String formatDataMin(int dataSource, boolean showUnit, boolean decimals) {
    String dataStr = "";

    float data = getDataMin(dataSource);

    if (data != 0f) {

      switch (dataSource) {
        case DATA_ELEVATION:
          dataStr = Unit.formatElevation(data, showUnit, decimals);
          break;

        case DATA_SPEED:
          dataStr = Unit.formatSpeed(data, showUnit, decimals);
          break;

        case DATA_ELEVATION_CHANGE:
          dataStr = Unit.formatElevationChange(data, showUnit, decimals);
          break;

        case DATA_SPEED_CHANGE:
          dataStr = Unit.formatSpeedChange(data, showUnit, decimals);
          break;

        case DATA_CADENCE:
          dataStr = Unit.formatCadence(data, showUnit, decimals);
          break;

        case DATA_HEART_RATE:
          dataStr = Unit.formatHeartrate(data, showUnit, decimals);
          break;

        case DATA_POWER:
          dataStr = Unit.formatPower(data, showUnit, decimals);
          break;

        case DATA_TEMPERATURE:
          dataStr = Unit.formatTemperature(data, showUnit, decimals);
          break;
      }
    }

    return dataStr;
  }

  /**
   * Empty when the track has no time data.
   */
  public String formatDuration() {
    if (hasTimeData())
      return Unit.formatDuration(mDuration);

    return "";
  }

  /**
   * Empty without time data; otherwise the summed moving time only.
   */
  public String formatDurationMovement() {
    if (hasTimeData())
      return Unit.formatDuration(mDurationMovement);

    return "";
  }

  /**
   * Shown only when the converted difference is positive.
   */
  public String formatElevationDifference(boolean showUnit, boolean decimals) {
    float data = getElevationDifference();

    if (data > 0f)
      return Unit.formatElevation(data, showUnit, decimals);

    return "";
  }

  /**
   * A zero gain is shown only when elevation data exists over at least two points; otherwise zero
   * gives an empty string.
   */
  public String formatElevationGain(boolean showUnit, boolean decimals) {
    float data = getElevationGain();

    if (data > 0f)
      return Unit.formatElevation(data, showUnit, decimals);

    else
      if (data == 0f)
        if (hasData(DATA_ELEVATION) && mTrackPoints != null && mTrackPoints.size() > 1)
          return Unit.formatElevation(data, showUnit, decimals);

    return "";
  }

  /**
   * Loss is stored as a negative value, so a negative result is shown; zero follows the same rule
   * as formatElevationGain.
   */
  public String formatElevationLoss(boolean showUnit, boolean decimals) {
    float data = getElevationLoss();

    if (data < 0f)
      return Unit.formatElevation(data, showUnit, decimals);

    else
      if (data == 0f)
        if (hasData(DATA_ELEVATION) && mTrackPoints != null && mTrackPoints.size() > 1)
          return Unit.formatElevation(data, showUnit, decimals);

    return "";
  }

  /**
   * Passes both the converted length and the raw metres to Unit.formatDistance.
   */
  public String formatLength(boolean units) {
    return Unit.formatDistance(getLengthCurrentDistanceUnit(), mLength, units, true);
  }

    // Zobrazované data

    public void generateGraphs(TracksFile parent, android.graphics.Point screenSize, ContextThemeWrapper context)
    {
        // Each of the four graphs is drawn only when its *NeedsReload check reports a missing
        // graph or changed settings, and is then mirrored to disk by saveGraphToCache; a null
        // parent skips the disk copy.
        if (graphElevationSpeedNeedsReload())
        {
            generateGraph(screenSize, context, new DataGenerateGraphCallbacks()
            {
                @Override
                public void clearGraph()
                {
                    // Closing has no effect on the byte buffer; the field is set to null so a
                    // failed redraw leaves no old graph behind.
                    try { mGraphElevationSpeed.close(); } catch (Exception e) { }
                    mGraphElevationSpeed = null;
                }

                @Override
                public boolean hasFirstData()
                {
                    return hasData(DATA_ELEVATION);
                }

                @Override
                public boolean hasSecondData()
                {
                    // The speed curve appears only when the speed-in-graph setting is on and the
                    // track has speed data.
                    return AppSettings.getInstance().mSpeedInGraph && hasData(DATA_SPEED);
                }

                @Override
                public int getFirstDataColorGain()
                {
                    return AppSettings.getInstance().getColor(R.attr.graph_curve_elevation_gain);
                }

                @Override
                public int getFirstDataColorLoss()
                {
                    return AppSettings.getInstance().getColor(R.attr.graph_curve_elevation_loss);
                }

                @Override
                public int getSecondDataColorGain()
                {
                    return AppSettings.getInstance().getColor(R.attr.graph_curve_speed);
                }

                @Override
                public int getSecondDataColorLoss()
                {
                    return AppSettings.getInstance().getColor(R.attr.graph_curve_speed);
                }

                @Override
                public String getFirstDataLabel(ContextThemeWrapper context)
                {
                    return Track.getTrackDataGraphLabel(context, DATA_ELEVATION);
                }

                @Override
                public String getSecondDataLabel(ContextThemeWrapper context)
                {
                    return Track.getTrackDataGraphLabel(context, DATA_SPEED);
                }

                @Override
                public float getFirstData(int index)
                {
                    return mTrackPoints.get(index).mElevation;
                }

                @Override
                public float getSecondData(int index)
                {
                    return mTrackPoints.get(index).mSpeed;
                }

                @Override
                public float getFirstDataDifference(boolean currentUnit)
                {
                    // currentUnit true returns the difference converted to current elevation units
                    // for the labels; false returns stored metres for scaling the curve.
                    return currentUnit ? getElevationDifference() : mElevationDifference;
                }

                @Override
                public float getSecondDataDifference(boolean currentUnit)
                {
                    // With currentUnit false, the range comes from the stored min and max fields.
                    // With currentUnit true, it comes from getDataMax and getDataMin for
                    // DATA_SPEED.
                    return currentUnit ? (getDataMax(DATA_SPEED) - getDataMin(DATA_SPEED)) : (mSpeedMax - mSpeedMin);
                }

                @Override
                public float getFirstDataMin(boolean currentUnit)
                {
                    return currentUnit ? getDataMin(DATA_ELEVATION) : mElevationMin;
                }

                @Override
                public float getFirstDataMax(boolean currentUnit)
                {
                    return currentUnit ? getDataMax(DATA_ELEVATION) : mElevationMax;
                }

                @Override
                public float getSecondDataMin(boolean currentUnit)
                {
                    return currentUnit ? getDataMin(DATA_SPEED) : mSpeedMin;
                }

                @Override
                public float getSecondDataMax(boolean currentUnit)
                {
                    return currentUnit ? getDataMax(DATA_SPEED) : mSpeedMax;
                }

                @Override
                public ByteArrayOutputStream getGraph()
                {
                    return mGraphElevationSpeed;
                }

                @Override
                public Bitmap createBitmap(android.graphics.Point screenSize)
                {
                    // No bitmap, and the speed flag recorded off, when there are fewer than two
                    // points or no curve would be drawn.
                    if (mTrackPoints.size() < 2 ||
                        (!hasData(DATA_ELEVATION) && (!AppSettings.getInstance().mSpeedInGraph || !AppSettings.getInstance().mSpeedInGraph || !hasData(DATA_SPEED)))
                       )
                    {
                        setGraphElevationSpeedWithSpeed(Track.this, false);
                        return null;
                    }

                    // Width is the larger side of the size passed in, height width / 2.6; at 1,440
                    // px that is 1,440 x 553.
                    int width = screenSize.y > screenSize.x ? screenSize.y : screenSize.x;
                    int height = (int)(width / 2.6);
                    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

                    if (bitmap == null)
                    {
                        setGraphElevationSpeedWithSpeed(Track.this, false);
                        setGraphElevationSpeedXAxis(Track.this, TrackGraphXAxis.DISTANCE);
                        return null;
                    }

                    return bitmap;
                }

                @Override
                public void saveBitmap(Bitmap bitmap)
                {
                    {
                        // Stores the PNG and stamps it with the units, speed flag and axis in
                        // force now; graphElevationSpeedNeedsReload compares these with
                        // AppSettings later.
                        mGraphElevationSpeed = new ByteArrayOutputStream();
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, mGraphElevationSpeed);

                        Track.setDistanceUnitsElevationSpeed(Track.this, AppSettings.getInstance().mDistanceUnits.ordinal());
                        Track.setElevationUnits(Track.this, AppSettings.getInstance().mElevationUnits.ordinal());
                        Track.setSpeedUnits(Track.this, AppSettings.getInstance().mSpeedUnits.ordinal());
                        Track.setGraphElevationSpeedWithSpeed(Track.this, AppSettings.getInstance().mSpeedInGraph);
                        Track.setGraphElevationSpeedXAxis(Track.this, AppSettings.getInstance().mTrackGraphXAxis);
                    }
                }

                @Override
                public String formatFirstData(float value, boolean showUnit, String pattern)
                {
                    return Unit.formatElevation(value, showUnit, pattern);
                }

                @Override
                public String formatSecondData(float value, boolean showUnit, String pattern)
                {
                    return Unit.formatSpeed(value, showUnit, pattern);
                }
            });

            saveGraphToCache(parent, "GRAPH_ELEVATION_SPEED");
        }

        if (graphElevationChangeSpeedChangeNeedsReload())
        {
            generateGraph(screenSize, context, new DataGenerateGraphCallbacks()
            {
                @Override
                public void clearGraph()
                {
                    try { mGraphElevationChangeSpeedChange.close(); } catch (Exception e) { }
                    mGraphElevationChangeSpeedChange = null;
                }

                @Override
                public boolean hasFirstData()
                {
                    return hasData(DATA_ELEVATION_CHANGE);
                }

                @Override
                public boolean hasSecondData()
                {
                    // As in the elevation and speed graph, the speed change curve depends on the
                    // speed-in-graph setting.
                    return AppSettings.getInstance().mSpeedInGraph && hasData(DATA_SPEED_CHANGE);
                }

                @Override
                public int getFirstDataColorGain()
                {
                    return AppSettings.getInstance().getColor(R.attr.graph_curve_elevation_change_gain);
                }

                @Override
                public int getFirstDataColorLoss()
                {
                    return AppSettings.getInstance().getColor(R.attr.graph_curve_elevation_change_loss);
                }

                @Override
                public int getSecondDataColorGain()
                {
                    return AppSettings.getInstance().getColor(R.attr.graph_curve_speed_change);
                }

                @Override
                public int getSecondDataColorLoss()
                {
                    return AppSettings.getInstance().getColor(R.attr.graph_curve_speed_change);
                }

                @Override
                public String getFirstDataLabel(ContextThemeWrapper context)
                {
                    return Track.getTrackDataGraphLabel(context, DATA_ELEVATION_CHANGE);
                }

                @Override
                public String getSecondDataLabel(ContextThemeWrapper context)
                {
                    return Track.getTrackDataGraphLabel(context, DATA_SPEED_CHANGE);
                }

                @Override
                public float getFirstData(int index)
                {
                    return mTrackPoints.get(index).mElevationChange;
                }

                @Override
                public float getSecondData(int index)
                {
                    return mTrackPoints.get(index).mSpeedChange;
                }

                @Override
                public float getFirstDataDifference(boolean currentUnit)
                {
                    return currentUnit ? (getDataMax(DATA_ELEVATION_CHANGE) - getDataMin(DATA_ELEVATION_CHANGE)) : (mElevationChangeMax - mElevationChangeMin);
                }

                @Override
                public float getSecondDataDifference(boolean currentUnit)
                {
                    return currentUnit ? (getDataMax(DATA_SPEED_CHANGE) - getDataMin(DATA_SPEED_CHANGE)) : (mSpeedChangeMax - mSpeedChangeMin);
                }

                @Override
                public float getFirstDataMin(boolean currentUnit)
                {
                    return currentUnit ? getDataMin(DATA_ELEVATION_CHANGE) : mElevationChangeMin;
                }

                @Override
                public float getFirstDataMax(boolean currentUnit)
                {
                    return currentUnit ? getDataMax(DATA_ELEVATION_CHANGE) : mElevationChangeMax;
                }

                @Override
                public float getSecondDataMin(boolean currentUnit)
                {
                    return currentUnit ? getDataMin(DATA_SPEED_CHANGE) : mSpeedChangeMin;
                }

                @Override
                public float getSecondDataMax(boolean currentUnit)
                {
                    return currentUnit ? getDataMax(DATA_SPEED_CHANGE) : mSpeedChangeMax;
                }

                @Override
                public ByteArrayOutputStream getGraph()
                {
                    return mGraphElevationChangeSpeedChange;
                }

                @Override
                public Bitmap createBitmap(android.graphics.Point screenSize)
                {
                    // The same rule as the elevation and speed graph applies here for elevation
                    // change and speed change: at least two points, and at least one curve with
                    // data.
                    if (mTrackPoints.size() < 2 ||
                        (!hasData(DATA_ELEVATION_CHANGE) && (!AppSettings.getInstance().mSpeedInGraph || !hasData(DATA_SPEED_CHANGE)))
                        )
                    {
                        setGraphElevationChangeSpeedChangeWithSpeed(Track.this, false);
                        return null;
                    }

                    int width = (screenSize.y > screenSize.x) ? screenSize.y : screenSize.x;
                    int height = (int)(width / 2.6);
                    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

                    if (bitmap == null)
                    {
                        setGraphElevationChangeSpeedChangeWithSpeed(Track.this, false);
                        setGraphElevationChangeSpeedChangeXAxis(Track.this, TrackGraphXAxis.DISTANCE);
                        return null;
                    }

                    return bitmap;
                }

                @Override
                public void saveBitmap(Bitmap bitmap)
                {
                    {
                        // Records distance units, elevation change units, speed flag and axis, the
                        // values graphElevationChangeSpeedChangeNeedsReload compares.
                        mGraphElevationChangeSpeedChange = new ByteArrayOutputStream();
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, mGraphElevationChangeSpeedChange);

                        Track.setDistanceUnitsElevationChangeSpeedChange(Track.this, AppSettings.getInstance().mDistanceUnits.ordinal());
                        Track.setElevationChangeUnits(Track.this, AppSettings.getInstance().mElevationChangeUnits.ordinal());
                        Track.setGraphElevationChangeSpeedChangeWithSpeed(Track.this, AppSettings.getInstance().mSpeedInGraph);
                        Track.setGraphElevationChangeSpeedChangeXAxis(Track.this, AppSettings.getInstance().mTrackGraphXAxis);
                    }
                }

                @Override
                public String formatFirstData(float value, boolean showUnit, String pattern)
                {
                    return Unit.formatElevation(value, showUnit, pattern);
                }

                @Override
                public String formatSecondData(float value, boolean showUnit, String pattern)
                {
                    return Unit.formatSpeed(value, showUnit, pattern);
                }
            });

            saveGraphToCache(parent, "GRAPH_ELEVATION_CHANGE_SPEED_CHANGE");
        }

        if (graphCadenceHeartrateNeedsReload())
        {
            generateGraph(screenSize, context, new DataGenerateGraphCallbacks()
            {
                @Override
                public void clearGraph()
                {
                    try { mGraphCadenceHeartrate.close(); } catch (Exception e) { }
                    mGraphCadenceHeartrate = null;
                }

                @Override
                public boolean hasFirstData()
                {
                    // Cadence and heart rate curves depend on no setting; each is drawn whenever
                    // the track has that data.
                    return hasData(DATA_CADENCE);
                }

                @Override
                public boolean hasSecondData()
                {
                    return hasData(DATA_HEART_RATE);
                }

                @Override
                public int getFirstDataColorGain()
                {
                    return AppSettings.getInstance().getColor(R.attr.graph_curve_cadence);
                }

                @Override
                public int getFirstDataColorLoss()
                {
                    return AppSettings.getInstance().getColor(R.attr.graph_curve_cadence);
                }

                @Override
                public int getSecondDataColorGain()
                {
                    return AppSettings.getInstance().getColor(R.attr.graph_curve_heartrate);
                }

                @Override
                public int getSecondDataColorLoss()
                {
                    return AppSettings.getInstance().getColor(R.attr.graph_curve_heartrate);
                }

                @Override
                public String getFirstDataLabel(ContextThemeWrapper context)
                {
                    return Track.getTrackDataGraphLabel(context, DATA_CADENCE);
                }

                @Override
                public String getSecondDataLabel(ContextThemeWrapper context)
                {
                    return Track.getTrackDataGraphLabel(context, DATA_HEART_RATE);
                }

                @Override
                public float getFirstData(int index)
                {
                    return mTrackPoints.get(index).mCadence;
                }

                @Override
                public float getSecondData(int index)
                {
                    return mTrackPoints.get(index).mHeartRate;
                }

                @Override
                public float getFirstDataDifference(boolean currentUnit)
                {
                    return currentUnit ? (getDataMax(DATA_CADENCE) - getDataMin(DATA_CADENCE)) : (mCadenceMax - mCadenceMin);
                }

                @Override
                public float getSecondDataDifference(boolean currentUnit)
                {
                    return currentUnit ? (getDataMax(DATA_HEART_RATE) - getDataMin(DATA_HEART_RATE)) : (mHeartRateMax - mHeartRateMin);
                }

                @Override
                public float getFirstDataMin(boolean currentUnit)
                {
                    return currentUnit ? getDataMin(DATA_CADENCE) : mCadenceMin;
                }

                @Override
                public float getFirstDataMax(boolean currentUnit)
                {
                    return currentUnit ? getDataMax(DATA_CADENCE) : mCadenceMax;
                }

                @Override
                public float getSecondDataMin(boolean currentUnit)
                {
                    return currentUnit ? getDataMin(DATA_HEART_RATE) : mHeartRateMin;
                }

                @Override
                public float getSecondDataMax(boolean currentUnit)
                {
                    return currentUnit ? getDataMax(DATA_HEART_RATE) : mHeartRateMax;
                }

                @Override
                public ByteArrayOutputStream getGraph()
                {
                    return mGraphCadenceHeartrate;
                }

                @Override
                public Bitmap createBitmap(android.graphics.Point screenSize)
                {
                    // No bitmap when there are fewer than two points or neither cadence nor heart
                    // rate data; no settings are recorded in that case.
                    if (mTrackPoints.size() < 2 ||
                        (!hasData(DATA_CADENCE) && !hasData(DATA_HEART_RATE))
                        )
                    {
                        return null;
                    }

                    int width = (screenSize.y > screenSize.x) ? screenSize.y : screenSize.x;
                    int height = (int)(width / 2.6);
                    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

                    if (bitmap == null)
                    {
                        setGraphCadenceHeartrateXAxis(Track.this, TrackGraphXAxis.DISTANCE);
                        return null;
                    }

                    return bitmap;
                }

                @Override
                public void saveBitmap(Bitmap bitmap)
                {
                    {
                        // Only distance units and x axis are recorded, the two values
                        // graphCadenceHeartrateNeedsReload compares.
                        mGraphCadenceHeartrate = new ByteArrayOutputStream();
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, mGraphCadenceHeartrate);

                        Track.setDistanceUnitsCadenceHeartrate(Track.this, AppSettings.getInstance().mDistanceUnits.ordinal());
                        Track.setGraphCadenceHeartrateXAxis(Track.this, AppSettings.getInstance().mTrackGraphXAxis);
                    }
                }

                @Override
                public String formatFirstData(float value, boolean showUnit, String pattern)
                {
                    return Unit.formatCadence(value, showUnit, pattern);
                }

                @Override
                public String formatSecondData(float value, boolean showUnit, String pattern)
                {
                    return Unit.formatHeartrate(value, showUnit, pattern);
                }
            });

            saveGraphToCache(parent, "GRAPH_CADENCE_HEARTRATE");
        }

        if (graphPowerTemperatureNeedsReload())
        {
            generateGraph(screenSize, context, new DataGenerateGraphCallbacks()
            {
                @Override
                public void clearGraph()
                {
                    try { mGraphPowerTemperature.close(); } catch (Exception e) { }
                    mGraphPowerTemperature = null;
                }

                @Override
                public boolean hasFirstData()
                {
                    // Power and temperature curves depend on no setting; each is drawn whenever
                    // the track has that data.
                    return hasData(DATA_POWER);
                }

                @Override
                public boolean hasSecondData()
                {
                    return hasData(DATA_TEMPERATURE);
                }

                @Override
                public int getFirstDataColorGain()
                {
                    return AppSettings.getInstance().getColor(R.attr.graph_curve_power);
                }

                @Override
                public int getFirstDataColorLoss()
                {
                    return AppSettings.getInstance().getColor(R.attr.graph_curve_power);
                }

                @Override
                public int getSecondDataColorGain()
                {
                    return AppSettings.getInstance().getColor(R.attr.graph_curve_temperature);
                }

                @Override
                public int getSecondDataColorLoss()
                {
                    return AppSettings.getInstance().getColor(R.attr.graph_curve_temperature);
                }

                @Override
                public String getFirstDataLabel(ContextThemeWrapper context)
                {
                    return Track.getTrackDataGraphLabel(context, DATA_POWER);
                }

                @Override
                public String getSecondDataLabel(ContextThemeWrapper context)
                {
                    return Track.getTrackDataGraphLabel(context, DATA_TEMPERATURE);
                }

                @Override
                public float getFirstData(int index)
                {
                    return mTrackPoints.get(index).mPower;
                }

                @Override
                public float getSecondData(int index)
                {
                    return mTrackPoints.get(index).mTemperature;
                }

                @Override
                public float getFirstDataDifference(boolean currentUnit)
                {
                    return currentUnit ? (getDataMax(DATA_POWER) - getDataMin(DATA_POWER)) : (mPowerMax - mPowerMin);
                }

                @Override
                public float getSecondDataDifference(boolean currentUnit)
                {
                    return currentUnit ? (getDataMax(DATA_TEMPERATURE) - getDataMin(DATA_TEMPERATURE)) : (mTemperatureMax - mTemperatureMin);
                }

                @Override
                public float getFirstDataMin(boolean currentUnit)
                {
                    return currentUnit ? getDataMin(DATA_POWER) : mPowerMin;
                }

                @Override
                public float getFirstDataMax(boolean currentUnit)
                {
                    return currentUnit ? getDataMax(DATA_POWER) : mPowerMax;
                }

                @Override
                public float getSecondDataMin(boolean currentUnit)
                {
                    return currentUnit ? getDataMin(DATA_TEMPERATURE) : mTemperatureMin;
                }

                @Override
                public float getSecondDataMax(boolean currentUnit)
                {
                    return currentUnit ? getDataMax(DATA_TEMPERATURE) : mTemperatureMax;
                }

                @Override
                public ByteArrayOutputStream getGraph()
                {
                    return mGraphPowerTemperature;
                }

                @Override
                public Bitmap createBitmap(android.graphics.Point screenSize)
                {
                    // No bitmap when there are fewer than two points or neither power nor
                    // temperature data.
                    if (mTrackPoints.size() < 2 ||
                        (!hasData(DATA_POWER) && !hasData(DATA_TEMPERATURE))
                        )
                    {
                        return null;
                    }

                    int width = (screenSize.y > screenSize.x) ? screenSize.y : screenSize.x;
                    int height = (int)(width / 2.6);
                    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

                    if (bitmap == null)
                    {
                        setGraphPowerTemperatureXAxis(Track.this, TrackGraphXAxis.DISTANCE);
                        return null;
                    }

                    return bitmap;
                }

                @Override
                public void saveBitmap(Bitmap bitmap)
                {
                    {
                        // Temperature units are recorded too, since
                        // graphPowerTemperatureNeedsReload compares them besides distance units
                        // and axis.
                        mGraphPowerTemperature = new ByteArrayOutputStream();
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, mGraphPowerTemperature);

                        Track.setDistanceUnitsPowerTemperature(Track.this, AppSettings.getInstance().mDistanceUnits.ordinal());
                        Track.setTemperatureUnits(Track.this, AppSettings.getInstance().mTemperatureUnits.ordinal());
                        Track.setGraphPowerTemperatureXAxis(Track.this, AppSettings.getInstance().mTrackGraphXAxis);
                    }
                }

                @Override
                public String formatFirstData(float value, boolean showUnit, String pattern)
                {
                    return Unit.formatPower(value, showUnit, pattern);
                }

                @Override
                public String formatSecondData(float value, boolean showUnit, String pattern)
                {
                    return Unit.formatTemperature(value, showUnit, pattern);
                }
            });

            saveGraphToCache(parent, "GRAPH_POWER_TEMPERATURE");
        }
    }

    public String formatPace()
    {
        // Empty without time data; otherwise the duration per one current distance unit followed
        // by '/' and the unit's short name.
        if (!hasTimeData())
            return "";

        return Unit.formatDuration(getPace(), true, false) + "/" + Unit.getInstance().getCurrentDistanceUnitsShort(mLength);
    }

    public String formatPaceMovement()
    {
        // Same as formatPace but from moving time only.
        if (!hasTimeData())
            return "";

        return Unit.formatDuration(getPaceMovement(), true, false) + "/" + Unit.getInstance().getCurrentDistanceUnitsShort(mLength);
    }

    public String formatSpeedMovementAvg(boolean showUnit, boolean decimals)
    {
        // Empty without time data; the stored metres per second are converted to current speed
        // units first.
        if (!hasTimeData())
            return "";

        return Unit.formatSpeed(Unit.convertMetersPerSecondToCurrentSpeedUnits(mSpeedMovementAvg), showUnit, decimals);
    }

    public String formatLengthsElevation(boolean withUnit)
    {
        // Flat, rising and falling lengths, each converted and formatted with its metre value,
        // joined by ' / '.
        return Unit.formatDistance(getLengthElevationFlatCurrentDistanceUnit(), mLengthElevationFlat, withUnit, true) + " / " +
               Unit.formatDistance(getLengthElevationGainCurrentDistanceUnit(), mLengthElevationGain, withUnit, true) + " / " +
               Unit.formatDistance(getLengthElevationLossCurrentDistanceUnit(), mLengthElevationLoss, withUnit, true);
    }

    /**
     * Generate color preview of the track
     */
    public void generatePreview(TracksFile file, android.graphics.Point size, GlobalTracksFilesIndex gtfi)
    {
        // Draws a thumbnail of the route: longitude and latitude are projected to a w by h grid,
        // shifted to the origin, scaled to fit inside a 5 px margin, then drawn as lines in the
        // track colour without alpha and stored as PNG bytes.
        ArrayList<PointF> preview = new ArrayList<PointF>();
        ArrayList<Integer> segments = mSegments;
        float lngMax = 180.0f;
        float latMax = 90.0f;
        int color = Util.removeAlpha(getColor(gtfi));

        // Returns early when a thumbnail in the same colour already exists, so repeated calls cost
        // nothing until the colour changes.
        if (mPreviewColor == color && mPreview != null)
        {
            return;
        }

        if (mPreview != null)
        {
            try
            {
                mPreview.close();
            }
            catch (Exception e) {}
            mPreview = null;
        }

        // Fewer than two points leave no preview at all, after any old one was dropped above.
        if (mTrackPoints.size() < 2)
        {
            return;
        }

        // Example: a 1,080 x 1,920 screen gives w = 480 and h = 240.
        int w = (size.y > size.x ? size.y : size.x) / 4;
        int h = w / 2;
        PointF point = null;
        PointF minPoint = new PointF(Float.MAX_VALUE, Float.MAX_VALUE);
        PointF maxPoint = new PointF(0.0f, 0.0f);

        for (int i = 0; i < mTrackPoints.size(); i++)
        {
            point = new PointF();
            // Longitude -180 to 180 maps to 0 to w and latitude 90 to -90 to 0 to h, so north is
            // at the top.
            point.x = (float)((mTrackPoints.get(i).mLatLng.longitude + lngMax) * (w / (lngMax * 2.0f)));
            point.y = (float)((mTrackPoints.get(i).mLatLng.latitude * -1.0 + latMax) * (h / (latMax * 2.0f)));
            minPoint.x = Math.min(minPoint.x, point.x);
            minPoint.y = Math.min(minPoint.y, point.y);
            preview.add(point);
        }
        // Shifting by the minimum puts the track's top-left corner at 0, 0; maxPoint then holds
        // its extent.
        for (int i = 0; i < preview.size(); i++)
        {
            preview.get(i).x -= minPoint.x;
            preview.get(i).y -= minPoint.y;
            maxPoint.x = Math.max(maxPoint.x, preview.get(i).x);
            maxPoint.y = Math.max(maxPoint.y, preview.get(i).y);
        }

        // Example: an extent of 0.02 by 0.01 px gives min(470 / 0.02, 230 / 0.01) = 23,000, so the
        // height limits the scale and the track fills 460 by 230 px.
        float adjust = Math.min(
            (int)(w - 10.0f) / maxPoint.x, (int)(h - 10.0f) / maxPoint.y
        );
        // offsetX is the horizontal slack left after scaling; the later shift by previewMinX takes
        // it out again.
        float offsetX = (int)(w - 10.0f) - (adjust * maxPoint.x);

        // horizontal bounds of the scaled points
        float previewMinX = Float.MAX_VALUE;
        float previewMaxX = 0.0f;

        for (int i = 0; i < preview.size(); i++)
        {
            // Each coordinate is truncated to whole pixels and moved 5 px in from the edge.
            preview.get(i).x = (int)(offsetX + 5.0f + (preview.get(i).x * adjust));
            preview.get(i).y = (int)(5.0f + (preview.get(i).y * adjust));
            previewMinX = Math.min(previewMinX, preview.get(i).x);
            previewMaxX = Math.max(previewMaxX, preview.get(i).x);
        }

        // The bitmap is cropped to the used width plus 5 px on each side, while its height stays
        // h.
        int actualWidth = (int)(previewMaxX - previewMinX + 10.0f);
        Bitmap bitmap = Bitmap.createBitmap(actualWidth, h, Bitmap.Config.ARGB_8888);

        if (bitmap == null)
        {
            return;
        }

        Canvas canvas = new Canvas(bitmap);

        Paint paint = new Paint();
        paint.setAntiAlias(false);
        paint.setColor(Color.TRANSPARENT);

        canvas.drawRect(
            0.0f, 0.0f,
            actualWidth, h,
            paint
        );
        // Opaque line in the track colour, 6 px wide with round caps.
        paint.setColor(color);
        paint.setAlpha(255);
        paint.setStrokeWidth(6.0f);
        paint.setStrokeCap(Paint.Cap.ROUND);

        int fromX = (int)(preview.get(0).x - previewMinX + 5.0f);
        int fromY = (int)preview.get(0).y;

        for (int i = 1; i < preview.size(); i++)
        {
            int toX = (int)(preview.get(i).x - previewMinX + 5.0f);
            int toY = (int)preview.get(i).y;

            // A point that starts a segment is moved to without a line, so gaps between segments
            // stay open in the thumbnail.
            if (!segments.contains(i))
            {
                canvas.drawLine(fromX, fromY, toX, toY, paint);
                fromX = toX;
                fromY = toY;
            }
            else
            {
                fromX = toX;
                fromY = toY;
            }
        }

        mPreview = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, mPreview);

        // Remembered so the next call with the same colour returns early; loadPreviewFromCache
        // restores it from a cached image.
        mPreviewColor = color;
        savePreviewToCache(file);
    }

    /**
     * returns all links which are presented in this Track
     */
    public ArrayList<String> getAllLinks(Activity activity, boolean inDescription)
    {
        // Links stored on the track, then links found in its description, then links in the tracks
        // file's description; duplicates are kept.
        ArrayList<String> links = new ArrayList<String>();
        TracksFile tf = getTracksFile();

        links.addAll(mLinks);
        links.addAll(Text.extractLinks(mDesc));

        if (tf != null)
        {
            links.addAll(Text.extractLinks(tf.mDesc));
        }

        return links;
    }

    /**
     * returns list of image sizes for links
     */
    public ArrayList<String> getAllLinksMetadata(Activity activity)
    {
        // One 'ONLY_NORMAL_SIZE_IMAGE' entry per link, counted from the same three sources in the
        // same way as getAllLinks, so the two lists line up by index.
        ArrayList<String> links = new ArrayList<String>();
        TracksFile tf = getTracksFile();
        int count =
            mLinks.size()
            + Text.extractLinks(mDesc).size()
            + (tf != null ? Text.extractLinks(tf.mDesc).size() : 0)
        ;

        for (int i = 0; i < count; i++)
        {
            links.add("ONLY_NORMAL_SIZE_IMAGE");
        }

        return links;
    }

    @Override
    public int getColor(GlobalTracksFilesIndex gtfi)
    {
        // Looks up the owning tracks file through AppState and applies the private colour rule.
        return getColor(getTracksFile(), gtfi);
    }

    @Override
    public String getDesc()
    {
        return mDesc;
    }

    @Override
    public String getName()
    {
        return mName;
    }

    /**
     * returns the nearest TrackPoint index to the given LatLng
     * @return index, -1 if the list of TrackPoints is empty
     */
    public int getNearestPointIndex(LatLng ll)
    {
        // Linear scan over all points; on equal distances the earlier index is kept.
        int poiIndex = 0;

        if (mTrackPoints.size() > 0)
        {
            for (int i = 1; i < mTrackPoints.size(); i++)
            {
                if (Util.distance(mTrackPoints.get(i).mLatLng, ll)
                    < Util.distance(mTrackPoints.get(poiIndex).mLatLng, ll))
                {
                    poiIndex = i;
                }
            }

            return poiIndex;
        }

        return -1;
    }

    /**
     * returns nearest position on the route from the given position
     * @return LatLng, null if not found
     */
    public LatLng getNearestPointLatLng(LatLng ll)
    {
        // Only positions inside the track's box widened by 0.01 degrees are matched; the leg
        // before the nearest point is tried first, then the leg after it, and the nearest point
        // itself is the fallback when Util.pointOnLine returns null for both.
        LatLng pol = null;
        int poiIndex = -1;

        if (isInside(ll))
        {
            poiIndex = getNearestPointIndex(ll);

            if (poiIndex > -1)
            {
                LatLng nearest = mTrackPoints.get(poiIndex).mLatLng;

                if (poiIndex > 0)
                {
                    pol = Util.pointOnLine(
                        mTrackPoints.get(poiIndex - 1).mLatLng,
                        nearest,
                        ll
                    );
                }

                if (poiIndex < mTrackPoints.size() - 1 && pol == null)
                {
                    pol = Util.pointOnLine(nearest, mTrackPoints.get(poiIndex + 1).mLatLng, ll);
                }

                if (pol == null)
                {
                    pol = nearest;
                }
            }
        }

        return pol;
    }

    public MarkerOptionsWrapper getStartMarkerOptions(ContextThemeWrapper context)
    {
        String time = getStartTime(context);
        MarkerOptionsWrapper markerOpts = new MarkerOptionsWrapper();

        // The snippet shows the start time, or the description when there is no time, and then a
        // zero distance in the current unit.
        markerOpts.setPosition(getStartLatLng());
        markerOpts.setAlpha(AppSettings.getInstance().mTransparentMarkers ? 0.8f : 1.0f);
        markerOpts.setTitle(context.getString(R.string.other_track_route_start)
            + (!mName.equals("") ? ": " + mName : "")
        );
        // A '<br/>' ends the time or description line; with neither, only the distance is shown.
        markerOpts.setSnippet(
            (time.equals("")
                ? (mDesc.equals("") || mDesc.equals("") ? "" : mDesc + "<br/>")
                : time + "<br/>"
            )
            + "0 " + Unit.getInstance().getCurrentDistanceUnitsShort(mLength)
        );
        markerOpts.setZIndex(ZINDEX_START_END_MARKERS);
        markerOpts.setVisible(AppSettings.getInstance().mShowMarkers);

        markerOpts.setIcon(MapMarker.getDefaultMarkerBitmap());

        return markerOpts;
    }

    public MarkerOptionsWrapper getEndMarkerOptions(ContextThemeWrapper context)
    {
        String time = getEndTime(context);
        MarkerOptionsWrapper markerOpts = new MarkerOptionsWrapper();

        // The end snippet follows the start's pattern, with the end time and the formatted total
        // length.
        markerOpts.setPosition(getEndLatLng());
        markerOpts.setAlpha(AppSettings.getInstance().mTransparentMarkers ? 0.8f : 1.0f);
        markerOpts.setTitle(context.getString(R.string.other_track_route_end)
            + (!mName.equals("") ? ": " + mName : "")
        );
        markerOpts.setSnippet(
            (time.equals("")
                ? (mDesc.equals("") || mDesc.equals("") ? "" : mDesc + "<br/>")
                : time + "<br/>"
            )
            + formatLength(true)
        );
        markerOpts.setZIndex(ZINDEX_START_END_MARKERS);
        markerOpts.setVisible(AppSettings.getInstance().mShowMarkers);

        markerOpts.setIcon(MapMarker.getDefaultMarkerBitmap());

        return markerOpts;
    }

    public MarkerOptionsWrapper getStartBaseMarkerOptions()
    {
        MarkerOptionsWrapper markerOpts = new MarkerOptionsWrapper();
        // Base markers are anchored at their centre and shown according to the base markers
        // setting.
        markerOpts.setPosition(getStartLatLng());
        markerOpts.setVisible(AppSettings.getInstance().mShowBaseMarkers);
        markerOpts.setIcon(BitmapFactory.decodeResource(
            MainApplication.getAppContext().getResources(),
            R.drawable.marker_base_start
        ));
        markerOpts.setAnchor(0.5f, 0.5f);

        return markerOpts;
    }

    public MarkerOptionsWrapper getEndBaseMarkerOptions()
    {
        MarkerOptionsWrapper markerOpts = new MarkerOptionsWrapper();
        markerOpts.setPosition(getEndLatLng());
        markerOpts.setVisible(AppSettings.getInstance().mShowBaseMarkers);
        markerOpts.setIcon(BitmapFactory.decodeResource(
            MainApplication.getAppContext().getResources(),
            R.drawable.marker_base_end
        ));
        markerOpts.setAnchor(0.5f, 0.5f);

        return markerOpts;
    }

    public TrackPoint getEndTimePoint()
    {
        // Scans backwards for the last point with a non-zero time; null when no point has one.
        if (mTrackPoints != null && mTrackPoints.size() > 0)
        {
            for (int i = mTrackPoints.size() - 1; i >= 0; i--)
            {
                if (mTrackPoints.get(i).mTime != 0)
                {
                    return mTrackPoints.get(i);
                }
            }
        }

        return null;
    }

    public String getStartTime(ContextThemeWrapper context)
    {
        // Empty string when no point has a time.
        TrackPoint startPoint = getStartTimePoint();

        return (startPoint != null
            ? Unit.formatTime(
                context, startPoint.mTime, startPoint.mLatLng,
                true,
                true,
                true
                )
            : ""
        );
    }

    public String getEndTime(ContextThemeWrapper context)
    {
        // Empty string when no point has a time.
        TrackPoint endPoint = getEndTimePoint();

        return (endPoint != null
            ? Unit.formatTime(
                context, endPoint.mTime, endPoint.mLatLng,
                true,
                true,
                true
                )
            : ""
        );
    }

    public LatLng getStartLatLng()
    {
        // Needs at least one point.
        return mTrackPoints.get(0).mLatLng;
    }

    public LatLng getEndLatLng()
    {
        // Needs at least one point.
        return mTrackPoints.get(mTrackPoints.size() - 1).mLatLng;
    }

    public List<TrackPoint> getSegmentTrackPoints(int index)
    {
        return getSegmentTrackPoints(mTrackPoints, mSegments, index);
    }

    /**
     * returns LatLng by distance from start
     */
    public LatLng getLatLngByDistanceFromStart(float distance)
    {
        // The distance is in current display units and is converted to metres first.
        return getLatLngByDistanceFromStart(distance, false);
    }

    /**
     * returns LatLng by distance from start
     */
    public LatLng getLatLngByDistanceFromStart(float distance, boolean isInMeters)
    {
        if (!isInMeters)
        {
            distance = Unit.convertCurrentDistanceUnitsToMeters(distance, mLength);
        }

        ArrayList<TrackPoint> pntsPN = getPrevNextTrackPointsByDistanceFromStart(distance);

        if (pntsPN.size() > 1)
        {
            TrackPoint pntP = pntsPN.get(0);
            TrackPoint pntN = pntsPN.get(1);

            // Linear interpolation between the bracketing points. Example: previous at 100 m, next
            // at 300 m, target 150 m gives an offset of 0.25 of the way.
            float deltaDistance = pntN.mDistanceFromStart - pntP.mDistanceFromStart;
            float offset = (distance - pntP.mDistanceFromStart) / deltaDistance;
            return new LatLng(
                (float)pntP.mLatLng.latitude + ((float)(pntN.mLatLng.latitude - pntP.mLatLng.latitude) * offset),
                (float)pntP.mLatLng.longitude + ((float)(pntN.mLatLng.longitude - pntP.mLatLng.longitude) * offset)
            );
        }

        return null;
    }

    /**
     * returns LatLng by time from start
     */
    public LatLng getLatLngByTimeFromStart(float time)
    {
        // Interpolates the same way by time from start; null for an empty track.
        ArrayList<TrackPoint> pntsPN = getPrevNextTrackPointsByTimeFromStart(time);

        if (pntsPN.size() > 1)
        {
            TrackPoint pntP = pntsPN.get(0);
            TrackPoint pntN = pntsPN.get(1);

            float deltaTime = pntN.mTimeFromStart - pntP.mTimeFromStart;
            float offset = (time - pntP.mTimeFromStart) / deltaTime;
            return new LatLng(
                (float)pntP.mLatLng.latitude + ((float)(pntN.mLatLng.latitude - pntP.mLatLng.latitude) * offset),
                (float)pntP.mLatLng.longitude + ((float)(pntN.mLatLng.longitude - pntP.mLatLng.longitude) * offset)
            );
        }

        return null;
    }

    /**
     * returns summed duration of all segments
     */
    public float getSegmentsDuration()
    {
        // Each segment ends one point before the next segment's start, or at the last point.
        // Example: starts 0 and 5 with 10 points cover points 0 to 4 and 5 to 9; time between
        // segments is not counted.
        int start;
        int end;
        float duration = 0.0f;

        for (int i = 0; i < mSegments.size(); i++)
        {
            start = mSegments.get(i);

            if (i + 1 < mSegments.size())
            {
                end = mSegments.get(i + 1);
            }
            else
            {
                end = mTrackPoints.size();
            }
            end--;

            if (start < mTrackPoints.size() && end < mTrackPoints.size())
            {
                duration += (mTrackPoints.get(end).mTimeFromStart - mTrackPoints.get(start).mTimeFromStart);
            }
        }

        return duration;
    }

    /**
     * returns length of the track in current units
     */
    public float getLengthCurrentDistanceUnit()
    {
        // Stored metres converted to the current distance unit.
        return Unit.convertMetersToCurrentDistanceUnits(mLength);
    }

    /**
     * returns length of the track at flat elevation in current units
     */
    public float getLengthElevationFlatCurrentDistanceUnit()
    {
        return Unit.convertMetersToCurrentDistanceUnits(mLengthElevationFlat);
    }

    /**
     * returns length of the track at gain elevation in current units
     */
    public float getLengthElevationGainCurrentDistanceUnit()
    {
        return Unit.convertMetersToCurrentDistanceUnits(mLengthElevationGain);
    }

    /**
     * returns length of the track at loss elevation in current units
     */
    public float getLengthElevationLossCurrentDistanceUnit()
    {
        return Unit.convertMetersToCurrentDistanceUnits(mLengthElevationLoss);
    }

    /**
     * returns elevation gain of the track in current units
     */
    public float getElevationGain()
    {
        return Unit.convertMetersToCurrentElevationUnits(mElevationGain);
    }

    /**
     * returns elevation loss of the track in current units
     */
    public float getElevationLoss()
    {
        // Converted to current elevation units; the value stays at or below zero.
        return Unit.convertMetersToCurrentElevationUnits(mElevationLoss);
    }

    /**
     * returns elevation difference
     */
    public float getElevationDifference()
    {
        return Unit.convertMetersToCurrentElevationUnits(mElevationDifference);
    }

    /**
     * returns average data unit in current units
     */
    public float getDataAvg(int type)
    {
        // Only speed, cadence, heart rate, power and temperature have averages; other kinds give
        // 0.
        float avg = 0.0f;

        switch (type)
        {
            case DATA_SPEED: // speed
                avg = Unit.convertMetersPerSecondToCurrentSpeedUnits(mSpeedAvg);
                break;

            case DATA_CADENCE: // cadence
                avg = Unit.convertRpmToCurrentCadenceUnits(mCadenceAvg);
                break;

            case DATA_HEART_RATE: // heart rate
                avg = Unit.convertBpmToCurrentHeartrateUnits(mHeartRateAvg);
                break;

            case DATA_POWER: // power
                avg = Unit.convertWattsToCurrentPowerUnits(mPowerAvg);
                break;

            case DATA_TEMPERATURE: // temperature
                avg = Unit.convertCelsiusToCurrentTemperatureUnits(mTemperatureAvg);
                break;

            default:
                break;
        }

        return avg;
    }

    /**
     * returns minimum data unit in current units
     */
    public float getDataMin(int type)
    {
        // Converts the stored minimum of a kind to current units; unknown kinds give 0.
        float min = 0.0f;

        switch (type)
        {
            case DATA_ELEVATION: // elevation
                min = Unit.convertMetersToCurrentElevationUnits(mElevationMin);
                break;

            case DATA_ELEVATION_CHANGE: // elevation change
                min = Unit.convertAngleOfInclineToCurrentElevationChangeUnits(mElevationChangeMin);
                break;

            case DATA_SPEED: // speed
                min = Unit.convertMetersPerSecondToCurrentSpeedUnits(mSpeedMin);
                break;

            case DATA_SPEED_CHANGE: // speed change
                min = Unit.convertAccelerationToCurrentSpeedChangeUnits(mSpeedChangeMin);
                break;

            case DATA_CADENCE: // cadence
                min = Unit.convertRpmToCurrentCadenceUnits(mCadenceMin);
                break;

            case DATA_HEART_RATE: // heart rate
                min = Unit.convertBpmToCurrentHeartrateUnits(mHeartRateMin);
                break;

            case DATA_POWER: // power
                min = Unit.convertWattsToCurrentPowerUnits(mPowerMin);
                break;

            case DATA_TEMPERATURE: // temperature
                min = Unit.convertCelsiusToCurrentTemperatureUnits(mTemperatureMin);
                break;

            default:
                break;
        }

        return min;
    }

    /**
     * returns maximum data unit in current units
     */
    public float getDataMax(int type)
    {
        // Converts the stored maximum of a kind to current units; unknown kinds give 0.
        float max = 0.0f;

        switch (type)
        {
            case DATA_ELEVATION: // elevation
                max = Unit.convertMetersToCurrentElevationUnits(mElevationMax);
                break;

            case DATA_ELEVATION_CHANGE: // elevation change
                max = Unit.convertAngleOfInclineToCurrentElevationChangeUnits(mElevationChangeMax);
                break;

            case DATA_SPEED: // speed
                max = Unit.convertMetersPerSecondToCurrentSpeedUnits(mSpeedMax);
                break;

            case DATA_SPEED_CHANGE: // speed change
                max = Unit.convertAccelerationToCurrentSpeedChangeUnits(mSpeedChangeMax);
                break;

            case DATA_CADENCE: // cadence
                max = Unit.convertRpmToCurrentCadenceUnits(mCadenceMax);
                break;

            case DATA_HEART_RATE: // heart rate
                max = Unit.convertBpmToCurrentHeartrateUnits(mHeartRateMax);
                break;

            case DATA_POWER: // power
                max = Unit.convertWattsToCurrentPowerUnits(mPowerMax);
                break;

            case DATA_TEMPERATURE: // temperature
                max = Unit.convertCelsiusToCurrentTemperatureUnits(mTemperatureMax);
                break;

            default:
                break;
        }

        return max;
    }

    /**
     * returns smoothed data
     */
    public int getSmoothedData()
    {
        return mDataSmoothed;
    }

    /**
     * returns Track pace per current distance unit
     */
    public float getPace()
    {
        // Example: a duration of 3,600 over 12 current distance units gives 300 per unit; without
        // time data the result is 0.
        if (hasTimeData())
        {
            return mDuration / Unit.convertMetersToCurrentDistanceUnits(mLength);
        }
        else
        {
            return 0f;
        }
    }

    /**
     * returns Track pace without pauses per current distance unit
     */
    public float getPaceMovement()
    {
        // Same as getPace but from moving time only.
        if (hasTimeData())
        {
            return mDurationMovement / Unit.convertMetersToCurrentDistanceUnits(mLength);
        }
        else
        {
            return 0f;
        }
    }

    /**
     * returns list of up to 15 panoramio photos URLs by the track route
     */
    public ArrayList<String> getPanoramioPhotosLinks(Activity context, boolean originalSize)
    {
        return getPanoramioPhotosLinks(context, originalSize, false);
    }

    /**
     * returns list of up to 15 panoramio photos URLs by the track route
     */
    public ArrayList<String> getPanoramioPhotosLinks(Activity context, boolean originalSize, boolean moreInfo)
    {
        // Samples 15 points spread evenly over the track and keeps the first link from each result
        // that is not already collected. Example: 100 points give a step of about 7.14, sampling
        // indexes 0, 7, 14 up to 92, with the last sample forced to 99.
        ArrayList<String> pntLnks = new ArrayList<String>();
        ArrayList<String> lnks;
        int max = 15;

        float step = mTrackPoints.size() / ((float)max - 1);

        for (int i = 0; i < max; i++)
        {
            int indx = (int)(i * step);

            if (i == max - 1 || indx >= mTrackPoints.size())
            {
                indx = mTrackPoints.size() - 1;
            }

            if (indx < 0 || indx >= mTrackPoints.size())
            {
                continue;
            }

            LatLng center = mTrackPoints.get(indx).mLatLng;
            // The search box spans 0.025 degrees each way around the sample point.
            LatLng sw = new LatLng(center.latitude - 0.025, center.longitude - 0.025);
            LatLng ne = new LatLng(center.latitude + 0.025, center.longitude + 0.025);
            lnks = Network.getPanoramioPhotosLinks(context, sw, ne, PANORAMIO_PHOTOS_COUNT, originalSize, moreInfo);

            for (int j = 0; j < lnks.size(); j++)
            {
                if (!pntLnks.contains(lnks.get(j)))
                {
                    pntLnks.add(lnks.get(j));
                    break;
                }
            }
        }

        return pntLnks;
    }

    public TrackPoint getStartTimePoint() {
        return getStartTimePoint(0);
    }

    /**
     * Returns null when no point from fromIdx onwards has a non-zero time.
     */
    public TrackPoint getStartTimePoint(int fromIdx) {
        int startTimePointIdx = getStartTimePointIdx(fromIdx);
        if ((startTimePointIdx >= 0) && (startTimePointIdx < mTrackPoints.size())) {
            return mTrackPoints.get(startTimePointIdx);
        } else {
            return null;
        }
    }

    public int getStartTimePointIdx() {
        return getStartTimePointIdx(0);
    }

    /**
     * Index of the first point from fromIdx with a non-zero time, or -1 when none exists.
     */
    public int getStartTimePointIdx(int fromIdx) {
        if ((mTrackPoints != null) && (mTrackPoints.size() > 0)) {
            for (int i = fromIdx; i < mTrackPoints.size(); i++) {
                if (mTrackPoints.get(i).mTime != 0) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * With null returns the cached corner from computeTrackSouthwestNortheast; otherwise widens
     * the given corner by this track's points, so a caller can fold several tracks into one box.
     */
    public LatLng getTrackNortheast(LatLng northeast) {
        if (northeast == null) {
            return mNortheast;
        } else {
            for (TrackPoint tp : mTrackPoints) {
                if (tp.mLatLng.latitude > northeast.latitude) {
                    northeast = new LatLng(tp.mLatLng.latitude, northeast.longitude);
                }
                if (tp.mLatLng.longitude > northeast.longitude) {
                    northeast = new LatLng(northeast.latitude, tp.mLatLng.longitude);
                }
            }

            return northeast;
        }
    }

    /**
     * Counterpart of getTrackNortheast for the lower-left corner.
     */
    public LatLng getTrackSouthwest(LatLng southwest) {
        if (southwest == null) {
            return mSouthwest;
        } else {
            for (TrackPoint tp : mTrackPoints) {
                if (tp.mLatLng.latitude < southwest.latitude) {
                    southwest = new LatLng(tp.mLatLng.latitude, southwest.longitude);
                }
                if (tp.mLatLng.longitude < southwest.longitude) {
                    southwest = new LatLng(southwest.latitude, tp.mLatLng.longitude);
                }
            }

            return southwest;
        }
    }

    /**
     * Empty for track types other than TRACK and ROUTE.
     */
    public String getTrackTypeString(ContextThemeWrapper ctw) {
        if (mTrackType == TrackType.TRACK) {
            return ctw.getString(R.string.other_track_type_name);
        } else if (mTrackType == TrackType.ROUTE) {
            return ctw.getString(R.string.other_route_type_name);
        } else {
            return "";
        }
    }

    public TracksFile getTracksFile() {
        return AppState.getInstance().getAllTracksFiles().getTracksFileForTrack(this);
    }

    /**
     * One point in every n so that about 1,000 are used. Example: 4,500 points give 4, while fewer
     * than 2,000 give 1.
     */
    public int getUseEveryNthPoint() {
        int useEveryNthPoint = mTrackPoints.size() / 1000;
        return useEveryNthPoint < 1 ? 1 : useEveryNthPoint;
    }

    /**
     * Stale when there is no graph, when the axis is distance or there is no time data and
     * distance units changed, or when a track with time data has a changed axis setting.
     */
    public boolean graphCadenceHeartrateNeedsReload() {
        return ((mGraphCadenceHeartrate == null)
                || ((((AppSettings.getInstance().mTrackGraphXAxis == TrackGraphXAxis.DISTANCE) || !hasTimeData())
                && (mDistanceUnitsCadenceHeartrate != AppSettings.getInstance().mDistanceUnits.ordinal()))
                || (hasTimeData() && (mGraphCadenceHeartrateXAxis != AppSettings.getInstance().mTrackGraphXAxis))));
    }

    /**
     * An existing graph with only speed change data stays valid while speed is not shown in
     * graphs. Otherwise a changed axis, distance units, elevation change units or speed flag makes
     * it stale.
     */
    public boolean graphElevationChangeSpeedChangeNeedsReload() {
        if ((mGraphElevationChangeSpeedChange != null) && !hasData(DATA_ELEVATION_CHANGE) && hasData(DATA_SPEED_CHANGE)
                && !AppSettings.getInstance().mSpeedInGraph) {
            return false;
        }

        return (mGraphElevationChangeSpeedChange == null) ||
                ((((AppSettings.getInstance().mTrackGraphXAxis == TrackGraphXAxis.DISTANCE) ||
                        !hasTimeData()) &&
                        (mDistanceUnitsElevationChangeSpeedChange != AppSettings.getInstance().mDistanceUnits.ordinal())) ||
                        (hasTimeData() && (mGraphElevationChangeSpeedChangeXAxis != AppSettings.getInstance().mTrackGraphXAxis)) ||
                        (hasData(DATA_ELEVATION_CHANGE) && (mElevationChangeUnits != AppSettings.getInstance().mElevationChangeUnits.ordinal())) ||
                        (hasData(DATA_SPEED_CHANGE) && (mGraphElevationChangeSpeedChangeWithSpeed != AppSettings.getInstance().mSpeedInGraph)));
    }

    public boolean graphElevationSpeedNeedsReload() {
        // A graph holding only speed data needs no reload while speed is not shown in graphs.
        if ((mGraphElevationSpeed != null) && !hasData(DATA_ELEVATION) && hasData(DATA_SPEED)
                && !AppSettings.getInstance().mSpeedInGraph) {
            return false;
        }

        // Fresh only if a graph exists and every recorded setting still matches: distance units
        // unless a time axis applies, the axis for timed tracks, elevation units when elevation
        // exists, speed units and the speed flag when speed exists.
        return !((mGraphElevationSpeed != null)
                && (((AppSettings.getInstance().mTrackGraphXAxis != TrackGraphXAxis.DISTANCE) && hasTimeData())
                || (mDistanceUnitsElevationSpeed == AppSettings.getInstance().mDistanceUnits.ordinal()))
                && (!hasTimeData() || (mGraphElevationSpeedXAxis == AppSettings.getInstance().mTrackGraphXAxis))
                && (!hasData(DATA_ELEVATION) || (mElevationUnits == AppSettings.getInstance().mElevationUnits.ordinal()))
                && (!hasData(DATA_SPEED) || (mSpeedUnits == AppSettings.getInstance().mSpeedUnits.ordinal())
                || !AppSettings.getInstance().mSpeedInGraph)
                && (!hasData(DATA_SPEED) || (mGraphElevationSpeedWithSpeed == AppSettings.getInstance().mSpeedInGraph)));
    }

    /**
     * Stale when there is no graph or when distance units, the axis or, with temperature data, the
     * temperature units changed since drawing.
     */
    public boolean graphPowerTemperatureNeedsReload() {
        return ((mGraphPowerTemperature == null)
                || ((((AppSettings.getInstance().mTrackGraphXAxis == TrackGraphXAxis.DISTANCE) || !hasTimeData())
                && (mDistanceUnitsPowerTemperature != AppSettings.getInstance().mDistanceUnits.ordinal()))
                || (hasTimeData() && (mGraphPowerTemperatureXAxis != AppSettings.getInstance().mTrackGraphXAxis))
                || (hasData(DATA_TEMPERATURE) && (mTemperatureUnits != AppSettings.getInstance().mTemperatureUnits.ordinal()))));
    }

    /**
     * Kinds present in DATA_* order, elevation first, temperature last.
     */
    public ArrayList<Integer> hasData() {
        ArrayList<Integer> hasData = new ArrayList<>();
        if (hasData(DATA_ELEVATION)) {
            hasData.add(DATA_ELEVATION);
        }
        if (hasData(DATA_SPEED)) {
            hasData.add(DATA_SPEED);
        }
        if (hasData(DATA_ELEVATION_CHANGE)) {
            hasData.add(DATA_ELEVATION_CHANGE);
        }
        if (hasData(DATA_SPEED_CHANGE)) {
            hasData.add(DATA_SPEED_CHANGE);
        }
        if (hasData(DATA_CADENCE)) {
            hasData.add(DATA_CADENCE);
        }
        if (hasData(DATA_HEART_RATE)) {
            hasData.add(DATA_HEART_RATE);
        }
        if (hasData(DATA_POWER)) {
            hasData.add(DATA_POWER);
        }
        if (hasData(DATA_TEMPERATURE)) {
            hasData.add(DATA_TEMPERATURE);
        }
        return hasData;
    }

    /**
     * Kinds with a signed range test both extremes against their starting values; the others only
     * need a non-zero maximum.
     */
    public boolean hasData(int data) {
        switch (data) {
            case DATA_ELEVATION:
                return ((mElevationMin != Float.MAX_VALUE)
                        && (mElevationMax != -Float.MAX_VALUE));
            case DATA_SPEED:
                return (mSpeedMax != 0);
            case DATA_ELEVATION_CHANGE:
                return ((mElevationChangeMin != Float.MAX_VALUE)
                        && (mElevationChangeMax != -Float.MAX_VALUE));
            case DATA_SPEED_CHANGE:
                return ((mSpeedChangeMin != Float.MAX_VALUE)
                        && (mSpeedChangeMax != -Float.MAX_VALUE));
            case DATA_CADENCE:
                return (mCadenceMax != 0);
            case DATA_HEART_RATE:
                return (mHeartRateMax != 0);
            case DATA_POWER:
                return (mPowerMax != 0);
            case DATA_TEMPERATURE:
                return ((mTemperatureMin != Float.MAX_VALUE)
                        && (mTemperatureMax != -Float.MAX_VALUE));
            default:
                return false;
        }
    }

    public int hasDataBits() {
        int hasDataBits = 0;

        // Bit i is set for each DATA_* index, giving bits 0..7; MASK_DATA_TIME (0x100) is bit 8 and
        // cannot collide. Example: elevation and speed with time give 0x103.
        for (int i = 0; i < DATA_COUNT; i++) {
            if (hasData(i)) {
                hasDataBits |= (1 << i);
            }
        }
        if (hasTimeData()) {
            hasDataBits |= MASK_DATA_TIME;
        }

        return hasDataBits;
    }

    public boolean hasTimeData() {
        // A non-zero duration means the track has time data.
        return (mDuration != 0);
    }

    /**
     * Box widened by 0.01 degrees on each side; needs computed bounds.
     */
    public boolean isInside(LatLng p) {
        LatLng southwest = getTrackSouthwest(null);
        LatLng northeast = getTrackNortheast(null);

        southwest = new LatLng(southwest.latitude - 0.01, southwest.longitude - 0.01);
        northeast = new LatLng(northeast.latitude + 0.01, northeast.longitude + 0.01);

        return Util.isInside(p, southwest, northeast);
    }

    /**
     * False when the track belongs to no tracks file.
     */
    public boolean isTrackbookTrack() {
        TracksFile trackFile = getTracksFile();
        return (trackFile != null) && (trackFile.isTrackbookTracksFile());
    }

    /**
     * Reads the layout saveToCache writes, in the same order; a change to one method needs the
     * same change in the other. Links and points are appended, so the track should start empty.
     */
    public void loadFromCache(DataInputStream dis, int cacheFileVersion) throws IOException {
        // The type is stored by enum ordinal, so TrackType declaration order must not change.
        mTrackType = TrackType.values()[dis.readInt()];
        mName = dis.readUTF();
        mCmt = dis.readUTF();
        mDesc = dis.readUTF();
        mSrc = dis.readUTF();
        mNumber = dis.readUTF();
        mType = dis.readUTF();

        int linksCount = dis.readInt();
        for (int i = 0; i < linksCount; i++) {
            mLinks.add(dis.readUTF());
        }

        mLength = dis.readFloat();

        // Each optional block is read only when its flag is true; otherwise the fields keep their
        // starting values, which hasData then reads as no data.
        if (dis.readBoolean()) {
            mElevationGain = dis.readFloat();
            mElevationLoss = dis.readFloat();
            mElevationMin = dis.readFloat();
            mElevationMax = dis.readFloat();
            mElevationDifference = dis.readFloat();
            mLengthElevationFlat = dis.readFloat();
            mLengthElevationGain = dis.readFloat();
            mLengthElevationLoss = dis.readFloat();
        }
        if (dis.readBoolean()) {
            mSpeedAvg = dis.readFloat();
            mSpeedMovementAvg = dis.readFloat();
            mSpeedMin = dis.readFloat();
            mSpeedMax = dis.readFloat();
        }
        if (dis.readBoolean()) {
            mElevationChangeMin = dis.readFloat();
            mElevationChangeMax = dis.readFloat();
        }
        if (dis.readBoolean()) {
            mSpeedChangeMin = dis.readFloat();
            mSpeedChangeMax = dis.readFloat();
        }
        if (dis.readBoolean()) {
            mCadenceAvg = dis.readFloat();
            mCadenceMin = dis.readFloat();
            mCadenceMax = dis.readFloat();
        }
        if (dis.readBoolean()) {
            mHeartRateAvg = dis.readFloat();
            mHeartRateMin = dis.readFloat();
            mHeartRateMax = dis.readFloat();
        }
        if (dis.readBoolean()) {
            mPowerAvg = dis.readFloat();
            mPowerMin = dis.readFloat();
            mPowerMax = dis.readFloat();
        }
        if (dis.readBoolean()) {
            mTemperatureAvg = dis.readFloat();
            mTemperatureMin = dis.readFloat();
            mTemperatureMax = dis.readFloat();
        }
        if (dis.readBoolean()) {
            mDuration = dis.readFloat();
            mDurationMovement = dis.readFloat();
            mStartTimeMillis = dis.readLong();
        }

        mCustomColor = dis.readBoolean();
        // The colour is stored only when custom.
        if (mCustomColor) {
            mColor = dis.readInt();
        }

        int trackPointsCount = dis.readInt();
        for (int i = 0; i < trackPointsCount; i++) {
            TrackPoint trackPoint = new TrackPoint();
            // cacheFileVersion is passed on so each point can read its own fields in the matching
            // layout.
            trackPoint.loadFromCache(dis, cacheFileVersion);
            mTrackPoints.add(trackPoint);
        }

        int splitsCount = dis.readInt();
        for (int i = 0; i < splitsCount; i++) {
            mSegments.add(dis.readInt());
        }

        // Bounds are not stored in the cache; they are rebuilt from the loaded points.
        computeTrackSouthwestNortheast();

        mVisible = dis.readBoolean();
    }

    /**
     * Each file found replaces the in-memory graph and is stamped with the current settings, so
     * the reload checks treat it as drawn with them.
     */
    public void loadGraphsFromCache(TracksFile trackFile) {
        loadGraphFromCache(trackFile, "GRAPH_ELEVATION_SPEED", new SimpleCallbackParam<ByteArrayOutputStream>() {
            @Override
            public void call(ByteArrayOutputStream graph) {
                if (mGraphElevationSpeed != null) {
                    try {
                        mGraphElevationSpeed.close();
                    } catch (Exception e) {
                        // Ignored.
                    }
                }

                mGraphElevationSpeed = graph;
                setDistanceUnitsElevationSpeed(Track.this, AppSettings.getInstance().mDistanceUnits.ordinal());
                setElevationUnits(Track.this, AppSettings.getInstance().mElevationUnits.ordinal());
                setSpeedUnits(Track.this, AppSettings.getInstance().mSpeedUnits.ordinal());
                setGraphElevationSpeedWithSpeed(Track.this, AppSettings.getInstance().mSpeedInGraph);
                setGraphElevationSpeedXAxis(Track.this, AppSettings.getInstance().mTrackGraphXAxis);
            }
        });
        loadGraphFromCache(trackFile, "GRAPH_ELEVATION_CHANGE_SPEED_CHANGE", new SimpleCallbackParam<ByteArrayOutputStream>() {
            @Override
            public void call(ByteArrayOutputStream graph) {
                if (mGraphElevationChangeSpeedChange != null) {
                    try {
                        mGraphElevationChangeSpeedChange.close();
                    } catch (Exception e) {
                        // Ignored.
                    }
                }

                mGraphElevationChangeSpeedChange = graph;
                setDistanceUnitsElevationChangeSpeedChange(Track.this, AppSettings.getInstance().mDistanceUnits.ordinal());
                setElevationChangeUnits(Track.this, AppSettings.getInstance().mElevationChangeUnits.ordinal());
                setGraphElevationChangeSpeedChangeWithSpeed(Track.this, AppSettings.getInstance().mSpeedInGraph);
                setGraphElevationChangeSpeedChangeXAxis(Track.this, AppSettings.getInstance().mTrackGraphXAxis);
            }
        });
        loadGraphFromCache(trackFile, "GRAPH_CADENCE_HEARTRATE", new SimpleCallbackParam<ByteArrayOutputStream>() {
            @Override
            public void call(ByteArrayOutputStream graph) {
                if (mGraphCadenceHeartrate != null) {
                    try {
                        mGraphCadenceHeartrate.close();
                    } catch (Exception e) {
                        // Ignored.
                    }
                }

                mGraphCadenceHeartrate = graph;
                setDistanceUnitsCadenceHeartrate(Track.this, AppSettings.getInstance().mDistanceUnits.ordinal());
                setGraphCadenceHeartrateXAxis(Track.this, AppSettings.getInstance().mTrackGraphXAxis);
            }
        });
        loadGraphFromCache(trackFile, "GRAPH_POWER_TEMPERATURE", new SimpleCallbackParam<ByteArrayOutputStream>() {
            @Override
            public void call(ByteArrayOutputStream graph) {
                if (mGraphPowerTemperature != null) {
                    try {
                        mGraphPowerTemperature.close();
                    } catch (Exception e) {
                        // Ignored.
                    }
                }

                mGraphPowerTemperature = graph;
                setDistanceUnitsPowerTemperature(Track.this, AppSettings.getInstance().mDistanceUnits.ordinal());
                setTemperatureUnits(Track.this, AppSettings.getInstance().mTemperatureUnits.ordinal());
                setGraphPowerTemperatureXAxis(Track.this, AppSettings.getInstance().mTrackGraphXAxis);
            }
        });
    }

    /**
     * Loads the cached thumbnail and recovers its line colour with Util.getColorFromPreviewBitmap,
     * so generatePreview can skip redrawing when the colour still matches.
     */
    public void loadPreviewFromCache(TracksFile trackFile) {
        String mapPreviewFile = getGraphOrPreviewCachePath(trackFile, "PREVIEW");
        if (mapPreviewFile == null) {
            return;
        }
        ByteArrayOutputStream mapPreview = FileSystem.decodeImageFile(mapPreviewFile);
        if (mapPreview != null) {
            if (mPreview != null) {
                try {
                    mPreview.close();
                } catch (Exception e) {
                    // Ignored.
                }
            }
            mPreview = mapPreview;

            Bitmap mapPreviewBitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(mPreview.toByteArray()));
            if (mapPreviewBitmap != null) {
                mPreviewColor = Util.getColorFromPreviewBitmap(mapPreviewBitmap);
            }
        }
    }

    /**
     * Runs once per track; setTrackPoints resets the flag to force another pass.
     */
    public void postProcessTrack(boolean smoothable) {
        if (!mTrackPostprocessed) {
            computeStartTimeMillis();
            // Duration comes before the gap fixes because hasTimeData reads mDuration to decide
            // whether times are fixed.
            computeDuration();
            if (hasTimeData()) {
                fixMissingTimeData();
            }
            if (hasData(DATA_ELEVATION)) {
                fixMissingElevationData();
            }
            if (hasData(DATA_SPEED)) {
                fixMissingSpeedData();
            }
            if (hasData(DATA_ELEVATION_CHANGE)) {
                fixMissingElevationChangeData();
            }
            if (hasData(DATA_SPEED_CHANGE)) {
                fixMissingSpeedChangeData();
            }
            if (hasData(DATA_CADENCE)) {
                fixMissingCadenceData();
            }
            if (hasData(DATA_HEART_RATE)) {
                fixMissingHeartRateData();
            }
            if (hasData(DATA_POWER)) {
                fixMissingPowerData();
            }
            if (hasData(DATA_TEMPERATURE)) {
                fixMissingTemperatureData();
            }
            // The segment fix must precede computeDurationMovement, which iterates over the
            // segments.
            fixSegmentsCount();
            computeDurationMovement();
            computeTrackSouthwestNortheast();
            if (smoothable) {
                // Smoothing comes before the statistics so averages and speeds use the final
                // series.
                smoothData();
            }
            computeTrackStatistics();

            mTrackPostprocessed = true;
        }
    }

    /**
     * Deletes the four graph files and the preview; names with no path are skipped.
     */
    public void removeFromCache(TracksFile tracksFile) {
        String[] fileNames = new String[] {"GRAPH_ELEVATION_SPEED", "GRAPH_ELEVATION_CHANGE_SPEED_CHANGE",
                "GRAPH_CADENCE_HEARTRATE", "GRAPH_POWER_TEMPERATURE", "PREVIEW"};

        for (String fn : fileNames) {
            String fileName = getGraphOrPreviewCachePath(tracksFile, fn);
            if (fileName == null) {
                continue;
            }

            File file = new File(fileName);
            if (file.exists()) {
                file.delete();
            }
        }
    }

    /**
     * Gives generateGraph everything about one graph's two curves: presence, per-point values,
     * extremes and ranges (true for current units, false for stored raw units), formatting,
     * labels, colours, and creating, storing and clearing the bitmap.
     */
    public interface DataGenerateGraphCallbacks {
        boolean hasFirstData();
        boolean hasSecondData();
        float getFirstData(int index);
        float getSecondData(int index);
        float getFirstDataMin(boolean currentUnit);
        float getFirstDataMax(boolean currentUnit);
        float getSecondDataMin(boolean currentUnit);
        float getSecondDataMax(boolean currentUnit);
        String formatFirstData(float value, boolean showUnit, String pattern);
        String formatSecondData(float value, boolean showUnit, String pattern);
        String getFirstDataLabel(ContextThemeWrapper context);
        String getSecondDataLabel(ContextThemeWrapper context);
        ByteArrayOutputStream getGraph();
        void saveBitmap(Bitmap bitmap);
        Bitmap createBitmap(android.graphics.Point bitmapSize);
        void clearGraph();
        float getFirstDataDifference(boolean currentUnit);
        float getSecondDataDifference(boolean currentUnit);
        int getFirstDataColorGain();
        int getFirstDataColorLoss();
        int getSecondDataColorGain();
        int getSecondDataColorLoss();
    }
    
    // Saves graphs data to cache
    public void saveGraphsToCache(TracksFile tracksFile) {
        // Writes all four graphs; graphs not in memory are skipped by saveGraphToCache.
        saveGraphToCache(tracksFile, "GRAPH_ELEVATION_SPEED");
        saveGraphToCache(tracksFile, "GRAPH_ELEVATION_CHANGE_SPEED_CHANGE");
        saveGraphToCache(tracksFile, "GRAPH_CADENCE_HEARTRATE");
        saveGraphToCache(tracksFile, "GRAPH_POWER_TEMPERATURE");
    }
    
    public void savePreviewToCache(TracksFile tracksFile) {
        if ((tracksFile != null) && (mPreview != null)) {
            // The stored PNG bytes are decoded and written again as PNG to the hashed preview
            // path.
            Bitmap previewBitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(mPreview.toByteArray()));
            if (previewBitmap != null) {
                String previewPath = getGraphOrPreviewCachePath(tracksFile, "PREVIEW");
                FileSystem.saveBitmapToFile(previewBitmap, previewPath, Bitmap.CompressFormat.PNG);
                previewBitmap.recycle();
            }
        }
    }
    
    /**
     * Writes fixed metadata, then one flag per data kind followed by its fields only when present,
     * then duration fields, colour, points, segments and the visibility flag.
     */
    public void saveToCache(DataOutputStream stream) throws IOException {
        stream.writeInt(mTrackType.ordinal());
        stream.writeUTF(mName);
        stream.writeUTF(mCmt);
        stream.writeUTF(mDesc);
        stream.writeUTF(mSrc);
        stream.writeUTF(mNumber);
        stream.writeUTF(mType);
        stream.writeInt(mLinks.size());
        for (int i = 0; i < mLinks.size(); i++)
            stream.writeUTF(mLinks.get(i));
        stream.writeFloat(mLength);
        // The flag written here is the one loadFromCache reads to decide whether the block
        // follows.
        stream.writeBoolean(hasData(DATA_ELEVATION));
        if (hasData(DATA_ELEVATION)) {
            stream.writeFloat(mElevationGain);
            stream.writeFloat(mElevationLoss);
            stream.writeFloat(mElevationMin);
            stream.writeFloat(mElevationMax);
            stream.writeFloat(mElevationDifference);
            stream.writeFloat(mLengthElevationFlat);
            stream.writeFloat(mLengthElevationGain);
            stream.writeFloat(mLengthElevationLoss);
        }
        stream.writeBoolean(hasData(DATA_SPEED));
        if (hasData(DATA_SPEED)) {
            stream.writeFloat(mSpeedAvg);
            stream.writeFloat(mSpeedMovementAvg);
            stream.writeFloat(mSpeedMin);
            stream.writeFloat(mSpeedMax);
        }
        stream.writeBoolean(hasData(DATA_ELEVATION_CHANGE));
        if (hasData(DATA_ELEVATION_CHANGE)) {
            stream.writeFloat(mElevationChangeMin);
            stream.writeFloat(mElevationChangeMax);
        }
        stream.writeBoolean(hasData(DATA_SPEED_CHANGE));
        if (hasData(DATA_SPEED_CHANGE)) {
            stream.writeFloat(mSpeedChangeMin);
            stream.writeFloat(mSpeedChangeMax);
        }
        stream.writeBoolean(hasData(DATA_CADENCE));
        if (hasData(DATA_CADENCE)) {
            stream.writeFloat(mCadenceAvg);
            stream.writeFloat(mCadenceMin);
            stream.writeFloat(mCadenceMax);
        }
        stream.writeBoolean(hasData(DATA_HEART_RATE));
        if (hasData(DATA_HEART_RATE)) {
            stream.writeFloat(mHeartRateAvg);
            stream.writeFloat(mHeartRateMin);
            stream.writeFloat(mHeartRateMax);
        }
        stream.writeBoolean(hasData(DATA_POWER));
        if (hasData(DATA_POWER)) {
            stream.writeFloat(mPowerAvg);
            stream.writeFloat(mPowerMin);
            stream.writeFloat(mPowerMax);
        }
        stream.writeBoolean(hasData(DATA_TEMPERATURE));
        if (hasData(DATA_TEMPERATURE)) {
            stream.writeFloat(mTemperatureAvg);
            stream.writeFloat(mTemperatureMin);
            stream.writeFloat(mTemperatureMax);
        }
        // Time fields are written only when the duration is non-zero.
        stream.writeBoolean(hasTimeData());
        if (hasTimeData()) {
            stream.writeFloat(mDuration);
            stream.writeFloat(mDurationMovement);
            stream.writeLong(mStartTimeMillis);
        }
        stream.writeBoolean(mCustomColor);
        if (mCustomColor)
            stream.writeInt(mColor);
        // The count comes first so the reader knows how many points follow.
        stream.writeInt(mTrackPoints.size());
        for (int i = 0; i < mTrackPoints.size(); i++)
            mTrackPoints.get(i).saveToCache(stream);
        // Save segments to cache
        stream.writeInt(mSegments.size());
        for (int i = 0; i < mSegments.size(); i++)
            stream.writeInt(mSegments.get(i));
        // Last item of the record.
        stream.writeBoolean(mVisible);
    }
    
    // Highlights this track on the map
    public void setHighlighted(MapWrapper map, boolean highlighted) {
        // Toggles highlighting on every polyline of the track; ids no longer known to the map are
        // skipped.
        if (mPolylines != null)
            for (int i = 0; i < mPolylines.size(); i++) {
                PolylineWrapper pl = map.getPolyline(mPolylines.get(i));
                if (pl != null)
                    pl.setHighlighted(highlighted);
            }
        if (mPolylinesOutlines != null)
            for (int i = 0; i < mPolylinesOutlines.size(); i++) {
                PolylineWrapper pl = map.getPolyline(mPolylinesOutlines.get(i));
                if (pl != null)
                    pl.setHighlighted(highlighted);
            }
        if (mDataPolylines != null) {
            for (int i = 0; i < mDataPolylines.size(); i++) {
                PolylineWrapper pl = map.getPolyline(mDataPolylines.get(i));
                if (pl != null)
                    pl.setHighlighted(highlighted);
            }
        }
    }

    // Set new track points into Track
    // Computes the distance from start of each point
    public boolean setTrackPoints(ArrayList<TrackPoint> trackPoints, ArrayList<Integer> segments) {
        // Replaces the points and segments, recomputes length and distances, drops bounds, preview
        // and graphs, and post-processes again without smoothing. Returns false and changes
        // nothing when either list is null.
        if ((trackPoints != null) && (segments != null)) {
            // The segment list is taken by reference, not copied.
            mSegments = segments; // Set new segments
            // Recompute total track distance, skipping the gaps between segments
            mLength = 0;
            mTrackPoints.clear();
            TrackPoint lastTp = null;
            for (int i = 0; i < trackPoints.size(); i++) {
                TrackPoint tp = trackPoints.get(i);
                if ((lastTp != null) && (mSegments != null)) {
                    // Example: three points with segment starts 0 and 2 count only the
                    // first-to-second distance, so the third point gets the same distance from
                    // start as the second.
                    if (!mSegments.contains(i))
                        mLength += Util.distance(lastTp.mLatLng, tp.mLatLng);
                }
                tp.mDistanceFromStart = mLength;
                mTrackPoints.add(tp);
                lastTp = tp;
            }
            // Invalidate previously computed bounds
            mSouthwest = null;
            // Reset so computeTrackSouthwestNortheast starts from the new points rather than
            // widening the old box.
            mNortheast = null;
            // Invalidate preview and graphs
            clearPreview();
            clearGraphs();
            // Invalidate track data
            mTrackPostprocessed = false;
            // Post-processing runs again without smoothing.
            postProcessTrack(false);
            return true;
        }
        return false;
    }
    
    // Shows direction markers on the track
    public void showDirectionMarkers(MapWrapper map, GlobalTracksFilesIndex globalTracksFileIndex, boolean visible) {
        // Arrows are generated from the start when none exist or their colour no longer fits the
        // track colour.
        if (visible && ((mDirectionMarkers == null) || (mDirectionMarkersColor != computeDirectionMarkersColor(globalTracksFileIndex))))
            generateDirectionMarkers(map, globalTracksFileIndex, 0.0F);
        if (mDirectionMarkers != null) {
            for (int i = 0; i < mDirectionMarkers.size(); i++) {
                MarkerWrapper m = map.getMarker(mDirectionMarkers.get(i));
                if (m != null)
                    m.setVisibility(visible);
            }
            // After showing, arrows are hidden again at zoom levels below 11.
            if (visible)
                updateDirectionMarkersZoomVisibility(map);
        }
    }
    
    // Shows distance markers on the track
    public void showDistanceMarkers(ContextThemeWrapper context, MapWrapper map, boolean visible) {
        // Distance markers are generated from the start only when none exist.
        if (visible && (mDistanceMarkers == null))
            generateDistanceMarkers(context, map, 0.0F);
        if (mDistanceMarkers != null) {
            for (int i = 0; i < mDistanceMarkers.size(); i++) {
                MarkerWrapper m = map.getMarker(mDistanceMarkers.get(i));
                if (m != null)
                    m.setVisibility(visible);
            }
        }
    }

    // Sets track markers and polylines visibility
    public void showTrack(ContextThemeWrapper context, MapWrapper map, boolean visible) {
        // Polylines visibility
        if (mPolylines != null)
            for (Integer polyline : mPolylines) {
                PolylineWrapper pl = map.getPolyline(polyline);
                if (pl != null)
                    pl.setVisibility(visible);
            }
        if (mPolylinesOutlines != null)
            for (Integer polyline : mPolylinesOutlines) {
                PolylineWrapper pl = map.getPolyline(polyline);
                if (pl != null)
                    pl.setVisibility(visible);
            }
        if (mDataPolylines != null)
            for (Integer polyline : mDataPolylines) {
                PolylineWrapper pl = map.getPolyline(polyline);
                if (pl != null)
                    pl.setVisibility(visible);
            }
        // Direction and distance markers visibility
        GlobalTracksFilesIndex globalFileIndex = AppState.getInstance().getAllTracksFiles().getTrackIndex(this);
        // Direction arrows need the track's global index for their colour; without one they are
        // left as they are.
        if (globalFileIndex != null)
            showDirectionMarkers(map, globalFileIndex, AppSettings.getInstance().mShowDirectionMarkers && visible);
        // Distance markers follow their own setting and the requested visibility.
        showDistanceMarkers(context, map, AppSettings.getInstance().mShowDistanceMarkers && visible);
        // Start and end markers visibility
        MarkerWrapper startMarker = map.getMarker(mStartMarker);
        // Ids of -1 or unknown to the map give null and are skipped.
        MarkerWrapper startBaseMarker = map.getMarker(mStartBaseMarker);
        MarkerWrapper endMarker = map.getMarker(mEndMarker);
        MarkerWrapper endBaseMarker = map.getMarker(mEndBaseMarker);
        if (startMarker != null)
            startMarker.setVisibility(visible);
        if (startBaseMarker != null)
            startBaseMarker.setVisibility(visible);
        if (endMarker != null)
            endMarker.setVisibility(visible);
        if (endBaseMarker != null)
            endBaseMarker.setVisibility(visible);
    }
    
    // Smooths track data
    public void smoothData() {
        // Window radius grows with point density. Example: 2,000 points over 10,000 m give 200 per
        // km, / 40 = 5, + 3 = 8, a Gaussian window of 17 points.
        int windowSize = (int)(((float)mTrackPoints.size() / (mLength / 1000)) / 40) + 3; // Window grows with the point density per kilometre
        // The MASK_DATA_ELEVATION bit of mDataSmoothed marks elevation as already smoothed, so a
        // second call with the same settings leaves it alone. Each later block uses the
        // MASK_DATA_* bit of its own data kind.
        if (((mDataSmoothed & MASK_DATA_ELEVATION) == 0) && ((AppSettings.getInstance().mSmoothTrackData & MASK_DATA_ELEVATION) > 0)) {
            // A flat series, where minimum equals maximum, is not smoothed.
            if (hasData(DATA_ELEVATION) && (mElevationMin != mElevationMax))
                smoothElevation(windowSize);
        }
        if (((mDataSmoothed & MASK_DATA_SPEED) == 0) && ((AppSettings.getInstance().mSmoothTrackData & MASK_DATA_SPEED) > 0)) {
            if (hasData(DATA_SPEED) && (mSpeedMin != mSpeedMax))
                smoothSpeed(windowSize);
        }
        if (((mDataSmoothed & MASK_DATA_ELEVATION_CHANGE) == 0) && ((AppSettings.getInstance().mSmoothTrackData & MASK_DATA_ELEVATION_CHANGE) > 0)) {
            if (hasData(DATA_ELEVATION_CHANGE) && (mElevationChangeMin != mElevationChangeMax))
                smoothElevationChange(windowSize);
        }
        if (((mDataSmoothed & MASK_DATA_SPEED_CHANGE) == 0) && ((AppSettings.getInstance().mSmoothTrackData & MASK_DATA_SPEED_CHANGE) > 0)) {
            if (hasData(DATA_SPEED_CHANGE) && (mSpeedChangeMin != mSpeedChangeMax))
                smoothSpeedChange(windowSize);
        }
        if (((mDataSmoothed & MASK_DATA_CADENCE) == 0) && ((AppSettings.getInstance().mSmoothTrackData & MASK_DATA_CADENCE) > 0)) {
            if (hasData(DATA_CADENCE) && (mCadenceMin != mCadenceMax))
                smoothCadence(windowSize);
        }
        if (((mDataSmoothed & MASK_DATA_HEART_RATE) == 0) && ((AppSettings.getInstance().mSmoothTrackData & MASK_DATA_HEART_RATE) > 0)) {
            if (hasData(DATA_HEART_RATE) && (mHeartRateMin != mHeartRateMax))
                smoothHeartRate(windowSize);
        }
        if (((mDataSmoothed & MASK_DATA_POWER) == 0) && ((AppSettings.getInstance().mSmoothTrackData & MASK_DATA_POWER) > 0)) {
            if (hasData(DATA_POWER) && (mPowerMin != mPowerMax))
                smoothPower(windowSize);
        }
        if (((mDataSmoothed & MASK_DATA_TEMPERATURE) == 0) && ((AppSettings.getInstance().mSmoothTrackData & MASK_DATA_TEMPERATURE) > 0)) {
            if (hasData(DATA_TEMPERATURE) && (mTemperatureMin != mTemperatureMax))
                smoothTemperature(windowSize);
        }
        // Marks the kinds enabled in the setting as done, so a later call only smooths kinds newly
        // enabled.
        mDataSmoothed = AppSettings.getInstance().mSmoothTrackData;
    }
    
    // Splits current track to two parts on the point
    public Track splitTrackIntoTwo(int point) {
        // Split segments
        ArrayList<Integer> segments1 = new ArrayList<>();
        // Example: segment starts 0, 5, 8 and split point 6 give part 1 starts 0 and part 2 starts
        // 0, 2. The start at 5 would begin on part 1's last point and is dropped; the start at 8
        // becomes 2.
        ArrayList<Integer> segments2 = new ArrayList<>();
        for (int i = 0; i < mSegments.size(); i++) {
            int segment = mSegments.get(i);
            if (segment >= point)
                break;
            if (segment < (point - 1)) // Skip a segment that would start on the last point of part 1
                segments1.add(segment);
        }
        // A start equal to the split point is not added again, because 0 already covers it.
        segments2.add(0); // Part 2 starts with a segment at 0
        // Shift the remaining segment starts by the split point
        for (int i = 0; i < mSegments.size(); i++) {
            int segment = mSegments.get(i);
            if (segment > point)
                segments2.add(segment - point);
        }
        // Split points
        ArrayList<TrackPoint> points1 = new ArrayList<>();
        ArrayList<TrackPoint> points2 = new ArrayList<>();
        // Points before the split index go to part 1, the rest to part 2; the point objects are
        // shared, not copied.
        for (int i = 0; i < point; i++) // Track 1
            points1.add(mTrackPoints.get(i));
        for (int i = point; i < mTrackPoints.size(); i++) // Track 2
            points2.add(mTrackPoints.get(i));
        // Copy data and metadata into the new track representing part 2
        Track track = new Track();
        // copyData gives the new track its own lists before setTrackPoints clears them, so this
        // track's lists are untouched.
        copyData(track);
        copyMetadata(track);
        // Update both tracks with their points and segments
        track.setTrackPoints(points2, segments2);
        // Trims this track to part 1, recomputing its length, bounds and statistics.
        setTrackPoints(points1, segments1);
        // Return the second part
        return track;
    }

    /**
     * Extends arrows past the last placed distance, then applies visibility and colour checks.
     */
    public void updateDirectionMarkers(MapWrapper map, GlobalTracksFilesIndex globalTracksFileIndex, boolean visible) {
        if (visible)
            generateDirectionMarkers(map, globalTracksFileIndex, mLastDirectionMarkerDistance);
        showDirectionMarkers(map, globalTracksFileIndex, visible);
    }

    /**
     * The first arrow stands for all: the loop runs only when its visibility differs from what the
     * zoom level requires.
     */
    public void updateDirectionMarkersZoomVisibility(MapWrapper mapWrapper) {
        if ((mDirectionMarkers != null) && (mDirectionMarkers.size() > 0)) {
            boolean zoomVisibility = getDirectionMarkersZoomVisibility(mapWrapper);
            MarkerWrapper directionMarker = mapWrapper.getMarker(mDirectionMarkers.get(0));
            if ((directionMarker != null) && (directionMarker.getVisibility() != zoomVisibility)) {
                for (int i = 0; i < mDirectionMarkers.size(); i++) {
                    MarkerWrapper m = mapWrapper.getMarker(mDirectionMarkers.get(i));
                    if (m != null)
                        m.setVisibility(zoomVisibility);
                }
            }
        }
    }

    /**
     * Extends distance markers past the last placed distance, then applies visibility.
     */
    public void updateDistanceMarkers(ContextThemeWrapper context, MapWrapper map, boolean visible) {
        if (visible)
            generateDistanceMarkers(context, map, mLastDistanceMarkerDistance);
        showDistanceMarkers(context, map, visible);
    }
}
