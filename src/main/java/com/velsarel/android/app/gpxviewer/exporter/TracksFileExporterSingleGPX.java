/*
 * Writes a TracksFile as GPX 1.1 text to the caller's stream, using optional sets of selected
 * track and waypoint indexes. exportTracksFile writes the parts in the order the GPX schema
 * requires: header and root element, metadata, waypoints, routes, then tracks. Each writer emits
 * its child elements in the schema's sequence. All output goes through the superclass's writeLine
 * onto one BufferedOutputStream, which is flushed at the end but not closed. Numbers use US
 * symbols, so the decimal separator is a dot, and an elevation, time or sensor value of 0 counts
 * as unset and is left out.
 */
package com.velsarel.android.app.gpxviewer.exporter;

import android.view.ContextThemeWrapper;

import com.velsarel.android.app.gpxviewer.R;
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

/* Exports a tracks file as GPX 1.1 (read back by parser/TracksFileParserGPX). */
public class TracksFileExporterSingleGPX extends TracksFileExporterSingle
{
    /**
     * The creator attribute is filled in by String.format. Every prefix used later (gpxtpx, pwr,
     * gpx_style, gpxviewer) is declared here, because an element with an undeclared prefix makes
     * the file fail namespace-aware parsing.
     */
    private static final String TAG_GPX_START = "<gpx version=\"1.1\" creator=\"%s\""
            + " xmlns=\"http://www.topografix.com/GPX/1/1\""
            + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
            + " xmlns:gpxtpx=\"http://www.garmin.com/xmlschemas/TrackPointExtension/v2\""
            + " xmlns:pwr=\"http://www.garmin.com/xmlschemas/PowerExtension/v1\""
            + " xmlns:gpx_style=\"http://www.topografix.com/GPX/gpx_style/0/2\""
            + " xmlns:gpxviewer=\"urn:com.velsarel.android.app.gpxviewer\""
            + " xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd"
            + " http://www.garmin.com/xmlschemas/TrackPointExtension/v2 http://www.garmin.com/xmlschemas/TrackPointExtensionv2.xsd"
            + " http://www.garmin.com/xmlschemas/PowerExtension/v1 http://www.garmin.com/xmlschemas/PowerExtensionv1.xsd"
            + " http://www.topografix.com/GPX/gpx_style/0/2 http://www.topografix.com/GPX/gpx_style/0/2/gpx_style.xsd\">";
    private static final String TAG_GPX_END = "</gpx>";

    /**
     * Coordinates keep up to eight decimals and other values up to three, with trailing zeros
     * dropped and no grouping. For example, latitude 48.123456789 becomes 48.12345679 and
     * elevation 312.50 becomes 312.5.
     */
    private final DecimalFormat mCoordinateFormat = new DecimalFormat("0.########", new DecimalFormatSymbols(Locale.US));
    private final DecimalFormat mValueFormat = new DecimalFormat("0.###", new DecimalFormatSymbols(Locale.US));

    public TracksFileExporterSingleGPX(ContextThemeWrapper contextThemeWrapper)
    {
        super(contextThemeWrapper);
    }

    /**
     * Writes the tracks file as GPX. ExportTracksFileTask passes the track indexes first and the
     * waypoint indexes second; null means all. A waypoint goes out when it is selected or belongs
     * to a selected track, as ExportTracksFileTask decides which waypoint links to copy.
     */
    @Override
    public ExporterResult exportTracksFile(OutputStream os,
                                           TracksFile tracksFile,
                                           HashSet<Integer> exportTracksIdxs,
                                           HashSet<Integer> exportWaypointsIdxs) throws IOException
    {
        BufferedOutputStream bos = new BufferedOutputStream(os);

        writeXMLHeader(bos);
        // The app name goes into an XML attribute, so it is escaped before it is put into the
        // format string.
        writeLine(bos, String.format(TAG_GPX_START, escape(mContextThemeWrapper.getString(R.string.app_name))));

        writeMetadata(bos, tracksFile);

        for (int i = 0; i < tracksFile.mWaypoints.size(); i++)
        {
            Waypoint waypoint = tracksFile.mWaypoints.get(i);

            // A waypoint is written when all tracks are exported, when its track index is
            // selected, when no waypoint set is given, or when its own list position is selected.
            // So a non-null track set with a null waypoint set still exports every waypoint.
            if (exportTracksIdxs == null || exportTracksIdxs.contains(waypoint.getTrackIdx())
                    || exportWaypointsIdxs == null || exportWaypointsIdxs.contains(i))
            {
                writeWaypoint(bos, waypoint);
            }
        }

        // GPX puts all routes before all tracks
        for (int i = 0; i < tracksFile.mTracks.size(); i++)
        {
            Track track = tracksFile.mTracks.get(i);

            // i is the position in mTracks, so the selected indexes refer to that list whatever
            // the track type. The two passes keep the list order within routes and within tracks.
            if ((exportTracksIdxs == null || exportTracksIdxs.contains(i)) && track.mTrackType == TrackType.ROUTE)
            {
                writeTrack(bos, track, "rte", "rtept");
            }
        }

        for (int i = 0; i < tracksFile.mTracks.size(); i++)
        {
            Track track = tracksFile.mTracks.get(i);

            if ((exportTracksIdxs == null || exportTracksIdxs.contains(i)) && track.mTrackType != TrackType.ROUTE)
            {
                writeTrack(bos, track, "trk", "trkpt");
            }
        }

        writeLine(bos, TAG_GPX_END);
        // The buffered stream is flushed but not closed, so the caller's stream stays open.
        // Without the flush, the end of the document could stay in the buffer.
        bos.flush();

        return ExporterResult.SUCCESS;
    }

