/*
 * Binds parallel arrays of names and optional images to single-line rows from a caller-given
 * layout, drawing one position in the highlight color. Each constructor sets at most one image
 * source: Integer resource ids, Drawables, or none, in which case the icon is hidden. All arrays
 * are indexed by position, so an image array must be at least as long as the names.
 */
package com.velsarel.android.app.gpxviewer.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;

public class OneRowImageAdapter extends ArrayAdapter<String> {

    private final String[] mNames;

    private final Drawable[] mImages;

    private final Integer[] mImageResources;

    private LayoutInflater mInflater;

    /**
     * Row drawn in the menu_item_enabled color; every other row uses the default primary color.
     */
    private int mHighlighted;

    private boolean mColorizeImage;

    private final int mLayoutResId;

    public OneRowImageAdapter(Context context, String[] names, Drawable[] images, int highlighted, boolean colorizeImage, int layoutResId) {

        // getView inflates mLayoutResId itself, so rows are never inflated from this resource.
        super(context, R.layout.row_one_row, names);

        mNames = names;
        mImageResources = null;
        mImages = images;

        // cache the LayoutInflate to avoid asking for a new one each time.
        mInflater = LayoutInflater.from(context);
        mHighlighted = highlighted;
        mColorizeImage = colorizeImage;
        mLayoutResId = layoutResId;
    }

    public OneRowImageAdapter(Context context, String[] names, int highlighted, boolean colorizeImage, int layoutResId) {

        super(context, R.layout.row_one_row, names);

        mNames = names;
        mImageResources = null;
        mImages = null;

        // cache the LayoutInflate to avoid asking for a new one each time.
        mInflater = LayoutInflater.from(context);
        mHighlighted = highlighted;
        mColorizeImage = colorizeImage;
        mLayoutResId = layoutResId;
    }

    public OneRowImageAdapter(Context context, String[] names, Integer[] images, int highlighted, boolean colorizeImage, int layoutResId) {

        super(context, R.layout.row_one_row, names);

        mNames = names;
        mImageResources = images;
        mImages = null;

        // cache the LayoutInflate to avoid asking for a new one each time.
        mInflater = LayoutInflater.from(context);
        mHighlighted = highlighted;
        mColorizeImage = colorizeImage;
        mLayoutResId = layoutResId;
    }

    public int getHighlighted() {
        return mHighlighted;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        if (view == null) {
            // A recycled view is reused without inflating; text, colors and icon visibility are
            // set again below so the previous row's values are replaced.
            view = mInflater.inflate(mLayoutResId, parent, false);
        }

        TextView textViewTitle = (TextView) view.findViewById(R.id.textViewTitle);
        // The layout must contain textViewTitle and imageViewImage, since both are used without
        // null checks.
        textViewTitle.setText(mNames[position]);
        ImageView imageViewImage = (ImageView) view.findViewById(R.id.imageViewImage);

        if (position == mHighlighted) {
            textViewTitle.setTextColor(AppSettings.getInstance().getColor(R.attr.menu_item_enabled));
            // With mColorizeImage false no filter is ever applied, so icons keep their own colors.
            if (mColorizeImage) {
                imageViewImage.setColorFilter(AppSettings.getInstance().getColor(R.attr.menu_item_enabled));
            }
        }
        else {
            textViewTitle.setTextColor(AppSettings.getInstance().getColor(R.attr.default_text_primary));
            if (mColorizeImage) {
                imageViewImage.setColorFilter(AppSettings.getInstance().getColor(R.attr.default_text_primary));
            }
        }

        // Resource ids take precedence over drawables, and visibility is set each time because a
        // recycled row may have had its icon hidden.
        if (mImageResources != null) {
            imageViewImage.setImageResource(mImageResources[position]);
            imageViewImage.setVisibility(View.VISIBLE);
        }
        else if (mImages != null) {
            imageViewImage.setImageDrawable(mImages[position]);
            imageViewImage.setVisibility(View.VISIBLE);
        }
        else {
            imageViewImage.setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * Takes effect only when rows are next bound; it does not trigger a redraw.
     */
    public void setHighlighted(int highlighted) {
        mHighlighted = highlighted;
    }
}
