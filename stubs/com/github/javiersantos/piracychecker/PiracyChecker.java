/*
 * Stand-in for com.github.javiersantos.piracychecker.PiracyChecker (licence checker that asks the
 * Google Play licence server). Here the licence server always refuses: start() reports doNotAllow
 * to the callback. Nothing passes the check.
 */
package com.github.javiersantos.piracychecker;

import android.content.Context;
import android.content.SharedPreferences;

import com.github.javiersantos.piracychecker.callbacks.PiracyCheckerCallback;
import com.github.javiersantos.piracychecker.enums.PiracyCheckerError;

public class PiracyChecker
{
    private PiracyCheckerCallback mCallback;
    private SharedPreferences mPreferences;
    private String mPreferenceName;

    public PiracyChecker(Context context)
    {
    }

    public PiracyChecker callback(PiracyCheckerCallback callback)
    {
        mCallback = callback;
        return this;
    }

    public PiracyChecker enableSigningCertificates(String signature)
    {
        return this;
    }

    /**
     * The result of the check is saved under this name, as the library does.
     */
    public PiracyChecker saveResultToSharedPreferences(SharedPreferences preferences, String preferenceName)
    {
        mPreferences = preferences;
        mPreferenceName = preferenceName;
        return this;
    }

    public PiracyChecker enableDebugCheck()
    {
        return this;
    }

    public PiracyChecker enableEmulatorCheck(boolean deepCheck)
    {
        return this;
    }

    public PiracyChecker enableGooglePlayLicensing(String licenseKey)
    {
        return this;
    }

    /**
     * The licence server refuses: the refusal is saved and reported to the callback.
     */
    public void start()
    {
        if (mPreferences != null && mPreferenceName != null)
            mPreferences.edit().putBoolean(mPreferenceName, false).apply();

        if (mCallback != null)
            mCallback.doNotAllow(PiracyCheckerError.NOT_LICENSED, null);
    }

    public void destroy()
    {
        mCallback = null;
    }
}
