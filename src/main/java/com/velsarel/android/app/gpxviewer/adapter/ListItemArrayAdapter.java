/*
 * Renders a list of ListItem rows whose views come from each item, then restyles rows of the
 * LIST_ITEM type by enabled state and by one highlighted position. getView asks the item for its
 * view, passing the cached inflater and the recycled view, then colors the title, description,
 * image and switch. Views are recycled, so each branch resets every property it touches. The
 * highlight style is fixed at construction as either a background tint or a text and icon tint,
 * while the highlighted position can be changed later through setHighlighted.
 */
package com.velsarel.android.app.gpxviewer.adapter;

import android.content.Context;
import android.text.SpannableString;
import android.text.SpannedString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.enumeration.ListItemType;
import com.velsarel.android.app.gpxviewer.model.ListItem;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;

import java.util.List;

public class ListItemArrayAdapter extends ArrayAdapter<ListItem> {

    private LayoutInflater mInflater;

    /**
     * Position drawn as highlighted; the short constructor passes -1, which matches no row, so
     * nothing is highlighted.
     */
    private int mHighlighted;

    /**
     * Either HIGLIGHT_MODE_BACKGROUND or HIGLIGHT_MODE_TEXT; with any other value the switch below
     * neither highlights nor resets enabled rows.
     */
    private int mHiglightMode;

    public static final int HIGLIGHT_MODE_BACKGROUND = 0;

    public static final int HIGLIGHT_MODE_TEXT = 1;

    public ListItemArrayAdapter(Context context, List<ListItem> items) {
        this(context, items, -1, HIGLIGHT_MODE_BACKGROUND);
    }

    public ListItemArrayAdapter(Context context, List<ListItem> items, int highlighted, int higlightMode) {
        // Resource id 0 is passed because rows are built by ListItem.getView, not by
        // ArrayAdapter's own inflation.
        super(context, 0, items);

        // cache the LayoutInflate to avoid asking for a new one each time.
        mInflater = LayoutInflater.from(context);

        mHiglightMode = higlightMode;
        mHighlighted = highlighted;
    }

    /**
     * Replaces the text with a plain copy of the same characters and re-adds only its
     * ForegroundColorSpan ranges, each with the new color and its original flags; spans of other
     * types are not copied. Callers check instanceof SpannedString first, since the cast fails for
     * any other text type.
     */
    private void updateTextViewSpannedStringColor(TextView view, int color) {

        SpannedString spannedString = (SpannedString) view.getText();
        ForegroundColorSpan[] spans = spannedString.getSpans(0, spannedString.length(), ForegroundColorSpan.class);
        SpannableString spannableString = new SpannableString(view.getText().toString());

        // Start, end and flags are read from the old text, and the indices still match because the
        // new text has the same characters.
        for (ForegroundColorSpan span : spans) {
            spannableString.setSpan(
                    new ForegroundColorSpan(color),
                    spannedString.getSpanStart(span),
                    spannedString.getSpanEnd(span),
                    spannedString.getSpanFlags(span));
        }
        view.setText(spannableString);
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Makes ListView query isEnabled for each position, which forwards to the item, so
        // disabled items are not treated as selectable.
        return false;
    }

    @Override
    public long getItemId(int position) {
        // The id is the item's hashCode, so it follows the item object rather than its position,
        // as hasStableIds reports.
        return getItem(position).hashCode();
    }

