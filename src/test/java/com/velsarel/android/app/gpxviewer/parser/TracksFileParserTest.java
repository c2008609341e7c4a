/*
 * Checks what the parser makes of GPX, KML and LOC files, and of files it cannot read. Each test
 * writes text in a chosen charset to a temporary file and opens it through open, which parses and
 * postprocesses it. The tests then check waypoints, tracks, and the statistics computed in
 * postprocessing. Expected lengths come from the platform's distance calculation between the same
 * coordinates, and times are compared as epoch milliseconds. The GPX and KML tests describe the
 * same walk, so most expected values are shared between them.
 */
package com.velsarel.android.app.gpxviewer.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.location.Location;

import com.velsarel.android.app.gpxviewer.enumeration.TrackFileType;
import com.velsarel.android.app.gpxviewer.enumeration.TrackType;
import com.velsarel.android.app.gpxviewer.model.Track;
import com.velsarel.android.app.gpxviewer.model.TracksFile;
import com.velsarel.android.app.gpxviewer.model.Waypoint;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.List;

/**
 * Opens track files as MainActivity does: TracksFileParser.parseTracksFile, then
 * postprocessTracks(true) on the result.
 */
@RunWith(RobolectricTestRunner.class)
public class TracksFileParserTest {

    /**
     * Three waypoints, a two-point route, a track in two segments, and a second track whose name
     * holds an escaped ampersand.
     */
    private static final String GPX = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<gpx version=\"1.1\" creator=\"Test\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n"
            + "<metadata><name>Ridge walk</name></metadata>\n"
            + "<wpt lat=\"48.1\" lon=\"17.1\"><ele>150.5</ele><time>2024-05-01T08:00:00Z</time><name>Spring</name></wpt>\n"
            + "<wpt lat=\"48.101\" lon=\"17.1\"><ele>160</ele><time>2024-05-01T08:05:00Z</time><name>Hut</name></wpt>\n"
            + "<wpt lat=\"48.102\" lon=\"17.1\"><ele>170</ele><time>2024-05-01T08:10:00Z</time><name>Summit</name></wpt>\n"
            + "<rte><name>Plan</name><rtept lat=\"48.2\" lon=\"17.2\"/><rtept lat=\"48.201\" lon=\"17.2\"/></rte>\n"
            + "<trk><name>Morning</name>\n"
            + "<trkseg>\n"
            + "<trkpt lat=\"48.100\" lon=\"17.1\"><ele>100</ele><time>2024-05-01T08:00:00Z</time></trkpt>\n"
            + "<trkpt lat=\"48.101\" lon=\"17.1\"><ele>110</ele><time>2024-05-01T08:01:00Z</time></trkpt>\n"
            + "<trkpt lat=\"48.102\" lon=\"17.1\"><ele>105</ele><time>2024-05-01T08:02:00Z</time></trkpt>\n"
            + "</trkseg>\n"
            + "<trkseg>\n"
            + "<trkpt lat=\"48.110\" lon=\"17.1\"><ele>105</ele><time>2024-05-01T08:10:00Z</time></trkpt>\n"
            + "<trkpt lat=\"48.111\" lon=\"17.1\"><ele>125</ele><time>2024-05-01T08:11:00Z</time></trkpt>\n"
            + "</trkseg>\n"
            + "</trk>\n"
            + "<trk><name>Evening &amp; night</name><trkseg>\n"
            + "<trkpt lat=\"48.3\" lon=\"17.3\"><ele>300</ele><time>2024-05-01T18:00:00Z</time></trkpt>\n"
            + "<trkpt lat=\"48.301\" lon=\"17.3\"><ele>290</ele><time>2024-05-01T18:01:00Z</time></trkpt>\n"
            + "</trkseg></trk>\n"
            + "</gpx>\n";

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @Test
    public void gpxGivesTracksRouteAndWaypointsWithTheirStatistics() throws Exception {
        TracksFile tracksFile = open("ridge.gpx", GPX, StandardCharsets.UTF_8);

        assertEquals(TrackFileType.GPX, tracksFile.mFileType);
        assertEquals("Ridge walk", tracksFile.mName);

        assertEquals(3, tracksFile.mWaypoints.size());
        Waypoint spring = tracksFile.mWaypoints.get(0);
        assertEquals("Spring", spring.mName);
        assertEquals(48.1, spring.mLatLng.latitude, 1e-9);
        assertEquals(17.1, spring.mLatLng.longitude, 1e-9);
        assertEquals(150.5f, spring.mElevation, 1e-4f);
        // Times read from the file become epoch milliseconds.
        assertEquals(millis("2024-05-01T08:00:00Z"), spring.mTime);
        assertEquals("Summit", tracksFile.mWaypoints.get(2).mName);
        assertEquals(millis("2024-05-01T08:10:00Z"), tracksFile.mWaypoints.get(2).mTime);

        assertEquals(3, tracksFile.mTracks.size());
        // The route comes out at index 0, ahead of the two tracks, and keeps the ROUTE type. Its
        // length is the single step between its two points.
        Track route = tracksFile.mTracks.get(0);
        assertEquals("Plan", route.mName);
        assertEquals(TrackType.ROUTE, route.mTrackType);
        assertEquals(2, route.mTrackPoints.size());
        assertEquals(distance(48.2, 17.2, 48.201, 17.2), route.mLength, 0.01f);

        // Two segments: the gap between them counts neither in length nor in elevation gain
        Track morning = tracksFile.mTracks.get(1);
        assertEquals("Morning", morning.mName);
        assertEquals(TrackType.TRACK, morning.mTrackType);
        // Segment starts are point indexes: the second segment begins at point 3 of the merged
        // list of 5.
        assertEquals(List.of(0, 3), morning.mSegments);
        assertEquals(5, morning.mTrackPoints.size());
        assertEquals(48.110, morning.mTrackPoints.get(3).mLatLng.latitude, 1e-9);
        // The jump from 48.102 to 48.110 between segments is left out of the length.
        float length = distance(48.100, 17.1, 48.101, 17.1) + distance(48.101, 17.1, 48.102, 17.1)
                + distance(48.110, 17.1, 48.111, 17.1);
        assertEquals(length, morning.mLength, 0.01f);
        // 100 to 110 (+10) and 105 to 125 (+20) give 30, and 110 to 105 gives -5. The segment jump
        // from 105 to 105 adds no climb.
        assertEquals(30f, morning.mElevationGain, 1e-4f);
        assertEquals(-5f, morning.mElevationLoss, 1e-4f);
        // Minimum and maximum are taken over the points of both segments.
        assertEquals(100f, morning.mElevationMin, 1e-4f);
        assertEquals(125f, morning.mElevationMax, 1e-4f);
        // Duration spans the gap between segments: 08:00 to 08:11 = 660 s.
        assertEquals(660f, morning.mDuration, 0.01f);
        assertEquals(millis("2024-05-01T08:00:00Z"), morning.mStartTimeMillis);

        Track evening = tracksFile.mTracks.get(2);
        // The escaped ampersand reads back as a plain one.
        assertEquals("Evening & night", evening.mName);
        assertEquals(60f, evening.mDuration, 0.01f);
        assertEquals(0f, evening.mElevationGain, 1e-4f);
        // 300 to 290 is a drop of 10, so gain stays 0.
        assertEquals(-10f, evening.mElevationLoss, 1e-4f);
    }

