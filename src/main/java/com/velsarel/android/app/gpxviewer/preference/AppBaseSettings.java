/*
 * Holds the app's base settings as public fields and moves them to and from the default
 * SharedPreferences. Scalars are stored under fixed keys, and lists are stored as indexed keys
 * plus a count, with list items serialized to JSON by Gson. setDefaultSettingsBase assigns every
 * field and creates empty lists, and loadSettingsBase then uses those field values as fallbacks
 * for missing keys and appends stored or default list entries, so defaults must be set first and
 * the lists must start empty. saveSettingsBase writes the same keys back through an editor the
 * caller supplies. fixOldSettingsBase rewrites stored preferences and some files step by step
 * according to the previous install's version code.
 */
package com.velsarel.android.app.gpxviewer.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.graphics.drawable.Drawable;
import android.view.ContextThemeWrapper;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.velsarel.android.app.gpxviewer.MainApplication;
import com.velsarel.android.app.gpxviewer.enumeration.KalmanFilterLocationProvider;
import com.velsarel.android.app.gpxviewer.enumeration.OfflineMapDataType;
import com.velsarel.android.app.gpxviewer.enumeration.OfflineMapStyleType;
import com.velsarel.android.app.gpxviewer.enumeration.TrackColorType;
import com.velsarel.android.app.gpxviewer.enumeration.TrackRecordingBatteryConsumption;
import com.velsarel.android.app.gpxviewer.enumeration.TrackRecordingVoiceNotificationType;
import com.velsarel.android.app.gpxviewer.model.OfflineMapStyle;
import com.velsarel.android.app.gpxviewer.model.ToolbarActionButtonBase;
import com.velsarel.android.app.gpxviewer.model.TrackRecordingProfile;
import com.velsarel.android.app.gpxviewer.util.DiskCacheBase;
import com.velsarel.android.app.gpxviewer.util.FileSystem;
import com.velsarel.android.app.gpxviewer.util.FileSystemBase;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Two methods, resetTrackColorsToDefaultBase and getTrackColors, cast this object to AppSettings
 * for every track type except RECORDED_TRACK, so with those types they work only on an AppSettings
 * instance.
 */
public abstract class AppBaseSettings {

    public static final String BASE64_APP_RELEASE_SIGNATURE ="21+24+93+93+18+32+36+5+65+24+57+0+59+37+15+58+37+69+70+46+4+17+48+35+6+50+47+75";

    public static final String BASE64_BILLING_PUBLIC_KEY ="1+5+5+14+5+38+13+2+14+43+39+61+36+39+37+11+117+59+124+14+13+29+9+10+13+13+3+15+13+29+116+13+1+5+5+14+15+43+7+15+13+29+9+13+36+20+14+14+120+11+36+103+38+6+60+124+123+6+120+11+29+5+4+126+61+6+46+123+38+103+122+3+59+14+116+38+24+29+120+26+30+27+60+5+24+117+21+8+127+20+8+63+60+60+21+4+39+36+33+9+32+1+21+28+127+117+22+63+37+59+120+103+14+126+117+59+10+0+40+59+123+20+116+61+59+122+99+31+29+10+7+116+35+45+52+42+123+117+26+30+4+41+124+34+13+121+42+2+52+29+26+0+46+29+14+7+59+127+123+58+123+38+40+56+127+35+33+34+30+36+2+62+26+103+3+124+25+32+99+127+34+41+9+42+126+122+21+99+4+9+8+54+28+42+31+34+124+127+33+8+3+39+25+120+36+5+0+43+103+25+42+27+58+127+122+30+0+24+103+20+99+5+37+123+22+4+47+40+11+11+28+33+56+40+27+52+59+116+124+32+52+99+52+38+8+58+60+57+29+62+20+53+2+30+8+5+46+120+20+99+27+15+53+22+126+47+1+39+57+47+54+6+9+127+26+56+56+9+46+121+1+125+21+8+1+39+24+59+40+52+54+45+37+46+43+22+47+127+45+45+27+52+117+29+63+3+61+37+125+41+117+63+41+63+35+36+120+53+22+35+120+25+123+3+117+99+56+121+6+24+99+57+54+11+53+41+117+1+43+24+60+127+28+33+3+126+6+22+30+53+54+57+10+45+54+10+53+31+22+22+21+10+59+36+35+40+99+5+63+56+60+62+5+10+61+122+40+116+125+28+52+127+11+2+37+59+5+8+13+29+13+14";

    /**
     * These are preference keys. The keys for offline map styles, track recording profiles and
     * track colors also serve as prefixes: a list index is appended to them, so style 0 is stored
     * under SETTINGS_MAP_OFFLINE_MAP_STYLE0, next to a separate count key. Renaming a key leaves
     * the values stored under the old name unread unless fixOldSettingsBase moves them.
     */
    protected static final String SETTINGS_MAP_OFFLINE_MAP = "SETTINGS_MAP_OFFLINE_MAP";
    protected static final String SETTINGS_MAP_OFFLINE_MAP_STYLE = "SETTINGS_MAP_OFFLINE_MAP_STYLE";
    protected static final String SETTINGS_MAP_OFFLINE_MAP_STYLE_ID = "SETTINGS_MAP_OFFLINE_MAP_STYLE_ID";
    protected static final String SETTINGS_MAP_OFFLINE_MAP_STYLES_COUNT = "SETTINGS_MAP_OFFLINE_MAP_STYLES_COUNT";
    protected static final String SETTINGS_MAP_OFFLINE_MAP_DATA_DIR = "SETTINGS_MAP_OFFLINE_MAP_DATA_DIR";
    protected static final String SETTINGS_MAP_HAS_OLD_OFFLINE_MAP_DATA = "SETTINGS_MAP_HAS_OLD_OFFLINE_MAP_DATA";
    protected static final String SETTINGS_TRACK_RECORDING = "SETTINGS_TRACK_RECORDING";
    protected static final String SETTINGS_TRACK_RECORDING_PROFILE = "SETTINGS_TRACK_RECORDING_PROFILE";
    protected static final String SETTINGS_TRACK_RECORDING_PROFILE_ID = "SETTINGS_TRACK_RECORDING_PROFILE_ID";
    protected static final String SETTINGS_TRACK_RECORDING_PROFILES_COUNT = "SETTINGS_TRACK_RECORDING_PROFILES_COUNT";
    protected static final String SETTINGS_TRACK_RECORDING_SHOW_DIALOG_IF_RECORDED_TRACKS_BEFORE_START = "SETTINGS_TRACK_RECORDING_SHOW_DIALOG_IF_RECORDED_TRACKS_BEFORE_START";
    protected static final String SETTINGS_TRACK_RECORDING_SHOW_PROFILE_SELECTION_BEFORE_START = "SETTINGS_TRACK_RECORDING_SHOW_PROFILE_SELECTION_BEFORE_START";
    protected static final String SETTINGS_TRACK_RECORDING_SHOW_OPTIONS_TO_ADD_LINKS = "SETTINGS_TRACK_RECORDING_SHOW_OPTIONS_TO_ADD_LINKS";
    protected static final String SETTINGS_TRACK_RECORDING_SHOW_NOTIFICATION_STATS = "SETTINGS_TRACK_RECORDING_SHOW_NOTIFICATION_STATS";
    protected static final String SETTINGS_TRACK_RECORDING_SHOW_NOTIFICATION_BUTTONS = "SETTINGS_TRACK_RECORDING_SHOW_NOTIFICATION_BUTTONS";
    protected static final String SETTINGS_TRACK_RECORDING_TRACK_WIDTH = "SETTINGS_TRACK_RECORDING_TRACK_WIDTH";
    protected static final String SETTINGS_TRACK_RECORDING_TRACK_OUTLINE = "SETTINGS_TRACK_RECORDING_TRACK_OUTLINE";
    protected static final String SETTINGS_TRACK_RECORDING_TRACK_LINE_SEGMENTS = "SETTINGS_TRACK_RECORDING_TRACK_LINE_SEGMENTS";
    protected static final String SETTINGS_TRACK_RECORDING_TRACK_LINE_DATA = "SETTINGS_TRACK_RECORDING_TRACK_LINE_DATA";
    protected static final String SETTINGS_TRACK_RECORDING_TRACK_COLOR = "SETTINGS_TRACK_RECORDING_TRACK_COLOR";
    protected static final String SETTINGS_TRACK_RECORDING_TRACK_COLORS_COUNT = "SETTINGS_TRACK_RECORDING_TRACK_COLORS_COUNT";
    protected static final String SETTINGS_TRACK_RECORDING_AUTOMATICALLY_EXPORT_TRACKS = "SETTINGS_TRACK_RECORDING_AUTOMATICALLY_EXPORT_TRACKS";
    protected static final String SETTINGS_TRACK_RECORDING_AUTOMATICALLY_DELETE_TRACKS_AFTER_EXPORT = "SETTINGS_TRACK_RECORDING_AUTOMATICALLY_DELETE_TRACKS_AFTER_EXPORT";
    protected static final String SETTINGS_TRACK_RECORDING_SHOW_STOP_CONFIRMATION = "SETTINGS_TRACK_RECORDING_SHOW_STOP_CONFIRMATION";
    protected static final String SETTINGS_TRACK_RECORDING_SHOW_OPEN_AFTER_EXPORT_QUESTION = "SETTINGS_TRACK_RECORDING_SHOW_OPEN_AFTER_EXPORT_QUESTION";
    protected static final String SETTINGS_CREATE_EDIT = "SETTINGS_CREATE_EDIT";
    protected static final String SETTINGS_MEASURE = "SETTINGS_MEASURE";
    protected static final String SETTINGS_GPS_ELEVATION_FROM_AIR_PRESSURE = "SETTINGS_GPS_ELEVATION_FROM_AIR_PRESSURE";

    /**
     * Offline map style IDs run without gaps from 0 to 8. setDefaultOfflineMapStyles walks 0 to
     * DEFAULT_OFFLINE_MAP_STYLES_COUNT - 1 and maps each index to one of these constants, and the
     * ID shifts in fixOldSettingsBase move stored IDs into this numbering.
     */
    public static final int OFFLINE_MAP_BASIC_WRAP_ID = 0;
    public static final int OFFLINE_MAP_BUBBLE_WRAP_ID = 1;
    public static final int OFFLINE_MAP_CINNABAR_ID = 2;
    public static final int OFFLINE_MAP_RASTER_ID = 3;
    public static final int OFFLINE_MAP_REFILL_ID = 4;
    public static final int OFFLINE_MAP_STREET_ID = 5;
    public static final int OFFLINE_MAP_TOPO_ID = 6;
    public static final int OFFLINE_MAP_TRON_ID = 7;
    public static final int OFFLINE_MAP_WALKABOUT_ID = 8;
    /**
     * This must equal the number of style ID constants above; an index without a matching constant
     * adds no style in setDefaultOfflineMapStyles.
     */
    public static final int DEFAULT_OFFLINE_MAP_STYLES_COUNT = 9;
    /**
     * Walkabout, ID 8, is also the fallback the migration steps pass when reading a stored style
     * ID.
     */
    public static final int DEFAULT_OFFLINE_MAP_ID = OFFLINE_MAP_WALKABOUT_ID;

