/*
 * Defines the toolbar action IDs 0 to 23 and three lookup tables that map each ID to a title
 * string, an icon and a padded icon resource. getImageResIds and getNames turn the icon and title
 * tables into arrays indexed by action ID, with one extra trailing slot for no action, so an ID
 * can be used directly as a list position. getToolbarActionButtonStatus derives available,
 * unavailable or enabled from the AppSettings singleton for the map-type, recording and measuring
 * actions. ToolbarActionButton calls it first, then replaces the result for its own actions before
 * tinting the padded icon. The three maps are built once in static initializers and cannot be
 * changed afterwards.
 */
package com.velsarel.android.app.gpxviewer.model;

import android.view.ContextThemeWrapper;

import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.enumeration.ToolbarActionButtonStatus;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A base class holding settings of a custom action button of the app's toolbar.
 */
public abstract class ToolbarActionButtonBase
{
  /**
   * Action identification numbers.
   */
  public static final int ACTION_ID_OPEN_FILES = 0;
  public static final int ACTION_ID_CLOSE_OPENED_FILES = 1;
  public static final int ACTION_ID_TRACKBOOK = 2;
  public static final int ACTION_ID_TRACKS_ROUTES_INFO = 3;
  public static final int ACTION_ID_WAYPOINTS_INFO = 4;
  public static final int ACTION_ID_SHOW_PREV_TRACK = 5;
  public static final int ACTION_ID_SHOW_NEXT_TRACK = 6;
  public static final int ACTION_ID_SHOW_ALL_TRACKS = 7;
  public static final int ACTION_ID_SEARCH = 8;
  public static final int ACTION_ID_SWITCH_MAP_TYPE = 9;
  public static final int ACTION_ID_CHOOSE_OFFLINE_MAP = 10;
  public static final int ACTION_ID_CHOOSE_ONLINE_MAP = 11;
  public static final int ACTION_ID_CHOOSE_WMS_MAP = 12;
  public static final int ACTION_ID_CHOOSE_OPENWEATHER_MAP = 13;
  public static final int ACTION_ID_TRACK_RECORDING = 14;
  public static final int ACTION_ID_MEASURE = 15;
  public static final int ACTION_ID_FOLLOW_GPS = 16;
  public static final int ACTION_ID_ROTATE_MAP = 17;
  public static final int ACTION_ID_SHOW_WAYPOINTS = 18;
  public static final int ACTION_ID_WEATHER = 19;
  public static final int ACTION_ID_TAKE_SCREENSHOT = 20;
  public static final int ACTION_ID_LEGEND = 21;
  public static final int ACTION_ID_CUSTOMIZE = 22;
  /**
   * The IDs run without gaps from 0 to 23 because getImageResIds and getNames use them as array
   * indices, and ACTION_ID_STRINGS lists the names at the same positions. setToolbarActionButton
   * hides an item whose action is below 0, so -1 works as no action there.
   */
  public static final int ACTION_ID_SHOW_MENU = 23;

  /**
   * Names of menu items action identification numbers, ordered by their values.
   */
  public static final String[] ACTION_ID_STRINGS =
  {
    "ACTION_ID_OPEN_FILES",
    "ACTION_ID_CLOSE_OPENED_FILES",
    "ACTION_ID_TRACKBOOK",
    "ACTION_ID_TRACKS_ROUTES_INFO",
    "ACTION_ID_WAYPOINTS_INFO",
    "ACTION_ID_SHOW_PREV_TRACK",
    "ACTION_ID_SHOW_NEXT_TRACK",
    "ACTION_ID_SHOW_ALL_TRACKS",
    "ACTION_ID_SEARCH",
    "ACTION_ID_SWITCH_MAP_TYPE",
    "ACTION_ID_CHOOSE_OFFLINE_MAP",
    "ACTION_ID_CHOOSE_ONLINE_MAP",
    "ACTION_ID_CHOOSE_WMS_MAP",
    "ACTION_ID_CHOOSE_OPENWEATHER_MAP",
    "ACTION_ID_TRACK_RECORDING",
    "ACTION_ID_MEASURE",
    "ACTION_ID_FOLLOW_GPS",
    "ACTION_ID_ROTATE_MAP",
    "ACTION_ID_SHOW_WAYPOINTS",
    "ACTION_ID_WEATHER",
    "ACTION_ID_TAKE_SCREENSHOT",
    "ACTION_ID_LEGEND",
    "ACTION_ID_CUSTOMIZE",
    "ACTION_ID_SHOW_MENU"
  };

