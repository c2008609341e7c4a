/*
 * Checks that tracks files written by the export code open again with the same content. Before
 * each test, a GPX source with metadata, three waypoints, a route and two tracks is written to a
 * temporary folder, then parsed and postprocessed. Each test then exports it, either through the
 * background export task or through the exporter's direct call. When the task is used, the test
 * polls the main looper until the task's completion listener fires. The result is reopened with
 * the same parse-and-postprocess step and compared field by field through two shared helpers, with
 * numeric tolerances.
 */
package com.velsarel.android.app.gpxviewer.exporter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.velsarel.android.app.gpxviewer.enumeration.ExportTracksFileType;
import com.velsarel.android.app.gpxviewer.enumeration.ExporterResult;
import com.velsarel.android.app.gpxviewer.enumeration.TrackType;
import com.velsarel.android.app.gpxviewer.model.Track;
import com.velsarel.android.app.gpxviewer.model.TrackPoint;
import com.velsarel.android.app.gpxviewer.model.TracksFile;
import com.velsarel.android.app.gpxviewer.model.Waypoint;
import com.velsarel.android.app.gpxviewer.parser.TracksFileParser;
import com.velsarel.android.app.gpxviewer.worker.ExportTracksFileTask;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Writes tracks files as the export actions of the track and waypoint lists do and reads them back
 * as MainActivity opens them.
 */
@RunWith(RobolectricTestRunner.class)
public class TracksFileExporterTest {

    /**
     * The source covers as many fields as one file can hold: metadata with author, link, time and
     * keywords; a waypoint with every text field, one with only elevation and time, and one with
     * an icon extension; a route; a styled track in two segments whose points carry heart rate and
     * cadence; and a second track whose points carry neither, because trackPoint drops zero
     * values.
     */
    private static final String SOURCE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<gpx version=\"1.1\" creator=\"Test\" xmlns=\"http://www.topografix.com/GPX/1/1\""
            + " xmlns:gpxtpx=\"http://www.garmin.com/xmlschemas/TrackPointExtension/v2\""
            + " xmlns:pwr=\"http://www.garmin.com/xmlschemas/PowerExtension/v1\""
            + " xmlns:gpx_style=\"http://www.topografix.com/GPX/gpx_style/0/2\">\n"
            + "<metadata><name>Tour du Mont-Blanc</name><desc>Day 1 &amp; 2</desc>"
            + "<author><name>Jana Nováková</name><email id=\"jana\" domain=\"example.com\"/></author>"
            + "<link href=\"https://example.com/tmb\"/><time>2024-05-01T07:00:00Z</time><keywords>alps</keywords></metadata>\n"
            + "<wpt lat=\"45.9237\" lon=\"6.8694\"><ele>1035</ele><time>2024-05-01T07:30:00Z</time><name>Chamonix</name>"
            + "<cmt>Start</cmt><desc>Train station</desc><link href=\"https://example.com/chamonix\"/><sym>Flag</sym><type>Town</type></wpt>\n"
            + "<wpt lat=\"45.8326\" lon=\"6.8652\"><ele>2372.5</ele><time>2024-05-01T12:00:00Z</time><name>Refuge de Bellachat</name></wpt>\n"
            + "<wpt lat=\"45.7870\" lon=\"6.9730\"><name>Col de la Seigne</name>"
            + "<extensions><gpxviewer:icon>pass_icon</gpxviewer:icon></extensions></wpt>\n"
            + "<rte><name>Variant</name><rtept lat=\"45.90\" lon=\"6.87\"><ele>1100</ele></rtept><rtept lat=\"45.91\" lon=\"6.88\"><ele>1250</ele></rtept></rte>\n"
            + "<trk><name>Day 1</name><desc>Les Houches – Les Contamines</desc><link href=\"https://example.com/day1\"/>"
            + "<extensions><gpx_style:line><gpx_style:color>1E90FF</gpx_style:color><gpx_style:opacity>0.8</gpx_style:opacity></gpx_style:line></extensions>\n"
            + "<trkseg>\n"
            + trackPoint("45.890", "6.800", "1010", "08:00:00", 95, 80)
            + trackPoint("45.891", "6.801", "1030.5", "08:02:00", 110, 82)
            + trackPoint("45.892", "6.803", "1051", "08:04:00", 120, 84)
            + "</trkseg>\n<trkseg>\n"
            + trackPoint("45.900", "6.810", "1200", "09:00:00", 125, 0)
            + trackPoint("45.901", "6.812", "1180", "09:03:00", 118, 0)
            + "</trkseg></trk>\n"
            + "<trk><name>Day 2</name><trkseg>\n"
            + trackPoint("45.80", "6.75", "1160", "2024-05-02T08:00:00Z", 0, 0)
            + trackPoint("45.81", "6.76", "1400", "2024-05-02T09:00:00Z", 0, 0)
            + "</trkseg></trk>\n</gpx>\n";

