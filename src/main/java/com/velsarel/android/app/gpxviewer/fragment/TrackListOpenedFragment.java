/*
 * Concrete track list over the files held by OpenedState, with one header per file name while the
 * mTrackListActivityShowFiles setting is on. Popup items go to the base class first. Open files
 * and close files hand an action back to the calling activity and finish, so that caller does the
 * actual work. A visibility change only flags the main activity to redraw tracks.
 */
package com.velsarel.android.app.gpxviewer.fragment;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.model.TracksFiles;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.AppState;
import com.velsarel.android.app.gpxviewer.preference.OpenedState;

/**
 * Track list of the opened files, with open/close, export and delete options.
 */
public class TrackListOpenedFragment extends TrackListOpenedBaseFragment {

    // === ABSTRACT CALLS ===

    @Override
    public int getMenuResId() {
        return R.menu.track_list_opened;
    }

    @Override
    public TracksFiles getTracksFiles() {
        return OpenedState.getInstance().getTracksFiles();
    }

    @Override
    public String getListHeaderName(String fileName) {
        // Headers use the file name unchanged.
        return fileName;
    }

    @Override
    public boolean hasListHeaders() {
        return AppSettings.getInstance().mTrackListActivityShowFiles;
    }

    // === INIT ===

    @Override
    public void updateMenuItems(Menu menu) {
        super.updateMenuItems(menu);
    }

    // === MENU ACTIONS ===

    @Override
    public boolean handlePopupMenuItemClick(MenuItem item) {
        if (super.handlePopupMenuItemClick(item)) {
            return false;
        }
        else if (item.getItemId() == R.id.menu_opened_open_files) {
            Intent intent = new Intent();
            // VALUE_EXTRA_ACTION_SHOW_FILE_BROWSER is returned to the calling activity for open files, and
            // VALUE_EXTRA_ACTION_CLOSE_FILES for close files. The caller must read the same "EXTRA_ACTION" key and values.
            intent.putExtra("EXTRA_ACTION", InfoBaseFragment.VALUE_EXTRA_ACTION_SHOW_FILE_BROWSER);
            // setResult has to come before finish so the caller receives RESULT_OK together with
            // the action extra.
            getActivity().setResult(Activity.RESULT_OK, intent);
            getActivity().finish();
            return true;

        }
        else if (item.getItemId() == R.id.menu_opened_close_files) {
            Intent intent = new Intent();
            // Same result path as the open item, differing only in the action value.
            intent.putExtra("EXTRA_ACTION", InfoBaseFragment.VALUE_EXTRA_ACTION_CLOSE_FILES);
            getActivity().setResult(Activity.RESULT_OK, intent);
            getActivity().finish();
            return true;

        }
        else {
            return false;
        }
    }

    @Override
    public void onTrackVisibilityChanged(boolean visible) {
        AppState.getInstance().mMainActivity.mRedrawTracks = true;
    }
}