  /**
   * Menu items names resource IDs (unmodifiable).
   * Add new items also to the {@link #ACTION_ID_STRINGS}
   */
  public static final Map<Integer, Integer> NAME_RES_ID = Collections.unmodifiableMap(Collections.synchronizedMap(new LinkedHashMap<Integer, Integer>()
  {{
       // With double-brace initialization, the anonymous LinkedHashMap subclass fills itself in
       // its instance initializer before it is wrapped, so these puts are the map's only writes.
       // The unmodifiable wrapper then makes any later put throw UnsupportedOperationException.
       // Insertion order follows the IDs, so iteration yields entries from 0 to 23.
       put(ACTION_ID_OPEN_FILES, R.string.main_activity_menu_open_files);
       put(ACTION_ID_CLOSE_OPENED_FILES, R.string.main_activity_menu_close_opened_files);
       put(ACTION_ID_TRACKBOOK, R.string.main_activity_menu_trackbook);
       put(ACTION_ID_TRACKS_ROUTES_INFO, R.string.main_activity_menu_tracks_routes_info);
       put(ACTION_ID_WAYPOINTS_INFO, R.string.main_activity_menu_waypoints_info);
       put(ACTION_ID_SHOW_PREV_TRACK, R.string.main_activity_menu_prev_track);
       put(ACTION_ID_SHOW_NEXT_TRACK, R.string.main_activity_menu_next_track);
       put(ACTION_ID_SHOW_ALL_TRACKS, R.string.main_activity_menu_all_tracks);
       put(ACTION_ID_SEARCH, R.string.main_activity_menu_search);
       put(ACTION_ID_SWITCH_MAP_TYPE, R.string.main_activity_menu_switch_map_type);
       put(ACTION_ID_CHOOSE_OFFLINE_MAP, R.string.main_activity_menu_offline_map);
       put(ACTION_ID_CHOOSE_ONLINE_MAP, R.string.main_activity_menu_tms_map);
       put(ACTION_ID_CHOOSE_WMS_MAP, R.string.main_activity_menu_wms_map);
       put(ACTION_ID_CHOOSE_OPENWEATHER_MAP, R.string.other_openweathermap);
       put(ACTION_ID_TRACK_RECORDING, R.string.main_activity_menu_track_recording);
       put(ACTION_ID_MEASURE, R.string.main_activity_menu_measure);
       put(ACTION_ID_FOLLOW_GPS, R.string.main_activity_menu_follow_gps);
       put(ACTION_ID_ROTATE_MAP, R.string.main_activity_menu_rotate_map);
       put(ACTION_ID_SHOW_WAYPOINTS, R.string.main_activity_menu_waypoints);
       put(ACTION_ID_WEATHER, R.string.main_activity_menu_weather);
       put(ACTION_ID_TAKE_SCREENSHOT, R.string.main_activity_menu_take_screenshot);
       put(ACTION_ID_LEGEND, R.string.main_activity_menu_legend);
       put(ACTION_ID_CUSTOMIZE, R.string.main_activity_menu_customize);
       put(ACTION_ID_SHOW_MENU, R.string.main_activity_menu_menu);
     }}
  ));