    /**
     * This contains a %s placeholder, so it is a format pattern to be filled with String.format,
     * not a file name that can be used as is.
     */
    public static final String DEFAULT_SETTINGS_CONFIGURATION_FILE_NAME = "gpx_viewer_pro%s_settings.cfg";
    /**
     * This selects the profile with ID 1, the second of the four that
     * setDefaultTrackRecordingProfiles creates.
     */
    public static final int DEFAULT_TRACK_RECORDING_PROFILE_ID = 1;

    /**
     * These are the default shared preferences of the application context, fetched once in the
     * constructor. loadSettingsBase and fixOldSettingsBase read them, while saveSettingsBase
     * writes only through the editor its caller passes in.
     */
    protected SharedPreferences mPreferences = null;

    /**
     * <code>true</code> if the offline map is enabled, otherwise <code>false</code>.
     */
    public boolean mOfflineMap;
    /**
     * An ID of a map style used by the offline map. The ID can be:
     *  <ul>
     *  <li>{@link AppBaseSettings#OFFLINE_MAP_BASIC_WRAP_ID}</li>
     *  <li>{@link AppBaseSettings#OFFLINE_MAP_BUBBLE_WRAP_ID}</li>
     *  <li>{@link AppBaseSettings#OFFLINE_MAP_CINNABAR_ID}</li>
     *  <li>{@link AppBaseSettings#OFFLINE_MAP_RASTER_ID}</li>
     *  <li>{@link AppBaseSettings#OFFLINE_MAP_REFILL_ID}</li>
     *  <li>{@link AppBaseSettings#OFFLINE_MAP_STREET_ID}</li>
     *  <li>{@link AppBaseSettings#OFFLINE_MAP_TOPO_ID}</li>
     *  <li>{@link AppBaseSettings#OFFLINE_MAP_TRON_ID}</li>
     *  <li>{@link AppBaseSettings#OFFLINE_MAP_WALKABOUT_ID}</li>
     *  </ul>
     * The default is {@link AppBaseSettings#DEFAULT_OFFLINE_MAP_ID}.
     */
    public int mOfflineMapStyleId;
    /**
     * A list of the offline map styles.
     */
    public ArrayList <OfflineMapStyle> mOfflineMapStyles;
    /**
     * A path of a directory where the database of the offline map is located.
     */
    public String mOfflineMapDataDir;
    /**
     * <code>true</code> if offline map data from an old version of the app have been found, otherwise <code>false</code>.
     */
    public boolean mHasOldOfflineMapData;
    /**
     * <code>true</code> if the track recording is enabled, otherwise <code>false</code>.
     */
    public boolean mTrackRecording;
    /**
     * A list of the track recording profiles.
     */
    public ArrayList<TrackRecordingProfile> mTrackRecordingProfiles;
    /**
     * An ID of a track recording profile used by the track recording.
     */
    public int mTrackRecordingProfileId;
    /**
     * <code>true</code> if a dialog should be shown before start of track recording when there are recorded tracks,
     * otherwise <code>false</code>.
     */
    public boolean mTrackRecordingShowDialogIfRecordedTracksBeforeStart;
    /**
     * <code>true</code> if a choice to continue recording should be shown before start of track recording,
     * otherwise <code>false</code>.
     */
    public boolean mTrackRecordingShowContinueRecordingBeforeStart;
    /**
     * <code>true</code> if a dialog should be shown before start of track recording that consists of a choice of a track
     * recording profile before recording starts, otherwise <code>false</code>.
     */
    public boolean mTrackRecordingShowProfileSelectionBeforeStart;
    /**
     * <code>true</code> if options to add links should be shown for recorded tracks, otherwise <code>false</code>.
     */
    public boolean mTrackRecordingShowOptionsToAddLinks;
    /**
     * <code>true</code> if the track recording notification should contain current stats of the track recording,
     * otherwise <code>false</code>.
     */
    public boolean mTrackRecordingShowNotificationStats;
    /**
     * <code>true</code> if the track recording notification should contain buttons to control the track recording,
     * otherwise <code>false</code>.
     */
    public boolean mTrackRecordingShowNotificationButtons;
    /**
     * <code>true</code> if measuring is enabled, otherwise <code>false</code>.
     */
    public boolean mMeasure;
    /**
     * <code>true</code> if creating and editing is enabled, otherwise <code>false</code>.
     */
    public boolean mCreateEdit;
    /**
     * <code>true</code> if GPS elevation should be computed from air pressure, otherwise <code>false</code>.
     */
    public boolean mGPSElevationFromAirPressure;

    /**
     * Default colors of the recorded track.
     */
    public static final int[] DEFAULT_TRACK_RECORDING_COLORS = {
            -574291968,
            -587152186,
            -584595956,
            -579597370,
            -574182900,
            -574223210,
            -574202607,
            -583902778
    };

    /**
     * A list of track colors of the track recording track.
     */
    public ArrayList<Integer> mTrackRecordingTrackColors;
    /**
     * A width of the track recording track.
     */
    public int mTrackRecordingTrackWidth;
    /**
     * <code>true</code> if the track recording track displays a line outline.
     */
    public boolean mTrackRecordingTrackOutline;
    /**
     * <code>true</code> if the track recording track displays its line segments.
     */
    public boolean mTrackRecordingTrackLineSegments;
    /**
     * <code>true</code> if the track recording track displays its line data.
     */
    public boolean mTrackRecordingTrackLineData;
    /**
     * <code>true</code> if recorded tracks should be exported automatically, otherwise <code>false</code>.
     */
    public boolean mTrackRecordingAutomaticallyExportTracks;
    /**
     * <code>true</code> if recorded tracks should be deleted automatically after export, otherwise <code>false</code>.
     */
    public boolean mTrackRecordingAutomaticallyDeleteTracksAfterExport;
    /**
     * <code>true</code> if a dialog should be shown to prompt the user for confirmation before stop of track recording,
     * otherwise <code>false</code>
     */
    public boolean mTrackRecordingShowStopConfirmation;
    /**
     * <code>true</code> if a dialog should be shown to ask the user to open the track in another app once the track
     * has been exported, otherwise <code>false</code>.
     */
    public boolean mTrackRecordingShowOpenAfterExportQuestion;

    /**
     * Initializes AppBaseSettings.
     */
    public AppBaseSettings() {
        // The application context is used rather than a caller's context, so MainApplication must
        // already be set up. No other field is initialized here: all three lists stay null until
        // setDefaultSettingsBase runs.
        mPreferences = PreferenceManager.getDefaultSharedPreferences(MainApplication.getAppContext());
    }

    /**
     * Gets a currently used instance of {@link OfflineMapStyle}.
     * @return Currently used instance of {@link OfflineMapStyle}.
     */
    public OfflineMapStyle getOfflineMapStyle() {
        // Returns null when the selected ID matches no style in the list, for example when the
        // list is empty.
        return getOfflineMapStyleById(mOfflineMapStyleId);
    }

    /**
     * Gets an instance of {@link OfflineMapStyle} with specified ID.
     * @return An instance of {@link OfflineMapStyle} with specified ID or null if instance with specified ID could not be found
     * in settings.
     */
    public OfflineMapStyle getOfflineMapStyleById(final int id) {
        // This is a linear search that returns the first match. mOfflineMapStyles must not be
        // null, so it relies on setDefaultSettingsBase having run. When two entries share an ID,
        // the earlier list entry wins.
        for (int i = 0; i < mOfflineMapStyles.size(); i++) {
            OfflineMapStyle offlineMapStyle = mOfflineMapStyles.get(i);
            if (offlineMapStyle.getId() == id) {
                return offlineMapStyle;
            }
        }
        return null;
    }

    /**
     * Builds parallel arrays for a style picker, where index i in every array describes the same
     * style. Entries follow the styles' natural sort order, not the stored list order, and mUsed
     * holds the position of the selected style in that sorted order.
     */
    public AppSettings.MapItems getOfflineMapStyleItems(final ContextThemeWrapper context) {
        AppSettings.MapItems mapItems = new AppSettings.MapItems();
        mapItems.mIds = new int[mOfflineMapStyles.size()];
        mapItems.mNames = new String[mOfflineMapStyles.size()];
        mapItems.mDescs = new String[mOfflineMapStyles.size()];
        mapItems.mDrawables = new Drawable[mOfflineMapStyles.size()];
        mapItems.mAvailable = new boolean[mOfflineMapStyles.size()];
        // Stays -1 when no style has mOfflineMapStyleId, so the caller can tell that nothing is
        // selected.
        mapItems.mUsed = -1;

        // A shallow copy is sorted, so the order of mOfflineMapStyles, and with it the indexed
        // keys that saveSettingsBase writes, stays unchanged. The order comes from
        // OfflineMapStyle's own Comparable implementation.
        ArrayList<OfflineMapStyle> offlineMapStyles = new ArrayList<>(mOfflineMapStyles);
        Collections.sort(offlineMapStyles);

        for (int i = 0; i < offlineMapStyles.size(); i++) {
            OfflineMapStyle offlineMapStyle = offlineMapStyles.get(i);
            mapItems.mIds[i] = offlineMapStyle.getId();
            mapItems.mNames[i] = offlineMapStyle.getName(context);
            mapItems.mDescs[i] = offlineMapStyle.getDescription(context);
            // The style gives a drawable resource ID, which is resolved against the themed context
            // passed in, so the theme applies to the drawable.
            mapItems.mDrawables[i] = ContextCompat.getDrawable(context, offlineMapStyle.getImageResId(context));
            // Every style is reported as available; this method filters nothing out.
            mapItems.mAvailable[i] = true;
            // For example, if the sorted copy holds IDs 3, 8 and 0 and the selected ID is 0, mUsed
            // becomes 2. That is an index into the sorted arrays, not into mOfflineMapStyles.
            if (mOfflineMapStyleId == offlineMapStyle.getId())
                mapItems.mUsed = i;
        }

        return mapItems;
    }

