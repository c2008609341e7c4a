/*
 * Shows waypoints one per pager page, getting the count, first and last, neighbours, positions and
 * indices from the AppState tracks files, and keeping the current waypoint in AppState rather than
 * in the activity. The inherited base activity drives the paging through these overrides, while
 * onCreate picks the starting page. File and image browser results either go to the visible page's
 * fragment (map screenshots) or become a waypoint icon through AppSettings. When the icon is set,
 * a listener refreshes the icon on the visible page.
 */
package com.velsarel.android.app.gpxviewer.activity;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.velsarel.android.app.gpxviewer.MainApplication;
import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.enumeration.AppTheme;
import com.velsarel.android.app.gpxviewer.fragment.FileBrowserBaseFragment;
import com.velsarel.android.app.gpxviewer.fragment.ImageBrowserBaseFragment;
import com.velsarel.android.app.gpxviewer.fragment.WaypointInfoFragment;
import com.velsarel.android.app.gpxviewer.model.GlobalTracksFilesIndex;
import com.velsarel.android.app.gpxviewer.model.TracksFile;
import com.velsarel.android.app.gpxviewer.model.TracksFiles;
import com.velsarel.android.app.gpxviewer.model.Waypoint;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.AppState;

import java.util.ArrayList;

public class WaypointInfoActivity extends InfoBaseActivity implements FileBrowserBaseFragment.OnCompleteListener, ImageBrowserBaseFragment.OnCompleteListener {

    public static final String EXTRA_SHOW_WAYPOINT = "EXTRA_SHOW_WAYPOINT";

