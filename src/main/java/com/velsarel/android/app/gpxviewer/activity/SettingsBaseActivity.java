/*
 * Builds the rows of a sectioned settings screen and applies the user's taps on them to the shared
 * AppSettings singleton. getListItems picks the rows for a section, and getListItemSetting renders
 * each row's current value into its description. When a row is tapped, onClickListItemSettingBase
 * flips a switch, opens a dialog or starts another activity, then refreshes the affected rows
 * through the SettingsActivity subclass. onCreate snapshots several settings, and the
 * updateMainActivity methods compare the current values against that snapshot to set reload and
 * redraw flags in AppState for the main activity. Those methods depend on onCreate having run
 * first.
 */
package com.velsarel.android.app.gpxviewer.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.velsarel.android.app.gpxviewer.MainApplication;
import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.adapter.ListItemArrayAdapter;
import com.velsarel.android.app.gpxviewer.callback.SimpleCallbackParam;
import com.velsarel.android.app.gpxviewer.enumeration.ElevationUnits;
import com.velsarel.android.app.gpxviewer.enumeration.TrackColorType;
import com.velsarel.android.app.gpxviewer.event.TrackRecordingCommandEvent;
import com.velsarel.android.app.gpxviewer.event.TrackRecordingUpdateEvent;
import com.velsarel.android.app.gpxviewer.model.ListItem;
import com.velsarel.android.app.gpxviewer.model.ListItemHeader;
import com.velsarel.android.app.gpxviewer.model.ListItemSection;
import com.velsarel.android.app.gpxviewer.model.ListItemSetting;
import com.velsarel.android.app.gpxviewer.model.Track;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.AppState;
import com.velsarel.android.app.gpxviewer.preference.Unit;
import com.velsarel.android.app.gpxviewer.util.Dialog;
import com.velsarel.android.app.gpxviewer.util.DialogBase;
import com.velsarel.android.app.gpxviewer.util.Text;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Abstract base that relies on the running instance being a SettingsActivity: many paths cast this
 * to SettingsActivity to refresh rows or read its stored original values, and that cast throws
 * ClassCastException for any other subclass.
 */
public abstract class SettingsBaseActivity extends AppCompatActivity
{
	/**
	 * Section numbers 0 to 10. getListItems and SECTION_HELP_LINK use them as keys, and the main
	 * section lists the other sections in this same order.
	 */
	protected static final int SECTION_MAIN = 0;
	protected static final int SECTION_USER_INTERFACE = 1;
	protected static final int SECTION_FILE_BROWSER = 2;
	protected static final int SECTION_MAPS = 3;
	protected static final int SECTION_TRACK_RECORDING = 4;
	protected static final int SECTION_TRACK_ROUTE = 5;
	protected static final int SECTION_WAYPOINT = 6;
	protected static final int SECTION_UNITS = 7;
	protected static final int SECTION_GPS = 8;
	protected static final int SECTION_IMAGES = 9;
	protected static final int SECTION_VARIOUS = 10;

	/**
	 * Keys are string resource ids and values are section numbers, so a section's title resource
	 * finds its section. For example, settings_section_gps maps to 8. The map is wrapped
	 * unmodifiable, so puts after class initialisation throw.
	 */
	protected static final Map<Integer, Integer> SECTION_NAME_RES_ID;
	static
	{
		Map<Integer, Integer> map = new HashMap<>();
		map.put(R.string.settings_activity_label, SECTION_MAIN);
		map.put(R.string.settings_section_user_interface, SECTION_USER_INTERFACE);
		map.put(R.string.settings_section_file_browser, SECTION_FILE_BROWSER);
		map.put(R.string.settings_section_maps, SECTION_MAPS);
		map.put(R.string.settings_section_track_recording, SECTION_TRACK_RECORDING);
		map.put(R.string.settings_section_track_route, SECTION_TRACK_ROUTE);
		map.put(R.string.settings_section_waypoint, SECTION_WAYPOINT);
		map.put(R.string.settings_section_units, SECTION_UNITS);
		map.put(R.string.settings_section_gps, SECTION_GPS);
		map.put(R.string.settings_section_images, SECTION_IMAGES);
		map.put(R.string.settings_section_miscellaneous, SECTION_VARIOUS);

		SECTION_NAME_RES_ID = Collections.unmodifiableMap(map);
	}

	/**
	 * Holds one help page address for each of the eleven section numbers, keyed by section number
	 * rather than by resource id. It is also wrapped unmodifiable.
	 */
	protected static final Map<Integer, String> SECTION_HELP_LINK;
	static
	{
		Map<Integer, String> map = new HashMap<>();
		map.put(SECTION_MAIN, "https://docs.example/app/doku.php?id=docs:user_guide#settings");
		map.put(SECTION_USER_INTERFACE, "https://docs.example/app/doku.php?id=docs:settings_user_interface");
		map.put(SECTION_FILE_BROWSER, "https://docs.example/app/doku.php?id=docs:settings_file_browser");
		map.put(SECTION_MAPS, "https://docs.example/app/doku.php?id=docs:settings_maps");
		map.put(SECTION_TRACK_RECORDING, "https://docs.example/app/doku.php?id=docs:settings_track_recording");
		map.put(SECTION_TRACK_ROUTE, "https://docs.example/app/doku.php?id=docs:settings_track_route");
		map.put(SECTION_WAYPOINT, "https://docs.example/app/doku.php?id=docs:settings_waypoint");
		map.put(SECTION_UNITS, "https://docs.example/app/doku.php?id=docs:settings_units_and_formats");
		map.put(SECTION_GPS, "https://docs.example/app/doku.php?id=docs:settings_gps");
		map.put(SECTION_IMAGES, "https://docs.example/app/doku.php?id=docs:settings_images");
		map.put(SECTION_VARIOUS, "https://docs.example/app/doku.php?id=docs:settings_miscellaneous");

		SECTION_HELP_LINK = Collections.unmodifiableMap(map);
	}

	/**
	 * Values captured in onCreate. The updateMainActivity methods compare live settings against
	 * them to decide whether the main screen must reload or redraw.
	 */
	private boolean mOriginalOfflineMap;
	private int mOriginalOfflineMapStyleId;

	/**
	 * Recording-profile and recorded-track line values captured in onCreate. A difference from the
	 * live value marks recorded tracks for redraw, and the profile id is also read through the
	 * static getter at the end of the class.
	 */
	private int mOriginalTrackRecordingProfileId;
	private float mOriginalTrackRecordingTrackWidth;
	private boolean mOriginalTrackRecordingTrackOutline;
	private boolean mOriginalTrackRecordingTrackLineSegments;
	private boolean mOriginalTrackRecordingTrackLineData;

