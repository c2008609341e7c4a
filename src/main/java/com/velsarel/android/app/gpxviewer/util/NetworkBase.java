package com.velsarel.android.app.gpxviewer.util;

import android.content.Context;
import android.location.Location;
import android.zetterstrom.com.forecast.ForecastClient;
import android.zetterstrom.com.forecast.ForecastConfiguration;
import android.zetterstrom.com.forecast.models.Forecast;

import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.callback.SimpleCallbackParam;

import java.io.File;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Fetches weather data through the ForecastClient library.
 */
public class NetworkBase
{
    /**
     * Retrieves the info about sea level pressure from Internet at a given location
     *
     * @param context App instance context
     * @param location GPS location
     * @param callback Callback to be executed after data retrieval
     */
    public static void getSeaLevelPressure(Context context, Location location, final SimpleCallbackParam<Float> callback)
    {
        // Float.MIN_VALUE is the "no value" result. The callback receives it when offline, when
        // the client cannot be set up, or when the request fails.
        if (!Connectivity.isConnected(context))
        {
            callback.call(Float.MIN_VALUE);
            return;
        }

        // Clean the cache dir to maximal size
        DiskCacheBase.cleanWeatherCacheDirToMaxSize(context);

        ForecastClient client = null;
        try
        {
            // getInstance throws an AssertionError until create has been called, so the first call
            // creates the client and then reads it again.
            client = ForecastClient.getInstance();
        }
        catch (AssertionError ignore) {}

        if (client == null)
        {
            try
            {
                ForecastClient.create(new ForecastConfiguration.Builder(context.getString(R.string.pirateweather_api_key)).setCacheDirectory(new File(DiskCacheBase.getWeatherCacheDir(context))).build());
            }
            catch (ExceptionInInitializerError ignore) {}

            try
            {
                client = ForecastClient.getInstance();
            }
            catch (AssertionError ignore) {}
        }

        if (client != null)
        {
            // Round the GPS coordinates to two decimal places
            double latitude = Math.round(location.getLatitude() * 100D) / 100D;
            double longitude = Math.round(location.getLongitude() * 100D) / 100D;

            // Download weather forecast
            client.getForecast(latitude, longitude, new Callback<Forecast>() {
                @Override
                public void onResponse(Call<Forecast> call, Response<Forecast> response)
                {
                    float pressure = Float.MIN_VALUE;
                    if (response.isSuccessful())
                    {
                        Forecast forecast = response.body();
                        // A response without current conditions or without a pressure value also
                        // gives Float.MIN_VALUE.
                        if (forecast != null && forecast.getCurrently() != null && forecast.getCurrently().getPressure() != null)
                            pressure = forecast.getCurrently().getPressure().floatValue();
                    }

                    callback.call(pressure);
                }

                @Override
                public void onFailure(Call<Forecast> call, Throwable t)
                {
                    callback.call(Float.MIN_VALUE);
                }
            });
        }
        else
            callback.call(Float.MIN_VALUE);
    }

}