    /**
     * Gets a base directory of the offline map.
     * @return Base directory of the offline map.
     */
    public File getOfflineMapsDir() {
        // Three attempts run in turn. The stored path is used if it exists or FileSystem.mkDirs
        // creates it. Failing that, the directory is created through a persisted write grant. As a
        // last resort, the default directory is used.
        File offlineMapsDir = new File(mOfflineMapDataDir);
        if (offlineMapsDir.exists() || FileSystem.mkDirs(MainApplication.getAppContext(), offlineMapsDir))
            return offlineMapsDir;

        // try to create the directory through one of the persisted writable URI permissions
        Context context = MainApplication.getAppContext();
        // These persisted grants come from the storage access framework. Any writable grant for
        // which FileSystem.createDocumentFileDir returns non-null counts as success, and the loop
        // stops at the first one.
        List<UriPermission> permissions = context.getContentResolver().getPersistedUriPermissions();
        for (UriPermission permission : permissions) {
            if (permission.isWritePermission() && FileSystem.createDocumentFileDir(
                    MainApplication.getAppContext(), permission.getUri(), offlineMapsDir) != null) {
                return offlineMapsDir;
            }
        }

        // every attempt to get "offline map data" directory failed, set the default "offline map data" directory
        setDefaultOfflineMapDir();
        // The fallback changes mOfflineMapDataDir only in memory; it reaches storage on the next
        // saveSettingsBase. The returned directory is neither checked for existence nor created
        // here.
        offlineMapsDir = new File(mOfflineMapDataDir);

        return offlineMapsDir;
    }

    /**
     * Gets the total size of installed offline map files.
     * @return Total size in bytes of installed offline map files.
     */
    public long getOfflineMapsSize() {
        // Sums the byte sizes of the vector, normal and contour databases that
        // FileSystemBase.getOfflineMapsDbs lists. File.length gives 0 for a file that does not
        // exist, so a vanished file adds nothing. Example: files of 100, 250 and 50 bytes give
        // 400.
        long length = 0;
        ArrayList<File> vectorFiles = FileSystemBase.getOfflineMapsDbs(
                MainApplication.getAppContext(), OfflineMapDataType.VECTOR);
        ArrayList<File> normalFiles = FileSystemBase.getOfflineMapsDbs(
                MainApplication.getAppContext(), OfflineMapDataType.NORMAL);
        ArrayList<File> contoursFiles = FileSystemBase.getOfflineMapsDbs(
                MainApplication.getAppContext(), OfflineMapDataType.CONTOURS);
        for (File file : vectorFiles)
            length += file.length();
        for (File file : normalFiles)
            length += file.length();
        for (File file : contoursFiles)
            length += file.length();
        return length;
    }

    /**
     * Sets default settings of the app.
     */
    public void setDefaultSettingsBase() {
        // Must run before loadSettingsBase: each value set here is the fallback passed to the
        // matching getter there, and the empty lists created here are the ones that load appends
        // to.
        mOfflineMap = false;
        mOfflineMapStyleId = DEFAULT_OFFLINE_MAP_ID;
        // The lists start empty. Their default contents are added by loadSettingsBase when no
        // count is stored, or by resetSettingsToDefaultBase.
        mOfflineMapStyles = new ArrayList<>();
        mHasOldOfflineMapData = false;
        mTrackRecording = false;
        mCreateEdit = false;
        mMeasure = false;
        mTrackRecordingProfileId = DEFAULT_TRACK_RECORDING_PROFILE_ID;
        mTrackRecordingProfiles = new ArrayList<>();
        mTrackRecordingShowDialogIfRecordedTracksBeforeStart = true;
        mTrackRecordingShowProfileSelectionBeforeStart = false;
        // No key for this field is written in saveSettingsBase or read in loadSettingsBase, so it
        // keeps this value unless other code assigns it.
        mTrackRecordingShowContinueRecordingBeforeStart = false;
        mTrackRecordingShowOptionsToAddLinks = true;
        mTrackRecordingShowNotificationStats = true;
        mTrackRecordingShowNotificationButtons = true;
        // 5 is also the fallback used for SETTINGS_TRACK_RECORDING_TRACK_WIDTH when that key is
        // missing during loading.
        mTrackRecordingTrackWidth = 5;
        mTrackRecordingTrackOutline = true;
        mTrackRecordingTrackLineSegments = false;
        mTrackRecordingTrackLineData = true;
        mTrackRecordingTrackColors = new ArrayList<>();
        mTrackRecordingAutomaticallyExportTracks = true;
        mTrackRecordingAutomaticallyDeleteTracksAfterExport = true;
        mTrackRecordingShowStopConfirmation = true;
        mTrackRecordingShowOpenAfterExportQuestion = true;
        mGPSElevationFromAirPressure = false;

        // Sets mOfflineMapDataDir to the absolute path of the default directory. getOfflineMapsDir
        // and the migration step for codes below 82 build paths from this field, so it needs a
        // value before either runs.
        setDefaultOfflineMapDir();
    }

    /**
     * Deletes profile from the list of track recording profiles.
     * @param id ID of existing profile that should be deleted.
     */
    public void deleteTrackRecordingProfileById(final int id) {
        // Removes only the first profile with the given ID and leaves mTrackRecordingProfileId as
        // it is. Deleting the selected profile therefore makes getUsedTrackRecordingProfile return
        // null until another ID is chosen. An unknown ID changes nothing. Removing by index inside
        // the loop is sound because the loop breaks right after the removal.
        for (int i = 0; i < mTrackRecordingProfiles.size(); i++) {
            TrackRecordingProfile profile = mTrackRecordingProfiles.get(i);
            if (profile.mId == id) {
                mTrackRecordingProfiles.remove(i);
                break;
            }
        }
    }

    /**
     * Gets the track recording profile with specified ID.
     * @return Track recording profile with specified ID or null if the track recording profile with specified ID has not been found.
     */
    public TrackRecordingProfile getTrackRecordingProfileById(int id) {
        // Runs the same linear search as getUsedTrackRecordingProfile, but for any ID, and returns
        // null when nothing matches.
        for (TrackRecordingProfile profile : mTrackRecordingProfiles)
            if (profile.mId == id)
                return profile;
        return null;
    }

    /**
     * Gets a currently used track recording profile by the track recording.
     * @return Currently used track recording profile by the track recording or null if the track recording profile with specified ID has not been found.
     */
    public TrackRecordingProfile getUsedTrackRecordingProfile() {
        // Searches for mTrackRecordingProfileId. After
        // resetDefaultTrackRecordingProfilesToDefault, this finds the default profile with ID 1.
        for (TrackRecordingProfile profile : mTrackRecordingProfiles)
            if (mTrackRecordingProfileId == profile.mId)
                return profile;
        return null;
    }

    /**
     * Gets names and stats of all track recording profiles. The order of the returned strings is always the same as:
     * {@link #mTrackRecordingProfiles}
     * @param context Context used to build the strings.
     * @return names and stats of all track recording profiles.
     */
    public String[] getTrackRecordingProfilesStrings(final Context context) {
        // Array index i matches list index i, so a choice made from these strings maps back
        // through mTrackRecordingProfiles.get(i). A sortTrackRecordingProfiles call between
        // building the strings and using the choice would reorder the list and break that mapping.
        // The second argument to getNameAndStats is false for every entry.
        String[] trackRecordingProfilesStrings = new String[mTrackRecordingProfiles.size()];
        for (int i = 0; i < mTrackRecordingProfiles.size(); i++) {
            TrackRecordingProfile profile = mTrackRecordingProfiles.get(i);
            String trackRecordingProfileString = profile.getNameAndStats(context, false);
            trackRecordingProfilesStrings[i] = trackRecordingProfileString;
        }
        return trackRecordingProfilesStrings;
    }

    /**
     * Creates default toolbar action buttons.
     *
     * @param toolbarActionButtons An instance of the {@link ArrayList} of
     *                             {@link Integer} to be filled with default toolbar
     *                             action buttons.
     */
    public void setDefaultToolbarActionButtonsBase(final ArrayList<Integer> toolbarActionButtons) {
        // Appends exactly ten entries to the caller's list without clearing it: six -1 entries,
        // then the offline map, online map, open files and menu action IDs. The caller must pass
        // an empty list to end up with only these ten.
        toolbarActionButtons.add(-1);
        toolbarActionButtons.add(-1);
        toolbarActionButtons.add(-1);
        toolbarActionButtons.add(-1);
        toolbarActionButtons.add(-1);
        toolbarActionButtons.add(-1);
        toolbarActionButtons.add(ToolbarActionButtonBase.ACTION_ID_CHOOSE_OFFLINE_MAP);
        toolbarActionButtons.add(ToolbarActionButtonBase.ACTION_ID_CHOOSE_ONLINE_MAP);
        toolbarActionButtons.add(ToolbarActionButtonBase.ACTION_ID_OPEN_FILES);
        toolbarActionButtons.add(ToolbarActionButtonBase.ACTION_ID_SHOW_MENU);
    }

    /**
     * Sets default track colors quickly added by a user to a specified type of track.
     * @param trackColorType A specified type of track.
     */
    public void resetTrackColorsToDefaultBase(final TrackColorType trackColorType) {
        // Only RECORDED_TRACK colors are kept in this class. Every other type goes to AppSettings
        // through a cast, which throws ClassCastException if this object is not an AppSettings.
        if (trackColorType == TrackColorType.RECORDED_TRACK) {
            // The clear is needed because setDefaultTrackRecordingColors appends; without it, the
            // eight defaults would be added after the existing colors.
            mTrackRecordingTrackColors.clear();
            setDefaultTrackRecordingColors();
        } else
            ((AppSettings) this).resetTrackColorsToDefault();
    }

    /**
     * Gets track colors quickly added by a user to a specified type of track.
     * @return The list of track quickly added by a user to a specified type of track.
     */
    public ArrayList<Integer> getTrackColors(final TrackColorType trackColorType) {
        // Returns the live list, not a copy, so a caller that modifies it changes the settings
        // directly; the change is stored by the next saveSettingsBase.
        if (trackColorType == TrackColorType.RECORDED_TRACK)
            return mTrackRecordingTrackColors;
        else
            return ((AppSettings) this).mTrackColors;
    }

