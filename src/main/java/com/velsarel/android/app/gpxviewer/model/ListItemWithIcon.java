/*
 * Builds one list row showing a title, a description and an image, where the image comes either
 * from a Drawable given at construction or, when that is null, from loadBitmap keyed by the
 * internal name into a 50 dp square slot. The row text, layout id and image name come from the
 * ListItemWithDescBase base, while this class adds the drawable, the internal name and a settable
 * numeric id.
 */
package com.velsarel.android.app.gpxviewer.model;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.enumeration.ListItemType;
import com.velsarel.android.app.gpxviewer.util.Util;

public class ListItemWithIcon extends ListItemWithDescBase {

    /**
     * When non-null this is shown as is; when null getView resizes the image slot and loads a
     * bitmap by the internal name.
     */
    private Drawable mDrawable;
    /**
     * Key passed to loadBitmap to find the image for rows without a drawable.
     */
    private String mInternalName;
    /**
     * Stays 0 until setId is called, since neither constructor sets it.
     */
    private int mId;

    /**
     * Same as the full constructor, using the two-row layout with the image on the right.
     */
    public ListItemWithIcon(Fragment fragment, Activity activity, String internalName, String name, String description, Drawable drawable) {
        this(fragment, activity, internalName, name, description, drawable, R.layout.row_two_rows_image_right);
    }

    /**
     * The base constructor gets the name, description, layout and the fixed image name
     * "file_icon_jpeg"; only the internal name and drawable are kept here.
     */
    public ListItemWithIcon(Fragment fragment, Activity activity, String internalName, String name, String description, Drawable drawable, int layoutResId) {
        super(fragment, activity, name, description, "file_icon_jpeg", layoutResId);

        mInternalName = internalName;
        mDrawable = drawable;
    }

    public Drawable getDrawable() {
        return mDrawable;
    }

    public int getId() {
        return mId;
    }

    public String getInternalName() {
        return mInternalName;
    }

    @Override
    public View getView(LayoutInflater inflater, View view) {
        // A recycled row view is reused as is, so every field set below must be set on every call
        // or old values from another item would remain.
        // Rows with a drawable always start from a fresh view, since the path below changes the
        // row padding and image size away from the layout values.
        if (view == null || mDrawable != null)
            view = inflater.inflate(mLayoutResId, null);

        TextView title = view.findViewById(R.id.textViewTitle);
        TextView description = view.findViewById(R.id.textViewDescription);
        ImageView image = view.findViewById(R.id.imageViewImage);

        if (title != null)
            title.setText(mName);

        if (description != null)
            description.setText(mDescription);

        if (mDrawable != null) {
            image.setImageDrawable(mDrawable);
        } else {
            // Util.dpToPx turns the 5 dp padding and 50 dp image size into pixels using these
            // display metrics.
            DisplayMetrics dm = Util.getDisplayMetrics(getActivity());
            int padding = Util.dpToPx(dm, 5);
            int size = Util.dpToPx(dm, 50);

            // Only top and bottom padding change; left and right keep the view's current values.
            view.setPadding(
                    view.getPaddingLeft(),
                    padding,
                    view.getPaddingRight(),
                    padding
            );

            // Changes the existing layout params object in place instead of assigning new params.
            image.getLayoutParams().width = size;
            image.getLayoutParams().height = size;

            // The bitmap is chosen by the internal name and the image name from the base, then
            // placed into the resized image view.
            loadBitmap(mInternalName, mImageRes, image);
        }

        return view;
    }

    @Override
    public int getViewType() {
        // Each instance reports the same row type, the ordinal of LIST_ITEM, whatever its drawable
        // or layout.
        return ListItemType.LIST_ITEM.ordinal();
    }

    public void setId(int id) {
        mId = id;
    }
}
