/*
 * Singleton that keeps at most one message view attached at a time through the activity's
 * WindowManager, with shownMessage as the shared record. a(message, activity) refuses while the
 * recorded view is still shown; otherwise it records the message, builds layout params and adds
 * the view. a(activity) removes a shown view and clears the record.
 */
package com.huawei.agconnect.appmessaging.display;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.WindowManager;

import com.huawei.agconnect.appmessaging.display.layout.HAMFrameLayout;
import com.huawei.agconnect.common.api.Logger;

/**
 * Application-layer display management center
 */
public class c {
    private static final String TAG = c.class.getSimpleName();

    private static c instance = new c();

    private com.huawei.agconnect.appmessaging.display.b.c shownMessage;

    private c() {}

    /**
     * Top gravity offsets y by 64 when a_2.b() is true and 128 otherwise, bottom gravity uses 64,
     * and any other gravity keeps y at 0.
     */
    private WindowManager.LayoutParams a(com.huawei.agconnect.appmessaging.display.b.c message) {
        d target = message.g();
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(target.a(), target.b(),
                target.e(), target.d(), -3);
        if (target.c() == Gravity.TOP) {
            if (com.huawei.agconnect.appmessaging.internal.a.a_2.b()) {
                layoutParams.y = 64;
            } else {
                layoutParams.y = 128;
            }
        }

        if (target.c() == Gravity.BOTTOM) {
            layoutParams.y = 64;
        }

        layoutParams.dimAmount = 0.3f;
        layoutParams.gravity = target.c();
        layoutParams.windowAnimations = 0;
        return layoutParams;
    }

    public static c a() {
        return instance;
    }

    private WindowManager b(Activity activity) {
        return (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * True only when a message is recorded and its view is attached and visible, so a record whose
     * view never got added does not block the next show.
     */
    private boolean b() {
        return shownMessage != null && shownMessage.b().isShown();
    }

    /**
     * Returns true only when a shown view was removed; the record is cleared either way.
     */
    boolean a(Activity activity) {
        if (b() && b(activity) != null) {
            b(activity).removeViewImmediate(shownMessage.b());
            shownMessage = null;
            return true;
        }
        shownMessage = null;
        return false;
    }

    boolean a(com.huawei.agconnect.appmessaging.display.b.c message, Activity target) {
        if (b()) {
            Logger.i(TAG, "some messaging has been showing");
            return false;
        }

        this.shownMessage = message;
        WindowManager wm = b(target);
        HAMFrameLayout hamFrameLayout = (HAMFrameLayout) shownMessage.b();
        WindowManager.LayoutParams wl = a(shownMessage);
        // The finishing check comes after shownMessage is set, but b() still reports false for
        // that unattached view, so later shows are not blocked.
        if (target.isFinishing()) {
            Logger.i(TAG, "the current activity is finishing, ignore show msg");
            return false;
        }

        if (wm != null) {
            try {
                wm.addView(hamFrameLayout, wl);
            } catch (Exception e) {
                Logger.e(TAG, "BadTokenException when add view" + e.getMessage());
                return false;
            }
        }
        return true;
    }
}
