package com.velsarel.android.app.gpxviewer.model;

import android.view.ContextThemeWrapper;
import com.google.android.gms.maps.model.LatLng;
import com.velsarel.android.app.gpxviewer.enumeration.TrackGraphXAxis;
import com.velsarel.android.app.gpxviewer.enumeration.TrackType;
import com.velsarel.android.app.gpxviewer.preference.Unit;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class Track extends TrackBase implements TracksFileElement {

  public interface AccessDataCallbacks {
    float getData(int index);
    void setData(int index, float data);
    int getDataSize();
  }

  public String mName = "";
  public String mDesc = "";
  public String mCmt = "";
  public String mSrc = "";
  public ArrayList<String> mLinks = null;
  public String mNumber = "";

  public String mType = "";

  public float mLength = 0f;

  public float mElevationMin = Float.MAX_VALUE;
  public float mElevationMax = -Float.MAX_VALUE;
  public float mElevationDifference = 0f;

  public float mSpeedAvg = 0f;
  public float mSpeedMovementAvg = 0f;

  public float mCadenceAvg = 0f;
  public float mHeartRateAvg = 0f;
  public float mPowerAvg = 0f;
  public float mTemperatureAvg = 0f;

  public float mDuration = 0f;
  public float mDurationMovement = 0f;

  public long mStartTimeMillis = 0l;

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

  public ArrayList<Integer> mPolylines = null;
  public ArrayList<Integer> mPolylinesOutlines = null;
  public ArrayList<Integer> mDataPolylines = null;
  public List<Integer> mDirectionMarkers = null;
  public List<Integer> mDistanceMarkers = null;
  public int mStartMarker = -1;
  public int mStartBaseMarker = -1;
  public int mEndMarker = -1;
  public int mEndBaseMarker = -1;
  public int mDirectionMarkersColor = 0;
  public float mLastDirectionMarkerDistance = 0f;
  public float mLastDistanceMarkerDistance = 0f;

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

  private int mPreviewColor;

  /**
   * Drops references only; the map objects they point to are not removed here.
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
   * A failed close is ignored, and the field is cleared anyway.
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
   * Leaves mDuration unchanged for types other than TRACK or when no timed start or end point
   * exists.
   */
  public void computeDuration() {
    TrackPoint startPoint = getStartTimePoint();
    TrackPoint endPoint = getEndTimePoint();

    if (mTrackType == TrackType.TRACK && startPoint != null && endPoint != null)
      mDuration = Unit.getSecondsDifference(startPoint.mTime, endPoint.mTime);
  }

  /**
   * Requires mSegments to be non-null; fixSegmentsCount guarantees at least one segment.
   */
  public void computeDurationMovement() {
    mDurationMovement = 0f;

    for (int i = 0; i < mSegments.size(); i++)
      mDurationMovement += computeSegmentDurationMovement(i);
  }

  /**
   * The segment must have at least one point, or get(0) fails.
   */
  public float computeSegmentDuration(int segmentIndex) {
    List<TrackPoint> segmentPoints = getSegmentTrackPoints(segmentIndex);
    return segmentPoints.get(segmentPoints.size() - 1).mTimeFromStart - segmentPoints.get(0).mTimeFromStart;
  }

  /**
   * Sums the time between consecutive points in the segment whenever the later point moves faster
   * than 0.2; a segment with fewer than two points gives 0.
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

        // Negative or zero time steps, such as out-of-order timestamps, never add to the moving
        // time.
        if (tempMoveDuration > 0f)
          segmentDurationMovement += tempMoveDuration;
      }
    }

    return segmentDurationMovement;
  }

  /**
   * Only fills the start time once; a value that is already non-zero is kept.
   */
  public void computeStartTimeMillis() {
    if (mStartTimeMillis == 0L) {
      TrackPoint startTimePoint = getStartTimePoint();

      if (startTimePoint != null)
        mStartTimeMillis = startTimePoint.mTime;
    }
  }

  /**
   * Only widens existing bounds, so mSouthwest and mNortheast must be null before the first
   * computation on a new point set.
   */
  public void computeTrackSouthwestNortheast() {
    for (TrackPoint point : mTrackPoints) {
      // The first point sets both corners to the same position.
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
   * The cadence, heart rate, power and temperature fields must hold sums over all points before
   * this runs; it turns them into averages in place, so calling it twice divides again.
   */
  public void computeTrackStatistics() {
    if (mTrackPoints != null && mTrackPoints.size() > 1) {
      // mElevationMin and mElevationMax start at the extreme float values, so both must have been
      // updated from the points before this difference is meaningful.
      mElevationDifference = mElevationMax - mElevationMin;

      // Average speed is length over total duration. Example: 1000 over 500 gives 2.
      if (mDuration > 0f)
        mSpeedAvg = mLength / mDuration;

      // Average moving speed ignores stopped time. Example: 1000 over 400 gives 2.5.
      if (mDurationMovement > 0f)
        mSpeedMovementAvg = mLength / mDurationMovement;

      if (mCadenceAvg > 0f)
        mCadenceAvg = mCadenceAvg / mTrackPoints.size();

      if (mHeartRateAvg > 0f)
        mHeartRateAvg = mHeartRateAvg / mTrackPoints.size();

      if (mPowerAvg > 0f)
        mPowerAvg = mPowerAvg / mTrackPoints.size();

      if (mTemperatureAvg > 0f)
        mTemperatureAvg = mTemperatureAvg / mTrackPoints.size();
    }
  }

  /**
   * Copies from this track into the argument, so the graph streams and preview end up shared by
   * both tracks, not duplicated.
   */
  public void copyBitmaps(Track sourceTrack) {
    sourceTrack.mGraphElevationSpeed = mGraphElevationSpeed;
    sourceTrack.mGraphElevationChangeSpeedChange = mGraphElevationChangeSpeedChange;
    sourceTrack.mGraphCadenceHeartrate = mGraphCadenceHeartrate;
    sourceTrack.mGraphPowerTemperature = mGraphPowerTemperature;
    sourceTrack.mPreview = mPreview;

    // The unit and axis settings travel with the graphs so the target can tell what settings its
    // cached graphs were drawn with.
    sourceTrack.mDistanceUnitsElevationSpeed = mDistanceUnitsElevationSpeed;
    sourceTrack.mDistanceUnitsElevationChangeSpeedChange = mDistanceUnitsElevationChangeSpeedChange;
    sourceTrack.mDistanceUnitsCadenceHeartrate = mDistanceUnitsCadenceHeartrate;
    sourceTrack.mDistanceUnitsPowerTemperature = mDistanceUnitsPowerTemperature;
    sourceTrack.mElevationUnits = mElevationUnits;
    sourceTrack.mSpeedUnits = mSpeedUnits;
    sourceTrack.mElevationChangeUnits = mElevationChangeUnits;
    sourceTrack.mTemperatureUnits = mTemperatureUnits;

    sourceTrack.mGraphElevationSpeedWithSpeed = mGraphElevationSpeedWithSpeed;
    sourceTrack.mGraphElevationChangeSpeedChangeWithSpeed = mGraphElevationChangeSpeedChangeWithSpeed;
    sourceTrack.mGraphElevationSpeedXAxis = mGraphElevationSpeedXAxis;
    sourceTrack.mGraphElevationChangeSpeedChangeXAxis = mGraphElevationChangeSpeedChangeXAxis;
    sourceTrack.mGraphCadenceHeartrateXAxis = mGraphCadenceHeartrateXAxis;
    sourceTrack.mGraphPowerTemperatureXAxis = mGraphPowerTemperatureXAxis;

    sourceTrack.mPreviewColor = mPreviewColor;
  }

  /**
   * Colours go from this track to the argument, while links, points and segments go the other way
   * into new lists on this track; the points themselves stay shared.
   */
  public void copyData(Track sourceTrack) {
    sourceTrack.mCustomColor = mCustomColor;
    sourceTrack.mColor = mColor;

    mLinks = new ArrayList<>();
    // Requires sourceTrack.mLinks to be non-null.
    mLinks.addAll(sourceTrack.mLinks);

    mTrackPoints = new ArrayList<>();
    mTrackPoints.addAll(sourceTrack.mTrackPoints);

    mSegments = new ArrayList<>();
    mSegments.addAll(sourceTrack.mSegments);
  }

  /**
   * Marker ids and polylines are handed over as they are, but the target's marker distances and
   * colour are reset.
   */
  public void copyMapResources(Track sourceTrack) {
    sourceTrack.mPolylines = mPolylines;
    sourceTrack.mPolylinesOutlines = mPolylinesOutlines;
    sourceTrack.mDataPolylines = mDataPolylines;
    sourceTrack.mDirectionMarkers = mDirectionMarkers;
    sourceTrack.mDistanceMarkers = mDistanceMarkers;
    sourceTrack.mStartMarker = mStartMarker;
    sourceTrack.mStartBaseMarker = mStartBaseMarker;
    sourceTrack.mEndMarker = mEndMarker;
    sourceTrack.mEndBaseMarker = mEndBaseMarker;
    sourceTrack.mLastDistanceMarkerDistance = 0f;
    sourceTrack.mLastDirectionMarkerDistance = 0f;
    sourceTrack.mDirectionMarkersColor = 0;
  }

  /**
   * The link list is shared, not copied.
   */
  public void copyMetadata(Track sourceTrack) {
    sourceTrack.mName = mName;
    sourceTrack.mDesc = mDesc;
    sourceTrack.mCmt = mCmt;
    sourceTrack.mSrc = mSrc;
    sourceTrack.mLinks = mLinks;
    sourceTrack.mNumber = mNumber;
    sourceTrack.mType = mType;
  }

  public void deleteGraphsFromCache(TracksFile tracksFile) {
    deleteGraphFromCache(tracksFile, "GRAPH_ELEVATION_SPEED");
    deleteGraphFromCache(tracksFile, "GRAPH_ELEVATION_CHANGE_SPEED_CHANGE");
    deleteGraphFromCache(tracksFile, "GRAPH_CADENCE_HEARTRATE");
    deleteGraphFromCache(tracksFile, "GRAPH_POWER_TEMPERATURE");
  }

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

    for (int i = 0; i < mTrackPoints.size(); i++) {
      startValue = 0;

      if (i > 0)
        startValue = callbacks.getData(i - 1);

      if (callbacks.getData(i) == 0f) {
        foundEndValue = false;
        endValue = 0;
        endCounter = -1;

        for (int j = i + 1; j < mTrackPoints.size(); j++) {
          if (callbacks.getData(j) != 0f) {
            endValue = callbacks.getData(j);
            foundEndValue = true;
            endCounter = j - 1;
            break;
          }
        }

        // Gap with known values on both sides: fill by linear steps. Example: 10, 0, 0, 40 gives
        // endCounter 2 and step (40-10)/3, so the zeros become 20 and 30.
        if (i > 0 && foundEndValue) {
          tempValue = endValue - startValue;
          endCounter = endCounter - i + 1;
        }
        else if (i > 0 && !foundEndValue) {
          tempValue = 0;
          endCounter = mTrackPoints.size() - i;
        }
        else if (i <= 0 && foundEndValue) {
          tempValue = 0;
          startValue = endValue;
          endCounter = endCounter + 1;
        }
        else {
          tempValue = 0;
          endCounter = 0;
        }

        for (int j = 0; j < endCounter; j++) {
          // Dividing by endCounter + 1 keeps both known neighbours out of the filled range, so j +
          // 1 runs over 1..endCounter and never reaches endValue itself.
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
   * Times are passed through float, so large millisecond timestamps lose precision when they are
   * filled in.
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
        // Index 0 is never written, which keeps the time from start of the first point unchanged.
        if (index > 0)
          mTrackPoints.get(index).mTimeFromStart = data;
      }

      @Override
      public int getDataSize() {
        return mTrackPoints.size();
      }
    };

    // Absolute times are filled before times from start, each by its own interpolation.
    fixMissingData(callbacksTime);
    fixMissingData(callbacksTimeFromStart);
  }

  /**
   * Guarantees at least one segment starting at point 0, which the segment methods rely on.
   */
  public void fixSegmentsCount() {
    if (mSegments.size() == 0)
      mSegments.add(0);
  }

  /**
   * Only an empty name is replaced.
   */
  public void fixTrackName(ContextThemeWrapper context, TracksFile tracksFile, int trackNumber) {
    if (mName.equals(""))
      mName = tracksFile.getTrackNameFromFilePath(context, mTrackType, trackNumber);
  }

  /**
   * A zero average gives an empty string, as do sources other than 1 and 4 to 7.
   */
  public String formatDataAvg(int dataSource, boolean units, boolean wholeNumbers) {
    String dataStr = "";

    float data = getDataAvg(dataSource);

    if (data != 0f) {

      switch (dataSource) {
        case 1:
          dataStr = Unit.formatSpeed(data, units, wholeNumbers);
          break;

        case 4:
          dataStr = Unit.formatCadence(data, units, wholeNumbers);
          break;

        case 5:
          dataStr = Unit.formatHeartrate(data, units, wholeNumbers);
          break;

        case 6:
          dataStr = Unit.formatPower(data, units, wholeNumbers);
          break;

        case 7:
          dataStr = Unit.formatTemperature(data, units, wholeNumbers);
          break;
      }
    }

    return dataStr;
  }

  /**
   * A zero maximum gives an empty string, so a real 0 value is not shown.
   */
  public String formatDataMax(int dataSource, boolean units, boolean wholeNumbers) {
    String dataStr = "";

    float data = getDataMax(dataSource);

    if (data != 0f) {

      switch (dataSource) {
        case 0:
          dataStr = Unit.formatElevation(data, units, wholeNumbers);
          break;

        case 1:
          dataStr = Unit.formatSpeed(data, units, wholeNumbers);
          break;

        case 2:
          dataStr = Unit.formatElevationChange(data, units, wholeNumbers);
          break;

        case 3:
          dataStr = Unit.formatSpeedChange(data, units, wholeNumbers);
          break;

        case 4:
          dataStr = Unit.formatCadence(data, units, wholeNumbers);
          break;

        case 5:
          dataStr = Unit.formatHeartrate(data, units, wholeNumbers);
          break;

        case 6:
          dataStr = Unit.formatPower(data, units, wholeNumbers);
          break;

        case 7:
          dataStr = Unit.formatTemperature(data, units, wholeNumbers);
          break;
      }
    }

    return dataStr;
  }

  /**
   * A zero minimum gives an empty string, so a real 0 value is not shown.
   */
  public String formatDataMin(int dataSource, boolean units, boolean wholeNumbers) {
    String dataStr = "";

    float data = getDataMin(dataSource);

    if (data != 0f) {

      switch (dataSource) {
        case 0:
          dataStr = Unit.formatElevation(data, units, wholeNumbers);
          break;

        case 1:
          dataStr = Unit.formatSpeed(data, units, wholeNumbers);
          break;

        case 2:
          dataStr = Unit.formatElevationChange(data, units, wholeNumbers);
          break;

        case 3:
          dataStr = Unit.formatSpeedChange(data, units, wholeNumbers);
          break;

        case 4:
          dataStr = Unit.formatCadence(data, units, wholeNumbers);
          break;

        case 5:
          dataStr = Unit.formatHeartrate(data, units, wholeNumbers);
          break;

        case 6:
          dataStr = Unit.formatPower(data, units, wholeNumbers);
          break;

        case 7:
          dataStr = Unit.formatTemperature(data, units, wholeNumbers);
          break;
      }
    }

    return dataStr;
  }

  public String formatDuration() {
    if (hasTimeData())
      return Unit.formatDuration(mDuration);

    return "";
  }

  public String formatDurationMovement() {
    if (hasTimeData())
      return Unit.formatDuration(mDurationMovement);

    return "";
  }

  public String formatElevationDifference(boolean units, boolean wholeNumbers) {
    float data = getElevationDifference();

    if (data > 0f)
      return Unit.formatElevation(data, units, wholeNumbers);

    return "";
  }

  public String formatElevationGain(boolean units, boolean wholeNumbers) {
    float data = getElevationGain();

    // Zero gain is still shown when elevation data exists over at least two points, to tell a flat
    // track apart from one with no data.
    if (data > 0f)
      return Unit.formatElevation(data, units, wholeNumbers);

    else
      if (data == 0f)
        if (hasData(0) && mTrackPoints != null && mTrackPoints.size() > 1)
          return Unit.formatElevation(data, units, wholeNumbers);

    return "";
  }

  public String formatElevationLoss(boolean units, boolean wholeNumbers) {
    float data = getElevationLoss();

    // Loss is negative here; zero is shown only with elevation data over at least two points.
    if (data < 0f)
      return Unit.formatElevation(data, units, wholeNumbers);

    else
      if (data == 0f)
        if (hasData(0) && mTrackPoints != null && mTrackPoints.size() > 1)
          return Unit.formatElevation(data, units, wholeNumbers);

    return "";
  }

  public String formatLength(boolean units) {
    return Unit.formatDistance(getLengthCurrentDistanceUnit(), mLength, units, true);
  }

}
