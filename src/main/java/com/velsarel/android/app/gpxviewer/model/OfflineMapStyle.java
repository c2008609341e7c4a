/*
 * Describes one offline map style: a style type, a value for each tunable option, and a matching
 * private flag telling whether that option applies to the type. setMapStyle, which the constructor
 * calls, first clears every value and flag, then turns on the options and default values for the
 * chosen type. getMapStyle turns the type and some stored values into a graphics-library style
 * object, while getName, getDescription, getImageResId and compareTo derive text, an image
 * resource and sort order from the type's display name. Callers edit the public value fields
 * directly and use the has methods to learn which of them the current type uses.
 */
package com.velsarel.android.app.gpxviewer.model;

import android.content.Context;
import android.view.ContextThemeWrapper;

import com.peldelia.android.graphics.model.BasicStyle;
import com.peldelia.android.graphics.model.BubbleWrapStyle;
import com.peldelia.android.graphics.model.CinnabarStyle;
import com.peldelia.android.graphics.model.MapStyle;
import com.peldelia.android.graphics.model.RasterStyle;
import com.peldelia.android.graphics.model.RefillStyle;
import com.peldelia.android.graphics.model.StreetStyle;
import com.peldelia.android.graphics.model.TerrainTheme;
import com.peldelia.android.graphics.model.ThemeColor;
import com.peldelia.android.graphics.model.TopoStyle;
import com.peldelia.android.graphics.model.TronStyle;
import com.peldelia.android.graphics.model.WalkaboutStyle;
import com.velsarel.android.app.gpxviewer.MainApplication;
import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.enumeration.OfflineMapStyleType;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.util.Util;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class OfflineMapStyle implements Comparable<OfflineMapStyle> {
    /**
     * Appended after " - " in getName when not empty; setMapStyle resets it to "".
     */
    public String mNamePostfix;

    /**
     * These values matter only where the matching flag below is true; for example mLabelLevel
     * stays -1 unless the type sets it to 11.
     */
    public boolean mNormal;
    public boolean mContours;
    public String mRasterPath;
    public int mLabelLevel, mLod;
    public ThemeColor mThemeColor;
    public TerrainTheme mTerrainTheme;
    public boolean mBuildingExtrude;
    public boolean mTransitOverlay, mBikeOverlay, mPathOverlay;
    public boolean mBikeLines, mHikeWaymarked;

    /**
     * Set only by setMapStyle and fixOldSettings and read through the matching has methods.
     */
    private boolean mHasNormal;
    private boolean mHasContours;
    private boolean mHasRasterPath;
    private boolean mHasLabelLevel, mHasLod;
    private boolean mHasThemeColor;
    private boolean mHasTerrainTheme;
    private boolean mHasBuildingExtrude;
    private boolean mHasTransitOverlay, mHasBikeOverlay, mHasPathOverlay;
    private boolean mHasBikeLines, mHasHikeWaymarked;

    /**
     * Null only until the constructor's setMapStyle call; a type that matches no branch makes
     * getMapStyle return null.
     */
    private OfflineMapStyleType mOfflineMapStyleType = null;

    private int mId;

    public OfflineMapStyle(int id, OfflineMapStyleType offlineMapStyleType) {
        mId = id;

        setMapStyle(offlineMapStyleType);
    }

    /**
     * Clears every option and flag so a type change never keeps the previous type's options; -1
     * marks an unset label level or lod.
     */
    private void setDefaultValues() {
        mNamePostfix = "";

        mHasNormal = false;
        mNormal = false;

        mHasContours = false;
        mContours = false;

        mHasRasterPath = false;
        mRasterPath = "";

        mHasLabelLevel = false;
        mLabelLevel = -1;

        mHasLod = false;
        mLod = -1;

        mHasThemeColor = false;
        mThemeColor = ThemeColor.NONE;

        mHasTerrainTheme = false;
        mTerrainTheme = TerrainTheme.NONE;

        mHasBuildingExtrude = false;
        mBuildingExtrude = false;

        mHasTransitOverlay = false;
        mTransitOverlay = false;

        mHasBikeOverlay = false;
        mBikeOverlay = false;

        mHasBikeLines = false;
        mBikeLines = false;

        mHasPathOverlay = false;
        mPathOverlay = false;

        mHasHikeWaymarked = false;
        mHikeWaymarked = false;
    }

    /**
     * Sorts by the full name, postfix included, lower-cased in the app locale, so "basic" comes
     * before "topo - summer"; the names come from the application context's resources.
     */
    @Override
    public int compareTo(OfflineMapStyle another) {
        Locale locale = AppSettings.LOCALE;

        return getName(MainApplication.getAppContext()).toLowerCase(locale).compareTo(another.getName(MainApplication.getAppContext()).toLowerCase(locale));
    }

    /**
     * Marks bike lines and waymarked hiking as available for every type, even those setMapStyle
     * leaves without them such as RASTER. TOPO gets both turned on, WALKABOUT also gets the path
     * overlay turned off, and other types keep their current values.
     */
    public void fixOldSettings() {
        mHasBikeLines = true;
        mHasHikeWaymarked = true;

        if (mOfflineMapStyleType == OfflineMapStyleType.TOPO) {
            mBikeLines = true;
            mHikeWaymarked = true;
        } else if (mOfflineMapStyleType == OfflineMapStyleType.WALKABOUT) {
            mPathOverlay = false;
            mBikeLines = true;
            mHikeWaymarked = true;
        }
    }

    /**
     * RASTER gives only the raster name; every other type gives the vector name, then ", " and the
     * normal name if mNormal is set and ", " and the contours name if mContours is set, so TOPO
     * with its defaults lists all three.
     */
    public String getDescription(Context c) {
        String desc;

        if (mOfflineMapStyleType != OfflineMapStyleType.RASTER) {
            desc = c.getString(R.string.offline_map_data_vector_display_name);

            if (mNormal)
                desc += ", " + c.getString(R.string.offline_map_data_normal_display_name);

            if (mContours)
                desc += ", " + c.getString(R.string.offline_map_data_contours_display_name);
        } else {
            desc = c.getString(R.string.offline_map_data_raster_display_name);
        }

        return desc;
    }

    public int getId() {
        return mId;
    }

    /**
     * Builds the drawable name from the type's display name with accents stripped, lower-cased and
     * spaces replaced by underscores, so a display name of "Bubble Wrap" looks up
     * "offline_map_bubble_wrap".
     */
    public int getImageResId(ContextThemeWrapper c) {
        return Util.getDrawableId(c, "offline_map_" + StringUtils.stripAccents(
                OfflineMapStyleType.getDisplayName(c, mOfflineMapStyleType)).toLowerCase(AppSettings.LOCALE)
                .replace(" ", "_"));
    }

    /**
     * Only the label level is passed to BUBBLE_WRAP, CINNABAR, TRON and WALKABOUT, and REFILL also
     * gets lod, theme color and terrain theme. Normal, contours and the overlay values are not
     * passed here, and a null or unmatched type returns null.
     */
    public MapStyle getMapStyle() {
        if (mOfflineMapStyleType == OfflineMapStyleType.BASIC) {
            return new BasicStyle();
        } else if (mOfflineMapStyleType == OfflineMapStyleType.BUBBLE_WRAP) {
            return new BubbleWrapStyle(mLabelLevel);
        } else if (mOfflineMapStyleType == OfflineMapStyleType.CINNABAR) {
            return new CinnabarStyle(mLabelLevel);
        } else if (mOfflineMapStyleType == OfflineMapStyleType.RASTER) {
            return new RasterStyle();
        } else if (mOfflineMapStyleType == OfflineMapStyleType.REFILL) {
            return new RefillStyle(mLod, mLabelLevel, mThemeColor, mTerrainTheme);
        } else if (mOfflineMapStyleType == OfflineMapStyleType.STREET) {
            return new StreetStyle();
        } else if (mOfflineMapStyleType == OfflineMapStyleType.TOPO) {
            return new TopoStyle();
        } else if (mOfflineMapStyleType == OfflineMapStyleType.TRON) {
            return new TronStyle(mLabelLevel);
        } else if (mOfflineMapStyleType == OfflineMapStyleType.WALKABOUT) {
            return new WalkaboutStyle(mLabelLevel);
        } else {
            return null;
        }
    }

    /**
     * An empty postfix gives the display name alone; with postfix "Summer" a TOPO style reads as
     * its display name followed by " - Summer".
     */
    public String getName(Context c) {
        return OfflineMapStyleType.getDisplayName(c, mOfflineMapStyleType) + (!mNamePostfix.equals("") ? " - " + mNamePostfix : "");
    }

    public OfflineMapStyleType getOfflineMapStyleType() {
        return mOfflineMapStyleType;
    }

    public boolean hasBikeLines() {
        return mHasBikeLines;
    }

    public boolean hasBikeOverlay() {
        return mHasBikeOverlay;
    }

    public boolean hasBuildingExtrude() {
        return mHasBuildingExtrude;
    }

    public boolean hasContours() {
        return mHasContours;
    }

    public boolean hasHikeWaymarked() {
        return mHasHikeWaymarked;
    }

    public boolean hasLabelLevel() {
        return mHasLabelLevel;
    }

    public boolean hasLod() {
        return mHasLod;
    }

    public boolean hasNormal() {
        return mHasNormal;
    }

    public boolean hasPathOverlay() {
        return mHasPathOverlay;
    }

    public boolean hasRasterPath() {
        return mHasRasterPath;
    }

    public boolean hasTerrainTheme() {
        return mHasTerrainTheme;
    }

    public boolean hasThemeColor() {
        return mHasThemeColor;
    }

    public boolean hasTransitOverlay() {
        return mHasTransitOverlay;
    }

    /**
     * REFILL counts as light unless its theme is one of the five listed colors, TRON is never
     * light, and every other type, RASTER and a null type included, counts as light.
     */
    public boolean isLightMap() {
        if (mOfflineMapStyleType == OfflineMapStyleType.REFILL) {
            return mThemeColor != ThemeColor.INVERTED
                    && mThemeColor != ThemeColor.INVERTEDDARK
                    && mThemeColor != ThemeColor.PURPLEGREEN
                    && mThemeColor != ThemeColor.GRAYGOLD
                    && mThemeColor != ThemeColor.ZINC;
        } else if (mOfflineMapStyleType == OfflineMapStyleType.TRON) {
            return false;
        } else {
            return true;
        }
    }

    public void setId(int id) {
        mId = id;
    }

    /**
     * The first chain handles BASIC, BUBBLE_WRAP and CINNABAR and the second the remaining types;
     * since a type matches at most one branch in either chain, the two never both apply, and an
     * unmatched type keeps every flag false.
     */
    public void setMapStyle(OfflineMapStyleType offlineMapStyleType) {
        setDefaultValues();

        mOfflineMapStyleType = offlineMapStyleType;

        if (offlineMapStyleType == OfflineMapStyleType.BASIC) {
            mHasBuildingExtrude = true;
            mBuildingExtrude = true;

            mHasTransitOverlay = true;
            mTransitOverlay = false;

            mHasBikeLines = true;
            mBikeLines = false;

            mHasHikeWaymarked = true;
            mHikeWaymarked = false;
        } else if (offlineMapStyleType == OfflineMapStyleType.BUBBLE_WRAP) {
            mHasLabelLevel = true;
            mLabelLevel = 11;

            mHasBuildingExtrude = true;
            mBuildingExtrude = true;

            mHasTransitOverlay = true;
            mTransitOverlay = false;

            mHasBikeLines = true;
            mBikeLines = false;

            mHasHikeWaymarked = true;
            mHikeWaymarked = false;
        } else if (offlineMapStyleType == OfflineMapStyleType.CINNABAR) {
            mHasLabelLevel = true;
            mLabelLevel = 11;

            mHasBuildingExtrude = true;
            mBuildingExtrude = true;

            mHasTransitOverlay = true;
            mTransitOverlay = false;

            mHasBikeLines = true;
            mBikeLines = false;

            mHasHikeWaymarked = true;
            mHikeWaymarked = false;
        }

        // RASTER gets only the raster path flag, so it has none of the vector options such as
        // building extrusion or label level.
        if (offlineMapStyleType == OfflineMapStyleType.RASTER) {
            mHasRasterPath = true;
            mRasterPath = "";
        } else if (offlineMapStyleType == OfflineMapStyleType.REFILL) {
            mHasNormal = true;
            mNormal = true;

            mHasLabelLevel = true;
            mLabelLevel = 11;

            mHasLod = true;
            mLod = 11;

            mHasThemeColor = true;
            mThemeColor = ThemeColor.BLACK;

            mHasTerrainTheme = true;
            mTerrainTheme = TerrainTheme.TERRAINSHADING;

            mHasBuildingExtrude = true;
            mBuildingExtrude = true;

            mHasTransitOverlay = true;
            mTransitOverlay = false;

            mHasBikeLines = true;
            mBikeLines = false;

            mHasHikeWaymarked = true;
            mHikeWaymarked = false;
        } else if (offlineMapStyleType == OfflineMapStyleType.STREET) {
            mHasBuildingExtrude = true;
            mBuildingExtrude = true;

            mHasTransitOverlay = true;
            mTransitOverlay = false;

            mHasBikeLines = true;
            mBikeLines = false;

            mHasHikeWaymarked = true;
            mHikeWaymarked = false;
        } else if (offlineMapStyleType == OfflineMapStyleType.TOPO) {
            mHasNormal = true;
            mNormal = true;

            mHasContours = true;
            mContours = true;

            mHasBuildingExtrude = true;
            mBuildingExtrude = false;

            mHasTransitOverlay = true;
            mTransitOverlay = false;

            mHasBikeLines = true;
            mBikeLines = false;

            mHasHikeWaymarked = true;
            mHikeWaymarked = true;
        } else if (offlineMapStyleType == OfflineMapStyleType.TRON) {
            mHasNormal = true;
            mNormal = true;

            mHasLabelLevel = true;
            mLabelLevel = 11;

            mHasLod = true;
            mLod = 11;

            mHasBuildingExtrude = true;
            mBuildingExtrude = true;

            mHasTransitOverlay = true;
            mTransitOverlay = false;

            mHasBikeLines = true;
            mBikeLines = false;

            mHasHikeWaymarked = true;
            mHikeWaymarked = false;
        } else if (offlineMapStyleType == OfflineMapStyleType.WALKABOUT) {
            mHasNormal = true;
            mNormal = true;

            mHasContours = true;
            mContours = true;

            mHasLabelLevel = true;
            mLabelLevel = 11;

            mHasLod = true;
            mLod = 11;

            mHasBuildingExtrude = true;
            mBuildingExtrude = true;

            mHasTransitOverlay = true;
            mTransitOverlay = false;

            mHasBikeOverlay = true;
            mBikeOverlay = false;

            mHasBikeLines = true;
            mBikeLines = false;

            mHasPathOverlay = true;
            mPathOverlay = false;

            mHasHikeWaymarked = true;
            mHikeWaymarked = true;
        }
    }
}
