/*
 * Keeps the points of a user-drawn polyline, split into segments, and mirrors them on the map. The
 * map shows a coloured line with a white outline for each segment, one marker per point, and a
 * dashed line from the selected point to the camera target; measure mode adds distance labels. The
 * add, move, delete, split and merge methods change the point and segment lists around the
 * selected index and recompute bounds and length. They then redraw everything in measure mode, or
 * otherwise only the polylines and the markers whose rotation changed. Map objects are tracked by
 * integer ids in lists that run parallel to the points and segments.
 */
package com.velsarel.android.app.gpxviewer.wrapper;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.DisplayMetrics;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.callback.SimpleCallbackParam;
import com.velsarel.android.app.gpxviewer.model.Track;
import com.velsarel.android.app.gpxviewer.model.TrackPoint;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.Unit;
import com.velsarel.android.app.gpxviewer.util.MapMarker;
import com.velsarel.android.app.gpxviewer.util.MapMarkerBase;
import com.velsarel.android.app.gpxviewer.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * Each method that touches the map casts this to MapWrapper, so every concrete subclass must also
 * be a MapWrapper, or those calls throw ClassCastException.
 */
public abstract class MapBaseWrapper {

    /**
     * Index into mCustomPolylineTrackPoints of the point being edited; -1 means none. New points
     * are inserted right after it, and most editing methods do nothing unless it lies within the
     * list.
     */
    protected int mCustomPolylineSelectedIdx = -1;
    /**
     * Points of the polyline in drawing order; marker, label and segment indices all refer to
     * positions in this list.
     */
    protected ArrayList<TrackPoint> mCustomPolylineTrackPoints = new ArrayList<>();
    /**
     * Start indices of the segments, in ascending order with 0 first; for example [0, 4] means
     * points 0 to 3 form one segment and points from 4 onward form the next.
     */
    protected ArrayList<Integer> mCustomPolylineSegments = null;
    /**
     * Bounding box of the points, filled by computeCustomPolylineStats; both stay null until a
     * point has been seen.
     */
    protected LatLng mCustomPolylineSouthwest = null;
    protected LatLng mCustomPolylineNortheast = null;
    /**
     * Sum in meters of the distances between consecutive points, excluding the jumps into the
     * first point of each segment.
     */
    protected float mCustomPolylineLength = 0;
    /**
     * Receives the formatted crosshair distance after each crosshair update, and an empty string
     * when there is nothing to measure.
     */
    protected SimpleCallbackParam<String> mUpdateCustomCrosshairPolylineCallback = null;

    /**
     * Map ids of one coloured polyline and one white outline per segment, in segment order; the
     * redraw reuses them only while both lists match the segment count.
     */
    protected ArrayList<Integer> mCustomPolylines = new ArrayList<>();
    protected ArrayList<Integer> mCustomPolylinesOutlines = new ArrayList<>();
    /**
     * Map id of the dashed line to the camera target, or -1 when no such line is on the map.
     */
    protected int mCustomCrosshairPolyline = -1;
    /**
     * Map ids of the point markers, where entry i belongs to point i; code that rotates or
     * renumbers markers relies on this alignment.
     */
    protected ArrayList<Integer> mCustomPolylineMarkers = new ArrayList<>();
    /**
     * Measure-mode labels, where entry j shows the length between points j and j+1 and is placed
     * at their midpoint.
     */
    protected ArrayList<Integer> mCustomPolylineDistanceMarkers = new ArrayList<>();
    /**
     * Measure-mode labels aligned with the points, each showing the running distance from the
     * first point.
     */
    protected ArrayList<Integer> mCustomPolylineCumulativeDistanceMarkers = new ArrayList<>();

    /**
     * Measure and edit lines share one colour and differ only in width: 2 dp when measuring and 3
     * dp when editing, with the pixel values computed once from the display metrics.
     */
    private final int mCustomPolylineMeasureColor;
    private final int mCustomPolylineMeasureWidthDp;
    private final int mCustomPolylineMeasureWidthPx;

    private final int mCustomPolylineEditColor;
    private final int mCustomPolylineEditWidthDp;
    private final int mCustomPolylineEditWidthPx;

    /**
     * Needs the activity only to read display metrics for the dp-to-pixel conversions; map objects
     * are created later by the editing methods.
     */
    public MapBaseWrapper(AppCompatActivity activity) {

        DisplayMetrics displayMetrics = Util.getDisplayMetrics(activity);

        mCustomPolylineMeasureColor = Util.argb2color("#FFFF1DCE");
        mCustomPolylineMeasureWidthDp = 2;
        mCustomPolylineMeasureWidthPx = Util.dpToPx(displayMetrics, mCustomPolylineMeasureWidthDp);

        mCustomPolylineEditColor = Util.argb2color("#FFFF1DCE");
        mCustomPolylineEditWidthDp = 3;
        mCustomPolylineEditWidthPx = Util.dpToPx(displayMetrics, mCustomPolylineEditWidthDp);

        // Starts with one segment beginning at point 0, the same state that clearCustomPolyline
        // restores.
        mCustomPolylineSegments = new ArrayList<>();
        mCustomPolylineSegments.add(0);
    }

    /**
     * Subclasses supply the activity; its runOnUiThread runs a task at once when called on the UI
     * thread and otherwise queues it.
     */
    public abstract AppCompatActivity getActivity();

    /**
     * Extends the stored bounds with every point, then recomputes the length from zero. Bounds are
     * only widened here and never reset, so callers that load a new polyline null them first.
     */
    private void computeCustomPolylineStats() {

        // Find current custom polyline bounds and length
        for (TrackPoint trackPoint : mCustomPolylineTrackPoints) {

            // The first point seen sets both corners; each later point moves only the corner
            // coordinate it exceeds.
            if (mCustomPolylineSouthwest != null && mCustomPolylineNortheast != null) {

                // Update bounds
                if (trackPoint.mLatLng.latitude < mCustomPolylineSouthwest.latitude) {
                    mCustomPolylineSouthwest = new LatLng(trackPoint.mLatLng.latitude, mCustomPolylineSouthwest.longitude);
                }
                if (trackPoint.mLatLng.longitude < mCustomPolylineSouthwest.longitude) {
                    mCustomPolylineSouthwest = new LatLng(mCustomPolylineSouthwest.latitude, trackPoint.mLatLng.longitude);
                }
                if (trackPoint.mLatLng.latitude > mCustomPolylineNortheast.latitude) {
                    mCustomPolylineNortheast = new LatLng(trackPoint.mLatLng.latitude, mCustomPolylineNortheast.longitude);
                }
                if (trackPoint.mLatLng.longitude > mCustomPolylineNortheast.longitude) {
                    mCustomPolylineNortheast = new LatLng(mCustomPolylineNortheast.latitude, trackPoint.mLatLng.longitude);
                }

            } else {

                // Start bounds
                mCustomPolylineSouthwest = trackPoint.mLatLng;
                mCustomPolylineNortheast = trackPoint.mLatLng;

            }
        }

        // The length is rebuilt in full on every call rather than updated step by step.
        TrackPoint previousTrackPoint = null;
        mCustomPolylineLength = 0;
        for (int i = 0; i < mCustomPolylineTrackPoints.size(); i++) {

            // A point whose index starts a segment adds no distance. With segments [0, 3] the gap
            // between points 2 and 3 is skipped, so the two segments are measured separately.
            TrackPoint currentTrackPoint = mCustomPolylineTrackPoints.get(i);

            // Update length
            if (previousTrackPoint != null && mCustomPolylineSegments != null && !mCustomPolylineSegments.contains(i)) {
                mCustomPolylineLength += Util.distance(previousTrackPoint.mLatLng, currentTrackPoint.mLatLng);
            }

            previousTrackPoint = currentTrackPoint;
        }
    }

