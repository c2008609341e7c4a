/*
 * Turns KML element events into the waypoints, tracks and file metadata of the base class's
 * TracksFile. The fields of each Placemark are collected while it is open and become objects only
 * when it ends, in addPlacemark. A gx:Track inside it is gathered in separate lists and folded
 * into one segment when that track ends. Style and StyleMap definitions are recorded by id as they
 * are read. Elements that refer to a shared style by styleUrl are queued and given their icon or
 * colour in onDocumentEnd, because a style may be defined after the element that uses it. No
 * element is read until the kml root is seen at depth 1.
 */
package com.velsarel.android.app.gpxviewer.parser;

import com.google.android.gms.maps.model.LatLng;
import com.velsarel.android.app.gpxviewer.enumeration.TrackFileType;
import com.velsarel.android.app.gpxviewer.enumeration.TrackType;
import com.velsarel.android.app.gpxviewer.model.Track;
import com.velsarel.android.app.gpxviewer.model.TrackPoint;
import com.velsarel.android.app.gpxviewer.model.Waypoint;
import com.velsarel.android.app.gpxviewer.parser.XMLParser.Node;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Reads KML 2.2. A Placemark with a Point becomes a waypoint; one with LineStrings (also in a
 * MultiGeometry) or gx:Tracks (also in a gx:MultiTrack) becomes a track whose segments are those
 * lines. gx:Track gives point times and sensor data (SimpleArrayData heartrate, cadence, power,
 * temperature, speed). Snippet is the comment, atom:link the links, the IconStyle icon the
 * waypoint icon and the LineStyle colour the track colour. The name, description and links of
 * the outermost Document belong to the file.
 */
public class TracksFileParserKML extends TracksFileParser {

    private static final String TAG_ROOT = "kml";
    private static final String TAG_ROOT_ATTR_XMLNS = "xmlns";
    private static final String TAG_DOCUMENT = "document";
    private static final String TAG_PLACEMARK = "placemark";
    private static final String TAG_NAME = "name";
    private static final String TAG_DESCRIPTION = "description";
    private static final String TAG_SNIPPET = "snippet";
    private static final String TAG_LINK = "link";
    private static final String TAG_LINK_ATTR_HREF = "href";
    private static final String TAG_TIMESTAMP = "timestamp";
    private static final String TAG_WHEN = "when";
    private static final String TAG_STYLE_URL = "styleurl";
    private static final String TAG_STYLE = "style";
    private static final String TAG_STYLE_MAP = "stylemap";
    private static final String TAG_ATTR_ID = "id";
    private static final String TAG_PAIR = "pair";
    private static final String TAG_KEY = "key";
    private static final String TAG_KEY_NORMAL = "normal";
    private static final String TAG_ICON_STYLE = "iconstyle";
    private static final String TAG_HREF = "href";
    private static final String TAG_LINE_STYLE = "linestyle";
    private static final String TAG_COLOR = "color";
    private static final String TAG_POINT = "point";
    private static final String TAG_LINE_STRING = "linestring";
    private static final String TAG_COORDINATES = "coordinates";
    private static final String TAG_TRACK = "track";
    private static final String TAG_COORD = "coord";
    private static final String TAG_SIMPLE_ARRAY_DATA = "simplearraydata";
    private static final String TAG_SIMPLE_ARRAY_DATA_ATTR_NAME = "name";
    private static final String TAG_VALUE = "value";

    /** Shared styles by id: icon and line colour (null when the style has none). */
    private final HashMap<String, String> mStyleIcons = new HashMap<>();
    private final HashMap<String, Integer> mStyleColors = new HashMap<>();
    /** Style maps by id: the style url of their "normal" pair. */
    private final HashMap<String, String> mStyleMaps = new HashMap<>();

    /** Elements waiting for their shared style, resolved when the file has been read. */
    private final ArrayList<Waypoint> mStyledWaypoints = new ArrayList<>();
    private final ArrayList<Track> mStyledTracks = new ArrayList<>();
    /**
     * Parallel lists: the url at index i belongs to the waypoint or track at index i of the
     * matching list.
     */
    private final ArrayList<String> mStyledWaypointsUrls = new ArrayList<>();
    private final ArrayList<String> mStyledTracksUrls = new ArrayList<>();

    // Current style, style map pair
    private String mStyleId = null;
    private String mStyleIcon = null;
    private Integer mStyleColor = null;
    private String mStyleMapId = null;
    /**
     * Key and styleUrl of the current Pair. They are reset at each Pair start so one pair's values
     * do not leak into the next.
     */
    private String mPairKey = null;
    private String mPairStyleUrl = null;

