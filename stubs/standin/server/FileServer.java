/*
 * Stand-in for an HTTP server a track file is downloaded from (the file browser's download dialog,
 * util/Network.downloadTracksFileFromInternet); outside servers can't be reached here. At
 * files.example, GET /{path} serves the file of that path in its folder, with the file name in
 * Content-Disposition and the media type of the track format.
 */
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Locale;

final class FileServer implements HttpHandler
{
    private final File mDir;

    FileServer(File dir)
    {
        mDir = dir;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException
    {
        String path = exchange.getRequestURI().getPath();
        File file = new File(mDir, path).getCanonicalFile();

        if (!file.isFile() || !file.getPath().startsWith(mDir.getCanonicalPath() + File.separator))
        {
            StandInServer.sendText(exchange, 404, "Not found: " + path);
            return;
        }

        exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + file.getName() + "\"");
        StandInServer.send(exchange, 200, getContentType(file.getName()), Files.readAllBytes(file.toPath()));
    }

    private static String getContentType(String name)
    {
        String lowerCaseName = name.toLowerCase(Locale.ROOT);
        if (lowerCaseName.endsWith(".gpx"))
        {
            return "application/gpx+xml";
        }
        if (lowerCaseName.endsWith(".kml"))
        {
            return "application/vnd.google-earth.kml+xml";
        }
        if (lowerCaseName.endsWith(".kmz"))
        {
            return "application/vnd.google-earth.kmz";
        }
        if (lowerCaseName.endsWith(".loc"))
        {
            return "application/xml";
        }
        return "application/octet-stream";
    }
}
