/*
 * Tests the settings screens on a Robolectric main screen that is given a storage volume first.
 * One test changes the distance unit and checks a track's length on the track list in miles.
 * Another exports the settings to a file, changes the unit and imports the file back to undo the
 * change. A third imports a file that is not a settings file and expects a failure dialog while
 * the main screen stays the same instance. Every settings visit pauses the main controller first
 * and resumes and idles it afterwards, an order both private helpers keep.
 */
package com.velsarel.android.app.gpxviewer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.enumeration.DistanceUnits;
import com.velsarel.android.app.gpxviewer.fragment.TrackListOpenedFragment;
import com.velsarel.android.app.gpxviewer.model.ListItemFile;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.OpenedState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The settings as the drawer's "Settings" starts them: units and the import/export of the
 * settings.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * Root of the volume added for this test; the track file is written there.
     */
    private File mStorage;

    /**
     * Kept as a controller, not just the activity, so helpers can pause and resume the main
     * screen.
     */
    private ActivityController<MainActivity> mMain;

    @Before
    public void setUp() {
        // Added before the main screen starts, so the volume exists from its first launch.
        mStorage = Screens.storage();
        mMain = Screens.startMain();
    }

    @Test
    public void showsATracksLengthInTheDistanceUnitChosen() throws Exception {
        File track = new File(mStorage, "a.gpx");
        Files.writeString(track.toPath(), FileBrowserActivityTest.GPX);
        // Loading completes off the test's flow, so the next line polls until exactly one tracks
        // file is open.
        mMain.get().executeOpenAndDrawTrackFiles(new ArrayList<>(Arrays.asList(track.getAbsolutePath())), false, false, false);
        AppStart.waitFor(() -> OpenedState.getInstance().getTracksFiles().mTracksFiles.size() == 1);

        // Chosen after the track is open and before the track list is built, so the list is built
        // with miles already set.
        chooseDistanceUnit("Miles (mi)");
        assertEquals(DistanceUnits.MILES, AppSettings.getInstance().mDistanceUnits);

        // Built from the intent the drawer row starts, then its opened-tracks fragment is read.
        TrackListActivity list = Screens.start(TrackListActivity.class, Screens.clickDrawer(mMain.get(), 2)).get();
        TrackListOpenedFragment opened = AppStart.fragment(list, TrackListOpenedFragment.class);
        // The text is also passed as the assertion message, so a failure shows the whole
        // statistics line.
        String statistics = ((TextView) opened.getView().findViewById(R.id.textViewTracksCount)).getText().toString();
        // The track is 1.86 km long
        assertTrue(statistics, statistics.contains("length: 1.155 mi"));
    }

    @Test
    public void exportsTheSettingsAndImportsThemBack() throws Exception {
        // The folder the import/export browser opens at
        File dir = new File(AppSettings.EXTERNAL_STORAGE_DIR);
        // Created so the directory browser has an existing folder to open and write into.
        dir.mkdirs();

        SettingsActivity settings = Screens.openSettings(mMain.get(), R.string.settings_section_miscellaneous);
        ListView list = settings.findViewById(R.id.listViewMain);
        Screens.clickRow(list, settings.getString(R.string.settings_item_miscellaneous_import_export_settings_name));
        // Export asks for a directory, so the directory dialog's Open button confirms the folder
        // shown.
        Screens.pickItem(settings.getString(R.string.other_export));
        DialogFragment picker = (DialogFragment) settings.getSupportFragmentManager().findFragmentByTag("TAG_DIALOG_DIRECTORY");
        picker.getView().findViewById(R.id.buttonOpen).performClick();
        Screens.idle();
        // Filtered by the _settings.cfg suffix; exactly one such file must exist.
        File[] exported = dir.listFiles((d, name) -> name.endsWith("_settings.cfg"));
        assertEquals(1, exported.length);

        chooseDistanceUnit("Miles (mi)");
        assertEquals(DistanceUnits.MILES, AppSettings.getInstance().mDistanceUnits);

        // The file was exported before miles were chosen, so importing it restores the earlier
        // unit.
        importSettings(exported[0]);

        // METRIC_M_KM is the unit in force when the export ran.
        assertEquals(DistanceUnits.METRIC_M_KM, AppSettings.getInstance().mDistanceUnits);
    }

    @Test
    public void importOfAFileThatIsNotASettingsFileIsReportedAndKeepsTheScreen() throws Exception {
        File dir = new File(AppSettings.EXTERNAL_STORAGE_DIR);
        dir.mkdirs();
        // Named like an export, but its single line is not settings content.
        File notSettings = new File(dir, "notes_settings.cfg");
        Files.writeString(notSettings.toPath(), "distance units: miles\n");
        MainActivity main = mMain.get();

        importSettings(notSettings);

        // assertSame on the controller's activity proves the failed import did not recreate the
        // main screen.
        assertSame("the main screen restarted", main, mMain.get());
        // The latest shown dialog must still be open and carry the failure text formatted with the
        // file's name.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(main.getString(R.string.dialog_failure_open_files, "notes_settings.cfg"),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    /**
     * Settings > Miscellaneous > Import/export > Import, the file picked in the browser, then
     * back to the main screen.
     */
    private void importSettings(File file) {
        // Paused first, as a real move to another screen leaves the main screen in the background.
        mMain.pause();
        SettingsActivity settings = Screens.openSettings(mMain.get(), R.string.settings_section_miscellaneous);
        Screens.clickRow(settings.findViewById(R.id.listViewMain), settings.getString(R.string.settings_item_miscellaneous_import_export_settings_name));
        Screens.pickItem(settings.getString(R.string.other_import));
        DialogFragment picker = (DialogFragment) settings.getSupportFragmentManager().findFragmentByTag("TAG_DIALOG_FILE");
        ListView files = picker.getView().findViewById(android.R.id.list);
        // Rows are matched by the description holding the full path; with no match nothing is
        // clicked and the isFinishing check fails.
        for (int i = 0; i < files.getAdapter().getCount(); i++) {
            if (file.getAbsolutePath().equals(((ListItemFile) files.getAdapter().getItem(i)).getDescription())) {
                files.performItemClick(files.getAdapter().getView(i, null, files), i, i);
            }
        }
        Screens.idle();
        // Both import tests need the settings screen finishing after the pick, whether or not the
        // file was a settings file.
        assertTrue(settings.isFinishing());
        // Resumed and idled so the main screen's resume work is done before the caller asserts.
        mMain.resume();
        Screens.idle();
    }

    /**
     * Settings > Units > Distance, then back to the main screen.
     */
    private void chooseDistanceUnit(String unit) {
        mMain.pause();
        SettingsActivity settings = Screens.openSettings(mMain.get(), R.string.settings_section_units);
        Screens.clickRow(settings.findViewById(R.id.listViewMain), settings.getString(R.string.settings_item_units_distance_name));
        Screens.pickItem(unit);
        // The test finishes the settings screen itself after the unit is picked, then idles before
        // resuming the main screen.
        settings.finish();
        Screens.idle();
        mMain.resume();
        Screens.idle();
    }
}