    // Current placemark
    private boolean mInPlacemark = false;
    private String mName;
    private String mDesc;
    private String mCmt;
    private ArrayList<String> mLinks;
    private long mTime;
    private String mStyleUrl;
    private String mIcon;
    private Integer mColor;
    /**
     * mPoints holds the Point coordinates, each of which becomes a waypoint. mSegments holds one
     * list per LineString or gx:Track, each of which becomes a track segment.
     */
    private ArrayList<TrackPoint> mPoints;
    private ArrayList<ArrayList<TrackPoint>> mSegments;
    private boolean mHasTrack;

    // Current gx:Track
    private ArrayList<Long> mTrackTimes;
    /**
     * Non-null only while a gx:Track inside a placemark is open. A non-null mTrackPoints routes
     * every element inside the track to readTrackData.
     */
    private ArrayList<TrackPoint> mTrackPoints;
    /**
     * Values of each SimpleArrayData, keyed by its lowercased name and kept in point order.
     */
    private HashMap<String, ArrayList<Float>> mTrackData;
    private String mTrackDataName;

    @Override
    protected void startElement(String name, Node node) {
        if (name.equals(TAG_ROOT) && getDepth() == 1) {
            mRootFound = true;
            mTracksFile.mFileType = TrackFileType.KML;

            // The version is the end of the namespace, e.g. "http://www.opengis.net/kml/2.2"
            String xmlns = getAttribute(node, TAG_ROOT_ATTR_XMLNS);
            // A missing xmlns gives an empty version. Text without a slash is kept whole, since
            // lastIndexOf returns -1.
            mTracksFile.mXMLSchemaVersion = xmlns != null ? xmlns.substring(xmlns.lastIndexOf('/') + 1) : "";
        }
        else if (!mRootFound) {
            return;
        }
        else if (name.equals(TAG_PLACEMARK)) {
            // Every placemark field is reset here so nothing from the previous placemark carries
            // over. Text fields start as empty strings, not null.
            mInPlacemark = true;
            mName = "";
            mDesc = "";
            mCmt = "";
            mLinks = new ArrayList<>();
            mTime = 0;
            mStyleUrl = null;
            mIcon = null;
            mColor = null;
            mPoints = new ArrayList<>();
            mSegments = new ArrayList<>();
            mHasTrack = false;
        }
        else if (name.equals(TAG_STYLE)) {
            // The icon and colour are reset so they hold only this style's values. This matters
            // for an inline style, which may have no id.
            mStyleId = getAttribute(node, TAG_ATTR_ID);
            mStyleIcon = null;
            mStyleColor = null;
        }
        else if (name.equals(TAG_STYLE_MAP)) {
            mStyleMapId = getAttribute(node, TAG_ATTR_ID);
        }
        else if (name.equals(TAG_PAIR)) {
            mPairKey = null;
            mPairStyleUrl = null;
        }
        else if (name.equals(TAG_LINK)) {
            String href = getAttribute(node, TAG_LINK_ATTR_HREF);

            if (href != null && !href.equals("")) {
                String owner = getParent(1);

                // Only an atom:link whose parent is this placemark or the outermost Document is
                // kept.
                if (owner.equals(TAG_PLACEMARK) && mInPlacemark) {
                    mLinks.add(href);
                }
                else if (owner.equals(TAG_DOCUMENT) && isOutermostDocument()) {
                    mTracksFile.mLinks.add(href);
                }
            }
        }
        else if (name.equals(TAG_TRACK) && mInPlacemark) {
            // gx:Track arrives as "track" once the prefix is stripped. One outside a placemark is
            // not collected.
            mTrackTimes = new ArrayList<>();
            mTrackPoints = new ArrayList<>();
            mTrackData = new HashMap<>();
        }
        else if (name.equals(TAG_SIMPLE_ARRAY_DATA) && mTrackData != null) {
            String dataName = getAttribute(node, TAG_SIMPLE_ARRAY_DATA_ATTR_NAME);
            // A missing name gives "", which matches no data kind in addTrack. A second array with
            // the same name replaces the first.
            mTrackDataName = dataName != null ? dataName.toLowerCase(Locale.ENGLISH) : "";
            mTrackData.put(mTrackDataName, new ArrayList<Float>());
        }
    }

