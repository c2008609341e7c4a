/*
 * Builds tile URLs by filling {x}, {y} and {z} into one of several base URL templates, which
 * spreads neighbouring tiles across them.
 */
package com.velsarel.android.app.gpxviewer.model;

import java.net.MalformedURLException;
import java.net.URL;

public class TMSTileProvider extends UrlTileProvider
{
  // Base URLs, used circularly
  private String[] mBaseUrl;

  public TMSTileProvider(int width, int height, boolean zoomTile2x, String[] baseUrl)
  {
    super(width, height, zoomTile2x);

    mBaseUrl = baseUrl;
  }

  @Override
  public URL getTileUrl(int x, int y, int zoom)
  {
    // Pick one of the base URLs circularly by tile position
    String urlFull = mBaseUrl[(x + y) % mBaseUrl.length]
      .replace("{x}", String.valueOf(x))
      .replace("{y}", String.valueOf(y))
      .replace("{z}", String.valueOf(zoom));

    // Example with three templates: tile x=5, y=7 uses index (5+7)%3 = 0, the first one. A filled
    // template that is not a valid URL yields null.
    try
    {
      return new URL(urlFull);
    }
    catch (MalformedURLException e)
    {
      return null;
    }
  }
}
