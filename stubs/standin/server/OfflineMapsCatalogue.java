/*
 * Stand-in for the offline-maps catalogue and map-data downloads at api.mapservice.example, which
 * can't be had here. GET /public/offline-maps lists, in the XML that parser/OfflineMapsRemoteParser
 * reads, the map files the catalogue holds in its folder, laid out as <map name>/<data type>/<file>
 * with the data type vector, normal or contours: one offline_map per map folder, one data element
 * per file with its address, size and SHA-256. GET /public/offline-maps/files/... serves the files
 * (util/Network.downloadFileFromInternet, from activity/OfflineMapsManagerActivity). Ids are made
 * from the names, so a map keeps its id between listings.
 */
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds the catalogue XML anew on each request by walking the data folder in sorted order, so
 * maps added or removed there show in the next listing. Every desc is empty and every main is 0. A
 * file is served only if its canonical path lies in a type folder directly inside a map folder of
 * the data folder. SHA-256 values are cached by path, size and modification time, so an edited
 * file is hashed again.
 */
final class OfflineMapsCatalogue implements HttpHandler
{
    private static final String CATALOGUE_PATH = "/public/offline-maps";
    private static final String FILES_PATH = CATALOGUE_PATH + "/files/";
    private static final String[] DATA_TYPES = {"vector", "normal", "contours"};

    private final File mDir;

    /**
     * SHA-256 of the files by path, with the size and time of the file it was computed for.
     */
    private final Map<String, String> mChecksums = new HashMap<>();

    OfflineMapsCatalogue(File dir)
    {
        mDir = dir;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException
    {
        String path = exchange.getRequestURI().getPath();

        if (path.equals(CATALOGUE_PATH))
        {
            StandInServer.send(exchange, 200, "application/xml; charset=utf-8",
                    getCatalogue(StandInServer.getOrigin(exchange)).getBytes(StandardCharsets.UTF_8));
        }
        else if (path.startsWith(FILES_PATH) && isInCatalogue(new File(mDir, path.substring(FILES_PATH.length()))))
        {
            sendFile(exchange, new File(mDir, path.substring(FILES_PATH.length())));
        }
        else
        {
            StandInServer.sendText(exchange, 404, "Not found: " + path);
        }
    }

    private String getCatalogue(String origin) throws IOException
    {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<offline_maps>\n");

        for (File mapDir : listSorted(mDir))
        {
            if (!mapDir.isDirectory())
            {
                continue;
            }

            xml.append("  <offline_map id=\"").append(getId(mapDir.getName()))
                    .append("\" name=\"").append(escape(mapDir.getName()))
                    .append("\" desc=\"\" main=\"0\">\n");

            for (String type : DATA_TYPES)
            {
                for (File file : listSorted(new File(mapDir, type)))
                {
                    if (!file.isFile())
                    {
                        continue;
                    }

                    xml.append("    <data id=\"").append(getId(type + "/" + file.getName()))
                            .append("\" type=\"").append(type)
                            .append("\" url=\"").append(escape(origin + FILES_PATH + encode(mapDir.getName())
                                    + "/" + type + "/" + encode(file.getName())))
                            .append("\" sha256=\"").append(getSha256(file))
                            .append("\" size=\"").append(file.length())
                            .append("\"></data>\n");
                }
            }

            xml.append("  </offline_map>\n");
        }

        return xml.append("</offline_maps>\n").toString();
    }

    private boolean isInCatalogue(File file) throws IOException
    {
        File typeDir = file.getCanonicalFile().getParentFile();
        return file.isFile() && typeDir != null && typeDir.getParentFile() != null
                && typeDir.getParentFile().getParentFile() != null
                && typeDir.getParentFile().getParentFile().equals(mDir.getCanonicalFile())
                && Arrays.asList(DATA_TYPES).contains(typeDir.getName());
    }

    private static void sendFile(HttpExchange exchange, File file) throws IOException
    {
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, file.length() > 0 ? file.length() : -1);
        try (InputStream inputStream = new FileInputStream(file); OutputStream outputStream = exchange.getResponseBody())
        {
            inputStream.transferTo(outputStream);
        }
    }

    private synchronized String getSha256(File file) throws IOException
    {
        String key = file.getPath() + "|" + file.length() + "|" + file.lastModified();
        String checksum = mChecksums.get(key);

        if (checksum == null)
        {
            try
            {
                StringBuilder hex = new StringBuilder();
                for (byte b : MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file.toPath())))
                {
                    hex.append(String.format("%02x", b));
                }
                checksum = hex.toString();
            }
            catch (NoSuchAlgorithmException e)
            {
                throw new IllegalStateException(e);
            }
            mChecksums.put(key, checksum);
        }
        return checksum;
    }

    private static File[] listSorted(File dir)
    {
        File[] files = dir.listFiles();
        if (files == null)
        {
            return new File[0];
        }
        Arrays.sort(files);
        return files;
    }

    private static int getId(String name)
    {
        return name.hashCode() & 0x7fffffff;
    }

    private static String encode(String name)
    {
        return URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private static String escape(String text)
    {
        return text.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
