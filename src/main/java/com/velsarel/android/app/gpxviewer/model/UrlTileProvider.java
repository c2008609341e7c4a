/*
 * Serves map tiles to Google Maps by downloading them from the URL a subclass supplies, checking
 * the superclass cache first and saving each fresh download to it. In normal mode one tile URL is
 * fetched per request. In 2x zoom mode, the four tiles covering the same area at the next zoom
 * level are fetched and stitched into one PNG tile, so each map tile carries four times the
 * pixels. Download errors are swallowed; when no tile could be built, getTile returns null.
 */
package com.velsarel.android.app.gpxviewer.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.util.TLSSocketFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * Provides map tiles downloaded from a tile server
 */
public abstract class UrlTileProvider extends UrlTileProviderCache implements TileProvider {

    /**
     * Both constructors pass the tile size and zoom mode to the cache superclass, from which
     * mWidth, mHeight and mZoomTile2x are read below.
     */
    public UrlTileProvider(String width, String height, boolean zoomTile2x) {
        super(width, height, zoomTile2x);
    }
    
    public UrlTileProvider(int width, int height, boolean zoomTile2x) {
        super(width, height, zoomTile2x);
    }
    
    /**
     * Subclasses map tile coordinates and zoom to the server URL; in 2x mode it is called with
     * doubled coordinates at the next zoom level.
     */
    public abstract URL getTileUrl(int x, int y, int zoom);

