/*
 * Shared base for list screens that show tracks grouped by the file they came from, with a name
 * filter, an options popup, a statistics dialog and an export button. Subclasses supply the data
 * through getTracksFiles and switch features on by overriding hooks such as hasListHeaders,
 * getListHeaderName, getMenuResId and handlePopupMenuItemClick; with the defaults here the list
 * stays empty. onCreateView wires the views, then fill turns the current TracksFiles and the
 * lowercase filter text in mFilter into a fresh ListItemArrayAdapter. Taps toggle visibility and
 * save it to the cache, while long presses hand a result back to the hosting activity and finish
 * it.
 */
package com.velsarel.android.app.gpxviewer.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.activity.TrackInfoActivity;
import com.velsarel.android.app.gpxviewer.adapter.ListItemArrayAdapter;
import com.velsarel.android.app.gpxviewer.callback.SimpleCallbackParam;
import com.velsarel.android.app.gpxviewer.model.GlobalTracksFilesIndex;
import com.velsarel.android.app.gpxviewer.model.ListItem;
import com.velsarel.android.app.gpxviewer.model.ListItemTrack;
import com.velsarel.android.app.gpxviewer.model.ListItemTracksFileHeader;
import com.velsarel.android.app.gpxviewer.model.Track;
import com.velsarel.android.app.gpxviewer.model.TracksFile;
import com.velsarel.android.app.gpxviewer.model.TracksFiles;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.AppState;
import com.velsarel.android.app.gpxviewer.preference.Unit;
import com.velsarel.android.app.gpxviewer.util.Text;
import com.velsarel.android.app.gpxviewer.util.Util;
import com.velsarel.android.app.gpxviewer.worker.DeleteFromTrackbookTask;
import com.velsarel.android.app.gpxviewer.worker.SaveToCacheTask;
import com.velsarel.android.app.gpxviewer.worker.UploadToTrackbookTask;

import java.io.File;
import java.util.ArrayList;

/**
 * Abstract even though every hook has a default body, so only subclasses that choose a data source
 * through getTracksFiles are ever created.
 */
public abstract class TrackListBaseFragment extends TrackListBaseBaseFragment {

    /**
     * Header views: the statistics line, the options button and the filter controls, all looked up
     * once in onCreateView.
     */
    protected TextView mTextViewTracksCount = null;
    protected ImageView mImageViewMenu = null;
    protected ImageView mImageViewFilter = null;
    protected EditText mEditTextFilter = null;
    protected ImageView mImageViewFilterCancel = null;

    /**
     * Shows the rows built by fill; its adapter is swapped on every fill.
     */
    protected ListView mListView = null;

    /**
     * Shown or hidden by updateFabExportVisiblity; a click is passed to the onFabExportClick hook.
     */
    protected FloatingActionButton mFabExport = null;

    /**
     * Root of the inflated layout, kept so the views can be found again and returned from
     * onCreateView.
     */
    protected View mView = null;

    /**
     * Rebuilt on every fill and set to null when getTracksFiles returns null; onResume uses the
     * null check to skip refreshing before any data was loaded.
     */
    protected ListItemArrayAdapter mAdapter = null;

    /**
     * Lowercased with AppSettings.LOCALE so matching ignores case; empty means no filtering.
     * Matching is by substring, so typing "Ri" becomes "ri" and keeps a track named "Morning
     * Ride".
     */
    protected String mFilter = "";

    /**
     * Background tasks kept so onDestroyView can cancel them; mSaveToCacheTask also stops a second
     * save from starting while one is still running.
     */
    protected UploadToTrackbookTask mUploadToTrackbookTask = null;
    protected DeleteFromTrackbookTask mDeleteFromTrackbookTask = null;
    protected SaveToCacheTask mSaveToCacheTask = null;