    /**
     * Returns false and changes nothing except the selection look when a point with an equal
     * LatLng already exists. Otherwise it inserts the point after the selection, selects it, fills
     * its sensor values from its neighbours and redraws.
     */
    public boolean addCustomPolylineTrackPoint(TrackPoint trackPoint) {

        // Restores the normal icon and z-index of the old selection before the index moves;
        // selectCustomPolylineMarker at the end highlights the new one.
        deselectCustomPolylineMarker();

        // Checks for duplicates with LatLng.equals, so only exactly equal coordinates count as
        // duplicates.
        boolean isUnique = true;
        for (int i = 0; i < mCustomPolylineTrackPoints.size(); i++) {
            if (mCustomPolylineTrackPoints.get(i).mLatLng.equals(trackPoint.mLatLng)) {
                isUnique = false;
                break;
            }
        }

        if (isUnique) {

            // Update segments
            for (int i = 1; i < mCustomPolylineSegments.size(); i++) {
                // Shifts every segment start after the selection by one, because the new point
                // goes in at selection + 1. With segments [0, 3] and selection 2, the start
                // becomes 4, so the new point joins the first segment. The leading 0 is never
                // shifted.
                if (mCustomPolylineSegments.get(i) > mCustomPolylineSelectedIdx) {
                    mCustomPolylineSegments.set(i, mCustomPolylineSegments.get(i) + 1);
                }
                // Drops a start that has become equal to the one before it, so the list never
                // holds the same index twice.
                if (i > 0 && mCustomPolylineSegments.get(i - 1).equals(mCustomPolylineSegments.get(i))) {
                    mCustomPolylineSegments.remove(i);
                    i--;
                }
            }

            // Update polyline
            if (mCustomPolylineSelectedIdx + 1 < mCustomPolylineTrackPoints.size()) {
                // Inserts right after the selected point, or appends when the selection is last or
                // the list is empty. With selection -1 and an empty list, the point is appended
                // and the selection becomes 0.
                mCustomPolylineTrackPoints.add(mCustomPolylineSelectedIdx + 1, trackPoint);
                mCustomPolylineSelectedIdx++;
            } else {
                mCustomPolylineTrackPoints.add(trackPoint);
                mCustomPolylineSelectedIdx = mCustomPolylineTrackPoints.size() - 1;
            }

            // Neighbour trackpoint values
            if (mCustomPolylineSelectedIdx > 0 && mCustomPolylineSelectedIdx < mCustomPolylineTrackPoints.size()) {

                // Runs only when the new point has a predecessor. The point after it is null when
                // the new point is last.
                TrackPoint tp1 = mCustomPolylineTrackPoints.get(mCustomPolylineSelectedIdx - 1);
                TrackPoint tp2 = (mCustomPolylineSelectedIdx + 1 < mCustomPolylineTrackPoints.size()) ? mCustomPolylineTrackPoints.get(mCustomPolylineSelectedIdx + 1) : null;

                // Averages each value with the next point when that point's value is non-zero and
                // otherwise copies the previous point. Elevations 100 and 120 give 110, while 100
                // and 0 give 100.
                if (tp2 != null && tp2.mElevation != 0.0f) {
                    trackPoint.mElevation = (tp1.mElevation + tp2.mElevation) / 2;
                } else {
                    trackPoint.mElevation = tp1.mElevation;
                }

                if (tp2 != null && tp2.mSpeed != 0.0f) {
                    trackPoint.mSpeed = (tp1.mSpeed + tp2.mSpeed) / 2;
                } else {
                    trackPoint.mSpeed = tp1.mSpeed;
                }

                if (tp2 != null && tp2.mElevationChange != 0.0f) {
                    trackPoint.mElevationChange = (tp1.mElevationChange + tp2.mElevationChange) / 2;
                } else {
                    trackPoint.mElevationChange = tp1.mElevationChange;
                }

                if (tp2 != null && tp2.mSpeedChange != 0.0f) {
                    trackPoint.mSpeedChange = (tp1.mSpeedChange + tp2.mSpeedChange) / 2;
                } else {
                    trackPoint.mSpeedChange = tp1.mSpeedChange;
                }

                if (tp2 != null && tp2.mCadence != 0.0f) {
                    trackPoint.mCadence = (tp1.mCadence + tp2.mCadence) / 2;
                } else {
                    trackPoint.mCadence = tp1.mCadence;
                }

                if (tp2 != null && tp2.mHeartRate != 0.0f) {
                    trackPoint.mHeartRate = (tp1.mHeartRate + tp2.mHeartRate) / 2;
                } else {
                    trackPoint.mHeartRate = tp1.mHeartRate;
                }

                if (tp2 != null && tp2.mPower != 0.0f) {
                    trackPoint.mPower = (tp1.mPower + tp2.mPower) / 2;
                } else {
                    trackPoint.mPower = tp1.mPower;
                }

                if (tp2 != null && tp2.mTemperature != 0.0f) {
                    trackPoint.mTemperature = (tp1.mTemperature + tp2.mTemperature) / 2;
                } else {
                    trackPoint.mTemperature = tp1.mTemperature;
                }
            }

            // Update map data
            if (AppSettings.getInstance().mMeasure) {
                // Measure mode redraws all polylines, markers and labels, because the number shown
                // on each later marker changes.
                updateCustomPolylineMapData();
            } else {

                // Edit mode updates the stats and lines, then adds a single marker instead of
                // rebuilding them all.
                computeCustomPolylineStats();

                updateCustomPolylinePolylineMapData();

                // Marker rotations
                TrackPoint tp1 = (mCustomPolylineSelectedIdx + 1 < mCustomPolylineTrackPoints.size()) ? mCustomPolylineTrackPoints.get(mCustomPolylineSelectedIdx) : ((mCustomPolylineSelectedIdx - 1 < 0) ? null : mCustomPolylineTrackPoints.get(mCustomPolylineSelectedIdx - 1));
                // The arrow aims from the new point to the next one, or from the previous point to
                // the new one when it is last. A lone point gets no rotation.
                TrackPoint tp2 = (mCustomPolylineSelectedIdx + 1 < mCustomPolylineTrackPoints.size()) ? mCustomPolylineTrackPoints.get(mCustomPolylineSelectedIdx + 1) : mCustomPolylineTrackPoints.get(mCustomPolylineSelectedIdx);

                MarkerOptionsWrapper markerOptions = new MarkerOptionsWrapper();
                markerOptions.setFlat(false);
                // Z-index 10 plus the point index keeps later markers above earlier ones; the
                // selected marker is raised above all of them later.
                markerOptions.setZIndex(mCustomPolylineSelectedIdx + 10);
                markerOptions.setAnchor(0.5f, 0.5f);
                markerOptions.setIcon(MapMarkerBase.getEditMarkerBitmap(false));
                markerOptions.setPosition(trackPoint.mLatLng);
                if (tp1 != null && tp2 != null) {
                    markerOptions.setRotation(Util.heading(tp1.mLatLng, tp2.mLatLng) - 90); // Point to the right
                }
                // The id is inserted at the same index as the point, which keeps
                // mCustomPolylineMarkers aligned with mCustomPolylineTrackPoints.
                mCustomPolylineMarkers.add(mCustomPolylineSelectedIdx, ((MapWrapper) this).addMarker(markerOptions));

                // Update rotations of affected neighbours
                if (mCustomPolylineSelectedIdx > 0) {

                    // After the insert, the marker before the new one normally sits at selection -
                    // 1 and the new one at selection. The earlier marker's arrow is turned to
                    // point at the new position.
                    Integer markerIdAfterCurrent = null;
                    Integer markerIdBeforeCurrent = null;

                    if (mCustomPolylineSelectedIdx < mCustomPolylineMarkers.size()) {
                        markerIdAfterCurrent = mCustomPolylineMarkers.get(mCustomPolylineSelectedIdx - 1);
                    } else if ((mCustomPolylineSelectedIdx - 2) >= 0) {
                        markerIdAfterCurrent = mCustomPolylineMarkers.get(mCustomPolylineSelectedIdx - 2);
                    }

                    markerIdBeforeCurrent = (mCustomPolylineSelectedIdx < mCustomPolylineMarkers.size()) ? mCustomPolylineMarkers.get(mCustomPolylineSelectedIdx) : mCustomPolylineMarkers.get(mCustomPolylineSelectedIdx - 1);

                    if (markerIdAfterCurrent != null && markerIdBeforeCurrent != null) {

                        MarkerWrapper markerAfter = ((MapWrapper) this).getMarker(markerIdAfterCurrent);
                        MarkerWrapper markerBefore = ((MapWrapper) this).getMarker(markerIdBeforeCurrent);

                        if (markerAfter != null && markerBefore != null) {
                            markerAfter.setRotation(Util.heading(markerAfter.getPosition(), markerBefore.getPosition()) - 90); // Point to the right
                        }
                    }
                }
            }

            // Redraws the dashed crosshair line from the newly selected point to the current
            // camera target.
            updateCustomCrosshairPolylineMapData(((MapWrapper) this).getCameraPosition());
        }

        // Runs for duplicates too, so a rejected point still leaves the existing selection
        // highlighted.
        selectCustomPolylineMarker(mCustomPolylineSelectedIdx);

        return isUnique;
    }

