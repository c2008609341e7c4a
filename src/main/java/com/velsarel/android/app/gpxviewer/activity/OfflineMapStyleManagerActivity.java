/*
 * Lists the offline map styles held in the app settings and lets the user add, edit, select,
 * deselect or delete them. fill() rebuilds the whole list from a sorted copy of the settings list
 * whenever that list or the selected style id changes. Styles with ids at or above
 * STARTING_CUSTOM_OFFLINE_MAP_STYLE_ID count as custom and may be deleted, while lower ids are
 * protected. Editing happens in OfflineMapStyleActivity. Before it opens, the scroll position is
 * stored in AppState so that onResume can restore it when the user comes back.
 */
package com.velsarel.android.app.gpxviewer.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;
import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.velsarel.android.app.gpxviewer.MainApplication;
import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.adapter.ListItemArrayAdapter;
import com.velsarel.android.app.gpxviewer.enumeration.AppTheme;
import com.velsarel.android.app.gpxviewer.enumeration.OfflineMapStyleType;
import com.velsarel.android.app.gpxviewer.model.ListItem;
import com.velsarel.android.app.gpxviewer.model.ListItemWithIcon;
import com.velsarel.android.app.gpxviewer.model.OfflineMapStyle;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.AppState;
import com.velsarel.android.app.gpxviewer.util.Dialog;
import com.velsarel.android.app.gpxviewer.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Manage available offline map styles - view, edit, add, delete.
 */
public class OfflineMapStyleManagerActivity extends AppCompatActivity
{
    /**
     * Link to help article.
     */
    private static final String HELP_LINK = "https://docs.example/gpxviewer/doku.php?id=docs:settings_maps_offline_map_style_manager";

    /**
     * Starting offline map style id for custom ids.
     */
    public static final int STARTING_CUSTOM_OFFLINE_MAP_STYLE_ID = 10_000;

    /**
     * Toolbar actionbar.
     */
    private Toolbar mToolbarActionbar = null;

    /**
     * List view.
     */
    private ListView mListView = null;

    /**
     * List view adapter.
     */
    private ListItemArrayAdapter mAdapter = null;

    /**
     * FloatingActionButton.
     */
    private FloatingActionButton mFab = null;

    /**
     * Whether onResume applies the scroll position saved before the editor was opened.
     */
    private boolean mRestoreScrollPosition = false;

