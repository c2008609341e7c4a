/*
 * Supplies the three-page adapter for the track list pager and sends file browser results to
 * whichever page is on screen. getItem stores each page fragment's pager position in its
 * arguments. onFileBrowserBaseComplete compares that stored position with the pager's current item
 * to choose the receiver. The routing casts this to TrackListActivity to reach mPager, so a
 * subclass must be that class.
 */
package com.velsarel.android.app.gpxviewer.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.fragment.FileBrowserBaseFragment;
import com.velsarel.android.app.gpxviewer.fragment.TrackListBaseBaseFragment;
import com.velsarel.android.app.gpxviewer.fragment.TrackListLocalFragment;
import com.velsarel.android.app.gpxviewer.fragment.TrackListOpenedFragment;
import com.velsarel.android.app.gpxviewer.fragment.TrackListTrackbookFragment;

import java.util.ArrayList;
import java.util.List;

public abstract class TrackListBaseActivity extends AppCompatActivity implements
                                                    FileBrowserBaseFragment.OnCompleteListener
{
    /**
     * This argument key holds a page's pager index; getItem writes it, and result routing reads it
     * back.
     */
    public static final String ARG_FRAGMENT_POSITION = "ARG_FRAGMENT_POSITION";


    @Override
    public void onFileBrowserBaseComplete(ArrayList<String> paths, Bundle args)
    {
        // Pass results to the fragment at the current pager position
        List<Fragment> list = getSupportFragmentManager().getFragments();
        // The fragment manager can also hold fragments that are not pages, such as dialogs, which
        // the argument and instanceof checks skip. When the pager shows page 1, only the fragment
        // created with position 1 gets the result.
        for (Fragment activeFragment : list)
        {
            if ((activeFragment.getArguments() != null) && (activeFragment instanceof TrackListBaseBaseFragment))
            {
                if (activeFragment.getArguments().getInt(ARG_FRAGMENT_POSITION) == ((TrackListActivity)this).mPager.getCurrentItem())
                {
                    ((TrackListBaseBaseFragment) activeFragment).onFileBrowserBaseComplete(paths, args);
                }
            }
        }
    }


    //////////////////////////////////////////////////////////////////////////////////////////////
    // View pager functions


    public class CustomPagerAdapter extends FragmentStatePagerAdapter
    {
        public CustomPagerAdapter(FragmentManager fm)
        {
            // With this behaviour only the page on screen is resumed; neighbouring pages that the
            // pager keeps stay at started.
            super(fm, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public int getCount()
        {
            // The page count must match the cases in getItem and getPageTitle; with 3 pages, their
            // default branches are never reached.
            return 3;
        }


        @Override
        public Fragment getItem(int position)
        {
            Bundle args;

            // Position is fragment position in activity!
            switch (position)
            {
                case 0:
                    // The state adapter can destroy and recreate page fragments, so the position
                    // is kept in arguments, which are restored with the fragment.
                    args = new Bundle();
                    args.putInt(ARG_FRAGMENT_POSITION, position);

                    Fragment tab1 = new TrackListOpenedFragment();
                    tab1.setArguments(args);
                    return tab1;
                case 1:
                    args = new Bundle();
                    args.putInt(ARG_FRAGMENT_POSITION, position);

                    Fragment tab2 = new TrackListTrackbookFragment();
                    tab2.setArguments(args);
                    return tab2;
                case 2:
                    args = new Bundle();
                    args.putInt(ARG_FRAGMENT_POSITION, position);

                    Fragment tab3 = new TrackListLocalFragment();
                    tab3.setArguments(args);
                    return tab3;

                default:
                    return null;
            }
        }


        @Override
        public CharSequence getPageTitle(int position)
        {
            switch (position)
            {
                case 0:
                    return getString(R.string.tracks_routes_list_tab_opened);
                case 1:
                    return getString(R.string.tracks_routes_list_tab_trackbook);
                case 2:
                    return getString(R.string.tracks_routes_list_tab_local);

                default:
                    return "";
            }
        }
    }
}
