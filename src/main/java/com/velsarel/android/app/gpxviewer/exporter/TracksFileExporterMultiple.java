package com.velsarel.android.app.gpxviewer.exporter;

import android.view.ContextThemeWrapper;

import androidx.documentfile.provider.DocumentFile;

import com.velsarel.android.app.gpxviewer.MainApplication;
import com.velsarel.android.app.gpxviewer.enumeration.ExportTracksFileType;
import com.velsarel.android.app.gpxviewer.enumeration.ExporterResult;
import com.velsarel.android.app.gpxviewer.model.TracksFile;
import com.velsarel.android.app.gpxviewer.util.FileSystem;

import java.io.File;
import java.io.OutputStream;
import java.util.HashSet;

/* Exports multiple tracks file. */
public class TracksFileExporterMultiple
{
    private ContextThemeWrapper mContextThemeWrapper;

    public TracksFileExporterMultiple(ContextThemeWrapper contextThemeWrapper)
    {
        mContextThemeWrapper = contextThemeWrapper;
    }

    /**
     * Adds corresponding extension to the path.
     *
     * @param path of file.
     * @param exportToFormat of file.
     * @return path with extension.
     */
    public static String addExtension(String path, ExportTracksFileType exportToFormat)
    {
        // The extension check ignores case, so "a.GPX" stays as it is but "a.txt" becomes
        // "a.txt.gpx".
        String extension = FileSystem.getFileExtension(path);

        if (exportToFormat == ExportTracksFileType.GPX && !extension.equalsIgnoreCase(".gpx"))
        {
            return path + ".gpx";
        }
        else if (exportToFormat == ExportTracksFileType.GPZ && !extension.equalsIgnoreCase(".gpz"))
        {
            return path + ".gpz";
        }
        else if (exportToFormat == ExportTracksFileType.KML && !extension.equalsIgnoreCase(".kml"))
        {
            return path + ".kml";
        }
        else if (exportToFormat == ExportTracksFileType.KMZ && !extension.equalsIgnoreCase(".kmz"))
        {
            return path + ".kmz";
        }
        else
        {
            // When the path already has the right extension, it comes back unchanged.
            return path;
        }
    }

    /**
     * Exports the tracks file.
     *
     * @param tracksFile file to be exported.
     * @param exportToFormat of file.
     * @param path where the file will be saved.
     * @param documentFile to save file.
     * @param os to write to file.
     * @param exportTracksIdxs indexes of tracks and routes, null for all.
     * @param exportWaypointsIdxs indexes of waypoints, null for all.
     * @param deleteIncompleteFiles true if incomplete files will be deleted in case of failure,
     *                              and false otherwise.
     * @return result of exporting the tracks file.
     */
    public ExporterResult exportTracksFile(TracksFile tracksFile, String path,
                                           DocumentFile documentFile,
                                           OutputStream os,
                                           ExportTracksFileType exportToFormat,
                                           HashSet<Integer> exportTracksIdxs,
                                           HashSet<Integer> exportWaypointsIdxs,
                                           boolean deleteIncompleteFiles)
    {
        // Select suitable exporter
        TracksFileExporterSingle exporter = null;
        // GPX and GPZ share one writer, as do KML and KMZ; the Z forms differ only by being
        // zipped.
        if (exportToFormat == ExportTracksFileType.GPX || exportToFormat == ExportTracksFileType.GPZ)
        {
            exporter = new TracksFileExporterSingleGPX(mContextThemeWrapper);
        }
        else if (exportToFormat == ExportTracksFileType.KML || exportToFormat == ExportTracksFileType.KMZ)
        {
            exporter = new TracksFileExporterSingleKML(mContextThemeWrapper);
        }

        // No exporter for the format means the export fails before anything is touched on disk.
        if (exporter != null)
        {
            // The extension is added before the File is built, so the checks, the write and any
            // later delete all use the final name.
            File file = new File(addExtension(path, exportToFormat));

            // The parent folder is only checked when writing straight to the file; a caller that
            // supplies both a DocumentFile and a stream skips this.
            if (documentFile == null || os == null)
            {
                // A path with no parent folder gives null here, and the exists() call below would
                // throw.
                File fileParentDir = file.getParentFile();
                if (!fileParentDir.exists())
                {
                    FileSystem.mkDirs(MainApplication.getAppContext(), fileParentDir);
                }

                // The folder is checked after mkDirs, so a failed creation also ends as
                // FAILED_CANNOT_WRITE.
                if (!fileParentDir.canWrite())
                {
                    return ExporterResult.FAILED_CANNOT_WRITE;
                }
            }

            // Only the zipped formats, GPZ and KMZ, turn on zip output.
            boolean compressed = exportToFormat == ExportTracksFileType.GPZ || exportToFormat == ExportTracksFileType.KMZ;

            return exporter.exportTracksFile(tracksFile, file, documentFile, os, compressed,
                                             exportTracksIdxs, exportWaypointsIdxs, deleteIncompleteFiles);
        }
        else
        {
            return ExporterResult.FAILED_NOT_SUPPORTED_EXPORT_FILE_TYPE;
        }
    }
}
