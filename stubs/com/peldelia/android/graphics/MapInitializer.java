/*
 * Stand-in for com.peldelia.android.graphics.MapInitializer (vector-map SDK): makes the map of a
 * MapView. Here a stand-in PeldeliaMap over a stand-in MapController of the view's plain
 * TangramMapView; the SDK's managers it is given have nothing to do for it.
 */
package com.peldelia.android.graphics;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.peldelia.android.graphics.model.BitmapMarkerManager;
import com.peldelia.tangram.MapController;

import java.util.Locale;

import javax.inject.Inject;

public class MapInitializer
{
    @Inject
    MapInitializer(Context context, PersistDataManagers persistDataManagers, SceneUpdateManager sceneUpdateManager,
                   BitmapMarkerManager bitmapMarkerManager, ImportYamlGenerator importYamlGenerator)
    {
    }

    /**
     * The callback gets the map on the main thread. The locale is that of the map's labels, which
     * are not drawn.
     */
    void init(MapView mapView, Locale locale, OnMapReadyCallback callback)
    {
        PeldeliaMap map = new PeldeliaMap(mapView, new MapController(mapView.getTangramMapView()));

        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }
}
