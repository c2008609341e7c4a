/*
 * Stand-in for com.google.android.gms.location.ActivityRecognition (activity recognition of the
 * Google Play services app).
 */
package com.google.android.gms.location;

import android.content.Context;

public class ActivityRecognition
{
    private ActivityRecognition()
    {
    }

    public static ActivityRecognitionClient getClient(Context context)
    {
        return new ActivityRecognitionClient();
    }
}