	/**
	 * Only the recording-profiles and export headers are built here, each with the shared header
	 * row layout. Any other resource id gives null.
	 */
	public ListItemHeader getListItemHeader(int nameResId)
	{
		if (nameResId == R.string.settings_header_recording_profiles)
			return new ListItemHeader(getString(R.string.settings_header_recording_profiles), R.string.settings_header_recording_profiles, R.layout.row_settings_list_header);

		if (nameResId == R.string.settings_header_export)
			return new ListItemHeader(getString(R.string.settings_header_export), R.string.settings_header_export, R.layout.row_settings_list_header);

		return null;
	}

	/**
	 * Only the track recording section row is built here, carrying its menu icon and the section
	 * row layout. Any other id gives null.
	 */
	public ListItemSection getListItemSection(int nameResId)
	{
		if (nameResId == R.string.settings_section_track_recording)
			return new ListItemSection(getString(R.string.settings_section_track_recording), R.string.settings_section_track_recording, R.drawable.menu_track_recording, R.layout.row_settings_list_section);

		return null;
	}

	/**
	 * Maps a setting's name resource id to a row holding its title, a description and the id
	 * itself. The ids built with true as the last argument are the same fourteen ids handled in
	 * the switch branch of onClickListItemSettingBase. An id matching no branch returns null.
	 */
	public ListItemSetting getListItemSetting(int nameResId)
	{
		ListItemSetting listItem = null;

		if (nameResId == R.string.settings_item_map_offline_map_style_name)
		{
			// With offline maps on, the row shows the current style's name, or the "none" string
			// when getOfflineMapStyle returns null. With offline maps off, it shows the second
			// entry of the enabled_disabled array.
			String offlineMapStartName =
				AppSettings.getInstance().mOfflineMap ?
					(AppSettings.getInstance().getOfflineMapStyle() != null ?
						AppSettings.getInstance().getOfflineMapStyle().getName(this) :
						getString(R.string.other_none)) :
					getResources().getStringArray(R.array.enabled_disabled)[1];
			SpannableString offlineMapStartDescription = Text.formatSelectableSettingDesc(this, R.string.settings_item_map_offline_map_style_desc, offlineMapStartName);

			listItem = new ListItemSetting(
				getString(R.string.settings_item_map_offline_map_style_name),
				offlineMapStartDescription,
				R.string.settings_item_map_offline_map_style_name,
				false);
		}
		else if (nameResId == R.string.settings_item_map_tms_provider_name)
		{
			// This is the reverse of the offline style row: when offline maps are on, the provider
			// rows show the second enabled_disabled entry, otherwise the provider name. So at any
			// moment either the offline style row or the provider rows show real names. The WMS
			// and OpenWeatherMap rows below follow the same rule.
			String startTMSProviderName = AppSettings.getInstance().mOfflineMap ? getResources().getStringArray(R.array.enabled_disabled)[1] : AppSettings.getInstance().getTMSProviderName(this);
			SpannableString startTMSProviderDescription = Text.formatSelectableSettingDesc(this, R.string.settings_item_map_tms_provider_desc, startTMSProviderName);

			listItem = new ListItemSetting(
				getString(R.string.settings_item_map_tms_provider_name),
				startTMSProviderDescription,
				R.string.settings_item_map_tms_provider_name,
				false);
		}
		else if (nameResId == R.string.settings_item_map_wms_map_provider_name)
		{
			String startWMSProviderName = AppSettings.getInstance().mOfflineMap ? getResources().getStringArray(R.array.enabled_disabled)[1] : AppSettings.getInstance().getWMSProviderName(this);
			SpannableString startWMSProviderDescription = Text.formatSelectableSettingDesc(this, R.string.settings_item_map_wms_map_provider_desc, startWMSProviderName);

			listItem = new ListItemSetting(
				getString(R.string.settings_item_map_wms_map_provider_name),
				startWMSProviderDescription,
				R.string.settings_item_map_wms_map_provider_name,
				false);
		}
		else if (nameResId == R.string.settings_item_map_openweathermap_name)
		{
			String startOpenWeatherMapProviderName = AppSettings.getInstance().mOfflineMap ? getResources().getStringArray(R.array.enabled_disabled)[1] : AppSettings.getInstance().getOpenWeatherMapProviderName(this);
			SpannableString startOpenWeatherMapProviderDescription = Text.formatSelectableSettingDesc(this, R.string.settings_item_map_openweathermap_desc, startOpenWeatherMapProviderName);

			listItem = new ListItemSetting(
				getString(R.string.settings_item_map_openweathermap_name),
				startOpenWeatherMapProviderDescription,
				R.string.settings_item_map_openweathermap_name,
				false);
		}
		else if (nameResId == R.string.settings_item_map_offline_map_data_manager_name)
			listItem = new ListItemSetting(
				getString(R.string.settings_item_map_offline_map_data_manager_name),
				getString(R.string.settings_item_map_offline_map_data_manager_desc),
				R.string.settings_item_map_offline_map_data_manager_name,
				false);
		else if (nameResId == R.string.settings_item_map_offline_map_style_manager_name)
			listItem = new ListItemSetting(
				getString(R.string.settings_item_map_offline_map_style_manager_name),
				getString(R.string.settings_item_map_offline_map_style_manager_desc),
				R.string.settings_item_map_offline_map_style_manager_name,
				false);
		else if (nameResId == R.string.settings_item_track_recording_profiles_name)
			listItem = new ListItemSetting(
				getString(R.string.settings_item_track_recording_profiles_name),
				getString(R.string.settings_item_track_recording_profiles_desc),
				R.string.settings_item_track_recording_profiles_name,
				false);
		else if (nameResId == R.string.settings_item_track_recording_profile_name)
			listItem = new ListItemSetting(
				getString(R.string.settings_item_track_recording_profile_name),
				String.format(getString(R.string.settings_item_track_recording_profile_desc), AppSettings.getInstance().getUsedTrackRecordingProfile().getNameAndStats(this, false)),
				R.string.settings_item_track_recording_profile_name,
				false);
		else if (nameResId == R.string.settings_item_track_recording_show_dialog_if_recorded_tracks_name)
			listItem = new ListItemSetting(
				getString(R.string.settings_item_track_recording_show_dialog_if_recorded_tracks_name),
				getString(R.string.settings_item_track_recording_show_dialog_if_recorded_tracks_desc),
				R.string.settings_item_track_recording_show_dialog_if_recorded_tracks_name,
				true);
		else if (nameResId == R.string.settings_item_track_recording_select_profile_before_start_name)
			listItem = new ListItemSetting(
				getString(R.string.settings_item_track_recording_select_profile_before_start_name),
				getString(R.string.settings_item_track_recording_select_profile_before_start_desc),
				R.string.settings_item_track_recording_select_profile_before_start_name,
				true);
		else if (nameResId == R.string.settings_item_track_recording_show_options_to_add_links_name)
			listItem = new ListItemSetting(
				getString(R.string.settings_item_track_recording_show_options_to_add_links_name),
				getString(R.string.settings_item_track_recording_show_options_to_add_links_desc),
				R.string.settings_item_track_recording_show_options_to_add_links_name,
				true);
		else if (nameResId == R.string.settings_item_track_recording_show_notification_stats_name)
			listItem = new ListItemSetting(
				getString(R.string.settings_item_track_recording_show_notification_stats_name),
				getString(R.string.settings_item_track_recording_show_notification_stats_desc),
				R.string.settings_item_track_recording_show_notification_stats_name,
				true);
		else if (nameResId == R.string.settings_item_track_recording_show_notification_buttons_name)
			listItem = new ListItemSetting(
				getString(R.string.settings_item_track_recording_show_notification_buttons_name),
				getString(R.string.settings_item_track_recording_show_notification_buttons_desc),
				R.string.settings_item_track_recording_show_notification_buttons_name,
				true);
		else if (nameResId == R.string.settings_item_track_recording_show_continue_track_recording_name)
			listItem = new ListItemSetting(
				getString(R.string.settings_item_track_recording_show_continue_track_recording_name),
				getString(R.string.settings_item_track_recording_show_continue_track_recording_desc),
				R.string.settings_item_track_recording_show_continue_track_recording_name,
				true);
		else if (nameResId == R.string.settings_item_track_recording_show_stop_confirmation_name)
			listItem = new ListItemSetting(
				getString(R.string.settings_item_track_recording_show_stop_confirmation_name),
				getString(R.string.settings_item_track_recording_show_stop_confirmation_desc),
				R.string.settings_item_track_recording_show_stop_confirmation_name,
				true);
		else if (nameResId == R.string.settings_item_track_recording_show_open_after_export_name)
			listItem = new ListItemSetting(
				getString(R.string.settings_item_track_recording_show_open_after_export_name),
				getString(R.string.settings_item_track_recording_show_open_after_export_desc),
				R.string.settings_item_track_recording_show_open_after_export_name,
				true);
		else if (nameResId == R.string.settings_item_track_recording_track_line_width_name)
		{
			// The stored width is a float, but the row shows it rounded to a whole number. For
			// example, 4.6 displays as 5 and 4.4 as 4.
			int width = Math.round(AppSettings.getInstance().mTrackRecordingTrackWidth);
			SpannableString description = Text.formatSelectableSettingDesc(this, R.string.settings_item_track_recording_track_line_width_desc, String.valueOf(width));

			listItem = new ListItemSetting(
				getString(R.string.settings_item_track_recording_track_line_width_name),
				description,
				R.string.settings_item_track_recording_track_line_width_name,
				false);
		}
		else if (nameResId == R.string.settings_item_track_recording_track_outline_name)
			listItem = new ListItemSetting(
				getString(R.string.settings_item_track_recording_track_outline_name),
				getString(R.string.settings_item_track_recording_track_outline_desc),
				R.string.settings_item_track_recording_track_outline_name,
				true);
		else if (nameResId == R.string.settings_item_track_recording_track_line_segments_name)
			listItem = new ListItemSetting(
				getString(R.string.settings_item_track_recording_track_line_segments_name),
				getString(R.string.settings_item_track_recording_track_line_segments_desc),
				R.string.settings_item_track_recording_track_line_segments_name,
				true);
		else if (nameResId == R.string.settings_item_track_recording_track_line_data_name)
			listItem = new ListItemSetting(
				getString(R.string.settings_item_track_recording_track_line_data_name),
				getString(R.string.settings_item_track_recording_track_line_data_desc),
				R.string.settings_item_track_recording_track_line_data_name,
				true);
		else if (nameResId == R.string.settings_item_track_recording_track_colors_name)
			listItem = new ListItemSetting(
				getString(R.string.settings_item_track_recording_track_colors_name),
				getString(R.string.settings_item_track_recording_track_colors_desc),
				R.string.settings_item_track_recording_track_colors_name,
				false);
		else if (nameResId == R.string.settings_item_track_recording_automatically_export_tracks_name)
			listItem = new ListItemSetting(
				getString(R.string.settings_item_track_recording_automatically_export_tracks_name),
				getString(R.string.settings_item_track_recording_automatically_export_tracks_desc),
				R.string.settings_item_track_recording_automatically_export_tracks_name,
				true);
		else if (nameResId == R.string.settings_item_track_recording_automatically_delete_tracks_after_export_name)
			listItem = new ListItemSetting(
				getString(R.string.settings_item_track_recording_automatically_delete_tracks_after_export_name),
				getString(R.string.settings_item_track_recording_automatically_delete_tracks_after_export_desc),
				R.string.settings_item_track_recording_automatically_delete_tracks_after_export_name,
				true);
		else if (nameResId == R.string.settings_item_gps_elevation_from_air_pressure_name)
			listItem = new ListItemSetting(
				getString(R.string.settings_item_gps_elevation_from_air_pressure_name),
				getString(R.string.settings_item_gps_elevation_from_air_pressure_desc),
				R.string.settings_item_gps_elevation_from_air_pressure_name,
				true);

		// Stays null when nameResId matched none of the branches above.
		return listItem;
	}

