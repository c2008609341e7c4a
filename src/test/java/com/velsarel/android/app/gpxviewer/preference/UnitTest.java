/*
 * Checks the static Unit helpers against the units, language, time zone and coordinate type held
 * in the AppSettings singleton, so each test sets those fields before making its calls. Expected
 * numbers come from the usual conversion factors, such as 1609.344 m to the mile and 1852 m to the
 * nautical mile. The expected UTM of a fixed point is computed with proj4j, so the app's own
 * projection is checked against a separate library. Output that depends on the locale goes through
 * context, which builds a themed context in the wanted locale. Most conversions are checked in
 * both directions, or printed and then parsed back.
 */
package com.velsarel.android.app.gpxviewer.preference;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.res.Configuration;
import android.view.ContextThemeWrapper;

import com.google.android.gms.maps.model.LatLng;
import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.enumeration.CoordinateType;
import com.velsarel.android.app.gpxviewer.enumeration.CoordinateTypeLatLngFormat;
import com.velsarel.android.app.gpxviewer.enumeration.DistanceUnits;
import com.velsarel.android.app.gpxviewer.enumeration.ElevationChangeUnits;
import com.velsarel.android.app.gpxviewer.enumeration.ElevationUnits;
import com.velsarel.android.app.gpxviewer.enumeration.SpeedUnits;
import com.velsarel.android.app.gpxviewer.enumeration.TemperatureUnits;
import com.velsarel.android.app.gpxviewer.enumeration.TimeZoneType;
import com.velsarel.android.app.gpxviewer.model.Track;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.CoordinateTransformFactory;
import org.locationtech.proj4j.ProjCoordinate;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

/**
 * Conversions and formats of measurements, times and coordinates, in the units chosen in
 * AppSettings, as the info screens show them and the settings read them back.
 */
@RunWith(RobolectricTestRunner.class)
public class UnitTest {

    /** Washington Monument (WGS84), in UTM zone 18, latitude band S. */
    private static final LatLng MONUMENT = new LatLng(38.889484, -77.035279);

    /**
     * Copies the application's configuration and changes only its locale, then wraps the result in
     * the app's light theme, so numbers and times follow that locale while resources still
     * resolve.
     */
    private static ContextThemeWrapper context(Locale locale) {
        Configuration configuration = new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        configuration.setLocale(locale);
        return new ContextThemeWrapper(RuntimeEnvironment.getApplication().createConfigurationContext(configuration),
                R.style.AppTheme_Light);
    }

    @Test
    public void trackLengthSwitchesUnitWithItsMagnitudeInTheAppLanguage() {
        // Track and Unit both read this singleton, so changing its fields here changes what they
        // print.
        AppSettings settings = AppSettings.getInstance();
        // The length is set directly below, so the track needs no points.
        Track track = new Track("walk");

        settings.mDistanceUnits = DistanceUnits.METRIC_M_KM;
        track.mLength = 500;
        // 500 m stays in meters with one decimal, while 2500 m switches to kilometers with three
        // decimals.
        assertEquals("500.0 m", track.formatLength(true));
        track.mLength = 2500;
        assertEquals("2.500 km", track.formatLength(true));
        // A distance typed in the unit shown is read back in meters.
        assertEquals(2500f, Unit.convertCurrentDistanceUnitsToMeters(2.5f, 2500f), 0.01f);

        settings.mDistanceUnits = DistanceUnits.IMPERIAL_FT_MI;
        track.mLength = 1000;
        // 1000 m / 0.3048 = 3280.84 ft, printed with one decimal as 3280.8.
        assertEquals("3280.8 ft", track.formatLength(true));
        track.mLength = 1609.344f * 3;
        // 3 × 1609.344 m is exactly 3 miles, printed with three decimals.
        assertEquals("3.000 mi", track.formatLength(true));

        settings.mDistanceUnits = DistanceUnits.NAUTICAL_M_NMI;
        track.mLength = 1852 * 2;
        // 2 × 1852 m is 2 nautical miles.
        assertEquals("2.000 nmi", track.formatLength(true));

        settings.mLanguage = "de";
        // With the language set to German, the decimal point becomes a comma, and false leaves the
        // unit off.
        assertEquals("2,000", track.formatLength(false));
    }