    /**
     * Saves app settings to shared preferences.
     * @param editor Instance of {@link SharedPreferences.Editor} used to saving app settings.
     */
    public void saveSettingsBase(final SharedPreferences.Editor editor) {
        // Scalars go under fixed keys. Nothing is committed here, so the caller must apply or
        // commit the editor for the values to reach storage.
        editor.putBoolean(SETTINGS_MAP_OFFLINE_MAP, mOfflineMap);
        editor.putInt(SETTINGS_MAP_OFFLINE_MAP_STYLE_ID, mOfflineMapStyleId);
        editor.putString(SETTINGS_MAP_OFFLINE_MAP_DATA_DIR, mOfflineMapDataDir);
        editor.putBoolean(SETTINGS_MAP_HAS_OLD_OFFLINE_MAP_DATA, mHasOldOfflineMapData);
        editor.putBoolean(SETTINGS_TRACK_RECORDING, mTrackRecording);
        editor.putInt(SETTINGS_TRACK_RECORDING_PROFILE_ID, mTrackRecordingProfileId);
        editor.putBoolean(SETTINGS_TRACK_RECORDING_SHOW_DIALOG_IF_RECORDED_TRACKS_BEFORE_START, mTrackRecordingShowDialogIfRecordedTracksBeforeStart);
        editor.putBoolean(SETTINGS_TRACK_RECORDING_SHOW_PROFILE_SELECTION_BEFORE_START, mTrackRecordingShowProfileSelectionBeforeStart);
        editor.putBoolean(SETTINGS_TRACK_RECORDING_SHOW_OPTIONS_TO_ADD_LINKS, mTrackRecordingShowOptionsToAddLinks);
        editor.putBoolean(SETTINGS_TRACK_RECORDING_SHOW_NOTIFICATION_STATS, mTrackRecordingShowNotificationStats);
        editor.putBoolean(SETTINGS_TRACK_RECORDING_SHOW_NOTIFICATION_BUTTONS, mTrackRecordingShowNotificationButtons);
        editor.putInt(SETTINGS_TRACK_RECORDING_TRACK_WIDTH, mTrackRecordingTrackWidth);
        editor.putBoolean(SETTINGS_TRACK_RECORDING_TRACK_OUTLINE, mTrackRecordingTrackOutline);
        editor.putBoolean(SETTINGS_TRACK_RECORDING_TRACK_LINE_SEGMENTS, mTrackRecordingTrackLineSegments);
        editor.putBoolean(SETTINGS_TRACK_RECORDING_TRACK_LINE_DATA, mTrackRecordingTrackLineData);
        editor.putBoolean(SETTINGS_TRACK_RECORDING_AUTOMATICALLY_EXPORT_TRACKS, mTrackRecordingAutomaticallyExportTracks);
        editor.putBoolean(SETTINGS_TRACK_RECORDING_AUTOMATICALLY_DELETE_TRACKS_AFTER_EXPORT, mTrackRecordingAutomaticallyDeleteTracksAfterExport);
        editor.putBoolean(SETTINGS_TRACK_RECORDING_SHOW_STOP_CONFIRMATION, mTrackRecordingShowStopConfirmation);
        editor.putBoolean(SETTINGS_TRACK_RECORDING_SHOW_OPEN_AFTER_EXPORT_QUESTION, mTrackRecordingShowOpenAfterExportQuestion);
        editor.putBoolean(SETTINGS_CREATE_EDIT, mCreateEdit);
        editor.putBoolean(SETTINGS_MEASURE, mMeasure);
        editor.putBoolean(SETTINGS_GPS_ELEVATION_FROM_AIR_PRESSURE, mGPSElevationFromAirPressure);

        // One Gson instance serializes both object lists; by default Gson writes the objects'
        // fields, so the stored JSON follows the current fields of OfflineMapStyle and
        // TrackRecordingProfile.
        Gson gson = new GsonBuilder().create();

        // Each style goes to the prefix plus its index, for example
        // SETTINGS_MAP_OFFLINE_MAP_STYLE0 for the first. Keys above the new size, left from a
        // longer list, are not removed; they stay in storage, but loadSettingsBase never reads
        // past the count written next.
        for (int i = 0; i < mOfflineMapStyles.size(); i++) {
            OfflineMapStyle offlineMapStyle = mOfflineMapStyles.get(i);
            String offlineMapStringJSON = gson.toJson(offlineMapStyle);
            editor.putString(SETTINGS_MAP_OFFLINE_MAP_STYLE + i, offlineMapStringJSON);
        }
        // loadSettingsBase loops over this count, so it must be written together with the indexed
        // entries. A count of 0 makes loading fall back to the nine default styles.
        editor.putInt(SETTINGS_MAP_OFFLINE_MAP_STYLES_COUNT, mOfflineMapStyles.size());

        for (int i = 0; i < mTrackRecordingProfiles.size(); i++) {
            TrackRecordingProfile trackRecordingProfile = mTrackRecordingProfiles.get(i);
            String trackRecordingProfileStringJSON = gson.toJson(trackRecordingProfile);
            editor.putString(SETTINGS_TRACK_RECORDING_PROFILE + i, trackRecordingProfileStringJSON);
        }
        editor.putInt(SETTINGS_TRACK_RECORDING_PROFILES_COUNT, mTrackRecordingProfiles.size());

        // Colors are stored as plain ints rather than JSON, one key per index, followed by their
        // count.
        for (int i = 0; i < mTrackRecordingTrackColors.size(); i++)
            editor.putInt(SETTINGS_TRACK_RECORDING_TRACK_COLOR + i, mTrackRecordingTrackColors.get(i));
        editor.putInt(SETTINGS_TRACK_RECORDING_TRACK_COLORS_COUNT, mTrackRecordingTrackColors.size());
    }

    /**
     * Loads app settings from shared preferences.
     */
    public void loadSettingsBase() {
        // Each getter receives the field's current value as its fallback, so a key missing from
        // storage keeps whatever setDefaultSettingsBase assigned.
        mOfflineMap = mPreferences.getBoolean(SETTINGS_MAP_OFFLINE_MAP, mOfflineMap);
        mOfflineMapStyleId = mPreferences.getInt(SETTINGS_MAP_OFFLINE_MAP_STYLE_ID, mOfflineMapStyleId);
        mOfflineMapDataDir = mPreferences.getString(SETTINGS_MAP_OFFLINE_MAP_DATA_DIR, mOfflineMapDataDir);
        mHasOldOfflineMapData = mPreferences.getBoolean(SETTINGS_MAP_HAS_OLD_OFFLINE_MAP_DATA, mHasOldOfflineMapData);
        mTrackRecording = mPreferences.getBoolean(SETTINGS_TRACK_RECORDING, mTrackRecording);
        mTrackRecordingProfileId = mPreferences.getInt(SETTINGS_TRACK_RECORDING_PROFILE_ID, mTrackRecordingProfileId);
        mTrackRecordingShowDialogIfRecordedTracksBeforeStart = mPreferences.getBoolean(SETTINGS_TRACK_RECORDING_SHOW_DIALOG_IF_RECORDED_TRACKS_BEFORE_START, mTrackRecordingShowDialogIfRecordedTracksBeforeStart);
        mTrackRecordingShowProfileSelectionBeforeStart = mPreferences.getBoolean(SETTINGS_TRACK_RECORDING_SHOW_PROFILE_SELECTION_BEFORE_START, mTrackRecordingShowProfileSelectionBeforeStart);
        mTrackRecordingShowOptionsToAddLinks = mPreferences.getBoolean(SETTINGS_TRACK_RECORDING_SHOW_OPTIONS_TO_ADD_LINKS, mTrackRecordingShowOptionsToAddLinks);
        mTrackRecordingShowNotificationStats = mPreferences.getBoolean(SETTINGS_TRACK_RECORDING_SHOW_NOTIFICATION_STATS, mTrackRecordingShowNotificationStats);
        mTrackRecordingShowNotificationButtons = mPreferences.getBoolean(SETTINGS_TRACK_RECORDING_SHOW_NOTIFICATION_BUTTONS, mTrackRecordingShowNotificationButtons);
        mTrackRecordingTrackWidth = mPreferences.getInt(SETTINGS_TRACK_RECORDING_TRACK_WIDTH, mTrackRecordingTrackWidth);
        mTrackRecordingTrackOutline = mPreferences.getBoolean(SETTINGS_TRACK_RECORDING_TRACK_OUTLINE, mTrackRecordingTrackOutline);
        mTrackRecordingTrackLineSegments = mPreferences.getBoolean(SETTINGS_TRACK_RECORDING_TRACK_LINE_SEGMENTS, mTrackRecordingTrackLineSegments);
        mTrackRecordingTrackLineData = mPreferences.getBoolean(SETTINGS_TRACK_RECORDING_TRACK_LINE_DATA, mTrackRecordingTrackLineData);
        mTrackRecordingAutomaticallyExportTracks = mPreferences.getBoolean(SETTINGS_TRACK_RECORDING_AUTOMATICALLY_EXPORT_TRACKS, mTrackRecordingAutomaticallyExportTracks);
        mTrackRecordingAutomaticallyDeleteTracksAfterExport = mPreferences.getBoolean(SETTINGS_TRACK_RECORDING_AUTOMATICALLY_DELETE_TRACKS_AFTER_EXPORT, mTrackRecordingAutomaticallyDeleteTracksAfterExport);
        mTrackRecordingShowStopConfirmation = mPreferences.getBoolean(SETTINGS_TRACK_RECORDING_SHOW_STOP_CONFIRMATION, mTrackRecordingShowStopConfirmation);
        mTrackRecordingShowOpenAfterExportQuestion = mPreferences.getBoolean(SETTINGS_TRACK_RECORDING_SHOW_OPEN_AFTER_EXPORT_QUESTION, mTrackRecordingShowOpenAfterExportQuestion);
        mCreateEdit = mPreferences.getBoolean(SETTINGS_CREATE_EDIT, mCreateEdit);
        mMeasure = mPreferences.getBoolean(SETTINGS_MEASURE, mMeasure);
        mGPSElevationFromAirPressure = mPreferences.getBoolean(SETTINGS_GPS_ELEVATION_FROM_AIR_PRESSURE, mGPSElevationFromAirPressure);

        Gson gson = new GsonBuilder().create();

        // load offline map styles
        int offlineMapStylesCount = mPreferences.getInt(SETTINGS_MAP_OFFLINE_MAP_STYLES_COUNT, 0);
        // With no count key, or a stored count of 0, the nine default styles are loaded instead. A
        // positive count reads keys 0 to count - 1 and skips any that are missing or decode to
        // null, so the list can end up shorter than the count.
        if (offlineMapStylesCount > 0) {
            for (int i = 0; i < offlineMapStylesCount; i++) {
                String offlineMapStringJSON = mPreferences.getString(SETTINGS_MAP_OFFLINE_MAP_STYLE + i, null);
                if (offlineMapStringJSON != null) {
                    // TypeToken captures the OfflineMapStyle type for Gson; for a non-generic
                    // class this has the same effect as passing the class itself.
                    Type offlineMapType = new TypeToken<OfflineMapStyle>(){}.getType();
                    // Gson returns null for the JSON text null, and such entries are skipped
                    // rather than added to the list.
                    OfflineMapStyle offlineMapStyle = gson.fromJson(offlineMapStringJSON, offlineMapType);
                    if (offlineMapStyle != null)
                        mOfflineMapStyles.add(offlineMapStyle);
                }
            }
        } else
            setDefaultOfflineMapStyles();

        // load track recording profiles
        int trackRecordingProfilesCount = mPreferences.getInt(SETTINGS_TRACK_RECORDING_PROFILES_COUNT, 0);
        // Profiles follow the same scheme as styles: with no stored profiles, the four default
        // profiles are appended instead.
        if (trackRecordingProfilesCount > 0) {
            for (int i = 0; i < trackRecordingProfilesCount; i++) {
                String trackRecordingProfileStringJSON = mPreferences.getString(SETTINGS_TRACK_RECORDING_PROFILE + i, null);
                if (trackRecordingProfileStringJSON != null) {
                    Type trackRecordingProfileType = new TypeToken<TrackRecordingProfile>(){}.getType();
                    TrackRecordingProfile trackRecordingProfile = gson.fromJson(trackRecordingProfileStringJSON, trackRecordingProfileType);
                    if (trackRecordingProfile != null)
                        mTrackRecordingProfiles.add(trackRecordingProfile);
                }
            }
        } else
            setDefaultTrackRecordingProfiles();

        // load track recording colors
        int trackRecordingColorsCount = mPreferences.getInt(SETTINGS_TRACK_RECORDING_TRACK_COLORS_COUNT, 0);
        // A missing indexed color key reads as -1 and is still added, so after loading, the list
        // length equals the stored count.
        if (trackRecordingColorsCount > 0) {
            for (int i = 0; i < trackRecordingColorsCount; i++) {
                int trackRecordingProfileColor = mPreferences.getInt(SETTINGS_TRACK_RECORDING_TRACK_COLOR + i, -1);
                mTrackRecordingTrackColors.add(trackRecordingProfileColor);
            }
        } else
            setDefaultTrackRecordingColors();
    }

