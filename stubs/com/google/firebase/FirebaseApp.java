/*
 * Stand-in for com.google.firebase.FirebaseApp (Firebase SDK, which needs the Google Play services
 * app). Nothing is set up: analytics and crash reporting record nothing.
 */
package com.google.firebase;

import android.content.Context;

public class FirebaseApp
{
    private static FirebaseApp sInstance;

    private FirebaseApp()
    {
    }

    public static synchronized FirebaseApp initializeApp(Context context)
    {
        if (sInstance == null)
            sInstance = new FirebaseApp();

        return sInstance;
    }
}
