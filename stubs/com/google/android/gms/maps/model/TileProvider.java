/*
 * Stand-in for com.google.android.gms.maps.model.TileProvider (Google Maps SDK): gives the tile
 * images of a tile overlay.
 */
package com.google.android.gms.maps.model;

public interface TileProvider
{
    /**
     * The tile for "there is no tile here".
     */
    Tile NO_TILE = new Tile(-1, -1, null);

    Tile getTile(int x, int y, int zoom);
}
