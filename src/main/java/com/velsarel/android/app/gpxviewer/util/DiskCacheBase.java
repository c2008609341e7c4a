/*
 * Resolves and creates the named cache subdirectories, cleans the weather and waypoint-photo
 * caches, and builds the settings list of cache entries with their sizes. getCacheItems labels and
 * getClearCacheCallbacks actions line up by index: 0 images, 1 online maps, 2 tracks files, 3
 * waypoint photos, 4 weather, 5 other. Changing one order needs the same change in the other. This
 * class and DiskCache call each other's static methods, and OTHER_CACHE_FILE_CONDITION resolves
 * its paths through both when this class initializes.
 */
package com.velsarel.android.app.gpxviewer.util;

import android.content.Context;
import android.view.ContextThemeWrapper;

import com.velsarel.android.app.gpxviewer.MainApplication;
import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.callback.SimpleCallback;
import com.velsarel.android.app.gpxviewer.model.Waypoint;
import com.velsarel.android.app.gpxviewer.preference.Unit;

import java.io.File;

public class DiskCacheBase
{
    public static final String CACHE_DIR_WEATHER = "weather";
    /**
     * 10 * 1024 * 1024 = 10,485,760 bytes.
     */
    public static final int CACHE_DIR_WEATHER_MAX_SIZE = 10 * 1024 * 1024; // 10MB

    /**
     * Has no size limit or size-based cleaning; only cleanWaypointPhotosCacheDir empties it.
     */
    public static final String CACHE_DIR_WAYPOINT_PHOTOS = "waypoint_photos";

    /**
     * Spares the six managed cache subdirectories when the root cache dirs are cleaned or
     * measured. The paths are resolved once, when the class initializes, through the application
     * context. Resolving them also creates any missing subdirectory as a side effect of
     * getCacheDirBase.
     */
    protected static final FileSystem.FileCondition OTHER_CACHE_FILE_CONDITION = new FileSystem.FileCondition()
    {
        private String mImagesCacheDir = DiskCache.getImagesCacheDir(MainApplication.getAppContext(), false);
        private String mImagesOriginalCacheDir = DiskCache.getImagesCacheDir(MainApplication.getAppContext(), true);
        private String mOnlineMapsCacheDir = DiskCache.getOnlineMapsCacheDir(MainApplication.getAppContext());
        private String mTracksFilesCacheDir = DiskCache.getTrackFilesCacheDir(MainApplication.getAppContext());
        private String mWaypointPhotosCacheDir = DiskCacheBase.getWaypointPhotosCacheDir(MainApplication.getAppContext());
        private String mWeatherCacheDir = DiskCacheBase.getWeatherCacheDir(MainApplication.getAppContext());

        private File mImagesCacheDirFile = (mImagesCacheDir != null ? new File(mImagesCacheDir) : null);
        private File mImagesOriginalCacheDirFile = (mImagesOriginalCacheDir != null ? new File(mImagesOriginalCacheDir) : null);
        private File mOnlineMapsCacheDirFile = (mOnlineMapsCacheDir != null ? new File(mOnlineMapsCacheDir) : null);
        private File mTracksFilesCacheDirFile = (mTracksFilesCacheDir != null ? new File(mTracksFilesCacheDir) : null);
        private File mWaypointPhotosCacheDirFile = (mWaypointPhotosCacheDir != null ? new File(mWaypointPhotosCacheDir) : null);
        private File mWeatherCacheDirFile = (mWeatherCacheDir != null ? new File(mWeatherCacheDir) : null);

        // Returns false, keeping the entry, when the file equals one of the managed dirs by
        // File.compareTo, which compares abstract pathnames. A dir whose path came back null is
        // skipped, and every other entry returns true.
        @Override
        public boolean onFileCondition(File file)
        {
            // Exclude managed directories from the deleting
            if ((mImagesCacheDirFile != null && file.compareTo(mImagesCacheDirFile) == 0) ||
                (mImagesOriginalCacheDirFile != null && file.compareTo(mImagesOriginalCacheDirFile) == 0) ||
                (mOnlineMapsCacheDirFile != null && file.compareTo(mOnlineMapsCacheDirFile) == 0) ||
                (mTracksFilesCacheDirFile != null && file.compareTo(mTracksFilesCacheDirFile) == 0) ||
                (mWaypointPhotosCacheDirFile != null && file.compareTo(mWaypointPhotosCacheDirFile) == 0) ||
                (mWeatherCacheDirFile != null && file.compareTo(mWeatherCacheDirFile) == 0))
            {
                return false;
            }
            else
            {
                return true;
            }
        }
    };

