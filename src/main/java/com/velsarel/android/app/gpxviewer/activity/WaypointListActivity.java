/*
 * Hosts the waypoint lists as three pager tabs, with a TabLayout linked to the ViewPager, and
 * remembers the selected tab in AppSettings. AppState is saved on pause. Some results from
 * launched waypoint screens are handed back to this activity's own caller, and the activity then
 * closes.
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
import com.velsarel.android.app.gpxviewer.fragment.WaypointInfoFragment;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.AppState;
import com.velsarel.android.app.gpxviewer.util.Util;

public class WaypointListActivity extends WaypointListBaseActivity {

    protected TabLayout mTabLayout = null;
    protected ViewPager mPager = null;
    protected CustomPagerAdapter mAdapter = null;

    @Override
    public void attachBaseContext(Context context) {
        super.attachBaseContext(context);
        MainApplication.setLanguage(this, context);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies the app language after a configuration change, using the base context.
        MainApplication.setLanguage(this, getBaseContext());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTheme(AppSettings.getInstance().getThemeId(AppTheme.APP_BASE));
        setContentView(R.layout.activity_waypoint_list);

        mAdapter = new CustomPagerAdapter(getSupportFragmentManager());
        mPager = findViewById(R.id.listPager);
        mPager.setAdapter(mAdapter);

        mTabLayout = findViewById(R.id.tabLayoutTabs);
        mTabLayout.setupWithViewPager(mPager);

        // The saved tab is restored before the listener below is added, so restoring moves the
        // pager through the tab layout's link but does not write the setting again. An
        // out-of-range saved index gives a null tab and leaves the default selection.
        TabLayout.Tab tab = mTabLayout.getTabAt(AppSettings.getInstance().mWaypointListActivitySelectedTab);
        if (tab != null)
            tab.select();

        mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                mPager.setCurrentItem(tab.getPosition());
                // Recorded so the next onCreate reopens this tab.
                AppSettings.getInstance().mWaypointListActivitySelectedTab = tab.getPosition();
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {}

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {}
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        Util.setWindowMode(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        AppState.getInstance().saveState();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request AppState.REQUEST_CODE_SHOW_WAYPOINT with an OK result and data is handled; all
        // other results go straight to super.
        if (requestCode == AppState.REQUEST_CODE_SHOW_WAYPOINT && data != null && resultCode == RESULT_OK) {
            // A missing action extra reads as -1; only the three listed actions cause the result
            // to be copied and the activity to finish.
            int action = data.getIntExtra("EXTRA_ACTION", -1);
            if (action == WaypointInfoFragment.VALUE_EXTRA_ACTION_SHOW_WAYPOINT
                    || action == InfoBaseFragment.VALUE_EXTRA_ACTION_SHOW_PANORAMIO_PHOTO
                    || action == InfoBaseFragment.VALUE_EXTRA_ACTION_SHOW_FILE_BROWSER) {
                // pass the result on to the calling activity
                setResult(RESULT_OK, data);
                finish();
            }
        }
        // super still runs for every result, including one that just triggered finish().
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Back closes the activity directly instead of using the default back handling.
        finish();
    }

}
