/*
 * Checks that picking a service on the online services screen ends in the thanks dialog only when
 * BillingClient's static sPaid flag is true. Each run of buyFirstService builds a fresh screen and
 * clicks its first row. The test runs it once unpaid, then sets sPaid by reflection and runs it
 * again.
 */
package com.velsarel.android.app.gpxviewer.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.activity.OnlineServicesActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

/**
 * A purchase started on the online services screen goes through Billing: the billing service here
 * answers unpaid, so nothing is acknowledged and no thanks are shown. Only a paid answer (set by a
 * test) is acknowledged and thanked for.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {

    /**
     * Builds and sets up a new OnlineServicesActivity, clicks row 0 of its list as a user would,
     * and returns the newest dialog. The result is null when no dialog has been shown.
     */
    private static Dialog buyFirstService() {
        OnlineServicesActivity activity = Robolectric.buildActivity(OnlineServicesActivity.class).setup().get();
        // Runs the main looper's pending work so that the list is filled before its first child is
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = activity.findViewById(android.R.id.list);
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        // Lets the purchase flow that the click started post its dialog before the test looks for
        // one.
        shadowOf(Looper.getMainLooper()).idle();

        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void anUnpaidPurchaseUnlocksNothingAndOnlyAPaidOneIsThanked() throws Exception {
        // With sPaid false, no dialog appears at all, so a null here means nothing was thanked
        // for.
        assertNull(buyFirstService());

        // sPaid is a private static field, so it is reached by reflection, and setBoolean takes
        // null in place of an instance.
        Field paid = BillingClient.class.getDeclaredField("sPaid");
        paid.setAccessible(true);
        paid.setBoolean(null, true);
        try {
            Dialog thanks = buyFirstService();
            assertNotNull(thanks);
            assertEquals(thanks.getContext().getString(R.string.dialog_online_services_purchased),
                    ((TextView) thanks.findViewById(android.R.id.message)).getText().toString());
        } finally {
            // Restored in finally, so that a failed assertion does not leave later tests seeing
            // every purchase as paid.
            paid.setBoolean(null, false);
        }
    }
}
