/*
 * Tracks the offline maps stored on the device and compares them with the remote catalogue to find
 * data items that are missing or have changed. Each map is kept as one zip-compressed file, named
 * by its id, in the downloaded-maps directory. load parses every file there and save rewrites each
 * map, both while holding the list's lock. Items are matched by id and count as changed when their
 * SHA-256 strings differ, and the static helpers accept null for either map.
 */
package com.velsarel.android.app.gpxviewer.model;

import android.content.Context;

import com.velsarel.android.app.gpxviewer.enumeration.OfflineMapDataType;
import com.velsarel.android.app.gpxviewer.util.FileSystem;
import com.velsarel.android.app.gpxviewer.util.FileSystemBase;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipFile;

// Downloaded offline maps
public class OfflineMapsDownloaded
{
  /**
   * A synchronizedList wrapper locks only single calls, so every loop over it here holds the
   * list's monitor, and callers iterating it must do the same.
   */
  public List<OfflineMap> mOfflineMaps = Collections.synchronizedList(new ArrayList<>());

  /**
   * Returns the remote items, in remote sorted order, whose id appears in no downloaded item. With
   * no downloaded map every remote item is returned; with no remote map the list is empty.
   * Example: remote ids 1, 2, 3 against downloaded id 2 give [1, 3].
   */
  public static ArrayList<OfflineMapsRemote.OfflineMap.Data> getOfflineMapDataNotDownloaded(OfflineMap omDownloaded, OfflineMapsRemote.OfflineMap omRemote)
  {
    ArrayList<OfflineMapsRemote.OfflineMap.Data> result = new ArrayList<>();

    if (omDownloaded != null && omRemote != null)
    {
      for (OfflineMapsRemote.OfflineMap.Data dr : omRemote.getDataSorted())
      {
        boolean available = false;

        for (OfflineMap.Data dd : omDownloaded.mData)
        {
          if (dr.mId == dd.mId)
          {
            available = true;
            break;
          }
        }

        if (!available)
        {
          result.add(dr);
        }
      }
    }
    else if (omDownloaded == null && omRemote != null)
    {
      result = omRemote.getDataSorted();
    }

    return result;
  }

  /**
   * Returns remote items whose id matches a downloaded item but whose SHA-256 differs. Example:
   * remote 1/"h1", 2/"h2" against downloaded 1/"h1", 2/"h9" give [2]. A remote item is added once
   * per matching downloaded item, so repeated downloaded ids repeat it. Either map being null
   * gives an empty list.
   */
  public static ArrayList<OfflineMapsRemote.OfflineMap.Data> getOfflineMapDataToUpdate(OfflineMap omDownloaded, OfflineMapsRemote.OfflineMap omRemote)
  {
    ArrayList<OfflineMapsRemote.OfflineMap.Data> result = new ArrayList<>();

    if (omDownloaded != null && omRemote != null)
    {
      for (OfflineMapsRemote.OfflineMap.Data dr : omRemote.getDataSorted())
      {
        for (OfflineMap.Data dd : omDownloaded.mData)
        {
          if (dr.mId == dd.mId && !dr.mSha256.equals(dd.mSha256))
          {
            result.add(dr);
          }
        }
      }
    }

    return result;
  }

  /**
   * True when both maps are known and some downloaded data item has a newer remote version (see
   * getOfflineMapDataToUpdate); either map may be null.
   */
  public static boolean isOfflineMapUpdateAvailable(OfflineMap omDownloaded, OfflineMapsRemote.OfflineMap omRemote)
  {
    return !getOfflineMapDataToUpdate(omDownloaded, omRemote).isEmpty();
  }

  public boolean isOfflineMapDownloaded(OfflineMapsRemote.OfflineMap omRemote)
  {
    return omRemote != null && getOfflineMapDownloaded(omRemote) != null;
  }

  /**
   * Deletes each map's save file and keeps going past failures, returning false if any failed; the
   * maps themselves stay in mOfflineMaps.
   */
  public boolean delete(Context ctx)
  {
    boolean result = true;

    synchronized (mOfflineMaps)
    {
      for (OfflineMap om : mOfflineMaps)
      {
        if (!om.delete(ctx))
        {
          result = false;
        }
      }
    }

    return result;
  }

