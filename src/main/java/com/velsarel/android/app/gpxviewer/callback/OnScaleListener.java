/*
 * Builds a listener that, on map zoom, redraws a scale bar made of a label and an image whose
 * width is set in pixels, and refreshes track direction markers when their zoom visibility
 * changes. Each onScaleAsync call starts a new thread which does nothing without a map wrapper.
 * Otherwise it throttles the scale bar to one update per 10 ms and the markers to one check per
 * 200 ms, with timestamps kept across calls. For the Google map wrapper the map queries run on the
 * UI thread; for other wrappers they run on the worker thread and only view and track updates are
 * posted. The scale bar also needs AppState's mCanShowScaleBar flag besides the user setting.
 */
package com.velsarel.android.app.gpxviewer.callback;

import android.app.Activity;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.velsarel.android.app.gpxviewer.enumeration.DistanceUnits;
import com.velsarel.android.app.gpxviewer.model.Track;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.AppState;
import com.velsarel.android.app.gpxviewer.preference.Unit;
import com.velsarel.android.app.gpxviewer.util.Util;
import com.velsarel.android.app.gpxviewer.wrapper.GoogleMapWrapper;
import com.velsarel.android.app.gpxviewer.wrapper.MapWrapper;

public abstract class OnScaleListener
{
    /**
     * Minimum interval in milliseconds between scale bar recomputations; calls arriving sooner are
     * dropped.
     */
    private static final int SCALE_BAR_DELAY = 10;
    /**
     * Minimum interval in milliseconds between direction marker checks, longer than the scale bar
     * interval.
     */
    private static final int DIRECTION_MARKERS_DELAY = 200;

    public abstract void onScaleAsync();

