package com.fentaria.udp_provider;

public class NativeBefSkeleton {

    // Used to load the 'native-lib-kw' library on application startup.
    static {
        System.loadLibrary("native-lib-kw");
    }

    /**
     * Called from the receiver thread for each joints frame, and from the processer thread on the
     * last disconnect.
     */
    public native static void setSkeleton(int width, int height, int rotation, int num, float[] pointsArray);

}
