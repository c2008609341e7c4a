/*
 * Drives the app's map settings under Robolectric the way a user would, then checks what the taps
 * leave behind: values in AppSettings, the reload flags on AppState's main activity, and files on
 * disk. Each test starts inside the Maps section of the settings list, finds rows by their name
 * resource, and clicks rows and dialog buttons. A tap that starts a screen only records an intent,
 * so startNext reads that intent from the starting activity's shadow and builds the target screen
 * with it. Main-looper work runs only when idle() drains it. Results that arrive later are awaited
 * by loops of up to 400 rounds of 25 ms, about 10 seconds.
 */
package com.velsarel.android.app.gpxviewer.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.maps.model.Tile;
import com.velsarel.android.app.gpxviewer.MainApplication;
import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.enumeration.OfflineMapDataType;
import com.velsarel.android.app.gpxviewer.enumeration.OfflineMapStyleType;
import com.velsarel.android.app.gpxviewer.model.CustomTMSProvider;
import com.velsarel.android.app.gpxviewer.model.ListItemSection;
import com.velsarel.android.app.gpxviewer.model.ListItemOfflineMap;
import com.velsarel.android.app.gpxviewer.model.ListItemSetting;
import com.velsarel.android.app.gpxviewer.model.ListItemWithIcon;
import com.velsarel.android.app.gpxviewer.model.OfflineMapStyle;
import com.velsarel.android.app.gpxviewer.model.OfflineMapsDownloaded;
import com.velsarel.android.app.gpxviewer.model.TMSProvider;
import com.velsarel.android.app.gpxviewer.model.TMSTileProviderFactory;
import com.velsarel.android.app.gpxviewer.model.WMSProvider;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.AppState;
import com.velsarel.android.app.gpxviewer.util.FileSystemBase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import standin.server.HostMapping;

/**
 * The map sources of Settings → Maps, each started from its settings row as the app starts it:
 * a custom online (TMS) map, a WMS map, the offline map style and the offline map data.
 */
@RunWith(RobolectricTestRunner.class)
public class MapSourcesTest {

    /**
     * Shows the Maps section once openMapsSettings has run; tests click its rows and read the
     * intents it records.
     */
    private SettingsActivity mSettings;

    /**
     * Runs before each test: builds SettingsActivity through the whole setup() lifecycle, then
     * opens the Maps section so every test starts at the same rows.
     */
    @Before
    public void openMapsSettings() throws Exception {
        // Installed before any activity is built; writeCatalogueMap calls install() again to reach
        // its data folder.
        HostMapping.install();
        mSettings = Robolectric.buildActivity(SettingsActivity.class,
                new Intent(MainApplication.getAppContext(), SettingsActivity.class)).setup().get();
        // clickRow fails the test at once if the section row is missing, and idles so that the
        // section's rows are in place before the test looks for them.
        clickRow(mSettings.findViewById(R.id.listViewMain), R.string.settings_section_maps);
    }

