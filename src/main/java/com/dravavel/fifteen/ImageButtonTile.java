package com.dravavel.fifteen;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

/**
 * One tile of the board: tile index i belongs at row i / width, column i % width.
 */
public class ImageButtonTile extends ImageButton {
	private static final int MOVE_DURATION = 150;
	private GameBoardActivity activity;
	/**
	 * r and c are the tile's cell. w and h are its size in pixels, set by setDimensions before
	 * align or a move, so the cell starts at (c*w, r*h).
	 */
	private int index, r, c, w, h;

	public ImageButtonTile(GameBoardActivity activity, int index) {
		super(activity);
		this.activity = activity;
		this.index = index;
	}

	public void setCoords(int r, int c) {
		this.r = r;
		this.c = c;
	}

	public void setDimensions(int w, int h) {
		this.w = w;
		this.h = h;
		setLayoutParams(new RelativeLayout.LayoutParams(w, h));
	}

	public void align() {
		setX(c * w);
		setY(r * h);
	}

	public void moveToHole() {
		moveToHole(MOVE_DURATION);
	}

	/**
	 * The tile takes the hole's cell at once; only the slide there takes ms milliseconds. When it
	 * ends the tile is put at its cell again, in case the board was aligned meanwhile.
	 */
	public void moveToHole(int ms) {
		// Kept before r and c change, since the tile's old cell becomes the hole.
		int oldR = r, oldC = c;
		r = activity.holeR;
		c = activity.holeC;
		activity.board[r][c] = index;
		activity.moveHoleTo(oldR, oldC);
		// Board and hole are already updated, so a move taken during the slide sees the new
		// layout.
		animate().x(c * w).y(r * h).setDuration(ms).setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				align();
				activity.onTileMoved(ImageButtonTile.this);
			}
		});
	}
}
