/*
 * Checks exporting and saving of opened track files end to end. Setup writes two one-track GPX
 * files, opens both through the main screen and waits until both are loaded; each test then starts
 * the track list from the drawer. Export drives the list's popup menu, the folder picker and the
 * export dialog, then parses the written file until both track names come back. Saving edits an
 * opened file in memory, presses the list's save button and reads the file back from disk.
 */
package com.velsarel.android.app.gpxviewer.activity;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.fragment.app.DialogFragment;

import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.fragment.TrackListOpenedFragment;
import com.velsarel.android.app.gpxviewer.model.TracksFile;
import com.velsarel.android.app.gpxviewer.parser.TracksFileParser;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.OpenedState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Exporting the opened tracks to a new file and saving an edited file, from the track list the
 * drawer's "Tracks/routes info" starts.
 */
@RunWith(RobolectricTestRunner.class)
public class ExportTest {

    /**
     * Tracks folder under Screens.storage(); it holds a.gpx (track Ridge) and b.gpx (track
     * Valley), and exports land here too.
     */
    private File mTracks;

    private ActivityController<MainActivity> mMain;

    @Before
    public void setUp() throws Exception {
        File storage = Screens.storage();
        mTracks = new File(storage, "Tracks");
        mTracks.mkdirs();
        Files.writeString(new File(mTracks, "a.gpx").toPath(), FileBrowserActivityTest.GPX);
        Files.writeString(new File(mTracks, "b.gpx").toPath(), FileBrowserActivityTest.GPX.replace("Ridge", "Valley"));
        AppSettings.getInstance().mTracksDir = mTracks.getAbsolutePath();
        AppSettings.getInstance().mScreenshotsDir = new File(storage, "Screenshots").getAbsolutePath();

        mMain = Screens.startMain();
        // Opens both files, passing the three flags as false. The opened state is filled later, so
        // the wait below polls until it holds two files.
        mMain.get().executeOpenAndDrawTrackFiles(new ArrayList<>(Arrays.asList(
                new File(mTracks, "a.gpx").getAbsolutePath(), new File(mTracks, "b.gpx").getAbsolutePath())), false, false, false);
        AppStart.waitFor(() -> OpenedState.getInstance().getTracksFiles().mTracksFiles.size() == 2);
    }

    @Test
    public void exportsTwoTracksToGpxAndKmzAndReadsThemBack() throws Exception {
        TrackListActivity list = Screens.start(TrackListActivity.class, Screens.clickDrawer(mMain.get(), 2)).get();

        // Spinner position 0 writes both.gpx and position 3 writes both.kmz, as the extension
        // table in export() maps them. Both files must read back as Ridge then Valley, the order
        // in which the files were opened.
        assertEquals(Arrays.asList("Ridge", "Valley"), trackNames(export(list, "both", 0)));
        assertEquals(Arrays.asList("Ridge", "Valley"), trackNames(export(list, "both", 3)));
    }

    @Test
    public void savesAnEditedFileIntoItself() throws Exception {
        // The edit as the track info screen makes it (a new name marks the track's metadata
        // modified)
        TracksFile edited = OpenedState.getInstance().getTracksFiles().mTracksFiles.get(1);
        // The test relies on index 1 being b.gpx, the second path passed in setUp, since it later
        // checks that file on disk.
        edited.mTracks.get(0).mName = "Valley walk";
        edited.mTracks.get(0).mMetadataModified = true;

        TrackListActivity list = Screens.start(TrackListActivity.class, Screens.clickDrawer(mMain.get(), 2)).get();
        // The waits below poll until b.gpx parses with the new track name and the file's
        // isModified check turns false; a.gpx must still hold its own track unchanged.
        AppStart.fragment(list, TrackListOpenedFragment.class).getView().findViewById(R.id.fabExport).performClick();

        File file = new File(mTracks, "b.gpx");
        AppStart.waitFor(() -> trackNames(file).equals(Arrays.asList("Valley walk")));
        AppStart.waitFor(() -> !edited.isModified(1, 4));
        assertEquals(Arrays.asList("Ridge"), trackNames(new File(mTracks, "a.gpx")));
    }

    /**
     * Exports the opened tracks from the list's menu into the tracks folder, as file type
     * (position in the dialog's list); returns the file written.
     */
    private File export(TrackListActivity list, String name, int type) throws InterruptedException {
        // The list's menu button opens a popup; idling lets the popup show before its Export item
        // is looked up by id.
        AppStart.fragment(list, TrackListOpenedFragment.class).getView().findViewById(R.id.imageViewMenu).performClick();
        Screens.idle();
        AppStart.clickPopupItem(R.id.menu_export);

        // The folder: the picker's home (the tracks folder), confirmed
        DialogFragment picker = (DialogFragment) list.getSupportFragmentManager().findFragmentByTag("TAG_DIALOG_DIRECTORY");
        picker.getView().findViewById(R.id.imageViewHome).performClick();
        Screens.idle();
        picker.getView().findViewById(R.id.buttonOpen).performClick();
        Screens.idle();

        // Name and type are set on the dialog shown once the folder is confirmed; idling lets work
        // posted by the spinner selection run before OK is pressed.
        Dialog dialog = AppStart.latestDialog();
        ((EditText) dialog.findViewById(R.id.editTextFileName)).setText(name);
        ((Spinner) dialog.findViewById(R.id.spinnerExportFileType)).setSelection(type);
        Screens.idle();
        AppStart.clickButton(DialogInterface.BUTTON_POSITIVE);

        // Indexed by spinner position, so for name "both" type 0 gives both.gpx and type 3 gives
        // both.kmz.
        String extension = new String[] {".gpx", ".gpz", ".kml", ".kmz"}[type];
        File file = new File(mTracks, name + extension);
        // Read once the whole file is written
        AppStart.waitFor(() -> trackNames(file).size() == 2);
        return file;
    }

    private static List<String> trackNames(File file) {
        // A null parse result gives an empty list, so a caller's waitFor keeps polling instead of
        // throwing.
        TracksFile tracksFile = TracksFileParser.parseTracksFile(file.getAbsolutePath());
        List<String> names = new ArrayList<>();
        if (tracksFile != null) {
            tracksFile.mTracks.forEach(track -> names.add(track.mName));
        }
        return names;
    }
}
