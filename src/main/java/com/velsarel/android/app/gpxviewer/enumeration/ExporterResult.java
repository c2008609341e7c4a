package com.velsarel.android.app.gpxviewer.enumeration;

/* Results of tracks file exporters. */
public enum ExporterResult
{
    /**
     * Anything but SUCCESS tells why the export failed.
     */
    SUCCESS,
    FAILED_CANNOT_WRITE,
    FAILED_ERROR_WHILE_EXPORTING,
    FAILED_NOT_SUPPORTED_EXPORT_FILE_TYPE
}
