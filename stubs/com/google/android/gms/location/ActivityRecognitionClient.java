/*
 * Stand-in for com.google.android.gms.location.ActivityRecognitionClient (activity recognition of
 * the Google Play services app). Requests are accepted, but there is no recognizer on the device
 * without that app, so no activity update is ever sent to the PendingIntent.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class ActivityRecognitionClient
{
    ActivityRecognitionClient()
    {
    }

    public Task<Void> requestActivityUpdates(long detectionIntervalMillis, PendingIntent callbackIntent)
    {
        return Tasks.forResult(null);
    }

    public Task<Void> removeActivityUpdates(PendingIntent callbackIntent)
    {
        return Tasks.forResult(null);
    }
}
