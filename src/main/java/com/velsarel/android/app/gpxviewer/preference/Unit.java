/*
 * Converts measurements between the base units the app works in (meters, meters per second,
 * degrees of incline, Celsius, millimeters) and the units chosen in AppSettings, and turns the
 * results into localized text with unit labels. Every convert method reads the matching
 * AppSettings field on each call, so a changed setting takes effect at once. Format methods pick a
 * printf pattern, format the number with a locale, and append a label from the lazily created
 * singleton, whose label arrays are indexed by enum ordinal and refilled from resources by
 * reloadUnits. Coordinates are printed and parsed as Lat/Long, MGRS or UTM through jcoord. Dates
 * are parsed, shifted into a UTC, system or position-based zone, and printed with Joda-Time.
 */
package com.velsarel.android.app.gpxviewer.preference;

import android.content.Context;
import android.os.Build;
import android.view.ContextThemeWrapper;

import com.google.android.gms.maps.model.LatLng;
import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.enumeration.CoordinateType;
import com.velsarel.android.app.gpxviewer.enumeration.CoordinateTypeLatLngElements;
import com.velsarel.android.app.gpxviewer.enumeration.CoordinateTypeLatLngFormat;
import com.velsarel.android.app.gpxviewer.enumeration.DistanceUnits;
import com.velsarel.android.app.gpxviewer.enumeration.ElevationChangeUnits;
import com.velsarel.android.app.gpxviewer.enumeration.ElevationUnits;
import com.velsarel.android.app.gpxviewer.enumeration.PrecipitationUnits;
import com.velsarel.android.app.gpxviewer.enumeration.SpeedUnits;
import com.velsarel.android.app.gpxviewer.enumeration.TemperatureUnits;
import com.velsarel.android.app.gpxviewer.enumeration.TimeZoneType;
import com.velsarel.android.app.gpxviewer.model.TrackPoint;
import com.velsarel.android.app.gpxviewer.util.Text;
import com.velsarel.android.app.gpxviewer.util.TimezoneMapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.DateTimeFormatterBuilder;

import uk.me.jstott.jcoord.MGRSRef;
import uk.me.jstott.jcoord.UTMRef;

/** This contains all available units and conversion functions. */
public class Unit
{
    /**
     * Lazily created singleton returned by getInstance and cleared by destroyInstance; only the
     * label arrays live on the instance, and all conversions are static.
     */
    private static Unit mInstance;

    /**
     * Private, so getInstance is the only way to obtain an instance.
     */
    private Unit() { }

    /**
     * Short distance labels, indexed by DistanceUnits ordinal. The first four slots are the
     * composite settings and the rest are the single units that resolveDistanceUnits can return,
     * so the order must follow the enum declaration. These English defaults stay in place until
     * reloadUnits overwrites them.
     */
    public String[] mDistanceUnitsShort = { "m/km",     "ft/mi",        "yd/mi",           "m/nmi",            "m",      "km",          "mi",    "nmi",    "ft",    "yd"    };
    /**
     * Long labels in the same ordinal order as mDistanceUnitsShort; reloadUnits overwrites every
     * slot.
     */
    public String[] mDistanceUnitsLong =  { "Metric (m/km)", "Imperial (ft/mi)", "Imperial (yd/mi)", "Nautical (m/nmi)", "Meters (m)", "Kilometers (km)", "Miles (mi)", "Nautical miles (nmi)", "Feets (ft)", "Yards (yd)" };

    /**
     * Indexed by ElevationUnits ordinal: meters, kilometers, feet.
     */
    public String[] mElevationUnitsShort = { "m",       "km",          "ft"    };
    public String[] mElevationUnitsLong =  { "Meters (m)", "Kilometers (km)", "Feets (ft)" };

    /**
     * Indexed by ElevationChangeUnits ordinal; the first short label is the degree sign.
     */
    public String[] mElevationChangeUnitsShort = { "\u00B0", "%" };
    public String[] mElevationChangeUnitsLong =  { "Angle of incline (\u00B0)", "Percent of a slope (%)" };

    /**
     * One entry only, so getCurrentSpeedChangeUnitsShort always reads index 0 whatever the
     * settings hold.
     */
    public String[] mSpeedChangeUnitsShort = { "m/s^2" };
    public String[] mSpeedChangeUnitsLong =  { "Acceleration (m/s^2)" };

    /**
     * Indexed by SpeedUnits ordinal.
     */
    public String[] mSpeedUnitsShort = { "m/s",     "km/h",                "mph",            "kn"    };
    public String[] mSpeedUnitsLong =  { "Meters per second (m/s)", "Kilometers per hour (km/h)", "Miles per hour (mph)", "Knots (kn)" };

    /**
     * Indexed by TemperatureUnits ordinal.
     */
    public String[] mTemperatureUnitsShort = { "\u00B0C", "\u00B0F" };
    public String[] mTemperatureUnitsLong =  { "Degrees Celsius (\u00B0C)", "Degrees Fahrenheit (\u00B0F)" };

    /**
     * This array and the heartrate, power, percentage and pressure arrays each hold one unit;
     * their getters read index 0, and the matching converters return their input unchanged.
     */
    public String[] mCadenceUnitsShort = { "rpm" };
    public String[] mCadenceUnitsLong =  { "Revolutions per minute (rpm)" };

    public String[] mHeartrateUnitsShort = { "bpm" };
    public String[] mHeartrateUnitsLong =  { "Beats per minute (bpm)" };

    public String[] mPowerUnitsShort = { "W" };
    public String[] mPowerUnitsLong =  { "Watts (W)" };

    public String[] mPercentageUnitsShort = { "%" };
    public String[] mPercentageUnitsLong =  { "Percent (%)" };

    public String[] mPressureUnitsShort = { "hPa" };
    public String[] mPressureUnitsLong =  { "Hectopascals (hPa)" };

    /**
     * Indexed by PrecipitationUnits ordinal.
     */
    public String[] mPrecipitationUnitsShort = { "mm",           "inch"  };
    public String[] mPrecipitationUnitsLong =  { "Millimeters (mm)", "Inches (inch)" };

    /**
     * Read by CoordinateType ordinal in getCurrentCoordinateType. reloadUnits replaces the whole
     * array from a resource array, so that resource must keep the same count and order.
     */
    public String[] mCoordinateTypes =
    {
        "Lat/Long",
        "MGRS",
        "UTM"
    };

    /**
     * Read by TimeZoneType ordinal in getCurrentTimeZoneSetting and replaced wholesale by
     * reloadUnits, so the same count-and-order rule applies.
     */
    public String[] mTimeZoneSettings =
    {
        "UTC Time Zone",
        "System Time Zone",
        "Track/route/waypoint local Time Zone"
    };

    /**
     * Suffixes chosen by formatFileSize once it has settled on a magnitude.
     */
    public static final String FILE_SIZE_KB_STRING = "kB";
    public static final String FILE_SIZE_MB_STRING = "MB";
    public static final String FILE_SIZE_GB_STRING = "GB";

    /**
     * Binary multiples: a kilobyte here is 1024 bytes, a megabyte 1024 squared and a gigabyte 1024
     * cubed.
     */
    public static final float FILE_SIZE_KB_DIVIDER = 1024f;
    public static final float FILE_SIZE_MB_DIVIDER = 1024f * 1024f;
    public static final float FILE_SIZE_GB_DIVIDER = 1024f * 1024f * 1024f;

    public static final float MIN_DISTANCE_MARKERS_DISTANCE_METERS = 0.1f;

    public static final float MIN_MAX_SPEEDOMETER_SPEED = 1f;

    /**
     * Slope percent is 100 times the tangent of the angle; 45° gives 100 and 10° gives about 17.6.
     */
    public static float angleOfInclineToPercentOfSlope(float angleOfIncline)
    {
        return 100f * (float) Math.tan(Math.toRadians(angleOfIncline));
    }

    public static float celsiusToFahrenheit(float celsius)
    {
        // 25 °C gives 1.8 × 25 + 32 = 77 °F.
        return 1.8f * celsius + 32f;
    }

    public static float convertAccelerationToCurrentSpeedChangeUnits(float acceleration)
    {
        // Only m/s^2 is offered, so the value passes through unchanged.
        return acceleration;
    }

    public static float convertAngleOfInclineToCurrentElevationChangeUnits(float angleOfIncline)
    {
        // Reads the elevation change setting on every call. In percent mode the angle goes through
        // the tangent, so 5° becomes about 8.75; any unmatched setting yields 0.
        if(AppSettings.getInstance().mElevationChangeUnits == ElevationChangeUnits.ANGLE_OF_INCLINE) {
            return angleOfIncline;
        }
        else if(AppSettings.getInstance().mElevationChangeUnits == ElevationChangeUnits.PERCENT_OF_SLOPE) {
            return angleOfInclineToPercentOfSlope(angleOfIncline);
        }
        else {
            return 0;
        }
    }

    public static float convertBpmToCurrentHeartrateUnits(float bpm)
    {
        // Only bpm is offered, so the value passes through.
        return bpm;
    }

    public static float convertCelsiusToCurrentTemperatureUnits(float celsius)
    {
        // -10 °C stays -10 in Celsius mode and becomes 14 in Fahrenheit mode; any other setting
        // yields 0.
        if(AppSettings.getInstance().mTemperatureUnits == TemperatureUnits.CELSIUS) {
            return celsius;
        }
        else if(AppSettings.getInstance().mTemperatureUnits == TemperatureUnits.FAHRENHEIT) {
            return celsiusToFahrenheit(celsius);
        }
        else {
            return 0;
        }
    }

    public static LatLng convertCurrentCoordinateUnitsToLatLng(String coordinates, String delimiter)
    {
        // Dispatches on the coordinate type setting. The delimiter is used only by the UTM and
        // Lat/Long parsers, because MGRS is read as one string. Every path returns LatLng(0, 0)
        // when parsing fails, so the origin also serves as the failure result.
        if(AppSettings.getInstance().mCoordinateType == CoordinateType.MGRS) {
            return mgrsToLatLng(coordinates);
        }
        else if(AppSettings.getInstance().mCoordinateType == CoordinateType.UTM) {
            return utmToLatLng(coordinates, delimiter);
        }
        else {
            return latLngStringToLatLng(coordinates, delimiter);
        }
    }

    public static float convertCurrentDistanceUnitsToMeters(float value, float valueMeters)
    {
        // The unit comes from valueMeters, not value, so for composite settings the caller must
        // pass the meter magnitude that chose the displayed unit. With METRIC_M_KM and valueMeters
        // 2500, kilometers are resolved and value 2.5 becomes 2500.
        DistanceUnits distanceUnits = resolveDistanceUnits(valueMeters);

        if(distanceUnits == DistanceUnits.METERS) {
            return value;
        }
        else if(distanceUnits == DistanceUnits.KILOMETERS) {
            return kilometersToMeters(value);
        }
        else if(distanceUnits == DistanceUnits.MILES) {
            return milesToMeters(value);
        }
        else if(distanceUnits == DistanceUnits.NAUTICAL_MILES) {
            return nauticalMilesToMeters(value);
        }
        else if(distanceUnits == DistanceUnits.FEETS) {
            return feetsToMeters(value);
        }
        else if(distanceUnits == DistanceUnits.YARDS) {
            return yardsToMeters(value);
        }
        else {
            // Reached only if resolveDistanceUnits returns a composite setting, which its own
            // branches never do for the four composite values.
            return 0;
        }
    }

