package com.velsarel.android.app.gpxviewer.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Base64;

import androidx.documentfile.provider.DocumentFile;

import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velsarel.android.app.gpxviewer.MainApplication;
import com.velsarel.android.app.gpxviewer.callback.SimpleCallbackParamReturn;
import com.velsarel.android.app.gpxviewer.enumeration.FileBrowserFilterType;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

/**
 * Static HTTP helpers for downloading track files, images and photo lists into local or SAF
 * storage.
 */
public class Network extends NetworkBase
{
    /**
     * Downloads the resource from Internet (without any username and password authentication provided)
     *
     * @param url URL of the resource to download
     * @param saveDirPath Path to a directory in which the resource will be saved
     * @return a String instance with a path to the downloaded resource or null in case of some error
     */
    public static String downloadFileFromInternet(Uri url, String saveDirPath)
    {
        return downloadFileFromInternet(url, saveDirPath, null, null, null);
    }

    /**
     * Downloads the resource from Internet (without any username and password authentication provided)
     *
     * @param url URL of the resource to download
     * @param saveDirPath Path to a directory in which the resource will be saved
     * @param progressCallback callback to implement a reaction on progress
     * @return a String instance with a path to the downloaded resource or null in case of some error
     */
    public static String downloadFileFromInternet(Uri url, String saveDirPath, SimpleCallbackParamReturn<Long, Boolean> progressCallback)
    {
        return downloadFileFromInternet(url, saveDirPath, null, null, progressCallback);
    }

    /**
     * Downloads the resource from Internet (with the provided username and password for the HTTP request authentication)
     *
     * @param url URL of the resource to download
     * @param saveDirPath Path to a directory in which the resource will be saved
     * @param username Username for the HTTP request authentication. Can be null or empty string
     * @param password Password for the HTTP request authentication. Can be null or empty string
     * @param progressCallback callback to implement a reaction on progress
     * @return a String instance with a path to the downloaded resource or null in case of some error
     */
    public static String downloadFileFromInternet(Uri url, String saveDirPath, String username, String password, SimpleCallbackParamReturn<Long, Boolean> progressCallback)
    {
        String outputPath = null;
        HttpURLConnection connection = null;

        try
        {
            connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(new URL(url.toString()).openConnection());
            // Basic authentication is added only when both the name and the password are
            // non-empty. Otherwise the request is sent without credentials.
            if (username != null && password != null && !username.equals("") && !password.equals(""))
            {
                String usernameAndPassword = username + ":" + password;
                // NO_WRAP keeps the Base64 value on a single line, because a line break would
                // split the header.
                connection.setRequestProperty("Authorization", "Basic " + new String(Base64.encode(usernameAndPassword.getBytes(), Base64.NO_WRAP)));
            }

            // Set TLS support
            if (connection instanceof HttpsURLConnection)
                ((HttpsURLConnection) connection).setSSLSocketFactory(new TLSSocketFactory());

            // Every connection goes through FirebasePerfUrlConnection and uses the
            // TLSSocketFactory before connecting. Both request paths keep this same order.
            connection.connect();

            // For any status other than 200, nothing is written and the method returns null,
            // because outputPath is still null.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK)
            {
                // Get the filename out of the URL path
                List<String> urlPath = url.getPathSegments();
                String outputName = "download";
                if (urlPath.size() > 0)
                    outputName = urlPath.get(urlPath.size() - 1);
                // Only the last path segment is kept, and ".", ".." and blank names fall back to
                // "download". This stops the name from leaving dirPath.
                outputName = getBaseFileName(outputName, "download");

                // Create the directory
                String dirPath = FileSystem.mkDirs(MainApplication.getAppContext(), saveDirPath);

                // Resolve potential duplication of file name & create new filename
                String resolvedNewFileName = FileSystem.getResolvedDuplicationName(dirPath, outputName);
                // The resolved name avoids overwriting an existing file in the target directory.
                outputPath = dirPath + File.separator + resolvedNewFileName;

                // Input & output streams
                File outputFile = new File(outputPath);
                InputStream inputStream = connection.getInputStream();

                // Check if we can write the file
                if (FileSystem.canWriteFile(outputFile))
                {
                    if (!FileSystem.saveInputStreamToFile(inputStream, outputPath, progressCallback))
                        return null;
                }
                // Try the SAF way of saving the file
                else
                {
                    // When the path cannot be written directly, the file is created through the
                    // Storage Access Framework tree for that directory.
                    DocumentFile directory = FileSystem.getDocumentFileDir(MainApplication.getAppContext(), outputFile);
                    if (directory != null)
                    {
                        // If the directory or the document cannot be created, nothing is written
                        // and null is returned.
                        DocumentFile file = directory.createFile("", resolvedNewFileName);

                        if (file != null)
                        {
                            if (!FileSystem.copyStream(inputStream, MainApplication.getAppContext().getContentResolver().openOutputStream(file.getUri()), progressCallback))
                            {
                                file.delete();
                                return null;
                            }
                        }
                        else
                            return null;
                    }
                    else
                        return null;
                }
            }
        }
        catch (Exception e)
        {
            // Delete the output file in case of any error
            if (outputPath != null)
            {
                File file = new File(outputPath);
                if (file.exists())
                    FileSystem.deleteFile(MainApplication.getAppContext(), file);
            }

            return null;
        }
        finally
        {
            // The connection is closed on every path, including the early return null statements
            // inside try.
            if (connection != null)
                connection.disconnect();
        }

        return outputPath;
    }

