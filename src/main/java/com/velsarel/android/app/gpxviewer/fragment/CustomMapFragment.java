/*
 * Wraps a Google Maps SupportMapFragment's view in a FrameLayout that sees every touch before the
 * map does. For each touch, the wrapper tells a MainActivity host to pause or resume its camera
 * updates. It then feeds the event to a ScaleGestureDetector, whose listener calls the registered
 * OnScaleListener on every pinch step. The event is finally passed on unchanged, so the map still
 * handles it.
 */
package com.velsarel.android.app.gpxviewer.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.SupportMapFragment;
import com.velsarel.android.app.gpxviewer.activity.MainActivity;
import com.velsarel.android.app.gpxviewer.callback.OnScaleListener;

public class CustomMapFragment extends SupportMapFragment
{
    private ScaleGestureDetector mScaleGestureDetector = null;
    private TouchableWrapper mTouchView = null;
    private View mMapView = null;
    private OnScaleListener mOnScaleListener = null;

    @Override
    public View getView()
    {
        // Returns the inner map view, not the wrapper that onCreateView hands to the framework.
        return mMapView;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        mMapView = super.onCreateView(inflater, container, savedInstanceState);

        // The detector is created before the wrapper, so it exists before any touch reaches
        // dispatchTouchEvent.
        mScaleGestureDetector = new ScaleGestureDetector(getActivity(), new CustomOnScaleGestureListener());

        mTouchView = new TouchableWrapper(getActivity());
        mTouchView.addView(mMapView);

        return mTouchView;
    }

    public void setOnScaleListener(OnScaleListener onScaleListener)
    {
        mOnScaleListener = onScaleListener;
    }

    public class TouchableWrapper extends FrameLayout
    {
        /**
         * Stays null when the host is not a MainActivity, which turns off the camera toggling
         * below.
         */
        MainActivity mActivity = null;

        public TouchableWrapper(Activity activity)
        {
            super(activity);

            if (activity instanceof MainActivity)
                mActivity = (MainActivity) activity;
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event)
        {
            if (mActivity != null)
            {
                // This will disable updating camera position when the user touches the map view
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                    mActivity.setCanUpdateCameraExt(false);
                else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_OUTSIDE)
                    mActivity.setCanUpdateCameraExt(true);
            }

            // Errors from the detector are swallowed, so a failure there never stops the event
            // from reaching the map.
            try
            {
                mScaleGestureDetector.onTouchEvent(event);
            }
            catch (Exception ignored)
            {
            }

            return super.dispatchTouchEvent(event);
        }
    }

    public class CustomOnScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
    {
        private long lastCall = 0;

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector)
        {
            // Returning true lets the detector follow the rest of the pinch; false would make it
            // ignore the gesture.
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector)
        {
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector)
        {
            // Called on every scale step of a pinch, not once per gesture.
            if (mOnScaleListener != null)
                mOnScaleListener.onScaleAsync();

            return true;
        }
    }
}
