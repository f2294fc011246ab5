/*
 * Robolectric tests that drive the game board activity in landscape with native graphics. Each
 * test starts the activity with a fake gyroscope, then presses buttons, feeds gyroscope readings
 * and advances the paused main looper. It checks the board array, tile positions, move count,
 * clock, picture slicing, the numbers toggle and the close dialog. Looper time moves only through
 * idle, while tilt also sleeps on the real clock because the activity spaces tilts by wall time.
 * solvedAsShown is the shared check that the array and the tile views agree.
 */
package com.dravavel.fifteen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameBoardActivityTest {
	private ActivityController<GameBoardActivity> controller;
	private GameBoardActivity activity;
	private SensorManager sensorManager;
	/**
	 * A new sensor for each test instance; it is added to the sensor manager before resume so the
	 * activity finds it.
	 */
	private Sensor gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);

	@Before
	public void startActivity() {
		controller = Robolectric.buildActivity(GameBoardActivity.class).create();
		activity = controller.get();
		sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		// Added between create and start, so the gyroscope exists by the time the activity
		// registers its listener.
		shadowOf(sensorManager).addSensor(gyroscope);
		controller.start().resume().visible();
		// Runs work posted during start-up, such as the board layout's posted drawBoard, so the
		// tiles have their size before any test body runs.
		idle(0);
	}

	private void idle(long ms) {
		// The paused looper runs only tasks that fall due within ms of fake time; idle(0) runs
		// just what is due now.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		idle(0);
	}

	/** A gyroscope reading, fed to the listeners that the activity registered. */
	private void sense(float x, float y) {
		// Values are rotation rates in rad/s about x and y, with z zero; against the listener's
		// threshold of 1, a value of 3 moves a tile and 0.2 does not.
		shadowOf(sensorManager).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder(gyroscope, new float[] { x, y, 0 }).build());
	}

	/** A reading, then time for the slide to end and for the activity to take the next tilt. */
	private void tilt(float x, float y) throws InterruptedException {
		sense(x, y);
		// 300 ms covers the 150 ms slide, so onAnimationEnd has already realigned the tile before
		// the test looks.
		idle(300);
		// The activity times tilts by the wall clock: 200 ms between moves.
		Thread.sleep(250);
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private ViewGroup boardLayout() {
		return (ViewGroup) ((ViewGroup) activity.findViewById(R.id.innerBorder)).getChildAt(0);
	}

	private ImageButtonTile tile(int i) {
		return (ImageButtonTile) boardLayout().getChildAt(i);
	}

	/**
	 * Checks that every tile stands where board says and that board holds each tile once; tells
	 * whether they are in the solved order.
	 */
	private boolean solvedAsShown() {
		boolean solved = true;
		int[] seen = new int[16];
		for (int r = 0; r < 4; r++) {
			for (int c = 0; c < 4; c++) {
				// The hole's cell counts as -1 whatever board holds there, so seen[0] counts the
				// hole and seen[i + 1] counts tile i.
				int i = r == activity.holeR && c == activity.holeC ? -1 : activity.board[r][c];
				seen[i + 1]++;
				// Solved means tile r * 4 + c at (r, c) and the hole at (3, 3); for example, cell
				// (1, 2) must hold tile 6.
				solved &= i == (r == 3 && c == 3 ? -1 : r * 4 + c);
				if (i >= 0) {
					assertEquals(c * tile(i).getWidth(), tile(i).getX(), 0.5f);
					assertEquals(r * tile(i).getHeight(), tile(i).getY(), 0.5f);
				}
			}
		}
		for (int n : seen) {
			// Each value from -1 to 14 must occur exactly once, so no tile is lost or doubled.
			assertEquals(1, n);
		}
		return solved;
	}

	@Test
	public void startShowsSolvedBoardWithoutGame() {
		assertTrue(solvedAsShown());
		assertEquals(activity.boardWidth / 4, tile(0).getWidth());
		assertEquals("0", text(R.id.moves));
		assertNotEquals(new TextView(activity).getTypeface(), ((TextView) activity.findViewById(R.id.time)).getTypeface());
		assertEquals(1, ((ViewGroup) activity.findViewById(R.id.adBanner)).getChildCount());
		// Before any game the board counts as finished, so the gyroscope listener ignores tilts.
		assertTrue(activity.isFinished());
	}

	@Test
	@Config(qualifiers = "w640dp-h360dp-land-xhdpi")
	public void startLeavesRoomForTheWholeBannerOnDenseScreens() {
		// 640 dp selects the 468x60 dp banner, 120 px high at density 2.
		assertEquals(120, ((ViewGroup) activity.findViewById(R.id.adBanner)).getChildAt(0).getHeight());
	}

	@Test
	public void alignRestoresOrderAndStartsGame() throws Exception {
		click(R.id.btn_align);
		// Moves tile 14 into the hole, so the board is no longer solved; the second align must
		// restore the order.
		tilt(3, 0);
		assertFalse(solvedAsShown());
		click(R.id.btn_align);
		assertTrue(solvedAsShown());
		assertEquals("0", text(R.id.moves));
		// The clock started at align, so two seconds of looper time read 00:02.
		idle(2000);
		assertEquals("00:02", text(R.id.time));
	}

	@Test
	public void shuffleRunsItsStepsThenStartsGame() {
		// Clicked without idling, so the toast and the selected state are checked while the
		// shuffle steps are still queued.
		activity.findViewById(R.id.btn_shuffle).performClick();
		assertEquals(activity.getString(R.string.i_shuffle), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.findViewById(R.id.btn_shuffle).isSelected());
		assertTrue(activity.isFinished());
		// A minute of looper time lets every shuffle step run to its end.
		idle(60000);
		assertFalse(activity.isShuffling());
		assertFalse(activity.findViewById(R.id.btn_shuffle).isSelected());
		assertFalse(solvedAsShown());
		assertEquals("0", text(R.id.moves));
		assertFalse(activity.isFinished());
	}

	@Test
	public void shufflePressedAgainStopsIt() {
		activity.findViewById(R.id.btn_shuffle).performClick();
		// The second press, followed by idling, stops the shuffle at once and starts a game from
		// the board as it stands.
		click(R.id.btn_shuffle);
		assertFalse(activity.isShuffling());
		assertFalse(activity.findViewById(R.id.btn_shuffle).isSelected());
		assertFalse(activity.isFinished());
		idle(300);
		int[][] stopped = { activity.board[0].clone(), activity.board[1].clone(), activity.board[2].clone(), activity.board[3].clone() };
		idle(5000);
		// Once the last slide has ended, the board must stay put, so no shuffle step may still be
		// pending.
		assertArrayEquals(stopped, activity.board);
		// The result is ignored because a stopped shuffle is rarely in order; only the consistency
		// asserts matter here.
		solvedAsShown();
	}

	@Test
	public void tiltMovesTheTileBesideTheHole() throws Exception {
		tilt(3, 0);
		assertEquals("0", text(R.id.moves));
		assertEquals(-1, activity.board[3][3]);

		click(R.id.btn_align);
		// 0.2 rad/s is below the threshold, so the hole stays at (3, 3).
		tilt(0.2f, 0);
		assertEquals(-1, activity.board[3][3]);
		tilt(3, 0);
		// Tile 14 came from the hole's left, and the move counts.
		assertEquals(14, activity.board[3][3]);
		assertEquals("1", text(R.id.moves));
		solvedAsShown();
		// Swinging back sooner than a second is ignored.
		tilt(-3, 0);
		assertEquals(-1, activity.board[3][2]);
		// A tilt about y moves tile 10 down from (2, 2) into the hole at (3, 2).
		tilt(0, -3);
		assertEquals(10, activity.board[3][2]);
		assertEquals("2", text(R.id.moves));
	}

	@Test
	public void solvingMoveFinishesGame() throws Exception {
		click(R.id.btn_align);
		tilt(3, 0);
		// Waits until more than a second has passed since the last move, so the opposite tilt that
		// returns tile 14 and solves the board is accepted.
		Thread.sleep(800);
		sense(-3, 0);
		// The game is finished as soon as the move is made, before its slide ends.
		assertTrue(activity.isFinished());
		// The layout's child after the fifteen tiles has an animation once the board is solved.
		assertNotNull(boardLayout().getChildAt(15).getAnimation());
		idle(300);
		assertTrue(solvedAsShown());
		String time = text(R.id.time);
		// The clock stopped at the finish, so three more seconds leave it unchanged.
		idle(3000);
		assertEquals(time, text(R.id.time));
	}

	@Test
	public void clockStandsStillWhilePaused() {
		click(R.id.btn_align);
		idle(3000);
		assertEquals("00:03", text(R.id.time));
		controller.pause();
		// Pausing unregisters the gyroscope listener, and resuming registers exactly one again.
		assertTrue(shadowOf(sensorManager).getListeners().isEmpty());
		idle(5000);
		controller.resume();
		assertEquals(1, shadowOf(sensorManager).getListeners().size());
		// The five paused seconds are not counted.
		assertEquals("00:03", text(R.id.time));
		idle(2000);
		assertEquals("00:05", text(R.id.time));
	}

	/** The picker's part: a picture larger than the board, red across and green down. */
	private Intent pickPicture() throws Exception {
		click(R.id.btn_picture);
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		// The pick intent names the file that the cropped picture is to be written to.
		Uri output = pick.getParcelableExtra("output");
		Bitmap picture = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
		for (int x = 0; x < 800; x++) {
			for (int y = 0; y < 600; y++) {
				// Red grows from left to right and green from top to bottom, so a pixel's colour
				// shows where in the picture it came from.
				picture.setPixel(x, y, Color.rgb(x * 255 / 800, y * 255 / 600, 0));
			}
		}
		try (FileOutputStream out = new FileOutputStream(output.getPath())) {
			picture.compress(Bitmap.CompressFormat.JPEG, 95, out);
		}
		// A non-null but empty result is enough, since the picture itself arrives through the
		// output file.
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent());
		idle(0);
		return pick;
	}

	private int pictureColour() {
		return ((ColorDrawable) activity.findViewById(R.id.btn_picture).getBackground()).getColor();
	}

	@Test
	public void pictureIsSlicedOntoTilesAndRemoved() throws Exception {
		click(R.id.btn_align);
		tilt(3, 0);
		Intent pick = pickPicture();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals("image/*", pick.getType());
		assertEquals("true", pick.getStringExtra("crop"));
		assertEquals(activity.boardWidth, pick.getIntExtra("outputX", 0));
		assertTrue(((Uri) pick.getParcelableExtra("output")).getPath().endsWith("/com.dravavel.fifteen.jpg"));
		assertEquals(activity.getColor(R.color.btn_picture_no), pictureColour());
		assertFalse(activity.isFinished());
		// The tilt had left the board unsolved, but loading a picture puts the tiles back in order
		// while the game keeps running.
		assertTrue(solvedAsShown());
		assertFalse(activity.findViewById(R.id.btn_numbers).isSelected());
		// Tile 6 sits in row 1, column 2: its piece is cut from there, with the mask's corners.
		Bitmap piece = ((BitmapDrawable) tile(6).getBackground()).getBitmap();
		assertNull(tile(6).getDrawable());
		int w = tile(6).getWidth(), h = tile(6).getHeight();
		int centre = piece.getPixel(w / 2, h / 2);
		// Worked case: if boardWidth were 800 and w 200, the centre would lie at x = 500, giving
		// red 255 * 500 / 800 = 159; the tolerance of 8 absorbs JPEG loss.
		assertEquals(255 * (2 * w + w / 2) / activity.boardWidth, Color.red(centre), 8);
		assertEquals(255 * (h + h / 2) / activity.boardHeight, Color.green(centre), 8);
		// The piece's corner pixel is fully transparent, cut away by the mask.
		assertEquals(0, Color.alpha(piece.getPixel(0, 0)));

		// Pressing the button again removes the picture: the tiles get new backgrounds, their
		// numbers come back and the numbers button turns selected.
		click(R.id.btn_picture);
		assertNotSame(piece, ((BitmapDrawable) tile(6).getBackground()).getBitmap());
		assertNotNull(tile(6).getDrawable());
		assertTrue(activity.findViewById(R.id.btn_numbers).isSelected());
		assertEquals(activity.getColor(R.color.btn_picture), pictureColour());
	}

	@Test
	public void pictureErrorsAreShown() throws Exception {
		click(R.id.btn_picture);
		// A result without an intent is reported as the no-image error.
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		assertEquals(activity.getString(R.string.e_no_img), ShadowToast.getTextOfLatestToast());

		click(R.id.btn_picture);
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		try (FileOutputStream out = new FileOutputStream(((Uri) pick.getParcelableExtra("output")).getPath())) {
			// Bytes that do not decode as an image, which leads to the processing error.
			out.write("not a picture".getBytes());
		}
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent());
		assertEquals(activity.getString(R.string.e_img_processing), ShadowToast.getTextOfLatestToast());
		assertNotNull(tile(0).getDrawable());
		assertFalse(activity.isFinished());
		// No picture came of it, so the numbers stay on.
		click(R.id.btn_numbers);
		assertNotNull(tile(0).getDrawable());
	}

	@Test
	public void numbersToggleOnlyWithPicture() throws Exception {
		// Without a picture, the numbers can't be switched off.
		click(R.id.btn_numbers);
		assertTrue(activity.findViewById(R.id.btn_numbers).isSelected());
		assertNotNull(tile(0).getDrawable());

		pickPicture();
		click(R.id.btn_numbers);
		assertTrue(activity.findViewById(R.id.btn_numbers).isSelected());
		assertNotNull(tile(0).getDrawable());
		click(R.id.btn_numbers);
		assertFalse(activity.findViewById(R.id.btn_numbers).isSelected());
		assertNull(tile(0).getDrawable());
	}

	private DialogFragment back() {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle(0);
		// Returns the close dialog found by its tag, or null if none is shown.
		return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("fragment_close");
	}

	@Test
	public void backShowsCloseDialogOnceAndStayClosesIt() {
		DialogFragment dialog = back();
		assertTrue(dialog.getDialog().isShowing());
		// A second back press reuses the shown dialog instead of adding another.
		assertSame(dialog, back());
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		assertFalse(dialog.isCancelable());

		dialog.getDialog().findViewById(R.id.btn_stay).performClick();
		idle(0);
		// Stay removes the fragment without finishing the activity, and back can show the dialog
		// again.
		assertNull(activity.getSupportFragmentManager().findFragmentByTag("fragment_close"));
		assertFalse(activity.isFinishing());
		assertTrue(back().getDialog().isShowing());
	}

	@Test
	public void closeButtonFinishesActivity() {
		back().getDialog().findViewById(R.id.btn_close).performClick();
		// No idling is needed, because onClick calls finish directly.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void rateButtonOpensStorePage() {
		back().getDialog().findViewById(R.id.btn_rate).performClick();
		idle(0);
		Intent rate = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		assertEquals(Uri.parse("market://details?id=com.dravavel.fifteen"), rate.getData());
		// Opening the store page doesn't finish the activity, so back still brings up the dialog.
		assertNotNull(back());
	}
}
