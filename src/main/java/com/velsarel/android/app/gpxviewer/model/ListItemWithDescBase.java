/*
 * Serves as the abstract base for rows with a name, a description and an image resource that
 * ListItemAsyncImage loads. It keeps the text and layout id for subclasses, marks every row
 * enabled, and orders rows by name without regard to case.
 */
package com.velsarel.android.app.gpxviewer.model;

import android.app.Activity;

import androidx.fragment.app.Fragment;

import com.velsarel.android.app.gpxviewer.enumeration.ListItemType;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;

public abstract class ListItemWithDescBase extends ListItemAsyncImage implements Comparable<ListItemWithDescBase>, ListItem {

    protected String mName;
    protected String mDescription;

    protected int mLayoutResId;

    public ListItemWithDescBase(final Fragment fragment, final Activity activity, final String name, final String description,
                                final String imageRes, final int layoutResId) {
        super(fragment, activity, imageRes);
        this.mName = name;
        this.mDescription = description;
        this.mLayoutResId = layoutResId;
    }

    @Override
    public int getViewType() {
        // All subclasses share one view type, so their layouts must work with views recycled from
        // each other.
        return ListItemType.LIST_ITEM.ordinal();
    }

    @Override
    public int compareTo(final ListItemWithDescBase other) {
        // Compares names lowercased with AppSettings.LOCALE. For example, "beta" and "Alpha"
        // compare as "alpha" before "beta". It calls getName(), so a subclass override of it
        // changes the order.
        return this.getName().toLowerCase(AppSettings.LOCALE).compareTo(other.getName().toLowerCase(AppSettings.LOCALE));
    }

    public String getDescription() {
        return mDescription;
    }

    public String getImageRes() {
        // Returns the image resource field held by ListItemAsyncImage.
        return mImageRes;
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

}
