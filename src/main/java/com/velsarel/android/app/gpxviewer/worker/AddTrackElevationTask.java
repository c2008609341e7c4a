/*
 * Fetches an elevation for every point of a Track from a remote service and recomputes the track's
 * elevation statistics, as an AsyncTask that shows a progress dialog while it works. The
 * background step turns the points into a bracketed list of latitude/longitude pairs, hands it to
 * a UrlInputStreamThread and joins that thread. On success the response is saved to a cache file,
 * read back and parsed as a JSON array of numbers. If the array matches the point count, cloned
 * points get new elevations and slopes, the totals overwrite the shared Track, its cached graphs
 * are dropped and the complete listener fires; otherwise the failure listener fires. The dialog is
 * dismissed in onPostExecute or onCancelled.
 */
package com.velsarel.android.app.gpxviewer.worker;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.model.Track;
import com.velsarel.android.app.gpxviewer.model.TrackPoint;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.util.DiskCache;
import com.velsarel.android.app.gpxviewer.util.FileSystem;
import com.velsarel.android.app.gpxviewer.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class AddTrackElevationTask extends AsyncTask<Void, Void, Void> {

    /**
     * Receives a localized failure message, and only while the task is not cancelled and the
     * activity is neither gone, finishing nor destroyed.
     */
    public interface OnFailureListener {
        void onFailure(String error);
    }

    /**
     * Fires after the Track's points and statistics have been replaced, under the same activity
     * checks as the failure listener.
     */
    public interface OnCompleteListener {
        void onComplete();
    }

    protected static final String API_ELEVATION_URL  = "https://elevation.example";

    /**
     * Held weakly so the task does not keep a closed activity alive; every use re-reads get() and
     * checks it for null.
     */
    private WeakReference<Activity> mActivity = null;

    private AddTrackElevationTask.OnFailureListener mOnFailureListener = null;
    private AddTrackElevationTask.OnCompleteListener mOnCompleteListener = null;

    /**
     * Updated in place: its point list is swapped for cloned points and its elevation fields are
     * overwritten.
     */
    private Track mTrack = null;
    /**
     * Created on the UI thread in onPreExecute and cancelled in cancelProgressDialog.
     */
    private ProgressDialog mProgressDialog = null;

    public AddTrackElevationTask(Activity activity, Track track) {
        mActivity = new WeakReference<>(activity);
        mTrack = track;
    }

    /**
     * Cancels the dialog on the UI thread only when the activity is alive and the dialog is
     * showing, and swallows any exception, so dismissal never fails the task.
     */
    private void cancelProgressDialog() {
        try {
            if (mActivity.get() != null && !mActivity.get().isFinishing() && !mActivity.get().isDestroyed() && mProgressDialog != null && mProgressDialog.isShowing()) {
                mActivity.get().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mProgressDialog.cancel();
                    }
                });
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onPreExecute() {
        // AsyncTask already runs onPreExecute on the UI thread, so runOnUiThread runs the body at
        // once; the final true makes the dialog an indeterminate spinner.
        if (!isCancelled() && mActivity.get() != null && !mActivity.get().isFinishing() && !mActivity.get().isDestroyed()) {
            mActivity.get().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mProgressDialog = ProgressDialog.show(
                            mActivity.get(),
                            mActivity.get().getString(R.string.dialog_please_wait),
                            mActivity.get().getString(R.string.dialog_adding_elevation_data),
                            true);
                }
            });
        }
    }

    @Override
    public Void doInBackground(Void... voids) {
        if (!isCancelled() && mActivity.get() != null && !mActivity.get().isFinishing() && !mActivity.get().isDestroyed()) {
            // Stays empty when the track is null or has no points; the request is still sent with
            // that empty payload.
            String coordinates = "";
            if (mTrack != null && mTrack.mTrackPoints.size() > 0) {
                StringBuilder coordinatesStringBuilder = new StringBuilder();

                // Two points (1.5, 2.5) and (3, 4) give "[[1.5,2.5],[3.0,4.0]]".
                coordinatesStringBuilder.append("[");
                for (int i = 0; i < mTrack.mTrackPoints.size(); i++) {
                    TrackPoint trackPoint = mTrack.mTrackPoints.get(i);
                    coordinatesStringBuilder.append("[");
                    coordinatesStringBuilder.append(trackPoint.mLatLng.latitude);
                    coordinatesStringBuilder.append(",");
                    coordinatesStringBuilder.append(trackPoint.mLatLng.longitude);
                    coordinatesStringBuilder.append("]");
                    // Adds a comma only between pairs, never after the last one.
                    if (i < mTrack.mTrackPoints.size() - 1) {
                        coordinatesStringBuilder.append(",");
                    }
                }
                coordinatesStringBuilder.append("]");
                coordinates = coordinatesStringBuilder.toString();
            }

            // Checked again because building the string for a long track can take time, during
            // which the task may be cancelled or the activity closed.
            if (!isCancelled() && mActivity.get() != null && !mActivity.get().isFinishing() && !mActivity.get().isDestroyed()) {
                final UrlInputStreamThread requestThread = new UrlInputStreamThread(API_ELEVATION_URL, "", "", "", coordinates);
                requestThread.setOnSuccessCallback(new UrlInputStreamThread.OnSuccessThreadListener() {
                    @Override
                    public void onSuccess(InputStream is) {
                        File file = null;
                        try {
                            if (mActivity.get() != null) {
                                String cacheDir = DiskCache.getCacheDir(mActivity.get());

                                // The response is written to disk and read back; the finally block
                                // below deletes the file on every path.
                                String filePath = cacheDir + File.separator + "elevations";
                                if (FileSystem.saveInputStreamToFile(is, filePath)) {
                                    file = new File(filePath);
                                    if (file.exists()) {
                                        // Lines are joined without separators, which leaves the
                                        // JSON meaning unchanged because line breaks are only
                                        // whitespace there.
                                        BufferedReader bufferedReader = new BufferedReader(new FileReader(file));
                                        StringBuilder elevationsJsonStringBuilder = new StringBuilder();

                                        try {
                                            String line;
                                            while ((line = bufferedReader.readLine()) != null) {
                                                elevationsJsonStringBuilder.append(line);
                                            }
                                        } finally {
                                            bufferedReader.close();
                                        }

                                        // A reply that is not a JSON array makes getAsJsonArray
                                        // throw, and the catch below reports failure.
                                        JsonElement jsonElement = JsonParser.parseString(elevationsJsonStringBuilder.toString());
                                        JsonArray elevationsJson = jsonElement.getAsJsonArray();

                                        // On a length mismatch nothing is changed and control
                                        // falls through to the failure report.
                                        if (mTrack.mTrackPoints.size() == elevationsJson.size()) {
                                            float elevationGain = 0;
                                            float elevationLoss = 0;
                                            // Sentinels, so the first elevation replaces both min
                                            // and max.
                                            float elevationMax = -Float.MAX_VALUE;
                                            float elevationMin = Float.MAX_VALUE;
                                            float elevationDifference;
                                            float lengthElevationFlat = 0;
                                            float lengthElevationGain = 0;
                                            float lengthElevationLoss = 0;
                                            float elevationChangeMin = Float.MAX_VALUE;
                                            float elevationChangeMax = -Float.MAX_VALUE;

                                            ArrayList<TrackPoint> trackPoints = new ArrayList<>();

                                            for (int i = 0; i < mTrack.mTrackPoints.size(); i++) {
                                                // Points are cloned, so if getAsFloat throws
                                                // partway, the Track still holds its original,
                                                // untouched points.
                                                TrackPoint trackPoint = (TrackPoint)mTrack.mTrackPoints.get(i).clone();
                                                float elevation = elevationsJson.get(i).getAsFloat();

                                                // The stored elevation is clamped at zero, but min
                                                // and max use the raw value: a reading of -3 is
                                                // stored as 0 while elevationMin becomes -3.
                                                trackPoint.mElevation = Math.max(elevation, 0f);
                                                trackPoint.mElevationChange = 0f;

                                                if (elevation > elevationMax) {
                                                    elevationMax = elevation;
                                                }
                                                if (elevation < elevationMin) {
                                                    elevationMin = elevation;
                                                }

                                                trackPoints.add(trackPoint);
                                            }
                                            elevationDifference = elevationMax - elevationMin;

                                            // Starts at the second point; the first point keeps an
                                            // elevation change of 0.
                                            for (int i = 1; i < trackPoints.size(); i++) {
                                                TrackPoint currentTrackPoint = trackPoints.get(i);
                                                TrackPoint prevTrackPoint = trackPoints.get(i-1);
                                                float distance = Util.distance(prevTrackPoint.mLatLng, currentTrackPoint.mLatLng);

                                                // Uses the clamped elevations, so loss is summed as
                                                // a negative number: going from 100 to 95 adds -5 to
                                                // elevationLoss.
                                                float difference = currentTrackPoint.mElevation - prevTrackPoint.mElevation;

                                                if (difference > 0) {
                                                    elevationGain += difference;
                                                }
                                                if (difference < 0) {
                                                    elevationLoss += difference;
                                                }

                                                if (difference != 0 && distance != 0) {
                                                    // Slope angle in degrees from the elevation
                                                    // difference over the distance: a difference of 10
                                                    // over a distance of 100 gives atan(0.1), about
                                                    // 5.71.
                                                    float elevationChange = (float)Math.toDegrees(Math.atan(difference / distance));
                                                    currentTrackPoint.mElevationChange = elevationChange;

                                                    // Slopes beyond plus or minus the flat threshold
                                                    // count as climbing or descending length; with a
                                                    // threshold of 3, 5.71 counts as gain, -5.71 as loss
                                                    // and 2 as flat.
                                                    if (elevationChange > AppSettings.getInstance().mTrackElevationChangeFlat) {
                                                        lengthElevationGain += distance;
                                                    } else if (elevationChange < -AppSettings.getInstance().mTrackElevationChangeFlat) {
                                                        lengthElevationLoss += distance;
                                                    } else {
                                                        lengthElevationFlat += distance;
                                                    }

                                                    if (elevationChange > elevationChangeMax) {
                                                        elevationChangeMax = elevationChange;
                                                    }
                                                    if (elevationChange < elevationChangeMin) {
                                                        elevationChangeMin = elevationChange;
                                                    }
                                                } else {
                                                    lengthElevationFlat += distance;
                                                }
                                            }

                                            // Written only after every value has been computed, so
                                            // a failure earlier leaves the Track's old statistics
                                            // in place.
                                            mTrack.mTrackPoints = trackPoints;
                                            mTrack.mElevationGain = elevationGain;
                                            mTrack.mElevationLoss = elevationLoss;
                                            mTrack.mElevationMin = elevationMin;
                                            mTrack.mElevationMax = elevationMax;
                                            mTrack.mElevationDifference = elevationDifference;
                                            mTrack.mLengthElevationFlat = lengthElevationFlat;
                                            mTrack.mLengthElevationGain = lengthElevationGain;
                                            mTrack.mLengthElevationLoss = lengthElevationLoss;
                                            mTrack.mElevationChangeMin = elevationChangeMin;
                                            mTrack.mElevationChangeMax = elevationChangeMax;

                                            // Cached graphs built from the old elevations are
                                            // closed, with errors including a null graph ignored,
                                            // and then cleared so no stale graph stays referenced.
                                            try {
                                                mTrack.mGraphElevationSpeed.close();
                                            } catch (Exception ignored) {
                                            }
                                            try {
                                                mTrack.mGraphElevationChangeSpeedChange.close();
                                            } catch (Exception ignored) {
                                            }
                                            mTrack.mGraphElevationSpeed = null;
                                            mTrack.mGraphElevationChangeSpeedChange = null;
                                            // Flags the track as changed.
                                            mTrack.mDataModified = true;

                                            if (mOnCompleteListener != null && !isCancelled() && mActivity.get() != null && !mActivity.get().isFinishing() && !mActivity.get().isDestroyed()) {
                                                mOnCompleteListener.onComplete();
                                            }

                                            // Returning skips the failure report below; the
                                            // finally block still deletes the cache file.
                                            return;
                                        }
                                    }
                                }
                            }

                            // Reached when saving the stream fails, the file is missing, or the
                            // counts differ.
                            if (mOnFailureListener != null && !isCancelled() && mActivity.get() != null && !mActivity.get().isFinishing() && !mActivity.get().isDestroyed()) {
                                mOnFailureListener.onFailure(mActivity.get().getString(R.string.dialog_add_elevation_data_failure));
                            }
                        } catch (Exception e) {
                            if (mOnFailureListener != null && !isCancelled() && mActivity.get() != null && !mActivity.get().isFinishing() && !mActivity.get().isDestroyed()) {
                                mOnFailureListener.onFailure(mActivity.get().getString(R.string.dialog_add_elevation_data_failure));
                            }
                        } finally {
                            if (file != null && file.exists()) {
                                file.delete();
                            }
                        }
                    }
                });
                requestThread.setOnFailureCallback(new UrlInputStreamThread.OnFailureThreadListener() {
                    @Override
                    public void onFailure(InputStream is) {
                        // The failed response stream is not read; only the generic failure message
                        // is sent.
                        if (mOnFailureListener != null && !isCancelled() && mActivity.get() != null && !mActivity.get().isFinishing() && !mActivity.get().isDestroyed()) {
                            mOnFailureListener.onFailure(mActivity.get().getString(R.string.dialog_add_elevation_data_failure));
                        }
                    }
                });
                requestThread.start();

                try {
                    // Blocks doInBackground until the request thread finishes, so onPostExecute
                    // does not dismiss the dialog before the response has been handled. If the
                    // wait is interrupted, the task returns while the thread may still be running.
                    requestThread.join();
                } catch (InterruptedException ignored) {
                }
            }
        }

        return null;
    }

    @Override
    public void onCancelled(Void aVoid) {
        cancelProgressDialog();
    }

    @Override
    public void onPostExecute(final Void aVoid) {
        cancelProgressDialog();
    }

    /**
     * Must be set before execute for the background callbacks to see it; null disables failure
     * reporting.
     */
    public void setOnFailureListener(OnFailureListener onFailureListener) {
        mOnFailureListener = onFailureListener;
    }

    /**
     * Must be set before execute as well; null means completion is silent.
     */
    public void setOnCompleteListener(OnCompleteListener onCompleteListener) {
        mOnCompleteListener = onCompleteListener;
    }
}
