/*
 * Edits one offline map style of the app settings, found by the id in the intent. The list shows
 * the style type and name, then only the options the style type supports (the style's has*
 * flags). Switch rows write straight into the style; the other rows open a list, text, seek bar
 * or file dialog. When the edited style is the selected one, every change raises the flags that
 * make the settings screen and MainActivity reload the offline map. Built-in styles (ids below
 * OfflineMapStyleManagerActivity.STARTING_CUSTOM_OFFLINE_MAP_STYLE_ID) keep their type and name.
 */
package com.velsarel.android.app.gpxviewer.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.SpannableString;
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

import com.peldelia.android.graphics.model.TerrainTheme;
import com.peldelia.android.graphics.model.ThemeColor;
import com.velsarel.android.app.gpxviewer.MainApplication;
import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.adapter.ListItemArrayAdapter;
import com.velsarel.android.app.gpxviewer.callback.SimpleCallbackParam;
import com.velsarel.android.app.gpxviewer.enumeration.AppTheme;
import com.velsarel.android.app.gpxviewer.enumeration.FileBrowserFilterType;
import com.velsarel.android.app.gpxviewer.enumeration.OfflineMapStyleType;
import com.velsarel.android.app.gpxviewer.fragment.FileBrowserBaseFragment;
import com.velsarel.android.app.gpxviewer.fragment.FileBrowserFragment;
import com.velsarel.android.app.gpxviewer.model.ListItem;
import com.velsarel.android.app.gpxviewer.model.ListItemSetting;
import com.velsarel.android.app.gpxviewer.model.ListItemSettingOfflineMapStyle;
import com.velsarel.android.app.gpxviewer.model.OfflineMapStyle;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.AppState;
import com.velsarel.android.app.gpxviewer.util.Dialog;
import com.velsarel.android.app.gpxviewer.util.Text;
import com.velsarel.android.app.gpxviewer.util.Util;

import java.io.File;
import java.util.ArrayList;

/**
 * Edit one offline map style.
 */
public class OfflineMapStyleActivity extends AppCompatActivity implements FileBrowserBaseFragment.OnCompleteListener
{
    /**
     * Extra name that specifies the offline map style id.
     */
    public static final String EXTRA_OFFLINE_MAP_STYLE_ID = "EXTRA_OFFLINE_MAP_STYLE_ID";

    /**
     * Value of the ARG_DIRECTORY argument of the file browser that picks the raster map file.
     */
    private static final String VALUE_ARG_OFFLINE_MAP_STYLE_RASTER_PATH = "VALUE_ARG_OFFLINE_MAP_STYLE_RASTER_PATH";

    /**
     * Range of the label level and the level of detail; the styles start at the highest.
     */
    private static final int LEVEL_MIN = 0;
    /**
     * Upper end of both seek bars, for the label level and the level of detail. With LEVEL_MIN at
     * 0, the bars cover the twelve values 0 to 11.
     */
    private static final int LEVEL_MAX = 11;

    private Toolbar mToolbarActionbar = null;

    /**
     * Its click listener is the mOnClickListener field. That field is set when the object is
     * built, so it is not null when onCreate attaches it.
     */
    private ListView mListView = null;

    /**
     * Stays null when no style matches the id. The click listener returns before reading it in
     * that case, and onFileBrowserBaseComplete checks the style first.
     */
    private ListItemArrayAdapter mAdapter = null;

    /**
     * The style edited here, the object held in the settings list; null for an unknown id.
     */
    private OfflineMapStyle mOfflineMapStyle = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The theme is set before setContentView, so the layout inflates with the app's base
        // theme.
        setTheme(AppSettings.getInstance().getThemeId(AppTheme.APP_BASE));
        setContentView(R.layout.activity_offline_map_style);

        // Without the id extra, or with an id that matches no style, the list stays empty.
        int offlineMapStyleId = getIntent().getIntExtra(EXTRA_OFFLINE_MAP_STYLE_ID, -1);
        // Every later read or write goes through this one reference. No method here looks the
        // style up again.
        mOfflineMapStyle = AppSettings.getInstance().getOfflineMapStyleById(offlineMapStyleId);

        mToolbarActionbar = findViewById(R.id.toolbarActionbar);
        // With the toolbar as action bar, the up arrow enabled below arrives in
        // onOptionsItemSelected as android.R.id.home.
        setSupportActionBar(mToolbarActionbar);

        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        Util.refreshAppCompatActivityLabel(this);