    /**
     * Appends the default styles, profiles and colors to the lists without clearing them, so the
     * result is only the defaults when the lists are empty beforehand. mOfflineMapStyleId and
     * mTrackRecordingProfileId are left unchanged.
     */
    public void resetSettingsToDefaultBase() {
        setDefaultOfflineMapStyles();
        setDefaultTrackRecordingProfiles();
        setDefaultTrackRecordingColors();
    }

    /**
     * Unlike resetSettingsToDefaultBase, this clears the profile list first and reselects ID 1, so
     * afterwards the selection points at one of the four default profiles.
     */
    public void resetDefaultTrackRecordingProfilesToDefault() {
        mTrackRecordingProfileId = DEFAULT_TRACK_RECORDING_PROFILE_ID;
        mTrackRecordingProfiles.clear();
        setDefaultTrackRecordingProfiles();
    }

    public void setDefaultNonResetableSettingsBase() {

    }

    /**
     * Index i doubles as the style ID, and each branch pairs one ID constant with its style type.
     * With IDs 0 to 8 and a count of 9, every pass adds one style: nine in total, in ID order. The
     * null check matters only if the count exceeds the constants.
     */
    private void setDefaultOfflineMapStyles() {
        for (int i = 0; i < DEFAULT_OFFLINE_MAP_STYLES_COUNT; i++) {
            OfflineMapStyle offlineMapStyle = null;
            if (i == OFFLINE_MAP_BASIC_WRAP_ID) {
                offlineMapStyle = new OfflineMapStyle(i, OfflineMapStyleType.BASIC);
            } else if (i == OFFLINE_MAP_BUBBLE_WRAP_ID) {
                offlineMapStyle = new OfflineMapStyle(i, OfflineMapStyleType.BUBBLE_WRAP);
            } else if (i == OFFLINE_MAP_CINNABAR_ID) {
                offlineMapStyle = new OfflineMapStyle(i, OfflineMapStyleType.CINNABAR);
            } else if (i == OFFLINE_MAP_RASTER_ID) {
                offlineMapStyle = new OfflineMapStyle(i, OfflineMapStyleType.RASTER);
            } else if (i == OFFLINE_MAP_REFILL_ID) {
                offlineMapStyle = new OfflineMapStyle(i, OfflineMapStyleType.REFILL);
            } else if (i == OFFLINE_MAP_STREET_ID) {
                offlineMapStyle = new OfflineMapStyle(i, OfflineMapStyleType.STREET);
            } else if (i == OFFLINE_MAP_TOPO_ID) {
                offlineMapStyle = new OfflineMapStyle(i, OfflineMapStyleType.TOPO);
            } else if (i == OFFLINE_MAP_TRON_ID) {
                offlineMapStyle = new OfflineMapStyle(i, OfflineMapStyleType.TRON);
            } else if (i == OFFLINE_MAP_WALKABOUT_ID) {
                offlineMapStyle = new OfflineMapStyle(i, OfflineMapStyleType.WALKABOUT);
            }
            if (offlineMapStyle != null)
                mOfflineMapStyles.add(offlineMapStyle);
        }
    }

    /**
     * Records the absolute path of the directory returned by
     * FileSystemBase.getOfflineMapsDefaultDir; this method itself creates nothing on disk.
     */
    private void setDefaultOfflineMapDir() {
        File offlineMapDataDir = FileSystemBase.getOfflineMapsDefaultDir(
                MainApplication.getAppContext());
        mOfflineMapDataDir = offlineMapDataDir.getAbsolutePath();
    }

    /**
     * Adds the default track recording profiles.
     */
    public void setDefaultTrackRecordingProfiles() {
        // Creates four profiles with IDs 0 to 3, named by the last argument. They differ only in
        // the second and third numeric arguments, the third boolean, and, for the last profile,
        // the voice notification arguments. The profiles are appended to the list, not put in
        // place of its contents.
        mTrackRecordingProfiles.add(new TrackRecordingProfile(0, 1.0f, 10000, 100.0f,
                TrackRecordingBatteryConsumption.HIGH_ACCURACY,
                new TrackRecordingProfile.TrackRecordingVoiceNotification(TrackRecordingVoiceNotificationType.NONE, 1000.0f, 60),
                true, true, true, 0.2f, false, false, KalmanFilterLocationProvider.GPS, "walk"));
        mTrackRecordingProfiles.add(new TrackRecordingProfile(1, 1.0f, 5000, 100.0f,
                TrackRecordingBatteryConsumption.HIGH_ACCURACY,
                new TrackRecordingProfile.TrackRecordingVoiceNotification(TrackRecordingVoiceNotificationType.NONE, 1000.0f, 60),
                true, true, true, 0.2f, false, false, KalmanFilterLocationProvider.GPS, "run"));
        mTrackRecordingProfiles.add(new TrackRecordingProfile(2, 10.0f, 5000, 100.0f,
                TrackRecordingBatteryConsumption.HIGH_ACCURACY,
                new TrackRecordingProfile.TrackRecordingVoiceNotification(TrackRecordingVoiceNotificationType.NONE, 1000.0f, 60),
                true, true, false, 0.2f, false, false, KalmanFilterLocationProvider.GPS, "bike"));
        mTrackRecordingProfiles.add(new TrackRecordingProfile(3, 20.0f, 2000, 100.0f,
                TrackRecordingBatteryConsumption.HIGH_ACCURACY,
                new TrackRecordingProfile.TrackRecordingVoiceNotification(TrackRecordingVoiceNotificationType.NONE, 5000.0f, 300),
                true, true, false, 0.2f, false, false, KalmanFilterLocationProvider.GPS, "car"));
    }

    /**
     * Sorts the list in place with a comparator that needs a Context. List indices change, so
     * strings from getTrackRecordingProfilesStrings and the indexed keys saved afterwards follow
     * the new order.
     */
    public void sortTrackRecordingProfiles(final Context context) {
        Collections.sort(mTrackRecordingProfiles, new TrackRecordingProfile.TrackRecordingProfileComparator(context));
    }

    /**
     * Sets default track colors quickly added by a user to recorded track.
     */
    private void setDefaultTrackRecordingColors() {
        // Appends all eight DEFAULT_TRACK_RECORDING_COLORS in array order. A caller that wants
        // only the defaults clears the list first, as resetTrackColorsToDefaultBase does.
        for (int i = 0; i < DEFAULT_TRACK_RECORDING_COLORS.length; i++)
            mTrackRecordingTrackColors.add(DEFAULT_TRACK_RECORDING_COLORS[i]);
    }

