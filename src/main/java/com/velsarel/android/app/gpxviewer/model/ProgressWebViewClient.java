/*
 * Hides an optional progress bar once a page finishes loading and lets the WebView load every
 * clicked URL itself.
 */
package com.velsarel.android.app.gpxviewer.model;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

// Default WebView client that hides a progress bar when a page is loaded
public class ProgressWebViewClient extends WebViewClient
{
  /**
   * May be null, and both clients check for that before hiding it.
   */
  protected ProgressBar mProgressBar;

  public ProgressWebViewClient(ProgressBar progressBar)
  {
    mProgressBar = progressBar;
  }

  @Override
  public void onPageFinished(WebView webView, String url)
  {
    if (mProgressBar != null)
    {
      mProgressBar.setVisibility(View.GONE);
    }
  }

  @Override
  @TargetApi(Build.VERSION_CODES.N)
  public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request)
  {
    // Returning false lets the WebView handle the navigation; the String overload covers platforms
    // before API 24.
    return false;
  }

  @Override
  public boolean shouldOverrideUrlLoading(WebView webView, String url)
  {
    return false;
  }
}
