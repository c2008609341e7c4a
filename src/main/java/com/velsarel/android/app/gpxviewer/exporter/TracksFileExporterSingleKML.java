/*
 * Writes a TracksFile as KML 2.2 inside one Document, with the same optional track and waypoint
 * index selection as the GPX exporter. exportTracksFile writes the document metadata and a Schema
 * that declares five float arrays. It then writes waypoints as point Placemarks and each selected
 * entry of mTracks as a line Placemark, with routes and tracks mixed in list order. Tracks with
 * times become gx:MultiTrack elements whose ExtendedData refers back to that Schema by id.
 * SCHEMA_ID, the data name list and getDataValues must therefore stay in step. Output is buffered
 * and flushed at the end, and the stream is left open.
 */
package com.velsarel.android.app.gpxviewer.exporter;

import android.view.ContextThemeWrapper;

import com.velsarel.android.app.gpxviewer.enumeration.ExporterResult;
import com.velsarel.android.app.gpxviewer.enumeration.TrackType;
import com.velsarel.android.app.gpxviewer.model.Track;
import com.velsarel.android.app.gpxviewer.model.TrackPoint;
import com.velsarel.android.app.gpxviewer.model.TracksFile;
import com.velsarel.android.app.gpxviewer.model.Waypoint;
import com.velsarel.android.app.gpxviewer.preference.Unit;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.apache.commons.text.StringEscapeUtils;

/* Exports a tracks file as KML 2.2 (read back by parser/TracksFileParserKML). */
public class TracksFileExporterSingleKML extends TracksFileExporterSingle
{
    /**
     * Declares the default KML namespace plus the gx and atom prefixes that the track and link
     * elements use.
     */
    private static final String TAG_KML_START = "<kml xmlns=\"http://www.opengis.net/kml/2.2\""
            + " xmlns:gx=\"http://www.google.com/kml/ext/2.2\""
            + " xmlns:atom=\"http://www.w3.org/2005/Atom\">";
    private static final String TAG_KML_END = "</kml>";
    /**
     * exportTracksFile gives the Schema this id, and each gx:Track's SchemaData refers back to it
     * as #trackData.
     */
    private static final String SCHEMA_ID = "trackData";

    /* Names of the gx:Track data arrays, in the order of Track's data types. */
    private static final String DATA_SPEED = "speed";
    private static final String DATA_CADENCE = "cadence";
    private static final String DATA_HEART_RATE = "heartrate";
    private static final String DATA_POWER = "power";
    private static final String DATA_TEMPERATURE = "temperature";

    /**
     * US symbols keep a dot decimal separator with no grouping. For example, 16.123456789 becomes
     * 16.12345679 and 312.50 becomes 312.5.
     */
    private final DecimalFormat mCoordinateFormat = new DecimalFormat("0.########", new DecimalFormatSymbols(Locale.US));
    private final DecimalFormat mValueFormat = new DecimalFormat("0.###", new DecimalFormatSymbols(Locale.US));

    public TracksFileExporterSingleKML(ContextThemeWrapper contextThemeWrapper)
    {
        super(contextThemeWrapper);
    }

    /**
     * Writes the tracks file as KML. The index sets work as in TracksFileExporterSingleGPX: track
     * indexes first, waypoint indexes second, null for all.
     */
    @Override
    public ExporterResult exportTracksFile(OutputStream os,
                                           TracksFile tracksFile,
                                           HashSet<Integer> exportTracksIdxs,
                                           HashSet<Integer> exportWaypointsIdxs) throws IOException
    {
        BufferedOutputStream bos = new BufferedOutputStream(os);

        writeXMLHeader(bos);
        writeLine(bos, TAG_KML_START);
        writeLine(bos, "<Document>");
        writeText(bos, "name", tracksFile.mName);
        writeLinks(bos, tracksFile.mLinks);
        writeText(bos, "description", tracksFile.mDesc);

        // The Schema is declared once, before any Placemark that refers to it, and lists all five
        // arrays even when no track uses them.
        writeLine(bos, "<Schema id=\"" + SCHEMA_ID + "\">");
        for (String dataName : new String[] { DATA_SPEED, DATA_CADENCE, DATA_HEART_RATE, DATA_POWER, DATA_TEMPERATURE })
        {
            writeLine(bos, "<gx:SimpleArrayField name=\"" + dataName + "\" type=\"float\"/>");
        }
        writeLine(bos, "</Schema>");

        for (int i = 0; i < tracksFile.mWaypoints.size(); i++)
        {
            Waypoint waypoint = tracksFile.mWaypoints.get(i);

            // Same rule as the GPX exporter: if either set is null, every waypoint goes out;
            // otherwise only those whose track or own position is selected.
            if (exportTracksIdxs == null || exportTracksIdxs.contains(waypoint.getTrackIdx())
                    || exportWaypointsIdxs == null || exportWaypointsIdxs.contains(i))
            {
                writeWaypoint(bos, waypoint);
            }
        }

        // Unlike the GPX exporter, routes and tracks are written in a single pass, in mTracks
        // order.
        for (int i = 0; i < tracksFile.mTracks.size(); i++)
        {
            if (exportTracksIdxs == null || exportTracksIdxs.contains(i))
            {
                writeTrack(bos, tracksFile.mTracks.get(i));
            }
        }

        writeLine(bos, "</Document>");
        writeLine(bos, TAG_KML_END);
        // The flush makes the buffered tail reach the caller's stream, which stays open.
        bos.flush();

        return ExporterResult.SUCCESS;
    }

