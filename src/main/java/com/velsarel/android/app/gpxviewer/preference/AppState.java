package com.velsarel.android.app.gpxviewer.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

import androidx.fragment.app.Fragment;

import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.velsarel.android.app.gpxviewer.enumeration.FileBrowserFilterType;
import com.velsarel.android.app.gpxviewer.fragment.FileBrowserBaseFragment;
import com.velsarel.android.app.gpxviewer.model.GlobalTracksFilesIndex;
import com.velsarel.android.app.gpxviewer.model.ScrollbarPosition;
import com.velsarel.android.app.gpxviewer.model.Track;
import com.velsarel.android.app.gpxviewer.model.TracksFiles;
import com.velsarel.android.app.gpxviewer.model.Waypoint;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Builds on AppBaseState: it uses the base's mPreferences, and each of loadState, saveState and
 * clearState calls the matching base method first, so base keys and the keys here are handled in
 * one pass and, for saving and clearing, through one editor.
 */
public class AppState extends AppBaseState
{
    // Request codes for onActivityResult() method
    public static final int REQUEST_CODE_OPEN_FILE                                                                    = 1001;
    /**
     * The codes are passed when starting an activity for a result and matched again when the
     * result arrives, so each must stay distinct. One group asks for write access to a URI and the
     * other for all-files access; the suffix of each name tells which file operation to resume
     * once access is granted.
     */
    public static final int REQUEST_CODE_OPEN_FILE_EXTERNAL                                                           = 1002;
    public static final int REQUEST_CODE_SHOW_TRACK_LIST                                                              = 1003;
    public static final int REQUEST_CODE_SHOW_TRACK                                                                   = 1004;
    public static final int REQUEST_CODE_SHOW_WAYPOINT_LIST                                                           = 1005;
    public static final int REQUEST_CODE_SHOW_WAYPOINT                                                                = 1006;
    public static final int REQUEST_CODE_CHECK_TTS_DATA                                                               = 1007;
    public static final int REQUEST_CODE_GRANT_WRITE_URI_PERMISSION                                                   = 1008;
    public static final int REQUEST_CODE_GRANT_WRITE_URI_PERMISSION_CREATE_DIR                                        = 1009;
    public static final int REQUEST_CODE_GRANT_WRITE_URI_PERMISSION_SAVE_SCREENSHOT                                   = 1010;
    public static final int REQUEST_CODE_GRANT_WRITE_URI_PERMISSION_RENAME_FILE                                       = 1011;
    public static final int REQUEST_CODE_GRANT_WRITE_URI_PERMISSION_DELETE_FILES                                      = 1012;
    public static final int REQUEST_CODE_GRANT_WRITE_URI_PERMISSION_COMPRESS_FILES                                    = 1013;
    public static final int REQUEST_CODE_GRANT_WRITE_URI_PERMISSION_PASTE_FILES                                       = 1014;
    public static final int REQUEST_CODE_GRANT_WRITE_URI_PERMISSION_EXPORT_SETTINGS                                   = 1015;
    public static final int REQUEST_CODE_GRANT_WRITE_URI_PERMISSION_EXPORT_TRACK                                      = 1016;
    public static final int REQUEST_CODE_ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION                                = 1017;
    public static final int REQUEST_CODE_ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION_CREATE_DIR                     = 1018;
    public static final int REQUEST_CODE_ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION_SAVE_SCREENSHOT                = 1019;
    public static final int REQUEST_CODE_ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION_RENAME_FILE                    = 1020;
    public static final int REQUEST_CODE_ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION_DELETE_FILES                   = 1021;
    public static final int REQUEST_CODE_ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION_COMPRESS_FILES                 = 1022;
    public static final int REQUEST_CODE_ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION_PASTE_FILES                    = 1023;
    public static final int REQUEST_CODE_ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION_EXPORT_SETTINGS                = 1024;
    public static final int REQUEST_CODE_ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION_EXPORT_TRACK                   = 2025;

    /**
     * The single shared instance. getInstance creates it on demand and destroyInstance sets it
     * back to null, so it is null only before first use or after a destroy.
     */
    private static AppState mInstance;

    // Activity states
    public MainActivity mMainActivity = new MainActivity();
    public TrackInfoActivity mTrackInfoActivity = new TrackInfoActivity();
    public WaypointInfoActivity mWaypointInfoActivity = new WaypointInfoActivity();
    public TrackColorsActivity mTrackColorsActivity = new TrackColorsActivity();
    public TrackIconsActivity mTrackIconsActivity = new TrackIconsActivity();
    public WaypointIconsActivity mWaypointIconsActivity = new WaypointIconsActivity();
    public TMSManagerActivity mTMSManagerActivity = new TMSManagerActivity();
    public WMSManagerActivity mWMSManagerActivity = new WMSManagerActivity();
    public GraphActivity mGraphActivity = new GraphActivity();
    public SettingsActivity mSettingsActivity = new SettingsActivity();
    public FileBrowserActivity mFileBrowserActivity = new FileBrowserActivity();

    // Fragment states
    public FileBrowserFragment mFileBrowserFragment = new FileBrowserFragment();
    public FavoritesBrowserFragment mFavoritesBrowserFragment = new FavoritesBrowserFragment();
    public HistoryBrowserFragment mHistoryBrowserFragment = new HistoryBrowserFragment();

    // TMS providers
    public TMSTransparentProvider mTMSTransparentProvider = new TMSTransparentProvider();

    // Caching
    public Caching mCaching = new Caching();

    // Privacy
    public Privacy mPrivacy = new Privacy();

    /**
     * Neither loadState nor saveState reads or writes this flag, so it starts false on every new
     * instance and lasts only as long as that instance.
     */
    public boolean mOnlineServices;

    /**
     * Like mOnlineServices, this flag is not persisted by loadState or saveState, so it starts
     * false whenever the instance is recreated.
     */
    public boolean mDownloadTrackbookTracks;

    /**
     * Private so that instances come only from createInstance, which loads the stored state before
     * anyone can read the fields.
     */
    private AppState()
    {
    }

