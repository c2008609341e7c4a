/*
 * Manages the app's size-limited cache directories for images, original images, online map tiles
 * and tracks files, plus the shared map-images dir under the files dir. Each cache has two
 * cleaning modes. The cleanX methods empty a whole directory once its FileSystem.getDirSize total
 * passes its MAX_SIZE constant, or unconditionally with cleanAll. The cleanXToMaxSize methods trim
 * it oldest-first through cleanDirToMaxSize. Directory paths come from
 * DiskCacheBase.getCacheDirBase, and cached file names are hex SHA-256 digests of the source link
 * or tile URL, so a lookup needs only the link.
 */
package com.velsarel.android.app.gpxviewer.util;

import android.content.Context;
import android.util.Patterns;

import com.velsarel.android.app.gpxviewer.model.GlobalTracksFilesIndex;
import com.velsarel.android.app.gpxviewer.model.ListItemFile;
import com.velsarel.android.app.gpxviewer.model.TracksFiles;
import com.velsarel.android.app.gpxviewer.model.Waypoint;
import com.velsarel.android.app.gpxviewer.preference.AppState;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

public class DiskCache extends DiskCacheBase
{
    /* options with limits */
    public static final String CACHE_DIR_IMAGES = "images";
    /**
     * Limits are byte counts held in int; 40 * 1024 * 1024 is 41,943,040, and the largest, 80MB,
     * is 83,886,080, well under Integer.MAX_VALUE.
     */
    public static final int CACHE_DIR_IMAGES_MAX_SIZE = 40 * 1024 * 1024; // 40MB

    public static final String CACHE_DIR_ONLINE_MAPS = "online_maps";
    public static final int CACHE_DIR_ONLINE_MAPS_MAX_SIZE = 60 * 1024 * 1024; // 60MB

    public static final String CACHE_DIR_TRACKS_FILES = "tracks_files";
    public static final int CACHE_DIR_TRACKS_FILES_MAX_SIZE = 50 * 1024 * 1024; // 50MB

    public static final String CACHE_DIR_IMAGES_ORIGINAL = "images_original";
    public static final int CACHE_DIR_IMAGES_ORIGINAL_MAX_SIZE = 80 * 1024 * 1024; // 80MB

    /* option without size limit */
    public static final String CACHE_DIR_TRACKBOOK_TRACKS_FILES = "trackbook_tracks_files";

    /* share dirs */
    public static final String SHARE_DIR_MAP_IMAGES = "images_map";

    /**
     * Trims dirPath toward maxDirSize in two phases. First every subdirectory is emptied and
     * deleted, regardless of age. Then the remaining top-level files are deleted oldest-first by
     * lastModified, re-measuring the directory after each deletion, until the size is at most 90%
     * of the limit or no files remain. Nothing happens when dirPath is null or the directory is
     * already within the limit.
     */
    public static void cleanDirToMaxSize(final Context context, final String dirPath, final int maxDirSize)
    {
        if (dirPath != null)
        {
            // Measured once before any deletion and not re-measured after the subdirectories go,
            // so the do-while below deletes at least one file whenever any top-level file exists.
            int dirSize = FileSystem.getDirSize(dirPath, true);

            if (dirSize <= maxDirSize)
                return;

            final File[] files = new File(dirPath).listFiles();

            ArrayList<File> rootFiles = new ArrayList<>();

            for (File file : files)
            {
                if (file.isDirectory())
                {
                    FileSystem.cleanDir(file.getAbsolutePath(), true);
                    file.delete();
                }
                else
                {
                    rootFiles.add(file);
                }
            }

            new ListItemFile.ListItemFileComparator();

            // Oldest files first
            Collections.sort(rootFiles, new Comparator<File>()
            {
                @Override
                public int compare(File f1, File f2)
                {
                    // Ascending modification time puts the oldest file at index 0, which is the
                    // one the loop removes next.
                    return Long.valueOf(f1.lastModified()).compareTo(f2.lastModified());
                }
            });

            // With maxDirSize 40MB and a 45MB directory, files are removed until the total is at
            // most 0.9 × 41,943,040 = 37,748,736 bytes (36MB), not just under the 40MB limit.
            do
            {
                if (rootFiles.size() > 0)
                {
                    rootFiles.get(0).delete();
                    rootFiles.remove(0);
                    // The whole directory is re-measured after each single deletion, so the cost
                    // grows with the number of files removed.
                    dirSize = FileSystem.getDirSize(dirPath, true);
                }
                else
                {
                    break;
                }
            }
            while (dirSize > maxDirSize *  0.9);
        }
    }

