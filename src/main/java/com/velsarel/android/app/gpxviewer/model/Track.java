package com.velsarel.android.app.gpxviewer.model;

import android.graphics.Color;
import android.view.ContextThemeWrapper;
import com.google.android.gms.maps.model.LatLng;
import com.velsarel.android.app.gpxviewer.enumeration.TrackGraphXAxis;
import com.velsarel.android.app.gpxviewer.enumeration.TrackType;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.Unit;
import com.velsarel.android.app.gpxviewer.util.MapMarker;
import com.velsarel.android.app.gpxviewer.util.Util;
import com.velsarel.android.app.gpxviewer.wrapper.MapWrapper;
import com.velsarel.android.app.gpxviewer.wrapper.MarkerOptionsWrapper;
import com.velsarel.android.app.gpxviewer.wrapper.MarkerWrapper;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Track extends TrackBase implements TracksFileElement {
    private static final int PANORAMIO_PHOTOS_COUNT = 15;

    /**
     * These indices identify data kinds. DATA_COUNT is the number of valid indices, 0 to 7, and
     * DATA_NONE means no kind is selected.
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
    public static final int DATA_COUNT = 8;

    /**
     * These are bit flags for building a mask of which data kinds are present. The time flag is
     * 0x100, above the eight per-kind bits.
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

    private static final float ZINDEX_DIRECTION_MARKER = 1f;
    private static final float ZINDEX_DISTANCE_MARKER = 2f;
    private static final float ZINDEX_START_END_MARKERS = 3f;

    public boolean mMetadataModified = false;
    public boolean mDataModified = false;

    public String mName = "";
    public String mDesc = "";
    public String mCmt = "";
    public String mSrc = "";
    public ArrayList<String> mLinks = null;
    public String mNumber = "";
    public String mType = "";

    public float mLength = 0;

    public float mElevationGain = 0;
    public float mElevationLoss = 0;
    /**
     * The minimums start at Float.MAX_VALUE and the maximums at the lowest value, so the first
     * real sample replaces both. A track with no samples keeps these sentinel values.
     */
    public float mElevationMin = Float.MAX_VALUE;
    public float mElevationMax = -Float.MAX_VALUE;
    public float mElevationDifference = 0;
    public float mLengthElevationFlat = 0;
    public float mLengthElevationGain = 0;
    public float mLengthElevationLoss = 0;

    public float mSpeedAvg = 0;
    public float mSpeedMovementAvg = 0;
    /**
     * The speed, cadence, heart rate and power maximums start at 0 rather than the lowest float,
     * which assumes those values are never negative.
     */
    public float mSpeedMin = Float.MAX_VALUE;
    public float mSpeedMax = 0;

    public float mElevationChangeMin = Float.MAX_VALUE;
    public float mElevationChangeMax = -Float.MAX_VALUE;
    public float mSpeedChangeMin = Float.MAX_VALUE;
    public float mSpeedChangeMax = -Float.MAX_VALUE;

    public float mCadenceAvg = 0;
    public float mCadenceMin = Float.MAX_VALUE;
    public float mCadenceMax = 0;

    public float mHeartRateAvg = 0;
    public float mHeartRateMin = Float.MAX_VALUE;
    public float mHeartRateMax = 0;

    public float mPowerAvg = 0;
    public float mPowerMin = Float.MAX_VALUE;
    public float mPowerMax = 0;

    public float mTemperatureAvg = 0;
    public float mTemperatureMin = Float.MAX_VALUE;
    public float mTemperatureMax = -Float.MAX_VALUE;

    public float mDuration = 0;
    public float mDurationMovement = 0;

    public long mStartTimeMillis = 0;

    public boolean mCustomColor = false;
    public int mColor = 0;

    public ArrayList<TrackPoint> mTrackPoints = null;
    public ArrayList<Integer> mSegments = null;
    public LatLng mSouthwest = null;
    public LatLng mNortheast = null;

    public TrackType mTrackType = TrackType.TRACK;

    public ByteArrayOutputStream mGraphElevationSpeed = null;
    public ByteArrayOutputStream mGraphElevationChangeSpeedChange = null;
    public ByteArrayOutputStream mGraphCadenceHeartrate = null;
    public ByteArrayOutputStream mGraphPowerTemperature = null;
    public ByteArrayOutputStream mPreview = null;

    private int mPreviewColor;

    public ArrayList<Integer> mPolylines = null;
    public ArrayList<Integer> mPolylinesOutlines = null;
    public ArrayList<Integer> mDataPolylines = null;

    public List<Integer> mDirectionMarkers = null;
    public List<Integer> mDistanceMarkers = null;
    /**
     * A value of -1 means the marker has not been added; otherwise it holds the map marker id.
     */
    public int mStartMarker = -1;
    public int mStartBaseMarker = -1;
    public int mEndMarker = -1;
    public int mEndBaseMarker = -1;

    public int mDirectionMarkersColor = 0;
    public float mLastDirectionMarkerDistance = 0;
    public float mLastDistanceMarkerDistance = 0;

    public boolean mTrackPostprocessed = false;
    public int mDataSmoothed = 0;

    public boolean mVisible = true;

    /**
     * A value of -1 means this unit setting has not been assigned yet.
     */
    private int mDistanceUnitsElevationSpeed = -1;
    private int mDistanceUnitsElevationChangeSpeedChange = -1;
    private int mDistanceUnitsCadenceHeartrate = -1;
    private int mDistanceUnitsPowerTemperature = -1;

    private int mElevationUnits = -1;
    private int mSpeedUnits = -1;
    private int mElevationChangeUnits = -1;
    private int mTemperatureUnits = -1;

    private boolean mGraphElevationSpeedWithSpeed = false;
    private boolean mGraphElevationChangeSpeedChangeWithSpeed = false;

    private TrackGraphXAxis mGraphElevationSpeedXAxis = TrackGraphXAxis.DISTANCE;
    private TrackGraphXAxis mGraphElevationChangeSpeedChangeXAxis = TrackGraphXAxis.DISTANCE;
    private TrackGraphXAxis mGraphCadenceHeartrateXAxis = TrackGraphXAxis.DISTANCE;
    private TrackGraphXAxis mGraphPowerTemperatureXAxis = TrackGraphXAxis.DISTANCE;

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
     * The given links list is stored as is, not copied. The track point and segment lists start
     * empty.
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
     * The given links, track point and segment lists are all stored by reference, not copied.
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
     * The static setters write private per-graph settings directly on the given track.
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
        // The threshold is 0.5 luminance. Dark track colors get white markers and light ones get
        // black.
        return Util.color2luminance(getColor(globalTracksFileIndex)) < 0.5f ? Color.WHITE : Color.BLACK;
    }

    /**
     * This makes a new list holding the same Integer elements as the input; the input list itself
     * is never modified.
     */
    public static ArrayList<Integer> copySegments(ArrayList<Integer> segments) {
        ArrayList<Integer> result = new ArrayList<>();
        result.addAll(segments);
        return result;
    }

    /**
     * Each point is cloned, so edits to the copy do not reach the source list. If any clone fails,
     * the whole result is null rather than a partial list.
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
     * This does nothing when there is no file or no cache path can be resolved. The result of the
     * delete is ignored.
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

    private void generateDirectionMarkers(MapWrapper mapWrapper, GlobalTracksFilesIndex globalTracksFileIndex, float startDistance) {
        final float directionMarkerDistance = 500;

        int directionMarkersColor = computeDirectionMarkersColor(globalTracksFileIndex);
        // The color follows the track color's luminance, so existing markers are removed and
        // rebuilt whenever that color crosses the 0.5 threshold.
        if (mDirectionMarkersColor != directionMarkersColor) {
            clearDirectionMarkers(mapWrapper);
            mDirectionMarkersColor = directionMarkersColor;
        }

        // The list is synchronized and created lazily, so it stays null until markers are first
        // generated for this track.
        if (mDirectionMarkers == null)
            mDirectionMarkers = Collections.synchronizedList(new ArrayList<>());

        // Markers are placed every 500 m from startDistance + 500, stopping before the track end
        // or at 10,000 km, whichever comes first. A 2,300 m track with startDistance 0 gets
        // markers at 500, 1000, 1500 and 2000.
        for (float distance = startDistance + directionMarkerDistance; distance < mLength && distance < 10000000; distance += directionMarkerDistance) {
            ArrayList<TrackPoint> pp = getPrevNextTrackPointsByDistanceFromStart(distance);
            // A rotation needs both the point before and the point after the distance; with fewer
            // than two points this position is skipped.
            if (pp.size() > 1) {
                TrackPoint p = pp.get(0);
                TrackPoint np = pp.get(1);

                LatLng latLng = getLatLngByDistanceFromStart(distance, true);

                MarkerOptionsWrapper options = new MarkerOptionsWrapper();
                options.setPosition(latLng);
                // The heading between the surrounding points, less 90 degrees, gives the icon's
                // rotation.
                options.setRotation(Util.heading(p.mLatLng, np.mLatLng) - 90);
                options.setAnchor(0.5f, 0.5f);
                options.setFlat(true);
                options.setZIndex(ZINDEX_DIRECTION_MARKER);
                // Markers start hidden, so showing them is left to the caller.
                options.setVisible(false);
                options.setIcon(MapMarker.getDirectionMarkerBitmap(mDirectionMarkersColor));
                // If the icon could not be produced, no marker is added and no id is recorded.
                if (options.getIcon() != null) {
                    int myLocationMarker = mapWrapper.addMarker(options);
                    mDirectionMarkers.add(myLocationMarker);

                    MarkerWrapper m = mapWrapper.getMarker(myLocationMarker);
                    // The marker title is prefixed with the file index and a "|" separator, so the
                    // owning file can later be read back from the title.
                    if (m != null)
                        m.setTitle(globalTracksFileIndex + "|" + m.getTitle());
                }
            }

            // Advanced even when no marker was added, so a later call resuming from this distance
            // does not retry the same spots.
            mLastDirectionMarkerDistance = distance;
        }
    }

    private void generateDistanceMarkers(ContextThemeWrapper activity, MapWrapper mapWrapper, float startDistance) {
        if (mDistanceMarkers == null)
            mDistanceMarkers = Collections.synchronizedList(new ArrayList<>());

        // The spacing is read from AppSettings on every step. A spacing of zero or less would
        // never reach mLength, so only the 10,000,000 cap would end the loop.
        for (float distance = startDistance + AppSettings.getInstance().mDistanceMarkersDistance; distance < mLength && distance < 10000000; distance += AppSettings.getInstance().mDistanceMarkersDistance) {
            LatLng latLng = getLatLngByDistanceFromStart(distance, true);

            // The converted distance feeds both the title and the number drawn on the icon, so
            // both show the same value.
            float distanceConverted = Unit.convertMetersToCurrentDistanceUnits(distance, 10000.0f);
            String title = Unit.formatDistance(distanceConverted, 10000.0, true, true);

            String snippet = "";

            if (hasTimeData()) {
                ArrayList<TrackPoint> pp = getPrevNextTrackPointsByDistanceFromStart(distance);
                if (pp.size() > 1) {
                    TrackPoint p = pp.get(0);
                    TrackPoint np = pp.get(1);

                    // This is the fraction of the way between the surrounding points. It is used
                    // to interpolate both the elapsed time and the absolute timestamp. Two points
                    // at the same distance make the divisor zero.
                    float tDistanceFraction = (distance - p.mDistanceFromStart) / (np.mDistanceFromStart - p.mDistanceFromStart);
                    float tDuration = p.mTimeFromStart + (np.mTimeFromStart - p.mTimeFromStart) * tDistanceFraction;
                    String durationString = "";
                    // An elapsed time of exactly zero is left as an empty string, so no duration
                    // line is shown.
                    if (tDuration != 0)
                        durationString = Unit.formatDuration(tDuration);

                    long duration = p.mTime + (long) ((np.mTime - p.mTime) * tDistanceFraction);
                    // A zero timestamp means there is no clock time to show. In that case the
                    // snippet holds only the duration, which may be empty.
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
            if (options.getIcon() != null) {
                int myLocationMarker = mapWrapper.addMarker(options);
                mDistanceMarkers.add(myLocationMarker);
            }

            // This records how far marker generation has reached along the track.
            mLastDistanceMarkerDistance = distance;
        }
    }

}