    /**
     * Removes the stored values for the keys listed below so a later instance starts from the
     * field initializers. Keys that are not listed, such as REOPEN_TRACK_FILES and
     * CAN_SHOW_SCALE_BAR, stay in preferences and are restored by the next loadState.
     */
    private void clearState()
    {
        // One editor collects every removal, base keys included, so all of them are applied
        // together by the single apply at the end.
        SharedPreferences.Editor editor = mPreferences.edit();

        super.clearStateBase(editor);

        // Main activity
        editor.remove(MainActivity.REDRAW_MARKERS);
        editor.remove(MainActivity.REDRAW_TRACKS);
        editor.remove(MainActivity.RELOAD_WAYPOINT_NOTIFICATION);
        editor.remove(MainActivity.REGENERATE_GRAPHS);
        editor.remove(MainActivity.REGENERATE_PREVIEWS);
        editor.remove(MainActivity.RELOAD_TMS_MAP);
        editor.remove(MainActivity.RELOAD_WMS_MAP);
        editor.remove(MainActivity.RELOAD_OPENWEATHERMAP);
        editor.remove(MainActivity.RELOAD_GRAPH);
        editor.remove(MainActivity.REFRESH_TOOLBAR_ACTION_BUTTONS);
        editor.remove(MainActivity.REFRESH_MAP_BUTTONS);
        editor.remove(MainActivity.REFRESH_MAP_GESTURES);
        editor.remove(MainActivity.HIDE_GRAPH);
        editor.remove(MainActivity.HIDE_OFF_TRACK_WARNING);
        editor.remove(MainActivity.RESTART_APPLICATION_PRIVACY);
        editor.remove(MainActivity.RESTART_APPLICATION_LANGUAGE);
        editor.remove(MainActivity.RESTART_APPLICATION_THEME);
        editor.remove(MainActivity.RESTART_APPLICATION_IMPORT_SETTINGS);
        editor.remove(MainActivity.RESTART_APPLICATION_RESET_SETTINGS);
        editor.remove(MainActivity.SET_NEW_LANGUAGE);
        editor.remove(MainActivity.SET_NEW_THEME);

        // Track info activity
        editor.remove(TrackInfoActivity.CURRENT);

        // Waypoint info activity
        editor.remove(WaypointInfoActivity.CURRENT);

        // Track colors activity
        editor.remove(TrackColorsActivity.TRACK_COLORS_CHANGED);

        // Track icons activity
        editor.remove(TrackIconsActivity.ICONS_CHANGED);

        // Waypoint icons activity
        editor.remove(WaypointIconsActivity.SYMBOLS_CHANGED);

        // TMS manager activity
        editor.remove(TMSManagerActivity.PROVIDER_CHANGED);

        // WMS manager activity
        editor.remove(WMSManagerActivity.PROVIDER_CHANGED);
        editor.remove(WMSManagerActivity.SCROLLBAR_POSITION_INDEX);
        editor.remove(WMSManagerActivity.SCROLLBAR_POSITION_TOP);

        // Graph activity
        editor.remove(GraphActivity.SHOW_OPTIONS_CHANGED);

        // File browser activity
        editor.remove(FileBrowserActivity.OPENED_FILES);
        editor.remove(FileBrowserActivity.OPENING_FILES);

        // File browser fragment
        editor.remove(FileBrowserFragment.SETTINGS);
        editor.remove(FileBrowserFragment.NEEDS_RELOAD);

        // Favorites browser fragment
        editor.remove(FavoritesBrowserFragment.SCROLLBAR_POSITION);
        editor.remove(FavoritesBrowserFragment.NEEDS_RELOAD);

        // History browser fragment
        editor.remove(HistoryBrowserFragment.SCROLLBAR_POSITION);
        editor.remove(HistoryBrowserFragment.NEEDS_RELOAD);

        // TMS transparent provider
        editor.remove(TMSTransparentProvider.LOADED_TILES);
        editor.remove(TMSTransparentProvider.LOADED_TILES);

        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // an instance created straight after destroyInstance already reads the cleared values.
        editor.apply();
    }

    private static AppState createInstance()
    {
        // The field is assigned before loadState runs, so any getInstance call made while loading
        // returns this object instead of building a second one.
        mInstance = new AppState();

        mInstance.loadState();

        return mInstance;
    }

    public static void destroyInstance()
    {
        if (mInstance != null)
        {
            // The stored keys are cleared before the reference is dropped; the fields of the old
            // object are not saved first, so anything not already written by saveState is lost.
            mInstance.clearState();

            // With the field null, the next getInstance goes through createInstance and reloads
            // from preferences.
            mInstance = null;
        }
    }

    public static AppState getInstance()
    {
        // Returns the existing object while one exists; otherwise a new one is built and loaded.
        if (mInstance != null)
        {
            return mInstance;
        }

        return createInstance();
    }