    /**
     * The rule gives each test a fresh folder and deletes it afterwards, so the fixed file names
     * below never collide between tests.
     */
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    /**
     * A Robolectric activity, used here only as the context passed to the task and the exporter.
     */
    private Activity mActivity;
    /**
     * The parsed and postprocessed source that every test exports; one test adds a link to it
     * before exporting.
     */
    private TracksFile mSource;

    @Before
    public void openSource() throws Exception {
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        File file = mFolder.newFile("tmb.gpx");
        Files.write(file.toPath(), SOURCE.getBytes(StandardCharsets.UTF_8));
        // The source is opened the same way as each exported file, so derived values such as
        // length and elevation gain are computed by the same code on both sides of every
        // comparison.
        mSource = open(file);
    }

    @Test
    public void exportTaskWritesTheChosenTracksAndWaypoints() throws Exception {
        String path = new File(mFolder.newFolder("export"), "day2.gpx").getAbsolutePath();
        // Indexes refer to the postprocessed lists. Track 0 is the route and 2 is the second
        // track; waypoint 1 is the second waypoint.
        HashSet<Integer> tracks = new HashSet<>(Set.of(2));
        HashSet<Integer> waypoints = new HashSet<>(Set.of(1));

        // A one-element array lets the listener lambda set the flag, since a captured local
        // variable must be effectively final.
        final boolean[] completed = {false};
        new ExportTracksFileTask(mActivity, mSource, path, ExportTracksFileType.GPX, tracks, waypoints, true, true, null,
                (tracksFile, filePath, exportTracksIdxs) -> completed[0] = true, null).execute();
        // Waits at most 400 × 25 ms, about 10 s. Idling the main looper on each pass runs whatever
        // the task has posted to it, and the loop stops as soon as the flag is set.
        for (int i = 0; i < 400 && !completed[0]; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }

        // Fails if the wait ran out before the listener was called; only after that is the written
        // file opened.
        assertTrue(completed[0]);
        TracksFile exported = open(new File(path));
        // Only the chosen track and waypoint are written, so each list holds exactly one entry.
        assertEquals(1, exported.mTracks.size());
        assertEquals("Day 2", exported.mTracks.get(0).mName);
        assertEquals(1, exported.mWaypoints.size());
        assertEquals("Refuge de Bellachat", exported.mWaypoints.get(0).mName);
    }

