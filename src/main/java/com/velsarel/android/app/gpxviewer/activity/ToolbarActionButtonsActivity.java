/*
 * Lets the user reassign and reorder the toolbar action buttons stored in the app settings list.
 * The screen shows only the tail of that list, starting at an index derived from how many buttons
 * fit across the display's shorter side. It works through a sublist view, so each edit writes
 * straight into the settings list. Drag moves shift entries in that view and then update the
 * existing rows in place; a tap opens a picker dialog and replaces one row. Each change sets the
 * main activity's refresh flag, and settings are saved on pause or right after a reset.
 */
package com.velsarel.android.app.gpxviewer.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.nhaarman.listviewanimations.appearance.simple.AlphaInAnimationAdapter;
import com.nhaarman.listviewanimations.itemmanipulation.DynamicListView;
import com.nhaarman.listviewanimations.itemmanipulation.dragdrop.OnItemMovedListener;
import com.nhaarman.listviewanimations.itemmanipulation.dragdrop.TouchViewDraggableManager;
import com.velsarel.android.app.gpxviewer.MainApplication;
import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.adapter.DragAndDropAdapter;
import com.velsarel.android.app.gpxviewer.enumeration.AppTheme;
import com.velsarel.android.app.gpxviewer.model.ListItemDragAndDrop;
import com.velsarel.android.app.gpxviewer.model.ToolbarActionButtonBase;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.AppState;
import com.velsarel.android.app.gpxviewer.util.Dialog;
import com.velsarel.android.app.gpxviewer.util.Util;

import java.util.ArrayList;
import java.util.List;

public class ToolbarActionButtonsActivity extends AppCompatActivity
{
    private static final String HELP_LINK = "https://help.example/doku.php?id=docs:settings_user_interface_toolbar_action_buttons";

    private Toolbar mToolbarActionbar = null;

    private DynamicListView mListView = null;

    /**
     * Built by fill, and rebuilt after a reset; its row count is expected to match the visible
     * sublist length.
     */
    private DragAndDropAdapter mAdapter = null;

    // Simple "moved" listener.
    public class SimpleOnItemMovedListener implements OnItemMovedListener
    {
        @Override
        public void onItemMoved(int originalPosition, int newPosition)
        {
            List<Integer> toolbarActionButtons = getToolbarActionButtons(); // Must not update other list than App settings list! (startIdx may be greater than 0)

            // Acts only when the visible sublist and the adapter have the same length; otherwise
            // the move is ignored and nothing is written.
            if (toolbarActionButtons.size() == mAdapter.getCount())
            {
                int temp = toolbarActionButtons.get(originalPosition);

                // Shifts the entries between the two positions by one, then drops the saved entry
                // into the gap. Example with [a,b,c,d] moving 3 to 1: temp=d, index 3 becomes c,
                // index 2 becomes b, index 1 becomes d, giving [a,d,b,c].
                if (originalPosition > newPosition)
                {
                    // The i > 0 bound keeps i - 1 from going below the start of the list.
                    for (int i = originalPosition; i > newPosition && i > 0; i--)
                    {
                        toolbarActionButtons.set(i, toolbarActionButtons.get(i - 1));
                    }
                }
                else if (originalPosition < newPosition)
                {
                    // The upper bound keeps i + 1 inside the list.
                    for (int i = originalPosition; i < newPosition && i < toolbarActionButtons.size() - 1; i++)
                    {
                        toolbarActionButtons.set(i, toolbarActionButtons.get(i + 1));
                    }
                }

                toolbarActionButtons.set(newPosition, temp);

                refresh(); // Must not recreate all items but only change positions!

                // Sets the main activity's refresh flag for its toolbar buttons.
                AppState.getInstance().mMainActivity.mRefreshToolbarActionButtons = true;
            }
        }
    }