    /*
     * onCreate.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The theme must be applied before setContentView, so that the inflated layout picks up
        // the theme's attributes.
        setTheme(AppSettings.getInstance().getThemeId(AppTheme.APP_BASE));
        setContentView(R.layout.activity_offline_map_style_manager);

        mToolbarActionbar = findViewById(R.id.toolbarActionbar);
        setSupportActionBar(mToolbarActionbar);

        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        Util.refreshAppCompatActivityLabel(this);

        mListView = findViewById(android.R.id.list);
        // mOnClickListener is a field initializer, so it is already built before onCreate runs and
        // is never null here.
        mListView.setOnItemClickListener(mOnClickListener);
        mListView.setOnItemLongClickListener(new ListView.OnItemLongClickListener()
        {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The adapter's item order matches the sorted order built in fill(), so position
                // maps directly to a style id.
                ListItemWithIcon listItem = (ListItemWithIcon) OfflineMapStyleManagerActivity.getAdapter(OfflineMapStyleManagerActivity.this).getItem(position);
                openOfflineMapStyle(OfflineMapStyleManagerActivity.this, listItem.getId());
                return true;
            }
        });

        mFab = findViewById(R.id.fab);
        mFab.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                triggerAddNewOfflineMapStyle(OfflineMapStyleManagerActivity.this);
            }
        });

        // onResume calls fill() again right after this, so on first start the list is built twice.
        fill();
    }

    /**
     * Fill the list with available offline map styles.
     */
    private void fill()
    {
        List<ListItem> data = new ArrayList<>();

        // A copy is sorted so the settings list keeps its own order. Only the order shown in the
        // list changes.
        List<OfflineMapStyle> offlineMapStyles = new ArrayList<>(AppSettings.getInstance().mOfflineMapStyles);
        Collections.sort(offlineMapStyles);

        Drawable iconDefault = ContextCompat.getDrawable(this, R.drawable.paint);
        Util.setColorFilter(iconDefault, AppSettings.getInstance().getColor(R.attr.default_text_primary));

        // mutate() gives this drawable its own state, so its highlight color filter does not
        // spread to other drawables loaded from the same resource.
        Drawable iconMapStyleUsed = ContextCompat.getDrawable(this, R.drawable.paint).mutate();
        Util.setColorFilter(iconMapStyleUsed, AppSettings.getInstance().getColor(R.attr.menu_item_enabled));

        for (int index = 0; index < offlineMapStyles.size(); index++)
        {
            // Both drawables are shared by every row. Each row only picks one of the two, so
            // fill() needs just two drawable loads however many styles there are.
            data.add(getListItem(offlineMapStyles.get(index).getId(), iconDefault, iconMapStyleUsed));
        }

        // Remember layout position
        int index = mListView.getFirstVisiblePosition();
        // The offset of the first visible child is saved as well as the index. For example, index
        // 5 with top -20 keeps a half-scrolled row in the same place after setAdapter resets the
        // scroll.
        View view = mListView.getChildAt(0);
        int top = view != null ? view.getTop() : 0;

        // Set new adapter
        mAdapter = new ListItemArrayAdapter(this, data);
        mListView.setAdapter(mAdapter);

        // Restore layout position
        mListView.setSelectionFromTop(index, top);
    }

    /**
     * Return list item from given id, default style.
     * Notice: No refresh!
     *
     * @param id    List item id.
     * @return      List item.
     */
    private ListItemWithIcon getListItem(int id)
    {
        // Builds the same pair of icons as fill() does, for callers that need a single row without
        // a full refill.
        Drawable iconDefault = ContextCompat.getDrawable(this, R.drawable.paint);
        Util.setColorFilter(iconDefault, AppSettings.getInstance().getColor(R.attr.default_text_primary));

        Drawable paint = ContextCompat.getDrawable(this, R.drawable.paint).mutate();
        Util.setColorFilter(paint, AppSettings.getInstance().getColor(R.attr.menu_item_enabled));

        return getListItem(id, iconDefault, paint);
    }

    /**
     * Return list item from given id.
     * Notice: No refresh!
     *
     * @param id                        List item id.
     * @param iconDefault               Default icon.
     * @param iconMapStyleUsed          Used map style icon.
     * @return                          List item.
     */
    private ListItemWithIcon getListItem(int id, Drawable iconDefault, Drawable iconMapStyleUsed)
    {
        OfflineMapStyle offlineMapStyle = AppSettings.getInstance().getOfflineMapStyleById(id);

        // The row gets the highlight icon only when its id equals the selected style id, so a row
        // is marked as in use only by that match.
        ListItemWithIcon listItem = new ListItemWithIcon(null, this, offlineMapStyle.getName(this), offlineMapStyle.getName(this), offlineMapStyle.getDescription(this), (id == AppSettings.getInstance().mOfflineMapStyleId ? iconMapStyleUsed : iconDefault));
        listItem.setId(id);

        return listItem;
    }

    /**
     * Return list view adapter.
     *
     * @param activity      Activity.
     * @return              List view adapter.
     */
    public static ListItemArrayAdapter getAdapter(OfflineMapStyleManagerActivity activity)
    {
        // The static helpers take the activity explicitly and forward to its private members,
        // which lets the anonymous listeners reach them.
        return activity.mAdapter;
    }

    /**
     * Trigger creation of the new offline map style.
     *
     * @param activity     Activity.
     */
    public static void triggerAddNewOfflineMapStyle(OfflineMapStyleManagerActivity activity)
    {
        activity.addNewOfflineMapStyle();
    }

