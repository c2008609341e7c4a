package com.velsarel.android.app.gpxviewer.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;

import com.google.android.gms.maps.model.LatLng;
import com.velsarel.android.app.gpxviewer.enumeration.OrientationLock;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;

import java.util.Locale;

/**
 * Small helpers: geometry on LatLng positions, colours (ARGB ints and "#AARRGGBB" strings),
 * display metrics, bitmaps and common activity actions.
 */
public final class Util
{
    /**
     * Mean earth radius in metres, for the spherical formulas below.
     */
    private static final double EARTH_RADIUS = 6371009.0;

    /**
     * Size in pixels of a 256 px map tile world at zoom 0, as map zoom levels count it.
     */
    private static final double WORLD_SIZE = 256.0;

    private Util()
    {
    }

    // === GEOMETRY ===

    /**
     * Distance in metres between two positions on the WGS84 ellipsoid.
     */
    public static float distance(LatLng from, LatLng to)
    {
        float[] results = new float[1];
        Location.distanceBetween(from.latitude, from.longitude, to.latitude, to.longitude, results);

        return results[0];
    }

    /**
     * Initial bearing from one position to the other in degrees clockwise from north (0 north, 90
     * east, -90 west).
     */
    public static float heading(LatLng from, LatLng to)
    {
        double fromLat = Math.toRadians(from.latitude);
        double toLat = Math.toRadians(to.latitude);
        double dLng = Math.toRadians(to.longitude - from.longitude);

        double y = Math.sin(dLng) * Math.cos(toLat);
        double x = Math.cos(fromLat) * Math.sin(toLat) - Math.sin(fromLat) * Math.cos(toLat) * Math.cos(dLng);

        return (float) Math.toDegrees(Math.atan2(y, x));
    }

    /**
     * Whether the position lies in the box given by its south-west and north-east corners.
     */
    public static boolean isInside(LatLng position, LatLng southwest, LatLng northeast)
    {
        return position.latitude >= southwest.latitude && position.latitude <= northeast.latitude
                && position.longitude >= southwest.longitude && position.longitude <= northeast.longitude;
    }

    /**
     * Foot of the perpendicular from the position to the segment from start to end, or null when
     * it falls outside the segment. The segment is short enough to be taken as flat, with the
     * longitude scaled by the cosine of the latitude.
     */
    public static LatLng pointOnLine(LatLng start, LatLng end, LatLng position)
    {
        double scale = Math.cos(Math.toRadians((start.latitude + end.latitude) / 2));
        double dx = (end.longitude - start.longitude) * scale;
        double dy = end.latitude - start.latitude;
        double px = (position.longitude - start.longitude) * scale;
        double py = position.latitude - start.latitude;

        double lengthSquared = dx * dx + dy * dy;

        if (lengthSquared == 0)
            return null;

        double t = (px * dx + py * dy) / lengthSquared;

        if (t < 0 || t > 1)
            return null;

        return new LatLng(start.latitude + t * (end.latitude - start.latitude),
                start.longitude + t * (end.longitude - start.longitude));
    }

    /**
     * Position reached from the given one when moving the given distance downwards on a map turned
     * by mapBearing degrees (0 has north up, so down is south).
     */
    public static LatLng getLatLngMovedDown(LatLng latLng, int mapBearing, float meters)
    {
        double bearing = Math.toRadians(mapBearing + 180);
        double angularDistance = meters / EARTH_RADIUS;
        double lat = Math.toRadians(latLng.latitude);
        double lng = Math.toRadians(latLng.longitude);

        double newLat = Math.asin(Math.sin(lat) * Math.cos(angularDistance)
                + Math.cos(lat) * Math.sin(angularDistance) * Math.cos(bearing));
        double newLng = lng + Math.atan2(Math.sin(bearing) * Math.sin(angularDistance) * Math.cos(lat),
                Math.cos(angularDistance) - Math.sin(lat) * Math.sin(newLat));

        return new LatLng(Math.toDegrees(newLat), Math.toDegrees(newLng));
    }

    /**
     * Zoom level at which the bounds just fit into a view of the given size in pixels (web
     * mercator, 256 px tiles), at most 21.
     */
    public static float getBoundsZoomLevel(LatLng northeast, LatLng southwest, int width, int height)
    {
        double latFraction = (latRad(northeast.latitude) - latRad(southwest.latitude)) / Math.PI;
        double lngDiff = northeast.longitude - southwest.longitude;
        double lngFraction = ((lngDiff < 0) ? (lngDiff + 360) : lngDiff) / 360;

        double latZoom = zoom(height, latFraction);
        double lngZoom = zoom(width, lngFraction);

        return (float) Math.min(Math.min(latZoom, lngZoom), 21);
    }