    // Loads app state from the preference
    private void loadState()
    {
        // The base state is loaded first, then each holder below. One Gson instance serves all the
        // JSON values read in this method.
        super.loadStateBase();

        Gson gson = new GsonBuilder().create();

        // Main activity
        mMainActivity.mReopenTrackFiles = mPreferences.getBoolean(MainActivity.REOPEN_TRACK_FILES, mMainActivity.mReopenTrackFiles);
        // Each read passes the field's current value as the default, so a missing key keeps the
        // initializer value. For example, on a first launch no key exists, so mRedrawMarkers stays
        // false.
        mMainActivity.mRedrawMarkers = mPreferences.getBoolean(MainActivity.REDRAW_MARKERS, mMainActivity.mRedrawMarkers);
        mMainActivity.mRedrawTracks = mPreferences.getBoolean(MainActivity.REDRAW_TRACKS, mMainActivity.mRedrawTracks);
        mMainActivity.mReloadWaypointNotification = mPreferences.getBoolean(MainActivity.RELOAD_WAYPOINT_NOTIFICATION, mMainActivity.mReloadWaypointNotification);
        mMainActivity.mRegenerateGraphs = mPreferences.getBoolean(MainActivity.REGENERATE_GRAPHS, mMainActivity.mRegenerateGraphs);
        mMainActivity.mRegeneratePreviews = mPreferences.getBoolean(MainActivity.REGENERATE_PREVIEWS, mMainActivity.mRegeneratePreviews);
        mMainActivity.mReloadTMSMap = mPreferences.getBoolean(MainActivity.RELOAD_TMS_MAP, mMainActivity.mReloadTMSMap);
        mMainActivity.mReloadWMSMap = mPreferences.getBoolean(MainActivity.RELOAD_WMS_MAP, mMainActivity.mReloadWMSMap);
        mMainActivity.mReloadOpenweathermap = mPreferences.getBoolean(MainActivity.RELOAD_OPENWEATHERMAP, mMainActivity.mReloadOpenweathermap);
        mMainActivity.mReloadGraph = mPreferences.getBoolean(MainActivity.RELOAD_GRAPH, mMainActivity.mReloadGraph);
        mMainActivity.mRefreshToolbarActionButtons = mPreferences.getBoolean(MainActivity.REFRESH_TOOLBAR_ACTION_BUTTONS, mMainActivity.mRefreshToolbarActionButtons);
        mMainActivity.mRefreshMapButtons = mPreferences.getBoolean(MainActivity.REFRESH_MAP_BUTTONS, mMainActivity.mRefreshMapButtons);
        mMainActivity.mRefreshMapGestures = mPreferences.getBoolean(MainActivity.REFRESH_MAP_GESTURES, mMainActivity.mRefreshMapGestures);
        mMainActivity.mHideGraph = mPreferences.getBoolean(MainActivity.HIDE_GRAPH, mMainActivity.mHideGraph);
        mMainActivity.mHideOffTrackWarning = mPreferences.getBoolean(MainActivity.HIDE_OFF_TRACK_WARNING, mMainActivity.mHideOffTrackWarning);
        mMainActivity.mRestartApplicationPrivacy = mPreferences.getBoolean(MainActivity.RESTART_APPLICATION_PRIVACY, mMainActivity.mRestartApplicationPrivacy);
        mMainActivity.mRestartApplicationLanguage = mPreferences.getBoolean(MainActivity.RESTART_APPLICATION_LANGUAGE, mMainActivity.mRestartApplicationLanguage);
        mMainActivity.mRestartApplicationTheme = mPreferences.getBoolean(MainActivity.RESTART_APPLICATION_THEME, mMainActivity.mRestartApplicationTheme);
        // Unlike the other restart markers this one is a String, stored with getString and
        // putString, and its default is null.
        mMainActivity.mRestartApplicationImportSettings = mPreferences.getString(MainActivity.RESTART_APPLICATION_IMPORT_SETTINGS, mMainActivity.mRestartApplicationImportSettings);
        mMainActivity.mRestartApplicationResetSettings = mPreferences.getBoolean(MainActivity.RESTART_APPLICATION_RESET_SETTINGS, mMainActivity.mRestartApplicationResetSettings);
        mMainActivity.mSetNewLanguage = mPreferences.getString(MainActivity.SET_NEW_LANGUAGE, mMainActivity.mSetNewLanguage);
        // The default here is the initializer value -1 whenever no theme has been stored.
        mMainActivity.mSetNewTheme = mPreferences.getInt(MainActivity.SET_NEW_THEME, mMainActivity.mSetNewTheme);

        // Track info activity
        try
        {
            // Stored as the text form of a GlobalTracksFilesIndex. When the key is absent the
            // default is the current value's text, or null while mCurrent is still null, as it is
            // straight after construction.
            String value = mPreferences.getString(TrackInfoActivity.CURRENT, mTrackInfoActivity.mCurrent != null ? mTrackInfoActivity.mCurrent.toString() : null);
            mTrackInfoActivity.mCurrent = GlobalTracksFilesIndex.fromString(value);
        }
        catch (Exception ex)
        {
            // Any failure while reading or parsing the stored text leaves no current track
            // selected rather than stopping the load.
            mTrackInfoActivity.mCurrent = null;
        }

        // Waypoint info activity
        try
        {
            // Same text round trip as the track info index, using its own key.
            String value = mPreferences.getString(WaypointInfoActivity.CURRENT, mWaypointInfoActivity.mCurrent != null ? mWaypointInfoActivity.mCurrent.toString() : null);
            mWaypointInfoActivity.mCurrent = GlobalTracksFilesIndex.fromString(value);
        }
        catch (Exception ex)
        {
            // A failed parse clears the selection, matching the track info case.
            mWaypointInfoActivity.mCurrent = null;
        }

        // Track colors activity
        mTrackColorsActivity.mTrackColorsChanged = mPreferences.getBoolean(TrackColorsActivity.TRACK_COLORS_CHANGED, mTrackColorsActivity.mTrackColorsChanged);

        // Track icons activity
        mTrackIconsActivity.mIconsChanged = mPreferences.getBoolean(TrackIconsActivity.ICONS_CHANGED, mTrackIconsActivity.mIconsChanged);

        // Waypoint icons activity
        mWaypointIconsActivity.mSymbolsChanged = mPreferences.getBoolean(WaypointIconsActivity.SYMBOLS_CHANGED, mWaypointIconsActivity.mSymbolsChanged);

        // TMS manager activity
        mTMSManagerActivity.mProviderChanged = mPreferences.getBoolean(TMSManagerActivity.PROVIDER_CHANGED, mTMSManagerActivity.mProviderChanged);

        // WMS manager activity
        mWMSManagerActivity.mProviderChanged = mPreferences.getBoolean(WMSManagerActivity.PROVIDER_CHANGED, mWMSManagerActivity.mProviderChanged);
        // The list position is kept as two ints, an item index and a top offset, both defaulting
        // to 0.
        mWMSManagerActivity.mScrollbarPositionIndex = mPreferences.getInt(WMSManagerActivity.SCROLLBAR_POSITION_INDEX, mWMSManagerActivity.mScrollbarPositionIndex);
        mWMSManagerActivity.mScrollbarPositionTop = mPreferences.getInt(WMSManagerActivity.SCROLLBAR_POSITION_TOP, mWMSManagerActivity.mScrollbarPositionTop);

        // Graph activity
        mGraphActivity.mShowOptionsChanged = mPreferences.getBoolean(GraphActivity.SHOW_OPTIONS_CHANGED, mGraphActivity.mShowOptionsChanged);

        // Settings activity
        mSettingsActivity.mCanShowScaleBar = mPreferences.getBoolean(SettingsActivity.CAN_SHOW_SCALE_BAR, mSettingsActivity.mCanShowScaleBar);

        // File browser activity
        String openedFiles = mPreferences.getString(FileBrowserActivity.OPENED_FILES, "");
        // An empty string is the marker for an absent key, so the list keeps its initializer, an
        // empty ArrayList, when nothing was saved.
        if (!openedFiles.equals(""))
        {
            // The anonymous TypeToken subclass keeps the generic type ArrayList<String>, which
            // Gson needs because the element type is erased at runtime.
            Type type = new TypeToken<ArrayList<String>>() {}.getType();
            try
            {
                // Text that is not valid JSON is ignored by the empty catch, leaving the existing
                // list in place. The stored text null, which saveState writes for a null list,
                // turns back into null.
                mFileBrowserActivity.mOpenedFiles = gson.fromJson(openedFiles, type);
            }
            catch (JsonSyntaxException ex)
            {

            }
        }
        // Read independently of the JSON above, so a bad opened-files value does not affect it.
        mFileBrowserActivity.mOpeningFiles = mPreferences.getBoolean(FileBrowserActivity.OPENING_FILES, mFileBrowserActivity.mOpeningFiles);

        // File browser fragment
        String settings = mPreferences.getString(FileBrowserFragment.SETTINGS, "");
        if (!settings.equals(""))
        {
            // The map type includes both the enum key and the State value so Gson can rebuild the
            // per-filter settings.
            Type type = new TypeToken<ConcurrentHashMap<FileBrowserFilterType, FileBrowserBaseFragment.State>>() {}.getType();
            try
            {
                // On malformed JSON the map keeps its initializer, an empty ConcurrentHashMap, and
                // getSettings then creates a default State for each filter on first use.
                mFileBrowserFragment.mSettings = gson.fromJson(settings, type);
            }
            catch (JsonSyntaxException ex)
            {

            }
        }
        // The initializer is true, so without a stored value the file browser reloads on its first
        // show.
        mFileBrowserFragment.mNeedsReload = mPreferences.getBoolean(FileBrowserFragment.NEEDS_RELOAD, mFileBrowserFragment.mNeedsReload);

        // Favorites browser fragment
        String scrollbarPosition = mPreferences.getString(FavoritesBrowserFragment.SCROLLBAR_POSITION, "");
        // The favorites scroll position is stored as JSON; a missing key leaves it null.
        if (!scrollbarPosition.equals(""))
        {
            Type type = new TypeToken<ScrollbarPosition>() {}.getType();
            try
            {
                // saveState writes the text null for a null position, and Gson reads that back as
                // null, so an unset position survives a save and reload.
                mFavoritesBrowserFragment.mScrollbarPosition = gson.fromJson(scrollbarPosition, type);
            }
            catch (JsonSyntaxException ex)
            {

            }
        }
        // Defaults to true like the other browser reload flags.
        mFavoritesBrowserFragment.mNeedsReload = mPreferences.getBoolean(FavoritesBrowserFragment.NEEDS_RELOAD, mFavoritesBrowserFragment.mNeedsReload);

        // History browser fragment
        scrollbarPosition = mPreferences.getString(HistoryBrowserFragment.SCROLLBAR_POSITION, "");
        // The same local is reused for the history position; its value is fetched fresh from the
        // history key before the check.
        if (!scrollbarPosition.equals(""))
        {
            Type type = new TypeToken<ScrollbarPosition>() {}.getType();
            try
            {
                // Same handling as the favorites position: invalid JSON is ignored and null
                // round-trips as null.
                mHistoryBrowserFragment.mScrollbarPosition = gson.fromJson(scrollbarPosition, type);
            }
            catch (JsonSyntaxException ex)
            {

            }
        }
        // Defaults to true when nothing is stored.
        mHistoryBrowserFragment.mNeedsReload = mPreferences.getBoolean(HistoryBrowserFragment.NEEDS_RELOAD, mHistoryBrowserFragment.mNeedsReload);

        // TMS transparent provider
        mTMSTransparentProvider.mLoadedTiles = mPreferences.getInt(TMSTransparentProvider.LOADED_TILES, mTMSTransparentProvider.mLoadedTiles);
        mTMSTransparentProvider.mNotLoadedTiles = mPreferences.getInt(TMSTransparentProvider.LOADED_TILES, mTMSTransparentProvider.mNotLoadedTiles);
    }

