/*
 * Holds app-wide UI state shared between screens and persists it in the default SharedPreferences.
 * loadStateBase reads flags, scroll positions and a JSON-encoded offline map manager state into
 * the inner holder objects, saveStateBase writes the same keys back through an editor the caller
 * supplies, and clearStateBase removes them. The runtime object must be an AppState, because
 * several methods cast this to reach fields such as mMainActivity and mTrackColorsActivity. It
 * also builds combined TracksFiles lists from the opened, Trackbook, created and recorded-track
 * singletons, recording the offset where each source's block begins.
 */
package com.velsarel.android.app.gpxviewer.preference;

import android.content.SharedPreferences;
import android.graphics.Bitmap;

import androidx.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.velsarel.android.app.gpxviewer.MainApplication;
import com.velsarel.android.app.gpxviewer.enumeration.TrackColorType;
import com.velsarel.android.app.gpxviewer.model.TracksFile;
import com.velsarel.android.app.gpxviewer.model.TracksFiles;

import java.lang.reflect.Type;
import java.util.ArrayList;

public abstract class AppBaseState
{
    /**
     * Request codes for activity results; each value is distinct, so a result callback can tell
     * which request returned.
     */
    public static final int REQUEST_CODE_TAKE_WAYPOINT_PHOTO = 2001;
    public static final int REQUEST_CODE_SHOW_OFFLINE_MAP_STYLE = 2002;
    public static final int REQUEST_CODE_GRANT_WRITE_URI_PERMISSION_CHANGE_OFFLINE_MAP_DATA_DIR = 2003;
    public static final int REQUEST_CODE_ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION_CHANGE_OFFLINE_MAP_DATA_DIR = 2004;

    /**
     * Bitmaps cached in memory; none of the load, save or clear methods here touch them.
     */
    public CachingBase mCachingBase = new CachingBase();

    public OfflineMapDataManagerActivity mOfflineMapsManagerActivity = new OfflineMapDataManagerActivity();

    public OfflineMapStyleManagerActivity mOfflineMapStyleManagerActivity = new OfflineMapStyleManagerActivity();

    public TrackRecordingProfileActivity mTrackRecordingProfileActivity = new TrackRecordingProfileActivity();

    protected SharedPreferences mPreferences = null;

    /**
     * Uses the application context, so the preferences can be reached without an activity.
     */
    public AppBaseState() {
        mPreferences = PreferenceManager.getDefaultSharedPreferences(MainApplication.getAppContext());
    }

    /**
     * Removes every key that saveStateBase writes. The caller owns the editor and must apply or
     * commit it before the removal takes effect.
     */
    public void clearStateBase(SharedPreferences.Editor editor) {
        editor.remove(MainBaseActivity.RELOAD_OFFLINE_MAP);
        editor.remove(MainBaseActivity.REDRAW_RECORDED_TRACKS);
        editor.remove(MainBaseActivity.REDRAW_CREATED_TRACKS);

        editor.remove(OfflineMapDataManagerActivity.OFFLINE_MAP_DATA_CHANGED);
        editor.remove(OfflineMapDataManagerActivity.STATE);

        editor.remove(OfflineMapStyleManagerActivity.OFFLINE_MAP_STYLE_CHANGED);
        editor.remove(OfflineMapStyleManagerActivity.SCROLLBAR_POSITION_INDEX);
        editor.remove(OfflineMapStyleManagerActivity.SCROLLBAR_POSITION_TOP);

        editor.remove(TrackColorsBaseActivity.RECORDED_TRACK_COLORS_CHANGED);
        editor.remove(TrackRecordingProfileActivity.TRACK_RECORDING_PROFILE_ID_CHANGED);
        editor.remove(TrackRecordingProfileActivity.TRACK_RECORDING_PROFILE_COLOR_CHANGED);
    }

    /**
     * Same as getAllTracksFiles(false), so Trackbook files are not forced to reload.
     */
    public TracksFiles getAllTracksFiles() {
        return getAllTracksFiles(false);
    }

