package com.velsarel.android.app.gpxviewer.model;

import android.net.Uri;

import com.velsarel.android.app.gpxviewer.preference.AppSettings;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Same WMS URL building as WMSTileProvider, but requests go through UrlTileProviderAuth with the
 * service username and password.
 */
public class WMSTileProviderAuth extends UrlTileProviderAuth {

    /**
     * Indices into {@link #TILE_ORIGIN}.
     */
    private static final int ORIG_X = 0;
    /**
     * These constants duplicate WMSTileProvider; keep both classes in step when changing the
     * projection.
     */
    private static final int ORIG_Y = 1;

    /**
     * Width of the whole map in projected coordinates.
     */
    private static final double MAP_SIZE = 4.007501669578488E07;

    /**
     * Top-left (west-north) corner of the map, as a {@link Double} array in the format {x, y}.
     */
    private static final double[] TILE_ORIGIN = {-MAP_SIZE / 2, MAP_SIZE / 2};

    /**
     * Indices into the bounding box array, which is in the order {min x, max x, min y, max y}.
     */
    protected static final int MINX = 0;
    protected static final int MINY = 2;
    protected static final int MAXX = 1;
    protected static final int MAXY = 3;

    private WMSProvider mProvider;


    //**********************************************************************************************
    // Constructors
    //**********************************************************************************************

    public WMSTileProviderAuth(WMSProvider provider) {
        // Calls super's constructor with the tile dimensions.
        super(
                provider.mSize,
                provider.mSize,
                false,
                provider.mService.mUsername,
                provider.mService.mPassword);

        mProvider = provider;
    }


    //**********************************************************************************************
    // Public Methods
    //**********************************************************************************************

    /**
     * Calculate the bounding box coordinates given a tile coordinate.
     * Say we're at the tile (x,y,z), the bounds of this tile in the form
     * of a {@link Double}
     * array are {bounds.minx, bounds.maxx, bounds.miny, bounds.maxy}.
     *
     * @param x    The x position in the map.
     * @param y    The y position in the map.
     * @param zoom The zoom level.
     * @return The bounding box in the form of a {@link Double}
     * array {min x, max x, min y, max y}.
     */
    public double[] getBoundingBox(int x, int y, int zoom) {
        // Width of one tile, in actual coordinates.
        double tileSize = MAP_SIZE / Math.pow(2, zoom);

        // Calculate the bounding box coordinates.
        double minX = TILE_ORIGIN[ORIG_X] + x * tileSize;
        double maxX = TILE_ORIGIN[ORIG_X] + (x + 1) * tileSize;
        double minY = TILE_ORIGIN[ORIG_Y] - (y + 1) * tileSize;
        double maxY = TILE_ORIGIN[ORIG_Y] - y * tileSize;

        return new double[] {minX, maxX, minY, maxY};
    }

    /**
     * {@inheritDoc}
     *
     * @param x    The x position in the map.
     * @param y    The y position in the map.
     * @param zoom The zoom level.
     * @return      The URL as a {@link URL}.
     */
    @Override
    public synchronized URL getTileUrl(int x, int y, int zoom) {
        double[] bbox = getBoundingBox(x, y, zoom);

        // Unlike WMSTileProvider, the format is inserted without URL encoding, so a value like
        // "image/png" goes in as is.
        String str = "?service=wms&request=GetMap&version=1.1.1&format=%s&width=%s&height=%s&transparent=%s" +
                "&bbox=%f,%f,%f,%f&srs=%s&layers=%s&styles=%s";
        if (mProvider.mCapability.mUrl.contains("?")) {
            str = str.replace("?", "&");
        }

        String s = mProvider.mCapability.mUrl + String.format(
                AppSettings.LOCALE, str,
                mProvider.mFormat,
                mProvider.mSize,
                mProvider.mSize,
                mProvider.mTransparent,
                bbox[MINX],
                bbox[MINY],
                bbox[MAXX],
                bbox[MAXY],
                mProvider.mCrs,
                Uri.encode(mProvider.mLayers, ","),
                Uri.encode(mProvider.mStyles, ","));

        try {
            return new URL(s);
        }
        catch (MalformedURLException e) {
            // A malformed URL throws AssertionError here, where WMSTileProvider returns null.
            throw new AssertionError(e);
        }
    }
}