    /**
     * Uses the cached Trackbook list instead of forcing a reload.
     */
    public TracksFiles getCoreTracksFiles()
    {
        return getCoreTracksFiles(false);
    }

    public TracksFiles getCoreTracksFiles(boolean forcedReload)
    {
        // Builds a new combined list each call. mTracksFilesIndices records where each source
        // starts in mTracksFiles: key OpenedState.GLOBAL_TRACKS_FILES_INDEX for opened files, key
        // TrackbookState.GLOBAL_TRACKS_FILES_INDEX for the other source.
        TracksFiles tracksFiles = new TracksFiles();

        // The opened-files key is added only when at least one file is open, so with nothing open
        // the Trackbook entry, if present, starts at offset 0.
        if (OpenedState.getInstance().getTracksFiles().mTracksFiles.size() > 0)
        {
            // The offset is recorded before the addAll. For example, with 3 opened files, the
            // opened key maps to 0, and a later Trackbook key maps to 3.
            tracksFiles.mTracksFilesIndices.put(OpenedState.GLOBAL_TRACKS_FILES_INDEX, tracksFiles.mTracksFiles.size());
            // The source list is copied before being added, and the combined list is new on every
            // call, so callers can change the result without touching the opened-files state.
            tracksFiles.mTracksFiles.addAll(new ArrayList<>(OpenedState.getInstance().getTracksFiles().mTracksFiles));
        }

        // The key is only present when logged in, so callers must not assume the Trackbook key
        // exists.
        if (AppSettings.getInstance().isLoggedInTrackbook())
        {
            tracksFiles.mTracksFilesIndices.put(TrackbookState.GLOBAL_TRACKS_FILES_INDEX, tracksFiles.mTracksFiles.size());
            // forcedReload is only passed to the Trackbook source; opened files are always taken
            // as they currently are.
            tracksFiles.mTracksFiles.addAll(new ArrayList<>(TrackbookState.getInstance().getTracksFiles(forcedReload).mTracksFiles));
        }

        // With 3 opened files and 5 Trackbook files the result holds 8 entries, and the indices
        // map gives 0 and 3 as the two start offsets.
        return tracksFiles;
    }

    /**
     * Overload that passes false, mirroring the getCoreTracksFiles overload.
     */
    public TracksFiles getNavigableTracksFiles()
    {
        return getNavigableTracksFiles(false);
    }

