/*
 * Checks Track's derived data after a track is parsed from GPX text and postprocessed: length,
 * duration, speed, elevation totals, data ranges and averages, bounds, smoothing and the elevation
 * graph. Other tests split a track at a point index, or reverse it through the background task,
 * and then check points, segments and recomputed statistics. readTrack wraps trk content in a GPX
 * file and opens it. point places every point at one longitude, so expected lengths come from
 * distance along a meridian.
 */
package com.velsarel.android.app.gpxviewer.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Looper;

import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.parser.TracksFileParser;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.worker.ReverseDirectionTrackTask;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.List;

/**
 * Track's rules behind the track screen: the statistics of a track read from points and
 * postprocessed as MainActivity does, splitting it in two, and reversing it as the track screen's
 * "reverse direction" action does.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackTest {

    /**
     * Each test gets its own folder, so readTrack's fixed file name never clashes between tests.
     */
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @Test
    public void postprocessingGivesTheStatisticsOfTheTrack() throws Exception {
        // The third point has no time
        Track track = readTrack("<trkseg>"
                + point(48.100, 100, "08:00:00", "<extensions><gpxtpx:TrackPointExtension><gpxtpx:hr>100</gpxtpx:hr><gpxtpx:atemp>-4</gpxtpx:atemp></gpxtpx:TrackPointExtension></extensions>")
                + point(48.101, 120, "08:01:00", "<extensions><gpxtpx:TrackPointExtension><gpxtpx:hr>120</gpxtpx:hr><gpxtpx:atemp>-2</gpxtpx:atemp></gpxtpx:TrackPointExtension></extensions>")
                + point(48.102, 110, null, "<extensions><gpxtpx:TrackPointExtension><gpxtpx:hr>140</gpxtpx:hr><gpxtpx:atemp>-2</gpxtpx:atemp></gpxtpx:TrackPointExtension></extensions>")
                + point(48.103, 90, "08:03:00", "<extensions><gpxtpx:TrackPointExtension><gpxtpx:hr>120</gpxtpx:hr><gpxtpx:atemp>-4</gpxtpx:atemp></gpxtpx:TrackPointExtension></extensions>")
                + "</trkseg>");

        // The points are at elevations 100, 120, 110 and 90, in equal steps of 0.001 degrees
        // latitude.
        float length = distance(48.100, 48.101) + distance(48.101, 48.102) + distance(48.102, 48.103);
        assertEquals(length, track.mLength, 0.01f);
        // Duration runs from the first to the last timed point: 08:00 to 08:03 = 180 s. The third
        // point has no time and is expected to get 120 s, halfway between its neighbours' 60 and
        // 180 s.
        assertEquals(180f, track.mDuration, 0.01f);
        assertEquals(120f, track.mTrackPoints.get(2).mTimeFromStart, 0.01f);
        assertEquals(length / 180f, track.mSpeedAvg, 0.001f);
        // Gain is the single climb from 100 to 120 = 20. Loss is 120 to 110 to 90 = -30, kept as a
        // negative number.
        assertEquals(20f, track.getElevationGain(), 1e-4f);
        assertEquals(-30f, track.getElevationLoss(), 1e-4f);
        assertEquals(90f, track.getDataMin(Track.DATA_ELEVATION), 1e-4f);
        assertEquals(120f, track.getDataMax(Track.DATA_ELEVATION), 1e-4f);
        // Heart rates 100, 120, 140 and 120 give a minimum of 100, a maximum of 140 and an average
        // of 480 / 4 = 120.
        assertEquals(100f, track.getDataMin(Track.DATA_HEART_RATE), 1e-4f);
        assertEquals(140f, track.getDataMax(Track.DATA_HEART_RATE), 1e-4f);
        assertEquals(120f, track.getDataAvg(Track.DATA_HEART_RATE), 1e-4f);
        assertTrue(track.hasData(Track.DATA_HEART_RATE));
        assertFalse(track.hasData(Track.DATA_CADENCE));
        // Below-zero temperatures average too
        assertEquals(-3f, track.getDataAvg(Track.DATA_TEMPERATURE), 1e-4f);
        // Every point has the same longitude, so only the latitudes of the bounds are checked.
        assertEquals(48.100, track.mSouthwest.latitude, 1e-9);
        assertEquals(48.103, track.mNortheast.latitude, 1e-9);
    }

    @Test
    public void splitGivesTwoTracksWithTheirOwnPointsSegmentsAndMetadata() throws Exception {
        // Segments start at points 0 and 3
        Track track = readTrack("<name>Ridge</name><link href=\"https://example.com/ridge\"/>"
                + "<extensions><gpx_style:line><gpx_style:color>FF0000</gpx_style:color></gpx_style:line></extensions>"
                + "<trkseg>" + point(48.100, 100, "08:00:00", "") + point(48.101, 110, "08:01:00", "")
                + point(48.102, 120, "08:02:00", "") + "</trkseg><trkseg>"
                + point(48.110, 130, "08:10:00", "") + point(48.111, 140, "08:11:00", "")
                + point(48.112, 150, "08:12:00", "") + point(48.113, 160, "08:14:00", "") + "</trkseg>");
        float length = track.mLength;

        // Index 5 becomes the first point of the new track: points 0 to 4 stay, and points 5 and 6
        // move.
        Track second = track.splitTrackIntoTwo(5);

        assertEquals(5, track.mTrackPoints.size());
        // The split falls inside the second segment. The first track keeps both segment starts,
        // and the second track starts one new segment at 0.
        assertEquals(List.of(0, 3), track.mSegments);
        assertEquals(2, second.mTrackPoints.size());
        assertEquals(List.of(0), second.mSegments);
        assertEquals(48.112, second.mTrackPoints.get(0).mLatLng.latitude, 1e-9);

        // Neither track counts the jump between segments (48.102 to 48.110) or the step across the
        // split (48.111 to 48.112).
        assertEquals(distance(48.100, 48.101) + distance(48.101, 48.102) + distance(48.110, 48.111), track.mLength, 0.01f);
        assertEquals(distance(48.112, 48.113), second.mLength, 0.01f);
        assertEquals(length, track.mLength + distance(48.111, 48.112) + second.mLength, 0.01f);
        // Distance from start is recomputed for the new track, so its first point is at 0.
        assertEquals(0f, second.mTrackPoints.get(0).mDistanceFromStart, 1e-4f);
        // Duration still spans the segment gap, 08:00 to 08:11 = 660 s; the second track runs
        // 08:12 to 08:14 = 120 s.
        assertEquals(660f, track.mDuration, 0.01f);
        assertEquals(120f, second.mDuration, 0.01f);

        // Name, colour and links are copied to the second track. FF0000 from the style extension
        // reads back with full alpha.
        assertEquals("Ridge", second.mName);
        assertTrue(second.mCustomColor);
        assertEquals(0xFFFF0000, second.mColor);
        assertEquals(List.of("https://example.com/ridge"), track.mLinks);
        assertEquals(List.of("https://example.com/ridge"), second.mLinks);
        // The two tracks must not share one point list, or changing one would change the other.
        assertNotSame(track.mTrackPoints, second.mTrackPoints);
    }

    @Test
    public void reverseDirectionTurnsPointsSegmentsAndElevationAround() throws Exception {
        // Segments start at points 0 and 3
        Track track = readTrack("<trkseg>" + point(48.100, 100, "08:00:00", "") + point(48.101, 110, "08:01:00", "")
                + point(48.102, 105, "08:02:00", "") + "</trkseg><trkseg>"
                + point(48.110, 105, "08:10:00", "") + point(48.111, 125, "08:11:00", "") + "</trkseg>");
        // Before reversing, the climbs 100 to 110 and 105 to 125 give a gain of 30, and the drop
        // from 110 to 105 gives -5. The equal 105 on both sides of the segment jump adds nothing.
        assertEquals(30f, track.mElevationGain, 1e-4f);
        assertEquals(-5f, track.mElevationLoss, 1e-4f);

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final boolean[] completed = {false};
        // The listener is set before execute so it is in place when the task finishes. The loop
        // below waits up to 400 × 25 ms while idling the main looper.
        ReverseDirectionTrackTask task = new ReverseDirectionTrackTask(activity, track);
        task.setOnCompleteListener(() -> completed[0] = true);
        task.execute();
        for (int i = 0; i < 400 && !completed[0]; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertTrue(completed[0]);
        assertEquals(5, track.mTrackPoints.size());
        assertEquals(48.111, track.mTrackPoints.get(0).mLatLng.latitude, 1e-9);
        assertEquals(48.100, track.mTrackPoints.get(4).mLatLng.latitude, 1e-9);
        assertEquals(125f, track.mTrackPoints.get(0).mElevation, 1e-4f);
        // The old second segment (points 3 and 4) comes first, the old first one from point 2 on
        assertEquals(List.of(0, 2), track.mSegments);
        // The reversed elevations are 125, 105 | 105, 110, 100. Gain is 105 to 110 = 5, and loss
        // is 125 to 105 plus 110 to 100 = -30.
        assertEquals(5f, track.mElevationGain, 1e-4f);
        assertEquals(-30f, track.mElevationLoss, 1e-4f);
        assertEquals(0f, track.mTrackPoints.get(0).mDistanceFromStart, 1e-4f);
        assertEquals(track.mLength, track.mTrackPoints.get(4).mDistanceFromStart, 1e-4f);
        // The reversed track is expected to carry no time data and to be marked as modified.
        assertFalse(track.hasTimeData());
        assertTrue(track.mDataModified);
    }

    @Test
    public void smoothingSpreadsASpikeEvenlyToBothSides() throws Exception {
        // The smoothing setting is a bit mask with one bit per data type. It is set before
        // readTrack because the postprocessing inside readTrack applies it.
        AppSettings.getInstance().mSmoothTrackData = 1 << Track.DATA_HEART_RATE;
        // Nine points 11 m apart, with one beat of 160 in the middle
        StringBuilder points = new StringBuilder();
        // i stays below 10, so appending it to "08:0" still gives a two-digit minute.
        for (int i = 0; i < 9; i++) {
            points.append(point(48.100 + i * 0.0001, 100, "08:0" + i + ":00", "<extensions><gpxtpx:TrackPointExtension><gpxtpx:hr>"
                    + (i == 4 ? 160 : 100) + "</gpxtpx:hr></gpxtpx:TrackPointExtension></extensions>"));
        }
        Track track = readTrack("<trkseg>" + points + "</trkseg>");

        List<TrackPoint> smoothed = track.mTrackPoints;
        // The spike is lowered, and each pair of points at indexes i and 8 - i, equally far from
        // the middle index 4, ends up with equal values.
        assertTrue(smoothed.get(4).mHeartRate < 160f);
        for (int i = 0; i < 4; i++) {
            assertEquals(smoothed.get(i).mHeartRate, smoothed.get(8 - i).mHeartRate, 1e-3f);
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void elevationGraphDrawsAClimbInTheGainColour() throws Exception {
        Track track = readTrack("<trkseg>" + point(48.100, 100, "08:00:00", "") + point(48.101, 150, "08:01:00", "")
                + point(48.102, 200, "08:02:00", "") + "</trkseg>");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        track.generateGraphs(null, new android.graphics.Point(1600, 900), activity);

        // The graph is held as PNG bytes and is decoded back to a bitmap for inspection.
        byte[] png = track.mGraphElevationSpeed.toByteArray();
        Bitmap graph = BitmapFactory.decodeByteArray(png, 0, png.length);
        int gainColor = AppSettings.getInstance().getColor(R.attr.graph_curve_elevation_gain);
        int gainPixels = 0;
        for (int x = 0; x < graph.getWidth(); x++) {
            for (int y = 0; y < graph.getHeight(); y++) {
                // Only pixels that exactly match the gain colour are counted; blended edge pixels
                // are not.
                if (graph.getPixel(x, y) == gainColor) {
                    gainPixels++;
                }
            }
        }
        // All three points climb, so the curve is expected in the gain colour across most of the
        // width. The test requires a count of more than half the width.
        assertTrue("pixels in the gain colour: " + gainPixels, gainPixels > graph.getWidth() / 2);
    }

    /**
     * Reads a GPX track from the content of its trk element and postprocesses it as MainActivity
     * does after opening a file.
     */
    private Track readTrack(String content) throws Exception {
        File gpx = new File(mFolder.getRoot(), "track.gpx");
        // Only the GPX namespace and the two extension namespaces that point content uses are
        // declared, and content is placed inside a single trk element.
        Files.write(gpx.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<gpx version=\"1.1\" creator=\"Test\" xmlns=\"http://www.topografix.com/GPX/1/1\""
                + " xmlns:gpxtpx=\"http://www.garmin.com/xmlschemas/TrackPointExtension/v2\""
                + " xmlns:gpx_style=\"http://www.topografix.com/GPX/gpx_style/0/2\">\n"
                + "<trk>" + content + "</trk>\n</gpx>\n").getBytes(StandardCharsets.UTF_8));

        TracksFile tracksFile = TracksFileParser.parseTracksFile(gpx.getAbsolutePath());
        tracksFile.postprocessTracks(true);

        // The wrapper writes one trk, so the first track is the only one.
        return tracksFile.mTracks.get(0);
    }

    /**
     * Longitude is fixed at 17.1. A null time leaves out the time element. Otherwise the time of
     * day is joined to a fixed date and passed through Instant.parse, which throws on a malformed
     * value before the file is written.
     */
    private static String point(double latitude, float elevation, String time, String extensions) {
        return "<trkpt lat=\"" + latitude + "\" lon=\"17.1\"><ele>" + elevation + "</ele>"
                + (time != null ? "<time>" + Instant.parse("2024-05-01T" + time + "Z") + "</time>" : "")
                + extensions + "</trkpt>\n";
    }

    /**
     * Distance along the meridian at 17.1 degrees, computed with the platform's own calculation.
     */
    private static float distance(double fromLatitude, double toLatitude) {
        float[] results = new float[1];
        Location.distanceBetween(fromLatitude, 17.1, toLatitude, 17.1, results);
        return results[0];
    }
}
