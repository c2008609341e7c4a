/*
 * Holds the app's user settings in one instance that getInstance creates on first use. On creation
 * it fills the fields with defaults, overwrites them from the default shared preferences through
 * loadSettings, and counts the launch. Screens read and change the public fields directly and
 * persist them with saveSettings. saveSettings writes each value under a key that starts with
 * SETTINGS_: lists become a count key plus numbered keys, and maps and provider objects become
 * Gson JSON strings. That shared prefix lets reset, export and import pick the settings keys out
 * of the rest of the same preferences. Around the storage sit helpers built on the settings: theme
 * colours, language names and flags, map provider choice lists, track colours and gradients, and
 * the waypoint icon picker round trip.
 */
package com.velsarel.android.app.gpxviewer.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.text.SpannableString;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.velsarel.android.app.gpxviewer.BuildConfig;
import com.velsarel.android.app.gpxviewer.MainApplication;
import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.enumeration.AppTheme;
import com.velsarel.android.app.gpxviewer.enumeration.CoordinateType;
import com.velsarel.android.app.gpxviewer.enumeration.CoordinateTypeLatLngFormat;
import com.velsarel.android.app.gpxviewer.enumeration.DistanceUnits;
import com.velsarel.android.app.gpxviewer.enumeration.ElevationChangeUnits;
import com.velsarel.android.app.gpxviewer.enumeration.ElevationUnits;
import com.velsarel.android.app.gpxviewer.enumeration.FileBrowserFilterType;
import com.velsarel.android.app.gpxviewer.enumeration.FileBrowserSortType;
import com.velsarel.android.app.gpxviewer.enumeration.OrientationLock;
import com.velsarel.android.app.gpxviewer.enumeration.PrecipitationUnits;
import com.velsarel.android.app.gpxviewer.enumeration.SpeedUnits;
import com.velsarel.android.app.gpxviewer.enumeration.TMSMapType;
import com.velsarel.android.app.gpxviewer.enumeration.TemperatureUnits;
import com.velsarel.android.app.gpxviewer.enumeration.ThemeType;
import com.velsarel.android.app.gpxviewer.enumeration.TimeZoneType;
import com.velsarel.android.app.gpxviewer.enumeration.TrackColorType;
import com.velsarel.android.app.gpxviewer.enumeration.TrackGraphXAxis;
import com.velsarel.android.app.gpxviewer.enumeration.TrackLineDataGradientMode;
import com.velsarel.android.app.gpxviewer.fragment.FileBrowserFragment;
import com.velsarel.android.app.gpxviewer.fragment.LibraryMarkerIconsFragment;
import com.velsarel.android.app.gpxviewer.fragment.LinkedImagesFragment;
import com.velsarel.android.app.gpxviewer.model.CustomTMSProvider;
import com.velsarel.android.app.gpxviewer.model.OpenWeatherMapProvider;
import com.velsarel.android.app.gpxviewer.model.TMSProvider;
import com.velsarel.android.app.gpxviewer.model.Track;
import com.velsarel.android.app.gpxviewer.model.TracksFile;
import com.velsarel.android.app.gpxviewer.model.WMSProvider;
import com.velsarel.android.app.gpxviewer.model.Waypoint;
import com.velsarel.android.app.gpxviewer.model.ToolbarActionButtonBase;
import com.velsarel.android.app.gpxviewer.util.FileSystem;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The app settings singleton. Fields hold the in-memory values that the screens read and write
 * directly; loadSettings and saveSettings map them to keys of the default shared preferences, next
 * to the keys of {@link AppBaseSettings}.
 */
public class AppSettings extends AppBaseSettings {

    /**
     * Locale of the values the app formats and parses itself (decimal point, lower-case keys), so
     * they do not depend on the user's language.
     */
    public static final Locale LOCALE = Locale.US;

    /**
     * A fixed path for the top of the file system, independent of where the device mounts its
     * shared storage.
     */
    public static final String ROOT_DIR = "/";
    /**
     * Evaluated once, when the class loads. Environment.getExternalStorageDirectory gives the
     * primary shared storage, and setDefaultDirs builds the app folders below this path, so the
     * value must be valid before any directory default is set.
     */
    public static final String EXTERNAL_STORAGE_DIR = Environment.getExternalStorageDirectory().getAbsolutePath();

    /**
     * Placeholders of the tracks and screenshots directories until the real ones are set, after
     * the first storage permission grant (see {@link #setDefaultDirs(boolean)}).
     */
    public static final String DEFAULT_TRACKS_DIR = "/DEFAULT_TRACKS_DIR";
    public static final String DEFAULT_SCREENSHOTS_DIR = "/DEFAULT_SCREENSHOTS_DIR";

    /**
     * Assembled at compile time from BuildConfig: the app name and version name, then the platform
     * and the application ID in parentheses. A new release changes it without any code edit.
     */
    public static final String HTTP_USER_AGENT = "GPXViewer/" + BuildConfig.VERSION_NAME + " (Android; " + BuildConfig.APPLICATION_ID + ")";

    /**
     * Colour names accepted by color_marker(...) waypoint icons, lower case.
     */
    public static final Map<String, Integer> DEFAULT_COLOR_NAMES = new HashMap<>();

    static {
        // Keys are all lower case, so a caller must lowercase a name before the lookup or "Red"
        // will not be found. Spelling variants (gray and grey, darkgray and darkgrey) and synonyms
        // (aqua and cyan, fuchsia and magenta) map to the same value, so either spelling in a file
        // gives the same icon colour.
        DEFAULT_COLOR_NAMES.put("black", Color.BLACK);
        DEFAULT_COLOR_NAMES.put("darkgray", Color.DKGRAY);
        DEFAULT_COLOR_NAMES.put("darkgrey", Color.DKGRAY);
        DEFAULT_COLOR_NAMES.put("gray", Color.GRAY);
        DEFAULT_COLOR_NAMES.put("grey", Color.GRAY);
        DEFAULT_COLOR_NAMES.put("lightgray", Color.LTGRAY);
        DEFAULT_COLOR_NAMES.put("lightgrey", Color.LTGRAY);
        DEFAULT_COLOR_NAMES.put("white", Color.WHITE);
        DEFAULT_COLOR_NAMES.put("red", Color.RED);
        DEFAULT_COLOR_NAMES.put("green", Color.GREEN);
        DEFAULT_COLOR_NAMES.put("blue", Color.BLUE);
        DEFAULT_COLOR_NAMES.put("yellow", Color.YELLOW);
        DEFAULT_COLOR_NAMES.put("cyan", Color.CYAN);
        DEFAULT_COLOR_NAMES.put("aqua", Color.CYAN);
        DEFAULT_COLOR_NAMES.put("magenta", Color.MAGENTA);
        DEFAULT_COLOR_NAMES.put("fuchsia", Color.MAGENTA);
        // From here on the values are literal ARGB ints with a full alpha byte 0xFF, not
        // android.graphics.Color constants; lime is 0xFF00FF00, the same value as Color.GREEN
        // above.
        DEFAULT_COLOR_NAMES.put("lime", 0xFF00FF00);
        DEFAULT_COLOR_NAMES.put("maroon", 0xFF800000);
        DEFAULT_COLOR_NAMES.put("navy", 0xFF000080);
        DEFAULT_COLOR_NAMES.put("olive", 0xFF808000);
        DEFAULT_COLOR_NAMES.put("purple", 0xFF800080);
        DEFAULT_COLOR_NAMES.put("silver", 0xFFC0C0C0);
        DEFAULT_COLOR_NAMES.put("teal", 0xFF008080);
        DEFAULT_COLOR_NAMES.put("orange", 0xFFFFA500);
        DEFAULT_COLOR_NAMES.put("brown", 0xFFA52A2A);
        DEFAULT_COLOR_NAMES.put("pink", 0xFFFFC0CB);
    }

    /**
     * Default colors quickly added by a user to tracks and routes.
     */
    public static final int[] DEFAULT_TRACK_COLORS = {
            0xDD1565C0,
            0xDDD32F2F,
            0xDD388E3C,
            0xDD7B1FA2,
            0xDDF57C00,
            0xDD00897B,
            0xDDC2185B,
            0xDD5D4037
    };

    /**
     * Built-in online maps. The ID is the index into R.array.tms_providers_names and
     * tms_providers_descs. The provider without URLs is Google Maps itself.
     */
    public static final int TMS_PROVIDER_GOOGLE_MAPS_ID = 0;
    /**
     * The IDs run from 0 without gaps and follow the order of TMS_PROVIDERS. A new built-in map
     * needs the next free ID, a matching entry in both string arrays and an entry in
     * TMS_PROVIDERS; a custom map sharing one of these IDs would be hidden, because getTMSProvider
     * returns the first match and built-in maps come first.
     */
    public static final int TMS_PROVIDER_OPENSTREETMAP_ID = 1;
    public static final int TMS_PROVIDER_OPENTOPOMAP_ID = 2;
    public static final int TMS_PROVIDER_CYCLOSM_ID = 3;
    public static final int TMS_PROVIDER_ESRI_WORLD_IMAGERY_ID = 4;

    private static final String OSM_ATTRIBUTION = "\u00A9 OpenStreetMap contributors";

    /**
     * Built while the class initializes, so getGoogleMapsLightMaps runs at that time. The tile
     * URLs are templates with {z}, {x} and {y} placeholders; some maps list several mirror hosts
     * (a, b, c) for one map. The Esri template puts {y} before {x}, the order that server's path
     * uses. The boolean arrays are the light-map flags: one per TMSMapType for Google Maps, and a
     * single flag elsewhere, false only for the imagery map, which is dark like the Google
     * satellite map.
     */
    public static final TMSProvider[] TMS_PROVIDERS = {
            new TMSProvider(TMS_PROVIDER_GOOGLE_MAPS_ID, null, null, null, getGoogleMapsLightMaps(), true,
                    null, 0, null, 21, false, null, null, null),
            new TMSProvider(TMS_PROVIDER_OPENSTREETMAP_ID,
                    new String[] {"https://tile.openstreetmap.org/{z}/{x}/{y}.png"}, null, null, new boolean[] {true}, true,
                    new SpannableString(OSM_ATTRIBUTION), 0, new String[] {"https://www.openstreetmap.org/copyright"},
                    19, false, null, null, null),
            new TMSProvider(TMS_PROVIDER_OPENTOPOMAP_ID,
                    new String[] {"https://a.tile.opentopomap.org/{z}/{x}/{y}.png", "https://b.tile.opentopomap.org/{z}/{x}/{y}.png",
                            "https://c.tile.opentopomap.org/{z}/{x}/{y}.png"}, null, null, new boolean[] {true}, true,
                    new SpannableString(OSM_ATTRIBUTION + ", SRTM | \u00A9 OpenTopoMap (CC-BY-SA)"), 0,
                    new String[] {"https://www.openstreetmap.org/copyright", "https://opentopomap.org"},
                    17, false, null, null, null),
            new TMSProvider(TMS_PROVIDER_CYCLOSM_ID,
                    new String[] {"https://a.tile-cyclosm.openstreetmap.fr/cyclosm/{z}/{x}/{y}.png",
                            "https://b.tile-cyclosm.openstreetmap.fr/cyclosm/{z}/{x}/{y}.png",
                            "https://c.tile-cyclosm.openstreetmap.fr/cyclosm/{z}/{x}/{y}.png"}, null, null, new boolean[] {true}, true,
                    new SpannableString(OSM_ATTRIBUTION + " | CyclOSM"), 0,
                    new String[] {"https://www.openstreetmap.org/copyright", "https://www.cyclosm.org"},
                    20, false, null, null, null),
            new TMSProvider(TMS_PROVIDER_ESRI_WORLD_IMAGERY_ID,
                    new String[] {"https://server.arcgisonline.com/ArcGIS/rest/services/World_Imagery/MapServer/tile/{z}/{y}/{x}"},
                    null, null, new boolean[] {false}, true,
                    new SpannableString("\u00A9 Esri, Maxar, Earthstar Geographics"), 0, null,
                    19, false, null, null, null)
    };

    /**
     * OpenWeatherMap layers, indexed by {@link #mOpenWeatherMapProviderId}; their names are
     * R.array.openweathermap_layers in the same order. The tile server asks for an API key
     * (appid), which the app does not hold.
     */
    public static final OpenWeatherMapProvider[] OPENWEATHERMAP_PROVIDERS = {
            new OpenWeatherMapProvider(new String[] {"https://tile.openweathermap.org/map/clouds_new/{z}/{x}/{y}.png"}, 70),
            new OpenWeatherMapProvider(new String[] {"https://tile.openweathermap.org/map/precipitation_new/{z}/{x}/{y}.png"}, 70),
            new OpenWeatherMapProvider(new String[] {"https://tile.openweathermap.org/map/pressure_new/{z}/{x}/{y}.png"}, 60),
            new OpenWeatherMapProvider(new String[] {"https://tile.openweathermap.org/map/wind_new/{z}/{x}/{y}.png"}, 60),
            new OpenWeatherMapProvider(new String[] {"https://tile.openweathermap.org/map/temp_new/{z}/{x}/{y}.png"}, 60)
    };

    /**
     * In-app products that unlock the OpenWeatherMap layers, parallel to
     * {@link #OPENWEATHERMAP_PROVIDERS}; null for a free layer.
     */
    private static final String[] OPENWEATHERMAP_PROVIDERS_SKUS = {null, null, null, null, null};

    /**
     * Lower and upper bounds of the fixed gradient scale of each track data type, indexed by the
     * Track.DATA_* constants, in the base units (m, m/s, degrees, m/s per second, rpm, bpm, W,
     * degrees Celsius).
     */
    private static final float[] TRACK_DATA_COLOR_MIN = {0.0f, 0.0f, -30.0f, -2.0f, 0.0f, 60.0f, 0.0f, -20.0f};
    /**
     * Both arrays need one entry per track data type, in the same order as TRACK_DATA_COLOR_MIN.
     * getTrackDataColorSlice divides each span by the gradient colour count; e.g. speed (index 1)
     * spans 0 to 20 m/s, so with 10 colours each colour covers 2 m/s.
     */
    private static final float[] TRACK_DATA_COLOR_MAX = {3000.0f, 20.0f, 30.0f, 2.0f, 120.0f, 200.0f, 500.0f, 40.0f};

    /**
     * Keys of the waypoint icon picker arguments, echoed back by the pickers to
     * {@link #setWaypointIcon(ArrayList, Bundle, OnSuccessWaypointListener)}.
     */
    private static final String ARG_WAYPOINT_ICON_NAME = "ARG_WAYPOINT_ICON_NAME";
    /**
     * Both keys travel in the Bundle given to the picker fragment. setWaypointIcon reads the name
     * to find the target and the boolean to choose between a symbol and a single waypoint, so the
     * two methods must agree on these keys.
     */
    private static final String ARG_WAYPOINT_ICON_SET_SYMBOL = "ARG_WAYPOINT_ICON_SET_SYMBOL";

