/*
 * Hands link clicks in a WebView to an optional listener instead of loading them, and still hides
 * the progress bar when a page finishes. Without a listener, the client removes itself after the
 * first finished page.
 */
package com.velsarel.android.app.gpxviewer.model;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.ProgressBar;

// WebView client that hides a progress bar when a page is loaded and can handle URL clicks
public class ProgressOverrideUrlWebViewClient extends ProgressWebViewClient
{
  private OnUrlClickListener mOnUrlClickListener = null;

  public ProgressOverrideUrlWebViewClient(ProgressBar progressBar)
  {
    super(progressBar);
  }

  @Override
  public void onPageFinished(WebView webView, String url)
  {
    if (mProgressBar != null)
    {
      mProgressBar.setVisibility(View.GONE);
    }

    // With no listener set, the client detaches, so later navigation falls back to the WebView's
    // default handling instead of being blocked by the true returns below.
    if (mOnUrlClickListener == null)
    {
      webView.setWebViewClient(null);
    }
  }

  public void setOnUrlClickCallback(OnUrlClickListener listener)
  {
    mOnUrlClickListener = listener;
  }

  @Override
  @TargetApi(Build.VERSION_CODES.N)
  public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request)
  {
    if (mOnUrlClickListener != null)
    {
      mOnUrlClickListener.onUrlClick(webView, request.getUrl().toString());
    }

    // Returning true stops the WebView from loading the URL itself, leaving the listener, if any,
    // to act; the String overload below serves platforms before API 24.
    return true;
  }

  @Override
  public boolean shouldOverrideUrlLoading(WebView webView, String url)
  {
    if (mOnUrlClickListener != null)
    {
      mOnUrlClickListener.onUrlClick(webView, url);
    }

    return true;
  }

  // Interface for callback when user clicked a link in WebView
  public interface OnUrlClickListener
  {
    void onUrlClick(WebView webView, String url);
  }
}
