package com.velsarel.android.app.gpxviewer.parser;

import com.google.android.gms.maps.model.LatLng;
import com.velsarel.android.app.gpxviewer.model.Track;
import com.velsarel.android.app.gpxviewer.model.TrackPoint;
import com.velsarel.android.app.gpxviewer.model.TracksFile;
import com.velsarel.android.app.gpxviewer.parser.XMLParser.Attribute;
import com.velsarel.android.app.gpxviewer.parser.XMLParser.Node;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.Unit;
import com.velsarel.android.app.gpxviewer.util.FileSystem;
import com.velsarel.android.app.gpxviewer.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.commons.text.StringEscapeUtils;

/**
 * Reads a tracks file into a TracksFile. Each subclass reads one format (GPX, KML, LOC) from the
 * events of XMLParser.EventBased; this class keeps the stack of open elements and the text of the
 * current one, and fills the per-point data and the track statistics that Track.postProcessTrack
 * expects to be there. One instance reads one file.
 */
public abstract class TracksFileParser {

    protected TracksFile mTracksFile = null;

    /** Set by a subclass when it meets the root element of its format. */
    protected boolean mRootFound = false;

    /** Local names (no namespace prefix), lowercased, of the open elements; the last is current. */
    private final ArrayList<String> mElementStack = new ArrayList<>();
    private final StringBuilder mText = new StringBuilder();

    /**
     * Opens a tracks file chosen by its extension: .gpx/.gpz (GPX), .kml/.kmz (KML) or .loc (LOC);
     * .gpz and .kmz are read as zip archives holding one such file. Returns null when the
     * extension is not supported, the file cannot be read or it is not a file of that format.
     * The tracks come back without postprocessing (see TracksFile.postprocessTracks).
     */
    public static TracksFile parseTracksFile(String filePath) {
        String extension = FileSystem.getFileExtension(filePath);
        TracksFileParser parser;

        if (extension.equalsIgnoreCase(".gpx") || extension.equalsIgnoreCase(".gpz")) {
            parser = new TracksFileParserGPX();
        }
        else if (extension.equalsIgnoreCase(".kml") || extension.equalsIgnoreCase(".kmz")) {
            parser = new TracksFileParserKML();
        }
        else if (extension.equalsIgnoreCase(".loc")) {
            parser = new TracksFileParserLOC();
        }
        else {
            return null;
        }

        return parser.parse(filePath, FileSystem.isTracksFileZipped(filePath));
    }

    /**
     * Reads the file (the first .gpx or .kml entry when compressed). Returns null on failure.
     */
    public TracksFile parse(String filePath, boolean compressed) {
        try {
            mTracksFile = new TracksFile(filePath);

            XMLParser.EventBased parser = new XMLParser.EventBased();

            parser.setOnElementStartListener(new XMLParser.EventBased.OnElementStartListener() {
                @Override
                public void onElementStart(Node node) {
                    TracksFileParser.this.onElementStart(node);
                }
            });

            parser.setOnElementEndListener(new XMLParser.EventBased.OnElementEndListener() {
                @Override
                public void onElementEnd(Node node) {
                    TracksFileParser.this.onElementEnd(node);
                }
            });

            parser.setOnTextListener(new XMLParser.EventBased.OnTextListener() {
                @Override
                public void onText(String text) {
                    mText.append(text);
                }
            });

            if (parser.parse(new File(filePath), compressed) && mRootFound) {
                onDocumentEnd();

                for (Track track : mTracksFile.mTracks) {
                    computeTrackData(track);
                }

                return mTracksFile;
            }
        }
        catch (Exception e) {
            // Failure is reported as null
        }

        return null;
    }

    /**
     * Called for each start tag with the local name of the element, lowercased.
     */
    protected abstract void startElement(String name, Node node);

    /**
     * Called for each end tag with the local name of the element, lowercased, and its trimmed text
     * with XML entities decoded. The element is still the current one (getParent(0)).
     */
    protected abstract void endElement(String name, String text);

    /**
     * Called once after the whole file was read.
     */
    protected void onDocumentEnd() {
    }

    private void onElementStart(Node node) {
        String name = localName(node.mName);

        // The XML declaration comes as an element start without an end
        if (name.startsWith("?")) {
            return;
        }

        mElementStack.add(name);
        mText.setLength(0);

        startElement(name, node);
    }

