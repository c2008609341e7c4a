package com.velsarel.android.app.gpxviewer.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The geometry and number rules behind the map: direction markers, the nearest point on a track,
 * zooming to a track, the scale bar, distance marker labels, marker colours and photo geotags.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    @Test
    public void geometryOfDirectionsTrackPointsAndZoom() {
        LatLng origin = new LatLng(0, 0);
        assertEquals(90f, Util.heading(origin, new LatLng(0, 1)), 0.001f);
        assertEquals(0f, Util.heading(origin, new LatLng(1, 0)), 0.001f);
        assertEquals(-90f, Util.heading(origin, new LatLng(0, -1)), 0.001f);

        LatLng foot = Util.pointOnLine(origin, new LatLng(0, 2), new LatLng(1, 1));
        assertEquals(0, foot.latitude, 1e-9);
        assertEquals(1, foot.longitude, 1e-9);
        assertNull(Util.pointOnLine(origin, new LatLng(0, 2), new LatLng(1, 3)));

        // The whole Web Mercator world fits 256 px at zoom 0; an eighth of its width at zoom 3.
        assertEquals(0f, Util.getBoundsZoomLevel(new LatLng(85.0511, 180), new LatLng(-85.0511, -180), 256, 256), 0.001f);
        assertEquals(3f, Util.getBoundsZoomLevel(new LatLng(0.001, 45), origin, 256, 256), 0.001f);
    }

    @Test
    public void scaleBarMarkerLabelsColoursAndGeotags() {
        assertEquals(200f, Util.getFlatNumber(347f), 0.0001f);
        assertEquals(0.5f, Util.getFlatNumber(0.7f), 0.0001f);
        assertEquals("%.0f", Util.getFormatStringForDecimalFloat(2.0f, 1));
        assertEquals("%.1f", Util.getFormatStringForDecimalFloat(2.5f, 1));

        assertEquals("#80FF0000", Util.color2argb(0x80FF0000));
        assertEquals(0x80FF0000, Util.argb2color(Util.color2argb(0x80FF0000)));

        // EXIF keeps degrees, minutes and thousandths of seconds; the sign goes to the reference tag.
        assertEquals("33/1,51/1,24480/1000", Util.convertLatOrLngToExif(-33.8568));
    }
}
