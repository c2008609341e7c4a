/*
 * Drives LoginClickListener against the Trackbook login service with plain views standing in for
 * the dialog's widgets, then reads the outcome back from those views and from AppSettings. setUp
 * maps the service host, clears the saved token and builds the views. The test first logs in with
 * a good password, then clears the token again and tries a wrong one. The listener reports back on
 * the main thread, so waitFor keeps idling the main looper until a view shows the result.
 */
package com.velsarel.android.app.gpxviewer.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velsarel.android.app.gpxviewer.preference.AppSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.function.BooleanSupplier;

import standin.server.HostMapping;

/**
 * Logs in to the Trackbook service (its stand-in) as the login button of the Trackbook dialog does.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginClickListenerTest {

    /**
     * Built fresh for each test in setUp; the listener only ever sees these views, never a real
     * dialog.
     */
    private Activity mActivity;
    private EditText mEmail;
    private EditText mPassword;
    /**
     * Starts GONE, so a VISIBLE value after login can only have been set by the listener.
     */
    private LinearLayout mLogout;
    private TextView mLastSynchronization;
    /**
     * The error line; it also starts GONE, so its becoming visible marks a login that failed.
     */
    private TextView mMsg;
    private LoginClickListener mListener;

    @Before
    public void setUp() throws Exception {
        // Must run before any request is made, so that the listener's calls reach the mapped host.
        HostMapping.install();
        // An empty JWT token leaves the app logged out, so every test starts from the same state.
        AppSettings.getInstance().mTrackbookJwtToken = "";

        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        mEmail = new EditText(mActivity);
        mPassword = new EditText(mActivity);
        mLogout = new LinearLayout(mActivity);
        mLogout.setVisibility(View.GONE);
        mLastSynchronization = new TextView(mActivity);
        mMsg = new TextView(mActivity);
        mMsg.setVisibility(View.GONE);
        // The dialog's button and progress bar are on screen, so only the UI thread may change them
        Button synchronize = new Button(mActivity);
        ProgressBar progress = new ProgressBar(mActivity);
        LinearLayout content = new LinearLayout(mActivity);
        content.addView(synchronize);
        content.addView(progress);
        // Attaching the button and progress bar to a window makes the listener's UI-thread rule
        // apply to them, as it would in the real dialog.
        mActivity.setContentView(content);
        // The listener also gets "en", several views no assertion reads, and the views above,
        // which it fills in as the login goes on.
        mListener = new LoginClickListener(mActivity, mEmail, mPassword, "en", synchronize, progress,
                mLastSynchronization, new CheckBox(mActivity), new CheckBox(mActivity), new LinearLayout(mActivity), mLogout,
                new LinearLayout(mActivity), mMsg);
    }

    @Test
    public void logsInWithTheRightPasswordAndNotWithAWrongOne() throws Exception {
        // The first login with an e-mail opens its account
        mEmail.setText("login@example.com");
        mPassword.setText("secret");
        // The clicked view is passed as null; the listener has to work without it.
        mListener.onClick(null);
        // A filled last-synchronization text is the sign that the login and the sync after it are
        // done.
        waitFor(() -> mLastSynchronization.getText().length() > 0);
        assertTrue(AppSettings.getInstance().isLoggedInTrackbook());
        assertEquals(View.VISIBLE, mLogout.getVisibility());

        // Log out, as the dialog's button does, and try a wrong password
        AppSettings.getInstance().mTrackbookJwtToken = "";
        mEmail.setText("login@example.com");
        mPassword.setText("wrong");
        mListener.onClick(null);
        waitFor(() -> mMsg.getVisibility() == View.VISIBLE);
        // The exact text is checked, so the listener's message in English is part of this test.
        assertEquals("Wrong e-mail or password.", mMsg.getText().toString());
        assertFalse(AppSettings.getInstance().isLoggedInTrackbook());
    }

    /**
     * Polls the condition at most 400 times with 25 ms sleeps, roughly 10 seconds, idling the main
     * looper after each sleep so that posted UI updates run. The final assertTrue fails the test
     * if the condition never became true.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
