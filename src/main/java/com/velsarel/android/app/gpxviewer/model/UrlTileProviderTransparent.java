/*
 * Fetches map tiles over HTTP from URL templates, redraws each image through a paint whose alpha
 * sets its opacity, and returns the result to the map as a PNG tile. getTile builds the URL with
 * getTileUrl, downloads and decodes the image, passes it through adjustOpacity and then compresses
 * it. When tile checking is on, successes and failures are counted in AppState's shared
 * mTMSTransparentProvider. Those counts choose the timeouts and decide whether a failure is
 * reported as no tile or as a miss the map may retry.
 */
package com.velsarel.android.app.gpxviewer.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.AppState;
import com.velsarel.android.app.gpxviewer.util.TLSSocketFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * This {@link TileProvider} uses an opacity/transparency parameter.
 */
public class UrlTileProviderTransparent implements TileProvider {

    private int mWidth;
    private int mHeight;
    private final boolean mCheckLoadedTiles;
    /**
     * URL templates with {x}, {y} and {z} placeholders; with more than one, tiles are spread
     * across them.
     */
    private String[] mBaseUrl;

    /**
     * One paint is shared by every tile, and setOpacity changes its alpha, so tiles drawn later
     * use the new value.
     */
    private Paint mOpacityPaint = null;


    //**********************************************************************************************
    // Constructors
    //**********************************************************************************************

    /**
     * Creates a new UrlTileProviderTransparent, given the constant height and width of the tiles.
     *
     * @param width  The constant width of the tiles.
     * @param height The constant height of the tiles.
     */
    public UrlTileProviderTransparent(int width, int height, int opacity, boolean checkLoadedTiles, String[] mapUrls) {
        mWidth = width;
        mHeight = height;
        mCheckLoadedTiles = checkLoadedTiles;
        mBaseUrl = mapUrls;

        mOpacityPaint = new Paint();
        setOpacity(opacity);
    }



    //**********************************************************************************************
    // Public Methods
    //**********************************************************************************************

    private Bitmap adjustOpacity(Bitmap bitmap) {
        // The copy is always mWidth by mHeight and the source is drawn unscaled at the origin, so
        // a larger image is cropped and a smaller one leaves transparent margins; the paint's
        // alpha scales every pixel.
        Bitmap mutableBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mutableBitmap);
        canvas.drawBitmap(bitmap, 0, 0, mOpacityPaint);
        return mutableBitmap;
    }

    private URL getTileUrl(int x, int y, int zoom) {
        // Neighbouring tiles alternate between templates: with two templates, tile (3, 4) gives 7
        // % 2 = 1 and uses the second one.
        String s = mBaseUrl[(x + y) % mBaseUrl.length]
                .replace("{x}", String.valueOf(x))
                .replace("{y}", String.valueOf(y))
                .replace("{z}", String.valueOf(zoom));

        try {
            return new URL(s);
        } catch (MalformedURLException e) {
            // A null URL makes openConnection in getTile throw, so that tile takes the failure
            // path.
            return null;
        }
    }

    @Override
    public Tile getTile(int x, int y, int zoom) {
        Bitmap bitmap;
        ByteArrayOutputStream stream = null;
        HttpURLConnection con = null;
        InputStream input = null;
        URL url = getTileUrl(x, y, zoom);

        try {
            con = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());

            // Custom timeouts apply only while checking is on and fewer than five tiles have
            // loaded: 10 seconds until ten failures are counted, then 5 seconds. In every other
            // case the connection's default timeouts stand.
            if (mCheckLoadedTiles && AppState.getInstance().mTMSTransparentProvider.mLoadedTiles < 5) {
                if (AppState.getInstance().mTMSTransparentProvider.mNotLoadedTiles < 10) {
                    con.setConnectTimeout(10000);
                    con.setReadTimeout(10000);
                }
                else {
                    con.setConnectTimeout(5000);
                    con.setReadTimeout(5000);
                }
            }

            if ((con instanceof HttpsURLConnection)) {
                ((HttpsURLConnection) con).setSSLSocketFactory(new TLSSocketFactory());
            }

            con.setRequestMethod("GET");
            con.setRequestProperty("User-Agent", AppSettings.HTTP_USER_AGENT);
            con.setRequestProperty("Referer", "com.velsarel.android.app.gpxviewer.pro");
            con.setUseCaches(true);

            input = con.getInputStream();
            // A body that does not decode gives a null bitmap, which makes the drawing in
            // adjustOpacity throw and ends in the catch below.
            bitmap = BitmapFactory.decodeStream(input);
            bitmap = adjustOpacity(bitmap);

            stream = new ByteArrayOutputStream();
            // PNG keeps the alpha channel written by adjustOpacity; the quality argument has no
            // effect on this lossless format.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);

            byte[] bitmapData = stream.toByteArray();

            Tile tile = new Tile(mWidth, mHeight, bitmapData);

            if (mCheckLoadedTiles) {
                // The counters sit in a shared singleton, so increments from concurrent getTile
                // calls are serialized on the class lock.
                synchronized (UrlTileProviderTransparent.class) {
                    AppState.getInstance().mTMSTransparentProvider.mLoadedTiles++;
                }
            }
            return tile;
        }
        catch (Exception e) {
            if (mCheckLoadedTiles && AppState.getInstance().mTMSTransparentProvider.mLoadedTiles < 5) {
                // Try to load at least five tiles.
                synchronized (UrlTileProviderTransparent.class) {
                    AppState.getInstance().mTMSTransparentProvider.mNotLoadedTiles++;
                }
                // NO_TILE tells the map there is no tile at this position; the null returned below
                // instead means the tile could not be loaded now and may be requested again.
                return NO_TILE;
            }

            synchronized (UrlTileProviderTransparent.class) {
                AppState.getInstance().mTMSTransparentProvider.mNotLoadedTiles++;
            }
            return null;
        }
        finally {
            // Close errors are ignored so that cleanup never replaces the tile or the null already
            // being returned.
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception e) {}
            }
            if (input != null) {
                try {
                    input.close();
                } catch (Exception e) {}
            }
            if (con != null) {
                con.disconnect();
            }
        }
    }

    public void setOpacity(int opacity) {
        // Opacity is multiplied by 2.55 and rounded, so 100 gives alpha 255 and 50 gives 127.5,
        // which rounds to 128.
        int alpha = (int)Math.round(opacity * 2.55);
        mOpacityPaint.setAlpha(alpha);
    }
}
