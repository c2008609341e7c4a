/*
 * Stand-in for com.google.firebase.crashlytics.FirebaseCrashlytics (Firebase crash reporting, which
 * needs the Google Play services app). It records and sends nothing.
 */
package com.google.firebase.crashlytics;

public class FirebaseCrashlytics
{
    private static FirebaseCrashlytics sInstance;

    private FirebaseCrashlytics()
    {
    }

    public static synchronized FirebaseCrashlytics getInstance()
    {
        if (sInstance == null)
            sInstance = new FirebaseCrashlytics();

        return sInstance;
    }

    /**
     * Nothing is collected either way.
     */
    public void setCrashlyticsCollectionEnabled(boolean enabled)
    {
    }

    /**
     * Crash reports are not made, so the key is not kept.
     */
    public void setCustomKey(String key, int value)
    {
    }
}