    /**
     * Concatenates the files of each enabled source into one list and maps each source's global
     * index to the offset where its files start. Opened files are included only when there are
     * some, Trackbook files only when logged in, and recorded-track files only when create/edit or
     * recording is on; created files are always included. For example, with 3 opened files and 2
     * Trackbook files, opened maps to 0, Trackbook to 3 and created to 5.
     */
    public TracksFiles getAllTracksFiles(boolean forceReload) {
        TracksFiles ret = new TracksFiles();

        if (OpenedState.getInstance().getTracksFiles().mTracksFiles.size() > 0) {
            // The offset is read before addAll, so it equals the list size just before this block
            // is appended.
            ret.mTracksFilesIndices.put(OpenedState.GLOBAL_TRACKS_FILES_INDEX, ret.mTracksFiles.size());
            ret.mTracksFiles.addAll(new ArrayList<>(OpenedState.getInstance().getTracksFiles().mTracksFiles));
        }

        if (AppSettings.getInstance().isLoggedInTrackbook()) {
            ret.mTracksFilesIndices.put(TrackbookState.GLOBAL_TRACKS_FILES_INDEX, ret.mTracksFiles.size());
            ret.mTracksFiles.addAll(new ArrayList<>(TrackbookState.getInstance().getTracksFiles(forceReload).mTracksFiles));
        }

        ret.mTracksFilesIndices.put(CreatedState.GLOBAL_TRACKS_FILES_INDEX, ret.mTracksFiles.size());
        ret.mTracksFiles.addAll(new ArrayList<>(CreatedState.getInstance().getTracksFiles().mTracksFiles));

        if (AppSettings.getInstance().mCreateEdit || AppSettings.getInstance().mTrackRecording) {
            ret.mTracksFilesIndices.put(TrackRecordingState.GLOBAL_TRACKS_FILES_INDEX, ret.mTracksFiles.size());
            ret.mTracksFiles.addAll(new ArrayList<>(TrackRecordingState.getInstance().getTracksFiles().mTracksFiles));
        }

        return ret;
    }

    /**
     * Holds only the local sources: created files at offset 0, then recorded-track files when
     * create/edit or recording is enabled.
     */
    public TracksFiles getLocalTracksFiles() {
        TracksFiles ret = new TracksFiles();

        ret.mTracksFilesIndices.put(CreatedState.GLOBAL_TRACKS_FILES_INDEX, ret.mTracksFiles.size());
        ret.mTracksFiles.addAll(new ArrayList<>(CreatedState.getInstance().getTracksFiles().mTracksFiles));

        if (AppSettings.getInstance().mCreateEdit || AppSettings.getInstance().mTrackRecording) {
            ret.mTracksFilesIndices.put(TrackRecordingState.GLOBAL_TRACKS_FILES_INDEX, ret.mTracksFiles.size());
            ret.mTracksFiles.addAll(new ArrayList<>(TrackRecordingState.getInstance().getTracksFiles().mTracksFiles));
        }

        return ret;
    }

    /**
     * Works like getAllTracksFiles but never adds recorded-track files, so only opened, Trackbook
     * and created files appear.
     */
    public TracksFiles getNavigableTracksFiles(boolean forceReload) {
        TracksFiles ret = new TracksFiles();

        if (OpenedState.getInstance().getTracksFiles().mTracksFiles.size() > 0) {
            ret.mTracksFilesIndices.put(OpenedState.GLOBAL_TRACKS_FILES_INDEX, ret.mTracksFiles.size());
            ret.mTracksFiles.addAll(new ArrayList<>(OpenedState.getInstance().getTracksFiles().mTracksFiles));
        }

        if (AppSettings.getInstance().isLoggedInTrackbook()) {
            ret.mTracksFilesIndices.put(TrackbookState.GLOBAL_TRACKS_FILES_INDEX, ret.mTracksFiles.size());
            ret.mTracksFiles.addAll(new ArrayList<>(TrackbookState.getInstance().getTracksFiles(forceReload).mTracksFiles));
        }

        ret.mTracksFilesIndices.put(CreatedState.GLOBAL_TRACKS_FILES_INDEX, ret.mTracksFiles.size());
        ret.mTracksFiles.addAll(new ArrayList<>(CreatedState.getInstance().getTracksFiles().mTracksFiles));

        return ret;
    }

