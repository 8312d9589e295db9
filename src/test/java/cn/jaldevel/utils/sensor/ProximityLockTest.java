/*
 * Drives ProximityLock with a fake proximity sensor (maximum range 5) registered on Robolectric's
 * SensorManager, sending readings and watching the wake locks the lock creates. Readings of 0 and
 * 1 hold the screen-off lock, and 5 releases it. Pause and release leave no sensor listener, and
 * release also takes a separate wake lock once and lets it go. While disabled, readings are
 * ignored, and disabling drops a held screen-off lock.
 */
package cn.jaldevel.utils.sensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.PowerManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class ProximityLockTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private SensorManager sensorManager;
    private Sensor proximity;

    /**
     * Runs before each test, so the sensor is registered before the lock is built and started.
     */
    @Before
    public void addProximitySensor() {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        // 5 is the far reading used below; smaller distances count as near.
        shadowOf(proximity).setMaximumRange(5f);
        shadowOf(sensorManager).addSensor(proximity);
    }

    @Test
    public void nearLocksScreen_farUnlocks_pauseStops_releaseWakes() {
        ProximityLock lock = new ProximityLock(context);
        // The newest wake lock right after construction is taken as the lock's screen-off one, so
        // nothing else may create one in between.
        PowerManager.WakeLock screenOff = ShadowPowerManager.getLatestWakeLock();
        lock.start();
        distance(0f);
        assertTrue(screenOff.isHeld());
        distance(5f);
        assertFalse(screenOff.isHeld());
        distance(1f);
        assertTrue(screenOff.isHeld());

        lock.pause();
        assertTrue(shadowOf(sensorManager).getListeners().isEmpty());
        // Start is called again so release is checked on a running lock.
        lock.start();
        lock.release();
        assertTrue(shadowOf(sensorManager).getListeners().isEmpty());
        assertFalse(screenOff.isHeld());
        // Release creates a second wake lock, acquires it exactly once and has already let it go.
        PowerManager.WakeLock wake = ShadowPowerManager.getLatestWakeLock();
        assertNotSame(screenOff, wake);
        assertEquals(1, shadowOf(wake).getTimesHeld());
        assertFalse(wake.isHeld());
    }

    @Test
    public void disabledIgnoresReadings_disablingWhileNearLetsScreenOn() {
        ProximityLock lock = new ProximityLock(context);
        PowerManager.WakeLock screenOff = ShadowPowerManager.getLatestWakeLock();
        lock.start();
        // Disabled before any reading, so the near reading leaves the screen-off lock unheld.
        lock.setEnabled(false);
        distance(0f);
        assertFalse(screenOff.isHeld());
        lock.setEnabled(true);
        distance(0f);
        assertTrue(screenOff.isHeld());
        // Disabling while near drops the held lock without a far reading.
        lock.setEnabled(false);
        assertFalse(screenOff.isHeld());
    }

    private void distance(float cm) {
        // Sends a one-value event from the proximity sensor to every registered listener; the
        // value is the distance.
        shadowOf(sensorManager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(proximity).setValues(new float[] {cm}).build());
    }
}
