/*
 * Concrete list for waypoints of opened files, reading them from OpenedState and adding open-files
 * and close-files menu actions on top of the shared opened-file behaviour. Those two actions are
 * passed back to the calling activity as a result before the activity finishes.
 */
package com.velsarel.android.app.gpxviewer.fragment;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.model.TracksFiles;
import com.velsarel.android.app.gpxviewer.preference.AppState;
import com.velsarel.android.app.gpxviewer.preference.OpenedState;

public class WaypointListOpenedFragment extends WaypointListOpenedBaseFragment
{
    @Override
    public int getMenuResId()
    {
        return R.menu.waypoint_list_opened;
    }

    @Override
    public TracksFiles getTracksFiles()
    {
        return OpenedState.getInstance().getTracksFiles();
    }

    @Override
    public boolean hasListHeaders()
    {
        return true;
    }

    @Override
    public boolean handlePopupMenuItemClick(MenuItem item)
    {
        // The base class gets the item first, so export is handled there; only items it rejects
        // are checked against the open and close actions here.
        if (!super.handlePopupMenuItemClick(item))
        {
            if (item.getItemId() == R.id.menu_opened_open_files)
            {
                Intent result = new Intent();
                // VALUE_EXTRA_ACTION_SHOW_FILE_BROWSER and VALUE_EXTRA_ACTION_CLOSE_FILES tell the calling activity to open or close files. Each is
                // returned with RESULT_OK and the list activity then finishes.
                result.putExtra("EXTRA_ACTION", InfoBaseFragment.VALUE_EXTRA_ACTION_SHOW_FILE_BROWSER);
                getActivity().setResult(Activity.RESULT_OK, result);
                getActivity().finish();
                return true;
            }
            else if (item.getItemId() == R.id.menu_opened_close_files)
            {
                Intent result = new Intent();
                result.putExtra("EXTRA_ACTION", InfoBaseFragment.VALUE_EXTRA_ACTION_CLOSE_FILES);
                getActivity().setResult(Activity.RESULT_OK, result);
                getActivity().finish();
                return true;
            }
        }
        else
        {
            return true;
        }

        // Reached only when neither the base class nor this class recognized the item.
        return false;
    }

    @Override
    public void updateMenuItems(Menu menu)
    {
        super.updateMenuItems(menu);
    }

    @Override
    public String getListHeaderName(String fileName)
    {
        // Opened files are headed by their own name, with no mapping to section titles.
        return fileName;
    }

    @Override
    public void onWaypointVisibilityChanged(boolean waypointVisibility)
    {
        // Only mRedrawTracks is raised, the same flag a delete in this list raises alongside the
        // marker flag.
        AppState.getInstance().mMainActivity.mRedrawTracks = true;
    }
}
