/*
 * Sends fake accelerometer events through Robolectric's sensor manager shadow to
 * JXSensorBasedGestureRecognition. It checks that only moving samples reach the end of its
 * filtering, counted as log entries under TAG. Filtering runs on a looper thread named acc-filter,
 * which the test finds and idles by hand so delivery happens at known points. Destroy must then
 * unregister the listener and end that thread.
 */
package com.dormetix.sensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class JXSensorBasedGestureRecognitionTest {
    /**
     * The test measures passing samples by the number of log entries under this tag.
     */
    private static final String TAG = "ImiSensorBasedGestureRe";

    @Test
    public void onlyMovingSamplesPassBothFiltersUntilDestroy() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowSensorManager shadow = shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE));
        Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadow.addSensor(acc);
        JXSensorBasedGestureRecognition recognition = new JXSensorBasedGestureRecognition(activity);
        Looper filterLooper = null;
        // Keeps only a live thread, skipping loopers left by earlier instances whose threads have
        // ended.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if ("acc-filter".equals(looper.getThread().getName()) && looper.getThread().isAlive()) {
                filterLooper = looper;
            }
        }
        assertNotNull(filterLooper);
        // One event object carries every sample, as the sensor framework reuses it.
        SensorEvent event = SensorEventBuilder.newBuilder()
                .setSensor(acc).setValues(new float[]{0f, 0f, 9.80665f}).build();

        // Lying flat and still: filtered out as idle.
        for (int i = 0; i < 5; i++) {
            // Alternates z between 9.80665 and 9.85665; a 0.05 swing must still count as idle.
            event.values[2] = 9.80665f + (i % 2) * 0.05f;
            shadow.sendSensorEventToListeners(event);
        }
        // Runs the queued samples on the filter thread before the log is checked.
        shadowOf(filterLooper).idle();
        assertTrue(ShadowLog.getLogsForTag(TAG).isEmpty());

        // Shaken: both samples, sent before the filter thread runs, reach the handler.
        event.values[0] = 4f;
        event.values[1] = -3f;
        event.values[2] = 6f;
        // Because the event object is reused, a filter that kept the event itself would see both
        // samples as the last one. Expecting two entries checks that each sample's values are
        // taken when it is sent.
        shadow.sendSensorEventToListeners(event);
        event.values[0] = -2f;
        event.values[1] = -7f;
        event.values[2] = 12f;
        shadow.sendSensorEventToListeners(event);
        shadowOf(filterLooper).idle();
        assertEquals(2, ShadowLog.getLogsForTag(TAG).size());

        Thread filterThread = filterLooper.getThread();
        recognition.Destroy();
        assertTrue(shadow.getListeners().isEmpty());
        // The bounded join means a thread that never quits fails the next assertion instead of
        // hanging the test.
        filterThread.join(5000);
        assertFalse(filterThread.isAlive());
    }
}
