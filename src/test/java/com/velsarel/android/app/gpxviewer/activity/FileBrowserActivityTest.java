/*
 * Drives the file browser that the main screen's drawer starts, on a tracks folder setUp fills
 * with two GPX tracks, a KML file, a text file and a subfolder. Tests act on the browser's lists
 * through adapter rows and list listeners and pick items from its popups and dialogs. They check
 * the outcome on disk, in AppSettings, in the result the browser returns, or in the opened files
 * once that result is fed back to the main screen. The helpers at the end find entries by name and
 * turn them into adapter positions.
 */
package com.velsarel.android.app.gpxviewer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.fragment.FavoritesBrowserFragment;
import com.velsarel.android.app.gpxviewer.fragment.FileBrowserFragment;
import com.velsarel.android.app.gpxviewer.fragment.HistoryBrowserFragment;
import com.velsarel.android.app.gpxviewer.model.ListItemFile;
import com.velsarel.android.app.gpxviewer.model.TracksFile;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.AppState;
import com.velsarel.android.app.gpxviewer.preference.OpenedState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.server.HostMapping;

/**
 * The built-in file browser as the drawer's "Open files" starts it: listing, choosing, favourites
 * and history, file operations, and the download from a URL.
 */
@RunWith(RobolectricTestRunner.class)
public class FileBrowserActivityTest {

    /**
     * One-track GPX. The tests derive other files by replacing the track name, so a file's track
     * name tells which file was opened.
     */
    static final String GPX = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<gpx version=\"1.1\" creator=\"test\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n"
            + "<trk><name>Ridge</name><trkseg>\n"
            + "<trkpt lat=\"48.10\" lon=\"17.10\"><ele>200</ele></trkpt>\n"
            + "<trkpt lat=\"48.11\" lon=\"17.12\"><ele>210</ele></trkpt>\n"
            + "</trkseg></trk></gpx>\n";

    private File mTracks;

    private ActivityController<MainActivity> mMain;

    @Before
    public void setUp() throws Exception {
        mTracks = new File(Screens.storage(), "Tracks");
        mTracks.mkdirs();
        Files.writeString(new File(mTracks, "a.gpx").toPath(), GPX);
        Files.writeString(new File(mTracks, "b.gpx").toPath(), GPX.replace("Ridge", "Valley"));
        Files.writeString(new File(mTracks, "c.kml").toPath(), "<kml/>");
        // notes.txt is expected to be left out of the listing, which the first test checks.
        Files.writeString(new File(mTracks, "notes.txt").toPath(), "not a track");
        new File(mTracks, "sub").mkdirs();
        AppSettings.getInstance().mTracksDir = mTracks.getAbsolutePath();
        AppSettings.getInstance().mScreenshotsDir = new File(mTracks.getParentFile(), "Screenshots").getAbsolutePath();

        mMain = Screens.startMain();
    }

