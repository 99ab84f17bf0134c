/*
 * Ties a GluWebView's showProgress flag to page loading. WebView calls onPageStarted and
 * onPageFinished on this client, and they set and clear the flag on the view given at
 * construction.
 */
package com.nordanix.android;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Client of the GluWebView overlay. Having a client keeps links in the view itself; this one also
 * shows the progress strip while a page loads (the view redraws itself while shown).
 */
public class WebViewClientImpl extends WebViewClient
{
    final GluWebView view;

    public WebViewClientImpl(GluWebView v)
    {
        view = v;
    }

    @Override
    public void onPageStarted(WebView webView, String url, Bitmap favicon)
    {
        view.showProgress = true;
    }

    @Override
    public void onPageFinished(WebView webView, String url)
    {
        view.showProgress = false;
    }
}
