/*
 * Uploads an array of tracks or of waypoints through TrackbookState on a background thread, then
 * optionally runs a synchronize, behind a progress dialog whose message publishProgress can
 * change. Nothing happens, and no listener is called, unless the task is still active, the
 * activity is alive, a login is reported by AppSettings and Connectivity says the device is
 * connected. Uploads stop at the first failed item with an error toast and the failure listener;
 * if none fail, a success toast and the success listener follow. The finish listener runs after
 * upload and optional sync whatever the outcome, and all listeners are called on the worker thread
 * while toasts are posted to the UI thread.
 */
package com.velsarel.android.app.gpxviewer.worker;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.Toast;

import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.model.Track;
import com.velsarel.android.app.gpxviewer.model.Waypoint;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.TrackbookState;
import com.velsarel.android.app.gpxviewer.util.Connectivity;

import java.lang.ref.WeakReference;

public class UploadToTrackbookTask extends AsyncTask<Void, String, Void>
{
    /**
     * OnSuccessListener
     */
    public interface OnSuccessListener
    {
        public void onSuccess();
    }

    /**
     * OnFailureListener
     */
    public interface OnFailureListener
    {
        public void onFailure();
    }

    /**
     * OnFinishListener
     */
    public interface OnFinishListener
    {
        public void onFinish();
    }

    private WeakReference<Activity> mActivity = null;
    /**
     * Only one array is set by the constructors; if tracks are present, the waypoint branch is
     * never reached.
     */
    private Track mTracks[] = null;
    private Waypoint mWaypoints[] = null;
    /**
     * When true, a synchronize call follows the uploads even if one of them failed.
     */
    private boolean mSynchronize = false;
    /**
     * These three listeners are called from doInBackground, on the background thread.
     */
    private OnSuccessListener mOnSuccessListener = null;
    private OnFailureListener mOnFailureListener = null;
    private OnFinishListener mOnFinishListener = null;

    /**
     * Set from onPreExecute and later given a new message by onProgressUpdate.
     */
    private ProgressDialog mProgressDialog = null;

    /**
     * UploadToTrackbookTask
     *
     * @param activity
     * @param tracks
     * @param synchronize
     */
    public UploadToTrackbookTask(Activity activity, Track tracks[], boolean synchronize)
    {
        mActivity = new WeakReference<>(activity);
        mTracks = tracks;
        mSynchronize = synchronize;
    }

    /**
     * UploadToTrackbookTask
     *
     * @param activity
     * @param waypoints
     * @param synchronize
     */
    public UploadToTrackbookTask(Activity activity, Waypoint waypoints[], boolean synchronize)
    {
        mActivity = new WeakReference<>(activity);
        mWaypoints = waypoints;
        mSynchronize = synchronize;
    }

