package com.velsarel.android.app.gpxviewer.enumeration;

/* Identifiers of export tracks file types. */
public enum ExportTracksFileType
{
    /**
     * Picked by ordinal from R.array.export_tracks_file_types, so the array lists the types in this
     * order. GPZ and KMZ are the zipped forms of GPX and KML.
     */
    GPX,
    GPZ,
    KML,
    KMZ;

    /**
     * Returns the export type that writes a tracks file back in the form it was loaded in.
     *
     * @param trackFileType is the type of the tracks file.
     * @param zipped tells whether the tracks file is zipped.
     * @return the export type, or null for a type that cannot be exported (LOC, LOC_SIMPLE, NONE).
     */
    public static ExportTracksFileType convertTracksFileType(TrackFileType trackFileType, boolean zipped)
    {
        if (trackFileType == TrackFileType.GPX)
        {
            return zipped ? GPZ : GPX;
        }
        else if (trackFileType == TrackFileType.KML)
        {
            return zipped ? KMZ : KML;
        }

        return null;
    }
}
