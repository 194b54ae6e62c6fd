/*
 * Holds the fields of one skeleton detection result: body count, image width, height and rotation,
 * and a float array of 28 * 2 = 56 point values.
 */
package com.dormetix.camera.skeleton;

public class NativeBefSkeletonInfo {

    /**
     * 骨骼点数目
     */
    public static final int POINTXY_NUM = 28;

    /**
     * 检测得到的人体数目
     */
    public int num;
    /**
     * 图像宽度
     */
    public int width;
    /**
     * 图像高度
     */
    public int height;
    /**
     * 图像渲染方向(角度)
     */
    public int rotation;

    /**
     * 人体骨骼点坐标
     */
    public float pointsArray[] = new float[POINTXY_NUM * 2];

}
