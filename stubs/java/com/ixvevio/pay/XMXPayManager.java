// Stand-in for the TV pay SDK's manager (billing, not served). No payment can be made here: every
// order gets its own id and is answered unpaid on the main thread, unless cancelPay comes first.
package com.ixvevio.pay;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.UUID;

public class XMXPayManager {
    private static final String TAG = "XMXPayManager";
    /** The only answer this stand-in gives: the order was not paid. */
    public static final int STATUS_UNPAID = 1;

    private static XMXPayManager instance;
    private static String appKey;

    private final Handler handler = new Handler(Looper.getMainLooper());

    public interface PayCallback {
        void OnStatusCallback(int status, PayInfo info);
    }

    public static void init(String key, String secret) {
        appKey = key;
        Log.i(TAG, "init " + key);
    }

    public static synchronized XMXPayManager getInstance(Context context) {
        if (instance == null) {
            instance = new XMXPayManager();
        }
        return instance;
    }

    public void pay(final PayInfo info, final PayCallback callback) {
        info.callbackOrderID = UUID.randomUUID().toString();
        Log.i(TAG, "pay " + info.callbackOrderID + " (" + appKey + "): " + info.name + " x" + info.quantity
                + " at " + info.price + " " + info.customData);
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.OnStatusCallback(STATUS_UNPAID, info);
            }
        });
    }

    public void cancelPay() {
        handler.removeCallbacksAndMessages(null);
        Log.i(TAG, "cancelPay");
    }

    public void notifyWebOver() {
        Log.i(TAG, "notifyWebOver");
    }
}
