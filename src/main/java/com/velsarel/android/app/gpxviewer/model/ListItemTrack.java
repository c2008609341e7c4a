/*
 * Builds the list row for one track. The row holds only the track's GlobalTracksFilesIndex and
 * looks the Track up in AppState on each bind, so its name, length, duration, elevation, preview
 * and visibility icon are always current. The show and delete icons pass that index to callbacks
 * given by the caller; the row itself changes no state. If the index no longer resolves to a
 * track, the view comes back with none of its track fields set.
 */
package com.velsarel.android.app.gpxviewer.model;

import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.velsarel.android.app.gpxviewer.MainApplication;
import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.callback.SimpleCallbackParam;
import com.velsarel.android.app.gpxviewer.enumeration.ListItemType;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.AppState;

import java.io.ByteArrayInputStream;

public class ListItemTrack implements ListItem {

    /**
     * Key used both to look up the track at bind time and as the argument passed to both
     * callbacks.
     */
    private final GlobalTracksFilesIndex mIndex;
    private final String mName;
    private int mLayoutResId;

    /**
     * The show callback may be null and is checked at click time. A null delete callback hides the
     * delete icon.
     */
    private SimpleCallbackParam<GlobalTracksFilesIndex> mOnShowClickCallback;
    private SimpleCallbackParam<GlobalTracksFilesIndex> mOnDeleteClickCallback;

    public ListItemTrack(final String name, final GlobalTracksFilesIndex globalTracksFilesIndex, final int layoutResId,
                         final SimpleCallbackParam<GlobalTracksFilesIndex> onShowClickCallback,
                         final SimpleCallbackParam<GlobalTracksFilesIndex> onDeleteClickCallback) {
        this.mName = name;
        this.mIndex = globalTracksFilesIndex;
        this.mLayoutResId = layoutResId;
        this.mOnShowClickCallback = onShowClickCallback;
        this.mOnDeleteClickCallback = onDeleteClickCallback;
    }

    public GlobalTracksFilesIndex getIndex() {
        return mIndex;
    }

    @Override
    public int getViewType() {
        // Every track row shares the LIST_ITEM view type, so a recycled view may come from another
        // item of that type. getView sets each field again for that reason.
        return ListItemType.LIST_ITEM.ordinal();
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public View getView(final LayoutInflater inflater, final View convertView) {
        View view = convertView;

        if (view == null) {
            view = inflater.inflate(mLayoutResId, null);
        }

        Track track = AppState.getInstance().getAllTracksFiles().getTrack(mIndex);
        // When the track is gone, the view is returned without setting any track fields.
        if (track != null) {
            TextView t = view.findViewById(R.id.textViewName);
            t.setText(track.mName);

            // An empty string from these formatters marks a value that is not available. It is
            // replaced with the not-available text below.
            String durationStr = track.formatDuration();
            String elevationGainStr = track.formatElevationGain(true, false);
            String elevationLossStr = track.formatElevationLoss(true, false);

            t = view.findViewById(R.id.textViewLengthValue);
            t.setText(track.formatLength(true));

            t = view.findViewById(R.id.textViewDurationValue);
            t.setText(durationStr.equals("") ? MainApplication.getAppContext().getString(R.string.other_not_available) : durationStr);

            t = view.findViewById(R.id.textViewElevationGainValue);
            t.setText(elevationGainStr.equals("") ? MainApplication.getAppContext().getString(R.string.other_not_available)
                    : elevationGainStr);

            t = view.findViewById(R.id.textViewElevationLossValue);
            t.setText(elevationLossStr.equals("") ? MainApplication.getAppContext().getString(R.string.other_not_available)
                    : elevationLossStr);

            ImageView preview = view.findViewById(R.id.imageViewPreview);
            // The stored preview bytes are decoded on each bind. The transparent colour filter
            // keeps a tint set by the fallback branch on a recycled view from staying on the
            // decoded image.
            if (track.mPreview != null) {
                preview.setImageBitmap(BitmapFactory.decodeStream(new ByteArrayInputStream(track.mPreview.toByteArray())));
                preview.setColorFilter(Color.TRANSPARENT);
            } else {
                // Without a preview, a generic tracks icon is tinted with the track's own colour
                // so rows can still be told apart.
                preview.setImageDrawable(ContextCompat.getDrawable(MainApplication.getAppContext(),
                        R.drawable.menu_all_tracks));
                preview.setColorFilter(track.getColor(mIndex));
            }

            ImageView show = view.findViewById(R.id.imageViewShow);
            // Both the tint and the icon shape follow mVisible, so a hidden track shows the darker
            // hide icon.
            show.setColorFilter(track.mVisible ? AppSettings.getInstance().getColor(R.attr.menu_item_enabled) :
                    AppSettings.getInstance().getColor(R.attr.default_text_primary_darker));
            show.setImageDrawable(track.mVisible ? ContextCompat.getDrawable(MainApplication.getAppContext(), R.drawable.show) :
                    ContextCompat.getDrawable(MainApplication.getAppContext(), R.drawable.hide));
            show.setBackgroundResource(AppSettings.getInstance().getRippleBackground());
            // The listener is replaced on each bind so that a recycled view reports this row's
            // index and not a previous one.
            show.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnShowClickCallback != null) {
                        mOnShowClickCallback.call(mIndex);
                    }
                }
            });

            ImageView delete = view.findViewById(R.id.imageViewDelete);
            // The delete button is hidden when no delete callback is given, and made visible
            // again on rebind when one is.
            if (mOnDeleteClickCallback != null) {
                delete.setVisibility(View.VISIBLE);
                delete.setBackgroundResource(AppSettings.getInstance().getRippleBackground());
                delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // No null check is needed here, because the listener is only attached when
                        // the callback exists.
                        mOnDeleteClickCallback.call(mIndex);
                    }
                });
            } else {
                delete.setVisibility(View.GONE);
            }
        }

        return view;
    }

}
