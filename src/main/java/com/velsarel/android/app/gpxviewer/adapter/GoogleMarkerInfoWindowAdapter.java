/*
 * Fills the contents of Google Map marker info windows with the marker title, stripped of a
 * leading number, and the snippet rendered from HTML. One content view is inflated in the
 * constructor and refilled for each marker. getInfoWindow returns null, so the map puts this
 * content inside its default frame. The snippet is hidden when it is empty or the same as the
 * stripped title.
 */
package com.velsarel.android.app.gpxviewer.adapter;

import android.app.Activity;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.util.Text;

import org.apache.commons.text.StringEscapeUtils;

/**
 * GoogleMarkerInfoWindowAdapter
 * Info window contents of Google Map markers: the title and the snippet as HTML, inside the
 * default info window frame.
 */
public class GoogleMarkerInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

    /**
     * Shared by every marker; each getInfoContents call overwrites the text of the previous one.
     */
    private View mViewContent;

    public GoogleMarkerInfoWindowAdapter(Activity activity) {
        // Inflated with no parent, because the map places the returned view in its own frame.
        mViewContent = activity.getLayoutInflater().inflate(R.layout.layout_marker_info_window_content, null);
    }

    @Override
    public View getInfoWindow(Marker marker) {
        // Null keeps the default frame, which then holds getInfoContents.
        return null;
    }

    @Override
    public View getInfoContents(Marker marker) {

        String title = Text.removeBeginningNumberFromTitle(marker.getTitle());
        String content = marker.getSnippet();

        TextView viewTitle = (TextView) mViewContent.findViewById(R.id.title);
        viewTitle.setText(title);
        viewTitle.setVisibility(View.VISIBLE);
        viewTitle.setTextColor(AppSettings.getInstance().getColor(R.attr.default_text_black));
        TextView viewContent = (TextView) mViewContent.findViewById(R.id.snippet);
        viewContent.setTextColor(AppSettings.getInstance().getColor(R.attr.default_text_black_gray));

        // The comparison uses the stripped title, so a snippet that only repeats it is not shown.
        if (content != null && !content.equals("") && !content.equals(title)) {
            // Remove <img></img> from HTML content, as images can't be shown here,
            // then unescape the HTML entities twice
            content = Text.removeImgFromHTML(content);
            // Entities escaped twice come out as plain text. For example, "&amp;amp;" becomes
            // "&amp;" and then "&", and "&amp;lt;b&amp;gt;" becomes a real tag for Html.fromHtml.
            content = StringEscapeUtils.unescapeHtml4(StringEscapeUtils.unescapeHtml4(content));

            Spanned text;
            // From API 24 the flag form is used, because the one-argument form is deprecated
            // there; both give the legacy parsing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                text = Html.fromHtml(content, Html.FROM_HTML_MODE_LEGACY);
            }
            else {
                text = Html.fromHtml(content);
            }

            viewContent.setText(Text.trim(text));
            viewContent.setVisibility(View.VISIBLE);
        }
        else {
            // GONE rather than INVISIBLE, so the empty snippet takes no room in the window.
            viewContent.setVisibility(View.GONE);
        }

        return mViewContent;
    }
}
