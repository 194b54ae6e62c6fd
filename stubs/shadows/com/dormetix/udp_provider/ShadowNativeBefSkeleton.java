// Stand-in for the native library "native-lib-kw" (Unity's native side, not shipped): a Robolectric
// shadow of NativeBefSkeleton that keeps and logs the last skeleton Unity would get.
package com.dormetix.udp_provider;

import android.util.Log;

import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(NativeBefSkeleton.class)
public class ShadowNativeBefSkeleton {

    /** One call of setSkeleton, as Unity would get it. */
    public static class Skeleton {
        public final int width, height, rotation, num;
        public final float[] points;

        Skeleton(int width, int height, int rotation, int num, float[] points) {
            this.width = width;
            this.height = height;
            this.rotation = rotation;
            this.num = num;
            this.points = points;
        }
    }

    private static Skeleton last;

    @Implementation
    protected static synchronized void setSkeleton(int width, int height, int rotation, int num, float[] pointsArray) {
        last = new Skeleton(width, height, rotation, num, pointsArray == null ? null : pointsArray.clone());
        String line = "native-lib-kw <- setSkeleton(" + width + ", " + height + ", " + rotation + ", " + num + ", "
                + Arrays.toString(pointsArray) + ")";
        Log.i("native-lib-kw", line);
        System.out.println(line);
    }

    /** The last skeleton set, or null if none since the last reset. */
    public static synchronized Skeleton getLast() {
        return last;
    }

    @Resetter
    public static synchronized void reset() {
        last = null;
    }
}
