/*
 * Builds the list row for one waypoint. The row holds only the waypoint's index and looks the
 * Waypoint up in AppState on each bind. It shows the name, the coordinates as text, a marker
 * bitmap, a show/hide icon and an optional delete button. The Activity is held weakly and is
 * needed only for the coordinate text and the marker. The show and delete icons pass the index to
 * callbacks given by the caller.
 */
package com.velsarel.android.app.gpxviewer.model;

import android.app.Activity;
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
import com.velsarel.android.app.gpxviewer.preference.Unit;
import com.velsarel.android.app.gpxviewer.util.MapMarker;

import java.lang.ref.WeakReference;

public class ListItemWaypoint implements ListItem {

    /**
     * A weak reference does not keep the Activity from being collected. Once it is cleared,
     * getView skips the description and preview.
     */
    private WeakReference<Activity> mActivity;

    private final GlobalTracksFilesIndex mIndex;
    private final String mName;
    private int mLayoutResId;

    private SimpleCallbackParam<GlobalTracksFilesIndex> mOnShowClickCallback;
    private SimpleCallbackParam<GlobalTracksFilesIndex> mOnDeleteClickCallback;

    public ListItemWaypoint(final Activity activity, final String name, final GlobalTracksFilesIndex index, final int layoutResId,
                            final SimpleCallbackParam<GlobalTracksFilesIndex> onShowClickCallback, final SimpleCallbackParam<GlobalTracksFilesIndex> onDeleteClickCallback) {
        this.mActivity = new WeakReference<>(activity);
        this.mName = name;
        this.mIndex = index;
        this.mLayoutResId = layoutResId;
        this.mOnShowClickCallback = onShowClickCallback;
        this.mOnDeleteClickCallback = onDeleteClickCallback;
    }

    public GlobalTracksFilesIndex getIndex() {
        return mIndex;
    }

    @Override
    public int getViewType() {
        // Shares the LIST_ITEM view type with other list rows, so getView sets every shown field
        // again on a recycled view.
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

        Waypoint waypoint = AppState.getInstance().getAllTracksFiles().getWaypoint(mIndex);
        // When the index no longer resolves to a waypoint, the view is returned with none of its
        // waypoint fields set.
        if (waypoint != null) {
            TextView t = view.findViewById(R.id.textViewName);
            t.setText(waypoint.mName);

            t = view.findViewById(R.id.textViewDescription);
            ImageView preview = view.findViewById(R.id.imageViewPreview);

            // Without a live Activity, the description and preview keep whatever the layout or the
            // recycled view had.
            if (mActivity.get() != null) {
                // formatCoordinate returns the coordinate as separate parts, and the loop joins
                // them with single spaces. For example, parts A and B become "A B". The code reads
                // element 0, so at least one part is expected.
                String[] coordinates = Unit.formatCoordinate(mActivity.get(), waypoint.mLatLng);
                String coordinatesStr = coordinates[0];
                for (int i = 1; i < coordinates.length; i++) {
                    coordinatesStr += " " + coordinates[i];
                }
                t.setText(coordinatesStr);

                // The marker bitmap is built from the waypoint on every bind.
                preview.setImageBitmap(MapMarker.getWaypointMarkerBitmap(mActivity.get(), waypoint));
            }

            ImageView show = view.findViewById(R.id.imageViewShow);
            // Tint and icon shape both follow the waypoint's own mVisible flag.
            show.setColorFilter(waypoint.mVisible ? AppSettings.getInstance().getColor(R.attr.menu_item_enabled) :
                    AppSettings.getInstance().getColor(R.attr.default_text_primary_darker));
            show.setImageDrawable(waypoint.mVisible ? ContextCompat.getDrawable(MainApplication.getAppContext(), R.drawable.show) :
                ContextCompat.getDrawable(MainApplication.getAppContext(), R.drawable.hide));
            show.setBackgroundResource(AppSettings.getInstance().getRippleBackground());
            // The listener is replaced on each bind so that a recycled view reports this row's
            // index.
            show.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnShowClickCallback != null) {
                        mOnShowClickCallback.call(mIndex);
                    }
                }
            });

            // The delete button is hidden when no callback exists, and it is made visible
            // again on rebind when one does.
            ImageView delete = view.findViewById(R.id.imageViewDelete);
            if (mOnDeleteClickCallback != null) {
                delete.setVisibility(View.VISIBLE);
                delete.setBackgroundResource(AppSettings.getInstance().getRippleBackground());
                delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // No null check is needed here, because this listener is only attached
                        // when the callback exists.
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
