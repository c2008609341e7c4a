/*
 * Shows a settings row whose right-hand image is a swatch of one fixed colour drawn over an
 * AlphaPatternDrawable background. The colour and the screen density are captured at construction,
 * and the swatch bitmap is built on first bind and reused after that. The row never has a switch.
 * Its checked and enabled states still come from the inherited name-id lookup.
 */
package com.velsarel.android.app.gpxviewer.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.util.Util;

public class ListItemSettingColor extends ListItemSetting {

    /**
     * Built lazily from mColor on first bind and then kept. This stays correct because mColor is
     * only assigned in the constructor.
     */
    private Bitmap mBitmap;
    private float mDensity;
    private int mColor;


    public ListItemSettingColor(Context context, String name, SpannableString description, int nameResId, int color) {
        this(context, name, new SpannableString(description), nameResId, R.layout.row_two_rows_image_right, color);
    }

    public ListItemSettingColor(Context context, String name, SpannableString description, int nameResId,
                                int layoutResId, int color) {

        super(name, description, nameResId, false, layoutResId);

        mColor = color;
        // Density scales the pattern and the swatch to the screen. The Context is used only here
        // and is not stored.
        mDensity = context.getResources().getDisplayMetrics().density;
    }

    public ListItemSettingColor(Context context, String name, String description, int nameResId, int color) {
        this(context, name, description, nameResId, R.layout.row_two_rows_image_right, color);
    }

    public ListItemSettingColor(Context context, String name, String description, int nameResId,
                                int layoutResId, int color) {
        this(context, name, new SpannableString(description), nameResId, layoutResId, color);
    }

    /**
     * Uses the same recycling rule as the parent, but checks for imageViewImage instead of the
     * switch, since this layout holds an image.
     */
    @Override
    public View getView(LayoutInflater inflater, View convertView) {

        if (convertView == null) {
            convertView = inflater.inflate(mLayoutResId, null);
        }

        TextView textViewName = convertView.findViewById(R.id.textViewTitle);
        TextView textViewDescription = convertView.findViewById(R.id.textViewDescription);
        ImageView imageViewImage = convertView.findViewById(R.id.imageViewImage);

        if (textViewName == null || textViewDescription == null || imageViewImage == null) {
            // recycled view has a different layout, inflate a new one
            convertView = inflater.inflate(mLayoutResId, null);
            textViewName = convertView.findViewById(R.id.textViewTitle);
            textViewDescription = convertView.findViewById(R.id.textViewDescription);
            imageViewImage = convertView.findViewById(R.id.imageViewImage);
        }

        if (textViewName != null) textViewName.setText(mName);

        if (textViewDescription != null) textViewDescription.setText(mDescription);

        if (imageViewImage != null) {

            // The pattern cell size is 5 times the density, truncated to whole pixels: density 2.0
            // gives 10 and density 1.5 gives 7. A new drawable is created and set on every bind.
            AlphaPatternDrawable drawable = new AlphaPatternDrawable((int) (5 * mDensity));
            imageViewImage.setBackground(drawable);

            if (mBitmap == null) mBitmap = Util.createColorBitmap(mColor, mDensity);
            imageViewImage.setImageBitmap(mBitmap);
        }

        return convertView;
    }
}