    private void onElementEnd(Node node) {
        String name = localName(node.mName);
        int index = mElementStack.lastIndexOf(name);

        if (index == -1) {
            return;
        }

        // Elements left open inside this one are dropped
        while (mElementStack.size() > index + 1) {
            mElementStack.remove(mElementStack.size() - 1);
        }

        String text = StringEscapeUtils.unescapeXml(mText.toString().trim());
        mText.setLength(0);

        endElement(name, text);

        mElementStack.remove(mElementStack.size() - 1);
    }

    /**
     * Drops the namespace prefix and lowercases, e.g. "gpxtpx:HR" gives "hr".
     */
    private static String localName(String name) {
        return name.substring(name.indexOf(':') + 1).toLowerCase(Locale.ENGLISH);
    }

    /**
     * Returns the open element the given number of levels up: 0 is the current element, 1 its
     * parent. Returns "" above the root.
     */
    protected String getParent(int level) {
        int index = mElementStack.size() - 1 - level;
        return index >= 0 ? mElementStack.get(index) : "";
    }

    /**
     * Number of open elements, the current one included.
     */
    protected int getDepth() {
        return mElementStack.size();
    }

    protected boolean hasAncestor(String name) {
        return mElementStack.subList(0, Math.max(0, mElementStack.size() - 1)).contains(name);
    }

    /**
     * Value of the attribute with the given local name (case ignored), entities decoded, or null.
     */
    protected static String getAttribute(Node node, String name) {
        for (Attribute attribute : node.mAttributes) {
            if (localName(attribute.mName).equals(name)) {
                return StringEscapeUtils.unescapeXml(attribute.mValue);
            }
        }

        return null;
    }

    /**
     * Position from "lat" and "lon" attributes, or null when either is missing or not a number.
     */
    protected static LatLng getLatLngAttributes(Node node) {
        double lat = parseDouble(getAttribute(node, "lat"));
        double lon = parseDouble(getAttribute(node, "lon"));

        if (Double.isNaN(lat) || Double.isNaN(lon)) {
            return null;
        }

        return new LatLng(lat, lon);
    }

