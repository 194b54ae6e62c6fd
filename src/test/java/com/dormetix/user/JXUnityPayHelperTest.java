/*
 * Drives the pay helper's payOnce on a bare Robolectric activity and takes the WebView it adds as
 * the decor view's last child. The page is then played through the shadow: a page-start event, the
 * "Imiland" JavaScript interface, and a result call. The tests check that pay parameters are
 * served only to a page from the pay URL's origin, and that one result reaches the callback. They
 * also check that the web view is destroyed and detached afterwards, and that closing the page
 * without a result reports status -9. Release in teardown resets the singleton between tests.
 */
package com.dormetix.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.dormetix.user.data.JXPayResult;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class JXUnityPayHelperTest {
    /**
     * The foreign-origin test changes only the port, 8080 to 8081, of this URL.
     */
    private static final String PAY_URL = "http://127.0.0.1:8080/pay/index.html";

    /**
     * results::add is the pay callback, so indexes follow the order of the results.
     */
    private final List<JXPayResult> results = new ArrayList<>();
    private Activity unity;

    private WebView payOnce() {
        unity = Robolectric.buildActivity(Activity.class).setup().get();
        JXUnityPayHelper.Instance().payOnce(unity, PAY_URL, "uid7", "token", "wx", "p1", results::add);
        ViewGroup decor = (ViewGroup) unity.getWindow().getDecorView();
        // Relies on the helper adding its web view after the decor view's other children.
        return (WebView) decor.getChildAt(decor.getChildCount() - 1);
    }

    @After
    public void release() {
        JXUnityPayHelper.Instance().Release();
    }

    @Test
    public void payPageGetsParamsAndItsResultReachesTheCallback() {
        WebView web = payOnce();
        ShadowWebView shadow = shadowOf(web);
        assertEquals(PAY_URL, shadow.getLastLoadedUrl());
        // The same origin with a query string still counts, so the check is not an exact URL
        // match.
        shadow.getWebViewClient().onPageStarted(web, PAY_URL + "?step=2", null);

        JXUnityPayHelper page = (JXUnityPayHelper) shadow.getJavascriptInterface("Imiland");
        // The arguments map in order: "uid7" to appChannel, "token" to playerId, "wx" to
        // productNo, "p1" to mchId.
        assertEquals("{\"appChannel\":\"uid7\",\"playerId\":\"token\",\"productNo\":\"wx\",\"mchId\":\"p1\"}",
                page.getPayParam());
        // The page's JSON status 1 becomes JXPayResult.status.
        page.payResult("{\"status\":1,\"appOrderNo\":\"A1\"}");

        assertEquals(1, results.size());
        assertEquals(1, results.get(0).status);
        // A delivered result also tears the page down, which the next two checks confirm.
        assertTrue(shadow.wasDestroyCalled());
        assertNull(web.getParent());

        // A second payOnce works after the first page has closed.
        payOnce();
        JXUnityPayHelper.Instance().closePayWeb();
        // Closing with no page result still answers the callback, with -9 as the second result.
        assertEquals(-9, results.get(1).status);
    }

    @Test
    public void pageFromAnotherOriginGetsNothing() {
        WebView web = payOnce();
        ShadowWebView shadow = shadowOf(web);
        shadow.getWebViewClient().onPageStarted(web, "http://127.0.0.1:8081/pay/index.html", null);

        JXUnityPayHelper page = (JXUnityPayHelper) shadow.getJavascriptInterface("Imiland");
        // From another origin the page gets no parameters at all.
        assertNull(page.getPayParam());
        page.payResult("{\"status\":1}");
        // A result from a foreign page is ignored, so the callback is never called.
        assertTrue(results.isEmpty());
    }
}
