/*
 * Builds the settings screen as lists of headers, sections and setting rows, and writes each user
 * choice straight into the shared AppSettings singleton. On wide screens a main list of sections
 * sits next to a secondary list with the open section's items. On narrow screens one list swaps
 * between section 0 and the chosen section. onCreate records the original value of every setting
 * that matters to the main screen. The updateMainActivity methods compare those snapshots with the
 * live values and set flags on AppState's main activity, which tell it to redraw, reload or
 * restart after this screen closes. Clicks go through CustomOnItemClickListener, which opens
 * dialogs, file browsers or child activities and then rebuilds the affected row through
 * getListItemSetting. Settings export, directory choices and cache clearing run through the file
 * browser callback, onActivityResult and the background CleanCacheDirsTask.
 */
package com.velsarel.android.app.gpxviewer.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.UriPermission;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.model.LatLng;
import com.velsarel.android.app.gpxviewer.MainApplication;
import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.adapter.ListItemArrayAdapter;
import com.velsarel.android.app.gpxviewer.adapter.TwoRowsImageAdapter;
import com.velsarel.android.app.gpxviewer.callback.SimpleCallback;
import com.velsarel.android.app.gpxviewer.callback.SimpleCallbackParam;
import com.velsarel.android.app.gpxviewer.enumeration.AppTheme;
import com.velsarel.android.app.gpxviewer.enumeration.CoordinateType;
import com.velsarel.android.app.gpxviewer.enumeration.CoordinateTypeLatLngFormat;
import com.velsarel.android.app.gpxviewer.enumeration.DistanceUnits;
import com.velsarel.android.app.gpxviewer.enumeration.ElevationChangeUnits;
import com.velsarel.android.app.gpxviewer.enumeration.ElevationUnits;
import com.velsarel.android.app.gpxviewer.enumeration.FileBrowserFilterType;
import com.velsarel.android.app.gpxviewer.enumeration.OrientationLock;
import com.velsarel.android.app.gpxviewer.enumeration.PrecipitationUnits;
import com.velsarel.android.app.gpxviewer.enumeration.SpeedUnits;
import com.velsarel.android.app.gpxviewer.enumeration.TemperatureUnits;
import com.velsarel.android.app.gpxviewer.enumeration.ThemeType;
import com.velsarel.android.app.gpxviewer.enumeration.TimeZoneType;
import com.velsarel.android.app.gpxviewer.enumeration.TrackColorType;
import com.velsarel.android.app.gpxviewer.enumeration.TrackGraphXAxis;
import com.velsarel.android.app.gpxviewer.enumeration.TrackLineDataGradientMode;
import com.velsarel.android.app.gpxviewer.fragment.FileBrowserBaseFragment;
import com.velsarel.android.app.gpxviewer.fragment.FileBrowserFragment;
import com.velsarel.android.app.gpxviewer.model.ListItemHeader;
import com.velsarel.android.app.gpxviewer.model.ListItemSection;
import com.velsarel.android.app.gpxviewer.model.ListItemSetting;
import com.velsarel.android.app.gpxviewer.model.Track;
import com.velsarel.android.app.gpxviewer.model.WMSProvider;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.AppState;
import com.velsarel.android.app.gpxviewer.preference.Unit;
import com.velsarel.android.app.gpxviewer.util.Dialog;
import com.velsarel.android.app.gpxviewer.util.DiskCacheBase;
import com.velsarel.android.app.gpxviewer.util.FileSystem;
import com.velsarel.android.app.gpxviewer.util.Text;
import com.velsarel.android.app.gpxviewer.util.Util;
import com.velsarel.android.app.gpxviewer.wrapper.TTSWrapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Map;

/**
 * The Settings activity class.
 */
public class SettingsActivity extends SettingsBaseActivity implements FileBrowserBaseFragment.OnCompleteListener {

    /**
     * Bundle key that onSaveInstanceState uses to store mCurrentSection and that onCreate reads
     * back. A recreated activity, for example after rotation, therefore reopens the same section
     * instead of falling back to section 0.
     */
    private static final String ARG_SECTION = "ARG_SECTION";

    /**
     * Width threshold in density-independent pixels, compared in onCreate with the display width
     * converted from pixels. A 411 dp wide phone is below 660 and gets the single-list layout. An
     * 800 dp wide tablet keeps both lists side by side.
     */
    private static final int MIN_WIDTH_DP_TO_SHOW_TWO_LISTVIEWS = 660;

    // Toolbar.
    private Toolbar mToolbarActionbar = null;

    // Layout components.
    private ListView mListViewMain = null;
    /**
     * onCreate sets this to null when the display is narrower than the threshold. After that, a
     * null value is the single-pane flag tested by onBackPressed, openSection and the rest of
     * onCreate, so it must not be reassigned later.
     */
    private ListView mListViewSecondary = null;
    /**
     * Also nulled in single-pane mode. In two-pane mode its background is picked from the dark or
     * bright system divider to match the theme.
     */
    private ImageView mImageViewDivider = null;

    /**
     * In two-pane mode the main adapter always holds section 0, the list of sections. In
     * single-pane mode it holds whatever section is open, and openSection replaces it. The
     * secondary adapter exists only in two-pane mode. Its null value is how onResume and
     * onFileBrowserBaseComplete choose which adapter to refresh.
     */
    private ListItemArrayAdapter mAdapterMain = null;
    private ListItemArrayAdapter mAdapterSecondary = null;

    /**
     * There is one listener per ListView, created once in onCreate. openSection points the
     * existing listener at the new adapter through setAdapter instead of attaching a new listener,
     * so clicks always resolve positions against the adapter currently shown.
     */
    private CustomOnItemClickListener mOnClickListenerMain = null;
    private CustomOnItemClickListener mOnClickListenerSecondary = null;

    // Currently opened Settings section.
    private int mCurrentSection = SECTION_MAIN;

    // Original settings values used to detect changes.
    protected String mOriginalLanguage;
    /**
     * Every snapshot here is filled once at the end of onCreate and read by the updateMainActivity
     * methods. Each flag is recomputed from snapshot versus live value, not toggled. So turning a
     * setting on and then off again clears its flag, unless some other compared value still
     * differs.
     */
    protected ThemeType mOriginalTheme;
    protected int mOriginalShowMapButtons;
    protected int mOriginalEnableMapGestures;

    /**
     * Map provider ids, compared with the live ids by the TMS, WMS and OpenWeatherMap reload
     * methods. Those methods decide whether the main activity reloads the matching map layer.
     */
    protected int mOriginalTMSProviderId;
    protected int mOriginalWMSMapProviderId;
    protected int mOriginalOpenWeatherMapProviderId;

    /**
     * Track and waypoint snapshots. Some feed updateMainActivityReopenTrackFiles (overlapping
     * waypoints, smoothing, flat threshold), others feed the marker and track redraw methods, and
     * the graph-data value feeds updateMainActivityReloadGraph.
     */
    protected boolean mOriginalTrackResolveOverlappingWaypoints;
    protected boolean mOriginalShowDirectionMarkers;
    protected boolean mOriginalShowDistanceMarkers;
    protected float mOriginalDistanceMarkersDistance;
    protected float mOriginalTrackElevationChangeFlat;
    protected int mOriginalSmoothTrackData;
    protected boolean mOriginalShowMarkers;
    protected boolean mOriginalShowBaseMarkers;
    protected float mOriginalTrackWidth;
    protected boolean mOriginalTrackOutline;
    protected boolean mOriginalTrackLineSegments;
    protected boolean mOriginalTrackCustomColor;
    protected int mOriginalTrackLineData;
    protected TrackLineDataGradientMode mOriginalTrackLineDataGradientMode;
    protected float mOriginalTrackLineDataGradientModeMinValue;
    protected float mOriginalTrackLineDataGradientModeMaxValue;
    protected int mOriginalTrackLineDataGradientNumColors;
    protected boolean mOriginalTransparentMarkers;
    protected boolean mOriginalShowWaypointNames;
    protected boolean mOriginalWaypointNotification;
    protected float mOriginalWaypointNotificationDistance;
    /**
     * Unit snapshots. A single unit change can set several flags. For example, a distance unit
     * change is tested both by the marker redraw method and by the graph regeneration method.
     */
    protected DistanceUnits mOriginalDistanceUnits;
    protected ElevationUnits mOriginalElevationUnits;
    protected SpeedUnits mOriginalSpeedUnits;
    protected ElevationChangeUnits mOriginalElevationChangeUnits;
    protected TemperatureUnits mOriginalTemperatureUnits;
    protected TimeZoneType mOriginalTimeZone;
    protected boolean mOriginalHour24Format;
    protected boolean mOriginalShowTrackGraph;
    protected boolean mOriginalSpeedInGraph;
    protected TrackGraphXAxis mOriginalTrackGraphXAxis;
    protected int mOriginalTrackMapGraphData;
    protected boolean mOriginalShowOffTrackWarning;
    protected float mOriginalOffTrackWarningDistance;
    /**
     * Privacy snapshots. If either differs from its live value,
     * updateMainActivityRestartApplicationPrivacy requests an application restart.
     */
    protected boolean mOriginalEnableCrashlytics;
    protected boolean mOriginalEnableGoogleAnalytics;

    // Clean cache directories task.
    private CleanCacheDirsTask mCleanCacheDirsTask = null;

    // External settings file to be written.
    private File mExportSettingsFile = null;

    /**
     * Appends localization onto context before the Activity gets attached to Base Context.
     *
     * @param baseContext The base context.
     */
    @Override
    public void attachBaseContext(final Context baseContext) {
        super.attachBaseContext(baseContext);

        // Called after super so the base context is already attached. It receives both this
        // activity and the incoming base context. Because attachBaseContext runs before onCreate,
        // the language is in place before any layout or string is loaded for this screen.
        MainApplication.setLanguage(this, baseContext);
    }

    /**
     * Resolves a header row from its string resource id. The base class is asked first, so headers
     * it defines take precedence. Only when it returns null does the chain below build one, and
     * every header here shares the same row layout. An id known to neither level returns null.
     */
    @Override
    public ListItemHeader getListItemHeader(final int nameResId) {
        // Check if name resource ID is related to an item specific for this activity.
        ListItemHeader itemHeader = super.getListItemHeader(nameResId);

        // Return item if it was related to an item specific for this activity.
        if (itemHeader != null) {
            return itemHeader;
        }

        // The display text is fetched with getString at construction time. A header object
        // therefore keeps the text it was built with until updateListItems rebuilds it.
        if (nameResId == R.string.settings_header_general) {
            itemHeader = new ListItemHeader(this.getString(R.string.settings_header_general),
                    R.string.settings_header_general,
                    R.layout.row_settings_list_header);
        } else if (nameResId == R.string.settings_header_screen) {
            itemHeader = new ListItemHeader(this.getString(R.string.settings_header_screen),
                    R.string.settings_header_screen,
                    R.layout.row_settings_list_header);
        } else if (nameResId == R.string.settings_header_map) {
            itemHeader = new ListItemHeader(this.getString(R.string.settings_header_map),
                    R.string.settings_header_map,
                    R.layout.row_settings_list_header);
        } else if (nameResId == R.string.settings_header_user_interface) {
            itemHeader = new ListItemHeader(this.getString(R.string.settings_header_user_interface),
                    R.string.settings_header_user_interface,
                    R.layout.row_settings_list_header);
        } else if (nameResId == R.string.settings_header_default_directories) {
            itemHeader = new ListItemHeader(this.getString(R.string.settings_header_default_directories),
                    R.string.settings_header_default_directories,
                    R.layout.row_settings_list_header);
        } else if (nameResId == R.string.settings_header_maps) {
            itemHeader = new ListItemHeader(this.getString(R.string.settings_header_maps),
                    R.string.settings_header_maps,
                    R.layout.row_settings_list_header);
        } else if (nameResId == R.string.settings_header_maps_managers) {
            itemHeader = new ListItemHeader(this.getString(R.string.settings_header_maps_managers),
                    R.string.settings_header_maps_managers,
                    R.layout.row_settings_list_header);
        } else if (nameResId == R.string.settings_header_graph) {
            itemHeader = new ListItemHeader(this.getString(R.string.settings_header_graph),
                    R.string.settings_header_graph,
                    R.layout.row_settings_list_header);
        } else if (nameResId == R.string.settings_header_line) {
            itemHeader = new ListItemHeader(this.getString(R.string.settings_header_line),
                    R.string.settings_header_line,
                    R.layout.row_settings_list_header);
        } else if (nameResId == R.string.settings_header_notifications) {
            itemHeader = new ListItemHeader(this.getString(R.string.settings_header_notifications),
                    R.string.settings_header_notifications,
                    R.layout.row_settings_list_header);
        } else if (nameResId == R.string.settings_header_units) {
            itemHeader = new ListItemHeader(this.getString(R.string.settings_header_units),
                    R.string.settings_header_units,
                    R.layout.row_settings_list_header);
        } else if (nameResId == R.string.settings_header_formats) {
            itemHeader = new ListItemHeader(this.getString(R.string.settings_header_formats),
                    R.string.settings_header_formats,
                    R.layout.row_settings_list_header);
        } else if (nameResId == R.string.settings_header_time) {
            itemHeader = new ListItemHeader(this.getString(R.string.settings_header_time),
                    R.string.settings_header_time,
                    R.layout.row_settings_list_header);
        } else if (nameResId == R.string.settings_header_privacy) {
            itemHeader = new ListItemHeader(this.getString(R.string.settings_header_privacy),
                    R.string.settings_header_privacy,
                    R.layout.row_settings_list_header);
        }

        return itemHeader;
    }

    /**
     * Resolves a section row from its string id, asking the base class first. Each section here
     * gets a title, an icon drawable and the section row layout. The name id also serves as the
     * key that onClickListItemSection looks up in SECTION_NAME_RES_ID to find the section index to
     * open.
     */
    @Override
    public ListItemSection getListItemSection(final int nameResId) {
        // Check if name resource ID is related to an item specific for this activity.
        ListItemSection itemSection = super.getListItemSection(nameResId);

        // Return item if it was related to an item specific for this activity.
        if (itemSection != null) {
            return itemSection;
        }

        // Each branch passes the same id both for the title text and as the stored name id.
        // Keeping the two equal is what lets updateListItems rebuild the row from getNameResId
        // alone.
        if (nameResId == R.string.settings_section_user_interface) {
            itemSection = new ListItemSection(this.getString(R.string.settings_section_user_interface),
                    R.string.settings_section_user_interface,
                    R.drawable.user_interface,
                    R.layout.row_settings_list_section);
        } else if (nameResId == R.string.settings_section_track_route) {
            itemSection = new ListItemSection(this.getString(R.string.settings_section_track_route),
                    R.string.settings_section_track_route,
                    R.drawable.menu_all_tracks,
                    R.layout.row_settings_list_section);
        } else if (nameResId == R.string.settings_section_waypoint) {
            itemSection = new ListItemSection(this.getString(R.string.settings_section_waypoint),
                    R.string.settings_section_waypoint,
                    R.drawable.menu_waypoints,
                    R.layout.row_settings_list_section);
        } else if (nameResId == R.string.settings_section_maps) {
            itemSection = new ListItemSection(this.getString(R.string.settings_section_maps),
                    R.string.settings_section_maps,
                    R.drawable.map,
                    R.layout.row_settings_list_section);
        } else if (nameResId == R.string.settings_section_file_browser) {
            itemSection = new ListItemSection(this.getString(R.string.settings_section_file_browser),
                    R.string.settings_section_file_browser,
                    R.drawable.menu_open_files,
                    R.layout.row_settings_list_section);
        } else if (nameResId == R.string.settings_section_units) {
            // The icon id is the only per-section difference besides the text. The layout argument
            // is identical for all sections.
            itemSection = new ListItemSection(this.getString(R.string.settings_section_units),
                    R.string.settings_section_units,
                    R.drawable.ruler, R.layout.row_settings_list_section);
        } else if (nameResId == R.string.settings_section_gps) {
            itemSection = new ListItemSection(this.getString(R.string.settings_section_gps),
                    R.string.settings_section_gps,
                    R.drawable.menu_satellite,
                    R.layout.row_settings_list_section);
        } else if (nameResId == R.string.settings_section_images) {
            itemSection = new ListItemSection(this.getString(R.string.settings_section_images),
                    R.string.settings_section_images,
                    R.drawable.images,
                    R.layout.row_settings_list_section);
        } else if (nameResId == R.string.settings_section_miscellaneous) {
            itemSection = new ListItemSection(this.getString(R.string.settings_section_miscellaneous),
                    R.string.settings_section_miscellaneous,
                    R.drawable.menu_settings,
                    R.layout.row_settings_list_section);
        }

        // Null when neither the base class nor this chain knows the id.
        return itemSection;
    }

