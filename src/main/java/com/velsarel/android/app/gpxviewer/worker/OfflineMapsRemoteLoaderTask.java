/*
 * Fetches the list of downloadable offline maps and hands the parsed OfflineMapsRemote, or a
 * localized error text, to the listeners. doInBackground can show a progress dialog through
 * runOnUiThread. It then starts a UrlInputStreamThread on the base URL, blocks in join until that
 * thread ends, and dismisses the dialog. On success the response is written to a temporary
 * offline_maps file in the cache dir, parsed, and deleted. A listener call is skipped if the task
 * was cancelled or the activity is gone, finishing or destroyed.
 */
package com.velsarel.android.app.gpxviewer.worker;

import android.app.Activity;
import android.app.ProgressDialog;

import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.model.OfflineMapsRemote;
import com.velsarel.android.app.gpxviewer.parser.OfflineMapsRemoteParser;
import com.velsarel.android.app.gpxviewer.util.DiskCache;
import com.velsarel.android.app.gpxviewer.util.FileSystem;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;

public class OfflineMapsRemoteLoaderTask extends OfflineMapsRemoteLoaderBaseTask {

    private WeakReference<Activity> mActivity = null;

    private OnSuccessListener mOnSuccessListener = null;
    private OnFailureListener mOnFailureListener = null;

    private boolean          mShowProgressDialog = true;
    /**
     * Assigned on the UI thread only when the dialog is shown and stays null otherwise, which
     * cancelProgressDialog checks.
     */
    private ProgressDialog mProgressDialog = null;

    /**
     * Set by the activity in onDestroy; a task whose activity is gone does not start the request.
     */
    private boolean mActivityDestroyed = false;

    public OfflineMapsRemoteLoaderTask(Activity activity, boolean showProgressDialog) {
        mActivity = new WeakReference<>(activity);

        mShowProgressDialog = showProgressDialog;
    }

