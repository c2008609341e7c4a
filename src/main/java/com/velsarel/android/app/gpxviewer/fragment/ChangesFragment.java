/*
 * Shows the app's release notes in a WebView, with a centred spinner while the page loads.
 * onCreateView inflates the layout and adds the spinner. It also installs a
 * ProgressOverrideUrlWebViewClient that sends link taps to other apps, and clears the WebView's
 * cache and history. onViewCreated then calls loadWebView, which joins the release-note string
 * resources, fills a styled HTML template with theme colours and loads the result. onAttach also
 * calls loadWebView, but only when a WebView from an earlier onCreateView already exists.
 */
package com.velsarel.android.app.gpxviewer.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.model.ProgressOverrideUrlWebViewClient;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.util.Util;

/**
 * Implements the changes fragment showing release notes.
 */
public class ChangesFragment extends Fragment
{
    private View mView = null;
    private WebView mWebView = null;

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // On the first attach mWebView is still null, and onViewCreated does the loading instead.
        if (mWebView != null)
            loadWebView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        mView = inflater.inflate(R.layout.fragment_changes, container, false);

        mWebView = mView.findViewById(R.id.webViewChanges);

        // Create progress bar
        ProgressBar progressBar = new ProgressBar(getContext(), null);
        // The spinner is centred over the layout's content by the RelativeLayout rule, and the
        // same instance is handed to the client below.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        progressBar.setLayoutParams(layoutParams);
        RelativeLayout layout = mView.findViewById(R.id.relativeLayoutChanges);
        layout.addView(progressBar);

        // Initialize ProgressOverrideUrlWebViewClient
        ProgressOverrideUrlWebViewClient client = new ProgressOverrideUrlWebViewClient(progressBar);

        client.setOnUrlClickCallback(new ProgressOverrideUrlWebViewClient.OnUrlClickListener()
        {
            @Override
            public void onUrlClick(WebView webView, String url)
            {
                // The callback can arrive after the fragment has left its activity; this check
                // keeps a null activity out of the Util calls.
                if (isAdded() && getActivity() != null)
                {
                    // For URLs with the Play Store details prefix, the prefix is cut off and the
                    // remaining text goes to Util.openPlayStore. Every other URL goes to
                    // Util.openInternetOrEmailApplication.
                    if (url.startsWith("market://details?id="))
                        Util.openPlayStore(getActivity(), url.substring("market://details?id=".length()), 0);
                    else
                        Util.openInternetOrEmailApplication(getActivity(), url);
                }
            }
        });

        mWebView.setWebViewClient(client);

        mWebView.setBackgroundColor(AppSettings.getInstance().getColor(R.attr.default_background));
        // With true, disk-cached files are removed as well as in-memory ones.
        mWebView.clearCache(true);
        mWebView.clearHistory();

        return mView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        loadWebView();
    }

    private void loadWebView()
    {
        // Posting defers the load to the WebView's message queue. isAdded is checked again inside
        // because the fragment may be detached by then, and getString needs an attached fragment.
        mWebView.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (isAdded())
                {
                    String textCurrent = getString(R.string.changes_text_current);
                    String text2015 = getString(R.string.changes_text_2015);
                    String text2016 = getString(R.string.changes_text_2016);
                    String text2017 = getString(R.string.changes_text_2017);
                    String text2018 = getString(R.string.changes_text_2018);
                    String text2019 = getString(R.string.changes_text_2019);
                    String text2020 = getString(R.string.changes_text_2020);
                    String text2021 = getString(R.string.changes_text_2021);
                    String text2022 = getString(R.string.changes_text_2022);
                    String text2023 = getString(R.string.changes_text_2023);
                    String text2024 = getString(R.string.changes_text_2024);
                    String textWrapperCss = getString(R.string.changes_text_wrapper);

                    // Sections are joined newest first: the current notes, then the yearly
                    // sections in descending order, separated by newlines.
                    String text = textCurrent + "\n" + text2024 + "\n" + text2023 + "\n" + text2022
                            + "\n" + text2021 + "\n" + text2020 + "\n" + text2019 + "\n" + text2018 + "\n" + text2017 + "\n" + text2016 + "\n" + text2015;

                    // The wrapper is a format string that takes four arguments in this order: link
                    // colour, divider colour, primary text colour, then the joined notes. Its
                    // placeholders and this argument order must change together. The base URL
                    // makes relative references in the HTML resolve to the app's drawable
                    // resources.
                    mWebView.loadDataWithBaseURL("file:///android_res/drawable/", String.format(AppSettings.LOCALE, textWrapperCss,
                                    Util.color2rgb(AppSettings.getInstance().getColor(R.attr.link_text)),
                                    Util.color2rgb(AppSettings.getInstance().getColor(R.attr.changes_divider)),
                                    Util.color2rgb(AppSettings.getInstance().getColor(R.attr.default_text_primary)),
                                    text),
                            "text/html", "utf-8", null);
                }
            }
        });
    }
}
