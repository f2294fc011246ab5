package com.dravavel.fifteen;

import android.widget.RelativeLayout;

/**
 * Holds the tiles, the medal and the picture. Once its size is known it asks the activity to
 * size and place the tiles.
 */
public class GameBoardLayout extends RelativeLayout {
	private GameBoardActivity activity;

	public GameBoardLayout(GameBoardActivity activity) {
		super(activity);
		this.activity = activity;
	}

	@Override
	protected void onSizeChanged(final int w, final int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Posted, since this layout pass has already measured the tiles at their old size.
		post(new Runnable() {
			@Override
			public void run() {
				// w and h are the new size. This also runs on the first layout, when the old size
				// is 0 by 0.
				activity.drawBoard(w, h);
			}
		});
	}
}