    /**
     * Every settings key below starts with this prefix. getSettingsKeys relies on it to tell
     * settings apart from other entries of the same preferences, so a new key without it would be
     * neither reset, exported nor imported.
     */
    private static final String SETTINGS_PREFIX = "SETTINGS_";
    /**
     * Holds the BuildConfig.VERSION_CODE of the last save. loadSettings compares it with the
     * running version to decide on the migration of older settings; a missing key reads as -1 and
     * counts as older.
     */
    private static final String SETTINGS_VERSION_CODE = "SETTINGS_VERSION_CODE";
    /**
     * Incremented in memory once per process by getInstance; the new count reaches storage only
     * with the next saveSettings.
     */
    private static final String SETTINGS_APPLICATION_LAUNCH_COUNT = "SETTINGS_APPLICATION_LAUNCH_COUNT";
    private static final String SETTINGS_USER_INTERFACE_LANGUAGE = "SETTINGS_USER_INTERFACE_LANGUAGE";
    private static final String SETTINGS_USER_INTERFACE_THEME = "SETTINGS_USER_INTERFACE_THEME";
    private static final String SETTINGS_USER_INTERFACE_KEEP_SCREEN_ON = "SETTINGS_USER_INTERFACE_KEEP_SCREEN_ON";
    private static final String SETTINGS_USER_INTERFACE_DISABLE_SCREEN_LOCK = "SETTINGS_USER_INTERFACE_DISABLE_SCREEN_LOCK";
    private static final String SETTINGS_USER_INTERFACE_SHOW_IN_FULLSCREEN = "SETTINGS_USER_INTERFACE_SHOW_IN_FULLSCREEN";
    private static final String SETTINGS_USER_INTERFACE_ORIENTATION_LOCK = "SETTINGS_USER_INTERFACE_ORIENTATION_LOCK";
    private static final String SETTINGS_USER_INTERFACE_SHOW_MAP_BUTTONS = "SETTINGS_USER_INTERFACE_SHOW_MAP_BUTTONS";
    private static final String SETTINGS_USER_INTERFACE_ENABLE_MAP_GESTURES = "SETTINGS_USER_INTERFACE_ENABLE_MAP_GESTURES";
    private static final String SETTINGS_USER_INTERFACE_SHOW_ONLINE_MAP_BIGGER_LOCATION_ICON = "SETTINGS_USER_INTERFACE_SHOW_ONLINE_MAP_BIGGER_LOCATION_ICON";
    private static final String SETTINGS_USER_INTERFACE_SHOW_COORDINATES = "SETTINGS_USER_INTERFACE_SHOW_COORDINATES";
    private static final String SETTINGS_USER_INTERFACE_SHOW_CROSSHAIRS = "SETTINGS_USER_INTERFACE_SHOW_CROSSHAIRS";
    private static final String SETTINGS_USER_INTERFACE_SHOW_SCALE_BAR = "SETTINGS_USER_INTERFACE_SHOW_SCALE_BAR";
    private static final String SETTINGS_USER_INTERFACE_SHOW_FOLLOW_GPS_BUTTON = "SETTINGS_USER_INTERFACE_SHOW_FOLLOW_GPS_BUTTON";
    private static final String SETTINGS_USER_INTERFACE_VOLUME_BUTTONS_AS_ZOOM = "SETTINGS_USER_INTERFACE_VOLUME_BUTTONS_AS_ZOOM";
    private static final String SETTINGS_USER_INTERFACE_MAX_SPEED_ON_SPEEDOMETER = "SETTINGS_USER_INTERFACE_MAX_SPEED_ON_SPEEDOMETER";
    private static final String SETTINGS_USER_INTERFACE_MOVE_TO_TRACKS_WAYPOINTS_ON_STARTUP = "SETTINGS_USER_INTERFACE_MOVE_TO_TRACKS_WAYPOINTS_ON_STARTUP";
    private static final String SETTINGS_USER_INTERFACE_SHOW_CLOSE_CONFIRMATION = "SETTINGS_USER_INTERFACE_SHOW_CLOSE_CONFIRMATION";
    private static final String SETTINGS_USER_INTERFACE_SHOW_TOOLBAR = "SETTINGS_USER_INTERFACE_SHOW_TOOLBAR";
    private static final String SETTINGS_USER_INTERFACE_SHOW_TRACK_NAME = "SETTINGS_USER_INTERFACE_SHOW_TRACK_NAME";
    /**
     * Key names fixed by {@link AppBaseSettings#fixOldSettingsBase(int)}, which migrates them.
     */
    private static final String SETTINGS_USER_INTERFACE_TOOLBAR_ACTION_BUTTON = "SETTINGS_USER_INTERFACE_TOOLBAR_ACTION_BUTTON";
    /**
     * The buttons are stored under the numbered keys
     * SETTINGS_USER_INTERFACE_TOOLBAR_ACTION_BUTTON0, ...1 and so on, and this count says how many
     * of them loadSettings reads back. Numbered keys beyond the count, left by a longer earlier
     * list, are never read.
     */
    private static final String SETTINGS_USER_INTERFACE_TOOLBAR_ACTION_BUTTONS_COUNT = "SETTINGS_USER_INTERFACE_TOOLBAR_ACTION_BUTTONS_COUNT";
    private static final String SETTINGS_FILE_BROWSER_USE_EXTERNAL_BROWSER = "SETTINGS_FILE_BROWSER_USE_EXTERNAL_BROWSER";
    private static final String SETTINGS_FILE_BROWSER_LOAD_LAST_OPENED_FILES = "SETTINGS_FILE_BROWSER_LOAD_LAST_OPENED_FILES";
    private static final String SETTINGS_FILE_BROWSER_RECURSIVE_COUNTING = "SETTINGS_FILE_BROWSER_RECURSIVE_COUNTING";
    private static final String SETTINGS_FILE_BROWSER_OPEN_LAST_DIRECTORY = "SETTINGS_FILE_BROWSER_OPEN_LAST_DIRECTORY";
    private static final String SETTINGS_FILE_BROWSER_SHOW_SELECTED_FILES_COUNT = "SETTINGS_FILE_BROWSER_SHOW_SELECTED_FILES_COUNT";
    /**
     * Stores the path as plain text; before the real directories are set it holds the
     * DEFAULT_TRACKS_DIR placeholder, which loads back unchanged.
     */
    private static final String SETTINGS_FILE_BROWSER_TRACKS_DIR = "SETTINGS_FILE_BROWSER_TRACKS_DIR";
    private static final String SETTINGS_FILE_BROWSER_SCREENSHOTS_DIR = "SETTINGS_FILE_BROWSER_SCREENSHOTS_DIR";
    private static final String SETTINGS_FILE_BROWSER_START_DIR = "SETTINGS_FILE_BROWSER_START_DIR";
    private static final String SETTINGS_FILE_BROWSER_SELECTED_TAB = "SETTINGS_FILE_BROWSER_SELECTED_TAB";
    private static final String SETTINGS_FILE_BROWSER_DONT_CLOSE_OPENED_FILES = "SETTINGS_FILE_BROWSER_DONT_CLOSE_OPENED_FILES";
    private static final String SETTINGS_FILE_BROWSER_REVERSE_SORTING = "SETTINGS_FILE_BROWSER_REVERSE_SORTING";
    private static final String SETTINGS_FILE_BROWSER_SHOW_WARNING_COMPRESS = "SETTINGS_FILE_BROWSER_SHOW_WARNING_COMPRESS";
    private static final String SETTINGS_FILE_BROWSER_SORT = "SETTINGS_FILE_BROWSER_SORT";
    /**
     * Stored as one Gson JSON array string rather than as numbered keys.
     */
    private static final String SETTINGS_FILE_BROWSER_FAVORITE_FILES = "SETTINGS_FILE_BROWSER_FAVORITE_FILES";
    /**
     * Stored as one JSON object of path to time; loadSettings asks Gson for a LinkedHashMap, so
     * the stored order survives the round trip.
     */
    private static final String SETTINGS_FILE_BROWSER_HISTORY_FILES = "SETTINGS_FILE_BROWSER_HISTORY_FILES";
    private static final String SETTINGS_MAP_TMS_PROVIDER_ID = "SETTINGS_MAP_TMS_PROVIDER_ID";
    private static final String SETTINGS_MAP_TMS_MAP_TYPE = "SETTINGS_MAP_TMS_MAP_TYPE";
    private static final String SETTINGS_MAP_WMS_PROVIDER_ID = "SETTINGS_MAP_WMS_PROVIDER_ID";
    /**
     * The WMS providers are stored as Gson JSON under numbered keys SETTINGS_MAP_WMS_PROVIDER0,
     * ...1 and so on, with the count under the next key.
     */
    private static final String SETTINGS_MAP_WMS_PROVIDER = "SETTINGS_MAP_WMS_PROVIDER";
    private static final String SETTINGS_MAP_WMS_PROVIDERS_COUNT = "SETTINGS_MAP_WMS_PROVIDERS_COUNT";
    /**
     * Custom maps use the same numbered-key scheme as the WMS providers, with their own count key.
     */
    private static final String SETTINGS_MAP_CUSTOM_TMS_PROVIDER = "SETTINGS_MAP_CUSTOM_TMS_PROVIDER";
    private static final String SETTINGS_MAP_CUSTOM_TMS_PROVIDERS_COUNT = "SETTINGS_MAP_CUSTOM_TMS_PROVIDERS_COUNT";
    private static final String SETTINGS_MAP_OPENWEATHERMAP_PROVIDER_ID = "SETTINGS_MAP_OPENWEATHERMAP_PROVIDER_ID";
    /**
     * Latitude and longitude are stored as the raw bits of a double in a long, since
     * SharedPreferences has no double type and a float would lose precision on the map.
     */
    private static final String SETTINGS_MAP_CAMERA_START_LAT = "SETTINGS_MAP_CAMERA_START_LAT";
    private static final String SETTINGS_MAP_CAMERA_START_LNG = "SETTINGS_MAP_CAMERA_START_LNG";
    /**
     * Zoom, tilt and bearing are stored as floats; a zoom of NaN means no camera has been saved
     * yet.
     */
    private static final String SETTINGS_MAP_CAMERA_START_ZOOM = "SETTINGS_MAP_CAMERA_START_ZOOM";
    private static final String SETTINGS_MAP_CAMERA_START_TILT = "SETTINGS_MAP_CAMERA_START_TILT";
    private static final String SETTINGS_MAP_CAMERA_START_BEARING = "SETTINGS_MAP_CAMERA_START_BEARING";
    private static final String SETTINGS_TRACK_ROUTE_MOVE_TO_TRACK = "SETTINGS_TRACK_ROUTE_MOVE_TO_TRACK";
    private static final String SETTINGS_TRACK_ROUTE_SHOW_MARKERS = "SETTINGS_TRACK_ROUTE_SHOW_MARKERS";
    private static final String SETTINGS_TRACK_ROUTE_SHOW_BASE_MARKERS = "SETTINGS_TRACK_ROUTE_SHOW_BASE_MARKERS";
    private static final String SETTINGS_TRACK_ROUTE_SHOW_TRACK_GRAPH = "SETTINGS_TRACK_ROUTE_SHOW_TRACK_GRAPH";
    private static final String SETTINGS_TRACK_ROUTE_SPEED_IN_GRAPH = "SETTINGS_TRACK_ROUTE_SPEED_IN_GRAPH";
    private static final String SETTINGS_TRACK_ROUTE_SHOW_TRACK_PREVIEW = "SETTINGS_TRACK_ROUTE_SHOW_TRACK_PREVIEW";
    private static final String SETTINGS_TRACK_ROUTE_RESOLVE_OVERLAPPING_WAYPOINTS = "SETTINGS_TRACK_ROUTE_RESOLVE_OVERLAPPING_WAYPOINTS";
    private static final String SETTINGS_TRACK_ROUTE_SHOW_DIRECTION_MARKERS = "SETTINGS_TRACK_ROUTE_SHOW_DIRECTION_MARKERS";
    private static final String SETTINGS_TRACK_ROUTE_SHOW_DISTANCE_MARKERS = "SETTINGS_TRACK_ROUTE_SHOW_DISTANCE_MARKERS";
    /**
     * Stores the spacing of the distance markers in meters.
     */
    private static final String SETTINGS_TRACK_ROUTE_DISTANCE_MARKERS_DISTANCE = "SETTINGS_TRACK_ROUTE_DISTANCE_MARKERS_DISTANCE";
    private static final String SETTINGS_TRACK_ROUTE_ELEVATION_CHANGE_FLAT = "SETTINGS_TRACK_ROUTE_ELEVATION_CHANGE_FLAT";
    private static final String SETTINGS_TRACK_ROUTE_SMOOTH_DATA = "SETTINGS_TRACK_ROUTE_SMOOTH_DATA";
    private static final String SETTINGS_TRACK_ROUTE_GRAPH_X_AXIS = "SETTINGS_TRACK_ROUTE_GRAPH_X_AXIS";
    private static final String SETTINGS_TRACK_ROUTE_MAP_GRAPH_DATA = "SETTINGS_TRACK_ROUTE_MAP_GRAPH_DATA";
    private static final String SETTINGS_TRACK_ROUTE_MAP_GRAPH_PIN = "SETTINGS_TRACK_ROUTE_MAP_GRAPH_PIN";
    private static final String SETTINGS_TRACK_ROUTE_SHOW_INFO_MAP_GRAPH_DATA = "SETTINGS_TRACK_ROUTE_SHOW_INFO_MAP_GRAPH_DATA";
    private static final String SETTINGS_TRACK_ROUTE_TRACK_WIDTH = "SETTINGS_TRACK_ROUTE_TRACK_WIDTH";
    private static final String SETTINGS_TRACK_ROUTE_TRACK_OUTLINE = "SETTINGS_TRACK_ROUTE_TRACK_OUTLINE";
    private static final String SETTINGS_TRACK_ROUTE_TRACK_CUSTOM_COLOR = "SETTINGS_TRACK_ROUTE_TRACK_CUSTOM_COLOR";
    private static final String SETTINGS_TRACK_ROUTE_TRACK_LINE_SEGMENTS = "SETTINGS_TRACK_ROUTE_TRACK_LINE_SEGMENTS";
    private static final String SETTINGS_TRACK_ROUTE_TRACK_LINE_DATA = "SETTINGS_TRACK_ROUTE_TRACK_LINE_DATA";
    private static final String SETTINGS_TRACK_ROUTE_TRACK_LINE_DATA_GRADIENT_MODE = "SETTINGS_TRACK_ROUTE_TRACK_LINE_DATA_GRADIENT_MODE";
    private static final String SETTINGS_TRACK_ROUTE_TRACK_LINE_DATA_GRADIENT_MODE_MIN_VALUE = "SETTINGS_TRACK_ROUTE_TRACK_LINE_DATA_GRADIENT_MODE_MIN_VALUE";
    private static final String SETTINGS_TRACK_ROUTE_TRACK_LINE_DATA_GRADIENT_MODE_MAX_VALUE = "SETTINGS_TRACK_ROUTE_TRACK_LINE_DATA_GRADIENT_MODE_MAX_VALUE";
    private static final String SETTINGS_TRACK_ROUTE_TRACK_LINE_DATA_GRADIENT_NUM_COLORS = "SETTINGS_TRACK_ROUTE_TRACK_LINE_DATA_GRADIENT_NUM_COLORS";
    private static final String SETTINGS_TRACK_ROUTE_TRACK_COLOR = "SETTINGS_TRACK_ROUTE_TRACK_COLOR";
    private static final String SETTINGS_TRACK_ROUTE_TRACK_COLORS_COUNT = "SETTINGS_TRACK_ROUTE_TRACK_COLORS_COUNT";
    private static final String SETTINGS_TRACK_ROUTE_TRACK_COLORS_GRIP_LEFT = "SETTINGS_TRACK_ROUTE_TRACK_COLORS_GRIP_LEFT";
    /**
     * The start and end marker icon keys store a file path or a drawable name as text.
     */
    private static final String SETTINGS_TRACK_ROUTE_START_MARKER_ICON = "SETTINGS_TRACK_ROUTE_START_MARKER_ICON";
    private static final String SETTINGS_TRACK_ROUTE_END_MARKER_ICON = "SETTINGS_TRACK_ROUTE_END_MARKER_ICON";
    private static final String SETTINGS_TRACK_INFO_SHOW_FILE_INFO = "SETTINGS_TRACK_INFO_SHOW_FILE_INFO";
    private static final String SETTINGS_TRACK_LIST_SELECTED_TAB = "SETTINGS_TRACK_LIST_SELECTED_TAB";
    private static final String SETTINGS_TRACK_LIST_SHOW_FILES = "SETTINGS_TRACK_LIST_SHOW_FILES";
    private static final String SETTINGS_GRAPH_SHOW_ALL_POINTS = "SETTINGS_GRAPH_SHOW_ALL_POINTS";
    private static final String SETTINGS_GRAPH_SHOW_PREVIEW_GRAPH = "SETTINGS_GRAPH_SHOW_PREVIEW_GRAPH";
    private static final String SETTINGS_GRAPH_ZOOM_Y_AXIS = "SETTINGS_GRAPH_ZOOM_Y_AXIS";
    private static final String SETTINGS_WAYPOINT_SHOW_WAYPOINT_PREVIEW = "SETTINGS_WAYPOINT_SHOW_WAYPOINT_PREVIEW";
    private static final String SETTINGS_WAYPOINT_TRANSPARENT_MARKERS = "SETTINGS_WAYPOINT_TRANSPARENT_MARKERS";
    private static final String SETTINGS_WAYPOINT_SHOW_WAYPOINT_NAMES = "SETTINGS_WAYPOINT_SHOW_WAYPOINT_NAMES";
    private static final String SETTINGS_WAYPOINT_SYMBOL_ICONS = "SETTINGS_WAYPOINT_SYMBOL_ICONS";
    private static final String SETTINGS_WAYPOINT_INFO_SHOW_FILE_INFO = "SETTINGS_WAYPOINT_INFO_SHOW_FILE_INFO";
    private static final String SETTINGS_WAYPOINT_LIST_SELECTED_TAB = "SETTINGS_WAYPOINT_LIST_SELECTED_TAB";
    private static final String SETTINGS_WAYPOINT_LIST_SHOW_FILES = "SETTINGS_WAYPOINT_LIST_SHOW_FILES";
    private static final String SETTINGS_UNITS_DISTANCE = "SETTINGS_UNITS_DISTANCE";
    private static final String SETTINGS_UNITS_ELEVATION = "SETTINGS_UNITS_ELEVATION";
    private static final String SETTINGS_UNITS_SPEED = "SETTINGS_UNITS_SPEED";
    private static final String SETTINGS_UNITS_ELEVATION_CHANGE = "SETTINGS_UNITS_ELEVATION_CHANGE";
    private static final String SETTINGS_UNITS_TEMPERATURE = "SETTINGS_UNITS_TEMPERATURE";
    private static final String SETTINGS_UNITS_PRECIPITATION = "SETTINGS_UNITS_PRECIPITATION";
    private static final String SETTINGS_UNITS_COORDINATE_TYPE = "SETTINGS_UNITS_COORDINATE_TYPE";
    private static final String SETTINGS_UNITS_LAT_LNG_FORMAT = "SETTINGS_UNITS_LAT_LNG_FORMAT";
    private static final String SETTINGS_UNITS_TIME_ZONE = "SETTINGS_UNITS_TIME_ZONE";
    private static final String SETTINGS_UNITS_HOUR_24_FORMAT = "SETTINGS_UNITS_HOUR_24_FORMAT";
    private static final String SETTINGS_GPS_FOLLOW_GPS_POSITION = "SETTINGS_GPS_FOLLOW_GPS_POSITION";
    private static final String SETTINGS_GPS_ROTATE_MAP = "SETTINGS_GPS_ROTATE_MAP";
    private static final String SETTINGS_GPS_ROTATE_CAMERA_ACCORDING_TO_GPS = "SETTINGS_GPS_ROTATE_CAMERA_ACCORDING_TO_GPS";
    private static final String SETTINGS_GPS_MOVE_POSITION_DOWN_WHEN_FOLLOWING_GPS = "SETTINGS_GPS_MOVE_POSITION_DOWN_WHEN_FOLLOWING_GPS";
    private static final String SETTINGS_GPS_SHOW_OFF_TRACK_WARNING = "SETTINGS_GPS_SHOW_OFF_TRACK_WARNING";
    private static final String SETTINGS_GPS_OFF_TRACK_WARNING_DISTANCE = "SETTINGS_GPS_OFF_TRACK_WARNING_DISTANCE";
    private static final String SETTINGS_GPS_OFF_TRACK_WARNING_VOICE_NOTIFICATION = "SETTINGS_GPS_OFF_TRACK_WARNING_VOICE_NOTIFICATION";
    private static final String SETTINGS_GPS_WAYPOINT_NOTIFICATION = "SETTINGS_GPS_WAYPOINT_NOTIFICATION";
    private static final String SETTINGS_GPS_WAYPOINT_NOTIFICATION_AUTO_HIDE = "SETTINGS_GPS_WAYPOINT_NOTIFICATION_AUTO_HIDE";
    private static final String SETTINGS_GPS_WAYPOINT_NOTIFICATION_DISTANCE = "SETTINGS_GPS_WAYPOINT_NOTIFICATION_DISTANCE";
    private static final String SETTINGS_GPS_WAYPOINT_NOTIFICATION_VOICE_NOTIFICATION = "SETTINGS_GPS_WAYPOINT_NOTIFICATION_VOICE_NOTIFICATION";
    private static final String SETTINGS_SHOW_WAYPOINTS = "SETTINGS_SHOW_WAYPOINTS";
    private static final String SETTINGS_IMAGES_SHOW_PANORAMIO_PHOTOS = "SETTINGS_IMAGES_SHOW_PANORAMIO_PHOTOS";
    private static final String SETTINGS_IMAGES_ALWAYS_DOWNLOAD_IMAGES = "SETTINGS_IMAGES_ALWAYS_DOWNLOAD_IMAGES";
    private static final String SETTINGS_PRIVACY_ENABLE_CRASHLYTICS = "SETTINGS_PRIVACY_ENABLE_CRASHLYTICS";
    private static final String SETTINGS_PRIVACY_ENABLE_GOOGLE_ANALYTICS = "SETTINGS_PRIVACY_ENABLE_GOOGLE_ANALYTICS";
    /**
     * This key survives resetSettingsToDefault, which reads the value before removing the keys and
     * writes it back afterwards.
     */
    private static final String SETTINGS_TRACKBOOK_JWT_TOKEN = "SETTINGS_TRACKBOOK_JWT_TOKEN";

