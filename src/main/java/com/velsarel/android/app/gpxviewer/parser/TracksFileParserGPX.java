/*
 * Turns the element events of a GPX file into the waypoints, tracks, routes and file metadata of
 * the TracksFile held by the base class. startElement opens a Waypoint, Track or TrackPoint from
 * the element's attributes. endElement either closes that object or stores a child's text in the
 * object that is open, checking the innermost first: track point, then waypoint, then track or
 * route, and otherwise the file. An object joins the file only when its own element ends, and the
 * matching field then goes back to null so later text cannot reach it. No element is read until
 * the gpx root has been seen at depth 1.
 */
package com.velsarel.android.app.gpxviewer.parser;

import com.google.android.gms.maps.model.LatLng;
import com.velsarel.android.app.gpxviewer.enumeration.TrackFileType;
import com.velsarel.android.app.gpxviewer.enumeration.TrackType;
import com.velsarel.android.app.gpxviewer.model.Track;
import com.velsarel.android.app.gpxviewer.model.TrackPoint;
import com.velsarel.android.app.gpxviewer.model.Waypoint;
import com.velsarel.android.app.gpxviewer.parser.XMLParser.Node;

/**
 * Reads GPX 1.1 and 1.0: metadata, waypoints, routes and tracks with their segments. Point
 * sensor data comes from the extensions (Garmin TrackPointExtension hr, cad, atemp, speed; power;
 * the GPX 1.0 speed element), a track colour from the gpx_style line extension and a waypoint icon
 * from an icon extension, as TracksFileExporterSingleGPX writes them.
 */
public class TracksFileParserGPX extends TracksFileParser {

    private static final String TAG_ROOT = "gpx";
    private static final String TAG_ROOT_ATTR_VERSION = "version";
    private static final String TAG_ROOT_ATTR_CREATOR = "creator";
    private static final String TAG_METADATA = "metadata";
    private static final String TAG_WAYPOINT = "wpt";
    private static final String TAG_ROUTE = "rte";
    private static final String TAG_ROUTE_POINT = "rtept";
    private static final String TAG_TRACK = "trk";
    private static final String TAG_TRACK_SEGMENT = "trkseg";
    private static final String TAG_TRACK_POINT = "trkpt";
    private static final String TAG_NAME = "name";
    private static final String TAG_CMT = "cmt";
    private static final String TAG_DESC = "desc";
    private static final String TAG_SRC = "src";
    private static final String TAG_LINK = "link";
    private static final String TAG_LINK_ATTR_HREF = "href";
    private static final String TAG_URL = "url";
    private static final String TAG_NUMBER = "number";
    private static final String TAG_TYPE = "type";
    private static final String TAG_SYM = "sym";
    private static final String TAG_ELE = "ele";
    private static final String TAG_TIME = "time";
    private static final String TAG_SPEED = "speed";
    private static final String TAG_KEYWORDS = "keywords";
    private static final String TAG_AUTHOR = "author";
    private static final String TAG_EMAIL = "email";
    private static final String TAG_EMAIL_ATTR_ID = "id";
    private static final String TAG_EMAIL_ATTR_DOMAIN = "domain";
    private static final String TAG_COPYRIGHT = "copyright";
    private static final String TAG_COPYRIGHT_ATTR_AUTHOR = "author";
    private static final String TAG_YEAR = "year";
    private static final String TAG_LICENSE = "license";
    private static final String TAG_EXTENSIONS = "extensions";
    private static final String TAG_LINE = "line";
    private static final String TAG_COLOR = "color";
    private static final String TAG_OPACITY = "opacity";
    private static final String TAG_ICON = "icon";

    /**
     * The objects being filled. Each is null outside its element, and also when its lat or lon
     * could not be read; the ele, time, name and similar children of such an element then match no
     * case and are not kept.
     */
    private Waypoint mWaypoint = null;
    private Track mTrack = null;
    private TrackPoint mTrackPoint = null;
    /**
     * Set at the start of a trk, rte or trkseg and cleared once a point is stored, so the next
     * stored point opens a segment. A route has no trkseg, so it forms one segment, and a trkseg
     * with no readable point passes the flag on to the next point.
     */
    private boolean mNewSegment = false;
    /**
     * Text of the gpx_style line colour and opacity for the current track. It is held until the
     * track ends because the two may come in either order.
     */
    private String mLineColor = null;
    private String mLineOpacity = null;