    /**
     * Downloads the supported track resource from the Internet (without the username and password for the HTTP request authentication)
     *
     * @param url URL of the resource to download
     * @param saveDirPath Path to a directory in which the resource will be saved
     * @return a String instance with a path to the downloaded resource or null in case of some error
     */
    public static String downloadTracksFileFromInternet(Uri url, String saveDirPath)
    {
        return downloadTracksFileFromInternet(url, saveDirPath, null, null);
    }

    /**
     * Downloads the supported track resource from the Internet (with the provided username and password for the HTTP request)
     *
     * @param url URL of the resource to download
     * @param saveDirPath Path to a directory in which the resource will be saved
     * @param username Username for the HTTP request authentication
     * @param password Password for the HTTP request authentication
     * @return a String instance with a path to the downloaded resource or null in case of some error
     */
    public static String downloadTracksFileFromInternet(Uri url, String saveDirPath, String username, String password)
    {
        String outputPath = null;
        HttpURLConnection connection = null;

        try
        {
            connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(new URL(url.toString()).openConnection());
            if (username != null && password != null && !username.equals("") && !password.equals(""))
            {
                String usernameAndPassword = username + ":" + password;
                connection.setRequestProperty("Authorization", "Basic " + new String(Base64.encode(usernameAndPassword.getBytes(), Base64.NO_WRAP)));
            }

            // Set TLS support
            if (connection instanceof HttpsURLConnection)
                ((HttpsURLConnection) connection).setSSLSocketFactory(new TLSSocketFactory());

            connection.connect();

            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK)
            {
                String contentType = connection.getContentType();
                if (contentType == null)
                    contentType = "";

                // Media type parameters such as charset are dropped. For example,
                // "Application/GPX+XML; charset=utf-8" becomes "application/gpx+xml".
                contentType = contentType.split(";")[0].trim().toLowerCase(AppSettings.LOCALE);

                // Get the file name from the "Content-Disposition" header
                String outputName = null;
                String contentDisposition = connection.getHeaderField("Content-Disposition");
                if (contentDisposition != null)
                    outputName = getContentDispositionFilename(contentDisposition);

                // Get the filename out of the URL path
                if (outputName == null)
                {
                    List<String> urlPath = url.getPathSegments();
                    outputName = "download";
                    if (urlPath.size() > 0)
                        outputName = urlPath.get(urlPath.size() - 1);
                }
                outputName = getBaseFileName(outputName, "download");

                // File has no supported track extension
                if (!FileSystem.getFileExtension(outputName).equalsIgnoreCase(".gpx") && !FileSystem.getFileExtension(outputName).equalsIgnoreCase(".gpz") && !FileSystem.getFileExtension(outputName).equalsIgnoreCase(".kml") && !FileSystem.getFileExtension(outputName).equalsIgnoreCase(".kmz") && !FileSystem.getFileExtension(outputName).equalsIgnoreCase(".loc"))
                {
                    if (contentType.contains(".gpz"))
                        outputName += ".gpz";
                    else if (contentType.contains(".kml"))
                        outputName += ".kml";
                    else if (contentType.contains(".kmz"))
                        outputName += ".kmz";
                    else if (contentType.contains(".loc"))
                        outputName += ".loc";
                    else
                        outputName += ".gpx";
                }

                // Save only files of a supported track type
                if (FileBrowserFilterTypeFiles.filePathContainsFilterType(FileBrowserFilterType.TRACKS, outputName))
                {
                    // Create the directory
                    String dirPath = FileSystem.mkDirs(MainApplication.getAppContext(), saveDirPath);

                    // Resolve potential duplication of file name & create new filename
                    String resolvedNewFileName = FileSystem.getResolvedDuplicationName(dirPath, outputName);
                    outputPath = dirPath + File.separator + resolvedNewFileName;

                    // Input & output streams
                    File outputFile = new File(outputPath);
                    InputStream inputStream = connection.getInputStream();

                    // Check if we can write the file
                    if (FileSystem.canWriteFile(outputFile))
                    {
                        if (!FileSystem.saveInputStreamToFile(inputStream, outputPath))
                            return null;
                    }
                    // Try the SAF way of saving the file
                    else
                    {
                        DocumentFile directory = FileSystem.getDocumentFileDir(MainApplication.getAppContext(), outputFile);
                        if (directory != null)
                        {
                            DocumentFile file = directory.createFile("", resolvedNewFileName);

                            if (file != null)
                            {
                                if (!FileSystem.copyStream(inputStream, MainApplication.getAppContext().getContentResolver().openOutputStream(file.getUri())))
                                {
                                    file.delete();
                                    return null;
                                }
                            }
                            else
                                return null;
                        }
                        else
                            return null;
                    }
                }
                else
                    return null;
            }
        }
        catch (Exception e)
        {
            // Delete the output file in case of any error
            if (outputPath != null)
            {
                File file = new File(outputPath);
                if (file.exists())
                    FileSystem.deleteFile(MainApplication.getAppContext(), file);
            }

            return null;
        }
        finally
        {
            if (connection != null)
                connection.disconnect();
        }