    /**
     * Builds a fresh setting row for a string id, asking the base class first. Rows that display a
     * value call Text.formatSelectableSettingDesc with the value read from AppSettings now.
     * Calling this method again after a change is therefore the way every click handler refreshes
     * a row's description. Items built with true as the final argument are exactly the ones that
     * onClickListItemSetting handles in its switch-toggle branch. Items built with false open a
     * dialog or an activity instead.
     */
    @Override
    public ListItemSetting getListItemSetting(final int nameResId) {
        // Check if name resource ID is related to an item specific for this activity.
        ListItemSetting itemSetting = super.getListItemSetting(nameResId);

        // Return item if it was related to an item specific for this activity.
        if (itemSetting != null) {
            return itemSetting;
        }

        // User interface settings.
        if (nameResId == R.string.settings_item_user_interface_language_name) {
            // The description embeds the current language display name, so after a language pick
            // the row shows the new choice once updateListItemSetting rebuilds it.
            itemSetting = new ListItemSetting(
                    this.getString(R.string.settings_item_user_interface_language_name),
                    Text.formatSelectableSettingDesc(this,
                                                     R.string.settings_item_user_interface_language_desc,
                                                     AppSettings.getInstance().getLanguageDisplayName(this, true)),
                    R.string.settings_item_user_interface_language_name,
                    false);
        } else if (nameResId == R.string.settings_item_user_interface_visual_theme_name) {
            // Shows the theme name from AppSettings, read with the same true flag that the theme
            // dialog uses for its checked position.
            itemSetting = new ListItemSetting(
                    this.getString(R.string.settings_item_user_interface_visual_theme_name),
                    Text.formatSelectableSettingDesc(this,
                                                     R.string.settings_item_user_interface_visual_theme_desc,
                                                     AppSettings.getInstance().getThemeName(this, true)),
                    R.string.settings_item_user_interface_visual_theme_name,
                    false);
        } else if (nameResId == R.string.settings_item_user_interface_keep_screen_on_name) {
            // A switch row with a fixed description text. Its on/off value is written by the
            // switch branch of the click handler, not stored in this object.
            itemSetting = new ListItemSetting(
                    this.getString(R.string.settings_item_user_interface_keep_screen_on_name),
                    this.getString(R.string.settings_item_user_interface_keep_screen_on_desc),
                    R.string.settings_item_user_interface_keep_screen_on_name,
                    true);
        } else if (nameResId == R.string.settings_item_user_interface_disable_screen_lock_name) {
            itemSetting = new ListItemSetting(
                    this.getString(R.string.settings_item_user_interface_disable_screen_lock_name),
                    this.getString(R.string.settings_item_user_interface_disable_screen_lock_desc),
                    R.string.settings_item_user_interface_disable_screen_lock_name,
                    true);
        } else if (nameResId == R.string.settings_item_user_interface_show_in_fullscreen_name) {
            itemSetting = new ListItemSetting(
                    this.getString(R.string.settings_item_user_interface_show_in_fullscreen_name),
                    this.getString(R.string.settings_item_user_interface_show_in_fullscreen_desc),
                    R.string.settings_item_user_interface_show_in_fullscreen_name,
                    true);
        } else if (nameResId == R.string.settings_item_user_interface_orientation_lock_name) {
            // Shows the current orientation lock name. The orientation dialog changes
            // mOrientationLock and then rebuilds this row.
            itemSetting = new ListItemSetting(
                    this.getString(R.string.settings_item_user_interface_orientation_lock_name),
                    Text.formatSelectableSettingDesc(this,
                                                     R.string.settings_item_user_interface_orientation_lock_desc,
                                                     AppSettings.getInstance().getOrientationLockName(this)),
                    R.string.settings_item_user_interface_orientation_lock_name,
                    false);
        } else if (nameResId == R.string.settings_item_user_interface_show_map_buttons_name) {
            // Lists only the enabled buttons, joined by comma and space. For example, two enabled
            // buttons named A and C give "A, C". The underlying bitmask is rebuilt by the
            // multi-choice dialog in the click handler.
            itemSetting = new ListItemSetting(
                    this.getString(R.string.settings_item_user_interface_show_map_buttons_name),
                    Text.formatSelectableSettingDesc(this,
                                                     R.string.settings_item_user_interface_show_map_buttons_desc,
                                                     Text.join(AppSettings.getInstance().getShowMapButtonsOnlyCheckedStrings(this),
                                                               ", ")),
                    R.string.settings_item_user_interface_show_map_buttons_name,
                    false);
        } else if (nameResId == R.string.settings_item_user_interface_enable_map_gestures_name) {
            // Same pattern as the map buttons row, but for the gesture bitmask mEnableMapGestures.
            itemSetting = new ListItemSetting(
                    this.getString(R.string.settings_item_user_interface_enable_map_gestures_name),
                    Text.formatSelectableSettingDesc(this,
                                                     R.string.settings_item_user_interface_enable_map_gestures_desc,
                                                     Text.join(AppSettings.getInstance().getEnableMapGesturesOnlyCheckedStrings(this),
                                                               ", ")),
                    R.string.settings_item_user_interface_enable_map_gestures_name,
                    false);
        } else if (nameResId == R.string.settings_item_user_interface_show_online_map_bigger_location_icon_name) {
            itemSetting = new ListItemSetting(
                    this.getString(R.string.settings_item_user_interface_show_online_map_bigger_location_icon_name),
                    this.getString(R.string.settings_item_user_interface_show_online_map_bigger_location_icon_desc),
                    R.string.settings_item_user_interface_show_online_map_bigger_location_icon_name,
                    true);
        } else if (nameResId == R.string.settings_item_user_interface_show_coordinates_name) {
            itemSetting = new ListItemSetting(
                    this.getString(R.string.settings_item_user_interface_show_coordinates_name),
                    this.getString(R.string.settings_item_user_interface_show_coordinates_desc),
                    R.string.settings_item_user_interface_show_coordinates_name,
                    true);
        } else if (nameResId == R.string.settings_item_user_interface_show_crosshairs_name) {
            itemSetting = new ListItemSetting(
                    this.getString(R.string.settings_item_user_interface_show_crosshairs_name),
                    this.getString(R.string.settings_item_user_interface_show_crosshairs_desc),
                    R.string.settings_item_user_interface_show_crosshairs_name,
                    true);
        } else if (nameResId == R.string.settings_item_user_interface_show_scale_bar_name) {
            itemSetting = new ListItemSetting(
                    this.getString(R.string.settings_item_user_interface_show_scale_bar_name),
                    this.getString(R.string.settings_item_user_interface_show_scale_bar_desc),
                    R.string.settings_item_user_interface_show_scale_bar_name,
                    true);
        } else if (nameResId == R.string.settings_item_user_interface_show_follow_gps_button_name) {
            itemSetting = new ListItemSetting(
                    this.getString(R.string.settings_item_user_interface_show_follow_gps_button_name),
                    this.getString(R.string.settings_item_user_interface_show_follow_gps_button_desc),
                    R.string.settings_item_user_interface_show_follow_gps_button_name,
                    true);
        } else if (nameResId == R.string.settings_item_user_interface_volume_buttons_as_zoom_name) {
            itemSetting = new ListItemSetting(
                    this.getString(R.string.settings_item_user_interface_volume_buttons_as_zoom_name),
                    this.getString(R.string.settings_item_user_interface_volume_buttons_as_zoom_desc),
                    R.string.settings_item_user_interface_volume_buttons_as_zoom_name,
                    true);
        } else if (nameResId == R.string.settings_item_user_interface_max_speed_on_speedometer_name) {
            // The maximum speed is stored in meters per second and converted to the current speed
            // unit only for display. The two boolean flags select the speedometer formatting
            // variant.
            itemSetting = new ListItemSetting(
                    this.getString(R.string.settings_item_user_interface_max_speed_on_speedometer_name),
                    Text.formatSelectableSettingDesc(this,
                                                     R.string.settings_item_user_interface_max_speed_on_speedometer_desc,
                                                     Unit.formatSpeed(Unit.convertMetersPerSecondToCurrentSpeedUnits(AppSettings.getInstance().mMaxSpeedOnSpeedometer),
                                                                      true,
                                                                      false)),
                    R.string.settings_item_user_interface_max_speed_on_speedometer_name,
                    false);
        } else if (nameResId == R.string.settings_item_user_interface_move_to_tracks_routes_waypoints_startup_name) {
            itemSetting = new ListItemSetting(
                    this.getString(R.string.settings_item_user_interface_move_to_tracks_routes_waypoints_startup_name),
                    this.getString(R.string.settings_item_user_interface_move_to_tracks_routes_waypoints_startup_desc),
                    R.string.settings_item_user_interface_move_to_tracks_routes_waypoints_startup_name,
                    true);
        } else if (nameResId == R.string.settings_item_user_interface_show_close_confirmation_name) {
            itemSetting = new ListItemSetting(
                    this.getString(R.string.settings_item_user_interface_show_close_confirmation_name),
                    this.getString(R.string.settings_item_user_interface_show_close_confirmation_desc),
                    R.string.settings_item_user_interface_show_close_confirmation_name,
                    true);
        } else if (nameResId == R.string.settings_item_user_interface_show_toolbar_name) {
            itemSetting = new ListItemSetting(
                    this.getString(R.string.settings_item_user_interface_show_toolbar_name),
                    this.getString(R.string.settings_item_user_interface_show_toolbar_desc),
                    R.string.settings_item_user_interface_show_toolbar_name,
                    true);
        } else if (nameResId == R.string.settings_item_user_interface_show_track_route_name_name) {
            itemSetting = new ListItemSetting(
                    this.getString(R.string.settings_item_user_interface_show_track_route_name_name),
                    this.getString(R.string.settings_item_user_interface_show_track_route_name_desc),
                    R.string.settings_item_user_interface_show_track_route_name_name,
                    true);
        } else if (nameResId == R.string.settings_item_user_interface_toolbar_action_buttons_name) {
            // Not a switch; clicking it starts ToolbarActionButtonsActivity. onResume then
            // refreshes every row.
            itemSetting = new ListItemSetting(
                    this.getString(R.string.settings_item_user_interface_toolbar_action_buttons_name),
                    this.getString(R.string.settings_item_user_interface_toolbar_action_buttons_desc),
                    R.string.settings_item_user_interface_toolbar_action_buttons_name,
                    false);
        }

        // File browser.
        else if (nameResId == R.string.settings_item_file_browser_clear_history_name) {
            // Clicking it shows a yes/no confirmation before the history list is cleared.
            itemSetting = new ListItemSetting(
                    this.getString(R.string.settings_item_file_browser_clear_history_name),
                    this.getString(R.string.settings_item_file_browser_clear_history_desc),
                    R.string.settings_item_file_browser_clear_history_name,
                    false);
        } else if (nameResId == R.string.settings_item_file_browser_external_file_browser_name) {
            // File browser switches. Only the recursive-counting switch also marks the shared file
            // browser fragment for reload.
            itemSetting = new ListItemSetting(
                    this.getString(R.string.settings_item_file_browser_external_file_browser_name),
                    this.getString(R.string.settings_item_file_browser_external_file_browser_desc),
                    R.string.settings_item_file_browser_external_file_browser_name,
                    true);
        } else if (nameResId == R.string.settings_item_file_browser_reopen_last_files_name) {
            itemSetting = new ListItemSetting(
                    this.getString(R.string.settings_item_file_browser_reopen_last_files_name),
                    this.getString(R.string.settings_item_file_browser_reopen_last_files_desc),
                    R.string.settings_item_file_browser_reopen_last_files_name,
                    true);
        } else if (nameResId == R.string.settings_item_file_browser_recursive_counting_name) {
            itemSetting = new ListItemSetting(
                    this.getString(R.string.settings_item_file_browser_recursive_counting_name),
                    this.getString(R.string.settings_item_file_browser_recursive_counting_desc),
                    R.string.settings_item_file_browser_recursive_counting_name,
                    true);
        } else if (nameResId == R.string.settings_item_file_browser_open_last_directory_name) {
            itemSetting = new ListItemSetting(
                    this.getString(R.string.settings_item_file_browser_open_last_directory_name),
                    this.getString(R.string.settings_item_file_browser_open_last_directory_desc),
                    R.string.settings_item_file_browser_open_last_directory_name,
                    true);
        } else if (nameResId == R.string.settings_item_file_browser_show_selected_files_count_name) {
            itemSetting = new ListItemSetting(
                    this.getString(R.string.settings_item_file_browser_show_selected_files_count_name),
                    this.getString(R.string.settings_item_file_browser_show_selected_files_count_desc),
                    R.string.settings_item_file_browser_show_selected_files_count_name,
                    true);
        } else if (nameResId == R.string.settings_item_file_browser_tracks_routes_directory_name) {
            // The stored directory path is shown as is. onFileBrowserBaseComplete replaces it when
            // the user picks a directory other than the root.
            itemSetting = new ListItemSetting(
                    this.getString(R.string.settings_item_file_browser_tracks_routes_directory_name),
                    Text.formatSelectableSettingDesc(this,
                                                     R.string.settings_item_file_browser_tracks_routes_directory_desc,
                                                     AppSettings.getInstance().mTracksDir),
                    R.string.settings_item_file_browser_tracks_routes_directory_name,
                    false);
        } else if (nameResId == R.string.settings_item_file_browser_screenshots_directory_name) {
            // The screenshots directory works the same way as the tracks directory, under its own
            // ARG_DIRECTORY value.
            itemSetting = new ListItemSetting(
                    this.getString(R.string.settings_item_file_browser_screenshots_directory_name),
                    Text.formatSelectableSettingDesc(this,
                                                     R.string.settings_item_file_browser_screenshots_directory_desc,
                                                     AppSettings.getInstance().mScreenshotsDir),
                    R.string.settings_item_file_browser_screenshots_directory_name,
                    false);
        }

        // Map settings.
        else if (nameResId == R.string.settings_item_map_tms_manager_name) {
            // Both manager rows open their activity. The provider-changed flags they set are read
            // later by the TMS and WMS reload methods.
            itemSetting = new ListItemSetting(
                    this.getString(R.string.settings_item_map_tms_manager_name),
                    this.getString(R.string.settings_item_map_tms_manager_desc),
                    R.string.settings_item_map_tms_manager_name,
                    false);
        } else if (nameResId == R.string.settings_item_map_wms_manager_name) {
            itemSetting = new ListItemSetting(
                    this.getString(R.string.settings_item_map_wms_manager_name),
                    this.getString(R.string.settings_item_map_wms_manager_desc),
                    R.string.settings_item_map_wms_manager_name,
                    false);
        }

        // Track/route settings.
        else if (nameResId == R.string.settings_item_track_route_move_to_track_route_name) {
            // Plain switch; the click handler writes mMoveToTrack and sets no main activity flag.
            itemSetting = new ListItemSetting(
                    this.getString(R.string.settings_item_track_route_move_to_track_route_name),
                    this.getString(R.string.settings_item_track_route_move_to_track_route_desc),
                    R.string.settings_item_track_route_move_to_track_route_name,
                    true);
        } else if (nameResId == R.string.settings_item_track_route_show_icons_name) {
            itemSetting = new ListItemSetting(
                    this.getString(R.string.settings_item_track_route_show_icons_name),
                    this.getString(R.string.settings_item_track_route_show_icons_desc),
                    R.string.settings_item_track_route_show_icons_name,
                    true);
        } else if (nameResId == R.string.settings_item_track_route_show_base_icons_name) {
            itemSetting = new ListItemSetting(
                    this.getString(R.string.settings_item_track_route_show_base_icons_name),
                    this.getString(R.string.settings_item_track_route_show_base_icons_desc),
                    R.string.settings_item_track_route_show_base_icons_name,
                    true);
        } else if (nameResId == R.string.settings_item_track_route_show_track_route_preview_name) {
            // The preview switch also drives updateMainActivityRegeneratePreviews, which returns
            // true whenever previews are on.
            itemSetting = new ListItemSetting(
                    this.getString(R.string.settings_item_track_route_show_track_route_preview_name),
                    this.getString(R.string.settings_item_track_route_show_track_route_preview_desc),
                    R.string.settings_item_track_route_show_track_route_preview_name,
                    true);
        } else if (nameResId == R.string.settings_item_track_route_resolve_overlapping_waypoints_name) {
            itemSetting = new ListItemSetting(
                    this.getString(R.string.settings_item_track_route_resolve_overlapping_waypoints_name),
                    this.getString(R.string.settings_item_track_route_resolve_overlapping_waypoints_desc),
                    R.string.settings_item_track_route_resolve_overlapping_waypoints_name,
                    true);
        } else if (nameResId == R.string.settings_item_track_route_show_direction_icons_name) {
            itemSetting = new ListItemSetting(
                    this.getString(R.string.settings_item_track_route_show_direction_icons_name),
                    this.getString(R.string.settings_item_track_route_show_direction_icons_desc),
                    R.string.settings_item_track_route_show_direction_icons_name,
                    true);
        } else if (nameResId == R.string.settings_item_track_route_show_distance_icons_name) {
            itemSetting = new ListItemSetting(
                    this.getString(R.string.settings_item_track_route_show_distance_icons_name),
                    this.getString(R.string.settings_item_track_route_show_distance_icons_desc),
                    R.string.settings_item_track_route_show_distance_icons_name,
                    true);
        } else if (nameResId == R.string.settings_item_track_route_distance_icons_distance_name) {
            // The marker spacing is stored in meters. The same 10000 argument goes to the
            // conversion and to the formatter here, and again in the click handler's dialog. These
            // values must stay in step, or the displayed figure and the edited figure would use
            // different scales.
            itemSetting = new ListItemSetting(
                    this.getString(R.string.settings_item_track_route_distance_icons_distance_name),
                    Text.formatSelectableSettingDesc(this,
                                                     R.string.settings_item_track_route_distance_icons_distance_desc,
                                                     Unit.formatDistance(Unit.convertMetersToCurrentDistanceUnits(AppSettings.getInstance().mDistanceMarkersDistance,
                                                                                                                  10000.0f),
                                                                         10000.0,
                                                                         true,
                                                                         true)),
                    R.string.settings_item_track_route_distance_icons_distance_name,
                    false);
        } else if (nameResId == R.string.settings_item_track_route_elevation_change_flat_name) {
            // The flat threshold is stored as an angle of incline and converted to the user's
            // elevation change unit for display. The dialog converts back before saving.
            itemSetting = new ListItemSetting(
                    this.getString(R.string.settings_item_track_route_elevation_change_flat_name),
                    Text.formatSelectableSettingDesc(this,
                                                     R.string.settings_item_track_route_elevation_change_flat_desc,
                                                     Unit.formatElevationChange(Unit.convertAngleOfInclineToCurrentElevationChangeUnits(AppSettings.getInstance().mTrackElevationChangeFlat),
                                                                                true,
                                                                                true)),
                    R.string.settings_item_track_route_elevation_change_flat_name,
                    false);
        } else if (nameResId == R.string.settings_item_track_route_smooth_data_name) {
            // Joins the names of the enabled smoothing options. The dialog stores them as a
            // bitmask in mSmoothTrackData.
            itemSetting = new ListItemSetting(
                    this.getString(R.string.settings_item_track_route_smooth_data_name),
                    Text.formatSelectableSettingDesc(this,
                                                     R.string.settings_item_track_route_smooth_data_desc,
                                                     Text.join(AppSettings.getInstance().getSmoothDataOnlyCheckedStrings(this),
                                                               ", ")),
                    R.string.settings_item_track_route_smooth_data_name,
                    false);
        } else if (nameResId == R.string.settings_item_track_route_start_end_icons_name) {
            // Opens TrackIconsActivity. Its mIconsChanged flag is later read by
            // updateMainActivityRedrawMarkers.
            itemSetting = new ListItemSetting(
                    this.getString(R.string.settings_item_track_route_start_end_icons_name),
                    this.getString(R.string.settings_item_track_route_start_end_icons_desc),
                    R.string.settings_item_track_route_start_end_icons_name,
                    false);
        } else if (nameResId == R.string.settings_item_track_route_show_track_route_graph_name) {
            itemSetting = new ListItemSetting(
                    this.getString(R.string.settings_item_track_route_show_track_route_graph_name),
                    this.getString(R.string.settings_item_track_route_show_track_route_graph_desc),
                    R.string.settings_item_track_route_show_track_route_graph_name,
                    true);
        } else if (nameResId == R.string.settings_item_track_route_speed_in_graph_name) {
            // Speed-in-graph switch. Its enabled look is refreshed whenever the track graph switch
            // changes.
            itemSetting = new ListItemSetting(
                    this.getString(R.string.settings_item_track_route_speed_in_graph_name),
                    this.getString(R.string.settings_item_track_route_speed_in_graph_desc),
                    R.string.settings_item_track_route_speed_in_graph_name,
                    true);
        } else if (nameResId == R.string.settings_item_track_route_graph_x_axis_name) {
            itemSetting = new ListItemSetting(
                    this.getString(R.string.settings_item_track_route_graph_x_axis_name),
                    Text.formatSelectableSettingDesc(this,
                                                     R.string.settings_item_track_route_graph_x_axis_desc,
                                                     Track.getTrackGraphXAxisName(this, AppSettings.getInstance().mTrackGraphXAxis)),
                    R.string.settings_item_track_route_graph_x_axis_name,
                    false);
        } else if (nameResId == R.string.settings_item_track_route_show_graph_data_name) {
            // Shows the name for mTrackMapGraphData. The graph data dialog stores Track.DATA_NONE there when
            // the graph is turned off.
            itemSetting = new ListItemSetting(
                    this.getString(R.string.settings_item_track_route_show_graph_data_name),
                    Text.formatSelectableSettingDesc(this,
                                                     R.string.settings_item_track_route_show_graph_data_desc,
                                                     Track.getTrackDataName(this, AppSettings.getInstance().mTrackMapGraphData)),
                    R.string.settings_item_track_route_show_graph_data_name,
                    false);
        } else if (nameResId == R.string.settings_item_track_route_line_width_name) {
            // The line width is stored as a float but shown rounded. For example, 7.6 is shown as
            // "8" and 7.4 as "7".
            itemSetting = new ListItemSetting(
                    this.getString(R.string.settings_item_track_route_line_width_name),
                    Text.formatSelectableSettingDesc(this,
                                                     R.string.settings_item_track_route_line_width_desc,
                                                     String.valueOf(Math.round(AppSettings.getInstance().mTrackWidth))),
                    R.string.settings_item_track_route_line_width_name,
                    false);
        } else if (nameResId == R.string.settings_item_track_route_outline_name) {
            itemSetting = new ListItemSetting(
                    this.getString(R.string.settings_item_track_route_outline_name),
                    this.getString(R.string.settings_item_track_route_outline_desc),
                    R.string.settings_item_track_route_outline_name,
                    true);
        } else if (nameResId == R.string.settings_item_track_route_custom_color_name) {
            // Custom color switch. Changing it sets both the track redraw flag and the preview
            // regeneration flag.
            itemSetting = new ListItemSetting(
                    this.getString(R.string.settings_item_track_route_custom_color_name),
                    this.getString(R.string.settings_item_track_route_custom_color_desc),
                    R.string.settings_item_track_route_custom_color_name,
                    true);
        } else if (nameResId == R.string.settings_item_track_route_line_segments_name) {
            itemSetting = new ListItemSetting(
                    this.getString(R.string.settings_item_track_route_line_segments_name),
                    this.getString(R.string.settings_item_track_route_line_segments_desc),
                    R.string.settings_item_track_route_line_segments_name,
                    true);
        } else if (nameResId == R.string.settings_item_track_route_track_route_colors_name) {
            // Opens TrackColorsActivity with the TRACK_ROUTE color type as an ordinal extra.
            itemSetting = new ListItemSetting(
                    this.getString(R.string.settings_item_track_route_track_route_colors_name),
                    this.getString(R.string.settings_item_track_route_track_route_colors_desc),
                    R.string.settings_item_track_route_track_route_colors_name,
                    false);
        } else if (nameResId == R.string.settings_item_track_route_line_data_name) {
            // Shows the name for the current line data value. Its enabled state is refreshed when
            // the line segments switch changes.
            itemSetting = new ListItemSetting(
                    this.getString(R.string.settings_item_track_route_line_data_name),
                    Text.formatSelectableSettingDesc(this,
                                                     R.string.settings_item_track_route_line_data_desc,
                                                     Track.getTrackDataName(this, AppSettings.getInstance().mTrackLineData)),
                    R.string.settings_item_track_route_line_data_name,
                    false);
        }

        // Waypoint settings.
        else if (nameResId == R.string.settings_item_waypoint_show_waypoint_icon_name) {
            // Waypoint preview switch. The click handler writes mWaypointShowWaypointPreview and
            // sets no main activity flag.
            itemSetting = new ListItemSetting(
                    this.getString(R.string.settings_item_waypoint_show_waypoint_icon_name),
                    this.getString(R.string.settings_item_waypoint_show_waypoint_icon_desc),
                    R.string.settings_item_waypoint_show_waypoint_icon_name,
                    true);
        } else if (nameResId == R.string.settings_item_waypoint_transparent_icons_name) {
            itemSetting = new ListItemSetting(
                    this.getString(R.string.settings_item_waypoint_transparent_icons_name),
                    this.getString(R.string.settings_item_waypoint_transparent_icons_desc),
                    R.string.settings_item_waypoint_transparent_icons_name,
                    true);
        } else if (nameResId == R.string.settings_item_waypoint_show_waypoint_names_name) {
            itemSetting = new ListItemSetting(
                    this.getString(R.string.settings_item_waypoint_show_waypoint_names_name),
                    this.getString(R.string.settings_item_waypoint_show_waypoint_names_desc),
                    R.string.settings_item_waypoint_show_waypoint_names_name,
                    true);
        } else if (nameResId == R.string.settings_item_waypoint_icons_name) {
            // Opens WaypointSymbolIconsActivity. Its mSymbolsChanged flag feeds the marker redraw
            // decision.
            itemSetting = new ListItemSetting(
                    this.getString(R.string.settings_item_waypoint_icons_name),
                    this.getString(R.string.settings_item_waypoint_icons_desc),
                    R.string.settings_item_waypoint_icons_name,
                    false);
        }

        // Units settings.
        else if (nameResId == R.string.settings_item_units_distance_name) {
            // Unit rows show the long unit name from the Unit singleton. The unit dialogs then map
            // the picked index straight to the enum ordinal.
            itemSetting = new ListItemSetting(
                    this.getString(R.string.settings_item_units_distance_name),
                    Text.formatSelectableSettingDesc(this,
                                                     R.string.settings_item_units_distance_desc,
                                                     Unit.getInstance().getCurrentDistanceUnitsLong()),
                    R.string.settings_item_units_distance_name,
                    false);
        } else if (nameResId == R.string.settings_item_units_elevation_name) {
            itemSetting = new ListItemSetting(
                    this.getString(R.string.settings_item_units_elevation_name),
                    Text.formatSelectableSettingDesc(this,
                                                     R.string.settings_item_units_elevation_desc,
                                                     Unit.getInstance().getCurrentElevationUnitsLong()),
                    R.string.settings_item_units_elevation_name,
                    false);
        } else if (nameResId == R.string.settings_item_units_speed_name) {
            itemSetting = new ListItemSetting(
                    this.getString(R.string.settings_item_units_speed_name),
                    Text.formatSelectableSettingDesc(this,
                                                     R.string.settings_item_units_speed_desc,
                                                     Unit.getInstance().getCurrentSpeedUnitsLong()),
                    R.string.settings_item_units_speed_name,
                    false);
        } else if (nameResId == R.string.settings_item_units_elevation_change_name) {
            itemSetting = new ListItemSetting(
                    this.getString(R.string.settings_item_units_elevation_change_name),
                    Text.formatSelectableSettingDesc(this,
                                                     R.string.settings_item_units_elevation_change_desc,
                                                     Unit.getInstance().getCurrentElevationChangeUnitsLong()),
                    R.string.settings_item_units_elevation_change_name,
                    false);
        } else if (nameResId == R.string.settings_item_units_temperature_name) {
            itemSetting = new ListItemSetting(
                    this.getString(R.string.settings_item_units_temperature_name),
                    Text.formatSelectableSettingDesc(this,
                                                     R.string.settings_item_units_temperature_desc,
                                                     Unit.getInstance().getCurrentTemperatureUnitsLong()),
                    R.string.settings_item_units_temperature_name,
                    false);
        } else if (nameResId == R.string.settings_item_units_precipitation_name) {
            // Precipitation units are shown and edited, but no main activity flag depends on them.
            itemSetting = new ListItemSetting(
                    this.getString(R.string.settings_item_units_precipitation_name),
                    Text.formatSelectableSettingDesc(this,
                                                     R.string.settings_item_units_precipitation_desc,
                                                     Unit.getInstance().getCurrentPrecipitationUnitsLong()),
                    R.string.settings_item_units_precipitation_name,
                    false);
        } else if (nameResId == R.string.settings_item_units_coordinate_type_name) {
            itemSetting = new ListItemSetting(
                    this.getString(R.string.settings_item_units_coordinate_type_name),
                    Text.formatSelectableSettingDesc(this,
                                                     R.string.settings_item_units_coordinate_type_desc,
                                                     Unit.getInstance().getCurrentCoordinateType()),
                    R.string.settings_item_units_coordinate_type_name,
                    false);
        } else if (nameResId == R.string.settings_item_units_lat_lng_format_name) {
            // Formats one fixed sample coordinate with the current format and shows the first
            // element of the returned array. The format dialog uses the same sample point, so the
            // row and the dialog entries look the same.
            itemSetting = new ListItemSetting(
                    this.getString(R.string.settings_item_units_lat_lng_format_name),
                    Text.formatSelectableSettingDesc(this,
                                                     R.string.settings_item_units_lat_lng_format_desc,
                                                     Unit.formatCoordinate(this,
                                                                           new LatLng(26.95623, 26.95623),
                                                                           CoordinateType.LAT_LNG)[0]),
                    R.string.settings_item_units_lat_lng_format_name,
                    false);
        } else if (nameResId == R.string.settings_item_units_time_zone_name) {
            // Shows the current time zone setting. A change sets the marker redraw flag.
            itemSetting = new ListItemSetting(
                    this.getString(R.string.settings_item_units_time_zone_name),
                    Text.formatSelectableSettingDesc(this,
                                                     R.string.settings_item_units_time_zone_desc,
                                                     Unit.getInstance().getCurrentTimeZoneSetting()),
                    R.string.settings_item_units_time_zone_name,
                    false);
        } else if (nameResId == R.string.settings_item_units_hour_24_format_name) {
            itemSetting = new ListItemSetting(
                    this.getString(R.string.settings_item_units_hour_24_format_name),
                    this.getString(R.string.settings_item_units_hour_24_format_desc),
                    R.string.settings_item_units_hour_24_format_name,
                    true);
        }

        // GPS settings.
        else if (nameResId == R.string.settings_item_gps_rotate_map_according_to_gps_name) {
            itemSetting = new ListItemSetting(
                    this.getString(R.string.settings_item_gps_rotate_map_according_to_gps_name),
                    this.getString(R.string.settings_item_gps_rotate_map_according_to_gps_desc),
                    R.string.settings_item_gps_rotate_map_according_to_gps_name,
                    true);
        } else if (nameResId == R.string.settings_item_gps_move_map_when_following_gps_name) {
            itemSetting = new ListItemSetting(
                    this.getString(R.string.settings_item_gps_move_map_when_following_gps_name),
                    this.getString(R.string.settings_item_gps_move_map_when_following_gps_desc),
                    R.string.settings_item_gps_move_map_when_following_gps_name,
                    true);
        } else if (nameResId == R.string.settings_item_gps_show_off_track_warning_name) {
            itemSetting = new ListItemSetting(
                    this.getString(R.string.settings_item_gps_show_off_track_warning_name),
                    this.getString(R.string.settings_item_gps_show_off_track_warning_desc),
                    R.string.settings_item_gps_show_off_track_warning_name,
                    true);
        } else if (nameResId == R.string.settings_item_gps_off_track_warning_distance_name) {
            // The off-track distance uses 1.0 as the scale argument in the conversion and the
            // formatter, matching the 1.0 used in the dialog. The value is stored in meters and
            // clamped on save.
            itemSetting = new ListItemSetting(
                    this.getString(R.string.settings_item_gps_off_track_warning_distance_name),
                    Text.formatSelectableSettingDesc(this,
                                                     R.string.settings_item_gps_off_track_warning_distance_desc,
                                                     String.valueOf(Unit.formatDistance(Unit.convertMetersToCurrentDistanceUnits(AppSettings.getInstance().mOffTrackWarningDistance,
                                                                                                                                1.0f),
                                                                                        1.0,
                                                                                        true,
                                                                                        true))),
                    R.string.settings_item_gps_off_track_warning_distance_name,
                    false);
        } else if (nameResId == R.string.settings_item_gps_off_track_warning_voice_notification_name) {
            // Shows the selected voice notification option. The dialog that edits it calls back
            // only to refresh this row.
            itemSetting = new ListItemSetting(
                    this.getString(R.string.settings_item_gps_off_track_warning_voice_notification_name),
                    Text.formatSelectableSettingDesc(this,
                                                     R.string.settings_item_gps_off_track_warning_voice_notification_desc,
                                                     AppSettings.getInstance().getOffTrackWarningVoiceNotificationName(this)),
                    R.string.settings_item_gps_off_track_warning_voice_notification_name,
                    false);
        } else if (nameResId == R.string.settings_item_gps_waypoint_notification_name) {
            itemSetting = new ListItemSetting(
                    this.getString(R.string.settings_item_gps_waypoint_notification_name),
                    this.getString(R.string.settings_item_gps_waypoint_notification_desc),
                    R.string.settings_item_gps_waypoint_notification_name,
                    true);
        } else if (nameResId == R.string.settings_item_gps_waypoint_notification_auto_hide_name) {
            itemSetting = new ListItemSetting(
                    this.getString(R.string.settings_item_gps_waypoint_notification_auto_hide_name),
                    this.getString(R.string.settings_item_gps_waypoint_notification_auto_hide_desc),
                    R.string.settings_item_gps_waypoint_notification_auto_hide_name,
                    true);
        } else if (nameResId == R.string.settings_item_gps_waypoint_notification_distance_name) {
            // Same scale argument and conversion path as the off-track distance, but the waypoint
            // distance is saved without clamping.
            itemSetting = new ListItemSetting(
                    this.getString(R.string.settings_item_gps_waypoint_notification_distance_name),
                    Text.formatSelectableSettingDesc(this,
                                                     R.string.settings_item_gps_waypoint_notification_distance_desc,
                                                     String.valueOf(Unit.formatDistance(Unit.convertMetersToCurrentDistanceUnits(AppSettings.getInstance().mWaypointNotificationDistance,
                                                                                                                                1.0f),
                                                                                        1.0,
                                                                                        true,
                                                                                        true))),
                    R.string.settings_item_gps_waypoint_notification_distance_name,
                    false);
        } else if (nameResId == R.string.settings_item_gps_waypoint_notification_voice_notification_name) {
            itemSetting = new ListItemSetting(
                    this.getString(R.string.settings_item_gps_waypoint_notification_voice_notification_name),
                    Text.formatSelectableSettingDesc(this,
                                                     R.string.settings_item_gps_waypoint_notification_voice_notification_desc,
                                                     AppSettings.getInstance().getWaypointNotificationVoiceNotificationName(this)),
                    R.string.settings_item_gps_waypoint_notification_voice_notification_name,
                    false);
        }

        // Images settings.
        else if (nameResId == R.string.settings_item_images_show_panoramio_photos_name) {
            // Image switches write their setting and set no main activity flags.
            itemSetting = new ListItemSetting(
                    this.getString(R.string.settings_item_images_show_panoramio_photos_name),
                    this.getString(R.string.settings_item_images_show_panoramio_photos_desc),
                    R.string.settings_item_images_show_panoramio_photos_name,
                    true);
        } else if (nameResId == R.string.settings_item_images_always_download_images_name) {
            itemSetting = new ListItemSetting(
                    this.getString(R.string.settings_item_images_always_download_images_name),
                    this.getString(R.string.settings_item_images_always_download_images_desc),
                    R.string.settings_item_images_always_download_images_name,
                    true);
        }

        // Miscellaneous settings.
        else if (nameResId == R.string.settings_item_miscellaneous_clear_cache_data_name) {
            // Opens a multi-choice dialog of cache types. The ticked ones are cleared by
            // CleanCacheDirsTask.
            itemSetting = new ListItemSetting(
                    this.getString(R.string.settings_item_miscellaneous_clear_cache_data_name),
                    this.getString(R.string.settings_item_miscellaneous_clear_cache_data_desc),
                    R.string.settings_item_miscellaneous_clear_cache_data_name,
                    false);
        } else if (nameResId == R.string.settings_item_miscellaneous_import_export_settings_name) {
            // Opens a two-item import/export chooser. Both choices continue in the file browser
            // callback.
            itemSetting = new ListItemSetting(
                    this.getString(R.string.settings_item_miscellaneous_import_export_settings_name),
                    this.getString(R.string.settings_item_miscellaneous_import_export_settings_desc),
                    R.string.settings_item_miscellaneous_import_export_settings_name,
                    false);
        } else if (nameResId == R.string.settings_item_miscellaneous_reset_settings_name) {
            // Opens a confirmation. On yes, the main activity is asked to reset and restart.
            itemSetting = new ListItemSetting(
                    this.getString(R.string.settings_item_miscellaneous_reset_settings_name),
                    this.getString(R.string.settings_item_miscellaneous_reset_settings_desc),
                    R.string.settings_item_miscellaneous_reset_settings_name,
                    false);
        } else if (nameResId == R.string.settings_item_miscellaneous_enable_fabric_crashlytics_name) {
            // Privacy switches take effect immediately through AppState's privacy object, and they
            // also request a restart.
            itemSetting = new ListItemSetting(
                    this.getString(R.string.settings_item_miscellaneous_enable_fabric_crashlytics_name),
                    this.getString(R.string.settings_item_miscellaneous_enable_fabric_crashlytics_desc),
                    R.string.settings_item_miscellaneous_enable_fabric_crashlytics_name,
                    true);
        } else if (nameResId == R.string.settings_item_miscellaneous_enable_google_analytics_name) {
            itemSetting = new ListItemSetting(
                    this.getString(R.string.settings_item_miscellaneous_enable_google_analytics_name),
                    this.getString(R.string.settings_item_miscellaneous_enable_google_analytics_desc),
                    R.string.settings_item_miscellaneous_enable_google_analytics_name,
                    true);
        }

        // Null when the id is unknown here and in the base class.
        return itemSetting;
    }