    private AdapterView.OnItemClickListener mOnClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, final int position, long id)
        {
            final List<Integer> toolbarActionButtons = getToolbarActionButtons();

            final String[] names = ToolbarActionButtonBase.getNames(ToolbarActionButtonsActivity.this);
            Integer[] imageResIds = ToolbarActionButtonBase.getImageResIds();

            // A stored -1 stands for "None", which the dialog lists last. It is mapped to
            // names.length - 1 so that entry is preselected; with ten names it becomes index 9.
            int currentItemIdx = (toolbarActionButtons.get(position) > -1 ? toolbarActionButtons.get(position) : names.length - 1);

            Dialog.showListOneRowImageDialog(ToolbarActionButtonsActivity.this, getString(R.string.settings_item_user_interface_toolbar_action_buttons_name), names, imageResIds, currentItemIdx, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // Skips all work when the picked index equals the stored value.
                    if (which != toolbarActionButtons.get(position)) // Not the currently selected item
                    {
                        if (which == names.length - 1)
                            which = -1; // Which is set to "None"

                        toolbarActionButtons.set(position, which); // Must not update other list than App settings list! (startIdx may be greater than 0)

                        // Replaces only the tapped row with an item rebuilt from the new value,
                        // leaving the other rows and their order untouched.
                        mAdapter.remove(position);
                        mAdapter.add(position, getListItem(position));
                        mAdapter.notifyDataSetChanged();

                        AppState.getInstance().mMainActivity.mRefreshToolbarActionButtons = true;
                    }
                }
            });
        }
    };

    /**
     * Creates one row per visible entry and wraps the adapter in a fade-in animator with a 50 ms
     * initial delay. It runs from onCreate and again after a reset, and each run replaces mAdapter
     * and the list's adapter.
     */
    private void fill()
    {
        List<Integer> toolbarActionButtons = getToolbarActionButtons();

        List<ListItemDragAndDrop> items = new ArrayList<>();

        for (int i = 0; i < toolbarActionButtons.size(); i++)
        {
            items.add(getListItem(i));
        }

        mAdapter = new DragAndDropAdapter(this, items, R.layout.row_one_row_image_grip_right);

        AlphaInAnimationAdapter alphaInAnimationAdapter = new AlphaInAnimationAdapter(mAdapter);
        alphaInAnimationAdapter.setAbsListView(mListView);
        alphaInAnimationAdapter.getViewAnimator().setInitialDelayMillis(50);

        mListView.setAdapter(alphaInAnimationAdapter);
    }

    /**
     * pos indexes the visible sublist, not the full settings list, so row 0 is the entry at the
     * start index.
     */
    private ListItemDragAndDrop getListItem(int pos)
    {
        List<Integer> toolbarActionButtons = getToolbarActionButtons();

        int data = toolbarActionButtons.get(pos);
        String name = getString(R.string.other_none);
        Drawable drawable = null;

        // When the lookup yields null, as for ids with no entry, the row keeps the "none" text.
        Integer nameResId = ToolbarActionButtonBase.NAME_RES_ID.get(data);
        if (nameResId != null)
            name = this.getString(nameResId);

        Integer drawableResId = ToolbarActionButtonBase.IMAGE_RES_ID.get(data);
        // Likewise, a null drawable lookup leaves the row without an image.
        if (drawableResId != null)
            drawable = ContextCompat.getDrawable(this, drawableResId);

        // The name fills both text fields, and the button id is stored as the row's data for later
        // reads.
        return new ListItemDragAndDrop(name, name, data, AppSettings.getInstance().getColor(R.attr.default_text_primary), drawable);
    }

    // Returns a view of the settings list, so changes write through to it!
    private List<Integer> getToolbarActionButtons()
    {
        // Because this is a view, set() calls on the result change the settings list itself.
        return AppSettings.getInstance().mToolbarActionButtons.subList(getToolbarActionButtonsStartIdx(), AppSettings.getInstance().mToolbarActionButtons.size());
    }

    /**
     * Works out how many leading settings entries stay hidden.
     */
    private int getToolbarActionButtonsStartIdx()
    {
        // Number of buttons that fit across the shorter display side, minus two
        Point size = Util.getDisplaySize(this);
        // Integer division truncates. Example: a shorter side of 1080 px and a 144 px minimum
        // button width give 1080 / 144 = 7, minus 2 = 5 fitting buttons.
        int fittingButtonsCount = Math.min(size.x, size.y) / (int)getResources().getDimension(R.dimen.abc_action_button_min_width_material) - 2;
        // With 8 stored buttons and 5 fitting, the start index is 3, so the last five are shown.
        // When all fit, the result is clamped to 0 and the whole list shows.
        return Math.max(AppSettings.getInstance().mToolbarActionButtons.size() - fittingButtonsCount, 0);
    }

    /**
     * Copies name, data and drawable onto the adapter's existing items instead of creating new
     * ones, so the rows keep their identity after a drag. It assumes the adapter holds at least as
     * many items as the sublist.
     */
    private void refresh()
    {
        List<Integer> toolbarActionButtons = getToolbarActionButtons(); // Must not update other list than App settings list! (startIdx may be greater than 0)

        for (int i = 0; i < toolbarActionButtons.size(); i++)
        {
            ListItemDragAndDrop listItem = getListItem(i);
            ListItemDragAndDrop listItemAdapter = mAdapter.getItem(i);

            listItemAdapter.setName(listItem.getName());
            listItemAdapter.setData(listItem.getData());
            listItemAdapter.setDrawable(listItem.getDrawable());
        }

        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void attachBaseContext(Context base)
    {
        super.attachBaseContext(base);

        // Applies the app's chosen language to this activity once the base context is attached.
        MainApplication.setLanguage(this, base);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The theme is set before setContentView so that the inflated layout uses it.
        setTheme(AppSettings.getInstance().getThemeId(AppTheme.APP_BASE));
        setContentView(R.layout.activity_toolbar_action_buttons);

        mToolbarActionbar = findViewById(R.id.toolbarActionbar);
        setSupportActionBar(mToolbarActionbar);

        Util.refreshAppCompatActivityLabel(this);

        mListView = findViewById(android.R.id.list);

        // fill needs mListView, so it must run after the findViewById call and before drag and
        // drop is set up on the list.
        fill();

        mListView.enableDragAndDrop();
        // Drags start only from each row's grip view, so a tap elsewhere on the row reaches the
        // click listener.
        mListView.setDraggableManager(new TouchViewDraggableManager(R.id.gripViewGrip));
        mListView.setOnItemMovedListener(new SimpleOnItemMovedListener());
        mListView.setOnItemClickListener(mOnClickListener);

        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true); // Show Back Home caret
        }
    }

    // Activity menu.
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.toolbar_action_buttons, menu);

        MenuItem helpItem = menu.findItem(R.id.menu_help);
        if (helpItem != null)
        {
            Drawable helpIcon = ContextCompat.getDrawable(this, R.drawable.menu_help_padding);
            if (helpIcon != null)
            {
                // mutate gives this icon its own state, so the color filter does not tint other
                // uses of the same drawable.
                helpIcon.mutate();
                Util.setColorFilter(helpIcon, AppSettings.getInstance().getColor(R.attr.default_text_primary));
                helpItem.setIcon(helpIcon);
            }
        }

        return true;
    }

    // Activity menu options.
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        switch (item.getItemId())
        {
            case android.R.id.home:
            {
                finish(); // Back button in toolbar pressed -> handled in the same way as the hardware back button
                
                return true;
            }
            case R.id.menu_reset_to_default_settings: // Reset settings to default
            {
                // Show dialog to confirm reset to default settings
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ToolbarActionButtonsActivity.this);

                alertDialogBuilder.setMessage(getString(R.string.dialog_confirm_reset_toolbar_action_buttons));
                alertDialogBuilder.setPositiveButton(getString(R.string.dialog_button_yes), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                        // After resetting, the list is rebuilt with a fresh adapter, the main
                        // activity is flagged, and the settings are saved at once rather than
                        // waiting for onPause.
                        AppSettings.getInstance().resetToolbarActionButtonsToDefault();
                        fillList(ToolbarActionButtonsActivity.this);
                        AppState.getInstance().mMainActivity.mRefreshToolbarActionButtons = true;
                        AppSettings.getInstance().saveSettings(null);
                    }
                });
                // A null listener means "No" just dismisses the dialog.
                alertDialogBuilder.setNegativeButton(getString(R.string.dialog_button_no), null);
                // Create alert dialog and show it.
                alertDialogBuilder.show();

                return true;
            }
            case R.id.menu_help: // Open web help
            {
                Util.openInternetBrowser(this, HELP_LINK, 0);

                return true;
            }
            default:
            {
                return super.onOptionsItemSelected(item);
            }
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Persists state and settings whenever the screen leaves the foreground, so edits made
        // through the sublist view are stored.
        AppState.getInstance().saveState();
        AppSettings.getInstance().saveSettings(null);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Reapplies the app's window mode each time the screen returns.
        Util.setWindowMode(this);
    }

    // Static accessors
    //------------------------------------------------------------------------------------------------------------------

    public static DragAndDropAdapter getAdapter(ToolbarActionButtonsActivity activity)
    {
        // These static methods give callers that hold an instance access to the private adapter
        // and helpers; each one simply forwards to the matching member.
        return activity.mAdapter;
    }

    public static void fillList(ToolbarActionButtonsActivity activity)
    {
        activity.fill();
    }

    public static ListItemDragAndDrop getListItemOf(ToolbarActionButtonsActivity activity, int pos)
    {
        return activity.getListItem(pos);
    }

    /**
     * Returns the live sublist view, so writes through it change the settings list.
     */
    public static List getToolbarActionButtonsOf(ToolbarActionButtonsActivity activity)
    {
        return activity.getToolbarActionButtons();
    }

    public static void refreshOf(ToolbarActionButtonsActivity activity)
    {
        // Updates the existing adapter items in place, as after a drag.
        activity.refresh();
    }
}
