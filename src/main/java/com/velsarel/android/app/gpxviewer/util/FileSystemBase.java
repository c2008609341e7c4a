/*
 * Resolves, and creates on demand, the app's storage folders: a recorded-tracks folder and an
 * offline-maps area whose vector, normal and contours subfolders sit under the root chosen in
 * AppSettings. The listing methods read one type subfolder and may filter its files against the
 * OfflineMapsDownloaded records, matched by data type and file name.
 * getBrokenOfflineMapsDownloaded walks those records and flags each map whose data file is missing
 * or whose SHA-256 hex digest differs from the stored value. Each getter that builds a path tries
 * to create a missing folder, so calling one has that side effect.
 */
package com.velsarel.android.app.gpxviewer.util;

import android.content.Context;

import com.velsarel.android.app.gpxviewer.callback.SimpleCallbackParam;
import com.velsarel.android.app.gpxviewer.enumeration.OfflineMapDataType;
import com.velsarel.android.app.gpxviewer.model.OfflineMapsDownloaded;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

public class FileSystemBase {

    public final static String RECORDED_TRACKS_FILES_DIR = "recorded_tracks_files";

    private final static String OFFLINE_MAPS_DOWNLOADED_DIR = "downloaded";

    /**
     * Default root folder name; the type subfolders are resolved against the AppSettings root,
     * which need not be this one.
     */
    private final static String OFFLINE_MAPS_DIR = "offline_maps";
    public final static String OFFLINE_MAPS_VECTOR_DIR = "vector";
    public final static String OFFLINE_MAPS_NORMAL_DIR = "normal";
    public final static String OFFLINE_MAPS_CONTOURS_DIR = "contours";


    /**
     * The folder path is assembled by string concatenation, and a creation attempt is made on
     * every call.
     */
    public static String getRecordedTrackFilesDir(Context context) {

        String path = FileSystem.getExternalFilesDir(context, null) + File.separator + RECORDED_TRACKS_FILES_DIR;

        FileSystem.mkDirs(context, path);

        return path;
    }


    /**
     * Returns every non-null entry of the type's folder, subfolders included. The list is empty
     * when the type maps to no folder or when listFiles returns null.
     */
    public static ArrayList<File> getOfflineMapsDbs(Context context, OfflineMapDataType type) {

        ArrayList<File> files = new ArrayList<>();

        File dir = getOfflineMapsDir(context, type);

        if (dir != null) {

            File[] fileList = dir.listFiles();

            if (fileList != null) {

                for (File file : fileList) {
                    if (file != null)
                        files.add(file);
                }
            }
        }

        return files;
    }


    public static ArrayList<File> getOfflineMapsDownloadedDbs(Context context, OfflineMapDataType type) {

        return getOfflineMapsDownloadedDbs(context, type, false);
    }


    /**
     * notDownloaded inverts the filter. Example: the folder holds a.map and b.map and a VECTOR
     * record names a.map; with type VECTOR, false yields [a.map] and true yields [b.map].
     */
    public static ArrayList<File> getOfflineMapsDownloadedDbs(Context context, OfflineMapDataType type, boolean notDownloaded) {

        ArrayList<File> files = new ArrayList<>();

        File dir = getOfflineMapsDir(context, type);

        if (dir != null) {

            File[] fileList = dir.listFiles();

            if (fileList != null) {

                OfflineMapsDownloaded offlineMapsDownloaded = new OfflineMapsDownloaded();
                // Records are loaded again on each call, and only once a listing has succeeded.
                offlineMapsDownloaded.load(context);

                for (File file : fileList) {

                    if (file != null) {

                        boolean downloaded = false;

                        for (OfflineMapsDownloaded.OfflineMap offlineMap : offlineMapsDownloaded.mOfflineMaps) {

                            for (OfflineMapsDownloaded.OfflineMap.Data data : offlineMap.mData) {

                                // Both type and exact name must match, so a record of another type
                                // with the same file name does not count.
                                if (data.mType == type && data.mFileName.equals(file.getName())) {
                                    downloaded = true;
                                    break;
                                }
                            }

                            if (downloaded)
                                break;
                        }

                        // This keeps a file when notDownloaded differs from downloaded.
                        if ((notDownloaded && downloaded == false) || (notDownloaded == false && downloaded)) {
                            files.add(file);
                        }
                    }
                }
            }
        }

        return files;
    }


    public static File getOfflineMapsDefaultDir(Context context) {

        File dir = new File(FileSystem.getExternalFilesDir(context, null) + File.separator + OFFLINE_MAPS_DIR);
        if (dir.exists() == false) {
            FileSystem.mkDirs(context, dir);
        }
        return dir;
    }


