/*
 * Feeds three acceleration samples to a TrainUnit and checks that stopFeedData closes them into
 * one stored gesture. A second stop with no new samples returns false. A sample sent after the
 * stop must neither join that gesture nor start a new stored one. The private trainsequence vector
 * is read by reflection.
 */
package com.dormetix.sensor.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Vector;

@RunWith(RobolectricTestRunner.class)
public class TrainUnitTest {

    @Test
    public void stopFeedDataClosesTheGestureOnlyWhenSamplesCame() throws Exception {
        TrainUnit unit = new TrainUnit();
        unit.accelerationReceived(new AccelerationEvent(0.1, 0.9, 1.0));
        unit.accelerationReceived(new AccelerationEvent(0.4, 0.5, 0.8));
        unit.accelerationReceived(new AccelerationEvent(0.7, 0.2, 0.6));

        assertTrue(unit.stopFeedData());
        // No samples arrived since the last stop, so nothing is closed and false comes back.
        assertFalse(unit.stopFeedData());
        unit.accelerationReceived(new AccelerationEvent(0.3, 0.3, 0.3));

        // The vector is private, so reflection is the only way to count the stored gestures and
        // their samples.
        Field field = TrainUnit.class.getDeclaredField("trainsequence");
        field.setAccessible(true);
        @SuppressWarnings("unchecked")
        Vector<Gesture> sequence = (Vector<Gesture>) field.get(unit);
        assertEquals(1, sequence.size());
        assertEquals(3, sequence.get(0).getCountOfData());
    }
}
