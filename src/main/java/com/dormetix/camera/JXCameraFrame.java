/*
 * A plain data holder for one camera frame: pixel format, size, data buffer, frame number,
 * timestamp and frame rate.
 */
package com.dormetix.camera;

import java.nio.ByteBuffer;

public class JXCameraFrame {
        public int mPixelFormat;

        public int mWidth;

        public int mHeight;

        public int mSize;

        public ByteBuffer mData;

        public int mFrameNum;

        public long mTimeStamp;

        public int mFps;

        public int type ;
    }
