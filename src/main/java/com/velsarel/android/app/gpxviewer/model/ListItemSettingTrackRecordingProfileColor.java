/*
 * Builds a profile settings row that shows a title, a description and an image of a single colour
 * on the right. The enabled logic comes from the parent row class. The colour and the screen
 * density are fixed at construction. The swatch bitmap is made from them on the first bind and
 * then reused for every later bind of this row, drawn over an AlphaPatternDrawable background.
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

/**
 * Profile settings row that shows a colour swatch on the right. It has no switch button and
 * keeps the screen density so the swatch and its checkerboard scale with the display.
 */
public class ListItemSettingTrackRecordingProfileColor extends ListItemSettingTrackRecordingProfile {

    /**
     * Colour used to build the swatch. It has no setter, and once the bitmap exists it is not
     * rebuilt from this value.
     */
    private int mColor;
    private float mDensity;

    /**
     * Created lazily in getView and kept for the life of this row object.
     */
    private Bitmap mBitmap;

    public ListItemSettingTrackRecordingProfileColor(final Context context, final String name, final SpannableString description,
                                                     final int nameResId, final int trackRecordingProfileId, final int color) {
        // Defaults to the two-row layout with the image on the right, which provides the ids that
        // getView looks up.
        this(context, name, new SpannableString(description), nameResId, R.layout.row_two_rows_image_right, trackRecordingProfileId, color);
    }

    public ListItemSettingTrackRecordingProfileColor(final Context context, final String name, final SpannableString description,
                                             final int nameResId, final int layoutResId, final int trackRecordingProfileId, final int color) {
        // The switch button is turned off for colour rows regardless of how the caller builds them.
        super(name, description, nameResId, false, layoutResId, trackRecordingProfileId);
        this.mColor = color;
        // Read once from the display metrics. At density 2.0, for example, the background pattern
        // below gets an argument of 10 pixels. At density 1.5 the int cast turns 7.5 into 7.
        this.mDensity = context.getResources().getDisplayMetrics().density;
    }

    public ListItemSettingTrackRecordingProfileColor(final Context context, final String name, final String description, final int nameResId,
                                             final int trackRecordingProfileId, final int color) {
        this(context, name, description, nameResId, R.layout.row_two_rows_image_right, trackRecordingProfileId, color);
    }

    public ListItemSettingTrackRecordingProfileColor(final Context context, final String name, final String description, final int nameResId,
                                             final int layoutResId, final int trackRecordingProfileId, final int color) {
        this(context, name, new SpannableString(description), nameResId, layoutResId, trackRecordingProfileId, color);
    }

    @Override
    public View getView(final LayoutInflater inflater, final View convertView) {
        View view = convertView;

        if (view == null) {
            // Inflated without a parent view.
            view = inflater.inflate(mLayoutResId, null);
        }

        TextView textViewName = view.findViewById(R.id.textViewTitle);
        TextView textViewDescription = view.findViewById(R.id.textViewDescription);
        ImageView img = view.findViewById(R.id.imageViewImage);

        // A recycled view taken from a row with another layout may lack one of these ids, so a
        // fresh view is inflated from this row's own layout instead.
        if (textViewName == null || textViewDescription == null || img == null) {
            view = inflater.inflate(mLayoutResId, null);
            textViewName = view.findViewById(R.id.textViewTitle);
            textViewDescription = view.findViewById(R.id.textViewDescription);
            img = view.findViewById(R.id.imageViewImage);
        }

        if (textViewName != null) {
            textViewName.setText(mName);
        }

        if (textViewDescription != null) {
            textViewDescription.setText(mDescription);
        }

        if (img != null) {
            // A new pattern drawable is set on every bind, so its scale follows the stored
            // density.
            img.setBackground(new AlphaPatternDrawable((int) (5 * mDensity)));
            // The bitmap is built only on the first bind that finds an image view.
            if (mBitmap == null) {
                mBitmap = Util.createColorBitmap(mColor, mDensity);
            }

            img.setImageBitmap(mBitmap);
        }

        return view;
    }

}