    /**
     * Refill the list.
     *
     * @param activity      Activity.
     */
    public static void refillList(OfflineMapStyleManagerActivity activity)
    {
        activity.fill();
    }

    /**
     * Open given offline map style in the activity.
     *
     * @param activity      Activity.
     * @param id            Offline map style id from the list.
     */
    public static void openOfflineMapStyle(OfflineMapStyleManagerActivity activity, int id)
    {
        activity.showOfflineMapStyleActivity(id);
    }

    /*
     * onCreateOptionsMenu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.offline_map_style_manager, menu);

        MenuItem helpMenuItem = menu.findItem(R.id.menu_help);

        if (helpMenuItem != null)
        {
            Drawable iconHelp = ContextCompat.getDrawable(this, R.drawable.menu_help_padding);

            if (iconHelp != null)
            {
                iconHelp.mutate();
                Util.setColorFilter(iconHelp, AppSettings.getInstance().getColor(R.attr.default_text_primary));

                helpMenuItem.setIcon(iconHelp);
            }
        }

        return true;
    }

    /*
     * onOptionsItemSelected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                // Up finishes this activity and returns to whatever is below it on the back stack,
                // instead of building a parent intent.
                finish();
                return true;

            case R.id.menu_add_new_offline_map_style:
                addNewOfflineMapStyle();
                return true;

            case R.id.menu_delete_all_offline_map_styles:
                deleteAllCustomOfflineMapStyles();
                return true;

            case R.id.menu_help:
                Util.openInternetBrowser(this, HELP_LINK, 0);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Add new offline map style.
     */
    private void addNewOfflineMapStyle()
    {
        // The new id is one above the larger of the custom base and the highest existing id. With
        // only built-in ids it becomes 10001. With ids up to 10003 it becomes 10004. If the
        // highest custom style is deleted, its id can be handed out again.
        int newOfflineMapStyleId = STARTING_CUSTOM_OFFLINE_MAP_STYLE_ID;

        for (OfflineMapStyle offlineMapStyle: AppSettings.getInstance().mOfflineMapStyles)
        {
            if (offlineMapStyle.getId() > newOfflineMapStyleId)
            {
                newOfflineMapStyleId = offlineMapStyle.getId();
            }
        }

        newOfflineMapStyleId++;

        OfflineMapStyle newOfflineMapStyle = new OfflineMapStyle(newOfflineMapStyleId, OfflineMapStyleType.BASIC);
        // The style is added to the settings list in memory only. It is written to storage when
        // onPause calls saveSettings.
        AppSettings.getInstance().mOfflineMapStyles.add(newOfflineMapStyle);

        // The list is refilled before the editor opens, so the new row is already there when the
        // user returns.
        fill();

        showOfflineMapStyleActivity(newOfflineMapStyleId);
    }

