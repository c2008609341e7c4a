package com.velsarel.android.app.gpxviewer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.enumeration.TrackColorType;
import com.velsarel.android.app.gpxviewer.model.ListItemWithIcon;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.AppState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The toolbar buttons, track colours and start/end icons screens, as the settings start them.
 */
@RunWith(RobolectricTestRunner.class)
public class ToolbarAndColorsTest {

    private MainActivity mMain;

    @Before
    public void setUp() {
        mMain = Screens.startMain().get();
    }

    @Test
    public void reordersTheToolbarButtons() {
        ToolbarActionButtonsActivity screen = Screens.start(ToolbarActionButtonsActivity.class, Screens.clickSetting(mMain,
                R.string.settings_section_user_interface, R.string.settings_item_user_interface_toolbar_action_buttons_name)).get();
        ListView list = screen.findViewById(android.R.id.list);
        List<Integer> buttons = AppSettings.getInstance().mToolbarActionButtons;
        int shown = list.getAdapter().getCount();
        List<Integer> before = new ArrayList<>(buttons.subList(buttons.size() - shown, buttons.size()));

        Screens.drag(list, 0, 1);

        List<Integer> after = buttons.subList(buttons.size() - shown, buttons.size());
        assertEquals(before.get(0), after.get(1));
        assertEquals(before.get(1), after.get(0));
        assertEquals(before.subList(2, shown), after.subList(2, shown));
        assertTrue(AppState.getInstance().mMainActivity.mRefreshToolbarActionButtons);
    }

    @Test
    public void changesAColourOfTheTrackPalette() {
        TrackColorsActivity screen = Screens.start(TrackColorsActivity.class, Screens.clickSetting(mMain,
                R.string.settings_section_track_route, R.string.settings_item_track_route_track_route_colors_name)).get();
        ListView list = screen.findViewById(android.R.id.list);
        int count = AppSettings.getInstance().getTrackColors(TrackColorType.TRACK_ROUTE).size();

        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        Screens.idle();
        Screens.pickItem(screen.getString(R.string.track_route_colors_menu_edit_color));
        AppStart.enterText("#FF123456");

        List<Integer> colors = AppSettings.getInstance().getTrackColors(TrackColorType.TRACK_ROUTE);
        assertEquals(count, colors.size());
        assertEquals(0xFF123456, (int) colors.get(1));
        assertTrue(AppState.getInstance().mTrackColorsActivity.mTrackColorsChanged);
    }

    @Test
    public void changesTheStartIcon() {
        TrackIconsActivity screen = Screens.start(TrackIconsActivity.class, Screens.clickSetting(mMain,
                R.string.settings_section_track_route, R.string.settings_item_track_route_start_end_icons_name)).get();
        ListView list = screen.findViewById(android.R.id.list);

        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Screens.idle();
        Screens.pickItem(screen.getString(R.string.start_end_icons_menu_choose_from_library));
        DialogFragment library = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("TAG_DIALOG_LIBRARY_MARKER_ICON");
        ListView icons = library.getView().findViewById(android.R.id.list);
        icons.performItemClick(icons.getAdapter().getView(2, null, icons), 2, 2);
        Screens.idle();

        assertEquals("marker_icon_flag", AppSettings.getInstance().mStartMarkerIcon);
        assertEquals("default", AppSettings.getInstance().mEndMarkerIcon);
        assertEquals("marker_icon_flag", ((ListItemWithIcon) list.getAdapter().getItem(0)).getDescription());
        assertTrue(AppState.getInstance().mTrackIconsActivity.mIconsChanged);
    }
}
