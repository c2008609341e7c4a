/*
 * Stand-in for mad.location.manager.lib.Services.ServicesHelper (Mad Location Manager): hands out
 * the one location service of the process.
 */
package mad.location.manager.lib.Services;

import android.content.Context;

import mad.location.manager.lib.Interfaces.SimpleTempCallback;

public class ServicesHelper
{
    private static KalmanLocationService sLocationService;

    private ServicesHelper()
    {
    }

    public static synchronized void getLocationService(Context context, SimpleTempCallback<KalmanLocationService> callback)
    {
        if (sLocationService == null)
            sLocationService = new KalmanLocationService(context.getApplicationContext());

        callback.onCall(sLocationService);
    }
}
