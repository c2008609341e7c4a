/*
 * Builds a listener that shows the map centre's coordinates in a text view while the map is
 * panned, if the coordinates setting is on. Each onPanAsync call starts a new thread and drops
 * calls that arrive within 10 ms of the last accepted one, using a timestamp shared across calls.
 * The camera is then read on the UI thread for the Google map wrapper and on the worker thread for
 * other wrappers. Every change to the text view is posted to the UI thread, and any exception
 * hides the view.
 */
package com.velsarel.android.app.gpxviewer.callback;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.Unit;
import com.velsarel.android.app.gpxviewer.wrapper.GoogleMapWrapper;
import com.velsarel.android.app.gpxviewer.wrapper.MapWrapper;

import java.util.ArrayList;
import java.util.Arrays;

public abstract class OnPanListener
{
    /**
     * Minimum gap in milliseconds between two coordinate updates; calls that arrive sooner are
     * dropped, not deferred.
     */
    private static final int COORDINATES_DELAY = 10;

    public abstract void onPanAsync();

    public static OnPanListener create(Activity activity, final TextView textViewCoordinates, MapWrapper mapWrapper)
    {
        return new OnPanListener()
        {
            // Evaluated once per listener; the Google Maps API expects to be called on the main
            // thread, so for that wrapper updateCoordinates is moved onto the UI thread.
            final boolean mIsGoogleMapWrapper = (mapWrapper instanceof GoogleMapWrapper);
            // Time of the last accepted update, written by the worker threads; starting at 0 lets
            // the first call through.
            long mLastCoordinatesCall = 0;

            @Override
            public void onPanAsync()
            {
                new Thread()
                {
                    @Override
                    public void run()
                    {
                        if (AppSettings.getInstance().mShowCoordinates)
                        {
                            // Example: last update at t=1000, a call at t=1005 is dropped because
                            // 1010 is not below 1005, while a call at t=1011 proceeds.
                            if (mLastCoordinatesCall + COORDINATES_DELAY < System.currentTimeMillis())
                            {
                                mLastCoordinatesCall = System.currentTimeMillis();

                                if (mIsGoogleMapWrapper)
                                {
                                    activity.runOnUiThread(new Runnable()
                                    {
                                        public void run()
                                        {
                                            updateCoordinates();
                                        }
                                    });
                                }
                                else
                                {
                                    updateCoordinates();
                                }
                            }
                        }
                    }
                }.start();
            }

            // Makes the view visible first, then reads the camera target, formats it through Unit
            // into lines joined by newlines and posts the text; if the camera position is null the
            // view stays visible with its previous text.
            private void updateCoordinates()
            {
                try
                {
                    activity.runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            if (textViewCoordinates.getVisibility() == View.INVISIBLE)
                            {
                                textViewCoordinates.setVisibility(View.VISIBLE);
                            }
                        }
                    });

                    CameraPosition cameraPosition = mapWrapper.getCameraPosition();

                    if (cameraPosition != null)
                    {
                        LatLng mapCenter = cameraPosition.target;

                        String[] coordinates = Unit.formatCoordinate(activity, mapCenter);
                        final String coordinatesStr = Unit.coordinatesArrayToString(new ArrayList<>(Arrays.asList(coordinates)), "\n", true, false);

                        activity.runOnUiThread(new Runnable()
                        {
                            public void run()
                            {
                                textViewCoordinates.setText(coordinatesStr);
                            }
                        });
                    }
                }
                catch (Exception ex)
                {
                    // A failure anywhere in reading or formatting hides the view instead of
                    // leaving old coordinates on screen.
                    activity.runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            if (textViewCoordinates.getVisibility() == View.VISIBLE)
                            {
                                textViewCoordinates.setVisibility(View.INVISIBLE);
                            }
                        }
                    });
                }
            }
        };
    }
}
