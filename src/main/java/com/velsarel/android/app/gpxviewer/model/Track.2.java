package com.velsarel.android.app.gpxviewer.model;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.ContextThemeWrapper;

import com.google.android.gms.maps.model.CameraPosition;
import com.velsarel.android.app.gpxviewer.MainApplication;
import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.callback.SimpleCallbackParam;
import com.velsarel.android.app.gpxviewer.enumeration.TrackColorType;
import com.velsarel.android.app.gpxviewer.enumeration.TrackGraphXAxis;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.Unit;
import com.velsarel.android.app.gpxviewer.util.DiskCache;
import com.velsarel.android.app.gpxviewer.util.FileSystem;
import com.velsarel.android.app.gpxviewer.wrapper.MapWrapper;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

public class Track extends TrackBase implements TracksFileElement
{
    public float mLength = 0.0f;
    public float mDuration = 0.0f;
    public long mStartTimeMillis = 0L;
    public boolean mCustomColor = false;
    public int mColor = 0;

    public ArrayList<TrackPoint> mTrackPoints = null;

    private int mSpeedUnits = -1;
    private int mTemperatureUnits = -1;

    private boolean mGraphElevationSpeedWithSpeed = false;
    private boolean mGraphElevationChangeSpeedChangeWithSpeed = false;

    private TrackGraphXAxis mGraphElevationSpeedXAxis;
    private TrackGraphXAxis mGraphElevationChangeSpeedChangeXAxis;
    private TrackGraphXAxis mGraphPowerTemperatureXAxis;

    private int getColor(TracksFile tracksFile, GlobalTracksFilesIndex tracksFileIndex)
    {
        // Precedence goes to the color decided by the base class, then to the per-track color from
        // the settings, and only then to this track's own mColor.
        if (shouldUseSuperColor(tracksFile))
        {
            return super.getColor(tracksFileIndex);
        }
        else if ((!AppSettings.getInstance().mTrackCustomColor && !isTrackbookTrack()) || !mCustomColor)
        {
            // The color is picked by the element's index within the file, so tracks in the same
            // file get different default colors.
            return AppSettings.getInstance().getTrackColor(TrackColorType.TRACK_ROUTE, tracksFileIndex.mElementIndex);
        }
        else
        {
            return mColor;
        }
    }

    public static String getTrackDataName(ContextThemeWrapper context, int trackData)
    {
        Resources resources = context.getResources();

        String trackDataValues[] = resources.getStringArray(R.array.track_data);

        // -1 stands for no track data, which is the last item of the array.
        int index = trackData == -1 ? trackDataValues.length - 1 : trackData;

        return trackDataValues[index];
    }

    public static String getTrackDataGraphLabel(ContextThemeWrapper context, int trackData)
    {
        String label = null;

        // An unknown data index leaves the label null.
        switch (trackData)
        {
            case 0:
            {
                label = String.format(context.getString(R.string.graph_label_elevation), Unit.getInstance().getCurrentElevationUnitsShort());
                break;
            }
            case 1:
            {
                label = String.format(context.getString(R.string.graph_label_speed), Unit.getInstance().getCurrentSpeedUnitsShort());
                break;
            }
            case 2:
            {
                label = String.format(context.getString(R.string.graph_label_elevation_change), Unit.getInstance().getCurrentElevationChangeUnitsShort());
                break;
            }
            case 3:
            {
                label = String.format(context.getString(R.string.graph_label_speed_change), Unit.getInstance().getCurrentSpeedChangeUnitsShort());
                break;
            }
            case 4:
            {
                label = String.format(context.getString(R.string.graph_label_cadence), Unit.getInstance().getCurrentCadenceUnitsShort());
                break;
            }
            case 5:
            {
                label = String.format(context.getString(R.string.graph_label_heartrate), Unit.getInstance().getCurrentHeartrateUnitsShort());
                break;
            }
            case 6:
            {
                label = String.format(context.getString(R.string.graph_label_power), Unit.getInstance().getCurrentPowerUnitsShort());
                break;
            }
            case 7:
            {
                label = String.format(context.getString(R.string.graph_label_temperature), Unit.getInstance().getCurrentTemperatureUnitsShort());
                break;
            }
        }

        return label;
    }

