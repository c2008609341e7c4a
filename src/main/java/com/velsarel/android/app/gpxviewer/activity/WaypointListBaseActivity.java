/*
 * Serves as the base for the waypoint list screen, supplying a three-page pager adapter whose
 * pages each store their position in their arguments. It sends file browser results to the list
 * fragment whose stored position equals the pager's current item. That routing casts this to
 * WaypointListActivity to reach its pager, so the routing works only in that subclass.
 */
package com.velsarel.android.app.gpxviewer.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.fragment.FileBrowserBaseFragment;
import com.velsarel.android.app.gpxviewer.fragment.WaypointListBaseBaseFragment;
import com.velsarel.android.app.gpxviewer.fragment.WaypointListLocalFragment;
import com.velsarel.android.app.gpxviewer.fragment.WaypointListOpenedFragment;
import com.velsarel.android.app.gpxviewer.fragment.WaypointListTrackbookFragment;

import java.util.ArrayList;

public abstract class WaypointListBaseActivity extends AppCompatActivity implements FileBrowserBaseFragment.OnCompleteListener {

    /**
     * Arguments key holding a page fragment's pager position, compared with the current item to
     * find the visible page.
     */
    public static final String ARG_FRAGMENT_POSITION = "ARG_FRAGMENT_POSITION";

    @Override
    public void onFileBrowserBaseComplete(ArrayList<String> files, Bundle args) {
        // Every fragment the manager holds is checked. Those without arguments or not list
        // fragments are ignored, and only the one at the current pager position gets the result.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment.getArguments() != null && fragment instanceof WaypointListBaseBaseFragment) {
                if (fragment.getArguments().getInt(ARG_FRAGMENT_POSITION) == ((WaypointListActivity)this).mPager.getCurrentItem()) {
                    ((WaypointListBaseBaseFragment)fragment).onFileBrowserBaseComplete(files, args);
                }
            }
        }
    }

    public class CustomPagerAdapter extends FragmentStatePagerAdapter {
        public CustomPagerAdapter(FragmentManager fragmentManager) {
            // With this behaviour only the current page's fragment is resumed, while the others
            // stop at STARTED.
            super(fragmentManager, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public Fragment getItem(int position) {
            Bundle bundle = new Bundle();
            bundle.putInt(ARG_FRAGMENT_POSITION, position);
            // Positions 0, 1 and 2 map to the opened, trackbook and local lists, in the same order
            // as getPageTitle. Any other position returns null.
            switch (position) {
                case 0:
                    WaypointListOpenedFragment fragment0 = new WaypointListOpenedFragment();
                    fragment0.setArguments(bundle);
                    return fragment0;

                case 1:
                    WaypointListTrackbookFragment fragment1 = new WaypointListTrackbookFragment();
                    fragment1.setArguments(bundle);
                    return fragment1;

                case 2:
                    WaypointListLocalFragment fragment2 = new WaypointListLocalFragment();
                    fragment2.setArguments(bundle);
                    return fragment2;

                default:
                    return null;
            }
        }

        @Override
        public int getCount() {
            // Must equal the number of cases handled in getItem and getPageTitle.
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return getString(R.string.waypoints_list_tab_opened);

                case 1:
                    return getString(R.string.waypoints_list_tab_trackbook);

                case 2:
                    return getString(R.string.waypoints_list_tab_local);

                default:
                    return "";
            }
        }
    }
}
