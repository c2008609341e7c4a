/*
 * Provides the base for the navigation drawer: the menu rows as string resource ids, an abstract
 * adapter that draws each row, and the check that decides whether the drawer opens at startup. The
 * adapter styles a row at the moment it is drawn, reading AppSettings each time. The mode rows
 * take the enabled or disabled color from their flag. The two map-type rows behave one way for an
 * offline map and another for an online tile provider. Weather is always drawn in the disabled
 * color. Because the styling is read in getView, a settings change shows up only when the rows are
 * drawn again.
 */
package com.velsarel.android.app.gpxviewer.fragment;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.activity.MainActivity;
import com.velsarel.android.app.gpxviewer.enumeration.TMSMapType;
import com.velsarel.android.app.gpxviewer.model.TMSProvider;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.AppState;

public abstract class NavigationDrawerBaseFragment extends Fragment
{
    // Adapter slouzici pro zobrazeni polozek navigacniho menu
    public abstract class NavigationDrawerBaseAdapter extends ArrayAdapter<Integer>
    {
        public NavigationDrawerBaseAdapter(Context context, int resource, int textViewResourceId, Integer[] objects)
        {
            super(context, resource, textViewResourceId, objects);
        }

        /**
         * Each item is a string resource id. That id sets the row text through the enclosing
         * fragment's getString and also selects which of the styling branches below applies.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Ziskani zobrazeni polozky
            View view = super.getView(position, convertView, parent);

            // The cast and the lookups assume the row layout has a RelativeLayout root containing
            // imageViewImage, textViewTitle and imageViewBottomDivider. A different root type
            // throws ClassCastException.
            RelativeLayout layout = (RelativeLayout)view;

            // Ziskani pohledu uvnitr radku navigacniho menu
            ImageView imageViewImage = (ImageView)layout.findViewById(R.id.imageViewImage);
            TextView textViewTitle = (TextView)layout.findViewById(R.id.textViewTitle);
            ImageView imageViewBottomDivider = (ImageView)layout.findViewById(R.id.imageViewBottomDivider);

            int id = getItem(position);
            // The resource id is stored in the title's tag, so the menu entry can be read back
            // from the view. This holds even where the offline branches below replace the visible
            // text.
            textViewTitle.setTag(id);
            textViewTitle.setText(getString(id));

            // Terrain row. With an offline map it stands for the walkabout entry and is
            // highlighted only when the offline style id is 8. Without an offline map it reflects
            // the online TMS map type.
            if (id == R.string.main_activity_menu_map_type_terrain)
            {
                if (AppSettings.getInstance().mOfflineMap)
                {
                    if (AppSettings.getInstance().mOfflineMapStyleId == 8)
                    {
                        imageViewImage.setColorFilter(AppSettings.getInstance().getColor(R.attr.menu_item_enabled));
                        textViewTitle.setTextColor(AppSettings.getInstance().getColor(R.attr.menu_item_enabled));
                    }
                    else
                    {
                        imageViewImage.setColorFilter(AppSettings.getInstance().getColor(R.attr.menu_item_disabled));
                        textViewTitle.setTextColor(AppSettings.getInstance().getColor(R.attr.menu_item_disabled));
                    }

                    // In offline mode the row stays enabled whichever style is active. Only the
                    // colors show which one is selected.
                    layout.setEnabled(true);
                    imageViewImage.setImageResource(R.drawable.menu_terrain);
                    imageViewBottomDivider.setVisibility(View.GONE);
                    // This replaces the text set from the id above, so offline the row reads
                    // walkabout while its tag still holds the terrain id.
                    textViewTitle.setText(R.string.main_activity_menu_map_type_walkabout);
                }
                else
                {
                    TMSProvider tmsProvider = AppSettings.getInstance().getTMSProvider();

                    // A missing provider, or one that does not offer multiple map types, makes the
                    // row unavailable: it gets the unavailable color and its layout is disabled.
                    if (tmsProvider != null && tmsProvider.isMultiple())
                    {
                        // For example, online with a multi-type provider and mTMSMapType set to
                        // SATELLITE, this row gets the disabled color but its layout stays
                        // enabled.
                        if (AppSettings.getInstance().mTMSMapType == TMSMapType.TERRAIN)
                        {
                            imageViewImage.setColorFilter(AppSettings.getInstance().getColor(R.attr.menu_item_enabled));
                            textViewTitle.setTextColor(AppSettings.getInstance().getColor(R.attr.menu_item_enabled));
                        }
                        else
                        {
                            imageViewImage.setColorFilter(AppSettings.getInstance().getColor(R.attr.menu_item_disabled));
                            textViewTitle.setTextColor(AppSettings.getInstance().getColor(R.attr.menu_item_disabled));
                        }

                        layout.setEnabled(true);
                    }
                    else
                    {
                        imageViewImage.setColorFilter(AppSettings.getInstance().getColor(R.attr.menu_item_unavailable));
                        textViewTitle.setTextColor(AppSettings.getInstance().getColor(R.attr.menu_item_unavailable));
                        layout.setEnabled(false);
                    }

                    imageViewImage.setImageResource(R.drawable.menu_terrain);
                    // The terrain row never shows a bottom divider, in either mode.
                    imageViewBottomDivider.setVisibility(View.GONE);
                }
            }
            else if (id == R.string.main_activity_menu_map_type_satellite)
            {
                // Satellite row. Offline, it stands for the refill entry with the car icon and is
                // highlighted only when the offline style id is 4. Online, it follows the same
                // provider rules as the terrain row.
                if (AppSettings.getInstance().mOfflineMap)
                {
                    if (AppSettings.getInstance().mOfflineMapStyleId == 4)
                    {
                        imageViewImage.setColorFilter(AppSettings.getInstance().getColor(R.attr.menu_item_enabled));
                        textViewTitle.setTextColor(AppSettings.getInstance().getColor(R.attr.menu_item_enabled));
                    }
                    else
                    {
                        imageViewImage.setColorFilter(AppSettings.getInstance().getColor(R.attr.menu_item_disabled));
                        textViewTitle.setTextColor(AppSettings.getInstance().getColor(R.attr.menu_item_disabled));
                    }

                    layout.setEnabled(true);
                    imageViewImage.setImageResource(R.drawable.menu_car);
                    // The divider below this row is visible in both modes, unlike the terrain row
                    // above it.
                    imageViewBottomDivider.setVisibility(View.VISIBLE);
                    textViewTitle.setText(R.string.main_activity_menu_map_type_refill);
                }
                else
                {
                    TMSProvider tmsProvider = AppSettings.getInstance().getTMSProvider();

                    if (tmsProvider != null && tmsProvider.isMultiple())
                    {
                        if (AppSettings.getInstance().mTMSMapType == TMSMapType.SATELLITE)
                        {
                            imageViewImage.setColorFilter(AppSettings.getInstance().getColor(R.attr.menu_item_enabled));
                            textViewTitle.setTextColor(AppSettings.getInstance().getColor(R.attr.menu_item_enabled));
                        }
                        else
                        {
                            imageViewImage.setColorFilter(AppSettings.getInstance().getColor(R.attr.menu_item_disabled));
                            textViewTitle.setTextColor(AppSettings.getInstance().getColor(R.attr.menu_item_disabled));
                        }

                        layout.setEnabled(true);
                    }
                    else
                    {
                        imageViewImage.setColorFilter(AppSettings.getInstance().getColor(R.attr.menu_item_unavailable));
                        textViewTitle.setTextColor(AppSettings.getInstance().getColor(R.attr.menu_item_unavailable));
                        // Here the layout is disabled, whereas a multi-type provider leaves it
                        // enabled.
                        layout.setEnabled(false);
                    }

                    imageViewImage.setImageResource(R.drawable.menu_satellite);
                    imageViewBottomDivider.setVisibility(View.VISIBLE);
                }
            }
            else if (id == R.string.main_activity_menu_create_edit)
            {
                // Create/edit, track recording and measure share one pattern: the color comes from
                // a boolean flag in AppSettings, and the row is always enabled.
                if (AppSettings.getInstance().mCreateEdit)
                {
                    imageViewImage.setColorFilter(AppSettings.getInstance().getColor(R.attr.menu_item_enabled));
                    textViewTitle.setTextColor(AppSettings.getInstance().getColor(R.attr.menu_item_enabled));
                }
                else
                {
                    imageViewImage.setColorFilter(AppSettings.getInstance().getColor(R.attr.menu_item_disabled));
                    textViewTitle.setTextColor(AppSettings.getInstance().getColor(R.attr.menu_item_disabled));
                }

                imageViewImage.setImageResource(R.drawable.menu_create_edit);
                layout.setEnabled(true);
                imageViewBottomDivider.setVisibility(View.GONE);
            }
            else if (id == R.string.main_activity_menu_track_recording)
            {
                if (AppSettings.getInstance().mTrackRecording)
                {
                    imageViewImage.setColorFilter(AppSettings.getInstance().getColor(R.attr.menu_item_enabled));
                    textViewTitle.setTextColor(AppSettings.getInstance().getColor(R.attr.menu_item_enabled));
                }
                else
                {
                    imageViewImage.setColorFilter(AppSettings.getInstance().getColor(R.attr.menu_item_disabled));
                    textViewTitle.setTextColor(AppSettings.getInstance().getColor(R.attr.menu_item_disabled));
                }

                imageViewImage.setImageResource(R.drawable.menu_track_recording);
                layout.setEnabled(true);
                imageViewBottomDivider.setVisibility(View.GONE);
            }
            else if (id == R.string.main_activity_menu_measure)
            {
                if (AppSettings.getInstance().mMeasure)
                {
                    imageViewImage.setColorFilter(AppSettings.getInstance().getColor(R.attr.menu_item_enabled));
                    textViewTitle.setTextColor(AppSettings.getInstance().getColor(R.attr.menu_item_enabled));
                }
                else
                {
                    imageViewImage.setColorFilter(AppSettings.getInstance().getColor(R.attr.menu_item_disabled));
                    textViewTitle.setTextColor(AppSettings.getInstance().getColor(R.attr.menu_item_disabled));
                }

                imageViewImage.setImageResource(R.drawable.menu_measure);
                layout.setEnabled(true);
                // Measure is the only one of the three flag rows that shows its bottom divider.
                imageViewBottomDivider.setVisibility(View.VISIBLE);
            }
            else if (id == R.string.main_activity_menu_weather)
            {
                // Weather always gets the disabled color and never the enabled one, yet its layout
                // stays enabled, so the color alone does not tell whether the row can be pressed.
                imageViewImage.setColorFilter(AppSettings.getInstance().getColor(R.attr.menu_item_disabled));
                imageViewImage.setImageResource(R.drawable.menu_weather);
                textViewTitle.setTextColor(AppSettings.getInstance().getColor(R.attr.menu_item_disabled));
                layout.setEnabled(true);
                imageViewBottomDivider.setVisibility(View.VISIBLE);
            }

            // Ids that match no branch above get only their text and tag here. Their icon, colors,
            // enabled state and divider stay as the row view already holds them.
            return view;
        }
    }

    /**
     * Returns a new array of 17 ids on each call, so a caller may change it without affecting
     * later calls.
     */
    public Integer[] getMenuItemsResIds()
    {
        return new Integer[] {R.string.main_activity_menu_open_files,
                              R.string.main_activity_menu_trackbook,
                              R.string.main_activity_menu_tracks_routes_info,
                              R.string.main_activity_menu_waypoints_info,
                              R.string.main_activity_menu_map_type_terrain,
                              R.string.main_activity_menu_map_type_satellite,
                              R.string.main_activity_menu_create_edit,
                              R.string.main_activity_menu_track_recording,
                              R.string.main_activity_menu_measure,
                              R.string.main_activity_menu_follow_gps,
                              R.string.main_activity_menu_rotate_map,
                              R.string.main_activity_menu_waypoints,
                              R.string.other_online_services_name,
                              R.string.main_activity_menu_weather,
                              R.string.main_activity_menu_settings,
                              R.string.main_activity_menu_user_guide,
                              R.string.main_activity_menu_about};
    }

    /**
     * The drawer opens at startup only when none of these hold: the intent carries files to open,
     * last opened files will be reloaded, track recording is on, the intent action is MainActivity.INTENT_ACTION_VIEW_URL, or
     * the user is logged in to the trackbook.
     */
    public boolean shouldOpenNavigationDrawerAtStartup(Intent data)
    {
        // Returns true only when every condition listed is false. The cast assumes the host
        // activity is a MainActivity. Reloading the last files blocks the drawer only when that
        // setting is on and at least one file is in the opened list; with an empty list, the
        // drawer can still open.
        return !((MainActivity)getActivity()).canOpenFilesFromIntent(data) &&
               !(AppSettings.getInstance().mLoadLastOpenedFiles && (AppState.getInstance().mFileBrowserActivity.mOpenedFiles.size() > 0)) &&
               !(AppSettings.getInstance().mTrackRecording) &&
               !(MainActivity.getIntentAction(data) == MainActivity.INTENT_ACTION_VIEW_URL) &&
               !(AppSettings.getInstance().isLoggedInTrackbook());
    }
}
