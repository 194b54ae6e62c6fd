/*
 * Runs at process start to initialize AGConnect when no instance exists and to pre-initialize the
 * Umeng SDK with a key and channel. If that throws, it retries once with the "tv_official"
 * channel. Each step has its own try/catch, so a failure is logged and startup goes on.
 */
package com.dormetix.keepdance;

import android.app.Application;
import android.util.Log;

import com.huawei.agconnect.AGConnectInstance;
import com.umeng.commonsdk.UMConfigure;

/**
 * Flutter应用主类
 * 负责初始化必要的服务
 */
public final class MainApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        
        // 初始化华为AppGallery Connect服务
        try {
            // Initializes only when no instance exists yet, so an existing instance is left in
            // place.
            if (AGConnectInstance.getInstance() == null) {
                AGConnectInstance.initialize(getApplicationContext());
                Log.i("HuaweiAGC", "华为AGConnect服务初始化成功");
            }
        } catch (Exception e) {
            Log.e("HuaweiAGC", "华为AGConnect服务初始化失败", e);
        }
        
        // 友盟SDK预初始化
        try {
            String appkey = "YOUR_UMENG_APPKEY";

            // 设置渠道（根据实际发布渠道修改）
            String channel = "dangbei_market";
            
            // 详细的初始化日志
            Log.i("UMeng", "开始友盟SDK智能预初始化");
            Log.i("UMeng", "Appkey: " + appkey);
            Log.i("UMeng", "渠道: " + channel + " (来自ChannelConfig)");
            
            // 初始化友盟预初始化SDK
            UMConfigure.preInit(this, appkey, channel);

            // Logging is turned on only after preInit returns without throwing.
            UMConfigure.setLogEnabled(true);
            Log.i("UMeng", "友盟Flutter SDK预初始化成功");

            // APM SDK预初始化日志
            Log.i("UMengAPM", "友盟APM Flutter SDK预初始化完成，AppKey: " + appkey + ", Channel: " + channel);
            Log.i("UMengAPM", "注意：纯Flutter项目无需调用UMConfigure.init，由Flutter层处理");

        } catch (Exception e) {
            Log.e("UMeng", "友盟SDK预初始化失败", e);
            // 失败时降级到官网渠道
            try {
                Log.w("UMeng", "使用兜底配置重试");
                // The retry keeps the same key but uses the "tv_official" channel; if it also
                // throws, the error is only logged.
                UMConfigure.preInit(this, "YOUR_UMENG_APPKEY", "tv_official");
                UMConfigure.setLogEnabled(true);
                Log.i("UMeng", "友盟Flutter SDK兜底预初始化成功");

                // 兜底APM预初始化日志
                Log.i("UMengAPM", "友盟APM Flutter SDK兜底模式完成");
            } catch (Exception ex) {
                Log.e("UMeng", "友盟SDK兜底初始化也失败", ex);
            }
        }
    }
}
