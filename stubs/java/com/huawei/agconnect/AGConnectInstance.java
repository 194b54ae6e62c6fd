// Stand-in for Huawei AppGallery Connect's entry point (a host service, not served).
// It only remembers that it was initialised.
package com.huawei.agconnect;

import android.content.Context;

public class AGConnectInstance {
    private static AGConnectInstance instance;

    public static AGConnectInstance getInstance() {
        return instance;
    }

    public static synchronized void initialize(Context context) {
        if (instance == null) {
            instance = new AGConnectInstance();
        }
    }
}
