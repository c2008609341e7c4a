/*
 * Describes a user-defined tile source. The constructor hands the tile server URLs, zoom flags,
 * attribution and terms of use to TMSProvider with the other arguments fixed. It keeps its own
 * name and description, which serve as the display text and the sort key.
 */
package com.velsarel.android.app.gpxviewer.model;

import android.view.ContextThemeWrapper;

import com.velsarel.android.app.gpxviewer.preference.AppSettings;

/**
 * Provides rules for loading tiles from a custom tile map service (TMS).
 */
public class CustomTMSProvider extends TMSProvider implements Comparable<CustomTMSProvider> {
    public String mName;
    public String mDesc;

    public CustomTMSProvider(int index, String name, String desc, String[] tileServerUrl, boolean[] zoomMinMax, String attribution,
            String termsOfUse) {
        super(index, tileServerUrl, null, null, zoomMinMax, true, null, 0, null, 18, false, attribution, termsOfUse, null);

        mName = name;
        mDesc = desc;
    }

    @Override
    public int compareTo(CustomTMSProvider provider) {
        // Orders providers by name, ignoring case under AppSettings.LOCALE, so "alpha" sorts
        // before "Beta".
        return this.mName.toLowerCase(AppSettings.LOCALE).compareTo(provider.mName.toLowerCase(AppSettings.LOCALE));
    }

    @Override
    public String getDesc(ContextThemeWrapper contextThemeWrapper) {
        // An empty description falls back to the first tile URL, and to an empty string when there
        // are no URLs.
        if (!mDesc.equals("")) {
            return mDesc;
        } else {
            if (mUrls != null && mUrls.length > 0) {
                return mUrls[0];
            } else {
                return "";
            }
        }
    }

    @Override
    public String getName(ContextThemeWrapper contextThemeWrapper) {
        return mName;
    }

    @Override
    public String getNameFull(ContextThemeWrapper contextThemeWrapper) {
        return mName;
    }
}