    public static void cleanImagesCacheDirs(final Context context)
    {
        cleanImagesCacheDirs(context, false);
    }

    /**
     * With cleanAll false, each of the two image dirs is emptied only if it is over its own limit;
     * the regular dir spares custom waypoint icons, the originals dir spares nothing. With
     * cleanAll true, both are emptied unconditionally, custom icons included. The two dirs are
     * handled independently, so a null path for one does not stop the other.
     */
    public static void cleanImagesCacheDirs(final Context context, boolean cleanAll)
    {
        final String imagesCacheDir = getImagesCacheDir(context, false);
        final String imagesOriginalCacheDir = getImagesCacheDir(context, true);

        // Clean the cache directory if it's bigger than the allowed size
        if (imagesCacheDir != null)
        {
            if (!cleanAll)
            {
                int cacheDirSize = FileSystem.getDirSize(imagesCacheDir, true);

                if (cacheDirSize > CACHE_DIR_IMAGES_MAX_SIZE)
                {
                    // Clean old files but keep custom symbol files used in user waypoints
                    FileSystem.cleanDir(imagesCacheDir, true, new FileSystem.FileCondition()
                    {
                        // Called per file, and returning false keeps it. A file is kept if it is
                        // the mIcon path of any waypoint flagged mCustomIcon across all loaded
                        // tracks files, so each file costs a full walk over every waypoint.
                        @Override
                        public boolean onFileCondition(File file)
                        {
                            // The waypoint list is fetched from AppState on each file check, so it
                            // reflects what is loaded at the moment of cleaning.
                            TracksFiles tracksFiles = AppState.getInstance().getAllTracksFiles();

                            GlobalTracksFilesIndex gtfi = tracksFiles.getWaypointFirstIndex();
                            // The walk ends when getWaypointNextIndex returns null; a null first
                            // index means no waypoints, so the file is deletable.
                            while (gtfi != null)
                            {
                                Waypoint waypoint = tracksFiles.getWaypoint(gtfi);

                                // Only custom icons are compared, and the match is an exact string
                                // comparison against the file's absolute path.
                                if (waypoint.mCustomIcon)
                                {
                                    // If the image is in use
                                    if (waypoint.mIcon.equals(file.getAbsolutePath()))
                                    {
                                        return false;
                                    }
                                }

                                gtfi = tracksFiles.getWaypointNextIndex(gtfi);
                            }

                            return true;
                        }
                    });
                }
            }
            else
            {
                // Clean the directory completely
                FileSystem.cleanDir(imagesCacheDir, true);
            }
        }

        if (imagesOriginalCacheDir != null)
        {
            if (!cleanAll)
            {
                int cacheDirOriginalSize = FileSystem.getDirSize(imagesOriginalCacheDir, true);

                // Above 80MB the originals dir is emptied wholesale; unlike the regular images dir
                // it has no waypoint-icon exclusion.
                if (cacheDirOriginalSize > CACHE_DIR_IMAGES_ORIGINAL_MAX_SIZE)
                {
                    FileSystem.cleanDir(imagesOriginalCacheDir, true);
                }
            }
            else
            {
                // Clean the directory completely
                FileSystem.cleanDir(imagesOriginalCacheDir, true);
            }
        }
    }

    /**
     * Trims the regular images dir and the originals dir independently, each down to 90% of its
     * own limit; unlike cleanImagesCacheDirs, custom waypoint icons get no protection here.
     */
    public static void cleanImagesCacheDirsToMaxSize(final Context context)
    {
        cleanDirToMaxSize(context, getImagesCacheDir(context, false), CACHE_DIR_IMAGES_MAX_SIZE);
        cleanDirToMaxSize(context, getImagesCacheDir(context, true), CACHE_DIR_IMAGES_ORIGINAL_MAX_SIZE);
    }

