/*
 * Builds an AlertDialog around a custom ColorPickerView, which holds the colour as HSV plus a
 * separate alpha. Below the picker sit two panels, one with the starting colour and one with the
 * current colour, and a hex field. Dragging in the picker changes its state and calls its
 * listener, which repaints the new-colour panel and rewrites the hex field. Typing a complete hex
 * value goes the other way: it sets the picker without notifying and repaints only the panel. The
 * mUpdatingHex flag keeps the two directions from feeding each other. Only the OK button passes
 * the picker's current colour to the dialog's listener.
 */
package com.velsarel.android.app.gpxviewer.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.model.AlphaPatternDrawable;

import java.util.Locale;

/**
 * Dialog to pick a colour: a saturation and value square, a hue bar, an optional alpha bar, the
 * old and new colour side by side and an optional hex field. The listener gets the colour when the
 * OK button is pressed.
 */
public class ColorPickerDialog extends AlertDialog {

    /**
     * Called with the picked colour (ARGB) when the dialog is confirmed.
     */
    public interface OnColorChangedListener {
        void onColorChanged(int color);
    }

    private final ColorPickerView mColorPicker;
    private final View mViewOldColor;
    private final View mViewNewColor;
    private final EditText mEditTextHex;

    private OnColorChangedListener mListener = null;

    /**
     * True while the hex field is filled from the picker, so its watcher does not feed the value
     * back.
     */
    private boolean mUpdatingHex = false;

    /**
     * All sizes are dp scaled by the screen density: at density 2 the padding is 32 px and the
     * panels are 64 px high.
     */
    public ColorPickerDialog(Context context, int initialColor) {
        super(context);

        float density = context.getResources().getDisplayMetrics().density;
        int padding = (int) (16 * density);
        int panelHeight = (int) (32 * density);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, 0);