    @Test
    public void addsACustomOnlineMapAndRequestsItsTilesFromTheTileServer() throws Exception {
        // Clicking the manager row only records an intent; startNext builds the manager from it
        // and asserts that it is the expected class.
        clickRow(mSettings.findViewById(R.id.listViewMain), R.string.settings_item_map_tms_manager_name);
        TMSManagerActivity manager = startNext(mSettings, TMSManagerActivity.class);

        // The floating action button opens the add dialog; latestDialog idles first so the dialog
        // exists before its fields are filled.
        manager.findViewById(R.id.fab).performClick();
        AlertDialog dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.editTextName)).setText("Stand-in streets");
        ((EditText) dialog.findViewById(R.id.editTextUrl)).setText("https://tile.openstreetmap.org/{z}/{x}/{y}.png");
        // The positive button saves the new map; the idle lets the manager's list pick it up
        // before the count is checked.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // The new map is listed by the manager and offered by the settings' online map choice
        ListView list = manager.findViewById(android.R.id.list);
        // Exactly one entry shows that the add created a single map, with no duplicate.
        assertEquals(1, list.getAdapter().getCount());
        // Finishing the manager returns to the settings screen, whose own online map row is
        // clicked next.
        manager.finish();
        clickRow(mSettings.findViewById(R.id.listViewMain), R.string.settings_item_map_tms_provider_name);
        dialog = latestDialog();
        ListView maps = dialog.findViewById(R.id.listViewContent);
        // The new custom map is expected as the last entry of the choice list, so position count -
        // 1 is clicked; the provider checks below fail if it is listed elsewhere.
        int last = maps.getAdapter().getCount() - 1;
        maps.performItemClick(null, last, last);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // The choice is saved as a CustomTMSProvider with the typed name, and the main activity is
        // flagged to reload its online map.
        TMSProvider tmsProvider = AppSettings.getInstance().getTMSProvider();
        assertTrue(tmsProvider instanceof CustomTMSProvider);
        assertEquals("Stand-in streets", ((CustomTMSProvider) tmsProvider).mName);
        assertTrue(AppState.getInstance().mMainActivity.mReloadTMSMap);

        // The map's tile overlay asks its tiles from the address given
        Tile tile = TMSTileProviderFactory.createTMSTileProvider(tmsProvider).getTile(8, 5, 4);
        assertNotNull(tile);
        // decodeByteArray returns null for bytes that are not an image, so a non-image response
        // fails here rather than passing.
        Bitmap bitmap = BitmapFactory.decodeByteArray(tile.data, 0, tile.data.length);
        assertEquals(256, bitmap.getWidth());
        assertEquals(256, bitmap.getHeight());
    }

    @Test
    public void addsAWmsMapFromItsCapabilitiesAndChoosesALayer() throws Exception {
        clickRow(mSettings.findViewById(R.id.listViewMain), R.string.settings_item_map_wms_manager_name);
        WMSManagerActivity manager = startNext(mSettings, WMSManagerActivity.class);

        // The add dialog only needs the server URL; the name and layers come from the capabilities
        // it loads.
        manager.findViewById(R.id.fab).performClick();
        AlertDialog dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.editTextUrl)).setText("https://wms.example/maps");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The capabilities are loaded and the new provider's screen opens
        for (int i = 0; i < 400 && shadowOf(manager).peekNextStartedActivity() == null; i++) {
            Thread.sleep(25);
            idle();
        }
        WMSProviderActivity providerScreen = startNext(manager, WMSProviderActivity.class);
        // The service title shown on the screen comes from the loaded capabilities.
        assertEquals("Stand-in WMS", ((TextView) providerScreen.findViewById(R.id.textViewServiceInformationTitleValue)).getText().toString());

        // Item 0 of the format dialog and item 3 of the size dialog are the choices that the
        // assertions below expect as "image/png" and "256".
        providerScreen.findViewById(R.id.textViewImageFormatSettingsImageFormat).performClick();
        latestDialog().getListView().performItemClick(null, 0, 0);
        providerScreen.findViewById(R.id.textViewImageFormatSettingsImageSize).performClick();
        latestDialog().getListView().performItemClick(null, 3, 3);
        // The layer check box is found by its label "Grid"; the saved layers value below is
        // "grid".
        checkBox(providerScreen.findViewById(R.id.linearLayoutLayersSettingsContainer), "Grid").setChecked(true);

        // A test tile from the server, then the map is used
        providerScreen.findViewById(R.id.buttonConnectionSettingsTest).performClick();
        // The expected message is the whole formatted text, with the app name filled in, and it
        // must equal the latest dialog's message exactly.
        String testOk = String.format(providerScreen.getString(R.string.dialog_wms_test_ok), providerScreen.getString(R.string.app_name));
        // The test tile is loaded before its dialog appears, so this polls for up to 10 s.
        for (int i = 0; i < 400 && !isLatestDialogMessage(testOk); i++) {
            Thread.sleep(25);
            idle();
        }
        assertTrue(isLatestDialogMessage(testOk));

        // No idle follows "Use": the provider and the reload flag must already be saved when the
        // click returns.
        providerScreen.findViewById(R.id.buttonConnectionSettingsUse).performClick();
        WMSProvider wmsProvider = AppSettings.getInstance().getWMSProvider();
        assertNotNull(wmsProvider);
        assertEquals("grid", wmsProvider.mLayers);
        assertEquals("image/png", wmsProvider.mFormat);
        assertEquals("256", wmsProvider.mSize);
        assertTrue(AppState.getInstance().mMainActivity.mReloadWMSMap);
    }

    @Test
    public void choosesTheOfflineMapWithAStyle() throws Exception {
        // A downloaded offline map, as the data manager leaves it
        OfflineMapsDownloaded.OfflineMap offlineMap = new OfflineMapsDownloaded.OfflineMap(7, "Stand-in Valley", "", "");
        offlineMap.mData.add(new OfflineMapsDownloaded.OfflineMap.Data(8, OfflineMapDataType.VECTOR, "stand-in-valley.map", "", 35));
        assertTrue(offlineMap.save(mSettings));

        clickRow(mSettings.findViewById(R.id.listViewMain), R.string.settings_item_map_offline_map_style_name);
        AlertDialog dialog = latestDialog();
        ListView styles = dialog.findViewById(R.id.listViewContent);
        // The dialog's rows follow the order of these ids, so Topo's position is looked up by id
        // rather than hard-coded; if the id were absent, topo would stay -1.
        int[] styleIds = AppSettings.getInstance().getOfflineMapStyleItems(mSettings).mIds;
        int topo = -1;
        for (int i = 0; i < styleIds.length; i++) {
            if (styleIds[i] == AppSettings.OFFLINE_MAP_TOPO_ID) {
                topo = i;
            }
        }
        styles.performItemClick(null, topo, topo);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // Choosing a style also switches the offline map on, keeps the Topo id, and flags the main
        // activity to reload.
        assertTrue(AppSettings.getInstance().mOfflineMap);
        assertEquals(AppSettings.OFFLINE_MAP_TOPO_ID, AppSettings.getInstance().mOfflineMapStyleId);
        assertTrue(AppState.getInstance().mMainActivity.mReloadOfflineMap);
    }

    @Test
    public void offersTheDataManagerWhenNoOfflineMapIsDownloaded() throws Exception {
        // The current style id is kept so the test can show that a refused choice leaves it
        // unchanged.
        int styleId = AppSettings.getInstance().mOfflineMapStyleId;

        clickRow(mSettings.findViewById(R.id.listViewMain), R.string.settings_item_map_offline_map_style_name);
        AlertDialog dialog = latestDialog();
        ((ListView) dialog.findViewById(R.id.listViewContent)).performItemClick(null, 0, 0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AlertDialog noData = latestDialog();
        assertTrue(isLatestDialogMessage(mSettings.getString(R.string.dialog_no_offline_map_data_detected)));
        // Accepting the prompt opens the data manager; the offline map stays off and the style
        // stays as it was.
        noData.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertFalse(AppSettings.getInstance().mOfflineMap);
        assertEquals(styleId, AppSettings.getInstance().mOfflineMapStyleId);
        // getNextStartedActivity consumes the recorded intent, and its target must be the data
        // manager.
        assertEquals(OfflineMapsManagerActivity.class.getName(), shadowOf(mSettings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void addsAnOfflineMapStyleEditsAndUsesIt() throws Exception {
        clickRow(mSettings.findViewById(R.id.listViewMain), R.string.settings_item_map_offline_map_style_manager_name);
        // Unlike startNext, this keeps the controller so that the manager can be paused and
        // resumed after editing.
        ActivityController<OfflineMapStyleManagerActivity> managerController = Robolectric.buildActivity(
                OfflineMapStyleManagerActivity.class, shadowOf(mSettings).getNextStartedActivity()).setup();
        OfflineMapStyleManagerActivity manager = managerController.get();

        // "Add" makes a Basic style and opens it: it becomes a Walkabout style named "Hiking"
        manager.findViewById(R.id.fab).performClick();
        OfflineMapStyleActivity editor = startNext(manager, OfflineMapStyleActivity.class);
        ListView rows = editor.findViewById(android.R.id.list);
        clickRow(rows, R.string.offline_map_style_item_offline_map_style_name);
        // Item 8 of the style type list is the one that the final assertion expects to be
        // WALKABOUT.
        latestDialog().getListView().performItemClick(null, 8, 8);
        clickRow(rows, R.string.offline_map_style_item_name_name);
        AlertDialog nameDialog = latestDialog();
        // The name dialog's field is found by walking its view tree for the first EditText, not by
        // an id.
        firstEditText(nameDialog.getWindow().getDecorView()).setText("Hiking");
        nameDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The editor is finished before the manager is shown again, as it would be on leaving the
        // screen.
        editor.finish();

        // Back in the list, the style is used
        managerController.pause().resume();
        ListView list = manager.findViewById(android.R.id.list);
        int position = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The listed name joins the type's name and the postfix with " - ".
            if (((ListItemWithIcon) list.getAdapter().getItem(i)).getName().equals("Walkabout - Hiking")) {
                position = i;
            }
        }
        assertTrue(position >= 0);
        list.performItemClick(null, position, position);
        // Item 2 of the row's action list is the one that makes the style current, as the checks
        // below require.
        latestDialog().getListView().performItemClick(null, 2, 2);
        idle();

        OfflineMapStyle style = AppSettings.getInstance().getOfflineMapStyleById(AppSettings.getInstance().mOfflineMapStyleId);
        assertEquals(OfflineMapStyleType.WALKABOUT, style.getOfflineMapStyleType());
        assertEquals("Hiking", style.mNamePostfix);
        // Styles made by "Add" get ids from STARTING_CUSTOM_OFFLINE_MAP_STYLE_ID upwards.
        assertTrue(style.getId() >= OfflineMapStyleManagerActivity.STARTING_CUSTOM_OFFLINE_MAP_STYLE_ID);
        assertTrue(AppState.getInstance().mMainActivity.mReloadOfflineMap);
    }

    @Test
    public void downloadsAnOfflineMapFromTheCatalogue() throws Exception {
        byte[] mapData = "vector tiles of the Stand-in Valley".getBytes("UTF-8");
        writeCatalogueMap("Stand-in Valley", mapData);
        OfflineMapsManagerActivity manager = openCatalogue();
        tapMap(manager, "Stand-in Valley");

        // Each round loads a fresh object from storage, so a save made by the download after the
        // previous round is seen.
        OfflineMapsDownloaded downloaded = new OfflineMapsDownloaded();
        for (int i = 0; i < 400 && downloaded.getOfflineMapsSorted().isEmpty(); i++) {
            Thread.sleep(25);
            idle();
            downloaded = new OfflineMapsDownloaded();
            downloaded.load(manager);
        }
        assertEquals(1, downloaded.mOfflineMaps.size());
        OfflineMapsDownloaded.OfflineMap map = downloaded.mOfflineMaps.get(0);
        assertEquals("Stand-in Valley", map.mName);
        assertEquals(1, map.mData.size());
        // The stored file must hold exactly the bytes that were put into the catalogue.
        File file = new File(FileSystemBase.getOfflineMapsDir(manager, OfflineMapDataType.VECTOR), map.mData.get(0).mFileName);
        assertArrayEquals(mapData, Files.readAllBytes(file.toPath()));
        assertTrue(AppState.getInstance().mMainActivity.mReloadOfflineMap);
    }

    @Test
    public void downloadsAnOfflineMapOfTwoVectorFilesFromTheCatalogue() throws Exception {
        // Both files sit in one map folder, so the catalogue offers them as one map with two
        // vector files.
        writeCatalogueMap("Stand-in Ridge", "north.map", "vector tiles of the north ridge".getBytes("UTF-8"));
        writeCatalogueMap("Stand-in Ridge", "south.map", "vector tiles of the south ridge".getBytes("UTF-8"));
        OfflineMapsManagerActivity manager = openCatalogue();
        tapMap(manager, "Stand-in Ridge");

        String failed = String.format(manager.getString(R.string.dialog_failure_download_offline_map), "Stand-in Ridge");
        OfflineMapsDownloaded downloaded = new OfflineMapsDownloaded();
        // The loop also stops on the failure dialog, so a failed download ends the wait early
        // instead of running the full 10 s.
        for (int i = 0; i < 400 && downloaded.getOfflineMapsSorted().isEmpty() && !isLatestDialogMessage(failed); i++) {
            Thread.sleep(25);
            idle();
            downloaded = new OfflineMapsDownloaded();
            downloaded.load(manager);
        }
        // Passing the failure text as the assertion message makes a failed download show its own
        // message.
        assertFalse(failed, isLatestDialogMessage(failed));
        assertEquals(1, downloaded.mOfflineMaps.size());
        List<String> parts = new ArrayList<>();
        for (OfflineMapsDownloaded.OfflineMap.Data data : downloaded.mOfflineMaps.get(0).mData) {
            File file = new File(FileSystemBase.getOfflineMapsDir(manager, data.mType), data.mFileName);
            parts.add(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        }
        // The order of a map's data entries is not fixed, so the contents are sorted before
        // comparing.
        Collections.sort(parts);
        assertEquals(Arrays.asList("vector tiles of the north ridge", "vector tiles of the south ridge"), parts);
    }

    @Test
    public void dropsAnOfflineMapWhoseChecksumDoesNotMatch() throws Exception {
        writeCatalogueMap("Stand-in Hills", "vector tiles of the Stand-in Hills".getBytes("UTF-8"));
        OfflineMapsManagerActivity manager = openCatalogue();
        // The file changes on the server after the catalogue gave its checksum
        writeCatalogueMap("Stand-in Hills", "VECTOR TILES OF THE STAND-IN HILLS".getBytes("UTF-8"));
        // The tap comes after the rewrite, so the downloaded bytes differ from the ones the
        // catalogue described when it loaded.
        tapMap(manager, "Stand-in Hills");

        String damaged = String.format(manager.getString(R.string.dialog_failure_checksum_offline_map), "Stand-in Hills");
        // Polls up to 10 s for the checksum failure message.
        for (int i = 0; i < 400 && !isLatestDialogMessage(damaged); i++) {
            Thread.sleep(25);
            idle();
        }
        assertTrue(isLatestDialogMessage(damaged));
        OfflineMapsDownloaded downloaded = new OfflineMapsDownloaded();
        downloaded.load(manager);
        // A rejected download records no map and leaves no file in the vector folder.
        assertTrue(downloaded.mOfflineMaps.isEmpty());
        assertFalse(new File(FileSystemBase.getOfflineMapsDir(manager, OfflineMapDataType.VECTOR), "stand-in-hills.map").exists());
    }

    /**
     * Puts a vector map file of the given map into the catalogue's folder.
     */
    private static void writeCatalogueMap(String name, byte[] data) throws Exception {
        writeCatalogueMap(name, name.toLowerCase(Locale.ROOT).replace(' ', '-') + ".map", data);
    }

    /**
     * Puts a vector file of the given map, under the given file name, into the catalogue's folder.
     */
    private static void writeCatalogueMap(String name, String fileName, byte[] data) throws Exception {
        // The folder is offline-maps/<map name>/vector under the mapping's data folder; mkdirs
        // returns false when it already exists, which is fine here.
        File mapDir = new File(HostMapping.install().getDataDir(), "offline-maps/" + name + "/vector");
        mapDir.mkdirs();
        // FileOutputStream truncates an existing file, so a second call with the same names
        // replaces the content, as the checksum test needs.
        try (FileOutputStream outputStream = new FileOutputStream(new File(mapDir, fileName))) {
            outputStream.write(data);
        }
    }

    /**
     * Opens the offline map data manager from its settings row and, once it has loaded the
     * catalogue, lists the catalogue with "add".
     */
    private OfflineMapsManagerActivity openCatalogue() throws Exception {
        // The device has 4 MB free where the offline maps go
        ShadowStatFs.registerStats(AppSettings.getInstance().getOfflineMapsDir(), 1024, 1024, 1024);

        // The data manager is built from the intent that the row click recorded.
        clickRow(mSettings.findViewById(R.id.listViewMain), R.string.settings_item_map_offline_map_data_manager_name);
        OfflineMapsManagerActivity manager = startNext(mSettings, OfflineMapsManagerActivity.class);
        // The catalogue loads after the manager opens; the loop waits up to 10 s for
        // mOfflineMapsRemote, but it ends without failing if the catalogue never arrives.
        for (int i = 0; i < 400 && manager.mOfflineMapsRemote == null; i++) {
            Thread.sleep(25);
            idle();
        }
        // The floating action button switches the list to the catalogue's entries that can be
        // added; the idle lets it redraw.
        manager.mFab.performClick();
        idle();
        return manager;
    }

    /**
     * Taps the catalogue's row of the map, which downloads it.
     */
    private static void tapMap(OfflineMapsManagerActivity manager, String name) {
        // Rows are matched on their displayed name, and the first match is clicked; an absent name
        // fails the test.
        for (int i = 0; i < manager.mAdapter.getCount(); i++) {
            if (((ListItemOfflineMap) manager.mAdapter.getItem(i)).getName().equals(name)) {
                manager.mListView.performItemClick(null, i, i);
                return;
            }
        }
        fail("No map " + name);
    }

    //####################################################################################
    // Helpers
    //####################################################################################

    /**
     * Clicks the row of the settings list with the given name, as a tap does.
     */
    private static void clickRow(ListView list, int nameResId) {
        // Only section and setting rows carry a name resource; other rows map to 0, which is never
        // a valid resource id, so they never match.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            int itemNameResId = item instanceof ListItemSection ? ((ListItemSection) item).getNameResId()
                    : item instanceof ListItemSetting ? ((ListItemSetting) item).getNameResId() : 0;
            if (itemNameResId == nameResId) {
                // A freshly made row view is passed, so a click listener that reads the clicked
                // view gets one; the idle then runs whatever the click posted.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                idle();
                return;
            }
        }
        fail("No row " + list.getResources().getString(nameResId));
    }

    /**
     * Builds the activity the given one started last, with the intent it started it with.
     */
    private static <T extends Activity> T startNext(Activity from, Class<T> activityClass) {
        // Takes and removes the last recorded intent, and fails if there is none or if it targets
        // another class.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(activityClass.getName(), intent.getComponent().getClassName());
        // setup() runs create, start and resume and makes the activity visible, as a real launch
        // would.
        T activity = Robolectric.buildActivity(activityClass, intent).setup().get();
        idle();
        return activity;
    }

    /**
     * Idles first so a dialog posted by the previous click exists; with no dialog shown yet this
     * returns null.
     */
    private static AlertDialog latestDialog() {
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Only a showing AlertDialog counts; a dismissed dialog or any other kind gives false, and the
     * whole message text must match.
     */
    private static boolean isLatestDialogMessage(String message) {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        TextView textView = dialog instanceof AlertDialog && dialog.isShowing() ? dialog.findViewById(android.R.id.message) : null;
        return textView != null && message.equals(textView.getText().toString());
    }

    /**
     * Only the container's direct children are searched, and the first check box whose label
     * matches exactly is returned.
     */
    private static CheckBox checkBox(LinearLayout container, String text) {
        for (int i = 0; i < container.getChildCount(); i++) {
            if (container.getChildAt(i) instanceof CheckBox && text.equals(((CheckBox) container.getChildAt(i)).getText().toString())) {
                return (CheckBox) container.getChildAt(i);
            }
        }
        // fail throws, so the return below is never reached, but the compiler still needs it.
        fail("No check box " + text);
        return null;
    }

    /**
     * Searches depth-first in child order and returns the first EditText found, or null if the
     * tree has none.
     */
    private static EditText firstEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText editText = firstEditText(((ViewGroup) view).getChildAt(i));
            if (editText != null) {
                return editText;
            }
        }
        return null;
    }

    /**
     * Runs every task queued on the main looper so far.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