    public static String getTrackGraphXAxisName(ContextThemeWrapper context, TrackGraphXAxis trackGraphXAxis)
    {
        Resources resources = context.getResources();

        String trackGraphXAxisNames[] = resources.getStringArray(R.array.track_graph_x_axis);

        // The string array must list the names in the same order as the TrackGraphXAxis constants.
        return trackGraphXAxisNames[trackGraphXAxis.ordinal()];
    }

    private String getGraphOrPreviewCachePath(TracksFile tracksFile, String graphDataHash)
    {
        String filePath;

        GlobalTracksFilesIndex tracksFileIndex = tracksFile.getTracksFileIndex(this);

        // Without an index in its file, or without a hash of the graph data, the track has no
        // cache key. Null means "do not cache".
        if (tracksFileIndex == null || graphDataHash.equals(""))
        {
            return null;
        }

        // The cache file name is the hex SHA-256 of the file path, the element index and the data
        // hash joined together. Any change to the track's data or its position in the file gives a
        // new name, so a stale image is never reused.
        filePath = DiskCache.getImagesCacheDir(MainApplication.getAppContext(), true) + File.separator +
                new String(Hex.encodeHex(DigestUtils.sha256(tracksFile.mFilePath + tracksFileIndex.mElementIndex + graphDataHash)));

        return filePath;
    }

    /**
     * The callback is called only when a cached image exists and decodes. Otherwise nothing
     * happens, and the caller must generate the graph itself.
     */
    private void loadGraphFromCache(TracksFile tracksFile, String graphDataHash, final SimpleCallbackParam<ByteArrayOutputStream> imageLoadedCallback)
    {
        String filePath = getGraphOrPreviewCachePath(tracksFile, graphDataHash);

        if (filePath != null)
        {
            ByteArrayOutputStream buffer = FileSystem.decodeImageFile(filePath);

            if (buffer != null)
            {
                imageLoadedCallback.call(buffer);
            }
        }
    }

    /**
     * Returns an empty list when the track has no points, otherwise exactly two points: the last
     * one at or before the distance and the one after it.
     */
    private ArrayList<TrackPoint> getPrevNextTrackPointsByDistanceFromStart(float distanceFromStart)
    {
        ArrayList<TrackPoint> trackPoints = new ArrayList<TrackPoint>();

        if (mTrackPoints.size() > 0)
        {
            int leftIndex = 0;
            int rightIndex = mTrackPoints.size() - 1;
            int currentIndex;

            do
            {
                currentIndex = (leftIndex + rightIndex) / 2;

                if (mTrackPoints.get(currentIndex).mDistanceFromStart > distanceFromStart)
                {
                    rightIndex = currentIndex;
                }
                else
                {
                    leftIndex = currentIndex;
                }
            }
            while (leftIndex != rightIndex - 1);

            trackPoints.add(mTrackPoints.get(leftIndex));
            trackPoints.add(mTrackPoints.get(rightIndex));
        }

        return trackPoints;
    }

    /**
     * Returns an empty list when the track has no points, otherwise the two points that bracket
     * the given time from start.
     */
    private ArrayList<TrackPoint> getPrevNextTrackPointsByTimeFromStart(float timeFromStart)
    {
        ArrayList<TrackPoint> trackPoints = new ArrayList<TrackPoint>();

        if (mTrackPoints.size() > 0)
        {
            int leftIndex = 0;
            int rightIndex = mTrackPoints.size() - 1;
            int currentIndex;

            do
            {
                currentIndex = (leftIndex + rightIndex) / 2;

                if (mTrackPoints.get(currentIndex).mTimeFromStart > timeFromStart)
                {
                    rightIndex = currentIndex;
                }
                else
                {
                    leftIndex = currentIndex;
                }
            }
            while (leftIndex != rightIndex - 1);

            trackPoints.add(mTrackPoints.get(leftIndex));
            trackPoints.add(mTrackPoints.get(rightIndex));
        }

        return trackPoints;
    }

