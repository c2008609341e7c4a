package com.velsarel.android.app.gpxviewer.model;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.view.ContextThemeWrapper;
import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.enumeration.TrackGraphXAxis;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.Unit;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

public class Track extends TrackBase implements TracksFileElement
{
    // Zobrazované data
    public float mLength                    = 0.0f;
    /**
     * The minimums start at Float.MAX_VALUE and the maximums at -Float.MAX_VALUE or 0, so the
     * first real sample replaces them. Until data arrives, a max minus a min is not meaningful.
     */
    public float mElevationMin              = Float.MAX_VALUE;
    public float mElevationMax              = -Float.MAX_VALUE;
    public float mElevationDifference       = 0.0f;
    public float mLengthElevationFlat       = 0.0f;
    public float mLengthElevationGain       = 0.0f;
    public float mLengthElevationLoss       = 0.0f;
    public float mSpeedMovementAvg          = 0.0f; // In meters/second!
    public float mSpeedMin                  = Float.MAX_VALUE;
    /**
     * Speed, cadence, heart rate and power maximums start at 0 rather than -Float.MAX_VALUE, so
     * these values are treated as non-negative.
     */
    public float mSpeedMax                  = 0.0f;
    public float mElevationChangeMin        = Float.MAX_VALUE;
    public float mElevationChangeMax        = -Float.MAX_VALUE;
    public float mSpeedChangeMin            = Float.MAX_VALUE;
    public float mSpeedChangeMax            = -Float.MAX_VALUE;
    public float mCadenceMin                = Float.MAX_VALUE;
    public float mCadenceMax                = 0.0f;
    public float mHeartRateMin              = Float.MAX_VALUE;
    public float mHeartRateMax              = 0.0f;
    public float mPowerMin                  = Float.MAX_VALUE;
    public float mPowerMax                  = 0.0f;
    public float mTemperatureMin            = Float.MAX_VALUE;
    public float mTemperatureMax            = -Float.MAX_VALUE;

    public ArrayList<TrackPoint> mTrackPoints = null;

    /**
     * Each field holds a PNG-encoded graph. It is null when no graph exists or after the graph has
     * been cleared.
     */
    public ByteArrayOutputStream mGraphElevationSpeed = null;
    public ByteArrayOutputStream mGraphElevationChangeSpeedChange = null;
    public ByteArrayOutputStream mGraphCadenceHeartrate = null;
    public ByteArrayOutputStream mGraphPowerTemperature = null;

    /**
     * -1 means no graph has yet been saved with these units. Each field holds the ordinal of the
     * unit in use when the last matching graph was saved.
     */
    private int mElevationUnits = -1;
    private int mSpeedUnits = -1;
    private int mElevationChangeUnits = -1;
    private int mTemperatureUnits = -1;

