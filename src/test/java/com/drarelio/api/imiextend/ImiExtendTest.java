/*
 * Calls the ImiExtend singleton under Robolectric. It sets the left-hand calorie type, which must
 * return 0. It then feeds 20 synthetic keypoints to the calorie calculation, which must answer
 * with a nonzero code and leave the left-hand result at zero calories with no wave.
 */
package com.drarelio.api.imiextend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImiExtendTest {

    @Test
    public void calorieTypeIsSetAndCalculationAnswers() {
        ImiExtend extend = ImiExtend.getInstance();

        // toNative converts the enum into the form the call expects; 0 is the expected return.
        assertEquals(0, extend.imiSetCalorieType(ImiCalorieType.CALORIE_TYPE_LEFT_HAND.toNative(), true));

        // Point i sits at (i, 2i) with z 1000 and w 1; for example point 3 is (3, 6, 1000, 1).
        ImiExtendVector4f[] keypoints = new ImiExtendVector4f[20];
        for (int i = 0; i < keypoints.length; i++) {
            keypoints[i] = new ImiExtendVector4f();
            keypoints[i].x = i;
            keypoints[i].y = 2 * i;
            keypoints[i].z = 1000;
            keypoints[i].w = 1;
        }
        ImiCalorieResult result = new ImiCalorieResult();
        // The frame size is passed as a two-int array and the time step as 0.033f.
        assertNotEquals(0, extend.imiCalculateCalorie(keypoints, new int[] {640, 480}, 0.033f, result));
        // With a nonzero return the result keeps its constructed values: 0 calories and isWave
        // false.
        assertEquals(0f, result.retLeftHand.hand.calorie, 0f);
        assertFalse(result.retLeftHand.isWave);
    }
}
