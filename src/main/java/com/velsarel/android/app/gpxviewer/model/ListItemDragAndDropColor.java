package com.velsarel.android.app.gpxviewer.model;

import android.graphics.Bitmap;

/**
 * Draggable colour row: the data is the colour, the extra data its index in the colour list, and
 * the bitmap a cached swatch of the colour (null until the adapter draws one).
 */
public class ListItemDragAndDropColor extends ListItemDragAndDrop {
    protected int mDataExtra;
    protected Bitmap mBitmap;

    public ListItemDragAndDropColor(String name, String description, int color, int colorIndex, Bitmap bitmap) {
        super(name, description, color, 0, null);

        mDataExtra = colorIndex;
        mBitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    public int getData2() {
        return mDataExtra;
    }

    /**
     * Set to null after a colour change, so the adapter draws a new swatch.
     */
    public void setBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
    }

    public void setDataExtra(int dataExtra) {
        mDataExtra = dataExtra;
    }
}