    /**
     * True for the current element's parent Document when no other Document encloses it.
     */
    private boolean isOutermostDocument() {
        // Levels 0 and 1 are the current element and its Document, so the search starts at 2. For
        // the stack kml, Document, name it checks only kml and returns true; for kml, Document,
        // Document, name it finds a Document and returns false.
        for (int level = 2; level < getDepth(); level++) {
            if (getParent(level).equals(TAG_DOCUMENT)) {
                return false;
            }
        }

        return true;
    }

    @Override
    protected void endElement(String name, String text) {
        if (!mRootFound) {
            return;
        }

        String parent = getParent(1);

        // Placemark and gx:Track ends come first. While a gx:Track is open, every other element
        // goes to readTrackData, and none of the later cases see it.
        if (name.equals(TAG_PLACEMARK)) {
            if (mInPlacemark) {
                addPlacemark();
            }

            mInPlacemark = false;
        }
        else if (name.equals(TAG_TRACK) && mTrackPoints != null) {
            addTrack();
        }
        else if (mTrackPoints != null) {
            readTrackData(name, text);
        }
        else if (name.equals(TAG_STYLE)) {
            // A Style placed in the placemark applies only to that placemark. Any other Style with
            // an id is stored for styleUrl lookups, with null for a part it lacks.
            if (parent.equals(TAG_PLACEMARK) && mInPlacemark) {
                // Inline style
                mIcon = mStyleIcon;
                mColor = mStyleColor;
            }
            else if (mStyleId != null) {
                mStyleIcons.put(mStyleId, mStyleIcon);
                mStyleColors.put(mStyleId, mStyleColor);
            }
        }
        else if (name.equals(TAG_HREF) && parent.equals("icon") && getParent(2).equals(TAG_ICON_STYLE)) {
            mStyleIcon = text;
        }
        else if (name.equals(TAG_COLOR) && parent.equals(TAG_LINE_STYLE)) {
            // Null when the colour text is malformed, so the track keeps its default colour.
            mStyleColor = parseColor(text);
        }
        else if (name.equals(TAG_KEY) && parent.equals(TAG_PAIR)) {
            mPairKey = text;
        }
        else if (name.equals(TAG_STYLE_URL) && parent.equals(TAG_PAIR)) {
            mPairStyleUrl = text;
        }
        else if (name.equals(TAG_PAIR)) {
            // Only the normal pair of a StyleMap is recorded. The other pair's style is not used.
            if (mStyleMapId != null && TAG_KEY_NORMAL.equals(mPairKey) && mPairStyleUrl != null) {
                mStyleMaps.put(mStyleMapId, mPairStyleUrl);
            }
        }
        else if (mInPlacemark) {
            // Inside a placemark, data elements reach this point even when nested deeper, for
            // example under Point, LineString, MultiGeometry or TimeStamp.
            readPlacemarkData(name, parent, text);
        }
        else if (parent.equals(TAG_DOCUMENT) && isOutermostDocument()) {
            if (name.equals(TAG_NAME)) {
                mTracksFile.mName = text;
            }
            else if (name.equals(TAG_DESCRIPTION)) {
                mTracksFile.mDesc = text;
            }
        }
    }

    private void readPlacemarkData(String name, String parent, String text) {
        // Only direct children of the Placemark set its text fields.
        if (parent.equals(TAG_PLACEMARK)) {
            if (name.equals(TAG_NAME)) {
                mName = text;
            }
            else if (name.equals(TAG_DESCRIPTION)) {
                mDesc = text;
            }
            else if (name.equals(TAG_SNIPPET)) {
                mCmt = text;
            }
            else if (name.equals(TAG_STYLE_URL)) {
                mStyleUrl = text;
            }
        }
        else if (name.equals(TAG_WHEN) && parent.equals(TAG_TIMESTAMP)) {
            // The time goes to each waypoint of this placemark.
            mTime = parseTime(text);
        }
        else if (name.equals(TAG_COORDINATES)) {
            ArrayList<TrackPoint> points = parseCoordinates(text);

            // A Point's coordinates may hold several tuples, and each becomes a waypoint. A
            // LineString with no valid tuple adds no segment. A MultiGeometry is handled because
            // only the direct parent is checked.
            if (parent.equals(TAG_POINT)) {
                mPoints.addAll(points);
            }
            else if (parent.equals(TAG_LINE_STRING) && points.size() > 0) {
                mSegments.add(points);
            }
        }
    }

