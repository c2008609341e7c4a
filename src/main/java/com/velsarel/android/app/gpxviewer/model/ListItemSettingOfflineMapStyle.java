/*
 * A settings row tied to one stored offline map style, identified by mOfflineMapStyleId. Its
 * checked state is read from the style object that AppSettings.getOfflineMapStyleById returns,
 * with the flag chosen by the row's name resource id, so each style keeps its own set of layers
 * and overlays. Both isChecked and isEnabled replace the inherited rules without calling super. As
 * a result, the general setting ids and their dependencies never apply to these rows.
 */
package com.velsarel.android.app.gpxviewer.model;

import android.text.SpannableString;

import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;

public class ListItemSettingOfflineMapStyle extends ListItemSetting {

    /**
     * Identifies which stored style the row reads, and also decides whether the style and name
     * rows are editable.
     */
    private int mOfflineMapStyleId;


    public ListItemSettingOfflineMapStyle(String name, SpannableString description, int nameResId,
                                          boolean withSwitchButton, int offlineMapStyleId) {
        this(name, new SpannableString(description), nameResId, withSwitchButton, R.layout.row_settings_list_item,
             offlineMapStyleId);
    }

    public ListItemSettingOfflineMapStyle(String name, SpannableString description, int nameResId,
                                          boolean withSwitchButton, int layoutResId, int offlineMapStyleId) {

        super(name, description, nameResId, withSwitchButton, layoutResId);
        mOfflineMapStyleId = offlineMapStyleId;
    }

    public ListItemSettingOfflineMapStyle(String name, String description, int nameResId,
                                          boolean withSwitchButton, int offlineMapStyleId) {
        this(name, description, nameResId, withSwitchButton, R.layout.row_settings_list_item, offlineMapStyleId);
    }

    public ListItemSettingOfflineMapStyle(String name, String description, int nameResId,
                                          boolean withSwitchButton, int layoutResId, int offlineMapStyleId) {
        this(name, new SpannableString(description), nameResId, withSwitchButton, layoutResId, offlineMapStyleId);
    }


    /**
     * Returns false for any id not listed. The style is looked up afresh on each call, so
     * getOfflineMapStyleById must return a style for mOfflineMapStyleId whenever a listed row is
     * bound.
     */
    @Override
    public boolean isChecked() {

        boolean checked = false;
        if (mNameResId == R.string.offline_map_style_item_normal_name) {
            checked = AppSettings.getInstance().getOfflineMapStyleById(mOfflineMapStyleId).mNormal;
        } else if (mNameResId == R.string.offline_map_style_item_contours_name) {
            checked = AppSettings.getInstance().getOfflineMapStyleById(mOfflineMapStyleId).mContours;
        } else if (mNameResId == R.string.offline_map_style_item_building_extrude_name) {
            checked = AppSettings.getInstance().getOfflineMapStyleById(mOfflineMapStyleId).mBuildingExtrude;
        } else if (mNameResId == R.string.offline_map_style_item_transit_overlay_name) {
            checked = AppSettings.getInstance().getOfflineMapStyleById(mOfflineMapStyleId).mTransitOverlay;
        } else if (mNameResId == R.string.offline_map_style_item_bike_overlay_name) {
            checked = AppSettings.getInstance().getOfflineMapStyleById(mOfflineMapStyleId).mBikeOverlay;
        } else if (mNameResId == R.string.offline_map_style_item_path_overlay_name) {
            checked = AppSettings.getInstance().getOfflineMapStyleById(mOfflineMapStyleId).mPathOverlay;
        } else if (mNameResId == R.string.offline_map_style_item_bike_lines_name) {
            checked = AppSettings.getInstance().getOfflineMapStyleById(mOfflineMapStyleId).mBikeLines;
        } else if (mNameResId == R.string.offline_map_style_item_hike_waymarked_name) {
            checked = AppSettings.getInstance().getOfflineMapStyleById(mOfflineMapStyleId).mHikeWaymarked;
        }

        return checked;
    }

    /**
     * Only the style and name rows depend on the id: an id of 42 disables them, while 10000 or
     * above leaves them enabled. Every other row is always enabled.
     */
    @Override
    public boolean isEnabled() {

        // style and name items are disabled for style ids below 10000
        boolean enabled = true;
        if (mNameResId == R.string.offline_map_style_item_offline_map_style_name) {
            if (mOfflineMapStyleId < 10000) {
                enabled = false;
            }
        } else if (mNameResId == R.string.offline_map_style_item_name_name) {
            if (mOfflineMapStyleId < 10000) {
                enabled = false;
            }
        }

        return enabled;
    }

}
