package com.velsarel.android.app.gpxviewer.model;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.ContextThemeWrapper;
import com.google.android.gms.maps.model.LatLng;
import com.velsarel.android.app.gpxviewer.enumeration.TrackType;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.AppState;
import com.velsarel.android.app.gpxviewer.util.FileSystem;
import com.velsarel.android.app.gpxviewer.util.Util;
import com.velsarel.android.app.gpxviewer.wrapper.MapWrapper;
import com.velsarel.android.app.gpxviewer.wrapper.MarkerWrapper;
import com.velsarel.android.app.gpxviewer.wrapper.PolylineWrapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

// Track holds its track points, the statistics computed from them and the map elements drawn for it.
public class Track extends TrackBase implements TracksFileElement {

    public interface DataGenerateGraphCallbacks {
        boolean hasFirstData();
        boolean hasSecondData();
        float getFirstData(int index);
        float getSecondData(int index);
        float getFirstDataMin(boolean segmentStart);
        float getFirstDataMax(boolean segmentStart);
        float getSecondDataMin(boolean segmentStart);
        float getSecondDataMax(boolean segmentStart);
        String formatFirstData(float value, boolean rounding, String defaultValue);
        String formatSecondData(float value, boolean rounding, String defaultValue);
        String getFirstDataLabel(ContextThemeWrapper context);
        String getSecondDataLabel(ContextThemeWrapper context);
        ByteArrayOutputStream getGraph();
        void saveBitmap(Bitmap bitmap);
        Bitmap createBitmap(android.graphics.Point bitmapSize);
        void clearGraph();
        float getFirstDataDifference(boolean segmentStart);
        float getSecondDataDifference(boolean segmentStart);
        int getFirstDataColorGain();
        int getFirstDataColorLoss();
        int getSecondDataColorGain();
        int getSecondDataColorLoss();
    }
    
    public String mName = "";
    public String mDesc = "";
    public String mCmt = "";
    public String mSrc = "";
    public ArrayList<String> mLinks = null;
    public String mNumber = "";
    public String mType = "";
    public float mLength = 0;
    // Computed
    public float mElevationGain = 0;
    public float mElevationLoss = 0;
    /**
     * Min fields start at Float.MAX_VALUE and max fields at -Float.MAX_VALUE (0 for values that
     * are never negative), so the first sample always replaces them.
     */
    public float mElevationMin = Float.MAX_VALUE;
    public float mElevationMax = -Float.MAX_VALUE;
    public float mElevationDifference = 0;
    public float mLengthElevationFlat = 0;
    public float mLengthElevationGain = 0;
    public float mLengthElevationLoss = 0;
    public float mSpeedAvg = 0;
    public float mSpeedMovementAvg = 0;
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
    // Helping members
    public ByteArrayOutputStream mPreview = null;
    public ArrayList<Integer> mPolylines = null;
    public ArrayList<Integer> mPolylinesOutlines = null;
    public ArrayList<Integer> mDataPolylines = null;
    public List<Integer> mDirectionMarkers = null;
    public List<Integer> mDistanceMarkers = null;
    /**
     * -1 means no marker has been created.
     */
    public int mStartMarker = -1;
    public int mStartBaseMarker = -1;
    public int mEndMarker = -1;
    public int mEndBaseMarker = -1;
    public int mDirectionMarkersColor = 0;
    public float mLastDirectionMarkerDistance = 0;
    public float mLastDistanceMarkerDistance = 0;
    public boolean mTrackPostprocessed = false;
    /**
     * A bit mask of the data kinds already smoothed, using the same bits as
     * AppSettings.mSmoothTrackData.
     */
    public int mDataSmoothed = 0;
    public boolean mVisible = true;




    // Saves graphs data to cache
    public void saveGraphsToCache(TracksFile tracksFile) {
        // These key strings are part of the cache file paths. Changing one means earlier cached
        // graphs are no longer found.
        saveGraphToCache(tracksFile, "GRAPH_ELEVATION_SPEED");
        saveGraphToCache(tracksFile, "GRAPH_ELEVATION_CHANGE_SPEED_CHANGE");
        saveGraphToCache(tracksFile, "GRAPH_CADENCE_HEARTRATE");
        saveGraphToCache(tracksFile, "GRAPH_POWER_TEMPERATURE");
    }
    
