/*
 * Width and height pair ordered by width only, returning 1 when wider, else -1.
 */
package com.dormetix.camera.bean;

public class JXSize implements Comparable<JXSize>{
    public int width;
    public int height;

    @Override
    public int compareTo(JXSize o) {
        return this.width>o.width? 1:-1;
    }
}
