package com.drarelio.api.imiextend;

/**
 * One keypoint passed to imiCalculateCalorie: its x, y, z position and a fourth value w.
 */
public class ImiExtendVector4f {
    /**
     * All four values start at zero until the caller sets them.
     */
    public float x = 0.0f;
    public float y = 0.0f;
    public float z = 0.0f;
    public float w = 0.0f;
}