    @Override
    public Tile getTile(int x, int y, int zoom) {
        
        if (mZoomTile2x) {
            // Each of these is replaced in the loop by the bytes of one quadrant, or by null when
            // that quadrant could not be obtained.
            byte[] image1 = new byte[0];
            byte[] image2 = new byte[0];
            byte[] image3 = new byte[0];
            byte[] image4 = new byte[0];

            for (int sourceY = 0; sourceY <= 1; sourceY++) {
                for (int sourceX = 0; sourceX <= 1; sourceX++) {
                    
                    // The four children of tile (x, y) at zoom+1 span 2x to 2x+1 and 2y to 2y+1;
                    // for example, tile (3, 5) at zoom 10 reads (6, 10), (7, 10), (6, 11) and (7,
                    // 11) at zoom 11.
                    URL url = getTileUrl(x * 2 + sourceX, y * 2 + sourceY, zoom + 1);
                    byte[] image = null;
                    Tile tile = super.getTileCached(url);
                    
                    // Only a cache miss triggers a download; a cache hit reuses the stored bytes.
                    if (tile == null) {
                        HttpURLConnection urlConnection = null;
                        try {
                            // The connection is wrapped for Firebase Performance Monitoring, and
                            // HTTPS connections get the app's TLSSocketFactory before connecting.
                            urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                            if (urlConnection instanceof HttpsURLConnection) {
                                
                                ((HttpsURLConnection)urlConnection).setSSLSocketFactory(new TLSSocketFactory());
                            }
                            urlConnection.setRequestMethod("GET");
                            urlConnection.setRequestProperty("User-Agent", AppSettings.HTTP_USER_AGENT);
                            urlConnection.setRequestProperty("Referer", "com.velsarel.android.app.gpxviewer.pro");
                            urlConnection.setUseCaches(true);
                            urlConnection.connect();

                            InputStream input = urlConnection.getInputStream();
                            image = byteArrayFromInputStream(input);

                            tile = new Tile(mWidth, mHeight, image);
                            // Each quadrant is cached under its own URL with the configured tile
                            // size, so a later request for the same quadrant skips the download.
                            super.saveTileToCache(tile, url);
                        } 
                        catch (Exception e) {
                            
                            // Keep the image if it was downloaded before the error
                        } 
                        finally {
                            // Disconnect runs after success and failure alike.
                            if (urlConnection != null) {
                                urlConnection.disconnect();
                            }
                        }
                    }
                    else {
                        image = tile.data;
                    }
    
                    // Quadrant order: image1 is top left, image2 top right, image3 bottom left and
                    // image4 bottom right.
                    if (sourceX == 0 && sourceY == 0) {
                        
                        image1 = image;
                    }
                    else if (sourceX == 1 && sourceY == 0) {
                        
                        image2 = image;
                    }
                    else if (sourceX == 0 && sourceY == 1) {
                        
                        image3 = image;
                    }
                    else if (sourceX == 1 && sourceY == 1) {
                        
                        image4 = image;
                    }
                }
            }
            
            // A stitched tile is built only when all four quadrants have bytes; otherwise control
            // falls through to the final return of null.
            if (image1 != null && image2 != null && image3 != null && image4 != null) {
                
                Bitmap bitmap1 = BitmapFactory.decodeByteArray(image1, 0, image1.length);
                Bitmap bitmap2 = BitmapFactory.decodeByteArray(image2, 0, image2.length);
                Bitmap bitmap3 = BitmapFactory.decodeByteArray(image3, 0, image3.length);
                Bitmap bitmap4 = BitmapFactory.decodeByteArray(image4, 0, image4.length);
                // Bytes that do not decode as an image also result in no tile.
                if (bitmap1 == null || bitmap2 == null || bitmap3 == null || bitmap4 == null) {
                    return null;
                }

                // Combine 4 tiles to one tile
                Bitmap bmp = Bitmap.createBitmap(bitmap1.getWidth() + bitmap2.getWidth(), bitmap2.getHeight() + bitmap4.getHeight(), Bitmap.Config.ARGB_8888);
                // Quadrants are drawn at offsets taken from the size of the top-left bitmap, so
                // four 256-pixel tiles give one 512 by 512 tile.
                Canvas canvas = new Canvas(bmp);
                canvas.drawBitmap(bitmap1, 0, 0, null);
                canvas.drawBitmap(bitmap2, bitmap1.getWidth(), 0, null);
                canvas.drawBitmap(bitmap3, 0, bitmap1.getHeight(), null);
                canvas.drawBitmap(bitmap4, bitmap1.getWidth(), bitmap1.getHeight(), null);
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // PNG output is lossless, and the quality value of 100 is ignored for PNG.
                bmp.compress(Bitmap.CompressFormat.PNG, 100, stream);
    
                // The stitched tile takes the real bitmap size rather than mWidth and mHeight, and
                // it is not saved to the cache; only the quadrants are.
                Tile tile = new Tile(bmp.getWidth(), bmp.getHeight(), stream.toByteArray());
                // The bitmap is recycled after its compressed bytes have been copied into the
                // tile.
                bmp.recycle();
                
                return tile;
            }
        }
        else {
            // Normal mode makes one request at the requested coordinates and zoom.
            URL url = getTileUrl(x, y, zoom);
            Tile tile = super.getTileCached(url);
    
            if (tile == null) {
                HttpURLConnection urlConnection = null;
                try {
                    urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                    if (urlConnection instanceof HttpsURLConnection) {
                        
                        ((HttpsURLConnection)urlConnection).setSSLSocketFactory(new TLSSocketFactory());
                    }
                    urlConnection.setRequestMethod("GET");
                    urlConnection.setRequestProperty("User-Agent", AppSettings.HTTP_USER_AGENT);
                    urlConnection.setRequestProperty("Referer", "com.velsarel.android.app.gpxviewer.pro");
                    urlConnection.setUseCaches(true);
                    urlConnection.connect();
    
                    InputStream input = urlConnection.getInputStream();
                    byte[] image = byteArrayFromInputStream(input);
    
                    tile = new Tile(mWidth, mHeight, image);
                    super.saveTileToCache(tile, url);
                } 
                catch (Exception e) {
                    
                    // Return the tile if it was created before the error
                } 
                finally {
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                }
            }
    
            // This is null when the download failed before a tile was built; a tile created before
            // a failing cache save is still returned.
            return tile;
        }
        
        return null;
    }
}