    private void writeWaypoint(OutputStream os, Waypoint waypoint) throws IOException
    {
        writeLine(os, "<Placemark>");
        writePlacemarkMetadata(os, waypoint.mName, waypoint.mLinks, waypoint.mCmt, waypoint.mDesc);

        // A time of 0 means none. Otherwise the TimeStamp goes after description and before Style,
        // as KML's Feature order requires.
        if (waypoint.mTime != 0)
        {
            writeLine(os, "<TimeStamp><when>" + Unit.dateTimeMillisToString(waypoint.mTime) + "</when></TimeStamp>");
        }

        if (waypoint.mCustomIcon && waypoint.mIcon != null && !waypoint.mIcon.equals(""))
        {
            // The icon name is element text, not CDATA, so it is escaped.
            writeLine(os, "<Style><IconStyle><Icon><href>" + escape(waypoint.mIcon) + "</href></Icon></IconStyle></Style>");
        }

        writeLine(os, "<Point><coordinates>" + formatCoordinates(waypoint.mLatLng.longitude, waypoint.mLatLng.latitude, waypoint.mElevation, ",") + "</coordinates></Point>");
        writeLine(os, "</Placemark>");
    }

    /**
     * A track with time goes out as a gx:MultiTrack with a gx:Track (times, coordinates, data
     * arrays) per segment; a route or a track without time as LineStrings, one per segment.
     */
    private void writeTrack(OutputStream os, Track track) throws IOException
    {
        writeLine(os, "<Placemark>");
        writePlacemarkMetadata(os, track.mName, track.mLinks, track.mCmt, track.mDesc);

        if (track.mCustomColor)
        {
            // KML colours are aabbggrr
            int color = track.mColor;
            // The ARGB bytes are reordered to alpha, blue, green, red in lowercase hex, so
            // 0x80FF0000 becomes 800000ff.
            writeLine(os, "<Style><LineStyle><color>" + String.format("%02x%02x%02x%02x",
                    (color >>> 24) & 0xFF, color & 0xFF, (color >> 8) & 0xFF, (color >> 16) & 0xFF)
                    + "</color></LineStyle></Style>");
        }

        ArrayList<List<TrackPoint>> segments = new ArrayList<>();

        // A route, or a track with an empty segment list, uses all of mTrackPoints as one segment.
        if (track.mTrackType == TrackType.ROUTE || track.mSegments.size() == 0)
        {
            segments.add(track.mTrackPoints);
        }
        else
        {
            for (int i = 0; i < track.mSegments.size(); i++)
            {
                segments.add(track.getSegmentTrackPoints(i));
            }
        }

        // hasTime is true if any point of the whole track has a time. A segment whose points all
        // lack a time is then still written as a gx:Track with empty when elements.
        boolean hasTime = false;

        for (TrackPoint trackPoint : track.mTrackPoints)
        {
            if (trackPoint.mTime != 0)
            {
                hasTime = true;
                break;
            }
        }

        // Routes always go out as LineStrings, even when their points have times.
        if (track.mTrackType != TrackType.ROUTE && hasTime)
        {
            writeLine(os, "<gx:MultiTrack>");

            for (List<TrackPoint> segment : segments)
            {
                writeGxTrack(os, segment);
            }

            writeLine(os, "</gx:MultiTrack>");
        }
        else
        {
            // MultiGeometry wraps the lines only when there is more than one segment, so a single
            // segment is a bare LineString.
            if (segments.size() > 1)
            {
                writeLine(os, "<MultiGeometry>");
            }

            for (List<TrackPoint> segment : segments)
            {
                StringBuilder builder = new StringBuilder("<LineString><coordinates>");

                for (int i = 0; i < segment.size(); i++)
                {
                    TrackPoint trackPoint = segment.get(i);
                    // Tuples are separated by one space and use commas inside. Longitude 16.5,
                    // latitude 48.25 and elevation 0 give 16.5,48.25.
                    builder.append(i > 0 ? " " : "")
                            .append(formatCoordinates(trackPoint.mLatLng.longitude, trackPoint.mLatLng.latitude, trackPoint.mElevation, ","));
                }

                builder.append("</coordinates></LineString>");
                writeLine(os, builder.toString());
            }

            if (segments.size() > 1)
            {
                writeLine(os, "</MultiGeometry>");
            }
        }

        writeLine(os, "</Placemark>");
    }