    @Test
    public void listsTrackFilesOfAFolderAndReturnsTheChosenOnes() {
        FileBrowserActivity browser = openFileBrowser();
        ListView list = list(browser, FileBrowserFragment.class);

        // The parent entry and the subfolder come before the files, and notes.txt is absent.
        assertEquals(Arrays.asList("..", "sub", "a.gpx", "b.gpx", "c.kml"), names(list));

        click(list, "a.gpx");
        click(list, "c.kml");
        // Clicks mark files as chosen. Open must finish the browser with RESULT_OK and the
        // absolute paths of the chosen files, in click order, under EXTRA_FILE_PATHS.
        browser.findViewById(R.id.buttonOpen).performClick();

        ShadowActivity shadow = shadowOf(browser);
        assertTrue(browser.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals(Arrays.asList(path("a.gpx"), path("c.kml")),
                shadow.getResultIntent().getStringArrayListExtra(FileBrowserActivity.EXTRA_FILE_PATHS));
    }

    @Test
    public void listsStarredFilesInFavouritesAndOpenedOnesInHistory() throws Exception {
        FileBrowserActivity browser = openFileBrowser();
        ListView list = list(browser, FileBrowserFragment.class);
        // The star is clicked on a row view the adapter builds, so a.gpx becomes a favourite
        // without being chosen; only b.gpx is then opened.
        row(list, "a.gpx").findViewById(R.id.imageViewFavorite).performClick();
        click(list, "b.gpx");
        browser.findViewById(R.id.buttonOpen).performClick();
        returnToMain(browser);
        AppStart.waitFor(() -> OpenedState.getInstance().getTracksFiles().mTracksFiles.size() == 1);
        assertEquals("Valley", OpenedState.getInstance().getTracksFiles().mTracksFiles.get(0).mTracks.get(0).mName);

        browser = openFileBrowser();
        TabLayout tabs = browser.findViewById(R.id.tabLayoutTabs);
        // Tab 1 is expected to show favourites and tab 2 history; each selection is idled so the
        // tab's fragment has a view before list() looks it up.
        tabs.getTabAt(1).select();
        Screens.idle();
        assertEquals(Arrays.asList("a.gpx"), names(list(browser, FavoritesBrowserFragment.class)));
        tabs.getTabAt(2).select();
        Screens.idle();
        List<String> history = names(list(browser, HistoryBrowserFragment.class));
        // History must hold the opened b.gpx and not a.gpx, which was only starred.
        assertTrue(history.toString(), history.contains("b.gpx") && !history.contains("a.gpx"));
    }

    @Test
    public void createsAFolderRenamesDeletesAndCutsAndPastesAFile() throws Exception {
        FileBrowserActivity browser = openFileBrowser();
        ListView list = list(browser, FileBrowserFragment.class);

        menu(browser, R.id.menu_create_directory);
        // enterText fills the dialog's field and presses OK. The folder must then exist on disk
        // and show in the list without any wait.
        AppStart.enterText("Trips");
        assertTrue(new File(mTracks, "Trips").isDirectory());
        assertTrue(names(list).contains("Trips"));

        longClick(list, "a.gpx");
        Screens.pickItem(browser.getString(R.string.dialog_button_rename));
        // Only the base name is typed; the file keeps its .gpx ending and becomes alps.gpx.
        AppStart.enterText("alps");
        assertFalse(new File(mTracks, "a.gpx").exists());
        assertTrue(new File(mTracks, "alps.gpx").isFile());
        assertTrue(names(list).contains("alps.gpx"));

        longClick(list, "b.gpx");
        Screens.pickItem(browser.getString(R.string.dialog_button_delete));
        AppStart.clickButton(DialogInterface.BUTTON_POSITIVE);
        // Deletion is polled for, first on disk and then in a list looked up afresh.
        AppStart.waitFor(() -> !new File(mTracks, "b.gpx").exists());
        AppStart.waitFor(() -> !names(list(browser, FileBrowserFragment.class)).contains("b.gpx"));

        long size = new File(mTracks, "c.kml").length();
        longClick(list, "c.kml");
        Screens.pickItem(browser.getString(R.string.dialog_button_cut));
        // Clicking Trips opens that folder. The long press on its parent entry then offers Paste,
        // whose label carries the count of cut files (one here). c.kml must end up inside Trips at
        // its full size and be gone from the tracks folder.
        click(list, "Trips");
        longClick(list, "..");
        Screens.pickItem(browser.getString(R.string.dialog_button_paste, 1));
        AppStart.waitFor(() -> new File(mTracks, "Trips/c.kml").length() == size && !new File(mTracks, "c.kml").exists());
    }

    @Test
    public void aSearchInAFolderGoesBackToTheFolderItStartedFrom() throws Exception {
        // d.gpx exists only in sub, so finding it shows the search ran in the long-pressed folder.
        Files.writeString(new File(mTracks, "sub/d.gpx").toPath(), GPX);
        FileBrowserActivity browser = openFileBrowser();

        longClick(list(browser, FileBrowserFragment.class), "sub");
        Screens.pickItem(browser.getString(R.string.dialog_search));
        AppStart.enterText("d");
        AppStart.waitFor(() -> names(list(browser, FileBrowserFragment.class)).contains("d.gpx"));

        // Back must leave the search results and show the tracks folder again, where a.gpx lives.
        browser.onBackPressed();
        AppStart.waitFor(() -> names(list(browser, FileBrowserFragment.class)).contains("a.gpx"));
    }

    @Test
    public void backFromTheAccessScreensARefusedRenameKeepsTheStarAndACutMovesOnlyAPastedFile() throws Exception {
        FileBrowserActivity browser = openFileBrowser();
        FileBrowserFragment fragment = AppStart.fragment(browser, FileBrowserFragment.class);
        ListView list = list(browser, FileBrowserFragment.class);
        row(list, "a.gpx").findViewById(R.id.imageViewFavorite).performClick();

        // A name the folder can't take is refused, access is asked for and not given
        longClick(list, "a.gpx");
        Screens.pickItem(browser.getString(R.string.dialog_button_rename));
        AppStart.enterText("x/alps");
        // The refused rename starts an activity for result. Answering it with RESULT_CANCELED must
        // leave the favourites holding a.gpx's unchanged path.
        shadowOf(browser).receiveResult(shadowOf(browser).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        Screens.idle();
        assertEquals(Arrays.asList(path("a.gpx")), AppSettings.getInstance().mFavoriteFiles);

        // A cut stays where it is when the folder granted doesn't hold the folder pasted into
        longClick(list, "a.gpx");
        Screens.pickItem(browser.getString(R.string.dialog_button_cut));
        // The grant is delivered straight to the fragment with a tree URI for the Download folder,
        // which doesn't hold the tracks folder, so a.gpx must stay in place.
        fragment.onActivityResult(AppState.REQUEST_CODE_GRANT_WRITE_URI_PERMISSION_PASTE_FILES, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.externalstorage.documents/tree/primary%3ADownload")));
        Screens.idle();
        assertTrue(new File(mTracks, "a.gpx").isFile());

        // A cut pasted once all-files access is given moves the file
        long size = new File(mTracks, "b.gpx").length();
        longClick(list, "b.gpx");
        Screens.pickItem(browser.getString(R.string.dialog_button_cut));
        click(list, "sub");
        // An all-files access grant, RESULT_OK with no data, lets the pending paste run. b.gpx
        // must reach sub at its full size and leave the tracks folder.
        fragment.onActivityResult(AppState.REQUEST_CODE_ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION_PASTE_FILES, Activity.RESULT_OK, null);
        AppStart.waitFor(() -> new File(mTracks, "sub/b.gpx").length() == size);
        AppStart.waitFor(() -> !new File(mTracks, "b.gpx").exists());
    }

    @Test
    public void downloadsATrackFileFromAUrl() throws Exception {
        // summit.gpx, with its track renamed Summit, is written into a files folder under the
        // directory HostMapping.install() returns. The download of the URL below is expected to
        // bring in that file.
        File served = new File(HostMapping.install().getDataDir(), "files");
        served.mkdirs();
        Files.writeString(new File(served, "summit.gpx").toPath(), GPX.replace("Ridge", "Summit"));

        FileBrowserActivity browser = openFileBrowser();
        menu(browser, R.id.menu_download);
        EditText url = AppStart.latestDialog().findViewById(R.id.editTextUrl);
        url.setText("http://files.example/summit.gpx");
        AppStart.clickButton(DialogInterface.BUTTON_POSITIVE);
        // The download ends the browser with a result. Fed to the main screen, it must open a
        // local file named summit.gpx whose track is Summit.
        returnToMain(browser);

        AppStart.waitFor(() -> OpenedState.getInstance().getTracksFiles().mTracksFiles.size() == 1);
        TracksFile opened = OpenedState.getInstance().getTracksFiles().mTracksFiles.get(0);
        assertEquals("summit.gpx", new File(opened.mFilePath).getName());
        assertTrue(new File(opened.mFilePath).isFile());
        assertEquals("Summit", opened.mTracks.get(0).mName);
    }

    private FileBrowserActivity openFileBrowser() {
        Intent intent = Screens.clickDrawer(mMain.get(), 0);
        assertEquals(FileBrowserActivity.class.getName(), intent.getComponent().getClassName());
        return Screens.start(FileBrowserActivity.class, intent).get();
    }

    /**
     * Picks an item of the browser's options menu.
     */
    private static void menu(FileBrowserActivity browser, int id) {
        // The fragment's menu button opens the popup, and idling lets it show before the item is
        // clicked by id.
        AppStart.fragment(browser, FileBrowserFragment.class).getView().findViewById(R.id.imageViewMenu).performClick();
        Screens.idle();
        AppStart.clickPopupItem(id);
    }

    private void returnToMain(FileBrowserActivity browser) {
        ShadowActivity shadow = shadowOf(browser);
        // The main screen's pending request is answered with the browser's result code and intent,
        // as happens when the browser finishes. The idle lets the main screen act on the result.
        Intent request = shadowOf(mMain.get()).getNextStartedActivityForResult().intent;
        shadowOf(mMain.get()).receiveResult(request, shadow.getResultCode(), shadow.getResultIntent());
        Screens.idle();
    }

    private String path(String name) {
        return new File(mTracks, name).getAbsolutePath();
    }

    private static ListView list(FileBrowserActivity browser, Class<? extends Fragment> type) {
        return AppStart.fragment(browser, type).getView().findViewById(android.R.id.list);
    }

    /**
     * Only ListItemFile items are named, and an index into this list is used as the adapter
     * position by the helpers below.
     */
    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof ListItemFile) {
                names.add(((ListItemFile) item).getName());
            }
        }
        return names;
    }

    private static int position(ListView list, String name) {
        int position = names(list).indexOf(name);
        assertTrue(name, position >= 0);
        return position;
    }

    private static View row(ListView list, String name) {
        // A new row view from the adapter, not one attached to the list; its child views are
        // clicked directly.
        return list.getAdapter().getView(position(list, name), null, list);
    }

    private static void click(ListView list, String name) {
        int position = position(list, name);
        list.performItemClick(row(list, name), position, position);
        Screens.idle();
    }

    private static void longClick(ListView list, String name) {
        int position = position(list, name);
        // The list's long-click listener is called directly with the row, passing the position as
        // the id too; the idle lets the dialog it opens appear.
        list.getOnItemLongClickListener().onItemLongClick(list, row(list, name), position, position);
        Screens.idle();
    }
}