    @Override
    public int getItemViewType(int position){
        // Must lie between 0 and getViewTypeCount() - 1, since ListView keeps one recycle pool per
        // type.
        return getItem(position).getViewType();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView comes from the pool for this row's type, so the item receives either a view
        // of its own kind or null.
        View view = getItem(position).getView(mInflater, convertView);

        // Rows of other types are returned exactly as the item built them.
        if(getItemViewType(position) == ListItemType.LIST_ITEM.ordinal()) {

            TextView textViewTitle = view.findViewById(R.id.textViewTitle);
            TextView textViewDescription = view.findViewById(R.id.textViewDescription);
            ImageView imageViewImage = view.findViewById(R.id.imageViewImage);
            SwitchCompat switchButton = view.findViewById(R.id.switchButton);

            // Disabled rows get the disabled text color, an inactive switch, and a cleared
            // highlight or reset icon, whatever mHighlighted is.
            if(!isEnabled(position)) {
                if (textViewTitle != null) {
                    textViewTitle.setTextColor(AppSettings.getInstance().getColor(R.attr.settings_item_disabled));
                }
                if (textViewDescription != null) {
                    if(textViewDescription.getText() instanceof SpannedString) {
                        // Colored spans override the TextView's own color, so they are recolored
                        // as well as being covered by the setTextColor below.
                        updateTextViewSpannedStringColor(textViewDescription, AppSettings.getInstance().getColor(R.attr.settings_item_disabled));
                    }
                    textViewDescription.setTextColor(AppSettings.getInstance().getColor(R.attr.settings_item_disabled));
                }
                if(switchButton != null) {
                    switchButton.setEnabled(false);
                }
                if(mHiglightMode == HIGLIGHT_MODE_BACKGROUND) {
                    // 0 is a fully transparent color, clearing any highlight a recycled view may
                    // still carry.
                    view.setBackgroundColor(0);
                }
                else if(mHiglightMode == HIGLIGHT_MODE_TEXT && imageViewImage != null) {
                    imageViewImage.setColorFilter(AppSettings.getInstance().getColor(R.attr.default_text_primary));
                }
            }
            else {
                if (textViewTitle != null) {
                    textViewTitle.setTextColor(AppSettings.getInstance().getColor(R.attr.default_text_primary));
                }
                if (textViewDescription != null) {
                    if(textViewDescription.getText() instanceof SpannedString) {
                        // Spans get the selected color here; in text mode the switch below
                        // recolors them again for every enabled row.
                        updateTextViewSpannedStringColor(textViewDescription, AppSettings.getInstance().getColor(R.attr.settings_item_selected));
                    }
                    textViewDescription.setTextColor(AppSettings.getInstance().getColor(R.attr.default_text_secondary));
                }
                if(switchButton != null) {
                    switchButton.setEnabled(true);
                }

                // Example in text mode with mHighlighted 2: an enabled row 2 gets
                // menu_item_enabled on title, description spans, description and icon, while
                // enabled row 3 gets the default primary and secondary colors.
                switch (mHiglightMode) {
                    case HIGLIGHT_MODE_BACKGROUND:
                        if(position == mHighlighted) {
                            view.setBackgroundColor(AppSettings.getInstance().getColor(R.attr.menu_item_enabled_background));
                        }
                        else {
                            view.setBackgroundColor(0);
                        }
                        break;

                    case HIGLIGHT_MODE_TEXT:
                        if(position == mHighlighted) {
                            if (textViewTitle != null) {
                                textViewTitle.setTextColor(AppSettings.getInstance().getColor(R.attr.menu_item_enabled));
                            }
                            if (textViewDescription != null) {
                                if(textViewDescription.getText() instanceof SpannedString) {
                                    updateTextViewSpannedStringColor(textViewDescription, AppSettings.getInstance().getColor(R.attr.menu_item_enabled));
                                }
                                textViewDescription.setTextColor(AppSettings.getInstance().getColor(R.attr.menu_item_enabled));
                            }
                            if(imageViewImage != null) {
                                imageViewImage.setColorFilter(AppSettings.getInstance().getColor(R.attr.menu_item_enabled));
                            }
                        }
                        else {
                            if (textViewTitle != null) {
                                textViewTitle.setTextColor(AppSettings.getInstance().getColor(R.attr.default_text_primary));
                            }
                            if (textViewDescription != null) {
                                if(textViewDescription.getText() instanceof SpannedString) {
                                    updateTextViewSpannedStringColor(textViewDescription, AppSettings.getInstance().getColor(R.attr.default_text_secondary));
                                }
                                textViewDescription.setTextColor(AppSettings.getInstance().getColor(R.attr.default_text_secondary));
                            }
                            if(imageViewImage != null) {
                                imageViewImage.setColorFilter(AppSettings.getInstance().getColor(R.attr.default_text_primary));
                            }
                        }
                        break;
                }
            }
        }
        return view;
    }

    @Override
    public int getViewTypeCount() {
        // One view type per ListItemType constant; getView compares view types with these
        // constants' ordinals.
        return ListItemType.values().length;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isEnabled(int position) {
        return getItem(position).isEnabled();
    }

    /**
     * Takes effect when rows are next bound; it does not call notifyDataSetChanged itself.
     */
    public void setHighlighted(int position) {
        mHighlighted = position;
    }

    public void setItem(int position, ListItem listItem) {
        // remove takes the item object and drops the first entry equal to it; remove and insert
        // each notify observers while the adapter's notify-on-change flag is on, which is its
        // default.
        this.remove(this.getItem(position));
        this.insert(listItem, position);
    }
}