    /**
     * Migrates settings stored by an older version of the app.
     * @param oldVersionCode Version code of the previously installed app.
     */
    public void fixOldSettingsBase(final int oldVersionCode) {
        // Most steps share this one editor and commit at their end, so a later step reading
        // mPreferences sees what an earlier step wrote. Steps that rewrite profile or style JSON
        // use a separate editor for each entry. All steps read and change storage, not the
        // in-memory fields, so they affect what loadSettingsBase reads only if they run before it.
        // Steps run in ascending oldVersionCode order, so a value from an old install passes
        // through every later step that applies to it.
        SharedPreferences.Editor editor = mPreferences.edit();
        Gson gson = new GsonBuilder().create();

        // Moves the recorded track colors from the older key names to the current ones: the count
        // first, then each indexed color, removing every old key. An old color key that is missing
        // is copied as -1.
        if (mPreferences.contains("SETTINGS_TRACK_RECORDING_COLORS_COUNT")) {
            int oldTrackRecordingProfileColorsCount = mPreferences.getInt(
                    "SETTINGS_TRACK_RECORDING_COLORS_COUNT", mTrackRecordingTrackColors.size());
            editor.putInt(SETTINGS_TRACK_RECORDING_TRACK_COLORS_COUNT, oldTrackRecordingProfileColorsCount);
            editor.remove("SETTINGS_TRACK_RECORDING_COLORS_COUNT");

            for (int i = 0; i < oldTrackRecordingProfileColorsCount; i++) {
                int oldTrackRecordingProfileColor = mPreferences.getInt(
                        "SETTINGS_TRACK_RECORDING_COLOR" + i, -1);
                editor.putInt(SETTINGS_TRACK_RECORDING_TRACK_COLOR + i, oldTrackRecordingProfileColor);
                editor.remove("SETTINGS_TRACK_RECORDING_COLOR" + i);
            }
            editor.commit();
        }

        // changes key of map style ID
        if (mPreferences.contains("SETTINGS_MAP_OFFLINE_MAP_PROVIDER_ID")) {
            // Copies the style ID from its older key into SETTINGS_MAP_OFFLINE_MAP_STYLE_ID. The
            // ID shifts further down act on the value stored here.
            int oldOfflineMapStyleId = mPreferences
                    .getInt("SETTINGS_MAP_OFFLINE_MAP_PROVIDER_ID", mOfflineMapStyleId);
            editor.putInt(SETTINGS_MAP_OFFLINE_MAP_STYLE_ID,oldOfflineMapStyleId);
            editor.remove("SETTINGS_MAP_OFFLINE_MAP_PROVIDER_ID");
            editor.commit();
        }

        // Moves the data directory path to its current key as stored, without checking that the
        // directory still exists.
        if (mPreferences.contains("SETTINGS_MAP_OFFLINE_MAPS_DIR")) {
            String oldOfflineMapDataDir = mPreferences
                    .getString("SETTINGS_MAP_OFFLINE_MAPS_DIR", mOfflineMapDataDir);
            editor.putString(SETTINGS_MAP_OFFLINE_MAP_DATA_DIR,oldOfflineMapDataDir);
            editor.remove("SETTINGS_MAP_OFFLINE_MAPS_DIR");
            editor.commit();
        }

        // Moves the old-data flag to its current key, keeping its stored value.
        if (mPreferences.contains("SETTINGS_MAP_HAS_OLD_OFFLINE_MAPS")) {
            boolean oldHasOfflineMapData = mPreferences.getBoolean(
                    "SETTINGS_MAP_HAS_OLD_OFFLINE_MAPS", mHasOldOfflineMapData);
            editor.putBoolean(SETTINGS_MAP_HAS_OLD_OFFLINE_MAP_DATA, oldHasOfflineMapData);
            editor.remove("SETTINGS_MAP_HAS_OLD_OFFLINE_MAPS");
            editor.commit();
        }

        // Removes this key outright; no value is carried over to another key.
        if (mPreferences.contains("SETTINGS_LAST_ON_INIT_TRACKBOOK_INFO_ACTIVITY_SHOW_DATE_MILLIS")) {
            editor.remove("SETTINGS_LAST_ON_INIT_TRACKBOOK_INFO_ACTIVITY_SHOW_DATE_MILLIS");
            editor.commit();
        }

        // Overwrites the stored width with whatever mTrackRecordingTrackWidth holds when this
        // runs. Installs at code 78 or above keep their stored width.
        if (oldVersionCode < 78 && mPreferences.contains(SETTINGS_TRACK_RECORDING_TRACK_WIDTH)) {
            editor.putInt(SETTINGS_TRACK_RECORDING_TRACK_WIDTH, mTrackRecordingTrackWidth);
            editor.commit();
        }

        // A negative oldVersionCode skips this step, although later steps still run for it because
        // they test only an upper bound. Downloaded map files are deleted. The two single database
        // files in the default directory are then moved into per-type subdirectories under
        // mOfflineMapDataDir, so that field must already hold a path.
        if (oldVersionCode > -1 && oldVersionCode < 82)  {
            // Delete downloaded offline map files
            FileSystem.cleanDir(FileSystemBase.getOfflineMapsDownloadedDir(MainApplication.getAppContext()).getAbsolutePath(), true);

            // Move old offline map files
            File oldOfflineMapsDir = FileSystemBase.getOfflineMapsDefaultDir(MainApplication.getAppContext());
            File oldOfflineMapVectorFile = new File(oldOfflineMapsDir, "offline_map_vector.mbtiles");
            File oldOfflineMapNormalFile = new File(oldOfflineMapsDir, "offline_map_normal.mbtiles");
            // Only the in-memory flag is set here; it is stored by the next saveSettingsBase, not
            // by this method.
            if (oldOfflineMapVectorFile.exists()) {
                oldOfflineMapVectorFile.renameTo(new File(FileSystemBase.getOfflineMapsDir(
                        MainApplication.getAppContext(), new File(mOfflineMapDataDir), OfflineMapDataType.VECTOR),
                        "offline_map_vector.mbtiles"));
                mHasOldOfflineMapData = true;
            }
            if (oldOfflineMapNormalFile.exists()) {
                oldOfflineMapNormalFile.renameTo(new File(FileSystemBase.getOfflineMapsDir(
                        MainApplication.getAppContext(), new File(mOfflineMapDataDir), OfflineMapDataType.NORMAL),
                        "offline_map_normal.mbtiles"));
                mHasOldOfflineMapData = true;
            }
        }

        // Each stored profile's JSON is decoded, changed, re-encoded and committed under the same
        // index key, one entry at a time. The later profile steps repeat this pattern, each
        // changing only the field named in it. Profiles already loaded into
        // mTrackRecordingProfiles are not touched.
        if (oldVersionCode < 99 && mPreferences.contains(SETTINGS_TRACK_RECORDING_PROFILES_COUNT)) {
            int oldProfilesCount = mPreferences.getInt(SETTINGS_TRACK_RECORDING_PROFILES_COUNT, 0);
            if (oldProfilesCount > 0) {
                for (int i = 0; i < oldProfilesCount; i++) {
                    String profileStringJSON = mPreferences.getString(SETTINGS_TRACK_RECORDING_PROFILE + i, null);
                    if (profileStringJSON != null) {
                        Type profileType = new TypeToken<TrackRecordingProfile>(){}.getType();
                        TrackRecordingProfile profile = gson.fromJson(profileStringJSON, profileType);
                        profile.mAddSegmentWhenLostSignal = false;
                        profileStringJSON = gson.toJson(profile);

                        SharedPreferences.Editor profileEditor = mPreferences.edit();
                        profileEditor.putString(SETTINGS_TRACK_RECORDING_PROFILE + i, profileStringJSON);
                        profileEditor.commit();
                    }
                }
            }
        }

        // Stored style IDs above 4 move up by one; for example, 5 becomes 6. The steps for codes
        // below 134, 152, 219 and 223 shift the result again, so one old value can move several
        // times in a single call.
        if (oldVersionCode < 106 && mPreferences.contains(SETTINGS_MAP_OFFLINE_MAP_STYLE_ID)) {
            int oldStyleId = mPreferences.getInt(SETTINGS_MAP_OFFLINE_MAP_STYLE_ID, OFFLINE_MAP_WALKABOUT_ID);
            if (oldStyleId > 4) {
                editor.putInt(SETTINGS_MAP_OFFLINE_MAP_STYLE_ID, oldStyleId + 1);
                editor.commit();
            }
        }

        if (oldVersionCode < 109 && mPreferences.contains(SETTINGS_TRACK_RECORDING_PROFILES_COUNT)) {
            int oldProfilesCount = mPreferences.getInt(SETTINGS_TRACK_RECORDING_PROFILES_COUNT, 0);
            if (oldProfilesCount > 0) {
                for (int i = 0; i < oldProfilesCount; i++) {
                    String profileStringJSON = mPreferences.getString(SETTINGS_TRACK_RECORDING_PROFILE + i, null);
                    if (profileStringJSON != null) {
                        Type profileType = new TypeToken<TrackRecordingProfile>(){}.getType();
                        TrackRecordingProfile profile = gson.fromJson(profileStringJSON, profileType);
                        // Only profiles without a voice notification receive one, with type NONE,
                        // 1000.0f and 60, the same values as the first three default profiles;
                        // existing notifications are kept.
                        if (profile.mTrackRecordingVoiceNotification == null) {
                            profile.mTrackRecordingVoiceNotification = new TrackRecordingProfile.TrackRecordingVoiceNotification(
                                    TrackRecordingVoiceNotificationType.NONE, 1000.0f, 60);
                            profileStringJSON = gson.toJson(profile);

                            SharedPreferences.Editor profileEditor = mPreferences.edit();
                            profileEditor.putString(SETTINGS_TRACK_RECORDING_PROFILE + i, profileStringJSON);
                            profileEditor.commit();
                        }
                    }
                }
            }
        }

        // Recording profile time interval changed from seconds to milliseconds
        if (oldVersionCode < 116 && mPreferences.contains(SETTINGS_TRACK_RECORDING_PROFILES_COUNT)) {
            // Converts the time interval from seconds to milliseconds, so 5 becomes 5000. The step
            // runs only when oldVersionCode is below 116; applying it a second time would multiply
            // by 1000 again.
            int oldProfilesCount = mPreferences.getInt(SETTINGS_TRACK_RECORDING_PROFILES_COUNT, 0);
            if (oldProfilesCount > 0) {
                for (int i = 0; i < oldProfilesCount; i++) {
                    String profileStringJSON = mPreferences.getString(SETTINGS_TRACK_RECORDING_PROFILE + i, null);
                    if (profileStringJSON != null) {
                        Type profileType = new TypeToken<TrackRecordingProfile>(){}.getType();
                        TrackRecordingProfile profile = gson.fromJson(profileStringJSON, profileType);
                        profile.mTimeInterval *= 1000;
                        profileStringJSON = gson.toJson(profile);

                        SharedPreferences.Editor profileEditor = mPreferences.edit();
                        profileEditor.putString(SETTINGS_TRACK_RECORDING_PROFILE + i, profileStringJSON);
                        profileEditor.commit();
                    }
                }
            }
        }

        if (oldVersionCode < 126 && mPreferences.contains(SETTINGS_TRACK_RECORDING_PROFILES_COUNT)) {
            int oldProfilesCount = mPreferences.getInt(SETTINGS_TRACK_RECORDING_PROFILES_COUNT, 0);
            if (oldProfilesCount > 0) {
                for (int i = 0; i < oldProfilesCount; i++) {
                    String profileStringJSON = mPreferences.getString(SETTINGS_TRACK_RECORDING_PROFILE + i, null);
                    if (profileStringJSON != null) {
                        Type profileType = new TypeToken<TrackRecordingProfile>(){}.getType();
                        TrackRecordingProfile profile = gson.fromJson(profileStringJSON, profileType);
                        // Sets mKeepGPSOn to true for every stored profile, whatever value it held
                        // before.
                        profile.mKeepGPSOn = true;
                        profileStringJSON = gson.toJson(profile);

                        SharedPreferences.Editor profileEditor = mPreferences.edit();
                        profileEditor.putString(SETTINGS_TRACK_RECORDING_PROFILE + i, profileStringJSON);
                        profileEditor.commit();
                    }
                }
            }
        }

        // Applies the same shift as the step for codes below 106 once more: stored IDs above 4
        // gain one.
        if (oldVersionCode < 134 && mPreferences.contains(SETTINGS_MAP_OFFLINE_MAP_STYLE_ID)) {
            int oldStyleId = mPreferences.getInt(SETTINGS_MAP_OFFLINE_MAP_STYLE_ID, OFFLINE_MAP_WALKABOUT_ID);
            if (oldStyleId > 4) {
                editor.putInt(SETTINGS_MAP_OFFLINE_MAP_STYLE_ID, oldStyleId + 1);
                editor.commit();
            }
        }

        // Remaps the stored style ID by range. Above 8 becomes 4, exactly 8 stays 8, 4 to 7 drop
        // by one, and 0 to 3 stay unchanged. Trace for an install at code 100 holding ID 5: the
        // step below 106 gives 6, the step below 134 gives 7, this step gives 6, the step below
        // 219 gives 7, and the step below 223 gives 8, which is OFFLINE_MAP_WALKABOUT_ID.
        if (oldVersionCode < 152 && mPreferences.contains(SETTINGS_MAP_OFFLINE_MAP_STYLE_ID)) {
            int oldStyleId = mPreferences.getInt(SETTINGS_MAP_OFFLINE_MAP_STYLE_ID, OFFLINE_MAP_WALKABOUT_ID);
            if (oldStyleId > 8) {
                editor.putInt(SETTINGS_MAP_OFFLINE_MAP_STYLE_ID, 4);
            } else if (oldStyleId > 7) {
                editor.putInt(SETTINGS_MAP_OFFLINE_MAP_STYLE_ID, 8);
            } else if(oldStyleId > 3) {
                editor.putInt(SETTINGS_MAP_OFFLINE_MAP_STYLE_ID, oldStyleId - 1);
            }
            // This commit also runs when no branch put a value, in which case nothing new is
            // written.
            editor.commit();
        }

        // Toolbar buttons are stored as indexed preferences plus a count, and IDs of 19 and above
        // move up by one. A value stored as a string makes getInt throw ClassCastException, and
        // that entry stays as it is. With no count stored, the loop is skipped and nothing is
        // committed.
        if (oldVersionCode < 159) {
            final String TOOLBAR_ACTION_BUTTON_PREFERENCE = "SETTINGS_USER_INTERFACE_TOOLBAR_ACTION_BUTTON";
            final String TOOLBAR_ACTION_BUTTON_PREFERENCES_NAME = "SETTINGS_USER_INTERFACE_TOOLBAR_ACTION_BUTTONS_COUNT";
            final int FIRST_SHIFTED_ACTION_BUTTON_ID = 19;

            final int count = mPreferences.getInt(TOOLBAR_ACTION_BUTTON_PREFERENCES_NAME, 0);
            if (count > 0) {
                for (int i = 0; i < count; i++) {
                    try {
                        int actionButtonId = mPreferences.getInt(TOOLBAR_ACTION_BUTTON_PREFERENCE + i, 0);
                        if (actionButtonId >= FIRST_SHIFTED_ACTION_BUTTON_ID) {
                            editor.putInt(TOOLBAR_ACTION_BUTTON_PREFERENCE + i, actionButtonId + 1);
                        }
                    } catch (ClassCastException ex) {
                        // value is not stored as an integer, leave it unchanged
                    }
                }
                editor.commit();
            }
        }

        if (oldVersionCode < 177 && mPreferences.contains(SETTINGS_TRACK_RECORDING_PROFILES_COUNT)) {
            int oldProfilesCount = mPreferences.getInt(SETTINGS_TRACK_RECORDING_PROFILES_COUNT, 0);
            if (oldProfilesCount > 0) {
                for (int i = 0; i < oldProfilesCount; i++) {
                    String profileStringJSON = mPreferences.getString(SETTINGS_TRACK_RECORDING_PROFILE + i, null);
                    if (profileStringJSON != null) {
                        Type profileType = new TypeToken<TrackRecordingProfile>(){}.getType();
                        TrackRecordingProfile profile = gson.fromJson(profileStringJSON, profileType);
                        // Sets mAutoExportSetDefaultTrackName to false for every stored profile.
                        profile.mAutoExportSetDefaultTrackName = false;
                        profileStringJSON = gson.toJson(profile);

                        SharedPreferences.Editor profileEditor = mPreferences.edit();
                        profileEditor.putString(SETTINGS_TRACK_RECORDING_PROFILE + i, profileStringJSON);
                        profileEditor.commit();
                    }
                }
            }
        }

        if (oldVersionCode < 197 && mPreferences.contains(SETTINGS_TRACK_RECORDING_PROFILES_COUNT)) {
            int oldProfilesCount = mPreferences.getInt(SETTINGS_TRACK_RECORDING_PROFILES_COUNT, 0);
            if (oldProfilesCount > 0) {
                for (int i = 0; i < oldProfilesCount; i++) {
                    String profileStringJSON = mPreferences.getString(SETTINGS_TRACK_RECORDING_PROFILE + i, null);
                    if (profileStringJSON != null) {
                        Type profileType = new TypeToken<TrackRecordingProfile>(){}.getType();
                        TrackRecordingProfile profile = gson.fromJson(profileStringJSON, profileType);
                        // Gives every stored profile a speed threshold of 0.2f, the value the
                        // default profiles are created with, replacing any earlier threshold.
                        profile.mSpeedThreshold = 0.2f;
                        profileStringJSON = gson.toJson(profile);

                        SharedPreferences.Editor profileEditor = mPreferences.edit();
                        profileEditor.putString(SETTINGS_TRACK_RECORDING_PROFILE + i, profileStringJSON);
                        profileEditor.commit();
                    }
                }
            }
        }

        // the Street style has been added, shift IDs of the following styles
        if (oldVersionCode < 219) {
            // Because Street is inserted, a stored style ID of 4, 5 or 6 becomes 5, 6 or 7. IDs
            // outside that range are left unchanged.
            if (mPreferences.contains(SETTINGS_MAP_OFFLINE_MAP_STYLE_ID)) {
                int oldOsmdroidStyleId = mPreferences.getInt(SETTINGS_MAP_OFFLINE_MAP_STYLE_ID, OFFLINE_MAP_WALKABOUT_ID);
                if (oldOsmdroidStyleId > 3 && oldOsmdroidStyleId < 7) {
                    int newStyleId = (oldOsmdroidStyleId + 1 < 7) ? (oldOsmdroidStyleId + 1) : 7;
                    editor.putInt(SETTINGS_MAP_OFFLINE_MAP_STYLE_ID, newStyleId);
                    editor.commit();
                }
            }

            // Raises the stored count by one and shifts list entries with IDs 4 to 6 up by one. It
            // then writes a new Street style with ID 5 at index old count. Example: a count of 7
            // leaves entries 0 to 6 under their keys and adds Street under index 7, with count 8.
            // The count and the Street entry go through the shared editor and share the commit at
            // the end, while each shifted entry is committed on its own.
            if (mPreferences.contains(SETTINGS_MAP_OFFLINE_MAP_STYLES_COUNT)) {
                int oldProfilesCount = mPreferences.getInt(SETTINGS_MAP_OFFLINE_MAP_STYLES_COUNT, DEFAULT_OFFLINE_MAP_STYLES_COUNT - 1);
                // add one more because a new style is added
                editor.putInt(SETTINGS_MAP_OFFLINE_MAP_STYLES_COUNT, oldProfilesCount + 1);
                if (oldProfilesCount > 0) {
                    for (int i = 0; i < oldProfilesCount; i++) {
                        String offlineMapStylesStringJSON = mPreferences.getString(SETTINGS_MAP_OFFLINE_MAP_STYLE + i, null);
                        if (offlineMapStylesStringJSON != null) {
                            Type offlineMapStylesType = new TypeToken<OfflineMapStyle>(){}.getType();
                            OfflineMapStyle offlineMapStyle = gson.fromJson(offlineMapStylesStringJSON, offlineMapStylesType);
                            if (offlineMapStyle.getId() > 3 && offlineMapStyle.getId() < 7) {
                                offlineMapStyle.setId(offlineMapStyle.getId() + 1);

                                offlineMapStylesStringJSON = gson.toJson(offlineMapStyle);

                                SharedPreferences.Editor styleEditor = mPreferences.edit();
                                styleEditor.putString(SETTINGS_MAP_OFFLINE_MAP_STYLE + i, offlineMapStylesStringJSON);
                                styleEditor.commit();
                            }
                        }
                    }
                }
                // add the Street element to the end of list
                final OfflineMapStyle streetOfflineMapStyle = new OfflineMapStyle(5, OfflineMapStyleType.STREET);
                String streetOfflineMapStylesStringJSON = gson.toJson(streetOfflineMapStyle);

                editor.putString(SETTINGS_MAP_OFFLINE_MAP_STYLE + oldProfilesCount, streetOfflineMapStylesStringJSON);
                editor.commit();
            }
        }

        // the Raster style has been added, shift IDs of the following styles
        if (oldVersionCode < 223) {
            // Because Raster is inserted, a stored style ID from 3 to 7 becomes 4 to 8. Other IDs
            // are left unchanged.
            if (mPreferences.contains(SETTINGS_MAP_OFFLINE_MAP_STYLE_ID)) {
                int oldOsmdroidStyleId = mPreferences.getInt(SETTINGS_MAP_OFFLINE_MAP_STYLE_ID, OFFLINE_MAP_WALKABOUT_ID);
                if (oldOsmdroidStyleId > 2 && oldOsmdroidStyleId < 8) {
                    int newStyleId = (oldOsmdroidStyleId + 1 < 8) ? (oldOsmdroidStyleId + 1) : 8;
                    editor.putInt(SETTINGS_MAP_OFFLINE_MAP_STYLE_ID, newStyleId);
                    editor.commit();
                }
            }

            // Follows the same scheme as the Street step: the count goes up by one, entries with
            // IDs 3 to 7 shift, and a Raster style with ID 3 is added at index old count. After
            // both steps, a stored count of 7 has become 9, equal to
            // DEFAULT_OFFLINE_MAP_STYLES_COUNT.
            if (mPreferences.contains(SETTINGS_MAP_OFFLINE_MAP_STYLES_COUNT)) {
                int oldProfilesCount = mPreferences.getInt(SETTINGS_MAP_OFFLINE_MAP_STYLES_COUNT, DEFAULT_OFFLINE_MAP_STYLES_COUNT - 1);
                // add one more because a new style is added
                editor.putInt(SETTINGS_MAP_OFFLINE_MAP_STYLES_COUNT, oldProfilesCount + 1);
                if (oldProfilesCount > 0) {
                    for (int i = 0; i < oldProfilesCount; i++) {
                        String offlineMapStylesStringJSON = mPreferences.getString(SETTINGS_MAP_OFFLINE_MAP_STYLE + i, null);
                        if (offlineMapStylesStringJSON != null) {
                            Type offlineMapStylesType = new TypeToken<OfflineMapStyle>(){}.getType();
                            OfflineMapStyle offlineMapStyle = gson.fromJson(offlineMapStylesStringJSON, offlineMapStylesType);
                            if (offlineMapStyle.getId() > 2 && offlineMapStyle.getId() < 8) {
                                offlineMapStyle.setId(offlineMapStyle.getId() + 1);

                                offlineMapStylesStringJSON = gson.toJson(offlineMapStyle);

                                SharedPreferences.Editor styleEditor = mPreferences.edit();
                                styleEditor.putString(SETTINGS_MAP_OFFLINE_MAP_STYLE + i, offlineMapStylesStringJSON);
                                styleEditor.commit();
                            }
                        }
                    }
                }
                // add the Raster element to the end of list
                final OfflineMapStyle rasterOfflineMapStyle = new OfflineMapStyle(3, OfflineMapStyleType.RASTER);
                String rasterOfflineMapStylesStringJSON = gson.toJson(rasterOfflineMapStyle);

                editor.putString(SETTINGS_MAP_OFFLINE_MAP_STYLE + oldProfilesCount, rasterOfflineMapStylesStringJSON);
                editor.commit();
            }
        }

        // replaces a missing raster path with an empty one
        if (oldVersionCode < 239 && mPreferences.contains(SETTINGS_MAP_OFFLINE_MAP_STYLES_COUNT)) {
            // Gives any style with a null raster path an empty string. Unlike the ID shifts, this
            // step re-encodes and commits every style, even when nothing changed.
            int oldMapStylesCount = mPreferences.getInt(SETTINGS_MAP_OFFLINE_MAP_STYLES_COUNT, DEFAULT_OFFLINE_MAP_STYLES_COUNT - 1);
            if (oldMapStylesCount > 0) {
                for (int i = 0; i < oldMapStylesCount; i++) {
                    String mapStyleStringJSON = mPreferences.getString(SETTINGS_MAP_OFFLINE_MAP_STYLE + i, null);
                    if (mapStyleStringJSON != null) {
                        Type offlineMapStylesType = new TypeToken<OfflineMapStyle>(){}.getType();
                        OfflineMapStyle mapStyle = gson.fromJson(mapStyleStringJSON, offlineMapStylesType);
                        if (mapStyle.mRasterPath == null) {
                            mapStyle.mRasterPath = "";
                        }
                        mapStyleStringJSON = gson.toJson(mapStyle);

                        SharedPreferences.Editor styleEditor = mPreferences.edit();
                        styleEditor.putString(SETTINGS_MAP_OFFLINE_MAP_STYLE + i, mapStyleStringJSON);
                        styleEditor.commit();
                    }
                }
            }
        }

        // Toolbar buttons may be stored as action name strings or as integer IDs, and the string
        // form is tried first. The name is looked up in ACTION_ID_STRINGS. If its index is 15 or
        // more, it is replaced by the name one position later, or by an empty string when that
        // position is past the end of the array. An unknown name gives index -1 and is left alone.
        if (oldVersionCode < 240) {
            final String TOOLBAR_ACTION_BUTTON_PREFERENCE = "SETTINGS_USER_INTERFACE_TOOLBAR_ACTION_BUTTON";
            final String TOOLBAR_ACTION_BUTTON_PREFERENCES_NAME = "SETTINGS_USER_INTERFACE_TOOLBAR_ACTION_BUTTONS_COUNT";
            final int FIRST_SHIFTED_ACTION_BUTTON_ID = 15;

            final int count = mPreferences.getInt(TOOLBAR_ACTION_BUTTON_PREFERENCES_NAME, 0);
            if (count > 0) {
                for (int i = 0; i < count; i++) {
                    try {
                        // action button stored by its string ID
                        String actionButtonName = mPreferences.getString(TOOLBAR_ACTION_BUTTON_PREFERENCE + i, "");
                        int actionButtonIndex = -1;
                        for (int j = 0; j < ToolbarActionButtonBase.ACTION_ID_STRINGS.length; j++) {
                            if (ToolbarActionButtonBase.ACTION_ID_STRINGS[j].equals(actionButtonName)) {
                                actionButtonIndex = j;
                                break;
                            }
                        }
                        // Example: a name found at index 15 is rewritten to the name at index 16,
                        // and the last name in the array becomes an empty string.
                        if (actionButtonIndex >= FIRST_SHIFTED_ACTION_BUTTON_ID) {
                            actionButtonIndex++;
                            actionButtonName = (actionButtonIndex > -1 && actionButtonIndex < ToolbarActionButtonBase.ACTION_ID_STRINGS.length) ? ToolbarActionButtonBase.ACTION_ID_STRINGS[actionButtonIndex] : "";

                            editor.putString(TOOLBAR_ACTION_BUTTON_PREFERENCE + i, actionButtonName);
                        }
                    } catch (ClassCastException ex) {
                        // action button stored by its integer ID
                        int actionButtonId = mPreferences.getInt(TOOLBAR_ACTION_BUTTON_PREFERENCE + i, -1);
                        if (actionButtonId >= FIRST_SHIFTED_ACTION_BUTTON_ID) {
                            editor.putInt(TOOLBAR_ACTION_BUTTON_PREFERENCE + i, actionButtonId + 1);
                        }
                    }
                }
                editor.commit();
            }
        }

        // If a file with this fixed name exists in the recorded_tracks_files cache directory, it
        // is copied into the recorded track files directory. The cached copy is left where it is.
        if (oldVersionCode < 259) {
            // copies a previously downloaded recorded track file from the cache dir to the recorded track files dir
            final String downloadedSharedRecordedTrack = "2a9f749cd7bca08d65290cb33b3c20cea28aa92c5331f8f47a7655d9673998e3";
            final String cacheDirBase = DiskCacheBase.getCacheDirBase(MainApplication.getAppContext(), "recorded_tracks_files");
            File downloadedFile = new File(cacheDirBase, downloadedSharedRecordedTrack);
            if (downloadedFile.exists()) {
                File currentFile = new File(FileSystemBase.getRecordedTrackFilesDir(
                        MainApplication.getAppContext()),downloadedFile.getName());
                FileSystem.copyFile(downloadedFile, currentFile);
            }
        }

        // Resets a stored TMS provider ID to 0. The key is written only when it already exists, so
        // no key is created for installs that never had one.
        if (oldVersionCode < 279 && mPreferences.contains("SETTINGS_MAP_TMS_PROVIDER_ID")) {
            editor.putInt("SETTINGS_MAP_TMS_PROVIDER_ID", 0);
            editor.commit();
        }

        // Lets each stored style migrate its own fields through OfflineMapStyle.fixOldSettings,
        // then writes every style back under its index key.
        if (oldVersionCode < 281 && mPreferences.contains(SETTINGS_MAP_OFFLINE_MAP_STYLES_COUNT)) {
            int oldMapStylesCount = mPreferences.getInt(SETTINGS_MAP_OFFLINE_MAP_STYLES_COUNT, DEFAULT_OFFLINE_MAP_STYLES_COUNT - 1);
            if (oldMapStylesCount > 0) {
                for (int i = 0; i < oldMapStylesCount; i++) {
                    String mapStyleStringJSON = mPreferences.getString(SETTINGS_MAP_OFFLINE_MAP_STYLE + i, null);
                    if (mapStyleStringJSON != null) {
                        Type offlineMapStylesType = new TypeToken<OfflineMapStyle>(){}.getType();
                        OfflineMapStyle mapStyle = gson.fromJson(mapStyleStringJSON, offlineMapStylesType);
                        mapStyle.fixOldSettings();
                        mapStyleStringJSON = gson.toJson(mapStyle);

                        SharedPreferences.Editor styleEditor = mPreferences.edit();
                        styleEditor.putString(SETTINGS_MAP_OFFLINE_MAP_STYLE + i, mapStyleStringJSON);
                        styleEditor.commit();
                    }
                }
            }
        }

        // Moves integer toolbar button IDs of 21 and above up by one; entries stored as strings
        // throw ClassCastException and stay unchanged.
        if (oldVersionCode < 322) {
            final String TOOLBAR_ACTION_BUTTON_PREFERENCE = "SETTINGS_USER_INTERFACE_TOOLBAR_ACTION_BUTTON";
            final String TOOLBAR_ACTION_BUTTON_PREFERENCES_NAME = "SETTINGS_USER_INTERFACE_TOOLBAR_ACTION_BUTTONS_COUNT";
            final int FIRST_SHIFTED_ACTION_BUTTON_ID = 21;

            final int count = mPreferences.getInt(TOOLBAR_ACTION_BUTTON_PREFERENCES_NAME, 0);
            if (count > 0) {
                for (int i = 0; i < count; i++) {
                    try {
                        int actionButtonId = mPreferences.getInt(TOOLBAR_ACTION_BUTTON_PREFERENCE + i, 0);
                        if (actionButtonId >= FIRST_SHIFTED_ACTION_BUTTON_ID) {
                            editor.putInt(TOOLBAR_ACTION_BUTTON_PREFERENCE + i, actionButtonId + 1);
                        }
                    } catch (ClassCastException ex) {
                        // value is not stored as an integer, leave it unchanged
                    }
                }
                editor.commit();
            }
        }

        // Turns the Kalman filter off and sets its location provider to GPS for every stored
        // profile, the provider the default profiles are created with.
        if (oldVersionCode < 365 && mPreferences.contains(SETTINGS_TRACK_RECORDING_PROFILES_COUNT)) {
            int oldProfilesCount = mPreferences.getInt(SETTINGS_TRACK_RECORDING_PROFILES_COUNT, 0);
            if (oldProfilesCount > 0) {
                for (int i = 0; i < oldProfilesCount; i++) {
                    String profileStringJSON = mPreferences.getString(SETTINGS_TRACK_RECORDING_PROFILE + i, null);
                    if (profileStringJSON != null) {
                        Type profileType = new TypeToken<TrackRecordingProfile>(){}.getType();
                        TrackRecordingProfile profile = gson.fromJson(profileStringJSON, profileType);
                        profile.mKalmanFilter = false;
                        profile.mKalmanFilterLocationProvider = KalmanFilterLocationProvider.GPS;
                        profileStringJSON = gson.toJson(profile);

                        SharedPreferences.Editor profileEditor = mPreferences.edit();
                        profileEditor.putString(SETTINGS_TRACK_RECORDING_PROFILE + i, profileStringJSON);
                        profileEditor.commit();
                    }
                }
            }
        }
    }
}
