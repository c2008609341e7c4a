/*
 * Shows a support page in a WebView, built from a formatted HTML string resource, with a progress
 * wheel centred over it and handed to ProgressOverrideUrlWebViewClient. The client passes link
 * taps to the callback set here. A special share URL opens a share dialog, market detail URLs open
 * the store page for their package id, and any other URL goes to a browser or mail app.
 * loadWebView is called from onViewCreated, and also from onAttach whenever the view already
 * exists. It posts the load to the WebView, and the page is built only if the fragment is still
 * added.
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
import com.velsarel.android.app.gpxviewer.util.Dialog;
import com.velsarel.android.app.gpxviewer.util.Util;

public class SupportFragment extends Fragment {
    private View mView = null;
    private WebView mWebView = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mView = inflater.inflate(R.layout.fragment_support, container, false);
        mWebView = mView.findViewById(R.id.webViewSupport);

        // The wheel is created in code and added to the relative layout with CENTER_IN_PARENT so
        // it sits over the page; the web view client receives it.
        ProgressBar progressWheel = new ProgressBar(getContext(), null);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        progressWheel.setLayoutParams(params);

        RelativeLayout relativeLayout = mView.findViewById(R.id.relativeLayoutSupport);
        relativeLayout.addView(progressWheel);

        ProgressOverrideUrlWebViewClient progressOverrideUrlWebViewClient = new ProgressOverrideUrlWebViewClient(progressWheel);
        progressOverrideUrlWebViewClient.setOnUrlClickCallback(new ProgressOverrideUrlWebViewClient.OnUrlClickListener() {
            @Override
            public void onUrlClick(WebView view, String url) {

                // A link tap can arrive when there is no activity to start dialogs or apps from,
                // and then it is dropped.
                if (!isAdded() || getActivity() == null)
                    return;

                if (url.equals("share:gpxviewer")) {
                    // The share text format takes the fixed package id as its only argument.
                    String text = String.format(getString(R.string.about_tab_share_text), "com.example.android.app.gpxviewer.pro");
                    Dialog.showShareTextDialog(getActivity(), text);
                } else {
                    if (url.startsWith("market://details?id=")) {
                        Util.openPlayStore(getActivity(), url.substring(20), 0);
                    } else {
                        Util.openInternetOrEmailApplication(getActivity(), url);
                    }
                }
            }
        });

        mWebView.setWebViewClient(progressOverrideUrlWebViewClient);
        mWebView.setBackgroundColor(AppSettings.getInstance().getColor(R.attr.default_background));
        // Cache and history are cleared each time the view is created, so the page always comes
        // from the freshly formatted string.
        mWebView.clearCache(true);
        mWebView.clearHistory();

        return mView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // On the first attach onCreateView has not run yet and mWebView is null, so loading waits
        // for onViewCreated.
        if (mWebView != null) {
            loadWebView();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        loadWebView();
    }

    private void loadWebView() {
        // The load is posted and runs later, so isAdded is checked again inside it because
        // getString needs an attached fragment.
        mWebView.post(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) {
                    String appName = getString(R.string.app_name);
                    String reportWebsite = getString(R.string.other_forum_website);
                    String translateWebsite = getString(R.string.other_translations_website);

                    // The format arguments are, in order: link colour, text colour, app name,
                    // package id, forum site and translations site. The colours come from the
                    // current theme through Util.color2rgb.
                    String data = String.format(getString(R.string.about_tab_support_info_text),
                            Util.color2rgb(AppSettings.getInstance().getColor(R.attr.link_text)),
                            Util.color2rgb(AppSettings.getInstance().getColor(R.attr.default_text_primary)),
                            appName,
                            "com.example.android.app.gpxviewer.pro",
                            reportWebsite,
                            translateWebsite);

                    // This base URL lets relative image paths in the HTML resolve to the app's
                    // drawable resources.
                    getWebView(SupportFragment.this).loadDataWithBaseURL("file:///android_res/drawable/", data, "text/html", "utf-8", null);
                }
            }
        });
    }

    public static WebView getWebView(SupportFragment supportFragment) {
        return supportFragment.mWebView;
    }
}
