package com.velsarel.android.app.gpxviewer.model;

/**
 * Scroll position of a list: the first visible row and its top offset in pixels, as taken by
 * ListView.setSelectionFromTop.
 */
public class ScrollbarPosition
{
    public int mIndex;
    public int mTop;

    public ScrollbarPosition(int index, int top)
    {
        mIndex = index;
        mTop = top;
    }
}
