/*
 * One Robolectric test of the weather screen. It grants location permission, sets a last known GPS
 * fix, opens the screen from drawer item 13 and polls until the forecast is shown. It then asks
 * ForecastClient for the forecast at the rounded position and checks place name, sunrise, sunset,
 * day rows and moon icons against that answer. moonIcon maps a moon phase to a drawable name,
 * imageName reads which drawable resource a shown image was made from, and forecast turns the
 * callback request into a return value.
 */
package com.velsarel.android.app.gpxviewer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.zetterstrom.com.forecast.ForecastClient;
import android.zetterstrom.com.forecast.models.DataPoint;
import android.zetterstrom.com.forecast.models.Forecast;
import android.zetterstrom.com.forecast.models.Unit;

import com.velsarel.android.app.gpxviewer.MainApplication;
import com.velsarel.android.app.gpxviewer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The weather screen, opened from the main screen's drawer, shows the forecast for the device's
 * location.
 */
@RunWith(RobolectricTestRunner.class)
public class WeatherActivityTest {

    @Test
    public void showsTheForecastForTheDeviceLocation() throws Exception {
        Application application = (Application) MainApplication.getAppContext();
        // Without this permission the screen cannot read the location set below.
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(48.1486);
        location.setLongitude(17.1077);
        // The fix is stamped with the current time rather than left at zero.
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) application.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, location);

        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)
                .setClass(application, MainActivity.class)).setup().get();
        main.onNavigationDrawerItemSelected(null, 13);
        // The next started intent has to be the weather screen, as the assertion below confirms.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(WeatherActivity.class.getName(), intent.getComponent().getClassName());
        WeatherActivity weather = Robolectric.buildActivity(WeatherActivity.class, intent).setup().get();
        // Polls at most 40 times, waiting 25 ms and idling the main looper each time, which is
        // about one second in all. The loop stops as soon as the forecast view is visible.
        for (int i = 0; i < 40 && weather.findViewById(R.id.scrollViewWeather).getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }

        // The forecast service's answer for the location, rounded to two decimals
        Forecast forecast = forecast(48.15, 17.11);
        DataPoint today = forecast.getDaily().getDataPoints().get(0);

        assertEquals(View.VISIBLE, weather.findViewById(R.id.scrollViewWeather).getVisibility());
        // 48.1486 and 17.1077 are shown rounded to two decimals, the same position the forecast is
        // requested for.
        assertEquals("48.15, 17.11", text(weather, R.id.textViewPlaceName));
        // Sunrise is formatted with the app's own time formatter, so the check doesn't depend on
        // the test machine's time format.
        assertEquals(com.velsarel.android.app.gpxviewer.preference.Unit.formatTimeOnlyTime(weather, today.getSunriseTime(), false),
                text(weather, R.id.textViewSunrise));
        assertEquals(com.velsarel.android.app.gpxviewer.preference.Unit.formatTimeOnlyTime(weather, today.getSunsetTime(), false),
                text(weather, R.id.textViewSunset));
        // A row a day but the last
        LinearLayout list = weather.findViewById(R.id.linearLayoutList);
        int rows = 0;
        // The list holds other children too; only views with a date field count as day rows.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).findViewById(R.id.textViewDate) != null) {
                rows++;
            }
        }
        assertEquals(forecast.getDaily().getDataPoints().size() - 1, rows);
        // The moon of today and of each day's row, to the nearest eighth of the lunation
        assertEquals(moonIcon(weather, today), imageName(weather.findViewById(R.id.imageViewMoonValue)));
        // day advances only on day rows, so the k-th day row is paired with data point k, starting
        // with today at 0.
        for (int i = 0, day = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).findViewById(R.id.textViewDate) != null) {
                assertEquals(moonIcon(weather, forecast.getDaily().getDataPoints().get(day++)),
                        imageName(list.getChildAt(i).findViewById(R.id.imageViewMoonValue)));
            }
        }
    }

    private static String moonIcon(WeatherActivity activity, DataPoint day) {
        int[] icons = {R.drawable.weather_moon_0_000, R.drawable.weather_moon_0_125, R.drawable.weather_moon_0_250,
                R.drawable.weather_moon_0_375, R.drawable.weather_moon_0_500, R.drawable.weather_moon_0_625,
                R.drawable.weather_moon_0_750, R.drawable.weather_moon_0_875};
        // The phase is scaled to eighths and rounded. A phase of 0.3 gives 2.4, rounded to 2,
        // which picks weather_moon_0_250. A phase of 0.95 gives 7.6, rounded to 8, and % 8 wraps
        // it to 0, the same icon as phase 0.
        return activity.getResources().getResourceEntryName(icons[Math.round(day.getMoonPhase().floatValue() * 8) % 8]);
    }

    private static String imageName(ImageView imageView) {
        // Robolectric's shadow records the resource id that the drawable was loaded from.
        return imageView.getResources().getResourceEntryName(shadowOf(imageView.getDrawable()).getCreatedFromResId());
    }

    private static Forecast forecast(double latitude, double longitude) {
        // A one-element array lets the anonymous callback store its result, since captured locals
        // must be effectively final.
        final Forecast[] forecast = {null};
        ForecastClient.getInstance().getForecast(latitude, longitude, null, null, Unit.SI, null, true, new Callback<Forecast>() {
            @Override
            public void onResponse(Call<Forecast> call, Response<Forecast> response) {
                // Stays null if the response has no body, which the assertion below then catches.
                forecast[0] = response.body();
            }

            @Override
            public void onFailure(Call<Forecast> call, Throwable t) {
            }
        });
        // The callback must have run by the time this idle returns; otherwise the result is still
        // null and the assertion fails.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(forecast[0]);
        return forecast[0];
    }

    private static String text(WeatherActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
