/*
 * Checks the tile addresses that the TMS and WMS tile provider factories build for a given tile x,
 * y and zoom. tileUrl hides which provider class the factory returned, and query splits a URL's
 * query string so single WMS parameters can be compared. The TMS test covers built-in providers, a
 * custom provider with a login, and the shared map type setting. The WMS test runs once without
 * and once with a user name, and also checks the bounding box arithmetic.
 */
package com.velsarel.android.app.gpxviewer.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.model.TileProvider;
import com.velsarel.android.app.gpxviewer.enumeration.TMSMapType;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * The tile addresses the online map layers request for a tile x/y at a zoom level.
 */
@RunWith(RobolectricTestRunner.class)
public class TileProviderFactoryTest {

    /** Half the side of the spherical Web Mercator world: pi times the WGS84 semi-major axis. */
    private static final double HALF_WORLD = Math.PI * 6378137.0;

    /**
     * A factory returns either a plain or a login-aware provider. Both offer getTileUrl, so the
     * helper casts to whichever one it got.
     */
    private static URL tileUrl(TileProvider tileProvider, int x, int y, int zoom) {
        return tileProvider instanceof UrlTileProviderAuth
                ? ((UrlTileProviderAuth) tileProvider).getTileUrl(x, y, zoom)
                : ((UrlTileProvider) tileProvider).getTileUrl(x, y, zoom);
    }

    /**
     * Values are kept as they appear in the URL, still percent-encoded. A parameter without '=' or
     * with an empty name is skipped, and a repeated name keeps its last value.
     */
    private static Map<String, String> query(URL url) {
        Map<String, String> parameters = new HashMap<>();
        for (String parameter : url.getQuery().split("&")) {
            int equals = parameter.indexOf('=');
            if (equals > 0) {
                parameters.put(parameter.substring(0, equals), parameter.substring(equals + 1));
            }
        }
        return parameters;
    }

    @Test
    public void tmsTilesFillTheTemplateOfTheChosenMapType() {
        TMSProvider openTopoMap = AppSettings.TMS_PROVIDERS[AppSettings.TMS_PROVIDER_OPENTOPOMAP_ID];
        TMSProvider esri = AppSettings.TMS_PROVIDERS[AppSettings.TMS_PROVIDER_ESRI_WORLD_IMAGERY_ID];

        // The servers take turns by tile: (3 + 5) % 3 picks the third one.
        assertEquals("https://c.tile.opentopomap.org/4/3/5.png",
                tileUrl(TMSTileProviderFactory.createTMSTileProvider(openTopoMap), 3, 5, 4).toString());
        // This template puts the row before the column, so y = 5 comes before x = 3 in the path.
        assertEquals("https://server.arcgisonline.com/ArcGIS/rest/services/World_Imagery/MapServer/tile/4/5/3",
                tileUrl(TMSTileProviderFactory.createTMSTileProvider(esri), 3, 5, 4).toString());

        // A user name and password make the factory return the login-aware provider; the address
        // is still filled in the same way.
        TileProvider withLogin = TMSTileProviderFactory.createTMSTileProvider(new CustomTMSProvider(1001, "Club map", "",
                new String[] {"https://tiles.example/{z}/{x}/{y}.png"}, new boolean[] {true}, "member", "secret"));
        assertTrue(withLogin instanceof TMSTileProviderAuth);
        assertEquals("https://tiles.example/12/2200/1343.png", tileUrl(withLogin, 2200, 1343, 12).toString());

        TMSProvider withTerrain = new TMSProvider(9, new String[] {"https://normal.example/{z}/{x}/{y}.png"},
                new String[] {"https://terrain.example/{z}/{x}/{y}.png"}, null, new boolean[] {true, true, false}, true,
                null, 0, null, 18, false, null, null, null);
        // The map type lives on the shared AppSettings instance and is set before each provider is
        // created from withTerrain.
        AppSettings.getInstance().mTMSMapType = TMSMapType.TERRAIN;
        assertEquals("https://terrain.example/1/0/1.png", tileUrl(TMSTileProviderFactory.createTMSTileProvider(withTerrain), 0, 1, 1).toString());
        // A map type the provider does not offer falls back to its normal map.
        AppSettings.getInstance().mTMSMapType = TMSMapType.SATELLITE;
        assertEquals("https://normal.example/1/0/1.png", tileUrl(TMSTileProviderFactory.createTMSTileProvider(withTerrain), 0, 1, 1).toString());
    }

    @Test
    public void wmsTilesAskForTheTileBoundingBoxInWebMercator() {
        WMSProvider wmsProvider = new WMSProvider();
        // A query already present in the service address is kept: it appears as the map parameter,
        // and the part before '?' is the plain address.
        wmsProvider.mCapability.mUrl = "https://maps.example/wms?map=relief";
        wmsProvider.crs("EPSG:3857").format("image/png").size(256).layers("hillshade,streams").styles("default,default")
                .transparent(true);

        for (boolean withLogin : new boolean[] {false, true}) {
            // An empty user name gives the plain provider, and a non-empty one gives the
            // login-aware provider.
            wmsProvider.mService.mUsername = withLogin ? "ann" : "";
            TileProvider tileProvider = WMSTileProviderFactory.createWMSTileProvider(wmsProvider);
            assertEquals(withLogin, tileProvider instanceof WMSTileProviderAuth);

            // Tile 4/4 at zoom 3 is the one just south-east of the map's centre.
            URL url = tileUrl(tileProvider, 4, 4, 3);
            assertEquals("https://maps.example/wms", url.toString().substring(0, url.toString().indexOf('?')));
            Map<String, String> query = query(url);
            assertEquals("relief", query.get("map"));
            assertEquals("GetMap", query.get("request"));
            // The format is decoded first because query leaves percent-encoding in place, and the
            // slash may be encoded.
            assertEquals("image/png", URLDecoder.decode(query.get("format"), StandardCharsets.UTF_8));
            assertEquals("EPSG:3857", query.get("srs"));
            assertEquals("hillshade,streams", query.get("layers"));
            assertEquals("256", query.get("width"));
            assertEquals("true", query.get("transparent"));

            String[] bbox = query.get("bbox").split(",");
            // At zoom 3 the world is 8 tiles wide, so one tile spans 2 × HALF_WORLD / 8 =
            // HALF_WORLD / 4 metres. Column 4 starts at x = 0 and ends one tile east. Row 4,
            // counted down from the north edge, starts at y = 0 and ends one tile south. That
            // gives 0, -tile, tile, 0 as minimum x, minimum y, maximum x, maximum y.
            double tile = HALF_WORLD / 4;
            assertEquals(0, Double.parseDouble(bbox[0]), 0.01);
            assertEquals(-tile, Double.parseDouble(bbox[1]), 0.01);
            assertEquals(tile, Double.parseDouble(bbox[2]), 0.01);
            assertEquals(0, Double.parseDouble(bbox[3]), 0.01);
        }
    }
}
