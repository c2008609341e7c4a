/*
 * Represents one row of a settings list: it holds a title, a styled description, an optional
 * on/off switch and the layout to inflate, and binds them into a possibly recycled row view.
 * Whether the switch shows as on, and whether the row is enabled, is read live from the shared
 * AppSettings singleton (and, for the scale bar, from AppState). The lookup matches on the string
 * resource id the row was built with, and the base class is asked first. Rows sort
 * case-insensitively by title. Nothing is cached, so binding the row again after a setting changes
 * shows the new state.
 */
package com.velsarel.android.app.gpxviewer.model;

import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.enumeration.ListItemType;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.AppState;

import java.util.Locale;

/**
 * Subclasses either reuse getView's switch handling or replace it with their own binding. Each
 * inherits the title and description fields and the id-driven isChecked and isEnabled.
 */
public class ListItemSetting extends ListItemSettingBase implements Comparable<ListItemSetting>, ListItem {

    /**
     * Shown as the row title and used as the only key in compareTo, so it must be non-null for any
     * row that gets sorted.
     */
    protected String mName;
    /**
     * Kept as a SpannableString so callers can pass styled text; the String constructors wrap
     * plain text into one.
     */
    protected SpannableString mDescription;
    /**
     * When false, getView removes the switch from the row entirely rather than showing it
     * unchecked.
     */
    protected boolean mWithSwitchButton;
    /**
     * The layout inflated for this row. getView re-inflates it whenever the view it is given lacks
     * textViewTitle, textViewDescription or switchButton.
     */
    protected int mLayoutResId;


    /**
     * Uses the standard settings row layout.
     */
    public ListItemSetting(String name, SpannableString description, int nameResId, boolean withSwitchButton) {
        this(name, description, nameResId, withSwitchButton, R.layout.row_settings_list_item);
    }

    /**
     * Every other constructor ends here. nameResId is stored in the base class field that drives
     * isChecked and isEnabled.
     */
    public ListItemSetting(String name, SpannableString description, int nameResId, boolean withSwitchButton,
                           int layoutResId) {
        mName = name;
        mDescription = description;
        mNameResId = nameResId;
        mWithSwitchButton = withSwitchButton;
        mLayoutResId = layoutResId;
    }

    public ListItemSetting(String name, String description, int nameResId, boolean withSwitchButton) {
        this(name, description, nameResId, withSwitchButton, R.layout.row_settings_list_item);
    }

    /**
     * Wraps the plain description so the rest of the class only deals with SpannableString.
     */
    public ListItemSetting(String name, String description, int nameResId, boolean withSwitchButton, int layoutResId) {
        this(name, new SpannableString(description), nameResId, withSwitchButton, layoutResId);
    }


    /**
     * Orders by title lower-cased in AppSettings.LOCALE. For example, "Zoom" against "alpha"
     * compares "zoom" with "alpha" and sorts after it. A null title on this item throws
     * IllegalArgumentException, and the other item's title must also be non-null.
     */
    @Override
    public int compareTo(ListItemSetting other) {

        if (mName != null) {
            Locale locale = AppSettings.LOCALE;
            return mName.toLowerCase(locale).compareTo(other.getName().toLowerCase(locale));
        } else {
            throw new IllegalArgumentException();
        }
    }

    public SpannableString getDescription() {
        return mDescription;
    }

    @Override
    public String getName() {
        return mName;
    }

    public int getNameResId() {
        return mNameResId;
    }

    /**
     * Reuses convertView only when it already holds the title, description and switch views. Rows
     * from this class and its subclasses report the same view type, so a recycled row may carry
     * another subclass's layout (such as the colour row). In that case a fresh row is inflated.
     */
    @Override
    public View getView(LayoutInflater inflater, View convertView) {

        if (convertView == null) {
            convertView = inflater.inflate(mLayoutResId, null);
        }

        TextView textViewName = convertView.findViewById(R.id.textViewTitle);
        TextView textViewDescription = convertView.findViewById(R.id.textViewDescription);
        SwitchCompat switchButton = convertView.findViewById(R.id.switchButton);

        if (textViewName == null || textViewDescription == null || switchButton == null) {
            // recycled view has a different layout, inflate a new one
            convertView = inflater.inflate(mLayoutResId, null);
            textViewName = convertView.findViewById(R.id.textViewTitle);
            textViewDescription = convertView.findViewById(R.id.textViewDescription);
            switchButton = convertView.findViewById(R.id.switchButton);
        }

        // Each view is null-checked because a layout missing one of these ids still reaches this
        // point after re-inflation.
        if (textViewName != null) textViewName.setText(mName);
        if (textViewDescription != null) textViewDescription.setText(mDescription);
        // The switch state comes from isChecked on every bind, so it stays in step with
        // AppSettings without any cached copy.
        if (switchButton != null) {
            if (!mWithSwitchButton) {
                switchButton.setVisibility(View.GONE);
            } else {
                // Visibility is set back explicitly because a recycled row may have had its switch
                // hidden by a row without one.
                switchButton.setVisibility(View.VISIBLE);
                switchButton.setChecked(isChecked());
            }
        }

        return convertView;
    }

