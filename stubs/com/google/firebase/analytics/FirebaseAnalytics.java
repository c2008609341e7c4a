/*
 * Stand-in for com.google.firebase.analytics.FirebaseAnalytics (Firebase Analytics, which needs the
 * Google Play services app). It records nothing.
 */
package com.google.firebase.analytics;

import android.content.Context;

public class FirebaseAnalytics
{
    private static FirebaseAnalytics sInstance;

    private FirebaseAnalytics()
    {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context)
    {
        if (sInstance == null)
            sInstance = new FirebaseAnalytics();

        return sInstance;
    }

    /**
     * Nothing is collected either way.
     */
    public void setAnalyticsCollectionEnabled(boolean enabled)
    {
    }
}