    /**
     * segmentPoints holds the start index of each segment in trackPoints. The last segment runs to
     * the end of the list. For example, with starts [0, 40, 90] and 120 points, segment 1 covers
     * indices 40 to 89 and segment 2 covers 90 to 119.
     */
    public static List<TrackPoint> getSegmentTrackPoints(List<TrackPoint> trackPoints, List<Integer> segmentPoints, int segmentIndex)
    {
        // A negative segment index gives an empty list rather than an exception.
        if (segmentIndex >= 0)
        {
            int baseIndex = segmentPoints.get(segmentIndex);
            int topIndex = segmentIndex < segmentPoints.size() - 1 ? segmentPoints.get(segmentIndex + 1) : trackPoints.size();

            try
            {
                // The result is a view backed by trackPoints, not a copy, so later changes to
                // trackPoints show through it.
                return trackPoints.subList(baseIndex, topIndex);
            }
            catch (IllegalArgumentException | IndexOutOfBoundsException e)
            {
                // NOP
            }
        }

        // Start or end indices that are out of range or reversed also end here, so callers always
        // get a list and never an exception.
        return new ArrayList<TrackPoint>();
    }

    public static boolean getDirectionMarkersZoomVisibility(MapWrapper mapWrapper)
    {
        CameraPosition cameraPosition = mapWrapper.getCameraPosition();

        // Direction markers are shown only from zoom 11 upward. They are also hidden when the map
        // has no camera position.
        if (cameraPosition != null && cameraPosition.zoom >= 11.0f)
        {
            return true;
        }

        return false;
    }

    public static void setGraphElevationSpeedWithSpeed(Track track, boolean graphElevationSpeedWithSpeed)
    {
        track.mGraphElevationSpeedWithSpeed = graphElevationSpeedWithSpeed;
    }

    public static void setGraphElevationChangeSpeedChangeWithSpeed(Track track, boolean graphElevationChangeSpeedChangeWithSpeed)
    {
        track.mGraphElevationChangeSpeedChangeWithSpeed = graphElevationChangeSpeedChangeWithSpeed;
    }

    public static void setGraphElevationSpeedXAxis(Track track, TrackGraphXAxis graphElevationSpeedXAxis)
    {
        track.mGraphElevationSpeedXAxis = graphElevationSpeedXAxis;
    }

    public static void setGraphElevationChangeSpeedChangeXAxis(Track track, TrackGraphXAxis graphElevationChangeSpeedChangeXAxis)
    {
        track.mGraphElevationChangeSpeedChangeXAxis = graphElevationChangeSpeedChangeXAxis;
    }

    public static void setGraphPowerTemperatureXAxis(Track track, TrackGraphXAxis graphPowerTemperatureXAxis)
    {
        track.mGraphPowerTemperatureXAxis = graphPowerTemperatureXAxis;
    }

    public static void setSpeedUnits(Track track, int speedUnits)
    {
        track.mSpeedUnits = speedUnits;
    }

    public static void setTemperatureUnits(Track track, int temperatureUnits)
    {
        track.mTemperatureUnits = temperatureUnits;
    }

