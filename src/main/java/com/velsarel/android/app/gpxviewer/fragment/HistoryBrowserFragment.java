/*
 * Lists recently opened track files from AppSettings.mHistoryFiles, a map from path to open
 * timestamp, grouped under date headers. fill copies the map's keys while holding the AppSettings
 * lock and walks them from last to first. It skips missing files and inserts a header row whenever
 * the day changes, labelled today, yesterday or a formatted date. The rows replace the adapter and
 * clear the history reload flag in AppState. The scroll position is saved to AppState on view
 * destruction and restored after the first fill of a new view. onResume refills only on a reload
 * request, and only file rows react to taps.
 */
package com.velsarel.android.app.gpxviewer.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.adapter.ListItemArrayAdapter;
import com.velsarel.android.app.gpxviewer.enumeration.FileBrowserFilterType;
import com.velsarel.android.app.gpxviewer.enumeration.ListItemType;
import com.velsarel.android.app.gpxviewer.model.ListItem;
import com.velsarel.android.app.gpxviewer.model.ListItemFile;
import com.velsarel.android.app.gpxviewer.model.ListItemHeader;
import com.velsarel.android.app.gpxviewer.model.ScrollbarPosition;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.AppState;
import com.velsarel.android.app.gpxviewer.preference.Unit;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Implements a fragment showing opened files in the history.
 */
public class HistoryBrowserFragment extends FileBrowserBaseFragment
{
    public HistoryBrowserFragment()
    {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Set before the base onCreateView runs, so these values are already in place during it.
        mFilterType = FileBrowserFilterType.TRACKS;
        mMultiselection = true;

        super.onCreateView(inflater, container, savedInstanceState);

        mListView.setOnItemClickListener(mOnClickListener);

        mRelativeLayoutTopBar.setVisibility(View.GONE);
        mImageViewDirectoryPathBottomDivider.setVisibility(View.GONE);
        mImageViewSelectedFilesBottomDivider.setVisibility(View.GONE);
        mRelativeLayoutSelectedFiles.setVisibility(View.GONE);

        return mView;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        // Cleared so onResume refills only after onViewCreated has built a new view and set this
        // flag again.
        mViewCreated = false;

        saveScrollbarPosition();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Passing true restores the saved scroll position once the list is filled.
        fill(true);

        mViewCreated = true;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        if (mViewCreated)
        {
            if (AppState.getInstance().mHistoryBrowserFragment.mNeedsReload)
                fillAndScroll();
        }
    }

    private AdapterView.OnItemClickListener mOnClickListener = new AdapterView.OnItemClickListener()
    {
        public void onItemClick(AdapterView<?> parent, View v, int position, long id)
        {
            // Header rows share the adapter with file rows. Only LIST_ITEM rows are files, so taps
            // on headers do nothing.
            ListItem item = mAdapter.getItem(position);

            // Handle file clicked
            if (item.getViewType() == ListItemType.LIST_ITEM.ordinal())
                onFileClick((ListItemFile) item);
        }
    };

    @Override
    public void fill()
    {
        fill(false);
    }

    @Override
    public void fill(boolean restoreScrollbar)
    {
        if (restoreScrollbar)
        {
            // The restore runs in onEnd, after the new adapter has been set.
            fill(new OnFillListener()
            {
                @Override
                public void onStart()
                {
                }

                @Override
                public void onEnd()
                {
                    loadScrollbarPosition();
                }
            });
        }
        else
            fill(null);
    }

    @Override
    public void fill(OnFillListener onFillListener)
    {
        if (onFillListener != null)
            onFillListener.onStart();

        List<ListItem> arrayListFile = new ArrayList<>();
        // Time of day is stripped from both reference days and from every entry's date, so
        // compareTo compares calendar days only.
        Date today = Unit.removeTime(new Date(System.currentTimeMillis()));
        Date yesterday = Unit.removeTime(Unit.getYesterday());
        Date prevDate = null;

        // The copy and every lookup happen while synchronized on the AppSettings instance, so
        // other code locking that same object cannot change the map mid-read.
        synchronized (AppSettings.getInstance())
        {
            ArrayList<String> historyFiles = new ArrayList<>(AppSettings.getInstance().mHistoryFiles.keySet());

            // Force descending ordering
            for (int i = historyFiles.size() - 1; i >= 0; i--)
            {
                // The list comes out in the reverse of the key set's iteration order.
                String path = historyFiles.get(i);
                Long timestamp = AppSettings.getInstance().mHistoryFiles.get(historyFiles.get(i));
                File file = new File(path);

                if (file.exists())
                {
                    // prevDate changes only for files that exist, so missing files never start a
                    // new day group.
                    Date currentDate = Unit.removeTime(new Date(timestamp));

                    // Print header as today, yesterday or the actual date
                    if ((prevDate == null || prevDate.compareTo(currentDate) != 0))
                    {
                        String currentDateStr = "";

                        if (currentDate.compareTo(today) == 0)
                            currentDateStr = getActivity().getString(R.string.file_browser_today);
                        else if (currentDate.compareTo(yesterday) == 0)
                            currentDateStr = getActivity().getString(R.string.file_browser_yesterday);
                        else
                            currentDateStr = Unit.formatTimeOnlyDate(getActivity(), currentDate);

                        // For example, entries opened today at 10:00 and 08:00 and one three days
                        // ago give these rows: today header, file, file, dated header, file. The
                        // header is added before getListItem is checked, so it can stand with no
                        // file under it when getListItem returns null.
                        arrayListFile.add(new ListItemHeader(currentDateStr, 0, R.layout.row_file_browser_list_header));
                        prevDate = currentDate;
                    }

                    ListItemFile listItemFile = getListItem(file);
                    if (listItemFile != null)
                        arrayListFile.add(listItemFile);
                }
            }
        }

        // A fresh adapter replaces the old one on every fill, so the list always reflects the
        // current history map.
        mAdapter = new ListItemArrayAdapter(getActivity(), arrayListFile);
        mListView.setAdapter(mAdapter);

        // Cleared only after the new adapter is set, so onResume does not fill again until the
        // flag is raised.
        AppState.getInstance().mHistoryBrowserFragment.mNeedsReload = false;

        if (onFillListener != null)
            onFillListener.onEnd();
    }

    @Override
    public void fillDontCheckWrite()
    {
        fill(false);
    }

    @Override
    public void generateDirectoryButtons(File folder, boolean searchResults)
    {
    }

    // --- Scroll position management ---

    @Override
    public void saveScrollbarPosition()
    {
        // Same scheme as the favourites list: the first visible index plus its top offset in
        // pixels, or 0 when no row is shown.
        int currentPosition = mListView.getFirstVisiblePosition();
        View v = mListView.getChildAt(0);
        int top = (v == null) ? 0 : v.getTop();
        AppState.getInstance().mHistoryBrowserFragment.mScrollbarPosition = new ScrollbarPosition(currentPosition, top);
    }

    @Override
    public void loadScrollbarPosition()
    {
        // Nothing is restored until a position has been saved.
        if (AppState.getInstance().mHistoryBrowserFragment.mScrollbarPosition != null)
            mListView.setSelectionFromTop(AppState.getInstance().mHistoryBrowserFragment.mScrollbarPosition.mIndex, AppState.getInstance().mHistoryBrowserFragment.mScrollbarPosition.mTop);
    }

    // --- Disabled inherited methods ---

    @Override
    public void sort()
    {
    }
}