  /**
   * Menu items images resource IDs (unmodifiable).
   * Add new items also to the {@link #ACTION_ID_STRINGS}
   */
  public static final Map<Integer, Integer> IMAGE_RES_ID = Collections.unmodifiableMap(Collections.synchronizedMap(new LinkedHashMap<Integer, Integer>()
  {{
       // These full-size icons are read by getImageResIds, whereas setToolbarActionButton uses the
       // padded variants in IMAGE_PADDING_RES_ID.
       put(ACTION_ID_OPEN_FILES, R.drawable.menu_open_files);
       put(ACTION_ID_CLOSE_OPENED_FILES, R.drawable.cross);
       put(ACTION_ID_TRACKBOOK, R.drawable.menu_trackbook);
       put(ACTION_ID_TRACKS_ROUTES_INFO, R.drawable.menu_tracks_info);
       put(ACTION_ID_WAYPOINTS_INFO, R.drawable.menu_waypoints_info);
       put(ACTION_ID_SHOW_PREV_TRACK, R.drawable.menu_prev_track);
       put(ACTION_ID_SHOW_NEXT_TRACK, R.drawable.menu_next_track);
       put(ACTION_ID_SHOW_ALL_TRACKS, R.drawable.menu_all_tracks);
       put(ACTION_ID_SEARCH, R.drawable.search);
       put(ACTION_ID_SWITCH_MAP_TYPE, R.drawable.menu_switch_map_type);
       put(ACTION_ID_CHOOSE_OFFLINE_MAP, R.drawable.map);
       put(ACTION_ID_CHOOSE_ONLINE_MAP, R.drawable.menu_online_map);
       put(ACTION_ID_CHOOSE_WMS_MAP, R.drawable.layers);
       put(ACTION_ID_CHOOSE_OPENWEATHER_MAP, R.drawable.menu_openweathermap);
       put(ACTION_ID_TRACK_RECORDING, R.drawable.menu_track_recording);
       put(ACTION_ID_MEASURE, R.drawable.menu_measure);
       put(ACTION_ID_FOLLOW_GPS, R.drawable.menu_follow_gps);
       put(ACTION_ID_ROTATE_MAP, R.drawable.menu_rotate_map);
       put(ACTION_ID_SHOW_WAYPOINTS, R.drawable.menu_waypoints);
       put(ACTION_ID_WEATHER, R.drawable.menu_weather);
       put(ACTION_ID_TAKE_SCREENSHOT, R.drawable.menu_screenshot);
       put(ACTION_ID_LEGEND, R.drawable.menu_legend);
       put(ACTION_ID_CUSTOMIZE, R.drawable.pin);
       put(ACTION_ID_SHOW_MENU, R.drawable.menu_overflow);
     }}
  ));

  /**
   * Menu items padding images resource IDs (unmodifiable).
   * Add new items also to the {@link #ACTION_ID_STRINGS}
   */
  public static final Map<Integer, Integer> IMAGE_PADDING_RES_ID = Collections.unmodifiableMap(Collections.synchronizedMap(new LinkedHashMap<Integer, Integer>()
  {{
       // setToolbarActionButton loads this padded icon with ContextCompat.getDrawable, mutates it
       // and applies a status color. When an ID has no entry here, it leaves the menu item's icon
       // untouched.
       put(ACTION_ID_OPEN_FILES, R.drawable.menu_open_files_padding);
       put(ACTION_ID_CLOSE_OPENED_FILES, R.drawable.menu_close_padding);
       put(ACTION_ID_TRACKBOOK, R.drawable.menu_trackbook_padding);
       put(ACTION_ID_TRACKS_ROUTES_INFO, R.drawable.menu_tracks_info_padding);
       put(ACTION_ID_WAYPOINTS_INFO, R.drawable.menu_waypoints_info_padding);
       put(ACTION_ID_SHOW_PREV_TRACK, R.drawable.menu_prev_track_padding);
       put(ACTION_ID_SHOW_NEXT_TRACK, R.drawable.menu_next_track_padding);
       put(ACTION_ID_SHOW_ALL_TRACKS, R.drawable.menu_all_tracks_padding);
       put(ACTION_ID_SEARCH, R.drawable.menu_search_padding);
       put(ACTION_ID_SWITCH_MAP_TYPE, R.drawable.menu_switch_map_type_padding);
       put(ACTION_ID_CHOOSE_OFFLINE_MAP, R.drawable.menu_offline_map_padding);
       put(ACTION_ID_CHOOSE_ONLINE_MAP, R.drawable.menu_online_map_padding);
       put(ACTION_ID_CHOOSE_WMS_MAP, R.drawable.menu_layers_padding);
       put(ACTION_ID_CHOOSE_OPENWEATHER_MAP, R.drawable.menu_openweathermap_padding);
       put(ACTION_ID_TRACK_RECORDING, R.drawable.menu_track_recording_padding);
       put(ACTION_ID_MEASURE, R.drawable.menu_measure_padding);
       put(ACTION_ID_FOLLOW_GPS, R.drawable.menu_follow_gps_padding);
       put(ACTION_ID_ROTATE_MAP, R.drawable.menu_rotate_map_padding);
       put(ACTION_ID_SHOW_WAYPOINTS, R.drawable.menu_waypoints_padding);
       put(ACTION_ID_WEATHER, R.drawable.menu_weather_padding);
       put(ACTION_ID_TAKE_SCREENSHOT, R.drawable.menu_screenshot_padding);
       put(ACTION_ID_LEGEND, R.drawable.menu_legend_padding);
       put(ACTION_ID_CUSTOMIZE, R.drawable.menu_pin_padding);
       put(ACTION_ID_SHOW_MENU, R.drawable.menu_overflow_padding);
     }}
  ));

