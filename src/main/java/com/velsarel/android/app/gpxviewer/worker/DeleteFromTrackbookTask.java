/*
 * Deletes one track or waypoint from the trackbook in the background and then synchronizes the
 * trackbook, with a progress dialog shown meanwhile. onPreExecute opens the dialog, doInBackground
 * does the deletion and sync and publishes a message that onProgressUpdate writes into the dialog,
 * and onPostExecute or onCancelled closes it. The activity is held weakly and rechecked before
 * each step, so the work is skipped when the activity is finishing or destroyed, the user is not
 * logged in, or there is no connection.
 */
package com.velsarel.android.app.gpxviewer.worker;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.model.Track;
import com.velsarel.android.app.gpxviewer.model.Waypoint;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.TrackbookState;
import com.velsarel.android.app.gpxviewer.util.Connectivity;

import java.lang.ref.WeakReference;

public class DeleteFromTrackbookTask extends AsyncTask<Void, String, Void>
{
    /**
     * Held weakly so that a running task does not keep a closed activity in memory; every use
     * rechecks get() for null.
     */
    private WeakReference<Activity> mActivity = null;
    /**
     * Only one of mTrack and mWaypoint is set, depending on which constructor was used.
     */
    private Track mTrack = null;
    private Waypoint mWaypoint = null;
    private ProgressDialog mProgressDialog = null;

    /**
     * Invoked from doInBackground, so the listener runs on the worker thread, not the UI thread.
     */
    private OnFinishListener mOnFinishListener = null;

    public DeleteFromTrackbookTask(Activity activity, Track track)
    {
        mActivity = new WeakReference<>(activity);
        mTrack = track;
    }

    public DeleteFromTrackbookTask(Activity activity, Waypoint waypoint)
    {
        mActivity = new WeakReference<>(activity);
        mWaypoint = waypoint;
    }

    /**
     * Safe to call from both onPostExecute and onCancelled, since it does nothing when the dialog
     * is missing or already hidden.
     */
    private void cancelProgressDialog()
    {
        try
        {
            // Skips the cancel when the activity is gone, because
            // cancelling a dialog of a destroyed window can throw. Any exception that still
            // escapes is swallowed.
            if (mActivity.get() != null && !mActivity.get().isFinishing() && !mActivity.get().isDestroyed() && mProgressDialog != null && mProgressDialog.isShowing())
            {
                mActivity.get().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        DeleteFromTrackbookTask.this.mProgressDialog.cancel();
                    }
                });
            }
        }
        catch (Exception e)
        {
        }
    }

    @Override
    public Void doInBackground(Void... params)
    {
        // Delete from trackbook
        if (!isCancelled() && mActivity.get() != null && !mActivity.get().isFinishing() && !mActivity.get().isDestroyed() && AppSettings.getInstance().isLoggedInTrackbook() && Connectivity.isConnected(mActivity.get()))
        {
            // A track takes precedence; the waypoint is only used when no track was given.
            if (mTrack != null)
            {
                TrackbookState.getInstance().deleteFromTrackbook(mActivity.get(), mTrack, null, null);
            }
            else if (mWaypoint != null)
            {
                TrackbookState.getInstance().deleteFromTrackbook(mActivity.get(), mWaypoint, null, null);
            }

            // Synchronize trackbook
            if (!isCancelled() && mActivity.get() != null && !mActivity.get().isFinishing() && !mActivity.get().isDestroyed())
            {
                if (!isCancelled() && mActivity.get() != null && !mActivity.get().isFinishing() && !mActivity.get().isDestroyed())
                {
                    // Delivered to onProgressUpdate on the UI thread, replacing the deleting
                    // message in the dialog.
                    publishProgress(mActivity.get().getString(R.string.dialog_synchronizing_trackbook));
                }
                if (!isCancelled() && mActivity.get() != null && !mActivity.get().isFinishing() && !mActivity.get().isDestroyed())
                {
                    // The deletion's outcome is not examined here; synchronization follows
                    // whenever the task is still live.
                    TrackbookState.getInstance().synchronize(mActivity.get(), null, null);

                    if (!isCancelled() && mActivity.get() != null && !mActivity.get().isFinishing() && !mActivity.get().isDestroyed())
                    {
                        if (mOnFinishListener != null && !isCancelled() && mActivity.get() != null && !mActivity.get().isFinishing() && !mActivity.get().isDestroyed())
                        {
                            // Not called at all when any earlier check fails, so listeners cannot
                            // rely on it for cleanup.
                            mOnFinishListener.onFinish();
                        }
                    }
                }
            }
        }

        return null;
    }

    @Override
    public void onProgressUpdate(String... values)
    {
        // A message that arrives while the dialog is null or already dismissed is dropped.
        if (mProgressDialog != null && mProgressDialog.isShowing() && values.length > 0)
        {
            mProgressDialog.setMessage(values[0]);
        }
    }

    @Override
    public void onCancelled(Void result)
    {
        cancelProgressDialog();
    }

    @Override
    public void onPostExecute(Void result)
    {
        cancelProgressDialog();
    }

    @Override
    public void onPreExecute()
    {
        if (!isCancelled() && mActivity.get() != null && !mActivity.get().isFinishing() && !mActivity.get().isDestroyed())
        {
            mActivity.get().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Indeterminate dialog showing the deleting message until the synchronizing
                    // message replaces it.
                    mProgressDialog = ProgressDialog.show(mActivity.get(), mActivity.get().getString(R.string.dialog_please_wait), mActivity.get().getString(R.string.dialog_deleting_trackbook), true);
                }
            });
        }
    }

    /**
     * Set this before execute so the worker thread sees the listener when it reaches the finish
     * step.
     */
    public void setOnFinishListener(OnFinishListener listener)
    {
        mOnFinishListener = listener;
    }

    public interface OnFinishListener
    {
        void onFinish();
    }
}