    /**
     * Fires after returning from an activity started using startActivityForResult.
     *
     * @param requestCode Request code.
     * @param resultCode Result code.
     * @param data Result data.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Handle responses from system activities that were started for export files writing.
        if (requestCode == AppState.REQUEST_CODE_GRANT_WRITE_URI_PERMISSION_EXPORT_SETTINGS) {
            // AppState.REQUEST_CODE_GRANT_WRITE_URI_PERMISSION_EXPORT_SETTINGS is the request code
            // exportSettingsFile uses when it asks for storage access on API 24 to 29. A cancelled
            // picker returns without data or without RESULT_OK, so nothing is written and
            // mExportSettingsFile keeps its last value.
            if (data != null && resultCode == RESULT_OK) {
                // Get the URI of the selected directory.
                final Uri externalTreeUri = data.getData();
                // Persist the URI permission.
                final int takeFlags = data.getFlags()
                        & (Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                // Only the read and write bits the system actually granted are kept from the
                // result flags. Persisting them means a later export on API below 24 or on 29
                // finds this grant in getPersistedUriPermissions and can write without asking
                // again.
                getContentResolver().takePersistableUriPermission(externalTreeUri, takeFlags);

                // Settings file is stored before the system activity is started.
                if (mExportSettingsFile != null) {
                    // Resolves, inside the granted tree, the directory that matches the target
                    // file's parent. It returns null when that directory cannot be reached, in
                    // which case nothing is written here.
                    final DocumentFile externalTreeDirectory = FileSystem.createDocumentFileDir(SettingsActivity.this,
                            externalTreeUri,
                            mExportSettingsFile.getParentFile());

                    if (externalTreeDirectory != null) {
                        DocumentFile externalTreeFile;

                        // An existing file is opened through its document file so it is
                        // overwritten in place. Otherwise a new document is created under the
                        // file's own name, with an empty MIME type argument.
                        if (mExportSettingsFile.exists()) {
                            externalTreeFile = FileSystem.getDocumentFile(SettingsActivity.this, mExportSettingsFile);
                        } else {
                            externalTreeFile = externalTreeDirectory.createFile("", mExportSettingsFile.getName());
                        }

                        OutputStream outputStream;

                        // Any failure opening the stream or writing it shows the export error.
                        // Success and failure messages for the write itself come from the
                        // two-argument exportSettingsFile.
                        try {
                            // Export settings file.
                            outputStream = getContentResolver().openOutputStream(externalTreeFile.getUri());
                            exportSettingsFile(mExportSettingsFile.getAbsolutePath(), outputStream);

                        } catch (final Exception e) {
                            Dialog.showOkDialog(SettingsActivity.this, R.string.dialog_error_export_settings);
                        }
                    }
                }
            }
        } else if (requestCode == 1019) {
            // 1019 is the request code exportSettingsFile uses on API 30 and higher when it asks
            // for all files access. The settings screen gives no useful result code, so the
            // permission itself is checked.
            if (mExportSettingsFile != null) {
                OutputStream outputStream = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && Environment.isExternalStorageManager()) {
                    try { outputStream = new FileOutputStream(mExportSettingsFile); } catch (final Exception e) {}
                }
                if (outputStream != null) {
                    exportSettingsFile(mExportSettingsFile.getAbsolutePath(), outputStream);
                } else {
                    Dialog.showOkDialog(SettingsActivity.this, R.string.dialog_error_export_settings);
                }
            }
        }

        // Every result, not only AppState.REQUEST_CODE_GRANT_WRITE_URI_PERMISSION_EXPORT_SETTINGS, is
        // passed on to the text-to-speech wrapper, so its own requests started from this screen are
        // answered here. After that the superclass gets the result too.
        TTSWrapper.onActivityResult(SettingsActivity.this, requestCode, resultCode, data);

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Android Back button override to finish current activity and start parent one.
     */
    @Override
    public void onBackPressed() {
       // If only one ListView is visible and Settings section other than General is opened.
        if (mListViewSecondary == null && mCurrentSection > SECTION_MAIN) {
            // In single-pane mode a subsection is left by returning to SECTION_MAIN instead of
            // closing the screen.
            openSection(SECTION_MAIN);
        } else {
            // In two-pane mode, or from SECTION_MAIN, Back closes the screen. onPause then saves the
            // settings, and the main activity reads the flags set here.
            SettingsActivity.this.finish();
        }
    }

