package com.ixvevio.pay;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the pay screen's spinner while a page loads and hides it when the page is done.
 */
class WebClient extends WebViewClient {
    private final XMXPayActivity activity;

    WebClient(XMXPayActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // progressBar is read from the activity at each event, so it must be set before the first
        // page starts loading.
        activity.progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        activity.progressBar.setVisibility(View.GONE);
    }
}
