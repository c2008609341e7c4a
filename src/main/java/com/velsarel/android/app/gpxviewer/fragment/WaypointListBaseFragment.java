package com.velsarel.android.app.gpxviewer.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.activity.WaypointInfoActivity;
import com.velsarel.android.app.gpxviewer.adapter.ListItemArrayAdapter;
import com.velsarel.android.app.gpxviewer.callback.SimpleCallbackParam;
import com.velsarel.android.app.gpxviewer.model.GlobalTracksFilesIndex;
import com.velsarel.android.app.gpxviewer.model.ListItem;
import com.velsarel.android.app.gpxviewer.model.ListItemTracksFileHeader;
import com.velsarel.android.app.gpxviewer.model.ListItemWaypoint;
import com.velsarel.android.app.gpxviewer.model.TracksFile;
import com.velsarel.android.app.gpxviewer.model.TracksFiles;
import com.velsarel.android.app.gpxviewer.model.Waypoint;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.AppState;
import com.velsarel.android.app.gpxviewer.util.Util;
import com.velsarel.android.app.gpxviewer.worker.DeleteFromTrackbookTask;
import com.velsarel.android.app.gpxviewer.worker.SaveToCacheTask;
import com.velsarel.android.app.gpxviewer.worker.UploadToTrackbookTask;

import java.io.File;
import java.util.ArrayList;

/**
 * Fragment that provides common data showing and data processing functionality for fragments containing waypoint list.
 */
public abstract class WaypointListBaseFragment extends WaypointListBaseBaseFragment
{
    /********************************************* OBJECT VARIABLES ******************************************/

    /**
     * Text view showing the number of shown waypoints.
     */
    protected TextView mTextViewWaypointsCount = null;

    /**
     * Image view for menu button.
     */
    protected ImageView mImageViewMenu = null;

    /**
     * Image view for filter button.
     */
    protected ImageView mImageViewFilter = null;

    /**
     * Edit text for entering filter.
     */
    protected EditText mEditTextFilter = null;

    /**
     * Image view for filter cancel button.
     */
    protected ImageView mImageViewFilterCancel = null;

    /**
     * List view of waypoints.
     */
    protected ListView mListView = null;

    /**
     * Floating action button for export modifications.
     */
    protected FloatingActionButton mFabExport = null;

    /**
     * The fragment view.
     */
    protected View mView = null;

    /**
     * List view adapter.
     */
    protected ListItemArrayAdapter mAdapter = null;

    /**
     * Filter for waypoint names.
     */
    protected String mFilter = "";

    /**
     * Reference on async task for uploading tracks file to Trackbook.
     */
    protected UploadToTrackbookTask mUploadToTrackbookTask = null;

    /**
     * Reference on async task for deleting tracks file from Trackbook.
     */
    protected DeleteFromTrackbookTask mDeleteFromTrackbookTask = null;

    /**
     * Reference on async task for saving tracks files to app's cache.
     */
    protected SaveToCacheTask mSaveToCacheTask = null;

    /********************************************* METHODS ***************************************************/

    /**
     * Shows menu for fragment, menu is shown from button click.
     *
     * @param fragment WaypointListBaseFragment for menu.
     * @param view     Button.
     */
    public static void showMenuFromButton(final WaypointListBaseFragment fragment, final View view)
    {
        fragment.showOptionsContextMenu(view);
    }

