package com.velsarel.android.app.gpxviewer.enumeration;

/* Identifiers of online map types. */
public enum TMSMapType
{
    /**
     * TMSProvider.mIsLightMap is indexed by ordinal; NORMAL uses the provider's main URLs, TERRAIN
     * and SATELLITE its terrain and satellite URLs.
     */
    NORMAL,
    TERRAIN,
    SATELLITE
}
