/*
 * Drives a native memoji matching pipeline from the effect_proxy library. init must run first and
 * builds everything in a fixed order: face detect handle, face attribute handle, the main handle,
 * a license check, then four models. memojiMatchDetect then runs the pipeline on one image buffer
 * and fills a new BefMemojiMatchInfo, and release frees the native side.
 */
package com.bytedance.labcv.effectsdk;

import android.content.Context;
import android.util.Log;

import java.nio.ByteBuffer;

public class MemojiMatch {
    static final String TAG = "MemojiMatch";

    static {
        // The library loads once, when the class is first initialised; if it cannot be found,
        // class initialisation fails and no instance can be used.
        System.loadLibrary("effect_proxy");
    }

    private long mNativePtr;
    private long mFaceDetectPtr;
    private long mFaceAttrPtr;
    private long mHairParserPtr;

    /**
     * Stops at the first step that returns nonzero, logs which step failed and returns that same
     * code; 0 means every step succeeded.
     */
    public int init(
    Context context,
    String face_detect_model,
    String face_detect_config,
    String face_attri_model,
    String hair_parser_config,
    String hair_model,
    String glasses_model,
    String facial_model,
    String feature_source_model,
    String license_path) {
        int ret = -1;

        ret = nativeCreateFaceDetectHandle(context, face_detect_model, face_detect_config, license_path);
        if (0 != ret) {
            Log.e(TAG, "init face detect handle failed");
            return ret;
        }

        ret = nativeCreateFaceAttrHandle(context, face_attri_model, license_path);
        if (0 != ret) {
            Log.e(TAG, "init face attr handle failed");
            return ret;
        }

        ret = nativeCreateHandle();
        if (0 != ret) {
            Log.e(TAG, "create memoji match handle failed");
            return ret;
        }

        // The license is checked only after the main handle exists and before any model is loaded.
        ret = nativeCheckLicense(context, license_path);
        if (0 != ret) {
            Log.e(TAG, "check memoji match license failed");
            return ret;
        }

        // The type id selects the model slot, matching the log texts: 2 facial, 0 hair, 1 glasses,
        // 3 feature source, loaded in that order.
        ret = nativeLoadModel(2, facial_model);
        if (0 != ret) {
            Log.e(TAG, "load memoji match model: facial failed");
            return ret;
        }

        ret = nativeLoadModel(0, hair_model);
        if (0 != ret) {
            Log.e(TAG, "load memoji match model: hair failed");
            return ret;
        }

        ret = nativeLoadModel(1, glasses_model);
        if (0 != ret) {
            Log.e(TAG, "load memoji match model: glasses failed");
            return ret;
        }

        ret = nativeLoadModel(3, feature_source_model);
        if (0 != ret) {
            Log.e(TAG, "load memoji match model: feature source failed");
            return ret;
        }

        return 0;
    }

    /**
     * Passes the buffer with its format value, width, height, stride and rotation id to
     * nativeDetect. A new result object is made per call, and null is returned whenever
     * nativeDetect reports nonzero, so callers must null-check.
     */
    public BefMemojiMatchInfo memojiMatchDetect(ByteBuffer dst_mask,
    BytedEffectConstants.PixlFormat fmt, int width, int height, int stride,
    BytedEffectConstants.Rotation rotation) {
        BefMemojiMatchInfo memoji_match_info = new BefMemojiMatchInfo();

        int ret = nativeDetect(dst_mask, fmt.getValue(), width, height, stride, rotation.id,
        memoji_match_info);
        if (ret != 0) {
            // This log uses its own tag rather than TAG, so filtering on MemojiMatch will not show
            // it.
            Log.e("bef_effect_ai", "nativeDetect result " + ret);
            return null;
        }
        return memoji_match_info;
    }

    public void release() {
        nativeRelease();
    }

    private native int nativeCreateFaceDetectHandle(Context context,
                                                   String faceDetectModelPath,
                                                   String faceDetectConfigPath,
                                                   String licenseName);

    private native int nativeCreateFaceAttrHandle(Context context,
                                                 String faceAttrModelPath,
                                                 String licenseName);

    private native int nativeCreateHandle();

    private native int nativeCheckLicense(Context context, String licenseName);

    private native int nativeLoadModel(int type, String path);

    private native int nativeDetect(ByteBuffer dst_mask, int format, int width, int height, int stride,
    int rotate, BefMemojiMatchInfo memoji_match_info);

    private native void nativeRelease();

    private native int nativeCreateHairParserHandle(Context context,
                                                   String hairParserModelPath,
                                                   String licenseName);
}
