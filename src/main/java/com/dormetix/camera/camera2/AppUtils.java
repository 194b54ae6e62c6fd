/*
 * Holds one static flag, read through isAccGlReadPixels, that starts out true.
 */
package com.dormetix.camera.camera2;

public class AppUtils {

    private static boolean accGlReadPixels = true;



    public static boolean isAccGlReadPixels() {
        return accGlReadPixels;
    }



}
