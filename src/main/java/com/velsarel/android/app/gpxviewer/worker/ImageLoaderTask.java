/*
 * Resolves the image links of one track or one waypoint to readable paths and reports each through
 * OnCacheReadyListener, then signals OnFinishListener. doInBackground trims the image cache dirs,
 * collects links, titles and metadata from the model, and hands them to cacheLinks. cacheLinks
 * tries an entry inside a zipped tracks file first, then a local path from FileSystem, and last a
 * disk-cache file that may be downloaded. All callbacks are made from doInBackground, so listeners
 * run on the worker thread. A callback is skipped once the task is cancelled or the activity is
 * gone, finishing or destroyed.
 */
package com.velsarel.android.app.gpxviewer.worker;

import android.app.Activity;
import android.os.AsyncTask;

import com.velsarel.android.app.gpxviewer.model.Track;
import com.velsarel.android.app.gpxviewer.model.TracksFile;
import com.velsarel.android.app.gpxviewer.model.Waypoint;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.util.Connectivity;
import com.velsarel.android.app.gpxviewer.util.DiskCache;
import com.velsarel.android.app.gpxviewer.util.FileSystem;
import com.velsarel.android.app.gpxviewer.util.Network;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.apache.commons.text.StringEscapeUtils;

public class ImageLoaderTask extends AsyncTask<Void, String, Void> {

    public static final String ONLY_NORMAL_SIZE_IMAGE = "ONLY_NORMAL_SIZE_IMAGE";

    /**
     * Held weakly so a running task does not keep a closed activity alive; every use calls get()
     * again, and it can turn null between calls.
     */
    private WeakReference<Activity> mActivity = null;
    /**
     * Each constructor fills only one of the two model and file pairs and nulls the other, so one
     * instance loads images for either a track or a waypoint.
     */
    private Track                   mTrack    = null;
    private TracksFile              mTrackTracksFile = null;
    private Waypoint                mWaypoint = null;
    private TracksFile              mWaypointTracksFile = null;

    private OnCacheReadyListener mOnCacheReadyListener = null;
    private OnFinishListener     mOnFinishListener     = null;

    public ImageLoaderTask(Activity activity, Track track, TracksFile tracksFile) {
        mActivity = new WeakReference<>(activity);

        mTrack           = track;
        mTrackTracksFile = tracksFile;
        mWaypoint        = null;
        mWaypointTracksFile = null;
    }

    public ImageLoaderTask(Activity activity, Waypoint waypoint, TracksFile tracksFile) {
        mActivity = new WeakReference<>(activity);

        mTrack           = null;
        mTrackTracksFile = null;
        mWaypoint        = waypoint;
        mWaypointTracksFile = tracksFile;
    }

