/*
 * Stand-in for the Panoramio photo service at www.panoramio.com (util/Network.getPanoramioPhotosLinks),
 * which is gone. GET /map/get_panoramas.php answers, in Panoramio's JSON, the photos asked for
 * (from, to) of the box asked (minx, miny, maxx, maxy): they stand on a regular grid over the box,
 * each with its own address; GET /photos/{medium|original}/{latitude}_{longitude}.png answers a
 * plain image of the photo (see PlainImage) whose colour follows its place.
 */
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Locale;
import java.util.Map;

/**
 * Answers every photo query with made-up entries rather than stored photos: there are to minus
 * from of them, kept between 0 and 100, laid out row by row on a grid of ceil(sqrt(count)) columns
 * over the box. For example, from 0 to 10 gives 4 columns and 3 rows. The from value sets only the
 * count, never which photos come back, and has_more is always false. The image colour takes its
 * red from longitude and its green from latitude.
 */
final class PhotoService implements HttpHandler
{
    private static final int MAX_COUNT = 100;

    @Override
    public void handle(HttpExchange exchange) throws IOException
    {
        String path = exchange.getRequestURI().getPath();

        if (path.equals("/map/get_panoramas.php"))
        {
            getPanoramas(exchange, StandInServer.getQuery(exchange));
        }
        else if (path.matches("/photos/(medium|original)/-?[0-9.]+_-?[0-9.]+\\.png"))
        {
            String[] parts = path.substring(path.lastIndexOf('/') + 1, path.length() - ".png".length()).split("_");
            boolean original = path.startsWith("/photos/original/");
            double latitude = Double.parseDouble(parts[0]);
            double longitude = Double.parseDouble(parts[1]);
            int color = 0xff000000 | (int) ((longitude + 180) / 360 * 255) << 16 | (int) ((latitude + 90) / 180 * 255) << 8 | 0xa0;

            PlainImage image = new PlainImage(original ? 640 : 320, original ? 480 : 240).fill(color).drawFrame(0xffffffff);
            StandInServer.send(exchange, 200, "image/png", image.toPng());
        }
        else
        {
            StandInServer.sendText(exchange, 404, "Not found: " + path);
        }
    }

    private static void getPanoramas(HttpExchange exchange, Map<String, String> query) throws IOException
    {
        int from;
        int to;
        double minX;
        double minY;
        double maxX;
        double maxY;
        try
        {
            from = Integer.parseInt(query.getOrDefault("from", "0"));
            to = Integer.parseInt(query.getOrDefault("to", "20"));
            minX = Double.parseDouble(query.get("minx"));
            minY = Double.parseDouble(query.get("miny"));
            maxX = Double.parseDouble(query.get("maxx"));
            maxY = Double.parseDouble(query.get("maxy"));
        }
        catch (RuntimeException e)
        {
            StandInServer.sendText(exchange, 400, "Give from, to, minx, miny, maxx and maxy");
            return;
        }

        String size = "original".equals(query.get("size")) ? "original" : "medium";
        String origin = StandInServer.getOrigin(exchange);
        int count = Math.max(0, Math.min(to - from, MAX_COUNT));
        int columns = (int) Math.ceil(Math.sqrt(count));
        int rows = columns > 0 ? (count + columns - 1) / columns : 0;

        JsonArray photos = new JsonArray();
        for (int i = 0; i < count; i++)
        {
            double longitude = minX + (i % columns + 0.5) / columns * (maxX - minX);
            double latitude = maxY - (i / columns + 0.5) / rows * (maxY - minY);
            String place = String.format(Locale.ROOT, "%.6f_%.6f", latitude, longitude);
            int id = place.hashCode() & 0x7fffffff;

            JsonObject photo = new JsonObject();
            photo.addProperty("photo_id", id);
            photo.addProperty("photo_title", String.format(Locale.ROOT, "Photo at %.5f, %.5f", latitude, longitude));
            photo.addProperty("photo_url", origin + "/photo/" + id);
            photo.addProperty("photo_file_url", origin + "/photos/" + size + "/" + place + ".png");
            photo.addProperty("latitude", Math.round(latitude * 1e6) / 1e6);
            photo.addProperty("longitude", Math.round(longitude * 1e6) / 1e6);
            photo.addProperty("width", size.equals("original") ? 640 : 320);
            photo.addProperty("height", size.equals("original") ? 480 : 240);
            photo.addProperty("owner_id", 0);
            photo.addProperty("owner_name", "Stand-in");
            photo.addProperty("owner_url", origin + "/user/0");
            photos.add(photo);
        }

        JsonObject response = new JsonObject();
        response.addProperty("count", count);
        response.addProperty("has_more", false);
        response.add("photos", photos);
        StandInServer.sendJson(exchange, 200, response.toString());
    }
}