  /**
   * Returns an array of menu items image resource IDs ordered by their action identification numbers,
   * followed by 0 for no action.
   *
   * @return image resource IDs ordered by their action identification numbers
   */
  public static Integer[] getImageResIds()
  {
    // The 24 mapped IDs plus one give 25 slots: indices 0 to 23 for the actions and 24 for the
    // no-action entry. The trailing index below is the literal 24, so it must stay equal to the
    // map size when IDs are added.
    int numItems = IMAGE_RES_ID.size() + 1;
    Integer[] imageResIds = new Integer[numItems];

    // Input image resource IDs must be ordered.
    imageResIds[ACTION_ID_OPEN_FILES] = IMAGE_RES_ID.get(ACTION_ID_OPEN_FILES);
    // Each slot is filled by its own ID, so the array order comes from the constants rather than
    // from map iteration. A key missing from IMAGE_RES_ID would leave a null Integer in its slot.
    imageResIds[ACTION_ID_CLOSE_OPENED_FILES] = IMAGE_RES_ID.get(ACTION_ID_CLOSE_OPENED_FILES);
    imageResIds[ACTION_ID_TRACKBOOK] = IMAGE_RES_ID.get(ACTION_ID_TRACKBOOK);
    imageResIds[ACTION_ID_TRACKS_ROUTES_INFO] = IMAGE_RES_ID.get(ACTION_ID_TRACKS_ROUTES_INFO);
    imageResIds[ACTION_ID_WAYPOINTS_INFO] = IMAGE_RES_ID.get(ACTION_ID_WAYPOINTS_INFO);
    imageResIds[ACTION_ID_SHOW_PREV_TRACK] = IMAGE_RES_ID.get(ACTION_ID_SHOW_PREV_TRACK);
    imageResIds[ACTION_ID_SHOW_NEXT_TRACK] = IMAGE_RES_ID.get(ACTION_ID_SHOW_NEXT_TRACK);
    imageResIds[ACTION_ID_SHOW_ALL_TRACKS] = IMAGE_RES_ID.get(ACTION_ID_SHOW_ALL_TRACKS);
    imageResIds[ACTION_ID_SEARCH] = IMAGE_RES_ID.get(ACTION_ID_SEARCH);
    imageResIds[ACTION_ID_SWITCH_MAP_TYPE] = IMAGE_RES_ID.get(ACTION_ID_SWITCH_MAP_TYPE);
    imageResIds[ACTION_ID_CHOOSE_OFFLINE_MAP] = IMAGE_RES_ID.get(ACTION_ID_CHOOSE_OFFLINE_MAP);
    imageResIds[ACTION_ID_CHOOSE_ONLINE_MAP] = IMAGE_RES_ID.get(ACTION_ID_CHOOSE_ONLINE_MAP);
    imageResIds[ACTION_ID_CHOOSE_WMS_MAP] = IMAGE_RES_ID.get(ACTION_ID_CHOOSE_WMS_MAP);
    imageResIds[ACTION_ID_CHOOSE_OPENWEATHER_MAP] = IMAGE_RES_ID.get(ACTION_ID_CHOOSE_OPENWEATHER_MAP);
    imageResIds[ACTION_ID_TRACK_RECORDING] = IMAGE_RES_ID.get(ACTION_ID_TRACK_RECORDING);
    imageResIds[ACTION_ID_MEASURE] = IMAGE_RES_ID.get(ACTION_ID_MEASURE);
    imageResIds[ACTION_ID_FOLLOW_GPS] = IMAGE_RES_ID.get(ACTION_ID_FOLLOW_GPS);
    imageResIds[ACTION_ID_ROTATE_MAP] = IMAGE_RES_ID.get(ACTION_ID_ROTATE_MAP);
    imageResIds[ACTION_ID_SHOW_WAYPOINTS] = IMAGE_RES_ID.get(ACTION_ID_SHOW_WAYPOINTS);
    imageResIds[ACTION_ID_WEATHER] = IMAGE_RES_ID.get(ACTION_ID_WEATHER);
    imageResIds[ACTION_ID_TAKE_SCREENSHOT] = IMAGE_RES_ID.get(ACTION_ID_TAKE_SCREENSHOT);
    imageResIds[ACTION_ID_LEGEND] = IMAGE_RES_ID.get(ACTION_ID_LEGEND);
    imageResIds[ACTION_ID_CUSTOMIZE] = IMAGE_RES_ID.get(ACTION_ID_CUSTOMIZE);
    imageResIds[ACTION_ID_SHOW_MENU] = IMAGE_RES_ID.get(ACTION_ID_SHOW_MENU);
    // The slot after ACTION_ID_SHOW_MENU (23) holds 0 instead of a drawable ID for the no-action
    // choice. This lines up with the none title at the same index in getNames.
    imageResIds[24] = 0;

    // A new array is built on each call, so a caller changing its contents does not affect
    // IMAGE_RES_ID.
    return(imageResIds);
  }

