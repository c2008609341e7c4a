package com.velsarel.android.app.gpxviewer.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.velsarel.android.app.gpxviewer.util.FileSystem;
import com.velsarel.android.app.gpxviewer.util.Util;
import com.velsarel.android.app.gpxviewer.wrapper.MapWrapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class Track extends TrackBase implements TracksFileElement {
    // In case of modifications graphs bitmaps need to be calculated again
    public boolean mDataModified = false;
    // Links
    public ArrayList<String> mLinks = null;
    // Elevation diff.
    public float mElevationGain = 0f;
    public float mElevationLoss = 0f;
    public float mElevationMin = Float.MAX_VALUE;
    /**
     * Starts at the lowest float so the first value seen always becomes the max; the min fields
     * start at Float.MAX_VALUE for the same reason.
     */
    public float mElevationMax = - Float.MAX_VALUE;
    public float mElevationDifference = 0f;
    // Speed
    public float mSpeedMin = Float.MAX_VALUE;
    /**
     * Unlike elevation, speed max starts at 0 and only positive values raise it.
     */
    public float mSpeedMax = 0f;
    // Elevation / speed change
    public float mElevationChangeMin = Float.MAX_VALUE;
    public float mElevationChangeMax = -Float.MAX_VALUE;
    public float mSpeedChangeMin = Float.MAX_VALUE;
    public float mSpeedChangeMax = -Float.MAX_VALUE;
    // Cadence
    public float mCadenceMin = Float.MAX_VALUE;
    public float mCadenceMax = 0f;
    // Heart rate
    public float mHeartRateMin = Float.MAX_VALUE;
    public float mHeartRateMax = 0f;
    // Power
    public float mPowerMin = Float.MAX_VALUE;
    public float mPowerMax = 0f;
    // Temperature
    public float mTemperatureMin = Float.MAX_VALUE;
    public float mTemperatureMax = - Float.MAX_VALUE;
    // Points/segments
    public ArrayList<TrackPoint> mTrackPoints = null;
    public ArrayList<Integer> mSegments = null;
    // Graphs
    public ByteArrayOutputStream mGraphElevationSpeed = null;
    public ByteArrayOutputStream mGraphElevationChangeSpeedChange = null;
    public ByteArrayOutputStream mGraphCadenceHeartrate = null;
    public ByteArrayOutputStream mGraphPowerTemperature = null;
    // Track polylines
    public ArrayList<Integer> mPolylines = null;
    // Track outline polylines
    public ArrayList<Integer> mPolylinesOutlines = null;
    // Track data polylines
    public ArrayList<Integer> mDataPolylines = null;
    // Direction markers
    public List<Integer> mDirectionMarkers = null;
    // Distance markers
    public List<Integer> mDistanceMarkers = null;
    // Track start / end markers
    public int mStartMarker = -1;
    public int mStartBaseMarker = -1;
    public int mEndMarker = -1;
    public int mEndBaseMarker = -1;
    // Direction markers color
    public int mDirectionMarkersColor = 0;
    public float mLastDirectionMarkerDistance = 0f;
    public float mLastDistanceMarkerDistance = 0f;

    /**
     * Besides reading and writing values, the smoothing routines call init() once before the pass
     * and recalculateDataMinMax for every smoothed value, in index order.
     */
    public interface DataCallbacks extends AccessDataCallbacks {
        void init();
        void recalculateDataMinMax(float value, float previousValue);
    }

    /**
     * Turns the encoded graph bytes back into a Bitmap and writes it to the cache as PNG. An
     * unknown group name or a missing tracks file, buffer or cache path does nothing.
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
                // A buffer that cannot be decoded gives null, and then nothing is written.
                Bitmap bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(outputStream.toByteArray()));
                if (bitmap != null) {
                    FileSystem.saveBitmapToFile(bitmap, cachePath, Bitmap.CompressFormat.PNG);
                    // Releases the pixel memory right away because the bitmap is only needed for
                    // the file write.
                    bitmap.recycle();
                }
            }
        }
    }

    /**
     * Every smoothX method follows the same pattern: copy the field, smooth it in place with
     * Gaussian weights, and rebuild that field's min/max from the smoothed values.
     */
    private void smoothCadence(int smoothsPercentage) {
        // Copying data
        final ArrayList<Float> data = new ArrayList<>();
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
                // Max starts at 0 and only positive values raise it, so a track whose values are
                // all zero or negative keeps a max of 0.
                if (value > 0f && value > mCadenceMax) {
                    mCadenceMax = value;
                }
            }
        });
    }

    /**
     * Centred moving average over count = 2 * smoothsPercentage + 1 samples, with shrinking
     * windows at both ends. Unlike smoothDataGauss, it reads back through getData values that
     * setData has just written.
     */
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

        // Each window point has the same weight; count 5 gives 0.2.
        float coef = (1f / (float)(count));

        // Smoothing the inner data
        for (int i = smoothsPercentage; i < mTrackPoints.size() - smoothsPercentage; i++) {
            // Adds the sample entering on the right, so sum covers the full window around point i.
            sum += callbacks.getData(i + smoothsPercentage);

            value = sum * coef;
            callbacks.setData(i, value);

            // Drops the sample leaving on the left before moving on to the next point.
            sum -= callbacks.getData(i - smoothsPercentage);

            callbacks.recalculateDataMinMax(value, previousSmoothValue);

            previousSmoothValue = value;
        }
        //--------------------------------------------------------------

        //+++ Handling the data at the start (from 0 to smoothsPercentage-1 points)
        // Preparing of sum for calculation avgSmoothValue
        sum = 0;
        cnt = 0;
        // The first smoothsPercentage points use a growing window that starts at the track start,
        // so their average covers fewer samples.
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

            // cnt is always at least 1 here, because each iteration adds one sample while the
            // window stays inside the track.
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
            // Pre-loads the samples before the last one; the shrinking loop below then drops one
            // sample from the left per point.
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
                // The average is taken before the left sample is removed, so each end point
                // averages whatever is left of the window.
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
            smoothsPercentage = count / 2;
        } else if (callbacks.getDataSize() <= 2) {
            return;
        }

        //+++ Smoothing data
        callbacks.init();

        // Values
        float value;
        float data;

        // Integer division: count 3 gives sigma 0, which is replaced by count below; count 9 gives
        // sigma 2.
        float sigma = count / 4; // Standard deviation
        if (!(sigma > 0)) {
            sigma = count;
        }
        // Weight array has count entries, centred on index smoothsPercentage, which matches the
        // offset used when reading weights below.
        float weights[] = Util.computeGauss1D(count, sigma);

        // Previous smoothed value
        float previousSmoothValue = Float.NaN;

        for (int i = 0; i < mTrackPoints.size(); i++) {
            // Each output point is a weighted average of its neighbours, read from the copied
            // data, so values already written for earlier points never feed into later ones.
            value = 0f;
            float weightSum = 0f;

            for (int j = - smoothsPercentage; j < smoothsPercentage; j++) {
                // Near the ends part of the window falls outside the track; those samples are
                // skipped and weightSum only covers the samples actually used.
                if (i + j >= 0 && i + j < mTrackPoints.size()) {
                    data = callbacks.getData(i + j);
                    value += data * weights[j + smoothsPercentage];
                    weightSum += weights[j + smoothsPercentage];
                }
            }

            // Dividing by the used weight sum keeps edge values on the same scale as inner ones
            // instead of pulling them towards zero.
            value /= weightSum;

            callbacks.setData(i, value);

            // The first call gets NaN as the previous value, so a callback that works with
            // differences gets NaN for the first point.
            callbacks.recalculateDataMinMax(value, previousSmoothValue);

            previousSmoothValue = value;
        }
    }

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

        // Computed after smoothing, from the min and max rebuilt during it; if smoothing returns
        // early the fields keep their earlier values.
        mElevationDifference = mElevationMax - mElevationMin;
    }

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
                // Change values can be negative, so max starts at -Float.MAX_VALUE rather than 0.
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
                // Same rule as cadence: max stays 0 unless some smoothed value is positive.
                if (value > 0f && value > mHeartRateMax) {
                    mHeartRateMax = value;
                }
            }
        });
    }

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
                // Same rule as cadence: max stays 0 unless some smoothed value is positive.
                if (value > 0f && value > mPowerMax) {
                    mPowerMax = value;
                }
            }
        });
    }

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
                // Same rule as cadence: max stays 0 unless some smoothed value is positive.
                if (value > 0f && value > mSpeedMax) {
                    mSpeedMax = value;
                }
            }
        });
    }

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
            clearMapResources(mapWrapper);
        }

        // Cleaning points/segments/links
        clearData();

        clearPreview();
        clearGraphs();
    }

    /**
     * Lists are emptied but not set to null, so code holding them still sees valid, empty lists.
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

    public void clearDirectionMarkers(MapWrapper mapWrapper) {
        if (mDirectionMarkers != null) {
            for (int j = 0; j < mDirectionMarkers.size(); j++) {
                mapWrapper.removeMarker(mDirectionMarkers.get(j));
            }
            // Setting the list to null, and resetting the last distance and colour, makes the next
            // placement start again from the beginning of the track.
            mDirectionMarkers = null;
            mLastDirectionMarkerDistance = 0f;
            mDirectionMarkersColor = 0;
        }
    }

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
            // Closing a ByteArrayOutputStream has no effect; any exception is ignored and the
            // finally block always drops the reference.
            try {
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
            deleteGraphsFromCache(getTracksFile());
        }
    }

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
            clearMapResourcesOnlyNull();
        }
    }
}
