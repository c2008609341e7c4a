/*
 * Base for offline map list loaders, holding the API address they query.
 */
package com.velsarel.android.app.gpxviewer.worker;

import android.os.AsyncTask;

abstract public class OfflineMapsRemoteLoaderBaseTask extends AsyncTask<Void, Void, Void> {

    protected final static String API_OFFLINE_MAPS_URL = "https://api.mapservice.example/public/offline-maps";
}
