/*
 * Shows three track list pages in a tabbed pager and remembers the last chosen tab in AppSettings.
 * onCreate connects the adapter from TrackListBaseActivity to the ViewPager and TabLayout,
 * restores the saved tab, and then records each later selection. For three actions, results from
 * child screens opened with REQUEST_CODE_SHOW_TRACK are passed on to this screen's caller, and
 * then this screen closes.
 */
package com.velsarel.android.app.gpxviewer.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.velsarel.android.app.gpxviewer.MainApplication;
import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.enumeration.AppTheme;
import com.velsarel.android.app.gpxviewer.fragment.InfoBaseFragment;
import com.velsarel.android.app.gpxviewer.fragment.TrackInfoFragment;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.AppState;
import com.velsarel.android.app.gpxviewer.util.Util;

public class TrackListActivity extends TrackListBaseActivity
{
    // Tab layout
    protected TabLayout               mTabLayout = null;
    /**
     * TrackListBaseActivity reads mPager through a cast to send file browser results to the page
     * on screen.
     */
    protected ViewPager               mPager = null;
    protected CustomPagerAdapter      mAdapter = null;


    @Override
    public void attachBaseContext(Context context)
    {
        super.attachBaseContext(context);

        // Set selected app language
        MainApplication.setLanguage(this, context);
    }


////////////////////////////////////////////////////////////////////////////////////////////
// Activity lifecycle


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Set selected theme
        setTheme(AppSettings.getInstance().getThemeId(AppTheme.APP_BASE));

        // Set layout
        setContentView(R.layout.activity_track_list);

        mAdapter = new CustomPagerAdapter(getSupportFragmentManager());

        mPager = findViewById(R.id.listPager);
        mPager.setAdapter(mAdapter);

        mTabLayout = findViewById(R.id.tabLayoutTabs);
        // setupWithViewPager builds the tabs from the adapter's page titles, so getTabAt can find
        // a tab only after this call.
        mTabLayout.setupWithViewPager(mPager);

        // A saved index outside 0 to 2 makes getTabAt return null, and the pager's first page
        // stays selected.
        TabLayout.Tab tab = mTabLayout.getTabAt(AppSettings.getInstance().mTrackListActivitySelectedTab);
        if (tab != null)
        {
            tab.select();
        }

        // The listener is added after the restore, so the initial select() does not write the
        // setting again. Each later selection moves the pager and stores the index for the next
        // launch.
        mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener()
        {
            @Override
            public void onTabSelected(TabLayout.Tab tab)
            {
                mPager.setCurrentItem(tab.getPosition());
                AppSettings.getInstance().mTrackListActivitySelectedTab = tab.getPosition();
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

        // Save app state
        AppState.getInstance().saveState();
    }


    @Override
    public void onResume()
    {
        super.onResume();

        // Set window mode
        Util.setWindowMode(this);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Results with request code AppState.REQUEST_CODE_SHOW_TRACK come from a child screen.
        // Actions VALUE_EXTRA_ACTION_SHOW_TRACK, VALUE_EXTRA_ACTION_SHOW_PANORAMIO_PHOTO and
        // VALUE_EXTRA_ACTION_SHOW_FILE_BROWSER are passed up to this activity's caller, which then closes.
        if (requestCode == AppState.REQUEST_CODE_SHOW_TRACK)
        {
            // Cancelled results, results without data and any other action value are not handled
            // here and reach only the superclass call below.
            if (data != null && resultCode == RESULT_OK)
            {
                // Handle returned action
                int action = data.getIntExtra("EXTRA_ACTION", -1);

                switch (action)
                {
                    case TrackInfoFragment.VALUE_EXTRA_ACTION_SHOW_TRACK:
                    case InfoBaseFragment.VALUE_EXTRA_ACTION_SHOW_PANORAMIO_PHOTO:
                    case InfoBaseFragment.VALUE_EXTRA_ACTION_SHOW_FILE_BROWSER:
                        // Pass result intent to caller and finish
                        setResult(RESULT_OK, data);
                        finish();
                        break;
                }
            }
        }

        // Runs for every result, including the ones passed on, so fragments hosted here still
        // receive their results.
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Finishes without setting a result, so only the actions passed on in onActivityResult return
     * RESULT_OK to the caller.
     */
    @Override
    public void onBackPressed()
    {
        // Close activity
        finish();
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        // The language is applied again after a configuration change, using the existing base
        // context.
        super.onConfigurationChanged(newConfig);

        // Set selected app language
        MainApplication.setLanguage(this, this.getBaseContext());
    }
}
