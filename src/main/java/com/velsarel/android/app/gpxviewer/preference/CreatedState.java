/*
 * Keeps the user's created tracks and waypoints in a lazily created singleton. Its TracksFiles
 * normally holds a single TracksFile, which is loaded from the app cache when the singleton is
 * built and written back by saveState. Tracks and waypoints are added straight into that file, and
 * the count methods read its lists. The container registers global index 2 at offset 0, the same
 * index AppBaseState uses when it appends the created block.
 */
package com.velsarel.android.app.gpxviewer.preference;

import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.velsarel.android.app.gpxviewer.MainApplication;
import com.velsarel.android.app.gpxviewer.model.Track;
import com.velsarel.android.app.gpxviewer.model.TracksFile;
import com.velsarel.android.app.gpxviewer.model.TracksFiles;
import com.velsarel.android.app.gpxviewer.model.Waypoint;

public class CreatedState
{
    public static final int GLOBAL_TRACKS_FILES_INDEX = 2;

    private static CreatedState mInstance;

    private SharedPreferences mPreferences = null;

    private TracksFiles mTracksFiles;

    /**
     * Loading happens in the constructor, so the first getInstance call reads the cache.
     */
    public CreatedState() {
        mPreferences = PreferenceManager.getDefaultSharedPreferences(MainApplication.getAppContext());
        mTracksFiles = createNewTracksFiles();

        loadState();
    }

    private static CreatedState createInstance() {
        mInstance = new CreatedState();
        return mInstance;
    }

    public static TracksFiles createNewTracksFiles() {
        TracksFiles ret = new TracksFiles();
        ret.mTracksFilesIndices.put(GLOBAL_TRACKS_FILES_INDEX, 0);
        return ret;
    }

    /**
     * Drops the singleton; the next getInstance call builds a new one and reloads it from the
     * cache.
     */
    public static void destroyInstance() {
        mInstance = null;
    }

    public static CreatedState getInstance() {
        if (mInstance != null) {
            return mInstance;
        } else {
            return createInstance();
        }
    }

    /**
     * Assumes the list has at least one element. An empty list throws IndexOutOfBoundsException
     * instead of returning null.
     */
    private TracksFile getTracksFile() {
        return mTracksFiles.mTracksFiles.get(0);
    }

    /**
     * Clears the list first, so this file becomes the only entry.
     */
    private void setTracksFile(TracksFile file) {
        mTracksFiles.mTracksFiles.clear();
        mTracksFiles.mTracksFiles.add(file);
    }

    /**
     * Returns false only when position 0 holds null.
     */
    public boolean addTrack(Track track) {
        TracksFile tracksFile = getTracksFile();

        if (tracksFile != null) {
            tracksFile.mTracks.add(track);
            return true;
        }

        return false;
    }

    public boolean addWaypoint(Waypoint waypoint) {
        TracksFile tracksFile = getTracksFile();

        if (tracksFile != null) {
            tracksFile.mWaypoints.add(waypoint);
            return true;
        }

        return false;
    }

    public int getTracksCount() {
        int tracksCount = 0;

        TracksFile tracksFile = getTracksFile();
        if (tracksFile != null) {
            tracksCount = tracksFile.mTracks.size();
        }

        return tracksCount;
    }

    public TracksFiles getTracksFiles() {
        return mTracksFiles;
    }

    public int getWaypointsCount() {
        int waypointsCount = 0;

        TracksFile tracksFile = getTracksFile();
        if (tracksFile != null) {
            waypointsCount = tracksFile.mWaypoints.size();
        }

        return waypointsCount;
    }

    public synchronized void loadState() {
        GsonBuilder builder = new GsonBuilder();
        Gson gson = builder.create();

        loadTracksFile();
    }

    /**
     * Reads the created file from the app cache and makes it the only entry.
     */
    public void loadTracksFile() {
        TracksFile file = new TracksFile("created-tracks-file");

        file.loadFromCache(MainApplication.getAppContext());

        setTracksFile(file);
    }

    /**
     * Writes the file at position 0 to the app cache.
     */
    public synchronized void saveState() {
        SharedPreferences.Editor editor = mPreferences.edit();

        GsonBuilder builder = new GsonBuilder();
        Gson gson = builder.create();

        getTracksFile().saveToCache(MainApplication.getAppContext());

        editor.apply();
    }

    /**
     * Replaces the whole container. The list must have the created file at position 0, because the
     * other methods read only that slot.
     */
    public void setTracksFiles(TracksFiles tracksFiles) {
        mTracksFiles = tracksFiles;
    }
}
