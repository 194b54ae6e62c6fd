/*
 * Reusable holder for one frame's image size, rotation, person count and flattened x/y keypoint
 * coordinates.
 */
package com.dormetix.skeleton;

public class NativeBefSkeletonInfo
{
    /**
     * Floats per person, as an x and a y for each of 14 keypoints; the array holds two people.
     */
    public static final int POINTXY_NUM=28;

    // 图像格式
    public int width;
    public int height;
    public int rotation;

    public int num; //检测到的人数
    public float[] pointsArray = new float[POINTXY_NUM*2];
}
