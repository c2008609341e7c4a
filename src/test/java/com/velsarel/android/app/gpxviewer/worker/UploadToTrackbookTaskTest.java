/*
 * Logs in to Trackbook with a direct request, uploads a two-point track with UploadToTrackbookTask
 * and checks that the track comes back in TrackbookState. logIn stores the JWT token in
 * AppSettings before the task runs, and the task then uploads with that token. The test waits on
 * the finish listener while idling the main looper, then compares the name, the points, the
 * elevation and the links.
 */
package com.velsarel.android.app.gpxviewer.worker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.velsarel.android.app.gpxviewer.model.Track;
import com.velsarel.android.app.gpxviewer.model.TrackPoint;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.TrackbookState;
import com.velsarel.android.app.gpxviewer.util.Dialog;
import com.velsarel.android.app.gpxviewer.util.Text;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import standin.server.HostMapping;

/**
 * Uploads a track to Trackbook (its stand-in) and reads it back by synchronizing, as the upload
 * action of the track screens does.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadToTrackbookTaskTest {

    @Test
    public void uploadedTrackComesBackBySynchronizing() throws Exception {
        // Must come before logIn, whose request already goes to the service.
        HostMapping.install();
        logIn("upload@example.com", "secret");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        Track track = new Track("Ridge walk", "Two points");
        track.mTrackPoints.add(point(48.1, 17.1, 310f, 1000L));
        track.mTrackPoints.add(point(48.2, 17.2, 420f, 2000L));
        // Marks index 0 as the start of the track's only segment.
        track.mSegments.add(0);

        final boolean[] finished = {false};
        // The final argument is true here; the track read back below comes from TrackbookState, so
        // it is only there once the task has synchronized.
        UploadToTrackbookTask task = new UploadToTrackbookTask(activity, new Track[] {track}, true);
        task.setOnFinishListener(() -> finished[0] = true);
        task.execute();
        // Polls for up to about 10 seconds, idling the main looper so that the finish listener can
        // run.
        for (int i = 0; i < 400 && !finished[0]; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(finished[0]);

        // After the sync, the first tracks file in TrackbookState holds exactly the uploaded
        // track.
        List<Track> tracks = TrackbookState.getInstance().getTracksFiles().mTracksFiles.get(0).mTracks;
        assertEquals(1, tracks.size());
        assertEquals("Ridge walk", tracks.get(0).mName);
        assertEquals(2, tracks.get(0).mTrackPoints.size());
        assertEquals(48.2, tracks.get(0).mTrackPoints.get(1).mLatLng.latitude, 1e-9);
        // The second point's latitude and elevation show that the point data survived the round
        // trip and was not just counted.
        assertEquals(420f, tracks.get(0).mTrackPoints.get(1).mElevation, 1e-3);
        assertEquals(track.mLinks, tracks.get(0).mLinks);
    }

    /**
     * Builds a point with the position, elevation and time the upload needs.
     */
    private static TrackPoint point(double latitude, double longitude, float elevation, long time) {
        TrackPoint point = new TrackPoint();
        point.mLatLng = new LatLng(latitude, longitude);
        point.mElevation = elevation;
        point.mTime = time;
        return point;
    }

    /**
     * Logs in with the request of the Trackbook dialog.
     */
    private static void logIn(String email, String password) {
        // The JSON is built by plain concatenation, so the e-mail and password must not contain
        // quotes or backslashes.
        String json = "{\"email\": \"" + email + "\", \"password\": \"" + password + "\"}";
        UrlInputStreamThread login = new UrlInputStreamThread("https://api.service.example/public/login", "", "", "", json);
        // Stores the token from the login answer, which later requests use.
        login.setOnSuccessCallback(inputStream -> AppSettings.getInstance().mTrackbookJwtToken =
                new Gson().fromJson(Text.inputStreamToString(inputStream), Dialog.TrackbookLogin.class).mToken);
        // runSync runs the request on this thread, and a false result fails the test before any
        // upload is tried.
        assertTrue(login.runSync());
    }
}
