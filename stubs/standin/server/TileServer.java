/*
 * Stand-in for the tile servers of the built-in online maps (OpenStreetMap, OpenTopoMap, CyclOSM,
 * Esri World Imagery) and of the OpenWeatherMap layer, which can't be had here. A tile request
 * {z}/{x}/{y} (Esri: {z}/{y}/{x}), as model/TMSTileProvider and UrlTileProvider send it, is
 * answered with a plain 256 x 256 PNG of that tile (see PlainImage): for a map, a fill colour of
 * the map with the lines of latitude and longitude crossing the tile; for the OpenWeatherMap
 * layer, whose weather isn't known here, a transparent tile with only its frame.
 */
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

final class TileServer implements HttpHandler
{
    private static final int TILE_SIZE = 256;
    private static final int LINE_COLOR = 0xff9e9e9e;
    private static final int FRAME_COLOR = 0xffd0d0d0;

    @Override
    public void handle(HttpExchange exchange) throws IOException
    {
        String host = StandInServer.getHost(exchange);
        String[] segments = exchange.getRequestURI().getPath().split("/");

        int z;
        int x;
        int y;
        try
        {
            z = Integer.parseInt(segments[segments.length - 3]);
            int second = Integer.parseInt(segments[segments.length - 2]);
            int third = Integer.parseInt(segments[segments.length - 1].replaceFirst("\\..*$", ""));
            boolean yFirst = host.equals("server.arcgisonline.com");
            x = yFirst ? third : second;
            y = yFirst ? second : third;
        }
        catch (RuntimeException e)
        {
            StandInServer.sendText(exchange, 404, "Not a tile: " + exchange.getRequestURI().getPath());
            return;
        }

        long tiles = 1L << z;
        if (z < 0 || z > 30 || x < 0 || y < 0 || x >= tiles || y >= tiles)
        {
            StandInServer.sendText(exchange, 404, "No tile " + z + "/" + x + "/" + y);
            return;
        }

        double size = 2 * PlainImage.HALF_WORLD / tiles;
        double minX = -PlainImage.HALF_WORLD + x * size;
        double maxY = PlainImage.HALF_WORLD - y * size;

        PlainImage image = new PlainImage(TILE_SIZE, TILE_SIZE);
        if (host.equals("tile.openweathermap.org"))
        {
            image.fill(0).drawFrame(0x40ffffff);
        }
        else
        {
            image.fill(getFillColor(host)).drawGraticule(minX, maxY - size, minX + size, maxY, LINE_COLOR).drawFrame(FRAME_COLOR);
        }

        StandInServer.send(exchange, 200, "image/png", image.toPng());
    }

    private static int getFillColor(String host)
    {
        if (host.endsWith("opentopomap.org"))
        {
            return 0xffe6eed5;
        }
        if (host.endsWith("tile-cyclosm.openstreetmap.fr"))
        {
            return 0xffececec;
        }
        if (host.equals("server.arcgisonline.com"))
        {
            return 0xff3b4a35;
        }
        return 0xfff2efe9;
    }
}
