/*
 * Public-field record of an index, type, default frame index and JXSize list.
 */
package com.dormetix.camera.bean;

import java.util.List;

public class JXFormat{
    public int index;
    public int type;
    public List<JXSize> sizes;
    public int defaultFrameIndex;
}