    /**
     * Created by the first getInstance call; that method is synchronized on the class, which
     * guards this field.
     */
    private static AppSettings mInstance = null;

    /**
     * Theme-wrapped application context used to resolve theme attributes, rebuilt when the theme
     * changes.
     */
    private ContextThemeWrapper mThemedContext = null;
    /**
     * The style the current wrapper was built with; getThemedContext compares it with the current
     * theme's style to decide when to build a new wrapper.
     */
    private int mThemedContextThemeId = 0;

    /**
     * Availability of the OpenWeatherMap layers, parallel to {@link #OPENWEATHERMAP_PROVIDERS}.
     * Like {@link TMSProvider#mAvailable} every layer starts available.
     */
    private final boolean[] mOpenWeatherMapProvidersAvailable = new boolean[OPENWEATHERMAP_PROVIDERS.length];

    /**
     * Loaded from storage and then raised by one in getInstance, so after startup it counts the
     * current launch too.
     */
    public int mApplicationLaunchCount;

    // User interface
    /**
     * A language tag, "" for the system language.
     */
    public String mLanguage;
    /**
     * Stored by enum name, as are the other enum settings, so reordering the constants keeps
     * stored values valid, but renaming one makes getEnum fall back to the default.
     */
    public ThemeType mTheme;
    public boolean mKeepScreenOn;
    public boolean mDisableScreenLock;
    public boolean mShowInFullscreen;
    /**
     * getOrientationLockName picks its label by ordinal, so R.array.orientation_locks must list
     * the labels in the enum's order.
     */
    public OrientationLock mOrientationLock;
    /**
     * Bits: 1 compass, 2 my-location button, 4 zoom buttons; bit i is item i of
     * R.array.map_buttons.
     */
    public int mShowMapButtons;
    /**
     * Bits: 1 rotate, 2 scroll, 4 tilt, 8 zoom; bit i is item i of R.array.map_gestures.
     */
    public int mEnableMapGestures;
    public boolean mShowOnlineMapBiggerLocationIcon;
    public boolean mShowCoordinates;
    public boolean mShowCrosshairs;
    public boolean mShowScaleBar;
    public boolean mShowFollowGPSButton;
    public boolean mVolumeButtonsAsZoom;
    /**
     * In meters per second.
     */
    public float mMaxSpeedOnSpeedometer;
    /**
     * Read from storage in loadSettings and written back in saveSettings like the other user
     * interface flags.
     */
    public boolean mMoveToTracksWaypointsOnStartup;
    public boolean mShowCloseConfirmation;
    public boolean mShowToolbar;
    public boolean mShowTrackName;
    /**
     * Toolbar action button IDs (ToolbarActionButtonBase.ACTION_ID_*), -1 for an empty place.
     */
    public List<Integer> mToolbarActionButtons;

    // File browser
    public boolean mFileBrowserUseExternalBrowser;
    public boolean mLoadLastOpenedFiles;
    public boolean mRecursiveCounting;
    public boolean mOpenLastDirectory;
    public boolean mShowSelectedFilesCount;
    /**
     * Holds DEFAULT_TRACKS_DIR until setDefaultDirs runs; isDirsSet tells the placeholder and a
     * real path apart.
     */
    public String mTracksDir;
    public String mScreenshotsDir;
    /**
     * The last directory of the file browser, null when none is known.
     */
    public String mFileBrowserStartDir;
    public int mFileBrowserActivitySelectedTab;
    public boolean mFileBrowserDontCloseOpenedFiles;
    public boolean mFileBrowserReverseSorting;
    public boolean mFileBrowserShowWarningCompress;
    public FileBrowserSortType mFileBrowserSort;
    /**
     * loadSettings replaces this list as a whole with the stored one, so a reference taken before
     * a reset or import points to the old list.
     */
    public ArrayList<String> mFavoriteFiles;
    /**
     * Opened file paths with the time they were last opened, oldest first.
     */
    public Map<String, Long> mHistoryFiles;

    // Map
    public int mTMSProviderId;
    /**
     * Also indexes the Google Maps light-map flags, which are built in TMSMapType ordinal order.
     */
    public TMSMapType mTMSMapType;
    /**
     * -1 for no WMS overlay.
     */
    public int mWMSProviderId;
    /**
     * Looked up by WMSProvider.mId, not by position; saved and loaded in list order under numbered
     * keys.
     */
    public ArrayList<WMSProvider> mWMSProviders;
    /**
     * getTMSProviders appends these after the built-in maps, so a custom map whose mId equals one
     * of the built-in IDs 0 to 4 would never be returned by getTMSProvider.
     */
    public ArrayList<CustomTMSProvider> mCustomTMSProviders;
    /**
     * Index into {@link #OPENWEATHERMAP_PROVIDERS}, -1 for no weather overlay.
     */
    public int mOpenWeatherMapProviderId;
    /**
     * Kept in memory only: neither loadSettings nor saveSettings reads or writes it, so each new
     * process starts it at 0.
     */
    public long mLastWeatherRefreshTime;
    /**
     * Older names of {@link #mOfflineMapDataDir} and {@link #mHasOldOfflineMapData}, used by
     * OfflineMapsManagerActivity; saveSettings carries their changes over.
     */
    public String mOfflineMapsDir;
    public boolean mHasOldOfflineMaps;
    /**
     * Restored from the raw long bits of a double, as is the longitude below.
     */
    public double mCameraStartLat;
    public double mCameraStartLng;
    /**
     * NaN when no camera position has been saved.
     */
    public float mCameraStartZoom;
    public float mCameraStartTilt;
    public float mCameraStartBearing;

    // Tracks and routes
    public boolean mMoveToTrack;
    public boolean mShowMarkers;
    public boolean mShowBaseMarkers;
    public boolean mShowTrackGraph;
    public boolean mSpeedInGraph;
    public boolean mShowTrackPreview;
    public boolean mTrackResolveOverlappingWaypoints;
    public boolean mShowDirectionMarkers;
    public boolean mShowDistanceMarkers;
    /**
     * In meters.
     */
    public float mDistanceMarkersDistance;
    /**
     * Angle of incline in degrees up to which a track part counts as flat.
     */
    public float mTrackElevationChangeFlat;
    /**
     * Bits of the smoothed track data, bit i for Track data i (1 elevation, 2 speed, ...).
     */
    public int mSmoothTrackData;
    /**
     * Stored and read back by enum name through getEnum.
     */
    public TrackGraphXAxis mTrackGraphXAxis;
    /**
     * Track data shown in the graph on the map, -1 for none.
     */
    public int mTrackMapGraphData;
    /**
     * A boolean of the track graph on the map, saved with the other track settings.
     */
    public boolean mTrackMapGraphPin;
    public boolean mTrackShowInfoMapGraphData;
    public int mTrackWidth;
    public boolean mTrackOutline;
    public boolean mTrackCustomColor;
    public boolean mTrackLineSegments;
    /**
     * Track data that colours the track line, -1 for none.
     */
    public int mTrackLineData;
    /**
     * Stored by enum name; DYNAMIC by default.
     */
    public TrackLineDataGradientMode mTrackLineDataGradientMode;
    public float mTrackLineDataGradientModeMinValue;
    public float mTrackLineDataGradientModeMaxValue;
    /**
     * getTrackLineDataColors uses at least 2 colours whatever this holds, so 0 and 1 behave like
     * 2.
     */
    public int mTrackLineDataGradientNumColors;
    /**
     * Track colors quickly added by a user to tracks and routes.
     */
    public ArrayList<Integer> mTrackColors;
    /**
     * Saved and loaded under its own key next to the track colours.
     */
    public boolean mTrackColorsGripLeft;
    /**
     * A file path or drawable name of the start and end marker icons, "default" for the built-in
     * one.
     */
    public String mStartMarkerIcon;
    public String mEndMarkerIcon;
    public boolean mTrackInfoShowFileInfo;
    /**
     * An index of the selected tab of the track list, saved as an int.
     */
    public int mTrackListActivitySelectedTab;
    public boolean mTrackListActivityShowFiles;
    /**
     * The graph flags below are plain booleans saved under the SETTINGS_GRAPH_ keys.
     */
    public boolean mGraphShowAllPoints;
    public boolean mGraphShowPreviewGraph;
    public boolean mGraphZoomYAxis;

    // Waypoints
    public boolean mWaypointShowWaypointPreview;
    /**
     * Saved and loaded under SETTINGS_WAYPOINT_TRANSPARENT_MARKERS.
     */
    public boolean mTransparentMarkers;
    public boolean mShowWaypointNames;
    /**
     * Waypoint symbol to icon (file path or drawable name, "default" for the built-in marker); the
     * "default" symbol is used for waypoints without a mapped symbol.
     */
    public Map<String, String> mWaypointSymbolIcons;
    /**
     * Saved and loaded under SETTINGS_WAYPOINT_INFO_SHOW_FILE_INFO.
     */
    public boolean mWaypointInfoShowFileInfo;
    public int mWaypointListActivitySelectedTab;
    public boolean mWaypointListActivityShowFiles;

    // Units
    public DistanceUnits mDistanceUnits;
    /**
     * The unit settings below are enums stored by name, so each falls back to its default when a
     * stored name no longer exists.
     */
    public ElevationUnits mElevationUnits;
    public SpeedUnits mSpeedUnits;
    public ElevationChangeUnits mElevationChangeUnits;
    public TemperatureUnits mTemperatureUnits;
    public PrecipitationUnits mPrecipitationUnits;
    public CoordinateType mCoordinateType;
    public CoordinateTypeLatLngFormat mLatLngFormat;
    public TimeZoneType mTimeZoneType;
    public boolean mHour24Format;

    // GPS
    public boolean mFollowGPSPosition;
    /**
     * The GPS flags below are plain booleans saved under the SETTINGS_GPS_ keys.
     */
    public boolean mRotateMap;
    public boolean mRotateCameraAccordingToGPS;
    public boolean mMovePositionDownWhenFollowingGPS;
    public boolean mShowOffTrackWarning;
    /**
     * In meters, 5 to 1500.
     */
    public float mOffTrackWarningDistance;
    /**
     * <code>true</code> if the off-track warning is also spoken.
     */
    public boolean mOffTrackWarningVoiceNotification;
    /**
     * Saved and loaded under SETTINGS_GPS_WAYPOINT_NOTIFICATION.
     */
    public boolean mWaypointNotification;
    public boolean mWaypointNotificationAutoHide;
    /**
     * In meters.
     */
    public float mWaypointNotificationDistance;
    /**
     * <code>true</code> if the waypoint notification is also spoken.
     */
    public boolean mWaypointNotificationVoiceNotification;
    /**
     * Despite its group, saved under SETTINGS_SHOW_WAYPOINTS without the GPS part.
     */
    public boolean mShowWaypoints;

    // Images
    public boolean mShowPanoramioPhotos;
    public boolean mAlwaysDownloadImages;

    // Privacy
    public boolean mEnableCrashlytics;
    /**
     * Both privacy flags default to false in setDefaultSettings and stay off until the user turns
     * them on.
     */
    public boolean mEnableGoogleAnalytics;

    // Trackbook
    /**
     * The token of the logged-in Trackbook account, "" when logged out.
     */
    public String mTrackbookJwtToken;

    /**
     * Listener of a waypoint icon change made through the icon pickers.
     */
    public interface OnSuccessWaypointListener {
        /**
         * setWaypointIcon passes the path of the icon that was set, not a display text.
         */
        void onSuccess(String message);
    }

    /**
     * Items of a map choice dialog: parallel arrays of IDs, names, descriptions, images and
     * availability, and the index of the item in use (-1 for none).
     */
    public static class MapItems {
        /**
         * For the WMS and OpenWeatherMap lists, index 0 holds -1 for the "none" item.
         */
        public int[] mIds;
        public String[] mNames;
        public String[] mDescs;
        /**
         * Left null as a whole by the WMS and OpenWeatherMap lists, so readers must check it; in
         * the TMS list single elements are null for maps without an image.
         */
        public Drawable[] mDrawables;
        public boolean[] mAvailable;
        /**
         * An index into the arrays, not an ID. It stays -1 in the TMS list when the saved ID
         * matches no map; the other two lists start it at the "none" item.
         */
        public int mUsed = -1;
    }

    /**
     * Only the instance state is set up here; the settings values are set by setDefaultSettings
     * and loadSettings, which getInstance calls next.
     */
    public AppSettings() {
        super();

        // Java starts a boolean array as all false, so this loop marks each weather layer
        // available; updateOpenWeatherMapProviderItemsAvailability can only set flags to true
        // afterwards.
        for (int i = 0; i < mOpenWeatherMapProvidersAvailable.length; i++)
            mOpenWeatherMapProvidersAvailable[i] = true;
    }

    /**
     * Synchronized on the class, so two threads that arrive first at the same time still get one
     * instance and one load.
     */
    public static synchronized AppSettings getInstance() {
        if (mInstance == null) {
            // The field is set before loading, so code reached while loading gets this instance.
            mInstance = new AppSettings();
            mInstance.loadSettings();
            // Counted once per process, since later calls find the instance already made.
            mInstance.mApplicationLaunchCount++;
        }
        return mInstance;
    }

    //####################################################################################
    // Static helpers
    //####################################################################################

    /**
     * Gets a string resource in a given locale, whatever the locale of the context.
     */
    public static String getStringForLocale(Context context, int stringResId, Locale locale) {
        // Resolves through a context built for the given locale, so the caller's own resources
        // keep their language.
        return getResourcesForLocale(context, locale).getString(stringResId);
    }

    /**
     * Gets a string array resource in a given locale, whatever the locale of the context.
     */
    public static String[] getStringArrayForLocale(Context context, int arrayResId, Locale locale) {
        // Works like getStringForLocale, but for a whole string array.
        return getResourcesForLocale(context, locale).getStringArray(arrayResId);
    }

