/*
 * Header row that shows only a title. getView inflates the given layout when no recycled view is
 * passed in and writes the name into textViewTitle. getViewType returns the HEADER_ITEM ordinal,
 * and isEnabled returns false.
 */
package com.velsarel.android.app.gpxviewer.model;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.enumeration.ListItemType;

/**
 * Header row of a list: a title only, not clickable.
 */
public class ListItemHeader implements ListItem
{
    private String mName;
    /**
     * String resource of the name, used to rebuild the header; 0 when the name is not a resource.
     */
    private int mNameResId;
    /**
     * Layout inflated for each new row; it needs a textViewTitle for the name to appear.
     */
    private int mLayoutResId;

    public ListItemHeader(String name, int nameResId, int layoutResId)
    {
        mName = name;
        mNameResId = nameResId;
        mLayoutResId = layoutResId;
    }

    @Override
    public String getName()
    {
        return mName;
    }

    public int getNameResId()
    {
        return mNameResId;
    }

    @Override
    public View getView(LayoutInflater inflater, View convertView)
    {
        View view = convertView;

        if (view == null)
        {
            view = inflater.inflate(mLayoutResId, null);
        }

        TextView textViewTitle = view.findViewById(R.id.textViewTitle);

        // A layout without textViewTitle is accepted; the row is then shown without a title.
        if (textViewTitle != null)
        {
            // The text is set on every call because a recycled view may still show another
            // header's name.
            textViewTitle.setText(mName);
        }

        return view;
    }

    @Override
    public int getViewType()
    {
        return ListItemType.HEADER_ITEM.ordinal();
    }

    @Override
    public boolean isEnabled()
    {
        return false;
    }
}
