/*
 * Checks that IdleStateFilter returns a sample only when it differs from the previous one by more
 * than its threshold, and that reset forgets the previous sample.
 */
package com.dormetix.sensor.filter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IdleStateFilterTest {

    @Test
    public void passesOnlyAChangeOverSensitivityFromThePreviousSample() {
        IdleStateFilter filter = new IdleStateFilter();
        // The first sample has nothing to compare with, so it is held back.
        assertNull(filter.filter(new double[]{0, 1, 1}));
        assertNull(filter.filter(new double[]{0, 1, 1}));
        // A change of 0.1 in x is held back, while 0.1000001 in z below passes, so the threshold
        // sits at 0.1.
        assertNull(filter.filter(new double[]{0.1, 1, 1}));
        double[] moved = {0.1, 1, 1.1000001};
        assertArrayEquals(moved, filter.filter(moved), 0);

        filter.reset();
        // After reset this counts as a first sample again, so even a large jump is held back.
        assertNull(filter.filter(new double[]{0.9, 0, 0}));
    }
}
