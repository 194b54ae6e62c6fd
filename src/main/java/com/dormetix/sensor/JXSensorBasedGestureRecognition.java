/*
 * Recognises motion from accelerometer data: the constructor registers a listener, and each sample
 * is copied and posted to a background HandlerThread. There every axis is mapped linearly using
 * the x0..x1, y0..y1 and z0..z1 bounds, passed through the filters in list order, each taking the
 * previous output, and the length of the final vector is logged when it is not null. Destroy must
 * be called to unregister the listener and stop the thread.
 */
package com.dormetix.sensor;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.dormetix.sensor.filter.BaseFilter;
import com.dormetix.sensor.filter.DirectionalEquivalenceFilter;
import com.dormetix.sensor.filter.IdleStateFilter;

import java.util.ArrayList;

public class JXSensorBasedGestureRecognition {
    private SensorManager mSensorManager;
    private final static String TAG = "ImiSensorBasedGestureRe";
    private HandlerThread mIdleStateFilterThread;
    private Handler mIdleStateFilterHandler;
    private final int MSG_HANDLE_ACC = 0;
    /**
     * Applied in insertion order, idle-state filter first, then directional equivalence filter.
     */
    private ArrayList<BaseFilter> baseFilterArrayList = new ArrayList<>();

    // x[0,9.80665] y[-9.80665,0] z[0,9.80665]
    private float x0, y0, z0, x1, y1, z1;

    public JXSensorBasedGestureRecognition(Activity context) {
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (null != accelerometer) {
            mSensorManager.registerListener(sensorEventListener, accelerometer,
                    SensorManager.SENSOR_DELAY_GAME);
        }
        x0 = 0.0f;
        y0 = -9.80665f;
        z0 = 0.0f;
        x1 = 9.80665f;
        y1 = 0.0f;
        z1 = 9.80665f;
        initFilters();
        initHandlerThread();
    }


    /**
     * Unregisters first so no new samples are posted, then drops queued samples, then quits the
     * looper.
     */
    public void Destroy() {
        if (null != mSensorManager) {
            mSensorManager.unregisterListener(sensorEventListener);
        }
        if (null != mIdleStateFilterHandler) {
            mIdleStateFilterHandler.removeMessages(MSG_HANDLE_ACC);
            mIdleStateFilterHandler = null;
        }
        if (null != mIdleStateFilterThread) {
            mIdleStateFilterThread.quit();
            mIdleStateFilterThread = null;
        }
    }

    private void initFilters() {
        baseFilterArrayList.add(new IdleStateFilter());
        baseFilterArrayList.add(new DirectionalEquivalenceFilter());
    }


    private void initHandlerThread() {
        // Filtering and logging run on this dedicated thread instead of the one delivering sensor
        // events.
        mIdleStateFilterThread = new HandlerThread("acc-filter");
        mIdleStateFilterThread.start();
        mIdleStateFilterHandler = new Handler(mIdleStateFilterThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                float[] values = (float[]) msg.obj;
                if (values != null) {
                    float x = values[0];
                    float y = values[1];
                    float z = values[2];
                    // Linear normalisation (v - low) / (high - low); readings outside a bound give
                    // values below 0 or above 1.
                    double[] doubles = {
                            (double) (x - x0) / (double) (x1 - x0),
                            (double) (y - y0) / (double) (y1 - y0),
                            (double) (z - z0) / (double) (z1 - z0)
                    };
                    for (int i = 0; i < baseFilterArrayList.size(); i++) {
                        // Each filter receives the previous filter's output, so the chain's order
                        // matters.
                        doubles = baseFilterArrayList.get(i).filter(doubles);
                    }
                    if (null != doubles) {
                        // Euclidean length, e.g. normalised (0.5, 1.0, 1.0) gives sqrt(0.25 + 1 +
                        // 1) = 1.5.
                        Log.i(TAG, "handleMessage: " + Math.sqrt(doubles[0] * doubles[0] + doubles[1] * doubles[1] + doubles[2] * doubles[2]));
                    }
                }
            }
        };
    }

    private SensorEventListener sensorEventListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            int sensorType = event.sensor.getType();
            if (sensorType == Sensor.TYPE_ACCELEROMETER) {
                Message msg = mIdleStateFilterHandler.obtainMessage();
                // Copied because the framework may reuse the event and its values array once this
                // callback returns, while the handler reads it later on another thread.
                msg.obj = event.values.clone();
                msg.what = MSG_HANDLE_ACC;
                msg.sendToTarget();
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };
}