    /**
     * Walks the lists by index and stops at the shorter of links and titles, while metadata may be
     * shorter still. For example, with 3 links, 2 titles and 1 metadata entry, only indexes 0 and
     * 1 are handled, and index 1 gets empty metadata. Each link yields at most one onCacheReady
     * call; links that cannot be resolved or downloaded are skipped without a callback.
     */
    private void cacheLinks(TracksFile tracksFile, ArrayList<String> allImages, ArrayList<String> allImagesTitles, ArrayList<String> allImagesMetadata) {
        for (int i = 0; i < allImages.size() && i < allImagesTitles.size(); i++) {
            if (isCancelled()) {
                return;
            }

            String fileSrc       = allImages.get(i);
            String fileTitle     = allImagesTitles.get(i);
            String fileMetadata = "";
            if (i < allImagesMetadata.size()) {
                fileMetadata = allImagesMetadata.get(i);
            }

            String     outPath  = null;

            // Images inside a zipped tracks file are referenced by their path in the archive
            InputStream zipStream = FileSystem.isTracksFileZipped(tracksFile.mFilePath) ? FileSystem.getInputStreamForPathInZipFile(tracksFile.mFilePath, fileSrc) : null;
            if (zipStream != null) {
                try {
                    zipStream.close();
                } catch (IOException e) {
                    // The stream was only opened to check that the path exists in the archive
                }
                // Here outPath is the path inside the archive, not a file system path.
                outPath = fileSrc;
                if (mOnCacheReadyListener != null && !isCancelled() && mActivity.get() != null && !mActivity.get().isFinishing() &&
                        !mActivity.get().isDestroyed()) {
                    mOnCacheReadyListener.onCacheReady(fileSrc, fileTitle, fileMetadata, outPath);
                }
                continue;
            } else {
                outPath = FileSystem.getLocalPathForLink(tracksFile.mFilePath, fileSrc);
            }

            if (isCancelled()) {
                return;
            }

            // A null local path means the link does not resolve to a local file, so it is handled
            // as a remote URL mapped to a file in the image disk cache.
            if (outPath == null) {
                if (mActivity.get() == null) {
                    return;
                }
                // Links come from XML, so escapes such as &amp; are undone before the URL is used
                // for the cache key and the download.
                String linkUrl = StringEscapeUtils.unescapeXml(fileSrc);

                outPath = DiskCache.getImageCachePathForLink(mActivity.get(), linkUrl, false);

                // When no cache path is available, the image is skipped without a callback.
                if (outPath != null) {
                    File outFile = new File(outPath);

                    if (!outFile.exists()) {
                        // The download goes ahead when the setting is on or the connection is not
                        // mobile. For example, with the setting off, Wi-Fi gives true and a
                        // download, while a mobile connection leaves false and the image is
                        // skipped.
                        boolean tryLoadFromInternet = AppSettings.getInstance().mAlwaysDownloadImages;
                        if (mActivity.get() != null) {
                            if (!Connectivity.isMobileConnection(mActivity.get())) {
                                tryLoadFromInternet = true;
                            }
                        }

                        // If user always wants images to be downloaded or he doesn't have mobile connection
                        if (tryLoadFromInternet) {
                            // A failed save produces no callback for this image.
                            if (Network.saveImageToFile(linkUrl, outPath)) {
                                if (mOnCacheReadyListener != null && !isCancelled() && mActivity.get() != null && !mActivity.get().isFinishing() && !mActivity.get().isDestroyed()) {
                                    mOnCacheReadyListener.onCacheReady(linkUrl, fileTitle, fileMetadata, outPath);
                                }
                            }
                        }
                    } else {
                        // An already cached file is reported without network access; cache hits
                        // and downloads pass the unescaped URL, while zip and local paths pass the
                        // raw fileSrc.
                        if (mOnCacheReadyListener != null && !isCancelled() && mActivity.get() != null && !mActivity.get().isFinishing() &&
                                !mActivity.get().isDestroyed()) {
                            mOnCacheReadyListener.onCacheReady(linkUrl, fileTitle, fileMetadata, outPath);
                        }
                    }
                }
            } else {
                if (mOnCacheReadyListener != null && !isCancelled() && mActivity.get() != null && !mActivity.get().isFinishing() &&
                        !mActivity.get().isDestroyed()) {
                    mOnCacheReadyListener.onCacheReady(fileSrc, fileTitle, fileMetadata, outPath);
                }
            }
        }
    }

    @Override
    public Void doInBackground(Void... params) {
        // The task checks for cancellation between stages, so a cancel skips the remaining stages
        // and the finish callback.
        if (isCancelled()) {
            return null;
        }

        if (mActivity.get() == null) {
            return null;
        }
        // Cache trimming runs even when the model has no links to load.
        DiskCache.cleanImagesCacheDirsToMaxSize(mActivity.get());

        if (isCancelled()) {
            return null;
        }

        if (mTrack != null && mTrackTracksFile != null) {

            if (mActivity.get() == null) {
                return null;
            }
            // getAllLinks is called twice, with false for the sources and with true for their
            // titles, and cacheLinks pairs the two lists by index.
            ArrayList<String> allImages = mTrack.getAllLinks(mActivity.get(), false);
            ArrayList<String> allImagesTitles = mTrack.getAllLinks(mActivity.get(), true);
            ArrayList<String> allImagesMetadata = mTrack.getAllLinksMetadata(mActivity.get());
            cacheLinks(mTrackTracksFile, allImages, allImagesTitles, allImagesMetadata);
        }

        if (isCancelled()) {
            return null;
        }

        if (mWaypoint != null && mWaypointTracksFile != null) {

            if (mActivity.get() == null) {
                return null;
            }
            ArrayList<String> allImages = mWaypoint.getAllLinks(mActivity.get(), false);
            ArrayList<String> allImagesTitles = mWaypoint.getAllLinks(mActivity.get(), true);
            ArrayList<String> allImagesMetadata = mWaypoint.getAllLinksMetadata(mActivity.get());
            cacheLinks(mWaypointTracksFile, allImages, allImagesTitles, allImagesMetadata);
        }

        if (isCancelled()) {
            return null;
        }

        // Finish is reported only if the task was not cancelled and the activity is still usable;
        // images already reported stay reported either way.
        if (mOnFinishListener != null && !isCancelled() && mActivity.get() != null && !mActivity.get().isFinishing() && !mActivity.get().isDestroyed()) {
            mOnFinishListener.onFinish();
        }

        return null;
    }

    /**
     * Both setters only write the field, and doInBackground reads it, so they take effect only if
     * called before the task runs.
     */
    public void setOnCacheReadyListener(OnCacheReadyListener listener) {
        mOnCacheReadyListener = listener;
    }

    public void setOnFinishListener(OnFinishListener listener) {
        mOnFinishListener = listener;
    }

    public interface OnCacheReadyListener {
        void onCacheReady(String fileSrc, String fileTitle, String fileMetadata, String outPath);
    }

    public interface OnFinishListener {
        void onFinish();
    }
}
