/*
 * Stand-in for mad.location.manager.lib.Services.KalmanLocationService (Mad Location Manager, a
 * Kalman filter over the device's locations). It hands on to android.location.LocationManager (GPS
 * provider) and passes the locations on to its interfaces, filtered as the Settings ask: mock
 * locations dropped if asked, and no more often than the minimum position time. There is no Kalman
 * smoothing.
 */
package mad.location.manager.lib.Services;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import mad.location.manager.lib.Interfaces.LocationServiceInterface;

public class KalmanLocationService implements LocationListener
{
    private final Context mContext;
    private final LocationManager mLocationManager;
    private final List<LocationServiceInterface> mInterfaces = new CopyOnWriteArrayList<>();
    private Settings mSettings;
    private long mLastPassedTime = Long.MIN_VALUE;

    KalmanLocationService(Context context)
    {
        mContext = context;
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void addInterface(LocationServiceInterface locationServiceInterface)
    {
        if (!mInterfaces.contains(locationServiceInterface))
            mInterfaces.add(locationServiceInterface);
    }

    public void removeInterface(LocationServiceInterface locationServiceInterface)
    {
        mInterfaces.remove(locationServiceInterface);
    }

    public void reset(Settings settings)
    {
        mSettings = settings;
        mLastPassedTime = Long.MIN_VALUE;
    }

    /**
     * Does nothing without settings or without the fine-location permission.
     */
    public void start()
    {
        if (mSettings == null || ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            return;

        mLocationManager.removeUpdates(this);
        mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, mSettings.gpsMinTime,
                mSettings.gpsMinDistance, this, Looper.getMainLooper());
    }

    public void stop()
    {
        mLocationManager.removeUpdates(this);
    }

    @Override
    public void onLocationChanged(@NonNull Location location)
    {
        if (mSettings == null || (mSettings.filterMockGpsCoordinates && location.isFromMockProvider()))
            return;

        if (mLastPassedTime != Long.MIN_VALUE && location.getTime() - mLastPassedTime < mSettings.positionMinTime)
            return;

        mLastPassedTime = location.getTime();

        for (LocationServiceInterface locationServiceInterface : mInterfaces)
            locationServiceInterface.locationChanged(location);
    }
}
