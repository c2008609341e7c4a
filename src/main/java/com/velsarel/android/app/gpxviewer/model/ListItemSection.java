/*
 * Models one section row in a list: a name shown as the title and an image resource tinted with
 * the theme's primary text color. getView reuses the given view when there is one, and items sort
 * by name, ignoring case.
 */
package com.velsarel.android.app.gpxviewer.model;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velsarel.android.app.gpxviewer.enumeration.ListItemType;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;

public class ListItemSection
        implements Comparable<ListItemSection>,
        com.velsarel.android.app.gpxviewer.model.ListItem {

    private String mName;
    /**
     * Stored and exposed through getNameResId only. getView sets the title from mName.
     */
    private int mNameResId;
    private int mImageResId;
    private int mLayoutResId;

    @Override
    public int compareTo(ListItemSection listItemSection) {
        // A null name here throws IllegalArgumentException, while a null name on the other item
        // throws NullPointerException.
        if (this.mName != null) {
            return this.mName.toLowerCase(AppSettings.LOCALE).compareTo(
                    ((listItemSection).getName()).toLowerCase(AppSettings.LOCALE));
        } else {
            throw new IllegalArgumentException();
        }
    }

    public ListItemSection(String name, int nameResId, int imageResId) {

        this(name, nameResId, imageResId, com.velsarel.android.app.gpxviewer.R.layout.row_settings_list_item);
    }

    public ListItemSection(String name, int nameResId, int imageResId, int layoutResId) {

        this.mName = name;
        this.mNameResId = nameResId;
        this.mImageResId = imageResId;
        this.mLayoutResId = layoutResId;
    }

    public int getImageResId() {
        return mImageResId;
    }

    @Override
    public String getName() {
        return mName;
    }

    public int getNameResId() {
        return mNameResId;
    }

    @Override
    public View getView(LayoutInflater layoutInflater, View view) {

        // A recycled view is filled again, so every field must be set on each call to overwrite
        // the old row's content.
        if (view == null) {
            view = layoutInflater.inflate(mLayoutResId, null);
        }

        TextView textViewTitle = view.findViewById(com.velsarel.android.app.gpxviewer.R.id.textViewTitle);
        ImageView imageViewImage = view.findViewById(com.velsarel.android.app.gpxviewer.R.id.imageViewImage);

        if (textViewTitle != null) {
            textViewTitle.setText(mName);
        }

        if (imageViewImage != null) {
            // The tint is applied before the image is set, and it is re-applied on every call so
            // recycled rows follow the current theme color.
            imageViewImage.setColorFilter(AppSettings.getInstance().getColor(com.velsarel.android.app.gpxviewer.R.attr.default_text_primary));
            imageViewImage.setImageResource(mImageResId);
        }

        return view;
    }

    @Override
    public int getViewType() {
        return ListItemType.LIST_ITEM.ordinal();
    }

    @Override
    public boolean isEnabled() {
        return true;
    }
}