    @Override
    protected void startElement(String name, Node node) {
        // Depth 1 means gpx is the outermost element, since the base class skips the XML
        // declaration. Until then every other start and end is ignored, and parse returns null for
        // a file without this root.
        if (name.equals(TAG_ROOT) && getDepth() == 1) {
            mRootFound = true;
            mTracksFile.mFileType = TrackFileType.GPX;

            String version = getAttribute(node, TAG_ROOT_ATTR_VERSION);
            String creator = getAttribute(node, TAG_ROOT_ATTR_CREATOR);

            // A missing attribute gives an empty string rather than null.
            mTracksFile.mXMLSchemaVersion = version != null ? version : "";
            mTracksFile.mCreator = creator != null ? creator : "";
        }
        else if (!mRootFound) {
            return;
        }
        else if (name.equals(TAG_WAYPOINT)) {
            LatLng latLng = getLatLngAttributes(node);
            // Elevation and time start at 0 and are set when the ele and time children end. A
            // waypoint with a missing or non-numeric lat or lon stays null and is never added.
            mWaypoint = latLng != null ? new Waypoint(latLng, 0, 0) : null;
        }
        else if (name.equals(TAG_TRACK) || name.equals(TAG_ROUTE)) {
            mTrack = new Track();
            mTrack.mTrackType = name.equals(TAG_TRACK) ? TrackType.TRACK : TrackType.ROUTE;
            mNewSegment = true;
            // Colour text from an earlier track must not carry over to this one.
            mLineColor = null;
            mLineOpacity = null;
        }
        else if (name.equals(TAG_TRACK_SEGMENT)) {
            mNewSegment = true;
        }
        else if ((name.equals(TAG_TRACK_POINT) || name.equals(TAG_ROUTE_POINT)) && mTrack != null) {
            LatLng latLng = getLatLngAttributes(node);

            if (latLng != null) {
                mTrackPoint = new TrackPoint();
                mTrackPoint.mLatLng = latLng;
            }
        }
        else if (name.equals(TAG_LINK)) {
            // In GPX 1.1 the target is an attribute, so it can be read at the start tag. The link
            // is the current element here, so addLink finds its owner one level up.
            String href = getAttribute(node, TAG_LINK_ATTR_HREF);

            if (href != null && !href.equals("")) {
                addLink(href);
            }
        }
        else if (name.equals(TAG_EMAIL) && getParent(1).equals(TAG_AUTHOR)) {
            // GPX 1.1 splits the address into attributes
            String id = getAttribute(node, TAG_EMAIL_ATTR_ID);
            String domain = getAttribute(node, TAG_EMAIL_ATTR_DOMAIN);

            // id and domain are joined with @, and an empty or missing domain leaves just the id.
            // Nothing is stored without an id.
            if (id != null) {
                mTracksFile.mAuthorEmail = id + (domain != null && !domain.equals("") ? "@" + domain : "");
            }
        }
        else if (name.equals(TAG_COPYRIGHT)) {
            String author = getAttribute(node, TAG_COPYRIGHT_ATTR_AUTHOR);

            if (author != null) {
                mTracksFile.mCopyrightAuthor = author;
            }
        }
    }

    /**
     * Adds a link (GPX 1.1 link href, GPX 1.0 url) to the element the link belongs to.
     */
    private void addLink(String link) {
        // Called while the link or url element is current, so level 1 is its container. A link
        // under any other container, such as a trkpt, is dropped.
        String owner = getParent(1);

        if (owner.equals(TAG_WAYPOINT)) {
            if (mWaypoint != null) {
                mWaypoint.mLinks.add(link);
            }
        }
        else if (owner.equals(TAG_TRACK) || owner.equals(TAG_ROUTE)) {
            if (mTrack != null) {
                mTrack.mLinks.add(link);
            }
        }
        else if (owner.equals(TAG_AUTHOR)) {
            // Only one author link is kept, and a later one replaces it.
            mTracksFile.mAuthorLink = link;
        }
        else if (owner.equals(TAG_METADATA) || owner.equals(TAG_ROOT)) {
            mTracksFile.mLinks.add(link);
        }
    }