    /**
     * Returns NaN for null or malformed values.
     */
    protected static double parseDouble(String value) {
        if (value == null) {
            return Double.NaN;
        }

        try {
            return Double.parseDouble(value.trim());
        }
        catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    /**
     * Returns 0, which Point and TrackPoint take as "no data", for null or malformed values.
     */
    protected static float parseFloat(String value) {
        double result = parseDouble(value);
        return Double.isNaN(result) ? 0 : (float) result;
    }

    /**
     * Milliseconds of an ISO 8601 time, 0 (no time) when it cannot be parsed.
     */
    protected static long parseTime(String value) {
        if (value == null || value.equals("")) {
            return 0;
        }

        return Unit.parseDateTimeMillis(value);
    }

    /**
     * Adds a point to the track; newSegment makes it the first point of a new segment.
     */
    protected static void addTrackPoint(Track track, TrackPoint trackPoint, boolean newSegment) {
        if (newSegment || track.mSegments.isEmpty()) {
            track.mSegments.add(track.mTrackPoints.size());
        }

        track.mTrackPoints.add(trackPoint);
    }

    /**
     * Fills what the file does not hold but Track needs before postProcessTrack: the distance and
     * time from start of each point, the speed from distance and time when the file has no speeds,
     * the elevation and speed changes, the length, and the minimums, maximums and sums (averages
     * are divided later by computeTrackStatistics). Gaps between segments are not counted.
     */
    public static void computeTrackData(Track track) {
        ArrayList<TrackPoint> trackPoints = track.mTrackPoints;
        long startTime = 0;
        boolean hasSpeedData = false;

        for (TrackPoint trackPoint : trackPoints) {
            if (startTime == 0 && trackPoint.mTime != 0) {
                startTime = trackPoint.mTime;
            }

            if (trackPoint.mSpeed != 0) {
                hasSpeedData = true;
            }
        }

        float elevationChangeFlat = AppSettings.getInstance().mTrackElevationChangeFlat;
        float length = 0;
        TrackPoint lastTrackPoint = null;

        for (int i = 0; i < trackPoints.size(); i++) {
            TrackPoint trackPoint = trackPoints.get(i);

            if (trackPoint.mTime != 0 && startTime != 0) {
                trackPoint.mTimeFromStart = Unit.getSecondsDifference(startTime, trackPoint.mTime);
            }

            if (lastTrackPoint != null && !track.mSegments.contains(i)) {
                float distance = Util.distance(lastTrackPoint.mLatLng, trackPoint.mLatLng);
                float duration = 0;

                if (lastTrackPoint.mTime != 0 && trackPoint.mTime != 0) {
                    duration = Unit.getSecondsDifference(lastTrackPoint.mTime, trackPoint.mTime);
                }

                length += distance;

                if (!hasSpeedData && duration > 0) {
                    trackPoint.mSpeed = distance / duration;
                }

                // Elevation change as the slope angle in degrees, as the recorder computes it
                if (trackPoint.mElevation != 0 && lastTrackPoint.mElevation != 0) {
                    float elevationChange = trackPoint.mElevation - lastTrackPoint.mElevation;

                    if (elevationChange > 0) {
                        track.mElevationGain += elevationChange;
                    }
                    else if (elevationChange < 0) {
                        track.mElevationLoss += elevationChange;
                    }

                    if (elevationChange != 0 && distance != 0) {
                        trackPoint.mElevationChange = (float) Math.toDegrees(Math.atan(elevationChange / distance));
                    }

                    if (trackPoint.mElevationChange > elevationChangeFlat) {
                        track.mLengthElevationGain += distance;
                    }
                    else if (trackPoint.mElevationChange < -elevationChangeFlat) {
                        track.mLengthElevationLoss += distance;
                    }
                    else {
                        track.mLengthElevationFlat += distance;
                    }

                    track.mElevationChangeMin = Math.min(track.mElevationChangeMin, trackPoint.mElevationChange);
                    track.mElevationChangeMax = Math.max(track.mElevationChangeMax, trackPoint.mElevationChange);
                }
                else {
                    track.mLengthElevationFlat += distance;
                }

                if (trackPoint.mSpeed != 0 && duration > 0) {
                    trackPoint.mSpeedChange = (trackPoint.mSpeed - lastTrackPoint.mSpeed) / duration;

                    track.mSpeedChangeMin = Math.min(track.mSpeedChangeMin, trackPoint.mSpeedChange);
                    track.mSpeedChangeMax = Math.max(track.mSpeedChangeMax, trackPoint.mSpeedChange);
                }
            }

            trackPoint.mDistanceFromStart = length;

            if (trackPoint.mElevation != 0) {
                track.mElevationMin = Math.min(track.mElevationMin, trackPoint.mElevation);
                track.mElevationMax = Math.max(track.mElevationMax, trackPoint.mElevation);
            }

            if (trackPoint.mSpeed > 0) {
                track.mSpeedMin = Math.min(track.mSpeedMin, trackPoint.mSpeed);
                track.mSpeedMax = Math.max(track.mSpeedMax, trackPoint.mSpeed);
            }

            if (trackPoint.mCadence > 0) {
                track.mCadenceMin = Math.min(track.mCadenceMin, trackPoint.mCadence);
                track.mCadenceMax = Math.max(track.mCadenceMax, trackPoint.mCadence);
                track.mCadenceAvg += trackPoint.mCadence;
            }

            if (trackPoint.mHeartRate > 0) {
                track.mHeartRateMin = Math.min(track.mHeartRateMin, trackPoint.mHeartRate);
                track.mHeartRateMax = Math.max(track.mHeartRateMax, trackPoint.mHeartRate);
                track.mHeartRateAvg += trackPoint.mHeartRate;
            }

            if (trackPoint.mPower > 0) {
                track.mPowerMin = Math.min(track.mPowerMin, trackPoint.mPower);
                track.mPowerMax = Math.max(track.mPowerMax, trackPoint.mPower);
                track.mPowerAvg += trackPoint.mPower;
            }

            if (trackPoint.mTemperature != 0) {
                track.mTemperatureMin = Math.min(track.mTemperatureMin, trackPoint.mTemperature);
                track.mTemperatureMax = Math.max(track.mTemperatureMax, trackPoint.mTemperature);
                track.mTemperatureAvg += trackPoint.mTemperature;
            }

            lastTrackPoint = trackPoint;
        }

        track.mLength = length;

        if (track.hasData(Track.DATA_ELEVATION)) {
            track.mElevationDifference = track.mElevationMax - track.mElevationMin;
        }
    }
}
