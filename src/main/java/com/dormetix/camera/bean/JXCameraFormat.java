/*
 * Plain data holder whose only member is a public list of JXFormat entries.
 */
package com.dormetix.camera.bean;

import java.util.List;

public class JXCameraFormat {
    public List<JXFormat> formats;
}
