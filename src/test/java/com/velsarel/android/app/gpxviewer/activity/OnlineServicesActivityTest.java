/*
 * Drives the online services screen under Robolectric. The first test reaches the screen through
 * the main screen's drawer and checks its rows against the names string array. It then checks that
 * clicking a row adds no shown dialog. The second test sets a static paid flag on BillingClient by
 * reflection and checks that only the clicked row loses its shopping cart. After each step that
 * posts work, the main looper is idled so queued callbacks run before the asserts.
 */
package com.velsarel.android.app.gpxviewer.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.velsarel.android.app.gpxviewer.MainApplication;
import com.velsarel.android.app.gpxviewer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

/**
 * The online services screen, opened from the main screen's drawer, offers the subscriptions; the
 * billing service (its stand-in) answers a purchase unpaid.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineServicesActivityTest {

    @Test
    public void showsTheServicesAndAnUnpaidPurchaseThanksNobody() {
        // Started with an explicit ACTION_MAIN intent aimed at MainActivity, as a launcher would
        // start it; setup() runs the screen through to resumed.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)
                .setClass(MainApplication.getAppContext(), MainActivity.class)).setup().get();
        // Position 12 is passed with no view; the assertion below proves this position starts
        // OnlineServicesActivity.
        main.onNavigationDrawerItemSelected(null, 12);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(OnlineServicesActivity.class.getName(), intent.getComponent().getClassName());
        // Robolectric only records the started intent, so the screen is built from that intent by
        // hand.
        OnlineServicesActivity onlineServices = Robolectric.buildActivity(OnlineServicesActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = onlineServices.findViewById(android.R.id.list);
        String[] names = onlineServices.getResources().getStringArray(R.array.online_services_names);
        // One adapter row per array entry, and the loop checks each title in the same order.
        assertEquals(names.length, list.getAdapter().getCount());
        for (int i = 0; i < names.length; i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(names[i], ((TextView) row.findViewById(R.id.textViewTitle)).getText().toString());
        }

        // The purchase flow runs to its end; unpaid, no thanks follow
        int dialogs = ShadowDialog.getShownDialogs().size();
        // Row 0 is clicked with a null view and id 0, so the click goes by position alone.
        list.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void onlyTheSubscriptionPaidForLosesItsLock() throws Exception {
        // Built without an intent; before any purchase both carts are visible.
        ListView list = Robolectric.buildActivity(OnlineServicesActivity.class).setup().get().findViewById(android.R.id.list);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, cartVisibility(list, 0));
        assertEquals(View.VISIBLE, cartVisibility(list, 1));

        // A test sets the billing service to paid, as BillingTest does, and buys the first one
        Field paid = BillingClient.class.getDeclaredField("sPaid");
        paid.setAccessible(true);
        // A static field takes a null target, and the flag holds for the whole JVM until the
        // finally block clears it.
        paid.setBoolean(null, true);
        try {
            list.performItemClick(null, 0, 0);
            shadowOf(Looper.getMainLooper()).idle();
            // A newly built screen shows whether the purchase outlasts the screen that made it.
            list = Robolectric.buildActivity(OnlineServicesActivity.class).setup().get().findViewById(android.R.id.list);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(View.GONE, cartVisibility(list, 0));
            // The second subscription was not bought, so its cart stays.
            assertEquals(View.VISIBLE, cartVisibility(list, 1));
        } finally {
            // Cleared even when an assertion fails, so the static flag cannot reach later tests.
            paid.setBoolean(null, false);
        }
    }

    /**
     * Inflates a fresh row with no recycled view and reads its cart icon's visibility; GONE marks
     * the subscription bought.
     */
    private static int cartVisibility(ListView list, int position) {
        return list.getAdapter().getView(position, null, list).findViewById(R.id.imageViewShoppingCart).getVisibility();
    }
}
