package com.velsarel.android.app.gpxviewer.model;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.view.ContextThemeWrapper;
import com.google.android.gms.maps.model.LatLng;
import com.velsarel.android.app.gpxviewer.MainApplication;
import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.Unit;
import com.velsarel.android.app.gpxviewer.util.MapMarker;
import com.velsarel.android.app.gpxviewer.util.Network;
import com.velsarel.android.app.gpxviewer.util.Text;
import com.velsarel.android.app.gpxviewer.util.Util;
import com.velsarel.android.app.gpxviewer.wrapper.MarkerOptionsWrapper;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class Track extends TrackBase implements TracksFileElement
{
    public String mName = "";
    public String mDesc = "";
    public ArrayList<String> mLinks = null;

    public float mLength = 0.0f;  // m
    public float mElevationGain = 0.0f;  // m
    public float mElevationLoss = 0.0f;  // m
    public float mElevationMin = Float.MAX_VALUE;  // m
    public float mElevationMax = -Float.MAX_VALUE;  // m
    public float mElevationDifference = 0.0f;  // m
    public float mLengthElevationFlat = 0.0f;  // m
    public float mLengthElevationGain = 0.0f;  // m
    public float mLengthElevationLoss = 0.0f;  // m

    public float mSpeedAvg = 0.0f;  // m/s
    public float mSpeedMin = Float.MAX_VALUE;  // m/s
    public float mSpeedMax = 0.0f;  // m/s

    public float mElevationChangeMin = Float.MAX_VALUE;  // angle of incline
    public float mElevationChangeMax = -Float.MAX_VALUE;  // angle of incline
    public float mSpeedChangeMin = Float.MAX_VALUE;  // acceleration
    public float mSpeedChangeMax = -Float.MAX_VALUE;  // acceleration

    public float mCadenceAvg = 0.0f; // rpm (revolutions per minute)
    public float mCadenceMin = Float.MAX_VALUE; // rpm (revolutions per minute)
    public float mCadenceMax = 0.0f; // rpm (revolutions per minute)

    public float mHeartRateAvg = 0.0f; // bpm (beats per minute)
    public float mHeartRateMin = Float.MAX_VALUE; // bpm (beats per minute)
    public float mHeartRateMax = 0f; // bpm (beats per minute)

    public float mPowerAvg = 0.0f; // W (Watts)
    public float mPowerMin = Float.MAX_VALUE; // W (Watts)
    public float mPowerMax = 0f; // W (Watts)

    public float mTemperatureAvg = 0.0f; // Celsius
    public float mTemperatureMin = Float.MAX_VALUE; // Celsius
    public float mTemperatureMax = -Float.MAX_VALUE; // Celsius

    public float mDuration = 0.0f;
    public float mDurationMovement = 0.0f;

    public ArrayList<TrackPoint> mTrackPoints = null;
    public ArrayList<Integer> mSegments = null;  // segment indexes

    public ByteArrayOutputStream mPreview = null;
    private int mPreviewColor;
    public int mDataSmoothed = 0;

    /**
     * Generate color preview of the track
     */
    public void generatePreview(TracksFile file, android.graphics.Point size, GlobalTracksFilesIndex gtfi)
    {
        ArrayList<PointF> preview = new ArrayList<PointF>();
        ArrayList<Integer> segments = mSegments;
        float lngMax = 180.0f;
        float latMax = 90.0f;
        int color = Util.removeAlpha(getColor(gtfi));

        // The preview is rebuilt only when the track color changed or no preview exists yet; a
        // color change closes and replaces the old stream below.
        if (mPreviewColor == color && mPreview != null)
        {
            return;
        }

        if (mPreview != null)
        {
            try
            {
                mPreview.close();
            }
            catch (Exception e) {}
            mPreview = null;
        }

        // A single point gives zero extents and a division by zero in the scale factor below, so
        // tracks with fewer than two points keep no preview.
        if (mTrackPoints.size() < 2)
        {
            return;
        }

        // The preview width is a quarter of the larger screen dimension and the height is half of
        // that, e.g. a 1080x1920 screen gives a 480x240 bitmap.
        int w = (size.y > size.x ? size.y : size.x) / 4;
        int h = w / 2;
        PointF point = null;
        PointF minPoint = new PointF(Float.MAX_VALUE, Float.MAX_VALUE);
        PointF maxPoint = new PointF(0.0f, 0.0f);

        for (int i = 0; i < mTrackPoints.size(); i++)
        {
            point = new PointF();
            // Longitude -180..180 maps onto 0..w and latitude is flipped so north is at the top,
            // mapping 90..-90 onto 0..h in an equirectangular projection.
            point.x = (float)((mTrackPoints.get(i).mLatLng.longitude + lngMax) * (w / (lngMax * 2.0f)));
            point.y = (float)((mTrackPoints.get(i).mLatLng.latitude * -1.0 + latMax) * (h / (latMax * 2.0f)));
            minPoint.x = Math.min(minPoint.x, point.x);
            minPoint.y = Math.min(minPoint.y, point.y);
            preview.add(point);
        }
        // Shifting by the minimum puts the track's top-left corner at the origin, so maxPoint
        // holds the track's extent in preview pixels.
        for (int i = 0; i < preview.size(); i++)
        {
            preview.get(i).x -= minPoint.x;
            preview.get(i).y -= minPoint.y;
            maxPoint.x = Math.max(maxPoint.x, preview.get(i).x);
            maxPoint.y = Math.max(maxPoint.y, preview.get(i).y);
        }

        // One uniform factor for both axes keeps the aspect ratio; the 10 px leaves a 5 px margin
        // on each side. For w=480, h=240 and extents 100x20, the factor is min(470/100, 230/20) =
        // 4.7.
        float adjust = Math.min(
            (int)(w - 10.0f) / maxPoint.x, (int)(h - 10.0f) / maxPoint.y
        );
        // offsetX pushes the scaled track to the right edge of the w-wide area; the bitmap is
        // later cropped to the track's real horizontal extent, so this shift is removed again when
        // drawing.
        float offsetX = (int)(w - 10.0f) - (adjust * maxPoint.x);

        // horizontal bounds of the scaled points
        float previewMinX = Float.MAX_VALUE;
        float previewMaxX = 0.0f;

        for (int i = 0; i < preview.size(); i++)
        {
            preview.get(i).x = (int)(offsetX + 5.0f + (preview.get(i).x * adjust));
            preview.get(i).y = (int)(5.0f + (preview.get(i).y * adjust));
            previewMinX = Math.min(previewMinX, preview.get(i).x);
            previewMaxX = Math.max(previewMaxX, preview.get(i).x);
        }

        // The bitmap width is the track's scaled width plus the 5 px margin on both sides, so
        // narrow tracks give narrow previews while the height stays h.
        int actualWidth = (int)(previewMaxX - previewMinX + 10.0f);
        Bitmap bitmap = Bitmap.createBitmap(actualWidth, h, Bitmap.Config.ARGB_8888);

        if (bitmap == null)
        {
            return;
        }

        Canvas canvas = new Canvas(bitmap);

        Paint paint = new Paint();
        paint.setAntiAlias(false);
        // A transparent fill leaves everything outside the drawn line see-through.
        paint.setColor(Color.TRANSPARENT);

        canvas.drawRect(
            0.0f, 0.0f,
            actualWidth, h,
            paint
        );
        paint.setColor(color);
        // The color had its alpha removed above, so full opacity is set again to draw the line
        // solid.
        paint.setAlpha(255);
        paint.setStrokeWidth(6.0f);
        paint.setStrokeCap(Paint.Cap.ROUND);

        // Subtracting previewMinX and adding 5 px puts the leftmost point 5 px from the bitmap's
        // left edge.
        int fromX = (int)(preview.get(0).x - previewMinX + 5.0f);
        int fromY = (int)preview.get(0).y;

        for (int i = 1; i < preview.size(); i++)
        {
            int toX = (int)(preview.get(i).x - previewMinX + 5.0f);
            int toY = (int)preview.get(i).y;

            // An index in mSegments starts a new segment, so no line joins it to the previous
            // point; the pen still moves there so the new segment starts in the right place.
            if (!segments.contains(i))
            {
                canvas.drawLine(fromX, fromY, toX, toY, paint);
                fromX = toX;
                fromY = toY;
            }
            else
            {
                fromX = toX;
                fromY = toY;
            }
        }

        // The PNG bytes are kept in memory and the color is stored so an unchanged color can reuse
        // the preview on the next call.
        mPreview = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, mPreview);

        mPreviewColor = color;
        savePreviewToCache(file);
    }

    /**
     * returns all links which are presented in this Track
     */
    public ArrayList<String> getAllLinks(Activity activity, boolean inDescription)
    {
        // Links come from the track's own link list, then the links found in its description, then
        // those in the tracks file description; duplicates are kept.
        ArrayList<String> links = new ArrayList<String>();
        TracksFile tf = getTracksFile();

        links.addAll(mLinks);
        links.addAll(Text.extractLinks(mDesc));

        if (tf != null)
        {
            links.addAll(Text.extractLinks(tf.mDesc));
        }

        return links;
    }

    /**
     * returns list of image sizes for links
     */
    public ArrayList<String> getAllLinksMetadata(Activity activity)
    {
        ArrayList<String> links = new ArrayList<String>();
        TracksFile tf = getTracksFile();
        // The count is built from the same three sources as getAllLinks, so the metadata list has
        // one entry per link, in the same order.
        int count =
            mLinks.size()
            + Text.extractLinks(mDesc).size()
            + (tf != null ? Text.extractLinks(tf.mDesc).size() : 0)
        ;

        for (int i = 0; i < count; i++)
        {
            links.add("ONLY_NORMAL_SIZE_IMAGE");
        }

        return links;
    }

    @Override
    public int getColor(GlobalTracksFilesIndex gtfi)
    {
        return getColor(getTracksFile(), gtfi);
    }

    @Override
    public String getDesc()
    {
        return mDesc;
    }

    @Override
    public String getName()
    {
        return mName;
    }

    /**
     * returns the nearest TrackPoint index to the given LatLng
     * @return index, -1 if the list of TrackPoints is empty
     */
    public int getNearestPointIndex(LatLng ll)
    {
        // This is a linear scan that keeps the first of equally distant points, because only a
        // strictly smaller distance replaces the current nearest one.
        int poiIndex = 0;

        if (mTrackPoints.size() > 0)
        {
            for (int i = 1; i < mTrackPoints.size(); i++)
            {
                if (Util.distance(mTrackPoints.get(i).mLatLng, ll)
                    < Util.distance(mTrackPoints.get(poiIndex).mLatLng, ll))
                {
                    poiIndex = i;
                }
            }

            return poiIndex;
        }

        return -1;
    }

    /**
     * returns nearest position on the route from the given position
     * @return LatLng, null if not found
     */
    public LatLng getNearestPointLatLng(LatLng ll)
    {
        LatLng pol = null;
        int poiIndex = -1;

        // Points outside the area checked by isInside give null, even when the track has points.
        if (isInside(ll))
        {
            poiIndex = getNearestPointIndex(ll);

            if (poiIndex > -1)
            {
                LatLng nearest = mTrackPoints.get(poiIndex).mLatLng;

                // The segment that ends at the nearest point is tried first; the segment that
                // starts there is tried only if that gives no result, and the nearest vertex
                // itself is the last fallback.
                if (poiIndex > 0)
                {
                    pol = Util.pointOnLine(
                        mTrackPoints.get(poiIndex - 1).mLatLng,
                        nearest,
                        ll
                    );
                }

                if (poiIndex < mTrackPoints.size() - 1 && pol == null)
                {
                    pol = Util.pointOnLine(nearest, mTrackPoints.get(poiIndex + 1).mLatLng, ll);
                }

                if (pol == null)
                {
                    pol = nearest;
                }
            }
        }

        return pol;
    }

    public MarkerOptionsWrapper getStartMarkerOptions(ContextThemeWrapper context)
    {
        String time = getStartTime(context);
        MarkerOptionsWrapper markerOpts = new MarkerOptionsWrapper();

        markerOpts.setPosition(getStartLatLng());
        markerOpts.setAlpha(AppSettings.getInstance().mTransparentMarkers ? 0.8f : 1.0f);
        markerOpts.setTitle(context.getString(R.string.other_track_route_start)
            + (!mName.equals("") ? ": " + mName : "")
        );
        markerOpts.setSnippet(
            (time.equals("")
                ? (mDesc.equals("") || mDesc.equals("") ? "" : mDesc + "<br/>")
                : time + "<br/>"
            )
            + "0 " + Unit.getInstance().getCurrentDistanceUnitsShort(mLength)
        );
        markerOpts.setZIndex(3.0f);
        markerOpts.setVisible(AppSettings.getInstance().mShowMarkers);

        markerOpts.setIcon(MapMarker.getDefaultMarkerBitmap());

        return markerOpts;
    }

    public MarkerOptionsWrapper getEndMarkerOptions(ContextThemeWrapper context)
    {
        String time = getEndTime(context);
        MarkerOptionsWrapper markerOpts = new MarkerOptionsWrapper();

        markerOpts.setPosition(getEndLatLng());
        markerOpts.setAlpha(AppSettings.getInstance().mTransparentMarkers ? 0.8f : 1.0f);
        markerOpts.setTitle(context.getString(R.string.other_track_route_end)
            + (!mName.equals("") ? ": " + mName : "")
        );
        markerOpts.setSnippet(
            (time.equals("")
                ? (mDesc.equals("") || mDesc.equals("") ? "" : mDesc + "<br/>")
                : time + "<br/>"
            )
            + formatLength(true)
        );
        markerOpts.setZIndex(3.0f);
        markerOpts.setVisible(AppSettings.getInstance().mShowMarkers);

        markerOpts.setIcon(MapMarker.getDefaultMarkerBitmap());

        return markerOpts;
    }

    public MarkerOptionsWrapper getStartBaseMarkerOptions()
    {
        MarkerOptionsWrapper markerOpts = new MarkerOptionsWrapper();
        markerOpts.setPosition(getStartLatLng());
        markerOpts.setVisible(AppSettings.getInstance().mShowBaseMarkers ? true : false);
        markerOpts.setIcon(BitmapFactory.decodeResource(
            MainApplication.getAppContext().getResources(),
            R.drawable.marker_base_start
        ));
        markerOpts.setAnchor(0.5f, 0.5f);

        return markerOpts;
    }

    public MarkerOptionsWrapper getEndBaseMarkerOptions()
    {
        MarkerOptionsWrapper markerOpts = new MarkerOptionsWrapper();
        markerOpts.setPosition(getEndLatLng());
        markerOpts.setVisible(AppSettings.getInstance().mShowBaseMarkers ? true : false);
        markerOpts.setIcon(BitmapFactory.decodeResource(
            MainApplication.getAppContext().getResources(),
            R.drawable.marker_base_end
        ));
        markerOpts.setAnchor(0.5f, 0.5f);

        return markerOpts;
    }

    public TrackPoint getEndTimePoint()
    {
        // Points with mTime equal to 0 are treated as having no time, so the last point that has a
        // time is returned, or null if none has one.
        if (mTrackPoints != null && mTrackPoints.size() > 0)
        {
            for (int i = mTrackPoints.size() - 1; i >= 0; i--)
            {
                if (mTrackPoints.get(i).mTime != 0)
                {
                    return mTrackPoints.get(i);
                }
            }
        }

        return null;
    }

    public String getStartTime(ContextThemeWrapper context)
    {
        TrackPoint startPoint = getStartTimePoint();

        return (startPoint != null
            ? Unit.formatTime(
                context, startPoint.mTime, startPoint.mLatLng,
                true,
                true,
                true
                )
            : ""
        );
    }

    public String getEndTime(ContextThemeWrapper context)
    {
        TrackPoint endPoint = getEndTimePoint();

        return (endPoint != null
            ? Unit.formatTime(
                context, endPoint.mTime, endPoint.mLatLng,
                true,
                true,
                true
                )
            : ""
        );
    }

    public LatLng getStartLatLng()
    {
        // Both endpoint getters require at least one track point and throw on an empty list.
        return mTrackPoints.get(0).mLatLng;
    }

    public LatLng getEndLatLng()
    {
        return mTrackPoints.get(mTrackPoints.size() - 1).mLatLng;
    }

    public List<TrackPoint> getSegmentTrackPoints(int index)
    {
        return getSegmentTrackPoints(mTrackPoints, mSegments, index);
    }

    /**
     * returns LatLng by distance from start
     */
    public LatLng getLatLngByDistanceFromStart(float distance)
    {
        return getLatLngByDistanceFromStart(distance, false);
    }

    /**
     * returns LatLng by distance from start
     */
    public LatLng getLatLngByDistanceFromStart(float distance, boolean isInMeters)
    {
        // Without isInMeters the distance is taken in the current display unit and is converted to
        // meters first.
        if (!isInMeters)
        {
            distance = Unit.convertCurrentDistanceUnitsToMeters(distance, mLength);
        }

        ArrayList<TrackPoint> pntsPN = getPrevNextTrackPointsByDistanceFromStart(distance);

        if (pntsPN.size() > 1)
        {
            TrackPoint pntP = pntsPN.get(0);
            TrackPoint pntN = pntsPN.get(1);

            // Linear interpolation between the two points that surround the distance: previous at
            // 100 m and next at 300 m with 150 m requested gives offset 0.25. The coordinates are
            // computed in float precision. Two points at the same distance make deltaDistance
            // zero.
            float deltaDistance = pntN.mDistanceFromStart - pntP.mDistanceFromStart;
            float offset = (distance - pntP.mDistanceFromStart) / deltaDistance;
            return new LatLng(
                (float)pntP.mLatLng.latitude + ((float)(pntN.mLatLng.latitude - pntP.mLatLng.latitude) * offset),
                (float)pntP.mLatLng.longitude + ((float)(pntN.mLatLng.longitude - pntP.mLatLng.longitude) * offset)
            );
        }

        return null;
    }

    /**
     * returns LatLng by time from start
     */
    public LatLng getLatLngByTimeFromStart(float time)
    {
        ArrayList<TrackPoint> pntsPN = getPrevNextTrackPointsByTimeFromStart(time);

        if (pntsPN.size() > 1)
        {
            TrackPoint pntP = pntsPN.get(0);
            TrackPoint pntN = pntsPN.get(1);

            // Linear interpolation in time, in the same way as by distance; two points with the
            // same time give a zero divisor.
            float deltaTime = pntN.mTimeFromStart - pntP.mTimeFromStart;
            float offset = (time - pntP.mTimeFromStart) / deltaTime;
            return new LatLng(
                (float)pntP.mLatLng.latitude + ((float)(pntN.mLatLng.latitude - pntP.mLatLng.latitude) * offset),
                (float)pntP.mLatLng.longitude + ((float)(pntN.mLatLng.longitude - pntP.mLatLng.longitude) * offset)
            );
        }

        return null;
    }

    /**
     * returns summed duration of all segments
     */
    public float getSegmentsDuration()
    {
        int start;
        int end;
        float duration = 0.0f;

        // Each segment runs from its start index to the point before the next segment's start, or
        // to the last point for the final segment. Time spent in the gaps between segments is not
        // counted.
        for (int i = 0; i < mSegments.size(); i++)
        {
            start = mSegments.get(i);

            if (i + 1 < mSegments.size())
            {
                end = mSegments.get(i + 1);
            }
            else
            {
                end = mTrackPoints.size();
            }
            end--;

            // Out-of-range indexes are skipped rather than thrown. An empty track makes end equal
            // to -1, which passes this check, so get(-1) throws.
            if (start < mTrackPoints.size() && end < mTrackPoints.size())
            {
                duration += (mTrackPoints.get(end).mTimeFromStart - mTrackPoints.get(start).mTimeFromStart);
            }
        }

        return duration;
    }

    /**
     * returns length of the track in current units
     */
    public float getLengthCurrentDistanceUnit()
    {
        return Unit.convertMetersToCurrentDistanceUnits(mLength);
    }

    /**
     * returns length of the track at flat elevation in current units
     */
    public float getLengthElevationFlatCurrentDistanceUnit()
    {
        return Unit.convertMetersToCurrentDistanceUnits(mLengthElevationFlat);
    }

    /**
     * returns length of the track at gain elevation in current units
     */
    public float getLengthElevationGainCurrentDistanceUnit()
    {
        return Unit.convertMetersToCurrentDistanceUnits(mLengthElevationGain);
    }

    /**
     * returns length of the track at loss elevation in current units
     */
    public float getLengthElevationLossCurrentDistanceUnit()
    {
        return Unit.convertMetersToCurrentDistanceUnits(mLengthElevationLoss);
    }

    /**
     * returns elevation gain of the track in current units
     */
    public float getElevationGain()
    {
        return Unit.convertMetersToCurrentElevationUnits(mElevationGain);
    }

    /**
     * returns elevation loss of the track in current units
     */
    public float getElevationLoss()
    {
        return Unit.convertMetersToCurrentElevationUnits(mElevationLoss);
    }

    /**
     * returns elevation difference
     */
    public float getElevationDifference()
    {
        return Unit.convertMetersToCurrentElevationUnits(mElevationDifference);
    }

    /**
     * returns average data unit in current units
     */
    public float getDataAvg(int type)
    {
        float avg = 0.0f;

        switch (type)
        {
            case 1: // speed
                avg = Unit.convertMetersPerSecondToCurrentSpeedUnits(mSpeedAvg);
                break;

            case 4: // cadence
                avg = Unit.convertRpmToCurrentCadenceUnits(mCadenceAvg);
                break;

            case 5: // heart rate
                avg = Unit.convertBpmToCurrentHeartrateUnits(mHeartRateAvg);
                break;

            case 6: // power
                avg = Unit.convertWattsToCurrentPowerUnits(mPowerAvg);
                break;

            case 7: // temperature
                avg = Unit.convertCelsiusToCurrentTemperatureUnits(mTemperatureAvg);
                break;

            default:
                break;
        }

        return avg;
    }

    /**
     * returns minimum data unit in current units
     */
    public float getDataMin(int type)
    {
        float min = 0.0f;

        switch (type)
        {
            case 0: // elevation
                min = Unit.convertMetersToCurrentElevationUnits(mElevationMin);
                break;

            case 2: // elevation change
                min = Unit.convertAngleOfInclineToCurrentElevationChangeUnits(mElevationChangeMin);
                break;

            case 1: // speed
                min = Unit.convertMetersPerSecondToCurrentSpeedUnits(mSpeedMin);
                break;

            case 3: // speed change
                min = Unit.convertAccelerationToCurrentSpeedChangeUnits(mSpeedChangeMin);
                break;

            case 4: // cadence
                min = Unit.convertRpmToCurrentCadenceUnits(mCadenceMin);
                break;

            case 5: // heart rate
                min = Unit.convertBpmToCurrentHeartrateUnits(mHeartRateMin);
                break;

            case 6: // power
                min = Unit.convertWattsToCurrentPowerUnits(mPowerMin);
                break;

            case 7: // temperature
                min = Unit.convertCelsiusToCurrentTemperatureUnits(mTemperatureMin);
                break;

            default:
                break;
        }

        return min;
    }

    /**
     * returns maximum data unit in current units
     */
    public float getDataMax(int type)
    {
        float max = 0.0f;

        switch (type)
        {
            case 0: // elevation
                max = Unit.convertMetersToCurrentElevationUnits(mElevationMax);
                break;

            case 2: // elevation change
                max = Unit.convertAngleOfInclineToCurrentElevationChangeUnits(mElevationChangeMax);
                break;

            case 1: // speed
                max = Unit.convertMetersPerSecondToCurrentSpeedUnits(mSpeedMax);
                break;

            case 3: // speed change
                max = Unit.convertAccelerationToCurrentSpeedChangeUnits(mSpeedChangeMax);
                break;

            case 4: // cadence
                max = Unit.convertRpmToCurrentCadenceUnits(mCadenceMax);
                break;

            case 5: // heart rate
                max = Unit.convertBpmToCurrentHeartrateUnits(mHeartRateMax);
                break;

            case 6: // power
                max = Unit.convertWattsToCurrentPowerUnits(mPowerMax);
                break;

            case 7: // temperature
                max = Unit.convertCelsiusToCurrentTemperatureUnits(mTemperatureMax);
                break;

            default:
                break;
        }

        return max;
    }

    /**
     * returns smoothed data
     */
    public int getSmoothedData()
    {
        return mDataSmoothed;
    }

    /**
     * returns Track pace per current distance unit
     */
    public float getPace()
    {
        if (hasTimeData())
        {
            // Pace is seconds per display distance unit; a zero length gives an infinite or NaN
            // result, not 0.
            return mDuration / Unit.convertMetersToCurrentDistanceUnits(mLength);
        }
        else
        {
            return 0f;
        }
    }

    /**
     * returns Track pace without pauses per current distance unit
     */
    public float getPaceMovement()
    {
        if (hasTimeData())
        {
            return mDurationMovement / Unit.convertMetersToCurrentDistanceUnits(mLength);
        }
        else
        {
            return 0f;
        }
    }

    /**
     * returns list of up to 15 panoramio photos URLs by the track route
     */
    public ArrayList<String> getPanoramioPhotosLinks(Activity context, boolean showOnlyMyPhotos)
    {
        return getPanoramioPhotosLinks(context, showOnlyMyPhotos, false);
    }

    /**
     * returns list of up to 15 panoramio photos URLs by the track route
     */
    public ArrayList<String> getPanoramioPhotosLinks(Activity context, boolean showOnlyMyPhotos, boolean inOriginalSize)
    {
        ArrayList<String> pntLnks = new ArrayList<String>();
        ArrayList<String> lnks;
        int max = 15;

        // Fifteen evenly spaced sample points are taken across the track, and the last one is
        // forced to the final point. For 29 points the step is about 2.07, giving indexes 0, 2, 4
        // and so on.
        float step = mTrackPoints.size() / ((float)max - 1);

        for (int i = 0; i < max; i++)
        {
            int indx = (int)(i * step);

            if (i == max - 1 || indx >= mTrackPoints.size())
            {
                indx = mTrackPoints.size() - 1;
            }

            // With no points the forced index is -1, so every sample is skipped and the list is
            // empty.
            if (indx < 0 || indx >= mTrackPoints.size())
            {
                continue;
            }

            LatLng center = mTrackPoints.get(indx).mLatLng;
            // Each query covers a box about 0.05 degrees wide around the sampled point.
            LatLng sw = new LatLng(center.latitude - 0.025, center.longitude - 0.025);
            LatLng ne = new LatLng(center.latitude + 0.025, center.longitude + 0.025);
            lnks = Network.getPanoramioPhotosLinks(context, sw, ne, 15, showOnlyMyPhotos, inOriginalSize);

            for (int j = 0; j < lnks.size(); j++)
            {
                // Only the first link not already collected is taken for each sample, so the
                // result has at most 15 links without duplicates.
                if (!pntLnks.contains(lnks.get(j)))
                {
                    pntLnks.add(lnks.get(j));
                    break;
                }
            }
        }

        return pntLnks;
    }
}
