package com.velsarel.android.app.gpxviewer.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The index of a track or waypoint read back from the text it travels in: intent extras, saved
 * state and the titles of its map markers.
 */
@RunWith(RobolectricTestRunner.class)
public class GlobalTracksFilesIndexTest {

    @Test
    public void indexReadsBackFromItsTextAndFromMarkerTitles() {
        GlobalTracksFilesIndex index = new GlobalTracksFilesIndex(12, 3);
        assertEquals(index, GlobalTracksFilesIndex.fromString(index.toString()));

        // Titles as the map markers get them: index, then "|" for tracks or "#" for waypoints.
        assertEquals(index, TracksFiles.getTrackMarkerIndex(index + "|" + "Ridge | east"));
        assertEquals(new GlobalTracksFilesIndex(0, 41), TracksFiles.getWaypointMarkerIndex(new GlobalTracksFilesIndex(0, 41) + "#" + "Hut #2"));

        assertNull(GlobalTracksFilesIndex.fromString(null));
        assertNull(GlobalTracksFilesIndex.fromString("12"));
        assertNull(GlobalTracksFilesIndex.fromString("12:x"));
        assertNull(GlobalTracksFilesIndex.fromString("1:2:3"));
        assertNull(TracksFiles.getTrackMarkerIndex("|Ridge"));
        assertNull(TracksFiles.getWaypointMarkerIndex("Hut without index"));
    }
}
