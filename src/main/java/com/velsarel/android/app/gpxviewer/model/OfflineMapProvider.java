package com.velsarel.android.app.gpxviewer.model;

import android.view.ContextThemeWrapper;

import com.peldelia.android.graphics.model.MapStyle;
import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.util.Util;

import org.apache.commons.lang3.StringUtils;

/**
 * OfflineMapProvider is a model class that stores information about offline map providers and styles.
 */
public class OfflineMapProvider {

    // Members
    public int mId = -1;
    /**
     * Defaults only; the constructor overwrites every field.
     */
    public boolean mIsLightMap = true;
    public boolean mUsesNormal = false;
    public MapStyle mMapStyle = null;
    public boolean mTransitOverlay = false;
    public boolean mBikeOverlay = false;
    public boolean mPathOverlay = true;

    //####################################################################################
    // Methods
    //####################################################################################

    public OfflineMapProvider(int id, boolean isLightMap, boolean usesNormal, MapStyle mapStyle, boolean transitOverlay, boolean bikeOverlay, boolean pathsOverlay) {
        mId = id;
        mIsLightMap = isLightMap;
        mUsesNormal = usesNormal;
        mMapStyle = mapStyle;
        mTransitOverlay = transitOverlay;
        mBikeOverlay = bikeOverlay;
        mPathOverlay = pathsOverlay;
    }

    /**
     * Returns an offline map image resource ID (based on the provider name).
     * @param contextThemeWrapper Wrapper for the activity's styling resources.
     * @return Image drawable resource ID.
     */
    public int getImageResId(ContextThemeWrapper contextThemeWrapper) {
        // mId indexes R.array.offline_maps_names, so it must be within that array or this throws.
        // Example: a name "Café Map" becomes "offline_map_cafe_map" after stripping accents,
        // lowercasing and replacing spaces.
        String name = "offline_map_" + StringUtils.stripAccents(contextThemeWrapper.getResources().getStringArray(R.array.offline_maps_names)[mId]).toLowerCase(AppSettings.LOCALE).replace(" ", "_");
        // The drawable name must match the derived string exactly; the result is whatever
        // Util.getDrawableId returns when no such drawable exists.
        return Util.getDrawableId(contextThemeWrapper, name);
    }

}
