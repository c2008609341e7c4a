package com.velsarel.android.app.gpxviewer.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Round gauge of the speedometer: a dial of dividers over a 270 degree arc, open at the bottom,
 * and an arc filled from the start up to the current value. The number itself is shown by a text
 * view laid over the gauge.
 */
public class GaugeView extends View {

    private static final float START_ANGLE = 135.0f;
    private static final float SWEEP_ANGLE = 270.0f;
    private static final int DIVIDERS_COUNT = 10;

    private static final float DIVIDER_WIDTH_DP = 2.0f;
    private static final float DIVIDER_LENGTH_DP = 6.0f;
    private static final float ARC_WIDTH_DP = 4.0f;

    private final Paint mDividerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mArcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mArcRect = new RectF();

    private float mDividerLength;

    /**
     * Value between 0 and 1, the part of the arc that is filled.
     */
    private float mValue = 0.0f;

    public GaugeView(Context context) {
        super(context);
        init(context);
    }

    public GaugeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public GaugeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        float density = context.getResources().getDisplayMetrics().density;

        mDividerLength = DIVIDER_LENGTH_DP * density;

        mDividerPaint.setStyle(Paint.Style.STROKE);
        mDividerPaint.setStrokeWidth(DIVIDER_WIDTH_DP * density);
        mDividerPaint.setStrokeCap(Paint.Cap.ROUND);
        mDividerPaint.setColor(0xFF000000);

        mArcPaint.setStyle(Paint.Style.STROKE);
        mArcPaint.setStrokeWidth(ARC_WIDTH_DP * density);
        mArcPaint.setStrokeCap(Paint.Cap.ROUND);
        mArcPaint.setColor(0xFF000000);
    }

    /**
     * Sets the colour of the dividers and of the value arc.
     */
    public void setDividerColor(int dividerColor) {
        mDividerPaint.setColor(dividerColor);
        mArcPaint.setColor(dividerColor);
        invalidate();
    }

    /**
     * Shows a value on the gauge, whose full arc stands for maxValue; values outside 0..maxValue
     * are clamped, and a maxValue of 0 or less empties the gauge.
     */
    public void setValue(float value, float maxValue) {
        mValue = maxValue > 0 ? Math.min(Math.max(value / maxValue, 0.0f), 1.0f) : 0.0f;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        float radius = Math.min(width, height) / 2.0f - mArcPaint.getStrokeWidth();

        if (radius <= mDividerLength) {
            return;
        }

        float cx = getPaddingLeft() + width / 2.0f;
        float cy = getPaddingTop() + height / 2.0f;

        // Dividers point inwards from the edge, from the start angle to the end angle.
        for (int i = 0; i <= DIVIDERS_COUNT; i++) {
            double angle = Math.toRadians(START_ANGLE + SWEEP_ANGLE * i / DIVIDERS_COUNT);
            float cos = (float) Math.cos(angle);
            float sin = (float) Math.sin(angle);

            canvas.drawLine(cx + cos * radius, cy + sin * radius,
                    cx + cos * (radius - mDividerLength), cy + sin * (radius - mDividerLength),
                    mDividerPaint);
        }

        if (mValue > 0.0f) {
            float arcRadius = radius - mDividerLength - mArcPaint.getStrokeWidth();

            if (arcRadius > 0) {
                mArcRect.set(cx - arcRadius, cy - arcRadius, cx + arcRadius, cy + arcRadius);
                canvas.drawArc(mArcRect, START_ANGLE, SWEEP_ANGLE * mValue, false, mArcPaint);
            }
        }
    }
}