  /**
   * Returns an array of all menu items names ordered by their action identification numbers,
   * followed by the name for no action.
   *
   * @param context context to get resources from
   * @return all menu items names ordered by their action identification numbers
   */
  public static String[] getNames(ContextThemeWrapper context)
  {
    // This uses the same layout as getImageResIds, 24 titles plus one, so names[i] and
    // imageResIds[i] describe the same action for every i from 0 to 24.
    int numItems = NAME_RES_ID.size() + 1;
    String[] names = new String[numItems];

    // NAME_RES_ID.get returns an Integer that is unboxed for getString, so an ID absent from the
    // map would fail here with a NullPointerException rather than give a null title. Titles are
    // resolved through the given context's resources.
    names[ACTION_ID_OPEN_FILES] = context.getString(NAME_RES_ID.get(ACTION_ID_OPEN_FILES));
    names[ACTION_ID_CLOSE_OPENED_FILES] = context.getString(NAME_RES_ID.get(ACTION_ID_CLOSE_OPENED_FILES));
    names[ACTION_ID_TRACKBOOK] = context.getString(NAME_RES_ID.get(ACTION_ID_TRACKBOOK));
    names[ACTION_ID_TRACKS_ROUTES_INFO] = context.getString(NAME_RES_ID.get(ACTION_ID_TRACKS_ROUTES_INFO));
    names[ACTION_ID_WAYPOINTS_INFO] = context.getString(NAME_RES_ID.get(ACTION_ID_WAYPOINTS_INFO));
    names[ACTION_ID_SHOW_PREV_TRACK] = context.getString(NAME_RES_ID.get(ACTION_ID_SHOW_PREV_TRACK));
    names[ACTION_ID_SHOW_NEXT_TRACK] = context.getString(NAME_RES_ID.get(ACTION_ID_SHOW_NEXT_TRACK));
    names[ACTION_ID_SHOW_ALL_TRACKS] = context.getString(NAME_RES_ID.get(ACTION_ID_SHOW_ALL_TRACKS));
    names[ACTION_ID_SEARCH] = context.getString(NAME_RES_ID.get(ACTION_ID_SEARCH));
    names[ACTION_ID_SWITCH_MAP_TYPE] = context.getString(NAME_RES_ID.get(ACTION_ID_SWITCH_MAP_TYPE));
    names[ACTION_ID_CHOOSE_OFFLINE_MAP] = context.getString(NAME_RES_ID.get(ACTION_ID_CHOOSE_OFFLINE_MAP));
    names[ACTION_ID_CHOOSE_ONLINE_MAP] = context.getString(NAME_RES_ID.get(ACTION_ID_CHOOSE_ONLINE_MAP));
    names[ACTION_ID_CHOOSE_WMS_MAP] = context.getString(NAME_RES_ID.get(ACTION_ID_CHOOSE_WMS_MAP));
    names[ACTION_ID_CHOOSE_OPENWEATHER_MAP] = context.getString(NAME_RES_ID.get(ACTION_ID_CHOOSE_OPENWEATHER_MAP));
    names[ACTION_ID_TRACK_RECORDING] = context.getString(NAME_RES_ID.get(ACTION_ID_TRACK_RECORDING));
    names[ACTION_ID_MEASURE] = context.getString(NAME_RES_ID.get(ACTION_ID_MEASURE));
    names[ACTION_ID_FOLLOW_GPS] = context.getString(NAME_RES_ID.get(ACTION_ID_FOLLOW_GPS));
    names[ACTION_ID_ROTATE_MAP] = context.getString(NAME_RES_ID.get(ACTION_ID_ROTATE_MAP));
    names[ACTION_ID_SHOW_WAYPOINTS] = context.getString(NAME_RES_ID.get(ACTION_ID_SHOW_WAYPOINTS));
    names[ACTION_ID_WEATHER] = context.getString(NAME_RES_ID.get(ACTION_ID_WEATHER));
    names[ACTION_ID_TAKE_SCREENSHOT] = context.getString(NAME_RES_ID.get(ACTION_ID_TAKE_SCREENSHOT));
    names[ACTION_ID_LEGEND] = context.getString(NAME_RES_ID.get(ACTION_ID_LEGEND));
    names[ACTION_ID_CUSTOMIZE] = context.getString(NAME_RES_ID.get(ACTION_ID_CUSTOMIZE));
    names[ACTION_ID_SHOW_MENU] = context.getString(NAME_RES_ID.get(ACTION_ID_SHOW_MENU));
    // Index 24 gets the other_none string as the label for leaving a button without an action.
    names[24] = context.getString(R.string.other_none);

    return(names);
  }