    /**
     * Merges the links, tracks and waypoints of every opened file into one new file named for
     * export. With no opened files, all three lists stay empty. addAll adds the same object
     * references, so the items themselves are not copied.
     */
    public TracksFile getOpenedStateTracksFileForExport() {
        TracksFile ret = new TracksFile("opened-tracks-file");
        ret.mName = "export";

        for (TracksFile file : OpenedState.getInstance().getTracksFiles().mTracksFiles) {
            ret.mLinks.addAll(file.mLinks);
            ret.mTracks.addAll(file.mTracks);
            ret.mWaypoints.addAll(file.mWaypoints);
        }

        return ret;
    }

    /**
     * Sets each field from its stored value. The field's current value is the default, so an
     * absent key leaves that field unchanged.
     */
    public void loadStateBase() {
        GsonBuilder builder = new GsonBuilder();
        Gson gson = builder.create();

        // Throws ClassCastException unless the runtime object is an AppState.
        AppState state = (AppState) this;

        state.mMainActivity.mReloadOfflineMap = mPreferences.getBoolean(MainBaseActivity.RELOAD_OFFLINE_MAP, state.mMainActivity.mReloadOfflineMap);
        state.mMainActivity.mRedrawRecordedTracks = mPreferences.getBoolean(MainBaseActivity.REDRAW_RECORDED_TRACKS, state.mMainActivity.mRedrawRecordedTracks);
        state.mMainActivity.mRedrawCreatedTracks = mPreferences.getBoolean(MainBaseActivity.REDRAW_CREATED_TRACKS, state.mMainActivity.mRedrawCreatedTracks);

        mOfflineMapsManagerActivity.mOfflineMapChanged = mPreferences.getBoolean(OfflineMapDataManagerActivity.OFFLINE_MAP_DATA_CHANGED, mOfflineMapsManagerActivity.mOfflineMapChanged);

        // The offline map manager state is stored as JSON text. When the key is absent, no text is
        // returned and parsing is skipped.
        String jsonState = mPreferences.getString(OfflineMapDataManagerActivity.STATE, "");

        if (!jsonState.equals("")) {
            Type type = new TypeToken<com.velsarel.android.app.gpxviewer.activity.OfflineMapsManagerActivity.State>() {
            }.getType();

            // Malformed JSON is caught and ignored, which leaves mState as it was before the call.
            try {
                mOfflineMapsManagerActivity.mState = gson.fromJson(jsonState, type);
            } catch (JsonSyntaxException e) {
            }
        }

        mOfflineMapStyleManagerActivity.mOfflineMapStyleChanged = mPreferences.getBoolean(OfflineMapStyleManagerActivity.OFFLINE_MAP_STYLE_CHANGED, mOfflineMapStyleManagerActivity.mOfflineMapStyleChanged);
        mOfflineMapStyleManagerActivity.mScrollbarPositionIndex = mPreferences.getInt(OfflineMapStyleManagerActivity.SCROLLBAR_POSITION_INDEX, mOfflineMapStyleManagerActivity.mScrollbarPositionIndex);
        mOfflineMapStyleManagerActivity.mScrollbarPositionTop = mPreferences.getInt(OfflineMapStyleManagerActivity.SCROLLBAR_POSITION_TOP, mOfflineMapStyleManagerActivity.mScrollbarPositionTop);

        state.mTrackColorsActivity.mRecordedTrackColorsChanged = mPreferences.getBoolean(TrackColorsBaseActivity.RECORDED_TRACK_COLORS_CHANGED, state.mTrackColorsActivity.mRecordedTrackColorsChanged);

        mTrackRecordingProfileActivity.mTrackRecordingProfileIdChanged = mPreferences.getBoolean(TrackRecordingProfileActivity.TRACK_RECORDING_PROFILE_ID_CHANGED, mTrackRecordingProfileActivity.mTrackRecordingProfileIdChanged);
        mTrackRecordingProfileActivity.mTrackRecordingProfileColorChanged = mPreferences.getBoolean(TrackRecordingProfileActivity.TRACK_RECORDING_PROFILE_COLOR_CHANGED, mTrackRecordingProfileActivity.mTrackRecordingProfileColorChanged);
    }