    @Override
    protected void endElement(String name, String text) {
        if (!mRootFound) {
            return;
        }

        // The closing tags of wpt, trkpt/rtept and trk/rte are handled before the text dispatch,
        // so they are never read as data fields.
        if (name.equals(TAG_WAYPOINT)) {
            if (mWaypoint != null) {
                mTracksFile.mWaypoints.add(mWaypoint);
            }

            mWaypoint = null;
        }
        else if (name.equals(TAG_TRACK_POINT) || name.equals(TAG_ROUTE_POINT)) {
            if (mTrackPoint != null && mTrack != null) {
                addTrackPoint(mTrack, mTrackPoint, mNewSegment);
                // Cleared only when a point is actually stored, so a skipped point does not use up
                // the segment start.
                mNewSegment = false;
            }

            // Reset even when the point was dropped, so the following elements go to the track or
            // file again.
            mTrackPoint = null;
        }
        else if (name.equals(TAG_TRACK) || name.equals(TAG_ROUTE)) {
            if (mTrack != null) {
                if (mLineColor != null) {
                    setTrackColor();
                }

                // A track or route without points has nothing to show
                if (mTrack.mTrackPoints.size() > 0) {
                    mTracksFile.mTracks.add(mTrack);
                }
            }

            // Reset whether or not the track was kept, so the elements that follow are read as
            // file data.
            mTrack = null;
        }
        else if (mTrackPoint != null) {
            // The innermost object is checked first. Inside a trkpt both mTrackPoint and mTrack
            // are set, and the point must win.
            readTrackPointData(name, text);
        }
        else if (mWaypoint != null) {
            readWaypointData(name, text);
        }
        else if (mTrack != null) {
            readTrackData(name, text);
        }
        else {
            readFileData(name, text);
        }
    }

    private void readTrackPointData(String name, String text) {
        String parent = getParent(1);

        // Direct children of the point are the standard fields. GPX 1.0 also puts speed here.
        if (parent.equals(TAG_TRACK_POINT) || parent.equals(TAG_ROUTE_POINT)) {
            if (name.equals(TAG_ELE)) {
                mTrackPoint.mElevation = parseFloat(text);
            }
            else if (name.equals(TAG_TIME)) {
                mTrackPoint.mTime = parseTime(text);
            }
            else if (name.equals(TAG_SPEED)) {
                mTrackPoint.mSpeed = parseFloat(text);
            }
        }
        else if (hasAncestor(TAG_EXTENSIONS)) {
            if (name.equals("hr") || name.equals("heartrate")) {
                mTrackPoint.mHeartRate = parseFloat(text);
            }
            else if (name.equals("cad") || name.equals("cadence")) {
                mTrackPoint.mCadence = parseFloat(text);
            }
            else if (name.equals("atemp") || name.equals("temp") || name.equals("temperature")) {
                mTrackPoint.mTemperature = parseFloat(text);
            }
            else if (name.equals("power") || name.equals("powerinwatts")) {
                mTrackPoint.mPower = parseFloat(text);
            }
            else if (name.equals(TAG_SPEED)) {
                mTrackPoint.mSpeed = parseFloat(text);
            }
        }
    }

    private void readWaypointData(String name, String text) {
        // Only direct children of wpt are standard fields, so a name nested inside an extension
        // cannot replace the waypoint name.
        if (getParent(1).equals(TAG_WAYPOINT)) {
            if (name.equals(TAG_ELE)) {
                mWaypoint.mElevation = parseFloat(text);
            }
            else if (name.equals(TAG_TIME)) {
                mWaypoint.mTime = parseTime(text);
            }
            else if (name.equals(TAG_NAME)) {
                mWaypoint.mName = text;
            }
            else if (name.equals(TAG_CMT)) {
                mWaypoint.mCmt = text;
            }
            else if (name.equals(TAG_DESC)) {
                mWaypoint.mDesc = text;
            }
            else if (name.equals(TAG_SRC)) {
                mWaypoint.mSrc = text;
            }
            else if (name.equals(TAG_SYM)) {
                mWaypoint.mSymbol = text;
            }
            else if (name.equals(TAG_TYPE)) {
                mWaypoint.mType = text;
            }
            else if (name.equals(TAG_URL) && !text.equals("")) {
                addLink(text);
            }
        }
        else if (name.equals(TAG_ICON) && hasAncestor(TAG_EXTENSIONS) && !text.equals("")) {
            // An icon anywhere under the waypoint's extensions marks it as custom. Empty text is
            // ignored.
            mWaypoint.mCustomIcon = true;
            mWaypoint.mIcon = text;
        }
    }

