/*
 * Stand-in for android.zetterstrom.com.forecast.models.DataPoint (forecast-android). The stand-in
 * client knows the time, and for days the sunrise, sunset and moon phase; the measured weather needs
 * the service, so its values are null (missing), as the service sends values it does not have.
 */
package android.zetterstrom.com.forecast.models;

import java.io.Serializable;
import java.util.Date;

public class DataPoint implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final Date mTime;
    private final Date mSunriseTime;
    private final Date mSunsetTime;
    private final Double mMoonPhase;

    public DataPoint(Date time)
    {
        this(time, null, null, null);
    }

    public DataPoint(Date time, Date sunriseTime, Date sunsetTime, Double moonPhase)
    {
        mTime = time;
        mSunriseTime = sunriseTime;
        mSunsetTime = sunsetTime;
        mMoonPhase = moonPhase;
    }

    public Date getTime()
    {
        return mTime;
    }

    public Date getSunriseTime()
    {
        return mSunriseTime;
    }

    public Date getSunsetTime()
    {
        return mSunsetTime;
    }

    /**
     * 0 is a new moon, 0.5 a full moon.
     */
    public Double getMoonPhase()
    {
        return mMoonPhase;
    }

    public String getSummary()
    {
        return null;
    }

    public Icon getIcon()
    {
        return null;
    }

    public Double getVisibility()
    {
        return null;
    }

    public Double getWindSpeed()
    {
        return null;
    }

    public Double getWindBearing()
    {
        return null;
    }

    public Double getPrecipIntensity()
    {
        return null;
    }

    public Double getTemperature()
    {
        return null;
    }

    public Double getApparentTemperature()
    {
        return null;
    }

    public Double getTemperatureMin()
    {
        return null;
    }

    public Double getTemperatureMax()
    {
        return null;
    }

    public Double getDewPoint()
    {
        return null;
    }

    public Double getCloudCover()
    {
        return null;
    }

    public Double getHumidity()
    {
        return null;
    }

    public Double getPressure()
    {
        return null;
    }

    public Double getUvIndex()
    {
        return null;
    }
}
