package com.velsarel.android.app.gpxviewer.model;

import android.graphics.drawable.Drawable;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;

import androidx.core.content.ContextCompat;

import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.enumeration.ToolbarActionButtonStatus;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.AppState;
import com.velsarel.android.app.gpxviewer.util.Util;

import java.util.Map;

/**
 * A class holding settings of a custom action button of the app's toolbar.
 *
 */
public class ToolbarActionButton extends ToolbarActionButtonBase
{  
  /**
   * Returns the toolbar action button status for the corresponding action.
   *
   * <p>The returned status is used to set the appearance of a menu item by
   * {@link #setToolbarActionButton(ContextThemeWrapper, MenuItem, int)}.</p>
   *
   * @param action identification number of an action for which to return its status
   * 
   * @return available, unavailable, or enabled status of the toolbar action button
   */
  public static ToolbarActionButtonStatus getToolbarActionButtonStatus(int action)
  {
    // Starts from the base status so actions not overridden below, such as map choice, track
    // recording and measuring, keep the base rules; the switch only replaces it for actions this
    // class decides itself.
    ToolbarActionButtonStatus toolbarActionButtonStatus = ToolbarActionButtonBase.getToolbarActionButtonStatus(action);

    switch (action)
    {
      case ToolbarActionButtonBase.ACTION_ID_TRACKS_ROUTES_INFO:
        // Info on tracks and routes makes sense only once at least one track is loaded, so zero
        // tracks greys the button out.
        toolbarActionButtonStatus = AppState.getInstance().getAllTracksFiles().getTracksCount() > 0 ? ToolbarActionButtonStatus.ACTION_AVAILABLE : ToolbarActionButtonStatus.ACTION_UNAVAILABLE;
        break;

      case ToolbarActionButtonBase.ACTION_ID_WAYPOINTS_INFO:
        // Same rule for waypoints: with no waypoints loaded the button is unavailable.
        toolbarActionButtonStatus = AppState.getInstance().getAllTracksFiles().getWaypointsCount() > 0 ? ToolbarActionButtonStatus.ACTION_AVAILABLE : ToolbarActionButtonStatus.ACTION_UNAVAILABLE;
        break;

      // Stepping between tracks or showing all of them needs at least two tracks; with one track,
      // count 1 fails the greater-than-one test.
      case ToolbarActionButtonBase.ACTION_ID_SHOW_PREV_TRACK:
      case ToolbarActionButtonBase.ACTION_ID_SHOW_NEXT_TRACK:
      case ToolbarActionButtonBase.ACTION_ID_SHOW_ALL_TRACKS:
        toolbarActionButtonStatus = AppState.getInstance().getAllTracksFiles().getTracksCount() > 1 ? ToolbarActionButtonStatus.ACTION_AVAILABLE : ToolbarActionButtonStatus.ACTION_UNAVAILABLE;
        break;

      // Toggle actions never become unavailable; they switch only between enabled (setting on) and
      // available (setting off).
      case ToolbarActionButtonBase.ACTION_ID_FOLLOW_GPS:
        toolbarActionButtonStatus = AppSettings.getInstance().mFollowGPSPosition ? ToolbarActionButtonStatus.ACTION_ENABLED : ToolbarActionButtonStatus.ACTION_AVAILABLE;
        break;

      case ToolbarActionButtonBase.ACTION_ID_ROTATE_MAP:
        toolbarActionButtonStatus = AppSettings.getInstance().mRotateMap ? ToolbarActionButtonStatus.ACTION_ENABLED : ToolbarActionButtonStatus.ACTION_AVAILABLE;
        break;

      case ToolbarActionButtonBase.ACTION_ID_SHOW_WAYPOINTS:
        toolbarActionButtonStatus = AppSettings.getInstance().mShowWaypoints ? ToolbarActionButtonStatus.ACTION_ENABLED : ToolbarActionButtonStatus.ACTION_AVAILABLE;
        break;

      default:
        break;
    }

    return toolbarActionButtonStatus;
  }
  
  /**
   * Sets the specified menu item with the parameters of the corresponding action.
   *  
   * @param context context to get resources from
   * @param item menu item
   * @param action identification number of an action corresponding to the {@code item}
   */
  public static void setToolbarActionButton(ContextThemeWrapper context, MenuItem item, int action)
  {
    ToolbarActionButtonStatus toolbarActionButtonStatus = ToolbarActionButton.getToolbarActionButtonStatus(action);

    // Enabled and available both leave the item clickable; only unavailable disables it.
    boolean enabled = (toolbarActionButtonStatus != ToolbarActionButtonStatus.ACTION_UNAVAILABLE);
    item.setEnabled(enabled); // Enable or disable menu item.
    // A negative action means no action is assigned, so the item is hidden instead of removed,
    // keeping menu positions stable.
    item.setVisible(action > -1); // Hidden when no action is set.

    if (ToolbarActionButtonBase.NAME_RES_ID.containsKey(action))
    {
      item.setTitle(ToolbarActionButtonBase.NAME_RES_ID.get(action));
    }

    // The padded icon variant is used here, not the plain one from the image map; an action with
    // no padded icon leaves the item's current icon untouched.
    Drawable drawable = null;

    // Get menu item padding icon.
    if (ToolbarActionButtonBase.IMAGE_PADDING_RES_ID.containsKey(action))
    {
      drawable = ContextCompat.getDrawable(context, ToolbarActionButtonBase.IMAGE_PADDING_RES_ID.get(action));
    }

    if (drawable != null)
    {
      // Drawables from resources share state, so without mutate the color filter would tint every
      // other use of the same icon.
      drawable.mutate(); // Mutate before applying the color filter.

      // Stays 0 only if the status matches none of the three branches below.
      int color = 0;

      if (toolbarActionButtonStatus == ToolbarActionButtonStatus.ACTION_AVAILABLE)
      {
        color = AppSettings.getInstance().getColor(R.attr.default_text_primary);
      }
      else if (toolbarActionButtonStatus == ToolbarActionButtonStatus.ACTION_UNAVAILABLE)
      {
        color = AppSettings.getInstance().getColor(R.attr.menu_item_unavailable);
      }
      else if (toolbarActionButtonStatus == ToolbarActionButtonStatus.ACTION_ENABLED)
      {
        color = AppSettings.getInstance().getColor(R.attr.menu_item_enabled);
      }

      Util.setColorFilter(drawable, color);

      item.setIcon(drawable);
    }
  }
}
