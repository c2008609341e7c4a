package com.velsarel.android.app.gpxviewer.model;

import android.view.LayoutInflater;
import android.view.View;

/**
 * A row of a ListItemArrayAdapter; each item builds its own view.
 */
public interface ListItem
{
    /**
     * Returns the row view, reusing convertView when it is not null.
     */
    View getView(LayoutInflater inflater, View convertView);

    /**
     * Returns an ordinal of ListItemType.
     */
    int getViewType();

    boolean isEnabled();

    String getName();
}
