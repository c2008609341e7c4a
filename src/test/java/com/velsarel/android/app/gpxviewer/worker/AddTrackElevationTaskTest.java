/*
 * Runs AddTrackElevationTask on a two-point track that has no elevation. The service reads a
 * hand-made 11 by 11 height tile from the data folder of HostMapping. The task runs off the main
 * thread, so the test idles the main looper until its complete listener fires, then checks the
 * heights, the gain and the modified flag.
 */
package com.velsarel.android.app.gpxviewer.worker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.google.android.gms.maps.model.LatLng;
import com.velsarel.android.app.gpxviewer.model.Track;
import com.velsarel.android.app.gpxviewer.model.TrackPoint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;

import standin.server.HostMapping;

/**
 * Adds elevation to a track without it from the elevation service (its stand-in), as the track
 * screen's "add elevation" action does.
 */
@RunWith(RobolectricTestRunner.class)
public class AddTrackElevationTaskTest {

    @Test
    public void addsElevationToATrackWithoutIt() throws Exception {
        // The service's elevation model: a tile of 11 x 11 heights over 48-49 N, 17-18 E, rising
        // 100 m a degree eastwards and 50 m a degree northwards from 200 m
        File tiles = new File(HostMapping.install().getDataDir(), "elevation");
        // The tile folder has to exist before the tile file can be written into it.
        tiles.mkdirs();
        // 121 heights of two bytes each, written big-endian because that is ByteBuffer's default
        // order.
        ByteBuffer heights = ByteBuffer.allocate(11 * 11 * 2);
        for (int row = 0; row < 11; row++) {
            for (int column = 0; column < 11; column++) {
                // Row 0 is the north edge (49 N) and column 0 the west edge (17 E), with rows and
                // columns 0.1° apart. Each column eastwards adds 10 m and each row northwards adds
                // 5 m. For example, 48.5 N 17.2 E is row 5, column 2, giving 200 + 20 + 25 = 245.
                heights.putShort((short) (200 + 10 * column + 5 * (10 - row)));
            }
        }
        // The file name gives the tile's south-west corner, 48 N 17 E, which covers both points.
        try (FileOutputStream outputStream = new FileOutputStream(new File(tiles, "N48E017.hgt"))) {
            outputStream.write(heights.array());
        }

        Track track = new Track("No elevation");
        track.mTrackPoints.add(point(48.5, 17.2));
        track.mTrackPoints.add(point(48.8, 17.6));
        // Marks index 0 as the start of the track's only segment.
        track.mSegments.add(0);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        final boolean[] completed = {false};
        AddTrackElevationTask task = new AddTrackElevationTask(activity, track);
        task.setOnCompleteListener(() -> completed[0] = true);
        task.execute();
        // Waits up to about 10 seconds, idling the main looper so that the listener posted to it
        // can run.
        for (int i = 0; i < 400 && !completed[0]; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertTrue(completed[0]);
        assertEquals(245f, track.mTrackPoints.get(0).mElevation, 0.05f);
        // 48.8 N 17.6 E is row 2, column 6, giving 200 + 60 + 40 = 300.
        assertEquals(300f, track.mTrackPoints.get(1).mElevation, 0.05f);
        // The gain is the single climb from 245 m to 300 m.
        assertEquals(55f, track.mElevationGain, 0.05f);
        assertTrue(track.mDataModified);
    }

    private static TrackPoint point(double latitude, double longitude) {
        TrackPoint point = new TrackPoint();
        point.mLatLng = new LatLng(latitude, longitude);
        return point;
    }
}
