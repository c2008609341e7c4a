/*
 * Opens the About screen as a user does, from the main screen's drawer, and checks its tab titles
 * in order and what each tab's page holds. The HTML pages are checked through what their web views
 * last loaded. The thanks and third-party tabs are checked by comparing their list row counts with
 * the string arrays of names.
 */
package com.velsarel.android.app.gpxviewer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListView;

import com.google.android.material.tabs.TabLayout;
import com.velsarel.android.app.gpxviewer.MainApplication;
import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The About screen, opened from the main screen's drawer, shows its six tabs, each with its page.
 */
@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @Test
    public void showsItsTabs() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)
                .setClass(MainApplication.getAppContext(), MainActivity.class)).setup().get();
        // Position 16 is the drawer item the test expects to start AboutActivity. Robolectric only
        // records the started intent, so the next line reads it back and the About screen is built
        // from that same intent.
        main.onNavigationDrawerItemSelected(null, 16);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), intent.getComponent().getClassName());
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();

        TabLayout tabs = about.findViewById(R.id.tabLayoutTabs);
        int[] titles = {R.string.about_tab_about, R.string.about_tab_changes, R.string.about_tab_support,
                R.string.about_tab_thanks, R.string.about_tab_3rd_parties, R.string.about_tab_eula};
        assertEquals(titles.length, tabs.getTabCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(about.getString(titles[i]), tabs.getTabAt(i).getText().toString());
        }

        String appName = about.getString(R.string.app_name);
        String about0 = pageData(about, tabs, 0, R.id.webViewAbout);
        // The first page must name the app and carry the version name Util reports for it.
        assertTrue(about0.contains(appName) && about0.contains(Util.getVersionName(about)));
        assertTrue(pageData(about, tabs, 1, R.id.webViewChanges).length() > 0);
        assertTrue(pageData(about, tabs, 2, R.id.webViewSupport).contains(appName));
        assertEquals(about.getResources().getStringArray(R.array.thanks_names).length, pageList(about, tabs, 3).getAdapter().getCount());
        assertEquals(about.getResources().getStringArray(R.array.parties_3rd_names).length, pageList(about, tabs, 4).getAdapter().getCount());
        assertTrue(pageData(about, tabs, 5, R.id.webViewEULA).contains(appName));
    }

    /**
     * The HTML the page of the given tab shows.
     */
    private static String pageData(AboutActivity about, TabLayout tabs, int tab, int webViewId) {
        // Idling the main looper after the selection runs the posted work, so the tab's page and
        // its web view exist before the lookup.
        tabs.getTabAt(tab).select();
        shadowOf(Looper.getMainLooper()).idle();
        WebView webView = about.findViewById(webViewId);
        // Robolectric's web view doesn't render; its shadow keeps the arguments of the last
        // loadDataWithBaseURL call, and their data is the page's HTML.
        return shadowOf(webView).getLastLoadDataWithBaseURL().data;
    }

    private static ListView pageList(AboutActivity about, TabLayout tabs, int tab) {
        tabs.getTabAt(tab).select();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = null;
        // The resumed fragment is taken as the selected tab's page. If several are resumed the
        // last one in the manager's list wins, and if none is, null is returned and the caller's
        // getAdapter() fails.
        for (androidx.fragment.app.Fragment fragment : about.getSupportFragmentManager().getFragments()) {
            if (fragment.isResumed()) {
                list = fragment.requireView().findViewById(android.R.id.list);
            }
        }
        return list;
    }
}
