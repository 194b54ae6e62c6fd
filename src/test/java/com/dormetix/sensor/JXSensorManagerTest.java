/*
 * Checks that JXSensorManager registers only the sensor types it is asked for and that the device
 * has. It forwards each event's three values and timestamp to the matching callback method and
 * unregisters on Destroy. The test installs an accelerometer and a gyroscope in Robolectric's
 * shadow manager, records callbacks as strings, and pushes events straight to the registered
 * listeners.
 */
package com.dormetix.sensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class JXSensorManagerTest {

    @Test
    public void enabledSensorsReachTheCallbackUntilDestroy() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowSensorManager shadow = shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE));
        Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor gyro = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        shadow.addSensor(acc);
        shadow.addSensor(gyro);
        // A plain list is enough: the assertions run right after each send, so delivery must
        // happen on the calling thread.
        List<String> received = new ArrayList<>();
        JXSensorManager manager = new JXSensorManager(activity, new JXSensorManager.SensorEventCallback() {
            public void onSensorLinerAccChanged(float x, float y, float z, long t) { received.add("lin " + x + " " + y + " " + z + " " + t); }
            public void onSensorAccChanged(float x, float y, float z, long t) { received.add("acc " + x + " " + y + " " + z + " " + t); }
            public void onSensorGravityChanged(float x, float y, float z, long t) { received.add("grav " + x + " " + y + " " + z + " " + t); }
            public void onSensorVectorChanged(float x, float y, float z, long t) { received.add("vec " + x + " " + y + " " + z + " " + t); }
            public void onSensorGyroscopeChanged(float x, float y, float z, long t) { received.add("gyro " + x + " " + y + " " + z + " " + t); }
        });

        assertTrue(manager.SetSensorEnable(JXSensorManager.SENSORTYPE.ACC));
        assertTrue(manager.SetSensorEnable(JXSensorManager.SENSORTYPE.GYROSCOPE));
        // No gravity sensor was added, so enabling it reports false.
        assertFalse(manager.SetSensorEnable(JXSensorManager.SENSORTYPE.GRAVITY));

        shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(acc).setValues(new float[]{1.5f, -2f, 9.75f}).setTimestamp(1000L).build());
        shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(gyro).setValues(new float[]{0.25f, 0.5f, -1f}).setTimestamp(2000L).build());
        // Values print in Java's float-to-string form, so -2f shows as -2.0, and the timestamp
        // passes through unchanged. Only acc and gyro entries means no other callback fired.
        assertEquals(List.of("acc 1.5 -2.0 9.75 1000", "gyro 0.25 0.5 -1.0 2000"), received);

        manager.Destroy();
        // Sent after Destroy; the size staying at 2 shows it no longer reaches the callback.
        shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(acc).setValues(new float[]{3f, 3f, 3f}).setTimestamp(3000L).build());
        assertEquals(2, received.size());
        // Every listener must be gone, the gyroscope's as well as the accelerometer's.
        assertTrue(shadow.getListeners().isEmpty());
    }
}