    @Test
    public void speedTemperatureSlopeAndElevationConvertBothWays() {
        AppSettings settings = AppSettings.getInstance();

        settings.mSpeedUnits = SpeedUnits.KILOMETERS_PER_HOUR;
        // 10 m/s × 3.6 = 36 km/h.
        assertEquals(36f, Unit.convertMetersPerSecondToCurrentSpeedUnits(10f), 0.001f);
        assertEquals("36.0 km/h", Unit.formatSpeed(36.0, true, true));
        settings.mSpeedUnits = SpeedUnits.MILES_PER_HOUR;
        // One mile per hour is 0.44704 m/s, so 10 m/s is about 22.37 mph.
        assertEquals(10f / 0.44704f, Unit.convertMetersPerSecondToCurrentSpeedUnits(10f), 0.001f);
        assertEquals(0.44704f, Unit.convertCurrentSpeedUnitsToMetersPerSecond(1f), 0.00001f);
        settings.mSpeedUnits = SpeedUnits.KNOTS;
        // 10 m/s × 3600 s / 1852 m gives about 19.44 knots.
        assertEquals(10f * 3600f / 1852f, Unit.convertMetersPerSecondToCurrentSpeedUnits(10f), 0.001f);

        settings.mTemperatureUnits = TemperatureUnits.FAHRENHEIT;
        // -10 °C × 9/5 + 32 = 14 °F, and 212 °F converts back to 100 °C.
        assertEquals(14f, Unit.convertCelsiusToCurrentTemperatureUnits(-10f), 0.001f);
        assertEquals(100f, Unit.convertCurrentTemperatureUnitsToCelsius(212f), 0.001f);
        assertEquals("14 \u00B0F", Unit.formatTemperature(14.0, true, false));

        settings.mElevationChangeUnits = ElevationChangeUnits.PERCENT_OF_SLOPE;
        // A 45° incline rises as much as it runs: tan 45° = 1, which is a 100 % slope, and 100 %
        // converts back to 45°.
        assertEquals(100f, Unit.convertAngleOfInclineToCurrentElevationChangeUnits(45f), 0.001f);
        assertEquals(45f, Unit.convertCurrentElevationChangeUnitsToAngleOfIncline(100f), 0.001f);

        settings.mElevationUnits = ElevationUnits.FEETS;
        // 304.8 m / 0.3048 = 1000 ft, and 1000 ft converts back to 304.8 m.
        assertEquals(1000f, Unit.convertMetersToCurrentElevationUnits(304.8f), 0.01f);
        assertEquals(304.8f, Unit.convertCurrentElevationUnitsToMeters(1000f), 0.01f);
        assertEquals("1000 ft", Unit.formatElevation(1000.0, true, false));
    }

    @Test
    public void durationsAndFileSizesPrintAsTheListsShowThem() {
        // 3725 s = 1 h + 2 min + 5 s; minutes and seconds are padded to two digits, and hours are
        // not.
        assertEquals("1h:02m:05s", Unit.formatDuration(3725));
        // The fraction of 90000.9 s is dropped, and hours do not wrap at 24, so 90000 s prints as
        // 25 hours.
        assertEquals("25h:00m:00s", Unit.formatDuration(90000.9));
        // 125 s prints as 2m:05s, with no hours field.
        assertEquals("2m:05s", Unit.formatDuration(125, true, false));

        // Sizes are divided by 1024: 512 B = 0.50 kB, 5 000 000 B / 1024² = 4.77 MB, and 2 × 1024³
        // B = 2.00 GB.
        assertEquals("0.50 kB", Unit.formatFileSize(512));
        assertEquals("4.77 MB", Unit.formatFileSize(5000000));
        assertEquals("2.00 GB", Unit.formatFileSize(2L * 1024 * 1024 * 1024));
    }

