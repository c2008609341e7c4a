/*
 * Stand-in for com.peldelia.tangram.TouchInput (Tangram map renderer of the vector-map SDK): the
 * gestures on the map's view. The stand-in's plain view knows taps and double taps; the responders
 * of the other gestures exist as types only.
 */
package com.peldelia.tangram;

import android.annotation.SuppressLint;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.EnumSet;

public class TouchInput
{
    public enum Gestures
    {
        TAP,
        DOUBLE_TAP,
        /**
         * LONG_PRESS can be enabled or disabled, but no long press is ever reported in this stub,
         * unlike Tangram, whose TouchInput passes it to a LongPressResponder.
         */
        LONG_PRESS,
        PAN,
        ROTATE,
        SCALE,
        SHOVE
    }

    public interface TapResponder
    {
        boolean onSingleTapUp(float x, float y);

        boolean onSingleTapConfirmed(float x, float y);
    }

    public interface DoubleTapResponder
    {
        boolean onDoubleTap(float x, float y);
    }

    public interface PanResponder
    {
        boolean onPanBegin();

        boolean onPan(float startX, float startY, float endX, float endY);

        boolean onPanEnd();

        boolean onFling(float posX, float posY, float velocityX, float velocityY);

        boolean onCancelFling();
    }

    public interface ScaleResponder
    {
        boolean onScaleBegin();

        boolean onScale(float x, float y, float scale, float velocity);

        boolean onScaleEnd();
    }

    public interface RotateResponder
    {
        boolean onRotateBegin();

        boolean onRotate(float x, float y, float rotation);

        boolean onRotateEnd();
    }

    public interface ShoveResponder
    {
        boolean onShoveBegin();

        boolean onShove(float distance);

        boolean onShoveEnd();
    }

    private final EnumSet<Gestures> mEnabledGestures = EnumSet.allOf(Gestures.class);
    private TapResponder mTapResponder;
    private DoubleTapResponder mDoubleTapResponder;

    @SuppressLint("ClickableViewAccessibility")
    TouchInput(View view)
    {
        GestureDetector gestureDetector = new GestureDetector(view.getContext(), new GestureDetector.SimpleOnGestureListener()
        {
            @Override
            public boolean onDown(MotionEvent e)
            {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e)
            {
                return mEnabledGestures.contains(Gestures.TAP) && mTapResponder != null && mTapResponder.onSingleTapUp(e.getX(), e.getY());
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e)
            {
                return mEnabledGestures.contains(Gestures.TAP) && mTapResponder != null && mTapResponder.onSingleTapConfirmed(e.getX(), e.getY());
            }

            @Override
            public boolean onDoubleTap(MotionEvent e)
            {
                return mEnabledGestures.contains(Gestures.DOUBLE_TAP) && mDoubleTapResponder != null && mDoubleTapResponder.onDoubleTap(e.getX(), e.getY());
            }
        });

        view.setOnTouchListener((v, event) -> gestureDetector.onTouchEvent(event));
    }

    public void setGestureEnabled(Gestures gesture)
    {
        mEnabledGestures.add(gesture);
    }

    public void setGestureDisabled(Gestures gesture)
    {
        mEnabledGestures.remove(gesture);
    }

    public void setTapResponder(TapResponder responder)
    {
        mTapResponder = responder;
    }

    public void setDoubleTapResponder(DoubleTapResponder responder)
    {
        mDoubleTapResponder = responder;
    }
}
