package com.velsarel.android.app.gpxviewer.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.velsarel.android.app.gpxviewer.MainApplication;
import com.velsarel.android.app.gpxviewer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The online services screen, opened from the main screen's drawer, offers the subscriptions; the
 * billing service (its stand-in) answers a purchase unpaid.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineServicesActivityTest {

    @Test
    public void showsTheServicesAndAnUnpaidPurchaseThanksNobody() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)
                .setClass(MainApplication.getAppContext(), MainActivity.class)).setup().get();
        main.onNavigationDrawerItemSelected(null, 12);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(OnlineServicesActivity.class.getName(), intent.getComponent().getClassName());
        OnlineServicesActivity onlineServices = Robolectric.buildActivity(OnlineServicesActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = onlineServices.findViewById(android.R.id.list);
        String[] names = onlineServices.getResources().getStringArray(R.array.online_services_names);
        assertEquals(names.length, list.getAdapter().getCount());
        for (int i = 0; i < names.length; i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(names[i], ((TextView) row.findViewById(R.id.textViewTitle)).getText().toString());
        }

        // The purchase flow runs to its end; unpaid, no thanks follow
        int dialogs = ShadowDialog.getShownDialogs().size();
        list.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }
}
