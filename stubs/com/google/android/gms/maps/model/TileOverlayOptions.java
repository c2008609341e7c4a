/*
 * Stand-in for com.google.android.gms.maps.model.TileOverlayOptions (Google Maps SDK).
 */
package com.google.android.gms.maps.model;

/**
 * Only the tile provider is kept.
 */
public final class TileOverlayOptions
{
    TileProvider mTileProvider;

    public TileOverlayOptions tileProvider(TileProvider tileProvider)
    {
        mTileProvider = tileProvider;
        return this;
    }
}
