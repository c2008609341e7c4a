/*
 * Lists every symbol in AppSettings.mWaypointSymbolIcons with its icon and lets the user add a
 * symbol through a text dialog. Tapping a row or entering a new symbol opens an options dialog:
 * pick an icon from the file system, pick one from the library, or delete the mapping. Picking is
 * handed to AppSettings.editWaypointIcon; the picked paths come back through the two OnComplete
 * handlers, which pass them to setWaypointIcon, and its success listener rebuilds the list with
 * fill. Deleting edits the mapping and the bitmap cache directly, then sets the mSymbolsChanged
 * and mRedrawMarkers flags in AppState. All in-memory changes are written out in onPause.
 */
package com.velsarel.android.app.gpxviewer.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Pair;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.velsarel.android.app.gpxviewer.MainApplication;
import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.adapter.ListItemArrayAdapter;
import com.velsarel.android.app.gpxviewer.callback.SimpleCallbackParam;
import com.velsarel.android.app.gpxviewer.enumeration.AppTheme;
import com.velsarel.android.app.gpxviewer.fragment.FileBrowserBaseFragment;
import com.velsarel.android.app.gpxviewer.fragment.ImageBrowserBaseFragment;
import com.velsarel.android.app.gpxviewer.model.ListItem;
import com.velsarel.android.app.gpxviewer.model.ListItemWithIcon;
import com.velsarel.android.app.gpxviewer.model.Waypoint;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.AppState;
import com.velsarel.android.app.gpxviewer.util.Dialog;
import com.velsarel.android.app.gpxviewer.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * Screen of the waypoint symbol to icon mappings (AppSettings.mWaypointSymbolIcons, key "default"
 * for waypoints without a mapped symbol). A mapping's icon comes from a file or the icon library;
 * a change sets AppState's mWaypointIconsActivity.mSymbolsChanged.
 */
public class WaypointSymbolIconsActivity extends AppCompatActivity implements
                                                            FileBrowserBaseFragment.OnCompleteListener,
                                                            ImageBrowserBaseFragment.OnCompleteListener
{
    // Toolbar
    private     Toolbar                 mToolbarActionbar = null;

    // Bottom content
    private     ListView                mListView = null;
    private     ListItemArrayAdapter    mAdapter  = null;

    // Refreshes the list once a picked icon is set
    private AppSettings.OnSuccessWaypointListener mOnSuccessWaypointListener = new AppSettings.OnSuccessWaypointListener()
    {
        @Override
        public void onSuccess(String message)
        {
            // Rebuilds the whole list so the edited symbol's row shows its new icon and path.
            fill();
        }
    };


    @Override
    public void attachBaseContext(Context context)
    {
        super.attachBaseContext(context);

        // Set selected app language
        MainApplication.setLanguage(this, context);
    }


////////////////////////////////////////////////////////////////////////////////////////////
// Activity lifecycle


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The theme is applied before setContentView, so the inflated layout uses its attributes.
        super.onCreate(savedInstanceState);

        // Set selected theme
        setTheme(AppSettings.getInstance().getThemeId(AppTheme.APP_BASE));

        // Set layout
        setContentView(R.layout.activity_waypoint_symbol_icons);

        // Set toolbar as ActionBar
        mToolbarActionbar = findViewById(R.id.toolbarActionbar);
        setSupportActionBar(mToolbarActionbar);

        if (getSupportActionBar() != null)
        {
            // Show app icon in ActionBar as up button
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        mToolbarActionbar.setTitle(getString(R.string.settings_item_waypoint_icons_name));

        // The layout must contain a ListView with the platform list id.
        mListView = findViewById(android.R.id.list);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The row's internal name is the raw symbol key, so the default row passes
                // "default" rather than its translated label.
                showOptionsDialog(((ListItemWithIcon) mAdapter.getItem(position)).getInternalName());
            }
        });

        // The floating button maps a new symbol
        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Dialog.showEnterTextInputDialog(WaypointSymbolIconsActivity.this, getString(R.string.dialog_enter_waypoint_symbol), "", new SimpleCallbackParam<EditText>()
                {
                    @Override
                    public void call(EditText editText)
                    {
                        // An empty answer opens nothing. A symbol that is already mapped opens the
                        // same options as tapping its row.
                        if (editText.getText() != null && !editText.getText().toString().equals(""))
                            showOptionsDialog(editText.getText().toString());
                    }
                });
            }
        });

        // The list is filled once at creation; later fills come from the pickers' success listener
        // or from a delete.
        fill();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * The mappings are written here because the pickers only change the in-memory settings.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        // Save app state
        AppState.getInstance().saveState();

        // Save settings
        AppSettings.getInstance().saveSettings(null);
    }


    @Override
    public void onResume()
    {
        super.onResume();

        // Set window mode
        Util.setWindowMode(this);
    }


