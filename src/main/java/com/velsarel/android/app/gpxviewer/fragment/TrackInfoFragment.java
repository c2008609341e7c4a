/*
 * Shows one track's statistics, graphs, preview image, start and end coordinates, links and
 * metadata, and lets the user edit that metadata and change the track's colour, direction,
 * elevation data and visibility. The track is never held directly: mCurrentTrack, a
 * GlobalTracksFilesIndex restored in onCreate, is resolved through AppState on every getTrack()
 * call, so each handler works on whatever Track the index points to at that moment. Edits set
 * modified flags on the Track or TracksFile, and showTrack repaints the whole screen, including
 * the export/upload button whose state comes from those flags. Slow work runs in AsyncTasks kept
 * in fields so only one of each kind runs from this fragment at a time; their results come back
 * through runOnUiThread into showGraphs, showPreview or showTrack. Several steps also raise redraw
 * flags on AppState's main activity so the map can be refreshed there.
 */
package com.velsarel.android.app.gpxviewer.fragment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.velsarel.android.app.gpxviewer.MainApplication;
import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.activity.GraphActivity;
import com.velsarel.android.app.gpxviewer.activity.InfoBaseActivity;
import com.velsarel.android.app.gpxviewer.activity.SegmentsActivity;
import com.velsarel.android.app.gpxviewer.callback.SimpleCallback;
import com.velsarel.android.app.gpxviewer.callback.SimpleCallbackParam;
import com.velsarel.android.app.gpxviewer.dialog.ColorPickerDialog;
import com.velsarel.android.app.gpxviewer.enumeration.TrackFileType;
import com.velsarel.android.app.gpxviewer.model.GlobalTracksFilesIndex;
import com.velsarel.android.app.gpxviewer.model.Track;
import com.velsarel.android.app.gpxviewer.model.TracksFile;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.AppState;
import com.velsarel.android.app.gpxviewer.preference.TrackbookState;
import com.velsarel.android.app.gpxviewer.preference.Unit;
import com.velsarel.android.app.gpxviewer.util.Connectivity;
import com.velsarel.android.app.gpxviewer.util.Dialog;
import com.velsarel.android.app.gpxviewer.util.DiskCache;
import com.velsarel.android.app.gpxviewer.util.FileSystem;
import com.velsarel.android.app.gpxviewer.util.Text;
import com.velsarel.android.app.gpxviewer.util.Util;
import com.velsarel.android.app.gpxviewer.worker.AddTrackElevationTask;
import com.velsarel.android.app.gpxviewer.worker.ImageLoaderTask;
import com.velsarel.android.app.gpxviewer.worker.ReverseDirectionTrackTask;
import com.velsarel.android.app.gpxviewer.worker.UploadToTrackbookTask;
import com.velsarel.android.app.gpxviewer.wrapper.RequestPermissionsWrapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

import org.apache.commons.text.StringEscapeUtils;
import org.joda.time.DateTime;

/**
 * Also acts as the file browser's completion listener: onFileBrowserBaseComplete receives the
 * directory picked for saving a screenshot of this screen.
 */
public class TrackInfoFragment extends TrackInfoBaseFragment implements FileBrowserBaseFragment.OnCompleteListener {

    /**
     * Intent extra key carrying mCurrentTrack.toString(); used for GraphActivity, SegmentsActivity
     * and the result Intent built by showOnMap.
     */
    public static final String EXTRA_TRACK_INDEX = "EXTRA_TRACK_INDEX";
    /**
     * Value placed under "EXTRA_ACTION" in the result Intent that showOnMap returns to the calling
     * activity.
     */
    public static final int VALUE_EXTRA_ACTION_SHOW_TRACK = 100;
    public static final int VALUE_EXTRA_ACTION_TOGGLE_TRACK_RECORDING = 101;

    /**
     * Root of the track content; showTrack hides it entirely when the track or its tracks file
     * cannot be resolved.
     */
    protected RelativeLayout mRelativeLayoutTrack = null;

    /**
     * Rows in this block are switched between VISIBLE and GONE by showTrack according to which
     * kinds of data the track has (elevation, time, speed, cadence, heart rate, power,
     * temperature).
     */
    protected LinearLayout mLinearLayoutStatisticsElevationLengths = null;
    protected LinearLayout mLinearLayoutStatisticsStartTime = null;
    protected LinearLayout mLinearLayoutStatisticsEndTime = null;
    protected LinearLayout mLinearLayoutStatisticsDuration = null;
    protected LinearLayout mLinearLayoutStatisticsDurationMovement = null;
    protected LinearLayout mLinearLayoutStatisticsPace = null;
    protected LinearLayout mLinearLayoutStatisticsPaceMovement = null;
    protected LinearLayout mLinearLayoutStatisticsAvgSpeed = null;
    protected LinearLayout mLinearLayoutStatisticsAvgSpeedMovement = null;
    protected LinearLayout mLinearLayoutStatisticsMaxSpeed = null;
    protected LinearLayout mLinearLayoutStatisticsMaxSpeedChange = null;
    protected LinearLayout mLinearLayoutStatisticsAvgCadence = null;
    protected LinearLayout mLinearLayoutStatisticsMaxCadence = null;
    protected LinearLayout mLinearLayoutStatisticsAvgHeartrate = null;
    protected LinearLayout mLinearLayoutStatisticsMaxHeartrate = null;
    protected LinearLayout mLinearLayoutStatisticsAvgPower = null;
    protected LinearLayout mLinearLayoutStatisticsMaxPower = null;
    protected LinearLayout mLinearLayoutStatisticsAvgTemperature = null;
    protected LinearLayout mLinearLayoutStatisticsMaxTemperature = null;

    /**
     * Container of the four graph rows; showGraphs hides it when none of the graphs was shown.
     */
    protected LinearLayout mLinearLayoutGraphsSection = null;
    protected RelativeLayout mRelativeLayoutGraphElevationSpeed = null;
    protected RelativeLayout mRelativeLayoutGraphElevationChangeSpeedChange = null;
    protected RelativeLayout mRelativeLayoutGraphCadenceHeartrate = null;
    protected RelativeLayout mRelativeLayoutGraphPowerTemperature = null;

    /**
     * The five optional track-information rows; Source, Number and Type are shown only for GPX or
     * NONE tracks files.
     */
    protected LinearLayout mLinearLayoutTrackInformationComment = null;
    protected LinearLayout mLinearLayoutTrackInformationSource = null;
    protected LinearLayout mLinearLayoutTrackInformationNumber = null;
    protected LinearLayout mLinearLayoutTrackInformationType = null;
    protected LinearLayout mLinearLayoutTrackInformationLinks = null;
    /**
     * Filled in onCreateView with the five rows above in a fixed order and passed to
     * updateItemsBackgroundColors at the end of showTrack, so their backgrounds are recomputed
     * after showTrack has changed which rows are visible.
     */
    protected LinearLayout mLinearLayoutsTrackInformation[] = null;

    /**
     * Eye icon that toggles the track's visibility; its tint and drawable follow track.mVisible
     * both in onCreateView and in toggleShowItem.
     */
    protected ImageView mImageViewShow = null;
    /**
     * One button with two roles: its tag, "FAB_STATE_EXPORT" or "FAB_STATE_UPLOAD", is set by
     * updateFabExportUpload and decides which handler the click listener runs.
     */
    protected FloatingActionButton mFabExportUpload = null;

    protected ImageView mImageViewPreview = null;

    protected TextView mTextViewStatisticsLengthValue = null;
    protected TextView mTextViewStatisticsElevationGainValue = null;
    protected TextView mTextViewStatisticsElevationLossValue = null;
    protected TextView mTextViewStatisticsElevationDifferenceValue = null;
    protected TextView mTextViewStatisticsElevationLengthsValue = null;
    protected TextView mTextViewStatisticsStartTimeValue = null;
    protected TextView mTextViewStatisticsEndTimeValue = null;
    protected TextView mTextViewStatisticsDurationValue = null;
    protected TextView mTextViewStatisticsDurationMovementValue = null;
    protected TextView mTextViewStatisticsPaceValue = null;
    protected TextView mTextViewStatisticsPaceMovementValue = null;
    protected TextView mTextViewStatisticsAvgSpeedValue = null;
    protected TextView mTextViewStatisticsAvgSpeedMovementValue = null;
    protected TextView mTextViewStatisticsMaxSpeedValue = null;
    protected TextView mTextViewStatisticsMaxSpeedChangeValue = null;
    protected TextView mTextViewStatisticsAvgCadenceValue = null;
    protected TextView mTextViewStatisticsMaxCadenceValue = null;
    protected TextView mTextViewStatisticsAvgHeartrateValue = null;
    protected TextView mTextViewStatisticsMaxHeartrateValue = null;
    protected TextView mTextViewStatisticsAvgPowerValue = null;
    protected TextView mTextViewStatisticsMaxPowerValue = null;
    protected TextView mTextViewStatisticsAvgTemperatureValue = null;
    protected TextView mTextViewStatisticsMaxTemperatureValue = null;

    protected ImageView mImageViewGraphElevationSpeed = null;
    protected ImageView mImageViewGraphElevationSpeedZoom = null;
    protected ImageView mImageViewGraphElevationChangeSpeedChange = null;
    protected ImageView mImageViewGraphElevationChangeSpeedChangeZoom = null;
    protected ImageView mImageViewGraphCadenceHeartrate = null;
    protected ImageView mImageViewGraphCadenceHeartrateZoom = null;
    protected ImageView mImageViewGraphPowerTemperature = null;
    protected ImageView mImageViewGraphPowerTemperatureZoom = null;

    protected TextView mTextViewTrackInformationNameValue = null;
    /**
     * A WebView rather than a TextView so the description can be rendered as HTML; link navigation
     * inside it is blocked in showTrack.
     */
    protected WebView mWebViewTrackInformationDescriptionValue = null;
    protected TextView mTextViewTrackInformationStartValue = null;
    protected TextView mTextViewTrackInformationEndValue = null;
    protected TextView mTextViewTrackInformationPointsCountValue = null;
    protected TextView mTextViewTrackInformationSegmentsCountValue = null;
    protected TextView mTextViewTrackInformationTrackTypeValue = null;
    protected TextView mTextViewTrackInformationCommentValue = null;
    protected TextView mTextViewTrackInformationSourceValue = null;
    protected TextView mTextViewTrackInformationNumberValue = null;
    protected TextView mTextViewTrackInformationTypeValue = null;
    protected TextView mTextViewTrackInformationLinksValue = null;

    /**
     * Edit icons for track fields; they get click listeners only when canShowEditButtons() is true
     * and are set GONE otherwise.
     */
    protected ImageView mImageViewTrackInformationNameEdit = null;
    protected ImageView mImageViewTrackInformationDescriptionEdit = null;
    protected ImageView mImageViewTrackInformationCommentEdit = null;
    protected ImageView mImageViewTrackInformationSourceEdit = null;
    protected ImageView mImageViewTrackInformationNumberEdit = null;
    protected ImageView mImageViewTrackInformationTypeEdit = null;
    protected ImageView mImageViewTrackInformationLinksEdit = null;

    /**
     * Edit icons for the tracks file's own metadata; the file information section that holds them
     * is shown only for files where hasFile() is true.
     */
    protected ImageView mImageViewTrackFileInformationNameEdit = null;
    protected ImageView mImageViewTrackFileInformationDescriptionEdit = null;
    protected ImageView mImageViewTrackFileInformationCreatorEdit = null;
    protected ImageView mImageViewTrackFileInformationAuthorEdit = null;
    protected ImageView mImageViewTrackFileInformationCopyrightEdit = null;
    protected ImageView mImageViewTrackFileInformationUtcTimeEdit = null;
    protected ImageView mImageViewTrackFileInformationKeywordsEdit = null;
    protected ImageView mImageViewTrackFileInformationLinksEdit = null;

    /**
     * Bitmap decoded by showPreview; recycled in onDestroyView.
     */
    private Bitmap mDecodedPreview = null;
    /**
     * Reassigned by every showGraph call, so after showGraphs it refers to the graph decoded last;
     * recycled in onDestroyView.
     */
    private Bitmap mDecodedGraph = null;
    /**
     * Each task field below is checked for AsyncTask.Status.RUNNING before a new task of that kind
     * is created, and is cancelled with interruption in onDestroyView.
     */
    private RegeneratePreviewTask mRegeneratePreviewTask = null;
    private RegenerateGraphTask mRegenerateGraphTask = null;
    private ReverseDirectionTrackTask mReverseDirectionTrackTask = null;
    private AddTrackElevationTask mAddTrackElevationTask = null;
    private ProcessTrackTask mProcessTrackTask = null;
    private ImageLoaderTask mImageLoaderTask = null;

    /**
     * Obtained in onCreateView and used by the start/end coordinate "copy to clipboard" menu
     * entries.
     */
    private ClipboardManager mClipboardManager = null;

    /**
     * Identity of the displayed track, parsed from "ARG_INDEX" in onCreate; stays null when
     * neither saved state nor arguments provide it, and most actions then do nothing.
     */
    protected GlobalTracksFilesIndex mCurrentTrack = null;

    /**
     * Host activity when it implements OnTrackColorChanged; set in onAttach, cleared in onDetach,
     * and told after a custom colour is set or removed.
     */
    protected OnTrackColorChanged mOnTrackColorChanged = null;

