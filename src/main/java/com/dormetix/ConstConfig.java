/*
 * Shared constants: a Unity build flag and an HEVC support key.
 */
package com.dormetix;

public class ConstConfig {
    public static final boolean BUILD_FOR_UNITY = true;
    // 是否支持h265
    public static final String HEVC_SUPPORT = "hevc_support";
}
