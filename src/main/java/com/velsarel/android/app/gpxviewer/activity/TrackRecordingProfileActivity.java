/*
 * Presents one track recording profile as a list of editable settings and writes each change
 * straight into that profile object. onCreate looks the profile up by the ID in the launching
 * intent, and fill turns it into rows through getListItems, which calls getListItemHeader and
 * getListItemSetting. A row tap either flips a switch or opens a dialog. The dialog callback
 * stores the new value in the profile and rebuilds that one row through updateListItemSetting.
 * When the edited profile is the active one, changes that affect location sampling post a
 * reconnect command on the application bus. onPause persists app state and settings, and the
 * options menu can make this profile the active one.
 */
package com.velsarel.android.app.gpxviewer.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.velsarel.android.app.gpxviewer.MainApplication;
import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.adapter.ListItemArrayAdapter;
import com.velsarel.android.app.gpxviewer.callback.SimpleCallback;
import com.velsarel.android.app.gpxviewer.callback.SimpleCallbackParam;
import com.velsarel.android.app.gpxviewer.dialog.ColorPickerDialog;
import com.velsarel.android.app.gpxviewer.enumeration.AppTheme;
import com.velsarel.android.app.gpxviewer.enumeration.ExportTracksFileType;
import com.velsarel.android.app.gpxviewer.enumeration.FileBrowserFilterType;
import com.velsarel.android.app.gpxviewer.enumeration.KalmanFilterLocationProvider;
import com.velsarel.android.app.gpxviewer.enumeration.TrackRecordingBatteryConsumption;
import com.velsarel.android.app.gpxviewer.event.TrackRecordingCommandEvent;
import com.velsarel.android.app.gpxviewer.event.TrackRecordingUpdateEvent;
import com.velsarel.android.app.gpxviewer.fragment.FileBrowserBaseFragment;
import com.velsarel.android.app.gpxviewer.fragment.FileBrowserFragment;
import com.velsarel.android.app.gpxviewer.model.ListItem;
import com.velsarel.android.app.gpxviewer.model.ListItemHeader;
import com.velsarel.android.app.gpxviewer.model.ListItemSetting;
import com.velsarel.android.app.gpxviewer.model.ListItemSettingTrackRecordingProfile;
import com.velsarel.android.app.gpxviewer.model.ListItemSettingTrackRecordingProfileColor;
import com.velsarel.android.app.gpxviewer.model.TrackRecordingProfile;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.AppState;
import com.velsarel.android.app.gpxviewer.preference.Unit;
import com.velsarel.android.app.gpxviewer.util.Dialog;
import com.velsarel.android.app.gpxviewer.util.DialogBase;
import com.velsarel.android.app.gpxviewer.util.Text;
import com.velsarel.android.app.gpxviewer.util.Util;
import com.velsarel.android.app.gpxviewer.wrapper.TTSWrapper;

import java.util.ArrayList;

/**
 * Activity for configuring of track recording profiles.
 */
public class TrackRecordingProfileActivity extends AppCompatActivity implements FileBrowserBaseFragment.OnCompleteListener {
    /**
     * Extra name that specifies track recording profile ID.
     */
    public static final String EXTRA_TRACK_RECORDING_PROFILE_ID = "EXTRA_TRACK_RECORDING_PROFILE_ID";

    /**
     * Value of the ARG_DIRECTORY argument of the file browser fragment that specifies that
     * it browses for track recording profile export directory. See {@link FileBrowserBaseFragment}.
     */
    public static final String VALUE_ARG_TRACK_RECORDING_PROFILE_DIRECTORY_EXPORT_DIRECTORY = "VALUE_ARG_TRACK_RECORDING_PROFILE_DIRECTORY_EXPORT_DIRECTORY";

    private Toolbar mToolbarActionbar = null;

    /**
     * List view that shows the rows and the adapter that holds them. The adapter is only created
     * by fill, so it stays null when no profile was found.
     */
    private ListView mListView = null;
    private ListItemArrayAdapter mAdapter = null;

    /**
     * Profile being edited, taken from AppSettings in onCreate. It stays null when the intent
     * carries no profile ID extra, and every handler checks it before writing to it.
     */
    private TrackRecordingProfile mTrackRecordingProfile = null;
    /**
     * Active profile ID from AppSettings, captured at the end of onCreate. The "use this profile"
     * menu action compares against it to decide whether the main screen must redraw recorded
     * tracks.
     */
    private int mOriginalTrackRecordingProfileId;

    /**
     * Fills the list view with the content generated from the current track recording profile.
     */
    private void fill() {
        // Without a profile there is nothing to show, so no adapter is attached and the list stays
        // empty.
        if (mTrackRecordingProfile != null) {
            // Rebuilds the whole adapter from scratch. Later single-row changes go through
            // updateListItemSetting instead, which keeps the list in place.
            mAdapter = new ListItemArrayAdapter(this, getListItems());
            mListView.setAdapter(mAdapter);
        }
    }

    /**
     * Generates and returns a list item header for the specified name resource.
     *
     * @param nameResId The resource identification of the string resource to get the name
     *                  from. This value is also used as the identification for the new list
     *                  item header.
     */
    private ListItemHeader getListItemHeader(int nameResId) {
        // Stays null if nameResId matches none of the four known headers, so the caller would add
        // a null entry.
        ListItemHeader listItem = null;

        if (nameResId == R.string.track_recording_profile_header_main) {
            // Each header reuses its string resource ID as its item ID and shares the settings
            // header row layout. The four branches differ only in that resource ID.
            listItem = new ListItemHeader(getString(R.string.track_recording_profile_header_main), R.string.track_recording_profile_header_main, R.layout.row_settings_list_header);
        } else if (nameResId == R.string.track_recording_profile_header_filtering) {
            listItem = new ListItemHeader(getString(R.string.track_recording_profile_header_filtering), R.string.track_recording_profile_header_filtering, R.layout.row_settings_list_header);
        } else if (nameResId == R.string.track_recording_profile_header_color) {
            listItem = new ListItemHeader(getString(R.string.track_recording_profile_header_color), R.string.track_recording_profile_header_color, R.layout.row_settings_list_header);
        } else if (nameResId == R.string.track_recording_profile_header_export_options) {
            listItem = new ListItemHeader(getString(R.string.track_recording_profile_header_export_options), R.string.track_recording_profile_header_export_options, R.layout.row_settings_list_header);
        }

        return listItem;
    }

