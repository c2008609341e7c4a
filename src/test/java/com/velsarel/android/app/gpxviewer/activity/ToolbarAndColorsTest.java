/*
 * Drives three screens reached through Settings rows from the main screen. Toolbar action buttons
 * are reordered by dragging, a track colour is edited through a menu and a hex entry, and start
 * and end marker icons are chosen from the icon library or the file system, or reset to the
 * default. The tests check the values stored in AppSettings and the changed flag each screen sets
 * in AppState. The native-graphics test opens a real track and changes icons with the main screen
 * paused. It then resumes the main screen, waits for the markers to be redrawn and compares their
 * bitmaps, read from the map SDK by reflection.
 */
package com.velsarel.android.app.gpxviewer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.Marker;

import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.enumeration.TrackColorType;
import com.velsarel.android.app.gpxviewer.model.ListItemWithIcon;
import com.velsarel.android.app.gpxviewer.model.Track;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.AppState;
import com.velsarel.android.app.gpxviewer.preference.OpenedState;
import com.velsarel.android.app.gpxviewer.util.MapMarker;
import com.velsarel.android.app.gpxviewer.wrapper.GoogleMarkerWrapper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The toolbar buttons, track colours and start/end icons screens, as the settings start them.
 */
@RunWith(RobolectricTestRunner.class)
public class ToolbarAndColorsTest {

    /**
     * Kept beside the activity so helpers can pause and resume the main screen.
     */
    private ActivityController<MainActivity> mController;

    private MainActivity mMain;

    @Before
    public void setUp() {
        mController = Screens.startMain();
        mMain = mController.get();
    }

    /**
     * Robolectric's native graphics open a file to decode by creating it, so the icon names the
     * screens decode as paths become empty files in the working directory.
     */
    @After
    public void tearDown() {
        // delete() only returns false when a test made no such file.
        new File("default").delete();
        new File("marker_icon_food").delete();
    }

    @Test
    public void reordersTheToolbarButtons() {
        ToolbarActionButtonsActivity screen = Screens.start(ToolbarActionButtonsActivity.class, Screens.clickSetting(mMain,
                R.string.settings_section_user_interface, R.string.settings_item_user_interface_toolbar_action_buttons_name)).get();
        ListView list = screen.findViewById(android.R.id.list);
        // The live settings list, not a copy, so it shows the new order after the drag.
        List<Integer> buttons = AppSettings.getInstance().mToolbarActionButtons;
        int shown = list.getAdapter().getCount();
        // The adapter shows only the last shown entries of the stored list; for example, with 8
        // stored and 5 shown, entries 3 to 7 are copied and compared.
        List<Integer> before = new ArrayList<>(buttons.subList(buttons.size() - shown, buttons.size()));

        // Dragging row 0 onto row 1 must swap the first two shown buttons and leave the rest in
        // place.
        Screens.drag(list, 0, 1);

        List<Integer> after = buttons.subList(buttons.size() - shown, buttons.size());
        assertEquals(before.get(0), after.get(1));
        assertEquals(before.get(1), after.get(0));
        assertEquals(before.subList(2, shown), after.subList(2, shown));
        // The main screen is flagged to rebuild its toolbar buttons.
        assertTrue(AppState.getInstance().mMainActivity.mRefreshToolbarActionButtons);
    }

    @Test
    public void changesAColourOfTheTrackPalette() {
        TrackColorsActivity screen = Screens.start(TrackColorsActivity.class, Screens.clickSetting(mMain,
                R.string.settings_section_track_route, R.string.settings_item_track_route_track_route_colors_name)).get();
        assertEquals(screen.getString(R.string.settings_item_track_route_track_route_colors_name),
                ((Toolbar) screen.findViewById(R.id.toolbarActionbar)).getTitle().toString());
        ListView list = screen.findViewById(android.R.id.list);
        // Palette size before the edit, to prove the edit replaces a colour rather than adding
        // one.
        int count = AppSettings.getInstance().getTrackColors(TrackColorType.TRACK_ROUTE).size();

        // Row 1, the palette's second colour, opens its menu.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        Screens.idle();
        Screens.pickItem(screen.getString(R.string.track_route_colors_menu_edit_color));
        // Hex with full alpha, stored as the int 0xFF123456 at index 1.
        AppStart.enterText("#FF123456");

        List<Integer> colors = AppSettings.getInstance().getTrackColors(TrackColorType.TRACK_ROUTE);
        assertEquals(count, colors.size());
        // The cast unboxes the Integer, so both sides compare as numbers and not as an int against
        // an object.
        assertEquals(0xFF123456, (int) colors.get(1));
        assertTrue(AppState.getInstance().mTrackColorsActivity.mTrackColorsChanged);
    }