    /**
     * Prepares the graph bitmap for the track data and properties.
     */
    private void generateGraph(android.graphics.Point graphSize, ContextThemeWrapper context, DataGenerateGraphCallbacks callbacks)
    {
        // Get the graphic temporary bitmap and delete it.
        if (callbacks.getGraph() != null)
        {
            callbacks.clearGraph();
        }

        // The bitmap is three quarters of the requested size.
        android.graphics.Point size = new android.graphics.Point(graphSize);
        size.x = size.x * 3 / 4;
        size.y = size.y * 3 / 4;

        // Create the bitmap.
        Bitmap bitmap = callbacks.createBitmap(size);

        // Check the bitmap creation success and exit if not.
        if (bitmap == null)
        {
            return;
        }

        int graphWidth = bitmap.getWidth();
        int graphHeight = bitmap.getHeight();

        // Text size and margins scale with the bitmap width. A 900 px wide bitmap gives about 20.5
        // px text and a 17 px margin.
        float textSize = graphWidth / 44.0f;
        float margin = graphWidth / 53.0f;
        float graphLeft;

        float graphRight = graphWidth - graphWidth * 0.1f;
        float graphTop = textSize + margin;
        // The plot area leaves 10% of the width free on each side for the Y axis values. It leaves
        // room for the title text above the plot and 10% of the height free below for the X axis
        // values.
        float graphBottom = graphHeight - graphHeight * 0.1f;

        // Create canvas to draw in the bitmap.
        Canvas canvas = new Canvas(bitmap);

        // Create paint to draw on canvas.
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setTextSize(textSize);

        // Fill bitmap with a transparent color.
        paint.setAlpha(0);
        paint.setColor(Color.TRANSPARENT);

        canvas.drawRect(0, 0, graphWidth, graphHeight, paint);

        // Get the paint color according to the application theme.
        int defaultTextColor = AppSettings.getInstance().getColor(R.attr.default_text_primary);

        String xAxisString;

        // A time or duration axis is used only when the track has time data. Otherwise the graph
        // falls back to length.
        if (AppSettings.getInstance().mTrackGraphXAxis == TrackGraphXAxis.TIME && hasTimeData())
        {
            xAxisString = context.getString(R.string.graph_label_time);
        }
        else if (AppSettings.getInstance().mTrackGraphXAxis == TrackGraphXAxis.DURATION && hasTimeData())
        {
            xAxisString = context.getString(R.string.graph_label_duration);
        }
        else
        {
            xAxisString = String.format(context.getString(R.string.graph_label_length), Unit.getInstance().getCurrentDistanceUnitsShort(mLength));
        }

        float xAxisStringWidth = paint.measureText(xAxisString);

        // Draw the X axis description.
        paint.setColor(defaultTextColor);
        // The X axis title is centered at the top. The two Y axis titles are placed to its left
        // and right, one margin away.
        graphLeft = graphWidth * 0.5f - xAxisStringWidth * 0.5f;
        canvas.drawText(xAxisString, graphLeft, paint.getTextSize(), paint);

        // Draw the left Y axis description - first data string.
        if (callbacks.hasFirstData())
        {
            String yAxisLeftString = callbacks.getFirstDataLabel(context);
            float yAxisLeftStringWidth = paint.measureText(yAxisLeftString);

            paint.setColor(callbacks.getFirstDataColorLoss());
            canvas.drawText(yAxisLeftString, graphLeft - yAxisLeftStringWidth - margin, paint.getTextSize(), paint);
        }

        // Draw the right Y axis description - second data string.
        if (callbacks.hasSecondData())
        {
            String yAxisRightString = callbacks.getSecondDataLabel(context);
            float yAxisRightStringWidth = paint.measureText(yAxisRightString);

            paint.setColor(callbacks.getSecondDataColorLoss());
            canvas.drawText(yAxisRightString, graphLeft + xAxisStringWidth + margin, paint.getTextSize(), paint);
        }

        // Draw left Y axis, right Y axis and X axis.
        paint.setColor(defaultTextColor);
        // From here on, graphLeft is the left edge of the plot, not the title position.
        graphLeft = graphWidth * 0.1f;
        canvas.drawLine(graphLeft, graphTop, graphLeft, graphBottom, paint);

        graphRight = graphWidth - graphLeft;
        canvas.drawLine(graphRight, graphTop, graphRight, graphBottom, paint);
        canvas.drawLine(graphLeft, graphBottom, graphRight, graphBottom, paint);

        // The horizontal axis - time/length values
        String timeOrDistanceString;
        if (TrackGraphXAxis.isTime(AppSettings.getInstance().mTrackGraphXAxis) && hasTimeData())
        {
            int stepsCount = 8;

            if (getStartTimePoint() != null)
            {
                if (AppSettings.getInstance().mTrackGraphXAxis == TrackGraphXAxis.TIME && !AppSettings.getInstance().mHour24Format)
                {
                    // The 12-hour clock gives longer labels, so only six steps are used for them
                    // instead of eight to keep the labels from overlapping.
                    stepsCount = 6;
                }

                float xStepTime = mDuration / stepsCount;
                float xStep = (graphRight - graphLeft) / stepsCount;

                // Only the inner grid lines get labels. The loop starts at 1 and stops before
                // stepsCount, so nothing is drawn on the left and right axes.
                for (int i = 1; i < stepsCount; i++)
                {
                    paint.setColor(Color.GRAY);
                    canvas.drawLine(graphLeft + xStep * i, graphTop, graphLeft + xStep * i, graphBottom, paint);
                    paint.setColor(defaultTextColor);
                    if (AppSettings.getInstance().mTrackGraphXAxis == TrackGraphXAxis.TIME)
                    {
                        // Each label is the start time plus the elapsed seconds, converted to
                        // milliseconds.
                        timeOrDistanceString = Unit.formatTime(context, (long) (1000 * (xStepTime * i)) + mStartTimeMillis, getLatLngByTimeFromStart(xStepTime * i), false, true, false);
                    }
                    else
                    {
                        timeOrDistanceString = Unit.formatDuration(xStepTime * i, false);
                    }

                    canvas.drawText(timeOrDistanceString, graphLeft + xStep * i - paint.measureText(timeOrDistanceString) * 0.5f, graphBottom + paint.getTextSize() + 6.0f, paint);
                }
            }
        }
        else
        {
            int stepsCount = 8;

            float length = getLengthCurrentDistanceUnit();
            float xStepLength = length / stepsCount;
            float xStepDistance = mLength / stepsCount;
            float xStep = (graphRight - graphLeft) / stepsCount;
            String xStepLengthFormat = "%.0f";

            // The number of decimals follows the step size. For example, a 0.05 step is shown with
            // two decimals, and steps of 1 or more are shown with none.
            if (xStepLength < 0.01f)
            {
                xStepLengthFormat = "%.3f";
            }
            else if (xStepLength < 0.1f)
            {
                xStepLengthFormat = "%.2f";
            }
            else if (xStepLength < 1.0f)
            {
                xStepLengthFormat = "%.1f";
            }

            for (int i = 1; i < stepsCount; i++)
            {
                paint.setColor(Color.GRAY);
                canvas.drawLine(graphLeft + xStep * i, graphTop, graphLeft + xStep * i, graphBottom, paint);
                paint.setColor(defaultTextColor);
                timeOrDistanceString = Unit.formatDistance(xStepLength * i, xStepDistance * i, false, xStepLengthFormat);
                canvas.drawText(timeOrDistanceString, graphLeft + xStep * i - paint.measureText(timeOrDistanceString) * 0.5f, graphBottom + paint.getTextSize() + 6.0f, paint);
            }
        }

        // Horizontal value steps.
        float yStep = (graphBottom - graphTop) / 4.0f;

        for (int i = 1; i < 4; i++)
        {
            paint.setColor(Color.GRAY);
            canvas.drawLine(graphLeft, graphBottom - yStep * i, graphRight, graphBottom - yStep * i, paint);
        }

        // For each data variant create two vertical axes (left for first data, right for second data).
        if (callbacks.hasFirstData())
        {
            // First axe for first data.
            float yAxisFirstLeft = graphLeft / 2.0f;
            paint.setColor(callbacks.getFirstDataColorLoss());

            // The Y axis labels split the data range into four equal steps. They match the three
            // inner horizontal grid lines plus the bottom and top.
            float yAxisFirstStep = callbacks.getFirstDataDifference(true) / 4.0f;
            float yAxisFirstMin = callbacks.getFirstDataMin(true);
            float yAxisFirstMax = callbacks.getFirstDataMax(true);
            String yAxisFirstStepFormat = "%.0f";

            if (yAxisFirstStep < 0.01f)
            {
                yAxisFirstStepFormat = "%.3f";
            }
            else if (yAxisFirstStep < 0.1f)
            {
                yAxisFirstStepFormat = "%.2f";
            }
            else if (yAxisFirstStep < 1.0f)
            {
                yAxisFirstStepFormat = "%.1f";
            }

            // A flat range gives a step of 0. One decimal is used for it in place of the three the
            // size check would pick.
            if (yAxisFirstStep == 0.0f)
            {
                yAxisFirstStepFormat = "%.1f";
            }

            timeOrDistanceString = callbacks.formatFirstData(yAxisFirstMin, false, yAxisFirstStepFormat);
            canvas.drawText(timeOrDistanceString, yAxisFirstLeft - paint.measureText(timeOrDistanceString) / 2.0f, graphBottom + paint.getTextSize() / 2.0f, paint);
            timeOrDistanceString = callbacks.formatFirstData(yAxisFirstMax, false, yAxisFirstStepFormat);
            canvas.drawText(timeOrDistanceString, yAxisFirstLeft - paint.measureText(timeOrDistanceString) / 2.0f, graphTop + paint.getTextSize() / 2.0f, paint);

            for (int i = 1; i < 4; i++)
            {
                paint.setColor(callbacks.getFirstDataColorLoss());
                timeOrDistanceString = callbacks.formatFirstData(yAxisFirstMin + yAxisFirstStep * i, false, yAxisFirstStepFormat);
                canvas.drawText(timeOrDistanceString, yAxisFirstLeft - paint.measureText(timeOrDistanceString) / 2.0f, graphBottom - yStep * i + paint.getTextSize() / 2.0f, paint);
            }
        }

        if (callbacks.hasSecondData())
        {
            // Second axe for second data.
            float yAxisSecondRight = graphRight + (graphWidth - graphRight) / 2.0f;
            paint.setColor(callbacks.getSecondDataColorLoss());

            float yAxisSecondStep = callbacks.getSecondDataDifference(true) / 4.0f;
            float yAxisSecondMin = callbacks.getSecondDataMin(true);
            float yAxisSecondMax = callbacks.getSecondDataMax(true);
            String yAxisSecondStepFormat = "%.0f";

            if (yAxisSecondStep < 0.01f)
            {
                yAxisSecondStepFormat = "%.3f";
            }
            else if (yAxisSecondStep < 0.1f)
            {
                yAxisSecondStepFormat = "%.2f";
            }
            else if (yAxisSecondStep < 1.0f)
            {
                yAxisSecondStepFormat = "%.1f";
            }

            if (yAxisSecondStep == 0.0f)
            {
                yAxisSecondStepFormat = "%.1f";
            }

            timeOrDistanceString = callbacks.formatSecondData(yAxisSecondMin, false, yAxisSecondStepFormat);
            canvas.drawText(timeOrDistanceString, yAxisSecondRight - paint.measureText(timeOrDistanceString) / 2.0f, graphBottom + paint.getTextSize() / 2.0f, paint);
            timeOrDistanceString = callbacks.formatSecondData(yAxisSecondMax, false, yAxisSecondStepFormat);
            canvas.drawText(timeOrDistanceString, yAxisSecondRight - paint.measureText(timeOrDistanceString) / 2.0f, graphTop + paint.getTextSize() / 2.0f, paint);

            for (int i = 1; i < 4; i++)
            {
                paint.setColor(callbacks.getSecondDataColorLoss());
                timeOrDistanceString = callbacks.formatSecondData(yAxisSecondMin + yAxisSecondStep * i, false, yAxisSecondStepFormat);
                canvas.drawText(timeOrDistanceString, yAxisSecondRight - paint.measureText(timeOrDistanceString) / 2.0f, graphBottom - yStep * i + paint.getTextSize() / 2.0f, paint);
            }
        }

        // Draw actual data graph.
        float x, y, yPrev;
        float dataMin = 0.0f;
        float lengthOrTimeScale = 0.0f;
        // Every track point is drawn.
        float dataStep = 1.0f;
        float time = 0.0f;

        boolean isTimeXAxis = TrackGraphXAxis.isTime(AppSettings.getInstance().mTrackGraphXAxis) && hasTimeData();

        if (isTimeXAxis)
        {
            // Pixels per second or per distance unit, so a point at the end of the track lands on
            // graphRight.
            lengthOrTimeScale = (graphRight - graphLeft) / mDuration;
        }
        else
        {
            lengthOrTimeScale = (graphRight - graphLeft) / mLength;
        }

        // The second data is drawn first, so the first data's thicker line ends up on top of it.
        if (callbacks.hasSecondData())
        {
            paint.setColor(callbacks.getSecondDataColorLoss());
            paint.setStrokeWidth(2.0f);

            int gainColor = callbacks.getSecondDataColorGain();
            int lossColor = callbacks.getSecondDataColorLoss();
            // Pixels per data unit. A value equal to the minimum lands on graphBottom, and the
            // maximum lands on graphTop.
            float scale = (graphBottom - graphTop) / callbacks.getSecondDataDifference(false);
            dataMin = callbacks.getSecondDataMin(false);
            float data;

            // Values below the minimum are clamped to it, so the line never starts below the X
            // axis.
            if (callbacks.getSecondData(0) > dataMin)
            {
                data = callbacks.getSecondData(0);
            }
            else
            {
                data = dataMin;
            }

            yPrev = graphBottom - (data - dataMin) * scale;
            // When all values are equal, the line is drawn flat through the middle of the plot
            // instead of being scaled.
            boolean equal = (callbacks.getSecondDataMin(false) == callbacks.getSecondDataMax(false));
            float xPrev = graphLeft;
            float dataStepAddition = 0.0f;

            for (int i = 1; i < mTrackPoints.size(); i++)
            {
                data = callbacks.getSecondData(i);

                // Values of the step are averaged by their reciprocals.
                dataStepAddition += 1 / data;

                if (i % dataStep == 0)
                {
                    if (equal)
                    {
                        y = (graphTop + graphBottom) / 2.0f;
                    }
                    else
                    {
                        data = 1 / dataStepAddition;
                        if (data >= dataMin)
                        {
                            y = graphBottom - (data - dataMin) * scale;
                        }
                        else
                        {
                            y = graphBottom;
                        }
                        dataStepAddition = 0;
                    }

                    if (isTimeXAxis)
                    {
                        // On a time axis, points with no positive time from start are skipped.
                        // xPrev and yPrev are kept, so the line joins across them.
                        if (mTrackPoints.get(i).mTimeFromStart <= 0.0f)
                        {
                            continue;
                        }

                        time = mTrackPoints.get(i).mTimeFromStart;
                        x = graphLeft + time * lengthOrTimeScale;
                    }
                    else
                    {
                        x = graphLeft + mTrackPoints.get(i).mDistanceFromStart * lengthOrTimeScale;
                    }

                    // Canvas y grows downward, so a larger y means a lower value. The color is
                    // chosen from how the value changed between the two points.
                    if (yPrev < y)
                    {
                        paint.setColor(gainColor);
                    }
                    else
                    {
                        paint.setColor(lossColor);
                    }

                    // Segments with an end outside the bitmap are not drawn, but the position
                    // still moves on, so the next segment starts from this point.
                    if (xPrev >= 0 && xPrev <= graphWidth && yPrev >= 0 && yPrev <= graphHeight && x >= 0 && x <= graphWidth && y >= 0 && y <= graphHeight)
                    {
                        canvas.drawLine(xPrev, yPrev, x, y, paint);
                    }

                    yPrev = y;
                    xPrev = x;
                }
            }
        }

        if (callbacks.hasFirstData())
        {
            paint.setColor(callbacks.getFirstDataColorLoss());
            paint.setStrokeWidth(2.5f);

            int gainColor = callbacks.getFirstDataColorGain();
            int lossColor = callbacks.getFirstDataColorLoss();
            float scale = (graphBottom - graphTop) / callbacks.getFirstDataDifference(false);
            dataMin = callbacks.getFirstDataMin(false);
            float data;

            if (callbacks.getFirstData(0) > dataMin)
            {
                data = callbacks.getFirstData(0);
            }
            else
            {
                data = dataMin;
            }

            yPrev = graphBottom - (data - dataMin) * scale;
            boolean equal = (callbacks.getFirstDataMin(false) == callbacks.getFirstDataMax(false));
            float xPrev = graphLeft;
            float dataStepAddition = 0.0f;

            for (int i = 1; i < mTrackPoints.size(); i++)
            {
                data = callbacks.getFirstData(i);

                // Values of the step are averaged by their reciprocals.
                dataStepAddition += 1 / data;

                if (i % dataStep == 0)
                {
                    if (equal)
                    {
                        y = (graphTop + graphBottom) / 2.0f;
                    }
                    else
                    {
                        data = 1 / dataStepAddition;
                        if (data >= dataMin)
                        {
                            y = graphBottom - (data - dataMin) * scale;
                        }
                        else
                        {
                            y = graphBottom;
                        }
                        dataStepAddition = 0;
                    }

                    if (isTimeXAxis)
                    {
                        // Same skip of untimed points as for the second data.
                        if (mTrackPoints.get(i).mTimeFromStart <= 0.0f)
                        {
                            continue;
                        }

                        time = mTrackPoints.get(i).mTimeFromStart;
                        x = graphLeft + time * lengthOrTimeScale;
                    }
                    else
                    {
                        x = graphLeft + mTrackPoints.get(i).mDistanceFromStart * lengthOrTimeScale;
                    }

                    if (yPrev < y)
                    {
                        paint.setColor(gainColor);
                    }
                    else
                    {
                        paint.setColor(lossColor);
                    }

                    if (xPrev >= 0 && xPrev <= graphWidth && yPrev >= 0 && yPrev <= graphHeight && x >= 0 && x <= graphWidth && y >= 0 && y <= graphHeight)
                    {
                        canvas.drawLine(xPrev, yPrev, x, y, paint);
                    }

                    yPrev = y;
                    xPrev = x;
                }
            }
        }

        // The finished bitmap is handed to the callbacks. Nothing is saved if bitmap creation
        // failed earlier.
        callbacks.saveBitmap(bitmap);
    }
}
