/*
 * Stand-in for android.zetterstrom.com.forecast.models.Forecast (forecast-android). Serializable, as
 * the app caches forecasts with Java serialisation.
 */
package android.zetterstrom.com.forecast.models;

import java.io.Serializable;

public class Forecast implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final double mLatitude;
    private final double mLongitude;
    private final DataBlock mHourly;
    private final DataBlock mDaily;

    public Forecast(double latitude, double longitude, DataBlock hourly, DataBlock daily)
    {
        mLatitude = latitude;
        mLongitude = longitude;
        mHourly = hourly;
        mDaily = daily;
    }

    public double getLatitude()
    {
        return mLatitude;
    }

    public double getLongitude()
    {
        return mLongitude;
    }

    public DataBlock getHourly()
    {
        return mHourly;
    }

    public DataBlock getDaily()
    {
        return mDaily;
    }

    /**
     * Current conditions need the weather service; there are none.
     */
    public DataPoint getCurrently()
    {
        return null;
    }
}
