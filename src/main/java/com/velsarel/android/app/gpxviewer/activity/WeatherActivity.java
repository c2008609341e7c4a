/*
 * Shows a weather forecast for the device's location. A cached result is drawn first. Then the
 * location is found, a place name and two forecast calls are fetched, and the merged result is
 * drawn and written back to the cache. fillWeather splits a forecast into the current day and
 * hour, a 25-point hourly graph and one row per day; day-row clicks and graph touches call
 * fillCurrently and fillGraph again to change the shown hour. mWeatherVisibility is shared state:
 * every error path reads it and only switches to the no-data view when nothing is being shown, so
 * cached data survives a failed refresh.
 */
package com.velsarel.android.app.gpxviewer.activity;

import android.Manifest;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.zetterstrom.com.forecast.ForecastClient;
import android.zetterstrom.com.forecast.ForecastConfiguration;
import android.zetterstrom.com.forecast.models.DataBlock;
import android.zetterstrom.com.forecast.models.DataPoint;
import android.zetterstrom.com.forecast.models.Forecast;
import android.zetterstrom.com.forecast.models.Icon;
import android.zetterstrom.com.forecast.models.Language;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.gson.annotations.SerializedName;
import com.peldelia.pelias.Pelias;
import com.peldelia.pelias.gson.Feature;
import com.peldelia.pelias.gson.Result;
import com.velsarel.android.app.gpxviewer.MainApplication;
import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.callback.SimpleCallback;
import com.velsarel.android.app.gpxviewer.callback.SimpleCallbackParam;
import com.velsarel.android.app.gpxviewer.enumeration.AppTheme;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.AppState;
import com.velsarel.android.app.gpxviewer.preference.Unit;
import com.velsarel.android.app.gpxviewer.util.Connectivity;
import com.velsarel.android.app.gpxviewer.util.Dialog;
import com.velsarel.android.app.gpxviewer.util.DiskCacheBase;
import com.velsarel.android.app.gpxviewer.util.Graph;
import com.velsarel.android.app.gpxviewer.util.Util;
import com.velsarel.android.app.gpxviewer.view.LockableScrollView;
import com.velsarel.android.app.gpxviewer.wrapper.RequestPermissionsWrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import lecho.lib.hellocharts.computator.ChartComputator;
import lecho.lib.hellocharts.formatter.SimpleAxisValueFormatter;
import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.model.Viewport;
import lecho.lib.hellocharts.view.LineChartView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class WeatherActivity extends AppCompatActivity
{
    /**
     * Name of the file in the weather cache directory that holds the last fetched ForecastResult
     * as a Java-serialized object. The loader and the saver both build the same path from it, so
     * renaming it orphans any existing cache file.
     */
    private final static String LAST_FORECAST_RESULT_CACHE_FILENAME = "last_forecast_result";

    private Toolbar mToolbarActionbar = null;

    /**
     * Scroll view holding the whole forecast. Its scrolling is switched off while a finger is down
     * on the graph, and it is scrolled back to the top when a day row is picked.
     */
    private LockableScrollView mLockableScrollViewWeather = null;
    private TextView mTextViewNoData = null;
    private ProgressBar mProgressBarProgress = null;

    private TextView mTextViewPlaceName = null;
    private TextView mTextViewSummary = null;
    private ImageView mImageViewIcon = null;
    private ImageView mImageViewWindBearing = null;
    private TextView mTextViewWindSpeed = null;
    private TextView mTextViewSunrise = null;
    private TextView mTextViewSunset = null;
    private TextView mTextViewTime = null;
    private TextView mTextViewTemperature = null;
    private TextView mTextViewApparentTemperature = null;
    private ImageView mImageViewMoon = null;
    private TextView mTextViewPrecipitation = null;
    private TextView mTextViewClouds = null;
    private TextView mTextViewHumidity = null;
    private TextView mTextViewVisibility = null;
    private TextView mTextViewPressure = null;
    private TextView mTextViewUVIndex = null;
    private TextView mTextViewDewPoint = null;
    private RelativeLayout mRelativeLayoutAdditionalInformation = null;
    private ImageView mImageViewAdditionalInformation = null;

    private RelativeLayout mRelativeLayoutGraph = null;
    private LineChartView mGraph = null;
    private TextView mTextViewGraphLabelX = null;
    private TextView mTextViewGraphLabelY = null;
    /**
     * Marker moved over the selected graph point by changing its layout margins. onTouchGraph
     * makes it and the two graph labels visible the first time it finds the marker not visible.
     */
    private RelativeLayout mRelativeLayoutGraphSelection = null;
    /**
     * Container for the per-day rows and the dividers between them. fillDaily clears and refills
     * it, and each row's click handler walks all its children to reset their highlight.
     */
    private LinearLayout mLinearLayoutList = null;

    private TextView mTextViewAttribution = null;

    /**
     * Maps the icon text of a data point to a drawable. getIconResId falls back to the cloudy
     * drawable for any text not listed here.
     */
    private static final HashMap<String, Integer> ICON_MAP = new HashMap<>();
    /**
     * Eight moon drawables indexed by getIconMoonResId. The list size sets the scale of the
     * phase-to-index mapping, so adding or removing entries changes which icon every phase maps
     * to.
     */
    private static final ArrayList<Integer> MOON_PHASE_ICON;

    /**
     * Receives the permission results forwarded by onRequestPermissionsResult and runs the
     * listeners that getForecast registered when it asked for location access.
     */
    private RequestPermissionsWrapper mRequestPermissionsWrapper = new RequestPermissionsWrapper();

    private LocationManager mLocationManager = null;
    private FusedLocationProviderClient mFusedLocationClient = null;
    /**
     * Non-null only while a one-shot location request is pending. It is cleared on the first
     * result. While set, it blocks a second request from starting, and onDestroy uses it to stop
     * updates.
     */
    private LocationCallback mLocationCallback = null;

    /**
     * Stays null when the forecast client can't be created in onCreate. getForecast then reports
     * error code 1006 instead of fetching.
     */
    private ForecastClient mForecastClient = null;

    /**
     * The daily and hourly pair most recently drawn by fillCurrently. A later call with an equal
     * pair skips redrawing, which leaves the views untouched across repeated graph-drag events on
     * the same hour.
     */
    private DataPoint mLastCurrentlyDailyDataPoint = null;
    private DataPoint mLastCurrentlyHourlyDataPoint = null;

    /**
     * Which of the three top-level views is shown: the no-data text, the progress bar or the
     * forecast scroll view. See setWeatherVisibility for the mapping.
     */
    public enum WeatherVisibility
    {
        NO_DATA, LOADING, SHOWING
    }
    /**
     * Starts as NO_DATA. showWeather moves it to LOADING and fillWeather moves it to SHOWING. The
     * asynchronous error paths set NO_DATA only while it isn't SHOWING.
     */
    private WeatherVisibility mWeatherVisibility = WeatherVisibility.NO_DATA;

    static
    {
        ICON_MAP.put("clear-day", R.drawable.weather_clear_day);
        ICON_MAP.put("clear-night", R.drawable.weather_clear_night);
        ICON_MAP.put("rain", R.drawable.weather_rain);
        ICON_MAP.put("snow", R.drawable.weather_snow);
        ICON_MAP.put("sleet", R.drawable.weather_sleet);
        ICON_MAP.put("wind", R.drawable.weather_wind);
        ICON_MAP.put("fog", R.drawable.weather_fog);
        ICON_MAP.put("cloudy", R.drawable.weather_cloudy);
        ICON_MAP.put("partly-cloudy-day", R.drawable.weather_partly_cloudy_day);
        ICON_MAP.put("partly-cloudy-night", R.drawable.weather_partly_cloudy_night);
        ICON_MAP.put("hail", R.drawable.weather_hail);
        ICON_MAP.put("thunderstorm", R.drawable.weather_thunderstorm);
        ICON_MAP.put("tornado", R.drawable.weather_tornado);

        // Moon phase icons in steps of 1/8, from 0/8 to 7/8
        MOON_PHASE_ICON = new ArrayList<>();
        MOON_PHASE_ICON.add(R.drawable.weather_moon_0_000);
        MOON_PHASE_ICON.add(R.drawable.weather_moon_0_125);
        MOON_PHASE_ICON.add(R.drawable.weather_moon_0_250);
        MOON_PHASE_ICON.add(R.drawable.weather_moon_0_375);
        MOON_PHASE_ICON.add(R.drawable.weather_moon_0_500);
        MOON_PHASE_ICON.add(R.drawable.weather_moon_0_625);
        MOON_PHASE_ICON.add(R.drawable.weather_moon_0_750);
        MOON_PHASE_ICON.add(R.drawable.weather_moon_0_875);
    }

    @Override
    public void attachBaseContext(Context base)
    {
        // Calls MainApplication.setLanguage with this activity and the new base context as soon as
        // it is attached, so it runs before onCreate inflates any layout or reads any string.
        super.attachBaseContext(base);
        MainApplication.setLanguage(this, base);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The theme is set after super.onCreate but before setContentView, so the inflated views
        // pick up its attributes such as colors and ripple backgrounds.
        setTheme(AppSettings.getInstance().getThemeId(AppTheme.APP_BASE));

        setContentView(R.layout.activity_weather);

        // Toolbar
        mToolbarActionbar = findViewById(R.id.toolbarActionbar);
        setSupportActionBar(mToolbarActionbar);

        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        mLockableScrollViewWeather = findViewById(R.id.scrollViewWeather);
        mTextViewNoData = findViewById(R.id.textViewNoData);
        mProgressBarProgress = findViewById(R.id.progressBarProgress);
        mTextViewPlaceName = findViewById(R.id.textViewPlaceName);
        mTextViewSummary = findViewById(R.id.textViewSummary);
        mImageViewIcon = findViewById(R.id.imageViewIcon);
        mImageViewWindBearing = findViewById(R.id.imageViewWindBearing);
        mTextViewWindSpeed = findViewById(R.id.textViewWindSpeedValue);
        mTextViewSunrise = findViewById(R.id.textViewSunrise);
        mTextViewSunset = findViewById(R.id.textViewSunset);
        mTextViewTime = findViewById(R.id.textViewTime);
        mTextViewTemperature = findViewById(R.id.textViewTemperatureValue);
        mTextViewApparentTemperature = findViewById(R.id.textViewApparentTemperatureValue);
        mImageViewMoon = findViewById(R.id.imageViewMoonValue);
        mTextViewPrecipitation = findViewById(R.id.textViewPrecipitationValue);
        mTextViewClouds = findViewById(R.id.textViewCloudsValue);
        mTextViewHumidity = findViewById(R.id.textViewHumidityValue);
        mTextViewVisibility = findViewById(R.id.textViewVisibilityValue);
        mTextViewPressure = findViewById(R.id.textViewPressureValue);
        mTextViewUVIndex = findViewById(R.id.textViewUVIndexValue);
        mTextViewDewPoint = findViewById(R.id.textViewDewPointValue);
        mRelativeLayoutAdditionalInformation = findViewById(R.id.relativeLayoutAdditionalInformation);
        mImageViewAdditionalInformation = findViewById(R.id.imageViewAdditionalInformation);

        mRelativeLayoutGraph = findViewById(R.id.relativeLayoutGraph);
        mGraph = findViewById(R.id.graph);
        mTextViewGraphLabelX = findViewById(R.id.textViewGraphLabelX);
        mTextViewGraphLabelY = findViewById(R.id.textViewGraphLabelY);
        mRelativeLayoutGraphSelection = findViewById(R.id.relativeLayoutGraphSelection);
        mLinearLayoutList = findViewById(R.id.linearLayoutList);
        mTextViewAttribution = findViewById(R.id.textViewAttribution);

        // The additional-information panel starts collapsed with a down arrow. The click handler
        // below toggles the panel and the arrow together, so the arrow always matches the panel
        // state.
        mRelativeLayoutAdditionalInformation.setVisibility(View.GONE);

        mImageViewAdditionalInformation.setImageResource(R.drawable.arrow_down);
        mImageViewAdditionalInformation.setBackgroundResource(AppSettings.getInstance().getRippleBackground());
        mImageViewAdditionalInformation.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (mRelativeLayoutAdditionalInformation.getVisibility() == View.VISIBLE)
                {
                    mRelativeLayoutAdditionalInformation.setVisibility(View.GONE);
                    mImageViewAdditionalInformation.setImageResource(R.drawable.arrow_down);
                }
                else
                {
                    mRelativeLayoutAdditionalInformation.setVisibility(View.VISIBLE);
                    mImageViewAdditionalInformation.setImageResource(R.drawable.arrow_up);
                }
            }
        });

        String attributionText = getString(R.string.other_pirateweather_attribution);
        SpannableString spString = new SpannableString(attributionText);
        // Underline and link color cover exactly the last 14 characters of the attribution string,
        // whatever its language. A string shorter than 14 characters would give setSpan a negative
        // start, and it would throw.
        spString.setSpan(new UnderlineSpan(), attributionText.length() - 14, attributionText.length(), 0);
        spString.setSpan(new ForegroundColorSpan(AppSettings.getInstance().getColor(R.attr.link_text)), attributionText.length() - 14, attributionText.length(), 0);

        mTextViewAttribution.setText(spString);
        // The whole attribution text is clickable, not only the underlined part. A click opens the
        // website string in a browser.
        mTextViewAttribution.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Util.openInternetBrowser(WeatherActivity.this, getString(R.string.other_pirateweather_attribution_website), 0);
            }
        });

        Util.refreshAppCompatActivityLabel(this);

        // Two location services are kept. LocationManager only answers whether the GPS provider is
        // enabled, while the fused client supplies the actual positions.
        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        // Creates the shared forecast client with the API key and the weather cache directory.
        // Class-loading and static-initialization errors are swallowed here and show up later as a
        // null mForecastClient.
        try
        {
            File cacheDir = new File(DiskCacheBase.getWeatherCacheDir(this));
            ForecastConfiguration config = new ForecastConfiguration.Builder(
                    getString(R.string.pirateweather_api_key)
            )
                    .setCacheDirectory(cacheDir)
                    .build();

            ForecastClient.create(config);
        }
        catch (ExceptionInInitializerError | NoClassDefFoundError ex)
        {
        }

        // An AssertionError from getInstance is caught and leaves mForecastClient null. The
        // activity still opens, and getForecast then shows error 1006.
        try
        {
            mForecastClient = ForecastClient.getInstance();
        }
        catch (AssertionError ex)
        {
        }

        // The first load starts right away. It shows cached data if there is any, then fetches a
        // fresh forecast.
        showWeather();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.weather, menu);

        return true;
    }

    @Override
    public void onDestroy()
    {
        // Stops a pending one-shot location request so its callback can't run after the activity
        // has been destroyed.
        if (mLocationCallback != null)
        {
            mFusedLocationClient.removeLocationUpdates(mLocationCallback);
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
            {
                finish();

                return true;
            }

            // Refresh reruns the whole sequence: the progress view comes back, the cached result
            // is redrawn, then a new fetch starts.
            case R.id.menu_refresh:
            {
                showWeather();

                return true;
            }

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause()
    {
        // Persists app state and settings every time the activity leaves the foreground, including
        // before it is finished.
        super.onPause();
        AppState.getInstance().saveState();
        AppSettings.getInstance().saveSettings(null);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // The wrapper sees the result before the framework, so the listeners from getForecast run
        // as soon as the user answers.
        mRequestPermissionsWrapper.onRequestPermissionsResult(requestCode, permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        Util.setWindowMode(this);
    }

    /**
     * Entry point for loading. The view is set to LOADING first, and a cached result then switches
     * it to SHOWING through fillWeather. The cached result is also passed on, so the fetch can use
     * its coordinates when no last known location exists. Only a non-null fresh result is drawn
     * and saved, so a failed fetch keeps the cached view.
     */
    public void showWeather()
    {
        setWeatherVisibility(WeatherVisibility.LOADING);

        ForecastResult result = loadForecastResultFromCache();

        if (result != null)
        {
            fillWeather(result);
        }

        getForecast(result, new SimpleCallbackParam<ForecastResult>()
        {
            @Override
            public void call(ForecastResult result)
            {
                if (result != null)
                {
                    fillWeather(result);
                    saveForecastResultToCache(result);
                }
            }
        });
    }

    /**
     * Chooses what to show relative to the device clock: the first daily point not before today's
     * midnight, the latest hourly point not after now, and the hourly points from today's midnight
     * on. Nothing is drawn and the visibility stays as it was unless all four are present. A
     * forecast too old for today therefore leaves the progress view or the previous data in place.
     */
    private void fillWeather(ForecastResult forecastResult)
    {
        String placeName = forecastResult.mPlaceName;
        Forecast forecast = forecastResult.mForecast;

        // Both times are taken once, so every filter below compares against the same instant.
        Date currentTime = new Date();
        // Midnight of the current day as returned by Unit.removeTime. It is the boundary for both
        // the daily and the hourly filters.
        Date today = Unit.removeTime(new Date());

        ArrayList<DataPoint> dailyDataPoints = new ArrayList<>();
        ArrayList<DataPoint> hourlyDataPoints = new ArrayList<>();
        ArrayList<DataPoint> allHourlyDataPoints = null;

        DataPoint currentlyDaily = null;
        DataPoint currentlyHourly = null;

        DataBlock daily = forecast.getDaily();

        // Daily points dated before today are dropped, and the first kept one becomes the current
        // day. For example, with points for yesterday, today and tomorrow, today becomes
        // currentlyDaily and two points are kept.
        if (daily != null && forecast.getDaily().getDataPoints() != null)
        {
            ArrayList<DataPoint> allDailyDataPoints = forecast.getDaily().getDataPoints();

            for (int idx = 0; idx < allDailyDataPoints.size(); idx++)
            {
                DataPoint dailyDataPoint = allDailyDataPoints.get(idx);

                if (today.compareTo(dailyDataPoint.getTime()) <= 0)
                {
                    if (currentlyDaily == null)
                        currentlyDaily = dailyDataPoint;

                    dailyDataPoints.add(dailyDataPoint);
                }
            }
        }

        if (forecast.getHourly() != null)
        {
            allHourlyDataPoints = forecast.getHourly().getDataPoints();

            // The latest hourly data point which is not in the future
            for (int idx = allHourlyDataPoints.size() - 1; idx >= 0; idx--)
            {
                // Scanning from the end stops at the newest point whose time is at or before now.
                // For example, at 14:20 with points at 13:00, 14:00 and 15:00, the 14:00 point is
                // chosen.
                if (currentTime.compareTo(allHourlyDataPoints.get(idx).getTime()) >= 0)
                {
                    currentlyHourly = allHourlyDataPoints.get(idx);
                    break;
                }
            }

            for (int idx = 0; idx < allHourlyDataPoints.size(); idx++)
            {
                DataPoint hourlyDataPoint = allHourlyDataPoints.get(idx);

                if (today.compareTo(hourlyDataPoint.getTime()) <= 0)
                {
                    // At most 25 points are kept. With hourly data they span today's midnight
                    // through the next midnight inclusive. The graph is built from this list.
                    if (hourlyDataPoints.size() >= 25)
                        break;

                    hourlyDataPoints.add(hourlyDataPoint);
                }
            }
        }

        // All four pieces must exist before any view is touched, so the place name, current block,
        // graph and day list are always drawn from the same forecast.
        if (currentlyDaily != null && currentlyHourly != null && dailyDataPoints.size() > 0 && hourlyDataPoints.size() > 0)
        {
            fillPlace(placeName);
            fillCurrently(currentlyDaily, currentlyHourly);
            fillGraph(currentlyDaily, currentlyHourly, hourlyDataPoints);
            // fillDaily gets the full hourly list, not the trimmed 25-point one, so it can cut
            // each later day's own window out of it.
            fillDaily(dailyDataPoints, allHourlyDataPoints);
            setWeatherVisibility(WeatherVisibility.SHOWING);
        }
    }

    private void fillPlace(String placeName)
    {
        mTextViewPlaceName.setText(placeName);
    }

    /**
     * Fills the current-conditions block from one daily and one hourly point. Temperatures, wind,
     * humidity and most other values come from the hourly point; sunrise, sunset, moon phase and
     * precipitation come from the daily one. Each missing value becomes the not-available
     * abbreviation. It is called from fillWeather, from day-row clicks and from graph touches.
     */
    private void fillCurrently(DataPoint currentlyDaily, DataPoint currentlyHourly)
    {
        if (currentlyDaily != null && currentlyHourly != null)
        {
            // Both points are compared with equals against the last drawn pair. Repeated touches
            // on the same hour leave the views untouched, while a different day or hour redraws
            // every field.
            if (!currentlyDaily.equals(mLastCurrentlyDailyDataPoint) || !currentlyHourly.equals(mLastCurrentlyHourlyDataPoint))
            {
                String dateDay = null;
                String timeTime = null;
                String time = null;

                // Date and time both come from the hourly point and are joined with a space. If
                // that point has no time, the whole text falls back to the not-available
                // abbreviation.
                if (currentlyHourly.getTime() != null)
                    dateDay = Unit.formatTimeDay(this, currentlyHourly.getTime());

                if (currentlyHourly.getTime() != null)
                    timeTime = Unit.formatTimeOnlyTime(this, currentlyHourly.getTime(), false);

                if (dateDay != null && timeTime != null)
                    time = dateDay + " " + timeTime;

                float visibility = 0;

                // Visibility is converted from kilometers to meters once here and reused below.
                // formatDistance receives both the converted value and the meter value.
                if (currentlyHourly.getVisibility() != null)
                    visibility = Unit.kilometersToMeters(currentlyHourly.getVisibility().floatValue());

                String summary;

                if (currentlyHourly.getSummary() == null || currentlyHourly.getSummary().equals(""))
                    summary = getString(R.string.other_not_available_abbreviation);
                else
                    summary = currentlyHourly.getSummary();

                int iconID = getIconResId(currentlyHourly);

                String windSpeed;

                if (currentlyHourly.getWindSpeed() != null)
                    windSpeed = Unit.formatSpeed(Unit.convertMetersPerSecondToCurrentSpeedUnits(currentlyHourly.getWindSpeed().floatValue()), true, true);
                else
                    windSpeed = getString(R.string.other_not_available_abbreviation);

                float windBearing = 0;

                // The arrow image is turned by the bearing plus 180 degrees; for example, a
                // bearing of 90 rotates it to 270. With no bearing it stays at 0.
                if (currentlyHourly.getWindBearing() != null)
                    windBearing = currentlyHourly.getWindBearing().floatValue() + 180;

                String sunrise;

                if (currentlyDaily.getSunriseTime() != null)
                    sunrise = Unit.formatTimeOnlyTime(this, currentlyDaily.getSunriseTime(), false);
                else
                    sunrise = getString(R.string.other_not_available_abbreviation);

                String sunset;

                if (currentlyDaily.getSunsetTime() != null)
                    sunset = Unit.formatTimeOnlyTime(this, currentlyDaily.getSunsetTime(), false);
                else
                    sunset = getString(R.string.other_not_available_abbreviation);

                String timeResult;

                if (time != null)
                    timeResult = time;
                else
                    timeResult = getString(R.string.other_not_available_abbreviation);

                int moonIconId = getIconMoonResId(currentlyDaily);
                String precipitation;

                // Unlike the day rows, the current block shows the daily precipitation intensity
                // as it is, without multiplying it by 24.
                if (currentlyDaily.getPrecipIntensity() != null)
                    precipitation = Unit.formatPrecipitation(Unit.convertMillimetersToCurrentPrecipitationUnits(currentlyDaily.getPrecipIntensity().floatValue()), true, true);
                else
                    precipitation = getString(R.string.other_not_available_abbreviation);

                String temperature;

                if (currentlyHourly.getTemperature() != null)
                    temperature = Unit.formatTemperature(Unit.convertCelsiusToCurrentTemperatureUnits(currentlyHourly.getTemperature().floatValue()), true, false);
                else
                    temperature = getString(R.string.other_not_available_abbreviation);

                String apparentTemperature;

                if (currentlyHourly.getApparentTemperature() != null)
                    apparentTemperature = Unit.formatTemperature(Unit.convertCelsiusToCurrentTemperatureUnits(currentlyHourly.getApparentTemperature().floatValue()), true, false);
                else
                    apparentTemperature = getString(R.string.other_not_available_abbreviation);

                String clouds;

                // Cloud cover and humidity are scaled by 100 before percentage formatting, so 0.35
                // becomes 35.
                if (currentlyHourly.getCloudCover() != null)
                    clouds = Unit.formatPercentage(Unit.convertPercentToCurrentPercentageUnits(currentlyHourly.getCloudCover().floatValue() * 100), true, false);
                else
                    clouds = getString(R.string.other_not_available_abbreviation);

                String humidity;

                if (currentlyHourly.getHumidity() != null)
                    humidity = Unit.formatPercentage(Unit.convertPercentToCurrentPercentageUnits(currentlyHourly.getHumidity().floatValue() * 100), true, false);
                else
                    humidity = getString(R.string.other_not_available_abbreviation);

                String visibilityResult;

                if (currentlyHourly.getVisibility() != null)
                    visibilityResult = Unit.formatDistance(Unit.convertMetersToCurrentDistanceUnits(visibility), visibility, true, true);
                else
                    visibilityResult = getString(R.string.other_not_available_abbreviation);

                String pressure;

                if (currentlyHourly.getPressure() != null)
                    pressure = Unit.formatPressure(Unit.convertHectopascalsToCurrentPressureUnits(currentlyHourly.getPressure().floatValue()), true, true);
                else
                    pressure = getString(R.string.other_not_available_abbreviation);

                String uvIndex;

                // The UV index is printed with no decimals in the app's locale, so 4.6 shows as 5.
                if (currentlyHourly.getUvIndex() != null)
                    uvIndex = String.format(AppSettings.getInstance().getLocale(), "%.0f", currentlyHourly.getUvIndex().floatValue());
                else
                    uvIndex = getString(R.string.other_not_available_abbreviation);

                String dewPoint;

                if (currentlyHourly.getDewPoint() != null)
                    dewPoint = Unit.formatTemperature(Unit.convertCelsiusToCurrentTemperatureUnits(currentlyHourly.getDewPoint().floatValue()), true, false);
                else
                    dewPoint = getString(R.string.other_not_available_abbreviation);

                mTextViewSummary.setText(summary);
                mImageViewIcon.setImageResource(iconID);
                mImageViewWindBearing.setRotation(windBearing);
                mTextViewWindSpeed.setText(windSpeed);
                mTextViewSunrise.setText(sunrise);
                mTextViewSunset.setText(sunset);
                mTextViewTime.setText(timeResult);
                // Temperatures and the dew point pass through fixMinusZeroTemperature, so a value
                // that rounds to zero doesn't show a leading minus sign.
                mTextViewTemperature.setText(fixMinusZeroTemperature(temperature));
                mTextViewApparentTemperature.setText(fixMinusZeroTemperature(apparentTemperature));
                mImageViewMoon.setImageResource(moonIconId);
                mTextViewPrecipitation.setText(precipitation);
                mTextViewClouds.setText(clouds);
                mTextViewHumidity.setText(humidity);
                mTextViewVisibility.setText(visibilityResult);
                mTextViewPressure.setText(pressure);
                mTextViewUVIndex.setText(uvIndex);
                mTextViewDewPoint.setText(fixMinusZeroTemperature(dewPoint));

                // The pair is recorded only after every view has been set, so it is never marked
                // as drawn before its values appear.
                mLastCurrentlyDailyDataPoint = currentlyDaily;
                mLastCurrentlyHourlyDataPoint = currentlyHourly;
            }
        }
    }

    /**
     * Removes the minus sign from temperatures formatted as "-0".
     *
     * @param temperatureCurrent formatted current temperature
     * @return fixed formatted current temperature
     */
    private String fixMinusZeroTemperature(String temperatureCurrent)
    {
        // Only the first character is cut, so a string beginning with "-0" keeps everything after
        // the minus sign. The argument must not be null.
        if (temperatureCurrent.startsWith("-0"))
            temperatureCurrent = temperatureCurrent.substring(1);

        return temperatureCurrent;
    }

    /**
     * Looks up the point's icon text in ICON_MAP. A null icon, null text or unknown text all give
     * the cloudy drawable, so the result is always a drawable id.
     */
    private int getIconResId(DataPoint dataPoint)
    {
        Icon icon = dataPoint.getIcon();

        if (icon != null && icon.getText() != null && ICON_MAP.containsKey(icon.getText()))
            return ICON_MAP.get(icon.getText());
        else
            return R.drawable.weather_cloudy;
    }

    /**
     * The phase is scaled by the number of icons and rounded. With eight icons, 0.5 gives 4, the
     * 0_500 icon; 0.75 gives 6, the 0_750 icon.
     */
    private int getIconMoonResId(DataPoint dataPoint)
    {
        int idx = 0;

        if (dataPoint.getMoonPhase() != null)
            idx = Math.round(dataPoint.getMoonPhase().floatValue() * MOON_PHASE_ICON.size());

        // A phase that rounds past either end falls back to the first icon; for example, 0.95
        // gives 8 and then 0. A missing phase also gives the first icon.
        if (idx < 0 || idx >= MOON_PHASE_ICON.size())
            idx = 0;

        return MOON_PHASE_ICON.get(idx);
    }

    /**
     * Rebuilds the day list from scratch. Each row gets the hourly window starting at its day's
     * time and a chosen hour, and both are captured for its click handler. A click redraws the
     * current block and the graph for that day and moves the highlight to the row. The first row
     * starts highlighted because fillWeather has already drawn that day.
     */
    private void fillDaily(final ArrayList<DataPoint> dailyDataPoints, final ArrayList<DataPoint> allHourlyDataPoints)
    {
        mLinearLayoutList.removeAllViews();

        DataPoint chosenHourlyDataPoint;
        ArrayList<DataPoint> hourlyDataPoints;

        // The loop stops one short of the end, so the last daily point gets no row; for example,
        // eight daily points give seven rows.
        for (int idx = 0; idx < dailyDataPoints.size() - 1; idx++)
        {
            final DataPoint dailyDataPoint = dailyDataPoints.get(idx);

            hourlyDataPoints = new ArrayList<>();

            chosenHourlyDataPoint = null;

            for (int jdx = 0; jdx < allHourlyDataPoints.size(); jdx++)
            {
                DataPoint hourlyDataPoint = allHourlyDataPoints.get(jdx);

                // Hourly points before the day's start time are skipped. From that time on, up to
                // 25 points are collected in order.
                if (dailyDataPoint.getTime().compareTo(hourlyDataPoint.getTime()) <= 0)
                {
                    // The chosen hour starts as the first collected point and is replaced by the
                    // thirteenth when one arrives. For example, a day starting at 00:00 with
                    // hourly data chooses 12:00. With fewer than thirteen points it stays the
                    // first one.
                    if (chosenHourlyDataPoint == null || hourlyDataPoints.size() == 12)
                        chosenHourlyDataPoint = hourlyDataPoint;
                }
                else
                    continue;

                if (hourlyDataPoints.size() >= 25)
                    break;

                hourlyDataPoints.add(hourlyDataPoint);
            }

            // Final copies let the click handler capture this row's values; the loop variables are
            // reassigned on the next pass.
            final DataPoint finalChosenHourlyDataPoint = chosenHourlyDataPoint;
            final ArrayList<DataPoint> finalHourlyDataPoints = hourlyDataPoints;

            LinearLayout layoutWeatherDaily = (LinearLayout) getLayoutInflater().inflate(R.layout.layout_weather_daily, null);

            TextView textViewDate = layoutWeatherDaily.findViewById(R.id.textViewDate);
            ImageView imageViewIcon = layoutWeatherDaily.findViewById(R.id.imageViewIcon);
            TextView textViewMinTemperatureValue = layoutWeatherDaily.findViewById(R.id.textViewMinTemperatureValue);
            TextView textViewMaxTemperatureValue = layoutWeatherDaily.findViewById(R.id.textViewMaxTemperatureValue);
            TextView textViewPrecipitationValue = layoutWeatherDaily.findViewById(R.id.textViewPrecipitationValue);
            ImageView imageViewMoonValue = layoutWeatherDaily.findViewById(R.id.imageViewMoonValue);
            TextView textViewCloudsValue = layoutWeatherDaily.findViewById(R.id.textViewCloudsValue);
            TextView textViewHumidityValue = layoutWeatherDaily.findViewById(R.id.textViewHumidityValue);

            String dailyDate;

            if (dailyDataPoint.getTime() != null)
                dailyDate = Unit.formatTimeDay(this, dailyDataPoint.getTime());
            else
                dailyDate = getString(R.string.other_not_available_abbreviation);

            int dailyIconID = getIconResId(dailyDataPoint);

            String dailyMinTemperatureValue;

            if (dailyDataPoint.getTemperatureMin() != null)
                dailyMinTemperatureValue = Unit.formatTemperature(Unit.convertCelsiusToCurrentTemperatureUnits(dailyDataPoint.getTemperatureMin().floatValue()), true, false);
            else
                dailyMinTemperatureValue = getString(R.string.other_not_available_abbreviation);

            String dailyMaxTemperatureValue;

            if (dailyDataPoint.getTemperatureMax() != null)
                dailyMaxTemperatureValue = Unit.formatTemperature(Unit.convertCelsiusToCurrentTemperatureUnits(dailyDataPoint.getTemperatureMax().floatValue()), true, false);
            else
                dailyMaxTemperatureValue = getString(R.string.other_not_available_abbreviation);

            String dailyPrecipitationValue;

            // Hourly intensity times 24 hours
            if (dailyDataPoint.getPrecipIntensity() != null)
                dailyPrecipitationValue = Unit.formatPrecipitation(Unit.convertMillimetersToCurrentPrecipitationUnits(dailyDataPoint.getPrecipIntensity().floatValue() * 24.0F), true, true);
            else
                dailyPrecipitationValue = getString(R.string.other_not_available_abbreviation);

            int dailyIconMoonValueID = getIconMoonResId(dailyDataPoint);

            String dailyCloudsValue;

            if (dailyDataPoint.getCloudCover() != null)
                dailyCloudsValue = Unit.formatPercentage(Unit.convertPercentToCurrentPercentageUnits(dailyDataPoint.getCloudCover().floatValue() * 100), true, false);
            else
                dailyCloudsValue = getString(R.string.other_not_available_abbreviation);

            String dailyHumidityValue;

            if (dailyDataPoint.getHumidity() != null)
                dailyHumidityValue = Unit.formatPercentage(Unit.convertPercentToCurrentPercentageUnits(dailyDataPoint.getHumidity().floatValue() * 100), true, false);
            else
                dailyHumidityValue = getString(R.string.other_not_available_abbreviation);

            textViewDate.setText(dailyDate);
            imageViewIcon.setImageResource(dailyIconID);
            textViewMinTemperatureValue.setText(fixMinusZeroTemperature(dailyMinTemperatureValue));
            textViewMaxTemperatureValue.setText(fixMinusZeroTemperature(dailyMaxTemperatureValue));
            textViewPrecipitationValue.setText(dailyPrecipitationValue);
            imageViewMoonValue.setImageResource(dailyIconMoonValueID);
            textViewCloudsValue.setText(dailyCloudsValue);
            textViewHumidityValue.setText(dailyHumidityValue);

            // Only the first row is highlighted when the list is built, matching the day that
            // fillWeather drew in the current block.
            int colorSelected = Color.TRANSPARENT;

            if (idx == 0)
                colorSelected = AppSettings.getInstance().getColor(R.attr.weather_daily_highlight);

            layoutWeatherDaily.setBackgroundColor(colorSelected);
            layoutWeatherDaily.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // The times are recomputed when the row is clicked, so today's row picks the
                    // latest past hour even after the clock has moved on since the list was built.
                    Date currentTime = new Date();
                    Date today = Unit.removeTime(new Date());

                    DataPoint hourlyDataPoint = finalChosenHourlyDataPoint;

                    // For today's row, the latest hour at or before now replaces the chosen hour,
                    // so the block shows the present rather than midday; other days keep their
                    // chosen hour. The match needs the day's time to equal the millisecond value
                    // returned by Unit.removeTime.
                    if (dailyDataPoint.getTime() != null && dailyDataPoint.getTime().equals(today))
                    {
                        for (int jdx = allHourlyDataPoints.size() - 1; jdx >= 0; jdx--)
                        {
                            DataPoint candidate = allHourlyDataPoints.get(jdx);

                            if (currentTime.compareTo(candidate.getTime()) >= 0)
                            {
                                hourlyDataPoint = candidate;
                                break;
                            }
                        }
                    }

                    fillCurrently(dailyDataPoint, hourlyDataPoint);
                    fillGraph(dailyDataPoint, hourlyDataPoint, finalHourlyDataPoints);

                    // Every child, dividers included, is reset to transparent before the clicked
                    // row is highlighted, so exactly one row stays marked.
                    for (int kdx = 0; kdx < mLinearLayoutList.getChildCount(); kdx++)
                    {
                        mLinearLayoutList.getChildAt(kdx).setBackgroundColor(Color.TRANSPARENT);
                    }

                    layoutWeatherDaily.setBackgroundColor(AppSettings.getInstance().getColor(R.attr.weather_daily_highlight));

                    // Scrolls the weather view back to its top once the current block and graph
                    // have been updated.
                    mLockableScrollViewWeather.fullScroll(ScrollView.FOCUS_UP);
                }
            });

            mLinearLayoutList.addView(layoutWeatherDaily);

            // A divider follows every row except the last; for example, seven rows get six
            // dividers.
            if (idx < dailyDataPoints.size() - 2)
            {
                mLinearLayoutList.addView(getLayoutInflater().inflate(R.layout.layout_weather_daily_divider, null));
            }
        }
    }

    /**
     * Draws the hourly temperature curve for one day's window and places the selection marker on
     * chosenHourlyDataPoint. Points with a null time or temperature are left out of the curve but
     * still count in the every-fourth x-axis label test. After setting the data, it installs a
     * touch listener and posts one call to onTouchGraph for the chosen point.
     */
    private void fillGraph(final DataPoint dailyDataPoint, final DataPoint chosenHourlyDataPoint, final ArrayList<DataPoint> hourlyDataPoints)
    {
        if (hourlyDataPoints.size() > 0)
        {
            final LineChartData lineData;
            final List<PointValue> pointValues;
            final List<AxisValue> axisXValues;
            final List<AxisValue> axisYValues;

            final List<Line> lines = new ArrayList<>();
            float tempMax = -Float.MAX_VALUE;
            float tempMin = Float.MAX_VALUE;
            float tempDelta;

            // All x values are measured from the first point's time, so that point sits at x = 0.
            // The time formatter gets the same base to turn x back into clock time.
            final long firstMeasureTimeMs = hourlyDataPoints.get(0).getTime().getTime();
            long measureTimeMs;
            float x, y;
            Line line;

            pointValues = new ArrayList<>();
            axisXValues = new ArrayList<>();
            axisYValues = new ArrayList<>();

            int selectedPoint = 0;

            for (int idx = 0; idx < hourlyDataPoints.size(); idx++)
            {
                DataPoint hourlyDataPoint = hourlyDataPoints.get(idx);

                if (hourlyDataPoint.getTime() != null && hourlyDataPoint.getTemperature() != null)
                {
                    measureTimeMs = hourlyDataPoint.getTime().getTime();

                    // Seconds since the first data point
                    x = (measureTimeMs - firstMeasureTimeMs) / 1000.0F;
                    y = Unit.convertCelsiusToCurrentTemperatureUnits(hourlyDataPoint.getTemperature().floatValue());

                    // For example, a point two hours after the first one is stored at x = 7200.
                    pointValues.add(new PointValue(x, y));

                    // Labels go on every fourth index of the input list, which with hourly data
                    // means 0, 4, 8 hours and so on. The index also counts points that were
                    // skipped for missing data.
                    if (idx % 4 == 0)
                    {
                        axisXValues.add(new AxisValue(x));
                    }

                    if (y < tempMin)
                        tempMin = y;

                    if (y > tempMax)
                        tempMax = y;

                    // The marker starts at the curve point whose time equals the chosen hour. If
                    // none matches, it stays on the first point.
                    if (hourlyDataPoint.getTime().equals(chosenHourlyDataPoint.getTime()))
                        selectedPoint = pointValues.size() - 1;
                }
            }

            // The y axis shows three fixed labels: the minimum, the midpoint and the maximum, for
            // example 10, 15 and 20.
            axisYValues.add(new AxisValue(tempMin));
            axisYValues.add(new AxisValue((tempMin + tempMax) / 2));
            axisYValues.add(new AxisValue(tempMax));

            tempDelta = tempMax - tempMin;

            final int finalSelectedPoint = selectedPoint;

            line = new Line(pointValues);
            line.setColor(AppSettings.getInstance().getColor(R.attr.graph_curve_temperature));
            line.setHasPoints(false);
            line.setFilled(true);
            line.setCubic(true);
            line.setAreaTransparency(20);
            line.setStrokeWidth(1);

            lines.add(line);

            lineData = new LineChartData(lines);

            // The bottom axis turns x seconds back into clock time from firstMeasureTimeMs. The
            // left axis prints one decimal and appends the current short temperature unit after a
            // space.
            Graph.TimeOnlyAxisValueFormatter timeAxisFormatter = new Graph.TimeOnlyAxisValueFormatter(this, firstMeasureTimeMs, false);

            SimpleAxisValueFormatter temperatureAxisFormatter = new SimpleAxisValueFormatter(1);
            temperatureAxisFormatter.setAppendedText((" " + Unit.getInstance().getCurrentTemperatureUnitsShort()).toCharArray());

            Axis axisXTop = new Axis();
            axisXTop.setHasLines(true);
            axisXTop.setLineColor(AppSettings.getInstance().getColor(R.attr.graph_bottom_axis_line));
            axisXTop.setTextColor(AppSettings.getInstance().getColor(R.attr.graph_bottom_axis_text));
            axisXTop.setValues(null);
            lineData.setAxisXTop(axisXTop);

            Axis axisXBottom = new Axis();
            axisXBottom.setHasLines(true);
            axisXBottom.setMaxLabelChars(4);
            axisXBottom.setLineColor(AppSettings.getInstance().getColor(R.attr.graph_bottom_axis_line));
            axisXBottom.setTextColor(AppSettings.getInstance().getColor(R.attr.graph_bottom_axis_text));
            axisXBottom.setFormatter(timeAxisFormatter);
            axisXBottom.setValues(axisXValues);
            lineData.setAxisXBottom(axisXBottom);

            Axis axisYLeft = new Axis();
            axisYLeft.setHasLines(true);
            axisYLeft.setMaxLabelChars(4);
            axisYLeft.setTextColor(Util.color2lighterColor(AppSettings.getInstance().getColor(R.attr.graph_curve_temperature)));
            axisYLeft.setFormatter(temperatureAxisFormatter);
            axisYLeft.setHasSeparationLine(false);
            axisYLeft.setInside(true);
            axisYLeft.setValues(axisYValues);
            lineData.setAxisYLeft(axisYLeft);

            if (AppSettings.getInstance().mHour24Format)
            {
                int paddingX = Util.dpToPx(Util.getDisplayMetrics(this), 12);
                mGraph.setPadding(paddingX, 0, paddingX, 0);
            }
            else
            {
                int paddingX = Util.dpToPx(Util.getDisplayMetrics(this), 25);
                mGraph.setPadding(paddingX, 0, paddingX, 0);
            }

            // Zoom is off, so users can't change the viewport that is set just below.
            mGraph.setZoomEnabled(false);
            mGraph.setLineChartData(lineData);

            // The visible range is padded by a fifth of the temperature span above and below. For
            // example, a minimum of 10 and a maximum of 20 give a visible range from 8 to 22.
            Viewport currentViewport = mGraph.getCurrentViewport();
            currentViewport.top = tempMax + (tempDelta / 5);
            mGraph.getCurrentViewport().bottom = tempMin - (tempDelta / 5);

            // While a finger is down on the graph, the outer scroll view is locked so dragging the
            // marker doesn't scroll the page. Down and move events update the selection, and every
            // event is consumed.
            mGraph.setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent)
                {
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
                    {
                        mLockableScrollViewWeather.setScrollingEnabled(false);
                    }
                    else if (motionEvent.getAction() == MotionEvent.ACTION_UP)
                    {
                        mLockableScrollViewWeather.setScrollingEnabled(true);
                    }

                    if (motionEvent.getAction() == MotionEvent.ACTION_MOVE || motionEvent.getAction() == MotionEvent.ACTION_DOWN)
                        onTouchGraph(motionEvent.getX() - view.getLeft(), dailyDataPoint, hourlyDataPoints);

                    return true;
                }
            });

            // Posted instead of run directly, so it happens after fillGraph returns. It converts
            // the selected point's chart x to pixels and reuses onTouchGraph to place the marker
            // and the labels.
            Handler handler = new Handler();
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Hours without a temperature give no curve point; with none there is nothing
                    // to select.
                    if (pointValues.isEmpty())
                        return;

                    PointValue pointValue = pointValues.get(finalSelectedPoint);

                    float touchX = mGraph.getChartComputator().computeRawX(pointValue.getX());

                    onTouchGraph(touchX, dailyDataPoint, hourlyDataPoints);
                }
            });
        }
    }

    /**
     * Maps a horizontal pixel position to a spot on the curve by linear interpolation between the
     * two neighbouring points. It moves the marker and both value labels there, then shows the
     * hourly point at or before that time in the current block. Positions left of the content area
     * or right of the last point change nothing.
     */
    private void onTouchGraph(final float touchX, final DataPoint dailyDataPoint, final ArrayList<DataPoint> hourlyDataPoints)
    {

        LineChartData lineChartData = (LineChartData) mGraph.getChartData();

        if (lineChartData.getLines().size() > 0)
        {
            Line temperatureLine = lineChartData.getLines().get(0);
            // This base time must match the one fillGraph used; it does as long as the same hourly
            // list is passed in.
            long firstMeasureTimeMs = hourlyDataPoints.get(0).getTime().getTime();

            List<PointValue> pointValues = temperatureLine.getValues();

            Axis bottomXAxis = lineChartData.getAxisXBottom();
            Axis leftYAxis = lineChartData.getAxisYLeft();

            SimpleAxisValueFormatter axisXFormatter = (SimpleAxisValueFormatter) bottomXAxis.getFormatter();
            SimpleAxisValueFormatter axisYFormatter = (SimpleAxisValueFormatter) leftYAxis.getFormatter();

            ChartComputator chartComputator = mGraph.getChartComputator();
            Rect rectContent = chartComputator.getContentRectMinusAllMargins();

            // Touches left of the content rectangle are ignored and leave the marker where it was.
            if (touchX > rectContent.left)
            {
                int idxCurrent, idxPrevious;
                PointValue current, previous;
                float xCurrent;
                float xPrevious;
                float delta;
                float motionEventXRatio;
                long candidateDateTimeMs;
                float yPrevious;
                float yCurrent;
                float chartXPrevious, chartYPrevious, chartXCurrent, chartYCurrent;

                // Starting at index 1 guarantees a previous point. The first point whose pixel x
                // lies right of the touch ends the search.
                for (idxCurrent = 1; idxCurrent < pointValues.size(); idxCurrent++)
                {
                    current = pointValues.get(idxCurrent);

                    xCurrent = chartComputator.computeRawX(current.getX());

                    if (xCurrent > touchX)
                    {
                        idxPrevious = idxCurrent - 1;
                        previous = pointValues.get(idxPrevious);

                        xPrevious = chartComputator.computeRawX(previous.getX());

                        // This is the touch's ratio between the two pixel positions. For example,
                        // the previous point at 100 px, the current one at 140 px and the touch at
                        // 110 px give 0.25. The same ratio then interpolates both the chart values
                        // and the pixels.
                        delta = xCurrent - xPrevious;
                        motionEventXRatio = (touchX - xPrevious) / delta;

                        chartXPrevious = previous.getX();
                        chartYPrevious = previous.getY();
                        chartXCurrent = current.getX();
                        chartYCurrent = current.getY();

                        // Interpolate between the previous and the current point
                        chartXPrevious = chartXPrevious + (chartXCurrent - chartXPrevious) * motionEventXRatio;

                        // Now xPrevious holds the interpolated pixel x and chartXPrevious the
                        // interpolated chart x in seconds. The same pairing is built for y below:
                        // the pixels place the views and the chart values feed the label text.
                        xPrevious = xPrevious + (xCurrent - xPrevious) * motionEventXRatio;

                        yPrevious = chartComputator.computeRawY(previous.getY());
                        yCurrent = chartComputator.computeRawY(current.getY());

                        yPrevious = yPrevious + (yCurrent - yPrevious) * motionEventXRatio;

                        chartYPrevious = chartYPrevious + (chartYCurrent - chartYPrevious) * motionEventXRatio;

                        DisplayMetrics displayMetrics = Util.getDisplayMetrics(this);
                        // The marker is placed 3 dp up and to the left of the interpolated pixel.
                        // 6 dp is the gap kept between a label and the point.
                        int dpMarkerOffset = Util.dpToPx(displayMetrics, 3);
                        int dpLabelYMargin = Util.dpToPx(displayMetrics, 6);

                        Point size = Util.getDisplaySize(this);
                        // These specs let the labels be measured right after setText, before the
                        // next layout pass, so their sizes are known for the placement below. The
                        // width is capped at the display width.
                        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(size.x, View.MeasureSpec.AT_MOST);
                        int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

                        RelativeLayout.LayoutParams relativeLayoutGraphSelectionParams = (RelativeLayout.LayoutParams) mRelativeLayoutGraphSelection.getLayoutParams();
                        // The bottom margin is the space below the chart content, the same value
                        // both labels use.
                        relativeLayoutGraphSelectionParams.setMargins(
                                (int) xPrevious - dpMarkerOffset,
                                (int) yPrevious - dpMarkerOffset,
                                0,
                                mGraph.getHeight() - rectContent.bottom
                        );
                        mRelativeLayoutGraphSelection.setLayoutParams(relativeLayoutGraphSelectionParams);

                        // Labels
                        char[] labelCharsX = new char[bottomXAxis.getMaxLabelChars() + 10];
                        // The buffers hold the axis maxLabelChars plus 10, which is 14 characters
                        // for each since both axes set 4. The x label is formatted with no
                        // decimals and the y label with one.
                        axisXFormatter.formatValueForAutoGeneratedAxis(labelCharsX, chartXPrevious, 0);
                        mTextViewGraphLabelX.setText(String.valueOf(labelCharsX));
                        mTextViewGraphLabelX.measure(widthMeasureSpec, heightMeasureSpec);

                        char[] labelCharsY = new char[leftYAxis.getMaxLabelChars() + 10];
                        axisYFormatter.formatValueForAutoGeneratedAxis(labelCharsY, chartYPrevious, 1);
                        mTextViewGraphLabelY.setText(String.valueOf(labelCharsY));
                        mTextViewGraphLabelY.measure(widthMeasureSpec, heightMeasureSpec);

                        // positionLeft is true when the point lies within a label's width plus the
                        // 6 dp gap of the graph's left edge, for example 40 px from the edge with
                        // an 80 px label. In that case each label's margin is shifted by that
                        // label's own width instead of just the gap, which moves it to the other
                        // side of the point.
                        boolean positionLeft = xPrevious <= mTextViewGraphLabelX.getMeasuredWidth() + dpLabelYMargin || xPrevious <= mTextViewGraphLabelY.getMeasuredWidth() + dpLabelYMargin;

                        int marginRight = mGraph.getWidth() - (int) xPrevious;

                        if (positionLeft)
                            marginRight -= mTextViewGraphLabelX.getMeasuredWidth() + dpLabelYMargin;
                        else
                            marginRight += dpLabelYMargin;

                        RelativeLayout.LayoutParams relativeLayoutTextViewGraphLabelXParams = (RelativeLayout.LayoutParams) mTextViewGraphLabelX.getLayoutParams();
                        relativeLayoutTextViewGraphLabelXParams.setMargins(
                                0,
                                0,
                                marginRight,
                                mGraph.getHeight() - rectContent.bottom
                        );
                        mTextViewGraphLabelX.setLayoutParams(relativeLayoutTextViewGraphLabelXParams);

                        int marginLeft;

                        // The y label mirrors the x label: in the positionLeft case its margin is
                        // reduced by its measured width plus the gap; otherwise it is offset by
                        // the gap alone.
                        if (positionLeft)
                            marginLeft = mGraph.getWidth() - (int) xPrevious - mTextViewGraphLabelY.getMeasuredWidth() - dpLabelYMargin;
                        else
                            marginLeft = mGraph.getWidth() - (int) xPrevious + dpLabelYMargin;

                        RelativeLayout.LayoutParams relativeLayoutTextViewGraphLabelYParams = (RelativeLayout.LayoutParams) mTextViewGraphLabelY.getLayoutParams();
                        // The y label's top margin centres it on the point's height. It is then
                        // clamped between 0 and the content bottom minus the heights of both
                        // labels, so it stays within the content area above the x label.
                        relativeLayoutTextViewGraphLabelYParams.setMargins(
                                0,
                                Math.min(
                                        Math.max(
                                                0,
                                                (int) yPrevious - mTextViewGraphLabelY.getMeasuredHeight() / 2
                                        ),
                                        rectContent.bottom - mTextViewGraphLabelX.getMeasuredHeight() - mTextViewGraphLabelY.getMeasuredHeight()
                                ),
                                marginLeft,
                                mGraph.getHeight() - rectContent.bottom
                        );
                        mTextViewGraphLabelY.setLayoutParams(relativeLayoutTextViewGraphLabelYParams);

                        // The marker and both labels are revealed together the first time. The
                        // check keys only on the marker's visibility.
                        if (mRelativeLayoutGraphSelection.getVisibility() != View.VISIBLE)
                        {
                            mTextViewGraphLabelX.setVisibility(View.VISIBLE);
                            mTextViewGraphLabelY.setVisibility(View.VISIBLE);
                            mRelativeLayoutGraphSelection.setVisibility(View.VISIBLE);
                        }

                        // Maps the interpolated x back to epoch milliseconds. For example, points
                        // at x = 3600 and 7200 with a ratio of 0.25 give 4500 s, which is the
                        // first time plus 4,500,000 ms. The loop below then picks the latest
                        // hourly point at or before that time, which with hourly data is the one
                        // at 3600 s.
                        candidateDateTimeMs = firstMeasureTimeMs + (long) (((previous.getX() + (current.getX() - previous.getX()) * motionEventXRatio)) * 1000.0F);

                        for (int idx = hourlyDataPoints.size() - 1; idx >= 0; idx--)
                        {
                            DataPoint hourlyDataPoint = hourlyDataPoints.get(idx);

                            if (candidateDateTimeMs >= hourlyDataPoint.getTime().getTime())
                            {
                                fillCurrently(dailyDataPoint, hourlyDataPoint);
                                break;
                            }
                        }

                        // Only the first bracketing pair is used; this break ends the search.
                        break;
                    }
                }
            }
        }
    }

    /**
     * Finds a location and fetches a forecast for it, and calls onForecastCallback only on full
     * success. The location comes from the last known fix, else the cached forecast's coordinates,
     * else a fresh one-shot request. Without the fine-location permission it asks for it and calls
     * itself again once it is granted. Each failure shows a dialog with its own error code and
     * switches to NO_DATA only if nothing is being shown.
     */
    private void getForecast(final ForecastResult cachedForecastResult, final SimpleCallbackParam<ForecastResult> onForecastCallback)
    {
        if (mForecastClient != null)
        {
            // Every location path below needs this permission; without it, the request branch at
            // the end runs instead.
            if (RequestPermissionsWrapper.checkPermission(this, Manifest.permission.ACCESS_FINE_LOCATION))
            {
                final SimpleCallbackParam<LatLng> simpleCallbackForecast = new SimpleCallbackParam<LatLng>()
                {
                    @Override
                    public void call(LatLng location)
                    {
                        // Round coordinates to two decimal places
                        final double latitude = Math.round(location.latitude * 100) / 100.0;
                        // Longitude is rounded the same way; for example, 16.37389 becomes
                        // 1637.389, rounds to 1637 and ends as 16.37. The rounded pair is used for
                        // the geocoder and for both forecast calls.
                        final double longitude = Math.round(location.longitude * 100) / 100.0;

                        // Today's midnight is sent in epoch seconds as the time of the first
                        // forecast call.
                        final Date dateToday = Unit.removeTime(new Date());

                        Locale locale = AppSettings.getInstance().getLocale();

                        StringBuilder strBuilder = new StringBuilder();
                        // The forecast language is the locale's language code. "-tw" is added only
                        // for language zh with country TW, which gives "zh-tw".
                        strBuilder.append(locale.getLanguage());

                        if (locale.getLanguage().toLowerCase(AppSettings.LOCALE).equals("zh") && locale.getCountry().toLowerCase(AppSettings.LOCALE).equals("tw"))
                            strBuilder.append("-tw");

                        final Language language = Language.languageFromString(strBuilder.toString());
                        // Units are always requested as SI; conversion to the user's units happens
                        // only when values are drawn.
                        final android.zetterstrom.com.forecast.models.Unit unit = android.zetterstrom.com.forecast.models.Unit.SI;

                        try
                        {
                            Pelias pelias = new Pelias();

                            // Reverse geocoding asks for one result from the locality and county
                            // layers. The forecast calls start from any response, even an
                            // unsuccessful one; the response body is checked later.
                            pelias.reverse(latitude, longitude, "locality,county", 1, new retrofit2.Callback<Result>()
                            {
                                @Override
                                public void onFailure(Call<Result> call, Throwable ex)
                                {
                                    // When no data is showing, a failed lookup shows the
                                    // not-connected dialog only if the device has no connection,
                                    // and it always drops to NO_DATA.
                                    if (getWeatherVisibility() != WeatherVisibility.SHOWING)
                                    {
                                        if (!Connectivity.isConnected(WeatherActivity.this))
                                        {
                                            if (!isFinishing() && !isDestroyed())
                                                Dialog.showOkDialog(WeatherActivity.this, R.string.dialog_not_connected_to_internet);
                                        }

                                        setWeatherVisibility(WeatherVisibility.NO_DATA);
                                    }
                                }

                                @Override
                                public void onResponse(Call<Result> call, final Response<Result> reverseResponse)
                                {
                                    // The first forecast call asks for today's midnight. Its
                                    // hourly points are used to fill in the start of the day.
                                    mForecastClient.getForecast(latitude, longitude, (int) (dateToday.getTime() / 1000L), language, unit, null, true, new Callback<Forecast>()
                                    {
                                        @Override
                                        public void onFailure(Call<Forecast> call, Throwable ex)
                                        {
                                            // The failure handling runs on the UI thread because
                                            // it changes views and may open a dialog.
                                            runOnUiThread(new Runnable()
                                            {
                                                @Override
                                                public void run()
                                                {
                                                    if (getWeatherVisibility() != WeatherVisibility.SHOWING)
                                                    {
                                                        if (!Connectivity.isConnected(WeatherActivity.this))
                                                        {
                                                            if (!isFinishing() && !isDestroyed())
                                                                Dialog.showOkDialog(WeatherActivity.this, R.string.dialog_not_connected_to_internet);
                                                        }

                                                        setWeatherVisibility(WeatherVisibility.NO_DATA);
                                                    }
                                                }
                                            });
                                        }

                                        @Override
                                        public void onResponse(Call<Forecast> call, Response<Forecast> todayForecastResponse)
                                        {
                                            // The second call runs only if the first returned
                                            // successfully and the geocoder produced a body;
                                            // otherwise error 1004 is shown. A successful response
                                            // with a null forecast ends here with no dialog and no
                                            // state change.
                                            if (todayForecastResponse.isSuccessful() && reverseResponse.body() != null)
                                            {
                                                final Forecast forecastToday = todayForecastResponse.body();
                                                if (forecastToday != null)
                                                {
                                                    // The second call passes a null time. Its hourly
                                                    // points form the main list, and today's points are
                                                    // merged in front of it.
                                                    mForecastClient.getForecast(latitude, longitude, null, language, unit, null, true, new Callback<Forecast>()
                                                    {
                                                        @Override
                                                        public void onFailure(Call<Forecast> call, Throwable ex)
                                                        {
                                                            runOnUiThread(new Runnable()
                                                            {
                                                                @Override
                                                                public void run()
                                                                {
                                                                    if (getWeatherVisibility() != WeatherVisibility.SHOWING)
                                                                    {
                                                                        if (!Connectivity.isConnected(WeatherActivity.this))
                                                                        {
                                                                            if (!isFinishing() && !isDestroyed())
                                                                                Dialog.showOkDialog(WeatherActivity.this, R.string.dialog_not_connected_to_internet);
                                                                        }

                                                                        setWeatherVisibility(WeatherVisibility.NO_DATA);
                                                                    }
                                                                }
                                                            });
                                                        }

                                                        @Override
                                                        public void onResponse(Call<Forecast> call,
                                                                               Response<Forecast> forecastResponse)
                                                        {
                                                            if (forecastResponse.isSuccessful())
                                                            {
                                                                final Forecast forecast = forecastResponse.body();

                                                                ArrayList<DataPoint> hourlyDataPoints = null;

                                                                if (forecast.getHourly() != null && forecast.getHourly().getDataPoints() != null)
                                                                {
                                                                    hourlyDataPoints = forecast.getHourly().getDataPoints();

                                                                    // Error 1001 is shown when today's forecast has no
                                                                    // hourly points, and 1002 below when the main
                                                                    // forecast has none. Both paths return without
                                                                    // calling back.
                                                                    if (!(forecastToday.getHourly() != null && forecastToday.getHourly().getDataPoints() != null))
                                                                    {
                                                                        if (getWeatherVisibility() != WeatherVisibility.SHOWING)
                                                                        {
                                                                            if (!isFinishing() && !isDestroyed())
                                                                                Dialog.showOkDialog(WeatherActivity.this, String.format(getString(R.string.dialog_weather_error), 1001));

                                                                            setWeatherVisibility(WeatherVisibility.NO_DATA);
                                                                        }
                                                                        return;
                                                                    }

                                                                    // Add data points for today
                                                                    // It may not be in 'forecast'
                                                                    ArrayList<DataPoint> dataPointsToFill = new ArrayList<>();
                                                                    // Today's points are taken in order until the first
                                                                    // one whose time already exists in the main list;
                                                                    // the collected points then go in front. For
                                                                    // example, today 00:00 to 23:00 and a main list
                                                                    // starting at 14:00 add 00:00 to 13:00. If today's
                                                                    // first point is already present, nothing is added.
                                                                    boolean found;

                                                                    for (DataPoint dataPointToday : forecastToday.getHourly().getDataPoints())
                                                                    {
                                                                        found = false;
                                                                        for (DataPoint dataPoint : hourlyDataPoints)
                                                                        {
                                                                            if (dataPoint.getTime().equals(dataPointToday.getTime()))
                                                                                found = true;
                                                                        }
                                                                        if (found)
                                                                            break;
                                                                        dataPointsToFill.add(dataPointToday);
                                                                    }
                                                                    if (dataPointsToFill.size() > 0)
                                                                        hourlyDataPoints.addAll(0, dataPointsToFill);
                                                                }
                                                                else
                                                                {
                                                                    if (getWeatherVisibility() != WeatherVisibility.SHOWING)
                                                                    {
                                                                        if (!isFinishing() && !isDestroyed())
                                                                            Dialog.showOkDialog(WeatherActivity.this, String.format(getString(R.string.dialog_weather_error), 1002));

                                                                        setWeatherVisibility(WeatherVisibility.NO_DATA);
                                                                    }
                                                                    return;
                                                                }

                                                                // Place name from the reverse geocoding result
                                                                Result placeResult = reverseResponse.body();
                                                                String placeName;

                                                                // The place name is the name of the first geocoder
                                                                // feature, or the unknown string when there are no
                                                                // features.
                                                                List<Feature> places = placeResult.getFeatures();

                                                                if (places.size() > 0)
                                                                    placeName = places.get(0).properties.name;
                                                                else
                                                                    placeName = getString(R.string.other_unknown);

                                                                // Only this path calls onForecastCallback; every
                                                                // failure path above either returns or ends without
                                                                // it.
                                                                onForecastCallback.call(new ForecastResult(placeName, forecast));
                                                            }
                                                            else
                                                            {
                                                                // A failed main forecast response gives error 1003.
                                                                if (getWeatherVisibility() != WeatherVisibility.SHOWING)
                                                                {
                                                                    if (!isFinishing() && !isDestroyed())
                                                                        Dialog.showOkDialog(WeatherActivity.this, String.format(getString(R.string.dialog_weather_error), 1003));

                                                                    setWeatherVisibility(WeatherVisibility.NO_DATA);
                                                                }
                                                            }
                                                        }
                                                    });
                                                }
                                            }
                                            else
                                            {
                                                if (getWeatherVisibility() != WeatherVisibility.SHOWING)
                                                {
                                                    if (!isFinishing() && !isDestroyed())
                                                        Dialog.showOkDialog(WeatherActivity.this, String.format(getString(R.string.dialog_weather_error), 1004));

                                                    setWeatherVisibility(WeatherVisibility.NO_DATA);
                                                }
                                            }
                                        }
                                    });
                                }
                            });
                        }
                        catch (Exception ex)
                        {
                            // Any exception while setting up the geocoder request gives error
                            // 1005. Unlike the other paths, its dialog appears even while data is
                            // showing; only the switch to NO_DATA depends on the state.
                            runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    if (!isFinishing() && !isDestroyed())
                                        Dialog.showOkDialog(WeatherActivity.this, String.format(getString(R.string.dialog_weather_error), 1005));

                                    if (getWeatherVisibility() != WeatherVisibility.SHOWING)
                                        setWeatherVisibility(WeatherVisibility.NO_DATA);
                                }
                            });
                        }
                    }
                };

                // Starts a one-shot high-accuracy location request unless one is already pending.
                // If the GPS provider is off, it shows the enable-location dialog instead and
                // drops to NO_DATA when nothing is showing.
                final SimpleCallback simpleCallbackRequestLocation = new SimpleCallback()
                {
                    @Override
                    public void call()
                    {
                        if (mLocationCallback == null)
                        {
                            if (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
                            {
                                // The request asks for updates every 500 ms, at most 500 ms late
                                // and only after 10 m of movement, and waits for an accurate fix.
                                // Only the first result is used.
                                LocationRequest locationRequest = new LocationRequest.Builder(LocationRequest.PRIORITY_HIGH_ACCURACY, 500)
                                        .setWaitForAccurateLocation(true)
                                        .setMinUpdateIntervalMillis(500)
                                        .setMaxUpdateDelayMillis(500)
                                        .setMinUpdateDistanceMeters(10)
                                        .build();

                                mLocationCallback = new LocationCallback()
                                {
                                    @Override
                                    public void onLocationAvailability(@NonNull LocationAvailability availability)
                                    {
                                        // The dialog appears only when the GPS provider is off and
                                        // the fused provider also reports no location.
                                        if (!mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !availability.isLocationAvailable())
                                        {
                                            if (!isFinishing() && !isDestroyed())
                                                Dialog.showEnableLocationDialog(WeatherActivity.this, R.string.dialog_weather_gps_enabled_needed);

                                            if (getWeatherVisibility() != WeatherVisibility.SHOWING)
                                                setWeatherVisibility(WeatherVisibility.NO_DATA);
                                        }
                                    }

                                    @Override
                                    public void onLocationResult(@NonNull LocationResult locationResult)
                                    {
                                        // We don't need any more updates, just one location is fine
                                        mFusedLocationClient.removeLocationUpdates(mLocationCallback);
                                        // Clearing the field lets a later refresh start a new
                                        // request.
                                        mLocationCallback = null;

                                        Location location = locationResult.getLastLocation();
                                        if (location != null)
                                        {
                                            simpleCallbackForecast.call(new LatLng(location.getLatitude(), location.getLongitude()));
                                        }
                                        else
                                        {
                                            if (!isFinishing() && !isDestroyed())
                                                Dialog.showOkDialog(WeatherActivity.this, R.string.dialog_location_not_available);

                                            if (getWeatherVisibility() != WeatherVisibility.SHOWING)
                                                setWeatherVisibility(WeatherVisibility.NO_DATA);
                                        }
                                    }
                                };

                                mFusedLocationClient.requestLocationUpdates(locationRequest, mLocationCallback, null);
                            }
                            else
                            {
                                if (!isFinishing() && !isDestroyed())
                                    Dialog.showEnableLocationDialog(WeatherActivity.this, R.string.dialog_weather_gps_enabled_needed);

                                if (getWeatherVisibility() != WeatherVisibility.SHOWING)
                                    setWeatherVisibility(WeatherVisibility.NO_DATA);
                            }
                        }
                    }
                };

                // The last known location is tried first. A null location, a failure or a
                // cancellation all fall back to the cached forecast's coordinates, and then to a
                // fresh request.
                mFusedLocationClient.getLastLocation()
                        .addOnSuccessListener(new OnSuccessListener<Location>()
                        {
                            @Override
                            public void onSuccess(Location location)
                            {
                                if (location != null)
                                    simpleCallbackForecast.call(new LatLng(location.getLatitude(), location.getLongitude()));
                                else
                                {
                                    if (cachedForecastResult != null)
                                    {
                                        // The cached forecast's own latitude and longitude are
                                        // used when no last known fix exists.
                                        simpleCallbackForecast.call(new LatLng(cachedForecastResult.mForecast.getLatitude(), cachedForecastResult.mForecast.getLongitude()));
                                    }
                                    else
                                    {
                                        simpleCallbackRequestLocation.call();
                                    }
                                }
                            }
                        })
                        .addOnFailureListener(new OnFailureListener()
                        {
                            @Override
                            public void onFailure(@NonNull Exception e)
                            {
                                if (cachedForecastResult != null)
                                {
                                    simpleCallbackForecast.call(new LatLng(cachedForecastResult.mForecast.getLatitude(), cachedForecastResult.mForecast.getLongitude()));
                                }
                                else
                                {
                                    simpleCallbackRequestLocation.call();
                                }
                            }
                        })
                        .addOnCanceledListener(new OnCanceledListener()
                        {
                            @Override
                            public void onCanceled()
                            {
                                if (cachedForecastResult != null)
                                {
                                    simpleCallbackForecast.call(new LatLng(cachedForecastResult.mForecast.getLatitude(), cachedForecastResult.mForecast.getLongitude()));
                                }
                                else
                                {
                                    simpleCallbackRequestLocation.call();
                                }
                            }
                        });
            }
            else
            {
                // When permission is granted, the method calls itself again, now passing the
                // check, and forwards its result to the original callback. The same listener is
                // also passed as the last argument. The denied listener leaves the view state as
                // it is.
                RequestPermissionsWrapper.OnPermissionListener onPermissionListener = new RequestPermissionsWrapper.OnPermissionListener()
                {
                    @Override
                    public void onPermission()
                    {
                        getForecast(cachedForecastResult, new SimpleCallbackParam<ForecastResult>()
                        {
                            @Override
                            public void call(ForecastResult forecastResult)
                            {
                                onForecastCallback.call(forecastResult);
                            }
                        });
                    }
                };

                RequestPermissionsWrapper.OnPermissionListener onPermissionDeniedListener = new RequestPermissionsWrapper.OnPermissionListener()
                {
                    @Override
                    public void onPermission()
                    {
                        // Do nothing
                    }
                };

                mRequestPermissionsWrapper.requestAccessLocationPermission(this,
                        onPermissionListener,
                        onPermissionDeniedListener,
                        onPermissionListener);
            }
        }
        else
        {
            // Reached when the forecast client couldn't be created in onCreate. This path runs
            // synchronously, so no UI-thread hop is needed.
            Dialog.showOkDialog(this, String.format(getString(R.string.dialog_weather_error), 1006));
            setWeatherVisibility(WeatherVisibility.NO_DATA);
        }
    }

    /**
     * Read by the asynchronous error paths to decide whether to keep existing data on screen.
     */
    private WeatherVisibility getWeatherVisibility()
    {
        return mWeatherVisibility;
    }

    private boolean isGPSEnabled()
    {
        return mLocationManager != null && mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && RequestPermissionsWrapper.checkPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Serializable Forecast.
     */

    public static class ForecastResult implements Serializable
    {
        /**
         * A fixed value, so cached files stay readable across builds as long as the fields stay
         * compatible. A mismatch makes loading fail and return null.
         */
        private static final long serialVersionUID = -2568653465791815841L;

        /**
         * The SerializedName annotations name the fields for Gson; the disk cache itself uses Java
         * serialization.
         */
        @SerializedName("mPlaceName")
        String mPlaceName;

        @SerializedName("mForecast")
        Forecast mForecast;

        public ForecastResult(String placeName, Forecast forecast)
        {
            mPlaceName = placeName;
            mForecast = forecast;
        }
    }

    /**
     * Loads Forecast.
     *
     * @return ForecastResult, contains place name and Forecast
     */
    private ForecastResult loadForecastResultFromCache()
    {
        FileInputStream fileInputStream = null;
        ObjectInputStream objectInputStream = null;

        // Returns null when the cache file is missing or anything goes wrong while reading, such
        // as a corrupt file or an incompatible class. Both streams are closed in finally on every
        // path.
        try
        {
            File file = new File(DiskCacheBase.getWeatherCacheDir(this), LAST_FORECAST_RESULT_CACHE_FILENAME);

            if (!file.exists())
            {
                return null;
            }

            fileInputStream = new FileInputStream(file);
            objectInputStream = new ObjectInputStream(fileInputStream);

            // Any other object type throws ClassCastException, which the catch turns into a null
            // result.
            return (ForecastResult) objectInputStream.readObject();
        }
        catch (Exception ex)
        {
        }
        finally
        {
            if (objectInputStream != null)
            {
                try
                {
                    objectInputStream.close();
                }
                catch (Exception dummy)
                {
                    // Do nothing
                }
            }

            if (fileInputStream != null)
            {
                try
                {
                    fileInputStream.close();
                }
                catch (Exception dummy)
                {
                    // Do nothing
                }
            }
        }

        return null;
    }

    /**
     * Saves Forecast.
     *
     * @param forecastResult ForecastResult
     */
    private void saveForecastResultToCache(ForecastResult forecastResult)
    {
        FileOutputStream fileOutputStream = null;
        ObjectOutputStream objectOutputStream = null;

        try
        {
            // The old file is deleted before writing. writeObject needs every object reachable
            // from the result to be Serializable. Any exception is swallowed, so a failed write
            // just leaves the cache as it ends up.
            File file = new File(DiskCacheBase.getWeatherCacheDir(this), LAST_FORECAST_RESULT_CACHE_FILENAME);

            if (file.exists())
            {
                file.delete();
            }

            fileOutputStream = new FileOutputStream(file);
            objectOutputStream = new ObjectOutputStream(fileOutputStream);
            objectOutputStream.writeObject(forecastResult);
        }
        catch (Exception ex)
        {
        }
        finally
        {
            if (objectOutputStream != null)
            {
                try
                {
                    objectOutputStream.close();
                }
                catch (Exception dummy)
                {
                    // Do nothing
                }
            }

            if (fileOutputStream != null)
            {
                try
                {
                    fileOutputStream.close();
                }
                catch (Exception dummy)
                {
                    // Do nothing
                }
            }
        }
    }

    /**
     * Shows exactly one of the scroll view, the no-data text and the progress bar, and records the
     * state for getWeatherVisibility. Any value other than NO_DATA and LOADING counts as SHOWING.
     */
    private void setWeatherVisibility(WeatherVisibility weatherVisibility)
    {
        mWeatherVisibility = weatherVisibility;

        if (weatherVisibility == WeatherVisibility.NO_DATA)
        {
            mLockableScrollViewWeather.setVisibility(View.GONE);
            mTextViewNoData.setVisibility(View.VISIBLE);
            mProgressBarProgress.setVisibility(View.GONE);
        }
        else if (weatherVisibility == WeatherVisibility.LOADING)
        {
            mLockableScrollViewWeather.setVisibility(View.GONE);
            mTextViewNoData.setVisibility(View.GONE);
            mProgressBarProgress.setVisibility(View.VISIBLE);
        }
        else
        {
            mLockableScrollViewWeather.setVisibility(View.VISIBLE);
            mTextViewNoData.setVisibility(View.GONE);
            mProgressBarProgress.setVisibility(View.GONE);
        }
    }
}