    public static float convertCurrentElevationChangeUnitsToAngleOfIncline(float value)
    {
        // Inverse of convertAngleOfInclineToCurrentElevationChangeUnits; a slope of 100 goes
        // through the arctangent and becomes 45°.
        if(AppSettings.getInstance().mElevationChangeUnits == ElevationChangeUnits.ANGLE_OF_INCLINE) {
            return value;
        }
        else if(AppSettings.getInstance().mElevationChangeUnits == ElevationChangeUnits.PERCENT_OF_SLOPE) {
            return percentOfSlopeToAngleOfIncline(value);
        }
        else {
            return 0;
        }
    }

    public static float convertCurrentElevationUnitsToMeters(float value)
    {
        // Turns an elevation entered in the chosen unit into meters, for example 1 km into 1000;
        // an unmatched setting gives 0.
        if(AppSettings.getInstance().mElevationUnits == ElevationUnits.METERS) {
            return value;
        }
        else if(AppSettings.getInstance().mElevationUnits == ElevationUnits.KILOMETERS) {
            return kilometersToMeters(value);
        }
        else if(AppSettings.getInstance().mElevationUnits == ElevationUnits.FEETS) {
            return feetsToMeters(value);
        }
        else {
            return 0;
        }
    }

    public static float convertCurrentSpeedUnitsToMetersPerSecond(float value)
    {
        // Turns a speed entered in the chosen unit into meters per second, for example 36 km/h
        // into 10; an unmatched setting gives 0.
        if(AppSettings.getInstance().mSpeedUnits == SpeedUnits.METERS_PER_SECOND) {
            return value;
        }
        else if(AppSettings.getInstance().mSpeedUnits == SpeedUnits.KILOMETERS_PER_HOUR) {
            return kilometersPerHourToMetersPerSecond(value);
        }
        else if(AppSettings.getInstance().mSpeedUnits == SpeedUnits.MILES_PER_HOUR) {
            return milesPerHourToMetersPerSecond(value);
        }
        else if(AppSettings.getInstance().mSpeedUnits == SpeedUnits.KNOTS) {
            return knotsToMetersPerSecond(value);
        }
        else {
            return 0;
        }
    }

    public static float convertCurrentTemperatureUnitsToCelsius(float value)
    {
        // Fahrenheit input is converted back, so 212 becomes 100; an unmatched setting gives 0.
        if(AppSettings.getInstance().mTemperatureUnits == TemperatureUnits.CELSIUS) {
            return value;
        }
        else if(AppSettings.getInstance().mTemperatureUnits == TemperatureUnits.FAHRENHEIT) {
            return fahrenheitToCelsius(value);
        }
        else {
            return 0;
        }
    }

    public static float convertHectopascalsToCurrentPressureUnits(float hectopascals)
    {
        // Only hectopascals are offered, so the value passes through.
        return hectopascals;
    }

    public static float convertMetersPerSecondToCurrentSpeedUnits(float metersPerSecond)
    {
        // 10 m/s becomes 36 in km/h, about 22.37 in mph and about 19.44 in knots; an unmatched
        // setting yields 0.
        if(AppSettings.getInstance().mSpeedUnits == SpeedUnits.METERS_PER_SECOND) {
            return metersPerSecond;
        }
        else if(AppSettings.getInstance().mSpeedUnits == SpeedUnits.KILOMETERS_PER_HOUR) {
            return metersPerSecondToKilometersPerHour(metersPerSecond);
        }
        else if(AppSettings.getInstance().mSpeedUnits == SpeedUnits.MILES_PER_HOUR) {
            return metersPerSecondToMilesPerHour(metersPerSecond);
        }
        else if(AppSettings.getInstance().mSpeedUnits == SpeedUnits.KNOTS) {
            return metersPerSecondToKnots(metersPerSecond);
        }
        else {
            return 0;
        }
    }

    public static float convertMetersToCurrentDistanceUnits(float meters)
    {
        // The value itself decides between the small and the large unit.
        return convertMetersToCurrentDistanceUnits(meters, meters);
    }

    /**
     * value is the number converted; valueMeters only chooses the unit for composite settings, so
     * a part can be shown in the unit of a larger total. These thresholds must agree with
     * resolveDistanceUnits, which supplies the matching label.
     */
    public static float convertMetersToCurrentDistanceUnits(float value, float valueMeters)
    {
        if(AppSettings.getInstance().mDistanceUnits == DistanceUnits.METRIC_M_KM)
        {
            // For METRIC_M_KM, with value 300: valueMeters 5000 gives 5 km, so 0.3 (km) is
            // returned; valueMeters 800 gives 0.8 km, so 300 (m) passes through.
            float kilometers = metersToKilometers(valueMeters);

            if(kilometers < 1f) {
                return value;
            }
            else {
                return metersToKilometers(value);
            }
        }
        else if(AppSettings.getInstance().mDistanceUnits == DistanceUnits.IMPERIAL_FT_MI)
        {
            float miles = metersToMiles(valueMeters);

            // Below one mile (about 1609 m) the value is shown in feet, so 1000 m gives about
            // 3281; from one mile on it is shown in miles.
            if(miles < 1f) {
                return metersToFeets(value);
            }
            else {
                return metersToMiles(value);
            }
        }
        else if(AppSettings.getInstance().mDistanceUnits == DistanceUnits.IMPERIAL_YD_MI)
        {
            float miles = metersToMiles(valueMeters);

            // Same one-mile threshold, but short distances are shown in yards, so 1000 m gives
            // about 1094.
            if(miles < 1f) {
                return metersToYards(value);
            }
            else {
                return metersToMiles(value);
            }
        }
        else if(AppSettings.getInstance().mDistanceUnits == DistanceUnits.NAUTICAL_M_NMI)
        {
            float nauticalMiles = metersToNauticalMiles(valueMeters);

            // Below one nautical mile (about 1852 m) the meters pass through unchanged.
            if(nauticalMiles < 1f) {
                return value;
            }
            else {
                return metersToNauticalMiles(value);
            }
        }
        else if(AppSettings.getInstance().mDistanceUnits == DistanceUnits.METERS) {
            return value;
        }
        else if(AppSettings.getInstance().mDistanceUnits == DistanceUnits.KILOMETERS) {
            return metersToKilometers(value);
        }
        else if(AppSettings.getInstance().mDistanceUnits == DistanceUnits.MILES) {
            return metersToMiles(value);
        }
        else if(AppSettings.getInstance().mDistanceUnits == DistanceUnits.NAUTICAL_MILES) {
            return metersToNauticalMiles(value);
        }
        else if(AppSettings.getInstance().mDistanceUnits == DistanceUnits.FEETS) {
            return metersToFeets(value);
        }
        else if(AppSettings.getInstance().mDistanceUnits == DistanceUnits.YARDS) {
            return metersToYards(value);
        }
        else {
            return 0;
        }
    }

    public static float convertMetersToCurrentElevationUnits(float meters)
    {
        // Elevation never switches unit by magnitude; the setting alone fixes it.
        if(AppSettings.getInstance().mElevationUnits == ElevationUnits.METERS) {
            return meters;
        }
        else if(AppSettings.getInstance().mElevationUnits == ElevationUnits.KILOMETERS) {
            return metersToKilometers(meters);
        }
        else if(AppSettings.getInstance().mElevationUnits == ElevationUnits.FEETS) {
            return metersToFeets(meters);
        }
        else {
            return 0;
        }
    }

    public static float convertMillimetersToCurrentPrecipitationUnits(float millimeters)
    {
        // 25.4 mm gives about 1.0 inch.
        if(AppSettings.getInstance().mPrecipitationUnits == PrecipitationUnits.MILLIMETERS) {
            return millimeters;
        }
        else if(AppSettings.getInstance().mPrecipitationUnits == PrecipitationUnits.INCHES) {
            return millimetersToInches(millimeters);
        }
        else {
            return 0;
        }
    }

    public static float convertPercentToCurrentPercentageUnits(float percent)
    {
        // Only percent is offered, so the value passes through.
        return percent;
    }

    public static float convertRpmToCurrentCadenceUnits(float rpm)
    {
        // Only rpm is offered, so the value passes through.
        return rpm;
    }

    public static float convertWattsToCurrentPowerUnits(float watts)
    {
        // Only watts are offered, so the value passes through.
        return watts;
    }

    /**
     * Joins the tokens with delimiter. The list must not be empty, since get(0) throws on an empty
     * list. The first element is copied as it is; only elements from index 1 on lose °, ' and "
     * when keepSymbols is false, and have commas turned into dots when avoidComma is true.
     */
    public static String coordinatesArrayToString(ArrayList<String> list, String delimiter, boolean keepSymbols, boolean avoidComma)
    {
        String str = list.get(0);

        for(int i = 1; i < list.size(); i++)
        {
            String num = list.get(i);

            if(!keepSymbols)
            {
                num = num
                        .replace("\u00B0", "")
                        .replace("'", "")
                        .replace("\"", "");
            }

            num = avoidComma ? num.replace(",", ".") : num;

            str += delimiter + num;
        }
        return str;
    }

    public static ArrayList<String> coordinatesStringToArray(String latlng, String delimiter, boolean keepSymbols, boolean avoidComma)
    {
        // String.split treats delimiter as a regular expression and drops trailing empty strings.
        // The loop below removes the empty tokens that remain, such as those left by doubled
        // delimiters. "12,5  45,25" split on " " gives "12,5", "", "45,25"; with avoidComma this
        // ends as "12.5", "45.25".
        ArrayList<String> list = new ArrayList<>(Arrays.asList(latlng.split(delimiter)));

        int i = 0;
        while(i < list.size())
        {
            if(list.get(i).equals(""))
            {
                // i is not advanced here, because the next token shifts into slot i.
                list.remove(i);
            }
            else
            {
                if(!keepSymbols)
                {
                    list.set(i, list.get(i)
                                .replace("\u00B0", "")
                                .replace("'", "")
                                .replace("\"", "")
                    );
                }

                // Turning decimal commas into dots lets Double.parseDouble read values typed with
                // a comma decimal separator.
                list.set(i, avoidComma ? list.get(i).replace(",", ".") : list.get(i));

                i++;
            }
        }

        return list;
    }

    /**
     * Reached only from getInstance when no instance exists.
     */
    private static Unit createInstance()
    {
        mInstance = new Unit();
        return mInstance;
    }

    public static String dateTimeMillisToString(long millis)
    {
        final String ISO_PATTERN = "yyyy-MM-dd HH:mm:ss.SSS";

        // Prints in UTC with milliseconds, then replaces the space with T and appends Z, so 0
        // gives 1970-01-01T00:00:00.000Z.
        return DateTimeFormat.forPattern(ISO_PATTERN).withZoneUTC().print(millis).replace(" ", "T") + "Z";
    }

    public static void destroyInstance()
    {
        // The next getInstance builds a fresh instance holding the English default labels until
        // reloadUnits runs again.
        mInstance = null;
    }

    public static float fahrenheitToCelsius(float fahrenheit)
    {
        // 50 °F gives (50 − 32) × 5/9 = 10 °C.
        return (fahrenheit - 32f) * (5f / 9f);
    }

