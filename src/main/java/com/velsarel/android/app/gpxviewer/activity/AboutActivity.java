/*
 * Shows a tabbed information screen: a ViewPager filled by the inner adapter with six fragments,
 * and a TabLayout bound to that pager so each page gets a tab titled by the adapter. The language
 * is applied when the base context is attached, and the theme is set before the layout is
 * inflated. Application state is saved whenever the screen is paused. Back and the toolbar home
 * button both just close the activity.
 */
package com.velsarel.android.app.gpxviewer.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.velsarel.android.app.gpxviewer.MainApplication;
import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.enumeration.AppTheme;
import com.velsarel.android.app.gpxviewer.fragment.AboutFragment;
import com.velsarel.android.app.gpxviewer.fragment.ChangesFragment;
import com.velsarel.android.app.gpxviewer.fragment.EULAFragment;
import com.velsarel.android.app.gpxviewer.fragment.SupportFragment;
import com.velsarel.android.app.gpxviewer.fragment.ThanksFragment;
import com.velsarel.android.app.gpxviewer.fragment.ThirdPartiesFragment;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.AppState;
import com.velsarel.android.app.gpxviewer.util.Util;

public class AboutActivity extends AppCompatActivity
{
    private TabLayout mTabLayout = null;

    private ViewPager mPager = null;

    private CustomPagerAdapter mAdapter = null;

    @Override
    public void attachBaseContext(Context base)
    {
        super.attachBaseContext(base);
        // Called after super.attachBaseContext so the activity already has its base context when
        // MainApplication.setLanguage receives both.
        MainApplication.setLanguage(this, base);
    }

    @Override
    public void onBackPressed()
    {
        // Closes the screen directly instead of going through the default back handling.
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The theme must be set before setContentView so the inflated views pick up its
        // attributes.
        setTheme(AppSettings.getInstance().getThemeId(AppTheme.APP_BASE));

        setContentView(R.layout.activity_about);

        // prepare tabs
        mAdapter = new CustomPagerAdapter(getSupportFragmentManager());
        mPager = findViewById(R.id.fragmentPagerAbout);
        mPager.setAdapter(mAdapter);

        mTabLayout = findViewById(R.id.tabLayoutTabs);
        // setupWithViewPager creates one tab per adapter page and takes each tab's text from
        // getPageTitle, so the adapter has to be set on the pager first.
        mTabLayout.setupWithViewPager(mPager);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // The home/up button in the action bar closes the activity rather than navigating to a
            // parent screen.
            case android.R.id.home:
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Saved on every pause, since a paused activity may be killed without any further
        // callback.
        AppState.getInstance().saveState();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        Util.setWindowMode(this);
    }

    /**
     * Supplies the six tab pages; getCount, getItem and getPageTitle must agree on positions 0 to
     * 5, so adding a tab means changing all three.
     */
    public class CustomPagerAdapter extends FragmentPagerAdapter
    {
        private CustomPagerAdapter(FragmentManager fm)
        {
            // With this behaviour only the visible page is resumed; the other created pages stay
            // started.
            super(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public int getCount()
        {
            return 6;
        }

        @Override
        public Fragment getItem(int position)
        {
            switch (position)
            {
                case 0:
                    return new AboutFragment();

                case 1:
                    return new ChangesFragment();

                case 2:
                    return new SupportFragment();

                case 3:
                    return new ThanksFragment();

                case 4:
                    return new ThirdPartiesFragment();

                case 5:
                    return new EULAFragment();
            }

            // Only reached for a position outside 0 to 5, which the pager does not request while
            // getCount returns 6.
            return null;
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            switch (position)
            {
                case 0:
                    return getString(R.string.about_tab_about);

                case 1:
                    return getString(R.string.about_tab_changes);

                case 2:
                    return getString(R.string.about_tab_support);

                case 3:
                    return getString(R.string.about_tab_thanks);

                case 4:
                    return getString(R.string.about_tab_3rd_parties);

                case 5:
                    return getString(R.string.about_tab_eula);
            }

            // An out-of-range position gets an empty title rather than null.
            return "";
        }
    }
}