    /**
     * A tap on a track row opens its details, and a tap on a file header shows or hides all tracks
     * of that file.
     */
    private AdapterView.OnItemClickListener mOnClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> parent, final View view, int position, long id)
        {
            // Rows exist only after fill has set an adapter, so mAdapter is not null when a row
            // can be tapped.
            ListItem item = mAdapter.getItem(position);

            if (item instanceof ListItemTrack)
            {
                ListItemTrack track = (ListItemTrack) item;
                GlobalTracksFilesIndex index = track.getIndex();

                if (index != null)
                {
                    // The index travels as a string extra; the activity result comes back to the
                    // host activity under REQUEST_CODE_SHOW_TRACK, not to this fragment.
                    Intent intent = new Intent(getActivity(), TrackInfoActivity.class);
                    intent.putExtra("EXTRA_SHOW_TRACK", index.toString());
                    getActivity().startActivityForResult(intent, AppState.REQUEST_CODE_SHOW_TRACK);
                }
            }
            else if (item instanceof ListItemTracksFileHeader)
            {
                // Subclasses decide whether visibility may be changed; otherwise an error is shown
                // and nothing changes.
                if (canShowHideTracksWaypoints())
                {
                    ListItemTracksFileHeader header = (ListItemTracksFileHeader) item;
                    // fill creates a header only for a file with at least one matching track and
                    // gives it the index of the first one, which is how the file is found again
                    // here.
                    GlobalTracksFilesIndex firstTrackIndex = header.getFirstTrackIndex();
                    TracksFile tracksFile = getTracksFiles().getTracksFileForTrack(firstTrackIndex);

                    if (tracksFile != null)
                    {
                        // The flag is flipped first so the cache write, the hook and the refill
                        // all see the new value.
                        tracksFile.mTracksVisible = !tracksFile.mTracksVisible;

                        // Persists the new file visibility through the file's own cache.
                        tracksFile.saveToCache(getContext(), false);

                        onTrackVisibilityChanged(tracksFile.mTracksVisible);

                        // Track rows of the file appear or vanish, so the whole list is rebuilt
                        // while the scroll position is kept.
                        fillAndScroll();
                    }
                }
                else
                {
                    showCanShowHideTracksWaypointsError();
                }
            }
        }
    };

    /**
     * A long press returns a result to the calling activity and closes it: either "show this
     * track" or "open the file browser at this file".
     */
    private AdapterView.OnItemLongClickListener mOnLongClickListener = new AdapterView.OnItemLongClickListener()
    {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
        {
            TracksFiles tracksFiles = getTracksFiles();

            if (tracksFiles != null)
            {
                ListItem item = mAdapter.getItem(position);

                if (item instanceof ListItemTrack)
                {
                    ListItemTrack itemTrack = (ListItemTrack) item;
                    GlobalTracksFilesIndex index = itemTrack.getIndex();

                    if (index != null)
                    {
                        // The track is looked up by its global index, so a stale index gives null
                        // and the press is ignored.
                        Track track = tracksFiles.getTrack(index);

                        TracksFile tracksFile = getTracksFiles().getTracksFileForTrack(track);

                        // Only a visible track inside a visible file may be shown; any other track
                        // falls through to return false.
                        if (track != null && track.mVisible && tracksFile.mTracksVisible)
                        {
                            Intent intent = new Intent();
                            intent.putExtra("EXTRA_ACTION", TrackInfoFragment.VALUE_EXTRA_ACTION_SHOW_TRACK);
                            intent.putExtra("EXTRA_TRACK_INDEX", index.toString());

                            // The caller of the host activity reads EXTRA_ACTION to decide what to
                            // do with the result.
                            getActivity().setResult(Activity.RESULT_OK, intent);
                            getActivity().finish();

                            return true;
                        }
                    }
                }
                else if (item instanceof ListItemTracksFileHeader)
                {
                    ListItemTracksFileHeader itemTracksFileHeader = (ListItemTracksFileHeader) item;
                    // Headers carry the full file path, which is passed on so the file browser can
                    // open at it.
                    String filePath = itemTracksFileHeader.getFilePath();

                    Intent intent = new Intent();
                    intent.putExtra("EXTRA_ACTION", InfoBaseFragment.VALUE_EXTRA_ACTION_SHOW_FILE_BROWSER);
                    intent.putExtra("EXTRA_FILE_PATH", filePath);
                    getActivity().setResult(Activity.RESULT_OK, intent);
                    getActivity().finish();

                    return true;
                }
            }

            // A long press that does not finish the activity reports the event as not handled.
            return false;
        }
    };

    /**
     * Inflates the list layout, wires every control, then fills the list once before returning the
     * root view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        mView = inflater.inflate(R.layout.fragment_track_list, container, false);

        mTextViewTracksCount = mView.findViewById(R.id.textViewTracksCount);
        mImageViewMenu = mView.findViewById(R.id.imageViewMenu);
        mImageViewFilter = mView.findViewById(R.id.imageViewFilter);
        mEditTextFilter = mView.findViewById(R.id.editTextFilter);
        mImageViewFilterCancel = mView.findViewById(R.id.imageViewFilterCancel);

        // The list and its empty view use the platform ids android.R.id.list and
        // android.R.id.empty.
        mListView = mView.findViewById(android.R.id.list);

        mFabExport = mView.findViewById(R.id.fabExport);

        // The ripple background is taken from AppSettings so all three header buttons share the
        // same touch feedback.
        mImageViewMenu.setBackgroundResource(AppSettings.getInstance().getRippleBackground());
        mImageViewMenu.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                openOptionsContextMenu(TrackListBaseFragment.this, view);
            }
        });

        mImageViewFilter.setBackgroundResource(AppSettings.getInstance().getRippleBackground());
        mImageViewFilter.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The keyboard is opened only when the filter field actually took focus.
                if (mEditTextFilter.requestFocus())
                {
                    Util.showSoftKeyboard(getActivity(), mEditTextFilter);
                }
            }
        });

        mEditTextFilter.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Each keystroke stores the lowercased text and rebuilds the whole list, so the
                // header and rows always match the current filter.
                mFilter = s.toString().toLowerCase(AppSettings.LOCALE);

                fill();
            }

            @Override
            public void afterTextChanged(Editable editable) { }
        });

        mImageViewFilterCancel.setBackgroundResource(AppSettings.getInstance().getRippleBackground());
        mImageViewFilterCancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Clearing the text fires onTextChanged with an empty string, which refills the
                // list without any filter.
                Util.hideSoftKeyboard(getActivity(), mEditTextFilter);

                mEditTextFilter.setText("");

                mEditTextFilter.clearFocus();
            }
        });

        // The empty view appears whenever the adapter is null or has no rows, as after fill finds
        // no data.
        mListView.setEmptyView(mView.findViewById(android.R.id.empty));
        mListView.setOnItemClickListener(mOnClickListener);
        mListView.setOnItemLongClickListener(mOnLongClickListener);

        mFabExport.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onFabExportClick();
            }
        });

        // First fill; later fills come from filter edits, visibility changes, menu actions and
        // onResume.
        fill();

        return mView;
    }

    /**
     * Cancels any task still running once the views are gone, asking each to interrupt its thread.
     */
    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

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

    /**
     * Brings the list in line with data that may have changed while paused. Example: two visible
     * files with headers counted and three tracks each give 8 from getItemsCount; if the adapter
     * holds 6 rows, fill rebuilds it, otherwise the rows are only redrawn.
     */
    @Override
    public void onResume()
    {
        if (mAdapter != null)
        {
            if (getTracksFiles() != null && getItemsCount() != mAdapter.getCount())
            {
                fill();
            }
            else
            {
                mAdapter.notifyDataSetChanged();
            }
        }

        // The export button is checked on every resume because the modified state can change on
        // other screens.
        updateFabExportVisiblity();

        super.onResume();
    }

    /**
     * Data source for the whole screen; the default returns null, which every method here treats
     * as "no data".
     */
    public TracksFiles getTracksFiles()
    {
        return null;
    }

    /**
     * Builds one row list from all files: an optional header per file, then one row per track
     * whose name matches mFilter, for files marked visible. The statistics line and the export
     * button are updated each time.
     */
    public void fill()
    {
        TracksFiles tracksFiles = getTracksFiles();

        if (tracksFiles != null)
        {
            // The statistics line counts and measures all tracks of TracksFiles, not only the rows
            // that pass the filter.
            int itemCount = tracksFiles.getTracksCount();
            String length = tracksFiles.formatLength(true);
            String duration = tracksFiles.formatDuration();

            // Shared by every track row to toggle that single track's visibility.
            SimpleCallbackParam<GlobalTracksFilesIndex> callback = new SimpleCallbackParam<GlobalTracksFilesIndex>()
            {
                @Override
                public void call(GlobalTracksFilesIndex index)
                {
                    if (canShowHideTracksWaypoints())
                    {
                        // The data is fetched again when the row is tapped rather than captured
                        // from this fill, so a later data change is seen.
                        TracksFiles tracksFiles = getTracksFiles();

                        if (tracksFiles != null)
                        {
                            Track track = tracksFiles.getTrack(index);

                            if (track != null)
                            {
                                track.mVisible = !track.mVisible;

                                TracksFile tracksFile = tracksFiles.getTracksFileForTrack(track);

                                if (tracksFile != null)
                                {
                                    tracksFile.saveToCache(getContext(), false);
                                }

                                // Track visibility does not change which rows fill creates, so
                                // redrawing the rows is enough here.
                                mAdapter.notifyDataSetChanged();

                                onTrackVisibilityChanged(track.mVisible);
                            }
                        }
                    }
                    else
                    {
                        showCanShowHideTracksWaypointsError();
                    }
                }
            };

            ArrayList<ListItem> items = new ArrayList<>();

            // Walks files in their stored order, which is the order of headers and rows in the
            // list.
            for (int fileIndex = 0; fileIndex < tracksFiles.mTracksFiles.size(); fileIndex++)
            {
                TracksFile tracksFile = tracksFiles.mTracksFiles.get(fileIndex);
                ArrayList<Track> tracks = new ArrayList<>();

                GlobalTracksFilesIndex firstIndex = null;

                for (Track track : tracksFile.mTracks)
                {
                    // Tracks for which TracksFiles has no global index never get a row.
                    GlobalTracksFilesIndex index = tracksFiles.getTrackIndex(track);

                    if (index != null && (mFilter.equals("") || track.mName.toLowerCase(AppSettings.LOCALE).contains(mFilter)))
                    {
                        // Remembers the first matching track so the header can later find its file
                        // again.
                        if (firstIndex == null)
                        {
                            firstIndex = index;
                        }

                        tracks.add(track);
                    }
                }

                // A file whose tracks all fail the filter gets no header, so it drops out of the
                // list entirely.
                if (hasListHeaders() && tracks.size() > 0)
                {
                    String headerName = getListHeaderName(new File(tracksFile.mFilePath).getName());

                    items.add(new ListItemTracksFileHeader(headerName, tracksFile.mFilePath, firstIndex, null, tracksFile.mFileType, R.layout.row_tracks_file_header));
                }

                // A hidden file keeps its header, which stays tappable to show the tracks again,
                // but gets no track rows.
                if (tracksFile.mTracksVisible)
                {
                    for (Track track : tracks)
                    {
                        // Each row gets the shared visibility callback and the subclass's delete
                        // callback, which is null by default.
                        items.add(new ListItemTrack(track.mName, tracksFiles.getTrackIndex(track), R.layout.row_track_item, callback, getOnDeleteClickCallback()));
                    }
                }
            }

            // An empty duration text is replaced by a formatted zero so the statistics line never
            // shows a blank value.
            mTextViewTracksCount.setText(String.format(getString(R.string.tracks_routes_list_tracks_routes_statistics), itemCount, length, duration.equals("") ? Unit.formatDuration(0, false) : duration));

            // A fresh adapter each time drops the old rows and resets the scroll to the top, which
            // fillAndScroll compensates for.
            mAdapter = new ListItemArrayAdapter(getActivity(), items);

            mListView.setAdapter(mAdapter);
        }
        else
        {
            // With no data the statistics line shows zero tracks, zero length and zero duration,
            // and the list is emptied.
            mTextViewTracksCount.setText(String.format(getString(R.string.tracks_routes_list_tracks_routes_statistics), 0, Unit.formatDistance(0, 0, true, true), Unit.formatDuration(0, false)));

            mAdapter = null;

            mListView.setAdapter(null);
        }

        updateFabExportVisiblity();
    }

    /**
     * Rebuilds the list while keeping the view in place. The pixel offset of the first visible
     * child is saved with its position; for example position 5 at top -20 is restored as item 5
     * shifted 20 pixels up.
     */
    public void fillAndScroll()
    {
        int firstVisiblePosition = mListView.getFirstVisiblePosition();

        View view = mListView.getChildAt(0);
        // With no child on screen the offset falls back to 0.
        int top = view != null ? view.getTop() : 0;

        fill();

        mListView.setSelectionFromTop(firstVisiblePosition, top);
    }

    /**
     * Hook for the export button; does nothing here.
     */
    public void onFabExportClick()
    {
    }

    /**
     * Hook called after a track or file visibility change, with the new value.
     */
    public void onTrackVisibilityChanged(boolean visibility)
    {
    }

    /**
     * The button shows only when TracksFiles reports itself modified for the fixed arguments 1 and
     * 4; with no data it is hidden.
     */
    public void updateFabExportVisiblity()
    {
        if (mFabExport != null)
        {
            TracksFiles tracksFiles = getTracksFiles();

            if (tracksFiles == null || !tracksFiles.isModified(1, 4))
            {
                mFabExport.hide();
            }
            else
            {
                // show is called only when not already shown, so a visible button is not animated
                // in again.
                if (!mFabExport.isShown())
                {
                    mFabExport.show();
                }
            }
        }
    }

    /**
     * Whether file headers appear; off by default, so the list holds only track rows.
     */
    public boolean hasListHeaders()
    {
        return false;
    }

    /**
     * Turns a file name into header text; subclasses that enable headers supply the text.
     */
    public String getListHeaderName(String fileName)
    {
        return "";
    }

    /**
     * Menu resource inflated into the options popup; subclasses that offer the menu return their
     * own id.
     */
    public int getMenuResId()
    {
        return 0;
    }

    /**
     * Lets subclasses handle popup items first; returning true skips the built-in items below.
     */
    public boolean handlePopupMenuItemClick(MenuItem item)
    {
        return false;
    }

    /**
     * Callback given to every track row for delete actions; null by default.
     */
    public SimpleCallbackParam<GlobalTracksFilesIndex> getOnDeleteClickCallback()
    {
        return null;
    }

    /**
     * Builds and shows the options popup anchored at the given view, with built-in handling for
     * statistics, show all or hide all, and the show-files toggle.
     */
    private void showOptionsContextMenu(final View view)
    {
        // A NoClassDefFoundError while building the popup is swallowed, so the menu is simply not
        // shown.
        try
        {
            PopupMenu menu = new PopupMenu(getActivity(), view);

            menu.getMenuInflater().inflate(getMenuResId(), menu.getMenu());
            // Syncs check marks with stored settings before the menu appears.
            updateMenuItems(menu.getMenu());

            menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
            {
                @Override
                public boolean onMenuItemClick(MenuItem item)
                {
                    if (!handlePopupMenuItemClick(item))
                    {
                        if (item.getItemId() == R.id.menu_statistics)
                        {
                            openStatisticsDialog(TrackListBaseFragment.this);
                        }

                        else if (item.getItemId() == R.id.menu_show_all || item.getItemId() == R.id.menu_hide_all)
                        {
                            // While a cache save is running the show or hide choice is ignored, so
                            // two saves of the same data never overlap.
                            if (mSaveToCacheTask == null || mSaveToCacheTask.getStatus() != AsyncTask.Status.RUNNING)
                            {
                                TracksFiles tracksFiles = getTracksFiles();

                                if (tracksFiles != null)
                                {
                                    boolean visibility = item.getItemId() == R.id.menu_show_all;

                                    // Sets only the per-file flag; each track's own visibility is
                                    // left as it was.
                                    for (TracksFile tracksFile : tracksFiles.mTracksFiles)
                                    {
                                        tracksFile.mTracksVisible = visibility;
                                    }

                                    onTrackVisibilityChanged(visibility);

                                    // The list is updated at once and the cache is written
                                    // afterwards in the background.
                                    fillAndScroll();

                                    mSaveToCacheTask = new SaveToCacheTask(getActivity(), tracksFiles);
                                    mSaveToCacheTask.execute();
                                }
                            }
                        }

                        else if (item.getItemId() == R.id.menu_show_files)
                        {
                            // The check mark is flipped here by hand and stored in AppSettings so
                            // it persists for the next menu.
                            item.setChecked(!item.isChecked());

                            AppSettings.getInstance().mTrackListActivityShowFiles = item.isChecked();

                            fillAndScroll();
                        }
                    }

                    // Every item counts as handled, including ids matched by none of the branches.
                    return true;
                }
            });

            menu.show();
        }
        catch (NoClassDefFoundError ignored) { }
    }

    /**
     * Sets the show-files item's check mark from AppSettings; other items are left alone.
     */
    public void updateMenuItems(Menu menu)
    {
        for (int i = 0; i < menu.size(); i++)
        {
            if (menu.getItem(i).getItemId() == R.id.menu_show_files)
            {
                menu.getItem(i).setChecked(AppSettings.getInstance().mTrackListActivityShowFiles);
            }
        }
    }

    /**
     * Shows totals for all tracks in a dialog. Each kind of data fills its rows when present and
     * hides them otherwise, so only measured values appear.
     */
    private void showStatisticsDialog()
    {
        TracksFiles tracksFiles = getTracksFiles();

        if (tracksFiles != null)
        {
            LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The inflated statistics layout is what the rows below are looked up in.
            View customView = layoutInflater.inflate(R.layout.layout_track_statistics, (ViewGroup) getActivity().findViewById(R.id.linearLayoutStatisticsSection));

            TextView textViewStatisticsTitle = customView.findViewById(R.id.textViewStatisticsTitle);
            // The dialog sets its own title, so the layout's title line is hidden.
            textViewStatisticsTitle.setVisibility(View.GONE);

            TextView textViewStatisticsLengthValue = customView.findViewById(R.id.textViewStatisticsLengthValue);
            TextView textViewStatisticsElevationGainValue = customView.findViewById(R.id.textViewStatisticsElevationGainValue);
            TextView textViewStatisticsElevationLossValue = customView.findViewById(R.id.textViewStatisticsElevationLossValue);
            TextView textViewStatisticsElevationDifferenceValue = customView.findViewById(R.id.textViewStatisticsElevationDifferenceValue);

            LinearLayout linearLayoutStatisticsStartTime = customView.findViewById(R.id.linearLayoutStatisticsStartTime);
            LinearLayout linearLayoutStatisticsEndTime = customView.findViewById(R.id.linearLayoutStatisticsEndTime);

            Text.formatTextView(getActivity(), textViewStatisticsLengthValue, tracksFiles.formatLength(true));
            Text.formatTextView(getActivity(), textViewStatisticsElevationGainValue, tracksFiles.formatElevationGain(true, true));
            Text.formatTextView(getActivity(), textViewStatisticsElevationLossValue, tracksFiles.formatElevationLoss(true, true));
            Text.formatTextView(getActivity(), textViewStatisticsElevationDifferenceValue, tracksFiles.formatElevationDifference(true, true));

            // Start and end time rows are always hidden in this dialog.
            linearLayoutStatisticsStartTime.setVisibility(View.GONE);
            linearLayoutStatisticsEndTime.setVisibility(View.GONE);

            // The elevation lengths row needs elevation data in the tracks.
            if (tracksFiles.hasData(Track.DATA_ELEVATION))
            {
                TextView textViewStatisticsElevationLengthsValue = customView.findViewById(R.id.textViewStatisticsElevationLengthsValue);
                Text.formatTextView(getActivity(), textViewStatisticsElevationLengthsValue, tracksFiles.formatLengthsElevation(true));
            }
            else
            {
                LinearLayout linearLayoutStatisticsElevationLengths = customView.findViewById(R.id.linearLayoutStatisticsElevationLengths);
                linearLayoutStatisticsElevationLengths.setVisibility(View.GONE);
            }

            // Duration and pace, including their movement-only versions, need time data.
            if (tracksFiles.hasTimeData())
            {
                TextView textViewStatisticsDurationValue = customView.findViewById(R.id.textViewStatisticsDurationValue);
                TextView textViewStatisticsDurationMovementValue = customView.findViewById(R.id.textViewStatisticsDurationMovementValue);
                TextView textViewStatisticsPaceValue = customView.findViewById(R.id.textViewStatisticsPaceValue);
                TextView textViewStatisticsPaceMovementValue = customView.findViewById(R.id.textViewStatisticsPaceMovementValue);

                Text.formatTextView(getActivity(), textViewStatisticsDurationValue, tracksFiles.formatDuration());
                Text.formatTextView(getActivity(), textViewStatisticsDurationMovementValue, tracksFiles.formatDurationMovement());
                Text.formatTextView(getActivity(), textViewStatisticsPaceValue, tracksFiles.formatPace());
                Text.formatTextView(getActivity(), textViewStatisticsPaceMovementValue, tracksFiles.formatPaceMovement());
            }
            else
            {
                LinearLayout linearLayoutStatisticsDuration = customView.findViewById(R.id.linearLayoutStatisticsDuration);
                LinearLayout linearLayoutStatisticsDurationMovement = customView.findViewById(R.id.linearLayoutStatisticsDurationMovement);
                LinearLayout linearLayoutStatisticsPace = customView.findViewById(R.id.linearLayoutStatisticsPace);
                LinearLayout linearLayoutStatisticsPaceMovement = customView.findViewById(R.id.linearLayoutStatisticsPaceMovement);

                linearLayoutStatisticsDuration.setVisibility(View.GONE);
                linearLayoutStatisticsDurationMovement.setVisibility(View.GONE);
                linearLayoutStatisticsPace.setVisibility(View.GONE);
                linearLayoutStatisticsPaceMovement.setVisibility(View.GONE);
            }

            // Speed rows include the largest speed change next to average and maximum speed.
            if (tracksFiles.hasData(Track.DATA_SPEED))
            {
                TextView textViewStatisticsAvgSpeedValue = customView.findViewById(R.id.textViewStatisticsAvgSpeedValue);
                TextView textViewStatisticsAvgSpeedMovementValue = customView.findViewById(R.id.textViewStatisticsAvgSpeedMovementValue);
                TextView textViewStatisticsMaxSpeedValue = customView.findViewById(R.id.textViewStatisticsMaxSpeedValue);
                TextView textViewStatisticsMaxSpeedChangeValue = customView.findViewById(R.id.textViewStatisticsMaxSpeedChangeValue);

                Text.formatTextView(getActivity(), textViewStatisticsAvgSpeedValue, tracksFiles.formatDataAvg(Track.DATA_SPEED, true, true));
                Text.formatTextView(getActivity(), textViewStatisticsAvgSpeedMovementValue, tracksFiles.formatSpeedMovementAvg(true, true));
                Text.formatTextView(getActivity(), textViewStatisticsMaxSpeedValue, tracksFiles.formatDataMax(Track.DATA_SPEED, true, true));
                Text.formatTextView(getActivity(), textViewStatisticsMaxSpeedChangeValue, tracksFiles.formatDataMax(Track.DATA_SPEED_CHANGE, true, true));
            }
            else
            {
                LinearLayout linearLayoutStatisticsAvgSpeed = customView.findViewById(R.id.linearLayoutStatisticsAvgSpeed);
                LinearLayout linearLayoutStatisticsAvgSpeedMovement = customView.findViewById(R.id.linearLayoutStatisticsAvgSpeedMovement);
                LinearLayout linearLayoutStatisticsMaxSpeed = customView.findViewById(R.id.linearLayoutStatisticsMaxSpeed);
                LinearLayout linearLayoutStatisticsMaxSpeedChange = customView.findViewById(R.id.linearLayoutStatisticsMaxSpeedChange);

                linearLayoutStatisticsAvgSpeed.setVisibility(View.GONE);
                linearLayoutStatisticsAvgSpeedMovement.setVisibility(View.GONE);
                linearLayoutStatisticsMaxSpeed.setVisibility(View.GONE);
                linearLayoutStatisticsMaxSpeedChange.setVisibility(View.GONE);
            }

            if (tracksFiles.hasData(Track.DATA_CADENCE))
            {
                TextView textViewStatisticsAvgCadenceValue = customView.findViewById(R.id.textViewStatisticsAvgCadenceValue);
                TextView textViewStatisticsMaxCadenceValue = customView.findViewById(R.id.textViewStatisticsMaxCadenceValue);

                Text.formatTextView(getActivity(), textViewStatisticsAvgCadenceValue, tracksFiles.formatDataAvg(Track.DATA_CADENCE, true, true));
                Text.formatTextView(getActivity(), textViewStatisticsMaxCadenceValue, tracksFiles.formatDataMax(Track.DATA_CADENCE, true, true));
            }
            else
            {
                LinearLayout linearLayoutStatisticsAvgCadence = customView.findViewById(R.id.linearLayoutStatisticsAvgCadence);
                LinearLayout linearLayoutStatisticsMaxCadence = customView.findViewById(R.id.linearLayoutStatisticsMaxCadence);

                linearLayoutStatisticsAvgCadence.setVisibility(View.GONE);
                linearLayoutStatisticsMaxCadence.setVisibility(View.GONE);
            }

            if (tracksFiles.hasData(Track.DATA_HEART_RATE))
            {
                TextView textViewStatisticsAvgHeartrateValue = customView.findViewById(R.id.textViewStatisticsAvgHeartrateValue);
                TextView textViewStatisticsMaxHeartrateValue = customView.findViewById(R.id.textViewStatisticsMaxHeartrateValue);

                Text.formatTextView(getActivity(), textViewStatisticsAvgHeartrateValue, tracksFiles.formatDataAvg(Track.DATA_HEART_RATE, true, true));
                Text.formatTextView(getActivity(), textViewStatisticsMaxHeartrateValue, tracksFiles.formatDataMax(Track.DATA_HEART_RATE, true, true));
            }
            else
            {
                LinearLayout linearLayoutStatisticsAvgHeartrate = customView.findViewById(R.id.linearLayoutStatisticsAvgHeartrate);
                LinearLayout linearLayoutStatisticsMaxHeartrate = customView.findViewById(R.id.linearLayoutStatisticsMaxHeartrate);

                linearLayoutStatisticsAvgHeartrate.setVisibility(View.GONE);
                linearLayoutStatisticsMaxHeartrate.setVisibility(View.GONE);
            }

            if (tracksFiles.hasData(Track.DATA_POWER))
            {
                TextView textViewStatisticsAvgPowerValue = customView.findViewById(R.id.textViewStatisticsAvgPowerValue);
                TextView textViewStatisticsMaxPowerValue = customView.findViewById(R.id.textViewStatisticsMaxPowerValue);

                Text.formatTextView(getActivity(), textViewStatisticsAvgPowerValue, tracksFiles.formatDataAvg(Track.DATA_POWER, true, true));
                Text.formatTextView(getActivity(), textViewStatisticsMaxPowerValue, tracksFiles.formatDataMax(Track.DATA_POWER, true, true));
            }
            else
            {
                LinearLayout linearLayoutStatisticsAvgPower = customView.findViewById(R.id.linearLayoutStatisticsAvgPower);
                LinearLayout linearLayoutStatisticsMaxPower = customView.findViewById(R.id.linearLayoutStatisticsMaxPower);

                linearLayoutStatisticsAvgPower.setVisibility(View.GONE);
                linearLayoutStatisticsMaxPower.setVisibility(View.GONE);
            }

            if (tracksFiles.hasData(Track.DATA_TEMPERATURE))
            {
                TextView textViewStatisticsAvgTemperatureValue = customView.findViewById(R.id.textViewStatisticsAvgTemperatureValue);
                TextView textViewStatisticsMaxTemperatureValue = customView.findViewById(R.id.textViewStatisticsMaxTemperatureValue);

                Text.formatTextView(getActivity(), textViewStatisticsAvgTemperatureValue, tracksFiles.formatDataAvg(Track.DATA_TEMPERATURE, true, true));
                Text.formatTextView(getActivity(), textViewStatisticsMaxTemperatureValue, tracksFiles.formatDataMax(Track.DATA_TEMPERATURE, true, true));
            }
            else
            {
                LinearLayout linearLayoutStatisticsAvgTemperature = customView.findViewById(R.id.linearLayoutStatisticsAvgTemperature);
                LinearLayout linearLayoutStatisticsMaxTemperature = customView.findViewById(R.id.linearLayoutStatisticsMaxTemperature);

                linearLayoutStatisticsAvgTemperature.setVisibility(View.GONE);
                linearLayoutStatisticsMaxTemperature.setVisibility(View.GONE);
            }

            // The OK button has no listener, so it only dismisses the dialog.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setView(customView);
            builder.setTitle(getString(R.string.tracks_routes_list_menu_statistics));
            builder.setPositiveButton(getString(R.string.dialog_button_ok), null);
            builder.show();
        }
    }

    /**
     * Predicts how many rows fill would create, for onResume to compare with the adapter. It does
     * not apply mFilter; a header counts only when the show-files setting and headers are both on.
     * Example: a visible file of 3 tracks and a hidden file of 2 give 1 + 3 + 1 = 5 with headers
     * counted.
     */
    public int getItemsCount()
    {
        int itemsCount = 0;
        TracksFiles tracksFiles = getTracksFiles();

        if (tracksFiles != null)
        {
            for (TracksFile tracksFile : tracksFiles.mTracksFiles)
            {
                if (AppSettings.getInstance().mTrackListActivityShowFiles && hasListHeaders() && tracksFile.mTracks.size() > 0)
                {
                    itemsCount++;
                }

                for (Track track : tracksFile.mTracks)
                {
                    GlobalTracksFilesIndex index = tracksFiles.getTrackIndex(track);

                    // Tracks of hidden files add nothing, matching fill, which gives them no rows.
                    if (index != null && tracksFile.mTracksVisible)
                    {
                        itemsCount++;
                    }
                }
            }
        }

        return itemsCount;
    }

    /**
     * Static entry point so the click listener can open the private popup for a given fragment.
     */
    public static void openOptionsContextMenu(TrackListBaseFragment fragment, View view)
    {
        fragment.showOptionsContextMenu(view);
    }

    /**
     * Static entry point so the popup's statistics item can open the private dialog for a given
     * fragment.
     */
    public static void openStatisticsDialog(TrackListBaseFragment fragment)
    {
        fragment.showStatisticsDialog();
    }
}