        // The picker spans the dialog width; its own onMeasure decides its height.
        mColorPicker = new ColorPickerView(context);
        layout.addView(mColorPicker, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        LinearLayout panels = new LinearLayout(context);
        panels.setOrientation(LinearLayout.HORIZONTAL);
        panels.setGravity(Gravity.CENTER_VERTICAL);
        panels.setPadding(0, padding / 2, 0, 0);

        mViewOldColor = new View(context);
        mViewNewColor = new View(context);

        // Width 0 with weight 1 makes the old and new panels share equally whatever width the hex
        // field leaves.
        panels.addView(mViewOldColor, new LinearLayout.LayoutParams(0, panelHeight, 1.0f));
        panels.addView(mViewNewColor, new LinearLayout.LayoutParams(0, panelHeight, 1.0f));

        mEditTextHex = new EditText(context);
        mEditTextHex.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        mEditTextHex.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        mEditTextHex.setSingleLine(true);
        // Nine characters fit a '#' and eight hex digits.
        mEditTextHex.setFilters(new InputFilter[] {new InputFilter.LengthFilter(9)});
        // The field stays hidden until setHexValueEnabled(true).
        mEditTextHex.setVisibility(View.GONE);
        LinearLayout.LayoutParams hexParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        hexParams.leftMargin = padding / 2;
        panels.addView(mEditTextHex, hexParams);

        layout.addView(panels, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        setView(layout);

        mColorPicker.setOnColorChangedListener(new OnColorChangedListener() {
            @Override
            public void onColorChanged(int color) {
                updateNewColor(color, true);
            }
        });

        mEditTextHex.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // setText in updateNewColor triggers this watcher. Without the flag, the formatted
                // text would be parsed and pushed back into the picker.
                if (!mUpdatingHex) {
                    Integer color = parseHex(s.toString());

                    // Incomplete input is left alone until it forms a whole colour.
                    if (color != null) {
                        // notify is false so the picker's listener does not rewrite the field
                        // while the user is typing. The panel then uses the picker's colour rather
                        // than the parsed one, because getColor forces full alpha when the alpha
                        // bar is hidden: "#80FF0000" then shows opaque red.
                        mColorPicker.setColor(color, false);
                        updateNewColor(mColorPicker.getColor(), false);
                    }
                }
            }
        });

        // The colour is read from the picker when OK is pressed, not kept from the last change.
        setButton(BUTTON_POSITIVE, context.getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (mListener != null) {
                    mListener.onColorChanged(mColorPicker.getColor());
                }
            }
        });
        // A null listener on the negative button only dismisses the dialog.
        setButton(BUTTON_NEGATIVE, context.getString(R.string.dialog_button_cancel), (DialogInterface.OnClickListener) null);

        // The alpha bar starts hidden, so the old panel shows the initial colour at full alpha.
        // The initial alpha is kept in the picker and shows once setAlphaSliderVisible(true) is
        // called.
        mColorPicker.setColor(initialColor, false);
        setPanelColor(mViewOldColor, mColorPicker.getColor());
        updateNewColor(mColorPicker.getColor(), true);
    }

    /**
     * Both panels and the hex text are redrawn because the alpha bar's visibility changes what
     * getColor returns.
     */
    public void setAlphaSliderVisible(boolean visible) {
        mColorPicker.setAlphaSliderVisible(visible);
        setPanelColor(mViewOldColor, mColorPicker.getColor());
        updateNewColor(mColorPicker.getColor(), true);
    }

    /**
     * The field is refreshed from the picker, so it shows the current colour when it appears.
     */
    public void setHexValueEnabled(boolean enabled) {
        mEditTextHex.setVisibility(enabled ? View.VISIBLE : View.GONE);
        updateNewColor(mColorPicker.getColor(), true);
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        mListener = listener;
    }

    /**
     * Shows the colour over a checkerboard, so its transparency shows.
     */
    private void setPanelColor(View panel, int color) {
        // The checkerboard squares are 5 dp.
        int size = (int) (5 * getContext().getResources().getDisplayMetrics().density);

        panel.setBackground(new LayerDrawable(new Drawable[] {new AlphaPatternDrawable(size), new ColorDrawable(color)}));
    }

    /**
     * updateHex is false only when the change came from the hex field itself.
     */
    private void updateNewColor(int color, boolean updateHex) {
        setPanelColor(mViewNewColor, color);

        if (updateHex) {
            mUpdatingHex = true;
            mEditTextHex.setText(formatHex(color));
            mUpdatingHex = false;
        }
    }

    /**
     * With the alpha bar visible, 0x80FF0000 becomes "#80FF0000". Without it the alpha byte is
     * masked off, giving "#FF0000".
     */
    private String formatHex(int color) {
        if (mColorPicker.isAlphaSliderVisible()) {
            return String.format(Locale.ENGLISH, "#%08X", color);
        }

        return String.format(Locale.ENGLISH, "#%06X", color & 0x00FFFFFF);
    }

    /**
     * Parses "#RRGGBB" or "#AARRGGBB" (the '#' may be left out); returns null for anything else.
     */
    private static Integer parseHex(String text) {
        // Examples: "#ff0000" gives 0xFFFF0000 with full alpha added, and "80FF0000" gives
        // 0x80FF0000.
        String hex = text.trim();

        if (hex.startsWith("#")) {
            hex = hex.substring(1);
        }

        // Any other length, such as a partly typed value, returns null.
        if (hex.length() != 6 && hex.length() != 8) {
            return null;
        }

        try {
            // Eight hex digits can exceed the int range, so the value is parsed as a long and the
            // cast keeps its low 32 bits.
            long value = Long.parseLong(hex, 16);

            return hex.length() == 6 ? (int) (0xFF000000L | value) : (int) value;
        }
        catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * The picker itself: a square of saturation (left to right) and value (top to bottom) for the
     * current hue, a hue bar on its right and, when visible, an alpha bar below.
     */
    private static class ColorPickerView extends View {

        /**
         * Dimensions in dp; the constructor scales them to pixels.
         */
        private static final float HUE_BAR_WIDTH_DP = 30.0f;
        private static final float ALPHA_BAR_HEIGHT_DP = 24.0f;
        private static final float SPACING_DP = 10.0f;
        private static final float MAX_SQUARE_SIZE_DP = 240.0f;
        private static final float TRACKER_RADIUS_DP = 6.0f;

        /**
         * Part of the picker that the current gesture belongs to.
         */
        private static final int AREA_NONE = 0;
        private static final int AREA_SAT_VAL = 1;
        private static final int AREA_HUE = 2;
        private static final int AREA_ALPHA = 3;

        private final float mDensity;
        private final float mHueBarWidth;
        private final float mAlphaBarHeight;
        private final float mSpacing;
        private final float mTrackerRadius;

        private final RectF mSatValRect = new RectF();
        private final RectF mHueRect = new RectF();
        private final RectF mAlphaRect = new RectF();

        private final Paint mSatValPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint mHuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint mAlphaPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint mTrackerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint mBorderPaint = new Paint();

        private final AlphaPatternDrawable mAlphaPattern;

        /**
         * Hue 0 to 360, then saturation and value 0 to 1. The initial value is opaque white.
         */
        private final float[] mHsv = {0.0f, 0.0f, 1.0f};
        /**
         * Alpha is kept even while its bar is hidden, but getColor ignores it then.
         */
        private int mAlpha = 0xFF;
        private boolean mAlphaSliderVisible = false;

        private int mTouchArea = AREA_NONE;

        private OnColorChangedListener mListener = null;

        ColorPickerView(Context context) {
            super(context);

            mDensity = context.getResources().getDisplayMetrics().density;
            mHueBarWidth = HUE_BAR_WIDTH_DP * mDensity;
            mAlphaBarHeight = ALPHA_BAR_HEIGHT_DP * mDensity;
            mSpacing = SPACING_DP * mDensity;
            mTrackerRadius = TRACKER_RADIUS_DP * mDensity;

            mTrackerPaint.setStyle(Paint.Style.STROKE);
            mTrackerPaint.setStrokeWidth(2 * mDensity);
            mTrackerPaint.setColor(Color.WHITE);

            mBorderPaint.setStyle(Paint.Style.STROKE);
            mBorderPaint.setStrokeWidth(1);
            mBorderPaint.setColor(Color.GRAY);

            mAlphaPattern = new AlphaPatternDrawable((int) (5 * mDensity));
        }

        /**
         * Example: with mHsv {0, 1, 1} and mAlpha 0x80, the result is 0x80FF0000 with the alpha
         * bar visible and 0xFFFF0000 without it.
         */
        int getColor() {
            return Color.HSVToColor(mAlphaSliderVisible ? mAlpha : 0xFF, mHsv);
        }

        boolean isAlphaSliderVisible() {
            return mAlphaSliderVisible;
        }

        /**
         * The height depends on the alpha bar, so the view is measured again as well as redrawn.
         */
        void setAlphaSliderVisible(boolean visible) {
            if (mAlphaSliderVisible != visible) {
                mAlphaSliderVisible = visible;
                requestLayout();
                invalidate();
            }
        }

        /**
         * The alpha is stored apart from the HSV values, which hold only the colour.
         */
        void setColor(int color, boolean notify) {
            mAlpha = Color.alpha(color);
            Color.colorToHSV(color, mHsv);
            invalidate();

            if (notify && mListener != null) {
                mListener.onColorChanged(getColor());
            }
        }

        void setOnColorChangedListener(OnColorChangedListener listener) {
            mListener = listener;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Example with no padding: width 1080 px at density 3 leaves 1080 - 90 - 30 = 960,
            // capped at 720 for the square. The height is 720, plus 30 + 72 = 102 when the alpha
            // bar is visible.
            int width = MeasureSpec.getSize(widthMeasureSpec);

            // The square takes the width left beside the hue bar, up to a maximum size.
            float square = Math.min(width - getPaddingLeft() - getPaddingRight() - mHueBarWidth - mSpacing,
                    MAX_SQUARE_SIZE_DP * mDensity);
            // A view narrower than the hue bar plus spacing gets a zero square rather than a
            // negative height.
            square = Math.max(square, 0);

            int height = (int) (square + (mAlphaSliderVisible ? mSpacing + mAlphaBarHeight : 0))
                    + getPaddingTop() + getPaddingBottom();

            // resolveSize lets the parent's height constraint override the computed height.
            setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);

            updateRects();
        }

        /**
         * Recomputes where the parts sit from the actual size. The square is also limited by the
         * height left above the alpha bar, and the alpha bar spans the square plus the hue bar.
         */
        private void updateRects() {
            float left = getPaddingLeft();
            float top = getPaddingTop();
            float right = getWidth() - getPaddingRight();
            float bottom = getHeight() - getPaddingBottom();

            float alphaSpace = mAlphaSliderVisible ? mSpacing + mAlphaBarHeight : 0;
            float square = Math.max(Math.min(right - left - mHueBarWidth - mSpacing, bottom - top - alphaSpace), 0);

            mSatValRect.set(left, top, left + square, top + square);
            mHueRect.set(mSatValRect.right + mSpacing, top, mSatValRect.right + mSpacing + mHueBarWidth, top + square);
            mAlphaRect.set(left, mSatValRect.bottom + mSpacing, mHueRect.right, mSatValRect.bottom + mSpacing + mAlphaBarHeight);

            // The hue runs from 360 at the top to 0 at the bottom.
            int[] hueColors = new int[7];
            // Seven stops at hues 360, 300, …, 0, so red appears at both ends of the bar.
            for (int i = 0; i < hueColors.length; i++) {
                hueColors[i] = Color.HSVToColor(new float[] {360.0f - i * 60.0f, 1.0f, 1.0f});
            }
            mHuePaint.setShader(new LinearGradient(mHueRect.left, mHueRect.top, mHueRect.left, mHueRect.bottom,
                    hueColors, null, Shader.TileMode.CLAMP));

            // The checkerboard is placed under the alpha bar every time the size changes.
            mAlphaPattern.setBounds((int) mAlphaRect.left, (int) mAlphaRect.top, (int) mAlphaRect.right, (int) mAlphaRect.bottom);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Nothing is drawn until a size has been laid out.
            if (mSatValRect.width() <= 0) {
                return;
            }

            // Saturation and value square for the current hue.
            int hueColor = Color.HSVToColor(new float[] {mHsv[0], 1.0f, 1.0f});
            // Value runs from white at the top to black at the bottom, and saturation from white
            // to the pure hue going right. Multiplying them puts the pure hue at the top-right
            // corner and black along the bottom.
            Shader valShader = new LinearGradient(mSatValRect.left, mSatValRect.top, mSatValRect.left, mSatValRect.bottom,
                    Color.WHITE, Color.BLACK, Shader.TileMode.CLAMP);
            Shader satShader = new LinearGradient(mSatValRect.left, mSatValRect.top, mSatValRect.right, mSatValRect.top,
                    Color.WHITE, hueColor, Shader.TileMode.CLAMP);
            mSatValPaint.setShader(new ComposeShader(valShader, satShader, PorterDuff.Mode.MULTIPLY));
            canvas.drawRect(mSatValRect, mSatValPaint);
            canvas.drawRect(mSatValRect, mBorderPaint);

            // Example: saturation 1 and value 1 put the tracker at the top-right corner.
            float x = mSatValRect.left + mHsv[1] * mSatValRect.width();
            float y = mSatValRect.top + (1.0f - mHsv[2]) * mSatValRect.height();
            // The tracker turns black over the light, pale top-left area of the square so it stays
            // visible.
            mTrackerPaint.setColor(mHsv[2] > 0.5f && mHsv[1] < 0.5f ? Color.BLACK : Color.WHITE);
            canvas.drawCircle(x, y, mTrackerRadius, mTrackerPaint);

            // Hue bar.
            canvas.drawRect(mHueRect, mHuePaint);
            canvas.drawRect(mHueRect, mBorderPaint);

            // Example: hue 180 puts the marker in the middle of the bar, and hue 0 at its bottom.
            float hueY = mHueRect.top + (1.0f - mHsv[0] / 360.0f) * mHueRect.height();
            mTrackerPaint.setColor(Color.WHITE);
            canvas.drawRect(mHueRect.left - mDensity, hueY - 2 * mDensity, mHueRect.right + mDensity, hueY + 2 * mDensity, mTrackerPaint);

            // Alpha bar: from transparent on the left to the opaque colour on the right.
            if (mAlphaSliderVisible) {
                mAlphaPattern.draw(canvas);

                int opaque = Color.HSVToColor(mHsv);
                mAlphaPaint.setShader(new LinearGradient(mAlphaRect.left, mAlphaRect.top, mAlphaRect.right, mAlphaRect.top,
                        opaque & 0x00FFFFFF, opaque, Shader.TileMode.CLAMP));
                canvas.drawRect(mAlphaRect, mAlphaPaint);
                canvas.drawRect(mAlphaRect, mBorderPaint);

                // Example: alpha 128 puts the marker just past the middle of the bar.
                float alphaX = mAlphaRect.left + mAlpha / 255.0f * mAlphaRect.width();
                canvas.drawRect(alphaX - 2 * mDensity, mAlphaRect.top - mDensity, alphaX + 2 * mDensity, mAlphaRect.bottom + mDensity, mTrackerPaint);
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float x = event.getX();
            float y = event.getY();

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // The area touched first keeps the gesture, even when the finger leaves it.
                    if (contains(mSatValRect, x, y)) {
                        mTouchArea = AREA_SAT_VAL;
                    }
                    else if (contains(mHueRect, x, y)) {
                        mTouchArea = AREA_HUE;
                    }
                    else if (mAlphaSliderVisible && contains(mAlphaRect, x, y)) {
                        mTouchArea = AREA_ALPHA;
                    }
                    else {
                        mTouchArea = AREA_NONE;
                        return false;
                    }
                    // Stops a scrolling parent from taking over the drag.
                    getParent().requestDisallowInterceptTouchEvent(true);
                    break;

                case MotionEvent.ACTION_MOVE:
                    // Moves fall through to the update below, using the area chosen on the down
                    // event.
                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // A release that did not start on a part of the picker is not handled.
                    if (mTouchArea == AREA_NONE) {
                        return false;
                    }
                    break;

                default:
                    return super.onTouchEvent(event);
            }

            if (mTouchArea == AREA_SAT_VAL) {
                // Positions outside the touched part are clamped, so dragging past an edge holds
                // that edge: half way across the square gives saturation 0.5.
                mHsv[1] = clamp((x - mSatValRect.left) / mSatValRect.width());
                mHsv[2] = 1.0f - clamp((y - mSatValRect.top) / mSatValRect.height());
            }
            else if (mTouchArea == AREA_HUE) {
                // The y position is inverted, because the bar has hue 360 at the top.
                mHsv[0] = 360.0f * (1.0f - clamp((y - mHueRect.top) / mHueRect.height()));
            }
            else if (mTouchArea == AREA_ALPHA) {
                mAlpha = Math.round(255 * clamp((x - mAlphaRect.left) / mAlphaRect.width()));
            }

            // The area is reset only after the final position has been applied, so the release
            // point still counts.
            if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                mTouchArea = AREA_NONE;
            }

            invalidate();

            // The listener is called on every down, move and release event of a gesture, not only
            // at its end.
            if (mListener != null) {
                mListener.onColorChanged(getColor());
            }

            return true;
        }

        private static boolean contains(RectF rect, float x, float y) {
            return x >= rect.left && x <= rect.right && y >= rect.top && y <= rect.bottom;
        }

        private static float clamp(float value) {
            return Math.min(Math.max(value, 0.0f), 1.0f);
        }
    }
}
