/*
 * Stand-in for the outside servers the app calls, which can't be had here: one HTTP server on the
 * loopback address (127.0.0.1, a free port) hosting a working replacement of each of them, chosen
 * by the host the app asked for (HostMapping sends that host along as X-Forwarded-Host):
 * - api.service.example: the Trackbook track service (TrackbookService);
 * - elevation.example: the elevation service (ElevationService);
 * - api.mapservice.example: the offline-maps catalogue and its map files (OfflineMapsCatalogue);
 * - the tile servers of the built-in online maps and of the OpenWeatherMap layer (TileServer);
 * - wms.example: a WMS server (WmsServer), for the WMS maps the user adds;
 * - www.panoramio.com: the Panoramio photo service (PhotoService);
 * - files.example: an HTTP server of track files to download (FileServer).
 * The stand-ins that serve files read them from a data folder, the system property
 * "standin.data" (default: the folder "gpxviewer-standin" in java.io.tmpdir): elevation/ holds
 * SRTM .hgt tiles, offline-maps/ the catalogue's maps, files/ the track files.
 */
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StandInServer
{
    public static final String DATA_PROPERTY = "standin.data";

    public static final String HOST_TRACKBOOK = "api.service.example";
    public static final String HOST_ELEVATION = "elevation.example";
    public static final String HOST_OFFLINE_MAPS = "api.mapservice.example";
    public static final String HOST_WMS = "wms.example";
    public static final String HOST_PANORAMIO = "www.panoramio.com";
    public static final String HOST_FILES = "files.example";

    /**
     * Hosts of the tile servers named by the built-in online maps (AppSettings.TMS_PROVIDERS) and
     * the OpenWeatherMap layers (AppSettings.OPENWEATHERMAP_PROVIDERS).
     */
    private static final String[] TILE_HOSTS = {
            "tile.openstreetmap.org",
            "a.tile.opentopomap.org", "b.tile.opentopomap.org", "c.tile.opentopomap.org",
            "a.tile-cyclosm.openstreetmap.fr", "b.tile-cyclosm.openstreetmap.fr", "c.tile-cyclosm.openstreetmap.fr",
            "server.arcgisonline.com",
            "tile.openweathermap.org"
    };

    private static StandInServer sInstance;

    private final Map<String, HttpHandler> mHandlers = new HashMap<>();
    private final File mDataDir;
    private HttpServer mServer;
    private ExecutorService mExecutor;

    private StandInServer(File dataDir)
    {
        mDataDir = dataDir;

        mHandlers.put(HOST_TRACKBOOK, new TrackbookService());
        mHandlers.put(HOST_ELEVATION, new ElevationService(new File(dataDir, "elevation")));
        mHandlers.put(HOST_OFFLINE_MAPS, new OfflineMapsCatalogue(new File(dataDir, "offline-maps")));
        mHandlers.put(HOST_WMS, new WmsServer());
        mHandlers.put(HOST_PANORAMIO, new PhotoService());
        mHandlers.put(HOST_FILES, new FileServer(new File(dataDir, "files")));
        TileServer tileServer = new TileServer();
        for (String host : TILE_HOSTS)
        {
            mHandlers.put(host, tileServer);
        }
    }

    /**
     * The hosts the server stands in for.
     */
    public static Set<String> getHosts()
    {
        Set<String> hosts = new HashSet<>(Arrays.asList(HOST_TRACKBOOK, HOST_ELEVATION, HOST_OFFLINE_MAPS,
                HOST_WMS, HOST_PANORAMIO, HOST_FILES));
        hosts.addAll(Arrays.asList(TILE_HOSTS));
        return hosts;
    }

    /**
     * Starts the server on the loopback address, once; later calls return the running one.
     */
    public static synchronized StandInServer start() throws IOException
    {
        if (sInstance == null)
        {
            File dataDir = new File(System.getProperty(DATA_PROPERTY,
                    new File(System.getProperty("java.io.tmpdir"), "gpxviewer-standin").getPath()));
            StandInServer server = new StandInServer(dataDir);
            server.listen();
            sInstance = server;
        }
        return sInstance;
    }

    private void listen() throws IOException
    {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", new HttpHandler()
        {
            @Override
            public void handle(HttpExchange exchange) throws IOException
            {
                dispatch(exchange);
            }
        });
        mExecutor = Executors.newCachedThreadPool(runnable ->
        {
            Thread thread = new Thread(runnable, "standin-server");
            thread.setDaemon(true);
            return thread;
        });
        mServer.setExecutor(mExecutor);

        // The server's dispatcher thread takes the daemon flag of the thread that starts it, so
        // it is started from a daemon thread: a running stand-in never keeps the JVM alive.
        Thread starter = new Thread(() -> mServer.start());
        starter.setDaemon(true);
        starter.start();
        try
        {
            starter.join();
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
    }

    public synchronized void stop()
    {
        mServer.stop(0);
        mExecutor.shutdownNow();
        synchronized (StandInServer.class)
        {
            if (sInstance == this)
            {
                sInstance = null;
            }
        }
    }

    public int getPort()
    {
        return mServer.getAddress().getPort();
    }

    /**
     * The folder the stand-ins read their files from (elevation/, offline-maps/, files/).
     */
    public File getDataDir()
    {
        return mDataDir;
    }

    private void dispatch(HttpExchange exchange) throws IOException
    {
        try
        {
            HttpHandler handler = mHandlers.get(getHost(exchange));
            if (handler == null)
            {
                sendText(exchange, 404, "No stand-in for host " + getHost(exchange));
            }
            else
            {
                handler.handle(exchange);
            }
        }
        catch (RuntimeException e)
        {
            sendText(exchange, 500, String.valueOf(e));
        }
        finally
        {
            exchange.close();
        }
    }

    //####################################################################################
    // Helpers of the stand-ins
    //####################################################################################

    /**
     * The host the app asked for.
     */
    static String getHost(HttpExchange exchange)
    {
        String host = exchange.getRequestHeaders().getFirst(HostMapping.HEADER_HOST);
        return host != null ? host.toLowerCase(Locale.ROOT) : "";
    }

    /**
     * Scheme and host the app asked for, e.g. "https://wms.example", to write addresses the app
     * requests again.
     */
    static String getOrigin(HttpExchange exchange)
    {
        String scheme = exchange.getRequestHeaders().getFirst(HostMapping.HEADER_PROTO);
        return (scheme != null ? scheme : "http") + "://" + getHost(exchange);
    }

    /**
     * The query parameters, names in lower case, values decoded.
     */
    static Map<String, String> getQuery(HttpExchange exchange)
    {
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        if (rawQuery != null)
        {
            for (String pair : rawQuery.split("&"))
            {
                int i = pair.indexOf('=');
                String name = i >= 0 ? pair.substring(0, i) : pair;
                String value = i >= 0 ? pair.substring(i + 1) : "";
                query.put(URLDecoder.decode(name, StandardCharsets.UTF_8).toLowerCase(Locale.ROOT),
                        URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    static String readBody(HttpExchange exchange) throws IOException
    {
        InputStream inputStream = exchange.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = inputStream.read(buffer)) != -1)
        {
            body.write(buffer, 0, count);
        }
        return body.toString(StandardCharsets.UTF_8);
    }

    static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException
    {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length > 0 ? body.length : -1);
        if (body.length > 0)
        {
            OutputStream outputStream = exchange.getResponseBody();
            outputStream.write(body);
            outputStream.close();
        }
    }

    static void sendText(HttpExchange exchange, int status, String text) throws IOException
    {
        send(exchange, status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    static void sendJson(HttpExchange exchange, int status, String json) throws IOException
    {
        send(exchange, status, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }
}
