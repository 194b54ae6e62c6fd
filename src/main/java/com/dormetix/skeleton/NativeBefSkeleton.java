/*
 * Hands one frame's image size, rotation, person count and keypoint array to the native library
 * loaded when the class initialises.
 */
package com.dormetix.skeleton;

public class NativeBefSkeleton
{
    public static native void setSkeleton(int width,int height,int rot,int num,float[] points);
    static
    {
        System.loadLibrary( "native-lib" );
    }
}