    /**
     * Saves application state into the preference
     */
    public void saveState()
    {
        // Every key is written through one editor and applied once at the end, together with the
        // base keys.
        SharedPreferences.Editor editor = mPreferences.edit();

        super.saveStateBase(editor);

        // Lists, maps and scroll positions are written as Gson JSON; a null field becomes the text
        // null, which loadState reads back as null.
        Gson gson = new GsonBuilder().create();

        // Main activity
        editor.putBoolean(MainActivity.REOPEN_TRACK_FILES, mMainActivity.mReopenTrackFiles);
        // Each key here has a matching read in loadState; a key added on one side needs the other
        // side too, or the value will not survive a restart.
        editor.putBoolean(MainActivity.REDRAW_MARKERS, mMainActivity.mRedrawMarkers);
        editor.putBoolean(MainActivity.REDRAW_TRACKS, mMainActivity.mRedrawTracks);
        editor.putBoolean(MainActivity.RELOAD_WAYPOINT_NOTIFICATION, mMainActivity.mReloadWaypointNotification);
        editor.putBoolean(MainActivity.REGENERATE_GRAPHS, mMainActivity.mRegenerateGraphs);
        editor.putBoolean(MainActivity.REGENERATE_PREVIEWS, mMainActivity.mRegeneratePreviews);
        editor.putBoolean(MainActivity.RELOAD_TMS_MAP, mMainActivity.mReloadTMSMap);
        editor.putBoolean(MainActivity.RELOAD_WMS_MAP, mMainActivity.mReloadWMSMap);
        editor.putBoolean(MainActivity.RELOAD_OPENWEATHERMAP, mMainActivity.mReloadOpenweathermap);
        editor.putBoolean(MainActivity.RELOAD_GRAPH, mMainActivity.mReloadGraph);
        editor.putBoolean(MainActivity.REFRESH_TOOLBAR_ACTION_BUTTONS, mMainActivity.mRefreshToolbarActionButtons);
        editor.putBoolean(MainActivity.REFRESH_MAP_BUTTONS, mMainActivity.mRefreshMapButtons);
        editor.putBoolean(MainActivity.REFRESH_MAP_GESTURES, mMainActivity.mRefreshMapGestures);
        editor.putBoolean(MainActivity.HIDE_GRAPH, mMainActivity.mHideGraph);
        editor.putBoolean(MainActivity.HIDE_OFF_TRACK_WARNING, mMainActivity.mHideOffTrackWarning);
        editor.putBoolean(MainActivity.RESTART_APPLICATION_PRIVACY, mMainActivity.mRestartApplicationPrivacy);
        editor.putBoolean(MainActivity.RESTART_APPLICATION_LANGUAGE, mMainActivity.mRestartApplicationLanguage);
        editor.putBoolean(MainActivity.RESTART_APPLICATION_THEME, mMainActivity.mRestartApplicationTheme);
        // Written with putString to match the String read in loadState; a null value removes the
        // key from SharedPreferences.
        editor.putString(MainActivity.RESTART_APPLICATION_IMPORT_SETTINGS, mMainActivity.mRestartApplicationImportSettings);
        editor.putBoolean(MainActivity.RESTART_APPLICATION_RESET_SETTINGS, mMainActivity.mRestartApplicationResetSettings);
        editor.putString(MainActivity.SET_NEW_LANGUAGE, mMainActivity.mSetNewLanguage);
        editor.putInt(MainActivity.SET_NEW_THEME, mMainActivity.mSetNewTheme);

        // Track info activity
        editor.putString(TrackInfoActivity.CURRENT, mTrackInfoActivity.mCurrent != null ? mTrackInfoActivity.mCurrent.toString() : null);

        // Waypoint info activity
        editor.putString(WaypointInfoActivity.CURRENT, mWaypointInfoActivity.mCurrent != null ? mWaypointInfoActivity.mCurrent.toString() : null);

        // Track colors activity
        editor.putBoolean(TrackColorsActivity.TRACK_COLORS_CHANGED, mTrackColorsActivity.mTrackColorsChanged);

        // Track icons activity
        editor.putBoolean(TrackIconsActivity.ICONS_CHANGED, mTrackIconsActivity.mIconsChanged);

        // Waypoint icons activity
        editor.putBoolean(WaypointIconsActivity.SYMBOLS_CHANGED, mWaypointIconsActivity.mSymbolsChanged);

        // TMS manager activity
        editor.putBoolean(TMSManagerActivity.PROVIDER_CHANGED, mTMSManagerActivity.mProviderChanged);

        // WMS manager activity
        editor.putBoolean(WMSManagerActivity.PROVIDER_CHANGED, mWMSManagerActivity.mProviderChanged);
        // Both parts of the list position are saved so the manager list can be scrolled back to
        // the same item and offset.
        editor.putInt(WMSManagerActivity.SCROLLBAR_POSITION_INDEX, mWMSManagerActivity.mScrollbarPositionIndex);
        editor.putInt(WMSManagerActivity.SCROLLBAR_POSITION_TOP, mWMSManagerActivity.mScrollbarPositionTop);

        // Graph activity
        editor.putBoolean(GraphActivity.SHOW_OPTIONS_CHANGED, mGraphActivity.mShowOptionsChanged);

        // Settings activity
        editor.putBoolean(SettingsActivity.CAN_SHOW_SCALE_BAR, mSettingsActivity.mCanShowScaleBar);

        // File browser activity
        editor.putString(FileBrowserActivity.OPENED_FILES, gson.toJson(mFileBrowserActivity.mOpenedFiles));
        editor.putBoolean(FileBrowserActivity.OPENING_FILES, mFileBrowserActivity.mOpeningFiles);

        // File browser fragment
        editor.putString(FileBrowserFragment.SETTINGS, gson.toJson(mFileBrowserFragment.mSettings));
        editor.putBoolean(FileBrowserFragment.NEEDS_RELOAD, mFileBrowserFragment.mNeedsReload);

        // Favorites browser fragment
        editor.putString(FavoritesBrowserFragment.SCROLLBAR_POSITION, gson.toJson(mFavoritesBrowserFragment.mScrollbarPosition));
        editor.putBoolean(FavoritesBrowserFragment.NEEDS_RELOAD, mFavoritesBrowserFragment.mNeedsReload);

        // History browser fragment
        editor.putString(HistoryBrowserFragment.SCROLLBAR_POSITION, gson.toJson(mHistoryBrowserFragment.mScrollbarPosition));
        editor.putBoolean(HistoryBrowserFragment.NEEDS_RELOAD, mHistoryBrowserFragment.mNeedsReload);

        // TMS transparent provider
        editor.putInt(TMSTransparentProvider.LOADED_TILES, 0);
        editor.putInt(TMSTransparentProvider.LOADED_TILES, 0);

        // apply returns at once while the disk write runs in the background.
        editor.apply();
    }