    /**
     * The root comes from the AppSettings singleton, not from getOfflineMapsDefaultDir.
     */
    public static File getOfflineMapsDir(Context context, OfflineMapDataType dataType) {

        return getOfflineMapsDir(context, AppSettings.getInstance().getOfflineMapsDir(), dataType);
    }


    /**
     * Returns null for any data type other than the three handled. Creation first tries
     * File.mkdirs and calls FileSystem.mkDirs only if that returns false.
     */
    public static File getOfflineMapsDir(Context context, File offlineMapsDir, OfflineMapDataType dataType) {

        File dir = null;

        if (dataType == OfflineMapDataType.VECTOR) {
            dir = new File(offlineMapsDir, OFFLINE_MAPS_VECTOR_DIR);
        } else if (dataType == OfflineMapDataType.NORMAL) {
            dir = new File(offlineMapsDir, OFFLINE_MAPS_NORMAL_DIR);
        } else if (dataType == OfflineMapDataType.CONTOURS) {
            dir = new File(offlineMapsDir, OFFLINE_MAPS_CONTOURS_DIR);
        }

        if (dir != null && dir.exists() == false) {

            if (dir.mkdirs() == false) {

                FileSystem.mkDirs(context, dir);
            }
        }

        return dir;
    }


    public static File getOfflineMapsDownloadedDir(Context context) {

        // The downloaded folder always hangs under the default root, even when AppSettings names
        // another root for the type subfolders.
        File dir = new File(getOfflineMapsDefaultDir(context) + File.separator + OFFLINE_MAPS_DOWNLOADED_DIR);
        if (dir.exists() == false) {
            FileSystem.mkDirs(context, dir);
        }
        return dir;
    }


    public static ArrayList<OfflineMapsDownloaded.OfflineMap> getBrokenOfflineMapsDownloaded(Context context, OfflineMapsDownloaded offlineMapsDownloaded) {

        return getBrokenOfflineMapsDownloaded(context, offlineMapsDownloaded, null);
    }


    /**
     * The list stays empty when offlineMapsDownloaded is null. progressCallback gets the 1-based
     * index of each record just before that record is checked.
     */
    public static ArrayList<OfflineMapsDownloaded.OfflineMap> getBrokenOfflineMapsDownloaded(Context context, OfflineMapsDownloaded offlineMapsDownloaded, SimpleCallbackParam<Integer> progressCallback) {

        ArrayList<OfflineMapsDownloaded.OfflineMap> brokenOfflineMaps = new ArrayList<>();

        File vectorDir = getOfflineMapsDir(context, OfflineMapDataType.VECTOR);
        File normalDir = getOfflineMapsDir(context, OfflineMapDataType.NORMAL);
        File contoursDir = getOfflineMapsDir(context, OfflineMapDataType.CONTOURS);

        if (offlineMapsDownloaded != null && vectorDir != null && normalDir != null) {

            for (int i = 0; i < offlineMapsDownloaded.mOfflineMaps.size(); i++) {

                if (progressCallback != null) {
                    progressCallback.call(i + 1);
                }

                OfflineMapsDownloaded.OfflineMap offlineMap = offlineMapsDownloaded.mOfflineMaps.get(i);

                for (OfflineMapsDownloaded.OfflineMap.Data data : offlineMap.mData) {

                    // Each data file is looked up in the folder for its own type, so a file placed
                    // under the wrong type counts as missing.
                    File file = null;

                    if (data.mType == OfflineMapDataType.VECTOR) {
                        file = new File(vectorDir, data.mFileName);
                    } else if (data.mType == OfflineMapDataType.NORMAL) {
                        file = new File(normalDir, data.mFileName);
                    } else if (data.mType == OfflineMapDataType.CONTOURS) {
                        file = new File(contoursDir, data.mFileName);
                    }

                    // A data entry of an unhandled type is skipped and never marks its map as
                    // broken.
                    if (file == null) {
                        continue;
                    }

                    if (file.exists() == false) {

                        // At the first missing file the map is added once, and the break skips its
                        // remaining data files.
                        if (brokenOfflineMaps.contains(offlineMap) == false) {
                            brokenOfflineMaps.add(offlineMap);
                            break;
                        }
                    }
                    else {

                        String hash = null;

                        // A failure to open or read the file leaves hash null, and the map is
                        // treated as broken.
                        try (FileInputStream fis = new FileInputStream(file)) {
                            hash = new String(Hex.encodeHex(DigestUtils.sha256(fis)));
                        } catch (Exception ignored) {
                        }

                        // Hex.encodeHex yields lowercase hex and equals is case-sensitive, so a
                        // stored digest in uppercase never matches.
                        if (hash == null || hash.equals(data.mSha256) == false) {

                            if (brokenOfflineMaps.contains(offlineMap) == false) {
                                brokenOfflineMaps.add(offlineMap);
                                break;
                            }
                        }
                    }
                }
            }
        }

        return brokenOfflineMaps;
    }
}