    /**
     * Generates and returns a list item setting for the specified name resource.
     *
     * @param nameResId The resource identification of the string resource to get the name
     *                  from. This value is also used as the identification for
     *                  the new list item setting.
     */
    private ListItemSettingTrackRecordingProfile getListItemSetting(int nameResId) {
        // Returned unchanged, as null, when there is no profile or nameResId matches no known
        // setting.
        ListItemSettingTrackRecordingProfile listItem = null;

        if (mTrackRecordingProfile != null) {
            // Each branch builds a fresh row from the profile's current values. The fourth
            // constructor argument marks rows drawn with a switch: true for boolean options, false
            // for rows that open a dialog. The click listener reads that flag through
            // getWithSwitchButton to pick its branch.
            if (nameResId == R.string.track_recording_profile_item_name_name) {
                String name = getString(R.string.track_recording_profile_item_name_name);
                SpannableString description = Text.formatSelectableSettingDesc(this, R.string.track_recording_profile_item_name_desc, mTrackRecordingProfile.getName(this));

                listItem = new ListItemSettingTrackRecordingProfile(name, description, R.string.track_recording_profile_item_name_name, false, mTrackRecordingProfile.mId);
            } else if (nameResId == R.string.track_recording_profile_item_distance_interval_name) {
                String name = getString(R.string.track_recording_profile_item_distance_interval_name);
                // The distance interval is stored in meters and converted to the user's current
                // distance units before formatting, with a factor of 1f. The same conversion is
                // applied to the required accuracy.
                SpannableString description = Text.formatSelectableSettingDesc(this, R.string.track_recording_profile_item_distance_interval_desc, String.valueOf(Unit.formatDistance(Unit.convertMetersToCurrentDistanceUnits(mTrackRecordingProfile.mDistanceInterval, 1f), 1d, true, true)));

                listItem = new ListItemSettingTrackRecordingProfile(name, description, R.string.track_recording_profile_item_distance_interval_name, false, mTrackRecordingProfile.mId);
            } else if (nameResId == R.string.track_recording_profile_item_time_interval_name) {
                String name = getString(R.string.track_recording_profile_item_time_interval_name);
                // The time interval is stored in milliseconds and shown in whole seconds by
                // integer division. For example, 30000 ms shows as "30 s" and 1500 ms as "1 s".
                SpannableString description = Text.formatSelectableSettingDesc(this, R.string.track_recording_profile_item_time_interval_desc, String.format(AppSettings.getInstance().getLocale(), "%d s", mTrackRecordingProfile.mTimeInterval / 1000));

                listItem = new ListItemSettingTrackRecordingProfile(name, description, R.string.track_recording_profile_item_time_interval_name, false, mTrackRecordingProfile.mId);
            } else if (nameResId == R.string.track_recording_profile_item_required_accuracy_name) {
                String name = getString(R.string.track_recording_profile_item_required_accuracy_name);
                SpannableString description = Text.formatSelectableSettingDesc(this, R.string.track_recording_profile_item_required_accuracy_desc, String.valueOf(Unit.formatDistance(Unit.convertMetersToCurrentDistanceUnits(mTrackRecordingProfile.mRequiredAccuracy, 1f), 1d, true, true)));

                listItem = new ListItemSettingTrackRecordingProfile(name, description, R.string.track_recording_profile_item_required_accuracy_name, false, mTrackRecordingProfile.mId);
            } else if (nameResId == R.string.track_recording_profile_item_battery_consumption_name) {
                String name = getString(R.string.track_recording_profile_item_battery_consumption_name);
                SpannableString description = Text.formatSelectableSettingDesc(this, R.string.track_recording_profile_item_battery_consumption_desc, mTrackRecordingProfile.getBatteryConsumptionName(this));

                listItem = new ListItemSettingTrackRecordingProfile(name, description, R.string.track_recording_profile_item_battery_consumption_name, false, mTrackRecordingProfile.mId);
            } else if (nameResId == R.string.track_recording_profile_item_voice_notification_name) {
                String name = getString(R.string.track_recording_profile_item_voice_notification_name);
                SpannableString description = Text.formatSelectableSettingDesc(this, R.string.track_recording_profile_item_voice_notification_desc, mTrackRecordingProfile.getVoiceNotificationName(this));

                listItem = new ListItemSettingTrackRecordingProfile(name, description, R.string.track_recording_profile_item_voice_notification_name, false, mTrackRecordingProfile.mId);
            } else if (nameResId == R.string.track_recording_profile_item_keep_gps_on_name) {
                String name = getString(R.string.track_recording_profile_item_keep_gps_on_name);
                // Switch rows get a plain, fixed description string. Value rows get a
                // SpannableString from Text.formatSelectableSettingDesc that embeds the current
                // value.
                String description = getString(R.string.track_recording_profile_item_keep_gps_on_desc);

                listItem = new ListItemSettingTrackRecordingProfile(name, description, R.string.track_recording_profile_item_keep_gps_on_name, true, mTrackRecordingProfile.mId);
            } else if (nameResId == R.string.track_recording_profile_item_add_segment_when_lost_signal_name) {
                String name = getString(R.string.track_recording_profile_item_add_segment_when_lost_signal_name);
                String description = getString(R.string.track_recording_profile_item_add_segment_when_lost_signal_desc);

                listItem = new ListItemSettingTrackRecordingProfile(name, description, R.string.track_recording_profile_item_add_segment_when_lost_signal_name, true, mTrackRecordingProfile.mId);
            } else if (nameResId == R.string.track_recording_profile_item_record_only_when_moving_name) {
                String name = getString(R.string.track_recording_profile_item_record_only_when_moving_name);
                String description = getString(R.string.track_recording_profile_item_record_only_when_moving_desc);

                listItem = new ListItemSettingTrackRecordingProfile(name, description, R.string.track_recording_profile_item_record_only_when_moving_name, true, mTrackRecordingProfile.mId);
            } else if (nameResId == R.string.track_recording_profile_item_count_steps_name) {
                String name = getString(R.string.track_recording_profile_item_count_steps_name);
                String description = getString(R.string.track_recording_profile_item_count_steps_desc);

                listItem = new ListItemSettingTrackRecordingProfile(name, description, R.string.track_recording_profile_item_count_steps_name, true, mTrackRecordingProfile.mId);
            } else if (nameResId == R.string.track_recording_profile_item_speed_threshold_name) {
                String name = getString(R.string.track_recording_profile_item_speed_threshold_name);
                // The speed threshold is stored in meters per second and shown in the current
                // speed units.
                SpannableString description = Text.formatSelectableSettingDesc(this, R.string.track_recording_profile_item_speed_threshold_desc, Unit.formatSpeed(Unit.convertMetersPerSecondToCurrentSpeedUnits(mTrackRecordingProfile.mSpeedThreshold), true, true));

                listItem = new ListItemSettingTrackRecordingProfile(name, description, R.string.track_recording_profile_item_speed_threshold_name, false, mTrackRecordingProfile.mId);
            } else if (nameResId == R.string.track_recording_profile_item_kalman_filter_name) {
                String name = getString(R.string.track_recording_profile_item_kalman_filter_name);
                String description = getString(R.string.track_recording_profile_item_kalman_filter_desc);

                listItem = new ListItemSettingTrackRecordingProfile(name, description, R.string.track_recording_profile_item_kalman_filter_name, true, mTrackRecordingProfile.mId);
            } else if (nameResId == R.string.track_recording_profile_item_kalman_filter_location_provider_name) {
                String name = getString(R.string.track_recording_profile_item_kalman_filter_location_provider_name);
                SpannableString description = Text.formatSelectableSettingDesc(this, R.string.track_recording_profile_item_kalman_filter_location_provider_desc, mTrackRecordingProfile.getKalmanFilterLocationProviderName(this));

                listItem = new ListItemSettingTrackRecordingProfile(name, description, R.string.track_recording_profile_item_kalman_filter_location_provider_name, false, mTrackRecordingProfile.mId);
            } else if (nameResId == R.string.track_recording_profile_item_use_custom_color_name) {
                String name = getString(R.string.track_recording_profile_item_use_custom_color_name);
                String description = getString(R.string.track_recording_profile_item_use_custom_color_desc);

                listItem = new ListItemSettingTrackRecordingProfile(name, description, R.string.track_recording_profile_item_use_custom_color_name, true, mTrackRecordingProfile.mId);
            } else if (nameResId == R.string.track_recording_profile_item_custom_color_name) {
                String name = getString(R.string.track_recording_profile_item_custom_color_name);
                String description = getString(R.string.track_recording_profile_item_custom_color_desc);

                // The custom color row uses a subtype that also carries the profile's stored
                // color. It passes no switch flag, so a tap on it goes to the dialog branch and
                // opens the color picker.
                listItem = new ListItemSettingTrackRecordingProfileColor(this, name, description, R.string.track_recording_profile_item_custom_color_name, mTrackRecordingProfile.mId, mTrackRecordingProfile.mColor);
            } else if (nameResId == R.string.track_recording_profile_item_auto_export_set_default_track_name_name) {
                String name = getString(R.string.track_recording_profile_item_auto_export_set_default_track_name_name);
                String description = getString(R.string.track_recording_profile_item_auto_export_set_default_track_name_desc);

                listItem = new ListItemSettingTrackRecordingProfile(name, description, R.string.track_recording_profile_item_auto_export_set_default_track_name_name, true, mTrackRecordingProfile.mId);
            } else if (nameResId == R.string.track_recording_profile_item_auto_export_to_default_dir_name) {
                String name = getString(R.string.track_recording_profile_item_auto_export_to_default_dir_name);
                String description = getString(R.string.track_recording_profile_item_auto_export_to_default_dir_desc);

                listItem = new ListItemSettingTrackRecordingProfile(name, description, R.string.track_recording_profile_item_auto_export_to_default_dir_name, true, mTrackRecordingProfile.mId);
            } else if (nameResId == R.string.track_recording_profile_item_auto_export_to_default_dir_file_type_name) {
                String name = getString(R.string.track_recording_profile_item_auto_export_to_default_dir_file_type_name);
                SpannableString description = Text.formatSelectableSettingDesc(this, R.string.track_recording_profile_item_auto_export_to_default_dir_file_type_desc, mTrackRecordingProfile.getAutoExportToDefaultDirectoryFileTypeName(this));

                listItem = new ListItemSettingTrackRecordingProfile(name, description, R.string.track_recording_profile_item_auto_export_to_default_dir_file_type_name, false, mTrackRecordingProfile.mId);
            } else if (nameResId == R.string.track_recording_profile_item_default_export_name_prefix_name) {
                String name = getString(R.string.track_recording_profile_item_default_export_name_prefix_name);
                SpannableString description = Text.formatSelectableSettingDesc(this, R.string.track_recording_profile_item_default_export_name_prefix_desc, mTrackRecordingProfile.mDefaultExportNamePrefix);

                listItem = new ListItemSettingTrackRecordingProfile(name, description, R.string.track_recording_profile_item_default_export_name_prefix_name, false, mTrackRecordingProfile.mId);
            } else if (nameResId == R.string.track_recording_profile_item_default_export_dir_name) {
                String name = getString(R.string.track_recording_profile_item_default_export_dir_name);
                // The export directory is read through getDefaultExportDir rather than a field.
                // onFileBrowserBaseComplete writes it back through setDefaultExportDir.
                SpannableString description = Text.formatSelectableSettingDesc(this, R.string.track_recording_profile_item_default_export_dir_desc, mTrackRecordingProfile.getDefaultExportDir());

                listItem = new ListItemSettingTrackRecordingProfile(name, description, R.string.track_recording_profile_item_default_export_dir_name, false, mTrackRecordingProfile.mId);
            }
        }

        return listItem;
    }

