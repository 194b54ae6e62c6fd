/*
 * Serializable pose record for one frame, the element type passed to the listener's
 * onSkeletonDetect list.
 */
package com.dormetix.udp_provider;

import java.io.Serializable;

public class PoseKeyPoint implements Serializable {
    /**
     * Fourteen detection flags, one per joint: head, shoulder centre, then left and right
     * shoulder, elbow, wrist, hip, knee and ankle.
     */
    public boolean head_is_detect;
    public boolean shouler_center_isdetect;
    public boolean shouler_left_isdetect;
    public boolean shouler_right_isdetect;
    public boolean elbow_left_isdetect;
    public boolean elbow_right_isdetect;
    public boolean wrist_left_isdetect;
    public boolean wrist_right_isdetect;
    public boolean hip_left_isdetect;
    public boolean hip_right_isdetect;
    public boolean knee_left_isdetect;
    public boolean knee_right_isdetect;
    public boolean ankle_left_isdetect;
    public boolean ankle_right_isdetect;
    /**
     * Each joint flag above has a matching x and y coordinate pair here, in the same joint order.
     */
    public float head_x;
    public float head_y;
    public float shouler_center_x;
    public float shouler_center_y;
    public float shouler_left_x;
    public float shouler_left_y;
    public float shouler_right_x;
    public float shouler_right_y;
    public float elbow_left_x;
    public float elbow_left_y;
    public float elbow_right_x;
    public float elbow_right_y;
    public float wrist_left_x;
    public float wrist_left_y;
    public float wrist_right_x;
    public float wrist_right_y;
    public float hip_left_x;
    public float hip_left_y;
    public float hip_right_x;
    public float hip_right_y;
    public float knee_left_x;
    public float knee_left_y;
    public float knee_right_x;
    public float knee_right_y;
    public float ankle_left_x;
    public float ankle_left_y;
    public float ankle_right_x;

    public float ankle_right_y;
    /**
     * Frame dimensions and rotation that the joint coordinates belong to.
     */
    public int width;
    public int height;
    public int rotation;
}
