/*
 * Serializable flat record of one pose: frame width, height and rotation, a float x and y for each
 * of 14 named body points (head, three shoulder points, and left and right elbows, wrists, hips,
 * knees and ankles), plus a detected flag per point.
 */
package com.fentaria.udp_provider;

import java.io.Serializable;

public class PoseKeyPoint implements Serializable {
    public int width,height,rotation;
    public float head_x,head_y, shouler_left_x,shouler_left_y,shouler_center_x,shouler_center_y,shouler_right_x,shouler_right_y;
    public float elbow_left_x,elbow_left_y,elbow_right_x,elbow_right_y,wrist_left_x,wrist_left_y,wrist_right_x,wrist_right_y;
    public float knee_left_x,knee_left_y,knee_right_x,knee_right_y,ankle_left_x,ankle_left_y,ankle_right_x,ankle_right_y;
    public float hip_left_x,hip_left_y,hip_right_x,hip_right_y;
    /**
     * One flag per point, telling whether that point's coordinates were detected.
     */
    public boolean head_is_detect;
    public boolean shouler_left_isdetect,shouler_center_isdetect,shouler_right_isdetect;
    public boolean elbow_left_isdetect,elbow_right_isdetect,wrist_left_isdetect,wrist_right_isdetect;
    public boolean knee_left_isdetect,knee_right_isdetect,ankle_left_isdetect,ankle_right_isdetect;
    public boolean hip_left_isdetect,hip_right_isdetect;
}
