/*
 * Hosts the Flutter UI, adds the app's plugins to the engine, and relays audio focus and lifecycle
 * between Android and Dart. Dart controls focus through "audio_focus_control", focus changes go
 * out on "audio_focus", and pause/resume go out on "app_lifecycle". The AudioFocusHelper is
 * created in onCreate and released and nulled in onDestroy. Every handler checks it for null, so
 * calls without a helper answer false for requestFocus and hasAudioFocus and true for
 * abandonFocus. onCreate also tries to set a vendor window flag through reflection and skips it
 * silently when unavailable.
 */
package com.dormetix.keepdance;

import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import algorithm.AlgorithmPlugin;

import audio.AudioFocusHelper;
import audio.AudioPlugin;

import bridge.BridgePlugin;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import kotlin.Unit;

/**
 * Flutter主Activity
 * 集成字节舞蹈算法插件
 * 音频焦点管理支持
 */
public final class MainActivity extends FlutterActivity {
    /**
     * Null before onCreate and after onDestroy; every user checks for null first.
     */
    public AudioFocusHelper audioFocusHelper;
    
    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        // 显式注册字节舞蹈算法插件
        super.configureFlutterEngine(flutterEngine);
        // This instance is the one that receives calls on the byte_skeleton_plugin channel.
        flutterEngine.getPlugins().add(new ByteSkeletonPlugin());
        flutterEngine.getPlugins().add(new AlgorithmPlugin());
        flutterEngine.getPlugins().add(new BridgePlugin());
        flutterEngine.getPlugins().add(new AudioPlugin());
        
        // 设置音频焦点通道
        setupAudioFocusChannel(flutterEngine);
    }
    
    /**
     * 设置音频焦点控制通道
     */
    public final void setupAudioFocusChannel(FlutterEngine flutterEngine) {
        MethodChannel channel = new MethodChannel(
            flutterEngine.getDartExecutor().getBinaryMessenger(),
            "audio_focus_control"
        );
        
        // The lambda reads audioFocusHelper at each call rather than at registration, so it sees a
        // helper created after this handler was set.
        channel.setMethodCallHandler(((call, result) -> {
            // 方法名为空时按未实现处理
            switch (call.method != null ? call.method : "") {
                case "requestFocus":
                    // Short-circuits to false when there is no helper.
                    boolean granted = audioFocusHelper != null && audioFocusHelper.requestFocus();
                    result.success(granted);
                    break;
                    
                case "abandonFocus":
                    if (audioFocusHelper != null) {
                        audioFocusHelper.abandonFocus();
                    }
                    // Answers true whether or not a helper existed to abandon focus.
                    result.success(true);
                    break;
                    
                case "hasAudioFocus":
                    boolean hasFocus = audioFocusHelper != null && audioFocusHelper.hasAudioFocus();
                    result.success(hasFocus);
                    break;
                    
                default:
                    result.notImplemented();
                    break;
            }
        }));
    }
    
    /**
     * 发送音频焦点事件到Flutter
     */
    public final void sendAudioFocusEvent(String event) {
        FlutterEngine engine = getFlutterEngine();
        if (engine != null) {
            DartExecutor engineExecutor = engine.getDartExecutor();
            BinaryMessenger messenger = engineExecutor == null ? null : engineExecutor.getBinaryMessenger();
            if (messenger != null) {
                // A new channel object is made per event and no result callback is passed, so
                // Dart's reply is ignored; without an engine or messenger the event is dropped.
                new MethodChannel(messenger, "audio_focus").invokeMethod(event, null);
            }
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate so the window returned by getWindow is set up.
        applyHuaweiWindowFlags(getWindow());
        
        // 初始化音频焦点管理器
        audioFocusHelper = new AudioFocusHelper(this);
        
        // 设置焦点变化监听
        audioFocusHelper.setOnAudioFocusGained(() -> {
            // The setters take functions returning Kotlin Unit, hence the explicit Unit.INSTANCE;
            // each listener forwards its event name as the Dart method name.
            dispatchAudioFocusEvent(MainActivity.this, "onAudioFocusGained");
            return Unit.INSTANCE;
        });

        audioFocusHelper.setOnAudioFocusLost(() -> {
            dispatchAudioFocusEvent(MainActivity.this, "onAudioFocusLost");
            return Unit.INSTANCE;
        });

        audioFocusHelper.setOnAudioFocusLostTransient(() -> {
            dispatchAudioFocusEvent(MainActivity.this, "onAudioFocusLostTransient");
            return Unit.INSTANCE;
        });

        audioFocusHelper.setOnAudioFocusLostCanDuck(() -> {
            dispatchAudioFocusEvent(MainActivity.this, "onAudioFocusLostCanDuck");
            return Unit.INSTANCE;
        });
    }

    /**
     * Static bridge used by the listeners; it only forwards to the activity's sendAudioFocusEvent.
     */
    public static final void dispatchAudioFocusEvent(MainActivity activity, String event) {
        activity.sendAudioFocusEvent(event);
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // 应用暂停时释放音频焦点
        if (audioFocusHelper != null) {
            // Focus is abandoned before Dart is told about the pause.
            audioFocusHelper.abandonFocus();
        }
        
        // 发送生命周期事件
        FlutterEngine engine = getFlutterEngine();
        if (engine != null) {
            DartExecutor engineExecutor = engine.getDartExecutor();
            BinaryMessenger messenger = engineExecutor == null ? null : engineExecutor.getBinaryMessenger();
            if (messenger != null) {
                new MethodChannel(messenger, "app_lifecycle").invokeMethod("onPause", null);
            }
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // 应用恢复时发送生命周期事件
        FlutterEngine engine = getFlutterEngine();
        if (engine != null) {
            DartExecutor engineExecutor = engine.getDartExecutor();
            BinaryMessenger messenger = engineExecutor == null ? null : engineExecutor.getBinaryMessenger();
            if (messenger != null) {
                new MethodChannel(messenger, "app_lifecycle").invokeMethod("onResume", null);
            }
        }
    }
    
    @Override
    public void onDestroy() {
        // 清理音频焦点资源
        if (audioFocusHelper != null) {
            // Released and then nulled so later channel calls take the null branches.
            audioFocusHelper.release();
        }
        audioFocusHelper = null;
        
        // Called after cleanup so the helper is released while the activity is still alive.
        super.onDestroy();
    }

    public final void applyHuaweiWindowFlags(Window window) {
        if (window == null) {
            return;
        }
        WindowManager.LayoutParams featureDrawAfterWindowLayoutParams = window.getAttributes();
        try {
            // Looking the class up by name lets this run where it does not exist; every failure in
            // the chain, such as a missing class or method or a failed invoke, is caught and
            // ignored.
            Class<?> layoutParamsExCls = Class.forName("com.huawei.android.view.LayoutParamsEx");
            Constructor<?> con = layoutParamsExCls.getConstructor(WindowManager.LayoutParams.class);
            Object layoutParamsExObj = con.newInstance(featureDrawAfterWindowLayoutParams);
            Method method = layoutParamsExCls.getMethod("addHwFlags", int.class);
            method.invoke(layoutParamsExObj, 65536);
        } catch (Exception exception) {
        }
    }
}
