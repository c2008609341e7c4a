/*
 * Lets the user view, reorder, add, edit and delete the list of colors for one TrackColorType,
 * chosen by an int intent extra. onCreate loads the colors from AppSettings into mTrackColors, and
 * fill() turns them into rows of a DragAndDropAdapter wrapped in a fade-in animation adapter.
 * Drags, long clicks, row option menus and the floating button each change mTrackColors and the
 * adapter's items together. Each item's data extra is kept equal to its index, and afterwards
 * AppState.updateColorsChanged is called for the type. Settings and state are saved on pause, and
 * also after a reset or a grip-side change.
 */
package com.velsarel.android.app.gpxviewer.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.nhaarman.listviewanimations.appearance.simple.AlphaInAnimationAdapter;
import com.nhaarman.listviewanimations.itemmanipulation.DynamicListView;
import com.nhaarman.listviewanimations.itemmanipulation.dragdrop.OnItemMovedListener;
import com.nhaarman.listviewanimations.itemmanipulation.dragdrop.TouchViewDraggableManager;
import com.velsarel.android.app.gpxviewer.MainApplication;
import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.adapter.DragAndDropAdapter;
import com.velsarel.android.app.gpxviewer.dialog.ColorPickerDialog;
import com.velsarel.android.app.gpxviewer.enumeration.AppTheme;
import com.velsarel.android.app.gpxviewer.enumeration.TrackColorType;
import com.velsarel.android.app.gpxviewer.model.ListItemDragAndDrop;
import com.velsarel.android.app.gpxviewer.model.ListItemDragAndDropColor;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.AppState;
import com.velsarel.android.app.gpxviewer.util.Dialog;
import com.velsarel.android.app.gpxviewer.util.Util;

import java.util.ArrayList;
import java.util.List;

public class TrackColorsActivity extends TrackColorsBaseActivity {

    /**
     * Brings mTrackColors into line with the list view after a drag has already moved a row inside
     * the adapter.
     */
    public class CustomOnItemMovedListener implements OnItemMovedListener {

        @Override
        public void onItemMoved(int originalPosition, int newPosition) {
            // Shifts each color between the two positions one step toward the original slot, then
            // puts the moved color at newPosition. Example: [A,B,C,D] moved from 3 to 1 saves D,
            // sets index 3 to C and index 2 to B, then sets index 1 to D, giving [A,D,B,C].
            ArrayList<Integer> trackColors = mTrackColors;
            // The colors are reordered only when the list and the adapter have the same length;
            // otherwise the drag leaves mTrackColors unchanged.
            if (trackColors.size() == mAdapter.getCount()) {
                int color = trackColors.get(originalPosition);
                if (originalPosition > newPosition) {
                    // The lower bound keeps get(originalPosition - 1) inside the list.
                    while ((originalPosition > newPosition) && (originalPosition > 0)) {
                        trackColors.set(originalPosition, trackColors.get(originalPosition - 1));
                        originalPosition--;
                    }
                }
                else if (originalPosition < newPosition) {
                    // The upper bound keeps get(originalPosition + 1) inside the list.
                    while ((originalPosition < newPosition) && (originalPosition < trackColors.size() - 1)) {
                        trackColors.set(originalPosition, trackColors.get(originalPosition + 1));
                        originalPosition++;
                    }
                }
                trackColors.set(newPosition, color);
                // Rewrites every row's number, description, color and index from mTrackColors, so
                // the labels follow the new order.
                refresh();
                AppState.getInstance().updateColorsChanged(mTrackColorType);
            }
        }

    }

    /**
     * Holds the ordinal of a TrackColorType; if it is absent, the TRACK_ROUTE default is kept.
     */
    public static final String EXTRA_TRACK_COLOR_TYPE = "EXTRA_TRACK_COLOR_TYPE";

    private Toolbar mToolbarActionbar = null;
    private DynamicListView mListView = null;

    private DragAndDropAdapter mAdapter = null;
    private FloatingActionButton mFab = null;

    protected TrackColorType mTrackColorType = TrackColorType.TRACK_ROUTE;
    /**
     * The colors being edited; adapter row i shows entry i, except while a drag is in progress.
     */
    protected ArrayList<Integer> mTrackColors = null;

