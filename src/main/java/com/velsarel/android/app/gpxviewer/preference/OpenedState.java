/*
 * Tracks the files the user has opened in a lazily created singleton held only in memory,
 * registered under global index 0. Closing or clearing first releases the files' map resources
 * through the given MapWrapper. Closing also removes the file's path from the file browser's
 * opened-files list.
 */
package com.velsarel.android.app.gpxviewer.preference;

import android.util.Log;

import com.velsarel.android.app.gpxviewer.model.TracksFile;
import com.velsarel.android.app.gpxviewer.model.TracksFiles;
import com.velsarel.android.app.gpxviewer.wrapper.MapWrapper;

import java.util.ArrayList;

public class OpenedState
{
    public static final int GLOBAL_TRACKS_FILES_INDEX = 0;

    private static OpenedState mInstance;

    private TracksFiles mTracksFiles;

    /**
     * Starts with no opened files.
     */
    public OpenedState() {
        mTracksFiles = createNewTracksFiles();
    }

    private static OpenedState createInstance() {
        mInstance = new OpenedState();
        return mInstance;
    }

    public static TracksFiles createNewTracksFiles() {
        TracksFiles ret = new TracksFiles();
        ret.mTracksFilesIndices.put(GLOBAL_TRACKS_FILES_INDEX, 0);
        return ret;
    }

    public static void destroyInstance() {
        mInstance = null;
    }

    public static OpenedState getInstance() {
        if (mInstance != null) {
            return mInstance;
        } else {
            return createInstance();
        }
    }

    /**
     * Map resources are released before the list is replaced, because the new list no longer
     * refers to the old files.
     */
    public void clearState(MapWrapper mapWrapper) {
        mTracksFiles.clear(mapWrapper);
        mTracksFiles.mTracksFiles = new ArrayList<>();
    }

    /**
     * The file is removed from the list using TracksFile equality. Every entry in the opened-files
     * list that equals this file's path is dropped, duplicates included, and the filtered list
     * replaces the old one.
     */
    public void closeTracksFile(MapWrapper mapWrapper, TracksFile tracksFile) {
        tracksFile.clearMapResources(mapWrapper);
        mTracksFiles.mTracksFiles.remove(tracksFile);

        ArrayList<String> openedFiles = new ArrayList<>();
        for (String startupFilePath : AppState.getInstance().mFileBrowserActivity.mOpenedFiles) {
            if (!startupFilePath.equals(tracksFile.mFilePath)) {
                openedFiles.add(startupFilePath);
            } else {
                Log.i("MOJE", "equals " + startupFilePath + " != " + tracksFile.mFilePath);
            }
        }
        AppState.getInstance().mFileBrowserActivity.setOpenedFiles(openedFiles, false);
    }

    public TracksFiles getTracksFiles() {
        return mTracksFiles;
    }

    public void setTracksFiles(TracksFiles tracksFiles) {
        mTracksFiles = tracksFiles;
    }
}
