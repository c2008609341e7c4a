/*
 * Supplies the state lookup shared by every settings row. mNameResId, the string resource id a row
 * was built with, selects which AppSettings flag gives the row's checked state and whether the row
 * is enabled. This class handles the track recording rows and the elevation-from-air-pressure row.
 * ListItemSetting calls these methods first and falls back to its own table only when isChecked
 * returns false. Values are read from the AppSettings singleton on every call and never cached.
 */
package com.velsarel.android.app.gpxviewer.model;

import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;

/**
 * Has no constructor of its own; subclasses assign mNameResId.
 */
public class ListItemSettingBase {

    /**
     * Compared by value against R.string ids. Zero, or any id no branch matches, gives unchecked
     * and enabled.
     */
    protected int mNameResId;

    /**
     * Returns false for any id outside the chained branches. Each id appears in only one branch,
     * so the order of the checks does not change the result.
     */
    public boolean isChecked() {

        boolean checked = false;
        if (mNameResId == R.string.settings_item_track_recording_show_dialog_if_recorded_tracks_name) {
            checked = AppSettings.getInstance().mTrackRecordingShowDialogIfRecordedTracksBeforeStart;
        }
        // Show dialog to select tracking profile
        else if (mNameResId == R.string.settings_item_track_recording_select_profile_before_start_name) {
            checked = AppSettings.getInstance().mTrackRecordingShowProfileSelectionBeforeStart;
        }
        // Show options to add links
        else if (mNameResId == R.string.settings_item_track_recording_show_options_to_add_links_name) {
            checked = AppSettings.getInstance().mTrackRecordingShowOptionsToAddLinks;
        }
        // Show the notification stats
        else if (mNameResId == R.string.settings_item_track_recording_show_notification_stats_name) {
            checked = AppSettings.getInstance().mTrackRecordingShowNotificationStats;
        }
        // Show the notification buttons
        else if (mNameResId == R.string.settings_item_track_recording_show_notification_buttons_name) {
            checked = AppSettings.getInstance().mTrackRecordingShowNotificationButtons;
        }
        // Show dialog to continue the last track recording
        else if (mNameResId == R.string.settings_item_track_recording_show_continue_track_recording_name) {
            checked = AppSettings.getInstance().mTrackRecordingShowContinueRecordingBeforeStart;
        }
        // Show stop confirmation dialog
        else if (mNameResId == R.string.settings_item_track_recording_show_stop_confirmation_name) {
            checked = AppSettings.getInstance().mTrackRecordingShowStopConfirmation;
        }
        // Show open after export dialog
        else if (mNameResId == R.string.settings_item_track_recording_show_open_after_export_name) {
            checked = AppSettings.getInstance().mTrackRecordingShowOpenAfterExportQuestion;
        }
        // Track outline
        else if (mNameResId == R.string.settings_item_track_recording_track_outline_name) {
            checked = AppSettings.getInstance().mTrackRecordingTrackOutline;
        }
        // Track line segments
        else if (mNameResId == R.string.settings_item_track_recording_track_line_segments_name) {
            checked = AppSettings.getInstance().mTrackRecordingTrackLineSegments;
        }
        // Track line data
        else if (mNameResId == R.string.settings_item_track_recording_track_line_data_name) {
            checked = AppSettings.getInstance().mTrackRecordingTrackLineData;
        }
        // Automatically export tracks
        else if (mNameResId == R.string.settings_item_track_recording_automatically_export_tracks_name) {
            checked = AppSettings.getInstance().mTrackRecordingAutomaticallyExportTracks;
        }
        // Automatically delete tracks after export
        else if (mNameResId == R.string.settings_item_track_recording_automatically_delete_tracks_after_export_name) {
            checked = AppSettings.getInstance().mTrackRecordingAutomaticallyDeleteTracksAfterExport;
        }
        // Compute elevation from air pressure
        else if (mNameResId == R.string.settings_item_gps_elevation_from_air_pressure_name) {
            checked = AppSettings.getInstance().mGPSElevationFromAirPressure;
        }

        return checked;
    }

    /**
     * Only the recording line-data row can be disabled here. Every other id is enabled by default,
     * which subclasses that call super build on.
     */
    public boolean isEnabled() {

        boolean enabled = true;
        if (mNameResId == R.string.settings_item_track_recording_track_line_data_name) {
            // Both conditions must hold. With recording line segments on, or with mTrackLineData
            // equal to -1, the row is disabled; with segments off and mTrackLineData at, say, 2,
            // it is enabled.
            enabled = !AppSettings.getInstance().mTrackRecordingTrackLineSegments &&
                      AppSettings.getInstance().mTrackLineData != -1;
        }

        return enabled;
    }

}
