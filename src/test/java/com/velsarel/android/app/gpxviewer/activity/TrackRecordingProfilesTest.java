/*
 * Robolectric tests of the track recording profiles list and the profile screen it opens. Each
 * test starts the main screen, then uses Screens helpers to open the profiles list from the
 * settings entry and act on it. The shared settings singleton's profile list is the source of
 * truth in each check. edit carries the intent the list just fired into a profile screen, types
 * the name and time interval, and tears that screen down before resuming the list. names reads the
 * rows the list then shows.
 */
package com.velsarel.android.app.gpxviewer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.model.ListItem;
import com.velsarel.android.app.gpxviewer.model.TrackRecordingProfile;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * Track recording profiles as Settings > Track recording > Track recording profiles starts them.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackRecordingProfilesTest {

    @Test
    public void addsAProfileAndEditsIt() {
        MainActivity main = Screens.startMain().get();
        ActivityController<TrackRecordingProfilesActivity> profiles = Screens.start(TrackRecordingProfilesActivity.class,
                Screens.clickSetting(main, R.string.settings_section_track_recording, R.string.settings_item_track_recording_profiles_name));
        ListView list = profiles.get().findViewById(android.R.id.list);
        // Counted before adding, so the checks below hold whatever profiles the settings already
        // contain.
        int count = AppSettings.getInstance().mTrackRecordingProfiles.size();

        // The button creates a profile and starts the profile screen; edit picks up the intent
        // that start left behind.
        profiles.get().findViewById(R.id.fab).performClick();
        edit(profiles, "Hiking", "30");
        assertEquals(count + 1, AppSettings.getInstance().mTrackRecordingProfiles.size());
        assertTrue(names(list).contains("Hiking"));

        // Tapping a row offers a menu, and picking its edit item starts the profile screen for
        // that row's profile, which edit then consumes.
        Screens.clickRow(list, "Hiking");
        Screens.pickItem(profiles.get().getString(R.string.track_recording_profiles_menu_edit_profile));
        TrackRecordingProfile profile = edit(profiles, "Hiking slow", "60");
        // Still one more than at the start: editing changes the existing profile instead of adding
        // a second one.
        assertEquals(count + 1, AppSettings.getInstance().mTrackRecordingProfiles.size());
        assertTrue(names(list).contains("Hiking slow") && !names(list).contains("Hiking"));
        // Seconds are stored as milliseconds: the "60" typed in becomes 60 × 1000 = 60000.
        assertEquals(60000, profile.mTimeInterval);
    }

    @Test
    public void keepsTheDistanceIntervalWhenOnlyASignIsEntered() {
        MainActivity main = Screens.startMain().get();
        ActivityController<TrackRecordingProfilesActivity> profiles = Screens.start(TrackRecordingProfilesActivity.class,
                Screens.clickSetting(main, R.string.settings_section_track_recording, R.string.settings_item_track_recording_profiles_name));
        profiles.get().findViewById(R.id.fab).performClick();
        // This intent carries the id of the profile the button just created.
        Intent intent = shadowOf(profiles.get()).getNextStartedActivity();
        TrackRecordingProfileActivity screen = Screens.start(TrackRecordingProfileActivity.class, intent).get();
        TrackRecordingProfile profile = AppSettings.getInstance().getTrackRecordingProfileById(intent.getIntExtra(TrackRecordingProfileActivity.EXTRA_TRACK_RECORDING_PROFILE_ID, -1));
        // Read before typing, so the check can compare against the value the new profile started
        // with.
        float interval = profile.mDistanceInterval;

        Screens.clickRow(screen.findViewById(android.R.id.list), screen.getString(R.string.track_recording_profile_item_distance_interval_name));
        // A lone minus sign is no number; the zero tolerance below demands the stored interval is
        // exactly unchanged.
        AppStart.enterText("-");

        assertEquals(interval, profile.mDistanceInterval, 0f);
    }

    /**
     * In the profile screen the profiles screen started, sets the name and the time interval
     * (s), then goes back; returns the profile.
     */
    private static TrackRecordingProfile edit(ActivityController<TrackRecordingProfilesActivity> profiles, String name, String interval) {
        // Robolectric hands out each started intent once, so this must be read before anything
        // else starts an activity.
        Intent intent = shadowOf(profiles.get()).getNextStartedActivity();
        // Paused while the profile screen is in front and resumed afterwards, as a real switch
        // between the two screens would do.
        profiles.pause();
        ActivityController<TrackRecordingProfileActivity> profile = Screens.start(TrackRecordingProfileActivity.class, intent);
        ListView list = profile.get().findViewById(android.R.id.list);
        Screens.clickRow(list, profile.get().getString(R.string.track_recording_profile_item_name_name));
        AppStart.enterText(name);
        Screens.clickRow(list, profile.get().getString(R.string.track_recording_profile_item_time_interval_name));
        AppStart.enterText(interval);
        // The profile screen is run through to destroy before the stored profile is read back.
        profile.pause().stop().destroy();
        profiles.resume();
        Screens.idle();
        // Found by the id in the intent, so the same profile is returned even after its name
        // changed; -1 is used when the extra is missing.
        return AppSettings.getInstance().getTrackRecordingProfileById(intent.getIntExtra(TrackRecordingProfileActivity.EXTRA_TRACK_RECORDING_PROFILE_ID, -1));
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each adapter item must be a ListItem, or the cast throws.
            names.add(((ListItem) list.getAdapter().getItem(i)).getName());
        }
        return names;
    }
}