        return outputPath;
    }

    /**
     * Returns the part after the last forward slash or backslash, trimmed. Null, empty, "." and
     * ".." return the fallback.
     */
    private static String getBaseFileName(String name, String fallback)
    {
        if (name == null)
            return fallback;

        // If neither separator is present, the index is -1, so the whole name is kept.
        int index = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        String baseName = name.substring(index + 1).trim();

        if (baseName.isEmpty() || baseName.equals(".") || baseName.equals(".."))
            return fallback;

        return baseName;
    }

    /**
     * Returns the value of the first "filename=" parameter with all double and single quotes
     * removed, or null if none is found. The match is case-insensitive, and "filename*=" does not
     * match.
     */
    public static String getContentDispositionFilename(String contentDisposition)
    {
        String filename = null;
        String[] contentDispositionParts = contentDisposition.split(";");

        for (String part : contentDispositionParts)
        {
            if (part != null)
            {
                part = part.trim();

                // The length check prevents substring from throwing on parameters shorter than
                // nine characters.
                if (part.length() >= 9 && part.substring(0, 9).equalsIgnoreCase("filename="))
                {
                    filename = part.substring(9);
                    filename = filename.replace("\"", "");
                    filename = filename.replace("'", "");
                    break;
                }
            }
        }

        return filename;
    }

    /**
     * Retrieves the URLs of photos over a given area via Panoramio
     *
     * @param context App instance context
     * @param swBound South-West LatLng coordinates of the visible map bounds
     * @param neBound North-East LatLng coordinates of the visible map bounds
     * @param maximalCount Maximal count of returned photos
     * @param originalSize If enabled, retrieves a higher resolution of photos
     * @return List of retrieved photos
     */
    public static ArrayList<String> getPanoramioPhotosLinks(Context context, LatLng swBound, LatLng neBound, final int maximalCount, final boolean originalSize)
    {
        return getPanoramioPhotosLinks(context, swBound, neBound, maximalCount, originalSize, false);
    }

    /**
     * Retrieves the info about photos over a given area via Panoramio
     *
     * @param context App instance context
     * @param swBound South-West LatLng coordinates of the visible map bounds
     * @param neBound North-East LatLng coordinates of the visible map bounds
     * @param maximalCount Maximal count of returned photos
     * @param originalSize If enabled, retrieves a higher resolution of photos
     * @param moreInfo If enabled, retrieves owner name, owner URL, photo title, photo URL, latitude and longitude
     * @return List of retrieved photos
     */
    public static ArrayList<String> getPanoramioPhotosLinks(Context context, LatLng swBound, LatLng neBound, final int maximalCount, final boolean originalSize, final boolean moreInfo)
    {
        ArrayList<String> photoLinks = new ArrayList<>();
        String panoramioRequestUrl = "http://www.panoramio.com/map/get_panoramas.php?set=public&from=0&to=" + maximalCount + "&minx=" + swBound.longitude + "&miny=" + swBound.latitude + "&maxx=" + neBound.longitude + "&maxy=" + neBound.latitude + "&size=" + (originalSize ? "original" : "medium") + "&mapfilter=true";
        // Each response is cached on disk under a path derived from the full request URL, so any
        // change to the bounds or the count is a separate cache entry.
        final String panoramioCacheFilePath = DiskCache.getImageCachePathForLink(context, panoramioRequestUrl, originalSize);

        // A null cache path means the result is always an empty list.
        if (panoramioCacheFilePath != null)
        {
            File panoramioCacheFile = new File(panoramioCacheFilePath);

            // Download the Panoramio data
            if (!panoramioCacheFile.exists() && (AppSettings.getInstance().mAlwaysDownloadImages || !Connectivity.isMobileConnection(context)))
            {
                HttpURLConnection client = null;

                try
                {
                    client = (HttpURLConnection) FirebasePerfUrlConnection.instrument(new URL(panoramioRequestUrl).openConnection());

                    // Set TLS support
                    if (client instanceof HttpsURLConnection)
                        ((HttpsURLConnection) client).setSSLSocketFactory(new TLSSocketFactory());

                    client.connect();

                    if (client.getResponseCode() == HttpURLConnection.HTTP_OK)
                        FileSystem.saveInputStreamToFile(client.getInputStream(), panoramioCacheFilePath);
                }
                catch (Exception ignore) {}
                finally
                {
                    if (client != null)
                        client.disconnect();
                }
            }

            // Load the saved data to create a JSON object
            if (panoramioCacheFile.exists())
            {
                BufferedReader in = null;

                try
                {
                    in = new BufferedReader(new FileReader(panoramioCacheFile));
                    String line;
                    StringBuilder buffer = new StringBuilder();
                    while ((line = in.readLine()) != null)
                        buffer.append(line);

                    JsonObject jsonRoot = JsonParser.parseString(buffer.toString()).getAsJsonObject();
                    JsonArray jsonPhotos = jsonRoot.getAsJsonArray("photos");

                    // A missing field or a malformed entry stops parsing, but links collected
                    // before it are still returned.
                    for (int i = 0; i < jsonPhotos.size(); i++)
                    {
                        JsonObject jsonPhoto = jsonPhotos.get(i).getAsJsonObject();

                        if (!moreInfo)
                            photoLinks.add(jsonPhoto.get("photo_file_url").getAsString());
                        else
                            photoLinks.add(jsonPhoto.get("owner_name").getAsString() + "\n" +
                                    jsonPhoto.get("owner_url").getAsString() + "\n" +
                                    jsonPhoto.get("photo_title").getAsString() + "\n" +
                                    jsonPhoto.get("photo_url").getAsString() + "\n" +
                                    jsonPhoto.get("latitude").getAsString() + "\n" +
                                    jsonPhoto.get("longitude").getAsString());
                    }
                }
                catch (Exception ignored) {}
                finally
                {
                    if (in != null)
                    {
                        try
                        {
                            in.close();
                        }
                        catch (Exception e) {/* Ignore */}
                    }
                }
            }
        }

        return photoLinks;
    }

    /**
     * Retrieves and saves the photo for the given URL to a given filename
     *
     * @param url URL link to photo
     * @param filePath Local filename to save the photo
     * @return Retrieval success flag
     */
    public static boolean saveImageToFile(String url, String filePath)
    {
        // A maxSize of 0 saves the image as downloaded, with no resizing.
        return saveImageToFile(url, filePath, 0);
    }

    /**
     * Retrieves and saves the photo for the given URL to a given filename
     *
     * @param url URL link to photo
     * @param filePath Local filename to save the photo
     * @param maxSize Maximal photo size (both width & height)
     * @return Retrieval success flag
     */
    public static boolean saveImageToFile(String url, String filePath, int maxSize)
    {
        HttpURLConnection connection = null;
        boolean success = false;

        try
        {
            connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(new URL(url).openConnection());

            // Set TLS support
            if (connection instanceof HttpsURLConnection)
                ((HttpsURLConnection) connection).setSSLSocketFactory(new TLSSocketFactory());

            connection.connect();

            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK)
            {
                String contentType = connection.getContentType();
                if (contentType == null)
                    contentType = "";

                contentType = contentType.split(";")[0].trim();

                // Only responses whose media type contains "image" are saved. PNG keeps the PNG
                // format, and every other type is re-encoded as JPEG when resized.
                if (!contentType.equals("") && contentType.contains("image"))
                {
                    Bitmap.CompressFormat imageFormat = Bitmap.CompressFormat.JPEG;
                    if (contentType.toLowerCase(AppSettings.LOCALE).contains("png"))
                        imageFormat = Bitmap.CompressFormat.PNG;

                    // The data is first written to a "_tmp" sibling file, so filePath is only
                    // created after the download has fully finished.
                    String tmpFile = filePath + "_tmp";
                    if (FileSystem.saveInputStreamToFile(connection.getInputStream(), tmpFile))
                    {
                        if (maxSize > 0)
                        {
                            // Resize the photo & create a thumbnail
                            Bitmap image = FileSystem.decodeImageFile(tmpFile, maxSize, maxSize);
                            FileSystem.saveBitmapToFile(image, filePath, imageFormat);
                            image.recycle();
                            System.gc();

                            // Delete the temp file
                            File newTmpFile = new File(tmpFile);
                            newTmpFile.delete();
                        }
                        else
                        {
                            // Rename file
                            File newTmpFile = new File(tmpFile);
                            // The result of renameTo is not checked, so success can be true even
                            // if filePath was not created.
                            newTmpFile.renameTo(new File(filePath));
                        }

                        success = true;
                    }
                    else
                    {
                        File newTmpFile = new File(tmpFile);
                        if (newTmpFile.exists())
                            newTmpFile.delete();
                    }
                }
            }
        }
        catch (Exception ignore) {}
        finally
        {
            if (connection != null)
                connection.disconnect();
        }

        return success;
    }

}