    /**
     * All the shown setting row classes report LIST_ITEM, so the adapter pools their rows
     * together. That pooling is why getView inspects a recycled row's contents before reusing it.
     */
    @Override
    public int getViewType() {
        return ListItemType.LIST_ITEM.ordinal();
    }

    public boolean getWithSwitchButton() {
        return mWithSwitchButton;
    }

    /**
     * Asks the base class first, which covers the track recording ids and the air-pressure
     * elevation id. Only when it answers false is this class's own table consulted. An id matched
     * nowhere yields false, so unknown ids read as unchecked.
     */
    @Override
    public boolean isChecked() {

        boolean checked = super.isChecked();
        if (!checked) {

            if (mNameResId == R.string.settings_item_track_route_move_to_track_route_name) {
                checked = AppSettings.getInstance().mMoveToTrack;
            } else if (mNameResId == R.string.settings_item_track_route_show_icons_name) {
                checked = AppSettings.getInstance().mShowMarkers;
            } else if (mNameResId == R.string.settings_item_track_route_show_base_icons_name) {
                checked = AppSettings.getInstance().mShowBaseMarkers;
            } else if (mNameResId == R.string.settings_item_track_route_show_track_route_preview_name) {
                checked = AppSettings.getInstance().mShowTrackPreview;
            } else if (mNameResId == R.string.settings_item_track_route_show_direction_icons_name) {
                checked = AppSettings.getInstance().mShowDirectionMarkers;
            } else if (mNameResId == R.string.settings_item_track_route_show_distance_icons_name) {
                checked = AppSettings.getInstance().mShowDistanceMarkers;
            } else if (mNameResId == R.string.settings_item_track_route_resolve_overlapping_waypoints_name) {
                checked = AppSettings.getInstance().mTrackResolveOverlappingWaypoints;
            } else if (mNameResId == R.string.settings_item_track_route_show_track_route_graph_name) {
                checked = AppSettings.getInstance().mShowTrackGraph;
            } else if (mNameResId == R.string.settings_item_track_route_speed_in_graph_name) {
                checked = AppSettings.getInstance().mSpeedInGraph;
            } else if (mNameResId == R.string.settings_item_track_route_outline_name) {
                checked = AppSettings.getInstance().mTrackOutline;
            } else if (mNameResId == R.string.settings_item_track_route_custom_color_name) {
                checked = AppSettings.getInstance().mTrackCustomColor;
            } else if (mNameResId == R.string.settings_item_track_route_line_segments_name) {
                checked = AppSettings.getInstance().mTrackLineSegments;
            } else if (mNameResId == R.string.settings_item_waypoint_show_waypoint_icon_name) {
                checked = AppSettings.getInstance().mWaypointShowWaypointPreview;
            } else if (mNameResId == R.string.settings_item_waypoint_transparent_icons_name) {
                checked = AppSettings.getInstance().mTransparentMarkers;
            } else if (mNameResId == R.string.settings_item_waypoint_show_waypoint_names_name) {
                checked = AppSettings.getInstance().mShowWaypointNames;
            } else if (mNameResId == R.string.settings_item_user_interface_keep_screen_on_name) {
                checked = AppSettings.getInstance().mKeepScreenOn;
            } else if (mNameResId == R.string.settings_item_user_interface_disable_screen_lock_name) {
                checked = AppSettings.getInstance().mDisableScreenLock;
            } else if (mNameResId == R.string.settings_item_user_interface_move_to_tracks_routes_waypoints_startup_name) {
                checked = AppSettings.getInstance().mMoveToTracksWaypointsOnStartup;
            } else if (mNameResId == R.string.settings_item_user_interface_show_close_confirmation_name) {
                checked = AppSettings.getInstance().mShowCloseConfirmation;
            } else if (mNameResId == R.string.settings_item_user_interface_show_in_fullscreen_name) {
                checked = AppSettings.getInstance().mShowInFullscreen;
            } else if (mNameResId == R.string.settings_item_user_interface_show_toolbar_name) {
                checked = AppSettings.getInstance().mShowToolbar;
            } else if (mNameResId == R.string.settings_item_user_interface_show_track_route_name_name) {
                checked = AppSettings.getInstance().mShowTrackName;
            } else if (mNameResId == R.string.settings_item_file_browser_external_file_browser_name) {
                checked = AppSettings.getInstance().mFileBrowserUseExternalBrowser;
            } else if (mNameResId == R.string.settings_item_file_browser_reopen_last_files_name) {
                checked = AppSettings.getInstance().mLoadLastOpenedFiles;
            } else if (mNameResId == R.string.settings_item_file_browser_recursive_counting_name) {
                checked = AppSettings.getInstance().mRecursiveCounting;
            } else if (mNameResId == R.string.settings_item_file_browser_open_last_directory_name) {
                checked = AppSettings.getInstance().mOpenLastDirectory;
            } else if (mNameResId == R.string.settings_item_file_browser_show_selected_files_count_name) {
                checked = AppSettings.getInstance().mShowSelectedFilesCount;
            } else if (mNameResId == R.string.settings_item_user_interface_show_online_map_bigger_location_icon_name) {
                checked = AppSettings.getInstance().mShowOnlineMapBiggerLocationIcon;
            } else if (mNameResId == R.string.settings_item_user_interface_show_coordinates_name) {
                checked = AppSettings.getInstance().mShowCoordinates;
            } else if (mNameResId == R.string.settings_item_user_interface_show_crosshairs_name) {
                checked = AppSettings.getInstance().mShowCrosshairs;
            } else if (mNameResId == R.string.settings_item_user_interface_show_scale_bar_name) {
                // The scale bar reads as on only if the settings screen held in AppState can show
                // one and the user has enabled it. AppState's mSettingsActivity is dereferenced
                // here, so it must be set whenever this row is bound.
                checked = AppState.getInstance().mSettingsActivity.mCanShowScaleBar &&
                        AppSettings.getInstance().mShowScaleBar;
            } else if (mNameResId == R.string.settings_item_user_interface_show_follow_gps_button_name) {
                checked = AppSettings.getInstance().mShowFollowGPSButton;
            } else if (mNameResId == R.string.settings_item_user_interface_volume_buttons_as_zoom_name) {
                checked = AppSettings.getInstance().mVolumeButtonsAsZoom;
            } else if (mNameResId == R.string.settings_item_units_hour_24_format_name) {
                checked = AppSettings.getInstance().mHour24Format;
            } else if (mNameResId == R.string.settings_item_gps_waypoint_notification_name) {
                checked = AppSettings.getInstance().mWaypointNotification;
            } else if (mNameResId == R.string.settings_item_gps_waypoint_notification_auto_hide_name) {
                checked = AppSettings.getInstance().mWaypointNotificationAutoHide;
            } else if (mNameResId == R.string.settings_item_gps_rotate_map_according_to_gps_name) {
                checked = AppSettings.getInstance().mRotateCameraAccordingToGPS;
            } else if (mNameResId == R.string.settings_item_gps_move_map_when_following_gps_name) {
                checked = AppSettings.getInstance().mMovePositionDownWhenFollowingGPS;
            } else if (mNameResId == R.string.settings_item_gps_show_off_track_warning_name) {
                checked = AppSettings.getInstance().mShowOffTrackWarning;
            } else if (mNameResId == R.string.settings_item_images_show_panoramio_photos_name) {
                checked = AppSettings.getInstance().mShowPanoramioPhotos;
            } else if (mNameResId == R.string.settings_item_images_always_download_images_name) {
                checked = AppSettings.getInstance().mAlwaysDownloadImages;
            } else if (mNameResId == R.string.settings_item_miscellaneous_enable_fabric_crashlytics_name) {
                checked = AppSettings.getInstance().mEnableCrashlytics;
            } else if (mNameResId == R.string.settings_item_miscellaneous_enable_google_analytics_name) {
                checked = AppSettings.getInstance().mEnableGoogleAnalytics;
            }
        }

        return checked;
    }

