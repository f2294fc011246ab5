package com.dravavel.fifteen;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

/**
 * Turns gyroscope readings (rad/s about the device's axes) into the direction the tiles slide:
 * turning about x tips the top or bottom edge down, turning about y the left or right edge.
 */
public class SliderGyroSensorEventListener implements SensorEventListener {
	private static final float THRESHOLD = 1.0f; // rad/s below which the device counts as still
	private GameBoardActivity activity;

	public SliderGyroSensorEventListener(GameBoardActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if(activity.isFinished()) {
			return;
		}
		float x = event.values[0], y = event.values[1], z = event.values[2];
		// 'X' means both rates are under THRESHOLD. moveTile gets the raw readings either way.
		char direction = 'X';
		// The larger rate wins and ties go to x. z never chooses the direction and only goes along
		// to moveTile.
		if(Math.abs(x) >= Math.abs(y) && Math.abs(x) >= THRESHOLD) {
			direction = x > 0 ? 'B' : 'T';
		} else if(Math.abs(y) >= THRESHOLD) {
			direction = y > 0 ? 'R' : 'L';
		}
		activity.moveTile(direction, x, y, z);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