        mListView = findViewById(android.R.id.list);
        mListView.setOnItemClickListener(mOnClickListener);

        // Called once at creation. Afterwards it runs again only on a type change; every other
        // edit rebuilds a single row.
        fill();
    }

    /**
     * Fill the list with the settings of the style.
     */
    private void fill()
    {
        if (mOfflineMapStyle != null)
        {
            // A new adapter replaces the old one each time. That is how a type change drops rows
            // the new type lacks and adds rows it gains.
            mAdapter = new ListItemArrayAdapter(this, getListItems());
            mListView.setAdapter(mAdapter);
        }
    }

    /**
     * Return the rows: type and name, then the options the style type supports.
     *
     * @return      List items.
     */
    private ArrayList<ListItem> getListItems()
    {
        ArrayList<ListItem> listItems = new ArrayList<>();

        // Type and name rows always take positions 0 and 1. The optional rows follow in the fixed
        // order below, so a row's position depends on which has* flags are true.
        listItems.add(getListItemSetting(R.string.offline_map_style_item_offline_map_style_name));
        listItems.add(getListItemSetting(R.string.offline_map_style_item_name_name));

        // Each has* flag decides one row; a false flag leaves the option out, and it cannot be
        // edited here. For example, a style where only hasNormal and hasContours are true gets
        // four rows: type, name, normal, contours.
        if (mOfflineMapStyle.hasRasterPath())
            listItems.add(getListItemSetting(R.string.offline_map_style_item_raster_path_name));

        if (mOfflineMapStyle.hasNormal())
            listItems.add(getListItemSetting(R.string.offline_map_style_item_normal_name));

        if (mOfflineMapStyle.hasContours())
            listItems.add(getListItemSetting(R.string.offline_map_style_item_contours_name));

        if (mOfflineMapStyle.hasLabelLevel())
            listItems.add(getListItemSetting(R.string.offline_map_style_item_label_level_name));

        if (mOfflineMapStyle.hasLod())
            listItems.add(getListItemSetting(R.string.offline_map_style_item_lod_name));

        if (mOfflineMapStyle.hasThemeColor())
            listItems.add(getListItemSetting(R.string.offline_map_style_item_theme_color_name));

        if (mOfflineMapStyle.hasTerrainTheme())
            listItems.add(getListItemSetting(R.string.offline_map_style_item_terrain_theme_name));

        if (mOfflineMapStyle.hasBuildingExtrude())
            listItems.add(getListItemSetting(R.string.offline_map_style_item_building_extrude_name));

        if (mOfflineMapStyle.hasTransitOverlay())
            listItems.add(getListItemSetting(R.string.offline_map_style_item_transit_overlay_name));

        if (mOfflineMapStyle.hasBikeOverlay())
            listItems.add(getListItemSetting(R.string.offline_map_style_item_bike_overlay_name));

        if (mOfflineMapStyle.hasPathOverlay())
            listItems.add(getListItemSetting(R.string.offline_map_style_item_path_overlay_name));

        if (mOfflineMapStyle.hasBikeLines())
            listItems.add(getListItemSetting(R.string.offline_map_style_item_bike_lines_name));

        if (mOfflineMapStyle.hasHikeWaymarked())
            listItems.add(getListItemSetting(R.string.offline_map_style_item_hike_waymarked_name));

        return listItems;
    }

    /**
     * Return the row for the given name resource, built from the current style values.
     *
     * @param nameResId     Name string resource, also the row id.
     * @return              List item setting, null for an unknown resource.
     */
    private ListItemSettingOfflineMapStyle getListItemSetting(int nameResId)
    {
        // Every row carries the style id. The name resource also serves as the row id, so the
        // click listener and updateListItemSetting can tell rows apart by it.
        int id = mOfflineMapStyle.getId();
        String name = getString(nameResId);

        // Value rows pass false for the switch and format their current value into the
        // description. The switch rows further down pass true and get a fixed description instead.
        if (nameResId == R.string.offline_map_style_item_offline_map_style_name)
        {
            // The type is shown by its display name, not by its constant.
            SpannableString description = Text.formatSelectableSettingDesc(this, R.string.offline_map_style_item_offline_map_style_desc, OfflineMapStyleType.getDisplayName(this, mOfflineMapStyle.getOfflineMapStyleType()));
            return new ListItemSettingOfflineMapStyle(name, description, nameResId, false, id);
        }
        else if (nameResId == R.string.offline_map_style_item_name_name)
        {
            SpannableString description = Text.formatSelectableSettingDesc(this, R.string.offline_map_style_item_name_desc, mOfflineMapStyle.mNamePostfix);
            return new ListItemSettingOfflineMapStyle(name, description, nameResId, false, id);
        }
        else if (nameResId == R.string.offline_map_style_item_raster_path_name)
        {
            // The stored path is shown as it is, so an empty path shows an empty value.
            SpannableString description = Text.formatSelectableSettingDesc(this, R.string.offline_map_style_item_raster_path_desc, mOfflineMapStyle.mRasterPath);
            return new ListItemSettingOfflineMapStyle(name, description, nameResId, false, id);
        }
        else if (nameResId == R.string.offline_map_style_item_label_level_name)
        {
            // The integer level is turned into text for the description, e.g. a level of 11 shows
            // as "11".
            SpannableString description = Text.formatSelectableSettingDesc(this, R.string.offline_map_style_item_label_level_desc, String.valueOf(mOfflineMapStyle.mLabelLevel));
            return new ListItemSettingOfflineMapStyle(name, description, nameResId, false, id);
        }
        else if (nameResId == R.string.offline_map_style_item_lod_name)
        {
            SpannableString description = Text.formatSelectableSettingDesc(this, R.string.offline_map_style_item_lod_desc, String.valueOf(mOfflineMapStyle.mLod));
            return new ListItemSettingOfflineMapStyle(name, description, nameResId, false, id);
        }
        else if (nameResId == R.string.offline_map_style_item_theme_color_name)
        {
            // The names are in the order of the ThemeColor constants.
            String themeColor = getResources().getStringArray(R.array.offline_map_style_theme_colors)[mOfflineMapStyle.mThemeColor.ordinal()];
            SpannableString description = Text.formatSelectableSettingDesc(this, R.string.offline_map_style_item_theme_color_desc, themeColor);
            return new ListItemSettingOfflineMapStyle(name, description, nameResId, false, id);
        }
        else if (nameResId == R.string.offline_map_style_item_terrain_theme_name)
        {
            // The display name is looked up by the enum's ordinal, as for theme colours. The
            // terrain array needs at least as many entries as TerrainTheme has constants, or the
            // index goes out of bounds.
            String terrainTheme = getResources().getStringArray(R.array.offline_map_style_terrain_themes)[mOfflineMapStyle.mTerrainTheme.ordinal()];
            SpannableString description = Text.formatSelectableSettingDesc(this, R.string.offline_map_style_item_terrain_theme_desc, terrainTheme);
            return new ListItemSettingOfflineMapStyle(name, description, nameResId, false, id);
        }
        else if (nameResId == R.string.offline_map_style_item_normal_name)
        {
            // No current value is formatted into this description; the text is the same whatever
            // the switch state.
            return new ListItemSettingOfflineMapStyle(name, getString(R.string.offline_map_style_item_normal_desc), nameResId, true, id);
        }
        else if (nameResId == R.string.offline_map_style_item_contours_name)
        {
            return new ListItemSettingOfflineMapStyle(name, getString(R.string.offline_map_style_item_contours_desc), nameResId, true, id);
        }
        else if (nameResId == R.string.offline_map_style_item_building_extrude_name)
        {
            return new ListItemSettingOfflineMapStyle(name, getString(R.string.offline_map_style_item_building_extrude_desc), nameResId, true, id);
        }
        else if (nameResId == R.string.offline_map_style_item_transit_overlay_name)
        {
            return new ListItemSettingOfflineMapStyle(name, getString(R.string.offline_map_style_item_transit_overlay_desc), nameResId, true, id);
        }
        else if (nameResId == R.string.offline_map_style_item_bike_overlay_name)
        {
            return new ListItemSettingOfflineMapStyle(name, getString(R.string.offline_map_style_item_bike_overlay_desc), nameResId, true, id);
        }
        else if (nameResId == R.string.offline_map_style_item_path_overlay_name)
        {
            return new ListItemSettingOfflineMapStyle(name, getString(R.string.offline_map_style_item_path_overlay_desc), nameResId, true, id);
        }
        else if (nameResId == R.string.offline_map_style_item_bike_lines_name)
        {
            return new ListItemSettingOfflineMapStyle(name, getString(R.string.offline_map_style_item_bike_lines_desc), nameResId, true, id);
        }
        else if (nameResId == R.string.offline_map_style_item_hike_waymarked_name)
        {
            return new ListItemSettingOfflineMapStyle(name, getString(R.string.offline_map_style_item_hike_waymarked_desc), nameResId, true, id);
        }

        // Reached only for a resource no branch above handles. getListItems passes only handled
        // resources, so it never adds a null row.
        return null;
    }

    /**
     * Marks the offline map for reload when the edited style is the selected one.
     */
    private void offlineMapStyleChanged()
    {
        // Edits to a style that is not selected change only the stored settings. No reload is
        // requested, since that style is not on screen.
        if (AppSettings.getInstance().mOfflineMapStyleId == mOfflineMapStyle.getId())
        {
            // These two flags are only set here, never cleared. The screens that read them decide
            // when to reload.
            AppState.getInstance().mOfflineMapStyleManagerActivity.mOfflineMapStyleChanged = true;
            AppState.getInstance().mMainActivity.mReloadOfflineMap = true;
        }
    }

    /*
     * onItemClick.
     */
    private AdapterView.OnItemClickListener mOnClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, final int position, long l)
        {
            // Without a style there are no rows, so this guard mostly keeps the listener from
            // dereferencing a null style.
            if (mOfflineMapStyle == null)
                return;

            // Every adapter item comes from getListItemSetting, which only builds
            // ListItemSettingOfflineMapStyle, so this cast holds.
            final ListItemSettingOfflineMapStyle listItem = (ListItemSettingOfflineMapStyle) mAdapter.getItem(position);
            // Final, as are position and listItem, so the dialog callbacks below can use them
            // after this method returns.
            final int id = listItem.getNameResId();

            if (listItem.getWithSwitchButton())
            {
                // A click on the row does not toggle the switch itself, so it is flipped here and
                // the style field is read back from it.
                SwitchCompat switchButton = view.findViewById(R.id.switchButton);
                switchButton.setChecked(!switchButton.isChecked());
                // The value is read back from the switch after flipping. For example, a switch
                // that was off is set on, checked becomes true, and the matching field is stored
                // as true.
                boolean checked = switchButton.isChecked();

                if (id == R.string.offline_map_style_item_normal_name)
                    mOfflineMapStyle.mNormal = checked;
                else if (id == R.string.offline_map_style_item_contours_name)
                    mOfflineMapStyle.mContours = checked;
                else if (id == R.string.offline_map_style_item_building_extrude_name)
                    mOfflineMapStyle.mBuildingExtrude = checked;
                else if (id == R.string.offline_map_style_item_transit_overlay_name)
                    mOfflineMapStyle.mTransitOverlay = checked;
                else if (id == R.string.offline_map_style_item_bike_overlay_name)
                    mOfflineMapStyle.mBikeOverlay = checked;
                else if (id == R.string.offline_map_style_item_path_overlay_name)
                    mOfflineMapStyle.mPathOverlay = checked;
                else if (id == R.string.offline_map_style_item_bike_lines_name)
                    mOfflineMapStyle.mBikeLines = checked;
                else if (id == R.string.offline_map_style_item_hike_waymarked_name)
                    mOfflineMapStyle.mHikeWaymarked = checked;

                // Switch edits raise the reload flags at once, since no dialog stands between the
                // click and the change.
                offlineMapStyleChanged();
            }
            else if (id == R.string.offline_map_style_item_offline_map_style_name)
            {
                // The names array is indexed by OfflineMapStyleType ordinal. The current type's
                // ordinal preselects a row, and the chosen index maps back through values().
                String[] offlineMapsNames = getResources().getStringArray(R.array.offline_maps_names);

                Dialog.showListOneRowDialog(OfflineMapStyleActivity.this, getString(R.string.offline_map_style_item_offline_map_style_name), offlineMapsNames, mOfflineMapStyle.getOfflineMapStyleType().ordinal(), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // For example, picking the row at index 2 selects
                        // OfflineMapStyleType.values()[2].
                        OfflineMapStyleType offlineMapStyleType = OfflineMapStyleType.values()[which];

                        // Picking the type already set does nothing, so the options are not reset
                        // to defaults.
                        if (offlineMapStyleType != mOfflineMapStyle.getOfflineMapStyleType())
                        {
                            // A new type resets every option to that type's defaults; only the
                            // name the user gave is kept. The rows differ by type, so the whole
                            // list is rebuilt.
                            String namePostfix = mOfflineMapStyle.mNamePostfix;
                            mOfflineMapStyle.setMapStyle(offlineMapStyleType);
                            mOfflineMapStyle.mNamePostfix = namePostfix;

                            fill();
                            // The flags are raised after the list is rebuilt, so the reload sees
                            // the new type's defaults.
                            offlineMapStyleChanged();
                        }
                    }
                });
            }
            else if (id == R.string.offline_map_style_item_name_name)
            {
                // The dialog opens with the current name as its starting text.
                Dialog.showEnterTextInputDialog(OfflineMapStyleActivity.this, getString(R.string.offline_map_style_item_name_name), mOfflineMapStyle.mNamePostfix, new SimpleCallbackParam<EditText>()
                {
                    @Override
                    public void call(EditText editText)
                    {
                        // Surrounding spaces are trimmed, so "  Hills " is stored as "Hills", and
                        // blank input is stored as an empty string.
                        mOfflineMapStyle.mNamePostfix = editText.getText().toString().trim();
                        // Only the clicked row is rebuilt, at the position captured when the
                        // dialog opened.
                        updateListItemSetting(position, id);
                    }
                });
            }
            else if (id == R.string.offline_map_style_item_raster_path_name)
            {
                // The chosen file does not come back here. It arrives later in
                // onFileBrowserBaseComplete.
                showRasterPathFileBrowser();
            }
            else if (id == R.string.offline_map_style_item_label_level_name)
            {
                // The bar starts at the current level and spans LEVEL_MIN to LEVEL_MAX.
                Dialog.showSeekBarDialog(OfflineMapStyleActivity.this, getString(R.string.offline_map_style_item_label_level_name), mOfflineMapStyle.mLabelLevel, LEVEL_MIN, LEVEL_MAX, new SimpleCallbackParam<Integer>()
                {
                    @Override
                    public void call(Integer progress)
                    {
                        // The progress is offset by LEVEL_MIN. With LEVEL_MIN at 0, a bar position
                        // of 7 stores level 7.
                        mOfflineMapStyle.mLabelLevel = LEVEL_MIN + progress;
                        updateListItemSetting(position, id);
                        offlineMapStyleChanged();
                    }
                });
            }
            else if (id == R.string.offline_map_style_item_lod_name)
            {
                Dialog.showSeekBarDialog(OfflineMapStyleActivity.this, getString(R.string.offline_map_style_item_lod_name), mOfflineMapStyle.mLod, LEVEL_MIN, LEVEL_MAX, new SimpleCallbackParam<Integer>()
                {
                    @Override
                    public void call(Integer progress)
                    {
                        // Same mapping as the label level: the progress is offset by LEVEL_MIN.
                        mOfflineMapStyle.mLod = LEVEL_MIN + progress;
                        updateListItemSetting(position, id);
                        offlineMapStyleChanged();
                    }
                });
            }
            else if (id == R.string.offline_map_style_item_theme_color_name)
            {
                // As with the type list, the array index and the ThemeColor ordinal must line up
                // both ways, for the preselected row and for the chosen value.
                String[] themeColors = getResources().getStringArray(R.array.offline_map_style_theme_colors);

                Dialog.showListOneRowDialog(OfflineMapStyleActivity.this, getString(R.string.offline_map_style_item_theme_color_name), themeColors, mOfflineMapStyle.mThemeColor.ordinal(), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // For example, choosing index 1 stores ThemeColor.values()[1].
                        mOfflineMapStyle.mThemeColor = ThemeColor.values()[which];
                        updateListItemSetting(position, id);
                        offlineMapStyleChanged();
                    }
                });
            }
            else if (id == R.string.offline_map_style_item_terrain_theme_name)
            {
                String[] terrainThemes = getResources().getStringArray(R.array.offline_map_style_terrain_themes);

                Dialog.showListOneRowDialog(OfflineMapStyleActivity.this, getString(R.string.offline_map_style_item_terrain_theme_name), terrainThemes, mOfflineMapStyle.mTerrainTheme.ordinal(), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // The chosen index maps back through TerrainTheme.values(), matching the
                        // ordinal used to preselect the row.
                        mOfflineMapStyle.mTerrainTheme = TerrainTheme.values()[which];
                        updateListItemSetting(position, id);
                        offlineMapStyleChanged();
                    }
                });
            }
        }
    };

    /**
     * Show the file browser that picks the MBTiles file of a raster style. It starts in the folder
     * of the current file, or in the external storage.
     */
    private void showRasterPathFileBrowser()
    {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prevFragment = getSupportFragmentManager().findFragmentByTag("TAG_DIALOG_FILE");
        // A browser already shown under the same tag is removed in this transaction, so two file
        // dialogs do not stack.
        if (prevFragment != null)
        {
            ft.remove(prevFragment);
        }
        // With the transaction on the back stack, pressing back closes the browser and leaves this
        // screen open.
        ft.addToBackStack(null);

        FileBrowserFragment fragment = new FileBrowserFragment();

        String startDir = AppSettings.EXTERNAL_STORAGE_DIR;
        // For example, "/sdcard/maps/alps.mbtiles" starts the browser in "/sdcard/maps". An empty
        // path keeps the external storage folder, and so does a bare "alps.mbtiles", because its
        // getParent is null.
        if (!mOfflineMapStyle.mRasterPath.equals("") && new File(mOfflineMapStyle.mRasterPath).getParent() != null)
        {
            startDir = new File(mOfflineMapStyle.mRasterPath).getParent();
        }
        // The start folder is stored in the shared app state under the MBTILES filter before the
        // browser opens.
        AppState.getInstance().mFileBrowserFragment.setCurrentDir(FileBrowserFilterType.MBTILES, startDir);

        Bundle args = new Bundle();
        // The filter is passed by ordinal, and the browser is set to accept a single file.
        args.putInt("ARG_FILTER_TYPE", FileBrowserFilterType.MBTILES.ordinal());
        args.putBoolean("ARG_MULTISELECTION", false);
        args.putString("ARG_HOME_DIRECTORY", AppSettings.EXTERNAL_STORAGE_DIR);
        // Lets onFileBrowserBaseComplete recognise this request.
        args.putString("ARG_DIRECTORY", VALUE_ARG_OFFLINE_MAP_STYLE_RASTER_PATH);
        fragment.setArguments(args);
        // Retaining the instance keeps the browser fragment when the configuration changes, such
        // as on rotation.
        fragment.setRetainInstance(true);

        // Showing it under this tag lets the next call find and remove it.
        fragment.show(ft, "TAG_DIALOG_FILE");
    }

    @Override
    public void onFileBrowserBaseComplete(ArrayList<String> files, Bundle args)
    {
        // Only the first selected path is used.
        if (mOfflineMapStyle != null && files.size() > 0 && files.get(0) != null && args != null
                && VALUE_ARG_OFFLINE_MAP_STYLE_RASTER_PATH.equals(args.getString("ARG_DIRECTORY")))
        {
            mOfflineMapStyle.mRasterPath = files.get(0);
            // The position is not known here, so the row is found by its name resource.
            updateListItemSetting(R.string.offline_map_style_item_raster_path_name);
            offlineMapStyleChanged();
        }
    }

    /**
     * Rebuild the row with the given name resource.
     *
     * @param nameResId     Name string resource.
     */
    private void updateListItemSetting(int nameResId)
    {
        // A linear search by name resource. It stops at the first match, and if no row has that
        // id, nothing is rebuilt.
        for (int i = 0; i < mAdapter.getCount(); i++)
        {
            if (((ListItemSetting) mAdapter.getItem(i)).getNameResId() == nameResId)
            {
                updateListItemSetting(i, nameResId);
                break;
            }
        }
    }

    /**
     * Rebuild the row at the given position from the current style values.
     *
     * @param position      Position of the row.
     * @param nameResId     Name string resource.
     */
    private void updateListItemSetting(int position, int nameResId)
    {
        // The row is rebuilt from the current style values. notifyDataSetChanged then redraws the
        // list.
        mAdapter.setItem(position, getListItemSetting(nameResId));
        mAdapter.notifyDataSetChanged();
    }

    /*
     * onOptionsItemSelected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            // The up arrow just closes the screen; edits are already in the style and are saved in
            // onPause.
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /*
     * attachBaseContext.
     */
    @Override
    public void attachBaseContext(Context context)
    {
        super.attachBaseContext(context);
        // The language is applied once the base context is attached, so resources load in the
        // app's chosen language.
        MainApplication.setLanguage(this, context);
    }

    /*
     * onConfigurationChanged.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // The app language is applied again after each configuration change.
        MainApplication.setLanguage(this, getBaseContext());
    }

    /*
     * onPause.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        // The style is edited in place in the settings list, so saving the settings stores it.
        AppState.getInstance().saveState();
        // Saving on every pause stores edits whichever way the user leaves, by the up arrow, by
        // back or by switching apps.
        AppSettings.getInstance().saveSettings(null);
    }

    /*
     * onResume.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        // Runs on every resume, not only at creation, so the window mode holds on return from
        // another screen.
        Util.setWindowMode(this);
    }
}
