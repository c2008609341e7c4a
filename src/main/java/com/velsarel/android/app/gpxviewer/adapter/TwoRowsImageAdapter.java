/*
 * Binds parallel arrays of names, descriptions, availability flags and optional images to two-line
 * rows from a caller-given layout. Each row is styled as highlighted, normal or unavailable;
 * unavailable rows are dimmed and show a shopping cart icon, while available rows may have a
 * customize button that reports its position through a callback. Constructors differ only in the
 * image source: Drawables, Integer resource ids, or none, which hides the icon. All arrays are
 * read by position, so each must cover every name.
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
import com.velsarel.android.app.gpxviewer.callback.SimpleCallbackParam;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;

public class TwoRowsImageAdapter extends ArrayAdapter<String> {

    private final String[] mNames;

    private final String[] mDescriptions;

    private final Drawable[] mImages;

    private final Integer[] mImageResources;

    /**
     * One flag per position; rows flagged false ignore the highlight and use the unavailable
     * color.
     */
    private final boolean[] mAvailable;

    private LayoutInflater mInflater;

    private int mHighlighted;

    private boolean mColorizeImage;

    private final int mLayoutResId;

    /**
     * When null, the customize icon is hidden in every row; otherwise available rows get a click
     * handler that passes their position.
     */
    private SimpleCallbackParam<Integer> mOnCustomizeClickCallback;

    public TwoRowsImageAdapter(Context context, String[] names, String[] descriptions,
                               Drawable[] images, boolean[] available, int highlighted, boolean colorizeImage,
                               int layoutResId, SimpleCallbackParam<Integer> onCustomizeClickCallback) {

        // getView inflates mLayoutResId itself, so ArrayAdapter's own inflation of this resource
        // is not used for rows.
        super(context, layoutResId, names);

        mNames = names;
        mDescriptions = descriptions;
        mImages = images;
        mImageResources = null;
        mAvailable = available;

        // cache the LayoutInflate to avoid asking for a new one each time.
        mInflater = LayoutInflater.from(context);
        mHighlighted = highlighted;
        mColorizeImage = colorizeImage;
        mLayoutResId = layoutResId;
        mOnCustomizeClickCallback = onCustomizeClickCallback;
    }

    public TwoRowsImageAdapter(Context context, String[] names, String[] descriptions,
                               Integer[] images, boolean[] available, int highlighted, boolean colorizeImage,
                               int layoutResId, SimpleCallbackParam<Integer> onCustomizeClickCallback) {

        super(context, layoutResId, names);

        mNames = names;
        mDescriptions = descriptions;
        mImages = null;
        mImageResources = images;
        mAvailable = available;

        // cache the LayoutInflate to avoid asking for a new one each time.
        mInflater = LayoutInflater.from(context);
        mHighlighted = highlighted;
        mColorizeImage = colorizeImage;
        mLayoutResId = layoutResId;
        mOnCustomizeClickCallback = onCustomizeClickCallback;
    }

    public TwoRowsImageAdapter(Context context, String[] names, String[] descriptions,
                               boolean[] available, int highlighted, boolean colorizeImage,
                               int layoutResId, SimpleCallbackParam<Integer> onCustomizeClickCallback) {

        super(context, layoutResId, names);

        mNames = names;
        mDescriptions = descriptions;
        mImages = null;
        mImageResources = null;
        mAvailable = available;

        // cache the LayoutInflate to avoid asking for a new one each time.
        mInflater = LayoutInflater.from(context);
        mHighlighted = highlighted;
        mColorizeImage = colorizeImage;
        mLayoutResId = layoutResId;
        mOnCustomizeClickCallback = onCustomizeClickCallback;
    }

    public int getHighlighted() {
        return mHighlighted;
    }

    /**
     * Reads the constructor's arrays directly by position, so an index beyond an array's length
     * throws.
     */
    public String getItemDescription(int position) {
        return mDescriptions[position];
    }

    public String getItemName(int position) {
        return mNames[position];
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {

        if (view == null) {
            view = mInflater.inflate(mLayoutResId, parent, false);
        }

        TextView textViewTitle = (TextView) view.findViewById(R.id.textViewTitle);
        textViewTitle.setText(mNames[position]);
        TextView textViewDescription = (TextView) view.findViewById(R.id.textViewDescription);
        // textViewTitle, textViewDescription and imageViewImage are required in the layout; the
        // shopping cart and customize icons are optional and checked for null.
        textViewDescription.setText(mDescriptions[position]);

        ImageView imageViewImage = (ImageView) view.findViewById(R.id.imageViewImage);
        ImageView imageViewShoppingCart = (ImageView) view.findViewById(R.id.imageViewShoppingCart);
        ImageView imageViewCustomize = (ImageView) view.findViewById(R.id.imageViewCustomize);

        // Example with mHighlighted 1 and mAvailable {true, true, false}: row 1 uses
        // menu_item_enabled, row 0 the default colors, and row 2 the unavailable color with 0.6
        // icon alpha and the cart shown, even if it were the highlighted row.
        if (mAvailable[position]) {

            if (position == mHighlighted) {
                textViewTitle.setTextColor(AppSettings.getInstance().getColor(R.attr.menu_item_enabled));
                textViewDescription.setTextColor(AppSettings.getInstance().getColor(R.attr.menu_item_enabled));
                if (mColorizeImage) {
                    imageViewImage.setColorFilter(AppSettings.getInstance().getColor(R.attr.menu_item_enabled));
                }
            }
            else {
                textViewTitle.setTextColor(AppSettings.getInstance().getColor(R.attr.default_text_primary));
                textViewDescription.setTextColor(AppSettings.getInstance().getColor(R.attr.default_text_secondary));
                if (mColorizeImage) {
                    imageViewImage.setColorFilter(AppSettings.getInstance().getColor(R.attr.default_text_primary));
                }
            }

            // Alpha is reset to full because a recycled view may come from an unavailable row.
            imageViewImage.setAlpha(1f);

            if(imageViewShoppingCart != null) {
                imageViewShoppingCart.setVisibility(View.GONE);
            }

            if (imageViewCustomize != null) {
                if (mOnCustomizeClickCallback != null) {

                    imageViewCustomize.setColorFilter(AppSettings.getInstance().getColor(R.attr.default_text_primary_darker));
                    imageViewCustomize.setBackgroundResource(AppSettings.getInstance().getRippleBackground());
                    // A new listener replaces any earlier one on each bind, so a recycled view
                    // reports its current position.
                    imageViewCustomize.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            mOnCustomizeClickCallback.call(position);
                        }
                    });
                }
                else {
                    imageViewCustomize.setVisibility(View.GONE);
                }
            }
        }
        else {

            textViewTitle.setTextColor(AppSettings.getInstance().getColor(R.attr.menu_item_unavailable));
            textViewDescription.setTextColor(AppSettings.getInstance().getColor(R.attr.menu_item_unavailable));
            if (mColorizeImage) {
                imageViewImage.setColorFilter(AppSettings.getInstance().getColor(R.attr.menu_item_unavailable));
            }

            imageViewImage.setAlpha(0.6f);

            if(imageViewShoppingCart != null) {
                imageViewShoppingCart.setVisibility(View.VISIBLE);
            }

            if (imageViewCustomize != null) {
                if (mOnCustomizeClickCallback != null) {
                    // Listeners are cleared so a recycled view reports no click for this
                    // unavailable row, while the icon itself stays visible.
                    imageViewCustomize.setOnTouchListener(null);
                    imageViewCustomize.setOnClickListener(null);
                }
                else {
                    imageViewCustomize.setVisibility(View.GONE);
                }
            }
        }

        // Resource ids take precedence, and each constructor sets at most one of the two image
        // arrays.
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
     * Changes which available row is colored as highlighted at the next bind; no redraw is
     * triggered here.
     */
    public void setHighlighted(int highlighted) {
        mHighlighted = highlighted;
    }
}
