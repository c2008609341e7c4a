package com.velsarel.android.app.gpxviewer.model;

import android.net.Uri;

import com.velsarel.android.app.gpxviewer.preference.AppSettings;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

/**
 * {@link TileProvider} that uses a Web Map Service (WMS) as its
 * source of tiles.
 */
public class WMSTileProvider extends UrlTileProvider {

    /**
     * Indices into the bounding box array, which is in the order {min x, max x, min y, max y}.
     */
    protected static final int MINX = 0;
    /**
     * The array order is {minx, maxx, miny, maxy}, so MINY is 2 and MAXX is 1.
     */
    protected static final int MINY = 2;
    protected static final int MAXX = 1;
    protected static final int MAXY = 3;

    /**
     * Width of the whole map in projected coordinates.
     */
    private static final double MAP_SIZE = 4.007501669578488E07;

    /**
     * Indices into {@link #TILE_ORIGIN}.
     */
    private static final int ORIG_X = 0;
    private static final int ORIG_Y = 1;

    /**
     * Top-left (west-north) corner of the map, as a {@link Double} array in the format {x, y}
     */
    private static final double[] TILE_ORIGIN = {-MAP_SIZE / 2, MAP_SIZE / 2};

    private WMSProvider mProvider;


    //**********************************************************************************************
    // Constructors
    //**********************************************************************************************

    public WMSTileProvider(WMSProvider provider) {
        // Calls super's constructor with the tile dimensions.
        super(
                Integer.parseInt(provider.mSize),
                Integer.parseInt(provider.mSize),
                false);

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
     * @param x Tile x coordinate.
     * @param y Tile y coordinate.
     * @param zoom Zoom level.
     * @return the bounding box, in the form of a {@link Double}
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
     * @param x    The column number.
     * @param y    The y position in the map.
     * @param zoom The zoom level.
     * @return The URL as a {@link URL}.
     */
    @Override
    public synchronized URL getTileUrl(int x, int y, int zoom) {
        double[] bbox = getBoundingBox(x, y, zoom);

        String format = mProvider.mFormat;
        try {
            // Only the format is URL-encoded here; layer and style names are encoded below, with
            // the commas that separate them kept, and the CRS goes into the query as it is.
            format = URLEncoder.encode(format, "UTF-8");
        }
        catch (UnsupportedEncodingException e) {}

        String str = "?service=wms&request=GetMap&version=1.1.1&format=%s&width=%s&height=%s&transparent=%s" +
                "&bbox=%f,%f,%f,%f&srs=%s&layers=%s&styles=%s";
        // When the capability URL already has a query, the leading "?" becomes "&" so parameters
        // are appended. replace swaps every "?", but the template holds only one.
        if (mProvider.mCapability.mUrl.contains("?")) {
            str = str.replace("?", "&");
        }

        // AppSettings.LOCALE fixes the decimal separator for %f; a comma decimal mark would
        // corrupt the bbox list. %f keeps six decimals. The bbox order is minx,miny,maxx,maxy as
        // WMS 1.1.1 expects.
        String s = mProvider.mCapability.mUrl + String.format(
                AppSettings.LOCALE, str,
                format,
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
            return null;
        }
    }
}