    private void readTrackData(String name, String text) {
        if (name.equals(TAG_WHEN)) {
            // whens and coords go into separate lists in document order and are matched by index
            // in addTrack.
            mTrackTimes.add(parseTime(text));
        }
        else if (name.equals(TAG_COORD)) {
            // "lon lat [alt]"
            String[] values = text.split("\\s+");

            // For example, "8.5 47.3 410" gives lon 8.5, lat 47.3 and elevation 410. Unlike
            // coordinates, the values are separated by whitespace, not commas.
            if (values.length >= 2) {
                double lon = parseDouble(values[0]);
                double lat = parseDouble(values[1]);

                // Kept also when malformed so the points stay paired with their times by index
                TrackPoint trackPoint = new TrackPoint();
                trackPoint.mLatLng = !Double.isNaN(lat) && !Double.isNaN(lon) ? new LatLng(lat, lon) : null;
                trackPoint.mElevation = values.length >= 3 ? parseFloat(values[2]) : 0;
                mTrackPoints.add(trackPoint);
            }
        }
        else if (name.equals(TAG_VALUE) && getParent(1).equals(TAG_SIMPLE_ARRAY_DATA) && mTrackDataName != null) {
            // Non-numeric values become 0 and are still added, so each value keeps its position
            // relative to the coords.
            mTrackData.get(mTrackDataName).add(parseFloat(text));
        }
    }

    /**
     * Ends a gx:Track: pairs the coordinates with the times and data values by their order.
     */
    private void addTrack() {
        ArrayList<TrackPoint> points = new ArrayList<>();

        for (int i = 0; i < mTrackPoints.size(); i++) {
            TrackPoint trackPoint = mTrackPoints.get(i);

            // Example: with 3 coords, 2 whens and a heartrate array of 3 values, the third point
            // gets time 0 (no time) but keeps its heart rate. A missing data value also becomes 0.
            if (i < mTrackTimes.size()) {
                trackPoint.mTime = mTrackTimes.get(i);
            }

            for (String dataName : mTrackData.keySet()) {
                ArrayList<Float> values = mTrackData.get(dataName);
                float value = i < values.size() ? values.get(i) : 0;

                // Names were lowercased at the SimpleArrayData start. Arrays with other names are
                // ignored.
                if (dataName.equals("heartrate") || dataName.equals("heart_rate") || dataName.equals("hr")) {
                    trackPoint.mHeartRate = value;
                }
                else if (dataName.equals("cadence") || dataName.equals("cad")) {
                    trackPoint.mCadence = value;
                }
                else if (dataName.equals("power")) {
                    trackPoint.mPower = value;
                }
                else if (dataName.equals("temperature") || dataName.equals("temp")) {
                    trackPoint.mTemperature = value;
                }
                else if (dataName.equals("speed")) {
                    trackPoint.mSpeed = value;
                }
            }

            // Points with an unreadable position are dropped only here, after pairing, so the
            // points after them still got the right time and data.
            if (trackPoint.mLatLng != null) {
                points.add(trackPoint);
            }
        }

        if (points.size() > 0) {
            // Each gx:Track adds one segment, so a gx:MultiTrack with several tracks gives several
            // segments.
            mSegments.add(points);
            mHasTrack = true;
        }

        // Nulling mTrackPoints stops routing elements to readTrackData.
        mTrackTimes = null;
        mTrackPoints = null;
        mTrackData = null;
        mTrackDataName = null;
    }

    /**
     * Parses "lon,lat[,alt]" tuples separated by whitespace; malformed tuples are skipped.
     */
    private static ArrayList<TrackPoint> parseCoordinates(String text) {
        ArrayList<TrackPoint> points = new ArrayList<>();

        // For example, "8.5,47.3,410 8.6,47.4" gives two points, the second with elevation 0. A
        // tuple with a non-numeric lat or lon is left out.
        for (String tuple : text.split("\\s+")) {
            String[] values = tuple.split(",");

            if (values.length >= 2) {
                double lon = parseDouble(values[0]);
                double lat = parseDouble(values[1]);

                if (!Double.isNaN(lat) && !Double.isNaN(lon)) {
                    TrackPoint trackPoint = new TrackPoint();
                    trackPoint.mLatLng = new LatLng(lat, lon);
                    trackPoint.mElevation = values.length >= 3 ? parseFloat(values[2]) : 0;
                    points.add(trackPoint);
                }
            }
        }

        return points;
    }

