/*
 * Makes any view act as a button that tints its background while pressed. A press stamps the time,
 * and later events turn it into a click or a long click. Every event is consumed.
 */
package com.velsarel.android.app.gpxviewer.callback;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;

public class UiButtonTouchListener implements View.OnTouchListener {

    public int mTouchColor = 0;

    /**
     * Press time in milliseconds, where 0 means no press is pending.
     */
    public long mClickedTime = 0;

    /**
     * Default constructor.
     */
    public UiButtonTouchListener() {
        mTouchColor = AppSettings.getInstance().getColor(R.attr.ui_button_touch_background);
    }

    /**
     * Constructor.
     */
    public UiButtonTouchListener(int touchColor) {
        mTouchColor = touchColor;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            v.setBackgroundColor(mTouchColor);
            mClickedTime = System.currentTimeMillis();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            v.setBackgroundColor(0);
            // Clicks only for a release within the long-press timeout, and clearing the stamp
            // stops the check below from also firing.
            if (mClickedTime > 0 && (System.currentTimeMillis() - mClickedTime <= ViewConfiguration.getLongPressTimeout())) {
                v.performClick();
                mClickedTime = 0;
            }
        } else if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_OUTSIDE) {
            v.setBackgroundColor(0);
            mClickedTime = 0;
        }
        // Runs on any later event, so if the timeout is 500 ms, a move or release at 700 ms fires
        // the long click here.
        if (mClickedTime > 0 && (System.currentTimeMillis() - mClickedTime > ViewConfiguration.getLongPressTimeout())) {
            v.setBackgroundColor(0);
            v.performLongClick();
            mClickedTime = 0;
        }

        return true;
    }

}