    @Test
    public void gpxTimesParseAndPrintInTheChosenZone() {
        AppSettings settings = AppSettings.getInstance();
        ContextThemeWrapper context = context(Locale.US);
        long noonUtc = 1591012800000L; // 2020-06-01T12:00:00Z

        assertEquals(noonUtc, Unit.parseDateTimeMillis("2020-06-01T12:00:00Z"));
        // The same instant, written with milliseconds and a +02:00 offset, parses to the same
        // value.
        assertEquals(noonUtc, Unit.parseDateTimeMillis("2020-06-01T14:00:00.000+02:00"));
        // Text that cannot be parsed gives 0, and a difference with an unparsable side gives 0
        // seconds.
        assertEquals(0, Unit.parseDateTimeMillis("yesterday"));
        assertEquals(3600f, Unit.getSecondsDifference("2020-06-01T12:00:00Z", "2020-06-01T13:00:00Z"), 0.001f);
        assertEquals(0f, Unit.getSecondsDifference("2020-06-01T12:00:00Z", "later"), 0.001f);
        // Printed back in UTC, with milliseconds and a Z suffix.
        assertEquals("2020-06-01T12:00:00.000Z", Unit.dateTimeMillisToString(noonUtc));

        settings.mHour24Format = true;
        settings.mTimeZoneType = TimeZoneType.UTC;
        // The 24-hour pattern keeps the space that stood before AM/PM, so spaces are compared as one.
        String utc = Unit.formatTime(context, "2020-06-01T12:00:00Z", MONUMENT, false, true, true);
        // For UTC the zone suffix shows the offset as ±00:00.
        assertEquals("12:00:00 (UTC\u00B100:00)", utc.replaceAll("\\s+", " "));

        // The local zone of the place: Washington keeps daylight saving time (UTC-4) in June.
        settings.mTimeZoneType = TimeZoneType.LOCAL;
        String local = Unit.formatTime(context, "2020-06-01T12:00:00Z", MONUMENT, false, true, true);
        // 12:00 UTC minus 4 hours is 8:00, and the hour has no leading zero.
        assertEquals("8:00:00 (UTC-04:00)", local.replaceAll("\\s+", " "));

        // Text that is no time is shown as it is.
        assertEquals("unknown", Unit.formatTime(context, "unknown", MONUMENT, true, true, true));
    }