    /**
     * Each of the four graphs is rendered again only if its reload check says so. After rendering,
     * the graph is stored in the parent's cache under its own name.
     */
    public void generateGraphs(TracksFile parent, Point screenSize, ContextThemeWrapper context)
    {
        if (graphElevationSpeedNeedsReload())
        {
            generateGraph(screenSize, context, new DataGenerateGraphCallbacks()
            {
                @Override
                public void clearGraph()
                {
                    // Closing a null stream throws, and the empty catch swallows that, so clearing
                    // works whether or not a graph exists. The field is set to null afterwards in
                    // every case.
                    try { mGraphElevationSpeed.close(); } catch (Exception e) { }
                    mGraphElevationSpeed = null;
                }

                @Override
                public boolean hasFirstData()
                {
                    return hasData(0);
                }

                @Override
                public boolean hasSecondData()
                {
                    // Speed is drawn as the second curve only when the user setting allows it and
                    // the points carry speed data.
                    return AppSettings.getInstance().mSpeedInGraph && hasData(1);
                }

                @Override
                public int getFirstDataColorGain()
                {
                    return AppSettings.getInstance().getColor(R.attr.graph_curve_elevation_gain);
                }

                @Override
                public int getFirstDataColorLoss()
                {
                    return AppSettings.getInstance().getColor(R.attr.graph_curve_elevation_loss);
                }

                @Override
                public int getSecondDataColorGain()
                {
                    return AppSettings.getInstance().getColor(R.attr.graph_curve_speed);
                }

                @Override
                public int getSecondDataColorLoss()
                {
                    return AppSettings.getInstance().getColor(R.attr.graph_curve_speed);
                }

                @Override
                public String getFirstDataLabel(ContextThemeWrapper context)
                {
                    return Track.getTrackDataGraphLabel(context, 0);
                }

                @Override
                public String getSecondDataLabel(ContextThemeWrapper context)
                {
                    return Track.getTrackDataGraphLabel(context, 1);
                }

                @Override
                public float getFirstData(int index)
                {
                    return mTrackPoints.get(index).mElevation;
                }

                @Override
                public float getSecondData(int index)
                {
                    return mTrackPoints.get(index).mSpeed;
                }

                @Override
                public float getFirstDataDifference(boolean currentUnit)
                {
                    // The elevation range comes from getElevationDifference in the current unit,
                    // or from the stored field otherwise.
                    return currentUnit ? getElevationDifference() : mElevationDifference;
                }

                @Override
                public float getSecondDataDifference(boolean currentUnit)
                {
                    // With currentUnit false, the range comes from the stored min and max fields.
                    // With currentUnit true, it comes from getDataMax and getDataMin for series 1.
                    return currentUnit ? (getDataMax(1) - getDataMin(1)) : (mSpeedMax - mSpeedMin);
                }

                @Override
                public float getFirstDataMin(boolean currentUnit)
                {
                    return currentUnit ? getDataMin(0) : mElevationMin;
                }

                @Override
                public float getFirstDataMax(boolean currentUnit)
                {
                    return currentUnit ? getDataMax(0) : mElevationMax;
                }

                @Override
                public float getSecondDataMin(boolean currentUnit)
                {
                    return currentUnit ? getDataMin(1) : mSpeedMin;
                }

                @Override
                public float getSecondDataMax(boolean currentUnit)
                {
                    return currentUnit ? getDataMax(1) : mSpeedMax;
                }

                @Override
                public ByteArrayOutputStream getGraph()
                {
                    return mGraphElevationSpeed;
                }

                @Override
                public Bitmap createBitmap(Point screenSize)
                {
                    // Two points are the minimum for a curve. With fewer points, or with no
                    // elevation and no speed to draw, no bitmap is made and the speed flag is
                    // cleared, so the stored state never claims speed was drawn on this graph.
                    if (mTrackPoints.size() < 2 ||
                        (!hasData(0) && (!AppSettings.getInstance().mSpeedInGraph || !AppSettings.getInstance().mSpeedInGraph || !hasData(1)))
                       )
                    {
                        setGraphElevationSpeedWithSpeed(Track.this, false);
                        return null;
                    }

                    // The longer screen side becomes the width, so the graph is the same size in
                    // portrait and landscape. The height keeps a 2.6:1 ratio; a 1920x1080 screen
                    // gives a 1920x738 bitmap.
                    int width = screenSize.y > screenSize.x ? screenSize.y : screenSize.x;
                    int height = (int)(width / 2.6);
                    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

                    // On this failure path the speed flag is cleared and the x axis is reset to
                    // distance before returning null, so later reload checks compare against a
                    // defined fallback state.
                    if (bitmap == null)
                    {
                        setGraphElevationSpeedWithSpeed(Track.this, false);
                        setGraphElevationSpeedXAxis(Track.this, TrackGraphXAxis.DISTANCE);
                        return null;
                    }

                    return bitmap;
                }

                @Override
                public void saveBitmap(Bitmap bitmap)
                {
                    {
                        // A fresh stream is made for every save. Units and options are recorded
                        // only after the PNG is written, so the recorded settings always describe
                        // the image now held in the stream.
                        mGraphElevationSpeed = new ByteArrayOutputStream();
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, mGraphElevationSpeed);

                        // These recorded unit ordinals and options are what the reload check can
                        // compare with the current settings. A later change to distance, elevation
                        // or speed units, the speed flag or the x axis can then make this graph
                        // render again.
                        Track.setDistanceUnitsElevationSpeed(Track.this, AppSettings.getInstance().mDistanceUnits.ordinal());
                        Track.setElevationUnits(Track.this, AppSettings.getInstance().mElevationUnits.ordinal());
                        Track.setSpeedUnits(Track.this, AppSettings.getInstance().mSpeedUnits.ordinal());
                        Track.setGraphElevationSpeedWithSpeed(Track.this, AppSettings.getInstance().mSpeedInGraph);
                        Track.setGraphElevationSpeedXAxis(Track.this, AppSettings.getInstance().mTrackGraphXAxis);
                    }
                }

                @Override
                public String formatFirstData(float value, boolean withUnit, String currentDistanceUnitShort)
                {
                    return Unit.formatElevation(value, withUnit, currentDistanceUnitShort);
                }

                @Override
                public String formatSecondData(float value, boolean withUnit, String currentDistanceUnitShort)
                {
                    return Unit.formatSpeed(value, withUnit, currentDistanceUnitShort);
                }
            });

            // The name passed here keys this graph in the parent file's cache. Each of the four
            // graphs uses its own name.
            saveGraphToCache(parent, "GRAPH_ELEVATION_SPEED");
        }

