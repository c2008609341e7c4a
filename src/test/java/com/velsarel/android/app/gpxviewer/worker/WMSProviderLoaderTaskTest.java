/*
 * Runs WMSProviderLoaderTask against a WMS server address mapped by HostMapping and checks the
 * parsed provider. The task calls its success listener on the main thread, so the test polls while
 * idling the main looper. It then compares the requestable layer names in order, the image
 * formats, the CRS and the capability URL.
 */
package com.velsarel.android.app.gpxviewer.worker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.velsarel.android.app.gpxviewer.model.WMSProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import standin.server.HostMapping;

/**
 * Loads the layers of a WMS server (its stand-in) as the WMS manager does when a WMS map is added.
 */
@RunWith(RobolectricTestRunner.class)
public class WMSProviderLoaderTaskTest {

    @Test
    public void loadsTheLayersOfAWmsProvider() throws Exception {
        // Maps the service host before the task makes its request.
        HostMapping.install();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        final WMSProvider[] loaded = {null};
        // The empty strings and -1 are passed as they stand; only the server address matters to
        // the assertions.
        WMSProviderLoaderTask task = new WMSProviderLoaderTask(activity, "https://wms.example/loader-test", "", "", -1);
        task.setOnSuccessListener(wmsProvider -> loaded[0] = wmsProvider);
        task.execute();
        // Waits up to about 10 seconds for the success listener.
        for (int i = 0; i < 400 && loaded[0] == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertNotNull(loaded[0]);
        List<String> names = new ArrayList<>();
        for (WMSProvider.Layer layer : loaded[0].getRequestableLayersList()) {
            names.add(layer.mName);
        }
        // Only requestable layers are listed, in the server's order.
        assertEquals(List.of("grid", "lines"), names);
        assertEquals(List.of("image/png"), loaded[0].mCapability.mFormats);
        assertEquals("EPSG:3857", loaded[0].mCrs);
        // The capability keeps the address the task was given.
        assertEquals("https://wms.example/loader-test", loaded[0].mCapability.mUrl);
    }
}
