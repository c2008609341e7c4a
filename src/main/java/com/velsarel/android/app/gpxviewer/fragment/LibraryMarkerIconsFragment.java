/*
 * Builds the marker icon list each time the view is created. onCreateView inflates the layout,
 * wires the click listener inherited from ImageBrowserBaseFragment, sets the empty view, calls
 * initViews and reserves room for the bottom buttons, then calls fill. fill reads the icon names,
 * drops any name with no drawable, builds one row per remaining icon and highlights the row whose
 * name matches the opening argument. mBundle, mAdapter, mView and mOnClickListener belong to the
 * base class.
 */
package com.velsarel.android.app.gpxviewer.fragment;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.adapter.ListItemArrayAdapter;
import com.velsarel.android.app.gpxviewer.model.ListItem;
import com.velsarel.android.app.gpxviewer.model.ListItemWithIcon;
import com.velsarel.android.app.gpxviewer.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog listing the built-in marker icons (the drawables named in R.array.library_marker_icons).
 * The chosen drawable name goes back through ImageBrowserBaseFragment.OnCompleteListener with the
 * arguments the dialog was opened with; it is later resolved with Util.getDrawableId.
 */
public class LibraryMarkerIconsFragment extends ImageBrowserBaseFragment
{
    /**
     * Argument key holding the drawable name of the icon in use; the matching row is highlighted
     * and scrolled into view.
     */
    public static final String ARG_HIGHLIGHTED_LIBRARY_MARKER_ICON = "ARG_HIGHLIGHTED_LIBRARY_MARKER_ICON";

    protected ListView mListView = null;

    private void fill()
    {
        // Without arguments nothing matches, so highlighted stays at -1, meaning no row.
        String highlightedIcon = (mBundle != null) ? mBundle.getString(ARG_HIGHLIGHTED_LIBRARY_MARKER_ICON) : null;
        int highlighted = -1;

        List<ListItem> items = new ArrayList<>();

        for (String iconName : getResources().getStringArray(R.array.library_marker_icons))
        {
            // A resId of 0 means no drawable has this name. Because such names are skipped, row
            // positions can differ from array positions, which is why the highlight takes
            // items.size() rather than a loop counter.
            int resId = Util.getDrawableId(getActivity(), iconName);
            if (resId == 0)
                continue;

            // The icon in use is highlighted
            if (iconName.equals(highlightedIcon))
                highlighted = items.size();

            Drawable drawable = ContextCompat.getDrawable(getActivity(), resId);
            // The title is the text after the last underscore; for example "marker_red" gives
            // "red". A name with no underscore gives lastIndexOf -1, so it starts at 0 and the
            // whole name is kept.
            String title = iconName.substring(iconName.lastIndexOf('_') + 1);

            items.add(new ListItemWithIcon(this, getActivity(), iconName, title, iconName, drawable));
        }

        mAdapter = new ListItemArrayAdapter(getActivity(), items, highlighted, ListItemArrayAdapter.HIGLIGHT_MODE_BACKGROUND);
        mListView.setAdapter(mAdapter);

        // The list is scrolled only when a match was found, so that the highlighted row is
        // visible.
        if (highlighted != -1)
            mListView.setSelection(highlighted);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        mView = inflater.inflate(R.layout.fragment_linked_images, container, false);
        mListView = mView.findViewById(android.R.id.list);
        mListView.setOnItemClickListener(mOnClickListener);
        mListView.setEmptyView(mView.findViewById(android.R.id.empty));

        initViews();

        // Keeps the last rows above the bottom buttons
        RelativeLayout.LayoutParams listViewParams = (RelativeLayout.LayoutParams) mListView.getLayoutParams();
        listViewParams.bottomMargin = getBottomHeight();
        mListView.setLayoutParams(listViewParams);

        // fill needs mListView and the inherited views to be set up, so it runs last.
        fill();

        return mView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The opening arguments are what the listener gets back after recreation
        if (mBundle != null)
        {
            outState.putAll(mBundle);
        }
    }
}