    /**
     * Fires when the activity is starting. This is where most initialization should go: calling
     * setContentView(int) to inflate the activity's UI, using findViewById(int) to programmatically
     * interact with widgets in the UI, ...
     *
     * @param savedInstanceState Saved instance state bundle.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Calls the superclass first. The theme is applied next, before any layout is inflated.
        super.onCreate(savedInstanceState);

        // Set activity layout theme according to application settings.
        setTheme(AppSettings.getInstance().getThemeId(AppTheme.APP_BASE));
        // The theme has to be set before setContentView; otherwise the layout would be inflated
        // with the theme declared for the activity.
        setContentView(R.layout.activity_settings);

        //
        // Update Action Bar.
        //
        mToolbarActionbar = findViewById(R.id.toolbarActionbar);
        // Installs the layout's toolbar as the action bar. The home/Up item then reaches
        // onOptionsItemSelected as android.R.id.home and is routed to onBackPressed.
        setSupportActionBar(mToolbarActionbar);

        if (getSupportActionBar() != null) {
            // Show back button as Up navigation to the parent activity.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Refresh the ActionBar label.
        Util.refreshAppCompatActivityLabel(SettingsActivity.this);

        //
        // Obtain references to the user interface elements.
        //
        mListViewMain = findViewById(R.id.listViewMain);
        // Either view may be missing from the inflated layout. Every later use checks them for
        // null.
        mListViewSecondary = findViewById(R.id.listViewSecondary);
        mImageViewDivider = findViewById(R.id.imageViewDivider);

        // Get display size.
        Point displaySize = Util.getDisplaySize(SettingsActivity.this);

        // Two ListViews will be shown only if the display is at least as wide as
        // MIN_WIDTH_DP_TO_SHOW_TWO_LISTVIEWS.
        if (Util.pxToDp(Util.getDisplayMetrics(SettingsActivity.this), displaySize.x) < MIN_WIDTH_DP_TO_SHOW_TWO_LISTVIEWS) {
            // Hide the secondary ListView and divider if there is not enough place on screen to show two ListViews.
            if (mListViewSecondary != null) {
                // Hiding the view is not enough on its own. Its reference is also nulled further
                // down, because the null reference, not the visibility, is what the rest of the
                // class tests.
                mListViewSecondary.setVisibility(View.GONE);

                // Change width of the main ListView to fill the screen.
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mListViewMain.getLayoutParams();
                // Assumes the main list sits in a LinearLayout. Filling the parent lets it take
                // the width the hidden pane and divider leave free.
                layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
                mListViewMain.setLayoutParams(layoutParams);

                // The pane background would only look right next to a second list, so it is made
                // transparent for the single-list layout.
                mListViewMain.setBackgroundColor(ContextCompat.getColor(SettingsActivity.this, android.R.color.transparent));
            }

            if (mImageViewDivider != null) {
                mImageViewDivider.setVisibility(View.GONE);
            }

            // From here on a null secondary list means single-pane mode everywhere in the class.
            mListViewSecondary = null;
            mImageViewDivider = null;
        } else if (mImageViewDivider != null) {
            // Assign resource for the devider depending on theme type.
            if (AppSettings.getInstance().mTheme == ThemeType.DARK) {
                // Picks the system divider that matches the theme. This runs only in two-pane
                // mode, where the divider stays visible.
                mImageViewDivider.setBackgroundResource(android.R.drawable.divider_horizontal_dark);
            } else {
                mImageViewDivider.setBackgroundResource(android.R.drawable.divider_horizontal_bright);
            }
        }

        //
        // Read saved instance state.
        //
        if (savedInstanceState != null) {
            // Falls back to the field's current value, which is SECTION_MAIN on a fresh start, when the
            // bundle has no section key.
            mCurrentSection = savedInstanceState.getInt(ARG_SECTION, mCurrentSection);
        }

        // Setup primary ListView.
        if (mListViewSecondary != null) {
            // Two ListViews are visible.
            mAdapterMain = new ListItemArrayAdapter(SettingsActivity.this,
                    getListItems(mListViewSecondary == null
                            ? mCurrentSection
                            : SECTION_MAIN),
                    (mCurrentSection != SECTION_MAIN
                            ? mCurrentSection
                            : SECTION_USER_INTERFACE) - 1,
                    1);
        } else {
            // Only ListView is visible.
            mAdapterMain = new ListItemArrayAdapter(SettingsActivity.this, getListItems(mListViewSecondary == null ? mCurrentSection : SECTION_MAIN));
        }

        // In two-pane mode the main adapter above always lists SECTION_MAIN, and the third argument
        // is the row to highlight: the section minus one, with SECTION_MAIN treated as
        // SECTION_USER_INTERFACE. Restoring section 3 highlights row 2, and a fresh start
        // highlights row 0. In single-pane mode the main list shows the restored section itself.
        mOnClickListenerMain = new CustomOnItemClickListener(mAdapterMain);
        mListViewMain.setAdapter(mAdapterMain);
        mListViewMain.setOnItemClickListener(mOnClickListenerMain);

        // Setup secondary ListView.
        if (mListViewSecondary != null) {
            // Two ListViews are visible.
            mAdapterSecondary = new ListItemArrayAdapter(SettingsActivity.this, getListItems(mCurrentSection != SECTION_MAIN
                    ? mCurrentSection
                    : SECTION_USER_INTERFACE));

            // In two-pane mode the right list shows the restored section, or SECTION_USER_INTERFACE
            // when the restored value is SECTION_MAIN, so the right pane is never empty.
            mOnClickListenerSecondary = new CustomOnItemClickListener(mAdapterSecondary);
            mListViewSecondary.setAdapter(mAdapterSecondary);
            mListViewSecondary.setOnItemClickListener(mOnClickListenerSecondary);
        } else {
            // Setup toolbar title.
            updateToolbarTitle(mCurrentSection);
        }

        //
        // Initialize references to original AppSettings values.
        //
        mOriginalLanguage = AppSettings.getInstance().mLanguage;
        // The snapshots are taken after the lists are built and before any click can change
        // AppSettings. They form the baseline for every updateMainActivity comparison while this
        // activity lives.
        mOriginalTheme = AppSettings.getInstance().mTheme;
        mOriginalShowMapButtons = AppSettings.getInstance().mShowMapButtons;
        mOriginalEnableMapGestures = AppSettings.getInstance().mEnableMapGestures;

        mOriginalTMSProviderId = AppSettings.getInstance().mTMSProviderId;
        mOriginalWMSMapProviderId = AppSettings.getInstance().mWMSProviderId;
        mOriginalOpenWeatherMapProviderId = AppSettings.getInstance().mOpenWeatherMapProviderId;

        // These snapshots feed the reopen, redraw-markers and redraw-tracks decisions.
        mOriginalTrackResolveOverlappingWaypoints = AppSettings.getInstance().mTrackResolveOverlappingWaypoints;
        mOriginalShowDirectionMarkers = AppSettings.getInstance().mShowDirectionMarkers;
        mOriginalShowDistanceMarkers = AppSettings.getInstance().mShowDistanceMarkers;
        mOriginalDistanceMarkersDistance = AppSettings.getInstance().mDistanceMarkersDistance;
        mOriginalTrackElevationChangeFlat = AppSettings.getInstance().mTrackElevationChangeFlat;
        mOriginalSmoothTrackData = AppSettings.getInstance().mSmoothTrackData;
        mOriginalShowMarkers = AppSettings.getInstance().mShowMarkers;
        mOriginalShowBaseMarkers = AppSettings.getInstance().mShowBaseMarkers;
        mOriginalTrackWidth = AppSettings.getInstance().mTrackWidth;
        mOriginalTrackOutline = AppSettings.getInstance().mTrackOutline;
        mOriginalTrackCustomColor = AppSettings.getInstance().mTrackCustomColor;
        mOriginalTrackLineSegments = AppSettings.getInstance().mTrackLineSegments;

        // The line data and gradient snapshots are compared one by one in
        // updateMainActivityRedrawTracks. A change to any of them makes the main activity redraw
        // tracks.
        mOriginalTrackLineData = AppSettings.getInstance().mTrackLineData;
        mOriginalTrackLineDataGradientMode = AppSettings.getInstance().mTrackLineDataGradientMode;
        mOriginalTrackLineDataGradientModeMinValue = AppSettings.getInstance().mTrackLineDataGradientModeMinValue;
        mOriginalTrackLineDataGradientModeMaxValue = AppSettings.getInstance().mTrackLineDataGradientModeMaxValue;
        mOriginalTrackLineDataGradientNumColors = AppSettings.getInstance().mTrackLineDataGradientNumColors;

        // The graph data snapshot is compared in updateMainActivityReloadGraph, together with the
        // X axis.
        mOriginalTrackMapGraphData = AppSettings.getInstance().mTrackMapGraphData;

        mOriginalTransparentMarkers = AppSettings.getInstance().mTransparentMarkers;
        mOriginalShowWaypointNames = AppSettings.getInstance().mShowWaypointNames;

        // Waypoint notification snapshots. The distance is only compared while notifications are
        // switched on.
        mOriginalWaypointNotification = AppSettings.getInstance().mWaypointNotification;
        mOriginalWaypointNotificationDistance = AppSettings.getInstance().mWaypointNotificationDistance;
        mOriginalDistanceUnits = AppSettings.getInstance().mDistanceUnits;
        mOriginalElevationUnits = AppSettings.getInstance().mElevationUnits;
        mOriginalSpeedUnits = AppSettings.getInstance().mSpeedUnits;
        mOriginalElevationChangeUnits = AppSettings.getInstance().mElevationChangeUnits;
        mOriginalTemperatureUnits = AppSettings.getInstance().mTemperatureUnits;
        mOriginalTimeZone = AppSettings.getInstance().mTimeZoneType;
        mOriginalHour24Format = AppSettings.getInstance().mHour24Format;

        // Graph snapshots. Showing the graph counts as a change only when it is switched on, not
        // when it is switched off.
        mOriginalShowTrackGraph = AppSettings.getInstance().mShowTrackGraph;
        mOriginalSpeedInGraph = AppSettings.getInstance().mSpeedInGraph;
        mOriginalTrackGraphXAxis = AppSettings.getInstance().mTrackGraphXAxis;

        // Off-track warning snapshots. They are used for the hide-warning decision.
        mOriginalShowOffTrackWarning = AppSettings.getInstance().mShowOffTrackWarning;
        mOriginalOffTrackWarningDistance = AppSettings.getInstance().mOffTrackWarningDistance;

        mOriginalEnableCrashlytics = AppSettings.getInstance().mEnableCrashlytics;
        mOriginalEnableGoogleAnalytics = AppSettings.getInstance().mEnableGoogleAnalytics;
    }

    /**
     * Fires the first time the menu is created.
     *
     * @param menu The menu.
     * @return True if menu will be shown, false otherwise.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // The menu comes from R.menu.settings. Only the help item is adjusted below.
        getMenuInflater().inflate(R.menu.settings, menu);

        // Set the Help button image tinted with the resource color based on the theme type.
        final MenuItem menuItemHelp = menu.findItem(R.id.menu_help);

        if (menuItemHelp != null) {
            // The icon may be missing from resources, in which case the default icon from the menu
            // file stays.
            Drawable helpMenuIcon = ContextCompat.getDrawable(SettingsActivity.this, R.drawable.menu_help_padding);

            if (helpMenuIcon != null) {
                // mutate gives this drawable its own state, so the color filter does not tint
                // other users of the same resource.
                helpMenuIcon.mutate();
                // The tint uses the theme's primary text color, so the icon matches both dark and
                // light themes.
                Util.setColorFilter(helpMenuIcon, AppSettings.getInstance().getColor(R.attr.default_text_primary));
                menuItemHelp.setIcon(helpMenuIcon);
            }
        }

        // Returning true makes the menu visible.
        return true;
    }

    /**
     * Fires when the activity is being destroyed. This is where all remaining resources may be released.
     */
    @Override
    public void onDestroy() {
        // The superclass tears down first. The running cleanup task is cancelled afterwards.
        super.onDestroy();

        // Cancel cleaning clean cache dirs task if running.
        if (mCleanCacheDirsTask != null) {
            // cancel(true) may interrupt the worker thread. doInBackground also checks isCancelled
            // after every cache type, so it stops between callbacks even without an interrupt.
            mCleanCacheDirsTask.cancel(true);
        }
    }

