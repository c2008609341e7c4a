/*
 * Drawable that caches its checkerboard in a bitmap the size of its bounds. onBoundsChange
 * rebuilds the bitmap, and draw only copies it into the bounds through mPaint. setAlpha and
 * setColorFilter therefore change only mPaint, which affects how the cached bitmap is copied and
 * leaves the pattern itself unchanged. Squares alternate between white and a light grey.
 */
package com.velsarel.android.app.gpxviewer.model;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Grey and white checkerboard drawn behind colour swatches, so the transparency of a colour shows.
 * The pattern is drawn once into a bitmap whenever the bounds change.
 */
public class AlphaPatternDrawable extends Drawable
{
    private static final int COLOR_LIGHT = 0xFFFFFFFF;
    private static final int COLOR_DARK = 0xFFCBCBCB;

    /**
     * Side of each square in pixels, never below 1.
     */
    private final int mRectangleSize;

    private final Paint mPaint = new Paint();
    private final Paint mPaintLight = new Paint();
    private final Paint mPaintDark = new Paint();

    /**
     * Null while the bounds are empty; draw then draws nothing.
     */
    private Bitmap mBitmap;

    public AlphaPatternDrawable(int rectangleSize)
    {
        // A size below one pixel would never advance the drawing loops.
        mRectangleSize = Math.max(rectangleSize, 1);

        mPaintLight.setColor(COLOR_LIGHT);
        mPaintDark.setColor(COLOR_DARK);
    }

    @Override
    public void draw(Canvas canvas)
    {
        if (mBitmap != null && !mBitmap.isRecycled())
        {
            canvas.drawBitmap(mBitmap, null, getBounds(), mPaint);
        }
    }

    @Override
    public int getOpacity()
    {
        return PixelFormat.OPAQUE;
    }

    @Override
    public void setAlpha(int alpha)
    {
        mPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter)
    {
        mPaint.setColorFilter(colorFilter);
    }

    @Override
    protected void onBoundsChange(Rect bounds)
    {
        super.onBoundsChange(bounds);

        generatePatternBitmap();
    }

    private void generatePatternBitmap()
    {
        Rect bounds = getBounds();

        // Bitmap.createBitmap throws for a zero width or height, so empty bounds clear the cache
        // instead.
        if (bounds.width() <= 0 || bounds.height() <= 0)
        {
            mBitmap = null;
            return;
        }

        mBitmap = Bitmap.createBitmap(bounds.width(), bounds.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mBitmap);
        Rect r = new Rect();
        boolean verticalStartLight = true;

        // Each row starts with the opposite colour to the row above. For example, with a size of 8
        // and 20 by 20 bounds, squares start at 0, 8 and 16 on each axis, and the last ones are
        // cut to 4 pixels by the bitmap edge.
        for (int y = 0; y < bounds.height(); y += mRectangleSize)
        {
            boolean light = verticalStartLight;

            for (int x = 0; x < bounds.width(); x += mRectangleSize)
            {
                // Squares at the right and bottom edges can reach past the bitmap; the canvas
                // clips them.
                r.set(x, y, x + mRectangleSize, y + mRectangleSize);
                canvas.drawRect(r, light ? mPaintLight : mPaintDark);
                light = !light;
            }

            verticalStartLight = !verticalStartLight;
        }
    }
}