    /**
     * Returns all list items that should be displayed.
     */
    private ArrayList<ListItem> getListItems() {
        // Row order is fixed here: four headers and twenty settings, 24 items in all, with the
        // main header at position 0. updateListItemSetting(int) finds rows by resource ID rather
        // than position, so reordering these lines does not break it.
        ArrayList<ListItem> listItems = new ArrayList<>();

        listItems.add(getListItemHeader(R.string.track_recording_profile_header_main));
        listItems.add(getListItemSetting(R.string.track_recording_profile_item_name_name));
        listItems.add(getListItemSetting(R.string.track_recording_profile_item_distance_interval_name));
        listItems.add(getListItemSetting(R.string.track_recording_profile_item_time_interval_name));
        listItems.add(getListItemSetting(R.string.track_recording_profile_item_required_accuracy_name));
        listItems.add(getListItemSetting(R.string.track_recording_profile_item_battery_consumption_name));
        listItems.add(getListItemSetting(R.string.track_recording_profile_item_voice_notification_name));
        listItems.add(getListItemSetting(R.string.track_recording_profile_item_keep_gps_on_name));
        listItems.add(getListItemSetting(R.string.track_recording_profile_item_add_segment_when_lost_signal_name));
        listItems.add(getListItemSetting(R.string.track_recording_profile_item_record_only_when_moving_name));
        listItems.add(getListItemSetting(R.string.track_recording_profile_item_count_steps_name));
        listItems.add(getListItemSetting(R.string.track_recording_profile_item_speed_threshold_name));
        listItems.add(getListItemHeader(R.string.track_recording_profile_header_filtering));
        listItems.add(getListItemSetting(R.string.track_recording_profile_item_kalman_filter_name));
        listItems.add(getListItemSetting(R.string.track_recording_profile_item_kalman_filter_location_provider_name));
        listItems.add(getListItemHeader(R.string.track_recording_profile_header_color));
        listItems.add(getListItemSetting(R.string.track_recording_profile_item_use_custom_color_name));
        listItems.add(getListItemSetting(R.string.track_recording_profile_item_custom_color_name));
        listItems.add(getListItemHeader(R.string.track_recording_profile_header_export_options));
        listItems.add(getListItemSetting(R.string.track_recording_profile_item_auto_export_set_default_track_name_name));
        listItems.add(getListItemSetting(R.string.track_recording_profile_item_auto_export_to_default_dir_name));
        listItems.add(getListItemSetting(R.string.track_recording_profile_item_auto_export_to_default_dir_file_type_name));
        listItems.add(getListItemSetting(R.string.track_recording_profile_item_default_export_name_prefix_name));
        listItems.add(getListItemSetting(R.string.track_recording_profile_item_default_export_dir_name));

        return listItems;
    }

