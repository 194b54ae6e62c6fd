/*
 * Reads the latest frame buffer and its width, height and rotation code from a native library that
 * loads when the class is first used.
 */
package com.dormetix.skeleton;

import java.nio.ByteBuffer;

public class NativeDetectSkeleton
{
    public static native ByteBuffer getData();

    public static native int getWidth();

    public static native int getHeight();

    public static native int getRotation();

    static
    {
        System.loadLibrary( "native-lib-tt" );
    }
}