    private static double latRad(double lat)
    {
        double sin = Math.sin(Math.toRadians(lat));
        double radX2 = Math.log((1 + sin) / (1 - sin)) / 2;

        return Math.max(Math.min(radX2, Math.PI), -Math.PI) / 2;
    }

    private static double zoom(int sizePx, double fraction)
    {
        if (fraction <= 0)
            return 21;

        return Math.log(sizePx / WORLD_SIZE / fraction) / Math.log(2);
    }

    /**
     * Metres shown by one density-independent pixel of a web mercator map at the latitude and
     * zoom.
     */
    public static float getMetersPerDp(Context context, double latitude, float zoom)
    {
        return (float) (2 * Math.PI * EARTH_RADIUS * Math.cos(Math.toRadians(latitude)) / (WORLD_SIZE * Math.pow(2, zoom)));
    }

    /**
     * Whether a location holds a usable position, i.e. is not null and not 0,0.
     */
    public static boolean isLocationValid(Location location)
    {
        return location != null && (location.getLatitude() != 0.0 || location.getLongitude() != 0.0);
    }

    /**
     * Converts a latitude or longitude to the EXIF rational form "deg/1,min/1,sec*1000/1000",
     * without its sign (the sign goes into the reference tag).
     */
    public static String convertLatOrLngToExif(double value)
    {
        value = Math.abs(value);

        int degrees = (int) value;
        value = (value - degrees) * 60;
        int minutes = (int) value;
        value = (value - minutes) * 60;
        int secondsThousandths = (int) Math.round(value * 1000);

        return degrees + "/1," + minutes + "/1," + secondsThousandths + "/1000";
    }

    // === NUMBERS ===

    public static float clamp(float min, float max, float value)
    {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Rounds the value down to a "flat" number of the 1, 2, 5 series: 347 gives 200, 0.7 gives
     * 0.5.
     */
    public static float getFlatNumber(float value)
    {
        if (value <= 0)
            return 0;

        double power = Math.pow(10, Math.floor(Math.log10(value)));
        double mantissa = value / power;
        double flat;

        if (mantissa >= 5)
            flat = 5;
        else if (mantissa >= 2)
            flat = 2;
        else
            flat = 1;

        return (float) (flat * power);
    }

    /**
     * String.format pattern for the value: without decimals for a whole number, otherwise with the
     * given number of decimals ("%.0f" for 2.0, "%.1f" for 2.5).
     */
    public static String getFormatStringForDecimalFloat(float value, int decimals)
    {
        double factor = Math.pow(10, decimals);

        if (Math.round(value * factor) % Math.round(factor) == 0)
            return "%.0f";

        return "%." + decimals + "f";
    }

    /**
     * Gaussian weights for a window of count samples centred on index count / 2.
     */
    public static float[] computeGauss1D(int count, float sigma)
    {
        float[] weights = new float[count];
        int center = count / 2;

        for (int i = 0; i < count; i++)
        {
            float x = i - center;
            weights[i] = (float) Math.exp(-(x * x) / (2 * sigma * sigma));
        }

        return weights;
    }

    // === COLOURS ===

    /**
     * "#AARRGGBB" for the colour.
     */
    public static String color2argb(int color)
    {
        return String.format(Locale.ROOT, "#%08X", color);
    }

    /**
     * "#RRGGBB" for the colour, e.g. for CSS.
     */
    public static String color2rgb(int color)
    {
        return String.format(Locale.ROOT, "#%06X", color & 0xFFFFFF);
    }

    /**
     * Colour of a "#RRGGBB" or "#AARRGGBB" string.
     */
    public static int argb2color(String argb)
    {
        return Color.parseColor(argb);
    }

    /**
     * Hue, saturation and value of a "#RRGGBB" or "#AARRGGBB" string.
     */
    public static float[] argb2hsvArray(String argb)
    {
        float[] hsv = new float[3];
        Color.colorToHSV(argb2color(argb), hsv);

        return hsv;
    }

    /**
     * Relative brightness of the colour, from 0 (black) to 1 (white).
     */
    public static float color2luminance(int color)
    {
        return (0.299f * Color.red(color) + 0.587f * Color.green(color) + 0.114f * Color.blue(color)) / 255f;
    }

    /**
     * The colour mixed half with white, keeping its alpha.
     */
    public static int color2lighterColor(int color)
    {
        return Color.argb(Color.alpha(color),
                (Color.red(color) + 255) / 2,
                (Color.green(color) + 255) / 2,
                (Color.blue(color) + 255) / 2);
    }

    /**
     * The colour without its alpha byte.
     */
    public static int removeAlpha(int color)
    {
        return color & 0x00FFFFFF;
    }

    /**
     * Tints the drawable with the colour.
     */
    public static void setColorFilter(Drawable drawable, int color)
    {
        if (drawable != null)
            drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    // === BITMAPS ===

    /**
     * Copy of the bitmap with every pixel turned to the hue (0 to 360), keeping saturation, value
     * and alpha.
     */
    public static Bitmap changeHue(Bitmap bitmap, float hue)
    {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        float[] hsv = new float[3];

        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        for (int i = 0; i < pixels.length; i++)
        {
            Color.colorToHSV(pixels[i], hsv);
            hsv[0] = hue;
            pixels[i] = Color.HSVToColor(Color.alpha(pixels[i]), hsv);
        }

        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, width, 0, 0, width, height);

        return result;
    }

    /**
     * Square colour swatch of 32 dp.
     */
    public static Bitmap createColorBitmap(int color, float density)
    {
        int size = Math.max(1, Math.round(32 * density));
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);

        return bitmap;
    }

