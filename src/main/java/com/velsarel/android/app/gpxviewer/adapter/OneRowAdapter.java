package com.velsarel.android.app.gpxviewer.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;

/**
 * Single-line text rows with one highlighted row, as in a single choice list. The row layout
 * must contain textViewTitle; an imageViewImage in it is hidden.
 */
public class OneRowAdapter extends ArrayAdapter<String> {

    private final String[] mNames;

    private LayoutInflater mInflater;

    private int mHighlighted;

    private final int mLayoutResId;

    public OneRowAdapter(Context context, String[] names, int highlighted, int layoutResId) {

        super(context, layoutResId, names);

        mNames = names;

        // cache the LayoutInflate to avoid asking for a new one each time.
        mInflater = LayoutInflater.from(context);
        mHighlighted = highlighted;
        mLayoutResId = layoutResId;
    }

    public int getHighlighted() {
        return mHighlighted;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        if (view == null) {
            view = mInflater.inflate(mLayoutResId, parent, false);
        }

        TextView textViewTitle = (TextView) view.findViewById(R.id.textViewTitle);
        textViewTitle.setText(mNames[position]);

        // Both branches set the colour because recycled views keep the previous row's colour.
        if (position == mHighlighted) {
            textViewTitle.setTextColor(AppSettings.getInstance().getColor(R.attr.menu_item_enabled));
        }
        else {
            textViewTitle.setTextColor(AppSettings.getInstance().getColor(R.attr.default_text_primary));
        }

        ImageView imageViewImage = (ImageView) view.findViewById(R.id.imageViewImage);
        if (imageViewImage != null) {
            imageViewImage.setVisibility(View.GONE);
        }

        return view;
    }

    public void setHighlighted(int highlighted) {
        mHighlighted = highlighted;
    }
}