    @Test
    public void kmlGivesPlacemarksAsWaypointsAndTracks() throws Exception {
        // KML gives coordinates as longitude, latitude, elevation: comma-separated inside
        // coordinates and space-separated inside gx:coord. A gx:Track lists its when times before
        // its coordinates, and they are matched by position.
        TracksFile tracksFile = open("ridge.kml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<kml xmlns=\"http://www.opengis.net/kml/2.2\" xmlns:gx=\"http://www.google.com/kml/ext/2.2\">\n"
                + "<Document><name>Ridge walk</name>\n"
                + "<Placemark><name>Spring</name><Point><coordinates>17.1,48.1,150.5</coordinates></Point></Placemark>\n"
                + "<Placemark><name>Hut</name><TimeStamp><when>2024-05-01T08:05:00Z</when></TimeStamp>"
                + "<Point><coordinates>17.1,48.101,160</coordinates></Point></Placemark>\n"
                + "<Placemark><name>Summit</name><Point><coordinates>17.1,48.102,170</coordinates></Point></Placemark>\n"
                + "<Placemark><name>Plan</name><LineString><coordinates>\n"
                + "17.2,48.2,200 17.2,48.201,210\n"
                + "</coordinates></LineString></Placemark>\n"
                + "<Placemark><name>Morning</name><gx:MultiTrack>\n"
                + "<gx:Track><when>2024-05-01T08:00:00Z</when><when>2024-05-01T08:01:00Z</when><when>2024-05-01T08:02:00Z</when>\n"
                + "<gx:coord>17.1 48.100 100</gx:coord><gx:coord>17.1 48.101 110</gx:coord><gx:coord>17.1 48.102 105</gx:coord></gx:Track>\n"
                + "<gx:Track><when>2024-05-01T08:10:00Z</when><when>2024-05-01T08:11:00Z</when>\n"
                + "<gx:coord>17.1 48.110 105</gx:coord><gx:coord>17.1 48.111 125</gx:coord></gx:Track>\n"
                + "</gx:MultiTrack></Placemark>\n"
                + "</Document></kml>\n", StandardCharsets.UTF_8);

        assertEquals(TrackFileType.KML, tracksFile.mFileType);
        assertEquals("Ridge walk", tracksFile.mName);

        assertEquals(3, tracksFile.mWaypoints.size());
        Waypoint hut = tracksFile.mWaypoints.get(1);
        assertEquals("Hut", hut.mName);
        assertEquals(48.101, hut.mLatLng.latitude, 1e-9);
        assertEquals(17.1, hut.mLatLng.longitude, 1e-9);
        assertEquals(160f, hut.mElevation, 1e-4f);
        // Only the Hut placemark has a TimeStamp, so only its time is checked.
        assertEquals(millis("2024-05-01T08:05:00Z"), hut.mTime);

        // Both line placemarks become tracks. Plan, the LineString, climbs from 200 to 210 for a
        // gain of 10.
        assertEquals(2, tracksFile.mTracks.size());
        Track plan = tracksFile.mTracks.get(0);
        assertEquals("Plan", plan.mName);
        assertEquals(distance(48.2, 17.2, 48.201, 17.2), plan.mLength, 0.01f);
        assertEquals(10f, plan.mElevationGain, 1e-4f);

        Track morning = tracksFile.mTracks.get(1);
        assertEquals("Morning", morning.mName);
        // Each gx:Track in the MultiTrack becomes one segment, so the second segment starts at
        // point 3, as in the GPX file.
        assertEquals(List.of(0, 3), morning.mSegments);
        assertEquals(distance(48.100, 17.1, 48.101, 17.1) + distance(48.101, 17.1, 48.102, 17.1)
                + distance(48.110, 17.1, 48.111, 17.1), morning.mLength, 0.01f);
        assertEquals(30f, morning.mElevationGain, 1e-4f);
        assertEquals(660f, morning.mDuration, 0.01f);
    }

