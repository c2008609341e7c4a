/*
 * Resolves Android content, document and file URIs to file-system paths and display names, copies
 * picked track files into app storage, and manages files and folders, falling back to the Storage
 * Access Framework (SAF) when java.io calls fail. The "Robust" methods repeat one lookup up to
 * three times: with the URI as given, then re-encoded, then decoded. Folder creation, renaming and
 * deletion try java.io first, then walk a persisted write-permission tree URI down to the target
 * through createDocumentFileDir. Track files are packed into single-entry GPZ/KMZ archives, and
 * linked files of a TracksFile are copied into a zip under "files/" with their links rewritten.
 */
package com.velsarel.android.app.gpxviewer.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.UriPermission;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import androidx.documentfile.provider.DocumentFile;

import com.velsarel.android.app.gpxviewer.MainApplication;
import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.callback.SimpleCallback;
import com.velsarel.android.app.gpxviewer.callback.SimpleCallbackParamReturn;
import com.velsarel.android.app.gpxviewer.enumeration.FileBrowserFilterType;
import com.velsarel.android.app.gpxviewer.model.Track;
import com.velsarel.android.app.gpxviewer.model.TracksFile;
import com.velsarel.android.app.gpxviewer.model.Waypoint;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.Unit;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.commons.lang3.StringUtils;

public class FileSystem extends FileSystemBase
{
    /**
     * Name of the subfolder that getTrackbookTrackFilesDir creates under the app's external files
     * directory.
     */
    public static final String TRACKBOOK_TRACKS_FILES_DIR = "trackbook_tracks_files";
    /**
     * Prefix that fixFileUri puts in front of bare paths.
     */
    public static final String FILE_SCHEME = "file://";

