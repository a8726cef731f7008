/*
 * Turns gravity readings into a smoothed tilt offset for the backdrop. It listens only while the
 * activity is resumed, the effect is enabled and a sensor exists. Each start recalibrates, so the
 * pose at that moment becomes neutral. Later readings are rotated to the screen, turned into angle
 * differences from that pose, smoothed and throttled before backdrop.tilt.
 */
package ru.weldaza.client;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.Surface;

final class MotionParallax implements SensorEventListener {
    private final Activity activity;
    private final SpaceBackdrop backdrop;
    private final SensorManager manager;
    private final Sensor sensor;
    private boolean resumed;
    private boolean enabled;
    private boolean listening;
    private boolean calibrated;
    private float baseX;
    private float baseY;
    private float smoothX;
    private float smoothY;
    private float lastX;
    private float lastY;
    private long sent;

    MotionParallax(Activity activity, SpaceBackdrop backdrop) {
        this.activity = activity;
        this.backdrop = backdrop;
        manager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        Sensor gravity = manager == null ? null : manager.getDefaultSensor(Sensor.TYPE_GRAVITY);
        // Prefers the gravity sensor and falls back to the accelerometer; sensor stays null when
        // neither exists, which keeps sync from listening.
        sensor = gravity != null ? gravity : manager == null ? null : manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    }

    void pause() { resumed = false; sync(); }
    void resume() { resumed = true; sync(); }
    void enable(boolean value) { enabled = value; sync(); }

    private void sync() {
        boolean wanted = resumed && enabled && sensor != null;
        // Only a change in the wanted state registers, unregisters or resets the filter.
        if (wanted == listening) return;
        backdrop.motion(wanted);
        calibrated = false;
        // Resetting to zero lets the first update after a restart pass the 12 ms throttle.
        sent = 0;
        lastX = 0;
        lastY = 0;
        if (wanted) {
            listening = manager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
        } else {
            manager.unregisterListener(this);
            listening = false;
        }
    }

    @Override public void onSensorChanged(SensorEvent event) {
        if (!listening) return;
        float x = event.values[0] / SensorManager.GRAVITY_EARTH;
        float y = event.values[1] / SensorManager.GRAVITY_EARTH;
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        // Remaps the device axes to the display orientation; for example, at ROTATION_90 a reading
        // (x, y) becomes (-y, x).
        if (rotation == Surface.ROTATION_90) {
            float previous = x;
            x = -y;
            y = previous;
        } else if (rotation == Surface.ROTATION_180) {
            x = -x;
            y = -y;
        } else if (rotation == Surface.ROTATION_270) {
            float previous = x;
            x = y;
            y = -previous;
        }
        // Roll is taken against the combined length of the y and scaled z components, so it stays
        // defined when the device lies flat.
        float yzLength = (float) Math.sqrt(y * y + event.values[2] * event.values[2] / (SensorManager.GRAVITY_EARTH * SensorManager.GRAVITY_EARTH));
        float roll = (float) Math.atan2(x, yzLength);
        float pitch = (float) Math.atan2(y, event.values[2] / SensorManager.GRAVITY_EARTH);
        // The first reading after listening starts only sets the baseline.
        if (!calibrated) {
            baseX = roll;
            baseY = pitch;
            calibrated = true;
            smoothX = 0;
            smoothY = 0;
            return;
        }
        // angleDelta keeps the difference within -π..π, so roll 3.1 against base -3.1 gives about
        // -0.083 instead of 6.2. The 3.2 gain then reaches the clamp at about 0.31 rad of tilt.
        float targetX = clamp(angleDelta(roll, baseX) * 3.2f);
        float targetY = clamp(angleDelta(pitch, baseY) * 3.2f);
        // Exponential smoothing absorbs sensor jitter.
        smoothX += (targetX - smoothX) * 0.24f;
        smoothY += (targetY - smoothY) * 0.24f;
        long now = SystemClock.elapsedRealtime();
        // Sends at most every 12 ms, and only when the combined change reaches 0.0015.
        if (now - sent < 12 || Math.abs(lastX - smoothX) + Math.abs(lastY - smoothY) < 0.0015f) return;
        sent = now; lastX = smoothX; lastY = smoothY;
        backdrop.tilt(smoothX, smoothY);
    }

    private static float angleDelta(float current, float base) {
        double delta = current - base;
        return (float) Math.atan2(Math.sin(delta), Math.cos(delta));
    }

    /**
     * Limits each axis to -1..1.
     */
    private static float clamp(float value) { return Math.max(-1, Math.min(1, value)); }
    @Override public void onAccuracyChanged(Sensor sensor, int accuracy) {}
}