    /**
     * Empties the point list and restores segments to [0], no selection and zero length. It then
     * blanks the distance text and removes every related object from the map.
     */
    public void clearCustomPolyline() {

        mCustomPolylineTrackPoints.clear();
        mCustomPolylineSegments.clear();
        // Keeps the rule that the segment list always starts with 0.
        mCustomPolylineSegments.add(0);

        mCustomPolylineSouthwest = null;
        mCustomPolylineNortheast = null;
        mCustomPolylineSelectedIdx = -1;
        mCustomPolylineLength = 0;

        if (mUpdateCustomCrosshairPolylineCallback != null) {
            // An empty string tells the listener that there is no crosshair distance to show.
            mUpdateCustomCrosshairPolylineCallback.call("");
        }

        clearCustomPolylineMapData();
    }

    /**
     * Removes every polyline, outline, marker and label this class has placed on the map and
     * empties the id lists. The points and segments are left as they are.
     */
    public void clearCustomPolylineMapData() {

        for (int i = 0; i < mCustomPolylines.size(); i++) {
            ((MapWrapper) this).removePolyline(mCustomPolylines.get(i));
        }
        mCustomPolylines.clear();

        for (int i = 0; i < mCustomPolylinesOutlines.size(); i++) {
            ((MapWrapper) this).removePolyline(mCustomPolylinesOutlines.get(i));
        }
        mCustomPolylinesOutlines.clear();

        // -1 means no crosshair line exists, so there is nothing to remove.
        if (mCustomCrosshairPolyline > -1) {
            ((MapWrapper) this).removePolyline(mCustomCrosshairPolyline);
        }
        mCustomCrosshairPolyline = -1;

        for (int i = 0; i < mCustomPolylineMarkers.size(); i++) {
            ((MapWrapper) this).removeMarker(mCustomPolylineMarkers.get(i));
        }
        mCustomPolylineMarkers.clear();

        for (int i = 0; i < mCustomPolylineDistanceMarkers.size(); i++) {
            ((MapWrapper) this).removeMarker(mCustomPolylineDistanceMarkers.get(i));
        }
        mCustomPolylineDistanceMarkers.clear();

        for (int i = 0; i < mCustomPolylineCumulativeDistanceMarkers.size(); i++) {
            ((MapWrapper) this).removeMarker(mCustomPolylineCumulativeDistanceMarkers.get(i));
        }
        mCustomPolylineCumulativeDistanceMarkers.clear();
    }

    /**
     * Starts a new segment at the selected point. Returns false with no points, no selection, or
     * when the selected point already starts a segment; this includes point 0, because 0 is always
     * in the list.
     */
    public boolean createSegment() {

        boolean result = false;

        if (mCustomPolylineTrackPoints.size() > 0 && mCustomPolylineSelectedIdx > -1) {

            result = true;

            // Compares boxed and primitive int, so the Integer is unboxed and compared by value.
            for (int i = 0; i < mCustomPolylineSegments.size(); i++) {
                if (mCustomPolylineSegments.get(i) == mCustomPolylineSelectedIdx) {
                    result = false;
                    break;
                }
            }

            if (result) {

                // Scans from the end for the last start below the selection and inserts right
                // after it to keep the list ascending. With [0, 5], selection 3 gives [0, 3, 5]
                // and selection 7 gives [0, 5, 7].
                for (int i = mCustomPolylineSegments.size() - 1; i >= 0; i--) {

                    if (mCustomPolylineSegments.get(i) < mCustomPolylineSelectedIdx) {

                        if (i < mCustomPolylineSegments.size() - 1) {
                            mCustomPolylineSegments.add(i + 1, mCustomPolylineSelectedIdx);
                        } else {
                            mCustomPolylineSegments.add(mCustomPolylineSelectedIdx);
                        }

                        break;
                    }
                }

                // Length must be recomputed, because the gap into the new segment start no longer
                // counts. The polylines are rebuilt because the segment count changed.
                computeCustomPolylineStats();

                updateCustomPolylinePolylineMapData();
            }
        }

        return result;
    }

    /**
     * Removes the selected point and returns true. Returns false without changes when there is no
     * valid selection.
     */
    public boolean deleteCustomPolylineLatLng() {

        boolean result = false;

        if (mCustomPolylineTrackPoints.size() > 0 && mCustomPolylineSelectedIdx > -1 && mCustomPolylineSelectedIdx < mCustomPolylineTrackPoints.size()) {

            result = true;

            int idx = mCustomPolylineSelectedIdx;

            // Segment starts after the deleted point move down by one, and a start that then
            // equals its predecessor is dropped. With [0, 3, 4], deleting point 3 gives [0, 3, 3],
            // which collapses to [0, 3].
            for (int i = 0; i < mCustomPolylineSegments.size(); i++) {
                if (mCustomPolylineSegments.get(i) > mCustomPolylineSelectedIdx) {
                    mCustomPolylineSegments.set(i, mCustomPolylineSegments.get(i) - 1);
                }
                if (i > 0 && mCustomPolylineSegments.get(i - 1).equals(mCustomPolylineSegments.get(i))) {
                    mCustomPolylineSegments.remove(i);
                    i--;
                }
            }

            // The segments are adjusted before the point is removed, because the loop above
            // compares against the selection index that still refers to the deleted point.
            mCustomPolylineTrackPoints.remove(mCustomPolylineSelectedIdx);

            // Selection moves to the previous point. Deleting point 0 keeps the selection at 0
            // while points remain, and it becomes -1 when the list is empty.
            mCustomPolylineSelectedIdx--;
            if (mCustomPolylineSelectedIdx < 0 && mCustomPolylineTrackPoints.size() > 0) {
                mCustomPolylineSelectedIdx = 0;
            }

            if (AppSettings.getInstance().mMeasure) {
                updateCustomPolylineMapData();
            } else {

                computeCustomPolylineStats();

                updateCustomPolylinePolylineMapData();

                // Edit mode drops only the deleted point's marker. The marker refresh path used by
                // measure mode removes it there instead.
                if (idx < mCustomPolylineMarkers.size()) {
                    ((MapWrapper) this).removeMarker(mCustomPolylineMarkers.get(idx));
                    mCustomPolylineMarkers.remove(idx);
                }

                // Update rotations of neighbours

                if (mCustomPolylineSelectedIdx >= 0 && mCustomPolylineSelectedIdx < mCustomPolylineMarkers.size()) {

                    // The new selection's arrow aims at the next marker, or from the previous
                    // marker when it is now last.
                    MarkerWrapper marker = ((MapWrapper) this).getMarker(mCustomPolylineMarkers.get(mCustomPolylineSelectedIdx));

                    if (marker != null) {

                        MarkerWrapper markerBefore = (mCustomPolylineSelectedIdx + 1 < mCustomPolylineMarkers.size()) ? marker : ((mCustomPolylineSelectedIdx - 1 >= 0) ? ((MapWrapper) this).getMarker(mCustomPolylineMarkers.get(mCustomPolylineSelectedIdx - 1)) : null);
                        MarkerWrapper markerAfter = (mCustomPolylineSelectedIdx + 1 < mCustomPolylineMarkers.size()) ? ((MapWrapper) this).getMarker(mCustomPolylineMarkers.get(mCustomPolylineSelectedIdx + 1)) : marker;

                        if (markerBefore != null && markerAfter != null) {
                            marker.setRotation(Util.heading(markerBefore.getPosition(), markerAfter.getPosition()) - 90); // Point to the right
                        }
                    }

                    // When the new selection is second to last, the last marker's arrow is
                    // re-aimed from it, because the last marker points from its predecessor.
                    if (mCustomPolylineSelectedIdx + 1 == mCustomPolylineMarkers.size() - 1) {
                        MarkerWrapper markerLast = ((MapWrapper) this).getMarker(mCustomPolylineMarkers.get(mCustomPolylineSelectedIdx + 1));
                        if (marker != null && markerLast != null) {
                            markerLast.setRotation(Util.heading(marker.getPosition(), markerLast.getPosition()) - 90); // Point to the right
                        }
                    }
                }
            }

            // Runs in both modes so the dashed line starts from the new selection, or disappears
            // when no points remain.
            updateCustomCrosshairPolylineMapData(((MapWrapper) this).getCameraPosition());

            selectCustomPolylineMarker(mCustomPolylineSelectedIdx);
        }

        return result;
    }