	/**
	 * Builds a fresh list on every call, in display order: headers followed by the settings under
	 * them. A section number outside 0 to 10 yields an empty list. Each row comes from the lookup
	 * methods, so a row's content is whatever those return for its id.
	 */
	public ArrayList<ListItem> getListItems(int section)
	{
		ArrayList<ListItem> listItems = new ArrayList<>();

		// The main section holds only links to the ten other sections, in the same order as the
		// section constants.
		if (section == SECTION_MAIN)
		{
			listItems.add(getListItemSection(R.string.settings_section_user_interface));
			listItems.add(getListItemSection(R.string.settings_section_file_browser));
			listItems.add(getListItemSection(R.string.settings_section_maps));
			listItems.add(getListItemSection(R.string.settings_section_track_recording));
			listItems.add(getListItemSection(R.string.settings_section_track_route));
			listItems.add(getListItemSection(R.string.settings_section_waypoint));
			listItems.add(getListItemSection(R.string.settings_section_units));
			listItems.add(getListItemSection(R.string.settings_section_gps));
			listItems.add(getListItemSection(R.string.settings_section_images));
			listItems.add(getListItemSection(R.string.settings_section_miscellaneous));
		}
		else if (section == SECTION_USER_INTERFACE)
		{
			listItems.add(getListItemHeader(R.string.settings_header_general));
			listItems.add(getListItemSetting(R.string.settings_item_user_interface_language_name));
			listItems.add(getListItemSetting(R.string.settings_item_user_interface_visual_theme_name));
			listItems.add(getListItemHeader(R.string.settings_header_screen));
			listItems.add(getListItemSetting(R.string.settings_item_user_interface_keep_screen_on_name));
			listItems.add(getListItemSetting(R.string.settings_item_user_interface_disable_screen_lock_name));
			listItems.add(getListItemSetting(R.string.settings_item_user_interface_show_in_fullscreen_name));
			listItems.add(getListItemSetting(R.string.settings_item_user_interface_orientation_lock_name));
			listItems.add(getListItemHeader(R.string.settings_header_map));
			listItems.add(getListItemSetting(R.string.settings_item_user_interface_show_map_buttons_name));
			listItems.add(getListItemSetting(R.string.settings_item_user_interface_enable_map_gestures_name));
			listItems.add(getListItemSetting(R.string.settings_item_user_interface_show_online_map_bigger_location_icon_name));
			listItems.add(getListItemSetting(R.string.settings_item_user_interface_show_coordinates_name));
			listItems.add(getListItemSetting(R.string.settings_item_user_interface_show_crosshairs_name));
			// The scale bar row is included only when the settings state in AppState says a scale
			// bar can be shown. The list length of this section therefore varies by one.
			if (AppState.getInstance().mSettingsActivity.mCanShowScaleBar)
				listItems.add(getListItemSetting(R.string.settings_item_user_interface_show_scale_bar_name));
			listItems.add(getListItemSetting(R.string.settings_item_user_interface_show_follow_gps_button_name));
			listItems.add(getListItemSetting(R.string.settings_item_user_interface_volume_buttons_as_zoom_name));
			listItems.add(getListItemSetting(R.string.settings_item_user_interface_max_speed_on_speedometer_name));
			listItems.add(getListItemHeader(R.string.settings_header_user_interface));
			listItems.add(getListItemSetting(R.string.settings_item_user_interface_move_to_tracks_routes_waypoints_startup_name));
			listItems.add(getListItemSetting(R.string.settings_item_user_interface_show_close_confirmation_name));
			listItems.add(getListItemSetting(R.string.settings_item_user_interface_show_toolbar_name));
			listItems.add(getListItemSetting(R.string.settings_item_user_interface_show_track_route_name_name));
			listItems.add(getListItemSetting(R.string.settings_item_user_interface_toolbar_action_buttons_name));
		}
		else if (section == SECTION_FILE_BROWSER)
		{
			listItems.add(getListItemHeader(R.string.settings_header_general));
			listItems.add(getListItemSetting(R.string.settings_item_file_browser_clear_history_name));
			listItems.add(getListItemSetting(R.string.settings_item_file_browser_external_file_browser_name));
			listItems.add(getListItemSetting(R.string.settings_item_file_browser_reopen_last_files_name));
			listItems.add(getListItemSetting(R.string.settings_item_file_browser_recursive_counting_name));
			listItems.add(getListItemSetting(R.string.settings_item_file_browser_open_last_directory_name));
			listItems.add(getListItemSetting(R.string.settings_item_file_browser_show_selected_files_count_name));
			listItems.add(getListItemHeader(R.string.settings_header_default_directories));
			listItems.add(getListItemSetting(R.string.settings_item_file_browser_tracks_routes_directory_name));
			listItems.add(getListItemSetting(R.string.settings_item_file_browser_screenshots_directory_name));
		}
		else if (section == SECTION_MAPS)
		{
			listItems.add(getListItemHeader(R.string.settings_header_maps));
			listItems.add(getListItemSetting(R.string.settings_item_map_offline_map_style_name));
			listItems.add(getListItemSetting(R.string.settings_item_map_tms_provider_name));
			listItems.add(getListItemSetting(R.string.settings_item_map_wms_map_provider_name));
			listItems.add(getListItemSetting(R.string.settings_item_map_openweathermap_name));
			listItems.add(getListItemHeader(R.string.settings_header_maps_managers));
			listItems.add(getListItemSetting(R.string.settings_item_map_offline_map_data_manager_name));
			listItems.add(getListItemSetting(R.string.settings_item_map_offline_map_style_manager_name));
			listItems.add(getListItemSetting(R.string.settings_item_map_tms_manager_name));
			listItems.add(getListItemSetting(R.string.settings_item_map_wms_manager_name));
		}
		else if (section == SECTION_TRACK_RECORDING)
		{
			// The profile rows come first. The two-row header and setting pairs here match the
			// branches getListItemHeader and getListItemSetting build for recording profiles.
			listItems.add(getListItemHeader(R.string.settings_header_recording_profiles));
			listItems.add(getListItemSetting(R.string.settings_item_track_recording_profiles_name));
			listItems.add(getListItemSetting(R.string.settings_item_track_recording_profile_name));
			listItems.add(getListItemHeader(R.string.settings_header_user_interface));
			listItems.add(getListItemSetting(R.string.settings_item_track_recording_show_dialog_if_recorded_tracks_name));
			listItems.add(getListItemSetting(R.string.settings_item_track_recording_select_profile_before_start_name));
			listItems.add(getListItemSetting(R.string.settings_item_track_recording_show_options_to_add_links_name));
			listItems.add(getListItemSetting(R.string.settings_item_track_recording_show_notification_stats_name));
			listItems.add(getListItemSetting(R.string.settings_item_track_recording_show_notification_buttons_name));
			listItems.add(getListItemSetting(R.string.settings_item_track_recording_show_continue_track_recording_name));
			listItems.add(getListItemSetting(R.string.settings_item_track_recording_show_stop_confirmation_name));
			listItems.add(getListItemSetting(R.string.settings_item_track_recording_show_open_after_export_name));
			listItems.add(getListItemHeader(R.string.settings_header_line));
			listItems.add(getListItemSetting(R.string.settings_item_track_recording_track_line_width_name));
			listItems.add(getListItemSetting(R.string.settings_item_track_recording_track_outline_name));
			listItems.add(getListItemSetting(R.string.settings_item_track_recording_track_line_segments_name));
			listItems.add(getListItemSetting(R.string.settings_item_track_recording_track_line_data_name));
			listItems.add(getListItemSetting(R.string.settings_item_track_recording_track_colors_name));
			listItems.add(getListItemHeader(R.string.settings_header_export));
			listItems.add(getListItemSetting(R.string.settings_item_track_recording_automatically_export_tracks_name));
			listItems.add(getListItemSetting(R.string.settings_item_track_recording_automatically_delete_tracks_after_export_name));
		}
		else if (section == SECTION_TRACK_ROUTE)
		{
			listItems.add(getListItemHeader(R.string.settings_header_general));
			listItems.add(getListItemSetting(R.string.settings_item_track_route_move_to_track_route_name));
			listItems.add(getListItemSetting(R.string.settings_item_track_route_show_icons_name));
			listItems.add(getListItemSetting(R.string.settings_item_track_route_show_base_icons_name));
			listItems.add(getListItemSetting(R.string.settings_item_track_route_show_track_route_preview_name));
			listItems.add(getListItemSetting(R.string.settings_item_track_route_resolve_overlapping_waypoints_name));
			listItems.add(getListItemSetting(R.string.settings_item_track_route_show_direction_icons_name));
			listItems.add(getListItemSetting(R.string.settings_item_track_route_show_distance_icons_name));
			listItems.add(getListItemSetting(R.string.settings_item_track_route_distance_icons_distance_name));
			listItems.add(getListItemSetting(R.string.settings_item_track_route_elevation_change_flat_name));
			listItems.add(getListItemSetting(R.string.settings_item_track_route_smooth_data_name));
			listItems.add(getListItemSetting(R.string.settings_item_track_route_start_end_icons_name));
			listItems.add(getListItemHeader(R.string.settings_header_graph));
			listItems.add(getListItemSetting(R.string.settings_item_track_route_show_track_route_graph_name));
			listItems.add(getListItemSetting(R.string.settings_item_track_route_speed_in_graph_name));
			listItems.add(getListItemSetting(R.string.settings_item_track_route_graph_x_axis_name));
			listItems.add(getListItemSetting(R.string.settings_item_track_route_show_graph_data_name));
			listItems.add(getListItemHeader(R.string.settings_header_line));
			listItems.add(getListItemSetting(R.string.settings_item_track_route_line_width_name));
			listItems.add(getListItemSetting(R.string.settings_item_track_route_outline_name));
			listItems.add(getListItemSetting(R.string.settings_item_track_route_custom_color_name));
			listItems.add(getListItemSetting(R.string.settings_item_track_route_line_segments_name));
			listItems.add(getListItemSetting(R.string.settings_item_track_route_track_route_colors_name));
			listItems.add(getListItemSetting(R.string.settings_item_track_route_line_data_name));
		}
		else if (section == SECTION_WAYPOINT)
		{
			listItems.add(getListItemHeader(R.string.settings_header_general));
			listItems.add(getListItemSetting(R.string.settings_item_waypoint_show_waypoint_icon_name));
			listItems.add(getListItemSetting(R.string.settings_item_waypoint_transparent_icons_name));
			listItems.add(getListItemSetting(R.string.settings_item_waypoint_show_waypoint_names_name));
			listItems.add(getListItemSetting(R.string.settings_item_waypoint_icons_name));
		}
		else if (section == SECTION_UNITS)
		{
			listItems.add(getListItemHeader(R.string.settings_header_units));
			listItems.add(getListItemSetting(R.string.settings_item_units_distance_name));
			listItems.add(getListItemSetting(R.string.settings_item_units_elevation_name));
			listItems.add(getListItemSetting(R.string.settings_item_units_speed_name));
			listItems.add(getListItemSetting(R.string.settings_item_units_elevation_change_name));
			listItems.add(getListItemSetting(R.string.settings_item_units_temperature_name));
			listItems.add(getListItemSetting(R.string.settings_item_units_precipitation_name));
			listItems.add(getListItemSetting(R.string.settings_item_units_coordinate_type_name));
			listItems.add(getListItemHeader(R.string.settings_header_formats));
			listItems.add(getListItemSetting(R.string.settings_item_units_lat_lng_format_name));
			listItems.add(getListItemHeader(R.string.settings_header_time));
			listItems.add(getListItemSetting(R.string.settings_item_units_time_zone_name));
			listItems.add(getListItemSetting(R.string.settings_item_units_hour_24_format_name));
		}
		else if (section == SECTION_GPS)
		{
			listItems.add(getListItemHeader(R.string.settings_header_general));
			listItems.add(getListItemSetting(R.string.settings_item_gps_rotate_map_according_to_gps_name));
			listItems.add(getListItemSetting(R.string.settings_item_gps_move_map_when_following_gps_name));
			listItems.add(getListItemSetting(R.string.settings_item_gps_elevation_from_air_pressure_name));
			listItems.add(getListItemHeader(R.string.settings_header_notifications));
			listItems.add(getListItemSetting(R.string.settings_item_gps_show_off_track_warning_name));
			listItems.add(getListItemSetting(R.string.settings_item_gps_off_track_warning_distance_name));
			listItems.add(getListItemSetting(R.string.settings_item_gps_off_track_warning_voice_notification_name));
			listItems.add(getListItemSetting(R.string.settings_item_gps_waypoint_notification_name));
			listItems.add(getListItemSetting(R.string.settings_item_gps_waypoint_notification_auto_hide_name));
			listItems.add(getListItemSetting(R.string.settings_item_gps_waypoint_notification_distance_name));
			listItems.add(getListItemSetting(R.string.settings_item_gps_waypoint_notification_voice_notification_name));
		}
		else if (section == SECTION_IMAGES)
		{
			listItems.add(getListItemHeader(R.string.settings_header_general));
			listItems.add(getListItemSetting(R.string.settings_item_images_always_download_images_name));
		}
		else if (section == SECTION_VARIOUS)
		{
			listItems.add(getListItemHeader(R.string.settings_header_general));
			listItems.add(getListItemSetting(R.string.settings_item_miscellaneous_clear_cache_data_name));
			listItems.add(getListItemSetting(R.string.settings_item_miscellaneous_import_export_settings_name));
			listItems.add(getListItemSetting(R.string.settings_item_miscellaneous_reset_settings_name));
			listItems.add(getListItemHeader(R.string.settings_header_privacy));
			listItems.add(getListItemSetting(R.string.settings_item_miscellaneous_enable_fabric_crashlytics_name));
			listItems.add(getListItemSetting(R.string.settings_item_miscellaneous_enable_google_analytics_name));
		}

		return listItems;
	}

