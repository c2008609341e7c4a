/*
 * Holds the display data of one list row: a name, a description, an integer payload, a
 * color-filter value and a drawable. The constructor sets every field, and each can be read or
 * replaced through its getter and setter. The class has no other behaviour.
 */
package com.velsarel.android.app.gpxviewer.model;

import android.graphics.drawable.Drawable;

/**
 * Maintains a draggable item for ListView.
 */
public class ListItemDragAndDrop {
    protected String mName;
    protected String mDescription;
    protected int mData;
    protected Drawable mDrawable;
    /**
     * Kept as a plain int that this class never applies itself; it is only handed back through
     * getColorFilterImage.
     */
    protected int mColorFilterImage;

    public ListItemDragAndDrop(String name, String description, int data, int colorFilterImage, Drawable drawable) {
        mName = name;
        mDescription = description;
        mData = data;
        mColorFilterImage = colorFilterImage;
        mDrawable = drawable;
    }

    public int getColorFilterImage() {
        return mColorFilterImage;
    }

    public int getData() {
        return mData;
    }

    public String getDescription()
    {
        return mDescription;
    }

    public Drawable getDrawable() {
        return mDrawable;
    }

    public String getName() {
        return mName;
    }

    public void setColorFilterImage(int colorFilterImage) {
        mColorFilterImage = colorFilterImage;
    }

    public void setData(int data) {
        mData = data;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public void setDrawable(Drawable drawable) {
        mDrawable = drawable;
    }

    public void setName(String name) {
        mName = name;
    }
}
