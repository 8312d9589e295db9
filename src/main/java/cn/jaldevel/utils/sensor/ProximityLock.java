/*
 * Turns the screen off while something is close to the proximity sensor by holding a proximity
 * wake lock. start and pause register and unregister the sensor listener; each reading is classed
 * as near or far, and checkScreenLock acquires or releases the lock only when that state differs
 * from lastLocked. setEnabled can suppress this and drops a held lock, and release tears
 * everything down, after which start and pause do nothing because the sensor manager is cleared.
 */
package cn.jaldevel.utils.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.PowerManager;
import android.util.Log;

public class ProximityLock {

	private static final String TAG = ProximityLock.class
			.getCanonicalName();

	/**
	 * 屏幕近距离唤醒锁
	 */
	public static final int PROXIMITY_SCREEN_OFF_WAKE_LOCK = 32;
	private Sensor proximitySensor;
	private SensorManager sensorManager;
	private PowerManager powerManager;
	private PowerManager.WakeLock wakeLock;
	private boolean enabled = true; /* Wake Lock是否激活 */
	private boolean lastLocked = false; /* 上一次Wake Lock的状态 */

	/**
	 * With a null wake lock the constructor builds its own and keeps the power manager, which
	 * release later uses to wake the screen; a supplied lock leaves powerManager null, so that
	 * wake-up is skipped.
	 */
	private ProximityLock(Context context,	PowerManager.WakeLock wakeLock) {
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		
		if (null == wakeLock)
		{
			powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			this.wakeLock = powerManager.newWakeLock(PROXIMITY_SCREEN_OFF_WAKE_LOCK, TAG);
			Log.i(TAG, "create wakeLock");
		}
		else
		{
			this.wakeLock = wakeLock;
		}
	}
	
	public ProximityLock(Context context) {
		this(context, null);
	}


	public boolean isEnabled() {
		return enabled;
	}


	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
		/* 如果锁处于未激活状态, 且持有锁, 则释放锁 */
		if (!enabled && lastLocked)
			checkScreenLock(false);
	}
	
	public void start() {
		if (null != sensorManager)
			sensorManager.registerListener(sensorListener, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
		Log.i(TAG, "start()");
	}
	
	public void pause() {
		if (null != sensorManager)
			sensorManager.unregisterListener(sensorListener, proximitySensor);
		Log.i(TAG, "pause()");		
	}
	
	public void release() {
		if (null != sensorManager) {
			sensorManager.unregisterListener(sensorListener, proximitySensor);
			sensorManager = null;
			proximitySensor = null;
		}
		if (null != wakeLock) {
			try {
				// isHeld is checked first because releasing a lock that is not held can throw; any
				// exception is only logged so the rest of the cleanup still runs.
				if (wakeLock.isHeld()) {
					wakeLock.release();
					Log.i(TAG, "wakeLock.release()");
				}
			} catch (Exception e) {
				Log.e(TAG, e.getMessage());
			}
			wakeLock = null;
		}
		
		/* briefly wake the screen after the proximity lock is gone */
		if (null != powerManager) {
			PowerManager.WakeLock _wakeLock = powerManager.newWakeLock(
					PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, TAG);
			_wakeLock.acquire();
			_wakeLock.release();
			powerManager = null;
		}
		
		Log.i(TAG, "release()");
	}

	private SensorEventListener sensorListener = new SensorEventListener() {

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			float[] values = event.values;
			if (event.sensor.getType() != Sensor.TYPE_PROXIMITY)
				return;
			float value = values[0];
			boolean locked = false;
			if (null == proximitySensor)
				return;
			// Near means a reading from zero up to but not including the sensor's maximum range:
			// with a range of 5.0, a reading of 0.0 locks and 5.0 unlocks.
			if ((value >= 0) && (value < proximitySensor.getMaximumRange())) {
				locked = true;
			}
			/* 如果锁处于未激活状态, 直接返回 */
			if (!enabled)
				return;
			checkScreenLock(locked);
		}
		
	};
	
	private void checkScreenLock(boolean locked) {
		if (lastLocked == locked)
			return;
		else if (wakeLock == null)
			return;
		// lastLocked is updated before the lock call, so if acquire or release throws, the new
		// state is still recorded and the same request is not retried until the reading flips.
		lastLocked = locked;
		try {
			if (locked) {
				Log.d(TAG, "wakeLock active");
				if (!wakeLock.isHeld()) {
					wakeLock.acquire();
					Log.d(TAG, "wakeLock.acquire()");
				}
			} else {
				Log.d(TAG, "wakeLock de-active");
				if (wakeLock.isHeld()) {
					wakeLock.release();
					Log.d(TAG, "wakeLock.release()");
				}
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}		
	}
}
