/*
 * Builds the Android bitmaps drawn on the map for markers: tinted pins, direction chevrons,
 * distance badges and labels, boxed text signs, track start and end icons, waypoint icons and
 * multi-line waypoint name labels. Most drawn shapes are sized in dp through Util.dpToPx and
 * painted on a fresh ARGB_8888 canvas. Icons are resolved by trying a chain of sources in turn:
 * memory cache, icon file, ZIP entry, drawable resource, web link and the settings default, with
 * the built-in pin as the last resort. The caches live in AppState.getInstance().mCaching and are
 * shared by the methods here. Hue and icon caches hold PNG bytes that are decoded into a new
 * Bitmap on each hit, while the untinted pin and the black and white chevrons are held as Bitmap
 * instances and handed out as they are.
 */
package com.velsarel.android.app.gpxviewer.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.util.Patterns;

import com.velsarel.android.app.gpxviewer.MainApplication;
import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.model.Waypoint;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.AppState;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MapMarker extends MapMarkerBase {

    /**
     * Hue angles in degrees on the 0 to 360 colour wheel, passed to getDefaultMarkerBitmap to tint
     * the pin; methods taking a hue treat -1 or lower as no tint.
     */
    public static final float HUE_RED = 0.0f;
    public static final float HUE_ORANGE = 30.0f;
    public static final float HUE_YELLOW = 60.0f;
    public static final float HUE_GREEN = 120.0f;
    public static final float HUE_CYAN = 180.0f;
    @SuppressWarnings("unused")
    public static final float HUE_AZURE = 210.0f;
    public static final float HUE_BLUE = 240.0f;
    public static final float HUE_VIOLET = 270.0f;
    public static final float HUE_MAGENTA = 300.0f;
    public static final float HUE_ROSE = 330.0f;

    /**
     * Whole-string match for "color_marker(...)". Group 1 is either '#' with 6 to 8 hex digits,
     * e.g. "#ff8800", or a letters-only name, e.g. "Red"; the inner groups 2 and 3 are not read.
     */
    private static final String COLOR_MARKER = "^color_marker\\(((#[0-9abcdefABCDEF]{6,8})|([a-zA-Z]+))\\)$";
    /**
     * Whole-string match for "text_marker(...)" whose group 1 is one to three non-whitespace
     * characters, e.g. "text_marker(P1)" yields "P1"; longer or spaced text does not match.
     */
    private static final String TEXT_MARKER = "^text_marker\\((\\S{1,3})\\)$";

    private static final Pattern COLOR_MARKER_PATTERN =
            Pattern.compile(MapMarker.COLOR_MARKER);

    private static final Pattern TEXT_MARKER_PATTERN =
            Pattern.compile(MapMarker.TEXT_MARKER);

    /**
     * -1 fails the hue > -1 test in the overload, so this always takes the shared untinted
     * instance path.
     */
    public static Bitmap getDefaultMarkerBitmap() {
        return MapMarker.getDefaultMarkerBitmap(-1.0f);
    }

    public static Bitmap getDefaultMarkerBitmap(float hue) {
        Bitmap bitmap;
        // Only hues above -1 are tinted, so 0 (red) is a valid tint and -1 means none.
        if (hue > -1.0f) {
            //Take bitmap from cache if exists and create new otherwise.
            Integer hueRounded = Math.round(hue);
            // The cache key is the rounded hue, so 29.6 and 30.4 both map to 30 and share
            // whichever tinting was made first, although that image was tinted with the unrounded
            // hue.
            ByteArrayOutputStream cachedBitmap = AppState.getInstance().mCaching.mHueMarkerBitmaps.get(hueRounded);
            // A hit decodes the stored PNG into a new Bitmap, so each caller gets its own copy; a
            // miss recolours the packaged pin resource through Util.changeHue.
            bitmap = cachedBitmap != null
                    ? BitmapFactory.decodeStream(new ByteArrayInputStream(cachedBitmap.toByteArray()))
                    : Util.changeHue(BitmapFactory.decodeResource(
                    MainApplication.getAppContext().getResources(), R.drawable.map_marker_default), hue);

            //Add bitmap to cache if not already exists.
            if (cachedBitmap == null) {
                cachedBitmap = new ByteArrayOutputStream();
                // PNG is lossless, so cached pins decode back to the same pixels; the cost is one
                // compress now and one decode on every later hit.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, cachedBitmap);
                AppState.getInstance().mCaching.mHueMarkerBitmaps.put(hueRounded, cachedBitmap);
            }
        } else {
            // The untinted pin is cached as a Bitmap rather than bytes, so every caller receives
            // the same instance; it is decoded from the resource only on first use.
            if (AppState.getInstance().mCaching.mDefaultMarkerBitmap != null) {
                bitmap = AppState.getInstance().mCaching.mDefaultMarkerBitmap;
            } else {
                bitmap = BitmapFactory.decodeResource(MainApplication.getAppContext().getResources(),
                        R.drawable.map_marker_default);
                AppState.getInstance().mCaching.mDefaultMarkerBitmap = bitmap;
            }
        }

        return bitmap;
    }

    /**
     * Draws a right-pointing chevron in the given colour. Only Color.BLACK and Color.WHITE results
     * are cached and shared; any other colour is redrawn on every call.
     */
    public static Bitmap getDirectionMarkerBitmap(int color) {
        Bitmap bitmap = null;
        if (color == Color.BLACK) {
            bitmap = AppState.getInstance().mCaching.mBlackDirectionMarkerBitmap;
        } else if (color == Color.WHITE) {
            bitmap = AppState.getInstance().mCaching.mWhiteDirectionMarkerBitmap;
        }

        if (bitmap == null) {
            DisplayMetrics displayMetrics = MainApplication.getAppContext().getResources().getDisplayMetrics();

            int bitmapWidth = Util.dpToPx(displayMetrics, 8);
            int bitmapHeight = Util.dpToPx(displayMetrics, 8);
            float halfBitmapHeight = bitmapHeight / 2.0f;
            // The stroke is a fifth of the side, and each line end is inset by a full stroke width
            // so the round caps, which reach half a width past the end, stay inside the bitmap.
            float lineWidth = bitmapWidth / 5.0f;

            bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
            if (bitmap == null) {
                return null;
            }

            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint();
            paint.setAntiAlias(true);

            paint.setColor(Color.TRANSPARENT);
            canvas.drawRect(0, 0, bitmapWidth, bitmapHeight, paint);

            paint.setColor(color);
            paint.setStrokeWidth(lineWidth);
            paint.setStrokeCap(Paint.Cap.ROUND);

            // Two strokes run from near the top-left and bottom-left corners to the middle of the
            // right edge; a 16 px bitmap gives width 3.2 and lines (3.2,3.2) to (12.8,8) and
            // (3.2,12.8) to (12.8,8).
            canvas.drawLine(lineWidth, lineWidth, bitmapWidth - lineWidth, halfBitmapHeight, paint);
            canvas.drawLine(lineWidth, bitmapHeight - lineWidth, bitmapWidth - lineWidth, halfBitmapHeight, paint);

            if (color == Color.BLACK) {
                AppState.getInstance().mCaching.mBlackDirectionMarkerBitmap = bitmap;
            } else if (color == Color.WHITE) {
                AppState.getInstance().mCaching.mWhiteDirectionMarkerBitmap = bitmap;
            }
        }

        return bitmap;
    }

    /**
     * Round badge 30 dp wide: a black disc, a white disc inset to leave a black ring, and black
     * text centred on it; the result is not cached.
     */
    public static Bitmap getDistanceMarkerBitmap(String text) {
        DisplayMetrics displayMetrics = MainApplication.getAppContext().getResources().getDisplayMetrics();

        int bitmapWidth = Util.dpToPx(displayMetrics, 30);
        int bitmapHeight = Util.dpToPx(displayMetrics, 30);

        float halfBitmapWidth = bitmapWidth / 2.0f;
        float halfBitmapHeight = bitmapHeight / 2.0f;
        float circleThickness = bitmapWidth / 12.0f;
        float textSize = bitmapWidth / 3.0f;

        Bitmap bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
        if (bitmap == null) {
            return null;
        }

        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setAntiAlias(true);

        paint.setColor(Color.TRANSPARENT);
        canvas.drawRect(0, 0, bitmapWidth, bitmapHeight, paint);

        paint.setColor(Color.BLACK);
        canvas.drawCircle(halfBitmapWidth, halfBitmapHeight, halfBitmapWidth, paint);

        paint.setColor(Color.WHITE);
        // The inset is a twelfth of the width, so a 60 px badge has a 5 px ring and a white disc
        // of radius 25.
        canvas.drawCircle(halfBitmapWidth, halfBitmapWidth, halfBitmapWidth - circleThickness, paint);

        paint.setColor(Color.BLACK);
        paint.setTextAlign(Align.CENTER);
        paint.setTextSize(textSize);
        // The baseline sits a third of the text size below the centre to bring the glyphs to the
        // visual middle; a 60 px badge gives size 20 and baseline 30 + 6.7, about 36.7.
        canvas.drawText(text, halfBitmapWidth, halfBitmapHeight + textSize / 3.0f, paint);

        return bitmap;
    }

    /**
     * Outlined text with no background, 8 dp wide per character and 18 dp tall; empty text gives a
     * zero width, which Bitmap.createBitmap rejects by throwing.
     */
    public static Bitmap getDistanceTextMarkerBitmap(String text, int textColor, int outlineColor) {
        DisplayMetrics displayMetrics = MainApplication.getAppContext().getResources().getDisplayMetrics();

        int textSize = Util.dpToPx(displayMetrics, 10);
        int textOutline = Util.dpToPx(displayMetrics, 3);
        int bitmapWidth = Util.dpToPx(displayMetrics, text.length() * 8);
        int bitmapHeight = Util.dpToPx(displayMetrics, 18);

        float halfBitmapWidth = bitmapWidth / 2.0f;
        float halfBitmapHeight = bitmapHeight / 2.0f;

        Bitmap bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
        if (bitmap == null) {
            return null;
        }

        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setAlpha(0x00);
        paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        paint.setTextAlign(Align.CENTER);
        paint.setTextSize(textSize);

        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        // The stroke pass is drawn first and the fill on top covers its inner half, so the outline
        // colour shows only as a halo and the glyph bodies keep the text colour.
        paint.setStyle(Style.STROKE);
        paint.setStrokeWidth(textOutline);
        paint.setColor(outlineColor);
        // The baseline is the vertical centre plus the outline width, both in pixels.
        canvas.drawText(text, halfBitmapWidth, halfBitmapHeight + textOutline, paint);

        paint.setStyle(Style.FILL);
        paint.setColor(textColor);
        canvas.drawText(text, halfBitmapWidth, halfBitmapHeight + textOutline, paint);

        return bitmap;
    }

    /**
     * Square 35 dp sign: a bordered white box over the top four fifths and a downward pointer in
     * the bottom fifth, with short text centred in the box; the result is not cached.
     */
    public static Bitmap getTextMarkerBitmap(String text) {
        DisplayMetrics displayMetrics = MainApplication.getAppContext().getResources().getDisplayMetrics();

        int bitmapWidth = Util.dpToPx(displayMetrics, 35);
        int bitmapHeight = Util.dpToPx(displayMetrics, 35);

        float borderThickness = bitmapWidth / 20.0f;
        float triangleHeight = bitmapHeight / 5.0f;
        float halfBitmapWidth = bitmapWidth / 2.0f;
        // This is half the box height, not half the bitmap; a 70 px bitmap gives triangleHeight
        // 14, a 56 px box, half 28 and border 3.5.
        float halfBitmapHeight = (bitmapHeight - triangleHeight) / 2.0f;
        float textSize = bitmapWidth / 3.0f;

        Bitmap bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
        if (bitmap == null) {
            return null;
        }

        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setAntiAlias(true);

        paint.setColor(Color.TRANSPARENT);
        canvas.drawRect(0, 0, bitmapWidth, bitmapHeight, paint);

        paint.setColor(Color.BLACK);
        canvas.drawRect(0, 0, bitmapWidth, halfBitmapHeight * 2.0f, paint);

        paint.setColor(Color.WHITE);
        canvas.drawRect(borderThickness, borderThickness, bitmapWidth - borderThickness,
                halfBitmapHeight * 2.0f - borderThickness, paint);

        Path trianglePath = new Path();
        // The black pointer's base spans triangleHeight / 1.5 either side of the centre along the
        // box bottom and its tip is the bitmap's bottom centre; at 70 px the base runs from about
        // 25.7 to 44.3 and the tip is at (35,70).
        trianglePath.moveTo(halfBitmapWidth - triangleHeight / 1.5f, halfBitmapHeight * 2.0f);
        trianglePath.lineTo(halfBitmapWidth, bitmapHeight);
        trianglePath.lineTo(halfBitmapWidth + triangleHeight / 1.5f, halfBitmapHeight * 2.0f);
        trianglePath.lineTo(halfBitmapWidth - triangleHeight / 1.5f, halfBitmapHeight * 2.0f);

        paint.setColor(Color.BLACK);
        canvas.drawPath(trianglePath, paint);

        // reset lets the same Path draw a white inner triangle moved up 1.5 borders and in one
        // border per side; it overlaps the box's bottom border, opening the box into the pointer
        // and leaving a black V outline.
        trianglePath.reset();
        trianglePath.moveTo(halfBitmapWidth - triangleHeight / 1.5f + borderThickness,
                halfBitmapHeight * 2.0f - 1.5f * borderThickness);
        trianglePath.lineTo(halfBitmapWidth, bitmapHeight - 1.75f * borderThickness);
        trianglePath.lineTo(halfBitmapWidth + triangleHeight / 1.5f - borderThickness,
                halfBitmapHeight * 2.0f - 1.5f * borderThickness);
        trianglePath.lineTo(halfBitmapWidth - triangleHeight / 1.5f + borderThickness,
                halfBitmapHeight * 2.0f - 1.5f * borderThickness);

        paint.setColor(Color.WHITE);
        canvas.drawPath(trianglePath, paint);

        paint.setColor(Color.BLACK);
        paint.setTextAlign(Align.CENTER);
        paint.setTextSize(textSize);
        // Same baseline rule as the distance badge, measured from the box centre: at 70 px the
        // size is about 23.3 and the baseline about 28 + 7.8.
        canvas.drawText(text, halfBitmapWidth, halfBitmapHeight + textSize / 3.0f, paint);

        return bitmap;
    }

    /**
     * trackStart false selects mEndMarkerIcon and the orange fallback.
     */
    public static Bitmap getTrackEndMarkerBitmap(Activity activity, float hue) {
        return MapMarker.getTrackMarkerBitmap(activity, hue, false);
    }

    /**
     * Resolves the start or end icon from settings: memory cache, then icon file, then a drawable
     * of that name, then the default pin tinted by hue, or green for start and orange for end when
     * hue is -1 or lower.
     */
    public static Bitmap getTrackMarkerBitmap(Activity activity, float hue, boolean trackStart) {
        AppSettings appSettings = AppSettings.getInstance();

        String iconFilePath = trackStart ? appSettings.mStartMarkerIcon : appSettings.mEndMarkerIcon;

        Bitmap bitmap;

        //Take bitmap from cache if exists and create new otherwise.
        ByteArrayOutputStream cachedBitmap = AppState.getInstance().mCaching.mCachedBitmaps.get(iconFilePath);
        if (cachedBitmap != null) {
            bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(cachedBitmap.toByteArray()));
        } else if (!iconFilePath.equals("default")) {
            bitmap = FileSystem.decodeMarkerIconFile(activity, iconFilePath);

            //Add bitmap to cache if not already exists.
            if (bitmap != null) {
                cachedBitmap = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, cachedBitmap);
                AppState.getInstance().mCaching.mCachedBitmaps.put(iconFilePath, cachedBitmap);
            }
        } else {
            bitmap = null;
        }

        // "default" always reaches this block, even after a cache hit, so it is drawn from a
        // resource or the pin; bitmaps made here are not added to mCachedBitmaps.
        if (bitmap == null || iconFilePath.equals("default")) {
            // A value naming a drawable, which file decoding could not load, is rendered from that
            // resource.
            int drawableId = Util.getDrawableId(activity, iconFilePath);
            if (drawableId != 0) {
                bitmap = BitmapFactory.decodeResource(MainApplication.getAppContext().getResources(), drawableId);
            } else {
                if (hue > -1.0f) {
                    bitmap = MapMarker.getDefaultMarkerBitmap(hue);
                } else {
                    bitmap = MapMarker.getDefaultMarkerBitmap(trackStart ? MapMarker.HUE_GREEN : MapMarker.HUE_ORANGE);
                }
            }
        }

        return bitmap;
    }

    public static Bitmap getTrackStartMarkerBitmap(Activity activity, float hue) {
        return MapMarker.getTrackMarkerBitmap(activity, hue, true);
    }

    // Important! This method has to be called from the background thread.
    public static Bitmap getWaypointMarkerBitmap(Activity activity, Waypoint waypoint) {
        // Resolution runs in four stages: choose iconFilePath (custom icon, colour or text marker,
        // a file beside or inside the tracks file, or the symbol mapping), try the memory cache
        // and decoding, close any ZIP stream, then fall back to a drawable, a web link or the
        // settings default. File decoding and the link branch's Network.saveImageToFile call run
        // synchronously on the calling thread.
        Bitmap bitmap = null;
        // Marks that the icon names a drawable; such names skip file decoding in stage two and are
        // loaded in the fallback stage.
        boolean isResource = false;

        String iconFilePath = null;
        // Non-null only when the icon was found as an entry inside a zipped tracks file.
        InputStream markerIconInputStream = null;

        if (waypoint != null) {
            if (waypoint.mCustomIcon) {
                iconFilePath = waypoint.mIcon;
                isResource = Util.getDrawableId(activity, iconFilePath) != 0;

                //Check if icon file exists, is text marker, or color marker. Find icon
                //in same directory as TracksFile directory otherwise.
                if (iconFilePath == null || (!new File(iconFilePath).exists() && !isResource)) {
                    //Check if icon file path is color or text marker.
                    if (iconFilePath != null) {
                        // Marker syntax is checked only when the value is neither an existing file
                        // nor a drawable name, so an existing file named like "text_marker(A)"
                        // loads as a file.
                        Matcher colorMarkerMatcher = MapMarker.COLOR_MARKER_PATTERN.matcher(iconFilePath);
                        Matcher textMarkerMatcher = MapMarker.TEXT_MARKER_PATTERN.matcher(iconFilePath);

                        if (colorMarkerMatcher.find()) {
                            // The captured colour is lowercased, so "color_marker(Blue)" is looked
                            // up as "blue" in DEFAULT_COLOR_NAMES; anything not in that map is
                            // parsed as hex.
                            String colorAsText = colorMarkerMatcher.group(1);
                            if (colorAsText != null) {
                                colorAsText = colorAsText.toLowerCase(AppSettings.LOCALE);
                                int colorAsInt;

                                if (AppSettings.DEFAULT_COLOR_NAMES.containsKey(colorAsText)) {
                                    colorAsInt = AppSettings.DEFAULT_COLOR_NAMES.get(colorAsText);
                                } else {
                                    //Parse color from hex string.
                                    colorAsInt = Util.argb2color(colorAsText);
                                }

                                //Create color marker bitmap.
                                float hue = Util.argb2hsvArray(Util.color2argb(colorAsInt))[0];
                                // Only the hue survives, so saturation and brightness are dropped
                                // and dark and light greens give the same pin. This pin is cached
                                // by rounded hue inside getDefaultMarkerBitmap, and with bitmap
                                // set the later stages are skipped.
                                bitmap = MapMarker.getDefaultMarkerBitmap(hue);
                            }
                        } else if (textMarkerMatcher.find()) {
                            // e.g. "text_marker(42)" draws "42" in the sign marker; text markers
                            // are not cached.
                            String text = textMarkerMatcher.group(1);
                            if (text != null) {
                                //Create text marker bitmap.
                                bitmap = MapMarker.getTextMarkerBitmap(text);
                            }
                        }
                    }

                    //Check if icon file path exists in same directory as TracksFile directory.
                    if (bitmap == null && iconFilePath != null) {
                        // An unresolved relative icon is looked for next to, or inside, the
                        // waypoint's tracks file.
                        File file = new File(waypoint.getTracksFile().mFilePath);

                        //Get marker icon input stream from TracksFile stored as ZIP.
                        if (FileSystem.isTracksFileZipped(file.getAbsolutePath())) {
                            // The raw icon value is used as the entry name inside the archive.
                            markerIconInputStream = FileSystem.getInputStreamForPathInZipFile(file.getAbsolutePath(),
                                    iconFilePath);
                        }

                        // When there is no zip entry, waypoint.mIcon is resolved against the
                        // tracks file's folder. A null mIcon does not reach this line.
                        if (markerIconInputStream == null) {
                            iconFilePath = new File(file.getParentFile().getAbsolutePath(), waypoint.mIcon)
                                    .getAbsolutePath();
                        } else {
                            // In the ZIP case the joined archive path and entry name serve only as
                            // the cache key; the bitmap is decoded from the stream.
                            iconFilePath = new File(file.getAbsolutePath(), iconFilePath).getAbsolutePath();
                        }
                    }
                }
            } else {
                //Get waypoint icon filename from AppSettings either by symbol or default one.
                iconFilePath = AppSettings.getInstance().mWaypointSymbolIcons.get(
                        !waypoint.mSymbol.equals("") ? waypoint.mSymbol : "default");
                // An unknown symbol has no mapping and falls back to the "default" entry, as an
                // empty symbol already does through the key chosen above.
                if (iconFilePath == null) {
                    iconFilePath = AppSettings.getInstance().mWaypointSymbolIcons.get("default");
                }
            }
        }

        // Stage two; skipped when a colour or text marker was already drawn.
        if (bitmap == null && iconFilePath != null) {
            //Take bitmap from cache if exists and create new otherwise.
            ByteArrayOutputStream cachedBitmap = AppState.getInstance().mCaching.mCachedBitmaps.get(iconFilePath);
            if (cachedBitmap != null) {
                bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(cachedBitmap.toByteArray()));
            } else {
                // "default" is a reserved name for the built-in pin, not a file.
                if (!iconFilePath.equals("default")) {
                    if (markerIconInputStream != null) {
                        bitmap = FileSystem.decodeMarkerIconFile(activity, markerIconInputStream);
                    } else {
                        // A drawable name is not a file, so loading it is left to the resource
                        // fallback below.
                        if (!isResource) {
                            bitmap = FileSystem.decodeMarkerIconFile(activity, iconFilePath);
                        }
                    }

                    //Scale bitmap up if dimension is small.
                    if (bitmap != null) {
                        // Both sides must be at most 32 px: 24x24 becomes 48x48, while 32x40 stays
                        // as it is.
                        if (bitmap.getWidth() <= 32 && bitmap.getHeight() <= 32) {
                            bitmap = MapMarker.scaleBitmapByFactor2(bitmap);
                        }
                    }
                } else {
                    bitmap = MapMarker.getDefaultMarkerBitmap();
                }

                //Add bitmap to cache if not already exists.
                if (bitmap != null) {
                    cachedBitmap = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, cachedBitmap);
                    // Keyed by the resolved path or archive key, so the same icon on other
                    // waypoints hits the cache.
                    AppState.getInstance().mCaching.mCachedBitmaps.put(iconFilePath, cachedBitmap);
                }
            }
        }

        // Closed once stage two is done; a failing close is ignored because decoding has already
        // finished.
        if (markerIconInputStream != null) {
            try {
                markerIconInputStream.close();
            } catch (IOException ignored) {
            }
        }

        // Stage four, reached when nothing was decoded, e.g. a missing file, a drawable name, a
        // web link or undecodable data.
        if (bitmap == null) {
            int drawableId = Util.getDrawableId(activity, iconFilePath);
            if (drawableId != 0) {
                bitmap = BitmapFactory.decodeResource(MainApplication.getAppContext().getResources(), drawableId);

                //Add bitmap to cache.
                ByteArrayOutputStream cachedBitmap = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, cachedBitmap);
                // Cached under the drawable name, so the next lookup for it hits stage two's
                // cache.
                AppState.getInstance().mCaching.mCachedBitmaps.put(iconFilePath, cachedBitmap);
            } else if (waypoint != null && waypoint.mIcon != null && Patterns.WEB_URL.matcher(waypoint.mIcon).matches()) {
                //Take bitmap from cache if exists and get from disk cache otherwise.
                String iconFilePathDisk = DiskCache.getImageCachePathForLink(activity, waypoint.mIcon, true);
                // Link icons are cached under their disk path, not the URL; an existing file on
                // disk is used before any download is tried.
                if (iconFilePathDisk != null) {
                    ByteArrayOutputStream cachedBitmap = AppState.getInstance().mCaching.mCachedBitmaps.get(iconFilePathDisk);
                    if (cachedBitmap != null) {
                        bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(cachedBitmap.toByteArray()));
                    } else if (new File(iconFilePathDisk).exists() ||
                            Network.saveImageToFile(waypoint.mIcon, iconFilePathDisk)) {
                        bitmap = FileSystem.decodeMarkerIconFile(activity, iconFilePathDisk);

                        if (bitmap != null) {
                            //Scale bitmap up if dimension is small.
                            if (bitmap.getWidth() <= 32 && bitmap.getHeight() <= 32) {
                                bitmap = MapMarker.scaleBitmapByFactor2(bitmap);
                            }

                            //Add bitmap to cache.
                            cachedBitmap = new ByteArrayOutputStream();
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, cachedBitmap);
                            AppState.getInstance().mCaching.mCachedBitmaps.put(iconFilePathDisk, cachedBitmap);
                        }
                    }
                }

                if (bitmap == null) {
                    // Any failure along the link path yields the untinted pin.
                    bitmap = MapMarker.getDefaultMarkerBitmap();
                }
            } else {
                //Get default waypoint icon file path.
                iconFilePath = AppSettings.getInstance().mWaypointSymbolIcons.get("default");
                // Last resort is the settings default icon: "default" means the built-in pin, any
                // other value is a cached or decoded file, and the pin is used if decoding fails.
                if (iconFilePath.equals("default")) {
                    bitmap = MapMarker.getDefaultMarkerBitmap();
                } else {
                    //Take bitmap from cache if exists and create new otherwise.
                    ByteArrayOutputStream cachedBitmap = AppState.getInstance().mCaching.mCachedBitmaps.get(iconFilePath);
                    if (cachedBitmap != null) {
                        bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(cachedBitmap.toByteArray()));
                    } else {
                        bitmap = FileSystem.decodeMarkerIconFile(activity, iconFilePath);

                        if (bitmap != null) {
                            //Scale bitmap up if dimension is small.
                            if (bitmap.getWidth() <= 32 && bitmap.getHeight() <= 32) {
                                bitmap = MapMarker.scaleBitmapByFactor2(bitmap);
                            }

                            //Add bitmap to cache.
                            cachedBitmap = new ByteArrayOutputStream();
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, cachedBitmap);
                            AppState.getInstance().mCaching.mCachedBitmaps.put(iconFilePath, cachedBitmap);
                        } else {
                            bitmap = MapMarker.getDefaultMarkerBitmap();
                        }
                    }
                }
            }
        }

        return bitmap;
    }

    /**
     * Renders a waypoint name as up to three centred lines of bold black text with a white
     * outline; empty text gives no lines and returns null.
     */
    public static Bitmap getWaypointNameBitmap(String text) {
        List<String> lines = new ArrayList<String>();
        int linesMaxChars = 0;

        //Split text into lines of max. 20 characters, preferably at spaces.
        int startIndex = 0;
        // Each pass takes a window of up to 20 characters from startIndex and cuts after its last
        // space, or hard at 20 if it has none. Even short text is cut at its last space: "Old
        // Mill" gives "Old" then "Mill".
        while (startIndex < text.length()) {
            int endIndex = Math.min(startIndex + 20, text.length());

            int splitCharIndex = -1;
            for (int i = endIndex - 1; i >= startIndex; i--) {
                if (text.charAt(i) == ' ') {
                    splitCharIndex = i;
                    break;
                }
            }

            if (splitCharIndex != -1) {
                // The space is consumed and each line trimmed, so linesMaxChars counts trimmed
                // lengths.
                String line = text.substring(startIndex, splitCharIndex + 1).trim();
                lines.add(line);

                if (line.length() > linesMaxChars) {
                    linesMaxChars = line.length();
                }

                startIndex = splitCharIndex + 1;
            } else {
                // With no space a 25-character word gives a 20-character line and then a
                // 5-character line.
                String line = text.substring(startIndex, endIndex).trim();
                lines.add(line);

                if (line.length() > linesMaxChars) {
                    linesMaxChars = line.length();
                }

                startIndex = endIndex;
            }
        }

        //Reduce number of lines to max. three for too long texts.
        if (lines.size() > 0) {
            if (lines.size() > 3) {
                // Only three lines are drawn. With more, an ellipsis is added to the third line,
                // and the bitmap height counts only the three drawn lines.
                lines.set(2, lines.get(2) + "\u2026");
            }

            DisplayMetrics displayMetrics = MainApplication.getAppContext().getResources().getDisplayMetrics();

            int textSize = Util.dpToPx(displayMetrics, 11);
            int textOutline = Util.dpToPx(displayMetrics, 2);
            // The line height is a fixed 33, derived from the 11 dp text size (27 plus 6), and it
            // is then converted to pixels as dp in the height below. The baselines are converted
            // the same way.
            int lineHeight = (int) (11 * 2.5) + 6;
            // Allows 9 dp per character of the longest line, e.g. 12 characters give 108 dp.
            int bitmapWidth = Util.dpToPx(displayMetrics, linesMaxChars * 9);
            // Two lines give 66 dp of height.
            int bitmapHeight = Util.dpToPx(displayMetrics, Math.min(lines.size(), 3) * lineHeight);

            float halfBitmapWidth = bitmapWidth / 2.0f;

            Bitmap bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
            if (bitmap == null) {
                return null;
            }

            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setAlpha(0x00);
            paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
            paint.setTextAlign(Align.CENTER);
            paint.setTextSize(textSize);

            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

            // Each line gets a white stroke and then a black fill for a white halo; line i's
            // baseline is (i + 1) * lineHeight dp plus the outline in px, so two lines sit at 33
            // dp and 66 dp.
            for (int i = 0; i < lines.size() && i < 3; i++) {
                paint.setStyle(Style.STROKE);
                paint.setStrokeWidth(textOutline);
                paint.setColor(Color.WHITE);
                canvas.drawText(lines.get(i), halfBitmapWidth, Util.dpToPx(displayMetrics, (i + 1) * lineHeight) + textOutline, paint);

                paint.setStyle(Style.FILL);
                paint.setColor(Color.BLACK);
                canvas.drawText(lines.get(i), halfBitmapWidth, Util.dpToPx(displayMetrics, (i + 1) * lineHeight) + textOutline, paint);
            }

            return bitmap;
        }

        return null;
    }

    /**
     * Doubles both sides with filtering for smoother edges and returns a new bitmap, leaving the
     * argument unchanged.
     */
    private static Bitmap scaleBitmapByFactor2(Bitmap bitmap) {
        return Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * 2, bitmap.getHeight() * 2, true);
    }
}