    private void writeMetadata(OutputStream os, TracksFile tracksFile) throws IOException
    {
        if (!tracksFile.hasFileMetadata())
        {
            return;
        }

        writeLine(os, "<metadata>");
        writeText(os, "name", tracksFile.mName);
        writeText(os, "desc", tracksFile.mDesc);

        // Whether the author block appears depends on getAuthor, but its parts are written from
        // mAuthorName, mAuthorEmail and mAuthorLink one by one, and each is left out when empty.
        if (!tracksFile.getAuthor().equals(""))
        {
            writeLine(os, "<author>");
            writeText(os, "name", tracksFile.mAuthorName);

            if (!tracksFile.mAuthorEmail.equals(""))
            {
                // GPX stores an email as id and domain attributes. The text before the first '@'
                // becomes the id and the rest the domain; without an '@', the whole value is the
                // id and the domain is empty.
                int at = tracksFile.mAuthorEmail.indexOf('@');
                String id = at >= 0 ? tracksFile.mAuthorEmail.substring(0, at) : tracksFile.mAuthorEmail;
                String domain = at >= 0 ? tracksFile.mAuthorEmail.substring(at + 1) : "";
                writeLine(os, "<email id=\"" + escape(id) + "\" domain=\"" + escape(domain) + "\"/>");
            }

            if (!tracksFile.mAuthorLink.equals(""))
            {
                writeLine(os, "<link href=\"" + escape(tracksFile.mAuthorLink) + "\"/>");
            }

            writeLine(os, "</author>");
        }

        // The author attribute is written even when mCopyrightAuthor is empty, while year and
        // license appear only when set.
        if (!tracksFile.getCopyright().equals(""))
        {
            writeLine(os, "<copyright author=\"" + escape(tracksFile.mCopyrightAuthor) + "\">");
            writeText(os, "year", tracksFile.mCopyrightYear);
            writeText(os, "license", tracksFile.mCopyrightLicense);
            writeLine(os, "</copyright>");
        }

        writeLinks(os, tracksFile.mLinks);

        if (tracksFile.mTime != 0)
        {
            writeLine(os, "<time>" + Unit.dateTimeMillisToString(tracksFile.mTime) + "</time>");
        }

        writeText(os, "keywords", tracksFile.mKeywords);
        writeLine(os, "</metadata>");
    }

    private void writeWaypoint(OutputStream os, Waypoint waypoint) throws IOException
    {
        writeLine(os, "<wpt lat=\"" + mCoordinateFormat.format(waypoint.mLatLng.latitude)
                + "\" lon=\"" + mCoordinateFormat.format(waypoint.mLatLng.longitude) + "\">");

        if (waypoint.mElevation != 0)
        {
            writeLine(os, "<ele>" + mValueFormat.format(waypoint.mElevation) + "</ele>");
        }

        if (waypoint.mTime != 0)
        {
            writeLine(os, "<time>" + Unit.dateTimeMillisToString(waypoint.mTime) + "</time>");
        }

        writeText(os, "name", waypoint.mName);
        writeText(os, "cmt", waypoint.mCmt);
        writeText(os, "desc", waypoint.mDesc);
        writeText(os, "src", waypoint.mSrc);
        writeLinks(os, waypoint.mLinks);
        writeText(os, "sym", waypoint.mSymbol);
        writeText(os, "type", waypoint.mType);

        // The icon goes out only as a gpxviewer extension, for a custom icon with a non-empty
        // name. It comes last because the schema puts extensions at the end of wpt.
        if (waypoint.mCustomIcon && waypoint.mIcon != null && !waypoint.mIcon.equals(""))
        {
            writeLine(os, "<extensions>");
            writeText(os, "gpxviewer:icon", waypoint.mIcon);
            writeLine(os, "</extensions>");
        }

        writeLine(os, "</wpt>");
    }