    @Test
    public void locGivesGeocachesAsWaypoints() throws Exception {
        // Three waypoints: one with a CDATA name, a type and a link; one with an empty name; and
        // one without a coord element.
        TracksFile tracksFile = open("caches.loc", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<loc version=\"1.0\" src=\"Groundspeak\">\n"
                + "<waypoint><name id=\"GC1A2B3\"><![CDATA[Old mill]]></name><coord lat=\"48.15\" lon=\"17.05\"/>"
                + "<type>Geocache</type><link text=\"Details\">https://example.com/GC1A2B3</link></waypoint>\n"
                + "<waypoint><name id=\"GC4D5E6\"></name><coord lat=\"48.16\" lon=\"17.06\"/><type>Geocache</type></waypoint>\n"
                + "<waypoint><name id=\"GC7F8G9\">No position</name></waypoint>\n"
                + "</loc>\n", StandardCharsets.UTF_8);

        assertEquals(TrackFileType.LOC, tracksFile.mFileType);
        // The loc element's src attribute is read as the creator.
        assertEquals("Groundspeak", tracksFile.mCreator);
        assertEquals(0, tracksFile.mTracks.size());
        // The waypoint without a coord element is left out, so two remain.
        assertEquals(2, tracksFile.mWaypoints.size());

        Waypoint mill = tracksFile.mWaypoints.get(0);
        assertEquals("Old mill", mill.mName);
        assertEquals(48.15, mill.mLatLng.latitude, 1e-9);
        assertEquals(17.05, mill.mLatLng.longitude, 1e-9);
        assertEquals("Geocache", mill.mType);
        // The text inside the link element becomes the link; its text attribute does not.
        assertEquals(List.of("https://example.com/GC1A2B3"), mill.mLinks);
        // Without a name text, the cache id names the waypoint
        assertEquals("GC4D5E6", tracksFile.mWaypoints.get(1).mName);
    }