    public static float feetsToMeters(float feets)
    {
        // Divides by feet per meter, so 3.28084 ft gives 1 m.
        return feets / 3.28084f;
    }

    public static String formatCadence(double value, boolean showUnit, String pattern)
    {
        // Every format overload without a Locale takes the app locale from AppSettings and
        // delegates; only the pattern-and-locale version does the formatting.
        return formatCadence(value, showUnit, pattern, AppSettings.getInstance().getLocale());
    }

    public static String formatCadence(double value, boolean showUnit, String pattern, Locale locale)
    {
        // The locale decides the decimal separator, so 1.5 prints as "1,5" under a German locale.
        // The label is joined with one space.
        return String.format(locale, pattern, value) +
               (showUnit ? " " + getInstance().getCurrentCadenceUnitsShort() : "");
    }

    public static String formatCadence(double value, boolean showUnit, boolean methodPrecision)
    {
        return formatCadence(value, showUnit, methodPrecision, AppSettings.getInstance().getLocale());
    }

    public static String formatCadence(double value, boolean showUnit, boolean methodPrecision, Locale locale)
    {
        String pattern;

        // true keeps one decimal; false rounds to a whole number.
        if(methodPrecision) {
            pattern = "%.1f";
        }
        else {
            pattern = "%.0f";
        }

        return formatCadence(value, showUnit, pattern, locale);
    }

    public static String formatCadenceExtraPrecision(double value, boolean showUnit)
    {
        return formatCadenceExtraPrecision(value, showUnit, AppSettings.getInstance().getLocale());
    }

    public static String formatCadenceExtraPrecision(double value, boolean showUnit, Locale locale)
    {
        // Three decimals, whatever the settings.
        String pattern = "%.3f";

        return formatCadence(value, showUnit, pattern, locale);
    }

    public static String[] formatCoordinate(ContextThemeWrapper context, LatLng latLng)
    {
        // Both the coordinate type and the Lat/Long notation come from the settings.
        return formatCoordinate(context, latLng, AppSettings.getInstance().mCoordinateType, AppSettings.getInstance().mLatLngFormat);
    }

    public static String[] formatCoordinate(ContextThemeWrapper context, LatLng latLng, CoordinateType coordinateType)
    {
        return formatCoordinate(context, latLng, coordinateType, AppSettings.getInstance().mLatLngFormat);
    }

    public static String[] formatCoordinate(ContextThemeWrapper context, LatLng latLng, CoordinateType coordinateType, CoordinateTypeLatLngFormat latLngFormat)
    {
        // The array length depends on the type: two strings (latitude, longitude) for Lat/Long,
        // one MGRS reference, or zone, easting and northing for UTM.
        String[] values = null;

        if(coordinateType == CoordinateType.LAT_LNG)
        {
            values = new String[2];
            values[0] = formatCoordinateTypeLatLng(context, latLng.latitude, CoordinateTypeLatLngElements.LATITUDE, latLngFormat);
            values[1] = formatCoordinateTypeLatLng(context, latLng.longitude, CoordinateTypeLatLngElements.LONGITUDE, latLngFormat);
        }
        else
        {
            Locale locale;

            // From Android N on, the configuration holds a locale list, and its first entry is the
            // primary locale; older versions expose only the deprecated single field.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                locale = context.getResources().getConfiguration().getLocales().get(0);
            }
            else {
                //noinspection deprecation
                locale = context.getResources().getConfiguration().locale;
            }

            if(coordinateType == CoordinateType.MGRS)
            {
                values = new String[1];

                try {
                    // Any exception from jcoord leaves the localized not-available text in place,
                    // so the failure does not reach the caller.
                    values[0] = (new uk.me.jstott.jcoord.LatLng(latLng.latitude, latLng.longitude)).toMGRSRef().toString();
                }
                catch (Exception e) {
                    values[0] = context.getString(R.string.other_not_available);
                }
            }
            else if(coordinateType == CoordinateType.UTM)
            {
                values = new String[3];
                UTMRef utmRef;

                try
                {
                    utmRef = (new uk.me.jstott.jcoord.LatLng(latLng.latitude, latLng.longitude)).toUTMRef();

                    // The longitude zone number is followed by the latitude band letter, so 33 and
                    // 'T' give "33T", the same form utmToLatLng parses back. Easting and northing
                    // are printed with two decimals.
                    String zone = utmRef.getLngZone() + String.valueOf(utmRef.getLatZone());
                    String easting = String.format(locale, "%.2f", utmRef.getEasting());
                    String northing = String.format(locale, "%.2f", utmRef.getNorthing());

                    values[0] = zone;
                    values[1] = easting;
                    values[2] = northing;
                }
                catch (Exception e)
                {
                    // All three slots are filled on failure, so callers can still read every
                    // index.
                    values[0] = context.getString(R.string.other_not_available);
                    values[1] = context.getString(R.string.other_not_available);
                    values[2] = context.getString(R.string.other_not_available);
                }
            }
        }

