package com.velsarel.android.app.gpxviewer.enumeration;

/* Identifiers of list item view types. */
public enum ListItemType
{
    /**
     * ListItem.getViewType returns an ordinal, and ListItemArrayAdapter has one view type per
     * constant.
     */
    LIST_ITEM,
    HEADER_ITEM
}