    /**
     * KML colours are "aabbggrr"; returns ARGB or null when malformed.
     */
    private static Integer parseColor(String text) {
        try {
            // Long is used because an 8-digit value with a high alpha, such as "ff0000ff", is
            // larger than Integer.parseInt accepts.
            long abgr = Long.parseLong(text.replace("#", ""), 16);
            int a = (int) ((abgr >> 24) & 0xFF);
            int b = (int) ((abgr >> 16) & 0xFF);
            int g = (int) ((abgr >> 8) & 0xFF);
            int r = (int) (abgr & 0xFF);

            // Example: "7f0000ff" gives a = 0x7f, b = 0x00, g = 0x00 and r = 0xff, so the result
            // is 0x7fff0000, red at about half opacity.
            return (a << 24) | (r << 16) | (g << 8) | b;
        }
        catch (NumberFormatException e) {
            return null;
        }
    }

    private void addPlacemark() {
        for (TrackPoint point : mPoints) {
            // Each Point tuple becomes its own waypoint, and all of them share the placemark's
            // name, texts, links and time.
            Waypoint waypoint = new Waypoint(point.mLatLng, point.mElevation, mTime);
            waypoint.mName = mName;
            waypoint.mDesc = mDesc;
            waypoint.mCmt = mCmt;
            waypoint.mLinks.addAll(mLinks);

            // An inline style icon wins. Otherwise the waypoint waits for its shared style, and
            // without either it keeps the default icon.
            if (mIcon != null && !mIcon.equals("")) {
                waypoint.mCustomIcon = true;
                waypoint.mIcon = mIcon;
            }
            else if (mStyleUrl != null) {
                mStyledWaypoints.add(waypoint);
                mStyledWaypointsUrls.add(mStyleUrl);
            }

            mTracksFile.mWaypoints.add(waypoint);
        }

        if (mSegments.size() > 0) {
            Track track = new Track(mName, mCmt, mDesc, "", mLinks, "", "");
            track.mTrackType = TrackType.TRACK;

            for (ArrayList<TrackPoint> segment : mSegments) {
                for (int i = 0; i < segment.size(); i++) {
                    // i == 0 starts a new segment for each list. For example, two LineStrings of 3
                    // and 2 points give segment starts at 0 and 3.
                    addTrackPoint(track, segment.get(i), i == 0);
                }
            }

            // The same rule as for icons: an inline colour wins, otherwise the shared style is
            // looked up at the end.
            if (mColor != null) {
                track.mCustomColor = true;
                track.mColor = mColor;
            }
            else if (mStyleUrl != null) {
                mStyledTracks.add(track);
                mStyledTracksUrls.add(mStyleUrl);
            }

            mTracksFile.mTracks.add(track);
        }
    }

    /**
     * Gives the shared styles to the elements that refer to them by styleUrl ("#id", also through
     * a StyleMap's normal style).
     */
    @Override
    protected void onDocumentEnd() {
        for (int i = 0; i < mStyledWaypoints.size(); i++) {
            String styleId = resolveStyleId(mStyledWaypointsUrls.get(i));
            String icon = mStyleIcons.get(styleId);

            // A style that is unknown or has no icon leaves the waypoint's default icon.
            if (icon != null && !icon.equals("")) {
                mStyledWaypoints.get(i).mCustomIcon = true;
                mStyledWaypoints.get(i).mIcon = icon;
            }
        }

        for (int i = 0; i < mStyledTracks.size(); i++) {
            String styleId = resolveStyleId(mStyledTracksUrls.get(i));
            Integer color = mStyleColors.get(styleId);

            // A style that is unknown or has no LineStyle colour leaves the track's default
            // colour.
            if (color != null) {
                mStyledTracks.get(i).mCustomColor = true;
                mStyledTracks.get(i).mColor = color;
            }
        }
    }

    private String resolveStyleId(String styleUrl) {
        // Examples: "#hiker" and "styles.kml#hiker" both give "hiker", and a url without # is used
        // whole. If that id is a StyleMap, its normal url is followed once, so a map "m" with
        // normal "#s" gives "s". A map whose normal style is another map is not followed further.
        String styleId = styleUrl.substring(styleUrl.lastIndexOf('#') + 1);

        if (mStyleMaps.containsKey(styleId)) {
            String normalUrl = mStyleMaps.get(styleId);
            styleId = normalUrl.substring(normalUrl.lastIndexOf('#') + 1);
        }

        return styleId;
    }
}
