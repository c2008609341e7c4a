/*
 * Holds the id, name, description and icon URL shared by offline map entries, with an id of -1 and
 * empty strings until set, and orders entries by name compared case-insensitively in the app
 * locale.
 */
package com.velsarel.android.app.gpxviewer.model;

import com.velsarel.android.app.gpxviewer.preference.AppSettings;

import java.util.Locale;

public abstract class OfflineMapBase implements Comparable<OfflineMapBase> {
    public int mId = -1;
    public String mName = "";
    public String mDesc = "";
    public String mIconUrl = "";

    @Override
    public int compareTo(OfflineMapBase another) {
        Locale locale = AppSettings.LOCALE;
        return mName.toLowerCase(locale).compareTo(another.mName.toLowerCase(locale));
    }
}
