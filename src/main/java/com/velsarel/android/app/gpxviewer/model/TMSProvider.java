/*
 * Describes one tile map provider: URL templates, optional terrain and satellite variants, licence
 * text, zoom limits and credentials. Its display name, description and icon come from string-array
 * resources indexed by mId. Each gives an empty string or 0 when mId falls outside the array.
 */
package com.velsarel.android.app.gpxviewer.model;

import android.text.SpannableString;
import android.view.ContextThemeWrapper;

import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.util.Util;

import org.apache.commons.lang3.StringUtils;

public class TMSProvider
{
  public int mId;
  public String mSku;
  public String[] mUrls;
  public String[] mUrlsTerrain;
  public String[] mUrlsSatellite;
  public boolean[] mIsLightMap;
  public boolean mAvailable;
  public SpannableString mLicense;
  public int mLicenseImageResId;
  public String[] mLicenseUrls;
  public int mMaxZoom;
  public boolean mZoomTile2x;
  public String mUsername;
  public String mPassword;

  public TMSProvider(int id, String[] urls, String[] urlsTerrain, String[] urlsSatellite, boolean[] isLightMap, boolean available,
                     SpannableString license, int licenseImageResId, String[] licenseUrls,
                     int maxZoom, boolean zoomTile2x, String username, String password, String sku)
  {
    mId = id;
    mUrls = urls;
    mUrlsTerrain = urlsTerrain;
    mUrlsSatellite = urlsSatellite;
    mIsLightMap = isLightMap;
    mAvailable = true;
    mLicense = license;
    mLicenseImageResId = licenseImageResId;
    mLicenseUrls = licenseUrls;
    mMaxZoom = maxZoom;
    mZoomTile2x = zoomTile2x;
    mUsername = username;
    mPassword = password;
    mSku = sku;
  }

  public String getDesc(ContextThemeWrapper ctw)
  {
    String[] providerDescs = ctw.getResources().getStringArray(R.array.tms_providers_descs);

    // Returns the entry at index mId of the description array, or "" when the id is out of range.
    return mId > -1 && mId < providerDescs.length
      ? providerDescs[mId]
      : "";
  }

  public int getImageResId(ContextThemeWrapper ctw)
  {
    String[] providerNames = ctw.getResources().getStringArray(R.array.tms_providers_names);

    // Builds the drawable name from the full entry: accents stripped, lowercased with the app
    // locale, dots removed, spaces turned into underscores, and "online_map_" prefixed. Example:
    // "Foo Map_Topo" becomes "online_map_foo_map_topo".
    return mId > -1 && mId < providerNames.length
      ? Util.getDrawableId(ctw, "online_map_" + StringUtils.stripAccents(providerNames[mId]).toLowerCase(AppSettings.LOCALE).replace(".", "").replace(" ", "_"))
      : 0;
  }

  public String getName(ContextThemeWrapper ctw)
  {
    String[] providerNames = ctw.getResources().getStringArray(R.array.tms_providers_names);

    if (mId > -1 && mId < providerNames.length)
    {
      String name = providerNames[mId];
      int i = name.indexOf("_");

      // Keeps the text before the first underscore; an entry without one, or starting with one,
      // gives "". Example: "Foo_Bar" gives "Foo".
      if (i > 0)
      {
        return name.substring(0, i);
      }
    }

    return "";
  }

  public String getNameFull(ContextThemeWrapper ctw)
  {
    String name = getName(ctw);

    return !name.equals("") ? name + " - " + getDesc(ctw) : "";
  }

  public boolean isMultiple()
  {
    // True when there is no plain URL array, or when both the terrain and satellite arrays are
    // present.
    return mUrls == null || (mUrlsTerrain != null && mUrlsSatellite != null);
  }
}