    public static OnScaleListener create(Activity activity, final TextView textViewScaleBar, final ImageView imageViewScaleBar, MapWrapper mapWrapper)
    {
        return new OnScaleListener()
        {
            final boolean mIsGoogleMapWrapper = (mapWrapper instanceof GoogleMapWrapper);
            // Both timestamps start at 0, so the first call passes each throttle.
            long lastScaleBarCall = 0;
            long lastDirectionMarkersCall = 0;
            // Last marker visibility as 1 or 0; -1 never matches either, so the first check always
            // updates the tracks.
            int lastDirectionMarkersVisibility = -1;

            @Override
            public void onScaleAsync()
            {
                new Thread()
                {
                    @Override
                    public void run()
                    {
                        if (mapWrapper != null)
                        {
                            if (AppState.getInstance().mSettingsActivity.mCanShowScaleBar && AppSettings.getInstance().mShowScaleBar)
                            {
                                // Example: last recomputation at t=2000, a call at t=2008 is
                                // dropped because 2010 is not below 2008.
                                if (lastScaleBarCall + SCALE_BAR_DELAY < System.currentTimeMillis())
                                {
                                    lastScaleBarCall = System.currentTimeMillis();

                                    if (mIsGoogleMapWrapper)
                                    {
                                        activity.runOnUiThread(new Runnable()
                                        {
                                            public void run()
                                            {
                                                updateScaleBar();
                                            }
                                        });
                                    }
                                    else
                                    {
                                        updateScaleBar();
                                    }
                                }
                            }

                            if (AppSettings.getInstance().mShowDirectionMarkers)
                            {
                                // Example: last check at t=5000, a call at t=5150 is skipped and
                                // one at t=5201 proceeds.
                                if (lastDirectionMarkersCall + DIRECTION_MARKERS_DELAY < System.currentTimeMillis())
                                {
                                    lastDirectionMarkersCall = System.currentTimeMillis();

                                    if (mIsGoogleMapWrapper)
                                    {
                                        activity.runOnUiThread(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                // Both the query and the comparison run on the UI
                                                // thread here; tracks are updated only when the
                                                // boolean result differs from the last one, not on
                                                // every zoom.
                                                int directionMarkersVisibility = (Track.getDirectionMarkersZoomVisibility(mapWrapper) ? 1 : 0);

                                                if (lastDirectionMarkersVisibility != directionMarkersVisibility)
                                                {
                                                    lastDirectionMarkersVisibility = directionMarkersVisibility;

                                                    AppState.getInstance().getAllTracksFiles().updateDirectionMarkersZoomVisibility(mapWrapper);
                                                }
                                            }
                                        });
                                    }
                                    else
                                    {
                                        // For other wrappers the query runs on the worker thread;
                                        // only the comparison and the track update are posted, so
                                        // lastDirectionMarkersVisibility is read and written on
                                        // the UI thread.
                                        final int directionMarkersVisibility = (Track.getDirectionMarkersZoomVisibility(mapWrapper) ? 1 : 0);

                                        activity.runOnUiThread(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                if (lastDirectionMarkersVisibility != directionMarkersVisibility)
                                                {
                                                    lastDirectionMarkersVisibility = directionMarkersVisibility;

                                                    AppState.getInstance().getAllTracksFiles().updateDirectionMarkersZoomVisibility(mapWrapper);
                                                }
                                            }
                                        });
                                    }
                                }
                            }
                        }
                    }
                }.start();
            }

            // Measures the ground distance across the screen's horizontal midline, converts it to
            // the current distance units, and sizes the bar to a rounded amount from
            // Util.getFlatNumber; the bar's pixel width is then that amount divided by the
            // distance per dp, converted to pixels.
            private void updateScaleBar()
            {
                DisplayMetrics displayMetrics = Util.getDisplayMetrics(activity);
                final int screenWidth = displayMetrics.widthPixels;
                int screenHeight = displayMetrics.heightPixels;

                try
                {
                    // Shows both views before computing, which undoes a hide left by an earlier
                    // failed update.
                    activity.runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            if (textViewScaleBar.getVisibility() == View.INVISIBLE)
                            {
                                textViewScaleBar.setVisibility(View.VISIBLE);
                            }

                            if (imageViewScaleBar.getVisibility() == View.INVISIBLE)
                            {
                                imageViewScaleBar.setVisibility(View.VISIBLE);
                            }
                        }
                    });

                    // The left and right screen edges at mid-height are projected to map
                    // coordinates; the conversions below treat the distance between them as
                    // meters.
                    LatLng xyLeft = mapWrapper.fromScreenLocation(new Point(0, (screenHeight / 2)));
                    LatLng xyRight = mapWrapper.fromScreenLocation(new Point(screenWidth, (screenHeight / 2)));

                    float width = Util.distance(xyLeft, xyRight);

                    float screenDpWidth = Util.pxToDp(displayMetrics, screenWidth);

                    float scaleBarDistance = Unit.convertMetersToCurrentDistanceUnits(width);
                    // Distance units per dp; for example, 2 km across 400 dp gives 0.005, so the
                    // rounded value is taken from 0.5 units per 100 dp.
                    float proportion = (scaleBarDistance / screenDpWidth);
                    float flatNumber = Util.getFlatNumber(proportion * 100);
                    // The bar spans flatNumber units: with flatNumber 1 and proportion 0.005 it is
                    // 1 / 0.005 = 200 dp.
                    float scaleBarWidth = ((1 / proportion) * flatNumber);

                    // The dp width is cast to int before conversion, so fractional dp are dropped.
                    scaleBarWidth = Util.dpToPx(Util.getDisplayMetrics(activity), (int)scaleBarWidth);

                    String scaleBarUnits = Unit.getInstance().getCurrentDistanceUnitsShort(width);

                    // Below one unit, switch to a smaller unit
                    if (flatNumber < 1)
                    {
                        // Metric and nautical settings fall back to meters per dp: for example,
                        // 300 m over 400 dp gives 0.75, so the rounded value is taken from 75.
                        // Settings that match none of the branches keep the values computed above.
                        if (AppSettings.getInstance().mDistanceUnits == DistanceUnits.KILOMETERS ||
                            AppSettings.getInstance().mDistanceUnits == DistanceUnits.NAUTICAL_MILES ||
                            AppSettings.getInstance().mDistanceUnits == DistanceUnits.METRIC_M_KM ||
                            AppSettings.getInstance().mDistanceUnits == DistanceUnits.NAUTICAL_M_NMI)
                        {
                            scaleBarDistance = (width / screenDpWidth);
                            flatNumber = Util.getFlatNumber(scaleBarDistance * 100);

                            scaleBarWidth = ((1 / scaleBarDistance) * flatNumber);
                            scaleBarWidth = Util.dpToPx(Util.getDisplayMetrics(activity), (int)scaleBarWidth);

                            scaleBarUnits = Unit.getInstance().mDistanceUnitsShort[DistanceUnits.METERS.ordinal()];
                        }
                        else
                        {
                            if (AppSettings.getInstance().mDistanceUnits == DistanceUnits.IMPERIAL_YD_MI)
                            {
                                // The yard/mile setting uses yards per dp, computed the same way.
                                scaleBarDistance = (Unit.metersToYards(width) / screenDpWidth);
                                flatNumber = Util.getFlatNumber(scaleBarDistance * 100);

                                scaleBarWidth = ((1 / scaleBarDistance) * flatNumber);
                                scaleBarWidth = Util.dpToPx(Util.getDisplayMetrics(activity), (int)scaleBarWidth);

                                scaleBarUnits = Unit.getInstance().mDistanceUnitsShort[DistanceUnits.YARDS.ordinal()];
                            }
                            // Feets unit
                            else if (AppSettings.getInstance().mDistanceUnits == DistanceUnits.MILES ||
                                     AppSettings.getInstance().mDistanceUnits == DistanceUnits.IMPERIAL_FT_MI)
                            {
                                // Both mile settings use feet per dp, computed the same way.
                                scaleBarDistance = (Unit.metersToFeets(width) / screenDpWidth);
                                flatNumber = Util.getFlatNumber(scaleBarDistance * 100);

                                scaleBarWidth = ((1 / scaleBarDistance) * flatNumber);
                                scaleBarWidth = Util.dpToPx(Util.getDisplayMetrics(activity), (int)scaleBarWidth);

                                scaleBarUnits = Unit.getInstance().mDistanceUnitsShort[DistanceUnits.FEETS.ordinal()];
                            }
                        }
                    }

                    // Final copies are needed because the anonymous Runnable can only capture
                    // effectively final locals.
                    final float finalFlatNumber = flatNumber;
                    final String finalScaleBarUnits = scaleBarUnits;
                    final float finalScaleBarWidth = scaleBarWidth;

                    activity.runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            // The label shows only the integer part of the rounded value, followed
                            // by the short unit name.
                            String scale = ((int)finalFlatNumber + " " + finalScaleBarUnits);

                            textViewScaleBar.setText(scale);

                            // Only the width changes; setting the params again makes the view lay
                            // itself out with the new width.
                            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)imageViewScaleBar.getLayoutParams();
                            layoutParams.width = (int)finalScaleBarWidth;
                            imageViewScaleBar.setLayoutParams(layoutParams);
                        }
                    });
                }
                catch (Exception ex)
                {
                    // Any exception hides both the label and the bar.
                    activity.runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            if (textViewScaleBar.getVisibility() == View.VISIBLE)
                            {
                                textViewScaleBar.setVisibility(View.INVISIBLE);
                            }

                            if (imageViewScaleBar.getVisibility() == View.VISIBLE)
                            {
                                imageViewScaleBar.setVisibility(View.INVISIBLE);
                            }
                        }
                    });
                }
            }
        };
    }
}
