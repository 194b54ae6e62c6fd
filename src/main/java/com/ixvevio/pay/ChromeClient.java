package com.ixvevio.pay;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Gives the pay screen the title of the page it shows.
 */
class ChromeClient extends WebChromeClient {
    private final XMXPayActivity activity;

    ChromeClient(XMXPayActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        // The activity title follows every title the page reports, including later changes.
        activity.setTitle(title);
    }
}