    /**
     * Colour of the line drawn in a track preview bitmap (its first opaque pixel) without alpha,
     * or 0 when nothing is drawn.
     */
    public static int getColorFromPreviewBitmap(Bitmap bitmap)
    {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];

        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        for (int pixel : pixels)
        {
            if (Color.alpha(pixel) == 255)
                return removeAlpha(pixel);
        }

        return 0;
    }

    public static Bitmap drawableToBitmap(Drawable drawable)
    {
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null)
            return ((BitmapDrawable) drawable).getBitmap();

        int width = Math.max(1, drawable.getIntrinsicWidth());
        int height = Math.max(1, drawable.getIntrinsicHeight());

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);

        return bitmap;
    }

    /**
     * The view as it is drawn now, in a bitmap of its size, on the theme's background as on screen.
     */
    public static Bitmap drawViewToBitmap(View view)
    {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        TypedValue background = new TypedValue();
        view.getContext().getTheme().resolveAttribute(android.R.attr.colorBackground, background, true);
        canvas.drawColor(background.data);
        view.draw(canvas);

        return bitmap;
    }

    // === DISPLAY ===

    public static DisplayMetrics getDisplayMetrics(Activity activity)
    {
        return activity.getResources().getDisplayMetrics();
    }

    public static Point getDisplaySize(Activity activity)
    {
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(size);

        return size;
    }

    public static int dpToPx(DisplayMetrics displayMetrics, int dp)
    {
        return dpToPx(displayMetrics, dp, true);
    }

    /**
     * Pixels for the density-independent pixels, rounded to the nearest pixel or, with round
     * false, cut to a whole pixel.
     */
    public static int dpToPx(DisplayMetrics displayMetrics, int dp, boolean round)
    {
        float px = dp * displayMetrics.density;

        return round ? Math.round(px) : (int) px;
    }

    public static int pxToDp(DisplayMetrics displayMetrics, int px)
    {
        return pxToDp(displayMetrics, px, true);
    }

    /**
     * Density-independent pixels for the pixels, rounded or, with round false, cut.
     */
    public static int pxToDp(DisplayMetrics displayMetrics, int px, boolean round)
    {
        float dp = px / displayMetrics.density;

        return round ? Math.round(dp) : (int) dp;
    }

    /**
     * Id of the drawable resource with the name, or 0 when there is none.
     */
    @SuppressLint("DiscouragedApi")
    public static int getDrawableId(Context context, String name)
    {
        if (name == null || name.equals(""))
            return 0;

        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    // === SYSTEM AND ACTIVITIES ===

    public static int getVersionCode(Context context)
    {
        PackageInfo packageInfo = getPackageInfo(context);

        return packageInfo != null ? packageInfo.versionCode : 0;
    }

    public static String getVersionName(Context context)
    {
        PackageInfo packageInfo = getPackageInfo(context);

        return packageInfo != null && packageInfo.versionName != null ? packageInfo.versionName : "";
    }

    private static PackageInfo getPackageInfo(Context context)
    {
        try
        {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return null;
        }
    }

    /**
     * Manufacturer and model of the device, e.g. "Google Pixel 7"; the model alone when it
     * already starts with the manufacturer.
     */
    public static String getDeviceName()
    {
        String manufacturer = Build.MANUFACTURER != null ? Build.MANUFACTURER : "";
        String model = Build.MODEL != null ? Build.MODEL : "";

        String name = model.toLowerCase(Locale.ROOT).startsWith(manufacturer.toLowerCase(Locale.ROOT)) ? model : manufacturer + " " + model;

        return Text.capitalizeFirstLetter(name.trim());
    }

    public static boolean isVolumeMuted(Context context)
    {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        return audioManager != null && audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0;
    }

    /**
     * Opens the address in a web browser (or the app that handles its scheme). Nothing happens
     * when no app can open it.
     */
    public static void openInternetBrowser(Activity activity, String url, int intentFlags)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(intentFlags);

        startActivity(activity, intent);
    }

    /**
     * Opens an e-mail application for a "mailto:" address or a plain e-mail address, a web browser
     * for anything else.
     */
    public static void openInternetOrEmailApplication(Activity activity, String url)
    {
        if (url.startsWith("mailto:") || (!url.contains("://") && url.contains("@")))
        {
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url.startsWith("mailto:") ? url : "mailto:" + url));
            startActivity(activity, intent);
        }
        else
            openInternetBrowser(activity, url, 0);
    }

    /**
     * Opens the app's page in the Play Store app, or on the Play Store web site without it.
     */
    public static void openPlayStore(Activity activity, String packageName, int intentFlags)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        intent.addFlags(intentFlags);

        try
        {
            activity.startActivity(intent);
        }
        catch (ActivityNotFoundException e)
        {
            openInternetBrowser(activity, "https://play.google.com/store/apps/details?id=" + packageName, intentFlags);
        }
    }

    private static void startActivity(Activity activity, Intent intent)
    {
        try
        {
            activity.startActivity(intent);
        }
        catch (ActivityNotFoundException ignored)
        {
        }
    }

    /**
     * Applies the window settings: fullscreen, keep screen on, show over the lock screen and the
     * orientation lock. Called from each activity's onResume and after a change of the settings.
     */
    public static void setWindowMode(Activity activity)
    {
        AppSettings settings = AppSettings.getInstance();

        if (settings.mShowInFullscreen)
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        else
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        if (settings.mKeepScreenOn)
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (settings.mDisableScreenLock)
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        else
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        if (settings.mOrientationLock == OrientationLock.PORTRAIT)
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        else if (settings.mOrientationLock == OrientationLock.LANDSCAPE)
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        else
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    /**
     * Sets the action bar title again from the activity's label, so that it follows the language
     * the activity's context was created with.
     */
    public static void refreshAppCompatActivityLabel(AppCompatActivity activity)
    {
        if (activity.getSupportActionBar() == null)
            return;

        try
        {
            ActivityInfo activityInfo = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0);

            if (activityInfo.labelRes != 0)
                activity.getSupportActionBar().setTitle(activityInfo.labelRes);
        }
        catch (PackageManager.NameNotFoundException ignored)
        {
        }
    }

    /**
     * Sets all margins of the view to 0.
     */
    public static void removeMargins(View view)
    {
        if (view != null && view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)
        {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            params.setMargins(0, 0, 0, 0);
            view.setLayoutParams(params);
        }
    }

    public static void showSoftKeyboard(Activity activity, EditText editText)
    {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

        editText.requestFocus();

        if (imm != null)
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void hideSoftKeyboard(Activity activity, EditText editText)
    {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

        if (imm != null)
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    /**
     * Shows the menu as a popup at the anchor view, with the items' icons (a plain popup menu
     * hides them).
     */
    @SuppressLint("RestrictedApi")
    public static void showPopupMenuWithIcons(Activity activity, MenuBuilder menuBuilder, View anchor)
    {
        MenuPopupHelper menuPopupHelper = new MenuPopupHelper(activity, menuBuilder, anchor);
        menuPopupHelper.setForceShowIcon(true);
        menuPopupHelper.show();
    }
}
