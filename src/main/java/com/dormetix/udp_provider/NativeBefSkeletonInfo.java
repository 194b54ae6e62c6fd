/*
 * Holds one skeleton frame: size, rotation, joint count and 28 x,y float pairs.
 */
package com.dormetix.udp_provider;

public class NativeBefSkeletonInfo {
    public static final int POINTXY_NUM = 28;

    public int width;
    public int height;
    public int rotation;
    public int num;
    public float[] pointsArray = new float[POINTXY_NUM * 2];
}