    @Test
    public void exportTaskCopiesWaypointLinkFilesNamedAfterTheExport() throws Exception {
        // A three-byte file is added as a link of the second waypoint, which gives the export a
        // local file to copy.
        File photo = mFolder.newFile("bellachat.jpg");
        Files.write(photo.toPath(), new byte[] {1, 2, 3});
        mSource.mWaypoints.get(1).mLinks.add(photo.getAbsolutePath());
        File dir = mFolder.newFolder("export");
        // The file name has extra dots, so the test shows that only the final extension is dropped
        // when the copies are named.
        String path = new File(dir, "tmb.day.2.gpx").getAbsolutePath();

        final boolean[] completed = {false};
        new ExportTracksFileTask(mActivity, mSource, path, ExportTracksFileType.GPX, new HashSet<>(Set.of(2)), new HashSet<>(Set.of(1)),
                true, true, null, (tracksFile, filePath, exportTracksIdxs) -> completed[0] = true, null).execute();
        for (int i = 0; i < 400 && !completed[0]; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertTrue(completed[0]);
        // The exported link is a relative name: it starts with the export's base name, and the
        // file it names exists in the export folder.
        String link = open(new File(path)).mWaypoints.get(0).mLinks.get(0);
        assertTrue(link, link.startsWith("tmb.day.2_waypoint_"));
        assertTrue(link, new File(dir, link).exists());
    }

    @Test
    public void gpxAndGpzReadBackEqual() throws Exception {
        // Both types go through the same checks, and each exported file is found again through
        // addExtension.
        for (ExportTracksFileType type : new ExportTracksFileType[] {ExportTracksFileType.GPX, ExportTracksFileType.GPZ}) {
            TracksFile exported = export(type);

            assertEquals(mSource.mName, exported.mName);
            assertEquals(mSource.mDesc, exported.mDesc);
            assertEquals(mSource.mAuthorName, exported.mAuthorName);
            // The source gives the email as separate id and domain attributes. The export is
            // expected to hold them joined with an at sign, so a fixed value is compared here
            // rather than the source field.
            assertEquals("jana@example.com", exported.mAuthorEmail);
            assertEquals(mSource.mLinks, exported.mLinks);
            assertEquals(mSource.mTime, exported.mTime);
            assertEquals(mSource.mKeywords, exported.mKeywords);

            assertEquals(mSource.mWaypoints.size(), exported.mWaypoints.size());
            for (int i = 0; i < mSource.mWaypoints.size(); i++) {
                Waypoint source = mSource.mWaypoints.get(i);
                Waypoint waypoint = exported.mWaypoints.get(i);
                assertSameWaypoint(source, waypoint);
                // Symbol and type are checked for GPX and GPZ but not in the KML test.
                assertEquals(source.mSymbol, waypoint.mSymbol);
                assertEquals(source.mType, waypoint.mType);
            }

            assertEquals(mSource.mTracks.size(), exported.mTracks.size());
            for (int i = 0; i < mSource.mTracks.size(); i++) {
                assertSameTrack(mSource.mTracks.get(i), exported.mTracks.get(i));
                // Track types must match, so the route stays a route in GPX and GPZ.
                assertEquals(mSource.mTracks.get(i).mTrackType, exported.mTracks.get(i).mTrackType);
            }
        }
    }

    @Test
    public void kmlAndKmzReadBackWithTheSameTracksAndWaypoints() throws Exception {
        for (ExportTracksFileType type : new ExportTracksFileType[] {ExportTracksFileType.KML, ExportTracksFileType.KMZ}) {
            TracksFile exported = export(type);

            // Of the metadata, only name, description and links are expected to survive KML and
            // KMZ.
            assertEquals(mSource.mName, exported.mName);
            assertEquals(mSource.mDesc, exported.mDesc);
            assertEquals(mSource.mLinks, exported.mLinks);

            assertEquals(mSource.mWaypoints.size(), exported.mWaypoints.size());
            for (int i = 0; i < mSource.mWaypoints.size(); i++) {
                assertSameWaypoint(mSource.mWaypoints.get(i), exported.mWaypoints.get(i));
            }

            // KML has no routes: the route comes back as a track
            assertEquals(mSource.mTracks.size(), exported.mTracks.size());
            // The first exported track is the source's route, Variant.
            assertEquals(TrackType.TRACK, exported.mTracks.get(0).mTrackType);
            for (int i = 0; i < mSource.mTracks.size(); i++) {
                assertSameTrack(mSource.mTracks.get(i), exported.mTracks.get(i));
            }
        }
    }

    /**
     * Exports the whole source with the exporter's direct call and expects SUCCESS. The path has
     * no extension; addExtension gives the name of the file actually written for the type.
     */
    private TracksFile export(ExportTracksFileType type) throws Exception {
        String path = new File(mFolder.getRoot(), "export" + File.separator + "tmb").getAbsolutePath();
        ExporterResult result = new TracksFileExporterMultiple(mActivity).exportTracksFile(mSource, path, null, null, type,
                null, null, true);

        assertEquals(ExporterResult.SUCCESS, result);
        return open(new File(TracksFileExporterMultiple.addExtension(path, type)));
    }

    /**
     * Parses, then postprocesses. assertNotNull makes a file the parser cannot read fail the test
     * at this point rather than as a null pointer later.
     */
    private static TracksFile open(File file) {
        TracksFile tracksFile = TracksFileParser.parseTracksFile(file.getAbsolutePath());
        assertNotNull(tracksFile);
        tracksFile.postprocessTracks(true);
        return tracksFile;
    }

    /**
     * Coordinates must agree within 1e-9 degrees and elevation within 1e-3. Times and all text,
     * link and icon fields must be equal.
     */
    private static void assertSameWaypoint(Waypoint expected, Waypoint actual) {
        assertEquals(expected.mName, actual.mName);
        assertEquals(expected.mCmt, actual.mCmt);
        assertEquals(expected.mDesc, actual.mDesc);
        assertEquals(expected.mLinks, actual.mLinks);
        assertEquals(expected.mCustomIcon, actual.mCustomIcon);
        assertEquals(expected.mIcon, actual.mIcon);
        assertEquals(expected.mLatLng.latitude, actual.mLatLng.latitude, 1e-9);
        assertEquals(expected.mLatLng.longitude, actual.mLatLng.longitude, 1e-9);
        assertEquals(expected.mElevation, actual.mElevation, 1e-3f);
        assertEquals(expected.mTime, actual.mTime);
    }

    /**
     * The segment start lists must be equal, so segment boundaries survive the export. Length,
     * duration and elevation totals are recomputed by postprocessing the read file and must agree
     * within 0.01.
     */
    private static void assertSameTrack(Track expected, Track actual) {
        assertEquals(expected.mName, actual.mName);
        assertEquals(expected.mDesc, actual.mDesc);
        assertEquals(expected.mLinks, actual.mLinks);
        assertEquals(expected.mCustomColor, actual.mCustomColor);
        assertEquals(expected.mColor, actual.mColor);
        assertEquals(expected.mSegments, actual.mSegments);
        assertEquals(expected.mTrackPoints.size(), actual.mTrackPoints.size());

        // Each point's heart rate, cadence and speed are compared too, so the point extensions are
        // expected to be written back.
        for (int i = 0; i < expected.mTrackPoints.size(); i++) {
            TrackPoint expectedPoint = expected.mTrackPoints.get(i);
            TrackPoint point = actual.mTrackPoints.get(i);
            assertEquals(expectedPoint.mLatLng.latitude, point.mLatLng.latitude, 1e-9);
            assertEquals(expectedPoint.mLatLng.longitude, point.mLatLng.longitude, 1e-9);
            assertEquals(expectedPoint.mElevation, point.mElevation, 1e-3f);
            assertEquals(expectedPoint.mTime, point.mTime);
            assertEquals(expectedPoint.mHeartRate, point.mHeartRate, 1e-3f);
            assertEquals(expectedPoint.mCadence, point.mCadence, 1e-3f);
            assertEquals(expectedPoint.mSpeed, point.mSpeed, 1e-3f);
        }

        assertEquals(expected.mLength, actual.mLength, 0.01f);
        assertEquals(expected.mDuration, actual.mDuration, 0.01f);
        assertEquals(expected.mElevationGain, actual.mElevationGain, 0.01f);
        assertEquals(expected.mElevationLoss, actual.mElevationLoss, 0.01f);
    }

    /**
     * Builds one track point. A time without a T is a time of day and gets a fixed date plus the
     * UTC marker; a full timestamp is used as given. A heart rate or cadence of 0 leaves its
     * element out, and with both out no extensions element is written at all.
     */
    private static String trackPoint(String latitude, String longitude, String elevation, String time, int heartRate, int cadence) {
        String extensions = heartRate > 0 ? "<gpxtpx:hr>" + heartRate + "</gpxtpx:hr>" : "";
        extensions += cadence > 0 ? "<gpxtpx:cad>" + cadence + "</gpxtpx:cad>" : "";

        return "<trkpt lat=\"" + latitude + "\" lon=\"" + longitude + "\"><ele>" + elevation + "</ele>"
                + "<time>" + (time.contains("T") ? time : "2024-05-01T" + time + "Z") + "</time>"
                + (extensions.isEmpty() ? "" : "<extensions><gpxtpx:TrackPointExtension>" + extensions
                + "</gpxtpx:TrackPointExtension></extensions>")
                + "</trkpt>\n";
    }
}