    /**
     * Marks every browser state except the one belonging to the calling fragment as needing a
     * reload. For a null fragment or a fragment of another type, each instanceof test fails, so
     * all three flags are set.
     */
    public void setNeedsReloadOtherFragments(Fragment currentFragment)
    {
        // These checks test the fragment classes from the fragment package, not the inner state
        // classes that share their names.
        if (!(currentFragment instanceof com.velsarel.android.app.gpxviewer.fragment.FileBrowserFragment))
        {
            // The flags are set through getInstance, so they land on the current shared instance.
            AppState.getInstance().mFileBrowserFragment.mNeedsReload = true;
        }

        if (!(currentFragment instanceof com.velsarel.android.app.gpxviewer.fragment.FavoritesBrowserFragment))
        {
            AppState.getInstance().mFavoritesBrowserFragment.mNeedsReload = true;
        }

        if (!(currentFragment instanceof com.velsarel.android.app.gpxviewer.fragment.HistoryBrowserFragment))
        {
            AppState.getInstance().mHistoryBrowserFragment.mNeedsReload = true;
        }
    }

    /**
     * Per-screen flags for the main screen. Other screens set them, saveState persists them, and
     * clearState removes every key here except REOPEN_TRACK_FILES.
     */
    public class MainActivity extends AppBaseState.MainBaseActivity
    {
        /**
         * The string values are the actual SharedPreferences keys; renaming one makes previously
         * stored values unreachable. The outer class can read these private constants because they
         * belong to its own nested classes.
         */
        private static final String REOPEN_TRACK_FILES = "REOPEN_TRACK_FILES";
        private static final String REDRAW_MARKERS = "MAIN_ACTIVITY_REDRAW_MARKERS";
        private static final String REDRAW_TRACKS = "MAIN_ACTIVITY_REDRAW_TRACKS";
        private static final String RELOAD_WAYPOINT_NOTIFICATION = "MAIN_ACTIVITY_RELOAD_WAYPOINT_NOTIFIACTION";
        private static final String REGENERATE_GRAPHS = "MAIN_ACTIVITY_REGENERATE_GRAPHS";
        private static final String REGENERATE_PREVIEWS = "MAIN_ACTIVITY_REGENERATE_PREVIEWS";
        private static final String RELOAD_TMS_MAP = "MAIN_ACTIVITY_RELOAD_TMS_MAP";
        private static final String RELOAD_WMS_MAP = "MAIN_ACTIVITY_RELOAD_WMS_MAP";
        private static final String RELOAD_OPENWEATHERMAP = "MAIN_ACTIVITY_RELOAD_OPENWEATHERMAP";
        private static final String RELOAD_GRAPH = "MAIN_ACTIVITY_RELOAD_GRAPH";
        private static final String REFRESH_TOOLBAR_ACTION_BUTTONS = "REFRESH_TOOLBAR_ACTION_BUTTONS";
        private static final String REFRESH_MAP_BUTTONS = "REFRESH_MAP_BUTTONS";
        private static final String REFRESH_MAP_GESTURES = "REFRESH_MAP_GESTURES";
        private static final String HIDE_GRAPH = "MAIN_ACTIVITY_HIDE_GRAPH";
        private static final String HIDE_OFF_TRACK_WARNING = "MAIN_ACTIVITY_HIDE_OFF_TRACK_WARNING";
        private static final String RESTART_APPLICATION_PRIVACY = "MAIN_ACTIVITY_RESTART_APPLICATION_PRIVACY";
        private static final String RESTART_APPLICATION_LANGUAGE = "MAIN_ACTIVITY_RESTART_APPLICATION_LANGUAGE";
        private static final String RESTART_APPLICATION_THEME = "RESTART_APPLICATION_THEME";
        private static final String RESTART_APPLICATION_IMPORT_SETTINGS = "RESTART_APPLICATION_IMPORT_SETTINGS";
        private static final String RESTART_APPLICATION_RESET_SETTINGS = "RESTART_APPLICATION_RESET_SETTINGS";
        private static final String SET_NEW_LANGUAGE = "MAIN_ACTIVITY_SET_NEW_LANGUAGE";
        private static final String SET_NEW_THEME = "MAIN_ACTIVITY_SET_NEW_THEME";

        public boolean mReopenTrackFiles = false;
        public boolean mRedrawMarkers = false;
        public boolean mRedrawTracks = false;
        public boolean mReloadWaypointNotification = false;
        public boolean mRegenerateGraphs = false;
        public boolean mRegeneratePreviews = false;
        public boolean mReloadTMSMap = false;
        public boolean mReloadWMSMap = false;
        public boolean mReloadOpenweathermap = false;
        public boolean mReloadGraph = false;
        public boolean mRefreshToolbarActionButtons = false;
        public boolean mRefreshMapButtons = false;
        public boolean mRefreshMapGestures = false;
        public boolean mHideGraph = false;
        public boolean mHideOffTrackWarning = false;
        public boolean mRestartApplicationPrivacy = false;
        public boolean mRestartApplicationLanguage = false;
        public boolean mRestartApplicationTheme = false;
        /**
         * null means no import is pending; this is the only String restart marker, read and
         * written with the String accessors.
         */
        public String mRestartApplicationImportSettings = null;
        public boolean mRestartApplicationResetSettings = false;
        /**
         * Starts as an empty string, which is also the default loadState passes when the key is
         * missing.
         */
        public String mSetNewLanguage = "";
        /**
         * Read and written with the int accessors; -1 is the initializer and stays when nothing
         * was stored.
         */
        public int mSetNewTheme = -1;

