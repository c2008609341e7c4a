/*
 * A track point that adds speed, change, sensor and from-start values to the base point and writes
 * them to or reads them from a binary cache stream after the base Point fields. saveToCache and
 * loadFromCache must keep the same field order, since the stream carries no field names. Each of
 * the seven optional values is preceded by a boolean flag, while the two from-start values are
 * always written.
 */
package com.velsarel.android.app.gpxviewer.model;

import com.google.android.gms.maps.model.LatLng;
import com.velsarel.android.app.gpxviewer.preference.Unit;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A track point with additional measured values.
 */
public class TrackPoint extends Point
{
  /** Optional values equal to zero are not written to the cache. */
  public float mSpeed = 0;
  public float mElevationChange = 0;
  public float mSpeedChange = 0;
  public float mCadence = 0;
  public float mHeartRate = 0;
  public float mPower = 0;
  public float mTemperature = 0;
  public float mDistanceFromStart = 0;
  public float mTimeFromStart = 0;
  
  /**
   * All values stay at 0, which loadFromCache relies on for optional values whose flag is false.
   */
  public TrackPoint() { }
  
  public TrackPoint(LatLng position, float altitude, long time, float speed, float elevationChange, float speedChange,
          float cadence, float heartRate, float power, float temperature, float distanceFromStart, float timeFromStart)
  {
    super(position, altitude, time);
    
    this.mSpeed = speed;  
    this.mElevationChange = elevationChange;
    this.mSpeedChange = speedChange;
    this.mCadence = cadence;
    this.mHeartRate = heartRate;
    this.mPower = power;
    this.mTemperature = temperature;
    this.mDistanceFromStart = distanceFromStart;
    this.mTimeFromStart = timeFromStart;
  }
      
  /**
   * Returns the distance from the track start converted to the distance unit currently selected by a user.
   * 
   * @return the distance from the track start
   */
  public float getConvertedDistanceFromStart(float valueMeters)
  {
    // The result comes entirely from Unit.convertMetersToCurrentDistanceUnits, which receives both
    // the stored mDistanceFromStart and the valueMeters argument.
    return Unit.convertMetersToCurrentDistanceUnits(mDistanceFromStart, valueMeters);
  }

  @Override
  public void loadFromCache(DataInputStream dis, int version) throws IOException
  {
    // Base fields are read first, matching the order saveToCache writes them, and version is
    // passed on only to the base class.
    super.loadFromCache(dis, version);
    
    // A false flag means the value was 0 when saved and no float follows. The field then keeps its
    // current value, which is 0 on an instance from the no-argument constructor.
    boolean isSpeedSet = dis.readBoolean();
    if (isSpeedSet)
    {
      this.mSpeed = dis.readFloat();
    }
    
    boolean isElevationChangeSet = dis.readBoolean();
    if (isElevationChangeSet)
    {
      this.mElevationChange = dis.readFloat();
    }
    
    boolean isSpeedChangeSet = dis.readBoolean();
    if (isSpeedChangeSet)
    {
      this.mSpeedChange = dis.readFloat();
    }
    
    boolean isCadenceSet = dis.readBoolean();
    if (isCadenceSet)
    {
      this.mCadence = dis.readFloat();
    }

    boolean isHeartRateSet = dis.readBoolean();
    if (isHeartRateSet)
    {
      this.mHeartRate = dis.readFloat();
    }

    boolean isPowerSet = dis.readBoolean();
    if (isPowerSet)
    {
      this.mPower = dis.readFloat();
    }

    boolean isTemperatureSet = dis.readBoolean();
    if (isTemperatureSet)
    {
      this.mTemperature = dis.readFloat();
    }
        
    // The from-start values have no flag and always take four bytes each.
    this.mDistanceFromStart = dis.readFloat();
    this.mTimeFromStart = dis.readFloat();
  }
  
  @Override
  public void saveToCache(DataOutputStream dos) throws IOException
  {
    super.saveToCache(dos);
    
    // Comparing with != 0 treats -0.0f as zero, so it is saved as absent and reloads as 0, while
    // NaN compares unequal and is written. For example, a speed of 0 costs one flag byte, and a
    // speed of 2.5 costs a true flag plus four float bytes.
    boolean isSpeedSet = (mSpeed != 0);
    dos.writeBoolean(isSpeedSet);
    if (isSpeedSet)
    {
      dos.writeFloat(mSpeed);
    }
    
    boolean isElevationChangeSet = (mElevationChange != 0);
    dos.writeBoolean(isElevationChangeSet);
    if (isElevationChangeSet)
    {
      dos.writeFloat(mElevationChange);
    }
    
    boolean isSpeedChangeSet = (mSpeedChange != 0);
    dos.writeBoolean(isSpeedChangeSet);
    if (isSpeedChangeSet)
    {
      dos.writeFloat(mSpeedChange);
    }
    
    boolean isCadenceSet = (mCadence != 0);
    dos.writeBoolean(isCadenceSet);
    if (isCadenceSet)
    {
      dos.writeFloat(mCadence);
    }

    boolean isHeartRateSet = (mHeartRate != 0);
    dos.writeBoolean(isHeartRateSet);
    if (isHeartRateSet)
    {
      dos.writeFloat(mHeartRate);
    }

    boolean isPowerSet = (mPower != 0);
    dos.writeBoolean(isPowerSet);
    if (isPowerSet)
    {
      dos.writeFloat(mPower);
    }

    boolean isTemperatureSet = (mTemperature != 0);
    dos.writeBoolean(isTemperatureSet);
    if (isTemperatureSet)
    {
      dos.writeFloat(mTemperature);
    }
    
    dos.writeFloat(mDistanceFromStart);
    dos.writeFloat(mTimeFromStart);
  }
}
