package com.velsarel.android.app.gpxviewer.model;

import com.google.android.gms.maps.model.TileProvider;

/**
 * Creates the tile provider of a WMS provider, with Basic authentication when the service has a
 * username or password.
 */
public class WMSTileProviderFactory
{
    public static TileProvider createWMSTileProvider(WMSProvider wmsProvider)
    {
        if (isSet(wmsProvider.mService.mUsername) || isSet(wmsProvider.mService.mPassword))
        {
            return new WMSTileProviderAuth(wmsProvider);
        }

        return new WMSTileProvider(wmsProvider);
    }

    private static boolean isSet(String value)
    {
        return value != null && !value.equals("");
    }
}