    /**
     * Writes a route (rte/rtept, all points in one list) or a track (trk/trkpt, one trkseg per
     * segment).
     */
    private void writeTrack(OutputStream os, Track track, String tag, String pointTag) throws IOException
    {
        writeLine(os, "<" + tag + ">");
        writeText(os, "name", track.mName);
        writeText(os, "cmt", track.mCmt);
        writeText(os, "desc", track.mDesc);
        writeText(os, "src", track.mSrc);
        writeLinks(os, track.mLinks);
        writeText(os, "number", track.mNumber);
        writeText(os, "type", track.mType);

        // The colour extension comes before any points because the schema places extensions ahead
        // of rtept or trkseg.
        if (track.mCustomColor)
        {
            writeLine(os, "<extensions>");
            writeLine(os, "<gpx_style:line>");
            // mColor is ARGB. The low 24 bits give the RRGGBB hex colour and the top byte the
            // opacity, so 0x80FF0000 writes FF0000 and 128/255, formatted as 0.502.
            writeLine(os, "<gpx_style:color>" + String.format("%06X", track.mColor & 0xFFFFFF) + "</gpx_style:color>");
            writeLine(os, "<gpx_style:opacity>" + mValueFormat.format(((track.mColor >>> 24) & 0xFF) / 255.0) + "</gpx_style:opacity>");
            writeLine(os, "</gpx_style:line>");
            writeLine(os, "</extensions>");
        }

        // A GPX route has no segments, so its points are written in one flat run of rtept.
        if (track.mTrackType == TrackType.ROUTE)
        {
            for (TrackPoint trackPoint : track.mTrackPoints)
            {
                writeTrackPoint(os, trackPoint, pointTag);
            }
        }
        else
        {
            // A track with an empty segment list still gets one trkseg that holds all of
            // mTrackPoints; otherwise there is one trkseg per segment.
            int segmentsCount = Math.max(1, track.mSegments.size());

            for (int i = 0; i < segmentsCount; i++)
            {
                List<TrackPoint> segmentPoints = track.mSegments.size() > 0 ? track.getSegmentTrackPoints(i) : track.mTrackPoints;

                writeLine(os, "<trkseg>");

                for (TrackPoint trackPoint : segmentPoints)
                {
                    writeTrackPoint(os, trackPoint, pointTag);
                }

                writeLine(os, "</trkseg>");
            }
        }

        writeLine(os, "</" + tag + ">");
    }

    private void writeTrackPoint(OutputStream os, TrackPoint trackPoint, String tag) throws IOException
    {
        // Each point is built in memory and written as a single line, with its children in the
        // order ele, time, extensions.
        StringBuilder builder = new StringBuilder();

        builder.append("<").append(tag)
                .append(" lat=\"").append(mCoordinateFormat.format(trackPoint.mLatLng.latitude))
                .append("\" lon=\"").append(mCoordinateFormat.format(trackPoint.mLatLng.longitude)).append("\">");

        if (trackPoint.mElevation != 0)
        {
            builder.append("<ele>").append(mValueFormat.format(trackPoint.mElevation)).append("</ele>");
        }

        if (trackPoint.mTime != 0)
        {
            builder.append("<time>").append(Unit.dateTimeMillisToString(trackPoint.mTime)).append("</time>");
        }

        // The Garmin TrackPointExtension block is needed only when one of its four values is
        // non-zero. Power belongs to a separate namespace, so it can appear on its own inside
        // extensions.
        boolean hasTrackPointExtension = trackPoint.mTemperature != 0 || trackPoint.mHeartRate != 0
                || trackPoint.mCadence != 0 || trackPoint.mSpeed != 0;

        if (hasTrackPointExtension || trackPoint.mPower != 0)
        {
            builder.append("<extensions>");

            if (hasTrackPointExtension)
            {
                // Element order of the TrackPointExtension v2 schema
                builder.append("<gpxtpx:TrackPointExtension>");
                appendValue(builder, "gpxtpx:atemp", trackPoint.mTemperature);
                appendValue(builder, "gpxtpx:hr", trackPoint.mHeartRate);
                appendValue(builder, "gpxtpx:cad", trackPoint.mCadence);
                appendValue(builder, "gpxtpx:speed", trackPoint.mSpeed);
                builder.append("</gpxtpx:TrackPointExtension>");
            }

            appendValue(builder, "pwr:PowerInWatts", trackPoint.mPower);
            builder.append("</extensions>");
        }

        builder.append("</").append(tag).append(">");

        writeLine(os, builder.toString());
    }

    /**
     * Appends a sensor value; 0 means the point has none.
     */
    private void appendValue(StringBuilder builder, String tag, float value)
    {
        if (value != 0)
        {
            builder.append("<").append(tag).append(">").append(mValueFormat.format(value)).append("</").append(tag).append(">");
        }
    }

    private void writeLinks(OutputStream os, ArrayList<String> links) throws IOException
    {
        if (links != null)
        {
            for (String link : links)
            {
                writeLine(os, "<link href=\"" + escape(link) + "\"/>");
            }
        }
    }

    /**
     * Writes a text element with its content in CDATA; empty values are left out.
     */
    private void writeText(OutputStream os, String tag, String value) throws IOException
    {
        // A null or empty value writes nothing, so callers can pass optional fields without
        // checking them.
        if (value != null && !value.equals(""))
        {
            writeLine(os, "<" + tag + ">" + String.format(CDATA_WRAPPER, value) + "</" + tag + ">");
        }
    }

    private static String escape(String value)
    {
        // Used for attribute values and link hrefs, which are not wrapped in CDATA.
        // StringEscapeUtils.escapeXml10 replaces quotes, ampersands and angle brackets.
        return StringEscapeUtils.escapeXml10(value);
    }
}