    public void savePreviewToCache(TracksFile tracksFile) {
        if ((tracksFile != null) && (mPreview != null)) {
            // The cached preview bytes are decoded to a Bitmap so they can be written out as PNG.
            // The Bitmap is recycled right after to free its pixels. Nothing is saved if decoding
            // fails.
            Bitmap previewBitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(mPreview.toByteArray()));
            if (previewBitmap != null) {
                String previewPath = getGraphOrPreviewCachePath(tracksFile, "PREVIEW");
                FileSystem.saveBitmapToFile(previewBitmap, previewPath, Bitmap.CompressFormat.PNG);
                previewBitmap.recycle();
            }
        }
    }
    
    /**
     * The field order here is the cache format. The reader has to consume the fields in exactly
     * this order. Each optional group is written as a boolean flag followed by its fields only
     * when the flag is true. mLinks, mTrackPoints and mSegments must be non-null.
     */
    public void saveToCache(DataOutputStream stream) throws IOException {
        // The enum is stored by ordinal, so reordering TrackType constants changes the meaning of
        // existing cache data.
        stream.writeInt(mTrackType.ordinal());
        // writeUTF throws if a string encodes to more than 65535 bytes.
        stream.writeUTF(mName);
        stream.writeUTF(mCmt);
        stream.writeUTF(mDesc);
        stream.writeUTF(mSrc);
        stream.writeUTF(mNumber);
        stream.writeUTF(mType);
        // Lists are written as an int count followed by the entries.
        stream.writeInt(mLinks.size());
        for (int i = 0; i < mLinks.size(); i++)
            stream.writeUTF(mLinks.get(i));
        stream.writeFloat(mLength);
        stream.writeBoolean(hasData(0));
        if (hasData(0)) {
            stream.writeFloat(mElevationGain);
            stream.writeFloat(mElevationLoss);
            stream.writeFloat(mElevationMin);
            stream.writeFloat(mElevationMax);
            stream.writeFloat(mElevationDifference);
            stream.writeFloat(mLengthElevationFlat);
            stream.writeFloat(mLengthElevationGain);
            stream.writeFloat(mLengthElevationLoss);
        }
        stream.writeBoolean(hasData(1));
        if (hasData(1)) {
            stream.writeFloat(mSpeedAvg);
            stream.writeFloat(mSpeedMovementAvg);
            stream.writeFloat(mSpeedMin);
            stream.writeFloat(mSpeedMax);
        }
        stream.writeBoolean(hasData(2));
        if (hasData(2)) {
            stream.writeFloat(mElevationChangeMin);
            stream.writeFloat(mElevationChangeMax);
        }
        stream.writeBoolean(hasData(3));
        if (hasData(3)) {
            stream.writeFloat(mSpeedChangeMin);
            stream.writeFloat(mSpeedChangeMax);
        }
        stream.writeBoolean(hasData(4));
        if (hasData(4)) {
            stream.writeFloat(mCadenceAvg);
            stream.writeFloat(mCadenceMin);
            stream.writeFloat(mCadenceMax);
        }
        stream.writeBoolean(hasData(5));
        if (hasData(5)) {
            stream.writeFloat(mHeartRateAvg);
            stream.writeFloat(mHeartRateMin);
            stream.writeFloat(mHeartRateMax);
        }
        stream.writeBoolean(hasData(6));
        if (hasData(6)) {
            stream.writeFloat(mPowerAvg);
            stream.writeFloat(mPowerMin);
            stream.writeFloat(mPowerMax);
        }
        stream.writeBoolean(hasData(7));
        if (hasData(7)) {
            stream.writeFloat(mTemperatureAvg);
            stream.writeFloat(mTemperatureMin);
            stream.writeFloat(mTemperatureMax);
        }
        stream.writeBoolean(hasTimeData());
        if (hasTimeData()) {
            stream.writeFloat(mDuration);
            stream.writeFloat(mDurationMovement);
            stream.writeLong(mStartTimeMillis);
        }
        stream.writeBoolean(mCustomColor);
        if (mCustomColor)
            stream.writeInt(mColor);
        stream.writeInt(mTrackPoints.size());
        for (int i = 0; i < mTrackPoints.size(); i++)
            mTrackPoints.get(i).saveToCache(stream);
        // Save segments to cache
        stream.writeInt(mSegments.size());
        for (int i = 0; i < mSegments.size(); i++)
            stream.writeInt(mSegments.get(i));
        stream.writeBoolean(mVisible);
    }
    
    // Highlights this track on the map
    public void setHighlighted(MapWrapper map, boolean highlighted) {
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
        if ((trackPoints != null) && (segments != null)) {
            mSegments = segments; // Set new segments
            // Recompute total track distance, skipping the gaps between segments
            mLength = 0;
            // The new points replace the old ones in the existing list, so mTrackPoints must
            // already be non-null.
            mTrackPoints.clear();
            TrackPoint lastTp = null;
            for (int i = 0; i < trackPoints.size(); i++) {
                TrackPoint tp = trackPoints.get(i);
                if ((lastTp != null) && (mSegments != null)) {
                    // An index listed in mSegments starts a new segment, so the gap from the
                    // previous point is not added to the length. That point keeps the distance of
                    // the previous one.
                    if (!mSegments.contains(i))
                        mLength += Util.distance(lastTp.mLatLng, tp.mLatLng);
                }
                // Each point stores the running length, so the distance from start never decreases
                // along the track.
                tp.mDistanceFromStart = mLength;
                mTrackPoints.add(tp);
                lastTp = tp;
            }
            // Invalidate previously computed bounds
            mSouthwest = null;
            mNortheast = null;
            // Invalidate preview and graphs
            clearPreview();
            clearGraphs();
            // Invalidate track data
            mTrackPostprocessed = false;
            // Bounds, preview, graphs and the post-processed flag are reset first, so
            // post-processing recomputes them from the new points.
            postProcessTrack(false);
            return true;
        }
        return false;
    }
    
    // Shows direction markers on the track
    public void showDirectionMarkers(MapWrapper map, GlobalTracksFilesIndex tracksFiles, boolean visible) {
        // Markers are rebuilt when they have not been created yet or when the expected color has
        // changed. Starting from distance 0 regenerates them along the whole track.
        if (visible && ((mDirectionMarkers == null) || (mDirectionMarkersColor != computeDirectionMarkersColor(tracksFiles))))
            generateDirectionMarkers(map, tracksFiles, 0.0F);
        if (mDirectionMarkers != null) {
            for (int i = 0; i < mDirectionMarkers.size(); i++) {
                MarkerWrapper m = map.getMarker(mDirectionMarkers.get(i));
                if (m != null)
                    m.setVisibility(visible);
            }
            // Zoom rules are applied after the markers are shown, so markers that are too dense
            // for the current zoom get hidden again.
            if (visible)
                updateDirectionMarkersZoomVisibility(map);
        }
    }
    
    // Shows distance markers on the track
    public void showDistanceMarkers(ContextThemeWrapper context, MapWrapper map, boolean visible) {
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
        // A track missing from the global index gets no direction marker update.
        if (globalFileIndex != null)
            showDirectionMarkers(map, globalFileIndex, AppSettings.getInstance().mShowDirectionMarkers && visible);
        showDistanceMarkers(context, map, AppSettings.getInstance().mShowDistanceMarkers && visible);
        // Start and end markers visibility
        MarkerWrapper m = map.getMarker(mStartMarker);
        MarkerWrapper m2 = map.getMarker(mStartBaseMarker);
        MarkerWrapper m3 = map.getMarker(mEndMarker);
        MarkerWrapper m4 = map.getMarker(mEndBaseMarker);
        if (m != null)
            m.setVisibility(visible);
        if (m2 != null)
            m2.setVisibility(visible);
        if (m3 != null)
            m3.setVisibility(visible);
        if (m4 != null)
            m4.setVisibility(visible);
    }
    
    // Smooths track data
    public void smoothData() {
        // Points per kilometre divided by 40, plus 3, so the window is never below 3. Example:
        // 2000 points over 10000 m gives 200 points per km, 200 / 40 = 5, window 8. A zero length
        // divides by zero in float, and the int cast then clamps the result.
        int windowSize = (int)(((float)mTrackPoints.size() / (mLength / 1000)) / 40) + 3; // Window grows with the point density per kilometre
        // Bit 1 of mDataSmoothed marks elevation as already smoothed, so a second call with the
        // same settings leaves it alone. Each later block uses the next bit: 2 speed, 4 elevation
        // change, 8 speed change, 16 cadence, 32 heart rate, 64 power, 128 temperature.
        if (((mDataSmoothed & 1) == 0) && ((AppSettings.getInstance().mSmoothTrackData & 1) > 0)) {
            // A flat series (min equal to max) has nothing to smooth.
            if (hasData(0) && (mElevationMin != mElevationMax))
                smoothElevation(windowSize);
        }
        if (((mDataSmoothed & 2) == 0) && ((AppSettings.getInstance().mSmoothTrackData & 2) > 0)) {
            if (hasData(1) && (mSpeedMin != mSpeedMax))
                smoothSpeed(windowSize);
        }
        if (((mDataSmoothed & 4) == 0) && ((AppSettings.getInstance().mSmoothTrackData & 4) > 0)) {
            if (hasData(2) && (mElevationChangeMin != mElevationChangeMax))
                smoothElevationChange(windowSize);
        }
        if (((mDataSmoothed & 8) == 0) && ((AppSettings.getInstance().mSmoothTrackData & 8) > 0)) {
            if (hasData(3) && (mSpeedChangeMin != mSpeedChangeMax))
                smoothSpeedChange(windowSize);
        }
        if (((mDataSmoothed & 16) == 0) && ((AppSettings.getInstance().mSmoothTrackData & 16) > 0)) {
            if (hasData(4) && (mCadenceMin != mCadenceMax))
                smoothCadence(windowSize);
        }
        if (((mDataSmoothed & 32) == 0) && ((AppSettings.getInstance().mSmoothTrackData & 32) > 0)) {
            if (hasData(5) && (mHeartRateMin != mHeartRateMax))
                smoothHeartRate(windowSize);
        }
        if (((mDataSmoothed & 64) == 0) && ((AppSettings.getInstance().mSmoothTrackData & 64) > 0)) {
            if (hasData(6) && (mPowerMin != mPowerMax))
                smoothPower(windowSize);
        }
        if (((mDataSmoothed & 128) == 0) && ((AppSettings.getInstance().mSmoothTrackData & 128) > 0)) {
            if (hasData(7) && (mTemperatureMin != mTemperatureMax))
                smoothTemperature(windowSize);
        }
        // Copied from the settings only after all blocks have run, so a bit that is set in the
        // settings counts as done even when its data was missing or flat. A bit cleared in the
        // settings is cleared here too, and smoothing runs again if it is turned back on.
        mDataSmoothed = AppSettings.getInstance().mSmoothTrackData;
    }
    
    // Splits current track to two parts on the point
    public Track splitTrackIntoTwo(int point) {
        // Split segments
        ArrayList<Integer> segments1 = new ArrayList<>();
        ArrayList<Integer> segments2 = new ArrayList<>();
        for (int i = 0; i < mSegments.size(); i++) {
            int segment = mSegments.get(i);
            if (segment >= point)
                break;
            // A segment that starts at point - 1 would hold only the last point of part 1, so it
            // is dropped.
            if (segment < (point - 1)) // Skip a segment that would start on the last point of part 1
                segments1.add(segment);
        }
        // Part 2 always starts a segment at its index 0, even when the split point was not a
        // segment start.
        segments2.add(0); // Part 2 starts with a segment at 0
        // Shift the remaining segment starts by the split point
        for (int i = 0; i < mSegments.size(); i++) {
            int segment = mSegments.get(i);
            // A segment starting exactly at point is already covered by the 0 added above, so only
            // later starts are shifted. Example: with segments [0, 5, 12] and point 8, part 1 gets
            // [0, 5] and part 2 gets [0, 4].
            if (segment > point)
                segments2.add(segment - point);
        }
        // Split points
        ArrayList<TrackPoint> points1 = new ArrayList<>();
        ArrayList<TrackPoint> points2 = new ArrayList<>();
        for (int i = 0; i < point; i++) // Track 1
            points1.add(mTrackPoints.get(i));
        for (int i = point; i < mTrackPoints.size(); i++) // Track 2
            points2.add(mTrackPoints.get(i));
        // Copy data and metadata into the new track representing part 2
        Track track = new Track();
        // Data and metadata are copied before setTrackPoints, because setTrackPoints clears the
        // graphs and reruns post-processing on the new points.
        copyData(track);
        copyMetadata(track);
        // Update both tracks with their points and segments
        track.setTrackPoints(points2, segments2);
        // This track keeps points 0 to point - 1.
        setTrackPoints(points1, segments1);
        // Return the second part
        return track;
    }

    public void updateDirectionMarkers(MapWrapper map, GlobalTracksFilesIndex tracksFiles, boolean visible) {
        if (visible)
            generateDirectionMarkers(map, tracksFiles, mLastDirectionMarkerDistance);
        showDirectionMarkers(map, tracksFiles, visible);
    }

    public void updateDirectionMarkersZoomVisibility(MapWrapper mapWrapper) {
        if ((mDirectionMarkers != null) && (mDirectionMarkers.size() > 0)) {
            boolean zoomVisibility = getDirectionMarkersZoomVisibility(mapWrapper);
            // Only the first marker is checked. All markers are assumed to share one visibility,
            // so the loop runs only when the zoom state actually changes.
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

    public void updateDistanceMarkers(ContextThemeWrapper context, MapWrapper map, boolean visible) {
        if (visible)
            generateDistanceMarkers(context, map, mLastDistanceMarkerDistance);
        showDistanceMarkers(context, map, visible);
    }

    public interface AccessDataCallbacks {
        int getDataSize();
        void setData(int index, float data);
        float getData(int index);
    }

    public interface DataCallbacks extends AccessDataCallbacks {
        void init();
        void recalculateDataMinMax(float value, float value2);
    }

}