  /**
   * Returns the toolbar action button status for the corresponding action.
   *
   * @param action identification number of an action for which to return its status
   *
   * @return available, unavailable, or enabled status of the toolbar action button
   */
  public static ToolbarActionButtonStatus getToolbarActionButtonStatus(int action)
  {
    // AVAILABLE is the result for every ID not handled below, including negative values and IDs
    // with no map entry. ToolbarActionButton's version starts from this result and replaces it for
    // the track, waypoint, GPS-follow and map-rotation actions.
    ToolbarActionButtonStatus toolbarActionButtonStatus = ToolbarActionButtonStatus.ACTION_AVAILABLE;

    switch (action)
    {
      // The online and offline map statuses read the same mOfflineMap flag with opposite results,
      // so exactly one of the two shows ENABLED. With mOfflineMap true, online is AVAILABLE and
      // offline is ENABLED; when it is false, the reverse holds. Neither can become UNAVAILABLE,
      // so setToolbarActionButton keeps both items enabled.
      case ToolbarActionButtonBase.ACTION_ID_CHOOSE_ONLINE_MAP:
        toolbarActionButtonStatus = AppSettings.getInstance().mOfflineMap ? ToolbarActionButtonStatus.ACTION_AVAILABLE : ToolbarActionButtonStatus.ACTION_ENABLED;
        break;

      case ToolbarActionButtonBase.ACTION_ID_CHOOSE_OFFLINE_MAP:
        toolbarActionButtonStatus = AppSettings.getInstance().mOfflineMap ? ToolbarActionButtonStatus.ACTION_ENABLED : ToolbarActionButtonStatus.ACTION_AVAILABLE;
        break;

      // Switching the map type is offered when the current TMS provider's isMultiple() returns
      // true or an offline map is in use, and a null provider counts as not multiple. For example,
      // a null provider with mOfflineMap false gives UNAVAILABLE, which setToolbarActionButton
      // turns into a disabled item in the menu_item_unavailable color.
      case ToolbarActionButtonBase.ACTION_ID_SWITCH_MAP_TYPE:
        TMSProvider tmsProvider = AppSettings.getInstance().getTMSProvider();
        boolean isTMSProviderMultiple = (tmsProvider != null) && tmsProvider.isMultiple();
        toolbarActionButtonStatus = (isTMSProviderMultiple || AppSettings.getInstance().mOfflineMap) ? ToolbarActionButtonStatus.ACTION_AVAILABLE : ToolbarActionButtonStatus.ACTION_UNAVAILABLE;
        break;

      // Recording and measuring behave as toggles. Each is ENABLED while its setting flag is on,
      // which setToolbarActionButton shows in the menu_item_enabled color, and AVAILABLE
      // otherwise.
      case ToolbarActionButtonBase.ACTION_ID_TRACK_RECORDING:
        toolbarActionButtonStatus = AppSettings.getInstance().mTrackRecording ? ToolbarActionButtonStatus.ACTION_ENABLED : ToolbarActionButtonStatus.ACTION_AVAILABLE;
        break;

      case ToolbarActionButtonBase.ACTION_ID_MEASURE:
        toolbarActionButtonStatus = AppSettings.getInstance().mMeasure ? ToolbarActionButtonStatus.ACTION_ENABLED : ToolbarActionButtonStatus.ACTION_AVAILABLE;
        break;

      default:
        break;
    }

    return toolbarActionButtonStatus;
  }
}
