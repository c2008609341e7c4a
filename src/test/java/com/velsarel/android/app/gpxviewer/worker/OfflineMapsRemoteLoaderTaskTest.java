/*
 * Serves a one-file map catalogue from the data folder of HostMapping, loads it with
 * OfflineMapsRemoteLoaderTask and downloads the listed file with Network. The folder layout, map
 * name and then data type, is what the catalogue reports. The downloaded file's size and SHA-256
 * are checked against the catalogue entry, so the entry has to describe the bytes actually served.
 */
package com.velsarel.android.app.gpxviewer.worker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;

import com.velsarel.android.app.gpxviewer.enumeration.OfflineMapDataType;
import com.velsarel.android.app.gpxviewer.model.OfflineMapsRemote;
import com.velsarel.android.app.gpxviewer.util.Network;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

import standin.server.HostMapping;

/**
 * Loads the offline-maps catalogue (its stand-in) and downloads one map's data as the offline
 * maps manager does.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineMapsRemoteLoaderTaskTest {

    @Test
    public void loadsTheCatalogueAndDownloadsAMap() throws Exception {
        // The catalogue holds one vector map file of "Test Hills"
        File mapDir = new File(HostMapping.install().getDataDir(), "offline-maps/Test Hills/vector");
        // The path "Test Hills/vector" becomes the map name "Test Hills" and its VECTOR data type.
        mapDir.mkdirs();
        try (FileOutputStream outputStream = new FileOutputStream(new File(mapDir, "test-hills.mbtiles"))) {
            // The content is arbitrary; only its length and hash are compared later.
            outputStream.write("map data of the Test Hills".getBytes("UTF-8"));
        }
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        final OfflineMapsRemote[] catalogue = {null};
        OfflineMapsRemoteLoaderTask task = new OfflineMapsRemoteLoaderTask(activity, false);
        // The listener fills the array from the main thread; a one-element array lets the lambda
        // write to it.
        task.setOnSuccessListener(offlineMaps -> catalogue[0] = offlineMaps);
        task.execute();
        // Polls for up to about 10 seconds, idling the main looper so the success callback runs.
        for (int i = 0; i < 400 && catalogue[0] == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(catalogue[0]);

        OfflineMapsRemote.OfflineMap map = null;
        // The loop keeps the last map named "Test Hills"; there is only one, since the folder
        // holds one map.
        for (OfflineMapsRemote.OfflineMap offlineMap : catalogue[0].getOfflineMapsSorted(-1)) {
            if (offlineMap.mName.equals("Test Hills")) {
                map = offlineMap;
            }
        }
        assertNotNull(map);
        // One data entry, one for each file in the map's folder.
        assertEquals(1, map.mData.size());
        OfflineMapsRemote.OfflineMap.Data data = map.mData.get(0);
        assertEquals(OfflineMapDataType.VECTOR, data.mType);

        // Downloaded and checked as the manager's worker does
        String path = Network.downloadFileFromInternet(Uri.parse(data.mUrl), activity.getCacheDir().getPath() + "/maps");
        assertNotNull(path);
        assertEquals(data.mSize, new File(path).length());
        try (InputStream inputStream = new FileInputStream(path)) {
            // encodeHex gives lowercase hex, so the catalogue's hash has to be written in
            // lowercase too.
            assertEquals(data.mSha256, new String(Hex.encodeHex(DigestUtils.sha256(inputStream))));
        }
    }
}