    /**
     * Handles onItemClick event.
     */
    private AdapterView.OnItemClickListener mOnClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id)
        {
            ListItem listItem = mAdapter.getItem(position);

            // Item references waypoint
            if (listItem instanceof ListItemWaypoint)
            {
                GlobalTracksFilesIndex index = ((ListItemWaypoint)listItem).getIndex();

                if (index != null)
                {
                    // Open waypoint info activity
                    Intent intent = new Intent(getActivity(), WaypointInfoActivity.class);
                    intent.putExtra("EXTRA_SHOW_WAYPOINT", index.toString());
                    getActivity().startActivityForResult(intent, AppState.REQUEST_CODE_SHOW_WAYPOINT);
                }
            }
            // Item references tracks file header
            else if (listItem instanceof ListItemTracksFileHeader)
            {
                GlobalTracksFilesIndex firstWaypointIndex = ((ListItemTracksFileHeader)listItem).getFirstWaypointIndex();
                TracksFile file = getTracksFiles().getTracksFileForWaypoint(firstWaypointIndex);

                if (file != null)
                {
                    file.mWaypointsVisible = !file.mWaypointsVisible;
                    file.saveToCache(getContext(), false);

                    // Inform visibility of at least one waypoint in file has changed
                    onWaypointVisibilityChanged(file.mWaypointsVisible);

                    // Fill and preserve scroll position
                    fillAndScroll();
                }
            }
        }
    };

    /**
     * Handles OnItemLongClick event.
     */
    private AdapterView.OnItemLongClickListener mOnLongClickListener = new AdapterView.OnItemLongClickListener()
    {
        @Override
        public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, final long id)
        {
            TracksFiles files = getTracksFiles();

            // Files must be valid
            if (files != null)
            {
                ListItem listItem = mAdapter.getItem(position);

                // Item is waypoint and is visible on map
                if (listItem instanceof ListItemWaypoint)
                {
                    GlobalTracksFilesIndex index = ((ListItemWaypoint)listItem).getIndex();

                    if (index != null)
                    {
                        Waypoint waypoint = files.getWaypoint(index);
                        TracksFile waypointFile = getTracksFiles().getTracksFileForWaypoint(waypoint);

                        // Only a waypoint that is visible itself and whose file shows waypoints
                        // can be picked for the map; waypointFile is used without a null check, so
                        // this relies on getTracksFileForWaypoint finding the file of any waypoint
                        // that getWaypoint returned.
                        if (waypoint != null && waypoint.mVisible && waypointFile.mWaypointsVisible)
                        {
                            // Create activity result intent
                            Intent intent = new Intent();
                            // VALUE_EXTRA_ACTION_SHOW_WAYPOINT tells the calling activity to act on the waypoint in
                            // EXTRA_WAYPOINT_INDEX; the index travels as its string form.
                            intent.putExtra("EXTRA_ACTION", WaypointInfoFragment.VALUE_EXTRA_ACTION_SHOW_WAYPOINT);
                            intent.putExtra("EXTRA_WAYPOINT_INDEX", index.toString());

                            getActivity().setResult(Activity.RESULT_OK, intent);
                            getActivity().finish();

                            return true;
                        }
                    }
                }
                // Item is tracks file header
                else if (listItem instanceof ListItemTracksFileHeader)
                {
                    String filePath = ((ListItemTracksFileHeader)listItem).getFilePath();

                    // Create activity result intent
                    Intent intent = new Intent();
                    // VALUE_EXTRA_ACTION_SHOW_FILE_BROWSER tells the calling activity to act on the whole file in
                    // EXTRA_FILE_PATH.
                    intent.putExtra("EXTRA_ACTION", InfoBaseFragment.VALUE_EXTRA_ACTION_SHOW_FILE_BROWSER);
                    intent.putExtra("EXTRA_FILE_PATH", filePath);

                    getActivity().setResult(Activity.RESULT_OK, intent);
                    getActivity().finish();

                    return true;
                }
            }

            // A long click that does not finish the activity returns false, so the click is
            // reported as not consumed.
            return false;
        }
    };

    /**
     * Displays context menu according to specified menu resource ID and context menu allocation.
     *
     * @param view View to which the menu should be anchored
     */
    private void showOptionsContextMenu(final View view)
    {
        try
        {
            PopupMenu popupMenu = new PopupMenu(getActivity(), view);

            MenuInflater inflater = popupMenu.getMenuInflater();
            inflater.inflate(getMenuResId(), popupMenu.getMenu());
            updateMenuItems(popupMenu.getMenu());

            // Handle selection of menu item
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
            {
                @Override
                public boolean onMenuItemClick(MenuItem item)
                {
                    // Call overridable method at first
                    boolean result = handlePopupMenuItemClick(item);

                    if (!result)
                    {
                        if (item.getItemId() == R.id.menu_show_all || item.getItemId() == R.id.menu_hide_all)
                        {
                            // Ensure previous saving is complete
                            if (mSaveToCacheTask == null || mSaveToCacheTask.getStatus() != AsyncTask.Status.RUNNING)
                            {
                                TracksFiles tracksFiles = getTracksFiles();

                                if (tracksFiles != null)
                                {
                                    // Update waypoints visibility of tracks files
                                    boolean visible = (item.getItemId() == R.id.menu_show_all);

                                    for (TracksFile tracksFile : tracksFiles.mTracksFiles)
                                    {
                                        // The flags are set for all files before one background
                                        // save, unlike the single-file toggle that saves
                                        // synchronously.
                                        tracksFile.mWaypointsVisible = visible;
                                    }

                                    // Inform visibility of at least one waypoint in file has changed
                                    onWaypointVisibilityChanged(visible);

                                    // Fill and preserve scroll position
                                    fillAndScroll();

                                    // Run task for saving tracks files to cache
                                    mSaveToCacheTask = new SaveToCacheTask(getActivity(), tracksFiles);
                                    mSaveToCacheTask.execute();
                                }
                            }
                        }
                        else if (item.getItemId() == R.id.menu_show_files)
                        {
                            // Change checkbox state and setting for showing files in list
                            item.setChecked(!item.isChecked());
                            // The setting is stored here, but fill() does not read it; it only
                            // affects getItemsCount().
                            AppSettings.getInstance().mWaypointListActivityShowFiles = item.isChecked();

                            // Fill and preserve scroll position
                            fillAndScroll();
                        }
                    }

                    // Always true, so the popup treats every item as handled, including ones
                    // neither the subclass nor this method knows.
                    return true;
                }
            });

            popupMenu.show();
        }
        catch (NoClassDefFoundError e)
        {
            // Popup menu could not be created, nothing to do
        }
    }

    /**
     * Rebuilds the whole adapter from getTracksFiles(). A file gets a header only when headers are
     * enabled and at least one waypoint passes the filter, and its waypoints only while
     * mWaypointsVisible is true. The count label shows the total from getWaypointsCount(), not the
     * number of rows after filtering.
     */
    public void fill()
    {
        TracksFiles files = getTracksFiles();

        if (files != null)
        {
            // Get waypoints count
            int waypointsCount = files.getWaypointsCount();

            // Initialize callback called from list items
            SimpleCallbackParam<GlobalTracksFilesIndex> onSetVisibilityClickedCallback = new SimpleCallbackParam<GlobalTracksFilesIndex>()
            {
                @Override
                public void call(GlobalTracksFilesIndex index)
                {
                    TracksFiles files = getTracksFiles();

                    if (files != null)
                    {
                        // Get waypoint
                        Waypoint waypoint = files.getWaypoint(index);

                        if (waypoint != null)
                        {
                            // Toggle visibility
                            waypoint.mVisible = !waypoint.mVisible;

                            // Save tracks files cache if needed for file with waypoint
                            TracksFile file = files.getTracksFileForWaypoint(waypoint);

                            if (file != null)
                            {
                                file.saveToCache(getContext(), false);
                            }

                            // Update visibility image
                            mAdapter.notifyDataSetChanged();

                            // Inform visibility of at least one waypoint in file has changed
                            onWaypointVisibilityChanged(waypoint.mVisible);
                        }
                    }
                }
            };

            // Initialize items and add them to items list
            ArrayList<ListItem> items = new ArrayList<>();

            for (int i = 0; i < files.mTracksFiles.size(); ++i)
            {
                TracksFile tracksFile = files.mTracksFiles.get(i);

                // Filter waypoints of file
                GlobalTracksFilesIndex firstWaypointIndex = null;
                ArrayList<Waypoint> filteredWaypoints = new ArrayList<>();

                for (Waypoint waypoint : tracksFile.mWaypoints)
                {
                    // Waypoints with no global index are left out of the list because rows, clicks
                    // and callbacks all address waypoints by this index.
                    GlobalTracksFilesIndex index = files.getWaypointIndex(waypoint);

                    if (index != null)
                    {
                        // mFilter is already lower-cased with the same locale in onTextChanged, so
                        // this is a case-insensitive substring match; an empty filter keeps every
                        // waypoint.
                        if (mFilter.equals("") || waypoint.mName.toLowerCase(AppSettings.LOCALE).contains(mFilter))
                        {
                            // The header keeps the index of the first matching waypoint, so a
                            // header click can find its file through getTracksFileForWaypoint.
                            if (firstWaypointIndex == null)
                            {
                                firstWaypointIndex = index;
                            }

                            filteredWaypoints.add(waypoint);
                        }
                    }
                }

                if (hasListHeaders())
                {
                    if (filteredWaypoints.size() > 0)
                    {
                        // Add tracks file header
                        items.add(new ListItemTracksFileHeader(getListHeaderName(new File(tracksFile.mFilePath).getName()), tracksFile.mFilePath, null, firstWaypointIndex, tracksFile.mFileType, R.layout.row_tracks_file_header));
                    }
                }

                if (tracksFile.mWaypointsVisible)
                {
                    for (Waypoint waypoint : filteredWaypoints)
                    {
                        // Add waypoint
                        items.add(new ListItemWaypoint(getActivity(), waypoint.mName, files.getWaypointIndex(waypoint), R.layout.row_waypoint_item, onSetVisibilityClickedCallback, getOnDeleteClickCallback()));
                    }
                }
            }

            // waypointsCount is the unfiltered total, so typing a filter does not change this
            // number.
            mTextViewWaypointsCount.setText(String.format(getString(R.string.waypoints_list_waypoints_statistics), waypointsCount));

            // Create list view array adapter
            mAdapter = new ListItemArrayAdapter(getActivity(), items);

            // Bind waypoints and show them on list view
            mListView.setAdapter(mAdapter);
        }
        else
        {
            // Without tracks files the list is emptied and the adapter is dropped; onResume then
            // skips refreshing until fill() builds a new adapter.
            mTextViewWaypointsCount.setText(String.format(getString(R.string.waypoints_list_waypoints_statistics), 0));
            mAdapter = null;
            mListView.setAdapter(null);
        }

        // Update visibility of fab export button
        updateFabExportVisiblity();
    }

    /**
     * Fill waypoints and scroll to position before fill.
     */
    public void fillAndScroll()
    {
        // Save current scroll position
        int index = mListView.getFirstVisiblePosition();
        View v = mListView.getChildAt(0);
        // The offset of the first visible row keeps a partly scrolled row at the same pixel
        // position; with no children it is 0.
        int top = (v == null) ? 0 : v.getTop();

        // Fill waypoints list view
        fill();

        // Scroll list view to stored position
        mListView.setSelectionFromTop(index, top);
    }

    /**
     * Gets number of list items that will be shown.
     *
     * @return Number of list items to be shown in list view.
     */
    public int getItemsCount()
    {
        int itemsCount = 0;
        TracksFiles files = getTracksFiles();

        if (files != null)
        {
            for (TracksFile tracksFile : files.mTracksFiles)
            {
                int filteredCount = 0;

                for (Waypoint waypoint : tracksFile.mWaypoints)
                {
                    if (files.getWaypointIndex(waypoint) != null && (mFilter.equals("") || waypoint.mName.toLowerCase(AppSettings.LOCALE).contains(mFilter)))
                    {
                        ++filteredCount;
                    }
                }

                if (AppSettings.getInstance().mWaypointListActivityShowFiles)
                {
                    if (hasListHeaders() && filteredCount > 0)
                    {
                        ++itemsCount;
                    }
                }

                if (tracksFile.mWaypointsVisible)
                {
                    itemsCount += filteredCount;
                }
            }
        }

        return itemsCount;
    }

    /**
     * Default hooks for subclasses: no header name, no menu resource, no delete callback, no
     * tracks files, no extra menu handling and no headers. With getTracksFiles() returning null,
     * the list stays empty.
     */
    public String getListHeaderName(final String fileName)
    {
        return "";
    }

    /**
     * A result of 0 is passed straight to inflate in showOptionsContextMenu, so a subclass that
     * uses the menu button must override this.
     */
    public int getMenuResId()
    {
        return 0;
    }

    public SimpleCallbackParam<GlobalTracksFilesIndex> getOnDeleteClickCallback()
    {
        return null;
    }

    public TracksFiles getTracksFiles()
    {
        return null;
    }

    public boolean handlePopupMenuItemClick(final MenuItem item)
    {
        return false;
    }

    public boolean hasListHeaders()
    {
        return false;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        // This calls super.onCreate, not super.onCreateView, so the superclass view creation step
        // is bypassed.
        super.onCreate(savedInstanceState);

        // Create view
        mView = inflater.inflate(R.layout.fragment_waypoint_list, container, false);

        // Initialize members
        mTextViewWaypointsCount = (TextView)mView.findViewById(R.id.textViewWaypointsCount);
        mImageViewMenu = (ImageView)mView.findViewById(R.id.imageViewMenu);
        mImageViewFilter = (ImageView)mView.findViewById(R.id.imageViewFilter);
        mEditTextFilter = (EditText)mView.findViewById(R.id.editTextFilter);
        mImageViewFilterCancel = (ImageView)mView.findViewById(R.id.imageViewFilterCancel);
        mListView = (ListView)mView.findViewById(android.R.id.list);
        mFabExport = (FloatingActionButton)mView.findViewById(R.id.fabExport);

        // Initialize menu button
        mImageViewMenu.setBackgroundResource(AppSettings.getInstance().getRippleBackground());
        mImageViewMenu.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                // Show options menu for base fragment
                showMenuFromButton(WaypointListBaseFragment.this, v);
            }
        });

        // Initialize filter button
        mImageViewFilter.setBackgroundResource(AppSettings.getInstance().getRippleBackground());
        mImageViewFilter.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                if (mEditTextFilter.requestFocus())
                {
                    Util.showSoftKeyboard(getActivity(), mEditTextFilter);
                }
            }
        });

        // Initialize filter edit text
        mEditTextFilter.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Update to new filter and fill
                mFilter = s.toString().toLowerCase(AppSettings.LOCALE);
                // Each keystroke rebuilds the whole list without restoring scroll position.
                fill();
            }

            @Override
            public void afterTextChanged(Editable editable)
            {
            }
        });

        // Initialize filter cancel button
        mImageViewFilterCancel.setBackgroundResource(AppSettings.getInstance().getRippleBackground());
        mImageViewFilterCancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                Util.hideSoftKeyboard(getActivity(), mEditTextFilter);

                // Clear filter text and focus
                mEditTextFilter.setText("");
                mEditTextFilter.clearFocus();
            }
        });

        // Setup list view
        mListView.setEmptyView(mView.findViewById(android.R.id.empty));
        // The listeners read mAdapter when clicked, so they depend on fill() having set a non-null
        // adapter whenever rows are shown.
        mListView.setOnItemClickListener(mOnClickListener);
        mListView.setOnItemLongClickListener(mOnLongClickListener);

        // Initialize export fab
        mFabExport.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                onFabExportClick();
            }
        });

        // Fill waypoints list view
        fill();

        return mView;
    }

    @Override
    public void onDestroyView()
    {
        // Running tasks are cancelled with interruption when the view goes away; the references
        // are kept, so mSaveToCacheTask still blocks a new save only while its status is RUNNING.
        super.onDestroyView();

        // Cancel currently run tasks
        if (mUploadToTrackbookTask != null)
        {
            mUploadToTrackbookTask.cancel(true);
        }

        if (mDeleteFromTrackbookTask != null)
        {
            mDeleteFromTrackbookTask.cancel(true);
        }

        if (mSaveToCacheTask != null)
        {
            mSaveToCacheTask.cancel(true);
        }
    }

    public void onFabExportClick()
    {
    }

    @Override
    public void onResume()
    {
        if (mAdapter != null)
        {
            // Refill list view if tracks files are valid and number of items to show changed, else notify data set changed
            if (getTracksFiles() != null && getItemsCount() != mAdapter.getCount())
            {
                fill();
            }
            else
            {
                mAdapter.notifyDataSetChanged();
            }
        }

        // Update fab export visibility
        updateFabExportVisiblity();

        // super.onResume() is called last, after the list and the export button are refreshed.
        super.onResume();
    }

    public void onWaypointVisibilityChanged(final boolean visible)
    {
    }

    /**
     * Updates visibility of fab export.
     */
    public void updateFabExportVisiblity()
    {
        if (mFabExport != null)
        {
            TracksFiles files = getTracksFiles();

            // The button appears only while the tracks files report modifications for the
            // arguments 4, 4, as interpreted by TracksFiles.isModified.
            if (files != null && files.isModified(4, 4))
            {
                // show() is skipped while the button is already shown, so it is not started again
                // on every refresh.
                if (!mFabExport.isShown())
                {
                    mFabExport.show();
                }
            }
            else
            {
                mFabExport.hide();
            }
        }
    }

    /**
     * Syncs the checkable show-files item with the stored setting each time the popup is built,
     * because a new PopupMenu starts unchecked.
     */
    public void updateMenuItems(Menu menu)
    {
        for (int i = 0; i < menu.size(); ++i)
        {
            if (menu.getItem(i).getItemId() == R.id.menu_show_files)
            {
                menu.getItem(i).setChecked(AppSettings.getInstance().mWaypointListActivityShowFiles);
            }
        }
    }
}
