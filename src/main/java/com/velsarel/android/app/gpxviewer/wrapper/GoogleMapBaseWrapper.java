/*
 * Feeds Google Maps camera moves and marker clicks into the shared custom polyline editing state,
 * but only while AppSettings has create/edit or measure mode on. A clicked marker is mapped to an
 * int id and looked up among the custom polyline's vertex markers, then becomes the one selected
 * vertex.
 */
package com.velsarel.android.app.gpxviewer.wrapper;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;

/**
 * MapBaseWrapper implementation for Google Maps API.
 */
public abstract class GoogleMapBaseWrapper extends MapWrapper {

    public GoogleMapBaseWrapper(AppCompatActivity activity) {
        super(activity);
    }

    public void clearMap(boolean includeWaypoints) {
        clearCustomPolyline();
    }

    public void onCameraMove(CameraPosition googleCameraPosition) {
        if (AppSettings.getInstance().mCreateEdit || AppSettings.getInstance().mMeasure) {
            updateCustomCrosshairPolylineMapData(googleCameraPosition);
        }
    }

    public void onMarkerClick(Marker googleMarker) {
        if (AppSettings.getInstance().mCreateEdit || AppSettings.getInstance().mMeasure) {
            // The cast requires this object to be a GoogleMapWrapper at runtime, and -1 means the
            // marker has no id there.
            int markerId = ((GoogleMapWrapper)this).getMarkerId(googleMarker);
            if (markerId != -1) {
                int index = mCustomPolylineMarkers.indexOf(markerId);
                if (index > -1) {
                    deselectCustomPolylineMarker();
                    selectCustomPolylineMarker(index);

                    // The camera has not moved, so the crosshair data is recomputed from the
                    // current position to reflect the new selection.
                    updateCustomCrosshairPolylineMapData(getCameraPosition());
                }
            }
        }
    }
}
