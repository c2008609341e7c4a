package com.velsarel.android.app.gpxviewer.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * TextView with an outline around its letters, so the text stays readable over any map. The
 * outline is drawn first with the stroke colour, then the text itself over it.
 */
public class StrokeTextView extends AppCompatTextView {

    /**
     * Outline width in dp; half of it shows outside the letters.
     */
    private static final float STROKE_WIDTH_DP = 3.0f;

    private int mStrokeColor = 0xFF000000;

    private float mStrokeWidth;

    /**
     * Set while the outline is drawn, when the text colour is swapped for the stroke colour; the
     * swap must not invalidate the view again.
     */
    private boolean mDrawingStroke = false;

    public StrokeTextView(Context context) {
        super(context);
        init(context);
    }

    public StrokeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public StrokeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        mStrokeWidth = STROKE_WIDTH_DP * context.getResources().getDisplayMetrics().density;
    }

    public void setStrokeColor(int strokeColor) {
        mStrokeColor = strokeColor;
        invalidate();
    }

    @Override
    public void invalidate() {
        if (!mDrawingStroke) {
            super.invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        ColorStateList textColors = getTextColors();
        Paint paint = getPaint();

        mDrawingStroke = true;

        setTextColor(mStrokeColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(mStrokeWidth);
        super.onDraw(canvas);

        setTextColor(textColors);
        paint.setStyle(Paint.Style.FILL);

        mDrawingStroke = false;

        super.onDraw(canvas);
    }
}
