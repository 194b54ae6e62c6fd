/*
 * Lazily built singleton whose construction loads the imiextend.jni library and whose methods
 * forward to ImiNatives.
 */
package com.drarelio.api.imiextend;

public class ImiExtend {

    private ImiExtend() {
        // ImiNatives loads no library itself, so getInstance must run before any ImiNatives call.
        System.loadLibrary("imiextend.jni");
    }
    /**
     * The volatile field plus the second null check inside the lock ensure concurrent first calls
     * build only one instance.
     */
    private volatile static ImiExtend sInstance = null;
    public static ImiExtend getInstance() {
        if (sInstance == null) {
            synchronized (ImiExtend.class) {
                if (sInstance == null) {
                    sInstance = new ImiExtend();
                }
            }
        }
        return sInstance;
    }

    /*
     * 根据骨骼点数据计算热量，结果写入 result
     */
    public int imiCalculateCalorie(ImiExtendVector4f[] keypoints, int[] depthMapSize, float dt, ImiCalorieResult result) {
        return ImiNatives.imiCalculateCalorie(keypoints, depthMapSize, dt, result);
    }

    /*
     * 设置热量计算的部位（body\left_hand\right_hand\left_leg\right_leg）
     */
    public int imiSetCalorieType(int type, boolean enable)
    {
        return ImiNatives.imiSetCalorieType(type, enable);
    }
}
