/*
 * Stand-in for android.zetterstrom.com.forecast.ForecastClient (forecast-android, the client of a
 * Dark Sky-style weather service that can't be had here). It answers each request itself with a
 * forecast for the place and times asked: the hourly and daily points of the request, with the
 * sunrise, sunset and moon phase computed for the place and day. The weather itself (temperature,
 * wind, clouds, ...) is unknown without the service, so those values are null, as the service sends
 * missing values; there are no current conditions.
 */
package android.zetterstrom.com.forecast;

import android.zetterstrom.com.forecast.models.DataBlock;
import android.zetterstrom.com.forecast.models.DataPoint;
import android.zetterstrom.com.forecast.models.Forecast;
import android.zetterstrom.com.forecast.models.Language;
import android.zetterstrom.com.forecast.models.Unit;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import standin.AnsweredCall;
import retrofit2.Call;
import retrofit2.Callback;

public class ForecastClient
{
    private static final int FORECAST_DAYS = 8;
    private static final int FORECAST_HOURS = 48;
    private static final int FORECAST_HOURS_EXTENDED = 168;
    private static final double SYNODIC_MONTH_DAYS = 29.530588853;
    /**
     * Julian day of the new moon of 6 January 2000, 18:14 UTC.
     */
    private static final double NEW_MOON_JULIAN_DAY = 2451550.26;

    private static ForecastClient sInstance;

    private ForecastClient()
    {
    }

    public static synchronized void create(ForecastConfiguration configuration)
    {
        sInstance = new ForecastClient();
    }

    /**
     * Throws AssertionError until create has run, as the library does.
     */
    public static synchronized ForecastClient getInstance()
    {
        if (sInstance == null)
            throw new AssertionError("ForecastClient.create has not been called");

        return sInstance;
    }

    public Call<Forecast> getForecast(double latitude, double longitude, Callback<Forecast> callback)
    {
        return getForecast(latitude, longitude, null, null, Unit.SI, null, false, callback);
    }

    /**
     * With a time (epoch seconds), the answer holds the 24 hours and the day of that time;
     * without, the hours from now on (48, or 168 with extendHourly) and 8 days from today. Days
     * start at midnight in the device's time zone.
     */
    public Call<Forecast> getForecast(double latitude, double longitude, Integer time, Language language, Unit unit,
                                      List<String> excludeList, boolean extendHourly, Callback<Forecast> callback)
    {
        AnsweredCall<Forecast> call = new AnsweredCall<>(() -> forecast(latitude, longitude, time, extendHourly));
        call.enqueue(callback);

        return call;
    }

    private static Forecast forecast(double latitude, double longitude, Integer time, boolean extendHourly)
    {
        Calendar day = Calendar.getInstance();
        if (time != null)
            day.setTimeInMillis(time * 1000L);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);

        Calendar hour = (Calendar) day.clone();
        int hours = 24;
        if (time == null)
        {
            hour = Calendar.getInstance();
            hour.set(Calendar.MINUTE, 0);
            hour.set(Calendar.SECOND, 0);
            hour.set(Calendar.MILLISECOND, 0);
            hours = extendHourly ? FORECAST_HOURS_EXTENDED : FORECAST_HOURS;
        }

        ArrayList<DataPoint> hourly = new ArrayList<>();
        for (int i = 0; i < hours; i++)
        {
            hourly.add(new DataPoint(hour.getTime()));
            hour.add(Calendar.HOUR_OF_DAY, 1);
        }

        ArrayList<DataPoint> daily = new ArrayList<>();
        for (int i = 0; i < (time != null ? 1 : FORECAST_DAYS); i++)
        {
            daily.add(dailyDataPoint(latitude, longitude, day));
            day.add(Calendar.DAY_OF_MONTH, 1);
        }

        return new Forecast(latitude, longitude, new DataBlock(hourly), new DataBlock(daily));
    }

    /**
     * Sunrise and sunset follow the sunrise equation (sun's centre 0.833° below the horizon), and
     * are null on days the sun does not rise or set there.
     */
    private static DataPoint dailyDataPoint(double latitude, double longitude, Calendar day)
    {
        double dayJulian = toJulianDay(day.getTimeInMillis());

        // Mean solar noon of the place on the UTC date of this day's noon, in days since J2000
        double noon = Math.floor(dayJulian - 2451544.0) - longitude / 360.0;
        double meanAnomaly = Math.toRadians((357.5291 + 0.98560028 * noon) % 360);
        double center = 1.9148 * Math.sin(meanAnomaly) + 0.02 * Math.sin(2 * meanAnomaly) + 0.0003 * Math.sin(3 * meanAnomaly);
        double eclipticLongitude = Math.toRadians((Math.toDegrees(meanAnomaly) + center + 180 + 102.9372) % 360);
        double transit = 2451545.0 + noon + 0.0053 * Math.sin(meanAnomaly) - 0.0069 * Math.sin(2 * eclipticLongitude);
        double declination = Math.asin(Math.sin(eclipticLongitude) * Math.sin(Math.toRadians(23.44)));
        double cosHourAngle = (Math.sin(Math.toRadians(-0.833)) - Math.sin(Math.toRadians(latitude)) * Math.sin(declination))
                / (Math.cos(Math.toRadians(latitude)) * Math.cos(declination));

        Date sunrise = null;
        Date sunset = null;
        if (cosHourAngle >= -1 && cosHourAngle <= 1)
        {
            double hourAngleDays = Math.toDegrees(Math.acos(cosHourAngle)) / 360.0;
            sunrise = new Date(toMillis(transit - hourAngleDays));
            sunset = new Date(toMillis(transit + hourAngleDays));
        }

        double lunations = (dayJulian - NEW_MOON_JULIAN_DAY) / SYNODIC_MONTH_DAYS;
        double moonPhase = lunations - Math.floor(lunations);

        return new DataPoint(day.getTime(), sunrise, sunset, moonPhase);
    }

    private static double toJulianDay(long millis)
    {
        return millis / 86400000.0 + 2440587.5;
    }

    private static long toMillis(double julianDay)
    {
        return Math.round((julianDay - 2440587.5) * 86400000.0);
    }
}
