/*
 * Blanks the screen while something is near the proximity sensor. The constructor fetches the
 * sensor and a proximity screen-off wake lock. registerProximitySensor starts readings, and each
 * reading then acquires or releases that lock. Stopping through unlockAndUnRegisterProximitySensor
 * releases any held lock before the listener is dropped, so the screen is not left off.
 */
package com.solnono.android.mobmon;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.PowerManager;

public class ProximitySensorHandler implements SensorEventListener {

	private final String TAG = ProximitySensorHandler.class.getSimpleName();

	private Context mContext;

	private SensorManager mSensorManager;
	private Sensor mProximity;
	private PowerManager.WakeLock mWakeLock;

	public ProximitySensorHandler(Context context) {
		this.mContext = context;
		init();
	}

	private void init() {
		mSensorManager = (SensorManager) mContext
				.getSystemService(Context.SENSOR_SERVICE);
		mProximity = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		PowerManager powerManager = (PowerManager) mContext
				.getSystemService(Context.POWER_SERVICE);
		mWakeLock = powerManager.newWakeLock(
				PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, TAG);
	}

	public void registerProximitySensor(){
		mSensorManager.registerListener(this, mProximity,
				SensorManager.SENSOR_DELAY_NORMAL);
	}

	public void unlockAndUnRegisterProximitySensor(){
		unlockScreen();
		unRegisterProximitySensor();
	}
	
	public void unRegisterProximitySensor(){
		mSensorManager.unregisterListener(this);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// A value at or beyond the sensor's maximum range counts as nothing near, so the lock is
		// released; any smaller value acquires it and the screen turns off.
		if (event.values[0] >= event.sensor.getMaximumRange())
			unlockScreen();
		else
			lockScreen();
	}

	private void unlockScreen() {
		// The isHeld checks keep acquire and release paired, so repeated readings of the same kind
		// neither stack nor over-release the lock.
		if (mWakeLock.isHeld())
			mWakeLock.release();
	}

	private void lockScreen() {
		if (!mWakeLock.isHeld())
			mWakeLock.acquire();
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}
}
