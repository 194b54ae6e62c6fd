/*
 * Wraps the Android SensorManager so a caller can enable sensors one type at a time and receive
 * their readings through one callback interface. Every enabled sensor shares one listener at
 * SENSOR_DELAY_GAME, and fireEvent routes each event by its Android sensor type to the matching
 * callback method with the first three values and the timestamp. Destroy unregisters that listener
 * and drops the manager reference, so SetSensorEnable must not be called afterwards.
 */
package com.dormetix.sensor;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class JXSensorManager {
    private SensorManager mSensorManager;
    private SensorEventCallback mCallBack;

    /**
     * Chooses which Android sensor SetSensorEnable registers; dispatch in fireEvent uses the
     * Android type constant, not this enum.
     */
    public enum SENSORTYPE {
        ACC,//加速度
        LINER_ACC,//线性加速度，不包括重力
        GAME_ROTATION_VECTOR,//旋转向量，
        GRAVITY,//重力
        GYROSCOPE//陀螺仪
    }

    /**
     * A null callback is allowed; fireEvent then discards every event.
     */
    public JXSensorManager(Activity activity, SensorEventCallback callback) {
        this.mCallBack = callback;
        mSensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
    }

    /**
     * Returns true when the device has a default sensor of the requested type and the shared
     * listener is registered for it; several types can be enabled on the same listener.
     */
    public boolean SetSensorEnable(SENSORTYPE sensorType) {
        switch (sensorType) {
            case ACC:
                Sensor accelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                if (null != accelerometer) {
                    mSensorManager.registerListener(sensorEventListener, accelerometer,
                            SensorManager.SENSOR_DELAY_GAME);
                    return true;
                }
                break;
            case LINER_ACC:
                Sensor linearAcceleration = mSensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
                if (null != linearAcceleration) {
                    mSensorManager.registerListener(sensorEventListener, linearAcceleration,
                            SensorManager.SENSOR_DELAY_GAME);
                    return true;
                }
                break;
            case GYROSCOPE:
                Sensor gyroscope = mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
                if (null != gyroscope) {
                    mSensorManager.registerListener(sensorEventListener, gyroscope,
                            SensorManager.SENSOR_DELAY_GAME);
                    return true;
                }
                break;
            case GRAVITY:
                Sensor gravity = mSensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
                if (null != gravity) {
                    mSensorManager.registerListener(sensorEventListener, gravity,
                            SensorManager.SENSOR_DELAY_GAME);
                    return true;
                }
                break;
            case GAME_ROTATION_VECTOR:
                Sensor gameRotationVector = mSensorManager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR);
                if (null != gameRotationVector) {
                    mSensorManager.registerListener(sensorEventListener, gameRotationVector,
                            SensorManager.SENSOR_DELAY_GAME);
                    return true;
                }
                break;
        }
        // Reached when the device has no sensor of the requested type.
        return false;
    }

    /**
     * One call removes the shared listener from every sensor it was registered for; nulling the
     * manager makes a repeat call a no-op.
     */
    public void Destroy() {
        if (null != mSensorManager) {
            mSensorManager.unregisterListener(sensorEventListener);
            mSensorManager = null;
        }
    }

    /**
     * Shared by all enabled sensors, so the sensor type must be checked per event.
     */
    private SensorEventListener sensorEventListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            fireEvent(event);
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };

    /**
     * Forwards only values[0..2]; any further components of an event, such as the rotation
     * vector's scalar part, are not passed on.
     */
    private void fireEvent(SensorEvent event) {
        if (null == mCallBack) {
            return;
        }
        // Sensor types outside these five are ignored.
        switch (event.sensor.getType()) {
            case Sensor.TYPE_ACCELEROMETER:
                mCallBack.onSensorAccChanged(event.values[0], event.values[1], event.values[2], event.timestamp);
                break;
            case Sensor.TYPE_GRAVITY:
                mCallBack.onSensorGravityChanged(event.values[0], event.values[1], event.values[2], event.timestamp);
                break;
            case Sensor.TYPE_GYROSCOPE:
                mCallBack.onSensorGyroscopeChanged(event.values[0], event.values[1], event.values[2], event.timestamp);
                break;
            case Sensor.TYPE_LINEAR_ACCELERATION:
                mCallBack.onSensorLinerAccChanged(event.values[0], event.values[1], event.values[2], event.timestamp);
                break;
            case Sensor.TYPE_GAME_ROTATION_VECTOR:
                mCallBack.onSensorVectorChanged(event.values[0], event.values[1], event.values[2], event.timestamp);
                break;
        }
    }

    /**
     * Each method receives the three axis values and the event timestamp in nanoseconds, called on
     * the thread that delivers sensor events.
     */
    public interface SensorEventCallback {
        void onSensorLinerAccChanged(float x, float y, float z, long timestamp);

        void onSensorAccChanged(float x, float y, float z, long timestamp);

        void onSensorGravityChanged(float x, float y, float z, long timestamp);

        void onSensorVectorChanged(float x, float y, float z, long timestamp);

        void onSensorGyroscopeChanged(float x, float y, float z, long timestamp);
    }
}