    @Test
    public void changesTheStartIcon() {
        TrackIconsActivity screen = Screens.start(TrackIconsActivity.class, Screens.clickSetting(mMain,
                R.string.settings_section_track_route, R.string.settings_item_track_route_start_end_icons_name)).get();
        ListView list = screen.findViewById(android.R.id.list);

        // Row 0 is the start icon, as the asserts on mStartMarkerIcon below show.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Screens.idle();
        Screens.pickItem(screen.getString(R.string.start_end_icons_menu_choose_from_library));
        DialogFragment library = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("TAG_DIALOG_LIBRARY_MARKER_ICON");
        ListView icons = library.getView().findViewById(android.R.id.list);
        // Library row 2 is taken; the assertion below names it marker_icon_flag.
        icons.performItemClick(icons.getAdapter().getView(2, null, icons), 2, 2);
        Screens.idle();

        assertEquals("marker_icon_flag", AppSettings.getInstance().mStartMarkerIcon);
        // Only the start row was changed, so the end icon keeps its default.
        assertEquals("default", AppSettings.getInstance().mEndMarkerIcon);
        // The visible row's description is updated too, not just the stored setting.
        assertEquals("marker_icon_flag", ((ListItemWithIcon) list.getAdapter().getItem(0)).getDescription());
        assertTrue(AppState.getInstance().mTrackIconsActivity.mIconsChanged);
    }

    /**
     * Native graphics decode images as a device does: the legacy ones make a blank bitmap of any
     * missing file, also of a library icon's name.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void drawsTheTrackMarkersWithTheChosenIcons() throws Exception {
        // The file browser opens at the external storage
        Screens.storage();
        // A solid red 40 by 40 bitmap written as PNG, which is lossless, so the decoded end marker
        // can match it pixel for pixel.
        Bitmap red = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        try (FileOutputStream png = new FileOutputStream(new File(AppSettings.EXTERNAL_STORAGE_DIR, "red.png"))) {
            red.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        File gpx = AppStart.writeFile("walk.gpx", AppStart.WALK_GPX.getBytes());
        mMain.executeOpenAndDrawTrackFiles(new ArrayList<>(Arrays.asList(gpx.getAbsolutePath())), false, false, false);
        AppStart.waitFor(() -> OpenedState.getInstance().getTracksFiles().mTracksFiles.size() == 1);
        // Held so its marker ids can be read after the map redraws.
        Track track = OpenedState.getInstance().getTracksFiles().mTracksFiles.get(0).mTracks.get(0);

        TrackIconsActivity screen = openIcons();
        ListView list = screen.findViewById(android.R.id.list);
        // Rows are picked by their text here, rather than by position as in the previous test.
        Screens.clickRow(list, screen.getString(R.string.other_track_route_start));
        Screens.pickItem(screen.getString(R.string.start_end_icons_menu_choose_from_library));
        DialogFragment library = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("TAG_DIALOG_LIBRARY_MARKER_ICON");
        // The library's food row, later compared with the marker_icon_food drawable decoded from
        // resources.
        Screens.clickRow(library.getView().findViewById(android.R.id.list), "food");
        Screens.clickRow(list, screen.getString(R.string.other_track_route_end));
        Screens.pickItem(screen.getString(R.string.start_end_icons_menu_choose_from_filesystem));
        DialogFragment files = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("TAG_DIALOG_FILE");
        // red.png is picked from the file dialog, which lists the external storage folder it was
        // written to.
        Screens.clickRow(files.getView().findViewById(android.R.id.list), "red.png");
        backToMain(screen, track);

        // sameAs compares size, configuration and every pixel.
        assertTrue(icon(track.mStartMarker).sameAs(BitmapFactory.decodeResource(mMain.getResources(), R.drawable.marker_icon_food)));
        assertTrue(icon(track.mEndMarker).sameAs(red));

        // A second visit resets only the start icon; the end icon stays as set.
        screen = openIcons();
        Screens.clickRow(screen.findViewById(android.R.id.list), screen.getString(R.string.other_track_route_start));
        Screens.pickItem(screen.getString(R.string.start_end_icons_menu_reset_to_default_icon));
        backToMain(screen, track);

        // The default marker, green for the start
        assertTrue(icon(track.mStartMarker).sameAs(MapMarker.getDefaultMarkerBitmap(MapMarker.HUE_GREEN)));
    }

    /**
     * Leaves the main screen for Settings > Tracks/routes > Start and end icons.
     */
    private TrackIconsActivity openIcons() {
        // Paused so the later resume in backToMain is what makes the main screen draw the markers
        // again.
        mController.pause();
        return Screens.start(TrackIconsActivity.class, Screens.clickSetting(mMain,
                R.string.settings_section_track_route, R.string.settings_item_track_route_start_end_icons_name)).get();
    }

    /**
     * Closes the screen and waits for the main screen to draw the track's markers again.
     */
    private void backToMain(TrackIconsActivity screen, Track track) throws Exception {
        screen.finish();
        mController.resume();
        // Polls until both marker ids are set to non-negative values.
        AppStart.waitFor(() -> track.mStartMarker > -1 && track.mEndMarker > -1);
    }

    /** The bitmap of the marker that the map holds (the SDK keeps it to itself). */
    private Bitmap icon(int markerId) throws Exception {
        // Private fields of the map SDK: the marker's icon descriptor and the descriptor's bitmap.
        Field icon = Marker.class.getDeclaredField("mIcon");
        Field bitmap = BitmapDescriptor.class.getDeclaredField("mBitmap");
        icon.setAccessible(true);
        bitmap.setAccessible(true);
        // The id is looked up through the map wrapper and cast to the Google wrapper to reach the
        // Marker it holds.
        return (Bitmap) bitmap.get(icon.get(((GoogleMarkerWrapper) mMain.mMapWrapper.getMarker(markerId)).getMarker()));
    }
}
