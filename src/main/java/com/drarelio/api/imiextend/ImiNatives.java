package com.drarelio.api.imiextend;

/**
 * Static JNI bindings that load no library of their own, so ImiExtend's constructor must run
 * first.
 */
public class ImiNatives {

    ImiNatives() {}

    static public native int imiCalculateCalorie(ImiExtendVector4f[] keypoints,
            int[] depthMapSize,
            float dt,
            ImiCalorieResult result);

    static public native int imiSetCalorieType(int type, boolean enable);
}