    /**
     * Posts the dismissal to the UI thread; nothing is posted once the activity reference is
     * cleared, and any exception from cancel is swallowed.
     */
    private void cancelProgressDialog() {
        // Dismiss the progress dialog on the UI thread
        if (mActivity.get() != null) {
            mActivity.get().runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        if (mActivity.get() != null && !mActivity.get().isFinishing() && !mActivity.get().isDestroyed()) {
                            if (mProgressDialog != null) {
                                if (mProgressDialog.isShowing()) {
                                    mProgressDialog.cancel();
                                }
                            }
                        }
                    } catch (Exception ignored) {

                    }
                }
            });
        }
    }

    @Override
    public Void doInBackground(Void... params) {
        // Returns before any UI or network work when the activity has flagged its destruction, the
        // task was cancelled, or the activity is no longer usable.
        if (mActivityDestroyed || isCancelled() || mActivity.get() == null || mActivity.get().isFinishing() || mActivity.get().isDestroyed()) {
            return null;
        }

        if (mShowProgressDialog) {
            mActivity.get().runOnUiThread(new Runnable() {
                public void run() {
                    // Rechecked inside the Runnable because the activity can finish between
                    // posting and running it.
                    if (!isCancelled() && mActivity.get() != null && !mActivity.get().isFinishing() && !mActivity.get().isDestroyed()) {
                        mProgressDialog = ProgressDialog.show(mActivity.get(), mActivity.get().getString(R.string.dialog_please_wait),
                                mActivity.get().getString(R.string.dialog_retrieving_information), true);
                    }
                }
            });
        }

        // Second check after queuing the dialog; both Runnables are posted from this worker thread
        // in order, so the dismissal is queued behind the show and the dialog is not left open.
        if (isCancelled() || mActivity.get() == null || mActivity.get().isFinishing() || mActivity.get().isDestroyed()) {
            if (mShowProgressDialog) {
                cancelProgressDialog();
            }
            return null;
        }
        final UrlInputStreamThread retrieveUrlStreamThread = new UrlInputStreamThread(API_OFFLINE_MAPS_URL);
        retrieveUrlStreamThread.setOnSuccessCallback(new UrlInputStreamThread.OnSuccessThreadListener() {
            @Override
            public void onSuccess(InputStream result) {
                try {
                    if (mActivity.get() == null) {
                        return;
                    }
                    // The response is saved under a fixed name in the cache dir and parsed from
                    // that file rather than from the stream.
                    String outPath = DiskCache.getCacheDir(mActivity.get()) + File.separator + "offline_maps";
                    if (FileSystem.saveInputStreamToFile(result, outPath)) {
                        File file = new File(outPath);

                        OfflineMapsRemote offlineMaps = null;
                        OfflineMapsRemoteParser parser = new OfflineMapsRemoteParser();
                        try {
                            // An OutOfMemoryError while parsing leaves offlineMaps null, which is
                            // reported below as a parsing failure.
                            offlineMaps = parser.parseOfflineMaps(file);
                        } catch (OutOfMemoryError ignored) {

                        }
                        // The temporary file is deleted whether or not parsing succeeded.
                        file.delete();

                        if (offlineMaps != null) {
                            if (mOnSuccessListener != null && !isCancelled() && mActivity.get() != null && !mActivity.get().isFinishing() && !mActivity.get().isDestroyed()) {
                                mOnSuccessListener.onSuccess(offlineMaps);
                            }
                        } else {
                            if (mOnFailureListener != null && !isCancelled() && mActivity.get() != null && !mActivity.get().isFinishing() && !mActivity.get().isDestroyed()) {
                                mOnFailureListener.onFailure(mActivity.get().getString(R.string.dialog_offline_map_data_failure_while_parsing_information));
                            }
                        }
                    } else {
                        if (mOnFailureListener != null && !isCancelled() && mActivity.get() != null && !mActivity.get().isFinishing() && !mActivity.get().isDestroyed()) {
                            mOnFailureListener.onFailure(mActivity.get().getString(R.string.dialog_offline_map_data_failure_while_retrieving_information));
                        }
                    }
                } catch (Exception ignored) {
                    if (mOnFailureListener != null && !isCancelled() && mActivity.get() != null && !mActivity.get().isFinishing() && !mActivity.get().isDestroyed()) {
                        mOnFailureListener.onFailure(mActivity.get().getString(R.string.dialog_offline_map_data_failure_while_retrieving_information));
                    }
                }
            }
        });
        // This callback ignores its stream argument and reports the retrieval-failure message.
        retrieveUrlStreamThread.setOnFailureCallback(new UrlInputStreamThread.OnFailureThreadListener() {
            @Override
            public void onFailure(InputStream result) {
                if (mOnFailureListener != null && !isCancelled() && mActivity.get() != null && !mActivity.get().isFinishing() && !mActivity.get().isDestroyed()) {
                    mOnFailureListener.onFailure(mActivity.get().getString(R.string.dialog_offline_map_data_failure_while_retrieving_information));
                }
            }
        });
        retrieveUrlStreamThread.start();

        // Wait for the thread to terminate
        try {
            // Blocking here keeps the task running until the request thread ends, so the dialog
            // stays up for the whole request; an interrupt is ignored and the dialog is still
            // dismissed.
            retrieveUrlStreamThread.join();
        } catch (InterruptedException ignored) {

        }

        if (mShowProgressDialog) {
            cancelProgressDialog();
        }

        return null;
    }

    /**
     * The flag is read only at the start of doInBackground, so setting it later does not stop a
     * request already in flight.
     */
    public void setActivityDestroyed(boolean activityDestroyed) {
        mActivityDestroyed = activityDestroyed;
    }

    public void setOnFailureListener(OfflineMapsRemoteLoaderTask.OnFailureListener listener) {
        mOnFailureListener = listener;
    }

    public void setOnSuccessListener(OfflineMapsRemoteLoaderTask.OnSuccessListener listener) {
        mOnSuccessListener = listener;
    }

    /**
     * Called only with a non-null parse result.
     */
    public interface OnSuccessListener {
        void onSuccess(OfflineMapsRemote offlineMaps);
    }

    public interface OnFailureListener {
        void onFailure(String errorMessage);
    }
}