    /**
     * Delete all custom offline map styles.
     */
    private void deleteAllCustomOfflineMapStyles()
    {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setMessage(getString(R.string.dialog_confirm_delete_all_custom_offline_map_styles));
        dialog.setPositiveButton(getString(R.string.dialog_button_yes), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                // The index advances only when nothing was removed. A removal shifts the next
                // element into the current slot, and advancing anyway would skip it.
                int index = 0;

                while (index < AppSettings.getInstance().mOfflineMapStyles.size())
                {
                    OfflineMapStyle offlineMapStyle = AppSettings.getInstance().mOfflineMapStyles.get(index);

                    if (offlineMapStyle.getId() >= STARTING_CUSTOM_OFFLINE_MAP_STYLE_ID)
                    {
                        // If the selected style is among those deleted, the selection falls back
                        // to AppSettings.DEFAULT_OFFLINE_MAP_ID. The flags tell the rest of the app
                        // that the selection changed and that MainActivity must reload the offline map.
                        if (AppSettings.getInstance().mOfflineMapStyleId == offlineMapStyle.getId())
                        {
                            // Set default offline map style (if selected one is deleted)
                            AppSettings.getInstance().mOfflineMapStyleId = AppSettings.DEFAULT_OFFLINE_MAP_ID;

                            AppState.getInstance().mOfflineMapStyleManagerActivity.mOfflineMapStyleChanged = true;
                            AppState.getInstance().mMainActivity.mReloadOfflineMap = true;
                        }

                        AppSettings.getInstance().mOfflineMapStyles.remove(offlineMapStyle);
                    }
                    else
                    {
                        index++;
                    }
                }

                // The list is refilled once after all removals, not once per removal.
                fill();
            }
        });
        dialog.setNegativeButton(getString(R.string.dialog_button_no), null);
        dialog.show();
    }

    /*
     * onItemClick.
     */
    private AdapterView.OnItemClickListener mOnClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long rowId)
        {
            // The long parameter is not used. The style id comes from the list item itself.
            ListItemWithIcon listItem = (ListItemWithIcon) getAdapter(OfflineMapStyleManagerActivity.this).getItem(position);
            // This flag is captured when the row is clicked. The option label and the branch taken
            // in the dialog both rely on it staying the same while the dialog is open.
            boolean offlineMapStyleUsed = (AppSettings.getInstance().mOfflineMapStyleId == listItem.getId());

            // The order of these four entries fixes the meaning of the index i checked in the
            // dialog callback below.
            CharSequence[] items = new CharSequence[4];
            items[0] = getString(R.string.offline_map_style_manager_menu_add_new_offline_map_style);
            items[1] = getString(R.string.offline_map_style_manager_menu_edit_offline_map_style);
            items[2] = getString(! offlineMapStyleUsed ? R.string.offline_map_style_manager_menu_use_this_offline_map_style : R.string.offline_map_style_manager_menu_stop_use_this_offline_map_style);
            items[3] = getString(R.string.offline_map_style_manager_menu_delete_offline_map_style);

            AlertDialog.Builder dialog = new AlertDialog.Builder(OfflineMapStyleManagerActivity.this);
            dialog.setTitle(getString(R.string.dialog_options));
            dialog.setItems(items, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialogInterface, int i)
                {
                    if (i == 0)
                    {
                        triggerAddNewOfflineMapStyle(OfflineMapStyleManagerActivity.this);
                    }
                    else if (i == 1)
                    {
                        openOfflineMapStyle(OfflineMapStyleManagerActivity.this, listItem.getId());
                    }
                    else if (i == 2)
                    {
                        // Choosing a style stores its id, raises the reload flags and navigates up
                        // to MainActivity, so the user sees the map with the new style right away.
                        if (! offlineMapStyleUsed)
                        {
                            AppSettings.getInstance().mOfflineMapStyleId = listItem.getId();

                            AppState.getInstance().mOfflineMapStyleManagerActivity.mOfflineMapStyleChanged = true;
                            AppState.getInstance().mMainActivity.mReloadOfflineMap = true;

                            // Return to Main activity
                            NavUtils.navigateUpTo(OfflineMapStyleManagerActivity.this, new Intent(OfflineMapStyleManagerActivity.this, MainActivity.class));
                        }
                        else
                        {
                            // Set default offline map style (if selected one is to be discontinued)
                            AppSettings.getInstance().mOfflineMapStyleId = AppSettings.DEFAULT_OFFLINE_MAP_ID;

                            AppState.getInstance().mOfflineMapStyleManagerActivity.mOfflineMapStyleChanged = true;
                            AppState.getInstance().mMainActivity.mReloadOfflineMap = true;

                            fill();
                        }
                    }
                    else if (i == 3)
                    {
                        // Built-in styles, those with ids below the custom base, are never
                        // deleted. The user only gets an informational dialog.
                        if (listItem.getId() < STARTING_CUSTOM_OFFLINE_MAP_STYLE_ID)
                        {
                            // Dialog warning only - prevent deleting of default offline map styles
                            Dialog.showOkDialog(OfflineMapStyleManagerActivity.this, R.string.dialog_delete_default_style);
                        }
                        else
                        {
                            AlertDialog.Builder dialog = new AlertDialog.Builder(OfflineMapStyleManagerActivity.this);
                            dialog.setMessage(getString(R.string.dialog_confirm_delete_offline_map_style));
                            dialog.setPositiveButton(getString(R.string.dialog_button_yes), new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i)
                                {
                                    // The selection is reset before removal, so the selected id
                                    // never refers to a style that has been deleted.
                                    if (AppSettings.getInstance().mOfflineMapStyleId == listItem.getId())
                                    {
                                        // Set default offline map style (if selected one is deleted)
                                        AppSettings.getInstance().mOfflineMapStyleId = AppSettings.DEFAULT_OFFLINE_MAP_ID;

                                        AppState.getInstance().mOfflineMapStyleManagerActivity.mOfflineMapStyleChanged = true;
                                        AppState.getInstance().mMainActivity.mReloadOfflineMap = true;
                                    }

                                    // The style is looked up again by id rather than taken from
                                    // the list item, because the list item is only a display row
                                    // and not the settings object.
                                    AppSettings.getInstance().mOfflineMapStyles.remove(AppSettings.getInstance().getOfflineMapStyleById(listItem.getId()));

                                    fill();
                                }
                            });
                            dialog.setNegativeButton(getString(R.string.dialog_button_no), null);
                            dialog.show();
                        }
                    }
                }
            });
            dialog.show();
        }
    };

    /**
     * Show OfflineMapStyleActivity.
     *
     * @param offlineMapStyleId     Offline map style id.
     */
    private void showOfflineMapStyleActivity(int offlineMapStyleId)
    {
        // The scroll position is written to AppState and saved before the editor starts, so
        // onResume can put the list back where it was when the user returns.
        int index = mListView.getFirstVisiblePosition();
        View view = mListView.getChildAt(0);
        int top = (view == null ? 0 : view.getTop());

        AppState.getInstance().mOfflineMapStyleManagerActivity.mScrollbarPositionIndex = index;
        AppState.getInstance().mOfflineMapStyleManagerActivity.mScrollbarPositionTop = top;
        AppState.getInstance().saveState();

        Intent intent = new Intent(this, OfflineMapStyleActivity.class);
        // The receiving activity reads the style id under this extra key, so both sides must use
        // the same string.
        intent.putExtra("EXTRA_OFFLINE_MAP_STYLE_ID", offlineMapStyleId);

        mRestoreScrollPosition = true;
        startActivityForResult(intent, 0);
    }

    /*
     * attachBaseContext.
     */
    @Override
    public void attachBaseContext(Context context)
    {
        super.attachBaseContext(context);
        // The app's chosen language is applied to the base context before any resources are
        // resolved for this activity.
        MainApplication.setLanguage(this, context);
    }

    /*
     * onConfigurationChanged.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // The language is applied again after a configuration change, so a system locale change
        // does not replace the app's chosen language.
        MainApplication.setLanguage(this, getBaseContext());
    }

    /*
     * onPause.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        // Leaving the activity persists both the AppState flags and scroll position and the
        // in-memory style list and selection changed here.
        AppState.getInstance().saveState();
        AppSettings.getInstance().saveSettings(null);
    }

    /*
     * onResume.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        Util.setWindowMode(this);

        // The list is rebuilt on every resume, so edits made in OfflineMapStyleActivity show up
        // when the user returns.
        fill();

        // The position saved by showOfflineMapStyleActivity replaces the one fill() just restored,
        // but only when returning from the editor.
        if (mRestoreScrollPosition)
        {
            mRestoreScrollPosition = false;
            mListView.setSelectionFromTop(AppState.getInstance().mOfflineMapStyleManagerActivity.mScrollbarPositionIndex, AppState.getInstance().mOfflineMapStyleManagerActivity.mScrollbarPositionTop);
        }
    }
}