    private void readTrackData(String name, String text) {
        String parent = getParent(1);

        // Only direct children of trk or rte set the track fields, so a name inside an extension
        // is not taken as the track name.
        if (parent.equals(TAG_TRACK) || parent.equals(TAG_ROUTE)) {
            if (name.equals(TAG_NAME)) {
                mTrack.mName = text;
            }
            else if (name.equals(TAG_CMT)) {
                mTrack.mCmt = text;
            }
            else if (name.equals(TAG_DESC)) {
                mTrack.mDesc = text;
            }
            else if (name.equals(TAG_SRC)) {
                mTrack.mSrc = text;
            }
            else if (name.equals(TAG_NUMBER)) {
                mTrack.mNumber = text;
            }
            else if (name.equals(TAG_TYPE)) {
                mTrack.mType = text;
            }
            else if (name.equals(TAG_URL) && !text.equals("")) {
                addLink(text);
            }
        }
        else if (parent.equals(TAG_LINE) && hasAncestor(TAG_EXTENSIONS)) {
            if (name.equals(TAG_COLOR)) {
                mLineColor = text;
            }
            else if (name.equals(TAG_OPACITY)) {
                mLineOpacity = text;
            }
        }
    }

    /**
     * gpx_style gives the colour as RRGGBB and the opacity from 0 to 1 apart.
     */
    private void setTrackColor() {
        try {
            // Example: color "FF0000" and opacity "0.5" give rgb 0xFF0000 and alpha round(0.5 *
            // 255) = 128, so mColor is 0x80FF0000. A leading # is accepted, and the mask keeps
            // only the low 24 bits.
            int rgb = Integer.parseInt(mLineColor.replace("#", ""), 16) & 0xFFFFFF;
            // A missing opacity means fully opaque. An unreadable one also gives 255, and values
            // outside 0..1 are clamped, so "2" gives 255 and "-1" gives 0.
            double opacity = mLineOpacity != null ? parseDouble(mLineOpacity) : 1;
            int alpha = Double.isNaN(opacity) ? 255 : (int) Math.round(Math.max(0, Math.min(1, opacity)) * 255);

            mTrack.mCustomColor = true;
            mTrack.mColor = (alpha << 24) | rgb;
        }
        catch (NumberFormatException e) {
            // No custom colour
        }
    }

    /**
     * Reached only when no waypoint, track or point is open, so these elements describe the file
     * itself.
     */
    private void readFileData(String name, String text) {
        String parent = getParent(1);

        // GPX 1.1 keeps these in metadata, GPX 1.0 right under the root
        if (parent.equals(TAG_METADATA) || parent.equals(TAG_ROOT)) {
            if (name.equals(TAG_NAME)) {
                mTracksFile.mName = text;
            }
            else if (name.equals(TAG_DESC)) {
                mTracksFile.mDesc = text;
            }
            else if (name.equals(TAG_TIME)) {
                mTracksFile.mTime = parseTime(text);
            }
            else if (name.equals(TAG_KEYWORDS)) {
                mTracksFile.mKeywords = text;
            }
            else if (name.equals(TAG_AUTHOR) && !text.equals("")) {
                mTracksFile.mAuthorName = text;
            }
            else if (name.equals(TAG_EMAIL) && !text.equals("")) {
                // This is the GPX 1.0 form, text under the root. The 1.1 form, attributes on email
                // under author, was handled at its start tag.
                mTracksFile.mAuthorEmail = text;
            }
            else if (name.equals(TAG_URL) && !text.equals("")) {
                addLink(text);
            }
        }
        else if (parent.equals(TAG_AUTHOR)) {
            if (name.equals(TAG_NAME)) {
                mTracksFile.mAuthorName = text;
            }
        }
        else if (parent.equals(TAG_COPYRIGHT)) {
            if (name.equals(TAG_YEAR)) {
                // Year and license are kept as text, unparsed.
                mTracksFile.mCopyrightYear = text;
            }
            else if (name.equals(TAG_LICENSE)) {
                mTracksFile.mCopyrightLicense = text;
            }
        }
    }
}
