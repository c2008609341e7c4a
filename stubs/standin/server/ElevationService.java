/*
 * Stand-in for the elevation service at elevation.example, which can't be had here. As
 * worker/AddTrackElevationTask asks, a POST of a JSON array of [latitude, longitude] pairs is
 * answered with a JSON array of the elevations in metres, one per pair in the same order. The
 * elevations are read from the elevation model the service holds: SRTM .hgt tiles (a square grid
 * of big-endian 16-bit heights covering one degree, named by the south-west corner, e.g.
 * N48E017.hgt) in its folder, interpolated bilinearly. A point no tile covers, or a void in a
 * tile, has no elevation: the request is then answered with HTTP 404 and no values.
 */
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

final class ElevationService implements HttpHandler
{
    private static final short VOID = Short.MIN_VALUE;

    private final File mDir;

    /**
     * Tiles read so far, by name.
     */
    private final Map<String, short[]> mTiles = new HashMap<>();

    ElevationService(File dir)
    {
        mDir = dir;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException
    {
        if (!exchange.getRequestMethod().equals("POST"))
        {
            StandInServer.sendText(exchange, 400, "POST a JSON array of [latitude, longitude] pairs");
            return;
        }

        JsonArray elevations = new JsonArray();
        for (JsonElement point : JsonParser.parseString(StandInServer.readBody(exchange)).getAsJsonArray())
        {
            double latitude = point.getAsJsonArray().get(0).getAsDouble();
            double longitude = point.getAsJsonArray().get(1).getAsDouble();
            Double elevation = getElevation(latitude, longitude);

            if (elevation == null)
            {
                StandInServer.sendText(exchange, 404, "No elevation data for " + latitude + "," + longitude);
                return;
            }
            elevations.add(Math.round(elevation * 10.0) / 10.0);
        }

        StandInServer.sendJson(exchange, 200, elevations.toString());
    }

    private Double getElevation(double latitude, double longitude) throws IOException
    {
        int south = (int) Math.floor(latitude);
        int west = (int) Math.floor(longitude);
        short[] heights = getTile(String.format(Locale.ROOT, "%s%02d%s%03d.hgt",
                south >= 0 ? "N" : "S", Math.abs(south), west >= 0 ? "E" : "W", Math.abs(west)));
        if (heights == null)
        {
            return null;
        }

        // Rows run from the north edge to the south edge, columns from west to east
        int size = (int) Math.round(Math.sqrt(heights.length));
        double row = (south + 1 - latitude) * (size - 1);
        double column = (longitude - west) * (size - 1);
        int row0 = Math.min((int) row, size - 2);
        int column0 = Math.min((int) column, size - 2);
        double rowFraction = row - row0;
        double columnFraction = column - column0;

        short h00 = heights[row0 * size + column0];
        short h01 = heights[row0 * size + column0 + 1];
        short h10 = heights[(row0 + 1) * size + column0];
        short h11 = heights[(row0 + 1) * size + column0 + 1];
        if (h00 == VOID || h01 == VOID || h10 == VOID || h11 == VOID)
        {
            return null;
        }

        return (h00 * (1 - columnFraction) + h01 * columnFraction) * (1 - rowFraction)
                + (h10 * (1 - columnFraction) + h11 * columnFraction) * rowFraction;
    }

    private synchronized short[] getTile(String name) throws IOException
    {
        short[] heights = mTiles.get(name);
        if (heights == null)
        {
            File file = new File(mDir, name);
            if (!file.isFile())
            {
                file = new File(mDir, name.toLowerCase(Locale.ROOT));
            }

            if (file.isFile())
            {
                ByteBuffer bytes = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.BIG_ENDIAN);
                heights = new short[bytes.capacity() / 2];
                bytes.asShortBuffer().get(heights);
                mTiles.put(name, heights);
            }
        }
        return heights;
    }
}
