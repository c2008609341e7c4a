package com.velsarel.android.app.gpxviewer.model;

import com.google.android.gms.maps.model.Tile;
import com.velsarel.android.app.gpxviewer.MainApplication;
import com.velsarel.android.app.gpxviewer.util.DiskCache;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Disk cache for map tiles loaded by URL.
 */
public class UrlTileProviderCache {

    /**
     * Tile width and height are handed unchanged to every Tile built from a cached byte array; the
     * bytes themselves are never checked against them.
     */
    protected int mWidth;
    protected int mHeight;
    protected boolean mZoomTile2x;


    //**********************************************************************************************
    // Constructors
    //**********************************************************************************************

    /**
     * Creates a new UrlTileProviderCache, given the constant height and width of the tiles.
     *
     * @param width  The constant width of the tiles.
     * @param height The constant height of the tiles.
     */
    public UrlTileProviderCache(int width, int height, boolean zoomTile2x) {
        mWidth = width;
        mHeight = height;
        mZoomTile2x = zoomTile2x;
    }

    /**
     * Integer.parseInt throws NumberFormatException for an empty or non-numeric size, so a WMS
     * provider without a size fails here at construction.
     */
    public UrlTileProviderCache(String width, String height, boolean zoomTile2x) {
        mWidth = Integer.parseInt(width);
        mHeight = Integer.parseInt(height);
        mZoomTile2x = zoomTile2x;
    }



    //**********************************************************************************************
    // Public Methods
    //**********************************************************************************************

    /**
     * Returns the cache file for the given tile URL.
     *
     * @return The file in the online map cache dir.
     */
    private File getCacheFile(URL url) {
        return new File(DiskCache.getOnlineMapTilePathForTileUrl(MainApplication.getAppContext(), url));
    }

    /**
     * Returns null for any failure, including a missing file, so callers cannot tell "not cached"
     * from "unreadable".
     */
    private byte[] loadByteArrayFromCache(URL url) {
        File file = getCacheFile(url);
        try {
            InputStream inputStream = new FileInputStream(file);
            return byteArrayFromInputStream(inputStream);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Write errors are swallowed, so a failed save only means the next request misses the cache.
     * If write throws, the stream is closed and the partial file is removed.
     */
    private void saveByteArrayToCache(byte[] data, URL url) {
        File file = getCacheFile(url);
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(data);
        } catch (Exception e) {
            file.delete();
        }
    }

    /**
     * Converts an input stream into a byte array.
     *
     * @param inputStream The input stream to convert to byte array.
     * @return Returns a byte array representation of the input stream.
     * @throws IOException IOException
     */
    public byte[] byteArrayFromInputStream(InputStream inputStream) throws IOException {
        // Reads one byte at a time into boxed Integers; fine for tile-sized images but memory
        // grows about sixteenfold over the raw size.
        BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
        List<Integer> byteList = new ArrayList<>();

        int data;

        while ((data = bufferedInputStream.read()) != -1) {
            byteList.add(data);
        }

        byte[] array = new byte[byteList.size()];
        for (int i = 0; i < byteList.size(); i++) {
            // read() yields 0..255, and the cast folds 128..255 back into negative byte values,
            // e.g. 200 becomes -56, keeping the bit pattern.
            array[i] = (byte) (int) byteList.get(i);
        }

        // Closes both the wrapper and the given stream, so the caller must not reuse inputStream
        // afterwards.
        bufferedInputStream.close();
        inputStream.close();

        return array;
    }

    /**
     * Checks if a tile url is cached and returns new {@link Tile}
     * based on the cached image.
     *
     * @param url Tile URL.
     * @return {@link Tile}
     */
    public Tile getTileCached(URL url) {
        byte[] data = loadByteArrayFromCache(url);
        // An empty file still yields a zero-length array and therefore a Tile, not null.
        return data != null ? new Tile(mWidth, mHeight, data) : null;
    }

    /**
     * Saves the {@link Tile} based on it's {@link URL}
     * to the disk cache.
     *
     * @param tile {@link Tile} to save.
     * @param url Tile URL.
     */
    public void saveTileToCache(Tile tile, URL url) {
        // Trimming runs before the write, so the new tile itself is never evicted by this call but
        // may push the directory past its limit until the next save.
        DiskCache.cleanOnlineMapsCacheDirToMaxSize(MainApplication.getAppContext());
        saveByteArrayToCache(tile.data, url);
    }
}
