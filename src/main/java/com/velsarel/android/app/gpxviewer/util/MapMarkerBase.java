/*
 * Builds round marker bitmaps on a transparent canvas: a filled disc (red when selected, white
 * otherwise), a magenta inner disc, then either a white right-pointing chevron or centred black
 * text. Sizes are given in dp and converted to pixels with the current display metrics, with
 * padding on every side. Edit marker bitmaps are kept in two fields of the shared caching object,
 * one per selection state, so each is drawn once and later calls return that same instance.
 * Measure marker bitmaps depend on their text and are built fresh on each call.
 */
package com.velsarel.android.app.gpxviewer.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.util.DisplayMetrics;

import com.velsarel.android.app.gpxviewer.MainApplication;
import com.velsarel.android.app.gpxviewer.preference.AppState;

public class MapMarkerBase
{
    /**
     * Base method to get/build bitmap for edit marker
     *
     * @param selected if boolean true, generate a selected marker in red
     * @return bitmap
     */
    public static Bitmap getEditMarkerBitmap(boolean selected)
    {
        Bitmap markerBitmap;

        // The selected and plain variants use separate cache slots, so building one state never
        // replaces the other.
        if (selected)
            markerBitmap = AppState.getInstance().mCachingBase.mEditMarkerSelectedBitmap;
        else
            markerBitmap = AppState.getInstance().mCachingBase.mEditMarkerBitmap;

        // Drawing happens only on a cache miss, and callers all receive the same instance, so
        // drawing on the returned bitmap would change every later edit marker.
        if (markerBitmap == null)
        {
            final int padding = 4; // 4dp
            final int markerSize = selected ? 14 : 10; // 14dp, 10dp

            final DisplayMetrics metrics = MainApplication.getAppContext().getResources().getDisplayMetrics();
            final int paddingInPx = Util.dpToPx(metrics, padding);

            int size = Util.dpToPx(metrics, markerSize);
            // Padding is added on both sides. For example, if dpToPx gives 20 for the size and 8
            // for the padding, the bitmap is 36 by 36 and the circles are centred at 18.
            int width = size + paddingInPx * 2;
            int height = size + paddingInPx * 2;

            final float x = width / 2.0f;
            final float y = height / 2.0f;
            final float radius = size / 2.0f;
            // The ring margin is one twelfth of the diameter. With a 24 px size, the magenta disc
            // has radius 12 - 2 = 10, leaving a 2 px edge of background colour.
            final float ringWidth = size / 12.0f;
            final float crossStroke = Util.dpToPx(metrics, 1);
            final float crossTranslate = radius / 2.0f;
            // Both chevron arms start half a radius inside the padded corner and meet at the
            // vertical centre on the right side.
            final float crossTop = paddingInPx + crossStroke;

            int markerBackground = selected ? Color.RED : Color.WHITE; // background
            int markerRing = Color.MAGENTA; // ring
            int markerCross = Color.WHITE; // chevron

            // Create bitmap
            markerBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // Returning here skips the cache assignment, so the next call tries to build the
            // bitmap again.
            if (markerBitmap == null)
                return null;

            Canvas canvas = new Canvas(markerBitmap);

            Paint paint = new Paint();
            paint.setAntiAlias(true);

            // Draw marker
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR); // clear
            paint.setColor(markerBackground);
            canvas.drawCircle(x, y, radius, paint); // background
            paint.setColor(markerRing);
            canvas.drawCircle(x, x, radius - ringWidth, paint); // ring
            paint.setColor(markerCross);
            paint.setStrokeWidth(crossStroke);
            paint.setStrokeCap(Paint.Cap.ROUND);

            // Draw right-pointing chevron
            canvas.drawLine(crossTop + crossTranslate, crossTop + crossTranslate, width - crossTop - crossTranslate, y, paint);
            canvas.drawLine(crossTop + crossTranslate, height - crossTop - crossTranslate, width - crossTop - crossTranslate, y, paint);

            if (selected)
                AppState.getInstance().mCachingBase.mEditMarkerSelectedBitmap = markerBitmap;
            else
                AppState.getInstance().mCachingBase.mEditMarkerBitmap = markerBitmap;
        }

        return markerBitmap;
    }

    /**
     * Method to create bitmap for measure marker
     *
     * @param text Text to be displayed on marker
     * @param selected if boolean true, generate a selected marker in red
     * @return bitmap
     */
    public static Bitmap getMeasureMarkerBitmap(String text, boolean selected)
    {
        final int padding = 4; // 4dp
        final int markerSize = selected ? 22 : 18; // 22dp, 18dp

        final DisplayMetrics metrics = MainApplication.getAppContext().getResources().getDisplayMetrics();
        final int paddingInPx = Util.dpToPx(metrics, padding);

        int size = Util.dpToPx(metrics, markerSize);
        int width = size + paddingInPx * 2;
        int height = size + paddingInPx * 2;

        final float x = width / 2.0f;
        final float y = height / 2.0f;
        final float radius = size / 2.0f;
        final float ringWidth = size / 12.0f;
        // Longer text gets a smaller font. With a 44 px size, "12" gives 44 / 2.5 = 17.6 px and
        // "1234" gives 44 / 3, about 14.7 px; an empty string gives half the size.
        final float textSize = size / (text.length() / 4.0f + 2);

        int markerBackground = selected ? Color.RED : Color.WHITE; // background
        int markerRing = Color.MAGENTA; // ring
        int markerText = Color.BLACK; // text

        // Create bitmap
        Bitmap markerBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        if (markerBitmap == null)
            return null;

        Canvas canvas = new Canvas(markerBitmap);

        Paint paint = new Paint();
        paint.setAntiAlias(true);

        // Draw marker
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR); // clear
        paint.setColor(markerBackground);
        canvas.drawCircle(x, y, radius, paint); // background
        paint.setColor(markerRing);
        canvas.drawCircle(x, x, radius - ringWidth, paint); // ring
        paint.setColor(markerText);

        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(textSize);
        // CENTER alignment centres the text horizontally, and placing the baseline a third of the
        // text size below the centre roughly centres the glyphs vertically.
        canvas.drawText(text, x, y + textSize / 3.0f, paint);

        return markerBitmap;
    }
}