    @Override
    public void attachBaseContext(Context context) {
        super.attachBaseContext(context);
        // Passes both the activity and the newly attached context to MainApplication.setLanguage,
        // right after the base context is set.
        MainApplication.setLanguage(this, context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if ((getIntent() != null) && (getIntent().getExtras() != null)) {
            Bundle extras = getIntent().getExtras();
            if (extras.containsKey(EXTRA_TRACK_COLOR_TYPE)) {
                // The int is used as an index into values(), so it must be a valid ordinal; a
                // value out of range throws ArrayIndexOutOfBoundsException.
                mTrackColorType = TrackColorType.values()[extras.getInt(EXTRA_TRACK_COLOR_TYPE)];
            }
        }
        mTrackColors = AppSettings.getInstance().getTrackColors(mTrackColorType);

        // Called before setContentView so that the layout inflates with this theme.
        setTheme(AppSettings.getInstance().getThemeId(AppTheme.APP_BASE));

        setContentView(R.layout.activity_track_colors);

        mToolbarActionbar = findViewById(R.id.toolbarActionbar);
        setSupportActionBar(mToolbarActionbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        Util.refreshAppCompatActivityLabel(this);

        mToolbarActionbar.setTitle(getActivityTitle());

        mListView = findViewById(android.R.id.list);
        // A long click opens the color editor for that row directly and skips the options menu.
        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                showColorPickerDialog(position);
                // Consume the long click
                return true;
            }
        });