    /**
     * Empties the photos dir unconditionally; there is no cleanAll flag because the dir has no
     * size limit.
     */
    public static void cleanWaypointPhotosCacheDir(final Context context)
    {
        final String dir = getWaypointPhotosCacheDir(context);

        if (dir != null)
        {
            FileSystem.cleanDir(dir, true);
        }
    }

    public static void cleanWeatherCacheDir(final Context context)
    {
        cleanWeatherCacheDir(context, false);
    }

    /**
     * Empties the weather dir when it exceeds 10MB, or unconditionally with cleanAll; at or below
     * the limit nothing is removed.
     */
    public static void cleanWeatherCacheDir(final Context context, boolean cleanAll)
    {
        final String cacheDir = getWeatherCacheDir(context);

        // Clean the cache directory if it's bigger than the allowed size
        if (cacheDir != null)
        {
            if (!cleanAll)
            {
                int cacheDirSize = FileSystem.getDirSize(cacheDir, true);

                if (cacheDirSize > CACHE_DIR_WEATHER_MAX_SIZE)
                {
                    FileSystem.cleanDir(cacheDir, true);
                }
            }
            else
            {
                // Clean the directory completely
                FileSystem.cleanDir(cacheDir, true);
            }
        }
    }

    /**
     * Trims oldest-first down to 90% of 10MB, 9,437,184 bytes, through
     * DiskCache.cleanDirToMaxSize.
     */
    public static void cleanWeatherCacheDirToMaxSize(final Context context)
    {
        DiskCache.cleanDirToMaxSize(context, getWeatherCacheDir(context), CACHE_DIR_WEATHER_MAX_SIZE);
    }

    public static File createCachedWaypointPhotoFile(final Context context)
    {
        File file = null;
        // The name is the current time formatted by Unit.formatTimeUni plus ".jpg", so two calls
        // that format to the same time produce the same name.
        String fileName = Unit.formatTimeUni(System.currentTimeMillis(), true) + ".jpg";
        String dir = getWaypointPhotosCacheDir(context);

        if (dir != null)
        {
            file = new File(dir, fileName);

            try
            {
                // createNewFile returns false when the file already exists, so a name collision
                // yields null rather than reusing an existing photo; an I/O or security exception
                // also yields null.
                if (file.createNewFile())
                {
                    return file;
                }
                else
                {
                    return null;
                }
            }
            catch (Exception e)
            {
                return null;
            }
        }

        return null;
    }

    /**
     * Deletes only those files among waypoint.mLinks that live inside the app's photos dir; links
     * pointing elsewhere, or to missing files, are left alone.
     */
    public static void deleteCachedWaypointPhotoFiles(final Context context, final Waypoint waypoint)
    {
        final String dir = getWaypointPhotosCacheDir(context);

        if (dir != null)
        {
            // Any exception ends the loop and is ignored, so links after the failing one are not
            // processed.
            try
            {
                for (int i = 0; i < waypoint.mLinks.size(); i++)
                {
                    File file = new File(waypoint.mLinks.get(i));

                    // The owner check compares lowercased canonical paths, which resolves ".." and
                    // symlinks. It also appends the separator, so a sibling such as
                    // ".../waypoint_photos2/a.jpg" does not match the ".../waypoint_photos"
                    // prefix.
                    if (file.exists())
                    {
                        // If photo file is owned by the app
                        if (file.getCanonicalPath().toLowerCase().startsWith(new File(dir).getCanonicalPath().toLowerCase() + File.separator))
                        {
                            file.delete();
                        }
                    }
                }
            }
            catch (Exception e) {}
        }
    }

    /**
     * Returns dir + separator + cacheDirName under the external (or fallback internal) cache dir,
     * creating it if missing. File.mkdir creates only the last level, which suffices because the
     * parent is the cache root itself. Returns null if there is no cache root or the directory
     * still doesn't exist after mkdir.
     */
    public static String getCacheDirBase(final Context context, final String cacheDirName)
    {
        final String dir = DiskCache.getExternalCacheDir(context);

        if (dir != null && !dir.equals(""))
        {
            // Return full path to the cache dir
            String cacheDir = dir + File.separator + cacheDirName;

            File f = new File(cacheDir);

            if (!f.exists())
                f.mkdir();

            if (f.exists())
                return cacheDir;
        }

        return null;
    }

