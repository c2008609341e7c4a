/*
 * Reverses a track's direction on a background thread and recomputes its distance and elevation
 * statistics for the new order, replacing the track's points, segments and derived fields in
 * place. onPreExecute shows an indeterminate progress dialog, doInBackground rebuilds the data,
 * and onPostExecute or onCancelled dismiss the dialog through cancelProgressDialog. The activity
 * is held weakly and rechecked for null, finishing or destroyed before each UI step or callback,
 * so a closed screen makes the task skip its work. Time and speed values are reset, the four
 * cached graphs are closed and dropped, and the completion listener is called from the worker
 * thread.
 */
package com.velsarel.android.app.gpxviewer.worker;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.model.Point;
import com.velsarel.android.app.gpxviewer.model.Track;
import com.velsarel.android.app.gpxviewer.model.TrackPoint;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.util.Util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ReverseDirectionTrackTask extends AsyncTask<Void, Void, Void>
{
    /**
     * Held weakly so a running task does not keep the activity reachable; every use rechecks get()
     * because it can turn null at any point.
     */
    private WeakReference<Activity> mActivity = null;
    /**
     * Invoked from doInBackground, so it runs on the background thread and must post its own UI
     * changes.
     */
    private OnCompleteListener mOnCompleteListener = null;

    /**
     * Mutated in place: the caller's Track object ends up holding the new point and segment lists.
     */
    private Track mTrack = null;

    /**
     * Assigned inside a runnable posted from onPreExecute; stays null if the activity was already
     * gone, and cancelProgressDialog then does nothing.
     */
    private ProgressDialog mProgressDialog = null;

    /**
     * ReverseDirectionTrackTask
     *
     * @param activity
     * @param track
     */
    public ReverseDirectionTrackTask(Activity activity, Track track)
    {
        mActivity = new WeakReference<>(activity);
        mTrack = track;
    }

    /**
     * cancelProgressDialog
     */
    private void cancelProgressDialog()
    {
        // Any exception from the dialog or activity checks is swallowed, so dismissing never fails
        // the task's completion path.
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
     * setOnCompleteListener
     *
     * @param onCompleteListener
     */
    public void setOnCompleteListener(OnCompleteListener onCompleteListener)
    {
        mOnCompleteListener = onCompleteListener;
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
        // onPreExecute already runs on the UI thread, so runOnUiThread executes the runnable
        // immediately rather than queueing it.
        if(!isCancelled() && mActivity.get() != null && !mActivity.get().isFinishing() && !mActivity.get().isDestroyed())
        {
            mActivity.get().runOnUiThread(new Runnable()
            {
                public void run()
                {
                    mProgressDialog = ProgressDialog.show(mActivity.get(),
                            mActivity.get().getString(R.string.dialog_please_wait),
                            mActivity.get().getString(R.string.dialog_reversing_direction),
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
        if(!isCancelled() && mActivity.get() != null && !mActivity.get().isFinishing() && !mActivity.get().isDestroyed())
        {
            // A null or empty track is left untouched, but the completion listener below is still
            // called for it.
            if(mTrack != null && mTrack.mTrackPoints.size() > 0)
            {
                ArrayList<TrackPoint> newPoints = new ArrayList<>();
                ArrayList<Integer> newSegments = new ArrayList<>();

                // The first segment always starts at index 0 of the reversed list.
                newSegments.add(0);

                // Running distance along the reversed direction, stored on each new point and
                // finally as the track length.
                float length = 0;

                for(int i = mTrack.mTrackPoints.size() - 1; i >= 0; i--)
                {
                    TrackPoint trackPoint = mTrack.mTrackPoints.get(i);

                    Point prevPoint = null;

                    // The point at i + 1 is the one emitted just before this one, so the step
                    // added is between neighbours in the new order. With old points A, B, C: C
                    // gets 0, B gets d(C,B), A gets d(C,B) + d(B,A).
                    if(i < mTrack.mTrackPoints.size() - 1)
                    {
                        prevPoint = mTrack.mTrackPoints.get(i + 1);
                    }

                    // The running length is not restarted at segment boundaries, so gaps between
                    // segments are counted as distance.
                    length += prevPoint != null ? Util.distance(prevPoint.mLatLng, trackPoint.mLatLng) : 0;

                    // New objects are built so the original points are not changed; the long
                    // argument and four float arguments are passed as zero.
                    TrackPoint point = new TrackPoint(trackPoint.mLatLng,
                            trackPoint.mElevation,
                            0L,
                            0.0f,
                            0.0f,
                            0.0f,
                            trackPoint.mCadence,
                            trackPoint.mHeartRate,
                            trackPoint.mPower,
                            trackPoint.mTemperature,
                            length,
                            0.0f);

                    newPoints.add(point);

                    // An old segment starting at i ends at i in reversed order, so the next
                    // emitted point starts a new segment. With five points and segments [0, 3]: at
                    // i = 3 the list holds two points, so the result is [0, 2], old points 3..4
                    // becoming new 0..1. Index 0 is skipped because nothing follows it.
                    if(i > 0 && mTrack.mSegments.contains(i))
                    {
                        // The point is already added, so newPoints.size() is the index the next
                        // point will take.
                        newSegments.add(newPoints.size());
                    }
                }

                // Sentinels so the first real angle replaces them; if no step has both a height
                // change and a distance, they are stored on the track unchanged.
                float elevationChangeMax = -Float.MAX_VALUE;
                float elevationChangeMin = Float.MAX_VALUE;
                float elevationGain = 0;
                float elevationLoss = 0;
                float lengthElevationFlat = 0;
                float lengthElevationGain = 0;
                float lengthElevationLoss = 0;

                // Starts at 1 because each step needs a previous point; a one-point track leaves
                // every sum at zero.
                for(int i = 1; i < newPoints.size(); i++)
                {
                    TrackPoint trackPoint = newPoints.get(i);
                    TrackPoint prevTrackPoint = newPoints.get(i - 1);

                    float distance = Util.distance(prevTrackPoint.mLatLng, trackPoint.mLatLng);

                    // Positive means climbing when travelling in the new direction.
                    float elevationChange = trackPoint.mElevation - prevTrackPoint.mElevation;

                    if(elevationChange > 0)
                    {
                        elevationGain += elevationChange;
                    }

                    if(elevationChange < 0)
                    {
                        // Loss is summed as negative values, so the stored elevation loss is zero
                        // or below.
                        elevationLoss += elevationChange;
                    }

                    // Zero-distance steps are excluded to avoid dividing by zero, and zero-change
                    // steps count as flat. Example: a 10 rise over 100 gives atan(0.1), about 5.71
                    // degrees.
                    if(elevationChange != 0.0f && distance != 0.0f)
                    {
                        float angle = (float)Math.toDegrees(Math.atan(elevationChange / distance));

                        // Stored on the new point; the first point keeps whatever the constructor
                        // gave it.
                        trackPoint.mElevationChange = angle;

                        // The flat threshold is used symmetrically: with a threshold of 2, 5.71
                        // degrees counts as uphill, -5.71 as downhill and 1.5 as flat.
                        if(angle > AppSettings.getInstance().mTrackElevationChangeFlat)
                        {
                            // Uphill
                            lengthElevationGain += distance;
                        } else if(angle < -AppSettings.getInstance().mTrackElevationChangeFlat)
                        {
                            // Downhill
                            lengthElevationLoss += distance;
                        } else
                        {
                            // Flat
                            lengthElevationFlat += distance;
                        }

                        if(angle > elevationChangeMax)
                        {
                            elevationChangeMax = angle;
                        }

                        if(angle < elevationChangeMin)
                        {
                            elevationChangeMin = angle;
                        }
                    } else
                    {
                        lengthElevationFlat += distance;
                    }
                }

                // All derived fields are written from the background thread after both passes
                // finish.
                mTrack.mLength = length;
                mTrack.mTrackPoints = newPoints;
                mTrack.mSegments = newSegments;
                // Duration, start time and averages become 0, while speed minima and maxima are
                // set back to their sentinel values.
                mTrack.mDuration = 0;
                mTrack.mDurationMovement = 0;
                mTrack.mStartTimeMillis = 0;
                mTrack.mElevationGain = elevationGain;
                mTrack.mElevationLoss = elevationLoss;
                mTrack.mLengthElevationFlat = lengthElevationFlat;
                mTrack.mLengthElevationGain = lengthElevationGain;
                mTrack.mLengthElevationLoss = lengthElevationLoss;
                mTrack.mElevationChangeMin = elevationChangeMin;
                mTrack.mElevationChangeMax = elevationChangeMax;
                mTrack.mSpeedAvg = 0;
                mTrack.mSpeedMovementAvg = 0;
                mTrack.mSpeedMin = Float.MAX_VALUE;
                mTrack.mSpeedMax = 0;
                mTrack.mSpeedChangeMin = Float.MAX_VALUE;
                mTrack.mSpeedChangeMax = -Float.MAX_VALUE;

                // Each close sits in its own try so a failure, including a null graph, does not
                // stop the rest from being closed.
                try
                {
                    mTrack.mGraphElevationSpeed.close();
                } catch(Exception e) { }

                try
                {
                    mTrack.mGraphElevationChangeSpeedChange.close();
                } catch(Exception e) { }

                try
                {
                    mTrack.mGraphCadenceHeartrate.close();
                } catch(Exception e) { }

                try
                {
                    mTrack.mGraphPowerTemperature.close();
                } catch(Exception e) { }

                // Left null afterwards, so no graph from the old direction stays attached to the
                // track.
                mTrack.mGraphElevationSpeed = null;
                mTrack.mGraphElevationChangeSpeedChange = null;
                mTrack.mGraphCadenceHeartrate = null;
                mTrack.mGraphPowerTemperature = null;

                mTrack.mDataModified = true;
            }

            // The listener is skipped if the task was cancelled or the activity went away while
            // the track was being rebuilt.
            if(!isCancelled() && mActivity.get() != null && !mActivity.get().isFinishing() && !mActivity.get().isDestroyed())
            {
                if(mOnCompleteListener != null && !isCancelled() && mActivity.get() != null && !mActivity.get().isFinishing() && !mActivity.get().isDestroyed())
                {
                    mOnCompleteListener.onComplete();
                }
            }
        }
        return null;
    }

    /**
     * Called on the background thread once a non-cancelled run completes, whether or not the track
     * had points.
     */
    public interface OnCompleteListener
    {
        public void onComplete();
    }
}