    /**
     * The settings list click listener.
     */
    private AdapterView.OnItemClickListener mOnClickListener = new AdapterView.OnItemClickListener() {
        // Headers and any other non-profile rows are ignored. The null check on the profile comes
        // first, so mAdapter, which is null when no profile was loaded, is never touched in that
        // case.
        @Override
        public void onItemClick(AdapterView<?> adapterView, final View view, final int position, long l) {
            if (mTrackRecordingProfile == null || !(mAdapter.getItem(position) instanceof ListItemSettingTrackRecordingProfile)) {
                return;
            }

            final ListItemSettingTrackRecordingProfile listItem = (ListItemSettingTrackRecordingProfile) mAdapter.getItem(position);
            // The row's string resource ID identifies which setting was tapped.
            final int id = listItem.getNameResId();

            // Switch rows are toggled right away, with no dialog. The visible switch is flipped
            // first and its new state is then copied into the profile, so the stored flag always
            // matches what is on screen.
            if (listItem.getWithSwitchButton()) {
                SwitchCompat switchButton = view.findViewById(R.id.switchButton);
                switchButton.setChecked(!switchButton.isChecked());

                if (id == R.string.track_recording_profile_item_keep_gps_on_name) {
                    mTrackRecordingProfile.mKeepGPSOn = switchButton.isChecked();
                } else if (id == R.string.track_recording_profile_item_add_segment_when_lost_signal_name) {
                    mTrackRecordingProfile.mAddSegmentWhenLostSignal = switchButton.isChecked();
                } else if (id == R.string.track_recording_profile_item_record_only_when_moving_name) {
                    // Turning "record only when moving" on or off also rebuilds the speed
                    // threshold row, which belongs with this option.
                    mTrackRecordingProfile.mRecordOnlyWhenMoving = switchButton.isChecked();

                    updateListItemSetting(R.string.track_recording_profile_item_speed_threshold_name);
                } else if (id == R.string.track_recording_profile_item_count_steps_name) {
                    mTrackRecordingProfile.mCountSteps = switchButton.isChecked();
                } else if (id == R.string.track_recording_profile_item_kalman_filter_name) {
                    // The Kalman filter switch also rebuilds its location provider row.
                    mTrackRecordingProfile.mKalmanFilter = switchButton.isChecked();

                    updateListItemSetting(R.string.track_recording_profile_item_kalman_filter_location_provider_name);
                } else if (id == R.string.track_recording_profile_item_use_custom_color_name) {
                    // Changing whether a custom color is used rebuilds the color row. It also
                    // raises two flags in AppState: one records that this screen changed a profile
                    // color, and one tells the main activity to redraw recorded tracks.
                    mTrackRecordingProfile.mCustomColor = switchButton.isChecked();

                    updateListItemSetting(R.string.track_recording_profile_item_custom_color_name);

                    AppState.getInstance().mTrackRecordingProfileActivity.mTrackRecordingProfileColorChanged = true;
                    AppState.getInstance().mMainActivity.mRedrawRecordedTracks = true;
                } else if (id == R.string.track_recording_profile_item_auto_export_to_default_dir_name) {
                    // The auto-export switch also rebuilds the row for the file type used by
                    // auto-export.
                    mTrackRecordingProfile.mAutoExportToDefaultDirectory = switchButton.isChecked();

                    updateListItemSetting(R.string.track_recording_profile_item_auto_export_to_default_dir_file_type_name);
                } else if (id == R.string.track_recording_profile_item_auto_export_set_default_track_name_name) {
                    mTrackRecordingProfile.mAutoExportSetDefaultTrackName = switchButton.isChecked();

                    updateListItemSetting(R.string.track_recording_profile_item_auto_export_set_default_track_name_name);
                }
            } else {
                // Dialog rows open an input dialog and make the change only inside its callback,
                // after the user confirms. The final position captured from the tap is used there
                // to rebuild the same row.
                if (id == R.string.track_recording_profile_item_name_name) {
                    String dialogTitle = getString(R.string.track_recording_profile_item_name_name);
                    String text = mTrackRecordingProfile.getName(TrackRecordingProfileActivity.this);

                    Dialog.showEnterTextInputDialog(TrackRecordingProfileActivity.this, dialogTitle, text, new SimpleCallbackParam<EditText>() {
                        @Override
                        public void call(EditText editText) {
                            // A null text leaves the name unchanged. An empty string is accepted
                            // and stored as is.
                            if (editText.getText() == null) {
                                return;
                            }

                            mTrackRecordingProfile.mName = editText.getText().toString();
                            updateListItemSetting(position, R.string.track_recording_profile_item_name_name);
                        }
                    });
                } else if (id == R.string.track_recording_profile_item_distance_interval_name) {
                    // The title shows the current short distance unit, so the user types the value
                    // in those units. The prefilled text is formatted with AppSettings.LOCALE
                    // rather than the user's locale, presumably so Float.valueOf can parse it
                    // back.
                    String dialogTitle = String.format(getString(R.string.dialog_track_recording_profile_distance_interval), Unit.getInstance().getCurrentDistanceUnitsShort(1f));
                    String text = Unit.formatDistance(Unit.convertMetersToCurrentDistanceUnits(mTrackRecordingProfile.mDistanceInterval, 1f), 1d, false, true, AppSettings.LOCALE);

                    Dialog.showEnterDecimalNumberInputDialog(TrackRecordingProfileActivity.this, dialogTitle, text, new SimpleCallbackParam<EditText>() {
                        @Override
                        public void call(EditText editText) {
                            // Empty or unparsable input returns without changing the profile, so
                            // the old interval is kept.
                            if (editText.getText() == null || editText.getText().toString().equals("")) {
                                return;
                            }

                            float value;
                            try {
                                value = Float.valueOf(editText.getText().toString());
                            } catch (NumberFormatException e) {
                                return;
                            }

                            // Input is converted back to meters for storage, the reverse of the
                            // display conversion in getListItemSetting.
                            mTrackRecordingProfile.mDistanceInterval = Unit.convertCurrentDistanceUnitsToMeters(value, 1f);

                            // The reconnect command is posted only when this profile is the active
                            // one. It lets the running location service pick up the new interval,
                            // and edits to inactive profiles need no reconnect.
                            if (AppSettings.getInstance().mTrackRecordingProfileId == mTrackRecordingProfile.mId) {
                                ((MainApplication) getApplication()).getRxBus().post(new TrackRecordingCommandEvent.ReconnectLocationProviderService());
                            }

                            updateListItemSetting(position, R.string.track_recording_profile_item_distance_interval_name);
                        }
                    });
                } else if (id == R.string.track_recording_profile_item_time_interval_name) {
                    // The time interval is entered in whole seconds.
                    String dialogTitle = String.format(getString(R.string.dialog_track_recording_profile_time_interval), "s");
                    String text = String.format(AppSettings.getInstance().getLocale(), "%d", mTrackRecordingProfile.mTimeInterval / 1000);

                    Dialog.showEnterIntegerNumberInputDialog(TrackRecordingProfileActivity.this, dialogTitle, text, new SimpleCallbackParam<EditText>() {
                        @Override
                        public void call(EditText editText) {
                            if (editText.getText() == null || editText.getText().toString().equals("")) {
                                return;
                            }

                            int value;
                            try {
                                // The seconds are scaled to milliseconds. A non-numeric or
                                // out-of-int-range entry becomes Integer.MAX_VALUE, which the
                                // range check below rejects.
                                value = Integer.valueOf(editText.getText().toString()) * 1000;
                            } catch (NumberFormatException e) {
                                value = Integer.MAX_VALUE;
                            }

                            // Only 1 s to 10 min (1000 to 600000 ms) is stored. For example, "30"
                            // gives 30000 and is saved, while "0" gives 0 and "601" gives 601000,
                            // both of which are ignored without a message.
                            if (value >= 1000 && value <= 10 * 60 * 1000) {
                                mTrackRecordingProfile.mTimeInterval = value;

                                if (AppSettings.getInstance().mTrackRecordingProfileId == mTrackRecordingProfile.mId) {
                                    ((MainApplication) getApplication()).getRxBus().post(new TrackRecordingCommandEvent.ReconnectLocationProviderService());
                                }

                                updateListItemSetting(position, R.string.track_recording_profile_item_time_interval_name);
                            }
                        }
                    });
                } else if (id == R.string.track_recording_profile_item_required_accuracy_name) {
                    // Same entry and unit conversion as the distance interval.
                    String dialogTitle = String.format(getString(R.string.dialog_track_recording_profile_required_accuracy), Unit.getInstance().getCurrentDistanceUnitsShort(1f));
                    String text = Unit.formatDistance(Unit.convertMetersToCurrentDistanceUnits(mTrackRecordingProfile.mRequiredAccuracy, 1f), 1d, false, true, AppSettings.LOCALE);

                    Dialog.showEnterDecimalNumberInputDialog(TrackRecordingProfileActivity.this, dialogTitle, text, new SimpleCallbackParam<EditText>() {
                        @Override
                        public void call(EditText editText) {
                            if (editText.getText() == null || editText.getText().toString().equals("")) {
                                return;
                            }

                            float value;
                            try {
                                value = Float.valueOf(editText.getText().toString());
                            } catch (NumberFormatException e) {
                                return;
                            }

                            // Unlike the distance interval, a new accuracy value posts no
                            // reconnect command and only rebuilds the row.
                            mTrackRecordingProfile.mRequiredAccuracy = Unit.convertCurrentDistanceUnitsToMeters(value, 1f);

                            updateListItemSetting(position, R.string.track_recording_profile_item_required_accuracy_name);
                        }
                    });
                } else if (id == R.string.track_recording_profile_item_battery_consumption_name) {
                    // The dialog's entries come from a string array, and the preselected index is
                    // the enum ordinal. The array order must therefore match the declaration order
                    // of TrackRecordingBatteryConsumption.
                    String[] trackRecordingBatteryConsumptions = getResources().getStringArray(R.array.track_recording_battery_consumptions);
                    int selected = mTrackRecordingProfile.mBatteryConsumption.ordinal();

                    Dialog.showListOneRowDialog(TrackRecordingProfileActivity.this, getString(R.string.track_recording_profile_item_battery_consumption_name), trackRecordingBatteryConsumptions, selected, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The chosen index is mapped straight back to the enum constant with
                            // the same ordinal. Then, as with the intervals, the active profile's
                            // location service is reconnected.
                            mTrackRecordingProfile.mBatteryConsumption = TrackRecordingBatteryConsumption.values()[which];

                            if (AppSettings.getInstance().mTrackRecordingProfileId == mTrackRecordingProfile.mId) {
                                ((MainApplication) getApplication()).getRxBus().post(new TrackRecordingCommandEvent.ReconnectLocationProviderService());
                            }

                            updateListItemSetting(position, R.string.track_recording_profile_item_battery_consumption_name);
                        }
                    });
                } else if (id == R.string.track_recording_profile_item_voice_notification_name) {
                    // The voice notification dialog edits the passed profile itself. The callback
                    // then always posts a settings-changed event, whether or not this profile is
                    // the active one, and rebuilds the row.
                    DialogBase.showTrackRecordingVoiceNotificationDialog(TrackRecordingProfileActivity.this, getLayoutInflater(), mTrackRecordingProfile, new SimpleCallback() {
                        @Override
                        public void call() {
                            ((MainApplication) getApplication()).getRxBus().post(new TrackRecordingUpdateEvent.VoiceNotificationSettingsChanged());

                            updateListItemSetting(position, R.string.track_recording_profile_item_voice_notification_name);
                        }
                    });
                } else if (id == R.string.track_recording_profile_item_speed_threshold_name) {
                    // The speed threshold is entered in the current speed units and stored in
                    // meters per second.
                    String dialogTitle = String.format(getString(R.string.dialog_track_recording_speed_threshold), Unit.getInstance().getCurrentSpeedUnitsShort());
                    String text = Unit.formatSpeed(Unit.convertMetersPerSecondToCurrentSpeedUnits(mTrackRecordingProfile.mSpeedThreshold), false, true, AppSettings.LOCALE);

                    Dialog.showEnterDecimalNumberInputDialog(TrackRecordingProfileActivity.this, dialogTitle, text, new SimpleCallbackParam<EditText>() {
                        @Override
                        public void call(EditText editText) {
                            if (editText.getText() == null || editText.getText().toString().equals("")) {
                                return;
                            }

                            try {
                                // NumberFormatException from Float.valueOf is a subclass of
                                // IllegalArgumentException, so the catch below also covers
                                // non-numeric input. Zero is accepted, and negative speeds are
                                // dropped without a message.
                                float speed = Unit.convertCurrentSpeedUnitsToMetersPerSecond(Float.valueOf(editText.getText().toString()));
                                if (speed >= 0f) {
                                    mTrackRecordingProfile.mSpeedThreshold = speed;
                                    // This branch finds the row by resource ID rather than by the
                                    // captured position. Both lead to the same row.
                                    updateListItemSetting(R.string.track_recording_profile_item_speed_threshold_name);
                                }
                            } catch (IllegalArgumentException e) {
                                // Not a number
                            }
                        }
                    });
                } else if (id == R.string.track_recording_profile_item_kalman_filter_location_provider_name) {
                    // As with battery consumption, the list index equals the
                    // KalmanFilterLocationProvider ordinal, and a change to the active profile
                    // triggers a reconnect.
                    String[] kalmanFilterLocationProviderTypes = getResources().getStringArray(R.array.kalman_filter_location_provider_types);
                    int selected = mTrackRecordingProfile.mKalmanFilterLocationProvider.ordinal();

                    Dialog.showListOneRowDialog(TrackRecordingProfileActivity.this, getString(R.string.track_recording_profile_item_kalman_filter_location_provider_name), kalmanFilterLocationProviderTypes, selected, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mTrackRecordingProfile.mKalmanFilterLocationProvider = KalmanFilterLocationProvider.values()[which];

                            if (AppSettings.getInstance().mTrackRecordingProfileId == mTrackRecordingProfile.mId) {
                                ((MainApplication) getApplication()).getRxBus().post(new TrackRecordingCommandEvent.ReconnectLocationProviderService());
                            }

                            updateListItemSetting(position, R.string.track_recording_profile_item_kalman_filter_location_provider_name);
                        }
                    });
                } else if (id == R.string.track_recording_profile_item_custom_color_name) {
                    // The picker opens on the stored color, with an alpha slider and hex entry
                    // enabled.
                    ColorPickerDialog colorDialog = new ColorPickerDialog(TrackRecordingProfileActivity.this, TrackRecordingProfileActivity.this.mTrackRecordingProfile.mColor);
                    colorDialog.setTitle(R.string.track_recording_profile_item_custom_color_name);
                    colorDialog.setOnColorChangedListener(new ColorPickerDialog.OnColorChangedListener() {
                        @Override
                        public void onColorChanged(int color) {
                            // Only a color that differs from the stored one updates the profile
                            // and raises the redraw flags. Confirming the same color leaves
                            // everything as it was.
                            if (mTrackRecordingProfile.mColor != color) {
                                mTrackRecordingProfile.mColor = color;
                                updateListItemSetting(position, R.string.track_recording_profile_item_custom_color_name);

                                AppState.getInstance().mTrackRecordingProfileActivity.mTrackRecordingProfileColorChanged = true;
                                AppState.getInstance().mMainActivity.mRedrawRecordedTracks = true;
                            }
                        }
                    });
                    colorDialog.setAlphaSliderVisible(true);
                    colorDialog.setHexValueEnabled(true);

                    colorDialog.show();
                } else if (id == R.string.track_recording_profile_item_auto_export_to_default_dir_file_type_name) {
                    // The export file type list also relies on the array order matching the
                    // ExportTracksFileType ordinals. No bus event is posted, because the value is
                    // used only for export.
                    String[] exportTracksFileTypes = getResources().getStringArray(R.array.export_tracks_file_types);
                    int selected = mTrackRecordingProfile.mAutoExportToDefaultDirectoryFileType.ordinal();

                    Dialog.showListOneRowDialog(TrackRecordingProfileActivity.this, getString(R.string.track_recording_profile_item_auto_export_to_default_dir_file_type_name), exportTracksFileTypes, selected, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mTrackRecordingProfile.mAutoExportToDefaultDirectoryFileType = ExportTracksFileType.values()[which];

                            updateListItemSetting(position, R.string.track_recording_profile_item_auto_export_to_default_dir_file_type_name);
                        }
                    });
                } else if (id == R.string.track_recording_profile_item_default_export_name_prefix_name) {
                    String dialogTitle = getString(R.string.track_recording_profile_item_default_export_name_prefix_name);
                    String text = mTrackRecordingProfile.mDefaultExportNamePrefix;

                    Dialog.showEnterTextInputDialog(TrackRecordingProfileActivity.this, dialogTitle, text, new SimpleCallbackParam<EditText>() {
                        @Override
                        public void call(EditText editText) {
                            // The prefix is stored as typed, and an empty string is allowed.
                            mTrackRecordingProfile.mDefaultExportNamePrefix = editText.getText().toString();

                            updateListItemSetting(position, R.string.track_recording_profile_item_default_export_name_prefix_name);
                        }
                    });
                } else if (id == R.string.track_recording_profile_item_default_export_dir_name) {
                    // Any directory browser left from an earlier tap is removed in the same
                    // transaction, so only one is shown. Adding the transaction to the back stack
                    // lets Back pop it.
                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    Fragment prevFragment = getSupportFragmentManager().findFragmentByTag("TAG_DIALOG_DIRECTORY");
                    if (prevFragment != null) {
                        ft.remove(prevFragment);
                    }
                    ft.addToBackStack(null);

                    FileBrowserFragment fragment = new FileBrowserFragment();

                    // Sets the browser's start directory for the tracks directory filter to the
                    // profile's current export directory before the fragment is created.
                    AppState.getInstance().mFileBrowserFragment.setCurrentDir(FileBrowserFilterType.DIRECTORY_TRACKS, mTrackRecordingProfile.getDefaultExportDir());

                    Bundle args = new Bundle();
                    // Single-selection directory browsing. The ARG_DIRECTORY value identifies this
                    // request when the result returns in onFileBrowserBaseComplete.
                    args.putInt("ARG_FILTER_TYPE", FileBrowserFilterType.DIRECTORY_TRACKS.ordinal());
                    args.putBoolean("ARG_MULTISELECTION", false);
                    args.putString("ARG_DIRECTORY", VALUE_ARG_TRACK_RECORDING_PROFILE_DIRECTORY_EXPORT_DIRECTORY);
                    fragment.setArguments(args);
                    // Retaining the instance keeps the browser fragment across configuration
                    // changes such as rotation.
                    fragment.setRetainInstance(true);

                    fragment.show(ft, "TAG_DIALOG_DIRECTORY");
                }
            }
        }
    };

    /**
     * Calls when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme is applied before setContentView so the layout is inflated with it.
        setTheme(AppSettings.getInstance().getThemeId(AppTheme.APP_BASE));

        setContentView(R.layout.activity_track_recording_profile);

        // Without the profile ID extra, mTrackRecordingProfile stays null and the screen shows no
        // rows.
        if (getIntent() != null && getIntent().getExtras() != null) {
            Bundle extras = getIntent().getExtras();

            if (extras.containsKey(EXTRA_TRACK_RECORDING_PROFILE_ID)) {
                int id = extras.getInt(EXTRA_TRACK_RECORDING_PROFILE_ID);
                mTrackRecordingProfile = AppSettings.getInstance().getTrackRecordingProfileById(id);
            }
        }

        mToolbarActionbar = findViewById(R.id.toolbarActionbar);
        setSupportActionBar(mToolbarActionbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // Refreshes the title shown in the action bar once the toolbar is installed.
        Util.refreshAppCompatActivityLabel(this);

        mListView = findViewById(android.R.id.list);
        mListView.setOnItemClickListener(mOnClickListener);

        // Rows are built only after the list view exists, because fill attaches the adapter to it.
        fill();

        mOriginalTrackRecordingProfileId = AppSettings.getInstance().mTrackRecordingProfileId;
    }

    /**
     * Calls when application preferences should be stored.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Profile edits are made in place on the object from AppSettings, so saving settings here
        // persists them whenever the screen leaves the foreground. The saveSettings argument is
        // null.
        AppState.getInstance().saveState();
        AppSettings.getInstance().saveSettings(null);
    }

    /**
     * Calls when the activity will become visible to the user.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Reapplies the window mode each time the screen returns to the foreground.
        Util.setWindowMode(this);
    }

    /**
     * Calls to get and attach base context to activity.
     */
    @Override
    public void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);

        // Applies the app's chosen language to this activity after the base context is attached.
        MainApplication.setLanguage(this, newBase);
    }

    /**
     * Called when an activity launched from this one returns a result.
     * We use it for Text-to-Speech activity result internal handling.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Handle activity result for Text-to-Speech if needed
        TTSWrapper.onActivityResult(this, requestCode, resultCode, intent);
        // The Text-to-Speech wrapper sees the result before the default handling.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Calls to initialize the contents of the Activity's standard options menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.track_recording_profile, menu);
        return true;
    }

    /**
     * Calls whenever an item in the options menu is selected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The Up arrow simply closes the screen. Edits are already in the profile and are
                // saved by onPause.
                this.finish();
                return true;
            case R.id.menu_use_this_profile:
                // Without a profile the action does nothing, but it still reports the menu item as
                // handled.
                if (mTrackRecordingProfile != null) {
                    // Makes the edited profile the active one, then asks the recording service to
                    // reconnect and to reload its voice notification settings.
                    AppSettings.getInstance().mTrackRecordingProfileId = mTrackRecordingProfile.mId;

                    ((MainApplication) getApplication()).getRxBus().post(new TrackRecordingCommandEvent.ReconnectLocationProviderService());
                    ((MainApplication) getApplication()).getRxBus().post(new TrackRecordingUpdateEvent.VoiceNotificationSettingsChanged());

                    // The redraw flags are raised only if the active ID now differs from the one
                    // seen when the screen opened. For example, if profile 2 was active and
                    // profile 5 is edited, choosing it sets 5 and raises both flags. Choosing
                    // profile 2 again while editing profile 2 raises neither.
                    if (mOriginalTrackRecordingProfileId != AppSettings.getInstance().mTrackRecordingProfileId) {
                        AppState.getInstance().mTrackRecordingProfileActivity.mTrackRecordingProfileIdChanged = true;
                        AppState.getInstance().mMainActivity.mRedrawRecordedTracks = true;
                    }
                }
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onFileBrowserBaseComplete(ArrayList<String> files, Bundle args) {
        // Only results from this screen's export directory request are handled. With
        // multiselection off, only the first path is used.
        if (files.size() > 0 && args != null) {
            String arg = args.getString("ARG_DIRECTORY");

            if (arg != null && arg.equals(VALUE_ARG_TRACK_RECORDING_PROFILE_DIRECTORY_EXPORT_DIRECTORY)) {
                // A null path skips storing, but the row is still rebuilt below.
                if (files.get(0) != null) {
                    String directory = files.get(0);
                    if (mTrackRecordingProfile != null) {
                        mTrackRecordingProfile.setDefaultExportDir(directory);
                    }
                }

                updateListItemSetting(R.string.track_recording_profile_item_default_export_dir_name);
            }
        }
    }

    /**
     * Updates the specific list item setting that has the specified name resource.
     *
     * @param nameResId The resource identification of the string resource to get
     *                  the name from.
     */
    private void updateListItemSetting(int nameResId) {
        // Linear scan for the first setting row whose resource ID matches. If none matches,
        // nothing is updated.
        for (int i = 0; i < mAdapter.getCount(); i++) {
            if (mAdapter.getItem(i) instanceof ListItemSetting
                    && ((ListItemSetting) mAdapter.getItem(i)).getNameResId() == nameResId) {
                updateListItemSetting(i, nameResId);
                break;
            }
        }
    }

    /**
     * Updates the specific list item setting at the specified position index and has
     * the specified name resource.
     *
     * @param position The position index of the item to update.
     * @param nameResId The resource identification of the string resource to get the name
     *                  from.
     */
    private void updateListItemSetting(int position, int nameResId) {
        // Replaces the row with a freshly built one rather than changing it, because each row's
        // description is formatted once when it is built. notifyDataSetChanged then redraws the
        // list with the new text.
        ListItem item = mAdapter.getItem(position);
        mAdapter.setItem(mAdapter.getPosition(item), getListItemSetting(nameResId));
        mAdapter.notifyDataSetChanged();
    }
}
