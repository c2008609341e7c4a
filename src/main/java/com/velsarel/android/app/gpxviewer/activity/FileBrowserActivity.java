/*
 * Hosts three pages in a ViewPager tied to a TabLayout: a file browser rooted at the tracks
 * directory, favorites, and history. The opening intent may carry a file path to show. If it does,
 * the file browser tab is selected and the path is handed to that fragment; otherwise the tab last
 * chosen, kept in AppSettings, is restored. Back on the file browser tab is sent out as a local
 * broadcast instead of closing, while on the other tabs it closes the activity, and application
 * state is saved on every pause.
 */
package com.velsarel.android.app.gpxviewer.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.velsarel.android.app.gpxviewer.MainApplication;
import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.enumeration.AppTheme;
import com.velsarel.android.app.gpxviewer.enumeration.FileBrowserFilterType;
import com.velsarel.android.app.gpxviewer.fragment.FavoritesBrowserFragment;
import com.velsarel.android.app.gpxviewer.fragment.FileBrowserFragment;
import com.velsarel.android.app.gpxviewer.fragment.HistoryBrowserFragment;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.AppState;
import com.velsarel.android.app.gpxviewer.util.Util;

public class FileBrowserActivity extends AppCompatActivity
{
    /**
     * Action of the local broadcast that onBackPressed sends while the first tab is selected.
     */
    public static final String BROADCAST_ACTION_BACK_PRESSED = "FILE_BROWSER_ACTION_BACK_PRESSED";

    public static final String EXTRA_AUTH_PASSWORD = "EXTRA_AUTH_PASSWORD";

    public static final String EXTRA_AUTH_USERNAME = "EXTRA_AUTH_USERNAME";

    public static final String EXTRA_FILE_PATHS = "EXTRA_FILE_PATHS";

    /**
     * Key of the intent extra read in onCreate; its value is passed on to the file browser page as
     * ARG_SHOW_FILE_PATH.
     */
    public static final String EXTRA_SHOW_FILE_PATH = "EXTRA_SHOW_FILE_PATH";

    public static final String EXTRA_DONT_CLOSE_OPENED_FILES = "EXTRA_DONT_CLOSE_OPENED_FILES";

    private TabLayout mTabLayout = null;

    private ViewPager mPager = null;

    private CustomPagerAdapter mAdapter = null;

    @Override
    public void attachBaseContext(Context base)
    {
        super.attachBaseContext(base);
        MainApplication.setLanguage(this, base);
    }

    @Override
    public void onBackPressed()
    {
        // Position 0 is the file browser page; here the activity stays open and leaves the back
        // action to whichever receiver is registered for the broadcast.
        if (mTabLayout.getSelectedTabPosition() == 0)
        {
            // pass action to FileBrowserFragment
            Intent intent = new Intent(BROADCAST_ACTION_BACK_PRESSED);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
        else
        {
            finish();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Only called for changes the activity handles itself instead of being recreated, so the
        // language has to be applied again here.
        MainApplication.setLanguage(this, getBaseContext());
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Stays null when there are no extras or no EXTRA_SHOW_FILE_PATH, and null later makes
        // onCreate restore the saved tab instead of forcing the first one.
        String selectedFileName = null;

        if ((getIntent() != null) && (getIntent().getExtras() != null))
        {
            Bundle extras = getIntent().getExtras();

            if (extras.containsKey(EXTRA_SHOW_FILE_PATH))
            {
                selectedFileName = extras.getString(EXTRA_SHOW_FILE_PATH);
            }
        }

        // The theme must be set before setContentView so the inflated views use it.
        setTheme(AppSettings.getInstance().getThemeId(AppTheme.APP_BASE));

        setContentView(R.layout.activity_file_browser);

        // prepare tabs
        mAdapter = new CustomPagerAdapter(getSupportFragmentManager(), selectedFileName);
        mPager = findViewById(R.id.fragmentPagerFileBrowser);
        // The adapter keeps the path because it builds the file browser's arguments only when
        // getItem is called.
        mPager.setAdapter(mAdapter);

        mTabLayout = findViewById(R.id.tabLayoutTabs);
        mTabLayout.setupWithViewPager(mPager);

        TabLayout.Tab tab;
        // Example: opened with EXTRA_SHOW_FILE_PATH set, tab 0 is selected whatever
        // mFileBrowserActivitySelectedTab holds; opened without it and with a stored value of 2,
        // the history tab is selected.
        if ((selectedFileName != null))
        {
            tab = mTabLayout.getTabAt(0);
        }
        else
        {
            tab = mTabLayout.getTabAt(AppSettings.getInstance().mFileBrowserActivitySelectedTab);
        }

        // getTabAt returns null for an index outside 0 to 2, and then the pager's default first
        // page stays selected.
        if (tab != null)
        {
            tab.select();
        }

        // Added after the initial select, so restoring the tab does not trigger this listener and
        // rewrite the stored value.
        mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener()
        {
            @Override
            public void onTabSelected(TabLayout.Tab tab)
            {
                getPager(FileBrowserActivity.this).setCurrentItem(tab.getPosition());
                // Read back by the next onCreate when no file path is given.
                AppSettings.getInstance().mFileBrowserActivitySelectedTab = tab.getPosition();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab)
            {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab)
            {

            }
        });
    }

    @Override
    public void onPause()
    {
        super.onPause();
        AppState.getInstance().saveState();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        Util.setWindowMode(this);
    }

    /**
     * Static accessor the tab listener uses to reach the pager of the given activity.
     */
    public static ViewPager getPager(FileBrowserActivity activity)
    {
        return activity.mPager;
    }

    /**
     * Builds the three pages, with getCount, getItem and getPageTitle sharing positions 0 to 2.
     * This state adapter may destroy off-screen pages while keeping their saved state, and calls
     * getItem again to recreate them.
     */
    public class CustomPagerAdapter extends FragmentStatePagerAdapter
    {
        private String mShowFilePath = null;

        private CustomPagerAdapter(FragmentManager fm, String showFilePath)
        {
            super(fm, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);

            mShowFilePath = showFilePath;
        }

        @Override
        public int getCount()
        {
            return 3;
        }

        @Override
        public Fragment getItem(int position)
        {
            switch (position)
            {
                case 0:
                    // The fragment reads these values by their string keys: the track filter as an
                    // enum ordinal, multiple selection, the file to show (possibly null) and the
                    // home directory.
                    Bundle arguments = new Bundle();
                    arguments.putInt("ARG_FILTER_TYPE", FileBrowserFilterType.TRACKS.ordinal());
                    arguments.putBoolean("ARG_MULTISELECTION", true);
                    arguments.putString("ARG_SHOW_FILE_PATH", mShowFilePath);
                    // Read each time the page is built, so a recreated page picks up the current
                    // tracks directory.
                    arguments.putString("ARG_HOME_DIRECTORY", AppSettings.getInstance().mTracksDir);

                    Fragment fragment = new FileBrowserFragment();
                    fragment.setArguments(arguments);
                    return fragment;

                case 1:
                    return new FavoritesBrowserFragment();

                case 2:
                    return new HistoryBrowserFragment();

                default:
                    // Only reached for a position outside 0 to 2, which the pager does not request
                    // while getCount returns 3.
                    return null;
            }
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            switch (position)
            {
                case 0:
                    return getString(R.string.file_browser_tab_file_browser);

                case 1:
                    return getString(R.string.file_browser_tab_favorites);

                case 2:
                    return getString(R.string.file_browser_tab_history);

                default:
                    return "";
            }
        }
    }
}
