package com.velsarel.android.app.gpxviewer.enumeration;

/* Identifiers of file browser sort types. */
public enum FileBrowserSortType
{
    /**
     * Picked by ordinal from R.array.file_sort, so the array lists the sort types in this order.
     */
    NAME,
    TYPE,
    SIZE,
    MODIFICATION_TIME
}
