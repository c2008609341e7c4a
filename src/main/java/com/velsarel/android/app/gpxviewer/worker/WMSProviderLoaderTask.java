/*
 * Adds or reloads a WMS provider in the app-wide provider list held by AppSettings by fetching and
 * parsing its GetCapabilities document. onPreExecute shows a progress dialog. doInBackground then
 * rejects a URL already used by another provider, runs a UrlInputStreamThread and waits for it.
 * That thread's callbacks save, parse, validate and store the provider, then report through this
 * task's success or failure listener. onPostExecute and onCancelled dismiss the dialog, and each
 * listener call and message dialog is skipped once the task is cancelled or the activity is
 * finishing or destroyed.
 */
package com.velsarel.android.app.gpxviewer.worker;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.model.WMSProvider;
import com.velsarel.android.app.gpxviewer.parser.WMSProviderParser;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.util.Dialog;
import com.velsarel.android.app.gpxviewer.util.DiskCache;
import com.velsarel.android.app.gpxviewer.util.FileSystem;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class WMSProviderLoaderTask extends AsyncTask<Void, String, Void> {

    /**
     * Held weakly so the task does not keep the activity alive; get() returns null once the
     * activity has been collected, which the code checks before use.
     */
    private WeakReference<Activity> mActivity = null;
    /**
     * Appended to the provider URL; the leading '?' becomes '&' when the URL already carries a
     * query string.
     */
    private static final String WMS_SERVICE_GET_CAPABILITIES = "?service=wms&request=GetCapabilities";
    private String mUrl = "";
    private String mUsername = "";
    private String mPassword = "";
    /**
     * -1 means a new provider; any other value is the id of the stored provider to replace.
     */
    private int mReloadId = -1;
    private OnSuccessListener mOnSuccessListener = null;
    private OnFailureListener mOnFailureListener = null;
    private ProgressDialog mProgressDialog = null;

    public WMSProviderLoaderTask(Activity activity, String url, String username, String password, int reloadId) {
        super();

        mActivity = new WeakReference<>(activity);
        mUrl = url;
        mUsername = username;
        mPassword = password;
        mReloadId = reloadId;
    }

    /**
     * Returns the raw WeakReference, so callers must call get() and cast the result themselves.
     */
    public static WeakReference getActivity(WMSProviderLoaderTask task) {
        return task.mActivity;
    }

    public static OnFailureListener getOnFailureListener(WMSProviderLoaderTask task) {
        return task.mOnFailureListener;
    }

    public static OnSuccessListener getOnSuccessListener(WMSProviderLoaderTask task) {
        return task.mOnSuccessListener;
    }

    /**
     * Cancel progress dialog
     */
    private void cancelProgressDialog() {
        // Runs from onPostExecute and onCancelled; the cancel is posted to the UI thread only when
        // the dialog exists and is showing, and any exception here is swallowed.
        try {
            if (mActivity.get() != null && !mActivity.get().isFinishing() && !mActivity.get().isDestroyed()) {
                if ((mProgressDialog != null) && (mProgressDialog.isShowing())) {
                    mActivity.get().runOnUiThread(
                            new Runnable() {
                                @Override
                                public void run() {
                                    mProgressDialog.cancel();
                                }
                            });
                }
            }
        } catch (Exception ex) {
            // there is nothing we can do...
        }
    }

    public static String getPassword(WMSProviderLoaderTask task) {
        return task.mPassword;
    }

    public static ProgressDialog getProgressDialog(WMSProviderLoaderTask task) {
        return task.mProgressDialog;
    }

    public static int getReloadId(WMSProviderLoaderTask task) {
        return task.mReloadId;
    }

    public static String getUrl(WMSProviderLoaderTask task) {
        return task.mUrl;
    }

    public static String getUsername(WMSProviderLoaderTask task) {
        return task.mUsername;
    }

    /**
     * Lets code outside the task replace the dialog that cancelProgressDialog later dismisses.
     */
    public static void setProgressDialog(WMSProviderLoaderTask task, ProgressDialog progressDialog) {
        task.mProgressDialog = progressDialog;
    }

    @Override
    public Void doInBackground(Void... params) {
        // This is the shared list in AppSettings itself; the success callback below adds to it or
        // replaces entries in it from the download thread.
        ArrayList<WMSProvider> wmsProviders = AppSettings.getInstance().mWMSProviders;

        // check if a provider with the same URL already exists, other than the one being reloaded
        boolean wmsProviderExistsAndIsUnexpected = false;

        for (WMSProvider wmsProvider : wmsProviders) {
            if (wmsProvider.mService.mUrl.equals(mUrl) && wmsProvider.mId != mReloadId) {
                wmsProviderExistsAndIsUnexpected = true;
                break;
            }
        }

        // The message is posted to the UI thread because doInBackground runs on a worker thread,
        // and the task ends without calling either listener.
        if (wmsProviderExistsAndIsUnexpected) {
            if (mActivity.get() != null) {
                mActivity.get().runOnUiThread(
                        new Runnable() {
                            @Override
                            public void run() {
                                if (!isCancelled() && mActivity.get() != null && !mActivity.get().isFinishing() && !mActivity.get().isDestroyed()) {
                                    Dialog.showOkDialog(mActivity.get(), R.string.dialog_wms_is_added);

                                }
                            }
                        });
            }

            return null;
        }

        // request the capabilities only while the activity is alive
        if (!isCancelled() && mActivity.get() != null && !mActivity.get().isFinishing() && !mActivity.get().isDestroyed()) {
            String wmsServiceGetCapabilities = mUrl.contains("?") ?
                    WMS_SERVICE_GET_CAPABILITIES.replace("?", "&") : WMS_SERVICE_GET_CAPABILITIES;
            // No token or body is passed, so the thread sends a GET, with Basic auth only when
            // both user name and password are non-empty.
            UrlInputStreamThread urlInputStreamThread = new UrlInputStreamThread(mUrl + wmsServiceGetCapabilities, mUsername, mPassword);

            urlInputStreamThread.setOnSuccessCallback(
                    new UrlInputStreamThread.OnSuccessThreadListener() {
                        @Override
                        public void onSuccess(InputStream inputStream) {
                            // This callback runs on the download thread before runSync
                            // disconnects, so the stream is copied to a file here rather than kept
                            // for later.
                            try {
                                if (mActivity.get() == null) {
                                    return;
                                }

                                // The fixed file name means every load writes the same cache path,
                                // and the file is deleted again once parsing has been tried.
                                String capabilitiesFilePath = DiskCache.getCacheDir(mActivity.get()) + File.separator + "wms";

                                if (FileSystem.saveInputStreamToFile(inputStream, capabilitiesFilePath)) {
                                    File capabilitiesFile = new File(capabilitiesFilePath);
                                    WMSProviderParser wmsProviderParser = new WMSProviderParser();
                                    WMSProvider newWMSProvider = null;

                                    try {
                                        // parse the capabilities file
                                        newWMSProvider = wmsProviderParser.parseWMSProvider(
                                                capabilitiesFile, getUrl(WMSProviderLoaderTask.this),
                                                getUsername(WMSProviderLoaderTask.this), getPassword(WMSProviderLoaderTask.this));
                                    } catch (OutOfMemoryError ex) {
                                        // ignored, handled as a parsing failure below
                                    }

                                    //noinspection ResultOfMethodCallIgnored
                                    capabilitiesFile.delete();

                                    // A null result, whether from the parser or from an
                                    // OutOfMemoryError, is reported as a parsing failure; a parsed
                                    // provider is kept only if it has at least one requestable
                                    // layer and at least one image format.
                                    if (newWMSProvider != null) {
                                        if ((newWMSProvider.getRequestableLayersList().size() > 0) && (newWMSProvider.mCapability.mFormats.size() > 0)) {
                                            // A new provider gets one more than the highest id
                                            // present: ids 0, 2 and 5 give 6, and an empty list
                                            // gives 0.
                                            int maxId = -1;

                                            if (getReloadId(WMSProviderLoaderTask.this) == -1) {
                                                for (WMSProvider wmsProvider : wmsProviders) {
                                                    if (wmsProvider.mId > maxId) {
                                                        maxId = wmsProvider.mId;
                                                    }
                                                }

                                                newWMSProvider.mId = maxId + 1;
                                                wmsProviders.add(newWMSProvider);
                                            } else {
                                                // On reload the entry with the matching id is
                                                // replaced in place and the new provider takes that
                                                // id; if no entry has that id, the list stays
                                                // unchanged, yet the success listener below still
                                                // runs.
                                                for (int i = 0; i < wmsProviders.size(); i++) {
                                                    if (wmsProviders.get(i).mId == getReloadId(WMSProviderLoaderTask.this)) {
                                                        newWMSProvider.mId = getReloadId(WMSProviderLoaderTask.this);
                                                        wmsProviders.set(i, newWMSProvider);
                                                        break;
                                                    }
                                                }

                                            }

                                            // The success listener is called on the download
                                            // thread, not on the UI thread.
                                            if (getOnSuccessListener(WMSProviderLoaderTask.this) != null) {
                                                if (!isCancelled() && mActivity.get() != null && !mActivity.get().isFinishing() && !mActivity.get().isDestroyed()) {
                                                    getOnSuccessListener(WMSProviderLoaderTask.this).onSuccess(newWMSProvider);
                                                }
                                            }
                                        } else {
                                            if (mActivity.get() != null) {
                                                // An empty requestable-layer list picks the
                                                // layers-or-projections message; otherwise the
                                                // format list was empty and the image-format message
                                                // is shown.
                                                final boolean noLayersOrIncompatibleProjections = newWMSProvider.getRequestableLayersList().size() == 0;

                                                mActivity.get().runOnUiThread(
                                                        new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                if (!isCancelled() && mActivity.get() != null && !mActivity.get().isFinishing() && !mActivity.get().isDestroyed()) {
                                                                    Dialog.showOkDialog(mActivity.get(),
                                                                            noLayersOrIncompatibleProjections ? R.string.dialog_wms_no_layers_or_incompatible_projections : R.string.dialog_wms_no_compatible_image_formats);
                                                                }
                                                            }
                                                        });
                                            }
                                        }
                                    } else {
                                        if (getOnFailureListener(WMSProviderLoaderTask.this) != null) {
                                            if (!isCancelled() && mActivity.get() != null && !mActivity.get().isFinishing() && !mActivity.get().isDestroyed()) {
                                                getOnFailureListener(WMSProviderLoaderTask.this).onFailure(
                                                        mActivity.get().getString(R.string.dialog_wms_failure_while_parsing_information),
                                                        getUrl(WMSProviderLoaderTask.this),
                                                        getUsername(WMSProviderLoaderTask.this),
                                                        getPassword(WMSProviderLoaderTask.this));
                                            }
                                        }
                                    }
                                } else {
                                    // Saving the stream failed; this is reported with the
                                    // retrieving message, the same one used for any exception in
                                    // this callback.
                                    if (getOnFailureListener(WMSProviderLoaderTask.this) != null) {
                                        if (!isCancelled() && mActivity.get() != null && !mActivity.get().isFinishing() && !mActivity.get().isDestroyed()) {
                                            getOnFailureListener(WMSProviderLoaderTask.this).onFailure(
                                                    mActivity.get().getString(R.string.dialog_wms_failure_while_retrieving_information),
                                                    getUrl(WMSProviderLoaderTask.this),
                                                    getUsername(WMSProviderLoaderTask.this),
                                                    getPassword(WMSProviderLoaderTask.this));
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                if (getOnFailureListener(WMSProviderLoaderTask.this) != null) {
                                    if (!isCancelled() && mActivity.get() != null && !mActivity.get().isFinishing() && !mActivity.get().isDestroyed()) {
                                        getOnFailureListener(WMSProviderLoaderTask.this).onFailure(
                                                mActivity.get().getString(R.string.dialog_wms_failure_while_retrieving_information),
                                                getUrl(WMSProviderLoaderTask.this),
                                                getUsername(WMSProviderLoaderTask.this),
                                                getPassword(WMSProviderLoaderTask.this));
                                    }
                                }
                            }
                        }
                    });

            urlInputStreamThread.setOnFailureCallback(
                    new UrlInputStreamThread.OnFailureThreadListener() {
                        @Override
                        public void onFailure(InputStream errorStream) {
                            // runSync reports both non-200 responses and exceptions here, so both
                            // show the cannot-connect message; the error stream is not read.
                            if (getOnFailureListener(WMSProviderLoaderTask.this) != null) {
                                if (!isCancelled() && mActivity.get() != null && !mActivity.get().isFinishing() && !mActivity.get().isDestroyed()) {
                                    getOnFailureListener(WMSProviderLoaderTask.this).onFailure(
                                            mActivity.get().getString(R.string.dialog_wms_failure_cannot_connect),
                                            getUrl(WMSProviderLoaderTask.this),
                                            getUsername(WMSProviderLoaderTask.this),
                                            getPassword(WMSProviderLoaderTask.this));
                                }
                            }
                        }
                    });

            urlInputStreamThread.start();

            try {
                // join() blocks doInBackground until the download thread and its callbacks have
                // finished, so onPostExecute dismisses the dialog only after the listeners have
                // run; an interrupt ends the wait early and is ignored.
                urlInputStreamThread.join();
            } catch (InterruptedException ex) {
                // there is nothing we can do...
            }
        }

        return null;
    }

    @Override
    public void onCancelled(Void result) {
        cancelProgressDialog();
    }

    @Override
    public void onPostExecute(Void result) {
        cancelProgressDialog();
    }

    @Override
    public void onPreExecute() {
        // AsyncTask calls this on the UI thread, where runOnUiThread runs the Runnable at once, so
        // mProgressDialog is set before doInBackground starts; the dialog is indeterminate.
        if (!isCancelled() && mActivity.get() != null && !mActivity.get().isFinishing() && !mActivity.get().isDestroyed()) {
            mActivity.get().runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            mProgressDialog = ProgressDialog.show(mActivity.get(),
                                    mActivity.get().getString(R.string.dialog_please_wait),
                                    mActivity.get().getString(R.string.dialog_retrieving_information), true);
                        }
                    });
        }
    }

    /**
     * Must be set before execute(), since the callbacks read this field on the download thread
     * when they fire.
     */
    public void setOnFailureListener(OnFailureListener onFailureListener) {
        mOnFailureListener = onFailureListener;
    }

    public void setOnSuccessListener(OnSuccessListener onSuccessListener) {
        mOnSuccessListener = onSuccessListener;
    }

    public interface OnSuccessListener {
        void onSuccess(WMSProvider wmsProvider);
    }

    public interface OnFailureListener {
        /**
         * Receives a localized message plus the URL and credentials the task was given.
         */
        void onFailure(String errorMessage, String url, String username, String password);
    }

}