    /**
     * Returns the selected marker to its normal icon and to z-index 10 plus its index. It does
     * nothing when the selection has no marker.
     */
    public void deselectCustomPolylineMarker() {

        if (mCustomPolylineSelectedIdx > -1 && mCustomPolylineSelectedIdx < mCustomPolylineMarkers.size()) {

            MarkerWrapper marker = ((MapWrapper) this).getMarker(mCustomPolylineMarkers.get(mCustomPolylineSelectedIdx));

            if (marker != null) {

                // Measure markers show the point's 1-based number; edit markers use the plain edit
                // icon.
                marker.setZIndex(mCustomPolylineSelectedIdx + 10);
                marker.setIcon(AppSettings.getInstance().mMeasure ? MapMarkerBase.getMeasureMarkerBitmap(String.valueOf((mCustomPolylineSelectedIdx + 1)), false) : MapMarkerBase.getEditMarkerBitmap(false));
            }
        }
    }

    public float getCustomPolylineLength() {
        return mCustomPolylineLength;
    }

    public LatLng getCustomPolylineNortheast() {
        return mCustomPolylineNortheast;
    }

    /**
     * Returns the field itself, so changes made by the caller alter this wrapper's segments
     * directly.
     */
    public ArrayList<Integer> getCustomPolylineSegments() {
        return mCustomPolylineSegments;
    }

    public int getCustomPolylineSelectedIdx() {
        return mCustomPolylineSelectedIdx;
    }

    public LatLng getCustomPolylineSouthwest() {
        return mCustomPolylineSouthwest;
    }

    /**
     * Returns the live list; callers that change it should redraw through
     * updateCustomPolylineMapData.
     */
    public ArrayList<TrackPoint> getCustomPolylineTrackPoints() {
        return mCustomPolylineTrackPoints;
    }

    public SimpleCallbackParam<String> getUpdateCustomCrosshairPolylineCallback() {
        return mUpdateCustomCrosshairPolylineCallback;
    }

    /**
     * Removes the segment start right after the selection, joining the selected point's segment
     * with the next one. With [0, 3], selection 2 gives [0]; any other selection returns false.
     */
    public boolean mergeWithNextSegment() {

        boolean result = false;

        if (mCustomPolylineTrackPoints.size() > 0 && mCustomPolylineSelectedIdx > -1) {

            for (int i = 0; i < mCustomPolylineSegments.size(); i++) {
                if (mCustomPolylineSegments.get(i) == mCustomPolylineSelectedIdx + 1) {
                    mCustomPolylineSegments.remove(i);
                    result = true;
                    break;
                }
            }

            if (result) {

                computeCustomPolylineStats();

                updateCustomPolylinePolylineMapData();
            }
        }

        return result;
    }

    /**
     * Highlights the marker at selectedIdx and makes it the selection. An index without a marker,
     * or a missing marker, changes nothing.
     */
    public void selectCustomPolylineMarker(final int selectedIdx) {

        if (selectedIdx > -1 && selectedIdx < mCustomPolylineMarkers.size()) {

            final MarkerWrapper marker = ((MapWrapper) this).getMarker(mCustomPolylineMarkers.get(selectedIdx));

            if (marker != null) {

                // Z-index of marker count plus 10 is above every other point marker, which use 10
                // to count + 9. With 5 markers the selection gets 15 and the others 10 to 14.
                marker.setZIndex(mCustomPolylineMarkers.size() + 10);
                marker.setIcon(AppSettings.getInstance().mMeasure ? MapMarkerBase.getMeasureMarkerBitmap(String.valueOf((selectedIdx + 1)), true) : MapMarkerBase.getEditMarkerBitmap(true));

                // The index is stored only after the marker is found, so an out-of-range request
                // leaves the old selection in place.
                mCustomPolylineSelectedIdx = selectedIdx;
            }
        }
    }

    /**
     * No bounds check is made; the other methods check the range before using the index.
     */
    public void setCustomPolylineSelectedIdx(int index) {
        mCustomPolylineSelectedIdx = index;
    }

