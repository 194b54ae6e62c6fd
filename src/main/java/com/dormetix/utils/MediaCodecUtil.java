/*
 * Probes the device's MediaCodecList for video decoders. getCodecNames walks every codec, skips
 * encoders and lowercased names starting with "omx.google", and returns the lowercased names. With
 * isVideo true it keeps only names containing "avc" or "hevc" and strips their ".video" and
 * ".decoder" parts. The two support checks pass isVideo false, log the first matching name, and
 * return true on it.
 */
package com.dormetix.utils;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

import java.util.ArrayList;
import java.util.List;

public class MediaCodecUtil {

    public static boolean isH265DecoderSupport() {
        List<String> codecNames = getCodecNames(false);
        for (String codec : codecNames) {
            // The name must contain "hevc" and must not start with "omx.mtk", so
            // "omx.qcom.video.decoder.hevc" counts but "omx.mtk.video.decoder.hevc" does not.
            if (!codec.startsWith("omx.google")
                    && !codec.startsWith("omx.mtk")
                    && codec.contains("hevc")) {
                UnityLog.logi(codec);
                return true;
            }
        }
        UnityLog.logi("no hevc decoder");
        return false;
    }


    public static boolean isH264DecoderSupport() {
        List<String> codecNames = getCodecNames(false);
        for (String codec : codecNames) {
            // Any name containing "avc" counts, whatever its vendor prefix.
            if (!codec.startsWith("omx.google")
                    && codec.contains("avc")) {
                UnityLog.logi(codec);
                return true;
            }
        }
        UnityLog.logi("no avc decoder");
        return false;
    }

    public static List<String> getCodecNames(boolean isVideo) {
        List<String> codecs = new ArrayList<>();

        final int codecCount = MediaCodecList.getCodecCount();
        for (int i = 0; i < codecCount; i++) {
            MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
            if (!info.isEncoder()) {
                // Lowercasing makes the prefix and substring checks here and in both callers
                // case-insensitive.
                String name = info.getName().toLowerCase();
                if (name.startsWith("omx.google")) {
                    continue;
                }

                if (isVideo) {
                    if (name.contains("avc") || name.contains("hevc")) {

                        try {
                            // For example, "omx.qcom.video.decoder.avc" becomes "omx.qcom.avc".
                            name = name.replace(".video", "");
                            name = name.replace(".decoder", "");
                        } catch (Exception e) {
                        }
                        codecs.add(name);

                    }
                } else {
                    codecs.add(name);
                }
            }
        }
        return codecs;
    }

}
