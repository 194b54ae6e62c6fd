package com.dormetix.camera;

/**
 * Mutable holder that lets native code return an object through mData.
 */
public class JXOutArg<T> {

    public JXOutArg()
    {

    }

    public T mData;

}
