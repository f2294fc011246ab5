/*
 * Counts moves and keeps a game clock on SystemClock.uptimeMillis, redrawn once per game second by
 * a tick posted to a Handler. startGame resets both and starts the tick, pauseGame stops it and
 * notes the time, resumeGame pushes startTime forward by the paused span, and finishGame draws the
 * last time and stops ticking.
 */
package com.dravavel.fifteen;

import android.os.Handler;
import android.os.SystemClock;

/**
 * Moves and time of one game. The time is shown in the activity's textTime while the game runs.
 */
public class Score {
	private static final int TICK = 1000;
	private GameBoardActivity activity;
	private Handler handler = new Handler();
	private int moves = 0;
	private long startTime = 0, pauseTime = 0;
	private boolean playing = false, paused = false;
	private Runnable tick = new Runnable() {
		@Override
		public void run() {
			displayTime();
			// The next tick falls on the next whole second of the game.
			handler.postDelayed(this, TICK - (SystemClock.uptimeMillis() - startTime) % TICK);
		}
	};

	public Score(GameBoardActivity activity) {
		this.activity = activity;
	}

	public void startGame() {
		moves = 0;
		startTime = SystemClock.uptimeMillis();
		playing = true;
		paused = false;
		handler.removeCallbacks(tick);
		tick.run();
	}

	public void countMove() {
		++moves;
	}

	public String formatMoves() {
		return String.valueOf(moves);
	}

	public void finishGame() {
		handler.removeCallbacks(tick);
		displayTime();
		playing = false;
	}

	public void pauseGame() {
		if(playing && !paused) {
			handler.removeCallbacks(tick);
			pauseTime = SystemClock.uptimeMillis();
			paused = true;
		}
	}

	public void resumeGame() {
		if(paused) {
			// Example: a game started at 10000, paused at 13500 and resumed at 20000 gets
			// startTime 16500, so the clock again reads 3 seconds.
			startTime += SystemClock.uptimeMillis() - pauseTime;
			paused = false;
			tick.run();
		}
	}

	public boolean isPlaying() {
		return playing;
	}

	private void displayTime() {
		long seconds = (SystemClock.uptimeMillis() - startTime) / 1000;
		activity.textTime.setText(String.format("%02d:%02d", seconds / 60, seconds % 60));
	}
}
