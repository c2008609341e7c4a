/*
 * Holds one track point and writes it to or reads it from a binary cache stream. There, elevation
 * and time are each preceded by a presence flag and omitted when zero.
 */
package com.velsarel.android.app.gpxviewer.model;

import com.google.android.gms.maps.model.LatLng;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Point implements Cloneable
{
  public LatLng mLatLng;
  // Elevation, if = 0 no elevation data
  public float mElevation;
  // Time, if = 0 no time data
  public long mTime;

  public Point()
  {
    mLatLng = new LatLng(0.0, 0.0);
    mElevation = 0.0F;
    mTime = 0;
  }

  public Point(LatLng latLng, float elevation, long time)
  {
    mLatLng = latLng;
    mElevation = elevation;
    mTime = time;
  }

  /**
   * This copy shares the same LatLng instance, while clone builds a new one.
   */
  public Point(Point point)
  {
    this(point.mLatLng, point.mElevation, point.mTime);
  }

  @Override
  public Object clone() throws CloneNotSupportedException
  {
    Point ptClone = (Point) super.clone();

    // Need to clone inner attributes, otherwise copy by reference
    ptClone.mLatLng = new LatLng(mLatLng.latitude, mLatLng.longitude);

    return ptClone;
  }

  public boolean hasElevationData()
  {
    // A real elevation of exactly 0 counts as absent, so saveToCache drops it.
    return mElevation != 0;
  }

  public boolean hasTimeData()
  {
    return mTime != 0;
  }

  // Load object from cache file
  public void loadFromCache(DataInputStream dis, int cacheVersion) throws IOException
  {
    // Reads in saveToCache's order; when a flag is false the field keeps its current value rather
    // than being reset to 0.
    double latitude = dis.readDouble();
    double longitude = dis.readDouble();

    mLatLng = new LatLng(latitude, longitude);

    if (dis.readBoolean())
    {
      mElevation = dis.readFloat();
    }

    if (dis.readBoolean())
    {
      mTime = dis.readLong();
    }
  }

  // Save object to cache file
  public void saveToCache(DataOutputStream dos) throws IOException
  {
    dos.writeDouble(mLatLng.latitude);
    dos.writeDouble(mLatLng.longitude);

    dos.writeBoolean(hasElevationData());

    if (hasElevationData())
    {
      dos.writeFloat(mElevation);
    }

    dos.writeBoolean(hasTimeData());

    if (hasTimeData())
    {
      dos.writeLong(mTime);
    }
  }
}