    /**
     * Appends a newline and the formatted size to each of the first six resource labels; entries
     * past index 5 are returned unchanged. Each call measures every directory, so its cost grows
     * with the number of cached files.
     */
    public static String[] getCacheItems(final ContextThemeWrapper context)
    {
        String[] cacheItems = context.getResources().getStringArray(R.array.cache_items);

        for (int i = 0; i < cacheItems.length; i++)
        {
            if (i == 0) // CLEAR_CACHE_IMAGES
            {
                cacheItems[i] += "\n";
                cacheItems[i] += Unit.formatFileSize(DiskCache.getImagesCacheDirSize(context));
            }
            else if (i == 1) // CLEAR_CACHE_ONLINE_MAPS
            {
                cacheItems[i] += "\n";
                cacheItems[i] += Unit.formatFileSize(DiskCache.getOnlineMapsCacheDirSize(context));
            }
            else if (i == 2) // CLEAR_CACHE_TRACKS_FILES
            {
                cacheItems[i] += "\n";
                cacheItems[i] += Unit.formatFileSize(DiskCache.getTracksFilesCacheDirSize(context));
            }
            else if (i == 3) // CLEAR_CACHE_WAYPOINT_PHOTOS
            {
                cacheItems[i] += "\n";
                cacheItems[i] += Unit.formatFileSize(getWaypointPhotosCacheDirSize(context));
            }
            else if (i == 4) // CLEAR_CACHE_WEATHER
            {
                cacheItems[i] += "\n";
                cacheItems[i] += Unit.formatFileSize(getWeatherCacheDirSize(context));
            }
            else if (i == 5) // CLEAR_CACHE_OTHER
            {
                cacheItems[i] += "\n";
                cacheItems[i] += Unit.formatFileSize(DiskCache.getOtherCacheSize(context));
            }
        }

        return cacheItems;
    }

    /**
     * Builds the clear actions in the same index order as getCacheItems. The images, maps, tracks
     * and weather entries use the cleanAll variants, so those dirs are emptied whatever their
     * size. The trailing null at index 6 gives that position no action.
     */
    public static SimpleCallback[] getClearCacheCallbacks(final Context context)
    {
        SimpleCallback[] clearCacheCallbacks = new SimpleCallback[]
        {
            new SimpleCallback()
            {
                @Override
                public void call() {
                    DiskCache.cleanImagesCacheDirs(context, true);
                }
            },
            new SimpleCallback()
            {
                @Override
                public void call() {
                    DiskCache.cleanOnlineMapsCacheDir(context, true);
                }
            },
            new SimpleCallback()
            {
                @Override
                public void call() {
                    DiskCache.cleanTrackFilesCacheDir(context, true);
                }
            },
            new SimpleCallback()
            {
                @Override
                public void call() {
                    DiskCacheBase.cleanWaypointPhotosCacheDir(context);
                }
            },
            new SimpleCallback()
            {
                @Override
                public void call() {
                    DiskCacheBase.cleanWeatherCacheDir(context, true);
                }
            },
            new SimpleCallback()
            {
                @Override
                public void call() {
                    DiskCache.cleanOtherCache(context);
                }
            },
            null
        };

        return clearCacheCallbacks;
    }

    /**
     * Gets full path to the waypoint photos cache dir. Waypoint photos cache dir is located in the external cache dir if available.
     * @param context Context.
     * @return Full path to the waypoint photos cache dir.
     */
    public static String getWaypointPhotosCacheDir(final Context context)
    {
        return getCacheDirBase(context,CACHE_DIR_WAYPOINT_PHOTOS);
    }

    public static int getWaypointPhotosCacheDirSize(final Context context)
    {
        String cacheDir = getWaypointPhotosCacheDir(context);
        return FileSystem.getDirSize(cacheDir, true);
    }

    /**
     * Gets full path to the weather cache dir. Weather cache dir is located in the external cache dir if available.
     * @param context Context.
     * @return Full path to the weather cache dir.
     */
    public static String getWeatherCacheDir(final Context context)
    {
        return getCacheDirBase(context, CACHE_DIR_WEATHER);
    }

    public static int getWeatherCacheDirSize(final Context context)
    {
        String cacheDir = getWeatherCacheDir(context);
        return FileSystem.getDirSize(cacheDir, true);
    }
}
