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
 * About page rendered in a WebView from a formatted string resource: the app name, its version
 * and what it does. Link clicks are handed to the app instead of being loaded in the WebView.
 */
public class AboutFragment extends Fragment {
    private View mView = null;
    private WebView mWebView = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_about, container, false);
        mWebView = mView.findViewById(R.id.webViewAbout);

        ProgressBar progressWheel = new ProgressBar(getContext(), null);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        progressWheel.setLayoutParams(params);

        RelativeLayout relativeLayout = mView.findViewById(R.id.relativeLayoutAbout);
        relativeLayout.addView(progressWheel);

        ProgressOverrideUrlWebViewClient progressOverrideUrlWebViewClient = new ProgressOverrideUrlWebViewClient(progressWheel);
        progressOverrideUrlWebViewClient.setOnUrlClickCallback(new ProgressOverrideUrlWebViewClient.OnUrlClickListener() {
            @Override
            public void onUrlClick(WebView view, String url) {
                // A callback can arrive after the fragment has been detached.
                if (!isAdded() || getActivity() == null)
                    return;

                if (url.startsWith("market://details?id=")) {
                    Util.openPlayStore(getActivity(), url.substring(20), 0);
                } else {
                    Util.openInternetOrEmailApplication(getActivity(), url);
                }
            }
        });

        mWebView.setWebViewClient(progressOverrideUrlWebViewClient);
        mWebView.setBackgroundColor(AppSettings.getInstance().getColor(R.attr.default_background));
        mWebView.clearCache(true);
        mWebView.clearHistory();

        return mView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // On re-attach the view may already exist, so the content is reloaded; on first attach
        // onViewCreated does the load.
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
        // Posted so it runs after layout; the fragment may detach before the post runs.
        mWebView.post(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) {
                    String data = String.format(getString(R.string.about_tab_about_info_text),
                            Util.color2rgb(AppSettings.getInstance().getColor(R.attr.link_text)),
                            Util.color2rgb(AppSettings.getInstance().getColor(R.attr.default_text_primary)),
                            getString(R.string.app_name),
                            Util.getVersionName(requireContext()),
                            getString(R.string.other_forum_website));

                    mWebView.loadDataWithBaseURL("file:///android_res/drawable/", data, "text/html", "utf-8", null);
                }
            }
        });
    }
}
