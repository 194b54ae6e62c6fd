/*
 * Connects a Flutter method channel named byte_skeleton_plugin to the ByteAlgorithmManager
 * singleton. onMethodCall sends each Dart call (initialize, destroy, getStatus,
 * isDirectDetectionMode, getDeviceOrientation) to a helper and answers once through the Result.
 * onAttachedToEngine creates the channel and stores the application context, which initialize and
 * destroy pass to the manager, so those calls depend on engine attachment having run. The activity
 * callbacks keep the current Activity, which is read only to work out display rotation. Replies go
 * back as string-keyed maps with lower-cased mode names.
 */
package com.dormetix.keepdance;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.Display;
import android.view.Surface;

import algorithm.ByteAlgorithmManager;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Locale;
import java.util.Map;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;

public final class ByteSkeletonPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {
    /**
     * The Dart side must open a channel with this exact name, or its calls never reach
     * onMethodCall.
     */
    public static final String CHANNEL_NAME = "byte_skeleton_plugin";
    public static final String TAG = "ByteSkeleton";
    
    public MethodChannel channel;
    public Context context;
    public Activity activity;
    
    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding binding) {
        channel = new MethodChannel(binding.getBinaryMessenger(), CHANNEL_NAME);
        channel.setMethodCallHandler(this);
        // Keeping the application context, not the activity, gives initialize and destroy a
        // context that stays set after the activity detaches.
        this.context = binding.getApplicationContext();
    }
    
    @Override
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        // Only the handler is removed; the channel and context fields keep their values.
        channel.setMethodCallHandler(null);
    }
    
    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        this.activity = binding.getActivity();
    }
    
    @Override
    public void onDetachedFromActivityForConfigChanges() {
        // 不释放Activity引用
    }
    
    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        // Replaces the activity kept across the configuration change, so rotation queries read the
        // new activity from here on.
        this.activity = binding.getActivity();
    }

    @Override
    public void onDetachedFromActivity() {
        // From here getDeviceOrientation falls back to 0 degrees until an activity attaches again.
        this.activity = null;
    }
    
    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // 方法名为空时按未实现处理
        switch (call.method != null ? call.method : "") {
            case "initialize":
                Object objMax = call.argument("maxPoses");
                // Missing maxPoses defaults to 1; casting to Number accepts either Integer or Long
                // from the codec, while a non-numeric value throws ClassCastException.
                int maxPoses = (objMax == null) ? 1 : ((Number) objMax).intValue();

                // 获取初始化模式
                String modeName = call.argument("mode");

                // A missing mode becomes "auto", which initializeUnified maps to InitMode.AUTO.
                ByteAlgorithmManager.InitResult initResult = initializeUnified(maxPoses, modeName != null ? modeName : "auto");
                
                // The mode enum name is lower-cased, so DIRECT_ONLY is reported as "direct_only";
                // error and timeMs are passed through unchanged.
                Map<String, Object> resultMap = MapsKt.mapOf(
                    TuplesKt.to("success", initResult.success),
                    TuplesKt.to("mode", initResult.mode.name().toLowerCase(Locale.ROOT)),
                    TuplesKt.to("error", initResult.error),
                    TuplesKt.to("timeMs", initResult.timeMs)
                );
                result.success(resultMap);
                break;
                
            case "destroy":
                destroyUnified();
                result.success(null);
                break;
                
            case "getStatus":
                Map<String, Object> statusResult = getInitializationStatus();
                result.success(statusResult);
                break;

            case "isDirectDetectionMode":
                // 检查是否为直通模式
                boolean isDirect = isDirectDetectionMode();
                result.success(isDirect);
                break;

            case "getDeviceOrientation":
                // The helper never touches result, so the success call below is the only reply.
                int orientation = getDeviceOrientation(call, result);
                result.success(orientation);
                break;

            default:
                // Both an unknown name and a null name (switched as "") end here with
                // notImplemented.
                Log.w(TAG, "未实现的方法: " + call.method);
                result.notImplemented();
                break;
        }
    }

    /**
     * 获取设备显示方向（以度为单位）
     */
    public final int getDeviceOrientation(MethodCall call, MethodChannel.Result result) {
        // This reads the attached activity's display; the field is set in onAttachedToActivity or
        // on reattach. With no activity attached the rotation reads as 0.
        Display display = getActivity() != null ? getActivity().getDisplay() : null;
        // With no activity or display, the rotation is taken as ROTATION_0.
        int rotation = display != null ? display.getRotation() : Surface.ROTATION_0;

        int degrees;
        // Maps the Surface rotation constant to degrees, e.g. ROTATION_270 gives 270; any other
        // value gives 0.
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            default:
                degrees = 0;
                break;
        }

        return degrees;
    }
    
    /**
     * 统一初始化算法
     */
    private ByteAlgorithmManager.InitResult initializeUnified(int maxPoses, String mode) {
        // Lower-casing with Locale.ROOT makes the match case-insensitive on every device locale,
        // e.g. "Direct" becomes "direct"; any unmatched string falls to DIRECT_ONLY, so AUTO needs
        // exactly "auto".
        String normalizedMode = mode.toLowerCase(Locale.ROOT);

        ByteAlgorithmManager.InitMode algorithmMode;
        switch (normalizedMode) {
            case "direct":
                algorithmMode = ByteAlgorithmManager.InitMode.DIRECT_ONLY;
                break;
            case "compatible":
                Log.w(TAG, "⚠️ 警告：兼容模式在ImageStreamProcessor中已不可用，建议使用direct模式");
                algorithmMode = ByteAlgorithmManager.InitMode.COMPATIBLE_ONLY;
                break;
            case "auto":
                algorithmMode = ByteAlgorithmManager.InitMode.AUTO;
                Log.i(TAG, "AUTO模式：将优先使用直通检测模式");
                break;
            default:
                Log.w(TAG, "未知的初始化模式: " + mode + ", 使用DIRECT模式（推荐）");
                algorithmMode = ByteAlgorithmManager.InitMode.DIRECT_ONLY;
                break;
        }
        
        ByteAlgorithmManager manager = ByteAlgorithmManager.getInstance();
        // The context is the one stored in onAttachedToEngine; it is null if the engine never
        // attached.
        return manager.initialize(getContext(), maxPoses, algorithmMode);
    }
    
    /**
     * 统一销毁算法
     */
    private void destroyUnified() {
        // Uses the same stored context that initialize passed to the manager.
        ByteAlgorithmManager.getInstance().destroy(getContext());
    }
    
    /**
     * 检查是否为直通检测模式
     *
     * @return 已初始化且当前为DIRECT_ONLY模式时返回true
     */
    private boolean isDirectDetectionMode() {
        // Any exception from the manager is logged and reported as false, so Dart always gets a
        // boolean.
        try {
            ByteAlgorithmManager manager = ByteAlgorithmManager.getInstance();
            if (manager.isInitialized()) {
                ByteAlgorithmManager.InitMode currentMode = manager.getCurrentMode();
                // 直通模式条件：只支持DIRECT_ONLY模式（ImageStreamProcessor要求）
                boolean isDirect = currentMode == ByteAlgorithmManager.InitMode.DIRECT_ONLY;
                Log.d(TAG, "当前初始化模式: " + currentMode.name() + ", 是否直通模式: " + isDirect);
                if (!isDirect) {
                    Log.w(TAG, "⚠️ 警告：当前为" + currentMode.name() + "模式，但ImageStreamProcessor只支持直通模式");
                }
                // Initialized in AUTO or COMPATIBLE_ONLY mode still returns false; only
                // DIRECT_ONLY returns true.
                return isDirect;
            } else {
                // 默认返回false（按ImageStreamProcessor要求，只支持直通模式）
                Log.d(TAG, "算法未初始化，默认返回false（ImageStreamProcessor只支持直通模式）");
                return false;
            }
        } catch (Exception e) {
            Log.w(TAG, "检查直通模式失败: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * 获取初始化状态
     */
    private Map<String, Object> getInitializationStatus() {
        ByteAlgorithmManager manager = ByteAlgorithmManager.getInstance();
        // Unlike isDirectDetectionMode, this has no try/catch, so an exception from the manager
        // leaves onMethodCall without a reply.
        return MapsKt.mapOf(
            TuplesKt.to("initialized", manager.isInitialized()),
            TuplesKt.to("mode", manager.getCurrentMode().name().toLowerCase(Locale.ROOT)),
            TuplesKt.to("maxPoses", manager.getMaxPoses()),
            TuplesKt.to("statusInfo", manager.getStatusInfo())
        );
    }
    
    // Getter方法
    public final MethodChannel getChannel() {
        return channel;
    }
    
    /**
     * These setters let other code replace the fields; getContext and getActivity are the reads
     * the helpers above depend on.
     */
    public final void setChannel(MethodChannel channel) {
        this.channel = channel;
    }
    
    public final Context getContext() {
        return context;
    }
    
    public final void setContext(Context context) {
        this.context = context;
    }
    
    public final Activity getActivity() {
        return activity;
    }
    
    public final void setActivity(Activity activity) {
        this.activity = activity;
    }
}
