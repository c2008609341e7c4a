/*
 * Stand-in for com.google.android.gms.maps.model.TileOverlay (Google Maps SDK): a tile overlay the
 * stand-in GoogleMap keeps. Its plain view draws no tiles, so none are fetched or cached.
 */
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class TileOverlay
{
    private final Collection<TileOverlay> mMap;
    private final TileProvider mTileProvider;
    private float mZIndex = 0;

    /**
     * Made by the stand-in GoogleMap, which keeps its tile overlays in the given collection.
     */
    public TileOverlay(TileOverlayOptions options, Collection<TileOverlay> map)
    {
        mMap = map;
        mTileProvider = options.mTileProvider;
    }

    public void remove()
    {
        mMap.remove(this);
    }

    public void clearTileCache()
    {
    }

    public void setZIndex(float zIndex)
    {
        mZIndex = zIndex;
    }
}