    /**
     * Callbacks from the FileBrowser when user completes the specified action, such as, clicking the OK button.
     *
     * @param paths A list of complete paths the user has selected from the file browser.
     * @param extras Extras contained in the dialog.
     */
    @Override
    public void onFileBrowserBaseComplete(final ArrayList<String> paths, final Bundle extras) {
        // Handle the first selected file or directory.
        if (paths.size() > 0 && extras != null) {
            // The file browser echoes back the ARG_DIRECTORY value it was opened with. That value
            // is the only thing that tells tracks, screenshots, export and import requests apart.
            final String directory = extras.getString("ARG_DIRECTORY");

            // Check if a new directory was opened specifically for tracks or routes.
            if (directory != null && directory.equals("VALUE_ARG_DIRECTORY_TRACK")) {
                // Update the path if no error has occurred.
                if (paths.get(0) != null) {
                    // Only the first path counts, because every browser opened from this screen
                    // sets multiselection off.
                    String trackDir = paths.get(0);

                    // Picking the filesystem root is refused with a message, case-insensitively.
                    // The row is refreshed either way, so it keeps showing whichever path is now
                    // stored.
                    if (!trackDir.equalsIgnoreCase(AppSettings.ROOT_DIR)) {
                        AppSettings.getInstance().mTracksDir = trackDir;
                    } else {
                        Dialog.showOkDialog(SettingsActivity.this, R.string.dialog_failure_select_directory);
                    }
                }

                // Update item.
                updateListItemSetting(mAdapterSecondary == null ? mAdapterMain : mAdapterSecondary,
                        R.string.settings_item_file_browser_tracks_routes_directory_name);
            }
            // Check if a new directory was opened specifically for map screenshots.
            else if (directory != null && directory.equals("VALUE_ARG_DIRECTORY_MAP_SCREENSHOTS")) {
                // Update the path if no error has occurred.
                if (paths.get(0) != null) {
                    // The same root check applies to the screenshots directory as to the tracks
                    // directory.
                    final String screenshotsDir = paths.get(0);

                    if (!screenshotsDir.equalsIgnoreCase(AppSettings.ROOT_DIR)) {
                        AppSettings.getInstance().mScreenshotsDir = screenshotsDir;
                    } else {
                        Dialog.showOkDialog(SettingsActivity.this, R.string.dialog_failure_select_directory);
                    }
                }

                // Update item.
                updateListItemSetting(mAdapterSecondary == null ? mAdapterMain : mAdapterSecondary,
                R.string.settings_item_file_browser_screenshots_directory_name);
            }
            // Check if a new directory was opened specifically for settings export.
            else if (directory != null && directory.equals("VALUE_ARG_DIRECTORY_NON_SPECIFIC")) {
                // Update the path if no error has occurred.
                if (paths.get(0) != null) {
                    // For export, the chosen path is a directory; the file name is derived below.
                    final String settingsDir = paths.get(0);

                    if (!settingsDir.equalsIgnoreCase(AppSettings.ROOT_DIR)) {
                        // Get fileName.
                        final String versionName = Util.getVersionName(SettingsActivity.this);
                        // When the version name is the "not available" string, no suffix is added.
                        // Otherwise the suffix is an underscore plus the version with dots
                        // replaced, so version 1.2.3 gives "_1_2_3".
                        final String fileName = String.format("gpx_viewer_pro%s_settings.cfg",
                                versionName.equalsIgnoreCase(SettingsActivity.this.getString(R.string.other_not_available))
                                        ? ""
                                        : "_" + versionName.replace(".", "_"));
                        // The full target path is the chosen directory plus the derived file name.
                        final File file = new File(settingsDir, fileName);
                        // The export step is wrapped in one callback so that the overwrite
                        // confirmation and the direct path run the same code.
                        final SimpleCallback saveCallback = new SimpleCallback() {
                            @Override
                            public void call() {
                                // Save settings to a specific directory and file.
                                exportSettingsFile(file.getAbsolutePath());
                            }
                        };

                        // An existing file is replaced only after the user answers yes; no leaves
                        // it untouched.
                        if (file.exists()) {
                            final AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
                            builder.setMessage(SettingsActivity.this.getString(R.string.dialog_overwrite_file));
                            builder.setPositiveButton(SettingsActivity.this.getString(R.string.dialog_button_yes),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(final DialogInterface dialog, final int which) {
                                        saveCallback.call();
                                    }
                                }
                            );
                            builder.setNegativeButton(SettingsActivity.this.getString(R.string.dialog_button_no), null);
                            builder.show();
                        } else {
                            saveCallback.call();
                        }
                    } else {
                        Dialog.showOkDialog(SettingsActivity.this, R.string.dialog_failure_select_directory);
                    }
                }
            }
            // Check if a new file was opened specifically for settings import.
            else if (directory != null && directory.equals("VALUE_ARG_FILE_NON_SPECIFIC")) {
                // Update the path if no error has occurred.
                if (paths.get(0) != null) {
                    // Import only hands the chosen file path to the main activity and closes this
                    // screen. The main activity performs the import and the restart.
                    AppState.getInstance().mMainActivity.mRestartApplicationImportSettings = paths.get(0);

                    // Finishing triggers onPause, which saves the current settings before the main
                    // activity acts on the import request.
                    SettingsActivity.this.finish();
                }
            }
        }
    }

    /**
     * Fires when an option menu item is selected.
     *
     * @param item The selected item.
     * @return Boolean value indicating whether item selection is handled here.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Up behaves exactly like Back, so in single-pane mode it leaves a subsection before it
        // closes the screen.
        int id = item.getItemId();

        if (id == android.R.id.home) { // Home button
            onBackPressed();
            return true;
        } else if (id == R.id.menu_help) {
            // Help opens the web page registered for the current section, if one is registered.
            onHelpButtonPressed();
            return true;
        } else {
            // Any other item goes to the superclass.
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Fires when the system is about to start resuming another activity. This method is called before closing the activity
     * so that the foreground activity can start up quickly.
     */
    @Override
    public void onPause() {
        // Saving on every pause means changes are written whenever a child activity opens or the
        // screen closes. The flags read by the main activity live in AppState, which is saved here
        // as well.
        super.onPause();

        // Save the current state of the application.
        AppState.getInstance().saveState();

        // Save (serialize) the app settings state to settings file.
        AppSettings.getInstance().saveSettings(null);
    }

    /**
     * Fires when the activity will start interacting with the user.
     */
    @Override
    public void onResume() {
        // Window mode is applied again on every resume, because a child activity or the fullscreen
        // switch may have changed it.
        super.onResume();

        // Apply window mode settings.
        Util.setWindowMode(SettingsActivity.this);

        // Every row is rebuilt after returning from a child activity, so descriptions changed
        // elsewhere, such as icons or colors, appear without any per-item tracking.
        updateListItems(mAdapterMain);

        if (mAdapterSecondary != null) {
            updateListItems(mAdapterSecondary);
        }
    }

    /**
     * Fires to store the state of the activity, especially when it may be killed, to be later (potentially) restored in
     * the onCreate(Bundle) method.
     *
     * @param outState The saved state.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // Settings.
        outState.putInt(ARG_SECTION, mCurrentSection);

        // The section is stored before the superclass saves the views, and onCreate reads it back
        // under ARG_SECTION.
        super.onSaveInstanceState(outState);
    }

    /**
     * Opens the help page of the current section.
     */
    private void onHelpButtonPressed() {
        // The help link map is keyed by section index. A section without an entry leaves the
        // button doing nothing.
        String helpLink = SettingsBaseActivity.SECTION_HELP_LINK.get(mCurrentSection);

        if (helpLink != null) {
            Util.openInternetBrowser(SettingsActivity.this, helpLink, 0);
        }
    }

    /**
     * Sets a boolean variable if off track warning should be hidden.
     */
    public void updateMainActivityHideOffTrackWarning() {
        // The warning is hidden when the switch differs from its snapshot. It is also hidden when
        // the warning is on and its distance changed. Changing only the distance while the warning
        // is off leaves the flag false.
        AppState.getInstance().mMainActivity.mHideOffTrackWarning = (mOriginalShowOffTrackWarning != AppSettings.getInstance().mShowOffTrackWarning)
                || (AppSettings.getInstance().mShowOffTrackWarning && (mOriginalOffTrackWarningDistance != AppSettings.getInstance().mOffTrackWarningDistance));
    }

    /**
     * Sets a boolean variable if markers should be redrawn.
     */
    public void updateMainActivityRedrawMarkers() {
        // Several sources are combined: the icon and symbol changed flags of child activities,
        // marker switches, and the time zone, distance unit and 24-hour snapshots. The distance
        // spacing counts only while distance markers are shown. The last clause repeats the
        // distance unit test, which the earlier plain unit comparison already covers.
        AppState.getInstance().mMainActivity.mRedrawMarkers =
                (AppState.getInstance().mTrackIconsActivity.mIconsChanged)
                        || (AppState.getInstance().mWaypointIconsActivity.mSymbolsChanged)
                        || (mOriginalShowDirectionMarkers != AppSettings.getInstance().mShowDirectionMarkers)
                        || (mOriginalShowDistanceMarkers != AppSettings.getInstance().mShowDistanceMarkers)
                        || (mOriginalTimeZone != AppSettings.getInstance().mTimeZoneType)
                        || (mOriginalShowMarkers != AppSettings.getInstance().mShowMarkers)
                        || (mOriginalShowBaseMarkers != AppSettings.getInstance().mShowBaseMarkers)
                        || (mOriginalTransparentMarkers != AppSettings.getInstance().mTransparentMarkers)
                        || (mOriginalShowWaypointNames != AppSettings.getInstance().mShowWaypointNames)
                        || (mOriginalDistanceUnits != AppSettings.getInstance().mDistanceUnits)
                        || (mOriginalHour24Format != AppSettings.getInstance().mHour24Format)
                        || (AppSettings.getInstance().mShowDistanceMarkers
                        && (mOriginalDistanceMarkersDistance != AppSettings.getInstance().mDistanceMarkersDistance))
                        || (AppSettings.getInstance().mShowDistanceMarkers
                        && (mOriginalDistanceUnits != AppSettings.getInstance().mDistanceUnits));
    }

    /**
     * Sets a boolean variable if tracks should be redrawn.
     */
    public void updateMainActivityRedrawTracks() {
        // The base class runs its own part of the redraw decision first. The assignment below then
        // sets mRedrawTracks from this class's snapshots and does not combine it with the base
        // result.
        super.updateMainActivityRedrawTracksBase();

        // Unit changes count only for the line data value they color. Elevation units matter when
        // line data is 0, speed units when it is 1, elevation change units when it is 2, and
        // temperature units when it is 7. For example, a speed unit change with line data 0 leaves
        // the flag false unless something else changed.
        AppState.getInstance().mMainActivity.mRedrawTracks =
                (AppState.getInstance().mTrackColorsActivity.mTrackColorsChanged)
                        || (mOriginalTrackWidth != AppSettings.getInstance().mTrackWidth)
                        || (mOriginalTrackOutline != AppSettings.getInstance().mTrackOutline)
                        || (mOriginalTrackCustomColor != AppSettings.getInstance().mTrackCustomColor)
                        || (mOriginalTrackLineSegments != AppSettings.getInstance().mTrackLineSegments)
                        || (mOriginalTrackLineData != AppSettings.getInstance().mTrackLineData)
                        || (mOriginalTrackLineDataGradientMode != AppSettings.getInstance().mTrackLineDataGradientMode)
                        || (mOriginalTrackLineDataGradientModeMinValue != AppSettings.getInstance().mTrackLineDataGradientModeMinValue)
                        || (mOriginalTrackLineDataGradientModeMaxValue != AppSettings.getInstance().mTrackLineDataGradientModeMaxValue)
                        || (mOriginalTrackLineDataGradientNumColors != AppSettings.getInstance().mTrackLineDataGradientNumColors)
                        || ((AppSettings.getInstance().mTrackLineData == Track.DATA_ELEVATION)
                                && (mOriginalElevationUnits != AppSettings.getInstance().mElevationUnits))
                        || ((AppSettings.getInstance().mTrackLineData == Track.DATA_SPEED)
                                && (mOriginalSpeedUnits != AppSettings.getInstance().mSpeedUnits))
                        || ((AppSettings.getInstance().mTrackLineData == Track.DATA_ELEVATION_CHANGE)
                                && (mOriginalElevationChangeUnits != AppSettings.getInstance().mElevationChangeUnits))
                        || ((AppSettings.getInstance().mTrackLineData == Track.DATA_TEMPERATURE)
                                && (mOriginalTemperatureUnits != AppSettings.getInstance().mTemperatureUnits));
    }

    /**
     * Sets a boolean variable if map buttons should be refreshed.
     */
    public void updateMainActivityRefreshMapButtons() {
        // The whole bitmask is compared, so unticking one button and ticking another gives a
        // different mask and sets the flag.
        AppState.getInstance().mMainActivity.mRefreshMapButtons = (mOriginalShowMapButtons != AppSettings.getInstance().mShowMapButtons);
    }

    /**
     * Sets a boolean variable if map gestures should be refreshed.
     */
    public void updateMainActivityRefreshMapGestures() {
        // Same bitmask comparison as the map buttons, for gestures.
        AppState.getInstance().mMainActivity.mRefreshMapGestures = (mOriginalEnableMapGestures != AppSettings.getInstance().mEnableMapGestures);
    }

    /**
     * Sets a boolean variable if track graph values (distance, elevation, speed, elevation change etc.) should be
     * regenerated.
     */
    public void updateMainActivityRegenerateGraphs() {
        // Turning the graph off does not trigger regeneration; only turning it on does. Options
        // changed in the graph activity, the speed, X axis, unit and 24-hour changes always count.
        AppState.getInstance().mMainActivity.mRegenerateGraphs =
                ((mOriginalShowTrackGraph != AppSettings.getInstance().mShowTrackGraph) && AppSettings.getInstance().mShowTrackGraph)
                        || (AppState.getInstance().mGraphActivity.mShowOptionsChanged)
                        || (mOriginalSpeedInGraph != AppSettings.getInstance().mSpeedInGraph)
                        || (mOriginalTrackGraphXAxis != AppSettings.getInstance().mTrackGraphXAxis)
                        || (mOriginalDistanceUnits != AppSettings.getInstance().mDistanceUnits)
                        || (mOriginalElevationUnits != AppSettings.getInstance().mElevationUnits)
                        || (mOriginalSpeedUnits != AppSettings.getInstance().mSpeedUnits)
                        || (mOriginalElevationChangeUnits != AppSettings.getInstance().mElevationChangeUnits)
                        || (mOriginalTemperatureUnits != AppSettings.getInstance().mTemperatureUnits)
                        || (mOriginalHour24Format != AppSettings.getInstance().mHour24Format);
    }

    /**
     * Sets a boolean variable if track previews should be regenerated.
     */
    public void updateMainActivityRegeneratePreviews() {
        // This is true whenever previews are enabled, even with nothing changed. A color change or
        // a custom color toggle also sets it when previews are off.
        AppState.getInstance().mMainActivity.mRegeneratePreviews =
                (AppState.getInstance().mTrackColorsActivity.mTrackColorsChanged)
                        || (mOriginalTrackCustomColor != AppSettings.getInstance().mTrackCustomColor)
                        || AppSettings.getInstance().mShowTrackPreview;
    }

    /**
     * Sets a boolean variable if track graph show data should be changed.
     */
    public void updateMainActivityReloadGraph() {
        // The graph is reloaded when the shown data or the X axis differs from its snapshot.
        AppState.getInstance().mMainActivity.mReloadGraph =
                (mOriginalTrackMapGraphData != AppSettings.getInstance().mTrackMapGraphData)
                        || (mOriginalTrackGraphXAxis != AppSettings.getInstance().mTrackGraphXAxis);
    }

    /**
     * Sets a boolean variable if Openweathermap provider should be reloaded.
     */
    public void updateMainActivityReloadOpenweathermap() {
        // Compares only the provider id. Choosing the same provider again leaves the flag false.
        AppState.getInstance().mMainActivity.mReloadOpenweathermap = (mOriginalOpenWeatherMapProviderId != AppSettings.getInstance().mOpenWeatherMapProviderId);
    }

    /**
     * Sets a boolean variable if TMS provider should be reloaded.
     */
    public void updateMainActivityReloadTMSMap() {
        // A provider edited in the TMS manager counts as well as a different selected id.
        AppState.getInstance().mMainActivity.mReloadTMSMap =
                (AppState.getInstance().mTMSManagerActivity.mProviderChanged)
                        || (mOriginalTMSProviderId != AppSettings.getInstance().mTMSProviderId);
    }

    /**
     * Sets a boolean variable if WMS provider should be reloaded.
     */
    public void updateMainActivityReloadWMSMap() {
        // Mirrors the TMS rule, using the WMS manager's changed flag and the WMS id snapshot.
        AppState.getInstance().mMainActivity.mReloadWMSMap =
                (AppState.getInstance().mWMSManagerActivity.mProviderChanged)
                        || (mOriginalWMSMapProviderId != AppSettings.getInstance().mWMSProviderId);
    }

    /**
     * Sets a boolean variable if waypoint notifications should be reloaded.
     */
    public void updateMainActivityReloadWaypointNotification() {
        // The distance counts only while notifications are on. Toggling the switch itself always
        // counts. The auto-hide switch also calls this method, but auto-hide is not part of the
        // comparison.
        AppState.getInstance().mMainActivity.mReloadWaypointNotification =
                (mOriginalWaypointNotification != AppSettings.getInstance().mWaypointNotification)
                        || (AppSettings.getInstance().mWaypointNotification && (mOriginalWaypointNotificationDistance != AppSettings.getInstance().mWaypointNotificationDistance));
    }

    /**
     * Sets a boolean variable if track files should be re-opened.
     */
    public void updateMainActivityReopenTrackFiles() {
        // Reopening is requested when overlapping-waypoint handling, the smoothing bitmask or the
        // flat threshold changed. These affect how files are processed, not only how they are
        // drawn.
        AppState.getInstance().mMainActivity.mReopenTrackFiles =
                (mOriginalTrackResolveOverlappingWaypoints != AppSettings.getInstance().mTrackResolveOverlappingWaypoints)
                        || (mOriginalSmoothTrackData != AppSettings.getInstance().mSmoothTrackData)
                        || (mOriginalTrackElevationChangeFlat != AppSettings.getInstance().mTrackElevationChangeFlat);
    }

    /**
     * Sets a boolean variable if app should be restarted because language is changed.
     *
     * @param  selectedLanguageLang Language.
     */
    public void updateMainActivityRestartApplicationLanguage(final String selectedLanguageLang) {
        // The language is compared with the picked value passed in, not with AppSettings, because
        // the language dialog never writes mLanguage itself.
        AppState.getInstance().mMainActivity.mRestartApplicationLanguage = !mOriginalLanguage.equals(selectedLanguageLang);
    }

    /**
     * Sets a boolean variable if app should be restarted because privacy settings are changed.
     */
    public void updateMainActivityRestartApplicationPrivacy() {
        // A restart is requested if either privacy switch differs from its snapshot.
        AppState.getInstance().mMainActivity.mRestartApplicationPrivacy =
                (mOriginalEnableCrashlytics != AppSettings.getInstance().mEnableCrashlytics)
                        || (mOriginalEnableGoogleAnalytics != AppSettings.getInstance().mEnableGoogleAnalytics);
    }

    /**
     * Sets a boolean variable if app should be restarted because theme is changed.
     *
     * @param  selectedThemeType Theme.
     */
    public void updateMainActivityRestartApplicationTheme(final ThemeType selectedThemeType) {
        // Like the language, the theme is compared with the picked value, because the dialog only
        // hands the choice to the main activity.
        AppState.getInstance().mMainActivity.mRestartApplicationTheme = (mOriginalTheme != selectedThemeType);
    }

    /**
     * Sets new language to MainActivity.
     *
     * @param  language Language.
     */
    public void updateMainActivitySetNewLanguage(final String language) {
        // Passes the picked language tag to the main activity, which applies it.
        AppState.getInstance().mMainActivity.mSetNewLanguage = language;
    }

    /**
     * Sets new theme to MainActivity.
     *
     * @param  theme Theme.
     */
    public void updateMainActivitySetNewTheme(final int theme) {
        // Passes the picked theme as its list index, which the dialog treats as the ThemeType
        // ordinal.
        AppState.getInstance().mMainActivity.mSetNewTheme = theme;
    }

    /**
     * Clean cache dirs task.
     */
    public class CleanCacheDirsTask extends AsyncTask<boolean[], Void, Void> {
        // Progress dialog.
        private ProgressDialog mProgressDialog = null;

        /**
         * Private, so tasks are only created by the clear cache dialog, which also keeps at most
         * one running at a time.
         */
        private CleanCacheDirsTask() {
        }

        /**
         * Cancels the progress dialog on the UI thread.
         */
        private void cancelProgressDialog() {
            // The dialog must be closed on the UI thread. Any exception from closing it is
            // swallowed, and nothing happens once the task is cancelled or the activity is
            // finishing or destroyed.
            SettingsActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (!isCancelled()
                                && !SettingsActivity.this.isFinishing()
                                && !SettingsActivity.this.isDestroyed()) {
                            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                                mProgressDialog.cancel();
                            }
                        }
                    } catch (final Exception e) {

                    }
                }
            });
        }

        /**
         * Do in background method.
         *
         * @param  params Parameters given to the method.
         * @return        Results, in this case null.
         */
        @Override
        public Void doInBackground(final boolean[]... params) {
            // Stays false when no box was ticked. In that case no toast is shown and only the
            // progress dialog is closed.
            boolean showSuccessDialog = false;
            // The ticked array from the dialog is passed as the single vararg element.
            boolean[] cacheItemsChecked = params[0];

            // Clear cache data.
            if (!isCancelled() && !SettingsActivity.this.isFinishing() && !SettingsActivity.this.isDestroyed()) {
                // The callbacks are indexed in the same order as the ticked array. Both come from
                // DiskCacheBase's cache item list, so their orders must match.
                SimpleCallback[] callbacks = DiskCacheBase.getClearCacheCallbacks(SettingsActivity.this);

                // For example, with ticks [true, false, true], callbacks 0 and 2 run and a success
                // toast follows.
                for (int i = 0; i < cacheItemsChecked.length; i++) {
                    if (cacheItemsChecked[i]) {
                        callbacks[i].call();
                        showSuccessDialog = true;
                    }

                    // Checked after every cache type, so cancelling or leaving the screen stops
                    // before the next callback runs.
                    if (isCancelled() || SettingsActivity.this.isFinishing() || SettingsActivity.this.isDestroyed()) {
                        return null;
                    }
                }

                // The toast is posted to the UI thread and checked again there, because the
                // activity may have started finishing since the loop ended.
                if (showSuccessDialog) {
                    SettingsActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!isCancelled()
                                    && !SettingsActivity.this.isFinishing()
                                    && !SettingsActivity.this.isDestroyed()) {
                                Toast.makeText(SettingsActivity.this, R.string.dialog_clear_cache_data_successfull, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }

                // The progress dialog is closed whether or not anything was cleared.
                cancelProgressDialog();
            }

            // AsyncTask's Void result has nothing to return.
            return null;
        }

        /**
         * Before do in background method.
         */
        @Override
        public void onPreExecute() {
            // The dialog is only shown when the activity can still host it. Otherwise
            // mProgressDialog stays null, and cancelProgressDialog skips it.
            if (!isCancelled()
                    && !SettingsActivity.this.isFinishing()
                    && !SettingsActivity.this.isDestroyed()) {
                // The progress dialog is indeterminate and uses the "please wait" text for both
                // title and message.
                mProgressDialog = ProgressDialog.show(SettingsActivity.this, SettingsActivity.this.getString(R.string.dialog_please_wait), SettingsActivity.this.getString(R.string.dialog_please_wait), true);
            }
        }
    }

    /**
     * Custom OnItemClickListener.
     */
    public class CustomOnItemClickListener implements AdapterView.OnItemClickListener {
        // Current adapter.
        private ListItemArrayAdapter mAdapter = null;

        /**
         * Sets list item adapter.
         *
         * @param adapter List item adapter.
         */
        private void setAdapter(final ListItemArrayAdapter adapter) {
            // openSection calls this to retarget clicks after it replaces an adapter, without
            // creating a new listener.
            mAdapter = adapter;
        }

        /**
         * Constructor -- this fires when creating a new CustomOnItemClickListener object.
         *
         * @param adapter List item adapter.
         */
        private CustomOnItemClickListener(final ListItemArrayAdapter adapter) {
            // Stores the adapter whose items the clicked positions refer to.
            setAdapter(adapter);
        }

        /**
         * Fires when onClick event happens on list item.
         *
         * @param adapterView Adapter view.
         * @param view View.
         * @param position Position.
         * @param rowId Row ID.
         */
        @Override
        public void onItemClick(final AdapterView<?> adapterView, final View view, final int position, final long rowId) {
            // List item is a section.
            if (mAdapter.getItem(position) instanceof ListItemSection) {
                // The same position is used for the cast as for the type check, so the item cannot
                // change between them.
                final ListItemSection listItemSectionClick = (ListItemSection) mAdapter.getItem(position);

                // The base class gets the first chance. When it reports the click as handled, this
                // class does nothing more.
                if (SettingsActivity.super.onClickListItemSectionBase(mAdapter, position, listItemSectionClick)) {
                    return;
                }

                onClickListItemSection(mAdapter, position, listItemSectionClick);
            }
            // List item is a setting.
            else if (mAdapter.getItem(position) instanceof ListItemSetting) {
                // Setting rows are dispatched the same way: the base handler first, then this
                // class.
                final ListItemSetting listItemSettingClick = (ListItemSetting) mAdapter.getItem(position);

                // The row view is passed too, because switch rows toggle the switch widget inside
                // it.
                if (SettingsActivity.super.onClickListItemSettingBase(mAdapter, view, position, listItemSettingClick)) {
                    return;
                }

                // Reached only for ids the base class did not handle.
                onClickListItemSetting(mAdapter, view, position, listItemSettingClick);
            }
        }

        /**
         * Fires when onClick event happens on a section list item and opens the related Settings section.
         *
         * @param adapter                   The current adapter.
         * @param position                  Position.
         * @param listItemSectionClick      List item section.
         */
        private void onClickListItemSection(final ListItemArrayAdapter adapter,
                                            final int position,
                                            final ListItemSection listItemSectionClick) {
            // Start related Settings section.
            openSection(SettingsBaseActivity.SECTION_NAME_RES_ID.get(listItemSectionClick.getNameResId()));
        }

        /**
         * Fires when onClick event happens on a setting list item.
         *
         * @param adapter                   The current adapter.
         * @param view                      View.
         * @param position                  Position.
         * @param listItemSettingClick      List item of Settings type.
         */
        private void onClickListItemSetting(final ListItemArrayAdapter adapter,
                                            final View view,
                                            final int position,
                                            final ListItemSetting listItemSettingClick) {
            // Get item resource ID from the name.
            final int nameResId = listItemSettingClick.getNameResId();

            // If the list item contains a switch button.
            if (listItemSettingClick.getWithSwitchButton()) {
                // Get switch instance and toggle state.
                final SwitchCompat switchButton = view.findViewById(R.id.switchButton);
                // The switch widget is flipped first and its new state is then written to
                // AppSettings, so the widget and the stored value always agree after a click.
                switchButton.setChecked(!switchButton.isChecked());

                // Change corresponding boolean setting.
                if (nameResId == R.string.settings_item_user_interface_keep_screen_on_name) {
                    // Each branch below copies the new switch state into one AppSettings field.
                    // Only some of them also set main activity flags or refresh dependent rows.
                    AppSettings.getInstance().mKeepScreenOn = switchButton.isChecked();
                } else if (nameResId == R.string.settings_item_user_interface_disable_screen_lock_name) {
                    AppSettings.getInstance().mDisableScreenLock = switchButton.isChecked();
                } else if (nameResId == R.string.settings_item_user_interface_show_in_fullscreen_name) {
                    // Fullscreen is applied to this screen right away instead of waiting for the
                    // next resume.
                    AppSettings.getInstance().mShowInFullscreen = switchButton.isChecked();
                    // Apply window mode settings.
                    Util.setWindowMode(SettingsActivity.this);
                } else if (nameResId == R.string.settings_item_user_interface_show_online_map_bigger_location_icon_name) {
                    AppSettings.getInstance().mShowOnlineMapBiggerLocationIcon = switchButton.isChecked();
                } else if (nameResId == R.string.settings_item_user_interface_show_coordinates_name) {
                    AppSettings.getInstance().mShowCoordinates = switchButton.isChecked();
                } else if (nameResId == R.string.settings_item_user_interface_show_crosshairs_name) {
                    AppSettings.getInstance().mShowCrosshairs = switchButton.isChecked();
                } else if (nameResId == R.string.settings_item_user_interface_show_scale_bar_name) {
                    AppSettings.getInstance().mShowScaleBar = switchButton.isChecked();
                } else if (nameResId == R.string.settings_item_user_interface_show_follow_gps_button_name) {
                    AppSettings.getInstance().mShowFollowGPSButton = switchButton.isChecked();
                } else if (nameResId == R.string.settings_item_user_interface_volume_buttons_as_zoom_name) {
                    AppSettings.getInstance().mVolumeButtonsAsZoom = switchButton.isChecked();
                } else if (nameResId == R.string.settings_item_user_interface_move_to_tracks_routes_waypoints_startup_name) {
                    AppSettings.getInstance().mMoveToTracksWaypointsOnStartup = switchButton.isChecked();
                } else if (nameResId == R.string.settings_item_user_interface_show_close_confirmation_name) {
                    AppSettings.getInstance().mShowCloseConfirmation = switchButton.isChecked();
                } else if (nameResId == R.string.settings_item_user_interface_show_toolbar_name) {
                    AppSettings.getInstance().mShowToolbar = switchButton.isChecked();
                } else if (nameResId == R.string.settings_item_user_interface_show_track_route_name_name) {
                    AppSettings.getInstance().mShowTrackName = switchButton.isChecked();
                } else if (nameResId == R.string.settings_item_file_browser_external_file_browser_name) {
                    AppSettings.getInstance().mFileBrowserUseExternalBrowser = switchButton.isChecked();
                } else if (nameResId == R.string.settings_item_file_browser_reopen_last_files_name) {
                    AppSettings.getInstance().mLoadLastOpenedFiles = switchButton.isChecked();
                } else if (nameResId == R.string.settings_item_file_browser_recursive_counting_name) {
                    AppSettings.getInstance().mRecursiveCounting = switchButton.isChecked();
                    // The file browser caches counts, so it is marked for reload when the counting
                    // mode changes.
                    AppState.getInstance().mFileBrowserFragment.mNeedsReload = true;
                } else if (nameResId == R.string.settings_item_file_browser_open_last_directory_name) {
                    AppSettings.getInstance().mOpenLastDirectory = switchButton.isChecked();
                } else if (nameResId == R.string.settings_item_file_browser_show_selected_files_count_name) {
                    AppSettings.getInstance().mShowSelectedFilesCount = switchButton.isChecked();
                } else if (nameResId == R.string.settings_item_track_route_show_icons_name) {
                    // Marker visibility changes go through updateMainActivityRedrawMarkers, which
                    // compares against the snapshots.
                    AppSettings.getInstance().mShowMarkers = switchButton.isChecked();
                    updateMainActivityRedrawMarkers();
                } else if (nameResId == R.string.settings_item_track_route_show_base_icons_name) {
                    AppSettings.getInstance().mShowBaseMarkers = switchButton.isChecked();
                    updateMainActivityRedrawMarkers();
                } else if (nameResId == R.string.settings_item_track_route_move_to_track_route_name) {
                    AppSettings.getInstance().mMoveToTrack = switchButton.isChecked();
                } else if (nameResId == R.string.settings_item_track_route_show_track_route_graph_name) {
                    // The graph switch affects regeneration only when turned on; see
                    // updateMainActivityRegenerateGraphs.
                    AppSettings.getInstance().mShowTrackGraph = switchButton.isChecked();
                    updateMainActivityRegenerateGraphs();
                    // We need to enable/disable speedInGraph setting item if the state of the showing track graph changes.
                    updateListItemSetting(adapter, R.string.settings_item_track_route_speed_in_graph_name);
                } else if (nameResId == R.string.settings_item_track_route_speed_in_graph_name) {
                    AppSettings.getInstance().mSpeedInGraph = switchButton.isChecked();
                    updateMainActivityRegenerateGraphs();
                } else if (nameResId == R.string.settings_item_track_route_show_track_route_preview_name) {
                    AppSettings.getInstance().mShowTrackPreview = switchButton.isChecked();
                    updateMainActivityRegeneratePreviews();
                } else if (nameResId == R.string.settings_item_track_route_resolve_overlapping_waypoints_name) {
                    AppSettings.getInstance().mTrackResolveOverlappingWaypoints = switchButton.isChecked();
                    updateMainActivityReopenTrackFiles();
                } else if (nameResId == R.string.settings_item_track_route_show_direction_icons_name) {
                    AppSettings.getInstance().mShowDirectionMarkers = switchButton.isChecked();
                    updateMainActivityRedrawMarkers();
                } else if (nameResId == R.string.settings_item_track_route_show_distance_icons_name) {
                    AppSettings.getInstance().mShowDistanceMarkers = switchButton.isChecked();
                    updateMainActivityRedrawMarkers();
                    // We need to enable/disable distance setting item if the state of the showing distance
                    // markers changes.
                    updateListItemSetting(adapter, R.string.settings_item_track_route_distance_icons_distance_name);
                } else if (nameResId == R.string.settings_item_track_route_outline_name) {
                    AppSettings.getInstance().mTrackOutline = switchButton.isChecked();
                    updateMainActivityRedrawTracks();
                } else if (nameResId == R.string.settings_item_track_route_custom_color_name) {
                    // The custom color switch affects both drawn tracks and generated previews, so
                    // both flags are recomputed.
                    AppSettings.getInstance().mTrackCustomColor = switchButton.isChecked();
                    updateMainActivityRedrawTracks();
                    updateMainActivityRegeneratePreviews();
                } else if (nameResId == R.string.settings_item_track_route_line_segments_name) {
                    AppSettings.getInstance().mTrackLineSegments = switchButton.isChecked();
                    updateMainActivityRedrawTracks();
                    // We need to enable/disable line data setting item if the state of the showing line segments
                    // changes.
                    updateListItemSetting(adapter, R.string.settings_item_track_route_line_data_name);
                } else if (nameResId == R.string.settings_item_waypoint_show_waypoint_icon_name) {
                    AppSettings.getInstance().mWaypointShowWaypointPreview = switchButton.isChecked();
                } else if (nameResId == R.string.settings_item_waypoint_transparent_icons_name) {
                    AppSettings.getInstance().mTransparentMarkers = switchButton.isChecked();
                    updateMainActivityRedrawMarkers();
                } else if (nameResId == R.string.settings_item_waypoint_show_waypoint_names_name) {
                    AppSettings.getInstance().mShowWaypointNames = switchButton.isChecked();
                    updateMainActivityRedrawMarkers();
                    Log.i("MOJE", "redraw markers: " + AppState.getInstance().mMainActivity.mRedrawMarkers);
                } else if (nameResId == R.string.settings_item_gps_waypoint_notification_name) {
                    // The three rows refreshed below are rebuilt, so they can show as enabled or
                    // disabled according to the new switch state.
                    AppSettings.getInstance().mWaypointNotification = switchButton.isChecked();
                    updateMainActivityReloadWaypointNotification();
                    // We need to enable/disable related setting item if the state of the showing waypoint notifications changes.
                    updateListItemSetting(adapter, R.string.settings_item_gps_waypoint_notification_auto_hide_name);
                    updateListItemSetting(adapter, R.string.settings_item_gps_waypoint_notification_distance_name);
                    updateListItemSetting(adapter, R.string.settings_item_gps_waypoint_notification_voice_notification_name);
                } else if (nameResId == R.string.settings_item_gps_waypoint_notification_auto_hide_name) {
                    AppSettings.getInstance().mWaypointNotificationAutoHide = switchButton.isChecked();
                    updateMainActivityReloadWaypointNotification();
                } else if (nameResId == R.string.settings_item_units_hour_24_format_name) {
                    // The 24-hour format changes times shown on markers and in graphs, so both
                    // decisions are recomputed.
                    AppSettings.getInstance().mHour24Format = switchButton.isChecked();
                    updateMainActivityRedrawMarkers();
                    updateMainActivityRegenerateGraphs();
                } else if (nameResId == R.string.settings_item_gps_rotate_map_according_to_gps_name) {
                    AppSettings.getInstance().mRotateCameraAccordingToGPS = switchButton.isChecked();
                } else if (nameResId == R.string.settings_item_gps_move_map_when_following_gps_name) {
                    AppSettings.getInstance().mMovePositionDownWhenFollowingGPS = switchButton.isChecked();
                } else if (nameResId == R.string.settings_item_gps_show_off_track_warning_name) {
                    // The distance and voice rows depend on this switch and are rebuilt after the
                    // warning flag is recomputed.
                    AppSettings.getInstance().mShowOffTrackWarning = switchButton.isChecked();
                    updateMainActivityHideOffTrackWarning();
                    // We need to enable/disable related setting item if the state of the showing off track warning changes.
                    updateListItemSetting(adapter, R.string.settings_item_gps_off_track_warning_distance_name);
                    updateListItemSetting(adapter, R.string.settings_item_gps_off_track_warning_voice_notification_name);
                } else if (nameResId == R.string.settings_item_images_show_panoramio_photos_name) {
                    AppSettings.getInstance().mShowPanoramioPhotos = switchButton.isChecked();
                } else if (nameResId == R.string.settings_item_images_always_download_images_name) {
                    AppSettings.getInstance().mAlwaysDownloadImages = switchButton.isChecked();
                } else if (nameResId == R.string.settings_item_miscellaneous_enable_fabric_crashlytics_name) {
                    // Applied at once through the privacy object with the application context, and
                    // also marked for a restart.
                    AppSettings.getInstance().mEnableCrashlytics = switchButton.isChecked();
                    AppState.getInstance().mPrivacy.enableFirebaseCrashlytics(MainApplication.getAppContext(),
                            AppSettings.getInstance().mEnableCrashlytics);
                    updateMainActivityRestartApplicationPrivacy();
                } else if (nameResId == R.string.settings_item_miscellaneous_enable_google_analytics_name) {
                    AppSettings.getInstance().mEnableGoogleAnalytics = switchButton.isChecked();
                    AppState.getInstance().mPrivacy.enableFirebaseAnalytics(MainApplication.getAppContext(),
                            AppSettings.getInstance().mEnableGoogleAnalytics);
                    updateMainActivityRestartApplicationPrivacy();

                }
            } else {
                // Row 0 of the language list is the empty tag, the default choice, and rows 1
                // onward are the localized language entries. That is why every array is one longer
                // than the resource array.
                if (nameResId == R.string.settings_item_user_interface_language_name) {
                    final String[] languageItems = getResources().getStringArray(R.array.localized_languages);
                    final String[] languageTitles = new String[languageItems.length + 1];
                    final String[] languageDescs = new String[languageItems.length + 1];
                    final Integer[] languageFlags = new Integer[languageItems.length + 1];
                    final boolean[] isAvailable = new boolean[languageItems.length + 1];

                    // Every language is offered as available; no entry is greyed out.
                    for (int i = 0; i < isAvailable.length; i++) {
                        isAvailable[i] = true;
                    }

                    // Stays -1, so no row is checked, when the current language tag matches none
                    // of the entries.
                    int checkedFlagPosition = -1;

                    for (int i = 0; i < languageItems.length + 1; i++) {
                        // For example, with three localized entries, i from 1 to 3 reads entries 0
                        // to 2, and i = 0 uses the empty tag.
                        final String languageTag = (i > 0) ? languageItems[i - 1] : "";

                        languageTitles[i] = AppSettings.getLanguageDisplayName(SettingsActivity.this, languageTag);
                        languageDescs[i] = AppSettings.getLanguageDescription(languageTag);
                        languageFlags[i] = Util.getDrawableId(SettingsActivity.this, AppSettings.getLanguageFlag(languageTag));

                        // The current tag is read with the true flag and compared exactly. The
                        // last matching row wins, although tags are expected to be unique.
                        if (AppSettings.getInstance().getLanguage(true).equals(languageTag)) {
                            checkedFlagPosition = i;
                        }
                    }

                    final AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
                    builder.setTitle(SettingsActivity.this.getString(R.string.settings_item_user_interface_language_name));
                    builder.setNeutralButton(R.string.dialog_button_help_translation,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int which) {
                                // Open help page for translation.
                                Util.openInternetBrowser(SettingsActivity.this,
                                        SettingsActivity.this.getString(R.string.other_translations_website),
                                        0);
                            }
                        }
                    );
                    builder.setAdapter(new TwoRowsImageAdapter(SettingsActivity.this,
                                                               languageTitles,
                                                               languageDescs,
                                                               languageFlags,
                                                               isAvailable,
                                                               checkedFlagPosition,
                                                               false,
                                                               R.layout.row_two_rows_image,
                                                               null),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int which) {
                                    // The row index is shifted back by one to index the resource
                                    // array, and index 0 maps to the empty tag. mLanguage itself
                                    // is not changed here; the choice goes to the main activity.
                                    final String selectedLanguageItem = (which > 0)
                                            ? SettingsActivity.this.getResources().getStringArray(R.array.localized_languages)[which - 1]
                                            : "";

                                // Open restart application dialog in MainActivity if a new language is set.
                                updateMainActivityRestartApplicationLanguage(selectedLanguageItem);
                                // Recreate activity with new selected language.
                                updateMainActivitySetNewLanguage(selectedLanguageItem);
                                // The row is rebuilt through the click listener's own adapter
                                // field, so in two-pane mode the pane that was clicked is the one
                                // updated.
                                updateListItemSetting(mAdapter, position, nameResId);
                            }
                        }
                    );

                    final AlertDialog dialog = builder.show();
                    Dialog.setListPaddingInDialog(SettingsActivity.this, dialog);
                } else if (nameResId == R.string.settings_item_user_interface_visual_theme_name) {
                    final String[] themeTypes = getResources().getStringArray(R.array.visual_themes);

                    // The checked row is the current theme's ordinal, so the visual_themes array
                    // must list themes in ThemeType order.
                    int checkedItem = AppSettings.getInstance().getTheme(true).ordinal();

                    Dialog.showListOneRowDialog(SettingsActivity.this,
                            SettingsActivity.this.getString(R.string.settings_item_user_interface_visual_theme_name),
                            themeTypes,
                            checkedItem,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int which) {
                                // The picked index is mapped back to ThemeType by ordinal. Like
                                // the language, the theme is only handed to the main activity.
                                ThemeType selectedThemeType = ThemeType.values()[which];

                                // Open restart application dialog in MainActivity if a new theme is set.
                                updateMainActivityRestartApplicationTheme(selectedThemeType);
                                // Recreate activity with new selected theme.
                                updateMainActivitySetNewTheme(which);
                                updateListItemSetting(mAdapter, position, nameResId);
                            }
                        }
                    );
                } else if (nameResId == R.string.settings_item_user_interface_orientation_lock_name) {
                    final String[] orientationLocks = getResources().getStringArray(R.array.orientation_locks);

                    // The orientation list is likewise in OrientationLock ordinal order.
                    int checkedItem = AppSettings.getInstance().mOrientationLock.ordinal();

                    Dialog.showListOneRowDialog(SettingsActivity.this,
                            SettingsActivity.this.getString(R.string.settings_item_user_interface_orientation_lock_name),
                            orientationLocks,
                            checkedItem,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int which) {
                                // Orientation is applied immediately through setWindowMode, with
                                // no main activity flag.
                                AppSettings.getInstance().mOrientationLock = OrientationLock.values()[which];

                                // Apply window mode settings.
                                Util.setWindowMode(SettingsActivity.this);
                                updateListItemSetting(mAdapter, position, nameResId);
                            }
                        }
                    );
                } else if (nameResId == R.string.settings_item_user_interface_show_map_buttons_name) {
                    // The names and their ticked states come as two parallel arrays. The ticked
                    // array is edited in place by the dialog listener.
                    final String[] showMapButtons = AppSettings.getInstance().getShowMapButtonsStrings(SettingsActivity.this);
                    final boolean[] showMapButtonsChecked = AppSettings.getInstance().getShowMapButtonsChecked(SettingsActivity.this);

                    final AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
                    builder.setTitle(SettingsActivity.this.getString(R.string.settings_item_user_interface_show_map_buttons_name));
                    builder.setMultiChoiceItems(showMapButtons,
                            showMapButtonsChecked,
                            new DialogInterface.OnMultiChoiceClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int which, final boolean isChecked) {
                                    showMapButtonsChecked[which] = isChecked;
                                }
                            }
                    );
                    builder.setNegativeButton(R.string.dialog_button_cancel, null);
                    builder.setPositiveButton(R.string.dialog_button_ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int which) {
                                    // The mask is rebuilt from scratch on OK, so Cancel leaves the
                                    // old mask untouched. Ticks at positions 0 and 2 give 1 | 4 =
                                    // 5.
                                    AppSettings.getInstance().mShowMapButtons = 0;

                                    for (int i = 0; i < showMapButtonsChecked.length; i++) {
                                        if (showMapButtonsChecked[i]) {
                                            // Bit i stands for list position i, so the order of
                                            // the strings array fixes the bit layout.
                                            AppSettings.getInstance().mShowMapButtons |= (1 << i);
                                        }
                                    }

                                    updateListItemSetting(mAdapter, position, nameResId);
                                    updateMainActivityRefreshMapButtons();
                                }
                            }
                    );

                    final AlertDialog dialog = builder.show();
                    Dialog.setListPaddingInDialog(SettingsActivity.this, dialog);
                } else if (nameResId == R.string.settings_item_user_interface_enable_map_gestures_name) {
                    final String[] enableMapGestures = AppSettings.getInstance().getEnableMapGesturesStrings(SettingsActivity.this);
                    final boolean[] enableMapGesturesChecked = AppSettings.getInstance().getEnableMapGesturesChecked(SettingsActivity.this);

                    final AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
                    builder.setTitle(SettingsActivity.this.getString(R.string.settings_item_user_interface_enable_map_gestures_name));
                    builder.setMultiChoiceItems(enableMapGestures,
                            enableMapGesturesChecked,
                            new DialogInterface.OnMultiChoiceClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int which, final boolean isChecked) {
                                    enableMapGesturesChecked[which] = isChecked;
                                }
                            }
                    );
                    builder.setNegativeButton(R.string.dialog_button_cancel, null);
                    builder.setPositiveButton(R.string.dialog_button_ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int which) {
                                    // The gesture mask is built the same way as the map buttons
                                    // mask, one bit per list position.
                                    AppSettings.getInstance().mEnableMapGestures = 0;

                                    for (int i = 0; i < enableMapGesturesChecked.length; i++) {
                                        if (enableMapGesturesChecked[i]) {
                                            AppSettings.getInstance().mEnableMapGestures |= (1 << i);
                                        }
                                    }

                                    updateListItemSetting(mAdapter, position, nameResId);
                                    updateMainActivityRefreshMapGestures();
                                }
                            }
                    );

                    final AlertDialog dialog = builder.show();
                    Dialog.setListPaddingInDialog(SettingsActivity.this, dialog);
                } else if (nameResId == R.string.settings_item_user_interface_max_speed_on_speedometer_name) {
                    // Get current value.
                    String speedUnit = Unit.getInstance().getCurrentSpeedUnitsShort();
                    // The prompt shows the short unit name of the current speed unit.
                    String dialogMessage = String.format(SettingsActivity.this.getString(R.string.dialog_max_speed_speedometer),
                            speedUnit);

                    float currentValueMetersPerSecond = AppSettings.getInstance().mMaxSpeedOnSpeedometer;
                    float currentValue = Unit.convertMetersPerSecondToCurrentSpeedUnits(currentValueMetersPerSecond);
                    // The current limit is converted from meters per second and formatted without
                    // extra flags in the app locale for editing.
                    String currentValueString = Unit.formatSpeed(currentValue, false, false, AppSettings.LOCALE);

                    Dialog.showEnterIntegerNumberInputDialog(SettingsActivity.this,
                            dialogMessage,
                            currentValueString,
                            new SimpleCallbackParam<EditText>() {
                                @Override
                                public void call(final EditText editText) {
                                // Empty input is ignored, and so is text that Float.valueOf cannot
                                // parse: the NumberFormatException it throws is an
                                // IllegalArgumentException and is caught below.
                                if (editText.getText() != null && !editText.getText().toString().equals("")) {
                                    try {
                                        // Get parameter value.
                                        float finalValue = Float.valueOf(editText.getText().toString());
                                        // Input is converted back from the current unit to meters
                                        // per second before the range check.
                                        finalValue = Unit.convertCurrentSpeedUnitsToMetersPerSecond(finalValue);

                                        // Save new value to settings.
                                        if (finalValue >= Unit.MIN_MAX_SPEEDOMETER_SPEED) {
                                            // Only values of at least Unit.MIN_MAX_SPEEDOMETER_SPEED
                                            // m/s after conversion are saved. Smaller entries are
                                            // ignored without any message.
                                            AppSettings.getInstance().mMaxSpeedOnSpeedometer = finalValue;

                                            updateListItemSetting(mAdapter, position, nameResId);
                                        }
                                    } catch (IllegalArgumentException e) {
                                    }
                                }
                            }
                        }
                    );
                }
                else if (nameResId == R.string.settings_item_user_interface_toolbar_action_buttons_name) {
                    // Records SECTION_USER_INTERFACE as current before leaving, so a save and restore
                    // while the child activity is open reopens that section.
                    mCurrentSection = SECTION_USER_INTERFACE;

                    final Intent intent = new Intent(SettingsActivity.this, ToolbarActionButtonsActivity.class);
                    SettingsActivity.this.startActivity(intent);
                }

                // File browser.
                else if (nameResId == R.string.settings_item_file_browser_clear_history_name) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
                    builder.setMessage(SettingsActivity.this.getString(R.string.dialog_confirm_clear_history));
                    builder.setPositiveButton(SettingsActivity.this.getString(R.string.dialog_button_yes),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int which) {
                                // Clear all histories.
                                AppSettings.getInstance().mHistoryFiles.clear();
                                // The history fragment is marked to reload because its list was
                                // cleared behind it.
                                AppState.getInstance().mHistoryBrowserFragment.mNeedsReload = true;

                                Toast.makeText(SettingsActivity.this,
                                        R.string.dialog_clear_history_successfull,
                                        Toast.LENGTH_LONG)
                                        .show();
                            }
                        }
                    );
                    builder.setNegativeButton(SettingsActivity.this.getString(R.string.dialog_button_no), null);
                    builder.show();
                } else if (nameResId == R.string.settings_item_file_browser_tracks_routes_directory_name) {
                    // Any earlier browser dialog under the same tag is removed, and the
                    // transaction is put on the back stack so Back closes the browser.
                    final FragmentTransaction ft = SettingsActivity.this.getSupportFragmentManager().beginTransaction();
                    final Fragment prev = SettingsActivity.this.getSupportFragmentManager().findFragmentByTag("TAG_DIALOG_DIRECTORY");
                    if (prev != null) {
                        ft.remove(prev);
                    }
                    ft.addToBackStack(null);

                    // Open file browser with a custom directory.
                    final FileBrowserFragment fileBrowserFragment = new FileBrowserFragment();

                    // Set the current dir for the File browser fragment.
                    AppState.getInstance().mFileBrowserFragment.setCurrentDir(FileBrowserFilterType.DIRECTORY_TRACKS,
                            AppSettings.getInstance().mTracksDir);

                    // Pass the arguments to the File Browser.
                    Bundle args = new Bundle();
                    // The browser is told its filter, single selection, home directory and the
                    // ARG_DIRECTORY value that onFileBrowserBaseComplete later uses to recognise
                    // this request.
                    args.putInt("ARG_FILTER_TYPE", FileBrowserFilterType.DIRECTORY_TRACKS.ordinal());
                    args.putBoolean("ARG_MULTISELECTION", false);
                    args.putString("ARG_HOME_DIRECTORY", AppSettings.getInstance().mTracksDir);
                    args.putString("ARG_DIRECTORY", "VALUE_ARG_DIRECTORY_TRACK");
                    fileBrowserFragment.setArguments(args);
                    // The fragment is retained across configuration changes, so an open browser
                    // survives rotation.
                    fileBrowserFragment.setRetainInstance(true);

                    fileBrowserFragment.show(ft, "TAG_DIALOG_DIRECTORY");
                } else if (nameResId == R.string.settings_item_file_browser_screenshots_directory_name) {
                    final FragmentTransaction ft = SettingsActivity.this.getSupportFragmentManager().beginTransaction();
                    final Fragment prev = SettingsActivity.this.getSupportFragmentManager().findFragmentByTag("TAG_DIALOG_DIRECTORY");
                    if (prev != null) {
                        ft.remove(prev);
                    }
                    ft.addToBackStack(null);

                    // Open file browser with a custom directory.
                    final FileBrowserFragment fileBrowserFragment = new FileBrowserFragment();

                    // Set the current dir for the File browser fragment.
                    AppState.getInstance().mFileBrowserFragment.setCurrentDir(FileBrowserFilterType.DIRECTORY_SCREENSHOTS,
                            AppSettings.getInstance().mScreenshotsDir);

                    // Pass the arguments to the File Browser.
                    Bundle args = new Bundle();
                    // Same setup as the tracks browser, but with the screenshot filter and its own
                    // ARG_DIRECTORY value.
                    args.putInt("ARG_FILTER_TYPE", FileBrowserFilterType.DIRECTORY_SCREENSHOTS.ordinal());
                    args.putBoolean("ARG_MULTISELECTION", false);
                    args.putString("ARG_HOME_DIRECTORY", AppSettings.getInstance().mScreenshotsDir);
                    args.putString("ARG_DIRECTORY", "VALUE_ARG_DIRECTORY_MAP_SCREENSHOTS");
                    fileBrowserFragment.setArguments(args);
                    fileBrowserFragment.setRetainInstance(true);

                    fileBrowserFragment.show(ft, "TAG_DIALOG_DIRECTORY");
                }

                // Map settings.
                else if (nameResId == R.string.settings_item_map_wms_map_provider_name) {
                    // items holds the displayed names with a parallel mIds array. An id of -1
                    // stands for the "None" entry.
                    final AppSettings.MapItems items = AppSettings.getInstance().getWMSProviderItems(SettingsActivity.this);

                    Dialog.showMapItemsDialog(SettingsActivity.this,
                            R.string.settings_item_map_wms_map_provider_name,
                            items,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int which) {
                                // Get selected WMS map provider.
                                final WMSProvider wmsProvider = AppSettings.getInstance()
                                        .getWMSProviderById(items.mIds[which]);

                                // If a WMS provider was selected.
                                if (wmsProvider != null) {
                                    // Check if the provider is correctly set.
                                    if (wmsProvider.isCorrectlySet()) {
                                        // Only a fully configured provider is selected. Otherwise
                                        // the user is offered its settings screen and the previous
                                        // selection stays.
                                        AppSettings.getInstance().mWMSProviderId = wmsProvider.mId;
                                    } else {
                                        final AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
                                        builder.setMessage(SettingsActivity.this
                                                .getString(R.string.dialog_wms_use_no_image_format_or_layers));
                                        builder.setNegativeButton(SettingsActivity.this.getString(R.string.dialog_button_cancel), null);
                                        builder.setPositiveButton(SettingsActivity.this.getString(R.string.dialog_button_settings),
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(final DialogInterface dialog, final int which) {
                                                    final Intent intent = new Intent(SettingsActivity.this, WMSProviderActivity.class);
                                                    intent.putExtra("EXTRA_WMS_PROVIDER_ID", wmsProvider.mId);
                                                    SettingsActivity.this.startActivity(intent);
                                                }
                                            }
                                        );
                                        builder.show();
                                        // Returning here skips the row refresh and reload flag,
                                        // since nothing was selected.
                                        return;
                                    }
                                } else {
                                    // "None" was selected.
                                    if (items.mIds[which] == -1) {
                                        // Choosing "None" stores -1. Any other item whose provider
                                        // lookup fails changes nothing.
                                        AppSettings.getInstance().mWMSProviderId = -1;
                                    } else {
                                        // Another item was selected.
                                        return;
                                    }
                                }

                                updateListItemSetting(mAdapter, position, nameResId);
                                // The reload flag compares the new id with the snapshot, so
                                // choosing the same provider again sets nothing.
                                updateMainActivityReloadWMSMap();
                            }
                        }
                    );
                }
                else if (nameResId == R.string.settings_item_map_openweathermap_name) {
                    final AppSettings.MapItems items = AppSettings.getInstance().getOpenWeatherMapItems(SettingsActivity.this);

                    Dialog.showMapItemsDialog(SettingsActivity.this,
                            R.string.settings_item_map_openweathermap_name,
                            items,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int which) {
                                // An entry marked unavailable sends the user to
                                // OnlineServicesActivity instead of selecting it. which is -1 when
                                // no list row was chosen.
                                if (which != -1 && !items.mAvailable[which]) {
                                    final Intent intent = new Intent(SettingsActivity.this, OnlineServicesActivity.class);
                                    SettingsActivity.this.startActivity(intent);
                                } else {
                                    if (which != -1) {
                                        // When which is -1, the stored provider stays unchanged,
                                        // but the row and flag are still refreshed.
                                        AppSettings.getInstance().mOpenWeatherMapProviderId = items.mIds[which];
                                    }
                                    updateListItemSetting(mAdapter, position, nameResId);
                                    updateMainActivityReloadOpenweathermap();
                                }
                            }
                        }
                    );
                }
                else if (nameResId == R.string.settings_item_map_tms_manager_name) {
                    // Both manager screens record their own changed flags, which the reload
                    // methods combine with the id snapshots.
                    final Intent intent = new Intent(SettingsActivity.this, TMSManagerActivity.class);
                    SettingsActivity.this.startActivity(intent);
                } else if (nameResId == R.string.settings_item_map_wms_manager_name) {
                    final Intent intent = new Intent(SettingsActivity.this, WMSManagerActivity.class);
                    SettingsActivity.this.startActivity(intent);
                }

                // Track / route settings.
                else if (nameResId == R.string.settings_item_track_route_distance_icons_distance_name) {
                    // Get current value.
                    String distanceUnit = Unit.getInstance().getCurrentDistanceUnitsShort(10000.0f);
                    // The dialog uses the same 10000 scale argument as the row description, so the
                    // edited value and the displayed value match.
                    String dialogMessage = String.format(SettingsActivity.this.getString(R.string.dialog_distance_icons_distance),
                            distanceUnit);

                    float currentValueMeters = AppSettings.getInstance().mDistanceMarkersDistance;
                    float currentValue = Unit.convertMetersToCurrentDistanceUnits(currentValueMeters,
                            10000.0f);
                    String currentValueString = Unit.formatDistance(currentValue,
                            10000.0,
                            false,
                            true,
                            AppSettings.LOCALE);

                    Dialog.showEnterDecimalNumberInputDialog(SettingsActivity.this,
                            dialogMessage,
                            currentValueString,
                            new SimpleCallbackParam<EditText>() {
                                @Override
                                public void call(final EditText editText) {
                                if (editText.getText() != null && !editText.getText().toString().equals("")) {
                                    try {
                                        // Get parameter value.
                                        float finalValue = Float.valueOf(editText.getText().toString());
                                        // Converted back to meters with the same scale before
                                        // checking and saving.
                                        finalValue = Unit.convertCurrentDistanceUnitsToMeters(finalValue,
                                                10000.0f);

                                        // Save new value to settings.
                                        if (finalValue >= Unit.MIN_DISTANCE_MARKERS_DISTANCE_METERS) {
                                            // Spacings under Unit.MIN_DISTANCE_MARKERS_DISTANCE_METERS
                                            // after conversion are ignored without a message.
                                            AppSettings.getInstance().mDistanceMarkersDistance = finalValue;

                                            updateListItemSetting(mAdapter, position, nameResId);
                                            updateMainActivityRedrawMarkers();
                                        }
                                    } catch (IllegalArgumentException e) {
                                    }
                                }
                            }
                        }
                    );
                } else if (nameResId == R.string.settings_item_track_route_elevation_change_flat_name) {
                    // Get current value.
                    String elevationChangeUnits = Unit.getInstance().getCurrentElevationChangeUnitsShort();
                    String dialogMessage = String.format(SettingsActivity.this.getString(R.string.dialog_define_elevation_change_flat),
                            elevationChangeUnits);

                    // We are converting angle of incline to current elevation change units.
                    float currentValueAngle = AppSettings.getInstance().mTrackElevationChangeFlat;
                    // The flat threshold is edited in the user's elevation change unit but stored
                    // as an angle of incline.
                    float currentValue = Unit.convertAngleOfInclineToCurrentElevationChangeUnits(currentValueAngle);
                    String currentValueString = Unit.formatElevationChange(currentValue, false, true, AppSettings.LOCALE);

                    Dialog.showEnterDecimalNumberInputDialog(SettingsActivity.this,
                            dialogMessage,
                            currentValueString,
                            new SimpleCallbackParam<EditText>() {
                                @Override
                                public void call(final EditText editText) {
                                if (editText.getText() != null && !editText.getText().toString().equals("")) {
                                    try {
                                        // We are converting current elevation change units to angle of incline.
                                        float finalValue = Float.valueOf(editText.getText().toString());
                                        finalValue = Unit.convertCurrentElevationChangeUnitsToAngleOfIncline(finalValue);

                                        // There is no range check here; any parsed number is
                                        // converted and saved.
                                        AppSettings.getInstance().mTrackElevationChangeFlat = finalValue;

                                        updateListItemSetting(mAdapter, position, nameResId);
                                        // The flat threshold affects how files are processed, so
                                        // the reopen decision is recomputed.
                                        updateMainActivityReopenTrackFiles();
                                    } catch (IllegalArgumentException e) {
                                    }
                                }
                            }
                        }
                    );
                } else if (nameResId == R.string.settings_item_track_route_smooth_data_name) {
                    // The smoothing options use the same parallel-array and bitmask pattern as the
                    // map buttons. A change triggers reopening track files.
                    final String[] trackSmoothData = AppSettings.getInstance().getSmoothDataStrings(SettingsActivity.this);
                    final boolean[] trackSmoothDataChecked = AppSettings.getInstance().getSmoothDataChecked(SettingsActivity.this);

                    final AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
                    builder.setTitle(SettingsActivity.this.getString(R.string.settings_item_track_route_smooth_data_name));
                    builder.setMultiChoiceItems(trackSmoothData,
                            trackSmoothDataChecked,
                            new DialogInterface.OnMultiChoiceClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int which, final boolean isChecked) {
                                    trackSmoothDataChecked[which] = isChecked;
                                }
                            }
                    );
                    builder.setNegativeButton(R.string.dialog_button_cancel, null);
                    builder.setPositiveButton(R.string.dialog_button_ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int which) {
                                    AppSettings.getInstance().mSmoothTrackData = 0;

                                    for (int i = 0; i < trackSmoothDataChecked.length; i++) {
                                        if (trackSmoothDataChecked[i]) {
                                            // For example, enabling only the second option stores
                                            // 2.
                                            AppSettings.getInstance().mSmoothTrackData |= (1 << i);
                                        }
                                    }

                                    updateListItemSetting(mAdapter, position, nameResId);
                                    updateMainActivityReopenTrackFiles();
                                }
                            }
                    );

                    final AlertDialog dialog = builder.show();
                    Dialog.setListPaddingInDialog(SettingsActivity.this, dialog);
                } else if (nameResId == R.string.settings_item_track_route_start_end_icons_name) {
                    final Intent intent = new Intent(SettingsActivity.this, TrackIconsActivity.class);
                    SettingsActivity.this.startActivity(intent);
                } else if (nameResId == R.string.settings_item_track_route_line_width_name) {
                    // The seek bar starts at the rounded current width and is given 3 and 26 as
                    // its bounds.
                    Dialog.showSeekBarDialog(SettingsActivity.this,
                            SettingsActivity.this.getString(R.string.settings_item_track_route_line_width_name),
                            Math.round(AppSettings.getInstance().mTrackWidth),
                            3,
                            26,
                            new SimpleCallbackParam<Integer>() {
                                @Override
                                public void call(final Integer progress) {
                                // The callback value is treated as an offset above the minimum of
                                // 3, so a value of 5 stores width 8.
                                AppSettings.getInstance().mTrackWidth = progress + 3;

                                updateListItemSetting(mAdapter, position, nameResId);
                                updateMainActivityRedrawTracks();
                            }
                        }
                    );
                } else if (nameResId == R.string.settings_item_track_route_graph_x_axis_name) {
                    Dialog.showTrackGraphXAxisDialog(SettingsActivity.this,
                            new SimpleCallbackParam<TrackGraphXAxis>() {
                                @Override
                                public void call(final TrackGraphXAxis xAxis) {
                                // The picked axis is stored directly, and only the graph reload
                                // decision is recomputed.
                                AppSettings.getInstance().mTrackGraphXAxis = xAxis;

                                updateListItemSetting(mAdapter, position, nameResId);
                                updateMainActivityReloadGraph();
                            }
                        }
                    );
                } else if (nameResId == R.string.settings_item_track_route_show_graph_data_name) {
                    Dialog.showGraphWithDataDialog(SettingsActivity.this,
                            new SimpleCallbackParam<Integer>() {
                                @Override
                                public void call(final Integer dataIndex) {
                                // Track.DATA_NONE means the graph was turned off. Any other value selects the
                                // data shown and clears mHideGraph.
                                if (dataIndex != Track.DATA_NONE) {
                                    AppSettings.getInstance().mTrackMapGraphData = dataIndex;
                                    AppState.getInstance().mMainActivity.mHideGraph = false;

                                    // Show information dialog only when the graph data is activated and when the preference is enabled.
                                    if (AppSettings.getInstance().mTrackShowInfoMapGraphData) {
                                        // The info dialog appears each time graph data is
                                        // activated, until the user ticks "don't show again".
                                        final AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
                                        final View checkBoxDialogView = SettingsActivity.this.getLayoutInflater().inflate(
                                                R.layout.dialog_checkbox
                                                , null
                                        );
                                        final TextView textViewMessage = checkBoxDialogView.findViewById(
                                                R.id.textViewMessage
                                        );
                                        final CheckBox checkBoxDontShowAgain = checkBoxDialogView.findViewById(
                                                R.id.checkboxDontShowAgain
                                        );

                                        textViewMessage.setText(R.string.dialog_show_track_data_in_graph_info);
                                        builder.setView(checkBoxDialogView);
                                        builder.setPositiveButton(R.string.dialog_button_ok,
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(final DialogInterface dialog, final int which) {
                                                    // Save don't show again checkbox state.
                                                    AppSettings.getInstance().mTrackShowInfoMapGraphData = !checkBoxDontShowAgain.isChecked();
                                                }
                                            }
                                        );

                                        builder.show();
                                    }
                                } else {
                                    // Track.DATA_NONE is stored so that the graph data row and the snapshot
                                    // comparison both see the graph as hidden.
                                    AppSettings.getInstance().mTrackMapGraphData = Track.DATA_NONE;
                                    AppState.getInstance().mMainActivity.mHideGraph = true;
                                }

                                updateListItemSetting(mAdapter, position, nameResId);
                                updateMainActivityReloadGraph();
                            }
                        }
                    );
                } else if (nameResId == R.string.settings_item_track_route_track_route_colors_name) {
                    final Intent intent = new Intent(SettingsActivity.this, TrackColorsActivity.class);
                    // The color type is passed as an ordinal extra.
                    intent.putExtra("EXTRA_TRACK_COLOR_TYPE", TrackColorType.TRACK_ROUTE.ordinal());
                    SettingsActivity.this.startActivity(intent);
                }
                else if (nameResId == R.string.settings_item_track_route_line_data_name) {
                    // The dialog changes the line data settings itself. This callback only
                    // refreshes the row and recomputes the track redraw flag.
                    Dialog.showTrackLineDataDialog(SettingsActivity.this,
                                    getLayoutInflater(),
                                    new SimpleCallback() {
                                        @Override
                                        public void call() {
                                        updateListItemSetting(mAdapter, position, nameResId);
                                        updateMainActivityRedrawTracks();
                                    }
                                }
                    );
                }

                // Waypoint settings.
                else if (nameResId == R.string.settings_item_waypoint_icons_name) {
                    final Intent intent = new Intent(SettingsActivity.this, WaypointSymbolIconsActivity.class);
                    SettingsActivity.this.startActivity(intent);
                }

                // Units settings.
                else if (nameResId == R.string.settings_item_units_distance_name) {
                    // In every unit dialog the list index is the enum ordinal. The long-name
                    // arrays in Unit must follow enum order.
                    int checkedItem = AppSettings.getInstance().mDistanceUnits.ordinal();

                    Dialog.showListOneRowDialog(SettingsActivity.this,
                            SettingsActivity.this.getString(R.string.settings_item_units_distance_name),
                            Unit.getInstance().mDistanceUnitsLong,
                            checkedItem,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int which) {
                                // A distance unit change affects marker labels and graphs, so both
                                // decisions are recomputed.
                                AppSettings.getInstance().mDistanceUnits = DistanceUnits.values()[which];

                                updateListItemSetting(mAdapter, position, nameResId);
                                updateMainActivityRedrawMarkers();
                                updateMainActivityRegenerateGraphs();
                            }
                        }
                    );
                } else if (nameResId == R.string.settings_item_units_speed_name) {
                    int checkedItem = AppSettings.getInstance().mSpeedUnits.ordinal();

                    Dialog.showListOneRowDialog(SettingsActivity.this,
                            SettingsActivity.this.getString(R.string.settings_item_units_speed_name),
                            Unit.getInstance().mSpeedUnitsLong,
                            checkedItem,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int which) {
                                // Speed, elevation change and temperature units can color track
                                // lines and appear in graphs, so both the track and graph
                                // decisions are recomputed.
                                AppSettings.getInstance().mSpeedUnits = SpeedUnits.values()[which];

                                updateListItemSetting(mAdapter, position, nameResId);
                                updateMainActivityRedrawTracks();
                                updateMainActivityRegenerateGraphs();
                            }
                        }
                    );
                } else if (nameResId == R.string.settings_item_units_elevation_change_name) {
                    int checkedItem = AppSettings.getInstance().mElevationChangeUnits.ordinal();

                    Dialog.showListOneRowDialog(SettingsActivity.this,
                            SettingsActivity.this.getString(R.string.settings_item_units_elevation_change_name),
                            Unit.getInstance().mElevationChangeUnitsLong,
                            checkedItem,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int which) {
                                AppSettings.getInstance().mElevationChangeUnits = ElevationChangeUnits.values()[which];

                                updateListItemSetting(mAdapter, position, nameResId);
                                updateMainActivityRedrawTracks();
                                updateMainActivityRegenerateGraphs();
                            }
                        }
                    );
                } else if (nameResId == R.string.settings_item_units_temperature_name) {
                    int checkedItem = AppSettings.getInstance().mTemperatureUnits.ordinal();

                    Dialog.showListOneRowDialog(SettingsActivity.this,
                            SettingsActivity.this.getString(R.string.settings_item_units_temperature_name),
                            Unit.getInstance().mTemperatureUnitsLong,
                            checkedItem,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int which) {
                                AppSettings.getInstance().mTemperatureUnits = TemperatureUnits.values()[which];

                                updateListItemSetting(mAdapter, position, nameResId);
                                updateMainActivityRedrawTracks();
                                updateMainActivityRegenerateGraphs();
                            }
                        }
                    );
                } else if (nameResId == R.string.settings_item_units_precipitation_name) {
                    int checkedItem = AppSettings.getInstance().mPrecipitationUnits.ordinal();

                    Dialog.showListOneRowDialog(SettingsActivity.this,
                            SettingsActivity.this.getString(R.string.settings_item_units_precipitation_name),
                            Unit.getInstance().mPrecipitationUnitsLong,
                            checkedItem,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int which) {
                                // Precipitation units set no main activity flag; only the row is
                                // refreshed.
                                AppSettings.getInstance().mPrecipitationUnits = PrecipitationUnits.values()[which];

                                updateListItemSetting(mAdapter, position, nameResId);
                            }
                        }
                    );
                } else if (nameResId == R.string.settings_item_units_coordinate_type_name) {
                    int checkedItem = AppSettings.getInstance().mCoordinateType.ordinal();

                    Dialog.showListOneRowDialog(SettingsActivity.this,
                            SettingsActivity.this.getString(R.string.settings_item_units_coordinate_type_name),
                            Unit.getInstance().mCoordinateTypes,
                            checkedItem,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int which) {
                                // The coordinate type only refreshes its row here. The lat/lng
                                // format row is not rebuilt until onResume.
                                AppSettings.getInstance().mCoordinateType = CoordinateType.values()[which];

                                updateListItemSetting(mAdapter, position, nameResId);
                            }
                        }
                    );
                } else if (nameResId == R.string.settings_item_units_lat_lng_format_name) {
                    // One example is built per lat/lng format, in CoordinateTypeLatLngFormat
                    // ordinal order, so the picked index maps straight back to the enum.
                    String[] latLngFormats = new String[4];

                    // The same fixed sample point as in the row description, so the dialog entries
                    // and the row text match.
                    LatLng latLng = new LatLng(26.95623, 26.95623);

                    // Generate Lat Lng format examples for all Lat Lng format types.
                    latLngFormats[0] = Unit.formatCoordinate(SettingsActivity.this,
                            latLng,
                            CoordinateType.LAT_LNG,
                            CoordinateTypeLatLngFormat.DEG)[0];
                    latLngFormats[1] = Unit.formatCoordinate(SettingsActivity.this,
                            latLng,
                            CoordinateType.LAT_LNG,
                            CoordinateTypeLatLngFormat.DEG_MIN)[0];
                    latLngFormats[2] = Unit.formatCoordinate(SettingsActivity.this,
                            latLng,
                            CoordinateType.LAT_LNG,
                            CoordinateTypeLatLngFormat.DEG_MIN_SEC)[0];
                    latLngFormats[3] = Unit.formatCoordinate(SettingsActivity.this,
                            latLng,
                            CoordinateType.LAT_LNG,
                            CoordinateTypeLatLngFormat.LETTERS_DEG_MIN_SEC)[0];

                    int checkedItem = AppSettings.getInstance().mLatLngFormat.ordinal();

                    Dialog.showListOneRowDialog(SettingsActivity.this,
                            SettingsActivity.this.getString(R.string.settings_item_units_lat_lng_format_name),
                            latLngFormats,
                            checkedItem,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int which) {
                                AppSettings.getInstance().mLatLngFormat = CoordinateTypeLatLngFormat.values()[which];

                                updateListItemSetting(mAdapter, position, nameResId);
                            }
                        }
                    );
                } else if (nameResId == R.string.settings_item_units_time_zone_name) {
                    int checkedItem = AppSettings.getInstance().mTimeZoneType.ordinal();

                    Dialog.showListOneRowDialog(SettingsActivity.this,
                            SettingsActivity.this.getString(R.string.settings_item_units_time_zone_name),
                            Unit.getInstance().mTimeZoneSettings,
                            checkedItem,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int which) {
                                // A time zone change alters times shown on markers, so only the
                                // marker decision is recomputed.
                                AppSettings.getInstance().mTimeZoneType = TimeZoneType.values()[which];

                                updateListItemSetting(mAdapter, position, nameResId);
                                updateMainActivityRedrawMarkers();
                            }
                        }
                    );
                }

                // GPS settings.
                else if (nameResId == R.string.settings_item_gps_off_track_warning_distance_name) {
                    // Get current value.
                    String distanceUnit = Unit.getInstance().getCurrentDistanceUnitsShort(1.0f);
                    // The prompt and the editing value use scale 1.0, like the row description.
                    String dialogMessage = String.format(SettingsActivity.this.getString(R.string.dialog_off_track_warning_distance),
                            distanceUnit);

                    float currentValueMeters = AppSettings.getInstance().mOffTrackWarningDistance;
                    float currentValue = Unit.convertMetersToCurrentDistanceUnits(currentValueMeters,
                            1.0f);
                    String currentValueString = Unit.formatDistance(currentValue,
                            1.0,
                            false,
                            true,
                            AppSettings.LOCALE);

                    Dialog.showEnterDecimalNumberInputDialog(SettingsActivity.this,
                            dialogMessage,
                            currentValueString,
                            new SimpleCallbackParam<EditText>() {
                                @Override
                                public void call(final EditText editText) {
                                if (editText.getText() != null && !editText.getText().toString().equals("")) {
                                    try {
                                        // Get parameter value.
                                        float finalValue = Float.valueOf(editText.getText().toString());
                                        finalValue = Unit.convertCurrentDistanceUnitsToMeters(finalValue,
                                                1.0f);

                                        // Save new value to settings.
                                        AppSettings.getInstance().mOffTrackWarningDistance = Math.max(Math.min(finalValue, 1500.0f), 5.0f);

                                        updateListItemSetting(mAdapter, position, nameResId);
                                        updateMainActivityHideOffTrackWarning();
                                    } catch (IllegalArgumentException e) {
                                    }
                                }
                            }
                        }
                    );
                } else if (nameResId == R.string.settings_item_gps_off_track_warning_voice_notification_name) {
                    // The dialog stores its own choice; the callback only refreshes the row.
                    Dialog.showOffTrackWarningVoiceNotificationDialog(SettingsActivity.this,
                        getLayoutInflater(),
                        new SimpleCallback() {
                            @Override
                            public void call() {
                            updateListItemSetting(mAdapter, position, nameResId);
                        }
                    }
                    );
                } else if (nameResId == R.string.settings_item_gps_waypoint_notification_distance_name) {
                    // Get current value.
                    String distanceUnit = Unit.getInstance().getCurrentDistanceUnitsShort(1.0f);
                    // Same input flow as the off-track distance, but without clamping; any parsed
                    // value is saved in meters.
                    String dialogMessage = String.format(SettingsActivity.this.getString(R.string.dialog_waypoint_notification_distance),
                            distanceUnit);

                    float currentValueMeters = AppSettings.getInstance().mWaypointNotificationDistance;
                    float currentValue = Unit.convertMetersToCurrentDistanceUnits(currentValueMeters,
                            1.0f);
                    String currentValueString = Unit.formatDistance(currentValue,
                            1.0,
                            false,
                            true,
                            AppSettings.LOCALE);

                    Dialog.showEnterDecimalNumberInputDialog(SettingsActivity.this,
                            dialogMessage,
                            currentValueString,
                            new SimpleCallbackParam<EditText>() {
                                @Override
                                public void call(final EditText editText) {
                                if (editText.getText() != null && !editText.getText().toString().equals("")) {
                                    try {
                                        // Get parameter value.
                                        float finalValue = Float.valueOf(editText.getText().toString());
                                        finalValue = Unit.convertCurrentDistanceUnitsToMeters(finalValue,
                                                1.0f);

                                        // Save new value to settings.
                                        AppSettings.getInstance().mWaypointNotificationDistance = finalValue;

                                        updateListItemSetting(mAdapter, position, nameResId);
                                        updateMainActivityReloadWaypointNotification();
                                    } catch (IllegalArgumentException e) {
                                    }
                                }
                            }
                        }
                    );
                } else if (nameResId == R.string.settings_item_gps_waypoint_notification_voice_notification_name) {
                    // As with the off-track voice option, the dialog stores the value and the
                    // callback only refreshes the row.
                    Dialog.showWaypointNotificationVoiceNotificationDialog(SettingsActivity.this,
                        getLayoutInflater(),
                        new SimpleCallback() {
                            @Override
                            public void call() {
                            updateListItemSetting(mAdapter, position, nameResId);
                        }
                    }
                    );
                }

                // Miscellaneous settings.
                else if (nameResId == R.string.settings_item_miscellaneous_import_export_settings_name) {
                    // Index 0 is import and index 1 is export, matching the which checks below.
                    final CharSequence[] importExportSettings = new CharSequence[]{
                            SettingsActivity.this.getString(R.string.other_import),
                            SettingsActivity.this.getString(R.string.other_export)
                    };

                    AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
                    builder.setTitle(listItemSettingClick.getName());
                    builder.setItems(importExportSettings,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int which) {
                                if (which == 0) {
                                    //
                                    // Import settings file.
                                    //
                                    final FragmentTransaction ft = SettingsActivity.this.getSupportFragmentManager().beginTransaction();
                                    // Import uses its own fragment tag. Its browser starts in
                                    // external storage with the configuration filter.
                                    final Fragment prev = SettingsActivity.this.getSupportFragmentManager().findFragmentByTag("TAG_DIALOG_FILE");
                                    if (prev != null) {
                                        ft.remove(prev);
                                    }
                                    ft.addToBackStack(null);

                                    // Open file browser with a custom directory.
                                    final FileBrowserFragment fileBrowserFragment = new FileBrowserFragment();

                                    // Set the current dir for the File browser fragment.
                                    AppState.getInstance().mFileBrowserFragment.setCurrentDir(FileBrowserFilterType.CONFIGURATIONS, AppSettings.EXTERNAL_STORAGE_DIR);

                                    // Pass the arguments to the File Browser.
                                    Bundle args = new Bundle();
                                    args.putInt("ARG_FILTER_TYPE", FileBrowserFilterType.CONFIGURATIONS.ordinal());
                                    args.putBoolean("ARG_MULTISELECTION", false);
                                    args.putString("ARG_HOME_DIRECTORY", AppSettings.EXTERNAL_STORAGE_DIR);
                                    // This value makes onFileBrowserBaseComplete treat the result
                                    // as a file to import.
                                    args.putString("ARG_DIRECTORY", "VALUE_ARG_FILE_NON_SPECIFIC");
                                    fileBrowserFragment.setArguments(args);
                                    fileBrowserFragment.setRetainInstance(true);

                                    fileBrowserFragment.show(ft, "TAG_DIALOG_FILE");
                                } else if (which == 1) {
                                    //
                                    // Export settings file.
                                    //
                                    final FragmentTransaction ft = SettingsActivity.this.getSupportFragmentManager().beginTransaction();
                                    // Export reuses the directory tag, so an open directory
                                    // browser from this screen is replaced.
                                    final Fragment prev = SettingsActivity.this.getSupportFragmentManager().findFragmentByTag("TAG_DIALOG_DIRECTORY");
                                    if (prev != null) {
                                        ft.remove(prev);
                                    }
                                    ft.addToBackStack(null);

                                    // Open file browser with a custom directory.
                                    final FileBrowserFragment fileBrowserFragment = new FileBrowserFragment();

                                    // Set the current dir for the File browser fragment.
                                    AppState.getInstance().mFileBrowserFragment.setCurrentDir(FileBrowserFilterType.CONFIGURATIONS, AppSettings.EXTERNAL_STORAGE_DIR);

                                    // Pass the arguments to the File Browser.
                                    Bundle args = new Bundle();
                                    args.putInt("ARG_FILTER_TYPE", FileBrowserFilterType.CONFIGURATIONS.ordinal());
                                    args.putBoolean("ARG_MULTISELECTION", false);
                                    args.putString("ARG_HOME_DIRECTORY", AppSettings.EXTERNAL_STORAGE_DIR);
                                    // This value makes onFileBrowserBaseComplete derive a file
                                    // name inside the chosen directory and export there.
                                    args.putString("ARG_DIRECTORY", "VALUE_ARG_DIRECTORY_NON_SPECIFIC");
                                    fileBrowserFragment.setArguments(args);
                                    fileBrowserFragment.setRetainInstance(true);

                                    fileBrowserFragment.show(ft, "TAG_DIALOG_DIRECTORY");
                                }
                            }
                        }
                    );

                    builder.show();
                } else if (nameResId == R.string.settings_item_miscellaneous_clear_cache_data_name) {
                    // The dialog starts with nothing ticked. The same array is later passed to the
                    // task, whose callbacks match the cache items by index.
                    final String[] cacheItems = DiskCacheBase.getCacheItems(SettingsActivity.this);
                    final boolean[] cacheItemsChecked = new boolean[cacheItems.length];

                    for (int i = 0; i < cacheItemsChecked.length; i++) {
                        cacheItemsChecked[i] = false;
                    }

                    final AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
                    builder.setTitle(SettingsActivity.this.getString(R.string.settings_item_miscellaneous_clear_cache_data_name));
                    builder.setMultiChoiceItems(cacheItems,
                            cacheItemsChecked,
                            new DialogInterface.OnMultiChoiceClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int which, final boolean isChecked) {
                                    cacheItemsChecked[which] = isChecked;
                                }
                            }
                    );
                    builder.setNegativeButton(R.string.dialog_button_cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int which) {
                                    dialog.dismiss();
                                }
                            }
                    );
                    builder.setPositiveButton(R.string.dialog_button_ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int which) {
                                    // A new task is started only when none exists or the last one
                                    // is no longer running, so a double OK cannot run two cleanups
                                    // at once.
                                    if (mCleanCacheDirsTask == null
                                            || mCleanCacheDirsTask.getStatus() != AsyncTask.Status.RUNNING) {
                                        mCleanCacheDirsTask = new CleanCacheDirsTask();
                                        // Passing the ticked array as the single vararg element
                                        // makes it params[0] in doInBackground.
                                        mCleanCacheDirsTask.execute(cacheItemsChecked);
                                    }
                                }
                            }
                    );

                    // The dialog is created before it is shown so that setListPaddingInDialog can
                    // work on it afterwards.
                    final AlertDialog dialog = builder.create();
                    dialog.show();
                    Dialog.setListPaddingInDialog(SettingsActivity.this, dialog);
                } else if (nameResId == R.string.settings_item_miscellaneous_reset_settings_name) {
                    // On yes, only a flag is set for the main activity and the screen is closed;
                    // the reset happens there.
                    final AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
                    builder.setMessage(R.string.dialog_confirm_reset_settings_to_defaults);
                    builder.setPositiveButton(R.string.dialog_button_yes,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int which) {
                                    // Ask MainActivity to reset settings and restart the application.
                                    AppState.getInstance().mMainActivity.mRestartApplicationResetSettings = true;

                                    dialog.dismiss();

                                    // Finishing runs onPause, which saves settings and state
                                    // before the main activity handles the reset flag.
                                    SettingsActivity.this.finish();
                                }
                            }
                    );
                    builder.setNegativeButton(R.string.dialog_button_no,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int which) {
                                    dialog.dismiss();
                                }
                            }
                    );
                    builder.show();
                }
            }
        }
    }

    /**
     * Opens a Settings section.
     *
     * @param section Section.
     */
    private void openSection(final int section) {
        // Recorded first, so a save-state or help lookup after this call uses the new section.
        mCurrentSection = section;

        // In two-pane mode only the right list changes, and the section list highlights the chosen
        // row.
        if (mListViewSecondary != null) {
            // Two ListViews are visible.
            // Setup secondary ListView.
            mAdapterSecondary = new ListItemArrayAdapter(SettingsActivity.this, getListItems(section));

            // Update adapters with new data.
            mOnClickListenerSecondary.setAdapter(mAdapterSecondary);

            // The listener is retargeted before the adapter is attached, so the first click
            // already resolves against the new items.
            mListViewSecondary.setAdapter(mAdapterSecondary);

            // Highlight the opened section in the main ListView.
            mAdapterMain.setHighlighted(section - 1);

            // Notify adapter of data change to show highlighted entries.
            mAdapterMain.notifyDataSetChanged();
        } else {
            // Only ListView was visible.
            mAdapterMain = new ListItemArrayAdapter(SettingsActivity.this, getListItems(section));

            // Update adapters with new data.
            mOnClickListenerMain.setAdapter(mAdapterMain);

            // In single-pane mode the single list is replaced and the toolbar title follows the
            // section.
            mListViewMain.setAdapter(mAdapterMain);

            // Setup toolbar title.
            updateToolbarTitle(section);
        }
    }

    /**
     * Updates toolbar title.
     *
     * @param section Current section.
     */
    private void updateToolbarTitle(final int section) {
        // SECTION_NAME_RES_ID maps section name ids to section indexes, so the title is found by a
        // reverse search. A section with no entry leaves the title unchanged.
        for (final Map.Entry<Integer, Integer> entry : SettingsBaseActivity.SECTION_NAME_RES_ID.entrySet()) {
            // The Integer value is unboxed for the comparison, so equal numbers match even when
            // they are not the same object.
            if (entry.getValue() == section) {
                mToolbarActionbar.setTitle(entry.getKey());
                break;
            }
        }
    }

    /**
     * Updates ListItem in ListItem array.
     */
    public void updateListItemSetting(final ListItemArrayAdapter listItemArrayAdapter, final int nameResId) {
        // Linear search by name id. Only the first matching row is rebuilt. When the id is not in
        // this adapter, for example a dependent row in the other pane, nothing happens.
        for (int i = 0; i < listItemArrayAdapter.getCount(); i++) {
            if (listItemArrayAdapter.getItem(i) instanceof ListItemSetting) {
                if (((ListItemSetting) listItemArrayAdapter.getItem(i)).getNameResId() == nameResId) {
                    updateListItemSetting(listItemArrayAdapter, i, nameResId);
                    break;
                }
            }
        }
    }

    /**
     * Updates ListItem in ListItem array.
     */
    public void updateListItemSetting(final ListItemArrayAdapter listItemArrayAdapter, final int position, final int nameResId) {
        // The item at position is first mapped back to its index through getPosition, which finds
        // the first equal item. It is then replaced by a freshly built setting, so its description
        // shows the current value.
        listItemArrayAdapter.setItem(listItemArrayAdapter.getPosition(listItemArrayAdapter.getItem(position)),
                getListItemSetting(nameResId));

        // Notifying the adapter redraws the row. Without it, the list would keep showing the old
        // text.
        listItemArrayAdapter.notifyDataSetChanged();
    }

    /**
     * Updates ListItems in ListItem array.
     */
    public void updateListItems(final ListItemArrayAdapter listItemArrayAdapter) {
        // Every setting, section and header row is rebuilt from its name id. Other item types are
        // left alone.
        for (int i = 0; i < listItemArrayAdapter.getCount(); i++) {
            if (listItemArrayAdapter.getItem(i) instanceof ListItemSetting) {
                final ListItemSetting listItemSetting = (ListItemSetting) listItemArrayAdapter.getItem(i);

                // Rebuilding reads the current AppSettings values, so changes made in child
                // activities or dialogs show up.
                listItemArrayAdapter.setItem(i, getListItemSetting(listItemSetting.getNameResId()));
            } else if (listItemArrayAdapter.getItem(i) instanceof ListItemSection) {
                final ListItemSection listItemSection = (ListItemSection) listItemArrayAdapter.getItem(i);

                listItemArrayAdapter.setItem(i, getListItemSection(listItemSection.getNameResId()));
            } else if (listItemArrayAdapter.getItem(i) instanceof ListItemHeader) {
                final ListItemHeader listItemHeader = (ListItemHeader) listItemArrayAdapter.getItem(i);

                listItemArrayAdapter.setItem(i, getListItemHeader(listItemHeader.getNameResId()));
            }
        }

        // Notify adapter of data change.
        listItemArrayAdapter.notifyDataSetChanged();
    }

    /**
     * Exports settings to a file.
     *
     * @param  path External file path.
     */
    private void exportSettingsFile(final String path) {
        // First the plain file path is tried. If no stream can be opened, the code falls back to
        // version-specific ways of getting write access.
        File exportSettingsFile = new File(path);
        OutputStream outputStream = null;

        // Try to get the output stream for a specified path.
        try {
            // When opening fails, the exception is swallowed and outputStream stays null, which
            // selects the fallback branch below.
            outputStream = new FileOutputStream(exportSettingsFile);
        } catch (final Exception e) {

        }

        // It is possible to write settings backup file normally using existing stream.
        if (outputStream != null) {
            try {
                // On success the method returns here. If the write throws, control skips the
                // return and reaches the error dialog at the end.
                exportSettingsFile(path, outputStream);
                return;
            } catch (final Exception e) {

            }
        } else {
            // Exact file path is not writeable with existing stream, so let's try
            // other methods to get the write access to this path.

            // Android 7.0 - Android 9.0 (API level 24 - 28).
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                // API 24 to 28 uses StorageVolume's access intent for the volume that holds the
                // target file.
                final StorageManager storageManager = (StorageManager) SettingsActivity.this.getSystemService(Context.STORAGE_SERVICE);
                // null when the file's path is not on a known storage volume; then this branch
                // does nothing more and the error dialog follows.
                final StorageVolume storageVolume = storageManager.getStorageVolume(exportSettingsFile);

                if (storageVolume != null) {
                    // Create the access intent to the storage volume.
                    Intent intent = storageVolume.createAccessIntent(null);

                    // The target is remembered before the system screen opens, because
                    // onActivityResult needs it to finish the export.
                    if (intent != null) {
                        // Remember the settings file for later use (it is needed in onActivityResult).
                        mExportSettingsFile = exportSettingsFile;

                        try {
                            // Here we will add permission flags to the persisted permission.
                            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                    | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                                    | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
                            // Let the user grant access to the storage volume.
                            SettingsActivity.this.startActivityForResult(intent, AppState.REQUEST_CODE_GRANT_WRITE_URI_PERMISSION_EXPORT_SETTINGS);

                            // The export continues in onActivityResult with request code
                            // AppState.REQUEST_CODE_GRANT_WRITE_URI_PERMISSION_EXPORT_SETTINGS.
                            return;
                        } catch (final Exception e) {
                        }
                    }
                }
            // Below Android 7.0 or Android 10 (API level 29).
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N
                    || Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                // Below API 24 and on API 29, every previously persisted writable tree grant is
                // tried in turn. The first one that contains the target's directory and opens a
                // stream completes the export.
                for (final UriPermission persistedUriPermission : SettingsActivity.this.getContentResolver().getPersistedUriPermissions()) {
                    if (persistedUriPermission.isWritePermission()) {
                        // Resolves the target's parent directory inside this grant. Null means the
                        // grant does not cover it, and the next grant is tried.
                        DocumentFile documentFile = FileSystem.createDocumentFileDir(SettingsActivity.this, persistedUriPermission.getUri(), exportSettingsFile.getParentFile());

                        if (documentFile != null) {
                            DocumentFile externalTreeFile;

                            // An existing file is overwritten through its document file. Otherwise
                            // it is created under the same name.
                            if (exportSettingsFile.exists()) {
                                externalTreeFile = FileSystem.getDocumentFile(SettingsActivity.this, exportSettingsFile);
                            } else {
                                externalTreeFile = documentFile.createFile("", exportSettingsFile.getName());
                            }

                            // A failure creating the document or opening its stream moves on to
                            // the next grant.
                            if (externalTreeFile != null) {
                                try {
                                    // Export settings file.
                                    outputStream = SettingsActivity.this.getContentResolver().openOutputStream(externalTreeFile.getUri());
                                    exportSettingsFile(path, outputStream);

                                    // Export done.
                                    return;
                                } catch (final Exception e) {

                                }
                            }
                        }
                    }
                }

                // Remember the settings file for later use (it is needed in onActivityResult).
                mExportSettingsFile = exportSettingsFile;

                // When no grant worked, the user is asked to pick a folder with
                // ACTION_OPEN_DOCUMENT_TREE, and onActivityResult writes the file after persisting
                // the new grant.
                try {
                    // We let the user pick write access to a specific folder via ACTION_OPEN_DOCUMENT_TREE.
                    SettingsActivity.this.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), AppState.REQUEST_CODE_GRANT_WRITE_URI_PERMISSION_EXPORT_SETTINGS);
                    return;
                } catch (final Exception e) {
                }
            }
            // Android 11 and higher.
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Remember the settings file for later use.
                mExportSettingsFile = exportSettingsFile;

                // On API 30 and higher the user is sent to the all-files-access settings screen
                // with request code 1019, and the target file is remembered first. Any branch that
                // does not return ends at the export error dialog below.
                try {
                    // Uses the system settings action for managing all-files access, aimed at a
                    // package given by a hard-coded URI.
                    Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                    intent.setData(Uri.fromParts("package", "com.velsarel.android.app.gpxviewer.pro", null));
                    // Ask for the all files access permission.
                    SettingsActivity.this.startActivityForResult(intent, 1019);

                    // The export continues in onActivityResult with request code 1019.
                    return;
                } catch (final Exception e) {

                }
            }
        }

        // An error message will be displayed to the user if application fails to save settings file.
        Dialog.showOkDialog(SettingsActivity.this, R.string.dialog_error_export_settings);
    }

    /**
     * Exports settings to a specified outputStream.
     *
     * @param  path External file path.
     * @param  outputStream Output stream.
     */
    private void exportSettingsFile(final String path, OutputStream outputStream) {
        // Write settings backup file.
        if (AppSettings.getInstance().exportSettingsToFile(outputStream)) {
            // Refresh file to show changes in Android file system.
            FileSystem.refreshFile(new File(path));

            // Show confirmation alert dialog.
            Dialog.showOkDialog(SettingsActivity.this,
                    String.format(getString(R.string.dialog_success_export_settings), path));
        } else {
            // Saving settings failed, show an error message.
            Dialog.showOkDialog(SettingsActivity.this, R.string.dialog_error_export_settings);
        }
    }
}
