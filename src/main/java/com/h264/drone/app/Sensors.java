package com.h264.drone.app;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

/**
 * Turns the accelerometer into tilt values for the flight screens: x is the left/right tilt
 * (right positive) and y the forward/back tilt (forward negative, as the knob moves up), each
 * held to -60..60.
 */
public class Sensors implements SensorEventListener {
	private SensorManager mSensorManager;
	private Sensor mSensor;
	private Display mDisplay;
	private OnSensorValue mOnSensorValue;
	private int speed_level = 0;

	public interface OnSensorValue {
		void setValue(int x, int y);
	}

	public Sensors(Context context) {
		mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		mDisplay = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	}

	public void setOnSensorValue(OnSensorValue onSensorValue) {
		mOnSensorValue = onSensorValue;
	}

	// The tilt that reaches full travel: half of gravity (30 degrees) at level 0, less at higher
	// levels.
	public void setSpeedLevel(int level) {
		speed_level = level;
	}

	public void register() {
		mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_GAME);
	}

	public void unregister() {
		mSensorManager.unregisterListener(this);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float ax = event.values[0], ay = event.values[1];
		// The sensor's axes are the device's natural ones; turn them into the screen's.
		float right, back;
		switch (mDisplay.getRotation()) {
		case Surface.ROTATION_90:
			right = ay;
			back = ax;
			break;
		case Surface.ROTATION_180:
			right = ax;
			back = -ay;
			break;
		case Surface.ROTATION_270:
			right = -ay;
			back = -ax;
			break;
		default:
			right = -ax;
			back = ay;
			break;
		}
		mOnSensorValue.setValue(hold(right), hold(back));
	}

	private int hold(float a) {
		int v = (int) (a * 60 * (2 + speed_level) / SensorManager.GRAVITY_EARTH);
		return Math.max(-60, Math.min(60, v));
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