    /**
     * Guards run in this order: no edit buttons means nothing happens; a tracks file reporting
     * isTrackbookTracksFile() gets an explanatory dialog; no connectivity gets the offline dialog;
     * and an elevation task still running makes the request do nothing. If the track already has
     * elevation data the user must confirm overwriting it first.
     */
    private void addElevationData() {
        // Read before the edit check; the result is used only inside that check.
        final TracksFile tracksFile = getTracksFile();

        if (canShowEditButtons()) {
            if (!tracksFile.isTrackbookTracksFile()) {
                if (Connectivity.isConnected(getActivity())) {
                    // A request made while the previous elevation task is RUNNING is dropped, not
                    // queued.
                    if (mAddTrackElevationTask == null || mAddTrackElevationTask.getStatus() != AsyncTask.Status.RUNNING) {
                        // The Track is resolved once here and handed to the task, so the task
                        // works on the track that was shown when the menu item was chosen.
                        final Track track = getTrack();

                        // Shared by the confirmed-overwrite path and the direct path so both build
                        // and start the task the same way.
                        final SimpleCallback callback = new SimpleCallback() {
                            @Override
                            public void call() {
                                // A new task object is needed for each run because an AsyncTask
                                // can be executed only once.
                                mAddTrackElevationTask = new AddTrackElevationTask(getActivity(), track);
                                mAddTrackElevationTask.setOnCompleteListener(new AddTrackElevationTask.OnCompleteListener() {
                                    @Override
                                    public void onComplete() {
                                        // The track is looked up again on completion, so the
                                        // processing step uses the Track that mCurrentTrack
                                        // resolves to at that moment.
                                        final Track currentTrack = getTrack();

                                        // Set before checking whether the fragment is still
                                        // attached, so the main activity is marked even if this
                                        // screen has gone away.
                                        AppState.getInstance().mMainActivity.mRegenerateGraphs = true;

                                        // The completion callback may arrive off the UI thread;
                                        // the null check skips the UI refresh when the fragment
                                        // has already been detached.
                                        if (getActivity() != null) {
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Repaints with the new elevation values first;
                                                    // executeProcessTrack then optionally smooths the
                                                    // data and regenerates graphs before repainting
                                                    // again.
                                                    showTrack();
                                                    executeProcessTrack(currentTrack);
                                                }
                                            });
                                        }
                                    }
                                });
                                mAddTrackElevationTask.setOnFailureListener(new AddTrackElevationTask.OnFailureListener() {
                                    @Override
                                    public void onFailure(final String message) {
                                        // The error dialog is shown only while the application is
                                        // in the foreground and the fragment is attached;
                                        // otherwise the message is dropped.
                                        if (mIsApplicationInForeground && getActivity() != null) {
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Dialog.showOkDialog(getActivity(), message);
                                                }
                                            });
                                        }
                                    }
                                });
                                mAddTrackElevationTask.execute();
                            }
                        };

                        // A null track, or one without elevation data, goes straight to the task
                        // without asking; the overwrite question appears only when existing
                        // elevation data would be replaced.
                        if (track != null && track.hasData(Track.DATA_ELEVATION)) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setMessage(R.string.dialog_add_elevation_data_overwrite);
                            builder.setPositiveButton(R.string.dialog_button_yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    callback.call();
                                }
                            });
                            // "No" has no listener, so it just closes the dialog and the task is
                            // never created.
                            builder.setNegativeButton(R.string.dialog_button_no, null);
                            builder.show();
                        }
                        else {
                            callback.call();
                        }
                    }
                }
                else {
                    Dialog.showOkDialog(getActivity(), R.string.dialog_not_connected_to_internet);
                }
            }
            else {
                Dialog.showOkDialog(getActivity(), R.string.dialog_trackbook_cannot_perform_action_trackbook_track);
            }
        }
    }

    /**
     * Starts the smoothing-and-refresh task unless one is already RUNNING; for example, when an
     * export finishes while an earlier processing run is still going, the second request is
     * ignored and only the earlier run refreshes the screen.
     */
    private void executeProcessTrack(Track track) {
        if (mProcessTrackTask == null || mProcessTrackTask.getStatus() != AsyncTask.Status.RUNNING) {
            mProcessTrackTask = new ProcessTrackTask(track);
            mProcessTrackTask.execute();
        }
    }

    /**
     * Gives the graph a fixed aspect ratio of 2.6 to 1 based on the supplied width; for a
     * 1080-pixel-wide display the height becomes (int)(1080 / 2.6) = 415 pixels, the fraction
     * being truncated by the cast.
     */
    private void resizeImageViewGraph(ImageView imageView, int width) {
        ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
        layoutParams.width = width;
        layoutParams.height = (int) (width / 2.6);
        imageView.setLayoutParams(layoutParams);
    }

    /**
     * Same gating as addElevationData except that no network is needed; the user is always asked
     * to confirm before the direction is reversed.
     */
    private void reverseDirection() {
        // Captured here and reused by the completion listener, so onReverseDirectionTrackSuccess
        // receives the tracks file that was current when the action began.
        final TracksFile tracksFile = getTracksFile();

        if (canShowEditButtons()) {
            if (!tracksFile.isTrackbookTracksFile()) {
                // If a reverse task is still RUNNING, nothing happens, not even the confirmation
                // dialog.
                if (mReverseDirectionTrackTask == null || mReverseDirectionTrackTask.getStatus() != AsyncTask.Status.RUNNING) {
                    final SimpleCallback callback = new SimpleCallback() {
                        @Override
                        public void call() {
                            // Resolved when the user confirms, not when the menu was opened, so a
                            // change of track in between is picked up.
                            final Track track = getTrack();

                            mReverseDirectionTrackTask = new ReverseDirectionTrackTask(getActivity(), track);
                            mReverseDirectionTrackTask.setOnCompleteListener(new ReverseDirectionTrackTask.OnCompleteListener() {
                                @Override
                                public void onComplete() {
                                    // Reversing changes where the track starts and ends, so both
                                    // markers and graphs are flagged for redrawing on the main
                                    // activity.
                                    AppState.getInstance().mMainActivity.mRedrawMarkers = true;
                                    AppState.getInstance().mMainActivity.mRegenerateGraphs = true;

                                    onReverseDirectionTrackSuccess(tracksFile);

                                    // Processing is started only while the fragment is attached;
                                    // the flags and the success callback above run regardless.
                                    if (getActivity() != null) {
                                        executeProcessTrack(track);
                                    }
                                }
                            });
                            mReverseDirectionTrackTask.execute();
                        }
                    };

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(R.string.dialog_confirm_reverse_direction);
                    builder.setPositiveButton(R.string.dialog_button_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            callback.call();
                        }
                    });
                    builder.setNegativeButton(R.string.dialog_button_no, null);
                    builder.show();
                }
            }
            else {
                Dialog.showOkDialog(getActivity(), R.string.dialog_trackbook_cannot_perform_action_trackbook_track);
            }
        }
    }

    /**
     * Decodes one PNG/JPEG byte stream into its ImageView, makes both the image and its zoom icon
     * open GraphActivity, and sizes the image to the display width once layout has happened. The
     * containing layout becomes visible only after decoding succeeds.
     */
    private void showGraph(RelativeLayout relativeLayoutGraph, final ImageView imageViewGraph, ImageView imageViewGraphZoom, ByteArrayOutputStream graph) {
        // The graph type is chosen by comparing the ImageView reference with the fields; any view
        // that matches none of the three, including mImageViewGraphElevationSpeed, falls back to
        // the elevation/speed type.
        final int graphType = imageViewGraph == mImageViewGraphElevationChangeSpeedChange ? GraphActivity.VALUE_EXTRA_GRAPH_TYPE_ELEVATION_CHANGE_SPEED_CHANGE
                : imageViewGraph == mImageViewGraphCadenceHeartrate ? GraphActivity.VALUE_EXTRA_GRAPH_TYPE_CADENCE_HEARTRATE
                : imageViewGraph == mImageViewGraphPowerTemperature ? GraphActivity.VALUE_EXTRA_GRAPH_TYPE_POWER_TEMPERATURE : GraphActivity.VALUE_EXTRA_GRAPH_TYPE_ELEVATION_SPEED;

        // One listener is shared by the graph image and its zoom icon; it does nothing when
        // mCurrentTrack is null.
        View.OnClickListener onGraphClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mCurrentTrack != null) {
                    Intent graphActivity = new Intent(getActivity(), GraphActivity.class);
                    graphActivity.putExtra(EXTRA_TRACK_INDEX, mCurrentTrack.toString());
                    graphActivity.putExtra("EXTRA_GRAPH_TYPE", graphType);
                    startActivity(graphActivity);
                }
            }
        };

        try {
            // The graph is held as a ByteArrayOutputStream, so its bytes are copied out and
            // decoded through an input stream.
            mDecodedGraph = BitmapFactory.decodeStream(new ByteArrayInputStream(graph.toByteArray()));
            imageViewGraph.setImageBitmap(mDecodedGraph);
            imageViewGraph.setOnClickListener(onGraphClickListener);
            // The display width is applied only after a layout pass; the listener removes itself
            // once an activity is available, so the resize happens once, and if the fragment is
            // detached the listener stays registered and tries again on the next layout.
            imageViewGraph.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    FragmentActivity activity = getActivity();

                    if (activity != null) {
                        imageViewGraph.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        resizeImageViewGraph(imageViewGraph, Util.getDisplaySize(activity).x);
                    }
                }
            });

            imageViewGraphZoom.setBackgroundResource(AppSettings.getInstance().getRippleBackground());
            imageViewGraphZoom.setOnClickListener(onGraphClickListener);

            // Reached only when decoding did not run out of memory, so a failed decode leaves the
            // row hidden or as it was.
            relativeLayoutGraph.setVisibility(View.VISIBLE);
        }
        catch (OutOfMemoryError e) {
            // Not enough memory to decode the graph
        }
    }

    /**
     * Shows each available graph and counts how many were shown; the section container is visible
     * only if the count is above zero. When mShowTrackGraph is off, none of the four rows is
     * touched but the section is still hidden because the count stays 0.
     */
    private void showGraphs(Track track) {
        int graphsCount = 0;

        if (AppSettings.getInstance().mShowTrackGraph) {
            // Because && binds tighter than ||, this reads as "graph bytes exist and (elevation
            // data, or speed data with mSpeedInGraph on)". Example: a track with speed but no
            // elevation and mSpeedInGraph false hides this row even when graph bytes exist.
            if (track.mGraphElevationSpeed != null && (track.hasData(Track.DATA_ELEVATION) || track.hasData(Track.DATA_SPEED) && AppSettings.getInstance().mSpeedInGraph)) {
                showGraph(mRelativeLayoutGraphElevationSpeed, mImageViewGraphElevationSpeed, mImageViewGraphElevationSpeedZoom, track.mGraphElevationSpeed);
                graphsCount++;
            }
            else {
                mRelativeLayoutGraphElevationSpeed.setVisibility(View.GONE);
            }

            // Same rule as the row above, applied to elevation change and speed change data.
            if (track.mGraphElevationChangeSpeedChange != null && (track.hasData(Track.DATA_ELEVATION_CHANGE) || track.hasData(Track.DATA_SPEED_CHANGE) && AppSettings.getInstance().mSpeedInGraph)) {
                showGraph(mRelativeLayoutGraphElevationChangeSpeedChange, mImageViewGraphElevationChangeSpeedChange, mImageViewGraphElevationChangeSpeedChangeZoom, track.mGraphElevationChangeSpeedChange);
                graphsCount++;
            }
            else {
                mRelativeLayoutGraphElevationChangeSpeedChange.setVisibility(View.GONE);
            }

            // The cadence/heart-rate and power/temperature rows depend only on whether graph bytes
            // were generated, with no data or setting check here.
            if (track.mGraphCadenceHeartrate != null) {
                showGraph(mRelativeLayoutGraphCadenceHeartrate, mImageViewGraphCadenceHeartrate, mImageViewGraphCadenceHeartrateZoom, track.mGraphCadenceHeartrate);
                graphsCount++;
            }
            else {
                mRelativeLayoutGraphCadenceHeartrate.setVisibility(View.GONE);
            }

            if (track.mGraphPowerTemperature != null) {
                showGraph(mRelativeLayoutGraphPowerTemperature, mImageViewGraphPowerTemperature, mImageViewGraphPowerTemperatureZoom, track.mGraphPowerTemperature);
                graphsCount++;
            }
            else {
                mRelativeLayoutGraphPowerTemperature.setVisibility(View.GONE);
            }
        }

        if (graphsCount > 0) {
            mLinearLayoutGraphsSection.setVisibility(View.VISIBLE);
        }
        else {
            mLinearLayoutGraphsSection.setVisibility(View.GONE);
        }
    }

    /**
     * The preview is decoded again on every call and shown only when preview bytes exist and
     * previews are enabled; otherwise the ImageView is set GONE.
     */
    private void showPreview(Track track) {
        if (track.mPreview != null && AppSettings.getInstance().mShowTrackPreview) {
            mImageViewPreview.setVisibility(View.VISIBLE);
            mDecodedPreview = BitmapFactory.decodeStream(new ByteArrayInputStream(track.mPreview.toByteArray()));
            mImageViewPreview.setImageBitmap(mDecodedPreview);
        }
        else {
            mImageViewPreview.setVisibility(View.GONE);
        }
    }

    @Override
    public Bitmap drawViewToBitmap(View view) {
        // isShown() is used for the floating button because it may have been hidden through
        // hide(); it also returns false when an ancestor is not visible.
        boolean fab_export_upload_visible = mFabExportUpload.isShown();
        boolean image_view_graph_elevation_speed_zoom_visible = mImageViewGraphElevationSpeedZoom.getVisibility() == View.VISIBLE;
        boolean image_view_graph_elevation_change_speed_change_zoom_visible = mImageViewGraphElevationChangeSpeedChangeZoom.getVisibility() == View.VISIBLE;
        boolean image_view_graph_cadence_heartrate_zoom_visible = mImageViewGraphCadenceHeartrateZoom.getVisibility() == View.VISIBLE;
        boolean image_view_graph_power_temperature_zoom_visible = mImageViewGraphPowerTemperatureZoom.getVisibility() == View.VISIBLE;
        boolean image_view_track_information_name_edit_visible = mImageViewTrackInformationNameEdit.getVisibility() == View.VISIBLE;
        boolean image_view_track_information_description_edit_visible = mImageViewTrackInformationDescriptionEdit.getVisibility() == View.VISIBLE;
        boolean image_view_track_information_comment_edit_visible = mImageViewTrackInformationCommentEdit.getVisibility() == View.VISIBLE;
        boolean image_view_track_information_source_edit_visible = mImageViewTrackInformationSourceEdit.getVisibility() == View.VISIBLE;
        boolean image_view_track_information_number_edit_visible = mImageViewTrackInformationNumberEdit.getVisibility() == View.VISIBLE;
        boolean image_view_track_information_type_edit_visible = mImageViewTrackInformationTypeEdit.getVisibility() == View.VISIBLE;
        boolean image_view_track_information_links_edit_visible = mImageViewTrackInformationLinksEdit.getVisibility() == View.VISIBLE;
        boolean image_view_track_file_information_name_edit_visible = mImageViewTrackFileInformationNameEdit.getVisibility() == View.VISIBLE;
        boolean image_view_track_file_information_description_edit_visible = mImageViewTrackFileInformationDescriptionEdit.getVisibility() == View.VISIBLE;
        boolean image_view_track_file_information_creator_edit_visible = mImageViewTrackFileInformationCreatorEdit.getVisibility() == View.VISIBLE;
        boolean image_view_track_file_information_author_edit_visible = mImageViewTrackFileInformationAuthorEdit.getVisibility() == View.VISIBLE;
        boolean image_view_track_file_information_copyright_edit_visible = mImageViewTrackFileInformationCopyrightEdit.getVisibility() == View.VISIBLE;
        boolean image_view_track_file_information_utc_time_edit_visible = mImageViewTrackFileInformationUtcTimeEdit.getVisibility() == View.VISIBLE;
        boolean image_view_track_file_information_keywords_edit_visible = mImageViewTrackFileInformationKeywordsEdit.getVisibility() == View.VISIBLE;
        boolean image_view_track_file_information_links_edit_visible = mImageViewTrackFileInformationLinksEdit.getVisibility() == View.VISIBLE;

        mFabExportUpload.setVisibility(View.GONE);
        mImageViewGraphElevationSpeedZoom.setVisibility(View.GONE);
        mImageViewGraphElevationChangeSpeedChangeZoom.setVisibility(View.GONE);
        mImageViewGraphCadenceHeartrateZoom.setVisibility(View.GONE);
        mImageViewGraphPowerTemperatureZoom.setVisibility(View.GONE);
        mImageViewTrackInformationNameEdit.setVisibility(View.GONE);
        mImageViewTrackInformationDescriptionEdit.setVisibility(View.GONE);
        mImageViewTrackInformationCommentEdit.setVisibility(View.GONE);
        mImageViewTrackInformationSourceEdit.setVisibility(View.GONE);
        mImageViewTrackInformationNumberEdit.setVisibility(View.GONE);
        mImageViewTrackInformationTypeEdit.setVisibility(View.GONE);
        mImageViewTrackInformationLinksEdit.setVisibility(View.GONE);
        mImageViewTrackFileInformationNameEdit.setVisibility(View.GONE);
        mImageViewTrackFileInformationDescriptionEdit.setVisibility(View.GONE);
        mImageViewTrackFileInformationCreatorEdit.setVisibility(View.GONE);
        mImageViewTrackFileInformationAuthorEdit.setVisibility(View.GONE);
        mImageViewTrackFileInformationCopyrightEdit.setVisibility(View.GONE);
        mImageViewTrackFileInformationUtcTimeEdit.setVisibility(View.GONE);
        mImageViewTrackFileInformationKeywordsEdit.setVisibility(View.GONE);
        mImageViewTrackFileInformationLinksEdit.setVisibility(View.GONE);

        // Drawn while all the controls are GONE, so layout is computed without them and the bitmap
        // contains only the track content.
        Bitmap view_bitmap = Util.drawViewToBitmap(view);

        // Restored with setVisibility rather than show(), so the floating button reappears without
        // its show animation.
        if (fab_export_upload_visible)
            mFabExportUpload.setVisibility(View.VISIBLE);
        if (image_view_graph_elevation_speed_zoom_visible)
            mImageViewGraphElevationSpeedZoom.setVisibility(View.VISIBLE);
        if (image_view_graph_elevation_change_speed_change_zoom_visible)
            mImageViewGraphElevationChangeSpeedChangeZoom.setVisibility(View.VISIBLE);
        if (image_view_graph_cadence_heartrate_zoom_visible)
            mImageViewGraphCadenceHeartrateZoom.setVisibility(View.VISIBLE);
        if (image_view_graph_power_temperature_zoom_visible)
            mImageViewGraphPowerTemperatureZoom.setVisibility(View.VISIBLE);
        if (image_view_track_information_name_edit_visible)
            mImageViewTrackInformationNameEdit.setVisibility(View.VISIBLE);
        if (image_view_track_information_description_edit_visible)
            mImageViewTrackInformationDescriptionEdit.setVisibility(View.VISIBLE);
        if (image_view_track_information_comment_edit_visible)
            mImageViewTrackInformationCommentEdit.setVisibility(View.VISIBLE);
        if (image_view_track_information_source_edit_visible)
            mImageViewTrackInformationSourceEdit.setVisibility(View.VISIBLE);
        if (image_view_track_information_number_edit_visible)
            mImageViewTrackInformationNumberEdit.setVisibility(View.VISIBLE);
        if (image_view_track_information_type_edit_visible)
            mImageViewTrackInformationTypeEdit.setVisibility(View.VISIBLE);
        if (image_view_track_information_links_edit_visible)
            mImageViewTrackInformationLinksEdit.setVisibility(View.VISIBLE);
        if (image_view_track_file_information_name_edit_visible)
            mImageViewTrackFileInformationNameEdit.setVisibility(View.VISIBLE);
        if (image_view_track_file_information_description_edit_visible)
            mImageViewTrackFileInformationDescriptionEdit.setVisibility(View.VISIBLE);
        if (image_view_track_file_information_creator_edit_visible)
            mImageViewTrackFileInformationCreatorEdit.setVisibility(View.VISIBLE);
        if (image_view_track_file_information_author_edit_visible)
            mImageViewTrackFileInformationAuthorEdit.setVisibility(View.VISIBLE);
        if (image_view_track_file_information_copyright_edit_visible)
            mImageViewTrackFileInformationCopyrightEdit.setVisibility(View.VISIBLE);
        if (image_view_track_file_information_utc_time_edit_visible)
            mImageViewTrackFileInformationUtcTimeEdit.setVisibility(View.VISIBLE);
        if (image_view_track_file_information_keywords_edit_visible)
            mImageViewTrackFileInformationKeywordsEdit.setVisibility(View.VISIBLE);
        if (image_view_track_file_information_links_edit_visible)
            mImageViewTrackFileInformationLinksEdit.setVisibility(View.VISIBLE);

        return view_bitmap;
    }

    /**
     * Resolves mCurrentTrack against the app-wide tracks files on each call; callers throughout
     * this class treat the result as possibly null and check it before use.
     */
    public Track getTrack() {
        return AppState.getInstance().getAllTracksFiles().getTrack(mCurrentTrack);
    }

    @Override
    public TracksFile getTracksFile() {
        Track track = getTrack();

        return (track != null) ? track.getTracksFile() : null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        regeneratePreview();
        regenerateGraphs();

        // The listener is registered only when the host context implements OnTrackColorChanged;
        // otherwise the field stays null and colour changes are not reported.
        if (context instanceof OnTrackColorChanged) {
            Activity activity = (Activity) context;

            try {
                mOnTrackColorChanged = (OnTrackColorChanged) activity;
            }
            catch (ClassCastException e)
            {
                mOnTrackColorChanged = null;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // fromString receives whatever string was stored, which may be null if mCurrentTrack
            // was null when the state was saved.
            mCurrentTrack = GlobalTracksFilesIndex.fromString(savedInstanceState.getString("ARG_INDEX"));
        } else {
            Bundle args = getArguments();
            if (args != null && args.containsKey("ARG_INDEX")) {
                mCurrentTrack = GlobalTracksFilesIndex.fromString(args.getString("ARG_INDEX"));
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState, R.layout.fragment_track_info);

        mRelativeLayoutTrack = (RelativeLayout) mView.findViewById(R.id.relativeLayoutTrack);

        mLinearLayoutStatisticsElevationLengths = (LinearLayout) mView.findViewById(R.id.linearLayoutStatisticsElevationLengths);
        mLinearLayoutStatisticsStartTime = (LinearLayout) mView.findViewById(R.id.linearLayoutStatisticsStartTime);
        mLinearLayoutStatisticsEndTime = (LinearLayout) mView.findViewById(R.id.linearLayoutStatisticsEndTime);
        mLinearLayoutStatisticsDuration = (LinearLayout) mView.findViewById(R.id.linearLayoutStatisticsDuration);
        mLinearLayoutStatisticsDurationMovement = (LinearLayout) mView.findViewById(R.id.linearLayoutStatisticsDurationMovement);
        mLinearLayoutStatisticsPace = (LinearLayout) mView.findViewById(R.id.linearLayoutStatisticsPace);
        mLinearLayoutStatisticsPaceMovement = (LinearLayout) mView.findViewById(R.id.linearLayoutStatisticsPaceMovement);
        mLinearLayoutStatisticsAvgSpeed = (LinearLayout) mView.findViewById(R.id.linearLayoutStatisticsAvgSpeed);
        mLinearLayoutStatisticsAvgSpeedMovement = (LinearLayout) mView.findViewById(R.id.linearLayoutStatisticsAvgSpeedMovement);
        mLinearLayoutStatisticsMaxSpeed = (LinearLayout) mView.findViewById(R.id.linearLayoutStatisticsMaxSpeed);
        mLinearLayoutStatisticsMaxSpeedChange = (LinearLayout) mView.findViewById(R.id.linearLayoutStatisticsMaxSpeedChange);
        mLinearLayoutStatisticsAvgCadence = (LinearLayout) mView.findViewById(R.id.linearLayoutStatisticsAvgCadence);
        mLinearLayoutStatisticsMaxCadence = (LinearLayout) mView.findViewById(R.id.linearLayoutStatisticsMaxCadence);
        mLinearLayoutStatisticsAvgHeartrate = (LinearLayout) mView.findViewById(R.id.linearLayoutStatisticsAvgHeartrate);
        mLinearLayoutStatisticsMaxHeartrate = (LinearLayout) mView.findViewById(R.id.linearLayoutStatisticsMaxHeartrate);
        mLinearLayoutStatisticsAvgPower = (LinearLayout) mView.findViewById(R.id.linearLayoutStatisticsAvgPower);
        mLinearLayoutStatisticsMaxPower = (LinearLayout) mView.findViewById(R.id.linearLayoutStatisticsMaxPower);
        mLinearLayoutStatisticsAvgTemperature = (LinearLayout) mView.findViewById(R.id.linearLayoutStatisticsAvgTemperature);
        mLinearLayoutStatisticsMaxTemperature = (LinearLayout) mView.findViewById(R.id.linearLayoutStatisticsMaxTemperature);

        mLinearLayoutGraphsSection = (LinearLayout) mView.findViewById(R.id.linearLayoutGraphsSection);
        mRelativeLayoutGraphElevationSpeed = (RelativeLayout) mView.findViewById(R.id.relativeLayoutGraphElevationSpeed);
        mRelativeLayoutGraphElevationChangeSpeedChange = (RelativeLayout) mView.findViewById(R.id.relativeLayoutGraphElevationChangeSpeedChange);
        mRelativeLayoutGraphCadenceHeartrate = (RelativeLayout) mView.findViewById(R.id.relativeLayoutGraphCadenceHeartrate);
        mRelativeLayoutGraphPowerTemperature = (RelativeLayout) mView.findViewById(R.id.relativeLayoutGraphPowerTemperature);

        mLinearLayoutTrackInformationComment = (LinearLayout) mView.findViewById(R.id.linearLayoutTrackInformationComment);
        mLinearLayoutTrackInformationSource = (LinearLayout) mView.findViewById(R.id.linearLayoutTrackInformationSource);
        mLinearLayoutTrackInformationNumber = (LinearLayout) mView.findViewById(R.id.linearLayoutTrackInformationNumber);
        mLinearLayoutTrackInformationType = (LinearLayout) mView.findViewById(R.id.linearLayoutTrackInformationType);
        mLinearLayoutTrackInformationLinks = (LinearLayout) mView.findViewById(R.id.linearLayoutTrackInformationLinks);
        // Built after the five rows are found, since the array copies the current references;
        // built any earlier it would hold nulls.
        mLinearLayoutsTrackInformation = new LinearLayout[] {
                mLinearLayoutTrackInformationComment,
                mLinearLayoutTrackInformationSource,
                mLinearLayoutTrackInformationNumber,
                mLinearLayoutTrackInformationType,
                mLinearLayoutTrackInformationLinks
        };

        mImageViewShow = (ImageView) mView.findViewById(R.id.imageViewShow);
        mFabExportUpload = (FloatingActionButton) mView.findViewById(R.id.fabExportUpload);

        mImageViewPreview = (ImageView) mView.findViewById(R.id.imageViewPreview);

        mTextViewStatisticsLengthValue = (TextView) mView.findViewById(R.id.textViewStatisticsLengthValue);
        mTextViewStatisticsElevationGainValue = (TextView) mView.findViewById(R.id.textViewStatisticsElevationGainValue);
        mTextViewStatisticsElevationLossValue = (TextView) mView.findViewById(R.id.textViewStatisticsElevationLossValue);
        mTextViewStatisticsElevationDifferenceValue = (TextView) mView.findViewById(R.id.textViewStatisticsElevationDifferenceValue);
        mTextViewStatisticsElevationLengthsValue = (TextView) mView.findViewById(R.id.textViewStatisticsElevationLengthsValue);
        mTextViewStatisticsStartTimeValue = (TextView) mView.findViewById(R.id.textViewStatisticsStartTimeValue);
        mTextViewStatisticsEndTimeValue = (TextView) mView.findViewById(R.id.textViewStatisticsEndTimeValue);
        mTextViewStatisticsDurationValue = (TextView) mView.findViewById(R.id.textViewStatisticsDurationValue);
        mTextViewStatisticsDurationMovementValue = (TextView) mView.findViewById(R.id.textViewStatisticsDurationMovementValue);
        mTextViewStatisticsPaceValue = (TextView) mView.findViewById(R.id.textViewStatisticsPaceValue);
        mTextViewStatisticsPaceMovementValue = (TextView) mView.findViewById(R.id.textViewStatisticsPaceMovementValue);
        mTextViewStatisticsAvgSpeedValue = (TextView) mView.findViewById(R.id.textViewStatisticsAvgSpeedValue);
        mTextViewStatisticsAvgSpeedMovementValue = (TextView) mView.findViewById(R.id.textViewStatisticsAvgSpeedMovementValue);
        mTextViewStatisticsMaxSpeedValue = (TextView) mView.findViewById(R.id.textViewStatisticsMaxSpeedValue);
        mTextViewStatisticsMaxSpeedChangeValue = (TextView) mView.findViewById(R.id.textViewStatisticsMaxSpeedChangeValue);
        mTextViewStatisticsAvgCadenceValue = (TextView) mView.findViewById(R.id.textViewStatisticsAvgCadenceValue);
        mTextViewStatisticsMaxCadenceValue = (TextView) mView.findViewById(R.id.textViewStatisticsMaxCadenceValue);
        mTextViewStatisticsAvgHeartrateValue = (TextView) mView.findViewById(R.id.textViewStatisticsAvgHeartrateValue);
        mTextViewStatisticsMaxHeartrateValue = (TextView) mView.findViewById(R.id.textViewStatisticsMaxHeartrateValue);
        mTextViewStatisticsAvgPowerValue = (TextView) mView.findViewById(R.id.textViewStatisticsAvgPowerValue);
        mTextViewStatisticsMaxPowerValue = (TextView) mView.findViewById(R.id.textViewStatisticsMaxPowerValue);
        mTextViewStatisticsAvgTemperatureValue = (TextView) mView.findViewById(R.id.textViewStatisticsAvgTemperatureValue);
        mTextViewStatisticsMaxTemperatureValue = (TextView) mView.findViewById(R.id.textViewStatisticsMaxTemperatureValue);

        mImageViewGraphElevationSpeed = (ImageView) mView.findViewById(R.id.imageViewGraphElevationSpeed);
        mImageViewGraphElevationSpeedZoom = (ImageView) mView.findViewById(R.id.imageViewGraphElevationSpeedZoom);
        mImageViewGraphElevationChangeSpeedChange = (ImageView) mView.findViewById(R.id.imageViewGraphElevationChangeSpeedChange);
        mImageViewGraphElevationChangeSpeedChangeZoom = (ImageView) mView.findViewById(R.id.imageViewGraphElevationChangeSpeedChangeZoom);
        mImageViewGraphCadenceHeartrate = (ImageView) mView.findViewById(R.id.imageViewGraphCadenceHeartrate);
        mImageViewGraphCadenceHeartrateZoom = (ImageView) mView.findViewById(R.id.imageViewGraphCadenceHeartrateZoom);
        mImageViewGraphPowerTemperature = (ImageView) mView.findViewById(R.id.imageViewGraphPowerTemperature);
        mImageViewGraphPowerTemperatureZoom = (ImageView) mView.findViewById(R.id.imageViewGraphPowerTemperatureZoom);

        mTextViewTrackInformationNameValue = (TextView) mView.findViewById(R.id.textViewTrackInformationNameValue);
        mWebViewTrackInformationDescriptionValue = (WebView) mView.findViewById(R.id.webViewTrackInformationDescriptionValue);
        mTextViewTrackInformationStartValue = (TextView) mView.findViewById(R.id.textViewTrackInformationStartValue);
        mTextViewTrackInformationEndValue = (TextView) mView.findViewById(R.id.textViewTrackInformationEndValue);
        mTextViewTrackInformationPointsCountValue = (TextView) mView.findViewById(R.id.textViewTrackInformationPointsCountValue);
        mTextViewTrackInformationSegmentsCountValue = (TextView) mView.findViewById(R.id.textViewTrackInformationSegmentsCountValue);
        mTextViewTrackInformationTrackTypeValue = (TextView) mView.findViewById(R.id.textViewTrackInformationTrackTypeValue);
        mTextViewTrackInformationCommentValue = (TextView) mView.findViewById(R.id.textViewTrackInformationCommentValue);
        mTextViewTrackInformationSourceValue = (TextView) mView.findViewById(R.id.textViewTrackInformationSourceValue);
        mTextViewTrackInformationNumberValue = (TextView) mView.findViewById(R.id.textViewTrackInformationNumberValue);
        mTextViewTrackInformationTypeValue = (TextView) mView.findViewById(R.id.textViewTrackInformationTypeValue);
        mTextViewTrackInformationLinksValue = (TextView) mView.findViewById(R.id.textViewTrackInformationLinksValue);

        mImageViewTrackInformationNameEdit = (ImageView) mView.findViewById(R.id.imageViewTrackInformationNameEdit);
        mImageViewTrackInformationDescriptionEdit = (ImageView) mView.findViewById(R.id.imageViewTrackInformationDescriptionEdit);
        mImageViewTrackInformationCommentEdit = (ImageView) mView.findViewById(R.id.imageViewTrackInformationCommentEdit);
        mImageViewTrackInformationSourceEdit = (ImageView) mView.findViewById(R.id.imageViewTrackInformationSourceEdit);
        mImageViewTrackInformationNumberEdit = (ImageView) mView.findViewById(R.id.imageViewTrackInformationNumberEdit);
        mImageViewTrackInformationTypeEdit = (ImageView) mView.findViewById(R.id.imageViewTrackInformationTypeEdit);
        mImageViewTrackInformationLinksEdit = (ImageView) mView.findViewById(R.id.imageViewTrackInformationLinksEdit);

        mImageViewTrackFileInformationNameEdit = (ImageView) mView.findViewById(R.id.imageViewTrackFileInformationNameEdit);
        mImageViewTrackFileInformationDescriptionEdit = (ImageView) mView.findViewById(R.id.imageViewTrackFileInformationDescriptionEdit);
        mImageViewTrackFileInformationCreatorEdit = (ImageView) mView.findViewById(R.id.imageViewTrackFileInformationCreatorEdit);
        mImageViewTrackFileInformationAuthorEdit = (ImageView) mView.findViewById(R.id.imageViewTrackFileInformationAuthorEdit);
        mImageViewTrackFileInformationCopyrightEdit = (ImageView) mView.findViewById(R.id.imageViewTrackFileInformationCopyrightEdit);
        mImageViewTrackFileInformationUtcTimeEdit = (ImageView) mView.findViewById(R.id.imageViewTrackFileInformationUtcTimeEdit);
        mImageViewTrackFileInformationKeywordsEdit = (ImageView) mView.findViewById(R.id.imageViewTrackFileInformationKeywordsEdit);
        mImageViewTrackFileInformationLinksEdit = (ImageView) mView.findViewById(R.id.imageViewTrackFileInformationLinksEdit);

        final Track track = getTrack();
        final TracksFile tracksFile = getTracksFile();

        // When the track cannot be resolved the eye icon keeps its layout defaults for tint and
        // drawable, though it still receives the ripple background and click listener below.
        if (track != null) {
            // Visible tracks get the enabled menu colour and the "show" drawable; hidden ones get
            // the darker text colour and the "hide" drawable.
            mImageViewShow.setColorFilter(track.mVisible ? AppSettings.getInstance().getColor(R.attr.menu_item_enabled) : AppSettings.getInstance().getColor(R.attr.default_text_primary_darker));
            mImageViewShow.setImageDrawable(
                    track.mVisible ? ContextCompat.getDrawable(MainApplication.getAppContext(), R.drawable.show) :
                                     ContextCompat.getDrawable(MainApplication.getAppContext(), R.drawable.hide));
        }

        mImageViewShow.setBackgroundResource(AppSettings.getInstance().getRippleBackground());
        mImageViewShow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleShowItem();
            }
        });

        // The tag, not the drawable, decides the action; any tag other than the two known strings,
        // or no tag, makes the click do nothing.
        mFabExportUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Object fab_tag = mFabExportUpload.getTag();

                if (fab_tag instanceof String) {
                    String fab_tag_string = (String) fab_tag;

                    if (fab_tag_string.equals("FAB_STATE_EXPORT")) {
                        onExportButtonClick();
                    }
                    else if (fab_tag_string.equals("FAB_STATE_UPLOAD")) {
                        onUploadButtonClick();
                    }
                }
            }
        });

        // Sets the button state before showTrack runs; showTrack calls it again, so the state is
        // also right after later refreshes.
        updateFabExportUpload();

        // Tapping the preview image returns to the map through showOnMap, which does nothing for
        // hidden tracks.
        mImageViewPreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showOnMap();
            }
        });

        // Edit listeners are installed only when editing is allowed; otherwise every edit icon is
        // set GONE and onViewCreated also removes the margins reserved for them.
        if (canShowEditButtons()) {
            mImageViewTrackInformationNameEdit.setBackgroundResource(AppSettings.getInstance().getRippleBackground());
            mImageViewTrackInformationDescriptionEdit.setBackgroundResource(AppSettings.getInstance().getRippleBackground());
            mImageViewTrackInformationCommentEdit.setBackgroundResource(AppSettings.getInstance().getRippleBackground());
            mImageViewTrackInformationSourceEdit.setBackgroundResource(AppSettings.getInstance().getRippleBackground());
            mImageViewTrackInformationNumberEdit.setBackgroundResource(AppSettings.getInstance().getRippleBackground());
            mImageViewTrackInformationTypeEdit.setBackgroundResource(AppSettings.getInstance().getRippleBackground());
            mImageViewTrackInformationLinksEdit.setBackgroundResource(AppSettings.getInstance().getRippleBackground());
            mImageViewTrackFileInformationNameEdit.setBackgroundResource(AppSettings.getInstance().getRippleBackground());
            mImageViewTrackFileInformationDescriptionEdit.setBackgroundResource(AppSettings.getInstance().getRippleBackground());
            mImageViewTrackFileInformationCreatorEdit.setBackgroundResource(AppSettings.getInstance().getRippleBackground());
            mImageViewTrackFileInformationAuthorEdit.setBackgroundResource(AppSettings.getInstance().getRippleBackground());
            mImageViewTrackFileInformationCopyrightEdit.setBackgroundResource(AppSettings.getInstance().getRippleBackground());
            mImageViewTrackFileInformationUtcTimeEdit.setBackgroundResource(AppSettings.getInstance().getRippleBackground());
            mImageViewTrackFileInformationKeywordsEdit.setBackgroundResource(AppSettings.getInstance().getRippleBackground());
            mImageViewTrackFileInformationLinksEdit.setBackgroundResource(AppSettings.getInstance().getRippleBackground());

            // Unlike the other text fields, the name rejects empty input: an empty result leaves
            // the old name unchanged. A change also updates the host activity title and asks the
            // main activity to redraw markers and hide its graph.
            mImageViewTrackInformationNameEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    // The track is re-resolved at click time instead of using the one from
                    // onCreateView, so edits go to the currently indexed track.
                    final Track track = getTrack();

                    // tracksFile here is the value captured when the view was created; it is used
                    // only for the visibility flag in the activity title.
                    if (track != null && tracksFile != null) {
                        Dialog.showEnterTextInputDialog(getActivity(), getString(R.string.tracks_routes_info_track_name), track.mName, new SimpleCallbackParam<EditText>() {
                            @Override
                            public void call(EditText value) {
                                // getText() may be null, and an empty string would leave the track
                                // without a name, so both are ignored.
                                if (value.getText() != null && !value.getText().toString().equals("")) {
                                    track.mName = value.getText().toString();

                                    if (getActivity() instanceof InfoBaseActivity) {
                                        ((InfoBaseActivity) getActivity()).setTitle(track.mName, track.mVisible && tracksFile.mTracksVisible);
                                    }

                                    // Marks the track as modified (and syncs Trackbook files)
                                    // before repainting, so the repaint shows the export button.
                                    onEditTrack(track);
                                    showTrack();

                                    AppState.getInstance().mMainActivity.mRedrawMarkers = true;
                                    AppState.getInstance().mMainActivity.mHideGraph = true;
                                }
                            }
                        });
                    }
                }
            });

            // Description edits accept an empty string, which clears the description; markers are
            // redrawn afterwards.
            mImageViewTrackInformationDescriptionEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    final Track track = getTrack();

                    if (track != null) {
                        Dialog.showEnterMultilineTextInputDialog(getActivity(), getString(R.string.tracks_routes_info_track_description), track.mDesc, new SimpleCallbackParam<EditText>() {
                            @Override
                            public void call(EditText value) {
                                // Only a null Editable is rejected here, so saving an empty field
                                // stores "".
                                if (value.getText() != null) {
                                    track.mDesc = value.getText().toString();

                                    onEditTrack(track);
                                    showTrack();

                                    AppState.getInstance().mMainActivity.mRedrawMarkers = true;
                                }
                            }
                        });
                    }
                }
            });

            // Comment edits follow the description pattern but do not flag a marker redraw.
            mImageViewTrackInformationCommentEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    final Track track = getTrack();

                    if (track != null) {
                        Dialog.showEnterMultilineTextInputDialog(getActivity(), getString(R.string.tracks_routes_info_track_comment), track.mCmt, new SimpleCallbackParam<EditText>() {
                            @Override
                            public void call(EditText value) {
                                if (value.getText() != null) {
                                    track.mCmt = value.getText().toString();

                                    onEditTrack(track);
                                    showTrack();
                                }
                            }
                        });
                    }
                }
            });

            // Source, number and type use the single-line or integer input dialogs and store the
            // entered text as is, empty included.
            mImageViewTrackInformationSourceEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Track track = getTrack();

                    if (track != null) {
                        Dialog.showEnterTextInputDialog(getActivity(), getString(R.string.tracks_routes_info_track_source), track.mSrc, new SimpleCallbackParam<EditText>() {
                            @Override
                            public void call(EditText value) {
                                if (value.getText() != null) {
                                    track.mSrc = value.getText().toString();

                                    onEditTrack(track);
                                    showTrack();
                                }
                            }
                        });
                    }
                }
            });

            mImageViewTrackInformationNumberEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Track track = getTrack();

                    if (track != null) {
                        // The integer dialog constrains the input, but the value is stored in
                        // track.mNumber as its text.
                        Dialog.showEnterIntegerNumberInputDialog(getActivity(), getString(R.string.tracks_routes_info_track_number), track.mNumber, new SimpleCallbackParam<EditText>() {
                            @Override
                            public void call(EditText value) {
                                if (value.getText() != null) {
                                    track.mNumber = value.getText().toString();

                                    onEditTrack(track);
                                    showTrack();
                                }
                            }
                        });
                    }
                }
            });

            mImageViewTrackInformationTypeEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Track track = getTrack();

                    if (track != null) {
                        Dialog.showEnterTextInputDialog(getActivity(), getString(R.string.tracks_routes_info_track_type), track.mType, new SimpleCallbackParam<EditText>() {
                            @Override
                            public void call(EditText value) {
                                if (value.getText() != null) {
                                    track.mType = value.getText().toString();

                                    onEditTrack(track);
                                    showTrack();
                                }
                            }
                        });
                    }
                }
            });

            // The links dialog returns a replacement list that is assigned in one step, so all of
            // the track's links are replaced together.
            mImageViewTrackInformationLinksEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Track track = getTrack();

                    if (track != null) {
                        Dialog.showEditLinksDialog(getActivity(), track.mLinks, getLayoutInflater(), new SimpleCallbackParam< ArrayList<String> >() {
                            @Override
                            public void call(ArrayList<String> value) {
                                track.mLinks = value;

                                onEditTrack(track);
                                showTrack();
                            }
                        });
                    }
                }
            });

            // Tracks-file edits call onEditTracksFile, which only sets the file's modified flag;
            // unlike onEditTrack there is no Trackbook sync or cache save.
            mImageViewTrackFileInformationNameEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final TracksFile currentTracksFile = getTracksFile();

                    if (currentTracksFile != null) {
                        Dialog.showEnterTextInputDialog(getActivity(), getString(R.string.track_file_info_name), currentTracksFile.mName, new SimpleCallbackParam<EditText>() {
                            @Override
                            public void call(EditText value) {
                                if (value.getText() != null) {
                                    currentTracksFile.mName = value.getText().toString();

                                    onEditTracksFile(currentTracksFile);
                                    showTrack();
                                }
                            }
                        });
                    }
                }
            });

            mImageViewTrackFileInformationDescriptionEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final TracksFile currentTracksFile = getTracksFile();

                    if (currentTracksFile != null) {
                        Dialog.showEnterMultilineTextInputDialog(getActivity(), getString(R.string.track_file_info_description), currentTracksFile.mDesc, new SimpleCallbackParam<EditText>() {
                            @Override
                            public void call(EditText value) {
                                if (value.getText() != null) {
                                    currentTracksFile.mDesc = value.getText().toString();

                                    onEditTracksFile(currentTracksFile);
                                    showTrack();
                                }
                            }
                        });
                    }
                }
            });

            mImageViewTrackFileInformationCreatorEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final TracksFile currentTracksFile = getTracksFile();

                    if (currentTracksFile != null) {
                        Dialog.showEnterTextInputDialog(getActivity(), getString(R.string.track_file_info_creator), currentTracksFile.mCreator, new SimpleCallbackParam<EditText>() {
                            @Override
                            public void call(EditText value) {
                                if (value.getText() != null) {
                                    currentTracksFile.mCreator = value.getText().toString();

                                    onEditTracksFile(currentTracksFile);
                                    showTrack();
                                }
                            }
                        });
                    }
                }
            });

            mImageViewTrackFileInformationAuthorEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final TracksFile currentTracksFile = getTracksFile();

                    if (currentTracksFile != null) {
                        // The three author fields are packed as name, email, link; the callback
                        // unpacks value[0..2] in the same order, so both places must change
                        // together.
                        String[] author = {currentTracksFile.mAuthorName, currentTracksFile.mAuthorEmail, currentTracksFile.mAuthorLink};

                        Dialog.showEditAuthorDialog(getActivity(), author, getLayoutInflater(), new SimpleCallbackParam<String[]>() {
                            @Override
                            public void call(String[] value) {
                                currentTracksFile.mAuthorName = value[0];
                                currentTracksFile.mAuthorEmail = value[1];
                                currentTracksFile.mAuthorLink = value[2];

                                onEditTracksFile(currentTracksFile);
                                showTrack();
                            }
                        });
                    }
                }
            });

            mImageViewTrackFileInformationCopyrightEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final TracksFile currentTracksFile = getTracksFile();

                    if (currentTracksFile != null) {
                        String[] copyright = {currentTracksFile.mCopyrightAuthor, currentTracksFile.mCopyrightYear, currentTracksFile.mCopyrightLicense};

                        Dialog.showEditCopyrightDialog(getActivity(), copyright, getLayoutInflater(), new SimpleCallbackParam<String[]>() {
                            @Override
                            public void call(String[] value) {
                                currentTracksFile.mCopyrightAuthor = value[0];
                                currentTracksFile.mCopyrightYear = value[1];
                                currentTracksFile.mCopyrightLicense = value[2];

                                onEditTracksFile(currentTracksFile);
                                showTrack();
                            }
                        });
                    }
                }
            });

            mImageViewTrackFileInformationUtcTimeEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final TracksFile currentTracksFile = getTracksFile();

                    if (currentTracksFile != null) {
                        long utc_time_millis = currentTracksFile.mTime;

                        // A stored time of 0 is treated as "not set" and the picker opens at the
                        // current time; any other value opens at that instant, e.g. 1000 opens one
                        // second after the epoch.
                        DateTime utc_time_date_time = (utc_time_millis == 0) ? DateTime.now() : new DateTime(utc_time_millis);

                        Dialog.showDateTimeDialog(getActivity(), utc_time_date_time, null, new SimpleCallbackParam<DateTime>() {
                            @Override
                            public void call(DateTime value) {
                                // The picked DateTime is stored as epoch milliseconds, the same
                                // unit that was read from mTime above.
                                currentTracksFile.mTime = value.getMillis();

                                onEditTracksFile(currentTracksFile);
                                showTrack();
                            }
                        });
                    }
                }
            });

            mImageViewTrackFileInformationKeywordsEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final TracksFile currentTracksFile = getTracksFile();

                    if (currentTracksFile != null) {
                        Dialog.showEnterMultilineTextInputDialog(getActivity(), getString(R.string.track_file_info_keywords), currentTracksFile.mKeywords, new SimpleCallbackParam<EditText>() {
                            @Override
                            public void call(EditText value) {
                                if (value.getText() != null) {
                                    currentTracksFile.mKeywords = value.getText().toString();

                                    onEditTracksFile(currentTracksFile);
                                    showTrack();
                                }
                            }
                        });
                    }
                }
            });

            // Replaces the tracks file's whole links list with the dialog result, as for track
            // links.
            mImageViewTrackFileInformationLinksEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final TracksFile currentTracksFile = getTracksFile();

                    if (currentTracksFile != null) {
                        Dialog.showEditLinksDialog(getActivity(), currentTracksFile.mLinks, getLayoutInflater(), new SimpleCallbackParam< ArrayList<String> >() {
                            @Override
                            public void call(ArrayList<String> value) {
                                currentTracksFile.mLinks = value;

                                onEditTracksFile(currentTracksFile);
                                showTrack();
                            }
                        });
                    }
                }
            });
        }
        else {
            // Without edit permission every edit icon is removed from layout, so none can be
            // tapped.
            mImageViewTrackInformationNameEdit.setVisibility(View.GONE);
            mImageViewTrackInformationDescriptionEdit.setVisibility(View.GONE);
            mImageViewTrackInformationCommentEdit.setVisibility(View.GONE);
            mImageViewTrackInformationSourceEdit.setVisibility(View.GONE);
            mImageViewTrackInformationNumberEdit.setVisibility(View.GONE);
            mImageViewTrackInformationTypeEdit.setVisibility(View.GONE);
            mImageViewTrackInformationLinksEdit.setVisibility(View.GONE);
            mImageViewTrackFileInformationNameEdit.setVisibility(View.GONE);
            mImageViewTrackFileInformationDescriptionEdit.setVisibility(View.GONE);
            mImageViewTrackFileInformationCreatorEdit.setVisibility(View.GONE);
            mImageViewTrackFileInformationAuthorEdit.setVisibility(View.GONE);
            mImageViewTrackFileInformationCopyrightEdit.setVisibility(View.GONE);
            mImageViewTrackFileInformationUtcTimeEdit.setVisibility(View.GONE);
            mImageViewTrackFileInformationKeywordsEdit.setVisibility(View.GONE);
            mImageViewTrackFileInformationLinksEdit.setVisibility(View.GONE);
        }

        // Relies on the fragment being attached, which holds during onCreateView.
        mClipboardManager = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);

        // Fills every section now that all views are bound; showTrack uses nearly every field
        // found above.
        showTrack();

        return mView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (mRegeneratePreviewTask != null) {
            mRegeneratePreviewTask.cancel(true);
        }

        if (mRegenerateGraphTask != null) {
            mRegenerateGraphTask.cancel(true);
        }

        if (mReverseDirectionTrackTask != null) {
            mReverseDirectionTrackTask.cancel(true);
        }

        if (mAddTrackElevationTask != null) {
            mAddTrackElevationTask.cancel(true);
        }

        if (mProcessTrackTask != null) {
            mProcessTrackTask.cancel(true);
        }

        if (mImageLoaderTask != null) {
            mImageLoaderTask.cancel(true);
        }

        // Recycled after the tasks are cancelled so a late showPreview or showGraph is less likely
        // to draw with a recycled bitmap.
        if (mDecodedPreview != null) {
            mDecodedPreview.recycle();
        }

        if (mDecodedGraph != null) {
            mDecodedGraph.recycle();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        mOnTrackColorChanged = null;
    }

    /**
     * Sets the track's metadata flag, which makes updateFabExportUpload offer export. For tracks
     * files reporting isTrackbookTracksFile(), the edit is also passed to TrackbookState and the
     * file is saved to the cache straight away.
     */
    public void onEditTrack(Track track) {
        track.mMetadataModified = true;

        TracksFile tracksFile = getTracksFile();

        if (tracksFile != null && tracksFile.isTrackbookTracksFile()) {
            TrackbookState.getInstance().onEditTrack(getActivity(), track);

            tracksFile.saveToCache(getActivity(), false);
        }
    }

    /**
     * Only raises the file's metadata flag; the file is not saved here.
     */
    public void onEditTracksFile(TracksFile tracksFile) {
        tracksFile.mMetadataModified = true;
    }

    @Override
    public void onExportTracksFileComplete(TracksFile tracksFile, String filePath, HashSet<Integer> exportTracksIdxs) {
        Track track = getTrack();

        if (tracksFile != null && track != null) {
            tracksFile.mMetadataModified = false;
            tracksFile.mTracksAddedDeleted = false;
            tracksFile.mWaypointsAddedDeleted = false;
            track.mMetadataModified = false;
            track.mDataModified = false;

            // The export callback may come from a worker thread, so the repaint is posted to the
            // UI thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showTrack();
                }
            });
        }

        // Runs even when the flags were not cleared because the file or track was missing.
        executeProcessTrack(track);
    }

    @Override
    public void onExportTracksFileFailure(TracksFile tracksFile, String filePath, HashSet<Integer> exportTracksIdxs) {
        executeProcessTrack(getTrack());
    }

    @Override
    public void onFileBrowserBaseComplete(final ArrayList<String> checkedFiles, Bundle bundle) {
        if (checkedFiles.size() > 0 && bundle != null) {
            String action = bundle.getString("ARG_DIRECTORY");

            if (action != null && action.equals("VALUE_ARG_DIRECTORY_MAP_SCREENSHOTS")) {
                if (checkedFiles.get(0) != null && mCurrentTrack != null) {
                    final Track track = getTrack();

                    if (track != null) {
                        String fileNameDialogTitle = TrackInfoFragment.this.getString(R.string.dialog_file_name);
                        // The suggested file name is derived from the track name by
                        // FileSystem.trackNameToFileName.
                        String fileNameDialogDefaultValue = FileSystem.trackNameToFileName(getActivity(), track.mName);

                        Dialog.showEnterTextInputDialog(getActivity(), fileNameDialogTitle, fileNameDialogDefaultValue, new SimpleCallbackParam<EditText>() {
                            @Override
                            public void call(EditText value) {
                                // An empty name is ignored; otherwise ".jpg" is appended, so a
                                // directory <dir> and the name walk produce <dir>/walk.jpg using
                                // the platform separator.
                                if (value.getText() != null && !value.getText().toString().equals("")) {
                                    String filePath = checkedFiles.get(0) + File.separator + value.getText().toString() + ".jpg";
                                    screenshotImageSave(filePath);
                                }
                            }
                        });
                    }
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        regeneratePreview();
        regenerateGraphs();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (getArguments() != null) {
            outState.putAll(getArguments());
        }

        outState.putString("ARG_INDEX", mCurrentTrack != null ? mCurrentTrack.toString() : null);
    }

    @Override
    public void onUploadButtonClick() {
        if (getActivity() != null) {
            if (Connectivity.isConnected(getActivity())) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(getString(R.string.dialog_trackbook_confirm_track_upload));
                builder.setPositiveButton(getString(R.string.dialog_button_yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Track track = getTrack();
                        // A track with 0 or 1 points is not uploaded and the user gets no message.
                        if (track != null && track.mTrackPoints.size() > 1) {
                            if (mUploadToTrackbookTask == null || mUploadToTrackbookTask.getStatus() != AsyncTask.Status.RUNNING) {
                                // The upload task takes an array, so the single track is wrapped
                                // in a one-element array.
                                Track[] tracks = {track};

                                mUploadToTrackbookTask = new UploadToTrackbookTask(getActivity(), tracks, true);
                                mUploadToTrackbookTask.execute();
                            }
                        }
                    }
                });

                builder.setNegativeButton(getString(R.string.dialog_button_no), null);

                builder.show();
            }
            else {
                Dialog.showOkDialog(getActivity(), R.string.dialog_not_connected_to_internet);
            }
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (!canShowEditButtons()) {
            Util.removeMargins(mTextViewTrackInformationNameValue);
            Util.removeMargins((View) mWebViewTrackInformationDescriptionValue.getParent());
            Util.removeMargins(mTextViewTrackInformationCommentValue);
            Util.removeMargins(mTextViewTrackInformationSourceValue);
            Util.removeMargins(mTextViewTrackInformationNumberValue);
            Util.removeMargins(mTextViewTrackInformationTypeValue);
            Util.removeMargins(mTextViewTrackInformationLinksValue);
        }
    }

    /**
     * Skipped when graphs are disabled, the index is null, a graph task is still RUNNING or the
     * track no longer resolves; the task captures the Track resolved here.
     */
    public void regenerateGraphs() {
        if (AppSettings.getInstance().mShowTrackGraph && mCurrentTrack != null) {
            if (mRegenerateGraphTask == null || mRegenerateGraphTask.getStatus() != AsyncTask.Status.RUNNING) {
                Track track = getTrack();

                if (track != null) {
                    mRegenerateGraphTask = new RegenerateGraphTask(track);
                    mRegenerateGraphTask.execute();
                }
            }
        }
    }

    /**
     * Same guards as regenerateGraphs, using the preview setting; the index is also passed because
     * generatePreview takes it.
     */
    public void regeneratePreview() {
        if (AppSettings.getInstance().mShowTrackPreview && mCurrentTrack != null) {
            if (mRegeneratePreviewTask == null || mRegeneratePreviewTask.getStatus() != AsyncTask.Status.RUNNING) {
                Track track = getTrack();

                if (track != null) {
                    mRegeneratePreviewTask = new RegeneratePreviewTask(track, mCurrentTrack);
                    mRegeneratePreviewTask.execute();
                }
            }
        }
    }

    /**
     * Offers setting or removing a custom colour. Both paths notify the host activity, regenerate
     * the preview, save the tracks file to the cache and ask the main activity to redraw tracks.
     */
    public void setCustomColor() {
        CharSequence[] menuItems = {
                getString(R.string.tracks_routes_info_menu_set_custom_color),
                getString(R.string.tracks_routes_info_menu_delete_custom_color)
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.dialog_options));
        builder.setItems(menuItems, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final Track track = getTrack();
                if (track != null) {
                    if (which == 0) {
                        // The picker starts from the stored custom colour only when custom colours
                        // are enabled globally and the track has one; otherwise it starts from the
                        // colour getColor derives for this index.
                        int color = AppSettings.getInstance().mTrackCustomColor && track.mCustomColor ? track.mColor : track.getColor(mCurrentTrack);
                        final ColorPickerDialog dialogColorPicker = new ColorPickerDialog(getActivity(), color);
                        dialogColorPicker.setTitle(R.string.tracks_routes_info_menu_set_custom_color);
                        final int originalColor = color;
                        dialogColorPicker.setOnColorChangedListener(new ColorPickerDialog.OnColorChangedListener() {
                            @Override
                            public void onColorChanged(int color) {
                                // Choosing the colour the picker started with changes nothing, so
                                // the track is not marked as having a custom colour and nothing is
                                // saved.
                                if (color != originalColor) {
                                    track.mCustomColor = true;
                                    track.mColor = color;

                                    if (mOnTrackColorChanged != null) {
                                        mOnTrackColorChanged.onTrackColorChanged(mCurrentTrack);
                                    }

                                    regeneratePreview();

                                    TracksFile tracksFile = track.getTracksFile();
                                    tracksFile.saveToCache(getActivity());

                                    AppState.getInstance().mMainActivity.mRedrawTracks = true;
                                }
                            }
                        });
                        // The alpha slider and hex input let the chosen colour include
                        // transparency and be typed as a hex value.
                        dialogColorPicker.setAlphaSliderVisible(true);
                        dialogColorPicker.setHexValueEnabled(true);
                        dialogColorPicker.show();
                    }
                    else if (which == 1) {
                        // Removing the custom colour resets the flag and stores 0 in mColor, so
                        // the track falls back to the derived colour.
                        track.mCustomColor = false;
                        track.mColor = 0;

                        if (mOnTrackColorChanged != null) {
                            mOnTrackColorChanged.onTrackColorChanged(mCurrentTrack);
                        }

                        regeneratePreview();

                        TracksFile tracksFile = track.getTracksFile();
                        tracksFile.saveToCache(getActivity());

                        AppState.getInstance().mMainActivity.mRedrawTracks = true;
                    }
                }
            }
        });
        builder.show();
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);

        if (menuVisible && mCurrentTrack != null) {
            TracksFile tracksFile = AppState.getInstance().getAllTracksFiles().getTracksFileForTrack(mCurrentTrack);

            if (tracksFile != null && tracksFile.hasFile()) {
                setTrackFileInformationVisibility(AppSettings.getInstance().mTrackInfoShowFileInfo);
            }
            else {
                setTrackFileInformationVisibility(false);
            }
        }
    }

    /**
     * Returns to the caller with a "show this track" request and finishes the host activity.
     * Nothing happens when the index is null or when the track, or its whole tracks file, is
     * hidden, since a hidden track could not be shown on the map.
     */
    public void showOnMap() {
        if (mCurrentTrack != null) {
            TracksFile tracksFile = getTracksFile();

            Track track = getTrack();

            if (tracksFile == null || !tracksFile.mTracksVisible || track == null || !track.mVisible) {
                return;
            }

            Intent result = new Intent();
            result.putExtra("EXTRA_ACTION", VALUE_EXTRA_ACTION_SHOW_TRACK);
            result.putExtra(EXTRA_TRACK_INDEX, mCurrentTrack.toString());

            // The caller receives RESULT_OK with "EXTRA_ACTION" set to
            // VALUE_EXTRA_ACTION_SHOW_TRACK and the index string under EXTRA_TRACK_INDEX.
            getActivity().setResult(Activity.RESULT_OK, result);
            getActivity().finish();
        }
    }

    @Override
    public void showOptionsContextMenu(View view) {
        try {
            PopupMenu popup = new PopupMenu(getActivity(), view);
            popup.getMenuInflater().inflate(R.menu.track_info, popup.getMenu());

            // The last menu item is treated as the show-file-info toggle, so its checkmark depends
            // on the item order in R.menu.track_info.
            if (popup.getMenu().size() > 0) {
                popup.getMenu().getItem(popup.getMenu().size() - 1).setChecked(AppSettings.getInstance().mTrackInfoShowFileInfo);
            }

            final Track track = getTrack();

            // When the track already has elevation or elevation-change data, the "add elevation"
            // item is relabelled as "fix"; it still calls addElevationData, which then asks before
            // overwriting.
            if (track != null && (track.hasData(Track.DATA_ELEVATION) || track.hasData(Track.DATA_ELEVATION_CHANGE))) {
                MenuItem menu_item = popup.getMenu().findItem(R.id.menu_add_elevation_data);

                if (menu_item != null) {
                    menu_item.setTitle(R.string.tracks_routes_info_menu_fix_elevation_data);
                }
            }

            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    if (item.getItemId() == R.id.menu_set_custom_color) {
                        setCustomColor();
                    }
                    else if (item.getItemId() == R.id.menu_reverse_direction) {
                        reverseDirection();
                    }
                    else if (item.getItemId() == R.id.menu_add_elevation_data) {
                        addElevationData();
                    }
                    else if (item.getItemId() == R.id.menu_show_on_map) {
                        showOnMap();
                    }
                    else if (item.getItemId() == R.id.menu_show_segments) {
                        showSegments();
                    }
                    else if (item.getItemId() == R.id.menu_take_screenshot) {
                        takeScreenshot();
                    }
                    else if (item.getItemId() == R.id.menu_show_file_info) {
                        // The checkmark is flipped by hand and the new state is written to
                        // AppSettings before the section visibility is updated.
                        item.setChecked(!item.isChecked());
                        AppSettings.getInstance().mTrackInfoShowFileInfo = item.isChecked();

                        if (mCurrentTrack != null) {
                            TracksFile tracksFile = AppState.getInstance().getAllTracksFiles().getTracksFileForTrack(mCurrentTrack);

                            // Same rule as setMenuVisibility: file information is visible only
                            // when the tracks file has a file and the setting is on.
                            if (tracksFile != null && tracksFile.hasFile()) {
                                setTrackFileInformationVisibility(AppSettings.getInstance().mTrackInfoShowFileInfo);
                            }
                            else {
                                setTrackFileInformationVisibility(false);
                            }
                        }
                    }

                    // Every item, known or not, is reported as handled.
                    return true;
                }
            });
            popup.show();
        }
        catch (NoClassDefFoundError e) {
            // Popup menu not available on this device
        }
    }

    /**
     * Opens the segments screen for this track; a null index is passed as a null extra.
     */
    public void showSegments() {
        Intent segmentActivity = new Intent(getActivity(), SegmentsActivity.class);
        segmentActivity.putExtra(TrackInfoFragment.EXTRA_TRACK_INDEX, mCurrentTrack != null ? mCurrentTrack.toString() : null);
        startActivity(segmentActivity);
    }

    /**
     * Repaints every section from the currently resolved Track and TracksFile. The floating button
     * is updated first, even when the track cannot be resolved, so it is hidden in that case along
     * with the rest of the content.
     */
    public void showTrack() {
        final TracksFile tracksFile = getTracksFile();
        final Track track = getTrack();

        updateFabExportUpload();

        if (tracksFile != null && track != null) {
            mRelativeLayoutTrack.setVisibility(View.VISIBLE);

            // Statistics section
            Text.formatTextView(getActivity(), mTextViewStatisticsLengthValue, track.formatLength(true));
            Text.formatTextView(getActivity(), mTextViewStatisticsElevationGainValue, track.formatElevationGain(true, true));
            Text.formatTextView(getActivity(), mTextViewStatisticsElevationLossValue, track.formatElevationLoss(true, true));
            Text.formatTextView(getActivity(), mTextViewStatisticsElevationDifferenceValue, track.formatElevationDifference(true, true));

            if (track.hasData(Track.DATA_ELEVATION)) {
                mLinearLayoutStatisticsElevationLengths.setVisibility(View.VISIBLE);
                Text.formatTextView(getActivity(), mTextViewStatisticsElevationLengthsValue, track.formatLengthsElevation(true));
            }
            else {
                mLinearLayoutStatisticsElevationLengths.setVisibility(View.GONE);
            }

            // Without time data the six time-based rows (start, end, both durations and both
            // paces) are hidden together.
            if (track.hasTimeData()) {
                mLinearLayoutStatisticsStartTime.setVisibility(View.VISIBLE);
                mLinearLayoutStatisticsEndTime.setVisibility(View.VISIBLE);
                mLinearLayoutStatisticsDuration.setVisibility(View.VISIBLE);
                mLinearLayoutStatisticsDurationMovement.setVisibility(View.VISIBLE);
                mLinearLayoutStatisticsPace.setVisibility(View.VISIBLE);
                mLinearLayoutStatisticsPaceMovement.setVisibility(View.VISIBLE);
                Text.formatTextView(getActivity(), mTextViewStatisticsStartTimeValue, track.getStartTime(getActivity()));
                Text.formatTextView(getActivity(), mTextViewStatisticsEndTimeValue, track.getEndTime(getActivity()));
                Text.formatTextView(getActivity(), mTextViewStatisticsDurationValue, track.formatDuration());
                Text.formatTextView(getActivity(), mTextViewStatisticsDurationMovementValue, track.formatDurationMovement());
                Text.formatTextView(getActivity(), mTextViewStatisticsPaceValue, track.formatPace());
                Text.formatTextView(getActivity(), mTextViewStatisticsPaceMovementValue, track.formatPaceMovement());
            }
            else {
                mLinearLayoutStatisticsStartTime.setVisibility(View.GONE);
                mLinearLayoutStatisticsEndTime.setVisibility(View.GONE);
                mLinearLayoutStatisticsDuration.setVisibility(View.GONE);
                mLinearLayoutStatisticsDurationMovement.setVisibility(View.GONE);
                mLinearLayoutStatisticsPace.setVisibility(View.GONE);
                mLinearLayoutStatisticsPaceMovement.setVisibility(View.GONE);
            }

            // Maximum speed change sits in the speed group, so it is hidden whenever the track has
            // no speed data, whatever its speed-change data.
            if (track.hasData(Track.DATA_SPEED)) {
                mLinearLayoutStatisticsAvgSpeed.setVisibility(View.VISIBLE);
                mLinearLayoutStatisticsAvgSpeedMovement.setVisibility(View.VISIBLE);
                mLinearLayoutStatisticsMaxSpeed.setVisibility(View.VISIBLE);
                mLinearLayoutStatisticsMaxSpeedChange.setVisibility(View.VISIBLE);
                Text.formatTextView(getActivity(), mTextViewStatisticsAvgSpeedValue, track.formatDataAvg(Track.DATA_SPEED, true, true));
                Text.formatTextView(getActivity(), mTextViewStatisticsAvgSpeedMovementValue, track.formatSpeedMovementAvg(true, true));
                Text.formatTextView(getActivity(), mTextViewStatisticsMaxSpeedValue, track.formatDataMax(Track.DATA_SPEED, true, true));
                Text.formatTextView(getActivity(), mTextViewStatisticsMaxSpeedChangeValue, track.formatDataMax(Track.DATA_SPEED_CHANGE, true, true));
            }
            else {
                mLinearLayoutStatisticsAvgSpeed.setVisibility(View.GONE);
                mLinearLayoutStatisticsAvgSpeedMovement.setVisibility(View.GONE);
                mLinearLayoutStatisticsMaxSpeed.setVisibility(View.GONE);
                mLinearLayoutStatisticsMaxSpeedChange.setVisibility(View.GONE);
            }

            if (track.hasData(Track.DATA_CADENCE)) {
                mLinearLayoutStatisticsAvgCadence.setVisibility(View.VISIBLE);
                mLinearLayoutStatisticsMaxCadence.setVisibility(View.VISIBLE);
                Text.formatTextView(getActivity(), mTextViewStatisticsAvgCadenceValue, track.formatDataAvg(Track.DATA_CADENCE, true, true));
                Text.formatTextView(getActivity(), mTextViewStatisticsMaxCadenceValue, track.formatDataMax(Track.DATA_CADENCE, true, true));
            }
            else {
                mLinearLayoutStatisticsAvgCadence.setVisibility(View.GONE);
                mLinearLayoutStatisticsMaxCadence.setVisibility(View.GONE);
            }

            if (track.hasData(Track.DATA_HEART_RATE)) {
                mLinearLayoutStatisticsAvgHeartrate.setVisibility(View.VISIBLE);
                mLinearLayoutStatisticsMaxHeartrate.setVisibility(View.VISIBLE);
                Text.formatTextView(getActivity(), mTextViewStatisticsAvgHeartrateValue, track.formatDataAvg(Track.DATA_HEART_RATE, true, true));
                Text.formatTextView(getActivity(), mTextViewStatisticsMaxHeartrateValue, track.formatDataMax(Track.DATA_HEART_RATE, true, true));
            }
            else {
                mLinearLayoutStatisticsAvgHeartrate.setVisibility(View.GONE);
                mLinearLayoutStatisticsMaxHeartrate.setVisibility(View.GONE);
            }

            if (track.hasData(Track.DATA_POWER)) {
                mLinearLayoutStatisticsAvgPower.setVisibility(View.VISIBLE);
                mLinearLayoutStatisticsMaxPower.setVisibility(View.VISIBLE);
                Text.formatTextView(getActivity(), mTextViewStatisticsAvgPowerValue, track.formatDataAvg(Track.DATA_POWER, true, true));
                Text.formatTextView(getActivity(), mTextViewStatisticsMaxPowerValue, track.formatDataMax(Track.DATA_POWER, true, true));
            }
            else {
                mLinearLayoutStatisticsAvgPower.setVisibility(View.GONE);
                mLinearLayoutStatisticsMaxPower.setVisibility(View.GONE);
            }

            if (track.hasData(Track.DATA_TEMPERATURE)) {
                mLinearLayoutStatisticsAvgTemperature.setVisibility(View.VISIBLE);
                mLinearLayoutStatisticsMaxTemperature.setVisibility(View.VISIBLE);
                Text.formatTextView(getActivity(), mTextViewStatisticsAvgTemperatureValue, track.formatDataAvg(Track.DATA_TEMPERATURE, true, true));
                Text.formatTextView(getActivity(), mTextViewStatisticsMaxTemperatureValue, track.formatDataMax(Track.DATA_TEMPERATURE, true, true));
            }
            else {
                mLinearLayoutStatisticsAvgTemperature.setVisibility(View.GONE);
                mLinearLayoutStatisticsMaxTemperature.setVisibility(View.GONE);
            }

            // Track information section
            mTextViewTrackInformationNameValue.setText(Text.formatValue(getActivity(), track.mName));

            // Unescaped twice so that doubly encoded entities are restored: "&amp;lt;b&amp;gt;"
            // becomes "&lt;b&gt;" after the first pass and "<b>" after the second. Plain URLs are
            // then turned into HTML links.
            String description = StringEscapeUtils.unescapeHtml4(StringEscapeUtils.unescapeHtml4(track.mDesc));
            description = Text.createHTMLLinks(description);
            // The WebView background is matched to the second entry of mItemBackgroundColors so
            // the description blends with its row.
            String background = Util.color2rgb(mItemBackgroundColors[1]);
            // The base URL is the tracks file's path, so relative references in the description
            // resolve against the file's location.
            mWebViewTrackInformationDescriptionValue.loadDataWithBaseURL(
                    "file://" + tracksFile.mFilePath,
                    Text.formatHTMLValue(getActivity(), description, background),
                    "text/html; charset=UTF-8",
                    "UTF-8",
                    null);

            // Links are taken from the raw description, before unescaping, and the click listener
            // is attached only when at least one is found.
            ArrayList<String> links = Text.extractLinks(track.mDesc);
            if (links.size() > 0) {
                Text.setLinksOnClickListener(getActivity(), mWebViewTrackInformationDescriptionValue, links);
            }

            // Intercept link clicks locally so the application does not open a web browser
            mWebViewTrackInformationDescriptionValue.setWebViewClient(new WebViewClient() {
                @Override
                @TargetApi(Build.VERSION_CODES.N)
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    return true;
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    return true;
                }
            });

            // The start coordinate is formatted into parts that are joined with single spaces,
            // e.g. parts "a" and "b" give "a b". The whole string is underlined and link-coloured
            // to show it can be tapped.
            if (track.mTrackPoints.size() > 0) {
                final LatLng start = track.getStartLatLng();
                String[] coordinate = Unit.formatCoordinate(getActivity(), start);
                String start_coordinate_string = coordinate[0];

                for (int i = 1; i < coordinate.length; i++) {
                    start_coordinate_string += " " + coordinate[i];
                }

                SpannableString start_coordinate_span = new SpannableString(start_coordinate_string);
                start_coordinate_span.setSpan(new UnderlineSpan(), 0, start_coordinate_span.length(), 0);
                start_coordinate_span.setSpan(new ForegroundColorSpan(AppSettings.getInstance().getColor(R.attr.link_text)), 0, start_coordinate_span.length(), 0);
                mTextViewTrackInformationStartValue.setText(start_coordinate_span);
                mTextViewTrackInformationStartValue.setOnClickListener(new View.OnClickListener() {
                    @SuppressLint("NewApi")
                    @Override
                    public void onClick(View v) {
                        CharSequence[] menu = {
                                getActivity().getString(R.string.dialog_copy_to_clipboard),
                                getActivity().getString(R.string.dialog_show_in_google_maps)
                        };

                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(getActivity().getString(R.string.dialog_options));
                        builder.setItems(menu, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == 0) {
                                    // Copies the displayed, formatted text rather than the raw
                                    // numbers.
                                    ClipData clip = ClipData.newPlainText("LatLng", mTextViewTrackInformationStartValue.getText().toString());
                                    mClipboardManager.setPrimaryClip(clip);

                                    Toast.makeText(getActivity(), getActivity().getString(R.string.dialog_success_copy_to_clipboard), Toast.LENGTH_LONG).show();
                                }
                                else if (which == 1) {
                                    // The map search uses the raw latitude and longitude joined by
                                    // a comma, not the formatted text shown on screen.
                                    Intent showInGoogleMaps = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com/maps/search/?api=1&query=" + start.latitude + "," + start.longitude));
                                    startActivity(showInGoogleMaps);
                                }
                            }
                        });
                        builder.show();
                    }
                });
            }
            else {
                // With no points the text says not available and the listener is cleared, so a
                // listener from an earlier repaint cannot fire on stale coordinates.
                mTextViewTrackInformationStartValue.setText(getActivity().getString(R.string.other_not_available));
                mTextViewTrackInformationStartValue.setOnClickListener(null);
            }
            // Same handling for the end point; the check is repeated because the start block above
            // uses its own scope.
            if (track.mTrackPoints.size() > 0) {
                final LatLng end = track.getEndLatLng();
                String[] coordinate = Unit.formatCoordinate(getActivity(), end);
                String end_coordinate_string = coordinate[0];

                for (int i = 1; i < coordinate.length; i++) {
                    end_coordinate_string += " " + coordinate[i];
                }

                SpannableString end_coordinate_span = new SpannableString(end_coordinate_string);
                end_coordinate_span.setSpan(new UnderlineSpan(), 0, end_coordinate_span.length(), 0);
                end_coordinate_span.setSpan(new ForegroundColorSpan(AppSettings.getInstance().getColor(R.attr.link_text)), 0, end_coordinate_span.length(), 0);
                mTextViewTrackInformationEndValue.setText(end_coordinate_span);
                mTextViewTrackInformationEndValue.setOnClickListener(new View.OnClickListener() {
                    @SuppressLint("NewApi")
                    @Override
                    public void onClick(View v) {
                        CharSequence[] menu = {
                                getActivity().getString(R.string.dialog_copy_to_clipboard),
                                getActivity().getString(R.string.dialog_show_in_google_maps)
                        };

                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(getActivity().getString(R.string.dialog_options));
                        builder.setItems(menu, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == 0) {
                                    ClipData clip = ClipData.newPlainText("LatLng", mTextViewTrackInformationEndValue.getText().toString());
                                    mClipboardManager.setPrimaryClip(clip);

                                    Toast.makeText(getActivity(), getActivity().getString(R.string.dialog_success_copy_to_clipboard), Toast.LENGTH_LONG).show();
                                }
                                else if (which == 1) {
                                    Intent showInGoogleMaps = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com/maps/search/?api=1&query=" + end.latitude + "," + end.longitude));
                                    startActivity(showInGoogleMaps);
                                }
                            }
                        });
                        builder.show();
                    }
                });
            }
            else {
                mTextViewTrackInformationEndValue.setText(getActivity().getString(R.string.other_not_available));
                mTextViewTrackInformationEndValue.setOnClickListener(null);
            }

            // Counts come straight from the list sizes, so a track with no points shows 0.
            mTextViewTrackInformationPointsCountValue.setText(String.valueOf(track.mTrackPoints.size()));
            mTextViewTrackInformationSegmentsCountValue.setText(String.valueOf(track.mSegments.size()));
            mTextViewTrackInformationTrackTypeValue.setText(track.getTrackTypeString(getActivity()));
            mTextViewTrackInformationCommentValue.setText(Text.formatValue(getActivity(), track.mCmt));

            // Local links are resolved relative to the tracks file path, then joined with newlines
            // between entries but none at the end; three links give two newline characters.
            ArrayList<String> linksResolvedFile = Text.resolveLocalLinks(tracksFile.mFilePath, track.mLinks);
            String linksString = "";
            for (int i = 0; i < linksResolvedFile.size(); i++) {
                linksString = linksString + linksResolvedFile.get(i) + (i < linksResolvedFile.size() - 1 ? "\n" : "");
            }
            if (linksResolvedFile.size() > 0) {
                Text.setLinksOnClickListener(getActivity(), mTextViewTrackInformationLinksValue, linksResolvedFile);

                SpannableString spanString = new SpannableString(linksString);
                spanString.setSpan(new UnderlineSpan(), 0, spanString.length(), 0);
                spanString.setSpan(new ForegroundColorSpan(AppSettings.getInstance().getColor(R.attr.link_text)), 0, spanString.length(), 0);
                mTextViewTrackInformationLinksValue.setText(spanString);
            }
            else {
                mTextViewTrackInformationLinksValue.setText(getString(R.string.other_not_available));
            }

            // Source, number and type are shown only for GPX files or tracks not tied to a file
            // type; other formats hide these rows.
            if (tracksFile.mFileType == TrackFileType.GPX || tracksFile.mFileType == TrackFileType.NONE) {
                mLinearLayoutTrackInformationSource.setVisibility(View.VISIBLE);
                mLinearLayoutTrackInformationNumber.setVisibility(View.VISIBLE);
                mLinearLayoutTrackInformationType.setVisibility(View.VISIBLE);
                mTextViewTrackInformationSourceValue.setText(Text.formatValue(getActivity(), track.mSrc));
                mTextViewTrackInformationNumberValue.setText(Text.formatValue(getActivity(), track.mNumber));
                mTextViewTrackInformationTypeValue.setText(Text.formatValue(getActivity(), track.mType));
            }
            else {
                mLinearLayoutTrackInformationSource.setVisibility(View.GONE);
                mLinearLayoutTrackInformationNumber.setVisibility(View.GONE);
                mLinearLayoutTrackInformationType.setVisibility(View.GONE);
            }

            // Preview, graphs and background colours are applied after all rows have their final
            // visibility, since updateItemsBackgroundColors depends on which rows are shown.
            showPreview(track);
            showGraphs(track);

            updateItemsBackgroundColors(mLinearLayoutsTrackInformation);

            // File metadata is filled only when the tracks file has a file; otherwise the section
            // is hidden whatever the setting.
            if (tracksFile.hasFile()) {
                showTrackFileInformation(tracksFile);
                setTrackFileInformationVisibility(AppSettings.getInstance().mTrackInfoShowFileInfo);
            }
            else {
                setTrackFileInformationVisibility(false);
            }

            showImages(tracksFile, track);
        }
        else {
            mRelativeLayoutTrack.setVisibility(View.GONE);
        }
    }

    /**
     * Offers save, save-to and share for a screenshot of this screen; nothing happens when the
     * index is null or the track no longer resolves.
     */
    public void takeScreenshot() {
        if (mCurrentTrack != null) {
            final Track track = getTrack();

            if (track != null) {
                CharSequence[] menuItems = {
                        getString(R.string.dialog_button_save),
                        getString(R.string.dialog_button_save_to),
                        getString(R.string.dialog_button_share)
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getString(R.string.main_activity_menu_take_screenshot));
                builder.setItems(menuItems, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            // The name starts with a path separator so it can be appended directly
                            // to the screenshots directory.
                            final String fileName = File.separator + FileSystem.trackNameToFileName(getActivity(), track.mName) + ".jpg";
                            final String filePath = AppSettings.getInstance().mScreenshotsDir + fileName;

                            final RequestPermissionsWrapper.OnPermissionListener onPermissionListener = new RequestPermissionsWrapper.OnPermissionListener() {
                                @Override
                                public void onPermission() {
                                    // If the directories were never configured, the defaults are
                                    // set first; the path is rebuilt here from mScreenshotsDir so
                                    // it reflects the directory in effect after that step.
                                    if (!AppSettings.getInstance().isDirsSet()) {
                                        AppSettings.getInstance().setDefaultDirs(true);
                                    }

                                    screenshotImageSave(AppSettings.getInstance().mScreenshotsDir + fileName);
                                }
                            };

                            // From Android 11 (API R) writing requires all-files access: if it is
                            // missing, the system settings screen for the fixed package name is
                            // opened and the target file is remembered in mSaveScreenshotFile for
                            // when that screen returns with the given request code. Exceptions
                            // while launching it are ignored.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                if (!Environment.isExternalStorageManager()) {
                                    try {
                                        Intent intent = new Intent("android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION");
                                        Uri uri = Uri.fromParts("package", "com.velsarel.android.app.gpxviewer.pro", null);
                                        intent.setData(uri);
                                        startActivityForResult(intent, AppState.REQUEST_CODE_ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION_SAVE_SCREENSHOT);
                                        mSaveScreenshotFile = new File(filePath);
                                    }
                                    catch (Exception e) {
                                    }
                                }
                                else {
                                    onPermissionListener.onPermission();
                                }
                            }
                            else {
                                // Before API R the classic read/write storage permission is
                                // requested, and saving continues in onPermissionListener.
                                mRequestPermissionsWrapper.requestReadWriteStoragePermission(getActivity(), onPermissionListener, null, onPermissionListener);
                            }
                        }
                        else if (which == 1) {
                            screenshotImageSaveTo();
                        }
                        else if (which == 2) {
                            // Sharing writes the image into the share directory provided by
                            // DiskCache, with a file name derived from the track name.
                            String screenshotDirPath = DiskCache.getMapImagesShareDir(getActivity());
                            String screenshotFileName = FileSystem.trackNameToFileName(getActivity(), track.mName) + ".jpg";

                            screenshotShare(screenshotDirPath, screenshotFileName);
                        }
                    }
                });
                builder.show();
            }
        }
    }

    /**
     * Flips the track's visibility, saves the tracks file to the cache, notifies through
     * onTrackVisibilityChanged and updates the activity title and eye icon. When hiding or showing
     * is not allowed, an error is shown instead and nothing changes.
     */
    public void toggleShowItem() {
        if (canShowHideTracksWaypoints()) {
            Track track = getTrack();
            TracksFile tracksFile = getTracksFile();

            if (tracksFile != null && track != null) {
                track.mVisible = !track.mVisible;

                // Saved at once so the new visibility persists even if the screen is closed
                // without exporting.
                tracksFile.saveToCache(getContext(), false);

                onTrackVisibilityChanged(track.mVisible);

                if (getActivity() instanceof InfoBaseActivity) {
                    ((InfoBaseActivity) getActivity()).setTitle(track.mName, track.mVisible && tracksFile.mTracksVisible);
                }

                mImageViewShow.setColorFilter(track.mVisible ? AppSettings.getInstance().getColor(R.attr.menu_item_enabled) : AppSettings.getInstance().getColor(R.attr.default_text_primary_darker));
                mImageViewShow.setImageDrawable(
                        track.mVisible ? ContextCompat.getDrawable(MainApplication.getAppContext(), R.drawable.show) :
                                ContextCompat.getDrawable(MainApplication.getAppContext(), R.drawable.hide));
            }
        }
        else {
            showCanShowHideTracksWaypointsError();
        }
    }

    /**
     * Chooses the floating button's role in priority order: export when the file or track carries
     * any modified flag and editing is allowed; otherwise upload when the file does not report
     * isTrackbookTracksFile() and the user is logged in to Trackbook; otherwise the button is
     * hidden. For example, an edited file that could also be uploaded shows export until the edits
     * are exported.
     */
    public void updateFabExportUpload() {
        final TracksFile tracksFile = getTracksFile();
        final Track track = getTrack();

        if (tracksFile != null && track != null) {
            if ((tracksFile.mMetadataModified || track.mMetadataModified || track.mDataModified) && canShowEditButtons()) {
                mFabExportUpload.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.save));
                mFabExportUpload.setTag("FAB_STATE_EXPORT");

                // show() is called only when the button is not already shown, so calling this
                // repeatedly does not replay the show animation.
                if (!mFabExportUpload.isShown()) {
                    mFabExportUpload.show();
                }

                return;
            }

            if (!tracksFile.isTrackbookTracksFile() && AppSettings.getInstance().isLoggedInTrackbook()) {
                mFabExportUpload.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.upload));
                mFabExportUpload.setTag("FAB_STATE_UPLOAD");

                if (!mFabExportUpload.isShown()) {
                    mFabExportUpload.show();
                }

                return;
            }
        }

        mFabExportUpload.hide();
    }

    /**
     * Implemented by a host activity that wants to know when a track's colour changes; it receives
     * the changed track's index.
     */
    public interface OnTrackColorChanged {
        void onTrackColorChanged(GlobalTracksFilesIndex index);
    }

    /**
     * Regenerates a track's graphs away from the UI thread. A progress dialog is created in
     * onPreExecute and closed in onPostExecute or onCancelled; after the graphs are generated,
     * showGraphs runs on the UI thread with the same Track.
     */
    public class RegenerateGraphTask extends AsyncTask<Boolean, String, Void> {
        /**
         * The Track captured when the task was created; a track change while the task runs does
         * not redirect it.
         */
        private Track mTrack = null;
        private ProgressDialog mProgressDialog = null;

        public RegenerateGraphTask(Track track){
            mTrack = track;
        }

        @Override
        public void onCancelled(Void aVoid) {
            cancelProgressDialog();
        }

        @Override
        public Void doInBackground(Boolean... values) {
            if (getActivity() != null) {
                // Pending fragment transactions are run on the UI thread first; this is posted and
                // not awaited, so the work below can start before it finishes.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isCancelled() && isAdded() && getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed()) {
                            FragmentManager fragmentManager = null;

                            try {
                                fragmentManager = getParentFragmentManager();
                            }
                            catch (IllegalStateException e) {
                                // Fragment not included in an activity
                            }

                            if (fragmentManager != null) {
                                fragmentManager.executePendingTransactions();
                            }
                        }
                    }
                });
            }

            // The lifecycle check is repeated because the fragment can be detached or the activity
            // finished while the task waits to start.
            if (!isCancelled() && isAdded() && getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed()) {
                // Replaces the "please wait" message with one about generating graphs, through
                // onProgressUpdate on the UI thread.
                publishProgress(getString(R.string.dialog_generating_graphs));

                try {
                    if (mTrack != null) {
                        Point size = Util.getDisplaySize(getActivity());
                        // Graphs are sized from the display size; showGraphs then reads the graph
                        // byte streams held on this same Track object.
                        mTrack.generateGraphs(mTrack.getTracksFile(), size, getActivity());
                    }

                    // Checked again after the slow generation step so nothing is drawn into a
                    // fragment that has gone away meanwhile.
                    if (!isCancelled() && isAdded() && getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed()) {
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    getOuterFragment().showGraphs(mTrack);
                                }
                            });
                        }
                    }
                }
                catch (OutOfMemoryError e) {
                    // Not enough memory to generate graphs
                }
            }

            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            cancelProgressDialog();
        }

        @Override
        public void onPreExecute() {
            // onPreExecute already runs on the UI thread, where runOnUiThread runs the Runnable at
            // once, so the dialog exists before doInBackground starts.
            if (!isCancelled() && isAdded() && getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed()) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // An indeterminate dialog that cannot be cancelled by the user, so it
                            // goes away only through cancelProgressDialog.
                            mProgressDialog = ProgressDialog.show(getOuterFragment().getActivity(), getString(R.string.dialog_please_wait), getString(R.string.dialog_please_wait), true);
                        }
                    });
                }
            }
        }

        @Override
        public void onProgressUpdate(final String... values) {
            super.onProgressUpdate(values);

            // Skips the message update when the dialog was never created, for example because the
            // fragment was detached in onPreExecute.
            if (!isCancelled() && getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed() && mProgressDialog != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mProgressDialog.setMessage(values[0]);
                    }
                });
            }
        }

        /**
         * Any exception while closing is swallowed, because the dialog's window may already be
         * gone with its activity.
         */
        private void cancelProgressDialog() {
            try {
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.cancel();
                }
            } catch (Exception e) {
                // We are not sure that activity is still alive and if progress dialog is still showing
            }
        }

        /**
         * Gives the nested Runnables an explicit reference to the enclosing fragment.
         */
        final TrackInfoFragment getOuterFragment() {
            return TrackInfoFragment.this;
        }
    };

    /**
     * Same lifecycle as RegenerateGraphTask, but regenerates the map preview and then calls
     * showPreview; the index is kept because generatePreview takes it as well as the Track.
     */
    public class RegeneratePreviewTask extends AsyncTask<Boolean, String, Void> {
        private Track mTrack = null;
        private GlobalTracksFilesIndex mTrackIndex = null;
        private ProgressDialog mProgressDialog = null;

        public RegeneratePreviewTask(Track track, GlobalTracksFilesIndex trackIndex){
            mTrack = track;
            mTrackIndex = trackIndex;
        }

        @Override
        public void onCancelled(Void aVoid) {
            cancelProgressDialog();
        }

        @Override
        public Void doInBackground(Boolean... values) {
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isCancelled() && isAdded() && getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed()) {
                            FragmentManager fragmentManager = null;

                            try {
                                fragmentManager = getParentFragmentManager();
                            }
                            catch (IllegalStateException e) {
                                // Fragment not included in an activity
                            }

                            if (fragmentManager != null) {
                                fragmentManager.executePendingTransactions();
                            }
                        }
                    }
                });
            }

            // Same guards as the graph task; the progress message names preview generation
            // instead.
            if (!isCancelled() && isAdded() && getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed()) {
                publishProgress(getString(R.string.dialog_generating_previews));

                try {
                    if (mTrack != null) {
                        Point size = Util.getDisplaySize(getActivity());
                        // The preview is generated at display size; showPreview then reads
                        // mPreview from this same Track.
                        mTrack.generatePreview(mTrack.getTracksFile(), size, mTrackIndex);
                    }

                    if (!isCancelled() && isAdded() && getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed()) {
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    getOuterFragment().showPreview(mTrack);
                                }
                            });
                        }
                    }
                }
                catch (OutOfMemoryError e) {
                    // Not enough memory to generate the preview
                }
            }

            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            cancelProgressDialog();
        }

        @Override
        public void onPreExecute() {
            if (!isCancelled() && isAdded() && getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed()) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Shown before doInBackground starts, for the same reason as in the
                            // graph task.
                            mProgressDialog = ProgressDialog.show(getOuterFragment().getActivity(), getString(R.string.dialog_please_wait), getString(R.string.dialog_please_wait), true);
                        }
                    });
                }
            }
        }

        @Override
        public void onProgressUpdate(final String... values) {
            super.onProgressUpdate(values);

            if (!isCancelled() && getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed() && mProgressDialog != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mProgressDialog.setMessage(values[0]);
                    }
                });
            }
        }

        private void cancelProgressDialog() {
            try {
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.cancel();
                }
            } catch (Exception e) {
                // We are not sure that activity is still alive and if progress dialog is still showing
            }
        }

        final TrackInfoFragment getOuterFragment() {
            return TrackInfoFragment.this;
        }
    };

    /**
     * Runs after track data has changed: optionally smooths the data, then regenerates graphs and
     * repaints the screen. It never publishes progress, so its dialog keeps the "please wait" text
     * throughout.
     */
    public class ProcessTrackTask extends AsyncTask<Boolean, String, Void> {
        private Track mTrack = null;
        private ProgressDialog mProgressDialog = null;

        public ProcessTrackTask(Track track){
            mTrack = track;
        }

        @Override
        public void onCancelled(Void aVoid) {
            cancelProgressDialog();
        }

        @Override
        public Void doInBackground(Boolean... values) {
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isCancelled() && isAdded() && getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed()) {
                            FragmentManager fragmentManager = null;

                            try {
                                fragmentManager = getParentFragmentManager();
                            }
                            catch (IllegalStateException e) {
                                // Fragment not included in an activity
                            }

                            if (fragmentManager != null) {
                                fragmentManager.executePendingTransactions();
                            }
                        }
                    }
                });
            }

            if (!isCancelled() && isAdded() && getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed()) {
                // Smoothing runs only when mSmoothTrackData is above 0; a value of 0 leaves the
                // track data unchanged.
                if (AppSettings.getInstance().mSmoothTrackData > 0) {
                    mTrack.smoothData();
                }

                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // regenerateGraphs starts its own task and returns at once, so
                            // showTrack repaints right away with the old graphs; the new graphs
                            // arrive later through showGraphs. If a graph task is still RUNNING,
                            // no new one starts.
                            regenerateGraphs();
                            showTrack();
                        }
                    });
                }
            }

            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            cancelProgressDialog();
        }

        @Override
        public void onPreExecute() {
            if (!isCancelled() && isAdded() && getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed()) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Same dialog setup as the other two tasks; closed by
                            // cancelProgressDialog in onPostExecute or onCancelled.
                            mProgressDialog = ProgressDialog.show(getOuterFragment().getActivity(), getString(R.string.dialog_please_wait), getString(R.string.dialog_please_wait), true);
                        }
                    });
                }
            }
        }

        @Override
        public void onProgressUpdate(final String... values) {
            super.onProgressUpdate(values);

            if (!isCancelled() && getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed() && mProgressDialog != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mProgressDialog.setMessage(values[0]);
                    }
                });
            }
        }

        private void cancelProgressDialog() {
            try {
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.cancel();
                }
            } catch (Exception e) {
                // We are not sure that activity is still alive and if progress dialog is still showing
            }
        }

        /**
         * Gives the nested Runnables an explicit reference to the enclosing fragment, as in the
         * other task classes.
         */
        final TrackInfoFragment getOuterFragment() {
            return TrackInfoFragment.this;
        }
    };
}