    public static void cleanMapImagesShareDir(final Context context)
    {
        // This dir lives under the app's internal files dir, not the cache, and
        // getMapImagesShareDir doesn't create it, hence the exists check before deleting.
        final String dirPath = getMapImagesShareDir(context);

        if (dirPath != null)
        {
            // Contents go first because File.delete removes a directory only when it is empty.
            FileSystem.cleanDir(dirPath, true);

            // Delete the directory
            File dir = new File(dirPath);

            if (dir.exists())
            {
                dir.delete();
            }
        }
    }

    public static void cleanOnlineMapsCacheDir(final Context context)
    {
        cleanOnlineMapsCacheDir(context, false);
    }

    /**
     * All-or-nothing like the images dir: at 60MB or less nothing is touched; above it, or with
     * cleanAll, the whole dir is emptied.
     */
    public static void cleanOnlineMapsCacheDir(final Context context, boolean cleanAll)
    {
        final String cacheDir = getOnlineMapsCacheDir(context);

        // Clean the cache directory if it's bigger than the allowed size
        if (cacheDir != null)
        {
            if (!cleanAll)
            {
                int dirSize = FileSystem.getDirSize(cacheDir, true);

                if (dirSize > CACHE_DIR_ONLINE_MAPS_MAX_SIZE)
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

    public static void cleanOnlineMapsCacheDirToMaxSize(final Context context)
    {
        cleanDirToMaxSize(context, getOnlineMapsCacheDir(context), CACHE_DIR_ONLINE_MAPS_MAX_SIZE);
    }

    /**
     * Without an external cache dir, getExternalCacheDir falls back to the internal one and both
     * strings match, so the inequality check keeps the same directory from being cleaned twice.
     * OTHER_CACHE_FILE_CONDITION spares the managed subdirectories, which have their own clean
     * methods.
     */
    public static void cleanOtherCache(final Context context)
    {
        final String internalCacheDir = getCacheDir(context);
        final String externalCacheDir = getExternalCacheDir(context);

        if (internalCacheDir != null && externalCacheDir != null && !internalCacheDir.equalsIgnoreCase(externalCacheDir))
        {
            FileSystem.cleanDir(internalCacheDir, true, DiskCacheBase.OTHER_CACHE_FILE_CONDITION);
            FileSystem.cleanDir(externalCacheDir, true, DiskCacheBase.OTHER_CACHE_FILE_CONDITION);
        }
        else if (internalCacheDir != null)
        {
            FileSystem.cleanDir(internalCacheDir, true, DiskCacheBase.OTHER_CACHE_FILE_CONDITION);
        }
    }

    public static void cleanTrackFilesCacheDir(final Context context)
    {
        cleanTrackFilesCacheDir(context, false);
    }

    /**
     * Same all-or-nothing rule as the online maps cache, with a 50MB threshold.
     */
    public static void cleanTrackFilesCacheDir(final Context context, boolean cleanAll)
    {
        final String cacheDir = getTrackFilesCacheDir(context);

        // Clean the cache directory if it's bigger than the allowed size
        if (cacheDir != null)
        {
            if (!cleanAll)
            {
                int dirSize = FileSystem.getDirSize(cacheDir, true);

                if (dirSize > CACHE_DIR_TRACKS_FILES_MAX_SIZE)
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

    public static void cleanTrackFilesCacheDirToMaxSize(final Context context)
    {
        cleanDirToMaxSize(context, getTrackFilesCacheDir(context), CACHE_DIR_TRACKS_FILES_MAX_SIZE);
    }

    /**
     * Internal app cache dir from Context.getCacheDir as an absolute path, or null if the context
     * returns none.
     */
    public static String getCacheDir(final Context context)
    {
        File cacheDir;

        cacheDir = context.getCacheDir();

        if (cacheDir != null)
        {
            return cacheDir.getAbsolutePath();
        }

        return null;
    }

    /**
     * Prefers external cache storage and falls back to the internal cache dir, so null means
     * neither is available; callers compare the result with getCacheDir to tell whether the two
     * differ.
     */
    public static String getExternalCacheDir(final Context context)
    {
        File cacheDir;

        cacheDir = context.getExternalCacheDir();

        if (cacheDir == null)
            cacheDir = context.getCacheDir();

        if (cacheDir != null)
        {
            return cacheDir.getAbsolutePath();
        }

        return null;
    }

    /**
     * Returns null unless imageLink is a web URL and the cache dir exists. The file name is the
     * lowercase hex SHA-256 of the link (64 characters), so equal links always map to the same
     * file. original picks the originals dir.
     */
    public static String getImageCachePathForLink(final Context context, final String imageLink, boolean original)
    {
        final String imagesCacheDir = getImagesCacheDir(context, original);

        if (imagesCacheDir != null && !imagesCacheDir.equals(""))
        {
            if (Patterns.WEB_URL.matcher(imageLink).matches())
            {
                // The whole link is hashed, so links differing only in their query string map to
                // different files.
                return imagesCacheDir + File.separator + new String(Hex.encodeHex(DigestUtils.sha256(imageLink)));
            }
        }

        return null;
    }

    /**
     * Gets full path to the images cache dir. Images cache dir is located in the external cache dir if available.
     * @param context Context.
     * @param getOriginalFile Getting directory for original (origin) images?
     * @return Full path to the images cache dir.
     */
    public static String getImagesCacheDir(final Context context, boolean getOriginalFile)
    {
        return DiskCacheBase.getCacheDirBase(context, (getOriginalFile ? CACHE_DIR_IMAGES_ORIGINAL : CACHE_DIR_IMAGES));
    }

    /**
     * Sum of both image dirs, matching the images entry in the cache list, whose clear action
     * empties both together.
     */
    public static int getImagesCacheDirSize(final Context context)
    {
        String imagesCacheDir = getImagesCacheDir(context, false);
        String imagesCacheOriginalDir = getImagesCacheDir(context, true);

        return (FileSystem.getDirSize(imagesCacheDir, true) + FileSystem.getDirSize(imagesCacheOriginalDir, true));
    }

    /**
     * Built from getFilesDir rather than getCacheDirBase, so it is neither created here nor
     * counted in any cache size.
     */
    public static String getMapImagesShareDir(final Context context)
    {
        return context.getFilesDir().getAbsolutePath() + File.separator + SHARE_DIR_MAP_IMAGES;
    }

    /**
     * The file name is the hex SHA-256 of url.toString(), so each distinct tile URL, query
     * included, maps to one stable file in the online maps dir.
     */
    public static String getOnlineMapTilePathForTileUrl(final Context context, final URL url)
    {
        return getOnlineMapsCacheDir(context) + File.separator  + new String(Hex.encodeHex(DigestUtils.sha256(url.toString())));
    }

    public static String getOnlineMapsCacheDir(final Context context)
    {
        return DiskCacheBase.getCacheDirBase(context, CACHE_DIR_ONLINE_MAPS);
    }

    public static int getOnlineMapsCacheDirSize(final Context context)
    {
        String onlineMapsCacheDir = getOnlineMapsCacheDir(context);
        return FileSystem.getDirSize(onlineMapsCacheDir, true);
    }

    /**
     * Both cache roots are counted only when they differ case-insensitively; otherwise only the
     * internal one is, so a shared directory isn't counted twice. Managed subdirectories are left
     * out by OTHER_CACHE_FILE_CONDITION.
     */
    public static int getOtherCacheSize(final Context context)
    {
        final String internalCacheDir = getCacheDir(context);
        final String externalCacheDir = getExternalCacheDir(context);

        if (internalCacheDir != null && externalCacheDir != null && !internalCacheDir.equalsIgnoreCase(externalCacheDir))
        {
            return (FileSystem.getDirSize(internalCacheDir, true, DiskCacheBase.OTHER_CACHE_FILE_CONDITION) +
                    FileSystem.getDirSize(externalCacheDir, true, DiskCacheBase.OTHER_CACHE_FILE_CONDITION));
        }
        else
        {
            return FileSystem.getDirSize(internalCacheDir, true, DiskCacheBase.OTHER_CACHE_FILE_CONDITION);
        }
    }

    public static String getTrackFilesCacheDir(final Context context)
    {
        return DiskCacheBase.getCacheDirBase(context, CACHE_DIR_TRACKS_FILES);
    }

    public static int getTracksFilesCacheDirSize(final Context context)
    {
        String tracksFilesCacheDir = getTrackFilesCacheDir(context);
        return FileSystem.getDirSize(tracksFilesCacheDir, true);
    }
}