    private void writeGxTrack(OutputStream os, List<TrackPoint> segment) throws IOException
    {
        writeLine(os, "<gx:Track>");

        // A point without time keeps its place with an empty when
        for (TrackPoint trackPoint : segment)
        {
            // gx:Track pairs the nth when with the nth gx:coord and the nth value of each array,
            // so each loop here emits exactly one entry per point, in the same order.
            writeLine(os, "<when>" + (trackPoint.mTime != 0 ? Unit.dateTimeMillisToString(trackPoint.mTime) : "") + "</when>");
        }

        // Unlike Point and LineString, gx:coord separates longitude, latitude and elevation with
        // spaces.
        for (TrackPoint trackPoint : segment)
        {
            writeLine(os, "<gx:coord>" + formatCoordinates(trackPoint.mLatLng.longitude, trackPoint.mLatLng.latitude, trackPoint.mElevation, " ") + "</gx:coord>");
        }

        // One flag per data array, indexed like getDataValues; the array length must match the
        // five names.
        boolean[] hasData = new boolean[5];

        for (TrackPoint trackPoint : segment)
        {
            float[] values = getDataValues(trackPoint);

            for (int i = 0; i < values.length; i++)
            {
                hasData[i] |= values[i] != 0;
            }
        }

        // An array is written only if some point of this segment has a non-zero value. It then
        // holds a value for every point, zeros included, so it stays aligned with the when list.
        if (hasData[0] || hasData[1] || hasData[2] || hasData[3] || hasData[4])
        {
            String[] dataNames = new String[] { DATA_SPEED, DATA_CADENCE, DATA_HEART_RATE, DATA_POWER, DATA_TEMPERATURE };

            writeLine(os, "<ExtendedData><SchemaData schemaUrl=\"#" + SCHEMA_ID + "\">");

            for (int i = 0; i < dataNames.length; i++)
            {
                if (hasData[i])
                {
                    writeLine(os, "<gx:SimpleArrayData name=\"" + dataNames[i] + "\">");

                    for (TrackPoint trackPoint : segment)
                    {
                        writeLine(os, "<gx:value>" + mValueFormat.format(getDataValues(trackPoint)[i]) + "</gx:value>");
                    }

                    writeLine(os, "</gx:SimpleArrayData>");
                }
            }

            writeLine(os, "</SchemaData></ExtendedData>");
        }

        writeLine(os, "</gx:Track>");
    }

    /**
     * Data values of a point in the order of the data array names.
     */
    private static float[] getDataValues(TrackPoint trackPoint)
    {
        return new float[] { trackPoint.mSpeed, trackPoint.mCadence, trackPoint.mHeartRate, trackPoint.mPower, trackPoint.mTemperature };
    }

    /**
     * Name, atom:link, Snippet (the comment) and description, in the element order of KML 2.2.
     */
    private void writePlacemarkMetadata(OutputStream os, String name, ArrayList<String> links, String cmt, String desc) throws IOException
    {
        writeText(os, "name", name);
        writeLinks(os, links);
        writeText(os, "Snippet", cmt);
        writeText(os, "description", desc);
    }

    /**
     * Longitude, latitude and, when set, elevation joined by the separator.
     */
    private String formatCoordinates(double longitude, double latitude, float elevation, String separator)
    {
        // An elevation of 0 counts as absent and gives a two-part tuple.
        return mCoordinateFormat.format(longitude) + separator + mCoordinateFormat.format(latitude)
                + (elevation != 0 ? separator + mValueFormat.format(elevation) : "");
    }

    private void writeLinks(OutputStream os, ArrayList<String> links) throws IOException
    {
        if (links != null)
        {
            for (String link : links)
            {
                // Links go out as atom:link elements with only an escaped href.
                writeLine(os, "<atom:link href=\"" + escape(link) + "\"/>");
            }
        }
    }

    /**
     * Writes a text element with its content in CDATA; empty values are left out.
     */
    private void writeText(OutputStream os, String tag, String value) throws IOException
    {
        if (value != null && !value.equals(""))
        {
            writeLine(os, "<" + tag + ">" + String.format(CDATA_WRAPPER, value) + "</" + tag + ">");
        }
    }

    private static String escape(String value)
    {
        // StringEscapeUtils.escapeXml10 escapes quotes, ampersands and angle brackets for
        // attribute values and for element text that is not in CDATA.
        return StringEscapeUtils.escapeXml10(value);
    }
}
