/*
 * Lists the user's favourite track files, kept as paths in AppSettings.mFavoriteFiles. It reuses
 * the FileBrowserBaseFragment list with its path bar and selection panel hidden. fill keeps the
 * paths whose files exist and yield a list item, sorts them, installs a new adapter and clears the
 * favourites reload flag in AppState. The scroll position is saved to AppState when the view is
 * destroyed and restored after the first fill of a new view. onResume refills only when AppState
 * marks the list for reload, and tapping a row passes its file to onFileClick.
 */
package com.velsarel.android.app.gpxviewer.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.velsarel.android.app.gpxviewer.adapter.ListItemArrayAdapter;
import com.velsarel.android.app.gpxviewer.enumeration.FileBrowserFilterType;
import com.velsarel.android.app.gpxviewer.model.ListItem;
import com.velsarel.android.app.gpxviewer.model.ListItemFile;
import com.velsarel.android.app.gpxviewer.model.ScrollbarPosition;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.AppState;
import com.velsarel.android.app.gpxviewer.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Implements a fragment showing favorite files.
 */
public class FavoritesBrowserFragment extends FileBrowserBaseFragment
{
    public FavoritesBrowserFragment()
    {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Set before the base onCreateView runs, so these values are already in place during it.
        mFilterType = FileBrowserFilterType.TRACKS;
        mMultiselection = true;

        super.onCreateView(inflater, container, savedInstanceState);

        // mOnClickListener is a field initializer, so it is assigned at construction even though
        // it is declared further down.
        mListView.setOnItemClickListener(mOnClickListener);

        // Add margin to top
        mListView.setPadding(mListView.getPaddingLeft(), Util.dpToPx(Util.getDisplayMetrics(getActivity()), 15), mListView.getPaddingRight(), mListView.getPaddingBottom());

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
            if (AppState.getInstance().mFavoritesBrowserFragment.mNeedsReload)
                fillAndScroll();
        }
    }

    private AdapterView.OnItemClickListener mOnClickListener = new AdapterView.OnItemClickListener()
    {
        public void onItemClick(AdapterView<?> parent, View v, int position, long id)
        {
            // The cast holds because fill puts only ListItemFile items into the adapter.
            ListItemFile item = (ListItemFile) mAdapter.getItem(position);
            onFileClick(item);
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
            // The listener runs loadScrollbarPosition only after the new adapter is set; restoring
            // earlier would act on the old list.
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

        List<ListItemFile> arrayListFile = new ArrayList<>();
        List<String> favoriteFiles = AppSettings.getInstance().mFavoriteFiles;

        // An exception while reading the paths ends the loop, but the files added so far are still
        // shown.
        try
        {
            for (String path : favoriteFiles)
            {
                File file = new File(path);

                // Paths to missing files are skipped here but remain in the settings list.
                if (file.exists())
                {
                    ListItemFile listItemFile = getListItem(file);
                    if (listItemFile != null)
                        arrayListFile.add(listItemFile);
                }
            }
        }
        catch (Exception ignored)
        {
        }

        // onCreateView sets TRACKS, so the track comparator is used here; any other filter type
        // falls back to natural ordering.
        if (mFilterType == FileBrowserFilterType.TRACKS)
            Collections.sort(arrayListFile, new ListItemFile.ListItemFileComparator());
        else
            Collections.sort(arrayListFile);

        List<ListItem> arrayListFileSorted = new ArrayList<>(arrayListFile);

        mAdapter = new ListItemArrayAdapter(getActivity(), arrayListFileSorted);
        mListView.setAdapter(mAdapter);

        // Cleared only after the new adapter is in place, so the next onResume does not fill
        // again.
        AppState.getInstance().mFavoritesBrowserFragment.mNeedsReload = false;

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
        // The position is stored as the first visible row plus the pixel offset of its top edge.
        // For example, row 5 scrolled 20 px above the list's top is saved as (5, -20), and
        // setSelectionFromTop restores exactly that. With no visible child, the offset is 0.
        int currentPosition = mListView.getFirstVisiblePosition();
        View v = mListView.getChildAt(0);
        int top = (v == null) ? 0 : v.getTop();
        AppState.getInstance().mFavoritesBrowserFragment.mScrollbarPosition = new ScrollbarPosition(currentPosition, top);
    }

    @Override
    public void loadScrollbarPosition()
    {
        // Nothing is restored until a position has been saved.
        if (AppState.getInstance().mFavoritesBrowserFragment.mScrollbarPosition != null)
            mListView.setSelectionFromTop(AppState.getInstance().mFavoritesBrowserFragment.mScrollbarPosition.mIndex, AppState.getInstance().mFavoritesBrowserFragment.mScrollbarPosition.mTop);
    }

    // --- Disabled inherited methods ---

    @Override
    public void sort()
    {
    }
}
