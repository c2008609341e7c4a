package com.velsarel.android.app.gpxviewer.model;

import com.google.android.gms.maps.model.TileProvider;

import com.velsarel.android.app.gpxviewer.enumeration.TMSMapType;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;

/**
 * Creates the tile provider of a TMS provider: with Basic authentication when the provider has a
 * username or password, and with the URLs of the chosen map type when it offers several.
 */
public class TMSTileProviderFactory
{
    private static final int TILE_SIZE = 256;

    public static TileProvider createTMSTileProvider(TMSProvider tmsProvider)
    {
        String[] urls = tmsProvider.mUrls;

        // Terrain and satellite URLs replace the main ones only when the provider has them.
        if (AppSettings.getInstance().mTMSMapType == TMSMapType.TERRAIN && tmsProvider.mUrlsTerrain != null)
        {
            urls = tmsProvider.mUrlsTerrain;
        }
        else if (AppSettings.getInstance().mTMSMapType == TMSMapType.SATELLITE && tmsProvider.mUrlsSatellite != null)
        {
            urls = tmsProvider.mUrlsSatellite;
        }

        if (isSet(tmsProvider.mUsername) || isSet(tmsProvider.mPassword))
        {
            return new TMSTileProviderAuth(TILE_SIZE, TILE_SIZE, tmsProvider.mZoomTile2x,
                    tmsProvider.mUsername != null ? tmsProvider.mUsername : "",
                    tmsProvider.mPassword != null ? tmsProvider.mPassword : "",
                    urls);
        }

        return new TMSTileProvider(TILE_SIZE, TILE_SIZE, tmsProvider.mZoomTile2x, urls);
    }

    private static boolean isSet(String value)
    {
        return value != null && !value.equals("");
    }
}