    /**
     * Called when AppSettings reports that a waypoint icon was set. It looks up the visible page's
     * fragment by a tag built from "android:switcher:", the pager view id and the pager's current
     * item, then asks that fragment to redraw its icon. If no fragment has that tag, nothing is
     * refreshed, and the cast assumes any match is a WaypointInfoFragment.
     */
    private AppSettings.OnSuccessWaypointListener mOnSuccessWaypointListener = new AppSettings.OnSuccessWaypointListener() {
        @Override
        public void onSuccess(String message) {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pagerInfo + ":" + mPager.getCurrentItem());
            if (fragment != null)
                ((WaypointInfoFragment) fragment).updateIcon();
        }
    };

    @Override
    public void attachBaseContext(Context context) {
        super.attachBaseContext(context);
        MainApplication.setLanguage(this, context);
    }

    @Override
    public int getCount() {
        // The page count is the number of waypoints across all loaded tracks files.
        return AppState.getInstance().getAllTracksFiles().getWaypointsCount();
    }

    @Override
    public GlobalTracksFilesIndex getCurrent() {
        return AppState.getInstance().mWaypointInfoActivity.mCurrent;
    }

    @Override
    public void setCurrent(GlobalTracksFilesIndex index) {
        AppState.getInstance().mWaypointInfoActivity.mCurrent = index;
    }

    @Override
    public GlobalTracksFilesIndex getFirst() {
        return AppState.getInstance().getAllTracksFiles().getWaypointFirstIndex();
    }

    @Override
    public GlobalTracksFilesIndex getLast() {
        return AppState.getInstance().getAllTracksFiles().getWaypointLastIndex();
    }

    @Override
    public GlobalTracksFilesIndex getNext() {
        // With no current waypoint this returns null instead of asking TracksFiles for a neighbour
        // of a null index; getPrev below does the same.
        GlobalTracksFilesIndex current = AppState.getInstance().mWaypointInfoActivity.mCurrent;
        if (current != null)
            return AppState.getInstance().getAllTracksFiles().getWaypointNextIndex(current);
        return null;
    }

    @Override
    public GlobalTracksFilesIndex getPrev() {
        GlobalTracksFilesIndex current = AppState.getInstance().mWaypointInfoActivity.mCurrent;
        if (current != null)
            return AppState.getInstance().getAllTracksFiles().getWaypointPrevIndex(current);
        return null;
    }

    @Override
    public int getPosition(GlobalTracksFilesIndex index) {
        return AppState.getInstance().getAllTracksFiles().getWaypointPosition(index);
    }

    @Override
    public GlobalTracksFilesIndex getIndex(int position) {
        return AppState.getInstance().getAllTracksFiles().getWaypointIndex(position);
    }

    @Override
    public Fragment getNewFragment(int position) {
        // Each page gets its waypoint index as a string, or null if the position maps to no
        // waypoint, plus its pager position. onFileBrowserBaseComplete later matches that position
        // against the current item to find the visible page.
        GlobalTracksFilesIndex index = getIndex(position);
        Bundle bundle = new Bundle();
        bundle.putString(ARG_INDEX, (index != null) ? index.toString() : null);
        bundle.putInt(ARG_FRAGMENT_POSITION, position);
        Fragment fragment = new WaypointInfoFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public String getTitle(GlobalTracksFilesIndex index) {
        // A waypoint with an empty name is titled with the "not available" string, and an index
        // that resolves to no waypoint gets an empty title.
        Waypoint waypoint = AppState.getInstance().getAllTracksFiles().getWaypoint(index);
        if (waypoint != null) {
            if (waypoint.mName.equals("") || waypoint.mName.equals(""))
                return getString(R.string.other_not_available);
            else
                return waypoint.mName;
        }
        return "";
    }

    @Override
    public boolean getVisible(GlobalTracksFilesIndex index) {
        // A missing waypoint counts as visible; otherwise the waypoint is hidden if either its own
        // flag or its tracks file's waypoints flag is false.
        boolean result = true;
        Waypoint waypoint = AppState.getInstance().getAllTracksFiles().getWaypoint(index);
        if (waypoint != null) {
            TracksFile tracksFile = AppState.getInstance().getAllTracksFiles().getTracksFileForWaypoint(waypoint);
            if (waypoint.mVisible == false || tracksFile.mWaypointsVisible == false)
                result = false;
        }
        return result;
    }

    /**
     * Left empty, so waypoint pages set no bottom divider colour.
     */
    @Override
    public void setColorBottomDivider(GlobalTracksFilesIndex index) {
    }

    @Override
    public String getNothingToShowText() {
        return getString(R.string.waypoints_info_no_waypoints_loaded);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme is applied before setContentView so the layout inflates with it.
        setTheme(AppSettings.getInstance().getThemeId(AppTheme.APP_BASE));
        setContentView(R.layout.activity_waypoint_info);

        setUp();

        // The start page is chosen in this order: the waypoint named in the intent, if it still
        // resolves; else the stored current waypoint, if it resolves; else the first. For example,
        // with no intent extra and a stored waypoint that no longer exists, getFirst() is
        // selected.
        GlobalTracksFilesIndex intentWaypoint = GlobalTracksFilesIndex.fromString(getIntent().getStringExtra(EXTRA_SHOW_WAYPOINT));

        TracksFiles tracksFiles = AppState.getInstance().getAllTracksFiles();
        GlobalTracksFilesIndex currentWaypoint = AppState.getInstance().mWaypointInfoActivity.mCurrent;

        if (intentWaypoint != null && tracksFiles.getWaypoint(intentWaypoint) != null) {
            // The pager position and selectPage get the same index, so the shown page and the
            // selected waypoint agree.
            mPager.setCurrentItem(getPosition(intentWaypoint));
            selectPage(intentWaypoint);
        } else if (tracksFiles.getWaypoint(currentWaypoint) != null) {
            mPager.setCurrentItem(getPosition(currentWaypoint));
            selectPage(currentWaypoint);
        } else
            selectPage(getFirst());
    }

    @Override
    public void onFileBrowserBaseComplete(ArrayList<String> files, Bundle args) {
        // An empty file list or missing arguments means nothing is done.
        if (files.size() > 0 && args != null) {
            String directory = args.getString(FileBrowserBaseFragment.ARG_DIRECTORY);
            if (directory != null && directory.equals(FileBrowserBaseFragment.VALUE_ARG_DIRECTORY_MAP_SCREENSHOTS) && files.get(0) != null) {
                // map screenshot goes to the fragment of the current page
                for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                    // Fragments without arguments or of other types are skipped, and only the one
                    // whose stored position equals the current item receives the screenshot.
                    if (fragment.getArguments() != null && fragment instanceof WaypointInfoFragment) {
                        if (fragment.getArguments().getInt(ARG_FRAGMENT_POSITION) == mPager.getCurrentItem())
                            ((WaypointInfoFragment)fragment).onFileBrowserBaseComplete(files, args);
                    }
                }
            } else
                // any other selected file is used as a waypoint icon
                AppSettings.getInstance().setWaypointIcon(files, args, mOnSuccessWaypointListener);
        }
    }

    @Override
    public void onImageBrowserBaseComplete(ArrayList<String> files, Bundle args) {
        // Image browser results always set a waypoint icon, with the same refresh listener as file
        // browser results.
        if (files.size() > 0 && args != null)
            AppSettings.getInstance().setWaypointIcon(files, args, mOnSuccessWaypointListener);
    }
}
