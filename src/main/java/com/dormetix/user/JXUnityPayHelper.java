/*
 * Shows a payment web page in a small WebView laid over the activity's decor view, gives that page
 * the payment parameters and takes back its result. payOnce checks its inputs, stores the
 * parameters as JSON, records the pay URL and builds the view on the UI thread. The page calls
 * getPayParam and payResult through the JavaScript bridge, and both first require the current
 * page's origin to equal the pay URL's origin. payResult or closePayWeb then removes the view
 * through clear and reports to the callback.
 */
package com.dormetix.user;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.dormetix.R;
import com.dormetix.user.data.GlobalGson;
import com.dormetix.user.data.JXPayResult;
import com.dormetix.user.data.PayParam;

import java.util.Locale;

public class JXUnityPayHelper {
    public static final String TAG = "Unity/UserPayHelper";
    /**
     * Lazily created without locking; Release clears the activity, callback and instance.
     */
    private static JXUnityPayHelper instance = null;
    /**
     * Status given to the callback for every failure this class reports itself.
     */
    private static final int COMMON_ERROR = -9;

    private static final String PC_USERAGENT= "Mozilla/5.0 (Windows; U; Windows NT 5.1; zh-CN; rv:1.8.1.11) Gecko/20071127 Firefox/2.0.0.11";

    private String payParamJson = null;
    private PayParam payParam = null;
    private Activity activity = null;
    private WebView webView = null;
    /**
     * Volatile because onPageStarted writes these on the UI thread while bridge methods read them
     * on WebView's JavaScript thread.
     */
    private volatile String payUrl = null;
    private volatile String currentPageUrl = null;
    public PayResultCallback payResultCallback = null;


    public static JXUnityPayHelper Instance(){
        if(instance==null){
            instance = new JXUnityPayHelper();
        }
        return instance;
    }

    public void Release(){
        activity = null;
        payResultCallback = null;
        instance = null;
    }

    private JXUnityPayHelper(){
    }

    public void payOnce(Activity activity, final String pay_url, String uid,String accessToken,String payType,String productId,PayResultCallback callback){
        if(activity==null){
            return;
        }
        this.activity = activity;

        // The callback must be stored before checkPayCondition, which requires payResultCallback
        // to be non-null.
        if(callback==null){
            return;
        }
        this.payResultCallback = callback;

        if(checkPayCondition(pay_url,uid,accessToken,payType)){
           payParam = new PayParam(uid,accessToken,payType,productId);
           payParamJson = GlobalGson.gson().toJson(payParam);
           payUrl = pay_url;
           currentPageUrl = null;
           activity.runOnUiThread(new Runnable() {
               @Override
               public void run() {
                   webView = new WebView(activity);
                   setListeners(webView);
                   webView.bringToFront();
                   // The WebView is a square whose side and margins come from dimension resources,
                   // added straight onto the decor view.
                   FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(activity.getApplication().getResources().getDimensionPixelSize(R.dimen.px_405), activity.getApplication().getResources().getDimensionPixelSize(R.dimen.px_405));
                   params.leftMargin = activity.getApplication().getResources().getDimensionPixelSize(R.dimen.px_1186);
                   params.topMargin = activity.getApplication().getResources().getDimensionPixelSize(R.dimen.px_281);
                   FrameLayout decView = (FrameLayout) activity.getWindow().getDecorView();
                   decView.addView(webView,params);
                   webView.loadUrl(pay_url);
               }
           });
        }
        else{
            // Failure is reported synchronously on the caller's thread, and the callback and
            // activity are dropped.
            payResultCallback.onPayResult(new JXPayResult().setStatus(COMMON_ERROR));
            payResultCallback = null;
            this.activity = null;
        }

    }

    /**
     * productId is not checked and may be null; every other argument and the stored callback must
     * be non-null.
     */
    public boolean checkPayCondition(String pay_url,String uid,String accessToken,String payType){
        boolean ret = false;
        if (payResultCallback != null && uid != null && pay_url != null &&accessToken != null && payType != null) {
            ret = true;
        }
        return ret;
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void setListeners(WebView webView){
        webView.setWebViewClient(new WebViewClient() {
            /**
             * 所有链接都在当前WebView中加载
             */
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Keeping every link in this WebView means each navigation passes through
                // onPageStarted, so currentPageUrl follows the page actually shown.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                currentPageUrl = url;
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Any certificate error stops that load, and no page from it becomes current.
                handler.cancel(); // 证书错误时不继续加载
            }
        });
        setWebViewSettings(webView);
        //注意addJavascriptInterface第二个参数Imiland应该和js中调用的window.Imiland.方法()中的Imiland保持一致
        webView.addJavascriptInterface(this, "Imiland");
    }

    private void setWebViewSettings(WebView webView) {
        CookieManager.getInstance().setAcceptCookie(true);
        WebSettings webSettings = webView.getSettings();
        webSettings.setUserAgentString(PC_USERAGENT); // 用PC的UserAgent
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(false);
        webSettings.setSupportZoom(false);//不支持缩放
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webView.setInitialScale(80);
    }

    private static String originOf(String url){
        if(url == null){
            return null;
        }
        Uri u = Uri.parse(url);
        String scheme = u.getScheme();
        String host = u.getHost();
        if(scheme == null || host == null){
            return null;
        }
        return scheme.toLowerCase(Locale.ROOT) + "://" + host.toLowerCase(Locale.ROOT) + ":" + u.getPort();
    }

    /**
     * False whenever either URL is null or lacks a scheme or host, so both bridge methods refuse
     * after clear.
     */
    private boolean isPayPage(){
        String expected = originOf(payUrl);
        return expected != null && expected.equals(originOf(currentPageUrl));
    }

    @JavascriptInterface
    public String getPayParam(){
        // Pages from any other origin get null instead of the user id and token.
        if(!isPayPage()){
            return null;
        }
        return payParamJson;
    }

    @JavascriptInterface
    public void payResult(final String data){
        if(!isPayPage()){
            return;
        }
        // Null or unparseable input is reported on the bridge thread and leaves the WebView in
        // place.
        if(data==null) {
            payResultCallback.onPayResult(new JXPayResult().setStatus(COMMON_ERROR));
            return;
        }

        JXPayResult rst = GlobalGson.gson().fromJson(data,JXPayResult.class);
        if(rst==null) {
            payResultCallback.onPayResult(new JXPayResult().setStatus(COMMON_ERROR));
            return;
        }
        // Removal must run on the UI thread; clear runs before the callback so the helper is
        // already reset when the result arrives.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                clear();
                payResultCallback.onPayResult(rst);
            }
        });
    }

    /**
     * Does nothing when no payment view is showing; otherwise closing counts as a COMMON_ERROR
     * result.
     */
    public void closePayWeb(){
        if(activity == null || webView == null){
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                clear();
                payResultCallback.onPayResult(new JXPayResult().setStatus(COMMON_ERROR));
            }
        });
    }

    /**
     * Destroys and detaches the view, then nulls the URLs so any late JavaScript call fails the
     * origin check.
     */
    private void clear(){
        webView.destroy();
        FrameLayout decView = (FrameLayout) activity.getWindow().getDecorView();
        decView.removeView(webView);
        webView = null;

        payParamJson = null;
        payParam = null;
        payUrl = null;
        currentPageUrl = null;
    }


    public interface PayResultCallback{
        void onPayResult(JXPayResult data);
    }
}