  public File getSaveDir(Context ctx)
  {
    return FileSystemBase.getOfflineMapsDownloadedDir(ctx);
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

  public OfflineMap getOfflineMapDownloaded(OfflineMapsRemote.OfflineMap omRemote)
  {
    return getOfflineMapById(omRemote.mId);
  }

  /**
   * Sorts a copy taken under the lock, so the caller gets a snapshot in OfflineMap's natural order
   * that it can use without holding the lock.
   */
  public ArrayList<OfflineMap> getOfflineMapsSorted()
  {
    synchronized (mOfflineMaps)
    {
      ArrayList<OfflineMap> result = new ArrayList<>(mOfflineMaps);
      Collections.sort(result);

      return result;
    }
  }

  /**
   * Adds one OfflineMap per file in the save directory to whatever the list already holds. A
   * missing directory (listFiles returns null) gives true with nothing added. The first file that
   * fails to parse ends the scan with false, and maps read before it stay in the list.
   */
  public boolean load(Context ctx)
  {
    synchronized (mOfflineMaps)
    {
      File list[] = getSaveDir(ctx).listFiles();

      if (list != null)
      {
        for (File file : list)
        {
          OfflineMap offlineMap = new OfflineMap();

          if (offlineMap.load(file))
          {
            mOfflineMaps.add(offlineMap);
          }
          else
          {
            return false;
          }
        }
      }
    }

    return true;
  }

  /**
   * Stops at the first map that fails to save and returns false; maps after it are not written.
   */
  public boolean save(Context ctx)
  {
    synchronized (mOfflineMaps)
    {
      for (OfflineMap offlineMap : mOfflineMaps)
      {
        if (!offlineMap.save(ctx))
        {
          return false;
        }
      }
    }

    return true;
  }

  // Downloaded offline map with data items
  public static class OfflineMap extends OfflineMapBase
  {
    // List of data items
    public ArrayList<Data> mData = new ArrayList<>();

    public OfflineMap()
    {
      super();
    }

    public OfflineMap(int id, String name, String desc, String iconUrl)
    {
      mId = id;
      mName = name;
      mDesc = desc;
      mIconUrl = iconUrl;
    }

    /**
     * Removes only this map's save file; the files of its data items are not touched here.
     */
    public boolean delete(Context ctx)
    {
      return getSaveFile(ctx).delete();
    }

    /**
     * Removes every item of the given type in place, stepping i back after each removal because
     * the next item shifts into index i. Example: types [A, A, B] with A removed: removal at 0
     * leaves [A, B], i returns to 0, removal again leaves [B], and B is kept.
     */
    public void deleteData(OfflineMapDataType type)
    {
      for (int i = 0; i < mData.size(); i++)
      {
        if (mData.get(i).mType == type)
        {
          mData.remove(i);
          i--;
        }
      }
    }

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

    // Text with downloaded data types
    public String getDataDownloaded(Context ctx)
    {
      String result = "";
      ArrayList<Data> dataSorted = getDataSorted();

      for (int i = 0; i < dataSorted.size(); i++)
      {
        // A type name is added only when it differs from the previous item's, so only adjacent
        // repeats collapse, which relies on the Data sort order keeping equal types together.
        // Example: sorted types T1, T1, T2 give "T1 name, T2 name".
        if (i == 0 || dataSorted.get(i).mType != dataSorted.get(i - 1).mType)
        {
          result += (result.equals("") ? "" : ", ") + OfflineMapDataType.getDisplayName(ctx, dataSorted.get(i).mType);
        }
      }

      return result;
    }

    public ArrayList<Data> getDataSorted()
    {
      ArrayList<Data> result = new ArrayList<>(mData);
      Collections.sort(result);

      return result;
    }

    /**
     * The file name is the decimal id, which ties each map to exactly one file in the directory
     * that the outer load scans.
     */
    public File getSaveFile(Context ctx)
    {
      return new File(FileSystemBase.getOfflineMapsDownloadedDir(ctx), String.valueOf(mId));
    }

    public long getTotalSize()
    {
      long result = 0;

      for (Data data : mData)
      {
        result += data.mSize;
      }

      return result;
    }

    /**
     * Reads a zip-compressed file in the layout save writes: id, name, description, icon URL, item
     * count, then per item its id, type ordinal, file name, SHA-256 and size. Returns false for a
     * null or missing file, a null stream from the helper, or any exception. Fields and items read
     * before a failure stay set, and items are appended to mData rather than replacing it.
     */
    public boolean load(File file)
    {
      if (file != null && file.exists())
      {
        DataInputStream dis = null;
        ZipFile zipFile = null;

        try
        {
          zipFile = new ZipFile(file.getAbsolutePath());
          BufferedInputStream bis = FileSystem.getBufferedInputStreamFromZipFile(zipFile);

          if (bis != null)
          {
            dis = new DataInputStream(bis);

            mId = dis.readInt();
            mName = dis.readUTF();
            mDesc = dis.readUTF();
            mIconUrl = dis.readUTF();

            int dataCount = dis.readInt();

            for (int i = 0; i < dataCount; i++)
            {
              Data data = new Data();
              data.mId = dis.readInt();
              // Types are stored by ordinal, so reordering or inserting enum constants changes
              // what existing files decode to; an out-of-range ordinal throws and ends as a load
              // failure.
              data.mType = OfflineMapDataType.values()[dis.readInt()];
              data.mFileName = dis.readUTF();
              data.mSha256 = dis.readUTF();
              data.mSize = dis.readLong();

              mData.add(data);
            }

            return true;
          }
        }
        catch (Exception ex)
        {
          // Ignore
        }
        finally
        {
          try
          {
            if (dis != null)
            {
              dis.close();
            }
          }
          catch (IOException ioException)
          {
            // Ignore
          }

          try
          {
            if (zipFile != null)
            {
              zipFile.close();
            }
          }
          catch (Exception ioException)
          {
            // Ignore
          }
        }
      }

      return false;
    }

    /**
     * Writes the uncompressed layout to the save file, then compresses it into a "_tmp" sibling
     * and renames that over the original. If compression returns null, the uncompressed file is
     * deleted, so a later load does not stop at it, and the method returns false.
     */
    public boolean save(Context ctx)
    {
      File saveFile = getSaveFile(ctx);
      File saveFileTmp = new File(saveFile.getAbsolutePath() + "_tmp");
      DataOutputStream dos = null;

      try
      {
        dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(saveFile, false)));

        dos.writeInt(mId);
        dos.writeUTF(mName);
        dos.writeUTF(mDesc);
        dos.writeUTF(mIconUrl);

        dos.writeInt(mData.size());

        for (Data data : mData)
        {
          dos.writeInt(data.mId);
          dos.writeInt(data.mType.ordinal());
          dos.writeUTF(data.mFileName);
          dos.writeUTF(data.mSha256);
          dos.writeLong(data.mSize);
        }

        // Closing here flushes the buffer to disk before compressFile reads the file, and nulling
        // dos keeps the finally block from closing it again.
        dos.close();
        dos = null;

        // On success the compressed copy replaces the plain file, because load opens the save file
        // as a zip.
        if (FileSystem.compressFile(ctx, saveFile, saveFileTmp) != null)
        {
          saveFile.delete();
          saveFileTmp.renameTo(saveFile);
        }
        else
        {
          saveFile.delete();
          return false;
        }

        return true;
      }
      catch (Exception ex)
      {
        // Ignore
      }
      finally
      {
        try
        {
          if (dos != null)
          {
            dos.close();
          }
        }
        catch (IOException ioException)
        {
          // Ignore
        }
      }

      // Reached only after an exception, and removes any partly written plain file.
      if (saveFile.exists())
      {
        saveFile.delete();
      }

      return false;
    }

    // Downloaded offline map data item
    public static class Data extends OfflineMapDataBase
    {
      // Local file name
      public String mFileName = "";

      public Data()
      {
        super();
      }

      public Data(int id, OfflineMapDataType type, String fileName, String sha256, long size)
      {
        mId = id;
        mType = type;
        mFileName = fileName;
        mSha256 = sha256;
        mSize = size;
      }
    }
  }
}