////////////////////////////////////////////////////////////////////////////////////////////
// Other methods


    // Fill list with one row per mapped symbol, "default" first as stored
    private void fill()
    {
        List<ListItem> list = new ArrayList<>();

        // The row order follows the key order of mWaypointSymbolIcons.
        for (String symbol : AppSettings.getInstance().mWaypointSymbolIcons.keySet())
        {
            // The mapped value is resolved into a bitmap, used as the row icon, and a file path,
            // shown in the row.
            Pair<Bitmap, String> bitmapAndFilePath = Waypoint.getBitmapAndFilePath(this, getResources(),
                    AppSettings.getInstance().mWaypointSymbolIcons.get(symbol));

            // The symbol is stored as the internal name that the click handler reads back. Only
            // the label of "default" is translated.
            list.add(new ListItemWithIcon(
                    null,
                    this,
                    symbol,
                    symbol.equals("default") ? getString(R.string.other_default) : symbol,
                    bitmapAndFilePath.second,
                    new BitmapDrawable(getResources(), bitmapAndFilePath.first)));
        }

        // A new adapter replaces the old one on every fill. mAdapter must stay the adapter the
        // list shows, because the click handler reads its items from it.
        mAdapter = new ListItemArrayAdapter(this, list);
        mListView.setAdapter(mAdapter);
    }


    // Icon sources of a symbol: file system, library, or delete the mapping ("default" is reset)
    private void showOptionsDialog(final String symbol)
    {
        // The item index is the source selector: 0 is the file system, 1 the library and 2 delete.
        // The order of this array must not change.
        final CharSequence[] items = {
                getString(R.string.waypoint_icons_menu_choose_from_filesystem),
                getString(R.string.waypoint_icons_menu_choose_from_library),
                getString(R.string.waypoint_icons_menu_delete_mapping) };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.dialog_options));
        builder.setItems(items, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int item)
            {
                // The index 0 or 1 is passed unchanged to editWaypointIcon as the source. The last
                // argument is true.
                if (item == 0 || item == 1)
                {
                    // The picked icon comes back to onFileBrowserBaseComplete / onImageBrowserBaseComplete
                    AppSettings.getInstance().editWaypointIcon(WaypointSymbolIconsActivity.this, null, symbol, item, true);
                }
                else
                {
                    // Drops any bitmap cached under this symbol, so it is not drawn again with the
                    // removed icon.
                    AppState.getInstance().mCaching.mCachedBitmaps.remove(symbol);

                    // "default" is the fallback for waypoints whose symbol has no mapping, so it
                    // cannot be removed. Deleting it maps "default" to "default"; any other symbol
                    // loses its entry.
                    if (symbol.equals("default"))
                        AppSettings.getInstance().mWaypointSymbolIcons.put(symbol, "default");
                    else
                        AppSettings.getInstance().mWaypointSymbolIcons.remove(symbol);

                    // Both flags are set on every delete, even when the symbol had no entry.
                    AppState.getInstance().mWaypointIconsActivity.mSymbolsChanged = true;
                    AppState.getInstance().mMainActivity.mRedrawMarkers = true;

                    fill();
                }
            }
        });
        builder.show();
    }


////////////////////////////////////////////////////////////////////////////////////////////
// Fragment handlers


    @Override
    public void onFileBrowserBaseComplete(ArrayList<String> paths, Bundle args)
    {
        // An empty selection or missing args does nothing. The args come back from the picker and
        // are passed to setWaypointIcon unchanged.
        if (paths.size() > 0 && args != null)
            AppSettings.getInstance().setWaypointIcon(paths, args, mOnSuccessWaypointListener);
    }


    @Override
    public void onImageBrowserBaseComplete(ArrayList<String> paths, Bundle args)
    {
        if (paths.size() > 0 && args != null)
            AppSettings.getInstance().setWaypointIcon(paths, args, mOnSuccessWaypointListener);
    }
}