        /**
         * Neither set is persisted; both stay null until the first add and are lost when the
         * instance is recreated.
         */
        public HashSet<Track> mTracksToClear = null;
        public HashSet<Waypoint> mWaypointsToClear = null;

        /**
         * Creates the set on first use; as a HashSet, adding a track that is already present
         * changes nothing.
         */
        public void addTrackToClear(Track track)
        {
            if (mTracksToClear == null)
            {
                mTracksToClear = new HashSet<>();
            }

            mTracksToClear.add(track);
        }

        /**
         * Same lazy creation as addTrackToClear, for waypoints.
         */
        public void addWaypointToClear(Waypoint waypoint)
        {
            if (mWaypointsToClear == null)
            {
                mWaypointsToClear = new HashSet<>();
            }

            mWaypointsToClear.add(waypoint);
        }
    }

    /**
     * Holds the index of the track being shown in the track info screen; it is stored as text and
     * parsed again by loadState.
     */
    public class TrackInfoActivity
    {
        private static final String CURRENT = "TRACK_INFO_ACTIVITY_CURRENT";

        /**
         * null means no track is selected, which is also the result when the stored text fails to
         * parse.
         */
        public GlobalTracksFilesIndex mCurrent = null;
    }

    /**
     * Holds the index of the waypoint being shown, using the same GlobalTracksFilesIndex type and
     * text round trip as the track info state.
     */
    public class WaypointInfoActivity
    {
        private static final String CURRENT = "WAYPOINT_INFO_ACTIVITY_CURRENT";

        public GlobalTracksFilesIndex mCurrent = null;
    }

    /**
     * Extends the base track-colors state with a change flag that is persisted and cleared like
     * the other flags.
     */
    public class TrackColorsActivity extends AppBaseState.TrackColorsBaseActivity
    {
        private static final String TRACK_COLORS_CHANGED = "TRACK_COLORS_ACTIVITY_COLORS_CHANGED";

        public boolean mTrackColorsChanged = false;
    }

    public class TrackIconsActivity
    {
        private static final String ICONS_CHANGED = "TRACK_ICONS_ACTIVITY_ICONS_CHANGED";

        public boolean mIconsChanged = false;
    }

    public class WaypointIconsActivity
    {
        private static final String SYMBOLS_CHANGED = "WAYPOINT_ICONS_ACTIVITY_SYMBOLS_CHANGED";

        public boolean mSymbolsChanged = false;
    }

    public class TMSManagerActivity
    {
        private static final String PROVIDER_CHANGED = "TMS_MANAGER_ACTIVITY_PROVIDER_CHANGED";

        public boolean mProviderChanged = false;
    }

    /**
     * The list position kept here is stored in preferences and also removed by clearState together
     * with the change flag.
     */
    public class WMSManagerActivity
    {
        private static final String PROVIDER_CHANGED = "WMS_MANAGER_ACTIVITY_PROVIDER_CHANGED";
        private static final String SCROLLBAR_POSITION_INDEX = "WMS_MANAGER_ACTIVITY_SCROLLBAR_POSITION_INDEX";
        private static final String SCROLLBAR_POSITION_TOP = "WMS_MANAGER_ACTIVITY_SCROLLBAR_POSITION_TOP";

        public boolean mProviderChanged = false;
        /**
         * Item index of the first visible row; 0 means the top of the list.
         */
        public int mScrollbarPositionIndex = 0;
        public int mScrollbarPositionTop = 0;
    }

    public class GraphActivity
    {
        private static final String SHOW_OPTIONS_CHANGED = "GRAPH_ACTIVITY_SHOW_OPTIONS_CHANGED";

        public boolean mShowOptionsChanged = false;
    }

    /**
     * CAN_SHOW_SCALE_BAR is persisted but not removed by clearState, so it outlives
     * destroyInstance.
     */
    public class SettingsActivity
    {
        private static final String CAN_SHOW_SCALE_BAR = "CAN_SHOW_SCALE_BAR";

        public boolean mCanShowScaleBar = false;
    }

    /**
     * Tracks which file paths the browser has opened and records them in the shared history held
     * by AppSettings.
     */
    public class FileBrowserActivity
    {
        private static final String OPENED_FILES = "FILE_BROWSER_ACTIVITY_OPENED_FILES";
        private static final String OPENING_FILES = "FILE_BROWSER_ACTIVITY_OPENING_FILES";

        public ArrayList<String> mOpenedFiles = new ArrayList<>();    // Paths of opened files
        public boolean mOpeningFiles = false;

        /**
         * Matches by exact string equality, so two different strings for the same file count as
         * different paths.
         */
        public boolean isFileOpened(String path)
        {
            return mOpenedFiles.contains(path);
        }

        /**
         * With append the new paths are added after the existing ones; otherwise the passed list
         * itself becomes mOpenedFiles, so later changes the caller makes to that list show up
         * here.
         */
        public void setOpenedFiles(ArrayList<String> files, boolean append)
        {
            if (append)
            {
                mOpenedFiles.addAll(files);
            }
            else
            {
                mOpenedFiles = files;
            }

            // The reload flags are set only when the resulting list is not empty; replacing the
            // list with an empty one leaves them as they were.
            if (mOpenedFiles.size() > 0)
            {
                // Reload browser fragments
                AppState.this.mFileBrowserFragment.mNeedsReload = true;
                AppState.this.mHistoryBrowserFragment.mNeedsReload = true;
                AppState.this.mFavoritesBrowserFragment.mNeedsReload = true;
            }

            // Add to history
            long time = System.currentTimeMillis();

            // History changes are made while holding the AppSettings instance's lock, so other
            // code that locks the same object sees a complete update.
            synchronized (AppSettings.getInstance())
            {
                // Every path in the list is stamped with the same time, including paths kept from
                // before when appending.
                for (int i = 0; i < mOpenedFiles.size(); i++)
                {
                    // Removing before putting re-inserts the key instead of just updating its
                    // value, which refreshes its place where the map keeps insertion order.
                    AppSettings.getInstance().mHistoryFiles.remove(mOpenedFiles.get(i));
                    AppSettings.getInstance().mHistoryFiles.put(mOpenedFiles.get(i), time);
                }

                // Remove first entries while history has more than 300
                Iterator<Map.Entry<String, Long>> entryIterator = AppSettings.getInstance().mHistoryFiles.entrySet().iterator();
                // Trims from the start of the map's iteration order until at most 300 entries
                // remain; with 302 entries the loop removes the first 2.
                while (entryIterator.hasNext() && AppSettings.getInstance().mHistoryFiles.size() > 300)
                {
                    // next must be called before remove; the iterator's remove deletes the entry
                    // it last returned without breaking the iteration.
                    entryIterator.next();
                    entryIterator.remove();
                }
            }
        }

