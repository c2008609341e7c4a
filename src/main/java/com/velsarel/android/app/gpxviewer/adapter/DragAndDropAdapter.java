package com.velsarel.android.app.gpxviewer.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nhaarman.listviewanimations.ArrayAdapter;
import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.model.AlphaPatternDrawable;
import com.velsarel.android.app.gpxviewer.model.ListItemDragAndDrop;
import com.velsarel.android.app.gpxviewer.model.ListItemDragAndDropColor;
import com.velsarel.android.app.gpxviewer.util.Util;

import java.util.List;

/**
 * Rows of a DynamicListView that can be reordered by dragging their grip. The row layout must
 * contain textViewTitle, imageViewImage and gripViewGrip, and may contain textViewDescription.
 * Colour items show a swatch of their colour, other items their drawable tinted with their colour
 * filter.
 */
public class DragAndDropAdapter extends ArrayAdapter<ListItemDragAndDrop> {

    private LayoutInflater mInflater;

    private final int mLayoutResId;

    private final float mDensity;

    public DragAndDropAdapter(Context context, List<ListItemDragAndDrop> items, int layoutResId) {
        // The list is used as it is, so the adapter changes the caller's list.
        super(items);

        // cache the LayoutInflate to avoid asking for a new one each time.
        mInflater = LayoutInflater.from(context);
        mLayoutResId = layoutResId;
        mDensity = context.getResources().getDisplayMetrics().density;
    }

    /**
     * DynamicListView follows a dragged row by its id, so the id stays with the item, not with its
     * position.
     */
    @Override
    public long getItemId(int position) {
        return getItem(position).hashCode();
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        if (view == null) {
            view = mInflater.inflate(mLayoutResId, parent, false);
        }

        ListItemDragAndDrop item = getItem(position);

        TextView textViewTitle = (TextView) view.findViewById(R.id.textViewTitle);
        textViewTitle.setText(item.getName());

        TextView textViewDescription = (TextView) view.findViewById(R.id.textViewDescription);
        if (textViewDescription != null) {
            textViewDescription.setText(item.getDescription());
        }

        ImageView imageViewImage = (ImageView) view.findViewById(R.id.imageViewImage);

        if (item instanceof ListItemDragAndDropColor) {
            ListItemDragAndDropColor itemColor = (ListItemDragAndDropColor) item;

            // A checkerboard under the swatch lets transparency in the colour show. The swatch is
            // drawn once and kept in the item until the colour changes.
            imageViewImage.setBackground(new AlphaPatternDrawable((int) (5 * mDensity)));
            imageViewImage.clearColorFilter();

            if (itemColor.getBitmap() == null) {
                itemColor.setBitmap(Util.createColorBitmap(itemColor.getData(), mDensity));
            }
            imageViewImage.setImageBitmap(itemColor.getBitmap());
        }
        else {
            imageViewImage.setBackground(null);
            imageViewImage.setImageDrawable(item.getDrawable());
            imageViewImage.setColorFilter(item.getColorFilterImage());
        }

        return view;
    }
}
