/*
 * Builds one settings-list row bound to a single track recording profile by its id. It answers
 * whether the row is enabled and whether its switch is checked by reading that profile's flags
 * from the AppSettings singleton on every call, so the row always reflects the current settings.
 * Which flag is read depends on the row's name resource id. Rows that depend on another setting
 * are enabled only while their parent flag is on. Switch rows report their flag as the checked
 * state. All four constructors funnel into the one taking a SpannableString and a layout id.
 */
package com.velsarel.android.app.gpxviewer.model;

import android.text.SpannableString;

import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;

public class ListItemSettingTrackRecordingProfile extends ListItemSetting {

    /**
     * Only the id is kept, not the profile object, so each query looks the profile up again and
     * sees later changes to it.
     */
    private int mTrackRecordingProfileId;

    public ListItemSettingTrackRecordingProfile(final String name, final SpannableString description, final int nameResId,
                                                final boolean withSwitchButton, final int trackRecordingProfileId) {
        // Uses the default settings row layout.
        this(name, new SpannableString(description), nameResId, withSwitchButton, R.layout.row_settings_list_item,
                trackRecordingProfileId);
    }

    public ListItemSettingTrackRecordingProfile(final String name, final SpannableString description, final int nameResId,
                                        final boolean withSwitchButton, final int layoutResId, final int trackRecordingProfileId) {
        super(name, description, nameResId, withSwitchButton, layoutResId);
        this.mTrackRecordingProfileId = trackRecordingProfileId;
    }

    public ListItemSettingTrackRecordingProfile(final String name, final String description, final int nameResId,
                                                final boolean withSwitchButton, final int trackRecordingProfileId) {
        // String descriptions are wrapped in a SpannableString by the constructor this delegates
        // to, and the default settings row layout is used.
        this(name, description, nameResId, withSwitchButton, R.layout.row_settings_list_item, trackRecordingProfileId);
    }

    public ListItemSettingTrackRecordingProfile(final String name, final String description, final int nameResId,
                                        final boolean withSwitchButton, final int layoutResId, final int trackRecordingProfileId) {
        this(name, new SpannableString(description), nameResId, withSwitchButton, layoutResId, trackRecordingProfileId);
    }

    @Override
    public boolean isEnabled() {
        // Only dependent rows are checked here. For example, the speed threshold row of a profile
        // whose mRecordOnlyWhenMoving is false returns false and is shown disabled. It turns back
        // on as soon as that flag is set, because nothing is cached.
        if (mNameResId == R.string.track_recording_profile_item_speed_threshold_name) {
            if (!AppSettings.getInstance().getTrackRecordingProfileById(mTrackRecordingProfileId).mRecordOnlyWhenMoving) {
                return false;
            }
        } else if (mNameResId == R.string.track_recording_profile_item_kalman_filter_location_provider_name) {
            if (!AppSettings.getInstance().getTrackRecordingProfileById(mTrackRecordingProfileId).mKalmanFilter) {
                return false;
            }
        } else if (mNameResId == R.string.track_recording_profile_item_custom_color_name) {
            if (!AppSettings.getInstance().getTrackRecordingProfileById(mTrackRecordingProfileId).mCustomColor) {
                return false;
            }
        } else if (mNameResId == R.string.track_recording_profile_item_auto_export_to_default_dir_file_type_name) {
            if (!AppSettings.getInstance().getTrackRecordingProfileById(mTrackRecordingProfileId).mAutoExportToDefaultDirectory) {
                return false;
            }
        }

        // Any row not named above is always enabled, including the parent switch rows themselves.
        return true;
    }

    @Override
    public boolean isChecked() {
        // Maps each switch row to the profile flag it toggles. For example, the Kalman filter
        // switch reads mKalmanFilter, which is the same flag that enables the Kalman filter
        // location provider row in isEnabled.
        if (mNameResId == R.string.track_recording_profile_item_keep_gps_on_name) {
            return AppSettings.getInstance().getTrackRecordingProfileById(mTrackRecordingProfileId).mKeepGPSOn;
        } else if (mNameResId == R.string.track_recording_profile_item_record_only_when_moving_name) {
            return AppSettings.getInstance().getTrackRecordingProfileById(mTrackRecordingProfileId).mRecordOnlyWhenMoving;
        } else if (mNameResId == R.string.track_recording_profile_item_count_steps_name) {
            return AppSettings.getInstance().getTrackRecordingProfileById(mTrackRecordingProfileId).mCountSteps;
        } else if (mNameResId == R.string.track_recording_profile_item_add_segment_when_lost_signal_name) {
            return AppSettings.getInstance().getTrackRecordingProfileById(mTrackRecordingProfileId).mAddSegmentWhenLostSignal;
        } else if (mNameResId == R.string.track_recording_profile_item_kalman_filter_name) {
            return AppSettings.getInstance().getTrackRecordingProfileById(mTrackRecordingProfileId).mKalmanFilter;
        } else if (mNameResId == R.string.track_recording_profile_item_use_custom_color_name) {
            return AppSettings.getInstance().getTrackRecordingProfileById(mTrackRecordingProfileId).mCustomColor;
        } else if (mNameResId == R.string.track_recording_profile_item_auto_export_set_default_track_name_name) {
            return AppSettings.getInstance().getTrackRecordingProfileById(mTrackRecordingProfileId).mAutoExportSetDefaultTrackName;
        } else if (mNameResId == R.string.track_recording_profile_item_auto_export_to_default_dir_name) {
            return AppSettings.getInstance().getTrackRecordingProfileById(mTrackRecordingProfileId).mAutoExportToDefaultDirectory;
        }
        // Rows with no matching flag, such as rows without a switch, report unchecked.
        return false;
    }

}
