package com.nordanix.android;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Client of the GluWebView overlay: links open in the view itself, and the progress strip shows
 * while a page loads.
 */
public class WebViewClientImpl extends WebViewClient
{
    final GluWebView view;

    public WebViewClientImpl(GluWebView v)
    {
        view = v;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String url)
    {
        return false;
    }

    @Override
    public void onPageStarted(WebView webView, String url, Bitmap favicon)
    {
        view.showProgress = true;
        view.invalidate();
    }

    @Override
    public void onPageFinished(WebView webView, String url)
    {
        view.showProgress = false;
    }
}
