package com.velsarel.android.app.gpxviewer.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.FileUriExposedException;
import android.text.Html;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;

import org.apache.commons.text.StringEscapeUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Text helpers: values and HTML for the info screens, links found in texts, and string utilities.
 */
public class Text
{
    /**
     * Authority of the app's FileProvider (see the manifest).
     */
    private static final String FILE_PROVIDER_AUTHORITY = "com.velsarel.android.app.gpxviewer.pro";

    /**
     * A web address: with a scheme (http, https, ftp) or starting with "www.".
     */
    private static final String URL_REGEX = "(?:(?:https?|ftp)://|www\\.)[^\\s<>\"']+[^\\s<>\"'.,;:!?)\\]]";

    private static final Pattern URL_PATTERN = Pattern.compile(URL_REGEX, Pattern.CASE_INSENSITIVE);

    /**
     * An anchor with its href (group 1) and text, any other tag, or a web address (group 2).
     */
    private static final Pattern HTML_LINK_PATTERN = Pattern.compile(
            "<a\\s[^>]*?href\\s*=\\s*[\"']([^\"']*)[\"'][^>]*>.*?</a\\s*>|<[^>]*>|(" + URL_REGEX + ")",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private static final Pattern IMG_PATTERN = Pattern.compile("<img\\b[^>]*>(\\s*</img\\s*>)?", Pattern.CASE_INSENSITIVE);

    private static final Pattern TAG_PATTERN = Pattern.compile("<[a-zA-Z/][^>]*>");

    /**
     * A leading index made of digits and separators, ended by "|" (tracks) or "#" (waypoints), as
     * marker titles carry it.
     */
    private static final Pattern BEGINNING_NUMBER_PATTERN = Pattern.compile("^[\\d\\s:;,._/-]*\\d[\\d\\s:;,._/-]*[|#]");

    // === HIDDEN STRINGS ===

    /**
     * Hidden strings are not decoded: the argument is returned unchanged.
     */
    public static String decodeString(String string)
    {
        return string;
    }

    /**
     * Hidden strings are not decoded: the argument is returned unchanged.
     */
    public static String xorString(String string, int key)
    {
        return string;
    }

    // === STRINGS ===

    public static String capitalizeFirstLetter(String string)
    {
        if (string == null || string.isEmpty())
            return string;

        return string.substring(0, 1).toUpperCase(AppSettings.LOCALE) + string.substring(1);
    }

    public static String deleteFirstSlash(String path)
    {
        return path.startsWith("/") ? path.substring(1) : path;
    }

    public static String deleteLastSlash(String path)
    {
        return path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
    }

    public static String join(String[] strings, String separator)
    {
        StringBuilder result = new StringBuilder();

        for (int i = 0; i < strings.length; i++)
        {
            if (i > 0)
                result.append(separator);

            result.append(strings[i]);
        }

        return result.toString();
    }

    /**
     * The title without a leading "index|" part; "0:3|Name" gives "Name". Null stays null.
     */
    public static String removeBeginningNumberFromTitle(String title)
    {
        if (title == null)
            return null;

        return BEGINNING_NUMBER_PATTERN.matcher(title).replaceFirst("");
    }

    /**
     * The HTML without its img elements.
     */
    public static String removeImgFromHTML(String html)
    {
        return IMG_PATTERN.matcher(html).replaceAll("");
    }

    /**
     * The text without leading and trailing white space (Html.fromHtml adds trailing new lines).
     */
    public static CharSequence trim(Spanned text)
    {
        if (text == null)
            return "";

        int start = 0;
        int end = text.length();

        while (start < end && Character.isWhitespace(text.charAt(start)))
            start++;

        while (end > start && Character.isWhitespace(text.charAt(end - 1)))
            end--;

        return text.subSequence(start, end);
    }

    /**
     * The stream read to its end as UTF-8 text and closed, or null when reading fails.
     */
    public static String inputStreamToString(InputStream inputStream)
    {
        if (inputStream == null)
            return null;

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;

        try
        {
            while ((read = inputStream.read(buffer)) != -1)
                outputStream.write(buffer, 0, read);

            inputStream.close();
        }
        catch (IOException e)
        {
            return null;
        }

        return new String(outputStream.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * GZIP of the UTF-8 bytes of the text, e.g. to keep a large JSON state in a bundle.
     */
    public static byte[] compressText(String text)
    {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        try
        {
            GZIPOutputStream gzipOutputStream = new GZIPOutputStream(outputStream);
            gzipOutputStream.write(text.getBytes(StandardCharsets.UTF_8));
            gzipOutputStream.close();
        }
        catch (IOException e)
        {
            return null;
        }

        return outputStream.toByteArray();
    }

    /**
     * The text compressed by compressText, or null when the bytes cannot be read.
     */
    public static String decompressText(byte[] bytes)
    {
        if (bytes == null)
            return null;

        try
        {
            return inputStreamToString(new GZIPInputStream(new ByteArrayInputStream(bytes)));
        }
        catch (IOException e)
        {
            return null;
        }
    }

    /**
     * "1 waypoint", "3 waypoints" and so on, in the app language.
     */
    public static String formatWaypointsCount(Context context, int count)
    {
        if (count == 1)
            return AppSettings.getStringForLocale(context, R.string.other_waypoint_singular, AppSettings.getInstance().getLocale());

        if (count >= 2 && count <= 4)
            return String.format(AppSettings.getStringForLocale(context, R.string.other_waypoint_2_3_4, AppSettings.getInstance().getLocale()), count);

        return String.format(AppSettings.getStringForLocale(context, R.string.other_waypoint_5_and_more, AppSettings.getInstance().getLocale()), count);
    }

    // === VALUES ON INFO AND SETTINGS SCREENS ===

    /**
     * The value, or the "not available" text when it is null or empty.
     */
    public static String formatValue(Context context, String value)
    {
        if (value == null || value.trim().equals(""))
            return context.getString(R.string.other_not_available);

        return value;
    }

    public static void formatTextView(Context context, TextView textView, String value)
    {
        textView.setText(formatValue(context, value));
    }

    /**
     * A whole HTML page showing the value in the theme's text and link colours on the background
     * colour ("#RRGGBB"). Plain text keeps its line breaks.
     */
    public static String formatHTMLValue(Context context, String value, String backgroundColor)
    {
        value = formatValue(context, value);

        if (!TAG_PATTERN.matcher(value).find())
            value = value.replace("\n", "<br/>");

        String textColor = Util.color2rgb(AppSettings.getInstance().getColor(R.attr.default_text_primary));
        String linkColor = Util.color2rgb(AppSettings.getInstance().getColor(R.attr.link_text));

        return "<html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"/>"
                + "<style>body{margin:0;padding:0;background-color:" + backgroundColor + ";color:" + textColor + ";}"
                + "a{color:" + linkColor + ";}img{max-width:100%;height:auto;}</style></head>"
                + "<body>" + value + "</body></html>";
    }

    /**
     * Setting description with the current value on a new line. The value is a coloured span,
     * which the settings list recolours for the row state.
     */
    public static SpannableString formatSelectableSettingDesc(Context context, int descriptionResId, String value)
    {
        String description = context.getString(descriptionResId);

        if (value == null)
            value = "";

        SpannableString spannableString = new SpannableString(description + "\n" + value);
        spannableString.setSpan(new ForegroundColorSpan(AppSettings.getInstance().getColor(R.attr.settings_item_selected)),
                description.length() + 1, description.length() + 1 + value.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return spannableString;
    }

    // === LINKS ===

    /**
     * The links in the text in their order, each once: the targets of its anchors and the web
     * addresses written in it. The text is unescaped as the screens unescape it to show it.
     */
    public static ArrayList<String> extractLinks(String text)
    {
        ArrayList<String> links = new ArrayList<>();

        if (text == null)
            return links;

        Matcher matcher = HTML_LINK_PATTERN.matcher(StringEscapeUtils.unescapeHtml4(StringEscapeUtils.unescapeHtml4(text)));

        while (matcher.find())
        {
            String link = matcher.group(1) != null ? matcher.group(1) : matcher.group(2);

            if (link != null && !link.equals("") && !links.contains(link))
                links.add(link);
        }

        return links;
    }

    /**
     * The HTML with each web address that is not yet inside an anchor turned into one.
     */
    public static String createHTMLLinks(String html)
    {
        if (html == null)
            return "";

        Matcher matcher = HTML_LINK_PATTERN.matcher(html);
        StringBuffer result = new StringBuffer();

        while (matcher.find())
        {
            String replacement = matcher.group();

            if (matcher.group(2) != null)
                replacement = "<a href=\"" + toUri(matcher.group(2)) + "\">" + matcher.group(2) + "</a>";

            matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
        }

        matcher.appendTail(result);

        return result.toString();
    }

    /**
     * The text (which may hold HTML) with its links shown underlined in the link colour. The
     * clicks are handled by setLinksOnClickListener.
     */
    @SuppressWarnings("deprecation")
    public static CharSequence createSpannedLinks(String text)
    {
        String html = createHTMLLinks(text);
        Spanned spanned = Build.VERSION.SDK_INT >= 24 ? Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(html);
        SpannableStringBuilder builder = new SpannableStringBuilder(spanned);

        for (URLSpan urlSpan : builder.getSpans(0, builder.length(), URLSpan.class))
        {
            int start = builder.getSpanStart(urlSpan);
            int end = builder.getSpanEnd(urlSpan);

            builder.removeSpan(urlSpan);
            builder.setSpan(new UnderlineSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.setSpan(new ForegroundColorSpan(AppSettings.getInstance().getColor(R.attr.link_text)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return trim(builder);
    }

    /**
     * The link with a relative file path resolved against the base: a file (its folder is used)
     * or a folder. Web addresses, e-mail addresses and absolute paths stay as they are.
     */
    public static String resolveLocalLink(String basePath, String link)
    {
        if (link == null || basePath == null || link.equals("") || link.contains(":") || link.startsWith("/")
                || link.contains("@") || link.regionMatches(true, 0, "www.", 0, 4))
            return link;

        File base = new File(basePath);
        File baseDir = base.isDirectory() ? base : base.getParentFile();

        if (baseDir == null)
            return link;

        return new File(baseDir, link).getAbsolutePath();
    }

    public static ArrayList<String> resolveLocalLinks(String basePath, ArrayList<String> links)
    {
        ArrayList<String> resolvedLinks = new ArrayList<>();

        for (String link : links)
            resolvedLinks.add(resolveLocalLink(basePath, link));

        return resolvedLinks;
    }

    /**
     * A tap on the view opens its link, or offers the list of links when there are more. A web
     * view gets the tap through a touch listener, as it ignores click listeners.
     */
    @SuppressLint("ClickableViewAccessibility")
    public static void setLinksOnClickListener(final Activity activity, View view, final ArrayList<String> links)
    {
        final View.OnClickListener onClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (links.size() == 1)
                    openLink(activity, links.get(0));
                else if (links.size() > 1)
                    Dialog.showLinksDialog(activity, links.toArray(new String[0]));
            }
        };

        if (view instanceof WebView)
        {
            final View webView = view;
            final GestureDetector gestureDetector = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener()
            {
                @Override
                public boolean onSingleTapUp(MotionEvent e)
                {
                    onClickListener.onClick(webView);
                    return true;
                }
            });

            view.setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    gestureDetector.onTouchEvent(event);
                    return false;
                }
            });
        }
        else
            view.setOnClickListener(onClickListener);
    }

    /**
     * Opens the link: an existing local file in the app for its type, an e-mail address in an
     * e-mail application, anything else in the web browser.
     */
    static void openLink(Activity activity, String link)
    {
        String path = link.startsWith("file://") ? Uri.parse(link).getPath() : link;

        if (path != null && path.startsWith("/") && new File(path).exists())
        {
            File file = new File(path);
            String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(AppSettings.LOCALE));

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(getUriForFile(activity, file), mimeType != null ? mimeType : "*/*");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            try
            {
                activity.startActivity(intent);
            }
            catch (ActivityNotFoundException | FileUriExposedException ignored)
            {
            }
        }
        else
            Util.openInternetOrEmailApplication(activity, toUri(link));
    }

    /**
     * Content URI of the file through the app's FileProvider; a file URI for a file outside the
     * provider's paths.
     */
    static Uri getUriForFile(Context context, File file)
    {
        try
        {
            return FileProvider.getUriForFile(context, FILE_PROVIDER_AUTHORITY, file);
        }
        catch (IllegalArgumentException e)
        {
            return Uri.fromFile(file);
        }
    }

    /**
     * The address with "http://" put in front of a "www." address without a scheme.
     */
    private static String toUri(String link)
    {
        return link.regionMatches(true, 0, "www.", 0, 4) ? "http://" + link : link;
    }
}
