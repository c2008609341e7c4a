package com.velsarel.android.app.gpxviewer.model;

import android.content.Context;

import com.velsarel.android.app.gpxviewer.util.DiskCache;
import com.velsarel.android.app.gpxviewer.util.FileSystemBase;

import java.io.File;

/**
 * Base for TracksFile: the casts below assume every instance is a TracksFile, and a plain
 * TracksFileBase throws ClassCastException.
 */
public class TracksFileBase {
    
    /* Special tracks file paths and the default export file name */
    public static final String RECORDED_TRACKS_FILE_PATH = "recorded-tracks-file";
    public static final String CREATED_TRACKS_FILE_PATH = "created-tracks-file";
    public static final String OPENED_TRACKS_EXPORT_FILE_PATH = "opened-tracks-file";
    public static final String DEFAULT_TRACKS_EXPORT_FILE_NAME = "export";

    /***********************************************************************************************
     * Public methods
     */

    public String getCacheFilePath(Context context) {
        
        // Recorded tracks go under the recorded track files dir; everything else uses the disk
        // cache dir. The file name is the file hash.
        String filesDirectory;
        if (isRecordedTracksFile()) {
            
            filesDirectory = FileSystemBase.getRecordedTrackFilesDir(context);
        }
        else {
            
            filesDirectory = DiskCache.getTrackFilesCacheDir(context);
        }
        
        // Returns null when the directory could not be resolved.
        return (filesDirectory == null) ? null : (filesDirectory + File.separator + ((TracksFile)this).mFileHash);
    }

    public boolean hasFile() {
        
        // Only files opened from a real path have a backing file; recorded and created track
        // holders do not.
        return (!isRecordedTracksFile() && !isCreatedTracksFile());
    }

    public boolean isRecordedTracksFile() {
        // The special path marks a file holding recorded tracks only (it has no actual data file)
        return ((TracksFile)this).mFilePath.equals(RECORDED_TRACKS_FILE_PATH);
    }

    public boolean isCreatedTracksFile() {
        // The special path marks a file holding created tracks (it has no actual data file)
        return ((TracksFile)this).mFilePath.equals(CREATED_TRACKS_FILE_PATH);
    }
}
