/*
 * Checks that AppSettings survives a round trip through the default SharedPreferences under
 * Robolectric. Values set on the shared instance and saved with saveSettings(null) must appear on
 * a fresh AppSettings after loadSettings. Export writes to an output stream and import reads it
 * back into the same instance; input that is not an export must return false and change nothing.
 * Reset must restore the defaults both in memory and in storage while keeping the Trackbook login.
 */
package com.velsarel.android.app.gpxviewer.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.preference.PreferenceManager;

import com.velsarel.android.app.gpxviewer.enumeration.CoordinateType;
import com.velsarel.android.app.gpxviewer.enumeration.DistanceUnits;
import com.velsarel.android.app.gpxviewer.enumeration.SpeedUnits;
import com.velsarel.android.app.gpxviewer.enumeration.TMSMapType;
import com.velsarel.android.app.gpxviewer.model.CustomTMSProvider;
import com.velsarel.android.app.gpxviewer.model.TMSProvider;
import com.velsarel.android.app.gpxviewer.model.WMSProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/**
 * The settings as the app keeps them: saved on pause and loaded at the next start, exported to a
 * file and imported from it, and reset.
 */
@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {

    @Test
    public void savedSettingsLoadBackAtTheNextStart() {
        // The values are set on the singleton the app uses; a separate new AppSettings reads them
        // back below, so the two share no fields.
        AppSettings settings = AppSettings.getInstance();
        settings.mDistanceUnits = DistanceUnits.IMPERIAL_YD_MI;
        settings.mCoordinateType = CoordinateType.MGRS;
        settings.mTMSMapType = TMSMapType.SATELLITE;
        // This latitude has more digits than a float can hold; the exact comparison below checks
        // that it is stored as a double without loss.
        settings.mCameraStartLat = 48.858370123456789;
        settings.mCameraStartZoom = 12.5f;
        settings.mFavoriteFiles.add("/sdcard/Tracks/alps.gpx");
        // The history maps each path to an epoch-millisecond stamp.
        settings.mHistoryFiles.put("/sdcard/Tracks/coast.kml", 1591012800000L);
        settings.mToolbarActionButtons.clear();
        // The -1 sits between two other entries to check that the list keeps both its order and
        // its negative values.
        settings.mToolbarActionButtons.addAll(Arrays.asList(3, -1, 5));
        settings.mWaypointSymbolIcons.put("Flag", "/sdcard/Icons/flag.png");

        // A provider whose one group has no name and holds one checked layer, so the layers string
        // must be built from the nested layer.
        WMSProvider wmsProvider = new WMSProvider();
        wmsProvider.mId = 7;
        wmsProvider.mCapability.mUrl = "https://wms.example/service?map=topo";
        WMSProvider.Layer group = new WMSProvider.Layer();
        WMSProvider.Layer contours = new WMSProvider.Layer();
        contours.mName = "contours";
        contours.mChecked = true;
        group.mLayersList.add(contours);
        wmsProvider.mLayersList.add(group);
        settings.mWMSProviders.add(wmsProvider);
        settings.mWMSProviderId = 7;

        // Id 1001 is the value that mTMSProviderId is set to below.
        settings.mCustomTMSProviders.add(new CustomTMSProvider(1001, "Club map", "", new String[] {"https://tiles.example/{z}/{x}/{y}.png"},
                new boolean[] {true}, "member", "secret"));
        settings.mTMSProviderId = 1001;
        settings.saveSettings(null);

        // A fresh instance, so every value asserted below must have come from storage, not from
        // the singleton's fields.
        AppSettings loaded = new AppSettings();
        loaded.loadSettings();

        assertEquals(DistanceUnits.IMPERIAL_YD_MI, loaded.mDistanceUnits);
        assertEquals(CoordinateType.MGRS, loaded.mCoordinateType);
        assertEquals(TMSMapType.SATELLITE, loaded.mTMSMapType);
        // With a delta of 0, the double must come back exactly as it was saved.
        assertEquals(48.858370123456789, loaded.mCameraStartLat, 0);
        assertEquals(12.5f, loaded.mCameraStartZoom, 0);
        assertEquals(List.of("/sdcard/Tracks/alps.gpx"), loaded.mFavoriteFiles);
        assertEquals(Long.valueOf(1591012800000L), loaded.mHistoryFiles.get("/sdcard/Tracks/coast.kml"));
        assertEquals(List.of(3, -1, 5), loaded.mToolbarActionButtons);
        assertEquals("/sdcard/Icons/flag.png", loaded.mWaypointSymbolIcons.get("Flag"));
        // The entry "default" maps to itself after loading, even though this test never put it.
        assertEquals("default", loaded.mWaypointSymbolIcons.get("default"));

        WMSProvider loadedWms = loaded.getWMSProvider();
        assertEquals("https://wms.example/service?map=topo", loadedWms.mCapability.mUrl);
        // mLayers is built by generateLayersString from the checked layers, which here is only the
        // nested one.
        loadedWms.generateLayersString();
        assertEquals("contours", loadedWms.mLayers);

        TMSProvider loadedTms = loaded.getTMSProvider();
        // The provider is looked up through mTMSProviderId and must be the saved custom provider.
        assertTrue(loadedTms instanceof CustomTMSProvider);
        assertEquals("https://tiles.example/{z}/{x}/{y}.png", loadedTms.mUrls[0]);
        assertEquals("member", loadedTms.mUsername);

        // A stored name that is no longer a unit falls back to the default.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("SETTINGS_UNITS_SPEED", "LIGHT_YEARS_PER_HOUR").commit();
        loaded.loadSettings();
        assertEquals(SpeedUnits.KILOMETERS_PER_HOUR, loaded.mSpeedUnits);
    }

    @Test
    public void exportedSettingsImportBack() {
        AppSettings settings = AppSettings.getInstance();
        settings.mSpeedUnits = SpeedUnits.KNOTS;
        settings.mHistoryFiles.put("/sdcard/Tracks/coast.kml", 1591012800000L);
        settings.mCameraStartLng = -77.035279;

        ByteArrayOutputStream exported = new ByteArrayOutputStream();
        // Export returns true and is kept in memory so that it can be read back.
        assertTrue(settings.exportSettingsToFile(exported));

        // Changes all three exported values and saves them, so the import has something to
        // overwrite.
        settings.mSpeedUnits = SpeedUnits.METERS_PER_SECOND;
        settings.mHistoryFiles.clear();
        settings.mCameraStartLng = 0;
        settings.saveSettings(null);

        assertTrue(settings.importSettingsFromFile(new ByteArrayInputStream(exported.toByteArray())));
        assertEquals(SpeedUnits.KNOTS, settings.mSpeedUnits);
        assertEquals(Long.valueOf(1591012800000L), settings.mHistoryFiles.get("/sdcard/Tracks/coast.kml"));
        assertEquals(-77.035279, settings.mCameraStartLng, 0);
        // No camera position was saved before the export (NaN), and none is after the import.
        assertTrue(Float.isNaN(settings.mCameraStartZoom));
        // After the import the offline map styles are at their default count.
        assertEquals(AppBaseSettings.DEFAULT_OFFLINE_MAP_STYLES_COUNT, settings.mOfflineMapStyles.size());

        // A file that is no settings export changes nothing.
        assertFalse(settings.importSettingsFromFile(new ByteArrayInputStream("<gpx/>".getBytes(StandardCharsets.UTF_8))));
        assertEquals(SpeedUnits.KNOTS, settings.mSpeedUnits);
    }

    @Test
    public void resetRestoresDefaultsButKeepsTheTrackbookLogin() {
        AppSettings settings = AppSettings.getInstance();
        settings.mDistanceUnits = DistanceUnits.NAUTICAL_M_NMI;
        settings.mFavoriteFiles.add("/sdcard/Tracks/alps.gpx");
        // A token made of three dot-separated parts, the form a JWT takes.
        settings.mTrackbookJwtToken = "header.payload.signature";
        settings.saveSettings(null);

        // The reset is made on the singleton only; the fresh instance below shows that it reached
        // storage as well.
        settings.resetSettingsToDefault();

        AppSettings loaded = new AppSettings();
        loaded.loadSettings();
        // Runs the same checks on the singleton in memory and on a fresh instance read from
        // storage.
        for (AppSettings reset : new AppSettings[] {settings, loaded}) {
            assertEquals(DistanceUnits.METRIC_M_KM, reset.mDistanceUnits);
            assertTrue(reset.mFavoriteFiles.isEmpty());
            // The token that was set before the reset survives it.
            assertTrue(reset.isLoggedInTrackbook());
        }
    }
}