    /**
     * Starts from the base result, so a row the base disables stays disabled. Otherwise, dependent
     * rows follow the switch they depend on: for example, the distance-icon spacing row is enabled
     * only while distance icons are shown. Unlisted ids stay enabled.
     */
    @Override
    public boolean isEnabled() {

        boolean enabled = super.isEnabled();
        if (enabled) {
            if (mNameResId == R.string.settings_item_user_interface_show_scale_bar_name) {
                enabled = AppState.getInstance().mSettingsActivity.mCanShowScaleBar;
            } else if (mNameResId == R.string.settings_item_track_route_distance_icons_distance_name) {
                enabled = AppSettings.getInstance().mShowDistanceMarkers;
            } else if (mNameResId == R.string.settings_item_track_route_speed_in_graph_name) {
                enabled = AppSettings.getInstance().mShowTrackGraph;
            } else if (mNameResId == R.string.settings_item_track_route_line_data_name) {
                // Inverted dependency: line data can only be changed while line segments are off,
                // so with mTrackLineSegments true this row is disabled.
                enabled = !AppSettings.getInstance().mTrackLineSegments;
            } else if (mNameResId == R.string.settings_item_gps_waypoint_notification_auto_hide_name) {
                // This and the next two waypoint notification sub-options all follow the main
                // waypoint notification switch.
                enabled = AppSettings.getInstance().mWaypointNotification;
            } else if (mNameResId == R.string.settings_item_gps_waypoint_notification_distance_name) {
                enabled = AppSettings.getInstance().mWaypointNotification;
            } else if (mNameResId == R.string.settings_item_gps_waypoint_notification_voice_notification_name) {
                enabled = AppSettings.getInstance().mWaypointNotification;
            } else if (mNameResId == R.string.settings_item_gps_off_track_warning_distance_name) {
                enabled = AppSettings.getInstance().mShowOffTrackWarning;
            } else if (mNameResId == R.string.settings_item_gps_off_track_warning_voice_notification_name) {
                enabled = AppSettings.getInstance().mShowOffTrackWarning;
            }
        }

        return enabled;
    }
}
