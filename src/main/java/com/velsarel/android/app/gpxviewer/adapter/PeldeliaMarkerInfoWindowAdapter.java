/*
 * Shows a marker's title and HTML snippet as a popup image on the Peldelia map. A popup layout is
 * inflated once, attached to the parent layout and kept hidden. showInfoWindow fills its texts,
 * measures and lays it out by hand within the parent's size, draws it into a bitmap, and hands the
 * bitmap and marker to the map wrapper for display. hideInfoWindow only forwards to the wrapper.
 */
package com.velsarel.android.app.gpxviewer.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.util.Text;
import com.velsarel.android.app.gpxviewer.wrapper.PeldeliaMapWrapper;
import com.velsarel.android.app.gpxviewer.wrapper.PeldeliaMarkerWrapper;

import org.apache.commons.text.StringEscapeUtils;

/**
 * PeldeliaMarkerInfoWindowAdapter
 * Adapted for usage with Peldelia Map
 */
public class PeldeliaMarkerInfoWindowAdapter {

    private RelativeLayout mRelativeLayoutParent;

    private RelativeLayout mRelativeLayoutPopup;

    private View mViewPopupContent;

    private PeldeliaMapWrapper mPeldeliaMapWrapper;

    public PeldeliaMarkerInfoWindowAdapter(Activity activity, PeldeliaMapWrapper peldeliaMapWrapper, RelativeLayout relativeLayoutParent) {
        this.mPeldeliaMapWrapper = peldeliaMapWrapper;

        mRelativeLayoutParent = relativeLayoutParent;
        mRelativeLayoutPopup = (RelativeLayout)activity.getLayoutInflater().inflate(R.layout.layout_peldelia_marker_info_window, null);
        // With a non-null root, inflate attaches the content to the popup and returns the root, so
        // this field refers to the popup itself and findViewById searches the inflated content.
        mViewPopupContent = activity.getLayoutInflater().inflate(R.layout.layout_marker_info_window_content, mRelativeLayoutPopup);
        mRelativeLayoutParent.addView(mRelativeLayoutPopup);
        // Hidden so the popup never appears directly in the parent; it serves only as a drawing
        // source.
        mRelativeLayoutPopup.setVisibility(View.GONE);
    }

    private void setInfoWindowContent(String title, String content) {

        // The cleaned title is both the text shown and what the snippet is compared with below.
        title = Text.removeBeginningNumberFromTitle(title);
        TextView viewTitle = (TextView) mViewPopupContent.findViewById(R.id.title);
        viewTitle.setText(title);
        viewTitle.setVisibility(View.VISIBLE);
        viewTitle.setTextColor(AppSettings.getInstance().getColor(R.attr.default_text_black));
        TextView viewContent = (TextView) mViewPopupContent.findViewById(R.id.snippet);
        viewContent.setTextColor(AppSettings.getInstance().getColor(R.attr.default_text_black_gray));

        // The snippet is hidden when it is null, empty, or equal to the cleaned title, so a marker
        // whose snippet repeats its name shows only the title.
        if (content != null && !content.equals("") && !content.equals(title)) {
            // Remove <img></img> from HTML content, as images can't be shown here,
            // then unescape the HTML entities twice
            content = Text.removeImgFromHTML(content);
            // Unescaping twice handles entities that were escaped twice, for example
            // "&amp;lt;b&amp;gt;" becomes "<b>" and is then parsed as a tag.
            content = StringEscapeUtils.unescapeHtml4(StringEscapeUtils.unescapeHtml4(content));

            Spanned text = null;
            // The flag-taking fromHtml exists from API 24; older devices use the single-argument
            // form.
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
            viewContent.setVisibility(View.GONE);
        }
    }

    public void hideInfoWindow() {
        mPeldeliaMapWrapper.hideInfoWindow();
    }

    public void showInfoWindow(PeldeliaMarkerWrapper peldeliaMarkerWrapper) {

        // Markers that cannot show a window leave the map unchanged.
        if (peldeliaMarkerWrapper.canShowInfoWindow()) {

            setInfoWindowContent(peldeliaMarkerWrapper.getTitle(), peldeliaMarkerWrapper.getSnippet());

            // AT_MOST lets the content wrap its text but never exceed the parent's current size.
            int widthSpec = View.MeasureSpec.makeMeasureSpec(mRelativeLayoutParent.getWidth(), View.MeasureSpec.AT_MOST);
            int heightSpec = View.MeasureSpec.makeMeasureSpec(mRelativeLayoutParent.getHeight(), View.MeasureSpec.AT_MOST);

            mViewPopupContent.measure(widthSpec, heightSpec);

            int width = mViewPopupContent.getMeasuredWidth();
            int height = mViewPopupContent.getMeasuredHeight();

            // The popup is GONE, so the parent never lays it out; layout is called here so that
            // draw has valid bounds.
            mViewPopupContent.layout(0, 0, mViewPopupContent.getMeasuredWidth(), mViewPopupContent.getMeasuredHeight());
            // The bitmap takes exactly the measured size, and createBitmap throws if either
            // dimension is zero.
            Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bmp);
            mRelativeLayoutPopup.draw(canvas);

            mPeldeliaMapWrapper.showInfoWindow(peldeliaMarkerWrapper, bmp);
        }
    }
}
