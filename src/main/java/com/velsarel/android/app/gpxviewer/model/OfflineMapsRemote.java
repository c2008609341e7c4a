/*
 * Holds the remote catalogue of map containers and offline maps, linked into a tree through parent
 * ids. Lookups scan the synchronized lists while holding their locks and return new sorted lists,
 * so callers never iterate the shared lists directly.
 */
package com.velsarel.android.app.gpxviewer.model;

import com.velsarel.android.app.gpxviewer.preference.AppSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

// Remote offline maps and containers
public class OfflineMapsRemote
{
  /**
   * Both lists are synchronizedList wrappers, and each method that iterates one holds that list's
   * monitor, as the wrapper requires.
   */
  public List<Container> mContainers = Collections.synchronizedList(new ArrayList<>());
  public List<OfflineMap> mOfflineMaps = Collections.synchronizedList(new ArrayList<>());

  public Container getContainerById(int id)
  {
    synchronized (mContainers)
    {
      for (Container container : mContainers)
      {
        if (container.mId == id)
        {
          return container;
        }
      }

      return null;
    }
  }

  /**
   * Returns the children of parentId ordered by case-insensitive name, or an empty list when none
   * match.
   */
  public ArrayList<Container> getContainers(int parentId)
  {
    synchronized (mContainers)
    {
      ArrayList<Container> result = new ArrayList<>();

      for (Container container : mContainers)
      {
        if (container.mParentId == parentId)
        {
          result.add(container);
        }
      }

      Collections.sort(result);

      return result;
    }
  }

  public OfflineMap getOfflineMapById(int id)
  {
    synchronized (mOfflineMaps)
    {
      for (OfflineMap om : mOfflineMaps)
      {
        if (om.mId == id)
        {
          return om;
        }
      }

      return null;
    }
  }

  /**
   * Places maps flagged mMain after the others and sorts each group on its own. Example: plain B
   * and C with main A give [B, C, A].
   */
  public ArrayList<OfflineMap> getOfflineMapsSorted(int parentId)
  {
    synchronized (mOfflineMaps)
    {
      ArrayList<OfflineMap> main = new ArrayList<>();
      ArrayList<OfflineMap> result = new ArrayList<>();

      for (OfflineMap om : mOfflineMaps)
      {
        if (om.mParentId == parentId)
        {
          if (om.mMain)
          {
            main.add(om);
          }
          else
          {
            result.add(om);
          }
        }
      }

      Collections.sort(result);
      Collections.sort(main);
      result.addAll(main);

      return result;
    }
  }

  // Remote offline maps container with attributes
  public static class Container implements Comparable<Container>
  {
    public int mId = -1;
    public String mName = "";
    public String mIconUrl = "";
    // Id of the parent container
    public int mParentId = -1;

    @Override
    public int compareTo(Container other)
    {
      // Names are lowercased with the app locale before comparing, so "alps" and "Alps" sort as
      // equal.
      return mName.toLowerCase(AppSettings.LOCALE).compareTo(other.mName.toLowerCase(AppSettings.LOCALE));
    }
  }

  // Remote offline map with attributes and data sources
  public static class OfflineMap extends OfflineMapBase
  {
    // Id of the parent container
    public int mParentId = -1;
    // If true, listed after the other maps in sorted lists
    public boolean mMain = false;
    // List of data items
    public ArrayList<Data> mData = new ArrayList<>();

    public Data getDataById(int id)
    {
      for (Data data : mData)
      {
        if (data.mId == id)
        {
          return data;
        }
      }

      return null;
    }

    /**
     * Returns a sorted copy, so mData keeps its own order.
     */
    public ArrayList<Data> getDataSorted()
    {
      ArrayList<Data> result = new ArrayList<>(mData);
      Collections.sort(result);

      return result;
    }

    /**
     * Sums the item sizes, giving 0 when there are no items.
     */
    public long getTotalSize()
    {
      long result = 0;

      for (Data data : mData)
      {
        result += data.mSize;
      }

      return result;
    }

    // Remote offline map data item with attributes
    public static class Data extends OfflineMapDataBase
    {
      // Download URL
      public String mUrl = "";

      public Data()
      {
        super();
      }
    }
  }
}