    /**
     * Maps a URI to an absolute path. Document URIs are handled for three provider authorities,
     * plain content URIs are queried for their _data column, and file URIs give their path
     * directly. Any other case, or any exception, returns null.
     */
    public static String getFilePathFromUri(Context context, Uri uri)
    {
        try
        {
            // Document URIs from other authorities match none of the branches and end in the null
            // return.
            if (DocumentsContract.isDocumentUri(context, uri))
            {
                // ExternalStorageProvider
                if (uri.getAuthority() != null && uri.getAuthority().equals("com.android.externalstorage.documents"))
                {
                    // The document id has the form "<volume>:<relative path>". For example,
                    // "primary:Download/a.gpx" splits into "primary" and "Download/a.gpx", which
                    // gives the external storage directory + "/Download/a.gpx". Volumes other than
                    // "primary" fall through to null.
                    String docId = DocumentsContract.getDocumentId(uri);
                    String[] split = docId.split(":");
                    String storageType = split[0];

                    if (storageType.equalsIgnoreCase("primary"))
                        return Environment.getExternalStorageDirectory() + File.separator + split[1];
                }
                // DownloadsProvider
                else if (uri.getAuthority() != null && uri.getAuthority().equals("com.android.providers.downloads.documents"))
                {
                    String id = DocumentsContract.getDocumentId(uri);
                    // The downloads document id is parsed as a numeric row id. A non-numeric id
                    // makes Long.valueOf throw, and the outer catch then returns null.
                    Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));

                    return getDataColumnRobust(context, contentUri, null, null);
                }
                // MediaProvider
                else if (uri.getAuthority() != null && uri.getAuthority().equals("com.android.providers.media.documents"))
                {
                    String docId = DocumentsContract.getDocumentId(uri);
                    String[] split = docId.split(":");
                    String type = split[0];

                    // A type other than image, video or audio leaves contentUri null. The query
                    // inside getDataColumn then fails and gives null.
                    Uri contentUri = null;
                    if (type.equals("image"))
                    {
                        contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    }
                    else if (type.equals("video"))
                    {
                        contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                    }
                    else if (type.equals("audio"))
                    {
                        contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                    }

                    // Selects the media row whose _id equals the part of the document id after the
                    // colon, for example "42" from "image:42".
                    String selection = "_id=?";
                    String[] selectionArgs = new String[]{split[1]};
                    return getDataColumnRobust(context, contentUri, selection, selectionArgs);
                }
            }
            else if (uri.getScheme() != null && uri.getScheme().equalsIgnoreCase("content"))
            {
                // A content URI that is not a document URI is queried directly for its _data
                // column.
                return getDataColumnRobust(context, uri, null, null);
            }
            else if (uri.getScheme() != null && uri.getScheme().equalsIgnoreCase("file"))
            {
                // A file URI already carries the absolute path.
                return uri.getPath();
            }
        }
        catch (Exception e) {}

        return null;
    }

    /**
     * Tries the URI as given, then percent-encoded, then rebuilt from its decoded parts. The first
     * non-null path wins.
     */
    public static String getFilePathFromUriRobust(Context context, Uri uri)
    {
        String path = getFilePathFromUri(context, uri);

        if (path == null)
        {
            path = getFilePathFromUri(context, Uri.parse(getEncodedPathWithScheme(uri)));

            if (path == null)
                path = getFilePathFromUri(context, Uri.parse(getDecodedPathWithScheme(uri)));
        }

        return path;
    }

    /**
     * Queries a single "_data" column and returns its value from the first row. It returns null
     * when the query gives no cursor, no rows or no such column, or when it throws. The finally
     * block closes the cursor on every path.
     */
    private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs)
    {
        Cursor cursor = null;
        String column = "_data";
        String[] projection = { column };

        try
        {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);

            if (cursor != null && cursor.moveToFirst())
            {
                int index = cursor.getColumnIndexOrThrow(column);
                return cursor.getString(index);
            }
        }
        catch (Exception e)
        {

        }
        finally
        {
            if (cursor != null)
                cursor.close();
        }

        return null;
    }

    /**
     * Applies the same three-step retry as getFilePathFromUriRobust to the _data lookup, passing
     * the selection unchanged to each attempt.
     */
    public static String getDataColumnRobust(Context context, Uri uri, String selection, String[] selectionArgs)
    {
        String column = getDataColumn(context, uri, selection, selectionArgs);

        if (column == null)
        {
            column = getDataColumn(context, Uri.parse(getEncodedPathWithScheme(uri)), selection, selectionArgs);

            if (column == null)
                column = getDataColumn(context, Uri.parse(getDecodedPathWithScheme(uri)), selection, selectionArgs);
        }

        return column;
    }

    public static String getDecodedPathWithScheme(Uri uri)
    {
        String scheme;
        String auth;

        if (uri.getScheme() != null && (uri.getScheme().equals("http") || uri.getScheme().equals("https")))
            return uri.toString();
        else
            scheme = uri.getScheme() != null ? uri.getScheme() + "://" : "";

        auth = uri.getAuthority() != null ? uri.getAuthority() : "";

        return scheme + auth + uri.getPath();
    }

    public static String getEncodedPathWithScheme(Uri uri)
    {
        return Uri.encode(uri.toString(), "/:");
    }

    public static Uri fixFileUri(Uri uri)
    {
        String path = uri.getPath();

        if (path != null && !path.startsWith(FILE_SCHEME))
            return Uri.parse(FILE_SCHEME + path);
        else
            return uri;
    }

    /**
     * A dot counts as an extension only when it comes after the last separator. "/dir/t.gpx" gives
     * "/dir/t", keeping the directory. "/a.b/c" gives "" because the dot (index 2) precedes the
     * separator (index 4). A name with no extension also gives "", not the name itself.
     */
    public static String getFileNameWithoutExtension(String fileName)
    {
        int extIndex = fileName.lastIndexOf(".");
        int pathSeparatorIndex = fileName.lastIndexOf(File.separator);

        if (extIndex > pathSeparatorIndex)
            return fileName.substring(0, extIndex);
        else
            return "";
    }

    /**
     * Returns the extension including the dot and in its original case. "track.GPX" gives ".GPX".
     * Names without an extension, or whose only dot lies in a directory part, give "". Callers
     * compare the result with equalsIgnoreCase.
     */
    public static String getFileExtension(String fileName)
    {
        int extIndex = fileName.lastIndexOf(".");
        int pathSeparatorIndex = fileName.lastIndexOf(File.separator);

        if (extIndex > pathSeparatorIndex)
            return fileName.substring(extIndex);
        else
            return "";
    }

    /**
     * Falls back to the localized default name when sanitizing removes every character, for
     * example a name made only of punctuation.
     */
    public static String waypointNameToFileName(Context context, String name)
    {
        String fileName = tracksFileElementNameToFileName(name);

        return fileName.equals("") ? context.getString(R.string.default_waypoint_name) : fileName;
    }

    /**
     * Same fallback as for waypoints, using the default track name.
     */
    public static String trackNameToFileName(Context context, String name)
    {
        String fileName = tracksFileElementNameToFileName(name);

        return fileName.equals("") ? context.getString(R.string.default_track_name) : fileName;
    }

    /**
     * Example: "Čerťák Hill!" becomes "Certak Hill!" once accents are stripped, then "certak
     * hill!", then "certak_hill!", and finally "certak_hill". Lowercasing happens before the regex
     * so that uppercase letters are kept, and spaces become underscores before the filter so that
     * word breaks survive.
     */
    private static String tracksFileElementNameToFileName(String name)
    {
        return StringUtils.stripAccents(name) // Remove diacritics
            .toLowerCase(AppSettings.LOCALE)
            .replace(" ", "_")
            .replaceAll("[^a-z0-9-_]", ""); // Remove all unsupported characters
    }

    /**
     * getExternalFilesDir may return null or throw when shared storage is unavailable. The
     * internal files directory is then used, and that fallback can itself be null.
     */
    public static String getExternalFilesDir(Context context, String type)
    {
        File file = null;

        try
        {
            file = context.getExternalFilesDir(type);
        }
        catch (Exception e) {}

        return file != null ? file.getAbsolutePath() : getFilesDir(context);
    }

    public static String getFilesDir(Context context)
    {
        File file = null;

        try
        {
            file = context.getFilesDir();
        }
        catch (Exception e) {}

        return file != null ? file.getAbsolutePath() : null;
    }

    /**
     * Tries the given, encoded and decoded forms of the URI in turn to obtain a display name.
     */
    public static String getFileNameFromContentUriRobust(Context context, Uri contentUri)
    {
        String fileName = getFileNameFromContentUri(context, contentUri);

        if (fileName == null)
        {
            fileName = getFileNameFromContentUri(context, Uri.parse(getEncodedPathWithScheme(contentUri)));

            if (fileName == null)
                fileName = getFileNameFromContentUri(context, Uri.parse(getDecodedPathWithScheme(contentUri)));
        }

        return fileName;
    }

    public static String getFileNameFromContentUri(Context context, Uri contentUri)
    {
        String fileName = null;

        if (contentUri.getScheme().equals("content"))
        {
            try
            {
                Cursor cursor = context.getContentResolver().query(contentUri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);

                if (cursor != null)
                {
                    int columnIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);

                    // getColumnIndex returns -1 when the provider does not expose DISPLAY_NAME,
                    // and the name then stays null.
                    if (columnIndex >= 0 && cursor.moveToFirst())
                        fileName = cursor.getString(columnIndex);

                    cursor.close();
                }
            }
            catch (Exception e) {}
        }
        else
        {
            List<String> pathSegments = contentUri.getPathSegments();

            if (pathSegments.size() > 0)
                fileName = pathSegments.get(pathSegments.size() - 1);
        }

        return fileName;
    }

    public static String saveFileFromContentUriRobust(Context context, Uri contentUri, String savePath)
    {
        String path = saveFileFromContentUri(context, contentUri, savePath);

        if (path == null)
        {
            path = saveFileFromContentUri(context, Uri.parse(getEncodedPathWithScheme(contentUri)), savePath);

            if (path == null)
                path = saveFileFromContentUri(context, Uri.parse(getDecodedPathWithScheme(contentUri)), savePath);
        }

        return path;
    }

    /**
     * Copies the content behind the URI into savePath under a unique name with a track extension.
     * Returns the full saved path, or null when the type check, the copy or any step fails.
     */
    public static String saveFileFromContentUri(Context context, Uri contentUri, String savePath)
    {
        String fullPath = null;

        try
        {
            // File name
            String fileName = getFileNameFromContentUri(context, contentUri);

            if (fileName == null)
                fileName = "no_name";

            // Keeps only the last name component of what the provider reported. For example,
            // "dir/a.gpx" becomes "a.gpx".
            fileName = new File(fileName).getName();

            // File extension check
            String fileExt = getFileExtension(fileName);
            // Names without one of the accepted track extensions get ".gpx" appended. "export"
            // becomes "export.gpx", and "a.txt" becomes "a.txt.gpx".
            if (!fileExt.equalsIgnoreCase(".gpx") && !fileExt.equalsIgnoreCase(".gpz") &&
                !fileExt.equalsIgnoreCase(".kml") && !fileExt.equalsIgnoreCase(".kmz") &&
                !fileExt.equalsIgnoreCase(".loc"))
            {
                fileName += ".gpx";
            }

            // File type check
            if (!FileBrowserFilterTypeFiles.filePathContainsFilterType(FileBrowserFilterType.TRACKS, fileName))
                return null;

            // Resolve existing files
            savePath = mkDirs(context, savePath);
            // mkDirs may have replaced savePath with AppSettings.EXTERNAL_STORAGE_DIR when it
            // could not create the folder. The duplicate check therefore runs against the folder
            // that will actually receive the file.
            fileName = getResolvedDuplicationName(savePath, fileName);
            fullPath = savePath + File.separator + fileName;

            // Save the file
            InputStream inputStream = context.getContentResolver().openInputStream(contentUri);

            // saveInputStreamToFile closes the input stream and deletes a partial file itself when
            // it fails.
            if (!saveInputStreamToFile(inputStream, fullPath))
                return null;
        }
        catch (Exception e)
        {
            // fullPath is set only after the name has been resolved. An exception before that
            // point leaves nothing on disk to delete.
            if (fullPath != null)
            {
                // Clear not successfully saved file
                File fileToDelete = new File(fullPath);
                fileToDelete.delete();
            }

            return null;
        }

        return fullPath;
    }

    /**
     * Returns 0 when StatFs cannot read the path.
     */
    public static long getTotalStorage(String path)
    {
        try
        {
            return new StatFs(path).getTotalBytes();
        }
        catch (Exception e)
        {
            return 0;
        }
    }

    /**
     * Reports the bytes available to the app, or 0 when StatFs fails.
     */
    public static long getFreeStorage(String path)
    {
        try
        {
            return new StatFs(path).getAvailableBytes();
        }
        catch (Exception e)
        {
            return 0;
        }
    }

    /**
     * Treats two files as on one volume when StatFs reports equal free and equal total bytes for
     * both. When both lookups fail, all four values are 0 and the result is true.
     */
    public static boolean isOnSameStorage(File file1, File file2)
    {
        long file1FreeStorage = getFreeStorage(file1.getAbsolutePath());
        long file1TotalStorage = getTotalStorage(file1.getAbsolutePath());

        long file2FreeStorage = getFreeStorage(file2.getAbsolutePath());
        long file2TotalStorage = getTotalStorage(file2.getAbsolutePath());

        return file1FreeStorage == file2FreeStorage && file1TotalStorage == file2TotalStorage;
    }

    /**
     * A volume mounted read-only still counts as readable.
     */
    public static boolean isExternalStorageReadable()
    {
        String state = Environment.getExternalStorageState();

        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /**
     * Only a read-write mount counts as writable.
     */
    public static boolean isExternalStorageWritable()
    {
        String state = Environment.getExternalStorageState();

        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Returns just the name, never the path. If "a.gpx" exists, it tries "a(1).gpx", then
     * "a(2).gpx", and so on until a free name is found. A name without a dot gets the counter at
     * its end, as in "a(1)". ".hidden" splits at index 0 and gives "(1).hidden".
     */
    public static String getResolvedDuplicationName(String savePath, String fileName)
    {
        String fullPath = savePath + File.separator + fileName;
        File saveFile = new File(fullPath);

        String origFileName = fileName;

        int extIndex = origFileName.lastIndexOf(".");
        String ext = "";

        if (extIndex > -1)
        {
            origFileName = fileName.substring(0, extIndex);
            ext = fileName.substring(extIndex);
        }

        try
        {
            for (int i = 1; saveFile.exists(); i++)
            {
                fileName = origFileName + "(" + i + ")" + ext;

                saveFile = new File(savePath + File.separator + fileName);
            }
        }
        catch (Exception e) {}

        return fileName;
    }

    /**
     * Example: from "/a/b/c" to "/a/d/e.gpx". The split parts share "" and "a" (last common index
     * 1). Each of "b" and "c" adds "../", then "d/" is added, and finally "e.gpx", giving
     * "../../d/e.gpx". Returns null when even the first parts differ, such as a relative path
     * against an absolute one.
     */
    public static String getRelativePath(String fromPath, String toPath)
    {
        String[] fromParts = fromPath.split(File.separator);
        String[] toParts = toPath.split(File.separator);

        int minLength = fromParts.length < toParts.length ? fromParts.length : toParts.length;
        int lastCommonIndex = -1;

        for (int i = 0; i < minLength && fromParts[i].equals(toParts[i]); i++)
            lastCommonIndex = i;

        if (lastCommonIndex == -1)
            return null;

        StringBuilder builder = new StringBuilder();
        int index = lastCommonIndex + 1;

        // Go up for every remaining part of the source path
        for (int i = index; i < fromParts.length; i++)
        {
            // Empty parts, produced by doubled separators, do not add a "../".
            if (fromParts[i].length() > 0)
                builder.append(".." + File.separator);
        }

        // Appends the remaining target directories here. The final target part is appended after
        // the loop without a trailing separator.
        for (; index < toParts.length - 1; index++)
            builder.append(toParts[index] + File.separator);

        return builder.append(toParts[toParts.length - 1]).toString();
    }

    /**
     * Decodes the image and re-encodes it in memory as PNG at quality 100. An undecodable file
     * leaves the bitmap null, and the compress call then throws into the generic catch, so the
     * result is null. OutOfMemoryError is caught separately and also gives null.
     */
    public static ByteArrayOutputStream decodeImageFile(String imagePath)
    {
        FileInputStream inputStream = null;

        try
        {
            inputStream = new FileInputStream(imagePath);
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);

            return baos;
        }
        catch (OutOfMemoryError e)
        {
            if (inputStream != null)
            {
                try
                {
                    inputStream.close();
                }
                catch (IOException e1)
                {
                    e1.printStackTrace();
                }
            }

            return null;
        }
        catch (Exception e)
        {
            if (inputStream != null)
            {
                try
                {
                    inputStream.close();
                }
                catch (IOException e1)
                {
                    e1.printStackTrace();
                }
            }

            return null;
        }
        finally
        {
            if (inputStream != null)
            {
                try
                {
                    inputStream.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Scales the decoded bitmap down while keeping its aspect ratio, and never scales up. Width is
     * checked first. 200x100 with a 64x64 target has ratio 2 and gives 64x32. The height is
     * checked only when the width already fits: 50x100 gives 32x64. The caller owns and closes the
     * stream.
     */
    public static Bitmap decodeImageFile(InputStream inputStream, int targetW, int targetH)
    {
        Bitmap bitmap = BitmapFactory.decodeStream(inputStream);

        if (bitmap != null)
        {
            float ratio = (float)bitmap.getWidth() / (float)bitmap.getHeight();

            if (bitmap.getWidth() > targetW)
                bitmap = Bitmap.createScaledBitmap(bitmap, targetW, (int)(targetW / ratio), false);
            else if (bitmap.getHeight() > targetH)
                bitmap = Bitmap.createScaledBitmap(bitmap, (int)(targetH * ratio), targetH, false);
        }

        return bitmap;
    }

    /**
     * Decodes in two passes. The first reads only the image bounds into options. The second
     * decodes with a power-of-two sample size, so a large file is never fully loaded into memory.
     */
    public static Bitmap decodeImageFile(String imagePath, int targetW, int targetH)
    {
        BitmapFactory.Options options = new BitmapFactory.Options();

        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);

        options.inSampleSize = calculateInSampleSize(options, targetW, targetH);
        options.inJustDecodeBounds = false;

        return BitmapFactory.decodeFile(imagePath, options);
    }

    /**
     * JPEG is written at quality 85. Other formats get 100, which lossless PNG ignores. Returns
     * false and closes the stream if opening, compressing or flushing throws.
     */
    public static boolean saveBitmapToFile(Bitmap bitmap, String filePath, Bitmap.CompressFormat format)
    {
        File photoFile = new File(filePath);

        FileOutputStream fileOutputStream = null;

        try
        {
            fileOutputStream = new FileOutputStream(photoFile);
            bitmap.compress(format, format == Bitmap.CompressFormat.JPEG ? 85 : 100, fileOutputStream);
            fileOutputStream.flush();
            fileOutputStream.close();
        }
        catch (Exception e)
        {
            if (fileOutputStream != null)
            {
                try
                {
                    fileOutputStream.close();
                }
                catch (Exception e2) {}
            }

            return false;
        }

        return true;
    }

    /**
     * Marker icons are decoded to fit a 32dp square converted to pixels for the activity's
     * display.
     */
    public static Bitmap decodeMarkerIconFile(Activity activity, String iconFile)
    {
        int markerSize = Util.dpToPx(Util.getDisplayMetrics(activity), 32);

        return decodeImageFile(iconFile, markerSize, markerSize);
    }

    public static Bitmap decodeMarkerIconFile(Activity activity, InputStream inputStream)
    {
        int markerSize = Util.dpToPx(Util.getDisplayMetrics(activity), 32);

        return decodeImageFile(inputStream, markerSize, markerSize);
    }

    public static String getMapScreenshotName()
    {
        return getMapScreenshotName(true);
    }

    /**
     * Builds the name from "map_" and the current time formatted by Unit.formatTimeUni, with
     * ".jpg" appended on request.
     */
    public static String getMapScreenshotName(boolean withExtension)
    {
        return "map_" + Unit.formatTimeUni(System.currentTimeMillis(), true) + (withExtension ? ".jpg" : "");
    }

    /**
     * Derives the extension from the URL string and maps it through MimeTypeMap. Unknown
     * extensions give null.
     */
    public static String getMimeType(String url)
    {
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);

        return extension != null ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) : null;
    }

    public static void cleanDir(String dirPath, boolean includeSubdirs)
    {
        cleanDir(dirPath, includeSubdirs, null);
    }

    /**
     * Deletes the contents of dirPath but never dirPath itself. Entries rejected by fileCondition
     * are skipped whole, and for a rejected folder nothing inside it is visited. Without
     * includeSubdirs, folders are left as they are and only direct files are deleted.
     */
    public static void cleanDir(String dirPath, boolean includeSubdirs, FileCondition fileCondition)
    {
        if (dirPath == null)
            return;

        File dir = new File(dirPath);

        if (!dir.exists())
            return;

        File[] subFiles = dir.listFiles();

        if (subFiles != null)
        {
            for(File file : subFiles)
            {
                if (file.exists())
                {
                    if (fileCondition != null && !fileCondition.onFileCondition(file))
                        continue;

                    // With subfolders included, a folder is cleaned recursively first, and the
                    // check below then deletes the folder itself.
                    if (includeSubdirs && file.isDirectory())
                        cleanDir(file.getAbsolutePath(), true, fileCondition);

                    if (!file.isDirectory() || includeSubdirs)
                        deleteFile(MainApplication.getAppContext(), file);
                }
            }
        }
    }

    public static int getDirSize(String dirPath, boolean includeSubdirs)
    {
        return getDirSize(dirPath, includeSubdirs, null);
    }

    /**
     * Sums file lengths in bytes, recursing into subfolders only when includeSubdirs is set. A
     * folder rejected by fileCondition is skipped together with its contents. A null or missing
     * dirPath gives 0.
     */
    public static int getDirSize(String dirPath, boolean includeSubdirs, FileCondition fileCondition)
    {
        int size = 0;

        if (dirPath == null)
            return size;

        File dir = new File(dirPath);

        if (!dir.exists())
            return size;

        File[] subFiles = dir.listFiles();

        if (subFiles != null)
        {
            for(File file : subFiles)
            {
                if (file.exists())
                {
                    if (fileCondition != null && !fileCondition.onFileCondition(file))
                        continue;

                    if (includeSubdirs && file.isDirectory())
                        size += getDirSize(file.getAbsolutePath(), true, fileCondition);

                    if (!file.isDirectory())
                        size += file.length();
                }
            }
        }

        return size;
    }

    /**
     * Gives the name of the single entry inside an archive: ".gpz" gives "doc.gpx" and ".kmz"
     * gives "doc.kml". Any other name is returned unchanged and used as the entry name.
     */
    public static String getEntryNameForCompressedFile(String compressedFileName)
    {
        String fileExtension = getFileExtension(compressedFileName);
        String fileName = compressedFileName;

        // [GPZ]
        if (fileExtension.equalsIgnoreCase(".gpz"))
            fileName = "doc.gpx";
        // [KMZ]
        else if (fileExtension.equalsIgnoreCase(".kmz"))
            fileName = "doc.kml";

        return fileName;
    }

    /**
     * Maps a GPX or KML path to its compressed counterpart and keeps the directory: "/d/a.gpx"
     * gives "/d/a.gpz" and "/d/b.kml" gives "/d/b.kmz". Other extensions give null, which
     * compressGpxKmlFile treats as unsupported.
     */
    public static String getNameForCompressedFile(String filePath)
    {
        String fileExtension = getFileExtension(filePath);
        String fileName = null;

        // [GPX, KML]
        if (fileExtension.equalsIgnoreCase(".gpx") || fileExtension.equalsIgnoreCase(".kml"))
        {
            // [GPX]
            if (fileExtension.equalsIgnoreCase(".gpx"))
                fileName = getFileNameWithoutExtension(filePath) + ".gpz";
            // [KML]
            else if (fileExtension.equalsIgnoreCase(".kml"))
                fileName = getFileNameWithoutExtension(filePath) + ".kmz";
        }

        return fileName;
    }

    /**
     * Creates the parent folders and an empty target if missing, then copies the whole source
     * through file channels. FileOutputStream truncates an existing target, so that file is
     * overwritten. Both channels are closed in finally, and any IOException gives false.
     */
    public static boolean copyFile(File sourceFile, File targetFile)
    {
        if (!targetFile.getParentFile().exists())
            targetFile.getParentFile().mkdirs();

        if (!targetFile.exists())
        {
            try
            {
                targetFile.createNewFile();
            }
            catch (IOException e)
            {
                return false;
            }
        }

        FileChannel inChannel = null, outChannel = null;

        try
        {
            inChannel = new FileInputStream(sourceFile).getChannel();
            outChannel = new FileOutputStream(targetFile).getChannel();

            outChannel.transferFrom(inChannel, 0, inChannel.size());
        }
        catch (IOException e)
        {
            return false;
        }
        finally
        {
            if (inChannel != null)
            {
                try
                {
                    inChannel.close();
                }
                catch (IOException e) {}
            }
            if (outChannel != null)
            {
                try
                {
                    outChannel.close();
                }
                catch (IOException e) {}
            }
        }

        return true;
    }

    /**
     * Tries a plain java.io rename first. On failure it looks the source up through persisted SAF
     * permissions and renames that document. Only to.getName() is passed to SAF, so that path
     * renames the document within its current folder.
     */
    public static boolean renameFile(Context context, Uri mainFolderUri, File from, File to)
    {
        if (!from.renameTo(to))
        {
            // File probably allocated on removable device (by SAF), so rename it by SAF
            DocumentFile fromDocumentFile = getDocumentFile(context, from);

            if (fromDocumentFile != null)
            {
                DocumentFile toDocumentFile = getDocumentFile(context, to);

                // A document that already has the target name is deleted first, so that the
                // renamed document replaces it.
                if (toDocumentFile != null)
                    toDocumentFile.delete();

                if (!fromDocumentFile.renameTo(to.getName()))
                    return false;
            }
            else
            {
                return false;
            }
        }

        return true;
    }

    public static boolean renameFile(Context context, File from, File to)
    {
        return renameFile(context, null, from, to);
    }

    /**
     * Children are deleted first because File.delete fails on a folder that is not empty. Failures
     * on children do not change the result, which depends only on deleting this entry, through
     * java.io or else through its SAF document.
     */
    public static boolean deleteFile(Context context, File file)
    {
        // Delete directory content
        if (file.isDirectory())
        {
            File[] files = file.listFiles();

            if (files != null)
            {
                for (File f : files)
                    deleteFile(context, f);
            }
        }

        // Delete file for normal storage
        if (!file.delete())
        {
            DocumentFile documentFile = getDocumentFile(context, file);

            if (documentFile != null)
                documentFile.delete();
            else
                return false;
        }

        return true;
    }

    /**
     * Doubles the sample size while either half-dimension divided by it still exceeds the request.
     * For example, 4000x3000 with a 64x64 request gives halves of 2000x1500. At 16, 2000/16=125 is
     * still above 64, while at 32 we get 62 and 46, so the result is 32 and the decode is about
     * 125x93.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight)
    {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth)
        {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            while ((halfHeight / inSampleSize) > reqHeight || (halfWidth / inSampleSize) > reqWidth)
                inSampleSize *= 2;
        }

        return inSampleSize;
    }

    /**
     * Writes a starred header with the crash time, then the exception chain, in the platform
     * default charset. The stream is closed in finally even when the write fails, so the caller
     * must not reuse it.
     */
    public static void writeExceptionLogFile(FileOutputStream fos, Throwable exception)
    {
        StringBuilder builder = new StringBuilder();

        builder.append("**********************");
        builder.append("\n");
        builder.append("** Crash time: " + Unit.formatTimeUni(System.currentTimeMillis(), true).replace("_", " "));
        builder.append("\n");

        writeException(builder, exception);

        try
        {
            fos.write(builder.toString().getBytes());
        }
        catch (IOException e) {}
        finally
        {
            try
            {
                fos.close();
            }
            catch (IOException e) {}
        }
    }

    /**
     * Each stack frame becomes a line "- class.method(file:line)". The method then recurses into
     * getCause(), so each nested cause follows with its own class, message and frames.
     */
    public static void writeException(StringBuilder builder, Throwable exception)
    {
        builder.append("** Exception class: ");
        builder.append(exception.getClass());
        builder.append("\n");
        builder.append("** Exception message: ");
        builder.append(exception.getMessage());
        builder.append("\n");
        builder.append("** Call Stack:");
        builder.append("\n");

        for (int i = 0; i < exception.getStackTrace().length; i++)
        {
            builder.append("- ");
            builder.append(exception.getStackTrace()[i].getClassName());
            builder.append(".");
            builder.append(exception.getStackTrace()[i].getMethodName());
            builder.append("(");
            builder.append(exception.getStackTrace()[i].getFileName());
            builder.append(":");
            builder.append(exception.getStackTrace()[i].getLineNumber());
            builder.append(")");
            builder.append("\n");
        }

        if (exception.getCause() != null)
            writeException(builder, exception.getCause());
    }

    /**
     * When the folder cannot be created, returns AppSettings.EXTERNAL_STORAGE_DIR instead. Callers
     * must use the returned path rather than the one they passed in.
     */
    public static String mkDirs(Context context, String dir)
    {
        if (!FileSystem.mkDirs(context, new File(dir)))
            dir = AppSettings.EXTERNAL_STORAGE_DIR;

        return dir;
    }

    /**
     * Returns true when the folder already exists or java.io creates it, and then triggers a media
     * scan. Otherwise SAF finds the parent document, and only the last path segment is created
     * there. A child with that name already being visible through SAF counts as failure, as does
     * any exception.
     */
    public static boolean mkDirs(Context context, File dir)
    {
        try
        {
            if (!dir.exists() && !dir.mkdirs())
            {
                // getDocumentFileDir resolves dir's parent, so the folder itself is created below
                // as a child of that parent.
                DocumentFile documentFile = getDocumentFileDir(context, dir);

                if (documentFile != null)
                {
                    DocumentFile childDocumentFile = documentFile.findFile(dir.getName());

                    if (childDocumentFile == null)
                    {
                        if (documentFile.createDirectory(dir.getName()) == null)
                            return false;
                    }
                    else
                    {
                        return false;
                    }
                }
                else
                {
                    return false;
                }
            }
            else
            {
                FileSystem.refreshDir(dir);
            }
        }
        catch (Exception e)
        {
            return false;
        }

        return true;
    }

    /**
     * The media scanner is triggered through a hidden ".tmp" file in the folder. The callback
     * deletes that file once the scan reports completion. If the file cannot be created, the scan
     * still runs, but refreshFile then skips the callback, so nothing is deleted.
     */
    public static void refreshDir(File dir)
    {
        // Create a temporary file to trigger MediaScannerConnection.OnScanCompletedListener, the file is deleted afterwards
        final File tmpFile = new File(dir + File.separator + ".tmp");

        try { tmpFile.createNewFile(); } catch (IOException e) {}

        FileSystem.refreshFile(tmpFile, new SimpleCallback()
        {
            @Override
            public void call()
            {
                tmpFile.delete();
            }
        });
    }

    public static void refreshFile(final File file)
    {
        refreshFile(file, null);
    }

    /**
     * Scans the file. In the completion listener, if the file still exists, it scans once more
     * without a listener and then runs the callback. A file that disappears before completion
     * never triggers the callback.
     */
    public static void refreshFile(final File file, final SimpleCallback onScanCompletedCallback)
    {
        MediaScannerConnection.scanFile(MainApplication.getAppContext(), new String[]{file.getAbsolutePath()}, null, new MediaScannerConnection.OnScanCompletedListener()
        {
            @Override
            public void onScanCompleted(String s, Uri uri)
            {
                if (file.exists())
                {
                    MediaScannerConnection.scanFile(MainApplication.getAppContext(), new String[]{file.getAbsolutePath()}, null, null);

                    if (onScanCompletedCallback != null)
                        onScanCompletedCallback.call();
                }
            }
        });
    }

    /**
     * Compares path prefixes, so any absolute path whose text starts with ROOT_DIR + "sys" or
     * ROOT_DIR + "proc" is excluded from searching.
     */
    public static boolean canSearchInDir(File dir)
    {
        return !dir.getAbsolutePath().startsWith(AppSettings.ROOT_DIR + "sys") &&
               !dir.getAbsolutePath().startsWith(AppSettings.ROOT_DIR + "proc");
    }

    /**
     * Probes writability by opening an output stream. Append mode keeps an existing file's
     * content. A file that does not exist is created empty by the probe and left in place. For a
     * folder, "tmp.tmp" is created inside and removed in finally.
     */
    public static boolean canWriteFile(File file)
    {
        FileOutputStream outputStream = null;
        File tmpFile = null;

        try
        {
            if (!file.isDirectory())
                outputStream = new FileOutputStream(file, true);
            else
            {
                // Try to create and write into temporary file
                tmpFile = new File(file, "tmp.tmp");
                outputStream = new FileOutputStream(tmpFile);
            }
        }
        catch (Exception e)
        {
            return false;
        }
        finally
        {
            try
            {
                if (outputStream != null)
                    outputStream.close();
            }
            catch (Exception e2) {}

            if (tmpFile != null && tmpFile.exists())
                tmpFile.delete();
        }

        return true;
    }

    /**
     * Writes srcFile as a single-entry zip at targetFile. java.io is used when the target's parent
     * exists and is writable; otherwise the file is created in the SAF parent document. Returns
     * targetFile on success and null on failure. compress closes the output stream through the zip
     * stream, so only the input stream is closed here.
     */
    public static File compressFile(Context context, File srcFile, File targetFile)
    {
        String entryName = getEntryNameForCompressedFile(targetFile.getName());

        if (targetFile.getParentFile() != null && canWriteFile(targetFile))
        {
            // Java IO API
            FileInputStream fis = null;
            FileOutputStream fos = null;

            try
            {
                // Compress the file
                fis = new FileInputStream(srcFile);
                fos = new FileOutputStream(targetFile.getAbsolutePath());

                // The entry name comes from the target's extension: for example, "a.gpz" holds
                // "doc.gpx".
                if (FileSystem.compress(fis, fos, entryName))
                {
                    fis.close();
                    refreshFile(targetFile);
                }
                else
                {
                    return null;
                }
            }
            catch (Exception e)
            {
                // Deletion of corrupted compressed file
                if (targetFile.exists())
                    targetFile.delete();

                if (fis != null)
                {
                    try
                    {
                        fis.close();
                    }
                    catch (Exception e2) {}
                }
                if (fos != null)
                {
                    try
                    {
                        fos.close();
                    }
                    catch (Exception e2) {}
                }

                return null;
            }
        }
        else
        {
            // Storage Access Framework
            DocumentFile parentDocFile = getDocumentFileDir(context, targetFile);

            if (parentDocFile != null)
            {
                // The document is created with an empty MIME type and the target's name. The entry
                // name is then taken from the name the provider actually assigned.
                DocumentFile compressedDocumentFile = parentDocFile.createFile("", targetFile.getName());

                if (compressedDocumentFile != null)
                {
                    try
                    {
                        FileInputStream fis = new FileInputStream(srcFile);
                        OutputStream fos = context.getContentResolver().openOutputStream(compressedDocumentFile.getUri());

                        // Compress the file
                        if (fos == null || !FileSystem.compress(fis, fos, getEntryNameForCompressedFile(compressedDocumentFile.getName())))
                            return null;

                        fis.close();
                        return targetFile;
                    }
                    catch (Exception e) {}
                }
            }

            return null;
        }

        return targetFile;
    }

    /**
     * Compresses a GPX or KML file next to itself, for example "/d/a.gpx" into "/d/a.gpz". Returns
     * null when the source is missing or has another extension.
     */
    public static File compressGpxKmlFile(Context context, File srcGpxKmlFile)
    {
        String zipName = getNameForCompressedFile(srcGpxKmlFile.getAbsolutePath());

        if (!srcGpxKmlFile.exists() || zipName == null)
            return null;

        // Compress the source file
        return compressFile(context, srcGpxKmlFile, new File(zipName));
    }

    /**
     * Only ".gpz" and ".kmz" count as zipped, in any letter case.
     */
    public static boolean isTracksFileZipped(String filePath)
    {
        String extension = getFileExtension(filePath);

        return  extension.equalsIgnoreCase(".gpz") ||
                extension.equalsIgnoreCase(".kmz");
    }

    /**
     * Ensures that the trackbook_tracks_files folder exists under the external files directory and
     * returns its path.
     */
    public static String getTrackbookTrackFilesDir(Context context)
    {
        String storageDir = getExternalFilesDir(context, null);
        String trackbookTracksFilesDir = storageDir + File.separator + TRACKBOOK_TRACKS_FILES_DIR;

        mkDirs(context, trackbookTracksFilesDir);

        return trackbookTracksFilesDir;
    }

    /**
     * Returns the SAF document for dir's parent folder, not for dir itself. The first persisted
     * write permission whose tree can be walked to that parent wins. Null if none fits.
     */
    public static DocumentFile getDocumentFileDir(Context context, File dir)
    {
        for (UriPermission uriPermission : context.getContentResolver().getPersistedUriPermissions())
        {
            if (uriPermission.isWritePermission())
            {
                DocumentFile documentFile = createDocumentFileDir(context, uriPermission.getUri(), dir.getParentFile());

                if (documentFile != null)
                    return documentFile;
            }
        }

        return null;
    }

    public static DocumentFile getDocumentFile(Context context, File file)
    {
        return getDocumentFile(context, null, file);
    }

    /**
     * With an explicit tree URI, only that tree is walked. Otherwise all persisted write
     * permissions are tried. The file is then looked up by name in the parent document, so a
     * missing file gives null.
     */
    public static DocumentFile getDocumentFile(Context context, Uri uri, File file)
    {
        DocumentFile parentDir;

        if (uri != null)
            parentDir = createDocumentFileDir(context, uri, file.getParentFile());
        else
            parentDir = getDocumentFileDir(context, file);

        if (parentDir != null)
            return parentDir.findFile(file.getName());

        return null;
    }

    /**
     * Walks up from dir, collecting folder names, until it reaches a folder named like the tree
     * root. It then walks down from the root, finding or creating each collected folder. With root
     * "SD" and dir "/storage/card/SD/tracks/gpx", it collects "tracks" and "gpx". Matching is by
     * name only, and reaching the file-system root without a match gives null.
     */
    public static DocumentFile createDocumentFileDir(Context context, Uri mainFolderUri, File dir)
    {
        if (dir == null)
            return null;

        DocumentFile mainDirDocFile = DocumentFile.fromTreeUri(context, mainFolderUri);
        ArrayList<String> beforeMainPathSubpaths = new ArrayList<String>();

        // We should end up in mainDirDocFile
        DocumentFile topMostDirDocFile = DocumentFile.fromFile(dir);

        while (topMostDirDocFile != null && !topMostDirDocFile.getName().equals(mainDirDocFile.getName()))
        {
            // Inserting at index 0 keeps the names ordered from the top folder down, which is the
            // order the loop below needs.
            beforeMainPathSubpaths.add(0, topMostDirDocFile.getName());
            dir = dir.getParentFile();

            if (dir != null)
                topMostDirDocFile = DocumentFile.fromFile(dir);
            else
                topMostDirDocFile = null;
        }

        if (topMostDirDocFile == null)
            return null;

        DocumentFile parentDir = DocumentFile.fromTreeUri(context, mainFolderUri);

        if (parentDir == null)
            return null;

        for (String step : beforeMainPathSubpaths)
        {
            DocumentFile existingFile = parentDir.findFile(step);

            if (existingFile == null)
                parentDir = parentDir.createDirectory(step);
            else
                parentDir = existingFile;
        }

        return parentDir;
    }

    /**
     * Content URIs are opened through the ContentResolver. Any other string is opened as a plain
     * file path.
     */
    public static InputStream getInputStreamFromUriString(Context context, String uri) throws FileNotFoundException
    {
        Uri srcUri = Uri.parse(uri);
        String scheme = srcUri.getScheme();

        if (scheme != null && scheme.equals(ContentResolver.SCHEME_CONTENT))
            return context.getContentResolver().openInputStream(srcUri);
        else
            return new FileInputStream(new File(uri));
    }

    /**
     * Reads only the first entry, which matches the single-entry archives that compress writes. An
     * empty archive makes nextElement throw, and the method returns null.
     */
    public static BufferedInputStream getBufferedInputStreamFromZipFile(ZipFile zipFile)
    {
        try
        {
            ZipEntry entry = zipFile.entries().nextElement();

            return new BufferedInputStream(zipFile.getInputStream(entry));
        }
        catch (Exception e)
        {
            return null;
        }
    }

    public static String getLocalPathForLink(String tracksFilePath, String link)
    {
        return getLocalPathForLink(tracksFilePath, link, true);
    }

    public static String getLocalPathForLink(String tracksFilePath, String link, boolean mustExist)
    {
        try
        {
            link = Uri.decode(link);
            link = Uri.encode(link);

            URI uri = new URI(link);
            String localPath;

            // Relative links are resolved against the directory of the tracks file
            if (!uri.getPath().startsWith("/") && !uri.getPath().startsWith("file:///"))
            {
                File tracksFile = new File(tracksFilePath);

                if (tracksFile.getParent() != null)
                    localPath = tracksFile.getParent() + File.separator + uri.getPath();
                else
                    localPath = File.separator + uri.getPath();
            }
            else
            {
                localPath = uri.getPath();
            }

            if (localPath == null)
                return null;

            File localFile = new File(localPath);

            if (!mustExist || localFile.exists())
            {
                try
                {
                    return localFile.getCanonicalPath();
                }
                catch (IOException e) {}
            }
        }
        catch (URISyntaxException e) {}

        if (mustExist)
            return null;

        return link;
    }

    /**
     * Normalizes the entry name the same way as getLocalPathForLink and strips a leading "./". A
     * stream is returned only when an entry's name equals the path exactly. A missing entry ends
     * in the catch and gives null.
     */
    public static InputStream getZipEntryInputStream(ZipFile zipFile, String entryName)
    {
        try
        {
            entryName = Uri.decode(entryName);
            entryName = Uri.encode(entryName);

            URI uri = new URI(entryName);
            String zipPath = uri.getPath();

            if (zipPath.startsWith("./"))
                zipPath = zipPath.substring(2);

            ZipEntry zipEntry = zipFile.getEntry(zipPath);

            if (zipPath.equals(zipEntry.getName()))
                return zipFile.getInputStream(zipEntry);
        }
        catch (Exception e) {}

        return null;
    }

    /**
     * The returned stream also closes the ZipFile when it is closed, so the caller must close it.
     * When the entry is missing, the archive is closed at once.
     */
    public static InputStream getInputStreamForPathInZipFile(String zipFilePath, String fileName)
    {
        try
        {
            final ZipFile zipFile = new ZipFile(zipFilePath);
            InputStream inputStream = getZipEntryInputStream(zipFile, fileName);

            if (inputStream != null)
            {
                return new FilterInputStream(inputStream)
                {
                    @Override
                    public void close() throws IOException
                    {
                        try
                        {
                            super.close();
                        }
                        finally
                        {
                            zipFile.close();
                        }
                    }
                };
            }

            zipFile.close();
        }
        catch (Exception e) {}

        return null;
    }

    public static ZipOutputStream getZipOutputStream(File zipFile, String entryName)
    {
        try
        {
            return getZipOutputStream(new FileOutputStream(zipFile.getAbsolutePath()), entryName);
        }
        catch (Exception e) { }

        return null;
    }

    /**
     * Wraps the output in a buffered zip stream and, when entryName is given, opens that first
     * entry. If opening the entry fails, the zip stream is closed and null is returned.
     */
    public static ZipOutputStream getZipOutputStream(OutputStream outputStream, String entryName)
    {
        ZipOutputStream zos = null;

        try
        {
            zos = new ZipOutputStream(new BufferedOutputStream(outputStream));

            if (entryName != null)
                zos.putNextEntry(new ZipEntry(entryName));
        }
        catch (Exception e)
        {
            if (zos != null)
            {
                try
                {
                    zos.close();
                }
                catch (Exception e2) { }

                return null;
            }
        }

        return zos;
    }

    public static boolean saveInputStreamToFile(InputStream inputStream, String filePath)
    {
        return saveInputStreamToFile(inputStream, filePath, null);
    }

    /**
     * Copies the stream to filePath in 4096-byte reads. The callback receives the running total
     * each time at least 16384 bytes have been read since the last call. With full reads, that is
     * every fourth read, at 16384, 32768 and so on. Returning false cancels the copy by throwing,
     * which deletes the partial file. The input stream is closed in every case.
     */
    public static boolean saveInputStreamToFile(InputStream inputStream, String filePath, SimpleCallbackParamReturn<Long, Boolean> callback)
    {
        FileOutputStream fileOutputStream = null;
        File outputFile;

        try
        {
            outputFile = new File(filePath);
            fileOutputStream = new FileOutputStream(outputFile);

            int read = 0;
            byte[] bytes = new byte[4096];
            long remainsToCallback = 16384;
            long totalRead = 0;

            while ((read = inputStream.read(bytes)) != -1)
            {
                fileOutputStream.write(bytes, 0, read);

                if (callback != null)
                {
                    totalRead += read;
                    remainsToCallback -= read;

                    if (remainsToCallback <= 0)
                    {
                        if (!callback.call(totalRead))
                            throw new RuntimeException("Saving of input stream was cancelled.");

                        remainsToCallback = 16384;
                    }
                }
            }

            fileOutputStream.close();
            inputStream.close();
        }
        catch (Exception e)
        {
            File outputFile2 = new File(filePath);

            if (outputFile2.exists())
                outputFile2.delete();

            try
            {
                if (fileOutputStream != null)
                    fileOutputStream.close();
            }
            catch (Exception e2) {}

            try
            {
                if (inputStream != null)
                    inputStream.close();
            }
            catch (Exception e2) {}

            return false;
        }
        finally
        {
            try
            {
                if (fileOutputStream != null)
                    fileOutputStream.close();
            }
            catch (Exception e) {}

            try
            {
                if (inputStream != null)
                    inputStream.close();
            }
            catch (Exception e) {}
        }

        return true;
    }

    public static boolean copyStream(InputStream inputStream, OutputStream outputStream)
    {
        return copyStream(inputStream, outputStream, null);
    }

    /**
     * Copies in 16384-byte reads. With a callback, each time at least 16384 bytes have been read
     * it receives the running total. A false answer closes the input stream and returns false.
     * Neither stream is closed on normal completion or on IOException, so the caller owns both.
     */
    public static boolean copyStream(InputStream inputStream, OutputStream outputStream, SimpleCallbackParamReturn<Long, Boolean> callback)
    {
        byte[] buffer = new byte[16384];
        int read = 0;
        long remainsToCallback = 16384;
        long totalRead = 0;

        try
        {
            while ((read = inputStream.read(buffer)) != -1)
            {
                outputStream.write(buffer, 0, read);

                if (callback != null)
                {
                    totalRead += read;
                    remainsToCallback -= read;

                    if (remainsToCallback <= 0)
                    {
                        if (!callback.call(totalRead))
                        {
                            inputStream.close();
                            return false;
                        }

                        remainsToCallback = 16384;
                    }
                }
            }
        }
        catch (IOException ex)
        {
            return false;
        }

        return true;
    }

    /**
     * Writes the input as the single entry entryName. The zip stream, and through it outputStream,
     * is closed in finally. The input stream is closed here only on failure; on success the caller
     * closes it.
     */
    public static boolean compress(InputStream inputStream, OutputStream outputStream, String entryName)
    {
        ZipOutputStream zos = getZipOutputStream(outputStream, entryName);

        if (zos == null)
            return false;

        BufferedInputStream input = null;

        try
        {
            input = new BufferedInputStream(inputStream, 1024);

            int count;
            byte data[] = new byte[1024];

            while ((count = input.read(data, 0, 1024)) != -1)
                zos.write(data, 0, count);
        }
        catch (Exception e)
        {
            if (input != null)
            {
                try
                {
                    input.close();
                }
                catch (Exception e2) {}
            }

            return false;
        }
        finally
        {
            try
            {
                zos.close();
            }
            catch (Exception e) {}
        }

        return true;
    }

    /**
     * Copies every linked file of the tracks file into the open zip and rewrites each link in
     * place to its entry path. The order is: tracks-file links, track links, then waypoint icons
     * and links. A link is left unchanged when its file cannot be added.
     */
    public static void addFilesToZipOutputStream(ZipOutputStream zos, TracksFile tracksFile, File tracksFileSrc, boolean removeAfterAdd)
    {
        for (int i = 0; i < tracksFile.mLinks.size(); i++)
        {
            String newPath = addFileToZipOutputStream(zos, tracksFile, tracksFileSrc, tracksFile.mLinks.get(i), removeAfterAdd);

            if (newPath != null)
                tracksFile.mLinks.set(i, newPath);
        }

        for (int i = 0; i < tracksFile.mTracks.size(); i++)
        {
            Track track = tracksFile.mTracks.get(i);

            for (int j = 0; j < track.mLinks.size(); j++)
            {
                String newPath = addFileToZipOutputStream(zos, tracksFile, tracksFileSrc, track.mLinks.get(j), removeAfterAdd);

                if (newPath != null)
                    track.mLinks.set(j, newPath);
            }
        }

        for (int i = 0; i < tracksFile.mWaypoints.size(); i++)
        {
            Waypoint waypoint = tracksFile.mWaypoints.get(i);

            // Icon
            if (waypoint.mIcon != null && Util.getDrawableId(MainApplication.getAppContext(), waypoint.mIcon) == 0)
            {
                String newPath = addFileToZipOutputStream(zos, tracksFile, tracksFileSrc, waypoint.mIcon, removeAfterAdd);

                if (newPath != null)
                    waypoint.mIcon = newPath;
            }

            for (int j = 0; j < waypoint.mLinks.size(); j++)
            {
                String newPath = addFileToZipOutputStream(zos, tracksFile, tracksFileSrc, waypoint.mLinks.get(j), removeAfterAdd);

                if (newPath != null)
                    waypoint.mLinks.set(j, newPath);
            }
        }
    }

    /**
     * Adds one linked file to the zip and returns its entry path, or null on failure. A parseable
     * path is placed under "files/" with its bare name. An unparseable one is used verbatim as the
     * entry path. The bytes come from disk when the file exists, and otherwise from the same path
     * inside the current archive at tracksFile.mFilePath.
     */
    public static String addFileToZipOutputStream(ZipOutputStream zos, TracksFile tracksFile, File tracksFileSrc, String filePath, boolean removeAfterAdd)
    {
        InputStream inputStream = null;
        String entryPath = null;
        File fileToAdd = null;

        try
        {
            URI fileUri = new URI(filePath);

            // A relative link is resolved against the tracks file's folder. An absolute URI uses
            // its decoded path.
            if (!fileUri.isAbsolute())
                fileToAdd = new File(tracksFileSrc.getParentFile(), filePath);
            else
                fileToAdd = new File(fileUri.getPath());

            entryPath = "files" + File.separator + fileToAdd.getName();
        }
        catch (URISyntaxException e)
        {
            entryPath = filePath;
        }

        // Get the input stream for the file path which can be in the archive or on the regular file system
        if (fileToAdd != null && fileToAdd.exists())
        {
            // On the regular file system
            try
            {
                inputStream = new FileInputStream(fileToAdd);
            }
            catch (Exception e) { }
        }
        else
        {
            // In the archive
            inputStream = getInputStreamForPathInZipFile(tracksFile.mFilePath, filePath);
        }

        if (inputStream == null)
            return null;

        // Add the file to the new archive
        boolean copied = true;
        try
        {
            zos.putNextEntry(new ZipEntry(entryPath));
            copied = copyStream(inputStream, zos);
            zos.closeEntry();
        }
        catch (Exception e) { }
        finally
        {
            try
            {
                inputStream.close();
            }
            catch (Exception e) { }
        }

        if (!copied)
            return null;

        // The original file will be removed if its path is not an URL (it is on same device) and is allowed (removeAfterAdd)
        if (fileToAdd != null && fileToAdd.exists() && removeAfterAdd)
            fileToAdd.delete();

        return entryPath;
    }

    /**
     * Filter for cleanDir and getDirSize. Returning false skips the file, and for a folder its
     * whole subtree.
     */
    public interface FileCondition
    {
        boolean onFileCondition(File file);
    }
}