        return values;
    }

    /**
     * Formats one axis of a Lat/Long pair in the requested notation, using the resource locale for
     * the decimal separator.
     */
    private static String formatCoordinateTypeLatLng(ContextThemeWrapper context, double value, CoordinateTypeLatLngElements latLngElements, CoordinateTypeLatLngFormat latLngFormat)
    {
        Locale locale;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = context.getResources().getConfiguration().getLocales().get(0);
        }
        else {
            //noinspection deprecation
            locale = context.getResources().getConfiguration().locale;
        }

        String directionCharacter = "";

        if(latLngFormat == CoordinateTypeLatLngFormat.DEG)
        {
            // "%f" prints six decimals, so 48.8583 becomes 48.858300.
            return String.format(locale, "%f", value);
        }
        else if(latLngFormat == CoordinateTypeLatLngFormat.DEG_MIN)
        {
            // The int cast truncates toward zero, so the sign stays on the degrees and the minutes
            // come from the absolute fraction; 48.8583 gives "48° 51.498'".
            int deg = (int) value;
            double min = Math.abs(value - deg) * 60;

            return deg + "\u00B0 " + String.format(locale, "%.3f", min) + "'";
        }
        else
        {
            // Only the lettered notation removes the sign and prefixes a hemisphere letter; plain
            // DMS keeps negative degrees.
            if(latLngFormat == CoordinateTypeLatLngFormat.LETTERS_DEG_MIN_SEC)
            {
                if(latLngElements == CoordinateTypeLatLngElements.LATITUDE)
                {
                    if(value < 0)
                    {
                        value *= -1;
                        directionCharacter = "S ";
                    }
                    else {
                        directionCharacter = "N ";
                    }
                }
                else if(latLngElements == CoordinateTypeLatLngElements.LONGITUDE)
                {
                    if(value < 0)
                    {
                        value *= -1;
                        directionCharacter = "W ";
                    }
                    else {
                        directionCharacter = "E ";
                    }
                }
            }

            String degStr = "";
            String minStr = "";
            String secStr = "";

            // A latitude of -33.8568 in lettered form becomes 33.8568 with "S ", then 33 degrees,
            // 51.408 minutes giving 51, and 0.408 × 60 = 24.48 seconds: about S 33° 51' 24.480".
            int deg = (int) value;
            degStr = String.valueOf(deg);

            double minutes = Math.abs(value - deg) * 60;

            int min = (int) minutes;
            minStr = String.valueOf(min);

            double seconds = Math.abs(minutes - min) * 60;
            secStr = String.format(locale, "%.3f", seconds);

            return directionCharacter + degStr + "\u00B0 " + minStr + "' " + secStr + "\"";
        }
    }

    public static String formatDistance(double value, double valueMeters, boolean showUnit, String pattern)
    {
        return formatDistance(value, valueMeters, showUnit, pattern, AppSettings.getInstance().getLocale());
    }

    public static String formatDistance(double value, double valueMeters, boolean showUnit, String pattern, Locale locale)
    {
        // The label is resolved from valueMeters in the same way as the number, so for composite
        // settings it switches between small and large unit together with the value.
        return String.format(locale, pattern, value) +
               (showUnit ? " " + getInstance().getCurrentDistanceUnitsShort((float) valueMeters) : "");
    }

    public static String formatDistance(double value, double valueMeters, boolean showUnit, boolean methodPrecision)
    {
        return formatDistance(value, valueMeters, showUnit, methodPrecision, AppSettings.getInstance().getLocale());
    }

    public static String formatDistance(double value, double valueMeters, boolean showUnit, boolean methodPrecision, Locale locale)
    {
        String pattern;

        // In precision mode, large units get three decimals (1.23456 km gives 1.235) and small
        // units one decimal (450 m gives 450.0); otherwise the value is rounded to a whole number.
        if(methodPrecision)
        {
            DistanceUnits distanceUnits = resolveDistanceUnits((float) valueMeters);

            if(distanceUnits == DistanceUnits.KILOMETERS || distanceUnits == DistanceUnits.MILES || distanceUnits == DistanceUnits.NAUTICAL_MILES) {
                pattern = "%.3f";
            }
            else if(distanceUnits == DistanceUnits.METERS || distanceUnits == DistanceUnits.FEETS || distanceUnits == DistanceUnits.YARDS) {
                pattern = "%.1f";
            }
            else {
                pattern = "%.3f";
            }
        }
        else {
            pattern = "%.0f";
        }

        return formatDistance(value, valueMeters, showUnit, pattern, locale);
    }

    public static String formatDistanceExtraPrecision(double value, double valueMeters, boolean showUnit)
    {
        return formatDistanceExtraPrecision(value, valueMeters, showUnit, AppSettings.getInstance().getLocale());
    }

    public static String formatDistanceExtraPrecision(double value, double valueMeters, boolean showUnit, Locale locale)
    {
        // Extra precision uses five decimals for km, mi and nmi, four for meters and yards, and
        // three for feet.
        DistanceUnits distanceUnits = resolveDistanceUnits((float) valueMeters);
        String pattern;

        if(distanceUnits == DistanceUnits.KILOMETERS || distanceUnits == DistanceUnits.MILES || distanceUnits == DistanceUnits.NAUTICAL_MILES) {
            pattern = "%.5f";
        }
        else if(distanceUnits == DistanceUnits.METERS || distanceUnits == DistanceUnits.YARDS) {
            pattern = "%.4f";
        }
        else if(distanceUnits == DistanceUnits.FEETS) {
            pattern = "%.3f";
        }
        else {
            pattern = "%.1f";
        }

        return formatDistance(value, valueMeters, showUnit, pattern, locale);
    }

    public static String formatDuration(double duration)
    {
        return formatDuration(duration, true);
    }

    public static String formatDuration(double duration, boolean showSeconds)
    {
        // Both shorter overloads default showSeconds and showHour to true.
        return formatDuration(duration, showSeconds, true);
    }

    public static String formatDuration(double duration, boolean showSeconds, boolean showHour)
    {
        // The fraction is truncated, and hours have no upper bound, so 90000 s gives 25 hours.
        int secondsTotal = (int) duration;

        int hours = secondsTotal / 3600;
        int minutes = (secondsTotal / 60) % 60;
        int seconds = secondsTotal % 60;

        // 3725 s gives hours 1, minutes 2, seconds 5, which prints "1h:02m:05s". Minutes are
        // zero-padded only when hours > 0, and with showHour false, 125 s prints "2m:05s".
        return (showHour || hours > 0 ?
                    (hours + "h" + ":") :
                    "") +
               ((hours > 0 && minutes < 10) ?
                    "0" :
                    "") + minutes + "m" +
               (showSeconds ?
                    (":" + (seconds < 10 ? "0" : "") + seconds + "s") :
                    "");
    }

    /**
     * Builds a spoken duration from localized resources in the app locale. Each part is left out
     * when zero, and the resource chosen depends on the count band.
     */
    public static String formatDurationTTS(Context context, double duration)
    {
        String timeHours = "";
        String timeMinutes = "";
        String timeSeconds = "";

        int secondsTotal = (int) duration;

        int hours = secondsTotal / 3600;
        int minutes = (secondsTotal / 60) % 60;
        int seconds = secondsTotal % 60;

        // Three bands pick the resource: exactly 1, 2 to 4, or 5 and more. The two plural forms
        // receive the number through String.format.
        if(hours > 0)
        {
            if(hours == 1) {
                timeHours = AppSettings.getStringForLocale(context, R.string.other_time_hour_singular, AppSettings.getInstance().getLocale());
            }

            if(hours >= 2 && hours <= 4) {
                timeHours = String.format(AppSettings.getStringForLocale(context, R.string.other_time_hour_2_3_4, AppSettings.getInstance().getLocale()), hours);
            }

            if(hours >= 5) {
                timeHours = String.format(AppSettings.getStringForLocale(context, R.string.other_time_hour_5_and_more, AppSettings.getInstance().getLocale()), hours);
            }
        }

        if(minutes > 0)
        {
            if(minutes == 1) {
                timeMinutes = AppSettings.getStringForLocale(context, R.string.other_time_minute_singular, AppSettings.getInstance().getLocale());
            }

            if(minutes >= 2 && minutes <= 4) {
                timeMinutes = String.format(AppSettings.getStringForLocale(context, R.string.other_time_minute_2_3_4, AppSettings.getInstance().getLocale()), minutes);
            }

            if(minutes >= 5) {
                timeMinutes = String.format(AppSettings.getStringForLocale(context, R.string.other_time_minute_5_and_more, AppSettings.getInstance().getLocale()), minutes);
            }
        }

        if(seconds > 0)
        {
            if(seconds == 1) {
                timeSeconds = AppSettings.getStringForLocale(context, R.string.other_time_second_singular, AppSettings.getInstance().getLocale());
            }

            if(seconds >= 2 && seconds <= 4) {
                timeSeconds = String.format(AppSettings.getStringForLocale(context, R.string.other_time_second_2_3_4, AppSettings.getInstance().getLocale()), seconds);
            }

            if(seconds >= 5) {
                timeSeconds = String.format(AppSettings.getStringForLocale(context, R.string.other_time_second_5_and_more, AppSettings.getInstance().getLocale()), seconds);
            }
        }

        String strFull = "";

        if(!timeHours.equals("")) {
            strFull = timeHours;
        }

        // Minutes follow hours with ", " when seconds come after, and with the localized "and"
        // otherwise; seconds are always attached with "and". So 3725 s reads as hours, minutes and
        // seconds, 3720 s as hours and minutes, and anything under one second gives an empty
        // string.
        if( !timeMinutes.equals("") && !timeSeconds.equals("")) {
            strFull += (!strFull.equals("") ? ", " : "") + timeMinutes;
        }
        else if(!timeMinutes.equals("") && timeSeconds.equals("")) {
            strFull += (!strFull.equals("") ? " " + AppSettings.getStringForLocale(context, R.string.other_and, AppSettings.getInstance().getLocale()) + " " : "") + timeMinutes;
        }

        if(!timeSeconds.equals("")) {
            strFull += (!strFull.equals("") ? " " + AppSettings.getStringForLocale(context, R.string.other_and, AppSettings.getInstance().getLocale()) + " " : "") + timeSeconds;
        }

        return strFull;
    }

    public static String formatElevation(double value, boolean showUnit, String pattern)
    {
        return formatElevation(value, showUnit, pattern, AppSettings.getInstance().getLocale());
    }

    public static String formatElevation(double value, boolean showUnit, String pattern, Locale locale)
    {
        // Appends the short label of the current elevation unit.
        return String.format(locale, pattern, value) +
               (showUnit ? " " + getInstance().getCurrentElevationUnitsShort() : "");
    }

    public static String formatElevation(double value, boolean showUnit, boolean decimals)
    {
        return formatElevation(value, showUnit, decimals, AppSettings.getInstance().getLocale());
    }

    public static String formatElevation(double value, boolean showUnit, boolean decimals, Locale locale)
    {
        String pattern;

        if(decimals)
        {
            // Kilometer elevations get three decimals, so meter-level detail stays visible; meters
            // and feet get one.
            if(AppSettings.getInstance().mElevationUnits == ElevationUnits.KILOMETERS) {
                pattern = "%.3f";
            }
            else {
                pattern = "%.1f";
            }
        }
        else {
            pattern = "%.0f";
        }

        return formatElevation(value, showUnit, pattern, locale);
    }

    public static String formatElevationChange(double value, boolean showUnit, String pattern)
    {
        return formatElevationChange(value, showUnit, pattern, AppSettings.getInstance().getLocale());
    }

    public static String formatElevationChange(double value, boolean showUnit, String pattern, Locale locale)
    {
        return String.format(locale, pattern, value) +
               (showUnit ? " " + getInstance().getCurrentElevationChangeUnitsShort() : "");
    }

    public static String formatElevationChange(double value, boolean showUnit, boolean methodPrecision)
    {
        return formatElevationChange(value, showUnit, methodPrecision, AppSettings.getInstance().getLocale());
    }

    public static String formatElevationChange(double value, boolean showUnit, boolean methodPrecision, Locale locale)
    {
        String pattern;

        // Precision mode keeps one decimal for both degrees and percent.
        if(methodPrecision) {
            pattern = "%.1f";
        }
        else {
            pattern = "%.0f";
        }

        return formatElevationChange(value, showUnit, pattern, locale);
    }

    public static String formatElevationChangeExtraPrecision(double value, boolean showUnit)
    {
        return formatElevationChangeExtraPrecision(value, showUnit, AppSettings.getInstance().getLocale());
    }

    public static String formatElevationChangeExtraPrecision(double value, boolean showUnit, Locale locale)
    {
        String pattern = "%.3f";

        return formatElevationChange(value, showUnit, pattern, locale);
    }

    public static String formatElevationExtraPrecision(double value, boolean showUnit)
    {
        return formatElevationExtraPrecision(value, showUnit, AppSettings.getInstance().getLocale());
    }

    public static String formatElevationExtraPrecision(double value, boolean showUnit, Locale locale)
    {
        String pattern;

        // Extra precision is coarser for smaller units: five decimals for km, four for m, three
        // for ft, and one for anything else.
        if(AppSettings.getInstance().mElevationUnits == ElevationUnits.KILOMETERS) {
            pattern = "%.5f";
        }
        else if(AppSettings.getInstance().mElevationUnits == ElevationUnits.METERS) {
            pattern = "%.4f";
        }
        else if(AppSettings.getInstance().mElevationUnits == ElevationUnits.FEETS) {
            pattern = "%.3f";
        }
        else {
            pattern = "%.1f";
        }

        return formatElevation(value, showUnit, pattern, locale);
    }

    public static String formatFileSize(long size)
    {
        return formatFileSize(size, "%.2f");
    }

    public static String formatFileSize(long size, String pattern)
    {
        // The smallest unit whose value is at most 1024 is chosen. 5,000,000 bytes gives 4882.8
        // kB, which is over 1024, so it prints as 4.77 MB. GB is the last step. Sizes under 1 kB
        // still print in kB, so 512 bytes gives 0.50 kB.
        float kb = size / FILE_SIZE_KB_DIVIDER;

        if(kb <= 1024f)
        {
            return String.format(AppSettings.getInstance().getLocale(), pattern, kb) + " " + FILE_SIZE_KB_STRING;
        }
        else
        {
            float mb = size / FILE_SIZE_MB_DIVIDER;

            if(mb <= 1024f)
            {
                return String.format(AppSettings.getInstance().getLocale(), pattern, mb) + " " + FILE_SIZE_MB_STRING;
            }
            else
            {
                float gb = size / FILE_SIZE_GB_DIVIDER;

                return String.format(AppSettings.getInstance().getLocale(), pattern, gb) + " " + FILE_SIZE_GB_STRING;
            }
        }
    }

    public static String formatHeartrate(double value, boolean showUnit, String pattern)
    {
        return formatHeartrate(value, showUnit, pattern, AppSettings.getInstance().getLocale());
    }

    public static String formatHeartrate(double value, boolean showUnit, String pattern, Locale locale)
    {
        return String.format(locale, pattern, value) +
               (showUnit ? " " + getInstance().getCurrentHeartrateUnitsShort() : "");
    }

    public static String formatHeartrate(double value, boolean showUnit, boolean methodPrecision)
    {
        return formatHeartrate(value, showUnit, methodPrecision, AppSettings.getInstance().getLocale());
    }

    public static String formatHeartrate(double value, boolean showUnit, boolean methodPrecision, Locale locale)
    {
        String pattern;

        if(methodPrecision) {
            pattern = "%.1f";
        }
        else {
            pattern = "%.0f";
        }

        return formatHeartrate(value, showUnit, pattern, locale);
    }

    public static String formatHeartrateExtraPrecision(double value, boolean showUnit)
    {
        return formatHeartrateExtraPrecision(value, showUnit, AppSettings.getInstance().getLocale());
    }

    public static String formatHeartrateExtraPrecision(double value, boolean showUnit, Locale locale)
    {
        String pattern = "%.3f";

        return formatHeartrate(value, showUnit, pattern, locale);
    }

    public static String formatPercentage(double value, boolean showUnit, String pattern)
    {
        return formatPercentage(value, showUnit, pattern, AppSettings.getInstance().getLocale());
    }

    public static String formatPercentage(double value, boolean showUnit, String pattern, Locale locale)
    {
        return String.format(locale, pattern, value) +
               (showUnit ? " " + getInstance().getCurrentPercentageUnitsShort() : "");
    }

    public static String formatPercentage(double value, boolean showUnit, boolean methodPrecision)
    {
        return formatPercentage(value, showUnit, methodPrecision, AppSettings.getInstance().getLocale());
    }

    public static String formatPercentage(double value, boolean showUnit, boolean methodPrecision, Locale locale)
    {
        String pattern;

        if(methodPrecision) {
            // Percentages keep two decimals in precision mode.
            pattern = "%.2f";
        }
        else {
            pattern = "%.0f";
        }

        return formatPercentage(value, showUnit, pattern, locale);
    }

    public static String formatPower(double value, boolean showUnit, String pattern)
    {
        return formatPower(value, showUnit, pattern, AppSettings.getInstance().getLocale());
    }

    public static String formatPower(double value, boolean showUnit, String pattern, Locale locale)
    {
        return String.format(locale, pattern, value) +
               (showUnit ? " " + getInstance().getCurrentPowerUnitsShort() : "");
    }

    public static String formatPower(double value, boolean showUnit, boolean methodPrecision)
    {
        return formatPower(value, showUnit, methodPrecision, AppSettings.getInstance().getLocale());
    }

    public static String formatPower(double value, boolean showUnit, boolean methodPrecision, Locale locale)
    {
        String pattern;

        if(methodPrecision) {
            pattern = "%.1f";
        }
        else {
            pattern = "%.0f";
        }

        return formatPower(value, showUnit, pattern, locale);
    }

    public static String formatPowerExtraPrecision(double value, boolean showUnit)
    {
        return formatPowerExtraPrecision(value, showUnit, AppSettings.getInstance().getLocale());
    }

    public static String formatPowerExtraPrecision(double value, boolean showUnit, Locale locale)
    {
        String pattern = "%.3f";

        return formatPower(value, showUnit, pattern, locale);
    }

    public static String formatPrecipitation(double value, boolean showUnit, String pattern)
    {
        return formatPrecipitation(value, showUnit, pattern, AppSettings.getInstance().getLocale());
    }

    public static String formatPrecipitation(double value, boolean showUnit, String pattern, Locale locale)
    {
        return String.format(locale, pattern, value) +
               (showUnit ? " " + getInstance().getCurrentPrecipitationUnitsShort() : "");
    }

    public static String formatPrecipitation(double value, boolean showUnit, boolean methodPrecision)
    {
        return formatPrecipitation(value, showUnit, methodPrecision, AppSettings.getInstance().getLocale());
    }

    public static String formatPrecipitation(double value, boolean showUnit, boolean methodPrecision, Locale locale)
    {
        String pattern;

        if(methodPrecision) {
            // Precipitation keeps two decimals in precision mode, so inch values stay readable.
            pattern = "%.2f";
        }
        else {
            pattern = "%.0f";
        }

        return formatPrecipitation(value, showUnit, pattern, locale);
    }

    public static String formatPressure(double value, boolean showUnit, String pattern)
    {
        return formatPressure(value, showUnit, pattern, AppSettings.getInstance().getLocale());
    }

    public static String formatPressure(double value, boolean showUnit, String pattern, Locale locale)
    {
        return String.format(locale, pattern, value) +
               (showUnit ? " " + getInstance().getCurrentPressureUnitsShort() : "");
    }

    public static String formatPressure(double value, boolean showUnit, boolean methodPrecision)
    {
        return formatPressure(value, showUnit, methodPrecision, AppSettings.getInstance().getLocale());
    }

    public static String formatPressure(double value, boolean showUnit, boolean methodPrecision, Locale locale)
    {
        String pattern;

        if(methodPrecision) {
            pattern = "%.1f";
        }
        else {
            pattern = "%.0f";
        }

        return formatPressure(value, showUnit, pattern, locale);
    }

    public static String formatSpeed(double value, boolean showUnit, String pattern)
    {
        return formatSpeed(value, showUnit, pattern, AppSettings.getInstance().getLocale());
    }

    public static String formatSpeed(double value, boolean showUnit, String pattern, Locale locale)
    {
        return String.format(locale, pattern, value) +
               (showUnit ? " " + getInstance().getCurrentSpeedUnitsShort() : "");
    }

    public static String formatSpeed(double value, boolean showUnit, boolean methodPrecision)
    {
        return formatSpeed(value, showUnit, methodPrecision, AppSettings.getInstance().getLocale());
    }

    public static String formatSpeed(double value, boolean showUnit, boolean methodPrecision, Locale locale)
    {
        String pattern;

        if(methodPrecision) {
            pattern = "%.1f";
        }
        else {
            pattern = "%.0f";
        }

        return formatSpeed(value, showUnit, pattern, locale);
    }

    public static String formatSpeedChange(double value, boolean showUnit, String pattern)
    {
        return formatSpeedChange(value, showUnit, pattern, AppSettings.getInstance().getLocale());
    }

    public static String formatSpeedChange(double value, boolean showUnit, String pattern, Locale locale)
    {
        return String.format(locale, pattern, value) +
               (showUnit ? " " + getInstance().getCurrentSpeedChangeUnitsShort() : "");
    }

    public static String formatSpeedChange(double value, boolean showUnit, boolean methodPrecision)
    {
        return formatSpeedChange(value, showUnit, methodPrecision, AppSettings.getInstance().getLocale());
    }

    public static String formatSpeedChange(double value, boolean showUnit, boolean methodPrecision, Locale locale)
    {
        String pattern;

        if(methodPrecision) {
            pattern = "%.1f";
        }
        else {
            pattern = "%.0f";
        }

        return formatSpeedChange(value, showUnit, pattern, locale);
    }

    public static String formatSpeedChangeExtraPrecision(double value, boolean showUnit)
    {
        return formatSpeedChangeExtraPrecision(value, showUnit, AppSettings.getInstance().getLocale());
    }

    public static String formatSpeedChangeExtraPrecision(double value, boolean showUnit, Locale locale)
    {
        String pattern = "%.3f";

        return formatSpeedChange(value, showUnit, pattern, locale);
    }

    public static String formatSpeedExtraPrecision(double value, boolean showUnit)
    {
        return formatSpeedExtraPrecision(value, showUnit, AppSettings.getInstance().getLocale());
    }

    public static String formatSpeedExtraPrecision(double value, boolean showUnit, Locale locale)
    {
        String pattern = "%.3f";

        return formatSpeed(value, showUnit, pattern, locale);
    }

    public static String formatTemperature(double value, boolean showUnit, String pattern)
    {
        return formatTemperature(value, showUnit, pattern, AppSettings.getInstance().getLocale());
    }

    public static String formatTemperature(double value, boolean showUnit, String pattern, Locale locale)
    {
        return String.format(locale, pattern, value) +
               (showUnit ? " " + getInstance().getCurrentTemperatureUnitsShort() : "");
    }

    public static String formatTemperature(double value, boolean showUnit, boolean methodPrecision)
    {
        return formatTemperature(value, showUnit, methodPrecision, AppSettings.getInstance().getLocale());
    }

    public static String formatTemperature(double value, boolean showUnit, boolean methodPrecision, Locale locale)
    {
        String pattern;

        if(methodPrecision) {
            pattern = "%.1f";
        }
        else {
            pattern = "%.0f";
        }

        return formatTemperature(value, showUnit, pattern, locale);
    }

    public static String formatTemperatureExtraPrecision(double value, boolean showUnit)
    {
        return formatTemperatureExtraPrecision(value, showUnit, AppSettings.getInstance().getLocale());
    }

    public static String formatTemperatureExtraPrecision(double value, boolean showUnit, Locale locale)
    {
        String pattern = "%.3f";

        return formatTemperature(value, showUnit, pattern, locale);
    }

    public static String formatTime(ContextThemeWrapper context, long timeMillis, LatLng latLng, boolean showDate, boolean showTime, boolean showTzOffset)
    {
        // These overloads always show seconds and force no zone, so the settings and latLng decide
        // the zone. A millis value always parses.
        return formatTime(context, parseDateTime(timeMillis), latLng, showDate, showTime, true, false, false, showTzOffset);
    }

    public static String formatTime(ContextThemeWrapper context, String time, LatLng latLng, boolean showDate, boolean showTime, boolean showTzOffset)
    {
        try
        {
            return formatTime(context, parseDateTime(time), latLng, showDate, showTime, true, false, false, showTzOffset);
        }
        catch (Exception e) {
            // If the text cannot be parsed, it is returned exactly as given.
            return time;
        }
    }

    public static String formatTime(ContextThemeWrapper context, Date date)
    {
        // Forces the system zone and appends the UTC offset, ignoring the time zone setting.
        return formatTime(context, new DateTime(date), null, true, true, true, true, false, true);
    }

    public static String formatTime(ContextThemeWrapper context, Date date, boolean showDate, boolean showTime, boolean forceTzLocal, boolean forceTzUtc, boolean showTzOffset)
    {
        return formatTime(context, new DateTime(date), null, showDate, showTime, true, forceTzLocal, forceTzUtc, showTzOffset);
    }

    /**
     * Shared formatter. It takes the resource locale, chooses the zone, builds a locale pattern,
     * formats, and optionally appends the offset of that same zone.
     */
    private static String formatTime(ContextThemeWrapper context, DateTime time, LatLng latLng, boolean showDate, boolean showTime, boolean showSeconds, boolean forceTzLocal, boolean forceTzUtc, boolean showTzOffset)
    {
        Locale locale;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = context.getResources().getConfiguration().getLocales().get(0);
        }
        else {
            //noinspection deprecation
            locale = context.getResources().getConfiguration().locale;
        }

        // The zone is fixed first, because both the printed time and the offset suffix must use
        // it.
        DateTimeZone timeZone = getTimeZone(time, latLng, forceTzLocal, forceTzUtc);
        String pattern = getPattern(locale, showDate, showTime, showSeconds);
        DateTimeFormatter dateTimeFormatter = DateTimeFormat.forPattern(pattern).withLocale(locale);

        String formattedTime;

        try
        {
            formattedTime = time.toDateTime(timeZone).toString(dateTimeFormatter);
        }
        catch (IllegalArgumentException e)
        {
            System.setProperty("org.joda.time.DateTimeZone.Provider", "com.velsarel.android.app.gpxviewer.util.FastDateTimeZoneProvider");
            formattedTime = time.toDateTime(timeZone).toString(dateTimeFormatter);
        }

        if(showTzOffset)
        {
            // An offset of +5:30 (19,800,000 ms) gives hours 5 and minutes 30, so " (UTC+05:30)".
            // For −3:30, long division truncates toward zero, giving hours −3 and abs(−30)
            // minutes, so "UTC-03:30". A zero offset prints "UTC±00:00".
            long tzOffsetMillis = timeZone.getOffset(time.getMillis());

            long tzOffsetMillisHours = tzOffsetMillis / (1000 * 60 * 60);
            long tzOffsetMillisMinutes = Math.abs((tzOffsetMillis / (1000 * 60)) % 60);

            formattedTime +=
                    " (" +
                    "UTC" +
                    (tzOffsetMillisHours != 0 ?
                        (tzOffsetMillisHours >= 0 ? "+" : "-") :
                        "\u00B1") +
                    ((tzOffsetMillisHours <= 9 && tzOffsetMillisHours >= -9) ? "0" : "") +
                    Math.abs(tzOffsetMillisHours) +
                    ":" +
                    (tzOffsetMillisMinutes <= 9 ? "0" : "") +
                    tzOffsetMillisMinutes +
                    ")";
        }

        return formattedTime;
    }

    public static String formatTimeDay(ContextThemeWrapper context, Date date)
    {
        // Comparing midnight-normalized dates in the default zone treats any time on the same
        // calendar day as equal.
        Date dateWithoutTime = removeTime(date);
        Date todayWithoutTime = removeTime(new Date());
        Date tomorrowWithoutTime = removeTime(getTomorrow());

        if(todayWithoutTime.compareTo(dateWithoutTime) == 0)
        {
            return AppSettings.getStringForLocale(context, R.string.other_today, AppSettings.getInstance().getLocale());
        }
        else if(tomorrowWithoutTime.compareTo(dateWithoutTime) == 0)
        {
            return AppSettings.getStringForLocale(context, R.string.other_tomorrow, AppSettings.getInstance().getLocale());
        }
        else
        {
            DateTime dateTime = new DateTime(dateWithoutTime);
            // forceTzLocal selects the system zone whatever the time zone setting holds.
            DateTimeZone timezone = getTimeZone(dateTime, null, true, false);

            // Short weekday, day without padding, short month, for example "Mon 5 Jan" in English;
            // the first letter is capitalized for locales whose short names are lowercase.
            DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder()
                    .appendDayOfWeekShortText()
                    .appendLiteral(" ")
                    .appendDayOfMonth(1)
                    .appendLiteral(" ")
                    .appendMonthOfYearShortText();

            DateTimeFormatter formatter = builder.toFormatter().withLocale(AppSettings.getInstance().getLocale());

            String formattedDate;

            try
            {
                formattedDate = dateTime.toDateTime(timezone).toString(formatter);
            }
            catch (IllegalArgumentException e)
            {
                System.setProperty("org.joda.time.DateTimeZone.Provider", "com.velsarel.android.app.gpxviewer.util.FastDateTimeZoneProvider");
                formattedDate = dateTime.toDateTime(timezone).toString(formatter);
            }

            return Text.capitalizeFirstLetter(formattedDate);
        }
    }

    public static String formatTimeLocal(ContextThemeWrapper context, Date date)
    {
        // Same as formatTime(context, date) but without the offset suffix.
        return formatTime(context, new DateTime(date), null, true, true, true, true, false, false);
    }

    public static String formatTimeOnlyDate(ContextThemeWrapper context, Date date)
    {
        // Date only, in the system zone.
        return formatTime(context, new DateTime(date), null, true, false, true, true, false, false);
    }

    public static String formatTimeOnlyTime(ContextThemeWrapper context, long dateTimeMillis, boolean showSeconds)
    {
        // Time only, in the system zone; seconds follow showSeconds.
        return formatTime(context, parseDateTime(dateTimeMillis), null, false, true, showSeconds, true, false, false);
    }

    public static String formatTimeOnlyTime(ContextThemeWrapper context, Date date, boolean showSeconds)
    {
        return formatTime(context, new DateTime(date), null, false, true, showSeconds, true, false, false);
    }

    public static String formatTimeUni(long dateTimeMillis, boolean withTime)
    {
        // If formatting fails, the raw millis are returned as text.
        String dateTime = formatTimeUni(new Date(dateTimeMillis), withTime);

        if (!dateTime.equals("")) {
            return dateTime;
        }
        else {
            return String.valueOf(dateTimeMillis);
        }
    }

    public static String formatTimeUni(Date date, boolean withTime)
    {
        try
        {
            // Underscores and hyphens only, no colons or spaces, printed in the default Joda zone;
            // any exception gives an empty string.
            String pattern = withTime ? "yyyy-MM-dd_HH-mm-ss" : "yyyy-MM-dd";
            DateTime dateTime = new DateTime(date);

            return dateTime.toString(DateTimeFormat.forPattern(pattern));
        }
        catch(Exception ignore) {
            return "";
        }
    }

    /**
     * Creates the instance on first use; after destroyInstance the labels are back to the English
     * defaults.
     */
    public static Unit getInstance()
    {
        if(mInstance != null) {
            return mInstance;
        }
        else {
            return createInstance();
        }
    }

    private static String getPattern(Locale locale, boolean showDate, boolean showTime, boolean showSeconds)
    {
        // Joda style characters: 'S' short, 'M' medium, '-' omitted
        char dateStyle = (showDate ? 'S' : '-');
        char timeStyle = (showTime ? 'M' : '-');
        char dateTimeStyle[] = { dateStyle, timeStyle };

        // Joda style letters: S is short, M is medium and - leaves that part out, so "S-" is date
        // only and "-M" time only.
        String pattern = DateTimeFormat.patternForStyle(new String(dateTimeStyle), locale);

        // Replace "yy" with "yyyy" in date format, if needed
        if(!pattern.contains("yyyy"))
        {
            // A two-digit year is widened to four; the check stops an existing yyyy from being
            // doubled.
            pattern = pattern.replace("yy", "yyyy");
        }

        // Time part
        if(AppSettings.getInstance().mHour24Format)
        {
            // 24-hour mode switches every h to H and removes the AM/PM marker.
            pattern = pattern.replace("h", "H");

            // Remove time period (AM/PM)
            if(pattern.contains("a")) {
                pattern = pattern.replace("a", "");
            }
        }
        else
        {
            // 12-hour mode switches H to h. When the locale pattern has no marker, " aa " is
            // inserted after the last s, so "h:mm:ss" becomes "h:mm:ss aa "; otherwise any a is
            // widened to aa.
            pattern = pattern.replace("H", "h");

            int index;

            // Add time period (AM/PM)
            if(!pattern.contains("a") && (index = pattern.lastIndexOf("s")) > -1) {
                pattern = pattern.substring(0, index + 1) + " aa " + pattern.substring(index + 1); // For example mm:ss aa
            }
            else {
                pattern = pattern.replace("a", "aa"); // Locale default format is showed
            }
        }

        // Seconds
        if(showTime && !showSeconds)
        {
            // "HH:mm:ss" becomes "HH:mms" after the first replace and "HH:mm" after the second.
            pattern = pattern.replace(":s", "");
            pattern = pattern.replace("s", "");
        }

        return pattern;
    }

    public static float getSecondsDifference(long startTimeMillis, long endTimeMillis)
    {
        // 1500 ms gives 1.5 s; the result is negative when end comes before start.
        return (endTimeMillis - startTimeMillis) * 0.001f; // Seconds
    }

    public static float getSecondsDifference(long startTimeMillis, String endTime)
    {
        long endTimeMillis;

        try {
            endTimeMillis = Unit.parseDateTime(endTime).getMillis();
        } catch (Exception e) {
            // An unparsable end time gives 0.
            return 0;
        }

        return (endTimeMillis - startTimeMillis) * 0.001f;
    }

    public static float getSecondsDifference(String startTime, String endTime)
    {
        long startTimeMillis;
        long endTimeMillis;

        try
        {
            startTimeMillis = Unit.parseDateTime(startTime).getMillis();
            endTimeMillis = Unit.parseDateTime(endTime).getMillis();
        } catch (Exception e) {
            // If either string fails to parse, the result is 0.
            return 0;
        }

        return (endTimeMillis - startTimeMillis) * 0.001f;
    }

    public static DateTimeZone getTimeZone(DateTime date, LatLng latLng, boolean forceTzLocal, boolean forceTzUtc)
    {
        // forceTzUtc overrides everything, and the UTC setting holds unless forceTzLocal is set.
        if(!forceTzUtc && (AppSettings.getInstance().mTimeZoneType != TimeZoneType.UTC || forceTzLocal))
        {
            // The position-based zone is used only when the setting is neither UTC nor SYSTEM,
            // local time is not forced, and a position exists; otherwise the device default zone
            // applies.
            if(AppSettings.getInstance().mTimeZoneType != TimeZoneType.SYSTEM && !forceTzLocal && latLng != null)
            {
                String tzId = TimezoneMapper.latLngToTimezoneString(latLng.latitude, latLng.longitude);

                // getZone turns the named zone into a fixed offset valid at this instant.
                return getZone(tzId, date.toDate());
            }
            else
            {
                String tzId = TimeZone.getDefault().getID();

                return getZone(tzId, date.toDate());
            }
        }
        else {
            return DateTimeZone.UTC;
        }
    }

    public static Date getTomorrow()
    {
        // The current moment plus one calendar day in the default zone, keeping the time of day;
        // formatTimeDay strips the time.
        GregorianCalendar tomorrow = new GregorianCalendar();
        tomorrow.add(GregorianCalendar.DAY_OF_MONTH, 1);

        return tomorrow.getTime();
    }

    public static Date getYesterday()
    {
        GregorianCalendar yesterday = new GregorianCalendar();
        yesterday.add(GregorianCalendar.DAY_OF_MONTH, -1);

        return yesterday.getTime();
    }

    /**
     * Turns a zone id into a fixed offset for one date: the raw offset, plus the DST savings if
     * that date falls in daylight time. A zone with +1 h raw and 1 h DST gives +2 h for a summer
     * date. The result does not follow later DST transitions.
     */
    private static DateTimeZone getZone(String tzId, Date date)
    {
        if(tzId == null) {
            // A null id, for instance when no zone is found for the position, falls back to UTC.
            return DateTimeZone.UTC;
        }

        final TimeZone tz = TimeZone.getTimeZone(tzId);

        if(tz == null) {
            return DateTimeZone.UTC;
        }

        long tzOffset = tz.getRawOffset();

        if(tz.inDaylightTime(date)) {
            tzOffset += tz.getDSTSavings();
        }

        return DateTimeZone.forOffsetMillis((int) tzOffset);
    }

    public static boolean isHour24Format(Locale locale)
    {
        // "SM" means short date and medium time; an H in that locale pattern means the locale uses
        // a 24-hour clock.
        return DateTimeFormat.patternForStyle("SM", locale).contains("H");
    }

    public static float kilometersPerHourToMetersPerSecond(float kilometersPerHour)
    {
        // 36 km/h gives 10 m/s.
        return kilometersPerHour / 3.6f;
    }

    public static float kilometersToMeters(float kilometers)
    {
        // Dividing by 0.001 multiplies by 1000, so 2.5 km gives 2500 m.
        return kilometers / 0.001f;
    }

    public static float knotsToMetersPerSecond(float knots)
    {
        return knots / 1.9438444f;
    }

    public static LatLng latLngStringToLatLng(String latlng, String delimiter)
    {
        // Degree, minute and second symbols become spaces before splitting, so with a space
        // delimiter "48°51'" becomes separate tokens; commas become dots for parsing.
        ArrayList<String> list = coordinatesStringToArray(latlng
                                  .replace("\u00B0", " ")
                                  .replace("'", " ")
                                  .replace("\"", " "), delimiter, false, true
                                );

        // Each notation needs an exact token count: 2 for degrees, 4 for degrees with minutes, and
        // 6 for DMS. Any other count, or a parse error, gives (0, 0).
        if(AppSettings.getInstance().mLatLngFormat == CoordinateTypeLatLngFormat.DEG)
        {
            if(list.size() == 2)
            {
                try
                {
                    double latitude = Double.parseDouble(list.get(0));
                    double longitude = Double.parseDouble(list.get(1));

                    return new LatLng(latitude, longitude);
                }
                catch (Exception e) {
                    return new LatLng(0, 0);
                }
            }
        }
        else if(AppSettings.getInstance().mLatLngFormat == CoordinateTypeLatLngFormat.DEG_MIN)
        {
            if(list.size() == 4)
            {
                try
                {
                    double deg = Double.parseDouble(list.get(0));
                    double minutes = (deg < 0 ? -1f : 1f) * Double.parseDouble(list.get(1));
                    double deg2 = Double.parseDouble(list.get(2));
                    double minutes2 = (deg2 < 0 ? -1f : 1f) * Double.parseDouble(list.get(3));

                    // Degrees plus minutes / 60 for each axis, with the minutes taking the sign of
                    // the degrees, so "48 51.498 2 17.67" gives about 48.8583, 2.2945.
                    return new LatLng(deg + minutes / 60.0, deg2 + minutes2 / 60.0);
                }
                catch (Exception e) {
                    return new LatLng(0, 0);
                }
            }
        }
        else if( AppSettings.getInstance().mLatLngFormat == CoordinateTypeLatLngFormat.DEG_MIN_SEC ||
                 AppSettings.getInstance().mLatLngFormat == CoordinateTypeLatLngFormat.LETTERS_DEG_MIN_SEC)
        {
            // The letters are removed and turned into signs only in the lettered notation, and
            // only when at least six tokens exist.
            if(AppSettings.getInstance().mLatLngFormat == CoordinateTypeLatLngFormat.LETTERS_DEG_MIN_SEC && list.size() >= 6)
            {
                int i = 0;
                while(i < list.size())
                {
                    if(!list.get(i).equalsIgnoreCase("s") &&
                       !list.get(i).equalsIgnoreCase("n") &&
                       !list.get(i).equalsIgnoreCase("w") &&
                       !list.get(i).equalsIgnoreCase("e"))
                    {
                        if( list.get(i).toLowerCase(AppSettings.LOCALE).startsWith("s") ||
                            list.get(i).toLowerCase(AppSettings.LOCALE).startsWith("n") ||
                            list.get(i).toLowerCase(AppSettings.LOCALE).startsWith("w") ||
                            list.get(i).toLowerCase(AppSettings.LOCALE).startsWith("e"))
                        {
                            // A token with a letter prefix keeps its number: "S33" becomes "-33"
                            // and "N33" becomes "33".
                            list.set(i, (list.get(i).toLowerCase(AppSettings.LOCALE).startsWith("s") ||
                                         list.get(i).toLowerCase(AppSettings.LOCALE).startsWith("w") ? "-" : "") +
                                        list.get(i).substring(1)
                            );
                        }

                        i++;
                    }
                    else
                    {
                        if(list.get(i).equalsIgnoreCase("s") ||
                           list.get(i).equalsIgnoreCase("w"))
                        {
                            // A standalone S or W negates the next token; every standalone letter
                            // is then removed, and i stays where it is because the list shifts.
                            if ((i + 1) < list.size()) {
                                list.set(i + 1, "-" + list.get(i + 1));
                            }
                        }

                        list.remove(i);
                    }
                }
            }

            if(list.size() == 6)
            {
                String degStr = "";
                String minStr = "";
                String secStr = "";

                try
                {
                    degStr = list.get(0);
                    double deg = Double.parseDouble(degStr);

                    minStr = list.get(1);
                    // Minutes and seconds take the sign of the degrees, so "-12 30 0" gives -12.5
                    // rather than -11.5.
                    double minutes = (deg < 0 ? -1f : 1f) * Double.parseDouble(minStr);

                    secStr = list.get(2);
                    double seconds = (deg < 0 ? -1f : 1f) * Double.parseDouble(secStr);

                    degStr = list.get(3);
                    double deg2 = Double.parseDouble(degStr);

                    minStr = list.get(4);
                    double minutes2 = (deg2 < 0 ? -1f : 1f) * Double.parseDouble(minStr);

                    secStr = list.get(5);
                    double seconds2 = (deg2 < 0 ? -1f : 1f) * Double.parseDouble(secStr);

                    // "S 12 30 0 E 45 15 0" with a space delimiter becomes -12, 30, 0, 45, 15, 0,
                    // which gives latitude -12.5 and longitude 45.25.
                    double latitude = deg + (minutes + seconds / 60f) / 60f;
                    double longitude = deg2 + (minutes2 + seconds2 / 60f) / 60f;

                    return new LatLng(latitude, longitude);
                }
                catch (Exception e) {
                    return new LatLng(0, 0);
                }
            }
        }

        return new LatLng(0, 0);
    }

    public static float metersPerSecondToKilometersPerHour(float metersPerSecond)
    {
        // 10 m/s gives 36 km/h.
        return metersPerSecond * 3.6f;
    }

    public static float metersPerSecondToKnots(float metersPerSecond)
    {
        return metersPerSecond * 1.9438444f;
    }

    public static float metersPerSecondToMilesPerHour(float metersPerSecond)
    {
        // Miles per hour per meter per second; 10 m/s gives about 22.37 mph.
        return metersPerSecond * 2.2369363f;
    }

    public static float metersToFeets(float meters)
    {
        return meters * 3.28084f;
    }

    public static float metersToKilometers(float meters)
    {
        // 1500 m gives 1.5 km.
        return meters * 0.001f;
    }

    public static float metersToMiles(float meters)
    {
        // 1609.34 m gives about 1 mile.
        return meters * 0.0006213712f;
    }

    public static float metersToNauticalMiles(float meters)
    {
        // 1852 m gives about 1 nautical mile.
        return meters * 0.0005399568f;
    }

    public static float metersToYards(float meters)
    {
        return meters * 1.0936133f;
    }

    public static LatLng mgrsToLatLng(String mgrsRef)
    {
        try
        {
            // Any parse or conversion exception from jcoord gives LatLng(0, 0).
            MGRSRef ref = new MGRSRef(mgrsRef);
            uk.me.jstott.jcoord.LatLng jcoord = ref.toLatLng();

            return new LatLng(jcoord.getLatitude(), jcoord.getLongitude());
        }
        catch(Exception e) {
            return new LatLng(0, 0);
        }
    }

    public static float milesPerHourToMetersPerSecond(float milesPerHour)
    {
        return milesPerHour / 2.2369363f;
    }

    public static float milesToMeters(float miles)
    {
        return miles / 0.0006213712f;
    }

    public static float millimetersToInches(float millimeters)
    {
        return millimeters * 0.03937008f;
    }

    public static float nauticalMilesToMeters(float nauticalMiles)
    {
        return nauticalMiles / 0.0005399568f;
    }

    public static DateTime parseDateTime(long millis)
    {
        return new DateTime(millis);
    }

    public static DateTime parseDateTime(String timeStr)
    {
        DateTime result;

        try
        {
            // The ISO form is tried first. On failure, T becomes a space and the text is parsed
            // with a pattern ending in a numeric zone offset. If that fails too, the exception
            // reaches the caller.
            result = DateTime.parse(timeStr);
        }
        catch(Exception e)
        {
            final String ISO_PATTERN = "yyyy-MM-dd HH:mm:ss.SSSZ";
            timeStr = timeStr.replace("T", " ");

            result = DateTimeFormat.forPattern(ISO_PATTERN).parseDateTime(timeStr);
        }

        return result;
    }

    public static long parseDateTimeMillis(String timeStr)
    {
        try {
            return parseDateTime(timeStr).getMillis();
        } catch (Exception e) {
            // 0 on failure, which cannot be told apart from the epoch itself.
            return 0;
        }
    }

    public static float percentOfSlopeToAngleOfIncline(float percent)
    {
        // Inverse of angleOfInclineToPercentOfSlope; a slope of 100 gives 45°.
        return (float) Math.toDegrees(Math.atan(percent / 100f));
    }

    public static Date removeTime(Date date)
    {
        // Midnight of the same day in the default zone; formatTimeDay compares dates with this.
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(date);

        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        return calendar.getTime();
    }

    /**
     * Composite settings resolve to their small or large unit by magnitude: with IMPERIAL_FT_MI,
     * 1200 m gives FEETS and 2000 m gives MILES. Single-unit settings are returned unchanged. The
     * thresholds are 1000 m, about 1609.34 m and about 1852 m.
     */
    public static DistanceUnits resolveDistanceUnits(float valueMeters)
    {
        if(AppSettings.getInstance().mDistanceUnits == DistanceUnits.METRIC_M_KM)
        {
            if(valueMeters < kilometersToMeters(1f)) {
                return DistanceUnits.METERS;
            }
            else {
                return DistanceUnits.KILOMETERS;
            }
        }
        else if(AppSettings.getInstance().mDistanceUnits == DistanceUnits.IMPERIAL_FT_MI)
        {
            if(valueMeters < milesToMeters(1f)) {
                return DistanceUnits.FEETS;
            }
            else {
                return DistanceUnits.MILES;
            }
        }
        else if(AppSettings.getInstance().mDistanceUnits == DistanceUnits.IMPERIAL_YD_MI)
        {
            if(valueMeters < milesToMeters(1f)) {
                return DistanceUnits.YARDS;
            }
            else {
                return DistanceUnits.MILES;
            }
        }
        else if(AppSettings.getInstance().mDistanceUnits == DistanceUnits.NAUTICAL_M_NMI)
        {
            if(valueMeters < nauticalMilesToMeters(1f)) {
                return DistanceUnits.METERS;
            }
            else {
                return DistanceUnits.NAUTICAL_MILES;
            }
        }
        else {
            return AppSettings.getInstance().mDistanceUnits;
        }
    }

    public static LatLng utmToLatLng(String utm, String delimiter)
    {
        try
        {
            // The same tokenizing as Lat/Long, with symbols stripped and commas turned into dots;
            // "33T 500000 5000000" with a space delimiter gives three tokens.
            ArrayList<String> utmList = coordinatesStringToArray(utm, delimiter, false, true);

            if( utmList.size() == 3 && utmList.get(0).length() >= 2 &&
                utmList.get(1).length() >= 1 && utmList.get(2).length() >= 1)
            {
                // Everything before the last character of the zone token is the longitude zone,
                // and the last character is the latitude band; a non-numeric prefix throws and is
                // caught below.
                int longZone = Integer.parseInt(utmList.get(0).substring(0, utmList.get(0).length() - 1));
                char latZone = utmList.get(0).charAt(utmList.get(0).length() - 1);
                double easting = Double.parseDouble(utmList.get(1));
                double northing = Double.parseDouble(utmList.get(2));

                UTMRef utmRef = new UTMRef(longZone, latZone, easting, northing);
                uk.me.jstott.jcoord.LatLng jcoord = utmRef.toLatLng();

                return new LatLng(jcoord.getLatitude(), jcoord.getLongitude());
            }
            else {
                return new LatLng(0, 0);
            }
        }
        catch(Exception e) {
            return new LatLng(0, 0);
        }
    }

    public static float yardsToMeters(float yards)
    {
        return yards / 1.0936133f;
    }

    /**
     * mTrackLineData 0 to 7 selects elevation, speed, elevation change, speed change, cadence,
     * heart rate, power or temperature from the point, converted to the current unit. The
     * numbering must match getCurrentTrackLineDataUnitsShort, and any other value gives 0.
     */
    public float convertCurrentTrackLineDataToCurrentUnits(TrackPoint wpt)
    {
        switch (AppSettings.getInstance().mTrackLineData)
        {
            case 0 :
            {
                return convertMetersToCurrentElevationUnits(wpt.mElevation);
            }
            case 1 :
            {
                return convertMetersPerSecondToCurrentSpeedUnits(wpt.mSpeed);
            }
            case 2 :
            {
                return convertAngleOfInclineToCurrentElevationChangeUnits(wpt.mElevationChange);
            }
            case 3 :
            {
                return convertAccelerationToCurrentSpeedChangeUnits(wpt.mSpeedChange);
            }
            case 4 :
            {
                return convertRpmToCurrentCadenceUnits(wpt.mCadence);
            }
            case 5 :
            {
                return convertBpmToCurrentHeartrateUnits(wpt.mHeartRate);
            }
            case 6 :
            {
                return convertWattsToCurrentPowerUnits(wpt.mPower);
            }
            case 7 :
            {
                return convertCelsiusToCurrentTemperatureUnits(wpt.mTemperature);
            }
            default :
            {
                return 0;
            }
        }
    }

    public String getCurrentCadenceUnitsLong()
    {
        return mCadenceUnitsLong[0];
    }

    public String getCurrentCadenceUnitsShort()
    {
        return mCadenceUnitsShort[0];
    }

    public String getCurrentCoordinateType()
    {
        // Ordinal lookup, so the array from reloadUnits must list the types in enum order.
        return mCoordinateTypes[AppSettings.getInstance().mCoordinateType.ordinal()];
    }

    public String getCurrentDistanceUnitsLong()
    {
        return mDistanceUnitsLong[AppSettings.getInstance().mDistanceUnits.ordinal()];
    }

    public String getCurrentDistanceUnitsShort()
    {
        // Indexes the composite setting itself, so "m/km" style text is returned rather than a
        // resolved unit.
        return mDistanceUnitsShort[AppSettings.getInstance().mDistanceUnits.ordinal()];
    }

    public String getCurrentDistanceUnitsShort(float valueMeters)
    {
        // Indexes the resolved unit, so with METRIC_M_KM and 500 m this returns the meters label,
        // and with 5000 m the kilometers label.
        return mDistanceUnitsShort[resolveDistanceUnits(valueMeters).ordinal()];
    }

    public String getCurrentElevationChangeUnitsLong()
    {
        return mElevationChangeUnitsLong[AppSettings.getInstance().mElevationChangeUnits.ordinal()];
    }

    public String getCurrentElevationChangeUnitsShort()
    {
        return mElevationChangeUnitsShort[AppSettings.getInstance().mElevationChangeUnits.ordinal()];
    }

    public String getCurrentElevationUnitsLong()
    {
        return mElevationUnitsLong[AppSettings.getInstance().mElevationUnits.ordinal()];
    }

    public String getCurrentElevationUnitsShort()
    {
        return mElevationUnitsShort[AppSettings.getInstance().mElevationUnits.ordinal()];
    }

    public String getCurrentHeartrateUnitsLong()
    {
        return mHeartrateUnitsLong[0];
    }

    public String getCurrentHeartrateUnitsShort()
    {
        return mHeartrateUnitsShort[0];
    }

    public String getCurrentPercentageUnitsLong()
    {
        return mPercentageUnitsLong[0];
    }

    public String getCurrentPercentageUnitsShort()
    {
        return mPercentageUnitsShort[0];
    }

    public String getCurrentPowerUnitsLong()
    {
        return mPowerUnitsLong[0];
    }

    public String getCurrentPowerUnitsShort()
    {
        return mPowerUnitsShort[0];
    }

    public String getCurrentPrecipitationUnitsLong()
    {
        return mPrecipitationUnitsLong[AppSettings.getInstance().mPrecipitationUnits.ordinal()];
    }

    public String getCurrentPrecipitationUnitsShort()
    {
        return mPrecipitationUnitsShort[AppSettings.getInstance().mPrecipitationUnits.ordinal()];
    }

    public String getCurrentPressureUnitsLong()
    {
        return mPressureUnitsLong[0];
    }

    public String getCurrentPressureUnitsShort()
    {
        return mPressureUnitsShort[0];
    }

    public String getCurrentSpeedChangeUnitsLong()
    {
        return mSpeedChangeUnitsLong[0];
    }

    public String getCurrentSpeedChangeUnitsShort()
    {
        return mSpeedChangeUnitsShort[0];
    }

    public String getCurrentSpeedUnitsLong()
    {
        return mSpeedUnitsLong[AppSettings.getInstance().mSpeedUnits.ordinal()];
    }

    public String getCurrentSpeedUnitsShort()
    {
        return mSpeedUnitsShort[AppSettings.getInstance().mSpeedUnits.ordinal()];
    }

    public String getCurrentTemperatureUnitsLong()
    {
        return mTemperatureUnitsLong[AppSettings.getInstance().mTemperatureUnits.ordinal()];
    }

    public String getCurrentTemperatureUnitsShort()
    {
        return mTemperatureUnitsShort[AppSettings.getInstance().mTemperatureUnits.ordinal()];
    }

    public String getCurrentTimeZoneSetting()
    {
        return mTimeZoneSettings[AppSettings.getInstance().mTimeZoneType.ordinal()];
    }

    public String getCurrentTrackLineDataUnitsShort()
    {
        // Same case numbering as convertCurrentTrackLineDataToCurrentUnits; an unknown value gives
        // an empty label.
        switch (AppSettings.getInstance().mTrackLineData)
        {
            case 0 :
            {
                return getCurrentElevationUnitsShort();
            }
            case 1 :
            {
                return getCurrentSpeedUnitsShort();
            }
            case 2 :
            {
                return getCurrentElevationChangeUnitsShort();
            }
            case 3 :
            {
                return getCurrentSpeedChangeUnitsShort();
            }
            case 4 :
            {
                return getCurrentCadenceUnitsShort();
            }
            case 5 :
            {
                return getCurrentHeartrateUnitsShort();
            }
            case 6 :
            {
                return getCurrentPowerUnitsShort();
            }
            case 7 :
            {
                return getCurrentTemperatureUnitsShort();
            }
            default :
            {
                return "";
            }
        }
    }

    /**
     * Replaces the English defaults with resource strings in the context's locale; call it after a
     * locale change and before formatting. Each slot index is the enum ordinal of the unit it
     * names.
     */
    public void reloadUnits(ContextThemeWrapper context)
    {
        mDistanceUnitsShort[0] = context.getString(R.string.units_distance_short_metric_m_km);
        mDistanceUnitsShort[1] = context.getString(R.string.units_distance_short_imperial_ft_mi);
        mDistanceUnitsShort[2] = context.getString(R.string.units_distance_short_imperial_yd_mi);
        mDistanceUnitsShort[3] = context.getString(R.string.units_distance_short_nautical_m_nmi);
        mDistanceUnitsShort[4] = context.getString(R.string.units_distance_short_meters);
        mDistanceUnitsShort[5] = context.getString(R.string.units_distance_short_kilometers);
        mDistanceUnitsShort[6] = context.getString(R.string.units_distance_short_miles);
        mDistanceUnitsShort[7] = context.getString(R.string.units_distance_short_nautical_miles);
        mDistanceUnitsShort[8] = context.getString(R.string.units_distance_short_feet);
        mDistanceUnitsShort[9] = context.getString(R.string.units_distance_short_yards);

        mDistanceUnitsLong[0] = context.getString(R.string.units_distance_long_metric_m_km);
        mDistanceUnitsLong[1] = context.getString(R.string.units_distance_long_imperial_ft_mi);
        mDistanceUnitsLong[2] = context.getString(R.string.units_distance_long_imperial_yd_mi);
        mDistanceUnitsLong[3] = context.getString(R.string.units_distance_long_nautical_m_nmi);
        mDistanceUnitsLong[4] = context.getString(R.string.units_distance_long_meters);
        mDistanceUnitsLong[5] = context.getString(R.string.units_distance_long_kilometers);
        mDistanceUnitsLong[6] = context.getString(R.string.units_distance_long_miles);
        mDistanceUnitsLong[7] = context.getString(R.string.units_distance_long_nautical_miles);
        mDistanceUnitsLong[8] = context.getString(R.string.units_distance_long_feet);
        mDistanceUnitsLong[9] = context.getString(R.string.units_distance_long_yards);

        mElevationUnitsShort[0] = context.getString(R.string.units_elevation_short_meters);
        mElevationUnitsShort[1] = context.getString(R.string.units_elevation_short_kilometers);
        mElevationUnitsShort[2] = context.getString(R.string.units_elevation_short_feet);

        mElevationUnitsLong[0] = context.getString(R.string.units_elevation_long_meters);
        mElevationUnitsLong[1] = context.getString(R.string.units_elevation_long_kilometers);
        mElevationUnitsLong[2] = context.getString(R.string.units_elevation_long_feet);

        mSpeedUnitsShort[0] = context.getString(R.string.units_speed_short_meters_per_second);
        mSpeedUnitsShort[1] = context.getString(R.string.units_speed_short_kilometers_per_hour);
        mSpeedUnitsShort[2] = context.getString(R.string.units_speed_short_miles_per_hour);
        mSpeedUnitsShort[3] = context.getString(R.string.units_speed_short_knots);

        mSpeedUnitsLong[0] = context.getString(R.string.units_speed_long_meters_per_second);
        mSpeedUnitsLong[1] = context.getString(R.string.units_speed_long_kilometers_per_hour);
        mSpeedUnitsLong[2] = context.getString(R.string.units_speed_long_miles_per_hour);
        mSpeedUnitsLong[3] = context.getString(R.string.units_speed_long_knots);

        mElevationChangeUnitsShort[0] = context.getString(R.string.units_elevation_change_short_angle_of_incline);
        mElevationChangeUnitsShort[1] = context.getString(R.string.units_elevation_change_short_percent_of_slope);

        mElevationChangeUnitsLong[0] = context.getString(R.string.units_elevation_change_long_angle_of_incline);
        mElevationChangeUnitsLong[1] = context.getString(R.string.units_elevation_change_long_percent_of_slope);

        mSpeedChangeUnitsShort[0] = context.getString(R.string.units_speed_change_short_acceleration);

        mSpeedChangeUnitsLong[0] = context.getString(R.string.units_speed_change_long_acceleration);

        mTemperatureUnitsShort[0] = context.getString(R.string.units_temperature_short_celsius);
        mTemperatureUnitsShort[1] = context.getString(R.string.units_temperature_short_fahrenheit);

        mTemperatureUnitsLong[0] = context.getString(R.string.units_temperature_long_celsius);
        mTemperatureUnitsLong[1] = context.getString(R.string.units_temperature_long_fahrenheit);

        mCadenceUnitsShort[0] = context.getString(R.string.units_cadence_short_rpm);

        mCadenceUnitsLong[0] = context.getString(R.string.units_cadence_long_rpm);

        mHeartrateUnitsShort[0] = context.getString(R.string.units_heartrate_short_bpm);

        mHeartrateUnitsLong[0] = context.getString(R.string.units_heartrate_long_bpm);

        mPowerUnitsShort[0] = context.getString(R.string.units_power_short_watts);

        mPowerUnitsLong[0] = context.getString(R.string.units_power_long_watts);

        mPercentageUnitsShort[0] = context.getString(R.string.units_percentage_short_percent);

        mPercentageUnitsLong[0] = context.getString(R.string.units_percentage_long_percent);

        mPressureUnitsShort[0] = context.getString(R.string.units_pressure_short_hectopascals);

        mPressureUnitsLong[0] = context.getString(R.string.units_pressure_long_hectopascals);

        mPrecipitationUnitsShort[0] = context.getString(R.string.units_precipitation_short_millimeters);
        mPrecipitationUnitsShort[1] = context.getString(R.string.units_precipitation_short_inches);

        mPrecipitationUnitsLong[0] = context.getString(R.string.units_precipitation_long_millimeters);
        mPrecipitationUnitsLong[1] = context.getString(R.string.units_precipitation_long_inches);

        // These two arrays are replaced as a whole, so their resource arrays define both the count
        // and the ordinal order.
        mCoordinateTypes = context.getResources().getStringArray(R.array.coordinate_types);
        mTimeZoneSettings = context.getResources().getStringArray(R.array.time_zones);
    }
}
