/*
 * Calorie and distance for one body part, both zero until filled.
 */
package com.drarelio.api.imiextend;

public class ImiJoint {
    public float calorie = 0.0f;    //!< 热量
    public float dist = 0.0f;       //!< 运动距离
}
