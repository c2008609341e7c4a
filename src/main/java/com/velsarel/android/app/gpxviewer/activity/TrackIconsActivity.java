/*
 * Lets the user choose the marker images drawn at the start and end of tracks and routes. fill()
 * builds a two-row list from the start and end icon settings, each row showing the current image
 * and its description. Tapping a row opens a three-choice dialog: the file browser or library
 * picker (shown through editSymbol), or a reset to "default". The pickers report back through the
 * two completion callbacks, which pass the chosen path to setMarkerIcon to store it and rebuild
 * the list. Both routes write the shared AppSettings and raise change flags on AppState, and
 * onPause saves both.
 */
package com.velsarel.android.app.gpxviewer.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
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
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.velsarel.android.app.gpxviewer.MainApplication;
import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.adapter.ListItemArrayAdapter;
import com.velsarel.android.app.gpxviewer.enumeration.AppTheme;
import com.velsarel.android.app.gpxviewer.enumeration.FileBrowserFilterType;
import com.velsarel.android.app.gpxviewer.fragment.FileBrowserBaseFragment;
import com.velsarel.android.app.gpxviewer.fragment.FileBrowserFragment;
import com.velsarel.android.app.gpxviewer.fragment.ImageBrowserBaseFragment;
import com.velsarel.android.app.gpxviewer.fragment.LibraryMarkerIconsFragment;
import com.velsarel.android.app.gpxviewer.model.ListItem;
import com.velsarel.android.app.gpxviewer.model.ListItemWithIcon;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.AppState;
import com.velsarel.android.app.gpxviewer.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements both completion interfaces because the file browser and the library picker each
 * report their chosen path through a separate callback, and both lead to setMarkerIcon.
 */
public class TrackIconsActivity extends AppCompatActivity implements
                                                            FileBrowserBaseFragment.OnCompleteListener,
                                                            ImageBrowserBaseFragment.OnCompleteListener
{
    // Help link
    private static final String  HELP_LINK = "https://docs.example/app/doku.php?id=docs:settings_track_route_start_end_icons";

    // Toolbar
    private     Toolbar                         mToolbarActionbar = null;

    // Bottom content
    private    ListView                         mListView = null;
    /**
     * Replaced by a new adapter on every fill(), so getAdapter returns the adapter behind the rows
     * currently shown.
     */
    private    ListItemArrayAdapter             mAdapter  = null;


    ////////////////////////////////////////////////////////////////////////////////////////////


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
        // The theme is applied before setContentView so that the inflated layout takes its colors
        // and styles from it.
        super.onCreate(savedInstanceState);

        // Set selected theme
        setTheme(AppSettings.getInstance().getThemeId(AppTheme.APP_BASE));

        // Set layout
        setContentView(R.layout.activity_track_icons);

        // Set toolbar as ActionBar
        mToolbarActionbar = findViewById(R.id.toolbarActionbar);
        setSupportActionBar(mToolbarActionbar);

        // Set activity label in title bar
        Util.refreshAppCompatActivityLabel(this);

        // The listener is attached before fill(), which needs mListView to be non-null because it
        // sets the adapter on it.
        mListView = findViewById(android.R.id.list);
        mListView.setOnItemClickListener(mOnClickListener);

        // Fill settings list
        fill();

        if (getSupportActionBar() != null)
        {
            // Show app icon in ActionBar as up button
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
     }


    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.track_icons, menu);

        // findItem returns null if the inflated menu has no help entry, and the icon is then left
        // alone.
        MenuItem itemHelp = menu.findItem(R.id.menu_help);
        if (itemHelp != null)
        {
            Drawable drawable = ContextCompat.getDrawable(this, R.drawable.menu_help_padding);
            if (drawable != null)
            {
                // mutate() gives this drawable its own state, so tinting it with the primary text
                // color does not recolor other uses of the same resource.
                drawable.mutate();
                Util.setColorFilter(drawable, AppSettings.getInstance().getColor(R.attr.default_text_primary));
                itemHelp.setIcon(drawable);
            }
        }

        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
                return true;

            case R.id.menu_help:
                Util.openInternetBrowser(this, HELP_LINK, 0);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }


    @Override
    public void onPause()
    {
        // Icon choices on this screen are assigned to AppSettings fields, and saveSettings here is
        // the call on this screen that writes them out.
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
// Navigation methods


    // Options menu (item click)
    private AdapterView.OnItemClickListener mOnClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            // Positions follow the order used in fill(): 0 is the start row and 1 is the end row.
            // The item's internal name, "start" or "end", later decides which setting changes.
            final ListItemWithIcon item = (ListItemWithIcon) getAdapter(TrackIconsActivity.this).getItem(position);
            final CharSequence[] items = {
                    getString(R.string.start_end_icons_menu_choose_from_filesystem),
                    getString(R.string.start_end_icons_menu_choose_from_library),
                    getString(R.string.start_end_icons_menu_reset_to_default_icon) };

            AlertDialog.Builder builder = new AlertDialog.Builder(TrackIconsActivity.this);
            builder.setTitle(getString(R.string.dialog_options));
            builder.setItems(items, new DialogInterface.OnClickListener()
            {
                // id is the index of the tapped entry in items, so the cases must follow that
                // order: 0 file browser, 1 library, 2 reset.
                @Override
                public void onClick(DialogInterface dialog, int id)
                {
                    // Set selected icon source
                    switch (id)
                    {
                        case 0:
                            // Filesystem
                            openSymbolEditor(TrackIconsActivity.this, item.getInternalName(), true);
                            break;

                        case 1:
                            // Library
                            openSymbolEditor(TrackIconsActivity.this, item.getInternalName(), false);
                            break;

                        // Reset removes the cached bitmap keyed by the row's description and
                        // stores "default". fill() then shows the built-in default marker, unless
                        // Util.getDrawableId finds a drawable with that name.
                        case 2:
                            // Reset symbol
                            AppState.getInstance().mCaching.mCachedBitmaps.remove(item.getDescription());

                            if (item.getInternalName().equals("start"))
                            {
                                AppSettings.getInstance().mStartMarkerIcon = "default";
                            }
                            else
                            {
                                AppSettings.getInstance().mEndMarkerIcon =   "default";
                            }

                            TrackIconsActivity.refreshItems(TrackIconsActivity.this);

                            // Raising both flags on the shared AppState tells other screens that
                            // the icons changed and that markers need redrawing. setMarkerIcon
                            // raises the same two flags.
                            AppState.getInstance().mTrackIconsActivity.mIconsChanged = true;
                            AppState.getInstance().mMainActivity.mRedrawMarkers = true;
                            break;
                    }
                }
            });

            builder.show();
        }
    };