    /**
     * Replaces the polyline with the given lists, redraws everything and selects the last point.
     */
    public void setCustomPolylineTrackPoints(ArrayList<TrackPoint> trackPoints, ArrayList<Integer> segments) {

        // Uses the old selection and markers; the lists are swapped below.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                deselectCustomPolylineMarker();
            }
        });

        // Stores the given lists themselves, so later edits here also change the caller's lists.
        mCustomPolylineTrackPoints = trackPoints;
        mCustomPolylineSegments = segments;

        // Clears the old bounds first, because computeCustomPolylineStats only widens them.
        mCustomPolylineSouthwest = null;
        mCustomPolylineNortheast = null;
        computeCustomPolylineStats();

        // Full redraw, because both the points and the segments changed.
        updateCustomPolylineMapData();

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Selects the last point, or -1 for an empty list. In that case the crosshair is
                // removed and no marker is highlighted.
                mCustomPolylineSelectedIdx = mCustomPolylineTrackPoints.size() - 1;
                updateCustomCrosshairPolylineMapData(((MapWrapper) MapBaseWrapper.this).getCameraPosition());
                selectCustomPolylineMarker(mCustomPolylineSelectedIdx);
            }
        });
    }

    public void setUpdateCustomCrosshairPolylineCallback(SimpleCallbackParam<String> callback) {
        mUpdateCustomCrosshairPolylineCallback = callback;
    }

    /**
     * Draws a dashed line from the selected point to camera.target and reports its formatted
     * length. Without a valid selection it removes the line and reports an empty string.
     */
    public void updateCustomCrosshairPolylineMapData(CameraPosition camera) {

        // Skipped while the Peldelia map is refreshing its main map.
        if (this instanceof PeldeliaMapWrapper && ((PeldeliaMapWrapper) this).isUpdatingMainMap()) {
            return;
        }

        // The selection must lie inside the point list; otherwise the else branch removes the
        // line.
        if (mCustomPolylineTrackPoints.size() > 0 && mCustomPolylineSelectedIdx > -1 && mCustomPolylineSelectedIdx < mCustomPolylineTrackPoints.size()) {

            // An existing line is reused and only its two points change, so no new map object is
            // created on each camera move.
            PolylineWrapper crosshairPolyline = (mCustomCrosshairPolyline > -1) ? ((MapWrapper) this).getPolyline(mCustomCrosshairPolyline) : null;

            List<LatLng> latLngs = new ArrayList<>();
            latLngs.add(mCustomPolylineTrackPoints.get(mCustomPolylineSelectedIdx).mLatLng);
            // Always two points: the selected point first and the camera centre second, an order
            // the distance below relies on.
            latLngs.add(camera.target);

            if (crosshairPolyline == null) {

                PolylineOptionsWrapper options = new PolylineOptionsWrapper();
                options.setWidth(AppSettings.getInstance().mMeasure ? mCustomPolylineMeasureWidthPx : mCustomPolylineEditWidthPx);
                // Same z as the polylines (PolylineWrapper.ZINDEX_MEASURE_POLYLINE), which is above
                // their white outlines at PolylineWrapper.ZINDEX_MEASURE_POLYLINE_OUTLINE.
                options.setZIndex(PolylineWrapper.ZINDEX_MEASURE_POLYLINE);
                options.setClickable(false);
                options.setColor(AppSettings.getInstance().mMeasure ? mCustomPolylineMeasureColor : mCustomPolylineEditColor);
                // Dashed to set it apart from the solid segment lines.
                options.setDash(true);
                // Marked dynamic because it is updated on every camera move. The Peldelia wrapper
                // gets its points through an overload that takes an extra flag.
                options.setDynamic(true);
                options.getPoints().addAll(latLngs);

                mCustomCrosshairPolyline = ((MapWrapper) this).addPolyline(options);

            } else {
                if (crosshairPolyline instanceof PeldeliaPolylineWrapper) {
                    ((PeldeliaPolylineWrapper) crosshairPolyline).setPoints(latLngs, true);
                } else {
                    crosshairPolyline.setPoints(latLngs);
                }

            }

            if (mUpdateCustomCrosshairPolylineCallback != null) {

                // Distance in meters between the selected point and the camera centre, converted
                // to the current unit before formatting.
                float distance = Util.distance(latLngs.get(0), latLngs.get(1));

                String length = Unit.formatDistance(Unit.convertMetersToCurrentDistanceUnits(distance), distance, true, true);

                mUpdateCustomCrosshairPolylineCallback.call(length);
            }

        } else {

            // Resets the id to -1 so that the next valid call creates a new line.
            if (mCustomCrosshairPolyline > -1) {
                ((MapWrapper) this).removePolyline(mCustomCrosshairPolyline);
                mCustomCrosshairPolyline = -1;
            }

            if (mUpdateCustomCrosshairPolylineCallback != null) {
                mUpdateCustomCrosshairPolylineCallback.call("");
            }
        }
    }

    /**
     * Moves the selected point to latLng and redraws. Returns false without changes when there is
     * no valid selection.
     */
    public boolean updateCustomPolylineLatLng(LatLng latLng) {

        boolean result = false;

        if (mCustomPolylineTrackPoints.size() > 0 && mCustomPolylineSelectedIdx > -1 && mCustomPolylineSelectedIdx < mCustomPolylineTrackPoints.size()) {

            result = true;

            // Mutates the stored TrackPoint itself, so its other values are kept.
            mCustomPolylineTrackPoints.get(mCustomPolylineSelectedIdx).mLatLng = latLng;

            // Measure mode rebuilds all labels because every distance after this point changes.
            if (AppSettings.getInstance().mMeasure) {
                updateCustomPolylineMapData();
            } else {

                computeCustomPolylineStats();

                updateCustomPolylinePolylineMapData();

                // Markers and rotations
                if (mCustomPolylineSelectedIdx < mCustomPolylineMarkers.size()) {

                    // Edit mode moves just this marker and re-aims it and its affected neighbours.
                    MarkerWrapper marker = ((MapWrapper) this).getMarker(mCustomPolylineMarkers.get(mCustomPolylineSelectedIdx));

                    if (marker != null) {

                        MarkerWrapper markerBefore = (mCustomPolylineSelectedIdx + 1 < mCustomPolylineMarkers.size()) ? marker : ((mCustomPolylineSelectedIdx - 1 >= 0) ? ((MapWrapper) this).getMarker(mCustomPolylineMarkers.get(mCustomPolylineSelectedIdx - 1)) : null);
                        MarkerWrapper markerAfter = (mCustomPolylineSelectedIdx + 1 < mCustomPolylineMarkers.size()) ? ((MapWrapper) this).getMarker(mCustomPolylineMarkers.get(mCustomPolylineSelectedIdx + 1)) : marker;

                        // The position is set before the heading is read, so a last marker aims
                        // from its predecessor to the new location.
                        marker.setPosition(latLng);
                        if (markerBefore != null && markerAfter != null) {
                            marker.setRotation(Util.heading(markerBefore.getPosition(), markerAfter.getPosition()) - 90); // Point to the right
                        }

                    }

                    // The predecessor's arrow points at this point, so moving the point changes
                    // its direction.
                    if (mCustomPolylineSelectedIdx - 1 >= 0) { // Update rotation of previous marker

                        MarkerWrapper currentMarker = ((MapWrapper) this).getMarker(mCustomPolylineMarkers.get(mCustomPolylineSelectedIdx - 1));

                        if (currentMarker != null && marker != null) {
                            currentMarker.setRotation(Util.heading(currentMarker.getPosition(), marker.getPosition()) - 90); // Point to the right
                        }
                    }

                    // The last marker aims from the second to last one, so it changes when the
                    // selection is second to last.
                    if (mCustomPolylineSelectedIdx + 1 == mCustomPolylineMarkers.size() - 1) { // Update rotation of last marker

                        MarkerWrapper markerLast = ((MapWrapper) this).getMarker(mCustomPolylineMarkers.get(mCustomPolylineSelectedIdx + 1));

                        if (marker != null && markerLast != null) {
                            markerLast.setRotation(Util.heading(marker.getPosition(), markerLast.getPosition()) - 90); // Point to the right
                        }
                    }
                }
            }

            // Keeps the dashed line anchored to the moved point.
            updateCustomCrosshairPolylineMapData(((MapWrapper) this).getCameraPosition());

            selectCustomPolylineMarker(mCustomPolylineSelectedIdx);
        }

        return result;
    }

    /**
     * Redraws the lines first, then the markers and labels; the marker step also clears all map
     * data when no points remain.
     */
    public void updateCustomPolylineMapData() {

        updateCustomPolylinePolylineMapData();

        updateCustomPolylineMarkersMapData();
    }

    /**
     * Brings markers and labels in line with the points in two passes. The first pass handles
     * markers whose position matches no point (a moved or deleted point). The second pass creates
     * markers for points whose marker position does not match, such as a newly inserted point.
     */
    public void updateCustomPolylineMarkersMapData() {

        if (mCustomPolylineTrackPoints.size() > 0) {

            // Create markers and distance markers for polyline

            List<LatLng> latLngs = new ArrayList<>();
            // Positions only, so that marker positions can be matched by equality.
            for (int i = 0; i < mCustomPolylineTrackPoints.size(); i++) {
                latLngs.add(mCustomPolylineTrackPoints.get(i).mLatLng);
            }

            // Label text and stroke colours follow the map's light or dark style.
            int textColor = AppSettings.getInstance().getColor(((MapWrapper) this).isLightMap() ? R.attr.off_track_warning_text_light_map : R.attr.off_track_warning_text);
            int strokeColor = AppSettings.getInstance().getColor(((MapWrapper) this).isLightMap() ? R.attr.off_track_warning_stroke_light_map : R.attr.off_track_warning_stroke);

            // The loop bound is re-read each time because markers may be removed at i.
            for (int i = 0; i < mCustomPolylineMarkers.size(); i++) {

                final int finali = i;
                final int finalMarkerId = mCustomPolylineMarkers.get(finali);

                MarkerWrapper markerWrapper = ((MapWrapper) this).getMarker(finalMarkerId);
                // -1 means the marker's position matches no current point, or that the marker no
                // longer exists on the map.
                int latLngsIndex = (markerWrapper != null) ? latLngs.indexOf(markerWrapper.getPosition()) : -1;

                if (latLngsIndex == -1) { // Something has changed - update all markers

                    // Sums distances up to point i - 1 and leaves lastLatLng there. For i = 3 it
                    // adds the legs 0 to 1 and 1 to 2; i = 0 starts from zero with no last point.
                    LatLng lastLatLng = (i > 0) ? latLngs.get(0) : null;
                    float cumulativeDistance = 0;

                    // Compute cumulative distance
                    for (int j = 1; j < finali; j++) {
                        cumulativeDistance += Util.distance(latLngs.get(j - 1), latLngs.get(j));
                        lastLatLng = latLngs.get(j);
                    }

                    // If markers count is greater than the latLngs count - delete the markers from the map
                    if (mCustomPolylineMarkers.size() > latLngs.size()) {

                        // With more markers than points, a point was deleted and this unmatched
                        // marker is the one to remove.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ((MapWrapper) MapBaseWrapper.this).removeMarker(finalMarkerId);
                            }
                        });
                        // The id leaves the list at once while the map removal may be queued, so
                        // later index lookups already see the shorter list.
                        mCustomPolylineMarkers.remove(finali);

                        if (AppSettings.getInstance().mMeasure) {

                            // The cumulative label shares the marker's index, so the same index is
                            // removed.
                            final int cumulativeMarkerId = mCustomPolylineCumulativeDistanceMarkers.get(finali);
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ((MapWrapper) MapBaseWrapper.this).removeMarker(cumulativeMarkerId);
                                }
                            });

                            mCustomPolylineCumulativeDistanceMarkers.remove(finali);

                            int indexToDelete = -1;
                            // Drops the leg ending at the deleted point. Index i - 1 is used
                            // normally; for the first point the leg at index 0 to the next point
                            // is used.
                            if (mCustomPolylineDistanceMarkers.size() > 0) {

                                if (finali - 1 >= 0) {

                                    indexToDelete = finali - 1;

                                    final int distanceMarkerId = mCustomPolylineDistanceMarkers.get(finali - 1);
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            ((MapWrapper) MapBaseWrapper.this).removeMarker(distanceMarkerId);
                                        }
                                    });

                                    mCustomPolylineDistanceMarkers.remove(finali - 1);

                                } else {

                                    indexToDelete = finali;

                                    final int distanceMarkerId = mCustomPolylineDistanceMarkers.get(finali);
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            ((MapWrapper) MapBaseWrapper.this).removeMarker(distanceMarkerId);
                                        }
                                    });

                                    mCustomPolylineDistanceMarkers.remove(finali);
                                }
                            }

                            // Markers from the deleted index onward are renumbered with 1-based
                            // labels and given z-indexes that match their new positions.
                            for (int j = finali; j < mCustomPolylineMarkers.size(); j++) {

                                final int finalj = j;
                                MarkerWrapper markerWrapper1 = ((MapWrapper) this).getMarker(mCustomPolylineMarkers.get(finalj));
                                if (markerWrapper1 != null) {

                                    MarkerWrapper markerWrapperBefore = (finalj + 1 < mCustomPolylineMarkers.size()) ? markerWrapper1 : ((finalj - 1 >= 0) ? ((MapWrapper) this).getMarker(mCustomPolylineMarkers.get(finalj - 1)) : null);
                                    MarkerWrapper markerWrapperAfter = (finalj + 1 < mCustomPolylineMarkers.size()) ? ((MapWrapper) this).getMarker(mCustomPolylineMarkers.get(finalj + 1)) : markerWrapper1;

                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            markerWrapper1.setZIndex(finalj + 10);
                                            markerWrapper1.setIcon(MapMarkerBase.getMeasureMarkerBitmap(String.valueOf((finalj + 1)), false));
                                            if (!AppSettings.getInstance().mMeasure && markerWrapperBefore != null && markerWrapperAfter != null) {
                                                markerWrapper1.setRotation(Util.heading(markerWrapperBefore.getPosition(), markerWrapperAfter.getPosition()) - 90); // Point to the right
                                            }
                                        }
                                    });
                                }
                            }

                            // Running distances from index i onward are rebuilt by adding the
                            // distance from the previous label's position to each label's
                            // position.
                            for (int j = finali; j < mCustomPolylineCumulativeDistanceMarkers.size(); j++) {

                                final int finalj = j;
                                final MarkerWrapper markerWrapper1 = ((MapWrapper) this).getMarker(mCustomPolylineCumulativeDistanceMarkers.get(j));
                                if (markerWrapper1 != null) {

                                    if (lastLatLng != null) {
                                        cumulativeDistance += Util.distance(lastLatLng, markerWrapper1.getPosition());
                                    }

                                    String label = Unit.formatDistance(Unit.convertMetersToCurrentDistanceUnits(cumulativeDistance), cumulativeDistance, true, true);

                                    final Bitmap labelBitmap = MapMarker.getDistanceTextMarkerBitmap(label, textColor, strokeColor);

                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            markerWrapper1.setZIndex(finalj + 10);
                                            markerWrapper1.setIcon(labelBitmap);
                                        }
                                    });

                                    lastLatLng = markerWrapper1.getPosition();
                                }
                            }

                            // Distance markers between points
                            for (int j = indexToDelete; j < mCustomPolylineDistanceMarkers.size(); j++) {

                                // Skips leg labels without two points to measure between.
                                if (j < 0 || j + 1 >= latLngs.size()) continue;

                                final int finalj = j;
                                final MarkerWrapper markerWrapper1 = ((MapWrapper) this).getMarker(mCustomPolylineDistanceMarkers.get(finalj));
                                if (markerWrapper1 != null) {

                                    final LatLng trackPoint1 = latLngs.get(finalj);
                                    final LatLng trackPoint2 = latLngs.get(finalj + 1);

                                    // Bearing is heading minus 90 so the text lies along the leg.
                                    // If the first value is below -91, the reversed heading is
                                    // used instead; a heading of -60 gives -150, which triggers
                                    // it.
                                    float bearing = Util.heading(trackPoint1, trackPoint2) - 90; // Point to the right
                                    if (bearing < -91) {
                                        bearing = Util.heading(trackPoint2, trackPoint1) - 90; // Point to the right
                                    }

                                    float distance = Util.distance(trackPoint1, trackPoint2);

                                    String label = Unit.formatDistance(Unit.convertMetersToCurrentDistanceUnits(distance), distance, true, true);

                                    final Bitmap labelBitmap = MapMarker.getDistanceTextMarkerBitmap(label, textColor, strokeColor);

                                    final float finalBearing = bearing;
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            markerWrapper1.setZIndex(finalj + 10);
                                            markerWrapper1.setIcon(labelBitmap);
                                            markerWrapper1.setPosition(new LatLng((trackPoint1.latitude + trackPoint2.latitude) / 2, (trackPoint1.longitude + trackPoint2.longitude) / 2));
                                            // A bearing below -180 is negated before use, so the
                                            // text does not render upside down.
                                            markerWrapper1.setRotation(finalBearing < -180 ? -finalBearing : finalBearing); // Point to the right && Keep text readable
                                        }
                                    });
                                }
                            }
                        }

                        // The marker at this index was removed, check the same index again
                        i--;

                    } else {
                        // Else if markers count is less or equal to the latLngs count

                        LatLng finalLastLatLng = lastLatLng;
                        // Here the marker count does not exceed the point count, so a point was
                        // moved. The UI task repositions markers from i onward and, in measure
                        // mode, refreshes the labels.
                        float finalCumulativeDistance = cumulativeDistance;
                        int finalColor1 = textColor;
                        int finalColor2 = strokeColor;
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                float tempCumulativeDistance = finalCumulativeDistance;
                                LatLng tempLastLatLng = finalLastLatLng;

                                // Each marker from i onward is placed on the point at its own
                                // index.
                                for (int j = finali; j < mCustomPolylineMarkers.size(); j++) {

                                    final int finalj1 = j;
                                    MarkerWrapper markerWrapper1 = ((MapWrapper) MapBaseWrapper.this).getMarker(mCustomPolylineMarkers.get(finalj1));
                                    if (markerWrapper1 != null) {

                                        final MarkerWrapper finalMarkerWrapper1 = markerWrapper1;
                                        final LatLng finalLatLng = latLngs.get(finalj1);

                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {

                                                // Set new position to all affected markers if number of markers stay same

                                                finalMarkerWrapper1.setPosition(finalLatLng);
                                            }
                                        });
                                    }
                                }

                                // Running totals are recomputed from index i, starting from the
                                // distance up to point i - 1 worked out above.
                                if (AppSettings.getInstance().mMeasure) {

                                    for (int j = finali; j < mCustomPolylineCumulativeDistanceMarkers.size(); j++) {

                                        final int finalj1 = j;
                                        final MarkerWrapper markerWrapper1 = ((MapWrapper) MapBaseWrapper.this).getMarker(mCustomPolylineCumulativeDistanceMarkers.get(finalj1));
                                        if (markerWrapper1 != null) {

                                            if (tempLastLatLng != null) {
                                                tempCumulativeDistance += Util.distance(tempLastLatLng, latLngs.get(finalj1));
                                            }

                                            String label = Unit.formatDistance(Unit.convertMetersToCurrentDistanceUnits(tempCumulativeDistance), tempCumulativeDistance, true, true);

                                            final Bitmap labelBitmap = MapMarker.getDistanceTextMarkerBitmap(label, finalColor1, finalColor2);

                                            final LatLng finalLatLng = latLngs.get(finalj1);

                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    markerWrapper1.setIcon(labelBitmap);
                                                    markerWrapper1.setPosition(finalLatLng);
                                                }
                                            });

                                            tempLastLatLng = markerWrapper1.getPosition();
                                        }
                                    }

                                    // Update affected distance markers
                                    for (int j = finali - 1; j < finali + 1 && j < mCustomPolylineDistanceMarkers.size(); j++) {

                                        // Only the legs at i - 1 and i touch the moved point, so
                                        // only those two labels are refreshed.
                                        if (j < 0 || j + 1 >= latLngs.size()) continue;

                                        final int finalj1 = j;
                                        final MarkerWrapper markerWrapper1 = ((MapWrapper) MapBaseWrapper.this).getMarker(mCustomPolylineDistanceMarkers.get(finalj1));
                                        if (markerWrapper1 != null) {

                                            final LatLng latLng1 = latLngs.get(finalj1);
                                            final LatLng latLng2 = latLngs.get(finalj1 + 1);

                                            float bearing = Util.heading(latLng1, latLng2) - 90; // Point to the right
                                            if (bearing < -91) {
                                                bearing = Util.heading(latLng2, latLng1) - 90; // Point to the right
                                            }

                                            float distance = Util.distance(latLng1, latLng2);

                                            String label = Unit.formatDistance(Unit.convertMetersToCurrentDistanceUnits(distance), distance, true, true);

                                            final Bitmap labelBitmap = MapMarker.getDistanceTextMarkerBitmap(label, finalColor1, finalColor2);

                                            final float finalBearing = bearing;
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    markerWrapper1.setIcon(labelBitmap);
                                                    markerWrapper1.setPosition(new LatLng((latLng1.latitude + latLng2.latitude) / 2, (latLng1.longitude + latLng2.longitude) / 2));
                                                    markerWrapper1.setRotation(finalBearing < -180 ? -finalBearing : finalBearing); // Point to the right
                                                }
                                            });
                                        }
                                    }
                                }
                            }
                        });
                    }
                }
            }

            // Second pass: walks the points and keeps a running distance and last position while
            // adding the missing markers.
            float cumulativeDistance = 0;
            LatLng lastLatLng = null;
            for (int i = 0; i < latLngs.size(); i++) { // Iterate over updated latLngs

                // Previous and next points
                LatLng latLngBefore = (i + 1 < latLngs.size()) ? latLngs.get(i) : ((i - 1 < 0) ? null : latLngs.get(i - 1));
                // Same arrow rule as elsewhere: from this point to the next, or from the previous
                // point when this one is last.
                LatLng latLngAfter = (i + 1 < latLngs.size()) ? latLngs.get(i + 1) : latLngs.get(i);

                // cumulativeDistance is the path length up to point i; lastLatLng remains null for
                // i = 0.
                if (i > 0) {
                    cumulativeDistance += Util.distance(latLngs.get(i - 1), latLngs.get(i));
                    lastLatLng = latLngs.get(i);
                }

                MarkerWrapper markerWrapper = (i < mCustomPolylineMarkers.size()) ? ((MapWrapper) this).getMarker(mCustomPolylineMarkers.get(i)) : null;
                // A marker whose position differs from point i is treated as missing. If a point
                // is inserted at 2, the old marker at index 2 sits at point 3, so a new marker is
                // created for index 2. The old marker then matches at i = 3.
                if (markerWrapper != null && !markerWrapper.getPosition().equals(latLngs.get(i))) {
                    markerWrapper = null;
                }

                if (markerWrapper == null) {

                    MarkerOptionsWrapper markerOptions = new MarkerOptionsWrapper();
                    markerOptions.setFlat(false);
                    // New markers get 10 plus their index, like all unselected markers.
                    markerOptions.setZIndex(i + 10);
                    markerOptions.setAnchor(0.5f, 0.5f);
                    markerOptions.setIcon(AppSettings.getInstance().mMeasure ? MapMarkerBase.getMeasureMarkerBitmap(String.valueOf((i + 1)), false) : MapMarkerBase.getEditMarkerBitmap(false));
                    markerOptions.setPosition(latLngs.get(i));

                    if (!AppSettings.getInstance().mMeasure && latLngBefore != null && latLngAfter != null) {
                        markerOptions.setRotation(Util.heading(latLngBefore, latLngAfter) - 90); // Point to the right
                    }

                    final int finali = i;
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Inserts at index i. On the UI thread this happens at once, so the
                            // loop below sees the new id; from another thread the add is queued
                            // and happens later.
                            mCustomPolylineMarkers.add(finali, ((MapWrapper) MapBaseWrapper.this).addMarker(markerOptions));
                        }
                    });

                    // Update markers zindex and icon
                    for (int j = i; j < mCustomPolylineMarkers.size(); j++) {

                        // Markers from i onward get z-indexes matching their shifted positions,
                        // and in measure mode new numbers.
                        final int finalj = j;
                        final MarkerWrapper markerWrapper1 = ((MapWrapper) this).getMarker(mCustomPolylineMarkers.get(finalj));
                        if (markerWrapper1 != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    markerWrapper1.setZIndex(finalj + 10);
                                    if (AppSettings.getInstance().mMeasure) {
                                        markerWrapper1.setIcon(MapMarkerBase.getMeasureMarkerBitmap(String.valueOf((finalj + 1)), false));
                                    }
                                }
                            });
                        }
                    }

                    // If measure add labels to markers as well
                    if (AppSettings.getInstance().mMeasure) {

                        // The new point's label shows the path length from the first point to it.
                        String label = Unit.formatDistance(Unit.convertMetersToCurrentDistanceUnits(cumulativeDistance), cumulativeDistance, true, true);

                        final Bitmap labelBitmap = MapMarker.getDistanceTextMarkerBitmap(label, textColor, strokeColor);

                        MarkerOptionsWrapper markerOptionsInner = new MarkerOptionsWrapper();
                        markerOptionsInner.setFlat(false);
                        markerOptionsInner.setPosition(latLngs.get(i));
                        // An anchor y of 1.5 lifts the label above the point so it does not cover
                        // the numbered marker.
                        markerOptionsInner.setAnchor(0.5f, 1.5f);
                        markerOptionsInner.setIcon(labelBitmap);

                        final int finali2 = i;
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mCustomPolylineCumulativeDistanceMarkers.add(finali2, ((MapWrapper) MapBaseWrapper.this).addMarker(markerOptionsInner));
                            }
                        });

                        // Update cumulative distance markers text and zindex
                        float currentCumulativeDistance = cumulativeDistance;
                        // Later running totals are rebuilt by adding the distance from the
                        // previous label's position to each label's position.
                        for (int j = i; j < mCustomPolylineCumulativeDistanceMarkers.size(); j++) {

                            final int finalj = j;

                            final MarkerWrapper markerWrapper1 = ((MapWrapper) this).getMarker(mCustomPolylineCumulativeDistanceMarkers.get(finalj));
                            if (markerWrapper1 != null) {

                                LatLng finalLastLatLng = lastLatLng;
                                if (finalLastLatLng != null) {
                                    currentCumulativeDistance += Util.distance(finalLastLatLng, markerWrapper1.getPosition());
                                }

                                String label1 = Unit.formatDistance(Unit.convertMetersToCurrentDistanceUnits(currentCumulativeDistance), currentCumulativeDistance, true, true);

                                final Bitmap labelBitmap1 = MapMarker.getDistanceTextMarkerBitmap(label1, textColor, strokeColor);

                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        markerWrapper1.setZIndex(finalj + 10);
                                        markerWrapper1.setIcon(labelBitmap1);
                                    }
                                });

                                lastLatLng = markerWrapper1.getPosition();
                            }
                        }

                        // Distance markers between points
                        if (i > 0) {

                            // Adds the label for the leg from point i - 1 to point i, which is
                            // inserted at index i - 1 so the leg labels stay in order.
                            int finalII = i - 1;

                            final LatLng trackPoint1 = latLngs.get(finalII);
                            final LatLng trackPoint2 = latLngs.get(finalII + 1);

                            float bearing = Util.heading(trackPoint1, trackPoint2) - 90; // Point to the right
                            if (bearing < -91) {
                                bearing = Util.heading(trackPoint2, trackPoint1) - 90; // Point to the right
                            }

                            float distance = Util.distance(trackPoint1, trackPoint2);

                            String label1 = Unit.formatDistance(Unit.convertMetersToCurrentDistanceUnits(distance), distance, true, true);

                            // Reuses the options of the running-distance label, switching to a
                            // flat marker centred on the leg's midpoint.
                            markerOptionsInner.setFlat(true);
                            markerOptionsInner.setAnchor(0.5f, 0.5f);
                            markerOptionsInner.setIcon(MapMarker.getDistanceTextMarkerBitmap(label1, textColor, strokeColor));
                            markerOptionsInner.setPosition(new LatLng((trackPoint1.latitude + trackPoint2.latitude) / 2, (trackPoint1.longitude + trackPoint2.longitude) / 2));
                            markerOptionsInner.setRotation(bearing < -180 ? -bearing : bearing); // Point to the right && Keep text readable

                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Stored at the leg's start index, so entry j keeps describing
                                    // the leg from j to j+1.
                                    mCustomPolylineDistanceMarkers.add(finalII, ((MapWrapper) MapBaseWrapper.this).addMarker(markerOptionsInner));
                                }
                            });

                            // Update label markers text and rotation
                            for (int j = finalII; j < mCustomPolylineDistanceMarkers.size(); j++) {

                                // Skips any leg index without a following point.
                                if (j < 0 || j + 1 >= latLngs.size()) continue;

                                final int finalJ1 = j;

                                final MarkerWrapper markerWrapper1 = ((MapWrapper) this).getMarker(mCustomPolylineDistanceMarkers.get(finalJ1));
                                if (markerWrapper1 != null) {

                                    final LatLng finalTrackPoint1 = latLngs.get(finalJ1);
                                    final LatLng finalTrackPoint2 = latLngs.get(finalJ1 + 1);

                                    float bearing1 = Util.heading(finalTrackPoint1, finalTrackPoint2) - 90; // Point to the right
                                    if (bearing1 < -91) {
                                        bearing1 = Util.heading(finalTrackPoint2, finalTrackPoint1) - 90; // Point to the right
                                    }

                                    float distance1 = Util.distance(finalTrackPoint1, finalTrackPoint2);

                                    String label2 = Unit.formatDistance(Unit.convertMetersToCurrentDistanceUnits(distance1), distance1, true, true);

                                    final Bitmap labelBitmap1 = MapMarker.getDistanceTextMarkerBitmap(label2, textColor, strokeColor);

                                    final float finalBearing1 = bearing1;
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            markerWrapper1.setZIndex(finalJ1 + 10);
                                            markerWrapper1.setIcon(labelBitmap1);
                                            markerWrapper1.setPosition(new LatLng((finalTrackPoint1.latitude + finalTrackPoint2.latitude) / 2, (finalTrackPoint1.longitude + finalTrackPoint2.longitude) / 2));
                                            markerWrapper1.setRotation(finalBearing1 < -180 ? -finalBearing1 : finalBearing1); // Point to the right && Keep text readable
                                        }
                                    });
                                }
                            }
                        }
                    }
                }
            }

        } else {

            // No points: every map object is removed on the UI thread, including the polylines,
            // which the polyline redraw leaves alone when the list is empty.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    clearCustomPolylineMapData();
                }
            });
        }
    }

    /**
     * Draws one coloured line and one white outline per segment. With an empty point list it does
     * nothing.
     */
    public void updateCustomPolylinePolylineMapData() {

        if (mCustomPolylineTrackPoints.size() > 0) {

            // If the segment count equals both id list sizes, the lines are reused and only their
            // points change; otherwise everything is rebuilt.
            if (mCustomPolylineSegments.size() == mCustomPolylines.size() &&
                    mCustomPolylineSegments.size() == mCustomPolylinesOutlines.size()) {

                for (int i = 0; i < mCustomPolylineSegments.size(); i++) {

                    // The point list returned by Track.getSegmentTrackPoints for segment index i
                    // becomes that line's coordinates.
                    final List<TrackPoint> segmentTrackPoints = Track.getSegmentTrackPoints(mCustomPolylineTrackPoints, mCustomPolylineSegments, i);

                    final List<LatLng> latLngs = new ArrayList<>();
                    for (int j = 0; j < segmentTrackPoints.size(); j++) {
                        latLngs.add(segmentTrackPoints.get(j).mLatLng);
                    }

                    // Ids of -1 are treated as missing lines and are not looked up.
                    PolylineWrapper currentPolyline = (mCustomPolylines.get(i) > -1) ? ((MapWrapper) this).getPolyline(mCustomPolylines.get(i)) : null;
                    PolylineWrapper currentPolylineOutline = (mCustomPolylinesOutlines.get(i) > -1) ? ((MapWrapper) this).getPolyline(mCustomPolylinesOutlines.get(i)) : null;

                    if (currentPolyline != null) {
                        final PolylineWrapper finalCurrentPolyline = currentPolyline;
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                finalCurrentPolyline.setPoints(latLngs);
                            }
                        });
                    }

                    if (currentPolylineOutline != null) {
                        final PolylineWrapper finalCurrentPolylineOutline = currentPolylineOutline;
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                finalCurrentPolylineOutline.setPoints(latLngs);
                            }
                        });
                    }
                }

            } else {

                // Clear polylines
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Removes every old line and outline before the new ones are added, so
                        // stale segment lines do not remain.
                        for (int i = 0; i < mCustomPolylines.size(); i++) {
                            ((MapWrapper) MapBaseWrapper.this).removePolyline(mCustomPolylines.get(i));
                        }
                        mCustomPolylines.clear();

                        for (int i = 0; i < mCustomPolylinesOutlines.size(); i++) {
                            ((MapWrapper) MapBaseWrapper.this).removePolyline(mCustomPolylinesOutlines.get(i));
                        }
                        mCustomPolylinesOutlines.clear();
                    }
                });

                // Create new polylines
                for (int i = 0; i < mCustomPolylineSegments.size(); i++) {

                    // Each segment gets a new line whose width and colour depend on the mode.
                    final List<TrackPoint> segmentTrackPoints = Track.getSegmentTrackPoints(mCustomPolylineTrackPoints, mCustomPolylineSegments, i);

                    final List<LatLng> latLngs = new ArrayList<>();
                    for (int j = 0; j < segmentTrackPoints.size(); j++) {
                        latLngs.add(segmentTrackPoints.get(j).mLatLng);
                    }

                    final PolylineOptionsWrapper options = new PolylineOptionsWrapper();
                    options.setWidth(AppSettings.getInstance().mMeasure ? mCustomPolylineMeasureWidthPx : mCustomPolylineEditWidthPx);
                    options.setZIndex(PolylineWrapper.ZINDEX_MEASURE_POLYLINE);
                    options.setClickable(false);
                    options.setColor(AppSettings.getInstance().mMeasure ? mCustomPolylineMeasureColor : mCustomPolylineEditColor);
                    // The outline callback returns white and half the dp width with integer
                    // division: 2 dp and 3 dp both give 1.
                    options.setOutlineEnabledCheck(new PolylineOptionsWrapper.OutlineEnabledCheck() {
                        @Override
                        public int getOutlineColor() {
                            return Color.WHITE;
                        }

                        @Override
                        public int getOutlineWidth() {
                            return (AppSettings.getInstance().mMeasure ? mCustomPolylineMeasureWidthDp : mCustomPolylineEditWidthDp) / 2;
                        }
                    });
                    options.getPoints().addAll(latLngs);

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Ids are appended in segment order, so entry i matches segment i on
                            // the next reuse check.
                            mCustomPolylines.add(((MapWrapper) MapBaseWrapper.this).addPolyline(options));
                        }
                    });

                    // White backgrounds for better polyline visibility
                    final PolylineOptionsWrapper optionsOutline = new PolylineOptionsWrapper();
                    // The outline is twice the measure width and sits at z
                    // PolylineWrapper.ZINDEX_MEASURE_POLYLINE_OUTLINE, below the coloured line at
                    // PolylineWrapper.ZINDEX_MEASURE_POLYLINE. This leaves a white border visible
                    // on both sides of the line.
                    optionsOutline.setWidth(mCustomPolylineMeasureWidthPx * 2);
                    optionsOutline.setZIndex(PolylineWrapper.ZINDEX_MEASURE_POLYLINE_OUTLINE);
                    optionsOutline.setClickable(false);
                    optionsOutline.setColor(Color.WHITE);
                    optionsOutline.setOutline(true);
                    optionsOutline.getPoints().addAll(latLngs);

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Outline ids are kept parallel to mCustomPolylines, and the reuse
                            // check compares both lists against the segment count.
                            mCustomPolylinesOutlines.add(((MapWrapper) MapBaseWrapper.this).addPolyline(optionsOutline));
                        }
                    });
                }
            }
        }
    }
}
