/*
 * Writes one tracks file, or every file in a collection, to the cache on a background thread while
 * an indeterminate "preparing" dialog is shown on the activity. The constructor used decides which
 * of the two fields is set, and doInBackground handles each one that is non-null. Unlike its
 * dialog handling, the save loop checks neither cancellation nor whether the activity is
 * finishing; it only rechecks that the weak activity reference is still set.
 */
package com.velsarel.android.app.gpxviewer.worker;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.model.TracksFile;
import com.velsarel.android.app.gpxviewer.model.TracksFiles;

import java.lang.ref.WeakReference;

public class SaveToCacheTask extends AsyncTask<Void, Void, Void>
{
    private WeakReference<Activity> mActivity = null;

    /**
     * Exactly one of these two is set, depending on the constructor used.
     */
    private TracksFile mTracksFile = null;
    private TracksFiles mTracksFiles = null;

    private ProgressDialog mProgressDialog = null;

    /**
     * SaveToCacheTask
     *
     * @param activity
     * @param tracksFile
     */
    public SaveToCacheTask(Activity activity, TracksFile tracksFile)
    {
        mActivity = new WeakReference<>(activity);
        mTracksFile = tracksFile;
    }

    /**
     * SaveToCacheTask
     *
     * @param activity
     * @param tracksFiles
     */
    public SaveToCacheTask(Activity activity, TracksFiles tracksFiles)
    {
        mActivity = new WeakReference<>(activity);
        mTracksFiles = tracksFiles;
    }

    /**
     * cancelProgressDialog
     */
    private void cancelProgressDialog()
    {
        try
        {
            // Dismissal is skipped while the activity is finishing or destroyed; exceptions are
            // swallowed.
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
                            mActivity.get().getString(R.string.dialog_preparing),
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
        // The activity is read twice here, so it could in principle be collected between the check
        // and the call.
        if(mTracksFile != null && mActivity.get() != null)
        {
            mTracksFile.saveToCache(mActivity.get(), false);
        }

        if(mTracksFiles != null)
        {
            // The reference is checked per file, so once the activity is collected the remaining
            // files are skipped without saving, though the loop still runs to its end.
            for(TracksFile tracksFile : mTracksFiles.mTracksFiles)
            {
                // Can be set to null if activity is destroyed
                if(mActivity.get() != null)
                {
                    tracksFile.saveToCache(mActivity.get(), false);
                }
            }
        }
        return null;
    }
}
