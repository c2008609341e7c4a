package com.velsarel.android.app.gpxviewer.model;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.ContextThemeWrapper;
import com.google.android.gms.maps.model.LatLng;
import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.callback.SimpleCallbackParam;
import com.velsarel.android.app.gpxviewer.enumeration.TrackGraphXAxis;
import com.velsarel.android.app.gpxviewer.enumeration.TrackType;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.AppState;
import com.velsarel.android.app.gpxviewer.util.FileSystem;
import com.velsarel.android.app.gpxviewer.util.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Track extends TrackBase implements TracksFileElement {

    private final static int DATA_ELEVATION = 0;
    private final static int DATA_SPEED = 1;
    private final static int DATA_ELEVATION_CHANGE = 2;
    private final static int DATA_SPEED_CHANGE = 3;
    private final static int DATA_CADENCE = 4;
    private final static int DATA_HEARTRATE = 5;
    private final static int DATA_POWER = 6;
    private final static int DATA_TEMPERATURE = 7;
    private final static int DATA_COUNT = 8;

    private final static int HASDATA_TIME = 0x100;

    public String mName = "";
    public String mDesc = "";
    public String mCmt = "";
    public String mSrc = "";
    public ArrayList<String> mLinks = null;
    public String mNumber = "";
    public String mType = "";

    // Statistics.
    public float mLength = 0.0F;
    public float mElevationGain = 0.0F;
    public float mElevationLoss = 0.0F;
    public float mElevationMin = Float.MAX_VALUE;
    public float mElevationMax = -Float.MAX_VALUE;
    public float mElevationDifference = 0.0F;
    public float mLengthElevationFlat = 0.0F;
    public float mLengthElevationGain = 0.0F;
    public float mLengthElevationLoss = 0.0F;
    public float mSpeedAvg = 0.0F;
    public float mSpeedMovementAvg = 0.0F;
    public float mSpeedMin = Float.MAX_VALUE;
    public float mSpeedMax = 0.0F;
    public float mElevationChangeMin = Float.MAX_VALUE;
    public float mElevationChangeMax = -Float.MAX_VALUE;
    public float mSpeedChangeMin = Float.MAX_VALUE;
    public float mSpeedChangeMax = -Float.MAX_VALUE;
    public float mCadenceAvg = 0.0F;
    public float mCadenceMin = Float.MAX_VALUE;
    public float mCadenceMax = 0.0F;
    public float mHeartRateAvg = 0.0F;
    public float mHeartRateMin = Float.MAX_VALUE;
    public float mHeartRateMax = 0.0F;
    public float mPowerAvg = 0.0F;
    public float mPowerMin = Float.MAX_VALUE;
    public float mPowerMax = 0.0F;
    public float mTemperatureAvg = 0.0F;
    public float mTemperatureMin = Float.MAX_VALUE;
    public float mTemperatureMax = -Float.MAX_VALUE;
    public float mDuration = 0.0F;
    public float mDurationMovement = 0.0F;
    public long mStartTimeMillis = 0L;

    public boolean mCustomColor = false;
    public int mColor = 0;

    public ArrayList<TrackPoint> mTrackPoints = null;
    public ArrayList<Integer> mSegments = null;
    public LatLng mSouthwest = null;
    public LatLng mNortheast = null;

    public TrackType mTrackType = TrackType.TRACK;

    // Graphs.
    public ByteArrayOutputStream mGraphElevationSpeed = null;
    public ByteArrayOutputStream mGraphElevationChangeSpeedChange = null;
    public ByteArrayOutputStream mGraphCadenceHeartrate = null;
    public ByteArrayOutputStream mGraphPowerTemperature = null;

    // Map preview image.
    public ByteArrayOutputStream mPreview = null;

    // Set once the track has been post-processed, so it is not done again.
    public boolean mTrackPostprocessed = false;

    public boolean mVisible = true;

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
    private TrackGraphXAxis mGraphElevationSpeedXAxis;
    private TrackGraphXAxis mGraphElevationChangeSpeedChangeXAxis;
    private TrackGraphXAxis mGraphCadenceHeartrateXAxis;
    private TrackGraphXAxis mGraphPowerTemperatureXAxis;

    public TrackPoint getStartTimePoint() {
        return getStartTimePoint(0);
    }

    /**
     * Returns null whenever getStartTimePointIdx finds no timed point, so callers must handle a
     * track without time data.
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
     * Returns the index of the first timed point at or after fromIdx, or -1 when there are no
     * points or none from fromIdx on carry time; a negative fromIdx is not guarded.
     */
    public int getStartTimePointIdx(int fromIdx) {
        if ((mTrackPoints != null) && (mTrackPoints.size() > 0)) {
            for (int i = fromIdx; i < mTrackPoints.size(); i++) {
                // A point counts as timed only when its mTime is non-zero, so the first point with
                // time 0 is skipped rather than treated as the epoch.
                if (mTrackPoints.get(i).mTime != 0) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * With null, returns the cached mNortheast; otherwise widens the given corner by every point
     * and returns the result, so the same call can merge the bounds of several tracks. A non-null
     * argument needs mTrackPoints to be non-null.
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
     * Mirror of getTrackNortheast: null returns the cached mSouthwest, a given corner is lowered
     * by every point's latitude and longitude.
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

    public int getUseEveryNthPoint() {
        // Thins drawing to roughly 1000 points, e.g. 4500 points give 4 and 999 points give 1; the
        // result is never below 1.
        int useEveryNthPoint = mTrackPoints.size() / 1000;
        return useEveryNthPoint < 1 ? 1 : useEveryNthPoint;
    }

    /**
     * Reload when no graph exists, when the x axis is distance (or there is no time) and the
     * distance units changed, or when timed data has a different x axis.
     */
    public boolean graphCadenceHeartrateNeedsReload() {
        return ((mGraphCadenceHeartrate == null)
                || ((((AppSettings.getInstance().mTrackGraphXAxis == TrackGraphXAxis.DISTANCE) || !hasTimeData())
                && (mDistanceUnitsCadenceHeartrate != AppSettings.getInstance().mDistanceUnits.ordinal()))
                || (hasTimeData() && (mGraphCadenceHeartrateXAxis != AppSettings.getInstance().mTrackGraphXAxis))));
    }

    public boolean graphElevationChangeSpeedChangeNeedsReload() {
        // A graph with only speed-change data stays valid while speed is hidden in graphs,
        // whatever the other settings.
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

        // The negated form lists every condition under which the cached graph is still valid; any
        // one failing triggers a reload. Speed units matter only when speed is shown.
        return !((mGraphElevationSpeed != null)
                && (((AppSettings.getInstance().mTrackGraphXAxis != TrackGraphXAxis.DISTANCE) && hasTimeData())
                || (mDistanceUnitsElevationSpeed == AppSettings.getInstance().mDistanceUnits.ordinal()))
                && (!hasTimeData() || (mGraphElevationSpeedXAxis == AppSettings.getInstance().mTrackGraphXAxis))
                && (!hasData(DATA_ELEVATION) || (mElevationUnits == AppSettings.getInstance().mElevationUnits.ordinal()))
                && (!hasData(DATA_SPEED) || (mSpeedUnits == AppSettings.getInstance().mSpeedUnits.ordinal())
                || !AppSettings.getInstance().mSpeedInGraph)
                && (!hasData(DATA_SPEED) || (mGraphElevationSpeedWithSpeed == AppSettings.getInstance().mSpeedInGraph)));
    }

    public boolean graphPowerTemperatureNeedsReload() {
        // Adds a temperature-unit check to the shared distance and x-axis checks, applied only
        // when the track has temperature data.
        return ((mGraphPowerTemperature == null)
                || ((((AppSettings.getInstance().mTrackGraphXAxis == TrackGraphXAxis.DISTANCE) || !hasTimeData())
                && (mDistanceUnitsPowerTemperature != AppSettings.getInstance().mDistanceUnits.ordinal()))
                || (hasTimeData() && (mGraphPowerTemperatureXAxis != AppSettings.getInstance().mTrackGraphXAxis))
                || (hasData(DATA_TEMPERATURE) && (mTemperatureUnits != AppSettings.getInstance().mTemperatureUnits.ordinal()))));
    }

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
        if (hasData(DATA_HEARTRATE)) {
            hasData.add(DATA_HEARTRATE);
        }
        if (hasData(DATA_POWER)) {
            hasData.add(DATA_POWER);
        }
        if (hasData(DATA_TEMPERATURE)) {
            hasData.add(DATA_TEMPERATURE);
        }
        return hasData;
    }

    public boolean hasData(int data) {
        switch (data) {
            case DATA_ELEVATION:
                // Min and max start at the Float.MAX_VALUE sentinels, so data exists only once
                // both were moved by a real value; this lets a track at exactly 0 m still report
                // elevation.
                return ((mElevationMin != Float.MAX_VALUE)
                        && (mElevationMax != -Float.MAX_VALUE));
            case DATA_SPEED:
                // Speed, cadence, heart rate and power test only max != 0, so a track whose values
                // are all zero reports no data for that kind.
                return (mSpeedMax != 0);
            case DATA_ELEVATION_CHANGE:
                return ((mElevationChangeMin != Float.MAX_VALUE)
                        && (mElevationChangeMax != -Float.MAX_VALUE));
            case DATA_SPEED_CHANGE:
                return ((mSpeedChangeMin != Float.MAX_VALUE)
                        && (mSpeedChangeMax != -Float.MAX_VALUE));
            case DATA_CADENCE:
                return (mCadenceMax != 0);
            case DATA_HEARTRATE:
                return (mHeartRateMax != 0);
            case DATA_POWER:
                return (mPowerMax != 0);
            case DATA_TEMPERATURE:
                // Temperature uses the sentinel test like elevation, because 0 and negative
                // readings are valid.
                return ((mTemperatureMin != Float.MAX_VALUE)
                        && (mTemperatureMax != -Float.MAX_VALUE));
            default:
                return false;
        }
    }

    public int hasDataBits() {
        int hasDataBits = 0;

        // Bit i is set for each DATA_* index, giving bits 0..7; HASDATA_TIME (0x100) is bit 8 and
        // cannot collide. Example: elevation and speed with time give 0x103.
        for (int i = 0; i < DATA_COUNT; i++) {
            if (hasData(i)) {
                hasDataBits |= (1 << i);
            }
        }
        if (hasTimeData()) {
            hasDataBits |= HASDATA_TIME;
        }

        return hasDataBits;
    }

    public boolean hasTimeData() {
        // A non-zero duration means the track has time data.
        return (mDuration != 0);
    }

    public boolean isInside(LatLng p) {
        LatLng southwest = getTrackSouthwest(null);
        LatLng northeast = getTrackNortheast(null);

        // Pads the bounds by 0.01 degrees on each side so a point just at or beside the track edge
        // still counts as inside; needs mSouthwest and mNortheast to be set.
        southwest = new LatLng(southwest.latitude - 0.01, southwest.longitude - 0.01);
        northeast = new LatLng(northeast.latitude + 0.01, northeast.longitude + 0.01);

        return Util.isInside(p, southwest, northeast);
    }

    public boolean isTrackbookTrack() {
        TracksFile trackFile = getTracksFile();
        return (trackFile != null) && (trackFile.isTrackbookTracksFile());
    }

    public void loadFromCache(DataInputStream dis, int decompressionFlag) throws IOException {
        // The read order here is the cache layout; any change must match the writer field for
        // field. A stored type ordinal outside TrackType.values() throws.
        mTrackType = TrackType.values()[dis.readInt()];
        mName = dis.readUTF();
        mCmt = dis.readUTF();
        mDesc = dis.readUTF();
        mSrc = dis.readUTF();
        mNumber = dis.readUTF();
        mType = dis.readUTF();

        int linksCount = dis.readInt();
        for (int i = 0; i < linksCount; i++) {
            // Appends to mLinks, mTrackPoints and mSegments, so these lists must already exist
            // before loading, and loading twice duplicates their contents.
            mLinks.add(dis.readUTF());
        }

        mLength = dis.readFloat();

        // Each flag says whether that group was written; when false the fields keep their
        // defaults, including the sentinels hasData relies on.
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

        // The colour int is present in the stream only when the custom-colour flag is true.
        mCustomColor = dis.readBoolean();
        if (mCustomColor) {
            mColor = dis.readInt();
        }

        int trackPointsCount = dis.readInt();
        for (int i = 0; i < trackPointsCount; i++) {
            TrackPoint trackPoint = new TrackPoint();
            trackPoint.loadFromCache(dis, decompressionFlag);
            mTrackPoints.add(trackPoint);
        }

        int splitsCount = dis.readInt();
        for (int i = 0; i < splitsCount; i++) {
            mSegments.add(dis.readInt());
        }

        // Bounds are recomputed from the loaded points rather than stored in the cache.
        computeTrackSouthwestNortheast();

        // Visibility is the last field of the record, after the segments.
        mVisible = dis.readBoolean();
    }

    public void loadGraphsFromCache(TracksFile trackFile) {
        loadGraphFromCache(trackFile, "GRAPH_ELEVATION_SPEED", new SimpleCallbackParam<ByteArrayOutputStream>() {
            @Override
            public void call(ByteArrayOutputStream graph) {
                // Any previous graph stream is closed before it is replaced; close failures are
                // ignored since the stream is discarded anyway.
                if (mGraphElevationSpeed != null) {
                    try {
                        mGraphElevationSpeed.close();
                    } catch (Exception e) {
                        // Ignored.
                    }
                }

                mGraphElevationSpeed = graph;
                // Records the settings the graph was built with, so the NeedsReload checks can
                // later compare them with the current settings.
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

    private int mPreviewColor;

    public void loadPreviewFromCache(TracksFile trackFile) {
        // A null path means no cache location is available, and the preview is left untouched.
        String mapPreviewFile = getGraphOrPreviewCachePath(trackFile, "PREVIEW");
        if (mapPreviewFile == null) {
            return;
        }
        ByteArrayOutputStream mapPreview = FileSystem.decodeImageFile(mapPreviewFile);
        // The old preview is kept if the new image could not be decoded.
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
            // mPreviewColor is updated only when the bytes decode to a bitmap; otherwise it keeps
            // its previous value.
            if (mapPreviewBitmap != null) {
                mPreviewColor = Util.getColorFromPreviewBitmap(mapPreviewBitmap);
            }
        }
    }

    /**
     * Runs once per track. Duration is computed first because hasTimeData depends on it, and each
     * fill-in step runs only for data kinds that are present.
     */
    public void postProcessTrack(boolean smoothable) {
        if (!mTrackPostprocessed) {
            computeStartTimeMillis();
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
            if (hasData(DATA_HEARTRATE)) {
                fixMissingHeartRateData();
            }
            if (hasData(DATA_POWER)) {
                fixMissingPowerData();
            }
            if (hasData(DATA_TEMPERATURE)) {
                fixMissingTemperatureData();
            }
            fixSegmentsCount();
            // Moving duration, bounds, smoothing and statistics come after the fill-ins so they
            // work on completed point data; statistics are last so they reflect any smoothing.
            computeDurationMovement();
            computeTrackSouthwestNortheast();
            if (smoothable) {
                smoothData();
            }
            computeTrackStatistics();

            // Set at the end, so an exception in an earlier step leaves the track to be processed
            // again.
            mTrackPostprocessed = true;
        }
    }

    public void removeFromCache(TracksFile tracksFile) {
        // These names must match those used when the graphs and preview are cached.
        String[] fileNames = new String[] {"GRAPH_ELEVATION_SPEED", "GRAPH_ELEVATION_CHANGE_SPEED_CHANGE",
                "GRAPH_CADENCE_HEARTRATE", "GRAPH_POWER_TEMPERATURE", "PREVIEW"};

        for (String fn : fileNames) {
            String fileName = getGraphOrPreviewCachePath(tracksFile, fn);
            if (fileName == null) {
                continue;
            }

            File file = new File(fileName);
            if (file.exists()) {
                // The delete result is ignored, so a file that cannot be removed stays in place
                // silently.
                file.delete();
            }
        }
    }

}
