/*
 * Opens XMXPayActivity with a notify_url extra and checks that its web view loads that URL. Two
 * ways of leaving are tested: the JavaScript bridge's back() and the back key when the page has no
 * history. Each must finish the activity and log "notifyWebOver" once under the XMXPayManager tag.
 * When the page has history, the back key instead goes back in the page and logs nothing. The log
 * is cleared before each test, so counts start at zero.
 */
package com.ixvevio.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class XMXPayActivityTest {
    private static final String NOTIFY_URL = "http://127.0.0.1:8080/notify";

    private static XMXPayActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), XMXPayActivity.class)
                .putExtra("notify_url", NOTIFY_URL);
        return Robolectric.buildActivity(XMXPayActivity.class, intent).setup().get();
    }

    private static void pressBack(XMXPayActivity activity) {
        // Both down and up events are dispatched, so handling on either one is exercised.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    private static int webOverNotices() {
        // Counts all matching entries since the last clear, so a second exit in the same test
        // expects 2.
        return (int) ShadowLog.getLogsForTag("XMXPayManager").stream()
                .filter(item -> item.msg.equals("notifyWebOver")).count();
    }

    @Before
    public void clearLog() {
        ShadowLog.clear();
    }

    @Test
    public void pageBackAndBackKeyFinishAndTellTheSdk() {
        XMXPayActivity activity = open();
        assertEquals(NOTIFY_URL, shadowOf(activity.webView).getLastLoadedUrl());

        ((XMXPayActivity.JsBridge) shadowOf(activity.webView).getJavascriptInterface("js2java")).back();
        // Runs tasks queued on the main looper before checking, since back() may post its work
        // there.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals(1, webOverNotices());

        XMXPayActivity other = open();
        pressBack(other);
        assertTrue(other.isFinishing());
        assertEquals(2, webOverNotices());
    }

    @Test
    public void backKeyGoesBackInThePageWhileItHasHistory() {
        XMXPayActivity activity = open();
        // With page history reported, the back key goes to the web view instead of closing the
        // screen.
        shadowOf(activity.webView).setCanGoBack(true);

        pressBack(activity);

        assertFalse(activity.isFinishing());
        // One press triggers exactly one goBack.
        assertEquals(1, shadowOf(activity.webView).getGoBackInvocations());
        assertEquals(0, webOverNotices());
    }
}
