/*
 * Checks Text's pure string helpers: finding links in HTML or escaped descriptions, turning bare
 * addresses into anchors, stripping index prefixes from marker titles, compressing and
 * decompressing text, and resolving relative links against the folder of a tracks file. Each test
 * feeds a fixed input to a static method and compares the result exactly.
 */
package com.velsarel.android.app.gpxviewer.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The text rules of the info screens and map markers: links found in descriptions, marker titles
 * and the compressed screen state.
 */
@RunWith(RobolectricTestRunner.class)
public class TextTest {

    /**
     * A fresh folder for each test, deleted afterwards, so that the tracks file used below really
     * exists on disk.
     */
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @Test
    public void descriptionLinksAreFoundOnceAndBareAddressesBecomeAnchors() {
        // A description as the GPX reader hands it on: HTML with its attribute entities.
        String description = "Photos: <a href=\"https://photos.example/album?id=7&amp;size=large\">album</a>, "
                + "<img src=\"https://photos.example/cover.png\"> start at www.example.org/start. "
                + "Again: https://photos.example/album?id=7&amp;size=large";
        // The album link appears twice but is returned once, with &amp; decoded to &. The img src
        // is not listed, and the bare www address is kept without its trailing full stop.
        assertEquals(List.of("https://photos.example/album?id=7&size=large", "www.example.org/start"),
                Text.extractLinks(description));

        // A WMS abstract stays escaped until it is shown.
        assertEquals(List.of("https://wms.example/terms"),
                Text.extractLinks("See &lt;a href=&quot;https://wms.example/terms&quot;&gt;the terms&lt;/a&gt;."));

        assertEquals("Start at <a href=\"http://www.example.org/start\">www.example.org/start</a>. "
                        + "<a href=\"https://a.example\">https://a.example</a> <img src=\"https://a.example/x.png\">",
                Text.createHTMLLinks("Start at www.example.org/start. "
                        + "<a href=\"https://a.example\">https://a.example</a> <img src=\"https://a.example/x.png\">"));
    }

    @Test
    public void markerTitlesLoseTheirIndex() {
        // The prefix is cut up to the first | or # when it has a number:number form, so "0:3|" and
        // "2:10#" both go.
        assertEquals("Summit", Text.removeBeginningNumberFromTitle("0:3|Summit"));
        assertEquals("12 Apostles", Text.removeBeginningNumberFromTitle("2:10#12 Apostles"));
        // No number:number prefix, so the | inside the title stays.
        assertEquals("Trail|North", Text.removeBeginningNumberFromTitle("Trail|North"));
    }

    @Test
    public void compressedStateReadsBack() {
        String json = "[{\"name\":\"\u010Cesk\u00E1 republika\",\"size\":123456789}]";
        // The round trip has to keep non-ASCII characters such as Č and á, so compression works on
        // the text's full character set.
        assertEquals(json, Text.decompressText(Text.compressText(json)));
        // Bytes that are not valid compressed data give null rather than an exception.
        assertNull(Text.decompressText(new byte[] {1, 2, 3}));
    }

    @Test
    public void relativeLinksResolveAgainstTheTracksFile() throws Exception {
        File tracksFile = mFolder.newFile("alps.gpx");
        String dir = mFolder.getRoot().getAbsolutePath();

        ArrayList<String> links = new ArrayList<>(List.of("photos/summit.jpg", "https://example.org/a.jpg",
                "www.example.org", "/sdcard/x.jpg", "me@example.org"));
        // Only "photos/summit.jpg" changes, becoming absolute inside the tracks file's folder.
        // URLs, www addresses, absolute paths and e-mail addresses come back as they were.
        assertEquals(List.of(new File(dir, "photos/summit.jpg").getAbsolutePath(), "https://example.org/a.jpg",
                        "www.example.org", "/sdcard/x.jpg", "me@example.org"),
                Text.resolveLocalLinks(tracksFile.getAbsolutePath(), links));
        // resolveLocalLink takes the folder itself, not the tracks file.
        assertEquals(new File(dir, "summit.jpg").getAbsolutePath(), Text.resolveLocalLink(dir, "summit.jpg"));
    }
}