    /**
     * cancelProgressDialog
     */
    private void cancelProgressDialog()
    {
        try
        {
            if(mActivity.get() != null && !mActivity.get().isFinishing() && !mActivity.get().isDestroyed())
            {
                if(mProgressDialog != null && mProgressDialog.isShowing())
                {
                    mActivity.get().runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            mProgressDialog.cancel();
                        }
                    });
                }
            }
        }
        catch(Exception e) { }
    }

    /**
     * setOnSuccessCallback
     *
     * @param onSuccessListener
     */
    public void setOnSuccessCallback(OnSuccessListener onSuccessListener)
    {
        mOnSuccessListener = onSuccessListener;
    }

    /**
     * setOnFailureCallback
     *
     * @param onFailureListener
     */
    public void setOnFailureCallback(OnFailureListener onFailureListener)
    {
        mOnFailureListener = onFailureListener;
    }

    /**
     * setOnFinishListener
     *
     * @param onFinishListener
     */
    public void setOnFinishListener(OnFinishListener onFinishListener)
    {
        mOnFinishListener = onFinishListener;
    }

    @Override
    public void onProgressUpdate(String... values)
    {
        // Runs on the UI thread; an update arriving before the dialog is shown, or with no values,
        // is dropped.
        if (mProgressDialog != null && mProgressDialog.isShowing() && values.length > 0)
        {
            mProgressDialog.setMessage(values[0]);
        }
    }

    /**
     * onCancelled
     *
     * @param voids
     */
    @Override
    public void onCancelled(Void voids)
    {
        cancelProgressDialog();
    }

    /**
     * onPostExecute
     *
     * @param voids
     */
    @Override
    public void onPostExecute(Void voids)
    {
        cancelProgressDialog();
    }

    /**
     * onPreExecute
     */
    @Override
    public void onPreExecute()
    {
        if(!isCancelled() && mActivity.get() != null && !mActivity.get().isFinishing() && !mActivity.get().isDestroyed())
        {
            mActivity.get().runOnUiThread(new Runnable()
            {
                public void run()
                {
                    mProgressDialog = ProgressDialog.show(mActivity.get(),
                            mActivity.get().getString(R.string.dialog_please_wait),
                            mActivity.get().getString(R.string.dialog_uploading_trackbook),
                            true);
                }
            });
        }
    }

    /**
     * doInBackground
     *
     * @param voids
     * @return
     */
    @Override
    public Void doInBackground(Void... voids)
    {
        // All preconditions are checked once up front; if any fails the task ends without toasts,
        // sync or callbacks, including the finish listener.
        if(!isCancelled() && mActivity.get() != null && !mActivity.get().isFinishing() && !mActivity.get().isDestroyed()
                && AppSettings.getInstance().isLoggedInTrackbook() && Connectivity.isConnected(mActivity.get()))
        {
            boolean multiple = false;
            boolean failed = false;

            if(mTracks != null)
            {
                // Counts null entries too, so an array holding one track and one null still
                // selects the plural messages.
                multiple = mTracks.length > 1;

                for(Track track : mTracks)
                {
                    // Null entries are skipped and count as neither success nor failure.
                    if(track != null)
                    {
                        boolean success = TrackbookState.getInstance().uploadToTrackbook(mActivity.get(), track);

                        if(!success)
                        {
                            if(mActivity.get() != null && !mActivity.get().isFinishing() && !mActivity.get().isDestroyed())
                            {
                                // The anonymous runnable can only capture a final value, and
                                // multiple is reassigned above, so it is copied first.
                                final boolean finalMultiple = multiple;
                                mActivity.get().runOnUiThread(new Runnable()
                                {
                                    public void run()
                                    {
                                        if (finalMultiple)
                                        {
                                            Toast.makeText(mActivity.get(), mActivity.get().getString(R.string.dialog_trackbook_error_track_multiple_upload), Toast.LENGTH_LONG).show();
                                        } else
                                        {
                                            Toast.makeText(mActivity.get(), mActivity.get().getString(R.string.dialog_trackbook_error_track_upload), Toast.LENGTH_LONG).show();
                                        }
                                    }
                                });

                                // The failure listener is only called while the activity is alive,
                                // but the loop stops either way.
                                if(mOnFailureListener != null)
                                {
                                    mOnFailureListener.onFailure();
                                }
                            }

                            failed = true;
                            // Items after the first failure are not attempted.
                            break;
                        }
                    }
                }
            } else if(mWaypoints != null)
            {
                multiple = mWaypoints.length > 1;

                for(Waypoint waypoint : mWaypoints)
                {
                    if(waypoint != null)
                    {
                        boolean success = TrackbookState.getInstance().uploadToTrackbook(mActivity.get(), waypoint);

                        if(!success)
                        {
                            if(mActivity.get() != null && !mActivity.get().isFinishing() && !mActivity.get().isDestroyed())
                            {
                                final boolean finalMultiple = multiple;
                                mActivity.get().runOnUiThread(new Runnable()
                                {
                                    public void run()
                                    {
                                        if (finalMultiple)
                                        {
                                            Toast.makeText(mActivity.get(), mActivity.get().getString(R.string.dialog_trackbook_error_waypoint_multiple_upload), Toast.LENGTH_LONG).show();
                                        } else
                                        {
                                            Toast.makeText(mActivity.get(), mActivity.get().getString(R.string.dialog_trackbook_error_waypoint_upload), Toast.LENGTH_LONG).show();
                                        }
                                    }
                                });

                                if(mOnFailureListener != null)
                                {
                                    mOnFailureListener.onFailure();
                                }
                            }

                            failed = true;
                            break;
                        }
                    }
                }
            }

            // Success is reported only when every item was uploaded
            if(!failed && (mTracks != null || mWaypoints != null) && mActivity.get() != null && !mActivity.get().isFinishing() && !mActivity.get().isDestroyed())
            {
                // An empty array reaches this point with multiple false, so it shows the
                // single-item success message.
                final boolean finalMultiple = multiple;
                mActivity.get().runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        // The same track-over-waypoint precedence as the upload branch picks the
                        // message.
                        if(mTracks != null)
                        {
                            if(finalMultiple)
                            {
                                Toast.makeText(mActivity.get(), mActivity.get().getString(R.string.dialog_trackbook_success_track_multiple_upload), Toast.LENGTH_LONG).show();
                            } else
                            {
                                Toast.makeText(mActivity.get(), mActivity.get().getString(R.string.dialog_trackbook_success_track_upload), Toast.LENGTH_LONG).show();
                            }
                        } else if(mWaypoints != null)
                        {
                            if(finalMultiple)
                            {
                                Toast.makeText(mActivity.get(), mActivity.get().getString(R.string.dialog_trackbook_success_waypoint_multiple_upload), Toast.LENGTH_LONG).show();
                            } else
                            {
                                Toast.makeText(mActivity.get(), mActivity.get().getString(R.string.dialog_trackbook_success_waypoint_upload), Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                });

                if(mOnSuccessListener != null)
                {
                    mOnSuccessListener.onSuccess();
                }
            }

            // Sync runs after both success and failure, as long as the preconditions at the top
            // held.
            if(mSynchronize)
            {
                if(!isCancelled() && mActivity.get() != null && !mActivity.get().isFinishing() && !mActivity.get().isDestroyed())
                {
                    // Switches the dialog text to the synchronizing message through
                    // onProgressUpdate on the UI thread before the blocking call.
                    publishProgress(mActivity.get().getString(R.string.dialog_synchronizing_trackbook));

                    if(!isCancelled() && mActivity.get() != null && !mActivity.get().isFinishing() && !mActivity.get().isDestroyed())
                    {
                        TrackbookState.getInstance().synchronize(mActivity.get(), null, null);
                    }
                }
            }

            // Called last, after any success or failure callback and after sync, and only if the
            // task was not cancelled meanwhile.
            if(mOnFinishListener != null && !isCancelled() && mActivity.get() != null && !mActivity.get().isFinishing() && !mActivity.get().isDestroyed())
            {
                mOnFinishListener.onFinish();
            }
        }
        return null;
    }
}