        if (graphElevationChangeSpeedChangeNeedsReload())
        {
            generateGraph(screenSize, context, new DataGenerateGraphCallbacks()
            {
                @Override
                public void clearGraph()
                {
                    try { mGraphElevationChangeSpeedChange.close(); } catch (Exception e) { }
                    mGraphElevationChangeSpeedChange = null;
                }

                @Override
                public boolean hasFirstData()
                {
                    return hasData(2);
                }

                @Override
                public boolean hasSecondData()
                {
                    return AppSettings.getInstance().mSpeedInGraph && hasData(3);
                }

                @Override
                public int getFirstDataColorGain()
                {
                    return AppSettings.getInstance().getColor(R.attr.graph_curve_elevation_change_gain);
                }

                @Override
                public int getFirstDataColorLoss()
                {
                    return AppSettings.getInstance().getColor(R.attr.graph_curve_elevation_change_loss);
                }

                @Override
                public int getSecondDataColorGain()
                {
                    return AppSettings.getInstance().getColor(R.attr.graph_curve_speed_change);
                }

                @Override
                public int getSecondDataColorLoss()
                {
                    return AppSettings.getInstance().getColor(R.attr.graph_curve_speed_change);
                }

                @Override
                public String getFirstDataLabel(ContextThemeWrapper context)
                {
                    return Track.getTrackDataGraphLabel(context, 2);
                }

                @Override
                public String getSecondDataLabel(ContextThemeWrapper context)
                {
                    return Track.getTrackDataGraphLabel(context, 3);
                }

                @Override
                public float getFirstData(int index)
                {
                    return mTrackPoints.get(index).mElevationChange;
                }

                @Override
                public float getSecondData(int index)
                {
                    return mTrackPoints.get(index).mSpeedChange;
                }

                @Override
                public float getFirstDataDifference(boolean currentUnit)
                {
                    return currentUnit ? (getDataMax(2) - getDataMin(2)) : (mElevationChangeMax - mElevationChangeMin);
                }

                @Override
                public float getSecondDataDifference(boolean currentUnit)
                {
                    return currentUnit ? (getDataMax(3) - getDataMin(3)) : (mSpeedChangeMax - mSpeedChangeMin);
                }

                @Override
                public float getFirstDataMin(boolean currentUnit)
                {
                    return currentUnit ? getDataMin(2) : mElevationChangeMin;
                }

                @Override
                public float getFirstDataMax(boolean currentUnit)
                {
                    return currentUnit ? getDataMax(2) : mElevationChangeMax;
                }

                @Override
                public float getSecondDataMin(boolean currentUnit)
                {
                    return currentUnit ? getDataMin(3) : mSpeedChangeMin;
                }

                @Override
                public float getSecondDataMax(boolean currentUnit)
                {
                    return currentUnit ? getDataMax(3) : mSpeedChangeMax;
                }

                @Override
                public ByteArrayOutputStream getGraph()
                {
                    return mGraphElevationChangeSpeedChange;
                }

                @Override
                public Bitmap createBitmap(Point screenSize)
                {
                    // The same rule as the elevation and speed graph applies here for series 2 and
                    // 3: at least two points, and at least one curve with data.
                    if (mTrackPoints.size() < 2 ||
                        (!hasData(2) && (!AppSettings.getInstance().mSpeedInGraph || !hasData(3)))
                        )
                    {
                        // The speed flag is cleared so the stored state matches a graph that was
                        // not drawn.
                        setGraphElevationChangeSpeedChangeWithSpeed(Track.this, false);
                        return null;
                    }

                    int width = (screenSize.y > screenSize.x) ? screenSize.y : screenSize.x;
                    int height = (int)(width / 2.6);
                    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

                    if (bitmap == null)
                    {
                        setGraphElevationChangeSpeedChangeWithSpeed(Track.this, false);
                        setGraphElevationChangeSpeedChangeXAxis(Track.this, TrackGraphXAxis.DISTANCE);
                        return null;
                    }

                    return bitmap;
                }

                @Override
                public void saveBitmap(Bitmap bitmap)
                {
                    {
                        // The elevation change unit is recorded, but no separate speed unit is
                        // recorded for this graph.
                        mGraphElevationChangeSpeedChange = new ByteArrayOutputStream();
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, mGraphElevationChangeSpeedChange);

                        Track.setDistanceUnitsElevationChangeSpeedChange(Track.this, AppSettings.getInstance().mDistanceUnits.ordinal());
                        Track.setElevationChangeUnits(Track.this, AppSettings.getInstance().mElevationChangeUnits.ordinal());
                        Track.setGraphElevationChangeSpeedChangeWithSpeed(Track.this, AppSettings.getInstance().mSpeedInGraph);
                        Track.setGraphElevationChangeSpeedChangeXAxis(Track.this, AppSettings.getInstance().mTrackGraphXAxis);
                    }
                }

                @Override
                public String formatFirstData(float value, boolean withUnit, String currentDistanceUnitShort)
                {
                    return Unit.formatElevation(value, withUnit, currentDistanceUnitShort);
                }

                @Override
                public String formatSecondData(float value, boolean withUnit, String currentDistanceUnitShort)
                {
                    return Unit.formatSpeed(value, withUnit, currentDistanceUnitShort);
                }
            });

