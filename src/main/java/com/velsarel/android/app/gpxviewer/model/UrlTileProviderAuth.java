/*
 * Serves map tiles that need HTTP Basic authentication: it checks the superclass cache first and,
 * on a miss, downloads the tile from the URL the subclass supplies. Credentials are offered in two
 * ways: an Authenticator that answers only challenges from the tile host, and an Authorization
 * header sent up front when both username and password are non-empty. A downloaded tile is saved
 * to the cache, and any failure is swallowed.
 */
package com.velsarel.android.app.gpxviewer.model;

import android.util.Base64;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.util.TLSSocketFactory;

import java.io.InputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * Provides map tiles with Basic HTTP authentication from the tile server
 */
public abstract class UrlTileProviderAuth extends UrlTileProviderCache implements TileProvider {

    /**
     * Both values are used for the Authorization header and for the Authenticator callback.
     */
    private String mUsername;
    private String mPassword;

    public UrlTileProviderAuth(String width, String height, boolean zoomTile2x, String username, String password) {
        super(width, height, zoomTile2x);
        mUsername = username;
        mPassword = password;
    }
    
    public UrlTileProviderAuth(int width, int height, boolean zoomTile2x, String username, String password) {
        super(width, height, zoomTile2x);
        mUsername = username;
        mPassword = password;
    }
    
    public abstract URL getTileUrl(int x, int y, int zoom);

    @Override
    public Tile getTile(int x, int y, int zoom) {
        
        // Declared final so that the anonymous Authenticator can read it when checking the
        // requesting host.
        final URL url = getTileUrl(x, y, zoom);
        Tile tile = super.getTileCached(url);
        
        if (tile == null) {
            // Authenticator.setDefault sets the default for the whole process, so it is replaced
            // again on every cache miss of any instance of this class.
            Authenticator.setDefault(new Authenticator() {
                @Override
                public PasswordAuthentication getPasswordAuthentication() {
                    String host = getRequestingHost();
                    // Credentials go only to the host of this tile URL, compared ignoring case;
                    // any other host gets null and no credentials.
                    if (host == null || url == null || !host.equalsIgnoreCase(url.getHost())) {
                        return null;
                    }
                    return new PasswordAuthentication(mUsername, mPassword.toCharArray());
                }
            });            
            HttpURLConnection urlConnection = null;
            try {
                urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                String userPassword = mUsername + ":" + mPassword;
                
                // The header is sent without waiting for a challenge, and only when neither value
                // is null or empty; the joined string above is used only in that case.
                if (mUsername != null && mPassword != null && !mUsername.equals("") && !mPassword.equals("")) {
                    // Base64.NO_WRAP keeps the output on one line; the value is set in the
                    // Authorization header as it is.
                    String encoded = new String(Base64.encode(userPassword.getBytes(), Base64.NO_WRAP));
                    urlConnection.setRequestProperty("Authorization", "Basic " + encoded);
                }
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
                // The tile is cached under its URL, so the next request for these coordinates
                // skips both the download and the credentials.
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

        // This is null when the download failed before a tile was built.
        return tile;
    }
}
