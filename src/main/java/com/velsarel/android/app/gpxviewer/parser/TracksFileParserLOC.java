package com.velsarel.android.app.gpxviewer.parser;

import com.google.android.gms.maps.model.LatLng;
import com.velsarel.android.app.gpxviewer.enumeration.TrackFileType;
import com.velsarel.android.app.gpxviewer.model.Waypoint;
import com.velsarel.android.app.gpxviewer.parser.XMLParser.Node;

/**
 * Reads LOC waypoint files: a loc root of waypoints, each with a name (its text, or else its id),
 * coord lat/lon, type and links. A root with a src attribute (e.g. Geocaching's "Groundspeak") is
 * LOC with src as the creator; a plain list of waypoints without it is LOC_SIMPLE.
 */
public class TracksFileParserLOC extends TracksFileParser {

    private static final String TAG_ROOT = "loc";
    private static final String TAG_ROOT_ATTR_VERSION = "version";
    private static final String TAG_ROOT_ATTR_SRC = "src";
    private static final String TAG_WAYPOINT = "waypoint";
    private static final String TAG_NAME = "name";
    private static final String TAG_NAME_ATTR_ID = "id";
    private static final String TAG_COORD = "coord";
    private static final String TAG_TYPE = "type";
    private static final String TAG_LINK = "link";

    private Waypoint mWaypoint = null;
    private LatLng mLatLng = null;
    private String mNameId = null;

    @Override
    protected void startElement(String name, Node node) {
        if (name.equals(TAG_ROOT) && getDepth() == 1) {
            mRootFound = true;

            String version = getAttribute(node, TAG_ROOT_ATTR_VERSION);
            String src = getAttribute(node, TAG_ROOT_ATTR_SRC);

            mTracksFile.mXMLSchemaVersion = version != null ? version : "";

            if (src != null) {
                mTracksFile.mFileType = TrackFileType.LOC;
                mTracksFile.mCreator = src;
            }
            else {
                mTracksFile.mFileType = TrackFileType.LOC_SIMPLE;
            }
        }
        else if (!mRootFound) {
            return;
        }
        else if (name.equals(TAG_WAYPOINT)) {
            mWaypoint = new Waypoint();
            mLatLng = null;
        }
        else if (mWaypoint != null && name.equals(TAG_NAME)) {
            mNameId = getAttribute(node, TAG_NAME_ATTR_ID);
        }
        else if (mWaypoint != null && name.equals(TAG_COORD)) {
            mLatLng = getLatLngAttributes(node);
        }
    }

    @Override
    protected void endElement(String name, String text) {
        if (!mRootFound || mWaypoint == null) {
            return;
        }

        if (name.equals(TAG_WAYPOINT)) {
            // A waypoint without a position is left out
            if (mLatLng != null) {
                mWaypoint.mLatLng = mLatLng;
                mTracksFile.mWaypoints.add(mWaypoint);
            }

            mWaypoint = null;
        }
        else if (getParent(1).equals(TAG_WAYPOINT)) {
            if (name.equals(TAG_NAME)) {
                mWaypoint.mName = !text.equals("") || mNameId == null ? text : mNameId;
            }
            else if (name.equals(TAG_TYPE)) {
                // The type also serves as the symbol, which picks the waypoint icon
                mWaypoint.mType = text;
                mWaypoint.mSymbol = text;
            }
            else if (name.equals(TAG_LINK) && !text.equals("")) {
                mWaypoint.mLinks.add(text);
            }
        }
    }
}