    @Test
    public void coordinatesPrintAndParseBackAsUtmAndMgrs() {
        AppSettings settings = AppSettings.getInstance();

        // Expected UTM of the point, projected here with proj4j (WGS84, zone 18 north).
        CRSFactory crsFactory = new CRSFactory();
        // Transforms longitude and latitude (x and y) into easting and northing in meters for zone
        // 18 north.
        ProjCoordinate utm = new CoordinateTransformFactory().createTransform(
                crsFactory.createFromParameters("WGS84", "+proj=longlat +datum=WGS84 +no_defs"),
                crsFactory.createFromParameters("UTM18N", "+proj=utm +zone=18 +datum=WGS84 +units=m +no_defs"))
                .transform(new ProjCoordinate(MONUMENT.longitude, MONUMENT.latitude), new ProjCoordinate());

        String[] printed = Unit.formatCoordinate(context(Locale.US), MONUMENT, CoordinateType.UTM);
        // UTM prints as zone and band, then easting and northing with two decimals and a decimal
        // point in the US locale.
        assertArrayEquals(new String[] {"18S", String.format(Locale.US, "%.2f", utm.x), String.format(Locale.US, "%.2f", utm.y)}, printed);

        // Printed with a decimal comma, the same reference still reads back.
        String[] printedGerman = Unit.formatCoordinate(context(Locale.GERMANY), MONUMENT, CoordinateType.UTM);
        settings.mCoordinateType = CoordinateType.UTM;
        // The German parts use decimal commas, but joined with spaces and split on spaces they
        // still read back to within 1e-6 degrees.
        LatLng fromUtm = Unit.convertCurrentCoordinateUnitsToLatLng(String.join(" ", printedGerman), " ");
        assertEquals(MONUMENT.latitude, fromUtm.latitude, 1e-6);
        assertEquals(MONUMENT.longitude, fromUtm.longitude, 1e-6);

        // 100 km square: zone 18 is in set 3 (columns S-Z), the easting 3xx xxx m gives the third
        // column U; even zones start their rows at F, so the northing 43xx xxx m gives row J.
        String mgrs = Unit.formatCoordinate(context(Locale.US), MONUMENT, CoordinateType.MGRS)[0];
        // After the square letters, MGRS gives the easting and northing within the 100 km square,
        // cut to whole meters and padded to five digits each.
        assertEquals(String.format(Locale.ROOT, "18SUJ%05d%05d", (int) Math.floor(utm.x) % 100000, (int) Math.floor(utm.y) % 100000), mgrs);
        settings.mCoordinateType = CoordinateType.MGRS;
        LatLng fromMgrs = Unit.convertCurrentCoordinateUnitsToLatLng(mgrs, " ");
        // The tolerance is looser, 2e-5 degrees or about 2 m, because the MGRS text carries only
        // whole meters.
        assertEquals(MONUMENT.latitude, fromMgrs.latitude, 2e-5);
        assertEquals(MONUMENT.longitude, fromMgrs.longitude, 2e-5);

        // Outside the grid and unreadable references.
        String notAvailable = RuntimeEnvironment.getApplication().getString(R.string.other_not_available);
        // Latitude 85 lies outside the UTM grid, so all three parts show the not-available text.
        assertArrayEquals(new String[] {notAvailable, notAvailable, notAvailable},
                Unit.formatCoordinate(context(Locale.US), new LatLng(85, 0), CoordinateType.UTM));
        assertEquals(new LatLng(0, 0), Unit.mgrsToLatLng("18SUI1234512345"));
        // Band before zone ("S18") is not read as UTM, so the result is 0,0.
        assertEquals(new LatLng(0, 0), Unit.utmToLatLng("S18 323484 4306479", " "));
    }

    @Test
    public void latLngPrintsInLettersAndReadsBack() {
        AppSettings settings = AppSettings.getInstance();
        LatLng operaHouse = new LatLng(-33.8568, 151.2153);

        String[] printed = Unit.formatCoordinate(context(Locale.US), operaHouse, CoordinateType.LAT_LNG,
                CoordinateTypeLatLngFormat.LETTERS_DEG_MIN_SEC);
        // 33.8568° gives 33° and 0.8568 × 60 = 51.408', which is 51' and 0.408 × 60 = 24.480".
        // 151.2153° gives 12.918', which is 12' 55.080". The signs become the letters S and E.
        assertArrayEquals(new String[] {"S 33\u00B0 51' 24.480\"", "E 151\u00B0 12' 55.080\""}, printed);

        settings.mCoordinateType = CoordinateType.LAT_LNG;
        settings.mLatLngFormat = CoordinateTypeLatLngFormat.LETTERS_DEG_MIN_SEC;
        LatLng read = Unit.convertCurrentCoordinateUnitsToLatLng(printed[0] + " " + printed[1], " ");
        assertEquals(operaHouse.latitude, read.latitude, 1e-6);
        assertEquals(operaHouse.longitude, read.longitude, 1e-6);

        settings.mLatLngFormat = CoordinateTypeLatLngFormat.DEG_MIN;
        // Two numbers are not a full position in degrees and minutes, so the result is 0,0.
        assertEquals(new LatLng(0, 0), Unit.convertCurrentCoordinateUnitsToLatLng("33 51.408", " "));
        // Four numbers read as degrees and decimal minutes, latitude first. The minus sign on the
        // degrees makes the whole latitude negative: -(33 + 51.408 / 60) = -33.8568.
        read = Unit.convertCurrentCoordinateUnitsToLatLng("-33 51.408 151 12.918", " ");
        assertEquals(operaHouse.latitude, read.latitude, 1e-6);
        assertEquals(operaHouse.longitude, read.longitude, 1e-6);
    }
}