    /**
     * Writes the same keys that loadStateBase reads and clearStateBase removes. Nothing is stored
     * until the caller applies the editor.
     */
    public void saveStateBase(SharedPreferences.Editor editor) {
        GsonBuilder builder = new GsonBuilder();
        Gson gson = builder.create();

        AppState state = (AppState) this;

        editor.putBoolean(MainBaseActivity.RELOAD_OFFLINE_MAP, state.mMainActivity.mReloadOfflineMap);
        editor.putBoolean(MainBaseActivity.REDRAW_RECORDED_TRACKS, state.mMainActivity.mRedrawRecordedTracks);
        editor.putBoolean(MainBaseActivity.REDRAW_CREATED_TRACKS, state.mMainActivity.mRedrawCreatedTracks);

        editor.putBoolean(OfflineMapDataManagerActivity.OFFLINE_MAP_DATA_CHANGED, mOfflineMapsManagerActivity.mOfflineMapChanged);
        // Serialized with a default Gson, so loadStateBase can read it back with the matching
        // TypeToken.
        editor.putString(OfflineMapDataManagerActivity.STATE, gson.toJson(mOfflineMapsManagerActivity.mState));

        editor.putBoolean(OfflineMapStyleManagerActivity.OFFLINE_MAP_STYLE_CHANGED, mOfflineMapStyleManagerActivity.mOfflineMapStyleChanged);
        editor.putInt(OfflineMapStyleManagerActivity.SCROLLBAR_POSITION_INDEX, mOfflineMapStyleManagerActivity.mScrollbarPositionIndex);
        editor.putInt(OfflineMapStyleManagerActivity.SCROLLBAR_POSITION_TOP, mOfflineMapStyleManagerActivity.mScrollbarPositionTop);

        editor.putBoolean(TrackColorsBaseActivity.RECORDED_TRACK_COLORS_CHANGED, state.mTrackColorsActivity.mRecordedTrackColorsChanged);

        editor.putBoolean(TrackRecordingProfileActivity.TRACK_RECORDING_PROFILE_ID_CHANGED, mTrackRecordingProfileActivity.mTrackRecordingProfileIdChanged);
        editor.putBoolean(TrackRecordingProfileActivity.TRACK_RECORDING_PROFILE_COLOR_CHANGED, mTrackRecordingProfileActivity.mTrackRecordingProfileColorChanged);
    }

    /**
     * Marks the colour change and the matching redraw on AppState's holders. The recorded-track
     * type sets the recorded flags; every other type sets the general track flags.
     */
    public void updateColorsChanged(TrackColorType type) {
        AppState state = (AppState) this;

        if (type == TrackColorType.RECORDED_TRACK) {
            state.mTrackColorsActivity.mRecordedTrackColorsChanged = true;
            state.mMainActivity.mRedrawRecordedTracks = true;
        } else {
            state.mTrackColorsActivity.mTrackColorsChanged = true;
            state.mMainActivity.mRedrawTracks = true;
            // Once true, it stays true; otherwise it becomes true only when track previews are
            // enabled.
            state.mMainActivity.mRegeneratePreviews = state.mMainActivity.mRegeneratePreviews || AppSettings.getInstance().mShowTrackPreview;
        }
    }

    // Activities