            saveGraphToCache(parent, "GRAPH_ELEVATION_CHANGE_SPEED_CHANGE");
        }

        if (graphCadenceHeartrateNeedsReload())
        {
            generateGraph(screenSize, context, new DataGenerateGraphCallbacks()
            {
                @Override
                public void clearGraph()
                {
                    try { mGraphCadenceHeartrate.close(); } catch (Exception e) { }
                    mGraphCadenceHeartrate = null;
                }

                @Override
                public boolean hasFirstData()
                {
                    return hasData(4);
                }

                @Override
                public boolean hasSecondData()
                {
                    return hasData(5);
                }

                @Override
                public int getFirstDataColorGain()
                {
                    return AppSettings.getInstance().getColor(R.attr.graph_curve_cadence);
                }

                @Override
                public int getFirstDataColorLoss()
                {
                    return AppSettings.getInstance().getColor(R.attr.graph_curve_cadence);
                }

                @Override
                public int getSecondDataColorGain()
                {
                    return AppSettings.getInstance().getColor(R.attr.graph_curve_heartrate);
                }

                @Override
                public int getSecondDataColorLoss()
                {
                    return AppSettings.getInstance().getColor(R.attr.graph_curve_heartrate);
                }

                @Override
                public String getFirstDataLabel(ContextThemeWrapper context)
                {
                    return Track.getTrackDataGraphLabel(context, 4);
                }

                @Override
                public String getSecondDataLabel(ContextThemeWrapper context)
                {
                    return Track.getTrackDataGraphLabel(context, 5);
                }

                @Override
                public float getFirstData(int index)
                {
                    return mTrackPoints.get(index).mCadence;
                }

                @Override
                public float getSecondData(int index)
                {
                    return mTrackPoints.get(index).mHeartRate;
                }

                @Override
                public float getFirstDataDifference(boolean currentUnit)
                {
                    return currentUnit ? (getDataMax(4) - getDataMin(4)) : (mCadenceMax - mCadenceMin);
                }

                @Override
                public float getSecondDataDifference(boolean currentUnit)
                {
                    return currentUnit ? (getDataMax(5) - getDataMin(5)) : (mHeartRateMax - mHeartRateMin);
                }

                @Override
                public float getFirstDataMin(boolean currentUnit)
                {
                    return currentUnit ? getDataMin(4) : mCadenceMin;
                }

                @Override
                public float getFirstDataMax(boolean currentUnit)
                {
                    return currentUnit ? getDataMax(4) : mCadenceMax;
                }

                @Override
                public float getSecondDataMin(boolean currentUnit)
                {
                    return currentUnit ? getDataMin(5) : mHeartRateMin;
                }

                @Override
                public float getSecondDataMax(boolean currentUnit)
                {
                    return currentUnit ? getDataMax(5) : mHeartRateMax;
                }

                @Override
                public ByteArrayOutputStream getGraph()
                {
                    return mGraphCadenceHeartrate;
                }

                @Override
                public Bitmap createBitmap(Point screenSize)
                {
                    // Cadence and heart rate have no user toggle, so the graph is skipped only for
                    // too few points or when neither series has data. In that case no flag is
                    // cleared, because this graph has no speed flag.
                    if (mTrackPoints.size() < 2 ||
                        (!hasData(4) && !hasData(5))
                        )
                    {
                        return null;
                    }

                    int width = (screenSize.y > screenSize.x) ? screenSize.y : screenSize.x;
                    int height = (int)(width / 2.6);
                    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

                    if (bitmap == null)
                    {
                        // On a failed bitmap only the x axis falls back to distance.
                        setGraphCadenceHeartrateXAxis(Track.this, TrackGraphXAxis.DISTANCE);
                        return null;
                    }

                    return bitmap;
                }

                @Override
                public void saveBitmap(Bitmap bitmap)
                {
                    {
                        mGraphCadenceHeartrate = new ByteArrayOutputStream();
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, mGraphCadenceHeartrate);

                        // Only the distance unit and the x axis are recorded, because cadence and
                        // heart rate have no selectable units here.
                        Track.setDistanceUnitsCadenceHeartrate(Track.this, AppSettings.getInstance().mDistanceUnits.ordinal());
                        Track.setGraphCadenceHeartrateXAxis(Track.this, AppSettings.getInstance().mTrackGraphXAxis);
                    }
                }

                @Override
                public String formatFirstData(float value, boolean withUnit, String currentDistanceUnitShort)
                {
                    return Unit.formatCadence(value, withUnit, currentDistanceUnitShort);
                }

                @Override
                public String formatSecondData(float value, boolean withUnit, String currentDistanceUnitShort)
                {
                    return Unit.formatHeartrate(value, withUnit, currentDistanceUnitShort);
                }
            });

            saveGraphToCache(parent, "GRAPH_CADENCE_HEARTRATE");
        }

        if (graphPowerTemperatureNeedsReload())
        {
            generateGraph(screenSize, context, new DataGenerateGraphCallbacks()
            {
                @Override
                public void clearGraph()
                {
                    try { mGraphPowerTemperature.close(); } catch (Exception e) { }
                    mGraphPowerTemperature = null;
                }

                @Override
                public boolean hasFirstData()
                {
                    return hasData(6);
                }

                @Override
                public boolean hasSecondData()
                {
                    return hasData(7);
                }

                @Override
                public int getFirstDataColorGain()
                {
                    return AppSettings.getInstance().getColor(R.attr.graph_curve_power);
                }

                @Override
                public int getFirstDataColorLoss()
                {
                    return AppSettings.getInstance().getColor(R.attr.graph_curve_power);
                }

                @Override
                public int getSecondDataColorGain()
                {
                    return AppSettings.getInstance().getColor(R.attr.graph_curve_temperature);
                }

                @Override
                public int getSecondDataColorLoss()
                {
                    return AppSettings.getInstance().getColor(R.attr.graph_curve_temperature);
                }

                @Override
                public String getFirstDataLabel(ContextThemeWrapper context)
                {
                    return Track.getTrackDataGraphLabel(context, 6);
                }

                @Override
                public String getSecondDataLabel(ContextThemeWrapper context)
                {
                    return Track.getTrackDataGraphLabel(context, 7);
                }

                @Override
                public float getFirstData(int index)
                {
                    return mTrackPoints.get(index).mPower;
                }

                @Override
                public float getSecondData(int index)
                {
                    return mTrackPoints.get(index).mTemperature;
                }

                @Override
                public float getFirstDataDifference(boolean currentUnit)
                {
                    return currentUnit ? (getDataMax(6) - getDataMin(6)) : (mPowerMax - mPowerMin);
                }

                @Override
                public float getSecondDataDifference(boolean currentUnit)
                {
                    return currentUnit ? (getDataMax(7) - getDataMin(7)) : (mTemperatureMax - mTemperatureMin);
                }

                @Override
                public float getFirstDataMin(boolean currentUnit)
                {
                    return currentUnit ? getDataMin(6) : mPowerMin;
                }

                @Override
                public float getFirstDataMax(boolean currentUnit)
                {
                    return currentUnit ? getDataMax(6) : mPowerMax;
                }

                @Override
                public float getSecondDataMin(boolean currentUnit)
                {
                    return currentUnit ? getDataMin(7) : mTemperatureMin;
                }

                @Override
                public float getSecondDataMax(boolean currentUnit)
                {
                    return currentUnit ? getDataMax(7) : mTemperatureMax;
                }

                @Override
                public ByteArrayOutputStream getGraph()
                {
                    return mGraphPowerTemperature;
                }

                @Override
                public Bitmap createBitmap(Point screenSize)
                {
                    // The graph is skipped for fewer than two points or when neither power nor
                    // temperature has data.
                    if (mTrackPoints.size() < 2 ||
                        (!hasData(6) && !hasData(7))
                        )
                    {
                        return null;
                    }

                    int width = (screenSize.y > screenSize.x) ? screenSize.y : screenSize.x;
                    int height = (int)(width / 2.6);
                    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

                    if (bitmap == null)
                    {
                        setGraphPowerTemperatureXAxis(Track.this, TrackGraphXAxis.DISTANCE);
                        return null;
                    }

                    return bitmap;
                }

                @Override
                public void saveBitmap(Bitmap bitmap)
                {
                    {
                        mGraphPowerTemperature = new ByteArrayOutputStream();
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, mGraphPowerTemperature);

                        Track.setDistanceUnitsPowerTemperature(Track.this, AppSettings.getInstance().mDistanceUnits.ordinal());
                        // The temperature unit is recorded because the temperature curve depends
                        // on it. Power has no recorded unit.
                        Track.setTemperatureUnits(Track.this, AppSettings.getInstance().mTemperatureUnits.ordinal());
                        Track.setGraphPowerTemperatureXAxis(Track.this, AppSettings.getInstance().mTrackGraphXAxis);
                    }
                }

                @Override
                public String formatFirstData(float value, boolean withUnit, String currentDistanceUnitShort)
                {
                    return Unit.formatPower(value, withUnit, currentDistanceUnitShort);
                }

                @Override
                public String formatSecondData(float value, boolean withUnit, String currentDistanceUnitShort)
                {
                    return Unit.formatTemperature(value, withUnit, currentDistanceUnitShort);
                }
            });

            saveGraphToCache(parent, "GRAPH_POWER_TEMPERATURE");
        }
    }

    public String formatPace()
    {
        // Tracks without time data show an empty string instead of a pace.
        if (!hasTimeData())
            return "";

        // The pace is shown as a duration per distance unit. The unit label is chosen from
        // mLength.
        return Unit.formatDuration(getPace(), true, false) + "/" + Unit.getInstance().getCurrentDistanceUnitsShort(mLength);
    }

    public String formatPaceMovement()
    {
        if (!hasTimeData())
            return "";

        return Unit.formatDuration(getPaceMovement(), true, false) + "/" + Unit.getInstance().getCurrentDistanceUnitsShort(mLength);
    }

    public String formatSpeedMovementAvg(boolean withUnit, boolean formatShortUnit)
    {
        if (!hasTimeData())
            return "";

        // mSpeedMovementAvg is stored in meters per second and is converted to the current speed
        // unit only when it is displayed.
        return Unit.formatSpeed(Unit.convertMetersPerSecondToCurrentSpeedUnits(mSpeedMovementAvg), withUnit, formatShortUnit);
    }

    public String formatLengthsElevation(boolean withUnit)
    {
        // The flat, gain and loss lengths are joined with " / " in that fixed order. Each part
        // passes both its current-unit value and its raw stored length to formatDistance.
        return Unit.formatDistance(getLengthElevationFlatCurrentDistanceUnit(), mLengthElevationFlat, withUnit, true) + " / " +
               Unit.formatDistance(getLengthElevationGainCurrentDistanceUnit(), mLengthElevationGain, withUnit, true) + " / " +
               Unit.formatDistance(getLengthElevationLossCurrentDistanceUnit(), mLengthElevationLoss, withUnit, true);
    }
}
