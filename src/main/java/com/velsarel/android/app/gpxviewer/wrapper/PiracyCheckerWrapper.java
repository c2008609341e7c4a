/*
 * Runs a license and signing check on an activity with the PiracyChecker library and, when the
 * library reports an error, shows a dialog that closes the activity. The constructor sets up the
 * default shared preferences and one callback instance, and every checker built later reuses both.
 * check() first tears down any earlier checker, then builds a new one with signing-certificate,
 * debug and emulator checks. It adds Google Play licensing only while no passed result is stored
 * under PREFERENCES_VALID_LICENSE, and then starts it. The checker is told to save its result
 * under that same key, so a passed check lets later calls skip licensing.
 */
package com.velsarel.android.app.gpxviewer.wrapper;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.github.javiersantos.piracychecker.PiracyChecker;
import com.github.javiersantos.piracychecker.callbacks.PiracyCheckerCallback;
import com.github.javiersantos.piracychecker.enums.PiracyCheckerError;
import com.github.javiersantos.piracychecker.enums.PirateApp;
import com.velsarel.android.app.gpxviewer.MainApplication;
import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.util.Text;
import com.velsarel.android.app.gpxviewer.util.Util;

public class PiracyCheckerWrapper {

    /**
     * Preference key that check() reads and the checker writes, so the stored result carries
     * across calls and restarts.
     */
    private static final String PREFERENCES_VALID_LICENSE = "kto_hlada_najde";

    private Activity mActivity = null;

    private SharedPreferences mPreferences = null;

    private PiracyCheckerCallback mPiracyCheckerCallback = null;

    private PiracyChecker mPiracyChecker = null;

    public PiracyCheckerWrapper(Activity activity) {
        mActivity = activity;

        // Uses the application context, so these are the app-wide default preferences, not
        // preferences tied to this activity.
        mPreferences = PreferenceManager.getDefaultSharedPreferences(MainApplication.getAppContext());
        mPiracyCheckerCallback = new CustomPiracyCheckerCallback();
    }

    public void check() {
        // Releases any previous checker so that repeated calls never leave two checkers running
        // against the same callback.
        destroy();

        mPiracyChecker = new PiracyChecker(mActivity)
                .callback(mPiracyCheckerCallback)
                .enableSigningCertificates(Text.xorString(Text.decodeString("21+24+93+93+18+32+36+5+65+24+57+0+59+37+15+58+37+69+70+46+4+17+48+35+6+50+47+75"), 118))
                .saveResultToSharedPreferences(mPreferences, PREFERENCES_VALID_LICENSE)
                .enableDebugCheck()
                .enableEmulatorCheck(false);

        // Do not process if the license key was already correctly processed
        if (!mPreferences.getBoolean(PREFERENCES_VALID_LICENSE, false)) {
            // The stored flag defaults to false, so licensing runs on the first check and keeps
            // running until a pass has been saved.
            mPiracyChecker
                    .enableGooglePlayLicensing(Text.xorString(Text.decodeString("1+5+5+14+5+38+13+2+14+43+39+61+36+39+37+11+117+59+124+14+13+29+9+10+13+13+3+15+13+29+116+13+1+5+5+14+15+43+7+15+13+29+9+13+36+20+14+14+120+11+36+103+38+6+60+124+123+6+120+11+29+5+4+126+61+6+46+123+38+103+122+3+59+14+116+38+24+29+120+26+30+27+60+5+24+117+21+8+127+20+8+63+60+60+21+4+39+36+33+9+32+1+21+28+127+117+22+63+37+59+120+103+14+126+117+59+10+0+40+59+123+20+116+61+59+122+99+31+29+10+7+116+35+45+52+42+123+117+26+30+4+41+124+34+13+121+42+2+52+29+26+0+46+29+14+7+59+127+123+58+123+38+40+56+127+35+33+34+30+36+2+62+26+103+3+124+25+32+99+127+34+41+9+42+126+122+21+99+4+9+8+54+28+42+31+34+124+127+33+8+3+39+25+120+36+5+0+43+103+25+42+27+58+127+122+30+0+24+103+20+99+5+37+123+22+4+47+40+11+11+28+33+56+40+27+52+59+116+124+32+52+99+52+38+8+58+60+57+29+62+20+53+2+30+8+5+46+120+20+99+27+15+53+22+126+47+1+39+57+47+54+6+9+127+26+56+56+9+46+121+1+125+21+8+1+39+24+59+40+52+54+45+37+46+43+22+47+127+45+45+27+52+117+29+63+3+61+37+125+41+117+63+41+63+35+36+120+53+22+35+120+25+123+3+117+99+56+121+6+24+99+57+54+11+53+41+117+1+43+24+60+127+28+33+3+126+6+22+30+53+54+57+10+45+54+10+53+31+22+22+21+10+59+36+35+40+99+5+63+56+60+62+5+10+61+122+40+116+125+28+52+127+11+2+37+59+5+8+13+29+13+14"), 76));
        }

        mPiracyChecker.start();
    }

    public void destroy() {
        // The null check lets destroy() be called more than once, or before check(), without
        // effect.
        if (mPiracyChecker != null) {
            mPiracyChecker.destroy();

            mPiracyChecker = null;
        }
    }

    public class CustomPiracyCheckerCallback extends PiracyCheckerCallback {

        @Override
        public void allow() {

        }

        @Override
        public void onError(@NonNull PiracyCheckerError error) {
            // An activity that is already finishing gets no dialog, because it is about to close
            // anyway.
            if (mActivity.isFinishing()) {
                return;
            }

            showFailureDialog();
        }

        @Override
        public void doNotAllow(@NonNull PiracyCheckerError error, @Nullable PirateApp app) {

        }

        /**
         * The dialog cannot be cancelled, so it can only be left through its two buttons, and both
         * of them finish the activity.
         */
        private void showFailureDialog() {
            final AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

            builder.setMessage(mActivity.getString(R.string.dialog_failure_verify_license));
            builder.setCancelable(false);
            builder.setPositiveButton(mActivity.getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    mActivity.finish();
                }
            });
            builder.setNeutralButton(mActivity.getString(R.string.dialog_button_get_pro), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    Util.openPlayStore(mActivity, "com.velsarel.android.app.gpxviewer.pro", 0);

                    mActivity.finish();
                }
            });

            // show() is posted to the UI thread, so the dialog appears no matter which thread
            // delivered the error callback.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    builder.show();
                }
            });
        }

    }

}
