package com.velsarel.android.app.gpxviewer.exporter;

import android.view.ContextThemeWrapper;

import androidx.documentfile.provider.DocumentFile;

import com.velsarel.android.app.gpxviewer.enumeration.ExporterResult;
import com.velsarel.android.app.gpxviewer.model.TracksFile;
import com.velsarel.android.app.gpxviewer.util.FileSystem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/* Exporter for tracks file. */
public abstract class TracksFileExporterSingle
{
    protected static final String NEWLINE = "\n";
    protected static final String CDATA_WRAPPER = "<![CDATA[%s]]>";
    private static final String TAG_XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";

    protected ContextThemeWrapper mContextThemeWrapper;

    public TracksFileExporterSingle(ContextThemeWrapper contextThemeWrapper)
    {
        mContextThemeWrapper = contextThemeWrapper;
    }

    /**
     * Returns an output stream to a file.
     * @param file is the file.
     * @param asZip is a flag if the file will be a zip file.
     * @return an output stream to a file.
     */
    private OutputStream getOutputStream(File file, boolean asZip)
    {
        // Failing to open the file yields null rather than an exception, and the caller reports
        // that as a failed export.
        OutputStream outputStream = null;

        if (asZip)
        {
            outputStream = FileSystem.getZipOutputStream(file, null);
        }
        else
        {
            try
            {
                outputStream = new FileOutputStream(file.getAbsolutePath());
            }
            catch(Exception ex)
            {
            }
        }

        return outputStream;
    }

    /**
     * Returns an output stream to a file.
     * @param outputStream is the output stream.
     * @param asZip is a flag if the file will be a zip file.
     * @return an output stream to a file.
     */

    private OutputStream getOutputStream(OutputStream outputStream, boolean asZip)
    {
        // A caller's stream is used as given, or wrapped in a zip stream when zipping.
        if (asZip)
        {
            return FileSystem.getZipOutputStream(outputStream, null);
        }
        else
        {
            return outputStream;
        }
    }

    /**
     * Exports the tracks file.
     *
     * @param tracksFile to be exported.
     * @param file file where the tracks file will be saved.
     * @param documentFile to save file.
     * @param os to write to file.
     * @param asZip true if the tracks file will be zipped, and false otherwise.
     * @param exportTracksIdxs indexes of tracks and routes, null for all.
     * @param exportWaypointsIdxs indexes of waypoints, null for all.
     * @param deleteIncompleteFiles true if incomplete files will be deleted in case of failure,
     *                              and false otherwise.
     * @return result of exporting the tracks file.
     */
    public ExporterResult exportTracksFile(TracksFile tracksFile,
                                           File file,
                                           DocumentFile documentFile,
                                           OutputStream os,
                                           boolean asZip,
                                           HashSet<Integer> exportTracksIdxs,
                                           HashSet<Integer> exportWaypointsIdxs,
                                           boolean deleteIncompleteFiles)
    {
        OutputStream outputStream;
        if (os == null)
        {
            outputStream = getOutputStream(file, asZip);
        }
        else
        {
            outputStream = getOutputStream(os, asZip);
        }

        // A null stream can only come from the file path; it counts as an export failure.
        if (outputStream != null)
        {
            // The failure result is the default, so any path that never sets a result reports an
            // error.
            ExporterResult exporterResult = ExporterResult.FAILED_ERROR_WHILE_EXPORTING;
            ZipOutputStream compressedOutputStream = null;
            try
            {
                if (asZip)
                {
                    // When zipping, the stream comes from getZipOutputStream, so this cast relies
                    // on that returning a ZipOutputStream.
                    compressedOutputStream = (ZipOutputStream) outputStream;
                }

                // Any extra files go into the archive first, and the track data becomes the last
                // entry, open while the writer runs.
                if (compressedOutputStream != null)
                {
                    // Add files to zip output stream
                    FileSystem.addFilesToZipOutputStream(compressedOutputStream, tracksFile, file, true);

                    // Add first entry
                    String entryNameForCompressedFile = FileSystem.getEntryNameForCompressedFile(file.getAbsolutePath());
                    ZipEntry entry = new ZipEntry(entryNameForCompressedFile);
                    compressedOutputStream.putNextEntry(entry);
                }

                // The writer puts its bytes into the current zip entry, or straight into the plain
                // stream.
                exporterResult = exportTracksFile(outputStream, tracksFile, exportTracksIdxs, exportWaypointsIdxs);

                if (compressedOutputStream != null)
                {
                    // The entry is closed here and the archive when the stream is closed in
                    // finally, so both happen before SUCCESS triggers a refresh.
                    compressedOutputStream.closeEntry();
                }
            }
            catch(Exception ex)
            {
                // Incomplete output is only removed when the caller asks for it; both the plain
                // file and the DocumentFile target are removed.
                if (deleteIncompleteFiles)
                {
                    // Clean incomplete export file
                    if (file.exists())
                    {
                        file.delete();
                    }

                    if (documentFile != null && documentFile.exists())
                    {
                        documentFile.delete();
                    }
                }
                exporterResult = ExporterResult.FAILED_ERROR_WHILE_EXPORTING;
            }
            finally
            {
                try
                {
                    // The stream is always closed, even after a failure, and this also closes any
                    // stream the caller passed in; an error on close fails the export.
                    outputStream.close();
                }
                catch (Exception ex)
                {
                    exporterResult = ExporterResult.FAILED_ERROR_WHILE_EXPORTING;
                }
            }

            // Only a successful export refreshes the file so other apps can see it.
            if (exporterResult == ExporterResult.SUCCESS)
            {
                FileSystem.refreshFile(file);
            }

            return exporterResult;
        }
        else
        {
            return ExporterResult.FAILED_ERROR_WHILE_EXPORTING;
        }
    }

    /**
     * Exports the tracks file.
     *
     * @param os to write to file.
     * @param tracksFile to be exported.
     * @param exportTracksIdxs indexes of tracks and routes, null for all.
     * @param exportWaypointsIdxs indexes of waypoints, null for all.
     * @return result of exporting the tracks file.
     * @throws IOException in case of I/O error.
     */
    public abstract ExporterResult exportTracksFile(OutputStream os,
                                                    TracksFile tracksFile,
                                                    HashSet<Integer> exportTracksIdxs,
                                                    HashSet<Integer> exportWaypointsIdxs) throws IOException;


    /**
     * Writes a string to an output stream.
     *
     * @param os where the string will be written.
     * @param content is the string.
     * @throws IOException in case of I/O error.
     */
    public void write(OutputStream os, String content) throws IOException
    {
        // UTF-8, as the XML header declares, whatever the platform default charset is.
        os.write(content.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Writes a string to an output stream with added newline character.
     *
     * @param os where the string will be written.
     * @param content  is the string.
     * @throws IOException in case of I/O error.
     */
    public void writeLine(OutputStream os, String content) throws IOException
    {
        os.write(content.getBytes(StandardCharsets.UTF_8));
        os.write(NEWLINE.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Writes string with the XML content type tag to the output stream.
     * @param os where the string will be written.
     * @throws IOException in case of I/O error.
     */
    public void writeXMLHeader(OutputStream os) throws IOException
    {
        // The XML declaration must be the first thing written, so writers call this before any
        // other content.
        writeLine(os, TAG_XML);
    }
}
