/*
 * Shows the payment web page named by the intent's notify_url. onCreate builds a WebView with a
 * centered large progress bar over it, turns on JavaScript, caching, DOM storage and databases,
 * and exposes a js2java bridge. onResume loads the URL each time the activity resumes. Page script
 * can call js2java.back(), which posts backRunnable to the main-thread handler. The back key walks
 * WebView history first and finishes when none is left, and every finish tells XMXPayManager the
 * web flow is over. Lifecycle methods are wrapped in performance-tracing begin and end calls.
 */
package com.ixvevio.pay;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.huawei.agconnect.apms.instrument.AppInstrumentation;
import com.huawei.agconnect.apms.instrument.TraceManager;

import java.io.File;

public class XMXPayActivity extends Activity {

    private final String logTag = "XMXPayActivity";
    private String notifyUrl = null;
    WebView webView;
    ProgressBar progressBar;
    /**
     * Helper objects built at construction with this activity; the clients are attached to the
     * WebView in onCreate.
     */
    private Runnable backRunnable = new BackRunnable(this);
    WebChromeClient chromeClient = new ChromeClient(this);
    private WebViewClient webViewClient = new WebClient(this);
    /**
     * Created in onCreate on the main thread, so runnables posted from the bridge run on the main
     * thread.
     */
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        TraceManager.startActivityTrace(getClass().getName());
        super.onCreate(savedInstanceState);
        if (getIntent() != null) {
            this.notifyUrl = getIntent().getStringExtra("notify_url");
        }

        handler = new Handler();
        // Without notify_url no content view is set and webView stays null, a case that
        // onBackPressed checks for.
        if (notifyUrl != null) {
            FrameLayout frameLayout = new FrameLayout(this);
            webView = new WebView(this);
            progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
            frameLayout.addView(webView);
            FrameLayout.LayoutParams progressLayout = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            progressLayout.gravity = Gravity.CENTER;
            frameLayout.addView(progressBar, progressLayout);
            WebSettings settings =  this.webView.getSettings();
            settings.setNeedInitialFocus(true);
            settings.setLightTouchEnabled(true);
            // Overridden by the later LOAD_DEFAULT call, which is the mode that takes effect.
            settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            settings.setPluginState(WebSettings.PluginState.ON_DEMAND);
            settings.setJavaScriptEnabled(true);
            this.webView.addJavascriptInterface(new JsBridge(), "js2java");
            this.webView.requestFocusFromTouch();
            settings.setLoadsImagesAutomatically(true);
            settings.setLoadWithOverviewMode(true);
            settings.setDomStorageEnabled(true);
            settings.setAppCacheEnabled(true);
            File file = this.getApplicationContext().getDir("cache", Context.MODE_PRIVATE);
            settings.setAppCachePath(file.getPath());
            settings.setCacheMode(WebSettings.LOAD_DEFAULT);
            // 10 * 1024 * 1024 = 10,485,760 bytes.
            settings.setAppCacheMaxSize(10 * 1024 * 1024);//10MB
            settings.setAllowFileAccess(true);
            settings.setDatabaseEnabled(true);
            // The same private directory serves both web databases and the geolocation database.
            String database_path = this.getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();
            settings.setDatabasePath(database_path);
            settings.setGeolocationEnabled(true);
            settings.setGeolocationDatabasePath(database_path);
            settings.setPluginsEnabled(true);
            settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
            settings.setJavaScriptCanOpenWindowsAutomatically(true);
            this.webView.setWebChromeClient(chromeClient);
            this.webView.setWebViewClient(webViewClient);
            this.webView.requestFocusFromTouch();
            this.setContentView(frameLayout);
        }
        AppInstrumentation.onActivityCreateEnd();
    }

    protected void onResume() {
        AppInstrumentation.onActivityResumeBegin(getClass().getName());
        // isEmpty covers both null and "", so nothing is loaded then; otherwise the page reloads
        // on every resume, including a return from another app.
        if (!TextUtils.isEmpty(this.notifyUrl)) {
            webView.loadUrl(this.notifyUrl);
        }
        super.onResume();
        AppInstrumentation.onActivityResumeEnd();
    }

    public void onBackPressed() {
        // A null webView means no URL was given, so the back key simply closes the activity.
        if ((this.webView == null) || (!this.webView.canGoBack())) {
            this.finish();
            return;
        }
        this.webView.goBack();
    }

    public void finish() {
        super.finish();
        // Runs after super.finish on every finish path, so the manager learns the page has closed
        // however it ended.
        XMXPayManager.getInstance(getApplicationContext()).notifyWebOver();
    }

    protected void onRestart() {
        AppInstrumentation.onActivityRestartBegin(getClass().getName());
        super.onRestart();
        AppInstrumentation.onActivityRestartEnd();
    }

    protected void onStart() {
        AppInstrumentation.onActivityStartBegin(getClass().getName());
        super.onStart();
        AppInstrumentation.onActivityStartEnd();
    }

    public final class JsBridge {
        @JavascriptInterface
        public final void back() {
            handler.post(backRunnable);
        }
    }
}