    @Test
    public void encodingDeclaredInTheFileIsUsed() throws Exception {
        // Central European letters, which the charset detector alone takes for Windows-1252
        TracksFile tracksFile = open("tatry.gpx", "<?xml version=\"1.0\" encoding=\"ISO-8859-2\"?>\n"
                + "<gpx version=\"1.1\" creator=\"Test\">\n"
                + "<wpt lat=\"49.12\" lon=\"20.06\"><name>Štrbské Pleso</name><desc>Chata pod Rysmi, Łódź</desc></wpt>\n"
                + "</gpx>\n", Charset.forName("ISO-8859-2"));

        // Š, é, Ł and ź only read correctly if the bytes are decoded with the charset that the XML
        // declaration names.
        assertEquals("Štrbské Pleso", tracksFile.mWaypoints.get(0).mName);
        assertEquals("Chata pod Rysmi, Łódź", tracksFile.mWaypoints.get(0).mDesc);
    }

    @Test
    public void unreadableFilesGiveNull() throws Exception {
        // Five cases, each expected to give null rather than throw: text that is not XML, XML with
        // an html root, GPX text under a .gpz name that is not a zip, a file whose extension is
        // not a tracks file type, and a path that does not exist.
        File notXml = mFolder.newFile("notes.gpx");
        Files.write(notXml.toPath(), "Not a track file".getBytes(StandardCharsets.UTF_8));
        File otherRoot = mFolder.newFile("page.kml");
        Files.write(otherRoot.toPath(), "<html><body><p>Not found</p></body></html>".getBytes(StandardCharsets.UTF_8));
        File notZip = mFolder.newFile("ridge.gpz");
        Files.write(notZip.toPath(), GPX.getBytes(StandardCharsets.UTF_8));
        File otherType = mFolder.newFile("ridge.txt");
        Files.write(otherType.toPath(), GPX.getBytes(StandardCharsets.UTF_8));

        // These calls bypass open, whose assertNotNull would fail on the expected null.
        assertNull(TracksFileParser.parseTracksFile(notXml.getAbsolutePath()));
        assertNull(TracksFileParser.parseTracksFile(otherRoot.getAbsolutePath()));
        assertNull(TracksFileParser.parseTracksFile(notZip.getAbsolutePath()));
        assertNull(TracksFileParser.parseTracksFile(otherType.getAbsolutePath()));
        assertNull(TracksFileParser.parseTracksFile(new File(mFolder.getRoot(), "missing.gpx").getAbsolutePath()));
    }

    /**
     * Writes content in the given charset under name. Each name can be used once per test, because
     * newFile throws if the file already exists.
     */
    private TracksFile open(String name, String content, Charset charset) throws Exception {
        File file = mFolder.newFile(name);
        Files.write(file.toPath(), content.getBytes(charset));

        TracksFile tracksFile = TracksFileParser.parseTracksFile(file.getAbsolutePath());
        assertNotNull(tracksFile);
        tracksFile.postprocessTracks(true);

        return tracksFile;
    }

    /**
     * Converts an ISO-8601 instant to epoch milliseconds, the form in which parsed times are
     * compared.
     */
    private static long millis(String time) {
        return Instant.parse(time).toEpochMilli();
    }

    /**
     * The platform's distance between two points, used as the expected value for lengths that are
     * compared within 0.01.
     */
    private static float distance(double fromLatitude, double fromLongitude, double toLatitude, double toLongitude) {
        float[] results = new float[1];
        Location.distanceBetween(fromLatitude, fromLongitude, toLatitude, toLongitude, results);
        return results[0];
    }
}