////////////////////////////////////////////////////////////////////////////////////////////
// Other methods


    private void editSymbol(String internalName, boolean fromFilesystem)
    {
        // One transaction removes any earlier file dialog and shows the new picker. show() commits
        // it, and addToBackStack lets a dismissal of the dialog pop the whole transaction.
        FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();

        // Only the file browser is shown under TAG_DIALOG_FILE, so this lookup finds an earlier
        // file browser, not a library picker.
        Fragment prevFragment = this.getSupportFragmentManager().findFragmentByTag("TAG_DIALOG_FILE");

        if (prevFragment != null)
            ft.remove(prevFragment);
        ft.addToBackStack(null);

        if (fromFilesystem)
        {
            // Load selected symbol from filesystem
            FileBrowserFragment newFragment = new FileBrowserFragment();

            // Set current directory
            String markerPath;

            if (internalName.equals("start"))
            {
                markerPath = AppSettings.getInstance().mStartMarkerIcon;
            }
            else
            {
                markerPath = AppSettings.getInstance().mEndMarkerIcon;
            }

            // When the current icon is a file path, the browser opens in that file's folder. For
            // example, "/storage/icons/flag.png" gives "/storage/icons". A bare name has no parent
            // and leaves the browser's directory as it was.
            if (!markerPath.equals("default"))
            {
                File markerFile = new File(markerPath);
                String markerDir = markerFile.getParent();

                if (markerDir != null)
                {
                    // Set current dir
                    AppState.getInstance().mFileBrowserFragment.setCurrentDir(FileBrowserFilterType.MARKER_IMAGES, markerDir);
                }
            }

            // The icon name comes back in the callback's Bundle, where setMarkerIcon reads it to
            // pick start or end. Multiselection is off, so a single path is expected.
            Bundle args = new Bundle();
            args.putString("ARG_START_END_ICON_NAME", internalName);
            args.putInt("ARG_FILTER_TYPE", FileBrowserFilterType.MARKER_IMAGES.ordinal());
            args.putBoolean("ARG_MULTISELECTION", false);
            newFragment.setArguments(args);

            // Retain fragment instance
            newFragment.setRetainInstance(true);
            newFragment.show(ft, "TAG_DIALOG_FILE");
        }
        else
        {
            // Load selected symbol from library
            LibraryMarkerIconsFragment newFragment = new LibraryMarkerIconsFragment();

            // The current value (a file path, a library name or "default") is passed so the
            // library picker can highlight it.
            String markerIcon;

            if (internalName.equals("start"))
            {
                markerIcon = AppSettings.getInstance().mStartMarkerIcon;
            }
            else
            {
                markerIcon = AppSettings.getInstance().mEndMarkerIcon;
            }

            Bundle args = new Bundle();
            args.putString("ARG_START_END_ICON_NAME", internalName);
            args.putString("ARG_HIGHLIGHTED_LIBRARY_MARKER_ICON", markerIcon);

            newFragment.setArguments(args);
            newFragment.show(ft, "TAG_DIALOG_LIBRARY_MARKER_ICON");
        }
    }


    // Fill entry list with items
    private void fill()
    {
        // Each row's description starts as the raw setting, and "default" is swapped for the
        // localized label. The image is tried first as a file path, then as a drawable name, and
        // finally falls back to the built-in default marker.
        List<ListItem> list = new ArrayList<>();

        // START symbol
        String startMarkerDesc = AppSettings.getInstance().mStartMarkerIcon;
        if (startMarkerDesc.equals("default"))
            startMarkerDesc = getString(R.string.other_default);

        // decodeFile returns null for anything that is not a readable image file, such as
        // "default" or a library icon name, which moves the lookup to the resource branch.
        Bitmap bitmap = BitmapFactory.decodeFile(AppSettings.getInstance().mStartMarkerIcon);
        if (bitmap == null)
        {
            String iconName = AppSettings.getInstance().mStartMarkerIcon;
            int resId = Util.getDrawableId(this, iconName);

            // A non-zero id means a drawable with that name exists, and its entry name then
            // replaces the description. A zero id keeps the description and uses the default
            // marker.
            if (resId != 0)
            {
                bitmap = BitmapFactory.decodeResource(getResources(), resId);
                startMarkerDesc = getResources().getResourceEntryName(resId);
            }
            else
            {
                bitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.map_marker_default);
            }
        }

        // The internal name "start" is what the click handler and editSymbol compare against to
        // choose the start setting.
        list.add(new ListItemWithIcon(
                null,
                TrackIconsActivity.this,
                "start",
                getString(R.string.other_track_route_start),
                startMarkerDesc,
                new BitmapDrawable(getResources(), bitmap)));

        // END symbol
        String endMarkerDesc = AppSettings.getInstance().mEndMarkerIcon;
        if (endMarkerDesc.equals("default"))
            endMarkerDesc = getString(R.string.other_default);

        bitmap = BitmapFactory.decodeFile(AppSettings.getInstance().mEndMarkerIcon);
        if (bitmap == null)
        {
            String iconName = AppSettings.getInstance().mEndMarkerIcon;
            int resId = Util.getDrawableId(this, iconName);

            if (resId != 0)
            {
                bitmap = BitmapFactory.decodeResource(getResources(), resId);
                endMarkerDesc = getResources().getResourceEntryName(resId);
            }
            else
            {
                bitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.map_marker_default);
            }
        }

        list.add(new ListItemWithIcon(
                null,
                TrackIconsActivity.this,
                "end",
                getString(R.string.other_track_route_end),
                endMarkerDesc,
                new BitmapDrawable(getResources(), bitmap)));

        // A new adapter replaces the old one on each call, so the rows reflect the settings as
        // they are now.
        mAdapter = new ListItemArrayAdapter(this, list);
        mListView.setAdapter(mAdapter);
    }


    private void setMarkerIcon(ArrayList<String> paths, Bundle args)
    {
        // Get passed info
        String internalName = args.getString("ARG_START_END_ICON_NAME");

        // Both callers pass only non-empty lists and non-null Bundles, so a first element exists.
        // Only that first path is used, which matches the single-selection browser.
        String path = paths.get(0);

        // A null first entry changes nothing. Otherwise any cached bitmap for this path is
        // dropped, so the file is loaded again instead of served from the cache.
        if (null != path)
        {
            // Set selected path
            AppState.getInstance().mCaching.mCachedBitmaps.remove(path);

            // A missing or unrecognised icon name falls through to the end marker.
            if (internalName != null && internalName.equals("start"))
            {
                AppSettings.getInstance().mStartMarkerIcon = path;
            }
            else
            {
                AppSettings.getInstance().mEndMarkerIcon = path;
            }

            // Update list
            fill();

            AppState.getInstance().mTrackIconsActivity.mIconsChanged = true;
            AppState.getInstance().mMainActivity.mRedrawMarkers = true;
        }
    }


////////////////////////////////////////////////////////////////////////////////////////////
// Fragment handlers


    @Override
    public void onFileBrowserBaseComplete(ArrayList<String> paths, Bundle args)
    {
        // Empty results or missing arguments are ignored, which guarantees setMarkerIcon a first
        // path and a Bundle to read.
        if (paths.size() > 0 && null != args)
        {
            setMarkerIcon(paths, args);
        }
    }


    @Override
    public void onImageBrowserBaseComplete(ArrayList<String> paths, Bundle args)
    {
        if (paths.size() > 0 && null != args)
        {
            setMarkerIcon(paths, args);
        }
    }


////////////////////////////////////////////////////////////////////////////////////////////
// Other methods

    public static ListItemArrayAdapter getAdapter(TrackIconsActivity activity)
    {
        return activity.mAdapter;
    }


    /**
     * The static wrappers let the click listeners above reach editSymbol, fill and the adapter
     * through an explicit activity reference.
     */
    public static void openSymbolEditor(TrackIconsActivity activity, String internalName, boolean fromFilesystem)
    {
        activity.editSymbol(internalName, fromFilesystem);
    }


    public static void refreshItems(TrackIconsActivity activity)
    {
        activity.fill();
    }
}