	/**
	 * The base class handles no section taps and always returns false.
	 */
	public boolean onClickListItemSectionBase(ListItemArrayAdapter adapter, int position, ListItemSection listItem)
	{
		return false;
	}

	/**
	 * Returns true when this base handled the tapped row and false otherwise, so the caller knows
	 * whether the row still needs handling. The row's name resource id selects the action.
	 */
	public boolean onClickListItemSettingBase(ListItemArrayAdapter adapter, View view, int position, ListItemSetting listItem)
	{
		int nameResStringId = listItem.getNameResId();

		// Switch rows toggle in place: each branch inverts the switch widget and then stores the
		// widget's new checked state. The view and the setting therefore always end up equal, even
		// if they differed before the tap.
		if (listItem.getWithSwitchButton())
		{
			// The tapped row's view must contain a view with id switchButton. Otherwise
			// findViewById returns null and the first setChecked call throws.
			SwitchCompat switchButton = view.findViewById(R.id.switchButton);

			if (nameResStringId == R.string.settings_item_track_recording_show_dialog_if_recorded_tracks_name)
			{
				switchButton.setChecked(!switchButton.isChecked());
				AppSettings.getInstance().mTrackRecordingShowDialogIfRecordedTracksBeforeStart = switchButton.isChecked();
			}
			else if (nameResStringId == R.string.settings_item_track_recording_select_profile_before_start_name)
			{
				switchButton.setChecked(!switchButton.isChecked());
				AppSettings.getInstance().mTrackRecordingShowProfileSelectionBeforeStart = switchButton.isChecked();
			}
			else if (nameResStringId == R.string.settings_item_track_recording_show_options_to_add_links_name)
			{
				switchButton.setChecked(!switchButton.isChecked());
				AppSettings.getInstance().mTrackRecordingShowOptionsToAddLinks = switchButton.isChecked();
			}
			else if (nameResStringId == R.string.settings_item_track_recording_show_notification_stats_name)
			{
				switchButton.setChecked(!switchButton.isChecked());
				AppSettings.getInstance().mTrackRecordingShowNotificationStats = switchButton.isChecked();

				((MainApplication)getApplication()).getRxBus().post(new TrackRecordingUpdateEvent.NotificationSettingsChanged());
			}
			else if (nameResStringId == R.string.settings_item_track_recording_show_notification_buttons_name)
			{
				switchButton.setChecked(!switchButton.isChecked());
				AppSettings.getInstance().mTrackRecordingShowNotificationButtons = switchButton.isChecked();

				((MainApplication)getApplication()).getRxBus().post(new TrackRecordingUpdateEvent.NotificationUI());
			}
			else if (nameResStringId == R.string.settings_item_track_recording_show_continue_track_recording_name)
			{
				switchButton.setChecked(!switchButton.isChecked());
				AppSettings.getInstance().mTrackRecordingShowContinueRecordingBeforeStart = switchButton.isChecked();
			}
			else if (nameResStringId == R.string.settings_item_track_recording_show_stop_confirmation_name)
			{
				switchButton.setChecked(!switchButton.isChecked());
				AppSettings.getInstance().mTrackRecordingShowStopConfirmation = switchButton.isChecked();
			}
			else if (nameResStringId == R.string.settings_item_track_recording_show_open_after_export_name)
			{
				switchButton.setChecked(!switchButton.isChecked());
				AppSettings.getInstance().mTrackRecordingShowOpenAfterExportQuestion = switchButton.isChecked();
			}
			else if (nameResStringId == R.string.settings_item_track_recording_track_outline_name)
			{
				switchButton.setChecked(!switchButton.isChecked());
				AppSettings.getInstance().mTrackRecordingTrackOutline = switchButton.isChecked();

				// Outline, segments and line-data toggles all change how recorded tracks are
				// drawn. Each one recomputes the redraw flag against the onCreate snapshot, so
				// toggling twice back to the original clears it again.
				updateMainActivityRedrawTracksBase();
			}
			else if (nameResStringId == R.string.settings_item_track_recording_track_line_segments_name)
			{
				switchButton.setChecked(!switchButton.isChecked());
				AppSettings.getInstance().mTrackRecordingTrackLineSegments = switchButton.isChecked();

				updateMainActivityRedrawTracksBase();
				((SettingsActivity)this).updateListItemSetting(adapter, R.string.settings_item_track_recording_track_line_data_name);
			}
			else if (nameResStringId == R.string.settings_item_track_recording_track_line_data_name)
			{
				switchButton.setChecked(!switchButton.isChecked());
				AppSettings.getInstance().mTrackRecordingTrackLineData = switchButton.isChecked();

				updateMainActivityRedrawTracksBase();
			}
			else if (nameResStringId == R.string.settings_item_track_recording_automatically_export_tracks_name)
			{
				switchButton.setChecked(!switchButton.isChecked());
				AppSettings.getInstance().mTrackRecordingAutomaticallyExportTracks = switchButton.isChecked();
			}
			else if (nameResStringId == R.string.settings_item_track_recording_automatically_delete_tracks_after_export_name)
			{
				switchButton.setChecked(!switchButton.isChecked());
				AppSettings.getInstance().mTrackRecordingAutomaticallyDeleteTracksAfterExport = switchButton.isChecked();
			}
			else if (nameResStringId == R.string.settings_item_gps_elevation_from_air_pressure_name)
			{
				switchButton.setChecked(!switchButton.isChecked());
				AppSettings.getInstance().mGPSElevationFromAirPressure = switchButton.isChecked();
			}
			else
				return false;

			return true;
		}
		else
		{
			if (nameResStringId == R.string.settings_item_map_offline_map_style_name)
			{
				// The items are fetched once and captured, so the index the dialog returns is
				// resolved against this same snapshot of ids.
				final AppSettings.MapItems items = AppSettings.getInstance().getOfflineMapStyleItems(this);

				DialogBase.showOfflineMapItemsDialog(this, R.string.settings_item_map_offline_map_style_name, items, new SimpleCallbackParam<Integer>()
				{
					// The first callback of the offline style dialog does nothing; only the second
					// one applies a choice.
					@Override
					public void call(Integer id)
					{
					}
				},
				new SimpleCallbackParam<Integer>()
				{
					@Override
					public void call(Integer index)
					{
						// An index of -1 leaves the stored style id untouched, yet the four map
						// rows are still rebuilt and the reload flag recomputed.
						if (index != -1)
							AppSettings.getInstance().mOfflineMapStyleId = items.mIds[index];

						((SettingsActivity)SettingsBaseActivity.this).updateListItemSetting(adapter, position, R.string.settings_item_map_offline_map_style_name);
						((SettingsActivity)SettingsBaseActivity.this).updateListItemSetting(adapter, R.string.settings_item_map_tms_provider_name);
						((SettingsActivity)SettingsBaseActivity.this).updateListItemSetting(adapter, R.string.settings_item_map_wms_map_provider_name);
						((SettingsActivity)SettingsBaseActivity.this).updateListItemSetting(adapter, R.string.settings_item_map_openweathermap_name);

						// Recomputed after the rows so the main activity's reload flag reflects
						// the style id just stored.
						updateMainActivityOfflineMap();
					}
				});
			}
			else if (nameResStringId == R.string.settings_item_map_tms_provider_name)
			{
				// Captured like the offline style items. Both callbacks index mIds and mAvailable
				// of this same snapshot.
				final AppSettings.MapItems items = AppSettings.getInstance().getTMSProviderItems(this);

				DialogBase.showOnlineMapItemsDialog(this, R.string.settings_item_map_tms_provider_name, items, new SimpleCallbackParam<Integer>()
				{
					@Override
					public void call(Integer id)
					{
						// Picking a provider that is marked unavailable opens the online services
						// screen instead of changing anything.
						if (!items.mAvailable[id])
						{
							Intent intent = new Intent(SettingsBaseActivity.this, OnlineServicesActivity.class);
							startActivity(intent);
						}
					}
				},
				new SimpleCallbackParam<Integer>()
				{
					@Override
					public void call(Integer index)
					{
						// The setting is applied only for -1 or an available provider. -1 stores
						// nothing but still refreshes the map rows and asks the subclass to reload
						// the TMS map. An unavailable index opens the online services screen
						// instead.
						if (index == -1 || items.mAvailable[index])
						{
							if (index != -1)
								AppSettings.getInstance().mTMSProviderId = items.mIds[index];

							((SettingsActivity)SettingsBaseActivity.this).updateListItemSetting(adapter, R.string.settings_item_map_offline_map_style_name);
							((SettingsActivity)SettingsBaseActivity.this).updateListItemSetting(adapter, position, R.string.settings_item_map_tms_provider_name);
							((SettingsActivity)SettingsBaseActivity.this).updateListItemSetting(adapter, R.string.settings_item_map_wms_map_provider_name);
							((SettingsActivity)SettingsBaseActivity.this).updateListItemSetting(adapter, R.string.settings_item_map_openweathermap_name);

							((SettingsActivity)SettingsBaseActivity.this).updateMainActivityReloadTMSMap();
						}
						else
						{
							Intent intent = new Intent(SettingsBaseActivity.this, OnlineServicesActivity.class);
							startActivity(intent);
						}
					}
				});
			}
			else if (nameResStringId == R.string.settings_item_map_offline_map_data_manager_name)
			{
				// Manager rows only launch their own activities. Changes made there reach this
				// screen through the AppState flags read in updateMainActivityOfflineMap.
				Intent intent = new Intent(SettingsBaseActivity.this, OfflineMapsManagerActivity.class);
				startActivity(intent);
			}
			else if (nameResStringId == R.string.settings_item_map_offline_map_style_manager_name)
			{
				Intent intent = new Intent(SettingsBaseActivity.this, OfflineMapStyleManagerActivity.class);
				startActivity(intent);
			}
			else if (nameResStringId == R.string.settings_item_track_recording_profiles_name)
			{
				Intent intent = new Intent(SettingsBaseActivity.this, TrackRecordingProfilesActivity.class);
				startActivity(intent);
			}
			else if (nameResStringId == R.string.settings_item_track_recording_profile_name)
			{
				// Sorting happens before the index lookup, so selectedItem is the used profile's
				// position in the sorted list. If the used profile is not in the list, indexOf
				// gives -1.
				AppSettings.getInstance().sortTrackRecordingProfiles(this);

				final int selectedItem = AppSettings.getInstance().mTrackRecordingProfiles.indexOf(AppSettings.getInstance().getUsedTrackRecordingProfile());

				Dialog.showListOneRowDialog(this, getString(R.string.settings_item_track_recording_profile_name), AppSettings.getInstance().getTrackRecordingProfilesStrings(this), selectedItem,
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// which is used directly as an index into mTrackRecordingProfiles, so
							// the dialog's rows must follow that list's sorted order.
							AppSettings.getInstance().mTrackRecordingProfileId = AppSettings.getInstance().mTrackRecordingProfiles.get(which).mId;

							((MainApplication)getApplication()).getRxBus().post(new TrackRecordingCommandEvent.ReconnectLocationProviderService());
							((MainApplication)getApplication()).getRxBus().post(new TrackRecordingUpdateEvent.VoiceNotificationSettingsChanged());

							((SettingsActivity)SettingsBaseActivity.this).updateListItemSetting(adapter, position, R.string.settings_item_track_recording_profile_name);

							// The change is judged against the profile id captured in onCreate,
							// not the id before this dialog. Choosing a different profile and then
							// the original one leaves both flags set, because nothing here resets
							// them.
							if (getOriginalTrackRecordingProfileId(SettingsBaseActivity.this) != AppSettings.getInstance().mTrackRecordingProfileId)
							{
								// Setting mTrackRecordingProfileIdChanged also keeps later
								// updateMainActivityRedrawTracksBase calls from clearing
								// mRedrawRecordedTracks, since that method ORs this flag in.
								AppState.getInstance().mTrackRecordingProfileActivity.mTrackRecordingProfileIdChanged = true;
								AppState.getInstance().mMainActivity.mRedrawRecordedTracks = true;
							}
						}
					});
			}
			else if (nameResStringId == R.string.settings_item_track_recording_track_line_width_name)
			{
				// The dialog gets the rounded current width plus the bounds 3 and 26 as arguments.
				int width = Math.round(AppSettings.getInstance().mTrackRecordingTrackWidth);
				Dialog.showSeekBarDialog(this, getString(R.string.settings_item_track_recording_track_line_width_name), width, 3, 26, new SimpleCallbackParam<Integer>()
				{
					@Override
					public void call(Integer progress)
					{
						// The callback value is treated as an offset from the minimum of 3. For
						// example, progress 0 stores width 3 and progress 5 stores width 8.
						AppSettings.getInstance().mTrackRecordingTrackWidth = progress + 3;

						((SettingsActivity)SettingsBaseActivity.this).updateListItemSetting(adapter, position, R.string.settings_item_track_recording_track_line_width_name);

						updateMainActivityRedrawTracksBase();
					}
				});
			}
			else if (nameResStringId == R.string.settings_item_track_recording_track_colors_name)
			{
				Intent intent = new Intent(this, TrackColorsActivity.class);
				// The colours screen is told which track type to edit by passing the enum ordinal
				// as an int extra under this key.
				intent.putExtra("EXTRA_TRACK_COLOR_TYPE", TrackColorType.RECORDED_TRACK.ordinal());
				startActivity(intent);
			}
			else if (nameResStringId == R.string.settings_item_units_elevation_name)
			{
				// The preselected entry is the enum ordinal, so the entries in mElevationUnitsLong
				// must follow the ElevationUnits declaration order.
				final int selectedItem = AppSettings.getInstance().mElevationUnits.ordinal();
				Dialog.showListOneRowDialog(
					SettingsBaseActivity.this,
					getString(R.string.settings_item_units_elevation_name),
					Unit.getInstance().mElevationUnitsLong,
					selectedItem,
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// The index maps back through values(). Using an index outside the
							// enum's range throws ArrayIndexOutOfBoundsException.
							AppSettings.getInstance().mElevationUnits = ElevationUnits.values()[which];
							((SettingsActivity)SettingsBaseActivity.this).updateListItemSetting(adapter, position, R.string.settings_item_units_elevation_name);

							// Elevation units affect three things: the offline map reload
							// decision, recorded-track redraw and graph regeneration. All three
							// are recomputed after the units change.
							updateMainActivityOfflineMap();
							((SettingsActivity)SettingsBaseActivity.this).updateMainActivityRedrawTracks();
							((SettingsActivity)SettingsBaseActivity.this).updateMainActivityRegenerateGraphs();
						}
					});

				// This returns true the same as the shared return after the branches, because the
				// branch is handled.
				return true;
			}
			else
				return false;

			return true;
		}
	}

	/**
	 * Captures the settings the updateMainActivity methods compare against. Those methods read
	 * these fields, so they give correct results only after this has run.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		mOriginalOfflineMap = AppSettings.getInstance().mOfflineMap;
		mOriginalOfflineMapStyleId = AppSettings.getInstance().mOfflineMapStyleId;

		mOriginalTrackRecordingProfileId = AppSettings.getInstance().mTrackRecordingProfileId;
		mOriginalTrackRecordingTrackWidth = AppSettings.getInstance().mTrackRecordingTrackWidth;
		mOriginalTrackRecordingTrackOutline = AppSettings.getInstance().mTrackRecordingTrackOutline;
		mOriginalTrackRecordingTrackLineSegments = AppSettings.getInstance().mTrackRecordingTrackLineSegments;
		mOriginalTrackRecordingTrackLineData = AppSettings.getInstance().mTrackRecordingTrackLineData;
	}

	/**
	 * ORs the two manager-screen change flags with comparisons of offline mode, style id and
	 * elevation units against their opening values. The result overwrites the main activity's
	 * flag, so it can clear a reload set earlier when every value has returned to its original and
	 * no manager reported a change.
	 */
	public void updateMainActivityOfflineMap()
	{
		boolean reloadOfflineMap =
			AppState.getInstance().mOfflineMapsManagerActivity.mOfflineMapChanged
			|| AppState.getInstance().mOfflineMapStyleManagerActivity.mOfflineMapStyleChanged
			|| mOriginalOfflineMap != AppSettings.getInstance().mOfflineMap
			|| mOriginalOfflineMapStyleId != AppSettings.getInstance().mOfflineMapStyleId
			|| ((SettingsActivity)SettingsBaseActivity.this).mOriginalElevationUnits != AppSettings.getInstance().mElevationUnits;

		AppState.getInstance().mMainActivity.mReloadOfflineMap = reloadOfflineMap;
	}

	/**
	 * ORs profile and colour change flags from AppState with comparisons of the recorded-track
	 * line settings against the onCreate snapshot. Changes to track line data, its gradient mode
	 * or its bounds count only while recorded tracks draw line data. A unit change counts only for
	 * the data type in use: with line data on speed, a speed unit change forces a redraw but an
	 * elevation unit change does not, through this clause.
	 */
	public void updateMainActivityRedrawTracksBase()
	{
		// line data values: 0 elevation, 1 speed, 2 elevation change, 7 temperature
		boolean redrawRecordedTracks =
			AppState.getInstance().mTrackRecordingProfileActivity.mTrackRecordingProfileIdChanged
			|| AppState.getInstance().mTrackRecordingProfileActivity.mTrackRecordingProfileColorChanged
			|| AppState.getInstance().mTrackColorsActivity.mRecordedTrackColorsChanged
			|| mOriginalTrackRecordingTrackWidth != AppSettings.getInstance().mTrackRecordingTrackWidth
			|| mOriginalTrackRecordingTrackOutline != AppSettings.getInstance().mTrackRecordingTrackOutline
			|| mOriginalTrackRecordingTrackLineSegments != AppSettings.getInstance().mTrackRecordingTrackLineSegments
			|| mOriginalTrackRecordingTrackLineData != AppSettings.getInstance().mTrackRecordingTrackLineData

			|| ((((SettingsActivity)SettingsBaseActivity.this).mOriginalTrackLineData != AppSettings.getInstance().mTrackLineData && AppSettings.getInstance().mTrackRecordingTrackLineData)
				|| (((SettingsActivity)SettingsBaseActivity.this).mOriginalTrackLineDataGradientMode != AppSettings.getInstance().mTrackLineDataGradientMode && AppSettings.getInstance().mTrackRecordingTrackLineData)
				|| (((SettingsActivity)SettingsBaseActivity.this).mOriginalTrackLineDataGradientModeMinValue != AppSettings.getInstance().mTrackLineDataGradientModeMinValue && AppSettings.getInstance().mTrackRecordingTrackLineData)
				|| (((SettingsActivity)SettingsBaseActivity.this).mOriginalTrackLineDataGradientModeMaxValue != AppSettings.getInstance().mTrackLineDataGradientModeMaxValue && AppSettings.getInstance().mTrackRecordingTrackLineData)
				|| (AppSettings.getInstance().mTrackLineData == Track.DATA_ELEVATION && ((SettingsActivity)SettingsBaseActivity.this).mOriginalElevationUnits != AppSettings.getInstance().mElevationUnits)
				|| (AppSettings.getInstance().mTrackLineData == Track.DATA_SPEED && ((SettingsActivity)SettingsBaseActivity.this).mOriginalSpeedUnits != AppSettings.getInstance().mSpeedUnits)
				|| (AppSettings.getInstance().mTrackLineData == Track.DATA_ELEVATION_CHANGE && ((SettingsActivity)SettingsBaseActivity.this).mOriginalElevationChangeUnits != AppSettings.getInstance().mElevationChangeUnits)
				|| (AppSettings.getInstance().mTrackLineData == Track.DATA_TEMPERATURE && ((SettingsActivity)SettingsBaseActivity.this).mOriginalTemperatureUnits != AppSettings.getInstance().mTemperatureUnits));

		// Overwrites rather than ORs, so returning every value to its original clears the flag
		// again, unless an AppState change flag is still set.
		AppState.getInstance().mMainActivity.mRedrawRecordedTracks = redrawRecordedTracks;
	}

	// Getters and Setters

	public static int getOriginalTrackRecordingProfileId(SettingsBaseActivity activity)
	{
		// Static accessor for the profile id captured in onCreate. The anonymous dialog listener
		// uses it with the enclosing activity passed in.
		return activity.mOriginalTrackRecordingProfileId;
	}
}
