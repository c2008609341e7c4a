/*
 * Performs one blocking HTTP request and hands the response stream to callbacks. The constructors
 * store the URL, optional Basic credentials, an optional bearer token and an optional JSON body.
 * run() on a new thread, or runSync() on the caller's thread, then opens the connection and sends
 * a POST when a body is present. It calls the success listener on HTTP 200 and the failure
 * listener otherwise. Listeners must be set before starting, and they run on whichever thread
 * executes runSync().
 */
package com.velsarel.android.app.gpxviewer.worker;

import android.util.Base64;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.velsarel.android.app.gpxviewer.util.TLSSocketFactory;

import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class UrlInputStreamThread extends Thread {

    private String mUrl;
    private String mUsername;
    private String mPassword;
    private String mJwtToken;
    private String mData;
    private UrlInputStreamThread.OnSuccessThreadListener mOnSuccessThreadListener = null;
    private UrlInputStreamThread.OnFailureThreadListener mOnFailureThreadListener = null;

    /**
     * Empty strings, not nulls, mark absent credentials, token and body, so runSync() sends a
     * plain GET with no Authorization header.
     */
    public UrlInputStreamThread(String url) {
        this(url, "", "", "");
    }

    public UrlInputStreamThread(String url, String username, String password) {
        this(url, username, password, "");
    }

    public UrlInputStreamThread(String url, String username, String password, String jwtToken) {
        this(url, username, password, jwtToken, "");
    }

    public UrlInputStreamThread(String url, String username, String password, String jwtToken, String data) {
        this.mUrl = url;
        this.mUsername = username;
        this.mPassword = password;
        this.mJwtToken = jwtToken;
        this.mData = data;
    }

    /**
     * Thread entry point, calls runSync()
     */
    @Override
    public void run() {
        runSync();
    }

    /**
     * Opens the connection, posts the data if any and passes the response stream to the listeners.
     * Returns true on HTTP 200.
     */
    public boolean runSync() {
        HttpURLConnection urlConnection = null;

        try {
            URL url = new URL(mUrl);
            // The connection is wrapped for Firebase Performance monitoring before any request
            // property is set; a URL whose connection is not an HttpURLConnection fails the cast
            // and ends in the catch block as a failure.
            urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());

            // Basic auth is sent only when both user name and password are non-empty; for example
            // user "a" and password "b" give the header value "Basic YTpi".
            if (mUsername != null && mPassword != null && !mUsername.equals("") && !mPassword.equals("")) {
                String userCredentials = mUsername + ":" + mPassword;
                urlConnection.setRequestProperty("Authorization", "Basic " + new String(Base64.encode(userCredentials.getBytes(), Base64.NO_WRAP)));
            }

            if (mJwtToken != null && !mJwtToken.equals("")) {
                // setRequestProperty replaces the earlier Authorization value, so a non-empty
                // token wins over Basic credentials when both are given.
                urlConnection.setRequestProperty("Authorization", "Bearer " + mJwtToken);
            }

            // Only HTTPS connections get the custom socket factory; plain HTTP keeps the default.
            if (urlConnection instanceof HttpsURLConnection) {
                ((HttpsURLConnection) urlConnection).setSSLSocketFactory(new TLSSocketFactory());
            }

            // The timeouts are set before the body is written, because opening its stream connects.
            urlConnection.setConnectTimeout(60000);
            urlConnection.setReadTimeout(60000);

            // A non-empty body switches the request to POST with a JSON content type; setDoOutput
            // must be called before getOutputStream, or the output stream cannot be obtained.
            if (mData != null && !mData.equals("")) {
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);

                OutputStream outputStream = urlConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                writer.write(mData);
                writer.flush();
                writer.close();
                outputStream.close();
            }

            // After a POST the connection is already open and connect() has no further effect; for
            // a GET it opens the connection here.
            urlConnection.connect();

            // Any status other than 200, such as 201 or 204, counts as failure; the error stream
            // may be null when the server sent no error body.
            if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                if (mOnFailureThreadListener != null) {
                    mOnFailureThreadListener.onFailure(urlConnection.getErrorStream());
                }

                return false;
            }

            // The listener must read the stream before returning, because the finally block
            // disconnects right after.
            if (mOnSuccessThreadListener != null) {
                mOnSuccessThreadListener.onSuccess(urlConnection.getInputStream());
            }

            return true;
        } catch (Exception ex) {
            if (mOnFailureThreadListener != null) {
                mOnFailureThreadListener.onFailure(null);
            }

            return false;
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    /**
     * Set on failure callback method
     */
    public void setOnFailureCallback(UrlInputStreamThread.OnFailureThreadListener onFailureThreadListener) {
        mOnFailureThreadListener = onFailureThreadListener;
    }

    /**
     * Set on success callback method
     */
    public void setOnSuccessCallback(UrlInputStreamThread.OnSuccessThreadListener onSuccessThreadListener) {
        mOnSuccessThreadListener = onSuccessThreadListener;
    }

    /**
     * Callback interface
     */
    public interface OnSuccessThreadListener {
        void onSuccess(InputStream inputStream);
    }

    /**
     * Callback interface
     */
    public interface OnFailureThreadListener {
        void onFailure(InputStream errorStream);
    }

}
