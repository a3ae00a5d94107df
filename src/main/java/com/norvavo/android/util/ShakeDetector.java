package com.norvavo.android.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Detects device shaking.
 */
public class ShakeDetector {
    private static final String TAG = ShakeDetector.class.getSimpleName();
    private SensorManager sensorManager;
    private boolean enabled = false;
    private boolean listening = false;
    private static final float SHAKE_THRESHOLD = 12.0f;
    protected static final long SHAKE_TIMEOUT = 1500L;
    /**
     * Running sum of shake strength within one burst; reset once a shake is dispatched.
     */
    private float totalAcceleration;
    private List<WeakReference<OnDeviceShakenListener>> deviceShakenListeners = 
        Collections.synchronizedList(new ArrayList<WeakReference<OnDeviceShakenListener>>());
    /**
     * Starts at standard gravity so a device at rest does not report a jump on the first reading.
     */
    private float lastAcceleration = SensorManager.GRAVITY_EARTH;
    private float currentAcceleration = SensorManager.GRAVITY_EARTH;
    private float acceleration = 0.00f;
    private long time = 0;
    
    private final SensorEventListener sensorListener = new SensorEventListener() {
        private long prevShakeTime;

        public void onSensorChanged(SensorEvent event) {
            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];
            lastAcceleration = currentAcceleration;
            currentAcceleration = (float) Math.sqrt(x * x + y * y + z * z);
            float delta = currentAcceleration - lastAcceleration;
            // Adds 90% of the change in acceleration magnitude to the filtered value, without
            // decay.
            float newAcceleration = acceleration + 0.9f * delta;
            // react only when the threshold is crossed upwards
            if (newAcceleration >= SHAKE_THRESHOLD && acceleration < SHAKE_THRESHOLD) {
                // A new burst starts when more than SHAKE_TIMEOUT (1.5 s) has passed since the
                // last upward crossing.
                if (java.lang.System.currentTimeMillis() - this.prevShakeTime > SHAKE_TIMEOUT) {
                    time = java.lang.System.currentTimeMillis();
                    totalAcceleration = newAcceleration;
                }
                
                if (time - java.lang.System.currentTimeMillis() > 0
                        || time - java.lang.System.currentTimeMillis() < SHAKE_TIMEOUT) {
                    totalAcceleration += Math.abs(newAcceleration);
                    // A shake is reported once the summed strength passes 36 (three times the
                    // threshold).
                    if (totalAcceleration > 3 * SHAKE_THRESHOLD) {
                        totalAcceleration = 0.0f;
                        dispatchDeviceShaken(newAcceleration);
                    }
                }
                this.prevShakeTime = java.lang.System.currentTimeMillis();
            }
            acceleration = newAcceleration;
        }

        private void dispatchDeviceShaken(float acceleration) {
            // Locks on the class, shared by every detector instance, matching add and remove.
            synchronized (ShakeDetector.class) {
                int i = 0;
                // Listeners that were garbage collected are removed during dispatch; the index
                // moves forward only past live ones.
                while (deviceShakenListeners.size() > i) {
                    OnDeviceShakenListener dsl = deviceShakenListeners.get(i).get();
                    if (dsl != null) {
                        dsl.onDeviceShaken(acceleration);
                        i++;
                    } else {
                        deviceShakenListeners.remove(i);
                    }
                }
            }
        }

        public void onAccuracyChanged(Sensor sensor, int accuracy) {}
    };

    /**
     * Listener to receive notifications about device shaking.
     */
    public interface OnDeviceShakenListener {
        /**
         * Called when the device shaking is recognized.
         * @param acceleration Applied acceleration amount, counts toward the shaking. 
         */
        void onDeviceShaken(float acceleration);
    }
    
    /**
     * Constructs ShakeDetector object.
     * @param context Application context.
     */
    public ShakeDetector(final Context context) {
        // A null context is rejected at construction time, so sensorManager is set before any use.
        if (context == null) {
            throw new IllegalArgumentException("Context must not be null");
        }
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }
    
    /**
     * Check whether the detector is enabled.
     * @return true if the detector is enabled.
     */
    public boolean isEnabled() {
        return enabled;
    }
    
    /**
     * Check whether the detector is listening.
     * @return true if the detector is listening.
     */
    public boolean isListening() {
        return listening;
    }

    @Override
    protected void finalize() {
        disable();
        try {
            super.finalize();
        } catch (Throwable e) {}
    }
    
    /**
     * Add a listener for device shaking.
     * @param dsl The listener to be added.
     */
    public void addOnDeviceShakenListener(OnDeviceShakenListener dsl) {
        if (dsl == null) {
            throw new IllegalArgumentException("Listener must not be null");
        }
        synchronized (ShakeDetector.class) {
            // Held by weak reference: the caller must keep the listener reachable, or it gets
            // dropped silently.
            deviceShakenListeners.add(new WeakReference<OnDeviceShakenListener>(dsl));
        }
    }
    
    /**
     * Remove a listener for device shaking.
     * @param dsl The listener to be removed.
     * @return true if a listener was found and removed, false otherwise.
     */
    public boolean removeOnDeviceShakenListener(OnDeviceShakenListener dsl) {
        if (dsl == null) {
            throw new IllegalArgumentException("Listener must not be null");
        }
        synchronized (ShakeDetector.class) {
            return Common.removeFromReferencesList(deviceShakenListeners, dsl);
        }
    }
    
    /**
     * Enables the ShakeDetector.
     */
    public void enable() {
        // Sets the flag first, since resume only registers when enabled is true.
        this.enabled = true;
        resume();
    }

    /**
     * Disables the ShakeDetector.
     */
    public void disable() {
        // Unregisters before clearing the flag; pause depends only on listening.
        pause();
        this.enabled = false;
    }
    
    /**
     * Set whether the ShakeDetector is enabled.
     * @param enabled true if the ShakeDetector should be enabled.
     */
    public void setEnabled(boolean enabled) {
        if (enabled) {
            enable();
        } else {
            disable();
        }
    }

    /**
     * Pauses the listener on shaking.
     */
    public void pause() {
        // Pause keeps enabled as it is, so a later resume starts listening again.
        if (listening) {
            sensorManager.unregisterListener(sensorListener);
            listening = false;
        }
    }

    /**
     * Resumes the listener on shaking.
     */
    public void resume() {
        if (enabled && !listening) {
            Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            sensorManager.registerListener(sensorListener, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
            listening = true;
        }
    }
}