        mFab = findViewById(R.id.fab);
        // The floating button appends a new color after the last one.
        mFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addNewColor();
            }
        });

        // Must run after mListView is found, because fill() attaches the adapter to it.
        fill();

        mListView.enableDragAndDrop();
        // A drag can start only from the view with id gripViewGrip inside a row.
        mListView.setDraggableManager(new TouchViewDraggableManager(R.id.gripViewGrip));
        mListView.setOnItemMovedListener(new CustomOnItemMovedListener());

        // A plain click opens the add, edit and delete menu defined in mOnClickListener.
        mListView.setOnItemClickListener(mOnClickListener);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.tracks_colors, menu);

        MenuItem menuItemGripLeft = menu.findItem(R.id.menu_grip_left);
        if (menuItemGripLeft != null) {
            // The check mark mirrors the saved grip-side setting.
            menuItemGripLeft.setChecked(AppSettings.getInstance().mTrackColorsGripLeft);
        }

        MenuItem menuItemHelp = menu.findItem(R.id.menu_help);
        if (menuItemHelp != null) {
            Drawable drawable = ContextCompat.getDrawable(this, R.drawable.menu_help_padding);
            if (drawable != null) {
                // mutate() gives this drawable its own state, so the color filter does not tint
                // other uses of the same resource.
                drawable.mutate();
                Util.setColorFilter(drawable, AppSettings.getInstance().getColor(R.attr.default_text_primary));
                menuItemHelp.setIcon(drawable);
            }
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {

            case R.id.menu_help:
                Util.openInternetBrowser(this, getHelpLink(), 0);
                return true;

            case R.id.menu_add_new_color:
                addNewColor();
                return true;

            case R.id.menu_reset_to_default_colors:
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder.setMessage(getString(R.string.dialog_confirm_reset_track_route_colors));
                alertDialogBuilder.setPositiveButton(getString(R.string.dialog_button_yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int which) {
                        // After the reset, fill() rebuilds every row from mTrackColors, and the
                        // settings are saved straight away.
                        AppSettings.getInstance().resetTrackColorsToDefaultBase(mTrackColorType);
                        fill();
                        AppState.getInstance().updateColorsChanged(mTrackColorType);
                        AppSettings.getInstance().saveSettings(null);
                    }
                });
                alertDialogBuilder.setNegativeButton(getString(R.string.dialog_button_no), null);
                alertDialogBuilder.show();
                return true;

            case R.id.menu_grip_left:
                // Flips the check mark and stores it; fill() is called because the row layout is
                // chosen only there.
                item.setChecked(!item.isChecked());
                AppSettings.getInstance().mTrackColorsGripLeft = item.isChecked();
                fill();
                AppSettings.getInstance().saveSettings(null);
                return true;

            case android.R.id.home:
                // Respond to the action bar's Up/Home button
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Leaving the screen persists both the state and the settings, so edits made here are
        // kept.
        AppState.getInstance().saveState();
        AppSettings.getInstance().saveSettings(null);
    }

    @Override
    public void onResume() {
        super.onResume();

        Util.setWindowMode(this);
    }

    /**
     * A position of -1 means append after the last color.
     */
    private void addNewColor() {
        addNewColor(-1, false);
    }

    /**
     * With a real position and forceNewColor true, the picked color is inserted before that row
     * instead of replacing it.
     */
    private void addNewColor(final int position, final boolean forceNewColor) {
        showColorPickerDialog(position, forceNewColor);
        AppState.getInstance().updateColorsChanged(mTrackColorType);
    }

    /**
     * Builds a new adapter on every call, so earlier items are dropped. Row titles count from 1,
     * while each item's data extra is its 0-based index.
     */
    private void fill() {
        List<ListItemDragAndDrop> listData = new ArrayList<>();

        int i = 0;
        for (int color : mTrackColors) {
            listData.add(getListItem(formatColorName(i + 1), formatColorDesc(i + 1), color, i));
            i++;
        }

        // The grip setting chooses between two row layouts: grip on the right or grip on the left.
        int layout = (!AppSettings.getInstance().mTrackColorsGripLeft) ?
                R.layout.row_two_rows_image_grip_right :
                R.layout.row_two_rows_image_right_grip_left;

        mAdapter = new DragAndDropAdapter(this, listData, layout);
        AlphaInAnimationAdapter animAdapter = new AlphaInAnimationAdapter(mAdapter);
        animAdapter.setAbsListView(mListView);
        // Rows fade in after a 50 ms initial delay.
        animAdapter.getViewAnimator().setInitialDelayMillis(50);

        mListView.setAdapter(animAdapter);
    }

    private ListItemDragAndDrop getListItem(String title, String subtitle, int color, int position) {
        return new ListItemDragAndDropColor(title, subtitle, color, position, null);
    }

    private void refresh() {
        // Expects mTrackColors to hold at least as many entries as the adapter, since get(i) is
        // called for every row.
        for (int i = 0; i < mAdapter.getCount(); i++) {
            ListItemDragAndDropColor dragAndDrop = (ListItemDragAndDropColor) mAdapter.getItem(i);

            dragAndDrop.setName(formatColorName(i + 1));
            dragAndDrop.setDescription(formatColorDesc(i + 1));
            dragAndDrop.setData(mTrackColors.get(i));
            dragAndDrop.setDataExtra(i);
        }

        mAdapter.notifyDataSetChanged();
    }

    private void showColorPickerDialog(final int position) {
        showColorPickerDialog(position, false);
    }

    /**
     * Serves three modes: edit a row (position set, forceNewColor false), insert before a row
     * (position set, forceNewColor true) and append (position -1). The title number follows them:
     * editing an item with index 2 shows 3; appending to 4 colors shows 5.
     */
    private void showColorPickerDialog(final int position, final boolean forceNewColor) {
        int defaultColor = AppSettings.getInstance().getColor(R.attr.tracks_colors_picker_default);
        int colorIndex = -1;

        // In edit mode the picker starts from the row's current color, and colorIndex comes from
        // the item's getData2.
        if ((position != -1) && (!forceNewColor)) {
            ListItemDragAndDropColor dragAndDrop = (ListItemDragAndDropColor) mAdapter.getItem(position);
            defaultColor = dragAndDrop.getData();
            colorIndex = dragAndDrop.getData2();
        }

        ColorPickerDialog dialog = new ColorPickerDialog(this, defaultColor);
        dialog.setTitle(formatColorName((colorIndex > -1) ? colorIndex + 1 : ((position != -1) ? position + 1 : mTrackColors.size() + 1)));
        // A final copy so the listener below can capture the index.
        final int fColorIndex = colorIndex;

        dialog.setOnColorChangedListener(new ColorPickerDialog.OnColorChangedListener() {
            @Override
            public void onColorChanged(int color) {
                if (position != -1) {
                    if (!forceNewColor) {
                        // The color is written at the item's stored index, not at its row
                        // position.
                        mTrackColors.set(fColorIndex, color);

                        ListItemDragAndDropColor dragAndDrop = (ListItemDragAndDropColor) mAdapter.getItem(position);
                        dragAndDrop.setData(color);
                        dragAndDrop.setDataExtra(fColorIndex);
                        dragAndDrop.setBitmap(null);

                        mAdapter.notifyDataSetChanged();
                    }
                    else {
                        String name = formatColorName(position + 1);
                        String description = formatColorDesc(position + 1);

                        // The color is inserted at the clicked position, so inserting at 1 into
                        // [A,B,C] gives [A,new,B,C], and the same item is inserted into the
                        // adapter.
                        mTrackColors.add(position, color);
                        mAdapter.add(position, getListItem(name, description, color, position));

                        // Rows after the insert moved down by one, so every data extra is
                        // renumbered from 0.
                        int index = 0;
                        for (int z = 0; z < mAdapter.getCount(); z++) {
                            ListItemDragAndDropColor dragAndDrop = (ListItemDragAndDropColor)mAdapter.getItem(z);
                            dragAndDrop.setDataExtra(index);
                            index++;
                        }

                        mAdapter.notifyDataSetChanged();
                    }
                }
                else {
                    // Append mode: the new color's index is the old list size, for example 3 for
                    // [A,B,C].
                    int index = mTrackColors.size();
                    String name = formatColorName(index + 1);
                    String description = formatColorDesc(index + 1);

                    mTrackColors.add(color);
                    mAdapter.add(getListItem(name, description, color, index));
                    mAdapter.notifyDataSetChanged();
                }
                AppState.getInstance().updateColorsChanged(mTrackColorType);
            }
        });
        // The picker shows an alpha slider and allows the value to be typed in hex.
        dialog.setAlphaSliderVisible(true);
        dialog.setHexValueEnabled(true);
        dialog.show();
    }

    private AdapterView.OnItemClickListener mOnClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
            // The order of these strings must match the item indices 0, 1 and 2 that are checked
            // below.
            final CharSequence[] items = {getString(R.string.track_route_colors_menu_add_new_color),
                getString(R.string.track_route_colors_menu_edit_color),
                getString(R.string.track_route_colors_menu_delete_color)};

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(TrackColorsActivity.this);
            alertDialogBuilder.setTitle(getString(R.string.dialog_options));
            alertDialogBuilder.setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    if (item == 0) {
                        addNewColor(position, true);
                    }
                    else if (item == 1) {
                        showColorPickerDialog(position);
                    }
                    else if (item == 2) {
                        // Deletion is refused when only one color is left, so the list never
                        // becomes empty.
                        if (mTrackColors.size() > 1) {
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(TrackColorsActivity.this);
                            alertDialogBuilder.setMessage(getString(R.string.dialog_confirm_delete_color));
                            alertDialogBuilder.setPositiveButton(getString(R.string.dialog_button_yes),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // remove(int) on an ArrayList<Integer> removes by
                                            // index, not by value, so the row position selects the
                                            // entry.
                                            mTrackColors.remove(position);
                                            mAdapter.remove(position);

                                            // Rows after the deleted one moved up, so every data
                                            // extra is renumbered from 0.
                                            int index = 0;
                                            for (int z = 0; z < mAdapter.getCount(); z++) {
                                                ListItemDragAndDropColor dragAndDrop = (ListItemDragAndDropColor) mAdapter.getItem(z);
                                                dragAndDrop.setDataExtra(index);
                                                index++;
                                            }

                                            mAdapter.notifyDataSetChanged();
                                            AppState.getInstance().updateColorsChanged(mTrackColorType);
                                        }
                                    });
                            alertDialogBuilder.setNegativeButton(getString(R.string.dialog_button_no), null);
                            alertDialogBuilder.show();
                        }
                        else {
                            Dialog.showOkDialog(TrackColorsActivity.this, R.string.dialog_one_color_must_be_defined);
                        }
                    }
                }
            });
            alertDialogBuilder.show();
        }
    };

}
