/*
 * Builds the activity under Robolectric, adds a gyroscope before it starts, runs the main looper
 * until idle, then draws the window's decor view into a bitmap of the same size and saves it as a
 * lossless PNG.
 */
package com.dravavel.fifteen;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the game as the device would (landscape, with a gyroscope) and writes what the screen
 * shows to target/game_board.png. Run by the README's start command, not by the tests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameBoardStart {
	@Test
	public void start() throws Exception {
		ActivityController<GameBoardActivity> controller = Robolectric.buildActivity(GameBoardActivity.class).create();
		SensorManager sensorManager = (SensorManager) controller.get().getSystemService(Context.SENSOR_SERVICE);
		// The sensor is added after create but before start and resume, so it already exists when
		// the activity looks for a gyroscope.
		shadowOf(sensorManager).addSensor(org.robolectric.shadows.ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
		controller.start().resume().visible();
		// Runs all posted work, including the board layout's posted drawBoard, so the tiles are
		// sized and placed before the capture.
		shadowOf(Looper.getMainLooper()).idle();
		View screen = controller.get().getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/game_board.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