    public abstract class MainBaseActivity
    {
        /**
         * Preference keys for the three flags below, used by AppBaseState's load, save and clear
         * methods.
         */
        private static final String RELOAD_OFFLINE_MAP = "RELOAD_OFFLINE_MAP";
        private static final String REDRAW_RECORDED_TRACKS = "REDRAW_RECORDED_TRACKS";
        private static final String REDRAW_CREATED_TRACKS = "REDRAW_CREATED_TRACKS";

        public boolean mReloadOfflineMap  = false;
        public boolean mRedrawRecordedTracks  = false;
        public boolean mRedrawCreatedTracks = false;

        /**
         * Returns true when any map source needs reloading: the offline map flag here, or the TMS,
         * WMS or OpenWeatherMap flags on AppState's main activity holder.
         */
        public boolean reloadMap() {
            return mReloadOfflineMap ||
                    ((AppState) AppBaseState.this).mMainActivity.mReloadTMSMap ||
                    ((AppState) AppBaseState.this).mMainActivity.mReloadWMSMap ||
                    ((AppState) AppBaseState.this).mMainActivity.mReloadOpenweathermap;
        }
    }

    /**
     * Holds the offline map data manager's changed flag and its screen state, which is stored as
     * JSON under STATE.
     */
    public class OfflineMapDataManagerActivity
    {
        private static final String OFFLINE_MAP_DATA_CHANGED = "OFFLINE_MAP_DATA_MANAGER_ACTIVITY_OFFLINE_MAP_DATA_CHANGED";
        private static final String STATE = "OFFLINE_MAP_DATA_MANAGER_ACTIVITY_STATE";

        public boolean mOfflineMapChanged = false;
        /**
         * Starts as a fresh State, so saveStateBase has an object to serialize even before any
         * load.
         */
        public com.velsarel.android.app.gpxviewer.activity.OfflineMapsManagerActivity.State mState = new com.velsarel.android.app.gpxviewer.activity.OfflineMapsManagerActivity.State();
    }

    /**
     * Stores the style list's changed flag and its scroll position (an index and a top value)
     * across state saves.
     */
    public class OfflineMapStyleManagerActivity
    {
        private static final String OFFLINE_MAP_STYLE_CHANGED = "OFFLINE_MAP_STYLE_MANAGER_ACTIVITY_OFFLINE_MAP_STYLE_CHANGED";
        private static final String SCROLLBAR_POSITION_INDEX = "OFFLINE_MAP_STYLE_MANAGER_ACTIVITY_SCROLLBAR_POSITION_INDEX";
        private static final String SCROLLBAR_POSITION_TOP = "OFFLINE_MAP_STYLE_MANAGER_ACTIVITY_SCROLLBAR_POSITION_TOP";

        public boolean mOfflineMapStyleChanged = false;
        public int mScrollbarPositionIndex = 0;
        public int mScrollbarPositionTop = 0;
    }

    public abstract class TrackColorsBaseActivity
    {
        private static final String RECORDED_TRACK_COLORS_CHANGED = "TRACK_COLORS_ACTIVITY_RECORDED_TRACK_COLORS_CHANGED";

        public boolean mRecordedTrackColorsChanged = false;
    }

    /**
     * Flags whether the recording profile's id or colour changed; both flags are stored under the
     * two keys below.
     */
    public class TrackRecordingProfileActivity
    {
        private static final String TRACK_RECORDING_PROFILE_ID_CHANGED = "TRACK_RECORDING_PROFILE_ID_CHANGED";
        private static final String TRACK_RECORDING_PROFILE_COLOR_CHANGED = "TRACK_RECORDING_PROFILE_COLOR_CHANGED";

        public boolean mTrackRecordingProfileIdChanged = false;
        public boolean mTrackRecordingProfileColorChanged = false;
    }

    // Cache

    public class CachingBase
    {
        /**
         * These start as null and are not persisted.
         */
        public Bitmap mEditMarkerBitmap = null;
        public Bitmap mEditMarkerSelectedBitmap = null;
    }
}