        /**
         * Keeps the opened list in step with a renamed or moved file.
         */
        public void changePathOpenedFile(String oldPath, String newPath)
        {
            // Only the first occurrence is replaced. For the list [a, b], renaming b stores the
            // new path at index 1; an unknown old path leaves the list unchanged.
            int index = mOpenedFiles.indexOf(oldPath);
            if (index > -1)
            {
                mOpenedFiles.set(index, newPath);
            }
        }
    }

    /**
     * Keeps browser state per filter type, so each filter remembers its own directory, scroll
     * positions and search results.
     */
    public class FileBrowserFragment
    {
        private static final String SETTINGS = "FILE_BROWSER_FRAGMENT_SETTINGS";
        private static final String NEEDS_RELOAD = "FILE_BROWSER_FRAGMENT_NEEDS_RELOAD";

        /**
         * A concurrent map so that different threads can read and update the per-filter states.
         */
        public ConcurrentHashMap<FileBrowserFilterType, FileBrowserBaseFragment.State> mSettings = new ConcurrentHashMap<>();
        /**
         * true so the browser loads its contents the first time it is shown.
         */
        public boolean mNeedsReload = true;

        /**
         * Returns null when the filter has no current directory; as a side effect getSettings
         * creates a default State for a filter seen for the first time.
         */
        public String getCurrentDirPath(FileBrowserFilterType filter)
        {
            if (getSettings(filter).getCurrentDir() != null)
            {
                return getSettings(filter).getCurrentDir().getAbsolutePath();
            }

            return null;
        }

        /**
         * Creates and stores a default State on the first request for a filter, so callers get a
         * State even for a filter that has no saved settings.
         */
        public FileBrowserBaseFragment.State getSettings(FileBrowserFilterType filter)
        {
            if (!mSettings.containsKey(filter))
            {
                mSettings.put(filter, new FileBrowserBaseFragment.State());
            }

            return mSettings.get(filter);
        }

        /**
         * Changing the directory also clears the saved scroll positions and drops the search
         * results, so state from the previous directory does not carry over.
         */
        public void setCurrentDir(FileBrowserFilterType filter, File dir)
        {
            getSettings(filter).setCurrentDir(dir);
            getSettings(filter).mScrollbarPositions.clear();
            // The search list is emptied and then set to null; null is the state this method
            // leaves behind when results existed.
            if (getSettings(filter).mSearchedItems != null)
            {
                getSettings(filter).mSearchedItems.clear();
                getSettings(filter).mSearchedItems = null;
            }
        }

        /**
         * Wraps the path in a File and goes through the same reset of scroll positions and search
         * results.
         */
        public void setCurrentDir(FileBrowserFilterType filter, String dir)
        {
            setCurrentDir(filter, new File(dir));
        }
    }

    /**
     * The favorites list position is stored as JSON and null until one has been saved.
     */
    public class FavoritesBrowserFragment
    {
        private static final String SCROLLBAR_POSITION = "FAVORITES_BROWSER_FRAGMENT_SCROLLBAR_POSITION";
        private static final String NEEDS_RELOAD = "FAVORITES_FRAGMENT_NEEDS_RELOAD";

        public ScrollbarPosition mScrollbarPosition = null;
        /**
         * true so the favorites list loads the first time it is shown;
         * FileBrowserActivity.setOpenedFiles and setNeedsReloadOtherFragments set it again.
         */
        public boolean mNeedsReload = true;
    }

    /**
     * Same shape as the favorites state, stored under history keys.
     */
    public class HistoryBrowserFragment
    {
        private static final String SCROLLBAR_POSITION = "HISTORY_BROWSER_FRAGMENT_SCROLLBAR_POSITION";
        private static final String NEEDS_RELOAD = "HISTORY_FRAGMENT_NEEDS_RELOAD";

        public ScrollbarPosition mScrollbarPosition = null;
        public boolean mNeedsReload = true;
    }

    public class TMSTransparentProvider
    {
        private static final String LOADED_TILES = "TMS_TRANSPARENT_PROVIDER_LOADED_TILES";
        private static final String NOT_LOADED_TILES = "TMS_TRANSPARENT_PROVIDER_LOADED_TILES";

        public int mLoadedTiles = 0;
        public int mNotLoadedTiles = 0;
    }

    /**
     * In-memory only: nothing here is read by loadState or written by saveState, so the caches
     * start empty on every new instance.
     */
    public class Caching
    {
        /**
         * Encoded marker images kept as byte streams and keyed by an int; the concurrent map lets
         * several threads fill and read the cache.
         */
        public ConcurrentHashMap<Integer, ByteArrayOutputStream> mHueMarkerBitmaps = new ConcurrentHashMap<>();
        /**
         * Same kind of cache keyed by a string.
         */
        public ConcurrentHashMap<String, ByteArrayOutputStream> mCachedBitmaps = new ConcurrentHashMap<>();
        public Bitmap mDefaultMarkerBitmap = null;  // Bitmap for default marker
        public Bitmap mBlackDirectionMarkerBitmap = null; // Bitmap for black direction marker
        public Bitmap mWhiteDirectionMarkerBitmap = null; // Bitmap for white direction marker
    }

    /**
     * Turns analytics and crash-report collection on or off from a given context.
     */
    public class Privacy
    {
        /**
         * The default app is initialized before getInstance is used so that the analytics instance
         * can be obtained even if no earlier initialization happened in this process.
         */
        public void enableFirebaseAnalytics(Context context, boolean enabled)
        {
            FirebaseApp.initializeApp(context);
            FirebaseAnalytics.getInstance(context).setAnalyticsCollectionEnabled(enabled);
        }

        /**
         * Same order as enableFirebaseAnalytics: initialize with the context, then change the
         * collection setting on the crash-reporting instance.
         */
        public void enableFirebaseCrashlytics(Context context, boolean enabled)
        {
            FirebaseApp.initializeApp(context);
            FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(enabled);
        }
    }
}