    /**
     * Copies the context's configuration so only the locale changes, then builds a new context
     * from it; nothing is cached, so each call creates a fresh context.
     */
    private static Resources getResourcesForLocale(Context context, Locale locale) {
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration).getResources();
    }

    /**
     * Gets the name of a language in that language, e.g. "Deutsch" for "de"; the empty tag (the
     * system language) gives the "default" label.
     */
    public static String getLanguageDisplayName(Context context, String languageTag) {
        // The empty tag stands for the system language and has no Locale to name, so the "default"
        // label is shown instead.
        if (languageTag.equals(""))
            return context.getString(R.string.other_default);

        // forLanguageTag accepts tags such as "pt-BR". getDisplayName(locale) names the language
        // in itself, e.g. "fr" gives "français", which capitalize turns into "Français" using
        // French case rules.
        Locale locale = Locale.forLanguageTag(languageTag);
        return capitalize(locale.getDisplayName(locale), locale);
    }

    /**
     * Gets the name of a language in the language of the app, or of the system language for the
     * empty tag.
     */
    public static String getLanguageDescription(String languageTag) {
        // Unlike the static getLanguageDisplayName, the name is written in the app's language:
        // with an English app, "de" gives "German". The empty tag names the current system
        // language rather than showing the "default" label.
        Locale appLocale = getInstance().getLocale();
        Locale locale = languageTag.equals("") ? getSystemLocale() : Locale.forLanguageTag(languageTag);
        return capitalize(locale.getDisplayName(appLocale), appLocale);
    }

    /**
     * Gets the drawable name of a language flag, e.g. "flag_pt_br" for "pt-BR" and "flag_default"
     * for the system language.
     */
    public static String getLanguageFlag(String languageTag) {
        // Lowercased with LOCALE so the result does not depend on the device language (Turkish
        // lowercases "I" to a dotless i), and hyphens become underscores because drawable names
        // cannot hold hyphens: "pt-BR" gives "flag_pt_br".
        return "flag_" + (languageTag.equals("") ? "default" : languageTag.toLowerCase(LOCALE).replace("-", "_"));
    }

    private static String capitalize(String text, Locale locale) {
        // Only the first character changes, e.g. "deutsch" becomes "Deutsch"; an empty name is
        // returned as is, so substring never runs on it.
        return text.isEmpty() ? text : text.substring(0, 1).toUpperCase(locale) + text.substring(1);
    }

    private static Locale getSystemLocale() {
        // Resources.getSystem reads the device configuration, not the app's, so a language chosen
        // inside the app does not change this result.
        return Resources.getSystem().getConfiguration().locale;
    }

    /**
     * Runs during class initialization of TMS_PROVIDERS, so it may only use state that is ready
     * then; TMSMapType is another class and initializes on first use.
     */
    private static boolean[] getGoogleMapsLightMaps() {
        // Only the satellite (hybrid) map is dark.
        boolean[] lightMaps = new boolean[TMSMapType.values().length];
        // Flag i belongs to TMSMapType ordinal i, so with four map types and SATELLITE second the
        // array is {true, false, true, true}.
        for (int i = 0; i < lightMaps.length; i++)
            lightMaps[i] = TMSMapType.values()[i] != TMSMapType.SATELLITE;
        return lightMaps;
    }

    //####################################################################################
    // Theme and language
    //####################################################################################

    /**
     * Gets the style of the current visual theme.
     */
    public int getThemeId(AppTheme appTheme) {
        // Only DARK picks the dark style; any other ThemeType gets the light one.
        return mTheme == ThemeType.DARK ? R.style.AppTheme_Dark : R.style.AppTheme_Light;
    }

    /**
     * Gets the visual theme; with <code>withPending</code> a theme picked in the settings and not
     * applied yet (it is applied on the restart of the app) is returned instead.
     */
    public ThemeType getTheme(boolean withPending) {
        // The pending value is an ordinal kept on the main activity, which must already be set in
        // AppState because it is used without a check. -1 or an out-of-range number means nothing
        // is pending, and the applied theme is returned.
        if (withPending) {
            int newTheme = AppState.getInstance().mMainActivity.mSetNewTheme;
            if (newTheme > -1 && newTheme < ThemeType.values().length)
                return ThemeType.values()[newTheme];
        }
        return mTheme;
    }

    public String getThemeName(Context context, boolean withPending) {
        // R.array.visual_themes must list the names in ThemeType order, since the ordinal picks
        // the entry.
        return context.getResources().getStringArray(R.array.visual_themes)[getTheme(withPending).ordinal()];
    }

    /**
     * Gets the language tag, "" for the system language; with <code>withPending</code> a language
     * picked in the settings and not applied yet is returned instead.
     */
    public String getLanguage(boolean withPending) {
        // The restart flag, not the value, decides whether a language is pending, because "" is
        // itself a valid pending choice meaning the system language.
        if (withPending && AppState.getInstance().mMainActivity.mRestartApplicationLanguage)
            return AppState.getInstance().mMainActivity.mSetNewLanguage;
        return mLanguage;
    }

    public String getLanguageDisplayName(Context context, boolean withPending) {
        return getLanguageDisplayName(context, getLanguage(withPending));
    }

    /**
     * Gets the locale of the app's language: the chosen one or the system one.
     */
    public Locale getLocale() {
        // The empty tag resolves to the current system locale at each call, so a change of the
        // device language is picked up without saving anything.
        return mLanguage.equals("") ? getSystemLocale() : Locale.forLanguageTag(mLanguage);
    }

    public String getOrientationLockName(Context context) {
        // Indexes the label array by ordinal; the array needs one label per OrientationLock
        // constant.
        return context.getResources().getStringArray(R.array.orientation_locks)[mOrientationLock.ordinal()];
    }

    /**
     * Resolves a colour attribute (R.attr.*) against the current visual theme.
     */
    public int getColor(int attrResId) {
        TypedValue typedValue = new TypedValue();
        ContextThemeWrapper context = getThemedContext();
        // With resolveRefs true, references are followed to the final value; an attribute the
        // theme does not define gives transparent instead of an exception.
        if (!context.getTheme().resolveAttribute(attrResId, typedValue, true))
            return Color.TRANSPARENT;

        // A literal colour in the theme arrives as one of the colour int types, with its ARGB
        // value already in data.
        if (typedValue.type >= TypedValue.TYPE_FIRST_COLOR_INT && typedValue.type <= TypedValue.TYPE_LAST_COLOR_INT)
            return typedValue.data;

        // A colour state list or another colour resource
        return typedValue.resourceId != 0 ? ContextCompat.getColor(context, typedValue.resourceId) : Color.TRANSPARENT;
    }

    /**
     * Gets the drawable resource of the touch feedback (ripple) background of the current theme.
     */
    public int getRippleBackground() {
        TypedValue typedValue = new TypedValue();
        // With resolveRefs true, selectableItemBackground resolves to a drawable reference whose
        // ID lands in resourceId; if the theme lacks the attribute, resourceId stays 0.
        getThemedContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true);
        return typedValue.resourceId;
    }

    private ContextThemeWrapper getThemedContext() {
        int themeId = getThemeId(AppTheme.APP_BASE);
        // The wrapper is reused while the theme stays the same; after a theme change the next call
        // builds a new one, so colours resolved later follow the new theme.
        if (mThemedContext == null || mThemedContextThemeId != themeId) {
            // Built on the application context, not an activity, so keeping it in this long-lived
            // singleton holds no activity alive.
            mThemedContext = new ContextThemeWrapper(MainApplication.getAppContext(), themeId);
            mThemedContextThemeId = themeId;
        }
        return mThemedContext;
    }

    //####################################################################################
    // Multi-choice settings
    //####################################################################################

    public String[] getShowMapButtonsStrings(Context context) {
        return context.getResources().getStringArray(R.array.map_buttons);
    }

    public boolean[] getShowMapButtonsChecked(Context context) {
        // The count comes from the string array, so a new item in R.array.map_buttons adds a bit
        // without code changes; e.g. mShowMapButtons 5 (1 | 4) with three items gives {true,
        // false, true}.
        return getCheckedBits(mShowMapButtons, getShowMapButtonsStrings(context).length);
    }

    public String[] getShowMapButtonsOnlyCheckedStrings(Context context) {
        return getOnlyCheckedStrings(getShowMapButtonsStrings(context), mShowMapButtons);
    }

    public String[] getEnableMapGesturesStrings(Context context) {
        return context.getResources().getStringArray(R.array.map_gestures);
    }

    public boolean[] getEnableMapGesturesChecked(Context context) {
        return getCheckedBits(mEnableMapGestures, getEnableMapGesturesStrings(context).length);
    }

    public String[] getEnableMapGesturesOnlyCheckedStrings(Context context) {
        return getOnlyCheckedStrings(getEnableMapGesturesStrings(context), mEnableMapGestures);
    }

    /**
     * Names of the track data types that can be smoothed, in Track data order (the last item of
     * R.array.track_data, "none", is left out).
     */
    public String[] getSmoothDataStrings(Context context) {
        String[] trackData = context.getResources().getStringArray(R.array.track_data);
        String[] strings = new String[Track.DATA_COUNT];
        // Copies the first Track.DATA_COUNT names, so R.array.track_data must hold at least that
        // many, with "none" after them.
        System.arraycopy(trackData, 0, strings, 0, Track.DATA_COUNT);
        return strings;
    }

    public boolean[] getSmoothDataChecked(Context context) {
        // The count is fixed by Track.DATA_COUNT rather than by a string array, so the context is
        // not needed for it.
        return getCheckedBits(mSmoothTrackData, Track.DATA_COUNT);
    }

    public String[] getSmoothDataOnlyCheckedStrings(Context context) {
        return getOnlyCheckedStrings(getSmoothDataStrings(context), mSmoothTrackData);
    }

    private static boolean[] getCheckedBits(int bits, int count) {
        boolean[] checked = new boolean[count];
        // Bit i decides item i: bits 6 (binary 110) with count 3 give {false, true, true}.
        for (int i = 0; i < count; i++)
            checked[i] = (bits & (1 << i)) > 0;
        return checked;
    }

    private static String[] getOnlyCheckedStrings(String[] strings, int bits) {
        ArrayList<String> checked = new ArrayList<>();
        for (int i = 0; i < strings.length; i++) {
            // Keeps the order of the source array: gestures 9 (1 | 8) with names rotate, scroll,
            // tilt, zoom give {rotate, zoom}.
            if ((bits & (1 << i)) > 0)
                checked.add(strings[i]);
        }
        return checked.toArray(new String[0]);
    }

    public String getOffTrackWarningVoiceNotificationName(Context context) {
        // The array is read as enabled first and disabled second: true picks index 0.
        return context.getResources().getStringArray(R.array.enabled_disabled)[mOffTrackWarningVoiceNotification ? 0 : 1];
    }

    public String getWaypointNotificationVoiceNotificationName(Context context) {
        // Same lookup as the off-track warning, but for the waypoint notification flag.
        return context.getResources().getStringArray(R.array.enabled_disabled)[mWaypointNotificationVoiceNotification ? 0 : 1];
    }

    //####################################################################################
    // Map providers
    //####################################################################################

    /**
     * Gets the online map in use, null if its ID is unknown.
     */
    public TMSProvider getTMSProvider() {
        // Searches built-in maps first, then custom ones, so the first provider with a matching ID
        // wins; the list is built fresh on each call.
        for (TMSProvider tmsProvider : getTMSProviders()) {
            if (tmsProvider.mId == mTMSProviderId)
                return tmsProvider;
        }
        return null;
    }

    /**
     * The built-in online maps followed by the custom ones.
     */
    private ArrayList<TMSProvider> getTMSProviders() {
        // A new list each call, so a caller may change it without touching TMS_PROVIDERS or
        // mCustomTMSProviders; the provider objects themselves are shared, not copied.
        ArrayList<TMSProvider> tmsProviders = new ArrayList<>(Arrays.asList(TMS_PROVIDERS));
        tmsProviders.addAll(mCustomTMSProviders);
        return tmsProviders;
    }

    public String getTMSProviderName(ContextThemeWrapper context) {
        TMSProvider tmsProvider = getTMSProvider();
        // An ID that matches no provider, e.g. that of a removed custom map, shows "none" instead
        // of failing.
        return tmsProvider != null ? tmsProvider.getName(context) : context.getString(R.string.other_none);
    }

    public MapItems getTMSProviderItems(ContextThemeWrapper context) {
        ArrayList<TMSProvider> tmsProviders = getTMSProviders();
        MapItems mapItems = new MapItems();
        // All arrays share the provider count, so element i of each one describes provider i.
        mapItems.mIds = new int[tmsProviders.size()];
        mapItems.mNames = new String[tmsProviders.size()];
        mapItems.mDescs = new String[tmsProviders.size()];
        mapItems.mDrawables = new Drawable[tmsProviders.size()];
        mapItems.mAvailable = new boolean[tmsProviders.size()];

        for (int i = 0; i < tmsProviders.size(); i++) {
            TMSProvider tmsProvider = tmsProviders.get(i);
            int imageResId = tmsProvider.getImageResId(context);
            mapItems.mIds[i] = tmsProvider.mId;
            mapItems.mNames[i] = tmsProvider.getName(context);
            mapItems.mDescs[i] = tmsProvider.getDesc(context);
            // An image ID of 0 means the provider has no picture, and its drawable slot stays
            // null.
            mapItems.mDrawables[i] = imageResId != 0 ? ContextCompat.getDrawable(context, imageResId) : null;
            mapItems.mAvailable[i] = tmsProvider.mAvailable;
            // Compares IDs, then stores the index, since mUsed is a position in the arrays.
            if (tmsProvider.mId == mTMSProviderId)
                mapItems.mUsed = i;
        }

        return mapItems;
    }

    /**
     * Makes available the online maps unlocked by purchased products.
     */
    public void updateTMSProviderItemsAvailability(List<String> purchasedSkus) {
        // Only built-in maps are checked, and a purchase can only make a map available; nothing
        // here makes one unavailable again.
        for (TMSProvider tmsProvider : TMS_PROVIDERS) {
            if (tmsProvider.mSku != null && purchasedSkus.contains(tmsProvider.mSku))
                tmsProvider.mAvailable = true;
        }
    }

    public WMSProvider getWMSProvider() {
        // Returns null when mWMSProviderId is -1 (no overlay) or names a removed provider.
        return getWMSProviderById(mWMSProviderId);
    }

    /**
     * Gets the WMS provider with an ID, null if there is none.
     */
    public WMSProvider getWMSProviderById(int id) {
        // A linear search by ID; the order of the list does not matter here.
        for (WMSProvider wmsProvider : mWMSProviders) {
            if (wmsProvider.mId == id)
                return wmsProvider;
        }
        return null;
    }

    public String getWMSProviderName(Context context) {
        WMSProvider wmsProvider = getWMSProvider();
        // With no provider in use, the "none" string stands in for a title.
        return wmsProvider != null ? getWMSProviderTitle(wmsProvider) : context.getString(R.string.other_none);
    }

    private static String getWMSProviderTitle(WMSProvider wmsProvider) {
        // A title read from the service capabilities is preferred; an empty one falls back to the
        // URL the provider was added with.
        return !wmsProvider.mService.mTitle.equals("") ? wmsProvider.mService.mTitle : wmsProvider.mUrl;
    }

    /**
     * Gets the WMS choice items: "none" (ID -1) first, then the providers sorted by title. The
     * items have no images (mDrawables is null).
     */
    public MapItems getWMSProviderItems(Context context) {
        // Sorts a copy, so mWMSProviders keeps its saved order; the order comes from WMSProvider's
        // compareTo.
        ArrayList<WMSProvider> wmsProviders = new ArrayList<>(mWMSProviders);
        Collections.sort(wmsProviders);

        // One slot more than there are providers for the leading "none" item; e.g. 3 providers
        // give 4 items, with sorted provider k at index k + 1.
        int count = wmsProviders.size() + 1;
        MapItems mapItems = new MapItems();
        mapItems.mIds = new int[count];
        mapItems.mNames = new String[count];
        mapItems.mDescs = new String[count];
        mapItems.mAvailable = new boolean[count];

        mapItems.mIds[0] = -1;
        mapItems.mNames[0] = context.getString(R.string.other_none);
        mapItems.mDescs[0] = "";
        mapItems.mAvailable[0] = true;
        // mUsed starts at the "none" item, so an ID of -1 or of a removed provider selects "none".
        mapItems.mUsed = 0;

        // Starts at 1 because slot 0 holds "none", hence get(i - 1).
        for (int i = 1; i < count; i++) {
            WMSProvider wmsProvider = wmsProviders.get(i - 1);
            mapItems.mIds[i] = wmsProvider.mId;
            mapItems.mNames[i] = getWMSProviderTitle(wmsProvider);
            mapItems.mDescs[i] = wmsProvider.mUrl;
            mapItems.mAvailable[i] = true;
            if (wmsProvider.mId == mWMSProviderId)
                mapItems.mUsed = i;
        }

        return mapItems;
    }

    public String getOpenWeatherMapProviderName(Context context) {
        // The range check keeps -1 and unknown IDs from indexing the names array; both show
        // "none".
        if (mOpenWeatherMapProviderId > -1 && mOpenWeatherMapProviderId < OPENWEATHERMAP_PROVIDERS.length)
            return context.getResources().getStringArray(R.array.openweathermap_layers)[mOpenWeatherMapProviderId];
        return context.getString(R.string.other_none);
    }

    /**
     * Gets the OpenWeatherMap choice items: "none" (ID -1) first, then the layers. The items have
     * no images (mDrawables is null).
     */
    public MapItems getOpenWeatherMapItems(Context context) {
        // The names array must hold at least OPENWEATHERMAP_PROVIDERS.length entries, in the same
        // order as the providers.
        String[] names = context.getResources().getStringArray(R.array.openweathermap_layers);

        int count = OPENWEATHERMAP_PROVIDERS.length + 1;
        MapItems mapItems = new MapItems();
        mapItems.mIds = new int[count];
        mapItems.mNames = new String[count];
        mapItems.mDescs = new String[count];
        mapItems.mAvailable = new boolean[count];

        mapItems.mIds[0] = -1;
        mapItems.mNames[0] = context.getString(R.string.other_none);
        mapItems.mDescs[0] = "";
        mapItems.mAvailable[0] = true;
        mapItems.mUsed = 0;

        for (int i = 1; i < count; i++) {
            // Item i stands for layer i - 1, so the item ID is the value stored in
            // mOpenWeatherMapProviderId; e.g. item 3 is layer 2, the pressure tiles.
            mapItems.mIds[i] = i - 1;
            mapItems.mNames[i] = names[i - 1];
            mapItems.mDescs[i] = context.getString(R.string.other_openweathermap);
            // The availability flags are indexed by layer, not by item, hence i - 1.
            mapItems.mAvailable[i] = mOpenWeatherMapProvidersAvailable[i - 1];
            if (i - 1 == mOpenWeatherMapProviderId)
                mapItems.mUsed = i;
        }

        return mapItems;
    }

    /**
     * Makes available the OpenWeatherMap layers unlocked by purchased products.
     */
    public void updateOpenWeatherMapProviderItemsAvailability(List<String> purchasedSkus) {
        // Walks the SKU array by index, which runs parallel to the availability flags; null
        // entries, the free layers, are skipped.
        for (int i = 0; i < OPENWEATHERMAP_PROVIDERS_SKUS.length; i++) {
            if (OPENWEATHERMAP_PROVIDERS_SKUS[i] != null && purchasedSkus.contains(OPENWEATHERMAP_PROVIDERS_SKUS[i]))
                mOpenWeatherMapProvidersAvailable[i] = true;
        }
    }

    //####################################################################################
    // Tracks
    //####################################################################################

    /**
     * Gets a default color of a track of a type; the colors repeat, so any index gives one.
     */
    public int getTrackColor(TrackColorType trackColorType, int index) {
        ArrayList<Integer> colors = getTrackColors(trackColorType);
        // An empty colour list falls back to the first built-in colour of the type, so callers
        // always get a colour.
        if (colors.isEmpty())
            return trackColorType == TrackColorType.RECORDED_TRACK ? DEFAULT_TRACK_RECORDING_COLORS[0] : DEFAULT_TRACK_COLORS[0];
        // Math.abs keeps negative indexes in range and the modulo wraps: with 8 colours, index 10
        // gives colour 2 and index -3 gives colour 3.
        return colors.get(Math.abs(index) % colors.size());
    }

    /**
     * Sets default track colors quickly added by a user to tracks and routes.
     */
    public void resetTrackColorsToDefault() {
        // Clears in place instead of replacing the list, so code holding mTrackColors sees the new
        // colours.
        mTrackColors.clear();
        for (int color : DEFAULT_TRACK_COLORS)
            mTrackColors.add(color);
    }

    /**
     * Gets the colors of the track line data gradient, from the lowest value (blue) to the
     * highest (red).
     */
    public int[] getTrackLineDataColors() {
        // At least two colours, because the hue step below divides by count - 1 and one colour
        // would divide by zero.
        int count = Math.max(mTrackLineDataGradientNumColors, 2);
        int[] colors = new int[count];
        for (int i = 0; i < count; i++) {
            // The hue runs from 240 (blue) down to 0 (red) in equal steps: with 5 colours the hues
            // are 240, 180, 120, 60 and 0, i.e. blue, cyan, green, yellow and red. Saturation 1
            // and value 0.9 give full colours slightly short of full brightness.
            float hue = 240.0f - 240.0f * i / (count - 1);
            colors[i] = Color.HSVToColor(new float[] {hue, 1.0f, 0.9f});
        }
        return colors;
    }

    /**
     * Gets the lowest value of the fixed gradient scale of a track data type.
     */
    public float getTrackDataColorMin(int dataIndex) {
        // Index -1 (no line data) or any unknown index gives 0.
        return dataIndex > -1 && dataIndex < TRACK_DATA_COLOR_MIN.length ? TRACK_DATA_COLOR_MIN[dataIndex] : 0.0f;
    }

    /**
     * Gets the part of the fixed gradient scale of a track data type that one color covers.
     */
    public float getTrackDataColorSlice(int dataIndex) {
        if (dataIndex < 0 || dataIndex >= TRACK_DATA_COLOR_MAX.length)
            return 0.0f;
        // Elevation (index 0) spans 0 to 3000 m, so with the default 10 colours each colour covers
        // 300 m. The colours are built only to get their count, which includes the minimum of 2.
        return (TRACK_DATA_COLOR_MAX[dataIndex] - TRACK_DATA_COLOR_MIN[dataIndex]) / getTrackLineDataColors().length;
    }

    public void resetToolbarActionButtonsToDefault() {
        // Clears in place and lets the base class append the default IDs. The cast holds because
        // setDefaultSettings creates the list as an ArrayList and loading only adds to it.
        mToolbarActionButtons.clear();
        setDefaultToolbarActionButtonsBase((ArrayList<Integer>) mToolbarActionButtons);
    }

    //####################################################################################
    // Directories
    //####################################################################################

    /**
     * Checks whether the tracks and screenshots directories have been set (they are placeholders
     * until the first storage permission grant).
     */
    public boolean isDirsSet() {
        // Both directories must differ from their placeholders; if only one was changed, the dirs
        // still count as not set.
        return !mTracksDir.equals(DEFAULT_TRACKS_DIR) && !mScreenshotsDir.equals(DEFAULT_SCREENSHOTS_DIR);
    }

    /**
     * Sets the default tracks and screenshots directories on the external storage.
     *
     * @param createDirs <code>true</code> to create the directories.
     */
    public void setDefaultDirs(boolean createDirs) {
        // Builds <storage>/GPX Viewer/Tracks and <storage>/GPX Viewer/Screenshots on the primary
        // shared storage; the folder name contains a space.
        String appDir = EXTERNAL_STORAGE_DIR + File.separator + "GPX Viewer";
        mTracksDir = appDir + File.separator + "Tracks";
        mScreenshotsDir = appDir + File.separator + "Screenshots";

        // Without createDirs only the fields change, and the folders may not exist yet, though
        // isDirsSet now returns true either way.
        if (createDirs) {
            FileSystem.mkDirs(MainApplication.getAppContext(), mTracksDir);
            FileSystem.mkDirs(MainApplication.getAppContext(), mScreenshotsDir);
        }
    }

    //####################################################################################
    // Trackbook
    //####################################################################################

    public boolean isLoggedInTrackbook() {
        // A null token counts as logged out, just like the empty one.
        return mTrackbookJwtToken != null && !mTrackbookJwtToken.equals("");
    }

    //####################################################################################
    // Waypoint icons
    //####################################################################################

    /**
     * Opens a picker of a new icon of a waypoint or of a waypoint symbol. The picked icon comes
     * back to the activity, which passes it to
     * {@link #setWaypointIcon(ArrayList, Bundle, OnSuccessWaypointListener)}.
     *
     * @param activity  The activity, which implements the pickers' complete listeners.
     * @param waypoint  The waypoint.
     * @param name      The waypoint ID (Waypoint.getWaypointId()), or the symbol name if
     *                  <code>setSymbol</code>.
     * @param source    0 the file system, 1 the icon library, 2 the images linked to the waypoint.
     * @param setSymbol <code>true</code> to set the icon of the symbol, <code>false</code> of the
     *                  waypoint.
     */
    public void editWaypointIcon(AppCompatActivity activity, Waypoint waypoint, String name, int source, boolean setSymbol) {
        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        // On the back stack, so the back button closes the picker and returns to the screen
        // beneath.
        ft.addToBackStack(null);

        // The icon in use: for a symbol, its mapping in mWaypointSymbolIcons (null if it has
        // none); for a waypoint, its own icon.
        String currentIcon = setSymbol ? mWaypointSymbolIcons.get(name) : waypoint.mIcon;

        // All three pickers get the same two target keys, so the completion path through
        // setWaypointIcon is the same for each source.
        Bundle args = new Bundle();
        args.putString(ARG_WAYPOINT_ICON_NAME, name);
        args.putBoolean(ARG_WAYPOINT_ICON_SET_SYMBOL, setSymbol);

        // Sources other than 0, 1 and 2 open nothing, and the transaction is never committed.
        if (source == 0) {
            FileBrowserFragment fragment = new FileBrowserFragment();

            // The browser opens in the folder of the current icon file, if there is one.
            if (currentIcon != null && new File(currentIcon).exists() && new File(currentIcon).getParent() != null)
                AppState.getInstance().mFileBrowserFragment.setCurrentDir(FileBrowserFilterType.MARKER_IMAGES, new File(currentIcon).getParent());

            // Limits the browser to marker image files and to a single pick.
            args.putInt("ARG_FILTER_TYPE", FileBrowserFilterType.MARKER_IMAGES.ordinal());
            args.putBoolean("ARG_MULTISELECTION", false);
            fragment.setArguments(args);
            // Retaining the instance keeps the browser dialog's state through a configuration
            // change such as a rotation.
            fragment.setRetainInstance(true);
            fragment.show(ft, "TAG_DIALOG_FILE");
        } else if (source == 1) {
            LibraryMarkerIconsFragment fragment = new LibraryMarkerIconsFragment();
            // Lets the library mark the icon in use; the value may be null.
            args.putString("ARG_HIGHLIGHTED_LIBRARY_MARKER_ICON", currentIcon);
            fragment.setArguments(args);
            fragment.show(ft, "TAG_DIALOG_LIBRARY_MARKER_ICON");
        } else if (source == 2) {
            LinkedImagesFragment fragment = new LinkedImagesFragment();
            TracksFile tracksFile = waypoint.getTracksFile();
            // A waypoint that belongs to no tracks file passes a null path.
            args.putString(LinkedImagesFragment.ARG_CUSTOM_ICONS_TRACKS_FILE_PATH, tracksFile != null ? tracksFile.mFilePath : null);
            args.putStringArrayList(LinkedImagesFragment.ARG_CUSTOM_ICONS_PATHS, waypoint.getAllLinksCachePaths(activity, false));
            args.putStringArrayList(LinkedImagesFragment.ARG_CUSTOM_ICONS_DESCRIPTIONS, waypoint.getAllLinksDescriptions(activity, false));
            fragment.setArguments(args);
            fragment.show(ft, LinkedImagesFragment.TAG_DIALOG_LINKED_IMAGE);
        }
    }

    /**
     * Sets an icon picked after {@link #editWaypointIcon(AppCompatActivity, Waypoint, String, int, boolean)}.
     *
     * @param files    The picked icon; only the first path is used.
     * @param args     The arguments the picker was opened with.
     * @param listener Called with the icon path once it is set.
     */
    public void setWaypointIcon(ArrayList<String> files, Bundle args, OnSuccessWaypointListener listener) {
        // files must hold at least one entry, or get(0) throws; a null path or a missing name
        // returns without any change.
        String path = files.get(0);
        String name = args.getString(ARG_WAYPOINT_ICON_NAME);
        if (path == null || name == null)
            return;

        // Drops any bitmap cached under the picked path or under the target name, so the next draw
        // decodes the new image instead of showing a stale one.
        AppState.getInstance().mCaching.mCachedBitmaps.remove(path);
        AppState.getInstance().mCaching.mCachedBitmaps.remove(name);

        if (args.getBoolean(ARG_WAYPOINT_ICON_SET_SYMBOL)) {
            // put replaces an existing mapping, so a new pick for the same symbol overwrites the
            // old icon.
            mWaypointSymbolIcons.put(name, path);
            // Tells the waypoint icons screen that the symbol list changed.
            AppState.getInstance().mWaypointIconsActivity.mSymbolsChanged = true;
        } else {
            Waypoint waypoint = getWaypointById(name);
            // If the ID matches no open waypoint, nothing changes and the listener is not called.
            if (waypoint == null)
                return;

            // Marks the icon as picked by the user and the waypoint as changed before the file is
            // saved.
            waypoint.mCustomIcon = true;
            waypoint.mIcon = path;
            waypoint.mMetadataModified = true;

            TracksFile tracksFile = waypoint.getTracksFile();
            if (tracksFile != null) {
                // Rewrites the file's cached copy with the new icon; for a Trackbook file the edit
                // is also handed to TrackbookState.
                tracksFile.saveToCache(MainApplication.getAppContext(), false);
                if (tracksFile.isTrackbookTracksFile())
                    TrackbookState.getInstance().onEditWaypoint(MainApplication.getAppContext(), waypoint);
            }
        }

        // The main activity redraws its markers after both a symbol change and a waypoint change.
        AppState.getInstance().mMainActivity.mRedrawMarkers = true;

        if (listener != null)
            listener.onSuccess(path);
    }

    /**
     * Finds a waypoint by its ID "index#file hash" (Waypoint.getWaypointId()).
     */
    private static Waypoint getWaypointById(String waypointId) {
        // The ID "12#abc" splits at the first '#' into index 12 and file hash "abc"; an ID without
        // '#' or starting with it gives null.
        int separator = waypointId.indexOf('#');
        if (separator < 1)
            return null;

        int index;
        try {
            // A part that is not a number, such as "x#abc", returns null instead of throwing.
            index = Integer.parseInt(waypointId.substring(0, separator));
        } catch (NumberFormatException e) {
            return null;
        }
        String fileHash = waypointId.substring(separator + 1);

        for (TracksFile tracksFile : AppState.getInstance().getAllTracksFiles().mTracksFiles) {
            // The first open file with that hash and enough waypoints supplies the waypoint at
            // that index.
            if (tracksFile.mFileHash.equals(fileHash) && index < tracksFile.mWaypoints.size())
                return tracksFile.mWaypoints.get(index);
        }
        return null;
    }

    //####################################################################################
    // Loading and saving
    //####################################################################################

    /**
     * Sets default settings of the app.
     */
    public void setDefaultSettings() {
        // Base defaults come first, so base fields such as mOfflineMapDataDir are set before the
        // old-name copies at the end read them.
        setDefaultSettingsBase();

        mApplicationLaunchCount = 0;

        mLanguage = "";
        mTheme = ThemeType.LIGHT;
        mKeepScreenOn = false;
        mDisableScreenLock = false;
        mShowInFullscreen = false;
        mOrientationLock = OrientationLock.NONE;
        // 7 shows the compass, the my-location button and the zoom buttons.
        mShowMapButtons = 1 | 2 | 4;
        // 15 turns on all four gestures.
        mEnableMapGestures = 1 | 2 | 4 | 8;
        mShowOnlineMapBiggerLocationIcon = false;
        mShowCoordinates = false;
        mShowCrosshairs = false;
        mShowScaleBar = true;
        mShowFollowGPSButton = true;
        mVolumeButtonsAsZoom = false;
        // 50 m/s, which is 180 km/h.
        mMaxSpeedOnSpeedometer = 50.0f;
        mMoveToTracksWaypointsOnStartup = true;
        mShowCloseConfirmation = true;
        mShowToolbar = true;
        mShowTrackName = true;
        // Left empty here; loadSettings fills it from storage or with the default buttons.
        mToolbarActionButtons = new ArrayList<>();

        mFileBrowserUseExternalBrowser = false;
        mLoadLastOpenedFiles = true;
        mRecursiveCounting = false;
        mOpenLastDirectory = true;
        mShowSelectedFilesCount = true;
        mTracksDir = DEFAULT_TRACKS_DIR;
        mScreenshotsDir = DEFAULT_SCREENSHOTS_DIR;
        mFileBrowserStartDir = null;
        mFileBrowserActivitySelectedTab = 0;
        mFileBrowserDontCloseOpenedFiles = false;
        mFileBrowserReverseSorting = false;
        mFileBrowserShowWarningCompress = true;
        mFileBrowserSort = FileBrowserSortType.NAME;
        mFavoriteFiles = new ArrayList<>();
        // The wrapper locks single calls on the map; iterating or copying it still needs
        // synchronized on the map, as saveSettings does.
        mHistoryFiles = Collections.synchronizedMap(new LinkedHashMap<String, Long>());

        // Google Maps, ID 0, is the starting map.
        mTMSProviderId = TMS_PROVIDER_GOOGLE_MAPS_ID;
        mTMSMapType = TMSMapType.NORMAL;
        mWMSProviderId = -1;
        mWMSProviders = new ArrayList<>();
        mCustomTMSProviders = new ArrayList<>();
        mOpenWeatherMapProviderId = -1;
        mLastWeatherRefreshTime = 0;
        mCameraStartLat = 0.0;
        mCameraStartLng = 0.0;
        // NaN marks no saved camera; every comparison with NaN is false, so readers must use
        // Float.isNaN.
        mCameraStartZoom = Float.NaN;
        mCameraStartTilt = 0.0f;
        mCameraStartBearing = 0.0f;

        mMoveToTrack = true;
        mShowMarkers = true;
        mShowBaseMarkers = true;
        mShowTrackGraph = true;
        mSpeedInGraph = true;
        mShowTrackPreview = true;
        mTrackResolveOverlappingWaypoints = false;
        mShowDirectionMarkers = true;
        mShowDistanceMarkers = false;
        // 1000 m, one marker per kilometre.
        mDistanceMarkersDistance = 1000.0f;
        mTrackElevationChangeFlat = 1.0f;
        mSmoothTrackData = 0;
        mTrackGraphXAxis = TrackGraphXAxis.DISTANCE;
        mTrackMapGraphData = -1;
        mTrackMapGraphPin = false;
        mTrackShowInfoMapGraphData = true;
        mTrackWidth = 5;
        mTrackOutline = true;
        mTrackCustomColor = false;
        mTrackLineSegments = false;
        mTrackLineData = -1;
        mTrackLineDataGradientMode = TrackLineDataGradientMode.DYNAMIC;
        mTrackLineDataGradientModeMinValue = 0.0f;
        mTrackLineDataGradientModeMaxValue = 100.0f;
        // 10 colours; getTrackLineDataColors spreads them from blue to red.
        mTrackLineDataGradientNumColors = 10;
        // Empty here; loadSettings fills it from storage or resets it to DEFAULT_TRACK_COLORS.
        mTrackColors = new ArrayList<>();
        mTrackColorsGripLeft = false;
        mStartMarkerIcon = "default";
        mEndMarkerIcon = "default";
        mTrackInfoShowFileInfo = false;
        mTrackListActivitySelectedTab = 0;
        mTrackListActivityShowFiles = true;
        mGraphShowAllPoints = false;
        mGraphShowPreviewGraph = true;
        mGraphZoomYAxis = false;

        mWaypointShowWaypointPreview = true;
        mTransparentMarkers = false;
        mShowWaypointNames = true;
        mWaypointSymbolIcons = new LinkedHashMap<>();
        // Maps the fallback symbol to the built-in marker; a stored map loaded later replaces this
        // one completely.
        mWaypointSymbolIcons.put("default", "default");
        mWaypointInfoShowFileInfo = false;
        mWaypointListActivitySelectedTab = 0;
        mWaypointListActivityShowFiles = true;

        mDistanceUnits = DistanceUnits.METRIC_M_KM;
        mElevationUnits = ElevationUnits.METERS;
        mSpeedUnits = SpeedUnits.KILOMETERS_PER_HOUR;
        mElevationChangeUnits = ElevationChangeUnits.PERCENT_OF_SLOPE;
        mTemperatureUnits = TemperatureUnits.CELSIUS;
        mPrecipitationUnits = PrecipitationUnits.MILLIMETERS;
        mCoordinateType = CoordinateType.LAT_LNG;
        mLatLngFormat = CoordinateTypeLatLngFormat.DEG;
        mTimeZoneType = TimeZoneType.SYSTEM;
        mHour24Format = true;

        mFollowGPSPosition = false;
        mRotateMap = false;
        mRotateCameraAccordingToGPS = false;
        mMovePositionDownWhenFollowingGPS = false;
        mShowOffTrackWarning = false;
        // 50 m, inside the 5 to 1500 m range of the field.
        mOffTrackWarningDistance = 50.0f;
        mOffTrackWarningVoiceNotification = false;
        mWaypointNotification = false;
        mWaypointNotificationAutoHide = true;
        mWaypointNotificationDistance = 100.0f;
        mWaypointNotificationVoiceNotification = false;
        mShowWaypoints = true;

        mShowPanoramioPhotos = false;
        mAlwaysDownloadImages = false;

        mEnableCrashlytics = false;
        mEnableGoogleAnalytics = false;

        mTrackbookJwtToken = "";

        // The old-name copies start equal to the base values; loadSettings and saveSettings keep
        // them equal.
        mOfflineMapsDir = mOfflineMapDataDir;
        mHasOldOfflineMaps = mHasOldOfflineMapData;
    }

    /**
     * Loads app settings from shared preferences, first migrating the settings of an older
     * version of the app.
     */
    public synchronized void loadSettings() {
        // Defaults first, so each key missing from storage keeps its default; every read below
        // passes the current field value as its fallback.
        setDefaultSettings();

        // A missing key gives -1, so a fresh install also counts as older and goes through the
        // migration.
        int oldVersionCode = mPreferences.getInt(SETTINGS_VERSION_CODE, -1);
        if (oldVersionCode < BuildConfig.VERSION_CODE)
            fixOldSettingsBase(oldVersionCode);

        // Base keys are read after the migration, so they see migrated values.
        loadSettingsBase();

        Gson gson = new GsonBuilder().create();

        mApplicationLaunchCount = mPreferences.getInt(SETTINGS_APPLICATION_LAUNCH_COUNT, mApplicationLaunchCount);

        mLanguage = mPreferences.getString(SETTINGS_USER_INTERFACE_LANGUAGE, mLanguage);
        // getEnum returns the default for a missing key, a value of another type, or a name that
        // is no longer a constant.
        mTheme = getEnum(SETTINGS_USER_INTERFACE_THEME, mTheme);
        mKeepScreenOn = mPreferences.getBoolean(SETTINGS_USER_INTERFACE_KEEP_SCREEN_ON, mKeepScreenOn);
        mDisableScreenLock = mPreferences.getBoolean(SETTINGS_USER_INTERFACE_DISABLE_SCREEN_LOCK, mDisableScreenLock);
        mShowInFullscreen = mPreferences.getBoolean(SETTINGS_USER_INTERFACE_SHOW_IN_FULLSCREEN, mShowInFullscreen);
        mOrientationLock = getEnum(SETTINGS_USER_INTERFACE_ORIENTATION_LOCK, mOrientationLock);
        mShowMapButtons = mPreferences.getInt(SETTINGS_USER_INTERFACE_SHOW_MAP_BUTTONS, mShowMapButtons);
        mEnableMapGestures = mPreferences.getInt(SETTINGS_USER_INTERFACE_ENABLE_MAP_GESTURES, mEnableMapGestures);
        mShowOnlineMapBiggerLocationIcon = mPreferences.getBoolean(SETTINGS_USER_INTERFACE_SHOW_ONLINE_MAP_BIGGER_LOCATION_ICON, mShowOnlineMapBiggerLocationIcon);
        mShowCoordinates = mPreferences.getBoolean(SETTINGS_USER_INTERFACE_SHOW_COORDINATES, mShowCoordinates);
        mShowCrosshairs = mPreferences.getBoolean(SETTINGS_USER_INTERFACE_SHOW_CROSSHAIRS, mShowCrosshairs);
        mShowScaleBar = mPreferences.getBoolean(SETTINGS_USER_INTERFACE_SHOW_SCALE_BAR, mShowScaleBar);
        mShowFollowGPSButton = mPreferences.getBoolean(SETTINGS_USER_INTERFACE_SHOW_FOLLOW_GPS_BUTTON, mShowFollowGPSButton);
        mVolumeButtonsAsZoom = mPreferences.getBoolean(SETTINGS_USER_INTERFACE_VOLUME_BUTTONS_AS_ZOOM, mVolumeButtonsAsZoom);
        mMaxSpeedOnSpeedometer = mPreferences.getFloat(SETTINGS_USER_INTERFACE_MAX_SPEED_ON_SPEEDOMETER, mMaxSpeedOnSpeedometer);
        mMoveToTracksWaypointsOnStartup = mPreferences.getBoolean(SETTINGS_USER_INTERFACE_MOVE_TO_TRACKS_WAYPOINTS_ON_STARTUP, mMoveToTracksWaypointsOnStartup);
        mShowCloseConfirmation = mPreferences.getBoolean(SETTINGS_USER_INTERFACE_SHOW_CLOSE_CONFIRMATION, mShowCloseConfirmation);
        mShowToolbar = mPreferences.getBoolean(SETTINGS_USER_INTERFACE_SHOW_TOOLBAR, mShowToolbar);
        mShowTrackName = mPreferences.getBoolean(SETTINGS_USER_INTERFACE_SHOW_TRACK_NAME, mShowTrackName);

        // A missing count or a count of 0 loads the default buttons instead of an empty toolbar.
        int toolbarActionButtonsCount = mPreferences.getInt(SETTINGS_USER_INTERFACE_TOOLBAR_ACTION_BUTTONS_COUNT, 0);
        if (toolbarActionButtonsCount > 0) {
            for (int i = 0; i < toolbarActionButtonsCount; i++)
                mToolbarActionButtons.add(getToolbarActionButton(SETTINGS_USER_INTERFACE_TOOLBAR_ACTION_BUTTON + i));
        } else
            resetToolbarActionButtonsToDefault();

        mFileBrowserUseExternalBrowser = mPreferences.getBoolean(SETTINGS_FILE_BROWSER_USE_EXTERNAL_BROWSER, mFileBrowserUseExternalBrowser);
        mLoadLastOpenedFiles = mPreferences.getBoolean(SETTINGS_FILE_BROWSER_LOAD_LAST_OPENED_FILES, mLoadLastOpenedFiles);
        mRecursiveCounting = mPreferences.getBoolean(SETTINGS_FILE_BROWSER_RECURSIVE_COUNTING, mRecursiveCounting);
        mOpenLastDirectory = mPreferences.getBoolean(SETTINGS_FILE_BROWSER_OPEN_LAST_DIRECTORY, mOpenLastDirectory);
        mShowSelectedFilesCount = mPreferences.getBoolean(SETTINGS_FILE_BROWSER_SHOW_SELECTED_FILES_COUNT, mShowSelectedFilesCount);
        mTracksDir = mPreferences.getString(SETTINGS_FILE_BROWSER_TRACKS_DIR, mTracksDir);
        mScreenshotsDir = mPreferences.getString(SETTINGS_FILE_BROWSER_SCREENSHOTS_DIR, mScreenshotsDir);
        mFileBrowserStartDir = mPreferences.getString(SETTINGS_FILE_BROWSER_START_DIR, mFileBrowserStartDir);
        mFileBrowserActivitySelectedTab = mPreferences.getInt(SETTINGS_FILE_BROWSER_SELECTED_TAB, mFileBrowserActivitySelectedTab);
        mFileBrowserDontCloseOpenedFiles = mPreferences.getBoolean(SETTINGS_FILE_BROWSER_DONT_CLOSE_OPENED_FILES, mFileBrowserDontCloseOpenedFiles);
        mFileBrowserReverseSorting = mPreferences.getBoolean(SETTINGS_FILE_BROWSER_REVERSE_SORTING, mFileBrowserReverseSorting);
        mFileBrowserShowWarningCompress = mPreferences.getBoolean(SETTINGS_FILE_BROWSER_SHOW_WARNING_COMPRESS, mFileBrowserShowWarningCompress);
        mFileBrowserSort = getEnum(SETTINGS_FILE_BROWSER_SORT, mFileBrowserSort);
        // The anonymous TypeToken subclass keeps the generic type, so Gson builds an
        // ArrayList<String>; a missing or broken value keeps the default empty list.
        ArrayList<String> favoriteFiles = getJson(gson, SETTINGS_FILE_BROWSER_FAVORITE_FILES, new TypeToken<ArrayList<String>>(){}.getType());
        if (favoriteFiles != null)
            mFavoriteFiles = favoriteFiles;
        // Read as a LinkedHashMap to keep the stored order, then wrapped again like the default
        // map.
        LinkedHashMap<String, Long> historyFiles = getJson(gson, SETTINGS_FILE_BROWSER_HISTORY_FILES, new TypeToken<LinkedHashMap<String, Long>>(){}.getType());
        if (historyFiles != null)
            mHistoryFiles = Collections.synchronizedMap(historyFiles);

        mTMSProviderId = mPreferences.getInt(SETTINGS_MAP_TMS_PROVIDER_ID, mTMSProviderId);
        mTMSMapType = getEnum(SETTINGS_MAP_TMS_MAP_TYPE, mTMSMapType);
        // Reads keys 0 to count - 1; an entry that fails to parse is skipped, so later entries
        // move up and no null is left in the list.
        int customTMSProvidersCount = mPreferences.getInt(SETTINGS_MAP_CUSTOM_TMS_PROVIDERS_COUNT, 0);
        for (int i = 0; i < customTMSProvidersCount; i++) {
            CustomTMSProvider customTMSProvider = getJson(gson, SETTINGS_MAP_CUSTOM_TMS_PROVIDER + i, new TypeToken<CustomTMSProvider>(){}.getType());
            if (customTMSProvider != null)
                mCustomTMSProviders.add(customTMSProvider);
        }
        // The ID is loaded on its own; it is not checked against the providers read next, and an
        // unknown ID shows as "none".
        mWMSProviderId = mPreferences.getInt(SETTINGS_MAP_WMS_PROVIDER_ID, mWMSProviderId);
        int wmsProvidersCount = mPreferences.getInt(SETTINGS_MAP_WMS_PROVIDERS_COUNT, 0);
        for (int i = 0; i < wmsProvidersCount; i++) {
            WMSProvider wmsProvider = getJson(gson, SETTINGS_MAP_WMS_PROVIDER + i, new TypeToken<WMSProvider>(){}.getType());
            if (wmsProvider != null)
                mWMSProviders.add(wmsProvider);
        }
        mOpenWeatherMapProviderId = mPreferences.getInt(SETTINGS_MAP_OPENWEATHERMAP_PROVIDER_ID, mOpenWeatherMapProviderId);
        // The fallback is encoded the same way, so a missing key gives 0.0 back.
        mCameraStartLat = Double.longBitsToDouble(mPreferences.getLong(SETTINGS_MAP_CAMERA_START_LAT, Double.doubleToRawLongBits(mCameraStartLat)));
        mCameraStartLng = Double.longBitsToDouble(mPreferences.getLong(SETTINGS_MAP_CAMERA_START_LNG, Double.doubleToRawLongBits(mCameraStartLng)));
        // A missing zoom key leaves NaN, meaning no saved camera.
        mCameraStartZoom = mPreferences.getFloat(SETTINGS_MAP_CAMERA_START_ZOOM, mCameraStartZoom);
        mCameraStartTilt = mPreferences.getFloat(SETTINGS_MAP_CAMERA_START_TILT, mCameraStartTilt);
        mCameraStartBearing = mPreferences.getFloat(SETTINGS_MAP_CAMERA_START_BEARING, mCameraStartBearing);

        mMoveToTrack = mPreferences.getBoolean(SETTINGS_TRACK_ROUTE_MOVE_TO_TRACK, mMoveToTrack);
        mShowMarkers = mPreferences.getBoolean(SETTINGS_TRACK_ROUTE_SHOW_MARKERS, mShowMarkers);
        mShowBaseMarkers = mPreferences.getBoolean(SETTINGS_TRACK_ROUTE_SHOW_BASE_MARKERS, mShowBaseMarkers);
        mShowTrackGraph = mPreferences.getBoolean(SETTINGS_TRACK_ROUTE_SHOW_TRACK_GRAPH, mShowTrackGraph);
        mSpeedInGraph = mPreferences.getBoolean(SETTINGS_TRACK_ROUTE_SPEED_IN_GRAPH, mSpeedInGraph);
        mShowTrackPreview = mPreferences.getBoolean(SETTINGS_TRACK_ROUTE_SHOW_TRACK_PREVIEW, mShowTrackPreview);
        mTrackResolveOverlappingWaypoints = mPreferences.getBoolean(SETTINGS_TRACK_ROUTE_RESOLVE_OVERLAPPING_WAYPOINTS, mTrackResolveOverlappingWaypoints);
        mShowDirectionMarkers = mPreferences.getBoolean(SETTINGS_TRACK_ROUTE_SHOW_DIRECTION_MARKERS, mShowDirectionMarkers);
        mShowDistanceMarkers = mPreferences.getBoolean(SETTINGS_TRACK_ROUTE_SHOW_DISTANCE_MARKERS, mShowDistanceMarkers);
        mDistanceMarkersDistance = mPreferences.getFloat(SETTINGS_TRACK_ROUTE_DISTANCE_MARKERS_DISTANCE, mDistanceMarkersDistance);
        mTrackElevationChangeFlat = mPreferences.getFloat(SETTINGS_TRACK_ROUTE_ELEVATION_CHANGE_FLAT, mTrackElevationChangeFlat);
        mSmoothTrackData = mPreferences.getInt(SETTINGS_TRACK_ROUTE_SMOOTH_DATA, mSmoothTrackData);
        mTrackGraphXAxis = getEnum(SETTINGS_TRACK_ROUTE_GRAPH_X_AXIS, mTrackGraphXAxis);
        mTrackMapGraphData = mPreferences.getInt(SETTINGS_TRACK_ROUTE_MAP_GRAPH_DATA, mTrackMapGraphData);
        mTrackMapGraphPin = mPreferences.getBoolean(SETTINGS_TRACK_ROUTE_MAP_GRAPH_PIN, mTrackMapGraphPin);
        mTrackShowInfoMapGraphData = mPreferences.getBoolean(SETTINGS_TRACK_ROUTE_SHOW_INFO_MAP_GRAPH_DATA, mTrackShowInfoMapGraphData);
        mTrackWidth = mPreferences.getInt(SETTINGS_TRACK_ROUTE_TRACK_WIDTH, mTrackWidth);
        mTrackOutline = mPreferences.getBoolean(SETTINGS_TRACK_ROUTE_TRACK_OUTLINE, mTrackOutline);
        mTrackCustomColor = mPreferences.getBoolean(SETTINGS_TRACK_ROUTE_TRACK_CUSTOM_COLOR, mTrackCustomColor);
        mTrackLineSegments = mPreferences.getBoolean(SETTINGS_TRACK_ROUTE_TRACK_LINE_SEGMENTS, mTrackLineSegments);
        mTrackLineData = mPreferences.getInt(SETTINGS_TRACK_ROUTE_TRACK_LINE_DATA, mTrackLineData);
        mTrackLineDataGradientMode = getEnum(SETTINGS_TRACK_ROUTE_TRACK_LINE_DATA_GRADIENT_MODE, mTrackLineDataGradientMode);
        mTrackLineDataGradientModeMinValue = mPreferences.getFloat(SETTINGS_TRACK_ROUTE_TRACK_LINE_DATA_GRADIENT_MODE_MIN_VALUE, mTrackLineDataGradientModeMinValue);
        mTrackLineDataGradientModeMaxValue = mPreferences.getFloat(SETTINGS_TRACK_ROUTE_TRACK_LINE_DATA_GRADIENT_MODE_MAX_VALUE, mTrackLineDataGradientModeMaxValue);
        mTrackLineDataGradientNumColors = mPreferences.getInt(SETTINGS_TRACK_ROUTE_TRACK_LINE_DATA_GRADIENT_NUM_COLORS, mTrackLineDataGradientNumColors);
        // A missing colour i falls back to built-in colour i modulo 8: colour 9 would get
        // DEFAULT_TRACK_COLORS[1].
        int trackColorsCount = mPreferences.getInt(SETTINGS_TRACK_ROUTE_TRACK_COLORS_COUNT, 0);
        if (trackColorsCount > 0) {
            for (int i = 0; i < trackColorsCount; i++)
                mTrackColors.add(mPreferences.getInt(SETTINGS_TRACK_ROUTE_TRACK_COLOR + i, DEFAULT_TRACK_COLORS[i % DEFAULT_TRACK_COLORS.length]));
        } else
            resetTrackColorsToDefault();
        mTrackColorsGripLeft = mPreferences.getBoolean(SETTINGS_TRACK_ROUTE_TRACK_COLORS_GRIP_LEFT, mTrackColorsGripLeft);
        mStartMarkerIcon = mPreferences.getString(SETTINGS_TRACK_ROUTE_START_MARKER_ICON, mStartMarkerIcon);
        mEndMarkerIcon = mPreferences.getString(SETTINGS_TRACK_ROUTE_END_MARKER_ICON, mEndMarkerIcon);
        mTrackInfoShowFileInfo = mPreferences.getBoolean(SETTINGS_TRACK_INFO_SHOW_FILE_INFO, mTrackInfoShowFileInfo);
        mTrackListActivitySelectedTab = mPreferences.getInt(SETTINGS_TRACK_LIST_SELECTED_TAB, mTrackListActivitySelectedTab);
        mTrackListActivityShowFiles = mPreferences.getBoolean(SETTINGS_TRACK_LIST_SHOW_FILES, mTrackListActivityShowFiles);
        mGraphShowAllPoints = mPreferences.getBoolean(SETTINGS_GRAPH_SHOW_ALL_POINTS, mGraphShowAllPoints);
        mGraphShowPreviewGraph = mPreferences.getBoolean(SETTINGS_GRAPH_SHOW_PREVIEW_GRAPH, mGraphShowPreviewGraph);
        mGraphZoomYAxis = mPreferences.getBoolean(SETTINGS_GRAPH_ZOOM_Y_AXIS, mGraphZoomYAxis);

        mWaypointShowWaypointPreview = mPreferences.getBoolean(SETTINGS_WAYPOINT_SHOW_WAYPOINT_PREVIEW, mWaypointShowWaypointPreview);
        mTransparentMarkers = mPreferences.getBoolean(SETTINGS_WAYPOINT_TRANSPARENT_MARKERS, mTransparentMarkers);
        mShowWaypointNames = mPreferences.getBoolean(SETTINGS_WAYPOINT_SHOW_WAYPOINT_NAMES, mShowWaypointNames);
        // The stored map replaces the default completely, so the "default" symbol entry is there
        // only if it was saved.
        LinkedHashMap<String, String> waypointSymbolIcons = getJson(gson, SETTINGS_WAYPOINT_SYMBOL_ICONS, new TypeToken<LinkedHashMap<String, String>>(){}.getType());
        if (waypointSymbolIcons != null)
            mWaypointSymbolIcons = waypointSymbolIcons;
        mWaypointInfoShowFileInfo = mPreferences.getBoolean(SETTINGS_WAYPOINT_INFO_SHOW_FILE_INFO, mWaypointInfoShowFileInfo);
        mWaypointListActivitySelectedTab = mPreferences.getInt(SETTINGS_WAYPOINT_LIST_SELECTED_TAB, mWaypointListActivitySelectedTab);
        mWaypointListActivityShowFiles = mPreferences.getBoolean(SETTINGS_WAYPOINT_LIST_SHOW_FILES, mWaypointListActivityShowFiles);

        mDistanceUnits = getEnum(SETTINGS_UNITS_DISTANCE, mDistanceUnits);
        mElevationUnits = getEnum(SETTINGS_UNITS_ELEVATION, mElevationUnits);
        mSpeedUnits = getEnum(SETTINGS_UNITS_SPEED, mSpeedUnits);
        mElevationChangeUnits = getEnum(SETTINGS_UNITS_ELEVATION_CHANGE, mElevationChangeUnits);
        mTemperatureUnits = getEnum(SETTINGS_UNITS_TEMPERATURE, mTemperatureUnits);
        mPrecipitationUnits = getEnum(SETTINGS_UNITS_PRECIPITATION, mPrecipitationUnits);
        mCoordinateType = getEnum(SETTINGS_UNITS_COORDINATE_TYPE, mCoordinateType);
        mLatLngFormat = getEnum(SETTINGS_UNITS_LAT_LNG_FORMAT, mLatLngFormat);
        mTimeZoneType = getEnum(SETTINGS_UNITS_TIME_ZONE, mTimeZoneType);
        mHour24Format = mPreferences.getBoolean(SETTINGS_UNITS_HOUR_24_FORMAT, mHour24Format);

        mFollowGPSPosition = mPreferences.getBoolean(SETTINGS_GPS_FOLLOW_GPS_POSITION, mFollowGPSPosition);
        mRotateMap = mPreferences.getBoolean(SETTINGS_GPS_ROTATE_MAP, mRotateMap);
        mRotateCameraAccordingToGPS = mPreferences.getBoolean(SETTINGS_GPS_ROTATE_CAMERA_ACCORDING_TO_GPS, mRotateCameraAccordingToGPS);
        mMovePositionDownWhenFollowingGPS = mPreferences.getBoolean(SETTINGS_GPS_MOVE_POSITION_DOWN_WHEN_FOLLOWING_GPS, mMovePositionDownWhenFollowingGPS);
        mShowOffTrackWarning = mPreferences.getBoolean(SETTINGS_GPS_SHOW_OFF_TRACK_WARNING, mShowOffTrackWarning);
        mOffTrackWarningDistance = mPreferences.getFloat(SETTINGS_GPS_OFF_TRACK_WARNING_DISTANCE, mOffTrackWarningDistance);
        mOffTrackWarningVoiceNotification = mPreferences.getBoolean(SETTINGS_GPS_OFF_TRACK_WARNING_VOICE_NOTIFICATION, mOffTrackWarningVoiceNotification);
        mWaypointNotification = mPreferences.getBoolean(SETTINGS_GPS_WAYPOINT_NOTIFICATION, mWaypointNotification);
        mWaypointNotificationAutoHide = mPreferences.getBoolean(SETTINGS_GPS_WAYPOINT_NOTIFICATION_AUTO_HIDE, mWaypointNotificationAutoHide);
        mWaypointNotificationDistance = mPreferences.getFloat(SETTINGS_GPS_WAYPOINT_NOTIFICATION_DISTANCE, mWaypointNotificationDistance);
        mWaypointNotificationVoiceNotification = mPreferences.getBoolean(SETTINGS_GPS_WAYPOINT_NOTIFICATION_VOICE_NOTIFICATION, mWaypointNotificationVoiceNotification);
        mShowWaypoints = mPreferences.getBoolean(SETTINGS_SHOW_WAYPOINTS, mShowWaypoints);

        mShowPanoramioPhotos = mPreferences.getBoolean(SETTINGS_IMAGES_SHOW_PANORAMIO_PHOTOS, mShowPanoramioPhotos);
        mAlwaysDownloadImages = mPreferences.getBoolean(SETTINGS_IMAGES_ALWAYS_DOWNLOAD_IMAGES, mAlwaysDownloadImages);

        mEnableCrashlytics = mPreferences.getBoolean(SETTINGS_PRIVACY_ENABLE_CRASHLYTICS, mEnableCrashlytics);
        mEnableGoogleAnalytics = mPreferences.getBoolean(SETTINGS_PRIVACY_ENABLE_GOOGLE_ANALYTICS, mEnableGoogleAnalytics);

        mTrackbookJwtToken = mPreferences.getString(SETTINGS_TRACKBOOK_JWT_TOKEN, mTrackbookJwtToken);

        // Refreshes the old-name copies from the base values that loadSettingsBase has just read.
        mOfflineMapsDir = mOfflineMapDataDir;
        mHasOldOfflineMaps = mHasOldOfflineMapData;
    }

    /**
     * Saves app settings to shared preferences.
     *
     * @param editor An editor to put the settings in, which the caller then commits, or
     *               <code>null</code> to save them right away.
     */
    public synchronized void saveSettings(SharedPreferences.Editor editor) {
        // A passed editor lets the caller batch these keys with others and choose when to commit.
        SharedPreferences.Editor e = (editor != null) ? editor : mPreferences.edit();

        // Changes made through the older field names
        if (mOfflineMapsDir != null && !mOfflineMapsDir.equals(mOfflineMapDataDir))
            mOfflineMapDataDir = mOfflineMapsDir;
        // The flag stays true only if both names still say true, so either name can clear it but
        // neither can set it.
        mHasOldOfflineMapData = mHasOldOfflineMapData && mHasOldOfflineMaps;
        // Both old names are synced back, so they match the base values after saving.
        mOfflineMapsDir = mOfflineMapDataDir;
        mHasOldOfflineMaps = mHasOldOfflineMapData;

        saveSettingsBase(e);

        Gson gson = new GsonBuilder().create();

        // Stamps the running version, so the next load does not migrate again.
        e.putInt(SETTINGS_VERSION_CODE, BuildConfig.VERSION_CODE);
        e.putInt(SETTINGS_APPLICATION_LAUNCH_COUNT, mApplicationLaunchCount);

        e.putString(SETTINGS_USER_INTERFACE_LANGUAGE, mLanguage);
        // Enums are written by name, and getEnum reads them back.
        e.putString(SETTINGS_USER_INTERFACE_THEME, mTheme.name());
        e.putBoolean(SETTINGS_USER_INTERFACE_KEEP_SCREEN_ON, mKeepScreenOn);
        e.putBoolean(SETTINGS_USER_INTERFACE_DISABLE_SCREEN_LOCK, mDisableScreenLock);
        e.putBoolean(SETTINGS_USER_INTERFACE_SHOW_IN_FULLSCREEN, mShowInFullscreen);
        e.putString(SETTINGS_USER_INTERFACE_ORIENTATION_LOCK, mOrientationLock.name());
        e.putInt(SETTINGS_USER_INTERFACE_SHOW_MAP_BUTTONS, mShowMapButtons);
        e.putInt(SETTINGS_USER_INTERFACE_ENABLE_MAP_GESTURES, mEnableMapGestures);
        e.putBoolean(SETTINGS_USER_INTERFACE_SHOW_ONLINE_MAP_BIGGER_LOCATION_ICON, mShowOnlineMapBiggerLocationIcon);
        e.putBoolean(SETTINGS_USER_INTERFACE_SHOW_COORDINATES, mShowCoordinates);
        e.putBoolean(SETTINGS_USER_INTERFACE_SHOW_CROSSHAIRS, mShowCrosshairs);
        e.putBoolean(SETTINGS_USER_INTERFACE_SHOW_SCALE_BAR, mShowScaleBar);
        e.putBoolean(SETTINGS_USER_INTERFACE_SHOW_FOLLOW_GPS_BUTTON, mShowFollowGPSButton);
        e.putBoolean(SETTINGS_USER_INTERFACE_VOLUME_BUTTONS_AS_ZOOM, mVolumeButtonsAsZoom);
        e.putFloat(SETTINGS_USER_INTERFACE_MAX_SPEED_ON_SPEEDOMETER, mMaxSpeedOnSpeedometer);
        e.putBoolean(SETTINGS_USER_INTERFACE_MOVE_TO_TRACKS_WAYPOINTS_ON_STARTUP, mMoveToTracksWaypointsOnStartup);
        e.putBoolean(SETTINGS_USER_INTERFACE_SHOW_CLOSE_CONFIRMATION, mShowCloseConfirmation);
        e.putBoolean(SETTINGS_USER_INTERFACE_SHOW_TOOLBAR, mShowToolbar);
        e.putBoolean(SETTINGS_USER_INTERFACE_SHOW_TRACK_NAME, mShowTrackName);
        // Numbered keys first, then the count; with fewer buttons than before, the extra numbered
        // keys stay stored but are never read.
        for (int i = 0; i < mToolbarActionButtons.size(); i++)
            e.putInt(SETTINGS_USER_INTERFACE_TOOLBAR_ACTION_BUTTON + i, mToolbarActionButtons.get(i));
        e.putInt(SETTINGS_USER_INTERFACE_TOOLBAR_ACTION_BUTTONS_COUNT, mToolbarActionButtons.size());

        e.putBoolean(SETTINGS_FILE_BROWSER_USE_EXTERNAL_BROWSER, mFileBrowserUseExternalBrowser);
        e.putBoolean(SETTINGS_FILE_BROWSER_LOAD_LAST_OPENED_FILES, mLoadLastOpenedFiles);
        e.putBoolean(SETTINGS_FILE_BROWSER_RECURSIVE_COUNTING, mRecursiveCounting);
        e.putBoolean(SETTINGS_FILE_BROWSER_OPEN_LAST_DIRECTORY, mOpenLastDirectory);
        e.putBoolean(SETTINGS_FILE_BROWSER_SHOW_SELECTED_FILES_COUNT, mShowSelectedFilesCount);
        e.putString(SETTINGS_FILE_BROWSER_TRACKS_DIR, mTracksDir);
        e.putString(SETTINGS_FILE_BROWSER_SCREENSHOTS_DIR, mScreenshotsDir);
        e.putString(SETTINGS_FILE_BROWSER_START_DIR, mFileBrowserStartDir);
        e.putInt(SETTINGS_FILE_BROWSER_SELECTED_TAB, mFileBrowserActivitySelectedTab);
        e.putBoolean(SETTINGS_FILE_BROWSER_DONT_CLOSE_OPENED_FILES, mFileBrowserDontCloseOpenedFiles);
        e.putBoolean(SETTINGS_FILE_BROWSER_REVERSE_SORTING, mFileBrowserReverseSorting);
        e.putBoolean(SETTINGS_FILE_BROWSER_SHOW_WARNING_COMPRESS, mFileBrowserShowWarningCompress);
        e.putString(SETTINGS_FILE_BROWSER_SORT, mFileBrowserSort.name());
        e.putString(SETTINGS_FILE_BROWSER_FAVORITE_FILES, gson.toJson(mFavoriteFiles));
        // The copy runs under the map's lock, since the synchronized wrapper does not guard the
        // iteration that copying performs.
        synchronized (mHistoryFiles) {
            e.putString(SETTINGS_FILE_BROWSER_HISTORY_FILES, gson.toJson(new LinkedHashMap<>(mHistoryFiles)));
        }

        e.putInt(SETTINGS_MAP_TMS_PROVIDER_ID, mTMSProviderId);
        e.putString(SETTINGS_MAP_TMS_MAP_TYPE, mTMSMapType.name());
        e.putInt(SETTINGS_MAP_WMS_PROVIDER_ID, mWMSProviderId);
        // Providers are written in list order, matching the order loadSettings reads them back.
        for (int i = 0; i < mWMSProviders.size(); i++)
            e.putString(SETTINGS_MAP_WMS_PROVIDER + i, gson.toJson(mWMSProviders.get(i)));
        e.putInt(SETTINGS_MAP_WMS_PROVIDERS_COUNT, mWMSProviders.size());
        for (int i = 0; i < mCustomTMSProviders.size(); i++)
            e.putString(SETTINGS_MAP_CUSTOM_TMS_PROVIDER + i, gson.toJson(mCustomTMSProviders.get(i)));
        e.putInt(SETTINGS_MAP_CUSTOM_TMS_PROVIDERS_COUNT, mCustomTMSProviders.size());
        e.putInt(SETTINGS_MAP_OPENWEATHERMAP_PROVIDER_ID, mOpenWeatherMapProviderId);
        // The raw bits keep the full double precision that a float key would lose.
        e.putLong(SETTINGS_MAP_CAMERA_START_LAT, Double.doubleToRawLongBits(mCameraStartLat));
        e.putLong(SETTINGS_MAP_CAMERA_START_LNG, Double.doubleToRawLongBits(mCameraStartLng));
        // A NaN zoom is stored as NaN and loads back as NaN, so the "no saved camera" state
        // survives.
        e.putFloat(SETTINGS_MAP_CAMERA_START_ZOOM, mCameraStartZoom);
        e.putFloat(SETTINGS_MAP_CAMERA_START_TILT, mCameraStartTilt);
        e.putFloat(SETTINGS_MAP_CAMERA_START_BEARING, mCameraStartBearing);

        e.putBoolean(SETTINGS_TRACK_ROUTE_MOVE_TO_TRACK, mMoveToTrack);
        e.putBoolean(SETTINGS_TRACK_ROUTE_SHOW_MARKERS, mShowMarkers);
        e.putBoolean(SETTINGS_TRACK_ROUTE_SHOW_BASE_MARKERS, mShowBaseMarkers);
        e.putBoolean(SETTINGS_TRACK_ROUTE_SHOW_TRACK_GRAPH, mShowTrackGraph);
        e.putBoolean(SETTINGS_TRACK_ROUTE_SPEED_IN_GRAPH, mSpeedInGraph);
        e.putBoolean(SETTINGS_TRACK_ROUTE_SHOW_TRACK_PREVIEW, mShowTrackPreview);
        e.putBoolean(SETTINGS_TRACK_ROUTE_RESOLVE_OVERLAPPING_WAYPOINTS, mTrackResolveOverlappingWaypoints);
        e.putBoolean(SETTINGS_TRACK_ROUTE_SHOW_DIRECTION_MARKERS, mShowDirectionMarkers);
        e.putBoolean(SETTINGS_TRACK_ROUTE_SHOW_DISTANCE_MARKERS, mShowDistanceMarkers);
        e.putFloat(SETTINGS_TRACK_ROUTE_DISTANCE_MARKERS_DISTANCE, mDistanceMarkersDistance);
        e.putFloat(SETTINGS_TRACK_ROUTE_ELEVATION_CHANGE_FLAT, mTrackElevationChangeFlat);
        e.putInt(SETTINGS_TRACK_ROUTE_SMOOTH_DATA, mSmoothTrackData);
        e.putString(SETTINGS_TRACK_ROUTE_GRAPH_X_AXIS, mTrackGraphXAxis.name());
        e.putInt(SETTINGS_TRACK_ROUTE_MAP_GRAPH_DATA, mTrackMapGraphData);
        e.putBoolean(SETTINGS_TRACK_ROUTE_MAP_GRAPH_PIN, mTrackMapGraphPin);
        e.putBoolean(SETTINGS_TRACK_ROUTE_SHOW_INFO_MAP_GRAPH_DATA, mTrackShowInfoMapGraphData);
        e.putInt(SETTINGS_TRACK_ROUTE_TRACK_WIDTH, mTrackWidth);
        e.putBoolean(SETTINGS_TRACK_ROUTE_TRACK_OUTLINE, mTrackOutline);
        e.putBoolean(SETTINGS_TRACK_ROUTE_TRACK_CUSTOM_COLOR, mTrackCustomColor);
        e.putBoolean(SETTINGS_TRACK_ROUTE_TRACK_LINE_SEGMENTS, mTrackLineSegments);
        e.putInt(SETTINGS_TRACK_ROUTE_TRACK_LINE_DATA, mTrackLineData);
        e.putString(SETTINGS_TRACK_ROUTE_TRACK_LINE_DATA_GRADIENT_MODE, mTrackLineDataGradientMode.name());
        e.putFloat(SETTINGS_TRACK_ROUTE_TRACK_LINE_DATA_GRADIENT_MODE_MIN_VALUE, mTrackLineDataGradientModeMinValue);
        e.putFloat(SETTINGS_TRACK_ROUTE_TRACK_LINE_DATA_GRADIENT_MODE_MAX_VALUE, mTrackLineDataGradientModeMaxValue);
        e.putInt(SETTINGS_TRACK_ROUTE_TRACK_LINE_DATA_GRADIENT_NUM_COLORS, mTrackLineDataGradientNumColors);
        for (int i = 0; i < mTrackColors.size(); i++)
            e.putInt(SETTINGS_TRACK_ROUTE_TRACK_COLOR + i, mTrackColors.get(i));
        e.putInt(SETTINGS_TRACK_ROUTE_TRACK_COLORS_COUNT, mTrackColors.size());
        e.putBoolean(SETTINGS_TRACK_ROUTE_TRACK_COLORS_GRIP_LEFT, mTrackColorsGripLeft);
        e.putString(SETTINGS_TRACK_ROUTE_START_MARKER_ICON, mStartMarkerIcon);
        e.putString(SETTINGS_TRACK_ROUTE_END_MARKER_ICON, mEndMarkerIcon);
        e.putBoolean(SETTINGS_TRACK_INFO_SHOW_FILE_INFO, mTrackInfoShowFileInfo);
        e.putInt(SETTINGS_TRACK_LIST_SELECTED_TAB, mTrackListActivitySelectedTab);
        e.putBoolean(SETTINGS_TRACK_LIST_SHOW_FILES, mTrackListActivityShowFiles);
        e.putBoolean(SETTINGS_GRAPH_SHOW_ALL_POINTS, mGraphShowAllPoints);
        e.putBoolean(SETTINGS_GRAPH_SHOW_PREVIEW_GRAPH, mGraphShowPreviewGraph);
        e.putBoolean(SETTINGS_GRAPH_ZOOM_Y_AXIS, mGraphZoomYAxis);

        e.putBoolean(SETTINGS_WAYPOINT_SHOW_WAYPOINT_PREVIEW, mWaypointShowWaypointPreview);
        e.putBoolean(SETTINGS_WAYPOINT_TRANSPARENT_MARKERS, mTransparentMarkers);
        e.putBoolean(SETTINGS_WAYPOINT_SHOW_WAYPOINT_NAMES, mShowWaypointNames);
        e.putString(SETTINGS_WAYPOINT_SYMBOL_ICONS, gson.toJson(mWaypointSymbolIcons));
        e.putBoolean(SETTINGS_WAYPOINT_INFO_SHOW_FILE_INFO, mWaypointInfoShowFileInfo);
        e.putInt(SETTINGS_WAYPOINT_LIST_SELECTED_TAB, mWaypointListActivitySelectedTab);
        e.putBoolean(SETTINGS_WAYPOINT_LIST_SHOW_FILES, mWaypointListActivityShowFiles);

        e.putString(SETTINGS_UNITS_DISTANCE, mDistanceUnits.name());
        e.putString(SETTINGS_UNITS_ELEVATION, mElevationUnits.name());
        e.putString(SETTINGS_UNITS_SPEED, mSpeedUnits.name());
        e.putString(SETTINGS_UNITS_ELEVATION_CHANGE, mElevationChangeUnits.name());
        e.putString(SETTINGS_UNITS_TEMPERATURE, mTemperatureUnits.name());
        e.putString(SETTINGS_UNITS_PRECIPITATION, mPrecipitationUnits.name());
        e.putString(SETTINGS_UNITS_COORDINATE_TYPE, mCoordinateType.name());
        e.putString(SETTINGS_UNITS_LAT_LNG_FORMAT, mLatLngFormat.name());
        e.putString(SETTINGS_UNITS_TIME_ZONE, mTimeZoneType.name());
        e.putBoolean(SETTINGS_UNITS_HOUR_24_FORMAT, mHour24Format);

        e.putBoolean(SETTINGS_GPS_FOLLOW_GPS_POSITION, mFollowGPSPosition);
        e.putBoolean(SETTINGS_GPS_ROTATE_MAP, mRotateMap);
        e.putBoolean(SETTINGS_GPS_ROTATE_CAMERA_ACCORDING_TO_GPS, mRotateCameraAccordingToGPS);
        e.putBoolean(SETTINGS_GPS_MOVE_POSITION_DOWN_WHEN_FOLLOWING_GPS, mMovePositionDownWhenFollowingGPS);
        e.putBoolean(SETTINGS_GPS_SHOW_OFF_TRACK_WARNING, mShowOffTrackWarning);
        e.putFloat(SETTINGS_GPS_OFF_TRACK_WARNING_DISTANCE, mOffTrackWarningDistance);
        e.putBoolean(SETTINGS_GPS_OFF_TRACK_WARNING_VOICE_NOTIFICATION, mOffTrackWarningVoiceNotification);
        e.putBoolean(SETTINGS_GPS_WAYPOINT_NOTIFICATION, mWaypointNotification);
        e.putBoolean(SETTINGS_GPS_WAYPOINT_NOTIFICATION_AUTO_HIDE, mWaypointNotificationAutoHide);
        e.putFloat(SETTINGS_GPS_WAYPOINT_NOTIFICATION_DISTANCE, mWaypointNotificationDistance);
        e.putBoolean(SETTINGS_GPS_WAYPOINT_NOTIFICATION_VOICE_NOTIFICATION, mWaypointNotificationVoiceNotification);
        e.putBoolean(SETTINGS_SHOW_WAYPOINTS, mShowWaypoints);

        e.putBoolean(SETTINGS_IMAGES_SHOW_PANORAMIO_PHOTOS, mShowPanoramioPhotos);
        e.putBoolean(SETTINGS_IMAGES_ALWAYS_DOWNLOAD_IMAGES, mAlwaysDownloadImages);

        e.putBoolean(SETTINGS_PRIVACY_ENABLE_CRASHLYTICS, mEnableCrashlytics);
        e.putBoolean(SETTINGS_PRIVACY_ENABLE_GOOGLE_ANALYTICS, mEnableGoogleAnalytics);

        e.putString(SETTINGS_TRACKBOOK_JWT_TOKEN, mTrackbookJwtToken);

        // Only an editor created here is applied, asynchronously; a caller's editor is left for
        // the caller to commit.
        if (editor == null)
            e.apply();
    }

    /**
     * Resets all settings to their defaults, keeping the launch count and the Trackbook login.
     */
    public synchronized void resetSettingsToDefault() {
        // The two kept values are read before the keys are removed, because loadSettings below
        // resets the fields.
        int applicationLaunchCount = mApplicationLaunchCount;
        String trackbookJwtToken = mTrackbookJwtToken;

        SharedPreferences.Editor editor = mPreferences.edit();
        // Only keys with the SETTINGS_ prefix are removed; other entries of the preferences stay.
        for (String key : getSettingsKeys())
            editor.remove(key);
        // commit writes at once, so the next load reads the emptied store; with the version key
        // gone it reads -1 and runs the migration again.
        editor.commit();

        // With no stored keys, loading gives the defaults, lists included.
        loadSettings();

        // Puts the kept launch count and token back over the defaults loadSettings has just set.
        mApplicationLaunchCount = applicationLaunchCount;
        mTrackbookJwtToken = trackbookJwtToken;
        // Saves at once, so storage holds the defaults plus the kept values.
        saveSettings(null);
    }

    /**
     * Writes the current settings to a stream as a JSON object of the stored keys, each with its
     * type and value.
     *
     * @return <code>true</code> on success.
     */
    public synchronized boolean exportSettingsToFile(OutputStream outputStream) {
        // Saves the in-memory values and commits at once, so the file shows the current state, not
        // just the last save.
        SharedPreferences.Editor editor = mPreferences.edit();
        saveSettings(editor);
        editor.commit();

        JsonObject settings = new JsonObject();
        // getAll returns the stored values with their storage types, which decide the type tag
        // written below.
        Map<String, ?> values = mPreferences.getAll();
        for (String key : getSettingsKeys()) {
            Object value = values.get(key);
            JsonObject item = new JsonObject();
            // Each value is wrapped with its type, so import can restore the exact preference
            // type: an int 5 becomes {"type":"int","value":5}.
            if (value instanceof Boolean) {
                item.addProperty("type", "boolean");
                item.addProperty("value", (Boolean) value);
            } else if (value instanceof Integer) {
                item.addProperty("type", "int");
                item.addProperty("value", (Integer) value);
            } else if (value instanceof Long) {
                item.addProperty("type", "long");
                item.addProperty("value", (Long) value);
            } else if (value instanceof Float) {
                item.addProperty("type", "float");
                item.addProperty("value", (Float) value);
            } else if (value instanceof String) {
                item.addProperty("type", "string");
                item.addProperty("value", (String) value);
            } else
                continue;
            // Values of other types, such as string sets, skip this line through the continue
            // above and are left out.
            settings.add(key, item);
        }

        try {
            // The writer is flushed, not closed, so the stream stays open for the caller to close.
            Writer writer = new OutputStreamWriter(outputStream, StandardCharsets.UTF_8);
            writer.write(settings.toString());
            writer.flush();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Replaces the stored settings with ones written by {@link #exportSettingsToFile(OutputStream)}
     * and loads them (migrating settings of an older version).
     *
     * @return <code>true</code> on success.
     */
    public synchronized boolean importSettingsFromFile(InputStream inputStream) {
        JsonObject settings;
        try {
            // Input that is not a JSON object fails here, before anything is removed, so the
            // stored settings stay intact.
            settings = JsonParser.parseReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception e) {
            return false;
        }

        SharedPreferences.Editor editor = mPreferences.edit();
        // The old keys are removed in the same editor as the imported ones are put, so keys
        // missing from the file fall back to their defaults on load.
        for (String key : getSettingsKeys())
            editor.remove(key);

        for (Map.Entry<String, JsonElement> entry : settings.entrySet()) {
            // Only SETTINGS_ keys with an object value are taken; any other entry of the file is
            // ignored.
            if (!entry.getKey().startsWith(SETTINGS_PREFIX) || !entry.getValue().isJsonObject())
                continue;

            JsonObject item = entry.getValue().getAsJsonObject();
            if (!item.has("type") || !item.has("value"))
                continue;

            JsonElement value = item.get("value");
            try {
                // A type name that matches no case puts nothing, and that key keeps its default.
                switch (item.get("type").getAsString()) {
                    case "boolean":
                        editor.putBoolean(entry.getKey(), value.getAsBoolean());
                        break;
                    case "int":
                        editor.putInt(entry.getKey(), value.getAsInt());
                        break;
                    case "long":
                        editor.putLong(entry.getKey(), value.getAsLong());
                        break;
                    case "float":
                        editor.putFloat(entry.getKey(), value.getAsFloat());
                        break;
                    case "string":
                        editor.putString(entry.getKey(), value.getAsString());
                        break;
                }
            } catch (Exception e) {
                // A malformed value is skipped; its setting keeps the default.
            }
        }
        // Committed before loading so loadSettings reads the imported values, and migrates them if
        // their version code is older.
        editor.commit();

        loadSettings();
        // true means the file parsed; single values may still have been skipped.
        return true;
    }

    /**
     * Gets the stored keys of the settings (the app state keys in the same preferences are left
     * out).
     */
    private Set<String> getSettingsKeys() {
        // Collected into a new set, so callers can remove these keys from the preferences while
        // iterating over it.
        Set<String> keys = new HashSet<>();
        for (String key : mPreferences.getAll().keySet()) {
            if (key.startsWith(SETTINGS_PREFIX))
                keys.add(key);
        }
        return keys;
    }

    /**
     * Reads an enum stored by its name; an unknown or missing name gives the default.
     */
    private <E extends Enum<E>> E getEnum(String key, E defValue) {
        try {
            // getString throws ClassCastException when the key holds another type; the catch below
            // turns that into the default.
            String name = mPreferences.getString(key, null);
            if (name != null)
                return Enum.valueOf(defValue.getDeclaringClass(), name);
        } catch (Exception e) {
            // A value of another type or an unknown name
        }
        return defValue;
    }

    private <T> T getJson(Gson gson, String key, Type type) {
        String json = mPreferences.getString(key, null);
        if (json == null)
            return null;
        try {
            // Any parse error returns null, and the caller keeps its default.
            return gson.fromJson(json, type);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads a toolbar action button, stored by its ID or, by old versions of the app, by its name
     * (ToolbarActionButtonBase.ACTION_ID_STRINGS).
     */
    private int getToolbarActionButton(String key) {
        try {
            // getInt throws ClassCastException when the key holds a string, which is how a name
            // stored by an old version is recognized.
            return mPreferences.getInt(key, -1);
        } catch (ClassCastException ex) {
            String name = mPreferences.getString(key, "");
            // The position in ACTION_ID_STRINGS is the ID: a name at position 3 gives 3, and an
            // unknown name gives -1, an empty place.
            for (int i = 0; i < ToolbarActionButtonBase.ACTION_ID_STRINGS.length; i++) {
                if (ToolbarActionButtonBase.ACTION_ID_STRINGS[i].equals(name))
                    return i;
            }
            return -1;
        }
    }
}
